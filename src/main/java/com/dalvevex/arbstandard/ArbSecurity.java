/*
 * Static readers of device identifiers that keep no state. getIMEI wraps
 * TelephonyManager.getDeviceId and returns a fixed fallback string when it gets no id.
 * getDiviceSerial chooses between ANDROID_ID and the hardware serial, and getDiviceInfo joins
 * manufacturer and model. The lint and deprecation suppressions cover the permission and
 * hardware-id calls.
 */
package com.dalvevex.arbstandard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identity for the licence. getIMEI answers "NotAllowed" when the system gives no device
 * id to the app (always from Android 10 on); the caller then falls back to its own serial number.
 */
public class ArbSecurity {

    //------------------------------------------------------------------------------------------------
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getIMEI(Activity act) {
        //--------------------------------------------------------------------------------------------
        try {
            TelephonyManager manager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
            // This call throws SecurityException when the phone-state permission is missing; the
            // catch below handles it like any other failure.
            String id = manager.getDeviceId();
            // Surrounding whitespace is removed; a null or blank id falls through to the fallback
            // string.
            if (id != null && !id.trim().equals("")) return id.trim();
        } catch (Exception ex) {
            // Logged as a message carrying the exception text, not as an error.
            ArbGlobal.addMes("IMEI: " + ex.getMessage());
        }
        return "NotAllowed";
    }
    //------------------------------------------------------------------------------------------------
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getDiviceSerial(Activity act, boolean isAndroidID) {
        //--------------------------------------------------------------------------------------------
        // isAndroidID selects the Settings.Secure.ANDROID_ID of the app instead of the hardware
        // serial, which needs a permission the app may not have (then SecurityException)
        if (isAndroidID)
            return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        // API 26 and later read the serial through Build.getSerial; older releases read the
        // Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= 26) return Build.getSerial();
        return Build.SERIAL;
    }
    //------------------------------------------------------------------------------------------------
    public static String getDiviceInfo() {
        //--------------------------------------------------------------------------------------------
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
