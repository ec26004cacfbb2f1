/*
 * Renders one point-of-sale order ticket as a bitmap. Excute builds and runs a single query that
 * joins the bill header to its unprinted item rows. It sizes a page from the row count, then draws
 * the header (drawBill), the item rows and optional total (drawDetails), the inherited user footer
 * and trailing space, and crops the page to the height actually used. The methods share one
 * cursor; each drawing pass rewinds it with moveToFirst. Flags set at the start of Excute are
 * inherited fields that the drawing helpers read. guidArr[0] collects the quoted GUIDs of every
 * listed item for the caller.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * Only the order-specific query and layout live here; page sizes, fonts, row heights and the
 * rectText/drawDetails/drawTotal helpers are inherited from PaperBillPrint.
 */
public class OrderPrint extends PaperBillPrint {

    //---------------------
    public Bitmap Excute(String posGUID, String partGUID, String Title, int fontSize, boolean isBoldF, boolean isLatinL, int lineF, int headerPrintFull, String[] guidArr, int billTypeRightLang, boolean isBigFont) {
        // Returns the cropped ticket, or null when the query yields no rows or any step throws.
        ArbDbCursor cursor = null;
        Bitmap bitmap = null;

        try {
            // These inherited fields are assigned before any drawing call so that the text helpers
            // pick up the requested bold, size and Latin-name choices.
            isBoldFont = isBoldF;
            previewSize = fontSize;
            isLatinName = isLatinL;
            footerPrint = headerPrintFull;

            setBigSize(lineF, billTypeRightLang, isBigFont);

            String query = "";

            try {
                // The SQL is assembled by string concatenation, and getFieldName picks which name
                // column to read. Customer, table and host names are coalesced to an empty string,
                // which drawBill tests to skip those lines.
                query = " select PosPatterns.Code as PatternsCode, Pos.NumberDay, Pos.DateTime, Pos.PayType, coalesce(Customers." + getFieldName() + ", '') as CustomerName, coalesce(Tables." + getFieldName() + ", '') as TableName, coalesce(Hosts." + getFieldName() + ", '') as HostName, Pos.TypeBill, Pos.Notes as NotesMain ";
                // The unit name follows PosItems.Unity: 1 to 4 select Unit2 to Unit5. Any other
                // value yields the base Materials.Unity only when isPrintUnityBill is set,
                // otherwise an empty string, so the unit column can stay hidden in drawDetails.
                query = query + " , PosItems.GUID as GUID, Groups." + getFieldName() + " as GroupName, Materials." + getFieldName() + " as MaterialName, Materials." + getFieldLatinName() + " as MaterialLatinName, PosItems.Qty, PosItems.BonusQty, PosItems.Price, PosItems.Qty * PosItems.Price as Total, PosItems.Notes  , PosItems.Unity as UnityID  ,case PosItems.Unity    When 1 then Materials.Unit2    When 2 then Materials.Unit3    When 3 then Materials.Unit4    When 4 then Materials.Unit5    else ";
                query = query + (isPrintUnityBill ? " Materials.Unity " : " '' ");
                // Fact is the conversion factor of the chosen unit and defaults to 1. drawDetails
                // divides the stored quantity by it, so Unity 1 with Unit2Fact 12 and a stored Qty
                // of 24 prints as 2.
                query = query + " end as UnityName  ,case PosItems.Unity    When 1 then Materials.Unit2Fact    When 2 then Materials.Unit3Fact    When 3 then Materials.Unit4Fact    When 4 then Materials.Unit5Fact    else 1  end as Fact  , Materials.PartGUID as PartGUID  , Parts.IsMaster  from Pos  inner join PosItems on PosItems.ParentGUID = Pos.GUID  inner join Materials on Materials.GUID = PosItems.MaterialGUID  inner join Groups on Groups.GUID = Materials.GroupGUID  inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID  inner join Parts on Parts.GUID = Materials.PartGUID  left join Customers on Customers.GUID = Pos.CustomerGUID  left join Tables on Tables.GUID = Pos.TableGUID  left join Hosts on Hosts.GUID = Pos.HostGUID ";
                // The bill GUID is placed inline between single quotes.
                query = query + " where PosItems.ParentGUID = '" + posGUID + "'";

                // For any partGUID other than the zero constant, items are restricted to that
                // part, but only when department printing is off. With department printing on,
                // every part's items are fetched and filtered while drawing.
                if (!partGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    if (!Setting.isPrintOrdersDepartments) {
                        query = query + " and Materials.PartGUID = '" + partGUID + "' ";
                    }
                }

                // When partGUID equals the zero constant, only items whose part has IsMaster = 1
                // are included.
                if (partGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    query = query + " and Parts.IsMaster = 1 ";
                }

                // Only rows whose Printer flag is 0 are selected, so the GUID list built in
                // drawDetails names exactly the rows shown on this ticket.
                query = query + " and PosItems.Printer = 0 ";

                if (Setting.isPrintOrdersDepartments) {
                    // In department mode, rows of the requested part get key 2 and sort first
                    // under desc; all remaining rows follow, each group in item-number order.
                    query = query + " order by case Materials.PartGUID when '" + partGUID + "' then 2 else 1 end desc, PosItems.Number";
                } else if ((styleType == ArbDbClass.StyleType.Style2) || (styleType == ArbDbClass.StyleType.Style4)) {
                    if (isPrintBillA4) {
                        query = query + " order by PosItems.Number ";
                    } else {
                        // Style2/Style4 tickets that are not A4 are grouped by group name, then
                        // material name, matching the plain separator layout drawDetails uses for
                        // these styles.
                        query = query + " order by Groups." + getFieldName() + ", Materials." + getFieldName();
                    }
                } else {
                    query = query + " order by PosItems.Number ";
                }

                // An empty result leaves the cursor after the last row at once, so null is
                // returned and the finally block still closes the cursor.
                cursor = Global.con().rawQuery(query);
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    return null;
                }

                // The page is allocated tall enough for the row count and is cropped after
                // drawing.
                setPageHeight(cursor.getCountRow());

                //---------------------------

                Bitmap pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(pageBitmap);

                canvas.drawColor(Color.WHITE);

                int top = 0;
                // Each draw step takes the current y offset and returns the next one, so the calls
                // must stay in this order.
                top = drawBill(canvas, cursor, Title); //BILL HEADER
                top = drawDetails(canvas, cursor, partGUID, top, guidArr); //DETAILS
                top = drawUser(canvas, top); //FOOTER
                top = drawSpace(canvas, top, lineF);

                // The visible ticket is cut to the final offset, and the full-height page is then
                // released through Global.freeBitmap.
                bitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), top);
                Global.freeBitmap(pageBitmap);

            } finally {
                // Closing in finally covers the empty-result return and any exception thrown while
                // drawing.
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception ex) {
            // Any failure is logged under its own code, and the caller receives null instead of a
            // partial bitmap.
            Global.addError("Acc603", ex);
            return null;
        }

        return bitmap;
    }

    //---------------------
    public int drawBill(Canvas canvas, ArbDbCursor cursor, String Title) {

        // rslt is the running y offset and is returned as the header height; it is 0 if anything
        // throws.
        int rslt = 0;

        try {

            // Bill-level columns repeat on every item row, so the first row is enough; the rewind
            // is needed because the cursor may have been moved.
            cursor.moveToFirst();

            String patternCode = "";
            String numberDay = "";
            String billDateS = "";
            String billTimeS = "";
            String customerName = "";
            String tableName = "";
            String waiterName = "";
            String billType = "";
            String payType = "";
            String notes = "";

            if (!cursor.isAfterLast()) {
                patternCode = cursor.getStr("PatternsCode");
                numberDay = Global.converNumberDay(cursor.getInt("NumberDay"));
                // The printed date and time are the moment of printing, taken from Global, not a
                // column of the row.
                billDateS = ArbDbFormat.date(Global.getDateNow());
                billTimeS = ArbDbFormat.time(Global.getDateTimeNow());
                customerName = cursor.getStr("CustomerName");
                tableName = cursor.getStr("TableName");
                waiterName = cursor.getStr("HostName");
                // TypeBill and PayType are used directly as array indexes. An out-of-range value
                // throws, which the catch turns into a zero-height header.
                billType = getLangName(Const.itemsTypeBill[cursor.getInt("TypeBill")]);
                notes = cursor.getStr("NotesMain");
                int payIndex = cursor.getInt("PayType");
                payType = getLangName(Const.itemsPayment[payIndex]);
            }

            // The offline prefix is applied first and the pattern code second, so a daily number N
            // becomes "F" + N, then code + "-F" + N.
            if (Global.isConOffline1) {
                numberDay = "F" + numberDay;
            }

            if (Setting.isUseBranchNumber) {
                numberDay = patternCode + "-" + numberDay;
            }

            // The right-language layout mirrors the left one. Table or customer takes the left
            // half and the daily number the right half; the left layout swaps the two halves.
            if (isUseRightLang()) {

                rectTextCenter(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + getPageRowHeightBig()), Title + ": " + billType, ArbDbClass.TitleStyle.None, false, 2);
                rslt = rslt + getPageRowHeightBig();

                // A table name takes precedence; the customer appears only when there is no table
                // and Setting.isShowCustomerOrdersPrint is on.
                if (!tableName.equals("")) {
                    rectTextRight(canvas, new Rect(0, rslt, canvas.getWidth() / 2, rslt + pageRowHeight), getLangName(R.string.table) + ": " + tableName, false, true);
                } else if (!customerName.equals("") && Setting.isShowCustomerOrdersPrint) {
                    rectTextRight(canvas, new Rect(0, rslt, canvas.getWidth() / 2, rslt + pageRowHeight), getLangName(R.string.customer) + ": " + customerName, false, true);
                }
                rectTextRight(canvas, new Rect(canvas.getWidth() / 2, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.no_daily) + ": " + numberDay, false, true, false, 1.5);
                // The daily-number row and the table/customer row share one line, so the offset
                // advances once for both.
                rslt = rslt + pageRowHeight;

                rectTextRight(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.acc_date) + ": " + billDateS + "   " + billTimeS, false);
                rslt = rslt + pageRowHeight;

                if (!waiterName.equals("")) {
                    rectTextRight(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.waiter) + ": " + waiterName, false);
                    rslt = rslt + pageRowHeight;
                }

                if (!payType.equals("") && Setting.isPrintPayTypePos) {
                    rectTextRight(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.payment) + ": " + payType, false);
                    rslt = rslt + pageRowHeight;
                }

                // Bill notes get the taller row height used for the title.
                if (!notes.equals("")) {
                    rectTextRight(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + getPageRowHeightBig()), notes, true, true);
                    rslt = rslt + getPageRowHeightBig();
                }

            } else {

                rectTextCenter(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + getPageRowHeightBig()), Title + ": " + billType, ArbDbClass.TitleStyle.None, false, 2);
                rslt = rslt + getPageRowHeightBig();

                rectTextLeft(canvas, new Rect(0, rslt, canvas.getWidth() / 2, rslt + pageRowHeight), getLangName(R.string.no_daily) + ": " + numberDay, false, true, false, 1.5);
                if (!tableName.equals("")) {
                    rectTextLeft(canvas, new Rect(canvas.getWidth() / 2, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.table) + ": " + tableName, false, true);
                } else if (!customerName.equals("") && Setting.isShowCustomerOrdersPrint) {
                    rectTextLeft(canvas, new Rect(canvas.getWidth() / 2, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.customer) + ": " + customerName, false, true);
                }
                rslt = rslt + pageRowHeight;

                rectTextLeft(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.acc_date) + ": " + billDateS + "   " + billTimeS, false);
                rslt = rslt + pageRowHeight;

                if (!waiterName.equals("")) {
                    rectTextLeft(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.waiter) + ": " + waiterName, false);
                    rslt = rslt + pageRowHeight;
                }

                if (!payType.equals("") && Setting.isPrintPayTypePos) {
                    rectTextLeft(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + pageRowHeight), getLangName(R.string.payment) + ": " + payType, false);
                    rslt = rslt + pageRowHeight;
                }

                if (!notes.equals("")) {
                    rectTextLeft(canvas, new Rect(0, rslt, canvas.getWidth(), rslt + getPageRowHeightBig()), notes, true, true);
                    rslt = rslt + getPageRowHeightBig();
                }

            }
        } catch (Exception ex) {
            // Resetting to 0 makes drawDetails start at the top of the page after a header
            // failure.
            rslt = 0;
            Global.addError("Acc060", ex);
        }

        return rslt;
    }

    //---------------------
    public int drawDetails(Canvas canvas, ArbDbCursor cursor, String partGUID, int top, String[] guidArr) {

        // The first pass only scans every row for any item note or unit name, so the optional
        // columns are switched on or off for the whole ticket, not per row.
        try {
            cursor.moveToFirst();

            boolean isEnableNotesItems = false;
            boolean isEnableUnity = false;

            while (!cursor.isAfterLast()) {

                //------------OPTIONAL COLUMNS
                String notesItems = cursor.getStr("Notes");
                String unity = cursor.getStr("UnityName");
                if (!notesItems.equals("")) {
                    isEnableNotesItems = true;
                }

                if (!unity.equals("")) {
                    isEnableUnity = true;
                }

                cursor.moveToNext();
            }

            if (isEnableUnity) {
                Global.addMes("isEnableUnity:TRUE");
            } else {
                Global.addMes("isEnableUnity:FALSE");
            }

            // Style2/Style4 non-A4 tickets draw a full-width line instead of a column-title row.
            if (((styleType == ArbDbClass.StyleType.Style2) || (styleType == ArbDbClass.StyleType.Style4)) && !isPrintBillA4) {
                top = drawLineWidth(canvas, top, canvas.getWidth());
            } else {
                // The title row uses the same overload and the same optional-column flags as the
                // item rows below, so the columns line up.
                top = top + drawDetails(
                        canvas,
                        top,
                        ArbDbClass.TitleStyle.None,
                        true,
                        getLangName(R.string.material),
                        "",
                        "",
                        getLangName(R.string.qty),
                        "",
                        getLangName(R.string.price),
                        "",
                        "",
                        getLangName(R.string.total),
                        getLangName(R.string.vat),
                        getLangName(R.string.vat_rate),
                        getLangName(R.string.total_final),
                        getLangName(R.string.tax),
                        getLangName(R.string.unity),
                        getLangName(R.string.barcode),
                        getLangName(R.string.notes),
                        isEnableUnity,
                        false,
                        isEnableNotesItems,
                        false,
                        true,
                        Setting.isPriceOrder,
                        true,
                        false,
                        false,
                        false);
            }

            // The second pass draws the items. total sums every fetched row, including rows of
            // other parts that are not drawn.
            double total = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String itemsPartGUID = cursor.getGuid("PartGUID");
                String guid = cursor.getGuid("GUID");
                String stockName = cursor.getStr("MaterialName");
                String stockLatinName = cursor.getStr("MaterialLatinName");
                String stlckGroupName = cursor.getStr("GroupName");
                double fact = cursor.getDouble("Fact");
                boolean isPrintFooter = true;

                // when printing by departments, items of other parts are marked
                if (!partGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    if (Setting.isPrintOrdersDepartments) {
                        // In department mode, isPrintFooter is true only for rows of the requested
                        // part. Other rows are drawn only when their part is a master part, and
                        // then the last argument (!isPrintFooter) is true for them.
                        isPrintFooter = itemsPartGUID.equals(partGUID);
                    }
                }

                // A missing or zero factor is treated as 1; dividing a double by zero would
                // otherwise print Infinity or NaN.
                if (fact == 0) {
                    fact = 1;
                }

                double stockQTY = cursor.getDouble("Qty") / fact;
                double stockQTYBonus = cursor.getDouble("BonusQty") / fact;
                double stockPrice = cursor.getDouble("Price");
                String stockNotes = cursor.getStr("Notes");
                String stockUnity = cursor.getStr("UnityName");
                boolean isMaster = cursor.getBool("IsMaster");

                // The line total uses the converted quantity, so price must be per selected unit:
                // price 5 times Qty 24 with Fact 12 gives 10.
                double stockTotal = stockPrice * stockQTY;
                total = total + stockTotal;

                if (isPrintFooter || isMaster) {
                    top = top + drawDetails(
                            canvas,
                            top,
                            ArbDbClass.TitleStyle.None,
                            true,
                            stockName,
                            Setting.isPrintShowLatinOrder ? stockLatinName : "",
                            stlckGroupName,
                            stockQTY,
                            stockQTYBonus,
                            stockPrice,
                            0,
                            stockTotal,
                            0, 0, 0, 0,
                            "",
                            stockUnity,
                            "",
                            stockNotes,
                            isEnableUnity,
                            false,
                            isEnableNotesItems,
                            false,
                            true,
                            Setting.isPriceOrder,
                            true,
                            false,
                            false,
                            !isPrintFooter);
                }

                // guid was read before moving, so appending after moveToNext still records the
                // current row. The list grows as " 'a' ", then " 'a' , 'b' ", and guidArr[0] must
                // be non-null on entry.
                cursor.moveToNext();

                if (guidArr[0].equals("")) {
                    guidArr[0] = guidArr[0] + " '" + guid + "' ";
                } else {
                    guidArr[0] = guidArr[0] + ", '" + guid + "' ";
                }
            }

            // Closes the Style2/Style4 non-A4 item block with the same full-width line that opened
            // it.
            if ((styleType == ArbDbClass.StyleType.Style2) || (styleType == ArbDbClass.StyleType.Style4)) {
                if (!isPrintBillA4) {

                    top = drawLineWidth(canvas, top, canvas.getWidth());
                }
            }

            if (Setting.isTotalOrder) {
                //------------TOTAL
                top = top + (pageRowHeight / 4);
                // Only the grand total is passed to the inherited drawTotal; every other amount is
                // zero. A quarter-row gap separates it from the items.
                top = drawTotal(canvas, top, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, total, 0, 0, 0, false);
            }

            return top;
        } catch (Exception ex) {
            Global.addError("Acc061", ex);
        }

        // After an exception the caller still gets an offset one row below where this section
        // started.
        return top + pageRowHeight;
    }

}
