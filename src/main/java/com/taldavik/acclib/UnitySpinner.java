/*
 * Fills a spinner with Const.itemsUnits and maps the selected index to a unit string.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class UnitySpinner extends ArbDbSpinner {

    public UnitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnitySpinner(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act) {
        try {
            execute(act, null, Const.itemsUnits);
        } catch (Exception ex) {
            Global.addError("Acc229", ex);
        }
    }

    public String getUnity() {
        // Index 0 returns the literal text "Materials.DefUnit"; any other index is shifted down by
        // one, so index 3 gives "2".
        int index = this.getIndex();
        if (index == 0)
            return "Materials.DefUnit";
        else
            return Integer.toString(index - 1);
    }
}
