/*
 * Draws the body of printed bills, receipts and bonds onto an Android Canvas: item rows, tax
 * tables, totals, payment panels, customer details, balances, barcodes and QR codes. Each draw
 * method takes a starting y position and returns the position (or row height) it reached, so a
 * caller chains them down the page. Tax lines are gathered first through startTax and addTax into
 * the taxField slots, and getTaxTotal, drawTaxDetails and drawTotal read them afterwards. Public
 * fields such as customerGUID, currencyVal, currencyCode, fullQR and groupNameHold are set by the
 * caller or carried between calls, and most layouts mirror their column order when
 * isUseRightLang() is true.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

import java.util.EnumMap;

/**
 * Builds on GeneralPrint, from which it uses the inherited page values (pageRowHeight, pageWidth,
 * styleType, isPrintBillA4, isPos, branchInfo), the rectText drawing helpers, the line helpers and
 * getLangName for localized labels.
 */
public class PaperBillPrint extends GeneralPrint {

    /**
     * Fixed table of at most ten tax groups filled by addTax. A slot whose ratio is -1 counts as
     * free for addTax and is skipped by getTaxTotal and drawTaxDetails. The array is null until
     * startTax runs, and a read before that throws inside a try, where it is only logged.
     */
    public ArbDbClass.TaxField[] taxField;

    public boolean isInput = false;
    /**
     * Gates only the phone, mobile, address and notes text lines in drawCustInfo1. The customer QR
     * there depends on Setting.isPrintCustInfoQr alone.
     */
    public boolean isPrintCustInfo = false;
    /**
     * When false, or when the customer's Address2 is empty, drawCustInfo1 prints the first Address
     * in its place.
     */
    public boolean isPrintAddress2 = false;
    /**
     * Customer whose balance drawBalanceCustomer prints. That method returns without drawing while
     * this field still holds its initial value.
     */
    public String customerGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Account whose balance drawBalanceAccount prints. The customer for it is looked up in
     * Customers by AccountGUID.
     */
    public String accountGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Divisor applied to balances and VAT totals read from the database so they print in the bill
     * currency. With the default 1, values pass through unchanged.
     */
    public double currencyVal = 1;
    /**
     * Suffix appended to printed net totals. drawTotal clears it when it trims to "1", and the
     * cleared value stays for later calls on this instance.
     */
    public String currencyCode = "";
    /**
     * Payload source for QR types 3 and 4 in drawBarcodeInvoice. Those types use it only when
     * isEnable is set, which getFullQR does on the object it returns.
     */
    public ArbDbClass.TFullQRPrint fullQR = new ArbDbClass.TFullQRPrint();
    /**
     * Last group header drawn by drawDetails2. A header is printed only when a row's group differs
     * from this value, and nothing in this class resets it, so a new bill on the same instance
     * needs it cleared to get its first header again.
     */
    public String groupNameHold = "";
    /**
     * Last non-empty tax name seen by addTax. getTaxTotal uses it as the total label when
     * Setting.isUseTaxCardName is on.
     */
    private String vatNameHold = "";

    /**
     * Counts the rows of nameTable whose ParentGUID equals GUIDBill and hands that count to
     * setPageHeight, so the page can be sized from the number of bill lines before drawing. A
     * failed query is logged and the height is left as it was.
     */
    public void setPageHeightTable(String nameTable, String GUIDBill) {
        try {
            setPageHeight(Global.con().getCount(nameTable, "ParentGUID = '" + GUIDBill + "'"));
        } catch (Exception ex) {
            Global.addError("Acc722", ex);
        }
    }


    /**
     * Replaces taxField with ten fresh TaxField entries and must run before addTax for each bill.
     * Calling it again discards every tax line collected so far. addTax looks for ratio -1 to find
     * the free slots in this array.
     */
    public void startTax() {
        taxField = new ArbDbClass.TaxField[10];
        for (int i = 0; i < taxField.length; i++) {
            taxField[i] = new ArbDbClass.TaxField();
        }
    }


