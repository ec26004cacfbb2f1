/*
 * Edit card for the Parts table, where each part has a parent part, a printer, a branch and three
 * flags, entered through lookup edits and check boxes. addFields, loadFields and bindFields treat
 * these six columns in one fixed order. checkInput refuses a part picked as its own parent and
 * then defers to the base validation. clearCard resets the lookups, checks IsMaster and clears the
 * other two boxes. startSetting also registers Materials as a linked table and wires a button that
 * opens ChartParts.
 */
package acc.app.accapp;

import helpers.ParamBinder;

import acc.app.acclib.BranchsEdit;
import acc.app.acclib.PartsEdit;
import acc.app.acclib.PrintersEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import java.sql.SQLException;

public class CardParts extends BaseCardActivity
{
    public PartsEdit partsEdit;
    public PrintersEdit printersEdit;
    public BranchsEdit branchesEdit;
    public CheckBox isMasterCheck;
    public CheckBox isWithoutPrintCheck;
    public CheckBox isOrderScreenCheck;
    @Override
    public final void addFields()
    {
        addField("ParentGUID");
        addField("PrinterGUID");
        addField("BranchGUID");
        addField("IsMaster");
        addField("IsWithoutPrint");
        addField("IsOrderScreen");
    }
    @Override
    public final void loadFields(ArbDbCursor cs) throws Exception
    {
        partsEdit.setGUID(cs.getGuid("ParentGUID"));
        printersEdit.setGUID(cs.getGuid("PrinterGUID"));
        branchesEdit.setGUID(cs.getGuid("BranchGUID"));

        isMasterCheck.setChecked(cs.getBool("IsMaster"));
        isWithoutPrintCheck.setChecked(cs.getBool("IsWithoutPrint"));
        isOrderScreenCheck.setChecked(cs.getBool("IsOrderScreen"));

    }
    @Override
    public final int bindFields(ArbDbStatement stmt, int iNextParam) throws SQLException
    {
        // The three GUIDs take iNextParam+1 to +3 through pre-increments; the first two flags go
        // through ParamBinder, whose returned index is carried forward, and the index the
        // order-screen flag is bound at is what gets returned.
        iNextParam++;
        stmt.bindGuid(iNextParam,partsEdit.getGUID());
        iNextParam++;
        stmt.bindGuid(iNextParam,printersEdit.getGUID());
        iNextParam++;
        stmt.bindGuid(iNextParam,branchesEdit.getGUID());

        iNextParam++;
        iNextParam = ParamBinder.bindChecked(isMasterCheck, stmt, iNextParam, iNextParam, 1);

        iNextParam = ParamBinder.bindChecked(isWithoutPrintCheck, stmt, iNextParam, iNextParam, 1);
        stmt.bindBool(iNextParam, isOrderScreenCheck.isChecked());

        return iNextParam;
    }
    @Override
    public final void clearCard(boolean refresh)
    {
        super.clearCard(true);
        // A failure in any reset is logged under one code, and the resets after the failing one
        // are skipped.
        try{
            partsEdit.clearValue();
            printersEdit.clearValue();
            branchesEdit.clearValue();
            isMasterCheck.setChecked(true);
            isWithoutPrintCheck.setChecked(false);
            isOrderScreenCheck.setChecked(false);
        }catch (Exception ex){
            ArbGlobal.addError("Acc183", ex);
        }
    }
    @Override
    public final void setCardLayout()
    {
        setContentView(com.taldavik.distribution.R.layout.card_parts);
        startSetting();
    }
//-----------------------------------------------------------------------------------------------------
    @Override
    public final void startSetting()
    {
        TextView txtTitle = findViewById(com.taldavik.distribution.R.id.textTitle);
        txtTitle.setText(getLang(com.taldavik.distribution.R.string.card_parts));

        tableName = "Parts";
        initCard("card_parts", false,false);
        addLinkedTable("Materials");

        printersEdit = findViewById(com.taldavik.distribution.R.id.editPrinters);
        printersEdit.textName = findViewById(com.taldavik.distribution.R.id.textPrinters);
        printersEdit.setupEdit(this);

        branchesEdit = findViewById(com.taldavik.distribution.R.id.editBranchDef);
        branchesEdit.textName = findViewById(com.taldavik.distribution.R.id.textBranchDef);
        branchesEdit.setupEdit(this);

        partsEdit = findViewById(com.taldavik.distribution.R.id.editParent);
        partsEdit.setupEdit(this);

        isMasterCheck = findViewById(com.taldavik.distribution.R.id.checkIsMaster);
        isWithoutPrintCheck = findViewById(com.taldavik.distribution.R.id.checkIsWithoutPrint);
        isOrderScreenCheck = findViewById(com.taldavik.distribution.R.id.checkIsOrderScreen);

        (findViewById(com.taldavik.distribution.R.id.buttonChartParts)).setOnClickListener(new CardParts.ChartClickListener());
        hasExtraFields = true;
        super.startSetting();
    }
//-----------------------------------------------------------------------------------------------------
    public final class ChartClickListener implements View.OnClickListener{@Override public final void onClick(View v)
    {startActivity(new Intent(CardParts.this, ChartParts.class));}}
//-----------------------------------------------------------------------------------------------------
    @Override
    public final boolean checkInput()
    {
        // Any exception here is logged, and checkInput then returns false instead of running the
        // base checks.
        try {
            // a part cannot be its own parent
            if (!currentGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                // This runs only when currentGUID differs from the constant above; for example,
                // editing record G with G chosen as its parent shows the main-record message and
                // returns false.
                if (partsEdit.getGUID().equals(currentGUID))
                {
                    AppContext.showMessage(com.taldavik.distribution.R.string.meg_please_check_main_record);
                    return false;
                }
            }
            // Reached only when the parent check passes; the remaining validation is left to the
            // base card.
            return super.checkInput();
        }catch (Exception ex){
            ArbGlobal.addError("Acc853", ex);
            return false;
        }
    }
//-----------------------------------------------------------------------------------------------------
}
