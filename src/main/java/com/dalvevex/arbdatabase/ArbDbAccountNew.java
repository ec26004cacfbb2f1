/*
 * Creates rows in the Accounts table by building SQL strings and running them on
 * ArbDbGlobal.con(), and looks up an account's forced cost centre. setAccountCustomer inserts a
 * fixed top-level customer account whose GUID comes from ArbDbSetting.parentCustomerDef.
 * getAccountNew copies FinalGUID and Type from the parent, gives the new row the next table-wide
 * Number and the first free three-digit suffix on the parent's Code, can repeat the insert on the
 * sync connection, and can give the current user access through UserAcc. On failure or when
 * nothing is found, every method returns the all-zero GUID string and logs any exception through
 * ArbDbGlobal.addError instead of throwing it.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ArbDbAccountNew {
    /**
     * Inserts the customer root with Number 1, Code 121, fixed names, all-zero parent and final
     * GUIDs, and parentCustomerDef as its Guid. It returns that GUID whenever execute does not
     * throw.
     */
    public String setAccountCustomer() {
        try {
            String guid;

            guid = ArbDbSetting.parentCustomerDef;

            String sql = " insert into Accounts" +
                    " ( " +
                    " Number," +
                    " Code," +
                    " Name," +
                    " LatinName," +
                    " ParentGUID," +
                    " FinalGUID," +
                    " Type," +
                    " Notes," +
                    " IsView," +
                    " ModifiedDate," +
                    " UserGUID," +
                    " Guid" +
                    " )" +
                    " values" +
                    " (" +
                    " 1," +
                    " '121'," +
                    " 'Customers'," +
                    " 'الزبائن'," +
                    " '00000000-0000-0000-0000-000000000000'," +
                    " '00000000-0000-0000-0000-000000000000'," +
                    " 1," +
                    " ''," +
                    " 1," +
                    " '" + ArbDbGlobal.getDateTimeNow() + "'," +
                    " '" + ArbDbGlobal.userGUID + "'," +
                    " '" + guid + "'" +
                    " ) ";

            ArbDbGlobal.con().execute(sql);

            return guid;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB201", e);
        }

        // Reached only after an exception has been logged.
        return "00000000-0000-0000-0000-000000000000";
    }

    // Returns the new account guid
    public String getAccountNew(String parentAccount, String name, String latinName, int typeAccount, boolean isShowOtherPersons) {
        // Uses a fresh GUID and sets isSyncAll to true.
        return getAccountNew(parentAccount, name, latinName, typeAccount, isShowOtherPersons, ArbDbGlobal.newGuid(), true);
    }

    // Returns the new account guid
    public String getAccountNew(String parentAccount, String name, String latinName, int typeAccount, boolean isShowOtherPersons, String guid, boolean isSyncAll) {
        try {
            int    number;
            int    number2;
            String number3 = "";
            String sql;

            String newGuid = guid;

            // An all-zero GUID means no GUID was supplied, so a new one is generated.
            if (newGuid.equals("00000000-0000-0000-0000-000000000000")) {
                newGuid = ArbDbGlobal.newGuid();
            }

            // An empty Latin name falls back to the main name.
            if (latinName.equals("")) {
                latinName = name;
            }

            // Number is one more than the largest Number in the whole table; on an empty table the
            // default 0 makes the first account 1.
            number  = ArbDbGlobal.con().getIntSQL(" select Max(Number) As Num from Accounts ", "Num", 0);
            number += 1;
            // The count of existing children is the first suffix to try: with 4 children the
            // search starts at 4. The default of 1 and the clamp make a parent with no children
            // start at 1.
            number2 = ArbDbGlobal.con().getIntSQL(" select Count(*) As Count from Accounts  where ParentGuid = '" + parentAccount + "'", "Count", 1);
            if (number2 <= 0) {
                number2 = 1;
            }

            // ★★★★★★★★ Find the first free three-digit code under the parent
            String code = ArbDbGlobal.con().getValueSQL(" select Code from Accounts  where GUID = '" + parentAccount + "'", "Code", "");
            boolean isCheck = true;
            while (isCheck) {
                number3 = Integer.toString(number2);
                // Left-pads to three digits, so 7 becomes "007" and 12 becomes "012", while 1000
                // stays at four digits.
                while (number3.length() < 3) {
                    number3 = "0" + number3;
                }

                // Example: parent code "121" with children "121001" and "121002" gives a count of
                // 2, so "121002" is tried and found, then "121003" is free and is chosen.
                int numFind = ArbDbGlobal.con().getIntSQL(" select Count(*) as Num from Accounts  where ParentGUID = '" + parentAccount + "' and Code = '" + escapeSqlText(code + number3) + "'", "Num", 0);
                if (numFind == 0) {
                    isCheck = false;
                }
                // The counter also moves on after a free code is found, but number3 keeps the free
                // value.
                number2 += 1;
            }

            // ★★★★★★★★★★★★★★★★ Insert
            sql = " insert into Accounts" +
                    " ( " +
                    " Number," +
                    " Code," +
                    " Name," +
                    " LatinName," +
                    " ParentGUID," +
                    " FinalGUID," +
                    " Type," +
                    " TypeBalance," +
                    " Notes," +
                    " IsView," +
                    " ModifiedDate," +
                    " UserGUID," +
                    " Guid" +
                    " )" +

                    " Select " +
                    Integer.toString(number) + ", " +
                    "'" + escapeSqlText(code + number3) + "', " +
                    "'" + escapeSqlText(name) + "', " +
                    "'" + escapeSqlText(latinName) + "', " +
                    "GUID, " +
                    " FinalGUID, " +
                    " Type, " +
                    Integer.toString(typeAccount) + ", " +
                    " '', 1," +
                    " '" + ArbDbGlobal.getDateTimeNow() + "', '" + ArbDbGlobal.userGUID + "'," +
                    " '" + newGuid + "'" +

                    " from Accounts " +
                    " where GUID = '" + parentAccount + "'";

            // The sync and access steps run only when execute reports success.
            if (ArbDbGlobal.con().execute(sql)) {
                // ★★★★★★★★★★★★★★★★ Sync
                if (ArbDbSetting.isSyncStartup2() && isSyncAll) {
                    // Replays the same SQL text, so the sync database gets the same Number, Code
                    // and Guid, even though these values were computed from con().
                    ArbDbGlobal.conSync().execute(sql);
                }

                // ★★★★★★★★★★★★★★★★ Give the current user access to the new account
                if (!isShowOtherPersons) {
                    // The logged value is always false on this path.
                    ArbDbGlobal.addMes("isShowAllAccount: " + Boolean.toString(isShowOtherPersons));

                    // Links the new account to the current user when the user may not see other
                    // people's accounts. This sync step checks only isSyncStartup2, not isSyncAll.
                    sql = " insert into UserAcc (GUID, UserGUID, AccountGUID) values ('" + ArbDbGlobal.newGuid() + "', '" + ArbDbGlobal.userGUID + "', '" + newGuid + "')";
                    ArbDbGlobal.con().execSQL(sql);

                    // ★★★★★★★★★★★★★★★★ Sync All
                    if (ArbDbSetting.isSyncStartup2()) {
                        ArbDbGlobal.conSync().execSQL(sql);
                    }

                    ArbDbUser.updateSyncUsers();
                }

                return newGuid;
            }

            // Reached when execute returned false.
            return "00000000-0000-0000-0000-000000000000";
        } catch (Exception e) {
            ArbDbGlobal.addError("DB201", e);
        }

        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Doubles single quotes so the value can sit inside a quoted SQL literal; null is returned
     * unchanged.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    // ★★★★★★★★ Get Cost Center
    static public String getCostAccount(String accountGuid) {
        if (!ArbDbSetting.isPartCost())
            return "00000000-0000-0000-0000-000000000000";

        if (accountGuid.equals("00000000-0000-0000-0000-000000000000"))
            return "00000000-0000-0000-0000-000000000000";

        ArbDbCursor c = null;
        try {
            String sql = " select Accounts.IsForceCostCenter," +
                    " Accounts.CostGUID" +
                    " from Accounts" +
                    " where Accounts.GUID = '" + accountGuid + "'";

            c = ArbDbGlobal.conSync().rawQuery(sql);
            c.moveToFirst();
            // No row for that GUID falls through to the all-zero result.
            if (!(c.isAfterLast())) {
                if (c.getBool("IsForceCostCenter"))
                    return c.getGuid("CostGUID");
            }

            return "00000000-0000-0000-0000-000000000000";
        } catch (Exception e) {
            ArbDbGlobal.addError("DB201", e);
        } finally {
            // The cursor is closed on every path, including early returns, and a failure while
            // closing is logged rather than thrown.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    ArbDbGlobal.addError("DB201", e);
                }
            }
        }

        return "00000000-0000-0000-0000-000000000000";
    }
}
