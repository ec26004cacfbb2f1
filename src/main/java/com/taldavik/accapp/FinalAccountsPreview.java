/*
 * Builds a final-accounts report by rebuilding the preview adapter's rows after the base class has
 * loaded them. The account tree is read recursively from the Accounts table in code order. Each
 * loaded row's debit and credit is posted to its account and up through that account's ancestor
 * rows, and the computed closing inventory value is booked against two configured accounts.
 * Final-type accounts then collect the net of their member accounts and of the final accounts
 * beneath them. The result is laid out as a two-sided table with level-based amount columns, then
 * formatted, colored and given total footers. reloadExtras must run first so the dates, accounts
 * and pricing options are set.
 */
package com.taldavik.accapp;

import android.graphics.Color;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * Subclass of ReportPreview whose work happens in endReloadAdapter, after the superclass has
 * filled the adapter with per-account amount rows.
 */
public class FinalAccountsPreview extends ReportPreview {

    /**
     * Working grid indexed [column][row], with one row per account in tree order; amounts are kept
     * as strings and parsed with ArbConvert.StrToDouble each time they are summed.
     */
    private String[][] rows;
    /**
     * Tree metadata for each row of rows, sharing its row index.
     */
    private StateRow[] rowStates;
    /**
     * Output grid for the two-sided layout; resultStates holds the metadata of whichever tree row
     * each output row came from.
     */
    private String[][] resultRows;
    private StateRow[] resultStates;
     /**
      * When isCost is true, each material's price comes from Materials.getCost with indexCost
      * instead of from the fieldPrice column.
      */
     private boolean isCost = false;
    private int indexCost = 0;
    /**
     * SQL expression inserted verbatim into both the select list and the group by of the inventory
     * query.
     */
    private String fieldPrice = "";
    /**
     * The all-zero value means getEndPeriodInventory applies no cost-centre filter.
     */
    private String costGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Indexes 0 to 6 form the credit side (total, five level columns, and the label in column 6 of
     * the result) and indexes 7 to 13 form the debit side, with the label in column 13. In the
     * working grid, column 6 holds the account GUID and columns 8 and 1 hold the running amounts.
     */
    private final int  totalCreditID = 0, credit1ID = 1, credit2ID = 2, credit3ID = 3, credit4ID = 4, credit5ID = 5, guidID = 6,
                    totalDebitID = 7, debit1ID = 8, debit2ID = 9, debit3ID = 10, debit4ID = 11, debit5ID = 12, accID = 13;
    /**
     * Used as inclusive bounds on Bills.Date, inserted as text literals.
     */
    private String startDate = "", endDate = "";
    /**
     * GUIDs of the two accounts that receive the closing inventory value.
     */
    private String accLastTimeGoods = "", accEndPeriodInventory = "";
    /**
     * isEmptyAccounts keeps member accounts whose net is zero; a false isNegativeBalance turns a
     * negative inventory value into zero.
     */
    private boolean isEmptyAccounts = true, isNegativeBalance = true;

    @Override
    public void reloadExtras() {
        super.reloadExtras();
        // Any failure is logged as Acc493. Fields read before the failing call keep their new
        // values; the rest keep their earlier ones.
        try {
            startDate = getIntent().getExtras().getString("StartDate");
            endDate = getIntent().getExtras().getString("EndDate");
            accLastTimeGoods = getIntent().getExtras().getString("accLastTimeGoods");
            accEndPeriodInventory = getIntent().getExtras().getString("accEndPeriodInventory");
            isEmptyAccounts = getIntent().getExtras().getBoolean("isEmptyAccounts");
            isNegativeBalance = getIntent().getExtras().getBoolean("isNegativeBalance");
            isCost = getIntent().getExtras().getBoolean("isCost");
            indexCost = getIntent().getExtras().getInt("indexCost");
            fieldPrice = getIntent().getExtras().getString("fieldPrice");
            costGUID = getIntent().getExtras().getString("costGUID");
        } catch (Exception ex) {
            Global.addError("Acc493", ex);
        }
    }

