/*
 * Edits rows of the Parts table on the generic card screen and adds a parent part, a client IP
 * text, a printer, a default branch and a master flag. startSetting wires the views and pickers,
 * registers Materials as the one entry of deleteTable, and hooks up a button that opens the
 * ChartParts screen; the base setup runs after that. The five extra columns are declared in
 * setStartFields, filled from a cursor in getRecordFiled, written in the same order by
 * addAndModifiedRowFiled and reset by clearRow.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.BranchsEdit;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PrintersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardParts extends ArbDbCardGeneral {


    public PartsEdit editParent;
    private ArbDBEditText editClientIP;
    private PrintersEdit editPrinters;
    private BranchsEdit editBranchDef;
    private CheckBox checkIsMaster;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_parts);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            ((TextView)findViewById(R.id.textTitle)).setText(getLang(R.string.card_parts));
            tableName = "Parts";
            openPower("card_parts", false, false);
            // The array is sized for exactly one entry, which is filled at index 0 on the next
            // line. Adding another table needs a larger array.
            deleteTable = new ArbDbSearchActivity.DeleteTables[1];
            addDeleteTable(0, "Materials");
            editClientIP = (ArbDBEditText)findViewById(R.id.editClientIP);
            editPrinters = (PrintersEdit)findViewById(R.id.editPrinters);
            editPrinters.textViewID = (TextView)findViewById(R.id.textPrinters);
            editPrinters.execute(this);
            editBranchDef = (BranchsEdit)findViewById(R.id.editBranchDef);
            editBranchDef.textViewID = (TextView)findViewById(R.id.textBranchDef);
            editBranchDef.execute(this);
            editParent = (PartsEdit)findViewById(R.id.editParent);
            // The parent picker gets no label TextView, unlike the printer and branch pickers.
            editParent.execute(this);
            checkIsMaster = (CheckBox)findViewById(R.id.checkIsMaster);
            ArbDbButton buttonChartParts = (ArbDbButton)findViewById(R.id.buttonChartParts);
            buttonChartParts.setOnClickListener(new chart_clicker());
            isEnableRefreshData = true;
        } catch (Exception ex) {
            Global.addError("Acc189", ex);
        }
        // This call sits outside the try, so the base setup happens even if wiring a view threw.
        super.startSetting();
    }

    @Override
    public void setStartFields() {
        addField("ParentGUID", TTypeField.Guid);
        addField("ClientIP", TTypeField.String);
        addField("PrinterGUID", TTypeField.Guid);
        addField("BranchGUID", TTypeField.Guid);
        addField("IsMaster", TTypeField.Boolean);
    }

    @Override
    public void clearRow(boolean clearUniqNumber) {
        super.clearRow(clearUniqNumber);
        try {
            editParent.clear();
            editClientIP.setText("");
            editPrinters.clear();
            editBranchDef.clear();
            // A cleared card starts with the master flag ticked, not unticked.
            checkIsMaster.setChecked(true);
        } catch (Exception ex) {
            Global.addError("Acc183", ex);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor sheet) {
        try {
            editParent.setGUID(sheet.getGuid("ParentGUID"));
            editClientIP.setText(sheet.getStr("ClientIP"));
            editPrinters.setGUID(sheet.getGuid("PrinterGUID"));
            editBranchDef.setGUID(sheet.getGuid("BranchGUID"));
            checkIsMaster.setChecked(sheet.getBool("IsMaster"));
        } catch (Exception ex) {
            Global.addError("Acc1046", ex);
        }
    }

    // Returns the index of the last bound parameter.
    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int get_ij) {
        // With get_ij = 6, ParentGUID is bound at 7, ClientIP at 8, PrinterGUID at 9, BranchGUID
        // at 10 and IsMaster at 11, and 11 is returned. This order must match setStartFields.
        int ij = get_ij + 1;
        try {
            stat.bindGuid(ij, editParent.getGUID());
            ij++;
            // ClientIP is a String field and is bound as text as entered.
            stat.bindStr(ij, editClientIP.getStr());
            ij++;
            stat.bindGuid(ij, editPrinters.getGUID());
            ij++;
            stat.bindGuid(ij, editBranchDef.getGUID());
            ij++;
            stat.bindBool(ij, checkIsMaster.isChecked());
        } catch (Exception ex) {
            Global.addError("Acc587", ex);
        }
        return ij;
    }

    /**
     * Opens the ChartParts activity from this card with a plain Intent that carries no extras.
     */
    public class chart_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent openSearch = new Intent(CardParts.this, ChartParts.class);
            startActivity(openSearch);
        }
    }

}
