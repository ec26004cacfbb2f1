/*
 * Loads the entry-bond lines that move one fund account on a given date into a grid, and writes
 * the grid's edits back as two-line entry bonds. The constructor fills the inherited rows array in
 * a fixed order: an optional previous-balance row, then each posted bond's lines on other
 * accounts, then the caller's unsaved rows. getView draws those rows, and taps either select a
 * row, open it for editing or toggle it in the delete list kept in deleteDetailsRow. saveDetails
 * then walks the same rows up to rowCount, deleting marked bonds and rebuilding new or changed
 * ones. The totals and lookups read the same rows.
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

import com.dalvevex.arbdatabase.ArbDbAccountNew;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class MovementFundAdapter extends DetailsBondsAdapter {
    /**
     * Fixed capacity of both the rows array and the per-bond entry array; the constructor fills
     * them by index and never grows them.
     */
    private final int maxRows = 5000;
    private MovementFund act;
    private String accountGUID;
    private String dateBox;

    /**
     * isNew clears the selection and the delete list. dateRange switches the bond query from one
     * exact date to that date onward. The dataCount rows from data are appended last. Any
     * exception while loading is logged under Acc609, and the click listener is still attached
     * afterwards.
     */
    public MovementFundAdapter(MovementFund Act, ListView view, ArbDbClass.TAdapterBonds[] data , int dataCount, String AccountGUID, String date, boolean isNew, boolean dateRange, boolean isCostAccount, boolean isCostAccBoth) {
        try {
            // Index of the last filled row. Starting at -1 means the first bond line lands at
            // index 0 when no previous-balance row is added.
            int i = -1;
            if (isNew) {
                selectRow = -1;
                clearDeleteDetails();
            }

            this.isFieldCost = isCostAccount;
            this.isCostAccBoth = isCostAccBoth;
            accountGUID = AccountGUID;
            dateBox = date;
            list = view;
            act = Act;
            act1 = Act;
            rowColor1 = act.getResources().getColor(R.color.arb_db_back_grid);
            selectColor = act.getResources().getColor(R.color.arb_db_select_row);

            rows = new ArbDbClass.TAdapterBonds [maxRows];
            ArbDbCursor con = null;

            TData[] entry = new TData[maxRows];

            try {
                // Grouping by bond makes Num the number of that bond's lines on the fund account.
                // Only posted bonds that are not in the recycle bin are read.
                String sql = " select EntryBonds.GUID, EntryBonds.Number, count(*) as Num from EntryBonds " +
                        " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
                        " where AccountGUID = '" + quote(accountGUID) + "' and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
                // With dateRange set, every bond from dateBox onward is listed; otherwise only
                // bonds dated exactly dateBox.
                if (dateRange)
                    sql += " and EntryBonds.Date >= '" + quote(dateBox) + "'";
                else
                    sql += " and EntryBonds.Date = '" + quote(dateBox) + "'";
                sql += " group by EntryBonds.GUID, EntryBonds.Number order by EntryBonds.Number ";

                int j = -1;
                con = Global.con().rawQuery(sql);
                con.moveToFirst();
                while (!con.isAfterLast()) {
                    j += 1;
                    entry[j] = new TData();
                    entry[j].guid = con.getGuid("GUID");
                    entry[j].countAccount = con.getInt("Num");

                    // countContra counts the bond's lines on any other account. A plain two-line
                    // bond gives countAccount 1 and countContra 1.
                    String where = " AccountGUID <> '" + quote(accountGUID) + "' and ParentGUID = '" + quote(entry[j].guid) + "' ";
                    entry[j].countContra = Global.con().getCount("EntryBondsItems", where);

                    con.moveToNext();
                }
                // The null entry ends the loop that reads the bonds. With no bonds, j stays -1, so
                // entry[0] is null and no bond lines are loaded.
                entry[j + 1] = null;

            } finally {
                if (con != null) con.close();
            }

            double total = 0;
            String sql, sqlDate, where;
            try {
                // The opening balance sums debit minus credit over every earlier bond, strictly
                // before dateBox, whatever dateRange is.
                sqlDate =  " select sum(EntryBondsItems.Debit - EntryBondsItems.Credit) as Amount from EntryBonds " +
                        " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
                        " where AccountGUID = '" + quote(accountGUID) + "'  and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) " +
                        " and EntryBonds.Date < '" + quote(dateBox) + "' ";

                con = Global.con().rawQuery(sqlDate);
                con.moveToFirst();
                if (!con.isAfterLast()) {
                    total = con.getDouble("Amount");

                    double debit = 0;
                    double credit = 0;

                    // The sign is flipped because rows show the contra side of the fund account. A
                    // net sum of 150 becomes credit 150; a sum of -40 becomes debit 40.
                    if (total >= 0)
                        credit = total;
                    else {
                        total = total * -1;
                        debit = total;
                    }
                    // The balance row takes index 0 and keeps isModified false, so a tap never
                    // selects it and getView hides its remove icon.
                    i = 0;
                    rows[i] = new ArbDbClass.TAdapterBonds();
                    rows[i].Number = i + 1;
                    rows[i].entryGUID = "00000000-0000-0000-0000-000000000000";
                    rows[i].itemGUID = "00000000-0000-0000-0000-000000000000";
                    rows[i].accGUID = "00000000-0000-0000-0000-000000000000";
                    rows[i].accName = Global.getLang(R.string.previous_balance);
                    rows[i].debit = debit;
                    rows[i].credit = credit;
                    rows[i].isModified = false; // Modified
                }
            } finally {
                if (con != null) con.close();
            }

            int k = 0;

            while (true) {
                if (entry[k] == null) break; // End row of entry

                // Reads each bond's lines on accounts other than the fund account. The name column
                // comes from the field Global.getFieldName returns, and a missing cost gives empty
                // code and name through Coalesce.
                sql = " select EntryBondsItems.GUID as GUID, Accounts.GUID as AccGUID, Accounts.Code, Accounts." + Global.getFieldName() + " as Name, EntryBondsItems.Debit, EntryBondsItems.Credit, EntryBondsItems.Notes as Notes " +
                        " , EntryBondsItems.CostGUID " +
                        " , Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost." + Global.getFieldName() + ", '') as CostName " +
                        " from EntryBondsItems " +
                        " inner join Accounts on Accounts.GUID = AccountGUID " +
                        " left join Cost on Cost.GUID = EntryBondsItems.CostGUID " +
                        " where AccountGUID <> '" + quote(accountGUID) + "' and EntryBondsItems.ParentGUID = '" + quote(entry[k].guid) + "' ";

                con = Global.con().rawQuery(sql);
                try {
                    con.moveToFirst();
                    while (!con.isAfterLast()) {
                        i += 1;
                        rows[i] = new ArbDbClass.TAdapterBonds();
                        rows[i].Number = i + 1;
                        rows[i].entryGUID = entry[k].guid;
                        rows[i].itemGUID = con.getGuid("GUID");
                        rows[i].accGUID = con.getGuid("AccGUID");

                        if (Setting.isShowCode)
                            rows[i].accName = con.getStr("Code") + "-" + con.getStr("Name");
                        else
                            rows[i].accName = con.getStr("Name");

                        rows[i].debit = con.getDouble("Debit");
                        rows[i].credit = con.getDouble("Credit");
                        rows[i].notes = con.getStr("Notes");

                        rows[i].costCode = con.getStr("CostCode");
                        rows[i].costGUID = con.getGuid("CostGUID");
                        rows[i].costName = con.getStr("CostName");

                        where = "EntryGUID = '" + quote(rows[i].entryGUID) + "'";
                        // A line linked to a bill, or to an exported PosBonds record, stays
                        // read-only. Otherwise the next check locks it unless its bond is a simple
                        // pair; when it passes, isModified keeps the value TAdapterBonds starts
                        // with.
                        if (Global.con().getCount("Bills", where) > 0) { // Has Bills
                            rows[i].isModified = false;
                        } else {

                            where = "ExportGUID = '" + quote(rows[i].entryGUID) + "'";
                            if (Global.con().getCount("PosBonds", where) > 0) { // Has PosBonds
                                rows[i].isModified = false;
                            } else {
                                // True unless both counts equal 1. For example, countAccount 1
                                // with countContra 2 replaces the account name with the
                                // "mentioned" label and locks the line.
                                if ((entry[k].countAccount != 1) || (entry[k].countAccount != entry[k].countContra)) {
                                    rows[i].accName = Global.getLang(R.string.mentioned);
                                    rows[i].isModified = false;
                                }
                            }
                        }

                        con.moveToNext();
                    }
                } finally {
                    if (con != null) con.close();
                }

                k += 1;
            }

            // The caller's unsaved rows are appended as the same objects. Their Number and isNew
            // are set in place, and isNew makes saveDetails insert a fresh bond for each.
            for (int j = 0; j < dataCount; j++) {
                i += 1;
                rows[i] = data[j];
                rows[i].Number = i + 1;
                rows[i].isNew = true;
            }
            // rowCount is one past the last filled index: 1 balance row, 3 bond lines and 2 new
            // rows give 6.
            rowCount = i + 1;

        } catch (Exception e) {
            Global.addError("Acc609", e);
        }

        // A tap on an editable row that isn't selected selects it and redraws. A tap on the
        // already-selected row opens it for editing. Taps on read-only rows do nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (selectRow != position) {
                    if (rows[position].isModified) {
                        selectRow = position;
                        refresh();
                    }
                } else {
                    editRow(position);
                }
            }
        });
    }

    /**
     * Doubles single quotes so the value can sit inside a SQL string literal: O'Neil becomes
     * O''Neil. Null is returned unchanged.
     */
    private static String quote(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Per-bond summary used while loading: the bond GUID plus its line counts on the fund account
     * and on other accounts.
     */
    public class TData {
        public String guid = "";
        public int countAccount = 0;
        public int countContra = 0;
    };

    /**
     * Selects and scrolls to the first row whose itemGUID matches. Nothing changes when no row
     * matches.
     */
    public void setSelect(String GUID) {
        for (int i = 0; i < rowCount; i++)
            if (rows[i].itemGUID.equals(GUID)) {
                selectRow = i;
                list.setSelection(i);
                break;
            }
    }

    /**
     * Does nothing while the fiscal year is locked. A row marked for deletion removes its whole
     * bond and all of the bond's lines. A new or changed row gets its bond's lines rebuilt.
     */
    public void saveDetails() throws Exception {
        if (ArbDbSetting.isLockFiscalYear) return; // Lock fiscal year

        String entryGUID;
        String costAccGUID;
        String curGUID = Global.infoDB.CurrencyDefGUID;

        for (int i = 0; i < rowCount; i++) {

            if (isDeleteDetails(rows[i].itemGUID) != -1) {
                entryGUID = rows[i].entryGUID;

                // Remove Entry Bonds Items
                Global.con().execute(" delete from EntryBondsItems where ParentGUID = '" + quote(entryGUID) + "'");

                // Remove Entry Bonds
                Global.con().execute(" delete from EntryBonds where GUID = '" + quote(entryGUID) + "'");

            } else if (rows[i].isNew || rows[i].isChange) {

                // Changed rows reuse their bond. New rows get a fresh GUID and a number one above
                // the highest bond number among bonds with IsEntryStart = 0.
                entryGUID = rows[i].entryGUID;

                // Add Entry Bonds
                if (rows[i].isNew) {
                    entryGUID = Global.newGuid();
                    int number = ArbDbGlobal.getMaxNumber("EntryBonds", "IsEntryStart = 0") + 1;
                    String sql = " insert into EntryBonds  (Number, GUID, Date, CurrencyGUID, CurrencyVal, IsEntryStart, Notes, ModifiedDate, UserGUID)" +
                            " values " +
                            " (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    ArbDbStatement stat = Global.con().compileStatement(sql);
                    stat.bindInt(1, number);
                    stat.bindGuid(2, entryGUID);
                    stat.bindDate(3, dateBox);
                    stat.bindGuid(4, curGUID);
                    stat.bindDouble(5, 1);
                    stat.bindBool(6, false);
                    stat.bindStr(7, "");
                    stat.bindDateTime(8, Global.getDateTimeNow());
                    stat.bindGuid(9, Global.userGUID);
                    stat.executeInsert();
                }

                // Add Items
                costAccGUID = ArbDbAccountNew.getCostAccount(accountGUID);

                // Remove all Bonds Items
                Global.con().execute(" delete from EntryBondsItems where ParentGUID = '" + quote(entryGUID) + "'");

                // Row for the selected account
                String sql = " insert into EntryBondsItems  (Number, GUID, AccountGUID, ContraAccGUID, Debit, Credit, CurrencyGUID, CurrencyVal, Notes, CostGUID, ParentGUID, ModifiedDate, UserGUID)" +
                        " values" +
                        " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                ArbDbStatement stat = Global.con().compileStatement(sql);
                stat.bindInt(1, 1); // Number
                stat.bindGuid(2, Global.newGuid()); // GUID
                stat.bindGuid(3, rows[i].accGUID); // AccountGUID
                stat.bindGuid(4, accountGUID); // Contra AccountGUID
                stat.bindDouble(5, rows[i].debit); // Debit
                stat.bindDouble(6, rows[i].credit); // Credit
                stat.bindGuid(7, curGUID); // CurrencyGUID
                stat.bindDouble(8, 1.0); // CurrencyVal
                stat.bindStr(9, rows[i].notes); // Notes
                stat.bindGuid(10, rows[i].costGUID); // CostGUID
                stat.bindGuid(11, entryGUID); // ParentGUID
                stat.bindDateTime(12, Global.getDateTimeNow()); // ModifiedDate
                stat.bindGuid(13, Global.userGUID); // UserGUID
                stat.executeInsert();

                // Row for the fund account, with debit and credit swapped
                stat = Global.con().compileStatement(sql);
                stat.bindInt(1, 2); // Number
                stat.bindGuid(2, Global.newGuid()); // GUID
                stat.bindGuid(3, accountGUID); // AccountGUID
                stat.bindGuid(4, rows[i].accGUID); // Contra AccountGUID
                stat.bindDouble(5, rows[i].credit); // Debit
                stat.bindDouble(6, rows[i].debit); // Credit
                stat.bindGuid(7, curGUID); // CurrencyGUID
                stat.bindDouble(8, 1.0); // CurrencyVal
                stat.bindStr(9, rows[i].notes); // Notes

                // With isCostAccBoth, the fund line takes the row's cost. Otherwise it takes the
                // cost that getCostAccount returns for the fund account.
                if (isCostAccBoth)
                    stat.bindGuid(10, rows[i].costGUID); // Cost Account
                else
                    stat.bindGuid(10, costAccGUID);
                stat.bindGuid(11, entryGUID); // ParentGUID
                stat.bindDateTime(12, Global.getDateTimeNow()); // ModifiedDate
                stat.bindGuid(13, Global.userGUID); // UserGUID
                stat.executeInsert();

            }
        }
    }

    /**
     * Returns false as soon as a row not marked for deletion already uses accGUID. Otherwise it
     * returns true, including after an exception has been logged.
     */
    public boolean checkDetails(String accGUID) {
        try {
            for (int i = 0; i < rowCount; i++)
                if (isDeleteDetails(rows[i].itemGUID) == -1)
                    if (rows[i].accGUID.equals(accGUID))
                        return false;
        } catch (Exception e) {
            Global.addError("Acc013", e);
        }
        return true;
    }

    public int getCountRow() {
        return rowCount;
    }

    /**
     * Sums debit over every row up to rowCount, including the previous-balance row and rows marked
     * for deletion.
     */
    public double getTotalDebit() {

        double total = 0;
        try {
            for (int i = 0; i < rowCount; i++)
                total += rows[i].debit;
        } catch (Exception e) {
            Global.addError("Acc006", e);
        }

        return total;
    }

    public double getTotalCredit() {
        double total = 0;
        try {
            for (int i = 0; i < rowCount; i++)
                total += rows[i].credit;
        } catch (Exception e) {
            Global.addError("Acc012", e);
        }
        return total;
    }

    /**
     * The same count as getCountRow, returned as a double.
     */
    public double getTotalRows() {
        return rowCount;
    }

    public int getCount() {
        return rowCount;
    }

    /**
     * Returns the position itself rather than the row object.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses the holder pattern: a view is inflated and its cells are looked up only once, then
     * reused through its tag. The cost column is hidden unless isFieldCost is set, and the
     * currency and VAT fields are always hidden.
     */
    public View getView(int position, View myview, ViewGroup parent) {
        LayoutInflater inflater = act.getLayoutInflater();
        LayoutView layoutView;

        if (myview == null) {
            layoutView = new LayoutView();
            myview = inflater.inflate(R.layout.box_details_entry_bonds, null);

            layoutView.textNumber = (TextView) myview.findViewById(R.id.textNumber); Global.setSizeTextView(layoutView.textNumber);
            layoutView.textAccount = (TextView) myview.findViewById(R.id.textAccount); Global.setSizeTextView(layoutView.textAccount);
            layoutView.textDebit = (TextView) myview.findViewById(R.id.textDebit); Global.setSizeTextView(layoutView.textDebit);
            layoutView.textCredit = (TextView) myview.findViewById(R.id.textCredit); Global.setSizeTextView(layoutView.textCredit);
            layoutView.textCost = (TextView) myview.findViewById(R.id.textCost); Global.setSizeTextView(layoutView.textCost);
            layoutView.textNotes = (TextView) myview.findViewById(R.id.textNotes); Global.setSizeTextView(layoutView.textNotes);

            layoutView.imageRemove = (ImageView) myview.findViewById(R.id.imageRemove);
            layoutView.linearRemove = (LinearLayout) myview.findViewById(R.id.linearRemove);

            layoutView.imageRemove.setVisibility(View.VISIBLE);

            if (!isFieldCost) myview.findViewById(R.id.linearCost).setVisibility(View.GONE);

            myview.findViewById(R.id.linearCurrency).setVisibility(View.GONE);
            myview.findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
            myview.findViewById(R.id.layoutVatRate).setVisibility(View.GONE);

            myview.setTag(layoutView);

        } else {
            layoutView = (LayoutView) myview.getTag();
        }

        // The remove listeners read the position from the view tag, so they are rebound on every
        // call for a recycled view.
        if (rows[position] != null) {
            layoutView.textNumber.setText(Integer.toString(rows[position].Number));
            layoutView.textAccount.setText(rows[position].accName);
            layoutView.textDebit.setText(ArbDbFormat.price(rows[position].debit));
            layoutView.textCredit.setText(ArbDbFormat.price(rows[position].credit));
            layoutView.textCost.setText(rows[position].costName);
            layoutView.textNotes.setText(rows[position].notes);

            // Only editable rows get remove listeners and a visible remove icon.
            if (rows[position].isModified) {
                layoutView.linearRemove.setTag(position);
                layoutView.linearRemove.setOnClickListener(new remove_click());
                layoutView.imageRemove.setTag(position);
                layoutView.imageRemove.setOnClickListener(new remove_click());
                layoutView.imageRemove.setVisibility(View.VISIBLE);
            } else {
                layoutView.imageRemove.setVisibility(View.GONE);
            }

        } else {
            layoutView.textNumber.setText("");
            layoutView.textAccount.setText("");
            layoutView.textDebit.setText("");
            layoutView.textCredit.setText("");
            layoutView.textCost.setText("");
            layoutView.textNotes.setText("");

            layoutView.linearRemove.setTag(position);
            layoutView.linearRemove.setOnClickListener(new remove_click());
            layoutView.imageRemove.setTag(position);
            layoutView.imageRemove.setOnClickListener(new remove_click());
        }

        // Background priority: red for rows marked for deletion, then the selection color, then
        // rowColor2 on even positions and rowColor1 on odd ones.
        if (isDeleteDetails(rows[position].itemGUID) != -1)
            layoutView.setBackgroundColor(Color.RED);
        else if (selectRow == position)
            layoutView.setBackgroundColor(selectColor);
        else
            if ((position % 2) == 0)
                layoutView.setBackgroundColor(rowColor2);
            else
                layoutView.setBackgroundColor(rowColor1);

        if (!rows[position].isModified)
            layoutView.setTextColor(0xFF736C68); // Grey text for read-only rows
        else
            layoutView.setTextColor(0xFF000000);


        return myview;
    }

    @Override
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Only the length marker is reset; old slots stay in the array but fall outside the range that
     * isDeleteDetails searches.
     */
    public void clearDeleteDetails() {
        indexDeleteDetails = -1;
    }

    /**
     * Linear search over the slots from 0 to indexDeleteDetails. It returns the matching slot, or
     * -1 when the GUID isn't marked.
     */
    public int isDeleteDetails(String itemGUID) {
        for (int i = 0; i <= indexDeleteDetails; i++)
            if (deleteDetailsRow[i].equals(itemGUID))
                return i;
        return -1;
    }

    /**
     * Toggles the mark. A listed GUID has its slot overwritten so it no longer matches; an
     * unlisted one is appended. Tapping A three times sets slot 0 to A, clears slot 0, then sets
     * slot 1 to A.
     */
    public void addDeleteDetails(String itemGUID) {

        int n = isDeleteDetails(itemGUID);
        if (n != -1)
            deleteDetailsRow[n] = "00000000-0000-0000-0000-000000000000";
        else {
            indexDeleteDetails += 1;
            deleteDetailsRow[indexDeleteDetails] = itemGUID;
        }
    }

    /**
     * Holds a row's cell views. Its two setters color every cell, so a row always appears in one
     * background and one text color.
     */
    private class LayoutView {
        TextView textNumber;
        TextView textAccount;
        TextView textDebit;
        TextView textCredit;
        TextView textCost;
        TextView textNotes;
        ImageView imageRemove;
        LinearLayout linearRemove;

        /**
         * Includes linearRemove so the remove area matches the row's background.
         */
        public void setBackgroundColor(int color) {
            linearRemove.setBackgroundColor(color);
            textNumber.setBackgroundColor(color);
            textAccount.setBackgroundColor(color);
            textDebit.setBackgroundColor(color);
            textCredit.setBackgroundColor(color);
            textCost.setBackgroundColor(color);
            textNotes.setBackgroundColor(color);
        }

        public void setTextColor(int color) {
            textNumber.setTextColor(color);
            textAccount.setTextColor(color);
            textDebit.setTextColor(color);
            textCredit.setTextColor(color);
            textCost.setTextColor(color);
            textNotes.setTextColor(color);
        }
    }

    /**
     * The position is ignored; the call goes to the inherited editRow().
     */
    private void editRow(int position) {
        editRow();
    }

    @Override
    public void reloadTotal() {
        act.reloadTotal();
    }

    /**
     * Reads the row position from the tapped view's tag. It ignores negative positions, empty rows
     * and rows with an empty item GUID, then toggles the delete mark and redraws. Errors are
     * logged under Acc008.
     */
    private class remove_click implements View.OnClickListener {
        public void onClick(View v) {
            int index = (Integer) v.getTag();

            if (index < 0) return;

            if (rows[index] == null) return;
            if (rows[index].itemGUID.equals("")) return;

            try {
                addDeleteDetails(rows[index].itemGUID);
                refresh();
            } catch (Exception e) {
                Global.addError("Acc008", e);
            }
        }
    }



    public void deleteDetails(String itemGUID) {
    };
}
