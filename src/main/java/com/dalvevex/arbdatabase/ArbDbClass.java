/*
 * Plain data holders and enums, nested in one outer class, that carry currencies, bills, bonds,
 * entries, POS and bill patterns, user rights, sync counters and totals between the app's screens
 * and its database layer. Most types only hold public fields with defaults, and many GUID fields
 * share one repeated default string. A handful hold logic. CurrencyCard and MaterialItems read
 * global flags from ArbDbSetting, so their results change with those settings. TFullQRPrint turns
 * fields inherited from ArbClass.TFullQR into an encoded QR payload or a readable text block.
 * BillItems and AdminUsers derive totals from their own fields.
 */
package com.dalvevex.arbdatabase;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbactivity.ArbLangGlobal;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * The outer class has no fields or methods of its own and serves only as a namespace, so callers
 * write ArbDbClass.X for each nested type.
 */
public class ArbDbClass {
    /**
     * A currency with its code, two display names, and the names and precision of its fractional
     * part.
     */
    public static class CurrencyCard {
        public String Code = "";
        public String Name = "";
        public String LatinName = "";
        public String PartName = "";
        public String PartLatinName = "";
        public int PartPrecision = 0;

        /**
         * The result depends on the global ArbDbSetting.indexLangDB: 1 returns LatinName, and
         * every other value, including 0 or an unexpected index, falls back to Name. Both fields
         * start as "", so an unfilled card yields "" rather than null.
         */
        public String getName() {
            if (ArbDbSetting.indexLangDB == 1) {
                return LatinName;
            }
            return Name;
        }
    }

    /**
     * Status of one printer server. isConnect starts true, so a new row reads as connected until
     * something sets it false.
     */
    public static class TPrinterRow {
        public String server = "";
        public boolean isConnect = true;
        public String message = "";
    }

    /**
     * None of these fields has an initializer. The String fields start null and the numbers 0, so
     * callers must assign them before reading.
     */
    public static class TBondSmart {
        public String accFaceGUID;
        public String costGUID;
        public String currencyGUID;
        public double currencyVal;
        public String accGUID;
        public String notes;
        public String date;
        public double vatRate;
        public double vatValue;
        public double amount;
        public int taxType;
        public double taxPrice;
        public String numberRegester;
        public String taxGUID;
        public boolean isEnable = false;
    }

    /**
     * One bond line as shown in a list. It has debit and credit, VAT, currency with its factor
     * currencyTie, cost centre, tax and account type.
     */
    public static class TAdapterBonds {
        public String guid = "";
        public String itemGUID = "";
        public String entryGUID = "";
        public int Number = 0;
        public String accName = "";
        public String accGUID = "";
        public double debit = 0;
        public double credit = 0;
        public double vatValue = 0;
        public double vatRate = 0;
        public String currencyCode = "";
        public String currencyGUID = "00000000-0000-0000-0000-000000000000";
        /**
         * A factor of 1 leaves an amount unchanged whether it is multiplied or divided by it. A
         * row without a chosen currency therefore keeps its amounts as entered.
         */
        public double currencyTie = 1;
        public String costCode = "";
        public String costGUID = "00000000-0000-0000-0000-000000000000";
        public String costName = "";
        public String notes = "";
        public boolean isNew = false;
        public boolean isChange = false;
        /**
         * A fresh row has isNew and isChange false but isModified true, so it starts out counted
         * as modified.
         */
        public boolean isModified = true;
        public String taxGUID = "00000000-0000-0000-0000-000000000000";
        public String taxName = "";
        public double taxPrice = 0;
        public int taxType = 0;
        public int accType = 1;
    }

    /**
     * VAT and net amounts together with their text forms.
     */
    public static class TTotalVAT {
        public double vat = 0;
        public double netto = 0;
        public String vatText = "";
        public String vatTextTotal = "";
    }

    /**
     * Snapshot of a table before and after a sync: row counts, maximums and dates, plus an
     * isEnable switch that starts true.
     */
    public static class TUpdateTable {
        public int countOld = 0;
        public int countNew = 0;
        public int maxOld = 0;
        public int maxNew = 0;
        public String dateOld = "";
        public String dateNew = "";
        public boolean isEnable = true;

