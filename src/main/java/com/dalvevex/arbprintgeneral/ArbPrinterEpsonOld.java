/*
 * Drives receipt printers through the Epson ePOS2 Printer API: a job builds one Printer, queues
 * drawer, buzzer, image, text, barcode and cut commands into its buffer, then sends the whole
 * buffer at once. printData connects, checks status and sends. The SDK later reports the result to
 * onPtrReceive, which records the code and ends the transaction on a new thread. That ends in
 * clearBuffer, which clears isPrinterRun; job threads spin on that flag in waitConnect before they
 * read lastReceiveCode. Discovery is separate: it replaces the target, model and connection type
 * with those of the first device it handles.
 */
package com.dalvevex.arbprintgeneral;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.epson.epos2.Epos2CallbackCode;
import com.epson.epos2.Epos2Exception;
import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.Discovery;
import com.epson.epos2.discovery.DiscoveryListener;
import com.epson.epos2.discovery.FilterOption;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbprintermhm.ArbPrinterMHMClass;
import com.dalvevex.arbstandard.ArbGlobal;

public class ArbPrinterEpsonOld extends ArbPrinterBase implements ReceiveListener {
    /**
     * Holds the Printer for the job in progress. createPrinter makes a new one for each job, and
     * clearBuffer sets it back to null, so every queuing method checks it first.
     */
    private Printer mPrinter = null;

    /**
     * Busy flag for the job in progress. Job methods set it true before they queue anything. Only
     * setPrinterRun clears it, which happens through clearBuffer, and waitConnect polls it.
     */
    public boolean isPrinterRun = false;
    /**
     * Written on the SDK callback thread and read on the job thread once waitConnect returns, so
     * it is volatile. printBills2 resets it to success before each batch.
     */
    private volatile int lastReceiveCode = Epos2CallbackCode.CODE_SUCCESS;
    /**
     * Set by startDiscovery and cleared only by endDiscovery, so a caller can poll it to learn
     * when discovery has finished.
     */
    public boolean isRunDiscovery = false;
    public ArbPrinterEpsonOld(ArbCompatActivity act) {
        super(act);
    }
    public ArbPrinterEpsonOld(final ArbCompatActivity act, String serverPrinter, int modelPrinter, ArbPrinterClass.TypeConnection typeConnection, ArbPrinterClass.PrinterCompany printerCompany) {
        super(act,  serverPrinter,  modelPrinter, typeConnection, printerCompany);
        ArbGlobal.addMes("ArbPrinterEpson OLD: " + serverPrinter);
        this.act = act;
        this.typeConnection = typeConnection;
        this.serverPrinter = serverPrinter.trim();
        this.serverPrinterConnect = serverPrinter.trim();
        this.modelPrinter = modelPrinter;
        this.printerCompany = printerCompany;
        // For Network connections a non-empty target without "TCP:" gets that prefix: "printer1"
        // becomes "TCP:printer1". The check is done on an upper-cased copy, so "tcp:printer1" is
        // left as it is.
        if (this.typeConnection == ArbPrinterClass.TypeConnection.Network){
            if (!this.serverPrinterConnect.equals("")) {
                if (this.serverPrinterConnect.toUpperCase().indexOf("TCP:") < 0) {
                    this.serverPrinterConnect = "TCP:" + this.serverPrinterConnect;
                }
            }
        }
        startSetting();
        // setPrinterRun ignores its stage argument and always clears isPrinterRun, so a new
        // instance starts idle.
        setPrinterRun(0);
    }



    /**
     * Builds the Printer from modelPrinter with the ANK language and registers this object for
     * send results. If the constructor throws, mPrinter keeps its previous value and the caller
     * gets false.
     */
    private boolean createPrinter() {
        try {
            mPrinter = new Printer(modelPrinter, Printer.MODEL_ANK, act);
        }
        catch (Exception e) {
            addError("Printer001", e);
            return false;
        }
        mPrinter.setReceiveEventListener(this);
        return true;
    }

