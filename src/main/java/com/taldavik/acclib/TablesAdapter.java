/*
 * Loads table rows into the box adapter, then colors each row by the open Pos bills that reference
 * its GUID. execute gathers the loaded GUIDs and runs getStateTable either on the calling thread
 * for an SQLite2 connection or on a new thread after a connection check. getStateTable sets the
 * row colors and posts a refresh to the UI thread.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class TablesAdapter extends ArbDbBoxAdapter {

    @Override
    public void execute(ArbDbStyleActivity act, Dialog dialog, ArbDbSQL conAdapter, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isShowImage) {
        // The passed row layout id is handed on; the icon field imageID is set after super.execute.
        super.execute(act, dialog, conAdapter, sql, isShowCode, field, nameField, rowID, isShowImage);

        this.imageID = R.drawable.tables;

        try {
            String s = "";
            // Builds the IN list from the first rowCountFull rows; GUIDs A and B give "'A', 'B'".
            for (int i = 0; i < rowCountFull; i++) {
                if (s.equals(""))
                    s = "'" + rows[i].guid + "'";
                else
                    s = s + ", '" + rows[i].guid + "'";
            }

            // With no rows no query is run and no colors change.
            if (s.equals(""))
                return;

            // Only SQLite2 queries on the calling thread; every other connection type returns at
            // once, and the colors arrive later from the worker thread.
            if (Global.getTypeCon() == ArbSQLClass.TypeSQL.SQLite2) {
                getStateTable(s);
                return;
            }

            getStateTableThread(s);

        } catch (Exception ex) {
            Global.addError("Acc237", ex);
        }
    }

    private void getStateTableThread(final String s) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    // If the connection check fails, the thread ends quietly and the rows keep
                    // their current colors.
                    if (!Global.isCheckConnect(act))
                        return;

                    getStateTable(s);

                } catch (Exception ex) {
                    Global.addError("Acc231", ex);
                }
            }
        };

        thread.start();
    }

    private void getStateTable(String s) {
        try {
            // StateBill < 2 keeps only bills with a state below 2, so the final else below is
            // reached only by negative states.
            String queryStr = "select StateBill, TypeBill, TableGUID, Printer from Pos where TableGUID in (" + s +
                    ") and StateBill < " + Integer.toString(2);

            ArbDbCursor dr = null;
            try {
                dr = Global.con().rawQuery(queryStr);

                dr.moveToFirst(); // переходим к началу набора данных
                while (!dr.isAfterLast()) // пока не дойдем до последней записи
                {
                    int s1 = dr.getInt("StateBill");
                    String g = dr.getGuid("TableGUID");
                    int typeBill = dr.getInt("TypeBill");
                    int printer = dr.getInt("Printer");

                    for (int i = 0; i < rowCountFull; i++) {
                        if (g.equals(rows[i].guid)) {
                            // State 0 takes one of three colors, checked in order: delivery bill,
                            // Printer above 0, then any other; state 1 has its own color. When
                            // several bills reference one table, the last one read sets its color.
                            if (s1 == 0)
                                if (typeBill == Const.typeBillDelivery)
                                    rows[i].color = 0xffcba675;
                                else if (printer > 0)
                                    rows[i].color = 0xfff39200;
                                else
                                    rows[i].color = 0xffed677a;
                            else if (s1 == 1)
                                rows[i].color = 0xffb7d167;
                            else
                                rows[i].color = 0xffffffff;
                        }

                    }
                    dr.moveToNext();
                }

            } finally {
                if (dr != null)
                    dr.close();
            }

            // The refresh goes through Global.act.runOnUiThread because this method may run on the
            // worker thread, and Android views must be changed on the UI thread.
            Global.act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        Global.addError("Acc018", ex);
                    }

                }
            });

        } catch (Exception ex) {
            Global.addError("Acc160", ex);
        }
    }

    @Override
    public void startSetting() {
        super.startSetting();
        columnCount = Setting.tableCount;
    }
}
