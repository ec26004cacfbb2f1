/*
 * Drives a receipt printer through the ePOS2 SDK's Printer object, building up a command buffer
 * and sending it as one job. A caller opens the port with portOpen, calls beginTransaction, queues
 * text, images, cuts, the buzzer or the drawer, and then calls endTransaction. That method sends
 * the buffer and waits for onPtrReceive to set the completion and error flags. Any failed connect
 * or send goes through disconnect, which drops mPrinter to null so that the next portOpen builds a
 * fresh one. Discovery fills in the same connection fields from the first device reported and maps
 * its name to a model index.
 */
package com.dalvevex.arbprintgeneral;

import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbstandard.ArbGlobal;

public class ArbPrinterEpsonNew extends ArbPrinterBase implements ReceiveListener {
    //*** EPSON SDK ***/
    private Printer mPrinter = null;
    /**
     * Set to true only by onPtrReceive, and endTransaction polls it to learn that the job it sent
     * has been answered.
     */
    private boolean isCompletePrintEpson = false;
    /**
     * Set by onPtrReceive when the status shows the printer is unreachable or offline;
     * endTransaction turns it into an exception.
     */
    private boolean isErrorPrintEpson = false;
    /**
     * Becomes true after any successful connect, and portOpen checks it together with isConnected
     * and isReconnectionPrinter to decide whether to connect again.
     */
    private boolean isConnectPort = false;
    /**
     * Set to true by startDiscovery and back to false by endDiscovery, so callers can poll it to
     * see whether a search is still running.
     */
    public boolean isRunDiscovery = false;

    public ArbPrinterEpsonNew(ArbCompatActivity act) {
        super(act);
    }

    public ArbPrinterEpsonNew(ArbCompatActivity act, String printerName, int modelPrinter, ArbPrinterClass.TypeConnection typeConnection, ArbPrinterClass.PrinterCompany printerCompany) {
        super(act, printerName, modelPrinter, typeConnection, printerCompany);
        ArbGlobal.addMes("ArbPrinterEpson New: " + printerName);
        this.act = act;
        this.typeConnection = typeConnection;
        this.serverPrinter = printerName.trim();
        this.modelPrinter = modelPrinter;
        this.printerCompany = printerCompany;
        // Network targets need the "TCP:" prefix added below; the bare name is kept in
        // serverPrinter for messages and records.
        serverPrinterConnect = printerName.trim();

        startSetting();
        mPrinter = null;
        isConnected = false;

        if (typeConnection == ArbPrinterClass.TypeConnection.Network) {
            // The check ignores case, so "tcp:printer1" is left unchanged, while "printer1"
            // becomes "TCP:printer1". An empty name is left empty.
            if (!serverPrinterConnect.equals("") && !serverPrinterConnect.toUpperCase().contains("TCP:")) {
                serverPrinterConnect = "TCP:" + serverPrinterConnect;
            }
        }

        // If creating the Printer fails, the error is logged and mPrinter stays null; portOpen
        // tries to create it again later.
        try {
            mPrinter = new Printer(modelPrinter, 0, act);
            mPrinter.setReceiveEventListener(this);
            addMes("ArbPrinterEpson2: Create");
        } catch (Exception e) {
            addMes("_" + printerName);
            addError("Printer037", e);
        }
    }

    /**
     * Called by the SDK once a job sent by endTransaction has been handled. The completion flag is
     * set only after the error flag, so the waiting loop sees both values together.
     */
    @Override
    public void onPtrReceive(Printer printer, int status, PrinterStatusInfo statusInfo, String printJobId) {
        addMes("/////////onPtrReceive: 00");
        try {
            if (!isPrintableConnect(statusInfo)) {
                // disconnect also removes this listener and nulls mPrinter, so a printer that has
                // gone offline is rebuilt on the next portOpen.
                disconnect();
                isErrorPrintEpson = true;
            } else {
                isErrorPrintEpson = false;
            }
            isCompletePrintEpson = true;
        } catch (Exception ex) {
            addError("Printer037", ex);
        }
    }

