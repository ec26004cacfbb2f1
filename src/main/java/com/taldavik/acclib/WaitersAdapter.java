package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

/**
 * Box adapter for waiters whose only change is the fixed waiter icon.
 */
public class WaitersAdapter extends ArbDbBoxAdapter {

    @Override
    public void execute(ArbDbStyleActivity act, Dialog dialog, ArbDbSQL conAdapter, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isShowImage) {
        // The passed row layout id is handed on; the icon field imageID is set after super.execute.
        super.execute(act, dialog, conAdapter, sql, isShowCode, field, nameField, rowID, isShowImage);

        this.imageID = R.drawable.waiter;
    }
}
