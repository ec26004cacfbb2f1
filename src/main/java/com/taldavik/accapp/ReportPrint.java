/*
 * Renders a tabular report from the PreviewAdapter in `details` onto page-sized bitmaps, either
 * returning them for preview or printing or writing them to a PDF when the row count is large.
 * Excute drives the whole run: it picks page size and mode, draws the heading, title block and
 * column titles, then loops over rows, starting a new page when the next row would reach the
 * bottom margin. Totals follow the last row, and in bitmap mode each page finally gets a date and
 * "page/count" footer. Callers must set `details`, and optionally title, date, currency, total and
 * totalCount, before calling Excute.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbPDF;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbprintgeneral.ArbPrinterConst;
import com.dalvevex.arbprintgeneral.ArbPrinterGlobal;
import com.dalvevex.arbstandard.ArbFile;

import java.util.Arrays;

public class ReportPrint extends GeneralPrint {
	public String title;
	public String date;
	public String currency;
	public PreviewAdapter details;
	public String total[];
	public int totalCount;
	public String titleMain;

	/**
	 * Defaults: placeholder title and date text, no currency line, no totals, and room for up to
	 * ten total cells.
	 */
	public ReportPrint() {
		super();
		title = "Report";
		date = "Date";
		currency = "";
		total = new String[10];
		totalCount = 0;
		titleMain = "";
	}

	/**
	 * Draws one cell, where i is the column and row the data row. Colours from the adapter are
	 * used only when colour printing is on. A stored value equal to white is ignored, so a white
	 * text colour still prints black.
	 */
	public void rectItem(Canvas canvas, Rect destRect, int i, int row) {
		int background = Color.WHITE;
		int color = Color.BLACK;
		if (Setting.isPrintReportColor) {
			if (details.background[row] != Color.WHITE)
				background = details.background[row];
			if (details.color[row] != Color.WHITE)
				color = details.color[row];
		}
		rectItemReport(canvas, destRect, details.Row[i][row], background, color);
	}

	/**
	 * Returns one bitmap per page, with unused trailing slots left null, or null in PDF mode or on
	 * any exception.
	 */
	public Bitmap[] Excute(ArbDbStyleActivity act, int previewSize,
			boolean isBoldFont) {
		try {
			this.isBoldFont = isBoldFont;
			this.previewSize = previewSize;
			pageRowHeight = 45;

			ArbDbPrinterGlobal.TPrinter printer = Global.printerGlobal
					.getPrinter(Setting.printerReportsDef);
			// PDF mode is chosen by row count alone: rows beyond pageHeightA4()*30/45. For
			// example, a page height of 900 would allow 600 rows.
			boolean isPDF = details.rowCount > ((ArbPrinterConst.pageHeightA4() * 30) / pageRowHeight) ? true
					: false;
			// The incidental setting swaps in landscape-like dimensions, using the A4 height as
			// the width.
			if (Setting.isPrintReportIncidentally) {
				pageWidth = ArbPrinterConst.pageHeightA4();
				pageHeight = 1190;
			} else {
				pageWidth = ArbPrinterConst.pageWidthA4();
				pageHeight = 1684;
			}

			boolean isBig = false;
			// Printer-specific sizing applies only to bitmap output on a non-general printer. The
			// page then grows to Setting.numReportPages A4 heights and is trimmed at the end.
			if ((isPDF == false)
					&& (printer.company != ArbPrinterClass.PrinterCompany.General)) {
				setBigSize(printer.sizePage, 0, false);
				footerPrint = printer.footer;
				pageHeight = (int) (Setting.numReportPages * 1684.0);
				isBig = true;
			} else {
				isPrintBillA4 = true;
			}
			ArbDbPDF pdf = null;
			Bitmap[] Bitmaps = null;
			if (isPDF) {
				// In PDF mode a single bitmap is reused: each full page is added to the PDF and
				// then cleared to white.
				pdf = new ArbDbPDF(act, Const.defPath(), titleMain);
			} else {
				// Bitmap mode starts with room for 40 pages, counting from index 0, and grows as needed.
				Bitmaps = new Bitmap[40];
			}

			Bitmap bitmap = null;
			Canvas canvas = null;
			if (isPDF) {
				Global.addMes("isPDF:00");
				bitmap = Bitmap.createBitmap(pageWidth, pageHeight,
						Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			} else {
				Bitmaps[0] = Bitmap.createBitmap(pageWidth, pageHeight,
						Bitmap.Config.ARGB_8888);
				canvas = new Canvas(Bitmaps[0]);
			}
			// Sums the relative sizes of visible columns so each unit maps to canvas pixels. For
			// example, sizes 2, 1 and 1 on an 800 px canvas give oneSize 200 and widths 400, 200
			// and 200.
			double size1 = 0;
			for (int i = 0; i < details.Row.length; i++) {
				if ((details.colReport[i].size1 > 0)
						&& details.colReport[i].isView)
					size1 = size1 + details.colReport[i].size1;
			}
			double oneSize = (double) canvas.getWidth() / size1;

			canvas.drawColor(Color.WHITE);
			int height = 0;
			if (Setting.isShowInfoReport)
				height = height + drawHeading(canvas, height);
			else if (isPrintBillA4)
				height = height + pageRowHeight;

			height = drawHeader(canvas, height);

			height = height + pageRowHeight;

			int x = 0;
			if (Setting.isUseRightLang == false) {
				for (int i = 0; i < details.Row.length; i++) {
					if ((details.colReport[i].size1 > 0)
							&& details.colReport[i].isView) {
						int width = (int) (oneSize * details.colReport[i].size1);
						// Builds the title view's id name from the column index, padded to two
						// digits: column 3 gives "text03" and column 12 gives "text12". A column
						// with no matching view gets no title and does not advance x.
						String tag = "text";
						if (i <= 9)
							tag = tag + "0";
						tag = tag + Integer.toString(i);
						int iddef = ArbFile.getLayoutID(details.act, tag);
						if (iddef != 0) {
							TextView txtThis = (TextView) details.act.findViewById(iddef);
							String s1 = txtThis.getText().toString();
							rectTitle(canvas, new Rect(x, height, x + width,
									height + pageRowHeight), s1, false, isBig);
							x = x + width;
						}
					}
				}
			} else {
				// Right-to-left layout walks the columns backwards but still fills x from the left
				// edge.
				for (int i = details.Row.length - 1; i >= 0; i--) {
					if ((details.colReport[i].size1 > 0)
							&& details.colReport[i].isView) {
						int width = (int) (oneSize * details.colReport[i].size1);

						String tag = "text";
						if (i <= 9)
							tag = tag + "0";
						tag = tag + Integer.toString(i);
						int iddef = ArbFile.getLayoutID(details.act, tag);
						if (iddef != 0) {
							TextView txtThis = (TextView) details.act.findViewById(iddef);
							String s1 = txtThis.getText().toString();
							rectTitle(canvas, new Rect(x, height, x + width,
									height + pageRowHeight), s1, false, isBig);
							x = x + width;
						}
					}
				}
			}
			int numPage = 0;
			for (int j = 0; j < details.rowCount; j++) {
				height = height + pageRowHeight;
				// A page break happens when the row would start within two rows plus the space
				// height of the bottom. With pageHeight 1684 and no extra space, that is at 1594
				// or beyond.
				if (height >= (pageHeight - (pageRowHeight * 2 + getSpaceHeight()))) {
					if (isBig)
						height = drawSpace(canvas, height + pageRowHeight,
								printer.sizePage);

					numPage++;
					if (isPDF)
						pdf.addDocument(ArbPrinterGlobal.bitmapA4(bitmap, true));
					else {
						// Doubles the page array when full, for example from 40 to 80 slots.
						if (numPage >= Bitmaps.length)
							Bitmaps = Arrays.copyOf(Bitmaps, Bitmaps.length * 2);
						Bitmaps[numPage] = Bitmap.createBitmap(pageWidth,
								pageHeight, Bitmap.Config.ARGB_8888);
						canvas = new Canvas(Bitmaps[numPage]);
					}
					canvas.drawColor(Color.WHITE);
					// The new page starts 1.5 rows down, (int)67.5 = 67 px with 45 px rows, and
					// the same row is then drawn there.
					height = 0 + (int) (pageRowHeight * 1.5);
				}

				x = 0;
				if (Setting.isUseRightLang == false) {
					for (int i = 0; i < details.Row.length; i++) {
						if ((details.colReport[i].size1 > 0)
								&& details.colReport[i].isView) {
							int width = (int) (oneSize * details.colReport[i].size1);
							// A null cell is not drawn, but x still advances, so the later cells
							// stay under their titles.
							if (details.Row[i][j] != null) {
								rectItem(canvas, new Rect(x, height, x + width,
										height + pageRowHeight), i, j);
							}
							x = x + width;
						}
					}
				} else {
					for (int i = details.Row.length - 1; i >= 0; i--) {
						if ((details.colReport[i].size1 > 0)
								&& details.colReport[i].isView) {
							int width = (int) (oneSize * details.colReport[i].size1);

							// As with left-to-right, a null cell is skipped, but its width still
							// shifts x.
							if (details.Row[i][j] != null) {
								rectItem(canvas, new Rect(x, height, x + width,
										height + pageRowHeight), i, j);
							}
							x = x + width;
						}
					}
				}
			}
			height = height + pageRowHeight;
			height = drawTotal(canvas, height, pageRowHeight, isBig);
			// Crops the last tall page to the height that drawSpace reports, so the footer below
			// lands at the real bottom.
			if (isBig) {
				int heightReal = drawSpace(canvas, height, printer.sizePage);
				Bitmaps[numPage] = Bitmap.createBitmap(Bitmaps[numPage], 0, 0,
						Bitmaps[numPage].getWidth(), heightReal);
			}
			if (isPDF) {
				Global.addMes("isPDF:01");
				pdf.addDocument(ArbPrinterGlobal.bitmapA4(bitmap, true));
				Global.freeBitmap(bitmap);
				pdf.close(false);
				return null;
			} else {
				// Each page gets a footer one row above its bottom edge. The count comes from
				// numPage, so three pages read "1/3", "2/3" and "3/3".
				for (int j = 0; j < Bitmaps.length; j++) {
					if (Bitmaps[j] != null) {
						Canvas canvas1 = new Canvas(Bitmaps[j]);

						height = Bitmaps[j].getHeight();
						height = height - pageRowHeight
								- getSpaceHeight();
						drawFooter(canvas1, Bitmaps[j].getHeight()
								- pageRowHeight,
								Integer.toString(j + 1) + "/"
										+ Integer.toString(numPage + 1));
					}
				}
				return Bitmaps;
			}
		} catch (Exception e) {
			Global.addError("Acc811", e);
			return null;
		}
	}

	/**
	 * Draws the title across two rows, then advances 2.5 rows. Next come the date and, only when
	 * currency is non-empty, a currency line, aligned by language direction. Returns the y below
	 * the last line, or 0 on failure.
	 */
	public int drawHeader(Canvas canvas, int height) {
		try {
			Rect destRect = new Rect(0, height, canvas.getWidth(), height
					+ (pageRowHeight * 2));
			rectTextCenter(canvas, destRect, title, ArbDbClass.TitleStyle.None, false,
									  2.0f, true, false, false);
			height = height + (int) (pageRowHeight * 2.5);

			if (Setting.isUseRightLang) {
				destRect = new Rect(0, height, canvas.getWidth(), height
						+ pageRowHeight);
				rectTextRight(canvas, destRect, " " + date, false, true);
			} else {
				destRect = new Rect(0, height, canvas.getWidth(), height
						+ pageRowHeight);
				rectTextLeft(canvas, destRect, " " + date, false, true);
			}

			if (currency.equals("") == false) {
				height = height + pageRowHeight;
				if (Setting.isUseRightLang) {
					destRect = new Rect(0, height, canvas.getWidth(), height
							+ pageRowHeight);
					rectTextRight(canvas, destRect, " " + currency, false,
							true);
				} else {
					destRect = new Rect(0, height, canvas.getWidth(), height
							+ pageRowHeight);
					rectTextLeft(canvas, destRect, " " + currency, false, true);
				}
			}

			height = height + pageRowHeight;
			return height;
		} catch (Exception e) {
			Global.addError("Acc456", e);
			return 0;
		}
	}

	/**
	 * Leaves one blank row, then splits the width evenly into totalCount cells. For example, 800
	 * px and 3 totals give 266 px each, with 2 px left over. With no totals it returns just one
	 * row further down.
	 */
	public int drawTotal(Canvas canvas, int height, int rowHeight,
			boolean isBig) {
		try {
			if (totalCount == 0)
				return (height + rowHeight);
			int width = canvas.getWidth() / totalCount;
			int x = 0;
			height = height + rowHeight;

			if (Setting.isUseRightLang == false) {
				for (int i = 0; i < totalCount; i++) {
					rectTitle(canvas, new Rect(x, height, x + width, height
							+ rowHeight), total[i], true, isBig);
					x = x + width;
				}
			} else {
				for (int i = totalCount - 1; i >= 0; i--) {
					rectTitle(canvas, new Rect(x, height, x + width, height
							+ rowHeight), total[i], true, isBig);
					x = x + width;
				}
			}
			return (height + rowHeight);
		} catch (Exception e) {
			Global.addError("Acc457", e);
			return (height);
		}
	}

	/**
	 * Puts the first ten characters of the current date in the left half and the page label s in
	 * the right half, then returns the y one row lower.
	 */
	public int drawFooter(Canvas canvas, int height, String s) {
		try {
			Rect destRect = new Rect(0, height, canvas.getWidth() / 2, height
					+ pageRowHeight);
			rectTextLeft(canvas, destRect, Global.getDateNow().substring(0, 10),
					false, false);
			destRect = new Rect(canvas.getWidth() / 2, height,
					canvas.getWidth(), height + pageRowHeight);
			rectTextRight(canvas, destRect, s, false, false);

			height = height + pageRowHeight;
			return height;
		} catch (Exception e) {
			Global.addError("Acc456", e);
			return (height);
		}
	}
}
