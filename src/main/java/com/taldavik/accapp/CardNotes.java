/*
 * Edits rows of the Notes table on the generic card screen and adds a price, a material and a
 * group to the columns that the base card class handles. startSetting wires the layout views and
 * both pickers and turns on color, order and image support before handing over to the base setup.
 * setStartFields, getRecordFiled, addAndModifiedRowFiled and clearRow all cover the same three
 * extra columns: Price, MaterialGUID and GroupGUID. Binding must follow the order in which the
 * fields are declared. Each override logs its own exceptions under a fixed code instead of
 * throwing them.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardNotes extends ArbDbCardGeneral {

    public ArbDBEditText editPrice;
    public MaterialsEdit editMaterials;
    public GroupsEdit editGroups;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_notes);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            ((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.card_notes));
            tableName = "Notes";
            openPower("card_notes", false, false);
            isColorCard = true;
            isOrderCard = true;
            isImageCard = true;
            editPrice = (ArbDBEditText)findViewById(R.id.editPrice);
            editMaterials = (MaterialsEdit)findViewById(R.id.editMaterials);
            editMaterials.textViewID = (TextView)findViewById(R.id.textMaterials);
            // Each picker is given its label TextView before execute is called with this activity.
            editMaterials.execute(this);
            editGroups = (GroupsEdit)findViewById(R.id.editGroups);
            editGroups.textViewID = (TextView)findViewById(R.id.textGroups);
            editGroups.execute(this);
            isEnableRefreshData = true;
        } catch (Exception ex) {
            Global.addError("Acc188", ex);
        }
        // This call sits outside the try, so the base setup still runs if wiring a view threw.
        // Repeated names are allowed only after the base setup has finished.
        super.startSetting();
        isAllowNamesRepeat = true;
    }

    @Override
    public void setStartFields() {
        try {
            addField("Price", TTypeField.Price);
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
            editPrice.setText("");

            editMaterials.clear();
            editGroups.clear();
        } catch (Exception ex) {
            Global.addError("Acc183", ex);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor sheet) {
        try {
            editPrice.setText(ArbDbFormat.price(sheet.getDouble("Price")));

            editMaterials.setGUID(sheet.getGuid("MaterialGUID"));
            editGroups.setGUID(sheet.getStr("GroupGUID"));
        } catch (Exception ex) {
            Global.addError("Acc1054", ex);
        }
    }

    // Returns the index of the last bound parameter.
    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int get_ij) {
        // Parameters continue right after the base columns. With get_ij = 6, Price is bound at 7,
        // MaterialGUID at 8 and GroupGUID at 9, and 9 is returned. If a bind throws, the index
        // reached so far is returned.
        int ij = get_ij + 1;
        try {
            stat.bindDouble(ij, editPrice.getDouble());
            ij++;
            stat.bindGuid(ij, editMaterials.getGUID());
            ij++;
            stat.bindStr(ij, editGroups.getGUID());
        } catch (Exception ex) {
            Global.addError("Acc575", ex);
        }
        return ij;
    }

}
