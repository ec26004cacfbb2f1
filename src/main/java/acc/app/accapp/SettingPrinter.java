/*
 * Builds the printer settings screen, which moves print options between its widgets and the shared
 * settings. onCreate binds every widget, prepares the language, QR and printer pickers, and
 * previews the fonts. It then applies visibility rules before populateFields loads the stored
 * values into the widgets. saveSettings does the reverse and writes every widget back, clamping
 * the resolution and copy counts. The QR index and font radios use matching conversions in both
 * directions, so a change to one direction must be mirrored in the other. A separate confirm
 * dialog deletes the reports folder under the data folder to restore default report layouts.
 */
package acc.app.accapp;

import a.AppConstants;
import a.AppConfig;

import acc.app.acclib.LanguageSpinner;
import acc.app.acclib.PrintersEdit;
import acc.app.acclib.QrPrintSpinner;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.DatabaseConfig;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.DeviceUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingPrinter extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    public LanguageSpinner languagePrintSpinner;
    public LanguageSpinner languagePrintLatinSpinner;
    public QrPrintSpinner qrPrintSpinner;

    public RadioButton fontDefaultRadio;
    public RadioButton font1Radio;
    public RadioButton font2Radio;
    public RadioButton font3Radio;
    public RadioButton font4Radio;
    public CheckBox printBoldFontCheck;
    public CheckBox reportCenterCheck;
    public CheckBox savePrintCheck;
    public CheckBox printPreviewCheck;
    public CheckBox testPrintersStartupCheck;
    public CheckBox printBalanceCustCheck;
    public CheckBox printBalanceOfflineCheck;
    public CheckBox printBalanceAccCheck;
    public CheckBox useBranchNumberCheck;
    public CheckBox giftTaxPrintCheck;
    public CheckBox useBranchNamePrintCheck;
    public CheckBox useWhatsappBusinessCheck;
    public CheckBox printCustBranchCheck;
    public CheckBox usePrinterEpsonOldCheck;
    public CheckBox usePrinterSunmiOldCheck;
    public CheckBox showNameReportSendCheck;
    public CheckBox useLatinPrintAllCheck;

    public CheckBox taxPrintQrCheck;
    public CheckBox printImageA4Check;
    public CheckBox thermalLineDrawCheck;
    public CheckBox useMarginsPrintCheck;
    public CheckBox autoTextSizePrintCheck;

    public ArbDBEditText editPrintResolutionA4;
    public ArbDBEditText editPrintMaximumPages;
    public ArbDBEditText editCountPrint;
    public ArbDBEditText editCountPrintOrder;
    public ArbDBEditText editRoundPrint;
    public ArbDBEditText editResolutionFontPrint;

    public PrintersEdit editPrinterBillsDef;
    public PrintersEdit editPrinterLatinBillsDef;
    public PrintersEdit editPrinterReportsDef;
    public PrintersEdit editPrinterOrdersDef;

    /**
     * Binds and prepares all widgets, then calls updateVisibility and then populateFields; both
     * dereference the fields assigned here, so they must stay last. Any exception in setup is
     * logged and errorSettingClose is called, so a missing view id closes the screen instead of
     * leaving it half built.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_printer);
        try {
            ((ImageView) findViewById(R.id.imageMenu))
                    .setOnClickListener(new BaseActivity.MainMenuClickListener());
            TextView textTitle = findViewById(R.id.textTitle);
            textTitle.setText(R.string.print_setting);
            textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
            textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
            setLayoutColorAndLang();
            languagePrintSpinner  = findViewById(R.id.spinnerLanguagePrint);
            languagePrintSpinner.initLanguages(this, true);
            languagePrintLatinSpinner  = findViewById(R.id.spinnerLanguagePrintLatin);
            languagePrintLatinSpinner.initLanguages(this, false);


            // QR setup has its own try, so a failure in initItems is logged under its own code and
            // setup continues; populateFields still calls setSelection on this spinner later.
            qrPrintSpinner  = findViewById(R.id.spinnerQrPrint);
            try {
                qrPrintSpinner.initItems(this, null, AppConstants.qrPrintTypes);
            } catch (Exception e) {
                ArbGlobal.addError("Acc229", e);
            }
            printBoldFontCheck = findViewById(R.id.checkPrintBoldFont);
            fontDefaultRadio = findViewById(R.id.radioPrintFont00);
            font1Radio = findViewById(R.id.radioPrintFont01);
            font2Radio = findViewById(R.id.radioPrintFont02);
            font3Radio = findViewById(R.id.radioPrintFont03);
            font4Radio = findViewById(R.id.radioPrintFont04);
            reportCenterCheck = findViewById(R.id.checkReportCenter);

            printPreviewCheck = findViewById(R.id.checkPrintPreview);
            savePrintCheck = findViewById(R.id.checkSavePrint);
            testPrintersStartupCheck = findViewById(R.id.checkTestPrintersStartup);

            printBalanceCustCheck = findViewById(R.id.checkPrintBalanceCust);
            printBalanceOfflineCheck = findViewById(R.id.checkPrintBalanceOffline);
            printBalanceAccCheck = findViewById(R.id.checkPrintBalanceAcc);
            useBranchNumberCheck = findViewById(R.id.checkUseBranchNumber);
            giftTaxPrintCheck = findViewById(R.id.checkGiftTaxtPrint);
            useBranchNamePrintCheck = findViewById(R.id.checkUseBranchNamePrint);
            useWhatsappBusinessCheck = findViewById(R.id.checkUseWhatsappBusiness);
            taxPrintQrCheck = findViewById(R.id.checkTaxPrintQr);
            printImageA4Check = findViewById(R.id.checkPrintImageA4);
            thermalLineDrawCheck = findViewById(R.id.checkThermalLineDraw);
            useMarginsPrintCheck = findViewById(R.id.checkUseMarginsPrint);
            autoTextSizePrintCheck = findViewById(R.id.checkAutoTextSizePrint);
            printCustBranchCheck = findViewById(R.id.checkPrintCustBranch);

            usePrinterEpsonOldCheck = findViewById(R.id.checkUsePrinterEpsonOld);
            usePrinterSunmiOldCheck = findViewById(R.id.checkUsePrinterSunmiOld);
            showNameReportSendCheck = findViewById(R.id.checkShowNameReportSend);
            useLatinPrintAllCheck = findViewById(R.id.checkUseLatinPrintAll);

            editPrintResolutionA4 = findViewById(R.id.editPrintResolutionA4);
            editPrintMaximumPages = findViewById(R.id.editPrintMaximumPages);
            editCountPrint = findViewById(R.id.editCountPrint);
            editCountPrintOrder = findViewById(R.id.editCountPrintOrder);
            editRoundPrint = findViewById(R.id.editRoundPrint);

            editResolutionFontPrint = findViewById(R.id.editResolutionFontPrint);

            // Only the bills printer picker gets a labelText view, and it is attached before
            // initPrinters runs; the other three pickers are initialised without one.
            editPrinterBillsDef = findViewById(R.id.editPrinterBillsDef);
            editPrinterBillsDef.labelText = findViewById(R.id.textPrinterBillsDef);
            editPrinterBillsDef.initPrinters(this);

            editPrinterLatinBillsDef = findViewById(R.id.editPrinterLatinBillsDef);
            editPrinterLatinBillsDef.initPrinters(this);

            editPrinterReportsDef = findViewById(R.id.editPrinterReportsDef);
            editPrinterReportsDef.initPrinters(this);

            editPrinterOrdersDef = findViewById(R.id.editPrinterOrdersDef);
            editPrinterOrdersDef.initPrinters(this);


            // Each numbered radio is drawn in the font it selects, so the user sees a preview; the
            // Arabic or Latin set is chosen by the current app language, and the default radio
            // always uses the system typeface.
            if (AppContext.isArabic()) {
                fontDefaultRadio.setTypeface(Typeface.DEFAULT);
                font1Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_ar1));
                font2Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_ar2));
                font3Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_ar3));
                font4Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_ar4));
            } else {
                fontDefaultRadio.setTypeface(Typeface.DEFAULT);
                font1Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_en1));
                font2Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_en2));
                font3Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_en3));
                font4Radio.setTypeface(ResourcesCompat.getFont(this, R.font.print_en4));
            }


            updateVisibility();

            populateFields();
        } catch (Exception e) {
            ArbGlobal.addError("Acc330", e);
            errorSettingClose();
        }
    }

    /**
     * Shows a non-cancellable confirm dialog; only the OK button deletes the reports folder under
     * the data folder. The delete sits in its own try, so a failure there is logged as DB339 and
     * the success message below is still shown.
     */
    public void clickRedesignDefaultState(View v) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getLang(R.string.redesign_default_state));
            alert.setCancelable(false);
            alert.setPositiveButton(getLang(R.string.acc_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            try {
                                try {
                                    DbStringHelper.deleteFolder(DatabaseConfig.getDataFolder() + "reports");
                                } catch (Exception e) {
                                    ArbGlobal.addError("DB339", e);
                                }
                                showMes(R.string.mes_successfully_restored_default);
                            } catch (Exception e) {
                                ArbGlobal.addError("Acc403", e);
                            }
                        }
                    });
            alert.setNegativeButton(getLang(R.string.cancel),new CancelListener());
            alert.create().show();
        } catch (Exception e) {
            ArbGlobal.addError("Acc403", e);
        }

    }

    /**
     * Copies each widget's state into AppSettings and into the unqualified fields inherited from
     * BaseActivity, such as printPreview and countPrint. Everything runs in one try, so an
     * exception partway through leaves the earlier assignments applied and skips the rest.
     * Controls disabled by updateVisibility are still read here, so they write back whatever
     * populateFields loaded into them.
     */
    @Override
    public final void saveSettings() {
        try {
            //==============================CheckBox
            AppSettings.reportCenter = reportCenterCheck.isChecked();
            printPreview = printPreviewCheck.isChecked();
            savePrint = savePrintCheck.isChecked();
            testPrintersStartup = testPrintersStartupCheck.isChecked();
            printBalanceCust = printBalanceCustCheck.isChecked();
            printBalanceOffline = printBalanceOfflineCheck.isChecked();
            printBalanceAcc = printBalanceAccCheck.isChecked();
            useBranchNumber = useBranchNumberCheck.isChecked();
            giftTaxPrint = giftTaxPrintCheck.isChecked();
            AppSettings.useBranchNamePrint = useBranchNamePrintCheck.isChecked();
            AppSettings.useWhatsappBusiness = useWhatsappBusinessCheck.isChecked();
            usePrinterEpsonOld = usePrinterEpsonOldCheck.isChecked();
            usePrinterSunmiOld = usePrinterSunmiOldCheck.isChecked();
            showNameReportSend = showNameReportSendCheck.isChecked();
            AppSettings.useLatinPrintAll = useLatinPrintAllCheck.isChecked();
            AppSettings.printCustBranch = printCustBranchCheck.isChecked();

            AppSettings.printBoldFont = printBoldFontCheck.isChecked();
            AppSettings.printMaximumPages = editPrintMaximumPages.getInt();
            AppSettings.printResolutionA4 = editPrintResolutionA4.getDouble();
            // Only an upper bound is applied: 7.5 is stored as 5.0, while zero or negative values
            // pass through unchanged.
            if (AppSettings.printResolutionA4 > 5.0) {
                AppSettings.printResolutionA4 = 5.0;
            }
            countPrint = editCountPrint.getInt();
            // A copy count of zero or less becomes 1, so an empty or negative entry such as -2
            // still prints one copy. The same rule is applied to the order copy count below.
            if (countPrint <= 0) {
                countPrint = 1;
            }
            countPrintOrder = editCountPrintOrder.getInt();
            if (countPrintOrder <= 0) {
                countPrintOrder = 1;
            }
            AppSettings.roundPrint = editRoundPrint.getDouble();
            AppSettings.resolutionFontPrint = editResolutionFontPrint.getDouble();

            taxPrintQr = taxPrintQrCheck.isChecked();
            AppSettings.printImageA4 = printImageA4Check.isChecked();
            AppSettings.useMarginsPrint = useMarginsPrintCheck.isChecked();
            AppSettings.thermalLineDraw = thermalLineDrawCheck.isChecked();
            AppSettings.autoTextSizePrint = autoTextSizePrintCheck.isChecked();
            AppSettings.printerBillsDefGUID = editPrinterBillsDef.getGUID();
            AppSettings.printerLatinBillsDefGUID = editPrinterLatinBillsDef.getGUID();
            AppSettings.printerReportsDefGUID = editPrinterReportsDef.getGUID();
            AppSettings.printerOrdersDefGUID = editPrinterOrdersDef.getGUID();
            AppSettings.languagePrint = languagePrintSpinner.getNumber();
            AppSettings.languagePrintLatin = languagePrintLatinSpinner.getNumber();
            // The QR setting is stored as the spinner index, except that position 3 is stored as 4.
            int qrIndex = qrPrintSpinner.getIndex();
            if (qrIndex == 3) {
                qrIndex = 4;
            }
            AppSettings.qrPrint = qrIndex;
            // The first checked radio wins, testing 1 through 4 in order; when none of them is
            // checked, including the case where only the default radio is, the font is stored as
            // 0.
            if (font1Radio.isChecked()) {
                AppSettings.printFont = 1;
            } else if (font2Radio.isChecked()) {
                AppSettings.printFont = 2;
            } else if (font3Radio.isChecked()) {
                AppSettings.printFont = 3;
            } else if (font4Radio.isChecked()) {
                AppSettings.printFont = 4;
            } else {
                AppSettings.printFont = 0;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc330", e);
        }
    }

    /**
     * Loads stored settings into the widgets, mirroring saveSettings field for field. A font value
     * outside 0 to 4 leaves every font radio unchecked, and the next save then stores it as 0.
     */
    public final void populateFields() {
        //============================LanguageSpinner
        languagePrintSpinner.setNumber(AppSettings.languagePrint);
        languagePrintLatinSpinner.setNumber(AppSettings.languagePrintLatin);
        //============================QrPrintSpinner
        // a stored value of 4 is shown at spinner position 3
        int qrPrintIndex = AppSettings.qrPrint;
        // The reverse of the mapping in saveSettings: a stored 4 is shown at spinner position 3,
        // and all other values are used directly as the position.
        if (qrPrintIndex == 4) {
            qrPrintIndex = 3;
        }
        qrPrintSpinner.setSelection(qrPrintIndex);
        //============================RadioButton
        fontDefaultRadio.setChecked(AppSettings.printFont == 0);
        font1Radio.setChecked(AppSettings.printFont == 1);
        font2Radio.setChecked(AppSettings.printFont == 2);
        font3Radio.setChecked(AppSettings.printFont == 3);
        font4Radio.setChecked(AppSettings.printFont == 4);
        //==============================CheckBox
        reportCenterCheck.setChecked(AppSettings.reportCenter);
        printPreviewCheck.setChecked(printPreview);
        savePrintCheck.setChecked(savePrint);
        testPrintersStartupCheck.setChecked(testPrintersStartup);
        printBalanceCustCheck.setChecked(printBalanceCust);
        printBalanceOfflineCheck.setChecked(printBalanceOffline);
        printBoldFontCheck.setChecked(AppSettings.printBoldFont);
        printBalanceAccCheck.setChecked(printBalanceAcc);
        useBranchNumberCheck.setChecked(useBranchNumber);
        giftTaxPrintCheck.setChecked(giftTaxPrint);
        useBranchNamePrintCheck.setChecked(AppSettings.useBranchNamePrint);
        useWhatsappBusinessCheck.setChecked(AppSettings.useWhatsappBusiness);
        printCustBranchCheck.setChecked(AppSettings.printCustBranch);

        usePrinterEpsonOldCheck.setChecked(usePrinterEpsonOld);
        usePrinterSunmiOldCheck.setChecked(usePrinterSunmiOld);
        showNameReportSendCheck.setChecked(showNameReportSend);
        useLatinPrintAllCheck.setChecked(AppSettings.useLatinPrintAll);
        //============================EditText

        editPrintResolutionA4.setDouble2(AppSettings.printResolutionA4);
        editPrintMaximumPages.setInt(AppSettings.printMaximumPages);
        editCountPrint.setInt(countPrint);
        editCountPrintOrder.setInt(countPrintOrder);
        editRoundPrint.setQty(AppSettings.roundPrint);
        editResolutionFontPrint.setQty(AppSettings.resolutionFontPrint);

        taxPrintQrCheck.setChecked(taxPrintQr);
        printImageA4Check.setChecked(AppSettings.printImageA4);
        thermalLineDrawCheck.setChecked(AppSettings.thermalLineDraw);
        useMarginsPrintCheck.setChecked(AppSettings.useMarginsPrint);
        autoTextSizePrintCheck.setChecked(AppSettings.autoTextSizePrint);
        editPrinterBillsDef.setGUID(AppSettings.printerBillsDefGUID);
        editPrinterLatinBillsDef.setGUID(AppSettings.printerLatinBillsDefGUID);
        editPrinterReportsDef.setGUID(AppSettings.printerReportsDefGUID);
        editPrinterOrdersDef.setGUID(AppSettings.printerOrdersDefGUID);
    }

    /**
     * Hides or disables controls based on AppConfig.appType, AppConfig.fullVersion and the device
     * type. Hidden or disabled controls keep their values, so saveSettings still writes them back
     * unchanged.
     */
    public final void updateVisibility() {
        // For app types 2, 3 and 5 the QR section, the report printer picker, the account balance
        // option and the centred report option are hidden.
        if (AppConfig.appType == 2
                || AppConfig.appType == 5
                || AppConfig.appType == 3) {
            findViewById(R.id.layoutQrPrint).setVisibility(View.GONE);
            findViewById(R.id.layoutPrinterReportsDef).setVisibility(View.GONE);
            printBalanceAccCheck.setVisibility(View.GONE);
            reportCenterCheck.setVisibility(View.GONE);
        }
        // App type 12 hides both the order printer picker and the order print section; app type 7
        // below hides only the order printer picker.
        if (AppConfig.appType == 12) {
            findViewById(R.id.layoutPrinterOrdersDef).setVisibility(View.GONE);
            findViewById(R.id.layoutPrintOrder).setVisibility(View.GONE);
        }
        if (AppConfig.appType == 7) {
            findViewById(R.id.layoutPrinterOrdersDef).setVisibility(View.GONE);
        }
        // Without the full version, the QR type, save-print and both print language controls stay
        // visible but cannot be changed.
        if (!AppConfig.fullVersion) {
            qrPrintSpinner.setEnabled(false);
            savePrintCheck.setEnabled(false);
            languagePrintSpinner.setEnabled(false);
            languagePrintLatinSpinner.setEnabled(false);
            qrPrintSpinner.setEnabled(false);
        }
        // Print preview is locked only when both conditions hold: a POS device and app type 12.
        if (DeviceUtil.isPosDevice()) {
            if(AppConfig.appType == 12){
                printPreviewCheck.setEnabled(false);
            }
        }
    }
}
