/*
 * Lays out and draws printed bills on an Android Canvas. It sizes the page from a printer index,
 * loads the current branch's header details from the Branchs table, and draws bordered cells whose
 * text is centered, left- or right-aligned, and can be shrunk or split over two lines. It adds a
 * header (logo plus company and branch lines) and a footer gap, then crops or rearranges the
 * finished bitmap. Every drawing method reads the layout fields (pageWidth, pageRowHeight,
 * isPrintBillA4, isBoldFont, isLatinName), so setBigSize is expected to run first. Most layout
 * methods return the next y position so callers can chain them down the page.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbprintgeneral.ArbPrinterConst;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * The class holds no canvas of its own: each draw call receives the Canvas and Rect to use, and
 * page geometry lives in the public fields below, which callers may also set directly.
 */
public class GeneralPrint {
    /**
     * Static cache of the branch whose header data was last loaded. reloadInfoBranchs compares its
     * guid with the wanted branch and skips the query when they match, so every GeneralPrint
     * instance sees the same branch details.
     */
    public static ArbDbClass.BranchsInfo branchInfo = new ArbDbClass.BranchsInfo();
    public ArbDbClass.StyleType styleType = ArbDbClass.StyleType.Style1;
    private final String codeLine = "\n";
    /**
     * Page width in pixels. setBigSize replaces it by printer index or with the A4 width, and
     * drawLine compares it against 500 and 570.
     */
    public int pageWidth = 500;
    public int pageHeight = 10000;
    /**
     * Height of one printed row in pixels. Nearly every layout height derives from it (logo 3 or 4
     * rows, header text two thirds of a row, footer rows), and setBigSize recomputes it from
     * pageWidth.
     */
    public int pageRowHeight = 50;
    /**
     * Base for getFontSize, which adds 10, so the default 5 gives 15 px text.
     */
    public int previewSize = 5;
    public final float fontSize = 0.4f;
    /**
     * Set by setBigSize for index -1 or an A4 request. It turns on grey cells in rectBorder, makes
     * drawSpace and drawLine do nothing, places logo and info side by side in drawHeading, and
     * lets getPrintFinal build a full-height A4 page.
     */
    public boolean isPrintBillA4 = false;
    public int footerPrint = 3; // Line count that need to leave in the bottom page.
    public boolean isPrintNotesBill = false;
    public boolean isPrintUnityBill = false;
    /**
     * When true, getBorder returns 2 instead of 1, and the cell-text methods switch to a bold
     * typeface.
     */
    public boolean isBoldFont = false;
    /**
     * Also picks the printer-language strings in getLangName and can flip the text direction in
     * isUseRightLang.
     */
    public boolean isLatinName; // Selection column calc Name or LatinName.
    public boolean isPos = false;

    // Name of company in header print.

    /**
     * Name of company in header print.
     */
    public String getCompanyName() {
        // Starts from the configured company name. The loaded branch name replaces it only when
        // the branch-name option is on and the name is non-empty.
        String res = Setting.companyName;
        if ((Setting.isUseBranchNamePrint) && (!branchInfo.Name.equals(""))) {
            res = branchInfo.Name;
        }
        return res;
    }

    // Set big size letters.

    /**
     * Set big size letters.
     *
     * @param pageIndex  Size page
     * @param styleIndex The index style of print.
     * @param isA4       Print in size A4.
     */
    public void setBigSize(int pageIndex, int styleIndex, boolean isA4) {
        try {
            // The settings-based note and unit flags are read first, so the A4 branch below can
            // force both to true afterwards.
            isPrintNotesBill = Setting.isPrintNotesBill;
            isPrintUnityBill = Setting.isPrintUnityBill;

            // Index -1 or the isA4 flag selects A4. Any other index outside 0..9 leaves pageWidth
            // at its current value.
            if ((pageIndex == -1) || (isA4)) {
                isPrintBillA4 = true;
            } else {
                if (pageIndex == 0) {
                    pageWidth = 384;
                } else if (pageIndex == 1) {
                    pageWidth = 385;
                } else if (pageIndex == 2) {
                    pageWidth = 500;
                } else if (pageIndex == 3) {
                    pageWidth = 535;
                } else if (pageIndex == 4) {
                    pageWidth = 575;
                } else if (pageIndex == 5) {
                    pageWidth = 600;
                } else if (pageIndex == 6) {
                    pageWidth = 625;
                } else if (pageIndex == 7) {
                    pageWidth = 650;
                } else if (pageIndex == 8) {
                    pageWidth = 675;
                } else if (pageIndex == 9) {
                    pageWidth = 700;
                }
            }
            // Row height is a tenth of the width, except for index 1, which uses a seventh. Index
            // 2 gives 500/10 = 50, index 0 gives 384/10 = 38 (integer division), and index 1 gives
            // 385/7 = 55.
            if (pageIndex != 1) {
                pageRowHeight = pageWidth / 10;
            } else {
                pageRowHeight = pageWidth / 7;
            }
            // A4 overrides the values just computed: the width comes from ArbPrinterConst, rows
            // are fixed at 45 px, and the notes and unit flags are set to true whatever the
            // settings say.
            if (isPrintBillA4) {
                pageWidth = ArbPrinterConst.pageWidthA4();
                pageRowHeight = 45;
                isPrintNotesBill = true;
                isPrintUnityBill = true;
            }
            // styleIndex 1, 2 and 3 map to Style2, Style3 and Style4. Any other value leaves
            // styleType unchanged, which is Style1 on a new instance.
            if (styleIndex == 1) {
                styleType = ArbDbClass.StyleType.Style2;
            } else if (styleIndex == 2) {
                styleType = ArbDbClass.StyleType.Style3;
            } else if (styleIndex == 3) {
                styleType = ArbDbClass.StyleType.Style4;
            }
        } catch (Exception ex) {
            Global.addError("Acc354", ex);
        }
        // Runs after the try block even when sizing failed, so branch header data is checked on
        // every setBigSize call, subject to the guid cache in reloadInfoBranchs.
        reloadInfoBranchs();
    }

    // Get name from Printer Lang if isLatinName = true
    // else get name from Lang.

    /**
     * Get name from Printer Lang if isLatinName = true
     * else get name from Lang.
     *
     * @param index String resource id.
     */
    public String getLangName(int index) {
        // With Latin names the label comes from the printer's language strings; otherwise it comes
        // from the user's.
        if (isLatinName) {
            return Global.getLangPrinter(index);
        } else {
            return Global.getLang(index);
        }
    }

    /**
     * Get Field Name Database.
     */
    public String getFieldName() {
        // Returns the column name used in SQL for display names. isLatinName swaps which database
        // column counts as the primary name.
        if (isLatinName) {
            return Global.getFieldLatinName();
        } else {
            return Global.getFieldName();
        }
    }

    /**
     * Get Field LatinName Database.
     */
    public String getFieldLatinName() {
        // Mirror of getFieldName: it returns whichever of the two columns getFieldName does not,
        // so the pair never returns the same column.
        if (!isLatinName) {
            return Global.getFieldLatinName();
        } else {
            return Global.getFieldName();
        }
    }

