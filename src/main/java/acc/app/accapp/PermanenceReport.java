/*
 * Report screen for permanence records. addColumns declares grid columns whose keys match the
 * aliases selected in runReport. runReport turns the date range and the employee and user pickers
 * into a SQL query and opens PermanencePreview with it. startReport must run first, because it
 * binds employeesEdit, which runReport reads.
 */
package acc.app.accapp;

import common.BaseReport;

import acc.app.acclib.EmployeesEdit;

import android.content.Intent;
import android.view.View;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class PermanenceReport extends BaseReport {

	public EmployeesEdit employeesEdit;

	@Override
	public final int getLayoutId() {
		// reportName is set here as a side effect, so it is filled whenever the layout id is asked
		// for.
		reportName = "permanence_report";
		return R.layout.permanence_report;
	}

	@Override
	public final int getTitleId() {
		return R.string.permanence_report;
	}

	@Override
	public final void addColumns() {
		addColumn(1.0, R.string.number, "Number").enabled = false;
		addColumn(1.5, R.string.employee, "Name");
		// Hidden columns hold query values the grid does not show, such as the record, employee
		// and account GUIDs.
		addHiddenColumn("Date");
		addHiddenColumn("DateTime");
		addTextColumn(1.5, R.string.start_time, "TimeBegin");
		addTextColumn(1.5, R.string.end_time, "TimeEnd");
		addTextColumn(1.0, R.string.working_hours, "Hours");
		addTextColumn(1.0, R.string.required, "HoursDay");
		addColumn(1.0, R.string.balance, "Balance");

		addHiddenColumn("HoursMonth");
		addHiddenColumn("IsSystem24Hours");
		addHiddenColumn("PermanenceGUID");
		addHiddenColumn("EmployeeGUID");
		addHiddenColumn("AccountGUID");
	}

	@Override
	public final void runReport(boolean fullScreen) {
		super.runReport(fullScreen);

		try {

			String dateFrom = editDateFrom.getDate();
			String dateTo = editDateTo.getDateEnd();
			String empGuid = employeesEdit.getGUID();
			String userGuid = editUsers.getGUID();

			// If the employee GUID is the all-zero GUID, the label stays empty; otherwise it
			// becomes ": " followed by the employee name.
			String searchReport = empGuid.equals("00000000-0000-0000-0000-000000000000") ? "" : employeesEdit.getName();
			if (!searchReport.equals(""))
				searchReport = ": " + searchReport;

			// Both date bounds are inclusive. The employee filter, and later the user filter, are
			// appended only when their GUID differs from the all-zero GUID.
			String sql = " where Permanences.Date >= '" + dateFrom + "' ";
			sql += " and Permanences.Date <= '" + dateTo + "' ";
			if (!empGuid.equals("00000000-0000-0000-0000-000000000000"))
				sql += " and EmployeeGUID = '" + empGuid + "' ";

			// The inner joins drop records that have no matching employee, salary system or shift.
			// Coalesce turns a null shift value into 0. HoursMonth is daily hours times 30, so 8
			// hours gives 240.
			String sql2 = " select Permanences.Number, Employees.Name as Name"
					+ ", Permanences.Date, Permanences.DateTime"
					+ ", '' as TimeBegin, '' as TimeEnd, '' as Hours"
					+ ", Coalesce(Shifts.NumberHours , 0) as HoursDay"
					+ ", '' as Balance"
					+ ", Coalesce(Shifts.NumberHours * 30 , 0) as HoursMonth"
					+ ", Coalesce(Shifts.IsSystem24Hours , 0) as IsSystem24Hours"
					+ ", Permanences.GUID as PermanenceGUID, EmployeeGUID, Employees.AccountGUID from Permanences "
					+ " inner join Employees on Employees.GUID = EmployeeGUID "
					+ " inner join SalarySystems on SalarySystems.GUID = SalarySystemGUID "
					+ " inner join Shifts on Shifts.GUID = ShiftGUID "
					+ (!userGuid.equals("00000000-0000-0000-0000-000000000000") ? sql + " and Permanences.UserGUID = '" + userGuid + "' "
					: sql);

			// Rows are grouped by employee name and ordered by time within each employee.
			String sql3 = sql2 + " order by Employees.Name, Permanences.DateTime ";

			Intent i = new Intent(this, PermanencePreview.class);
			// عنوان التقرير
			i.putExtra("typeReport", getLang(R.string.permanence_preview));
			i.putExtra("dateFrom", dateFrom);
			i.putExtra("dateTo", dateTo);
			i.putExtra("currencyReport", "");
			i.putExtra("searchReport", searchReport);
			i.putExtra("sql", sql3);

			startActivity(i);

		} catch (Exception ex) {
			ArbGlobal.addError("Acc239", ex);
		}
	}

	@Override
	public void startReport(View v) {
		super.startReport(v);
		employeesEdit = (EmployeesEdit) v.findViewById(R.id.editEmployees);
		employeesEdit.setActivity(this);
	}

}
