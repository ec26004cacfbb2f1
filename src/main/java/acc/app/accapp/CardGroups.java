/*
 * Edits one row of the Groups table: a parent-group lookup plus the IsWeb, IsViewPos and
 * IsViewWaiters flags, which are registered, bound, loaded and cleared in that same order.
 * startSetting also registers Materials as a linked table and Groups as a tree on ParentGUID, and
 * hides options by configuration. It wires a button that recolours the group's materials directly
 * in the database. validateInput stops a group from being its own parent.
 */
package acc.app.accapp;

import common.ParamBinder;
import common.AppConfig;

import acc.app.acclib.GroupsEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.AppSettings;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardGroups extends BaseCardActivity {

    public GroupsEdit parentEdit;
    public CheckBox isWebCheck;
    public CheckBox isViewPosCheck;
    public CheckBox isViewWaitersCheck;
    /**
     * Writes selectedColor into Color on every Materials row whose GroupGUID is this card's
     * recordGUID. This runs at click time, apart from any save. The value is logged with addMes
     * first, and failures are logged under Acc643.
     */
    public final class ChangeColorClickListener implements  android.view.View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try
            {
                ArbGlobal.addMes(Integer.toString(selectedColor));
                String sSQL = " update Materials set  Color = " + Integer.toString(selectedColor) + " where GroupGUID = '" + recordGUID +"' ";
                AppContext.getDatabase().execSQL(sSQL);
            } catch (Exception e) {
                ArbGlobal.addError("Acc643", e);
            }
        }
    }
    /**
     * The parent GUID goes at index + 1 and the flags follow, and the return is the last position
     * bound. With index 5 and bindCheck advancing by one: parent 6, IsWeb 7, IsViewPos 8,
     * IsViewWaiters 9, returning 9.
     */
    @Override
    public final int bindParameters(ArbDbStatement pStatmant, int index) throws SQLException {
        // each bind helper returns the next parameter index
        int i = index;
        pStatmant.bindGuid(i + 1, parentEdit.getGUID());
        i = ParamBinder.bindCheck(isWebCheck, pStatmant, i + 2, i + 2, 1);
        i = ParamBinder.bindCheck(isViewPosCheck, pStatmant, i, i, 1);
        pStatmant.bindBool(i, isViewWaitersCheck.isChecked() );
        return i;
    }

    @Override
    public final void startSetting() {
        ((TextView) findViewById(R.id.textTitle)).setText(AppContext.getString(R.string.card_groups));
        tableName = "Groups"; initCard("card_groups", false, false);
        hasCustomFields = true; hasCustomLoad = true; hasCustomSave = true;
        addLinkedTable("Materials");
        addTreeTable("Groups", "ParentGUID");
        parentEdit = (GroupsEdit) findViewById(R.id.editParent);
        parentEdit.setup(this, false);
        isWebCheck = (CheckBox) findViewById(R.id.checkIsWeb);
        isViewPosCheck = (CheckBox) findViewById(R.id.checkIsViewPos);
        isViewWaitersCheck = (CheckBox) findViewById(R.id.checkIsViewWaiters);
        View view = ( View ) findViewById (R.id.layoutChangeColor);
        view.setVisibility(View.VISIBLE);
        Button b = (Button) findViewById(R.id.buttontChangeColor);
        b.setOnClickListener(new ChangeColorClickListener());

        // IsWeb is always hidden. The POS and waiter flags show only in POS mode with appType 1,
        // 11 or 7, and the waiter flag also needs hasWaiters. appType 14 hides the parent lookup.
        findViewById(R.id.layoutIsWeb).setVisibility(View.GONE);
        
        int iCompany = AppConfig.appType;
        boolean isViewPos = false;
        if (AppSettings.posMode)
            if (iCompany == 1 || iCompany == 11 || iCompany == 7)
                isViewPos = true;
        if (! isViewPos)
        {
            findViewById(R.id.layoutIsViewPos).setVisibility(View.GONE);
            findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);
        }
        if (!AppSettings.hasWaiters())
        {
            findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);
        }
        if (AppConfig.appType == 14) {
            findViewById(R.id.layoutParent).setVisibility(View.GONE);
        }
        
        hasLookups = true;
        super.startSetting();
    }

    /**
     * New groups start with no parent and all three flags checked. cleartop is ignored.
     */
    @Override
    public final void clearFields(boolean cleartop)
    {
        super.clearFields(true);
        try
        {
            parentEdit.clear();
            isWebCheck.setChecked(true);
            isViewPosCheck.setChecked(true);
            isViewWaitersCheck.setChecked(true);
            
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc183", e);
        }
    }

    /**
     * Fills only the parent lookup and the three flags from their columns.
     */
    @Override
    public final void loadFromCursor(ArbDbCursor c) throws Exception
    {
        parentEdit.setGUID(c.getGuid("ParentGUID"));
        isWebCheck.setChecked(c.getBool("IsWeb"));
        isViewPosCheck.setChecked(c.getBool("IsViewPos"));
        isViewWaitersCheck.setChecked(c.getBool("IsViewWaiters"));
    }

    @Override
    public final void setupLayout() {
        setContentView(R.layout.card_groups);
        startSetting();
    }

    @Override
    public final void registerColumns()
    {
        addField("ParentGUID");
        addField("IsWeb");
        addField("IsViewPos");
        addField("IsViewWaiters");
    }

    /**
     * The check is skipped for the all-zero recordGUID. Otherwise, a parent equal to the record
     * itself shows a message and fails; only that direct self-reference is compared. Exceptions
     * are logged under Acc853 and return false.
     */
    @Override
    public final boolean validateInput()
    {
        try
        {
            if (!recordGUID.equals("00000000-0000-0000-0000-000000000000"))
                if (parentEdit.getGUID().equals(recordGUID))
                {
                    AppContext.showMessage(R.string.meg_please_check_main_record);
                    return false;
                }


            return super.validateInput();

        } catch (Exception e) {
            ArbGlobal.addError("Acc853", e);
            return false;
        }
    }

}