        /**
         * True only when both dates are non-empty, both counts are above 1000 and the new count is
         * not below the old one. For example, old 1500 and new 1600 with both dates set gives
         * true. Old 1500 and new 1400 gives false, and so does any count of 1000 or less. The
         * dates must not be null, since equals is called on them.
         */
        public boolean isSyncOnlyLatest() {
            return ((dateOld.equals("") == false && dateNew.equals("") == false) && countOld > 1000 && countNew > 1000 && (countNew >= countOld));
        }
    }

    /**
     * Per-user defaults: store, branch, cost centre, cash, bank, customer and store accounts,
     * group and printer, plus two visibility flags and maxDiscRate, which starts at 100.
     */
    public static class CustomizeUsers {
        public String storeGUID = "00000000-0000-0000-0000-000000000000";
        public String branchGUID = "00000000-0000-0000-0000-000000000000";
        public String costGUID = "00000000-0000-0000-0000-000000000000";
        public String cashAccGUID = "00000000-0000-0000-0000-000000000000";
        public String bankAccGUID = "00000000-0000-0000-0000-000000000000";
        public String custAccGUID = "00000000-0000-0000-0000-000000000000";
        public String groupGUID = "00000000-0000-0000-0000-000000000000";
        public String storeAccGUID = "00000000-0000-0000-0000-000000000000";
        public String printerGUID = "00000000-0000-0000-0000-000000000000";

        public boolean isShowAccountOnly = false;
        public boolean isShowPatternsOnly = true;
        public double maxDiscRate = 100;
    }

    /**
     * No field has an initializer, so all four stay null until assigned.
     */
    public static class InfoDB {
        public String NamePC;

        public String CurrencyDefCode;
        public String CurrencyDefName;
        public String CurrencyDefGUID;
    }

    /**
     * Two colors resolved from resource IDs. A color whose ID is 0 stays 0.
     */
    public static class ColorLayout {
        public int colorSource = 0;
        public int colorTarget = 0;

        /**
         * A resource ID of 0 is never valid on Android, so 0 means "skip". That color then stays
         * 0.
         */
        public ColorLayout(ArbCompatActivity activity, int color1, int color2) {
            try {
                // Each lookup runs in turn inside one try. If color1 resolves and color2 throws,
                // colorSource keeps its value and colorTarget stays 0.
                if (color1 != 0)
                    colorSource = activity.getResources().getColor(color1);
                if (color2 != 0)
                    colorTarget = activity.getResources().getColor(color2);
            } catch (Exception ex) {
                // Any lookup failure, such as a missing resource, is logged under "ArbActivity
                // 005" instead of being thrown, so construction always completes.
                ArbLangGlobal.addError("ArbActivity 005", ex);
            }
        }
    }

    /**
     * Builds QR output from the fields it inherits from ArbClass.TFullQR: companyName, taxNumber,
     * datetime, totalFinal, totalVat and billGUID.
     */
    public static class TFullQRPrint extends ArbClass.TFullQR {
        /**
         * Appends six fields in the fixed order of tags 1 to 6. Each is passed to
         * ArbConvert.strToHexBill with its tag number. The date is formatted by ArbDbFormat.dateQR
         * and both amounts by ArbDbFormat.price. Any exception is logged as DB394 and "" is
         * returned, so callers must treat an empty string as failure.
         */
        public String getQrSaudi() {
            try {
                String output = "";
                // Each strToHexBill result is appended to the growing string, so moving a line
                // changes the tag order in the payload.
                output += ArbConvert.strToHexBill(1, companyName);
                // Debug output through addMes gives the hex length and content after the first
                // field and again after all six.
                ArbDbGlobal.addMes("Length: " + output.length());
                ArbDbGlobal.addMes(output);
                output += ArbConvert.strToHexBill(2, taxNumber);
                output += ArbConvert.strToHexBill(3, ArbDbFormat.dateQR(datetime));
                output += ArbConvert.strToHexBill(4, ArbDbFormat.price(totalFinal));
                output += ArbConvert.strToHexBill(5, ArbDbFormat.price(totalVat));
                output += ArbConvert.strToHexBill(6, billGUID);

                ArbDbGlobal.addMes("Length: " + output.length());
                ArbDbGlobal.addMes(output);
                // The whole concatenated hex string is encoded in one call, not field by field, to
                // form the returned payload.
                return ArbConvert.base64Encode_Hex(output);

            } catch (Exception ex) {
                ArbDbGlobal.addError("DB394", ex);
                return "";
            }
        }

