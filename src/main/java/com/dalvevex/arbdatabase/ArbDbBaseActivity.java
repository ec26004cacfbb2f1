/*
 * Base activity that adds keyboard hiding, message helpers that route to ArbDbGlobal, and a
 * cancel-only message dialog. Message and error calls are wrapped so that failures are logged
 * instead of thrown. showMesDialog posts its work to the UI thread, so it can be called from
 * background threads.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalvevex.arbactivity.ArbCompatActivity;

public class ArbDbBaseActivity extends ArbCompatActivity {
    /**
     * Sets the window's soft-input state to hidden; any error is ignored.
     */
    public void hideKeyboardStart(){
        try {
            Window window = ArbDbBaseActivity.this.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception e) {
        }
    }

    /**
     * Needs a focused view for its window token; with nothing focused it does nothing.
     */
    public void hideKeyboard(){
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("ArbActivity 001", e);
        }
    }

    public void showMes(String mes){
        try {
            ArbDbGlobal.showMes(mes);
        } catch (Exception e) {
            addError("ArbActivity 001", e);
        }
    }

    public void showMes(int idRes){
        try {
            ArbDbGlobal.showMes(idRes);
        } catch (Exception e) {
            addError("ArbActivity 001", e);
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void startSetting(){

    }

    public void addMes(String mes){
        ArbDbGlobal.addMes(mes);
    }

    public void addError(String name, Exception e){
        ArbDbGlobal.addError(name, e);
    }

    /**
     * Resolves the resource ID through ArbDbGlobal.getLang rather than getString.
     */
    public void showMesDialog(int idRes){
        showMesDialog(ArbDbGlobal.getLang(idRes));
    }

    public void showMesDialog(final String mes){
        runOnUiThread(new Runnable() {
            public void run() {
                showMesDialog2(mes);
            }
        });
    }

    /**
     * The dialog is not cancelable, so the back key does not close it; its cancel button, labeled
     * from the arbstandard resources, dismisses it.
     */
    private void showMesDialog2(String mes){
        try {
            AlertDialog.Builder mesDialog = new AlertDialog.Builder(this);
            mesDialog.setMessage(mes);
            mesDialog.setCancelable(false);
            mesDialog.setNegativeButton(getString(com.dalvevex.arbstandard.R.string.arb_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            mesDialog.create().show();
        } catch (Exception e) {
            ArbDbGlobal.addError("ArbActivity 010", e);
        }
    }
}
