/*
 * Post-processes MaterialsPosPreview rows after loading. Each row gets a derived price, a net
 * total and formatted values, and the row's material and POS GUIDs are copied into sourcePreview.
 * The loop also accumulates total and quantity footers.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class MaterialsPosPreview extends ReportPreview {

    @Override
    public void endReloadAdapter(PreviewAdapter adapter) {
        super.endReloadAdapter(adapter);

        double totalTemp = 0;
        double totalQty = 0;
        double temp = 0;
        double total = 0;

        try {
            for (int i = 0; i < adapter.Row[1].length; i++) {
                //Price
                temp = ArbConvert.StrToDouble(adapter.Row[8][i]);
                total = ArbConvert.StrToDouble(adapter.Row[12][i]);

                // The price is the raw column 12 divided by the quantity in column 8, for example
                // 50 / 4 = 12.5. It is computed before column 12 is adjusted and is skipped when
                // the quantity is 0.
                if (temp != 0)
                    adapter.Row[9][i] = ArbDbFormat.price(total / temp);

                //Qty
                adapter.Row[8][i] = ArbDbFormat.qty(adapter.Row[8][i]);

                //Total
                adapter.Row[12][i] = ArbDbFormat.price(ArbConvert.StrToDouble(adapter.Row[12][i]) + ArbConvert.StrToDouble(adapter.Row[11][i]) - ArbConvert.StrToDouble(adapter.Row[10][i]));
                adapter.sourcePreview[i].materialGUID = adapter.Row[18][i];
                adapter.sourcePreview[i].posGUID = adapter.Row[19][i];

                adapter.Row[13][i] = ArbDbFormat.price(adapter.Row[13][i]);
                adapter.Row[14][i] = ArbDbFormat.price(adapter.Row[14][i]);

                totalTemp += ArbConvert.StrToDouble(adapter.Row[12][i]);

                // The footer quantity weights each formatted quantity by column 20.
                totalQty += ArbConvert.StrToDouble(adapter.Row[8][i]) * ArbConvert.StrToDouble(adapter.Row[20][i]);
            }

            setFooter(0,  getLang(R.string.total) + ": " + ArbDbFormat.price(totalTemp, true));
            setFooter(1,  getLang(R.string.qty) + ": " + ArbDbFormat.qty(totalQty, true));

        } catch (Exception e) {
            Global.addError("Acc366", e);
        }
    }
}
