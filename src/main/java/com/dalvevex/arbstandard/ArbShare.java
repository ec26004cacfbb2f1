package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Sends a file to another app (ACTION_SEND). The type is the file extension, with or without the
 * dot ("pdf", ".zip"); an unknown one is sent as any type. file:// uris work once
 * ArbSystem.enableWeb4 has run.
 */
public class ArbShare {

    //------------------------------------------------------------------------------------------------
    public static void shareFile(Activity act, File file, String type) {
        //--------------------------------------------------------------------------------------------
        Intent intent = getIntent(file, type);
        // The chooser is titled with the file name.
        act.startActivity(Intent.createChooser(intent, file.getName()));
    }
    //------------------------------------------------------------------------------------------------
    public static void shareWhatsapp(Activity act, File file, String type) {
        //--------------------------------------------------------------------------------------------
        Intent intent = getIntent(file, type);
        // With a package set no chooser appears; if that app is not installed, startActivity
        // throws ActivityNotFoundException to the caller.
        intent.setPackage("com.whatsapp");
        act.startActivity(intent);
    }
    //------------------------------------------------------------------------------------------------
    static String getMimeType(String type) {
        //--------------------------------------------------------------------------------------------
        String extension = type.startsWith(".") ? type.substring(1) : type;
        // Lower-cased before the lookup, so ".PDF" becomes "pdf" and maps to application/pdf.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime == null ? "*/*" : mime;
    }
    //------------------------------------------------------------------------------------------------
    private static Intent getIntent(File file, String type) {
        //--------------------------------------------------------------------------------------------
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(type));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Lets the receiving app read the uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