    ///////////////////////CấU hình máy in///////////////////////
    /**
     * Cắt giấy
     */
    @Override
    public void cutPaper() {
        cutPaper(true);
    }
    /**
     * The cut is only queued; nothing reaches the printer until printData sends the buffer. When
     * isOpenDrawer is true the drawer wins over the buzzer: with both flags set, only the drawer
     * command is queued.
     */
    public void cutPaper(boolean isOpenDrawer) {
        try {
            addMes( "cutPaper");
            mPrinter.addCut(1);
            if (isOpenDrawer) {
                if (isAutoOpenDrawer) {
                    openCashDrawer();
                } else if (isBuzzer) {
                    sendBuzzer();
                }
            }
        } catch (Exception ex) {
            addError("Printer016", ex);
        }
    }
    /**
     * Gửi tín hiệu còi
     */
    @Override
    public void sendBuzzer() {
        try {
            addMes( "sendBuzzer");
            // Queues a single raw byte. Like every queued command, it is sent only by the next
            // printData.
            final byte[] cmd = {(byte)0x07};
            mPrinter.addCommand(cmd);
        } catch (Exception ex) {
            addError("Printer016", ex);
        }
    }

    /**
     * Mở két tiền
     */
    @Override
    public void openCashDrawer() {
        try {
            addMes( "openCashDrawer");
            // Picks one of two five-byte sequences by modelPrinter. Values 6, 8 and 18 get the
            // second sequence. Every other value, including 7 and any unlisted number, gets the
            // first one from the final else.
            final byte[] cmdOpenDrawer = new byte[5];
            if ( modelPrinter == 0 ) {//TM_M10
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;

            } else if ( modelPrinter == 1 ) {//TM_M30
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 2 ) {//TM_P20
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 3 ) {//TM_P60
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 4 ) {//TM_P60II
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 5 ) {//TM_P80
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 6 ) {//TM_T20
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x30;
                cmdOpenDrawer[3] = 0x37;
                cmdOpenDrawer[4] = 0x79;
            } else if ( modelPrinter == 8 ) {//TM_T70
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x30;
                cmdOpenDrawer[3] = 0x37;
                cmdOpenDrawer[4] = 0x79;
            } else if ( modelPrinter == 9 ) {//TM_T81
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 10 ) {//TM_T82
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 11 || modelPrinter == 19) {//TM_T83, TM_T83III
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 12 ) {//TM_T88
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 13 ) {//TM_T90
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 14 ) {//TM_T90KP
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 15 ) {//TM_U220
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 16 ) {//TM_U330
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 17 ) {//TM_L90
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            } else if ( modelPrinter == 18 ) {//TM_H6000
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x30;
                cmdOpenDrawer[3] = 0x37;
                cmdOpenDrawer[4] = 0x79;
            } else {
                cmdOpenDrawer[0] = 0x1b;
                cmdOpenDrawer[1] = 0x70;
                cmdOpenDrawer[2] = 0x00;
                cmdOpenDrawer[3] = 0x19;
                cmdOpenDrawer[4] = (byte) 0xfa;
            }
            mPrinter.addCommand(cmdOpenDrawer);
        } catch (Exception ex) {
            addError("Printer019", ex);
        }
    }

    /**
     * open tiền nhưng mà trước tiên phải máy in được kết nối
     */
    @Override
    public void openCashDrawerConnected() {
        // Runs the whole connect-and-send cycle on a background thread so the caller is not
        // blocked by network I/O. On success the buffer is left for the receive callback to
        // release. On a send failure it is cleared here.
        new Thread() {
            @Override
            public void run() {
                try {
                    isPrinterRun = true;
                    if (!createPrinter()) {
                        return;
                    }
                    openCashDrawer();
                    if (!printData()) {
                        clearBuffer();
                        return;
                    }
                } catch (Exception e) {
                    addError("Printer007", e);
                }
            }
        }.start();
    }

