/*
 * Lets the user pick a material, one of its units, a printer, a copy count and a sticker
 * resolution, then starts a background print of barcode labels for that choice. Choosing a
 * material fills the price field and loads a unit adapter into the spinner. Choosing a unit fills
 * the barcode and, when the unit has a nonzero factor and price, the price. The print button reads
 * these fields and checks that material, barcode and printer are set. It then saves the resolution
 * and printer as settings when they changed and hands a semicolon-joined parameter string to a
 * PrintThread; selectedIndex and unitAdapter are the state the selection listeners and printing
 * share.
 */
package acc.app.accapp;

import core.AppServices;
import core.PrintManager;
import core.PrintManager.PrintThread;
import core.PopupHelper;
import core.UnitAdapter;
import core.AppConfig;

import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.PrintersEdit;
import acc.db.arbdatabase.AccountSelector;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BillItem;
import acc.db.arbdatabase.AccountRecord;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.HeaderInfo;
import acc.db.arbdatabase.AppSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class BarcodePrinter extends ArbBaseActivity {
    public PrintersEdit printersEdit;
    /**
     * Material last applied by the selection listener; it starts as the same GUID that
     * printBarcodes treats as no material chosen, so any real first material counts as a change.
     */
    public String materialGuid = "00000000-0000-0000-0000-000000000000";
    public MaterialsEdit materialsEdit;
    public Spinner unitySpinner;
    /**
     * Position of the unit currently applied from the spinner; -1 means none yet, and it is reset
     * to -1 when a new material loads so the next spinner callback is applied at any position.
     */
    public int selectedIndex = -1;
    public UnitAdapter unitAdapter;
    public ArbDBEditText priceEdit, barcodeEdit, countEdit, printResolutionStickerEdit;

    public final class PrintClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View arg0) {
            // Passes the global directPrint option through unchanged as the print flag of the
            // PrintThread.
            printBarcodes(AppOptions.directPrint);
        }
    }
    public final class PrintLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View arg0) {
            // A long click opens a PopupHelper menu, built with the argument 2, anchored on the
            // pressed button.
            PopupHelper mn = new PopupHelper(2);
            mn.showMenu(BarcodePrinter.this, arg0);
            return true;
        }
    }
    /**
     * Gathers the form values and stops with a message at the first missing material, barcode or
     * printer, checked in that order. It then persists changed settings and starts a PrintThread;
     * every exception is logged under an error code instead of propagating to the click handler.
     */
    public final void printBarcodes(boolean print){
        try{
            double printResolutionSticker = printResolutionStickerEdit.getDouble();
            String printersPOSGUID = printersEdit.getGUID();
            // This local shadows the field, so the checks below use the editor's current GUID
            // rather than the one recorded by the listener.
            String materialGuid = materialsEdit.getGUID();
            String barcode = barcodeEdit.getStr().trim();
            double price = priceEdit.getDouble();
            // Stays empty when no adapter exists or the lookup fails, and the print still proceeds
            // with an empty unit slot.
            String guidUnit = "";
            if(unitAdapter != null) {
                try {
                    BillItem[] items = unitAdapter.items;
                    // An index outside the array, such as the initial -1, raises an exception that
                    // the inner catch records under its own code, leaving guidUnit empty.
                    if (items != null && selectedIndex < items.length)
                        guidUnit = items[selectedIndex].guid;
                } catch (Exception e) {
                    ArbGlobal.addError("Acc032", e);
                }
            }
            if (materialGuid.equals("00000000-0000-0000-0000-000000000000")) {
                showMes(R.string.meg_check_material);
                return;
            }
            if (barcode.equals("")) {
                showMes(R.string.meg_check_barcode);
                return;
            }
            if (printersPOSGUID.equals("00000000-0000-0000-0000-000000000000")) {
                showMes(R.string.meg_check_printer);
                return;
            }
            // Writes only when the value differs, updating the in-memory copy and persisting it to
            // the current scope so the field shows it next time.
            if (AppSettings.printResolutionSticker != printResolutionSticker) {
                AppSettings.printResolutionSticker = printResolutionSticker;
                AppSettings.setDoubleSetting("printResolutionSticker", AppSettings.currentScope(), printResolutionSticker);
            }
            // Remembers the chosen printer as the barcode printer; onCreate restores it from
            // AppOptions.printerBarcodeGuid.
            if (!AppOptions.printerBarcodeGuid.equals(printersPOSGUID)) {
                AppOptions.printerBarcodeGuid = printersPOSGUID;
                AppSettings.setStringSetting("printerBarcodeGUID", printersPOSGUID);
            }
            // For material M, barcode 123, unit U and price 5.0 the string is M;123;U;5.0; with a
            // trailing semicolon; an empty unit gives two adjacent semicolons.
            String param = materialGuid + ";" + barcode + ";" + guidUnit + ";" + price + ";";
            int count = countEdit.getInt();
            PrintManager sp = AppServices.printManager;
            HeaderInfo info = new HeaderInfo(0);
            try {
                // PrintThread is an inner class of PrintManager, so it is created on the shared
                // instance; the print runs on its own thread and this method returns at once.
                PrintThread run = sp.new PrintThread(this, param, printersPOSGUID, print, info, count);
                run.start();
            } catch (Exception e) {
                ArbGlobal.addError("Acc882", e);
            }
        }
        catch (Exception e){
            ArbGlobal.addError("Acc337", e);
        }
    }
    @Override
    public final void onActivityResult(int mRequest, int result, Intent data) {
        super.onActivityResult(mRequest, result, data);
        // Only an OK result for request 15 is handed to DbStringHelper.applyScanResult, with a
        // target named Barcode.
        if (mRequest == 15) {
            if (result == Activity.RESULT_OK) {
                try{
                    DbStringHelper.applyScanResult(this, data, DbStringHelper.buildTarget(0, "Barcode", false), false);
                } catch (Exception e){
                    ArbGlobal.addError("Acc347", e);
                }
            }
        }
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the try so every findViewById below can resolve its views.
        setContentView(R.layout.barcode_printer);
        try {
            super.setLayoutColorAndLang();
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new MenuClickListener());

            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(AppContext.getLang(R.string.barcode_printer));
            textTitle.setOnClickListener(new TitleClickListener());
            textTitle.setOnLongClickListener(new TitleLongClickListener());


            materialsEdit = (MaterialsEdit) findViewById(R.id.editMaterials);
            materialsEdit.labelView = (TextView) findViewById(R.id.textMaterials);
            // Consumer matches the price kind the unit adapter is built with in the material
            // listener.
            materialsEdit.priceType = "Consumer";
            materialsEdit.setup(this, false);


            unitySpinner = (Spinner) findViewById(R.id.spinnerUnity);
            priceEdit = (ArbDBEditText) findViewById(R.id.editPrice);
            barcodeEdit = (ArbDBEditText) findViewById(R.id.editBarcode);
            countEdit = (ArbDBEditText) findViewById(R.id.editCount);
            // Default copy count is one label.
            countEdit.setText("1");
            printResolutionStickerEdit = (ArbDBEditText) findViewById(R.id.editPrintResolutionSticker);
            printersEdit = (PrintersEdit) findViewById(R.id.editPrinters);
            printersEdit.labelView = (TextView) findViewById(R.id.textPrinters);
            printersEdit.attach(this);
            // This default is replaced at the end of onCreate by the saved barcode printer GUID.
            printersEdit.setGUID(AppSettings.defaultPrinterGuid);
            // Price and barcode are filled only from the material and unit selections, not typed.
            priceEdit.setReadOnly();
            barcodeEdit.setReadOnly();
            super.gravityTextView(R.id.layoutCards);
            this.materialsEdit.setOnSetGuid(new AccountSelector.AccountGuidListener() {
                @Override
                public final void onSetGuid(AccountRecord record, String guid) {
                    String materialGuidNew = record.guid;
                    // Acts only when the material really changes; selectedIndex is reset so the
                    // spinner's next callback is not skipped as a repeat.
                    if (!materialGuid.equals(materialGuidNew)) {
                        materialGuid = materialGuidNew;
                        selectedIndex = -1;
                        try {
                            double price = ArbConvert.StrToDouble(materialsEdit.getAddition2());
                            priceEdit.setText(AppConfig.formatValue(price / (double) 1, true));
                            try {
                                unitAdapter = new UnitAdapter(BarcodePrinter.this, materialGuidNew, "Consumer", "00000000-0000-0000-0000-000000000000");
                                unitySpinner.setAdapter(unitAdapter);
                                int defaultIndex = unitAdapter.defaultIndex;
                                // Position 0 is left as the spinner's own initial selection; only
                                // a nonzero default is set explicitly.
                                if (defaultIndex != 0)
                                    unitySpinner.setSelection(defaultIndex);
                            } catch (Exception e) {
                                ArbGlobal.addError("Acc510", e);
                            }
                            if(unitAdapter != null) {
                                // A unit whose barcode equals the callback's guid argument then
                                // overrides the default; the first match wins.
                                for (int i = 0; i < unitAdapter.count; i++) {
                                    BillItem billItem = unitAdapter.items[i];
                                    if (billItem.barcode.equals(guid)) {
                                        unitySpinner.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc491", e);
                        }
                    }
                }
            });

            unitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public final void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    // Skips a repeat of the applied position, so reselecting the same unit does
                    // not rewrite the fields.
                    if (selectedIndex == pos)
                        return;
                    if (unitAdapter == null)
                        return;

                    selectedIndex = pos;
                    double newPrice;
                    // pos indexes the adapter's items directly, so the spinner rows and the items
                    // array share the same order.
                    BillItem billItem = unitAdapter.items[selectedIndex];

                    double priceD = billItem.price;
                    String barcode = billItem.barcode;
                    double conv = billItem.factor;
                    barcodeEdit.setText(barcode);
                    // A unit with a zero factor or zero price leaves the shown price
                    // as it was, though selectedIndex has already moved.
                    if (conv == 0 || priceD == 0)
                        return;

                    // the unit price is converted only when price conversion is enabled
                    if (AppSettings.isPriceConversion)
                        newPrice = AppContext.convertPrice(unitAdapter.materialGuid, priceD, unitAdapter.priceKind);
                    else {
                        newPrice = priceD;
                    }
                    // The rounded price replaces the one set from the material when the material
                    // was chosen.
                    newPrice = AppContext.roundPrice("00000000-0000-0000-0000-000000000000", newPrice / (double) 1);
                    priceEdit.setText(AppConfig.formatAmount(newPrice, false));
                    barcodeEdit.setText(barcode);
                }

                @Override
                public final void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Restores the printer last used for barcodes, replacing the default set earlier.
            printersEdit.setGUID(AppOptions.printerBarcodeGuid);
            // Shows the stored sticker resolution; printBarcodes saves it back only when edited.
            printResolutionStickerEdit.setQty(AppSettings.printResolutionSticker);
            ArbDbButton butPrint = (ArbDbButton) findViewById(R.id.butPrint);
            butPrint.setIcon(R.drawable.but_print);
            butPrint.setOnClickListener(new PrintClickListener());
            butPrint.setOnLongClickListener(new PrintLongClickListener());

        } catch (Exception e) {
            ArbGlobal.addError("Acc337", e);
        }
    }
}
