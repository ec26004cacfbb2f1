/*
 * Installs a process-wide handler for uncaught exceptions that records the crash in ArbGlobal's
 * message log and then passes it to the handler that was installed before, if any.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;

/**
 * Error reporting: an uncaught exception is written to the message log before the app stops.
 * There is no report server, so start information is only logged.
 */
public class ArbError {
    private static boolean isStart = false;

    //------------------------------------------------------------------------------------------------
    public static synchronized void startSetting(Activity act) {
        //--------------------------------------------------------------------------------------------
        if (isStart) return;
        // Set under the class lock, so a second call never wraps the handler again, which would
        // log each crash twice.
        isStart = true;
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                // The Throwable is wrapped because addError takes an Exception; the thread name
                // goes in as the extra text.
                ArbGlobal.addError("ArbStandard140", new Exception(ex), thread.getName());
                // Passing the crash on keeps the platform's normal crash behaviour after logging.
                if (handler != null) handler.uncaughtException(thread, ex);
            }
        });
    }
    //------------------------------------------------------------------------------------------------
    public void uploadFileInfo(String startApp, String companyName) {
        //--------------------------------------------------------------------------------------------
        ArbGlobal.addMes("FileInfo: " + startApp + " " + companyName);
    }
}
