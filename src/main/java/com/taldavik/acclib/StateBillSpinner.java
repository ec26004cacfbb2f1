/*
 * Fills a spinner with one of two fixed state lists from Const through the base ArbDbSpinner
 * execute, choosing the list by the isNone flag.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class StateBillSpinner extends ArbDbSpinner {

    public StateBillSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateBillSpinner(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act, boolean  isNone) {
        try {
            // isNone true selects Const.itemsStateNone and false selects Const.itemsState; any
            // failure is logged as "Acc229" and not rethrown.
            if (isNone)
                execute(act, null, Const.itemsStateNone);
            else
                execute(act, null, Const.itemsState);
        } catch (Exception ex) {
            Global.addError("Acc229", ex);
        }
    }
}
