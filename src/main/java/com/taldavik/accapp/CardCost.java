/*
 * Edits one record of the "Cost" table by overriding the hooks of the general card base class.
 * startSetting wires the widgets and the chart button, and registers the dependent "Materials"
 * table for delete handling. getRecordFiled fills the widgets from a cursor, and clearRow empties
 * them. addAndModifiedRowFiled binds the parent GUID, debit, credit and type in the same order
 * that setStartFields declares those four columns.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taldavik.acclib.CostEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardCost extends ArbDbCardGeneral {
    private CostEdit editCostCenter;
    private ArbDBEditText editDebit;
    private ArbDBEditText editCredit;
    /**
     * The record's type has no widget on this card: it is read in getRecordFiled, written back
     * unchanged on save, and reset to 0 by clearRow.
     */
    private int typeHold = 0;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_cost);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            TextView tv = findViewById(R.id.textTitle);
            tv.setText(getLang(R.string.card_cost));

            tableName = "Cost";
            openPower("cost_center_card", false, false);
            isOrderCard = true;
            // The array is sized for exactly one entry before index 0 is filled, so registering
            // another dependent table means enlarging it first.
            deleteTable = new ArbDbSearchActivity.DeleteTables[1];
            addDeleteTable(0, "Materials");
            editDebit = findViewById(R.id.editDebit);
            editCredit = findViewById(R.id.editCredit);

            editCostCenter = findViewById(R.id.editCostCenter);
            editCostCenter.execute(this);

            ArbDbButton buttonChartCost = findViewById(R.id.buttonChartCost);
            buttonChartCost.setOnClickListener(new chart_clicker());

            isEnableRefreshData = true;
        } catch (Exception e) {
            Global.addError("Acc189", e);
        }
        // Runs even when the setup above throws, because the exception is only logged.
        super.startSetting();
    }

    public class chart_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent goChartCost = new Intent(CardCost.this, ChartCost.class);
            startActivity(goChartCost);
        }
    }

    @Override
    public void setStartFields() {
        addField("ParentGUID", TTypeField.Guid);
        addField("Debit", TTypeField.Price);
        addField("Credit", TTypeField.Price);
        addField("Type", TTypeField.Int);
    }

    @Override
    public void clearRow(boolean toEmpty) {
        super.clearRow(toEmpty);
        try {
            editCostCenter.clear();
            editDebit.clear();
            editCredit.clear();

            typeHold = 0;
        } catch (Exception e) {
            Global.addError("Acc183", e);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor recordSet) {
        try {
            editCostCenter.setGUID(recordSet.getGuid("ParentGUID"));
            editDebit.setPrice(recordSet.getDouble("Debit"));
            editCredit.setPrice(recordSet.getDouble("Credit"));

            typeHold = recordSet.getInt("Type");
        } catch (Exception e) {
            Global.addError("Acc1044", e);
        }
    }

    @Override
    public int addAndModifiedRowFiled(ArbDbStatement sql, int col) {
        try {
            sql.bindGuid(++col, editCostCenter.getGUID());
            sql.bindDouble(++col, editDebit.getDouble());
            sql.bindDouble(++col, editCredit.getDouble());

            sql.bindInt(++col, typeHold);
        } catch (Exception e) {
            Global.addError("Acc587", e);
        }
        return col;
    }
}
