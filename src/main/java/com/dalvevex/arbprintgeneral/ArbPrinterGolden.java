/*
 * Adapts an ArbPrinterMHM device object to the ArbPrinterBase printing calls. The constructor maps
 * the connection type to ArbPrinterMHM's enum, creates the device and routes its close and message
 * callbacks to this class. portOpen has to succeed before printing: it opens the device and polls
 * until it reports connected, and closePrinter clears isConnected so the next portOpen reconnects.
 * Print, cut, buzzer and drawer calls go to mPrinter, with delays for some models before
 * completing or cutting.
 */
package com.dalvevex.arbprintgeneral;

import android.graphics.Bitmap;
import android.widget.Spinner;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbprintermhm.ArbPrinterMHM;
import com.dalvevex.arbprintermhm.ArbPrinterMHMClass;
import com.dalvevex.arbstandard.ArbGlobal;

public class ArbPrinterGolden extends ArbPrinterBase {
    /**
     * Stays null when the constructor throws before creating the device; disconnect and portClose
     * check for null, the print methods do not.
     */
    private ArbPrinterMHM mPrinter = null;
    private boolean isConnectPort = false;

    @Override
    public void disconnect() {
        // Does nothing unless connected, and leaves isConnected as it is; portClose is the call
        // that clears it.
        if (!isConnected) {
            return;
        }
        try {
            if (mPrinter != null) {
                mPrinter.disconnect();
            }
        } catch (Exception ex) {
            addError(ArbPrinterMeg.Error014, ex);
        }
    }

    public void closePrinter(final Exception result, final boolean close) {
        // Runs from the device's close callback; the flag is cleared on every call, but the
        // offline status and messages are reported only when close is true.
        isConnected = false;
        if (close) {
            addPrinterBase(serverPrinter, false, R.string.printer_is_offline);
            if (result != null) {
                addMes(result.getMessage());
            }
            addMes("No connectable device");
            showMes(R.string.no_connectable_printer);
        }
    }

    public ArbPrinterGolden(ArbCompatActivity act) {
        super(act);
    }

    public ArbPrinterGolden(ArbCompatActivity act, String name, int modelPrinter, ArbPrinterClass.TypeConnection typeConnection, ArbPrinterClass.PrinterCompany printerCompany) {
        super(act, name, modelPrinter, typeConnection, printerCompany);
        addMes("ArbPrinterGolden: " + name + "____" + Integer.toString(modelPrinter));
        this.act = act;
        this.typeConnection = typeConnection;
        // serverPrinter is stored trimmed, while the untrimmed name goes to ArbPrinterMHM and the
        // base constructor.
        this.serverPrinter = name.trim();
        this.modelPrinter = modelPrinter;
        this.printerCompany = printerCompany;
        startSetting();
        mPrinter = null;
        isConnected = false;
        try {
            // Bluetooth is the fallback for any connection type other than Network or USB.
            ArbPrinterMHMClass.ConnectionPrinter connectPrinter = ArbPrinterMHMClass.ConnectionPrinter.Bluetooth;
            if (typeConnection == ArbPrinterClass.TypeConnection.Network) {
                connectPrinter = ArbPrinterMHMClass.ConnectionPrinter.Network;
            } else if (typeConnection == ArbPrinterClass.TypeConnection.USB) {
                connectPrinter = ArbPrinterMHMClass.ConnectionPrinter.USB;
            }
            mPrinter = new ArbPrinterMHM(this.act, connectPrinter, name, modelPrinter);
            if (typeConnection == ArbPrinterClass.TypeConnection.Network) {
                // Only network printers change the reconnection flag, turning it off for the
                // printFast model; other connection types keep the value the base class set.
                isReconnectionPrinter = modelPrinter != ArbPrinterConst.printFast;
            }
            if (!isReconnectionPrinter) {
                ArbGlobal.addMes("Printer Fast:" + name);
            }
            mPrinter.setOnSetClose((Exception result, boolean close) -> {
                ArbPrinterGolden.this.closePrinter(result, close);
            });
            mPrinter.setOnSetMes((String mes, Exception result) -> {
                if (result == null) {
                    addMes(mes);
                } else {
                    // Exception details are appended to the device's message so they reach the
                    // same log.
                    addMes(mes + ":" + result.getMessage());
                }
            });
        } catch (Exception ex) {
            addMes("_" + name);
            addError(ArbPrinterMeg.Error032, ex);
        }
    }

    public void loadModel(Spinner spPrinter) {
        loadModel2(spPrinter, R.array.printer_list_mhm, 0);
    }

