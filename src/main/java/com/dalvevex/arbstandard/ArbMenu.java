/*
 * Pop-up menu base for subclasses. execute stores the activity and anchor, empties the row lists
 * and calls the overridable startMenu to fill them through addRow; it shows nothing when no row
 * was added. The rows appear through one RowsAdapter, either in an AlertDialog list or in a
 * ListPopupWindow sized to its widest row. A tap dismisses the window and passes the row position
 * to clickRow, which maps it to the id stored by addRow and calls the overridable clickMenu.
 * setSizeTextView and getIcon let a subclass style each row and give it an icon.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Base of the pop-up menus. execute() keeps the anchor in view, lets startMenu() set the title
 * (menu) and add the rows (addRow), then shows them: as a list dialog with the title when
 * isListMenu is true, otherwise as a drop-down under the anchor. Picking a row calls clickMenu
 * with the id given to addRow.
 */
public class ArbMenu {
    /**
     * When empty, the list dialog gets no title; the drop-down never shows it.
     */
    public String menu = "";
    public View view = null;
    /**
     * Ignored when there is no anchor view, because a null view always forces the list dialog.
     */
    public boolean isListMenu = true;
    private Activity activity = null;
    /**
     * rowsID and rowsName are parallel lists: addRow appends to both, so index i of each describes
     * the same row, and the adapter's position is that index.
     */
    private final ArrayList<Integer> rowsID = new ArrayList<Integer>();
    private final ArrayList<String> rowsName = new ArrayList<String>();
    private final String Error000 = "ArbStandard120";
    private final String Error001 = "ArbStandard121";

    //------------------------------------------------------------------------------------------------
    public ArbMenu() {
        //--------------------------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------------------------
    public void execute(Activity act, View view) {
        //--------------------------------------------------------------------------------------------
        try {
            this.activity = act;
            this.view = view;
            // Cleared before startMenu, so a reused menu rebuilds its rows instead of adding them
            // a second time.
            rowsID.clear();
            rowsName.clear();
            startMenu();
            if (rowsID.size() == 0) return;
            if (isListMenu || view == null) showList();
            else showDropDown();
        } catch (Exception ex) {
            // An exception from startMenu or from building the window is logged under Error000
            // instead of being thrown.
            ArbGlobal.addError(Error000, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    public void addRow(int id, String name) {
        //--------------------------------------------------------------------------------------------
        rowsID.add(id);
        rowsName.add(name);
    }
    //------------------------------------------------------------------------------------------------
    public void startMenu() {
        //--------------------------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------------------------
    public void clickMenu(int id) {
        //--------------------------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------------------------
    public void setSizeTextView(TextView textView) {
        //--------------------------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------------------------
    public int getIcon(int position) {
        //--------------------------------------------------------------------------------------------
        return 0;
    }
    //------------------------------------------------------------------------------------------------
    private void clickRow(int position) {
        //--------------------------------------------------------------------------------------------
        try {
            // The position is the row index. For example, after addRow(7, "Copy") and addRow(9,
            // "Paste"), tapping the second row calls clickMenu(9); an exception in clickMenu is
            // logged under Error001.
            clickMenu(rowsID.get(position));
        } catch (Exception ex) {
            ArbGlobal.addError(Error001, ex);
        }
    }
    //------------------------------------------------------------------------------------------------
    private void showList() {
        //--------------------------------------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!menu.equals("")) builder.setTitle(menu);
        builder.setAdapter(new RowsAdapter(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is already dismissed when clickMenu runs.
                dialog.dismiss();
                clickRow(which);
            }
        });
        builder.create().show();
    }
    //------------------------------------------------------------------------------------------------
    private void showDropDown() {
        //--------------------------------------------------------------------------------------------
        final ListPopupWindow popup = new ListPopupWindow(activity);
        RowsAdapter adapter = new RowsAdapter();
        popup.setAdapter(adapter);
        popup.setAnchorView(view);
        popup.setModal(true);
        // as wide as the widest row, since the anchor is often only an icon
        int width = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row gets a fresh view with no parent, measured without limits to find its
            // natural width, padding and icon included.
            View row = adapter.getView(i, null, null);
            row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            width = Math.max(width, row.getMeasuredWidth());
        }
        // The content width is the largest measured row width, in pixels.
        popup.setContentWidth(width);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                popup.dismiss();
                clickRow(position);
            }
        });
        popup.show();
    }

    /**
     * One TextView per row, sized by setSizeTextView, with the icon of getIcon at its start.
     */
    private class RowsAdapter extends BaseAdapter {
        public int getCount() {
            return rowsID.size();
        }

        public Object getItem(int position) {
            return rowsName.get(position);
        }

        public long getItemId(int position) {
            return rowsID.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a new TextView gets the padding and setSizeTextView; a recycled one already has
            // them, so only its text and icon are set again.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(activity);
                // 12 dp in pixels, for example 24 at density 2; the same value separates the icon
                // from the text.
                int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                textView.setCompoundDrawablePadding(padding);
                setSizeTextView(textView);
            }
            textView.setText(rowsName.get(position));
            // getIcon's default of 0 sets no drawable; any other value is used as a drawable
            // resource id on the start side.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(getIcon(position), 0, 0, 0);
            return textView;
        }
    }
}
