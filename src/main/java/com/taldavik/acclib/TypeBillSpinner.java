/*
 * Fills a spinner with a bill-type list that a Const getter builds on each execute call, choosing
 * the variant by the isNone flag.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class TypeBillSpinner extends ArbDbSpinner {

    public TypeBillSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypeBillSpinner(Context context) {
        super(context);
    }

    public void execute(ArbDbStyleActivity act, boolean  isNone) {
        try {
            // true uses Const.getItemsTypeBillNone and false uses Const.getItemsTypeBill; any
            // exception is logged as "Acc229" and swallowed.
            if (isNone)
                execute(act, null, Const.getItemsTypeBillNone());
            else
                execute(act, null, Const.getItemsTypeBill());
        } catch (Exception ex) {
            Global.addError("Acc229", ex);
        }
    }
}
