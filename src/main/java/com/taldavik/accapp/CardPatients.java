/*
 * Edits rows of the Patients table on the generic card screen and adds phone, mobile, address,
 * birthday, gender and blood code. startSetting wires the text fields, the birthday calendar and
 * two gender radio buttons, and enables image, color and order support before the base setup. The
 * six extra columns are declared in setStartFields and bound in the same order by
 * addAndModifiedRowFiled. Gender is declared as a String field but is read and written as an
 * integer: 0 when radioMale is checked, 1 otherwise.
 */
package com.taldavik.accapp;

import android.widget.RadioButton;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardPatients extends ArbDbCardGeneral {

    private ArbDBEditText editPhone;
    private ArbDBEditText editMobile;
    private ArbDBEditText editAddress;
    private CalendarEdit editBirthday;
    private RadioButton radioMale;
    private RadioButton radioFemale;
    private ArbDBEditText editBloodCode;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_patients);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            ((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.card_patients));
            tableName = "Patients";
            openPower("card_patients", false, false);
            isImageCard = true;
            isColorCard = true;
            isNullLatinName = true;
            isOrderCard = true;
            editPhone = (ArbDBEditText)findViewById(R.id.editPhone);
            editMobile = (ArbDBEditText)findViewById(R.id.editMobile);
            editAddress = (ArbDBEditText)findViewById(R.id.editAddress);
            editBloodCode = (ArbDBEditText)findViewById(R.id.editBloodCode);
            editBirthday = (CalendarEdit)findViewById(R.id.editBirthday);
            editBirthday.execute(this);
            radioMale = (RadioButton)findViewById(R.id.radioMale);
            radioFemale = (RadioButton)findViewById(R.id.radioFemale);
        } catch (Exception ex) {
            Global.addError("Acc010", ex);
        }
        // This call sits outside the try, so the base setup runs even if a view lookup failed.
        super.startSetting();
    }

    @Override
    public void clearRow(boolean clearUniqNumber) {
        super.clearRow(clearUniqNumber);
        try {
            editPhone.setText("");
            editMobile.setText("");
            editAddress.setText("");
            editBloodCode.setText("");
            // The birthday is reset through dateNow, and gender goes back to the male radio.
            editBirthday.dateNow();
            radioMale.setChecked(true);
            radioFemale.setChecked(false);
        } catch (Exception ex) {
            Global.addError("Acc183", ex);
        }
    }

    @Override
    public void setStartFields() {
        addField("Phone", TTypeField.String);
        addField("Mobile", TTypeField.String);
        addField("Address", TTypeField.String);
        addField("Birthday", TTypeField.String);
        addField("Gender", TTypeField.String);
        addField("BloodCode", TTypeField.String);
    }

    @Override
    public void getRecordFiled(ArbDbCursor sheet) {
        try {
            editPhone.setText(sheet.getStr("Phone"));
            editMobile.setText(sheet.getStr("Mobile"));
            editAddress.setText(sheet.getStr("Address"));
            editBloodCode.setText(sheet.getStr("BloodCode"));
            editBirthday.setDate(sheet.getStr("Birthday"));
            // A Gender of 0 checks male and 1 checks female. Any other value leaves both radios
            // unchecked.
            radioMale.setChecked(sheet.getInt("Gender") == 0);
            radioFemale.setChecked(sheet.getInt("Gender") == 1);
        } catch (Exception ex) {
            Global.addError("Acc1047", ex);
        }
    }

    // Returns the index of the last bound parameter.
    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int get_ij) {
        // With get_ij = 6, Phone, Mobile, Address, Birthday, Gender and BloodCode take indexes 7
        // through 12, and 12 is returned.
        int ij = get_ij + 1;
        try {
            stat.bindStr(ij, editPhone.getStr());
            ij++;
            stat.bindStr(ij, editMobile.getStr());
            ij++;
            stat.bindStr(ij, editAddress.getStr());
            ij++;
            stat.bindStr(ij, editBirthday.getDate());
            ij++;
            // Only the male radio is tested, so a checked male radio stores 0 and any other state
            // stores 1, which is the pair of values getRecordFiled reads back.
            if (radioMale.isChecked())
                stat.bindInt(ij, 0);
            else
                stat.bindInt(ij, 1);
            ij++;
            stat.bindStr(ij, editBloodCode.getStr());
        } catch (Exception ex) {
            Global.addError("Acc581", ex);
        }
        return ij;
    }

}
