/*
 * Edits one row of the Appointments table: date, start and end times, state, type, the linked
 * person and a price. In clinic mode the person comes from patients; otherwise it comes from
 * customers and the price row is hidden. In both modes that GUID is written to and read from the
 * PatientGUID column. Changing the start time recomputes the end time, and validate requires the
 * end to fall after the start on the same day. A Date extra fills only the first new record, and
 * leaving the screen refreshes currentAppointments if it is set.
 */
package acc.app.accapp;

import a.AppConstants;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.PatientsEdit;
import acc.app.acclib.TimeEdit;
import acc.app.acclib.TypeAppointmentsEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardAppointments extends BaseCardActivity
{
	/**
	 * Static, so it outlives this card; onBackPressed calls refresh on it when it is not null.
	 */
	public static Appointments currentAppointments;
	public CalendarEdit dateEdit;
	public TimeEdit startTimeEdit,endTimeEdit;
	public ArbDBEditText priceEdit;
	public PatientsEdit patientEdit;
	public CustomersEdit customerEdit;
	public TypeAppointmentsEdit typeEdit;
	public Spinner stateSpinner;
	/**
	 * Holds the Date extra until newRecord uses it, then is emptied so later new records start on
	 * today.
	 */
	public String pendingDate="";
	
	@SuppressWarnings("unchecked")
	@Override
	public final void startSetting() {
		((TextView)findViewById(R.id.textTitle)).setText(AppContext.getLangText(R.string.card_appointments));
		tableName="Appointments";
		initCard("card_appointments",false,false);
        isCodeAuto = false;isNameRequired=false;
		customerEdit=(CustomersEdit)findViewById(R.id.editCustomers);
        customerEdit.labelView = (TextView) findViewById(R.id.textCustomers);
        customerEdit.attach(this);
        patientEdit=(PatientsEdit)findViewById(R.id.editPatients);
        patientEdit.labelView = (TextView) findViewById(R.id.textPatients);
		patientEdit.setup(this);
        // Despite its name, this holds the layout that gets hidden: customers in clinic mode,
        // otherwise patients, where price is also hidden and the type row shown.
        int layoutVisible=R.id.layoutPatients;
        if(AppSettings.isClinicMode())
            layoutVisible=R.id.layoutCustomers;
        else
        {
            findViewById(R.id.layoutPatients).setVisibility(View.GONE);
            findViewById(R.id.layoutType).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutPrice).setVisibility(View.GONE);
        }
		findViewById(layoutVisible).setVisibility(View.GONE);
		stateSpinner=(Spinner)findViewById(R.id.spinnerState);	
		try {
			ArrayAdapter<String> adapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AppConstants.appointmentStates);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			stateSpinner.setAdapter(adapter);
		} catch(Exception e){ArbGlobal.addError("Acc229", e);}
		priceEdit=(ArbDBEditText)findViewById(R.id.editPrice);
		dateEdit=(CalendarEdit)findViewById(R.id.editDate);
		dateEdit.setupCalendar(this);
        startTimeEdit=(TimeEdit)findViewById(R.id.editStartTime);
		startTimeEdit.setupTime(this);
        endTimeEdit=(TimeEdit)findViewById(R.id.editEndTime);
		endTimeEdit.setupTime(this);
		typeEdit=(TypeAppointmentsEdit)findViewById(R.id.editType);
		typeEdit.labelView=(TextView)findViewById(R.id.textType);
		typeEdit.tableName="TypeApp";
		typeEdit.nameField=AppContext.getNameField();
        typeEdit.otherNameField=AppContext.getOtherNameField();
        typeEdit.condition=AppSettings.typeAppointmentsCondition;
		typeEdit.setAllowAdd(false);
		typeEdit.connect(this, AppContext.getDb());
        // Every text change of the start time re-runs syncEndTime, so an end time set by hand is
        // overwritten when the start changes.
        startTimeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                syncEndTime();
            }
        });
        pendingDate=getExtrasStr("Date");
        super.startSetting();
		afterSetting();
	}
	
	@Override
	public final void newRecord(boolean processSerial) {
        super.newRecord(true);try{
        if(!pendingDate.equals(""))
        {dateEdit.setDate(pendingDate);pendingDate="";}
        else
        dateEdit.setToday();
        startTimeEdit.setCurrentTime();
        syncEndTime();
        customerEdit.clear();
        patientEdit.clear();
        typeEdit.setText("");
        priceEdit.setText("");
		stateSpinner.setSelection(0);
        }catch(Exception e){ArbGlobal.addError("Acc183", e);}
	}
	
	@Override
	public final int bindFields(ArbDbStatement stm, int fixedParamIndex) throws SQLException {
		fixedParamIndex++;stm.bindStr(fixedParamIndex,dateEdit.getDate());
        // Start and end times are combined with the card's date into date-times.
        stm.bindDateTime(++fixedParamIndex, startTimeEdit.getDateTime(dateEdit.getDate()));
        stm.bindDateTime(++fixedParamIndex, endTimeEdit.getEndDateTime(dateEdit.getDate()));
        // position of the selected state in the state list, -1 when not found
        int state=-1;
        // A null selection or any other error is logged and leaves state at -1.
        try {
            String selected=stateSpinner.getSelectedItem().toString();
            for(int index=0;index<AppConstants.appointmentStates.length;index++)
                if(AppConstants.appointmentStates[index].equals(selected))
                {state=index;break;}
        } catch(Exception e){ArbGlobal.addError("Acc230", e);}
        stm.bindInt(++fixedParamIndex, state);
        stm.bindGuid(++fixedParamIndex, typeEdit.getGUID());
		// The GUID from whichever picker is shown goes into the PatientGUID column.
		stm.bindGuid(++fixedParamIndex, (AppSettings.isClinicMode() ? patientEdit : customerEdit).getGUID());
		stm.bindDouble(++fixedParamIndex, priceEdit.getDouble());
		return fixedParamIndex;
	}
	
	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		dateEdit.setDate(cr.getDate("Date"));
        startTimeEdit.setDate(cr.getDateTime("StartTime"));
        endTimeEdit.setDate(cr.getDateTime("EndTime"));
		(AppSettings.isClinicMode() ? patientEdit : customerEdit).setGUID(cr.getGuid("PatientGUID"));
		typeEdit.setGUID(cr.getGuid("TypeGUID"));
		// State is used directly as the spinner position, matching the index bindFields stores.
		stateSpinner.setSelection(cr.getInt("State"));
		priceEdit.setText(cr.getStr("Price"));
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_appointments);
		startSetting();
	}
	
	@Override
	public final void addFields() {
		addField("Date");
		addField("StartTime");
        addField("EndTime");
		addField("State");
		addField("TypeGUID");
		addField("PatientGUID");
		addField("Price");
	}
	
	@Override
	public final boolean validate()
	{
        // The code is written back to itself, and the same text is copied into the Latin name
        // field before the time check.
        codeEdit.setText(codeEdit.getStr());
        latinNameEdit.setText(codeEdit.getStr());
        // Hours decide first and minutes only on equal hours: 10:30 to 10:45 passes and 10:30 to
        // 10:30 fails. A start of 23:59, whose end syncEndTime caps at 23:59, fails unless the end
        // is changed.
        boolean allOK = startTimeEdit.getHour() < endTimeEdit.getHour();
        if(!allOK  && startTimeEdit.getHour() == endTimeEdit.getHour())
            allOK=startTimeEdit.getMinute()<endTimeEdit.getMinute();
        if(!allOK)
        {
            AppContext.showMessage(R.string.meg_check_time);
            return false;
        }
        return super.validate();
}
	
	@Override
	public final void onBackPressed() {
		// The activity finishes without calling super.onBackPressed, then refreshes
		// currentAppointments when it is set.
		finish();
		if(currentAppointments!=null)
			currentAppointments.refresh();//for refresh Appointments
	}

    // the end time follows the start time plus the appointment duration, capped at 23:59
    public final void syncEndTime()
    {
        int hour=startTimeEdit.getHour();
        // With a duration of 30, a start of 9:45 gives minute 75, which the loop turns into 10:15;
        // the loop also handles durations of an hour or more. A start of 23:50 reaches 24:20 and
        // is capped at 23:59.
        int minute=startTimeEdit.getMinute()+AppOptions.appointmentDuration;
        while(minute>=60)
        {hour++;minute=minute-60;}
        if(hour>23)
        {hour=23;minute=59;}
        endTimeEdit.setTime(hour,minute);
    }
}
