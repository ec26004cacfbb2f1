/*
 * Collects the options of the ledger report and opens LedgerPreview with the queries to run.
 * startReport binds the account, cost, currency and option controls. reloadColumn declares the 18
 * result columns whose positions LedgerPreview relies on. clickOK checks that an account is
 * chosen, builds either a stored-procedure call or a direct SELECT plus an opening-balance query,
 * and passes them as intent extras. setEndHistory lets an account or card held by the base class
 * preselect the account.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;

public class LedgerReport extends GeneralReport {
    /**
     * Holds the "type" extra; 1 selects the balance titles, any other value the ledger titles.
     */
    private int typeApp = 0;
    @Override
    public int getTitleID() { // 1 : الميزان , 0 : كشف حساب
        // typeApp is assigned only here, so the title chosen in clickOK depends on this method
        // having run; until then it is 0.
        typeApp = getIntent().getExtras().getInt("type");
        if (typeApp == 1) {
            return R.string.balance;
        } else {
            return R.string.report_ledger;
        }
    }

    @Override
    public int getLayoutID() {
        // Sets optionSaveGUID as a side effect of returning the layout.
        optionSaveGUID = "report_ledger";
        return R.layout.ledger_report;
    }
    private AccountsEdit editAccounts;
    private CostEdit editCost;
    private CheckBox checkShowPreviousBalance;
    private CheckBox checkReconciliation;
    private CurrencySpinner spinnerCurrency;


    @Override
    public void startReport(View layoutPrm) {
        super.startReport(layoutPrm);
        editAccounts = (AccountsEdit) layoutPrm.findViewById(R.id.editAccounts);
        editAccounts.execute(this);
        // The account editor starts on Setting.accBox; setEndHistory may replace it.
        editAccounts.setGUID(Setting.accBox);

        editCost = (CostEdit) layoutPrm.findViewById(R.id.editCost);
        editCost.execute(this);


        checkShowPreviousBalance = (CheckBox)layoutPrm.findViewById(R.id.checkShowPreviousBalance) ;
        checkReconciliation = (CheckBox)layoutPrm.findViewById(R.id.checkReconciliation) ;

        spinnerCurrency = (CurrencySpinner)layoutPrm.findViewById(R.id.spinnerCurrency) ;

        spinnerCurrency.execute(this);
        // The currency choice is shown only for the stored-procedure path, since only that call
        // receives the currency GUID.
        if (Setting.isPartCurrency() && isUseReportWin) {
            View layout = layoutPrm.findViewById(R.id.layoutCurrency) ;
            layout.setVisibility(View.VISIBLE);
        }
        if (Setting.isPartCost()) {
            View layout = layoutPrm.findViewById(R.id.layoutCost) ;
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        // A held card GUID takes precedence over a held account GUID. The all-zero GUID means none
        // is held, and if neither is set the editor keeps its current account.
        if (!cardHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
            editAccounts.setGUID(cardHoldGUID);
        } else if (!accountHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
            editAccounts.setGUID(accountHoldGUID);
        }
    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();
        // Column order must match the indexes LedgerPreview reads: amounts in 2–4, TypeName in 7,
        // bill and bond name and number in 11–14, entry and contra GUIDs in 15–16, and the tax
        // number in 17.
        startColumn(18);
        addColumnDate(1, "Date", R.string.acc_date); // 0
        addColumnStr(2, "Notes", R.string.notes); // 1
        addColumnPrice(1, "Debit", R.string.debit); // 2
        addColumnPrice(1, "Credit", R.string.credit); // 3
        addColumnPrice(1, "Balance", R.string.balance); // 4
        addColumnStr(1, "NumBonds", R.string.registration_number); // 5
        addColumnStr(1, "NumRegester", R.string.reference_number).isView = false; // 6
        addColumnStr(1, "TypeName", R.string.type); // 7
        addColumnStr(1, "AccCode", R.string.account_code); // 8
        addColumnStr(1.5, "AccName", R.string.account); // 9
        // Both branches fill index 10 with CostName, so the later indexes stay the same whether or
        // not cost centres are enabled.
        if (Setting.isPartCost()) {
            addColumnStr(1, "CostName", R.string.cost_center).isView = false; // 10
        } else {
            addColumnGuid("CostName");
        }
        addColumnGuid("BillNumber"); // 11
        addColumnGuid("BillName"); // 12
        addColumnGuid("BondNumber"); // 13
        addColumnGuid("BondName"); // 14
        addColumnGuid("EntryBondsGUID"); // 15
        addColumnGuid("ContraAccGUID"); // 16
        // Hidden by default. When the user shows it, clickOK sends isShowTaxNumber as true and
        // LedgerPreview looks up each contra account's tax number.
        addColumnStr(1, "TaxNumberCust", R.string.tax_number).isView =  false;

    }

    @Override
    public void clickOK(boolean isPreview) {
        String accountGUID = editAccounts.getGUID();
        String userGUID;
        String costGUID;
        String start;
        String endStr;
        String nameTitle;
        String currencyTitle;


        // Without an account the user gets a message and the base clickOK is never reached.
        if (accountGUID.equals("00000000-0000-0000-0000-000000000000")) {
            Global.showMes(R.string.meg_check_account);
            return;
        }

        super.clickOK(isPreview);
        try {
            start = editStartDate.getDate();
            endStr = editEndDate.getDateEnd();
            costGUID = editCost.getReportGUID();
            userGUID = editUsers.getGUID();
            boolean isTaxNumber = false;

            String sql = "";
            String sql2 = "";
            currencyTitle = "";
            // The procedure's arguments are positional, so their order must match its parameters.
            // The previous-balance label and the CostName visibility are passed in, and sql2 stays
            // empty on this path.
            if (isUseReportWin) {

                sql = "EXECUTE proLedgerReport " + "'" + start + "', '" + endStr + "' "
                        + ", " + Conv.quotedGuid(accountGUID)
                        + ", " + Conv.quotedGuid(userGUID)
                        + ", " + Conv.quotedBool(false)
                        + ", " + Conv.quotedBool(checkShowPreviousBalance.isChecked())
                        + ", " + Conv.quotedStr_R(getLang(R.string.previous_balance))
                        + ", " + Conv.quotedGuid(costGUID)
                        + ", " + Conv.quotedGuid(spinnerCurrency.getGUID())
                        + ", " + Conv.quotedGuid("00000000-0000-0000-0000-000000000000")
                        + ", " + Conv.quotedBool(true)
                        + ", " + Conv.quotedBool(true)
                        + ", " + Conv.quotedBool(true)
                        + ", " + Conv.quotedBool(isPreview)
                        + ", " + Conv.quotedBool(true)
                        + ", " + Conv.quotedBool(false)
                        +" ," + Conv.quotedBool(getColumn("CostName").isView)
                ;

                // The subtitle shows the chosen currency and, when a cost centre is chosen, its
                // name.
                currencyTitle = getLang(R.string.currency) + ": " + spinnerCurrency.getName();
                if (!editCost.getName().equals("")) {
                    currencyTitle += " / " + getLang(R.string.cost_center) + ": " + editCost.getName();
                }
            } else {
                isTaxNumber = getColumn("TaxNumberCust").isView;
                String nameField = Global.getFieldName();
                // The preview uses the Latin name field for account, cost and pattern names.
                if (isPreview) nameField = Global.getFieldLatinName();
                // With reconciliation checked, the start date becomes the value
                // Global.getBalanceReconciliation returns for this account. That value then also
                // bounds sql2 and is shown in the report date.
                if (checkReconciliation.isChecked()) {
                    start = Global.getBalanceReconciliation(editStartDate.getDate(), accountGUID);
                }

                // Columns come in the same order as reloadColumn. Balance, TypeName and
                // TaxNumberCust are placeholders that LedgerPreview fills.
                sql = " select EntryBonds.Date as Date, EntryBondsItems.Notes as Notes, EntryBondsItems.Debit as Debit, EntryBondsItems.Credit as Credit, 0 as Balance" +
                        ", EntryBonds.Number as NumBonds, Coalesce(Bills.NumberRegester, Coalesce(Bonds.NumberRegester, '')) as NumRegester, '' as TypeName" +
                        ",  Coalesce(ContraAcc.Code, '') as AccCode, Coalesce(ContraAcc."+nameField+", '') as AccName" +
                        ",  Coalesce(Cost."+nameField+", '') as CostName" +
                        ",  Coalesce(Bills.Number, 0) as BillNumber, " +
                        " Coalesce(BillsPatterns."+nameField+", '') as BillName, " +
                        " Coalesce(Bonds.Number, 0) as BondNumber," +
                        " Coalesce(BondsPatterns."+nameField+", '') as BondName, " +
                        " EntryBonds.GUID as EntryBondsGUID" +
                        ", Coalesce(ContraAcc.GUID, '00000000-0000-0000-0000-000000000000') as ContraAccGUID, '' as TaxNumberCust" +
                        " from EntryBonds ";

                // Inner joins keep only items with an entry and an account. Left joins keep items
                // lacking a contra account, cost, bill or bond, and Coalesce then supplies empty
                // text, 0 or the zero GUID.
                sql += " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
                        " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID " +
                        " left join Accounts as ContraAcc on ContraAcc.GUID = EntryBondsItems.ContraAccGUID " +
                        " left join Cost on Cost.GUID = EntryBondsItems.CostGUID " +
                        " left join Bills on EntryBonds.GUID = Bills.EntryGUID " +
                        " left join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                        " left join Bonds on EntryBonds.GUID = Bonds.EntryGUID " +
                        " left join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID ";
                sql += " where EntryBonds.Date >= '" + start + "' ";
                sql += " and EntryBonds.Date <= '" + endStr + "' ";
                // Only posted entries outside the recycle bin, and only items with a nonzero debit
                // or credit, are listed.
                sql += " and (EntryBonds.IsRecycleBin = 0) ";
                sql += " and (EntryBonds.IsPosted = 1) ";
                sql += " and ((EntryBondsItems.Debit <> 0) or (EntryBondsItems.Credit <> 0)) ";
                if (!(accountGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                    sql += " and EntryBondsItems.AccountGUID = '" + accountGUID + "' ";
                }
                if (!(userGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                    sql += " and EntryBonds.UserGUID = '" + userGUID + "' ";
                }
                if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    // The cost filter matches any GUID in the list Global.getParentCost returns
                    // for the chosen cost centre.
                    sql += " and (EntryBondsItems.CostGUID in (" + Global.getParentCost(costGUID) + "))";
                }

                // Ordering by date, entry number and item number fixes the sequence in which
                // LedgerPreview accumulates the running balance.
                sql += " order by EntryBonds.Date, EntryBonds.Number, EntryBondsItems.Number ";


                if (!(accountGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                    // sql2 sums debit minus credit for the same account before the start date,
                    // with the same posted, recycle-bin and user filters. Earlier debits of 500
                    // and credits of 300 give 200.
                    sql2 = "select Coalesce(sum(EntryBondsItems.Debit - EntryBondsItems.Credit), 0) as Balance " +
                            "from EntryBonds ";
                    sql2 += " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID ";
                    sql2 += " where EntryBonds.Date < '" + start + "' ";
                    sql2 += " and (EntryBonds.IsRecycleBin = 0) ";
                    sql2 += " and (EntryBonds.IsPosted = 1) ";
                    sql2 += " and ((EntryBondsItems.Debit <> 0) or (EntryBondsItems.Credit <> 0)) ";

                    sql2 += " and EntryBondsItems.AccountGUID = '" + accountGUID + "' ";

                    if (!(userGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                        sql2 += " and EntryBonds.UserGUID = '" + userGUID + "' ";
                    }
                    if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        // Here the cost filter matches the chosen centre and its direct children
                        // by ParentGUID.
                        sql2 += " and (EntryBondsItems.CostGUID = '" + costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
                    }
                }
            }
            nameTitle = "";
            if (!accountGUID.equals("00000000-0000-0000-0000-000000000000")) nameTitle = editAccounts.getName();
            // The account name is added to the title as ": name" only when it is not empty.
            if (!nameTitle.equals("")) nameTitle = ": " + nameTitle;

            Intent intent = new Intent(this, LedgerPreview.class);
            if (typeApp == 1) {
                intent.putExtra("title", Global.getLang(R.string.balance) + nameTitle);
            } else {
                intent.putExtra("title", Global.getLang(R.string.ledger) + nameTitle);
            }
            // These extra keys must match those LedgerPreview reads. isShowTaxNumber is always
            // false on the stored-procedure path, because isTaxNumber is set only in the
            // direct-query branch.
            intent.putExtra("date", Global.getDateReport(start, endStr));
            intent.putExtra("currency", currencyTitle);
            intent.putExtra("sql", sql);
            intent.putExtra("sql2", sql2);
            // accountGUID
            intent.putExtra("ReconciliationGUID", accountGUID);
            intent.putExtra("isPreviousBalance", checkShowPreviousBalance.isChecked());
            intent.putExtra("isShowTaxNumber", isTaxNumber);
            startActivity(intent);
        } catch (Exception ex) {
            Global.addError("Acc239", ex);
        }
    }


    /**
     * Closes the report screen without running the report.
     */
    public void clickCancel(View view) {
        finish();
    }

}
