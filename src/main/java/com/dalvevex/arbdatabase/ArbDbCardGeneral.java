/*
 * Implements a generic record card screen for a table whose rows hold Number, GUID, Code, Name,
 * LatinName, Notes, IsView, SecurityID, ModifiedDate and UserGUID, plus optional Ord, Color, one
 * general text column and a list of extra fields. onCreate runs setStartFields and then
 * loadCreate, which hides the layouts that the flags leave unused. getRecord builds a SELECT from
 * the same flags, reads one row by GUID and fills the widgets on the UI thread. addRow and
 * modifiedRow check the inputs, build INSERT or UPDATE text in the same column order and bind
 * parameters by a running index. Subclasses add columns with addField and bind their values in the
 * hook methods, which take the last index already bound.
 */
package com.dalvevex.arbdatabase;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbConvert;

public class ArbDbCardGeneral extends ArbDbCardActivity {
    //*** Property Defaulte
    public TField[] fields;
    public boolean isOrderCard = false;
    /**
     * When false, a blank Latin name is saved as a copy of Name on add and modify.
     */
    public boolean isNullLatinName = false;
    /**
     * When true, a duplicate code entered on add is replaced by one from ArbDbGlobal.getCode
     * instead of rejecting the save.
     */
    public boolean isChangeCodeAdd = false;

    /**
     * Column name of the single general text field; the empty string turns the field off in the
     * layout, the SELECT, the INSERT and the UPDATE.
     */
    public String fieldGeneral = "";
    /**
     * Name and LatinName as last loaded by getRecord; modifiedRow compares them with the edited
     * values to decide whether the Latin name should follow a renamed Name.
     */
    private String nameHold = "";
    private String latinNameHold = "";
    /**
     * Starts from the global setting; when false, add and modify reject a Name that
     * ArbDbGlobal.checkName reports as taken.
     */
    public boolean isAllowNamesRepeat = ArbDbSetting.isAllowNamesRepeat;

    //*** Method
    public void startSetting() {
        super.startSetting();
    }

