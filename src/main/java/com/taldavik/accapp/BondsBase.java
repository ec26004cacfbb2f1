/*
 * Shared base for bond screens: it holds the loaded pattern and print model, shows an account's
 * balance, builds the search query and deletes records. changeBalance computes the balance on a
 * background thread and posts the text back to the UI. getSqlAdapter combines a Notes/Number
 * search with the subclass's whereField and caps the rows in the SQL dialect of the connection.
 * deleteRow either hands off to the parent's delete or marks rows as recycled, depending on the
 * pattern's isDeleteFinal flag.
 */
package com.taldavik.accapp;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

/**
 * Shared base for bond screens. isEntryBonds chooses between the Bonds table and the EntryBonds
 * table for soft delete; the search here always reads Bonds and leaves out only NumberRegester.
 */
public class BondsBase extends ArbDbPrinterActivity {

    /**
     * Print model for this pattern; setModelPrintBill switches it between 0 and 1.
     */
    public int modelPrintBond = 0;

    /**
     * Pattern GUID, used in subclass filters and as the key for the stored print model.
     */
    public String bondPatternsGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Filled by subclasses; its isDeleteFinal flag decides which delete path deleteRow takes.
     */
    public ArbDbClass.BondsPatterns bondsPatterns = new ArbDbClass.BondsPatterns();

    public boolean isEntryBonds = false;

    @Override
    public String getwhereAdapter() {
        super.getwhereAdapter();
        return whereField;
    }

    public void changeBalance(String accountGUID) {
        // The empty title is replaced by the current_balance label in the overload below.
        changeBalance(accountGUID, "");
    }

    public void changeBalance(String accountGUID, String title) {
        // When balance printing is off, nothing changes, not even the visibility of the balance
        // text.
        if (!Setting.isPrintBalanceAcc) {
            return;
        }

        Global.addMes("changeBalance");

        try {
            // The Customers lookup runs before the all-zero check, so even the hide call from
            // clearRow makes one query.
            String contactGUID = Global.conSync().getValueGuid("Customers", "GUID", "AccountGUID = '" + accountGUID + "'");

            TextView textBalanceTop = (TextView) findViewById(R.id.textBalanceTop);
            if (accountGUID.equals("00000000-0000-0000-0000-000000000000")) {
                textBalanceTop.setVisibility(View.INVISIBLE);
            } else {
                if (title.equals("")) {
                    title = getLang(R.string.current_balance);
                }

                // The balance query runs off the UI thread, so the screen does not block on it.
                changeBalanceThread(textBalanceTop, accountGUID, contactGUID, title);
            }
        } catch (Exception e) {
            Global.addError("Acc859", e);
        }
    }

