/*
 * Reshapes the loaded rows of the item-movement report before they are shown. endReloadAdapter
 * reads the isEffectPrice flag and fills row2 from the opening-balance query. It then walks the
 * loaded rows in order, adjusting prices and keeping a running quantity balance and last incoming
 * price. It inserts a header row whenever the material or store changes, and an opening-balance
 * row when row2 has one. The result is copied back into the adapter with per-row text colour,
 * background and source GUIDs, using the report's column positions (8 to 11 in/out quantity and
 * price, 12 balance, 13 price, 17 material, 19 store).
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.os.Bundle;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

// حركة الاصناف
public class ArticleMovementPreview extends ReportPreview {

    /**
     * Opening balances stored column-major as row2[column][row], in the order the report's sql2
     * selects them: 0 material GUID, 1 quantity in, 2 incoming total, 3 quantity out, 4 store
     * GUID.
     */
    private String[][] row2;
    /**
     * When true, item prices are scaled by the ratio of bill column 21 to column 20.
     */
    private boolean isEffectPrice = false;
    /**
     * Set by getPreviousBalance for the pair it matched, and read only right after it returns
     * true.
     */
    private double previousQty = 0;
    private double previousPrice = 0;

    /**
     * Runs sql2 and copies every cell as a string into row2, sized from the cursor's column and
     * row counts. Failures, including a failing close in finally, are logged under Acc023.
     */
    private void setSql2() {

        ArbDbCursor cur = null;
        try {

            cur = Global.con().rawQuery(sql2);
            String[] name = new String[cur.getColumnCount()];
            for (int i = 0; i < name.length; i++) {
                name[i] = cur.getColumnName(i);
            }
            row2 = new String[name.length][cur.getCountRow()];
            cur.moveToFirst();
            int y = -1;
            while (!cur.isAfterLast()) {
                y++;
                for (int i = 0; i < name.length; i++) {
                    row2[i][y] = cur.getStr(name[i]);
                }
                cur.moveToNext();
            }

        } catch (Exception e) {
            Global.addError("Acc023", e);
        } finally {

            if (cur != null) {
                try {
                    cur.close();
                } catch (Exception e) {
                    Global.addError("Acc023", e);
                }
            }

        }

    }

    /**
     * Returns the first row2 entry matching both GUIDs. Quantity is in minus out, and price is
     * incoming total over incoming quantity, or 0 when nothing came in. For example, in 10, total
     * 50 and out 4 give quantity 6 and price 5. Returns false when nothing matches or an exception
     * is logged.
     */
    private boolean getPreviousBalance(String materialGUID, String storeGUID) {

        try {

            for (int i = 0; i < row2[0].length; i++) {

                if (row2[0][i].equals(materialGUID)
                        && row2[4][i].equals(storeGUID)) {

                    previousQty = ArbConvert.StrToDouble(row2[1][i]) - ArbConvert.StrToDouble(row2[3][i]);

                    if (ArbConvert.StrToDouble(row2[1][i]) == 0) {
                        previousPrice = 0;
                    } else {
                        previousPrice = ArbConvert.StrToDouble(row2[2][i]) / ArbConvert.StrToDouble(row2[1][i]);
                    }


                    return true;
                }

            }

        } catch (Exception e) {
            Global.addError("Acc519", e);
        }

        return false;
    }

    @Override
    public void endReloadAdapter(PreviewAdapter a) {
        super.endReloadAdapter(a);

        try {

            Bundle extras = getIntent().getExtras();
            isEffectPrice = extras.getBoolean("isEffectPrice");


            setSql2();

            // Buffers hold up to 100000 output rows, counting inserted header and opening-balance
            // rows, and are trimmed to the real count at the end.
            final int MaxRow = 100000;
            String holdMaterialGUID = "";
            String holdStoreGUID = "";
            String Row[][] = new String[a.Row.length][MaxRow];

            int color[] = new int[MaxRow];
            int background[] = new int[MaxRow];
            String materialGUID[] = new String[MaxRow];
            String billGUID[] = new String[MaxRow];

            // Rows not marked later keep white text, background -2 and the all-zero GUID as
            // material and bill source.
            for (int t = 0; t < color.length; t++) {
                color[t] = Color.WHITE;
                background[t] = -2;
                materialGUID[t] = "00000000-0000-0000-0000-000000000000";
                billGUID[t] = "00000000-0000-0000-0000-000000000000";
            }

            // reset array
            for (int t = 0; t < Row[1].length; t++) {

                for (int i = 0; i < Row.length; i++) {
                    Row[i][t] = "";
                }

            }

            // row is the last written output index; both balances restart at every material/store
            // group.
            int row = -1;
            double qtyBalance = 0;
            double priceBalance = 0;

            for (int i = 0; i < a.Row[1].length; i++) {

                double extra = ArbConvert.StrToDouble(a.Row[22][i]);

                double priceIn = ArbConvert.StrToDouble(a.Row[9][i]);
                double priceOut = ArbConvert.StrToDouble(a.Row[11][i]);
                double qtyIn = ArbConvert.StrToDouble(a.Row[8][i]);
                double qtyOut = ArbConvert.StrToDouble(a.Row[10][i]);

                // اضافة الاضافي الى السعر بناء على الكمية
                if ((priceIn > 0) && (extra > 0) && (qtyIn != 0)) {

                    // Example: price in 10, column 22 (selected as BillItems.VAT) 5 and quantity
                    // in 2 give 10 + 5/2 = 12.5. The quantity check avoids dividing by zero.
                    a.Row[9][i] = Double.toString(priceIn + (extra / qtyIn));

                }

                if ((priceOut > 0) && (extra > 0) && (qtyOut != 0)) {

                    a.Row[11][i] = Double.toString(priceOut + (extra / qtyOut));

                }

                // دمج الخصم او الزيادة على سطر الصنف 
                double totalNet = ArbConvert.StrToDouble(a.Row[20][i]);
                // Multiplies both prices by column 21 over column 20 (selected as BillTotalNet and
                // BillTotal), so 180 over 200 turns price 10 into 9. A zero column 20 skips this,
                // and zero prices stay unchanged.
                if (totalNet != 0) {
                    if (isEffectPrice) {

                        double totalDis = ArbConvert.StrToDouble(a.Row[21][i]);
                        double totalDisP = (100 * totalDis) / totalNet;

                        double price2 = ArbConvert.StrToDouble(a.Row[9][i]);
                        if (price2 != 0) {
                            a.Row[9][i] = Double.toString((price2 * totalDisP) / 100);
                        }

                        price2 = ArbConvert.StrToDouble(a.Row[11][i]);
                        if (price2 != 0) {
                            a.Row[11][i] = Double.toString((price2 * totalDisP) / 100);
                        }

                    }

                }

                // A group starts whenever the material or store GUID differs from the previous
                // row, so each pair's lines must arrive consecutively. The header row carries only
                // the name in column 1, red text and a tinted background.
                if ((!holdMaterialGUID.equals(a.Row[17][i])) || (!holdStoreGUID.equals(a.Row[19][i]))) {

                    holdMaterialGUID = a.Row[17][i];
                    holdStoreGUID = a.Row[19][i];

                    Global.addMes("holdMat: " + holdMaterialGUID);
                    Global.addMes("holdStore: " + holdStoreGUID);

                    row++;
                    Row[1][row] = a.Row[1][i];
                    qtyBalance = 0;
                    priceBalance = 0;

                    color[row] = Color.RED;
                    background[row] = 0xFFF0FFFF;
                    materialGUID[row] = a.Row[17][i];

                    // When an opening balance exists, a green row follows the header and seeds the
                    // running quantity. priceBalance stays 0 until an incoming line sets it.
                    boolean b = getPreviousBalance(a.Row[17][i], a.Row[19][i]);

                    if (b) {

                        row++;
                        Row[1][row] = Global.getLang(R.string.previous_balance);
                        Row[12][row] = Double.toString(previousQty);
                        Row[13][row] = Double.toString(previousPrice);

                        color[row] = 0xFF009640;
                        qtyBalance += previousQty;
                    }

                }

                row++;
                // Every column but the name is copied, because the name appears once on the group
                // header.
                for (int q = 0; q < Row.length; q++) {

                    // قم بتجاهل عمود الصنف
                    if (1 != q){
                       Row[q][row] = a.Row[q][i];
                    }

                }

                // Adds quantity in and subtracts quantity out. For example, opening 6, then an
                // in-line of 3 and an out-line of 2, show 9 then 7.
                qtyBalance += ArbConvert.StrToDouble(Row[8][row]);
                qtyBalance += -ArbConvert.StrToDouble(Row[10][row]);
                Row[12][row] = Double.toString(qtyBalance);

                if (Row[12][row].equals("")) {
                    Row[12][row] = "0";
                }

                // Input lines are black, and when they carry a quantity in, their adjusted price
                // in becomes column 13 for this and later rows of the group. Other lines are blue
                // and repeat the last incoming price.
                if (ArbConvert.StrToBool(a.Row[5][i], true)) {
                    color[row] = Color.BLACK;

                    if (ArbConvert.StrToDouble(Row[8][row]) != 0) {
                        priceBalance = ArbConvert.StrToDouble(Row[9][row]);
                    }
                    
                } else {
                    color[row] = 0xFF3939FF;
                }

                Row[13][row] = Double.toString(priceBalance);

            }

            // Trims to row + 1 rows; with no input rows, row is -1 and the adapter gets zero rows.
            a.Row = new String[Row.length][row + 1];

            for (int i = 0; i < a.Row[1].length; i++) {
                for (int q = 0; q < a.Row.length; q++) {
                    a.Row[q][i] = Row[q][i];
                }
            }

            for (int i = 0; i < a.Row[1].length; i++) {

                // Rows with a bill name show it joined to the bill number in column 3, and record
                // column 18 as their bill source GUID.
                if (!a.Row[6][i].equals("")) {
                    a.Row[6][i] = a.Row[6][i] + ": " + a.Row[3][i];
                    billGUID[i] = a.Row[18][i];
                }

                // Cells holding exactly "0" in columns 8 to 11 are cleared before quantity and
                // price formatting.
                for (int q = 8; q <= 11; q++) {
                    if (a.Row[q][i].equals("0")){
                        a.Row[q][i] = "";
                    }
                }

                a.Row[8][i] = ArbDbFormat.qty(a.Row[8][i]);
                a.Row[9][i] = ArbDbFormat.price(a.Row[9][i]);

                a.Row[10][i] = ArbDbFormat.qty(a.Row[10][i]);
                a.Row[11][i] = ArbDbFormat.price(a.Row[11][i]);

                a.Row[12][i] = ArbDbFormat.qty(a.Row[12][i]);
                a.Row[13][i] = ArbDbFormat.price(a.Row[13][i]);

            }

            // Colour, background and source arrays are rebuilt at the trimmed size, so they line
            // up index for index with a.Row.
            a.rowCount = a.Row[1].length;
            a.color = new int[a.rowCount];
            a.background = new int[a.rowCount];
            a.sourcePreview = new PreviewAdapter.SourcePreview[a.rowCount];

            for (int i = 0; i < a.rowCount; i++) {

                a.color[i] = color[i];
                a.background[i] = background[i];

                a.sourcePreview[i] = new PreviewAdapter.SourcePreview();
                a.sourcePreview[i].materialGUID = materialGUID[i];
                a.sourcePreview[i].billGUID = billGUID[i];

            }

        } catch (Exception e) {
            Global.addError("Acc364", e);
        }
    }

    public void addMat() {

    }

}
