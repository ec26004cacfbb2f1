/*
 * Shows a rendered report as a full-screen preview dialog from which the user can print it, save
 * it as a PDF or share that PDF. The static execute method opens one preview per requested copy.
 * Each constructor call turns its input into the reportBmp page array, wires the toolbar
 * listeners, shows the dialog and then calls reload to add one ImageView per page. Printing, PDF
 * export and the dismiss handler all read that shared array, and dismissing frees every page and
 * nulls it. printerCompany decides throughout whether pages are formatted with
 * ArbPrinterGlobal.bitmapA4 or used as they are.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbPDF;
import com.dalvevex.arbdatabase.ArbDbProcessorActivity;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbprintgeneral.ArbPrinterGlobal;

public class GeneralPreview
{
    private ArbDbStyleActivity act;
    private String titleMain = "";
    /**
     * Page bitmaps owned by this preview; they are freed and the field is set to null when the
     * dialog is dismissed.
     */
    private Bitmap[] reportBmp;
    private boolean isReportPrint = false;
    /**
     * Guard that stops reload from starting again while a fill is in progress.
     */
    private boolean isReload = false;
    private Dialog dialog;
    private String printerGUID;
    private boolean isPageMainA4;
    private ArbPrinterClass.PrinterCompany printerCompany;

    private GeneralPreview(ArbDbStyleActivity act, String printerGUID, Bitmap bitmap, Bitmap[] reportBmp, boolean isReportPrint, String TitleMain, boolean isPageMainA4)
    {
        try
        {
            Global.addMes("GeneralPreview");

            this.act = act;
            this.titleMain = TitleMain;
            // Report-style formatting applies only when the caller asks for it and the global
            // setting also allows it.
            this.isReportPrint = isReportPrint && Setting.isPrintReportIncidentally;
            this.reportBmp = reportBmp;
            this.printerGUID = printerGUID;
            this.isPageMainA4 = isPageMainA4;
            // An A4 main page always uses the General path, whatever company is configured for
            // printerGUID.
            if(isPageMainA4)
                printerCompany = ArbPrinterClass.PrinterCompany.General;
            else
                printerCompany = Global.printerGlobal.getPrinterCompany(printerGUID);

            dialog = new Dialog(this.act, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.preview);

            Global.setLayoutLang(dialog, R.id.layout_main);

            Global.setColorLayout(null, dialog, R.id.layout_main, true);

            TextView textTitle = dialog.findViewById(R.id.textTitle);
            textTitle.setText(TitleMain);
            textTitle.setOnClickListener(new clear_mes_click());
            textTitle.setOnLongClickListener(new processor_click());

            final ImageView menu = dialog.findViewById(R.id.imageMenu);
            menu.setOnClickListener(new menu_click());

            final ImageView print = dialog.findViewById(R.id.imagePrint);
            print.setOnClickListener(new print_click());

            final ImageView share = dialog.findViewById(R.id.imageShare);
            share.setOnClickListener(new share_click());

            final ImageView pdf = dialog.findViewById(R.id.imagePdf);
            pdf.setOnClickListener(new pdf_click());

            // A single bitmap, when given, replaces the reportBmp argument: it is either split
            // into A4 pages or wrapped as the only page.
            if(bitmap != null)
            {
                if(printerCompany == ArbPrinterClass.PrinterCompany.General)
                {
                    this.reportBmp = ArbPrinterGlobal.printerGlobalA4(bitmap);
                    if(this.reportBmp != null)
                    {
                        // The source bitmap is freed only after a successful split; if
                        // printerGlobalA4 returns null, reportBmp stays null and the preview shows
                        // no pages.
                        Global.freeBitmap(bitmap);
                    }
                }
                else
                {
                    this.reportBmp = new Bitmap[1];
                    // The page is a copy, so later freeing reportBmp on dismiss releases the copy
                    // and not the caller's bitmap.
                    this.reportBmp[0] = Bitmap.createBitmap(bitmap);
                }
            }

            // Dismissing by any route (menu button, back, touch outside) releases every page
            // bitmap through freeReport.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    freeReport();
                }
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // reload runs after setContentView and show, because it looks up layoutPreview inside
            // the dialog's content.
            reload();
        }
        catch (Exception Ex)
        {
            Global.addError("Acc875", Ex);
        }
    }

    /**
     * Opens cnt separate previews of the same bitmap, each with its own pixel copy. For example,
     * cnt 3 and title "Invoice" give dialogs titled "Invoice: 1", "Invoice: 2" and "Invoice: 3".
     */
    public static void execute(ArbDbStyleActivity act, String printerGUID, Bitmap bitmap, Bitmap[] reportBmp, boolean isReportPrint, int cnt, String titleMain, boolean isPageMainA4)
    {
        try
        {
            // A null title throws here and is caught below, so no preview opens.
            if(titleMain.equals(""))
                titleMain = Global.getLang(R.string.preview);

            Global.addMes("GeneralPreview count: " + Integer.toString(cnt));
            // With a non-null bitmap and a cnt of 0 or less, the loop below runs no times, the
            // bitmap is freed and nothing is shown.
            if(cnt == 1 || bitmap == null) new GeneralPreview(act, printerGUID, bitmap, reportBmp, isReportPrint, titleMain, isPageMainA4);
            else
            {
                for(int i = 0; i < cnt; i++)
                {
                    // Each preview needs its own bitmap, because each one frees its pages when its
                    // dialog is dismissed.
                    Bitmap copybitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                    Canvas canvas = new Canvas(copybitmap);
                    canvas.drawBitmap(bitmap, rect, rect, null);

                    new GeneralPreview(act, printerGUID, copybitmap, reportBmp, isReportPrint, titleMain + ": " + Integer.toString(i + 1), isPageMainA4);
                }

                // The original is freed only after all copies have been drawn from it.
                Global.freeBitmap(bitmap);
            }
        }
        catch (Exception Ex)
        {
            Global.addError("Acc874", Ex);
        }
    }

    private void reload()
    {
        if(isReload) return;

        isReload = true;
        // The progress dialog is created on the calling thread before the worker starts.
        final ProgressDialog progressDialog = android.app.ProgressDialog.show(act, "", Global.getLang(R.string.print_please_wait), true);
        // The worker only posts the page-building work to the UI thread. Its finally block cancels
        // the progress dialog once that work is posted, which may be before the pages are added.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    act.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                if(reportBmp != null)
                                {
                                    LinearLayout layout = dialog.findViewById(R.id.layoutPreview);

                                    for(int i = 0; i < reportBmp.length; i++)
                                    {
                                        if(reportBmp[i] != null)
                                        {
                                            ImageView imageView = new ImageView(dialog.getContext());
                                            // General pages are A4-formatted at display time; the
                                            // stored bitmaps remain unformatted.
                                            if(printerCompany == ArbPrinterClass.PrinterCompany.General)
                                                imageView.setImageBitmap(ArbPrinterGlobal.bitmapA4(reportBmp[i], isReportPrint));
                                            else
                                                imageView.setImageBitmap(reportBmp[i]);

                                            imageView.setPadding(0, 5, 0, 5);
                                            layout.addView(imageView);
                                        }
                                    }
                                }

                                // The flag is cleared only on success; after an exception it stays
                                // true and later reload calls return at once.
                                isReload = false;
                            }
                            catch (Exception e)
                            {
                                Global.addError("Acc358", e);
                            }
                        }
                    });
                }
                catch (Exception Ex)
                {
                    Global.addError("Acc358", Ex);
                }
                finally
                {
                    progressDialog.cancel();
                }
            }
        }.start();
    }

    /**
     * Entries are nulled as they are freed and the array itself is then nulled, so a second call
     * does nothing.
     */
    private void freeReport()
    {
        try
        {
            if(reportBmp != null)
            {
                for(int i = 0; i < reportBmp.length; i++)
                {
                    if(reportBmp[i] != null)
                    {
                        Global.freeBitmap(reportBmp[i]);
                        reportBmp[i] = null;
                    }
                }

                reportBmp = null;
            }
        }
        catch (Exception Ex)
        {
            Global.addError("Acc339", Ex);
        }
    }

    private class menu_click implements View.OnClickListener
    {
        public void onClick(View v)
        {
            try
            {
                // Dismissing here also triggers freeReport through the dismiss listener.
                dialog.dismiss();
            }
            catch (Exception Ex)
            {
                Global.addError("Acc339", Ex);
            }
        }
    }

    private class print_click implements View.OnClickListener
    {
        public void onClick(View v)
        {
            try
            {
                // After dismissal reportBmp is null; the resulting exception is caught and logged.
                if(printerCompany == ArbPrinterClass.PrinterCompany.General)
                {
                    // General pages are sent from last to first, each formatted to A4 just before
                    // printing. Other printers get the raw pages from first to last.
                    for(int i = reportBmp.length - 1; i >= 0; i--)
                    {
                        if(reportBmp[i] != null)
                        {
                            Bitmap bitmap = ArbPrinterGlobal.bitmapA4(reportBmp[i], isReportPrint);

                            Global.printerGlobal.printReport(act, bitmap, printerGUID, isPageMainA4);
                        }
                    }
                }
                else
                {
                    for(int i = 0; i < reportBmp.length; i++)
                    {
                        if(reportBmp[i] != null)
                        {
                            Global.addMes("printBitmapNew0000");
                            Global.printerGlobal.printReport(act, reportBmp[i], printerGUID, isPageMainA4);
                        }
                    }
                }
            }
            catch (Exception Ex)
            {
                Global.addError("Acc360", Ex);
            }
        }
    }

    private class share_click implements View.OnClickListener
    {
        public void onClick(View v)
        {
            try
            {
                createDocument(true);
            }
            catch (Exception e)
            {
                Global.addError("Acc359", e);
            }
        }
    }

    private class pdf_click implements View.OnClickListener
    {
        public void onClick(View v)
        {
            createDocument(false);
        }
    }

    /**
     * Builds the PDF on a worker thread. share is passed unchanged to pdf.close, so it is the only
     * difference between the share button and the PDF button.
     */
    private void createDocument(boolean share)
    {
        // Returns without any dialog when there are no pages or the external-storage write check
        // fails.
        if(reportBmp == null) return;

        if(!ArbDbSdcard.isCheckWriteExternal(act, act.getLang(R.string.export_failed))) return;

        final ProgressDialog progressDialog = android.app.ProgressDialog.show(act, "", Global.getLang(R.string.print_please_wait), true);
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The document is created under Const.defPath() and named from the preview
                    // title.
                    ArbDbPDF pdf = new ArbDbPDF(act, Const.defPath(), titleMain);

                    for(int i = 0; i < reportBmp.length; i++)
                    {
                        if(reportBmp[i] != null)
                        {
                            // Tall images are split into centered 1190x1684 pages
                            if(printerCompany != ArbPrinterClass.PrinterCompany.General && reportBmp[i].getHeight() > 1684)
                            {
                                // Worked example: a page 576 wide and 4000 tall gives left = (1190
                                // - 576) / 2 = 307 and slices at top 0, 1684 and 3368 with heights
                                // 1684, 1684 and 632, so three PDF pages.
                                Bitmap bmp = reportBmp[i];

                                // A page wider than 1190 gives a negative left, so its edges are
                                // clipped on both sides instead of scaled.
                                int left = (1190 - bmp.getWidth()) / 2;

                                for(int top = 0; top < bmp.getHeight();)
                                {
                                    int height;
                                    // Only the last slice can be shorter than a page; the space
                                    // below it stays white from drawColor.
                                    if((bmp.getHeight() - top) < 1684) height = bmp.getHeight() - top;
                                    else height = 1684;

                                    Bitmap copybitmap = Bitmap.createBitmap(1190, 1684, Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(copybitmap);
                                    canvas.drawColor(Color.WHITE);
                                    // The source and destination rectangles have the same size, so
                                    // the slice is copied 1:1 without scaling.
                                    Rect rectDest = new Rect(left, 0, left + bmp.getWidth(), height);
                                    Rect rectSrc = new Rect(0, top, bmp.getWidth(), top + height);
                                    canvas.drawBitmap(bmp, rectSrc, rectDest, null);

                                    pdf.addDocument(ArbPrinterGlobal.bitmapA4(copybitmap, isReportPrint));

                                    // Each slice is freed right after addDocument returns, so at
                                    // most one slice bitmap exists at a time.
                                    Global.freeBitmap(copybitmap);

                                    top += height;
                                }
                            }
                            else
                                pdf.addDocument(ArbPrinterGlobal.bitmapA4(reportBmp[i], isReportPrint));
                        }
                    }

                    sleep(100);
                    pdf.close(share);
                }
                catch (Exception e)
                {
                    Global.addError("Acc359", e);
                }
                finally
                {
                    // The progress dialog is dismissed whether or not an exception is thrown.
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    public class clear_mes_click implements View.OnClickListener
    {
        public void onClick(View v)
        {
            // A tap on the title clears the processor messages.
            ArbDbProcessorActivity.clearMes();
        }
    }

    public class processor_click implements View.OnLongClickListener
    {
        public boolean onLongClick(View v)
        {
            act.showProcessorMes();

            // Returning true consumes the long press, so the title's click listener does not also
            // fire.
            return true;
        }
    }
}
