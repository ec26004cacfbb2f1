/*
 * Post-processes a customer balances report once its adapter is loaded, working on adapter.Row
 * indexed by column and then row. In report-window mode it only formats values, copies GUIDs and
 * colours each row by its previous balance. Otherwise setSql2 first loads previous and period
 * debit and credit per account from sql2 and sql3. Rows are then filtered to accounts with a
 * balance, unless empty accounts are wanted. The columns are rebuilt at the kept size, and each
 * row gets previous, period, last and current balances plus an offset split of the previous
 * balance against the period.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

public class BalancesCustomersPreview extends ReportPreview {

    /**
     * Column indexes into adapter.Row: the first index of Row is the column, the second the row.
     */
    private final int nameID = 0;
    private final int financialArrearsID = 1;
    private final int financialDebitID = 2;
    private final int currentBalanceID = 3;
    private final int previousDebitID = 4;
    private final int previousCreditID = 5;
    private final int periodDebitID = 6;
    private final int periodCreditID = 7;
    private final int lastDebitID = 8;
    private final int lastCreditID = 9;
    private final int phoneID = 10;
    private final int mobileID = 11;
    private final int addressID = 12;
    private final int accGuidID = 13;
    private final int custGuidID = 14;

    /**
     * Period query taken from the intent extras; setSql2 reads GUID, PeriodDebit and PeriodCredit
     * from its result.
     */
    private String sql3 = "";
    /**
     * Per-account previous and period totals loaded by setSql2; they stay null when their query
     * returns no rows, and every lookup then yields 0.
     */
    private ArbDbClass.BondItems[] previous = null;
    private ArbDbClass.BondItems[] periods = null;
    /**
     * When true, accounts with zero balances stay in the report.
     */
    private boolean isEmptyAccounts = false;

    @Override
    public void reloadExtras(){
        super.reloadExtras();

        try {
            // If reading the extras throws, the error is logged and both fields keep their
            // defaults.
            isEmptyAccounts = this.getIntent().getExtras().getBoolean("isEmptyAccounts");
            sql3 = getIntent().getExtras().getString("sql3");
        }catch (Exception ex){
            Global.addError("Acc493" , ex);
        }

    }

    /**
     * Fills previous from sql2, skipped when sql2 is empty, and periods from sql3, each sized by
     * getCountRow and filled through an index pre-incremented from -1. A failure is logged under
     * Acc027 and leaves whatever was filled so far.
     */
    private void setSql2(){
        try {
            if (!sql2.equals("")) {
                ArbDbCursor cursor = null;
                try {
                    cursor = Global.con().rawQuery(sql2);
                    if (cursor.getCountRow() > 0) {
                        previous = new ArbDbClass.BondItems[cursor.getCountRow()];

                        cursor.moveToFirst();
                        int i = -1;
                        while (!cursor.isAfterLast()) {
                            i++;
                            previous[i] = new ArbDbClass.BondItems();
                            previous[i].accGUID = cursor.getGuid("GUID");

                            previous[i].debit = cursor.getDouble("PreviousDebit");
                            previous[i].credit = cursor.getDouble("PreviousCredit");

                            cursor.moveToNext();
                        }
                    }
                }finally {
                    if(cursor != null)
                        cursor.close();
                }
            }

            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(sql3);
                if (cursor.getCountRow() > 0) {
                    periods = new ArbDbClass.BondItems[cursor.getCountRow()];

                    cursor.moveToFirst();
                    int i = -1;
                    while (!cursor.isAfterLast()) {
                        i++;
                        periods[i] = new ArbDbClass.BondItems();
                        periods[i].accGUID = cursor.getGuid("GUID");

                        periods[i].debit = cursor.getDouble("PeriodDebit");
                        periods[i].credit = cursor.getDouble("PeriodCredit");

                        cursor.moveToNext();
                    }
                }
            }finally {
                if(cursor != null)
                    cursor.close();
            }


        } catch (Exception ex) {
            Global.addError("Acc027" , ex);
        }

    }

    @Override
    public void endReloadAdapter(PreviewAdapter adapter) {
        super.endReloadAdapter(adapter);

        try {
            int rowColor = Global.getRowDefaultColor();

            int i;
            // Report-window mode: rows are already shaped, so values are only price-formatted in
            // place and the account and customer GUIDs copied into sourcePreview.
            if (isUseReportWin) {
                //Format
                for (i = 0; i < adapter.Row[0].length; i++) {
                    adapter.Row[financialDebitID][i] = ArbDbFormat.price(adapter.Row[financialDebitID][i]);
                    adapter.Row[financialArrearsID][i] = ArbDbFormat.price(adapter.Row[financialArrearsID][i]);
                    adapter.Row[currentBalanceID][i] = ArbDbFormat.price(adapter.Row[currentBalanceID][i]);

                    adapter.Row[previousDebitID][i] = ArbDbFormat.price(adapter.Row[previousDebitID][i]);
                    adapter.Row[previousCreditID][i] = ArbDbFormat.price(adapter.Row[previousCreditID][i]);

                    adapter.Row[periodDebitID][i] = ArbDbFormat.price(adapter.Row[periodDebitID][i]);
                    adapter.Row[periodCreditID][i] = ArbDbFormat.price(adapter.Row[periodCreditID][i]);

                    adapter.Row[lastDebitID][i] = ArbDbFormat.price(adapter.Row[lastDebitID][i]);
                    adapter.Row[lastCreditID][i] = ArbDbFormat.price(adapter.Row[lastCreditID][i]);

                    adapter.sourcePreview[i].accountGUID = adapter.Row[accGuidID][i];
                    adapter.sourcePreview[i].customerGUID = adapter.Row[custGuidID][i];

                    // Colour starts at -1; previous debit minus credit, parsed back from the
                    // strings just formatted, then picks the style: negative gives the default row
                    // background and one colour, positive gives background -2 and another, zero
                    // keeps only -1.
                    adapter.color[i] = -1;
                    double diff = ArbConvert.StrToDouble(adapter.Row[previousDebitID][i]) - ArbConvert.StrToDouble(adapter.Row[previousCreditID][i]);
                    if (diff < 0) {
                        adapter.background[i] = rowColor;
                        adapter.color[i] = -16744447;
                    } else if (diff > 0) {
                        adapter.background[i] = -2;
                        adapter.color[i] = -65536;
                    }
                }
            }else {
                // The previous and period arrays must be loaded before the lookups below, which
                // otherwise return 0 for every account.
                setSql2();

                // First pass copies the kept rows' identity columns into these arrays, packed from
                // index 0; StartLastBalance counts them and slots past it stay null.
                int count = adapter.Row[financialArrearsID].length;
                String[] accGuids = new String[count];
                String[] custGuids = new String[adapter.Row[financialArrearsID].length];
                String[] names = new String[adapter.Row[financialArrearsID].length];
                String[] phones = new String[adapter.Row[financialArrearsID].length];
                String[] mobiles = new String[adapter.Row[financialArrearsID].length];
                String[] addresses = new String[adapter.Row[financialArrearsID].length];

                int StartLastBalance = 0;
                for (int j = 0; j < adapter.Row[financialArrearsID].length; j++) {

                    double prviousBalance = getPreviousDebit(adapter.Row[accGuidID][j]) - getPreviousCredit(adapter.Row[accGuidID][j]);
                    double PeriodBalance = getPeriodsDebit(adapter.Row[accGuidID][j]) - getPeriodsCredit(adapter.Row[accGuidID][j]);

                    // An account is kept when empty accounts are wanted or when its previous or
                    // period net is not zero according to Global.isBalanceZero.
                    if (this.isEmptyAccounts || (!Global.isBalanceZero(prviousBalance) || !Global.isBalanceZero(PeriodBalance))) {
                        accGuids[StartLastBalance] = adapter.Row[accGuidID][j];
                        custGuids[StartLastBalance] = adapter.Row[custGuidID][j];
                        names[StartLastBalance] = adapter.Row[nameID][j];
                        phones[StartLastBalance] = adapter.Row[phoneID][j];
                        mobiles[StartLastBalance] = adapter.Row[mobileID][j];
                        addresses[StartLastBalance] = adapter.Row[addressID][j];

                        StartLastBalance++;
                    }
                }

                // Every column is replaced by a fresh array sized to the kept count and the old
                // contents are lost, which is why the identity columns were copied first.
                adapter.Row = new String[adapter.Row.length][StartLastBalance];
                adapter.setRowCount(adapter.Row[financialArrearsID].length);
                int l = -1;
                for (i = 0; i < count; i++) {
                    // Null marks a slot past the packed kept rows.
                    if (accGuids[i] != null) {
                        double previousDebit = getPreviousDebit(accGuids[i]);
                        double previousCredit = getPreviousCredit(accGuids[i]);
                        double periodsDebit = getPeriodsDebit(accGuids[i]);
                        double periodsCredit = getPeriodsCredit(accGuids[i]);
                        double previousBalance = previousDebit - previousCredit;

                        double calcValueFlowPreviousDebit=previousDebit;
                        double calcValueFlowPreviousCredit=previousCredit;
                        double calcValueFlowPeriodDebit=periodsDebit;
                        double calcValueFlowPeriodCredit=periodsCredit;

                        // offset the previous balance against the opposite side of the period
                        if (previousBalance > 0 && periodsCredit > 0){
                            // Example: previous debit 500 and credit 200 give a balance of 300;
                            // with period credit 100 the else branch moves all 100, so previous
                            // credit becomes 300 and period credit 0; with period credit 400 this
                            // branch moves 300, leaving previous credit 500 and period credit 100.
                            if (previousBalance<=periodsCredit){
                            calcValueFlowPreviousCredit = previousCredit + previousBalance;
                            calcValueFlowPeriodCredit =periodsCredit - previousBalance;}
                            else{
                                calcValueFlowPreviousCredit= previousCredit + periodsCredit;
                                calcValueFlowPeriodCredit=0;
                            }
                        }else if(previousBalance<0 && periodsDebit>0) {
                            // Mirror case for a credit balance: previousBalance is negative, so
                            // subtracting it raises the previous debit and adding it lowers the
                            // period debit by the same amount.
                            if (-previousBalance<=periodsDebit) {
                                calcValueFlowPreviousDebit = previousDebit - previousBalance;
                                calcValueFlowPeriodDebit = periodsDebit + previousBalance;
                            }
                            else{
                                calcValueFlowPreviousDebit= previousDebit + periodsDebit;
                                calcValueFlowPeriodDebit=0;
                            }
                        }
                        double finacial_debtor = calcValueFlowPreviousDebit - calcValueFlowPreviousCredit;
                        double financial_arrears=0;
                        double PeriodsMinusFinacial=calcValueFlowPeriodDebit-calcValueFlowPeriodCredit;
                        double periods_arrears=0;
                        double last_debt = 0;
                        double last_creditor = 0;

                        // Each net is split into a non-negative part and an arrears part, one of
                        // which is zero, so last_debt and last_creditor equal the signed nets; in
                        // the period credit 400 case with period debit 50, the previous net is 0
                        // and the period net is 50 - 100 = -50, so last_creditor is -50.
                        if (finacial_debtor <0){
                            financial_arrears=-finacial_debtor;
                            finacial_debtor=0;}

                       if (PeriodsMinusFinacial < 0) {
                            periods_arrears=-PeriodsMinusFinacial;
                            PeriodsMinusFinacial=0;
                        }

                        last_debt = finacial_debtor - financial_arrears;
                        last_creditor = PeriodsMinusFinacial - periods_arrears;

                        // The raw previous net goes on one side only: a net of -120 becomes credit
                        // 120 and debit 0.
                        double previousDebitBalance = previousBalance;
                        double previousCreditBalance = 0;
                        if(previousBalance<0){
                            previousCreditBalance=previousBalance*-1;
                            previousDebitBalance=0;
                        }

                        double periodBalance = periodsDebit - periodsCredit;
                        double periodDebitBalance = periodBalance;
                        double periodCreditBalance = 0;
                    if(periodBalance<0){
                            periodCreditBalance=periodBalance*-1;
                            periodDebitBalance=0;
                    }

                    // This second check compares exactly with zero instead of using isBalanceZero;
                    // l counts the rows actually written.
                    if(previousBalance != 0 || periodBalance != 0 || isEmptyAccounts) {
                        l++;
                        adapter.Row[accGuidID][l] = accGuids[i];
                        adapter.Row[custGuidID][l] = custGuids[i];
                        adapter.Row[nameID][l] = names[i];
                        adapter.Row[phoneID][l] = phones[i];
                        adapter.Row[mobileID][l] = mobiles[i];
                        adapter.Row[addressID][l] = addresses[i];

                        adapter.Row[previousDebitID][l] = ArbDbFormat.price(previousDebitBalance);
                        adapter.Row[previousCreditID][l] = ArbDbFormat.price(previousCreditBalance);

                        adapter.Row[periodDebitID][l] = ArbDbFormat.price(periodDebitBalance);
                        adapter.Row[periodCreditID][l] = ArbDbFormat.price(periodCreditBalance);

                        // Last debit and credit are summed from the formatted previous and period
                        // strings, not from the raw doubles.
                        adapter.Row[lastDebitID][l] = ArbDbFormat.price(ArbConvert.StrToDouble(adapter.Row[previousDebitID][l]) + ArbConvert.StrToDouble(adapter.Row[periodDebitID][l]));
                        adapter.Row[lastCreditID][l] = ArbDbFormat.price(ArbConvert.StrToDouble(adapter.Row[previousCreditID][l]) + ArbConvert.StrToDouble(adapter.Row[periodCreditID][l]));

                        // The financialArrearsID column receives last_debt, the offset previous
                        // net, and financialDebitID receives last_creditor, the offset period net.
                        adapter.Row[financialArrearsID][l] = ArbDbFormat.price(last_debt);
                        adapter.Row[financialDebitID][l] = ArbDbFormat.price(last_creditor);
                        // Equals previousBalance plus periodBalance, since each pair was split
                        // from those nets.
                        adapter.Row[currentBalanceID][l] = ArbDbFormat.price(previousDebitBalance - previousCreditBalance+periodDebitBalance - periodCreditBalance);

                        adapter.sourcePreview[l].accountGUID = accGuids[i];
                        adapter.sourcePreview[l].customerGUID = custGuids[i];
                    }
                    }
                }
            }


        }catch (Exception ex){
            Global.addError("Acc1063" , ex);
        }
    }

    /**
     * Linear, case-insensitive scan that returns the first matching account's value, or 0 when the
     * array is null or has no match; the three lookups below work the same way on their own field
     * or array, and endReloadAdapter calls each once for every row in its first pass and again for
     * each kept row.
     */
    private double getPreviousDebit(String guid){
        if(previous == null)
            return  0;

        guid = guid.toUpperCase();
        for(int i = 0;i < previous.length;i++){
            if (previous[i].accGUID.toUpperCase().equals(guid))
                return previous[i].debit;
        }
        return 0;
    }

    private double getPreviousCredit(String guid){
        if(previous == null)
            return  0;

        guid = guid.toUpperCase();
        for(int i = 0;i < previous.length;i++){
            if (previous[i].accGUID.toUpperCase().equals(guid))
                return previous[i].credit;
        }
        return 0;
    }

    private double getPeriodsDebit(String guid){
        if(periods == null)
            return  0;

        guid = guid.toUpperCase();
        for(int i = 0;i < periods.length;i++){
            if (periods[i].accGUID.toUpperCase().equals(guid))
                return periods[i].debit;
        }
        return 0;
    }

    private double getPeriodsCredit(String guid){
        if(periods == null)
            return  0;

        guid = guid.toUpperCase();
        for(int i = 0;i < periods.length;i++){
            if (periods[i].accGUID.toUpperCase().equals(guid))
                return periods[i].credit;
        }
        return 0;
    }
}
