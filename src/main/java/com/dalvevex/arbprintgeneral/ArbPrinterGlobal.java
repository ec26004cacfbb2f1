/*
 * Sends bitmaps to Android's print framework as one-page PDF jobs, and prepares bitmaps as
 * A4-sized pages. printBitmap(String, Bitmap) builds a PrintDocumentAdapter: onLayout stores the
 * attributes the framework picks, then onWrite draws the bitmap onto a PrintedPdfDocument page,
 * scaled by the mode captured at call time and centered. The Uri overload first decodes a
 * downsampled bitmap through loadConstrainedBitmap, which runs loadBitmap twice, once for bounds
 * and once for pixels. printPageA4 cuts a tall bitmap into strips with printerGlobalA4, pads each
 * strip with bitmapA4 and submits one job per strip per copy.
 */
package com.dalvevex.arbprintgeneral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ArbPrinterGlobal {
    final Context mContext;
    private static final String LOG_TAG = "PrintHelperKitkat";

    /**
     * The color mode for a black &amp; white print.
     */
    public static final int COLOR_MODE_MONOCHROME = 1;

    /**
     * Cap on the longest side of a bitmap loaded from a Uri; loadConstrainedBitmap halves the
     * decode size until the longest side is at or below it.
     */
    private static final int MAX_PRINT_SIZE = 3500;

    public static final int COLOR_MODE_COLOR = 2;
    public static final int SCALE_MODE_FIT = 1;
    public static final int SCALE_MODE_FILL = 2;

    /**
     * Read once at the start of each printBitmap call, so a later change does not affect a job
     * already handed to the framework.
     */
    int mScaleMode = SCALE_MODE_FILL;
    int mColorMode = COLOR_MODE_COLOR;

    public ArbPrinterGlobal(Context context) {
        mContext = context;
    }

    public void setScaleMode(int scaleMode) {
        mScaleMode = scaleMode;
    }

    public int getScaleMode() {
        return mScaleMode;
    }

    public void setColorMode(int colorMode) {
        mColorMode = colorMode;
    }

    public int getColorMode() {
        return mColorMode;
    }

    public void printBitmap(final String jobName, final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // Copied into a final local because the adapter callbacks run later and must see the mode
        // in effect when the job was submitted.
        final int fittingMode = mScaleMode;

        PrintManager printManager = (PrintManager) mContext
                .getSystemService(Context.PRINT_SERVICE);

        PrintAttributes.MediaSize mediaSize = PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;

        // Only a strictly wider bitmap gets landscape media; a square bitmap stays portrait.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            mediaSize = PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE;
        }

        PrintAttributes attr = new PrintAttributes.Builder()
                .setMediaSize(mediaSize).setColorMode(COLOR_MODE_COLOR).build();

        PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter() {
            private PrintAttributes mAttributes;

            @Override
            public void onLayout(PrintAttributes oldPrintAttributes,
                                 PrintAttributes newPrintAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback layoutResultCallback, Bundle bundle) {
                // onWrite builds its PrintedPdfDocument from these attributes, so it relies on the
                // framework calling onLayout before onWrite.
                mAttributes = newPrintAttributes;
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(
                        jobName).setContentType(
                        PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build();

                // On the first layout oldPrintAttributes can be null, and equals(null) is false,
                // so the layout is reported as changed and a write follows.
                boolean changed = !newPrintAttributes.equals(oldPrintAttributes);

                layoutResultCallback.onLayoutFinished(info, changed);
            }

            @Override
            public void onWrite(PageRange[] pageRanges,
                                ParcelFileDescriptor parcelFileDescriptor,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback writeResultCallback) {
                PrintedPdfDocument pdfDocument = new PrintedPdfDocument(
                        mContext, mAttributes);

                try {
                    PdfDocument.Page page = pdfDocument.startPage(1);
                    // The page's content area inside the margins; the scale and centering below
                    // are computed against its width and height.
                    RectF contentRect = new RectF(page.getInfo().getContentRect());

                    Matrix matrix = new Matrix();

                    // Compute the scale.
                    float scale = contentRect.width() / bitmap.getWidth();

                    // Fill covers the whole content area, fit keeps the whole bitmap visible.
                    if (fittingMode == SCALE_MODE_FILL) {
                        // Example: content 500x700 and bitmap 1000x1000 give a width ratio of 0.5
                        // and a height ratio of 0.7; fill takes 0.7 (700x700, overflowing the
                        // width), fit takes 0.5 (500x500, all visible).
                        scale = Math.max(scale, contentRect.height() / bitmap.getHeight());
                    } else {
                        scale = Math.min(scale, contentRect.height() / bitmap.getHeight());
                    }

                    matrix.postScale(scale, scale);

                    // Center the content.
                    final float translateX = (contentRect.width() - bitmap.getWidth()
                            * scale) / 2;
                    // Continuing the example, fill gives translateX = (500 - 700) / 2 = -100 and
                    // translateY = 0, while fit gives translateX = 0 and translateY = (700 - 500)
                    // / 2 = 100.
                    final float translateY = (contentRect.height() - bitmap.getHeight()
                            * scale) / 2;
                    // postTranslate is applied after postScale, so the offsets are in page units
                    // and do not get multiplied by the scale.
                    matrix.postTranslate(translateX, translateY);

                    // Draw the bitmap.
                    Canvas canvas = page.getCanvas();
                    canvas.drawBitmap(bitmap, matrix, null);

                    // The page has to be finished before writeTo, or it would be left out of the
                    // written PDF.
                    pdfDocument.finishPage(page);

                    try {
                        pdfDocument.writeTo(new FileOutputStream(
                                parcelFileDescriptor.getFileDescriptor()));
                    } catch (IOException ioe) {
                        Log.e(LOG_TAG, "Error writing printed content", ioe);
                        // Returning here still runs the finally block, so the document and
                        // descriptor are closed on the failure path too.
                        writeResultCallback.onWriteFailed(null);
                        return;
                    }

                    // The document always has one page, so all pages are reported as written
                    // whatever ranges were requested.
                    writeResultCallback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
                } finally {
                    pdfDocument.close();
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException ioe) {
                            /* Ignore */
                        }
                    }
                }
            }
        };
        // attr is only the initial suggestion; if the user changes settings in the print dialog,
        // onLayout runs again with the new attributes.
        printManager.print(jobName, printDocumentAdapter, attr);
    }

    public void printBitmap(String jobName, Uri imageFile) throws FileNotFoundException {
        // A FileNotFoundException from opening the Uri passes through; an image that cannot be
        // decoded yields null, and printBitmap then returns without starting a job.
        printBitmap(jobName, loadConstrainedBitmap(imageFile, MAX_PRINT_SIZE));
    }

    private Bitmap loadConstrainedBitmap(Uri uri, int maxSideLength) throws java.io.FileNotFoundException {
        if (maxSideLength <= 0 || uri == null || mContext == null) {
            throw new IllegalArgumentException("bad argument to getScaledBitmap");
        }
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds the decoder fills outWidth and outHeight but returns
        // no pixels, so the result of loadBitmap is ignored.
        bmpFactoryOptions.inJustDecodeBounds = true;

        loadBitmap(uri, bmpFactoryOptions);

        int heightOrig = bmpFactoryOptions.outHeight;
        int widthOrig = bmpFactoryOptions.outWidth;

        // The decoder leaves the size negative when it cannot read the image, which ends the load
        // here with null.
        if (widthOrig <= 0 || heightOrig <= 0) {
            return null;
        }

        // Determine how much to scale down the image

        int maxLeng = Math.max(widthOrig, heightOrig);

        int scaleFactor = 1;

        // Example with maxSideLength 3500: a 5000x3000 image gives maxLeng 2500 and scaleFactor 2
        // after one pass; an 8000-pixel side takes two passes and gets scaleFactor 4.
        while (maxLeng > maxSideLength) {
            maxLeng >>>= 1;
            scaleFactor <<= 1;
        }

        // Rejects a sample factor that would shrink the shorter side below one pixel, e.g. an
        // 8000x2 image with factor 4 gives 2 / 4 = 0.
        if (scaleFactor <= 0 || Math.min(widthOrig, heightOrig) / scaleFactor <= 0) {
            return null;
        }

        // Decode the bitmap with inSampleSize set
        bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inMutable = true;
        // Second pass decodes real pixels at 1/scaleFactor of each side; scaleFactor is always a
        // power of two, which the decoder supports directly.
        bmpFactoryOptions.inSampleSize = scaleFactor;

        return loadBitmap(uri, bmpFactoryOptions);
    }

    /**
     * Opens the Uri through the content resolver and decodes it with the given options; the stream
     * is closed in finally, and a failure to close is only logged.
     */
    private Bitmap loadBitmap(Uri uri, BitmapFactory.Options o) throws FileNotFoundException {
        if (uri == null || mContext == null) {
            throw new IllegalArgumentException("bad argument to loadBitmap");
        }
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = mContext.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, o);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException t) {
                    Log.w(LOG_TAG, "close fail ", t);
                }
            }
        }
        return bitmap;
    }

    /**
     * Pads the bitmap to the portrait A4 canvas and submits a single job; any exception is caught
     * inside, so none reaches the caller.
     */
    public void printPageThermal(String name_doc, Bitmap bmp,  int numberCopy) throws Exception{
        try {
            Bitmap pdfA4 = bitmapA4(bmp,false);
            printBitmap(name_doc,pdfA4);
        } catch (Exception exception) {
        }
    }
    /**
     * Example: three strips and numberCopy 2 give six jobs named name_doc_0, _1, _2 twice over; a
     * null from printerGlobalA4 throws on length and ends in the catch, so nothing prints.
     */
    public void printPageA4(String name_doc, Bitmap bmp,  int numberCopy) throws Exception{
        try {
            Bitmap[] pdfA4 = printerGlobalA4(bmp);
            for (int k = 0; k < numberCopy; k++) {
                for (int l = 0; l < pdfA4.length; l++) {
                    printBitmap(name_doc + "_" + Integer.toString(l), bitmapA4(pdfA4[l],false));
                }
            }
            for (int l = 0; l < pdfA4.length; l++) {}
        } catch (Exception exception) {
        }
    }

    public static Bitmap bitmapA4(Bitmap orgImage, boolean PrintLandScape) {
        // Landscape needs both the flag and a wider-than-tall image; with PrintLandScape false the
        // portrait canvas is always used.
        if (orgImage.getWidth() > orgImage.getHeight() && PrintLandScape){
            return bitmapLandscapeA4(orgImage);
        }else {
            return bitmapPortraitA4(orgImage);
        }
    }

    public static Bitmap bitmapPortraitA4(Bitmap orgImage) {
        try {
            int newSizeImage_WidthA4 = 1190;
            int newSizeImage_HeightA4 = 1684;
            // An image already at the canvas size is returned as the same instance, not a copy.
            if (orgImage.getWidth() == newSizeImage_WidthA4 && orgImage.getHeight() == newSizeImage_HeightA4) {
                return orgImage;
            } else {
                int newSizeImage_Width = newSizeImage_WidthA4;
                int newSizeImage_Height = newSizeImage_HeightA4;

                Bitmap newbmpImage = Bitmap.createBitmap(newSizeImage_Width, newSizeImage_Height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(newbmpImage);
                canvas.drawColor(Color.WHITE);
                Rect src = new Rect(0, 0, orgImage.getWidth(), orgImage.getHeight());
                Rect dest = new Rect(src);
                // The image is drawn at its own size, top-aligned and horizontally centered; e.g.
                // a 576-wide image gets left = (1190 - 576) / 2 = 307, and rows below 1684 fall
                // outside the canvas.
                dest.left = (newSizeImage_Width - src.width()) / 2;
                dest.right = dest.left + src.width();
                dest.top = 0;
                dest.bottom = orgImage.getHeight();
                canvas.drawBitmap(orgImage, src, dest, null);
                return newbmpImage;
            }
        } catch (Exception ex) {
            // On any Exception the caller gets the original, unpadded bitmap.
            return orgImage;
        }
    }

    public static Bitmap bitmapLandscapeA4(Bitmap orgImage) {
        try {
            int newSizeImage_WidthA4 = 1684;
            int newSizeImage_HeightA4 = 1190;
            if (orgImage.getWidth() == newSizeImage_WidthA4 && orgImage.getHeight() == newSizeImage_HeightA4) {
                return orgImage;
            } else {
                int newSizeImage_Width = newSizeImage_WidthA4;
                int newSizeImage_Height = newSizeImage_HeightA4;

                Bitmap newbmpImage = Bitmap.createBitmap(newSizeImage_Width, newSizeImage_Height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(newbmpImage);
                canvas.drawColor(Color.WHITE);
                Rect src = new Rect(0, 0, orgImage.getWidth(), orgImage.getHeight());
                Rect dest = new Rect(src);
                // Same centering on the wider canvas: a 576-wide image gets left = (1684 - 576) /
                // 2 = 554.
                dest.left = (newSizeImage_Width - src.width()) / 2;
                dest.right = dest.left + src.width();
                dest.top = 0;
                dest.bottom = orgImage.getHeight();
                canvas.drawBitmap(orgImage, src, dest, null);
                return newbmpImage;
            }
        } catch (Exception ex) {
            return orgImage;
        }
    }

    /**
     * Splits a bitmap into full-width strips at most 1684 pixels high; returns null for a null or
     * recycled bitmap or when creating a strip throws.
     */
    public static Bitmap[] printerGlobalA4(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        try {
            if (bitmap.isRecycled()) {
                return null;
            }
            if (1684 < bitmap.getHeight()) {
                // Ceiling division: a height of 4000 gives 4000 / 1684 = 2, and 2 * 1684 = 3368 <
                // 4000 bumps it to 3 pages.
                int countPageGlobalColor = bitmap.getHeight() / 1684;
                if (countPageGlobalColor * 1684 < bitmap.getHeight()) {
                    countPageGlobalColor++;
                }
                Bitmap[] pageGlobalColor = new Bitmap[countPageGlobalColor];
                boolean remove = true;
                int y = 0, d = -1;
                // Slice the bitmap into A4-high pages; the last one takes the remainder.
                while (remove) {
                    int pageHeight = 1684;
                    // For height 4000 the loop takes strips at y = 0 and 1684, then at y = 3368
                    // the test holds and the last strip is 632 high; with >= an exact multiple
                    // such as 3368 ends on a full strip instead of an empty one.
                    if ((y + 1684) >= bitmap.getHeight()) {
                        pageHeight = bitmap.getHeight() - y;
                        remove = false;
                    }
                    d++;
                    pageGlobalColor[d] = Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), pageHeight);
                    y += 1684;
                }
                return pageGlobalColor;
            } else {
                try {
                    // A bitmap no taller than one page comes back as a one-element array.
                    return new Bitmap[]{Bitmap.createBitmap(bitmap)};
                } catch (Exception ex) {
                    return null;
                }
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
