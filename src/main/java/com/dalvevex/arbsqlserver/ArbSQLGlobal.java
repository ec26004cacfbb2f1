/*
 * Static helpers shared by the SQL layer. SQL text and errors go to the message and error logs
 * inherited from ArbGlobal. The class also decrypts stored connection passwords, makes upper-case
 * GUIDs and current-date strings, and doubles single quotes for SQL literals (it's becomes it''s).
 * It shows toasts from any thread and forwards the tax calculation to ArbDbGlobal. GUIDs and dates
 * use Locale.US, so their text keeps Western digits and the same letters whatever the device
 * language is.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbstandard.ArbAES;
import com.dalvevex.arbstandard.ArbGlobal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * SQL-side globals: the shared message and error logs (inherited from ArbGlobal), the SQL trace,
 * GUIDs, dates and the count of open cursors. Superclass of ArbDbGlobal, so every member is static.
 */
public class ArbSQLGlobal extends ArbGlobal {
    /**
     * Number of ArbDbCursor objects opened and not yet closed.
     */
    public static int indexOpenCloseCursor = 0;

    //------------------------------------------------------------------------------------------------
    public static void addSQL(String sql) {
        //--------------------------------------------------------------------------------------------
        addMes(sql);
    }
    //------------------------------------------------------------------------------------------------
    public static void addError(String code, Exception ex, boolean isShow, String extra) {
        //--------------------------------------------------------------------------------------------
        // An error that is not shown (a dropped connection that was already restored) goes to the
        // message log only, not to the error log.
        if (isShow) addError(code, ex, extra);
        else addMes(code + ": " + (ex == null ? "" : ex.toString()) + " " + extra);
    }
    //------------------------------------------------------------------------------------------------
    public static String decrypt(String text) {
        //--------------------------------------------------------------------------------------------
        // Same key as ArbDbGlobal.encrypt, which stores the connection passwords.
        try {
            // A new ArbAES object is made for every call, so nothing is kept between calls or
            // shared between threads.
            return new ArbAES().decrypt(text, "ENCRYPTION_KEY_PLACEHOLDER");
        } catch (Exception ex) {
            // Any failure gives an empty string instead of an exception. This includes text that
            // did not come from the matching encrypt. A caller therefore cannot tell a failed
            // decryption from an empty result.
            return "";
        }
    }
    //------------------------------------------------------------------------------------------------
    public static String newGuid() {
        //--------------------------------------------------------------------------------------------
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }
    //------------------------------------------------------------------------------------------------
    public static String getDateNow() {
        //--------------------------------------------------------------------------------------------
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
    //------------------------------------------------------------------------------------------------
    public static String getDateTimeNow() {
        //--------------------------------------------------------------------------------------------
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
    //------------------------------------------------------------------------------------------------
    public static void showMesC(final Context context, final int resId) {
        //--------------------------------------------------------------------------------------------
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Toast needs a thread with a Looper, so the work is posted to the main thread. That
            // lets showMesC be called from worker threads, such as the network calls of
            // ArbSQLUrl.checkConnect.
            public void run() {
                // The toast appears later on the main thread, after showMesC has already returned
                // to its caller.
                Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
            }
        });
    }
    //------------------------------------------------------------------------------------------------
    public static String restoreCurrectSQL(String text) {
        //--------------------------------------------------------------------------------------------
        return text.replace("'", "''");
    }
    //------------------------------------------------------------------------------------------------
    public static double getTax1(double price, double vat, boolean isInclude) {
        //--------------------------------------------------------------------------------------------
        // Same sign rule as ArbDbGlobal.getCalcVAT: a negative rate (isInclude false) means the price
        // already holds the tax, which is typeVAT 0.
        return ArbDbGlobal.getTax1(price, vat, isInclude ? 1 : 0);
    }
}
