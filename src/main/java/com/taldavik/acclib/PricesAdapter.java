package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

/**
 * Box adapter for the Prices picker. The base adapter loads the rows, then the row image is set to
 * R.drawable.group.
 */
public class PricesAdapter extends ArbDbBoxAdapter
{

    @Override
    public void execute(ArbDbStyleActivity act, Dialog dlg, ArbDbSQL con, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isShowImage)
    {
        super.execute(act, dlg, con, sql, isShowCode, field, nameField, rowID, isShowImage);

        // Assigned only after the base execute returns.
        imageID = R.drawable.group;
    }

}
