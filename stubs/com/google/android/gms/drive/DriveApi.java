package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Google Drive Android API (play-services-drive, shut down in 2019). A client here
 * never gets connected (no account is signed in), and Drive calls on an unconnected client throw,
 * as in the real API.
 */
public class DriveApi {

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public interface DriveContentsResult {
        Status getStatus();

        DriveContents getDriveContents();
    }
}
