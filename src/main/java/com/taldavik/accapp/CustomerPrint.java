/*
 * Draws a small fixed-size label bitmap: a white background, an optional square logo at the right
 * edge, a centered main title and an optional subtitle below it. Excute sets the inherited page
 * geometry that drawLogo and rectTextCenter read. It draws the logo first because the logo's left
 * edge limits the width left for the text.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSdcard;

public class CustomerPrint extends PaperBillPrint {

    public Bitmap Excute(String mainTitle, String subTitle, String mainImageGUID)
    {
        try
        {
            isBoldFont = true;

            // The label is always 128 by 40 pixels, whatever text is passed.
            pageWidth = 128;
            pageHeight = 40;
            // Without a subtitle the main title fills the full 40-pixel height; with one, each row
            // gets 20.
            if(subTitle.equals(""))
            {
                pageRowHeight = 40;
            }
            else
            {
                pageRowHeight = 20;
            }

            Bitmap myBitmap;
            myBitmap = Bitmap.createBitmap(
                    pageWidth, //Width
                    pageHeight, //Height
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(myBitmap);
            canvas.drawColor(Color.WHITE);

            int pX = 0;
            int pY = 0;

            // Text spans the full width unless a logo is drawn; then it is centered in 0..x. For
            // example, a 40-pixel logo leaves 0..88.
            int pW = canvas.getWidth();
            int pH = 0;

            // Draw Logo
            if(!mainImageGUID.equals(Global.nullGUID))
                pW = drawLogo(canvas, pY, mainImageGUID);

            // Draw Main Title
            pH = pageRowHeight + pY;
            rectTextCenter(canvas, new Rect(pX, pY, pW, pH), mainTitle, ArbDbClass.TitleStyle.None, false, false);

            // Draw Sub Title
            pY = pH;
            // The subtitle row starts at the main title's bottom edge, so with a subtitle the two
            // rows occupy 0..20 and 20..40.
            if(!subTitle.equals(""))
            {
                pH = pageRowHeight + pY;
                rectTextCenter(canvas, new Rect(pX, pY, pW, pH), subTitle, ArbDbClass.TitleStyle.None, false, false);
            }

            return myBitmap;
        }
        catch(Exception ex)
        {
            // On failure the error is logged and null is returned, so callers must handle a
            // missing bitmap.
            Global.addError("Acc606", ex);
            return null;
        }
    }

    public int drawLogo(Canvas canvas, int startY, String guid)
    {
        // The full width is returned unless a logo is actually drawn, so a missing image leaves
        // the text area unchanged.
        int x = canvas.getWidth();
        try
        {
            Bitmap bitmap = ArbDbSdcard.loadImageSystem(guid);

            if(bitmap == null)
                return x;

            // The logo is scaled into a pageHeight square at the right edge: with a width of 128
            // it occupies x 88..128.
            int h = pageHeight;
            int w = pageHeight;
            x = canvas.getWidth() - w;

            canvas.drawBitmap(bitmap, null, new Rect(x, startY, canvas.getWidth(), startY + h), null);
        }
        catch(Exception ex)
        {
            Global.addError("Acc099", ex);
        }
        return x;
    }
}