    @Override
    public void endReloadAdapter(PreviewAdapter adapter) {
        // The superclass fills the adapter first; this method then replaces adapter.Row, so the
        // base data is read only in the merge loop below.
        super.endReloadAdapter(adapter);
        // step collects stage markers so that a logged error shows how far processing got.
        String step = "00";
        try {
            boolean isFinal;
            String finalGUID, levelGUID, guidStr;
            double totalDebit = 0.0, totalCredit = 0.0;
            int fillRow;
            // Queries the bills between startDate and endDate before the grid is built.
            double endPeriodInventory = getEndPeriodInventory();     //جرد انتهاء المدة
            if(endPeriodInventory < 0.0 && !isNegativeBalance)
                endPeriodInventory = 0.0;
            // Captured here and applied only to final-account rows in the coloring stage.
            int backColor = Global.getRowDefaultColor();    //لون الحقل الذي يحوي رصيد
            // Capacity is fixed at 10000 rows. The grid has as many columns as the adapter, so the
            // adapter needs at least 14 columns for index 13 to exist.
            rows = new String[adapter.Row.length][10000];
            rowStates = new StateRow[10000];
            resultStates = new StateRow[10000];
            // Every cell starts as an empty string and every state object exists, so rows past the
            // tree still carry the default all-zero GUIDs when they are compared with equals.
            for(int row = 0; row < rows[1].length; row++) {
                for(int col = 0; col < rows.length; col++) {
                    rows[col][row] = "";
                }
                rowStates[row] = new StateRow();
                resultStates[row] = new StateRow();
            }
            step += "\n01";
         //row
            getTreeAcccount("00000000-0000-0000-0000-000000000000", 0);           //محاسبة عدد السطور اللازمة
            fillRow = -1;
            // Copies the tree into the grid in the same order; fillRow ends as the index of the
            // last account row, or -1 when there are none.
            for(int ii = 0; ii < accTree.length; ii++) {             //تعبئة اسماء الحقول
                if(accTree[ii] == null)
                    continue;
                fillRow++;
                // The label is code, hyphen, name, using the Latin name only when the setting is
                // on and that name is non-empty; for example, code 12 and name Cash give 12-Cash.
                if(Setting.isUseLatinName && !accTree[ii].latin.equals(""))
                    rows[accID][fillRow] = accTree[ii].code + "-" + accTree[ii].latin;
                else
                    rows[accID][fillRow] = accTree[ii].code + "-" + accTree[ii].name;
                rows[guidID][fillRow] = accTree[ii].guid;
                rowStates[fillRow].isParent = accTree[ii].isParent;
                rowStates[fillRow].isFinal = accTree[ii].isFinal;
                rowStates[fillRow].finalGUID = accTree[ii].finalGUID;
                rowStates[fillRow].guid = accTree[ii].guid;
                rowStates[fillRow].levelParent = accTree[ii].levelParent;
                rowStates[fillRow].parentGUID = accTree[ii].parentGUID;
            }
            step += "\n01";
         //adition
            for(int ii = 0; ii < adapter.Row[0].length; ii++) {            //دمج البيانات مع الحسابات الختامية
                guidStr = adapter.Row[guidID][ii];
                addParentAmont(guidStr, fillRow, ArbConvert.StrToDouble(adapter.Row[debit1ID][ii]), ArbConvert.StrToDouble(adapter.Row[credit1ID][ii]));
            }

         //price of warehouse
            step += "\n03";
            // Skipped when the value is zero, including when it was turned into zero above.
            if(endPeriodInventory != 0.0) {
                // With a value of 500, the end-period inventory row and its ancestors get 500
                // added in debit1ID, and the last-time goods row and its ancestors get 500 added
                // in credit1ID.
                for(int ii = 0; ii <= fillRow; ii++) {             //add price to warehouse and last time to goods usd
                    guidStr = rows[guidID][ii];
                    if(guidStr.equals(accEndPeriodInventory)) {       //end preiod warehouse GUID
                        addParentAmont(guidStr, fillRow, 0.0, endPeriodInventory);
                    }
                    else if(guidStr.equals(accLastTimeGoods)) {             //last time of goods GUID
                        addParentAmont(guidStr, fillRow, endPeriodInventory, 0.0);
                    }
                }
            }

         //substr
            step += "\n04";
            // For each final account, sums both amount columns of every non-parent row whose
            // finalGUID points at it and writes the difference to the larger side; for example,
            // 300 and 120 put 180 in debit1ID. Equal totals write 0.0 to credit1ID.
            for(int ii = 0; ii < rows[1].length; ii++) {           //مطابقة الناتج
                if(!rowStates[ii].isFinal)
                    continue;
                finalGUID = rowStates[ii].guid;
                totalDebit = 0.0;
                totalCredit = 0.0;
                for(int j = 0; j < rows[1].length; j++) {
                    if(rowStates[j].isParent)
                        continue;
                    if(rowStates[j].finalGUID.equals(finalGUID)) {
                        totalDebit += ArbConvert.StrToDouble(rows[debit1ID][j]);
                        totalCredit += ArbConvert.StrToDouble(rows[credit1ID][j]);
                    }
                }
                if(totalDebit > totalCredit)
                    rows[debit1ID][ii] = Double.toString(totalDebit - totalCredit);
                else
                    rows[credit1ID][ii] = Double.toString(totalCredit - totalDebit);
            }

         //move
            step += "\n05";
            // Walks backwards because final accounts directly under another final account come
            // after it in tree order, so they already hold their rolled-up net when the outer one
            // adds them. Only direct final children, matched by parentGUID, are added, and the
            // opposite column is then cleared.
            for(int ii = rows[1].length - 1; ii >= 0; ii--) {           //نقل الاب
                if(!rowStates[ii].isFinal)
                    continue;
                levelGUID = rowStates[ii].guid;
                totalDebit = ArbConvert.StrToDouble(rows[debit1ID][ii]);
                totalCredit = ArbConvert.StrToDouble(rows[credit1ID][ii]);
                for(int j = 0; j < rows[1].length; j++) {
                    if(!rowStates[j].isFinal)
                        continue;
                    if(rowStates[j].parentGUID.equals(levelGUID)) {
                        totalDebit += ArbConvert.StrToDouble(rows[debit1ID][j]);
                        totalCredit += ArbConvert.StrToDouble(rows[credit1ID][j]);
                    }
                }
                if(totalDebit > totalCredit) {
                    rows[debit1ID][ii] = Double.toString(totalDebit - totalCredit);
                    rows[credit1ID][ii] = "";
                }
                else {
                    rows[credit1ID][ii] = Double.toString(totalCredit - totalDebit);
                    rows[debit1ID][ii] = "";
                }
            }

         //remove empty
            step += "\n06";
            // Sized to the number of tree rows.
            resultRows = new String[rows.length][fillRow + 1];
            for(int row = 0; row < resultRows.length; row++) {
                for(int col = 0; col < resultRows[1].length; col++) {
                    resultRows[row][col] = "";
                }
            }
            step += "\n07";
            totalDebit = 0.0;
            totalCredit = 0.0;
            fillRow = -1;
            // For each final account, emits a header row: debit-side if its net is in debit1ID,
            // credit-side if it is in credit1ID, otherwise label only. Its member accounts follow
            // the header.
            for(int ii = 0; ii < rows[1].length; ii++) {
                if(!rowStates[ii].isFinal)
                    continue;
                if(ArbConvert.StrToDouble(rows[debit1ID][ii]) > 0) {
                    fillRow++;
                    resultRows[accID][fillRow] = rows[accID][ii];
                    resultRows[totalDebitID][fillRow] = rows[debit1ID][ii];
                    resultStates[fillRow] = rowStates[ii];
                }
                else if(ArbConvert.StrToDouble(rows[credit1ID][ii]) > 0) {
                    fillRow++;
                    // Credit-side rows carry their label in column 6 and their amount in
                    // totalCreditID, instead of in accID and totalDebitID.
                    resultRows[guidID][fillRow] = rows[accID][ii];
                    resultRows[totalCreditID][fillRow] = rows[credit1ID][ii];
                    resultStates[fillRow] = rowStates[ii];
                }
                else {
                    fillRow++;
                    resultRows[accID][fillRow] = rows[accID][ii];
                    resultStates[fillRow] = rowStates[ii];
                }
                // Scans tree rows in order for accounts assigned to this final account. Each
                // level-1 parent among them decides which side it and the following members go to,
                // until the next level-1 parent. Members before any such parent take the
                // credit-side branch.
                finalGUID = rowStates[ii].guid;
                isFinal = false;
                for(int j = 0; j < resultRows[1].length; j++) {
                    if(!rowStates[j].finalGUID.equals(finalGUID))
                        continue;
                    double dValDebit = ArbConvert.StrToDouble(rows[debit1ID][j]);
                    double dValCredit = ArbConvert.StrToDouble(rows[credit1ID][j]);
                    if(rowStates[j].isParent && rowStates[j].levelParent == 1)
                        isFinal = dValDebit > dValCredit;
                    // An account is shown when it is itself final, when empty accounts are wanted,
                    // or when its net is nonzero.
                    if(rowStates[j].isFinal || isEmptyAccounts || dValDebit - dValCredit != 0) {
                        if(isFinal) {
                            fillRow++;
                            resultRows[accID][fillRow] = rows[accID][j];
                            // A level-1 net goes to the total column and into the running footer
                            // sum; levels 2 to 5 go to debit1 through debit4, and deeper levels go
                            // to debit5.
                            if(rowStates[j].levelParent == 1) {
                                resultRows[totalDebitID][fillRow] = Double.toString(dValDebit - dValCredit);
                                // Feeds footer 0 below.
                                totalCredit += dValDebit - dValCredit;
                            }
                            else if(rowStates[j].levelParent == 2)
                                resultRows[debit1ID][fillRow] = Double.toString(dValDebit - dValCredit);
                            else if(rowStates[j].levelParent == 3)
                                resultRows[debit2ID][fillRow] = Double.toString(dValDebit - dValCredit);
                            else if(rowStates[j].levelParent == 4)
                                resultRows[debit3ID][fillRow] = Double.toString(dValDebit - dValCredit);
                            else if(rowStates[j].levelParent == 5)
                                resultRows[debit4ID][fillRow] = Double.toString(dValDebit - dValCredit);
                            else
                                resultRows[debit5ID][fillRow] = Double.toString(dValDebit - dValCredit);
                            resultStates[fillRow] = rowStates[j];
                        }
                        else {
                            fillRow++;
                            resultRows[guidID][fillRow] = rows[accID][j];
                            // Mirrors the debit branch: level 1 goes to the credit total and into
                            // totalDebit, which feeds footer 1.
                            if(rowStates[j].levelParent == 1) {
                                resultRows[totalCreditID][fillRow] = Double.toString(dValCredit - dValDebit);
                                totalDebit += dValCredit - dValDebit;
                            }
                            else if(rowStates[j].levelParent == 2)
                                resultRows[credit1ID][fillRow] = Double.toString(dValCredit - dValDebit);
                            else if(rowStates[j].levelParent == 3)
                                resultRows[credit2ID][fillRow] = Double.toString(dValCredit - dValDebit);
                            else if(rowStates[j].levelParent == 4)
                                resultRows[credit3ID][fillRow] = Double.toString(dValCredit - dValDebit);
                            else if(rowStates[j].levelParent == 5)
                                resultRows[credit4ID][fillRow] = Double.toString(dValCredit - dValDebit);
                            else
                                resultRows[credit5ID][fillRow] = Double.toString(dValCredit - dValDebit);
                            resultStates[fillRow] = rowStates[j];
                        }
                    }
                }
            }

         //make adapter
            step += "\n08";
            // fillRow held the last used index, so incrementing it gives the row count.
            fillRow++;
            adapter.setRowCount(fillRow);
            // The adapter is replaced with exactly fillRow rows copied from the output grid.
            adapter.Row = new String[rows.length][fillRow];
            for(int row = 0; row < adapter.Row[1].length; row++) {
                for(int col = 0; col < adapter.Row.length; col++) {
                    adapter.Row[col][row] = resultRows[col][row];
                }
            }

         //format
            step += "\n09";
            // Each amount column goes through ArbDbFormat.price, including cells that were never
            // filled and still hold empty strings.
            for(int row = 0; row < adapter.Row[1].length; row++) {
                adapter.Row[debit1ID][row] = ArbDbFormat.price(adapter.Row[debit1ID][row]);
                adapter.Row[credit1ID][row] = ArbDbFormat.price(adapter.Row[credit1ID][row]);
                adapter.Row[debit2ID][row] = ArbDbFormat.price(adapter.Row[debit2ID][row]);
                adapter.Row[credit2ID][row] = ArbDbFormat.price(adapter.Row[credit2ID][row]);
                adapter.Row[debit3ID][row] = ArbDbFormat.price(adapter.Row[debit3ID][row]);
                adapter.Row[credit3ID][row] = ArbDbFormat.price(adapter.Row[credit3ID][row]);
                adapter.Row[debit4ID][row] = ArbDbFormat.price(adapter.Row[debit4ID][row]);
                adapter.Row[credit4ID][row] = ArbDbFormat.price(adapter.Row[credit4ID][row]);
                adapter.Row[debit5ID][row] = ArbDbFormat.price(adapter.Row[debit5ID][row]);
                adapter.Row[credit5ID][row] = ArbDbFormat.price(adapter.Row[credit5ID][row]);
                adapter.Row[totalDebitID][row] = ArbDbFormat.price(adapter.Row[totalDebitID][row]);
                adapter.Row[totalCreditID][row] = ArbDbFormat.price(adapter.Row[totalCreditID][row]);
            }

         //change color
            step += "\n10";
            // Final headers get backColor with dark green text, non-parent members get blue text,
            // and parent members get black text; the two member kinds get background -2.
            adapter.color = new int[adapter.Row[1].length];
            adapter.background = new int[adapter.Row[1].length];
            adapter.rowCount = adapter.Row[1].length;
            for(int row = 0; row < adapter.Row[1].length; row++) {
                adapter.color[row] = Color.WHITE;
                if(resultStates[row].isFinal) {
                    adapter.background[row] = backColor;
                    adapter.color[row] = 0xFF008001;
                }
                else if(!resultStates[row].isParent) {        //جدول النتائج
                    adapter.background[row] = -2;
                    adapter.color[row] = 0xFF4635D8;
                }
                else {                      //جدول الطرفين
                    adapter.background[row] = -2;
                    adapter.color[row] = Color.BLACK;
                }
            }

         //footer
            step += "\n11";
            // Shows the level-1 sums gathered in the layout stage.
            setFooter(0, Global.getLang(R.string.total_debit) + ": " + ArbDbFormat.price(totalCredit));
            setFooter(1, Global.getLang(R.string.total_credit) + ": " + ArbDbFormat.price(totalDebit));
        } catch (Exception ex) {
            Global.addError("Acc941", ex, step);
        }
    }

