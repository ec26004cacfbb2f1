/*
 * Writes journal-entry lines into the EntryBondsItems table, and can first split each line across
 * the cost centres that a Type 2 cost record lists with percentage rates. createItems is the entry
 * point. When splitting is on, it first calls setCostCreateItems, which reads rates through
 * getCostDistributive and returns a larger array. The new last index comes back through the
 * indexItemsHold field, not through the return value. Lines that carry a parentVatGUID are split
 * by the same ratios as the earlier split lines they point to. quoteLiteral builds the SQL string
 * literals used by the cost queries.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

import java.util.Arrays;

public class ArbPluginEntryBonds {
    /**
     * Last filled index of the array most recently returned by setCostCreateItems. Each call
     * overwrites it, so createItems reads it immediately after that call.
     */
    private int indexItemsHold = 0;

    @SuppressWarnings("ConstantConditions")
    public void createItems(ArbDbClass.EntryItems[] EntryItems, int index, String parentGUID, String userGUID, boolean withDebitCredit, boolean withCostCenter) throws Exception {
        ArbDbGlobal.addMes("createItems: " + index);
        int numItem = 0;
        // Splitting needs both the caller's flag and the global setting. index is replaced because
        // the split array can hold more rows than the input.
        if (withCostCenter && ArbDbSetting.isPartCostCenter) {
            EntryItems = setCostCreateItems(EntryItems, index);
            index = indexItemsHold;
        }
        // cols takes only the value 0, or 0 then 1 when debit and credit are written separately.
        for (int cols = 0; cols <= (withDebitCredit ? 1 : 0); cols++) {
            for (int loop = 0; loop <= index; loop++) {
                if (EntryItems[loop].accGUID.equals("00000000-0000-0000-0000-000000000000"))
                    continue;
                if (withDebitCredit) {
                    // Example: row A has debit 100 and row B has credit 100. Pass 0 writes A as
                    // Number 1 and pass 1 writes B as Number 2. A row with both sides positive is
                    // written once in each pass, and a row with neither side positive is never
                    // written.
                    if ((EntryItems[loop].debit > 0) && (cols == 0) || (EntryItems[loop].credit > 0) && (cols == 1)) {
                        numItem = numItem + 1;
                    }
                    else {
                        continue;
                    }
                }
                else {
                    numItem = numItem + 1;
                }
                // The generated GUID is stored back into the array element, so a row written in
                // both passes gets a fresh GUID only on the first pass.
                if (EntryItems[loop].guid.equals("00000000-0000-0000-0000-000000000000")) {
                    EntryItems[loop].guid = ArbDbGlobal.newGuid();
                }

                ArbDbStatement SQL = ArbDbGlobal.con().compileStatement(" insert into EntryBondsItems " +
                        " (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, CostGUID, CurrencyGUID, CurrencyVal, " +
                        "Notes, ParentVatGUID, ParentGUID, ModifiedDate, UserGUID) " +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                SQL.bindInt(1, numItem);                                // Number
                SQL.bindGuid(2, EntryItems[loop].guid);                 // GUID
                SQL.bindGuid(3, EntryItems[loop].accGUID);              // AccountGUID
                SQL.bindGuid(4, EntryItems[loop].contraGUID);           // ContraAccGUID
                SQL.bindDouble(5, EntryItems[loop].debit);              // Debit
                SQL.bindDouble(6, EntryItems[loop].credit);             // Credit
                SQL.bindGuid(7, EntryItems[loop].costGUID);             // CostGUID
                SQL.bindGuid(8, EntryItems[loop].currencyGUID);         // CurrencyGUID
                SQL.bindDouble(9, EntryItems[loop].currencyVal);        // CurrencyVal
                SQL.bindStr(10, EntryItems[loop].notes);                // Notes
                SQL.bindGuid(11, EntryItems[loop].parentVatGUID);       // ParentVatGUID
                SQL.bindGuid(12, parentGUID);                           // ParentGUID
                // The timestamp is read per row at insert time, so rows of one call can carry
                // slightly different values.
                SQL.bindDateTime(13, ArbDbGlobal.getDateTimeNow());     // ModifiedDate
                SQL.bindGuid(14, userGUID);                             // UserGUID
                SQL.executeInsert();
            }
        }
    }

    /**
     * Collects the rows' non-zero cost GUIDs into a quoted IN list. If there are none, or none of
     * them matches a Type 2 Cost record, it returns the input unchanged and copies the input's
     * last index to indexItemsHold.
     */
    private ArbDbClass.EntryItems[] setCostCreateItems(ArbDbClass.EntryItems[] OldItems, int indexOldItems) throws Exception {
        String strCostGUID = "";    // '44a970e8-5a76-47ea-bfa0-e4cde2803d78'
        for (int index = 0; index <= indexOldItems; index++) {
            if (! OldItems[index].costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                if (! strCostGUID.equals("")) {
                    strCostGUID += ", ";
                }
                strCostGUID += quoteLiteral(OldItems[index].costGUID);
            }
        }

        if (strCostGUID.equals("")) {
            this.indexItemsHold = indexOldItems;
            return OldItems;    // الأقسام غير مفعلة
        }

        String strCostWhere = "Type = 2 and GUID in (" + strCostGUID + ")";   // مركز التكلفة
        // The count query runs on conSync, the same connection that getCostDistributive later
        // reads rates from.
        if (ArbDbGlobal.conSync().getCount("Cost", strCostWhere) == 0) {
            this.indexItemsHold = indexOldItems;
            return OldItems;    //  لا يوجد شجرة منتهية
        }

        // Starts with room for ten split rows per input row and grows when the distributions need
        // more.
        ArbDbClass.EntryItems[] newItems = new ArbDbClass.EntryItems[(indexOldItems + 1) * 10];
        int ind = -1;

        // Order matters here. A VAT-linked row can only match split rows that are already
        // appended, so its parent must come earlier in OldItems.
        for (int indOld = 0; indOld <= indexOldItems; indOld++) {
            if (! OldItems[indOld].parentVatGUID.equals("00000000-0000-0000-0000-000000000000")) {
                // Scans every split row appended so far and, for each one whose orginalGUID
                // matches the VAT parent (compared case-insensitively through toUpperCase),
                // appends a copy scaled by that split's ratio. Example: parent split 0.6/0.4 and
                // VAT debit 15 gives rows of 9 and 6, each linked to its matching split row's
                // GUID.
                for (int indNew = 0; indNew <= ind; indNew++) {
                    if (newItems[indNew].orginalGUID.toUpperCase().equals(OldItems[indOld].parentVatGUID.toUpperCase())) {
                        ind++;
                        if (ind >= newItems.length) newItems = Arrays.copyOf(newItems, newItems.length * 2);
                        newItems[ind] = new ArbDbClass.EntryItems();
                        // The input row's GUID is kept only when the matching split row sits at
                        // position 0. Each other match receives a fresh GUID.
                        if (indNew == 0) {
                            newItems[ind].guid = OldItems[indOld].guid;
                        }
                        else {
                            newItems[ind].guid = ArbDbGlobal.newGuid();
                        }
                        newItems[ind].accGUID = OldItems[indOld].accGUID;
                        newItems[ind].contraGUID = OldItems[indOld].contraGUID;
                        newItems[ind].debit = OldItems[indOld].debit * newItems[indNew].ratio;
                        newItems[ind].credit = OldItems[indOld].credit * newItems[indNew].ratio;
                        newItems[ind].costGUID = OldItems[indOld].costGUID;
                        newItems[ind].currencyGUID = OldItems[indOld].currencyGUID;
                        newItems[ind].currencyVal = OldItems[indOld].currencyVal;
                        newItems[ind].notes = OldItems[indOld].notes;
                        newItems[ind].parentVatGUID = newItems[indNew].guid;
                        newItems[ind].orginalGUID = OldItems[indOld].guid;
                        newItems[ind].ratio = newItems[indNew].ratio;
                    }
                }
            }
            else {
                // إدخال جديد
                ArbDbClass.CostItems[] CostTree = getCostDistributive(OldItems[indOld].costGUID);
                // When the cost GUID is zero or has no Type 2 items, getCostDistributive yields
                // one entry with ratio 1, so the row is copied through with its amounts unchanged.
                for (int indCost = 0; indCost < CostTree.length; indCost++) {
                    ind++;
                    if (ind >= newItems.length) newItems = Arrays.copyOf(newItems, newItems.length * 2);
                    newItems[ind] = new ArbDbClass.EntryItems();
                    // The first split keeps the input row's GUID and the others get new GUIDs, so
                    // each split row still has a distinct GUID.
                    if (indCost == 0) {
                        newItems[ind].guid = OldItems[indOld].guid;
                    }
                    else {
                        newItems[ind].guid = ArbDbGlobal.newGuid();
                    }
                    newItems[ind].accGUID = OldItems[indOld].accGUID;
                    newItems[ind].contraGUID = OldItems[indOld].contraGUID;
                    // Example: debit 200 with rates 70 and 30 gives debits of 140 and 60. The cost
                    // GUID then changes to each target centre.
                    newItems[ind].debit = OldItems[indOld].debit * CostTree[indCost].ratio;
                    newItems[ind].credit = OldItems[indOld].credit * CostTree[indCost].ratio;
                    newItems[ind].costGUID = CostTree[indCost].guid;
                    newItems[ind].currencyGUID = OldItems[indOld].currencyGUID;
                    newItems[ind].currencyVal = OldItems[indOld].currencyVal;
                    newItems[ind].notes = OldItems[indOld].notes;
                    newItems[ind].parentVatGUID = OldItems[indOld].parentVatGUID;
                    newItems[ind].orginalGUID = OldItems[indOld].guid;
                    newItems[ind].ratio = CostTree[indCost].ratio;
                }
            }
        }
        // Slots after ind are still null because of the oversized allocation, so callers must stop
        // at indexItemsHold rather than at the array length.
        indexItemsHold = ind;
        return newItems;
    }

    /**
     * Returns the split targets in CostItems.Number order. It falls back to a single entry
     * pointing at the given GUID with ratio 1 when that GUID is zero or when the query finds no
     * rows.
     */
    private ArbDbClass.CostItems[] getCostDistributive(String parentGUID) throws Exception {
        ArbDbClass.CostItems[] CostItems;

        if (parentGUID.equals("00000000-0000-0000-0000-000000000000")) {
            CostItems = new ArbDbClass.CostItems[1];
            CostItems[0] = new ArbDbClass.CostItems();
            CostItems[0].guid = parentGUID;
            CostItems[0].ratio = 1;
            return CostItems;
        }

        String strSQL = "select CostItems.CostGUID, CostItems.Rate from Cost " +
                " inner join CostItems on CostItems.ParentGUID = Cost.GUID " +
                " where Type = 2 and Cost.GUID = " + quoteLiteral(parentGUID) + " order by CostItems.Number ";

        ArbDbCursor Cursor = ArbDbGlobal.conSync().rawQuery(strSQL);
        // The cursor is positioned on its first row before the row count is checked and before the
        // loop reads rows.
        Cursor.moveToFirst();

        if (Cursor.getCountRow() == 0) {
            CostItems = new ArbDbClass.CostItems[1];
            CostItems[0] = new ArbDbClass.CostItems();
            CostItems[0].guid = parentGUID;
            CostItems[0].ratio = 1;
            return CostItems;
        }

        CostItems = new ArbDbClass.CostItems[Cursor.getCountRow()];
        int indexCost = -1;
        // The array is sized from the row count, so the loop fills exactly one slot per cursor
        // row, from index 0 onward.
        while (!Cursor.isAfterLast()) {
            indexCost++;
            CostItems[indexCost] = new ArbDbClass.CostItems();
            CostItems[indexCost].guid = Cursor.getGuid("CostGUID");
            // Rate is stored as a percentage
            CostItems[indexCost].ratio = Cursor.getDouble("Rate") / 100;
            Cursor.moveToNext();
        }
        return CostItems;
    }

    /**
     * Doubles each single quote so the value can sit inside a SQL string literal. Example: ab'c
     * becomes 'ab''c'.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
