/*
 * Reworks the rows of the daily movement report before they are shown. Each row is colored by bill
 * direction, may have its price scaled by the bill's net-to-gross ratio, gets its line total
 * computed and has its numbers formatted. Running sums of quantities in and out, and of their
 * totals, feed the footer. Column indices follow the order set in
 * DailyMovementReport.reloadColumn, and the isEffectPrice extra comes from that report's intent.
 */
package com.taldavik.accapp;

import android.os.Bundle;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class DailyMovementPreview extends ReportPreview
{
    @Override
    public void endReloadAdapter(PreviewAdapter adapter)
    {
        // Base loading fills adapter.Row first; everything below rewrites its strings in place.
        super.endReloadAdapter(adapter);

        try
        {
            boolean isEffectPrice = false;
            Bundle extra = getIntent().getExtras();

            isEffectPrice = extra.getBoolean("isEffectPrice");

            double qtyIn = 0.0d;
            double qtyOut = 0.0d;
            double totalIn = 0.0d;
            double totalOut = 0.0d;

            double _qty = 0.0d;
            double _vat = 0.0d;

            // Rows are indexed as Row[column][row]; the row count is taken from column 1.
            int count = adapter.Row[1].length;
            for(int i = 0; i < count; i++)
            {
                // Rows from input bills (the IsInput column) are drawn in black, all others in
                // blue.
                if(ArbConvert.StrToBool(adapter.Row[2][i], true))
                    adapter.color[i] = 0xFF000000;
                else
                    adapter.color[i] = 0xFF3939FF;

                // The bill type name gets the bill number appended, e.g. "Sales: 15".
                adapter.Row[3][i] = adapter.Row[3][i] + ": " + adapter.Row[0][i];

                // Scale the price by the bill's net total relative to its total
                double _total = ArbConvert.StrToDouble(adapter.Row[23][i]);
                if(_total != 0 && isEffectPrice)
                {
                    // For a bill total of 200 and a net total of 180, disc is 90, so a price of 10
                    // becomes 9.
                    double disc = 100.0d * ArbConvert.StrToDouble(adapter.Row[24][i]) / _total;
                    adapter.Row[12][i] = Double.toString(ArbConvert.StrToDouble(adapter.Row[12][i]) * disc / 100.0d);
                }

                // With a zero price, the 0 that the query selected as Total is left unchanged.
                if(ArbConvert.StrToDouble(adapter.Row[12][i]) != 0)
                {
                    // Line total is price × qty + extra − discount. Price 9, qty 3, extra 2 and
                    // discount 1 give 28; VAT of 4.2 makes it 32.2, added only when both VAT and
                    // the total are positive.
                    _total = (ArbConvert.StrToDouble(adapter.Row[12][i]) * ArbConvert.StrToDouble(adapter.Row[9][i])) +
                             ArbConvert.StrToDouble(adapter.Row[14][i]) - ArbConvert.StrToDouble(adapter.Row[13][i]);

                    _vat = ArbConvert.StrToDouble(adapter.Row[15][i]);
                    if(_vat > 0 && _total > 0)
                        _total += _vat;

                    adapter.Row[17][i] = ArbDbFormat.price(_total);
                }

                adapter.Row[9][i] = ArbDbFormat.qty(adapter.Row[9][i]);
                adapter.Row[10][i] = ArbDbFormat.qty(adapter.Row[10][i]);
                adapter.Row[11][i] = ArbDbFormat.qty(adapter.Row[11][i]);

                adapter.Row[12][i] = ArbDbFormat.price(adapter.Row[12][i]);
                adapter.Row[13][i] = ArbDbFormat.price(adapter.Row[13][i]);
                adapter.Row[14][i] = ArbDbFormat.price(adapter.Row[14][i]);
                adapter.Row[15][i] = ArbDbFormat.price(adapter.Row[15][i]);
                adapter.Row[16][i] = ArbDbFormat.price(adapter.Row[16][i]);

                // Stores the bill and material GUIDs on the row's source record.
                adapter.sourcePreview[i].billGUID = adapter.Row[21][i];
                adapter.sourcePreview[i].materialGUID = adapter.Row[22][i];

                _qty = ArbConvert.StrToDouble(adapter.Row[9][i]);
                // The sums read back the strings formatted just above.
                qtyIn += ArbConvert.StrToDouble(adapter.Row[10][i]);
                qtyOut += ArbConvert.StrToDouble(adapter.Row[11][i]);

                _total = ArbConvert.StrToDouble(adapter.Row[17][i]);

                // A row's total counts as incoming or outgoing according to which of its
                // quantities is nonzero.
                if(ArbConvert.StrToDouble(adapter.Row[10][i]) != 0)
                    totalIn += _total;

                if(ArbConvert.StrToDouble(adapter.Row[11][i]) != 0)
                    totalOut += _total;
            }

            _qty = qtyIn - qtyOut;
            // The net quantity and net total footers appear only when nonzero; the in and out
            // quantities always show.
            if(_qty != 0.0)
                setFooter(0, Global.getLang(R.string.qty) + ": " + ArbDbFormat.qty(_qty));
            setFooter(1, Global.getLang(R.string.qty_in) + ": " + ArbDbFormat.qty(qtyIn, true));
            setFooter(2, Global.getLang(R.string.qty_out) + ": " + ArbDbFormat.qty(qtyOut, true));

            double _total = totalIn - totalOut;
            if(_total != 0.0)
                setFooter(3, Global.getLang(R.string.total) + ": " + ArbDbFormat.price(_total));
        }
        catch (Exception e)
        {
            Global.addError("Acc362", e);
        }
    }
}
