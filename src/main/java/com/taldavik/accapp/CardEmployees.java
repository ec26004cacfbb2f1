/*
 * Edit card for rows of the Employees table, built on ParentAccount. startSetting binds the
 * layout's widgets and three tabs, setStartFields declares the extra columns, getRecordFiled fills
 * the widgets from a cursor, clearRow resets them for a new row, and addAndModifiedRowFiled binds
 * their values into a statement by position. Before saving, isCheckBeforeAddModified blocks the
 * save while any of the four GUID pickers returns the all-zero GUID string. A barcode image starts
 * a scanner whose result comes back through onActivityResult into the barcode field.
 */
package com.taldavik.accapp;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.HrPartsEdit;
import com.taldavik.acclib.JobsEdit;
import com.taldavik.acclib.SalarySystemEdit;
import com.taldavik.acclib.ShiftsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSyncOffline;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardEmployees  extends ParentAccount   {
	
	private ArbDBEditText editFather;
	private ArbDBEditText editMother;
	private ArbDBEditText editPhone;
	private ArbDBEditText editMobile;
	private ArbDBEditText editEmail;
	private ArbDBEditText editAddress;
	
	private RadioButton radioMale;
	private RadioButton radioFemale;
	private RadioButton radioSingle;
	private RadioButton radioMarried;
	private RadioButton radioAbsolute;
	private RadioButton radioWidower;
	
	private CalendarEdit editBirthday;
	private CalendarEdit editDateRegister;
	
	private CalendarEdit editDateStart;
	private CalendarEdit editDateEnd;
	private SalarySystemEdit editSalarySystem;
	private HrPartsEdit editParts;
	private JobsEdit editJobs;
	private ShiftsEdit editShifts;
	
	private ArbDBEditText editDriver;
	private ArbDBEditText editBloodCode;
	private ArbDBEditText editExpertise;
	private ArbDBEditText editEducation;
	private ArbDBEditText editBarcode;
	
	private ArbDBEditText editSalary;
	
	//-----------------------------------------------------------

	public void loadCreate() {
		// The layout must be set before startSetting, since every findViewById there searches it.
		setContentView(R.layout.card_employees);
		startSetting();
	}

	//------------------------------------------------------------
	
	public void startSetting ()
	{
		// A failure in any lookup below is logged as Acc002, and the widgets after it stay
		// unassigned; tab setup and the base setup still run.
		try
		{
			((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.card_employees));
			tableName="Employees" ;

			openPower("card_employees", false , false);
					
			isImageCard = true;
			isColorCard = true;
			isOrderCard = true;
			
			editFather = (ArbDBEditText) findViewById(R.id.editFather);
			editMother = (ArbDBEditText) findViewById(R.id.editMother);
			editPhone = (ArbDBEditText) findViewById(R.id.editPhone);
			editMobile = (ArbDBEditText) findViewById(R.id.editMobile);
			editEmail = (ArbDBEditText) findViewById(R.id.editEmail);
			editAddress = (ArbDBEditText) findViewById(R.id.editAddress);
			editDriver = (ArbDBEditText) findViewById(R.id.editDriver);
			editBloodCode = (ArbDBEditText) findViewById(R.id.editBloodCode);
			editExpertise = (ArbDBEditText) findViewById(R.id.editExpertise);
			editEducation = (ArbDBEditText) findViewById(R.id.editEducation);
			editBarcode = (ArbDBEditText) findViewById(R.id.editBarcode);
			
			
			editBirthday = (CalendarEdit) findViewById(R.id.editBirthday);
			editBirthday.execute(this);
			
			editDateRegister = (CalendarEdit) findViewById(R.id.editDateRegister);
			editDateRegister.execute(this);
			
			editDateStart = (CalendarEdit) findViewById(R.id.editDateStart);
			editDateStart.execute(this);
			
			editDateEnd = (CalendarEdit) findViewById(R.id.editDateEnd);
			editDateEnd.execute(this);
			
			
			editSalarySystem =  (SalarySystemEdit)findViewById(R.id.editSalarySystem);
			// The label view is assigned before execute(this), so the picker already has it when
			// it is attached; the same order is kept for parts, jobs and shifts.
			editSalarySystem.textViewID = (TextView) findViewById(R.id.textSalarySystem);
			editSalarySystem.execute(this);
			
			editParts =  (HrPartsEdit)findViewById(R.id.editParts);
			editParts.textViewID = (TextView) findViewById(R.id.textParts);
			editParts.execute(this);
			
			editJobs =  (JobsEdit)findViewById(R.id.editJobs);
			editJobs.textViewID = (TextView) findViewById(R.id.textJobs);
			editJobs.execute(this);
			
			editShifts =  (ShiftsEdit)findViewById(R.id.editShifts);
			editShifts.textViewID = (TextView) findViewById(R.id.textShifts);
			editShifts.execute(this);
		
			
			radioMale = (RadioButton) findViewById(R.id.radioMale);
			radioFemale = (RadioButton) findViewById(R.id.radioFemale);
			
			editSalary = (ArbDBEditText) findViewById(R.id.editSalary);
			
			
			radioSingle = (RadioButton) findViewById(R.id.radioSingle);
			radioMarried = (RadioButton) findViewById(R.id.radioMarried);
			radioAbsolute = (RadioButton) findViewById(R.id.radioAbsolute);
			radioWidower = (RadioButton) findViewById(R.id.radioWidower);
	
			
			((ImageView) findViewById(R.id.imageBarcode)).setOnClickListener(new barcode_click());
			
		}
		catch  (Exception e) {
			Global.addError("Acc002", e) ;
		}
		
		// Called outside the try, so the tabs are built even when a lookup failed;
		// super.startSetting comes after every field here has been assigned.
		setTab();
		
		super.startSetting();
		
		gravityTextView (R.id.layoutRegisterFull);
		gravityTextView (R.id.layoutEducationFull);
		
	}

	//------------------------------------------------------------

	public void setStartFields()
	{

		// Column order here must match the positional binding in addAndModifiedRowFiled: six
		// strings, four dates, Gender, FamilyStatus, five strings, Salary, then the five GUIDs
		// ending with AccountGUID.
		addField("FatherName", TTypeField.String);		
		addField("MotherName", TTypeField.String);
		addField("Phone", TTypeField.String);
		addField("Mobile", TTypeField.String);
		addField("Email", TTypeField.String);
		addField("Address", TTypeField.String);
		
		addField("Birthday", TTypeField.Date);
		addField("DateRegister", TTypeField.Date);
		
		addField("DateStart", TTypeField.Date);
		addField("DateEnd", TTypeField.Date);	
		// Both are stored as codes matching the radio buttons: Gender 0 male, 1 female;
		// FamilyStatus 0 single, 1 married, 2 absolute, 3 widower.
		addField("Gender", TTypeField.Int);	
		addField("FamilyStatus", TTypeField.Int);
		
		addField("Driver", TTypeField.String);
		addField("BloodCode", TTypeField.String);
		addField("Expertise", TTypeField.String);
		addField("Education", TTypeField.String);
			
		addField("Barcode", TTypeField.String);
		
		addField("Salary", TTypeField.Price);
	
		addField("SalarySystemGUID", TTypeField.Guid);
		addField("HrPartGUID", TTypeField.Guid);
		addField("ShiftGUID", TTypeField.Guid);
		addField("JobGUID", TTypeField.Guid);
		addField("AccountGUID", TTypeField.Guid);
		
	
	}
	
	//-------------------------------------------------------------------	

	public void clearRow (boolean isCheckDependency)
	{
		// The base fields are cleared first; the employee fields then default to empty text,
		// today's date in all four date pickers, male and single.
		super.clearRow(isCheckDependency);	
		try	{
			editSalary.setText("");
			
			editFather.setText("");	
			editMother.setText("");
			editPhone.setText("");
			editMobile.setText("");
			editEmail.setText("");
			editAddress.setText("");	
			editDriver.setText("");
			editBloodCode.setText("");
			editExpertise.setText("");
			editEducation.setText("");
			editBarcode.setText("");

			
			editBirthday.dateNow();
			editDateRegister.dateNow();
			editDateStart.dateNow();
			editDateEnd.dateNow();
			
			radioMale.setChecked(true);
			radioFemale.setChecked(false);	
			
			radioSingle.setChecked(true);
			radioMarried.setChecked(false);	
			radioAbsolute.setChecked(false);
			radioWidower.setChecked(false);
			
		
			
		}	catch  (Exception e) {
			Global.addError("Acc183", e) ;
		}
	}

	//-----------------------------------------------------------

	public void getRecordFiled(ArbDbCursor cr)
	{
		// The base fields are filled first; if an employee field throws, the error is logged as
		// Acc1051 and the widgets after it keep their previous values.
		super.getRecordFiled(cr);
	
		try	
		{
			editFather.setText(cr.getStr("FatherName"));
			editMother.setText(cr.getStr("MotherName"));
			editPhone.setText(cr.getStr("Phone"));
			editMobile.setText(cr.getStr("Mobile"));
			editEmail.setText(cr.getStr("Email"));
			editAddress.setText(cr.getStr("Address"));
			
			editDriver.setText(cr.getStr("Driver"));
			editBloodCode.setText(cr.getStr("BloodCode"));
			editExpertise.setText(cr.getStr("Expertise"));
			editEducation.setText(cr.getStr("Education"));
			
			editBarcode.setText(cr.getStr("Barcode"));
			
			editSalary.setText(cr.getStr("Salary"));
			
			
			// Birthday and DateRegister are read as strings, while DateStart and DateEnd are read
			// as date-time values.
			editBirthday.setDate(cr.getStr("Birthday"));
			editDateRegister.setDate(cr.getStr("DateRegister"));
			
			editDateStart.setDate(cr.getDateTime("DateStart"));
			editDateEnd.setDate(cr.getDateTime("DateEnd"));
			
						
			// A stored code outside 0 to 1 leaves both gender buttons unchecked; a FamilyStatus
			// outside 0 to 3 likewise unchecks all four.
			radioMale.setChecked(cr.getInt("Gender") == 0 ? true : false);
			radioFemale.setChecked(cr.getInt("Gender") == 1 ? true : false);

			radioSingle.setChecked(cr.getInt("FamilyStatus") == 0 ? true : false);
			radioMarried.setChecked(cr.getInt("FamilyStatus") == 1 ? true : false);
			radioAbsolute.setChecked(cr.getInt("FamilyStatus") == 2 ? true : false);
			radioWidower.setChecked(cr.getInt("FamilyStatus") == 3 ? true : false);
			
			editSalarySystem.setGUID(cr.getGuid("SalarySystemGUID"));
			
			editParts.setGUID(cr.getGuid("HrPartGUID"));
			editShifts.setGUID(cr.getGuid("ShiftGUID"));
			editJobs.setGUID(cr.getGuid("JobGUID"));
			
			
		}
		catch  (Exception e) {
			Global.addError("Acc1051", e);
		}
		
	}
	
	//------------------------------------------------------------

	public int addAndModifiedRowFiled(ArbDbStatement ins,int i)
	{
		
		// i is the last index already used, and each bind pre-increments it, so 23 parameters
		// follow. Example: called with i = 5, FatherName goes to 6 and AccountGUID to 28, and 28
		// is returned for the caller to continue from.
		try	{

			
			ins.bindStr(++i, editFather.getStr());
			ins.bindStr(++i, editMother.getStr());
			ins.bindStr(++i, editPhone.getStr());
			ins.bindStr(++i, editMobile.getStr());
			ins.bindStr(++i, editEmail.getStr());
			ins.bindStr(++i, editAddress.getStr());
			
			ins.bindDate(++i,  editBirthday.getDate());
			ins.bindDate(++i,  editDateRegister.getDate());
			
			ins.bindDate(++i,  editDateStart.getDate());
			ins.bindDate(++i,  editDateEnd.getDate());
			
			// Any state other than male, including neither button checked, is saved as 1.
			if (radioMale.isChecked()) {			
				ins.bindInt(++i,  0);
			} else {
				ins.bindInt(++i,  1);
			}
				
		

			// Falls through to 3 when none of the first three is checked, so an empty selection
			// saves as widower.
			if (radioSingle.isChecked()) {			
				ins.bindInt(++i,  0);
			} else if (radioMarried.isChecked()) {			
				ins.bindInt(++i,  1);
			} else if (radioAbsolute.isChecked()) {			
				ins.bindInt(++i,  2);
			} else {
				ins.bindInt(++i,  3);
			}
			
	
			ins.bindStr(++i, editDriver.getStr());
			ins.bindStr(++i, editBloodCode.getStr());
			ins.bindStr(++i, editExpertise.getStr());
			ins.bindStr(++i, editEducation.getStr());
			
			ins.bindStr(++i, editBarcode.getStr());

			
			ins.bindDouble(++i, editSalary.getDouble());
			

			
			ins.bindGuid(++i,  editSalarySystem.getGUID());
			ins.bindGuid(++i,  editParts.getGUID());
			ins.bindGuid(++i,  editShifts.getGUID());
			ins.bindGuid(++i,  editJobs.getGUID());
			
			// The account GUID comes from getAccountGuid(0), not from a widget on this card.
			ins.bindGuid(++i,  getAccountGuid(0));
		}
		catch  (Exception e) {
			Global.addError("Acc577", e);
		}
		
		// If a bind throws, the index reached so far is returned after logging Acc577.
		return i;
	}
	
	//------------------------------------------------------------
	
	private void setTab()
	{
		try
		{
			TabHost host = (TabHost) findViewById(R.id.tab_host);
			// On a TabHost obtained through findViewById, setup() has to run before any addTab
			// call.
			host.setup();	
			
			// Each tab's content is an existing child view of the layout, found by id; only the
			// indicator text is localized.
			TabHost.TabSpec spec = host.newTabSpec("tabGeneral");
			spec.setIndicator(Global.getLang(R.string.general));
			spec.setContent(R.id.tabGeneral);
			host.addTab(spec);
    
			spec = host.newTabSpec("tabRegister");
			spec.setIndicator(Global.getLang(R.string.register));
			spec.setContent(R.id.tabRegister);
			host.addTab(spec);
		    
			spec = host.newTabSpec("tabEducation");
			spec.setIndicator(Global.getLang(R.string.education));
			spec.setContent(R.id.tabEducation);
			host.addTab(spec);
		    
		}
		catch  (Exception e) {
			Global.addError("Acc332", e) ;
		}
	}
	
	//------------------------------------------------------------
	
	private class barcode_click implements View.OnClickListener { 
		@Override
		public void onClick(View v){

			// Starts the scanner with this activity as caller, so its result arrives in
			// onActivityResult.
			Global.openBarcode(CardEmployees.this);
		}
	} 

	//------------------------------------------------------------
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The base class sees every result first; this card then acts only on request code 6.
		super.onActivityResult(requestCode, resultCode, intent);
		
		// request code of the barcode scanner
		if (requestCode == 6) {
		
			try	{
				if (resultCode == Activity.RESULT_OK) {
					// If the SCAN_RESULT extra is missing, getStringExtra returns null and trim()
					// throws, so the error is logged as Acc347 and the field is left unchanged.
					// Result codes other than OK and CANCELED are ignored.
					String srcode = intent.getStringExtra("SCAN_RESULT").trim();;
	
					editBarcode.setText(srcode.trim());
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Global.showMes(R.string.cancel_barcode);
				}
			}
			catch  (Exception e) {
				Global.addError("Acc347", e) ;
			}
		}
	}

	//---------------------------------------------------------------------
	
	public void refreshData()
	{
		try
		{
			// Only when startup sync is enabled is the offline sync shown, with this card's table,
			// the Accounts table and the current historyGUID.
			if ( Setting.isSyncStartup()) {
				 ArbDbSyncOffline.showSyncOffline2(this , tableName , "Accounts" ,historyGUID ); 
			}
		}
		catch  (Exception e) {
				Global.addError("Acc179", e);
		}	
			
	}
	
	//---------------------------------------------------------------------
	
	public String getParentDef()
	{
		// Returns the value that setParentDef last stored.
		return Setting.parentEmployeeDef;
	}

	//---------------------------------------------------------------------
	
	public void setParentDef(String guid)
	{
		// The all-zero GUID string is ignored and the stored value is kept; any other value is
		// kept in memory and also persisted under the key parentEmployeeDef. A null guid throws
		// here.
		if (guid.equals("00000000-0000-0000-0000-000000000000")  )
			return;
			
		
		Setting.parentEmployeeDef = guid;
		Setting.setStr("parentEmployeeDef" , Setting.parentEmployeeDef);
	}

	//------------------------------------------------------------

	public boolean isCheckBeforeAddModified()
	{
		
		try	{
		
			// Pickers are checked in the order salary system, parts, jobs, shifts; the first one
			// that returns the all-zero GUID string shows its message and blocks the save. Only
			// when all four pass does the base check decide, and an exception is logged as Acc854
			// and falls through to the base check as well.
			if (editSalarySystem.getGUID().equals("00000000-0000-0000-0000-000000000000"))
			{
				Global.showMes(R.string.meg_check_salary_system);
				return false;
			}
			
			
			if (editParts.getGUID().equals("00000000-0000-0000-0000-000000000000"))
			{
				Global.showMes(R.string.part);
				return false;
			}
			
			if (editJobs.getGUID().equals("00000000-0000-0000-0000-000000000000"))
			{
				Global.showMes(R.string.job);
				return false;
			}
			
		
			if (editShifts.getGUID().equals("00000000-0000-0000-0000-000000000000"))
			{
				Global.showMes(R.string.work_shift);
				return false;
			}

			
		}	catch  (Exception e) {
			Global.addError("Acc854", e);
		}
		
		return super.isCheckBeforeAddModified();
	}
	
	//------------------------------------------------------------

}
