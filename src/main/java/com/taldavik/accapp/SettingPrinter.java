/*
 * Printer-settings screen: it moves the shared setting values into checkboxes, radio buttons,
 * numeric fields, spinners and printer pickers, then copies the user's choices back when saving.
 * onCreate follows a fixed order: it inflates the layout and binds every widget, fills the
 * spinners and printer pickers, then calls startSettingComponent to disable or hide controls by
 * demo state and app mode, and setSettingComponent to load the stored values.
 * writeSettingComponent is the reverse of setSettingComponent, field for field. The setting values
 * themselves are inherited and not declared in this class. clickPrintTest prints a sample bill on
 * the printer chosen for bills.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taldavik.acclib.LanguageSpinner;
import com.taldavik.acclib.PrintersEdit;
import com.taldavik.acclib.QrPrintSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/**
 * Each widget field below pairs with an inherited setting of almost the same name, such as
 * checkPrintUser with isPrintUser. A control added to this screen needs a line in onCreate,
 * setSettingComponent and writeSettingComponent, or its value will not load or will not save.
 */
public class SettingPrinter extends Setting {
    /**
     * These checkboxes map one-to-one onto inherited boolean settings. The misspelled names such
     * as checkPrintBarocdeMat match the layout ids and the setting fields, so they must stay as
     * they are.
     */
    private CheckBox checkPrintBoldFontBill, checkPrintBoldFontReport, checkPrintNotesBill, checkPrintUnityBill;
    private CheckBox checkPrintBarocdeMat, checkPrintShowCurrency, checkPrintCustInfo, checkPrintCustInfoQr,checkPrintBarcodeInvoice,checkPrintQrInvoiceOffline,checkTaxPrintQr,checkPrintReportIncidentally,checkPrintReportColor;
    private CheckBox checkPrintUser, checkPrintTaxDetails, checkShowCustomerOrdersPrint, checkFinalPriceMatPrint, checkLogoPrint,checkUseBranchNumber,checkGiftTaxtPrint,checkPrintBillServer,checkPrintOrdersServer,checkUsePrinterEpsonOld,checkUseDateSA,checkUseBranchNamePrint,checkPrintCustBranch,checkPrintLatinDefault;
    private CheckBox checkPrintTotalQty, checkPrintShowLatin, checkPrintShowLatinOrder, checkReportCenter;
    /**
     * Five mutually exclusive font choices. indexPrintFont 0 to 4 selects one of them.
     */
    private RadioButton radioPrintFont00, radioPrintFont01, radioPrintFont02, radioPrintFont03, radioPrintFont04;
    private CheckBox checkPrintPreview, checkSavePrint,checkUseTaxCardName,checkShowDiscExtraTable,checkPrintTotalDown,checkPrintBalanceCust;
    private CheckBox checkTestPrintersStartup,checkPrintTaxCust,checkPrintBalanceAcc,checkShowInfoReport,checkBorderBold, checkCompanyFontLargePrint,checkQRLargePrint;
    /**
     * Pickers that store a printer as a GUID, one each for bills, Latin bills, reports and orders.
     */
    private PrintersEdit editPrinterBillsDef,editPrinterLatinBillsDef, editPrinterReportsDef, editPrinterOrdersDef;
    /**
     * The font sizes and copy counts hold whole numbers. editNumReportPages and editRoundPrint
     * hold decimal quantities.
     */
    private ArbDBEditText editSizeFontPrintBill, editSizeFontPrintOrder, editSizeFontPrintReport, editCountPrint, editCountPrintOrder, editNumReportPages, editRoundPrint;
    private LanguageSpinner spinnerLanguagePrinter;
    private QrPrintSpinner spinnerQrPrint;


    // ***********************************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base Setting onCreate runs before this layout is inflated, so setup inherited from
        // Setting is in place before any widget here is bound.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_printer);

        // A failure anywhere in binding or loading, including in the two helpers called at the
        // end, lands in the single catch below.
        try {
            //ToolBar
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new menu_click());

            // The title opens the print-settings heading. A tap and a long press on it have
            // separate handlers.
            TextView t = (TextView) findViewById(R.id.textTitle);
            t.setText(R.string.print_setting);
            t.setOnClickListener(new clear_mes_click());
            t.setOnLongClickListener(new processor_click());

