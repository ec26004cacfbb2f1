/*
 * List adapter that runs its query once in the constructor, copies each cursor row into a DBRow
 * array, and then renders those rows with the arb_db_list_search layout. Optional columns are
 * detected by searching the query text for aliases such as "as Hold1" or "as Notes". The flags
 * this sets decide both which fields are read and which views are shown. Tapping a row hands its
 * DBRow to the inherited setCurrentRow. For non-MSSQL connections the query gets " limit 100 "
 * appended.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class ArbDbEditAdapter extends ArbDbAdapter {
    /**
     * Background for odd positions; even positions are white.
     */
    private int rowColor = 0;

    /**
     * Set by the constructor and read on each getView call to choose column visibility and
     * alignment.
     */
    private boolean isShowCode = true;
    private boolean isRight = false;
    private boolean isFieldAddition1 = false;
    private boolean isFieldAddition2 = false;
    private boolean isShowNotes = false;



    /**
     * The alias checks are case-sensitive and need an index above 0. For example, "select Name as
     * Hold1 from T" enables hold1, but "AS Hold1" does not. The GUID, Number and Name columns are
     * read unconditionally, and Code is read only when isShowCode is true, so a missing required
     * column throws and leaves an empty list.
     */
    public ArbDbEditAdapter(Dialog dlg, ArbDbSQL sql, String sqlquery, boolean isShowCode,
                            boolean isRight) {
        int support;

        boolean isFieldHold1 = sqlquery.indexOf("as Hold1") > 0;
        boolean isFieldHold2 = sqlquery.indexOf("as Hold2") > 0;
        boolean isFieldHold3 = sqlquery.indexOf("as Hold3") > 0;
        isFieldAddition1 = sqlquery.indexOf("as Addition1") > 0;
        isFieldAddition2 = sqlquery.indexOf("as Addition2") > 0;
        boolean isFieldColor = sqlquery.indexOf("as Color") > 0;
        isShowNotes = sqlquery.indexOf("as Notes") > 0;

        this.isShowCode = isShowCode;
        this.isRight = isRight;

        this.dlg = dlg;

        rowColor = ArbDbGlobal.getRowDefaultColor();

        ArbDbCursor result = null;

        try {
            if (sql.typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                result = sql.rawQuery(sqlquery);
            } else {
                // The appended text means the query must end where a LIMIT clause is allowed. The
                // MSSQL branch runs the query unchanged.
                result = sql.rawQuery(sqlquery + " limit 100 ");
            }

            rowCount = result.getCountRow();

            // The array is sized to the row count the cursor reports before iteration.
            rows = new ArbDbClass.DBRow[rowCount];

            result.moveToFirst();
            // Starts at -1 and is incremented before use, so the first row is stored at index 0.
            support = -1;

            int tempNumber;
            String tempGUID;
            String tempCode;
            String tempName;
            // Declared outside the loop, so when the query has no Color alias every row gets -1.
            int tempColor = -1;

            while (result.isAfterLast() == false) {

                tempGUID = result.getGuid("GUID");

                tempNumber = result.getInt("Number");

                if (isShowCode) {
                    tempCode = result.getStr("Code");
                } else {
                    tempCode = "";
                }

                tempName = result.getStr("Name");

                if (isFieldColor) {
                    tempColor = result.getInt("Color");
                }

                support++;
                rows[support] = new ArbDbClass.DBRow();
                rows[support].setRow(tempNumber, tempCode, tempName, tempGUID);

                if (isFieldHold1) {
                    rows[support].hold1 = result.getStr("Hold1");
                }

                if (isFieldHold2) {
                    rows[support].hold2 = result.getStr("Hold2");
                }

                if (isFieldHold3) {
                    rows[support].hold3 = result.getStr("Hold3");
                }

                if (isFieldAddition1) {
                    rows[support].addition1 = result.getStr("Addition1");
                }

                if (isFieldAddition2) {
                    rows[support].addition2 = result.getStr("Addition2");
                }

                if (isShowNotes) {
                    rows[support].notes1 = result.getStr("Notes");
                }

                rows[support].color = tempColor;

                result.moveToNext();

            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB057", ex);

            rowCount = 0;
            return;
        } finally {
            // A failure while closing also empties the list and skips setStartSetting.
            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception ex) {
                ArbDbGlobal.addError("DB057", ex);

                rowCount = 0;
                return;
            }
        }

        // Reached only when both the query loop and the close succeeded.
        setStartSetting();
    }

    @Override
    public int getCount() {
        return rowCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the DBRow; callers index rows themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads the position that getView stored in the layoutRow tag and selects that row.
     */
    public class row_click implements android.view.View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {

                int position = (Integer) v.getTag();
                setCurrentRow(rows[position]);

            } catch (Exception ex) {
                ArbDbGlobal.addError("DB058", ex);
            }
        }

    }

    /**
     * Uses a view holder. Layout inflation, alignment, visibility and text size are set up only
     * when no recycled view is given, and the WordView is stored in the view tag. After that, each
     * call only binds texts, colours and the click target.
     */
    @Override
    public View getView(int position, View view1, ViewGroup arg2) {

        WordView wv;

        try {
            LayoutInflater inflater = dlg.getLayoutInflater();

            if (view1 == null) {

                wv = new WordView();

                view1 = inflater.inflate(
                        R.layout.arb_db_list_search,
                        null);

                wv.layoutRow = (LinearLayout) view1.findViewById(R.id.layoutRow);

                wv.textCode = (TextView) view1.findViewById(R.id.textArbCode);
                wv.textAddition1 = (TextView) view1.findViewById(R.id.textArbAddition1);
                wv.textAddition2 = (TextView) view1.findViewById(R.id.textArbAddition2);
                wv.textNotes = (TextView) view1.findViewById(R.id.textArbNotes);

                if (isRight)
                    wv.textAddition1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    wv.textAddition1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                if (isRight)
                    wv.textAddition2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    wv.textAddition2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                if (isRight)
                    wv.textCode.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    wv.textCode.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                if (isRight)
                    wv.textNotes.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    wv.textNotes.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                if (!isShowCode)
                    wv.textCode.setVisibility(View.GONE);

                // These views are made visible only when the column exists; otherwise they keep
                // the visibility defined in the layout.
                if (isFieldAddition1)
                    wv.textAddition1.setVisibility(View.VISIBLE);

                if (isFieldAddition2)
                    wv.textAddition2.setVisibility(View.VISIBLE);

                if (isShowNotes)
                    wv.textNotes.setVisibility(View.VISIBLE);

                ArbDbGlobal.setSizeTextView(ArbDbGlobal.activity, wv.textAddition1);
                ArbDbGlobal.setSizeTextView(ArbDbGlobal.activity, wv.textAddition2);
                ArbDbGlobal.setSizeTextView(ArbDbGlobal.activity, wv.textCode);
                ArbDbGlobal.setSizeTextView(ArbDbGlobal.activity, wv.textNotes);


                wv.textName = (TextView) view1.findViewById(R.id.textArbName);

                if (isRight)
                    wv.textName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                else
                    wv.textName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                ArbDbGlobal.setSizeTextView(ArbDbGlobal.activity, wv.textName);

                if (rows[position] == null || rows[position].code.equals(""))
                    wv.textCode.setVisibility(View.GONE);

                view1.setTag(wv);
            } else {
                wv = (WordView) view1.getTag();
            }

            if (rows[position] != null) {
                wv.textCode.setText(rows[position].code);
                wv.textName.setText(rows[position].name);

                if (isFieldAddition1)
                    wv.textAddition1.setText(rows[position].addition1);

                if (isFieldAddition2)
                    wv.textAddition2.setText(rows[position].addition2);

                if (isShowNotes)
                    wv.textNotes.setText(rows[position].notes1);

                // The position tag is what row_click reads. A fresh listener is attached on each
                // bind.
                wv.layoutRow.setTag(position);
                wv.layoutRow.setOnClickListener(new row_click());

            } else {
                // A null row clears every text so a recycled view shows no stale values.
                wv.textCode.setText("");
                wv.textName.setText("");
                wv.textAddition1.setText("");
                wv.textAddition2.setText("");
                wv.textNotes.setText("");
            }

            // Alternating stripes: positions 0, 2 and 4 are white, and positions 1 and 3 use
            // rowColor.
            if ((position % 2) == 0) {
                wv.setBackgroundColor(Color.WHITE);
            } else {
                wv.setBackgroundColor(rowColor);
            }

            wv.setTextColor(Color.BLACK);

        } catch (Exception ex) {
            // The error is logged and view1 is returned as far as it got, which is null if
            // inflation itself failed.
            ArbDbGlobal.addError("DB126", ex);
        }

        return view1;
    }

    /**
     * Holder for one inflated row. Its colour setters apply to all five text views, including
     * hidden ones.
     */
    private class WordView {
        TextView textCode;
        TextView textName;
        TextView textAddition1;
        TextView textAddition2;
        TextView textNotes;

        LinearLayout layoutRow;

        public void setTextColor(int intcolor) {
            textCode.setTextColor(intcolor);
            textName.setTextColor(intcolor);
            textAddition1.setTextColor(intcolor);
            textAddition2.setTextColor(intcolor);
            textNotes.setTextColor(intcolor);
        }

        public void setBackgroundColor(int intcolor) {
            textCode.setBackgroundColor(intcolor);
            textName.setBackgroundColor(intcolor);
            textAddition1.setBackgroundColor(intcolor);
            textAddition2.setBackgroundColor(intcolor);
            textNotes.setBackgroundColor(intcolor);
        }

    }

}
