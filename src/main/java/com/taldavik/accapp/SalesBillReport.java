/*
 * Drives the bills report. The filter screen is set up in startReport and the 22 report columns
 * are declared in reloadColumn. clickOK turns the chosen filters and visible columns into one SQL
 * string and passes it to SalesBillPreview through an intent, together with a title, the date
 * range and one show flag per total. The intent's "type" extra, read in getTitleID, selects either
 * bills in the recycle bin or bills outside it. The column order in reloadColumn is what the
 * preview's fixed indexes rely on.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class SalesBillReport extends GeneralReport {

	private CheckBox checkShowDaily;
	private CostEdit editCost;
	private CustomersEdit editCustomers;
	private PaymentSpinner spinnerPayment;
	private ArbDbBarcodeEdit editBillNum;
	private StoresEdit editStores;
	/**
	 * Set only by getTitleID. A value of 1 switches the title and filter to bills in the recycle
	 * bin; any other value selects bills outside it. It stays 0 until getTitleID has run.
	 */
	private int typeApp = 0;

	/**
	 * Reads the report mode as a side effect, so clickOK's recycle-bin filter depends on this
	 * having been called. A missing extras bundle throws here, while a missing "type" key gives 0.
	 */
	@Override
	public int getTitleID() {
		typeApp = getIntent().getExtras().getInt("type");

		if (typeApp == 1)
			return R.string.deleted_bills_report;
		else
			return R.string.bills_report;
	}

	/**
	 * Besides naming the layout, sets optionSaveGUID to this report's key as a side effect.
	 */
	@Override
	public int getLayoutID() {
		optionSaveGUID = "sales_bill_report";
		return R.layout.sales_bill_report;
	}

	/**
	 * Binds each filter widget to this activity; their values are read back only in clickOK.
	 */
	public void startReport(View myView) {
		super.startReport(myView);

		editBillNum = (ArbDbBarcodeEdit) myView.findViewById(R.id.editBillNum);
		editBillNum.execute(this);
		editCustomers = (CustomersEdit) myView.findViewById(R.id.editCustomers);
		editCustomers.execute(this);
		editCost = (CostEdit) myView.findViewById(R.id.editCost);
		editCost.execute(this);

		spinnerPayment = (PaymentSpinner) myView.findViewById(R.id.spinnerPayment);
		spinnerPayment.execute(this, true, true);

		editStores = (StoresEdit) myView.findViewById(R.id.editStores);
		editStores.execute(this);

		checkShowDaily = (CheckBox) myView.findViewById(R.id.checkShowDaily);

		// The cost center filter is made visible only when Setting.isPartCost() is true; otherwise
		// its visibility is left as the layout sets it.
		if (Setting.isPartCost())
			myView.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);

		// Lists the bill patterns offered as options: only those with IsView = 1 and
		// IsNotPostWarehouses = 0. In Simplified mode they are further narrowed to Type 1, or Type
		// 2 with Number 3 or 4, and they are ordered by Type, Ord and name. The chosen GUIDs come
		// back through getOption in clickOK.
		String sql = " select GUID, " + Global.getFieldName()
				+ " as Name from BillsPatterns where IsView = 1 and IsNotPostWarehouses = 0 ";

		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
			sql += " and ((Type = 1) or (Type = 2 and (Number = 3 or Number = 4))) ";

		sql += " order by Type, Ord, " + Global.getFieldName();
		startOption(Global.conSync(), sql, R.string.bills_patterns);

	}

	/**
	 * Declares 22 columns, matching startColumn(22). Their positions are the indexes
	 * SalesBillPreview reads, for example 6 Total, 10 VAT, 17 IsInput and 21 BillGUID. clickOK
	 * later reads each column's isView to decide on the VAT subquery and on which footers the
	 * preview shows.
	 */
	public void reloadColumn() {
		super.reloadColumn();

		startColumn(22);
		addColumnStr(1, "Number", R.string.number);
		addColumnStr(1, "NumRegester", R.string.reference_number).isView = false;
		addColumnDate(2, "Date", R.string.acc_date);
		addColumnTime(2, "ModifiedDate", R.string.time).isView = false;
		addColumnStr(1.5, "TypeBill", R.string.type_bill);
		addColumnStr(2, "CustomerName", R.string.customer);
		addColumnPrice(1, "Total", R.string.total).isView = false;
		addColumnPrice(1, "Disc", R.string.discount).isView = false;
		addColumnPrice(1, "Extra", R.string.acc_extra).isView = false;
		addColumnPrice(1, "Tax", R.string.tax).isView = false;
		addColumnPrice(1, "VAT", R.string.vat).isView = false;
		addColumnPrice(1, "TotalFinal", R.string.total_final).isView = false;
		addColumnPrice(1, "PayCash", R.string.cash_payment).isView = false;
		addColumnPrice(1, "PayBank", R.string.bank_payment).isView = false;
		addColumnPrice(1, "TotalNet", R.string.net);
		addColumnStr(1, "Notes", R.string.notes).isView = false;
		addColumnStr(1, "PayType", R.string.payment);
		addColumnGuid("IsInput");
		addColumnStr(1, "StoreName", R.string.store).isView = false;
		// CostName is added in both branches, so every later index stays the same and
		// getColumn("CostName") in clickOK has a column to hide. It is a labelled column only when
		// cost parts are enabled.
		if (Setting.isPartCost())
			addColumnStr(1, "CostName", R.string.cost_center).isView = false;
		else
			addColumnGuid("CostName");
		addColumnStr(1, "UserName", R.string.user).isView = false;
		addColumnGuid("BillGUID");
	}

	/**
	 * A scanned code becomes the bill number filter for the next clickOK.
	 */
	public void searchBarcode(String Code) {
		super.searchBarcode(Code);
		editBillNum.setStr(Code);
	}

	/**
	 * Builds the report query from the current filters and opens SalesBillPreview. Any exception
	 * is logged under Acc307 and no preview is started.
	 */
	public void clickOK(boolean isExport, String strSearch) {
		super.clickOK(isExport, strSearch);

		try {
			boolean isShowDaily = checkShowDaily.isChecked();
			int indexPayType = spinnerPayment.getIndex();
			String StoreGUID = editStores.getReportGUID();
			boolean isShowVAT = getColumn("VAT").isView;

			// the daily summary cannot show per-bill VAT
			if (isShowVAT)
				isShowDaily = false;

			// Daily mode hides the per-bill columns and pushes the changed column list to
			// ReportPreview before the preview opens, because grouped rows carry empty text in
			// those fields.
			if (isShowDaily) {
				getColumn("Number").isView = false;
				getColumn("CustomerName").isView = false;
				getColumn("ModifiedDate").isView = false;
				getColumn("Notes").isView = false;
				getColumn("PayType").isView = false;
				getColumn("CostName").isView = false;
				getColumn("UserName").isView = false;
				ReportPreview.setColumn(colReport);
			}

			// Exports use the Latin name field for every joined name column and for the pattern
			// grouping and ordering.
			String myFieldName = Global.getFieldName();
			if (isExport)
				myFieldName = Global.getFieldLatinName();

			String BillsGUID = "00000000-0000-0000-0000-000000000000";
			int numberBill = 0;

			// a 36 character entry is a bill GUID, anything else a bill number
			if (editBillNum.getStr().length() == 36) {
				BillsGUID = editBillNum.getStr();
			} else {
				numberBill = editBillNum.getInt();
			}

			String dateStart = editStartDate.getDate();
			String dateEnd = editEndDate.getDateEnd();
			String CustGUID = editCustomers.getGUID();
			String costGUID = editCost.getReportGUID();
			String userGUID = editUsers.getGUID();

			String CustName = "";

			if (!CustGUID.equals("00000000-0000-0000-0000-000000000000")) {
				CustName = editCustomers.getName();
			}

			if (!CustName.equals(""))
				CustName = ": " + CustName;

			String selectFrom = "";
			selectFrom += " select";

			// The daily select groups bills, so every per-bill text column comes back as an empty
			// string. The money columns are summed with nulls counted as 0, and VAT is fixed at 0.
			// The aliases stay the same as in the per-bill select.
			if (isShowDaily) {
				selectFrom += " '' as Number,";
				selectFrom += " '' as NumRegester,";
				selectFrom += " Bills.Date,";
				selectFrom += " '' as ModifiedDate,";
				selectFrom += " '' as CustomerName ,";
				selectFrom += " BillsPatterns." + myFieldName + " as TypeBill ,";
				selectFrom += " sum(Coalesce(Bills.Total, 0)) as Total,";
				selectFrom += " sum(Coalesce(Bills.Disc, 0)) as Disc ,";
				selectFrom += " sum(Coalesce(Bills.Extra, 0)) as Extra ,";
				selectFrom += " sum(Coalesce(Bills.Tax, 0)) as Tax ,";
				selectFrom += " sum(Coalesce(Bills.TotalFinal, 0)) as TotalFinal ,";
				selectFrom += " sum(Coalesce(Bills.PayCash, 0)) as PayCash ,";
				selectFrom += " sum(Coalesce(Bills.PayBank, 0)) as PayBank ,";
				selectFrom += " sum(Coalesce(Bills.TotalNet, 0)) as TotalNet ,";
				selectFrom += " '' as Notes ,";
				selectFrom += " '' as PayType ,";
				selectFrom += " BillsPatterns.IsInput as IsInput ,";
				selectFrom += " '' as StoreName ,";
				selectFrom += " '' as CostName ,";
				selectFrom += " '' as UserName ,";
				selectFrom += " '00000000-0000-0000-0000-000000000000' as BillGUID ,";
				selectFrom += " 0 as VAT ";
				selectFrom += " from Bills ";
				selectFrom += " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID ";
				selectFrom += " inner join Stores on Stores.Guid = Bills.StoreGUID ";
				selectFrom += " left join Customers on Customers.Guid = Bills.CustGUID ";
				selectFrom += " left join Users on Users.Guid = Bills.UserGUID ";
			} else {
				selectFrom += " Bills.Number,";
				selectFrom += " Bills.NumberRegester as NumRegester,";
				selectFrom += " Bills.Date,";
				selectFrom += " Bills.ModifiedDate,";
				selectFrom += " Coalesce(Customers." + myFieldName + ", '') as CustomerName ,";
				selectFrom += " BillsPatterns." + myFieldName + " as TypeBill ,";
				selectFrom += " Coalesce(Bills.Total, 0) as Total,";
				selectFrom += " Coalesce(Bills.Disc, 0) as Disc ,";
				selectFrom += " Coalesce(Bills.Extra, 0) as Extra ,";
				selectFrom += " Coalesce(Bills.Tax, 0) as Tax ,";
				selectFrom += " Coalesce(Bills.TotalFinal, 0) as TotalFinal ,";
				selectFrom += " Coalesce(Bills.PayCash, 0) as PayCash ,";
				selectFrom += " Coalesce(Bills.PayBank, 0) as PayBank ,";
				selectFrom += " Coalesce(Bills.TotalNet, 0) as TotalNet ,";
				selectFrom += " Bills.Notes ,";
				// PayType values 1 to 3 map to their localized labels and any other value to the
				// label at index 0. Single quotes in the labels are doubled so they stay inside
				// the SQL string literal.
				selectFrom += " Case Bills.PayType ";
				selectFrom += "    When 1 then '" + getLang(Const.itemsPayment[1]).replace("'", "''") + "'";
				selectFrom += "    When 2 then '" + getLang(Const.itemsPayment[2]).replace("'", "''") + "'";
				selectFrom += "    When 3 then '" + getLang(Const.itemsPayment[3]).replace("'", "''") + "'";
				selectFrom += "    else '" + getLang(Const.itemsPayment[0]).replace("'", "''") + "'";
				selectFrom += "  end as PayType ,";
				selectFrom += " BillsPatterns.IsInput as IsInput ,";
				selectFrom += " Stores." + myFieldName + " as StoreName ,";
				selectFrom += " Coalesce(Cost." + myFieldName + " ,'') as CostName ,";
				selectFrom += " Coalesce(Users." + myFieldName + ", '') as UserName ,";
				selectFrom += " Bills.GUID as BillGUID ";
				// The VAT subquery sums the bill's item VAT only when the VAT column is visible;
				// otherwise every row carries 0.
				if (isShowVAT)
					selectFrom += ", (select sum(VAT) from BillItems where ParentGUID = Bills.GUID) as VAT ";
				else
					selectFrom += ", 0 as VAT ";
				selectFrom += " from Bills ";
				selectFrom += " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID ";
				selectFrom += " inner join Stores on Stores.Guid = Bills.StoreGUID ";
				selectFrom += " left join Customers on Customers.Guid = Bills.CustGUID ";
				selectFrom += " left join Users on Users.Guid = Bills.UserGUID ";
				selectFrom += " left join Cost on Cost.GUID = Bills.CostGUID ";
			}

			// Common filter: the bill date lies within the inclusive range, and the bill is either
			// posted (IsPosted = 1) or has IsPosted = -1 on a pattern with IsAutoWarehouses = 1.
			String where = "";
			where += " where Bills.Date >= '" + dateStart.replace("'", "''") + "' ";
			where += " and Bills.Date <= '" + dateEnd.replace("'", "''") + "'";
			where += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";

			if (typeApp == 1)
				where += " and (Bills.IsRecycleBin = 1) ";
			else
				where += " and (Bills.IsRecycleBin = 0) ";

			if (!CustGUID.equals("00000000-0000-0000-0000-000000000000")) {
				where += " and Bills.CustGUID = '" + CustGUID.replace("'", "''") + "' ";
			}

			// The cost and store filters match any GUID in the lists that Global.getParentCost and
			// Global.getParentStore build for the chosen entry.
			if (!costGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and (Bills.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";

			// Spinner index 0 adds no filter; any other index maps one lower, e.g. index 2 selects
			// PayType = 1.
			if (indexPayType > 0)
				where += " and Bills.PayType = " + Integer.toString(indexPayType - 1);

			if (!userGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and Bills.UserGUID = '" + userGUID.replace("'", "''") + "' ";

			// A bill number matches either Bills.Number or the reference text, so 15 finds Number
			// 15 and NumberRegester '15'. A number of 0 adds no filter.
			if (numberBill != 0)
				where += " and (Bills.Number = " + Integer.toString(numberBill)
						+ " or Bills.NumberRegester = '" + Integer.toString(numberBill) + "')";

			if (!StoreGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and (Bills.StoreGUID in (" + Global.getParentStore(StoreGUID) + ")) ";

			String sqlSend = "";

			// A bill GUID replaces the whole where clause, so the date, posting, recycle-bin,
			// customer, pay type, user, cost, store and pattern filters are all ignored for it.
			if (!BillsGUID.equals("00000000-0000-0000-0000-000000000000")) {
				sqlSend += selectFrom + " where Bills.GUID = '" + BillsGUID.replace("'", "''") + "'";
			} else {
				sqlSend += selectFrom + where;

				// Pattern GUIDs from the option list are pasted into the IN clause as getOption
				// returns them. With none selected, every pattern is included.
				String OptionGUID = getOption();
				if (!OptionGUID.equals("")) {
					sqlSend += " and BillsPatternsGUID in (" + OptionGUID + ")";
				}
			}

			// Daily rows group by date, IsInput and pattern name, so IsInput and other bills of
			// one pattern and day stay separate rows and the preview can still sign them.
			if (isShowDaily) {
				sqlSend += " group by Bills.Date , BillsPatterns.IsInput, BillsPatterns." + myFieldName;
				sqlSend += " order by Bills.Date , BillsPatterns." + myFieldName;
			} else
				sqlSend += " order by Bills.Number, Bills.Date, BillsPatterns." + myFieldName;

			// The customer name, prefixed with ": " only when a customer is chosen, is appended to
			// the title.
			Intent mainIntent = new Intent(SalesBillReport.this, SalesBillPreview.class);

			if (typeApp == 1)
				mainIntent.putExtra("title", getLang(R.string.deleted_bills_report) + CustName);
			else
				mainIntent.putExtra("title", getLang(R.string.sales_preview) + CustName);

			mainIntent.putExtra("date", Global.getDateReport(dateStart, dateEnd));
			mainIntent.putExtra("currency", "");
			mainIntent.putExtra("sql", sqlSend);
			// The preview decides which footers to write from these flags, so they track which
			// money columns are visible here.
			mainIntent.putExtra("isShowTotal", getColumn("Total").isView);
			mainIntent.putExtra("isShowDisc", getColumn("Disc").isView);
			mainIntent.putExtra("isShowExtra", getColumn("Extra").isView);
			mainIntent.putExtra("isShowTax", getColumn("Tax").isView);
			mainIntent.putExtra("isShowVAT", isShowVAT);

			mainIntent.putExtra("isShowTotalFinal", getColumn("TotalFinal").isView);
			mainIntent.putExtra("isShowPayCash", getColumn("PayCash").isView);
			mainIntent.putExtra("isShowPayBank", getColumn("PayBank").isView);
			mainIntent.putExtra("isShowTotalNet", getColumn("TotalNet").isView);

			startActivity(mainIntent);

		} catch (Exception e) {
			Global.addError("Acc307", e);
		}
	}

}
