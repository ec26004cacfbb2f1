/*
 * Spinner that fills itself from the fixed Const.itemsScreen list when execute is called; the
 * constructors only pass through to ArbDbSpinner.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class ScreenSpinner extends ArbDbSpinner {
    public ScreenSpinner(Context context) {
        super(context);
    }

    public ScreenSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void execute(ArbDbStyleActivity act) {
        try {
            // null goes in the second argument. A failure is logged under Acc229 rather than
            // thrown.
            execute(act, null, Const.itemsScreen);
        } catch (Exception ex) {
            Global.addError("Acc229", ex);
        }
    }

}
