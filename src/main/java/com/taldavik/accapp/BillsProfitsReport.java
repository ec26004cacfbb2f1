/*
 * Collects filters for a bills profits report and launches BillsProfitsPreview with the query and
 * the options it needs. startReport wires the filter widgets, and reloadColumn declares the 21
 * result columns whose order the preview's column indices depend on. clickOK reads the widgets,
 * builds the SQL and fills the Intent. With isUseReportWin the SQL calls the proBillsProfits
 * procedure; otherwise it is a SELECT over Bills whose Cost, Profit and ProfitRatio are 0, for the
 * preview to fill in per bill.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.PricePolicySpinner;
import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class BillsProfitsReport extends GeneralReport
{
	private ArbDbBarcodeEdit editBillNum;
	private CostEdit editCost;
	private StoresEdit editStores;
	private CheckBox checkIncludeTax;
	private CustomersEdit editCustomers;
	private PaymentSpinner spinnerPayment;
	private PricePolicySpinner spinnerPricePolicy;
	private PriceSpinner spinnerPrice;
	private CurrencySpinner spinnerCurrency;
	private TextView textPricePolicy;

	@Override
	public int getTitleID() 
	{
		return R.string.bills_profits_report;
	}
	
	@Override
	public int getLayoutID() 
	{
		// Sets optionSaveGUID as a side effect every time the layout ID is requested.
		optionSaveGUID = "sales_bill_report";
		return R.layout.bills_profits_report;
	}
	
	@Override
	public void startReport(View r)
	{
		super.startReport(r);

		editBillNum = (ArbDbBarcodeEdit)r.findViewById(R.id.editBillNum);
		editBillNum.execute(this);
		
		editCustomers = (CustomersEdit) r.findViewById(R.id.editCustomers);
		editCustomers.execute(this);	
		
		editCost = (CostEdit) r.findViewById(R.id.editCost);
		editCost.execute(this);

		spinnerPayment = (PaymentSpinner)r.findViewById(R.id.spinnerPayment);
		spinnerPayment.execute(this, true, true);		
		
		editStores = (StoresEdit) r.findViewById(R.id.editStores);
		editStores.execute(this);
			
		spinnerCurrency = (CurrencySpinner) r.findViewById(R.id.spinnerCurrency);
		spinnerCurrency.execute(this);	
		
		checkIncludeTax = (CheckBox)r.findViewById(R.id.checkIncludeTax);
		
		// Rows are shown or hidden by app mode and settings. Currency appears only with
		// isUseReportWin, because only the procedure call passes a currency.
		if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
			r.findViewById(R.id.layoutStores).setVisibility(View.GONE);
		
		if(Setting.isPartCost())
			r.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
		
		if(Setting.isPartCurrency() && isUseReportWin)
			r.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);
		
		// Price
		textPricePolicy = (TextView)r.findViewById(R.id.textPricePolicy);

		spinnerPrice = (PriceSpinner) r.findViewById(R.id.spinnerPrice);
		spinnerPrice.execute(this, true);	
		// Index 0 is the only choice for which changePrice enables the price policy and clickOK
		// folds the policy into typePrice.
		spinnerPrice.setSelection(0);
		spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	        {
	        	changePrice();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) 
	        {
	        }

	    });
		
		spinnerPricePolicy = (PricePolicySpinner) r.findViewById(R.id.spinnerPricePolicy);
		spinnerPricePolicy.execute(this);
		// The policy index goes to the preview as indexPricePolicy and, in procedure mode, is also
		// added into typePrice.
		spinnerPricePolicy.setSelection(1);
	
		// Only bill patterns with IsInput = 0 are offered; the chosen ones are read back through
		// getOption or getOptionMSSQL in clickOK.
		final String where = "IsInput = 0";
		startOption(Global.conSync(), Global.getBillPatternsList(where), R.string.bills_patterns);
	}
	
	@Override 
	public void reloadColumn()
	{
		super.reloadColumn();

		// The count must match the 21 columns added below. Their order fixes the preview's
		// indices, for example Cost at 12 and VAT at 20. Columns with isView false are still
		// queried and read by the preview.
		startColumn(21);
		addColumnStr(1.0, "Number", R.string.number);
		addColumnStr(1.5, "TypeBill", R.string.type_bill);
		addColumnDate(2.0, "Date", R.string.acc_date);
		addColumnStr(2.0, "CustomerName", R.string.customer);
		// The isView flags of Total, Disc, Extra, Tax and TotalNet are read in clickOK to decide
		// which footer lines the preview shows.
		addColumnPrice(1.0, "Total", R.string.total).isView = false;
		addColumnPrice(1.0, "Disc", R.string.discount).isView = false;
		addColumnPrice(1.0, "Extra", R.string.acc_extra).isView = false;
		addColumnPrice(1.0, "Tax", R.string.tax).isView = false;
		addColumnPrice(1.0, "PayCash", R.string.cash_payment).isView = false;
		addColumnPrice(1.0, "PayBank", R.string.bank_payment).isView = false;
		addColumnPrice(1.0, "TotalNet", R.string.net);
		addColumnPrice(1.0, "Cash", R.string.cash).isView = false;
		addColumnPrice(1.0, "Cost", R.string.cost);
		addColumnPrice(1.0, "Profit", R.string.profit);
		addColumnPrice(1.0, "ProfitRatio", R.string.profit_ratio);
		addColumnStr(1.0, "Notes", R.string.notes).isView = false;
		addColumnStr(1.0, "PayType", R.string.payment);
		// The preview uses BillGUID to cost each bill and VAT to adjust its net.
		addColumnGuid("IsInput");
		addColumnStr(1.0, "UserName", R.string.user).isView = false;
		addColumnGuid("BillGUID");
		addColumnGuid("VAT");
	}
	
	@Override
	public void clickOK(boolean isLatinName, String billGUID)
	{
		super.clickOK(isLatinName, billGUID);
		
		try
		{
		String fieldPrice = spinnerPrice.getGUID();
		int indexPricePolicy = spinnerPricePolicy.getIndex();
		int payID = spinnerPayment.getIndex();
		// A column name, switched to the Latin one when isLatinName is set, used for pattern,
		// customer and user names and for the sort order.
		String billPatternsName = Global.getFieldName();
		if(isLatinName)billPatternsName = Global.getFieldLatinName();
		
		int billNumber = editBillNum.getInt();
		String startDate = editStartDate.getDate();
		String endDate = editEndDate.getDateEnd();
		String customerGUID = editCustomers.getGUID();
		String costGUID = editCost.getReportGUID();
		String userGUID = editUsers.getGUID();
		String storeGUID = editStores.getReportGUID();
		boolean isIncludeTax = checkIncludeTax.isChecked();
		
		String customeName = "";
		boolean isAllCustomers = customerGUID.equals("00000000-0000-0000-0000-000000000000");
		if(!isAllCustomers)
			customeName = editCustomers.getName();
		
		String strCustomersName = "";
		if(!customeName.equals(""))
			strCustomersName = ": " + customeName;
		
		String sql;
		
		String strCurrency = "";
		
		if(isUseReportWin)
		{
			int typePrice = spinnerPrice.getIndex();
			// For the first price choice the procedure receives the spinner count plus the policy
			// index; for any other choice it receives the spinner index. With 5 price items and
			// policy index 2, typePrice is 7, so policy values never collide with the fixed
			// indices 1 to 4.
			if(typePrice == 0)
				typePrice = typePrice + spinnerPrice.getCount() + spinnerPricePolicy.getIndex();

			Global.addMes("typePrice: " + typePrice);
			
			// Arguments are positional and must follow the procedure's parameter order; payID is
			// passed unshifted here, unlike in the local query.
			sql = "EXECUTE proBillsProfits '" + startDate + "', '" + endDate + "' "
					+ ", " + Conv.quotedGuid(customerGUID)
					+ ", " + Conv.quotedGuid(userGUID)
					+ ", " + Conv.quotedInt32(billNumber)
					+ ", " + Conv.quotedInt32(payID)
					+ ", " + Conv.quotedGuid(storeGUID)
					+ ", " + Conv.quotedGuid(costGUID)
					+ ", " + Conv.quotedGuid(spinnerCurrency.getGUID())
					+ ", " + Conv.quotedInt32(typePrice)
					+ ", " + Conv.quotedGuidGroup(getOptionMSSQL())
					+ ", " + Conv.quotedBool(isLatinName)
					+ ", " + Conv.quotedStr_R(getLang(R.string.cash))
					+ ", " + Conv.quotedStr_R(getLang(R.string.futures))
					+ ", " + Conv.quotedStr_R(getLang(R.string.bank))
					+ ", " + Conv.quotedBool(isIncludeTax)
					+ ", " + Conv.quotedStr_R(getLang(R.string.credit_card))
					;
			
			// The currency line, plus the cost centre name when one is set, is built only in this
			// mode; otherwise the currency extra stays empty.
			strCurrency = getLang(R.string.currency) + ": " + spinnerCurrency.getName();
			
			if(!editCost.getName().equals(""))
			{
				strCurrency = strCurrency + " / " + getLang(R.string.cost_center) + ": " + editCost.getName();
			}	
		}
		else
		{
			final String isRecycleBinNo = " and (Bills.IsRecycleBin = 0) ";
			// A bill counts when it is posted, or when it is marked -1 under a pattern with
			// IsAutoWarehouses = 1.
			final String isPosted = " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
						
			// Cash is PayCash for pay types 1 and 2 and TotalNet for any other type. Pay type 0
			// and any unlisted type get the first payment label. VAT sums the bill's item rows.
			sql = " select Bills.Number "
	    	    + ", BillsPatterns." + billPatternsName + " as TypeBill "
	    	    + ", Bills.Date"
	    	    + ", Coalesce(Customers." + billPatternsName + ", '') as CustomerName "
		    	+ ", Coalesce(Bills.Total, 0) as Total"
		    	+ ", Coalesce(Bills.Disc, 0) as Disc "
		    	+ ", Coalesce(Bills.Extra, 0) as Extra "
		    	+ ", Coalesce(Bills.Tax, 0) as Tax "
		    	+ ", Coalesce(Bills.PayCash, 0) as PayCash "
		    	+ ", Coalesce(Bills.PayBank, 0) as PayBank "
		    	+ ", Coalesce(Bills.TotalNet, 0) as TotalNet "
		    	+ ", Case Bills.PayType "
		    	+ "    When 1 then Bills.PayCash "
		    	+ "    When 2 then Bills.PayCash  " 
		    	+ "    else Bills.TotalNet "
		    	+ "  end as Cash "
		    	+ ", 0 as Cost "
		    	+ ", 0 as Profit "
		    	+ ", 0 as ProfitRatio "
		    	+ ", Bills.Notes "
		    	+ ", Case Bills.PayType "
		    	+ "    When 1 then '" + Global.getLang(Const.itemsPayment[1]) + "'"
		    	+ "    When 2 then '" + Global.getLang(Const.itemsPayment[2]) + "'"
		    	+ "    When 3 then '" + Global.getLang(Const.itemsPayment[3]) + "'"
		    	+ "    else '" + Global.getLang(Const.itemsPayment[0]) + "'"
		    	+ "  end as PayType "
		    	+ ", BillsPatterns.IsInput as IsInput "
	    	    + ", Coalesce(Users." + billPatternsName + ", '') as UserName "
		    	+ ", Bills.GUID as BillGUID "
		    	+ ", (select sum(VAT) from BillItems where ParentGUID = Bills.GUID) as VAT "
		    	+ " from Bills "
				+ " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID "
				+ " left join Customers on Customers.Guid = Bills.CustGUID "
				+ " left join Users on Users.Guid = Bills.UserGUID ";

			String where = " where Bills.Date >= '" + startDate + "' "
				+ " and Bills.Date <= '" + endDate + "'" 
				+ isRecycleBinNo
				+ isPosted;
		

		        if(!customerGUID.equals("00000000-0000-0000-0000-000000000000"))
					where = where + " and Bills.CustGUID = '" + customerGUID + "' ";		
		        
		        if(!costGUID.equals("00000000-0000-0000-0000-000000000000"))
					where = where + " and (Bills.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";

				// The spinner index is one above the stored PayType: index 2 filters PayType 1,
				// and index 0 adds no condition.
				if(payID > 0)
					where = where + " and Bills.PayType = " + Integer.toString(payID - 1);

				if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
					where = where + " and Bills.UserGUID = '" + userGUID + "' ";		

				// A bill number matches either Number or NumberRegester, the latter compared as
				// text.
				if(billNumber != 0)
					where = where + " and (Bills.Number = " + Integer.toString(billNumber) + " or Bills.NumberRegester = '" + Integer.toString(billNumber) + "')";

				// Store and cost centre filters accept any GUID in the list that
				// Global.getParentStore or getParentCost returns for the selection.
				if(!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
					where = where + " and (Bills.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";


			// For a single bill, the selected bill patterns are ignored as well, but the sort
			// order below is still appended.
			if(!billGUID.equals(""))
			{
				// A single bill replaces the date and filter conditions
				sql = sql + " where Bills.GUID = '" + billGUID + "'";
			}
			else
			{
				sql = sql + where;
				String strOption = getOption();
				if(!strOption.equals(""))
					sql = sql + " and BillsPatternsGUID in (" + strOption + ")";
			}
			
				sql = sql + " order by Bills.Number, Bills.Date, BillsPatterns." + billPatternsName + "";
		}
		
		// BillsProfitsPreview reads fieldPrice, indexPricePolicy, StartDate, EndDate, isIncludeTax
		// and the isShow flags under these exact keys, so a key must be renamed in both places at
		// once.
		Intent myIntent = new Intent(this, BillsProfitsPreview.class);
		myIntent.putExtra("title", Global.getLang(R.string.bills_profits_preview) + strCustomersName);
		myIntent.putExtra("date", Global.getDateReport(startDate, endDate));		
		myIntent.putExtra("currency", strCurrency);
		myIntent.putExtra("fieldPrice", fieldPrice);
		myIntent.putExtra("indexPricePolicy", indexPricePolicy);
		myIntent.putExtra("StartDate", startDate);
		myIntent.putExtra("EndDate", endDate);
		myIntent.putExtra("isIncludeTax", isIncludeTax);
		myIntent.putExtra("sql", sql);					
		
		// Footer
		myIntent.putExtra("isShowTotal", getColumn("Total").isView);
		myIntent.putExtra("isShowDisc", getColumn("Disc").isView);
		myIntent.putExtra("isShowExtra", getColumn("Extra").isView);
		myIntent.putExtra("isShowTax", getColumn("Tax").isView);
		myIntent.putExtra("isShowTotalNet", getColumn("TotalNet").isView);
		
		startActivity(myIntent);
		}
		catch(Exception e)
		{
			// An exception thrown before startActivity means no preview opens.
			Global.addError("Acc307", e);
		}
	}
	
	private void changePrice()
	{
		try
		{
			// Only the first price choice uses the price policy, so the policy spinner and its
			// label are enabled, with black text, only then; every other choice disables them and
			// changes the text colour.
			if(spinnerPrice.getIndex() == 0)
			{
				spinnerPricePolicy.setEnabled(true);
				textPricePolicy.setEnabled(true);
				spinnerPricePolicy.adapter.setColorText(Color.BLACK);
			}
			else
			{
				spinnerPricePolicy.setEnabled(false);
				textPricePolicy.setEnabled(false);
				spinnerPricePolicy.adapter.setColorText(0xFFA0A0A0);
			}
		}
		catch(Exception e)
		{
			Global.addError("Acc460", e);
		}
	}
	
}
