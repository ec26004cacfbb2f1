/*
 * Holds the app's settings as static fields and keeps them in two stores. The first store is a
 * SharedPreferences file named by getAppName: reloadRegister copies stored values into the fields,
 * and writeRegister copies every field back and commits. The second store is the Options table,
 * which keys each row by KeyName, UserGUID and SystemID. getStr and setStr reach it through the
 * settingHold array cache, which reloadMemorySetting fills and clearMemorySetting drops. Typed
 * getters and setters convert to and from text and then go through getStr or setStr, so every
 * database setting is stored as a string.
 */
package com.dalvevex.arbdatabase;

import android.content.SharedPreferences;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbdatabase.ArbDbClass.TypeSize;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbGlobal;

/**
 * Every member is static, so all callers in the process share one set of values and see each
 * other's changes at once.
 */
public class ArbDbSetting extends ArbDbStyleActivity {

    //keyRegister
    public static String keyRegister = "";
    /**
     * Read from the preference key "database" in reloadRegister.
     */
    public static String database1 = "Data;";
    public static int indexSelectDB = -1;
    public static String companyName = "";
    public static String companyInformation = "";
    public static String branchInformation = "";
    public static String branchDef = "00000000-0000-0000-0000-000000000000";
    public static String customerMes = "";
    public static String taxNumber = "";
    public static String customerRegister = "";
    public static String phoneRegister = "";
    public static String emailRegister = "";
    /**
     * Decides which user's Options rows reloadMemorySetting caches alongside the all-zero GUID
     * rows; clearMemorySetting resets it to the all-zero GUID.
     */
    public static String lastLoginUserGUID = "00000000-0000-0000-0000-000000000000";
    public static String parentCustomerDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    public static int numberMaxBox = 16;
    public static int versionLow = 0;
    public static int indexRunActivity = -1;
    public static String beginningDate = "";
    public static String closingDate = "";

    //keyPassword
    public static TypeSize typeSize = TypeSize.Small;
    public static String loginUser = "";
    public static String displayCountry = "";
    public static String displayAgent = "";
    public static String serverDB = "";
    public static String loginUserName = "";
    public static String loginUserPass = "";
    public static boolean isBuyingSubscription = false;
    public static String serialNumber1 = "";
    public static String deviceGUID1 = "00000000-0000-0000-0000-000000000000";
    public static String fingerprintGUID = "00000000-0000-0000-0000-000000000000";
    public static int activityID = 0;

    //settingSQL
    public static boolean isConsolidateNumberPOS = true;
    public static boolean isConsolidateNumDayPOS = true;
    public static boolean isConsolidateTypePOS = true;
    public static boolean isShowImagePOS = true;
    public static boolean isShowImageCard = true;
    public static boolean isSubscription = false;
    public static String mergeTime1 = "00:00";
    public static boolean isFormatNumSystem = true;
    public static boolean isThousandsCommas = false;
    public static double roundPrint = 0;
    public static int decimalNumberPrice = 2;
    public static int decimalNumberQty = 3;
    public static int showUnityCount = 3;
    public static int showMaxSearch = 100;

    public static String companyGUID = "8A17E273-2DB1-44A6-BEB7-66318D4F9A39";
    public static String screenLogoGUID = "00000000-0000-0000-0000-000000000000";
    public static int indexManufactureCast = 5;

    //settingPrivate
    private static String[][] settingHold = null;

    //---------------------------------------------------------------------------------------------------------------------------------------------
    public static String getAppName() {
        // The returned name is also the SharedPreferences file name, so each mode keeps its own
        // stored register. Business1 switches to a separate "Activation" file when
        // isActivationOptions is set. Every mode not listed falls into "Test".
        if (ArbDbTypeApp.modeApp == ModeApp.Account) return "Account";
        else if (ArbDbTypeApp.modeApp == ModeApp.Distribution) return "Distribution";
        else if (ArbDbTypeApp.modeApp == ModeApp.Waiter1) return "Waiter";
        else if (ArbDbTypeApp.modeApp == ModeApp.Delivery) return "Delivery";
        else if (ArbDbTypeApp.modeApp == ModeApp.Pocket) return "Pocket";
        else if (ArbDbTypeApp.modeApp == ModeApp.Catalogue) return "Catalogue";
        else if (ArbDbTypeApp.modeApp == ModeApp.Part) return "Part";
        else if (ArbDbTypeApp.modeApp == ModeApp.POS) return "Pos";
        else if (ArbDbTypeApp.modeApp == ModeApp.Business1) {
            if (ArbDbTypeApp.isActivationOptions) return "Activation";
            return "Business";
        } else if (ArbDbTypeApp.modeApp == ModeApp.Simplified) return "Simplified";
        else if (ArbDbTypeApp.modeApp == ModeApp.Admin1) return "Admin";
        else if (ArbDbTypeApp.modeApp == ModeApp.Customer) return "Customer";
        else if (ArbDbTypeApp.modeApp == ModeApp.Display) return "Display";
        else if (ArbDbTypeApp.modeApp == ModeApp.SmartPos) return "SmartPos";
        else return "Test";
    }

    public static boolean isAppOffline = false;

