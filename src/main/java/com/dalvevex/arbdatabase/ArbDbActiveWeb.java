/*
 * Registers or refreshes this device's activation record on a remote web SQL server and copies the
 * server's answer into local settings. execute opens a connection, trying SSL first and then a
 * plain connection. It reads the activates row that matches the encrypted IMEI, inserts a new row
 * when none exists or updates the existing one, and writes the key, activity ID and block state
 * back to ArbDbSetting. isChackBlock runs execute on a background thread. conActive and isStartSSL
 * are instance state kept between calls, so a later execute reuses the existing connection object.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbsqlserver.ArbSQLGlobal;
import com.dalvevex.arbstandard.ArbSystem;

public class ArbDbActiveWeb {
    public ArbDbActiveWeb(){

    }

    /**
     * Starts true; after one failed SSL open it is set false and stays false for the life of this
     * object, so later calls go straight to a plain connection.
     */
    private boolean isStartSSL = true;
    /**
     * Created lazily inside the open loop and set back to null when falling back from SSL, so that
     * a new plain connection is built.
     */
    public ArbDbSQL conActive = null;

    /**
     * Returns isContact false when the server could not be reached or an exception was thrown.
     * Returns isNotSerial true when either device identifier is empty, which ends the run before
     * any server write. isShowMes only gates the connection-failure and new-registration messages;
     * the exceeded-change message shows regardless.
     */
    public ArbDbClass.ActiveWeb execute(ArbDbStyleActivity act, boolean isShowMes){
        ArbDbClass.ActiveWeb result = new ArbDbClass.ActiveWeb();
        try {
            // Try SSL first, then fall back to a plain connection once
            while (true){
                // Built only when absent, so a connection left from a previous call is opened
                // again rather than replaced.
                if (conActive == null) {
                    ArbSQLClass.TConnection con = new ArbSQLClass.TConnection(0);
                    con.type = ArbSQLClass.TypeSQL.Web;
                    con.server = "license-host.example/activates";
                    con.isStartSSL = isStartSSL;
                    conActive = new ArbDbSQL(act, con, false);
                    conActive.isMesError = false;
                }
                boolean isOpen = conActive.open();
                if (isOpen) break;
                // SSL was already abandoned, so this is the second failure and the call gives up
                // with isContact false.
                if (!isStartSSL) {
                    ArbDbGlobal.addMes("Open Active: false");
                    result.isContact = false;
                    if (isShowMes) {
                        ArbDbGlobal.showMes(R.string.meg_please_check_connection_settings);
                    }
                    return result;
                }
                // Drops the failed SSL connection so the next pass builds a plain one; the loop
                // runs at most twice in a call.
                isStartSSL = false;
                conActive = null;
            }
            int ver = conActive.getVersion();
            // The server version is cached in settings, and the register is written only when the
            // value differs.
            if (ArbDbSetting.versionLow != ver) {
                ArbDbSetting.versionLow = ver; ArbDbSetting.writeRegister();
            }
            result.isContact = true; result.activeID = 0;
            String IMEI = ArbDbSecurity.getEncryptIMEI(act); String IMEI2 = ArbDbSecurity.getIMEI(act);
            boolean isManuallyActive = ArbDbSecurity.isManuallyActive1(act);
            // Both identifiers are required; without them no row is read or written and activeID
            // stays 0.
            if (IMEI.equals("") || IMEI2.equals("")) { result.isNotSerial = true; return result; }

            String appID = act.getPackageName(), version = ArbSystem.getVersionName(act);
            // guid starts as the same sentinel that the device-change check compares against, so a
            // device with no server row never counts as moved.
            String name = ArbDbSetting.customerRegister, phone = ArbDbSetting.phoneRegister, email = ArbDbSetting.emailRegister, order = ArbDbSecurity.getOrderID(), guid = "00000000-0000-0000-0000-000000000000";
            // An empty order ID is stored as the literal "No"; queries becomes the initial
            // Requests count for a new row.
            if (order.equals("")) order = "No"; int queries = 0;
            int countBill = countHistoryBill();
            result.isBlock = false; result.isBlockFull = false;

            // Looks the row up by encrypted IMEI; quoteText doubles single quotes so the value
            // stays inside the string literal. Only the first returned row is read.
            String sql = " select ID, Key1, IsBlock, IsBlockFull, IMEI, Country, Agent, IsSubscription, DeviceGUID, ChangeDevice from activates " +
                    " where (IMEI = '" + quoteText(IMEI) + "') ";
            ArbDbCursor ch = conActive.rawQuery(sql); int change = 0;
            if (!ch.isAfterLast()) {
                result.activeID = ch.getInt("ID");
                result.activeKey = ch.getStr("Key1");
                result.isBlock = ch.getBool("IsBlock");
                result.isBlockFull = ch.getBool("IsBlockFull");
                guid = ch.getGuid("DeviceGUID");
                ch.getStr("IMEI");
                change = ch.getInt("ChangeDevice");
                // Country, Agent and IsSubscription from the server overwrite local settings, each
                // with its own register write, and only when the value changed.
                if (!ArbDbSetting.displayCountry.equals(ch.getStr("Country"))) {
                    ArbDbSetting.displayCountry = ch.getStr("Country"); ArbDbSetting.writeRegister();
                }
                if (!ArbDbSetting.displayAgent.equals(ch.getStr("Agent"))) {
                    ArbDbSetting.displayAgent = ch.getStr("Agent"); ArbDbSetting.writeRegister();
                }
                if (ArbDbSetting.isSubscription != ch.getBool("IsSubscription")) {
                    ArbDbSetting.isSubscription = ch.getBool("IsSubscription"); ArbDbSetting.writeRegister();
                }
            }

            String sqlBills = "";
            boolean isBills = false;
            // With neither demo mode nor a stored key, the device is treated as blocked for this
            // run whatever IsBlock the server returned, and "google" goes into Bills; isBills also
            // makes the update branch write that column.
            if (ArbDbSecurity.isDemo() || !ArbDbSetting.keyRegister.equals("")) {
                sqlBills = "demo";
            } else {
                result.isBlock = true; sqlBills = "google"; isBills = true;
            }

            // A registered key moved to another device: count the change, up to 10 times
            if (isManuallyActive && result.activeID != 0
                    && !result.isBlockFull && !result.isBlock
                    && !result.activeKey.equals("")
                    && !guid.equals("00000000-0000-0000-0000-000000000000") && !guid.equals(ArbDbSetting.deviceGUID1)) {
                ArbDbGlobal.addMes(guid + "<>" + ArbDbSetting.deviceGUID1);
                // ChangeDevice counts device moves. At 10 or more the key is cleared for this
                // result, which later clears keyRegister, and the server row is left alone.
                // Example: with change 9 the row goes to 10 and takes this device's GUID; the next
                // move, at 10, is refused.
                if (change >= 10) {
                    result.activeKey = "";
                    ArbDbGlobal.showMes(R.string.mes_exceeded_number_allowed_activate);
                } else {
                    // Storing this device as DeviceGUID means returning on the same device no
                    // longer matches the condition above.
                    ArbDbStatement stChange = conActive.compileStatement("update activates set ChangeDevice = ChangeDevice + 1, DeviceGUID = ? where ID = ?");
                    stChange.bindGuid(1, ArbDbSetting.deviceGUID1);
                    stChange.bindInt(2, result.activeID);
                    stChange.executeUpdate();
                }
            }
            // No server row exists, so a new one is inserted with an empty key; a fresh
            // registration never yields an active key in the same call.
            if (result.activeID == 0) {
                result.activeKey = "";
                String host = "";
                // The connection's IP is stored in the Address column.
                host = conActive.getIP();

                // 25 columns and 25 placeholders; the bind indexes below must follow this column
                // order.
                String sql2 = "insert into activates (IMEI, IMEI2, AppID, Version, Date, Modify, OrderNumber, Key1, Notes, Name, Phone, Email, Address, Country, Requests, Agent, Customer, OrderID, IsBlock,  IndexBlock, BillCount, Bills, DeviceGUID, IsBlockFull, CountryRegister) " +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?,  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                ArbDbStatement stSQL = conActive.compileStatement(sql2);
                stSQL.bindStr(1, IMEI); // IMEI
                stSQL.bindStr(2, IMEI2); // IMEI2
                stSQL.bindStr(3, appID); // AppID

                stSQL.bindStr(4, version); // Version
                stSQL.bindDate(5, ArbSQLGlobal.getDateTimeNow()); // Date
                stSQL.bindDate(6, ArbSQLGlobal.getDateTimeNow()); // Modify
                // OrderNumber records "start" on insert and "update" on every later update.
                stSQL.bindStr(7, "start"); // OrderNumber

                stSQL.bindStr(8, result.activeKey); // Key1
                stSQL.bindStr(9, ""); // Notes
                stSQL.bindStr(10, name); // Name
                stSQL.bindStr(11, phone); // Phone

                stSQL.bindStr(12, email); // Email
                stSQL.bindStr(13, host); // Address
                stSQL.bindStr(14, ""); // Country
                stSQL.bindInt(15, queries); // Requests

                stSQL.bindStr(16, ""); // Agent
                stSQL.bindStr(17, ""); // Customer
                stSQL.bindStr(18, order); // OrderID

                stSQL.bindBool(19, result.isBlock); // IsBlock
                stSQL.bindInt(20, 0); // IndexBlock
                stSQL.bindInt(21, countBill); // BillCount
                stSQL.bindStr(22, sqlBills); // Bills

                stSQL.bindGuid(23, ArbDbSetting.deviceGUID1); // DeviceGUID
                stSQL.bindBool(24, false); // IsBlockFull
                stSQL.bindStr(25, ArbDbGlobal.getCountryRegister().toString()); // CountryRegister
                stSQL.executeInsert();

                if (isShowMes) ArbDbGlobal.showMes(R.string.meg_successfully_registered);
                // The new ID is read back with the same IMEI filter; 0 is the fallback when no row
                // is found.
                result.activeID = conActive.getValueInt("activates", "ID", "(IMEI = '" + quoteText(IMEI) + "')", 0);
            } else {
                String sql2 = "";
                // The SET list varies: IsBlock only when blocked, Bills only when isBills, and the
                // IndexBlock increment outside demo mode. Each fragment ends in a comma, and the
                // fixed Requests increment closes the list before WHERE.
                if (result.isBlock) {
                    sql2 = " update activates set" +
                            " AppID = ?, " +
                            " Modify = ?, " +
                            " Name = ?, " +
                            " Phone = ?, " +
                            " Email = ?, " +
                            " Version = ?, " +
                            " OrderID = ?, " +
                            " OrderNumber = ?, " +
                            " BillCount = ?, " +
                            " DeviceGUID = ?, " +
                            " IsBlock = ?, ";

                } else {
                    sql2 = " update activates set" +
                            " AppID = ?, " +
                            " Modify = ?, " +
                            " Name = ?, " +
                            " Phone = ?, " +
                            " Email = ?, " +
                            " Version = ?, " +
                            " OrderID = ?, " +
                            " OrderNumber = ?, " +
                            " BillCount = ?, " +
                            " DeviceGUID = ?, ";

                }
                if (isBills) sql2 += " Bills = ?, ";
                if (!ArbDbSecurity.isDemo()) sql2 += " IndexBlock = IndexBlock + 1, ";

                sql2 += " Requests = Requests + 1 " + " where ID = ? ";

                ArbDbStatement stSQL2 = conActive.compileStatement(sql2);
                stSQL2.bindStr(1, appID); stSQL2.bindDate(2, ArbSQLGlobal.getDateTimeNow());
                stSQL2.bindStr(3, name); stSQL2.bindStr(4, phone); stSQL2.bindStr(5, email);
                stSQL2.bindStr(6, version); stSQL2.bindStr(7, order); stSQL2.bindStr(8, "update");
                stSQL2.bindInt(9, countBill); stSQL2.bindGuid(10, ArbDbSetting.deviceGUID1);
                // Placeholders 1 to 10 are fixed; k then follows the optional ones in the order
                // they were appended, so the ID always binds last. Example: blocked with bills
                // gives IsBlock 11, Bills 12, ID 13; blocked without bills gives IsBlock 11, ID
                // 12; not blocked gives ID 11.
                int k = 10;
                if (result.isBlock) { k++; stSQL2.bindBool(k, result.isBlock); }
                if (isBills) { k++; stSQL2.bindStr(k, sqlBills); }
                k++; stSQL2.bindInt(k, result.activeID);
                stSQL2.executeUpdate();
            }
            // A usable key that differs from the stored one is saved together with the ID and
            // re-checked through ArbDbSecurity.chackKey. The same key with a different ID only
            // updates the ID.
            if (!result.isBlockFull && !result.isBlock && !result.activeKey.equals("")) {
                if (!result.activeKey.equals(ArbDbSetting.keyRegister)) {
                    ArbDbSetting.keyRegister = result.activeKey; ArbDbSetting.activityID = result.activeID;
                    ArbDbSetting.writeRegister(); ArbDbGlobal.addMes("Update Active: " + result.activeID);
                    ArbDbSecurity.chackKey(act);
                } else if (ArbDbSetting.activityID != result.activeID) {
                    ArbDbSetting.activityID = result.activeID; ArbDbSetting.writeRegister();
                    ArbDbGlobal.addMes("Update ID: " + result.activeID);
                }
            }
            // These three checks run in order and each may write settings. An empty key, a block
            // or a full block all clear keyRegister, and only a full block also calls
            // setBlockApp(true).
            if (result.activeKey.equals("")) {
                ArbDbSetting.keyRegister = ""; ArbDbSetting.writeRegister();
            }
            if (result.isBlock) {
                ArbDbSetting.keyRegister = ""; ArbDbSetting.activityID = 0; ArbDbSetting.writeRegister();
            }
            if (result.isBlockFull) {
                ArbDbSetting.keyRegister = ""; ArbDbSetting.activityID = 0; ArbDbSetting.writeRegister();
                ArbDbSecurity.setBlockApp(true);
            }
            ArbDbGlobal.addMes("Open Active: true");
        } catch (Exception e) {
            // Any failure is logged and reported as no contact; settings written before the
            // failure are kept.
            ArbDbGlobal.addError("DB055", e);
            result.isContact = false;
        }
        return result;
    }

    /**
     * Doubles each single quote for embedding in an SQL string literal; null becomes an empty
     * string.
     */
    private static String quoteText(String value){
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Uses the cached ArbDbGlobal.countHistoryBill unless it is 0, and then asks getCountBill; on
     * error it returns 0.
     */
    private int countHistoryBill(){
        int result = ArbDbGlobal.countHistoryBill;
        if (result == 0) {
            try {
                result = ArbDbGlobal.getCountBill();
            } catch (Exception e) {
                ArbDbGlobal.addError("DB055", e);
            }
        }
        return result;
    }

    /**
     * Set while a background check runs and cleared in finally, so a failed execute does not stop
     * the next check.
     */
    private boolean isChackBlockRun = false;

    /**
     * Returns at once while a check is running. Otherwise it starts a thread that calls execute
     * with messages off, so the caller does not wait on the network.
     */
    public void isChackBlock(final ArbDbStyleActivity act){
        try {
            if (isChackBlockRun) return; isChackBlockRun = true; ArbDbGlobal.addMes("Chack: OK");
            Thread th = new Thread() {
                public void run() {
                    try {
                        execute(act, false);
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB055", e);
                    } finally {
                        isChackBlockRun = false;
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB055", e);
        }
    }
}