        /**
         * Carries the same six values as getQrSaudi as plain text, one per line with a trailing
         * newline each. It uses ArbDbFormat.dateSa rather than dateQR for the date. Failures log
         * the same DB394 code and return "".
         */
        public String getQrInfo() {
            try {
                String output = "";
                output += companyName + "\n";
                output += taxNumber + "\n";
                // dateSa is used here, while the encoded payload uses dateQR, so the two outputs
                // may show the date in different formats.
                output += ArbDbFormat.dateSa(datetime) + "\n";
                output += ArbDbFormat.price(totalFinal) + "\n";
                output += ArbDbFormat.price(totalVat) + "\n";
                output += billGUID + "\n";

                return output;
            } catch (Exception ex) {
                ArbDbGlobal.addError("DB394", ex);
                return "";
            }
        }
    }

    /**
     * Date, timestamp and numbering of a POS bill. None of the fields has an initializer.
     */
    public static class InfoBillPos {
        public String date;
        public String dateTime;
        public int numberDay;
        public int number;
        public String dateMigrate;
    }

    /**
     * One node of the account tree. levelParent gives its depth, and isParent marks nodes that
     * have children.
     */
    public static class AccTree {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String custGUID = "00000000-0000-0000-0000-000000000000";
        public String code = "";
        public String name = "";
        public String latin = "";
        public boolean isParent = false;
        public int levelParent = 0;
    }

    /**
     * A name and value pair, with both parts "" by default.
     */
    public static class Translation {
        public String Name = "";
        public String Value = "";
    }

    /**
     * Settings for one POS pattern: default customer, printer, store, group and currency,
     * price-field choices, visibility and field switches, and default rates for discount, extra
     * and tax.
     */
    public static class PosPatterns {
        public boolean isShowUserOnlyBills;
        public String posName = "";
        public String defCustGUID = "00000000-0000-0000-0000-000000000000";
        public String defPrinterGUID = "00000000-0000-0000-0000-000000000000";
        public String defStoreGUID = "00000000-0000-0000-0000-000000000000";
        public String defGroupGUID = "00000000-0000-0000-0000-000000000000";
        public int defPayType = 0;
        public int defPayCust = 0;
        public int defTypeBill = 0;
        public int defStateBill = 0;
        /**
         * Each priceFieldN starts as "Consumer" and each matching indexPriceFieldN starts as 6, so
         * all four pairs begin with the same choice.
         */
        public String priceField0 = "Consumer";
        public String priceField1 = "Consumer";
        public String priceField2 = "Consumer";
        public String priceField3 = "Consumer";
        public int indexPriceField0 = 6;
        public int indexPriceField1 = 6;
        public int indexPriceField2 = 6;
        public int indexPriceField3 = 6;
        public String defInternalVatGUID = "00000000-0000-0000-0000-000000000000";
        public String defCurrencyGUID = "00000000-0000-0000-0000-000000000000";
        public boolean isUseCurrency = false;
        /**
         * The currency value starts at 1 while isUseCurrency is false, so amounts keep their face
         * value until currency use is switched on.
         */
        public double defCurrencyVal = 1;
        public boolean isRateDiscSetting = false;
        /**
         * Only the tax default is a rate from the start. Discount and extra begin with their rate
         * flags false, and BillsPatterns uses the same defaults.
         */
        public boolean isRateTaxSetting = true;
        public boolean isRateExtraSetting = false;
        public boolean isShowDiscTable = false;
        public boolean isShowExtraTable = false;
        public boolean isShowNumberRegester = false;
        public boolean isValidationNumberRegester = false;
        public boolean isMandatoryNumberRegester = false;
        public boolean isAllowRepeatNumberRegester = true;
        public boolean isShowDisc = false;
        public boolean isShowExtra = false;
        public boolean isShowTax = false;
        public boolean isShowPayFirstCash = false;
        public boolean isShowPayFirstBank = false;
        public boolean isShowPayFirstBank_hold = false;
        public int typeMerge = 0;
        public double extraDefSetting = 0;
        public double taxDefSetting = 0;
        public double discDefSetting = 0;
        public boolean isShowPayType = true;
        public boolean isFieldVAT = false;
        public boolean isFieldVATCelsius = false;
        public boolean isFieldDisc = false;
        public boolean isFieldDiscCelsius = false;
        public boolean isFieldExtra = false;
        public boolean isFieldExtraCelsius = false;
        public boolean isFieldBonusQty = false;
        public boolean isReadOnlyVAT = false;
        public boolean isCardPayment = false;
        public boolean isTableUsed = false;
        public boolean isShowHoldBills = false;
        public boolean isShowCloseBills = false;
        public boolean isShowDeleteBills = false;
        public boolean isUseQuickPrice = false;
        public boolean isCloseAfterPrint = true;
        public boolean isShowPrint = false;
        public boolean isFieldUnity = false;
        public boolean isFieldBarcode = false;
        public boolean isShowDateDelivery = false;
        public boolean isFieldNotes = false;
        public boolean isMandatoryTable = false;
        public boolean isShowOrder = false;
        public boolean isShowAddress = false;
        public boolean isShowDate = false;
        public boolean isShowLocation = false;
        public boolean isShowBarcode = false;
        public boolean isShowSearch = false;
        public boolean isShowMerge = false;
        public boolean isShowState = false;
        public boolean isShowGift = false;
        public boolean isButDelivery = false;
        public boolean isAllowCancel = false;
        public boolean isShowTable = false;
        public boolean isShowHost = false;
        public boolean isShowType = false;
        public boolean isNewAfterOrder = false;
        public boolean isDeleteFinal = false;
        public boolean isChangePrice = false;
        public boolean isButPosNotes = true;
        public boolean isShowEditor = false;
        public boolean isPrintOrdersAuto = true;
        public boolean isCalVAT = false;
    }

