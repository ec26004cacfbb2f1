package com.microsoft.onedrivesdk.saver;

import android.app.Activity;
import android.net.Uri;

/**
 * Stand-in for the OneDrive saver SDK (distributed by Microsoft as source, in no registry): saves a
 * file to the user's OneDrive.
 */
public interface ISaver {
    void startSaving(Activity activity, String filename, Uri file);
}
