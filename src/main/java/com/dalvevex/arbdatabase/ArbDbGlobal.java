/*
 * Holds the app-wide static state and helpers for the database layer: which connection is active,
 * language and translation lookups, theme recoloring, date text, code and number generation, stock
 * quantity updates, and tax and currency math. Connections are picked through con(), conSync() and
 * conSyncMats(), which switch between conApp (opened by openConnection from typeConnectionMain)
 * and conSync according to isConOffline1 and the sync-startup setting. openConnection must run
 * before most other helpers, because they read through con() and expect the chosen connection to
 * be set; openConnectionDB1 separately opens conDB, the local list of saved databases. UI helpers
 * go through the static activity field, so it must be assigned before showMes, getLang(int) or the
 * color lookups are called. Most methods catch exceptions, log them with a code through addError,
 * and return a neutral value such as 0, "" or false.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.dalvevex.arbactivity.ArbLang;
import com.dalvevex.arbbarcode.ArbBarcodeActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbsqlserver.ArbSQLGlobal;
import com.dalvevex.arbstandard.ArbAES;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;
import com.dalvevex.arbstandard.ArbError;
import com.dalvevex.arbstandard.ArbFile;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbInfo;
import com.dalvevex.arbstandard.ArbInternet;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * addMes, addError, newGuid and restoreCurrectSQL are called unqualified and are not declared
 * here, so they come from the ArbSQLGlobal superclass chain.
 */
public class ArbDbGlobal extends ArbSQLGlobal
{
    /**
     * Main activity used for the UI thread, string resources, colors and layout sizing; many
     * helpers dereference it without a null check and rely on their catch blocks if it is unset.
     */
    public static ArbDbMainActivity activity;
    /**
     * Main connection, rebuilt on every openConnection call that does not take the offline path.
     */
    public static ArbDbSQL conApp;
    /**
     * Local connection to the "Database" store that holds the db list and its own Options version
     * row; set only by openConnectionDB1.
     */
    public static ArbDbSQL conDB;
    /**
     * Secondary connection, built by ArbDbSQLSync and set to null at the end of a successful
     * non-offline openConnection, so anything returning it after that may return null.
     */
    private static ArbDbSQL conSync;
    public static int countHistoryBill;
    /**
     * Version marker: openConnection treats a stored version that contains this text, ignoring
     * case, as an already created schema, and openConnectionDB1 compares the local version with it
     * exactly.
     */
    public static final String dataNameDef = "data";
    /**
     * The all-zero GUID is used throughout this class as the "none" value, for example for stores
     * and currencies.
     */
    public static String hostGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * When true, con() and getTypeCon() use conSync instead of conApp; the offline dialog sets it,
     * and openConnection clears it when the main type is SQLite2.
     */
    public static boolean isConOffline1;
    public static boolean isShowMesErrorDeveloper;
    public static boolean isStoreUser0;
    /**
     * Reset to false by openConnection; the connection selectors read ArbDbSetting.isSyncStartup()
     * rather than this field.
     */
    public static boolean isSyncStartup;
    /**
     * Set to true only when setUpdateFile ran an upgrade script during the current open;
     * openConnection clears it first.
     */
    public static boolean isUpdateDatabase;
    /**
     * True when the database's stored minimum version code is higher than the installed app's
     * version code.
     */
    public static boolean isVersionMiniServer;
    public static boolean isViewPosHost;
    /**
     * Null until reloadLang succeeds; while null, getLang(String) returns its input unchanged and
     * getLang(int) falls back to Android string resources.
     */
    private static ArbLang lang;
    /**
     * Built lazily by getLangPrinter from ArbDbSetting.indexLangPrinter, or directly through
     * reloadLangPrinter.
     */
    private static ArbLang langPrinter;
    public static String posPatternsUserGUID = "00000000-0000-0000-0000-000000000000";
    public static String userGUID = "00000000-0000-0000-0000-000000000000";
    public static int versionCodeDB;
    /**
     * Holds the default currency loaded by reloadInfoDatabase1; getExchangeMaterialsPOS and
     * isCurrencyDef compare GUIDs against it.
     */
    public static ArbDbClass.InfoDB infoDB = new ArbDbClass.InfoDB();
    /**
     * Describes the main connection (type, database name, timeout) that openConnection opens;
     * getTypeMain reads its type.
     */
    public static ArbSQLClass.TConnection typeConnectionMain = new ArbSQLClass.TConnection(0);
    /**
     * Name/Value text overrides loaded by reloadTranslation; null means repairTranslation returns
     * text unchanged.
     */
    public static ArbDbClass.Translation[] translation = null;

    /**
     * Replaces conSync with a new ArbDbSQL for the named database; this method does not open it.
     */
    public static void ArbDbSQLSync(Context context, String databaseName)
    {
        conSync = new ArbDbSQL(context, databaseName, false);
    }

    /**
     * Always returns conApp, whatever the offline flag, unlike con().
     */
    public static ArbDbSQL conAppMaster()
    {
        return conApp;
    }

    /**
     * Returns conSync directly, which may be null after a successful non-offline openConnection.
     */
    public static ArbDbSQL conSyncMaster()
    {
        return conSync;
    }

    /**
     * Uses conApp only when sync at startup is off and the app is not offline; in every other case
     * it returns conSync, which the caller must have opened.
     */
    public static ArbDbSQL conSync()
    {
        if (!ArbDbSetting.isSyncStartup() && !isConOffline1)
            return conApp;
        else
            return conSync;
    }

    /**
     * Same choice as conSync(), except that material reads also go to conApp when
     * ArbDbSetting.checkMaterialOnline() is true.
     */
    public static ArbDbSQL conSyncMats()
    {
        if (!ArbDbSetting.isSyncStartup() && !isConOffline1)
            return conApp;

        if (ArbDbSetting.checkMaterialOnline())
            return conApp;

        return conSync;
    }

    /**
     * Main selector for reads and writes: conSync while offline, else conApp; callers such as
     * getCountBill check for a null result, most others do not.
     */
    public static ArbDbSQL con()
    {
        if (isConOffline1)
            return conSync;
        else
            return conApp;
    }

    /**
     * Reports the SQL dialect of whichever connection con() would return, so the SQL builders
     * below pick syntax matching the live connection; throws if that connection is null.
     */
    public static ArbSQLClass.TypeSQL getTypeCon()
    {
        if (isConOffline1)
            return conSync.typeSQL;
        else
            return conApp.typeSQL;
    }

    /**
     * Configured main type, independent of the offline state; openConnection and setUpdateFile
     * pick scripts by it.
     */
    public static ArbSQLClass.TypeSQL getTypeMain()
    {
        return typeConnectionMain.type;
    }

