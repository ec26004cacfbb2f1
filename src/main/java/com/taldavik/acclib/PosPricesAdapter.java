/*
 * Shows the non-zero prices of a query's rows as a grid. execute runs the query, and addPrice
 * turns each Price0 to Price14 column holding a non-zero value into a white row keyed by its
 * column index. The packed rows are then padded with nulls up to the end of the last grid line.
 * startSetting sets columnCount from Setting.priceCount, and getConnection points the adapter at
 * Global.conSync().
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.graphics.Color;

import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PosPricesAdapter extends ArbDbBoxAdapter
{

    @Override
    public ArbDbSQL getConnection()
    {
        return Global.conSync();
    }

    @Override
    public void execute(ArbDbStyleActivity act, Dialog dlg, ArbDbSQL con, String sql, boolean isShowCode, String itemSelect, String nameField, int rowID, boolean isShowImage)
    {

        super.execute(act, dlg, con, sql, isShowCode, itemSelect, nameField, rowID, isShowImage);

        imageID = R.drawable.bills;

        ArbDbCursor cur = null;
        // count holds the index of the last stored row, so it starts at -1, one before the first
        // slot.
        int count = -1;
        indexSelect = -1;

        try
        {
            cur = con.rawQuery(sql);

            // The rows array holds columnCount + 15 slots, so all 15 prices plus the padding of the
            // last row fit in it.
            rowCount = columnCount + 15;
            rows = new ArbDbClass.DBRow[rowCount];

            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                for (int column = 0; column < 15; column++)
                {
                    count++;
                    // A zero price undoes the increment, so stored rows stay packed with no gaps
                    // and the next price reuses the slot. rowCountFull always equals the number of
                    // rows stored so far.
                    if (!addPrice(cur, count, column, itemSelect))
                    {
                        count--;
                    }
                    rowCountFull = count + 1;
                }
                cur.moveToNext();
            }
        }
        catch (Exception ex)
        {
            // A query or read failure empties the grid and returns before setStartSetting runs.
            // The finally block still closes the cursor.
            Global.addError("Acc664", ex);
            rowCount = 0;
            return;
        }
        finally
        {
            if (cur != null)
            {
                cur.close();
            }
        }

        try
        {
            // Rounds up to whole grid lines and nulls the unused tail slots. Example: 7 prices
            // with columnCount 3 give 7/3 = 2; since 2*3 < 7, rowCount becomes 3, and slots 7 and
            // 8 are set to null. A columnCount of 0 makes the division throw, which is logged
            // here.
            int count2 = count + 1;
            rowCount = count2 / columnCount;
            if (rowCount * columnCount < count2)
            {
                rowCount++;
            }
            for (int i = count2; i < rowCount * columnCount; i++)
            {
                rows[i] = null;
            }
        }
        catch (Exception ex)
        {
            Global.addError("Acc666", ex);
        }

        setStartSetting();
        // With no prices the division already gives 0; the clamp keeps rowCount from going
        // negative.
        if (rowCount < 1)
        {
            rowCount = 0;
        }
        return;
    }

    private boolean addPrice(ArbDbCursor cur, int count, int column, String itemSelect) throws Exception
    {
        // Reads the column named Price plus the column number. A stored row's key is that number
        // as text and its value is the price formatted by ArbDbFormat.price. On false, rows[count]
        // is left untouched.
        String s = "Price" + Integer.toString(column);
        double d = cur.getDouble(s);
        if (d != 0)
        {
            rows[count] = new ArbDbClass.DBRow();
            rows[count].setRow(column, "", ArbDbFormat.price(d), Integer.toString(column));
            rows[count].color = Color.WHITE;
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void startSetting()
    {
        super.startSetting();
        columnCount = Setting.priceCount;
    }
}