    /**
     * Before any stored value is read, the device size and the app mode set default values. Each
     * key then passes the current field as its default, so a key that was never written keeps that
     * value. An exception is logged as DB065, and the keys after the failing one keep their
     * earlier values.
     */
    public static void reloadRegister(ArbCompatActivity activity) {
        try {
            // These values are defaults taken from the device and mode; stored keys below override
            // them when present.
            if (ArbGlobal.isTab(activity)) typeSize = TypeSize.Medium;
            else typeSize = TypeSize.Small;

            ArbDbGlobal.addMes("---------------reloadRegister: " + ArbDbSetting.getAppName());
            ArbDbSetting.isAppOffline = ArbDbTypeApp.modeApp == ModeApp.Distribution;
            isAutoRotate = ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.Business1;

            // Mode 0 is Context.MODE_PRIVATE, and the file name changes with the app mode.
            SharedPreferences register = activity.getSharedPreferences(getAppName(), 0);
            keyRegister = register.getString("keyRegister", keyRegister);
            database1 = register.getString("database", database1);
            isStartHelp = register.getBoolean("isStartHelp", isStartHelp);
            indexSelectDB = register.getInt("indexSelectDB", indexSelectDB);
            loginUser = register.getString("login_user", loginUser);
            serverDB = register.getString("serverDB", serverDB);
            // Unlike most keys, these default to "" rather than the current field, so a missing
            // key clears any value set before the call.
            loginUserName = register.getString("loginUserName", "");
            loginUserPass = register.getString("loginUserPass", "");
            isAutoRotate = register.getBoolean("isAutoRotate", isAutoRotate);
            customerRegister = register.getString("customerRegister", customerRegister);
            phoneRegister = register.getString("phoneRegister", phoneRegister);
            emailRegister = register.getString("emailRegister", emailRegister);
            lastLoginUserGUID = register.getString("lastLoginUserGUID", lastLoginUserGUID);
            versionLow = register.getInt("versionLow", versionLow);
            isAppOffline = register.getBoolean("isAppOffline", isAppOffline);
            displayCountry = register.getString("displayCountry", "");
            isBuyingSubscription = register.getBoolean("isBuyingSubscription", isBuyingSubscription);
            isLogAutomaticallyDB = register.getBoolean("isLogAutomaticallyDB", isLogAutomaticallyDB);
            displayAgent = register.getString("displayAgent", "");
            isSubscription = register.getBoolean("isSubscription", isSubscription);
            indexRunActivity = register.getInt("indexRunActivity", indexRunActivity);
            documentSDCard = register.getString("documentSDCard", documentSDCard);
            documentExternal = register.getString("documentExternal", documentExternal);
            isTimeoutServerBig = register.getBoolean("isTimeoutServerBig", isTimeoutServerBig);
            isSyncAllUsers = register.getBoolean("isSyncAllUsers", isSyncAllUsers);
            serialNumber1 = register.getString("serialNumber", serialNumber1);
            deviceGUID1 = register.getString("deviceGUID", deviceGUID1);
            fingerprintGUID = register.getString("fingerprintGUID", fingerprintGUID);
            activityID = register.getInt("activityID", activityID);
            // The code maps the enum: stored 1 becomes Medium, and any value other than 0 or 1
            // becomes Large.
            setTypeSize(register.getInt("typeSize", getTypeSize()));
            isVerticalMain = register.getBoolean("isVerticalMain", isVerticalMain);
            // This counter lives in ArbDbGlobal but is stored here; setStartApp advances it and
            // writes it back.
            ArbDbGlobal.indexRunApp = register.getInt("indexRunApp", ArbDbGlobal.indexRunApp);
            isUseTransaction = register.getBoolean("isUseTransaction", isUseTransaction);

            isRunServerSQL = register.getBoolean("isRunServerSQL", isRunServerSQL);
            isRunServerHosts = register.getBoolean("isRunServerHosts", isRunServerHosts);
            isLoginUserAuto = register.getBoolean("isLoginUserAuto", isLoginUserAuto);
            isSyncOnlyLatest = register.getBoolean("isSyncOnlyLatest", isSyncOnlyLatest);
            versionCodeCheck = register.getInt("versionCodeCheck", versionCodeCheck);
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB065", ex);
        }
    }

    /**
     * Uses the global activity, so the setters below can persist without a context argument.
     */
    public static boolean writeRegister() {
        return writeRegister(ArbDbGlobal.activity);
    }

