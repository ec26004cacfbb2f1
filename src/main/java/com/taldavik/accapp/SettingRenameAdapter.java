/*
 * Loads every Translation row, ordered by Number, into an array once at construction and renders
 * each row as a name and a value. Since the data is read only once, the activity shows changes by
 * building a new adapter rather than reloading this one. selectRow marks one highlighted position,
 * and refresh posts notifyDataSetChanged to the UI thread so it can be called from any thread. Row
 * views are reused through a small holder kept in each view's tag.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class SettingRenameAdapter extends BaseAdapter {
    // Public ----------------------------------------------------------------------------------------------------------
    public ArbDbClass.TRenameRow[] rows;
    public SettingRename act;
    /**
     * -1 means no row is selected; any other value is a list position to highlight.
     */
    public int selectRow = -1;
    /**
     * Returned by getCount; stays 0 if the query fails before it is set, so the list shows
     * nothing.
     */
    public int rowCount = 0;
    /**
     * Background used for the selected row; other rows are painted white.
     */
    public int selectColor = -1;
    public int rowColor = 0;

    // Constructor -----------------------------------------------------------------
    public SettingRenameAdapter(SettingRename _act) {
        try {
            selectRow = -1;
            this.act = _act;

            selectColor = Global.getRowSelectColor();
            rowColor = Global.getRowDefaultColor();

            ArbDbCursor cursor = null;
            try {
                String sql = " select * from Translation order by Number ";
                cursor = Global.con().rawQuery(sql);
                rowCount = cursor.getCountRow();
                rows = new ArbDbClass.TRenameRow[rowCount];

                // num starts at -1 and is incremented before each write, so the first row lands at
                // index 0.
                int num = -1;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    num++;
                    rows[num] = new ArbDbClass.TRenameRow();
                    rows[num].Name = cursor.getStr("Name");
                    rows[num].Value = cursor.getStr("Value");
                    cursor.moveToNext();
                }
                // Logs how many rows were read.
                Global.addMes("rowCount: " + Integer.toString(rowCount));
            } finally {
                // The cursor is closed even when reading a row throws.
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // Errors are logged rather than thrown, so the adapter is still created with whatever
            // was read.
            Global.addError("Acc799", e);
        }
    }

    // Override --------------------------------------------------------------------
    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and getItem returns it as well.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater mInflater1 = act.getLayoutInflater();
            LayoutView layView1;
            // A new row view is inflated only when there is none to reuse; its holder is kept in
            // the tag so reused views skip the findViewById lookups.
            if (convertView == null) {
                layView1 = new LayoutView();
                convertView = mInflater1.inflate(R.layout.box_rename, null);

                layView1.textName = (TextView) convertView.findViewById(R.id.textName);
                Global.setSizeTextView(layView1.textName);
                layView1.textValue = (TextView) convertView.findViewById(R.id.textValue);
                Global.setSizeTextView(layView1.textValue);
                layView1.layoutName = (LinearLayout) convertView.findViewById(R.id.layoutName);
                layView1.layoutValue = (LinearLayout) convertView.findViewById(R.id.layoutValue);
                convertView.setTag(layView1);
            } else {
                layView1 = (LayoutView) convertView.getTag();
            }

            // A null slot is drawn as an empty white row rather than failing.
            if (rows[position] != null) {
                layView1.textName.setText(rows[position].Name);
                layView1.textValue.setText(rows[position].Value);

                layView1.setTextColor(Color.BLACK);
                // Colours are set on every bind because a reused view still carries the previous
                // row's colours.
                if (selectRow == position)
                    layView1.setBackgroundColor(selectColor);
                else
                    layView1.setBackgroundColor(Color.WHITE);
            } else {
                layView1.textName.setText("");
                layView1.textValue.setText("");

                layView1.setTextColor(Color.BLACK);
                layView1.setBackgroundColor(Color.WHITE);
            }
        } catch (Exception e) {
            Global.addError("Acc976", e);
        }
        // The view is returned even if binding threw, so the list still gets a view for that
        // position.
        return convertView;
    }

    // Method ----------------------------------------------------------------------
    public void refresh() {
        // Refreshes the content of the data collation
        try {
            // notifyDataSetChanged must run on the UI thread, so the call is posted through the
            // activity.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SettingRenameAdapter.this.notifyDataSetChanged();
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });
        } catch (Exception e) {
            Global.addError("Acc218", e);
        }
    }
    // Private Class ---------------------------------------------------------------
    private class LayoutView {
        /**
         * Holds one row's views; the colour setters apply the same colour to both text views.
         */
        TextView textName;
        TextView textValue;
        LinearLayout layoutName;
        LinearLayout layoutValue;

        public void setBackgroundColor(int color) {
            textName.setBackgroundColor(color);
            textValue.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            textName.setTextColor(color);
            textValue.setTextColor(color);

        }
    }

    // End -------------------------------------------------------------------------

}