            // Language layout and colours are applied to the root layout_main before the controls
            // are filled.
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            // Spinner
            spinnerLanguagePrinter = (LanguageSpinner) findViewById(R.id.spinnerLanguagePrinter);
            // The spinner must be filled here, before setSettingComponent selects indexLangPrinter
            // in it. Selecting an index in an empty spinner would have nothing to select.
            spinnerLanguagePrinter.execute(this);

            spinnerQrPrint = (QrPrintSpinner) findViewById(R.id.spinnerQrPrint);
            // Filled now for the same reason, ahead of the indexPrintQrType selection.
            spinnerQrPrint.execute(this);

            //Radio
            radioPrintFont00 = (RadioButton) findViewById(R.id.radioPrintFont00);
            radioPrintFont01 = (RadioButton) findViewById(R.id.radioPrintFont01);
            radioPrintFont02 = (RadioButton) findViewById(R.id.radioPrintFont02);
            radioPrintFont03 = (RadioButton) findViewById(R.id.radioPrintFont03);
            radioPrintFont04 = (RadioButton) findViewById(R.id.radioPrintFont04);

            //checkBox
            checkReportCenter = (CheckBox) findViewById(R.id.checkReportCenter);
            checkPrintPreview = (CheckBox) findViewById(R.id.checkPrintPreview);
            checkSavePrint = (CheckBox) findViewById(R.id.checkSavePrint);

            checkPrintBoldFontBill = (CheckBox) findViewById(R.id.checkPrintBoldFontBill);
            checkPrintBoldFontReport = (CheckBox) findViewById(R.id.checkPrintBoldFontReport);
            checkPrintNotesBill = (CheckBox) findViewById(R.id.checkPrintNotesBill);
            checkPrintUnityBill = (CheckBox) findViewById(R.id.checkPrintUnityBill);
            checkPrintBarocdeMat = (CheckBox) findViewById(R.id.checkPrintBarocdeMat);
            checkPrintUser = (CheckBox) findViewById(R.id.checkPrintUser);
            checkPrintTotalQty = (CheckBox) findViewById(R.id.checkPrintTotalQty);
            checkPrintTaxDetails = (CheckBox) findViewById(R.id.checkPrintTaxDetails);
            checkPrintShowLatin = (CheckBox) findViewById(R.id.checkPrintShowLatin);
            checkPrintShowLatinOrder = (CheckBox) findViewById(R.id.checkPrintShowLatinOrder);
            checkPrintShowCurrency = (CheckBox) findViewById(R.id.checkPrintShowCurrency);
            checkPrintTotalDown = (CheckBox) findViewById(R.id.checkPrintTotalDown);
            checkPrintCustInfo = (CheckBox) findViewById(R.id.checkPrintCustInfo);
            checkPrintCustInfoQr= (CheckBox) findViewById(R.id.checkPrintCustInfoQr);
            checkTaxPrintQr=(CheckBox) findViewById(R.id.checkTaxPrintQr);
            checkPrintBarcodeInvoice= (CheckBox) findViewById(R.id.checkPrintBarcodeInvoice);
            checkPrintQrInvoiceOffline= (CheckBox) findViewById(R.id.checkPrintQrInvoiceOffline);
            checkPrintReportIncidentally= (CheckBox) findViewById(R.id.checkPrintReportIncidentally);
            checkPrintReportColor= (CheckBox) findViewById(R.id.checkPrintReportColor);
            checkTestPrintersStartup= (CheckBox) findViewById(R.id.checkTestPrintersStartup);
            checkPrintBalanceCust= (CheckBox) findViewById(R.id.checkPrintBalanceCust);
            checkPrintTaxCust= (CheckBox) findViewById(R.id.checkPrintTaxCust);
            checkPrintBalanceAcc= (CheckBox) findViewById(R.id.checkPrintBalanceAcc);
            checkFinalPriceMatPrint= (CheckBox) findViewById(R.id.checkFinalPriceMatPrint);
            checkLogoPrint= (CheckBox) findViewById(R.id.checkLogoPrint);
            checkUseBranchNumber= (CheckBox) findViewById(R.id.checkUseBranchNumber);
            checkGiftTaxtPrint= (CheckBox) findViewById(R.id.checkGiftTaxtPrint);
            checkUseTaxCardName= (CheckBox) findViewById(R.id.checkUseTaxCardName);
            checkShowDiscExtraTable= (CheckBox) findViewById(R.id.checkShowDiscExtraTable);
            checkUseDateSA= (CheckBox) findViewById(R.id.checkUseDateSA);
            checkUseBranchNamePrint= (CheckBox) findViewById(R.id.checkUseBranchNamePrint);
            checkPrintCustBranch= (CheckBox) findViewById(R.id.checkPrintCustBranch);
            checkPrintLatinDefault= (CheckBox) findViewById(R.id.checkPrintLatinDefault);
            checkShowCustomerOrdersPrint= (CheckBox) findViewById(R.id.checkShowCustomerOrdersPrint);
            checkPrintBillServer= (CheckBox) findViewById(R.id.checkPrintBillServer);
            checkUsePrinterEpsonOld= (CheckBox) findViewById(R.id.checkUsePrinterEpsonOld);
            checkCompanyFontLargePrint= (CheckBox) findViewById(R.id.checkCompanyFontLargePrint);
            checkQRLargePrint = (CheckBox) findViewById(R.id.checkQRLargePrint);
            checkPrintOrdersServer= (CheckBox) findViewById(R.id.checkPrintOrdersServer);
            checkShowInfoReport=(CheckBox) findViewById(R.id.checkShowInfoReport);
            checkBorderBold=(CheckBox) findViewById(R.id.checkBorderBold);

