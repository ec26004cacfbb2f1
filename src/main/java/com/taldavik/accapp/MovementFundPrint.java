/*
 * Renders a fund-movement report into a bitmap. Excute copies the print options into inherited
 * fields, sizes a white page from the adapter's row count, then calls drawHeading, drawFund,
 * drawDetails, drawTotal and the bottom sections in that order. Each section takes the current y
 * and returns the y below what it drew. drawDetails must run before drawTotal, because it fills
 * the shared totalNet field that drawTotal prints. The finished bitmap is cropped to the last y
 * reached.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass.StyleType;
import com.dalvevex.arbdatabase.ArbDbClass.TitleStyle;
import com.dalvevex.arbdatabase.ArbDbFormat;

public class MovementFundPrint extends PaperBillPrint
{
    /**
     * Net of all detail rows, credit minus debit; reset and rebuilt by each drawDetails call and
     * read only by drawTotal.
     */
    private double totalNet=0;
    /**
     * Returns the cropped page, or null if any step throws, after logging the error.
     */
    public Bitmap Excute(MovementFundAdapter adapter,String tiHeader,int previewSize,
                         boolean isBoldFont,boolean isLatinName,int pageSize,
                         int footerPrint,final int pageWidthCm,boolean allowBigWidth)
    {try
    {
        setBigSize(pageSize,pageWidthCm,allowBigWidth);
        this.isBoldFont=isBoldFont;
        this.previewSize=previewSize;
        this.isLatinName=isLatinName;
        this.footerPrint=footerPrint;

        setPageHeight(adapter.rowCount);

        Bitmap bitmap=Bitmap.createBitmap(pageWidth,pageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int lastY=0;

        lastY=drawHeading(canvas,lastY);
        lastY=drawFund(tiHeader,canvas,lastY);
        lastY=drawDetails(canvas,adapter,lastY);
        lastY=drawTotal(canvas,lastY);

        int y = drawInformationBottom(canvas,lastY);
        y = drawSpace(canvas,y,pageSize);

        // Crop the bitmap to the height actually drawn
        bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),y);

        return bitmap;
    }catch (Exception e){Global.addError("Acc1026",e);return null;}}

    // tiHeader holds "name;date;account;" separated by semicolons
    public int drawFund(String tiHeader,Canvas canvas,int y)
    {try
    {
        // Each field is read up to the next semicolon, so all three need a closing ';'. With
        // 'Main;d1;Cash;' the fields become 'MAIN', 'D1' and 'CASH'. If a semicolon is missing,
        // indexOf gives -1, substring throws, and the catch returns y without advancing.
        int firstN=tiHeader.indexOf(";");
        String tiName=tiHeader.substring(0,firstN).trim().toUpperCase();
        String bil=tiHeader.substring(firstN+1,tiHeader.length());

        firstN=bil.indexOf(";");
        String tiBilDate=bil.substring(0,firstN).trim().toUpperCase();
        bil=bil.substring(firstN+1,bil.length());

        firstN=bil.indexOf(";");
        String tiAccount=bil.substring(0,firstN).trim().toUpperCase();

        // Right-to-left layouts put the account in the left half and the date in the right half,
        // both right-aligned; otherwise the date comes first on the left. An empty account leaves
        // its half blank.
        if(isUseRightLang())
        {
            rectTextCenter(canvas,new Rect(0,y,canvas.getWidth(),y+getPageRowHeightBig()),tiName,TitleStyle.None,false,2);
            y=y+getPageRowHeightBig();

            if(!tiAccount.equals(""))
                rectTextRight(canvas,new Rect(0,y,canvas.getWidth()/2,y+pageRowHeight),getLangName(R.string.account)+": "+tiAccount,false);
            rectTextRight(canvas,new Rect(canvas.getWidth()/2,y,canvas.getWidth(),y+pageRowHeight),getLangName(R.string.acc_date)+": "+tiBilDate,false);
        }
        else
        {
            rectTextCenter(canvas,new Rect(0,y,canvas.getWidth(),y+getPageRowHeightBig()),tiName,TitleStyle.None,false,2);
            y=y+getPageRowHeightBig();

            rectTextLeft(canvas,new Rect(0,y,canvas.getWidth()/2,y+pageRowHeight),getLangName(R.string.acc_date)+": "+tiBilDate,false);
            if(!tiAccount.equals(""))
                rectTextLeft(canvas,new Rect(canvas.getWidth()/2,y,canvas.getWidth(),y+pageRowHeight),getLangName(R.string.account)+": "+tiAccount,false);
        }

    }catch (Exception e){Global.addError("Acc057",e);return y;}
        return y+pageRowHeight;}


    public int drawTotal(Canvas canvas,int y)
    {try
    {
        String tiTotal=ArbDbFormat.price(totalNet);

        if(isUseRightLang())
            rectTextCenter(canvas,new Rect(0,y,canvas.getWidth(),y+getPageRowHeightBig()),getLangName(R.string.net)+": "+tiTotal,TitleStyle.None,true,2,false,false,false);
        else
            rectTextCenter(canvas,new Rect(0,y,canvas.getWidth(),y+getPageRowHeightBig()),getLangName(R.string.net)+": "+tiTotal,TitleStyle.None,true,2,false,false,false);
        y=y+getPageRowHeightBig();
    }catch (Exception e){Global.addError("Acc410",e);return y;}
    return y;}


    public int drawDetails(Canvas canvas,MovementFundAdapter adapter,int y)
    {try
    {
        // Reset so that drawing the page again does not add onto a previous total.
        totalNet=0;

        // Any row with notes turns on the notes column for the header and for every row, so the
        // columns stay aligned.
        boolean existNotes = false;
        for (int i = 0; i< adapter.rowCount; i++)
        {
            if(!adapter.rows[i].notes.equals(""))
            {
                existNotes = true;
            }
        }

        TitleStyle tiStyle= TitleStyle.None;
        // The header row is shaded grey only on A4 output with Style1 or Style3.
        if(isPrintBillA4&&(styleType== StyleType.Style1||styleType== StyleType.Style3))
            tiStyle= TitleStyle.Grey;

        drawDetails(canvas,y,tiStyle,true
                ,getLangName(R.string.acc_name),getLangName(R.string.debit),getLangName(R.string.credit),getLangName(R.string.notes),existNotes);


        y=y+ pageRowHeight;

        for(int i = 0; i< adapter.rowCount; i++)
        {
            String tiItem= adapter.rows[i].accName;
            double tiDebit= adapter.rows[i].debit;
            double tiCredit= adapter.rows[i].credit;
            String tiNotes= adapter.rows[i].notes;

            // Net adds credit and subtracts debit per row: rows (debit 100, credit 0) and (debit
            // 0, credit 250) give a net of 150.
            totalNet=totalNet+(tiCredit-tiDebit);

            drawDetails(canvas,y,TitleStyle.None,true
                    ,tiItem, tiDebit, tiCredit, tiNotes,existNotes);
            y=y+pageRowHeight;
        }

    }catch (Exception e){Global.addError("Acc412",e);return y;}
        // An extra row of space is left below the last detail row, before the total.
        return y+pageRowHeight;}
}
