/*
 * Builds one balance row for each listed user, plus a final total row, for a point-of-sale cash
 * summary. It first reads the users, allocating one extra slot for the total. It then adds in
 * three grouped queries: sales by editor and pay type, bond debit minus credit by editor, and
 * positive bond VAT by editor. Each grouped row is matched to user rows by case-insensitive GUID.
 * A last pass sums the rows into the final slot; any exception is logged and null is returned, so
 * callers must handle null.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class BalanceAll {
    public ArbDbClass.AdminUsers[] getBalanceAll() {
        try {
            //############################## Get  cash net from admin users ###############################

            String sqlCmd = " select GUID, " + Global.getFieldName() + " as Name from Users " +
                    " where IsView = 1 ";
            // The list is narrowed to the current user unless the mode is Admin1, or the user may
            // view merger_and_send_user_billing while the mode is not Distribution.
            if (!(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1) && !(User.isView("merger_and_send_user_billing") && !(TypeApp.modeApp  == ArbDbTypeApp.ModeApp.Distribution)))
                sqlCmd += " and GUID = '" + Global.userGUID+"'";

            int rows;
            ArbDbClass.AdminUsers[] result;

            ArbDbCursor cursor = null;
            try {
                // The user list is read through conSync(), while the sales and bond queries below
                // use con().
                cursor = Global.conSync().rawQuery(sqlCmd);

                // one extra row for the total
                rows = cursor.getCountRow() + 1;

                result = new ArbDbClass.AdminUsers[rows];

                // Starts at -1 and is incremented before each write, so after the loop it holds
                // the last user index and i + 1 is the total slot; with no users it stays -1 and
                // the total lands at index 0.
                int i = -1;

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    i++;
                    result[i] = new ArbDbClass.AdminUsers();
                    result[i].guid = cursor.getGuid("GUID");
                    result[i].name = cursor.getStr("Name");

                    result[i].boxPOS = 0;
                    result[i].bankPOS = 0;
                    result[i].futuresPOS = 0;
                    result[i].cardPOS = 0;

                    cursor.moveToNext();
                }

                result[i + 1] = new ArbDbClass.AdminUsers();
                result[i + 1].name = Global.getLang(R.string.total);

            } finally {
                if (cursor != null)
                    cursor.close();
            }


            //############################## Get  Sales from pos ###############################

            int StateBill = 2;
            // Only bills with StateBill 2 that are not exported count; grouping by editor and
            // PayType can give several rows per user, each added into the same entry, and the
            // summed columns take the suffix from getTypeMerge.
            sqlCmd = " select EditorGUID, sum(TotalNet" + Global.getTypeMerge() + ") as Total, sum(PayCash" + Global.getTypeMerge() + ") as PayCash, sum(PayBank" + Global.getTypeMerge() + ") as PayBank, PayType from Pos " +
                    " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
                    " where (StateBill = " + Integer.toString(StateBill) + ") and (IsExport = 0) " +
                    " group by EditorGUID, PayType ";

            try {
                cursor = Global.con().rawQuery(sqlCmd);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // This loop also reaches the total row, whose guid keeps the all-zero
                    // default, so it matches only an all-zero EditorGUID.
                    for (int i = 0; i < rows; i++) {
                        if (result[i].guid.toUpperCase().equals(cursor.getGuid("EditorGUID").toUpperCase())) {
                            int PayType = cursor.getInt("PayType");
                            double total = cursor.getDouble("Total");
                            double payBank = cursor.getDouble("PayBank");
                            double payCash = cursor.getDouble("PayCash");

                            // PayType picks the bucket for the bill total: 0 cash box, 1 futures,
                            // 2 bank, 3 card.
                            if (PayType == 0)//Sales cash
                                result[i].boxPOS += total;
                            else if (1 == PayType)
                                result[i].futuresPOS += total;
                            else if (2 == PayType)
                                result[i].bankPOS += total;
                            else if (3 == PayType)
                                result[i].cardPOS = total;

                            // Cash and bank payments are added whatever the pay type, e.g. a
                            // PayType 1 group with Total 100, PayCash 40 and PayBank 10 adds 100
                            // to futuresPOS, 40 to boxPOS and 10 to bankPOS.
                            result[i].bankPOS += payBank;
                            result[i].boxPOS += payCash;

                        }
                    }

                    cursor.moveToNext();
                }

            } finally {
                if (cursor != null)
                    cursor.close();
            }

            //############################## Get  pos bonds ###############################

            sqlCmd = " select sum(Debit-Credit) as Total, EditorGUID from PosBonds " +
                    " where (IsExport = 0) and (PosBonds.IsRecycleBin = 0) " +
                    " group by EditorGUID ";

            // Reset so that, if rawQuery throws, the finally block does not close the cursor the
            // previous block already closed.
            cursor = null;
            try {
                cursor = Global.con().rawQuery(sqlCmd);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    for (int i = 0; i < rows; i++)
                        if (result[i].guid.toUpperCase().equals(cursor.getGuid("EditorGUID").toUpperCase())) {
                            // Assigned rather than added, one row per editor; this pass must run
                            // before the VAT pass, which adds to bondPOS and would otherwise be
                            // overwritten.
                            result[i].bondPOS = cursor.getDouble("Total");
                        }

                    cursor.moveToNext();
                }

            } finally {
                if (cursor != null)
                    cursor.close();
            }


            //############################## Get  pos bonds VAT ###############################

            sqlCmd = " select sum(VAT) as VAT, EditorGUID from PosBonds " +
                    " where (IsExport = 0) and (VAT > 0) and (PosBonds.IsRecycleBin = 0) " +
                    " group by EditorGUID ";

            cursor = null;
            try {
                cursor = Global.con().rawQuery(sqlCmd);
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    for (int i = 0; i < rows; i++)
                        if (result[i].guid.toUpperCase().equals(cursor.getGuid("EditorGUID").toUpperCase())) {
                            // Only rows with positive VAT are summed, added on top of the
                            // debit-minus-credit value set above.
                            result[i].bondPOS += cursor.getDouble("VAT");
                        }

                    cursor.moveToNext();
                }

            } finally {
                if (cursor != null)
                    cursor.close();
            }
            //#####################################################################################################

            //Calculate total
            double totBankCash = 0;
            double totFuturesCash = 0;
            double totBondPOS = 0;
            double totPosCash = 0;
            double totCard = 0;
            // Accumulates each column across the rows; the sums are then written into the last
            // row, the total slot allocated at the start.
            for (int i = 0; i < rows; i++) {
                totPosCash += result[i].boxPOS ;
                totBankCash += result[i].bankPOS ;
                totFuturesCash += result[i].futuresPOS ;
                totBondPOS += result[i].bondPOS;
                totCard += result[i].cardPOS;
            }

            int i = rows - 1;
            result[i].boxPOS = totPosCash;
            result[i].bankPOS = totBankCash;
            result[i].futuresPOS = totFuturesCash;
            result[i].bondPOS = totBondPOS;
            result[i].cardPOS = totCard;
            result[i].isTotal = true;

            return result;


        } catch (Exception ex) {
            // Logged under code Acc333, after which the method falls through to return null.
            Global.addError("Acc333" , ex);
        }
        return null;
    }
}
