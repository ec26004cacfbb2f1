/*
 * Picks, opens and drives receipt printers for bills, POS sales, bonds, fund movements, tax
 * documents, kitchen orders, barcodes, reports and the cash drawer. Each public print call starts
 * a background thread that looks up the target printer's row in the Printers table, then either
 * queues the job for a print server (MSSQL connections with server printing enabled) or renders a
 * bitmap or a text layout. The rendered output is handed to the UI thread, where it goes to a
 * preview, to A4 or thermal page printing, or to a driver object taken from a shared pool. Pooled
 * drivers stay open until closeAll disconnects them, and the next print rebuilds the pool.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;

import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbprintermhm.ArbPrinterMHMClass;
import com.dalvevex.arbprintgeneral.ArbPrinterBase;
import com.dalvevex.arbprintgeneral.ArbPrinterBixolon;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbprintgeneral.ArbPrinterEpsonNew;
import com.dalvevex.arbprintgeneral.ArbPrinterEpsonOld;
import com.dalvevex.arbprintgeneral.ArbPrinterGlobal;
import com.dalvevex.arbprintgeneral.ArbPrinterGolden;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * One instance keeps two pieces of state between calls: the pool of opened drivers and a one-entry
 * cache of the last user's bill printer. Both are read and changed from the background threads and
 * UI-thread runnables that this class starts.
 */
public class ArbDbPrinterGlobal {

    /**
     * Pool of opened drivers, 25 slots, created lazily by getPrinterBase and released by closeAll.
     * Slots fill from index 0 upward and are never cleared one at a time; only the whole array is
     * dropped.
     */
    private ArbPrinterBase[] printerBase;

    /**
     * One-entry cache for getPrinterBillsUser: the last user GUID asked for and the PrinterGUID
     * read for it. Starting as the all-zero GUID means a first call with that same GUID skips the
     * query.
     */
    public String holdUserGUID = "00000000-0000-0000-0000-000000000000";
    public String holdPrinterGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Maps the integer stored in Printers.Company to a driver family: 1 gives Golden, 2 Epson, 3
     * Bixolon, and any other value (0, 4, -1 and so on) gives General, which later selects A4 page
     * printing instead of a pooled driver.
     */
    public static ArbPrinterClass.PrinterCompany getPrinterName(int number) {
        if (number == 1) return ArbPrinterClass.PrinterCompany.Golden;
        if (number == 2) return ArbPrinterClass.PrinterCompany.Epson;
        if (number == 3) return ArbPrinterClass.PrinterCompany.Bixolon;
        return ArbPrinterClass.PrinterCompany.General;
    }

