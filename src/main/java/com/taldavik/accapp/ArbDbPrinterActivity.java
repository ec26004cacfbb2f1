/*
 * Activity base that sends print jobs either to a print server over a socket or to local printing
 * through Global.printerGlobal. printPOS and the two order methods try the server first when it is
 * enabled, and fall back to local printing if sending throws. The bill, transfer, migrate and bond
 * methods always print locally. Methods without a guid argument copy currentGuid into a final
 * local at call time, and local printing is run through runOnUiThread.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbStateActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class ArbDbPrinterActivity extends ArbDbStateActivity {

    /**
     * Adds nothing to the inherited startSetting.
     */
    @Override
    public void startSetting() {
        super.startSetting();
    }

    public void printPOS(final String guid, final String printerDefGUID, boolean isPrint, final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final int modelPrintOrder, final boolean isPageA4, final boolean isPrintOrdersAuto) {
        // In Distribution mode without restaurant POS, the print flag is forced off for both the
        // server and the local path.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution && !Setting.isPosRestaurant()) {
            isPrint = false;
        }
        try {
            if (Global.isPrintBlllServer()) {
                // The server gets the print flag only when automatic order printing is also on,
                // plus whether the app runs in Waiter1 mode. Returning here skips local printing.
                Global.act.setPrintPosSocket(guid, userGUID, isPrint && isPrintOrdersAuto, TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1);
                return;
            }
        } catch (Exception ex) {
            // A failure to reach the server is logged, and the job falls through to local
            // printing.
            Global.addError("Acc989", ex);
        }

        // isPrint is reassigned above, so the anonymous Runnable needs this final copy.
        final boolean isPrintOrder = isPrint;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Global.printerGlobal.printPOS1(ArbDbPrinterActivity.this, guid, printerDefGUID, isPrintOrder, isLatinName, userGUID, Setting.isPrintRemoteSystem, isPrintPreview, modelPrint, modelPrintOrder, isPageA4, isPrintOrdersAuto);
                } catch (Exception ex) {
                    Global.addError("Acc988", ex);
                }
            }
        });
    }

    public boolean printOrder(final POS posRest, final boolean isLatinName, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        // currentGuid is read before posting, so a later change to it does not alter the queued
        // job.
        final String guid = currentGuid;

        if (Global.isPrintOrdersServer()) {
            try {
                Global.act.setPrintOrderSocket(guid);
                // false means the order went to the print server. true means it was queued for
                // local printing, which is also where it goes when sending it to the server throws.
                return false;
            } catch (Exception ex) {
                Global.addError("Acc990", ex);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Global.printerGlobal.printOrder(ArbDbPrinterActivity.this, guid, posRest, isLatinName, isPrintPreview, modelPrint, isPageA4);
                } catch (Exception ex) {
                    Global.addError("Acc991", ex);
                }
            }
        });
        return true;
    }

    /**
     * Uses the same routing and return values as printOrder, but for an explicit guid, with no POS
     * object and with preview taken from Setting.isPrintPreview.
     */
    public boolean printOrderGUID(final String guid, final boolean isLatinName, final int modelPrint, final boolean isPageA4) {
        if (Global.isPrintOrdersServer()) {
            try {
                Global.act.setPrintOrderSocket(guid);
                return false;
            } catch (Exception ex) {
                Global.addError("Acc992", ex);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.printerGlobal.printOrder(ArbDbPrinterActivity.this, guid, null, isLatinName, Setting.isPrintPreview, modelPrint, isPageA4);
            }
        });
        return true;
    }

    public void printBill(final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        final String guid = currentGuid;
        printBill(guid, isLatinName, userGUID, isPrintPreview, modelPrint, isPageA4);
    }

    /**
     * Bill, transfer and migrate all call printerGlobal.printBill and differ only in two flags:
     * bill passes false, false, transfer passes false, true, and migrate passes true, false.
     */
    public void printBill(final String guid, final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.printerGlobal.printBill(ArbDbPrinterActivity.this, guid, "00000000-0000-0000-0000-000000000000", isLatinName, userGUID, false, false, isPrintPreview, modelPrint, isPageA4);
            }
        });
    }

    public void printTransfer(final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        final String guid = currentGuid;
        printTransfer(guid, isLatinName, userGUID, isPrintPreview, modelPrint, isPageA4);
    }

    public void printTransfer(final String guid, final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.printerGlobal.printBill(ArbDbPrinterActivity.this, guid, "00000000-0000-0000-0000-000000000000", isLatinName, userGUID, false, true, isPrintPreview, modelPrint, isPageA4);
            }
        });
    }

    /**
     * Unlike the bill and transfer methods, preview comes from Setting.isPrintPreview rather than
     * from a parameter.
     */
    public void printMigrate(final boolean isLatinName, final String userGUID, final int modelPrint, final boolean isPageA4) {
        final String guid = currentGuid;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.printerGlobal.printBill(ArbDbPrinterActivity.this, guid, "00000000-0000-0000-0000-000000000000", isLatinName, userGUID, true, false, Setting.isPrintPreview, modelPrint, isPageA4);
            }
        });
    }

    /**
     * Prints a bond for the current record through printerGlobal.printBond.
     */
    public void printBond(final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        final String guid = currentGuid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.printerGlobal.printBond(ArbDbPrinterActivity.this, guid, "00000000-0000-0000-0000-000000000000", isLatinName, userGUID, isPrintPreview, modelPrint, isPageA4);
            }
        });
    }

    /**
     * printBondPos takes no extra GUID argument, unlike printBond.
     */
    public void printBondPos(final boolean isLatinName, final String userGUID, final boolean isPrintPreview, final int modelPrint, final boolean isPageA4) {
        final String guid = currentGuid;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Global.printerGlobal.printBondPos(ArbDbPrinterActivity.this, guid, isLatinName, userGUID, isPrintPreview, modelPrint, isPageA4);
            }
        });
    }

}
