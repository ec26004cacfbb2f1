/*
 * Renders the tax summary for one tax ID as a receipt bitmap. Excute sizes a white canvas from the
 * number of sale lines under that ID. It then lays sections from top to bottom: the inherited
 * heading, drawBill's four header rows, drawDetails' figures per group and per material with grand
 * totals, the user block and the configured spacing. Each draw method takes the current y and
 * returns the y below what it drew, so the order of calls fixes the layout. drawDetails fetches
 * each group's rows through getMaterialsDetails, and all three queries filter Pos records by the
 * same TaxID.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class TaxPrint extends PaperBillPrint
{
    /**
     * Stores the print options in inherited fields before anything is drawn. Any exception along
     * the way is logged under Acc144 and null is returned, so callers must accept a null bitmap.
     */
    public Bitmap Excute(int taxID, int preview, boolean isBold, boolean isDir, int size, int footerSize, int space, boolean isBigSpace)
    {
        try
        {
            setBigSize(size, space, isBigSpace);// تعين حجم الكتابه .
            isPrintCustInfo = Setting.isPrintCustInfo; // طباعه معلومات الزبون .

            this.isBoldFont = isBold; // كتابه سميكه .
            this.previewSize = preview;
            this.isLatinName = isDir; // طباعه الاسماء الاجنبيه .
            this.footerPrint = footerSize;
            // When the setting is off, currencyCode keeps whatever value the inherited field
            // already held.
            if (Setting.isPrintShowCurrency)
                currencyCode = " " + Global.infoDB.CurrencyDefCode;

            int rows = 0;
            // Counts PosItems rows whose parent Pos carries taxID. Four times that count goes to
            // setPageHeight, and the bitmap below is then created from pageWidth and pageHeight;
            // for example, 5 sale lines pass 20.
            rows = Global.con().getCount("PosItems", "ParentGUID in (select GUID from Pos where TaxID = " +
                Integer.toString(taxID) + " )");
            setPageHeight(rows * 4);

            Bitmap bm = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas bmc = new Canvas(bm);
            // The canvas starts fully white, so areas left unpainted print blank.
            bmc.drawColor(Color.WHITE);

            // start tracks the next free y. drawBill is given start + pageRowHeight, which leaves
            // one empty row below the heading.
            int start = 0;
            // رأس الفاتوره .
            start = drawHeading(bmc, 0);

            // معلومات فاتوره الضريبه .
            start = drawBill(taxID, bmc, start + pageRowHeight);

            // تفاصيل فاتوره الضريبه .
            int detailsEnd = drawDetails(taxID, bmc, start);

            // drawUser starts right after the details, and its end is kept as userEnd.
            // getPrintFinal receives userEnd together with detailsEnd and the position after the
            // spacing.
            int userEnd = drawUser(bmc, detailsEnd);

            // اضافه المسافه المخصصه في الاعدادات .
            start = drawSpace(bmc, userEnd, size);

            // انشاء الصوره نهائي للطباعه .
            Bitmap bmFinal = getPrintFinal(bm, start, userEnd, detailsEnd);
            // Once bmFinal exists, the working bitmap bm is handed to Global.freeBitmap, and only
            // bmFinal is returned.
            Global.freeBitmap(bm);

            return bmFinal;
        }
        catch (Exception e)
        {
            Global.addError("Acc144", e);

            return null;
        }
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////////
    public int drawBill(int taxID, Canvas bmc, int y)
        throws Exception
    {
        // One aggregate row gives the earliest and latest Pos.DateTime under taxID. totalCount
        // holds the earliest and totalPrice the latest, each formatted as date then time; both
        // stay empty if the cursor has no row.
        String strTop = " select Min(DateTime) as FromDate, Max(DateTime) as ToDate " +
            " from Pos  where Pos.TaxID = " + Integer.toString(taxID);
        ArbDbCursor dtTop = null;
        String totalCount = "";
        String totalPrice = "";
        try
        {
            dtTop = Global.con().rawQuery(strTop);
            dtTop.moveToFirst();
            if (!dtTop.isAfterLast())
            {
                totalCount = ArbDbFormat.date(dtTop.getDateTime("FromDate")) + " " + ArbDbFormat.time(dtTop.getDateTime("FromDate"));
                totalPrice = ArbDbFormat.date(dtTop.getDateTime("ToDate")) + " " + ArbDbFormat.time(dtTop.getDateTime("ToDate"));
            }
        }
        finally
        {
            if (dtTop != null)
                dtTop.close();
        }
        // Both branches print the same four rows, each pageRowHeight tall: the tax number from
        // Setting, the tax ID, the from date and the to date. Only the alignment differs,
        // right-aligned for right-to-left languages. The result is y moved down four rows, e.g. y
        // 100 with pageRowHeight 30 returns 220.
        if (isUseRightLang())
        {
            rectTextRight(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.tax_number) + ": " + Setting.taxNumber, false);
            y += pageRowHeight;

            rectTextRight(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.tax_id) + ": " + Integer.toString(taxID), false);
            y += pageRowHeight;

            rectTextRight(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.from_date) + ": " + totalCount, false);
            y += pageRowHeight;

            rectTextRight(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.to_date) + ": " + totalPrice, false);
            y += pageRowHeight;
        }
        else
        {
            rectTextLeft(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.tax_number) + ": " + Setting.taxNumber, false);
            y += pageRowHeight;

            rectTextLeft(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.tax_id) + ": " + Integer.toString(taxID), false);
            y += pageRowHeight;

            rectTextLeft(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.from_date) + ": " + totalCount, false);
            y += pageRowHeight;

            rectTextLeft(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight),
                getLangName(R.string.to_date) + ": " + totalPrice, false);
            y += pageRowHeight;
        }

        return y;
    }

    /**
     * Prints one block per material group under taxID, then the grand totals, and returns the y
     * below the last line. The top separator is drawn before the query runs, so it appears even
     * when there are no groups; in that case y comes back unchanged.
     */
    private int drawDetails(int taxID, Canvas bmc, int y)
        throws Exception
    {
        // Yields one row per distinct material group sold under taxID, named from the Groups
        // column that getFieldName selects.
        String sql = "select Materials.GroupGUID, Groups." + getFieldName() + " as GroupName " +
            " from Pos "+
            " inner join PosItems  on PosItems.ParentGUID = Pos.GUID "+
            " inner join Materials on Materials.GUID = PosItems.MaterialGUID "+
            " inner join Groups on Groups.GUID = Materials.GroupGUID "+
            " where Pos.TaxID = " + Integer.toString(taxID) +
            " group by Materials.GroupGUID, Groups.Name, Groups.LatinName ";
        ArbDbCursor dt = null;
        try
        {
            drawLineTop(bmc, new Rect(0, y, bmc.getWidth(), y + pageRowHeight));

            dt = Global.con().rawQuery(sql);
            if (dt.getCountRow() == 0)
                return y;

            dt.moveToFirst();
            // netTotal and vatTotal gather every item of every group with the VAT kept signed, so
            // the grand totals below start from the raw sums.
            double netTotal = 0;
            double vatTotal = 0;
            while (!dt.isAfterLast())
            {
                String groupName = dt.getStr("GroupName");

                TaxMaterialsDetails[] list = getMaterialsDetails(taxID, dt.getGuid("GroupGUID"));

                // groupNet and groupVat sum only this group's materials.
                double groupVat = 0;
                double groupNet = 0;
                for (int i = 0; i < list.length; i++)
                {
                    groupNet += list[i].totalItems;
                    groupVat += list[i].vatItems;

                    netTotal += list[i].totalItems;
                    vatTotal += list[i].vatItems;
                }
                double groupTotal = 0;
                // Both branches add the signed VAT to the net; a negative VAT is then flipped for
                // display only. For net 100 and VAT -15, the group total prints 85 and the VAT row
                // prints 15.
                if (groupVat < 0)
                {
                	groupTotal = groupNet + groupVat;
                	groupVat *= -1;
                }
                else
                	groupTotal = groupNet + groupVat;

                // A group prints as two bold rows: its name with its total, then the VAT label
                // with the group VAT. A bottom line follows under the second row. The
                // right-language branch swaps the sides that carry the label and the amount.
                if (isUseRightLang())
                {
                    Rect r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                    rectTextRightBold(bmc, r, groupName, false);
                    rectTextLeftBold(bmc, r, ArbDbFormat.price(groupTotal), false);
                    y += pageRowHeight;

                    r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                    rectTextRightBold(bmc, r, getLangName(R.string.vat), false);
                    rectTextLeftBold(bmc, r, ArbDbFormat.price(groupVat), false);
                    y += pageRowHeight;

                    drawLineBottom(bmc, r);
                }
                else
                {
                    Rect r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                    rectTextLeftBold(bmc, r, groupName, false);
                    rectTextRightBold(bmc, r, ArbDbFormat.price(groupTotal), false);
                    y += pageRowHeight;

                    r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                    rectTextLeftBold(bmc, r, getLangName(R.string.vat), false);
                    rectTextRightBold(bmc, r, ArbDbFormat.price(groupVat), false);
                    y += pageRowHeight;

                    drawLineBottom(bmc, r);
                }

                // Each material then gets two plain rows. The first holds its name with net plus
                // VAT, and the second holds the rate from Taxes.Price beside its VAT amount, using
                // the same sign rule as the group.
                for (int i = 0; i < list.length; i++)
                {
                    double itemNet = list[i].totalItems;
                    double itemVat = list[i].vatItems;
                    double itemTotal = 0;
                    if (itemVat < 0)
                    {
                    	itemTotal = itemNet + itemVat;
                    	itemVat *= -1;
                    }
                    else
                    	itemTotal = itemNet + itemVat;

                    if (isUseRightLang())
                    {
                        Rect r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                        rectTextRight(bmc, r, list[i].matName, false);
                        rectTextLeft(bmc, r, ArbDbFormat.price(itemTotal), false);
                        y += pageRowHeight;

                        r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                        rectTextRight(bmc, r, getLangName(R.string.vat_ratio) + ": " + ArbDbFormat.price(list[i].price), false);
                        rectTextLeft(bmc, r, ArbDbFormat.price(itemVat), false);
                        y += pageRowHeight;

                        drawLineBottom(bmc, r);
                    }
                    else
                    {
                        Rect r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                        rectTextLeft(bmc, r, list[i].matName, false);
                        rectTextRight(bmc, r, ArbDbFormat.price(itemTotal), false);
                        y += pageRowHeight;

                        r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                        rectTextLeft(bmc, r, getLangName(R.string.vat_ratio) + ": " + ArbDbFormat.price(list[i].price), false);
                        rectTextRight(bmc, r, ArbDbFormat.price(itemVat), false);
                        y += pageRowHeight;

                        drawLineBottom(bmc, r);
                    }
                }

                dt.moveToNext();
            }

            // Same sign rule as for each group. netVat includes the VAT and is printed as the total,
            // while the net row shows the amount before VAT. For example, net 100 and VAT 15 print
            // net 100, VAT 15 and total 115.
            double netVat = 0;
            if (vatTotal < 0)
            {
            	netVat = netTotal + vatTotal;
            	vatTotal *= -1;
            }
            else
            	netVat = netTotal + vatTotal;
            // The grand totals are bold rows laid out like the group rows and closed by a single
            // line under the total.
            if (isUseRightLang())
            {
            	Rect r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                rectTextRightBold(bmc, r, getLangName(R.string.net), false);
                rectTextLeftBold(bmc, r, ArbDbFormat.price(netTotal), false);
                y += pageRowHeight;

                r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                rectTextRightBold(bmc, r, getLangName(R.string.vat), false);
                rectTextLeftBold(bmc, r, ArbDbFormat.price(vatTotal), false);
                y += pageRowHeight;

                r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                rectTextRightBold(bmc, r, getLangName(R.string.total), false);
                rectTextLeftBold(bmc, r, ArbDbFormat.price(netVat), false);
                y += pageRowHeight;

	    		drawLineBottom(bmc, r);
            }
            else
            {
            	Rect r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                rectTextLeftBold(bmc, r, getLangName(R.string.net), false);
                rectTextRightBold(bmc, r, ArbDbFormat.price(netTotal), false);
                y += pageRowHeight;

                r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                rectTextLeftBold(bmc, r, getLangName(R.string.vat), false);
                rectTextRightBold(bmc, r, ArbDbFormat.price(vatTotal), false);
                y += pageRowHeight;

                r = new Rect(0, y, bmc.getWidth(), y + pageRowHeight);
                rectTextLeftBold(bmc, r, getLangName(R.string.total), false);
                rectTextRightBold(bmc, r, ArbDbFormat.price(netVat), false);
                y += pageRowHeight;

	    		drawLineBottom(bmc, r);
            }
        }
        finally
        {
            // Runs on the early return for zero groups as well, so the cursor is closed on every
            // path.
            if (dt != null)
                dt.close();
        }

        return y;
    }

    /**
     * Holds one result row of getMaterialsDetails, with every field defaulting to an empty string
     * or zero until filled from the cursor.
     */
    private class TaxMaterialsDetails
    {
        public TaxMaterialsDetails()
        {
        }

        public String matName = "";
        public double qtyItems = 0;
        /**
         * Sum over the material's lines of converted quantity times price, plus Extra, minus Disc:
         * the value before VAT.
         */
        public double totalItems = 0;
        public double vatItems = 0;
        /**
         * Taxes.Price of the matched tax row, or 0 when none matched; drawDetails prints it as the
         * VAT ratio.
         */
        public double price = 0;
    }

    /**
     * Returns one entry per material and tax rate in the given group under taxID, or null when the
     * query yields no rows.
     */
    private TaxMaterialsDetails[] getMaterialsDetails(int taxID, String groupGUID)
        throws Exception
    {
        // Qty and BonusQty are each divided by the unit factor that PosItems.Unity selects: 1 to 4
        // pick Unit2Fact to Unit5Fact, and anything else divides by 1. For Qty 24, Unity 1 and
        // Unit2Fact 12 the quantity is 2; with Price 5, Extra 0 and Disc 1 the line total is 2 * 5
        // + 0 - 1 = 9. Taxes is left-joined on the line's VatGUID or, under the condition shown,
        // on the material's TaxGUID. Coalesce turns a missing rate into 0, and grouping by
        // Taxes.Price splits a material sold at two rates into two rows.
        String sql = "select Materials." + getFieldName() + " as MatName, " +
            "   sum( " +
            "    PosItems.Qty  " +
            "    / " +
            "    case PosItems.Unity " +
            "     When 1 then Materials.Unit2Fact " +
            "     When 2 then Materials.Unit3Fact " +
            "     When 3 then Materials.Unit4Fact " +
            "     When 4 then Materials.Unit5Fact " +
            "     else 1 " +
            "   end " +
            "   + PosItems.BonusQty " +
            "    / " +
            "    case PosItems.Unity " +
            "     When 1 then Materials.Unit2Fact " +
            "     When 2 then Materials.Unit3Fact " +
            "     When 3 then Materials.Unit4Fact " +
            "     When 4 then Materials.Unit5Fact " +
            "     else 1 " +
            "   end " +
            "   ) as QtyItems,   " +

            "   sum( " +
            "    PosItems.Qty " +
            "    / " +
            "    case PosItems.Unity " +
            "     When 1 then Materials.Unit2Fact " +
            "     When 2 then Materials.Unit3Fact " +
            "     When 3 then Materials.Unit4Fact " +
            "     When 4 then Materials.Unit5Fact " +
            "     else 1 " +
            "   end " +
            "   * PosItems.Price " +
            " + PosItems.Extra " +
            " - PosItems.Disc " +
            "    ) as TotalItems,   " +

            " sum(PosItems.Vat) as VATItems, " +

            " Coalesce(Taxes.Price, 0) as Price " +
            "  " +
            "  from Pos   " +
            "  inner join PosItems on PosItems.ParentGUID = Pos.GUID   " +
            "    inner join Materials on Materials.GUID = PosItems.MaterialGUID   " +
            "  left join Taxes on (Taxes.GUID = PosItems.VatGUID " +
            " or (Taxes.GUID = Materials.TaxGUID and PosItems.VatGUID = '00000000-0000-0000-0000-000000000000')) " +
            "  where Pos.TaxID = " + Integer.toString(taxID) +
            " and Materials.GroupGUID = '" + groupGUID + "" +
            "'   group by Materials.GUID, Materials.Name, Materials.LatinName, Taxes.Price";

        ArbDbCursor dt = null;
        try
        {
            dt = Global.con().rawQuery(sql);
            if (dt.getCountRow() == 0)
                return null;

            // The array is sized from getCountRow, and row starts at -1 so that the first
            // increment writes index 0; each cursor row fills one entry.
            TaxMaterialsDetails[] list = new TaxMaterialsDetails[dt.getCountRow()];
            int row = -1;
            dt.moveToFirst();
            while (!dt.isAfterLast())
            {
                row += 1;
                list[row] = new TaxMaterialsDetails();
                list[row].matName = dt.getGuid("MatName");
                list[row].qtyItems = dt.getDouble("QtyItems");
                list[row].totalItems = dt.getDouble("TotalItems");
                list[row].vatItems = dt.getDouble("VATItems");
                list[row].price = dt.getDouble("Price");

                dt.moveToNext();
            }

            return list;
        }
        finally
        {
            if (dt != null)
                dt.close();
        }
    }
}
