/*
 * Moves data between three databases: the source connection con(), a local sync database reached
 * through conSyncMaster(), and conAppMaster(). executeSync runs on a worker thread. It opens the
 * sync database and brings its schema to the current version through openConSync1 and
 * checkVersion. It then pushes customers and pending documents created offline from the sync
 * database into conAppMaster(), and refills reference tables in the sync database from con()
 * through importTable1 and importTable. In fast mode, importTable1 can skip tables whose row
 * count, maximum Number and latest ModifiedDate have not changed. Version, master identity and the
 * last customer number are kept as key/value rows in the Offline table through getStr and setStr,
 * while executeImage saves images to device storage and showSyncOffline2 reloads one or two tables
 * on demand.
 */
package com.dalvevex.arbdatabase;

import static com.dalvevex.arbdatabase.ArbDbGlobal.con;
import static com.dalvevex.arbdatabase.ArbDbGlobal.conAppMaster;
import static com.dalvevex.arbdatabase.ArbDbGlobal.conSync;
import static com.dalvevex.arbdatabase.ArbDbGlobal.conSyncMaster;
import static com.dalvevex.arbdatabase.ArbDbGlobal.getLang;
import static com.dalvevex.arbdatabase.ArbDbGlobal.isConOffline1;
import static com.dalvevex.arbdatabase.ArbDbGlobal.typeConnectionMain;
import static com.dalvevex.arbdatabase.ArbDbSetting.isAppOffline;
import static com.dalvevex.arbdatabase.ArbDbTypeApp.modeApp;
import static com.dalvevex.arbsqlserver.ArbSQLClient.isBigSync;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.dalvevex.arbdatabase.ArbDbClass.ReturnSync;
import com.dalvevex.arbdatabase.ArbDbClass.TUpdateTable;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbsqlserver.ArbSQLClass.ConvertFile;
import com.dalvevex.arbsqlserver.ArbSQLClass.TypeField;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbGlobal;

/**
 * Instances hold no state besides maxRowPos. Every connection, mode and flag used here is a static
 * member of ArbDbGlobal, ArbDbSetting or the other imported classes, so all instances work on the
 * same shared connections and settings.
 */
public class ArbDbSyncOffline {

    /**
     * Batch size shared by two loops. importTable commits its open transaction and starts a new
     * one after every maxRowPos + 1 inserted rows. syncOfflinePos moves at most maxRowPos Pos rows
     * per pass, and syncOffline starts another pass while a pass began with at least this many
     * rows.
     */
    private final int maxRowPos;

    /**
     * Fixes the batch size at 1000 for every instance; nothing else is set up here.
     */
    public ArbDbSyncOffline() {
        maxRowPos = 1000;
    }

