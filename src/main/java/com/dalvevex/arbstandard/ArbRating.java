/*
 * Builds and shows the rating dialog straight from the constructor, so creating an ArbRating is
 * the whole call. The dialog holds a centred five-star bar under the app's label; OK hands off to
 * ArbInternet.reatingApp and Cancel closes it.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * Asks the user to rate the app: a dialog with the app name and five stars; OK opens the app's
 * store page.
 */
public class ArbRating {

    //------------------------------------------------------------------------------------------------
    public ArbRating(final Activity act) {
        //--------------------------------------------------------------------------------------------
        try {
            RatingBar stars = new RatingBar(act);
            stars.setNumStars(5);
            stars.setStepSize(1);
            // The bar starts full at five whole stars; its value is never read, so OK does the
            // same whatever the user picks.
            stars.setRating(5);
            LinearLayout layout = new LinearLayout(act);
            layout.setGravity(android.view.Gravity.CENTER);
            layout.addView(stars, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(act.getApplicationInfo().loadLabel(act.getPackageManager()));
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ArbInternet.reatingApp(act);
                }
            });
            // A null listener only closes the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is logged here instead of being
            // thrown to the caller.
            ArbGlobal.addError("ArbStandard180", ex);
        }
    }
}
