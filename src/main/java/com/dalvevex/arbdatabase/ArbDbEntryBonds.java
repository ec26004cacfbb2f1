/*
 * Static helpers that insert and update EntryBonds header rows with bound statement parameters. An
 * insert gets the Number one above the current maximum among rows with IsEntryStart = 0, plus a
 * new GUID, which it returns. Both insert and update set IsEntryStart to false and stamp
 * ModifiedDate with the current time. Exceptions propagate to the caller.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbStatement;

public class ArbDbEntryBonds {
    /**
     * Uses the current ArbDbGlobal.userGUID as the user.
     */
    public static String addEntryBonds(String date, String notes, String currencyGUID, double currencyValue, int SecurityID) throws Exception {

        return addEntryBonds(date, notes, ArbDbGlobal.userGUID, currencyGUID, currencyValue, SecurityID);
    }

    public static String addEntryBonds(String date, String notes, String userGUID, String currencyGUID, double currencyValue, int SecurityID) throws Exception {

        // Example: if the highest Number among rows with IsEntryStart = 0 is 41, the new row gets
        // 42.
        int tempEntryBondsNumber = ArbDbGlobal.getMaxNumber("EntryBonds", "IsEntryStart = 0") + 1;

        String tempEntryBondsGUID = ArbDbGlobal.newGuid();

        String sql = " insert into EntryBonds " +
                " (Number, GUID, Date, Notes, CurrencyGUID, CurrencyVal, IsEntryStart, SecurityID, ModifiedDate, UserGUID) " +
                " values " +
                " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        ArbDbStatement stmt = ArbDbGlobal.con().compileStatement(sql);

        stmt.bindInt(1, tempEntryBondsNumber);
        stmt.bindGuid(2, tempEntryBondsGUID);
        stmt.bindDate(3, date);
        stmt.bindStr(4, notes);
        stmt.bindGuid(5, currencyGUID);
        stmt.bindDouble(6, currencyValue);
        stmt.bindBool(7, false);
        stmt.bindInt(8, SecurityID);
        stmt.bindDateTime(9, ArbDbGlobal.getDateTimeNow());
        stmt.bindGuid(10, userGUID);

        stmt.executeInsert();

        // The caller uses this GUID to refer to the new header row.
        return tempEntryBondsGUID;
    }

    /**
     * Matches the row by GUID and rewrites every column except Number and GUID.
     */
    public static void updateEntryBonds(String EntryGUID, String date, String notes, String userGUID, String CurrencyGUID, double currencyValue, int SecurityID) throws Exception {

        String sql = " update EntryBonds set " +
                " Date = ?, Notes = ?, CurrencyGUID = ?, CurrencyVal = ?, IsEntryStart = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ? " +
                " where GUID = ? ";

        ArbDbStatement stmt = ArbDbGlobal.con().compileStatement(sql);

        stmt.bindDate(1, date);
        stmt.bindStr(2, notes);
        stmt.bindGuid(3, CurrencyGUID);
        stmt.bindDouble(4, currencyValue);
        stmt.bindBool(5, false);
        stmt.bindInt(6, SecurityID);
        stmt.bindDateTime(7, ArbDbGlobal.getDateTimeNow());
        stmt.bindGuid(8, userGUID);
        stmt.bindGuid(9, EntryGUID);

        stmt.executeUpdate();
    }

}