            //EditText
            editSizeFontPrintBill = (ArbDBEditText) findViewById(R.id.editSizeFontPrintBill);
            editSizeFontPrintOrder = (ArbDBEditText) findViewById(R.id.editSizeFontPrintOrder);
            editSizeFontPrintReport = (ArbDBEditText) findViewById(R.id.editSizeFontPrintReport);
            editCountPrint = (ArbDBEditText) findViewById(R.id.editCountPrint);
            editCountPrintOrder = (ArbDBEditText) findViewById(R.id.editCountPrintOrder);
            editNumReportPages = (ArbDBEditText) findViewById(R.id.editNumReportPages);
            editRoundPrint= (ArbDBEditText) findViewById(R.id.editRoundPrint);

            //Printers
            editPrinterBillsDef= (PrintersEdit) findViewById(R.id.editPrinterBillsDef);
            // Only the bills picker gets a companion label view, assigned before execute so the
            // picker has it while setting up.
            editPrinterBillsDef.textViewID = (TextView) findViewById(R.id.textPrinterBillsDef);
            // Each picker is executed before setSettingComponent passes it a stored GUID.
            editPrinterBillsDef.execute(this);

            editPrinterLatinBillsDef= (PrintersEdit) findViewById(R.id.editPrinterLatinBillsDef);
            editPrinterLatinBillsDef.execute(this);

            editPrinterReportsDef= (PrintersEdit) findViewById(R.id.editPrinterReportsDef);
            editPrinterReportsDef.execute(this);

            editPrinterOrdersDef= (PrintersEdit) findViewById(R.id.editPrinterOrdersDef);
            editPrinterOrdersDef.execute(this);