    /**
     * The parameters are captured by the anonymous classes, so they must stay effectively final;
     * the text becomes the title, ": " and the ArbDbFormat.price form of the balance.
     */
    private void changeBalanceThread(TextView textBalanceTop, String accountGUID, String contactGUID, String title) {
        new Thread() {
            public void run() {
                try {
                    double taz = Global.getBalanceAccount(accountGUID, contactGUID);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                textBalanceTop.setText(title + ": " + ArbDbFormat.price(taz, true));
                                textBalanceTop.setVisibility(View.VISIBLE);
                                textBalanceTop.setGravity(Gravity.CENTER);
                            } catch (Exception e) {
                                Global.addError("Acc856", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Global.addError("Acc857", e);
                }
            }
        }.start();
    }

    @Override
    public String getSqlAdapter(String adapter2) {
        String sql = "";
        super.getSqlAdapter(adapter2);
        try {
            String adapter1 = getwhereAdapter();
            // An empty search leaves only whereField as the filter.
            if (!adapter2.equals("")) {
                // quotes are doubled so the search text stays inside the SQL literals
                String search = adapter2.replace("'", "''");
                String where2 = " ((Bonds.Notes LIKE '%" + search + "%') ";
                if (!isEntryBonds) {
                    // Entry bond screens do not search NumberRegester.
                    where2 += " or (Bonds.NumberRegester = '" + search + "') ";
                }
                // On SQL Server, Number is converted to varchar before it is compared with the
                // text.
                if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
                    where2 += " or (CONVERT(varchar, Bonds.Number) = '" + search + "') ";
                } else {
                    where2 += " or (Bonds.Number = '" + search + "') ";
                }
                where2 += ") ";
                adapter2 = where2;
            }

            sql = " select ";
            // Row cap: SQL Server puts TOP after select, and other connections append LIMIT, so a
            // showMaxSearch of 50 gives "top 50" or "LIMIT 50".
            if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
                sql = " select  top " + Integer.toString(Setting.showMaxSearch);
            }

            // Fixed aliases: Code is always empty, Name is the number, and Notes is the account
            // name, or an empty string when the left join finds no account.
            sql += " Bonds.Number, Bonds.GUID, " +
                    "'' as Code, " +
                    "Bonds.Number as Name, " +
                    "Bonds.Date as Date, " +
                    " coalesce(Accounts." + Global.getFieldName() + ", '') as Notes, " +
                    "Bonds.Notes as Notes2 from Bonds as Bonds " +
                    "left join Accounts on Accounts.GUID = Bonds.AccountGUID ";
            // The search clause comes first, and whereField is joined to it with "and".
            if (!adapter2.equals("")) {
                sql += " where " + adapter2;
                if (!adapter1.equals("")) {
                    sql += " and " + adapter1;
                }
            } else {
                if (!adapter1.equals("")) {
                    sql += " where " + adapter1;
                }
            }
            sql += " order by Bonds.Date DESC, Bonds.Number DESC";

            if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL) {
                sql += " LIMIT " + Integer.toString(Setting.showMaxSearch);
            }
        } catch (Exception e) {
            // On failure, the partly built SQL is returned and also logged for inspection.
            Global.addError("Acc259", e);
            Global.addMes(sql);
        }
        return sql;
    }

    @Override
    public void deleteRow() throws Exception {
        // With isDeleteFinal, the parent's delete is used; otherwise the row is soft-deleted and
        // then deleteRow("") runs.
        if (bondsPatterns.isDeleteFinal) {
            super.deleteRow();
        } else {
            if (deleteNotFinal(currentGuid)) {
                deleteRow("");
            }
        }
    }

    public boolean deleteNotFinal(String GUID)
            throws Exception {
        // Both variants return true or throw, so a failure reaches the caller as an exception.
        if (isEntryBonds) {
            return deleteNotFinalEntry(GUID);
        } else {
            return deleteNotFinalBond(GUID);
        }
    }

    public boolean deleteNotFinalEntry(String GUID) throws Exception {
        // Marks the entry as recycled and stamps the current time and user; the row itself stays
        // in the table.
        ArbDbStatement statement = ArbDbGlobal.con().compileStatement(
                " update EntryBonds set "
                        + " IsRecycleBin = ?, "
                        + " ModifiedDate = ?, "
                        + " UserGUID = ? "
                        + " where GUID = ? ");

        statement.bindBool(1, true);
        statement.bindDateTime(2, Global.getDateTimeNow());
        statement.bindGuid(3, Global.userGUID);
        statement.bindGuid(4, GUID);
        statement.executeUpdate();

        return true;
    }

    private boolean deleteNotFinalBond(String GUID) throws Exception {
        // The linked EntryGUID is read before the updates, then the bond and its entry are
        // recycled in two separate statements; only the bond update sets DeviceSave.
        String entryGUID = Global.con().getValueGuid(tableName, "EntryGUID", "GUID = '" + GUID + "'");

        ArbDbStatement statement = Global.con().compileStatement(
                " update Bonds set "
                        + " IsRecycleBin = ?, "
                        + " DeviceSave = ?, "
                        + " ModifiedDate = ?, "
                        + " UserGUID = ? "
                        + " where GUID = ? ");

        statement.bindBool(1, true);
        statement.bindInt(2, Global.getDeviceSave());
        statement.bindDateTime(3, Global.getDateTimeNow());
        statement.bindGuid(4, Global.userGUID);
        statement.bindGuid(5, GUID);
        statement.executeUpdate();

        statement = ArbDbGlobal.con().compileStatement(
                " update EntryBonds set "
                        + " IsRecycleBin = ?, "
                        + " ModifiedDate = ?, "
                        + " UserGUID = ? "
                        + " where GUID = ? ");

        statement.bindBool(1, true);
        statement.bindDateTime(2, Global.getDateTimeNow());
        statement.bindGuid(3, Global.userGUID);
        statement.bindGuid(4, entryGUID);
        statement.executeUpdate();

        return true;
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void reloadTotal(){

    }

    public void setModelPrintBill(){
        // Toggles the value: 1 becomes 0, and any other value becomes 1, so 0 gives 1. It is then
        // stored under this pattern's GUID.
        if (modelPrintBond == 1) {
            modelPrintBond = 0;
        } else {
            modelPrintBond = 1;
        }
        Setting.setModelPrint(bondPatternsGUID, modelPrintBond);
    }

    /**
     * This and the other preview and printing click handlers below do nothing in this class.
     */
    public void previewA4(View v) {

    }

    public void previewBill(View v) {

    }

    public void previewLatin(View v) {

    }

    public void printingLatin(View v) {

    }

}
