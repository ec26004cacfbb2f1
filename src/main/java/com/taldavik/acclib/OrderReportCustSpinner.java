/*
 * Fills a database spinner with the fixed option list Const.itemsOrderCustReport, with no second
 * source argument. Any failure during setup is logged rather than thrown.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class OrderReportCustSpinner extends ArbDbSpinner {

    public OrderReportCustSpinner(Context context) {
        super(context);
    }

    public OrderReportCustSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void execute(ArbDbStyleActivity styleActivity) {
        try {
            execute(styleActivity, null, Const.itemsOrderCustReport);
        } catch (Exception ex) {
            Global.addError("Acc229", ex);
        }
    }
}