    /**
     * Adds one line's price and VAT to the slot with the same guid and ratio, or copies them into
     * the first free slot. Example: two calls with the same guid, ratio 15, price 100 and vat 15
     * leave one slot holding price 200 and vat 30. Lines with zero vat are ignored, so zero-VAT
     * lines never reach the tax table. Once all ten slots are taken, a new guid/ratio pair is
     * dropped without error.
     */
    public void addTax(String guid, String vatName, double ratio, double price, double vat) {
        if (vat == 0) return;
        try {
            // Empty names do not overwrite an earlier tax name, so vatNameHold keeps the last
            // non-empty one.
            if (!vatName.equals("")) vatNameHold = vatName;
            boolean isAdd = true;
            // There is no break, so every slot matching both ratio and guid is updated. isAdd then
            // blocks the insert step.
            for (int i = 0; i < taxField.length; i++) {
                if (taxField[i].ratio == ratio && taxField[i].guid.equals(guid)) {
                    taxField[i].vat += vat;
                    taxField[i].price += price;
                    isAdd = false;
                }
            }
            if (isAdd) {
                for (int i = 0; i < taxField.length; i++) {
                    // The break stores the new pair only in the first free slot found.
                    if (taxField[i].ratio == -1) {
                        taxField[i].guid = guid;
                        taxField[i].ratio = ratio;
                        taxField[i].vat = vat;
                        taxField[i].price = price;
                        taxField[i].name = vatName;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc127", ex);
        }
    }
    /**
     * Formats the numbers into text and forwards to the string overload. qty and bonus go through
     * ArbDbFormat.qty, gift and amountGift through ArbDbFormat.price with the extra true flag, and
     * the remaining amounts through ArbDbFormat.price. Returns the height the drawn row took.
     */
    public int drawDetails(Canvas canvas, int rowY, ArbDbClass.TitleStyle titleStyle, boolean isBold
            , String name, String nameLatin, String group
            , double qty, double bonus, double gift, double price, double total
            , double amountGift, double amountDiscount, double amountVAT1, double amountVAT2
            , String noteText, String paymentTypeName, String empName, String deliveryName
            , boolean showNote, boolean showPaymentType, boolean showEmp, boolean showDelivery
            , boolean showGroup, boolean isMaterialNote, boolean showVat1, boolean showPrice
            , boolean showTotal, boolean showName2) {

        return drawDetails(canvas, rowY, titleStyle, isBold
                , name, nameLatin, group
                , ArbDbFormat.qty(qty), ArbDbFormat.qty(bonus)
                , ArbDbFormat.price(gift, true), ArbDbFormat.price(price), ArbDbFormat.price(total)
                , ArbDbFormat.price(amountGift, true), ArbDbFormat.price(amountDiscount)
                , ArbDbFormat.price(amountVAT1), ArbDbFormat.price(amountVAT2)
                , noteText, paymentTypeName, empName, deliveryName
                , showNote, showPaymentType, showEmp, showDelivery
                , showGroup, isMaterialNote, showVat1, showPrice
                , showTotal, showName2);
    }
    /**
     * Chooses the layout. Style2 or Style4 on non-A4 paper get the stacked receipt lines of
     * drawDetails2, and every other combination gets the columned table of drawDetails1. Both
     * return the vertical space they used, which the caller adds to its row position.
     */
    public int drawDetails(Canvas canvas, int rowY, ArbDbClass.TitleStyle titleStyle, boolean isBold
            , String name, String nameLatin, String group
            , String qty, String bonus, String gift, String price, String total
            , String amountGift, String amountDiscount, String amountVAT1, String amountVAT2
            , String noteText, String paymentTypeName, String empName, String deliveryName
            , boolean showNote, boolean showPaymentType, boolean showEmp, boolean showDelivery
            , boolean showGroup, boolean isMaterialNote, boolean showVat1, boolean showPrice
            , boolean showTotal, boolean showName2) {

        if ((styleType == ArbDbClass.StyleType.Style2 || styleType == ArbDbClass.StyleType.Style4) && !isPrintBillA4) {
            return drawDetails2(canvas, rowY, titleStyle, isBold
                    , name, nameLatin, group
                    , qty, bonus, gift, price, total
                    , amountGift, amountDiscount, amountVAT1, amountVAT2
                    , noteText, paymentTypeName, empName, deliveryName
                    , showNote, showPaymentType, showEmp, showDelivery
                    , showGroup, isMaterialNote, showVat1, showPrice
                    , showTotal, showName2);
        }
        return drawDetails1(canvas, rowY, titleStyle, isBold
                , name, nameLatin, group
                , qty, bonus, gift, price, total
                , amountGift, amountDiscount, amountVAT1, amountVAT2
                , noteText, paymentTypeName, empName, deliveryName
                , showNote, showPaymentType, showEmp, showDelivery
                , showGroup, isMaterialNote, showVat1, showPrice
                , showTotal, showName2);
    }
    /**
     * Draws one item row as a table across the full canvas width and returns its height. The show
     * flags do not all switch the column their names suggest: showNote enables the paymentTypeName
     * column, showPaymentType the empName column, showEmp the deliveryName column and showVat1 the
     * quantity column. showDelivery enables either the discount and two VAT columns (A4 with
     * Style1 or Style3) or a noteText column. Widths are computed first, then a loop over twelve
     * positions draws each enabled column.
     */
    public int drawDetails1(Canvas canvas, int rowY, ArbDbClass.TitleStyle titleStyle, boolean isBold
            , String name, String nameLatin, String group
            , String qty, String bonus, String gift, String price, String total
            , String amountGift, String amountDiscount, String amountVAT1, String amountVAT2
            , String noteText, String paymentTypeName, String empName, String deliveryName
            , boolean showNote, boolean showPaymentType, boolean showEmp, boolean showDelivery
            , boolean showGroup, boolean isMaterialNote, boolean showVat1, boolean showPrice
            , boolean showTotal, boolean showName2) {
        int nameHeight = pageRowHeight;
        boolean isLatinName;
        try {
            // A Latin name is shown only when it is non-empty and differs from the main name. In
            // that case the row uses getPageRowHeightLatin and the name cell is split into an
            // upper and a lower half.
            if (!nameLatin.equals("") && !nameLatin.equals(name)) {
                nameHeight = getPageRowHeightLatin();
                isLatinName = true;
            } else {
                isLatinName = false;
            }
        } catch (Exception ex) {
            Global.addError("Acc094", ex);
            // On failure the default row height is still returned, so the caller's position keeps
            // advancing.
            return nameHeight;
        }

        try {
            // On roll paper, price and total are suppressed unless Setting.isShowDiscExtraTable is
            // on, whatever the caller passed.
            if (!isPrintBillA4 && !Setting.isShowDiscExtraTable) {
                showPrice = false;
                showTotal = false;
            }

            String textGift = "";
            // A non-zero bonus is appended to the quantity text. For example, qty "3" with bonus
            // "1" prints as "3 +1".
            if (ArbConvert.StrToDouble(bonus) != 0) textGift = " +" + bonus;

            int sizeColName = 0, sizeColQty = 0, sizeColGift = 0, sizeColPaymentType = 0, sizeColDelivery = 0
                    , sizeColTotal = 0, sizeColPrice = 0, sizeColAmountGift = 0, sizeColDiscount = 0
                    , sizeColVAT1 = 0, sizeColVAT2 = 0, sizeColEmp = 0;

            // Group mode uses a small fixed set of columns. The name takes two units, quantity
            // one, and with isMaterialNote a gift column takes one more. The delivery column takes
            // whatever width is left, so the row ends at the canvas edge. Example for width 576
            // with isMaterialNote, showEmp and showNote: unit 576/7 = 82, name 164, qty 82, gift
            // 82, payment type 82, delivery 576 - 410 = 166.
            if (showGroup) {
                if (isMaterialNote) {
                    int sizeCol = canvas.getWidth() / 4;
                    if (showEmp && showNote) {
                        sizeCol = canvas.getWidth() / 7;
                    } else if (showEmp) {
                        sizeCol = canvas.getWidth() / 6;
                    } else if (showNote) {
                        sizeCol = canvas.getWidth() / 5;
                    }
                    sizeColName = sizeCol * 2;
                    sizeColQty = sizeCol * 1;
                    sizeColGift = sizeColQty;
                    if (showNote) sizeColPaymentType = sizeColQty;
                    if (showEmp) {
                        sizeColDelivery = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColPaymentType);
                    }
                } else {
                    int sizeCol = canvas.getWidth() / 3;
                    if (showEmp && showNote) {
                        sizeCol = canvas.getWidth() / 6;
                    } else if (showEmp) {
                        sizeCol = canvas.getWidth() / 5;
                    } else if (showNote) {
                        sizeCol = canvas.getWidth() / 4;
                    }
                    sizeColName = sizeCol * 2;
                    sizeColQty = sizeCol * 1;
                    if (showNote) sizeColPaymentType = sizeCol;
                    if (showEmp) {
                        sizeColDelivery = canvas.getWidth() - (sizeColName + sizeColQty + sizeColPaymentType);
                    }
                }
            } else {
                // Outside group mode the width is split into columnCount units, with fractional
                // weights for some columns, and the name always gets three units. Example:
                // isMaterialNote, showNote, showTotal and showVat1 on a 576 canvas give 6 + 1 + 1
                // = 8 units of 72. The name gets 216, gift, amount gift and qty get 72 each, total
                // gets 72, and the payment type column receives the remainder 576 - 504 = 72.
                float columnCount = 4;
                if (isMaterialNote)
                    columnCount = 6;
                if (showEmp)
                    columnCount += 2;
                // Delivery weighs three units when the discount and two VAT columns are drawn (A4
                // with Style1 or Style3), otherwise half a unit for the single note column.
                if (showDelivery) {
                    if (isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3)) {
                        columnCount += 3;
                    } else {
                        columnCount += 0.5;
                    }
                }
                if (showNote)
                    columnCount += 1;
                if (showPaymentType)
                    columnCount += 1.5;
                if (showTotal)
                    columnCount++;
                if (showPrice)
                    columnCount++;

                // Integer truncation here can leave a few pixels unassigned. The remainder
                // assignment below absorbs them into one stretched column.
                int sizeCol = (int) (canvas.getWidth() / columnCount);
                sizeColName = sizeCol * 3;
                if (isMaterialNote) {
                    sizeColGift = sizeCol;
                    sizeColAmountGift = sizeColGift;
                }
                // Without the quantity column, the gift and amount-gift columns widen to one and a
                // half units. The quantity width becomes zero so the remainder sums ignore it.
                if (showVat1) {
                    sizeColQty = sizeCol;
                } else {
                    sizeColGift = (int) (sizeCol * 1.5);
                    sizeColAmountGift = sizeColGift;
                    sizeColQty = 0;
                }
                if (showDelivery) {
                    if (isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3)) {
                        sizeColDiscount = sizeCol;
                        sizeColVAT1 = sizeColDiscount;
                        sizeColVAT2 = sizeColVAT1;
                    } else {
                        sizeColDiscount = sizeCol / 2;
                    }
                }
                if (showNote) sizeColPaymentType = sizeCol;
                if (showPaymentType) sizeColEmp = sizeCol + sizeCol / 2;
                if (showTotal) sizeColTotal = sizeCol;
                if (showPrice) sizeColPrice = sizeCol;

                // Exactly one column takes the leftover width, chosen in this order: delivery when
                // showEmp is set, else the last discount/VAT column when showDelivery is set, else
                // emp, payment type, quantity, or finally amount gift. The remainder subtracts
                // every width assigned so far, so changing any one width changes the stretched
                // column.
                if (showEmp && showDelivery) {
                    sizeColDelivery = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice
                            + sizeColAmountGift + sizeColDiscount + sizeColVAT1 + sizeColVAT2 + sizeColPaymentType + sizeColEmp);
                } else if (showEmp) {
                    sizeColDelivery = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice
                            + sizeColPaymentType + sizeColEmp + sizeColAmountGift);
                } else if (showDelivery) {
                    if (isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3))
                        sizeColVAT2 = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice
                                + sizeColPaymentType + sizeColEmp + sizeColAmountGift + sizeColDiscount + sizeColVAT1);
                    else
                        sizeColDiscount = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice
                                + sizeColPaymentType + sizeColEmp + sizeColAmountGift);
                } else if (showPaymentType)
                    sizeColEmp = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice
                            + sizeColAmountGift + sizeColPaymentType);
                else if (showNote)
                    sizeColPaymentType = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice
                            + sizeColAmountGift);
                else if (!isMaterialNote)
                    sizeColQty = canvas.getWidth() - (sizeColName);
                else
                    sizeColAmountGift = canvas.getWidth() - (sizeColName + sizeColQty + sizeColGift + sizeColTotal + sizeColPrice);
            }

            // column order depends on the text direction
            int colName, colPaymentType, colQty = 2, colGift, colTotal, colPrice, colAmountGift, colEmp, colDelivery
                    , colVAT1, colDiscount, colVAT2;
            // Right-to-left indices mirror the left-to-right ones exactly (each RTL index equals
            // 11 minus the LTR one). The name therefore sits at the right edge in RTL and at the
            // left edge otherwise. The LTR quantity index keeps its initial value 2.
            if (isUseRightLang()) {
                colAmountGift = 5;
                colPrice = 6;
                colEmp = 4;
                colTotal = 7;
                colVAT1 = 2;
                colQty = 9;
                colDiscount = 1;
                colPaymentType = 10;
                colVAT2 = 0;
                colName = 11;
                colGift = 8;
                colDelivery = 3;
            } else {
                colAmountGift = 6;
                colPrice = 5;
                colEmp = 7;
                colTotal = 4;
                colVAT1 = 9;
                colDiscount = 10;
                colPaymentType = 1;
                colVAT2 = 11;
                colName = 0;
                colGift = 3;
                colDelivery = 8;
            }

            int x = 0;
            // Positions 0 to 11 are walked in order, and x advances only after a column is drawn,
            // so enabled columns sit side by side with no gaps. Disabled columns take no space
            // because their position draws nothing.
            for (int i = 0; i < 12; i++) {
                if (i == colName) {
                    // The first call draws the full-height cell with empty text. The two names are
                    // then written into its upper and lower halves without bold.
                    if (isLatinName) {
                        rectTextCenter(canvas, new Rect(x, rowY, x + sizeColName, rowY + nameHeight), "", titleStyle, isBold, true, showName2);
                        rectTextCenter(canvas, new Rect(x, rowY, x + sizeColName, rowY + nameHeight / 2), name, titleStyle, false, true, showName2);
                        rectTextCenter(canvas, new Rect(x, rowY + nameHeight / 2, x + sizeColName, rowY + nameHeight), nameLatin, titleStyle, false, true, showName2);
                    } else {
                        rectTextCenter(canvas, new Rect(x, rowY, x + sizeColName, rowY + nameHeight), name, titleStyle, isBold, true, showName2);
                    }
                    x = x + sizeColName;
                }
                if (i == colPaymentType && showNote) {
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColPaymentType, rowY + nameHeight), paymentTypeName, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColPaymentType;
                }
                if (i == colQty && showVat1) {
                    Rect rectQty = new Rect(x, rowY, x + sizeColQty, rowY + nameHeight);
                    // Negative quantities use the overload with a 1.5 factor and extra flags
                    // instead of the plain call.
                    if (ArbConvert.StrToDouble(qty) < 0) {
                        rectTextCenter(canvas, rectQty, qty + textGift, titleStyle, isBold, (float) 1.5, true, showName2, false);
                    } else {
                        rectTextCenter(canvas, rectQty, qty + textGift, titleStyle, isBold, true, showName2);
                    }
                    x = x + sizeColQty;
                }
                if (i == colGift && sizeColGift != 0) {
                    // When the gift text is empty or "0" and Setting.isGiftTaxtPrint is on, the
                    // cell shows Global.getNameGift() instead of the amount. The amount-gift
                    // column below applies the same rule.
                    String textGiftCol = (!gift.equals("") && !gift.equals("0")) || !Setting.isGiftTaxtPrint ? gift : Global.getNameGift();
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColGift, rowY + nameHeight), textGiftCol, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColGift;
                }
                if (i == colTotal && sizeColTotal != 0) {
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColTotal, rowY + nameHeight), total, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColTotal;
                }
                if (i == colPrice && sizeColPrice != 0) {
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColPrice, rowY + nameHeight), price, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColPrice;
                }
                if (i == colAmountGift && sizeColAmountGift != 0) {
                    String textAmountGift = (!amountGift.equals("") && !amountGift.equals("0")) || !Setting.isGiftTaxtPrint ? amountGift : Global.getNameGift();
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColAmountGift, rowY + nameHeight), textAmountGift, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColAmountGift;
                }
                if (i == colEmp && showPaymentType) {
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColEmp, rowY + nameHeight), empName, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColEmp;
                }
                if (i == colDelivery && showEmp) {
                    rectTextCenter(canvas, new Rect(x, rowY, x + sizeColDelivery, rowY + nameHeight), deliveryName, titleStyle
                            , isBold, true, showName2);
                    x = x + sizeColDelivery;
                }

                // The showDelivery columns are checked on every pass rather than at a single
                // index. In the A4 Style1/Style3 case three cells are drawn at their own
                // positions. Otherwise only the discount position is used, and it carries
                // noteText.
                if (showDelivery) {
                    if (isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3)) {
                        if (i == colVAT1) {
                            rectTextCenter(canvas, new Rect(x, rowY, x + sizeColVAT1, rowY + nameHeight), amountVAT1, titleStyle
                                    , isBold, true, showName2);
                            x = x + sizeColVAT1;
                        }
                        if (i == colDiscount) {
                            rectTextCenter(canvas, new Rect(x, rowY, x + sizeColDiscount, rowY + nameHeight), amountDiscount, titleStyle
                                    , isBold, true, showName2);
                            x = x + sizeColDiscount;
                        }
                        if (i == colVAT2) {
                            rectTextCenter(canvas, new Rect(x, rowY, x + sizeColVAT2, rowY + nameHeight), amountVAT2, titleStyle
                                    , isBold, true, showName2);
                            x = x + sizeColVAT2;
                        }
                    } else {
                        if (i == colDiscount) {
                            rectTextCenter(canvas, new Rect(x, rowY, x + sizeColDiscount, rowY + nameHeight), noteText
                                    , titleStyle, isBold, true, showName2);
                            x = x + sizeColDiscount;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc094", ex);
            return nameHeight;
        }
        return nameHeight;
    }

    /**
     * Draws one item as stacked receipt lines instead of a table. These are an optional group
     * header, a main line with quantity, name and (with isMaterialNote) the line amount, then
     * optional lines for payment type, Latin name, delivery name and employee name. The returned
     * height starts at pageRowHeight for the main line and grows by heightLatin for each other
     * line drawn. Example: a new group plus a Latin name returns pageRowHeight + 2 * heightLatin.
     */
    public int drawDetails2(Canvas canvas, int rowY, ArbDbClass.TitleStyle titleStyle, boolean isBold
            , String name, String nameLatin, String group
            , String qty, String bonus, String gift, String price, String total
            , String amountGift, String amountDiscount, String amountVAT1, String amountVAT2
            , String noteText, String paymentTypeName, String empName, String deliveryName
            , boolean showNote, boolean showPaymentType, boolean showEmp, boolean showDelivery
            , boolean showGroup, boolean isMaterialNote, boolean showVat1, boolean showPrice
            , boolean showTotal, boolean showName2) {
        int height = pageRowHeight;
        try {
            int heightLatin;
            boolean isLatinName;
            // Same Latin-name test as the table layout. Here heightLatin is used as the height of
            // every line, not only the name line.
            if (!nameLatin.equals("") && !nameLatin.equals(name)) {
                heightLatin = getPageRowHeightLatin();
                isLatinName = true;
            } else {
                heightLatin = pageRowHeight;
                isLatinName = false;
            }

            String textGift = "";
            if (ArbConvert.StrToDouble(bonus) != 0) textGift = " +" + bonus;

            int width = canvas.getWidth();
            // Widths come in fifths. With showGroup and no isMaterialNote, the name takes four and
            // the quantity one, with no price cell. Otherwise the name takes three, price one and
            // quantity one. Example: width 576 gives units of 115, so name 345, price 115 and qty
            // 115, with one pixel unused.
            int sizeCol = canvas.getWidth() / 5;
            int sizeColName, sizeColQty, sizeColPrice;
            if (showGroup && !isMaterialNote) {
                sizeColName = sizeCol * 4;
                sizeColQty = sizeCol * 1;
                sizeColPrice = 0;
            } else {
                sizeColName = sizeCol * 3;
                sizeColPrice = sizeCol * 1;
                sizeColQty = sizeColPrice;
            }

            int ypos = rowY;
            if (isUseRightLang()) {
                String textNote = "";
                // With showDelivery, the note text is placed in front of the amount, separated by
                // two spaces.
                if (showDelivery) textNote = noteText + "  ";

                // The group header spans the whole width at 1.2 size and is drawn once per change
                // of group, tracked in groupNameHold. An empty group name never prints a header or
                // changes the tracker.
                if (!groupNameHold.equals(group) && !group.equals("")) {
                    rectTextRight(canvas, new Rect(0, ypos, width, ypos + heightLatin), group, false, true, true, 1.2f);
                    groupNameHold = group;
                    height += heightLatin;
                    ypos += heightLatin;
                }

                int xpos = 0;
                // In right-to-left order the amount cell sits at x 0, the name follows it, and the
                // quantity cell is at the right, prefixed with "x".
                if (isMaterialNote) {
                    Rect rectPrice = new Rect(xpos, ypos, xpos + sizeColPrice, ypos + heightLatin);
                    rectTextLeft(canvas, rectPrice, textNote + currencyCode + ArbDbFormat.price(amountGift) + "  ", false, true);
                    xpos += sizeColPrice;
                }
                Rect rectName = new Rect(xpos, ypos, xpos + sizeColName, ypos + heightLatin);
                rectTextRight(canvas, rectName, name, false, true);
                xpos += sizeColName;

                Rect rectQty = new Rect(xpos, ypos, xpos + sizeColQty, ypos + heightLatin);
                rectTextLeft(canvas, rectQty, "  x" + qty + textGift, false, true);
                // Only ypos moves here, because height already counts the main line from its
                // initial value.
                ypos += heightLatin;

                // Extra lines start at sizeColPrice so they sit under the name cell. Each one adds
                // heightLatin to both ypos and the returned height.
                if (showNote && !paymentTypeName.equals("")) {
                    rectTextRight(canvas, new Rect(sizeColPrice, ypos, sizeColPrice + sizeColName, ypos + heightLatin), paymentTypeName, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
                if (isLatinName && !nameLatin.equals("")) {
                    rectTextRight(canvas, new Rect(sizeColPrice, ypos, sizeColPrice + sizeColName, ypos + heightLatin), nameLatin, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
                if (showEmp && !deliveryName.equals("")) {
                    rectTextRight(canvas, new Rect(sizeColPrice, ypos, sizeColPrice + sizeColName, ypos + heightLatin), deliveryName, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
                if (showPaymentType && !empName.equals("")) {
                    rectTextRight(canvas, new Rect(sizeColPrice, ypos, sizeColPrice + sizeColName, ypos + heightLatin), empName, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
            } else {
                String textNote = "";
                if (showDelivery) textNote = "  " + noteText;

                if (!groupNameHold.equals(group) && !group.equals("")) {
                    rectTextLeft(canvas, new Rect(0, ypos, width, ypos + heightLatin), group, false, true, true, 1.2f);
                    groupNameHold = group;
                    height += heightLatin;
                    ypos += heightLatin;
                }

                int xpos = 0;
                // In left-to-right order the quantity cell comes first, right-aligned with an "x"
                // suffix, then the name, then the amount cell.
                Rect rectQty = new Rect(xpos, ypos, xpos + sizeColQty, ypos + heightLatin);
                rectTextRight(canvas, rectQty, qty + textGift + "x  ", false, true);
                xpos += sizeColQty;

                Rect rectName = new Rect(xpos, ypos, xpos + sizeColName, ypos + heightLatin);
                rectTextLeft(canvas, rectName, name, false, true);
                xpos += sizeColName;

                if (isMaterialNote) {
                    Rect rectPrice = new Rect(xpos, ypos, xpos + sizeColPrice, ypos + heightLatin);
                    rectTextRight(canvas, rectPrice, "  " + currencyCode + ArbDbFormat.price(amountGift) + currencyCode + textNote, false, true);
                }
                ypos += heightLatin;

                if (showNote && !paymentTypeName.equals("")) {
                    // Extra lines start at sizeColQty so they line up under the name cell in this
                    // direction.
                    rectTextLeft(canvas, new Rect(sizeColQty, ypos, sizeColQty + sizeColName, ypos + heightLatin), paymentTypeName, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
                if (isLatinName && !nameLatin.equals("")) {
                    rectTextLeft(canvas, new Rect(sizeColQty, ypos, sizeColQty + sizeColName, ypos + heightLatin), nameLatin, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
                if (showEmp && !deliveryName.equals("")) {
                    rectTextLeft(canvas, new Rect(sizeColQty, ypos, sizeColQty + sizeColName, ypos + heightLatin), deliveryName, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
                if (showPaymentType && !empName.equals("")) {
                    rectTextLeft(canvas, new Rect(sizeColQty, ypos, sizeColQty + sizeColName, ypos + heightLatin), empName, false, true);
                    height += heightLatin;
                    ypos += heightLatin;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc094", ex);
            return height;
        }
        return height;
    }


    /**
     * Formats both numbers with ArbDbFormat.price, the quantity included, and forwards to the
     * string overload with isNotes as its isVat flag.
     */
    public void drawDetails(Canvas canvas, int rowY, ArbDbClass.TitleStyle titleStyle, boolean isBold
            , String name, double amountQty, double amountPrice, String noteText, boolean isNotes) {
        drawDetails(canvas, rowY, titleStyle, isBold, name, ArbDbFormat.price(amountQty), ArbDbFormat.price(amountPrice)
                , noteText, isNotes);
    }
    /**
     * Draws a plain name, quantity and price row, with a fourth column carrying noteText when
     * isVat is true. Example on a 560 canvas: with isVat the unit is 80, the name gets 240,
     * quantity and price 80 each, and the note column 560 - 400 = 160. Without it the unit is 112
     * and the name takes the rest, 560 - 224 = 336. Right-to-left reverses the order so the name
     * ends at the right edge.
     */
    public void drawDetails(Canvas canvas, int rowY, ArbDbClass.TitleStyle titleStyle, boolean isBold
            , String name, String amountQty, String amountPrice, String noteText
            , boolean isVat) {

        try {
            int sizeCol6 = canvas.getWidth() / 6;
            int sizeCol5 = canvas.getWidth() / 5;
            int sizeColumn = sizeCol5;
            if (isVat) sizeColumn = canvas.getWidth() / 7;
            int sizeColName = sizeColumn * 3;
            int sizeColVat = 0;
            if (isVat)
                sizeColVat = canvas.getWidth() - (sizeColName + sizeColumn + sizeColumn);
            else
                sizeColName = canvas.getWidth() - (sizeColumn + sizeColumn);

            int xpos = 0;

            boolean isUseRight = isUseRightLang();
            if (isUseRight) {
                if (isVat) {
                    Rect rectColVat = new Rect(xpos, rowY, xpos + sizeColVat, rowY + pageRowHeight);
                    rectTextCenter(canvas, rectColVat, noteText, titleStyle, isBold, true);
                    xpos += sizeColVat;
                }

                Rect rectColPrice = new Rect(xpos, rowY, xpos + sizeColumn, rowY + pageRowHeight);
                rectTextCenter(canvas, rectColPrice, amountPrice, titleStyle, isBold, true);
                xpos += sizeColumn;

                Rect rectColQty = new Rect(xpos, rowY, xpos + sizeColumn, rowY + pageRowHeight);
                rectTextCenter(canvas, rectColQty, amountQty, titleStyle, isBold, true);
                xpos += sizeColumn;

                Rect rectColName = new Rect(xpos, rowY, xpos + sizeColName, rowY + pageRowHeight);
                rectTextCenter(canvas, rectColName, name, titleStyle, isBold, true);
            } else {
                Rect rectColName = new Rect(xpos, rowY, xpos + sizeColName, rowY + pageRowHeight);
                rectTextCenter(canvas, rectColName, name, titleStyle, isBold, true);
                xpos += sizeColName;

                Rect rectColQty = new Rect(xpos, rowY, xpos + sizeColumn, rowY + pageRowHeight);
                rectTextCenter(canvas, rectColQty, amountQty, titleStyle, isBold, true);
                xpos += sizeColumn;

                Rect rectColPrice = new Rect(xpos, rowY, xpos + sizeColumn, rowY + pageRowHeight);
                rectTextCenter(canvas, rectColPrice, amountPrice, titleStyle, isBold, true);
                xpos += sizeColumn;

                if (isVat) {
                    Rect rectColVat = new Rect(xpos, rowY, xpos + sizeColVat, rowY + pageRowHeight);
                    rectTextCenter(canvas, rectColVat, noteText, titleStyle, isBold, true);
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc097", ex);
        }
    }

    /**
     * Draws three centered cells with no title style. col1 gets three sevenths, col2 one seventh
     * and col3 the remainder; width 560 gives 240, 80 and 240. In right-to-left mode col3 starts
     * at x 0 and col1 ends at the right edge.
     */
    public void drawDetails(Canvas canvas, int rowY, boolean isBold, String col1, String col2, String col3) {
        try {
            int sizeCol7 = canvas.getWidth() / 7;
            int sizeColumn = sizeCol7 * 3;
            int sizeColLast = canvas.getWidth() - (sizeColumn + sizeCol7);

            if (isUseRightLang()) {
                Rect rectCol3 = new Rect(0, rowY, sizeColLast, rowY + pageRowHeight);
                Rect rectCol2 = new Rect(sizeColLast, rowY, sizeColLast + sizeCol7, rowY + pageRowHeight);
                Rect rectCol1 = new Rect(sizeColLast + sizeCol7, rowY, sizeColLast + sizeCol7 + sizeColumn, rowY + pageRowHeight);
                rectTextCenter(canvas, rectCol3, col3, ArbDbClass.TitleStyle.None, isBold, true);
                rectTextCenter(canvas, rectCol2, col2, ArbDbClass.TitleStyle.None, isBold, true);
                rectTextCenter(canvas, rectCol1, col1, ArbDbClass.TitleStyle.None, isBold, true);
            } else {
                Rect rectCol1 = new Rect(0, rowY, sizeColumn, rowY + pageRowHeight);
                Rect rectCol2 = new Rect(sizeColumn, rowY, sizeColumn + sizeCol7, rowY + pageRowHeight);
                Rect rectCol3 = new Rect(sizeColumn + sizeCol7, rowY, sizeColumn + sizeCol7 + sizeColLast, rowY + pageRowHeight);
                rectTextCenter(canvas, rectCol1, col1, ArbDbClass.TitleStyle.None, isBold, true);
                rectTextCenter(canvas, rectCol2, col2, ArbDbClass.TitleStyle.None, isBold, true);
                rectTextCenter(canvas, rectCol3, col3, ArbDbClass.TitleStyle.None, isBold, true);
            }
        } catch (Exception ex) {
            Global.addError("Acc098", ex);
        }
    }
    /**
     * The branch's PrintInfo text replaces Setting.printerInformation whenever it is non-empty.
     * Returns the position from printInfoText, or the unchanged rowY if anything throws.
     */
    public int drawInformationBottom(Canvas canvas, int rowY) {
        try {
            String info = Setting.printerInformation;
            if (!branchInfo.PrintInfo.equals("")) {
                info = branchInfo.PrintInfo;
            }
            return printInfoText(canvas, info, rowY, canvas.getWidth(), 0, true, false);
        } catch (Exception ex) {
            Global.addError("Acc028", ex);
            return rowY;
        }
    }

    /**
     * Prints the current user's name after the localized editor label, followed by the address and
     * notes when they are not empty, each on a line getHeightTextInfo() tall. Nothing is drawn
     * when Setting.isPrintUser is off or no Users row matches Global.userGUID. rowY advances as
     * each line is drawn, so an exception midway returns the position after the lines already
     * printed.
     */
    public int drawUser(Canvas canvas, int rowY) {
        try {
            if (!Setting.isPrintUser) return rowY;
            int heightTextBase = getHeightTextInfo();
            ArbDbCursor dbCursor1 = null;
            try {
                // The name column comes from getFieldName() and is aliased to Name, so the reader
                // below does not depend on which column that is.
                String sql = "select " + getFieldName() + " as Name, Address, Notes from Users where GUID = '" + Global.userGUID + "'";
                dbCursor1 = Global.conSync().rawQuery(sql);
                dbCursor1.moveToFirst();
                if (!dbCursor1.isAfterLast()) {
                    String nameUser = dbCursor1.getStr("Name");
                    String addressUser = dbCursor1.getStr("Address");
                    String notesUser = dbCursor1.getStr("Notes");

                    nameUser = getLangName(R.string.editor) + ": " + nameUser;
                    rectTextCenter(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + heightTextBase), nameUser, ArbDbClass.TitleStyle.None, false, false);
                    rowY += heightTextBase;
                    if (!addressUser.equals("")) {
                        rectTextCenter(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + heightTextBase), addressUser, ArbDbClass.TitleStyle.None, false, false);
                        rowY += heightTextBase;
                    }
                    if (!notesUser.equals("")) {
                        rectTextCenter(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + heightTextBase), notesUser, ArbDbClass.TitleStyle.None, false, false);
                        rowY += heightTextBase;
                    }
                }
            } finally {
                // The cursor is closed even when reading or drawing throws. The outer catch then
                // logs the error.
                if (dbCursor1 != null) dbCursor1.close();
            }
        } catch (Exception ex) {
            Global.addError("Acc028", ex);
        }
        return rowY;
    }


    /**
     * Sums all used tax slots into one VAT figure and a taxable amount. It also builds the two
     * labels, adding a "(ratio%)" suffix for each slot that has both a non-zero ratio and a name.
     * When a slot's price and VAT have opposite signs, the VAT is added to netto, so price 115
     * with vat -15 gives netto 100. A negative VAT over a positive netto is then made positive, so
     * that example reports 15.
     */
    private ArbDbClass.TTotalVAT getTaxTotal() {
        try {
            ArbDbClass.TTotalVAT vatTotal = new ArbDbClass.TTotalVAT();
            vatTotal.vat = 0;
            vatTotal.netto = 0;
            vatTotal.vatText = getLangName(R.string.vat);
            vatTotal.vatTextTotal = getLangName(R.string.total_vat);

            // The stored tax name replaces only the total label. The per-ratio suffixes are still
            // appended to it.
            if (Setting.isUseTaxCardName && !vatNameHold.equals("")) vatTotal.vatTextTotal = vatNameHold;

            for (int i = 0; i < taxField.length; i++) {
                if (taxField[i].ratio == -1) continue;
                if ((taxField[i].ratio != 0 && !taxField[i].name.equals(""))) {
                    vatTotal.vatText = vatTotal.vatText + " (" + ArbDbFormat.price(taxField[i].ratio) + "%) ";
                    vatTotal.vatTextTotal = vatTotal.vatTextTotal + " (" + ArbDbFormat.price(taxField[i].ratio) + "%) ";
                }
                vatTotal.vat += taxField[i].vat;
                vatTotal.netto += taxField[i].price;
                if (taxField[i].price > 0 && taxField[i].vat < 0) {
                    vatTotal.netto += taxField[i].vat;
                } else if (taxField[i].price < 0 && taxField[i].vat > 0) {
                    vatTotal.netto += taxField[i].vat;
                }
            }
            if (vatTotal.netto > 0 && vatTotal.vat < 0) vatTotal.vat = vatTotal.vat * -1;

            return vatTotal;
        } catch (Exception ex) {
            Global.addError("Acc409", ex);
            // On failure a fresh TTotalVAT is returned, without the localized labels set above.
            return new ArbDbClass.TTotalVAT();
        }
    }
    /**
     * Draws a tax table with one header row and one row per used slot, and returns the position
     * below it. With no used slots nothing is drawn and rowY comes back unchanged. The table has
     * three columns (ratio, net, VAT amount) and gains a fourth total column when the computed net
     * differs from the total passed in.
     */
    public int drawTaxDetails(Canvas canvas, int rowY, double total) {
        boolean isFirst = true;
        boolean isNetto = false;

        try {
            // only the last used tax entry is compared against the total
            double nettoTemp = 0;
            for (int i = 0; i < taxField.length; i++) {
                if (taxField[i].ratio == -1) continue;
                if (taxField[i].price > 0 && taxField[i].vat < 0) {
                    nettoTemp = taxField[i].price;
                } else if (taxField[i].price < 0 && taxField[i].vat > 0) {
                    nettoTemp = taxField[i].price;
                } else {
                    nettoTemp = taxField[i].price + taxField[i].vat;
                }
            }
            // This is an exact double comparison, so any difference, however small, switches on
            // the fourth column.
            if (nettoTemp != total) isNetto = true;

            for (int i = 0; i < taxField.length; i++) {
                if (taxField[i].ratio == -1) continue;
                if (isFirst) {
                    String text1 = getLangName(R.string.vat_ratio);
                    String text2 = getLangName(R.string.vat_amount);
                    String text3 = getLangName(R.string.net);
                    String text4 = getLangName(R.string.total);

                    int sizeCol = canvas.getWidth() / 3;
                    if (isNetto) {
                        sizeCol = canvas.getWidth() / 4;
                    }

                    int xPos = 0;
                    if (isUseRightLang()) {
                        if (isNetto) {
                            Rect rectCol = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                            rectTextCenter(canvas, rectCol, text4, ArbDbClass.TitleStyle.None, false);
                            xPos += sizeCol;
                        }

                        Rect rect21 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rect21, text2, ArbDbClass.TitleStyle.None, false);
                        xPos += sizeCol;

                        Rect rect31 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rect31, text3, ArbDbClass.TitleStyle.None, false);
                        xPos += sizeCol;

                        Rect rect41 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rect41, text1, ArbDbClass.TitleStyle.None, false);
                    } else {
                        Rect rectCol1 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rectCol1, text1, ArbDbClass.TitleStyle.None, false);
                        xPos += sizeCol;

                        Rect rectCol2 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rectCol2, text3, ArbDbClass.TitleStyle.None, false);
                        xPos += sizeCol;

                        Rect rectCol3 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rectCol3, text2, ArbDbClass.TitleStyle.None, false);
                        xPos += sizeCol;

                        if (isNetto) {
                            Rect rectCol = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                            rectTextCenter(canvas, rectCol, text4, ArbDbClass.TitleStyle.None, false);
                        }
                    }
                    rowY += pageRowHeight;
                    isFirst = false;
                }

                // Row values depend on the sign pattern. With the same signs, price is the net and
                // the total is price + vat: 100 and 15 give net 100, VAT 15, total 115. With
                // opposite signs, price is the total, the net is price + vat and a negative VAT is
                // shown positive: 115 and -15 give net 100, VAT 15, total 115.
                String text = taxField[i].name + "  " + ArbDbFormat.price(taxField[i].ratio) + " %";
                String nettoOnly;
                String vatOnly;
                String totalOnly;

                if (taxField[i].price > 0 && taxField[i].vat < 0) {
                    vatOnly = ArbDbFormat.price(taxField[i].vat * -1);
                    nettoOnly = ArbDbFormat.price(taxField[i].price + taxField[i].vat);
                    totalOnly = ArbDbFormat.price(taxField[i].price);
                } else if (taxField[i].price < 0 && taxField[i].vat > 0) {
                    vatOnly = ArbDbFormat.price(taxField[i].vat);
                    nettoOnly = ArbDbFormat.price(taxField[i].price + taxField[i].vat);
                    totalOnly = ArbDbFormat.price(taxField[i].price);
                } else {
                    vatOnly = ArbDbFormat.price(taxField[i].vat);
                    nettoOnly = ArbDbFormat.price(taxField[i].price);
                    totalOnly = ArbDbFormat.price(taxField[i].price + taxField[i].vat);
                }

                int sizeCol = canvas.getWidth() / 3;
                if (isNetto) {
                    sizeCol = canvas.getWidth() / 4;
                }

                int xPos = 0;
                // Right-to-left puts the total (when shown) at the left, then VAT, net and the
                // ratio label at the right, matching the header order.
                if (isUseRightLang()) {
                    if (isNetto) {
                        Rect rectCol = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rectCol, totalOnly, ArbDbClass.TitleStyle.None, false);
                        xPos += sizeCol;
                    }

                    Rect rect21 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                    rectTextCenter(canvas, rect21, vatOnly, ArbDbClass.TitleStyle.None, false);
                    xPos += sizeCol;

                    Rect rect31 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                    rectTextCenter(canvas, rect31, nettoOnly, ArbDbClass.TitleStyle.None, false);
                    xPos += sizeCol;

                    Rect rect41 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                    rectTextCenter(canvas, rect41, text, ArbDbClass.TitleStyle.None, false);
                } else {
                    Rect rectCol1 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                    rectTextCenter(canvas, rectCol1, text, ArbDbClass.TitleStyle.None, false);
                    xPos += sizeCol;

                    Rect rectCol2 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                    rectTextCenter(canvas, rectCol2, nettoOnly, ArbDbClass.TitleStyle.None, false);
                    xPos += sizeCol;

                    Rect rectCol3 = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                    rectTextCenter(canvas, rectCol3, vatOnly, ArbDbClass.TitleStyle.None, false);
                    xPos += sizeCol;

                    if (isNetto) {
                        Rect rectCol = new Rect(xPos, rowY, xPos + sizeCol, rowY + pageRowHeight);
                        rectTextCenter(canvas, rectCol, totalOnly, ArbDbClass.TitleStyle.None, false);
                    }
                }
                rowY += pageRowHeight;
            }
        } catch (Exception ex) {
            Global.addError("Acc409", ex);
        }
        return rowY;
    }

    /**
     * Prints the totals block below the item rows and returns the new position. It optionally
     * draws the tax table first. It then calls drawTotalStyle1 for Style1 and Style2 and
     * drawTotalStyle2 for the other styles, passing the summary from getTaxTotal. balance is paid
     * minus total and feeds the residual line of drawTotalStyle1.
     */
    public int drawTotal(Canvas canvas, int rowY, double discountRatio, double discountAmount, double vatRatio, double vatAmount, double exciseRatio
            , double exciseAmount, double cashRate, double bankRate, double cash, double bank, double amount, double paidAmount, double total
            , double netPayable, double qty, double additionAmount, double discountsAmount, boolean isPrintPayment) {
        double balance = paidAmount - total;
        try {
            // A currency code of "1" is cleared on the field itself, so it stays cleared for later
            // draws on this instance.
            if (currencyCode.trim().equals("1")) currencyCode = "";

            String discountName = getLangName(R.string.discount1);
            // A non-zero ratio is added to the label, so ratio 10 gives the discount label
            // followed by the formatted 10 and "%".
            if (discountRatio != 0) discountName = discountName + " " + ArbDbFormat.price(discountRatio) + "%";
            String exciseName = getLangName(R.string.extra);
            if (exciseRatio != 0) exciseName = exciseName + " " + ArbDbFormat.price(exciseRatio) + "%";
            String vatName = getLangName(R.string.tax);
            if (vatRatio != 0) vatName = vatName + " " + ArbDbFormat.price(vatRatio) + "%";

            String netName;
            // Language index 5 shows the gross label for the final amount instead of the net one.
            if (Setting.indexLangUser != 5) {
                netName = getLangName(R.string.net);
            } else netName = getLangName(R.string.gross);

            // The tax table compares its rows against netPayable to decide whether to show its
            // extra total column.
            if (Setting.isPrintTaxDetails) rowY = drawTaxDetails(canvas, rowY, netPayable);

            if (styleType != ArbDbClass.StyleType.Style1 && styleType != ArbDbClass.StyleType.Style2) {
                ArbDbClass.TTotalVAT taxTotal = getTaxTotal();
                double vatT = 0;
                double nettoT = 0;
                String vatText = "";
                // For these styles the VAT summary rows are suppressed when the tax table was
                // already printed, because drawTotalStyle2 itself does not check
                // Setting.isPrintTaxDetails. The total-VAT label is used here.
                if (taxTotal.vat != 0 && !Setting.isPrintTaxDetails) {
                    vatText = taxTotal.vatTextTotal;
                    vatT = taxTotal.vat;
                    nettoT = taxTotal.netto;
                }
                rowY = drawTotalStyle2(canvas, rowY, discountName, discountAmount, vatName, vatAmount, exciseName, exciseAmount, cashRate, bankRate, cash, bank
                        , amount, paidAmount, total, netName, netPayable, isPrintPayment, balance, qty
                        , additionAmount, discountsAmount, vatText, vatT, nettoT);
            } else {
                ArbDbClass.TTotalVAT taxTotal = getTaxTotal();
                double vatT = 0;
                double nettoT = 0;
                String vatText = "";
                // Here the summary is passed whenever VAT is non-zero, because drawTotalStyle1
                // skips it itself under Setting.isPrintTaxDetails. The shorter VAT label is used.
                if (taxTotal.vat != 0) {
                    vatText = taxTotal.vatText;
                    vatT = taxTotal.vat;
                    nettoT = taxTotal.netto;
                }
                rowY = drawTotalStyle1(canvas, rowY, discountName, discountAmount, vatName, vatAmount, exciseName, exciseAmount, cashRate, bankRate, cash, bank
                        , amount, paidAmount, total, netName, netPayable, isPrintPayment, balance, qty
                        , additionAmount, discountsAmount, vatText, vatT, nettoT);
            }
        } catch (Exception ex) {
            Global.addError("Acc044", ex);
        }
        return rowY;
    }

    /**
     * Draws the totals as a framed block of label/amount rows. With isPrintPayment, the width
     * splits into a summary half and a payment half (cash, bank, paid, residual), with the summary
     * on the right in right-to-left mode. Otherwise the summary spans the full width and ends with
     * the net payable in larger bold text. Each drawTotalRow call returns the bottom of the row it
     * drew, which becomes the next rect's top.
     */
    public int drawTotalStyle1(Canvas canvas, int rowY, String discountName, double discountAmount, String vatName, double vatAmount, String exciseName
            , double exciseAmount, double cashRate, double bankRate, double cash, double bank, double amount, double paidAmount, double total
            , String netName, double netPayable, boolean isPrintPayment, double balance, double qty
            , double additionAmount, double discountsAmount, String vatNameTotal, double vatAmountTotal, double nettoAmountTotal) {
        // The integer division runs first, so the line height is a multiple of 2.5. pageRowHeight
        // 30 and 32 both give 10 * 2.5 = 25.
        int heightLine = (int) ((pageRowHeight / 3) * 2.5);
        rowY = drawLineWidth(canvas, rowY, canvas.getWidth());
        Rect rect;
        Rect rectPay;
        // isAll is passed as drawTotalRow's isLine flag, so the inner divider between label and
        // amount is drawn only in full-width mode.
        boolean isAll = true;
        if (isPrintPayment) {
            isAll = false;
            int width = canvas.getWidth() / 2;
            if (isUseRightLang()) {
                rect = new Rect(width, rowY, canvas.getWidth(), rowY + heightLine);
                rectPay = new Rect(0, rowY, width, rowY + heightLine);
            } else {
                rect = new Rect(0, rowY, width, rowY + heightLine);
                rectPay = new Rect(width, rowY, canvas.getWidth(), rowY + heightLine);
            }
        } else {
            rect = new Rect(0, rowY, canvas.getWidth(), rowY + heightLine);
            rectPay = new Rect(rect);
        }

        // rowZero keeps the top of the block for the vertical separator drawn between the two
        // halves at the end.
        int rowZero = rowY;
        if (Setting.isPrintTotalQty) {
            String textTotalQty = getLangName(R.string.total_mats);
            String textQty = ArbDbFormat.qty(qty);
            rowY = drawTotalRow(canvas, rect, textTotalQty, textQty, isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (discountsAmount != 0) {
            rowY = drawTotalRow(canvas, rect, getLangName(R.string.total_discounts), ArbDbFormat.price(discountsAmount), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (additionAmount != 0) {
            rowY = drawTotalRow(canvas, rect, getLangName(R.string.total_additions), ArbDbFormat.price(additionAmount), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (vatAmountTotal != 0 && !Setting.isPrintTaxDetails) {
            // The taxable-amount row's bottom is written straight into rect.top, so the VAT row
            // lands directly below it.
            rect.top = drawTotalRow(canvas, rect, getLangName(R.string.taxable_amount), ArbDbFormat.price(nettoAmountTotal), isAll);
            rect.bottom = rect.top + heightLine;
            rowY = drawTotalRow(canvas, rect, vatNameTotal, ArbDbFormat.price(vatAmountTotal, true), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        // The bill amount before adjustments is printed only when some adjustment follows it. Cash
        // and bank rates count only without the payment panel, since only then are they printed in
        // this column.
        if (discountAmount != 0 || exciseAmount != 0 || vatAmount != 0 || (cashRate != 0 && !isPrintPayment) || (bankRate != 0 && !isPrintPayment)) {
            rowY = drawTotalRow(canvas, rect, getLangName(R.string.bill_amount), ArbDbFormat.price(amount, true), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (discountAmount != 0) {
            rowY = drawTotalRow(canvas, rect, discountName, ArbDbFormat.price(discountAmount, true), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (exciseAmount != 0) {
            rowY = drawTotalRow(canvas, rect, exciseName, ArbDbFormat.price(exciseAmount, true), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (vatAmount != 0) {
            rowY = drawTotalRow(canvas, rect, vatName, ArbDbFormat.price(vatAmount, true), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (cashRate != 0 && !isPrintPayment) {
            rowY = drawTotalRow(canvas, rect, getLangName(R.string.cash_payment), ArbDbFormat.price(cashRate), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }
        if (bankRate != 0 && !isPrintPayment) {
            rowY = drawTotalRow(canvas, rect, getLangName(R.string.bank_payment), ArbDbFormat.price(bankRate), isAll);
            rect.top = rowY;
            rect.bottom = rect.top + heightLine;
        }

        // Payment rows are drawn into rectPay with the divider off and advance only rectPay, so
        // the two halves grow independently.
        if (cash != 0 && isPrintPayment) {
            rectPay.top = drawTotalRow(canvas, rectPay, getLangName(R.string.cash), ArbDbFormat.price(cash, true), false);
            rectPay.bottom = rectPay.top + heightLine;
        }
        if (bank != 0 && isPrintPayment) {
            rectPay.top = drawTotalRow(canvas, rectPay, getLangName(R.string.bank), ArbDbFormat.price(bank, true), false);
            rectPay.bottom = rectPay.top + heightLine;
        }

        if (isPrintPayment) {
            rectPay.top = drawTotalRow(canvas, rectPay, getLangName(R.string.paid), ArbDbFormat.price(paidAmount, true), false);
            rectPay.bottom = rectPay.top + heightLine;
        }
        if (isPrintPayment) {
            rectPay.top = drawTotalRow(canvas, rectPay, getLangName(R.string.residual), ArbDbFormat.price(balance, true), false);
            rectPay.bottom = rectPay.top + heightLine;
        }


        // When the payment half is more than one line longer, the net row moves down to sit level
        // with the last payment row, so both halves end on the same line. Example with heightLine
        // 25: a summary bottom of 150 and a payment bottom of 250 move the net row to 200..225.
        if (isPrintPayment && rect.bottom < rectPay.bottom - heightLine) {
            rect.top = rectPay.top - heightLine;
            rect.bottom = rectPay.bottom - heightLine;
        }

        if (isPrintPayment) {
            // With payments, the net row shows total rather than netPayable. It is followed by a
            // full-width line and a vertical separator from rowZero down at rect.left.
            rowY = drawTotalRow(canvas, rect, netName, ArbDbFormat.pricePrint(total) + currencyCode, isAll);
            rowY = drawLineWidth(canvas, rowY, canvas.getWidth());
            drawLineHeight(canvas, rect.left, rowZero + 1, rowY - 1);
        } else {
            // Without payments, the net payable is centered in bold at 1.2 size in the last rect,
            // and the position below it is returned.
            String netPayableName = netName + ": " + ArbDbFormat.pricePrint(netPayable) + currencyCode;
            rectTextCenter(canvas, rect, netPayableName, ArbDbClass.TitleStyle.None, true, (float) 1.2, false, false, false);
            rowY = rect.bottom;
        }
        return rowY;
    }

    /**
     * Draws the totals as full-width rows with no payment panel, ending in the net payable line,
     * two rows tall at 1.5 size. The first rows use drawTotalRow's returned bottom. Later rows
     * advance rowY by one row first and draw into the row just passed, which gives the same
     * spacing. The residual here is paidAmount - netPayable, whereas drawTotalStyle1 prints
     * paidAmount - total.
     */
    public int drawTotalStyle2(Canvas canvas, int rowY, String discountName, double discountAmount, String vatName, double vatAmount, String exciseName
            , double exciseAmount, double cashRate, double bankRate, double cash, double bank, double amount, double paidAmount, double total
            , String netName, double netPayable, boolean isPrintPayment, double balance, double qty
            , double additionAmount, double discountsAmount, String vatNameTotal, double vatAmountTotal, double nettoAmountTotal) {
        int height = pageRowHeight;
        if (Setting.isPrintTotalQty) {
            String textTotalQty = getLangName(R.string.total_mats);
            String textQty = ArbDbFormat.qty(qty);
            rowY = drawTotalRow(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), textTotalQty, textQty, true);
        }
        if (discountsAmount != 0) {
            rowY = drawTotalRow(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.total_discounts), ArbDbFormat.price(discountsAmount), true);
        }
        if (additionAmount != 0) {
            rowY = drawTotalRow(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.total_additions), ArbDbFormat.price(additionAmount), true);
        }
        // This row does not check Setting.isPrintTaxDetails. drawTotal passes a zero amount in
        // that case, so the row is skipped.
        if (vatAmountTotal != 0) {
            rowY = drawTotalRow(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.total_before_tax), ArbDbFormat.price(nettoAmountTotal), true);
            rowY = drawTotalRow(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), vatNameTotal, ArbDbFormat.price(vatAmountTotal), true);
        }
        // The overall total heads the adjustment list only when an adjustment or payment follows
        // it.
        if (discountAmount != 0 || vatAmount != 0 || exciseAmount != 0 || cashRate != 0 || bankRate != 0 || paidAmount != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), getLangName(R.string.total), ArbDbFormat.price(amount), true);
        }
        if (discountAmount != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), discountName, ArbDbFormat.price(discountAmount), true);
        }
        if (exciseAmount != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), exciseName, ArbDbFormat.price(exciseAmount), true);
        }
        if (vatAmount != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), vatName, ArbDbFormat.price(vatAmount), true);
        }
        if (cashRate != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), getLangName(R.string.cash_payment), ArbDbFormat.price(cashRate), true);
        }
        if (bankRate != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), getLangName(R.string.bank_payment), ArbDbFormat.price(bankRate), true);
        }
        // A non-zero paid amount adds both the paid and residual lines. Paid 200 against net
        // payable 175 prints a residual of 25.
        if (paidAmount != 0) {
            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), getLangName(R.string.paid), ArbDbFormat.price(paidAmount), true);

            rowY += height;
            drawTotalRow(canvas, new Rect(0, rowY - height, canvas.getWidth(), rowY), getLangName(R.string.residual), ArbDbFormat.price(paidAmount - netPayable, true), true);
        }
        String netPayableName = netName + ": " + ArbDbFormat.pricePrint(netPayable) + currencyCode;
        rectTextCenter(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + (pageRowHeight * 2)), netPayableName, ArbDbClass.TitleStyle.None, true, (float) 1.5, false, false, true);
        rowY += pageRowHeight * 2;
        return rowY;
    }

    /**
     * Draws two label/amount pairs in one row as four equal cells, each a quarter of rect's width.
     * Right-to-left order from the left edge is rightQty, rightText, leftQty, leftText;
     * left-to-right is leftText, leftQty, rightText, rightQty. isLine only chooses between this
     * four-cell form and the two-cell form below. A vertical line is then drawn at x =
     * rect.width() / 2 and rect.bottom is returned.
     */
    public int drawTotalRow(Canvas canvas, Rect rect, String leftText, String leftQty, String rightText, String rightQty, boolean isLine) {
        if (isLine) {
            int width = rect.width() / 4;
            Rect rect2 = new Rect(rect);
            rect2.right = rect2.left + width;
            Rect rect3 = new Rect(rect2);
            rect3.left = rect3.right;
            rect3.right = rect3.left + width;
            Rect rect4 = new Rect(rect3);
            rect4.left = rect4.right;
            rect4.right = rect4.left + width;
            Rect rect5 = new Rect(rect4);
            rect5.left = rect5.right;
            rect5.right = rect5.left + width;

            if (isUseRightLang()) {
                rectTextCenter(canvas, rect2, " " + rightQty + " ", ArbDbClass.TitleStyle.None, false);
                rectTextCenter(canvas, rect3, " " + rightText + " ", ArbDbClass.TitleStyle.None, false, 1, false, false, true);

                rectTextCenter(canvas, rect4, " " + leftQty + " ", ArbDbClass.TitleStyle.None, false);
                rectTextCenter(canvas, rect5, " " + leftText + " ", ArbDbClass.TitleStyle.None, false, 1, false, false, true);
            } else {
                rectTextCenter(canvas, rect2, " " + leftText + " ", ArbDbClass.TitleStyle.None, false, 1, false, false, true);
                rectTextCenter(canvas, rect3, " " + leftQty + " ", ArbDbClass.TitleStyle.None, false);

                rectTextCenter(canvas, rect4, " " + rightText + " ", ArbDbClass.TitleStyle.None, false, 1, false, false, true);
                rectTextCenter(canvas, rect5, " " + rightQty + " ", ArbDbClass.TitleStyle.None, false);
            }
        } else {
            // In the two-cell form, label and amount split the width in halves, mirrored in
            // right-to-left mode.
            int width = rect.width() / 2;
            Rect rect2 = new Rect(rect);
            rect2.right = rect2.left + width;
            Rect rect3 = new Rect(rect2);
            rect3.left = rect3.right;
            rect3.right = rect3.left + width;

            if (isUseRightLang()) {
                rectTextCenter(canvas, rect2, " " + leftQty + " ", ArbDbClass.TitleStyle.None, false);
                rectTextCenter(canvas, rect3, " " + leftText + " ", ArbDbClass.TitleStyle.None, false, 1, false, false, true);
            } else {
                rectTextCenter(canvas, rect2, " " + leftText + " ", ArbDbClass.TitleStyle.None, false, 1, false, false, true);
                rectTextCenter(canvas, rect3, " " + leftQty + " ", ArbDbClass.TitleStyle.None, false);
            }
        }
        int ypos = rect.bottom;
        drawLineHeight(canvas, rect.width() / 2, rect.top + 1, ypos - 1);
        return ypos;
    }
    /**
     * Draws one label/amount row, with the label taking three fifths and the amount two, and
     * returns rect.bottom for the caller's next row. Width 300 gives a 60-pixel unit, so 180 for
     * the label and 120 for the amount, while a width of 301 leaves one pixel unused.
     * Right-to-left puts the amount at the left. With isLine, a vertical divider is drawn at the
     * start of the second cell, inset one pixel at top and bottom.
     */
    public int drawTotalRow(Canvas canvas, Rect rect, String text, String amount, boolean isLine) {

        int width = rect.width() / 5;
        int extra = 3;
        if (isUseRightLang()) {
            Rect rect2 = new Rect(rect);
            rect2.right = rect2.left + width * (5 - extra);
            rectTextCenter(canvas, rect2, " " + amount + " ", ArbDbClass.TitleStyle.None, false);
            Rect rect3 = new Rect(rect);
            rect3.left = rect2.right;
            rect3.right = rect3.left + width * extra;
            rectTextCenter(canvas, rect3, " " + text + " ", ArbDbClass.TitleStyle.None, false);
            if (isLine) drawLineHeight(canvas, rect3.left, rect.top + 1, rect.bottom - 1);

        } else {
            Rect rect2 = new Rect(rect);
            rect2.right = rect2.left + width * extra;
            rectTextCenter(canvas, rect2, " " + text + " ", ArbDbClass.TitleStyle.None, false);

            Rect rect3 = new Rect(rect);
            rect3.left = rect2.right;
            rect3.right = rect3.left + width * (5 - extra);
            rectTextCenter(canvas, rect3, " " + amount + " ", ArbDbClass.TitleStyle.None, false);
            if (isLine) drawLineHeight(canvas, rect3.left, rect.top + 1, rect.bottom - 1);
        }
        return rect.bottom;
    }


    /**
     * Prints contact lines for one customer plus an optional QR holding the same details, and
     * returns the new position. If no Customers row matches, every field stays empty, so neither
     * text lines nor a QR are drawn.
     */
    public int drawCustInfo1(Canvas canvas, String custGUID, int rowY) {
        if (custGUID.equals("00000000-0000-0000-0000-000000000000")) return rowY;
        try {
            String address = "";
            String address2 = "";
            String phone = "";
            String note = "";
            String mobile = "";
            String latitude = "";
            String longitude = "";

            ArbDbCursor dbCursor = null;
            try {
                String sql = " select Phone, Mobile, Address,  Address2, Notes, Latitude, Longitude from Customers where GUID = '" + custGUID + "'";
                dbCursor = Global.conSync().rawQuery(sql);
                dbCursor.moveToFirst();
                if (!dbCursor.isAfterLast()) {
                    phone = dbCursor.getStr("Phone");
                    mobile = dbCursor.getStr("Mobile");
                    address = dbCursor.getStr("Address");
                    address2 = dbCursor.getStr("Address2");
                    note = dbCursor.getStr("Notes");
                    latitude = dbCursor.getStr("Latitude");
                    longitude = dbCursor.getStr("Longitude");
                }
            } finally {
                if (dbCursor != null) dbCursor.close();
            }
            boolean isPrint = false;
            // The fallback rewrites address2 itself, so the text line and the QR both use
            // whichever address was chosen.
            if (!isPrintAddress2 || address2.equals("")) address2 = address;
            // Each line first advances rowY and then draws, so the first line lands one row below
            // the incoming position. One more row is added after the block if anything was
            // printed.
            if (isPrintCustInfo) {
                if (isUseRightLang()) {
                    if (!phone.equals("")) {
                        rowY += pageRowHeight;
                        rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.phone) + ": " + phone, false, true);
                        isPrint = true;
                    }
                    if (!mobile.equals("")) {
                        rowY += pageRowHeight;
                        rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.mobile) + ": " + mobile, false, true);
                        isPrint = true;
                    }
                    if (!address2.equals("")) {
                        rowY += pageRowHeight;
                        rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.address) + ": " + address2, false, true);
                        isPrint = true;
                    }

                    if (!note.equals("")) {
                        rowY += pageRowHeight;
                        rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.notes) + ": " + note, false, true);
                        isPrint = true;
                    }
                } else {
                    if (!phone.equals("")) {
                        rowY += pageRowHeight;
                        rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.phone) + ": " + phone, false, true);
                        isPrint = true;
                    }
                    if (!mobile.equals("")) {
                        rowY += pageRowHeight;
                        rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.mobile) + ": " + mobile, false, true);
                        isPrint = true;
                    }
                    if (!address2.equals("")) {
                        rowY += pageRowHeight;
                        rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.address) + ": " + address2, false, true);
                        isPrint = true;
                    }
                    if (!note.equals("")) {
                        rowY += pageRowHeight;
                        rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                                , getLangName(R.string.notes) + ": " + note, false, true);
                        isPrint = true;
                    }
                }
            }
            if (isPrint) rowY += pageRowHeight;


            // The QR depends only on Setting.isPrintCustInfoQr, so it can appear even when the
            // text lines are off. Each non-empty field is followed by a newline, and a map query
            // built from latitude and longitude is appended when both are set.
            if (Setting.isPrintCustInfoQr) {
                String info = "";
                if (!phone.equals("")) info += phone + "\n";
                if (!mobile.equals("")) info += mobile + "\n";
                if (!address2.equals("")) info += address2 + "\n";
                if (!note.equals("")) info += note + "\n";
                if (!latitude.equals("") && !longitude.equals(""))
                    info += "http://maps.google.com/maps?q=loc:" + latitude + "," + longitude;

                // The QR is a square five rows tall, centered on pageWidth rather than the canvas
                // width, after half a row of space. pageRowHeight 30 and pageWidth 576 give a 150
                // square at x 213.
                int height = pageRowHeight * 5;
                Bitmap bmpQR = encodeQR(height, info);
                if (bmpQR != null) {
                    rowY += pageRowHeight / 2;
                    int w = (pageWidth - height) / 2;
                    Rect destQR = new Rect(w, rowY, height + w, rowY + height);
                    canvas.drawBitmap(bmpQR, null, destQR, null);
                    rowY += height;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc092", ex);
        }
        return rowY;
    }


    /**
     * Appends the invoice barcode and then the invoice QR, each centered on pageWidth with half a
     * row of space above, and returns the position below them.
     */
    public int drawBarcodeInvoice(Canvas canvas, String qrText, String barcodeText, int rowY) {
        try {
            if (Setting.isPrintBarcodeInvoice) {
                // The CODE_128 barcode is drawn two rows tall and five times as wide.
                // pageRowHeight 30 gives 300 by 60, centered at x 138 on a 576 page.
                int height = pageRowHeight * 2;
                int width = height * 5;
                Bitmap bmpBarcode = encodeBarcode(width, height, barcodeText);
                if (bmpBarcode != null) {
                    rowY += pageRowHeight / 2;

                    int w = (pageWidth - width) / 2;

                    Rect destBarcode = new Rect(w, rowY, width + w, rowY + height);

                    canvas.drawBitmap(bmpBarcode, null, destBarcode, null);
                    rowY += height;
                }
            }

            // The QR is skipped on A4 with Style1 or Style3. Otherwise it prints when a QR type is
            // configured, or when offline with Setting.isPrintQrInvoiceOffline.
            boolean isUseQR = (!isPrintBillA4 || (styleType != ArbDbClass.StyleType.Style1 && styleType != ArbDbClass.StyleType.Style3));
            if (isUseQR && (Setting.indexPrintQrType > 0 || (Global.isConOffline1 && Setting.isPrintQrInvoiceOffline))) {
                Bitmap bmpQR;
                int width;
                int height;
                // Type 4 encodes fullQR.getQrSaudi() and type 3 encodes fullQR.getQrInfo(), each
                // only when fullQR.isEnable is set; otherwise they fall to the last branch. On
                // roll paper, the size is a share of the page width with integer division first.
                // pageWidth 576 gives 192 * 2.5 = 480 or 192 * 1.75 = 336 for type 4, and 384 or
                // 288 for type 3. On A4 the QR is five rows square instead.
                if (Setting.indexPrintQrType == 4 && fullQR.isEnable) {
                    if (Setting.isQRLargePrint) width = (int) ((pageWidth / 3) * 2.5);
                    else width = (int) ((pageWidth / 3) * 1.75);

                    height = width;
                    if (isPrintBillA4) {
                        height = pageRowHeight * 5;
                        width = height;
                    }

                    bmpQR = encodeQR(height, fullQR.getQrSaudi());
                } else if (Setting.indexPrintQrType == 3 && fullQR.isEnable) {
                    if (Setting.isQRLargePrint) width = (pageWidth / 3) * 2;
                    else width = (int) ((pageWidth / 3) * 1.5);
                    height = width;

                    if (isPrintBillA4) {
                        height = pageRowHeight * 5;
                        width = height;
                    }
                    bmpQR = encodeQR(height, fullQR.getQrInfo());
                } else if (Setting.indexPrintQrType == 1) {
                    height = pageRowHeight * 5;
                    width = height;
                    bmpQR = encodeQR(height, getNumberBarcode(barcodeText));
                } else {
                    height = pageRowHeight * 5;
                    width = height;
                    bmpQR = encodeQR(height, qrText);
                }

                if (bmpQR != null) {
                    rowY += pageRowHeight / 2;
                    int w = (pageWidth - width) / 2;

                    Rect destQR = new Rect(w, rowY, width + w, rowY + height);

                    canvas.drawBitmap(bmpQR, null, destQR, null);
                    rowY += height;
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc093", ex);
        }
        return rowY;
    }

    /**
     * Encodes text as a UTF-8 QR code and returns it as a black-on-white bitmap. It returns null
     * for empty text or when encoding fails, and a failure is logged. The requested size is height
     * by height, but the bitmap takes the matrix's own width and height, and callers scale it into
     * their destination rect when drawing.
     */
    public Bitmap encodeQR(int height, String barcodeText) {
        try {
            if (barcodeText.equals("")) return null;

            EnumMap<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix bitMatrix = new MultiFormatWriter().encode(barcodeText, BarcodeFormat.QR_CODE
                    , height, height, hintMap);
            int width = bitMatrix.getWidth();
            int height2 = bitMatrix.getHeight();
            int[] pixels = new int[width * height2];
            // Pixels are filled row by row, with row y starting at y * width in the flat array.
            for (int y = 0; y < height2; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bmpQR = Bitmap.createBitmap(width, height2, Bitmap.Config.ARGB_8888);
            // The stride passed here is the matrix width, so it lines up with the buffer rows.
            bmpQR.setPixels(pixels, 0, width, 0, 0, width, height2);

            return bmpQR;
        } catch (Exception ex) {
            Global.addError("Acc506", ex);
            return null;
        }
    }

    /**
     * Left-pads text with zeros to at least nine characters, so "123" becomes "000000123". Text of
     * nine or more characters is returned unchanged.
     */
    public String getNumberBarcode(String text) {
        String sNumber = text;
        while (sNumber.length() < 9) {
            sNumber = "0" + sNumber;
        }
        return sNumber;
    }

    /**
     * Pads the text with getNumberBarcode and encodes it as a CODE_128 barcode of the requested
     * size, then converts the matrix to a black-on-white bitmap. Empty text, a null matrix or any
     * exception gives null, and callers then skip drawing.
     */
    private Bitmap encodeBarcode(int width, int height, String barcodeText) {
        try {
            if (barcodeText.equals("")) return null;

            barcodeText = getNumberBarcode(barcodeText);

            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix bitMatrix = writer.encode(barcodeText, BarcodeFormat.CODE_128, width, height, null);
            if (bitMatrix == null) return null;
            int widthBox = bitMatrix.getWidth();
            int heightBox = bitMatrix.getHeight();
            int[] pixels = new int[widthBox * heightBox];
            for (int y = 0; y < heightBox; y++) {
                int offset = y * widthBox;
                for (int x = 0; x < widthBox; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bmpBarcode = Bitmap.createBitmap(widthBox, heightBox, Bitmap.Config.ARGB_8888);
            // The stride passed is widthBox, so rows line up with the buffer.
            bmpBarcode.setPixels(pixels, 0, widthBox, 0, 0, widthBox, heightBox);

            return bmpBarcode;
        } catch (Exception ex) {
            Global.addError("Acc684", ex);
            return null;
        }
    }

    /**
     * Prints the customer's current balance in the bill currency on a big row. It draws nothing
     * when the setting is off, when customerGUID is the default or the other listed GUID, or when
     * Global.isBalanceZero reports the balance as zero.
     */
    public int drawBalanceCustomer(Canvas canvas, int rowY) {
        try {
            if (!Setting.isPrintBalanceCust) return rowY;
            if (customerGUID.equals("00000000-0000-0000-0000-000000000000")) return rowY;
            if (customerGUID.equals("E7F21F09-86BA-4784-BE31-7E13BB6A9492")) return rowY;

            // This local accountGUID shadows the field of the same name, and the field is not
            // changed.
            String accountGUID = Global.conSync().getValueGuid("Customers", "AccountGUID", "GUID = '" + customerGUID + "'");
            // Dividing by currencyVal converts to the bill currency, so 300 with currencyVal 3.75
            // prints 80.
            double balance = Global.getBalanceAccount(accountGUID, customerGUID) / currencyVal;
            if (Global.isBalanceZero(balance)) return rowY;

            rectTextCenter(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + getPageRowHeightBig())
                    , getLangName(R.string.current_balance) + ": " + ArbDbFormat.price(balance)
                    , ArbDbClass.TitleStyle.None, false, 1.0f);
            rowY += getPageRowHeightBig();
        } catch (Exception ex) {
            Global.addError("Acc048", ex);
        }
        return rowY;
    }

    /**
     * Prints the account's balance, looking up the matching customer first. Unlike
     * drawBalanceCustomer, it skips only an exact zero balance and draws at factor 2.0 instead of
     * 1.0.
     */
    public int drawBalanceAccount(Canvas canvas, int rowY) {
        try {
            if (!Setting.isPrintBalanceAcc) return rowY;
            if (accountGUID.equals("00000000-0000-0000-0000-000000000000")) return rowY;

            String custGUID = Global.conSync().getValueGuid("Customers", "GUID", "AccountGUID = '" + accountGUID + "'");
            double balance = Global.getBalanceAccount(accountGUID, custGUID) / currencyVal;
            if (balance == 0) return rowY;

            rectTextCenter(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + getPageRowHeightBig())
                    , getLangName(R.string.current_balance) + ": " + ArbDbFormat.price(balance)
                    , ArbDbClass.TitleStyle.None, false, 2.0f);
            rowY += getPageRowHeightBig();
        } catch (Exception ex) {
            Global.addError("Acc048", ex);
        }
        return rowY;
    }

    /**
     * Prints a receipt or payment bond as labeled lines at 1.2 size: bond number, counterpart,
     * date, optional currency and notes, amount and optional VAT, then the total on a big centered
     * line. The counterpart label is received-from when credit exceeds debit, and paid-to
     * otherwise. Left-to-right puts the date before the counterpart, while right-to-left puts it
     * after.
     */
    public int drawBondSmartStyle1(String textNameBill, Canvas canvas, int rowY, String branchNo, String refDate, String bondNo
            , String accDate, String custName, String note, double debit, double credit, double vat, String currencyText) {
        // The amount and total start from the larger side. A negative vat reduces the amount
        // and a positive one raises the total, then vat is printed as its absolute value.
        double amount = (debit > credit ? debit : credit);
        double total = (debit > credit ? debit : credit);
        // Example: credit 100 with vat -15 gives amount 85 and total 100, while credit 100 with
        // vat 15 gives amount 100 and total 115.
        if (vat < 0) amount += vat;
        if (vat > 0) total += vat;

        try {
            if (vat < 0) vat = -1 * vat;

            String bondNoText = bondNo;
            // Offline bonds get an F prefix, and with branch numbering the branch number goes in
            // front: bond 15, branch 2, offline prints "2-F15".
            if (Global.isConOffline1) bondNoText = "F" + bondNo;
            if (Setting.isUseBranchNumber && !branchNo.equals("")) bondNoText = branchNo + "-" + bondNoText;

            if (isUseRightLang()) {
                rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.bond_number) + ": " + bondNoText, false, (float) 1.2);
                // The compound assignment truncates the float step back to int, so pageRowHeight
                // 30 advances 36 per line while each text rect stays 30 tall.
                rowY += pageRowHeight * 1.2F;

                Rect rect = new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight);
                if (debit < credit)
                    rectTextRight(canvas, rect, getNameReceivedFrom() + ": " + custName, false, (float) 1.2);
                else rectTextRight(canvas, rect, getNamePaidTo() + ": " + custName, false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;
                rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.acc_date) + ": " + accDate, false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;

                if (!currencyText.equals("")) {
                    rectTextRight(canvas, new Rect(0
                            , rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.currency) + ": " + currencyText, false, (float) 1.2);
                    rowY += pageRowHeight * 1.2F;
                }

                if (!note.equals("")) {
                    rectTextRight(canvas, new Rect(0
                            , rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.notes) + ": " + note, false, (float) 1.2);
                    rowY += pageRowHeight * 1.2F;
                }
                rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.amount) + ": " + ArbDbFormat.price(amount), false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;

                if (vat != 0) {
                    rectTextRight(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                            , getLangName(R.string.vat) + ": " + ArbDbFormat.price(vat), false, (float) 1.2);
                    rowY += pageRowHeight * 1.2F;
                }
            } else {
                Rect rect = new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight);
                rectTextLeft(canvas, rect, getLangName(R.string.bond_number) + ": " + bondNoText, false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;
                rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.acc_date) + ": " + accDate, false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;

                rect = new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight);
                if (debit < credit)
                    rectTextLeft(canvas, rect, getNameReceivedFrom() + ": " + custName, false, (float) 1.2);
                else rectTextLeft(canvas, rect, getNamePaidTo() + ": " + custName, false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;

                if (!currencyText.equals("")) {
                    rectTextLeft(canvas, new Rect(0
                            , rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.currency) + ": " + currencyText, false, (float) 1.2);
                    rowY += pageRowHeight * 1.2F;
                }

                if (!note.equals("")) {
                    rectTextLeft(canvas, new Rect(0
                            , rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.notes) + ": " + note, false, (float) 1.2);
                    rowY += pageRowHeight * 1.2F;
                }
                rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight), getLangName(R.string.amount) + ": " + ArbDbFormat.price(amount), false, (float) 1.2);
                rowY += pageRowHeight * 1.2F;

                if (vat != 0) {
                    rectTextLeft(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                            , getLangName(R.string.vat) + ": " + ArbDbFormat.price(vat), false, (float) 1.2);
                    rowY += pageRowHeight * 1.2F;
                }
            }

            Rect rect = new Rect(0, rowY, canvas.getWidth(), rowY + getPageRowHeightBig());
            if (debit >= credit) {
                rectTextCenter(canvas, rect, getLangName(R.string.total) + ": " + ArbDbFormat.price(total, true)
                        + currencyCode, ArbDbClass.TitleStyle.None, true, (float) 1.5, false, false, false);
            } else {
                rectTextCenter(canvas, rect, getLangName(R.string.total) + ": " + ArbDbFormat.price(total, true)
                        + currencyCode, ArbDbClass.TitleStyle.None, true, (float) 1.5, false, false, false);
            }
            // The total row is getPageRowHeightBig() tall, but the position advances by two normal
            // rows.
            rowY += pageRowHeight * 2;

        } catch (Exception ex) {
            Global.addError("Acc049", ex);
        }
        return rowY;
    }
    /**
     * Uses the same amounts and bond-number prefixes as drawBondSmartStyle1. Each field is drawn
     * through rectTitleBill as a label/value pair one pageRowHeight tall, in the order bond
     * number, counterpart, date, with no direction branch here.
     */
    public int drawBondSmartStyle2(String textNameBill, Canvas canvas, int rowY, String branchNo, String refDate, String bondNo
            , String accDate, String custName, String note, double debit, double credit, double vat, String currencyText) {
        double amount = (debit > credit ? debit : credit);
        double total = (debit > credit ? debit : credit);
        if (vat < 0) amount += vat;
        if (vat > 0) total += vat;

        try {
            if (vat < 0) vat = -1 * vat;

            String bondNoText = bondNo;
            if (Global.isConOffline1) bondNoText = "F" + bondNo;
            if (Setting.isUseBranchNumber && !branchNo.equals("")) bondNoText = branchNo + "-" + bondNoText;

            rectTitleBill(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                    , getLangName(R.string.bond_number), bondNoText);
            rowY += pageRowHeight;

            Rect rect = new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight);
            if (debit < credit) rectTitleBill(canvas, rect, getNameReceivedFrom(), custName);
            else rectTitleBill(canvas, rect, getNamePaidTo(), custName);

            rowY += pageRowHeight;
            rectTitleBill(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                    , getLangName(R.string.acc_date), accDate);
            rowY += pageRowHeight;

            if (!currencyText.equals("")) {
                rectTitleBill(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                        , getLangName(R.string.currency), currencyText);
                rowY += pageRowHeight;
            }
            if (!note.equals("")) {
                rectTitleBill(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                        , getLangName(R.string.notes), note);
                rowY += pageRowHeight;
            }
            rectTitleBill(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                    , getLangName(R.string.amount), ArbDbFormat.price(amount));
            rowY += pageRowHeight;

            if (vat != 0) {
                rectTitleBill(canvas, new Rect(0, rowY, canvas.getWidth(), rowY + pageRowHeight)
                        , getLangName(R.string.vat), ArbDbFormat.price(vat));
                rowY += pageRowHeight;
            }

            rect = new Rect(0, rowY, canvas.getWidth(), rowY + getPageRowHeightBig());
            if (debit >= credit) {
                rectTextCenter(canvas, rect, getLangName(R.string.total) + ": " + ArbDbFormat.price(total, true)
                        + currencyCode, ArbDbClass.TitleStyle.None, true, (float) 1.5, false, false, false);
            } else {
                rectTextCenter(canvas, rect, getLangName(R.string.total) + ": " + ArbDbFormat.price(total, true)
                        + currencyCode, ArbDbClass.TitleStyle.None, true, (float) 1.5, false, false, false);
            }
            rowY += pageRowHeight * 2;
        } catch (Exception ex) {
            Global.addError("Acc049", ex);
        }
        return rowY;
    }

    /**
     * Returns the localized received-from label, or an empty string if the lookup throws.
     */
    public String getNameReceivedFrom() {
        try {
            String text = "";
            text = getLangName(R.string.received_from);
            return text;
        } catch (Exception ex) {
            Global.addError("Acc088", ex);
        }
        return "";
    }

    /**
     * Returns the localized paid-to label, or an empty string if the lookup throws.
     */
    public String getNamePaidTo() {
        try {
            String text = "";
            text = getLangName(R.string.paid_to);
            return text;
        } catch (Exception ex) {
            Global.addError("Acc164", ex);
        }
        return "";
    }

    /**
     * Totals VAT for the lines in dbCursorLine in the bill currency. With Setting.isTaxPrintQr on
     * a POS bill, it takes TaxValueAll from the first row only and returns it directly, skipping
     * the sign step. Otherwise it sums the VAT column of every row and returns the absolute value,
     * leaving the cursor after its last row.
     */
    public double getTotalVAT(ArbDbCursor dbCursorLine) {
        double total = 0;
        try {
            if (Setting.isTaxPrintQr && isPos) {
                dbCursorLine.moveToFirst();
                if (!dbCursorLine.isAfterLast()) {
                    return dbCursorLine.getDouble("TaxValueAll") / currencyVal;
                }
                return 0;
            } else {
                dbCursorLine.moveToFirst();
                while (!dbCursorLine.isAfterLast()) {
                    total += dbCursorLine.getDouble("VAT") / currencyVal;
                    dbCursorLine.moveToNext();
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc412", ex);
        }
        if (total < 0) total = total * -1;
        return total;
    }
    /**
     * Builds a new TFullQRPrint from the company name, Setting.taxNumber, the timestamp, total and
     * VAT, with isEnable set. The fullQR field is not assigned here, so the caller must store the
     * result there for drawBarcodeInvoice to use it.
     */
    public ArbDbClass.TFullQRPrint getFullQR(String barcodeText, String dateText, double total, double vat) {
        String date = dateText;
        // Timestamp text longer than 19 characters keeps only its first 19 characters.
        if (dateText.length() > 19) date = dateText.substring(0, 19);

        ArbDbClass.TFullQRPrint fullQR = new ArbDbClass.TFullQRPrint();
        fullQR.companyName = getCompanyName();
        fullQR.taxNumber = Setting.taxNumber;
        fullQR.datetime = date;
        fullQR.totalFinal = total;
        fullQR.totalVat = vat;
        fullQR.billGUID = barcodeText;
        fullQR.isEnable = true;
        return fullQR;
    }
    /**
     * Draws a QR in the top-right corner of the canvas beside a header. The square starts at y
     * nameHeight, its side is the smaller of rowY - nameHeight and barcodeHeight, and its right
     * edge is the canvas width. rowY 200, nameHeight 80 and barcodeHeight 150 give a 120 square
     * from x 456 on a 576 canvas. The bitmap is encoded at barcodeHeight and scaled into that
     * square. Type 1 pads the barcode text, type 2 uses qrText, type 4 uses fullQR.getQrSaudi()
     * and other types fullQR.getQrInfo(), without checking fullQR.isEnable.
     */
    public void encodeFullQR(Canvas canvas, int rowY, int nameHeight, int barcodeHeight
            , String barcodeText, String qrText, ArbDbClass.TFullQRPrint fullQR) {
        int height = rowY - nameHeight;
        if (barcodeHeight < height) height = barcodeHeight;

        Bitmap bmpQR;
        if (Setting.indexPrintQrType == 1) {
            barcodeText = getNumberBarcode(barcodeText);
            bmpQR = encodeQR(barcodeHeight, barcodeText);
        } else if (Setting.indexPrintQrType == 2) {
            bmpQR = encodeQR(barcodeHeight, qrText);
        } else if (Setting.indexPrintQrType == 4) {
            bmpQR = encodeQR(barcodeHeight, fullQR.getQrSaudi());
        } else bmpQR = encodeQR(barcodeHeight, fullQR.getQrInfo());

        if (bmpQR != null) {
            int w = canvas.getWidth() - height;
            Rect destQR = new Rect(w, nameHeight, height + w, nameHeight + height);
            canvas.drawBitmap(bmpQR, null, destQR, null);
        }
    }
}
