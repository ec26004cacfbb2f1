/*
 * Holds two developer flags in static fields and reloads them from private preferences;
 * isDeveloperApp checks the build's debuggable flag rather than any stored value.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/**
 * Developer switches: isApp adds diagnostics to some jobs, isSql logs every SQL statement. They
 * are read from the preferences file "ArbDeveloper" (keys "isApp", "isSql"), which only a
 * developer sets.
 */
public class ArbDeveloper {
    /**
     * Both stay false until reloadDeveloperOption has run, and are shared by the whole process.
     */
    public static boolean isApp = false;
    public static boolean isSql = false;

    //------------------------------------------------------------------------------------------------
    public static void reloadDeveloperOption(Activity act) {
        //--------------------------------------------------------------------------------------------
        try {
            // Call again after the preferences change, since the static flags keep the last loaded
            // values; a failure, such as a key stored with another type, is logged and leaves the
            // flags not yet reached unchanged.
            SharedPreferences pref = act.getSharedPreferences("ArbDeveloper", Activity.MODE_PRIVATE);
            isApp = pref.getBoolean("isApp", false);
            isSql = pref.getBoolean("isSql", false);
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard150", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static boolean isDeveloperApp(Activity act) {
        //--------------------------------------------------------------------------------------------
        // only a debuggable build counts as the developer's
        return (act.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
