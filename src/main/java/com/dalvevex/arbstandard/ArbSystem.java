package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.StrictMode;

/**
 * System helpers.
 */
public class ArbSystem {

    //------------------------------------------------------------------------------------------------
    public static String getVersionName(Context context) {
        //--------------------------------------------------------------------------------------------
        return ArbGlobal.getVersionName(context);
    }
    //------------------------------------------------------------------------------------------------
    public static void copyToClipboard(Activity act, String text) {
        //--------------------------------------------------------------------------------------------
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
    //------------------------------------------------------------------------------------------------
    public static void enableWeb4() {
        //--------------------------------------------------------------------------------------------
        // The app reads web pages and database servers on the calling thread and hands a file://
        // uri to the OneDrive saver (AppOneDrive), both of which StrictMode forbids by default.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