    /**
     * Applies one posting to every row up to fillRow whose GUID matches, then to that row's
     * ancestors. The row itself gets only the net: debit 50 and credit 20 add 30 to its credit1ID
     * column, while 20 and 50 add 30 to debit1ID. Ancestors get both raw amounts, with dVal2 added
     * to debit1ID and dVal1 added to credit1ID.
     */
    private void addParentAmont(String guid, int fillRow, double dVal1, double dVal2) {
     //dVal1: debit
     //dVal2: credit

        for(int ii = 0; ii <= fillRow; ii++) {
            if(rows[guidID][ii].equals(guid)) {
                //add value
                if(dVal1 > dVal2)
                    rows[credit1ID][ii] = Double.toString(dVal1 - dVal2 + ArbConvert.StrToDouble(rows[credit1ID][ii]));
                else
                    rows[debit1ID][ii] = Double.toString(dVal2 - dVal1 + ArbConvert.StrToDouble(rows[debit1ID][ii]));

                //add parent value
                boolean isBreak = false;
                // Ancestors are found by walking back from the row, which relies on depth-first
                // order: the nearest earlier parent at level L-1 is the direct parent, the next
                // earlier parent at L-2 is the grandparent, and so on. A level-3 row updates one
                // level-2 parent and one level-1 parent, then stops when the wanted level reaches
                // 0.
                int preLeve = rowStates[ii].levelParent - 1;
                for(int j = ii - 1; j >= 0 && !isBreak; j--) {
                    if(rowStates[j].isParent) {
                        // A wanted level of -1 occurs only for a level-0 row; the first earlier
                        // parent's level is then adopted.
                        if(preLeve == -1 || rowStates[j].levelParent == preLeve) {
                            if(preLeve == -1)
                                preLeve = rowStates[j].levelParent;
                            rows[debit1ID][j] = Double.toString(dVal2 + ArbConvert.StrToDouble(rows[debit1ID][j]));    //تعديل المدين
                            rows[credit1ID][j] = Double.toString(dVal1 + ArbConvert.StrToDouble(rows[credit1ID][j]));    //تعديل الدائن
                            preLeve--;
                            if(preLeve == 0)
                                isBreak = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Metadata for each grid row; unfilled rows keep the all-zero GUIDs and level 0.
     */
    private class StateRow {
        boolean isParent = false, isFinal = false;
        String finalGUID = "00000000-0000-0000-0000-000000000000", guid = "00000000-0000-0000-0000-000000000000";
        int levelParent = 0;
        String parentGUID = "00000000-0000-0000-0000-000000000000";
    }
    /**
     * One account read from Accounts; isFinal is true when Type is 2, and levelParent is 1 for
     * top-level accounts.
     */
    private class AccTree {
        String guid = "00000000-0000-0000-0000-000000000000", finalGUID = "00000000-0000-0000-0000-000000000000", parentGUID = "00000000-0000-0000-0000-000000000000",
                code = "", name = "", latin = "";
        boolean isParent = false, isFinal = false;
        int levelParent = 0;
    }

    /**
     * Index of the last filled accTree entry, advanced once per account read.
     */
    private int indexAccTree = -1;
    private AccTree[] accTree;
    /**
     * Reads the direct children of parentGUID ordered by Code, appends each to accTree, and
     * recurses into it before moving to the next sibling, which yields depth-first order. Returns
     * true when at least one child row was read; on a failure the error is logged as Acc554 and
     * the method returns false.
     */
    private boolean getTreeAcccount(String  parentGUID, int levelParent)      //إرجاع ما إذا كان الحساب رئيسي أم لا 
    {
      //$parentGUID: GUID الأب
      //$levelParent: مستوى الأب
        if(accTree == null)
            accTree = new AccTree[10000];
        String query =
                " select GUID, Name, Code, LatinName, Type, FinalGUID from Accounts " +
                " where ParentGUID = '" + parentGUID + "' " +
                " order by Code ";
        boolean isParent = false;
        try {
            ArbDbCursor rsBill = Global.conSync().rawQuery(query);
            boolean hasChild;
            try {
                rsBill.moveToFirst();
                hasChild = false;
                while (!rsBill.isAfterLast()) {
                    accTree[++indexAccTree] = new AccTree();
                    accTree[indexAccTree].guid = rsBill.getGuid(rsBill.getColumnIndex("GUID"));
                    accTree[indexAccTree].code = rsBill.getStr(rsBill.getColumnIndex("Code"));
                    accTree[indexAccTree].name = rsBill.getStr(rsBill.getColumnIndex("Name"));
                    accTree[indexAccTree].latin = rsBill.getStr(rsBill.getColumnIndex("LatinName"));
                    accTree[indexAccTree].isFinal = rsBill.getInt(rsBill.getColumnIndex("Type")) == 2;
                    accTree[indexAccTree].finalGUID = rsBill.getGuid(rsBill.getColumnIndex("FinalGUID"));
                    accTree[indexAccTree].parentGUID = parentGUID;
                    accTree[indexAccTree].levelParent = levelParent + 1;
                    // The index is saved because the recursive call below advances indexAccTree.
                    int index = indexAccTree;
                    if(getTreeAcccount(accTree[index].guid, accTree[index].levelParent))     //الحقول التابعة لنستدعي الدالة من جديد لمحاسبة عدد ا
                        accTree[index].isParent = true;
                    rsBill.moveToNext();
                    hasChild = true;
                }
            } finally {
                // The cursor is closed even when the recursion throws.
                if (rsBill != null) rsBill.close();
            }
            isParent = hasChild;
        } catch (Exception e) {
            Global.addError("Acc554", e);
        }
        return isParent;
    }

    /**
     * Values the stock moved in the period. For each material, quantities on input patterns count
     * positive and all others negative, and each material's net quantity times its price is
     * summed; for example, 10 in and 4 out at price 2.5 gives 15. Only bills outside the recycle
     * bin count, and only if they are posted or are unposted with value -1 on auto-warehouse
     * patterns. A failure is logged as Acc511 and returns 0.0.
     */
    private double getEndPeriodInventory() {
    // يقوم بمحاسبة جرد مستودع المواد لحساب رصيد المستودع
        double price = 0.0;
        try {
            String query =
                  " select Materials.GUID as MatGUID " +
                  " ,sum( " +
                  " \t  BillItems.Qty * " +
                  " \t  case BillsPatterns.IsInput " +
                  " \t    When 1 then 1 " +
                  " \t    else -1 " +
                  " \t  end " +
                  "  ) as Qty " +
                  " ," + fieldPrice + " as Price " +
                  " from Bills " +
                  "  inner join BillItems ON Bills.GUID = BillItems.ParentGUID " +
                  "  inner join BillsPatterns ON Bills.BillsPatternsGUID = BillsPatterns.GUID " +
                  " inner join Materials ON Materials.GUID = BillItems.MaterialGUID " +
                  " where Bills.Date >= '" + startDate + "' and Bills.Date <= '" + endDate + "' " +
                  "and (Bills.IsRecycleBin = 0) " +
                  " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
            // Keeps bills of the given cost centre and of its direct child cost centres.
            if(!costGUID.equals("00000000-0000-0000-0000-000000000000"))
                query += " and (Bills.CostGUID = '" + costGUID + "' " +
                        "or Bills.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
            // Grouping on the price expression gives a material one row per distinct price value.
            query +=" group by Materials.GUID, " + fieldPrice;
            ArbDbCursor rsBill = Global.con().rawQuery(query);
            try {
                rsBill.moveToFirst();
                while (!rsBill.isAfterLast()) {
                    String guidStr = rsBill.getGuid("MatGUID");
                    double dQty = rsBill.getDouble("Qty");
                    double dPrice = rsBill.getDouble("Price");
                    // Replaces the grouped price with the cost over the same date range.
                    if(isCost)
                        dPrice = Materials.getCost(guidStr, indexCost, false, false ,startDate, endDate);
                    price += dQty * dPrice;
                    rsBill.moveToNext();
                }
            } finally {
                if (rsBill != null) rsBill.close();
            }
        } catch (Exception e) {
            Global.addError("Acc511", e);
            return 0.0;
        }
        return price;
    }

}
