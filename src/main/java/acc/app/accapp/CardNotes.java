/*
 * Edits one row of the Notes table holding a price, a material and a group. startSetting wires the
 * two lookups. registerColumns, bindParameters and loadFromCursor all keep the order Price,
 * MaterialGUID, GroupGUID, and clearFields empties all three.
 */
package acc.app.accapp;

import common.ParamBinder;
import common.AppConfig;

import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardNotes extends  BaseCardActivity {
    public ArbDBEditText priceEdit;
    public MaterialsEdit materialsEdit;
    public GroupsEdit groupsEdit;

    /**
     * Price goes at index + 1, and the helper returns the next slot for MaterialGUID. GroupGUID is
     * bound with bindStr, matching getStr when loading, while MaterialGUID uses bindGuid and
     * getGuid. The last bound position is returned, so index 3 gives price 4, material 5, group 6,
     * returning 6.
     */
    @Override
    public final int bindParameters(ArbDbStatement pStatmant, int index) throws SQLException {
        // the bind helper returns the next parameter index
        int i = index;
        i = ParamBinder.bindDouble(priceEdit, pStatmant, i + 1, i + 1, 1);
        pStatmant.bindGuid(i, materialsEdit.getGUID());
        pStatmant.bindStr(i + 1, groupsEdit.getGUID());
        return i + 1;
    }


    @Override
    public final void loadFromCursor(ArbDbCursor c) throws Exception {
        // Price is shown through AppConfig.formatNumber rather than as the raw column text.
        priceEdit.setText(AppConfig.formatNumber(c.getDouble("Price"), false));

        materialsEdit.setGUID(c.getGuid("MaterialGUID"));
        groupsEdit.setGUID(c.getStr("GroupGUID"));
    }

    @Override
    public final void startSetting() {
        ((TextView) findViewById(R.id.textTitle)).setText(AppContext.getString(R.string.card_notes));
        tableName = "Notes"; initCard("card_notes",false, false);
        hasCustomLoad = true; hasCustomSave = true; hasCustomFields = true;

        priceEdit = (ArbDBEditText) findViewById(R.id.editPrice);
        materialsEdit = (MaterialsEdit) findViewById(R.id.editMaterials);
        materialsEdit.labelView = (TextView) findViewById(R.id.textMaterials);
        materialsEdit.setup(this, false);
        groupsEdit = (GroupsEdit) findViewById(R.id.editGroups);
        groupsEdit.labelView = (TextView) findViewById(R.id.textGroups);
        groupsEdit.setup(this, false);
        hasLookups = true;
        super.startSetting();

        // isStarted is set only after the base startSetting has finished.
        isStarted = true;

    }

    /**
     * cleartop is ignored, and failures are logged under Acc183.
     */
    @Override
    public final void clearFields(boolean cleartop)
    {
        super.clearFields(true);
        try
        {
            priceEdit.setText("");
            materialsEdit.clear();
            groupsEdit.clear();
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc183", e);
        }
    }

    @Override
    public final void setupLayout() {
        setContentView(R.layout.card_notes);
        startSetting();
    }

    @Override
    public final void registerColumns() {
        addField("Price");
        addField("MaterialGUID");
        addField("GroupGUID");
    }
}
