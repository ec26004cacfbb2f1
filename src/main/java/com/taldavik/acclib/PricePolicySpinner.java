/*
 * Spinner filled from one of two fixed lists: execute uses Const.itemsPricePolicy, and executeNone
 * uses Const.itemsPricePolicyNone. Whichever method is called decides the items shown; the
 * constructors only pass through to ArbDbSpinner.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class PricePolicySpinner extends ArbDbSpinner
{
    public PricePolicySpinner(Context context)
    {
        super(context);
    }

    public PricePolicySpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void execute(ArbDbStyleActivity act)
    {
        try
        {
                // null goes in the second argument. A failure is logged under Acc229 rather than
                // thrown.
                execute(act, null, Const.itemsPricePolicy);
        }
        catch (Exception ex)
        {
            Global.addError("Acc229", ex);
        }
    }

    public void executeNone(ArbDbStyleActivity act)
    {
        try
        {
            // Same call as execute but with the Const.itemsPricePolicyNone list; errors are logged
            // under the same code.
            execute(act, null, Const.itemsPricePolicyNone);
        }
        catch (Exception ex)
        {
            Global.addError("Acc229", ex);
        }
    }


}