    /**
     * Rewrites every persisted field, not only the changed one, and returns the commit result, or
     * false after logging DB066.
     */
    public static boolean writeRegister(ArbCompatActivity activity) {
        try {
            SharedPreferences register = activity.getSharedPreferences(getAppName(), 0);
            SharedPreferences.Editor edit = register.edit();

            edit.putString("keyRegister", keyRegister);
            edit.putBoolean("isStartHelp", isStartHelp);
            edit.putInt("indexSelectDB", indexSelectDB);
            edit.putString("login_user", loginUser);
            edit.putString("serverDB", serverDB);
            edit.putString("loginUserName", loginUserName);
            edit.putString("loginUserPass", loginUserPass);
            edit.putBoolean("isAutoRotate", isAutoRotate);
            edit.putString("customerRegister", customerRegister);
            edit.putString("phoneRegister", phoneRegister);
            edit.putString("emailRegister", emailRegister);
            edit.putString("lastLoginUserGUID", lastLoginUserGUID);
            edit.putInt("versionLow", versionLow);
            edit.putBoolean("isAppOffline", isAppOffline);
            edit.putString("displayCountry", displayCountry);
            edit.putBoolean("isBuyingSubscription", isBuyingSubscription);
            edit.putBoolean("isLogAutomaticallyDB", isLogAutomaticallyDB);
            edit.putString("displayAgent", displayAgent);
            edit.putBoolean("isSubscription", isSubscription);
            edit.putInt("indexRunActivity", indexRunActivity);
            edit.putString("documentSDCard", documentSDCard);
            edit.putString("documentExternal", documentExternal);
            edit.putBoolean("isTimeoutServerBig", isTimeoutServerBig);
            edit.putBoolean("isSyncAllUsers", isSyncAllUsers);
            edit.putString("serialNumber", serialNumber1);
            edit.putString("deviceGUID", deviceGUID1);
            edit.putString("fingerprintGUID", fingerprintGUID);
            edit.putInt("activityID", activityID);
            edit.putInt("typeSize", getTypeSize());
            edit.putBoolean("isVerticalMain", isVerticalMain);
            edit.putInt("indexRunApp", ArbDbGlobal.indexRunApp);
            edit.putBoolean("isUseTransaction", isUseTransaction);

            edit.putBoolean("isRunServerSQL", isRunServerSQL);
            edit.putBoolean("isRunServerHosts", isRunServerHosts);
            edit.putBoolean("isLoginUserAuto", isLoginUserAuto);
            edit.putBoolean("isSyncOnlyLatest", isSyncOnlyLatest);
            edit.putInt("versionCodeCheck", versionCodeCheck);

            // commit writes synchronously and reports success, so callers get a real result
            // instead of a queued write.
            return edit.commit();
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB066", ex);
            return false;
        }
    }

    /**
     * Inverse of setTypeSize: Small is 0, Medium is 1, and anything else is 2.
     */
    private static int getTypeSize() {
        if (typeSize == TypeSize.Small) return 0;
        else if (typeSize == TypeSize.Medium) return 1;
        else return 2;
    }

    /**
     * Any code other than 0 or 1, including negative or unknown values, falls back to Large.
     */
    private static void setTypeSize(int value) {
        if (value == 0) typeSize = TypeSize.Small;
        else if (value == 1) typeSize = TypeSize.Medium;
        else typeSize = TypeSize.Large;
    }

    public static void setIsLogAutomaticallyDB(boolean value) {
        // Returns early when the value is unchanged, which avoids rewriting the whole register.
        if (isLogAutomaticallyDB == value) return;
        isLogAutomaticallyDB = value;
        writeRegister();
    }

    public static boolean isLogAutomaticallyDB = false;

    public static String getUser(String user_def) {
        // An empty stored login means no user is remembered, so the caller's default is used.
        if (loginUser.equals("")) return user_def;
        return loginUser;
    }

    /**
     * Writes even when the value is unchanged, unlike the index and log setters.
     */
    public static void setUser(String value) {
        loginUser = value;
        writeRegister();
    }

