/*
 * Finds resource ids by name in this app's package and copies a stream into a file; the name
 * lookups return 0 instead of throwing when nothing matches.
 */
package com.dalvevex.arbstandard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resource lookups by name and file copying.
 */
public class ArbFile {

    //------------------------------------------------------------------------------------------------
    public static int getRawID(Context context, String name) {
        //--------------------------------------------------------------------------------------------
        // 0 when the app has no raw resource of that name
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
    //------------------------------------------------------------------------------------------------
    public static int getLayoutID(Context context, String name) {
        //--------------------------------------------------------------------------------------------
        // the view id (R.id) of that name, 0 when there is none
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
    //------------------------------------------------------------------------------------------------
    public static void copyFileSystem(InputStream in, File file) throws Exception {
        //--------------------------------------------------------------------------------------------
        OutputStream out = new FileOutputStream(file);
        // The file is created or overwritten before copying; both streams are closed in finally,
        // so the caller must not use either afterwards, even when copying fails.
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, which ends the loop; the 8 KB buffer bounds memory
            // for any file size.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            out.flush();
        } finally {
            out.close();
            in.close();
        }
    }
}
