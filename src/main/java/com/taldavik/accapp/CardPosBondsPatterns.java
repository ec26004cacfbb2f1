/*
 * Edits the rows of the PosBondsPatterns table that belong to one pattern type, passed in as the
 * "Type" intent extra. The form has three account editors, a print-info text box and ten check
 * boxes. startSetting binds the widgets, sets the table, the Type filter and the dependent table
 * before handing over to the base card. The column order is declared once in setStartFields.
 * getRecordFiled and addAndModifiedRowFiled must fill and bind that same order, and
 * isCheckBeforeAddModified can veto or adjust a row before it is written.
 */
package com.taldavik.accapp;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardPosBondsPatterns extends ArbDbCardGeneral {
    private AccountsEdit editDefAcc;
    private AccountsEdit editDefFace;
    private AccountsEdit editDefVatAcc;
    private CheckBox checkFieldAccount;
    private CheckBox checkFieldDebit;
    private CheckBox checkFieldCredit;
    private CheckBox checkFieldVATValue;
    private CheckBox checkFieldVATRate;
    private CheckBox checkFieldNotes;
    private CheckBox checkCalVAT;
    private CheckBox checkDeleteFinal;
    private CheckBox checkShowNumberRegester;
    private CheckBox checkReadOnlyVAT;
    private ArbDBEditText editPrintInfo;
    /**
     * Pattern type for this card, read from the intent in startSetting; it is both the row filter
     * and the value saved into the Type column, so new rows always land in the list the card was
     * opened for.
     */
    private int typeBill = 0;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_bondspatterns);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            // If the intent carries no extras or no "Type", the exception is caught below, the
            // rest of this block is skipped, and typeBill stays 0.
            typeBill = this.getIntent().getExtras().getInt("Type");
            String strTitlePage = Global.getLang(R.string.bonds_patterns);
            TextView textTitle = findViewById(R.id.textTitle);
            textTitle.setText(strTitlePage);
            tableName = "PosBondsPatterns";
            // Limits the base card to rows of the current type; with typeBill 2 the filter text is
            // "Type = 2".
            whereField = "Type = " + Integer.toString(typeBill);
            // Room for exactly one dependent table, filled at index 0 on the next line: PosBonds
            // rows reference a pattern through their BondsPatternsGUID column.
            deleteTable = new ArbDbSearchActivity.DeleteTables[1];
            addDeleteTable(0, "PosBonds", "BondsPatternsGUID");
            findViewById(R.id.layoutDefFace).setVisibility(View.VISIBLE);
            openPower("bills_patterns", false, false);
            isOrderCard = true;
            editDefAcc = findViewById(R.id.editDefAcc);
            editDefAcc.textViewID = findViewById(R.id.textDefAcc);
            editDefAcc.execute(this);
            editDefFace = findViewById(R.id.editDefFace);
            editDefFace.textViewID = findViewById(R.id.textDefFace);
            // The face-account editor is started with executeParent, while the default and VAT
            // account editors use execute.
            editDefFace.executeParent(this);
            editDefVatAcc = findViewById(R.id.editDefVatAcc);
            editDefVatAcc.textViewID = findViewById(R.id.textDefVatAcc);
            editDefVatAcc.execute(this);
            editPrintInfo = findViewById(R.id.editPrintInfo);
            checkFieldAccount = findViewById(R.id.checkFieldAccount);
            checkFieldDebit = findViewById(R.id.checkFieldDebit);
            checkFieldCredit = findViewById(R.id.checkFieldCredit);
            checkFieldVATValue = findViewById(R.id.checkFieldVATValue);
            checkFieldVATRate = findViewById(R.id.checkFieldVATRate);
            checkFieldNotes = findViewById(R.id.checkFieldNotes);
            checkCalVAT = findViewById(R.id.checkCalVAT);
            checkReadOnlyVAT = findViewById(R.id.checkReadOnlyVAT);
            checkDeleteFinal = findViewById(R.id.checkDeleteFinal);
            checkShowNumberRegester = findViewById(R.id.checkShowNumberRegester);
            isEnableRefreshData = true;
            findViewById(R.id.layoutCostCenter).setVisibility(View.GONE);
            findViewById(R.id.layoutCostAccBoth).setVisibility(View.GONE);
            findViewById(R.id.layoutFieldCurrency).setVisibility(View.GONE);
            findViewById(R.id.layoutFieldTie).setVisibility(View.GONE);
            findViewById(R.id.layoutFieldEquivalent).setVisibility(View.GONE);
            findViewById(R.id.layoutColor).setVisibility(View.GONE);
            findViewById(R.id.layoutEntryEachItem).setVisibility(View.GONE);
            findViewById(R.id.layoutMandatoryNumberRegester).setVisibility(View.GONE);
            // When final deletion is not active in Setting, the box is disabled but still shows
            // the loaded value, and addAndModifiedRowFiled still saves its state.
            if (!Setting.isActiveDeleteFinal()) checkDeleteFinal.setEnabled(false);
        } catch (Exception e) {
            // A failure anywhere above is only logged; super.startSetting still runs with whatever
            // was set before the failure.
            Global.addError("Acc614", e);
        }
        // Called after tableName, whereField, the delete table and the widgets are set on this
        // card.
        super.startSetting();
        // Centering the three headings is in its own try, so a missing heading view cannot undo
        // the setup above.
        try {
            ((TextView) findViewById(R.id.textTableFields)).setGravity(Gravity.CENTER);
            ((TextView) findViewById(R.id.textBondProperties)).setGravity(Gravity.CENTER);
            ((TextView) findViewById(R.id.textValidityOptions)).setGravity(Gravity.CENTER);
        } catch (Exception e) {
            Global.addError("Acc591", e);
        }
    }

    @Override
    public void setStartFields() {
        addField("DefAccGUID", TTypeField.Guid);
        addField("DefAccFaceGUID", TTypeField.Guid);
        addField("DefVatAccGUID", TTypeField.Guid);
        addField("PrintInfo", TTypeField.String);
        addField("IsFieldAccount", TTypeField.Boolean);
        addField("IsFieldDebit", TTypeField.Boolean);
        addField("IsFieldCredit", TTypeField.Boolean);
        addField("IsFieldVATValue", TTypeField.Boolean);
        addField("IsFieldVATRate", TTypeField.Boolean);
        addField("IsFieldNotes", TTypeField.Boolean);
        addField("IsCalVAT", TTypeField.Boolean);
        addField("IsShowNumberRegester", TTypeField.Boolean);
        addField("IsReadOnlyVAT", TTypeField.Boolean);
        addField("IsDeleteFinal", TTypeField.Boolean);
        addField("Type", TTypeField.Int);
    }

    @Override
    public void clearRow(boolean isNew) {
        // Besides the base reset, only the print-info text is cleared here; the account editors
        // and check boxes are not reset by this override.
        super.clearRow(isNew);
        try {
            editPrintInfo.clear();
        } catch (Exception e) {
            Global.addError("Acc172", e);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor recSet) {
        // Any exception stops loading at that column, leaving later widgets with their old values,
        // and is logged as Acc171.
        try {
            editDefAcc.setGUID(recSet.getGuid("DefAccGUID"));
            editDefFace.setGUID(recSet.getGuid("DefAccFaceGUID"));
            editDefVatAcc.setGUID(recSet.getGuid("DefVatAccGUID"));
            editPrintInfo.setStr(recSet.getStr("PrintInfo"));
            checkFieldAccount.setChecked(recSet.getBool("IsFieldAccount"));
            checkFieldDebit.setChecked(recSet.getBool("IsFieldDebit"));
            checkFieldCredit.setChecked(recSet.getBool("IsFieldCredit"));
            checkFieldVATValue.setChecked(recSet.getBool("IsFieldVATValue"));
            checkFieldVATRate.setChecked(recSet.getBool("IsFieldVATRate"));
            checkFieldNotes.setChecked(recSet.getBool("IsFieldNotes"));
            checkCalVAT.setChecked(recSet.getBool("IsCalVAT"));
            checkShowNumberRegester.setChecked(recSet.getBool("IsShowNumberRegester"));
            checkReadOnlyVAT.setChecked(recSet.getBool("IsReadOnlyVAT"));
            checkDeleteFinal.setChecked(recSet.getBool("IsDeleteFinal"));
        } catch (Exception e) {
            Global.addError("Acc171", e);
        }
    }

    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int num) {
        // num comes in as the last index already used, so the first value goes one past it. With
        // num 3 on entry, DefAccGUID binds at 4, each further column takes the next index, and
        // Type binds at 18.
        num++;
        try {
            stat.bindGuid(num, editDefAcc.getGUID());
            num++;
            stat.bindGuid(num, editDefFace.getGUID());
            num++;
            stat.bindGuid(num, editDefVatAcc.getGUID());
            num++;
            stat.bindStr(num, editPrintInfo.getStr());
            num++;
            stat.bindBool(num, checkFieldAccount.isChecked());
            num++;
            stat.bindBool(num, checkFieldDebit.isChecked());
            num++;
            stat.bindBool(num, checkFieldCredit.isChecked());
            num++;
            stat.bindBool(num, checkFieldVATValue.isChecked());
            num++;
            stat.bindBool(num, checkFieldVATRate.isChecked());
            num++;
            stat.bindBool(num, checkFieldNotes.isChecked());
            num++;
            stat.bindBool(num, checkCalVAT.isChecked());
            num++;
            stat.bindBool(num, checkShowNumberRegester.isChecked());
            num++;
            stat.bindBool(num, checkReadOnlyVAT.isChecked());
            num++;
            stat.bindBool(num, checkDeleteFinal.isChecked());
            num++;
            stat.bindInt(num, typeBill);
        } catch (Exception e) {
            Global.addError("Acc174", e);
        }
        // Returns the last index bound, or the index reached when an exception cut the binding
        // short.
        return num;
    }

    @Override
    public boolean isCheckBeforeAddModified() {
        // The base check comes first; the rules below can also block a save.
        if (!super.isCheckBeforeAddModified())
            return false;
        try {
            // Calculating VAT or showing either VAT column needs a default VAT account; without
            // one the user sees a message and the row is not saved.
            if ((checkCalVAT.isChecked() || checkFieldVATRate.isChecked() ||
                 checkFieldVATValue.isChecked()) && editDefVatAcc.isClear()) {
                showMes(R.string.meg_please_sure_tax_account);
                return false;
            }
            // Debit and credit columns are not kept together: credit is silently unchecked and the
            // save goes on with debit only.
            if (checkFieldDebit.isChecked() && checkFieldCredit.isChecked()) {
                checkFieldCredit.setChecked(false);
            }
        } catch (Exception e) {
            // An exception in these checks is logged, and the method still returns true, so the
            // save proceeds.
            Global.addError("Acc206", e);
        }
        return true;
    }
}