    /**
     * Prepares and opens the sync database and creates or upgrades its schema. Returns false when
     * the open fails or anything throws, and true otherwise. ArbDbGlobal.isSyncStartup is set
     * before the open is attempted, so it stays true even when this returns false;
     * showSyncOffline2 checks that flag before it does anything.
     */
    public boolean openConSync1(final ArbDbStyleActivity activity) {

        try {

            // executeSync sets isBigSync to true just before calling this method. In Waiter1 mode
            // the flag is cleared again here, so the imports that follow run with it off, and
            // executeSync's finally block clears it once more.
            if (modeApp == ModeApp.Waiter1)
                isBigSync = false;

            // The sync table name gets the main connection's database name appended only when more
            // than one db row has IsView = 1. For example, with two visible databases and
            // typeConnectionMain.database equal to Shop the name becomes sync_offline_Shop; with
            // one visible database it stays sync_offline.
            String nameTableSync = "sync_offline";
            if (ArbDbGlobal.conDB.getCount("db", "IsView = 1") > 1)
                nameTableSync += "_" + typeConnectionMain.database;

            ArbDbGlobal.addMes("*************" + nameTableSync);

            // The sync connection is set up under this name before conSyncMaster() is asked to
            // open it, so the version check below runs against the chosen table set.
            ArbDbGlobal.ArbDbSQLSync(activity, nameTableSync);
            ArbDbGlobal.isSyncStartup = true;

            if (ArbDbGlobal.conSyncMaster().open()) {
                // checkVersion returns true whenever it finishes. A successful open therefore
                // yields true unless the create or update script throws, which the catch below
                // turns into false.
                return checkVersion(activity, ArbDbGlobal.conSyncMaster());
            } else {
                ArbDbGlobal.showMes(R.string.meg_error_in_the_database);
                return false;
            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB199", ex);
            return false;
        }

    }

    /**
     * Chooses between creating the whole schema and running an incremental upgrade, based on the
     * Version and VersionCode pair that setVersionCodeSync writes. IsTransaction is refreshed from
     * the connection before any script runs. Exceptions are not caught here; they reach
     * openConSync1, which logs them and returns false.
     */
    private boolean checkVersion(ArbDbStyleActivity activity, ArbDbSQL con) {

        con.IsTransaction = ArbDbGlobal.isTransaction(con);

        // Only the first two elements are used: index 0 is the stored version marker, and index 1
        // is the version code as text, which StrToInt turns into a number.
        String [] verOffline = ArbDbSetting.getVersion(con, "Offline");

        ArbDbGlobal.addMes("VersionSync: " + verOffline[0]);
        ArbDbGlobal.addMes("VersionCodeSync: " + verOffline[1]);

        String verOffline_SyncStr   = verOffline[0];
        int verOffline_SyncInt      = ArbConvert.StrToInt(verOffline[1]);

        // setVersionCodeSync always stores the word data as the Version value. Any other stored
        // value leads to the full create script, converted from MSSQL to SQLite syntax, followed
        // by writing the version keys.
        if (!verOffline_SyncStr.equals("data")) {

            //Create-Tables-Def
            ArbDbGlobal.addMes("---------------------create Table: " + con.getDatabaseName());
            con.executeFile(R.raw.tables_mssql, ConvertFile.MssqlToSqlite);

            setVersionCodeSync(activity, con, false);

        } else if (verOffline_SyncInt < ArbGlobal.getVersionCode(activity)) {

            //-----------UpdateFile_Sync
            ArbDbGlobal.addMes("---------------setUpdateFileSync");
            // An existing schema whose stored version code is below the app's gets the update
            // script, with the stored code passed to updateFile. For example, stored 41 and app 43
            // call updateFile with 41. An equal or higher stored code leaves the schema untouched
            // and uploads nothing.
            con.updateFile(R.raw.update_mssql, verOffline_SyncInt, ConvertFile.MssqlToSqlite);
            // The new version code is recorded right after the upgrade, so the next launch
            // compares against the upgraded code and does not pass the old starting code to
            // updateFile again.
            setVersionCodeSync(activity, con, false);

            // File info is uploaded only on this upgrade path, never after a fresh create.
            ArbDbGlobal.activity.uploadFileInfo();

        }

        return true;

    }

    /**
     * Writes three keys into the Offline settings under the fixed all-zero UserGUID: the schema
     * marker data, the app's current version code, and, when a master connection exists, the
     * master identity from getMasterNameUserNow. checkVersion reads the first two and
     * checkIsFastSync compares the third. With setMaxCard true it also stores the highest
     * Customers Number in this connection, which syncOfflineCust uses as its baseline on the next
     * sync.
     */
    private void setVersionCodeSync(ArbDbStyleActivity activity, ArbDbSQL con, boolean setMaxCard) {

        setStr(con, "Version", "data", "00000000-0000-0000-0000-000000000000");
        setStr(con, "VersionCode", Integer.toString(ArbGlobal.getVersionCode(activity)), "00000000-0000-0000-0000-000000000000");

        if (conAppMaster() != null)
            setStr(con, "masterNameUser", getMasterNameUserNow(), "00000000-0000-0000-0000-000000000000");

        //set-maxCard
        if (setMaxCard) {
            try {
                // executeSync passes true only after all imports, including Customers, so the
                // stored maximum matches the freshly imported customers. For example, a stored 120
                // means the next run pushes only offline customers numbered above 120. If
                // getValueMax fails, the error is logged and the previous stored value stays.
                setStr(con, "maxCardCustomerSync", Integer.toString(con.getValueMax("Customers", "Number", "")), "00000000-0000-0000-0000-000000000000");
            } catch (Exception ex) {
                ArbDbGlobal.addError("DB199", ex);
            }
        }

    }

    /**
     * Runs the whole sync on a background thread behind an indeterminate progress dialog. The
     * finally block dismisses the dialog on every exit path, including the early returns. isFast
     * asks for the mode that skips unchanged tables, but it only applies to the start-up imports
     * when isStartApp is also set and checkIsFastSync agrees. isStartApp also decides whether a
     * failed import ends in the restart dialog.
     */
    public void executeSync(final ArbDbStyleActivity activity,final boolean isFast, final boolean isStartApp) {

        final ProgressDialog dialog = ProgressDialog.show(activity, "", ArbDbGlobal.getLang(R.string.sync_please_wait), true);

        new Thread() {
            @Override
            public void run() {

                try {

                    // Copied into a local because the parameter is final and may be switched off
                    // below when the stored master identity no longer matches.
                    boolean isFast_ = isFast;

                    // Without a master connection nothing can be pushed or compared, so the sync
                    // stops after the restart message.
                    if (conAppMaster() == null) {
                        ArbDbGlobal.showMes(R.string.mes_must_restart_program);
                        return;
                    }

                    // A failed connection check ends the sync without any message from this
                    // method.
                    if (!conAppMaster().checkConnect()) return;

                    boolean isMessage = true;

                    // Set before openConSync1, which clears it again in Waiter1 mode.
                    isBigSync = true;

                    // When the sync database cannot be opened nothing else runs. No restart dialog
                    // appears either, because isMessage keeps its initial true.
                    if (openConSync1(activity)) {

                        // With isConOffline1 set, every push and import step is skipped and
                        // isMessage stays true, so the sync only opens and versions the sync
                        // database.
                        if (!isConOffline1) {

                            // checkIsFastSync returns false when the database, server or user
                            // recorded at the last sync differs from the current one. In that case
                            // every table of this run is re-imported in full instead of compared.
                            if (isFast_ && isStartApp && !checkIsFastSync())
                                isFast_ = false;

                            //si message Sync
                            if (isFast_ && isStartApp)
                                ArbDbGlobal.showMes(R.string.sync_fast);
                            else
                                ArbDbGlobal.showMes(R.string.mes_sync_all);

                            //sync-Offline
                            if (isAppOffline)
                                syncOfflineCust();
                            // Runs after syncOfflineCust, so customers created offline are already
                            // in the app master before pending invoices carrying a CustomerGUID
                            // are copied there.
                            if (isAppOffline)
                                syncOffline();

                            // Pushes come before any import because importTable empties and
                            // refills the sync copies of tables such as Customers. Options is
                            // imported with the parent-user flag, which bypasses the fast
                            // comparison in importTable1, so it is always reloaded. Any import
                            // reporting enable false clears isMessage, and a start-up sync then
                            // ends in the restart dialog.
                            if (!importTable1("Options", (isFast_ && isStartApp), true, false, false).enable) isMessage = false;

                            // The Groups result is kept so that GroupItems is reloaded only when
                            // Groups returned rows. In fast mode an unchanged Groups table comes
                            // back as a new ReturnSync without being touched, and its items are
                            // left as they are.
                            ReturnSync rg = importTable1("Groups",(isFast_ && isStartApp));
                            if (!rg.enable)
                                isMessage = false;

                            if (rg.count > 0) {
                                // Child tables always pass false for fast mode. When their parent
                                // changed they are reloaded in full, with no comparison of their
                                // own.
                                if (!importTable1("GroupItems", false, false, false, false).enable)
                                    isMessage = false;
                            }

                            // Same parent and child pattern as Groups: PartItems follows only when
                            // Parts returned rows.
                            ReturnSync rp = importTable1("Parts",(isFast_ && isStartApp));
                            if (!rp.enable)
                                isMessage = false;

                            if (rp.count > 0) {
                                if (!importTable1("PartItems", false, false, false, false).enable)
                                    isMessage = false;
                            }

                            // The Materials result is kept for later. PriceBranch, BarcodeMat,
                            // AssembleMaterial and the two warehouse tables are reloaded only when
                            // Materials returned rows.
                            ReturnSync rm = importTable1("Materials",(isFast_ && isStartApp));
                            if (!rm.enable)
                                isMessage = false;

                            // These reference tables are compared and reloaded one by one. A
                            // failure in one only clears isMessage and does not stop the tables
                            // after it.
                            if (!importTable1("Notes",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("NotesCancel",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Prices",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Currency",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            // CurrencyBulletin passes the three false flags explicitly, which
                            // behaves exactly like the two-argument overload.
                            if (!importTable1("CurrencyBulletin",(isFast_ && isStartApp), false, false, false).enable)
                                isMessage = false;

                            // Tables, Showrooms, Printers, Hosts and Stores follow the same plain
                            // import, each checked on its own in fast mode.
                            if (!importTable1("Tables",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Showrooms",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Printers",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Hosts",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Stores",(isFast_ && isStartApp)).enable)
                                isMessage = false;

                            // The Cost result is kept so that CostItems, imported near the end,
                            // follows only when Cost returned rows.
                            ReturnSync rc = importTable1("Cost",(isFast_ && isStartApp));
                            if (!rc.enable) isMessage = false;

                            if (!importTable1("Taxes",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Employees",(isFast_ && isStartApp)).enable)
                                isMessage = false;

                            // Accounts, like Materials and Customers, can be loaded incrementally
                            // inside importTable when ArbDbSetting.isSyncOnlyLatest is on.
                            // AccountItems still follows only when rows came back.
                            ReturnSync ra = importTable1("Accounts",(isFast_ && isStartApp));
                            if (!ra.enable)  isMessage = false;

                            if (ra.count > 0) {
                                if (!importTable1("AccountItems", false, false, false, false).enable)
                                    isMessage = false;
                            }

                            // In full mode this replaces the sync copy of Customers, including
                            // rows created offline. syncOfflineCust has already copied those rows
                            // into the app master at this point.
                            if (!importTable1("Customers",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Patients",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("Branchs",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            // These three tables depend on Materials and are reloaded in full only
                            // when the Materials import returned rows.
                            if (rm.count > 0) {
                                if (!importTable1("PriceBranch", false, false, false, false).enable)
                                    isMessage = false;
                                if (!importTable1("BarcodeMat", false, false, false, false).enable)
                                    isMessage = false;
                                if (!importTable1("AssembleMaterial", false, false, false, false).enable)
                                    isMessage = false;
                            }

                            // The pattern tables for bills, bonds, Pos, Pos bonds, transfers and
                            // assembly are plain imports, each compared separately in fast mode.
                            if (!importTable1("BillsPatterns",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("BondsPatterns",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("PosPatterns",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("PosBondsPatterns",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("TransferPatterns",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("AssemblePatterns",(isFast_ && isStartApp)).enable)
                                isMessage = false;

                            // The three offer tables are imported independently; OffersFormItems
                            // is not tied to the OffersForm result the way other child tables are
                            // tied to their parents.
                            if (!importTable1("OffersForm",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("OffersFormItems",(isFast_ && isStartApp)).enable)
                                isMessage = false;
                            if (!importTable1("OffersFormWithout",(isFast_ && isStartApp)).enable)
                                isMessage = false;

                            if (!importTable1("Addy", (isFast_ && isStartApp)).enable)
                                isMessage = false;

                            // The warehouse tables are compared with isFast_ alone, without
                            // isStartApp, so a fast sync started later can still skip them. Their
                            // fifth flag makes isUpdateTable compare the constant 1 instead of
                            // MAX(Number), so only row count and ModifiedDate decide.
                            if (ArbDbSetting.isMatWarehouseAuto) {

                                if (rm.count > 0) {
                                    if (!importTable1("StoresInventory", (isFast_), false, false, true).enable)
                                        isMessage = false;
                                }

                                if (rm.count > 0) {
                                    if (!importTable1("StoresPos", (isFast_), false, false, true).enable)
                                        isMessage = false;
                                }

                            }

                            //isChangedTable
                            ReturnSync ru = importTable1("Users",(isFast_ && isStartApp));
                            // The Users result drives UserPower and UserAcc. Both are reloaded
                            // only when Users returned rows, and UserPower only in offline app
                            // mode.
                            if (!ru.enable) isMessage = false;

                            if (isAppOffline && ru.count > 0) {
                                // The children flag bypasses the fast comparison. Unless
                                // ArbDbSetting.isSyncAllUsers is on, it also adds a ParentGUID
                                // filter on the current user's GUID to the server query.
                                if (!importTable1("UserPower", (isFast_ && isStartApp), false, true, false).enable) isMessage = false;
                            }


                            if (ru.count > 0) {
                                // UserAcc uses the parent-user flag, so it skips the fast
                                // comparison and is always reloaded when Users returned rows.
                                if (!importTable1("UserAcc", (isFast_ && isStartApp), true, false, false).enable) isMessage = false;
                            }

                            // Cost items are handled here, after the user tables, but still depend
                            // only on the earlier Cost result.
                            if (rc.count > 0) {
                                if (!importTable1("CostItems", false, false, false, false).enable) isMessage = false;
                            }

                            // Translation passes the three false flags explicitly and behaves like
                            // a plain import.
                            if (!importTable1("Translation", (isFast_ && isStartApp), false, false, false).enable)
                                isMessage = false;

                            //isFav in Offline
                            if (isAppOffline && (modeApp == ModeApp.Account || modeApp == ModeApp.Business1 || modeApp == ModeApp.POS)) {
                                // Favourites are imported only for an offline app in Account,
                                // Business1 or POS mode, and are always reloaded because of the
                                // parent-user flag.
                                if (!importTable1("Fav", (isFast_ && isStartApp), true, false, false).enable) isMessage = false;
                            }

                            // Written after every import so the stored maxCardCustomerSync matches
                            // the freshly imported Customers. It also refreshes masterNameUser,
                            // which the next checkIsFastSync compares against.
                            setVersionCodeSync(activity, conSyncMaster(), true);


                        }

                        // isMessage is false when any import reported failure. The restart dialog
                        // is shown only for a start-up sync, and it is built on the UI thread
                        // through runOnUiThread because Android dialogs cannot be created from
                        // this worker thread.
                        if (!isMessage) {

                            if (isStartApp) {

                                //show-message-Restart
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        errorSyncRestart(activity);

                                    }
                                });

                            }

                        }


                    }

                } catch (Exception ex) {
                    ArbDbGlobal.addError("DB273", ex);
                } finally {

                    // Waiter1 mode never leaves isBigSync on after a sync; the other modes keep
                    // the true value set above.
                    if (modeApp == ModeApp.Waiter1) {
                        isBigSync = false;
                        ArbDbGlobal.addMes("isBigSync: False");
                    }

                    // dismiss is wrapped so that a failing dismiss is logged instead of escaping
                    // the worker thread.
                    try {
                        dialog.dismiss();
                    } catch (Exception ex) {
                        ArbDbGlobal.addError("DB336", ex);
                    }

                }
            }
        }.start();

    }

    /**
     * Must run on the UI thread. Shows a message and a non-cancelable dialog whose OK restarts the
     * app and whose Cancel closes everything. It then drops every table listed in
     * ArbDbTables.tablesAll from the sync database, unless isBillOffline reports pending offline
     * documents, in which case the tables are kept.
     */
    private void errorSyncRestart(final ArbDbStyleActivity activity) {

        try {

            ArbDbGlobal.showMes(R.string.meg_sync_error_restart);

            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setMessage(ArbDbGlobal.getLang(R.string.meg_sync_error_restart));
            b.setCancelable(false);
            b.setPositiveButton(ArbDbGlobal.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    ArbDbGlobal.activity.restartApp();

                }
            });
            b.setNeutralButton(ArbDbGlobal.getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    ArbDbGlobal.activity.closeAll();

                }
            });

            AlertDialog d = b.create();
            // The dialog is shown before the tables are dropped. The drop runs at once and does
            // not wait for the user's choice.
            d.show();

            //delete_tables_Sync
            if (conSyncMaster() != null) {

                // isBillOffline also returns true when its own check throws, so an error while
                // counting keeps the tables rather than dropping them.
                if (!isBillOffline()) {

                    // A DROP that throws ends the loop. The tables after it stay in place, and the
                    // catch below logs the error.
                    for (int i = 0; i < ArbDbTables.tablesAll.length; i++) {
                        conSyncMaster().execute("DROP TABLE " + ArbDbTables.tablesAll[i]);
                    }

                }

            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB400", ex);
        }

    }

    //--------------------------User-Table---------------------------
    private String getMasterNameUserNow() {

        // Builds the current master identity as database_server, plus _ and the user GUID when
        // ArbDbSetting.isSyncAllUsers is off. For example, database Shop, server srv1 and
        // isSyncAllUsers false give Shop_srv1_ followed by the current user GUID. Any exception is
        // logged and yields the empty string.
        try {

            String u = "";
            if (!ArbDbSetting.isSyncAllUsers) u = "_" + ArbDbGlobal.userGUID;

            return conAppMaster().connection.database + "_" + conAppMaster().connection.server + u;

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB401", ex);
            return "";
        }

    }

    /**
     * Allows fast sync only when the identity stored by the last setVersionCodeSync matches the
     * current one. A missing master connection returns false. An exception while reading or
     * comparing is logged and falls through to true, so errors do not disable fast mode.
     */
    private boolean checkIsFastSync() {

        try {

            if (conAppMaster() == null)
                return false;

            String masterNameUserNow = getMasterNameUserNow();
            // Read from the sync database under the fixed all-zero UserGUID, the same key that
            // setVersionCodeSync writes.
            String masterNameUserOld = getStr(conSyncMaster(), "masterNameUser", "", "00000000-0000-0000-0000-000000000000");

            ArbDbGlobal.addMes("masterNameUserNow: " + masterNameUserNow);
            ArbDbGlobal.addMes("masterNameUserOld: " + masterNameUserOld);

            if (!masterNameUserNow.equals(masterNameUserOld))
                return false;


        } catch (Exception ex) {
            ArbDbGlobal.addError("DB338", ex);
        }

        return true;

    }

    //--------------------------Import-Table---------------------------
    //isChildrenField => table without Number field, compare count and date only
    private ArbDbClass.TUpdateTable isUpdateTable(String table, boolean isChildrenField) {

        // Compares a table in the sync database (old) with the same table through con() (new) on
        // three values: row count, maximum of the compared column, and latest ModifiedDate.
        // isEnable is set when any of the three differs. Two empty tables count as unchanged, and
        // any exception sets isEnable so the table is imported rather than skipped.
        ArbDbClass.TUpdateTable u = new ArbDbClass.TUpdateTable();

        try {

            ArbDbCursor d = null;

            // With the flag set, MAX(1) is compared instead of MAX(Number). For any non-empty
            // table that value is 1 on both sides, so only count and date can mark the table as
            // changed.
            String nameFieldNumber = "Number";
            if (isChildrenField)
                nameFieldNumber = "1";

            //get-Count-Old
            u.countOld = 0;
            u.countNew = 0;
            u.maxOld = 0;
            u.maxNew = 0;
            u.dateOld = "";
            u.dateNew = "";
            String s = "";

            try {

                // An aggregate query without GROUP BY returns one row even for an empty table. The
                // isAfterLast check still guards the read, and the cursor is closed in finally.
                s = " select COUNT(*) as Cou, MAX(" + nameFieldNumber + ") as Num, MAX(ModifiedDate) as ModifiedDate from " + table;
                d = conSyncMaster().rawQuery(s);
                d.moveToFirst();
                if (!d.isAfterLast()) {
                    u.countOld = d.getInt("Cou");
                    u.maxOld = d.getInt("Num");
                    //ModifiedDate
                    u.dateOld = ArbDbFormat.datetime(d.getDateTime("ModifiedDate"));
                }

            } finally {
                if (d != null) d.close();
            }

            d = null;

            try {

                // The same aggregate query, run on con(), fills the new side of the comparison.
                s = " select COUNT(*) as Cou, MAX(" + nameFieldNumber + ") as Num, MAX(ModifiedDate) as ModifiedDate from " + table;
                d = con().rawQuery(s);
                d.moveToFirst();
                if (!d.isAfterLast()) {
                    u.countNew = d.getInt("Cou");
                    u.maxNew = d.getInt("Num");
                    //ModifiedDate
                    u.dateNew = ArbDbFormat.datetime(d.getDateTime("ModifiedDate"));
                }

            } finally {
                if (d != null) d.close();
            }

            // For example, old 250 rows with maximum 250 against new 251 rows with maximum 251
            // sets isEnable. Equal counts and maxima with a different latest ModifiedDate also set
            // it, because the dates are compared as formatted strings.
            if (u.countOld == 0 && u.countNew == 0) {
                u.isEnable = false;
            } else {

                //set-isEnable
                u.isEnable = false;
                if (u.countOld != u.countNew) u.isEnable = true;
                if (u.maxOld != u.maxNew) u.isEnable = true;
                if (!u.dateOld.equals(u.dateNew)) u.isEnable = true;

                if (u.isEnable) {
                    // Counts, maxima and dates are logged only for tables that will be reloaded.
                    ArbDbGlobal.addMes(table + ":" + Integer.toString(u.countOld) + "_" + Integer.toString(u.countNew) + "_" + Integer.toString(u.maxOld) + "_" + Integer.toString(u.maxNew));
                    ArbDbGlobal.addMes(table + ":" + u.dateOld + "_" + u.dateNew);
                }

            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB329", ex);
            // A failed comparison counts as changed, so the caller imports the table instead of
            // trusting stale data.
            u.isEnable = true;
        }


        return u;

    }


    /**
     * Plain import with no user or parent filter; in fast mode the table may be skipped when it is
     * unchanged.
     */
    private ReturnSync importTable1(String table, boolean isFast) {
        return importTable1(table, isFast, false, false, false);
    }

    /**
     * The change check runs only in fast mode and only when neither the parent-user flag nor the
     * children flag is set; tables with either flag are always imported. The fifth flag is passed
     * to isUpdateTable as its children flag, which switches the compared maximum to the constant
     * 1. An unchanged table returns a new ReturnSync without touching the sync database.
     */
    private ReturnSync importTable1(String table, boolean isFast, boolean isSyncOnlyParentUser, boolean isChildrenField, boolean isSyncOnlyFalseUser) {

        ArbDbClass.TUpdateTable u = new ArbDbClass.TUpdateTable();

        //checkTableIsNew
        boolean isProcess = true;
        if (isFast && !isSyncOnlyParentUser && !isChildrenField) {
            u = isUpdateTable(table, isSyncOnlyFalseUser);
            isProcess = u.isEnable;
        }

        //si-update
        if (isProcess) {
            ArbDbGlobal.addMes(table + ": Update");
            // u carries the old ModifiedDate that importTable uses in incremental mode. When the
            // check was skipped, u is the freshly built TUpdateTable from above.
            return importTable(table, isSyncOnlyParentUser, isChildrenField, u);
        } else {
            //no-table-update
            return new ReturnSync();
        }

    }


    /**
     * Copies a table from con() into the sync database row by row inside transactions. The sync
     * table's own column list is used both to build the insert and to read values from the server
     * cursor. count ends as the number of rows read. enable turns false when a single insert
     * fails, in which case the row is skipped and the copy goes on, or when anything else throws,
     * in which case the open transaction is rolled back.
     */
    public ArbDbClass.ReturnSync importTable(String table, boolean isSyncOnlyParentUser, boolean isChildrenField, TUpdateTable u) {

        //TransactionSQL
        ReturnSync rs = new ReturnSync();

        // The connection's IsTransaction flag is forced on for the copy, so its previous value is
        // saved here and restored in finally.
        boolean isTransaction = conSyncMaster().IsTransaction;

        String sel = "";
        String ins = "";

        ArbDbStatement s = null;
        ArbDbCursor c = null;

        try {

            boolean isSyncOnlyLatest = false;

            // Only Materials, Customers and Accounts can switch to incremental loading. This needs
            // a plain import, ArbDbSetting.isSyncOnlyLatest on, and u.isSyncOnlyLatest() returning
            // true.
            if (table.equals("Materials") || table.equals("Customers") || table.equals("Accounts")) {
                if (!isSyncOnlyParentUser && !isChildrenField) {
                    if (ArbDbSetting.isSyncOnlyLatest && u.isSyncOnlyLatest())
                        isSyncOnlyLatest = true;
                }

            }

            ArbDbGlobal.addMes("isSyncOnlyLatest:" + isSyncOnlyLatest);

            conSyncMaster().IsTransaction = true;
            // Begun before the delete, so the full-mode delete and the first batch of inserts
            // share one transaction.
            conSyncMaster().transactionBegin();

            //delete-AllData
            if (!isSyncOnlyLatest)
                conSyncMaster().execSQL("delete from " + table);

            int countFieldTable;
            int i = 0;
            // Columns come from the local sync table, so only columns present locally are copied,
            // whatever else the server table holds.
            ArbSQLClass.FieldTable[] ft = conSyncMaster().getFieldTable(table);

            //Insert
            int r = 0;
            String nameField = "";
            String nameQu = "";
            countFieldTable = ft.length;
            // For columns Number, GUID and Name this builds insert into T (Number, GUID, Name)
            // values (?, ?, ?), with one placeholder per column in the same order.
            for (int ii = 0; ii < countFieldTable; ii++) {
                if (ii == 0) {
                    nameField = ft[ii].Name;
                    nameQu = "?";
                } else {
                    nameField += ", " + ft[ii].Name;
                    nameQu += ", ?";
                }
            }
            ins = " insert into " + table + " (" + nameField + ") values  (" + nameQu + ") ";

            // Compiled once and rebound for every row, since all rows share the same column list.
            s = conSyncMaster().compileStatement(ins);

            //select ----------
            sel = " select * from " + table + " where (1 = 1) ";

            //sync-Only-ParentUser
            if (isSyncOnlyParentUser && !ArbDbSetting.isSyncAllUsers) {
                sel += " and (UserGUID = '00000000-0000-0000-0000-000000000000') or (UserGUID = '" + ArbDbGlobal.userGUID + "')";
            }
            if (isChildrenField && !ArbDbSetting.isSyncAllUsers) {
                sel += " and (ParentGUID = '" + ArbDbGlobal.userGUID + "')";
            }

            // Incremental mode asks the server only for rows whose ModifiedDate is later than the
            // newest date already held locally, taken from u.dateOld.
            if (isSyncOnlyLatest)
                sel += " and (ModifiedDate > '" + u.dateOld + "')";

            // The connection is checked again right before the server query, because the deletes
            // above may have taken time on large tables.
            con().checkConnect();

            c = con().rawQuery(sel);
            ArbDbGlobal.addMes(table + ":" + Integer.toString(c.getCountRow()));

            int countRowWhile = 0;

            c.moveToFirst();
            while (!c.isAfterLast()) {

                if (isSyncOnlyLatest) {

                    // In incremental mode a changed row may already exist locally, so its GUID
                    // match is deleted first and the insert below replaces it instead of adding a
                    // second row with that GUID.
                    conSyncMaster().execSQL("delete from " + table + " where GUID = '" + c.getGuid("GUID") + "'");

                }

                r = 0;

                // Binding follows the local column types; any type other than the five listed is
                // bound as a string. r is the 1-based parameter index, kept in step with the
                // column order of the insert.
                for (i = 0; i < countFieldTable; i++) {

                    if (ft[i].Type == TypeField.Integer) {
                        s.bindInt(++r, c.getInt(ft[i].Name));
                    } else if (ft[i].Type == TypeField.DateTime) {
                        s.bindDateTime(++r, c.getDateTime(ft[i].Name));
                    } else if (ft[i].Type == TypeField.Double) {
                        s.bindDouble(++r, c.getDouble(ft[i].Name));
                    } else if (ft[i].Type == TypeField.Boolean) {
                        s.bindBool(++r, c.getBool(ft[i].Name));
                    } else if (ft[i].Type == TypeField.GUID) {
                        s.bindGuid(++r, c.getGuid(ft[i].Name));
                    } else {
                        s.bindStr(++r, c.getStr(ft[i].Name));
                    }

                }

                //Exec AppOffline
                try {

                    // A failed insert is logged with the row's GUID and Number and marks the
                    // result as failed, but the loop continues with the next row.
                    s.executeInsert();

                } catch (Exception ex) {

                    ArbDbGlobal.addMes("Error: " + table);
                    ArbDbGlobal.addMes(c.getStr("GUID"));
                    ArbDbGlobal.addMes(c.getStr("Number"));

                    ArbDbGlobal.addError("DB208", ex);

                    rs.enable = false;
                }

                // countRowWhile is pre-incremented, so with maxRowPos 1000 the first commit
                // happens on the 1001st row and then after every further 1001 rows. This keeps
                // each transaction bounded on large tables.
                if (++countRowWhile > maxRowPos) {
                    conSyncMaster().transactionSuccess();
                    conSyncMaster().transactionBegin();
                    countRowWhile = 0;
                }

                // Counted whether or not the insert succeeded, so count reflects rows read from
                // the server.
                rs.count++;

                c.moveToNext();
            }

            conSyncMaster().transactionSuccess();

        } catch (Exception ex) {

            ArbDbGlobal.addError("DB328", ex);
            ArbDbGlobal.addMes(table);
            ArbDbGlobal.addMes(sel);
            ArbDbGlobal.addMes(ins);
            // Only the batch still open is rolled back; earlier batches have already gone through
            // transactionSuccess.
            conSyncMaster().transactionRollback();
            // The new ReturnSync drops the rows counted so far, so a parent table that fails this
            // way does not trigger its child imports in executeSync.
            rs = new ReturnSync();
            rs.enable = false;

        }  finally {
            if (c != null) c.close();

            conSyncMaster().IsTransaction = isTransaction;

        }

        return rs;

    }


    /**
     * Delegates the on-demand reload used by syncOfflineCard to ArbDbImportTable on the sync
     * connection. isEnable, the parent-user flag and MtoT are passed through, and the fifth
     * argument is fixed to false.
     */
    private boolean importTable1(String table, boolean isEnable, boolean isSyncOnlyParentUser, String MtoT) {

        ArbDbImportTable it = new ArbDbImportTable();
        return it.importTable(conSyncMaster(), table, isEnable, isSyncOnlyParentUser, false, MtoT);
    }


    //------------------------Sync-Image-----------------------
    public void executeImage(final ArbDbStyleActivity activity) {

        // Saves images on a worker thread: the company image first, then one image per visible row
        // of Groups, Materials and Notes, and for Branchs also the image keyed by ScreenGUID.
        // Nothing is fetched when con() cannot connect, and the dialog is dismissed in every case.
        final ProgressDialog dialog = ProgressDialog.show(activity, "", ArbDbGlobal.getLang(R.string.sync_please_wait), true);

        new Thread() {
            @Override
            public void run() {

                try {

                    //Connect
                    if (con().checkConnect()) {

                        //ImageGUIDMaster
                        syncImageGuidServer(ArbDbSetting.companyGUID);

                        //Groups & Materials
                        syncImageTableServer("Groups", "", false);
                        syncImageTableServer("Materials", "", false);
                        syncImageTableServer("Notes", "", false);
                        syncImageTableServer("Branchs", "ScreenGUID", false);


                    }

                } catch (Exception ex) {
                    ArbDbGlobal.addError("DB316", ex);
                } finally {
                    dialog.dismiss();
                }

            }
        }.start();

    }


    /**
     * Reads row GUIDs from conSync() and saves the image for each one, plus the GUID in the forKey
     * column when forKey is given. isNoHave narrows the rows to IsWeb=1. Returns false when the
     * query or the loop throws, and true otherwise; syncImageGuidServer logs its own errors
     * without throwing.
     */
    private boolean syncImageTableServer(String table, String forKey, boolean isNoHave ) {

        ArbDbCursor c = null;

        try {

            String s = "";
            // With forKey ScreenGUID and isNoHave false the query is select GUID , ScreenGUID from
            // Branchs Where (IsView=1).
            if (!forKey.equals(""))
                s = "select GUID , " + forKey;
            else
                s = "select GUID ";

            s += " from " + table;
            s += " Where (IsView=1) ";
            if (isNoHave)
                s += " and (IsWeb=1) ";

            try {

                c = conSync().rawQuery(s);
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    //GUID
                    syncImageGuidServer(c.getGuid("GUID"));

                    //Another-Field
                    if (!forKey.equals(""))
                        syncImageGuidServer(c.getGuid(forKey));

                    c.moveToNext();
                }


            } catch (Exception ex) {
                ArbDbGlobal.addError("DB226", ex);
                return false;
            } finally {
                if (c != null) c.close();
            }

            return true;

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB217", ex);
        }

        return false;

    }


   /**
    * Saves the image stored for one GUID to device storage through ArbDbSdcard.saveImageSystem. An
    * MSSQL main connection reads Images.Data directly as a bitmap; any other type asks
    * con().getImage for Base64 text and decodes it. The all-zero GUID is skipped, and errors are
    * logged so the caller's loop keeps going.
    */
   private void syncImageGuidServer(String guid) {

       if (guid.equals("00000000-0000-0000-0000-000000000000")) return;

       try {

           if (ArbDbGlobal.getTypeMain() == ArbSQLClass.TypeSQL.MSSQL) {

               String s = "select Data from Images where GUID = '" + guid + "'";

               ArbDbCursor c = null;

               try {

                   c = con().rawQuery(s);
                   c.moveToFirst();
                   if (!c.isAfterLast()) {

                       Bitmap bt = c.getBitmap("Data");

                       if (bt != null) {
                           //Save_System
                           ArbDbSdcard.saveImageSystem(bt, guid);
                           ArbDbGlobal.freeBitmap(bt);
                       }

                       Thread.sleep(10);
                   }

               } catch (Exception ex) {
                   ArbDbGlobal.addError("DB226", ex);
               } finally {

                   if (c != null) c.close();

               }

           } else {

               //Convert-To-String
               String b64 = con().getImage(guid);

               if ((b64 != null) && (!b64.equals(""))) {

                   // Flag 0 is Base64.DEFAULT. decodeByteArray returns null for bytes that are not
                   // a supported image, and then nothing is saved.
                   byte[] decodedBytes = Base64.decode(b64, 0);  //Base64.DEFAULT
                   Bitmap bt = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                   if (bt != null) {
                       //Save_System
                       ArbDbSdcard.saveImageSystem(bt, guid);
                   }

                   Thread.sleep(10);

               }

           }

       } catch (Exception ex) {
           ArbDbGlobal.addError("DB203", ex);
       }

   }


    //----------------------Offline-------------------------
    private boolean checkSyncOffline(final ArbDbStyleActivity activity) {

        // Returns false without showing anything when the sync database holds no Pos and no
        // PosBonds rows. Otherwise it shows a non-cancelable question and returns true at once,
        // before the user answers. An error while counting is logged and also returns true.
        try {

            int cou1 = conSyncMaster().getCount("Pos");
            int cou2 = conSyncMaster().getCount("PosBonds");

            if ((cou1 == 0) && (cou2 == 0))
                return false;

            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setMessage(ArbDbGlobal.getLang(R.string.meg_want_sync_invoices));
            b.setCancelable(false);
            b.setPositiveButton(ArbDbGlobal.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            b.setNeutralButton(ArbDbGlobal.getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog d = b.create();
            d.show();

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB434", ex);
        }

        return true;

    }

    //---------------------------sync-offline-cust---------------------------
    private void syncOfflineCust() {

        // Pushes only customers numbered above the stored maxCardCustomerSync. A missing key
        // defaults to the current local maximum, so a sync database without that key pushes
        // nothing. For example, stored 120 and local maximum 123 call syncOfflineCust(120), while
        // a maximum of 120 returns at once.
        try {

            int maxCard = conSyncMaster().getValueMax("Customers", "Number", "");
            int maxCardSync = ArbConvert.StrToInt(getStr(conSyncMaster(), "maxCardCustomerSync", Integer.toString(maxCard), "00000000-0000-0000-0000-000000000000"));

            ArbDbGlobal.addMes("syncOfflineCust: " + Integer.toString(maxCard) + "_" + Integer.toString(maxCardSync));

            if (maxCard <= maxCardSync)
                return;

            syncOfflineCust(maxCardSync);


        } catch (Exception ex) {
            ArbDbGlobal.addError("DB435", ex);
        }

    }

    /**
     * Moves pending offline documents from the sync database into the app master in passes, each
     * run inside a transaction on both connections. The per-table helpers delete every row they
     * move from the sync database. A pass commits both connections on success; any exception rolls
     * both back, reports the error, runs checkErrorSyncOffline and ends the loop.
     */
    private void syncOffline() {

        //Check
        if (!isBillOffline()) {
            return;
        }

        //Backup
        backupOffline();

        int i = 0;
        boolean isSync = true;

        // Only Pos is batched. With 2500 pending Pos rows the passes see 2500, 1500 and 500 and
        // copy 1000, 1000 and 500, stopping after the third because 500 is below maxRowPos.
        // Exactly 1000 rows cause one extra pass that finds nothing and stops.
        while (isSync) {

            i++;
            ArbDbGlobal.addMes("syncOffline:" + i);

            // IsTransaction is forced on for the pass and its previous value restored in finally,
            // once per pass.
            boolean isTransaction = conSyncMaster().IsTransaction;

            //Transaction
            conSyncMaster().IsTransaction = true;
            conSyncMaster().transactionBegin();
            conAppMaster().transactionBegin();

            try {

                int pos = conSyncMaster().getCount("Pos");
                int posBonds = conSyncMaster().getCount("PosBonds");

                if (pos > 0) {
                    syncOfflinePos();
                }

                if (posBonds > 0) {
                    syncOfflinePosBonds();
                }

                // The count was taken before syncOfflinePos ran, so a pass that started with at
                // least maxRowPos rows is followed by another pass.
                if (pos >= maxRowPos) {
                    isSync = true;
                } else {
                    isSync = false;
                }

                // These document types are moved only in Account, Business1 and POS modes, the
                // same modes that isBillOffline checks. They run in every pass, but after the
                // first pass their counts are normally zero because moved rows are deleted.
                if (modeApp == ModeApp.Account || modeApp == ModeApp.Business1 || modeApp == ModeApp.POS) {

                    int entryBonds = conSyncMaster().getCount("EntryBonds");
                    int bills = conSyncMaster().getCount("Bills");
                    int bonds = conSyncMaster().getCount("Bonds");
                    int assemble = conSyncMaster().getCount("AssembleOperation", "");
                    int transfer = conSyncMaster().getCount("TransferOperation", "");

                    if (entryBonds > 0)
                        syncOfflineEntry();

                    if (bills > 0)
                        syncOfflineBills();

                    if (bonds > 0)
                        syncOfflineBonds();

                    //-----Assemble and Transfer Operation-----------
                    if (assemble > 0)
                        syncOfflineAssemble();
                    if (transfer > 0)
                        syncOfflineTransfer();

                }

                // The app master is committed before the sync database, whose deletions are what
                // mark the documents as moved.
                conAppMaster().transactionSuccess();
                conSyncMaster().transactionSuccess();

            } catch (Exception ex) {

                isSync = false;

                ArbDbGlobal.addError("DB436", ex);

                //Rollback
                conAppMaster().transactionRollback();
                conSyncMaster().transactionRollback();

                ArbDbGlobal.showMes(R.string.mes_error_synchronizing_invoices_offline);
                ArbDbGlobal.showMes(ex.getMessage());
                ArbDbGlobal.showMes(R.string.mes_error_synchronizing_invoices_offline);
                // Runs on the sync thread and blocks it for the five-second pause inside
                // checkErrorSyncOffline before the sync continues.
                checkErrorSyncOffline();


            } finally {
                conSyncMaster().IsTransaction = isTransaction;
            }

            //Big-Try-Errors
            if (i > 1000) {
                break;
            }

        }

    }

    /**
     * Looks in the sync database for documents that refer to records it does not hold: Pos and
     * Bills items whose MaterialGUID is not in Materials, and Pos rows whose CustomerGUID is not
     * in Customers. Each hit adds a labelled line with the pattern name or bill label and the
     * document number to one message and logs the GUID. The message is shown twice, one second
     * apart, when anything was found.
     */
    private void checkErrorSyncOffline() {

        String mess = "";
        try {

            ArbDbGlobal.sleepThread(5000);

            {

                ArbDbCursor cd = null;

                //Check-Have-Guid-Material
                try {

                    // Items are joined to their document and pattern so the message can name the
                    // pattern and document number. Documents whose pattern is missing from
                    // PosPatterns do not appear in the result.
                    cd = conSyncMaster().rawQuery(" select PosPatterns.Name, Pos.Number, PosItems.MaterialGUID from Pos " +
                            " inner join PosItems on Pos.GUID = PosItems.ParentGUID " +
                            " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " +
                            " where PosItems.MaterialGUID not in (select GUID from Materials) ");
                    cd.moveToFirst();
                    while (!cd.isAfterLast()) {

                        mess += "\n" + getLang(R.string.acc_error);
                        mess += "\n" + getLang(R.string.material);
                        mess += "\n" + cd.getStr("Name") + ":" + cd.getStr("Number");

                        ArbDbGlobal.addMes(cd.getStr("Name") + ": " + cd.getStr("Number"));
                        ArbDbGlobal.addMes("MaterialGUID: " + cd.getGuid("MaterialGUID"));

                        cd.moveToNext();

                    }



                } finally {

                    if (cd != null) cd.close();

                }


                try {

                    // The same check for Bills. Because of the inner joins, only bills whose
                    // BillsPatterns row exists are reported.
                    cd = conSyncMaster().rawQuery(" select BillsPatterns.Name, Bills.Number, BillItems.MaterialGUID from Bills " +
                            " inner join BillItems on Bills.GUID = BillItems.ParentGUID " +
                            " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID " +
                            " where BillItems.MaterialGUID not in (select GUID from Materials) ");
                    cd.moveToFirst();
                    while (!cd.isAfterLast()) {

                        mess += "\n" + getLang(R.string.acc_error);
                        mess += "\n" + getLang(R.string.material);
                        mess += "\n" + cd.getStr("Name") + ": " + cd.getStr("Number");

                        ArbDbGlobal.addMes(cd.getStr("Name") + ": " + cd.getStr("Number"));
                        ArbDbGlobal.addMes("MaterialGUID: " + cd.getGuid("MaterialGUID"));

                        cd.moveToNext();

                    }



                } finally {

                    if (cd != null) cd.close();

                }

                //Check-Have-Guid-Customer
                try {

                    // The customer check covers Pos only; Bills are checked for missing materials
                    // but not for missing customers.
                    cd = conSyncMaster().rawQuery(" select Number, CustomerGUID from Pos " +
                            " where CustomerGUID not in (select GUID from Customers) ");
                    cd.moveToFirst();
                    while (!cd.isAfterLast()) {

                        mess += "\n" + getLang(R.string.acc_error);
                        mess += "\n" + getLang(R.string.customer);
                        mess += "\n" + getLang(R.string.bill_number) + ":" + cd.getStr("Number");

                        ArbDbGlobal.addMes("BillNumber: " + cd.getStr("Number"));
                        ArbDbGlobal.addMes("CustomerGUID: " + cd.getGuid("CustomerGUID"));

                        cd.moveToNext();

                    }



                } finally {

                    if (cd != null) cd.close();

                }

                if (!mess.equals("")) {

                    ArbDbGlobal.makeTextHold = "";
                    ArbDbGlobal.showMes(mess);

                    ArbDbGlobal.sleepThread(1000);

                    //Twice
                    ArbDbGlobal.makeTextHold = "";
                    ArbDbGlobal.showMes(mess);

                }

            }

        } catch (Exception ex) {

            ArbDbGlobal.addError("DB437", ex);

        }

    }




    /**
     * True when the sync database still holds any pending document. Pos and PosBonds count in
     * every mode; EntryBonds, Bills, Bonds, AssembleOperation and TransferOperation count only in
     * Account, Business1 and POS modes. An error also returns true, so syncOffline still attempts
     * the move and errorSyncRestart keeps the tables.
     */
    private boolean isBillOffline() {

        try {

            int pos = conSyncMaster().getCount("Pos");
            int posBonds = conSyncMaster().getCount("PosBonds");

            if (pos > 0)
                return true;

            if (posBonds > 0)
                return true;

            //-----------------
            if (modeApp == ModeApp.Account || modeApp == ModeApp.Business1 || modeApp == ModeApp.POS) {

                int entryBonds = conSyncMaster().getCount("EntryBonds");
                int bills = conSyncMaster().getCount("Bills");
                int bonds = conSyncMaster().getCount("Bonds");

                if (entryBonds > 0)
                    return true;

                if (bills > 0)
                    return true;

                if (bonds > 0)
                    return true;

                int assemble = conSyncMaster().getCount("AssembleOperation", "");
                int transfer = conSyncMaster().getCount("TransferOperation", "");

                if (assemble > 0 || transfer > 0)
                    return true;

            }


        } catch (Exception ex) {
            ArbDbGlobal.addError("DB438", ex);
            return true;
        }

        return false;

    }


    /**
     * Next PosBonds number within one bond pattern: the largest Number that getMaxNumber finds for
     * that BondsPatternsGUID, plus one. For example, 57 gives 58; each pattern counts on its own.
     */
    public int getNewNumberBond(String PGuid) throws Exception {

        return ArbDbGlobal.getMaxNumber("PosBonds", "BondsPatternsGUID = '" + PGuid + "'") + 1;

    }


    /**
     * Copies each sync Customers row numbered above maxCardOld into the app master when its GUID
     * is not there yet; rows already present are skipped, not updated. The copy gets a Number from
     * getMaxNumber plus one and a fresh Code. A new account is created under
     * ArbDbSetting.parentCustomerDef, and the GUID returned for it is stored as the customer's
     * AccountGUID.
     */
    private void syncOfflineCust(int maxCardOld) {

        try {

            String sel = " SELECT * from Customers " +
                    " where Number > " + Integer.toString(maxCardOld);
            ArbDbCursor c = null;

            try {

                c = conSyncMaster().rawQuery(sel);
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    String costGUID = c.getGuid("CostGUID");

                    String f_guid = c.getGuid("GUID");

                    int cou = conAppMaster().getCount("Customers", "GUID = '" + f_guid + "'");
                    if (cou == 0) {

                        int maxCard_1 = ArbDbGlobal.getMaxNumber("Customers") + 1;
                        String f_code = ArbDbGlobal.getCode("Customers", "Code", "");
                        String custName = c.getStr("Name");
                        String latinName = c.getStr("LatinName");

                        String guidAcc = ArbDbSetting.parentCustomerDef;

                        ArbDbAccountNew aa = new ArbDbAccountNew();
                        // Errors from account creation are not caught by the inner try below. They
                        // end the whole customer loop and are logged by the outer handler.
                        String acc = aa.getAccountNew(guidAcc, custName, latinName, 0, false, c.getGuid("AccountGUID"), false);

                        String customerInsert = " insert into Customers  (Number, GUID , Code ," +
                                "Name ,LatinName ,Password ,Phone ,Mobile ,Address ,Address2 ,Email ,Latitude ," +
                                "Longitude ,Fingerprint, Notes , CostGUID, AccountGUID ," +
                                "IsWeb ,IsViewPos ,IsView ,ModifiedDate ,UserGUID) values " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                        // Compiled per row because the insert runs only for customers missing from
                        // the app master.
                        ArbDbStatement s = conAppMaster().compileStatement(customerInsert);
                        s.bindInt(1, maxCard_1);
                        s.bindGuid(2, c.getGuid("GUID"));
                        s.bindStr(3, f_code);
                        s.bindStr(4, c.getStr("Name"));
                        s.bindStr(5, c.getStr("LatinName"));

                        s.bindStr(6, c.getStr("Password"));
                        s.bindStr(7, c.getStr("Phone"));
                        s.bindStr(8, c.getStr("Mobile"));
                        s.bindStr(9, c.getStr("Address"));
                        s.bindStr(10, c.getStr("Address2"));
                        s.bindStr(11, c.getStr("Email"));
                        s.bindStr(12, c.getStr("Latitude"));
                        s.bindStr(13, c.getStr("Longitude"));
                        s.bindStr(14, c.getStr("Fingerprint"));
                        s.bindStr(15, c.getStr("Notes"));
                        s.bindGuid(16, costGUID);
                        s.bindGuid(17, acc);
                        s.bindBool(18, c.getBool("IsWeb"));
                        s.bindBool(19, c.getBool("IsViewPos"));
                        s.bindBool(20, c.getBool("IsView"));

                        s.bindDateTime(21, c.getDateTime("ModifiedDate"));
                        s.bindGuid(22, c.getGuid("UserGUID"));

                        //try-If-Account-Is-Null
                        try {

                            // The insert runs only when account creation returned a GUID other
                            // than the all-zero one; otherwise this customer is not copied to the
                            // app master.
                            if (!acc.equals("00000000-0000-0000-0000-000000000000")) {

                                s.executeInsert();

                                // With isForceCostCustAuto on and a cost center set on the
                                // customer, the new account is forced to that cost center.
                                if (ArbDbSetting.isForceCostCustAuto) {
                                    if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {

                                        String accUpdate = "update Accounts set ";
                                        accUpdate += " IsForceCostCenter = 1 ";
                                        accUpdate += " , CostGUID = '" + costGUID + "'";
                                        accUpdate += " where GUID = '" + acc + "'";

                                        conAppMaster().execSQL(accUpdate);

                                    }
                                }



                            }

                        } catch (Exception ex) {
                            ArbDbGlobal.addError("DB275", ex);
                        }

                    }

                    c.moveToNext();
                }

            } finally {
                if (c != null) c.close();
            }



        } catch (Exception ex) {
            ArbDbGlobal.addError("DB188", ex);
        }

    }


    /**
     * Moves up to maxRowPos Pos rows, lowest Number first, into the app master. A GUID not yet
     * there is inserted with Number and NumberDay freshly assigned by getInfoBill for its pattern
     * and date. An existing GUID only gets Date, Notes, ModifiedDate and UserGUID updated. Either
     * way its items are replaced, then the row and its items are deleted from the sync database.
     */
    private void syncOfflinePos() throws Exception {

        ArbDbStatement s = null;

        ArbDbCursor c = null;

        try {

            boolean isUpdate = false;

            // Moved rows are deleted, so each pass with this LIMIT takes the lowest-numbered
            // invoices still remaining.
            String s_ = " SELECT * from Pos order by Number LIMIT " + Integer.toString(maxRowPos);
            c = conSyncMaster().rawQuery(s_);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                isUpdate = false;

                String f_guid = c.getGuid("GUID");

                // Existence is decided by GUID in the app master. Running again after a partial
                // commit therefore updates the earlier copy instead of adding a duplicate.
                int cou = conAppMaster().getCount("Pos", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    //isInsert
                    String billInsert = " insert into Pos  (Number, NumberDay, GUID, CustomerGUID, QtyItems," +
                            " StateBill, HostGUID, TableGUID, Date, DateTime, DeliveryDate," +
                            " Total, TotalNet, Payment, PaymentID, PayCash, PayBank, Paid ," +
                            " Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius ," +
                            " Printer, TypeBill, PayType, Notes, PosPatternsGUID ," +
                            " IsExport, ExportGUID, WebGUID, CloseType, DeviceSave, UserCreateGUID, ModifiedDate, EditorGUID, UserGUID) values" +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";


                    String posPatternsGUID = c.getGuid("PosPatternsGUID");

                    // The offline Number and NumberDay are not copied; the app master numbering
                    // from getInfoBill for this pattern and date is used instead.
                    ArbDbClass.InfoBillPos inB = ArbDbGlobal.getInfoBill(posPatternsGUID, c.getDate("Date"), true, true, -1);

                    s = conAppMaster().compileStatement(billInsert);
                    s.bindInt(1, inB.number);
                    s.bindInt(2, inB.numberDay);
                    s.bindGuid(3, f_guid);
                    s.bindGuid(4, c.getGuid("CustomerGUID"));
                    s.bindDouble(5, c.getDouble("QtyItems"));

                    s.bindInt(6, c.getInt("StateBill"));
                    s.bindGuid(7, c.getGuid("HostGUID"));
                    s.bindGuid(8, c.getGuid("TableGUID"));
                    s.bindDate(9, c.getDate("Date"));
                    s.bindDateTime(10, c.getDateTime("DateTime"));
                    s.bindDateTime(11, c.getDateTime("DeliveryDate"));

                    s.bindDouble(12, c.getDouble("Total"));
                    s.bindDouble(13, c.getDouble("TotalNet"));
                    s.bindDouble(14, c.getDouble("Payment"));
                    s.bindInt(15, c.getInt("PaymentID"));
                    s.bindDouble(16, c.getDouble("PayCash"));
                    s.bindDouble(17, c.getDouble("PayBank"));
                    s.bindDouble(18, c.getDouble("Paid"));

                    s.bindDouble(19, c.getDouble("Disc"));
                    s.bindDouble(20, c.getDouble("DiscCelsius"));
                    s.bindDouble(21, c.getDouble("Extra"));
                    s.bindDouble(22, c.getDouble("ExtraCelsius"));
                    s.bindDouble(23, c.getDouble("Tax"));
                    s.bindDouble(24, c.getDouble("TaxCelsius"));

                    s.bindInt(25, c.getInt("Printer"));
                    s.bindInt(26, c.getInt("TypeBill"));
                    s.bindInt(27, c.getInt("PayType"));
                    s.bindStr(28, c.getStr("Notes"));
                    s.bindGuid(29, posPatternsGUID);

                    s.bindBool(30, c.getBool("IsExport"));
                    s.bindGuid(31, c.getGuid("ExportGUID"));
                    s.bindGuid(32, c.getGuid("WebGUID"));
                    s.bindInt(33, c.getInt("CloseType"));
                    s.bindInt(34, c.getInt("DeviceSave"));
                    s.bindGuid(35, c.getGuid("UserCreateGUID"));
                    s.bindDateTime(36, c.getDateTime("ModifiedDate"));
                    s.bindGuid(37, c.getGuid("EditorGUID"));
                    s.bindGuid(38, c.getGuid("UserGUID"));

                } else {

                    //isUpdate
                    isUpdate = true;

                    String billUpdate = " update Pos set  Date = ?, Notes = ?, ModifiedDate = ?, UserGUID = ? ";
                    billUpdate += " where GUID = ? ";

                    //isUpdate
                    s = conAppMaster().compileStatement(billUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindDateTime(3, c.getDateTime("ModifiedDate"));
                    s.bindGuid(4, c.getGuid("UserGUID"));

                    s.bindGuid(5, f_guid);
                }

                // Each branch compiled its own statement, so the flag only selects which execute
                // call matches it.
                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                // Items are copied before the sync copies are deleted below, so a failure here
                // leaves both the invoice and its items in the sync database for the rollback.
                syncOfflinePosItems(f_guid);

                //del-void-Item-offline
                conSyncMaster().execSQL("delete from PosItems where ParentGUID = '" + f_guid + "'");

                conSyncMaster().execSQL("delete from Pos where GUID = '" + f_guid + "'");

                c.moveToNext();
            }


        } finally {
            if (c != null) c.close();
        }


    }


    /**
     * Replaces all app master items of one Pos with the sync copies, ordered by Number. The
     * existing items are deleted first even when the sync database has none. Each item keeps its
     * own Number, GUID and ParentGUID.
     */
    private void syncOfflinePosItems(String parentGUID) throws Exception {

        conAppMaster().execSQL("delete from PosItems where ParentGUID = '" + parentGUID + "'");

        ArbDbStatement s = null;
        ArbDbCursor c = null;

        try {

            String sernchItem = " SELECT * from PosItems " +
                    " where ParentGUID = '" + parentGUID + "' " +
                    " order by Number";
            c = conSyncMaster().rawQuery(sernchItem);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                String billItem = " insert into PosItems " +
                        " (Number, NumberOrder, GUID, MaterialGUID, Price, Qty ," +
                        " VAT, BonusQty, Disc, DiscCelsius, Extra, ExtraCelsius ," +
                        " Notes, Printer, Unity, IndexOffer, BatchNumber ," +
                        " VatGUID, ModifiedDate, UserGUID, ParentGUID) values " +
                        " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                s = conAppMaster().compileStatement(billItem);

                // Sets the value
                s.bindInt(1, c.getInt("Number"));
                s.bindInt(2, c.getInt("NumberOrder"));
                s.bindGuid(3, c.getGuid("GUID"));
                s.bindGuid(4, c.getGuid("MaterialGUID"));
                s.bindDouble(5, c.getDouble("Price"));
                s.bindDouble(6, c.getDouble("Qty"));
                s.bindDouble(7, c.getDouble("VAT"));
                s.bindDouble(8, c.getDouble("BonusQty"));

                s.bindDouble(9, c.getDouble("Disc"));
                s.bindDouble(10, c.getDouble("DiscCelsius"));
                s.bindDouble(11, c.getDouble("Extra"));
                s.bindDouble(12, c.getDouble("ExtraCelsius"));

                s.bindStr(13, c.getStr("Notes"));
                s.bindInt(14, c.getInt("Printer"));
                s.bindInt(15, c.getInt("Unity"));
                s.bindInt(16, c.getInt("IndexOffer"));
                s.bindStr(17, c.getStr("BatchNumber"));

                s.bindGuid(18, c.getGuid("VatGUID"));
                s.bindDateTime(19, c.getDateTime("ModifiedDate"));
                s.bindGuid(20, c.getGuid("UserGUID"));
                s.bindGuid(21, c.getGuid("ParentGUID"));

                // Send Instruction to Database
                s.executeInsert();

                c.moveToNext();
            }


        } finally {

            if (c != null) c.close();

        }

    }

    /**
     * Unlike Pos, all pending PosBonds are moved in one go with no row limit, and bonds have no
     * items. A new bond is numbered by getNewNumberBond within its pattern; an existing one only
     * gets Date, Notes, IsRecycleBin, ModifiedDate and UserGUID updated.
     */
    private void syncOfflinePosBonds() throws Exception {

        ArbDbCursor c = null;

        ArbDbStatement s = null;

        try {

            String sel = " SELECT * from PosBonds order by Number ";
            c = conSyncMaster().rawQuery(sel);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                boolean isUpdate = false;

                String f_guid = c.getGuid("GUID");

                int cou = conAppMaster().getCount("PosBonds", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    int maxNum = getNewNumberBond(c.getGuid("BondsPatternsGUID"));

                    String billInsert = " insert into PosBonds " +
                            " (Number, Date, Notes, BondsPatternsGUID," +
                            " AccountGUID, ContraAccGUID, Debit, Credit," +
                            " VAT, IsExport, ExportGUID, GUID, DeviceSave, IsRecycleBin, ModifiedDate, EditorGUID, UserGUID) values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    s = conAppMaster().compileStatement(billInsert);
                    s.bindInt(1, maxNum);
                    s.bindDate(2, c.getDate("Date"));
                    s.bindStr(3, c.getStr("Notes"));
                    s.bindGuid(4, c.getGuid("BondsPatternsGUID"));

                    s.bindGuid(5, c.getGuid("AccountGUID"));
                    s.bindGuid(6, c.getGuid("ContraAccGUID"));
                    s.bindDouble(7, c.getDouble("Debit"));
                    s.bindDouble(8, c.getDouble("Credit"));

                    s.bindDouble(9, c.getDouble("VAT"));
                    s.bindBool(10, c.getBool("IsExport"));
                    s.bindGuid(11, c.getGuid("ExportGUID"));
                    s.bindGuid(12, f_guid);
                    s.bindInt(13, c.getInt("DeviceSave"));

                    s.bindBool(14, c.getBool("IsRecycleBin"));
                    s.bindDateTime(15, c.getDateTime("ModifiedDate"));
                    s.bindGuid(16, c.getGuid("EditorGUID"));
                    s.bindGuid(17, c.getGuid("UserGUID"));

                } else {

                    //isUpdate
                    isUpdate = true;

                    //isUpdate
                    String billUpdate = " update PosBonds set  Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? ";
                    billUpdate += " where GUID = ? ";

                    s = conAppMaster().compileStatement(billUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindBool(3, c.getBool("IsRecycleBin"));
                    s.bindDateTime(4, c.getDateTime("ModifiedDate"));
                    s.bindGuid(5, c.getGuid("UserGUID"));
                    s.bindGuid(6, c.getGuid("GUID"));

                }

                String nameTable = "PosBonds";

                //isUpdate
                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                // Deleting the sync row marks the bond as moved; if anything throws before this,
                // the row stays for the rollback and the next sync.
                ArbDbGlobal.conSyncMaster().execSQL("delete from " + nameTable + " where GUID = '" + f_guid + "'");

                c.moveToNext();
            }

        } finally {
            if (c != null) c.close();

        }


    }

    //*************Sync-Offline*************

    private void syncOfflineBills() throws Exception {

        // Moves all pending Bills, lowest Number first. New bills get a number from
        // ArbDbGlobal.getBillNumber for their BillsPatternsGUID, while existing ones get the same
        // five-column update as bonds. Items are replaced through syncOfflineBillItems, then the
        // bill and its items are removed from the sync database.
        ArbDbCursor c = null;
        ArbDbStatement s = null;

        try {

            String sel = " SELECT * from Bills order by Number";
            c = conSyncMaster().rawQuery(sel);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                boolean isUpdate = false;

                String f_guid = c.getGuid("GUID");

                int cou = conAppMaster().getCount("Bills", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    int maxNum = ArbDbGlobal.getBillNumber(c.getGuid("BillsPatternsGUID"));

                    String billInsert = " insert into Bills " +
                            " (Number, Date, Notes, BillsPatternsGUID, QtyItems," +
                            " PayType, CustGUID, CustAccGUID, StoreGUID, CostGUID, CurrencyGUID, CurrencyVal," +
                            " Total, TotalNet, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius," +
                            " Payment, PaymentID, PayCash, PayBank, TotalMats," +
                            " Paid, NumberRegester, Color, IsPrinted, IsImport, EntryGUID," +
                            " GUID, DeviceSave, IsRecycleBin, ModifiedDate, EditorGUID, UserGUID) values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    s = conAppMaster().compileStatement(billInsert);
                    s.bindInt(1, maxNum);
                    s.bindDate(2, c.getDate("Date"));
                    s.bindStr(3, c.getStr("Notes"));
                    s.bindGuid(4, c.getGuid("BillsPatternsGUID"));
                    s.bindDouble(5, c.getDouble("QtyItems"));

                    s.bindInt(6, c.getInt("PayType"));
                    s.bindGuid(7, c.getGuid("CustGUID"));
                    s.bindGuid(8, c.getGuid("CustAccGUID"));
                    s.bindGuid(9, c.getGuid("StoreGUID"));
                    s.bindGuid(10, c.getGuid("CostGUID"));
                    s.bindGuid(11, c.getGuid("CurrencyGUID"));
                    s.bindDouble(12, c.getDouble("CurrencyVal"));

                    s.bindDouble(13, c.getDouble("Total"));
                    s.bindDouble(14, c.getDouble("TotalNet"));
                    s.bindDouble(15, c.getDouble("Disc"));
                    s.bindDouble(16, c.getDouble("DiscCelsius"));
                    s.bindDouble(17, c.getDouble("Extra"));
                    s.bindDouble(18, c.getDouble("ExtraCelsius"));

                    s.bindDouble(19, c.getDouble("Tax"));
                    s.bindDouble(20, c.getDouble("TaxCelsius"));
                    s.bindDouble(21, c.getDouble("Payment"));
                    s.bindInt(22, c.getInt("PaymentID"));
                    s.bindDouble(23, c.getDouble("PayCash"));

                    s.bindDouble(24, c.getDouble("PayBank"));
                    s.bindDouble(25, c.getDouble("TotalMats"));
                    s.bindDouble(26, c.getDouble("Paid"));
                    s.bindStr(27, c.getStr("NumberRegester"));
                    s.bindInt(28, c.getInt("Color"));

                    s.bindBool(29, c.getBool("IsPrinted"));
                    s.bindBool(30, c.getBool("IsImport"));
                    s.bindGuid(31, c.getGuid("EntryGUID"));
                    s.bindGuid(32, f_guid);
                    s.bindInt(33, c.getInt("DeviceSave"));

                    s.bindBool(34, c.getBool("IsRecycleBin"));
                    s.bindDateTime(35, c.getDateTime("ModifiedDate"));
                    s.bindGuid(36, c.getGuid("EditorGUID"));
                    s.bindGuid(37, c.getGuid("UserGUID"));

                } else {

                    //isUpdate
                    isUpdate = true;

                    //isUpdate
                    String billUpdate = " update Bills set  Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? ";
                    billUpdate += " where GUID = ? ";

                    s = conAppMaster().compileStatement(billUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindBool(3, c.getBool("IsRecycleBin"));
                    s.bindDateTime(4, c.getDateTime("ModifiedDate"));
                    s.bindGuid(5, c.getGuid("UserGUID"));
                    s.bindGuid(6, c.getGuid("GUID"));

                }

                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                syncOfflineBillItems(f_guid);

                ArbDbGlobal.conSyncMaster().execSQL("delete from BillItems where ParentGUID = '" + f_guid + "'");
                ArbDbGlobal.conSyncMaster().execSQL("delete from Bills where GUID = '" + f_guid + "'");

                c.moveToNext();

            }


        } finally {
            if (c != null) c.close();

        }

    }

    /**
     * Unlike the Pos items, app master items are deleted only when the sync database holds items
     * for this bill, so an offline bill without items keeps the items already in the app master.
     * Inserted items keep their own GUID and Number and take ParentGUID from the argument.
     */
    private void syncOfflineBillItems(String ParentGUID) throws Exception {

        if (ArbDbGlobal.conSyncMaster().getCount("BillItems", "ParentGUID = '" + ParentGUID + "'") > 0) {
            ArbDbGlobal.conAppMaster().execSQL("delete from BillItems where ParentGUID = '" + ParentGUID + "'");
        }

        ArbDbStatement s = null;
        ArbDbCursor c = null;

        try {


            String sernchItem = " SELECT * from BillItems " +
                    " where ParentGUID = '" + ParentGUID + "' " +
                    " order by Number";
            c = conSyncMaster().rawQuery(sernchItem);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                String billItem = " insert into BillItems  (Number ,MaterialGUID ,Unity ,Qty ,Price ,VAT ," +
                        "BonusQty, Disc, DiscCelsius, Extra, ExtraCelsius ," +
                        "Notes ,CostGUID, StoreGUID, BatchNumber, VatGUID, Printer, GUID, ParentGUID, ExpireDate, ModifiedDate, UserGUID ) values " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";


                s = conAppMaster().compileStatement(billItem);

                // Sets the value
                s.bindInt(1, c.getInt("Number"));
                s.bindGuid(2, c.getGuid("MaterialGUID"));
                s.bindInt(3, c.getInt("Unity"));
                s.bindDouble(4, c.getDouble("Qty"));

                s.bindDouble(5, c.getDouble("Price"));
                s.bindDouble(6, c.getDouble("VAT"));
                s.bindDouble(7, c.getDouble("BonusQty"));

                s.bindDouble(8, c.getDouble("Disc"));
                s.bindDouble(9, c.getDouble("DiscCelsius"));
                s.bindDouble(10, c.getDouble("Extra"));
                s.bindDouble(11, c.getDouble("ExtraCelsius"));

                s.bindStr(12, c.getStr("Notes"));
                s.bindGuid(13, c.getGuid("CostGUID"));
                s.bindGuid(14, c.getGuid("StoreGUID"));
                s.bindStr(15, c.getStr("BatchNumber"));
                s.bindGuid(16, c.getGuid("VatGUID"));
                s.bindInt(17, c.getInt("Printer"));
                s.bindGuid(18, c.getGuid("GUID"));
                s.bindGuid(19, ParentGUID);
                s.bindDateTime(20, c.getDateTime("ExpireDate"));

                s.bindDateTime(21, c.getDateTime("ModifiedDate"));
                s.bindGuid(22, c.getGuid("UserGUID"));

                // Send Instruction to Database
                s.executeInsert();

                c.moveToNext();
            }


        } finally {
            if (c != null) c.close();

        }

    }

    /**
     * Moves all pending EntryBonds, lowest Number first. New entries are numbered as the largest
     * EntryBonds Number plus one, with no pattern condition, while existing ones get the
     * five-column update. Their items are replaced through syncOfflineEntryItems before both are
     * deleted from the sync database.
     */
    private void syncOfflineEntry() throws Exception {

        ArbDbStatement s = null;

        ArbDbCursor c = null;

        try {

            String sel = " SELECT * from EntryBonds order by Number";
            c = conSyncMaster().rawQuery(sel);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                boolean isUpdate = false;

                String f_guid = c.getGuid("GUID");

                int cou = conAppMaster().getCount("EntryBonds", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    int maxNum = ArbDbGlobal.getMaxNumber("EntryBonds", "") + 1;

                    String billInsert = " insert into EntryBonds " +
                            " (Number, Date, Notes, GUID, CurrencyGUID, CurrencyVal, IsEntryStart, IsRecycleBin, ModifiedDate, UserGUID) values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    s = conAppMaster().compileStatement(billInsert);
                    s.bindInt(1, maxNum);
                    s.bindDate(2, c.getDate("Date"));
                    s.bindStr(3, c.getStr("Notes"));
                    s.bindGuid(4, f_guid);
                    s.bindGuid(5, c.getGuid("CurrencyGUID"));

                    s.bindDouble(6, c.getDouble("CurrencyVal"));
                    s.bindBool(7, c.getBool("IsEntryStart"));
                    s.bindBool(8, c.getBool("IsRecycleBin"));
                    s.bindDateTime(9, c.getDateTime("ModifiedDate"));
                    s.bindGuid(10, c.getGuid("UserGUID"));

                } else {

                    //isUpdate
                    isUpdate = true;

                    //isUpdate
                    String billUpdate = " update EntryBonds set  Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? ";
                    billUpdate += " where GUID = ? ";

                    s = conAppMaster().compileStatement(billUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindBool(3, c.getBool("IsRecycleBin"));
                    s.bindDateTime(4, c.getDateTime("ModifiedDate"));
                    s.bindGuid(5, c.getGuid("UserGUID"));
                    s.bindGuid(6, c.getGuid("GUID"));

                }

                String nameTable = "EntryBonds";

                //isUpdate
                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                syncOfflineEntryItems(f_guid);

                ArbDbGlobal.conSyncMaster().execSQL("delete from EntryBondsItems where ParentGUID = '" + f_guid + "'");

                ArbDbGlobal.conSyncMaster().execSQL("delete from " + nameTable + " where GUID = '" + f_guid + "'");

                c.moveToNext();
            }


        } finally {
            if (c != null) c.close();

        }

    }

    /**
     * Follows the same rule as the bill items: app master items are deleted only when the sync
     * database has items for this entry, and then every sync item is inserted with the given
     * ParentGUID.
     */
    private void syncOfflineEntryItems(String ParentGUID) throws Exception {

        if (ArbDbGlobal.conSyncMaster().getCount("EntryBondsItems", "ParentGUID = '" + ParentGUID + "'") > 0) {
            ArbDbGlobal.conAppMaster().execSQL("delete from EntryBondsItems where ParentGUID = '" + ParentGUID + "'");
        }


        ArbDbStatement s = null;
        ArbDbCursor c = null;

        try {

            String sernchItem = " SELECT * from EntryBondsItems " +
                    " where ParentGUID = '" + ParentGUID + "' " +
                    " order by Number";
            c = conSyncMaster().rawQuery(sernchItem);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                String billItem = " insert into EntryBondsItems  (Number, AccountGUID, ContraAccGUID, Debit, Credit ," +
                        "CostGUID, CurrencyGUID, CurrencyVal, Notes, ParentVatGUID, GUID, ParentGUID, ModifiedDate, UserGUID) values " +
                        "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                s = conAppMaster().compileStatement(billItem);

                // Sets the value
                s.bindInt(1, c.getInt("Number"));
                s.bindGuid(2, c.getGuid("AccountGUID"));
                s.bindGuid(3, c.getGuid("ContraAccGUID"));
                s.bindDouble(4, c.getDouble("Debit"));
                s.bindDouble(5, c.getDouble("Credit"));

                s.bindGuid(6, c.getGuid("CostGUID"));
                s.bindGuid(7, c.getGuid("CurrencyGUID"));
                s.bindDouble(8, c.getDouble("CurrencyVal"));
                s.bindStr(9, c.getStr("Notes"));
                s.bindGuid(10, c.getGuid("ParentVatGUID"));

                s.bindGuid(11, c.getGuid("GUID"));
                s.bindGuid(12, ParentGUID);
                s.bindDateTime(13, c.getDateTime("ModifiedDate"));
                s.bindGuid(14, c.getGuid("UserGUID"));

                // Send Instruction to Database
                s.executeInsert();

                c.moveToNext();
            }


        } finally {
            if (c != null) c.close();

        }

    }

    /**
     * Moves all pending Bonds, lowest Number first. New bonds are numbered within their
     * BondsPatternsGUID as the largest Number plus one; existing ones get the five-column update.
     * Bonds have no item table, so only the bond row is deleted from the sync database.
     */
    private void syncOfflineBonds() throws Exception {

        ArbDbStatement s = null;
        ArbDbCursor c = null;

        try {

            String sel = " SELECT * from Bonds order by Number";
            c = conSyncMaster().rawQuery(sel);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                boolean isUpdate = false;

                String f_guid = c.getGuid("GUID");

                int cou = conAppMaster().getCount("Bonds", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    int maxNum = ArbDbGlobal.getMaxNumber("Bonds", "BondsPatternsGUID = '" + c.getGuid("BondsPatternsGUID") + "'") + 1;

                    String billInsert = " insert into Bonds " +
                            " (Number, Date, Notes, BondsPatternsGUID," +
                            " AccountGUID, EntryGUID, CurrencyGUID, CurrencyVal," +
                            " GUID, DeviceSave, IsRecycleBin, ModifiedDate, EditorGUID, UserGUID) values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    s = conAppMaster().compileStatement(billInsert);
                    s.bindInt(1, maxNum);
                    s.bindDate(2, c.getDate("Date"));
                    s.bindStr(3, c.getStr("Notes"));
                    s.bindGuid(4, c.getGuid("BondsPatternsGUID"));

                    s.bindGuid(5, c.getGuid("AccountGUID"));
                    s.bindGuid(6, c.getGuid("EntryGUID"));
                    s.bindGuid(7, c.getGuid("CurrencyGUID"));
                    s.bindDouble(8, c.getDouble("CurrencyVal"));

                    s.bindGuid(9, f_guid);
                    s.bindInt(10, c.getInt("DeviceSave"));
                    s.bindBool(11, c.getBool("IsRecycleBin"));
                    s.bindDateTime(12, c.getDateTime("ModifiedDate"));
                    s.bindGuid(13, c.getGuid("EditorGUID"));
                    s.bindGuid(14, c.getGuid("UserGUID"));


                } else {

                    //isUpdate
                    isUpdate = true;

                    //isUpdate
                    String billUpdate = " update Bonds set  Date = ?, Notes = ?, IsRecycleBin = ?, ModifiedDate = ?, UserGUID = ? ";
                    billUpdate += " where GUID = ? ";

                    s = conAppMaster().compileStatement(billUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindBool(3, c.getBool("IsRecycleBin"));
                    s.bindDateTime(4, c.getDateTime("ModifiedDate"));
                    s.bindGuid(5, c.getGuid("UserGUID"));
                    s.bindGuid(6, c.getGuid("GUID"));

                }

                String nameTable = "Bonds";

                //isUpdate
                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                ArbDbGlobal.conSyncMaster().execSQL("delete from " + nameTable + " where GUID = '" + f_guid + "'");

                c.moveToNext();
            }

        } finally {
            if (c != null) c.close();

        }


    }

    /**
     * Moves all pending assembly operations, lowest Number first. The update branch changes only
     * Date, Notes, ModifiedDate and UserGUID and keeps the stored BillInGUID and BillOutGUID.
     */
    private void syncOfflineAssemble() throws Exception {

        ArbDbStatement s = null;
        ArbDbCursor c = null;
        try {

            String sel = " SELECT * from AssembleOperation order by Number";
            c = conSyncMaster().rawQuery(sel);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                boolean isUpdate = false;

                // Computed for every row within its AssemblePatternsGUID, but only the insert
                // branch uses it.
                int maxNum = ArbDbGlobal.getMaxNumber("AssembleOperation", "AssemblePatternsGUID = '" + c.getGuid("AssemblePatternsGUID") + "'") + 1;

                String f_guid = c.getGuid("GUID");

                int cou = conAppMaster().getCount("AssembleOperation", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    String assembleInsert = " insert into AssembleOperation " +
                            " (Number, Date, BillInGUID, BillOutGUID," +
                            " AssemblePatternsGUID, Notes, GUID, ModifiedDate, UserGUID) values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    s = conAppMaster().compileStatement(assembleInsert);
                    s.bindInt(1, maxNum);
                    s.bindDate(2, c.getDate("Date"));
                    s.bindGuid(3, c.getGuid("BillInGUID"));
                    s.bindGuid(4, c.getGuid("BillOutGUID"));

                    s.bindGuid(5, c.getGuid("AssemblePatternsGUID"));
                    s.bindStr(6, c.getStr("Notes"));
                    s.bindGuid(7, c.getGuid("GUID"));
                    s.bindDateTime(8, c.getDateTime("ModifiedDate"));
                    s.bindGuid(9, c.getGuid("UserGUID"));

                } else {

                    //isUpdate
                    isUpdate = true;

                    //isUpdate
                    String assembleUpdate = " update AssembleOperation set  Date = ?, Notes = ?, ";
                    assembleUpdate += " ModifiedDate = ?, UserGUID =  ? where GUID = ? ";

                    s = conAppMaster().compileStatement(assembleUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindDateTime(3, c.getDateTime("ModifiedDate"));
                    s.bindGuid(4, c.getGuid("UserGUID"));
                    s.bindGuid(5, c.getGuid("GUID"));

                }

                String nameTable = "AssembleOperation";

                //isUpdate
                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                ArbDbGlobal.conSyncMaster().execSQL("delete from " + nameTable + " where GUID = '" + f_guid + "'");

                c.moveToNext();
            }

        } finally {
            if (c != null) c.close();

        }


    }

    /**
     * Mirrors syncOfflineAssemble for TransferOperation, numbering new rows within their
     * TransferPatternsGUID.
     */
    private void syncOfflineTransfer() throws Exception {

        ArbDbStatement s = null;
        ArbDbCursor c = null;

        try {

            String sel = " SELECT * from TransferOperation order by Number";
            c = conSyncMaster().rawQuery(sel);
            c.moveToFirst();
            while (!c.isAfterLast()) {

                //isUpdate
                boolean isUpdate = false;

                // As in the assembly method, the number is computed for every row but only used
                // when the GUID is new.
                int maxNum = ArbDbGlobal.getMaxNumber("TransferOperation", "TransferPatternsGUID = '" + c.getGuid("TransferPatternsGUID") + "'") + 1;

                String f_guid = c.getGuid("GUID");

                int cou = conAppMaster().getCount("TransferOperation", "GUID = '" + f_guid + "'");
                if (cou == 0) {

                    String assembleInsert = " insert into TransferOperation " +
                            " (Number, Date, BillInGUID, BillOutGUID," +
                            " TransferPatternsGUID, Notes, GUID, ModifiedDate, UserGUID) values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    s = conAppMaster().compileStatement(assembleInsert);
                    s.bindInt(1, maxNum);
                    s.bindDate(2, c.getDate("Date"));
                    s.bindGuid(3, c.getGuid("BillInGUID"));
                    s.bindGuid(4, c.getGuid("BillOutGUID"));

                    s.bindGuid(5, c.getGuid("TransferPatternsGUID"));
                    s.bindStr(6, c.getStr("Notes"));
                    s.bindGuid(7, c.getGuid("GUID"));
                    s.bindDateTime(8, c.getDateTime("ModifiedDate"));
                    s.bindGuid(9, c.getGuid("UserGUID"));

                } else {

                    //isUpdate
                    isUpdate = true;

                    //isUpdate
                    String assembleUpdate = " update TransferOperation set  Date = ?, Notes = ?, ";
                    assembleUpdate += " ModifiedDate = ?, UserGUID =  ? where GUID = ? ";

                    s = conAppMaster().compileStatement(assembleUpdate);
                    s.bindDate(1, c.getDate("Date"));
                    s.bindStr(2, c.getStr("Notes"));

                    s.bindDateTime(3, c.getDateTime("ModifiedDate"));
                    s.bindGuid(4, c.getGuid("UserGUID"));
                    s.bindGuid(5, c.getGuid("GUID"));

                }

                String nameTable = "TransferOperation";

                //isUpdate
                if (isUpdate)
                    s.executeUpdate();
                else
                    s.executeInsert();

                ArbDbGlobal.conSyncMaster().execSQL("delete from " + nameTable + " where GUID = '" + f_guid + "'");

                c.moveToNext();
            }

        } finally {
            if (c != null) c.close();

        }


    }

    //Backup
    private void backupOffline() {

    }


    //******************Show-Sync-Offline-2********************
    public static void showSyncOffline2(ArbDbStyleActivity activity, String tableName, String MtoTNow) {
        // Single-table form: the second table name is empty, so syncOfflineCard skips the second
        // reload.
        showSyncOffline2(activity, tableName, "", MtoTNow);
    }

    /**
     * Does nothing unless openConSync1 has already set isSyncStartup and the connection type is
     * not SQLite2. Errors raised while starting the reload are logged.
     */
    public static void showSyncOffline2(ArbDbStyleActivity activity, String tableName1, String tableName2, String MtoTNow) {

        try {

            if (ArbDbGlobal.isSyncStartup && ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.SQLite2) {

                ArbDbSyncOffline sf = new ArbDbSyncOffline();

                sf.syncOfflineCard(activity, tableName1, tableName2, MtoTNow);

            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB193", ex);
        }

    }

    /**
     * Reloads up to two tables through ArbDbImportTable on a worker thread and ignores their
     * results. The first table uses MtoTNow and the second no MtoT value; both pass isEnable false
     * and the parent-user flag. quit is then posted to the UI thread, but only when neither import
     * threw; the progress dialog is dismissed either way.
     */
    private void syncOfflineCard(final ArbDbStyleActivity activity,final String tableName1,final  String tableName2,final  String MtoTNow) {

        final ProgressDialog dialog = ProgressDialog.show(activity, "", ArbDbGlobal.getLang(R.string.sync_please_wait), true);

        new Thread() {
            public void run() {

                try {

                    ArbDbGlobal.addMes("SyncOffline: " + tableName1);
                    ArbDbGlobal.addMes("SyncOffline: " + tableName2);

                    if (!tableName1.equals(""))
                        importTable1(tableName1, false, true, MtoTNow);

                    if (!tableName2.equals(""))
                        importTable1(tableName2, false, true, "");

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                activity.quit();

                            } catch (Exception ex) {
                                ArbDbGlobal.addError("DB197", ex);
                            }

                        }
                    });

                } catch (Exception ex) {
                    ArbDbGlobal.addError("DB197", ex);
                } finally  {
                    dialog.dismiss();
                }

            }
        }.start();

    }


    //----------------- method (Str)-------------------------------------------
    public String getStr(ArbDbSQL con, String keyName, String defVal, String UserGUID) {

        // Reads one value from the Offline key/value table by KeyName and UserGUID, limited to
        // rows with the SystemID that setStr writes. Returns the first matching Name, or defVal
        // when no row matches or the query fails; for example, getStr(con, "VersionCode", "0",
        // ...) on a fresh table gives "0".
        ArbDbCursor c = null;
        String value = defVal;

        try {

            try {

                String s = " select Name from Offline " +
                        " where KeyName = '" + keyName + "'" +
                        " and UserGUID = '" + UserGUID + "' and SystemID = ''";

                c = con.rawQuery(s);
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    value = c.getStr("Name");
                }

            } finally {
                if (c != null) c.close();
            }

            return value;

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB141", ex);
            return defVal;
        }

    }

    /**
     * Stores defVal as the value for keyName by deleting any matching row and inserting a new one
     * with a fresh GUID. Repeated calls through this method therefore leave a single row per key
     * and UserGUID. The delete and insert are separate statements; if the insert fails after the
     * delete, the key is gone and getStr falls back to its default.
     */
    public void setStr(ArbDbSQL con, String keyName, String defVal, String UserGUID) {

        try {

            String s = " delete from Offline " +
                    " where KeyName = '" + keyName + "'" +
                    " and UserGUID = '" + UserGUID + "' and SystemID = '' ";
            con.execSQL(s);

            String ins = " insert into Offline " +
                    " (GUID, KeyName, Name, UserGUID, SystemID) values " +
                    " (?, ?, ?, ?, ?)";

            ArbDbStatement st = con.compileStatement(ins);
            st.bindGuid(1, ArbDbGlobal.newGuid());
            st.bindStr(2, keyName);
            st.bindStr(3, defVal);
            st.bindGuid(4, UserGUID);
            st.bindStr(5, "");
            st.executeInsert();

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB156", ex);
        }

    }


}
