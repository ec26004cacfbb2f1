package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Google Play services (play-services-base, a Google Maven AAR): why a connection
 * failed. Here it is always SIGN_IN_REQUIRED with no resolution to offer.
 */
public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }

    /**
     * Always false here; the real class returns true when it carries a resolution intent.
     */
    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + (statusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : statusCode)
                + ", resolution=null}";
    }
}