    /**
     * Each SDK call sits in its own try block, so a failure in endTransaction or in removing the
     * listener still lets the connection close. It does nothing on a null printer and can safely
     * run twice, as happens when endTransaction's catch follows a failure reported by the
     * callback.
     */
    @Override
    public void disconnect() {
        isConnected = false;
        try {
            if (mPrinter != null) {
                mPrinter.endTransaction();
            }
        } catch (Exception ex) {
        }
        try {
            if (mPrinter != null) {
                mPrinter.setReceiveEventListener(null);
            }
        } catch (Exception ex) {
        }

        try {
            if (mPrinter != null) {
                mPrinter.disconnect();
            }
        } catch (Exception ex) {
            addError("Printer015", ex);
        }
        mPrinter = null;
        addMes("*****----*****disconnectEpson: set Null");
    }

    //*** Override Methods ****//
    @Override
    public void beginTransaction() throws Exception {
        // Clears commands left from an earlier, unsent job; this throws if mPrinter is null, so
        // portOpen must have succeeded first.
        mPrinter.clearCommandBuffer();
    }

    @Override
    public void endTransaction() throws Exception {
        try {
            // Send the buffered print data to the printer.
            isCompletePrintEpson = false;
            isErrorPrintEpson = false;
            mPrinter.sendData(Printer.PARAM_DEFAULT);

            // Wait until onPtrReceive reports that the job has finished.
            // If the printer is not usable, onPtrReceive disconnects and flags an error,
            // which releases the wait and makes this method fail.
            int iterator = 0;
            while (!isCompletePrintEpson) {
                ArbGlobal.sleepThread(1);
                // The wait is limited to 250000 one-unit sleeps; after that it fails as a
                // communication error instead of hanging when no callback arrives.
                if (++iterator > 250000) {
                    throw new Exception("Printer communication error");
                }
            }
            if (isErrorPrintEpson) {
                addMes("****isErrorPrintEpson:OK");
                throw new Exception("Printer communication error");
            }
        } catch (Exception ex) {
            // Every failure, including the timeout and an error reported by the callback, is
            // logged, closes the connection and is thrown again wrapped, so the caller knows the
            // job was not printed.
            addError("Printer035", ex);
            disconnect();
            throw new Exception(ex);
        }
    }

    @Override
    public boolean portOpen() {
        try {
            if (mPrinter == null) {
                addMes("***********mPrinter: Create Printer New");
                mPrinter = new Printer(modelPrinter, 0, act);
                mPrinter.setReceiveEventListener(this);
                ArbGlobal.sleepThread(100);
            }
            // Connects only when a reconnect was requested or the port is not known to be open;
            // otherwise the existing connection is reused and the method just reports success.
            if (isReconnectionPrinter || !isConnectPort || !isConnected) {
                if (typeConnection == ArbPrinterClass.TypeConnection.Bluetooth) {
                    mPrinter.connect(serverPrinterConnect, Printer.PARAM_DEFAULT);
                    addPrinterBase(serverPrinter, true, R.string.successfully_connect_printer);
                    isConnectPort = true;
                } else if (typeConnection == ArbPrinterClass.TypeConnection.Network) {
                    // The same prefix rule as in the constructor, applied again because discovery
                    // or other code may have replaced serverPrinterConnect since then.
                    if (!serverPrinterConnect.toUpperCase().contains("TCP:")) {
                        serverPrinterConnect = "TCP:" + serverPrinterConnect;
                    }
                    addMes("OpenNetwork: " + serverPrinterConnect);
                    // Clears the reconnect request before connecting, so after a successful
                    // connect later calls reuse the connection. If connect throws, the request
                    // stays cleared, but disconnect has reset isConnected, which forces a new
                    // connect next time.
                    isReconnectionPrinter = false;
                    mPrinter.connect(serverPrinterConnect, Printer.PARAM_DEFAULT);
                    addPrinterBase(serverPrinter, true, R.string.successfully_connect_printer);
                    isConnectPort = true;
                } else if (typeConnection == ArbPrinterClass.TypeConnection.USB) {
                    addMes("connectPrinter: USB");
                    mPrinter.connect(serverPrinterConnect, Printer.PARAM_DEFAULT);
                    addPrinterBase(serverPrinter, true, R.string.successfully_connect_printer);
                    isConnectPort = true;
                }
            }
            // This is reached even when typeConnection matched none of the three branches, so
            // portOpen can report true without calling connect.
            isConnected = true;
            return true;
        } catch (Exception ex) {
            addError("Printer038", ex);
            showMes(R.string.connect_the_printer_error);
            addMes("namePrinter: " + serverPrinter);
            // Closing on failure leaves mPrinter null and isConnected false, so the next portOpen
            // starts over from creating the printer.
            disconnect();
            return false;
        }
    }