    public void loadBarcode(Spinner spBarcodeSymbology) {
        loadModel2(spBarcodeSymbology, R.array.barcode_symbology, 1);
    }

    public void loadAlignment(Spinner spModels) {
        loadModel2(spModels, R.array.printer_alignment, 0);
    }

    @Override
    public boolean portOpen() {
        try {
            if (isConnected) {
                return true;
            } else {
                // Polls mPrinter.isConnected with sleepThread(1) and gives up after 100 * 50 * 10
                // = 50,000 rounds, reporting the printer offline.
                mPrinter.open();
                int count = 0;
                while (!mPrinter.isConnected) {
                    count++;
                    ArbGlobal.sleepThread(1);
                    if (count > 100 * 50 * 10) {
                        addPrinterBase(serverPrinter, false, R.string.printer_is_offline);
                        return false;
                    }
                }
                addMes("portOpen OK: " + serverPrinter);
                isConnectPort = true;
                addPrinterBase(serverPrinter, true, R.string.successfully_connect_printer);
                // Set last, so isConnected becomes true only after the device has reported a
                // connection.
                isConnected = true;
                return true;
            }
        } catch (Exception ex) {
            addError(ArbPrinterMeg.Error033, ex);
            showMes(R.string.connect_the_printer_error);
            addMes("namePrinter: " + serverPrinter);
            addPrinterBase(serverPrinter, false, R.string.printer_is_offline);
            return false;
        }
    }


    @Override
    public boolean portClose() {
        try {
            // Cleared before disconnecting so the port counts as closed even if disconnect throws;
            // the method returns true either way.
            isConnected = false;
            if (mPrinter != null) {
                mPrinter.disconnect();
            }
            addMes("PortClose: " + serverPrinter);
            return true;
        } catch (Exception ex) {
            addError(ArbPrinterMeg.Error014, ex);
            return true;
        }
    }

    @Override
    public void printBmp(Bitmap draw) throws Exception {
        mPrinter.printBitmap(draw);
    }

    @Override
    public boolean printText(String text, boolean currentDoc) throws Exception {
        // The base class's printText runs before the text is sent to the device.
        super.printText(text, currentDoc);
        mPrinter.printText(text, currentDoc);
        return true;
    }

    @Override
    public boolean printBarcode(String data, int barcodeSymbology, int barcodeWidth, ArbPrinterMHMClass.AlignmentPrinter alignmentPrinter, int textSize, int textPosition, String font) {
        try {
            mPrinter.printBarcode(data, barcodeSymbology, barcodeWidth, alignmentPrinter, textSize, textPosition, font);
            return true;
        } catch (Exception ex) {
            addError(ArbPrinterMeg.Error021, ex);
            return false;
        }
    }

    @Override
    public void setCompletePrint() throws Exception {
        // Listed thermal, Sunmi and roHS models wait 400 before completing; every other model
        // waits 10.
        if (modelPrinter == ArbPrinterConst.thermalID || modelPrinter == ArbPrinterConst.thermalCutID || modelPrinter == ArbPrinterConst.sunmiT1miniCutID || modelPrinter == ArbPrinterConst.roHS120ShID || modelPrinter == ArbPrinterConst.sunmiV1ID || modelPrinter == ArbPrinterConst.sunmiT1miniID) {
            ArbGlobal.sleepThread(400);
        } else {
            ArbGlobal.sleepThread(10);
        }
        super.setCompletePrint();
    }

    @Override
    public void cutPaper() throws Exception {
        // Models 6 and 7 are not sent a cut command.
        if (modelPrinter != ArbPrinterConst.sunmiV1ID && modelPrinter != ArbPrinterConst.sunmiT1miniID) {
            // These two models get an extra wait and a log entry before the cut command is sent.
            if (modelPrinter == ArbPrinterConst.tapos_80xID) {
                ArbGlobal.sleepThread(1000);
                ArbGlobal.addMes("cut:TA Pos-80xID");
            }
            if (modelPrinter == ArbPrinterConst.thermalCutID) {
                ArbGlobal.sleepThread(100);
                ArbGlobal.addMes("cut:Thermal Cut");
            }
            mPrinter.cutPaper();
        }
    }

    @Override
    public void sendBuzzer() throws Exception {
        try {
            mPrinter.buzzer();
        } catch (Exception ex) {
            addError(ArbPrinterMeg.Error016, ex);
        }
    }

    @Override
    public void openCashDrawer() throws Exception {
        try {
            addMes("openCashDrawer");
            mPrinter.openCashDrawer();
        } catch (Exception ex) {
            addError(ArbPrinterMeg.ErrorDrawer, ex);
        }
    }
}
