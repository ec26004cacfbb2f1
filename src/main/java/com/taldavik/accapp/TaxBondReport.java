/*
 * Builds the tax bond report screen and hands a ready SQL statement to TaxBondPreview. startReport
 * wires the filter widgets, reloadColumn declares the grid columns, and clickOK turns the current
 * filter values into SQL and starts the preview. When isUseReportWin is set, the SQL is a call to
 * the stored procedure proTaxBondReport with positional arguments. Otherwise it is a select over
 * posted entry bonds, built from joins plus optional where clauses. startReport must run before
 * setEndHistory and clickOK, because both read the widget fields it assigns.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;

public class TaxBondReport extends GeneralReport {
	
	private ArbDbBarcodeEdit editBondNum;
	private AccountsEdit editAccounts;
	private UsersEdit editEditor;
	private CostEdit editCost;
	private CheckBox checkEffectTax, checkShowRecycleBin;
	private CurrencySpinner spinnerCurrency;
	
	
	@Override
	public int getTitleID() {
		return R.string.bond_tax_report;
	}
	
	@Override
	public int getLayoutID() {
		// Assigned here as a side effect, so the inherited optionSaveGUID holds this value once
		// the layout id has been requested.
		optionSaveGUID = "tax_bond_report";
		
		return R.layout.bond_tax_report;
	}
	
	@Override
	public void startReport(View layout) {
		
		// Base setup runs first; the widgets below are then looked up in the same layout view.
		super.startReport(layout);
		
		editBondNum = (ArbDbBarcodeEdit)layout.findViewById(R.id.editBondNum);
		editBondNum.execute(this);
		
		editAccounts = (AccountsEdit)layout.findViewById(R.id.editAccounts);
		editAccounts.execute(this);
		
		editEditor = (UsersEdit)layout.findViewById(R.id.editEditor);
		editEditor.execute(this);
		
		editCost = (CostEdit)layout.findViewById(R.id.editCost);
		editCost.execute(this);
		
		checkEffectTax = (CheckBox)layout.findViewById(R.id.checkEffectTax);
		checkShowRecycleBin = (CheckBox)layout.findViewById(R.id.checkShowRecycleBin);
		
		spinnerCurrency = (CurrencySpinner)layout.findViewById(R.id.spinnerCurrency);
		spinnerCurrency.execute(this);
		
		// The currency row is shown only on the stored-procedure path, because only that path
		// passes the currency GUID from spinnerCurrency.
		if (Setting.isPartCurrency() && isUseReportWin)
			layout.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);
		
		// The cost row depends only on the cost setting, since both report paths read the cost
		// filter.
		if (Setting.isPartCost())
			layout.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
		
	}
	
	@Override
	public void setEndHistory() {
		super.setEndHistory();
		
		// try to set history edit:
		if (!this.cardHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
			editAccounts.setGUID(this.cardHoldGUID);
		}
		else if (!this.accountHoldGUID.equals("00000000-0000-0000-0000-000000000000")) 
			editAccounts.setGUID(this.accountHoldGUID);

		
	}
	
	@Override
	public void reloadColumn() {
		super.reloadColumn();

		startColumn(20);

		addColumnStr(1, "Number", R.string.bond_number);
		
		// Columns with isView cleared are still declared; their names match the aliases in the
		// local select below, such as TypeBond, CustomerTax and VAT.
		addColumnStr(1.5, "TypeBond", R.string.type_bond).isView = false;
		
		addColumnDate(1, "Date", R.string.acc_date);
		
		addColumnStr(2, "AccountName",  R.string.account);
		addColumnStr(2, "CustomerName",  R.string.customer).isView = false;
		addColumnStr(1.5, "CustomerTax",  R.string.tax_number).isView = false;
		
		// In the local select these three are returned as constant 0.
		addColumnPrice(1, "BeforeVAT", R.string.total_before_tax);
		addColumnPrice(1, "TotalVAT", R.string.total_tax);
		addColumnPrice(1, "AfterVAT",  R.string.total_after_tax);
		
		addColumnPrice(1, "Debit", R.string.debit).isView = false;
		addColumnPrice(1, "Credit", R.string.credit).isView = false;
		addColumnPrice(1, "VAT", R.string.vat).isView = false;
		
		addColumnStr(1, "CostName",  R.string.cost_center).isView = false;
		addColumnStr(1, "NumberRegester",  R.string.reference_number).isView = false;
		addColumnStr(1, "Notes",  R.string.notes).isView = false;
		
		addColumnStr(1, "UserName", R.string.user).isView = false;
		addColumnStr(1, "EditorName", R.string.editor).isView = false;
		
		// The keys and the IsRecycleBin flag are declared through addColumnGuid, like the GUID
		// columns.
		addColumnGuid("BondGUID");
		addColumnGuid("EntryBondGUID");
		addColumnGuid("IsRecycleBin");
	}

	@Override
	public void clickOK(boolean isLatin) {
		// The base click handling runs before any filter value is read.
		super.clickOK(isLatin);
		
		try {

			
		// get:
		String guidAccount = editAccounts.getGUID();
		String dateStart = editStartDate.getDate();
		// The end date comes from getDateEnd, while the start date comes from getDate.
		String dateEnd = editEndDate.getDateEnd();
		String guidCost = editCost.getReportGUID();
		String guidUser = editUsers.getGUID();
		String guidEditor = editEditor.getGUID();
		// A bond number of 0 skips the number filter on the local path, but the procedure call
		// always passes it.
		int numBond = editBondNum.getInt();
		boolean isEffectTax = checkEffectTax.isChecked();
		boolean isShowRecycleBin = checkShowRecycleBin.isChecked();
		
		String sql = "";
		String strCurrency = "";
		if (isUseReportWin) {
			// Arguments are positional and must keep this order: dates, number, account, cost,
			// currency, user, editor, an empty string, effect-tax, latin and recycle-bin flags,
			// then the localized delete word.
			sql =   "EXECUTE proTaxBondReport '"+ dateStart + "', '"+ dateEnd + "' " +
					  ", " + Conv.quotedInt32(numBond) +

					  ", " + Conv.quotedGuid(guidAccount) +
					  ", " + Conv.quotedGuid(guidCost) +
					  ", " + Conv.quotedGuid(spinnerCurrency.getGUID()) +
					  ", " + Conv.quotedGuid(guidUser) +
					  ", " + Conv.quotedGuid(guidEditor) +
					  ", " + Conv.quotedStr_R("") +
					  ", " + Conv.quotedBool(isEffectTax) +
					  ", " + Conv.quotedBool(isLatin) +
					  " ," + Conv.quotedBool(isShowRecycleBin) +

					  ", " + Conv.quotedStr_R(getLang(R.string.delete));

			// The caption is built only on this path, so the local path sends an empty currency
			// extra; the cost name is appended only when one is set.
			strCurrency = getLang(R.string.currency) + ": " + spinnerCurrency.getName();
			if (!editCost.getName().equals(""))
				strCurrency += " / " + getLang(R.string.cost_center) + ": " + editCost.getName();

		}
		else {
			// isLatin switches every name column in the select to the Latin field.
			String fieldName = Global.getFieldName();
			if (isLatin) 
				fieldName = Global.getFieldLatinName();
			
			if (isEffectTax) {
				// With effect-tax on, the start date is replaced by the result of
				// getBalanceReconciliation for the chosen account. The preview's date caption
				// later shows this replaced date.
				dateStart = Global.getBalanceReconciliation(editStartDate.getDate(), guidAccount);
			}
			
			// sql:
			String sqlTmp =		" select " + 
								"   EntryBonds.Number, " +
								"   EntryBonds.Date, " +
								"   BondsPatterns." + fieldName + " as TypeBond, " +
								"   Accounts." + fieldName + " as AccountName, " +
								"   Coalesce(Customers." + fieldName + ", '') as CustomerName, " +
								"   Coalesce(Customers.TaxNumber, '') as CustomerTax, " +
								"   0 as BeforeVAT, 0 as TotalVAT, 0 as AfterVAT, " +
								"   EntryBondsItems.Debit, " +
								"   EntryBondsItems.Credit, " +
								"   (select It.Debit - It.Credit from EntryBondsItems as It where It.ParentVatGUID = EntryBondsItems.GUID) as VAT, " +
								"   Cost." + fieldName + " as CostName, " +
								"   Bonds.NumberRegester, " +
								"   EntryBondsItems.Notes, " +		
								"   Coalesce(Users." + fieldName + ", '')  as UserName, " +
								"    " +
								"   Coalesce(Editor." + fieldName + ", '')  as EditorName , " +
								"    " +
								"   Bonds.GUID as BondGUID, " +
								"   EntryBonds.GUID as EntryBondGUID , EntryBonds.IsRecycleBin " +
								" from EntryBonds " +
								" inner join EntryBondsItems on EntryBondsItems.ParentGUID = EntryBonds.GUID " +
								" inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID " +
								" left join Bonds on EntryBonds.GUID = Bonds.EntryGUID " +
								" left join BondsPatterns on BondsPatterns.GUID = Bonds.BondsPatternsGUID " +
								"  " +
								" left join Users on Users.Guid = Bonds.UserGUID " +
								"  " +
								" left join Users as Editor on Editor.Guid = Bonds.EditorGUID " +
								" left join Customers on Customers.AccountGUID = Accounts.GUID " +
								" left join Cost on EntryBondsItems.CostGUID = Cost.GUID ";



			// Only posted entries are kept, and only items that some other item names as its
			// ParentVatGUID.
			String sqlWhere =		" where EntryBonds.Date >= '"+ dateStart + "' " + 
			
									" and EntryBonds.Date <= '"+ dateEnd + "' " +
									" and EntryBondsItems.GUID in (select ParentVatGUID from EntryBondsItems) " +
									" and (EntryBonds.IsPosted = 1) "  ;
									
				if (!isShowRecycleBin)
					sqlWhere +=			" and (EntryBonds.IsRecycleBin = 0) ";
				
				if (!guidAccount.equals("00000000-0000-0000-0000-000000000000"))
					sqlWhere +=			" and EntryBondsItems.AccountGUID = '"+ guidAccount + "' ";


				if (!guidUser.equals("00000000-0000-0000-0000-000000000000"))
					sqlWhere +=			" and EntryBonds.UserGUID = '"+ guidUser + "' ";

								if (!guidEditor.equals("00000000-0000-0000-0000-000000000000"))
					sqlWhere +=			" and Bonds.EditorGUID = '"+ guidEditor + "' ";
				
				if (numBond != 0) 
					sqlWhere +=		" and (EntryBonds.Number = " + Integer.toString(numBond) + ")";

				// The cost filter matches any cost GUID in the list returned by getParentCost.
				if (!guidCost.equals("00000000-0000-0000-0000-000000000000"))
					sqlWhere += " and (EntryBondsItems.CostGUID in (" + Global.getParentCost(guidCost) + "))";

				// Rows come ordered by date, then entry number, then item number.
				sql = sqlTmp + sqlWhere + " order by EntryBonds.Date, EntryBonds.Number, EntryBondsItems.Number ";
				
		}
			
			
			String strAccount = "";
			if (!guidAccount.equals("00000000-0000-0000-0000-000000000000"))
				strAccount = editAccounts.getName();
			
			// The separator is added only when an account name exists, so the title otherwise
			// shows just the report name.
			String strOf = (strAccount.equals("") ? "" : ": ");
			
			// send data:
			Intent intent = new Intent(this, TaxBondPreview.class);
			intent.putExtra("title", Global.getLang(R.string.bond_tax_report)  + strOf + strAccount);
			intent.putExtra("date", Global.getDateReport(dateStart, dateEnd));
			intent.putExtra("currency", strCurrency);
			intent.putExtra("sql", sql);
			intent.putExtra("isEffectTax", isEffectTax);
			
			//start:
			startActivity(intent);

		}
		catch (Exception err) {
			// Any exception is logged under this code, and no preview is started.
			Global.addError("Acc239", err);
		}
		
	}

	
	/**
	 * Closes the screen without running the report.
	 */
	public void clickCancel(View view) {
		finish();
	}


	
	
}
