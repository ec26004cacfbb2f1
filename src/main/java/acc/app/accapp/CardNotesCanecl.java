/*
 * Edit card for the NotesCancel table that links each record to one material and one group, chosen
 * through lookup edits, alongside the base card's color, order and extra data. addFields,
 * loadFields and bindFields handle the same two columns, MaterialGUID then GroupGUID, and their
 * order must match. The material is read and bound as a GUID, while the group value is read and
 * bound as a string. setCardLayout sets the layout and then runs startSetting, which wires both
 * edits before handing over to the base setup.
 */
package acc.app.accapp;

import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public class CardNotesCanecl extends BaseCardActivity
{
    public MaterialsEdit materialsEdit;
    public GroupsEdit groupsEdit;
    @Override
    public final void addFields()
    {
        addField("MaterialGUID");
        addField("GroupGUID");
    }
    @Override
    public final void loadFields(ArbDbCursor cs) throws Exception
    {
        materialsEdit.setGUID(cs.getGuid("MaterialGUID"));
        groupsEdit.setGUID(cs.getStr("GroupGUID"));
    }
    @Override
    public final int bindFields(ArbDbStatement stmt, int iNextParam) throws SQLException
    {
        // Each bind is preceded by an increment, so the values go into the slots after iNextParam
        // and the last slot used is returned; called with 5, the material is bound at 6, the group
        // at 7, and 7 is returned.
        iNextParam++;
        stmt.bindGuid(iNextParam,materialsEdit.getGUID());
        iNextParam++;
        stmt.bindStr(iNextParam, groupsEdit.getGUID());return iNextParam;
    }
    @Override
    public final void setCardLayout()
    {
        setContentView(com.taldavik.distribution.R.layout.card_notes_cancel);
        startSetting();
    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public final void startSetting()
    {
        TextView txtTitle = findViewById(com.taldavik.distribution.R.id.textTitle);
        txtTitle.setText(AppContext.getLangText(com.taldavik.distribution.R.string.card_notes_orders));

        // The table name and the with* and hasExtraFields flags are all assigned before
        // super.startSetting() runs at the end; isAfterSetting is set only after that call
        // returns.
        tableName = "NotesCancel";
        initCard("card_notes_cancel", false,false);
        withColor = true;
        withOrder = true;
        withExtraData = true;

        materialsEdit = findViewById(com.taldavik.distribution.R.id.editMaterials);
        materialsEdit.textName = findViewById(com.taldavik.distribution.R.id.textMaterials);
        materialsEdit.setupEditWith(this, false);

        groupsEdit = findViewById(com.taldavik.distribution.R.id.editGroups);
        groupsEdit.textName = findViewById(com.taldavik.distribution.R.id.textGroups);
        groupsEdit.setupEditWith(this, false);

        hasExtraFields = true;
        super.startSetting();
        isAfterSetting = true;
    }
//-----------------------------------------------------------------------------------------------------
@Override
public final void clearCard(boolean refresh)
{
    // The base reset always receives true, whatever refresh is; if clearing the material edit
    // throws, the group edit is not cleared and the error is only logged.
    super.clearCard(true);
    try{
        materialsEdit.clearValue();
        groupsEdit.clearValue();
    }catch (Exception ex){
        ArbGlobal.addError("Acc183", ex);
    }
}
//-----------------------------------------------------------------------------------------------------
}