    /**
     * Running totals of a bill: discounts, extras and tax in two forms, table-level variants, item
     * quantity, totals, cash and bank payments, VAT and the final amount. All start at 0.
     */
    public static class BillTotal {
        public double disc = 0;
        public double extra = 0;
        public double tax = 0;
        public double discCelsius = 0;
        public double extraCelsius = 0;
        public double discTable = 0;
        public double discCelsiusTable = 0;
        public double extraTable = 0;
        public double extraCelsiusTable = 0;
        public double taxCelsius = 0;
        public double qtyItems = 0;
        public double totalMats = 0;
        public double total = 0;
        public double payCash = 0;
        public double payBank = 0;
        public double totalNet = 0;
        public double vatItems = 0;
        public double totalFinal = 0;
    }

    public enum StyleType {
        Style1, Style2, Style3, Style4
    }

    public enum StateUserLog {
        Login, Logout
    }

    public enum TypeSize {
        Small, Medium, Large
    }

    public enum TitleStyle {
        None, Grey
    }

    public enum PowerTemp {
        None, Block, Allow
    }

    public enum TConfidentiality {
        Low, Medium, High
    }

    /**
     * Purchase and subscription state: a day count and four flags, all off by default.
     */
    public static class BuyApp {
        public int day = 0;
        public boolean isFull = false;
        public boolean isDeleteFinal = false;
        public boolean isModifiedBill = false;
        public boolean isSubscription = false;
    }

    /**
     * A cost centre GUID with its share ratio, which starts at 0.
     */
    public static class CostItems {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public double ratio = 0;
    }

    /**
     * Declaration order fixes the ordinals Block 0, Allow 1, Low 2, Medium 3 and High 4.
     * Reordering changes any ordinal() or compareTo result taken from them.
     */
    public enum TypeFieldUser {
        Block, Allow, Low, Medium, High
    }

    /**
     * Activation data, an ID and a key, plus four block and contact flags, all false by default.
     */
    public static class ActiveWeb {
        public int activeID = 0;
        public String activeKey = "";
        public boolean isBlockFull = false;
        public boolean isBlock = false;
        public boolean isContact = false;
        public boolean isNotSerial = false;
    }

    /**
     * The three arrays start null and count starts 0. Nothing in the class creates the arrays or
     * ties count to their lengths.
     */
    public static class ButtonPart {
        public int count = 0;
        public String[] guid;
        public int[] icon;
        public String[] name;
    }

    /**
     * Four parts of a barcode, kept as strings and empty by default.
     */
    public static class BarcodeBalance {
        public String begin = "";
        public String code = "";
        public String qty = "";
        public String price = "";
    }

    /**
     * Outcome of a sync step: a switch that starts true and a count that starts 0.
     */
    public static class ReturnSync {
        public boolean enable = true;
        public int count = 0;
    }

