/*
 * Renders a printer test page as a bitmap from fixed content: the inherited heading, a centred
 * title, five label-value rows describing the printer, the inherited bottom information and the
 * spacing. Excute chains the draw methods, each taking the current y and returning the next, then
 * crops the canvas to the final y.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;

public class TestPrint extends PaperBillPrint
{
    /**
     * Any exception is logged as Acc574 and yields null. The row count passed to setPageHeight is
     * the constant 10, with no data lookup.
     */
    public Bitmap Excute(int preview, boolean isBold, boolean isDir, int size, int footerSize, String company, String name, String printerName)
    {
        try
        {
            this.isBoldFont = isBold; // كتابه سميكه .
            this.previewSize = preview;
            this.isLatinName = isDir; // طباعه الاسماء الاجنبيه .
            this.footerPrint = footerSize;

            setBigSize(size, 0, false);// تعين حجم الكتابه .

            int rows = 10;
            setPageHeight(rows);

            Bitmap bm = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas bmc = new Canvas(bm);
            bmc.drawColor(Color.WHITE);

            // The final Bitmap.createBitmap keeps rows 0 to start of the working bitmap. If start
            // exceeds its height, Android throws IllegalArgumentException, which the catch turns
            // into null.
            int start = 0;
            // رأس الفاتوره .
            start = drawHeading(bmc, 0);

            // عنوان اختبار الطابعه .
            start = drawTest(bmc, start);

            // معلومات الطابعه .
            start = drawDetails(bmc, start, company, name, printerName, footerSize);

            // اضافه البيانات العامه في الاسفل .
            start = drawInformationBottom(bmc, start);

            // اضافه المسافه المخصصه في الاعدادات .
            start = drawSpace(bmc, start, size);

            // انشاء الصوره نهائي للطباعه .
            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), start);
        }
        catch (Exception e)
        {
            Global.addError("Acc574", e);

            return null;
        }
    }

/////////////////////////////////////////////////////////////////////////////////////////////////////////
    public int drawTest(Canvas bmc, int y)
    {
        // Draws the test title centred in one big row and returns y moved down by
        // getPageRowHeightBig. On any exception it logs Acc065 and returns 0 rather than y.
        try
        {
            Rect r = new Rect(0, y, bmc.getWidth(), y + getPageRowHeightBig());
            rectTextCenter(bmc, r, Global.getLang(R.string.test_printers), ArbDbClass.TitleStyle.None, false, 1.5f, false, false, false);
            y += getPageRowHeightBig();
        }
        catch (Exception e)
        {
            Global.addError("Acc065", e);

            return 0;
        }

        return y;
    }

    /**
     * Prints the information/type header, then rows for the company, name, printer server and
     * footer size through the inherited drawDetails overload. Each result is added to y, so it is
     * used as the height drawn rather than a position. The name row differs from the others in one
     * boolean flag. Afterwards y moves down half a row, and the compound assignment truncates, so
     * pageRowHeight 25 adds 12. If any call throws, Acc111 is logged and a full row is added
     * instead.
     */
    public int drawDetails(Canvas bmc, int y, String company, String name, String printerName, int footerSize)
    {
        try
        {
        	y += drawDetails(
                bmc, y, ArbDbClass.TitleStyle.None, true,
                getLangName(R.string.information), "", "",
                getLangName(R.string.type),
    			"", "", "", "",
    			"", "", "", "",
    			"", "", "", "",
    			false, false, false, false,
    			true, false, true, false,
    			false, false);

            y += drawDetails(
                bmc, y, ArbDbClass.TitleStyle.None, true,
                company, "", "",
                getLangName(R.string.company),
    			"", "", "", "",
    			"", "", "", "",
    			"", "", "", "",
    			false, false, false, false,
    			true, false, true, false,
    			false, false);

            y += drawDetails(
                bmc, y, ArbDbClass.TitleStyle.None, true,
                name, "", "",
                getLangName(R.string.acc_name),
    			"", "", "", "",
    			"", "", "", "",
    			"", "", "", "",
    			false, false, false, true,
    			true, false, true, false,
    			false, false);

            y += drawDetails(
                bmc, y, ArbDbClass.TitleStyle.None, true,
                printerName, "", "",
                getLangName(R.string.server),
    			"", "", "", "",
    			"", "", "", "",
    			"", "", "", "",
    			false, false, false, false,
    			true, false, true, false,
    			false, false);

            y += drawDetails(
                bmc, y, ArbDbClass.TitleStyle.None, true,
                Integer.toString(footerSize), "", "",
                getLangName(R.string.print_margins),
    			"", "", "", "",
    			"", "", "", "",
    			"", "", "", "",
    			false, false, false, false,
    			true, false, true, false,
    			false, false);

            y += pageRowHeight * .5;
        }
        catch (Exception e)
        {
            Global.addError("Acc111", e);

            y += pageRowHeight;
        }

        return y;
    }
}
