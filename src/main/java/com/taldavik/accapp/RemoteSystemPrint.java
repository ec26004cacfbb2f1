/*
 * Renders a small image for one Pos record: a date-and-time line, then the record's day number
 * drawn large, on a white ARGB bitmap. Excute stores its options in the inherited PaperBillPrint
 * fields and calls setBigSize. It then draws through drawBill and crops the bitmap to the height
 * that drawSpace returns. drawBill returns the vertical offset it reached, and drawSpace starts
 * from that offset.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class RemoteSystemPrint extends PaperBillPrint {

    public Bitmap Excute(String billGUID,
                         int previewSize,
                         boolean isBoldFont,
                         int height,
                         int footerPrint,
                         int textSize,
                         boolean isBold) {
        try{
            super.isBoldFont = isBoldFont;
            super.previewSize = previewSize;
            super.footerPrint = footerPrint;
            // The options go into the inherited fields before drawing, and setBigSize runs before
            // pageWidth and pageHeight are read.
            setBigSize(height,textSize, isBold);
            Bitmap bitmapResult;
            Bitmap bitmap = Bitmap.createBitmap(pageWidth,pageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            int rowCount = drawBill(billGUID,canvas);
            int height2 = drawSpace(canvas, rowCount,height);

            // Keeps only the top height2 pixels. If height2 is zero or taller than the bitmap,
            // createBitmap throws, and the catch returns null.
            bitmapResult = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), height2);

            return bitmapResult;
        } catch (Exception e){
            Global.addError("Acc617", e);
            return null;
        }
    }

    public int drawBill(String billGUID,Canvas canvas){
        try{
            ArbDbCursor cursor = null;
            int startPage = 0;

            // Quotes in billGUID are doubled. String.valueOf turns a null into the text null, so a
            // null GUID matches no row rather than throwing.
            String WhereStr = " where Pos.GUID = '"+ String.valueOf(billGUID).replace("'", "''")+"'";
            String SQLText = " select Pos.NumberDay, Pos.Date, Pos.DateTime from Pos " + WhereStr;
            String NumberDay,Date = "";
            try{
                cursor = Global.con().rawQuery(SQLText);
                cursor.moveToFirst();
                // When no row matches, both strings stay empty, and blank text is drawn.
                if (cursor.isAfterLast()){NumberDay = "";}
                else{
                    NumberDay = ((Global.converNumberDay(cursor.getInt("NumberDay"))));
                    Date = (ArbDbFormat.date(cursor.getDate("Date")) + "       " +
                            ArbDbFormat.time(cursor.getDateTime("DateTime")));
                }
            }finally {if (cursor != null) cursor.close();}

            Rect rectDate = new Rect(0, startPage, canvas.getWidth(), pageRowHeight + startPage);
            rectTextLeft(canvas, rectDate, Date, false);
            startPage = startPage + pageRowHeight;

            Rect d = new Rect(0, startPage, canvas.getWidth(),pageRowHeight*4+startPage);
            // The day number is centred in a box four rows tall.
            rectTextCenter(canvas, d,NumberDay ,ArbDbClass.TitleStyle.None,true,4);

            startPage = startPage + 4*pageRowHeight;
            // For example, with pageRowHeight 40 the result is 40 + 160 + 20 = 220.
            startPage = (int)(startPage + (pageRowHeight * 0.5));

            return startPage;
        } catch (Exception e){
            Global.addError("Acc062", e);
            return 0;
        }
    }


}
