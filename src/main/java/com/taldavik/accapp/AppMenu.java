/*
 * Builds the app's main menu, choosing its rows by app mode, main database type, startup sync and
 * user rights. Each selection is sent to the activity held in Global.act. Every row is added with
 * a fixed integer id, and clickMenu maps the same ids back to actions, so each id added here needs
 * a matching branch there. The order of the addRow calls sets the display order, and exit is
 * always added last.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbDatabaseManagement;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSyncOffline;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenu extends ArbMenu {
    /**
     * The ids are shared by startMenu and clickMenu and must stay distinct, or one branch in
     * clickMenu would shadow another.
     */
    private final int syncID=0;
    private final int aboutID=1;
    private final int exitID=2;
    private final int settingID=3;
    private final int logoutID=4;
    private final int activeID=5;
    private final int addDbID=6;
    private final int refreshDatabaseID=7;
    private final int syncImageID=8;
    private final int fingerprintID=9;

    /**
     * Sets the inherited isListMenu flag to false when the menu object is created, before any rows
     * are added.
     */
    public AppMenu(){
        isListMenu=false;
    }

    @Override
    public void startMenu() {
        try {
            menu = Global.getLang(R.string.acc_menu);
            if (TypeApp.modeApp!= ArbDbTypeApp.ModeApp.SmartPos)
                addRow(logoutID, Global.getLang(R.string.logout));
            // Settings appear if the user can view either general settings or bill patterns.
            if (User.isView("setting")||User.isView("bills_patterns")){
                addRow(settingID, Global.getLang(R.string.settings_tools));
            }
            // Database update appears only with a non-MSSQL main database in application 1, and
            // never in Distribution, SmartPos, POS or Pocket mode.
            if (ArbDbGlobal.getTypeMain() != ArbSQLClass.TypeSQL.MSSQL&&Global.isApplication1()&&
                    (TypeApp.modeApp!= ArbDbTypeApp.ModeApp.Distribution)
                    &&TypeApp.modeApp!= ArbDbTypeApp.ModeApp.SmartPos&&
                    TypeApp.modeApp!= ArbDbTypeApp.ModeApp.POS
                    && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Pocket) {
                addRow(refreshDatabaseID, Global.getLang(R.string.update_database));
            }
            if (Global.isApplication1()&&TypeApp.modeApp!= ArbDbTypeApp.ModeApp.SmartPos)
                addRow(addDbID, Global.getLang(R.string.databases_management));
            // Sync appears when startup sync is on, or when the main database is anything other
            // than SQLite2.
            if (Global.isSyncStartup || Global.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2)
                addRow(syncID, Global.getLang(R.string.sync));
            // Image sync needs startup sync together with a ClientSQL or MSSQL main database.
            if (Global.isSyncStartup&&(Global.getTypeMain() == ArbSQLClass.TypeSQL.ClientSQL||Global.getTypeMain() == ArbSQLClass.TypeSQL.MSSQL))
                addRow(syncImageID, Global.getLang(R.string.sync_image));
            if (TypeApp.modeApp== ArbDbTypeApp.ModeApp.Distribution||
                    TypeApp.modeApp== ArbDbTypeApp.ModeApp.Admin1)
                addRow(fingerprintID, Global.getLang(R.string.add_user_fingerprint));
            // Active and exit rows are added unconditionally; about is hidden only in Pocket mode.
            addRow(activeID, Global.getLang(R.string.active));
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Pocket)
                addRow(aboutID, Global.getLang(R.string.about));
            addRow(exitID, Global.getLang(R.string.acc_exit));
        } catch (Exception e) {
            Global.addError("Acc462",e);
        }
    }

    @Override
    public void clickMenu(int id) {
        try {
            if (id==settingID){
                Global.act.showSetting();
            }else if (id==exitID){
                Global.act.quit();
            }else if (id==aboutID){
                Global.showAbout();
            }else if (id==logoutID){
                Global.act.logout();
            }else if (id==syncID){
                Global.act.showSync(false);
            }else if(id==syncImageID){
                ArbDbSyncOffline syncOffline=new ArbDbSyncOffline();
                syncOffline.executeImage(Global.act);
            }else if(id==fingerprintID){
                Global.act.showActivityReconnect(ChangeFingerprint.class);
            }else if(id==activeID){
                Global.act.openActive1();
            } else if(id==refreshDatabaseID) {
                Global.act.showRepairDatabase(null);
            } else if (id==addDbID) {
                // Closes the current database and turns off automatic database log-in before
                // starting a new database management session with execute(true, "").
                Global.act.closeDB();
                Setting.setIsLogAutomaticallyDB(false);
                Global.act.databaseManagement = new ArbDbDatabaseManagement();
                Global.act.databaseManagement.execute(true,"");
            }
        } catch (Exception e) {
            // Any exception raised by an action is logged under Acc351 and swallowed, so a failed
            // click leaves the menu usable.
            Global.addError("Acc351",e);
        }

    }

    @Override
    public void setSizeTextView(TextView vName) {
        Global.setSizeTextView(vName);
    }
}
