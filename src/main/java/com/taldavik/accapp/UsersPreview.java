/*
 * Post-processes a report preview after the base class reloads its adapter. It totals five numeric
 * columns, rewrites the price and quantity columns in place as formatted text, and shows the
 * totals in footer slots 0 to 4.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class UsersPreview extends ReportPreview {

    public void endReloadAdapter(PreviewAdapter adapter) {
        super.endReloadAdapter(adapter);
        double box = 0, bank = 0, futures = 0, qty = 0, giftQty = 0;
        try {
            // Row is indexed by column then row; the row count comes from column 1, so every other
            // column read here needs at least that many entries.
            for (int i = 0; i < adapter.Row[1].length; i++) {
                // Totals are taken from the raw cell text before the same cells are replaced by
                // their formatted form a few lines below.
                box += ArbConvert.StrToDouble(adapter.Row[6][i]);
                bank += ArbConvert.StrToDouble(adapter.Row[7][i]);
                futures += ArbConvert.StrToDouble(adapter.Row[8][i]);
                qty += ArbConvert.StrToDouble(adapter.Row[11][i]);
                giftQty += ArbConvert.StrToDouble(adapter.Row[12][i]);

                adapter.Row[3][i] = ArbDbFormat.price(adapter.Row[3][i]);
                adapter.Row[4][i] = ArbDbFormat.price(adapter.Row[4][i]);
                adapter.Row[5][i] = ArbDbFormat.price(adapter.Row[5][i]);
                adapter.Row[6][i] = ArbDbFormat.price(adapter.Row[6][i]);
                adapter.Row[7][i] = ArbDbFormat.price(adapter.Row[7][i]);
                adapter.Row[8][i] = ArbDbFormat.price(adapter.Row[8][i]);
                adapter.Row[9][i] = ArbDbFormat.price(adapter.Row[9][i]);
                adapter.Row[10][i] = ArbDbFormat.price(adapter.Row[10][i]);
                adapter.Row[11][i] = ArbDbFormat.qty(adapter.Row[11][i]);
                adapter.Row[12][i] = ArbDbFormat.qty(adapter.Row[12][i]);
            }
            // Footers 0 to 2 are always set, even when their total is zero.
            setFooter(0, Global.getLang(R.string.box) + ": " + ArbDbFormat.price(box));
            setFooter(1, Global.getLang(R.string.bank) + ": " + ArbDbFormat.price(bank));
            setFooter(2, Global.getLang(R.string.futures) + ": " + ArbDbFormat.price(futures));

            // The quantity footers are set only for a nonzero total, so slots 3 and 4 keep
            // whatever they held before when the sum is 0.
            if (qty != 0) {
                setFooter(3, Global.getLang(R.string.qty) + ": " + ArbDbFormat.qty(qty));
            }
            if (giftQty != 0) {
                setFooter(4, Global.getLang(R.string.gift_qty) + ": " + ArbDbFormat.qty(giftQty));
            }
        } catch (Exception e) {
            Global.addError("Acc366", e);
        }
    }

}
