/*
 * Builds and shows the activation dialog as soon as the object is constructed; there is no
 * separate show call. The buttons drive two paths. Activate checks a typed key with ArbDbSecurity,
 * stores it in ArbDbSetting and re-checks the licence. Register saves the customer fields and
 * sends them through ArbDbActiveWeb on a background thread. Both paths end by refreshing the
 * owner's title and this dialog's state lines, which reloadState fills from ArbDbSecurity.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Activation dialog: shows the device serial and the licence state, accepts a key only when
 * ArbDbSecurity validates it for this device, and registers the device through ArbDbActiveWeb.
 */
public class ArbDbActive {
    /**
     * The owning screen is the context for the dialog, the progress dialog and the device serial.
     * Its title is reloaded after every change of licence state.
     */
    private ArbDbMainActivity act;
    private Dialog dialogActive;
    private TextView textState;
    private TextView textSerial;
    private EditText editKey;
    private EditText editName;
    private EditText editPhone;
    private EditText editEmail;

    //------------------------------------------------------------------------------------------------
    public ArbDbActive(ArbDbMainActivity act) {
        //--------------------------------------------------------------------------------------------
        this.act = act;
        // Any failure while building the dialog is logged as DB610, and the dialog is then not
        // shown.
        try {
            dialogActive = new Dialog(act);
            dialogActive.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogActive.setContentView(R.layout.arb_db_active_key);
            ArbDbGlobal.setLayoutLang(dialogActive, R.id.layout_main);
            ArbDbGlobal.setColorLayout(null, dialogActive, R.id.layout_main, true);

            TextView textTitle = (TextView) dialogActive.findViewById(R.id.textTitle);
            textTitle.setText(ArbDbGlobal.getLang(R.string.active));

            textState = (TextView) dialogActive.findViewById(R.id.textState);
            textSerial = (TextView) dialogActive.findViewById(R.id.textSerial);
            editKey = (EditText) dialogActive.findViewById(R.id.editKey);
            editName = (EditText) dialogActive.findViewById(R.id.editName);
            editPhone = (EditText) dialogActive.findViewById(R.id.editPhone);
            editEmail = (EditText) dialogActive.findViewById(R.id.editEmail);

            // The fields start from the registration data last written, so a repeat registration
            // needs no retyping.
            editName.setText(ArbDbSetting.customerRegister);
            editPhone.setText(ArbDbSetting.phoneRegister);
            editEmail.setText(ArbDbSetting.emailRegister);

            Button buttonActive = (Button) dialogActive.findViewById(R.id.buttonActive);
            buttonActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activeKey();
                }
            });

            Button buttonRegister = (Button) dialogActive.findViewById(R.id.buttonRegister);
            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    register();
                }
            });

            Button buttonClose = (Button) dialogActive.findViewById(R.id.buttonClose);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogActive.dismiss();
                }
            });

            // The state lines are filled before show, so the first display already gives the
            // current licence state and serial.
            reloadState();
            dialogActive.show();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB610", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private void reloadState() {
        //--------------------------------------------------------------------------------------------
        try {
            // The same text as the main title.
            if (ArbDbSecurity.isDemo())
                textState.setText(ArbDbGlobal.getLang(R.string.limited_version) + " " + Integer.toString(ArbDbConst.maxBillsDemo()) + " " + ArbDbGlobal.getLang(R.string.entry));
            else
                textState.setText(ArbDbSecurity.getTitleActive());

            // The serial is read again on each refresh, from ArbDbSecurity for the owning
            // activity.
            textSerial.setText(ArbDbSecurity.getIMEI(act));
        } catch (Exception e) {
            ArbDbGlobal.addError("DB611", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private void activeKey() {
        //--------------------------------------------------------------------------------------------
        try {
            // Surrounding spaces, e.g. from pasting, are trimmed before the check; an empty key is
            // passed to the check as well.
            String key = editKey.getText().toString().trim();

            // Only a key that ArbDbSecurity validates for this device is stored.
            if (!ArbDbSecurity.chackCurrentKey(act, key)) {
                ArbDbGlobal.showMes(R.string.manage_key_not_valid);
                return;
            }

            // The key is written to settings before chackKey runs, and the title and state are
            // refreshed only after it, so they show the state that check leaves.
            ArbDbSetting.keyRegister = key;
            ArbDbSetting.writeRegister();
            ArbDbSecurity.chackKey(act);

            act.reloadTitle();
            reloadState();
            ArbDbGlobal.showMes(R.string.manage_key_accepted);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB612", e);
        }
    }
    //------------------------------------------------------------------------------------------------
    private void register() {
        //--------------------------------------------------------------------------------------------
        try {
            // ArbDbActiveWeb sends these with the device's registration.
            ArbDbSetting.customerRegister = editName.getText().toString().trim();
            ArbDbSetting.phoneRegister = editPhone.getText().toString().trim();
            ArbDbSetting.emailRegister = editEmail.getText().toString().trim();
            // Written before the request, so the typed details are kept even when the connection
            // fails.
            ArbDbSetting.writeRegister();

            // The indeterminate progress dialog covers the screen during the network call and is
            // cancelled in the finally block, both on success and on failure.
            final ProgressDialog pd = ProgressDialog.show(act, "", ArbDbGlobal.getLang(R.string.arb_meg_connect_please_wait), true);
            // The network call runs off the UI thread; everything that touches views is posted
            // back with runOnUiThread.
            new Thread() {
                public void run() {
                    try {
                        // A key issued for this device is checked and stored by ArbDbActiveWeb.
                        final ArbDbClass.ActiveWeb result = new ArbDbActiveWeb().execute(act, true);
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                // Only a result flagged isNotSerial shows the failure message;
                                // otherwise the screen just refreshes to the state the web call
                                // left.
                                if (result.isNotSerial)
                                    ArbDbGlobal.showMes(R.string.active_failed);
                                act.reloadTitle();
                                reloadState();
                            }
                        });
                    } catch (Exception e) {
                        // A failed call is only logged; the title and state lines are then not
                        // refreshed.
                        ArbDbGlobal.addError("DB613", e);
                    } finally {
                        pd.cancel();
                    }
                }
            }.start();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB614", e);
        }
    }
}
