/*
 * Spinner that fills itself with price choices. The isCost flag chooses between
 * Const.itemsPriceCost and Const.itemsPrice, and both are paired with Const.itemsPriceField.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class PriceSpinner extends ArbDbSpinner
{
    public PriceSpinner(Context context)
    {
        super(context);
    }

    public PriceSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void execute(ArbDbStyleActivity act, boolean isCost)
    {
        try
        {
            // Unlike the other spinners, which pass null, this one passes Const.itemsPriceField as
            // the second argument. Only the third list changes with isCost, and any failure is
            // logged under Acc229.
            if (isCost)
            {
                execute(act, Const.itemsPriceField, Const.itemsPriceCost);
            }
            else
            {
                execute(act, Const.itemsPriceField, Const.itemsPrice);
            }
        }
        catch (Exception ex)
        {
            Global.addError("Acc229", ex);
        }
    }
}
