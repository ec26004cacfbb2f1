/*
 * Provides the activity class that every screen inherits. Its inner listener is bound to the
 * enclosing activity and opens an OK-only dialog that shows the accumulated text of
 * ArbGlobal.messageMain.
 */
package com.dalvevex.arbactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.dalvevex.arbstandard.ArbGlobal;

/**
 * Root of every screen of the app.
 */
public class ArbCompatActivity extends Activity {

    /**
     * Long press that shows the message log (ArbGlobal.messageMain) in a dialog.
     */
    public class show_mes_dialog implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(ArbCompatActivity.this);
                builder.setMessage(ArbGlobal.messageMain);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            } catch (Exception ex) {
                // A failure to build or show the dialog is logged under its code rather than
                // thrown into the view's event handling.
                ArbGlobal.addError("ArbActivity 020", ex);
            }
            // Returning true consumes the long press, so no click or context menu follows it.
            return true;
        }
    }
}
