/*
 * Edit card for the Patients table, holding phone, mobile, address, birthday, gender and blood
 * code, with extra data, color, details and order turned on in the base card. Gender is stored as
 * an integer code and shown through two radio buttons. addFields, loadFields and bindFields must
 * keep the six columns in one order. clearCard empties the text fields, resets the date and
 * selects the male button.
 */
package acc.app.accapp;

import helpers.ParamBinder;

import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.RadioButton;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public class CardPatients extends BaseCardActivity
{
    public ArbDBEditText phoneEdit;
    public ArbDBEditText mobileEdit;
    public ArbDBEditText addressEdit;
    public ArbDBEditText bloodCodeEdit;
    public CalendarEdit birthdayEdit;
    public RadioButton maleRadio;
    public RadioButton femaleRadio;
    @Override
    public final void addFields()
    {
        addField("Phone");
        addField("Mobile");
        addField("Address");
        addField("Birthday");
        addField("Gender");
        addField("BloodCode");
    }
    @Override
    public final void loadFields(ArbDbCursor cs) throws Exception
    {
        phoneEdit.setText( cs.getStr("Phone"));
        mobileEdit.setText(cs.getStr("Mobile"));
        addressEdit.setText(cs.getStr("Address"));
        bloodCodeEdit.setText(cs.getStr("BloodCode"));
        birthdayEdit.setDate(cs.getStr("Birthday"));
        // Any value other than 0 or 1 leaves both buttons unchecked; saving then writes 1, because
        // bindFields tests only the male button.
        maleRadio.setChecked(cs.getInt("Gender") == 0);
        femaleRadio.setChecked(cs.getInt("Gender") == 1);
    }
    @Override
    public final int bindFields(ArbDbStatement stmt, int iNextParam) throws SQLException
    {
        // The first field starts at iNextParam+1. The three text fields go through ParamBinder,
        // and its returned index is where the birthday string is bound. After that, the index
        // steps once for each remaining field, and the blood-code index is returned.
        iNextParam++;
        iNextParam = ParamBinder.bindText(phoneEdit, stmt, iNextParam, iNextParam, 1);

        iNextParam = ParamBinder.bindText(mobileEdit, stmt, iNextParam, iNextParam, 1);

        iNextParam = ParamBinder.bindText(addressEdit, stmt, iNextParam, iNextParam, 1);

        stmt.bindStr(iNextParam, birthdayEdit.getDate());
        iNextParam++;
        // gender: 0 male, 1 female
        if(maleRadio.isChecked())
            stmt.bindInt(iNextParam, 0);
        else
            stmt.bindInt(iNextParam,1);

        iNextParam++;
        stmt.bindStr(iNextParam, bloodCodeEdit.getStr());
        return iNextParam;
    }
    @Override
    public final void clearCard(boolean refresh)
    {
        // The base reset always receives true; if any control throws, the error is logged and the
        // resets after it are skipped.
        super.clearCard(true);
        try{
            phoneEdit.setText("");
            mobileEdit.setText("");
            addressEdit.setText("");
            bloodCodeEdit.setText("");
            birthdayEdit.resetDate();
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);
        }catch (Exception ex){
            ArbGlobal.addError("Acc183", ex);
        }
    }
    @Override
    public final void setCardLayout()
    {
        setContentView(com.taldavik.distribution.R.layout.card_patients);
        startSetting();
    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public final void startSetting()
    {
        TextView txtTitle = findViewById(com.taldavik.distribution.R.id.textTitle);
        txtTitle.setText(AppContext.getLangText(com.taldavik.distribution.R.string.card_patients));

        tableName = "Patients";
        initCard("card_patients", false,false);
        withExtraData = true;
        withColor = true;
        withDetails = true;
        withOrder = true;

        phoneEdit = findViewById(com.taldavik.distribution.R.id.editPhone);
        mobileEdit = findViewById(com.taldavik.distribution.R.id.editMobile);
        addressEdit = findViewById(com.taldavik.distribution.R.id.editAddress);
        bloodCodeEdit = findViewById(com.taldavik.distribution.R.id.editBloodCode);
        birthdayEdit = findViewById(com.taldavik.distribution.R.id.editBirthday);
        // All controls, including the calendar setup, are looked up before super.startSetting()
        // runs at the end.
        birthdayEdit.setupCalendar(this);

        maleRadio = findViewById(com.taldavik.distribution.R.id.radioMale);
        femaleRadio = findViewById(com.taldavik.distribution.R.id.radioFemale);
        super.startSetting();
    }
}
