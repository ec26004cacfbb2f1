/*
 * Box adapter for the Showrooms picker. It sets the showrooms row image after the base load, and
 * startSetting lays every showroom out on a single grid line with row selection turned on.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class ShowroomsAdapter extends ArbDbBoxAdapter {


    @Override
    public void execute(ArbDbStyleActivity act, Dialog dlg, ArbDbSQL con, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isShowImage) {
        super.execute(act, dlg, con, sql, isShowCode, field, nameField, rowID, isShowImage);

        imageID = R.drawable.showrooms;
    }

    @Override
    public void startSetting() {
        // Does not call super.startSetting. columnCount equals the count Global.conSync() reports
        // for the Showrooms table, so the grid's width grows with the number of showrooms.
        isSelectRow = true;
        columnCount = Global.conSync().getCount("Showrooms");
    }
}