    //////////////////Tiện ích////////////////////
    private void clearBuffer() {
        // With no Printer this returns early and does not touch isPrinterRun, so a second call
        // after the callback has already cleared things does nothing.
        try {
            if (mPrinter == null) {
                return;
            }
            mPrinter.clearCommandBuffer();
            mPrinter.setReceiveEventListener(null);
        } catch (Exception ex) {
            addError("Printer007", ex);
        }
        // These run even when clearing the buffer throws. The Printer is always dropped and
        // isPrinterRun cleared, which is what releases a thread waiting in waitConnect.
        mPrinter = null;
        setPrinterRun(1);
    }
    /**
     * Needs mPrinter with commands already queued. Returning true only means the buffer was handed
     * to the SDK; the print outcome arrives later through onPtrReceive. On false the caller must
     * still call clearBuffer.
     */
    private boolean printData() {
        if (mPrinter == null) {
            return false;
        }
        if (!connectPrinter()) {
            return false;
        }

        PrinterStatusInfo status = mPrinter.getStatus();

        // Warnings are only logged and never stop the send. Only isPrintable below can abort.
        dispPrinterWarnings(status);

        if (!isPrintable(status)) {
            disconnect();
            return false;
        }

        try {
            mPrinter.sendData(Printer.PARAM_DEFAULT);

        }
        catch (Exception e) {
            addError("Printer003", e);
            disconnect();
            return false;
        }

        return true;
    }
    @Override
    public void disconnect() {
        try {
            mPrinter.disconnect();
            isConnected = false;
        }
        catch (Exception e) {
            ;
        }
    }
    /**
     * Returns false only when there is no Printer or connect throws. addPrinterBase is called
     * before the connect attempt, so it runs whether or not the connection then succeeds.
     */
    private boolean connectPrinter() {
        boolean isBeginTransaction = false;


        if (mPrinter == null) {
            return false;
        }

        try {
            // The same TCP: prefix rule as the constructor. It is repeated because discovery can
            // overwrite serverPrinterConnect.
            if (typeConnection == ArbPrinterClass.TypeConnection.Network){
                // Unlike the constructor, this does not check for an empty string, so an empty
                // Network target becomes "TCP:".
                if (serverPrinterConnect.toUpperCase().indexOf("TCP:") < 0) {//không chứa TCP=>chưa nằm trong thư viện
                    serverPrinterConnect = "TCP:" + serverPrinterConnect;
                }
            }
            //check new printers connecting
            addPrinterBase(serverPrinter, true, R.string.successfully_connect_printer);
            mPrinter.connect(serverPrinterConnect, Printer.PARAM_DEFAULT);
        } catch (Exception e) {
            addError("Printer031", e);
            showMes(R.string.connect_the_printer_error);
            addMes("Connect printer error: " + serverPrinterConnect);
            return false;
        }

        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        } catch (Exception e) {
            addError("Printer005", e);
        }

        if (!isBeginTransaction) {
            disconnect();
        }

