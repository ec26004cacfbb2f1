package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.net.Uri;

/**
 * Stand-in for the OneDrive saver SDK (distributed by Microsoft as source, in no registry). No
 * OneDrive account is signed in here, so a save is refused with an IllegalStateException.
 */
public class Saver {

    public static ISaver createSaver(String appId) {
        return new ISaver() {
            @Override
            public void startSaving(Activity activity, String filename, Uri file) {
                // Always throws; the real saver launches OneDrive to save the file.
                throw new IllegalStateException("OneDrive: not signed in, " + filename + " not saved");
            }
        };
    }
}
