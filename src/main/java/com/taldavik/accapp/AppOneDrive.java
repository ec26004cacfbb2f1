/*
 * Uploads a local file to OneDrive through the Microsoft OneDrive saver SDK, started from the
 * constructor. The work is posted to the activity's UI thread, so the constructor returns before
 * saving begins. A file that does not exist is skipped with no message, and any exception is
 * logged as Acc674 and not thrown.
 */
package com.taldavik.accapp;

import android.net.Uri;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.microsoft.onedrivesdk.saver.ISaver;
import com.microsoft.onedrivesdk.saver.Saver;

import java.io.File;

//***********************************************************************************************
public class AppOneDrive
{
    /**
     * Set inside the posted runnable, not in the constructor body, so it is still null when the
     * constructor returns.
     */
    private ISaver mSaver;

    public AppOneDrive(final ArbCompatActivity act, final File file)
    {
        act.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // Only an existing file is passed to the saver.
                    if (file.exists())
                    {
                        Global.addMes("AppOneDrive: Start");
                        Global.addMes(file.getPath());
                        //----------------------------------------------------------------------
                        mSaver = Saver.createSaver(TypeApp.oneDriveID);
                        //Copies the file to OneDrive.
                        mSaver.startSaving(act, file.getName(), Uri.fromFile(file));
                        //----------------------------------------------------------------------
                        Global.addMes("AppOneDrive: End");
                    }
                }
                catch (Exception e)
                {
                    Global.addError("Acc674", e);
                }
            }
        });
    }
}