    @Override
    public boolean portClose() {
        disconnect();
        return true;
    }

    @Override
    public void printBmp(Bitmap b) throws Exception {
        addMes("printBmp:00");

        // Queues the whole bitmap from its top-left corner with fixed SDK options. Nothing is sent
        // until endTransaction, and a null bitmap or null printer throws to the caller.
        mPrinter.addImage(b, 0, 0, b.getWidth(), b.getHeight(), 1, 0,
                0, -2.0, 2);

        addMes("printBmp:01");
    }

    @Override
    public void cutPaper() throws Exception {
        // Errors are logged and not passed on, so a failed cut does not stop the rest of the job
        // from being queued.
        try {
            addMes("cutPaper:00");
            mPrinter.addCut(1);
            addMes("cutPaper:01");
        } catch (Exception ex) {
            addError("Printer016", ex);
        }
    }

    @Override
    public boolean printText(String txt) throws Exception {
        // The base class is called first and its return value is ignored; the result of this
        // method depends only on whether the SDK accepted the text.
        super.printText(txt);
        try {
            if (alignmentDef == ArbPrinterClass.TAlignment.Right) {
                mPrinter.addText(txt);
            } else {
                mPrinter.addText(txt);
            }
            return true;
        } catch (Exception ex) {
            addError("Printer009", ex);
            return false;
        }
    }

    @Override
    public void sendBuzzer() throws Exception {
        // Like cutPaper, this only adds a raw command to the buffer and logs failures instead of
        // throwing them.
        try {
            addMes("sendBuzzer");
            byte[] bb = {0x07}; // Bell

            mPrinter.addCommand(bb);
        } catch (Exception ex) {
            addError("Printer016", ex);
        }
    }

    @Override
    public void openCashDrawer() throws Exception {
        try {
            addMes("openCashDrawer");
            // Each branch fills the same five-byte command. Models 6, 8 and 18 use different
            // values in the last three bytes from all the other branches, and any unlisted index,
            // including 7, 20 and above, falls back to the common sequence.
            byte[] command = new byte[5];
            if (modelPrinter == 0) { //M10
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 1) { //M30
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 2) { //P20
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 3) { //P60
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 4) { //P60II
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 5) { //P80
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 6) { //T20
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x30;
                command[3] = (byte) 0x37;
                command[4] = (byte) 0x79;
            } else if (modelPrinter == 8) { //T70
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x30;
                command[3] = (byte) 0x37;
                command[4] = (byte) 0x79;
            } else if (modelPrinter == 9) { //T81
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 10) { //T82
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 11 || modelPrinter == 19) { //T83,T83III
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 12) { //T88
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 13) { //T90
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 14) { //T90KP
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 15) { //U220
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 16) { //U330
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 17) { //L90
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            } else if (modelPrinter == 18) { //H6000
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x30;
                command[3] = (byte) 0x37;
                command[4] = (byte) 0x79;
            } else {
                command[0] = 0x1b;
                command[1] = 0x70;
                command[2] = (byte) 0x00;
                command[3] = (byte) 0x19;
                command[4] = (byte) 0xfa;
            }
            // The command is only buffered, so the drawer opens when endTransaction sends the job.
            mPrinter.addCommand(command);
        } catch (Exception ex) {
            addError("Drawer", ex);
        }
    }