    /**
     * Any failure in ArbAES comes back as "", so callers cannot tell an error from an empty
     * result.
     */
    public static String encrypt(String text)
    {
        try
        {
            return new ArbAES().encrypt(text, "ENCRYPTION_KEY_PLACEHOLDER");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Mirrors encrypt with the same key text; any failure returns "".
     */
    public static String decrypt(String text)
    {
        try
        {
            return new ArbAES().decrypt(text, "ENCRYPTION_KEY_PLACEHOLDER");
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Opens the main database and brings it up to date. SQLite2 as the main type never uses
     * offline mode, and sync-type or Distribution apps are refused with SQLite2. The offline path
     * loads currency info from the sync connection and leaves conApp as it was. The main path
     * builds conApp, either creates the schema and seed settings or runs upgrade scripts, sets
     * version flags and loads the default currency. Returns false on open failure or any
     * exception, logged as DB059.
     */
    public static boolean openConnection(ArbDbStyleActivity activity1)
    {
        try
        {
            // Cleared on every call so the flag describes only this open; setUpdateFile sets it
            // again when an upgrade runs.
            isUpdateDatabase = false;
            ArbError.startSetting(activity1);

            // A local SQLite2 main database has no separate offline copy, so offline mode is
            // turned off before the branch at the offline check.
            if (getTypeMain() == ArbSQLClass.TypeSQL.SQLite2)
            {
                if (isConOffline1)
                    isConOffline1 = false;
            }

            isSyncStartup = false;
            // With SQLite2 as the main type, sync-type apps and Distribution mode return false
            // here, before any connection is built.
            if (getTypeMain() == ArbSQLClass.TypeSQL.SQLite2)
            {
                if (isAppSync() || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
                    return false;
            }

            // Offline path: opens the sync connection through ArbDbSyncOffline and loads currency
            // info from it, then falls through to return true without touching conApp.
            if (getTypeMain() != ArbSQLClass.TypeSQL.SQLite2 && isConOffline1)
            {
                new ArbDbSyncOffline().openConSync1(activity);
                reloadInfoDatabase1(conSyncMaster());
            }
            else
            {
                addMes("---------------------openConnection");
                // Cached settings belong to the previous connection and are cleared before the new
                // one is built.
                ArbDbSetting.clearMemorySetting();
                // With isTimeoutServerBig the timeout is set to -1 before the connection is built;
                // the value is changed on the shared typeConnectionMain.
                if (ArbDbSetting.isTimeoutServerBig)
                    typeConnectionMain.timeout = -1;

                // Reset so a value left from an earlier open is not carried over when the version
                // row below is lower.
                isVersionMiniServer = false;

                // A new ArbDbSQL is built every time; the old conApp object is dropped, not
                // reused.
                conApp = new ArbDbSQL(activity1, typeConnectionMain, false);

                if (conApp.open())
                {
                    // Decided per connection by isTransaction, which turns transactions off for
                    // MySQL and for SQLite2 while a local server runs.
                    conApp.IsTransaction = isTransaction(conApp);

                    addMes("Timeout: " + Integer.toString(typeConnectionMain.timeout));
                    // Every operation text the connection asks for is delegated to the main
                    // activity, so activity must be set before queries run on conApp.
                    conApp.setOnGetOperation(new ArbDbSQL.OnGetOperation()
                    {
                        @Override
                        public String onGetOperation(String operation, String tableName)
                        {
                            return activity.setGetOperationClient(operation, tableName);
                        }
                    });

                    showMes(R.string.arb_open_database);

                    // The returned array is read by position: [0] the stored version name, [1] the
                    // schema's version code, [2] a minimum version compared against the app's
                    // version code.
                    String[] version = ArbDbSetting.getVersion(conApp);
                    String ver = version[0];
                    versionCodeDB = ArbConvert.StrToInt(version[1]);
                    int versionMiniServer = ArbConvert.StrToInt(version[2]);
                    addMes("Version: " + version[0]);
                    addMes("VersionCode: " + version[1]);
                    addMes("versionMiniServer: " + version[2]);

                    // Example: stored minimum 230000 with an installed version code 225000 sets
                    // isVersionMiniServer to true.
                    if (versionMiniServer > ArbGlobal.getVersionCode(activity1))
                        isVersionMiniServer = true;

                    // Creates the schema when the stored version neither equals the database name
                    // nor contains "DATA" in any case; for example "" creates, while "data" or
                    // "MyData1" take the update path.
                    if (!ver.equals(typeConnectionMain.database) && !ver.toUpperCase().contains(dataNameDef.toUpperCase()))
                    {
                        // The table script is written in MSSQL syntax and converted per engine; no
                        // branch matches ClientSQL, so for that type only the start settings below
                        // run.
                        addMes("---------------------create Table: " + typeConnectionMain.database);

                        if (typeConnectionMain.type == ArbSQLClass.TypeSQL.SQLite2)
                            conApp.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite);
                        else if (typeConnectionMain.type == ArbSQLClass.TypeSQL.MySQL)
                            conApp.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToMySQL);
                        else if (typeConnectionMain.type == ArbSQLClass.TypeSQL.MSSQL)
                            conApp.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.None);
                        else if (typeConnectionMain.type == ArbSQLClass.TypeSQL.Web)
                            conApp.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToMySQL);

                        // Seeds default settings and one Options row, then stores the marker
                        // version so the next open takes the update branch instead of recreating
                        // tables.
                        conApp.executeFile(R.raw.start_setting, ArbSQLClass.ConvertFile.None);
                        conApp.execute("insert into Options (GUID, KeyName, Name, UserGUID, SystemID) values ('3DD5CF8C-6376-7FD3-B4DD-89FD4D713CF6', 'isConsolidateTypePOS', 'false', '00000000-0000-0000-0000-000000000000', '')");
                        ArbDbSetting.setVersion(dataNameDef);

                        // A freshly created schema is stamped with the app's own version code, so
                        // setUpdateFile finds nothing to apply on the next open.
                        ArbDbSetting.setVersionCode(ArbGlobal.getVersionCode(activity1));
                    }
                    else
                    {
                        addMes("---------------setUpdateFile");

                        // An existing schema is upgraded only if its stored version code is below
                        // the app's; see setUpdateFile.
                        setUpdateFile(activity1, versionCodeDB);
                    }

                    // Raises the stored VersionMini setting to 220000 when it is lower; the local
                    // versionMiniServer and isVersionMiniServer keep the value read above for this
                    // open.
                    if (versionMiniServer < 220000)
                        ArbDbSetting.setInt("VersionMini", 220000, "00000000-0000-0000-0000-000000000000");

                    // Default currency info is loaded only after the schema exists, since it reads
                    // the Currency table.
                    reloadInfoDatabase1(conApp);
                    // On the non-offline path the secondary connection is dropped; conSync() and
                    // conSyncMats() return null until it is built again.
                    conSync = null;

                    return true;
                }
                else
                {
                    // On a failed open the automatic-log setting is turned off and an error toast
                    // is shown before returning false.
                    ArbDbSetting.setIsLogAutomaticallyDB(false);
                    showMes(R.string.meg_error_in_the_database);
                    return false;
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            addError("DB059", ex);
            return false;
        }
    }

    /**
     * Opens the local store that lists database entries, creates its tables when its version row
     * differs from the marker, then seeds the list once from settings. Returns false if the open
     * fails or anything throws (logged as DB190).
     */
    public static boolean openConnectionDB1(ArbDbStyleActivity activity1)
    {
        try
        {
            conDB = new ArbDbSQL(activity1, "Database", false);

            if (conDB.open())
            {
                String ver = "";
                // On a first run the Options table may not exist, so ver stays "" and the table
                // script runs.
                if (conDB.checkOptionsExists())
                    ver = conDB.getValueStr("Options", "Name", "key = 'Version'", "");

                if (!ver.equals(dataNameDef))
                {
                    conDB.executeFile(R.raw.tables_db, ArbSQLClass.ConvertFile.None);
                    // Delete and then insert keeps exactly one Version row, however many the table
                    // held before.
                    conDB.execute(" delete from Options where key = 'Version' ");
                    conDB.execute(" insert into Options ( key, Name) values ('Version', '" + dataNameDef + "')");
                }

                // loadDatabase returns at once when the db table already has rows, so calling this
                // again does not duplicate entries.
                loadDatabase();
                return true;
            }
            else
                return false;
        }
        catch (Exception ex)
        {
            addError("DB190", ex);
            return false;
        }
    }

    /**
     * Copies the first Currency row flagged IsDef = 1 into infoDB; with no such row the previous
     * currency values stay. NamePC is set to "Android" either way, and the cursor is closed even
     * when reading throws, which reaches the caller.
     */
    public static void reloadInfoDatabase1(ArbDbSQL sqLite) throws Exception
    {
        ArbDbCursor q = sqLite.rawQuery("select * from Currency where IsDef = 1 ");

        try
        {
            q.moveToFirst();
            if (!q.isAfterLast())
            {
                infoDB.CurrencyDefGUID = q.getGuid("GUID");
                infoDB.CurrencyDefCode = q.getStr("Code");
                infoDB.CurrencyDefName = q.getStr("Name");
            }

            infoDB.NamePC = "Android";
        }
        finally
        {
            q.close();
        }
    }

    /**
     * Starts from the ArbDbSetting.isUseTransaction setting and turns it off for MySQL, and for
     * SQLite2 while the app runs a host or SQL server; logs the decision with the database name.
     */
    public static boolean isTransaction(ArbDbSQL sqLite)
    {
        boolean isTrans = ArbDbSetting.isUseTransaction;

        if (sqLite.typeSQL == ArbSQLClass.TypeSQL.MySQL)
            isTrans = false;

        if (sqLite.typeSQL == ArbSQLClass.TypeSQL.SQLite2 && (ArbDbSetting.isRunServerHosts || ArbDbSetting.isRunServerSQL))
            isTrans = false;

        addMes("***************IsTransaction: " + sqLite.getDatabaseName() + "_" + Boolean.toString(isTrans));

        return isTrans;
    }

    /**
     * Seeds the db table from ArbDbSetting.database1, a list in which every entry ends with ";",
     * only when the table is empty. Example: "a;b;" inserts rows a and b; "a;b" inserts only a,
     * since text after the last ";" is never read; a leading ";" stops the loop at once because
     * indexOf must be above 0. Each row uses the entry as both Text and Database and today's date
     * at midnight.
     */
    public static void loadDatabase()
    {
        try
        {
            if (conDB.getCount("db", "") != 0)
                return;

            String database1 = ArbDbSetting.database1.trim();
            while (database1.indexOf(";") > 0)
            {
                int i = database1.indexOf(";");
                String data = database1.substring(0, i);
                database1 = database1.substring(i + 1, database1.length());

                String sql = " insert into db " +
                        " (Number, Text, Server, [Database], Username, Password, Date, Type, IsView, Port, GUID) " +
                        " values " +
                        " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                // A statement is compiled for each entry; all values are bound by position in the
                // same order as the column list.
                ArbDbStatement stmt = conDB.compileStatement(sql);
                stmt.bindInt(1, 1);
                stmt.bindStr(2, data);
                stmt.bindStr(3, "");
                stmt.bindStr(4, data);
                stmt.bindStr(5, "");
                stmt.bindStr(6, "");
                stmt.bindStr(7, getDateNow());

                // The Type column gets 4 for sync-type apps and 0 for every other mode.
                if (isAppSync())
                    stmt.bindInt(8, 4);
                else
                    stmt.bindInt(8, 0);

                stmt.bindBool(9, true);
                stmt.bindInt(10, 0);
                stmt.bindStr(11, newGuid());
                stmt.executeInsert();
            }
        }
        catch (Exception ex)
        {
            addError("DB191", ex);
        }
    }

    /**
     * Runs the update script from the stored version code when it is lower than the app's version
     * code, converting the MSSQL script for the main type (ClientSQL uses the SQLite conversion).
     * Then it stamps the new version code, runs ArbDbRepairDatabase for Account, Business1, POS
     * and SmartPos modes, and sets isUpdateDatabase. Equal or newer stored versions do nothing.
     */
    public static void setUpdateFile(ArbDbStyleActivity activity1, int versionDb)
    {
        try
        {
            int versionCode = ArbGlobal.getVersionCode(activity1);

            if (versionDb < versionCode)
            {
                if (getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 || getTypeMain() == ArbSQLClass.TypeSQL.ClientSQL)
                    conApp.updateFile(R.raw.update_mssql, versionDb, ArbSQLClass.ConvertFile.MssqlToSqlite);
                else if (getTypeMain() == ArbSQLClass.TypeSQL.MySQL)
                    conApp.updateFile(R.raw.update_mssql, versionDb, ArbSQLClass.ConvertFile.MssqlToMySQL);
                else if (getTypeMain() == ArbSQLClass.TypeSQL.Web)
                    conApp.updateFile(R.raw.update_mssql, versionDb, ArbSQLClass.ConvertFile.MssqlToMySQL);
                else if (getTypeMain() == ArbSQLClass.TypeSQL.MSSQL)
                    conApp.updateFile(R.raw.update_mssql, versionDb, ArbSQLClass.ConvertFile.None);

                // Stored and in-memory version codes are both raised so later checks in this
                // session see the upgraded schema.
                ArbDbSetting.setVersionCode(versionCode);
                versionCodeDB = versionCode;

                if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
                        ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
                    new ArbDbRepairDatabase().execute(true);

                isUpdateDatabase = true;
            }
        }
        catch (Exception ex)
        {
            addError("DB192", ex);
        }
    }

    /**
     * Returns the larger of the Pos and EntryBonds row counts; 0 when no connection is chosen or a
     * count throws.
     */
    public static int getCountBill()
    {
        try
        {
            if (con() == null)
                return 0;

            int countA = con().getCount("Pos", "");
            int countB = con().getCount("EntryBonds", "");

            if (countA < countB)
                return countB;

            return countA;
        }
        catch (Exception ex)
        {
            addError("DB192", ex);
            return 0;
        }
    }

    /**
     * Shortcut for the highest Number in the whole table.
     */
    public static int getMaxNumber(String tabelName) throws Exception
    {
        return getMaxNumber(tabelName, "");
    }

    /**
     * Exceptions from getValueMax reach the caller; the result for an empty table is whatever
     * getValueMax returns.
     */
    public static int getMaxNumber(String tableName, String where) throws Exception
    {
        return con().getValueMax(tableName, "Number", where);
    }

    /**
     * Next bill number is the highest Number plus one, counted within one pattern, or, when
     * isConsolidateNumberAcc is set and the pattern's BillType is 0 to 3, across every pattern of
     * that BillType. Example: patterns A and B both of type 1, with maxima 5 and 9; consolidated,
     * A gets 10; otherwise A gets 6. An unknown GUID reads type -1 and stays per pattern.
     */
    public static int getBillNumber(String billsPatternsGUID) throws Exception
    {
        String where = " BillsPatternsGUID = '" + billsPatternsGUID + "'";
        if (ArbDbSetting.isConsolidateNumberAcc)
        {
            int billType = con().getValueInt("BillsPatterns", "BillType", "GUID = '" + billsPatternsGUID + "'", -1);
            if (billType == 0 || billType == 1 || billType == 2 || billType == 3)
                where = " BillsPatternsGUID in (select GUID from BillsPatterns where BillType" +
                        " in (select BillType from BillsPatterns where GUID = '" + billsPatternsGUID + "'))";
        }

        return con().getValueMax("Bills", "Number", where) + 1;
    }

    /**
     * True when no row in the table has this Code, comparing both sides in upper case; an extra
     * where is ANDed when not "". Any exception returns false, so the code counts as taken.
     */
    public static boolean checkCode(String tableName, String code, String where)
    {
        try
        {
            String sql = " upper(Code) = '" + restoreCurrectSQL(code.toUpperCase()) + "' ";

            if (!where.equals(""))
                sql += " and " + where;

            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB237", ex);
            return false;
        }
    }

    /**
     * Edit form of checkCode: the row with guidValue is left out so a record does not clash with
     * its own stored code.
     */
    public static boolean checkCode(String tableName, String code, String guidValue, String where)
    {
        try
        {
            String sql = " GUID <> '" + guidValue + "' and upper(Code) = '" + restoreCurrectSQL(code.toUpperCase()) + "' ";

            if (!where.equals(""))
                sql += " and " + where;

            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB243", ex);
            return false;
        }
    }

    /**
     * Same rule as checkCode, applied to the Name column.
     */
    public static boolean checkName(String tableName, String name, String where)
    {
        try
        {
            String sql = " upper(Name) = '" + restoreCurrectSQL(name.toUpperCase()) + "' ";

            if (!where.equals(""))
                sql += " and " + where;

            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB238", ex);
            return false;
        }
    }

    /**
     * Name check that leaves out the record's own GUID.
     */
    public static boolean checkName(String tableName, String name, String guidValue, String where)
    {
        try
        {
            String sql = " GUID <> '" + guidValue + "' and upper(Name) = '" + restoreCurrectSQL(name.toUpperCase()) + "' ";

            if (!where.equals(""))
                sql += " and " + where;

            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB242", ex);
            return false;
        }
    }

    /**
     * Generic upper-case check on any column; fieldName goes into the SQL as given.
     */
    public static boolean checkField(String tableName, String fieldName, String value, String where)
    {
        try
        {
            String sql = " upper(" + fieldName + ") = '" + restoreCurrectSQL(value.toUpperCase()) + "' ";

            if (!where.equals(""))
                sql += " and " + where;

            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB238", ex);
            return false;
        }
    }

    /**
     * Generic column check leaving out the record's own GUID.
     */
    public static boolean checkField(String tableName, String fieldName, String value, String guidValue, String where)
    {
        try
        {
            String sql = " GUID <> '" + guidValue + "' and upper(" + fieldName + ") = '" + restoreCurrectSQL(value.toUpperCase()) + "' ";

            if (!where.equals(""))
                sql += " and " + where;

            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB242", ex);
            return false;
        }
    }

    /**
     * True when the value matches none of the five barcode columns; unlike the code and name
     * checks, the comparison is exact, with no upper-casing.
     */
    public static boolean checkBarcode(String tableName, String barcode)
    {
        try
        {
            String value = restoreCurrectSQL(barcode);
            String sql = " (Barcode = '" + value + "' or Barcode2 = '" + value + "' or Barcode3 = '" + value + "' or Barcode4 = '" + value + "' or Barcode5 = '" + value + "') ";
            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB241", ex);
            return false;
        }
    }

    /**
     * Barcode check leaving out the record's own GUID.
     */
    public static boolean checkBarcode(String tableName, String barcode, String guidValue)
    {
        try
        {
            String value = restoreCurrectSQL(barcode);
            String sql = " (GUID <> '" + guidValue + "') and (Barcode = '" + value + "' or Barcode2 = '" + value + "' or Barcode3 = '" + value + "' or Barcode4 = '" + value + "' or Barcode5 = '" + value + "') ";
            return (con().getCount(tableName, sql) == 0);
        }
        catch (Exception ex)
        {
            addError("DB371", ex);
            return false;
        }
    }

    /**
     * The view at id must be a LinearLayout; a missing view or wrong type is caught and logged as
     * DB068.
     */
    public static void setLayoutLang(ArbLangActivity activity1, int id)
    {
        try
        {
            LinearLayout lin1 = (LinearLayout) activity1.findViewById(id);
            activity1.setLayoutLang(lin1);
        }
        catch (Exception ex)
        {
            addError("DB068", ex);
        }
    }

    /**
     * With a language loaded, the text is translated and then passed through the user's
     * translation overrides.
     */
    public static String getLang(String text)
    {
        if (lang == null)
            return text;
        else
            return repairTranslation(lang.getLang(text));
    }

    /**
     * Without a loaded language the Android resource string is returned with no translation
     * overrides applied.
     */
    public static String getLang(int id)
    {
        if (lang == null)
            return activity.getString(id);
        else
            return repairTranslation(lang.getLang(id));
    }

    /**
     * Loads the printer language on first use; the second null check covers a load that failed,
     * falling back to the resource string.
     */
    public static String getLangPrinter(int id)
    {
        if (langPrinter == null)
            reloadLangPrinter(activity, ArbDbSetting.indexLangPrinter);

        if (langPrinter == null)
            return activity.getString(id);
        else
            return repairTranslation(langPrinter.getLang(id));
    }

    /**
     * Right-to-left layout is reported only for the EngToArb conversion that reloadLang picks for
     * index 1.
     */
    public static boolean isRightLayout()
    {
        if (lang == null)
            return false;
        else
            return lang.defType == ArbLang.TConvertType.EngToArb;
    }

    /**
     * Applies the translation overrides in array order. In partial mode every Name found inside
     * the text is replaced, so ("Bill","Invoice") turns "Bill No" into "Invoice No"; otherwise
     * only an exact whole-text match is replaced and "Bill No" stays. Later entries see the text
     * already changed by earlier ones, so ("A","B") then ("B","C") turns "A" into "C" in either
     * mode.
     */
    public static String repairTranslation(String text)
    {
        if (translation == null)
            return text;

        try
        {
            String textOut = text;
            if (ArbDbSetting.isUsePartialTranslations)
            {
                for (int i = 0; i < translation.length; i++)
                {
                    String name = translation[i].Name;
                    if (textOut.contains(name))
                        textOut = textOut.replace(name, translation[i].Value);
                }
            }
            else
            {
                for (int i = 0; i < translation.length; i++)
                    if (textOut.equals(translation[i].Name))
                        textOut = translation[i].Value;
            }

            return textOut;
        }
        catch (Exception ex)
        {
            addError("DB372", ex);
            return text;
        }
    }

    /**
     * Loads Name/Value pairs from conSync() ordered by Number into a new array sized by the row
     * count; zero rows set translation to null so repairTranslation returns text unchanged. The
     * cursor is closed in finally, with its own logged catch.
     */
    public static void reloadTranslation()
    {
        ArbDbCursor q = null;
        try
        {
            String sql = "select Name, Value from Translation order by Number";
            q = conSync().rawQuery(sql);

            q.moveToFirst();

            if (q.getCountRow() == 0)
            {
                translation = null;
            }
            else
            {
                translation = new ArbDbClass.Translation[q.getCountRow()];
                int i = -1;
                while (!q.isAfterLast())
                {
                    i++;
                    translation[i] = new ArbDbClass.Translation();

                    translation[i].Name = q.getStr("Name");
                    translation[i].Value = q.getStr("Value");

                    q.moveToNext();
                }
            }
        }
        catch (Exception ex)
        {
            addError("DB373", ex);
        }
        finally
        {
            if (q != null)
            {
                try
                {
                    q.close();
                }
                catch (Exception ex)
                {
                    addError("DB373", ex);
                }
            }
        }
    }

    /**
     * Activity form with err set to true, which forces recoloring from the default palette when
     * the current style is blue or green.
     */
    public static void setColorLayout(ArbStyleActivity activity, int id)
    {
        setColorLayout(activity, null, id, true);
    }

    /**
     * Activity form that passes err through.
     */
    public static void setColorLayout(ArbStyleActivity activity, int id, boolean err)
    {
        setColorLayout(activity, null, id, err);
    }

    /**
     * Forwards to the main activity, whichever dialog it receives.
     */
    public static void gravityTextView(Dialog dialog, int id)
    {
        activity.gravityTextView(dialog, id);
    }

    /**
     * Resizes the layout for the current size type, then swaps resources from the old style's
     * palette to the current style's (0 default, 1 blue, 2 green). The parameter activity hides
     * the static field, so ArbDbGlobal.activity performs the work and the argument only chooses
     * activity over dialog. Example: styleIndex 2, styleIndexOld 1 with err false maps blue to
     * green; with err true the default-to-green branch is taken. For style 0, err is not
     * consulted.
     */
    public static void setColorLayout(ArbStyleActivity activity, Dialog dialog, int id, boolean err)
    {
        try
        {
            if (activity != null)
                ArbDbGlobal.activity.setSizeLayout(activity, id, ArbDbSetting.typeSize);
            else
                ArbDbGlobal.activity.setSizeLayout(dialog, id, ArbDbSetting.typeSize);

            if (ArbDbSetting.styleIndex == 0)
            {
                if (ArbDbSetting.styleIndexOld == 1)
                {
                    // Six source-to-target pairs: entry 0 swaps the button drawable, entries 1 to
                    // 5 swap title, border, background, main title and part colors.
                    ArbDbClass.ColorLayout[] color1 = new ArbDbClass.ColorLayout[6];

                    color1[0] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, 0, 0);
                    color1[0].colorSource = R.drawable.arb_db_button_blue;
                    color1[0].colorTarget = R.drawable.arb_db_button;
                    color1[1] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_blue, R.color.arb_db_back_title);
                    color1[2] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_border_blue, R.color.arb_db_border);
                    color1[3] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_background_blue, R.color.arb_db_background);
                    color1[4] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_main_blue, R.color.arb_db_back_title_main);
                    color1[5] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_part_blue, R.color.arb_db_back_part);

                    if (activity != null)
                        ArbDbGlobal.activity.setColorLayout(activity, id, color1);
                    else
                        ArbDbGlobal.activity.setColorLayout(dialog, id, color1);
                }
                else if (ArbDbSetting.styleIndexOld == 2)
                {
                    ArbDbClass.ColorLayout[] color1 = new ArbDbClass.ColorLayout[6];

                    color1[0] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, 0, 0);
                    color1[0].colorSource = R.drawable.arb_db_button_green;
                    color1[0].colorTarget = R.drawable.arb_db_button;
                    color1[1] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_green, R.color.arb_db_back_title);
                    color1[2] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_border_green, R.color.arb_db_border);
                    color1[3] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_background_green, R.color.arb_db_background);
                    color1[4] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_main_green, R.color.arb_db_back_title_main);
                    color1[5] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_part_green, R.color.arb_db_back_part);

                    if (activity != null)
                        ArbDbGlobal.activity.setColorLayout(activity, id, color1);
                    else
                        ArbDbGlobal.activity.setColorLayout(dialog, id, color1);
                }
            }
            else if (ArbDbSetting.styleIndex == 1)
            {
                if (ArbDbSetting.styleIndexOld == 0 || err)
                {
                    ArbDbClass.ColorLayout[] color1 = new ArbDbClass.ColorLayout[6];

                    color1[0] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, 0, 0);
                    color1[0].colorSource = R.drawable.arb_db_button;
                    color1[0].colorTarget = R.drawable.arb_db_button_blue;
                    color1[1] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title, R.color.arb_db_back_title_blue);
                    color1[2] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_border, R.color.arb_db_border_blue);
                    color1[3] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_background, R.color.arb_db_background_blue);
                    color1[4] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_main, R.color.arb_db_back_title_main_blue);
                    color1[5] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_part, R.color.arb_db_back_part_blue);

                    if (activity != null)
                        ArbDbGlobal.activity.setColorLayout(activity, id, color1);
                    else
                        ArbDbGlobal.activity.setColorLayout(dialog, id, color1);
                }
                else if (ArbDbSetting.styleIndexOld == 2)
                {
                    ArbDbClass.ColorLayout[] color1 = new ArbDbClass.ColorLayout[6];

                    color1[0] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, 0, 0);
                    color1[0].colorSource = R.drawable.arb_db_button_green;
                    color1[0].colorTarget = R.drawable.arb_db_button_blue;
                    color1[1] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_green, R.color.arb_db_back_title_blue);
                    color1[2] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_border_green, R.color.arb_db_border_blue);
                    color1[3] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_background_green, R.color.arb_db_background_blue);
                    color1[4] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_main_green, R.color.arb_db_back_title_main_blue);
                    color1[5] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_part_green, R.color.arb_db_back_part_blue);

                    if (activity != null)
                        ArbDbGlobal.activity.setColorLayout(activity, id, color1);
                    else
                        ArbDbGlobal.activity.setColorLayout(dialog, id, color1);
                }
            }
            else if (ArbDbSetting.styleIndex == 2)
            {
                if (ArbDbSetting.styleIndexOld == 0 || err)
                {
                    ArbDbClass.ColorLayout[] color1 = new ArbDbClass.ColorLayout[6];

                    color1[0] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, 0, 0);
                    color1[0].colorSource = R.drawable.arb_db_button;
                    color1[0].colorTarget = R.drawable.arb_db_button_green;
                    color1[1] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title, R.color.arb_db_back_title_green);
                    color1[2] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_border, R.color.arb_db_border_green);
                    color1[3] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_background, R.color.arb_db_background_green);
                    color1[4] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_main, R.color.arb_db_back_title_main_green);
                    color1[5] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_part, R.color.arb_db_back_part_green);

                    if (activity != null)
                        ArbDbGlobal.activity.setColorLayout(activity, id, color1);
                    else
                        ArbDbGlobal.activity.setColorLayout(dialog, id, color1);
                }
                else if (ArbDbSetting.styleIndexOld == 1)
                {
                    ArbDbClass.ColorLayout[] color1 = new ArbDbClass.ColorLayout[6];

                    color1[0] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, 0, 0);
                    color1[0].colorSource = R.drawable.arb_db_button_blue;
                    color1[0].colorTarget = R.drawable.arb_db_button_green;
                    color1[1] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_blue, R.color.arb_db_back_title_green);
                    color1[2] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_border_blue, R.color.arb_db_border_green);
                    color1[3] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_background_blue, R.color.arb_db_background_green);
                    color1[4] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_title_main_blue, R.color.arb_db_back_title_main_green);
                    color1[5] = new ArbDbClass.ColorLayout(ArbDbGlobal.activity, R.color.arb_db_back_part_blue, R.color.arb_db_back_part_green);

                    if (activity != null)
                        ArbDbGlobal.activity.setColorLayout(activity, id, color1);
                    else
                        ArbDbGlobal.activity.setColorLayout(dialog, id, color1);
                }
            }
        }
        catch (Exception ex)
        {
            addError("DB158", ex);
        }
    }

    /**
     * Before replacing the language, the old one is reset to default and applied to the main
     * layout so texts are not converted twice. Index 0 loads with no conversion, 1 with EngToArb,
     * 2 and above with EngToLat, using the raw language file chosen by ArbInfo.getFileLang.
     */
    public static void reloadLang(ArbDbStyleActivity activity1, int index)
    {
        try
        {
            if (lang != null)
            {
                lang.setDefault();
                setLayoutLang(activity1, R.id.layout_main);
            }

            lang = new ArbLang(activity1);
            int fileEn = ArbFile.getRawID(activity1, "lang_en");
            int fileAr = ArbFile.getRawID(activity1, "lang_ar");
            int fileSpelling = ArbInfo.getFileLang(activity1, index);

            if (index >= 2)
                lang.load(fileEn, fileAr, fileSpelling, ArbLang.TConvertType.EngToLat);
            else if (index == 1)
                lang.load(fileEn, fileAr, fileSpelling, ArbLang.TConvertType.EngToArb);
            else
                lang.load(fileEn, fileAr, fileSpelling, ArbLang.TConvertType.None);
        }
        catch (Exception ex)
        {
            addError("DB067", ex);
        }
    }

    /**
     * Same index rule as reloadLang, but for printed text, with no layout reset.
     */
    public static void reloadLangPrinter(Context context, int index)
    {
        try
        {
            langPrinter = new ArbLang(context);
            int fileEn = ArbFile.getRawID(context, "lang_en");
            int fileAr = ArbFile.getRawID(context, "lang_ar");
            int fileSpelling = ArbInfo.getFileLang(context, index);

            if (index >= 2)
                langPrinter.load(fileEn, fileAr, fileSpelling, ArbLang.TConvertType.EngToLat);
            else if (index == 1)
                langPrinter.load(fileEn, fileAr, fileSpelling, ArbLang.TConvertType.EngToArb);
            else
                langPrinter.load(fileEn, fileAr, fileSpelling, ArbLang.TConvertType.None);
        }
        catch (Exception ex)
        {
            addError("DB067", ex);
        }
    }

    /**
     * True for the seven full-application modes; none of them appears in isAppSync's list.
     */
    public static boolean isApplication1()
    {
        return ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket;
    }

    /**
     * POS parts show only when ArbDbSetting.isPartPos is on and the mode is Account, POS or
     * Distribution.
     */
    public static boolean isShowPos()
    {
        return ArbDbSetting.isPartPos && (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution);
    }

    /**
     * True for the seven sync-client modes; openConnection refuses SQLite2 for them and
     * loadDatabase marks their entries with type 4.
     */
    public static boolean isAppSync()
    {
        return ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Customer || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Part || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1;
    }

    /**
     * Dialog form: the dialog finds the layout, but the static main activity applies the language.
     */
    public static void setLayoutLang(Dialog dialog, int id)
    {
        try
        {
            LinearLayout lin1 = (LinearLayout) dialog.findViewById(id);
            activity.setLayoutLang(lin1);
        }
        catch (Exception ex)
        {
            addError("DB129", ex);
        }
    }

    /**
     * Locale.US keeps ASCII digits whatever the device locale, so the text can be compared and
     * stored.
     */
    public static String getYearNow()
    {
        try
        {
            Date date1 = new Date();
            SimpleDateFormat sd = new SimpleDateFormat("yyyy", Locale.US);

            return sd.format(date1);
        }
        catch (Exception ex)
        {
            addError("DB128", ex);
            return "";
        }
    }

    /**
     * Date with a fixed midnight time, in the form "yyyy-MM-dd 00:00:00"; used as a whole-day
     * value for queries and stored rows.
     */
    public static String getDateNow()
    {
        try
        {
            Date date1 = new Date();
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.US);

            return sd.format(date1);
        }
        catch (Exception ex)
        {
            addError("DB128", ex);
            return "";
        }
    }

    /**
     * Reads year, month and day from the fixed positions of a "yyyy-MM-dd" prefix and returns the
     * weekday name in the device's default locale, since no locale is passed. Text shorter than 10
     * characters throws and returns "".
     */
    public static String getDayName(String datePeriod1)
    {
        try
        {
            int year = ArbConvert.StrToInt(datePeriod1.substring(0, 4).trim());
            int month = ArbConvert.StrToInt(datePeriod1.substring(5, 7).trim());
            int day = ArbConvert.StrToInt(datePeriod1.substring(8, 10).trim());

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day); // JANUARY = 0
            Date 	date = calendar.getTime();
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");

            return simpleDateformat.format(date);
        }
        catch (Exception ex)
        {
            addError("DB128", ex);
            return "";
        }
    }

    /**
     * Full timestamp "yyyy-MM-dd HH:mm:ss"; strings in this form sort as text in time order, which
     * getInfoBill relies on.
     */
    public static String getDateTimeNow()
    {
        try
        {
            Date date1 = new Date();
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            return sd.format(date1);
        }
        catch (Exception ex)
        {
            addError("DB130", ex);
            return "";
        }
    }

    /**
     * Keeps the first 10 characters of the date and appends the current hours and minutes, so
     * "yyyy-MM-dd 00:00:00" taken at 14:35:20 becomes "yyyy-MM-dd 14:35" with no seconds. Input
     * shorter than 10 characters is returned unchanged with no log.
     */
    public static String addTimeNow(String date)
    {
        try
        {
            date = date.substring(0, 10) + " " + getDateTimeNow().substring(11, 16);
        }
        catch (Exception ex)
        {
        }

        return date;
    }

    /**
     * Time only, seconds included; addMesTime stamps log text with it.
     */
    public static String getTimeNow()
    {
        try
        {
            Date date1 = new Date();
            SimpleDateFormat sd = new SimpleDateFormat("HH:mm:ss", Locale.US);

            return sd.format(date1);
        }
        catch (Exception ex)
        {
            addError("DB131", ex);
            return "";
        }
    }

    /**
     * Date only, with no time part.
     */
    public static String getDateNowText()
    {
        try
        {
            Date date1 = new Date();
            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            return sd.format(date1);
        }
        catch (Exception ex)
        {
            addError("DB131", ex);
            return "";
        }
    }

    /**
     * Hours and minutes only, in 24-hour form.
     */
    public static String getTimeNowShort()
    {
        try
        {
            Date date1 = new Date();
            SimpleDateFormat sd = new SimpleDateFormat("HH:mm", Locale.US);

            return sd.format(date1);
        }
        catch (Exception ex)
        {
            addError("DB131", ex);
            return "";
        }
    }

    public static void showMesSupportedDemo()
    {
        showMes(R.string.meg_service_not_supported_limited);
    }

    public static void showMesLargerDemo()
    {
        showMes(R.string.meg_number_larger_limited);
    }

    /**
     * Posts the toast to the UI thread so it can be called from worker threads; the text is
     * translated once a language is loaded. A null activity throws before posting and is logged as
     * DB132.
     */
    public static void showMes(final String mes)
    {
        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (lang == null)
                            toastMakeText(mes);
                        else
                            toastMakeText(getLang(mes));
                    }
                    catch (Exception ex)
                    {
                        addError("DB132", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            addError("DB132", ex);
        }
    }

    /**
     * Resource-id form: uses the raw resource string while no language is loaded, else the
     * translated one.
     */
    public static void showMes(final int mes)
    {
        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (lang == null)
                            toastMakeText(activity.getString(mes));
                        else
                            toastMakeText(getLang(mes));
                    }
                    catch (Exception ex)
                    {
                        addError("DB135", ex);
                    }
                }
            });
        }
        catch (Exception ex)
        {
            addError("DB185", ex);
        }
    }

    /**
     * Messages shown within a short time are merged into one toast. Each call appends its text and
     * shows the combined text, and schedules a clear 3000 ms later. Example: "A" at 0 s and "B" at
     * 1 s show "A\nB"; the first clear runs at 3 s, so "C" at 3.5 s shows only "C".
     */
    public static String makeTextHold = "";
    public static void toastMakeText(String textShow)
    {
        try
        {
            if (makeTextHold.equals(""))
                makeTextHold = textShow;
            else
                makeTextHold = makeTextHold + "\n" + textShow;

            Toast.makeText(activity, makeTextHold, Toast.LENGTH_SHORT).show();

            // new Handler() binds to the calling thread's Looper, which is why the showMes methods
            // call this on the UI thread; from a thread with no Looper it throws and is logged as
            // DB185.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    makeTextHold = "";
                }
            }, 3000);
        }
        catch (Exception ex)
        {
            addError("DB185", ex);
        }
    }

    /**
     * With isUseLatinName set, the two columns trade roles, so the main display name reads
     * LatinName and getFieldLatinName returns Name.
     */
    public static String getFieldName()
    {
        if (ArbDbSetting.isUseLatinName)
            return "LatinName";
        else
            return "Name";
    }

    public static String getFieldLatinName()
    {
        if (ArbDbSetting.isUseLatinName)
            return "Name";
        else
            return "LatinName";
    }

    public static void setSizeTextView(TextView tv1)
    {
        setSizeTextView(activity, tv1);
    }

    /**
     * A null activity1 falls back to the static activity; if both are null nothing happens.
     */
    public static void setSizeTextView(ArbDbStyleActivity activity1, TextView tv1)
    {
        try
        {
            if (activity1 != null)
                activity1.setSizeTextView(tv1, ArbDbSetting.typeSize);
            else if (activity != null)
                activity.setSizeTextView(tv1, ArbDbSetting.typeSize);
        }
        catch (Exception ex)
        {
            addError("DB196", ex);
        }
    }

    /**
     * Grid row background for the current style (2 green, 1 blue, otherwise default); 0 on
     * failure.
     */
    public static int getRowDefaultColor()
    {
        try
        {
            if (ArbDbSetting.styleIndex == 2)
                return activity.getResources().getColor(R.color.arb_db_back_grid_green);
            else if (ArbDbSetting.styleIndex == 1)
                return activity.getResources().getColor(R.color.arb_db_back_grid_blue);
            else
                return activity.getResources().getColor(R.color.arb_db_back_grid);
        }
        catch (Exception ex)
        {
            addError("DB247", ex);
            return 0;
        }
    }

    public static int getRowSelectColor()
    {
        return activity.getResources().getColor(R.color.arb_db_select_row);
    }

    /**
     * Returns the last run of ASCII digits in the text. Scanning from the end, digits are prefixed
     * to word until the first non-digit after the run is found, which sets end and stops
     * collecting. Example: "AB12C34" gives 34; "ABC" gives 0. Any exception returns 1.
     */
    private static int strToIntLast(String text)
    {
        try
        {
            int start = -1;
            int end = -1;
            String word = "";

            for (int i = text.length() - 1; i >= 0; i--)
            {
                String s = text.substring(i, i + 1);
                if (s.equals("0") || s.equals("1") || s.equals("2") || s.equals("3") || s.equals("4") ||
                        s.equals("5") || s.equals("6") || s.equals("7") || s.equals("8") || s.equals("9"))
                {
                    if (start == -1)
                        start = i;

                    if (start >= 0 && end == -1)
                        word = s + word;
                }
                else
                {
                    if (start > i && end == -1)
                        end = i;
                }
            }

            if (!word.equals(""))
                return ArbConvert.StrToInt(word, 0);
            else
                return 0;
        }
        catch (Exception ex)
        {
            addError("DB017", ex);
            return 1;
        }
    }

    /**
     * Next code is the trailing number plus one, with any prefix dropped: "INV-009" gives "10",
     * "A7" gives "8", and "" or blank gives "1".
     */
    private static String getCodeNext(String oldCode)
    {
        try
        {
            oldCode = oldCode.trim();
            if (oldCode.equals(""))
                return Integer.toString(1);

            if (!oldCode.equals(""))
                return Integer.toString(strToIntLast(oldCode) + 1);
            else
                return "1";
        }
        catch (Exception ex)
        {
            addError("DB015", ex);
            return "1";
        }
    }

    /**
     * Next free value of the Code column across the whole table.
     */
    public static String getCode(String tableName)
    {
        return getCode(tableName, "Code", "");
    }

    /**
     * Returns number when no row holds it; otherwise counts up from its integer value until a
     * value is unused. Example: rows with 5, 6 and 7 and number "5" try 6 and 7 and return "8".
     * sqlWhere, when not "", is ANDed into every probe; any exception returns number unchanged.
     */
    public static String checkCodeRepeter(String tableName, String fieldName, String number, String sqlWhere)
    {
        try
        {
            String code = number;
            String sql = "";
            if (!sqlWhere.equals(""))
                sql = sqlWhere + " and ";

            sql += fieldName + " = '" + code + "'";

            if (con().getCount(tableName, sql) == 0)
                return code;

            int newCode = ArbConvert.StrToInt(code) + 1;
            sql = "";
            if (!sqlWhere.equals(""))
                sql = sqlWhere + " and ";

            sql += fieldName +" = '" + Integer.toString(newCode) + "'";

            while (con().getCount(tableName, sql) > 0)
            {
                newCode++;
                sql = "";
                if (!sqlWhere.equals(""))
                    sql = sqlWhere + " and ";

                sql += fieldName +" = '" + Integer.toString(newCode) + "'";
            }

            return Integer.toString(newCode);
        }
        catch (Exception ex)
        {
            addError("DB089", ex);
            return number;
        }
    }

    /**
     * Finds the row whose code is numerically largest, derives the next code and moves it past any
     * collision. Casting before Max avoids text ordering: codes "3", "9" and "10" give max 10 and
     * next "11", where a text Max would pick "9". The where filter is applied both in the subquery
     * and on the outer row.
     */
    public static String getCode(String tableName, String fieldCodeName, String where)
    {
        try
        {
            String sql = " select " + fieldCodeName + " as Code from " + tableName + " where ";

            // Cast syntax per dialect: CONVERT(INTEGER, x) for MSSQL, CONVERT(x, UNSIGNED INTEGER)
            // for MySQL and Web, CAST([x] as bigint) for the others.
            if (getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                sql += " (CONVERT(INTEGER, " + fieldCodeName + ") = (SELECT Max(COALESCE(CONVERT(INTEGER, " + fieldCodeName + "), 0)) ";
            else if (getTypeCon() == ArbSQLClass.TypeSQL.MySQL || getTypeCon() == ArbSQLClass.TypeSQL.Web)
                sql += " (CONVERT(" + fieldCodeName + ", UNSIGNED INTEGER) = (SELECT Max(COALESCE(CONVERT(" + fieldCodeName + ", UNSIGNED INTEGER), 0)) ";
            else
                sql += " (CAST([" + fieldCodeName + "] as bigint) = (SELECT Max(COALESCE(CAST([" + fieldCodeName + "] as bigint), 0)) ";

            sql += " from " + tableName + " ";

            if (!where.equals(""))
                sql += " where " + where;

            sql += " )) ";

            if (!where.equals(""))
                sql += " and " + where;

            // "" when no row matched, for example an empty table.
            String oldCode = con().getValueSQL(sql, "Code", "");

            // Without a usable code the highest Number is used instead, so the first code tracks
            // the record numbers.
            if (oldCode.equals(""))
                oldCode = Integer.toString(con().getValueMax(tableName, "Number", where));

            oldCode = getCodeNext(oldCode);

            return checkCodeRepeter(tableName, fieldCodeName, oldCode, where);
        }
        catch (Exception ex)
        {
            addError("DB227", ex);
            return "";
        }
    }

    /**
     * Adds qty (negative to reduce) to the material's total Qty, then to its StoresInventory row
     * for the store, inserting that row when missing. Nothing happens unless automatic warehouse
     * updates are on. A zero-GUID store updates only the material total. Exceptions reach the
     * caller.
     */
    public static void setMaterialQtyBill(String materialGUID, String storeGUID, double qty) throws Exception
    {
        if (!ArbDbSetting.isMatWarehouseAuto)
            return;

        // On an MSSQL connection stock is changed here only when isStoreUser0 is set; other
        // engines always apply it.
        boolean isStore = isStoreUser0 || getTypeCon() != ArbSQLClass.TypeSQL.MSSQL;

        if (!isStore)
            return;

        String sql = " update Materials set " +
                " Qty = Qty + " + Double.toString(qty) + ", ModifiedDate = '" + getDateTimeNow() + "' " +
                " where GUID = '" + materialGUID + "'";
        con().execSQL(sql);

        if (storeGUID.equals("00000000-0000-0000-0000-000000000000"))
            return;

        // Exactly one StoresInventory row per material and store is expected: update when one
        // exists, insert otherwise.
        String where = "MaterialGUID = '" + materialGUID + "' and StoreGUID = '" + storeGUID + "'";
        if (con().getCount("StoresInventory", where) > 0)
        {
            sql = " update StoresInventory set " +
                    " Qty = Qty + ? , ModifiedDate = ? " +
                    " where MaterialGUID = ? and StoreGUID = ? ";

            ArbDbStatement stmt = con().compileStatement(sql);
            stmt.bindDouble(1, qty);
            stmt.bindDateTime(2, getDateTimeNow());
            stmt.bindGuid(3, materialGUID);
            stmt.bindGuid(4, storeGUID);

            stmt.executeUpdate();
        }
        else
        {
            sql = " insert into StoresInventory " +
                    " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) " +
                    " values " +
                    " (?, ?, ?, ?, ?) ";

            ArbDbStatement stmt = con().compileStatement(sql);
            stmt.bindGuid(1, newGuid());
            stmt.bindGuid(2, materialGUID);
            stmt.bindGuid(3, storeGUID);
            stmt.bindDouble(4, qty);
            stmt.bindDateTime(5, getDateTimeNow());

            stmt.executeInsert();
        }
    }

    /**
     * POS counterpart of setMaterialQtyBill that adds the bonus quantity first and writes QtyPos
     * and StoresPos. Example: qty 3 and bonusQty 1 add 4. The same automatic-warehouse and MSSQL
     * gates apply.
     */
    public static void setMaterialQtyPos(String materialGUID, String storeGUID, double qty, double bonusQty) throws Exception
    {
        if (!ArbDbSetting.isMatWarehouseAuto)
            return;

        boolean isStore = isStoreUser0 || getTypeCon() != ArbSQLClass.TypeSQL.MSSQL;

        if (!isStore)
            return;

        qty = qty + bonusQty;

        String sql = " update Materials set " +
                " QtyPos = QtyPos + " + Double.toString(qty) + ", ModifiedDate = '" + getDateTimeNow() + "' " +
                " where GUID = '" + materialGUID + "'";
        con().execSQL(sql);

        if (storeGUID.equals("00000000-0000-0000-0000-000000000000"))
            return;

        String where = "MaterialGUID = '" + materialGUID + "' and StoreGUID = '" + storeGUID + "'";
        if (con().getCount("StoresPos", where) > 0)
        {
            sql = " update StoresPos set " +
                    " Qty = Qty + ? , ModifiedDate = ? " +
                    " where MaterialGUID = ? and StoreGUID = ? ";

            ArbDbStatement stmt = con().compileStatement(sql);
            stmt.bindDouble(1, qty);
            stmt.bindDateTime(2, getDateTimeNow());
            stmt.bindGuid(3, materialGUID);
            stmt.bindGuid(4, storeGUID);

            stmt.executeUpdate();
        }
        else
        {
            sql = " insert into StoresPos " +
                    " (GUID, MaterialGUID, StoreGUID, Qty, ModifiedDate) " +
                    " values " +
                    " (?, ?, ?, ?, ?) ";

            ArbDbStatement stmt = con().compileStatement(sql);
            stmt.bindGuid(1, newGuid());
            stmt.bindGuid(2, materialGUID);
            stmt.bindGuid(3, storeGUID);
            stmt.bindDouble(4, qty);
            stmt.bindDateTime(5, getDateTimeNow());

            stmt.executeInsert();
        }
    }

    /**
     * Re-applies or reverses stock for every line under parentGUID in billItemTable, calling the
     * POS or bill setter per line. isMinus negates each line's Qty before the call. Unlike the
     * setters, this returns at once on MSSQL whatever isStoreUser0 says. The cursor is closed even
     * when a setter throws.
     */
    public static void deleteMaterialQty(String billItemTable, String parentGUID, String storeGUID, boolean isMinus, boolean isPos) throws Exception
    {
        if (!ArbDbSetting.isMatWarehouseAuto)
            return;

        if (getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
            return;

        String sql;
        // Bill lines carry their own StoreGUID and are read with it; POS lines do not, and use the
        // storeGUID argument for every line.
        if (!isPos)
            sql = " select MaterialGUID, Qty, BonusQty " +
                    " ,StoreGUID " +
                    " from " + billItemTable + " where ParentGUID = '" + parentGUID + "' ";
        else
            sql = " select MaterialGUID, Qty, BonusQty " +
                    " from " + billItemTable + " where ParentGUID = '" + parentGUID + "' ";

        ArbDbCursor q = null;
        try
        {
            addMes(sql);
            q = con().rawQuery(sql);
            q.moveToFirst();

            while (!q.isAfterLast())
            {
                String materialGUID = q.getGuid("MaterialGUID");
                double qty = q.getDouble("Qty");
                double bonusQty = q.getDouble("BonusQty");

                if (isMinus)
                    qty = -1 * qty;

                if (isPos)
                    setMaterialQtyPos(materialGUID, storeGUID, qty, bonusQty);
                else
                    setMaterialQtyBill(materialGUID, q.getGuid("StoreGUID"), qty);

                q.moveToNext();
            }
        }
        finally
        {
            if (q != null)
                q.close();
        }
    }

    /**
     * Recycling only a live bitmap avoids a second recycle; null is accepted.
     */
    public static void freeBitmap(Bitmap bitmap)
    {
        try
        {
            if ((bitmap != null) && (!bitmap.isRecycled()))
                bitmap.recycle();
        }
        catch (Exception e)
        {
            addError("DB260", e);
        }
    }

    /**
     * The sign of vat selects the mode: positive means tax is added on top, negative means the
     * price already includes it. Example: price 100 and vat 15 give 15; price 115 and vat -15 give
     * -15.
     */
    public static double getCalcVAT(double price, double vat)
    {
        double vatNum = vat;
        int typeVAT = 1;
        if (vatNum < 0)
        {
            vatNum = vatNum * -1;
            typeVAT = 0;
        }

        return getTax1(price, vatNum, typeVAT);
    }

    // typeVAT 0: the price already includes the tax
    public static double getTax1(double price, double vat, int typeVAT)
    {
        try
        {
            double tempVal;
            // Zero rate returns 0 at once.
            if (vat == 0)
                return 0;

            // Inclusive mode returns the embedded tax as a negative amount: 115 at 15% gives -(115
            // - 115/1.15) = -(115 - 100) = -15. Exclusive mode gives price * vat / 100.
            if (typeVAT == 0)
                tempVal = -1 * (price - price / (vat / 100 + 1));
            else
                tempVal = price * vat / 100;

            // Rounded by formatting with the app's price format and parsing the text back, so the
            // precision follows that format.
            return ArbConvert.StrToDouble(ArbDbFormat.price(tempVal));
        }
        catch (Exception ex)
        {
            addError("DB261", ex);
            return 0;
        }
    }

    /**
     * Underscores instead of dashes, spaces and colons so the text can go into a file name.
     */
    public static String getDateBackup()
    {
        Date dt = new Date();
        SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd", Locale.US);

        return s.format(dt);
    }

    public static String getTimeBackup()
    {
        Date dt = new Date();
        SimpleDateFormat s = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US);

        return s.format(dt);
    }

    /**
     * Default request code 6 for the scan result.
     */
    public static void openBarcode(ArbDbStyleActivity activity1)
    {
        openBarcode(activity1, 6);
    }

    /**
     * Launches the barcode scanner; the result arrives in activity1's onActivityResult under the
     * request code reGet.
     */
    public static void openBarcode(ArbDbStyleActivity activity1, int reGet)
    {
        try
        {
            Intent intent = new Intent(activity1, ArbBarcodeActivity.class);
            activity1.startActivityForResult(intent, reGet);
        }
        catch (Exception ex)
        {
            addError("DB269", ex);
        }
    }

    /**
     * Picks an image with request code 5, then makes sure the default folder exists.
     */
    public static void openFileManger(ArbDbStyleActivity activity1)
    {
        openFileManger(activity1, "image/*", 5);
        ArbDbSdcard.createPathDef();
    }

    /**
     * Picks an image with the caller's request code, then makes sure the default folder exists.
     */
    public static void openFileManger(ArbDbStyleActivity activity1, int reGet)
    {
        openFileManger(activity1, "image/*", reGet);
        ArbDbSdcard.createPathDef();
    }

    /**
     * Uses the system chooser over ACTION_GET_CONTENT for the given MIME type.
     */
    private static void openFileMangerOut(ArbDbStyleActivity activity1, String type, int reGet)
    {
        try
        {
            addMes("openFileMangerOut type: " + type);
            Intent intent = new Intent();
            intent.setType(type);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity1.startActivityForResult(Intent.createChooser(intent, "Select File"), reGet);
        }
        catch (Exception ex)
        {
            addError("DB262", ex);
        }
    }

    /**
     * When the setting asks for an outside picker, the system chooser is used. Otherwise a
     * dedicated file manager's custom action is tried; if starting it throws, for example because
     * the app is not installed, a dialog offers to get that app or fall back to the system
     * chooser.
     */
    public static void openFileManger(final ArbDbStyleActivity activity1, final String type, final int reGet)
    {
        try
        {
            if (ArbDbSetting.isFileMangerOut())
                openFileMangerOut(activity1, type, reGet);
            else
            {
                boolean isErr = false;
                try
                {
                    Intent intent = new Intent("com.goldensoft.filemanager.get");
                    intent.putExtra("type", type);
                    activity1.startActivityForResult(intent, reGet);
                }
                catch (Exception ex)
                {
                    isErr = true;
                    addError("DB263", ex);
                }

                if (isErr)
                {
                    final String idApp = "com.goldensoft.filemanager";
                    openAppDialogFile(activity1, type, reGet, idApp);
                }
            }
        }
        catch (Exception ex)
        {
            addError("DB263", ex);
        }
    }

    /**
     * The OK button opens the file-manager app through ArbInternet.openApp; Cancel opens the
     * system chooser with the same type and request code, so the pick can still go on.
     */
    public static void openAppDialogFile(final ArbDbStyleActivity a, final String type, final int id, final String idApp)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(a);
        dialog.setMessage(getLang(R.string.mes_best_installation_file_manager));
        dialog.setNeutralButton(getLang(R.string.acc_ok),
                new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ArbInternet.openApp(a, idApp);
            }
        });
        dialog.setNegativeButton(getLang(R.string.acc_cancel),
                new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                openFileMangerOut(a, type, id);
            }
        });
        dialog.show();
    }

    /**
     * Makes a color stored without alpha fully opaque. Example: 0x00FF00 becomes "ff00", then
     * "00ff00", then "FF00ff00", giving opaque green. Negative values already have the top alpha
     * bit set and are returned unchanged, and eight-digit hex is left as is. Long.parseLong and
     * the int cast are needed because values above Integer.MAX_VALUE do not fit parseInt.
     */
    public static int getColorHex(int color)
    {
        if (color < 0)
            return color;

        try
        {
            String hex = Integer.toHexString(color);

            while (hex.length() < 6)
                hex = "0" + hex;

            while (hex.length() < 8)
                hex = "F" + hex;

            return (int) Long.parseLong(hex, 16);
        }
        catch (Exception ex)
        {
            addError("DB270", ex);
            return color;
        }
    }

    /**
     * Forwards to ArbConvert.getColorHexTrans.
     */
    public static int getColorHexTrans(int color)
    {
        return ArbConvert.getColorHexTrans(color);
    }

    /**
     * Removes alpha from a negative ARGB color for storage: 0xFF00FF00 becomes "00ff00", which is
     * 65280. Positive values are returned unchanged; 0 goes through the hex path and stays 0. For
     * opaque colors this undoes getColorHex.
     */
    public static int getColorDB(int color)
    {
        if (color > 0)
            return color;

        try
        {
            String hex = Integer.toHexString(color);

            if (hex.length() == 8)
            {
                hex = hex.substring(2, 8);
                return (int) Long.parseLong(hex, 16);
            }

            return color;
        }
        catch (Exception ex)
        {
            addError("DB266", ex);
            return color;
        }
    }

    /**
     * Logs through the active connection's SQL log when one is chosen, else through the general
     * log.
     */
    public static void addMesCon(String value)
    {
        try
        {
            if (con() == null)
                addMes(value);
            else
                con().addMesSQL(value);
        }
        catch (Exception ex)
        {
            addError("DB271", ex);
        }
    }

    /**
     * Builds the about view on the main activity.
     */
    public static void showAbout()
    {
        new ArbDbAbout(activity);
    }

    /**
     * Replaces the time part with the merge time: "yyyy-MM-dd 14:35:20" with mergeTime1 "06:00"
     * gives "yyyy-MM-dd 06:00:00". substring(0, 11) keeps the space. A mergeTime1 that is not five
     * characters is reset to "00:00" in the shared setting, not only for this call.
     */
    public static String getStartDateMigrate(String date)
    {
        if (ArbDbSetting.mergeTime1.trim().length() != 5)
            ArbDbSetting.mergeTime1 = "00:00";

        date = date.substring(0, 11) + ArbDbSetting.mergeTime1 + ":00";
        return date;
    }

    /**
     * Asks to switch to offline work only when ArbDbSetting.isAppOffline is on. OK sets
     * isConOffline1, which changes what con() returns from then on; no new connection is opened
     * here. The dialog cannot be cancelled by the back key, and Cancel does nothing.
     */
    private static void checkMesOffline(final ArbDbStyleActivity activity)
    {
        if (!ArbDbSetting.isAppOffline)
            return;

        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(getLang(R.string.meg_want_work_offline1));
            builder.setCancelable(false);

            builder.setPositiveButton(getLang(R.string.acc_ok),
                    new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    isConOffline1 = true;
                }
            });

            builder.setNeutralButton(getLang(R.string.acc_cancel),
                    new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });

            builder.create().show();
        }
        catch (Exception ex)
        {
            addError("DB433", ex);
        }
    }

    /**
     * Count of consecutive failed connection checks; any success resets it.
     */
    private static int indexConnectOffline = 0;
    /**
     * Checks the active connection and counts failures in a row. On the third (counter above 2)
     * the offline prompt is posted to the UI thread and the counter is reset. Example: fail, fail
     * gives no prompt; the third fail prompts; a success between them starts over.
     */
    public static boolean isCheckConnect(final ArbDbStyleActivity a)
    {
        boolean balance = con().checkConnect();

        if (balance)
            indexConnectOffline = 0;
        else
            indexConnectOffline++;

        if (indexConnectOffline > 2)
        {
            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    checkMesOffline(a);
                }
            });

            indexConnectOffline = 0;
        }

        return balance;
    }

    /**
     * Reads the subscription flag from settings.
     */
    public static boolean isSubscriptionMonth()
    {
        if (ArbDbSetting.isSubscription)
            return true;

        return false;
    }

    /**
     * A set of fixed agent names in displayAgent maps straight to a region, and these are the only
     * routes to Kurdistan and Iraq1. Otherwise the configured country, or the device locale's
     * country when "", is upper-cased and matched by ISO code or name fragment, so "SA" and "Saudi
     * Arabia" both give Saudi. Anything else, or an exception, gives None.
     */
    public static ArbDbClass.CountryRegister getCountryRegister()
    {
        try
        {
            String displayAgent = ArbDbSetting.displayAgent.trim();
            if (displayAgent.equals("Alex Marlow"))
                return ArbDbClass.CountryRegister.Turkey;
            else if (displayAgent.equals("Brian Stoke"))
                return ArbDbClass.CountryRegister.Saudi;
            else if (displayAgent.equals("Carl Denton"))
                return ArbDbClass.CountryRegister.Jordan;
            else if (displayAgent.equals("Dale Ferris"))
                return ArbDbClass.CountryRegister.Kurdistan;
            else if (displayAgent.equals("Evan Gorley"))
                return ArbDbClass.CountryRegister.Iraq1;
            else if (displayAgent.equals("Oliver"))
                return ArbDbClass.CountryRegister.UAE;
            else if (displayAgent.equals("Glen Hardy"))
                return ArbDbClass.CountryRegister.Malaysia;
            else if (displayAgent.equals("Ivan Jessup"))
                return ArbDbClass.CountryRegister.Lebanon;

            String ar = ArbDbSetting.displayCountry;

            if (ar.equals(""))
                ar = activity.getResources().getConfiguration().locale.getCountry();

            ar = ar.toUpperCase();
            addMes("displayCountry: " + ar);
            if (ar.equals("TR") || ar.contains("TURKEY"))
                return ArbDbClass.CountryRegister.Turkey;
            else if (ar.equals("SA") || ar.contains("SAUDI"))
                return ArbDbClass.CountryRegister.Saudi;
            else if (ar.equals("JO") || ar.contains("JORDAN"))
                return ArbDbClass.CountryRegister.Jordan;
            else if (ar.equals("AE") || ar.contains("EMIRATES"))
                return ArbDbClass.CountryRegister.UAE;
            else if (ar.equals("MY") || ar.contains("MALAYSIA"))
                return ArbDbClass.CountryRegister.Malaysia;
            else if (ar.equals("LB") || ar.contains("LEBANON"))
                return ArbDbClass.CountryRegister.Lebanon;
        }
        catch (Exception ex)
        {
            addError("DB065", ex);
        }

        return ArbDbClass.CountryRegister.None;
    }

    /**
     * Treats values beyond plus or minus 100 as non-zero at once. Inside that range the int cast
     * truncates toward zero, so any value with magnitude below 1, such as 0.4 or -0.7, counts as
     * zero; from 1 to 100 it counts as zero only if the formatted text is "0" or "".
     */
    public static boolean isBalanceZero(double balance)
    {
        if (balance > 100)
            return false;

        if (balance < -100)
            return false;

        String ar = ArbDbFormat.priceFormat(balance, true, 0, false);
        int m = (int) balance;
        if (!ar.equals("0") && !ar.equals("") && balance != 0 && m != 0)
        {
            addMes(ar);
            addMes(Integer.toString(m));
            return false;
        }
        else
            return true;
    }

    /**
     * Two known connection-drop messages trigger a reconnect check and are logged with the third
     * argument false; every other error is logged with it true. An exception whose message is null
     * throws inside the comparison and is dropped by the empty catch, so nothing is logged.
     */
    public static void addErrorCheck(String error, Exception ex, String displayName)
    {
        try
        {
            if (ex.getMessage().equals("Invalid state, the Connection object is closed."))
            {
                con().checkConnect();
                addError(error, ex, false, displayName);
            }
            else if (ex.getMessage().equals("I/O Error: Software caused connection abort"))
            {
                con().checkConnect();
                addError(error, ex, false, displayName);
            }
            else
                addError(error, ex, true, displayName);
        }
        catch (Exception ex1)
        {
        }
    }

    /**
     * Characters not usable in file names become "=" or "_": "a:b/c.txt" gives "a=b_c_txt". The
     * dot is replaced too, so any file extension must be added after this call.
     */
    public static String correctFileTitle(String title)
    {
        return title.replace(":", "=").replace("/", "_").replace("*", "_")
        .replace("'", "_").replace(".", "_");
    }

    /**
     * Returns null for "" and on failure. The UTF-8 hint lets non-ASCII text be encoded. Bitmap
     * size comes from the matrix that was returned rather than sizeQR, and each module becomes one
     * black or white ARGB pixel, row by row.
     */
    public static Bitmap encodeQR(int sizeQR, String text)
    {
        try
        {
            if (text.equals(""))
                return null;

            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, sizeQR,
                sizeQR, hintMap);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();

            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
            {
                int offset = y * width;
                for (int x = 0; x < width; ++x)
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK :
                    Color.WHITE;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        }
        catch (Exception ex)
        {
            addError("DB065", ex);
            return null;
        }
    }

    /**
     * Turns words split by spaces into ANDed LIKE conditions on one column: "red  big box" on Name
     * gives Name LIKE '%red%' and Name LIKE '%big%' and Name LIKE '%box%'. Text without a space
     * returns "", and so does text starting with a space, since indexOf is 0 and the loop never
     * runs. Callers must fall back to their own search when "" comes back.
     */
    public static String getDecodeSearchSpace(String fieldName, String search)
    {
        if (!search.contains(" "))
            return "";

        try
        {
            int indexSearch = search.indexOf(" ");
            String where = "";

            while (indexSearch > 0)
            {
                String sSearchNew = search.substring(0, indexSearch).trim();
                search = search.substring(indexSearch).trim();

                indexSearch = search.indexOf(" ");

                if (!sSearchNew.equals(""))
                {
                    if (!where.equals(""))
                        where += " and ";

                    where +=    fieldName + " LIKE '%" + restoreCurrectSQL(sSearchNew) + "%'";
                }
            }

            // The last word is added only if an earlier one was, so "red " gives just the red
            // condition.
            if (!where.equals("") && !search.equals(""))
                where +=  " and " + fieldName + " LIKE '%" + restoreCurrectSQL(search) + "%'";

            return where;
        }
        catch (Exception ex)
        {
            addError("DB065", ex);
            return "";
        }
    }

    /**
     * Numeric device code per app mode; modes not listed, such as Customer and Pocket, give 0.
     */
    public static int getDeviceSave()
    {
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account)
            return 2;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)
            return 3;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
            return 4;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1)
            return 5;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
            return 6;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery)
            return 7;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
            return 8;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
            return 9;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1)
            return 10;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display)
            return 11;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Part)
            return 12;
        else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            return 13;
        else
            return 0;
    }

    /**
     * Device brand and model joined by "_".
     */
    public static String getSystemID()
    {
        return android.os.Build.BRAND + "_" + android.os.Build.MODEL;
    }

    /**
     * Indexes into ArbDbConst.itemsPriceField; an index out of range throws.
     */
    public static String getPriceField(int index)
    {
        return ArbDbConst.itemsPriceField[index];
    }

    /**
     * Rounds to the nearest multiple of precision: 12.37 with 0.25 gives 49.48, rounded to 49,
     * then 12.25. Precision 0 must not be passed, which is why getExchangeMaterialsPOS checks for
     * 0 first.
     */
    public static double round(double value, double precision)
    {
        return precision * Math.round(value / precision);
    }

    /**
     * A price in a foreign currency is converted back through its stored rate and forward at
     * today's rate: price 10 stored at rate 2 with today's rate 2.5 gives 12.5. Default-currency
     * and zero-GUID prices skip conversion; rounding follows roundPriceMaterialPos when it is not
     * 0.
     */
    public static double getExchangeMaterialsPOS(double price, String currencyGUID, double currencyVal)
    {
        if (!currencyGUID.equals("00000000-0000-0000-0000-000000000000") && !currencyGUID.toUpperCase().equals(infoDB.CurrencyDefGUID.toUpperCase()))
            price = price / currencyVal * getCurrencyVal(currencyGUID, getDateNow());

        if (ArbDbSetting.roundPriceMaterialPos != 0)
            price = round(price, ArbDbSetting.roundPriceMaterialPos);

        return price;
    }

    /**
     * Adds the current time of day to a log message.
     */
    public static void addMesTime(String childValue)
    {
        addMes(childValue + ":" + getTimeNow());
    }

    /**
     * The zero GUID counts as the default currency; the GUID comparison ignores case.
     */
    public static boolean isCurrencyDef(String currencyGUID)
    {
        if (currencyGUID.equals("00000000-0000-0000-0000-000000000000"))
            return true;

        if (currencyGUID.toUpperCase().equals(infoDB.CurrencyDefGUID.toUpperCase()))
            return true;

        return false;
    }

    /**
     * Rate of a currency on a date: the latest bulletin at or before the end of that date, else
     * the currency's own rate; with "" all bulletins are joined and the newest wins. Default
     * currencies, a 0 result and errors all give 1, so callers can always divide by the result.
     * Runs on conSync(), with TOP 1 for MSSQL and LIMIT 1 for other engines.
     */
    public static double getCurrencyVal(String currencyGUID, String date)
    {
        try
        {
            if (isCurrencyDef(currencyGUID))
                return 1;

            String sql;
            if (conSync().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                sql = "select  top 1 ";
            else
                sql = "select ";

            sql += " Coalesce(CurrencyBulletin.CurrencyVal, Currency.CurrencyVal) as CurrencyVal from Currency ";

            if (date.equals(""))
                sql += " left join CurrencyBulletin on (CurrencyBulletin.CurrencyGUID = Currency.GUID) ";
            else
                sql += " left join CurrencyBulletin on (CurrencyBulletin.CurrencyGUID = Currency.GUID and CurrencyBulletin.Date <= '" + ArbDbFormat.dateEndTime(date) + "') ";

            sql += " where Currency.GUID = '" + currencyGUID + "' ";
            sql += " order by CurrencyBulletin.Date DESC ";

            if (conSync().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
                sql += " LIMIT 1 ";

            double currencyVal = ArbConvert.StrToDouble(conSync().getValueSQL(sql, "CurrencyVal", "1"));
            if (currencyVal != 0)
                return currencyVal;
            else
                return 1;
        }
        catch (Exception ex)
        {
            addError("DB013", ex);
            return 1;
        }
    }

    /**
     * Works out the next POS number and daily number. When the server date-report setting is on, a
     * stored procedure computes them; if it fails, the local path below runs after an
     * update-server message. Locally the number is the max plus one over all Pos, over patterns
     * with the same TypeMerge, or over the single pattern, per the consolidation settings.
     * mergeType -1 means read it from the pattern. With isNew false the number keeps InfoBillPos's
     * default.
     */
    public static ArbDbClass.InfoBillPos getInfoBill(String billsPatternsGUID, String dateMigrate1, boolean isNew,
                                                     boolean isMigrate, int mergeType)  throws Exception
    {
        // The merge-time setting is reset in place, as in getStartDateMigrate, so both paths see a
        // valid "HH:mm".
        if (ArbDbSetting.mergeTime1.trim().length() != 5)
            ArbDbSetting.mergeTime1 = "00:00";

        if (ArbDbSetting.isUseDateReportWin())
        {
            try
            {
                return getInfoBillMSSQL(billsPatternsGUID, dateMigrate1, isNew, isMigrate, mergeType);
            }
            catch (Exception ex)
            {
                addError("DB404", ex);
                showMes(R.string.mes_please_update_server_version);
            }
        }

        ArbDbClass.InfoBillPos info = new ArbDbClass.InfoBillPos();
        info.date = getDateNow();
        info.dateTime = getDateTimeNow();

        if (isNew)
        {
            if (ArbDbSetting.isConsolidateNumberPOS)
            {
                String mainWhere;

                if (ArbDbSetting.isConsolidateTypePOS)
                {
                    info.number = getMaxNumber("Pos") + 1;
                }
                else
                {
                    if (mergeType == -1)
                        mergeType = con().getValueInt("PosPatterns", "TypeMerge", "GUID = '" + billsPatternsGUID + "'", 0);

                    mainWhere = " PosPatternsGUID in (select GUID from PosPatterns where TypeMerge = " + mergeType + ") ";
                    info.number = getMaxNumber("Pos", mainWhere) + 1;
                }
            }
            else
                info.number = getMaxNumber("Pos", "PosPatternsGUID = '" + billsPatternsGUID + "'") + 1;
        }

        if (isMigrate)
        {
            try
            {
                // The business day starts at mergeTime1; if that start is still ahead of now, the
                // day began yesterday. Example: merge time 06:00 at 02:00 gives today 06:00, which
                // is later than now, so yesterday 06:00 is used. The text comparison works because
                // both strings share the "yyyy-MM-dd HH:mm:ss" form.
                String dbDate = getStartDateMigrate(dateMigrate1);
                if (dbDate.compareTo(getDateTimeNow()) > 0)
                    dbDate = ArbDateTime.incDay(dbDate, -1);

                String where = "DateTime >= '" + dbDate + "'";

                if (!ArbDbSetting.isConsolidateNumDayPOS)
                    where += " and PosPatternsGUID = '" + billsPatternsGUID + "'";

                // Daily number is the highest NumberDay since the business-day start plus one, per
                // pattern unless isConsolidateNumDayPOS is set; on error numberDay becomes 0 and
                // dateMigrate is not set.
                info.numberDay = con().getValueMax("Pos", "NumberDay", where) + 1;
                info.dateMigrate = dbDate;
            }
            catch (Exception ex)
            {
                addError("DB403", ex);
                info.numberDay = 0;
            }
        }

        return info;
    }

    /**
     * Builds the call text for proGetInfoBillPos with its positional arguments; their order must
     * match the procedure's parameter list. The last two arguments are sent only when
     * isConsolidateTypePOS is off. Fields are read from the first result row, and with no row the
     * default InfoBillPos is returned. Exceptions go to getInfoBill, which falls back to the local
     * path.
     */
    private static ArbDbClass.InfoBillPos getInfoBillMSSQL(String billsPatternsGUID, String dateMigrate1, boolean isNew,
                                                           boolean isMigrate, int mergeType) throws Exception
    {
        ArbDbClass.InfoBillPos info = new ArbDbClass.InfoBillPos();

        String sql = "proGetInfoBillPos" + ArbDbConv.quotedGuid("00000000-0000-0000-0000-000000000000");
        sql += ", " + ArbDbConv.quotedGuid(billsPatternsGUID);
        sql += ", " + ArbDbConv.quotedBool(ArbDbSetting.isConsolidateNumberPOS);
        sql += ", " + ArbDbConv.quotedStr_R(ArbDbSetting.mergeTime1);
        sql += ", " + "null";
        sql += ", " + ArbDbConv.quotedBool(isNew);
        sql += ", " + ArbDbConv.quotedBool(isMigrate);
        sql += ", " + ArbDbConv.quotedBool(ArbDbSetting.isConsolidateNumDayPOS);

        if (!ArbDbSetting.isConsolidateTypePOS)
        {
            sql += ", " + ArbDbConv.quotedBool(ArbDbSetting.isConsolidateTypePOS);
            sql += ", " + ArbDbConv.quotedInt32(mergeType);
        }

        ArbDbCursor q = con().rawQuery(sql);
        try
        {
            q.moveToFirst();

            if (!q.isAfterLast())
            {
                info.number = q.getInt("Number");
                info.numberDay = q.getInt("NumberDay");
                info.date = q.getDate("Date", false);
                info.dateTime = q.getDateTime("DateTime");
                info.dateMigrate = q.getDateTime("DateMigrate");

                addMes("*****number: " + info.number);
            }
        }
        finally
        {
            q.close();
        }

        return info;
    }

    /**
     * SQL fragment starting with " * " that flips the sign when PosPatterns.TypeMerge is 1 and
     * keeps it otherwise. It must follow a numeric expression in a query that joins PosPatterns:
     * "Total" followed by this gives Total * case ... end.
     */
    public static String getTypeMerge()
    {
        String field = " *  case PosPatterns.TypeMerge " +
                                "   when 1 then -1 " +
                                "   else 1 " +
                        " end";

        return field;
    }
}
