/*
 * Fills an ArbDbSpinner with the fixed item list Const.itemsSizePaper through the base execute,
 * passing null as the second argument.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class SizePaperSpinner extends ArbDbSpinner {

    public SizePaperSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizePaperSpinner(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        // Any exception from filling the list is logged under the code "Acc229" and swallowed, so
        // callers never see a failure.
        try {
            execute(act, null, Const.itemsSizePaper);
        } catch (Exception ex) {
            Global.addError("Acc229", ex);
        }
    }
}
