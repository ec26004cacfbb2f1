/*
 * Builds a sales-by-material report over POS bills and hands it to a preview screen. startReport
 * finds the filter widgets in the layout, sets their defaults, restores two checkbox states and
 * hides panels that the current app mode does not use. reloadColumn defines 21 report columns
 * whose names and order match the aliases of the SELECT that clickOK builds. clickOK reads every
 * filter and assembles one SQL string that sums quantities, discounts, extras, totals and VAT per
 * material and unit. It passes that SQL to MaterialsPosPreview in an Intent. The widget fields are
 * assigned only in startReport, so clickOK depends on startReport having run first.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.TablesEdit;
import com.taldavik.acclib.TimeEdit;
import com.taldavik.acclib.WaitersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/**
 * 
 *Materials Pos Report
 */
public class MaterialsPosReport extends GeneralReport {

	@Override
	public int getTitleID() {
		return R.string.materials_report;
	}

	// ----------------------------------------------------------------------------------------------------------

	private TimeEdit editStartTime;
	private TimeEdit editEndTime;
	private ArbDBEditText editBillNum;
	private TablesEdit editTables;
	private CustomersEdit editCustomers;
	private WaitersEdit editWaiters;
	private GroupsEdit editGroups;
	private MaterialsEdit editMaterials;
	private PartsEdit editParts;
	private PosPatternsEdit editPatterns;
	private StateBillSpinner spinnerState;
	private CheckBox checkShowIntegratedBills;
	private CheckBox checkShowDaily;
	private CheckBox checkDetailsBill;
	private CheckBox checkShowCanceledMaterial;
	private CheckBox checkNotShowDeleted;

	@Override
	public int getLayoutID() {
		// optionSaveGUID is set as a side effect here, before the layout is inflated, so the base
		// class has the key ready when it needs it.
		optionSaveGUID = "materials_report";
		return R.layout.materials_report;
	}

