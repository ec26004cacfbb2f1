/*
 * Collects filters for a report of deleted entries and hands the finished query to
 * DeletedBondPreview. startReport binds the bond number, account, editor, cost and currency
 * widgets, and shows the currency and cost rows only when those parts are enabled. reloadColumn
 * fixes the eleven output columns whose positions the preview reads. clickOK reads every filter
 * and builds either a stored-procedure call or an inline SELECT, depending on isUseReportWin. It
 * then passes that SQL, with a title, a date range and a currency line, to the preview through an
 * Intent.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;

public class DeletedBondReport extends GeneralReport {
    /**
     * These fields are assigned in startReport and read in setEndHistory and clickOK, so those
     * calls depend on startReport having run first.
     */
    private ArbDbBarcodeEdit editBondNum; 
    private AccountsEdit editAccounts;
    private UsersEdit editEditor;
    private CostEdit editCost;
    private CurrencySpinner spinnerCurrency;
    
    @Override
    public int getTitleID() {
        return R.string.deleted_bonds_report;
    }
    
    @Override
    public int getLayoutID() {
        // Sets optionSaveGUID as a side effect each time the layout ID is requested, which keys
        // this report's saved options.
        optionSaveGUID = "recycle_bin_report_bond";
        return R.layout.deleted_bonds_report;
    }

    @Override
    public void startReport(View layout) {
        // The base class runs first; editStartDate, editEndDate and editUsers, used later in
        // clickOK, come from it and are not declared here.
        super.startReport(layout);
        
        editBondNum = (ArbDbBarcodeEdit)layout.findViewById(R.id.editBondNum);
        // Each widget gets execute(this) right after lookup, before any of its values are read.
        editBondNum.execute(this);
        
        editAccounts = (AccountsEdit)layout.findViewById(R.id.editAccounts);
        editAccounts.execute(this);
        
        editEditor = (UsersEdit)layout.findViewById(R.id.editEditor);
        editEditor.execute(this);
        
        editCost = (CostEdit)layout.findViewById(R.id.editCost);
        editCost.execute(this);
        
        spinnerCurrency = (CurrencySpinner)layout.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.execute(this);

        // The currency row appears only with the currency part enabled and on the stored-procedure
        // path, the only path that passes a currency GUID; the inline query has no currency
        // filter.
        if (Setting.isPartCurrency() && isUseReportWin) {
            layout.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);
        }
        if (Setting.isPartCost()) {
            layout.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        
        // A held card GUID wins over a held account GUID; when both are the all-zero value, the
        // account widget keeps its current selection.
        if (!cardHoldGUID.equals("00000000-0000-0000-0000-000000000000"))
            editAccounts.setGUID(cardHoldGUID);
        else if (!accountHoldGUID.equals("00000000-0000-0000-0000-000000000000")) 
            editAccounts.setGUID(accountHoldGUID);
    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();
        // Eleven columns, indexed 0 to 10 as the comments show. DeletedBondPreview reads Debit at
        // 4, Credit at 5 and the entry GUID at 10, so inserting or reordering columns here shifts
        // those reads.
        startColumn(11);
        // 00
        addColumnStr(1.0, "Number", R.string.bond_number);
        // 01
        addColumnStr(1.5, "TypeBond", R.string.type_bond);
        // 02
        addColumnDate(1.0, "Date", R.string.acc_date);
        // 03
        addColumnStr(2.0, "AccountName", R.string.account);
        // 04
        addColumnPrice(1.0, "Debit", R.string.debit);
        // 05
        addColumnPrice(1.0, "Credit", R.string.credit);
        // 06
        addColumnStr(1.0, "NumberRegester", R.string.reference_number).isView = false;
        // 07
        addColumnStr(1.0, "Notes", R.string.notes).isView = false;
        // 08
        addColumnStr(1.0, "UserName", R.string.user).isView = false;
        // 09
        addColumnStr(1.0, "EditorName", R.string.editor).isView = false;
        // 10 (hide column)
        addColumnGuid("EntryBondGUID");
    }
    
    @Override
    public void clickOK(boolean isLatin) {
        super.clickOK(isLatin);
        try {
            String accountsGUID = editAccounts.getGUID();
            String date1 = editStartDate.getDate();
            // The end date comes from getDateEnd rather than getDate, and a bond number of 0 means
            // no number filter.
            String date2 = editEndDate.getDateEnd();
            String costGUID = editCost.getReportGUID();
            String usersGUID = editUsers.getGUID();
            String editorGUID = editEditor.getGUID();
            int bondNum = editBondNum.getInt();

            String sql = "";
            if (isUseReportWin) {
                // Positional arguments: the two dates, bond number, account, cost, currency, user,
                // editor, the Latin flag and two translated labels. Their order must match the
                // procedure's parameter list.
                sql = "EXECUTE proDeletedBondReport '" + date1 + "', '" + date2 + "' ";
                sql += ", " + Conv.quotedInt32(bondNum);
                sql += ", " + Conv.quotedGuid(accountsGUID);
                sql += ", " + Conv.quotedGuid(costGUID);
                sql += ", " + Conv.quotedGuid(spinnerCurrency.getGUID());
                sql += ", " + Conv.quotedGuid(usersGUID);
                sql += ", " + Conv.quotedGuid(editorGUID);
                sql += ", " + Conv.quotedBool(isLatin);
                sql += ", " + Conv.quotedStr_R(getLang(R.string.delete));
                sql += ", " + Conv.quotedStr_R(getLang(R.string.entry_bond)) ;
            }
            else {
                // Picks the name column once, so every joined name (patterns, accounts, users)
                // comes out in the same language.
                String fieldName = Global.getFieldName();
                if (isLatin)
                    fieldName = Global.getFieldLatinName();
                
                sql = " select  ";
                sql += "  EntryBonds.Number,  ";
                sql += "  EntryBonds.Date,  ";
                // Falls back from the bond pattern name to the bill pattern name and then to the
                // translated entry-bond label, so an entry with neither a bond nor a bill still
                // gets a type.
                sql += "  Coalesce(BondsPatterns." + fieldName + ", Coalesce(BillsPatterns." + fieldName + ", '" + getLang(R.string.entry_bond) + "')) as TypeBond,  ";
                sql += "  Coalesce(AccountsBond." + fieldName + ", Coalesce(AccountsBill." + fieldName + ", '')) as AccountName,  ";
                // The inner join on EntryBondsItems drops entries that have no item lines, and the
                // sums total the item lines per entry. With an account filter only that account's
                // lines are summed: an entry debiting A 100 and crediting B 100 shows Debit 100
                // and Credit 0 when filtered by A.
                sql += "  sum(EntryBondsItems.Debit) as Debit,  ";
                sql += "  sum(EntryBondsItems.Credit) as Credit,  ";
                sql += "  Coalesce(Bonds.NumberRegester, Coalesce(Bills.NumberRegester, '')) as NumberRegester,  ";
                sql += "  Coalesce(Bonds.Notes, Coalesce(Bills.Notes, EntryBonds.Notes)) as Notes,  ";
                sql += "  Coalesce(Users." + fieldName + ", '') as UserName,    ";
                sql += "  Coalesce(EditorBond." + fieldName + ", Coalesce(EditorBill." + fieldName + ", Users." + fieldName + ")) as EditorName,   "; 
                sql += "  EntryBonds.GUID as EntryBondGUID ";
                sql += " from EntryBonds ";
                sql += " inner join EntryBondsItems on EntryBondsItems.ParentGUID = EntryBonds.GUID ";
                sql += " left join Bonds on EntryBonds.GUID = Bonds.EntryGUID ";
                sql += " left join Bills on EntryBonds.GUID = Bills.EntryGUID ";
                sql += " left join Customers on Customers.GUID = Bills.CustGUID ";
                sql += " left join Accounts as AccountsBond on AccountsBond.GUID = Bonds.AccountGUID ";
                sql += " left join Accounts as AccountsBill on AccountsBill.GUID = Customers.AccountGUID ";
                sql += " left join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID  ";
                sql += " left join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID   ";
                sql += " left join Users on Users.Guid = EntryBonds.UserGUID  ";
                sql += " left join Users as EditorBond on EditorBond.Guid = Bonds.EditorGUID ";
                sql += " left join Users as EditorBill on EditorBill.Guid = Bills.EditorGUID ";
                sql += " where EntryBonds.Date >= '" + date1 + "' ";
                sql += " and EntryBonds.Date <= '" + date2 + "' ";
                // Only recycle-bin entries are listed, and both date bounds are inclusive.
                sql += " and (EntryBonds.IsRecycleBin = 1) ";
                // Each optional filter is added only when its GUID is not all-zero, or for the
                // bond number when it is not 0, so an unset widget widens the report.
                if (!accountsGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and EntryBondsItems.AccountGUID = '" + accountsGUID + "' ";
                if (!usersGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and EntryBonds.UserGUID = '" + usersGUID + "' ";
                if (!editorGUID.equals("00000000-0000-0000-0000-000000000000"))
                    sql += " and EntryBonds.EditorGUID = '" + editorGUID + "' ";
                if (bondNum != 0)
                    sql += " and (EntryBonds.Number = " + Integer.toString(bondNum) + ")";
                if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    // The cost filter matches any item cost GUID in the list that
                    // Global.getParentCost returns for the chosen cost.
                    sql += " and (EntryBondsItems.CostGUID in (" + Global.getParentCost(costGUID) + "))";
                }
                // The group by lists the non-aggregated sources so that each entry yields one
                // summed row; rows are ordered by date, then by number.
                sql += " group by ";
                sql += "  EntryBonds.Number, ";
                sql += "  EntryBonds.Date, ";
                sql += "  BondsPatterns.Name, ";
                sql += "  BondsPatterns.LatinName, ";
                sql += "  Bonds.NumberRegester, ";
                sql += "  Bills.NumberRegester, ";
                sql += "  EntryBonds.Notes, ";
                sql += "  Bonds.Notes,  ";
                sql += "  Users.Name, ";
                sql += "  Users.LatinName, ";
                sql += "  EditorBond.LatinName, ";
                sql += "  EditorBond.Name, ";
                sql += "  EditorBill.LatinName, ";
                sql += "  EditorBill.Name, ";
                sql += "  Bonds.GUID, ";
                sql += "  EntryBonds.GUID, ";
                sql += "  AccountsBond.Name, ";
                sql += "  AccountsBond.LatinName, ";
                sql += "  AccountsBill.Name, ";
                sql += "  AccountsBill.LatinName, ";
                sql += "  Bonds.AccountGUID, ";
                sql += "  BillsPatterns.Name, ";
                sql += "  BillsPatterns.LatinName, ";
                sql += "  Customers.Name, ";
                sql += "  Customers.LatinName, ";
                sql += "  Bills.Notes ";
                sql += " order by  ";
                sql += "  EntryBonds.Date, EntryBonds.Number  ";
            }

            String note = "";
            String accName = "";
            // The account name is added to the title only when an account is chosen and its name
            // is not empty, giving the report title plus ": " and the name.
            if (!accountsGUID.equals("00000000-0000-0000-0000-000000000000")) {
                accName = editAccounts.getName();
            }
            if (!accName.equals("")) {
                note += ": " + accName;
            }
            
            Intent intent = new Intent(this, DeletedBondPreview.class);
            intent.putExtra("title", Global.getLang(R.string.deleted_bonds_report) + note);
            intent.putExtra("date", Global.getDateReport(date1, date2));
            if (isUseReportWin) {
                // The currency extra holds the currency name and, when a cost center name is set,
                // " / " plus that name; on the inline path it is an empty string.
                intent.putExtra("currency", getLang(R.string.currency) + ": " + spinnerCurrency.getName());
                if (!editCost.getName().equals("")) {
                    intent.putExtra("currency", intent.getStringExtra("currency") + 
                            " / " + getLang(R.string.cost_center) + ": " + editCost.getName());
                }
            }
            else {
                intent.putExtra("currency", "");
            }
            // The preview receives only the SQL text; this method runs no query itself.
            intent.putExtra("sql", sql);
            startActivity(intent);
        } catch (Exception e) {
            Global.addError("Acc239", e);
        }
    }
    
    /**
     * Closes this activity without building a report.
     */
    public void clickCancel(View view) {
        finish();
    }

}
