/*
 * Report screen that collects the filters for a VAT report and hands two SQL strings to
 * TaxBillPreview. startReport binds the bill number, customer, cost, store and bill-pattern
 * selectors. reloadColumn declares 26 columns whose positions TaxBillPreview reads by index.
 * clickOK builds a main query and a second query: the main one returns either one row per bill or
 * one row per day, pattern, input flag and recycle state, and the second sums BillItems.VAT over
 * the same keys. Both queries share the filter text built in clickOK, so their rows line up when
 * the preview matches them.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;

public class TaxBillReport extends GeneralReport {

	// layout param
	private CheckBox checkShowDaily;
	private CheckBox checkShowRecycleBin;
	private ArbDbBarcodeEdit editBillNum;
	private CustomersEdit editCustomers;
	private CostEdit editCost;
	private StoresEdit editStores;

	@Override
	public int getTitleID() {
		return R.string.vat_report;
	}

	@Override
	public int getLayoutID() {
		// Assigns optionSaveGUID as a side effect each time the layout ID is requested.
		optionSaveGUID = "tax_bill_report";
		return R.layout.tax_bill_report;
	}

	@Override
	public void startReport(View layoutView) {
		super.startReport(layoutView);

		//*** read layout param
		editBillNum = (ArbDbBarcodeEdit) layoutView.findViewById(R.id.editBillNum);
		// Each selector is bound to this activity through execute(this) before clickOK reads it.
		editBillNum.execute(this);
		
		editCustomers = (CustomersEdit) layoutView.findViewById(R.id.editCustomers);
		editCustomers.execute(this);

		editCost = (CostEdit) layoutView.findViewById(R.id.editCost);
		editCost.execute(this);

		editStores = (StoresEdit) layoutView.findViewById(R.id.editStores);
		editStores.execute(this);

		checkShowDaily = (CheckBox) layoutView.findViewById(R.id.checkShowDaily);
		checkShowRecycleBin = (CheckBox) layoutView.findViewById(R.id.checkShowRecycleBin);

		// The cost selector is shown only when cost centers are enabled; otherwise its tag is
		// cleared.
		if (Setting.isPartCost())
			layoutView.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
		else
			editCost.setTag(null);

		// Loads the bill pattern list into the option picker. In clickOK, getOption returns the
		// chosen GUIDs as the body of an SQL IN list, or an empty string when none are chosen.
		startOption(Global.conSync(), Global.getBillPatternsList(""), R.string.bills_patterns);
	}

	@Override
	public void reloadColumn() {
		super.reloadColumn();

		//*************add column***************
		startColumn(26);
		addColumnStr(1, "Number", R.string.number);//                                          0
		addColumnDate(1.5, "Date", R.string.acc_date);//                                       1
		addColumnStr(1, "TypeBill", R.string.type_bill).isView = false;//                      2
		addColumnStr(1.5, "CustomerName", R.string.customer);//                                3
		addColumnStr(1.5, "CustomerTax", R.string.tax_number).isView = false;//                4

		addColumnPrice(1, "BeforeVAT", R.string.total_before_tax);//                           5
		addColumnPrice(1, "TotalVAT", R.string.total_tax);//                                   6
		addColumnPrice(1, "AfterVAT", R.string.total_after_tax);//                             7
		addColumnPrice(1, "Total", R.string.total).isView = false;//                            8
		addColumnPrice(1, "Disc", R.string.discount).isView = false;//                         9
		addColumnPrice(1, "Extra", R.string.acc_extra).isView = false;//                       10
		addColumnPrice(1, "Tax", R.string.tax).isView = false;//                               11

		addColumnPrice(1, "VAT", R.string.vat).isView = false;//                               12
		addColumnPrice(1, "TotalFinal", R.string.total_final).isView = false;//                13
		addColumnPrice(1, "PayCash", R.string.cash_payment).isView = false;//                  14
		addColumnPrice(1, "PayBank", R.string.bank_payment).isView = false;//                  15
		addColumnPrice(1, "TotalNet", R.string.net).isView = false;//                          16
		addColumnStr(1, "Notes", R.string.notes).isView = false;//                             17
		addColumnStr(1, "PayType", R.string.payment);//                                        18
		addColumnGuid("IsInput");//                                                            19
		addColumnGuid("IsRecycleBin");//                                                       20

		addColumnStr(1, "StoreName", R.string.store).isView = false;//                         21
		// Both branches add a CostName column, so index 22 and every position after it stay fixed;
		// without cost centers the column is added through addColumnGuid instead.
		if (Setting.isPartCost())
			addColumnStr(1, "CostName", R.string.cost_center).isView = false;//                22
		else
			addColumnGuid("CostName");//                                                       22
		addColumnStr(1, "UserName", R.string.user).isView = false;//                           23
		addColumnGuid("BillGUID");//                                                           24
		addColumnGuid("PatternsGUID");//                                                       25

	}

	@Override
	public void clickOK(boolean isLatinName, String billGUID) {
		super.clickOK(isLatinName, billGUID);

		try {
			//**** read layout param
			boolean isDaily = checkShowDaily.isChecked();
			boolean isShowRecycleBin = checkShowRecycleBin.isChecked();

			// Daily rows have no single number, customer, note, payment type, cost or user, so
			// those columns are hidden and the changed column set is pushed to ReportPreview
			// before the preview opens.
			if (isDaily) {
				getColumn("Number").isView = false;
				getColumn("CustomerName").isView = false;
				getColumn("CustomerTax").isView = false;
				getColumn("Notes").isView = false;
				getColumn("PayType").isView = false;
				getColumn("CostName").isView = false;
				getColumn("UserName").isView = false;

				ReportPreview.setColumn(colReport);

			}
			// Chooses the localized or Latin name column used for patterns, customers, stores,
			// cost centers and users.
			String fieldName = Global.getFieldName();
			if (isLatinName)
				fieldName = Global.getFieldLatinName();

			int billNum = editBillNum.getInt();
			String startDate = editStartDate.getDate();
			String endDate = editEndDate.getDateEnd();
			String customerGUID = editCustomers.getGUID();
			String costGUID = editCost.getReportGUID();
			String userGUID = editUsers.getGUID();
			String storeGUID = editStores.getReportGUID();

			// The customer name is appended to the preview title only when a customer is picked,
			// as ': ' followed by the name.
			String label = "";
			if (!customerGUID.equals("00000000-0000-0000-0000-000000000000"))
				label = editCustomers.getName();
			if (!label.equals(""))
				label = ": " + label;

			//******report****************
			String sql = "";
			if (isDaily) {
				// Daily query: it sums the money columns per group and fills the per-bill columns
				// with empty text or zero, so the result keeps the same 26 positions as the
				// per-bill query. BeforeVAT, TotalVAT, AfterVAT and VAT start at 0, and
				// TaxBillPreview fills them.
				sql = " select '' as Number, Bills.Date "
						+ " , BillsPatterns." + fieldName + " as TypeBill "
						+ ", '' as CustomerName, '' as CustomerTax "
						+ ", 0 as BeforeVAT, 0 as TotalVAT, 0 as AfterVAT"
						+ ", sum(Coalesce(Bills.Total, 0)) as Total "
						+ ", sum(Coalesce(Bills.Disc, 0)) as Disc "
						+ ", sum(Coalesce(Bills.Extra, 0)) as Extra "
						+ ", sum(Coalesce(Bills.Tax, 0)) as Tax "
						+ ", 0 as VAT "
						+ ", sum(Coalesce(Bills.TotalFinal, 0)) as TotalFinal "
						+ ", sum(Coalesce(Bills.PayCash, 0)) as PayCash "
						+ ", sum(Coalesce(Bills.PayBank, 0)) as PayBank "
						+ ", sum(Coalesce(Bills.TotalNet, 0)) as TotalNet "
						+ ", '' as Notes "
						+ ", '' as PayType "
						+ ", BillsPatterns.IsInput as IsInput "
						+ ", Bills.IsRecycleBin as IsRecycleBin "
						+ ", '' as StoreName "
						+ ", '' as CostName "
						+ ", '' as UserName "
						+ ", '00000000-0000-0000-0000-000000000000' as BillGUID ";
				sql += ", BillsPatterns.Guid as PatternsGUID ";

				sql += " from Bills "
						+ " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID "
						+ " inner join Stores on Stores.Guid = Bills.StoreGUID "
						+ " left join Customers on Customers.Guid = Bills.CustGUID "
						+ " left join Users on Users.Guid = Bills.UserGUID ";

			} else {
				// Per-bill query with one row per bill. PayType codes 1 to 3 become their
				// localized labels, and any other value becomes the label at index 0.
				sql = " select Bills.Number, Bills.Date "
								+ " , BillsPatterns." + fieldName + " as TypeBill "
								+ ", Coalesce(Customers." + fieldName + ", '') as CustomerName "
								+ ", Coalesce(Customers.TaxNumber, '') as CustomerTax "
								+ ", 0 as BeforeVAT, 0 as TotalVAT, 0 as AfterVAT"
								+ ", Coalesce(Bills.Total, 0) as Total "
								+ ", Coalesce(Bills.Disc, 0) as Disc "
								+ ", Coalesce(Bills.Extra, 0) as Extra "
								+ ", Coalesce(Bills.Tax, 0) as Tax "
								+ ", 0 as VAT "
								+ ", Coalesce(Bills.TotalFinal, 0) as TotalFinal "
								+ ", Coalesce(Bills.PayCash, 0) as PayCash "
								+ ", Coalesce(Bills.PayBank, 0) as PayBank "
								+ ", Coalesce(Bills.TotalNet, 0) as TotalNet "
								+ ", Bills.Notes "
								+ ", Case Bills.PayType "
								+ "    When 1 then '" + Global.getLang(Const.itemsPayment[1]) + "'"
								+ "    When 2 then '" + Global.getLang(Const.itemsPayment[2]) + "'"
								+ "    When 3 then '" + Global.getLang(Const.itemsPayment[3]) + "'"
								+ "    else '"+ Global.getLang(Const.itemsPayment[0]) + "'"
								+ "  end as PayType "
								+ ", BillsPatterns.IsInput as IsInput "
								+ ", Bills.IsRecycleBin as IsRecycleBin "
								+ ", Stores." + fieldName + " as StoreName "
								+ ", Coalesce(Cost." + fieldName+" ,'') as CostName "
								+ ", Coalesce(Users."+ fieldName +", '') as UserName "
								+ ", Bills.GUID as BillGUID ";
				sql += ", BillsPatterns.Guid as PatternsGUID ";

				sql += " from Bills "
						+ " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID "
						+ " inner join Stores on Stores.Guid = Bills.StoreGUID "
						+ " left join Customers on Customers.Guid = Bills.CustGUID "
						+ " left join Users on Users.Guid = Bills.UserGUID "
						+ " left join Cost on Cost.GUID = Bills.CostGUID ";
			}

			// Filter shared by both queries. It keeps the date range and bills that are posted, or
			// that are marked -1 under an auto-warehouse pattern. Each later selector adds its
			// condition only when a value is chosen, that is, when it returns something other than
			// the zero GUID.
			String where = " where Bills.Date >= '" + startDate + "' ";
			where += " and Bills.Date <= '" + endDate + "'";
			where += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";

			// Recycle-bin bills are excluded unless the box is checked; the preview labels them,
			// colors them red and leaves them out of the sums.
			if (!isShowRecycleBin)
				where += " and (Bills.IsRecycleBin = 0) ";
			if (!customerGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and Bills.CustGUID = '" + customerGUID + "' ";
			if (!costGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and (Bills.CostGUID in (" + Global.getParentCost(costGUID) + ")) ";
			if (!userGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and Bills.UserGUID = '" + userGUID + "' ";

			// A bill number of 0 means no number filter.
			if(billNum != 0)
				where += " and Bills.Number = " + Integer.toString(billNum);

			if (!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
				where += " and (Bills.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";

			// A given billGUID replaces the whole filter, so the main query ignores the date,
			// customer, store and pattern selections.
			if(!billGUID.equals(""))
				sql += " where Bills.GUID = '" + billGUID + "'" ;
			else {
				sql += where;

				String pattern = getOption();
				// The pattern list is joined with 'and', which relies on the where text having
				// already opened the clause.
				if (!pattern.equals("")){
					pattern = " and BillsPatternsGUID" + " in (" + pattern + ")";
					sql += pattern;
				}
			}

			// Daily grouping includes IsInput and IsRecycleBin, so input and deleted bills land in
			// separate rows that the preview can subtract or skip.
			if (isDaily)
				sql += " group by Bills.Date "
						+ " , BillsPatterns.IsInput, Bills.IsRecycleBin, BillsPatterns.GUID, BillsPatterns." + fieldName
						+ " order by Bills.Date"
						+ " , BillsPatterns." + fieldName;
			else
				sql += " order by Bills.Number, Bills.Date"
						+ ", BillsPatterns." + fieldName;


			//****** vat of the items, per day or per bill
			String sql2 = "";
			// sql2 must group by the keys that the preview matches on: date, pattern and recycle
			// flag for daily rows, and bill GUID and pattern otherwise. Its first column is the
			// lookup key. Because it inner joins BillItems, a bill without items yields no VAT
			// row, and the preview then uses 0.
			if (isDaily) {
				if (!billGUID.equals(""))
					sql2 = " select Bills.Date, sum(BillItems.VAT) as VAT, BillsPatterns.GUID as PatternsGUID, Bills.IsRecycleBin "
							+ " from Bills "
							+ " inner join BillItems on BillItems.ParentGUID = Bills.GUID "
							+ " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID "
							+ " where Bills.GUID = '" + billGUID + "'" ;
				else {
					sql2 = " select Bills.Date, sum(BillItems.VAT) as VAT, BillsPatterns.GUID as PatternsGUID, Bills.IsRecycleBin from Bills "
							+ " inner join BillItems on BillItems.ParentGUID = Bills.GUID " +
							" inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID ";

					sql2 += where;

					String pattern= getOption();
					if (!pattern.equals("")){
						pattern = " and BillsPatternsGUID" + " in (" + pattern + ")" ;
						sql2 += pattern;
					}
				}

				// The store filter is appended after either branch, so it also narrows the
				// single-bill case.
				if (!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql2 += " and (Bills.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";

				sql2 += " group by Bills.Date, BillsPatterns.GUID, Bills.IsRecycleBin ";

			} else {
				if (!billGUID.equals(""))
					sql2 = " select Bills.GUID, sum(BillItems.VAT) as VAT, BillsPatterns.GUID as PatternsGUID from Bills "
						+ " inner join BillItems on BillItems.ParentGUID = Bills.GUID "
						+ " inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID "
						+ " where Bills.GUID = '" + billGUID + "'" ;
				else {
					sql2 = " select Bills.GUID, sum(BillItems.VAT) as VAT, BillsPatterns.GUID as PatternsGUID from Bills "
							+ " inner join BillItems on BillItems.ParentGUID = Bills.GUID " +
							" inner join BillsPatterns on BillsPatterns.Guid = Bills.BillsPatternsGUID ";

					sql2 += where;

					String pattern= getOption();
					if (!pattern.equals("")){
						pattern = " and BillsPatternsGUID" + " in (" + pattern + ")" ;
						sql2 += pattern;
					}
				}
				if (!storeGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql2 += " and (Bills.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";

				sql2 += " group by Bills.GUID, BillsPatterns.GUID ";
			}

			//**** report
			Intent intent;
			// TaxBillPreview reads isShowDaily back from these extras, and the flag must agree
			// with how sql and sql2 were grouped.
			intent = new Intent(TaxBillReport.this, TaxBillPreview.class);
			intent.putExtra("title", Global.getLang(R.string.vat_preview) + label);
			intent.putExtra("date", Global.getDateReport(startDate, endDate));
			intent.putExtra("currency", "");
			intent.putExtra("sql", sql);
			intent.putExtra("sql2", sql2);
			intent.putExtra("isShowDaily", isDaily);
			TaxBillReport.this.startActivity(intent);

		} catch (Exception ex) {
			// Any failure while building the queries is logged as Acc307, and no preview is
			// started.
			Global.addError("Acc307", ex);
		}
	}
}
