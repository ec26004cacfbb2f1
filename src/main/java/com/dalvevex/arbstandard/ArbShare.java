/*
 * Builds an ACTION_SEND intent for one file and starts it, either through a chooser or aimed at
 * one fixed package. Both public methods go through getIntent, which combines getMimeType
 * (extension to MIME type) and getUri (a FileProvider content uri whose authority is the package
 * name plus ".fileprovider"). FileProvider.getUriForFile throws IllegalArgumentException when the
 * file lies outside the provider's configured paths, so callers must pass such a file.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sends a file to another app (ACTION_SEND). The type is the file extension, with or without the
 * dot ("pdf", ".zip"); an unknown one is sent as any type. The file goes as a content:// uri of
 * the app's FileProvider, which the receiving app is allowed to read.
 */
public class ArbShare {

    //------------------------------------------------------------------------------------------------
    public static void shareFile(Activity act, File file, String type) {
        //--------------------------------------------------------------------------------------------
        Intent intent = getIntent(act, file, type);
        // The chooser is titled with the file name and lets the user pick the receiving app on
        // each share.
        act.startActivity(Intent.createChooser(intent, file.getName()));
    }
    //------------------------------------------------------------------------------------------------
    public static void shareWhatsapp(Activity act, File file, String type) {
        //--------------------------------------------------------------------------------------------
        Intent intent = getIntent(act, file, type);
        // setPackage limits the intent to that one package; startActivity throws
        // ActivityNotFoundException when the package is not installed.
        intent.setPackage("com.whatsapp");
        act.startActivity(intent);
    }
    //------------------------------------------------------------------------------------------------
    static String getMimeType(String type) {
        //--------------------------------------------------------------------------------------------
        String extension = type.startsWith(".") ? type.substring(1) : type;
        // A leading dot is dropped and the rest lower-cased before lookup, so ".PDF" is looked up
        // as "pdf".
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime == null ? "*/*" : mime;
    }
    //------------------------------------------------------------------------------------------------
    static Uri getUri(Context context, File file) {
        //--------------------------------------------------------------------------------------------
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
    //------------------------------------------------------------------------------------------------
    private static Intent getIntent(Context context, File file, String type) {
        //--------------------------------------------------------------------------------------------
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(type));
        intent.putExtra(Intent.EXTRA_STREAM, getUri(context, file));
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Without this grant the receiving app could not open the content uri put in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