    /**
     * A branch's GUID, name and two info texts.
     */
    public static class BranchsInfo {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String Name = "";
        public String CompanyInfo = "";
        public String PrintInfo = "";
    }

    /**
     * One node to be drawn in a tree view, with grid position x and y and two rectangles.
     */
    public static class TTreeNode {
        /**
         * id starts at -1, so a node that was never assigned is distinguishable from id 0. rect
         * and ico start null.
         */
        public int id = -1;
        public String guid = "";
        public String code = "";
        public String name = "";
        public int level = 0;
        public boolean isParent = false;
        public int x = 0;
        public int y = 0;
        public Rect rect, ico;
    }

    /**
     * A generic list row with a number, code, name, note, hold and addition texts, price,
     * quantity, unit, date, time, image, color and an optional Bitmap.
     */
    public static class DBRow {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String extra0GUID = "00000000-0000-0000-0000-000000000000";
        public String extra1GUID = "00000000-0000-0000-0000-000000000000";
        public String extra2GUID = "00000000-0000-0000-0000-000000000000";

        public int number = 0;
        public String code = "";
        public String name = "";
        public String notes1 = "";
        public String notes2 = "";
        public String hold1 = "";
        public String hold2 = "";
        public String hold3 = "";
        public String hold4 = "";
        public String hold5 = "";
        public String price = "";
        public String qty = "";
        public String fact = "";
        public String unityID = "";
        public String unityName = "";
        public String date = "";
        public String time = "";
        public String addition1 = "";
        public String addition2 = "";
        public int imageID = 0;
        public int color = 0;

        public Bitmap bmp = null;

        /**
         * Sets just these four fields and leaves every other field untouched. A reused row
         * therefore keeps its old notes, price, bitmap and so on.
         */
        public void setRow(int _number, String _code, String _name, String _guid) {
            number = _number;
            code = _code;
            name = _name;
            guid = _guid;
        }
    }

    public static class TButton {
        public String guid = "";
        public int num = 0;
        public String name = "";
    }

    /**
     * One item line of a bill or order, with quantity, unit factor, price, discounts, extras, tax,
     * VAT, warehouse balance, cost centre, store and edit state.
     */
    public static class MaterialItems {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public int number = 0;
        public int numberOrder = 1;
        public String matName = "";
        public String matGUID = "";
        public double fact = 1;
        public double qty = 0;
        public double incQty = 0;
        public double bonusQty = 0;
        public double bonusPrice = 0;
        public double price = 0;
        public double disc = 0;
        public double discCelsius = 0;
        public double extra = 0;
        public double extraCelsius = 0;
        public double total = 0;
        public double totalFinal = 0;
        public String notes = "";
        public String unityName = "";
        public String barcode = "";
        public String taxGUID = "00000000-0000-0000-0000-000000000000";
        public String taxName = "";
        public double taxPrice = 0;
        public int taxType = 0;
        public int matType = 0;
        public double vat = 0;
        public double vatCelsius = 0;
        // -9999999 means the warehouse balance is unknown
        public double warehouse1 = -9999999;
        public String costGUID = "00000000-0000-0000-0000-000000000000";
        public String storeGUID = "00000000-0000-0000-0000-000000000000";
        public String costText = "";
        public String storeText = "";
        public int unityID = 0;
        public int indexOffer = 0;
        public int printer = 0;
        public boolean isNew = false;
        public boolean isModify = false;
        public boolean isOpenMaterials = false;
        public int rowSelect = -1;

        /**
         * Returns false only when the line needs more stock than a known warehouse balance and the
         * automatic warehouse setting is active. matType 1 always passes.
         */
        public boolean isCheckBalance() {
            if (matType == 1)
                return true;
            // The balance is compared only when ArbDbSetting.isMatWarehouseAuto is on together
            // with either the warning or the allow flag. Otherwise every line passes.
            if (ArbDbSetting.isMatWarehouseAuto && (ArbDbSetting.isMatWarehouseWarning || ArbDbSetting.isMatWarehouseAllow)) {
                // The quantity is scaled by fact before the comparison. For example, qty 3 with
                // fact 2 needs 6. Against warehouse1 = 5 that is too much, while warehouse1 = 6
                // passes.
                if (qty * fact > warehouse1) {
                    // With the default warehouse1, almost any quantity exceeds it, so this guard
                    // lets such lines pass instead of failing them.
                    if (warehouse1 != -9999999)
                        return false;
                }
            }
            return true;
        }

