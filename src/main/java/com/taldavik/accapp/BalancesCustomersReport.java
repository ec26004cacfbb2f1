/*
 * Builds the customer-balances report: startReport wires the filter widgets and shows or hides the
 * optional currency and cost parts, reloadColumn defines the preview grid, and clickOK turns the
 * filters into up to three SQL strings. It then passes them, with a title, date range and currency
 * label, to BalancesCustomersPreview through an Intent. Three paths build the SQL: an offline
 * connection, a stored procedure when the report window is used, and plain local queries. The
 * customer query returns zeroed amount columns plus AccGUID, while sql2 and sql3 return
 * per-account totals keyed by account GUID.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.CustomersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/**
 * Report screen whose date editors, user editor, isUseReportWin and accountHoldGUID come from
 * GeneralReport, while the filters below are its own.
 */
public class BalancesCustomersReport extends GeneralReport {

    /**
     * Holds the account filter; read in clickOK through both getReportGUID and getGUID, and set
     * back from accountHoldGUID in setEndHistory.
     */
    private AccountsEdit editAccounts;
    private CostEdit editCost;
    private CurrencySpinner spinnerCurrency;
    private CustomersEdit editCustomers;
    /**
     * The empty-accounts box is only forwarded, to the stored procedure and as the isEmptyAccounts
     * extra; reconciliation can move the start date, and show-suppliers lifts the TypeBalance
     * filter.
     */
    private CheckBox checkEmptyAccounts, checkShowSuppliers, checkReconciliation;
    /**
     * Number of days that, when edited, moves the start date back from the end date.
     */
    private ArbDBEditText editDaysDelay;

    @Override
    public int getTitleID() {
        return R.string.balances_customers;
    }

    @Override
    public int getLayoutID() {
        // Sets the inherited optionSaveGUID as a side effect, so it is in place whenever the base
        // class asks for the layout.
        optionSaveGUID = "balances_customers";
        return R.layout.balances_customers_report;
    }

    @Override
    public void startReport(View mainView) {
        // Runs the base setup before any of this report's own views are looked up.
        super.startReport(mainView);

        editDaysDelay = (ArbDBEditText) mainView.findViewById(R.id.editDaysDelay);
        editAccounts = (AccountsEdit) mainView.findViewById(R.id.editAccounts);
        editAccounts.executeParent(this);
        editCustomers = (CustomersEdit) mainView.findViewById(R.id.editCustomers);
        editCustomers.execute(this);
        checkEmptyAccounts = (CheckBox) mainView.findViewById(R.id.checkEmptyAccounts);
        checkShowSuppliers = (CheckBox) mainView.findViewById(R.id.checkShowSuppliers);
        checkReconciliation = (CheckBox) mainView.findViewById(R.id.checkReconciliation);
        editCost = (CostEdit) mainView.findViewById(R.id.editCost);
        editCost.execute(this);
        spinnerCurrency = (CurrencySpinner) mainView.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.execute(this);

        // In Distribution mode the account picker is locked, so the customer picker is the usual
        // way to narrow the report.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution){
            editAccounts.setEnabled(false);
        }

