package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the Google Drive Android API (play-services-drive): a Drive folder.
 */
public interface DriveFolder {
    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents);

    interface DriveFileResult {
        Status getStatus();
    }
}