        /**
         * Fills vatCelsius from taxPrice only when both isCalVAT and isReadOnlyVAT are true. An
         * existing non-zero vatCelsius is never overwritten, and a zero taxPrice leaves it
         * unchanged.
         */
        public void checkCalOldVAT(boolean isCalVAT, boolean isReadOnlyVAT) {
            if (isCalVAT && isReadOnlyVAT) {
                if (vatCelsius != 0)
                    return;
                if (taxPrice == 0)
                    return;
                // The sign comes from taxType. For example, with taxPrice 15, taxType 0 gives
                // vatCelsius -15, and any other type gives 15.
                if (taxType == 0) {
                    vatCelsius = -1 * taxPrice;
                } else
                    vatCelsius = taxPrice;
            }
        }

        /**
         * Shows a warning through ArbDbGlobal.showMes when isCheckBalance fails. It changes no
         * field and does not stop the caller, which decides what happens next.
         */
        public void checkBalance() {
            if (isCheckBalance() == false) {
                ArbDbGlobal.showMes(R.string.mes_amount_material_warehouses_negative);
            }
        }
    }

    /**
     * A currency row for an exchange list. Tie starts at 1 and color at black.
     */
    public static class TExchangeCurrenciesRow {
        public String Name = "";
        public String Code = "";
        public String GUID = "";
        public double Tie = 1;
        public int color = Color.BLACK;
    }

    /**
     * POS amounts for one user across five payment kinds, with a flag marking a totals row.
     */
    public static class AdminUsers {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String name = "";
        public double boxPOS = 0;
        public double bankPOS = 0;
        public double futuresPOS = 0;
        public double bondPOS = 0;
        public double cardPOS = 0;
        public boolean isTotal = false;

        /**
         * Sums the five POS amounts. For example, 100, 50, 0, 20 and 30 give 200. isTotal is not
         * part of the sum.
         */
        public double total() {
            return boxPOS + bankPOS + futuresPOS + bondPOS + cardPOS;
        }
    }

    /**
     * A bill line as it is passed on for saving, with defaults set in the constructor rather than
     * at the fields.
     */
    public static class BillItems {
        public String matGUID;
        public String taxGUID;
        public String costGUID;
        public String storeGUID;
        public double price;
        public double qty;
        public int unity;
        public double fact;
        public String notes;
        public int printer;
        public double vat;
        public double extra;
        public double disc;
        public double bonusQty;
        /**
         * fact starts at 1 so that getTotalFinal divides by a non-zero factor. Every other number
         * starts at 0 and the texts at "".
         */
        public BillItems() {
            matGUID = "00000000-0000-0000-0000-000000000000";
            taxGUID = "00000000-0000-0000-0000-000000000000";
            costGUID = "00000000-0000-0000-0000-000000000000";
            storeGUID = "00000000-0000-0000-0000-000000000000";
            price = 0;
            qty = 0;
            unity = 0;
            fact = 1;
            notes = "";
            printer = 0;
            vat = 0;
            extra = 0;
            disc = 0;
            bonusQty = 0;
        }

        /**
         * Computes price * qty / fact + extra - disc and adds vat only when it is positive. For
         * example, price 10, qty 6, fact 2, extra 1, disc 2 and vat 3 give 30 + 1 - 2 + 3 = 32.
         * With vat -3 the result is 29, since a negative vat is ignored.
         */
        public double getTotalFinal() {
            // A zero factor is replaced by 1 and written back to the field, so this getter changes
            // the object as a side effect.
            if (fact == 0)
                fact = 1;
            double result = price * qty / fact + extra - disc;
            // Only a positive vat is added. Zero and negative values leave the result unchanged.
            if (vat > 0)
                result += vat;
            return result;
        }

    }

    /**
     * One line of a bond: account, contra account, parent VAT GUID, debit, credit, VAT and notes.
     */
    public static class BondItems {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String accGUID = "00000000-0000-0000-0000-000000000000";
        public String accName = "";
        public String contraGUID = "00000000-0000-0000-0000-000000000000";
        public String parentVatGUID = "00000000-0000-0000-0000-000000000000";
        public double debit = 0;
        public double credit = 0;
        public double vat = 0;
        public String notes = "";
    }

