/*
 * Holds point-of-sale option flags and defaults for subclasses and manages a single "sending to
 * server" progress dialog. showDialogSend opens the dialog and arms a 15-second timeout, and
 * closeDialogSend closes it. The timeout reports a send error only if that same dialog is still
 * showing when it fires.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class PosClient extends PosBase {
    public boolean isTable = false;
    public boolean isTableUsed = false;
    public boolean isUnity = false;
    public boolean isAllowCancel = false;
    public boolean isShowDeleteBills = false;
    public boolean isShowCloseBills = false;
    public boolean isShowHoldBills = false;
    public boolean isShowUserOnlyBills = false;
    public boolean isNotes = false;
    public boolean isUseQuickPrice = false;
    public boolean isShowGift = false;
    public boolean isShowState = false;

    public int posType = 0;
    public int defTypeBill = 0;
    public int defStateBill = 0;
    public int defPayType;
    public String defCustGUID;
    public String priceField = "PriceNull";
    private int countHold = 0;
    public String posName;

    private ProgressDialog dialogSend;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    public void showDialogSend() {
        try {
            // A new dialog opens only when none is showing, so repeated calls during one send
            // share a single dialog and timeout.
            if (dialogSend == null || !dialogSend.isShowing()) {

                final ProgressDialog dlg = ProgressDialog.show(this, "", Global.getLang(R.string.meg_send_server), true);
                dialogSend = dlg;

                // The Handler binds to the calling thread's looper, so this must be called from a
                // thread that has one, normally the UI thread; the Timer fires on its own thread
                // and posts back through the Handler.
                final Handler h = new Handler();
                (new Timer()).schedule(new TimerTask() {
                    public void run() {
                        // still open after the timeout: close it and report a send error
                        h.post(new Runnable() {
                            public void run() {
                                // Comparing with dlg stops an old timer from closing a newer
                                // dialog; closeDialogSend returns true only if nothing closed the
                                // dialog within 15000 ms.
                                if (dialogSend == dlg && closeDialogSend())
                                    Global.showMes(R.string.meg_error_send);
                            }
                        });
                    }
                }, 15000L);
            }
        } catch (Exception ex) {
            Global.addError("Acc297", ex);
        }
    }

    /**
     * Returns true only when it actually dismissed a showing dialog; the timeout uses this to
     * decide whether to show the error.
     */
    public boolean closeDialogSend() {
        try {
            Global.addMes("closeDialogSend");
            if (dialogSend != null && dialogSend.isShowing()) {
                dialogSend.dismiss();
                return true;
            }
        } catch (Exception ex) {
            Global.addError("Acc297", ex);
        }
        return false;
    }


}
