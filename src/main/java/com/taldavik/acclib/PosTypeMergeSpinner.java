/*
 * Spinner that fills itself from the fixed Const.itemsTypeMerge list when execute is called; the
 * constructors only pass through to ArbDbSpinner.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class PosTypeMergeSpinner extends ArbDbSpinner
{
    public PosTypeMergeSpinner(Context context)
    {
        super(context);
    }

    public PosTypeMergeSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void execute(ArbDbStyleActivity act)
    {
        try
        {
            // null goes in the second argument. A failure is logged under Acc229 rather than
            // thrown, leaving the spinner as the base call left it.
            execute(act, null, Const.itemsTypeMerge);
        }
        catch (Exception ex)
        {
            Global.addError("Acc229", ex);
        }
    }

}