    /**
     * One line of an accounting entry, with account, contra account, cost centre, currency, parent
     * VAT link and orginalGUID.
     */
    public static class EntryItems {
        public String guid = "00000000-0000-0000-0000-000000000000";
        public String accGUID = "00000000-0000-0000-0000-000000000000";
        public String accName = "";
        public String contraGUID = "00000000-0000-0000-0000-000000000000";
        public double debit = 0;
        public double credit = 0;
        public String costGUID = "00000000-0000-0000-0000-000000000000";
        public String currencyGUID = "00000000-0000-0000-0000-000000000000";
        public String parentVatGUID = "00000000-0000-0000-0000-000000000000";
        public double currencyVal = 1;
        public String notes = "";
        /**
         * currencyVal and ratio both start at 1, so an unfilled line keeps its amounts unscaled.
         */
        public double ratio = 1;
        public String orginalGUID = "00000000-0000-0000-0000-000000000000";
    }

    public static class TRenameRow {
        public String Name = "";
        public String Value = "";
    }

    /**
     * The country registration choices. Declaration order fixes their ordinals, None 0 through
     * Lebanon 8.
     */
    public enum CountryRegister {
        None,
        Turkey,
        Saudi,
        Jordan,
        Kurdistan,
        Iraq1,
        UAE,
        Malaysia,
        Lebanon
    }

    /**
     * An order shown in a list. Its guid has no initializer and stays null until set.
     */
    public static class OrderRow {
        public int numberDay = 0;
        public String date = "";
        public String time = "";
        public String table = "";
        public String notes = "";
        public boolean isNew = false;
        public String guid;
    }

    /**
     * Settings for one bond pattern: the default and face accounts, field visibility, posting,
     * cost centre, VAT handling and two colors that start white.
     */
    public static class BondsPatterns {
        public String bondName = "";
        public String accountDef = "00000000-0000-0000-0000-000000000000";
        public String accFaceGUID = "00000000-0000-0000-0000-000000000000";
        public boolean isFieldDebit = true;
        public boolean isFieldCredit = true;
        public boolean isFieldNotes = true;
        public boolean isFieldCurrency = false;
        public boolean isFieldTie = false;
        public boolean isFieldEquivalent = false;
        public boolean isDeleteFinal = true;
        public boolean isAutoPostingAccounts = true;
        public boolean isCostCenter = false;
        public boolean isCostAccBoth = false;
        public boolean isEntryEachItem = false;
        public boolean isMandatoryNumberRegester = false;
        public boolean isShowEditor = false;
        public boolean isFieldVATValue = false;
        public boolean isFieldVATRate = false;
        public boolean isCalVAT = false;
        public boolean isReadOnlyVAT = false;
        public boolean isNotChangeAccount = false;
        public boolean isShowNumberRegester = false;
        public String defVatAccGUID = "00000000-0000-0000-0000-000000000000";
        public int typeBond = 0;

        public int color1 = Color.WHITE;
        public int color2 = Color.WHITE;

    }

    /**
     * Settings for one bill pattern: the type, the visible fields, default accounts, store and
     * cost centre, VAT handling, warehouse posting and default rates.
     */
    public static class BillsPatterns {
        public int defTypeRow = 0;
        public int typeBill = 0; 
        public int defPayType = 0;
        public int color1 = Color.WHITE;
        public int color2 = Color.WHITE;
        public boolean isInput = false;
        public boolean isFieldUnity = true;
        public boolean isFieldPrice = true;
        public boolean isFieldNotes = true;
        public String billName = "";
        public boolean isAutoEntry = true;
        public boolean isMandatoryNumberRegester = false;
        public boolean isShowNumberRegester = false;
        public boolean isAllowRepeatNumberRegester = true;
        public boolean isValidationNumberRegester = false;
        public boolean isDeleteFinal = true;
        public boolean isPerpetualInventory = false;
        public boolean isTableAdditional = false;
        public boolean isShowEditor = false;
        public boolean isCostCenter = false;
        public boolean isForceCostCenter = false;
        public boolean isFieldDisc = false;
        public boolean isImposeCustomer = false;
        public boolean isFieldCost = false;
        public boolean isFieldStore = false;
        public boolean isFieldDiscCelsius = false;
        public boolean isFieldExtra = false;
        public boolean isFieldExtraCelsius = false;
        public boolean isFieldBonusQty = false;
        public boolean isFieldVAT = false;
        public boolean isNotPostWarehouses = false;
        public boolean isAutoWarehouses = true;
        public boolean isFieldVATCelsius = false;
        public boolean isReadOnlyVAT = false;
        public boolean isCalVAT = false;

