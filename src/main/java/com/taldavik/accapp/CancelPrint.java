/*
 * Renders a cancellation slip as a bitmap. The slip lists PosItems rows with negative quantity
 * whose parent Pos has an ExportGUID in the given guid list. Excute copies the print settings into
 * the inherited fields and sizes the page from a row count. It then draws the title and date/time,
 * the detail rows and trailing space, and crops the bitmap to the height actually used. Each draw
 * method takes the current vertical offset and returns the offset after what it drew. guid is
 * spliced into an SQL "in (...)" clause, so it must already be a list in that form.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class CancelPrint extends PaperBillPrint {

    public Bitmap Excute(String guid, int previewSize, boolean isBoldFont
            , boolean isLatinName, int fontBigSize, int footerPrint, int otherBigSize, boolean isPrintBig) {
        try {
            this.isBoldFont = isBoldFont;
            this.previewSize = previewSize;
            this.footerPrint = footerPrint;
            this.isLatinName = isLatinName;
            setBigSize(fontBigSize, otherBigSize, isPrintBig);
            // This must run before the bitmap is created, because pageHeight comes from the row
            // count set here.
            setPageHeight("PosItems", guid);
            // create bitmap screen capture
            Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            int h = drawBill(canvas, 0);
            h = drawDetails(guid, canvas, h);
            h = drawSpace(canvas, h, fontBigSize);
            // The page is sized generously, so the result is cropped to the height h reached by
            // the last draw call.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), h);
        }
        catch (Exception ex){
            Global.addError("Acc595", ex);
            // Callers get null on any failure and must check for it.
            return null;
        }
    }

    public void setPageHeight(String table, String guid){
        try {
            // Counts rows with the same negative-quantity filter that drawDetails uses, so the
            // page height matches the rows drawn.
            int count = Global.con().getCount(table, "(Qty < 0) and ParentGUID in (select GUID from Pos where ExportGUID in (" + guid + "))");
            setPageHeight(count);
        }
        catch (Exception ex){
            Global.addError("Acc730", ex);
        }
    }

    public int drawBill(Canvas canvas, int h){
        try {
            String date = ArbDbFormat.date(Global.getDateNow());
            String time = ArbDbFormat.time(Global.getDateTimeNow());
            // For right-to-left text, time goes in the left half and date in the right, both
            // right-aligned; otherwise date is left and time is right, left-aligned.
            if(isUseRightLang()) {
                // The title spans the full width in a big row at scale 2.0.
                rectTextCenter(canvas, new Rect(0, h, canvas.getWidth(), h + getPageRowHeightBig())
                        , this.getLangName(R.string.canceled_material), ArbDbClass.TitleStyle.None, false, 2.0F, false, false, false);
                h += getPageRowHeightBig();
                rectTextRight(canvas, new Rect(0, h, canvas.getWidth() / 2, h + pageRowHeight)
                        , this.getLangName(R.string.time) + ": " + time, false);
                rectTextRight(canvas, new Rect(canvas.getWidth() / 2, h, canvas.getWidth(), h + pageRowHeight)
                        , this.getLangName(R.string.acc_date) + ": " + date, false);
                h += pageRowHeight;
            }
            else {
                rectTextCenter(canvas, new Rect(0, h, canvas.getWidth(), h + getPageRowHeightBig())
                        , this.getLangName(R.string.canceled_material), ArbDbClass.TitleStyle.None, false, 2.0F);
                h += getPageRowHeightBig();
                rectTextLeft(canvas, new Rect(0, h, canvas.getWidth() / 2, h + pageRowHeight)
                        , this.getLangName(R.string.acc_date) + ": " + date, false);
                rectTextLeft(canvas, new Rect(canvas.getWidth() / 2, h, canvas.getWidth(), h + pageRowHeight)
                        , this.getLangName(R.string.time) + ": " + time, false);
                h += pageRowHeight;
            }
        }
        catch (Exception ex){
            Global.addError("Acc065", ex);
        }
        return h;
    }

    public int drawDetails(String guid, Canvas canvas, int h) {
        try {
            startTax();
            String where = " where (PosItems.Qty < 0) and PosItems.ParentGUID in (select GUID from Pos where ExportGUID in (" + guid + "))";
            String sql = " select Materials." + getFieldName() + " as MaterialName, PosItems.Qty, Pos.Number as NumBill, Users." + getFieldName() + " as UserName " +
                    " from PosItems as PosItems " +
                    " left join Pos on Pos.GUID = PosItems.ParentGUID " +
                    " inner join Materials as Materials on Materials.GUID = PosItems.MaterialGUID " +
                    " left join Users on Users.GUID = Pos.UserGUID ";
            sql += where;
            String name, num;
            double qty;
            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(sql);
                // The header row is drawn before the loop, so an empty result still yields a slip
                // with column titles.
                drawDetails(canvas, h, true, this.getLangName(R.string.acc_name), this.getLangName(R.string.qty), this.getLangName(R.string.notes)); // column names
                h += this.pageRowHeight;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    name = cursor.getStr("MaterialName");
                    qty = cursor.getDouble("Qty");
                    // The notes column reads as bill number, a slash, then user name.
                    num = cursor.getStr("NumBill") + "/" + cursor.getStr("UserName");
                    drawDetails(canvas, h, true, name, ArbDbFormat.qty(qty), num);
                    h += this.pageRowHeight;
                }
            }
            finally {
                if(cursor != null)
                    cursor.close();
            }
            return h;
        }
        catch (Exception ex){
            Global.addError("Acc076", ex);
        }
        // On failure the offset is advanced one extra row past what was already drawn.
        return h + pageRowHeight;
    }

}