        return true;
    }
    /**
     * Ends the transaction before disconnecting, then releases the Printer. clearBuffer clears
     * isPrinterRun and so unblocks waitConnect. It is started from onPtrReceive, and an
     * endTransaction failure is only logged so the disconnect still happens.
     */
    public  void disconnectPrinter(){
        if (mPrinter == null) {
            return;
        }

        try {
            mPrinter.endTransaction();
        } catch (Exception ex) {
            addError("Printer006", ex);
        }
        disconnect();
        clearBuffer();
        setPrinterRun(2);
    }
    /**
     * Only a null status, a lost connection or an offline printer blocks printing. Other states
     * such as an open cover or empty paper pass this check.
     */
    private boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == Printer.FALSE) {
            return false;
        }
        else if (status.getOnline() == Printer.FALSE) {
            return false;
        }

        return true;
    }
    /**
     * Each condition is tested on its own, so several problems add up. Their strings are joined
     * with no separator, and each one is also shown through showMes as it is found.
     */
    private String makeErrorMessage(PrinterStatusInfo status) {
        String msg = "";

        if (status.getOnline() == Printer.FALSE) {
            msg += act.getString(R.string.printer_is_offline);
            showMes(R.string.printer_is_offline);
        }
        if (status.getConnection() == Printer.FALSE) {
            msg += act.getString(R.string.handlingmsg_err_no_response);
            showMes(R.string.handlingmsg_err_no_response);
        }
        if (status.getCoverOpen() == Printer.TRUE) {
            msg += act.getString(R.string.handlingmsg_err_cover_open);
            showMes(R.string.handlingmsg_err_cover_open);
        }
        if (status.getPaper() == Printer.PAPER_EMPTY) {
            msg += act.getString(R.string.handlingmsg_err_receipt_end);
            showMes(R.string.handlingmsg_err_receipt_end);
        }
        if (status.getPaperFeed() == Printer.TRUE || status.getPanelSwitch() == Printer.SWITCH_ON) {
            msg += act.getString(R.string.handlingmsg_err_paper_feed);
            showMes(R.string.handlingmsg_err_paper_feed);
        }
        // Mechanical and autocutter errors share the same pair of messages.
        if (status.getErrorStatus() == Printer.MECHANICAL_ERR
                || status.getErrorStatus() == Printer.AUTOCUTTER_ERR) {
            msg += act.getString(R.string.handlingmsg_err_autocutter);
            msg += act.getString(R.string.handlingmsg_err_need_recover);
            showMes(R.string.handlingmsg_err_autocutter);
            showMes(R.string.handlingmsg_err_need_recover);
        }
        if (status.getErrorStatus() == Printer.UNRECOVER_ERR) {
            msg += act.getString(R.string.handlingmsg_err_unrecover);
            showMes(R.string.handlingmsg_err_unrecover);
        }
        // The overheat and wrong-paper cases are looked at only when the error status is
        // AUTORECOVER_ERR.
        if (status.getErrorStatus() == Printer.AUTORECOVER_ERR) {
            if (status.getAutoRecoverError() == Printer.HEAD_OVERHEAT) {
                msg += act.getString(R.string.handlingmsg_err_overheat);
                msg += act.getString(R.string.handlingmsg_err_head);
                showMes(R.string.handlingmsg_err_overheat);
                showMes(R.string.handlingmsg_err_head);
            }
            if (status.getAutoRecoverError() == Printer.MOTOR_OVERHEAT) {
                msg += act.getString(R.string.handlingmsg_err_overheat);
                msg += act.getString(R.string.handlingmsg_err_motor);
                showMes(R.string.handlingmsg_err_overheat);
                showMes(R.string.handlingmsg_err_motor);
            }
            if (status.getAutoRecoverError() == Printer.BATTERY_OVERHEAT) {
                msg += act.getString(R.string.handlingmsg_err_overheat);
                msg += act.getString(R.string.handlingmsg_err_battery);
                showMes(R.string.handlingmsg_err_overheat);
                showMes(R.string.handlingmsg_err_battery);
            }
            if (status.getAutoRecoverError() == Printer.WRONG_PAPER) {
                msg += act.getString(R.string.handlingmsg_err_wrong_paper);
                showMes(R.string.handlingmsg_err_wrong_paper);
            }
        }
        if (status.getBatteryLevel() == Printer.BATTERY_LEVEL_0) {
            msg += act.getString(R.string.handlingmsg_err_battery_real_end);
            showMes(R.string.handlingmsg_err_battery_real_end);
        }

        return msg;
    }
    /**
     * Only a near-end paper roll and battery level 1 count here. They go to the log through
     * addMes, not to the user, and a null status is ignored.
     */
    private void dispPrinterWarnings(PrinterStatusInfo status) {
        String warningsMsg = "";

        if (status == null) {
            return;
        }

        if (status.getPaper() == Printer.PAPER_NEAR_END) {
            warningsMsg += act.getString(R.string.handlingmsg_warn_receipt_near_end);
        }

        if (status.getBatteryLevel() == Printer.BATTERY_LEVEL_1) {
            warningsMsg += act.getString(R.string.handlingmsg_warn_battery_near_end);
        }
        if (!warningsMsg.equals("")){
            addMes("------dispPrinterWarnings: " +warningsMsg);
        }
    }
    @Override
    public void onPtrReceive(final Printer printerObj,final  int code,final PrinterStatusInfo status, final String printJobId) {
        // The code is stored before disconnectPrinter can clear isPrinterRun, so a job thread that
        // leaves waitConnect always sees this callback's code.
        lastReceiveCode = code;
        act.runOnUiThread(new Runnable() {
            @Override
            public synchronized void run() {
                dispPrinterWarnings(status);
                // Teardown runs on a separate thread so that endTransaction and disconnect stay
                // off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        disconnectPrinter();
                    }
                }).start();

            }
        });
    }
    /**
     * Lists 22 models in a fixed order. Selection 8 is the ninth entry, the t70 item (m10, m30,
     * p20, p60, p60ii, p80, t20, t60, t70), which matches the TM_T70 fallback of getModelIndex.
     */
    public void loadModel(Spinner mSpinnerModel) {
        ArrayAdapter<SpnModelsItem> spnModels = new ArrayAdapter<SpnModelsItem>(act, android.R.layout.simple_spinner_item);
        spnModels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnModels.clear();
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_m10), Printer.TM_M10));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_m30), Printer.TM_M30));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_p20), Printer.TM_P20));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_p60), Printer.TM_P60));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_p60ii), Printer.TM_P60II));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_p80), Printer.TM_P80));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t20), Printer.TM_T20));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t60), Printer.TM_T60));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t70), Printer.TM_T70));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t81), Printer.TM_T81));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t82), Printer.TM_T82));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t83), Printer.TM_T83));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t83iii), Printer.TM_T83III));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t88), Printer.TM_T88));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t90), Printer.TM_T90));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t90kp), Printer.TM_T90KP));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_t100), Printer.TM_T100));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_u220), Printer.TM_U220));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_u330), Printer.TM_U330));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_l90), Printer.TM_L90));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_h6000), Printer.TM_H6000));
        spnModels.add(new SpnModelsItem(act.getString(R.string.printerseries_m30ii), 22));

        mSpinnerModel.setAdapter(spnModels);
        mSpinnerModel.setSelection(8);
    }

    /**
     * Checks are ordered longest name first, for example P60II before P60, T83III before T83 and
     * T90KP before T90. Otherwise the shorter name would match first. A name may be found anywhere
     * in the stripped string. Anything unmatched falls back to TM_T70.
     */
    public int getModelIndex(String ModelName){
        // "TM-" is removed before upper-casing, so a lower-case "tm-" prefix stays in the string.
        // That is harmless, since matching is a substring search. For example, "TM-T83III" becomes
        // "T83III" and returns TM_T83III. A name containing "M30II" returns TM_M30, because no
        // longer M30 name is checked. A null name throws.
        String nn = ModelName.replace("TM-","").toUpperCase();

        if (nn.indexOf("M10") >= 0) {
            return   Printer.TM_M10;
        }
        if (nn.indexOf("M30") >= 0) {
            return   Printer.TM_M30;
        }
        if (nn.indexOf("P20") >= 0) {
            return   Printer.TM_P20;
        }
        if (nn.indexOf("P60II") >= 0) {
            return   Printer.TM_P60II;
        }
        if (nn.indexOf("P60") >= 0) {
            return   Printer.TM_P60;
        }
        if (nn.indexOf("P80") >= 0) {
            return   Printer.TM_P80;
        }
        if (nn.indexOf("T20") >= 0) {
            return   Printer.TM_T20;
        }
        if (nn.indexOf("T60") >= 0) {
            return   Printer.TM_T60;
        }
        if (nn.indexOf("T70") >= 0) {
            return   Printer.TM_T70;
        }
        if (nn.indexOf("T81") >= 0) {
            return   Printer.TM_T81;
        }
        if (nn.indexOf("T82") >= 0) {
            return   Printer.TM_T82;
        }
        if (nn.indexOf("T83III") >= 0) {
            return   Printer.TM_T83III;
        }
        if (nn.indexOf("T83") >= 0) {
            return   Printer.TM_T83;
        }
        if (nn.indexOf("T88") >= 0) {
            return   Printer.TM_T88;
        }
        if (nn.indexOf("T90KP") >= 0) {
            return   Printer.TM_T90KP;
        }
        if (nn.indexOf("T90") >= 0) {
            return   Printer.TM_T90;
        }
        if (nn.indexOf("U220") >= 0) {
            return   Printer.TM_U220;
        }
        if (nn.indexOf("U330") >= 0) {
            return   Printer.TM_U330;
        }
        if (nn.indexOf("L90") >= 0) {
            return   Printer.TM_L90;
        }
        if (nn.indexOf("H6000") >= 0) {
            return   Printer.TM_H6000;
        }
        if (nn.indexOf("T100") >= 0) {
            return   Printer.TM_T100;
        }
        return   Printer.TM_T70;
    }


    /**
     * Each discovered device overwrites the target, model and connection type on the UI thread,
     * then stops discovery, so the device handled first is the one kept.
     */
    private  DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDiscovery(final DeviceInfo deviceInfo) {

            act.runOnUiThread(new Runnable() {
                @Override
                public synchronized void run() {
                    serverPrinter = deviceInfo.getDeviceName();
                    serverPrinterConnect = deviceInfo.getTarget();
                    modelPrinter = getModelIndex(deviceInfo.getDeviceName());
                    targetPrinter = deviceInfo.getTarget();
                    // The connection type comes from the target string. One containing "USB" means
                    // USB, otherwise "TCP:" means Network, and anything else is taken as
                    // Bluetooth.
                    if (targetPrinter.toUpperCase().indexOf("USB") >= 0){
                        typeConnection = ArbPrinterClass.TypeConnection.USB;
                    }else{
                        if (targetPrinter.toUpperCase().indexOf("TCP:") >= 0){
                            typeConnection = ArbPrinterClass.TypeConnection.Network;
                        }else{
                            typeConnection = ArbPrinterClass.TypeConnection.Bluetooth;
                        }
                    }
                    endDiscovery();
                }
            });
        }
    };
    /**
     * The targets are emptied first, so an empty serverPrinter afterwards means no device has been
     * found yet. If Discovery.start throws, the error is logged and isRunDiscovery stays true.
     */
    public void startDiscovery() {
        this.isRunDiscovery = true;
        this.serverPrinter = "";
        this.serverPrinterConnect = "";
        this.targetPrinter = "";
        FilterOption filterOption = new FilterOption();
        filterOption.setDeviceType(Discovery.TYPE_PRINTER);
        filterOption.setEpsonFilter(Discovery.FILTER_NAME);
        try {
            Discovery.start(act, filterOption, mDiscoveryListener);
        } catch (Exception ex) {
            addError("Printer010", ex);
        }
    }
    /**
     * Any error other than status 6 leaves the loop after logging. isRunDiscovery is cleared
     * whether or not stop succeeded.
     */
    public void endDiscovery() {
        while (true) {
            try {
                Discovery.stop();
                break;
            } catch (Epos2Exception e) {
                addError("Printer012", e);
                // retry while the discovery is still being processed
                if (e.getErrorStatus() == 6) {
                    continue;
                }
            }
            break;
        }
        this.isRunDiscovery = false;
    }
    private void setPrinterRun(int stage){
        isPrinterRun = false;
    }
    /**
     * Polls isPrinterRun until clearBuffer clears it, normally after onPtrReceive has run. The
     * counter caps the wait at 100000 sleepThread(1) calls, so a callback that never arrives
     * cannot block forever.
     */
    public void waitConnect(){
        try{
            long i = 0;
            while (isPrinterRun){
                ArbGlobal.sleepThread(1);
                i++;
                if (i > 100000){
                    break;
                }
            }
        } catch (Exception ex) {
            addError("Printer024", ex);
        }
    }
    @Override
    public boolean printBills2() {

        // The base printBills2 runs before the Printer is created.
        super.printBills2();
        try{
            isPrinterRun = true;

            if (!createPrinter()) {
                return false;
            }

            // Records which bills made it into the buffer, in order. More than 1000 queued bills
            // would throw, and the outer catch turns that into false.
            int [] indexPrints = new int[1000];


            int countBill = -1;
            boolean rs = true;
            lastReceiveCode = Epos2CallbackCode.CODE_SUCCESS;
            for (int i = 0;i <= indexBills;i++) {
                if (bills[i].isPrint) {
                    // A failed bill calls clearBuffer, which nulls mPrinter, so every later bill
                    // in the loop fails too. For example, with bills 0 to 2 marked and bill 1
                    // failing, bill 2 also fails and only bill 0 is recorded. printData then
                    // returns false and bill 0 is marked again.
                    if (!printBitmap(bills[i].bill, bills[i].isOpenDrawer)) {
                        bills[i].isPrint = true;
                        rs = false;
                        clearBuffer();
                    } else {
                        countBill++;
                        indexPrints[countBill] = i;
                    }
                }
            }

            if (!printData()) {
                addMes("---------------Error: printData---------------");
                for (int i = 0;i <= countBill;i++) {
                    bills[indexPrints[i]].isPrint = true;
                }
                clearBuffer();

                return false;
            }

            // Blocks until the receive callback has torn the job down. The clearBuffer that
            // follows then finds mPrinter null and does nothing.
            waitConnect();
            clearBuffer();

            // A non-success code from the callback means nothing is freed: every queued bill keeps
            // isPrint set for a later retry.
            if (lastReceiveCode != Epos2CallbackCode.CODE_SUCCESS) {
                for (int i = 0;i <= countBill;i++) {
                    bills[indexPrints[i]].isPrint = true;
                }
                return false;
            }

            // Only bills confirmed by a successful callback are freed. rs still reports any bitmap
            // that failed to queue earlier.
            for (int i = 0;i <= countBill;i++) {
                freePrintBill(indexPrints[i]);
            }

            return rs;
        } catch (Exception ex) {
            addError("Printer015", ex);
        }
        return false;
    }
    @Override
    public boolean printBitmap(final Bitmap bmpBill, final boolean isOpenDrawer) {
        if (mPrinter == null) {
            return false;
        }

        if (bmpBill == null) {
            return true;
        }else{
            if (bmpBill.isRecycled()) {
                return true;
            }
        }
        try {
            // The drawer or buzzer command is queued before the image, and cutPaper(false) below
            // stops a second drawer command being added after the cut.
            if (isOpenDrawer) {
                if (isAutoOpenDrawer) {
                    openCashDrawer();
                } else if (isBuzzer) {
                    sendBuzzer();
                }
            }
            mPrinter.addImage(bmpBill,0,0,
                    bmpBill.getWidth(),
                    bmpBill.getHeight(),
                    1,
                    0,
                    0,
                    Printer.PARAM_DEFAULT,
                    2
            );


            cutPaper(false);

        } catch (Exception ex) {
            addError("Printer011", ex);
            return false;
        }
        return true;
    }
    public boolean printBarcode2(String data,int width, int height,ArbPrinterMHMClass.AlignmentPrinter alignment,int barCodeSystem,int position, String where){
        if (mPrinter == null) {
            return false;
        }
        // Maps barCodeSystem 1 to 4 onto the barcode type passed to addBarcode; any other value
        // keeps the default type. Each call also queues a cut through cutPaper(), so drawer or
        // buzzer settings apply to every copy.
        int type = 8;
        switch (barCodeSystem){
            case 1:type = 6;break;
            case 2:type = 9;break;
            case 3:type = 10;break;
            case 4:type = 15;break;
        }

        try {
            mPrinter.addBarcode(data,type, 2, 0, width, height);
            cutPaper();
        } catch (Exception ex) {
            addError("Printer039", ex);
            return false;
        }

        return  true;
    }
    @Override
    public void printBarcode(final String barcode,final int barcodeWidth, final int barcodeHeight,final ArbPrinterMHMClass.AlignmentPrinter alignment,final int barCodeSystem,final int footerPrint, final String title,final int count) {
        // Waits on isPrintBillText, the same flag printBillText uses, so barcode and text jobs
        // from this object run one after another. The finally block releases the flag on every
        // path.
        new Thread() {
            @Override
            public void run() {
                try {
                    addMes("printBillTextEpson");
                    while (isPrintBillText) {
                        ArbGlobal.sleepThread(1);
                    }
                    isPrintBillText = true;

                    if (createPrinter()) {
                        if (mPrinter == null) {
                            return;
                        }

                        isPrinterRun = true;
                        // All count copies go into one buffer and are sent with a single
                        // printData.
                        for (int i = 0;i < count;i++){
                            printBarcode2(barcode, barcodeWidth, barcodeHeight, alignment, barCodeSystem, footerPrint, title);
                        }
                        // After a failed send clearBuffer has already cleared isPrinterRun, so
                        // waitConnect returns at once.
                        if (!printData()) {
                            clearBuffer();
                        }
                        waitConnect();
                        clearBuffer();
                    }
                } catch (Exception ex) {
                    addError("Printer004", ex);
                } finally {
                    isPrintBillText = false;
                }
            }
        }.start();
    }

    /**
     * Only queues a feed line, the text and two more feed lines, then a cut that may also open the
     * drawer or sound the buzzer. Nothing is sent here.
     */
    @Override
    public boolean printText(String text) throws Exception {
        super.printText(text);
        try {
            if (mPrinter == null) {
                return false;
            }
            mPrinter.addFeedLine(1);
            mPrinter.addText(text + "\n");
            mPrinter.addFeedLine(2);
            cutPaper();
            return true;
        } catch (Exception ex) {
            addError("Printer013", ex);
        }

        return false;
    }

    @Override
    public void printBillText(final ArbPrinterClass.PrintText[] arrayListPrintText) {
        new Thread() {
            @Override
            public void run() {
                try {
                    addMes("printBillTextEpson");
                    while (isPrintBillText) {
                        ArbGlobal.sleepThread(1);
                    }
                    isPrintBillText = true;

                    if (createPrinter()) {
                        if (mPrinter == null) {
                            return;
                        }

                        isPrinterRun = true;
                        // The whole bill becomes one text block, queued through printText and sent
                        // once.
                        String billText = getBillText(arrayListPrintText);
                        printText(billText);
                        if (!printData()) {
                            clearBuffer();
                        }

                        waitConnect();
                        clearBuffer();
                    }
                } catch (Exception ex) {
                    addError("Printer017", ex);
                } finally {
                    isPrintBillText = false;
                }
            }
        }.start();
    }
    @Override
    public void printTested( final Bitmap bill,final  ArbPrinterClass.PrintText[] arrayListPrintText) {
        try{
            // ProgressDialog.show needs the UI thread, so the caller must be on it. The dialog is
            // cancelled in the worker's finally block whatever the outcome.
            final ProgressDialog loading = ProgressDialog.show(act,"",act.getString(R.string.tested_please_wait),true);
            new Thread() {
                @Override
                public void run() {
                    try {
                        isPrinterRun = true;
                        ArbGlobal.sleepThread(50);

                        if (createPrinter()) {
                            ArbGlobal.sleepThread(500);
                            if (bill != null) {
                                // The bitmap is printed with the drawer flag set, so a test print
                                // also opens the drawer or sounds the buzzer, depending on the
                                // settings.
                                printBitmap(bill, true);
                            }

                            ArbGlobal.sleepThread(500);
                            // On success the buffer is not cleared here; the receive callback
                            // releases it before waitConnect returns.
                            if (printData()) {

                                waitConnect();
                            } else {
                                clearBuffer();
                            }

                        }
                    } catch (Exception e) {
                        addError("Printer007", e);
                    }finally {
                        loading.cancel();
                    }

                }
            }.start();

        } catch (Exception ex) {
            addError("Printer008", ex);
        }

    }
}