    public void loadCreate() {
        try {
            this.setContentView(R.layout.arb_db_card_general);
            // Settings run before the visibility checks below, so flags read there must already be
            // set, which onCreate does through setStartFields.
            this.startSetting();


            if (this.isOrderCard == false){
                View temp = this.findViewById(R.id.layoutOrder);
                temp.setVisibility(View.GONE);
            }

                        if (this.isImageCard == false){
                View temp = this.findViewById(R.id.layoutImage);
                temp.setVisibility(View.GONE);
            }

            if (this.fieldGeneral.equals(""))
            {
                View temp = this.findViewById(R.id.layoutField);
                temp.setVisibility(View.GONE);
            }else {
                TextView tTF = this.findViewById(R.id.textField);
                // The label comes from ArbDbGlobal.getLang with the column name as its key, so the
                // column name also acts as the caption key.
                tTF.setText(ArbDbGlobal.getLang(this.fieldGeneral));
            }


        } catch (Exception e) {
            ArbDbGlobal.addError("DB121", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Runs before loadCreate so a subclass can set isOrderCard, fieldGeneral or call
            // addField before the layout and SQL depend on them.
            this.setStartFields();
            this.loadCreate();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB122", e);
        }
    }

    public void clearRow (boolean isErorr)
    {
        super.clearRow(isErorr);
        // Re-runs startChangeCard after the parent clears the widgets, so the card state matches
        // the empty form.
        this.startChangeCard();
    }

    /**
     * Returns one ", name" fragment per registered field, appended to the SELECT column list;
     * returns "" when no fields exist or on error.
     */
    public String getRecordSql() {
        try {
            String str = "";
            if (this.fields != null) {
                for (int i = 0; i < this.fields.length; i++) {
                    str += ", " + this.fields[i].name;
                }
            }
            return str;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB123", e);
        }
        return "";
    }

    public String getFieldGeneral(ArbDbCursor record) {
        try{
            // Reads the column named by fieldGeneral; on failure the error is logged and the
            // caller gets "".
            return record.getStr(fieldGeneral);
        }catch (Exception e){
            ArbDbGlobal.addError("DB048", e);
        }
        return "";
    }


    public void getRecord(final String StrValue) {
        try {
            currentGuid = StrValue;
            //*** list SQL
            String strWhere = " where GUID = '" + StrValue + "'";
            String strSql = " SELECT Number, GUID, Code, Name, LatinName, Notes, IsView, SecurityID, ModifiedDate, UserGUID ";
            if (isOrderCard) {
                // Replaces the base list rather than appending, so Ord is read only on order
                // cards.
                strSql = " SELECT Number, GUID, Code, Name, LatinName, Notes, IsView, SecurityID, ModifiedDate, UserGUID  , Ord ";
            }
            if (isColorCard) strSql += " , Color ";
            if (!this.fieldGeneral.equals(""))
                strSql += " , " + this.fieldGeneral;


            strSql += this.getRecordSql();

            strSql += " from " + tableName;
            strSql += strWhere;
            // The query runs on the calling thread; only the widget updates below are posted to
            // the UI thread, so the cursor must stay open until the Runnable ends.
            final ArbDbCursor cursor = ArbDbGlobal.con().rawQuery(strSql);
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                getRecordSecurity(cursor);
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentNumber = cursor.getInt("Number");
                            setEditNumber(currentNumber, false);
                            if (editCode != null)
                                editCode.setText(cursor.getStr("Code"));
                            editName.setTextSecurity(cursor.getStr("Name"), isConfidentialityHigh);
                            // A Latin name equal to Name is shown as blank; on save, the blank is
                            // filled back from Name unless isNullLatinName is set.
                            if (!cursor.getStr("Name").equals(cursor.getStr("LatinName")))
                                editLatinName.setTextSecurity(cursor.getStr("LatinName"), isConfidentialityHigh);
                            else editLatinName.setText("");
                            editNotes.setTextSecurity(cursor.getStr("Notes"), isConfidentialityHigh);
                            // The raw stored values are kept here, not the text shown, because the
                            // widgets may hide them when confidentiality is high.
                            nameHold = cursor.getStr("Name");
                            latinNameHold = cursor.getStr("LatinName");
                            checkIsView.setChecked(cursor.getBool("IsView"));
                            if (isOrderCard)
                                editOrder.setInt(cursor.getInt("Ord"));

                            if (isColorCard)
                                setColor( cursor.getColor("Color"));
                            if (!fieldGeneral.equals("")){
                                editField.setText(getFieldGeneral(cursor));
                            }
                            // Hook for subclasses to read their extra fields from the same cursor,
                            // which still holds the row at this point.
                            getRecordFiled(cursor);

                            if (isImageCard) {
                                loadImage(StrValue);
                            }

                            startChangeCard();

                            // Closed last, after the hooks and image loading, which may still read
                            // from the cursor.
                            if (cursor != null) cursor.close();
                        } catch (Exception e) {
                            ArbDbGlobal.addError("DB189", e);
                        }
                    }
                });
            }else {
                // No row matched the GUID, so -1 marks the card as holding no saved record.
                currentNumber = -1;
                startChangeCard();
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB049", e);
        }
    }

    /**
     * Column fragment for the INSERT list; it must give one entry per field to match the
     * placeholders from addRowSqlAfter.
     */
    public String addRowSqlBefore() {
        try {
            String str = "";
            if (this.fields != null) {
                for (int i = 0; i < this.fields.length; i++) {
                    str += ", " + this.fields[i].name;
                }
            }
            return str;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB124", e);
        }
        return "";
    }

    /**
     * One ", ? " per registered field, so with two fields it returns ", ? , ? " to match the two
     * names from addRowSqlBefore.
     */
    public String addRowSqlAfter() {
        try {
            String str = "";
            if (this.fields != null) {
                for (int i = 0; i < this.fields.length; i++) {
                    str += ", ? ";
                }
            }
            return str;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB125", e);
        }
        return "";
    }

    /**
     * Shared add/modify hook; it receives the last bound parameter index and must return the last
     * index it bound, and the base version binds nothing.
     */
    public int addAndModifiedRowFiled(ArbDbStatement c, int valNum){
        return valNum;
    }
    /**
     * Add-only hook run after the shared one; since it returns nothing, it must be the last to
     * bind on insert.
     */
    public void addRowFiled(ArbDbStatement c, int valNum){

    }

    public void getRecordFiled(ArbDbCursor record){

    }

    /**
     * Supplies the value stored in the fieldGeneral column on add and modify.
     */
    public String setfieldGeneral(){
        return editField.getText().toString();
    }

    public boolean addRow(boolean isClear, boolean isRefresh)
            throws Exception {
        // Stops before any database work if the parent refuses the add.
        if (!super.addRow(isClear, isRefresh)) return false;
        int MaxNumber;

        // The new Number is one above the current maximum for this table and whereField, so an
        // empty table gives getMaxNumber plus one.
        MaxNumber = ArbDbGlobal.getMaxNumber(tableName, whereField) + 1;
        // The GUID is made and recorded before the checks, so a save rejected later still has its
        // GUID added to the history.
        lastSaveGuid = ArbDbGlobal.newGuid();
        this.addHistoryGUID(lastSaveGuid);
        //*** save
        String code  = "";
        if (editCode != null)
            code = editCode.getText().toString().trim();

        String tempStrName = editName.getText().toString().trim();
        String tempStrLatinName = editLatinName.getText().toString().trim();
        // Example: Name "Box" with a blank Latin name saves LatinName "Box" unless isNullLatinName
        // is true.
        if (isNullLatinName == false)
            if (tempStrLatinName.equals(""))
                tempStrLatinName = tempStrName;
        String notes = editNotes.getText().toString();
        boolean isView = checkIsView.isChecked();

        if (editCode != null)
            if (code.equals("")) {
                ArbDbGlobal.showMes(R.string.meg_check_code);
                return false;
            }
        if (tempStrName.equals("")) {
            ArbDbGlobal.showMes(R.string.meg_check_name);
            return false;
        }

        if (editCode != null)
            if (ArbDbGlobal.checkCode(tableName, code, whereField) == false) {
                if (isChangeCodeAdd == false) {
                    ArbDbGlobal.showMes(R.string.repeater_code);
                    return false;
                } else {
                    // A generated code is checked again, and the add still fails if that code is
                    // also taken.
                    code = ArbDbGlobal.getCode(tableName, codeField, whereField);
                    if (ArbDbGlobal.checkCode(tableName, code, whereField) == false) {
                        ArbDbGlobal.showMes(R.string.repeater_code);
                        return false;
                    }

                }
            }

        if (!isAllowNamesRepeat)
            if (ArbDbGlobal.checkName(tableName, tempStrName, whereField) == false) {
                ArbDbGlobal.showMes(R.string.repeater_name);
                return false;
            }

        // The optional columns are appended in the order Ord, Color, general field, extra fields;
        // the placeholders and binds below follow the same order.
        String str =  " insert into " + tableName
                + "  (Number, GUID, Code, Name, LatinName, Notes, IsView, SecurityID, ModifiedDate, UserGUID ";
        if (isOrderCard) str += ", Ord ";
        if (isColorCard) str += ", Color ";
        if (!fieldGeneral.equals("")) str += ", " + fieldGeneral ;
        str += this.addRowSqlBefore();
        str += " )values( ";
        str += " ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ";
        if (isOrderCard) str += ", ? ";
        if (isColorCard) str += ", ? ";
        if (!fieldGeneral.equals("")) str += ", ? ";
        str += this.addRowSqlAfter();
        str += " ) ";

            ArbDbStatement command = ArbDbGlobal.con().compileStatement(str);
            command.bindInt(1,MaxNumber);
            command.bindGuid(2, lastSaveGuid);
            command.bindStr(3,code);
            command.bindStr(4,tempStrName);
            command.bindStr(5,tempStrLatinName);
            command.bindStr(6,notes);
            command.bindBool(7, isView);
            command.bindInt(8, f_SecurityID);
            command.bindDateTime(9, ArbDbGlobal.getDateTimeNow());
            // Index 10 is UserGUID; each optional bind pre-increments, so with Ord on, Color off,
            // a general field and two extra fields, Ord is 11, the general field 12 and the hooks
            // must bind 13 and 14.
            int valNum = 10;
            command.bindGuid(valNum, ArbDbGlobal.userGUID);

            if (isOrderCard) command.bindInt(++valNum, ArbConvert.StrToInt(editOrder.getText().toString()));
            if (isColorCard) command.bindInt(++valNum, colorCard);
            if (!fieldGeneral.equals("")) command.bindStr(++valNum, this.setfieldGeneral());

            // The returned index feeds addRowFiled, so add-only fields are bound after the shared
            // ones.
            valNum = this.addAndModifiedRowFiled(command, valNum);
            this.addRowFiled(command,valNum);
            command.executeInsert();


            if (isImageCard) {
                saveImage(lastSaveGuid);
            }

            // Runs after the insert, so detail rows can refer to the saved GUID.
            saveDetails(lastSaveGuid);

            ArbDbGlobal.showMes(R.string.meg_added_successfully);
            return true;
    }

    public void afterAdd(final boolean isClear, final boolean isRefresh) {
        super.afterAdd(isClear, isRefresh);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears for a new entry only when the caller asks for it and the setting
                    // allows it; otherwise the saved row is reloaded only when a refresh is asked
                    // for and the setting is off, and if neither holds nothing is reset.
                    if (isClear && ArbDbSetting.isNewAfterAdd) {
                        clearRow();
                        startChangeCard();
                    } else if (isRefresh && ArbDbSetting.isNewAfterAdd == false) {
                        getRecord(lastSaveGuid);
                        stateButton();
                        startChangeCard();
                    }

                } catch (Exception e) {
                    ArbDbGlobal.addError("DB126", e);
                }
            }
        });
    }

    /**
     * Modify-only hook run after the shared one; it must return the last index it bound, since the
     * WHERE GUID parameter uses the next one.
     */
    public int modifiedRowFiled(ArbDbStatement c, int valNum){
        return valNum;
    }

    /**
     * One ", name = ? " per field for the UPDATE SET list, in the same order the hooks bind them.
     */
    public String modifiedRowSql() {
        try {
            String str = "";
            if (this.fields != null) {
                for (int i = 0; i < this.fields.length; i++) {
                    str += ", " + this.fields[i].name + " = ? ";
                }
            }
            return str;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB126", e);
        }
        return "";
    }

    public boolean modifiedRow(boolean isClear, boolean isRefresh)
            throws Exception {
        // Stops before any change if the parent refuses the modify.
        if (!super.modifiedRow(isClear, isRefresh)) return false;

        String code = "";
        if (editCode != null) code = editCode.getText().toString().trim();


        String tempStrName = editName.getText().toString().trim();
        String tempStrLatinName = editLatinName.getText().toString().trim();
        if (isNullLatinName == false)
            if (tempStrLatinName.equals(""))
                tempStrLatinName = tempStrName;

        // When Latin names are hidden and the stored pair matched, a renamed Name carries the
        // Latin name along: stored "Box"/"Box", Name edited to "Crate" with the Latin input still
        // "Box" saves LatinName "Crate".
        if (!ArbDbSetting.isShowLatinName)
            if (nameHold.equals(latinNameHold))
                if (!nameHold.equals(tempStrName)) {
                    if (latinNameHold.equals(tempStrLatinName))
                        tempStrLatinName = tempStrName;
                }
        String notes = editNotes.getText().toString();
        boolean isView = checkIsView.isChecked();

        if (editCode != null)
            if (code.equals("")) {
                ArbDbGlobal.showMes(R.string.meg_check_code);
                return false;
            }
        if (tempStrName.equals("")) {
            ArbDbGlobal.showMes(R.string.meg_check_name);
            return false;
        }

        if (editCode != null)
            if (ArbDbGlobal.checkCode(tableName, code, currentGuid, whereField) == false) {
                ArbDbGlobal.showMes(R.string.repeater_code);
                return false;
            }

        if (!isAllowNamesRepeat)
            if (ArbDbGlobal.checkName(tableName, tempStrName, currentGuid, whereField) == false) {
                ArbDbGlobal.showMes(R.string.repeater_name);
                return false;
            }

        // A modify saves under the loaded GUID, so any later refresh reloads that same record.
        lastSaveGuid = currentGuid;

        String str = " update " + tableName + " set "
                + " Code = ?, Name = ?, LatinName = ?, Notes = ?, IsView = ?"
                + ", SecurityID = ?, ModifiedDate = ?, UserGUID = ? ";
        if (isOrderCard) str += " , Ord = ? ";
        if (isColorCard) str += " , Color = ? ";
        if (!fieldGeneral.equals("")) str += " , " + fieldGeneral +  " = ? ";
        str += this.modifiedRowSql();
        str += " where GUID = ?";
        this.addHistoryGUID(currentGuid);

        ArbDbStatement command = ArbDbGlobal.con().compileStatement(str);
        command.bindStr(1,code);
        command.bindStr(2,tempStrName);
        command.bindStr(3,tempStrLatinName);
        command.bindStr(4,notes);
        command.bindBool(5, isView);
        command.bindInt(6, f_SecurityID);
        command.bindDateTime(7, ArbDbGlobal.getDateTimeNow());

        // Index 8 is UserGUID; unlike addRow there is no Number column, so the optional binds
        // start at 9.
        int valNum = 8;
        command.bindGuid(valNum, ArbDbGlobal.userGUID);
        if (isOrderCard) command.bindInt(++valNum, ArbConvert.StrToInt(editOrder.getText().toString()));
        if (isColorCard) command.bindColor(++valNum, colorCard);
        if (!fieldGeneral.equals("")) command.bindStr(++valNum ,this.setfieldGeneral());

        valNum = this.addAndModifiedRowFiled(command, valNum);
        valNum = this.modifiedRowFiled(command, valNum);

        // The WHERE GUID parameter always takes the index after the last bound column, so the
        // hooks must return an accurate index.
        command.bindGuid(++valNum, currentGuid);
        command.executeUpdate();

        if (isImageCard) {
            saveImage(currentGuid);
        }
        saveDetails(currentGuid);

        ArbDbGlobal.showMes(R.string.meg_update_successfully);

        return true;
    }

    public void afterModified(final boolean isClear, final boolean isRefresh) {
        super.afterModified(isClear, isRefresh);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any other case, including a clear that the setting refuses, keeps the edited
                    // record on screen and only refreshes the card state.
                    if (isClear && ArbDbSetting.isNewAfterModified) {
                        clearRow();
                        startChangeCard();
                    } else {
                        startChangeCard();
                    }

                } catch (Exception e) {
                    ArbDbGlobal.addError("DB126", e);
                }
            }
        });
    }

    // Grows the fields array by one, copying the existing entries, and appends the new field
    public void addField(String name, TTypeField type) {
        try {
            if (this.fields == null) {
                this.fields = new TField[1];
            } else {
                int count = this.fields.length;
                // Each entry is copied into a fresh TField, so the array ends up holding new
                // objects and not the instances that were there before.
                TField[] oldFields = new TField[count];
                for (int i = 0; i < count; i++) {
                    oldFields[i] = new TField();
                    oldFields[i].name = this.fields[i].name;
                    oldFields[i].type = this.fields[i].type;
                }
                this.fields = new TField[count + 1];
                for (int i = 0; i < count; i++) {
                    this.fields[i] = new TField();
                    this.fields[i].name = oldFields[i].name;
                    this.fields[i].type = oldFields[i].type;
                }
            }
            // In both branches the last slot is the empty one, so the new field always goes to the
            // end and keeps the order used by the SQL builders.
            int last = this.fields.length - 1;
            this.fields[last] = new TField();
            this.fields[last].name = name;
            this.fields[last].type = type;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB157", e);
        }
    }

    /**
     * Type tag stored with each extra field; this class only stores it and never reads it.
     */
    public enum TTypeField {
        None,
        String,
        Int,
        Qty,
        Price,
        Boolean,
        Guid,
        Time,
        Date,
        DateTime
    }

    ;

    /**
     * Inner, non-static class, so each instance belongs to an ArbDbCardGeneral; addField creates
     * them with the default values below.
     */
    public class TField {
        public String name = "";
        public TTypeField type = TTypeField.None;
    }

    /**
     * Empty hook called after both insert and update with the saved GUID.
     */
    public void saveDetails(String StrGUIDArb) {
    }

    /**
     * Empty hook that onCreate runs before the layout is set up; subclasses use it to set flags
     * and register fields.
     */
    public void setStartFields (){}

}
