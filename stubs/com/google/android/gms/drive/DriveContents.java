package com.google.android.gms.drive;

import java.io.OutputStream;

/**
 * Stand-in for the Google Drive Android API (play-services-drive): contents of a Drive file.
 */
public interface DriveContents {
    OutputStream getOutputStream();
}
