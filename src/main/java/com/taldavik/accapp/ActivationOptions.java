/*
 * Static state and code parsing for the activation tool. openConnectionWeb fills agentMain,
 * countryMain and isAdminAll from this device's settings; until a connection succeeds, it also
 * tries to open conExport and load the dealer list into itemsAgent. isSecurity gates the tool on
 * that connection. A stored activation code flows through getActiveWinBill, which strips prefixes
 * and keeps the leading hex digits, then HexToBinary, then billToBinaryWindows or
 * billToBinaryAndroid, which fall back to fixed bit strings for old codes. The result reaches
 * getActiveWin, whose flags getWinActiveText and getTypeApp turn into readable names.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the dealers' activation tool (ActivationActivity, SalesActiveReport): the connection
 * to the activation database, the dealer this device belongs to, and the reading of activation
 * codes. An activation code ("bill") is the hex form of 24 bits, in the order ActivationActivity
 * writes them: marker 1, daily, read only, accounting, POS, HR, manufacture, distributions,
 * subscriptions, EMR, shopping, delete final, modified bill, Android.
 */
public class ActivationOptions {

    /**
     * The activation database; null while it cannot be reached, and the tool's screens close.
     */
    public static ArbDbSQL conExport = null;
    /**
     * The vendor itself: sees every dealer and may change any activation.
     */
    public static boolean isAdminAll = false;
    /**
     * Dealer and country of this device, trimmed; refreshed on every openConnectionWeb call, even
     * when the connection already exists.
     */
    public static String agentMain = "";
    public static String countryMain = "";
    /**
     * Distinct non-empty dealers from the activates table, sorted by name; empty until the first
     * successful load.
     */
    public static String[] itemsAgent = new String[0];

    private static final String serverActive = "activation.example/activates";
    /**
     * The dealer name that sets isAdminAll when it matches agentMain.
     */
    private static final String agentAll = "Rami";
    /**
     * The app id whose activations are read as Windows licences rather than as Android apps.
     */
    private static final String appWindows = "com.taldavik.windows";

    private static final String Error000 = "ActivationOptions000";
    private static final String Error001 = "ActivationOptions001";
    private static final String Error002 = "ActivationOptions002";

