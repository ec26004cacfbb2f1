/*
 * Edits Permanences rows, each linking an employee to a date and a date-time, and replaces the
 * base card's record load, insert, update and clear with its own versions. startSetting wires an
 * employee picker, a calendar and a time picker, then sets editCode to null after the base setup.
 * getRecord queries by GUID and fills the views on the UI thread. addRow and modifiedRow build SQL
 * whose placeholders are bound in column order, with addAndModifiedRowFiled appending the three
 * extra values. isCheckBeforeAddModified returns false for the zero employee GUID, and clearRow
 * resets every view itself without calling the base clear.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.EmployeesEdit;
import com.taldavik.acclib.TimeEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbConvert;

public class CardPermanences extends ArbDbCardGeneral {

    private EmployeesEdit editEmployees;
    private CalendarEdit editDate;
    private TimeEdit editTime;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_permanences);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            ((TextView)findViewById(R.id.textTitle)).setText(getLang(R.string.card_permanences));
            tableName = "Permanences";
            openPower("card_permanences", false, false);
            editEmployees = (EmployeesEdit)findViewById(R.id.editEmployees);
            editEmployees.execute(this);
            editDate = (CalendarEdit)findViewById(R.id.editDate);
            editDate.execute(this);
            editTime = (TimeEdit)findViewById(R.id.editTime);
            editTime.execute(this);
        } catch (Exception ex) {
            Global.addError("Acc189", ex);
        }
        super.startSetting();
        // editCode is set to null only after the base setup has run.
        editCode = null;
    }

    @Override
    public void setStartFields() {
        addField("EmployeeGUID", TTypeField.Guid);
        addField("Date", TTypeField.Date);
        addField("DateTime", TTypeField.DateTime);
    }

    @Override
    public void getRecordFiled(ArbDbCursor sheet) {
        try {
            editEmployees.setGUID(sheet.getGuid("EmployeeGUID"));
            editDate.setDate(sheet.getDate("Date"));
            editTime.setDate(sheet.getDateTime("DateTime"));
        } catch (Exception ex) {
            Global.addError("Acc1055", ex);
        }
    }

    // Returns the index of the last bound parameter.
    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int get_ij) {
        // With get_ij = 6, EmployeeGUID is bound at 7, the date string at 8 and the date-time at
        // 9, and 9 is returned.
        int ij = get_ij + 1;
        try {
            stat.bindGuid(ij, editEmployees.getGUID());
            ij++;
            stat.bindStr(ij, editDate.getDate());
            ij++;
            // The time picker builds the stored date-time from the date string chosen in the
            // calendar, so both pickers feed this one value.
            stat.bindDateTime(ij, editTime.getDateTimeEnd(editDate.getDate()));
        } catch (Exception ex) {
            Global.addError("Acc587", ex);
        }
        return ij;
    }

    @Override
    public boolean isCheckBeforeAddModified() {
        try {
            // The message is shown and false returned only on an exact match with the zero GUID.
            // Any other GUID falls through to the base check.
            if (editEmployees.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
                Global.showMes(R.string.meg_check_employee);
                return false;
            }
        } catch (Exception ex) {
            Global.addError("Acc852", ex);
        }
        return super.isCheckBeforeAddModified();
    }

    @Override
    public void getRecord(final String guid) {
        try {
            currentGuid = guid;
            // The optional Ord and Color columns and the general field follow the four fixed
            // columns, and then getRecordSql adds the card's extra columns. Single quotes in the
            // GUID are doubled, so a'b is matched as 'a''b'.
            final String sql = "" +
                    " SELECT Number, GUID, Notes, IsActive " +
                    (isOrderCard ? " , Ord " : "") +
                    (isColorCard ? " , Color " : "") +
                    (!fieldGeneral.equals("") ? " , " + fieldGeneral : "") +
                    getRecordSql() +
                    " from " + tableName +
                    " where GUID = '" + guid.replace("'", "''") + "'";
            // The query runs on the calling thread, while every view update below is posted to the
            // UI thread.
            final ArbDbCursor sheet = Global.con().rawQuery(sql);
            sheet.moveToFirst();
            // When no row matches, currentNumber becomes -1 before startChangeCard runs.
            if (!sheet.isAfterLast())
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Number, notes and the active flag are restored before the extra
                            // fields, and startChangeCard is called last, once all views hold the
                            // record.
                            currentNumber = sheet.getInt("Number");
                            setEditNumber(currentNumber, false);
                            editNotes.setText(sheet.getStr("Notes"));
                            checkIsView.setChecked(sheet.getBool("IsActive"));
                            if (isColorCard)
                                setColor(sheet.getColor("Color"));
                            if (!fieldGeneral.equals(""))
                                editField.setText(getFieldGeneral(sheet));
                            getRecordFiled(sheet);
                            if (isImageCard)
                                loadImage(guid);
                            startChangeCard();
                            if (sheet != null) sheet.close();
                        } catch (Exception ex) {
                            Global.addError("Acc852", ex);
                        }
                    }
                });
            else{
                currentNumber = -1;
                startChangeCard();
            }
        } catch (Exception ex) {
            Global.addError("Acc852", ex);
        }
    }

    @Override
    public boolean addRow(boolean checkbefore, boolean isChangeAndView) throws Exception {
        // The new number is one above the current maximum for tableName filtered by whereField;
        // for example, a maximum of 41 gives 42.
        int newNumber = Global.getMaxNumber(tableName, whereField) + 1;
        String guid = Global.newGuid();
        lastSaveGuid = guid;
        addHistoryGUID(lastSaveGuid);
        String notes = editNotes.getText().toString();
        boolean isView = checkIsView.isChecked();
        // The six fixed columns come first, then Ord, Color and the general field when enabled,
        // then the card's extra columns. The placeholder list is built with the same conditions,
        // so the two counts match.
        String sql = " insert into " + tableName + "  (Number, GUID, Notes, IsActive, " +
                "ModifiedDate, UserGUID " +
                (isOrderCard ? ", Ord " : "") +
                (isColorCard ? ", Color " : "") +
                (!fieldGeneral.equals("") ? ", " + fieldGeneral : "") +
                addRowSqlBefore() +
                " )values( " +
                " ?, ?, ?, ?, ?, ? " +
                (isOrderCard ? ", ? " : "") +
                (isColorCard ? ", ? " : "") +
                (!fieldGeneral.equals("") ? ", ? " : "") +
                addRowSqlAfter() +
                " ) ";
        // ij ends on the index of the last bound parameter
        int ij = 1;
        ArbDbStatement stat = Global.con().compileStatement(sql);
        stat.bindInt(ij++, newNumber);
        stat.bindGuid(ij++, guid);
        stat.bindStr(ij++, notes);
        stat.bindBool(ij++, isView);
        stat.bindDateTime(ij++, Global.getDateTimeNow());
        // UserGUID is bound without incrementing ij, so ij stays at 6 and each optional bind
        // pre-increments it. With Ord and Color enabled and no general field, ij ends at 8, and
        // the extra fields start at 9.
        stat.bindGuid(ij, Global.userGUID);
        if (isOrderCard)
            stat.bindInt(++ij, ArbConvert.StrToInt(editOrder.getText().toString()));
        if (isColorCard)
            stat.bindInt(++ij, colorCard);
        if (!fieldGeneral.equals(""))
            stat.bindStr(++ij, setfieldGeneral());
        addAndModifiedRowFiled(stat, ij);
        addRowFiled(stat, ij);
        // The image and details are saved under the new GUID only after the insert has run.
        stat.executeInsert();
        if (isImageCard)
            saveImage(guid);
        saveDetails(guid);
        Global.showMes(R.string.meg_added_successfully);
        return true;
    }

    @Override
    public boolean modifiedRow(boolean checkbefore, boolean isChangeAndView) throws Exception {
        String notes = editNotes.getText().toString();
        boolean isView = checkIsView.isChecked();
        lastSaveGuid = currentGuid;
        // Unlike the insert, the update has four fixed assignments and ends with a WHERE on GUID,
        // which is bound last.
        String sql = " update " + tableName + " set  Notes = ?, IsActive = ?, ModifiedDate = ?, UserGUID = ? " +
                (isOrderCard ? " , Ord = ? " : "") +
                (isColorCard ? " , Color = ? " : "") +
                (!fieldGeneral.equals("") ? " , " + fieldGeneral + " = ? " : "") +
                modifiedRowSql() +
                " where GUID = ?";
        //--- add history
        addHistoryGUID(currentGuid);
        // ij ends on the index of the last bound parameter
        int ij = 1;
        ArbDbStatement stat = Global.con().compileStatement(sql);
        stat.bindStr(ij++, notes);
        stat.bindBool(ij++, isView);
        stat.bindDateTime(ij++, Global.getDateTimeNow());
        // ij stays at 4 after UserGUID, and each optional column pre-increments it.
        stat.bindGuid(ij, Global.userGUID);
        if (isOrderCard)
            stat.bindInt(++ij, ArbConvert.StrToInt(editOrder.getText().toString()));
        if (isColorCard)
            stat.bindColor(++ij, colorCard);
        if (!fieldGeneral.equals(""))
            stat.bindStr(++ij, setfieldGeneral());
        // Both calls return the last index they used, so the WHERE GUID lands just after them.
        // With no optional columns, the extra fields take 5 to 7, and if modifiedRowFiled adds
        // nothing, the GUID is bound at 8.
        ij = addAndModifiedRowFiled(stat, ij);
        ij = modifiedRowFiled(stat, ij);
        stat.bindGuid(ij + 1, currentGuid);
        stat.executeUpdate();
        if (isImageCard)
            saveImage(currentGuid);
        saveDetails(currentGuid);
        Global.showMes(R.string.meg_update_successfully);
        return true;
    }

    @Override
    public void clearRow(boolean clearUniqNumber) {
        // The base clearRow is not called, so every shared view is reset here, with null checks
        // guarding the views that may be null.
        try {
            editEmployees.clear();
            editDate.dateNow();
            editTime.timeNow();
            if (editNotes != null)
                editNotes.setText("");
            if (editOrder != null)
                editOrder.setText("");
            if (editField != null)
                editField.setText("");
            if (checkIsView != null)
                checkIsView.setChecked(true);
            currentNumber = -1;
            // The record identity is reset to number -1 and the zero GUID, and a fresh number is
            // displayed for a new entry.
            currentGuid = "00000000-0000-0000-0000-000000000000";
            setEditNumber(getNewNumber(), true);
            if (isImageCard)
                loadImage("00000000-0000-0000-0000-000000000000");
        } catch (Exception ex) {
            Global.addError("Acc852", ex);
        }
        // A separate try lets the button state and change tracking update even if resetting the
        // views threw.
        try {
            stateButton();
            startChangeCard();
        } catch (Exception ex) {
            Global.addError("Acc852", ex);
        }
    }

}
