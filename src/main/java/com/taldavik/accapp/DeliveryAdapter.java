/*
 * Lists delivery contact rows and acts on the one the user taps. The constructor copies only the
 * rows with a non-empty message into its own array and installs a click listener. That listener
 * routes the message to MapDelivery by row type, then repaints. getView fills a recycled two-text
 * row and colors it by selection and by even or odd position.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbstandard.ArbBaseAdapter;

public class DeliveryAdapter extends ArbBaseAdapter {
    /**
     * act, list and the two colors are set only when the constructor gets a non-null array.
     */
    private MapDelivery act;
    private ListView list;
    public ArbDbClass.TDeliveryRow[] rows;
    private int rowCount = 0, rowColor = 0;
    /**
     * selectRow -1 means no row is selected; only the click listener changes it.
     */
    private int selectRow = -1, selectColor = -1;
    
    public DeliveryAdapter(MapDelivery thisAct, ListView thisList, ArbDbClass.TDeliveryRow[] thisRows) {
        try {
            // With a null array the constructor returns at once, leaving rowCount 0 and skipping
            // the click listener.
            if (thisRows == null) {
                rowCount = 0;
                return;
            }

            // Two passes: the first counts non-empty messages to size the array and the second
            // copies them in order. Messages "a", "", "b" give rowCount 2, with rows[0] "a" and
            // rows[1] "b".
            int c = 0;
            for (int i = 0; i < thisRows.length; i++) {
                if (!thisRows[i].message.equals("")) {
                    c++;
                }
            }
                     
            list = thisList;
            selectRow = -1;
            act = thisAct;
            rowColor = act.getResources().getColor(R.color.arb_db_back_grid);
            selectColor = act.getResources().getColor(R.color.arb_db_select_row);
            rowCount = c;
            rows = new ArbDbClass.TDeliveryRow[rowCount];
            
            c = -1;
            for (int i = 0; i < thisRows.length; i++) {
                if (!thisRows[i].message.equals("")) {
                    c++;
                    // Fresh row objects are created, and only name, message and type are copied
                    // into them.
                    rows[c] = new ArbDbClass.TDeliveryRow();
                    rows[c].name = thisRows[i].name;
                    rows[c].message = thisRows[i].message;
                    rows[c].type = thisRows[i].type;
                }
            }
            
        } catch (Exception e) {
            Global.addError("Acc417", e);
        }
        
        thisList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row that is already selected does nothing; tapping a different row
                // selects it and runs its action.
                if (selectRow != position) {
                    selectRow = position;
                    // Mobile and Phone go to callNumber, Address to openNumber and Notes to
                    // copyNotes; any other type only moves the highlight.
                    if (rows[position].type == ArbDbClass.DeliveryType.Mobile || rows[position].type == ArbDbClass.DeliveryType.Phone) {
                        act.callNumber(rows[position].message);
                    }
                    else if (rows[position].type == ArbDbClass.DeliveryType.Address) {
                        act.openNumber(rows[position].message);
                    }
                    else if (rows[position].type == ArbDbClass.DeliveryType.Notes) {
                        act.copyNotes(rows[position].message);
                    }
                    // Redraws the list so the new selection color shows.
                    DeliveryAdapter.this.refresh();
                }
            }
        });
    }

    public int getCountRow() {
        return rowCount;
    }
    
    /**
     * Same count as getCountRow, returned as a double.
     */
    public double getTotalRows() {
        return rowCount;
    }
    
    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        // Item and ID are just the position, so callers read rows[position] directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = act.getLayoutInflater();
            LayoutView layout;
            // A row view is inflated only when none is recycled; its text views are cached in a
            // LayoutView tag for reuse.
            if (convertView == null) {
                layout = new LayoutView();
                convertView = inflater.inflate(R.layout.box_delivery, null);
                layout.textName = (TextView)convertView.findViewById(R.id.textName);
                Global.setSizeTextView(layout.textName);
                layout.textMessage = (TextView)convertView.findViewById(R.id.textMessage);
                Global.setSizeTextView(layout.textMessage);
                convertView.setTag(layout);
            }
            else {
                layout = (LayoutView) convertView.getTag();
            }
            
            if (rows[position] != null) {
                layout.textName.setText(rows[position].name);
                layout.textMessage.setText(rows[position].message);
            }
            else {
                layout.textName.setText("");
                layout.textMessage.setText("");
            }

            // The selected row uses selectColor; otherwise even positions are white and odd ones
            // use rowColor, so an unselected position 3 gets rowColor.
            if (selectRow == position) {
                layout.setBackgroundColor(selectColor);
            }
            else {
                if ((position % 2) == 0) {
                    layout.setBackgroundColor(Color.WHITE);
                }
                else {
                    layout.setBackgroundColor(rowColor);
                }
            }

            layout.setTextColor(Color.BLACK);
            
        } catch (Exception e) {
            Global.addError("Acc324", e);
        }
        // refreshSystem runs after every row, even when filling that row threw.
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
     * Holds one row's two text views so that a color change applies to both.
     */
    private class LayoutView {
        TextView textName;
        TextView textMessage;
        
        public void setBackgroundColor(int value) {
            textName.setBackgroundColor(value);
            textMessage.setBackgroundColor(value);
        }
        
        public void setTextColor(int value) {
            textName.setTextColor(value);
            textMessage.setTextColor(value);
        }
}
}
