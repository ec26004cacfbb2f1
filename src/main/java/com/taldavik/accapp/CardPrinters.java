/*
 * Edits one row of the Printers table through a form and lets the user find a printer and send it
 * a test print. startSetting binds the widgets and listeners. setStartFields fixes the column
 * order that addAndModifiedRowFiled must bind in. getRecordFiled fills the form from a cursor, and
 * clearRow resets it to defaults. The company spinner drives changeCompany, which refills the
 * model spinner, and the same company index picks which discovery and test-print routine the two
 * buttons run. Discovery and IP scanning run on background threads and hand their results back to
 * the UI thread, which fills the server field and connection spinner.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavik.acclib.CompanyPrinterSpinner;
import com.taldavik.acclib.ContactPrinterSpinner;
import com.taldavik.acclib.SizePaperSpinner;
import com.dalvevex.arbdatabase.ArbAutoIP;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbprintgeneral.ArbDeviceBluetooth;
import com.dalvevex.arbprintgeneral.ArbPrinterBixolon;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbprintgeneral.ArbPrinterClass.TypeConnection;
import com.dalvevex.arbprintgeneral.ArbPrinterEpsonNew;
import com.dalvevex.arbprintgeneral.ArbPrinterEpsonOld;
import com.dalvevex.arbprintgeneral.ArbPrinterGlobal;
import com.dalvevex.arbprintgeneral.ArbPrinterGolden;
import com.dalvevex.arbprintgeneral.ArbPrinterPC;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

/**
 * Printer setup card built on ArbDbCardGeneral, overriding its loadCreate, clearRow,
 * getRecordFiled and finish hooks to map the form widgets to the Printers columns.
 */
public class CardPrinters extends ArbDbCardGeneral {
    private ArbDBEditText editFooter, editServer;

    /**
     * The company spinner index (1 Golden, 2 Epson, 3 Bixolon, anything else PC) decides both the
     * model list and the print and discovery routines.
     */
    private CompanyPrinterSpinner spinnerCompany;
    /**
     * The contact spinner index is turned into a TypeConnection by getConnection; the discovery
     * code writes positions 0, 1 and 2 for Bluetooth, Network and USB.
     */
    private ContactPrinterSpinner spinnerContact;
    private Spinner spinnerModel;
    private SizePaperSpinner spinnerSizePaper;
    private CheckBox checkPrintImage, checkBuzzer, checkOpenDrawer;
    private ProgressBar progressBar;
    /**
     * Kept as a field so finish can set its stop flag while a searchIP thread may still be
     * scanning.
     */
    private ArbAutoIP autoIP;

    @Override
    public void loadCreate() {
        // The layout must be set before startSetting, because every findViewById there reads from
        // it.
        setContentView(R.layout.card_printers);
        startSetting();
    }

    public void startSetting() {
        try {
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.card_printers));
            tableName = "Printers";
            // The card's name and two false flags are passed to the inherited openPower.
            openPower("card_printers", false, false);
            isOrderCard = true;
            // The array has room for exactly one entry, which addDeleteTable fills at slot 0 with
            // "Parts".
            deleteTable = new ArbDbSearchActivity.DeleteTables[1];
            addDeleteTable(0, "Parts");

            spinnerModel = (Spinner) findViewById(R.id.spinnerModel);
            editServer = (ArbDBEditText) findViewById(R.id.editServer);
            editFooter = (ArbDBEditText) findViewById(R.id.editFooter);
            spinnerCompany = ((CompanyPrinterSpinner) findViewById(R.id.spinnerCompany));
            // Each custom spinner gets this activity via execute before use; the selection calls
            // in clearRow and getRecordFiled rely on them being filled.
            spinnerCompany.execute(this);
            spinnerContact = ((ContactPrinterSpinner) findViewById(R.id.spinnerContact));
            spinnerContact.execute(this);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            checkOpenDrawer = (CheckBox) findViewById(R.id.checkOpenDrawer);
            checkPrintImage = (CheckBox) findViewById(R.id.checkPrintImage);
            checkBuzzer = (CheckBox) findViewById(R.id.checkBuzzer);

