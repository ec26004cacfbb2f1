/*
 * Filter screen for the reviews report. startReport binds the start and end date, patient and user
 * editors, and must run before clickOK, which reads them. reloadColumn declares the seven output
 * columns, whose names match the aliases selected in clickOK's SQL. clickOK builds a query over
 * Reviews joined to Patients and Users, restricted to the date range and optionally to one patient
 * and user, and passes it with title and date text to ReportPreview.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.PatientsEdit;
import com.taldavik.acclib.UsersEdit;

public class ReviewsReport extends GeneralReport {
	private CalendarEdit editStartDate;
	private CalendarEdit editEndDate;
	private PatientsEdit editPatients;
	private UsersEdit editUsers;


	@Override
	public int getTitleID() {
		return R.string.reviews_report;
	}

	/**
	 * Besides the layout id, sets optionSaveGUID, the key under which the screen's options are
	 * stored.
	 */
	@Override
	public int getLayoutID() {
		optionSaveGUID = "revisions_report";
		return R.layout.reviews_report;
	}

	@Override
	public void startReport(View view) {
		super.startReport(view);

		try {
			editStartDate = (CalendarEdit) view.findViewById(R.id.editStartDate);
			editStartDate.execute(this);
			// Only the start editor is moved to its report-year starting value; the end editor
			// keeps its own default.
			editStartDate.startYearReport();
			editEndDate = (CalendarEdit) view.findViewById(R.id.editEndDate);
			editEndDate.execute(this);
			editPatients = (PatientsEdit) view.findViewById(R.id.editPatients);
			editPatients.execute(this);
			editUsers = (UsersEdit) view.findViewById(R.id.editUsers);
			editUsers.execute(this);
		} catch (Exception e) {
			Global.addError("Acc155", e);
		}
	}

	@Override
	public void reloadColumn() {
		super.reloadColumn();

		// The first argument is each column's relative width. The patient column gets 2 units
		// against 1 for the rest, 8 in total.
		startColumn(7);
		addColumnStr(2, "PatientName", R.string.patient);
		addColumnDate(1, "Date", R.string.acc_date);
		addColumnStr(1, "Price", R.string.price);
		addColumnStr(1, "Malady", R.string.malady);
		addColumnStr(1, "Treatment", R.string.treatment);
		addColumnStr(1, "Drug", R.string.drug);
		addColumnStr(1, "UserName", R.string.user);
	}

	@Override
	public void clickOK(boolean isExcel) {
		super.clickOK(isExcel);		
		try {
			// Excel export selects the Latin name field of patients and users instead of the
			// default name field.
			String name = Global.getFieldName();
			if (isExcel)
				name = Global.getFieldLatinName();

			// Despite the variable names, these hold the inclusive start and end dates of the
			// range.
			String dateYear = editStartDate.getDate();
			String dateMonth = editEndDate.getDateEnd();
			String patientGUID = editPatients.getGUID();
			String userGUID = editUsers.getGUID();

			// Left joins keep reviews whose patient or user row is missing; a missing user name
			// becomes an empty string through Coalesce.
			String s1 = " select Patients." + name
					+ " as PatientName"
					+ ", Reviews.Date"
					+ ", Reviews.Price"
					+ ", Reviews.Malady"
					+ ", Reviews.Treatment"
					+ ", Reviews.Drug"
					+ "  , Coalesce(Users." + name + ", '') as "
					+ "UserName" + "  from Reviews"
					+ "  left join Patients on Patients.Guid = Reviews.PatientGUID"
					+ "  left join Users on Users.Guid = Reviews.UserGUID ";
			String s2 = " where Reviews.Date >= '" + dateYear + "' ";
			String s3 = s2 + " and Reviews.Date <= '" + dateMonth + "'";
			// The patient and user conditions are added only when each editor's GUID differs from
			// this fixed value.
			if (patientGUID.equals("00000000-0000-0000-0000-000000000000") == false)
				s3 = s3 + " and Reviews.PatientGUID = '" + patientGUID + "' ";
			if (userGUID.equals("00000000-0000-0000-0000-000000000000") == false)
				s3 = s3 + " and Reviews.UserGUID = '" + userGUID + "' ";
			String s4 = s1 + s3 + " order by Reviews.Date ";

			// ReportPreview receives the finished SQL plus display texts; the currency line is
			// left empty.
			Intent intent = new Intent(this, ReportPreview.class);
			intent.putExtra("title", Global.getLang(R.string.reviews_preview));
			intent.putExtra("date", Global.getDateReport(dateYear, dateMonth));
			intent.putExtra("currency", "");
			intent.putExtra("sql", s4);

			startActivity(intent);
		} catch (Exception e) {
			Global.addError("Acc307", e);
		}
	}

	public void clickCancel(View view) {
		finish();
	}
}