    /**
     * Doubles every single quote so a value can sit inside a quoted SQL literal, for example
     * O'Neil becomes O''Neil. A null argument becomes the text "null" through String.valueOf.
     */
    private static String sqlText(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Printer settings loaded from one Printers row by getPrinter. The initial values here are
     * what callers get when the row is missing or the read fails: a General, network,
     * image-printing printer with the drawer enabled.
     */
    public class TPrinter {
        ArbPrinterClass.PrinterCompany company = ArbPrinterClass.PrinterCompany.General;

        ArbPrinterClass.TypeConnection contact = ArbPrinterClass.TypeConnection.Network;
        String guid = "";
        String server = "";
        int model = 0;
        boolean isChinese = false;
        boolean isPrintImage = true;

        /**
         * Read from Printers.Size. 0 gives 32 characters per line in getPrinterBase, 8 or 9 sends
         * bitmaps to thermal page printing, and -1 is forced for General printers.
         */
        int sizePage = 0;
        public boolean isBuzzer = false;
        public boolean isOpenDrawer = true;

        /**
         * Passed both to the bitmap generators and to the driver's footerPrint; 3 applies only
         * when no row was read.
         */
        int footer = 3;
    }

    /**
     * Selects which document generator builds the output, which table name savePrintBill uses, and
     * which job key printBillNew sends to the print server. Marge and Transfer are rendered by the
     * bill generator with a flag set.
     */
    public enum TypeBillPrint {POS, Bill, Bond, Fund, Marge, Cancel, BondPos, Transfer, TaxID}

    /**
     * Returns the printer for a user's bills: the user's own Users.PrinterGUID when it is set,
     * otherwise the Latin or normal default from Setting. Any exception is logged and also ends in
     * the default.
     */
    public String getPrinterBillsUser(String userGUID, boolean isLatinName) {
        try {
            // The query runs only when the user differs from the previous call. For example, user
            // A with no printer stores the all-zero GUID, so a repeat call for A falls straight
            // through to the default without touching the database.
            if (!holdUserGUID.equals(userGUID)) {
                String printerGUID = Global.conSync().getValueGuid("Users", "PrinterGUID", "GUID = '" + sqlText(userGUID) + "'");

                holdUserGUID = userGUID;
                holdPrinterGUID = printerGUID;

                // The cache is updated before this check, so a user without a printer is
                // remembered too and the next call for them takes the else branch.
                if (!printerGUID.equals("00000000-0000-0000-0000-000000000000")) return printerGUID;
            } else if (!holdPrinterGUID.equals("00000000-0000-0000-0000-000000000000")) return holdPrinterGUID;
        } catch (Exception e) {
            Global.addError("Acc734", e);
        }
        // Reached on an unset printer, on a cache hit whose stored printer is unset, and after an
        // exception.
        if (isLatinName) return Setting.printerLatinBillsDef;
        return Setting.printerBillsDef;
    }

    /**
     * Reads one Printers row into a new TPrinter. The result is never null: a missing row shows a
     * message and leaves the defaults, and a failed query only logs. The cursor is closed in
     * finally on every path.
     */
    public TPrinter getPrinter(String printerGUID) {
        TPrinter printer = new TPrinter();
        ArbDbCursor ctr = null;

        try {

            String sql = "select GUID, Company, Model, Server, Contact, IsBuzzer, IsOpenDrawer," +
                    " IsPrintImage, Size, Footer" +
                    " from Printers" +
                    " where GUID = '" + sqlText(printerGUID) + "'";

            ctr = Global.conSync().rawQuery(sql);
            ctr.moveToFirst();
            // A GUID with no row leaves the cursor after the last row at once, so this test
            // separates "not found" from a loaded printer.
            if (!ctr.isAfterLast()) {

                printer.guid = ctr.getGuid("GUID");

                // Company and Contact are stored as integers and converted here: Company through
                // getPrinterName and Contact through the library's getTypeConnection.
                printer.company = getPrinterName(ctr.getInt("Company"));
                printer.model = ctr.getInt("Model");
                printer.server = ctr.getStr("Server");
                printer.contact = ArbPrinterClass.getTypeConnection(ctr.getInt("Contact"));

                printer.isPrintImage = ctr.getBool("IsPrintImage");
                printer.isBuzzer = ctr.getBool("IsBuzzer");
                printer.isOpenDrawer = ctr.getBool("IsOpenDrawer");
                printer.sizePage = ctr.getInt("Size");

                printer.footer = ctr.getInt("Footer");

                //---General Printer...
                if (printer.company == ArbPrinterClass.PrinterCompany.General) {
                    // Marks General printers with -1, which is neither 0 nor 8 or 9. Their bitmaps
                    // already go to A4 page printing in printBitmapNew before sizePage is looked
                    // at.
                    printer.sizePage = -1;
                }

            } else Global.showMes(R.string.mes_record_record_print);

        } catch (Exception e) {
            Global.addError("Acc346", e);
        } finally {
            if (ctr != null) {
                try {
                    ctr.close();
                } catch (Exception e) {
                    Global.addError("Acc346", e);
                }
            }
        }
        return printer;
    }

    /**
     * Runs a full getPrinter query only to return the company, so each call costs one database
     * read.
     */
    public ArbPrinterClass.PrinterCompany getPrinterCompany(String printerGUID) {
        return getPrinter(printerGUID).company;
    }

    /**
     * Returns a pooled driver that matches the printer, creating and opening one when none
     * matches. USB printers match on connection type, model and company. Network printers match on
     * server address, model and company. Must run where the drivers may be used, which is on the
     * UI thread in every caller here.
     */
    private ArbPrinterBase getPrinterBase(TPrinter printerGUID) {

        // Lazily allocated here and again after closeAll sets it to null, so each call after a
        // closeAll starts with an empty pool.
        if (printerBase == null) printerBase = new ArbPrinterBase[25];

        // Stays -1 when nothing matches. The loops do not stop at the first hit, so when two slots
        // match, the one with the higher index is returned.
        int countFound = -1;

        // USB drivers are compared without the server field, so a second USB printer with the same
        // model and company reuses the same driver.
        if (printerGUID.contact == ArbPrinterClass.TypeConnection.USB) {
            //---Check base printers USB...
            for (int ii = 0; ii < printerBase.length; ii++) {
                if (printerBase[ii] != null && printerBase[ii].typeConnection == ArbPrinterClass.TypeConnection.USB) {
                    if (printerBase[ii].modelPrinter == printerGUID.model)
                        if (printerBase[ii].printerCompany == printerGUID.company) countFound = ii;
                }
            }
        } else {
            //---Check base printers Network...
            for (int ii = 0; ii < printerBase.length; ii++) {
                // For network printers the connection type itself is not compared. For example,
                // server "kitchen", model 2, Epson matches any pooled driver with those three
                // values.
                if (printerBase[ii] != null && printerBase[ii].serverPrinter.equals(printerGUID.server)) {
                    if (printerBase[ii].modelPrinter == printerGUID.model)
                        if (printerBase[ii].printerCompany == printerGUID.company) countFound = ii;
                }
            }
        }

        //---Create Base Printer...
        if (countFound == -1) {
            // Finds the first empty slot. Slots are filled in order and never emptied one by one,
            // so this is also the number of drivers already in the pool.
            int countBase = 0;
            while (printerBase[countBase] != null) countBase += 1;

            Global.addMes("--------------------------------CreateBase: " + Integer.toString(countBase));
            Global.addMes("--------Server: " + printerGUID.server + " model: " + Integer.toString(printerGUID.model));

            //---Create Base Class...
            if (printerGUID.company == ArbPrinterClass.PrinterCompany.Epson) {

                // Epson printers get one of two driver classes depending on the global setting.
                // Changing the setting does not replace Epson drivers already pooled until
                // closeAll.
                if(Setting.isUsePrinterEpsonOld) {
                    printerBase[countBase] = new ArbPrinterEpsonOld(Global.act, printerGUID.server, printerGUID.model, printerGUID.contact, printerGUID.company);
                }else{

                    printerBase[countBase] = new ArbPrinterEpsonNew(Global.act, printerGUID.server, printerGUID.model, printerGUID.contact, printerGUID.company);

                }

            }else{
                if (printerGUID.company == ArbPrinterClass.PrinterCompany.Bixolon) {

                    printerBase[countBase] = new ArbPrinterBixolon(Global.act, printerGUID.server, printerGUID.model, printerGUID.contact, printerGUID.company);

                }else {

                    // Every company other than Epson and Bixolon ends here, General included.
                    // General normally never asks for a driver, because the bitmap, text, barcode
                    // and drawer paths all check for it first.
                    printerBase[countBase] = new ArbPrinterGolden(Global.act, printerGUID.server, printerGUID.model, printerGUID.contact, printerGUID.company);

                }
            }




            // Drawer, buzzer and footer settings are copied only when the driver is created. A
            // pooled driver found again keeps the values it was first created with, even if the
            // Printers row has changed since.
            printerBase[countBase].isAutoOpenDrawer = printerGUID.isOpenDrawer;
            printerBase[countBase].isBuzzer = printerGUID.isBuzzer;

            printerBase[countBase].footerPrint = printerGUID.footer;

            // Line width in characters: sizePage 0 gives 32, and every other value, including 8, 9
            // and -1, gives 40.
            if (printerGUID.sizePage == 0) printerBase[countBase].countCharacters = 32;
            else printerBase[countBase].countCharacters = 40;

            if (Setting.isUseRightLang) printerBase[countBase].alignmentDef = ArbPrinterClass.TAlignment.Right;

            // The driver is opened once here. Later reuse assumes it stays connected until
            // closeAll calls disconnect.
            printerBase[countBase].open();

            countFound = countBase;
        }

        // countFound is either the matched slot or the slot just filled, so this slot is never
        // null.
        return printerBase[countFound];
    }

    // Bitmap printing

    private void printBitmapNew(final ArbDbStyleActivity activity, final Bitmap bmp, final TPrinter printer, final boolean isOpenDrawerOther, final int count) {
        // Returns silently for a null or recycled bitmap, for example when a generator built
        // nothing or the bitmap was already freed.
        if (bmp == null) return;
        try {
            if (bmp.isRecycled()) return;

            // The caller is a background thread, so the printing itself is posted to the UI
            // thread. Exceptions raised while printing are logged inside the runnable, not thrown
            // back to the caller.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // Route order matters: General always goes to A4 page printing whatever
                        // its size, sizes 8 and 9 go to thermal page printing, and everything else
                        // uses the pooled driver with the drawer flag and copy count.
                        if (printer.company == ArbPrinterClass.PrinterCompany.General)
                            new ArbPrinterGlobal(activity).printPageA4("Page", bmp, count);
                        else if (printer.sizePage == 8 || printer.sizePage == 9)
                            new ArbPrinterGlobal(activity).printPageThermal("Page", bmp, count);
                        else
                            getPrinterBase(printer).printBill(bmp, isOpenDrawerOther, count);
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });

        } catch (Exception e) {
            Global.addError("Acc346", e);
        }
    }

    // Barcode printing

    private void printBarcode(final ArbDbStyleActivity activity, final String barocde, final int barcodeWidth, final int barcodeHeight,
                              final TPrinter printer, final ArbPrinterMHMClass.AlignmentPrinter alignment,
                              final int barCodeSystem, final int footer, final String title, final int count) {

        // Posts a barcode job to the UI thread. Only non-General printers print; for a General
        // printer the posted runnable does nothing.
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (printer.company != ArbPrinterClass.PrinterCompany.General) {
                            getPrinterBase(printer).printBarcode(barocde, barcodeWidth, barcodeHeight,
                                    alignment, barCodeSystem, footer, title, count);
                        }
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });

        } catch (Exception e) {
            Global.addError("Acc346", e);
        }

    }

    // Text printing

    private void printTextNew(final ArbDbStyleActivity activity, final ArbPrinterClass.PrintText[] billText, final TPrinter printer) {
        // A null layout, for example when a text generator returned nothing, ends the call before
        // anything is posted.
        if (billText == null) return;

        try {
            // Text layouts go only to pooled drivers, so a General printer ignores the job.
            // printOrderMaster and printPartOne also never pick text mode for General.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (printer.company != ArbPrinterClass.PrinterCompany.General)
                            getPrinterBase(printer).printBillText(billText);
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });


        } catch (Exception e) {
            Global.addError("Acc346", e);
        }
    }

    /**
     * Opens the drawer through the pooled driver of the given printer on the UI thread; General
     * printers have no driver and are skipped.
     */
    private void openCashDrawerNew(final ArbDbStyleActivity activity, TPrinter printer) {
        //---Открыть ящик для денег...
        try {
            //---Callback
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (printer.company != ArbPrinterClass.PrinterCompany.General)
                            getPrinterBase(printer).openCashDrawerConnected();
                    } catch (Exception e) {
                        Global.addError("Acc345", e);
                    }
                }
            });

        } catch (Exception e) {
            Global.addError("Acc346", e);
        }
    }


    // Order printing

    private Bitmap getOrderBitmap(String parentGUID, String partGUID, String partName, boolean isLatinName,
                                  int sizePage, int footer, String[] printedGUIDs, int modelPrint, boolean isPageA4) {
        // Renders the order slip for one part, or for the whole order when partGUID is the
        // all-zero GUID as printOrderMaster passes it. The font size and bold flag come from the
        // order settings, and printedGUIDs is handed on to the renderer.
        OrderPrint r = new OrderPrint();
        return r.Excute(parentGUID, partGUID, partName, Setting.sizeFontPrintOrder, Setting.isPrintBoldFontBill, isLatinName, sizePage, footer, printedGUIDs, modelPrint, isPageA4);
    }


    /**
     * Prints the whole unprinted order on the default orders printer. It stops when no orders
     * printer is set or when no PosItems row of this parent still has Printer = 0.
     */
    private void printOrderMaster(final ArbDbStyleActivity activity, final String parentGUID, final boolean isLatinName,
                                  String[] printedGUIDs, boolean isPrintPreview, int modelPrint, boolean isPageA4) {
        try {
            if (Setting.printerOrdersDef.equals("00000000-0000-0000-0000-000000000000")) return;
            // Printer = 0 marks items not yet printed. printOrderNew raises the counter after
            // printing, so calling this again for the same order finds nothing to print.
            if (Global.con().getCount("PosItems", "ParentGUID = '" + sqlText(parentGUID) + "' and Printer = 0") == 0)
                return;

            Bitmap bmpOrder;
            boolean isPrintImage = true;

            String printerGUID = Setting.printerOrdersDef;
            String partName = Global.getLang(R.string.master);
            // The printer is read before rendering because the bitmap's width and footer depend on
            // its size and footer settings.
            final TPrinter printer = getPrinter(printerGUID);

            // The bitmap is rendered before the preview and the image/text decision, so text mode
            // still pays for the bitmap and then frees it.
            bmpOrder = getOrderBitmap(parentGUID, "00000000-0000-0000-0000-000000000000", partName,
                    isLatinName, printer.sizePage, printer.footer, printedGUIDs, modelPrint, isPageA4);

            // Preview shows the order once for review with the order copy count, and no printer is
            // driven in this branch.
            if (isPrintPreview) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            GeneralPreview.execute(activity, printerGUID, bmpOrder, null, false,
                                    Setting.countPrintOrder, Global.getLang(R.string.order), isPageA4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                //---Start Print...
                if (printer.isPrintImage || printer.company == ArbPrinterClass.PrinterCompany.General) {
                    isPrintImage = true;
                } else {
                    isPrintImage = false;
                }

                // Image mode is used when the printer prints images or is General. Example: an
                // Epson row with IsPrintImage false gets a text layout, while a General row with
                // the same flag still gets the bitmap.
                if (!isPrintImage) {
                    OrderPrintText billPrintText = new OrderPrintText();

                    ArbPrinterClass.PrintText[] textOrder = billPrintText.Excute(parentGUID, "00000000-0000-0000-0000-000000000000",
                            partName, null, printedGUIDs);
                    printTextNew(activity, textOrder, printer);

                    // The unused bitmap is released here because the text path never passes it to
                    // printBitmapNew.
                    Global.freeBitmap(bmpOrder);
                } else {
                    // Passes true for the drawer flag and the order copy count from Setting.
                    printBitmapNew(activity, bmpOrder, printer, true, Setting.countPrintOrder);
                }

            }

        } catch (Exception e) {
            Global.addError("Acc311", e);
        }

    }


    /**
     * Prints the order slips for a sale: first the whole order on the orders printer, then one
     * slip per part on each part's own printer, and finally marks the printed items. It runs on a
     * caller's background thread because it queries and renders synchronously.
     */
    private void printOrderNew(final ArbDbStyleActivity activity, final String parentGUID, final POS pos, boolean isLatinName,
                               boolean isPrintPreview, int modelPrint, boolean isPageA4) {

        boolean isLatinPrint;
        String[] printedGUIDs;
        String printerGUID;
        String partGUID;
        String partName;
        String fieldNameMeals;
        String branchGUID;
        String sql;

        ArbDbCursor ctr = null;
        ArbDbCursor cmd = null;

        try {
            // With server printing on an MSSQL connection, the whole order becomes one queued
            // "order" job and nothing is printed or marked locally.
            if (Setting.isPrintOrdersServer && Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {

                Global.addPrintServer("order", parentGUID, "00000000-0000-0000-0000-000000000000", isLatinName);

            } else {

                final int modelPrintFinish = modelPrint;
                final boolean isPageA4Finish = isPageA4;

                isLatinPrint = isLatinName;
                // The setting inverts the requested language instead of fixing it. For example,
                // isLatinName true with the setting on prints the normal names, and false prints
                // the Latin ones.
                if (Setting.isPrintLatinOrderDef) isLatinPrint = !isLatinPrint;

                // A one-element array so the renderers it is passed to can replace the string.
                // After all parts, a non-empty value is used as the contents of an SQL IN list.
                printedGUIDs = new String[1];
                printedGUIDs[0] = "";

                // The master slip is printed before the per-part slips and receives the same
                // printedGUIDs holder.
                printOrderMaster(activity, parentGUID, isLatinPrint, printedGUIDs, isPrintPreview, modelPrint, isPageA4);


                // Chooses the Parts name column for both queries below, so part names follow the
                // inverted language.
                fieldNameMeals = Global.getFieldName();
                if (isLatinPrint) fieldNameMeals = Global.getFieldLatinName();


                // Lists each part that has at least one unprinted item in this order, once per
                // part, together with its printer and its name in the chosen language.
                sql = " select" +
                        " Parts.GUID as PartGUID," +
                        " Parts.PrinterGUID," +
                        " Parts." + fieldNameMeals + " as PartName" +
                        " from PosItems " +
                        " inner join Materials on Materials.GUID = PosItems.MaterialGUID " +
                        " inner join Parts on Parts.GUID = Materials.PartGUID ";
                sql += " where PosItems.ParentGUID = '" + sqlText(parentGUID) + "'";

                sql += " and PosItems.Printer = 0 ";

                sql += " group by Parts.GUID, Parts.PrinterGUID, Parts." + fieldNameMeals;


                // The outer cursor stays open while conSync runs the child queries and the slips
                // are rendered inside the loop.
                ctr = Global.con().rawQuery(sql);
                ctr.moveToFirst();
                while (!ctr.isAfterLast()) {

                    partGUID = ctr.getGuid("PartGUID");
                    partName = ctr.getStr("PartName");
                    printerGUID = ctr.getGuid("PrinterGUID");


                    //---Check if this part has child parts
                    if (Global.conSync().getCount("Parts", "ParentGUID = '" + sqlText(partGUID) + "'") > 0) {

                        // A parent part that has children still prints its own slip when it has a
                        // printer, before its children are handled.
                        if (!printerGUID.equals("00000000-0000-0000-0000-000000000000"))
                            printPartOne(activity, parentGUID, pos, isLatinPrint, partGUID, partName,
                                    printerGUID, printedGUIDs,isPrintPreview, modelPrint, isPageA4);

                        // Child parts are read with their branch so only those of the current
                        // branch are printed.
                        sql = " select GUID as PartGUID, PrinterGUID, BranchGUID" +
                                ", " + fieldNameMeals + " as PartName" +
                                " from Parts ";

                        sql += " where ParentGUID = '" + sqlText(partGUID) + "'";

                        int countPart = 0;
                        // getCountRow is called, but its result is not used by the loop that
                        // follows.
                        cmd = Global.conSync().rawQuery(sql);
                        cmd.getCountRow();
                        cmd.moveToFirst();

                        while (!cmd.isAfterLast()) {
                            countPart += 1;

                            cmd.getGuid("PartGUID");
                            partName = cmd.getStr("PartName");
                            printerGUID = cmd.getGuid("PrinterGUID");
                            branchGUID = cmd.getGuid("BranchGUID");

                            //---Child part items are printed under the parent part on the child's printer
                            if (Setting.branchDef.equals(branchGUID) || Setting.branchDef.equals("00000000-0000-0000-0000-000000000000"))

                                // طباعة
                                printPartOne(activity, parentGUID, pos, isLatinPrint, partGUID, partName,
                                        printerGUID, printedGUIDs, isPrintPreview, modelPrintFinish, isPageA4Finish);


                            // A child whose branch differs from the default branch is skipped,
                            // unless no default branch is set, in which case every child prints.
                            cmd.moveToNext();
                        }
                        // The child cursor is closed and nulled for each parent, so the finally
                        // block only closes it when an exception left it open.
                        if (cmd != null) cmd.close();
                        cmd = null;

                    } else {

                        if (!printerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                            printPartOne(activity, parentGUID, pos, isLatinPrint, partGUID, partName,
                                    printerGUID, printedGUIDs,isPrintPreview, modelPrint, isPageA4);

                        }
                    }

                    // Parts without children print only when their printer is set; items of
                    // unassigned parts are not printed here.
                    ctr.moveToNext();
                }

                // Nulling after a normal close keeps the finally block from closing the cursor
                // twice.
                if (ctr != null) ctr.close();
                ctr = null;

                try {
                    // Raises the Printer counter of every listed item by one, so a later order
                    // print (which selects Printer = 0) skips them. An empty holder means nothing
                    // was recorded, and no update runs.
                    if (!printedGUIDs[0].equals("")) {
                        sql = " update PosItems set " +
                                " Printer = Printer + 1 " +
                                " where GUID in (" + printedGUIDs[0] + ")";
                        Global.con().execute(sql);
                    }
                    //---Show record on POS...
                    if (pos != null) pos.getRecordHistory();
                } catch (Exception e) {
                    Global.addError("Acc116", e);
                }

            }
        } catch (Exception e) {
            Global.addError("Acc116", e);
        } finally {
            // Closes any cursor still open after an exception; each close has its own catch so one
            // failure does not stop the other.
            if (ctr != null) {
                try {
                    ctr.close();
                } catch (Exception e) {
                    Global.addError("Acc116", e);
                }
            }
            if (cmd != null) {
                try {
                    cmd.close();
                } catch (Exception e) {
                    Global.addError("Acc116", e);
                }
            }
        }

    }

    /**
     * Prints the slip of one part on the given printer, in the same preview, text or image manner
     * as printOrderMaster. Here the pos screen is passed to the text generator.
     */
    private void printPartOne(final ArbDbStyleActivity activity, final String parentGUID, final POS pos, boolean isLatinPrint,
                              final String partGUID, final String partName, final String printerGUID, final String[] printedGUIDs,boolean isPrintPreview, int modelPrint, boolean isPageA4) {
        try {
            boolean isPrintImage;
            Bitmap bitmapOrder;

            final TPrinter printer = getPrinter(printerGUID);


            // The part's GUID and name select the slip's items and title. Width and footer come
            // from the part's printer.
            bitmapOrder = getOrderBitmap(parentGUID, partGUID, partName, isLatinPrint, printer.sizePage, printer.footer, printedGUIDs, modelPrint, isPageA4);

            if (isPrintPreview) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            GeneralPreview.execute(activity, printerGUID, bitmapOrder, null, false, Setting.countPrintOrder, Global.getLang(R.string.part), isPageA4);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                //---Start Print...
                if (printer.isPrintImage || printer.company == ArbPrinterClass.PrinterCompany.General) {
                    isPrintImage = true;
                } else {
                    isPrintImage = false;
                }

                if (!isPrintImage) {
                    OrderPrintText billPrintText = new OrderPrintText();

                    // Unlike the master slip, the text layout for a part receives the POS screen
                    // object, which may be null when called from printPOS1.
                    ArbPrinterClass.PrintText[] textOrder = billPrintText.Excute(parentGUID, partGUID,
                            partName, pos, printedGUIDs);
                    printTextNew(activity, textOrder, printer);

                    // Freed for the same reason as in printOrderMaster: in text mode the bitmap
                    // rendered above is never printed.
                    Global.freeBitmap(bitmapOrder);
                } else {
                    printBitmapNew(activity, bitmapOrder, printer, true, Setting.countPrintOrder);
                }

            }

        } catch (Exception e) {
            Global.addError("Acc116", e);
        }
    }

    //---Image pos bill...
    public Bitmap getBitmapPos(String billGUID, boolean isPrintLatinName, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        // Renders a POS sale with the bill font size and bold setting. The same width, footer,
        // model and A4 arguments are passed through to each generator below.
        PosPrint r = new PosPrint();
        return r.Excute(billGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isPrintLatinName, sizePage, footer, modelPrint, isPageA4);
    }

    //----Image cancel pos bill...
    public Bitmap getBitmapCancel(String billGUID, boolean isPrintLatinName, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        // Renders a cancelled POS sale. printBillNew2 does not save this bitmap to external
        // storage.
        CancelPrint r = new CancelPrint();
        return r.Excute(billGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isPrintLatinName, sizePage, footer, modelPrint, isPageA4);
    }

    //---Image bill...
    public Bitmap getBitmapBill(String billGUID, boolean isPrintLatinName, int sizePage, int footer, boolean isMarge, boolean isTransfer, int modelPrint, boolean isPageA4) {
        // One generator serves normal bills, Marge and Transfer; the two flags tell it which of
        // them it is.
        BillPrint r = new BillPrint();
        return r.Excute(billGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isPrintLatinName, sizePage, footer, isMarge, isTransfer, modelPrint, isPageA4);
    }

    //---Image bond...
    private Bitmap getBitmapBond(String bondGUID, boolean isLatinName, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        BondPrint r = new BondPrint();
        return r.Excute(bondGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isLatinName, sizePage, footer, modelPrint, isPageA4);
    }

    //---Image tax...
    private Bitmap getBitmapTaxID(String billGUID, boolean isLatinName, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        // The tax generator takes an integer, so the string from printTaxID, which began as an
        // int, is converted back here.
        TaxPrint r = new TaxPrint();
        return r.Excute(ArbConvert.StrToInt(billGUID), Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isLatinName, sizePage, footer, modelPrint, isPageA4);
    }

    //---Image bond pos...
    private Bitmap getBitmapBondPos(String bondGUID, boolean isLatinName, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        // Renders a POS bond; printBillNew2 saves it under the PosBonds name.
        BondPosPrint r = new BondPosPrint();
        return r.Excute(bondGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isLatinName, sizePage, footer, modelPrint, isPageA4);
    }

    //---Image fund...
    private MovementFundAdapter movementFundAdapter;

    /**
     * Uses the adapter that printFund stores in the field before starting its thread; the adapter
     * is read here when the fund bitmap is built.
     */
    private Bitmap getBitmapFund(String billGUID, boolean isLatinName, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        MovementFundPrint r = new MovementFundPrint();
        return r.Excute(movementFundAdapter, billGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, isLatinName, sizePage, footer, modelPrint, isPageA4);
    }

    //---Image remote system...
    private Bitmap getBitmapRemote(String billGUID, int sizePage, int footer, int modelPrint, boolean isPageA4) {
        // Renders the remote-system copy of a POS sale, without a language flag. printBillNew2
        // prints it after the POS bitmap as one copy with the drawer flag false.
        RemoteSystemPrint r = new RemoteSystemPrint();
        return r.Excute(billGUID, Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, sizePage, footer, modelPrint, isPageA4);
    }

    //---Text bill pos...
    public ArbPrinterClass.PrintText[] getBillTextPos(String billPosGUID) {
        // Text layout of a POS sale. It is the only document that printBillNew2 can send in text
        // mode.
        PosPrintText r = new PosPrintText();
        return r.Excute(billPosGUID);
    }

    //---Save print...
    private void savePrintBill(Bitmap bmp, String tableName, String factorGUID) {
        // When saving prints is enabled and external storage is writable, stores the bitmap as a
        // JPEG named after the table and the record's Number. For example, Bills with Number 57
        // gives Bills_57.jpg. Errors are logged only.
        try {
            if (Setting.isSavePrint) {
                if (ArbDbSdcard.isCheckWriteExternal()) {
                    int number = Global.con().getValueInt(tableName, "Number", "GUID = '" + sqlText(factorGUID) + "'", 0);
                    String fileName = tableName + "_" + Integer.toString(number) + ".jpg";

                    ArbDbSdcard.savePrintExternal(bmp, fileName);
                }
            }
        } catch (Exception e) {
            Global.addError("Acc369", e);
        }
    }

    //---Bill printing...
    private void printBillNew(final ArbDbStyleActivity activity, String billPosGUID, String printerDefGUID, final TypeBillPrint print,
                              boolean isLatinName, String userGUID, boolean isPrintRemoteSystem, boolean isPrintPreview, int modelPrint, boolean isPageA4) {

        // Resolves the target printer and then either queues a server job or renders and prints
        // locally through printBillNew2.
        String printerGUID;

        // An all-zero default means "use the user's bill printer". Any other GUID is used as
        // given.
        if (printerDefGUID.equals("00000000-0000-0000-0000-000000000000"))
            printerGUID = getPrinterBillsUser(userGUID, isLatinName);
        else printerGUID = printerDefGUID;

        // A preview always runs locally even when server printing is on, since the preview has to
        // appear on this device.
        boolean isPrintBillServer = Setting.isPrintBillServer;
        if (isPrintBillServer && isPrintPreview)
            isPrintBillServer = false;

        // Server jobs carry a text key for the document type. For a POS sale the key also tells
        // the server whether to print the remote-system copy.
        if (isPrintBillServer && Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {

            if (print == TypeBillPrint.POS) {
                if (Setting.isPrintRemoteSystem) {
                    Global.addPrintServer("pos_and_remote", billPosGUID, printerGUID, isLatinName);
                } else {
                    Global.addPrintServer("pos", billPosGUID, printerGUID, isLatinName);
                }
            } else if (print == TypeBillPrint.Bill) {
                Global.addPrintServer("bill", billPosGUID, printerGUID, isLatinName);
            } else if (print == TypeBillPrint.Marge) {
                Global.addPrintServer("marge", billPosGUID, printerGUID, isLatinName);
            } else if (print == TypeBillPrint.Bond) {
                Global.addPrintServer("bond", billPosGUID, printerGUID, isLatinName);
            } else if (print == TypeBillPrint.BondPos) {
                Global.addPrintServer("bondpos", billPosGUID, printerGUID, isLatinName);
            } else if (print == TypeBillPrint.Fund) {
                Global.addPrintServer("fund", billPosGUID, printerGUID, isLatinName);
            } else if (print == TypeBillPrint.Transfer) {
                Global.addPrintServer("transfer", billPosGUID, printerGUID, isLatinName);
            } else if (print == TypeBillPrint.TaxID) {
                Global.addPrintServer("taxID", billPosGUID, printerGUID, isLatinName);
            }

        } else {
            // Local path. printBillNew2 is public, so other code can also reach it directly with
            // an already resolved printerGUID.
            printBillNew2(activity, billPosGUID, print, isLatinName, printerGUID, isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);

        }

    }

    /**
     * Renders one document of the given type for the given printer and previews it, prints it as
     * an image, or prints a POS text layout. Preview rendering happens inside the UI runnable,
     * while normal printing renders on the calling thread and posts only the output.
     */
    public void printBillNew2(final ArbDbStyleActivity activity, final String billPosGUID, final TypeBillPrint typeBillPrint,
                              final boolean isLatinName, String printerGUID, boolean isPrintRemoteSystem, boolean isPrintPreview, int modelPrint, boolean isPageA4) {
        try {
            final int modelPrintFinish = modelPrint;
            final boolean isPageA4Finish = isPageA4;


            Bitmap bmpBill;
            boolean isPrintImage = true;

            // Looked up once and captured by the preview runnable; the size, footer and company of
            // the whole job come from this row.
            final TPrinter printer = getPrinter(printerGUID);

            // The preview branch renders inside the UI runnable, saves the same bitmaps as normal
            // printing, and shows the remote copy as a second preview.
            if (isPrintPreview) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Bitmap bmpBill;
                            if (typeBillPrint == TypeBillPrint.POS) {
                                bmpBill = getBitmapPos(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                                savePrintBill(bmpBill, "Pos", billPosGUID);
                            } else if (typeBillPrint == TypeBillPrint.Cancel) {
                                bmpBill = getBitmapCancel(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            } else if (typeBillPrint == TypeBillPrint.Bill || typeBillPrint == TypeBillPrint.Marge || typeBillPrint == TypeBillPrint.Transfer) {
                                bmpBill = getBitmapBill(billPosGUID, isLatinName, printer.sizePage, printer.footer, (typeBillPrint == TypeBillPrint.Marge), (typeBillPrint == TypeBillPrint.Transfer), modelPrintFinish, isPageA4Finish);
                                savePrintBill(bmpBill, "Bills", billPosGUID);
                            } else if (typeBillPrint == TypeBillPrint.Bond) {
                                bmpBill = getBitmapBond(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                                savePrintBill(bmpBill, "Bonds", billPosGUID);
                            } else if (typeBillPrint == TypeBillPrint.TaxID) {
                                bmpBill = getBitmapTaxID(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                                savePrintBill(bmpBill, "Taxes", billPosGUID);
                            } else if (typeBillPrint == TypeBillPrint.BondPos) {
                                bmpBill = getBitmapBondPos(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                                savePrintBill(bmpBill, "PosBonds", billPosGUID);
                            } else {
                                bmpBill = getBitmapFund(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            }

                            //---Preview...
                            String lang = Global.getLang(R.string.preview);
                            // Label of the preview: Bill, POS, Bond and BondPos get their own
                            // text, while Cancel, Marge, Transfer, TaxID and Fund keep the general
                            // preview label.
                            if (typeBillPrint == TypeBillPrint.Bill) lang = Global.getLang(R.string.bill);
                            else {
                                if (typeBillPrint == TypeBillPrint.POS) lang = Global.getLang(R.string.pos);
                                else if (typeBillPrint == TypeBillPrint.Bond) lang = Global.getLang(R.string.bond);
                                else if (typeBillPrint == TypeBillPrint.BondPos) lang = Global.getLang(R.string.bond);
                            }

                            GeneralPreview.execute(activity, Setting.printerBillsDef, bmpBill, null, false,
                                    Setting.countPrintBill, lang, isPageA4Finish);

                            //---Print remote...
                            if (typeBillPrint == TypeBillPrint.POS && isPrintRemoteSystem) {
                                Bitmap bmpRemote = getBitmapRemote(billPosGUID, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                                GeneralPreview.execute(activity, Setting.printerBillsDef, bmpRemote, null, false,
                                        1, lang, isPageA4Finish);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {

                //---Start Print...
                if (Setting.isPrintBillPos) {
                    // With this setting off, a non-preview call prints nothing and saves nothing.
                    if (typeBillPrint == TypeBillPrint.POS) {
                        if (printer.isPrintImage || printer.company == ArbPrinterClass.PrinterCompany.General)
                            isPrintImage = true;
                        else isPrintImage = false;
                    }
                    // isPrintImage starts true and changes only for POS, so every other type is
                    // always printed as a bitmap.
                    if (!isPrintImage) {
                        ArbPrinterClass.PrintText[] textBill;
                        // Unreachable for now because only POS can clear isPrintImage, but it
                        // keeps text mode limited to POS.
                        if (typeBillPrint == TypeBillPrint.POS) textBill = getBillTextPos(billPosGUID);
                        else return; //----Default..

                        printTextNew(activity, textBill, printer);

                    } else {

                        // Same choice of generator and saved table as in the preview branch,
                        // except that Fund and Cancel are never saved.
                        if (typeBillPrint == TypeBillPrint.POS) {
                            bmpBill = getBitmapPos(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            savePrintBill(bmpBill, "Pos", billPosGUID);
                        } else if (typeBillPrint == TypeBillPrint.Cancel) {
                            bmpBill = getBitmapCancel(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                        } else if (typeBillPrint == TypeBillPrint.Bill || typeBillPrint == TypeBillPrint.Marge || typeBillPrint == TypeBillPrint.Transfer) {
                            bmpBill = getBitmapBill(billPosGUID, isLatinName, printer.sizePage, printer.footer, (typeBillPrint == TypeBillPrint.Marge), (typeBillPrint == TypeBillPrint.Transfer), modelPrintFinish, isPageA4Finish);
                            savePrintBill(bmpBill, "Bills", billPosGUID);
                        } else if (typeBillPrint == TypeBillPrint.TaxID) {
                            bmpBill = getBitmapTaxID(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            savePrintBill(bmpBill, "Taxes", billPosGUID);
                        } else if (typeBillPrint == TypeBillPrint.Bond) {
                            bmpBill = getBitmapBond(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            savePrintBill(bmpBill, "Bonds", billPosGUID);
                        } else if (typeBillPrint == TypeBillPrint.BondPos) {
                            bmpBill = getBitmapBondPos(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            savePrintBill(bmpBill, "PosBonds", billPosGUID);
                        } else {
                            bmpBill = getBitmapFund(billPosGUID, isLatinName, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                        }

                        // Prints with the drawer flag true and the bill copy count; printBitmapNew
                        // ignores a null bitmap.
                        printBitmapNew(activity, bmpBill, printer, true, Setting.countPrintBill);

                        //---Print remote...
                        if (typeBillPrint == TypeBillPrint.POS && isPrintRemoteSystem) {
                            // The remote copy is printed on the same printer right after the bill,
                            // as one copy with the drawer flag false.
                            Bitmap bmpRemote = getBitmapRemote(billPosGUID, printer.sizePage, printer.footer, modelPrintFinish, isPageA4Finish);
                            printBitmapNew(activity, bmpRemote, printer, false, 1);
                        }

                    }
                }

            }


        } catch (Exception e) {
            Global.addError("Acc365", e);
        }

    }

    /**
     * Starts a background thread for printOrderNew, because its queries and rendering must not run
     * on the calling thread. Exceptions are logged and not reported back.
     */
    public void printOrder(final ArbDbStyleActivity activity, final String parentGUID, final POS posRest,
                           final boolean isLatinName, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {
                        printOrderNew(activity, parentGUID, posRest, isLatinName, isPrintPreview, modelPrint, isPageA4);

                    } catch (Exception e) {
                        Global.addError("Acc470", e);
                    }
                }
            };
            th.start();

        } catch (Exception e) {
            Global.addError("Acc879", e);
        }
    }

    /**
     * On one background thread, prints the POS bill first and then, when both order flags are set
     * and the restaurant mode is on, its order slips. The order step runs only after the bill step
     * has returned.
     */
    public void printPOS1(final ArbDbStyleActivity activity, final String billPosGUID, final String printerDefGUID, final boolean isPrintOrder,
                          final boolean isLatinName, final String userGUID, final boolean isPrintRemoteSystem, final boolean isPrintPreview,
                          final int modelPrintBill, final int modelPrintOrder, final boolean isPageA4, final boolean isPrintOrdersAuto) {
        try {
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {

                        printBillNew(activity, billPosGUID, printerDefGUID, TypeBillPrint.POS, isLatinName,
                                userGUID, isPrintRemoteSystem, isPrintPreview, modelPrintBill, isPageA4);

                        // Both flags must be true. The orders go either to the socket-based order
                        // server or through the local printOrderNew without a POS screen, so no
                        // history refresh happens.
                        if (isPrintOrder && isPrintOrdersAuto) {
                            if (Setting.isPosRestaurant()) {

                                if (Global.isPrintOrdersServer()) {
                                    Global.act.setPrintOrderSocket(billPosGUID);
                                } else {
                                    printOrderNew(activity, billPosGUID, null, isLatinName, isPrintPreview, modelPrintOrder, isPageA4);
                                }
                            }
                        }

                    } catch (Exception e) {
                        Global.addError("Acc495", e);
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc886", e);
        }
    }

    /**
     * Prints a cancelled sale on a background thread. The user is always the logged-in
     * Global.userGUID and the remote flag comes from Setting.
     */
    public void printCancel(final ArbDbStyleActivity activity, final String cancelPosGUID, final String printerDefGUID, final boolean isLatinName, boolean isPrintPreview
            , final int modelPrint, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                public void run() {
                    try {
                        printBillNew(activity, cancelPosGUID, printerDefGUID, TypeBillPrint.Cancel, isLatinName, Global.userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);

                    } catch (Exception e) {
                        Global.addError("Acc492", e);
                    }
                } //---end run...
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc885", e);
        }
    }

    /**
     * Picks the bill type from the flags, with Marge taking priority over Transfer. For example,
     * both flags true prints a Marge bill. Otherwise a plain Bill is printed.
     */
    public void printBill(final ArbDbStyleActivity activity, final String billPosGUID, final String printerDefGUID,
                          final boolean isLatinName, final String userGUID, final boolean isMarge, final boolean isTransfer, boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                public void run() {
                    try {
                        if (isMarge) {
                            printBillNew(activity, billPosGUID, printerDefGUID, TypeBillPrint.Marge, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);
                        } else if (isTransfer) {
                            printBillNew(activity, billPosGUID, printerDefGUID, TypeBillPrint.Transfer, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);
                        } else {
                            printBillNew(activity, billPosGUID, printerDefGUID, TypeBillPrint.Bill, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);
                        }
                    } catch (Exception e) {
                        Global.addError("Acc512", e);
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc890", e);
        }
    }

    /**
     * The tax record is identified by an int. It is passed on as a string and converted back by
     * getBitmapTaxID.
     */
    public void printTaxID(final ArbDbStyleActivity activity, final int tempGUID, final String printerDefGUID,
                           final boolean isLatinName, final String userGUID, boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                public void run() {
                    try {
                        printBillNew(activity, Integer.toString(tempGUID), printerDefGUID, TypeBillPrint.TaxID, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);

                    } catch (Exception e) {
                        Global.addError("Acc512", e);
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc890", e);
        }
    }

    /**
     * Prints a bond on a background thread; the printer comes from printerDefGUID or, when that is
     * all-zero, from the user.
     */
    public void printBond(final ArbDbStyleActivity activity, final String bondGUID, final String printerDefGUID,
                          final boolean isLatinName, final String userGUID, boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                public void run() {
                    try {
                        printBillNew(activity, bondGUID, printerDefGUID, TypeBillPrint.Bond, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);

                    } catch (Exception e) {
                        Global.addError("Acc255", e);
                    }
                } //---end run...
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc884", e);
        }
    }

    /**
     * Always uses the user's bill printer, because the all-zero default forces the lookup in
     * printBillNew.
     */
    public void printBondPos(final ArbDbStyleActivity activity, final String bondGUID, final boolean isLatinName, final String userGUID
            , boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                public void run() {
                    try {
                        printBillNew(activity, bondGUID, "00000000-0000-0000-0000-000000000000", TypeBillPrint.BondPos, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);

                    } catch (Exception e) {
                        Global.addError("Acc263", e);
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc891", e);
        }
    }

    /**
     * Stores the adapter before starting the thread, so a second call with another adapter
     * replaces the one an earlier, still running fund print reads.
     */
    public void printFund(final ArbDbStyleActivity activity, MovementFundAdapter movFundAdapter, final String billGuid, final boolean isLatinName
            , final String userGUID, boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        movementFundAdapter = movFundAdapter;
        try {
            Thread th = new Thread() {
                public void run() {
                    try {
                        printBillNew(activity, billGuid, "00000000-0000-0000-0000-000000000000", TypeBillPrint.Fund, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, isPageA4);

                    } catch (Exception e) {
                        Global.addError("Acc633", e);
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc881", e);
        }
    }

    /**
     * Looks up the printer on a background thread and posts the barcode to its pooled driver.
     * General printers produce nothing.
     */
    public void printBarcode(final ArbDbStyleActivity activity, final String printerSelectDefGUID, final String guid, final int barcodeWidth, final int barcodeHeight,
                             final ArbPrinterMHMClass.AlignmentPrinter alignment, final int barCodeSystem, final int footer, final String title, final int count) {
        try {
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {

                        final TPrinter printer = getPrinter(printerSelectDefGUID);
                        printBarcode(activity, guid, barcodeWidth, barcodeHeight, printer, alignment,
                                barCodeSystem, footer, title, count);

                    } catch (Exception e) {
                        Global.addError("Acc612", e);
                    }

                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc882", e);
        }

    }

    /**
     * Prints an already rendered report bitmap once, with the drawer flag false, optionally saving
     * it first under a time-based file name.
     */
    public void printReport(final ArbDbStyleActivity activity, final Bitmap bmp, final String printerSelectDefGUID, final boolean isPageA4) {
        try {
            Thread th = new Thread() {
                @Override
                public void run() {
                    try {

                        final TPrinter printer = getPrinter(printerSelectDefGUID);
                        // Forcing General only in this in-memory copy sends the bitmap to A4 page
                        // printing, whatever the printer's real company.
                        if(isPageA4)printer.company = ArbPrinterClass.PrinterCompany.General;

                        if (Setting.isSavePrint) {
                            // The name comes from Global.getTimeBackup, so reports saved under the
                            // same time value would share one file name.
                            String fileName = "report_" + Global.getTimeBackup() + ".jpg";
                            ArbDbSdcard.savePrintExternal(bmp, fileName);
                        }

                        printBitmapNew(activity, bmp, printer, false, 1);


                    } catch (Exception e) {
                        Global.addError("Acc596", e);
                    }
                }
            };
            th.start();
        } catch (Exception e) {
            Global.addError("Acc892", e);
        }

    }

    /**
     * Unlike the print calls, it runs its lookups on the calling thread and posts only the drawer
     * command to the UI thread.
     */
    public void openCashDrawer(final ArbDbStyleActivity activity, String userGUID) {
        try {
            String printerGUID = getPrinterBillsUser(userGUID, false);
            if (Setting.isPrintBillServer && Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
                // In server mode the printer GUID is passed as both the record and the printer
                // argument, since the job has no document of its own.
                Global.addPrintServer("cash_drawer", printerGUID, printerGUID, false);
            } else openCashDrawerNew(activity, getPrinter(printerGUID));
        } catch (Exception e) {
            Global.addError("Acc883", e);
        }
    }

    /**
     * Disconnects every pooled driver and drops the pool. A later print creates, configures and
     * opens new drivers, picking up the current Printers rows and the Epson setting.
     */
    public void closeAll() {
        try {
            Global.addMes("closeAll Printer");

            if (printerBase != null) {
                int ii = 0;
                while (ii < printerBase.length) {
                    if (printerBase[ii] != null) printerBase[ii].disconnect();
                    ii += 1;
                }
                // Dropping the array instead of clearing its slots lets getPrinterBase allocate a
                // fresh pool on its next call.
                printerBase = null;
            }
        } catch (Exception e) {
            Global.addError("Acc893", e);
        }

    }

}