            spinnerSizePaper = ((SizePaperSpinner) findViewById(R.id.spinnerSizePaper));
            spinnerSizePaper.execute(this);
            ((Button) findViewById(R.id.buttonTest)).setOnClickListener(new tested_click());
            ((Button) findViewById(R.id.buttonDiscovery)).setOnClickListener(new discovery_click());
            // Any user change of company reloads the model list; changeCompany skips the work when
            // the index has not changed.
            spinnerCompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    changeCompany();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            // Open printer connections held by the shared printer object are closed before the
            // card starts configuring printers.
            Global.printerGlobal.closeAll();
            isEnableRefreshData = true;
        } catch (Exception ex) {
            // Setup errors are only logged, so super.startSetting below still runs even if some
            // widget was not bound.
            Global.addError("Acc616",ex);
        }
        super.startSetting();
        // In SmartPos mode the card jumps straight to the first record instead of opening empty.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
            first(true);
        }
    }

    /**
     * The order of these fields must match the order of bind calls in addAndModifiedRowFiled:
     * Company, Model, Server, Footer, Contact, IsPrintImage, IsBuzzer, Size, IsOpenDrawer.
     * Swapping either list would write values into the wrong columns.
     */
    public void setStartFields() {
        addField("Company", TTypeField.Int);
        addField("Model", TTypeField.Int);
        addField("Server", TTypeField.String);
        // Footer is stored as an integer even though it is edited in a text field; clearRow seeds
        // it with "3" and the widget's getInt and setInt convert it.
        addField("Footer", TTypeField.Int);
        addField("Contact", TTypeField.Int);
        addField("IsPrintImage", TTypeField.Boolean);
        addField("IsBuzzer", TTypeField.Boolean);
        addField("Size", TTypeField.Int);
        addField("IsOpenDrawer", TTypeField.Boolean);
    }


    @Override
    public void clearRow(boolean getNew) {
        // The base reset runs first, then these defaults overwrite the widgets: company 0, empty
        // server, footer 3, contact 1, image printing on, buzzer and drawer off, paper size 2.
        super.clearRow(getNew);
        try {
            spinnerCompany.setSelection(0);
            editServer.setText("");
            editFooter.setText("3");
            spinnerContact.setSelection(1);
            checkPrintImage.setChecked(true);
            checkBuzzer.setChecked(false);
            checkOpenDrawer.setChecked(false);
            // Paper size index 2 makes getCountCharacters return 40.
            spinnerSizePaper.setIndex(2);
        } catch (Exception ex) {
            Global.addError("Acc172",ex);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor cur) {
        try {
            // The company is selected before anything else so that changeCompany, called directly
            // next, fills the model spinner before the stored model index is applied further down.
            // Calling it here means the code does not depend on when the selection listener fires.
            spinnerCompany.setSelection(cur.getInt("Company"));
            changeCompany();
            editServer.setText(cur.getStr("Server"));
            editFooter.setInt(cur.getInt("Footer"));
            spinnerContact.setSelection(cur.getInt("Contact"));
            checkPrintImage.setChecked(cur.getBool("IsPrintImage"));
            checkBuzzer.setChecked(cur.getBool("IsBuzzer"));
            spinnerSizePaper.setIndex(cur.getInt("Size"));
            checkOpenDrawer.setChecked(cur.getBool("IsOpenDrawer"));
            // A stored model beyond the current list falls back to position 0; for example, with 3
            // models loaded a stored 5 selects 0, while a stored 2 is kept.
            int model = cur.getInt("Model");
            if (spinnerModel.getCount() > model) {
                spinnerModel.setSelection(model);
            } else {
                spinnerModel.setSelection(0);
            }
        } catch (Exception ex) {
            Global.addError("Acc171",ex);
        }
    }

    /**
     * Binds the nine form values starting after the given index and returns the last index used,
     * so the caller can keep binding after them. Each ++index moves one slot, so starting at 0
     * fills parameters 1 through 9 and returns 9. On an exception the partly advanced index is
     * still returned.
     */
    public int addAndModifiedRowFiled(ArbDbStatement stmt, int index) {
        try {
            stmt.bindInt(++index, spinnerCompany.getIndex());
            stmt.bindInt(++index, getModel());
            stmt.bindStr(++index, editServer.getStr().trim());
            stmt.bindInt(++index, editFooter.getInt());
            stmt.bindInt(++index, spinnerContact.getIndex());
            stmt.bindBool(++index, checkPrintImage.isChecked());
            // The buzzer is saved as false whenever the open-drawer box is also checked: drawer on
            // and buzzer on saves false, drawer off and buzzer on saves true. tested_click applies
            // the same rule to the checkbox itself.
            stmt.bindBool(++index,
                    checkOpenDrawer.isChecked() && checkBuzzer.isChecked()
                            ? false
                            : checkBuzzer.isChecked());

            stmt.bindInt(++index, spinnerSizePaper.getIndex());
            stmt.bindBool(++index, checkOpenDrawer.isChecked());
        } catch (Exception ex) {
            Global.addError("Acc174",ex);
        }
        return index;
    }

    public TypeConnection getConnection() {
        // Converts the contact spinner position into a connection type using the printer library's
        // own mapping.
        return ArbPrinterClass.getTypeConnection(spinnerContact.getIndex());
    }

    public int getModel() {
        // The raw spinner position is stored as the model, so the meaning of the saved number
        // depends on which company's list changeCompany loaded.
        return spinnerModel.getSelectedItemPosition();
    }

    /**
     * Starts at -1, which matches no spinner index, so the first changeCompany call always loads a
     * model list.
     */
    private int indexLoadCompany = -1;

    private void changeCompany() {
        int index = spinnerCompany.getIndex();
        // Returning early when the company has not changed keeps the model spinner from being
        // refilled, which could otherwise reset its current selection.
        if (indexLoadCompany == index) {
            return;
        }
        indexLoadCompany = index;
        // Each vendor printer class fills spinnerModel with its own model names; every index
        // outside 1 to 3 falls back to the PC printer list.
        if (index == 1) {
            new ArbPrinterGolden(this).loadModel(spinnerModel);
        } else if (index == 2) {
            new ArbPrinterEpsonNew(this).loadModel(spinnerModel);
        } else if (index == 3) {
            new ArbPrinterBixolon(this).loadModel(spinnerModel);
        } else {
            new ArbPrinterPC(this).loadModel(spinnerModel);
        }
    }

    /**
     * Builds a sample receipt image from a saved record whose Number is below 10, trying the Pos
     * table first and then Bills. Each lookup's GUID is compared with the fixed GUID string, and a
     * match moves on to the next source. If neither yields an image, or a lookup throws, the user
     * is shown a message and null is returned, so callers may pass null on to printTested.
     */
    private Bitmap getTestBmp() {
        try {
            String guid = Global.con().getValueGuid("Pos", "GUID", "Number < 10");
            if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
                // The current paper size index and footer value are passed in so the test image is
                // laid out as it would be with the settings being edited.
                return Global.printerGlobal.getBitmapPos(guid, false, spinnerSizePaper.getIndex(), editFooter.getInt(), 0, false);
            }
            guid = Global.con().getValueGuid("Bills", "GUID", "Number < 10");
            if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
                return Global.printerGlobal.getBitmapBill(guid, false, spinnerSizePaper.getIndex(), editFooter.getInt(), false, false, 0, false);
            }
        } catch (Exception ex) {
            Global.addError("Acc249",ex);
        }
        showMesDialog(getLang(R.string.mes_please_sure_save_invoice_least));
        return null;
    }

    /**
     * Text-mode counterpart of getTestBmp that only looks in the Pos table. It returns null after
     * showing the same message when no matching record is found.
     */
    private ArbPrinterClass.PrintText[] getTestText() {
        try {
            String guid = Global.con().getValueGuid("Pos", "GUID", "Number < 10");
            if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
                return Global.printerGlobal.getBillTextPos(guid);
            }
        } catch (Exception ex) {
            Global.addError("Acc268",ex);
        }
        showMes(R.string.mes_please_sure_save_invoice_least);
        return null;
    }

    private int getCountCharacters(){
        try {
           // Paper size index 0 or 1 gives 32 characters per line, and any higher index gives 40;
           // the default size 2 therefore gives 40. The fallback after an exception is also 40.
           return  spinnerSizePaper.getIndex()<=1 ?32:40 ;
        } catch (Exception ex) {
            Global.addError("Acc315",ex);
        }
        return 40;
    }

    public void printTestedGolden() {
        try {
            String server = editServer.getStr().trim();
            ArbPrinterClass.TypeConnection con = getConnection();
            // The Golden printer is built with the current form values, not the saved row, so
            // unsaved edits are what get tested.
            ArbPrinterGolden printer = new ArbPrinterGolden(this,
                    server, getModel(),
                    con
                    , ArbPrinterClass.PrinterCompany.General
            );
            printer.isAutoOpenDrawer=checkOpenDrawer.isChecked();
            printer.isBuzzer=checkBuzzer.isChecked();
            printer.countCharacters=getCountCharacters();
            // The image box decides whether a bitmap or text lines are sent; the other argument is
            // passed as null.
            if (checkPrintImage.isChecked()) {
                printer.printTested(getTestBmp(), null);
            } else {
                printer.printTested(null, getTestText());
            }
        } catch (Exception ex) {
            Global.addError("Acc315",ex);
        }
    }

    private void searchIP() {
        // The progress bar is shown on the UI thread before the scan thread starts; each branch
        // below hides it again from the UI thread.
        progressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Scans for a server on port 9100. The onSetServer callback may report
                    // candidates while getAutoIP is still running, and each one is shown in the
                    // server field through runOnUiThread.
                    autoIP = new ArbAutoIP(9100);
                    autoIP.setOnSetServer(new ArbAutoIP.OnSetServer() {
                        @Override
                        public void onSetServer(final String value) {
                            Global.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    editServer.setText(value);
                                }
                            });
                        }
                    });
                    final String ip = autoIP.getAutoIP();
                    // An empty string from getAutoIP means nothing was found, so the field is
                    // cleared; otherwise the found address is written in.
                    if (ip.equals("")) {
                        Global.showMes(R.string.meg_not_found_server);
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editServer.setText("");
                                editServer.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        Global.addMes("ip: " + ip);
                        Global.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                editServer.setText(ip);
                                editServer.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Global.addError("Acc315",ex);
                }
            }
        }.start();
    }

    @Override
    public void finish() {
        try {
            if (autoIP != null) {
                // Setting the stop flag lets a scan begun by searchIP end when the card closes.
                autoIP.isStop = true;
            }
        } catch (Exception ex) {
            Global.addError("Acc315",ex);
        }
        super.finish();
    }

    public void printTestedEpson() {
        String server = editServer.getStr().trim();
        TypeConnection con = getConnection();

        // The Setting flag picks between the two Epson printer classes; both branches send the
        // test bitmap whatever the image checkbox says.
        if (Setting.isUsePrinterEpsonOld) {
            ArbPrinterEpsonOld printer = new ArbPrinterEpsonOld(this,
                    server, getModel(),
                    con
                    , ArbPrinterClass.PrinterCompany.Epson
            );
            printer.isAutoOpenDrawer=checkOpenDrawer.isChecked();
            printer.isBuzzer=checkBuzzer.isChecked();
            printer.countCharacters=getCountCharacters();
            printer.printTested(getTestBmp(), null);
        } else {
            ArbPrinterEpsonNew printer = new ArbPrinterEpsonNew(this,
                    server, getModel(),
                    con
                    , ArbPrinterClass.PrinterCompany.Epson
            );
            printer.isAutoOpenDrawer=checkOpenDrawer.isChecked();
            printer.isBuzzer=checkBuzzer.isChecked();
            printer.countCharacters=getCountCharacters();
            printer.printTested(getTestBmp(), null);
        }
    }


    /**
     * Same setup as printTestedGolden with the Bixolon class and vendor constant, including the
     * choice between bitmap and text.
     */
    public void printTestedBixolon() {
        String server = editServer.getStr().trim();
        TypeConnection con = getConnection();

        ArbPrinterBixolon printer = new ArbPrinterBixolon(this,
                server, getModel(),
                con
                , ArbPrinterClass.PrinterCompany.Bixolon
        );
        printer.isAutoOpenDrawer=checkOpenDrawer.isChecked();
        printer.isBuzzer=checkBuzzer.isChecked();
        printer.countCharacters=getCountCharacters();
        if (checkPrintImage.isChecked()) {
            printer.printTested(getTestBmp(), null);
        } else {
            printer.printTested(null,getTestText());
        }
    }
    /**
     * Runs the old Epson class's discovery with an empty target. A background thread polls
     * isRunDiscovery while a blocking progress dialog is shown, then posts the discovered target
     * and connection type to the form.
     */
    public void printDiscoveryEpsonOld() {
        Global.addMes("printDiscoveryEpson");
        TypeConnection con = getConnection();
     final   ArbPrinterEpsonOld printer = new ArbPrinterEpsonOld(this,
                "", getModel(),
                con
                , ArbPrinterClass.PrinterCompany.Epson
        );
        // Discovery starts before the dialog and thread, so the polling loop watches a search that
        // is already running.
        printer.startDiscovery();
        try {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Discovery. Please wait...", true);
            new Thread() {
                public void run() {
                    try {
                        int count = 0;
                        try {
                            // Each pass sleeps at least 1 ms, so endDiscovery is called after no
                            // less than about 50 seconds (50000 passes) if discovery has not
                            // finished by itself.
                            while (printer.isRunDiscovery) {
                                count++;
                                sleep(1);
                                if (count > 50000) {
                                    printer.endDiscovery();
                                }
                            }
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                // The discovered target is written as it is; for a
                                                // network target the code then keeps only what
                                                // follows a "TCP:" prefix.
                                                editServer.setText(printer.targetPrinter);
                                                if (printer.typeConnection == TypeConnection.Bluetooth) {
                                                    // Bluetooth maps to contact position 0, Network to
                                                    // 1, USB to 2, and any other type also to 1.
                                                    spinnerContact.setSelection(0);
                                                    Global.addMes("TypeConnection: Bluetooth");
                                                }else if (printer.typeConnection == TypeConnection.Network) {
                                                    spinnerContact.setSelection(1);
                                                    Global.addMes("TypeConnection: Network");
                                                    editServer.setText(printer.targetPrinter.replace("TCP:", ""));

                                                }else if (printer.typeConnection == TypeConnection.USB) {
                                                    spinnerContact.setSelection(2);
                                                    Global.addMes("TypeConnection: USB");
                                                }else{
                                                    spinnerContact.setSelection(1);
                                                    Global.addMes("TypeConnection: None");
                                                }

                                            }
                                        });
                                    } catch (Exception ex) {
                                        Global.addError("Acc452", ex);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Global.addError("Acc451", ex);
                        }
                    } finally {
                        // The finally block cancels the dialog whether or not polling or posting
                        // threw.
                        progressDialog.cancel();
                    }
                }
            }.start();
        } catch (Exception ex) {
            Global.addError("Acc450", ex);
        }
    }

    /**
     * Same discovery flow as printDiscoveryEpsonOld but with the new Epson class, which also
     * reports a model position that is applied to spinnerModel.
     */
    public void printDiscoveryEpsonNew() {
        Global.addMes("printDiscoveryEpson");
        TypeConnection con = getConnection();
        final    ArbPrinterEpsonNew printer = new ArbPrinterEpsonNew(this,
                "", getModel(),
                con
                , ArbPrinterClass.PrinterCompany.Epson
        );
        printer.startDiscovery();
        try {
            final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Discovery. Please wait...", true);
            new Thread() {
                public void run() {
                    try {
                        int count = 0;
                        try {
                            while (printer.isRunDiscovery) {
                                count++;
                                sleep(1);
                                if (count > 50000) {
                                    printer.endDiscovery();
                                }
                            }
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                editServer.setText(printer.targetPrinter);
                                                Global.addMes("modelPrinter: " + printer.modelPrinter);
                                                // The reported model is applied as a position in
                                                // spinnerModel, so it assumes the Epson model list
                                                // loaded by changeCompany is current.
                                                spinnerModel.setSelection(printer.modelPrinter);
                                                if (printer.typeConnection == TypeConnection.Bluetooth) {
                                                    spinnerContact.setSelection(0);
                                                    Global.addMes("TypeConnection: Bluetooth");
                                                }else if (printer.typeConnection == TypeConnection.Network) {
                                                    spinnerContact.setSelection(1);
                                                    Global.addMes("TypeConnection: Network");
                                                    editServer.setText(printer.targetPrinter.replace("TCP:", ""));

                                                }else if (printer.typeConnection == TypeConnection.USB) {
                                                    spinnerContact.setSelection(2);
                                                    Global.addMes("TypeConnection: USB");
                                                }else{
                                                    spinnerContact.setSelection(1);
                                                    Global.addMes("TypeConnection: None");
                                                }

                                            }
                                        });
                                    } catch (Exception ex) {
                                        Global.addError("Acc452", ex);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            Global.addError("Acc451", ex);
                        }
                    } finally {
                        progressDialog.cancel();
                    }
                }
            }.start();
        } catch (Exception ex) {
            Global.addError("Acc450", ex);
        }
    }

    /**
     * Discovery button handler. Epson (company 2) always uses its own discovery routine. Every
     * other company is handled by connection type: a Bluetooth device picker, a fixed USB device
     * path, or a network IP scan. Any other connection type does nothing.
     */
    private class discovery_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int index = spinnerCompany.getIndex();
            TypeConnection con=getConnection();
            Global.addMes("discovery_click: index");
            if (index == 2 ) {
                if(Setting.isUsePrinterEpsonOld) {
                    printDiscoveryEpsonOld();
                }else {
                    printDiscoveryEpsonNew();
                }
            } else {
                if (con == TypeConnection.Bluetooth) {
                    ArbDeviceBluetooth btd = new ArbDeviceBluetooth(CardPrinters.this);
                    // The chosen Bluetooth device value reaches the server field only through this
                    // callback.
                    btd.setOnSetDevice(new ArbDeviceBluetooth.OnSetDevice() {
                        @Override
                        public void onSetDevice(String value) {
                            editServer.setText(value);
                        }
                    });
                } else if (con == TypeConnection.USB) {
                    editServer.setText("/dev/bus/usb/001/002");

                } else if (con == TypeConnection.Network) {
                    searchIP();
                }

            }
        }
    }

    /**
     * Test-print button handler; it routes to the print routine for the selected company.
     */
    private class tested_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Applies the same drawer-over-buzzer rule as the save code, by unchecking the buzzer
            // box itself before printing.
            if (checkOpenDrawer.isChecked() && checkBuzzer.isChecked()) {
                checkBuzzer.setChecked(false);
            }
            int index = spinnerCompany.getIndex();
            if (index == 1) {
                printTestedGolden();
            } else if (index == 2 )  {
                printTestedEpson();
            } else if (index == 3 )  {
                printTestedBixolon();
            }else {
                // Companies other than 1 to 3 print the test bitmap through the general printer
                // under the name "Bill"; getTestBmp may pass null here.
                ArbPrinterGlobal prn = new ArbPrinterGlobal(CardPrinters.this);
                prn.printBitmap("Bill", getTestBmp());
            }
        }
    }
}
