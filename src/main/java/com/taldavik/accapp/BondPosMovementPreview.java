/*
 * Turns the raw point-of-sale bond rows loaded by the preview adapter into display form once the
 * adapter has reloaded. Each row gets its type name joined with its number, its debit, credit and
 * VAT amounts adjusted and price-formatted, its background and text colour set, and its bond and
 * account GUIDs copied onto the row's source-preview entry. Running sums of debit, credit and VAT
 * are kept during the same pass and written to the footer afterwards.
 */
package com.taldavik.accapp;

import android.graphics.Color;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;

public class BondPosMovementPreview extends ReportPreview {

    /**
     * Column positions in adapter.Row match the order of columns declared by
     * BondPosMovementReport.reloadColumn, for example 13 for BondGUID and 15 for IsRecycleBin, so
     * these must change together.
     */
    private final int numbarID = 0;
    private final int nameID = 1;
    private final int debitID = 6;
    private final int creditID = 7;
    private final int vatID = 8;
    private final int posGUIDID = 13;
    private final int accGUIDID = 14;
    private final int isRecycleBinID = 15;

    public BondPosMovementPreview() {
    }

    @Override
    public void endReloadAdapter(PreviewAdapter adapter) {
        // The base reload runs first so adapter.Row and the per-row arrays are filled before they
        // are rewritten here.
        super.endReloadAdapter(adapter);
        try {

            double totalDebit = 0D;
            double totalCredit = 0D;
            double totalVat = 0D;
            // The row count is taken from the length of column 0.
            for (int i = 0; i < adapter.Row[0].length; i++) {

                //name followed by number
                adapter.Row[nameID][i] = adapter.Row[nameID][i] + ": "
                        + adapter.Row[numbarID][i];

                //format price
                double vat = ArbConvert.StrToDouble(adapter.Row[vatID][i]);
                double debit = ArbConvert.StrToDouble(adapter.Row[debitID][i]);
                double creadit = ArbConvert.StrToDouble(adapter.Row[creditID][i]);
                // A negative VAT is netted into whichever amount is positive and then shown as
                // positive, e.g. debit 100 with VAT -15 becomes debit 85 and VAT 15. Once VAT has
                // been flipped, the credit check below no longer fires, so only one side is
                // reduced.
                if (debit > 0 && vat < 0) {
                    debit += vat;
                    vat *= -1;
                }
                if (creadit > 0 && vat < 0) {
                    creadit += vat;
                    vat *= -1;
                }
                // The totals add up the adjusted values, so the footer matches what is shown in
                // the rows.
                totalVat += vat;
                totalDebit += debit;
                totalCredit += creadit;

                adapter.Row[debitID][i] = ArbDbFormat.price(debit);
                adapter.Row[creditID][i] = ArbDbFormat.price(creadit);
                adapter.Row[vatID][i] = ArbDbFormat.price(vat);

                if (adapter.Row[debitID][i].equals("")) {
                    adapter.background[i] = Color.rgb(230, 230, 230);
                }
                if (adapter.Row[creditID][i].equals("")) {
                    adapter.background[i] = Color.rgb(255, 255, 254);
                }

                // A bond is drawn in red only when its recycle-bin flag is exactly "1".
                if (adapter.Row[isRecycleBinID][i].equals("1")) {
                    adapter.color[i] = Color.RED;
                }

                // The GUIDs are kept on the source preview so later row actions can find the bond
                // and account.
                adapter.sourcePreview[i].posBondGUID = adapter.Row[posGUIDID][i];
                adapter.sourcePreview[i].accountGUID = adapter.Row[accGUIDID][i];
            }
            setFooter(0, getLang(R.string.total_debtor) + ": "
                    + ArbDbFormat.price(totalDebit, true));
            setFooter(1, getLang(R.string.total_creditor) + ": "
                    + ArbDbFormat.price(totalCredit, true));
            // The VAT footer line appears only when the summed VAT is non-zero, while the debit
            // and credit lines always appear.
            if (totalVat != 0) {
                setFooter(2, getLang(R.string.vat) + ": "
                        + ArbDbFormat.price(totalVat));
            }
        } catch (Exception ex) {
            // Any exception stops the pass and is logged; rows already processed stay rewritten.
            Global.addError("Acc472", ex);
        }
    }
}