    // Get information branchs into variable.

    /**
     * Get information branchs into variable.
     */
    public void reloadInfoBranchs() {
        ArbDbCursor data = null;
        String col_name;
        String branchGUID;
        // The user's customized branch GUID is used unless it equals the all-zero GUID, in which
        // case the default branch from Setting is used. Either way, if branchInfo already holds
        // that guid, the method returns without querying.
        if (!ArbDbUser.customize.branchGUID.equals("00000000-0000-0000-0000-000000000000")) {
            if (ArbDbUser.customize.branchGUID.equals(branchInfo.guid)) {
                return;
            }
            branchGUID = ArbDbUser.customize.branchGUID;
        } else {
            if (Setting.branchDef.equals(branchInfo.guid)) {
                return;
            }
            branchGUID = Setting.branchDef;
        }
        // The cache is replaced and tagged with the guid before querying. If no row is found or
        // the query throws, branchInfo keeps the fields of a fresh BranchsInfo, and because its
        // guid now matches, later calls do not query again for that branch.
        branchInfo = new ArbDbClass.BranchsInfo();
        branchInfo.guid = branchGUID;
        try {
            col_name = getFieldName();
            String txt_data = "";

            // The name column is chosen through getFieldName and aliased to Name, so the reads
            // below do not depend on the language.
            txt_data += "select " + col_name + " as Name, Address, Phone, Mobile, Email, CompanyInfo, PrintInfo ";
            txt_data += "from Branchs ";
            txt_data += "where GUID = '" + branchGUID + "'";

            data = Global.conSync().rawQuery(txt_data);
            // moveToFirst followed by isAfterLast detects an empty result. The finally block still
            // closes the cursor on this early return.
            data.moveToFirst();
            if (data.isAfterLast()) {
                return;
            } else {
                branchInfo.CompanyInfo = data.getStr("CompanyInfo");
                branchInfo.PrintInfo = data.getStr("PrintInfo");
                branchInfo.Name = data.getStr("Name");

                String bName = data.getStr("Name");
                String address = data.getStr("Address");
                String phone = data.getStr("Phone");
                String mobile = data.getStr("Mobile");
                String email = data.getStr("Email");

                // Builds a fallback header from the contact fields. Each non-empty field goes on
                // its own line with a label from getLangName, and the branch name is put in front
                // only if at least one field was present. For example, address "Main St" and phone
                // "123", with no mobile or email, give the branch name, then "Main St", then the
                // localized phone label with ": 123", separated by newlines.
                String info_text = "";
                if (!address.equals("")) info_text = address;
                if (!phone.equals("")) {
                    if (!info_text.equals("")) info_text += "\n";
                    info_text += getLangName(R.string.phone) + ": " + phone;
                }
                if (!mobile.equals("")) {
                    if (!info_text.equals("")) info_text += "\n";
                    info_text += getLangName(R.string.mobile) + ": " + mobile;
                }
                if (!email.equals("")) {
                    if (!info_text.equals("")) info_text += "\n";
                    info_text += getLangName(R.string.email) + ": " + email;
                }

                if (!info_text.equals("")) {
                    info_text = bName + "\n" + info_text;
                }
                // The built text is used only when the branch row has no CompanyInfo of its own; a
                // stored CompanyInfo is never overwritten.
                if (branchInfo.CompanyInfo.equals("")) {
                    branchInfo.CompanyInfo = info_text;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc606", ex);
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ex) {
                    Global.addError("Acc606", ex);
                }
            }
        }
    }

    /*=============================================================*/
    /*                      Objects Print                          */
    /*=============================================================*/

    // Get Font for print (DEFAULT, or fonts/print_ar* / fonts/print_en* by user language).

    /**
     * Get Font for print (DEFAULT, or fonts/print_ar* / fonts/print_en* by user language).
     */
    public Typeface getPrintFont() {
        // Index 0 selects the system default typeface. Otherwise the asset file number equals
        // Setting.indexPrintFont, and the ar set is chosen when the user language index is 1; for
        // example, index 2 with language 1 loads fonts/print_ar2.ttf. Each call loads the font
        // from assets again.
        if (Setting.indexPrintFont == 0) {
            return (Typeface.DEFAULT);
        } else {
            if (Setting.indexLangUser == 1) {
                return Typeface.createFromAsset(Global.act.getAssets(), "fonts/print_ar" + Integer.toString(Setting.indexPrintFont) + ".ttf");
            } else {
                return Typeface.createFromAsset(Global.act.getAssets(), "fonts/print_en" + Integer.toString(Setting.indexPrintFont) + ".ttf");
            }
        }
    }

    /**
     * Get Font size for print.
     */
    public int getFontSize() {
        return (previewSize + 10);
    }

    /**
     * Get border size for print (1 ; 2)
     */
    public int getBorder() {
        return isBoldFont ? 2 : 1;
    }

    /**
     * return integer determine the height of item..
     */
    public int getPageRowHeightLatin() {
        // One and a half rows, truncated: 50 gives 75, and 45 (A4) gives 67.
        return ((int) (pageRowHeight * 1.5));
    }

    // Return size of item small

    /**
     * Return size of item small
     */
    public int getPageRowHeightDisk() {
        // Half a row with integer division: 45 gives 22.
        return (pageRowHeight / 2);
    }

    /*=============================================================*/
    /*                    Methods Print Draw                       */
    /*=============================================================*/

    // Function receive rect of title and add data to it...

