package com.epson.epos2.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;

/**
 * Stand-in for the Epson ePOS2 SDK's Printer (ePOS2.jar + libepos2.so, a vendor download). No Epson
 * printer is reachable here: connect fails with ERR_CONNECT, so the app reports the printer as not
 * connected. Commands may still be buffered; sending them fails, there being no connection.
 */
public class Printer {
    public static final int FALSE = 0;
    public static final int TRUE = 1;
    public static final int PARAM_DEFAULT = -2;
    public static final int MODEL_ANK = 0;

    public static final int TM_M10 = 0;
    public static final int TM_M30 = 1;
    public static final int TM_P20 = 2;
    public static final int TM_P60 = 3;
    public static final int TM_P60II = 4;
    public static final int TM_P80 = 5;
    public static final int TM_T20 = 6;
    public static final int TM_T60 = 7;
    public static final int TM_T70 = 8;
    public static final int TM_T81 = 9;
    public static final int TM_T82 = 10;
    public static final int TM_T83 = 11;
    public static final int TM_T88 = 12;
    public static final int TM_T90 = 13;
    public static final int TM_T90KP = 14;
    public static final int TM_U220 = 15;
    public static final int TM_U330 = 16;
    public static final int TM_L90 = 17;
    public static final int TM_H6000 = 18;
    public static final int TM_T83III = 19;
    public static final int TM_T100 = 20;

    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_EMPTY = 2;
    public static final int SWITCH_ON = 1;
    public static final int MECHANICAL_ERR = 1;
    public static final int AUTOCUTTER_ERR = 2;
    public static final int UNRECOVER_ERR = 3;
    public static final int AUTORECOVER_ERR = 4;
    public static final int HEAD_OVERHEAT = 0;
    public static final int MOTOR_OVERHEAT = 1;
    public static final int BATTERY_OVERHEAT = 2;
    public static final int WRONG_PAPER = 3;
    public static final int BATTERY_LEVEL_0 = 0;
    public static final int BATTERY_LEVEL_1 = 1;

    public Printer(int printerSeries, int lang, Context context) throws Epos2Exception {
    }

    /**
     * Ignores the listener, so onPtrReceive is never called; the SDK calls it when a sendData job
     * finishes.
     */
    public void setReceiveEventListener(ReceiveListener listener) {
    }

    /**
     * Always throws ERR_CONNECT whatever the target, unlike the SDK, which opens a connection to
     * it.
     */
    public void connect(String target, int timeout) throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_CONNECT);
    }

    public void disconnect() throws Epos2Exception {
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo();
    }

    public void beginTransaction() throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    public void endTransaction() throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    public void sendData(int timeout) throws Epos2Exception {
        throw new Epos2Exception(Epos2Exception.ERR_DISCONNECT);
    }

    public void clearCommandBuffer() {
    }

    /**
     * The add methods here store nothing, whereas the SDK appends each command to the buffer that
     * sendData sends.
     */
    public void addText(String data) throws Epos2Exception {
    }

    public void addImage(Bitmap data, int x, int y, int width, int height, int color, int mode, int halftone,
                         double brightness, int compress) throws Epos2Exception {
    }

    public void addBarcode(String data, int type, int hri, int font, int width, int height) throws Epos2Exception {
    }

    public void addCut(int type) throws Epos2Exception {
    }

    public void addFeedLine(int line) throws Epos2Exception {
    }

    public void addCommand(byte[] data) throws Epos2Exception {
    }
}