	@Override
	public void startReport(View view) {
		super.startReport(view);
		// The start and end times default to 00:00 and 23:59. clickOK combines them with the
		// inherited date pickers, so the default range covers the whole of each selected day.
		editStartTime = (TimeEdit) view.findViewById(R.id.editStartTime);
		editStartTime.execute(this);
		editStartTime.setTime(0, 0);
		editEndTime = (TimeEdit) view.findViewById(R.id.editEndTime);
		editEndTime.execute(this);
		editEndTime.setTime(23, 59);
		editBillNum = (ArbDBEditText) view.findViewById(R.id.editBillNum);
		editTables = (TablesEdit) view.findViewById(R.id.editTables);
		editTables.execute(this);
		editCustomers = (CustomersEdit) view.findViewById(R.id.editCustomers);
		editCustomers.execute(this);
		// The customer picker gets an extra restriction from addWherePos after execute has bound
		// it to this screen.
		editCustomers.addWherePos();
		editWaiters = (WaitersEdit) view.findViewById(R.id.editWaiters);
		editWaiters.execute(this);
		editGroups = (GroupsEdit) view.findViewById(R.id.editGroups);
		editGroups.execute(this);
		editMaterials = (MaterialsEdit) view.findViewById(R.id.editMaterials);
		editMaterials.execute(this);
		editParts = (PartsEdit) view.findViewById(R.id.editParts);
		editParts.execute(this);

		editPatterns = (PosPatternsEdit) view.findViewById(R.id.editPatterns);
		editPatterns.execute(this);
		// setDefaultReport runs after execute, so the picker is bound before its default pattern
		// is applied.
		editPatterns.setDefaultReport();

		spinnerState = (StateBillSpinner) view.findViewById(R.id.spinnerState);
		// The state spinner's index is read later in clickOK as state + 1, so index 0 applies no
		// state filter.
		spinnerState.execute(this, true);

		checkShowIntegratedBills = (CheckBox) view.findViewById(R.id.checkShowIntegratedBills);
		checkShowDaily = (CheckBox) view.findViewById(R.id.checkShowDaily);
		checkShowCanceledMaterial = (CheckBox) view.findViewById(R.id.checkShowCanceledMaterial);
		checkNotShowDeleted = (CheckBox) view.findViewById(R.id.checkNotShowDeleted);
		checkDetailsBill = (CheckBox) view.findViewById(R.id.checkDetailsBill);
		checkDetailsBill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDetailsBill();
			}
		});
		// The query lists groups with IsView = 1, ordered by Ord and then by localized name, and
		// feeds startOption. The groups chosen there come back through getOption in clickOK as an
		// extra group filter.
		String temp = " select"//
				+ " GUID, "//
				+ Global.getFieldName() + " as Name"//
				+ " from Groups " //
				+ " where IsView = 1  order by Ord, " + Global.getFieldName();
		startOption(Global.conSync(), temp, R.string.groups);
		// The setting key is the report title, an underscore and the checkbox's visible label
		// text, so renaming the label starts from a new key. The current checked state serves as
		// the default when nothing was stored.
		checkDetailsBill.setChecked(Setting.getBool(title + "_"
				+ checkDetailsBill.getText().toString(), checkDetailsBill.isChecked()));
		checkShowDaily.setChecked(Setting.getBool(
				title + "_" + checkShowDaily.getText().toString(), checkShowDaily.isChecked()));
		// This runs after both checkboxes are restored, so it sees the saved state rather than the
		// layout default.
		changeDetailsBill();

		// Outside restaurant mode the table, waiter and parts panels are hidden. The fields still
		// exist, so clickOK keeps reading them.
		if (!Setting.isPosRestaurant()) {

			view.findViewById(R.id.layoutRestaurant).setVisibility(View.GONE);
			view.findViewById(R.id.layoutParts).setVisibility(View.GONE);
		}
		// SmartPos hides a larger set of panels. The related columns are also suppressed in
		// reloadColumn for this mode.
		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
			view.findViewById(R.id.layoutCustomer).setVisibility(View.GONE);
			view.findViewById(R.id.layoutState).setVisibility(View.GONE);
			view.findViewById(R.id.layoutWaiter).setVisibility(View.GONE);
			view.findViewById(R.id.layoutTable).setVisibility(View.GONE);
			view.findViewById(R.id.layoutParts).setVisibility(View.GONE);
			view.findViewById(R.id.layoutUsers).setVisibility(View.GONE);
			view.findViewById(R.id.layoutPatterns).setVisibility(View.GONE);
			view.findViewById(R.id.layoutShowIntegratedBills).setVisibility(View.GONE);
			view.findViewById(R.id.layoutShowCanceledMaterial).setVisibility(View.GONE);
		}
	}

	@Override
	public void setEndHistory() {
		super.setEndHistory();
		// The material picker is preset only when cardHoldGUID is not the all-zero GUID.
		if (!cardHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
			editMaterials.setGUID(cardHoldGUID);
		}
	}

	@Override
	public void reloadColumn() {
		super.reloadColumn();
		// The count of 21 matches the columns added below. Each mode branch adds the same number,
		// so the count holds in every mode. The names must match the SQL aliases, because clickOK
		// looks columns up with getColumn.
		startColumn(21);

		addColumnStr(1, "Number", R.string.bill_number);
		addColumnStr(1, "NumberDay", R.string.no_daily);
		addColumnDate(2, "Date", R.string.acc_date);
		addColumnStr(2, "CustomerName", R.string.customer);
		// Table and waiter get visible columns only in restaurant mode outside SmartPos. Otherwise
		// they stay as hidden GUID columns, so the column positions still line up with the SELECT.
		if (Setting.isPosRestaurant() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos) {
			addColumnStr(1, "TableName", R.string.table);
			addColumnStr(1, "HostName", R.string.waiter);
		} else {
			addColumnGuid("TableName");
			addColumnGuid("HostName");
		}
		// info
		addColumnStr(1.5, "Code", R.string.material_code).isView = false;
		addColumnStr(2, "Name", R.string.material);
		addColumnQty(1, "Qty", R.string.qty);
		addColumnPrice(1, "Price", R.string.price);
		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
			addColumnGuid("Disc");
			addColumnGuid("Extra");
			addColumnPrice(1, "Total", R.string.total);
			addColumnPrice(1, "VAT", R.string.vat).isView = false;
			addColumnPrice(1, "VATRate", R.string.vat_rate).isView = false;
			addColumnGuid("Unity");
			addColumnGuid("UserEditor");
			addColumnGuid("UserName");
		} else {
			addColumnPrice(1, "Disc", R.string.discount).isView = false;
			addColumnPrice(1, "Extra", R.string.acc_extra).isView = false;
			addColumnPrice(1, "Total", R.string.total);
			addColumnPrice(1, "VAT", R.string.vat).isView = false;
			addColumnPrice(1, "VATRate", R.string.vat_rate).isView = false;
			// With fewer than 2 units shown, the unit column is kept only as a hidden GUID column.
			if (Setting.showUnityCount() < 2) {
				addColumnGuid("Unity");
			} else {
				addColumnStr(1, "Unity", R.string.unity).isView = false;
			}
			addColumnStr(1, "UserEditor", R.string.distributor).isView = false;
			addColumnStr(1, "UserName", R.string.user).isView = false;
		}

		// guid
		addColumnGuid("MaterialGUID");
		addColumnGuid("PosGUID");
		addColumnGuid("Fact");
	}

	@Override
	public void clickOK(boolean lang) {
		super.clickOK(lang);
		try {
			boolean showIntegratedBills = checkShowIntegratedBills.isChecked();
			boolean showDaily = checkShowDaily.isChecked();
			boolean detailsBill = checkDetailsBill.isChecked();
			boolean showCanceledMaterial = checkShowCanceledMaterial.isChecked();
			boolean notShowDeleted = checkNotShowDeleted.isChecked();
			CheckBox partUsers = getCheckBoxPart(Global.getLang(R.string.user));
			CheckBox partDistributer = getCheckBoxPart(Global.getLang(R.string.distributor));
			// Users are included if either part checkbox is missing, or if either one is checked.
			// Only when both exist and both are unchecked are the user joins and columns left out.
			boolean showUsers = partUsers == null || partDistributer == null || partUsers.isChecked() || partDistributer.isChecked();
			// In summary mode the bill-level columns are hidden. Date stays visible if daily mode
			// is on. ReportPreview.setColumn then receives the adjusted column set.
			if (!detailsBill) {
				getColumn("Number").isView = false;
				getColumn("NumberDay").isView = false;
				if (!showDaily)
					getColumn("Date").isView = false;
				getColumn("CustomerName").isView = false;
				getColumn("TableName").isView = false;
				getColumn("HostName").isView = false;
				ReportPreview.setColumn(colReport);
			}
			// The VATRate column's visibility, as set in reloadColumn or by the user, decides
			// whether the query groups by VAT rate.
			boolean showVATCelsius = getColumn("VATRate").isView;
			String nameCustomer = Global.getFieldName();
			if (lang)
				nameCustomer = Global.getFieldLatinName();
			// пошук
			int billNum = editBillNum.getInt();
			String startDate = editStartTime.getDateTimeStart(editStartDate.getDate());
			String endDate = editEndTime.getDateTimeEnd(editEndDate.getDateEnd());
			String tableGuid = editTables.getGUID();
			String customerGuid = editCustomers.getGUID();
			String groupGuid = editGroups.getReportGUID();
			String materialGuid = editMaterials.getGUID();
			String partGuid = editParts.getGUID();
			String patternGuid = editPatterns.getGUID();
			String userGuid = editUsers.getGUID();
			int select_state = spinnerState.getIndex();
			String waiterGUID = editWaiters.getGUID();
			// ------
			String filter = "";
			// The title suffix uses the first selected filter in this order: customer, then group,
			// then material. A customer filter hides a group or material name.
			if (!customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
				filter = editCustomers.getName();
			} else if (!groupGuid.equals("00000000-0000-0000-0000-000000000000")) {
				filter = editGroups.getName();
			} else if (!materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
				filter = editMaterials.getName();
			}
			if (!filter.equals("")) {
				filter = ": " + filter;
			}
			boolean isWin = isUseReportWin;

			// -----------------
			String temp = "";
			// Detail mode selects the bill number, date and party names. Otherwise empty strings
			// stand in for those columns, keeping the same column count and aliases. With
			// showDaily, the real Date is kept so that rows split per day.
			if (detailsBill) {
				temp += " select ";
				temp += " Pos.Number, Pos.NumberDay, Pos.Date, ";//
				temp += " Coalesce(Customers." + nameCustomer + ", '') as CustomerName,";
				temp += " Coalesce(Tables." + nameCustomer + ", '') as TableName,";
				temp += " Coalesce(Hosts." + nameCustomer + ", '') as HostName, ";
			} else {
				if (showDaily) {
					temp += " select ";
					temp += " '' as Number, '' as NumberDay, Pos.Date, '' as CustomerName, '' as TableName, '' as HostName, ";
				} else {
					temp += " select ";
					temp += " '' as Number, '' as NumberDay, '' as Date, '' as CustomerName, '' as TableName, '' as HostName, ";
				}
			}

			temp += " Materials.Code,";//
			temp += " Materials." + nameCustomer + " as Name ";
			// кількість
			temp += " , sum(( ";
			// Qty is converted to the base unit by dividing by the factor of the unit used on the
			// line. Unity 1 to 4 map to Unit2Fact to Unit5Fact, and any other value uses 1. For
			// example, Unity 2 with Unit3Fact = 12 and Qty 24 gives 2.
			temp += "  PosItems.Qty / ";
			temp += "   Case PosItems.Unity ";
			temp += "     When 4 then Materials.Unit5Fact ";
			temp += "     When 3 then Materials.Unit4Fact ";
			temp += "     When 2 then Materials.Unit3Fact ";
			temp += "     When 1 then Materials.Unit2Fact ";
			temp += "     else 1 ";
			temp += "   end)" + Global.getTypeMerge() + ") as Qty ";
			// ціна
			temp += " , 0 as Price ";
			// знижка
			temp += " ,sum(PosItems.Disc" + Global.getTypeMerge() + ") as Disc ";
			// набавка
			temp += " ,sum(PosItems.Extra" + Global.getTypeMerge() + ") as Extra ";
			// сума
			temp += " , sum( ";
			// Each line's total is its converted quantity times its price, summed per group. For
			// example, 24 / 12 * 5.0 gives 10.0.
			temp += "  (PosItems.Qty / ";
			temp += "   Case PosItems.Unity ";
			temp += "     When 4 then Materials.Unit5Fact ";
			temp += "     When 3 then Materials.Unit4Fact ";
			temp += "     When 2 then Materials.Unit3Fact ";
			temp += "     When 1 then Materials.Unit2Fact ";
			temp += "     else 1 ";
			temp += "   end) * PosItems.Price" + Global.getTypeMerge() + ") as Total ";
			// ПДВ 
			temp += " ,sum(PosItems.VAT) as VAT ";
			// ПДВ%
			if (showVATCelsius) {
				// The VAT rate is selected only when it is also added to the GROUP BY below, so
				// rows then split by rate.
				temp += " , PosItems.VATCelsius as VATRate ";
			} else {
				temp += " , 0 as VATRate ";
			}
			// одиниця міри
			temp += " , Case PosItems.Unity ";
			temp += "     When 4 then Materials.Unit5 ";
			temp += "     When 3 then Materials.Unit4 ";
			temp += "     When 2 then Materials.Unit3 ";
			temp += "     When 1 then Materials.Unit2 ";
			temp += "     else Materials.Unity ";
			temp += "   end as Unity ";

			// The UserEditor and UserName columns are selected only when showUsers is true. The
			// matching joins and GROUP BY entries below follow the same flag, and all three must
			// stay in step.
			if (showUsers) {
				temp += " , Coalesce(Editor." + nameCustomer + ", '') as UserEditor ";
				temp += " , Coalesce(Users." + nameCustomer + ", '') as UserName ";
			} else {
				temp += " , '' as UserEditor ";
				temp += " , '' as UserName ";
			}
			// guid
			temp += " , Materials.GUID as MaterialGUID ";
			if (detailsBill) {
				temp += " , Pos.GUID as PosGUID ";
			} else {
				// In summary mode PosGUID is a constant, so rows carry no link to a single bill.
				temp += " , '00000000-0000-0000-0000-000000000000' as PosGUID ";
			}
			// коефіцієнт к
			temp += ",Case PosItems.Unity   When 4 then Materials.Unit5Fact         When 3 then Materials.Unit4Fact         When 2 then Materials.Unit3Fact         When 1 then Materials.Unit2Fact         else 1      end as Fact ";
			temp += " from PosItems ";
			//
			temp += " inner join Pos on Pos.Guid = PosItems.ParentGUID ";
			temp += " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID ";
			temp += " inner join Materials on Materials.Guid = PosItems.MaterialGUID ";
			//
			temp += " left join Customers on Customers.Guid = Pos.CustomerGUID ";
			temp += " left join Tables on Tables.Guid = Pos.TableGUID ";
			temp += " left join Hosts on Hosts.Guid = Pos.HostGUID ";
			//
			if (showUsers) {
				temp += " left join Users on Users.Guid = PosItems.UserGUID ";
				temp += " left join Users as Editor on Editor.Guid = Pos.EditorGUID ";
			}
			// where від і до
			temp += " where Pos.DateTime >= '" + startDate + "'";
			temp += " and Pos.DateTime <= '" + endDate + "'";
			// стіл, клієнт
			{
				if (!tableGuid.equals("00000000-0000-0000-0000-000000000000")) {
					temp += " and Pos.TableGUID = '" + tableGuid + "'";
				}
				if (!customerGuid.equals("00000000-0000-0000-0000-000000000000")) {
					temp += " and Pos.CustomerGUID = '" + customerGuid + "'";
				}
			}
			// група матеріалів, товар
			if (!groupGuid.equals("00000000-0000-0000-0000-000000000000")) {
				// The group filter uses the list from Global.getParentGroup rather than a single
				// GUID.
				temp += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGuid) + ")) ";
			}
			if (!partGuid.equals("00000000-0000-0000-0000-000000000000")) {
				temp += " and Materials.PartGUID = '" + partGuid + "' ";
			}
			if (!materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
				temp += " and PosItems.MaterialGUID = '" + materialGuid + "'";
			}
			// користувач
			if (!userGuid.equals("00000000-0000-0000-0000-000000000000")) {
				temp += " and (Pos.UserGUID = '" + userGuid + "'";
				temp += " or Pos.EditorGUID = '" + userGuid + "')";
			}
			// офіціант
			if (!waiterGUID.equals("00000000-0000-0000-0000-000000000000")) {
				temp += " and Pos.HostGUID = '" + waiterGUID + "' ";
			}
			// паттерн
			if (!patternGuid.equals("00000000-0000-0000-0000-000000000000")) {
				temp += " and Pos.PosPatternsGUID = '" + patternGuid + "' ";
			}
			// getReportGUID on the pattern picker appends its own condition on Pos, after the
			// explicit pattern filter.
			temp += editPatterns.getReportGUID("Pos");
			// стан чека
			if (select_state > 0) {
				// The spinner index is offset by one. For example, index 4 filters StateBill = 3.
				temp += " and Pos.StateBill = " + Integer.toString(select_state - 1);
			}
			// додаткові опції
			if (billNum != 0) {
				temp += " and Pos.Number = " + Integer.toString(billNum);
			}
			// Unless integrated bills are requested, only bills with IsExport = 0 are included.
			if (!showIntegratedBills) {
				temp += " and Pos.IsExport = 0 ";
			}
			// With this option only lines with negative quantity remain.
			if (showCanceledMaterial) {
				temp += " and (PosItems.Qty < 0) ";
			}
			// StateBill 3 is excluded unless the spinner has already selected state 3, which is
			// index 4. Without that check the two conditions would cancel out and return no rows.
			if (notShowDeleted && (select_state - 1) != 3) {
				temp += " and (Pos.StateBill <> " + Integer.toString(3) + ") ";
			}
			// --------фільтр після предпросмотра
			String sGroupGUID = getOption();
			if (!sGroupGUID.equals("")) {
				temp += " and Materials.GroupGUID in (" + sGroupGUID + ")";
			}
			// Distribution mode always limits the report to bills the current user created or
			// edited, on top of any user filter.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
				temp += " and (Pos.UserGUID = '" + Global.userGUID + "'";
				temp += " or Pos.EditorGUID = '" + Global.userGUID + "') ";
			}
			// ----------
			temp += " group by Materials.Code, PosItems.Unity, Materials." + nameCustomer + ", Materials.GUID ";
			temp += " , Case PosItems.Unity ";
			temp += "     When 4 then Materials.Unit5 ";
			temp += "     When 3 then Materials.Unit4 ";
			temp += "     When 2 then Materials.Unit3 ";
			temp += "     When 1 then Materials.Unit2 ";
			temp += "     else Materials.Unity ";
			temp += "   end  ";
			// дод коеф ОВ
			temp += " , Case PosItems.Unity ";
			temp += "     When 4 then Materials.Unit5Fact ";
			temp += "     When 3 then Materials.Unit4Fact ";
			temp += "     When 2 then Materials.Unit3Fact ";
			temp += "     When 1 then Materials.Unit2Fact ";
			temp += "     else 1 ";
			temp += "   end  ";

			// дод користувачі
			if (showUsers) {
				temp += " , Users." + nameCustomer;
				temp += " , Editor." + nameCustomer;
			}
			if (showVATCelsius) {
				temp += " , PosItems.VATCelsius ";
			}
			// дод дата зведеного
			if (detailsBill) {
				temp += ", Pos.GUID, Pos.Number, Pos.NumberDay, Pos.Date, Customers." + nameCustomer;
				temp += ", Tables." + nameCustomer + ", Hosts." + nameCustomer + " ";
			} else if (showDaily) {
				temp += ", Pos.Date ";
			}
			// ---------сортування при відображенні
			if (detailsBill) {
				temp += " order by Pos.Number, Pos.NumberDay, Pos.Date, Materials." + nameCustomer;
			} else {
				temp += " order by Materials." + nameCustomer;
			}
			// ----------
			Intent intent = new Intent(this, MaterialsPosPreview.class);
			intent.putExtra("title", Global.getLang(R.string.materials_preview) + filter);
			intent.putExtra("date", Global.getDateReport(startDate, endDate));
			intent.putExtra("currency", "");
			intent.putExtra("sql", temp);
			startActivity(intent);
			// --------------------------
			Setting.setBool(title + "_" + checkDetailsBill.getText().toString(), checkDetailsBill.isChecked());
			Setting.setBool(title + "_" + checkShowDaily.getText().toString(), checkShowDaily.isChecked());
		} catch (Exception ex) {
			// Any failure while building or launching the report is logged under this code rather
			// than propagated.
			Global.addError("Acc289", ex);
		}
	}

	private void changeDetailsBill() {
	}

}
