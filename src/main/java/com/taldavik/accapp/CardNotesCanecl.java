/*
 * Edits rows of the NotesCancel table on the generic card screen and adds a material picker and a
 * group picker to the columns that the base card class handles. startSetting wires both pickers
 * and enables color, order and image support before running the base setup. setStartFields,
 * getRecordFiled, addAndModifiedRowFiled and clearRow all cover the same two extra columns,
 * MaterialGUID and then GroupGUID, and binding must follow that order. Failures in each override
 * are logged with a code and not rethrown.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardNotesCanecl extends ArbDbCardGeneral {

    public MaterialsEdit editMaterials;
    public GroupsEdit editGroups;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_notes_cancel);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            ((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.card_notes_orders));
            tableName = "NotesCancel";
            openPower("card_notes_cancel", false, false);
            isColorCard = true;
            isOrderCard = true;
            isImageCard = true;
            editMaterials = (MaterialsEdit)findViewById(R.id.editMaterials);
            editMaterials.textViewID = (TextView)findViewById(R.id.textMaterials);
            editMaterials.execute(this);
            editGroups = (GroupsEdit)findViewById(R.id.editGroups);
            editGroups.textViewID = (TextView)findViewById(R.id.textGroups);
            editGroups.execute(this);
            isEnableRefreshData = true;
        } catch (Exception ex) {
            Global.addError("Acc188", ex);
        }
        // This call sits outside the try, so the base setup runs even if view wiring failed.
        // Repeated names are allowed once the base setup has finished.
        super.startSetting();
        isAllowNamesRepeat = true;
    }

    @Override
    public void setStartFields() {
        try {
            addField("MaterialGUID", TTypeField.Guid);
            addField("GroupGUID", TTypeField.Guid);
        } catch (Exception ex) {
            Global.addError("Acc540", ex);
        }
    }

    @Override
    public void clearRow(boolean clearUniqNumber) {
        super.clearRow(clearUniqNumber);
        try {
            editMaterials.clear();
            editGroups.clear();
        } catch (Exception ex) {
            Global.addError("Acc183", ex);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor sheet) {
        try {
            editMaterials.setGUID(sheet.getGuid("MaterialGUID"));
            editGroups.setGUID(sheet.getStr("GroupGUID"));
        } catch (Exception ex) {
            Global.addError("Acc1045", ex);
        }
    }

    // Returns the index of the last bound parameter.
    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int get_ij) {
        // With get_ij = 6, MaterialGUID is bound at 7 and GroupGUID at 8, and 8 is returned. The
        // group value is read and bound as a string, while the material value goes through the
        // GUID calls.
        int ij = get_ij + 1;
        try {
            stat.bindGuid(ij, editMaterials.getGUID());
            ij++;
            stat.bindStr(ij, editGroups.getGUID());
        } catch (Exception ex) {
            Global.addError("Acc575", ex);
        }
        return ij;
    }

}