        // The currency row is shown only when the currency part is on and the report window path
        // is used, the only path that sends the currency to SQL.
        if (Setting.isPartCurrency() && isUseReportWin) {
            mainView.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);
        } else {
            spinnerCurrency.setTag(null);
        }

        if (Setting.isPartCost()) {
            mainView.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        } else {
            editCost.setTag(null);
        }
        // Called after the currency and cost rows are shown or hidden, so startPart sees the final
        // visibility.
        startPart();

        editDaysDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the delay box reruns the calculation, so typing each digit updates
                // the start date in turn.
                reloadDaysDelay();
            }
        });

    }

    private void reloadDaysDelay() {
        try
        {
            // The long from getInt is cast to int; a blank or bad entry that throws is caught
            // below and logged instead of crashing.
            int daysDelay = (int) editDaysDelay.getInt();
            // Zero leaves the dates untouched, so clearing the box does not reset the start date.
            if (daysDelay == 0) return;
            // Start is copied from the end date and then moved back, e.g. delay 30 puts the start
            // 30 days before the end; a negative delay moves it after the end.
            editStartDate.setDate(editEndDate.getDate());
            editStartDate.incDay(daysDelay * -1);

        } catch (Exception e){
            Global.addError("Acc464", e);
        }
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        // Restores the held account only when one exists; the empty GUID means nothing was held,
        // so the picker keeps its value.
        if (!accountHoldGUID.equals(Global.emptyGUID))
            editAccounts.setGUID(accountHoldGUID);
    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();
        // Column field names must match the SQL aliases built in clickOK, such as AccName,
        // CurrentBalance and PreviousDebit.
        startColumn(15);
        addColumnStr(1.5, "AccName", R.string.customer);
        addColumnPrice(1, "FinancialArrears", R.string.financial_arrears);
        addColumnPrice(1, "FinancialDebit", R.string.financial_debit);
        addColumnPrice(1, "CurrentBalance", R.string.current_balance);
        // These balance breakdowns exist in the grid but are hidden by default; only name,
        // arrears, debit and current balance show at first.
        addColumnPrice(1, "PreviousDebit", R.string.previous_balance_debtor).isView = false;
        addColumnPrice(1, "PreviousCredit", R.string.previous_balance_creditor).isView = false;
        addColumnPrice(1, "PeriodCredit", R.string.period_balance_debtor).isView = false;
        addColumnPrice(1, "PeriodDebit", R.string.period_balance_creditor).isView = false;
        addColumnPrice(1, "LastDebit", R.string.last_balance_debtor).isView = false;
        addColumnPrice(1, "LastCredit", R.string.last_balance_creditor).isView = false;
        PreviewAdapter.ColReport c = addColumnStr(1, "PhoneCust", R.string.phone);
        c.isView = false;
        c = addColumnStr(1, "MobileCust", R.string.mobile);
        c.isView = false;
        c = addColumnStr(1, "AddressCust", R.string.address);
        c.isView = false;
        // GUID columns carry the account and customer keys of each row; the account key lines up
        // with the GUID returned by sql2 and sql3.
        addColumnGuid("AccGUID");
        addColumnGuid("CustGUID");
    }

    @Override
    public void clickOK(boolean isPrinter) {
        // The base handling runs first; the rest builds the queries and opens the preview.
        super.clickOK(isPrinter);
        try {
            String startDate = editStartDate.getDate();
            // End uses getDateEnd while start uses getDate, so the two ends of the range are read
            // differently.
            String endDate = editEndDate.getDateEnd();
            String accountsGUID = editAccounts.getReportGUID();
            String costGUID = editCost.getReportGUID();
            String customerGUID = editCustomers.getGUID();
            String customerName = "";
            boolean isShowSuppliaer = checkShowSuppliers.isChecked();
            String sql = "", sql2 = "", sql3 = "";
            String currencyName = "";
            // Distribution mode refuses to run with neither a customer nor an account chosen,
            // showing a message and opening no preview.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution &&
                customerGUID.equals(Global.emptyGUID) && accountsGUID.equals(Global.emptyGUID)){
                    Global.showMes(R.string.meg_check_customer);
                    return;
            }

            if (Global.isConOffline1) {

                // The account restriction is built from the account the user picked, before the
                // customer fallback below, so choosing only a customer never adds an account IN
                // filter.
                String restrictionAccounts = accountsGUID.equals(Global.emptyGUID) ? "" :
                        Global.getParentAcccount(accountsGUID);

                // With no account picked, the customer's own account is looked up, so
                // reconciliation and the title can still use an account.
                if (accountsGUID.equals(Global.emptyGUID) && !customerGUID.equals(Global.emptyGUID))
                    accountsGUID = Global.conSync().getValueGuid("Customers", "AccountGUID", "GUID = '" + customerGUID + "'");

                // Reconciliation replaces the start date with one derived from the account; here
                // it only changes the date shown in the preview, since the offline queries use no
                // dates.
                if (checkReconciliation.isChecked() && !accountsGUID.equals(Global.emptyGUID)){
                    startDate = Global.getBalanceReconciliation(editStartDate.getDate(), accountsGUID);
                }

                // Customer list with every amount set to 0; the real figures must come from the
                // per-account queries matched on AccGUID.
                sql = " select Customers." + Global.getFieldName() + " as AccName,"
                        + " 0 as FinancialArrears, 0 as FinancialDebit, 0 as CurrentBalance,"
                        + " 0 as PreviousDebit, 0 as PreviousCredit,"
                        + " 0 as PeriodCredit, 0 as PeriodDebit,"
                        + " 0 as LastDebit, 0 as LastCredit,"
                        + " Customers.Phone as PhoneCust, Customers.Mobile as MobileCust,"
                        + " Customers.Address as AddressCust,"
                        + " Accounts.GUID as AccGUID, Customers.GUID as CustGUID"
                        + " from Customers  inner join Accounts on Accounts.GUID = Customers.AccountGUID ";

                // An always-true start lets each optional filter below be appended with a leading
                // "and".
                sql += " where (1 = 1) ";

                if (!customerGUID.equals(Global.emptyGUID))
                    sql += " and Customers.GUID = '" + customerGUID + "' ";
                if (restrictionAccounts.length() > 0)
                    sql += " and Accounts.GUID in (" + restrictionAccounts + ") ";

                // Unless suppliers are shown, only customers whose account has TypeBalance 0 or 1
                // are kept.
                if (!isShowSuppliaer)
                    sql += " and Customers.AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";

                // Distribution users see only their own accounts unless show-all is on, and with a
                // customer cost set, only accounts in that cost, its direct children, or with no
                // cost.
                if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                    if (!Global.isShowAllAccount())
                        sql += " and Accounts.GUID in (select UserAcc.AccountGUID from UserAcc where UserGUID = '" + Global.userGUID + "') ";
                    if (!User.customize.costGUID.equals(Global.emptyGUID))
                        sql += " and (Accounts.CostGUID = '" + User.customize.costGUID + "'"
                                + " or Accounts.CostGUID = '" + Global.emptyGUID + "'"
                                + " or Accounts.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "')) ";

                }

                sql += " order by Customers." + Global.getFieldName();

                // period  balance
                sql3 = " select Accounts.GUID as GUID, sum(Accounts.Credit) as PeriodCredit, sum(Accounts.Debit) as PeriodDebit from Accounts ";
                sql3 += " inner join Customers on Customers.AccountGUID = Accounts.GUID ";

                String wherePeriod = " where (1 = 1) ";

                if (!customerGUID.equals(Global.emptyGUID))
                    wherePeriod += " and Customers.GUID = '" + customerGUID + "' ";

                if (!isShowSuppliaer)
                    wherePeriod += " and Customers.AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";

                if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                    if (!Global.isShowAllAccount())
                        wherePeriod += " and Accounts.GUID in (select UserAcc.AccountGUID from UserAcc where UserGUID = '" + Global.userGUID + "') ";
                    if (!User.customize.costGUID.equals(Global.emptyGUID))
                        wherePeriod += " and (Accounts.CostGUID = '" + User.customize.costGUID + "'"
                                + " or Accounts.CostGUID = '" + Global.emptyGUID + "'"
                                + " or Accounts.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "')) ";

                }

                if (restrictionAccounts.length() > 0)
                    wherePeriod += " and Accounts.GUID in (" + restrictionAccounts + ") ";

                sql3 += wherePeriod;

                // Grouping gives one row per customer account, so customers sharing an account get
                // the same totals.
                sql3 += " group by Accounts.GUID ";

            } else {
                if (isUseReportWin) {
                    // Arguments are positional, so their order must match the procedure's
                    // parameters; sql2 and sql3 stay empty on this path.
                    sql = "EXECUTE proBalancesCustomersReport '" + startDate + "', '" + endDate + "' ";
                    sql += ", " + Conv.quotedGuid(editAccounts.getGUID());
                    sql += ", " + Conv.quotedGuid(editCustomers.getGUID());
                    // A fixed true is always passed in this slot, unlike the checkbox values
                    // around it.
                    sql += ", " + Conv.quotedBool(true);
                    sql += ", " + Conv.quotedBool(checkEmptyAccounts.isChecked());
                    sql += ", " + Conv.quotedGuid(spinnerCurrency.getGUID());
                    sql += ", " + Conv.quotedGuid(editUsers.getGUID());
                    sql += ", " + Conv.quotedBool(isPrinter);
                    sql += ", " + Conv.quotedGuid(costGUID);
                    sql += ", " + Conv.quotedBool(checkReconciliation.isChecked());
                    sql += ", " + Conv.quotedBool(checkShowSuppliers.isChecked());
                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                        // Outside show-all the user GUID is sent, and the empty GUID means no user
                        // restriction; non-Distribution mode sends empty GUIDs for both slots.
                        sql += Global.isShowAllAccount() ?
                                ", " + Conv.quotedGuid(Global.emptyGUID) :
                                ", " + Conv.quotedGuid(Global.userGUID);
                        sql += ", " + Conv.quotedGuid(User.customize.costGUID);
                    } else {
                        sql += ", " + Conv.quotedGuid(Global.emptyGUID);
                        sql += ", " + Conv.quotedGuid(Global.emptyGUID);
                    }

                    // Only this path fills the currency label, adding the cost-center name when
                    // one is chosen; other paths pass an empty label.
                    currencyName = getLang(R.string.currency) + ": " + spinnerCurrency.getName();
                    if (!editCost.getName().equals(""))
                        currencyName += " / " + getLang(R.string.cost_center) + ": " + editCost.getName();
                } else {
                    // Local path builds the same customer list as offline mode, then real entry
                    // totals for the period and for before it.
                    String restrictionAccounts = accountsGUID.equals(Global.emptyGUID) ? "" :
                            Global.getParentAcccount(accountsGUID);

                    if (accountsGUID.equals(Global.emptyGUID) && !customerGUID.equals(Global.emptyGUID))
                        accountsGUID = Global.conSync().getValueGuid("Customers", "AccountGUID", "GUID = '" + customerGUID + "'");


                    if (checkReconciliation.isChecked() && !accountsGUID.equals(Global.emptyGUID)){
                        startDate = Global.getBalanceReconciliation(editStartDate.getDate(), accountsGUID);
                    }

                    sql = " select Customers." + Global.getFieldName() + " as AccName,"
                            + " 0 as FinancialArrears, 0 as FinancialDebit, 0 as CurrentBalance,"
                            + " 0 as PreviousDebit, 0 as PreviousCredit,"
                            + " 0 as PeriodCredit, 0 as PeriodDebit,"
                            + " 0 as LastDebit, 0 as LastCredit,"
                            + " Customers.Phone as PhoneCust, Customers.Mobile as MobileCust,"
                            + " Customers.Address as AddressCust,"
                            + " Accounts.GUID as AccGUID, Customers.GUID as CustGUID"
                            + " from Customers  inner join Accounts on Accounts.GUID = Customers.AccountGUID ";

                    sql += " where (1 = 1) ";

                    if (!customerGUID.equals(Global.emptyGUID))
                        sql += " and Customers.GUID = '" + customerGUID + "' ";
                    if (restrictionAccounts.length() > 0)
                        sql += " and Accounts.GUID in (" + restrictionAccounts + ") ";

                    if (!isShowSuppliaer)
                        sql += " and Customers.AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";

                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                        if (!Global.isShowAllAccount())
                            sql += " and Accounts.GUID in (select UserAcc.AccountGUID from UserAcc where UserGUID = '" + Global.userGUID + "') ";
                        if (!User.customize.costGUID.equals(Global.emptyGUID))
                            sql += " and (Accounts.CostGUID = '" + User.customize.costGUID + "'"
                                    + " or Accounts.CostGUID = '" + Global.emptyGUID + "'"
                                    + " or Accounts.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "')) ";

                    }

                    sql += " order by Customers." + Global.getFieldName();

                    // period  balance
                    sql3 = " select Accounts.GUID as GUID, sum(EntryBondsItems.Credit) as PeriodCredit, sum(EntryBondsItems.Debit) as PeriodDebit from EntryBonds ";
                    sql3 += " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID ";
                    sql3 += " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID ";
                    sql3 += " inner join Customers on Customers.AccountGUID = Accounts.GUID ";


                    String wherePeriod = " where EntryBonds.Date >= '" + startDate + "' ";
                    wherePeriod += " and EntryBonds.Date <= '" + endDate + "' ";
                    wherePeriod += " and (EntryBonds.IsRecycleBin = 0)";
                    wherePeriod += " and (EntryBonds.IsPosted = 1) ";

                    if (!customerGUID.equals(Global.emptyGUID))
                        wherePeriod += " and Customers.GUID = '" + customerGUID + "' ";
                    // The cost filter takes the chosen cost and its direct children only, not
                    // deeper levels.
                    if (!costGUID.equals(Global.emptyGUID))
                        wherePeriod += " and (EntryBondsItems.CostGUID = '" + costGUID + "'"
                                + " or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";

                    if (!isShowSuppliaer)
                        wherePeriod += " and Customers.AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";

                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                        if (!Global.isShowAllAccount())
                            wherePeriod += " and Accounts.GUID in (select UserAcc.AccountGUID from UserAcc where UserGUID = '" + Global.userGUID + "') ";
                        if (!User.customize.costGUID.equals(Global.emptyGUID))
                            wherePeriod += " and (Accounts.CostGUID = '" + User.customize.costGUID + "'"
                                    + " or Accounts.CostGUID = '" + Global.emptyGUID + "'"
                                    + " or Accounts.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "')) ";
                    }

                    if (restrictionAccounts.length() > 0)
                        wherePeriod += " and Accounts.GUID in (" + restrictionAccounts + ") ";

                    sql3 += wherePeriod;

                    sql3 += " group by Accounts.GUID ";

                    // Previous Balance Accounts
                    String whereAccountPrevious = " where EntryBonds.Date < '" + startDate + "' ";
                    if (!customerGUID.equals(Global.emptyGUID))
                        whereAccountPrevious += " and Customers.GUID = '" + customerGUID + "' ";
                    whereAccountPrevious += " and (EntryBonds.IsRecycleBin = 0)";
                    whereAccountPrevious += " and (EntryBonds.IsPosted = 1) ";
                    if (restrictionAccounts.length() > 0)
                        whereAccountPrevious += " and Accounts.GUID in (" + restrictionAccounts + ") ";
                    if (!costGUID.equals(Global.emptyGUID))
                        whereAccountPrevious += " and (EntryBondsItems.CostGUID = '" + costGUID + "'"
                                + " or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";

                    if (!isShowSuppliaer)
                        whereAccountPrevious += " and Customers.AccountGUID in (select GUID from Accounts where TypeBalance = 0 or TypeBalance = 1) ";

                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                        if (!Global.isShowAllAccount())
                            whereAccountPrevious += " and Accounts.GUID in (select UserAcc.AccountGUID from UserAcc where UserGUID = '" + Global.userGUID + "') ";
                        if (!User.customize.costGUID.equals(Global.emptyGUID))
                            whereAccountPrevious += " and (Accounts.CostGUID = '" + User.customize.costGUID + "'"
                                    + " or Accounts.CostGUID = '" + Global.emptyGUID + "'"
                                    + " or Accounts.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "')) ";
                    }

                    // Previous credit and debit per account, built on the same joins as sql3 so
                    // both group on Accounts.GUID.
                    sql2 = " select Accounts.GUID, sum(EntryBondsItems.Credit) as PreviousCredit, sum(EntryBondsItems.Debit) as PreviousDebit from EntryBonds "
                            + " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
                            + " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID "
                            + " inner join Customers on Customers.AccountGUID = Accounts.GUID ";
                    sql2 += whereAccountPrevious;
                    sql2 += " group by Accounts.GUID ";


                }

            }


            // The customer name wins over the account name; with neither chosen the title has no
            // suffix.
            if (!customerGUID.equals(Global.emptyGUID))
                customerName = editCustomers.getName();
            else if (!accountsGUID.equals(Global.emptyGUID))
                customerName = editAccounts.getName();

            if (customerName.equals("")) {

            } else {
                // Prefixes the name with a colon so the title reads "report: name".
                customerName = ": " + customerName;
            }



            // offline mode shows only the offline marker in the title
            if (Global.isConOffline1)
                customerName = " / " + getLang(R.string.offline);

            Intent i = new Intent(this, BalancesCustomersPreview.class);
            i.putExtra("title", getLang(R.string.balances_customers) + customerName);
            // The date label uses startDate after any reconciliation change, not necessarily the
            // date typed in.
            i.putExtra("date", Global.getDateReport(startDate, endDate));
            i.putExtra("currency", currencyName);
            i.putExtra("sql", sql);
            i.putExtra("sql2", sql2);
            i.putExtra("sql3", sql3);
            // The empty-accounts choice is passed as its own flag on every path, not only inside
            // the stored-procedure call.
            i.putExtra("isEmptyAccounts", checkEmptyAccounts.isChecked());
            startActivity(i);

        } catch (Exception e) {
            // Any failure while building the queries is logged under this code and no preview
            // opens.
            Global.addError("Acc239", e);
        }
    }
}