        /**
         * Starts at -1 rather than 0, so an unset choice is distinguishable from index 0.
         */
        public int defCostPrice = -1;

        /**
         * The price field for bills starts as "PriceNull", while PosPatterns starts with
         * "Consumer".
         */
        public String priceFieldBill = "PriceNull";

        public String defCashAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defBankAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defBillAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defStoreGUID = "00000000-0000-0000-0000-000000000000";
        public String defDiscAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defExtraAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defGroupGUID = "00000000-0000-0000-0000-000000000000";
        public String defTaxAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defVatAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defCardAccGUID = "00000000-0000-0000-0000-000000000000";
        public String defCostGUID = "00000000-0000-0000-0000-000000000000";

        public boolean isRateDiscSetting = false;
        public boolean isRateTaxSetting = true;
        public boolean isRateExtraSetting = false;
        public boolean isShowDiscTable = false;
        public boolean isShowExtraTable = false;
        public boolean isShowDisc = false;
        public boolean isShowExtra = false;
        public boolean isShowTax = false;
        public boolean isShowPayFirstCash = false;
        public boolean isShowPayFirstBank = false;
        public double extraDefSetting = 0;
        public double taxDefSetting = 0;
        public double discDefSetting = 0;
    }

    /**
     * Rights of a user for one key. All five actions, view, add, modify, delete and browse, start
     * at Low.
     */
    public static class UserPower {
        public String keyName = "";
        public TypeFieldUser viewID = TypeFieldUser.Low,
                addID = TypeFieldUser.Low,
                modifiedID = TypeFieldUser.Low,
                deleteID = TypeFieldUser.Low,
                browseID = TypeFieldUser.Low;
    }

    /**
     * One unit of a material: its name, barcode, factor, price and currency.
     */
    public static class TUnitsRow {
        public int number = 0;
        public String name = "";
        public String barcode = "";
        public int id = 0;
        /**
         * fact starts at 0 here, unlike the default of 1 in MaterialItems and BillItems, so an
         * unfilled unit row carries a zero factor.
         */
        public double fact = 0;
        public double price = 0;
        public String currencyGUID = "00000000-0000-0000-0000-000000000000";
        public double currencyVal = 1;
    }

    /**
     * An optional table-level amount. It is off by default, and isRate starts true.
     */
    public static class TOptionTable {
        public boolean isEnable = false;
        public double amount = 0;
        public boolean isRate = true;
    }

    /**
     * Totals over a list of items: quantities, money totals, item count and VAT. isEnable starts
     * false.
     */
    public static class TTotalItems {
        public boolean isEnable = false;

        public double qtyTotal = 0;
        public double qtyFactTotal = 0;
        public double total = 0;
        public double disc = 0;
        public double extra = 0;
        public double totalMats = 0;
        public double totalFinal = 0;
        public int itemsCount = 0;
        public double vat = 0;
    }

    /**
     * A tax choice. ratio starts at -1, so a field that was never set is distinguishable from a 0
     * rate.
     */
    public static class TaxField {
        public double ratio = -1;
        public double vat = 0;
        public double price = 0;
        public String name = "";
        public String guid = "00000000-0000-0000-0000-000000000000";
    }

    /**
     * The kind of a delivery detail. None 0, Phone 1, Mobile 2, Address 3 and Notes 4 follow
     * declaration order.
     */
    public enum DeliveryType {None, Phone, Mobile, Address, Notes}

    public static class TDeliveryRow {
        public String name = "";
        public String message = "";
        public DeliveryType type = DeliveryType.None;
    }

    /**
     * A quantity linking a customer, a bill and a material, with a row number.
     */
    public static class BillList {
        public int number = 0;
        public double qty = 0;
        public String custGUID = "00000000-0000-0000-0000-000000000000";
        public String billGUID = "00000000-0000-0000-0000-000000000000";
        public String matGUID = "00000000-0000-0000-0000-000000000000";
    }
}
