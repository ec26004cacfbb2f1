/*
 * Merges two arrays of SQL client entries into one numbered list of server address and port, shown
 * as three-cell rows with alternating background colors. The constructor first counts the non-null
 * entries of both arrays to size the row array, then fills the array in a second pass: customer
 * entries first, other entries after them. getView only reads that array. refresh redraws the list
 * from the array but does not re-read the source arrays.
 */
package com.taldavik.accapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbSQLClass;

public class ServerAdapter extends BaseAdapter {
    /**
     * Null source entries are skipped, so every index below rowCount holds a row unless the
     * constructor failed partway.
     */
    public TListRow[] row;
    private int rowColor = 0;
    private int selectRow = -1;
    private int selectColor = -1;
    private int rowCount = 0;

    /**
     * number is the 1-based position in the merged list; port is already converted to text.
     */
    public static class TListRow {
        public int number = 0;
        public String server = "";
        public String port = "";
    }

    /**
     * Either array may be null or contain nulls. For example, customer [A, null, B] and other [C]
     * give rowCount 3 and rows numbered A=1, B=2, C=3.
     */
    public ServerAdapter(ArbSQLClass.ClientSQL[] customer, ArbSQLClass.ClientSQL[] other) {
        int i = -1;
        try {
            // Counting first lets the array be allocated once at its exact size.
            this.rowCount = 0;
            if (customer != null) {
                for (int j = 0; j < customer.length; j++) {
                    if (customer[j] != null) this.rowCount++;
                }
            }
            if (other != null) {
                for (int j = 0; j < other.length; j++) {
                    if (other[j] != null) this.rowCount++;
                }
            }

            this.selectRow = -1;
            this.rowColor = Global.act.getResources().getColor(R.color.arb_db_back_grid);
            this.selectColor = Global.act.getResources().getColor(R.color.arb_db_select_row);
            this.row = new TListRow[this.rowCount];
            if (customer != null) {
                for (int j = 0; j < customer.length; j++) {
                    if (customer[j] != null) {
                        i++;
                        this.row[i] = new TListRow();
                        // Numbers follow the merged index i, not the source index j, so skipped
                        // nulls leave no gaps.
                        this.row[i].number = (i + 1);
                        this.row[i].server = customer[j].ip;
                        this.row[i].port = Integer.toString(customer[j].port);
                    }
                }
            }
            if (other != null) {
                for (int j = 0; j < other.length; j++) {
                    if (other[j] != null) {
                        // i continues from the customer pass, so other entries are numbered after
                        // all customer entries.
                        i++;
                        this.row[i] = new TListRow();
                        this.row[i].number = (i + 1);
                        this.row[i].server = other[j].ip;
                        this.row[i].port = Integer.toString(other[j].port);
                    }
                }
            }
        } catch (Exception e)
        {
            // A failure is logged, and any rows filled up to that point are kept.
            Global.addError("Acc601", e);
        }
    }

    public int getCountRow() {
        return this.rowCount;
    }

    /**
     * Same count as getCountRow, returned as a double.
     */
    public double getTotalRows() {
        return this.rowCount;
    }

    public int getCount() {
        return this.rowCount;
    }

    /**
     * Returns the position itself; callers read row[position] for the data.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the holder from a recycled view's tag. Otherwise it inflates box_info_server with the
     * global activity's inflater and looks up the three cells once.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = Global.act.getLayoutInflater();
            LayoutView localLayoutView;
            if (convertView == null) {
                localLayoutView = new LayoutView();
                convertView = inflater.inflate(R.layout.box_info_server, null);
                localLayoutView.textNumber = ((TextView) convertView.findViewById(R.id.textNumber));
                Global.setSizeTextView(localLayoutView.textNumber);
                localLayoutView.textServer = ((TextView) convertView.findViewById(R.id.textServer));
                Global.setSizeTextView(localLayoutView.textServer);
                localLayoutView.textPort = ((TextView) convertView.findViewById(R.id.textPort));
                Global.setSizeTextView(localLayoutView.textPort);
                convertView.setTag(localLayoutView);
            } else {
                localLayoutView = (LayoutView) convertView.getTag();
            }
            // A missing row is drawn blank, which clears text left over in a recycled view.
            if (this.row[position] != null) {
                localLayoutView.textNumber.setText(Integer.toString(this.row[position].number));
                localLayoutView.textServer.setText(this.row[position].server);
                localLayoutView.textPort.setText(this.row[position].port);
            } else {
                localLayoutView.textNumber.setText("");
                localLayoutView.textServer.setText("");
                localLayoutView.textPort.setText("");
            }
            // The background is reset on every call: selectColor for the selected position, a
            // fixed value for even positions and the grid color for odd ones.
            if (this.selectRow == position) {
                localLayoutView.setBackgroundColor(this.selectColor);
            } else if (position % 2 == 0) {
                localLayoutView.setBackgroundColor(-1);
            } else localLayoutView.setBackgroundColor(this.rowColor);
            localLayoutView.setTextColor(-16777216);
        } catch (Exception e) {
            Global.addError("Acc324", e);
        }
        return convertView;
    }

    /**
     * Tells the list to redraw from the current row array; errors are logged.
     */
    public void refresh() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            Global.addError("Acc325", e);
        }
    }

    /**
     * View holder for one row's three cells, stored as the view's tag.
     */
    private class LayoutView {
        TextView textNumber;
        TextView textPort;
        TextView textServer;

        private LayoutView() {
        }

        public void setBackgroundColor(int color) {
            this.textNumber.setBackgroundColor(color);
            this.textServer.setBackgroundColor(color);
            this.textPort.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            this.textNumber.setTextColor(color);
            this.textServer.setTextColor(color);
            this.textPort.setTextColor(color);
        }
    }
}
