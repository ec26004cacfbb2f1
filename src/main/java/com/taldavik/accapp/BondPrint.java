/*
 * Renders an accounting bond, or a plain journal entry, as a white ARGB bitmap for printing.
 * Excute first calls startSetting, which decides from the Bonds table whether the GUID names a
 * bond or an entry and fills the shared fields isEntryBond, entryGUID and accountBondGUID. Excute
 * then stacks sections down the canvas, and every draw method takes the current top and returns
 * the new one. The bond header comes from drawBondSmart or drawBond, which pick a layout style
 * from the page size and style type. drawDetails and drawTotal read the entry lines, leaving out
 * the bond's own account line when the document is a bond. Amounts are divided by the currencyVal
 * field set during the header step, so the header must be drawn before the lines.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class BondPrint extends PaperBillPrint {

    /**
     * Stays true when the GUID has no row in Bonds and is treated as an entry; startSetting sets
     * it to false when a bond row is found.
     */
    private boolean isEntryBond = true;
    /**
     * GUID of the entry whose EntryBondsItems lines are printed; startSetting replaces it in both
     * of its branches before any query uses it.
     */
    private String entryGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * The bond's own account; its lines are excluded from details, totals and the compact line so
     * only the counter-accounts show. startSetting sets it only for bonds.
     */
    private String accountBondGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Builds the full printout and returns the cropped result, or null after logging if any step
     * throws. The temporary full-page bitmap is freed only on success. startSetting must run
     * before any drawing because every later query reads the fields it sets.
     */
    public Bitmap Excute(String billGUID, int printSize, boolean isBold, boolean isUseAnLang,
                         int sizeWidthMM, int footerPrint, int sizeHeightMM, boolean isPrintBillA4) {

        try {
            setBigSize(sizeWidthMM, sizeHeightMM, isPrintBillA4);
            isBoldFont = isBold;
            previewSize = printSize;
            isLatinName = isUseAnLang;
            this.footerPrint = footerPrint;
            startSetting(billGUID);
            // Sizes the page for the number of entry lines before the bitmap is created, since
            // pageWidth and pageHeight are read on the next line.
            setPageHeightTable("EntryBondsItems", billGUID);

            Bitmap mybitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(mybitmap);
            myCanvas.drawColor(Color.WHITE);
            int intTopCanvas = 0;

            intTopCanvas = drawHeading(myCanvas, intTopCanvas);
            int intHeaderBottom = 0;

            // A bond with exactly two entry lines is printed in the compact layout
            if (!isEntryBond && Global.con().getCount("EntryBondsItems", "ParentGUID = '" + entryGUID + "'") == 2) {
                intTopCanvas = drawBondSmart(billGUID, myCanvas, intTopCanvas);
                // In the compact layout nothing is drawn between the header and the balance, so
                // the header bottom is taken right after the bond block.
                intHeaderBottom = intTopCanvas;
            } else {
                intTopCanvas = drawBond(billGUID, myCanvas, intTopCanvas);
                intTopCanvas = drawDetails(myCanvas, intTopCanvas);
                // The header bottom is recorded after the line table but before the totals, so the
                // totals fall below the mark passed to getPrintFinal.
                intHeaderBottom = intTopCanvas;
                intTopCanvas = drawTotal(myCanvas, intTopCanvas);
            }

            intTopCanvas = drawBalanceAccount(myCanvas, intTopCanvas);
            intTopCanvas = drawUser(myCanvas, intTopCanvas);
            intTopCanvas = drawInformationBottom(myCanvas, intTopCanvas);
            // Marks where the footer area starts, before the spacing below it is added.
            // getPrintFinal receives this with the final height and the header bottom.
            int intFooterTop = intTopCanvas;

            intTopCanvas = drawSpace(myCanvas, intTopCanvas, sizeWidthMM);
            Bitmap printFinal = getPrintFinal(mybitmap, intTopCanvas, intFooterTop, intHeaderBottom);

            Global.freeBitmap(mybitmap);

            return printFinal;
        } catch (Exception ex) {
            Global.addError("Acc562", ex);
            return null;
        }
    }

    /**
     * Resolves the GUID. If a Bonds row exists, the printout uses that row's linked entry and
     * account. Otherwise the GUID is treated as an entry GUID. If the query throws, the error is
     * logged and the fields keep their current values, which on a new object are the defaults
     * above.
     */
    public void startSetting(String billGUID) {
        String strQuery = " select AccountGUID, EntryGUID from Bonds where GUID = '" + billGUID + "' ";
        ArbDbCursor cursor = null;
        try {
            cursor = Global.con().rawQuery(strQuery);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                isEntryBond = false;
                entryGUID = cursor.getGuid("EntryGUID");
                accountBondGUID = cursor.getGuid("AccountGUID");
            } else {
                entryGUID = billGUID;
                isEntryBond = true;
            }
        } catch (Exception e) {
            Global.addError("Acc047", e);
        } finally {
            // Errors on close are ignored, so a successful lookup is never lost because the cursor
            // failed to close.
            if (cursor != null) try {
                cursor.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compact header for a bond with one counter-line. It shows the bond fields and that single
     * line's account, debit and credit. The notes shown merge the bond notes with the line notes.
     */
    public int drawBondSmart(String billGUID, Canvas myCanvas, int intTopCanvas) {
        try {
            String bondCode = "";
            String patternName = "";
            String fullCode = "";
            String billDate = "";
            String accountName = "";
            String billNotes = "";
            String printInfo = "";
            String currency = "";

            String strQuery = " select Bonds.Number, BondsPatterns.Code as BondCode, BondsPatterns." + getFieldName() + " as BondName, " +
                    "BondsPatterns.PrintInfo, Bonds.Date, coalesce(Currency.Code, '') as CurrencyCode," +
                    " coalesce(Currency." + getFieldName() + ", '') as CurrencyName, Bonds.CurrencyVal, Bonds.Notes from Bonds " +
                    " inner join BondsPatterns on BondsPatterns.GUID = BondsPatternsGUID " +
                    " inner join Currency on Currency.GUID = Bonds.CurrencyGUID ";
            strQuery += " where Bonds.GUID = '" + billGUID + "' ";
            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(strQuery);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    bondCode = cursor.getStr("BondCode");
                    patternName = cursor.getStr("BondName");
                    printInfo = cursor.getStr("PrintInfo");
                    fullCode = cursor.getStr("Number");
                    // The inherited currencyVal and currencyCode fields are set here and stay set
                    // for the later drawBalanceAccount and other sections.
                    billDate = ArbDbFormat.date(cursor.getDate("Date"));
                    billNotes = cursor.getStr("Notes");
                    currencyVal = cursor.getDouble("CurrencyVal");
                    // A stored rate of 0 becomes 1 so the divisions of debit and credit below
                    // cannot divide by zero.
                    if (currencyVal == 0) currencyVal = 1;
                    // The currency name is printed only for a non-unit rate. With a rate of 1 the
                    // currency string stays empty and the style method skips that row.
                    if (currencyVal != 1)
                        currency = cursor.getStr("CurrencyName");
                    // A non-empty PrintInfo on the pattern replaces the pattern name as the
                    // printed title.
                    if (!printInfo.equals("")) patternName = printInfo;

                    if (Setting.isPrintShowCurrency)
                        currencyCode = " " + cursor.getGuid("CurrencyCode");
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            double debit = 0;
            double credit = 0;

            String strQuery2 = " select EntryBondsItems.Debit as Debit, EntryBondsItems.Credit as Credit, Accounts." + getFieldName() +
                    " as AccountName, AccountGUID, EntryBondsItems.Notes from EntryBondsItems " +
                    " inner join Accounts on Accounts.GUID = AccountGUID ";
            // Only the first matching row is read. With two lines and the bond account excluded,
            // that is the single counter-account line.
            strQuery2 += " where EntryBondsItems.ParentGUID = '" + entryGUID + "' ";
            if (!isEntryBond) {
                strQuery2 += " and AccountGUID <> '" + accountBondGUID + "'";
            }

            cursor = null;
            try {
                cursor = Global.con().rawQuery(strQuery2);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    debit = cursor.getDouble("Debit") / currencyVal;
                    credit = cursor.getDouble("Credit") / currencyVal;
                    accountName = cursor.getStr("AccountName");
                    accountGUID = cursor.getGuid("AccountGUID");
                    String notes = cursor.getStr("Notes");
                    // Line notes are merged with the bond notes. Identical notes are kept once,
                    // both present are joined with a slash, and an empty bond note is replaced.
                    // For example, "Rent" and "March" give "Rent/March".
                    if (!notes.equals("")) {
                        if (notes.equals(billNotes)) {
                        } else if (!billNotes.equals("")) {
                            billNotes = billNotes + "/" + notes;
                        } else billNotes = notes;
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }

            // Numbers of documents printed while the offline connection flag is set get an "F"
            // prefix, e.g. 42 becomes "F42".
            if (Global.isConOffline1) fullCode = "F" + fullCode;

            // On A4 with a heading taller than two rows, the title goes into the fixed band
            // starting one row down and the running top is not advanced. Otherwise the title is
            // drawn at the current top and its returned height is added.
            if (isPrintBillA4 && intTopCanvas > pageRowHeight * 2) {
                drawTypeBill2(myCanvas, new Rect(0, pageRowHeight, myCanvas.getWidth(), pageRowHeight + getPageRowHeightBig()),
                        patternName);
            } else {
                intTopCanvas += drawTypeBill2(myCanvas, new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + getPageRowHeightBig()),
                        patternName);
            }

            // A4 pages with Style1 or Style3 use the two-column Style2 layout; every other case
            // uses the single-column Style1 layout.
            if (isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3))
                intTopCanvas = drawBondSmartStyle2(billGUID, myCanvas, intTopCanvas, bondCode, patternName, fullCode,
                        billDate, accountName, billNotes, debit, credit, 0, currency);
            else
                intTopCanvas = drawBondSmartStyle1(billGUID, myCanvas, intTopCanvas, bondCode, patternName, fullCode,
                        billDate, accountName, billNotes, debit, credit, 0, currency);
            return intTopCanvas;
        } catch (Exception e) {
            Global.addError("Acc049", e);
            // On failure the top reached so far is returned, so later sections still draw below
            // whatever was already placed.
            return intTopCanvas;
        }
    }

    /**
     * Full header for the table layout. An entry reads its own row with a localized fixed title
     * and no account. A bond reads its row with pattern, currency and account. Both kinds go
     * through the same title, QR and style step.
     */
    public int drawBond(String billGUID, Canvas myCanvas, int intTopCanvas) {
        try {
            String strQuery = "";
            String bondCode = "";
            String patternName = "";
            String fullCode = "";
            String billDate = "";
            String accountName = "";
            String billNotes = "";
            String currency = "";

            if (isEntryBond) {
                // The localized entry title is placed into the SQL as a literal column, so the
                // cursor reads BondName the same way for both kinds.
                strQuery = " select EntryBonds.Number, '' as BondCode, '" + getLangName(R.string.entry_bonds) + "' as BondName, " +
                        "'' as AccountName, EntryBonds.Date, coalesce(Currency.Code, '') as CurrencyCode," +
                        " coalesce(Currency." + getFieldName() + ", '') as CurrencyName, EntryBonds.CurrencyVal," +
                        " EntryBonds.Notes from EntryBonds " +
                        " inner join Currency on Currency.GUID = EntryBonds.CurrencyGUID ";
                strQuery += " where EntryBonds.GUID = '" + entryGUID + "'";
            } else {
                strQuery = " select Bonds.Number, BondsPatterns.Code as BondCode, BondsPatterns." + getFieldName() + " as BondName, Accounts." + getFieldName() + " as AccountName, Bonds.Date," +
                        " coalesce(Currency.Code, '') as CurrencyCode," +
                        " coalesce(Currency." + getFieldName() + ", '') as CurrencyName, Bonds.CurrencyVal, Bonds.Notes from Bonds " +
                        " inner join BondsPatterns on BondsPatterns.GUID = BondsPatternsGUID " +
                        " inner join Currency on Currency.GUID = Bonds.CurrencyGUID " +
                        " inner join Accounts on Accounts.GUID = Bonds.AccountGUID ";
                strQuery += " where Bonds.GUID = '" + billGUID + "' ";
            }


            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(strQuery);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    bondCode = cursor.getStr("BondCode");
                    patternName = cursor.getStr("BondName");
                    fullCode = cursor.getStr("Number");
                    billDate = ArbDbFormat.date(cursor.getDate("Date"));
                    accountName = cursor.getStr("AccountName");
                    billNotes = cursor.getStr("Notes");
                    currencyVal = cursor.getDouble("CurrencyVal");
                    // As in drawBondSmart, a zero rate is treated as 1 because drawDetails and
                    // drawTotal divide every amount by currencyVal.
                    if (currencyVal == 0) currencyVal = 1;
                    if (currencyVal != 1)
                        currency = cursor.getStr("CurrencyName");

                    if (Setting.isPrintShowCurrency)
                        currencyCode = " " + cursor.getGuid("CurrencyCode");
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            if (Global.isConOffline1) fullCode = "F" + fullCode;
            // The branch prefix is added after the offline prefix. Code "B2", number 15 and the
            // offline flag give "B2-F15".
            if (Setting.isUseBranchNumber && !bondCode.equals(""))
                fullCode = bondCode + "-" + fullCode;
            if (isPrintBillA4 && intTopCanvas > pageRowHeight * 2) {
                drawTypeBill2(myCanvas, new Rect(0, pageRowHeight, myCanvas.getWidth(), pageRowHeight + getPageRowHeightBig()),
                        patternName);
            } else {
                intTopCanvas += drawTypeBill2(myCanvas, new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + getPageRowHeightBig()),
                        patternName);
            }
            // fullQR is computed before the style choice; only the Style2 path passes it to
            // encodeFullQR.
            fullQR = getFullQR(billGUID, billDate, 0, 0);
            if (isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3))
                intTopCanvas = drawBondStyle2(myCanvas, intTopCanvas, billGUID, fullCode, billDate,
                        accountName, billNotes, currency, 0, 0);
            else
                intTopCanvas = drawBondStyle1(myCanvas, intTopCanvas, fullCode, billDate,
                        accountName, billNotes, currency);
            return intTopCanvas;
        } catch (Exception e) {
            Global.addError("Acc049", e);
            return intTopCanvas;
        }
    }

    /**
     * Two-column header. Label/value rows fill the left half from the top down, then the QR is
     * drawn with the starting top kept in tempTop. Optional rows are skipped when empty, so with
     * an account and notes but no currency four rows are drawn.
     */
    public int drawBondStyle2(Canvas myCanvas, int intTopCanvas, String billGUID, String billNumber, String billDate,
                              String accountName, String billNotes, String currency, double debit, double credit) {
        int widthRec = myCanvas.getWidth() / 2;
        int RowHeight = pageRowHeight;
        int tempTop = intTopCanvas;

        rectTitleBill(myCanvas, new Rect(0, intTopCanvas, widthRec, intTopCanvas + RowHeight),
                getLangName(R.string.bond_number), billNumber);
        intTopCanvas += RowHeight;
        rectTitleBill(myCanvas, new Rect(0, intTopCanvas, widthRec, intTopCanvas + RowHeight),
                getLangName(R.string.acc_date), billDate);
        intTopCanvas += RowHeight;
        if (!accountName.equals("")) {
            rectTitleBill(myCanvas, new Rect(0, intTopCanvas, widthRec, intTopCanvas + RowHeight),
                    getLangName(R.string.account), accountName);
            intTopCanvas += RowHeight;
        }

        if (!currency.equals("")) {
            rectTitleBill(myCanvas, new Rect(0, intTopCanvas, widthRec, intTopCanvas + RowHeight),
                    getLangName(R.string.currency), currency);
            intTopCanvas += RowHeight;
        }

        if (!billNotes.equals("")) {
            rectTitleBill(myCanvas, new Rect(0, intTopCanvas, widthRec, intTopCanvas + RowHeight),
                    getLangName(R.string.notes), billNotes);
            intTopCanvas += RowHeight;
        }
        // tempTop is the section's starting top and intTopCanvas its bottom, so encodeFullQR gets
        // the vertical span the rows took.
        encodeFullQR(myCanvas, intTopCanvas, tempTop, widthRec, billNumber, billGUID, fullQR);
        // Only half of the info text height is added after the rows for the QR area.
        intTopCanvas += getHeightTextInfo() / 2;

        return intTopCanvas;
    }

    /**
     * Single-column header. The number takes one full row, and date and account share the next row
     * in two halves. Currency and notes add one row each only when non-empty, so the block is two
     * to four rows tall.
     */
    public int drawBondStyle1(Canvas myCanvas, int intTopCanvas, String billNumber, String billDate,
                              String accountName, String billNotes, String currency) {
        Rect recTemp;
        String strTemp = "";
        // For right-to-left languages the account goes in the left half and the date in the right,
        // mirroring the left-to-right order in the else branch.
        if (isUseRightLang()) {
            recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
            strTemp = getLangName(R.string.bond_number) + ": " + billNumber;
            rectTextRight(myCanvas, recTemp, strTemp, false);
            intTopCanvas += pageRowHeight;

            if (!accountName.equals("")) {
                recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth() / 2, intTopCanvas + pageRowHeight);
                strTemp = getLangName(R.string.account) + ": " + accountName;
                rectTextRight(myCanvas, recTemp, strTemp, false);
            }

            recTemp = new Rect(myCanvas.getWidth() / 2, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
            strTemp = getLangName(R.string.acc_date) + ": " + billDate;
            rectTextRight(myCanvas, recTemp, strTemp, false);
            // This row is advanced even when the account is empty, because the date always
            // occupies it.
            intTopCanvas += pageRowHeight;

            if (!currency.equals("")) {
                recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
                strTemp = getLangName(R.string.currency) + ": " + currency;
                rectTextRight(myCanvas, recTemp, strTemp, false);
                intTopCanvas += pageRowHeight;
            }

            if (!billNotes.equals("")) {
                recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
                strTemp = getLangName(R.string.notes) + ": " + billNotes;
                rectTextRight(myCanvas, recTemp, strTemp, false);
                intTopCanvas += pageRowHeight;
            }
        } else {
            recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
            strTemp = getLangName(R.string.bond_number) + ": " + billNumber;
            rectTextRight(myCanvas, recTemp, strTemp, false);
            intTopCanvas += pageRowHeight;

            recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth() / 2, intTopCanvas + pageRowHeight);
            strTemp = getLangName(R.string.acc_date) + ": " + billDate;
            rectTextLeft(myCanvas, recTemp, strTemp, false);

            if (!accountName.equals("")) {
                recTemp = new Rect(myCanvas.getWidth() / 2, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
                strTemp = getLangName(R.string.account) + ": " + accountName;
                rectTextLeft(myCanvas, recTemp, strTemp, false);
            }
            intTopCanvas += pageRowHeight;

            if (!currency.equals("")) {
                recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
                strTemp = getLangName(R.string.currency) + ": " + currency;
                rectTextLeft(myCanvas, recTemp, strTemp, false);
                intTopCanvas += pageRowHeight;
            }

            if (!billNotes.equals("")) {
                recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + pageRowHeight);
                strTemp = getLangName(R.string.notes) + ": " + billNotes;
                rectTextLeft(myCanvas, recTemp, strTemp, false);
                intTopCanvas += pageRowHeight;
            }
        }

        return intTopCanvas;
    }

    /**
     * Draws the totals row from the sums of the entry lines, excluding the bond account line for
     * bonds, and advances two rows. Entries show debit and credit side by side. Bonds show only
     * the net side.
     */
    public int drawTotal(Canvas myCanvas, int intTopCanvas) {
        try {
            // A currency code equal to "1" after trimming is dropped from the total labels and is
            // not restored for later sections.
            if (currencyCode.trim().equals("1")) currencyCode = "";
            double debit = 0;
            double credit = 0;

            String strQuery2 = " select sum(Debit) as Debit, sum(Credit) as Credit from EntryBondsItems ";
            strQuery2 += " where ParentGUID = '" + entryGUID + "' ";
            if (!isEntryBond) {
                strQuery2 += " and AccountGUID <> '" + accountBondGUID + "'";
            }
            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(strQuery2);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    debit = cursor.getDouble("Debit") / currencyVal;
                    credit = cursor.getDouble("Credit") / currencyVal;
                }
                if (isEntryBond) {
                    Rect recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth() / 2, intTopCanvas + getPageRowHeightBig());
                    rectTextCenter(myCanvas, recTemp, getLangName(R.string.debit) + ": " + ArbDbFormat.price(debit) + currencyCode,
                            ArbDbClass.TitleStyle.None, true, 1.5f, false, false, false);
                    recTemp = new Rect(myCanvas.getWidth() / 2, intTopCanvas, myCanvas.getWidth(), intTopCanvas + getPageRowHeightBig());
                    rectTextCenter(myCanvas, recTemp, getLangName(R.string.credit) + ": " + ArbDbFormat.price(credit) + currencyCode,
                            ArbDbClass.TitleStyle.None, true, 1.5f, false, false, false);
                } else {
                    Rect recTemp = new Rect(0, intTopCanvas, myCanvas.getWidth(), intTopCanvas + getPageRowHeightBig());
                    // Bonds print only the net side. Debit 500 and credit 200 print "Debit: 300",
                    // and equal sums print "Debit: 0".
                    if (debit >= credit)
                        rectTextCenter(myCanvas, recTemp, getLangName(R.string.debit) + ": " + ArbDbFormat.price(debit - credit) + currencyCode,
                                ArbDbClass.TitleStyle.None, true, 1.5f, false, false, false);
                    else
                        rectTextCenter(myCanvas, recTemp, getLangName(R.string.credit) + ": " + ArbDbFormat.price(credit - debit) + currencyCode,
                                ArbDbClass.TitleStyle.None, true, 1.5f, false, false, false);
                }
                // The advance is a fixed two normal rows, not the big row height used for the text
                // rectangles.
                intTopCanvas += pageRowHeight * 2;
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            Global.addError("Acc410", e);
        }
        return intTopCanvas;
    }

    /**
     * Draws the line table: a header row, then one row per entry line with account name, debit,
     * credit and optional notes. The cursor is walked twice, once to decide on the notes column
     * and once to draw.
     */
    public int drawDetails(Canvas myCanvas, int intTopCanvas) {
        String strQuery = "";
        try {
            // Only the filter is built here; it is appended to the select below so bonds exclude
            // their own account line, as drawTotal does.
            strQuery = " where EntryBondsItems.ParentGUID = '" + entryGUID + "'";
            if (!isEntryBond)
                strQuery += " and EntryBondsItems.AccountGUID <> '" + accountBondGUID + "'";

            String strQuery2 = " select Accounts." + getFieldName() + " as AccountName, EntryBondsItems.Debit," +
                    " EntryBondsItems.Credit, EntryBondsItems.Notes " +
                    " from EntryBondsItems " +
                    " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID ";
            strQuery2 += strQuery;

            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(strQuery2);

                // The notes column is shown only when at least one line has notes
                boolean isNotes = false;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (!cursor.getStr("Notes").equals("")) isNotes = true;
                    cursor.moveToNext();
                }
                ArbDbClass.TitleStyle titleStyle = ArbDbClass.TitleStyle.None;
                // The grey header background is used only on A4 pages with Style1 or Style3, the
                // same case that picks the two-column header.
                if (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3) {
                    if (isPrintBillA4) titleStyle = ArbDbClass.TitleStyle.Grey;
                }
                // The string overload draws the header captions; the row loop below uses the
                // overload that takes numeric debit and credit.
                drawDetails(myCanvas, intTopCanvas, titleStyle, true, getLangName(R.string.acc_name),
                        getLangName(R.string.debit), getLangName(R.string.credit), getLangName(R.string.notes), isNotes);

                intTopCanvas += pageRowHeight;
                String AccountName;
                double debit;
                double credit;
                String accountNotes;

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    AccountName = cursor.getStr("AccountName");
                    // Each amount is divided by the rate read in the header step, so drawBond or
                    // drawBondSmart must run first to set currencyVal.
                    debit = cursor.getDouble("Debit") / currencyVal;
                    credit = cursor.getDouble("Credit") / currencyVal;
                    accountNotes = cursor.getStr("Notes");
                    drawDetails(myCanvas, intTopCanvas, ArbDbClass.TitleStyle.None, true, AccountName,
                            debit, credit, accountNotes, isNotes);
                    intTopCanvas += pageRowHeight;
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) cursor.close();
            }

        } catch (Exception e) {
            Global.addError("Acc412", e);
        }
        // One extra row of gap is added below the table, even when a query error stopped the
        // drawing early.
        return intTopCanvas + pageRowHeight;
    }

}
