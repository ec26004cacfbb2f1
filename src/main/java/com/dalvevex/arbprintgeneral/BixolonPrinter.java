/*
 * Gives ArbPrinterBixolon its open, close, text, image, cut and drawer calls on top of
 * ArbPrinterMHM. printerOpen must come first: it builds the ArbPrinterMHM, hooks its close and
 * message callbacks to the owner's flags and the shared log, then opens it on the caller's thread
 * or on a new one. Each print call sends raw ESC/POS setup bytes and then the text or bitmap
 * through that printer.
 */
package com.dalvevex.arbprintgeneral;

import android.graphics.Bitmap;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbprintermhm.ArbPrinterConst;
import com.dalvevex.arbprintermhm.ArbPrinterMHM;
import com.dalvevex.arbprintermhm.ArbPrinterMHMClass;

/**
 * Driver of a BIXOLON printer for ArbPrinterBixolon. BIXOLON printers take ESC/POS, so the bytes go
 * through ArbPrinterMHM on the port printerOpen names; the connection state is written into the
 * owner's isConnected / isConnectedFull flags, which ArbPrinterBixolon waits on.
 */
public class BixolonPrinter {
    // ESC a values
    public static final int ALIGNMENT_LEFT = 0;
    public static final int ALIGNMENT_CENTER = 1;
    public static final int ALIGNMENT_RIGHT = 2;

    private final ArbCompatActivity act;
    private final ArbPrinterBixolon owner;
    /**
     * Null until printerOpen; each printerOpen call replaces it with a new one.
     */
    private ArbPrinterMHM printer = null;

    //------------------------------------------------------------------------------------------------
    public BixolonPrinter(ArbCompatActivity act, ArbPrinterBixolon owner) {
        //--------------------------------------------------------------------------------------------
        this.act = act;
        this.owner = owner;
    }

    //------------------------------------------------------------------------------------------------
    /**
     * portType: 0 Bluetooth, 2 USB, 3 network (address = IP, port 9100). With async the port is
     * opened on a new thread and the owner's flags are set when it is done.
     */
    public void printerOpen(int portType, String logicalName, String address, boolean async) throws Exception {
        //--------------------------------------------------------------------------------------------
        ArbPrinterMHMClass.ConnectionPrinter connection = ArbPrinterMHMClass.ConnectionPrinter.Bluetooth;
        // Any portType other than 2 or 3, 1 included, connects over Bluetooth.
        if (portType == 3)
            connection = ArbPrinterMHMClass.ConnectionPrinter.Network;
        else if (portType == 2)
            connection = ArbPrinterMHMClass.ConnectionPrinter.USB;

        printer = new ArbPrinterMHM(act, connection, address, ArbPrinterConst.bixolonID);
        // Whether the link closed by error or not, both owner flags drop to false.
        printer.setOnSetClose((Exception ex, boolean isError) -> {
            owner.isConnected = false;
            owner.isConnectedFull = false;
        });
        printer.setOnSetMes((String mes, Exception ex) -> {
            // Messages are prefixed with the logical name and carry the exception text when there
            // is one.
            ArbPrinterBase.addMes(logicalName + ": " + (ex == null ? mes : mes + ":" + ex.getMessage()));
        });

        if (async) {
            // The thread works on the printer it was handed, not on the field, so a later
            // printerOpen cannot change what it opens.
            final ArbPrinterMHM opening = printer;
            new Thread() {
                public void run() {
                    try {
                        open(opening);
                    } catch (Exception ex) {
                        // A failure here cannot reach the caller; it is logged, and the owner's
                        // flags keep their old values.
                        ArbPrinterBase.addError("Bixolon000", ex);
                    }
                }
            }.start();
        } else {
            // Opened on the caller's thread, so open errors reach the caller.
            open(printer);
        }
    }

    //------------------------------------------------------------------------------------------------
    private void open(ArbPrinterMHM opening) throws Exception {
        //--------------------------------------------------------------------------------------------
        opening.open();
        // Both flags take the printer's state only after open has returned.
        owner.isConnected = opening.isConnected;
        owner.isConnectedFull = opening.isConnected;
    }

    //------------------------------------------------------------------------------------------------
    public void printerClose() throws Exception {
        //--------------------------------------------------------------------------------------------
        if (printer != null)
            printer.disconnect();
    }

    //------------------------------------------------------------------------------------------------
    /**
     * alignment: ALIGNMENT_*; attribute: the ESC ! print-mode bits (1 font B, 8 bold, 16 double
     * height, 32 double width, 128 underline); size: 1 to 8 times in width and height (GS !).
     */
    public void printText(String text, int alignment, int attribute, int size) throws Exception {
        //--------------------------------------------------------------------------------------------
        int magnify = Math.max(size - 1, 0) & 0x07;
        // The three settings go out in one send before the text, so they apply to it and stay in
        // force until changed.
        printer.sendByte(new byte[]{0x1B, 0x61, (byte) alignment,
                0x1B, 0x21, (byte) attribute,
                0x1D, 0x21, (byte) ((magnify << 4) | magnify)}, "printText");
        printer.printText(text, false);
    }

    //------------------------------------------------------------------------------------------------
    /**
     * The bitmap is scaled to width dots. brightness is the SDK's 0 to 100 setting, 50 being
     * unchanged, the only value the app passes; the ESC/POS image takes no brightness.
     */
    public void printImage(Bitmap bitmap, int width, int alignment, int brightness) throws Exception {
        //--------------------------------------------------------------------------------------------
        Bitmap scaled = bitmap;
        // Height is scaled by the same ratio, at least 1 row: 576 x 300 scaled to 384 dots becomes
        // 384 x 200.
        if (bitmap.getWidth() != width)
            scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);

        // ESC a sets where the image sits on the line.
        printer.sendByte(new byte[]{0x1B, 0x61, (byte) alignment}, "printImage");
        printer.printBitmap(scaled);
        // Only the copy made here is recycled; the caller's bitmap is left as it was.
        if (scaled != bitmap)
            scaled.recycle();
    }

    //------------------------------------------------------------------------------------------------
    public void cutPaper() throws Exception {
        //--------------------------------------------------------------------------------------------
        // GS V 66 0: feed to the cutter, then partial cut
        printer.sendByte(new byte[]{0x1D, 0x56, 0x42, 0x00}, "cutPaper");
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Despite the name, kicks the cash drawer open: ESC p on pin 2, 50 ms on, 500 ms off.
     */
    public void cashDrawerClose() throws Exception {
        //--------------------------------------------------------------------------------------------
        printer.sendByte(new byte[]{0x1B, 0x70, 0x00, 0x19, (byte) 0xFA}, "cashDrawer");
    }
}