    /**
     * One flag for each of bits 1 to 13 of an activation code, all false by default; bit 0, the
     * marker, has no field.
     */
    public static class ActiveWin {
        public boolean isDay, isReadOnly, isAccounting, isPOS, isHR, isManufacture, isDistributions,
                isSubscriptions, isEMR, isShopping, isDeleteFinal, isModifiedBill, isAndroid;
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Takes the dealer and country of this device from its own activation, then opens the
     * activation database once and reads the dealers it knows.
     */
    public static void openConnectionWeb(ArbDbStyleActivity act) {
        //--------------------------------------------------------------------------------------------
        agentMain = ArbDbSetting.displayAgent.trim();
        countryMain = ArbDbSetting.displayCountry.trim();
        isAdminAll = agentMain.equals(agentAll);
        // When already connected, only the dealer fields above are refreshed; the dealer list is
        // not reloaded.
        if (conExport != null) return;
        try {
            ArbSQLClass.TConnection con = new ArbSQLClass.TConnection(0);
            con.type = ArbSQLClass.TypeSQL.Web;
            con.server = serverActive;
            ArbDbSQL sql = new ArbDbSQL(act, con, false);
            sql.isMesError = false;
            // A failed open leaves conExport null, so the next call tries again.
            if (!sql.open()) {
                Global.addMes("Activation database: not open");
                return;
            }
            // Set before the dealer list is read, so a failing query is logged under Error000 but
            // keeps the connection and the previous itemsAgent.
            conExport = sql;
            reloadAgents();
        } catch (Exception ex) {
            Global.addError(Error000, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    private static void reloadAgents() throws Exception {
        //--------------------------------------------------------------------------------------------
        List<String> agents = new ArrayList<>();
        ArbDbCursor cursor = null;
        try {
            cursor = conExport.rawQuery(" select distinct Agent from activates where Agent <> '' order by Agent ");
            // Walks every row; an empty result leaves itemsAgent empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                agents.add(cursor.getStr("Agent"));
                cursor.moveToNext();
            }
        } finally {
            // Closed even when the query or a read fails; the exception still reaches
            // openConnectionWeb.
            if (cursor != null) cursor.close();
        }
        itemsAgent = agents.toArray(new String[0]);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The tool is open only on a dealer's device (a licensed one with a dealer) once the
     * activation database is reached.
     */
    public static boolean isSecurity(ArbDbStyleActivity act) {
        //--------------------------------------------------------------------------------------------
        if (ArbDbSecurity.isDemo() || agentMain.equals("")) return false;
        // Reached only on a licensed device with a dealer; the result is whether the database is
        // open after this attempt.
        openConnectionWeb(act);
        return conExport != null;
    }
    //------------------------------------------------------------------------------------------------
    public static String getAndroidText(String appID) {
        //--------------------------------------------------------------------------------------------
        return Global.getLang(getTypeApp(appID, "", false));
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The product of an activation as a language key: the app's name for Android, the licensed
     * modules for Windows.
     */
    public static String getTypeApp(String appID, String bills, boolean isShort) {
        //--------------------------------------------------------------------------------------------
        if (appID.equals(appWindows))
            return getWinActiveText(getActiveWin(billToBinaryWindows(bills)), isShort);

        // The text after the last dot picks the name, so an id ending in .waiter gives Waiter; an
        // id without a dot is matched whole, and an unmatched id is returned unchanged.
        switch (appID.substring(appID.lastIndexOf('.') + 1)) {
            case "accapp": return "Accounting";
            case "distribution": return "Distribution";
            case "waiter": return "Waiter";
            case "delivery": return "Delivery";
            case "pocket": return "Pocket";
            case "catalogue": return "Catalogue";
            case "part": return "Part";
            case "pos": return "POS";
            case "smartpos": return "Smart POS";
            case "business": return "Business";
            case "activation": return "Activation";
            case "simplified": return "Simplified";
            case "admin": return "Admin";
            case "customer": return "Customer";
            case "display": return "Display";
            default: return appID;
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The material that stands for an Android app in the dealer's bills: its Code is the app id.
     */
    public static String getAndroidGUID(String appID) {
        //--------------------------------------------------------------------------------------------
        return getMaterialGUID(appID);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The material that stands for a Windows licence: its Code is the licence's module code.
     */
    public static String getWinGUID(String code) {
        //--------------------------------------------------------------------------------------------
        return getMaterialGUID(code);
    }
    //------------------------------------------------------------------------------------------------
    private static String getMaterialGUID(String code) {
        //--------------------------------------------------------------------------------------------
        return Global.conSync().getValueGuid("Materials", "GUID", "Code = " + Conv.quotedStr_R(code));
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The module code of a stored Windows activation: without the "full_"/"V2_" prefixes and the
     * expiry date of a daily one.
     */
    public static String getActiveWinBill(String bill) {
        //--------------------------------------------------------------------------------------------
        String code = bill.replace("full_", "").replace("V2_", "");
        // Keeps at most six leading hex digits: V2_ABC123 gives ABC123, while old codes stop
        // early, so acc stays acc, full gives f and pos gives an empty string.
        int n = 0;
        while (n < code.length() && Character.digit(code.charAt(n), 16) >= 0 && n < 6) n++;
        return code.substring(0, n);
    }
    //------------------------------------------------------------------------------------------------
    public static String billToBinaryWindows(String bill) {
        //--------------------------------------------------------------------------------------------
        String binary = HexToBinary(getActiveWinBill(bill));
        // Only a six-digit code yields 24 bits (ABC123 gives 101010111100000100100011); anything
        // shorter is an old code, matched below against the whole bill.
        if (binary.length() == 24) return binary;
        // Codes from before the module bits: acc, pos, accpos and full.
        if (bill.equals("acc")) return "1001";
        if (bill.equals("pos")) return "10001";
        if (bill.equals("accpos") || bill.equals("full")) return "10011";
        // Any other old code is the marker alone, plus bit 1 (day) when the bill contains a
        // yyyy-mm-dd style date.
        return isDaily(bill) ? "11" : "1";
    }
    //------------------------------------------------------------------------------------------------
    public static String billToBinaryAndroid(String bill) {
        //--------------------------------------------------------------------------------------------
        String binary = HexToBinary(getActiveWinBill(bill));
        // The same 24-bit test as for Windows; the fallback below is 14 characters with bit 13
        // (isAndroid) set, and bit 1 set only for a dated bill.
        if (binary.length() == 24) return binary;
        // An Android code from before the module bits is the app itself, full or up to a date.
        return (isDaily(bill) ? "11" : "10") + "000000000001";
    }
    //------------------------------------------------------------------------------------------------
    private static boolean isDaily(String bill) {
        //--------------------------------------------------------------------------------------------
        return bill.matches(".*\\d{4}-\\d{2}-\\d{2}.*");
    }
    //------------------------------------------------------------------------------------------------
    public static String HexToBinary(String hex) {
        //--------------------------------------------------------------------------------------------
        try {
            // Parsed as a long, so up to 15 hex digits always fit; leading zeros dropped by
            // toBinaryString are restored by the padding (0F gives 00001111), and bad or empty
            // input returns an empty string.
            String binary = Long.toBinaryString(Long.parseLong(hex, 16));
            while (binary.length() < hex.length() * 4) binary = "0" + binary;
            return binary;
        } catch (Exception ex) {
            return "";
        }
    }
    //------------------------------------------------------------------------------------------------
    public static ActiveWin getActiveWin(String binary) {
        //--------------------------------------------------------------------------------------------
        ActiveWin win = new ActiveWin();
        // Short strings are right-padded with 0, so missing trailing bits read as off: 1001 from
        // an old acc code sets only isAccounting. A null string is logged under Error001 and all
        // flags stay false.
        try {
            while (binary.length() < 24) binary += "0";
            win.isDay = binary.charAt(1) == '1';
            win.isReadOnly = binary.charAt(2) == '1';
            win.isAccounting = binary.charAt(3) == '1';
            win.isPOS = binary.charAt(4) == '1';
            win.isHR = binary.charAt(5) == '1';
            win.isManufacture = binary.charAt(6) == '1';
            win.isDistributions = binary.charAt(7) == '1';
            win.isSubscriptions = binary.charAt(8) == '1';
            win.isEMR = binary.charAt(9) == '1';
            win.isShopping = binary.charAt(10) == '1';
            win.isDeleteFinal = binary.charAt(11) == '1';
            win.isModifiedBill = binary.charAt(12) == '1';
            win.isAndroid = binary.charAt(13) == '1';
        } catch (Exception ex) {
            Global.addError(Error001, ex);
        }
        return win;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The licensed modules, e.g. "Accounting, POS"; isShort gives "Acc+POS".
     */
    public static String getWinActiveText(ActiveWin win, boolean isShort) {
        //--------------------------------------------------------------------------------------------
        List<String> names = new ArrayList<>();
        try {
            // isDay, isDeleteFinal and isModifiedBill are never listed; POS reads the same in both
            // forms and is not translated.
            if (win.isReadOnly) names.add(isShort ? "RO" : Global.getLang("Read only"));
            if (win.isAccounting) names.add(isShort ? "Acc" : Global.getLang("Accounting"));
            if (win.isPOS) names.add("POS");
            if (win.isHR) names.add(isShort ? "HR" : Global.getLang(R.string.human_resources));
            if (win.isManufacture) names.add(isShort ? "Man" : Global.getLang("Manufacture"));
            if (win.isDistributions) names.add(isShort ? "Dist" : Global.getLang("Distributions"));
            if (win.isSubscriptions) names.add(isShort ? "Sub" : Global.getLang("Subscriptions"));
            if (win.isEMR) names.add(isShort ? "EMR" : Global.getLang(R.string.emr));
            if (win.isShopping) names.add(isShort ? "Shop" : Global.getLang("Shopping"));
            if (win.isAndroid) names.add(isShort ? "And" : Global.getLang(R.string.android));
        } catch (Exception ex) {
            Global.addError(Error002, ex);
        }
        // No flags set gives an empty string; if a language lookup fails, the names added before
        // it are still joined.
        return String.join(isShort ? "+" : ", ", names);
    }
}
