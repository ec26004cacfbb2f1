/*
 * Reuses TablesAdapter unchanged for loading and coloring table rows and changes only
 * startSetting, where row selection is turned off.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class StateTablesAdapter extends TablesAdapter {

    @Override
    public void execute(ArbDbStyleActivity act, Dialog dialog, ArbDbSQL conAdapter, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isShowImage) {
        super.execute(act, dialog, conAdapter, sql, isShowCode, field, nameField, rowID, isShowImage);
    }

    @Override
    public void startSetting() {
        // super.startSetting runs first, so the values set after it win; columnCount repeats the
        // Setting.tableCount value the parent already assigns.
        super.startSetting();
        isSelectRow = false;
        columnCount = Setting.tableCount;
    }
}
