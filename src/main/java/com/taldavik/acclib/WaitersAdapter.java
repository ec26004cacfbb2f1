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
    public void execute(ArbDbStyleActivity act, Dialog dialog, ArbDbSQL conAdapter, String sql, boolean isShowCode, String codeRow, String nameField, int imageID, boolean isShowImagePos) {
        // The icon is set after super.execute, so whatever imageID the caller passes is always
        // replaced.
        super.execute(act, dialog, conAdapter, sql, isShowCode, codeRow, nameField, imageID, isShowImagePos);

        this.imageID = R.drawable.waiter;
    }
}
