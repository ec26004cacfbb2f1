/*
 * Loads one order's lines from PosItems joined with Materials into an array of ListRow objects,
 * then shows them in a ListView with per-line colouring and a tapped-row highlight. The
 * constructor runs the query once, fills the array and records the highest NumberOrder, and later
 * code only reads that array. Tapping a row stores its position and calls refresh, which reposts
 * notifyDataSetChanged on the UI thread so getView redraws the highlight. getGUID and
 * getSelectGUID expose line GUIDs built from the same array.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class OrderDetailsAdapter extends BaseAdapter {

    /**
     * GUID of the order whose lines were loaded, kept as passed to the constructor.
     */
    public String parentGUID;
    /**
     * One entry per query row; its length equals rowCount and its order follows the query's
     * ordering.
     */
    public ListRow[] row;

    private ArbDbStyleActivity act;
    /**
     * Position of the tapped row, or -1 until a row is tapped.
     */
    private int selectRow = -1;
    private int rowCount = 0;
    private int rowColor = 0;
    private int selectColor = -1;
    /**
     * Highest NumberOrder among the loaded rows, used by getView to tell the latest rows from
     * older ones.
     */
    private int numberOrder = 0;

    /**
     * Any exception is logged, so a failed load leaves the adapter with whatever fields were set
     * before the failure.
     */
    public OrderDetailsAdapter(ArbDbStyleActivity a, String orderGUID, ListView lv) {
        try {
            parentGUID = orderGUID;

            rowColor = Global.getRowDefaultColor();
            selectColor = Global.getRowSelectColor();

            act = a;

            // Global.getFieldName() is concatenated in as the Materials column read as
            // MaterialName, so the displayed name depends on that helper.
            String sql = " select PosItems.Number, PosItems.NumberOrder, " +
                    "PosItems.GUID, Materials.PartGUID, Materials." + Global.getFieldName() + " as MaterialName, " +
                    "PosItems.Price as Price, PosItems.Qty as Qty," +
                    "PosItems.Notes as Notes, PosItems.Printer from PosItems " +
                    " inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
                    " where (PosItems.ParentGUID = '" + orderGUID + "') ";

            String partGUID = Global.getParentPart(Setting.partDef);
            // When partDef is not the all-zero GUID literal and department printing is off, only
            // lines with Printer 0 whose material part is in partGUID are loaded; partGUID is
            // spliced into an IN list.
            if (!Setting.partDef.equals("00000000-0000-0000-0000-000000000000") && !Setting.isPrintOrdersDepartments)
                sql += " and (PosItems.Printer = 0) and (Materials.PartGUID in (" + partGUID + ")) ";

            // Ordering is set only in department-printing mode; otherwise rows come back in
            // whatever order the database returns.
            if (Setting.isPrintOrdersDepartments)
                sql += " order by PosItems.Printer, Materials.PartGUID DESC, PosItems.NumberOrder DESC ";
            Global.addMes(sql);

            ArbDbCursor cr = null;
            try {
                cr = Global.con().rawQuery(sql);
                // The array is sized from the cursor's row count before iterating, so the loop
                // index must stay below that count.
                rowCount = cr.getCountRow();
                row = new ListRow[rowCount];
                cr.moveToFirst();
                int i = -1;
                while (!cr.isAfterLast()) {
                    i++;
                    row[i] = new ListRow();
                    // The shown number is the 1-based position in this list, not the
                    // PosItems.Number column.
                    row[i].number = i + 1;
                    row[i].numberOrder = cr.getInt("NumberOrder");
                    row[i].guid = cr.getGuid("GUID");
                    row[i].matName = cr.getStr("MaterialName");

                    row[i].qty = cr.getDouble("Qty");
                    row[i].price = cr.getDouble("Price");
                    row[i].notes = cr.getStr("Notes");
                    row[i].printer = cr.getInt("Printer");


                    String part = cr.getGuid("PartGUID");
                    // Items outside the current department's parts are marked
                    if (!partGUID.equals("00000000-0000-0000-0000-000000000000") && Setting.isPrintOrdersDepartments)
                        row[i].isLine = partGUID.indexOf(part) < 0;

                    // Tracks the maximum, e.g. NumberOrder values 1, 2, 2 leave numberOrder at 2.
                    if (row[i].numberOrder > numberOrder) {
                        numberOrder = row[i].numberOrder;
                    }

                    cr.moveToNext();
                }
            } finally {
                // The cursor is closed even when reading a column throws.
                if (cr != null) cr.close();
            }

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id) {
                    // Re-tapping the selected row does nothing, which avoids a redundant redraw.
                    if (selectRow != position) {
                        selectRow = position;
                        refresh();
                    }
                }
            });
        } catch (Exception ex) {
            Global.addError("Acc1073", ex);
        }
    }

    /**
     * Posts the redraw through runOnUiThread so it is also usable from a non-UI thread.
     */
    public void refresh() {
        try {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged2();
                    } catch (Exception ex) {
                        Global.addError("Acc345", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Global.addError("Acc218", ex);
        }
    }

    public void notifyDataSetChanged2() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a ListRow.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflat = act.getLayoutInflater();
            LayoutView holder;
            // A new view is inflated and its TextViews cached in a LayoutView tag only when there
            // is no recycled view; recycled views reuse the tag.
            if (convertView == null) {
                holder = new LayoutView();

                convertView = inflat.inflate(R.layout.box_details_order, null);

                holder.textNumber = convertView.findViewById(R.id.textNumber);
                Global.setSizeTextView(holder.textNumber);
                holder.textName = convertView.findViewById(R.id.textName);
                Global.setSizeTextView(holder.textName);
                holder.textQty = convertView.findViewById(R.id.textQty);
                Global.setSizeTextView(holder.textQty);
                holder.textPrice = convertView.findViewById(R.id.textPrice);
                Global.setSizeTextView(holder.textPrice);
                holder.textTotal = convertView.findViewById(R.id.textTotal);
                Global.setSizeTextView(holder.textTotal);
                holder.textNotes = convertView.findViewById(R.id.textNotes);
                Global.setSizeTextView(holder.textNotes);

                // The total block inside the layout is always hidden here, though textTotal is
                // still filled.
                convertView.findViewById(R.id.layoutTotal).setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (LayoutView) convertView.getTag();
            }
            if (row[position] != null) {
                holder.textNumber.setText(Integer.toString(row[position].number));
                holder.textName.setText(row[position].matName);
                holder.textQty.setText(ArbDbFormat.qty(row[position].qty));
                holder.textPrice.setText(ArbDbFormat.price(row[position].price));
                // Line total is price times quantity, e.g. 2.5 at 4 gives 10 before formatting.
                holder.textTotal.setText(ArbDbFormat.price(row[position].price * row[position].qty));
                holder.textNotes.setText(row[position].notes);

                // Checks run in priority order: a non-zero printer gives green with
                // strike-through, then isLine gives red with strike-through, then lines from the
                // highest NumberOrder are blue, and the rest black.
                if (row[position].printer > 0) {
                    holder.setTextItalic();
                    holder.setTextColor(0xFF009640);
                } else if (row[position].isLine) {
                    holder.setTextItalic();
                    holder.setTextColor(Color.RED);
                } else if (row[position].numberOrder == numberOrder) {
                    holder.setTextNormal();
                    holder.setTextColor(Color.BLUE);
                } else {
                    holder.setTextNormal();
                    holder.setTextColor(Color.BLACK);
                }
            } else {
                holder.textNumber.setText("");
                holder.textName.setText("");
                holder.textQty.setText("");
                holder.textPrice.setText("");
                holder.textTotal.setText("");
                holder.textNotes.setText("");
            }
            // The tapped row overrides striping; otherwise even positions are white and odd
            // positions use rowColor.
            if (selectRow == position)
                holder.setBackgroundColor(selectColor);
            else if (position % 2 == 0)
                holder.setBackgroundColor(Color.WHITE);
            else
                holder.setBackgroundColor(rowColor);
        } catch (Exception ex) {
            Global.addError("Acc551", ex);
        }

        return convertView;
    }

    /**
     * Builds a comma-separated list of quoted GUIDs, skipping marked lines and lines with a
     * non-zero printer; two kept lines g1 and g2 give "'g1','g2'", and no kept lines give an empty
     * string.
     */
    public String getGUID() {
        String sql = "";
        try {
            for (int i = 0; i < rowCount; i++) {
                if (row[i].isLine || row[i].printer != 0) continue;
                if (!sql.equals(""))
                    sql += ",";
                sql += "'" + row[i].guid + "'";
            }
        } catch (Exception ex) {
            Global.addError("Acc551", ex);
        }
        return sql;
    }

    /**
     * Returns the all-zero GUID literal when nothing is tapped or the list holds exactly one row;
     * otherwise returns the tapped row's GUID.
     */
    public String getSelectGUID() {
        try {
            if (selectRow == -1)
                return "00000000-0000-0000-0000-000000000000";
            if (this.getCount() == 1)
                return "00000000-0000-0000-0000-000000000000";
            else
                return row[selectRow].guid;
        } catch (Exception ex) {
            Global.addError("Acc551", ex);
            return "00000000-0000-0000-0000-000000000000";
        }
    }

    /**
     * Holds one row's TextViews so style changes apply to all six columns together.
     */
    private class LayoutView {
        TextView textNumber, textName, textQty, textPrice, textTotal, textNotes;

        public void setBackgroundColor(int color) {
            textNumber.setBackgroundColor(color);
            textName.setBackgroundColor(color);
            textQty.setBackgroundColor(color);
            textPrice.setBackgroundColor(color);
            textTotal.setBackgroundColor(color);
            textNotes.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            textNumber.setTextColor(color);
            textName.setTextColor(color);
            textQty.setTextColor(color);
            textPrice.setTextColor(color);
            textTotal.setTextColor(color);
            textNotes.setTextColor(color);
        }

        public void setTextItalic() {
            // Each view is given textName's current flags plus strike-through, so the style is
            // driven by textName's state.
            textNumber.setPaintFlags(textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textName.setPaintFlags(textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textQty.setPaintFlags(textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textPrice.setPaintFlags(textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textTotal.setPaintFlags(textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textNotes.setPaintFlags(textName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * Clears every paint flag, removing strike-through set earlier on a recycled view.
         */
        public void setTextNormal() {
            textNumber.setPaintFlags(0);
            textName.setPaintFlags(0);
            textQty.setPaintFlags(0);
            textPrice.setPaintFlags(0);
            textTotal.setPaintFlags(0);
            textNotes.setPaintFlags(0);
        }
    }

    public static class ListRow {
        public String guid;
        public int number;
        public int numberOrder;
        public String matName;
        public double qty;
        public double price;
        public String notes;
        public boolean isLine;
        public int printer;

        public ListRow() {
            guid = "";
            number = 0;
            // NumberOrder starts at 1 rather than 0, though the loader always overwrites it from
            // the query.
            numberOrder = 1;
            matName = "";
            qty = 0;
            price = 0;
            notes = "";
            isLine = false;
            printer = 0;
        }
    }
}
