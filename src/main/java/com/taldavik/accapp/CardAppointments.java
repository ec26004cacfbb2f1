/*
 * Drives the appointment card: date, start and end times, state, type, price, and either a patient
 * or a customer depending on Setting.isPartEMR(). Changing the start time sets the end time
 * Setting.updateTime minutes later. A save is refused unless the end falls after the start within
 * the same day. A date passed in the launching intent seeds only the first cleared entry. Going
 * back finishes the card and reloads the day on the static appointments screen if one is set.
 */
package com.taldavik.accapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PatientsEdit;
import com.taldavik.acclib.TimeEdit;
import com.taldavik.acclib.TypeAppointmentsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardAppointments extends ArbDbCardGeneral
{
	/**
	 * Assigned from outside this class; when non-null, onBackPressed calls its reloadDay.
	 */
	public static Appointments appointments;
	private CalendarEdit editDate;
	private TimeEdit editStartTime;
	private TimeEdit editEndTime;
	private CustomersEdit editCustomers;
	private PatientsEdit editPatients;
	private TypeAppointmentsEdit editType;
	private Spinner spinnerState;
	private ArbDBEditText editPrice;
	/**
	 * Holds the Date extra until clearRow uses it once, then it is set to null.
	 */
	private String currentDate;
	
	public void loadCreate()
	{
		setContentView(R.layout.card_appointments); 
		startSetting();
	}
	
	public void startSetting()
	{
		try
		{
			TextView text = (TextView)findViewById(R.id.textTitle); 
			text.setText(Global.getLang(R.string.card_appointments)); 
			tableName = "Appointments";
			openPower("card_appointments", false, false); 
			isImageCard = false;
			isColorCard = false;
			editCustomers = (CustomersEdit)findViewById(R.id.editCustomers); 
			editCustomers.textViewID = (TextView)findViewById(R.id.textCustomers); 
			editCustomers.execute(this);
			editPatients = (PatientsEdit)findViewById(R.id.editPatients); 
			editPatients.textViewID = (TextView)findViewById(R.id.textPatients); 
			editPatients.execute(this);
			// With EMR on, the customer row is hidden; otherwise patients and price are hidden and
			// the type row is shown.
			if(Setting.isPartEMR())
				findViewById(R.id.layoutCustomers).setVisibility(View.GONE); 
			else
			{
				findViewById(R.id.layoutPatients).setVisibility(View.GONE); 
				findViewById(R.id.layoutType).setVisibility(View.VISIBLE); 
				findViewById(R.id.layoutPrice).setVisibility(View.GONE); 
				findViewById(R.id.layoutPatients).setVisibility(View.GONE); 
			} 
			spinnerState = (Spinner)findViewById(R.id.spinnerState);
			Global.reloadAppointments(this, spinnerState);
			editPrice = (ArbDBEditText)findViewById(R.id.editPrice);
			editDate = (CalendarEdit)findViewById(R.id.editDate);
			editDate.execute(this);
			editStartTime = (TimeEdit)findViewById(R.id.editStartTime);
			editStartTime.execute(this);
			editEndTime = (TimeEdit)findViewById(R.id.editEndTime);
			editEndTime.execute(this);
			editType = (TypeAppointmentsEdit)findViewById(R.id.editType);
			editType.textViewID = (TextView)findViewById(R.id.textType); 
			editType.execute(this);
			// Every edit of the start time recomputes the end time through setEndTime.
			editStartTime.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence charsequence, int arg1, int arg2, int arg3) {}
				
				@Override
				public void beforeTextChanged(CharSequence charsequence, int arg1, int arg2, int arg3) {}

				@Override
				public void afterTextChanged(Editable editable)
				{
					setEndTime();
				} 
			});
			if(getIntent().getExtras() != null)
				currentDate = getIntent().getExtras().getString("Date");
		}
		catch(Exception e)
		{
			Global.addError("Acc001", e);
		}
		super.startSetting();
		startChangeCard();
	}
	 
	@Override
	public void setStartFields()
	{
		addField("Date", TTypeField.DateTime);
		addField("StartTime", TTypeField.Time);
		addField("EndTime", TTypeField.Time);
		addField("State", TTypeField.Int);
		addField("TypeGUID", TTypeField.Guid);
		addField("PatientGUID", TTypeField.Guid);
		addField("Price", TTypeField.Price);
	}
	
	@Override
	public void clearRow(boolean LockSetText)
	{
		super.clearRow(LockSetText);
		try
		{
			if(currentDate != null)
			{
				// The intent's date fills only the first new entry; once cleared, later entries
				// start from dateNow.
				editDate.setDate(currentDate);
				currentDate = null;
			}
			else
				editDate.dateNow();
			editStartTime.timeNow();
			// Runs after timeNow, so the end time follows the new start time.
			setEndTime();
			editCustomers.clear();
			editPatients.clear();
			editType.setText("");
			editPrice.setText("");
			spinnerState.setSelection(0);
		}
		catch(Exception e)
		{
			Global.addError("Acc183", e);
		}
	}
	
	@Override
	public void getRecordFiled(ArbDbCursor dbCurrsor)
	{
		try
		{
			editDate.setDate(dbCurrsor.getDate("Date")); 
			editStartTime.setDate(dbCurrsor.getDateTime("StartTime"));
			editEndTime.setDate(dbCurrsor.getDateTime("EndTime"));
			// Patients and customers share the PatientGUID column, and the EMR setting picks which
			// picker receives it.
			if(Setting.isPartEMR())
				editPatients.setGUID(dbCurrsor.getGuid("PatientGUID"));
			else
				editCustomers.setGUID(dbCurrsor.getGuid("PatientGUID")); 
			editType.setGUID(dbCurrsor.getGuid("TypeGUID")); 
			spinnerState.setSelection(dbCurrsor.getInt("State"));
			editPrice.setText(dbCurrsor.getStr("Price"));
		}
		catch(Exception e)
		{
			Global.addError("Acc1042", e);
		}
	} 
	 
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement dbStat, int index)
	{
		try
		{
			dbStat.bindStr(++index, editDate.getDate());
			// Start and end times are stored as full date-times built on the chosen date.
			dbStat.bindDateTime(++index, editStartTime.getDateTimeStart(editDate.getDate())); 
			dbStat.bindDateTime(++index, editEndTime.getDateTimeEnd(editDate.getDate())); 
			// The stored state is the spinner position through Global.indexAppointments, which
			// gives 0 when nothing is selected.
			dbStat.bindInt(++index, Global.indexAppointments(spinnerState));
			dbStat.bindGuid(++index, editType.getGUID()); 
			if(Setting.isPartEMR())
				dbStat.bindGuid(++index, editPatients.getGUID());
			else
				dbStat.bindGuid(++index, editCustomers.getGUID()); 
			// Price is read back as a string on load but bound as a double here.
			dbStat.bindDouble(++index, editPrice.getDouble());
		}
		catch(Exception e)
		{
			Global.addError("Acc576", e);
		}
		return index;
	}
	
	public void setEndTime()
	{
		int hour = editStartTime.getHour();
		// For example, a start of 10:50 with updateTime 30 gives 80 minutes, which becomes 20 with
		// the hour raised to 11, so the end is 11:20.
		int minutes = editStartTime.getMinute() + Setting.updateTime;
		while(minutes >= 60)
		{
			minutes -= 60;
			hour++;
		}
		// Past midnight: clamp to the last minute of the day
		if(hour > 23)
		{
			hour = 23;
			minutes = 59;
		}
		editEndTime.setTime(hour, minutes);
	}
	
	public boolean isCheckTime()
	{ 
		// Compares hours, then minutes, and equal times fail, so 10:30 to 10:30 is rejected. A
		// start of 23:59 can never pass, since no end within the day is later.
		if(editStartTime.getHour() > editEndTime.getHour())
			return false;
		else if(editStartTime.getHour() == editEndTime.getHour()
		      && editStartTime.getMinute() >= editEndTime.getMinute())
		    return false;
		return true;
	} 
	 
	@Override
	public boolean isCheckBeforeAddModified()
	{
		try
		{
			if(!isCheckTime())
			{
				Global.showMes(R.string.meg_check_time);
				return false;
			}
		}
		catch(Exception e)
		{
			Global.addError("Acc848", e);
		}
		// Returns true without calling the base check, including after a logged error.
		return true;
	}
	
	@Override
	public void deforeSave()
	{
		super.deforeSave();
		// Name and Latin name are overwritten with the code before each save.
		editName.setText(editCode.getStr());
		editLatinName.setText(editCode.getStr());
	}
	
	@Override
	public void onBackPressed()
	{
		// The card finishes first; the stored appointments screen, if any, then reloads its day.
		finish();
		if(appointments != null)
			appointments.reloadDay();
	}
}
