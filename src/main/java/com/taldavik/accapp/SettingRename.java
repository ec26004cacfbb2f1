/*
 * Keeps a list of name-to-value pairs in the Translation table and lets the user pick, replace or
 * add one. reload builds a new SettingRenameAdapter on a worker thread, which runs the query, and
 * attaches it to the list on the UI thread while a progress dialog shows. Tapping a row stores its
 * position in the adapter's selectRow and copies its Name and Value into the two edit fields.
 * Saving deletes any row with the same Name, inserts a new row numbered one above the current
 * maximum, then reloads the list.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class SettingRename extends ArbDbStyleActivity {
    // Private ---------------------------------------------------------------------------------------------------------
    private SettingRenameAdapter adapter;
    /**
     * listView must be assigned before reload runs, because reload's UI-thread step attaches the
     * new adapter to it.
     */
    private ListView listView;
    private ArbDBEditText editOrigin;
    private ArbDBEditText editContrast;

    // Event -----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_rename);
        try {
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new ArbDbStyleActivity.close_click());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new refresh_click());
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(getLang(R.string.clinic_setting));
            textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            // The list is found and loading starts before the edit fields are looked up; reload
            // touches only listView and adapter, so this order is enough.
            listView = (ListView) findViewById(R.id.listTree);
            reload();

            editOrigin = (ArbDBEditText) findViewById(R.id.editOrigin);
            editContrast = (ArbDBEditText) findViewById(R.id.editContrast);

            ((ArbDbButton) findViewById(R.id.butAdd)).setOnClickListener(new save_clicker());

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Storing the position lets getView paint this row in the selection colour
                        // once refresh triggers a redraw.
                        adapter.selectRow = position;
                        // position indexes the rows array that the current adapter read from
                        // Translation.
                        editOrigin.setText(adapter.rows[position].Name);
                        editContrast.setText(adapter.rows[position].Value);
                        adapter.refresh();
                    } catch (Exception e) {
                        Global.addError("Acc346", e);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while building the screen is logged and the screen is closed through
            // errorSettingClose.
            Global.addError("Acc330", e);
            errorSettingClose();
        }
    }

    // Method ----------------------------------------------------------------------

    public void reload() {
        // The dialog is indeterminate and is cancelled in the finally block, so it closes even
        // when the query throws.
        final ProgressDialog dialog = ProgressDialog.show(this, "", Global.getLang(R.string.loading_please_wait), true);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The adapter constructor runs the select query, so it happens here off the UI
                    // thread; each reload replaces the adapter, and with it the selection.
                    adapter = new SettingRenameAdapter(SettingRename.this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // setAdapter touches the view, so it is posted back to the UI thread.
                            listView.setAdapter(adapter);
                        }
                    });
                } catch (Exception e) {
                    Global.addError("Acc346", e);
                } finally {
                    dialog.cancel();
                }
            }
        }.start();
    }

    // Private Class ---------------------------------------------------------------

    private class save_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String origin = editOrigin.getStr();
                String contrast = editContrast.getStr();

                // Both fields must be non-empty; otherwise nothing is written, but the list is
                // still reloaded below.
                if (!origin.equals("") && !contrast.equals("")) {
                    // Single quotes are doubled so the name stays inside the SQL literal, e.g.
                    // O'Neil becomes 'O''Neil'. Deleting first means saving an existing Name
                    // replaces its Value rather than adding a second row.
                    Global.con().execSQL("delete from Translation where Name = '" + origin.replace("'", "''") + "'");

                    // The new row takes the next number after the current maximum, e.g. a maximum
                    // of 7 gives 8.
                    int Number = Global.getMaxNumber("Translation") + 1;
                    // The six placeholders are bound by position, in the column order listed.
                    String sql = " insert into Translation  (Number, GUID, Name, Value,ModifiedDate, UserGUID)  values  (?, ?, ?, ?, ?, ?) ";
                    ArbDbStatement stmt = Global.con().compileStatement(sql);
                    stmt.bindInt(1, Number);
                    stmt.bindGuid(2, Global.newGuid());
                    stmt.bindStr(3, origin);
                    stmt.bindStr(4, contrast);
                    stmt.bindDateTime(5, Global.getDateTimeNow());
                    stmt.bindGuid(6, Global.userGUID);
                    stmt.executeInsert();
                }
                // A fresh adapter starts with selectRow at -1, so after saving no row stays
                // highlighted.
                reload();
            } catch (Exception e) {
                Global.addError("Acc346", e);
            }
        }
    }

    /**
     * Rebuilds the list from the table on demand.
     */
    public class refresh_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            reload();
        }
    }

    /**
     * Closes the activity when clicked.
     */
    public class menu_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    // End -------------------------------------------------------------------------
}
