/*
 * Runs a search query once, copies each result row into a DBRow array, and serves those rows as
 * striped list items showing code and name. Optional Hold1 to Hold3, Date, Time and Color columns
 * are read only when their alias text appears in the SQL. The search activity reads rowCount and
 * rows to report matches and to pick the tapped record.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbBaseAdapter;

 public class ArbDbSearchAdapter extends ArbBaseAdapter {

    public ArbDbClass.DBRow[] rows;
    public int rowCount = 0;
    private Dialog dlg;
    private ArbDbStyleActivity act;
    private int rowColor = 0;
    private boolean isShowDate = false;
    private boolean isShowTime = false;
    private boolean isShowColor = false;

    public ArbDbSearchAdapter(ArbDbStyleActivity Act, Dialog Dlg, ArbDbSQL con, String sql) {
        rowColor = ArbDbGlobal.getRowDefaultColor();
        startSetting();
        // Optional columns are detected from the SQL text, so the query must spell the alias
        // exactly, e.g. "as Hold1" or "as Date".
        int indexHold1 = (sql.indexOf("as Hold1") > 0 ? 1 : 0);
        int indexHold2 = (sql.indexOf("as Hold2") > 0 ? 1 : 0);
        int indexHold3 = (sql.indexOf("as Hold3") > 0 ? 1 : 0);
        isShowDate = (sql.indexOf("as Date") > 0);
        isShowTime = (sql.indexOf("as Time") > 0);
        isShowColor = (sql.indexOf("as Color") > 0);
        try {

            act = Act;
            dlg = Dlg;
            ArbDbCursor cr = null;
            int i = -1;
            try {
                // Except on MSSQL, results are capped at showMaxSearch by appending LIMIT, unless
                // the upper-cased text already holds LIMIT after its first character. With a cap
                // of 50, "... order by Name" becomes "... order by Name LIMIT 50".
                if (con.typeSQL != ArbSQLClass.TypeSQL.MSSQL && sql.toUpperCase().indexOf("LIMIT")<=0)
                    sql = sql +  " LIMIT " + Integer.toString(ArbDbSetting.showMaxSearch);

                cr = con.rawQuery(sql);
                rowCount = cr.getCountRow();
                // With no rows, the constructor returns leaving rows null; the finally block still
                // closes the cursor.
                if (rowCount <= 0)
                    return;
                // Sized from the reported count and filled in cursor order; i starts at -1 so the
                // first row lands in slot 0.
                this.rows = new ArbDbClass.DBRow[rowCount];

                cr.moveToFirst();
                while (cr.isAfterLast() == false) {

                    String guid = cr.getGuid("GUID");
                    int number = cr.getInt("Number");
                    String code = cr.getStr("Code");
                    String name = cr.getStr("Name");
                    i++;
                    this.rows[i] = new ArbDbClass.DBRow();
                    this.rows[i].setRow(number, code, name, guid);
                    if (indexHold1 != 0) this.rows[i].hold1 = cr.getStr("Hold1");
                    if (indexHold2 != 0) this.rows[i].hold2 = cr.getStr("Hold2");
                    if (indexHold3 != 0) this.rows[i].hold3 = cr.getStr("Hold3");
                    if (isShowDate)
                        this.rows[i].date = ArbDbFormat.date(cr.getDateTime("Date"));
                    if (isShowTime)
                        this.rows[i].time = ArbDbFormat.time(cr.getDateTime("Time"));
                    if (isShowColor) {
                        int meg = cr.getInt("Color");
                        // -1 is kept as the no-colour marker that getView checks; other values go
                        // through getColorHexTrans.
                        if (meg != -1)
                            meg = ArbDbGlobal.getColorHexTrans(meg);

                        this.rows[i].color = meg;

                    }
                    cr.moveToNext();

                }
            } finally {
                if (cr != null)
                    cr.close();
            }


        } catch (Exception ex) {
            // Any failure, including one partway through reading, is logged with the SQL and
            // reported as zero rows.
            ArbDbGlobal.addError("DB345", ex, sql);
            rowCount = 0;

        }
        if (rowCount < 0)
            rowCount = 0;


    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the row; callers read rows[position] directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        WordView holder = null;
        try {
            LayoutInflater li = null;
            if (dlg != null)
                li = dlg.getLayoutInflater();
            else
                li = act.getLayoutInflater();

            if (view == null) {
                holder = new WordView();
                view = li.inflate(R.layout.arb_db_list_search, null);

                holder.textCode = (TextView) view.findViewById(R.id.textArbCode);
                ArbDbGlobal.setSizeTextView(act, holder.textCode);
                holder.textName = (TextView) view.findViewById(R.id.textArbName);
                ArbDbGlobal.setSizeTextView(act, holder.textName);
                // Decided only when a view is inflated, from the row at that position; recycled
                // views keep this visibility.
                if (rows[i] == null || rows[i].code.equals(""))
                    holder.textCode.setVisibility(View.GONE);


                view.setTag(holder);
            } else {
                holder = (WordView) view.getTag();


            }
            int nSt = 0;
            // Even positions get -1, which as a colour int is opaque white, and odd positions the
            // default row colour. A row's own colour overrides either unless it is -1.
            nSt = (i % 2 == 0 ? -1 : rowColor);
            if (this.rows[i] != null) {

                holder.textCode.setText(this.rows[i].code);
                // With an empty name, the date, or failing that the time, is shown in its place
                // when that column was selected.
                if (isShowDate && this.rows[i].name.equals(""))
                    holder.textName.setText(this.rows[i].date);
                else if (isShowTime && this.rows[i].name.equals(""))
                    holder.textName.setText(this.rows[i].time);
                else
                    holder.textName.setText(this.rows[i].name);
                if (isShowColor) {
                    if (this.rows[i].color != -1)
                        nSt = this.rows[i].color;
                }
            } else {
                holder.textCode.setText("");
                holder.textName.setText("");
            }
            holder.setBackgroundColor(nSt);
            holder.setTextColor(Color.BLACK);

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB136", ex);
        }

        refreshSystem();
        return view;
    }

    /**
     * Falls back to the global activity when none was passed, as on the search activity's path.
     */
    private void refreshSystem() {
        if (act == null)
            refreshSystem(ArbDbGlobal.activity);
        else
            refreshSystem(act);

    }


    private class WordView {

        TextView textCode, textName;

        public void setBackgroundColor(int nSt) {
            textCode.setBackgroundColor(nSt);
            textName.setBackgroundColor(nSt);
        }

        public void setTextColor(int nSt) {
            textCode.setTextColor(nSt);
            textName.setTextColor(nSt);
        }
    }

    /**
     * Runs at the start of the constructor, before the query; empty here.
     */
    public void startSetting() {

    }

    public void clickCell(String columnName) {

    }
}
