/*
 * Extends a database card screen with a choice between two modes. In one mode, with the checkbox
 * checked, a new account is created under a selected parent account. In the other, an existing
 * selected account is renamed. startSetting binds the views and the two account pickers. clearRow
 * and getRecordFiled set the mode from the record, and changeParent enables only the picker for
 * the current mode. getAccountGuid resolves the account GUID for the entered names, and
 * isCheckBeforeAddModified blocks adding when no account can be chosen.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.dalvevex.arbdatabase.ArbDbAccountNew;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ParentAccount extends ArbDbCardGeneral {
    public AccountsEdit editParent;
    public AccountsEdit editAccount;
    private CheckBox checkIsParent;
    private TextView textParent;
    private TextView textAccount;

    @Override
    public void startSetting(){
        try {
            checkIsParent = (CheckBox)findViewById(R.id.checkIsParent);
            textParent = (TextView)findViewById(R.id.textParent);
            textAccount = (TextView)findViewById(R.id.textAccount);

            editParent = (AccountsEdit)findViewById(R.id.editParent);
            editParent.textViewID = (TextView)findViewById(R.id.textParent);
            // The parent picker only offers accounts matching IsView = 1, while the account picker
            // has no filter.
            editParent.execute(this, "(IsView = 1)");

            editAccount = (AccountsEdit)findViewById(R.id.editAccount);
            editAccount.textViewID = (TextView)findViewById(R.id.textAccount);
            editAccount.execute(this);
            super.startSetting();

            checkIsParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeParent();
                }
            });

            // Choosing a parent passes its GUID to setParentDef, which has an empty body in this
            // class.
            editParent.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                @Override
                public void onSetGuid(ArbDbClass.DBRow record, String rowIDField) {
                    setParentDef(record.guid);
                }
            });
        }
        catch (Exception e){
            Global.addError("Acc175", e);
        }
    }
    /**
     * A cleared card defaults to create-under-parent mode, with the parent from getParentDef and
     * an all-zero account GUID.
     */
    @Override
    public void clearRow(boolean isLoadedData){
        super.clearRow(isLoadedData);
        try {
            editParent.setGUID(getParentDef());
            editAccount.setGUID("00000000-0000-0000-0000-000000000000");
            checkIsParent.setChecked(true);
            changeParent();
        }
        catch (Exception e){
            Global.addError("Acc176", e);
        }
    }
    /**
     * A record whose AccountGUID is the all-zero GUID is shown in parent mode with the default
     * parent. Any other record is shown in account mode with the parent text cleared.
     */
    @Override
    public void getRecordFiled(ArbDbCursor crs) {
        try {
            String guid = crs.getGuid("AccountGUID");
            editAccount.setGUID(guid);
            if(guid.equals("00000000-0000-0000-0000-000000000000")) {
                editParent.setGUID(getParentDef());
                checkIsParent.setChecked(true);
            }
            else{
                editParent.setText("");
                checkIsParent.setChecked(false);
            }
            changeParent();
        }
        catch (Exception e) {
            Global.addError("Acc177", e);
        }
    }
    /**
     * Exactly one picker and its label are enabled at a time, following the checkbox.
     */
    public void changeParent(){
        editParent.setEnabled(checkIsParent.isChecked());
        editAccount.setEnabled(!checkIsParent.isChecked());
        textParent.setEnabled(checkIsParent.isChecked());
        textAccount.setEnabled(!checkIsParent.isChecked());
    }
    /**
     * In parent mode it asks ArbDbAccountNew for an account under the chosen parent, using the
     * trimmed name and Latin name. When Setting.isForceCostCustAuto is on and both GUIDs are
     * non-zero, it also sets a forced cost center on that account. In account mode it renames the
     * selected account and returns its GUID. Exceptions from the parent-mode path propagate to the
     * caller.
     */
    public String getAccountGuid(int type) throws Exception{
        if(checkIsParent.isChecked() == true){
            String newGuid = new ArbDbAccountNew().getAccountNew(editParent.getGUID(), editName.getStr().trim(), editLatinName.getStr().trim(), type, Global.isShowAllAccount());
            if(Setting.isForceCostCustAuto) {
                String costGUID = getCostGUID();
                if(!newGuid.equals("00000000-0000-0000-0000-000000000000") && !costGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    String strSQL = "update Accounts set ";
                    strSQL += " IsForceCostCenter = " + Conv.quotedBool(true);
                    strSQL += " , CostGUID = " + Conv.quotedGuid(costGUID);
                    strSQL += " where GUID = " + Conv.quotedGuid(newGuid);
                    Global.con().execSQL(strSQL);
                }
            }
            return newGuid;
        }
        String oGuid = editAccount.getGUID();
        setAccountUpdate(oGuid, editName.getStr().trim(), editLatinName.getStr().trim(), type);
        return oGuid;
    }

    /**
     * An empty Latin name falls back to the name, and both names have their quotes doubled before
     * being placed in the SQL. Errors are logged and not rethrown, so the caller cannot tell
     * whether the update ran.
     */
    public void setAccountUpdate(String guid, String name, String latinName, int typeBalance) {
        try {
            String strSQL =
                    " update Accounts" +
                    " set " +
                    " Name = '" + escapeQuotes(name) + "', " +
                    "LatinName = '" + escapeQuotes(latinName.equals("") ? name : latinName) + "', " +
                    "TypeBalance = " + Integer.toString(typeBalance) +
                    " where GUID = '" + guid + "'";
            Global.con().execute(strSQL);
        }
        catch (Exception e) {
            Global.addError("Acc349", e);
        }
    }

    // doubles single quotes so text can be embedded in a SQL string literal
    private static String escapeQuotes(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    public String getCostGUID(){
        return "00000000-0000-0000-0000-000000000000";
    }
    /**
     * Passes when the base check passes and either picker holds a non-zero GUID. Otherwise, if the
     * Accounts table is empty, it calls setAccountCustomer, switches to parent mode with the
     * default parent and passes. If accounts already exist, it shows a message and fails, and any
     * exception also leads to false.
     */
    @Override
    public boolean isCheckBeforeAddModified(){
        if (!super.isCheckBeforeAddModified())
            return false;
        if (!editParent.getGUID().equals("00000000-0000-0000-0000-000000000000") || !editAccount.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
            return true;
        }
        try {
            if (Global.con().getCount("Accounts", "") == 0) {
                new ArbDbAccountNew().setAccountCustomer();
                checkIsParent.setChecked(true);
                changeParent();
                editParent.setGUID(getParentDef());
                return true;
            } else {
                Global.showMes(R.string.meg_check_branch_account);
            }
        }
        catch (Exception e) {
            Global.addError("Acc206", e);
        }
        return false;
    }

    public String getParentDef(){
        return "00000000-0000-0000-0000-000000000000";
    }

    public void setParentDef(String idParent){
    }
}
