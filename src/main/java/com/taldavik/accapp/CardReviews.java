/*
 * Edits one row of the Reviews table through malady, treatment, drug and price text edits, a date
 * picker and a patient picker. loadCreate sets the layout, then startSetting binds views and table
 * before the base setup. clearRow resets a new row and getRecordFiled loads a stored one by column
 * name. isCheckBeforeAddModified gates the save before addAndModifiedRowFiled binds the six
 * values, and each override logs its own exceptions through Global.addError under its own code.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.PatientsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardReviews extends ArbDbCardGeneral {
    private ArbDBEditText editMalady, editTreatment, editDrug, editPrice;
    private CalendarEdit editDate;
    private PatientsEdit editPatients;

    @Override
    public void loadCreate() {
        // The layout must be set first, since startSetting looks its views up with findViewById.
        setContentView(R.layout.card_reviews);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.reviews));
            tableName = "Reviews";
            openPower("reviews", false, false);
            isImageCard = true;
            isColorCard = false;
            editMalady = (ArbDBEditText) findViewById(R.id.editMalady);
            editTreatment = (ArbDBEditText) findViewById(R.id.editTreatment);
            editDrug = (ArbDBEditText) findViewById(R.id.editDrug);
            editPrice = (ArbDBEditText) findViewById(R.id.editPrice);
            editDate = (CalendarEdit) findViewById(R.id.editDate);
            editDate.execute(this);
            editPatients=(PatientsEdit)findViewById(R.id.editPatients);
            editPatients.execute(this);
        } catch (Exception ex) {
            Global.addError("Acc015", ex);
        }
        // Called outside the try, so the base setup still runs even when a lookup above fails and
        // leaves later edits null.
        super.startSetting();
    }

    @Override
    public void clearRow(boolean bl) {
        super.clearRow(bl);
        try {
            editMalady.setText("");
            editTreatment.setText("");
            editDrug.setText("");
            editPrice.setText("");
            editPatients.setText("");
            // The date is not blanked like the text edits; dateNow gives it a fresh value for each
            // cleared row.
            editDate.dateNow();
        } catch (Exception ex) {
            Global.addError("Acc183", ex);
        }
    }

    @Override
    public void setStartFields() {
        // The order of these fields has to match the bind order in addAndModifiedRowFiled;
        // getRecordFiled reads them by name, and the declared types are not read.
        addField("Malady", TTypeField.Int);
        addField("Treatment", TTypeField.Int);
        addField("Drug", TTypeField.String);
        addField("Price", TTypeField.Int);
        addField("Date", TTypeField.Date);
        addField("PatientGUID", TTypeField.Guid);
    }

    @Override
    public void getRecordFiled(ArbDbCursor arbDbCursor) {
        try {
            // A failure on any column skips the rest, so those edits keep whatever they held
            // before.
            editMalady.setText(arbDbCursor.getStr(arbDbCursor.getColumnIndex("Malady")));
            editTreatment.setText(arbDbCursor.getStr(arbDbCursor.getColumnIndex("Treatment")));
            editDrug.setText(arbDbCursor.getStr(arbDbCursor.getColumnIndex("Drug")));
            editPrice.setText(arbDbCursor.getStr(arbDbCursor.getColumnIndex("Price")));
            editDate.setDate(arbDbCursor.getDate(arbDbCursor.getColumnIndex("Date")));
            editPatients.setGUID(arbDbCursor.getGuid(arbDbCursor.getColumnIndex("PatientGUID")));
        } catch (Exception ex) {
            Global.addError("Acc1057", ex);
        }
    }

    @Override
    public boolean isCheckBeforeAddModified() {
        try {
            // a review must belong to a patient
            if(editPatients.getGUID().equals("00000000-0000-0000-0000-000000000000")){
                Global.showMes(R.string.meg_check_patient);
                // Returning false stops the add or modify after the message; if the check itself
                // throws, the error is logged and the method falls through to true.
                return false;
            }
        } catch (Exception ex) {
            Global.addError("Acc851", ex);
        }
        return true;
    }

    @Override
    public int addAndModifiedRowFiled(ArbDbStatement arbDbStatement, int i) {
        try {
            // Each bind pre-increments i, so entering with i = 3 fills parameters 4 through 9 and
            // returns 9, the last index used, for the caller to continue from.
            arbDbStatement.bindStr(++i, editMalady.getStr());
            arbDbStatement.bindStr(++i, editTreatment.getStr());
            arbDbStatement.bindStr(++i, editDrug.getStr());
            arbDbStatement.bindStr(++i, editPrice.getStr());
            arbDbStatement.bindDate(++i, editDate.getDate());
            arbDbStatement.bindGuid(++i, editPatients.getGUID());
        } catch (Exception ex) {
            Global.addError("Acc583", ex);
        }
        return i;
    }

    @Override
    public void deforeSave() {
        super.deforeSave();
        // After the base pre-save step, the inherited name and Latin-name edits are overwritten
        // with the code text, so both mirror the code on every save.
        editName.setText(editCode.getStr());
        editLatinName.setText(editCode.getStr());
    }
}