            // Order matters: visibility and enabled state are set first, then stored values are
            // loaded. Hidden or disabled controls still receive their values, so the save step
            // writes them back unchanged.
            startSettingComponent();
            setSettingComponent();

        } catch (Exception e) {
            // Errors are logged under code Acc330, the same code writeSettingComponent uses.
            // errorSettingClose is then called instead of leaving a partly bound screen open.
            Global.addError("Acc330", e);
            errorSettingClose();
        }

    } //onCreate

    // ***********************************************************************************************************
    private void startSettingComponent() {

        // In demo mode these options stay visible but cannot be toggled. They still show and save
        // their stored values. The print-test and font-size sections are hidden completely.
        if (ArbDbSecurity.isDemo()) {
            checkPrintBarocdeMat.setEnabled(false);
            checkTestPrintersStartup.setEnabled(false);
            checkPrintShowCurrency.setEnabled(false);
            checkPrintUser.setEnabled(false);
            checkPrintTotalQty.setEnabled(false);
            checkPrintShowLatin.setEnabled(false);
            checkPrintShowLatinOrder.setEnabled(false);
            checkPrintCustInfo.setEnabled(false);
            checkSavePrint.setEnabled(false);
            findViewById(R.id.layoutPrintTest).setVisibility(View.GONE);
            findViewById(R.id.radioSizeFontPrint).setVisibility(View.GONE);
            findViewById(R.id.layoutSystemFontPrint).setVisibility(View.GONE);

        }

        // Rounding is shown only in the Account, Business1, POS, SmartPos and Simplified modes. In
        // every other mode its section is hidden, though editRoundPrint is still loaded and read
        // back.
        if (!(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
        )) {
            findViewById(R.id.layoutRoundPrint).setVisibility(View.GONE);
        }

        // Waiter1, Catalogue and Delivery modes lose the report-related controls: the report
        // printer, report font size, page count, and the report checkboxes for colour, balance,
        // bold, centring and info. The final-price and logo options are hidden with them.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue ||
                ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
            findViewById(R.id.layoutPrinterReportsDef).setVisibility(View.GONE);
            findViewById(R.id.layoutSizeFontPrintReport).setVisibility(View.GONE);
            findViewById(R.id.layoutNumReportPages).setVisibility(View.GONE);
            checkPrintReportIncidentally.setVisibility(View.GONE);
            checkPrintReportColor.setVisibility(View.GONE);
            checkPrintBalanceAcc.setVisibility(View.GONE);
            checkPrintBoldFontReport.setVisibility(View.GONE);
            checkReportCenter.setVisibility(View.GONE);
            checkShowInfoReport.setVisibility(View.GONE);
            checkFinalPriceMatPrint.setVisibility(View.GONE);
            checkLogoPrint.setVisibility(View.GONE);
        }
        // Business1 hides the order printer and order printing controls together with the
        // unit-on-bill option. It is the only mode checked here that does so.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1) {
            findViewById(R.id.layoutPrinterOrdersDef).setVisibility(View.GONE);
            findViewById(R.id.layoutPrintOrder).setVisibility(View.GONE);
            checkPrintOrdersServer.setVisibility(View.GONE);
            checkPrintUnityBill.setVisibility(View.GONE);
        }

    }

    // ***********************************************************************************************************
    private void setSettingComponent() {

        // The stored indexes select spinner positions directly. writeSettingComponent reads them
        // back with getIndex, so the positions must keep their meaning.
        spinnerLanguagePrinter.setSelection(indexLangPrinter);
        spinnerQrPrint.setSelection(indexPrintQrType);

        // One comparison per radio button keeps exactly one checked for values 0 to 4. A value
        // such as 7 checks none, and saving then stores 0 through the else branch in
        // writeSettingComponent.
        radioPrintFont00.setChecked(indexPrintFont == 0);
        radioPrintFont01.setChecked(indexPrintFont == 1);
        radioPrintFont02.setChecked(indexPrintFont == 2);
        radioPrintFont03.setChecked(indexPrintFont == 3);
        radioPrintFont04.setChecked(indexPrintFont == 4);

        // This method has no try of its own. An exception here propagates to the catch in onCreate
        // and ends setup there.
        checkReportCenter.setChecked(isReportCenter);
        checkPrintPreview.setChecked(isPrintPreview);
        checkSavePrint.setChecked(isSavePrint);
        checkPrintBoldFontBill.setChecked(isPrintBoldFontBill);
        checkPrintBoldFontReport.setChecked(isPrintBoldFontReport);
        checkPrintNotesBill.setChecked(isPrintNotesBill);
        checkPrintUnityBill.setChecked(isPrintUnityBill);
        checkPrintBarocdeMat.setChecked(isPrintBarocdeMat);
        checkPrintUser.setChecked(isPrintUser);
        checkPrintTotalQty.setChecked(isPrintTotalQty);
        checkPrintTaxDetails.setChecked(isPrintTaxDetails);
        checkPrintShowLatin.setChecked(isPrintShowLatin);
        checkPrintShowLatinOrder.setChecked(isPrintShowLatinOrder);
        checkPrintShowCurrency.setChecked(isPrintShowCurrency);
        checkPrintTotalDown.setChecked(isPrintTotalDown);
        checkPrintCustInfo.setChecked(isPrintCustInfo);
        checkPrintCustInfoQr.setChecked(isPrintCustInfoQr);
        checkTaxPrintQr.setChecked(isTaxPrintQr);
        checkPrintBarcodeInvoice.setChecked(isPrintBarcodeInvoice);
        checkPrintQrInvoiceOffline.setChecked(isPrintQrInvoiceOffline);
        checkPrintReportIncidentally.setChecked(isPrintReportIncidentally);
        checkPrintReportColor.setChecked(isPrintReportColor);
        checkTestPrintersStartup.setChecked(isTestPrintersStartup);
        checkPrintBalanceCust.setChecked(isPrintBalanceCust);
        checkPrintTaxCust.setChecked(isPrintTaxCust);
        checkPrintBalanceAcc.setChecked(isPrintBalanceAcc);
        checkFinalPriceMatPrint.setChecked(isFinalPriceMatPrint);
        checkLogoPrint.setChecked(isLogoPrint);
        checkUseBranchNumber.setChecked(isUseBranchNumber);
        checkGiftTaxtPrint.setChecked(isGiftTaxtPrint);
        checkUseTaxCardName.setChecked(isUseTaxCardName);
        checkShowDiscExtraTable.setChecked(isShowDiscExtraTable);
        checkUseDateSA.setChecked(isUseDateSA);
        checkUseBranchNamePrint.setChecked(isUseBranchNamePrint);
        // Progress markers in the message log. They show how far loading got before any exception.
        Global.addMes("setSettingComponent: 10");
        checkShowInfoReport.setChecked(isShowInfoReport);
        checkBorderBold.setChecked(isBorderBold);
        checkPrintCustBranch.setChecked(isPrintCustBranch);
        checkPrintLatinDefault.setChecked(isPrintLatinDefault);
        checkShowCustomerOrdersPrint.setChecked(isShowCustomerOrdersPrint);
        Global.addMes("setSettingComponent: 11");
        checkCompanyFontLargePrint.setChecked(isCompanyFontLargePrint);
        checkQRLargePrint.setChecked(isQRLargePrint);
        checkUsePrinterEpsonOld.setChecked(isUsePrinterEpsonOld);
        checkPrintBillServer.setChecked(isPrintBillServer);
        checkPrintOrdersServer.setChecked(isPrintOrdersServer);


        // Font sizes use setInt. The copy counts are written as decimal text instead, but both
        // kinds are read back with getInt when saving.
        editSizeFontPrintBill.setInt(sizeFontPrintBill);
        editSizeFontPrintOrder.setInt(sizeFontPrintOrder);
        editSizeFontPrintReport.setInt(sizeFontPrintReport);
        editCountPrint.setText(Integer.toString(countPrintBill));
        editCountPrintOrder.setText(Integer.toString(countPrintOrder));
        // These two are quantities and may be fractional. They are read back with getDouble.
        editNumReportPages.setQty(numReportPages);
        editRoundPrint.setQty(roundPrint);

        // Each picker gets the stored printer GUID. Whatever getGUID returns on save replaces the
        // stored value.
        editPrinterBillsDef.setGUID(printerBillsDef);
        editPrinterLatinBillsDef.setGUID(printerLatinBillsDef);
        editPrinterReportsDef.setGUID(printerReportsDef);
        editPrinterOrdersDef.setGUID(printerOrdersDef);


    } //setSettingComponent

    // ***********************************************************************************************************
    //save
    @Override
    public void writeSettingComponent() {
        // The base class writes its own part first, then this screen's values overwrite the
        // matching fields.
        super.writeSettingComponent();

        // If reading a widget fails, the assignments after it do not run. Those settings keep
        // their previous values, and the error is logged under Acc330.
        try {
            // Every checkbox is copied back, including hidden or demo-disabled ones. Those still
            // hold the values set in setSettingComponent, so they pass through unchanged.
            isReportCenter = checkReportCenter.isChecked();
            isPrintPreview = checkPrintPreview.isChecked();
            isSavePrint = checkSavePrint.isChecked();
            isPrintBoldFontBill = checkPrintBoldFontBill.isChecked();
            isPrintBoldFontReport = checkPrintBoldFontReport.isChecked();
            isPrintNotesBill = checkPrintNotesBill.isChecked();
            isPrintUnityBill = checkPrintUnityBill.isChecked();
            isPrintBarocdeMat = checkPrintBarocdeMat.isChecked();
            isPrintUser = checkPrintUser.isChecked();
            isPrintTotalQty = checkPrintTotalQty.isChecked();
            isPrintTaxDetails = checkPrintTaxDetails.isChecked();
            isPrintShowLatin = checkPrintShowLatin.isChecked();
            isPrintShowLatinOrder = checkPrintShowLatinOrder.isChecked();
            isPrintShowCurrency = checkPrintShowCurrency.isChecked();
            isPrintTotalDown = checkPrintTotalDown.isChecked();
            isPrintCustInfo = checkPrintCustInfo.isChecked();
            isPrintCustInfoQr = checkPrintCustInfoQr.isChecked();
            isTaxPrintQr= checkTaxPrintQr.isChecked();
            isPrintBarcodeInvoice=checkPrintBarcodeInvoice.isChecked();
            isPrintQrInvoiceOffline=checkPrintQrInvoiceOffline.isChecked();
            isPrintReportIncidentally=checkPrintReportIncidentally.isChecked();
            isPrintReportColor=checkPrintReportColor.isChecked();
            isTestPrintersStartup=checkTestPrintersStartup.isChecked();
            isPrintBalanceCust=checkPrintBalanceCust.isChecked();
            isPrintTaxCust=checkPrintTaxCust.isChecked();
            isPrintBalanceAcc=checkPrintBalanceAcc.isChecked();
            isFinalPriceMatPrint=checkFinalPriceMatPrint.isChecked();
            isLogoPrint=checkLogoPrint.isChecked();
            isUseBranchNumber=checkUseBranchNumber.isChecked();
            isGiftTaxtPrint =checkGiftTaxtPrint.isChecked();
            isUseTaxCardName=checkUseTaxCardName.isChecked();
            isShowDiscExtraTable=checkShowDiscExtraTable.isChecked();
            isUseDateSA=checkUseDateSA.isChecked();
            isUseBranchNamePrint=checkUseBranchNamePrint.isChecked();
            isShowInfoReport=checkShowInfoReport.isChecked();
            isBorderBold=checkBorderBold.isChecked();
            isPrintBillServer=checkPrintBillServer.isChecked();
            isCompanyFontLargePrint=checkCompanyFontLargePrint.isChecked();
            isQRLargePrint=checkQRLargePrint.isChecked();
            isUsePrinterEpsonOld=checkUsePrinterEpsonOld.isChecked();
            isPrintCustBranch=checkPrintCustBranch.isChecked();
            isPrintLatinDefault=checkPrintLatinDefault.isChecked();
            isShowCustomerOrdersPrint=checkShowCustomerOrdersPrint.isChecked();
            isPrintOrdersServer=checkPrintOrdersServer.isChecked();

            sizeFontPrintBill = editSizeFontPrintBill.getInt();
            sizeFontPrintOrder = editSizeFontPrintOrder.getInt();
            sizeFontPrintReport = editSizeFontPrintReport.getInt();
            // A copy count of zero or less is forced to 1, so entering 0 or -3 saves 1 copy. The
            // same rule is applied to order copies on the next line.
            countPrintBill = editCountPrint.getInt();
            if (countPrintBill <= 0) countPrintBill = 1;
            countPrintOrder = editCountPrintOrder.getInt();
            if (countPrintOrder <= 0) countPrintOrder = 1;
            // Page count and rounding are saved as doubles with no range check, unlike the copy
            // counts.
            numReportPages = editNumReportPages.getDouble();
            roundPrint = editRoundPrint.getDouble();

            printerBillsDef= editPrinterBillsDef.getGUID();
            printerLatinBillsDef= editPrinterLatinBillsDef.getGUID();
            printerReportsDef= editPrinterReportsDef.getGUID();
            printerOrdersDef= editPrinterOrdersDef.getGUID();

            indexLangPrinter = spinnerLanguagePrinter.getIndex();
            indexPrintQrType = spinnerQrPrint.getIndex();

            // The first checked button from 01 to 04 wins. If none of those is checked, including
            // when 00 is the checked one, the index is 0.
            if (radioPrintFont01.isChecked()) indexPrintFont = 1;
            else if (radioPrintFont02.isChecked()) indexPrintFont = 2;
            else if (radioPrintFont03.isChecked()) indexPrintFont = 3;
            else if (radioPrintFont04.isChecked()) indexPrintFont = 4;
            else indexPrintFont = 0;


        } catch (Exception e) {
            Global.addError("Acc330", e);
        }

    }

    // ***********************************************************************************************************
    //print test
    public void clickPrintTest(View v) {
        // Failures during the test print are logged under code Acc403 and do not close the screen.
        try {
            // writeSetting2 runs before any printing, so it always comes ahead of the query and
            // the print call below.
            this.writeSetting2();

            // The sample bill is taken from the Pos table: the GUID of a row whose Number is below
            // 10.
            String GUIDDB = Global.con().getValueGuid("Pos", "GUID", "Number < 10");
            // The printer GUID comes straight from the bills picker as currently chosen, not from
            // the saved printerBillsDef. Preview follows the shared Setting.isPrintPreview flag.
            Global.printerGlobal.printBillNew2(this, GUIDDB, ArbDbPrinterGlobal.TypeBillPrint.POS, false,editPrinterBillsDef.getGUID(), false, Setting.isPrintPreview, 0, false);
        } catch (Exception e) {
            Global.addError("Acc403", e);
        }

    }

}