    /**
     * A null status counts as not printable. Otherwise the printer must report both a connection
     * and being online; either one reporting false makes onPtrReceive treat the job as failed.
     */
    private boolean isPrintableConnect(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        } else if (status.getOnline() == Printer.FALSE) {
            return false;
        }
        return true;
    }

    //*** EPSON Network Scanning ***//
    public void startDiscovery() {
        // The target fields are cleared so that a non-empty serverPrinter after the search shows
        // that the listener has found a device.
        isRunDiscovery = true;
        serverPrinter = "";
        serverPrinterConnect = "";
        targetPrinter = "";
        FilterOption discovery = new FilterOption();
        discovery.setDeviceType(1);
        discovery.setEpsonFilter(0);
        try {
            // If start throws, the error is logged but isRunDiscovery stays true until
            // endDiscovery is called.
            Discovery.start(act, discovery, mDiscoveryListener);
        } catch (Exception ex) {
            addError("Printer010", ex);
        }
    }

    /**
     * Each item pairs a display string with the SDK model index, so the list position differs from
     * the index: T83III, in position 12, carries 19. Position 6, selected below, is the T20 entry
     * with index 6.
     */
    public void loadModel(Spinner spnModel) {
        ArrayAdapter<SpnModelsItem> adapter = new ArrayAdapter<SpnModelsItem>(act,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        adapter.clear();
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_m10), 0));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_m30), 1));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_p20), 2));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_p60), 3));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_p60ii), 4));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_p80), 5));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t20), 6));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t60), 7));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t70), 8));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t81), 9));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t82), 10));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t83), 11));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t83iii), 19));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t88), 12));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t90), 13));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t90kp), 14));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_t100), 20));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_u220), 15));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_u330), 16));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_l90), 17));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_h6000), 18));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_m30ii), 22));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_ts100), 23));
        adapter.add(new SpnModelsItem(act.getString(R.string.printerseries_m50), 24));

        spnModel.setAdapter(adapter);
        spnModel.setSelection(6); //Default Printer
    }

    public int getModelIndex(String name) {
        // Only a leading "TM-" style prefix is removed and case is ignored: "TM-T88V" becomes
        // "T88V", which matches "T88" and returns 12.
        String str = (name.replace("TM-", "")).toUpperCase();
        ArbGlobal.addMes(str);
        if (str.indexOf("M10") == 0) {
            return 0;
        } else if (str.indexOf("M30") == 0) {
            return 1;
        } else if (str.indexOf("P20") == 0) {
            return 2;
        } else if (str.indexOf("P60II") == 0) {
            return 4;
        } else if (str.indexOf("P60") == 0) {
            return 3;
        } else if (str.indexOf("P80") == 0) {
            return 5;
        } else if (str.indexOf("T20") == 0) {
            return 6;
        } else if (str.indexOf("T60") == 0) {
            return 7;
        } else if (str.indexOf("T70") == 0) {
            return 8;
        } else if (str.indexOf("T81") == 0) {
            return 9;
        } else if (str.indexOf("T82") == 0) {
            return 10;
        } else if (str.indexOf("T83III") == 0) {
            return 19;
        } else if (str.indexOf("T83") == 0) {
            return 11;
        } else if (str.indexOf("T88") == 0) {
            return 12;
        } else if (str.indexOf("T90KP") == 0) {
            return 14;
        } else if (str.indexOf("T90") == 0) {
            return 13;
        } else if (str.indexOf("U220") == 0) {
            return 15;
        } else if (str.indexOf("U330") == 0) {
            return 16;
        } else if (str.indexOf("L90") == 0) {
            return 17;
        } else if (str.indexOf("H6000") == 0) {
            return 18;
        } else if (str.indexOf("T100") == 0) {
            return 20;
        }
        // Any name with no matching prefix falls back to index 8.
        return 8;
    }

    public void endDiscovery() {
        // Stopping is retried for as long as the SDK reports that it is still processing. Any
        // other error ends the loop, and the search is then marked as finished anyway.
        while (true) {
            try {
                Discovery.stop();
                break;
            } catch (Epos2Exception e) {
                addError("Printer012", e);
                // Discovery still busy: retry stopping it
                if (e.getErrorStatus() == Epos2Exception.ERR_PROCESSING) {
                    continue;
                }
                break;
            }
        }

        isRunDiscovery = false;
    }

    /**
     * Each reported device is handled on the UI thread, where it overwrites the connection fields
     * and then stops the search, so the first device handled becomes the selected printer.
     */
    private DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {
            act.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    serverPrinter = deviceInfo.getDeviceName();
                    serverPrinterConnect = deviceInfo.getTarget();
                    modelPrinter = getModelIndex(deviceInfo.getDeviceName());
                    targetPrinter = deviceInfo.getTarget();
                    // The connection type is taken from the target string: anything containing
                    // "USB" is USB, "TCP:printer1" becomes Network, and everything else is treated
                    // as Bluetooth.
                    if (targetPrinter.toUpperCase().contains("USB")) {
                        typeConnection = ArbPrinterClass.TypeConnection.USB;
                    } else if (targetPrinter.toUpperCase().contains("TCP:")) {
                        typeConnection = ArbPrinterClass.TypeConnection.Network;
                    } else {
                        typeConnection = ArbPrinterClass.TypeConnection.Bluetooth;
                    }
                    endDiscovery();
                }
            });
        }
    };
}
