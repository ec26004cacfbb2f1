/*
 * Static helpers that hand addresses and text to other apps through ACTION_VIEW and ACTION_SEND
 * intents, plus two blocking network calls: a TCP port probe and an HTTP GET or POST. The address
 * openers go through startView, which adds FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity. Failures are caught rather than thrown. The intent helpers log them through
 * ArbGlobal.addError with a code, checkOpenPort reports them only as false, and getURL logs them
 * and returns an empty string.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Opening web pages, store pages and files in other apps, sharing text, and small network calls.
 */
public class ArbInternet {

    //------------------------------------------------------------------------------------------------
    public static void openURL(Context context, String url) {
        //--------------------------------------------------------------------------------------------
        try {
            // Trimming first keeps surrounding spaces from affecting the scheme check below.
            url = url.trim();
            // an e-mail address opens the mail app, a bare host name the browser
            if (!url.contains(":")) {
                // No colon is taken to mean no scheme. An input of the form user@host becomes a
                // mailto address, and any other input gets the http prefix. A text that already
                // holds a colon is passed on unchanged.
                if (url.contains("@")) url = "mailto:" + url;
                else url = "http://" + url;
            }
            // When no app handles the address, startView throws, and the exception is logged.
            startView(context, Uri.parse(url));
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard170", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void openWhatsApp(Context context, String phone) {
        //--------------------------------------------------------------------------------------------
        try {
            // Every non-digit is removed, so an input such as "+12 345-67" becomes "1234567".
            String number = phone.replaceAll("[^0-9]", "");
            startView(context, Uri.parse("https://wa.me/" + number));
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard171", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void openYoutube(Activity act, String videoID) {
        //--------------------------------------------------------------------------------------------
        try {
            startView(act, Uri.parse("https://www.youtube.com/watch?v=" + videoID));
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard172", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void openApp(Activity act, String packageName) {
        //--------------------------------------------------------------------------------------------
        // the store page of the app (to install it)
        try {
            // The store scheme is tried first. ActivityNotFoundException means no app handles it,
            // and only then is the web page opened. Any other failure is logged under the same
            // code.
            startView(act, Uri.parse("market://details?id=" + packageName));
        } catch (ActivityNotFoundException ex) {
            try {
                startView(act, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            } catch (Exception ex1) {
                ArbGlobal.addError("ArbStandard173", ex1);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard173", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void reatingApp(Context context) {
        //--------------------------------------------------------------------------------------------
        // the store page of this app, where the user rates it
        try {
            // The fallback goes through openURL, which catches and logs its own failures.
            startView(context, Uri.parse("market://details?id=" + context.getPackageName()));
        } catch (ActivityNotFoundException ex) {
            openURL(context, getStoreLink(context));
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard174", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void shareApp(Context context) {
        //--------------------------------------------------------------------------------------------
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getStoreLink(context));
            // The chooser has no title. NEW_TASK is added to the chooser intent itself because the
            // context may not be an Activity.
            Intent chooser = Intent.createChooser(intent, null);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard175", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void shareText(Activity act, String subject, String text) {
        //--------------------------------------------------------------------------------------------
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // An empty subject is left out of the intent, and the subject is also used as the
            // chooser title.
            if (!subject.equals("")) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            act.startActivity(Intent.createChooser(intent, subject));
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard176", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static void openFile(Activity act, File directory, String type, String path, boolean isNewTask) {
        //--------------------------------------------------------------------------------------------
        // path is relative to directory; type is the file extension ("pdf")
        try {
            File file = new File(directory, path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The URI and the MIME type both come from ArbShare, the MIME type from the extension
            // passed in type.
            intent.setDataAndType(ArbShare.getUri(act, file), ArbShare.getMimeType(type));
            // Without this grant, the receiving app could not read the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (isNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent);
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard177", ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public static boolean checkOpenPort(Activity act, String ip, int port) {
        //--------------------------------------------------------------------------------------------
        Socket socket = new Socket();
        try {
            // Waits at most 1000 ms. A refused connection, a timeout or an unresolvable host all
            // make the result false.
            socket.connect(new InetSocketAddress(ip, port), 1000);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                // The socket is closed in every case, and an error from close is ignored.
                socket.close();
            } catch (Exception ex) {
            }
        }
    }
    //------------------------------------------------------------------------------------------------
    public static String getURL(String url, String params, int timeout, boolean isPost) {
        //--------------------------------------------------------------------------------------------
        // The body of the answer, "" on any failure. params go in the body of a POST, otherwise
        // after "?" in the address.
        HttpURLConnection con = null;
        try {
            // For a GET, params are appended with "&" when the address already has a query, so
            // "a?x=1" with "y=2" gives "a?x=1&y=2". params are sent as given, both here and in a
            // POST body, so they must already be URL-encoded.
            if (!isPost && !params.equals("")) url = url + (url.contains("?") ? "&" : "?") + params;
            con = (HttpURLConnection) new URL(url).openConnection();
            // timeout is in milliseconds and applies separately to connecting and to each read.
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            if (isPost) {
                con.setRequestMethod("POST");
                // setDoOutput must be called before getOutputStream, and closing the stream
                // completes the request body.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = con.getOutputStream();
                out.write(params.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getInputStream throws for an HTTP error status of 400 or above, so such an answer
            // yields "".
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
                body.write(buffer, 0, count);
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // For a GET, the logged address includes the appended params.
            ArbGlobal.addError("ArbStandard178", ex, url);
            return "";
        } finally {
            // Disconnecting in the finally releases the connection on both success and failure.
            if (con != null) con.disconnect();
        }
    }
    //------------------------------------------------------------------------------------------------
    private static String getStoreLink(Context context) {
        //--------------------------------------------------------------------------------------------
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
    //------------------------------------------------------------------------------------------------
    private static void startView(Context context, Uri uri) {
        //--------------------------------------------------------------------------------------------
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // callers may pass an application context
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Throws ActivityNotFoundException when no app handles the URI; every caller catches it.
        context.startActivity(intent);
    }
}
