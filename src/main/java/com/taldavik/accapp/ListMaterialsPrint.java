/*
 * Renders a five-column materials list into page bitmaps for printing or preview. Excute first
 * sets the inherited drawing state (font, preview size, row height, page size), because drawHeader
 * and rectItem rely on it. It then draws the header through drawHeader, one row of column titles,
 * and each row of details through rectItem, starting a new bitmap whenever the next row would
 * reach the bottom margin. When right-to-left language is set, the columns are walked in reverse,
 * so column 0 lands at the right edge. Array slots after the last drawn page stay null.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbStyleActivity;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbprintgeneral.ArbPrinterConst;

public class ListMaterialsPrint extends GeneralPrint {
    public String title = "Report";
    public String date = "Date";
    public ListMaterialsAdapter details;

    /**
     * Each column gets pageWidth / countCol pixels using integer division, so leftover pixels stay
     * blank at the far edge; a 1000-pixel page gives five 200-pixel columns.
     */
    private final int countCol = 5;

    /**
     * The row comes before the column in getTextCol, the reverse of this method's own parameter
     * order.
     */
    public void rectItem(Canvas canvas, Rect rect, int numCol, int numRow) {
        rectItemReport(canvas, rect, details.getTextCol(numRow, numCol), Color.WHITE, Color.BLACK);
    }

    public Bitmap[] Excute(ArbStyleActivity activity, int previewSize, boolean isBoldFont, int bigSize, boolean isBigSize) {
        try {
            this.isBoldFont = isBoldFont;
            this.previewSize = previewSize;
            this.pageRowHeight = 45;

            ArbDbPrinterGlobal.TPrinter printer = Global.printerGlobal.getPrinter(Setting.printerReportsDef);
            // In this mode the A4 height value becomes the width and the height is fixed, giving a
            // page wider than it is tall.
            if (Setting.isPrintReportIncidentally) {
                this.pageWidth = ArbPrinterConst.pageHeightA4();
                this.pageHeight = 1190;  //* A4 نسبت
            } else {
                this.pageWidth = ArbPrinterConst.pageWidthA4();
                this.pageHeight = 1684;  //* A4 نسبت
            }

            // General printers draw fixed A4 pages. Other printers take their sizing from
            // setBigSize and carry the printer footer, and they use one tall page of
            // numReportPages times 1684 pixels, which is cropped to its used height at the end.
            if (printer.company == ArbPrinterClass.PrinterCompany.General) {
                this.isPrintBillA4 = true;
                isBigSize = false;
            } else {
                setBigSize(printer.sizePage, bigSize, isBigSize);
                isBigSize = true;
                this.footerPrint = printer.footer;
                this.pageHeight = (int) (Setting.numReportPages * 1684);  //* A4 نسبت
            }

            // countPage indexes the bitmap currently being drawn.
            Bitmap[] drawBmp = new Bitmap[40];
            int countPage = 0;
            drawBmp[countPage] = Bitmap.createBitmap(this.pageWidth, this.pageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(drawBmp[countPage]);
            int pageWidth = canvas.getWidth();
            canvas.drawColor(Color.WHITE);

            // On A4 the header starts one row down, leaving a top margin. The titles go one row
            // below the point where the header ends.
            int headerHeight = this.drawHeader(canvas, this.isPrintBillA4 ? this.pageRowHeight : 0);
            int counter1 = headerHeight + this.pageRowHeight;

            int cut = 0;
            if (Setting.isUseRightLang) {
                for (int col = countCol - 1; col >= 0; col--) {
                    int cursor = pageWidth / countCol;
                    rectTitle(canvas, new Rect(cut, counter1, cut + cursor, counter1 + this.pageRowHeight), details.getTextTitle(col), false, isBigSize);
                    cut += cursor;
                }
            } else {
                for (int col = 0; col < countCol; col++) {
                    int cursor = pageWidth / countCol;
                    rectTitle(canvas, new Rect(cut, counter1, cut + cursor, counter1 + this.pageRowHeight), details.getTextTitle(col), false, isBigSize);
                    cut += cursor;
                }
            }

            for (int row = 0; row < details.rowCount; row++) {
                counter1 += this.pageRowHeight;

                // A break happens once the row's top is within two rows plus getSpaceHeight() of
                // the bottom: with a page height of 1684 and a row height of 45, that is at
                // counter1 >= 1594 minus the space height. The titles are not redrawn on the new
                // page, and its rows start at (int)(45 * 1.5) = 67.
                if (counter1 >= (this.pageHeight - (this.pageRowHeight * 2 + getSpaceHeight()))) {
                    if (isBigSize) drawSpace(canvas, counter1 + this.pageRowHeight, printer.sizePage);
                    countPage++;
                    drawBmp[countPage] = Bitmap.createBitmap(this.pageWidth, this.pageHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(drawBmp[countPage]);
                    canvas.drawColor(Color.WHITE);

                    counter1 = (int) (0 + this.pageRowHeight * 1.5);
                }

                cut = 0;
                if (Setting.isUseRightLang) {
                    for (int col = countCol - 1; col >= 0; col--) {
                        int cursor = pageWidth / countCol;
                        // A null column array leaves its slot blank, so later columns stay under
                        // their headers.
                        if (details.rows[col] == null) { cut += cursor; continue; }
                        rectItem(canvas, new Rect(cut, counter1, cut + cursor, counter1 + this.pageRowHeight), col, row);
                        cut += cursor;
                    }
                } else {
                    for (int col = 0; col < countCol; col++) {
                        int cursor = pageWidth / countCol;
                        if (details.rows[col] == null) { cut += cursor; continue; }
                        rectItem(canvas, new Rect(cut, counter1, cut + cursor, counter1 + this.pageRowHeight), col, row);
                        cut += cursor;
                    }
                }
            }

            // This moves past the last row. For big-size printers, drawSpace adds its trailing
            // block and returns the new bottom, and only the last bitmap is cropped to that
            // height.
            counter1 += this.pageRowHeight;
            if (isBigSize) {
                counter1 = drawSpace(canvas, counter1, printer.sizePage);
                drawBmp[countPage] = Bitmap.createBitmap(drawBmp[countPage], 0, 0, drawBmp[countPage].getWidth(), counter1);
            }
            return drawBmp;
        } catch (Exception ex) {
            // Any failure during layout makes the whole call return null instead of a partial set
            // of pages.
            Global.addError("Acc1052", ex);
            return null;
        }
    }

    /**
     * The title is centered over two rows at scale 2, then half a row is skipped before the date
     * line. With y = 45 and a row height of 45, the date sits at (int)(45 + 112.5) = 157 and the
     * method returns 202. On error it returns 0, and rendering then starts at the top of the page.
     */
    public int drawHeader(Canvas canvas, int y) {
        try {
            int counter1 = y;
            rectTextCenter(canvas, new Rect(0, counter1, canvas.getWidth(), counter1 + this.pageRowHeight * 2), title, ArbDbClass.TitleStyle.None, false, 2f, true, false, false);
            counter1 = (int) (counter1 + this.pageRowHeight * 2.5);

            if (Setting.isUseRightLang)
                rectTextRight(canvas, new Rect(0, counter1, canvas.getWidth(), counter1 + this.pageRowHeight), " " + date, false, true);
            else
                rectTextLeft(canvas, new Rect(0, counter1, canvas.getWidth(), counter1 + this.pageRowHeight), " " + date, false, true);

            counter1 += this.pageRowHeight;
            return counter1;
        } catch (Exception ex) {
            Global.addError("Acc456", ex);
            return 0;
        }

    }
}
