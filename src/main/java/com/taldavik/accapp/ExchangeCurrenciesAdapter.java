/*
 * Builds the rows of an Android list that shows each non-default currency with its exchange rate
 * as of a given date. The constructor reads the Currency table once. For each currency it runs a
 * second query for the newest bulletin on or before that date, and that bulletin's value replaces
 * the stored rate. getView binds the rows into recycled views through a holder, and refresh asks
 * the UI thread to redraw the list. Exceptions are logged through Global with a code and are not
 * rethrown.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class ExchangeCurrenciesAdapter extends BaseAdapter {

    public ExchangeCurrencies act;
    /**
     * Filled in query order by the constructor and read by position in getView, so index i of the
     * list is row i of this array.
     */
    public ArbDbClass.TExchangeCurrenciesRow[] rows;

    public int selectRow = -1;
    /**
     * Reported by getCount; if the query fails before it is set it stays 0 and the list shows
     * nothing.
     */
    public int rowCount;
    public int selectColor = -1;
    public int rowColor;


    /**
     * Date is used both as a quoted SQL literal compared with the bulletin Date column and, after
     * ArbDbFormat.date, compared with each bulletin's formatted date.
     */
    public ExchangeCurrenciesAdapter(ExchangeCurrencies act, String Date) {
        try {
            selectRow = -1;
            this.act = act;
            selectColor = Global.getRowSelectColor();
            rowColor = Global.getRowDefaultColor();

            String sql = " select Currency.GUID, Currency.Name, Currency.CurrencyVal from Currency " +
                    " where Currency.IsDef = 0 ";
            // Starts at -1 because it is incremented at the top of each pass, so the first
            // currency lands at index 0.
            int rowIndex = -1;
            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(sql);
                rowCount = cursor.getCountRow();
                rows = new ArbDbClass.TExchangeCurrenciesRow[rowCount];
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    rowIndex++;
                    rows[rowIndex] = new ArbDbClass.TExchangeCurrenciesRow();
                    rows[rowIndex].GUID         = cursor.getGuid("GUID");
                    rows[rowIndex].Code         = "";
                    rows[rowIndex].Name         = cursor.getStr("Name");
                    // This stored rate is kept when no bulletin on or before Date exists for the
                    // currency.
                    rows[rowIndex].Tie          = cursor.getDouble("CurrencyVal");
                    // Red until a bulletin dated exactly on the requested date is found
                    rows[rowIndex].color        = Color.RED;

                    String sqlCurrencyBulletin = "select ";
                    // MSSQL takes TOP 1 after SELECT while other engines take LIMIT 1 at the end;
                    // with the descending Date order, both return only the newest qualifying
                    // bulletin.
                    if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)  {
                        sqlCurrencyBulletin += " top 1 ";
                    }
                    sqlCurrencyBulletin += " CurrencyVal, Date from CurrencyBulletin ";
                    sqlCurrencyBulletin += " where Date <= '" + escapeLiteral(Date) + "'";
                    sqlCurrencyBulletin += " and CurrencyBulletin.CurrencyGUID = '" + escapeLiteral(cursor.getStr("GUID")) + "' ";
                    sqlCurrencyBulletin += " order by CurrencyBulletin.Date DESC ";
                    if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL) {
                        sqlCurrencyBulletin += " LIMIT 1 ";
                    }
                    ArbDbCursor cursorCurrencyBulletin = Global.con().rawQuery(sqlCurrencyBulletin);
                    try {
                        // The break means only the first row is read. With bulletins dated D1 < D2
                        // and a request for D2, Tie takes D2's value and the row turns black; a
                        // request between D1 and D2 takes D1's value and the row stays red.
                        for (cursorCurrencyBulletin.moveToFirst(); !cursorCurrencyBulletin.isAfterLast(); cursorCurrencyBulletin.moveToNext()) {
                            rows[rowIndex].Tie          = cursorCurrencyBulletin.getDouble("CurrencyVal");
                            if (ArbDbFormat.date(cursorCurrencyBulletin.getDate("Date")).equals(ArbDbFormat.date(Date))) {
                                rows[rowIndex].color        = Color.BLACK;
                            }
                            break;
                        }
                    } finally {
                        if (cursorCurrencyBulletin != null) {
                            cursorCurrencyBulletin.close();
                        }
                    }
                }
                Global.addMes("rowCount: " + Integer.toString(rowCount));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // An exception partway through leaves the later array entries null; getView shows
            // those entries as blank lines.
            Global.addError("Acc799", e);
        }
    }

    /**
     * String.valueOf turns null into the text "null"; doubling single quotes keeps the value
     * inside its quoted SQL literal, so a'b becomes a''b.
     */
    private static String escapeLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the currency row.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    private class LayoutView {
        TextView textName, textTie;
        LinearLayout layoutName, layoutTie;


        public void setTextColor(int color) {
            textName.setTextColor(color);
            textTie.setTextColor(color);
        }

        public void setBackgroundColor(int color) {
            textName.setBackgroundColor(color);
            textTie.setBackgroundColor(color);
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutView holder;
        try {
            LayoutInflater mInflater = act.getLayoutInflater();
            // Inflates and looks up the child views only for a new view; a recycled view brings
            // its holder back through its tag.
            if (view == null) {
                holder = new LayoutView();
                view = mInflater.inflate(R.layout.box_exchange_currencies, null);
                holder.textName                = (TextView)    view.findViewById(R.id.textName);
                Global.setSizeTextView(holder.textName);
                holder.textTie                 = (TextView)    view.findViewById(R.id.textTie);
                Global.setSizeTextView(holder.textTie);

                holder.layoutName= (LinearLayout)        view.findViewById(R.id.layoutName);
                holder.layoutTie = (LinearLayout)        view.findViewById(R.id.layoutPrice);
                view.setTag(holder);
            } else {
                holder = (LayoutView) view.getTag();
            }

            // Both branches reset text and colours because a recycled view still carries the
            // values of the row it showed before.
            if (rows[position] != null) {
                holder.textName.setText(        rows[position].Name                           );
                holder.textTie.setText(         ArbDbFormat.price(rows[position].Tie)         );
                holder.setTextColor(rows[position].color);
                holder.setBackgroundColor(Color.WHITE);
            } else {
                holder.textName.setText("");
                holder.textTie.setText("");
                holder.setTextColor(Color.BLACK);
                holder.setBackgroundColor(Color.WHITE);
            }
        } catch (Exception e) {
            Global.addError("Acc976", e);
        }

        return view;
    }

    public void refresh() {
        try {
            // notifyDataSetChanged must run on the UI thread, so posting it there lets refresh be
            // called from any thread.
            act.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });
        } catch (Exception e) {
            Global.addError("Acc218", e);
        }
    }
}
