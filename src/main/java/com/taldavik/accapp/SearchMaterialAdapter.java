/*
 * Loads the result of one SQL query on the materials connection into an in-memory array of rows
 * and shows them as a four-cell list row (code, name, quantity, price) with alternating background
 * colors. The constructor runs the query once, copies each cursor row into a TListRow and closes
 * the cursor. After that, getView only reads the array, so a different search needs a new adapter.
 * A failed query is logged and leaves the adapter reporting zero rows. Each rendered row also
 * calls the inherited refreshSystem with the given activity or, when none was given, the global
 * one.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbBaseAdapter;

public class SearchMaterialAdapter extends ArbBaseAdapter {
    private ArbDbStyleActivity act;
    private Dialog dlg;

    /**
     * Filled only by the constructor, one element per cursor row in cursor order. Callers read it
     * directly by list position, since getItem returns just the position.
     */
    public TListRow[] row;
    private int rowCount=0;

    /**
     * Background for odd positions. selectRow starts at -1, which matches no list position.
     */
    private int rowColor=0;
    private int selectRow=-1;
    private int selectColor=-1;

    /**
     * Plain copy of one result row; the defaults leave unset fields as empty text and zero.
     */
    public static class TListRow {
        public String guid="";
        public String name="";
        public String code="";
        public double qty=0;
        public double price=0;

    }

    /**
     * View holder kept as the row view's tag, so a recycled view skips the findViewById lookups.
     */
    private class WordView {
        TextView textCode;
        TextView textName;
        TextView textQty;
        TextView textPrice;


        /**
         * Applies one color to all four cells so the row shows as a single band.
         */
        public void setBackgroundColor(int color) {
            textCode.setBackgroundColor(color);
            textName.setBackgroundColor(color);
            textQty.setBackgroundColor(color);
            textPrice.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            textCode.setTextColor(color);
            textName.setTextColor(color);
            textQty.setTextColor(color);
            textPrice.setTextColor(color);
        }

    }

    /**
     * sql must return the columns GUID, Code, Name, Price and Qty, because each row is read by
     * those names. The colors are read before the query, so they are set even when the query
     * fails.
     */
    public SearchMaterialAdapter(ArbDbStyleActivity act, Dialog dlg, String sql) {
        int i = -1;
        ArbDbCursor theCursor = null;
        try {
            this.act = act;
            rowColor = Global.act.getResources().getColor(R.color.arb_db_back_grid);
            selectColor = Global.act.getResources().getColor(R.color.arb_db_select_row);
            this.dlg = dlg;
            try {
                theCursor = Global.conSyncMats().rawQuery(sql);
                // The array is sized from the reported count before iterating. i starts at -1 and
                // is raised before each write, so the first row lands in index 0.
                this.rowCount = theCursor.getCountRow();
                row = new TListRow[rowCount];
                theCursor.moveToFirst();
                while (!theCursor.isAfterLast()) {
                    i++;
                    row[i] = new TListRow();
                    row[i].guid = theCursor.getGuid("GUID");
                    row[i].code = theCursor.getStr("Code");
                    row[i].name = theCursor.getStr("Name");
                    row[i].price = theCursor.getDouble("Price");
                    row[i].qty = theCursor.getDouble("Qty");
                    theCursor.moveToNext();
                }
            } finally {
                // The finally block closes the cursor on success and on failure; the outer catch
                // still receives any exception.
                if (theCursor != null)
                    theCursor.close();
            }
        } catch (Exception e) {
            Global.addError("Acc091", e);
            // Any failure, including one partway through the loop, sets the count to zero, so the
            // list shows no rows even if row was partly filled.
            rowCount = 0;
        }
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        // can just return position here
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = dlg.getLayoutInflater();
            WordView localWordView ;
            // Here view may be passed in for re-use, or we make a new one.
            if (convertView == null)
            {
                localWordView = new WordView();
                convertView = inflater.inflate(R.layout.box_details_search, null);

                localWordView.textCode = (TextView) convertView.findViewById(R.id.textCode);
                Global.setSizeTextView(localWordView.textCode);
                localWordView.textName = (TextView) convertView.findViewById(R.id.textName);
                Global.setSizeTextView(localWordView.textName);
                localWordView.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
                Global.setSizeTextView(localWordView.textPrice);
                localWordView.textQty = (TextView) convertView.findViewById(R.id.textQty);
                Global.setSizeTextView(localWordView.textQty);
                // Tag the view with this class
                convertView.setTag(localWordView);
            }
            else localWordView = (WordView) convertView.getTag();

            // A position with no row object is drawn blank, which also clears text left over in a
            // recycled view.
            if(row[position]!=null) {
                localWordView.textCode.setText(row[position].code);
                localWordView.textName.setText(row[position].name);
                localWordView.textQty.setText(ArbDbFormat.qty(row[position].qty));
                localWordView.textPrice.setText(ArbDbFormat.price(row[position].price));
            }
            else {
                localWordView.textCode.setText("");
                localWordView.textName.setText("");
                localWordView.textQty.setText("");
                localWordView.textPrice.setText("");
            }

            // Colors are set on every call because a recycled view keeps the previous row's
            // colors. For example, position 3 gets rowColor and position 4 gets white.
            if(selectRow==position) {
                localWordView.setBackgroundColor(selectColor);
            } else {
                if(position % 2==0) localWordView.setBackgroundColor(Color.WHITE);
                else localWordView.setBackgroundColor(rowColor);
            }
            localWordView.setTextColor(Color.BLACK);
        } catch (Exception e) {
            Global.addError("Acc308",e);
        }
        // Placed after the try, so it runs even when filling the row failed.
        refreshSystem();
        return convertView;
    }

    /**
     * Picks the activity passed to the inherited overload: the one given to the constructor, or
     * ArbDbGlobal.activity when that was null.
     */
    private void refreshSystem() {
        if (act == null) {
            refreshSystem(ArbDbGlobal.activity);
        } else {
            refreshSystem(act);
        }

    }
}
