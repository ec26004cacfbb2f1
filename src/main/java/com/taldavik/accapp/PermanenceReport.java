/*
 * Report screen that takes a date range, an employee and a user, builds the SQL for attendance
 * punches and opens PermanencePreview with it. reloadColumn declares 14 columns whose order
 * matches the column indexes PermanencePreview uses. The query selects the same fields in the same
 * order and leaves TimeBegin, TimeEnd, Hours and Balance empty for the preview to fill. Results
 * are ordered by employee name and punch time, which the preview's pairing of start and end
 * punches depends on.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;

import com.taldavik.acclib.EmployeesEdit;

public class PermanenceReport extends GeneralReport {
    private EmployeesEdit editEmployees;


    public int getTitleID() {
        return R.string.permanence_report;
    }

    public int getLayoutID() {
        // Sets optionSaveGUID as a side effect of returning the layout.
        optionSaveGUID = "permanence_report";
        return R.layout.permanence_report;
    }

    public void startReport(View v) {
        super.startReport(v);

        // The employee picker is bound after super.startReport, and clickOK reads it later.
        editEmployees = (EmployeesEdit) v.findViewById(R.id.editEmployees);
        editEmployees.execute(this);
    }

    public void reloadColumn()
    {
        super.reloadColumn();

      startColumn(14);

        addColumnStr(1, "Number", R.string.number).isView = false;
        addColumnStr(1.5, "Name", R.string.employee);

        addColumnGuid("Date");
        addColumnGuid("DateTime");

        addColumnTime(1.5, "TimeBegin", R.string.start_time);
        addColumnTime(1.5, "TimeEnd", R.string.end_time);

        addColumnTime(1, "Hours", R.string.working_hours);
        addColumnTime(1, "HoursDay", R.string.required);

        addColumnStr(1, "Balance", R.string.balance);
        addColumnGuid("HoursMonth");
        addColumnGuid("IsSystem24Hours");
        addColumnGuid("PermanenceGUID");
        addColumnGuid("EmployeeGUID");
        addColumnGuid("AccountGUID");
    }

    public void clickOK(boolean isQuery) {
        super.clickOK(isQuery);

        try {

            String date1 = editStartDate.getDate();
            String date2 = editEndDate.getDateEnd();
            String eGUID = editEmployees.getGUID();
            String uGUID = editUsers.getGUID();

            String eName = "";

            // The employee name, preceded by ": ", is added to the preview title only when the
            // picked GUID differs from the constant.
            if (!eGUID.equals("00000000-0000-0000-0000-000000000000"))
                eName = editEmployees.getName();

            if (!eName.equals(""))
                eName = ": "+ eName;


            String criteria = "";

            criteria += " where Permanences.Date >= '" + date1 + "' ";
            criteria += " and Permanences.Date <= '" + date2 + "' ";

            if (!eGUID.equals("00000000-0000-0000-0000-000000000000"))
                criteria += " and EmployeeGUID = '" + eGUID + "' ";

            String query = "";
            // HoursMonth is 30 times the shift's daily hours, e.g. 8 hours gives 240; Coalesce
            // turns a missing shift value into 0.
            query += " select Permanences.Number, Employees.Name as Name, Permanences.Date, Permanences.DateTime, '' as TimeBegin, '' as TimeEnd, '' as Hours, Coalesce(Shifts.NumberHours , 0) as HoursDay, '' as Balance, Coalesce(Shifts.NumberHours * 30 , 0) as HoursMonth, Coalesce(Shifts.IsSystem24Hours , 0) as IsSystem24Hours, Permanences.GUID as PermanenceGUID, EmployeeGUID, Employees.AccountGUID ";
            query += " from Permanences ";
            query += " inner join Employees on Employees.GUID = EmployeeGUID ";
            query += " inner join SalarySystems on SalarySystems.GUID = SalarySystemGUID ";
            query += " inner join Shifts on Shifts.GUID = ShiftGUID";

            // The user filter is added to criteria after the select text is started but before
            // criteria is appended, so it still lands in the where clause.
            if (!uGUID.equals("00000000-0000-0000-0000-000000000000"))
                criteria += " and Permanences.UserGUID = '" + uGUID + "' ";

            query += criteria;

            query += " order by Employees.Name, Permanences.DateTime";

            Intent intent = new Intent(this, PermanencePreview.class);

            intent.putExtra("title",Global.getLang(R.string.permanence_preview)+ eName);
            intent.putExtra("date", Global.getDateReport(date1, date2));
            intent.putExtra("currency", "");
            intent.putExtra("sql", query);
            startActivity(intent);
        } catch (Exception ex) {
            Global.addError("Acc239", ex);
        }

    }

}
