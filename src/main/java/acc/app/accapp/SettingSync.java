/*
 * Edits synchronisation and local server options stored in static AppSettings fields, and offers
 * maintenance actions on the database. onCreate inflates setting_sync, binds the checkboxes and
 * port fields, hides or disables server options by app type, database type and device state, and
 * then fills the form with loadSettings; saveSettings writes each widget back to the field it was
 * loaded from. When the database is remote, shared or not SQLite2, a button is shown whose click
 * updates the offline database and whose long click asks to repair it, and a successful action
 * restarts the app.
 */
package acc.app.accapp;

import common.AppConfig;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.DatabaseMaintenance;
import acc.db.arbdatabase.DeviceUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingSync extends BaseActivity {

    public CheckBox syncStartup;
    public CheckBox syncOnlyLatest;
    public CheckBox syncFast;
    public CheckBox syncAllUsers;
    public CheckBox appOffline;
    public CheckBox bigServer;
    public CheckBox reduceServerConnection;
    public CheckBox serverSql;
    public CheckBox serverHosts;
    public CheckBox printBillServer;
    public CheckBox printOrdersServer;

    public ArbDBEditText portSql;
    public ArbDBEditText portHosts;

    // the server section only applies to app types 1 and 11 on a SQLite2 database
    public final void updateVisibility()
    {
        final int appType=AppConfig.appType;
        // The two checks act as an AND: appType 11 on a non-SQLite2 database passes this first
        // test but is still hidden by the second.
        if(!((appType==1) || (appType==11)))
            findViewById(R.id.layoutFullServerSQL).setVisibility(View.GONE);
        if(AppContext.database.type!=ArbSQLClass.TypeSQL.SQLite2)
            findViewById(R.id.layoutFullServerSQL).setVisibility(View.GONE);
        if(AppConfig.appType==12)
            printOrdersServer.setVisibility(View.GONE);
        // A disabled server only greys out the two server checkboxes; loadSettings still sets them
        // and saveSettings still reads them, so their stored values are kept unchanged rather than
        // cleared.
        if(DeviceUtil.isServerDisabled())
        {
            serverSql.setEnabled(false);
            serverHosts.setEnabled(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_sync);
        try {
            ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
            menuImage.setOnClickListener(new MenuClickListener());
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(R.string.sync);
            textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
            textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
            setLayoutColorAndLang();
            syncStartup = (CheckBox) findViewById(R.id.checkSyncStartup);
            syncOnlyLatest = (CheckBox) findViewById(R.id.checkSyncOnlyLatest);
            serverSql = (CheckBox) findViewById(R.id.checkServerSQL);
            serverHosts = (CheckBox) findViewById(R.id.checkServerHosts);
            printBillServer = (CheckBox) findViewById(R.id.checkPrintBillServer);
            printOrdersServer = (CheckBox) findViewById(R.id.checkPrintOrdersServer);
            portSql = (ArbDBEditText) findViewById(R.id.editPortSQL);
            portHosts = (ArbDBEditText) findViewById(R.id.editPortHosts);
            syncFast = (CheckBox) findViewById(R.id.checkSyncFast);
            reduceServerConnection = (CheckBox) findViewById(R.id.checkReduceServerConnection);
            appOffline= (CheckBox) findViewById(R.id.checkAppOffline);
            bigServer = (CheckBox) findViewById(R.id.checkBigServer);
            syncAllUsers= (CheckBox) findViewById(R.id.checkSyncAllUsers);
            // updateVisibility needs printOrdersServer, serverSql and serverHosts already bound,
            // which is why it follows the lookups; loadSettings then fills every bound widget.
            updateVisibility();
            loadSettings();
            // The maintenance button is wired and shown only for a remote or shared database or a
            // non-SQLite2 type; otherwise this code neither attaches listeners nor changes its
            // visibility.
            if(AppContext.dbSettings.remoteDatabase || AppContext.dbSettings.sharedDatabase
                    || AppContext.database.type!=ArbSQLClass.TypeSQL.SQLite2) {
                ArbDbButton applyChanges = (ArbDbButton) findViewById(R.id.butOfflineDatabaseUpdate);
                applyChanges.setOnClickListener(new ApplyChangesClickListener());
                applyChanges.setOnLongClickListener(new RepairDatabaseLongClickListener());
                applyChanges.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc330",e);
            errorSettingClose();
        }
    }

    @Override
    public final void saveSettings()
    {
        // One try block covers every assignment, so an exception at any step leaves the earlier
        // fields written and the later ones untouched, and the failure is only logged.
        try {
            AppSettings.syncStartup = syncStartup.isChecked();
            AppSettings.syncOnlyLatest = syncOnlyLatest.isChecked();
            AppSettings.syncFast = syncFast.isChecked();
            AppSettings.reduceServerConnection = reduceServerConnection.isChecked();
            AppSettings.appOffline= appOffline.isChecked();
            AppSettings.bigServer = bigServer.isChecked();
            AppSettings.syncAllUsers = syncAllUsers.isChecked();
            AppSettings.serverSql = serverSql.isChecked();
            AppSettings.serverHosts = serverHosts.isChecked();
            AppSettings.portSql = portSql.getInt();
            AppSettings.portHosts = portHosts.getInt();
            AppSettings.printBillServer= printBillServer.isChecked();
            AppSettings.printOrdersServer = printOrdersServer.isChecked();
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc330",e);
        }
    }

    public final void loadSettings()
    {
        syncStartup.setChecked(AppSettings.syncStartup);
        syncOnlyLatest.setChecked(AppSettings.syncOnlyLatest);
        syncFast.setChecked(AppSettings.syncFast);
        reduceServerConnection.setChecked(AppSettings.reduceServerConnection);
        appOffline.setChecked(AppSettings.appOffline);
        bigServer.setChecked(AppSettings.bigServer);
        syncAllUsers.setChecked(AppSettings.syncAllUsers);
        serverSql.setChecked(AppSettings.serverSql);
        serverHosts.setChecked(AppSettings.serverHosts);
        portSql.setInt(AppSettings.portSql);
        portHosts.setInt(AppSettings.portHosts);
        printBillServer.setChecked(AppSettings.printBillServer);
        printOrdersServer.setChecked(AppSettings.printOrdersServer);
    }

    /**
     * Runs the offline database update and, only when it reports true, shows a success message and
     * restarts the app; a false result does nothing visible, and an exception is logged.
     */
    public final class ApplyChangesClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if(DatabaseMaintenance.updateOfflineDatabase()) {
                    showMes(R.string.mes_modified_successfully);
                    AppContext.app.restartApp();
                }
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc458",e);
            }
        }
    }

    public final class RepairDatabaseLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View view) {
            // A long click opens a confirmation dialog instead of repairing at once;
            // setCancelable(false) stops the back key or an outside tap from dismissing it, so the
            // user must choose OK or Cancel.
            AlertDialog.Builder builder  = new AlertDialog.Builder(SettingSync.this);
            builder.setMessage(AppContext.getStr(R.string.repair_database));
            builder.setCancelable(false);
            builder.setPositiveButton(
                    AppContext.getStr(R.string.acc_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            try {
                                // The success message and restart follow only if repairDatabase
                                // returns without throwing; an exception is logged and the app
                                // keeps running.
                                DatabaseMaintenance.repairDatabase();
                                showMes(R.string.mes_modified_successfully);
                                AppContext.app.restartApp();
                            }
                            catch (Exception e)
                            {
                                ArbGlobal.addError("Acc458",e);
                            }
                        }
                    });
            builder.setNeutralButton(AppContext.getStr(R.string.acc_cancel),new CancelClickListener());
            builder.create().show();
            // Returning true consumes the long press, so the button's click listener, which would
            // start the offline update, does not also fire.
            return true;
        }

        /**
         * Does nothing itself; the AlertDialog closes on its own when one of its buttons is
         * pressed, so Cancel just dismisses it without repairing.
         */
        public final class CancelClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }
    }
}