    /**
     * Function receive rect of title and add data to it...
     */
    public void rectTitle(Canvas canvas, Rect rect, String data, boolean isGrey, boolean isBlade) {
        try {
            // Draws a filled title cell: first a black rectangle, then the same rect shrunk by one
            // pixel in the fill color, leaving a one-pixel black frame. Paint's default fill style
            // is what makes drawRect fill here.
            Paint paint = new Paint();
            float titleFontSize;

            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(10);

            canvas.drawRect(rect, paint);

            if (isBlade) {
                paint.setColor(Color.BLACK);
            } else if (isGrey) {
                paint.setColor(0xFFEEEEEE);
            } else {
                paint.setColor(0xFF7788AA);
            }
            paint.setStrokeWidth(10); // Select Width.
            // rect.set changes the caller's Rect, so after this call it is one pixel smaller on
            // each side. The text below is centered in the shrunk rect.
            rect.set(rect.left + 1, // Left
                    rect.top + 1, // Top
                    rect.right - 1, // Right
                    rect.bottom - 1); // Bottom.
            canvas.drawRect(rect, paint);

            paint.setTypeface(getPrintFont());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getFontSize());
            // The text color contrasts with the fill: white on black or blue-grey, black on light
            // grey.
            if (isBlade) {
                paint.setColor(Color.WHITE);
            } else if (isGrey) {
                paint.setColor(Color.BLACK);
            } else {
                paint.setColor(Color.WHITE);
            }

            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            // The baseline sits 0.4 of the text height below the rect's center, which puts the
            // glyphs roughly in the middle. For a rect from 100 to 150 (center 125) and text 10 px
            // tall, the baseline is at 129.
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            if (bounds.width() <= rect.width()) {
                canvas.drawText(data, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
            } else {
                int res_index = -1;
                // Looks for the first space at or after one third of the string, so the first line
                // is not too short. For "Total amount due" (16 chars) the search starts at index
                // 5, which is a space, giving "Total" and " amount due". A string with no space in
                // that range keeps res_index at -1.
                for (int index = data.length() / 3; index < data.length(); index++) {
                    String temp_lett = data.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                // When a split point exists, the font drops to base/1.35 (15 becomes about 11.1).
                // The text is split into two half-height lines only if it still does not fit at
                // that size; otherwise it is drawn whole on one line at the smaller size.
                if (res_index != -1) {
                    titleFontSize = getFontSize();
                    titleFontSize = (float) (titleFontSize / 1.35);
                    paint.setTextSize(titleFontSize);
                    bounds = new Rect();
                    paint.getTextBounds(data, 0, data.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = data.substring(0, res_index);
                        // The second part keeps the leading space, and centering includes it.
                        String str2 = data.substring(res_index, data.length());

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        // text_y for each half is computed from the full string's bounds, so both
                        // lines use the same offset from the center of their half.
                        text_y = rectTop.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str1, (rectTop.left + ((rectTop.right - rectTop.left) / 2)), text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str2, (rectBottom.left + ((rectBottom.right - rectBottom.left) / 2)), text_y, paint);
                    } else {
                        canvas.drawText(data, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
                    }
                } else {
                    // With no space to split at, the text is only reduced to base/1.2 (15 becomes
                    // 12.5) and drawn centered, so it may still overflow the rect.
                    titleFontSize = getFontSize();
                    titleFontSize = (float) (titleFontSize / 1.2);
                    paint.setTextSize(titleFontSize);
                    canvas.drawText(data, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc151", ex);
        }
    }

    /**
     * Function receive rect of bill report and add cell it.
     */
    public void rectItemReport(Canvas canvas, Rect rect, String arValue, int alignType, int fontColor) {
        // Chooses a report cell's alignment from settings: centering overrides language direction,
        // and otherwise right-to-left languages get right alignment. alignType is passed through
        // to whichever method is chosen.
        if (Setting.isReportCenter) {
            rectItemCenter(canvas, rect, arValue, alignType, fontColor);
        } else {
            if (Setting.isUseRightLang) {
                rectItemRight(canvas, rect, arValue, alignType, fontColor);
            } else {
                rectItemLeft(canvas, rect, arValue, alignType, fontColor);
            }
        }
    }

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectItemCenter(Canvas canvas, Rect rect, String arValue, int alignType, int fontColor) {
        try {
            Paint paint = new Paint();
            // Border style None gives either the dashed outline or, with isBorderBold, a solid
            // frame whose inset shrinks rect before the text is measured against it.
            rectBorder(canvas, rect, ArbDbClass.TitleStyle.None);

            paint.setTypeface(getPrintFont());
            paint.setColor(fontColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(getFontSize());
            if (isBoldFont) {
                paint.setTypeface(Typeface.create(getPrintFont(), Typeface.BOLD));
            }
            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(arValue, 0, arValue.length(), bounds);
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(arValue, 0, arValue.length(), bounds);
            if (bounds.width() > rect.width()) {
                int res_index = -1;
                for (int index = arValue.length() / 3; index < arValue.length(); index++) {
                    String temp_lett = arValue.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                if (res_index != -1) {
                    // The size is reset to the base size rather than reduced, so this measurement
                    // matches the first one, and the text is split at the space found above.
                    paint.setTextSize(getFontSize());
                    bounds = new Rect();
                    paint.getTextBounds(arValue, 0, arValue.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = arValue.substring(0, res_index);
                        String str2 = arValue.substring(res_index, arValue.length());

                        bounds = new Rect();
                        paint.getTextBounds(arValue, 0, arValue.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        text_y = rectTop.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str1, (rectTop.left + ((rectTop.right - rectTop.left) / 2)), text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(arValue, 0, arValue.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str2, (rectBottom.left + ((rectBottom.right - rectBottom.left) / 2)), text_y, paint);
                    } else {
                        canvas.drawText(arValue, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
                    }
                } else {
                    paint.setTextSize(getFontSize());
                    canvas.drawText(arValue, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
                }
            } else {
                canvas.drawText(arValue, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
            }
        } catch (Exception ex) {
            Global.addError("Acc152", ex);
        }
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectItemLeft(Canvas canvas, Rect rect, String arValue, int alignType, int fontColor) {
        try {
            Paint paint = new Paint();
            float textFontSize;
            rectBorder(canvas, rect, ArbDbClass.TitleStyle.None);

            paint.setTypeface(getPrintFont());
            paint.setColor(fontColor);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(getFontSize());
            if (isBoldFont) {
                paint.setTypeface(Typeface.create(getPrintFont(), Typeface.BOLD));
            }
            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(arValue, 0, arValue.length(), bounds);
            // The single line starts one pixel inside the left edge; the split lines below start
            // exactly at the left edge.
            float text_x = rect.left + 1;
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(arValue, 0, arValue.length(), bounds);
            if (bounds.width() <= rect.width()) {
                canvas.drawText(arValue, text_x, text_y, paint);
            } else {
                int res_index = -1;
                for (int index = arValue.length() / 3; index < arValue.length(); index++) {
                    String temp_lett = arValue.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                if (res_index != -1) {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.35);
                    paint.setTextSize(textFontSize);
                    bounds = new Rect();
                    paint.getTextBounds(arValue, 0, arValue.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = arValue.substring(0, res_index);
                        String str2 = arValue.substring(res_index, arValue.length());

                        bounds = new Rect();
                        paint.getTextBounds(arValue, 0, arValue.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        text_x = rectTop.left;
                        text_y = rectTop.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str1, text_x, text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(arValue, 0, arValue.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_x = rectBottom.left;
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str2, text_x, text_y, paint);
                    } else {
                        canvas.drawText(arValue, rect.left, text_y, paint);
                    }
                } else {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.2);
                    paint.setTextSize(textFontSize);
                    canvas.drawText(arValue, text_x, text_y, paint);
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc152", ex);
        }
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectItemRight(Canvas canvas, Rect rect, String arValue, int alignType, int fontColor) {
        try {
            Paint paint = new Paint();
            float textFontSize;
            rectBorder(canvas, rect, ArbDbClass.TitleStyle.None);

            paint.setTypeface(getPrintFont());
            paint.setColor(fontColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(getFontSize());
            if (isBoldFont) {
                paint.setTypeface(Typeface.create(getPrintFont(), Typeface.BOLD));
            }
            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(arValue, 0, arValue.length(), bounds);
            // Mirror of rectItemLeft: with right alignment, the x coordinate is where the text
            // ends, one pixel inside the right edge.
            float text_x = rect.right - 1;
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(arValue, 0, arValue.length(), bounds);
            if (bounds.width() <= rect.width()) {
                canvas.drawText(arValue, text_x, text_y, paint);
            } else {
                int res_index = -1;
                for (int index = arValue.length() / 3; index < arValue.length(); index++) {
                    String temp_lett = arValue.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                if (res_index != -1) {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.35);
                    paint.setTextSize(textFontSize);
                    bounds = new Rect();
                    paint.getTextBounds(arValue, 0, arValue.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = arValue.substring(0, res_index);
                        String str2 = arValue.substring(res_index, arValue.length());

                        bounds = new Rect();
                        paint.getTextBounds(arValue, 0, arValue.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        text_x = rectTop.right;
                        text_y = rectTop.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str1, text_x, text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(arValue, 0, arValue.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_x = rectBottom.right;
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str2, text_x, text_y, paint);
                    } else {
                        canvas.drawText(arValue, rect.right, text_y, paint);
                    }
                } else {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.2);
                    paint.setTextSize(textFontSize);
                    canvas.drawText(arValue, text_x, text_y, paint);
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc152", ex);
        }
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectTextCenter(Canvas canvas, Rect rect, String data, ArbDbClass.TitleStyle titleStyle, boolean isPrimaryItem) {
        // These are convenience overloads of the full rectTextCenter further down. They use size
        // factor 1 unless given one, and no wrapping, underline or forced bold unless requested.
        rectTextCenter(canvas, rect, data, titleStyle, isPrimaryItem, 1, false, false, false);
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectTextCenter(Canvas canvas, Rect rect, String data, ArbDbClass.TitleStyle titleStyle, boolean isPrimaryItem, boolean isAutoMax) {
        rectTextCenter(canvas, rect, data, titleStyle, isPrimaryItem, 1, isAutoMax, false, false);
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectTextCenter(Canvas canvas, Rect rect, String data, ArbDbClass.TitleStyle titleStyle, boolean isPrimaryItem, boolean isAutoMax, boolean isUnderLine) {
        rectTextCenter(canvas, rect, data, titleStyle, isPrimaryItem, 1f, isAutoMax, isUnderLine, false);
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectTextCenter(Canvas canvas, Rect rect, String data, ArbDbClass.TitleStyle titleStyle, boolean isPrimaryItem, float sizePara) {
        rectTextCenter(canvas, rect, data, titleStyle, isPrimaryItem, sizePara, false, false, false);
    }

    // Draw Line.

    /**
     * Draw Line.
     */
    public void drawLineBottom(Canvas canvas, Rect rect) {
        // Dashed horizontal line along the rect's bottom edge. Dash and gap are both getBorder()
        // pixels, for example 2 on and 2 off in bold mode.
        Paint paint = new Paint();
        int borderSize = getBorder();

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{borderSize, borderSize}, 0));
        paint.setStrokeWidth(borderSize);
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
    }

    /**
     * Draw Line.
     */
    public void drawLineTop(Canvas canvas, Rect rect) {
        // The same dashed line as drawLineBottom, drawn along the top edge.
        Paint paint = new Paint();
        int borderSize = getBorder();

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{borderSize, borderSize}, 0));
        paint.setStrokeWidth(borderSize);
        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
    }

    /**
     * Draw border of rect.
     */
    public void rectBorder(Canvas canvas, Rect rect, ArbDbClass.TitleStyle paraStyle) {
        Paint paint = new Paint();
        int borderSize = getBorder();

        // Grey style only takes effect on A4: a dark grey fill, then a lighter grey fill inset by
        // the border size, giving a solid grey cell with a darker frame. rectTextCenter pairs this
        // with white text.
        if ((paraStyle == ArbDbClass.TitleStyle.Grey) && (isPrintBillA4)) {
            paint.setColor(0xFFA9A9A9);
            paint.setStrokeWidth(borderSize); // Select Width.
            canvas.drawRect(rect, paint);
            paint.setColor(0xFF808080);
            paint.setStrokeWidth(borderSize); // Select Width.

            rect.set(rect.left + borderSize, // Left
                    rect.top + borderSize, // Top
                    rect.right - borderSize, // Right
                    rect.bottom - borderSize); // Bottom.
            canvas.drawRect(rect, paint);
        } else {
            // Bold borders fill the rect black, then fill it white inset by the border size, which
            // clears anything already drawn inside. In both filled modes the caller's rect shrinks
            // by borderSize on each side.
            if (Setting.isBorderBold) {
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(borderSize); // Select Width.
                canvas.drawRect(rect, paint);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(borderSize); // Select Width.

                rect.set(rect.left + borderSize, // Left
                        rect.top + borderSize, // Top
                        rect.right - borderSize, // Right
                        rect.bottom - borderSize); // Bottom.
                canvas.drawRect(rect, paint);
            } else {
                // Default mode draws the four dashed edges only; the inside is left untouched and
                // rect is not changed.
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(new DashPathEffect(new float[]{borderSize, borderSize}, 0));
                paint.setStrokeWidth(borderSize);
                canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
                canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);

                // Draw line vertical.
                canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
                canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
            }
        }
    }

    // Print Line.

    /**
     * Print Line.
     *
     * @param canvas     Canvas
     * @param yPos       Y Position
     * @param paraHeight End X of the line
     */
    public int drawLineWidth(Canvas canvas, int yPos, int paraHeight) {
        // Draws a dashed line one pixel below yPos, from x 0 to paraHeight, and returns yPos + 2,
        // the height the line takes, so callers can continue below it. The stroke is always 1 px
        // wide; only the dash length follows getBorder.
        Paint paint = new Paint();
        int borderSize = getBorder();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setPathEffect(new DashPathEffect(new float[]{borderSize, borderSize}, 0));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(0, yPos + 1, paraHeight, yPos + 1, paint);

        return (yPos + 2);
    }

    /**
     * Print Line.
     *
     * @param canvas  Canvas
     * @param yPosBig X Position
     * @param yPosTop Y Position Top
     */
    public void drawLineHeight(Canvas canvas, int yPosBig, int yPosTop, int yPosMax) {
        // Draws a dashed vertical line near x = yPosBig, from yPosTop to yPosMax, with a 1 px
        // stroke.
        Paint paint = new Paint();
        int borderSize = getBorder();

        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1);
        paint.setPathEffect(new DashPathEffect(new float[]{borderSize, borderSize}, 0));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(yPosBig, yPosTop, yPosBig + 1, yPosMax, paint);
    }

    // Draw title bill

    /**
     * Draw title bill
     *
     * @param canvas  Canvas
     * @param rect    Rect
     * @param bigText Text Title
     */
    public int drawTypeBill2(Canvas canvas, Rect rect, String bigText) {
        int result;
        // Draws a bill title and returns the height used. A title with a newline after its first
        // character is split there and drawn on two rows, the second one rect height lower, so the
        // result is twice the rect height. The large company font uses factors 1.1 and 1.3, the
        // default 1.5 and 2. Example: rect height 50 with "Invoice\nCopy" returns 100.
        if (Setting.isCompanyFontLargePrint) {
            // pos > 0 means a newline at index 0 is not treated as a split point, and the whole
            // text is drawn on one row.
            int pos = bigText.indexOf("\n");
            if (pos > 0) {
                String header_c1 = bigText.substring(0, pos).trim();
                String header_c2 = bigText.substring(pos + 1);

                Rect rect_c1 = new Rect(rect);
                Rect rect_c2 = new Rect(rect);
                rect_c2.top += rect.height();
                rect_c2.bottom += rect.height();

                rectTextCenter(canvas, rect_c1, header_c1, ArbDbClass.TitleStyle.None, false, (float) 1.1);
                rectTextCenter(canvas, rect_c2, header_c2, ArbDbClass.TitleStyle.None, false, (float) 1.1);
                result = rect.height() * 2;
            } else {
                rectTextCenter(canvas, rect, bigText, ArbDbClass.TitleStyle.None, false, (float) 1.3);
                result = rect.height();
            }
        } else {
            int pos = bigText.indexOf("\n");
            if (pos > 0) {
                String header_c1 = bigText.substring(0, pos).trim();
                String header_c2 = bigText.substring(pos + 1);

                Rect rect_c1 = new Rect(rect);
                Rect rect_c2 = new Rect(rect);
                rect_c2.top += rect.height();
                rect_c2.bottom += rect.height();

                rectTextCenter(canvas, rect_c1, header_c1, ArbDbClass.TitleStyle.None, false, (float) 1.5);
                rectTextCenter(canvas, rect_c2, header_c2, ArbDbClass.TitleStyle.None, false, (float) 1.5);
                result = rect.height() * 2;
            } else {
                rectTextCenter(canvas, rect, bigText, ArbDbClass.TitleStyle.None, false, 2);
                result = rect.height();
            }
        }
        return (result);
    }

    // Function receive rect of bill and add cell it.

    /**
     * Function receive rect of bill and add cell it.
     */
    public void rectTextCenter(Canvas canvas, Rect rect, String data, ArbDbClass.TitleStyle paraStyle, boolean isPrimaryItem, float sizePara, boolean isAutoMax, boolean isUnderLine, boolean isBold) {
        try {
            Paint paint = new Paint();
            float textFontSize;
            // The border is drawn only for primary items. With Grey style on A4 that border fills
            // the cell, which is why the text is white in that case.
            if (isPrimaryItem) {
                rectBorder(canvas, rect, paraStyle);
            }
            paint.setTypeface(getPrintFont());
            if ((paraStyle == ArbDbClass.TitleStyle.Grey) && (isPrintBillA4)) {
                paint.setColor(Color.WHITE);
            } else {
                paint.setColor(Color.BLACK);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            textFontSize = getFontSize();
            // sizePara scales the base size: 15 × 1.5 = 22.5 px.
            textFontSize = textFontSize * sizePara;
            paint.setTextSize(textFontSize);
            if ((isBoldFont) || (isBold)) {
                paint.setTypeface(Typeface.create(getPrintFont(), Typeface.BOLD));
            }
            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            // Wrapping is considered only when isAutoMax is set. Otherwise overflowing text is
            // drawn at full size and may extend past the rect.
            if ((bounds.width() > rect.width()) && (isAutoMax)) {
                int res_index = -1;
                for (int index = data.length() / 3; index < data.length(); index++) {
                    String temp_lett = data.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                if (res_index != -1) {
                    // The reduced sizes keep sizePara. With factor 2, base 15 becomes 30 / 1.35 ≈
                    // 22.2 when a split point exists, or 30 / 1.2 = 25 without one.
                    textFontSize = getFontSize();
                    textFontSize = textFontSize * sizePara;
                    textFontSize = (float) (textFontSize / 1.35);
                    paint.setTextSize(textFontSize);
                    bounds = new Rect();
                    paint.getTextBounds(data, 0, data.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = data.substring(0, res_index);
                        String str2 = data.substring(res_index, data.length());

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        // For split lines, the baseline offset scales with sizePara and moves up
                        // one pixel.
                        text_y = rectTop.centerY() + (bounds.height() * ((float) (0.4 * sizePara))) - 1;
                        canvas.drawText(str1, (rectTop.left + ((rectTop.right - rectTop.left) / 2)), text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) (0.4 * sizePara))) - 1;
                        canvas.drawText(str2, (rectBottom.left + ((rectBottom.right - rectBottom.left) / 2)), text_y, paint);
                    } else {
                        canvas.drawText(data, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
                    }
                } else {
                    textFontSize = getFontSize();
                    textFontSize = textFontSize * sizePara;
                    textFontSize = (float) (textFontSize / 1.2);
                    paint.setTextSize(textFontSize);
                    canvas.drawText(data, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
                }
            } else {
                canvas.drawText(data, (rect.left + ((rect.right - rect.left) / 2)), text_y, paint);
            }
            // The underline option draws a solid 2 px line across the vertical center of the rect,
            // 5 px in from each side, so it runs through the text rather than below it.
            if (isUnderLine) {
                text_y = rect.centerY();
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(rect.left + 5, text_y, rect.right - 5, text_y, paint);
            }
        } catch (Exception ex) {
            Global.addError("Acc151", ex);
        }
    }

    // Print text left.

    /**
     * Print text left.
     */
    public void rectTextLeft(Canvas canvas, Rect rect, String data, boolean isPrimaryItem) {
        // Overloads of the full rectTextLeft: not bold, no wrapping, and size factor 1 unless
        // given.
        rectTextLeft(canvas, rect, data, isPrimaryItem, false, false, 1);
    }

    // Print text left bold.

    /**
     * Print text left bold.
     */
    public void rectTextLeftBold(Canvas canvas, Rect rect, String data, boolean isPrimaryItem) {
        rectTextLeft(canvas, rect, data, isPrimaryItem, true, false, 1);
    }

    /**
     * Print text left.
     */
    public void rectTextLeft(Canvas canvas, Rect rect, String data, boolean isPrimaryItem, boolean isAutoMax) {
        rectTextLeft(canvas, rect, data, isPrimaryItem, false, isAutoMax, 1);
    }

    // Print text left.

    /**
     * Print text left.
     */
    public void rectTextLeft(Canvas canvas, Rect rect, String data, boolean isPrimaryItem, double sizePara) {
        rectTextLeft(canvas, rect, data, isPrimaryItem, false, false, sizePara);
    }

    // Print text left.

    /**
     * Print text left.
     */
    public void rectTextLeft(Canvas canvas, Rect rect, String data, boolean isPrimaryItem, boolean isBold, boolean isAutoMax, double sizePara) {
        try {
            Paint paint = new Paint();
            float textFontSize;
            if (isPrimaryItem) {
                rectBorder(canvas, rect, ArbDbClass.TitleStyle.None);
            }
            paint.setTypeface(getPrintFont());
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.LEFT);
            if ((isBoldFont) || (isBold)) {
                paint.setTypeface(Typeface.create(getPrintFont(), Typeface.BOLD));
            }

            int fontSize = getFontSize();
            // sizePara scales only this first size. The reduced sizes used when wrapping are taken
            // from the base size without it.
            textFontSize = (float) (fontSize * sizePara);
            paint.setTextSize(textFontSize);
            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            // Left-aligned text starts exactly at rect.left with no padding; rectTitleBill adds
            // spaces to its values instead.
            float text_x = rect.left;
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            if ((bounds.width() > rect.width()) && (isAutoMax)) {
                int res_index = -1;
                for (int index = data.length() / 3; index < data.length(); index++) {
                    String temp_lett = data.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                if (res_index != -1) {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.35);
                    paint.setTextSize(textFontSize);
                    bounds = new Rect();
                    paint.getTextBounds(data, 0, data.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = data.substring(0, res_index);
                        String str2 = data.substring(res_index, data.length());

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        text_x = rectTop.left;
                        text_y = rectTop.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str1, text_x, text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_x = rectBottom.left;
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str2, text_x, text_y, paint);
                    } else {
                        canvas.drawText(data, text_x, text_y, paint);
                    }
                } else {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.2);
                    paint.setTextSize(textFontSize);
                    canvas.drawText(data, text_x, text_y, paint);
                }
            } else {
                canvas.drawText(data, text_x, text_y, paint);
            }
        } catch (Exception ex) {
            Global.addError("Acc152", ex);
        }
    }

    // Print Title bill format2..

    /**
     * Print Title bill format2.
     */
    public void rectTitleBill(Canvas canvas, Rect rect, String valueLeft, String valueRight) {
        // Splits the rect into a one-third and a two-thirds column with bordered, space-padded
        // values. For a rect from 0 to 600 in a right-to-left layout, valueRight goes in 0..400
        // and valueLeft in 400..600, both right-aligned. Otherwise valueLeft goes in 0..200 and
        // valueRight in 200..600, both left-aligned.
        if (isUseRightLang()) {
            Rect rectRight = new Rect(rect);
            rectRight.right = rectRight.right - (rect.width() / 3);
            rectTextRight(canvas, rectRight, (" " + valueRight + " "), true);

            Rect rectLeft = new Rect(rect);
            rectLeft.left = rectLeft.left + rectRight.right;
            rectTextRight(canvas, rectLeft, (" " + valueLeft + " "), true);
        } else {
            Rect rectLeft = new Rect(rect);
            rectLeft.right = rectLeft.right - (rect.width() - (rect.width() / 3));
            rectTextLeft(canvas, rectLeft, (" " + valueLeft + " "), true);

            Rect rectRight = new Rect(rect);
            rectRight.left = rectRight.left + rectLeft.right;
            rectTextLeft(canvas, rectRight, (" " + valueRight + " "), true);
        }
    }

    // Print text Right.

    /**
     * Print text right.
     */
    public void rectTextRight(Canvas canvas, Rect rect, String data, boolean isPrimaryItem) {
        rectTextRight(canvas, rect, data, isPrimaryItem, false, false, 1);
    }

    // Print text right bold.

    /**
     * Print text right bold.
     */
    public void rectTextRightBold(Canvas canvas, Rect rect, String data, boolean isPrimaryItem) {
        // The bold right variant also enlarges text by 1.2, while rectTextLeftBold keeps factor 1.
        rectTextRight(canvas, rect, data, isPrimaryItem, true, false, 1.2);
    }

    // Print text right.

    /**
     * Print text right.
     */
    public void rectTextRight(Canvas canvas, Rect rect, String data, boolean isPrimaryItem, boolean isAutoMax) {
        rectTextRight(canvas, rect, data, isPrimaryItem, false, isAutoMax, 1);
    }

    // Print text right.

    /**
     * Print text right.
     */
    public void rectTextRight(Canvas canvas, Rect rect, String data, boolean isPrimaryItem, float sizePara) {
        rectTextRight(canvas, rect, data, isPrimaryItem, false, false, sizePara);
    }

    // Print text right.

    /**
     * Print text right.
     */
    public void rectTextRight(Canvas canvas, Rect rect, String data, boolean isPrimaryItem, boolean isBold, boolean isAutoMax, double sizePara) {
        try {
            Paint paint = new Paint();
            float textFontSize;
            if (isPrimaryItem) {
                rectBorder(canvas, rect, ArbDbClass.TitleStyle.None);
            }
            paint.setTypeface(getPrintFont());
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);

            // Sizing works as in rectTextLeft: sizePara applies to the initial size only, and
            // wrapping falls back to base/1.35 or base/1.2.
            int fontSize = getFontSize();
            textFontSize = (float) (fontSize * sizePara);
            paint.setTextSize(textFontSize);
            if ((isBoldFont) || (isBold)) {
                paint.setTypeface(Typeface.create(getPrintFont(), Typeface.BOLD));
            }
            Rect bounds;
            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            float text_x = rect.right;
            float text_y = rect.centerY() + (bounds.height() * ((float) 0.4));

            bounds = new Rect();
            paint.getTextBounds(data, 0, data.length(), bounds);
            if ((bounds.width() > rect.width()) && (isAutoMax)) {
                int res_index = -1;
                for (int index = data.length() / 3; index < data.length(); index++) {
                    String temp_lett = data.substring(index, index + 1);
                    if (temp_lett.equals(" ")) {
                        res_index = index;
                        break;
                    }
                }

                if (res_index != -1) {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.35);
                    paint.setTextSize(textFontSize);
                    bounds = new Rect();
                    paint.getTextBounds(data, 0, data.length(), bounds);

                    if (bounds.width() > rect.width()) {
                        String str1 = data.substring(0, res_index);
                        String str2 = data.substring(res_index, data.length());

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectTop = new Rect(rect);
                        rectTop.bottom = rectTop.bottom - (rectTop.height() / 2);
                        text_x = rectTop.right;
                        text_y = rectTop.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str1, text_x, text_y, paint);

                        bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        Rect rectBottom = new Rect(rect);
                        rectBottom.top = rectBottom.top + (rectBottom.height() / 2);
                        text_x = rectBottom.right;
                        text_y = rectBottom.centerY() + (bounds.height() * ((float) 0.4));
                        canvas.drawText(str2, text_x, text_y, paint);
                    } else {
                        canvas.drawText(data, text_x, text_y, paint);
                    }
                } else {
                    textFontSize = getFontSize();
                    textFontSize = (float) (textFontSize / 1.2);
                    paint.setTextSize(textFontSize);
                    canvas.drawText(data, text_x, text_y, paint);
                }
            } else {
                canvas.drawText(data, text_x, text_y, paint);
            }
        } catch (Exception ex) {
            Global.addError("Acc153", ex);
        }
    }

    // Get 'true' if use the right language.

    /**
     * Get 'true' if use the right language.
     */
    public boolean isUseRightLang() {
        // Printing Latin names in a printer language different from the user's flips the direction
        // from the setting. If the languages match, or Latin names are off, the setting is
        // returned as is.
        if (isLatinName) {
            if (Setting.indexLangUser != Setting.indexLangPrinter) {
                return !Setting.isUseRightLang;
            }
        }
        return Setting.isUseRightLang;
    }

    // Draw space.

    /**
     * Draw space.
     */
    public int drawSpace(Canvas canvas, int yPos, int printLineBottom) {
        // A4 pages get no footer gap, and yPos is returned unchanged.
        if (isPrintBillA4) {
            return (yPos);
        }
        try {
            // Adds a quarter-row gap, then footerPrint rows of carets that grow by one per row
            // ("^", "^^", "^^^" for the default 3). With 50 px rows, yPos grows by 12 + 150 = 162.
            yPos += (pageRowHeight / 4);
            for (int index = 0; index < footerPrint; index++) {
                Rect rect = new Rect(0, yPos, canvas.getWidth(), yPos + pageRowHeight);
                String line = "";
                for (int countLine = 0; countLine <= index; countLine++) {
                    line += "^";
                }
                rectTextCenter(canvas, rect, line, ArbDbClass.TitleStyle.None, false);
                yPos += pageRowHeight;
            }
            // A non-zero printLineBottom adds the side strip from drawLine before returning.
            if (printLineBottom != 0) {
                drawLine(canvas, 0, yPos);
            }
        } catch (Exception ex) {
            Global.addError("Acc042", ex);
        }
        return (yPos);
    }

    // Get Space height.

    /**
     * Get Space height.
     */
    public int getSpaceHeight() {
        // Height reserved for the footer: one row on A4, otherwise footerPrint rows (150 px for 3
        // rows of 50). The quarter-row gap that drawSpace adds first is not included.
        if (isPrintBillA4) {
            return (pageRowHeight);
        }
        int result = 0;
        try {
            for (int index = 0; index < footerPrint; index++) {
                result += pageRowHeight;
            }
            return (result);
        } catch (Exception ex) {
            Global.addError("Acc042", ex);
            return (0);
        }
    }

    // Draw vertical line.

    /**
     * Draw vertical line.
     */
    public void drawLine(Canvas canvas, int x, int y) {
        try {
            // No strip is drawn on A4 or when pageWidth is 500 or 570.
            if (isPrintBillA4) {
                return;
            }
            int pw = pageWidth;
            if ((pw == 500) || (pw == 570)) {
                return;
            }
            Paint paint = new Paint();

            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(getBorder());

            Rect rect;
            // Draws a filled strip one pixel wide at the left canvas edge for right-to-left
            // layouts and at the right edge otherwise. The two int arguments are used as its top
            // and bottom.
            if (isUseRightLang()) {
                rect = new Rect(0, x, 1, y); // Left-Right.
            } else {
                rect = new Rect(canvas.getWidth() - 1, x, canvas.getWidth(), y); // Right-Left.
            }

            canvas.drawRect(rect, paint);
        } catch (Exception ex) {
            Global.addError("Acc168", ex);
        }
    }

    /*=============================================================*/
    /*                    Methods Print Information               */
    /*=============================================================*/

    /**
     * Set Page Height
     */
    public void setPageHeight(int lineCount) {
        // Reserves 50 rows of fixed content plus one row per line: 50 px rows and 20 lines give
        // 2500 + 1000 = 3500 px. getPrintFinal can later crop the bitmap to the height actually
        // used.
        pageHeight = (pageRowHeight * 50) + (pageRowHeight * lineCount);
    }

    // Function draw head page..

    /**
     * Function draw head page..
     */
    public int drawHeading(Canvas canvas, int yPos) {
        try {
            // A4 pages start one row lower.
            if (isPrintBillA4) {
                yPos += pageRowHeight;
            }

            // Narrow receipts stack the centered logo above the centered company lines, and each
            // call returns the y below what it drew.
            if (!isPrintBillA4) {
                int pageSize = canvas.getWidth();

                yPos = drawLogo(canvas, yPos, pageSize, 0, true);
                yPos = drawInformationTop(canvas, yPos, pageSize, 0, true);
            } else {
                // On A4 the page is split into two halves drawn from the same starting y. The logo
                // goes left and the text right for right-to-left layouts, and the reverse
                // otherwise. The page continues below whichever column ended lower, plus half an
                // info-row height.
                int pageSize = canvas.getWidth() / 2;

                int yPosLogo;
                int yPosInfo;
                if (isUseRightLang()) {
                    yPosLogo = drawLogo(canvas, yPos, pageSize, 0, false);
                    yPosInfo = drawInformationTop(canvas, yPos, pageSize, pageSize, false);
                } else {
                    yPosInfo = drawInformationTop(canvas, yPos, pageSize, 0, false);
                    yPosLogo = drawLogo(canvas, yPos, pageSize, pageSize, false);
                }
                if (yPosInfo > yPosLogo) {
                    yPos = yPosInfo;
                } else {
                    yPos = yPosLogo;
                }

                yPos += (getHeightTextInfo() / 2);
            }
        } catch (Exception ex) {
            Global.addError("Acc099", ex);
        }
        return (yPos);
    }

    /**
     * Function draw logo in head page.
     */
    private int drawLogo(Canvas canvas, int yPos, int pageSize, int xPos, boolean isPrintCenter) {
        try {
            if (!Setting.isLogoPrint) {
                return (yPos);
            }
            Bitmap bmp_logo = null;
            // The logo is skipped when both the company and the default-branch GUIDs equal the
            // all-zero GUID. The branch's image is tried first, and the company's image is the
            // fallback when that gives no bitmap.
            if ((Setting.companyGUID.equals("00000000-0000-0000-0000-000000000000")) && (Setting.branchDef.equals("00000000-0000-0000-0000-000000000000"))) {
                return (yPos);
            } else {
                if (!Setting.branchDef.equals("00000000-0000-0000-0000-000000000000")) {
                    bmp_logo = ArbDbSdcard.loadImageSystem(Setting.branchDef);
                }
                if (bmp_logo == null) {
                    bmp_logo = ArbDbSdcard.loadImageSystem(Setting.companyGUID);
                }
            }
            if (bmp_logo != null) {
                // The logo is 3 rows tall (4 with the big-logo option) and twice as wide as tall,
                // clamped to the available width. drawBitmap with a null source scales the whole
                // bitmap into that box, so the aspect ratio can change when clamped. Example: 50
                // px rows, normal size, 500 px page gives 150 × 300, centered at x = 100.
                int logoHeight = pageRowHeight * 3;
                if (Setting.isLogoBig) {
                    logoHeight = pageRowHeight * 4;
                }
                int logoWidth = logoHeight * 2;
                if (pageSize <= logoWidth) {
                    logoWidth = pageSize;
                }
                // Center the image in the page.
                if (isPrintCenter) {
                    xPos = xPos + (pageSize - logoWidth) / 2;
                } else {
                    // When not centered, a logo in the left column (xPos 0) sits at the left edge,
                    // and one in the right column is pushed to that column's right edge.
                    if (xPos != 0) {
                        xPos = xPos + (pageSize - logoWidth);
                    }
                }
                Rect src;
                src = new Rect(xPos, yPos, xPos + logoWidth, yPos + logoHeight);
                canvas.drawBitmap(bmp_logo, null, src, null);
                // yPos advances by the logo height only when a bitmap was drawn; a missing image
                // takes no space.
                if (Setting.isLogoBig) {
                    yPos += pageRowHeight * 4;
                } else {
                    yPos += pageRowHeight * 3;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc099", ex);
        }
        return (yPos);
    }

    // Get fot height of row..

    /**
     * Get fot height of row..
     */
    public int getPageRowHeightBig() {
        // 1.2 rows, truncated: 50 gives 60, and 45 gives 54.
        return ((int) (pageRowHeight * 1.2));
    }

    /**
     * Function print information branch into head page..
     */
    private int drawInformationTop(Canvas canvas, int yPos, int pageSize, int xPos, boolean isPrintCenter) {
        try {
            // Lines print in a fixed order: the company or branch name, optionally large; the
            // branch's CompanyInfo, or Setting.branchInformation when that is empty; the company
            // information; then a tax number line if one is set. Each printInfoText call returns
            // the y below its last line.
            String bigName = getCompanyName();
            yPos = printInfoText(canvas, bigName, yPos, pageSize, xPos, isPrintCenter, Setting.isCompanyFontLargePrint);

            String branchInformation = Setting.branchInformation;
            String companyInfo = "";
            if (!branchInfo.CompanyInfo.equals("")) {
                companyInfo = branchInfo.CompanyInfo;
            } else {
                companyInfo = branchInformation;
            }
            yPos = printInfoText(canvas, companyInfo, yPos, pageSize, xPos, isPrintCenter, false);

            String companyInformation = Setting.companyInformation;
            yPos = printInfoText(canvas, companyInformation, yPos, pageSize, xPos, isPrintCenter, false);
            if (!Setting.taxNumber.equals("")) {
                companyInformation = getLangName(R.string.tax_number) + ": " + Setting.taxNumber;
                yPos = printInfoText(canvas, companyInformation, yPos, pageSize, xPos, isPrintCenter, false);
            }
        } catch (Exception ex) {
            Global.addError("Acc908", ex);
        }
        return (yPos);
    }

    // Get screen height for print informations..

    /**
     * Get screen height for print informations..
     */
    public int getHeightTextInfo() {
        // Two thirds of a row: 50 - 50/3 = 50 - 16 = 34 px, and 45 gives 30.
        return pageRowHeight - (pageRowHeight / 3);
    }

    // Print information Text into head page.

    /**
     * Print information Text into head page.
     */
    public int printInfoText(Canvas canvas, String title, int yPos, int pageSize, int xPos, boolean isPrintCenter, boolean isLargelize) {
        // Blank or whitespace-only text draws nothing and uses no height.
        if (title.trim().equals("")) {
            return (yPos);
        }
        // Large text uses a full row per line and a 1.5 size factor; normal text uses
        // getHeightTextInfo.
        int rectHeight = getHeightTextInfo();
        if (isLargelize) {
            rectHeight = pageRowHeight;
        }
        int res_index = -1;

        while (true) {
            if (!title.equals("")) {
                res_index = title.indexOf("\n");
                String line_val = "";
                // Each newline ends a line. Text with no newline left is printed as one trimmed
                // line.
                if (res_index >= 0) {
                    line_val = title.substring(0, res_index).trim();
                    title = title.substring(res_index + 1);
                } else {
                    line_val = title.trim();
                    title = "";
                }
                // Empty lines, such as those from "\n\n", are skipped without advancing yPos.
                if (!line_val.equals("")) {
                    Rect rect = new Rect(xPos, yPos, xPos + pageSize, yPos + rectHeight);
                    if (isPrintCenter) {
                        if (isLargelize) {
                            rectTextCenter(canvas, rect, line_val, ArbDbClass.TitleStyle.None, false, (float) 1.5);
                        } else {
                            rectTextCenter(canvas, rect, line_val, ArbDbClass.TitleStyle.None, false);
                        }
                    } else {
                        // In the side-by-side layout, xPos 0 means the left column, so its text is
                        // left-aligned; any other xPos is the right column and is right-aligned.
                        if (isLargelize) {
                            if (xPos == 0) {
                                rectTextLeft(canvas, rect, line_val, false, false, false, 1.5);
                            } else {
                                rectTextRight(canvas, rect, line_val, false, false, false, 1.5);
                            }
                        } else {
                            if (xPos == 0) {
                                rectTextLeft(canvas, rect, line_val, false);
                            } else {
                                rectTextRight(canvas, rect, line_val, false);
                            }
                        }
                    }
                    yPos = yPos + rectHeight;
                }
            } else {
                break;
            }
        }
        return (yPos);
    }

    /**
     * Get bitmap screen if use is PrintA4
     *
     * @param bmapOld  Bitmap
     * @param yPos     Y Position
     * @param endPos   End position
     * @param startPos Start position
     */
    public Bitmap getPrintFinal(Bitmap bmapOld, int yPos, int endPos, int startPos) {
        Bitmap bmapNew = null;
        // A null bitmap yields null.
        if (bmapOld == null) {
            return (null);
        }
        try {
            // For A4 content ending above 1634 px, a fresh 1684 px tall page is built. The part
            // above startPos is copied unchanged to the top, and the band from startPos to endPos
            // moves to the bottom, ending 50 px above the page bottom. Example: startPos 800 and
            // endPos 1000 give a 200 px band drawn from 1434 to 1634. Taller content, or non-A4
            // output, is cropped to the first yPos rows instead.
            if ((isPrintBillA4) && (endPos < 1634)) {
                // Create new big Bitmap for printing on PrintA4.
                int a4Height = 1684;
                bmapNew = Bitmap.createBitmap(pageWidth, a4Height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmapNew);

                // Fill background color.
                canvas.drawColor(Color.WHITE);

                Rect rectTop = new Rect(0, 0, bmapOld.getWidth(), startPos);
                canvas.drawBitmap(bmapOld, rectTop, rectTop, null);

                int spaceHeight = endPos - startPos;

                Rect rectBottom = new Rect(0, bmapNew.getHeight() - (spaceHeight + 50), bmapOld.getWidth(), bmapNew.getHeight() - (spaceHeight + 50) + spaceHeight);
                canvas.drawBitmap(bmapOld, new Rect(0, startPos, canvas.getWidth(), endPos), rectBottom, null);
            } else {
                // Cropping keeps the full width and the rows from 0 to yPos. A yPos of zero or
                // beyond the bitmap height makes createBitmap throw, and the catch below then
                // returns the original.
                bmapNew = Bitmap.createBitmap(bmapOld, 0, 0, bmapOld.getWidth(), yPos);
            }
        } catch (Exception ex) {
            Global.addError("Acc909", ex);
            // On any failure the original bitmap is returned uncropped, so callers never get null
            // for non-null input.
            bmapNew = bmapOld;
        }
        return bmapNew;
    }
}
