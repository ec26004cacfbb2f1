/*
 * Uploads a local backup file to the root folder of the user's Google Drive through a Play
 * Services GoogleApiClient. Building the object posts open() to the UI thread, and open() connects
 * the client. onConnected then asks for new Drive contents. On success, a worker thread copies the
 * file into those contents and creates a starred file named after the database and the backup
 * time. fileCallback reports the outcome and disconnects. A failed connection shows a message and
 * passes the result to connectionFailed, which either shows a Play Services error dialog or starts
 * a resolution with request code 15.
 */
package com.taldavik.accapp;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.MetadataChangeSet;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("AccessStaticViaInstance")
public class AppGoogleDrive {
    /**
     * Created lazily in open() and then reused by createFile, the worker thread and disconnect, so
     * all of those rely on open() having run first.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code handed to startResolutionForResult so the activity can recognise the result of
     * the resolution flow.
     */
    private static final int REQUEST_CODE_RESOLUTION = 15;
    private ArbDbStyleActivity act;
    /**
     * Local file whose bytes become the Drive file; a null value makes writeFile throw, so no
     * Drive file is created.
     */
    private File fileBackHold;


    /**
     * Construction alone starts the whole upload, because open() is posted to the activity's UI
     * thread; there is no separate start call.
     */
    public AppGoogleDrive(ArbDbStyleActivity activity, File fileBackHold1) {
        try {
            act = activity;
            fileBackHold = fileBackHold1;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    open();
                }
            });
        } catch (Exception e) {
            Global.addError("Acc674",e);
        }
    }

    private void open() {
        try {
            Global.addMes("--------AppGoogleDrive: Open--------");
            // The client is built only once; calling open() again reuses it and calls connect
            // again.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(act)
                        .addApi(Drive.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addConnectionCallbacks(onConnectionSuspended)
                        .addOnConnectionFailedListener(onConnectionFailed)
                        .build();
            }
            // connect is asynchronous: the outcome arrives later in
            // onConnectionSuspended.onConnected or in onConnectionFailed.
            mGoogleApiClient.connect();
        } catch (Exception e) {
            Global.addError("Acc670",e);
        }
    }
    /**
     * A result without a resolution gets the Play Services error dialog for its error code;
     * otherwise the resolution flow is launched against act with REQUEST_CODE_RESOLUTION.
     */
    public void connectionFailed(ConnectionResult connectionResult){
        try {
            if (!connectionResult.hasResolution()) {
                GoogleApiAvailability.getInstance().getErrorDialog(act, connectionResult.getErrorCode(),0).show();
                Global.addMes("connectionFailed:00");
                return;
            }
            connectionResult.startResolutionForResult(act, REQUEST_CODE_RESOLUTION);
            Global.addMes("connectionFailed:01");
        } catch (Exception e) {
            Global.addError("Acc679",e);
        }
    }

    /**
     * Requests a fresh, empty contents buffer from Drive; the result is delivered to
     * driveContentsCreateFile.
     */
    private void createFile(){
        try {
            Drive.DriveApi.newDriveContents(mGoogleApiClient).setResultCallback(driveContentsCreateFile);
        } catch (Exception e) {
            Global.addError("Acc671",e);
        }
    }

    private final ResultCallback<DriveApi.DriveContentsResult> driveContentsCreateFile = new ResultCallback<DriveApi.DriveContentsResult>() {
        @Override
        public void onResult(DriveApi.DriveContentsResult result) {
            try {
                // On a failed status nothing is shown and the client is left connected.
                if (result.getStatus().isSuccess()){
                    CreateFileOnGoogleDrive(result);
                }
            } catch (Exception e) {
                Global.addError("Acc672",e);
            }
        }
    };

    /**
     * Writing the file and calling createFile run on a new background thread, not on the thread
     * that delivered the contents callback.
     */
    private void CreateFileOnGoogleDrive(final DriveApi.DriveContentsResult result){

        final DriveContents driveContents = result.getDriveContents();
        new Thread(){
            @Override
            public void run() {
                try {
                    // For database "shop" and backup time T, the name is "auto_shop_T.zip"; the
                    // same string is used as the Drive title below.
                    String fileName="auto_" + Global.con().connection.database + "_" + Global.getTimeBackup()+".zip";
                    writeFile(driveContents,fileName);
                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(fileName)
                            .setMimeType("zip/plain")
                            .setStarred(true).build();

                    // create a file on root folder
                    Drive.DriveApi.getRootFolder(mGoogleApiClient)
                            .createFile(mGoogleApiClient, changeSet, driveContents)
                            .setResultCallback(fileCallback);

                } catch (Exception e) {
                    // Any failure while writing or creating shows the failure message and
                    // disconnects here, because fileCallback will not be reached.
                    Global.addError("Acc673",e);
                    Global.showMes(R.string.mes_backup_operation_failed);
                    disconnect();
                }

            }
        }.start();

    }
    /**
     * Last step of the chain: shows the success or failure message from the status, then
     * disconnects in either case.
     */
    private final ResultCallback<DriveFolder.DriveFileResult> fileCallback = new ResultCallback<DriveFolder.DriveFileResult>() {

        @Override
        public void onResult(DriveFolder.DriveFileResult result) {
            if(result.getStatus().isSuccess()){
                Global.showMes(R.string.mes_take_backup_successfully_server);
            }else {
                Global.showMes(R.string.mes_backup_operation_failed);
            }
            disconnect();
        }
    };
    /**
     * The disconnect is posted to the UI thread, so this can be called from the worker thread as
     * well as from callbacks.
     */
    private void disconnect(){
        Global.addMes("--------AppGoogleDrive: Close--------");
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    mGoogleApiClient.disconnect();
                } catch (Exception e) {
                    Global.addError("Acc673",e);
                }

            }
        });
    }

    /**
     * Despite its name, holds both connection callbacks; onConnected is what starts the upload,
     * through createFile.
     */
    private GoogleApiClient.ConnectionCallbacks onConnectionSuspended = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnectionSuspended(int cause) {
            Global.addMes("ConnectionSuspended: Drive");
        }

        @Override
        public void onConnected(Bundle connectionHint) {
            Global.addMes("Connected: Drive");
            createFile();
        }
    };

    /**
     * Shows the failure message first, then lets connectionFailed choose between an error dialog
     * and a resolution attempt.
     */
    private GoogleApiClient.OnConnectionFailedListener onConnectionFailed = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            try {
                Global.addMes("ConnectionFailed: Drive");
                Global.showMes(R.string.mes_backup_operation_failed);
                connectionFailed(result);
                Global.addMes(result.toString());

            } catch (Exception e) {
                Global.addError("Acc679",e);
            }
        }
    };

    /**
     * Copies fileBackHold into the contents' output stream in 4 KB chunks and closes that stream
     * even if a write fails. Any exception is logged and rethrown as a RuntimeException, so the
     * worker thread's catch reports failure and skips creating the Drive file.
     */
    private void writeFile(DriveContents driveContents,String fileName) {
        try {
            // A missing backup file is skipped silently, and the empty contents are
            // uploaded anyway.
            if (fileBackHold == null) throw new IllegalStateException("backup file is null");
            if (fileBackHold.exists()) {
                InputStream input = new FileInputStream(fileBackHold);
                OutputStream output = driveContents.getOutputStream();
                try {
                    byte[] buffer = new byte[4 * 1024]; // use 4KB buffer
                    int read;
                    // read returns -1 only at end of stream, so the loop stops there; a 10 KB file
                    // is written as 4096 + 4096 + 2048 bytes.
                    while ((read = input.read(buffer)) >= 0)
                        output.write(buffer, 0, read);
                } finally {
                    output.close();
                }
            }
        } catch (Exception e) {
            Global.addError("Acc675",e);
            throw new RuntimeException(e);
        }
  }

}