    public static void setIndexRunActivity(int index) {
        // Same skip-if-unchanged rule as setIsLogAutomaticallyDB.
        if (indexRunActivity == index) return;
        indexRunActivity = index;
        writeRegister();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static String screenInformation() {
        // Precedence is customerMes, then companyInformation, then the translated "Hello".
        if (!customerMes.equals("")) return customerMes;
        if (!companyInformation.equals("")) return companyInformation;
        return ArbDbGlobal.getLang("Hello");
    }

    public static String companyInformation() {
        // Falls back only to the translated greeting; customerMes is not consulted here.
        if (companyInformation.equals("")) return ArbDbGlobal.getLang("Hello");
        return companyInformation;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isUserStatus = false;

    public static boolean isUserStatus() {
        try {
            // MSSQL connections always report false whatever the flag holds; if getTypeCon throws,
            // DB108 is logged and the result is false.
            if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) return false;
            return isUserStatus;
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB108", ex);
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static boolean checkMaterialOnline() {
        // Three gates must pass first: online, automatic warehouse checks on, and the user is not
        // store user 0. Then any one of the four display or warning flags gives true. Example:
        // online, isMatWarehouseAuto true and only isMatWarehouseWarning true gives true.
        if (ArbDbGlobal.isConOffline1) return false;
        if (!ArbDbSetting.isMatWarehouseAuto) return false;
        if (ArbDbGlobal.isStoreUser0) return false;

        if (ArbDbSetting.isShowQty) return true;
        if (ArbDbSetting.isMatWarehouseHide) return true;
        if (ArbDbSetting.isMatWarehouseWarning) return true;
        if (ArbDbSetting.isMatWarehouseAllow) return true;
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static String getStr(String keyName, String def_value) {
        // Resolves the user through getUserGUID, so a set hostGUID takes priority over the
        // logged-in user.
        return getStr(keyName, def_value, getUserGUID());
    }

    /**
     * On MSSQL the value is upper-cased, matching setGUID, so stored and compared GUID text have
     * the same case on that server type.
     */
    public static String getGUID(String keyName, String def_value, String userGUID) {
        String key1 = getStr(keyName, def_value, userGUID);
        if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) return key1.toUpperCase();
        return key1;
    }

    public static String getGUID(String keyName, String def_value) {
        String key1 = getStr(keyName, def_value, getUserGUID());
        if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) return key1.toUpperCase();
        return key1;
    }

    /**
     * After this runs, getStr goes straight to the database and setMemorySetting does nothing
     * until reloadMemorySetting builds a new cache.
     */
    public static void clearMemorySetting() {
        try {
            ArbDbGlobal.addMes("clearMemorySetting");
            lastLoginUserGUID = "00000000-0000-0000-0000-000000000000";
            settingHold = null;
            indexLangDB = 0;
            indexLangUser = 0;
            indexLangPrinter = 0;
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB075", ex);
        }
    }

    /**
     * Call this after lastLoginUserGUID is set, because the query picks that user's rows plus the
     * all-zero GUID rows. Rows with a non-empty SystemID are loaded too, but every lookup requires
     * an empty SystemID, so those rows never match. Errors are logged as DB080.
     */
    public static void reloadMemorySetting() {
        try {
            ArbDbGlobal.addMes("reloadMemorySetting");
            // Single quotes are doubled so that a quote inside the GUID stays inside the SQL
            // string literal.
            String cmdSQL = " select KeyName, Name, UserGUID, SystemID from Options where (UserGUID = '00000000-0000-0000-0000-000000000000') or (UserGUID = '" + lastLoginUserGUID.replace("'", "''") + "')";
            ArbDbCursor cursor = null;

            try {
                cursor = ArbDbGlobal.con().rawQuery(cmdSQL);
                int countRow = cursor.getCountRow();
                ArbDbGlobal.addMes("count Setting: " + Integer.toString(countRow));
                // spare rows keep room for settings added later in memory
                settingHold = new String[countRow + 500][4];

                cursor.moveToFirst();
                // Starts at -1 so the pre-increment puts the first row at index 0.
                int i = -1;
                while (!cursor.isAfterLast()) {
                    i++;
                    settingHold[i][0] = cursor.getStr("KeyName");
                    settingHold[i][1] = cursor.getStr("Name");
                    settingHold[i][2] = cursor.getGuid("UserGUID");
                    settingHold[i][3] = cursor.getStr("SystemID");
                    cursor.moveToNext();
                }
                // Moves past the last filled row. With 20 rows the array holds 520 slots, and
                // slots 20 to 519 are blanked. With no rows, i goes from -1 to 0 and all 500 slots
                // are blanked.
                i++;
                for (; i < settingHold.length; i++) {
                    // Blank slots hold empty strings rather than nulls, so the equals calls in the
                    // lookups can compare them.
                    settingHold[i][0] = "";
                    settingHold[i][1] = "";
                    settingHold[i][2] = "00000000-0000-0000-0000-000000000000";
                    settingHold[i][3] = "";
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB080", ex);
        }
    }

    /**
     * Updates the first slot that matches the key, the user and an empty SystemID. Otherwise it
     * takes the first free slot. If every slot is in use the value is not cached, and later reads
     * query the database instead.
     */
    public static void setMemorySetting(String keyName, String value, String userGUID) {
        try {
            if (settingHold == null) return;
            for (int i = 0; i < settingHold.length; i++) {
                if (settingHold[i][0].equals(keyName) && settingHold[i][2].equals(userGUID) && settingHold[i][3].equals("")) {
                    settingHold[i][1] = value;
                    return;
                }
            }

            for (int i = 0; i < settingHold.length; i++) {
                if (settingHold[i][0].equals("")) {
                    settingHold[i][0] = keyName;
                    settingHold[i][1] = value;
                    settingHold[i][2] = userGUID;
                    settingHold[i][3] = "";
                    return;
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB080", ex);
        }
    }

    public static String getUserGUID() {
        // A host GUID other than the all-zero GUID replaces the logged-in user for every per-user
        // setting.
        if (!ArbDbGlobal.hostGUID.equals("00000000-0000-0000-0000-000000000000")) return ArbDbGlobal.hostGUID;
        return ArbDbGlobal.userGUID;
    }

    public static String getStr(String keyName, String def_value, String userGuid) {
        return getStr(ArbDbGlobal.con(), keyName, def_value, userGuid);
    }

    /**
     * Same text as getStr; no date parsing or formatting happens here.
     */
    public static String getDate(String keyName, String def_value, String userGuid) {
        return getStr(keyName, def_value, userGuid);
    }

    public static String getStr(ArbDbSQL sql, String keyName, String def_value, String userGuid) {
        return getStr(sql, keyName, def_value, userGuid, true);
    }

    /**
     * Looks in the cache first, but only when isMemory is true. On a miss it queries Options and
     * caches the value it finds. When no row exists for a user other than the all-zero GUID, it
     * inserts def_value and caches it. For the all-zero GUID nothing is inserted, so each later
     * call queries again and returns def_value. Any failure returns def_value.
     */
    public static String getStr(ArbDbSQL sql, String keyName, String def_value, String userGuid, boolean isMemory) {
        try {
            if (settingHold != null && isMemory) {
                for (int i = 0; i < settingHold.length; i++) {
                    // A match needs all three parts: the key, the user, and an empty SystemID.
                    if (settingHold[i][0].equals(keyName) && settingHold[i][2].equals(userGuid) && settingHold[i][3].equals(""))
                        return settingHold[i][1];
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB144", ex);
        }

        try {
            ArbDbCursor cursor = null;
            try {
                // The same quote doubling protects keyName and userGuid inside the literals.
                cursor = sql.rawQuery(" select Name from Options  where KeyName = '" + keyName.replace("'", "''") + "' and UserGUID = '" + userGuid.replace("'", "''") + "' and SystemID = ''");
                cursor.moveToFirst();
                // When duplicate rows exist, the first row the cursor returns wins.
                if (!cursor.isAfterLast()) {
                    String value = cursor.getStr("Name");
                    setMemorySetting(keyName, value, userGuid);
                    return value;
                }
                // a missing per-user setting is stored with its default value
                if (!userGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    // Values are bound as parameters, and each inserted row gets a fresh GUID.
                    ArbDbStatement statement = sql.compileStatement(" insert into Options (GUID, KeyName, Name, UserGUID, SystemID) values  (?, ?, ?, ?, ?)");
                    statement.bindGuid(1, ArbDbGlobal.newGuid());
                    statement.bindStr(2, keyName);
                    statement.bindStr(3, def_value);
                    statement.bindGuid(4, userGuid);
                    statement.bindStr(5, "");
                    statement.executeInsert();
                    setMemorySetting(keyName, def_value, userGuid);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB141", ex);
        }
        // Reached when a row was missing or after any logged error.
        return def_value;
    }

    public static int getInt(String keyName, int def_value) {
        return getInt(keyName, def_value, getUserGUID());
    }

    public static int getInt(String keyName, int def_value, String userGuid) {
        // The default is turned into text so it can be stored if missing. Example: getInt("k", 5,
        // user) with no row stores "5" and then parses that text with ArbConvert.StrToInt.
        return ArbConvert.StrToInt(getStr(keyName, Integer.toString(def_value), userGuid));
    }

    public static double getDouble(String keyName, double def_value) {
        return getDouble(keyName, def_value, getUserGUID());
    }

    public static double getDouble(String keyName, double def_value, String userGuid) {
        // Double.toString gives text such as "2.0" for a default of 2, and that text is what a new
        // row stores.
        return ArbConvert.StrToDouble(getStr(keyName, Double.toString(def_value), userGuid));
    }

    public static Boolean getBool(String keyName, Boolean def_value) {
        return getBool(keyName, def_value, getUserGUID());
    }

    public static Boolean getBool(String keyName, Boolean def_value, String userGuid) {
        // def_value is unboxed for Boolean.toString, so it must not be null; the stored text is
        // "true" or "false".
        return ArbConvert.StrToBool(getStr(keyName, Boolean.toString(def_value), userGuid));
    }

    public static void setStr(String keyName, String value) {
        setStr(keyName, value, getUserGUID());
    }

    public static void setGUID(String keyName, String value, String userGUID) {
        // Upper-casing on MSSQL matches what getGUID returns on that server type.
        if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) setStr(keyName, value.toUpperCase(), userGUID);
        else setStr(keyName, value, userGUID);
    }

    public static void setGUID(String keyName, String value) {
        if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) setStr(keyName, value.toUpperCase(), getUserGUID());
        else setStr(keyName, value, getUserGUID());
    }

    /**
     * When the cached value already equals value, it returns without touching the database.
     * Otherwise it updates the cache and then writes the row. If there is no cache or no cached
     * entry, it always writes.
     */
    public static void setStr(String keyName, String value, String userGUID) {
        try {
            if (settingHold != null) {
                for (int i = 0; i < settingHold.length; i++) {
                    if (settingHold[i][0].equals(keyName) && settingHold[i][2].equals(userGUID) && settingHold[i][3].equals("")) {
                        // This early return is the only thing that skips the database write; a
                        // value that was not cached always reaches the database.
                        if (settingHold[i][1].equals(value)) return;
                        settingHold[i][1] = value;
                    }
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB155", ex);
        }
        setStr(ArbDbGlobal.con(), keyName, value, userGUID);
    }

    public static void setDate(String keyName, String value, String userGUID) {
        setStr(keyName, value, userGUID);
    }

    /**
     * Deletes and then inserts, so after success one row holds this key and user with an empty
     * SystemID. The cache update comes last, so a failed insert leaves the cache unchanged at this
     * step. Errors are logged as DB156.
     */
    public static void setStr(ArbDbSQL sql, String keyName, String value, String userGUID) {
        try {
            sql.execSQL(" delete from Options where KeyName = '" + keyName.replace("'", "''") + "' and UserGUID = '" + userGUID.replace("'", "''") + "' and SystemID = '' ");
            ArbDbStatement statement = sql.compileStatement(" insert into Options (GUID, KeyName, Name, UserGUID, SystemID) values  (?, ?, ?, ?, ?)");
            statement.bindGuid(1, ArbDbGlobal.newGuid());
            statement.bindStr(2, keyName);
            statement.bindStr(3, value);
            statement.bindGuid(4, userGUID);
            statement.bindStr(5, "");
            statement.executeInsert();
            setMemorySetting(keyName, value, userGUID);
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB156", ex);
        }
    }

    public static void setInt(String keyName, int value) {
        setInt(keyName, value, getUserGUID());
    }

    public static void setInt(String keyName, int value, String userGUID) {
        setStr(keyName, Integer.toString(value), userGUID);
    }

    public static void setDouble(String keyName, double value) {
        setDouble(keyName, value, getUserGUID());
    }

    public static void setDouble(String keyName, double value, String userGUID) {
        setStr(keyName, Double.toString(value), userGUID);
    }

    public static void setBool(String keyName, Boolean value) {
        setBool(keyName, value, getUserGUID());
    }

    public static void setBool(String keyName, Boolean value, String userGUID) {
        setStr(keyName, Boolean.toString(value), userGUID);
    }

    public static void setVersion(String value) {
        // Version values are stored under the all-zero GUID rather than the current user.
        setStr("Version", value, "00000000-0000-0000-0000-000000000000");
    }

    public static void setVersionCode(int value) {
        setInt("VersionCode", value, "00000000-0000-0000-0000-000000000000");
    }

    /**
     * Returns three strings in this order: Version, VersionCode, VersionMini.
     */
    public static String[] getVersion(ArbDbSQL sql) {
        return getVersion(sql, "Options");
    }


    /**
     * Reads the database directly and bypasses the cache. Each slot stays "" when its key is
     * absent or when the Options table does not exist. If a query on another table fails, it
     * retries once on Options; a failure on Options is logged as DB108.
     */
    public static String[] getVersion(ArbDbSQL sql, String tableName) {
        String[] value = new String[3];
        int i;

        for (i = 0; i < 3; i++) value[i] = "";
        try {

            if (!sql.checkOptionsExists()) return value;
            String cmdSQL = " select Name, KeyName from " + tableName + " where (KeyName = 'Version') or (KeyName = 'VersionCode') or (KeyName = 'VersionMini')";
            ArbDbCursor cursor = null;
            try {
                cursor = sql.rawQuery(cmdSQL);

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String key = cursor.getStr("KeyName");
                    // When a key has several rows, the last one returned overwrites the earlier
                    // ones.
                    if (key.equals("Version")) value[0] = cursor.getStr("Name");
                    if (key.equals("VersionCode")) value[1] = cursor.getStr("Name");
                    if (key.equals("VersionMini")) value[2] = cursor.getStr("Name");
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            if (!tableName.equals("Options")) return getVersion(sql, "Options");
            else ArbDbGlobal.addError("DB108", ex);
        }
        return value;
    }

    public static boolean isStartDemo() {
        // Defaults to true until setStartDemo stores false. Because the user is the all-zero GUID,
        // a missing row is never inserted, so each call queries again until then.
        return getBool("isStartDemo", true, "00000000-0000-0000-0000-000000000000");
    }

    public static void setStartDemo() {
        setBool("isStartDemo", false, "00000000-0000-0000-0000-000000000000");
    }

    public static String getBackupAutoDate() {
        return getStr("backupAutoDate", "", "00000000-0000-0000-0000-000000000000");
    }

    public static void setBackupAutoDate(String value) {
        setStr("backupAutoDate", value, "00000000-0000-0000-0000-000000000000");
    }

    /**
     * Counts app starts and wraps to 10 once the count passes one million. Example: 1000000
     * becomes 1000001, which is then set to 10. The counter is persisted right away.
     */
    public static int setStartApp() {
        ArbDbGlobal.indexRunApp++;
        if (ArbDbGlobal.indexRunApp > 1000000) ArbDbGlobal.indexRunApp = 10;
        ArbDbGlobal.addMes("--indexRunApp" + ArbDbGlobal.indexRunApp);
        writeRegister();
        return ArbDbGlobal.indexRunApp;
    }

    public static boolean isDemoDB() {
        // Only Account and POS modes can report a demo database; other modes return false without
        // querying.
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.POS) return false;
        return getBool("isDemoDB", false, "00000000-0000-0000-0000-000000000000");
    }

    public static void setDemoDB(boolean flag) {
        setBool("isDemoDB", flag, "00000000-0000-0000-0000-000000000000");
    }

    /**
     * Clears the help flag in the field and in preferences together.
     */
    public static void setStartHelp() {
        isStartHelp = false;
        writeRegister();
    }

    /**
     * Returns true once for each new value and records it. Example: stored 0 and value 3 stores 3
     * and returns true; a second call with 3 returns false.
     */
    public static boolean checkIndexCorrect(int value) {
        int indexCorrect = getInt("IndexCorrect", 0, "00000000-0000-0000-0000-000000000000");
        if (indexCorrect != value) {
            setInt("IndexCorrect", value, "00000000-0000-0000-0000-000000000000");
            return true;
        }
        return false;
    }

    //AccSetting
    public static boolean isStartHelp = true;

    public static boolean isVerticalMain = false;
    public static boolean isDriveBackup = false;
    public static boolean isMemoryBackup = false;
    public static boolean isOneBackup = false;
    public static int partPosType = 1;

    public static String documentSDCard() {
        // When memory backup is off, the stored path is hidden and "" is returned.
        if (!isMemoryBackup) return "";
        return documentSDCard;
    }

    public static String documentSDCard = "";
    public static String documentExternal = "";
    public static boolean isDeveloperChangeFact = false;
    public static boolean isFileMangerOut2;
    public static int indexPriceScreen = 6;
    public static double roundPriceMaterialPos = 0;
    public static boolean isExchangeMaterialsPOS = false;
    public static boolean isUseRightLang = false;
    public static boolean isPrintQrInvoiceOffline = true;
    public static boolean isRunServerSQL = false;
    public static boolean isRunServerHosts = false;
    public static boolean isTimeoutServerBig = false;
    public static boolean isSyncAllUsers = false;
    public static boolean isLoginUserAuto = false;

    public static boolean isUseBranchNamePrint = false;
    public static boolean isPrintCustBranch = false;
    public static boolean isCheckBeforeSavingBill = true;
    public static boolean isUseDateSA = false;

    public static int versionCodeCheck = 0;
    public static boolean isConsolidateNumberAcc = false;
    public static boolean isNewAfterAdd = true;
    public static boolean isNewAfterModified = true;
    public static boolean isNewAfterPrint = true;
    public static boolean isSyncStartup2 = true;
    public static boolean isSyncOnlyLatest = true;

    public static boolean isActiveDeleteFinal() {
        // Both the database flag and the purchased-app flag must be true.
        if (!isDeleteFinalDB) return false;
        return ArbDbSecurity.buyApp.isDeleteFinal;
    }
    public static boolean isDeleteFinalDB = false;

    public static boolean isActiveModifiedBill() {
        // Same two-flag rule as isActiveDeleteFinal, using the modified-bill options.
        if (!isModifiedBillDB) return false;
        return ArbDbSecurity.buyApp.isModifiedBill;
    }
    public static boolean isModifiedBillDB = false;

    public static boolean isFileMangerOut() {
        return true;
    }

    //DetailsInvoice
    public static boolean isMatWarehouseAuto = false;
    public static boolean isMatWarehouseHide = false;
    public static boolean isMatWarehouseWarning = false;
    public static boolean isMatWarehouseAllow = false;
    public static boolean isMatNegativeWarning = false;
    public static boolean isMatMinimumWarning = false;
    public static boolean isMatMaximumWarning = false;
    public static boolean isMatOrderWarning = false;
    public static boolean isShowQty = false;

    /**
     * Needs isShowQty and isMatWarehouseAuto. Store user 0 then gets true even offline; any other
     * user needs an online connection. checkMaterialOnline treats store user 0 the opposite way.
     */
    public static boolean isShowQty() {
        if (!isShowQty) return false;
        if (!isMatWarehouseAuto) return false;
        if (ArbDbGlobal.isStoreUser0) return true;
        return !ArbDbGlobal.isConOffline1;
    }

    public static boolean isCostByCostCenter = true;
    public static boolean isCostByWarehouse = false;
    public static boolean isForceCostCustAuto = false;

    public static boolean isPartCurrency() {
        // The method shares its name with the field below. It returns the field only in Account,
        // Business1 or Admin1 mode and only outside demo.
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.Business1 && ArbDbTypeApp.modeApp != ModeApp.Admin1) return false;
        return isPartCurrency && !ArbDbSecurity.isDemo();
    }

    public static boolean isPartCurrency = false;

    public static boolean isPartCost() {
        // Same mode and demo gate as isPartCurrency, applied to the cost-center flag.
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.Business1 && ArbDbTypeApp.modeApp != ModeApp.Admin1) return false;
        return isPartCostCenter && !ArbDbSecurity.isDemo();
    }

    public static boolean isPartCostCenter = false;

    public static boolean isPartHR() {
        // HR is limited to Account and Business1, without Admin1.
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.Business1) return false;
        return isPartHR && !ArbDbSecurity.isDemo();
    }

    public static boolean isPartHR = false;

    public static boolean isPartEMR() {
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.Business1) return false;
        return isPartEMR && !ArbDbSecurity.isDemo();
    }

    public static boolean isPartEMR = false;

    public static boolean isPartPos() {
        // Unlike the other part checks, there is no demo check here.
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.POS) return false;
        return isPartPos;
    }

    public static boolean isPartPos = true;

    public static boolean isPartAppointments() {
        // Allowed in Account, Business1 and POS, outside demo.
        if (ArbDbTypeApp.modeApp != ModeApp.Account && ArbDbTypeApp.modeApp != ModeApp.Business1 && ArbDbTypeApp.modeApp != ModeApp.POS) return false;
        return isPartAppointments && !ArbDbSecurity.isDemo();
    }

    public static boolean isPartAppointments = false;

    /**
     * Updates the field and the stored value under the all-zero GUID in one call.
     */
    public static void setPartPosType1(int value) {
        partPosType = value;
        setInt("partPosType", value, "00000000-0000-0000-0000-000000000000");
    }

    public static boolean isPosRestaurant() {
        // Type 1 is the only value counted as restaurant; any other value gives false.
        return partPosType == 1;
    }

    public static boolean isPrintOrdersServer = true;
    public static boolean isPrintBillServer = false;
    public static boolean isPrintBarcodeInvoice = false;
    public static boolean isUsePriceDistribution = false;
    public static boolean isUseDateReportServer = true;

    public static boolean isUseDateReportWin() {
        // Non-MSSQL connections always give false; on MSSQL the stored flag decides.
        if (ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL) return false;
        return isUseDateReportServer;
    }

    public static boolean isSyncFast = true;
    public static boolean isAlignRightAuto = true;
    public static boolean isAutoRotate = true;
    public static boolean isAutoSizeImage = true;
    public static boolean isIconDelete = true;
    public static boolean isShowCode = true;
    public static boolean isShowBillNumber = true;
    public static boolean isShowBillDayNum = true;

    public static boolean isSyncStartup() {
        // Needs the global sync flag, a main connection that is not SQLite2, and a sync master
        // connection.
        if (!ArbDbGlobal.isSyncStartup) return false;
        if (ArbDbGlobal.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2) return false;
        return ArbDbGlobal.conSyncMaster() != null;
    }

    public static boolean isSyncStartup2() {
        // Adds two more conditions to isSyncStartup: an application build and a current connection
        // that is not SQLite2. The global flag check repeats the one inside isSyncStartup.
        if (!isSyncStartup()) return false;
        if (!ArbDbGlobal.isApplication1()) return false;
        if (!ArbDbGlobal.isSyncStartup) return false;
        return ArbDbGlobal.getTypeCon() != ArbSQLClass.TypeSQL.SQLite2;
    }

    public static boolean isReportCenter = true;
    public static int portSQL = 3309;
    public static int portHosts = 2528;

    public static int getPortAppDef() {
        // Returns fixed numbers that match the defaults of portHosts and portSQL, so changing
        // those fields does not change this result.
        if (ArbDbTypeApp.modeApp == ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ModeApp.Delivery || ArbDbTypeApp.modeApp == ModeApp.Catalogue || ArbDbTypeApp.modeApp == ModeApp.Display || ArbDbTypeApp.modeApp == ModeApp.Customer || ArbDbTypeApp.modeApp == ModeApp.Part) return 2528;
        return 3309;
    }

    public static int indexCustScreen = 0;
    public static boolean isKeepScreen = true;

    public static void setDelete(String keyName) {
        // Targets the current connection and the user chosen by getUserGUID.
        setDelete(ArbDbGlobal.con(), keyName, getUserGUID());
    }

    /**
     * Deletes the database row and then frees the first matching cache slot by blanking its
     * KeyName, so setMemorySetting can reuse it. Each step logs its own error, and a failed delete
     * still clears the cache.
     */
    public static void setDelete(ArbDbSQL sql, String keyName, String userGUID) {
        try {
            sql.execute(" delete from Options where KeyName = '" + keyName.replace("'", "''") + "' and UserGUID = '" + userGUID.replace("'", "''") + "' and SystemID = '' ");
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB156", ex);
        }

        try {
            if (ArbDbSetting.settingHold != null) {
                for (int i = 0; i < ArbDbSetting.settingHold.length; i++) {
                    if (ArbDbSetting.settingHold[i][0].equals(keyName) && ArbDbSetting.settingHold[i][2].equals(userGUID) && ArbDbSetting.settingHold[i][3].equals("")) {
                        ArbDbSetting.settingHold[i][0] = "";
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB155", ex);
        }
    }

    public static boolean isShowCodeCard = true;
    public static boolean isUseTransaction = true;
    public static boolean isShowPosPatternsTitle = true;
    public static boolean isShowCodeCust = true;
    public static boolean isShowLatinName = false;
    public static boolean isUseLatinName = false;

    public static int showUnityCount() {
        // Demo Business1 is limited to one unit whatever the stored count is.
        if (ArbDbTypeApp.modeApp == ModeApp.Business1 && ArbDbSecurity.isDemo()) return 1;
        return showUnityCount;
    }

    public static boolean isIncludeQtyBalancePOS = true;
    public static boolean isUsePartialTranslations = false;
    public static boolean isShowBalanceMainAccount = false;
    public static boolean isShowProcesses = false;
    public static boolean isShowIcon = true;
    public static boolean isShareWhatsapp = false;
    public static boolean isLogoBig = false;
    public static int indexPrintQrType = 3;
    public static int styleIndex = 1;
    public static int styleIndexOld = 0;

    public static boolean isLockFiscalYear = false;
    public static boolean isAllowPhoneRepeat = false;
    public static boolean isAllowNamesRepeat = false;

    ///////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static int indexLangDB = 0;
    public static int indexLangUser = 0;
    public static int indexLangPrinter = 0;
    public static boolean startLangDB = true;

    /**
     * Stores only the database language index and marks startLangDB false, both under the all-zero
     * GUID; the user and printer indexes are not saved here.
     */
    public static void saveLanguage() {
        setInt("indexLangDB", indexLangDB, "00000000-0000-0000-0000-000000000000");
        setBool("startLangDB", false, "00000000-0000-0000-0000-000000000000");
    }
}
