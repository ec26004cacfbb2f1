/*
 * Edits one row of the Employees table. setupLayout inflates the layout and calls startSetting,
 * which finds every view, configures the four lookup editors and three tabs, and only then calls
 * the base startSetting. registerColumns names the extra columns. bindParameters writes the
 * on-screen values into a statement in that same column order, loadFromCursor reads a row back
 * into the views, and clearFields resets them to defaults. validateInput returns false until all
 * four lookups hold a GUID other than the all-zero one. The barcode icon starts a scan whose
 * result arrives in onActivityResult under request code 6.
 */
package acc.app.accapp;

import common.ParamBinder;
import common.BaseEditActivity;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.HrPartsEdit;
import acc.app.acclib.JobsEdit;
import acc.app.acclib.SalarySystemEdit;
import acc.app.acclib.ShiftsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class CardEmployees  extends BaseEditActivity {

    public ArbDBEditText fatherEdit;
    public ArbDBEditText motherEdit;
    public ArbDBEditText phoneEdit;
    public ArbDBEditText mobileEdit;
    public ArbDBEditText emailEdit;
    public ArbDBEditText addressEdit;
    public ArbDBEditText driverEdit;
    public ArbDBEditText bloodCodeEdit;
    public ArbDBEditText expertiseEdit;
    public ArbDBEditText educationEdit;
    public ArbDBEditText barcodeEdit;
    /**
     * Date pickers. startSetting attaches each one to this activity, and clearFields empties them
     * with clearDate.
     */
    public CalendarEdit birthdayEdit;
    public CalendarEdit registerDateEdit;
    public CalendarEdit startDateEdit;
    public CalendarEdit endDateEdit;
    /**
     * Lookup editors over SalarySystems, HrParts, Jobs and Shifts. Only the chosen GUID of each is
     * stored, and validateInput rejects the all-zero GUID for every one of them.
     */
    public SalarySystemEdit salarySystemEdit;
    public ArbDBEditText salaryEdit;
    public HrPartsEdit partsEdit;
    public JobsEdit jobsEdit;
    public ShiftsEdit shiftsEdit;

    /**
     * These radios are saved as integers. Gender is 0 for male and 1 otherwise. Family status is 0
     * single, 1 married, 2 absolute, and 3 for widower or when none is checked.
     */
    public RadioButton maleRadio;
    public RadioButton femaleRadio;
    public RadioButton singleRadio;
    public RadioButton marriedRadio;
    public RadioButton absoluteRadio;
    public RadioButton widowerRadio;

    /**
     * Starts the scanner with request code 6, the same code onActivityResult checks before copying
     * the scan result into barcodeEdit.
     */
    public final class BarcodeClickListener implements  android.view.View.OnClickListener {
        @Override
        public final void onClick(View v) {
            AppContext.startBarcodeScan(CardEmployees.this, 6);
        }
    }

    /**
     * Binding starts at index + 1, and the method returns the position of the last parameter it
     * bound (AccountGUID), not the next free one, so index is treated as the last position already
     * used. The order follows registerColumns exactly, so adding or moving a column means changing
     * both. Example with index 10, if each helper advances by one: the six texts take 11 to 16,
     * dates 17 to 20, gender 21, family status 22, driver through salary 23 to 28, the five GUIDs
     * 29 to 33, and 33 is returned.
     */
    @Override 
    public final int bindParameters(ArbDbStatement pStatmant, int index) throws Exception {
        // each bind helper returns the next parameter index
        int i = index + 1;
        i = ParamBinder.bindText(fatherEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(motherEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(phoneEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(mobileEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(emailEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(addressEdit, pStatmant, i, i, 1);
        // The four dates and the two radio codes sit at fixed offsets from i, so i is not advanced
        // again until the driver field at i + 6.
        pStatmant.bindDate(i, birthdayEdit.getDate());
        pStatmant.bindDate(i + 1, registerDateEdit.getDate());
        pStatmant.bindDate(i + 2, startDateEdit.getDate());
        pStatmant.bindDate(i + 3, endDateEdit.getDate());
        // Any state other than male checked, including neither radio checked, is saved as 1.
        if (maleRadio.isChecked() == true) { pStatmant.bindInt(i + 4, 0); }
        else { pStatmant.bindInt(i + 4, 1); } 
        // This cascade yields 0 to 3. widowerRadio is never read, so widower and a group with
        // nothing checked both save as 3.
        if (singleRadio.isChecked()) { pStatmant.bindInt(i + 5, 0); }
        else {
            if (marriedRadio.isChecked())
                pStatmant.bindInt(i + 5, 1);
            else {
                if (absoluteRadio.isChecked())
                    pStatmant.bindInt(i + 5, 2);
                else
                    pStatmant.bindInt(i + 5, 3);
            }
        }
        i = ParamBinder.bindText(driverEdit, pStatmant, i + 6, i + 6, 1);
        i = ParamBinder.bindText(bloodCodeEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(expertiseEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(educationEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindText(barcodeEdit, pStatmant, i, i, 1);
        i = ParamBinder.bindDouble(salaryEdit, pStatmant, i, i, 1);
        pStatmant.bindGuid(i, salarySystemEdit.getGUID());
        pStatmant.bindGuid(i + 1, partsEdit.getGUID());
        pStatmant.bindGuid(i + 2, shiftsEdit.getGUID());
        pStatmant.bindGuid(i + 3, jobsEdit.getGUID());
        // The account GUID comes from getAccountGUID(0) rather than from a view on this card.
        pStatmant.bindGuid(i + 4, getAccountGUID(0)); //AccountGUID
        return i + 4;
    }
    /**
     * Sets the table name, card name and the custom fields, load and save flags first, then wires
     * every view and lookup. super.startSetting is called only after all fields are assigned, and
     * gravityTextView for the register and education layouts runs after it.
     */
    @Override
    public final void startSetting() {
        ((TextView) findViewById(R.id.textTitle)).setText(AppContext.getString(R.string.card_employees));
        tableName = "Employees"; initCard("card_employees", false, false);
        hasCustomFields = true; hasCustomLoad = true; hasCustomSave = true;

        fatherEdit = (ArbDBEditText) findViewById(R.id.editFather);
        motherEdit = (ArbDBEditText) findViewById(R.id.editMother);
        phoneEdit = (ArbDBEditText) findViewById(R.id.editPhone);
        mobileEdit = (ArbDBEditText) findViewById(R.id.editMobile);
        emailEdit = (ArbDBEditText) findViewById(R.id.editEmail);
        addressEdit = (ArbDBEditText) findViewById(R.id.editAddress);
        driverEdit = (ArbDBEditText) findViewById(R.id.editDriver);
        bloodCodeEdit = (ArbDBEditText) findViewById(R.id.editBloodCode);
        expertiseEdit = (ArbDBEditText) findViewById(R.id.editExpertise);
        educationEdit = (ArbDBEditText) findViewById(R.id.editEducation);
        barcodeEdit = (ArbDBEditText) findViewById(R.id.editBarcode);

        birthdayEdit = (CalendarEdit) findViewById(R.id.editBirthday);
        birthdayEdit.attach(this);
        registerDateEdit = (CalendarEdit) findViewById(R.id.editDateRegister);
        registerDateEdit.attach(this);
        startDateEdit = (CalendarEdit) findViewById(R.id.editDateStart);
        startDateEdit.attach(this);
        endDateEdit = (CalendarEdit) findViewById(R.id.editDateEnd);
        endDateEdit.attach(this);
        // Each lookup editor gets its label, table, name and code columns, the default extra
        // filter and an empty filter. init is called last, once those properties are in place, and
        // the other three editors repeat this pattern.
        salarySystemEdit = (SalarySystemEdit) findViewById(R.id.editSalarySystem);
        salarySystemEdit.labelView = (TextView) findViewById(R.id.textSalarySystem);
        salarySystemEdit.lookupTable = "SalarySystems";
        salarySystemEdit.nameField = AppContext.getNameField();
        salarySystemEdit.codeField = AppContext.getCodeField();
        salarySystemEdit.extraFilter = AppSettings.defaultFilter;
        salarySystemEdit.filter = "";
        salarySystemEdit.setLocked(false);
        salarySystemEdit.init(this, AppContext.getDatabase());
        partsEdit = (HrPartsEdit) findViewById(R.id.editParts);
        partsEdit.labelView = (TextView) findViewById(R.id.textParts);
        partsEdit.lookupTable = "HrParts";
        partsEdit.nameField = AppContext.getNameField();
        partsEdit.codeField = AppContext.getCodeField();
        partsEdit.extraFilter = AppSettings.defaultFilter;
        partsEdit.filter = "";
        partsEdit.setLocked(false);
        partsEdit.init(this, AppContext.getDatabase());
        jobsEdit = (JobsEdit) findViewById(R.id.editJobs);
        jobsEdit.labelView = (TextView) findViewById(R.id.textJobs);
        jobsEdit.lookupTable = "Jobs";
        jobsEdit.nameField = AppContext.getNameField();
        jobsEdit.codeField = AppContext.getCodeField();
        jobsEdit.extraFilter = AppSettings.defaultFilter;
        jobsEdit.filter = "";
        jobsEdit.setLocked(false);
        jobsEdit.init(this, AppContext.getDatabase());
        shiftsEdit = (ShiftsEdit) findViewById(R.id.editShifts);
        shiftsEdit.labelView = (TextView) findViewById(R.id.textShifts);
        shiftsEdit.lookupTable = "Shifts";
        shiftsEdit.nameField = AppContext.getNameField();
        shiftsEdit.codeField = AppContext.getCodeField();
        shiftsEdit.extraFilter = AppSettings.defaultFilter;
        shiftsEdit.filter = "";
        shiftsEdit.setLocked(false);
        shiftsEdit.init(this, AppContext.getDatabase());
        maleRadio = (RadioButton) findViewById(R.id.radioMale);
        femaleRadio = (RadioButton) findViewById(R.id.radioFemale);

        salaryEdit = (ArbDBEditText) findViewById(R.id.editSalary);
        singleRadio = (RadioButton) findViewById(R.id.radioSingle);
        marriedRadio = (RadioButton) findViewById(R.id.radioMarried);
        absoluteRadio = (RadioButton) findViewById(R.id.radioAbsolute);
        widowerRadio = (RadioButton) findViewById(R.id.radioWidower);

        ImageView im = (ImageView) findViewById(R.id.imageBarcode);
        im.setOnClickListener(new BarcodeClickListener());


        try
        {
            // setup must run before any addTab on a TabHost found by id. A failure here is logged
            // under Acc332, and the rest of startSetting still runs.
            TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
            tabHost.setup();

            //Tab 1
            TabHost.TabSpec spec = tabHost.newTabSpec("tabGeneral");
            spec.setIndicator(AppContext.getString(R.string.general));
            spec.setContent(R.id.tabGeneral);
            tabHost.addTab(spec);

            //Tab 2
            spec = tabHost.newTabSpec("tabRegister");
            spec.setIndicator(AppContext.getString(R.string.register));
            spec.setContent(R.id.tabRegister);
            tabHost.addTab(spec);

            //Tab 3
            spec = tabHost.newTabSpec("tabEducation");
            spec.setIndicator(AppContext.getString(R.string.education));
            spec.setContent(R.id.tabEducation);
            tabHost.addTab(spec);

        } catch (Exception e) {
            ArbGlobal.addError("Acc332", e);
        }

        super.startSetting();
        gravityTextView(R.id.layoutRegisterFull);
        gravityTextView(R.id.layoutEducationFull);
    }

    /**
     * The cleartop argument is ignored, and the base class always gets true. Text and dates are
     * emptied and the radios reset to male and single. An exception is logged under Acc183 and
     * leaves the fields after it uncleared.
     */
    @Override
    public final void clearFields(boolean cleartop)
    {
        super.clearFields(true);
        try
        {
            salaryEdit.setText("");
            fatherEdit.setText("");
            motherEdit.setText("");
            phoneEdit.setText("");
            mobileEdit.setText("");
            emailEdit.setText("");
            addressEdit.setText("");
            driverEdit.setText("");
            bloodCodeEdit.setText("");
            expertiseEdit.setText("");
            educationEdit.setText("");
            barcodeEdit.setText("");
            birthdayEdit.clearDate();
            registerDateEdit.clearDate();
            startDateEdit.clearDate();
            endDateEdit.clearDate();
            
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);

            singleRadio.setChecked(true);
            marriedRadio.setChecked(false);
            absoluteRadio.setChecked(false);
            widowerRadio.setChecked(false);
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc183", e);
        }
    }

    /**
     * Calls the base loader first, then fills each view from its column. Birthday and DateRegister
     * are read as strings, while DateStart and DateEnd come through getDateTime. A Gender value
     * outside 0 to 1 or a FamilyStatus value outside 0 to 3 leaves that whole radio group
     * unchecked, which bindParameters then saves as 1 or 3.
     */
    @Override
    public final void loadFromCursor(ArbDbCursor c) throws Exception
    {
        super.loadFromCursor(c);
        salaryEdit.setText(c.getStr("Salary"));
        fatherEdit.setText(c.getStr("FatherName"));
        motherEdit.setText(c.getStr("MotherName"));
        phoneEdit.setText(c.getStr("Phone"));
        mobileEdit.setText(c.getStr("Mobile"));
        emailEdit.setText(c.getStr("Email"));
        addressEdit.setText(c.getStr("Address"));
        driverEdit.setText(c.getStr("Driver"));
        bloodCodeEdit.setText(c.getStr("BloodCode"));
        expertiseEdit.setText(c.getStr("Expertise"));
        educationEdit.setText(c.getStr("Education"));
        barcodeEdit.setText(c.getStr("Barcode"));
        birthdayEdit.setDate(c.getStr("Birthday"));
        registerDateEdit.setDate(c.getStr("DateRegister"));
        startDateEdit.setDate(c.getDateTime("DateStart"));
        endDateEdit.setDate(c.getDateTime("DateEnd"));
        maleRadio.setChecked(c.getInt("Gender") == 0);
        femaleRadio.setChecked(c.getInt("Gender") == 1);

        singleRadio.setChecked(c.getInt("FamilyStatus") == 0);
        marriedRadio.setChecked(c.getInt("FamilyStatus") == 1);
        absoluteRadio.setChecked(c.getInt("FamilyStatus") == 2);
        widowerRadio.setChecked(c.getInt("FamilyStatus") == 3);

        salarySystemEdit.setGUID(c.getGuid("SalarySystemGUID"));
        partsEdit.setGUID(c.getGuid("HrPartGUID"));
        shiftsEdit.setGUID(c.getGuid("ShiftGUID"));
        jobsEdit.setGUID(c.getGuid("JobGUID"));

    }

    /**
     * The layout must be inflated before startSetting, since startSetting looks up every view by
     * id.
     */
    @Override
    public final void setupLayout() {
        setContentView(R.layout.card_employees);
        startSetting();
    }

    /**
     * Column order here matches the parameter order in bindParameters, with AccountGUID last.
     */
    @Override
    public final void registerColumns()
    {
        addField("FatherName");
        addField("MotherName");
        addField("Phone");
        addField("Mobile");
        addField("Email");
        addField("Address");
        addField("Birthday");
        addField("DateRegister");
        addField("DateStart");
        addField("DateEnd");
        addField("Gender");
        addField("FamilyStatus");
        addField("Driver");
        addField("BloodCode");
        addField("Expertise");
        addField("Education");
        addField("Barcode");
        addField("Salary");
        addField("SalarySystemGUID");
        addField("HrPartGUID");
        addField("ShiftGUID");
        addField("JobGUID");
        addField("AccountGUID");
    }

    /**
     * Reads a static field on BaseActivity, so the value is not tied to this instance.
     */
    @Override
    public final String getParentEmployeeDef()
    {
        return BaseActivity.parentEmployeeDef;
    }

    /**
     * The all-zero GUID is ignored and leaves the current value alone. Any other value updates the
     * static field and is also stored in AppSettings under parentEmployeeDef.
     */
    @Override
    public final void setParentEmployeeDef(String value)
    {
        if (value.equals("00000000-0000-0000-0000-000000000000"))
            return;
        BaseActivity.parentEmployeeDef =value;
        AppSettings.setStr("parentEmployeeDef", value);
    }


    /**
     * Only request code 6 is handled. On RESULT_OK the trimmed SCAN_RESULT extra goes into
     * barcodeEdit, and on RESULT_CANCELED a message is shown; other result codes do nothing. A
     * missing extra makes trim throw, which is logged under Acc347.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 6)
        {
            try
            {
                if (resultCode ==Activity.RESULT_OK)
                {
                    String barcode = intent.getStringExtra("SCAN_RESULT").trim();
                    barcodeEdit.setText( barcode.trim());
                }
                else
                if (resultCode ==Activity.RESULT_CANCELED)
                    AppContext.showMessage(R.string.cancel_barcode);
            
            } catch (Exception e) {
                ArbGlobal.addError("Acc347", e);
            }
        }

    }
    /**
     * Checks the lookups in the order salary system, part, job, shift. The first one holding the
     * all-zero GUID shows its message and returns, so at most one message appears per call. The
     * base validation runs only when all four pass, and any exception is logged under Acc854 and
     * returns false.
     */
    @Override
    public final boolean validateInput()
    {
        try
        {
            if (salarySystemEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(R.string.meg_check_salary_system);
                return false;
            }
            if (partsEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(R.string.part);
                return false;
            }
            if (jobsEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(R.string.job);
                return false;
            }
            if (shiftsEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                AppContext.showMessage(R.string.work_shift);
                return false;
            }
            return super.validateInput();
        
        } catch (Exception e) {
            ArbGlobal.addError("Acc854", e);
            return false;
        }
    }

}
