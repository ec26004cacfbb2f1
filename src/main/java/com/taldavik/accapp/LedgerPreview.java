/*
 * Post-processes the ledger rows loaded into the preview adapter. It can insert a previous-balance
 * row at the top, then computes a running balance, formats amounts and sets row backgrounds. It
 * also links each row to its entry and contra account, builds the type text from a bill or bond,
 * and fills the debit, credit and balance footers. adapter.Row is indexed by column first and row
 * second, with column numbers matching those declared in LedgerReport.reloadColumn.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class LedgerPreview extends ReportPreview {
    @Override
    public void endReloadAdapter(PreviewAdapter adapter) {
        super.endReloadAdapter(adapter);
        try {
            String accountGUID = getIntent().getExtras().getString("ReconciliationGUID");
            boolean isPreviousBalance = getIntent().getExtras().getBoolean("isPreviousBalance");
            boolean isTaxNumber = getIntent().getExtras().getBoolean("isShowTaxNumber");

            double previousBalance = 0;
            // The opening balance is queried only when it was requested, sql2 is not empty, and
            // the stored-procedure path is not in use.
            if (isPreviousBalance && !sql2.equals("") && !isUseReportWin) {
                previousBalance = Global.con().getDoubleSQL(sql2, "Balance", 0);
            }

            if (previousBalance != 0) {
                // A new first row is built, one longer than the current row count; every column
                // starts empty and Notes (column 1) gets the label.
                String[][] newRow = new String[adapter.Row.length][adapter.Row[0].length + 1];
                for (int i = 0; i < adapter.Row.length; i++) {
                    newRow[i][0] = "";
                }
                newRow[1][0] = Global.getLang(R.string.previous_balance);
                // An opening balance of 200 goes into Debit (column 2). One of -150 goes into
                // Credit (column 3) as 150.
                if (previousBalance > 0) {
                    newRow[2][0] = ArbDbFormat.price(previousBalance);
                } else {
                    newRow[3][0] = ArbDbFormat.price(previousBalance * -1);
                }
                // Existing rows are copied one position down, then back into a resized
                // adapter.Row, and the row count is updated to match.
                for (int j = 0; j < adapter.Row[0].length; j++) {
                    for (int i = 0; i < adapter.Row.length; i++) {
                        newRow[i][j + 1] = adapter.Row[i][j];
                    }
                }
                adapter.Row = new String[newRow.length][newRow[0].length];
                for (int j = 0; j < adapter.Row[0].length; j++) {
                    for (int i = 0; i < adapter.Row.length; i++) {
                        adapter.Row[i][j] = newRow[i][j];
                    }
                }
                adapter.setRowCount(newRow[0].length);
            }


            double totalDebit = 0;
            double totalCredit = 0;
            double balance = 0;
            for (int j = 0; j < adapter.Row[0].length; j++) {
                // The balance is summed from the raw amounts before formatting. With an opening
                // debit of 200, followed by a row debiting 100 and one crediting 40, the Balance
                // column reads 200, 300, 260.
                balance += ArbConvert.StrToDouble(adapter.Row[2][j]) - ArbConvert.StrToDouble(adapter.Row[3][j]);

                adapter.Row[2][j] = ArbDbFormat.price(adapter.Row[2][j]);
                adapter.Row[3][j] = ArbDbFormat.price(adapter.Row[3][j]);
                // On the stored-procedure path the Balance column comes from the server and is
                // only formatted here.
                if (isUseReportWin) {
                    adapter.Row[4][j] = ArbDbFormat.price(adapter.Row[4][j]);
                } else {
                    adapter.Row[4][j] = ArbDbFormat.price(balance);
                }

                totalDebit += ArbConvert.StrToDouble(adapter.Row[2][j]);
                totalCredit += ArbConvert.StrToDouble(adapter.Row[3][j]);

                // The checks run in order, so a later match replaces the background set by an
                // earlier one.
                if (adapter.Row[2][j].equals("")) {
                    adapter.background[j] = 0xFFE6E6E6;
                }
                if (adapter.Row[3][j].equals("")) {
                    adapter.background[j] = 0xFFFFFFFE;
                }
                if (adapter.Row[4][j].equals("")) {
                    adapter.background[j] = 0xFFCFE09B;
                }
                adapter.sourcePreview[j].enterGUID = adapter.Row[15][j]; // EntryBondsGUID
                adapter.sourcePreview[j].accountGUID = adapter.Row[16][j]; // ContraAccGUID
                // Every row points back to the report account passed in as ReconciliationGUID.
                adapter.sourcePreview[j].reconciliationGUID = accountGUID;


                // A non-empty bill name makes TypeName "billname:billnumber", such as name:12. The
                // bond name and number are used only when there is no bill name. Otherwise
                // TypeName is left as loaded.
                if (!adapter.Row[12][j].equals("")) {
                    adapter.Row[7][j] = adapter.Row[12][j] + ":" + adapter.Row[11][j];  // BillName   BillNumber
                } else if (!adapter.Row[14][j].equals("")) { // BondName   BondNumber
                    adapter.Row[7][j] = adapter.Row[14][j] + ":" + adapter.Row[13][j];
                }
                if (isTaxNumber) {
                    // One query per row on the sync connection, keyed by the row's contra account
                    // GUID.
                    adapter.Row[17][j] = Global.conSync().getValueStr("Customers", "TaxNumber", "AccountGUID = '" + adapter.Row[16][j] + "'", "");
                }
            }

            setFooter(0, getLang(R.string.total_debtor) + ": " + ArbDbFormat.price(totalDebit, true));
            setFooter(1, getLang(R.string.total_creditor) + ": " + ArbDbFormat.price(totalCredit, true));
            // A negative balance is shown as a positive amount with the credit label, so -60
            // becomes 60 credit. A positive one gets the debit label, and zero gets no label.
            // Footer slot 2 is not set here.
            if (balance == 0)
                setFooter(3, getLang(R.string.balance) + ": " + ArbDbFormat.price(balance, true));
            else if (balance > 0)
                setFooter(3, getLang(R.string.balance) + ": " + ArbDbFormat.price(balance, true) + " " + getLang(R.string.debit));
            else if (balance < 0)
                setFooter(3, getLang(R.string.balance) + ": " + ArbDbFormat.price((balance * -1), true) + " " + getLang(R.string.credit));

        } catch (Exception ex) {
            Global.addError("Acc472", ex);
        }
    }
}
