package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Google Play services (play-services-base, a Google Maven AAR): the error dialog for a
 * failed connection, which here says that no Google account is signed in.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Builds one fixed message dialog whatever the error; the real one chooses its dialog by
        // error code.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Drive: not signed in to a Google account (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
