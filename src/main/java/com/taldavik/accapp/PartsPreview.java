/*
 * After the base class reloads the preview adapter, it rewrites each row. It optionally prefixes
 * the code, derives a unit price, reformats quantity and total, and copies two GUID columns into
 * the row's source entry. It then writes total and quantity sums into the footer.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class PartsPreview extends ReportPreview {

    @Override
    public void endReloadAdapter(PreviewAdapter adapter){
        super.endReloadAdapter(adapter);
        double itemTotal = 0;
        double itemQty = 0;
        try {
            // Row[1] sets the row count, and every other column used here is indexed with the same
            // i.
            for(int i = 0; i < adapter.Row[1].length; i++){
                if(Setting.isShowCode) {
                    adapter.Row[4][i] = adapter.Row[3][i] + "-" + adapter.Row[4][i];
                }
                double qty = ArbConvert.StrToDouble(adapter.Row[5][i]);
                double total = ArbConvert.StrToDouble(adapter.Row[7][i]);
                // Unit price is total divided by quantity, or 0 when the quantity is 0. For
                // example, quantity 4 with total 10 gives 2.5 in price format.
                if(qty == 0){
                    adapter.Row[6][i] = ArbDbFormat.price(0.0);
                }
                else{
                    adapter.Row[6][i] = ArbDbFormat.price(total / qty);
                }

                adapter.Row[5][i] = ArbDbFormat.qty(qty);
                adapter.Row[7][i] = ArbDbFormat.price(total);

                adapter.sourcePreview[i].materialGUID = adapter.Row[11][i];
                adapter.sourcePreview[i].posGUID = adapter.Row[12][i];

                // The sums are read back from the formatted strings, so they add up the displayed,
                // rounded values.
                itemTotal += ArbConvert.StrToDouble(adapter.Row[7][i]);
                itemQty += ArbConvert.StrToDouble(adapter.Row[5][i]);
            }
            setFooter(0, Global.getLang(R.string.total) + ": " + ArbDbFormat.price(itemTotal));
            setFooter(1, Global.getLang(R.string.qty) + ": " + ArbDbFormat.price(itemQty));
        }
        catch (Exception e) {
            Global.addError("Acc366", e);
        }
    }
}
