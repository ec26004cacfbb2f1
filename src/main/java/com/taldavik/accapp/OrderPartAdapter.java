/*
 * Shows open point-of-sale orders that still have unprinted items as a grid of boxes, several per
 * list line, and tracks which order is selected. reload queries the database into an OrderRow
 * array padded with nulls to whole grid lines, and getView binds columnCount consecutive slots per
 * line through setBoxInfo. Tapping a box or its details button sets indexSelect and redraws. The
 * details button also stores the order GUID in the static guidHold and asks the PosOrder activity
 * to show that order's details. Static numberDayHold lets reload flag orders whose daily number is
 * higher than on the previous load.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class OrderPartAdapter extends BaseAdapter {
    /**
     * GUID of the order whose details were last opened, kept across reloads so reloadHoldDetails
     * can find that order again by value rather than by position.
     */
    public static String guidHold = "00000000-0000-0000-0000-000000000000";

    private PosOrder act;
    /**
     * Order slots in grid order; a slot past the last order is null and is drawn as an empty grey
     * box.
     */
    private ArbDbClass.OrderRow[] row;
    private int colorDefault = 0xffeeeeee;
    /**
     * After reload, rowCount holds the number of grid lines, not the number of orders; indexSelect
     * is a slot index into row, with -1 meaning nothing selected.
     */
    private int indexSelect = -1, rowCount = 0, columnCount = 3, selectColor = 0;
    public int imageID = 0;
    private int rowID = R.layout.row_order, boxID = R.layout.arb_box_db;
    public boolean isNew = false;
    /**
     * Static, so the highest daily number from the last reload is shared by every adapter
     * instance.
     */
    private static int numberDayHold = 0;
    private static boolean isLoadedHold = false;


    /**
     * Selects the tapped box without loading its details; empty boxes carry tag -1, which setBox
     * rejects.
     */
    public class box_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int index = (Integer) v.getTag();
                setBox(index);
            } catch (Exception ex) {
                Global.addError("Acc094", ex);
            }
        }
    }

    /**
     * Opens the tapped order's details and also highlights it.
     */
    public class details_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int index = (Integer) v.getTag();
                // Kept by GUID so that reloadHoldDetails can restore this selection after reload
                // has rebuilt the array.
                guidHold = row[index].guid;
                act.reloadDetails(row[index].guid);
                indexSelect = index;
                // Redraws every visible box, so the old highlight is cleared and the new one is
                // painted.
                notifyDataSetChanged();
            } catch (Exception ex) {
                Global.addError("Acc094", ex);
            }
        }
    }

    /**
     * columnCount must be set before reload, which uses it to size the array and to divide orders
     * into grid lines.
     */
    public OrderPartAdapter(PosOrder a) {
        columnCount = Setting.groupCountPos;
        // A value of at least 1 keeps the division in reload and the index arithmetic in getView
        // valid.
        if (columnCount <= 0)
            columnCount = 1;
        indexSelect = -1;
        act = a;
        reload();
    }

    public void reload() {
        int rowLength = -1;
        try {
            // The joins give one row per order item, and the group by collapses them back to one
            // row per order. The left join keeps orders that have no table, with Coalesce turning
            // the missing name into an empty string. Only unprinted items on orders not yet
            // exported are kept.
            String sql = " select Pos.GUID, Pos.NumberDay, Pos.Date, Pos.DateTime, Coalesce(Tables." + Global.getFieldName() + ", '') as TableName, Pos.Notes from Pos  inner join PosItems on PosItems.ParentGUID = Pos.GUID " +
                    " inner join Materials on Materials.GUID = PosItems.MaterialGUID  " +
                    " left join Tables on Tables.GUID = TableGUID " +
                    " where (PosItems.Printer = 0) and (Pos.IsExport = 0) ";

            // With isShowClosePos, orders with StateBill 2 are listed alongside those with
            // StateBill 0.
            if (Setting.isShowClosePos)
                sql += " and (Pos.StateBill = " + Integer.toString(0) + " or Pos.StateBill = " + Integer.toString(2) + ")";
            else
                sql += " and (Pos.StateBill = " + Integer.toString(0) + ")";
            // The part filter is added only when Setting.partDef differs from the all-zero GUID;
            // the text from Global.getParentPart becomes the IN list.
            if (!Setting.partDef.equals("00000000-0000-0000-0000-000000000000"))
                sql += " and (Materials.PartGUID in (" + Global.getParentPart(Setting.partDef) + ")) ";

            // The table column name comes from Global.getFieldName() in both the select and the
            // group by, so the two must stay the same.
            sql += " group by Pos.GUID, Pos.NumberDay, Pos.Date, Pos.DateTime, Tables." + Global.getFieldName() + ", Pos.Notes ";
            sql += " order by Pos.DateTime, Pos.NumberDay  ";

            selectColor = Global.getRowSelectColor();
            ArbDbCursor c = null;
            try {
                c = Global.con().rawQuery(sql);
                // The array gets columnCount spare slots beyond the orders, enough to pad the last
                // grid line with empty cells.
                rowCount = c.getCountRow() + columnCount;
                row = new ArbDbClass.OrderRow[rowCount];
                c.moveToFirst();
                rowLength = -1;
                int numberDayHoldLocal = 0;
                while (!c.isAfterLast()) {
                    rowLength++;
                    row[rowLength] = new ArbDbClass.OrderRow();
                    row[rowLength].guid = c.getGuid("GUID");
                    row[rowLength].numberDay = c.getInt("NumberDay");
                    row[rowLength].date = ArbDbFormat.date(c.getDate("Date"));
                    row[rowLength].time = ArbDbFormat.time(c.getDateTime("DateTime"));
                    row[rowLength].table = c.getStr("TableName");
                    row[rowLength].notes = c.getStr("Notes");
                    // Tracks the highest daily number in this load; it becomes the mark for the
                    // next reload.
                    if (row[rowLength].numberDay > numberDayHoldLocal)
                        numberDayHoldLocal = row[rowLength].numberDay;
                    // An order counts as new only when its daily number is above the highest one
                    // seen by the previous reload. Nothing is flagged on the first reload; after
                    // an empty list the mark is 0, so every order then counts as new.
                    if (row[rowLength].numberDay > numberDayHold && isLoadedHold) {
                        row[rowLength].isNew = true;
                        // reload only ever sets this to true and never clears it.
                        isNew = true;
                    }
                    c.moveToNext();
                }
                // The mark is replaced only after the whole result has been read, so every order
                // in this load is compared against the previous mark.
                numberDayHold = numberDayHoldLocal;
                isLoadedHold = true;
            } finally {
                if (c != null)
                    c.close();
            }
        } catch (Exception ex) {
            Global.addError("Acc496", ex);
            // Any query failure empties the grid, and the padding step below is skipped.
            rowCount = 0;
            return;
        }
        try {
            // rowLength held the last filled index, so adding one gives the order count. For
            // example, 7 orders with 3 columns gives 7 / 3 = 2, and since 6 < 7 the result rises
            // to 3 lines.
            rowLength = rowLength + 1;
            rowCount = rowLength / columnCount;
            if (rowCount * columnCount < rowLength)
                rowCount++;
            // Slots from the order count up to a whole line are set to null; with 7 orders and 3
            // columns these are slots 7 and 8.
            if ((rowCount * columnCount) > rowLength) {
                for (int i = rowLength; i < (rowCount * columnCount); i++)
                    row[i] = null;
            }
        } catch (Exception ex) {
            Global.addError("DB027", ex);
        }
    }

    @Override
    public int getCount() {
        // Returns grid lines, so the list asks getView for one line per position.
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the boxes of one list line; it is stored as the line view's tag so a recycled view
     * skips inflating again.
     */
    private class RowAds {
        BoxAds ads1, ads2, ads3, ads4, ads5;
    }

    /**
     * linearBorder and linearIn are filled by getView, not by getBoxAds, and setBoxInfo needs
     * them.
     */
    public class BoxAds {
        public TextView textNumberDay, textDate, textTime, textTable, textNotes;
        public Button butDetails;
        public LinearLayout linearLayout, linearIn, linearBorder;
    }

    /**
     * Inflates one order box and sets the text size of its fields; the containers that hold it are
     * assigned later by getView.
     */
    public BoxAds getBoxAds() {
        BoxAds tmpAds = new BoxAds();
        try {
            View view1 = act.getLayoutInflater().inflate(rowID, null);
            tmpAds.linearLayout = (LinearLayout) view1.findViewById(R.id.linearLayout);
            tmpAds.textNumberDay = (TextView) view1.findViewById(R.id.textNumberDay);
            tmpAds.textDate = (TextView) view1.findViewById(R.id.textDate);
            tmpAds.textTime = (TextView) view1.findViewById(R.id.textTime);
            tmpAds.textTable = (TextView) view1.findViewById(R.id.textTable);
            tmpAds.textNotes = (TextView) view1.findViewById(R.id.textNotes);
            tmpAds.butDetails = (Button) view1.findViewById(R.id.butDetails);
            Global.setSizeTextView(tmpAds.textNumberDay);
            Global.setSizeTextView(tmpAds.textDate);
            Global.setSizeTextView(tmpAds.textTime);
            Global.setSizeTextView(tmpAds.textTable);
            Global.setSizeTextView(tmpAds.textNotes);
            Global.setSizeTextView(tmpAds.butDetails);
            // The date is still filled in by setBoxInfo but is never shown.
            tmpAds.textDate.setVisibility(View.GONE);
        } catch (Exception ex) {
            Global.addError("Acc074", ex);
        }
        return tmpAds;
    }

    /**
     * index is the slot in row; it is stored as the tag of the box and its button, where the click
     * listeners read it back.
     */
    public void setBoxInfo(BoxAds boxAds, final ArbDbClass.OrderRow row, int index) {
        try {
            if (row != null) {
                boxAds.textNumberDay.setText(Global.getLang(R.string.no_daily) + ": " + Integer.toString(row.numberDay));
                boxAds.textDate.setText(Global.getLang(R.string.acc_date) + ": " + row.date);
                boxAds.textTime.setText(Global.getLang(R.string.time) + ": " + row.time);
                boxAds.textTable.setText(Global.getLang(R.string.table) + ": " + row.table);
                boxAds.textNotes.setText(Global.getLang(R.string.notes) + ": " + row.notes);
                boxAds.butDetails.setText(Global.getLang(R.string.details));
                boxAds.butDetails.setTag(index);
                boxAds.butDetails.setOnClickListener(new details_clicker());
                boxAds.linearLayout.setTag(index);
                boxAds.linearLayout.setOnClickListener(new box_click());
                boxAds.linearLayout.setBackgroundResource(R.drawable.arb_db_but_more);
                // The highlight colour comes from selectColor, which is read afresh on each
                // reload.
                if (indexSelect == index) {
                    boxAds.linearLayout.setBackgroundColor(selectColor);
                    boxAds.linearIn.setBackgroundColor(selectColor);
                    boxAds.textNumberDay.setBackgroundColor(selectColor);
                    boxAds.textDate.setBackgroundColor(selectColor);
                    boxAds.textTime.setBackgroundColor(selectColor);
                    boxAds.textTable.setBackgroundColor(selectColor);
                    boxAds.textNotes.setBackgroundColor(selectColor);
                } else {
                    boxAds.linearLayout.setBackgroundColor(Color.WHITE);
                    boxAds.linearIn.setBackgroundColor(Color.WHITE);
                    boxAds.textNumberDay.setBackgroundColor(Color.WHITE);
                    boxAds.textDate.setBackgroundColor(Color.WHITE);
                    boxAds.textTime.setBackgroundColor(Color.WHITE);
                    boxAds.textTable.setBackgroundColor(Color.WHITE);
                    boxAds.textNotes.setBackgroundColor(Color.WHITE);
                    // New orders get a green details button; other orders take the button style
                    // chosen by Setting.styleIndex.
                    if (row.isNew)
                        boxAds.butDetails.setBackgroundResource(R.drawable.arb_db_button_green);
                    else {
                        if (Setting.styleIndex == 1)
                            boxAds.butDetails.setBackgroundResource(R.drawable.arb_db_button_blue);
                        else if (Setting.styleIndex == 2)
                            boxAds.butDetails.setBackgroundResource(R.drawable.arb_db_button_green);
                        else
                            boxAds.butDetails.setBackgroundResource(R.drawable.arb_db_button);
                    }
                }
            } else {
                // An empty padding slot: its text is cleared and everything is painted in the
                // light default grey, because recycled views may still show an earlier order.
                boxAds.textNumberDay.setText("");
                boxAds.textDate.setText("");
                boxAds.textTime.setText("");
                boxAds.textTable.setText("");
                boxAds.textNotes.setText("");
                boxAds.butDetails.setText("");
                boxAds.textNumberDay.setBackgroundColor(colorDefault);
                boxAds.textDate.setBackgroundColor(colorDefault);
                boxAds.textTime.setBackgroundColor(colorDefault);
                boxAds.textTable.setBackgroundColor(colorDefault);
                boxAds.textNotes.setBackgroundColor(colorDefault);
                boxAds.butDetails.setBackgroundColor(colorDefault);
                // Tag -1 makes a tap on an empty box a no-op in setBox.
                boxAds.linearLayout.setTag(-1);
                boxAds.linearLayout.setOnClickListener(new box_click());
                boxAds.linearLayout.setBackgroundColor(colorDefault);
                boxAds.linearBorder.setBackgroundColor(colorDefault);
                boxAds.linearIn.setBackgroundColor(colorDefault);
            }
        } catch (Exception ex) {
            Global.addError("Acc074", ex);
        }
    }

    // Reload Details /////////////////////////////////////////////////////////

    public void reloadStartDetails() {
        // Posted to the UI thread because it touches the activity's views and the adapter.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no grid lines there is no order to select, so the activity gets the
                    // all-zero GUID instead.
                    if (rowCount == 0) {
                        act.reloadDetails("00000000-0000-0000-0000-000000000000");
                        return;
                    }
                    // Selects slot 0, which is the earliest order, because the query orders by
                    // DateTime.
                    guidHold = row[0].guid;
                    act.reloadDetails(row[0].guid);
                    indexSelect = 0;
                    notifyDataSetChanged();
                } catch (Exception ex) {
                    Global.addError("Acc094", ex);
                }
            }
        });
    }

    /**
     * With no grid lines there is nothing to search, so the UI work is skipped.
     */
    public void reloadHoldDetails() {
        if (rowCount == 0) {
            return;
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // rowCount counts grid lines, so every order slot is searched
                    for (int i = 0; i < row.length; i++)
                        if (row[i] != null && row[i].guid.equals(guidHold)) {
                            // If guidHold is no longer in the list, nothing changes and
                            // indexSelect keeps its earlier value.
                            indexSelect = i;
                            notifyDataSetChanged();
                            return;
                        }
                } catch (Exception ex) {
                    Global.addError("Acc094", ex);
                }
            }
        });
    }

    private void setBox(int index) {
        try {
            // Rejects the -1 tag of empty boxes and any slot beyond the array.
            if (index < 0 || index >= row.length)
                return;
            indexSelect = index;
            notifyDataSetChanged();
        } catch (Exception ex) {
            Global.addError("Acc094", ex);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rView = convertView;
        RowAds rowAds;
        LayoutInflater listInflater = act.getLayoutInflater();
        // A new line view gets one box per column, up to five; a recycled one reuses the boxes
        // stored in its tag.
        if (convertView == null) {
            rowAds = new RowAds();
            rView = listInflater.inflate(boxID, null);
            rowAds.ads1 = getBoxAds();
            rowAds.ads1.linearBorder = rView.findViewById(R.id.linearLayout1);
            rowAds.ads1.linearIn = rView.findViewById(R.id.linearLayoutIn1);
            rowAds.ads1.linearIn.addView(rowAds.ads1.linearLayout);
            if (columnCount >= 2) {
                rowAds.ads2 = getBoxAds();
                rowAds.ads2.linearBorder = rView.findViewById(R.id.linearLayout2);
                rowAds.ads2.linearIn = rView.findViewById(R.id.linearLayoutIn2);
                rowAds.ads2.linearIn.addView(rowAds.ads2.linearLayout);
                // Containers for the second to fifth columns are made visible only when
                // columnCount reaches them.
                rView.findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
            }
            if (columnCount >= 3) {
                rowAds.ads3 = getBoxAds();
                rowAds.ads3.linearBorder = rView.findViewById(R.id.linearLayout3);
                rowAds.ads3.linearIn = rView.findViewById(R.id.linearLayoutIn3);
                rowAds.ads3.linearIn.addView(rowAds.ads3.linearLayout);
                rView.findViewById(R.id.linearLayout3).setVisibility(View.VISIBLE);
            }
            if (columnCount >= 4) {
                rowAds.ads4 = getBoxAds();
                rowAds.ads4.linearBorder = rView.findViewById(R.id.linearLayout4);
                rowAds.ads4.linearIn = rView.findViewById(R.id.linearLayoutIn4);
                rowAds.ads4.linearIn.addView(rowAds.ads4.linearLayout);
                rView.findViewById(R.id.linearLayout4).setVisibility(View.VISIBLE);
            }
            if (columnCount >= 5) {
                rowAds.ads5 = getBoxAds();
                rowAds.ads5.linearBorder = rView.findViewById(R.id.linearLayout5);
                rowAds.ads5.linearIn = rView.findViewById(R.id.linearLayoutIn5);
                rowAds.ads5.linearIn.addView(rowAds.ads5.linearLayout);
                rView.findViewById(R.id.linearLayout5).setVisibility(View.VISIBLE);
            }
            rView.setTag(rowAds);
        } else
            rowAds = (RowAds) rView.getTag();
        // Each line covers columnCount consecutive slots. For example, with 3 columns, position 2
        // binds slots 6, 7 and 8, which stay in bounds because reload padded the array to whole
        // lines.
        int index = position * columnCount;
        setBoxInfo(rowAds.ads1, row[index], index);
        if (columnCount >= 2) {
            index = index + 1;
            setBoxInfo(rowAds.ads2, row[index], index);
        }
        if (columnCount >= 3) {
            index = index + 1;
            setBoxInfo(rowAds.ads3, row[index], index);
        }
        if (columnCount >= 4) {
            index = index + 1;
            setBoxInfo(rowAds.ads4, row[index], index);
        }
        if (columnCount >= 5) {
            index = index + 1;
            setBoxInfo(rowAds.ads5, row[index], index);
        }
        return rView;
    }
}
