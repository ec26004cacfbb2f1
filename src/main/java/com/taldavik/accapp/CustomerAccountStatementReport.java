/*
 * Builds the account statement filter screen and, on confirmation, turns the chosen filters into
 * query text that it passes to the preview activity. startReport binds the pickers and check boxes
 * and shows the optional sections, setEndHistory pre-fills the customer picker, and reloadColumn
 * declares the result columns. clickOK reads every filter and takes one of two paths. In
 * report-window mode it builds one stored-procedure call. Otherwise it builds two local SQL
 * statements: the bill lines, and the accounts of standalone journal entries. startReport must run
 * first, because the other methods use the fields it assigns.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.OrderReportSpinner;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

import static com.taldavik.accapp.Global.nullGUID;

public class CustomerAccountStatementReport extends GeneralReport{

    /**
     * Each picker is assigned in startReport; clickOK reads its GUID, and nullGUID there means the
     * filter is not applied.
     */
    private AccountsEdit editAccounts;
    private CustomersEdit editCustomers;
    private GroupsEdit editGroups;
    private MaterialsEdit editMaterials;
    private CostEdit editCost;
    private OrderReportSpinner spinnerOrder;
    /**
     * checkCustomer switches the preview title and narrows both local queries to customer
     * accounts; checkReconciliation can move the start date forward in local mode.
     */
    private CheckBox checkCustomer , checkShowDetails, checkReconciliation, checkPreviousBalance;
    private CurrencySpinner spinnerCurrency;

    @Override
    public int getTitleID()
    {
        return R.string.account_statement;
    }

    @Override
    public int getLayoutID()
    {
        // Besides returning the layout, this assigns optionSaveGUID, so the key is set whenever
        // the layout is requested.
        optionSaveGUID = "account_statement";
        return R.layout.customer_account_statement;
    }

    @Override
    public void startReport(View view)
    {
        super.startReport(view);

        editAccounts = view.findViewById(R.id.editAccounts);
        editAccounts.executeParent(this);
        editCustomers = view.findViewById(R.id.editCustomers);
        editCustomers.execute(this);
        editGroups = view.findViewById(R.id.editGroups);
        editGroups.execute(this);
        editMaterials = view.findViewById(R.id.editMaterials);
        editMaterials.execute(this);
        editCost = view.findViewById(R.id.editCost);
        editCost.execute(this);

        spinnerOrder = view.findViewById(R.id.spinnerOrder);
        spinnerOrder.execute(this);
        // Index 1 is the default; clickOK treats only index 0 as isOrderData true, so by default
        // the procedure receives order value 2.
        spinnerOrder.setIndex(1);

        checkCustomer = view.findViewById(R.id.checkCustomer);
        checkShowDetails = view.findViewById(R.id.checkShowDetails);
        checkReconciliation = view.findViewById(R.id.checkReconciliation);
        checkPreviousBalance = view.findViewById(R.id.checkPreviousBalance);

        spinnerCurrency = view.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.execute(this);

        // In Distribution mode the account picker is locked and clickOK refuses to run without a
        // customer, so the statement is always scoped to one customer there.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
        {
            editAccounts.setEnabled(false);
        }

        // The previous-balance option is only passed to the stored procedure, so it is shown only
        // when the report window is used.
        if(isUseReportWin)
        {
            view.findViewById(R.id.layoutPreviousBalance).setVisibility(View.VISIBLE);
        }


        // Currency is likewise only sent in the procedure call, so it needs both the currency
        // setting and report-window mode.
        if(Setting.isPartCurrency() && isUseReportWin)
        {
            view.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);
        }

        // When the cost setting is off, the cost section stays hidden and the cost editor's tag is
        // cleared.
        if (Setting.isPartCost())
            view.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        else
            editCost.setTag(null);
    }

	@Override
    public void setEndHistory()
    {
        super.setEndHistory();

        // The card selection takes priority over the held AccountGUID, which the preview's
        // statement link fills with a customer GUID. Either one pre-fills the customer picker.
        if(!cardHoldGUID.equals(nullGUID))
        {
            editCustomers.setGUID(cardHoldGUID);
        }
        else if(!accountHoldGUID.equals(nullGUID))
        {
            editCustomers.setGUID(accountHoldGUID);
        }
    }

    @Override
    public void reloadColumn()
    {
        super.reloadColumn();

		// 34 equals the number of columns added below on either branch. In local mode their order
		// matches the select list built in clickOK, from Date through FontColor.
		startColumn(34);

        // The procedure path declares Date as a string column, while the local path declares it as
        // a date column.
        if(isUseReportWin)
        {
            addColumnStr(2, "Date", R.string.acc_date);
        }
		else
        {
            addColumnDate(2, "Date", R.string.acc_date);
        }
        addColumnGuid("Number");
        addColumnGuid("BillsPatternsGUID");
        addColumnGuid("IsInput");
        addColumnStr(2,"BillName", R.string.type_bill);
        addColumnGuid("CustomerName");
        addColumnGuid("NumBound");
		addColumnPrice(1, "Debit", R.string.debit);
		addColumnPrice(1, "Credit", R.string.credit);
		addColumnStr(3,"Notes", R.string.notes);
		addColumnGuid("Code");
        addColumnGuid("Name");
        addColumnQty(1,"Qty", R.string.qty);
        addColumnPrice(1,"Price", R.string.price);
        addColumnPrice(1,"VAT", R.string.vat).isView = false;
		addColumnPrice(1,"Total", R.string.total);
        addColumnGuid("PayType");
        // With fewer than two units configured, Unity is added only as a GUID column; otherwise it
        // becomes a string column with isView false.
        if(Setting.showUnityCount() < 2) {
            addColumnGuid("Unity");
        }
        else {
            addColumnStr(1.5,"Unity", R.string.unity).isView = false;
        }
		addColumnStr(2,"NotesBill", R.string.billing_notes).isView = false;
		addColumnStr(1.5,"UserName", R.string.user).isView = false;
		addColumnStr(1,"NumRegester", R.string.reference_number).isView = false;

        addColumnGuid("AccountGUID");
        addColumnGuid("BillGUID");
        addColumnGuid("MaterialGUID");
        addColumnGuid("CustomerGUID");
        addColumnGuid("Disc");
        addColumnGuid("Extra");
        addColumnGuid("Tax");
        addColumnGuid("PayCash");
        addColumnGuid("PayBank");
        // The second-to-last notes slot is NotesBill in report-window mode and NotesItems locally,
        // matching the local select's "NotesItems" alias.
        if(isUseReportWin)
        {
            addColumnGuid("NotesBill");
        }
        else
        {
            addColumnGuid("NotesItems");
        }
        addColumnGuid("EntryGUID");
        addColumnGuid("BackColor");
        addColumnGuid("FontColor");
	}
	
    @Override
    public void clickOK(boolean isLatin)
    {
    	super.clickOK(isLatin);
		
		try
		{
			boolean isOrderData;
			// isOrderData is true only for spinner index 0; it goes to the preview and chooses the
			// procedure's order argument, 1 or 2.
			if(spinnerOrder.getIndex() == 0)
            {
                isOrderData = true;
            }
			else
            {
                isOrderData = false;
            }

            String customerGUID = editCustomers.getGUID();
            // Distribution mode requires a customer: it shows a message and returns before any
            // query is built.
            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution && customerGUID.equals(nullGUID))
            {
                Global.showMes(R.string.meg_check_customer);
                return;
            }

            String tempFldName = Global.getFieldName();
            String fldName;
            if(isLatin)
            {
                fldName = Global.getFieldLatinName();
            }
            else
            {
                fldName = tempFldName;
            }

            String strStartDate = editStartDate.getDate();
            String strEndDate = editEndDate.getDateEnd();

            String accountGUID = editAccounts.getReportGUID();
            String groupGUID = editGroups.getReportGUID();
            String materialGUID = editMaterials.getGUID();
            String userGUID = editUsers.getGUID();
			String costGUID = editCost.getReportGUID();
            String currencyGUID = spinnerCurrency.getGUID();
            boolean isCustomer = checkCustomer.isChecked();
            boolean isDetails = checkShowDetails.isChecked();
            boolean isPreviousBalance = checkPreviousBalance.isChecked();
            boolean reconciliation = checkReconciliation.isChecked();
			
			String title = "";

			// The customer name takes priority over the account name for the title suffix; if
			// neither is chosen the title stays empty.
			if(!customerGUID.equals(nullGUID))
			{
				title = editCustomers.getName();
			}
			else if(!accountGUID.equals(nullGUID))
            {
                title = editAccounts.getName();
            }

            // The separator is added only when there is a name, so "Cash" becomes ": Cash" and an
            // empty title adds nothing.
            if(!title.equals(""))
            {
                title = ": " + title;
            }

		    Intent intent;
            String sql = "";
            String sql2 = "";
            String reconciliationGUID = nullGUID;
            String currencyTitle = "";
            if(isUseReportWin)
            {
                // Dates are the first two arguments, and the remaining arguments are appended by
                // position. Their order must match the procedure's parameter list: account,
                // customer, group, material, user, previous balance, currency, order, Latin flag,
                // bond label, cost, reconciliation, details.
                sql = "EXECUTE proCustomerAccountStatement '" + strStartDate + "', '" + strEndDate + "' ";
                sql += ", " + Conv.quotedGuid(accountGUID);
                sql += ", " + Conv.quotedGuid(customerGUID);
                sql += ", " + Conv.quotedGuid(groupGUID);
                sql += ", " + Conv.quotedGuid(materialGUID);
                sql += ", " + Conv.quotedGuid(userGUID);
                sql += ", " + Conv.quotedBool(isPreviousBalance);
                sql += ", " + Conv.quotedGuid(currencyGUID);
                if(isOrderData) {
                    sql += ", " + Conv.quotedInt32(1);
                } else {
                    sql += ", " + Conv.quotedInt32(2);
                }
                sql += ", " + Conv.quotedBool(isLatin);
                // The localized entry-bond label is sent as text, so the procedure can use it in
                // its output.
                sql += ", " + Conv.quotedStr_R(getLang(R.string.entry_bond));

                sql += ", " + Conv.quotedGuid(costGUID);
                sql += ", " + Conv.quotedBool(reconciliation);

                sql += ", " + Conv.quotedBool(isDetails);

                // The subtitle names the currency and, if a cost center is chosen, appends it
                // after " / "; local mode leaves currencyTitle empty.
                currencyTitle = getLang(R.string.currency) + ": " + spinnerCurrency.getName();
                if(!editCost.getName().equals(""))
                {
                    currencyTitle += " / " + getLang(R.string.cost_center) + ": " + editCost.getName();
                }
            }
            else
            {
                // Without an account filter, reconcile against the selected customer's account
                reconciliationGUID = accountGUID;
                if(accountGUID.equals(nullGUID) && !customerGUID.equals(nullGUID))
                {
                    reconciliationGUID = Global.conSync().getValueGuid(
                            "Customers",
                            "AccountGUID",
                            "GUID = '" + customerGUID + "'"
                    );
                }

                // With reconciliation checked and an account resolved, the start date is replaced
                // by the value from getBalanceReconciliation for that account. That date then
                // feeds both WHERE clauses and the intent extras.
                if(checkReconciliation.isChecked()&& !reconciliationGUID.equals(nullGUID))
                {
                    strStartDate = Global.getBalanceReconciliation(editStartDate.getDate(), reconciliationGUID);
                }

                // Debit holds TotalNet for bills whose pattern has IsInput 0, and Credit holds it
                // for IsInput 1. Qty is converted into the line's unit: Unity 2 with Unit3Fact 12
                // turns Qty 24 into 2. Price spreads the line's extra minus discount over that
                // quantity, treating a zero factor as 1: Price 10, Disc 4, Extra 0 and 2 units
                // gives 10 + (0-4)/2 = 8.
                sql = " select " +
                        " Bills.Date, " +
                        " Bills.Number, " +
                        " BillsPatternsGUID, " +
                        " BillsPatterns.IsInput as IsInput, " +
                        " Coalesce(BillsPatterns."+fldName+", '') as BillName, " +
                        " Coalesce(Customers."+fldName+", Accounts."+fldName+") as CustomerName, " +
                        " '' as NumBound, " +
                        " Case BillsPatterns.IsInput " +
                        "   When 0 then Bills.TotalNet " +
                        "   else 0 " +
                        " end as Debit, " +
                        " Case BillsPatterns.IsInput " +
                        "   When 1 then Bills.TotalNet " +
                        "   else 0 " +
                        " end as Credit, " +
                        " '' as Notes, " +
                        " Materials.Code, " +
                        " Materials."+fldName+" as Name " +

                        " , BillItems.Qty / " +
                        "   Case BillItems.Unity " +
                        "     When 4 then Materials.Unit5Fact " +
                        "     When 3 then Materials.Unit4Fact " +
                        "     When 2 then Materials.Unit3Fact " +
                        "     When 1 then Materials.Unit2Fact " +
                        "     else 1 " +
                        "   end as Qty " +

                        " , BillItems.Price + (    " +
                        " case BillItems.Qty      When 0 then 0      else (BillItems.Extra-BillItems.Disc)/      " +
                        " (BillItems.Qty/case BillItems.Unity        when 1 then case Materials.Unit2Fact when 0 then 1 else Materials.Unit2Fact end       when 2 then case Materials.Unit3Fact when 0 then 1 else Materials.Unit3Fact end       when 3 then case Materials.Unit4Fact when 0 then 1 else Materials.Unit4Fact end       when 4 then case Materials.Unit5Fact when 0 then 1 else Materials.Unit5Fact end       else 1      end)    end   " +
                        ") as Price " +

                        " , BillItems.VAT as VAT " +
                        ", 0 as Total " +
                        ", Bills.PayType as PayType " +

                        " , Case BillItems.Unity " +
                        "     When 4 then Materials.Unit5 " +
                        "     When 3 then Materials.Unit4 " +
                        "     When 2 then Materials.Unit3 " +
                        "     When 1 then Materials.Unit2 " +
                        "     else Materials.Unity " +
                        "   end as Unity " +
                        " , Bills.Notes as NotesBill " +
                        " , Coalesce(Users."+fldName+", '') as UserName " +
                        " , Bills.NumberRegester as NumRegester " +
                        " , Coalesce(CustAcc.Guid, Accounts.Guid) as AccountGUID " +
                        " , Bills.Guid as BillGUID " +
                        " , Materials.Guid as MaterialGUID " +
                        " , Coalesce(Customers.Guid, '"+nullGUID+"') as CustomerGUID " +

                        " , Bills.Disc as Disc " +
                        " , Bills.Extra as Extra " +
                        " , Bills.Tax as Tax " +
                        " , Bills.PayCash as PayCash " +
                        " , Bills.PayBank as PayBank " +

                        " , BillItems.Notes as NotesItems " +
                        " , '"+nullGUID+"' as EntryGUID, 0 as BackColor, 0 as FontColor " +

                        " from BillItems " +
                        " inner join Bills on Bills.Guid = BillItems.ParentGUID " +
                        " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID " +
                        " inner join Materials on Materials.Guid = BillItems.MaterialGUID " +
                        " inner join Accounts on Accounts.Guid = Bills.CustAccGUID " +
                        " left join Customers on Customers.Guid = Bills.CustGUID " +
                        " left join Accounts as CustAcc on CustAcc.Guid = Customers.AccountGUID " +
                        " left join Users on Users.Guid = BillItems.UserGUID ";

                // Dates are compared as strings against the possibly reconciled start date and the
                // inclusive end date from getDateEnd.
                String where = " where Bills.Date >= '" + strStartDate + "'";
                where += " and Bills.Date <= '" + strEndDate + "'";

                where += " and (Bills.IsRecycleBin = 0) ";
                where += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";

                // An account filter matches the whole list from getParentAcccount. A bill
                // qualifies if its customer's account, the customer's joined account or its own
                // CustAccGUID account is in that list.
                if(!accountGUID.equals(nullGUID))
                {
                    String listAccountGUID = Global.getParentAcccount(accountGUID);
                    where += " and ( ";
                    where += " Customers.AccountGUID in (" + listAccountGUID + ") or CustAcc.Guid in (" + listAccountGUID + ") or Accounts.Guid in (" + listAccountGUID + ") ";
                    // When not restricted to customers, a bill also qualifies if its linked
                    // journal entry posts to any account in the list.
                    if(!isCustomer)
                    {
                                            where += " or Bills.EntryGUID in (select EntryBondsItems.ParentGUID from EntryBondsItems where EntryBondsItems.AccountGUID in (" + listAccountGUID + ")) ";
                                        }
                    where += " ) ";
                }

                // Customer, material and user filters are exact GUID matches on the bill or item.
                if(!customerGUID.equals(nullGUID))
                {
                    where += " and Bills.CustGUID = '" + customerGUID + "'";
                }
                // The group filter matches every group in the list returned by getParentGroup.
                if(!groupGUID.equals(nullGUID))
                {
                    where += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";
                }
                if(!materialGUID.equals(nullGUID))
                {
                    where += " and BillItems.MaterialGUID = '" + materialGUID + "'";
                }
                if(!userGUID.equals(nullGUID))
                {
                    where += " and Bills.UserGUID = '" + userGUID + "'";
                }
                // Cost matches the chosen center or its direct children only (ParentGUID equal to
                // it), not deeper descendants.
                if(!costGUID.equals(nullGUID))
                {
                    where += " and (Bills.CostGUID = '"+costGUID+"' or Bills.CostGUID in (select GUID from Cost where ParentGUID = '"+costGUID+"'))";
                }


                sql += where;

                // Rows are grouped by customer or account name, then by date; on the same date
                // input bills come first (IsInput DESC), then bill number and line number.
                sql += " order by Coalesce(Customers." + fldName + ", Accounts." + fldName + "), Bills.Date, BillsPatterns.IsInput DESC, Bills.Number, BillItems.Number ";

                // sql2 lists accounts touched by posted journal entries in the same period.
                sql2 = "";
                // With isCustomer, the inner join keeps only accounts that belong to a customer;
                // otherwise the left join keeps all accounts.
                if(isCustomer){
                    sql2 += " select EntryBondsItems.AccountGUID from EntryBonds " +
                            " inner join EntryBondsItems on EntryBonds.Guid = EntryBondsItems.ParentGUID " +
                            " inner join Customers on Customers.AccountGUID = EntryBondsItems.AccountGUID ";
                }else{
                    sql2 += " select EntryBondsItems.AccountGUID from EntryBonds " +
                            " inner join EntryBondsItems on EntryBonds.Guid = EntryBondsItems.ParentGUID " +
                            " left join Customers on Customers.AccountGUID = EntryBondsItems.AccountGUID ";
                }

                // Together with the COALESCE condition below, this left join keeps only entries
                // that no bill references, so amounts already listed through bills are not counted
                // twice.
                sql2 += " left join Bills on Bills.EntryGUID = EntryBonds.GUID ";


                where = " where EntryBonds.Date >= '" + strStartDate + "' and EntryBonds.Date <= '" + strEndDate + "'";
                where += " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";

                if(!accountGUID.equals(nullGUID))
                {
                    String listAccountGUID = Global.getParentAcccount(accountGUID);
                    where += " and ( ";
                    where += " Customers.AccountGUID in (" + listAccountGUID + ") or EntryBondsItems.AccountGUID in (" + listAccountGUID + ") ";
                    where += " ) ";
                }

                // This customer condition compares Customers.GUID, so without isCustomer it also
                // drops rows whose account has no customer.
                if(!customerGUID.equals(nullGUID))
                {
                    where += " and Customers.GUID = '" + customerGUID + "'";
                }

                where += " and (COALESCE(Bills.EntryGUID, '"+nullGUID+"') = '"+nullGUID+"') ";

                if(!userGUID.equals(nullGUID))
                {
                    where += " and EntryBonds.UserGUID = '" + userGUID + "'";
                }
                // Cost is filtered per entry line, using the same one-level child rule as the bill
                // query.
                if(!costGUID.equals(nullGUID))
                {
                    where += " and (EntryBondsItems.CostGUID = '"+costGUID+"' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '"+costGUID+"'))";
                }

                sql2 += where;

                // Grouping yields one row per account GUID.
                sql2 += " group by EntryBondsItems.AccountGUID ";
            }
		
		    // Both query strings go to the preview. In report-window mode sql2 stays empty and
		    // ReconciliationGUID stays nullGUID.
		    intent = new Intent(this, CustomerAccountStatementPreview.class);
		    if(isCustomer)
		    {
		    	intent.putExtra("title", getLang(R.string.customer_account_statement_preview) + title);
		    }
		    else
		    {
		    	intent.putExtra("title", getLang(R.string.account_statement_preview) + title);
		    }

		    // The extras carry strStartDate after any reconciliation change, so the displayed date
		    // range matches the query.
		    intent.putExtra("date", Global.getDateReport(strStartDate, strEndDate));
            intent.putExtra("currency", currencyTitle);
		    intent.putExtra("StartDate", strStartDate);
		    intent.putExtra("EndDate", strEndDate);
		    intent.putExtra("UserGUID", userGUID);
            intent.putExtra("costGUID", costGUID);
            intent.putExtra("isDetails", isDetails);
            intent.putExtra("isOrderData", isOrderData);
            intent.putExtra("sql", sql);
            intent.putExtra("sql2", sql2);
            intent.putExtra("ReconciliationGUID", reconciliationGUID);
		    startActivity(intent);
		}
		catch(Exception ex)
        {
            // Any exception is logged under its code, and no preview is opened.
            Global.addError("Acc290", ex);
        }
    }
}
