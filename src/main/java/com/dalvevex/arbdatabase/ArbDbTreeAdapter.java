/*
 * Shows a flat array of tree nodes as an indented tree in a ListView and tracks one selected row.
 * The constructor keeps the nodes, loads three icons and installs a click handler on the list.
 * getView then draws each row, using the node's level to pick which of ten indent slots shows the
 * icon. Selection lives in selectRow, which clicks, setSelect and setSearch all write, and it only
 * shows after refresh asks the list to redraw. A second tap on the already selected row hands its
 * node to the OnSetRow listener, and most methods log exceptions under a code instead of throwing.
 */
package com.dalvevex.arbdatabase;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class ArbDbTreeAdapter extends BaseAdapter {

    /**
     * Activity that supplies the resources, the layout inflater and the isUseRightAutoLang flag
     * read in getView.
     */
    private ArbDbStyleActivity act;
    /**
     * The list this adapter installs its click handler on, and the one setSearch scrolls to a
     * match.
     */
    private ListView list;
    /**
     * The three icons are decoded once in the constructor and shared by every row. They stay null
     * if the constructor got a null array.
     */
    private Bitmap bmpFolder; //صورة الأب غير منتهي
    private Bitmap bmpParent; //صورة الأب منتهي
    private Bitmap bmpDoc; //صورة للابن
    /**
     * Indexed by list position, so position n in getView, clicks and searches all read row[n].
     * Entries can be null and are drawn as blank rows.
     */
    public ArbDbClass.TTreeNode[] row; //البيانات من الأصناف لكل صنف تعريف كل الحقول
    /**
     * Stays 0 when the constructor gets a null array, so every count method reports an empty list
     * and no row is ever read.
     */
    private int rowCount = 0; //عدد الأصناف الموجودة
    /**
     * Position of the highlighted row, or -1 for none. It is written by the click handler,
     * setSelect and setSearch, and read by getView to pick colours.
     */
    public int selectRow = -1;
    /**
     * Stays -1 when the constructor returns early for a null array; otherwise the constructor sets
     * it to a fixed colour value.
     */
    private int selectColor = -1;//لون السطر المختار
    /**
     * Single receiver for repeated taps; when it is null, setCurrentRow does nothing.
     */
    public OnSetRow mOnSetRow;

    /**
     * Stores the node references in row, loads the icons and hooks list clicks. If anything throws
     * partway, the exception is logged and the adapter keeps whatever was set up to that point.
     */
    public ArbDbTreeAdapter(ArbDbStyleActivity actThis, ArbDbClass.TTreeNode[] rowThis, ListView listThis) {
        try {
            act = actThis;
            list = listThis;
            // A null array leaves row null, rowCount 0, the icons unloaded and no click handler on
            // the list, so the adapter shows an empty list.
            if (rowThis == null)
                return;

            bmpFolder = BitmapFactory.decodeResource(act.getResources(), R.drawable.arb_db_folder);
            bmpParent = BitmapFactory.decodeResource(act.getResources(), R.drawable.arb_db_parent);
            bmpDoc = BitmapFactory.decodeResource(act.getResources(), R.drawable.arb_db_doc);
            // Background used for the selected row; getView pairs it with white text.
            selectColor = -13395457;

            rowCount = rowThis.length;
            ArbDbGlobal.addMes("ArbDbTreeAdapter: " + Integer.toString(rowCount));
            row = new ArbDbClass.TTreeNode[rowCount];

            // Diagnostic pass only: it logs the index of the first null node and stops looking,
            // without changing any data.
            for (int i = 0; i < rowThis.length; i++) {
                if (rowThis[i] == null) {
                    ArbDbGlobal.addMes("ArbDbTreeAdapter Null: " + Integer.toString(i));
                    break;
                }
            }
            // Keeps indexes aligned with the input, and a null input slot stays null in row. The
            // caller's node objects themselves end up in row, so later changes to a node show on
            // the next redraw.
            for (int i = 0; i < rowThis.length; i++) {
                if (rowThis[i] != null) {
                    row[i] = new ArbDbClass.TTreeNode();
                    row[i] = rowThis[i];
                }
            }

            // arg2 is the tapped position.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int arg2, long arg3) {
                    // Only a tap on the row that is already highlighted reports the node, so the
                    // first tap selects and the second confirms. For example, taps at 3 then 3
                    // fire once, while taps at 3 then 5 fire nothing.
                    if (selectRow == arg2)
                        setCurrentRow(row[arg2]);

                    // This is updated after the check so that the comparison above sees the
                    // previous selection; refresh then redraws the highlight.
                    selectRow = arg2;
                    refresh();
                }
            });
        } catch (Exception e) {
            ArbDbGlobal.addError("DB176", e);
        }
    }

    /**
     * Scans in order and selects the first row whose guid equals idBill; if nothing matches,
     * selectRow is left as it was. It does not call refresh, so the highlight appears on the next
     * redraw. A null node or guid throws inside the loop, which is logged and ends the scan.
     */
    public void setSelect(String idBill) { //تحديد السطر الحالي حسب المعرف
        try {
            for (int i = 0; i < rowCount; i++) {
                if (row[i].guid.equals(idBill)) {
                    selectRow = i;
                    break;
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB177", e);
        }
    }

    /**
     * Tries four passes of falling strictness and stops at the first hit: exact code, code
     * containing the text, name containing it, then name containing it ignoring case. An earlier
     * pass beats an earlier row: with codes 110 and 10, a search for 10 picks the second row
     * through the exact pass. On a hit it selects, redraws, scrolls there and returns true.
     */
    public boolean setSearch(String codeThis) {
        try {
            for (int i = 0; i < rowCount; i++)
                if (row[i].code.equals(codeThis)) { //كود الصنف
                    selectRow = i;
                    refresh();
                    list.setSelection(i);
                    return true;
                }

            for (int i = 0; i < rowCount; i++)
                if (row[i].code.indexOf(codeThis) >= 0) { //كود الصنف
                    selectRow = i;
                    refresh();
                    list.setSelection(i);
                    return true;
                }

            for (int i = 0; i < rowCount; i++)
                if (row[i].name.indexOf(codeThis) >= 0) { //اسم الصنف
                    selectRow = i;
                    refresh();
                    list.setSelection(i);
                    return true;
                }

            // Compares upper-cased copies, so a search for tea finds TEA. It runs last because the
            // earlier passes match case exactly.
            for (int i = 0; i < rowCount; i++)
                if (row[i].name.toUpperCase().indexOf(codeThis.toUpperCase()) >= 0) { //اسم الصنف
                    selectRow = i;
                    refresh();
                    list.setSelection(i);
                    return true;
                }

            // No pass matched, so the old highlight is cleared rather than left on an unrelated
            // row, and the method returns false.
            selectRow = -1;
            refresh();
            return false;

        } catch (Exception e) {
            // When there are rows, a null search text makes the substring pass throw. The error is
            // logged and false is returned with the selection unchanged.
            ArbDbGlobal.addError("DB215", e);
        }
        return false;
    }

    /**
     * All three count methods report rowCount; getTotalRows widens it to double.
     */
    public int getCountRow() {
        return rowCount;
    }

    public double getTotalRows() {
        return rowCount;
    }

    /**
     * The ListView draws exactly rowCount rows, at positions 0 to rowCount-1.
     */
    public int getCount() {
        return rowCount;
    }

    /**
     * Returns the position itself, boxed, not the node; callers read the node from row[position].
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Holder cached on each inflated row through setTag, so recycled rows skip the findViewById
     * lookups. layoutNN and imageNN are the indent slot and icon for depth NN, and the colour
     * setters touch only textName.
     */
    private class LayoutView {
        LinearLayout layout00;
        LinearLayout layout01;
        LinearLayout layout02;
        LinearLayout layout03;
        LinearLayout layout04;
        LinearLayout layout05;
        LinearLayout layout06;
        LinearLayout layout07;
        LinearLayout layout08;
        LinearLayout layout09;
        ImageView image00;
        ImageView image01;
        ImageView image02;
        ImageView image03;
        ImageView image04;
        ImageView image05;
        ImageView image06;
        ImageView image07;
        ImageView image08;
        ImageView image09;
        TextView textName;

        public void setBackgroundColor(int colorid) {
            textName.setBackgroundColor(colorid);
        }

        public void setTextColor(int colorid) {
            textName.setTextColor(colorid);
        }
    }

    /**
     * Builds or reuses a row view and fills it from row[position]: text, then indent and icon,
     * then selection colours. Each step sets its state explicitly because a recycled view still
     * carries the previous row's values. If something throws, the error is logged and convertView
     * is returned as it stands at that point.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            LayoutInflater inflater = act.getLayoutInflater();
            LayoutView lView;
            if (convertView == null) {
                lView = new LayoutView();
                View vi = inflater.inflate(R.layout.arb_db_box_tree, null);

                lView.textName = vi.findViewById(R.id.textName);
                // Left alignment is forced only when isUseRightAutoLang is off; otherwise the
                // layout's own gravity stays.
                if (!act.isUseRightAutoLang)
                    lView.textName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                ArbDbGlobal.setSizeTextView(act, lView.textName);

                lView.layout00 = vi.findViewById(R.id.layout00);
                lView.layout01 = vi.findViewById(R.id.layout01);
                lView.layout02 = vi.findViewById(R.id.layout02);
                lView.layout03 = vi.findViewById(R.id.layout03);
                lView.layout04 = vi.findViewById(R.id.layout04);
                lView.layout05 = vi.findViewById(R.id.layout05);
                lView.layout06 = vi.findViewById(R.id.layout06);
                lView.layout07 = vi.findViewById(R.id.layout07);
                lView.layout08 = vi.findViewById(R.id.layout08);
                lView.layout09 = vi.findViewById(R.id.layout09);

                lView.image00 = vi.findViewById(R.id.image00);
                lView.image01 = vi.findViewById(R.id.image01);
                lView.image02 = vi.findViewById(R.id.image02);
                lView.image03 = vi.findViewById(R.id.image03);
                lView.image04 = vi.findViewById(R.id.image04);
                lView.image05 = vi.findViewById(R.id.image05);
                lView.image06 = vi.findViewById(R.id.image06);
                lView.image07 = vi.findViewById(R.id.image07);
                lView.image08 = vi.findViewById(R.id.image08);
                lView.image09 = vi.findViewById(R.id.image09);

                // Stores the holder so that later calls with this view as convertView take the
                // else branch.
                vi.setTag(lView);
                convertView = vi;
            } else
                lView = (LayoutView) convertView.getTag();

            if (row[position] != null) {
                // With codes shown, code 12 and name Tea give the text 12- Tea.
                if (ArbDbSetting.isShowCode)
                    lView.textName.setText(row[position].code + "- " + row[position].name);
                else
                    lView.textName.setText(row[position].name);

                // For level n, slots 0 to n-1 are INVISIBLE, so they keep their width and push the
                // icon right. Slot n is VISIBLE with the icon, and slots above n are GONE so they
                // take no space; for example, level 3 leaves three blank slots before its icon.
                // Every branch sets all ten slots because recycled views keep the last row's
                // visibility. Level 0 always gets the folder icon, while deeper levels choose the
                // parent or document icon from isParent.
                if (row[position].level == 0) {
                    lView.image00.setImageBitmap(bmpFolder);

                    lView.layout00.setVisibility(LinearLayout.VISIBLE);
                    lView.layout01.setVisibility(LinearLayout.GONE);
                    lView.layout02.setVisibility(LinearLayout.GONE);
                    lView.layout03.setVisibility(LinearLayout.GONE);
                    lView.layout04.setVisibility(LinearLayout.GONE);
                    lView.layout05.setVisibility(LinearLayout.GONE);
                    lView.layout06.setVisibility(LinearLayout.GONE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 1) {
                    if (row[position].isParent)
                        lView.image01.setImageBitmap(bmpParent);
                    else
                        lView.image01.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.VISIBLE);
                    lView.layout02.setVisibility(LinearLayout.GONE);
                    lView.layout03.setVisibility(LinearLayout.GONE);
                    lView.layout04.setVisibility(LinearLayout.GONE);
                    lView.layout05.setVisibility(LinearLayout.GONE);
                    lView.layout06.setVisibility(LinearLayout.GONE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 2) {
                    if (row[position].isParent)
                        lView.image02.setImageBitmap(bmpParent);
                    else
                        lView.image02.setImageBitmap(bmpDoc);
                    lView.image00.setImageBitmap(bmpFolder);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.VISIBLE);
                    lView.layout03.setVisibility(LinearLayout.GONE);
                    lView.layout04.setVisibility(LinearLayout.GONE);
                    lView.layout05.setVisibility(LinearLayout.GONE);
                    lView.layout06.setVisibility(LinearLayout.GONE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 3) {
                    if (row[position].isParent)
                        lView.image03.setImageBitmap(bmpParent);
                    else
                        lView.image03.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.VISIBLE);
                    lView.layout04.setVisibility(LinearLayout.GONE);
                    lView.layout05.setVisibility(LinearLayout.GONE);
                    lView.layout06.setVisibility(LinearLayout.GONE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 4) {
                    if (row[position].isParent)
                        lView.image04.setImageBitmap(bmpParent);
                    else
                        lView.image04.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout04.setVisibility(LinearLayout.VISIBLE);
                    lView.layout05.setVisibility(LinearLayout.GONE);
                    lView.layout06.setVisibility(LinearLayout.GONE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 5) {
                    if (row[position].isParent)
                        lView.image05.setImageBitmap(bmpParent);
                    else
                        lView.image05.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout04.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout05.setVisibility(LinearLayout.VISIBLE);
                    lView.layout06.setVisibility(LinearLayout.GONE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 6) {
                    if (row[position].isParent)
                        lView.image06.setImageBitmap(bmpParent);
                    else
                        lView.image06.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout04.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout05.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout06.setVisibility(LinearLayout.VISIBLE);
                    lView.layout07.setVisibility(LinearLayout.GONE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 7) {
                    if (row[position].isParent)
                        lView.image07.setImageBitmap(bmpParent);
                    else
                        lView.image07.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout04.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout05.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout06.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout07.setVisibility(LinearLayout.VISIBLE);
                    lView.layout08.setVisibility(LinearLayout.GONE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level == 8) {
                    if (row[position].isParent)
                        lView.image08.setImageBitmap(bmpParent);
                    else
                        lView.image08.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout04.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout05.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout06.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout07.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout08.setVisibility(LinearLayout.VISIBLE);
                    lView.layout09.setVisibility(LinearLayout.GONE);
                }
                else if (row[position].level >= 9) {
                    if (row[position].isParent)
                        lView.image09.setImageBitmap(bmpParent);
                    else
                        lView.image09.setImageBitmap(bmpDoc);

                    lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout04.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout05.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout06.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout07.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout08.setVisibility(LinearLayout.INVISIBLE);
                    lView.layout09.setVisibility(LinearLayout.VISIBLE);
                }
            } else {
                // A null node renders as an empty row with every slot hidden but still taking
                // space.
                lView.layout00.setVisibility(LinearLayout.INVISIBLE);
                lView.layout01.setVisibility(LinearLayout.INVISIBLE);
                lView.layout02.setVisibility(LinearLayout.INVISIBLE);
                lView.layout03.setVisibility(LinearLayout.INVISIBLE);
                lView.layout04.setVisibility(LinearLayout.INVISIBLE);
                lView.layout05.setVisibility(LinearLayout.INVISIBLE);
                lView.layout06.setVisibility(LinearLayout.INVISIBLE);
                lView.layout07.setVisibility(LinearLayout.INVISIBLE);
                lView.layout08.setVisibility(LinearLayout.INVISIBLE);
                lView.layout09.setVisibility(LinearLayout.INVISIBLE);
                lView.textName.setText("");
            }

            // Both branches set colours because a recycled view may still carry another row's
            // highlight. Unselected rows get the -1 background with black text.
            if (selectRow == position) {
                lView.setBackgroundColor(selectColor);
                lView.setTextColor(-1);//لون النص الأبيض
            } else {
                lView.setBackgroundColor(-1);
                lView.setTextColor(-16777216);//لون النص أسود
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB179", e);
        }
        return convertView;
    }

    /**
     * Makes the ListView call getView again for its visible rows, which is how selection changes
     * become visible.
     */
    public void refresh() {
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB180", e);
        }
    }


    /**
     * Keeps one listener and replaces any earlier one. The parameter named act shadows the
     * activity field inside this method, so the field is untouched.
     */
    public void setOnSetRow(OnSetRow act) {
        mOnSetRow = act;
    }

    /**
     * Passes the node to the listener if one is set; with none it does nothing. The click handler
     * calls it on a repeated tap.
     */
    public void setCurrentRow(ArbDbClass.TTreeNode data) {
        if (mOnSetRow != null)
            mOnSetRow.onSetRow(data);
    }

    /**
     * Receives the node object from row for a confirmed row; it gets null if the tapped slot was
     * null.
     */
    public interface OnSetRow {
        void onSetRow(ArbDbClass.TTreeNode data);
    }

}
