/*
 * Colors bill search results by state. execute forwards to the base adapter, always using "Name"
 * as the name field. loadRow, called for each cursor row, picks a fixed row color from the
 * StateBill, TypeBill and Printer columns.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.graphics.Color;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PosSearchAdapter extends ArbDbBoxAdapter
{

    @Override
    public void execute(ArbDbStyleActivity act, Dialog dlg, ArbDbSQL con, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isShowImage)
    {
        // The caller's nameField argument is ignored and "Name" is passed in its place.
        super.execute(act, dlg, con, sql, isShowCode, field, "Name", rowID, isShowImage);
    }

    @Override
    public void loadRow(ArbDbCursor cur, int count)
    {
        try
        {
            // Row color depends on the bill state, bill type and printer
            int state = cur.getInt("StateBill");
            int typeBill = cur.getInt("TypeBill");
            int printer = cur.getInt("Printer");
            // For state 0, the delivery type is checked before the printer count, so a delivery
            // bill with Printer > 0 still gets the delivery color. States outside 0 to 3 fall back
            // to white.
            if (state == 0)
            {
                if (typeBill == Const.typeBillDelivery)
                {
                    rows[count].color = 0xffcba675;
                }
                else if (printer > 0)
                {
                    rows[count].color = 0xfff39200;
                }
                else
                {
                    rows[count].color = Color.WHITE;
                }
            }
            else if (state == 1)
            {
                rows[count].color = 0xffb7d167;
            }
            else if (state == 2)
            {
                rows[count].color = 0xffacc8e1;
            }
            else if (state == 3)
            {
                rows[count].color = 0xffe77980;
            }
            else
            {
                rows[count].color = Color.WHITE;
            }
        }
        catch (Exception ex)
        {
            // A missing column, or a null rows[count], is logged and leaves the row's color as it
            // was.
            Global.addError("Acc356", ex);
        }

    }


}
