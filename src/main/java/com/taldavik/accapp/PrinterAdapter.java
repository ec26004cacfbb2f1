/*
 * Shows printer connection status in a ListView. The constructor copies each non-null PrinterBase
 * entry into a compact rows array with a translated message, and getView fills recycled
 * box_printer rows with server, message and a check image. Rows are zebra-striped, with the
 * selected row highlighted. Tapping a different row updates selectRow and calls refresh, which
 * makes the list redraw.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbMainActivity;
import com.dalvevex.arbprintgeneral.ArbPrinterBase;
import com.dalvevex.arbstandard.ArbBaseAdapter;

public class PrinterAdapter extends ArbBaseAdapter {
    /**
     * Holds only non-null entries, at indices 0 to rowCount-1.
     */
    public ArbDbClass.TPrinterRow[] rows;
    private int rowCount = 0;
    private int rowColor = 0;
    /**
     * -1 means no row is selected.
     */
    private int selectRow = -1;
    private int selectColor = -1;
    private ArbDbMainActivity act;
    private ListView list;
    public PrinterAdapter(ArbDbMainActivity act, ListView list, ArbPrinterBase.PrinterBase[] printerBase) {
        try {
            // A null array gives zero rows and returns before act, list and the click listener are
            // set.
            if (printerBase == null) {
                rowCount = 0;
                return;
            }

            // The first pass counts non-null entries so rows can be sized exactly; for example,
            // [A, null, B] gives count 2.
            int count = 0;
            for (int i = 0; i < printerBase.length; i++)
                if (printerBase[i] != null)
                    count++;

            this.list = list;
            selectRow = -1;
            this.act = act;

            rowColor = act.getResources().getColor(R.color.arb_db_back_grid);
            selectColor = act.getResources().getColor(R.color.arb_db_select_row);
            rowCount = count;
            rows = new ArbDbClass.TPrinterRow[count];
            // Starts at -1 and is incremented before each store, so [A, null, B] fills rows[0]
            // with A and rows[1] with B.
            int num=-1;
            for (int i = 0; i < printerBase.length; i++) {
                if (printerBase[i] != null) {
                    num++;
                    rows[num] = new ArbDbClass.TPrinterRow();
                    rows[num].server = printerBase[i].server;
                    rows[num].isConnect = printerBase[i].isConnect;
                    // Translates through Global.act, not through the act passed to this
                    // constructor.
                    rows[num].message = Global.act.getLang(printerBase[i].mes);
                }

            }

        } catch (Exception e) {
            Global.addError("Acc417", e);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping the row that is already selected does nothing, which avoids a needless
                // redraw.
                if (selectRow != position) {
                    selectRow = position;
                    refresh();
                }
            }
        });
    }



    /**
     * getCountRow, getTotalRows and getCount all report the same rowCount; getTotalRows returns it
     * as a double.
     */
    public int getCountRow() {
        return rowCount;
    }
    public double getTotalRows() {
        return rowCount;
    }
    public int getCount() {
        return rowCount;
    }
    /**
     * Returns the position itself rather than a row object.
     */
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            LayoutInflater inflater = act.getLayoutInflater();
            LayoutView holder;
            // A new row view is inflated only when none is recycled, and its child views are
            // cached in a LayoutView tag for reuse.
            if (convertView == null) {

                holder = new LayoutView();

                convertView = inflater.inflate(R.layout.box_printer, null);

                holder.textServer = (TextView) convertView.findViewById(R.id.textServer);
                Global.setSizeTextView(holder.textServer);
                holder.textConnect = (TextView) convertView.findViewById(R.id.textConnect);
                Global.setSizeTextView(holder.textConnect);
                holder.imageConnect = (ImageView) convertView.findViewById(R.id.imageConnect);
                holder.layoutConnect = (LinearLayout) convertView.findViewById(R.id.layoutConnect);
                holder.textMessage = (TextView) convertView.findViewById(R.id.textMessage);
                Global.setSizeTextView(holder.textMessage);
                // The connection state is shown only by the image; the text label is always
                // hidden.
                holder.textConnect.setVisibility(View.GONE);
                holder.imageConnect.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (LayoutView) convertView.getTag();
            }

            if (rows[position] != null) {
                holder.textServer.setText(rows[position].server);
                holder.textMessage.setText(rows[position].message);
                if (rows[position].isConnect)
                    holder.imageConnect.setImageResource(R.drawable.check_true);
                else
                    holder.imageConnect.setImageResource(R.drawable.check_false);
            } else {
                holder.textServer.setText("");
                holder.textMessage.setText("");
            }

            // Selection wins over striping; unselected even positions are white, and odd ones use
            // rowColor. For example, position 2 is white and position 3 gets the grid color.
            if (selectRow == position)
                holder.setBackgroundColor(selectColor);
            else if (position % 2 == 0)
                holder.setBackgroundColor(Color.WHITE);
            else
                holder.setBackgroundColor(rowColor);

            holder.setTextColor(Color.BLACK);
        } catch (Exception e) {
            Global.addError("Acc324", e);
        }

        // Called on every getView, even after an exception was logged above.
        refreshSystem(act);
        return convertView;
    }

    public void refresh() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            Global.addError("Acc325", e);
        }
    }

    /**
     * Caches one row's child views so getView skips repeated findViewById calls.
     */
    private class LayoutView {
        TextView textServer;
        TextView textConnect;
        ImageView imageConnect;
        LinearLayout layoutConnect;
        TextView textMessage;

        /**
         * layoutConnect gets the row background too, but not the text color, since it holds the
         * image.
         */
        public void setBackgroundColor(int color) {
            textServer.setBackgroundColor(color);
            layoutConnect.setBackgroundColor(color);
            textMessage.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            textServer.setTextColor(color);
            textMessage.setTextColor(color);
        }
    }

}
