/*
 * Collects the filter choices for the point-of-sale bond movement report, builds an SQL query from
 * them and opens BondPosMovementPreview with it. startReport binds the account picker and the
 * recycle-bin checkbox. setEndHistory restores a held account into the picker. reloadColumn
 * defines the columns the preview reads by position. clickOK reads the dates, user, account and
 * checkbox, builds the query text, and passes it to the preview together with the title and the
 * date range.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class BondPosMovementReport extends GeneralReport {

    private AccountsEdit editAccounts;
    private CheckBox checkShowRecycleBin;

    @Override
    public int getTitleID() {
        return R.string.bond_movement_report;
    }

    @Override
    public int getLayoutID() {
        // Besides returning the layout, this sets the key under which the report options are
        // saved.
        optionSaveGUID = "bond_movement_report_pos";
        return R.layout.bond_pos_movement_report;
    }

    @Override
    public void startReport(View rootView) {
        super.startReport(rootView);
        editAccounts = (AccountsEdit) rootView.findViewById(R.id.editAccounts);
        // The account picker is set up with this activity before any GUID is read from it in
        // clickOK.
        editAccounts.execute(this);
        checkShowRecycleBin = (CheckBox) rootView.findViewById(R.id.checkShowRecycleBin);
    }

    @Override
    public void setEndHistory() {
        super.setEndHistory();
        // A held account from the saved history is copied into the picker unless it equals the
        // all-zero GUID constant.
        if (!accountHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
            editAccounts.setGUID(accountHoldGUID);
        }
    }

    @Override
    public void reloadColumn() {
        super.reloadColumn();
        // The count of 16 matches the addColumn calls below. Hidden columns (isView = false) still
        // take up a position, and the preview indexes by that position.
        startColumn(16);
        addColumnGuid("BondNumber");
        addColumnStr(1.5f, "TypeName", R.string.type);
        addColumnStr(1.0f, "NumRegester", R.string.reference_number).isView = false;
        addColumnDate(1, "Date", R.string.acc_date);
        addColumnStr(1.0f, "AccCode", R.string.account_code).isView = false;
        addColumnStr(1.5f, "AccName", R.string.account);
        addColumnPrice(1, "Debit", R.string.debit);
        addColumnPrice(1, "Credit", R.string.credit);
        addColumnPrice(1, "VAT", R.string.vat).isView = false;
        addColumnStr(1.0f, "ContraAccCode", R.string.contra_code).isView = false;
        addColumnStr(1.5f, "ContraAccName", R.string.contra_account);
        addColumnStr(2, "NotesMain", R.string.notes);
        addColumnStr(1.0f, "UserName", R.string.user).isView = false;
        addColumnGuid("BondGUID");
        addColumnGuid("AccGUID");
        addColumnGuid("IsRecycleBin");
    }

    @Override
    public void clickOK(boolean print) {
        // The account GUID is read before the base clickOK runs.
        String accountGUID = editAccounts.getGUID();
        super.clickOK(print);
        try {
            String name = Global.getFieldName();
            // Printing switches every name column in the query to the Latin name field.
            if (print) {
                name = Global.getFieldLatinName();
            }
            final String startDate = editStartDate.getDate();
            final String endDate = editEndDate.getDateEnd();
            final String userGUID = editUsers.getGUID();

            String title = "";
            if (!accountGUID.equals("00000000-0000-0000-0000-000000000000")) {
                title = editAccounts.getName();
            }
            if (!title.equals("")) {
                title = ": " + title;
            }

            // The field name is placed into the column expressions, so the pattern, account,
            // contra-account and user names all follow the same language choice.
            String sql = " select "
                    + " PosBonds.Number as BondNumber, "
                    + " PosBondsPatterns." + name + " as TypeName, "
                    + " PosBonds.NumberRegester as NumRegester, "
                    + " PosBonds.Date as Date, "
                    + " Accounts.Code as AccCode, "
                    + " Accounts." + name + " as AccName, "
                    + " PosBonds.Credit as Debit, "
                    + " PosBonds.Debit as Credit, "
                    + " PosBonds.VAT as VAT, "
                    + " ContraAcc.Code as ContraAccCode, "
                    + " ContraAcc." + name + " as ContraAccName, "
                    + " PosBonds.Notes as NotesMain, "
                    + " Editor." + name + " as EditorName, "
                    + " Users." + name + " as UserName, "
                    + " PosBonds.GUID as BondGUID,  "
                    + " Accounts.GUID as AccGUID, "
                    + " ContraAcc.GUID as ContraAccGUID, "
                    + " PosBonds.IsRecycleBin ";

            // The inner joins drop bonds that have no matching account, contra account or pattern.
            // The left joins keep bonds that have no creator or editor user.
            sql += " from PosBonds   "
                    + " inner join Accounts on Accounts.GUID = PosBonds.ContraAccGUID "
                    + " inner join PosBondsPatterns on PosBondsPatterns.GUID = PosBonds.BondsPatternsGUID "
                    + " inner join Accounts as ContraAcc on ContraAcc.GUID = PosBonds.AccountGUID "
                    + " left join Users as Editor on Editor.GUID = PosBonds.EditorGUID "
                    + " left join Users on Users.GUID = PosBonds.UserGUID  ";

            // The date range is inclusive at both ends, with the end value taken from getDateEnd.
            sql += " where "
                    + " PosBonds.Date >= '" + startDate + "' ";

            sql += " and "
                    + " PosBonds.Date <= '" + endDate + "' ";

            //تنزيلات النقدية فارغة حذفت
            sql += " and "
                    + "((PosBonds.Debit <> 0) or (PosBonds.Credit <> 0)) ";

            //حذف المحذوفة
            if (!checkShowRecycleBin.isChecked()) {
                // Without the checkbox ticked, bonds in the recycle bin are left out.
                sql += " and (PosBonds.IsRecycleBin = 0) ";
            }

            if (!accountGUID.equals("00000000-0000-0000-0000-000000000000")) {
                // A bond matches if either its account or its contra account is in the list
                // returned by Global.getParentAcccount for the chosen account. That list is placed
                // into the query twice.
                sql += " and "
                        + "(PosBonds.AccountGUID in ("
                        + Global.getParentAcccount(accountGUID) + ") "
                        + "or PosBonds.ContraAccGUID in ("
                        + Global.getParentAcccount(accountGUID) + ")) ";
            }

            if (!userGUID.equals("00000000-0000-0000-0000-000000000000")) {
                // The chosen user matches as either the creator or the editor of the bond.
                sql += " and (PosBonds.UserGUID = '" + userGUID + "' or PosBonds.EditorGUID = '" + userGUID + "') ";
            }
            // In Distribution mode, a second filter limits the results to bonds created or edited
            // by the logged-in user, on top of any user chosen above.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                sql += " and (PosBonds.UserGUID = '" + Global.userGUID + "' or PosBonds.EditorGUID = '" + Global.userGUID + "') ";
            }

            // Sorting by date, then debit, then number gives a stable order within a single day.
            sql += " order by "
                    + " PosBonds.Date, "
                    + " PosBonds.Debit, "
                    + " PosBonds.Number ";

            // The preview receives only the query text and header strings, and the currency extra
            // is passed as an empty string.
            final Intent intent = new Intent(this, BondPosMovementPreview.class);
            intent.putExtra("title", Global.getLang(R.string.bond_movement_report) + title);
            intent.putExtra("date", Global.getDateReport(startDate, endDate));
            intent.putExtra("currency", "");
            intent.putExtra("sql", sql);
            startActivity(intent);
        } catch (Exception ex) {
            Global.addError("Acc239", ex);
        }
    }

    public void clickCancel(View view) {
        finish();
    }
}
