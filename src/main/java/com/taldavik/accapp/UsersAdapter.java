/*
 * Loads and edits per-key permission flags for one parent record and shows them as a list of rows
 * with check images. The constructor reads existing UserPower rows for the parent GUID and the
 * given keys into a TListRow array, with defaults for keys that have none. getView binds each row
 * and attaches click listeners that flip one flag, mark the owning CardUsers as changed and redraw
 * the list. saveDetails later writes every row into both UserPower and UserOptions, so it must run
 * after the constructor has filled the array.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class UsersAdapter extends BaseAdapter {

    /**
     * One list entry: the key, its display title, a 1-based display number and five flags that the
     * code treats as on when equal to 1; every flag starts at 1.
     */
    public static class TListRow {
        public String guid = "";
        public String key = "";
        public int number = 0;
        public String name = "";
        public String notes = "";
        public int viewID = 1;
        public int addID = 1;
        public int modifiedID = 1;
        public int deleteID = 1;
        public int browseID = 1;
    }

    /**
     * Set to key.length in the constructor and not changed afterwards, so it can exceed the number
     * of rows actually built if loading fails partway.
     */
    private int rowCount = 0;
    private TListRow[] row;
    private CardUsers act;
    /**
     * When false, getView hides the add, modified, delete and browse columns, leaving only the
     * view column.
     */
    private boolean isCard = true;
    private int rowColor = 0;

    // Escapes single quotes so the value stays inside a SQL string literal.
    private static String quoteSql(String value) {
        // Example: an input of O'Neil becomes O''Neil; String.valueOf turns a null input into the
        // text "null" rather than throwing.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * title is indexed with the same i as key, so it needs at least key.length entries or the loop
     * throws into the outer catch.
     */
    public UsersAdapter(CardUsers Act, String guid, String[] title, String[] key, boolean isC) {
        super();
        ArbDbCursor cur = null;
        String SQL = "";
        isCard = isC;
        try {
            rowColor = Global.getRowDefaultColor();
            rowCount = key.length;
            row = new TListRow[rowCount];
            act = Act;

            int n = -1;

            // Builds a comma-separated list of quoted keys; for keys {"a", "b'c"} the result is
            // 'a', 'b''c'.
            String keys = "";
            for (int i = 0; i < key.length; i++) {
                if (keys.equals("")) {
                    keys = "'" + quoteSql(key[i]) + "'";
                } else {
                    keys = keys + ", '" + quoteSql(key[i]) + "'";
                }
            }
            SQL = " select * from UserPower  where ParentGUID = '" + quoteSql(guid) + "'";
            // With an empty key array no IN filter is added, but the row loop below then runs zero
            // times, so the query result goes unused.
            if (!keys.equals("")) {
                SQL = SQL + " and KeyName in (" + keys + ")";
            }

            try {
                cur = Global.con().rawQuery(SQL);
                // n advances once per key, so row[i] always gets number i + 1 and the list keeps
                // the caller's key order.
                for (int i = 0; i < key.length; i++) {
                    n++;
                    row[n] = new TListRow();
                    row[n].number = n + 1;
                    row[n].name = title[i];
                    row[n].key = key[i];
                    row[n].notes = "";
                    boolean x = true;
                    // Scans the whole cursor from the start for each key and stops at the first
                    // row whose KeyName equals it; this is key.length × cursor rows comparisons,
                    // and a duplicate KeyName row after the first match is ignored.
                    for (cur.moveToFirst(); !cur.isAfterLast() && x; cur.moveToNext()) {
                        String key2 = cur.getGuid("KeyName");
                        if (key2.equals(key[i])) {
                            x = false;
                            row[n].guid = cur.getGuid("GUID");
                            row[n].viewID = cur.getInt("ViewID");
                            row[n].addID = cur.getInt("AddID");
                            row[n].modifiedID = cur.getInt("ModifiedID");
                            row[n].deleteID = cur.getInt("DeleteID");
                            row[n].browseID = cur.getInt("BrowseID");
                        }
                    }
                    // A key with no stored row gets a fresh GUID and all five flags set to 1.
                    if (x) {
                        row[n].guid = Global.newGuid();
                        row[n].viewID = 1;
                        row[n].addID = 1;
                        row[n].modifiedID = 1;
                        row[n].deleteID = 1;
                        row[n].browseID = 1;
                    }
                }
            } finally {
                // The finally closes the cursor even when a row throws, before the outer catch
                // logs the error with the SQL text.
                if (cur != null) {
                    cur.close();
                }
            }
        } catch (Exception e) {
            // Any failure leaves the remaining row entries null; getView shows those positions
            // with empty text.
            Global.addError("Acc867", e, SQL);
        }
    }

    /**
     * Inserts one UserPower row and one UserOptions row per list entry, numbered 1 to rowCount,
     * each with a new GUID and the current Global.userGUID.
     */
    public void saveDetails(String parentGUID) {
        if (parentGUID.equals("00000000-0000-0000-0000-000000000000")) {
            return;
        }
        ArbDbStatement ins = null;
        int num = 0;
        try {
            // Each iteration compiles new statements; an exception stops the loop, so rows already
            // inserted stay written and later ones are skipped.
            for (int i = 0; i < rowCount; i++) {
                num++;
                ins = Global.con().compileStatement(" insert into UserPower " +
                        " (Number, GUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID, ParentGUID, UserGUID)" +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
                ins.bindInt(1, num);
                ins.bindGuid(2, Global.newGuid());
                ins.bindStr(3, row[i].key);
                ins.bindInt(4, row[i].viewID);
                ins.bindInt(5, row[i].addID);
                ins.bindInt(6, row[i].modifiedID);
                ins.bindInt(7, row[i].deleteID);
                ins.bindInt(8, row[i].browseID);
                ins.bindGuid(9, parentGUID);
                ins.bindGuid(10, Global.userGUID);
                ins.executeInsert();

                ArbDbStatement ins2 = Global.con().compileStatement(" insert into UserOptions " +
                        " (Number, GUID, KeyName, IsView, IsAdd, IsModified, IsDelete, ParentGUID, UserGUID)" +
                        " values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                ins2.bindInt(1, num);
                ins2.bindGuid(2, Global.newGuid());
                ins2.bindStr(3, row[i].key);
                // UserOptions stores the flags as booleans: a flag of 1 is bound as true, any
                // other value as false; browseID has no column here.
                ins2.bindBool(4, (row[i].viewID == 1));
                ins2.bindBool(5, (row[i].addID == 1));
                ins2.bindBool(6, (row[i].modifiedID == 1));
                ins2.bindBool(7, (row[i].deleteID == 1));
                ins2.bindGuid(8, parentGUID);
                ins2.bindGuid(9, Global.userGUID);
                ins2.executeInsert();
            }
        } catch (Exception e) {
            Global.addError("Acc122", e);
        }
    }

    public int getCountRow() {
        return rowCount;
    }

    /**
     * @return The number of items in the data set.
     */
    public int getCount() {
        return rowCount;
    }

    /**
     * @return The data associated with the specified position
     * in the data set.
     */
    public Object getItem(int position) {
        // Returns the position itself, not the TListRow, so callers get an Integer.
        return position;
    }

    /**
     * @return The id of the item at the specified position.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return A View corresponding to the data at the specified
     * position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Standard holder pattern: a new view is inflated and its child views looked up once,
            // then the holder is kept in the view's tag for reuse.
            LayoutInflater inflater = act.getLayoutInflater();
            LayoutView holder;        // Create the holder later
            if (convertView == null) {
                holder = new LayoutView(); // If this view is not loaded yet, initialize the Holder
                convertView = inflater.inflate(R.layout.box_users_options, null);

                holder.textNumber = (TextView) convertView.findViewById(R.id.textNumber);
                Global.setSizeTextView(holder.textNumber);

                holder.textName = (TextView) convertView.findViewById(R.id.textName);
                Global.setSizeTextView(holder.textName);

                holder.textNotes = (TextView) convertView.findViewById(R.id.textNotes);
                Global.setSizeTextView(holder.textNotes);

                holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
                holder.imageAdd = (ImageView) convertView.findViewById(R.id.imageAdd);
                holder.imageModified = (ImageView) convertView.findViewById(R.id.imageModified);
                holder.imageDelete = (ImageView) convertView.findViewById(R.id.imageDelete);
                holder.imageBrowse = (ImageView) convertView.findViewById(R.id.imageBrowse);

                holder.layoutView = (LinearLayout) convertView.findViewById(R.id.layoutView);
                // The tag holds the position that the click listener later reads back as the row
                // index.
                holder.layoutView.setTag(position);
                holder.layoutView.setOnClickListener(new view_clicker());

                holder.layoutAdd = (LinearLayout) convertView.findViewById(R.id.layoutAdd);
                holder.layoutAdd.setTag(position);
                holder.layoutAdd.setOnClickListener(new add_clicker());

                holder.layoutModified = (LinearLayout) convertView.findViewById(R.id.layoutModified);
                holder.layoutModified.setTag(position);
                holder.layoutModified.setOnClickListener(new modified_clicker());

                holder.layoutDelete = (LinearLayout) convertView.findViewById(R.id.layoutDelete);
                holder.layoutDelete.setTag(position);
                holder.layoutDelete.setOnClickListener(new delete_clicker());

                holder.layoutBrowse = (LinearLayout) convertView.findViewById(R.id.layoutBrowse);
                holder.layoutBrowse.setTag(position);
                holder.layoutBrowse.setOnClickListener(new browse_clicker());

                convertView.setTag(holder);
                // Hiding is only applied when a view is inflated; recycled views keep it because
                // isCard is fixed for the adapter's lifetime.
                if (!isCard) {
                    holder.layoutAdd.setVisibility(View.GONE);
                    holder.layoutModified.setVisibility(View.GONE);
                    holder.layoutDelete.setVisibility(View.GONE);
                    holder.layoutBrowse.setVisibility(View.GONE);
                }
            } else {
                holder = (LayoutView) convertView.getTag();
            }

            // A null entry is one the constructor did not reach before an error.
            if (row[position] != null) {

                holder.textNumber.setText(Integer.toString(row[position].number));
                holder.textName.setText(row[position].name);
                holder.textNotes.setText(row[position].notes);
                if (row[position].viewID == 1) {
                    holder.imageView.setImageResource(R.drawable.check_true);
                } else {
                    holder.imageView.setImageResource(R.drawable.check_false);
                }
                if (row[position].addID == 1) {
                    holder.imageAdd.setImageResource(R.drawable.check_true);
                } else {
                    holder.imageAdd.setImageResource(R.drawable.check_false);
                }
                if (row[position].modifiedID == 1) {
                    holder.imageModified.setImageResource(R.drawable.check_true);
                } else {
                    holder.imageModified.setImageResource(R.drawable.check_false);
                }
                if (row[position].deleteID == 1) {
                    holder.imageDelete.setImageResource(R.drawable.check_true);
                } else {
                    holder.imageDelete.setImageResource(R.drawable.check_false);
                }
                if (row[position].browseID == 1) {
                    holder.imageBrowse.setImageResource(R.drawable.check_true);
                } else {
                    holder.imageBrowse.setImageResource(R.drawable.check_false);
                }
                // Tags and listeners are set again on every bind because a recycled view may now
                // show a different position, and a stale tag would toggle the wrong row.
                holder.layoutView.setTag(position);
                holder.layoutView.setOnClickListener(new view_clicker());

                holder.layoutAdd.setTag(position);
                holder.layoutAdd.setOnClickListener(new add_clicker());

                holder.layoutModified.setTag(position);
                holder.layoutModified.setOnClickListener(new modified_clicker());

                holder.layoutDelete.setTag(position);
                holder.layoutDelete.setOnClickListener(new delete_clicker());

                holder.layoutBrowse.setTag(position);
                holder.layoutBrowse.setOnClickListener(new browse_clicker());
            } else {
                holder.textNumber.setText("");
                holder.textName.setText("");
                holder.textNotes.setText("");
            }
            // Alternates row shading: even positions are white, odd ones use the default row
            // colour, so position 3 gets rowColor.
            if (position % 2 == 0) {
                holder.setBackgroundColor(Color.WHITE);
            } else {
                holder.setBackgroundColor(rowColor);
            }
        } catch (Exception e) {
            Global.addError("Acc340", e);
        }
        return convertView;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    private class LayoutView {

        TextView textNumber;
        TextView textName;
        TextView textNotes;
        ImageView imageView;
        ImageView imageAdd;
        ImageView imageModified;
        ImageView imageDelete;
        ImageView imageBrowse;
        LinearLayout layoutView;
        LinearLayout layoutAdd;
        LinearLayout layoutModified;
        LinearLayout layoutDelete;
        LinearLayout layoutBrowse;

        /**
         * Paints the three text views and the five column layouts with the same colour so the
         * whole row looks uniform.
         */
        public void setBackgroundColor(int color) {
            textNumber.setBackgroundColor(color);
            textName.setBackgroundColor(color);
            textNotes.setBackgroundColor(color);
            layoutView.setBackgroundColor(color);
            layoutAdd.setBackgroundColor(color);
            layoutModified.setBackgroundColor(color);
            layoutDelete.setBackgroundColor(color);
            layoutBrowse.setBackgroundColor(color);
        }

    }

    /**
     * Flips the view flag for the tagged row: 1 becomes 0 and any other value becomes 1, so a
     * stored 2 also ends as 1.
     */
    private class view_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // Flags the owning screen as changed before the toggle, so the change is recorded
                // even if the toggle later throws.
                act.setChangeCard(true);
                int n = (Integer) v.getTag();
                if (row[n].viewID == 1) {
                    row[n].viewID = 0;
                } else {
                    row[n].viewID = 1;
                }
                // Redraws the list so getView swaps the check image to match the new value.
                notifyDataSetChanged();
            } catch (Exception e) {
                Global.addError("Acc341", e);
            }
        }
    }

    /**
     * Same toggle as view_clicker, applied to addID.
     */
    private class add_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try {
                act.setChangeCard(true);
                int n = (Integer) v.getTag();
                if (row[n].addID == 1) {
                    row[n].addID = 0;
                } else {
                    row[n].addID = 1;
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                Global.addError("Acc342", e);
            }
        }
    }

    /**
     * Same toggle as view_clicker, applied to modifiedID.
     */
    private class modified_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try {
                act.setChangeCard(true);
                int n = (Integer) v.getTag();
                if (row[n].modifiedID == 1) {
                    row[n].modifiedID = 0;
                } else {
                    row[n].modifiedID = 1;
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                Global.addError("Acc343", e);
            }
        }
    }

    /**
     * Same toggle as view_clicker, applied to deleteID.
     */
    private class delete_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try {
                act.setChangeCard(true);
                int n = (Integer) v.getTag();
                if (row[n].deleteID == 1) {
                    row[n].deleteID = 0;
                } else {
                    row[n].deleteID = 1;
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                Global.addError("Acc344", e);
            }
        }
    }

    /**
     * Same toggle as view_clicker, applied to browseID.
     */
    private class browse_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try {
                act.setChangeCard(true);
                int n = (Integer) v.getTag();
                if (row[n].browseID == 1) {
                    row[n].browseID = 0;
                } else {
                    row[n].browseID = 1;
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                Global.addError("Acc344", e);
            }
        }
    }

}
