/*
 * Keeps two growing text logs shared by the whole process, each write also going to Logcat, and
 * offers small helpers for sleeping, screen size, package version and toasts. addMes appends to
 * the main log only and addError to both, and both trim through limitMessage, which reads
 * ArbConst.maxMessage on every call, so a change to it takes effect at the next write. Writers are
 * synchronized on the class; the public fields can still be read or reset directly.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

/**
 * Process-wide message log and small helpers shared by every package. messageMain holds every
 * message and error, messageError only the errors; both are cut to ArbConst.maxMessage characters.
 */
public class ArbGlobal {
    public static int indexRunApp = 0;
    public static String messageMain = "";
    public static String messageError = "";
    private static final String TAG = "Arb";
    /**
     * Codes logged when the version code or name cannot be read.
     */
    private static final String Error000 = "ArbStandard100";
    private static final String Error001 = "ArbStandard101";

    //------------------------------------------------------------------------------------------------
    public static synchronized void addMes(String mes) {
        //--------------------------------------------------------------------------------------------
        Log.i(TAG, String.valueOf(mes));
        // A null message is appended as the text "null", just as String.valueOf wrote it to
        // Logcat.
        messageMain = limitMessage(messageMain + mes + "\n");
    }
    //------------------------------------------------------------------------------------------------
    public static void addError(String code, Exception ex) {
        //--------------------------------------------------------------------------------------------
        addError(code, ex, "");
    }
    //------------------------------------------------------------------------------------------------
    public static synchronized void addError(String code, Exception ex, String extra) {
        //--------------------------------------------------------------------------------------------
        String mes = code + ": " + (ex == null ? "" : ex.toString());
        // Example: code "X1", an IOException with message "boom" and extra "a" give "X1:
        // java.io.IOException: boom a"; a null exception leaves only "X1: ".
        if (extra != null && !extra.equals("")) mes = mes + " " + extra;
        // Log.e also writes the stack trace, and it accepts a null exception.
        Log.e(TAG, mes, ex);
        // Errors go to both logs, so messageMain reads as one timeline of messages and errors.
        messageError = limitMessage(messageError + mes + "\n");
        messageMain = limitMessage(messageMain + mes + "\n");
    }
    //------------------------------------------------------------------------------------------------
    private static String limitMessage(String text) {
        //--------------------------------------------------------------------------------------------
        if (text.length() > ArbConst.maxMessage)
            return text.substring(text.length() - ArbConst.maxMessage);
        // Text at or under the limit is returned as it is; longer text, for example 50010
        // characters against a limit of 50000, loses its first 10 characters, so the newest lines
        // survive.
        return text;
    }
    //------------------------------------------------------------------------------------------------
    public static void sleepThread(long ms) {
        //--------------------------------------------------------------------------------------------
        try {
            // An interrupt ends the sleep early and is otherwise ignored.
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }
    //------------------------------------------------------------------------------------------------
    public static boolean isTab(Activity act) {
        //--------------------------------------------------------------------------------------------
        int size = act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // LARGE and XLARGE screens both count, since the size values rise with screen size.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    //------------------------------------------------------------------------------------------------
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        //--------------------------------------------------------------------------------------------
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the deprecated int form; on failure the error is logged and 0
            // returned.
            return info.versionCode;
        } catch (Exception ex) {
            addError(Error000, ex);
            return 0;
        }
    }
    //------------------------------------------------------------------------------------------------
    public static String getVersionName(Context context) {
        //--------------------------------------------------------------------------------------------
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a version name yields "" rather than null.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception ex) {
            addError(Error001, ex);
            return "";
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void showMes(final Activity act, final String mes) {
        //--------------------------------------------------------------------------------------------
        act.runOnUiThread(new Runnable() {
            // Toasts must be shown from the UI thread, so showMes can be called from any thread.
            public void run() {
                Toast.makeText(act, mes, Toast.LENGTH_LONG).show();
            }
        });
    }
    //------------------------------------------------------------------------------------------------
    public static void showMes(Activity act, int resId) {
        //--------------------------------------------------------------------------------------------
        showMes(act, act.getString(resId));
    }
}
