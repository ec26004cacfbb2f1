/*
 * Builds a stock-balance list of materials per store up to a given date and shows it in a
 * ListView, with each quantity expressed in the unit picked by a caller-supplied SQL expression.
 * The constructor runs one aggregate query, copies every result row into the rows array, and
 * installs a click handler. The first tap on a row selects it and a second tap on the same row
 * opens a settlement dialog. The dialog's OK button turns the entered counted balance into a
 * difference and hands it to the registered OnSetBalance listener. selectRow is the shared cursor
 * between the list, search, the dialog and the listener call, so the dialog code reads
 * rows[selectRow] and assumes a row has been selected first.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class ListMaterialsAdapter extends BaseAdapter {
    private ListMaterials act;
    public ListView list;
    public TListRow rows[];
    /**
     * Index into rows of the highlighted row, or -1 when nothing is selected; setSearch, setPosRow
     * and the click handler set it, and the dialog code reads it.
     */
    public int selectRow = -1;
    /**
     * Always equals rows.length after construction and is what getCount reports; it stays 0 if the
     * query throws before the array is built.
     */
    public int rowCount = 0;
    public int selectColor = Color.WHITE;
    /**
     * Background for odd positions in getView; even positions use white and the selected row uses
     * selectColor.
     */
    public int rowColor = 0;
    /**
     * Callback that receives the quantity difference, the row and its index, and the chosen unit
     * index and factor when the dialog is confirmed.
     */
    public interface OnSetBalance {
        void onSetBalance(double qty, TListRow listRow, int index, int unityId, double fact);
    }
    public OnSetBalance mOnSetBalance;
    private ArbDbDialog dialogDetails;
    private ArbDBEditText editMaterials;
    private ArbDBEditText editQty;
    private ArbDBEditText editBalance;
    private Spinner spinnerUnity;
    private UnitsAdapter unitsAdapter;       //Adapter

    /**
     * One aggregated result row: a material's balance in one store, with qty already divided by
     * fact so it is in the unit named by unityName.
     */
    public static class TListRow {
        public int        number = 0;
        public String     matName = "";
        public String     matCode = "";
        public String     matGUID = "";
        public String     groupName = "";
        public String     groupGUID = "";
        public int        unityID   = 0;
        public String     unityName = "";
        public String     storeGUID = "";
        public String     storeName = "";
        public String     barcode1 = "";
        public String     barcode2 = "";
        public String     barcode3 = "";
        public String     barcode4 = "";
        public String     barcode5 = "";
        public double     qty       = 0;
        public double     fact      = 0;
    }

    /**
     * unitIdExpr is pasted verbatim into the SQL in four places, so it must be a valid SQL
     * expression that yields the unit index (1 to 4 choose Unit2 to Unit5, anything else the base
     * unit); dateTime is compared as a quoted string literal.
     */
    public ListMaterialsAdapter(ListMaterials act, ListView list, String groupGUID, String storeGUID, String unitIdExpr, String dateTime) {
        String sql = "";
        int index = -1;
        try  {
            selectRow = -1;
            this.list = list;
            this.act = act;
            selectColor = Global.getRowSelectColor();
            rowColor = Global.getRowDefaultColor();
            // stock balance per material and store, converted to the unit chosen by unitIdExpr
            sql = " select ";
            sql = " select  Groups.GUID as GroupGUID, Groups." + Global.getFieldName() + " as GroupName, ";
            sql = sql + " Materials.Code as MaterialCode, Materials.Guid as MaterialGUID, Materials." + Global.getFieldName() + " as MaterialName, ";
            sql = sql + " Materials.Barcode, Materials.Barcode2, Materials.Barcode3, Materials.Barcode4, Materials.Barcode5, ";
            // Sales-side lines (IsInput 0) count negative, so the sum is a signed balance; each
            // line is divided by the chosen unit factor before summing. Example: 30 in and 5 out
            // with the expression giving 1 and Unit2Fact 12 gives (30 - 5) / 12 ≈ 2.083.
            sql = sql + " sum(  Case BillsPatterns.IsInput";
            sql = sql + "    When 0 then BillItems.Qty * -1";
            sql = sql + "    else BillItems.Qty ";
            sql = sql + " end  / Case ";
            sql = sql + " " + unitIdExpr;
            sql = sql + "   When 1 then Materials.Unit2Fact";
            sql = sql + "   When 2 then Materials.Unit3Fact";
            sql = sql + "   When 3 then Materials.Unit4Fact";
            sql = sql + "   When 4 then Materials.Unit5Fact";
            sql = sql + "   else 1 ";
            sql = sql + " end ) as Qty";
            sql = sql + ",";
            sql = sql + "Case " + unitIdExpr ;
            sql = sql + "   When 1 then Materials.Unit2 ";
            sql = sql + "   When 2 then Materials.Unit3   ";
            sql = sql + "   When 3 then Materials.Unit4   ";
            sql = sql + "   When 4 then Materials.Unit5 ";
            sql = sql + "   else Materials.Unity ";
            sql = sql + " end as Unity ";
            sql = sql + ",";
            sql = sql + "Case " + unitIdExpr ;
            sql = sql + "   When 1 then Materials.Unit2Fact  ";
            sql = sql + "   When 2 then Materials.Unit3Fact ";
            sql = sql + "   When 3 then Materials.Unit4Fact ";
            sql = sql + "   When 4 then Materials.Unit5Fact ";
            sql = sql + "   else 1 ";
            sql = sql + " end as UnitFact";
            // The Coalesce defaults never apply in practice because Stores is an inner join, so a
            // matching store row always exists.
            sql = sql + " , Coalesce(Stores.GUID, '00000000-0000-0000-0000-000000000000') as StoreGUID ";
            sql = sql + " , Coalesce(Stores." + Global.getFieldName() + ", '') as StoreName ";
            sql = sql + " , " + unitIdExpr + " as UnityID ";
            sql = sql + " from BillItems ";
            sql = sql + " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
            sql = sql + " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
            sql = sql + " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";
            sql = sql + " inner join Groups on Groups.Guid = Materials.GroupGUID ";
            sql = sql + " inner join Stores on Stores.Guid = BillItems.StoreGUID ";
            // Single quotes in dateTime are doubled so the value stays inside its SQL string
            // literal.
            sql = sql + " where (Bills.Date <= '" + dateTime.replace("'", "''") + "') ";
            sql = sql + " and (Materials.Type = 0) ";
            sql = sql + " and (Materials.IsView = 1 and Bills.IsRecycleBin = 0) ";
            // Counts posted bills, plus bills whose pattern is auto-warehouse with IsPosted -1.
            sql = sql + " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
            // The group and store filters are added only when the GUID differs from the fixed
            // literal; the Global helpers must return a comma-separated list usable inside IN
            // (...).
            if (!(groupGUID.equals("00000000-0000-0000-0000-000000000000")))
                sql = sql + " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";
            if (!(storeGUID.equals("00000000-0000-0000-0000-000000000000")))
                sql = sql + " and (BillItems.StoreGUID in (" + Global.getParentStore(storeGUID) + ")) ";
            // Grouping by material and store yields one row per material per store, and every
            // selected non-aggregate column must also appear here.
            sql = sql + " group by Materials.Guid, Materials.Code, BillItems.StoreGUID, Materials." + Global.getFieldName();
            sql = sql + " , Materials.Barcode, Materials.Barcode2, Materials.Barcode3, Materials.Barcode4, Materials.Barcode5 ";
            sql = sql + " , Groups.GUID, Groups." + Global.getFieldName();
            sql = sql + " , Materials.DefUnit, Materials.Unity, Materials.Unit2, Materials.Unit3, Materials.Unit4, Materials.Unit5, Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact, Stores.GUID, Stores." + Global.getFieldName();
            sql = sql + " order by Materials.Code ";
            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(sql);
                rowCount = cursor.getCountRow();
                // The array is sized from the cursor's row count, and the loop below fills it by
                // incrementing index from -1, so rows[i] lines up with list position i.
                rows = new TListRow[rowCount];
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    index = index + 1;
                    rows[index] = new TListRow();
                    // number is 1-based for display while the array index stays 0-based.
                    rows[index].number = index + 1;
                    rows[index].matGUID = cursor.getGuid("MaterialGUID");
                    rows[index].matCode = cursor.getStr("MaterialCode");
                    rows[index].matName = cursor.getStr("MaterialName");
                    rows[index].groupGUID = cursor.getGuid("GroupGUID");
                    rows[index].groupName = cursor.getStr("GroupName");
                    rows[index].qty = cursor.getDouble("Qty");
                    rows[index].unityName = cursor.getStr("Unity");
                    rows[index].storeGUID = cursor.getGuid("StoreGUID");
                    rows[index].storeName = cursor.getStr("StoreName");
                    rows[index].fact = cursor.getDouble("UnitFact");
                    rows[index].unityID = cursor.getInt("UnityID");
                    rows[index].barcode1 = cursor.getStr("Barcode");
                    rows[index].barcode2 = cursor.getStr("Barcode2");
                    rows[index].barcode3 = cursor.getStr("Barcode3");
                    rows[index].barcode4 = cursor.getStr("Barcode4");
                    rows[index].barcode5 = cursor.getStr("Barcode5");
                }
                Global.addMes("rowCount: " + Integer.toString(rowCount));
            }
            finally {
                // The cursor is closed even if reading a column throws; the outer catch then logs
                // the SQL text with the error.
                if (cursor!=null) cursor.close();
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                    // The first tap on a different row only moves the highlight and returns, so
                    // the editor opens only on a second tap of the already selected row.
                    if (selectRow != position) {
                        selectRow = position;
                        refresh();
                        return;
                    }
                    // Editing is refused with a settings message while either stock pattern
                    // setting still equals the fixed GUID literal.
                    if (Setting.patternsStoreIn.equals("00000000-0000-0000-0000-000000000000") || Setting.patternsStoreOut.equals("00000000-0000-0000-0000-000000000000")) {
                        Global.showMes(R.string.mes_please_check_the_settings);
                        return;
                    }
                    editRow();
                }
            });
        } catch (Exception ex) {
            Global.addError("Acc803", ex , sql);
        }
    }

    /**
     * Tries matching passes in strict priority order, and the first hit in the earliest pass wins:
     * exact code, code substring, exact name, name substring, case-insensitive name substring,
     * then an exact match on any of the five barcodes. Example: "12" with codes "112" at index 0
     * and "12" at index 3 selects index 3, because the exact pass runs first. An empty value
     * matches row 0 through indexOf in the substring pass. With no match the selection is cleared
     * and false is returned.
     */
    public boolean setSearch(String value) {
        try {
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].matCode.equals(value)) {
                    setPosRow(i);
                    return true;
                }
            }
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].matCode.indexOf(value) >= 0) {
                    setPosRow(i);
                    return true;
                }
            }
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].matName.equals(value)) {
                    setPosRow(i);
                    return true;
                }
            }
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].matName.indexOf(value) >= 0) {
                    setPosRow(i);
                    return true;
                }
            }
            for (int i = 0; i < rowCount; i++) {
                if (rows[i].matName.toUpperCase().indexOf(value.toUpperCase()) >= 0) {
                    setPosRow(i);
                    return true;
                }
            }
            for (int i = 0; i < rowCount; i++) {
                if ((rows[i].barcode1.equals(value))||(rows[i].barcode2.equals(value))||(rows[i].barcode3.equals(value))||(rows[i].barcode4.equals(value))||(rows[i].barcode5.equals(value))) {
                    setPosRow(i);
                    return true;
                }
            }
            selectRow = -1;
            refresh();
            return false;
        } catch (Exception ex) {
            Global.addError("Acc705", ex);
            return false;
        }
    }


    /**
     * Highlights the row and scrolls the ListView so that it is visible.
     */
    public void setPosRow(int index) {
        try {
            selectRow = index;
            refresh();
            list.setSelection(index);
        } catch (Exception ex) {
            Global.addError("Acc706", ex);
        }
    }

    public int getCount() {
        return rowCount;
    }

    /**
     * Returns the position itself, not the row; callers read rows[position] directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses the view-holder pattern: a freshly inflated row stores its LayoutView in the view's
     * tag, and recycled views fetch it back, so findViewById runs only once per inflated view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutView holder = null;
        try {
            LayoutInflater inflater = act.getLayoutInflater();
            if (convertView == null) {
                holder = new LayoutView();
                convertView = inflater.inflate(R.layout.box_list_materials, null);
                holder.textNumber = convertView.findViewById(R.id.textNumber);
                Global.setSizeTextView(holder.textNumber);
                holder.textName = convertView.findViewById(R.id.textName);
                Global.setSizeTextView(holder.textName);
                holder.textGroup = convertView.findViewById(R.id.textGroup);
                Global.setSizeTextView(holder.textGroup);
                holder.textQty = convertView.findViewById(R.id.textQty);
                Global.setSizeTextView(holder.textQty);
                holder.textUnity = convertView.findViewById(R.id.textUnity);
                Global.setSizeTextView(holder.textUnity);
                holder.textStore = convertView.findViewById(R.id.textStore);
                Global.setSizeTextView(holder.textStore);
                holder.layoutName = convertView.findViewById(R.id.layoutName);
                holder.layoutGroup = convertView.findViewById(R.id.layoutPrice);
                holder.layoutQty = convertView.findViewById(R.id.layoutQty);
                holder.layoutUnity = convertView.findViewById(R.id.layoutUnity);
                holder.layoutStore = convertView.findViewById(R.id.layoutStore);
                convertView.setTag(holder);
            } else holder = (LayoutView) convertView.getTag();
            if (rows[position] != null) {
                holder.textNumber.setText(Integer.toString(rows[position].number));
                if (Setting.isShowCode) {
                    holder.textName.setText(rows[position].matCode + "- " + rows[position].matName);
                } else {
                    holder.textName.setText(rows[position].matName);
                }
                holder.textGroup.setText(rows[position].groupName);
                holder.textQty.setText(ArbDbFormat.qty(rows[position].qty));
                holder.textUnity.setText(rows[position].unityName);
                holder.textStore.setText(rows[position].storeName);
                // Text color follows the sign of the balance: zero uses a fixed color, positive
                // uses black and negative uses red.
                if (rows[position].qty == 0) {
                    holder.setTextColor(0xFF009640);
                } else if (rows[position].qty > 0) {
                    holder.setTextColor(Color.BLACK);
                } else {
                    holder.setTextColor(Color.RED);
                }
                // Selection overrides the alternating stripes; recycled views must always get a
                // background set here, or they would keep the previous row's color.
                if (selectRow == position) {
                    holder.setBackgroundColor(selectColor);
                } else {
                    if (position % 2 == 0) {
                        holder.setBackgroundColor(Color.WHITE);
                    } else {
                        holder.setBackgroundColor(rowColor);
                    }
                }
            } else {
                holder.textNumber.setText("");
                holder.textName.setText("");;
                holder.textGroup.setText("");;
                holder.textQty.setText("");;
                holder.textUnity.setText("");;
                holder.textStore.setText("");;
                holder.setTextColor(Color.BLACK);
                holder.setBackgroundColor(Color.WHITE);
            }
        } catch (Exception ex) {
            Global.addError("Acc977", ex);
        }
        return convertView;
    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so search and selection changes can be
     * triggered from any thread.
     */
    public void refresh() {
        try {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        Global.addError("Acc345", ex);
                    }
                }
            });
        } catch(Exception ex) {
            Global.addError("Acc218", ex);
        }
    }

    /**
     * Does nothing in Distribution mode or while a dialog is already open, and relies on selectRow
     * pointing at a valid row.
     */
    public void editRow() {
        if  (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) return;
        try {
            if ((dialogDetails != null) && (dialogDetails.isShowing())) return;
            dialogDetails = new ArbDbDialog(act, R.layout.edit_list_materials, R.string.inventory_settlement);
            dialogDetails.gravityTextView(R.id.layoutTexts);

            editMaterials = dialogDetails.findViewById(R.id.editMaterials);
            editMaterials.setText(rows[selectRow].matName);
            editMaterials.setReadOnly();

            // spinnerUnity must be assigned before reloadUnits, because reloadUnits attaches the
            // adapter to this field.
            spinnerUnity = dialogDetails.findViewById(R.id.spinnerUnity);
            reloadUnits(rows[selectRow].matGUID);
            // The spinner position is treated as the unit index, so the row's unityID replaces any
            // default row chosen in reloadUnits.
            spinnerUnity.setSelection(rows[selectRow].unityID);

            editQty = dialogDetails.findViewById(R.id.editQty);
            // editQty starts with the row's balance in its current unit and is read-only; it
            // changes only through changeUnity when another unit is picked.
            editQty.setText(ArbDbFormat.qtyNone(rows[selectRow].qty));
            editQty.setReadOnly();
            editBalance = dialogDetails.findViewById(R.id.editBalance);
            editBalance.setText("");
            editBalance.setTag(1);

            // The listener is attached after the initial selection is set, so changeUnity converts
            // from the row's own unit.
            spinnerUnity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {changeUnity(position);} public void onNothingSelected(AdapterView<?> parent) {}});

            Button btnOK = dialogDetails.findViewById(R.id.buttonOK);
            btnOK.setTag(1);
            btnOK.setOnClickListener(new row_clicker());

            Button btnCancel = dialogDetails.findViewById(R.id.buttonCancel);
            btnCancel.setTag(0);
            btnCancel.setOnClickListener(new row_clicker());

            dialogDetails.setCanceledOnTouchOutside(false);
            dialogDetails.show();
        } catch (Exception ex) {
            Global.addError("Acc708", ex);
        }
    }

    /**
     * Converts the stored balance to the newly picked unit through the base quantity: it
     * multiplies by the old unit's factor and divides by the new one. Example: a balance of 2 in a
     * unit with factor 12, switched to a unit with factor 1, gives 2 × 12 / 1 = 24.
     */
    private void changeUnity(int position) {
        try {
            if (unitsAdapter != null) {
                double def = rows[selectRow].qty;
                if (rows[selectRow].unityID == position) {
                    editQty.setText(ArbDbFormat.qty(def));
                } else {
                    double factDef = unitsAdapter.getFact(rows[selectRow].unityID);
                    double factNew = unitsAdapter.getFact(position);
                    double res = (def * factDef) / factNew;
                    editQty.setText(ArbDbFormat.qty(res));
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc461", ex);
        }
    }

    private void reloadUnits(String materialGUID) {
        try {
            // Loads the material's units into the spinner; if the adapter reports a non-zero
            // default row, that row is preselected until editRow overrides it.
            unitsAdapter = new UnitsAdapter(act, materialGUID, "PriceNull", "00000000-0000-0000-0000-000000000000");
            spinnerUnity.setAdapter(unitsAdapter);
            if (unitsAdapter.rowDef != 0) spinnerUnity.setSelection(unitsAdapter.rowDef);
        } catch (Exception ex) {
            Global.addError("Acc416", ex);
        }
    }

    /**
     * Shared by both dialog buttons; the view tag tells them apart, with 1 for OK and 0 for
     * Cancel, and either one closes the dialog.
     */
    private class row_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try  {
                int mode = (int) v.getTag();
                if (mode == 1) {
                    int unitId = spinnerUnity.getSelectedItemPosition();
                    double unitFact = unitsAdapter.getFact(unitId);
                    // Falls back to the row's own unit and factor when the spinner has no
                    // selection or the adapter reports a factor of 0.
                    if ((unitId<0) || (unitFact == 0)) {
                        unitId = rows[selectRow].unityID;
                        unitFact = rows[selectRow].fact;
                    }
                    // The value passed on is shown quantity minus entered balance. Example: 10
                    // shown and 7 counted gives 3, and an empty balance field counts as whatever
                    // getDouble returns for it.
                    double qty = editQty.getDouble() - editBalance.getDouble();
                    setBalance(qty, rows[selectRow], selectRow, unitId, unitFact);
                }
                dialogDetails.dismiss();
            } catch (Exception ex) {
                Global.addError("Acc167", ex);
            }
        }
    }

    public void setOnSetBalance(OnSetBalance onSetBalance) {
        mOnSetBalance = onSetBalance;
    }

    /**
     * Forwards to the listener if one is registered; exceptions from the listener are logged here
     * rather than propagated.
     */
    public void setBalance(double qty, TListRow listRow, int index, int unityId, double fact) {
        try {
            if (mOnSetBalance != null)
                mOnSetBalance.onSetBalance(qty, listRow, index, unityId, fact);
        }
        catch (Exception ex) {
            Global.addError("Acc002", ex);
        }
    }

    /**
     * Column indexes 0 to 4 are material, group, quantity, unit and store, matching getTextCol;
     * any other index yields an empty string.
     */
    public String getTextTitle(int column) {
        if (column == 0) return act.getLang(R.string.material);
        if (column == 1) return act.getLang(R.string.group);
        if (column == 2) return act.getLang(R.string.qty);
        if (column == 3) return act.getLang(R.string.unity);
        if (column == 4) return act.getLang(R.string.store);
        return "";
    }

    /**
     * row must be a valid index into rows; the quantity is formatted the same way as in getView.
     */
    public String getTextCol(int row, int column) {
        if (column == 0) return rows[row].matName;
        if (column == 1) return rows[row].groupName;
        if (column == 2) return ArbDbFormat.qty(rows[row].qty);
        if (column == 3) return rows[row].unityName;
        if (column == 4) return rows[row].storeName;
        return "";
    }
    /**
     * Holder for one list row's views; only the six text views are recolored, and the layout
     * fields are just stored.
     */
    private class LayoutView {
        TextView    textNumber;
        TextView    textName;
        TextView    textGroup;
        TextView    textQty;
        TextView    textUnity;
        TextView    textStore;
        LinearLayout layoutName;
        LinearLayout layoutGroup;
        LinearLayout layoutQty;
        LinearLayout layoutUnity;
        LinearLayout layoutStore;

        public void setBackgroundColor(int color) {
            textNumber.setBackgroundColor(color);
            textName.setBackgroundColor(color);
            textGroup.setBackgroundColor(color);
            textQty.setBackgroundColor(color);
            textUnity.setBackgroundColor(color);
            textStore.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            textNumber.setTextColor(color);
            textName.setTextColor(color);
            textGroup.setTextColor(color);
            textQty.setTextColor(color);
            textUnity.setTextColor(color);
            textStore.setTextColor(color);
        }
    }
}
