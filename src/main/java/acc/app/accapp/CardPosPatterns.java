/*
 * Edits one row of the PosPatterns table through a card screen. startSetting finds and prepares
 * every widget, loadFields copies a cursor row into them by column name, and bindFields writes
 * them back as statement parameters by position. addFields declares the column list, and
 * bindFields must bind values in exactly that order, because the shown code pairs names and
 * parameters only by sequence. Two color buttons keep a stored value and a displayed background in
 * step through applyColor1 and applyColor2, which are fed by picker dialogs. onRecordLoaded locks
 * the currency spinner once any Pos row references the loaded pattern, and validateFields requires
 * a bills pattern and a store.
 */
package acc.app.accapp;

import common.ParamBinder;
import common.AppConstants;

import acc.app.acclib.BillsPatternsEdit;
import acc.app.acclib.CurrencySpinner;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.GroupsEdit;
import acc.app.acclib.PaymentSpinner;
import acc.app.acclib.PosPatternsEdit;
import acc.app.acclib.PosTypeMergeSpinner;
import acc.app.acclib.PosTypeSpinner;
import acc.app.acclib.PriceSpinner;
import acc.app.acclib.PrintersEdit;
import acc.app.acclib.StateBillSpinner;
import acc.app.acclib.StoresEdit;
import acc.app.acclib.TaxesEdit;
import acc.app.acclib.TypeBillSpinner;
import acc.app.acclib.UnitySpinner;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.SqlFormat;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.AppSettings;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbColorPickerDialog;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

/**
 * Overrides the BaseCardActivity hooks. initLayout sets the layout and then calls startSetting, so
 * every widget field below stays null until that has run.
 */
public class CardPosPatterns extends BaseCardActivity {
    /**
     * Widget references assigned in startSetting. Each one holds one column declared in addFields,
     * is written by bindFields and is restored by loadFields.
     */
    public CustomersEdit defCustomer;
    public StoresEdit stores;
    public GroupsEdit defGroups;
    public PosTypeSpinner posType;
    public PosTypeMergeSpinner posTypeMerge;
    public PriceSpinner defPrice0;
    public PriceSpinner defPrice1;
    public PriceSpinner defPrice2;
    public PriceSpinner defPrice3;
    public PaymentSpinner payType;
    public PaymentSpinner payCust;
    public StateBillSpinner stateBill;
    public StateBillSpinner stateExternal;
    public TypeBillSpinner typeBill;
    public TypeBillSpinner typeBillHost;
    public UnitySpinner defUnit;
    public BillsPatternsEdit billsPatterns;
    public PosPatternsEdit posReturn;
    public ArbDBEditText defExtra;
    public ArbDBEditText defDisc;
    public ArbDBEditText defTax;
    public ArbDBEditText printInfo;
    public TaxesEdit internalVat;
    /**
     * Each checkbox holds one Is... column as a boolean. Several column names differ from these
     * field names; addFields has the exact spelling.
     */
    public CheckBox tableUsed;
    public CheckBox showNumberRegister;
    public CheckBox mandatoryNumberRegister;
    public CheckBox allowRepeatNumberRegister;
    public CheckBox validationNumberRegister;
    public CheckBox printOrdersAuto;
    public CheckBox useQuickPrice;
    public CheckBox showUserOnlyBills;
    public CheckBox showHangingBills;
    public CheckBox showClosedBills;
    public CheckBox closeAfterPrint;
    public CheckBox showPrint;
    public CheckBox showGroupMaster;
    public CheckBox table;
    public CheckBox showTable;
    public CheckBox mandatoryDeliver;
    public CheckBox showHost;
    public CheckBox showType;
    public CheckBox showStateBill;
    public CheckBox showPayType;
    public CheckBox showDelivery;
    public CheckBox showSearch;
    public CheckBox showBarcode;
    public CheckBox showOrder;
    public CheckBox showDate;
    public CheckBox showLocation;
    public CheckBox showState;
    public CheckBox showGift;
    public CheckBox allowCancel;
    public CheckBox deleteFinal;
    public CheckBox butDelivery;
    public CheckBox newAfterOrder;
    public CheckBox showMerge;
    public CheckBox unity;
    public CheckBox vat;
    public CheckBox vatRate;
    public CheckBox calVat;
    public CheckBox readOnlyVat;
    public CheckBox fieldBonusQty;
    public CheckBox extraValue;
    public CheckBox extraRate;
    public CheckBox discValue;
    public CheckBox discRate;
    public CheckBox useExtraRatio;
    public CheckBox useTaxRatio;
    public CheckBox useDiscRatio;
    public CheckBox showDiscTable;
    public CheckBox showExtraTable;
    public CheckBox showDisc;
    public CheckBox showTax;
    public CheckBox showVat;
    public CheckBox showExtra;
    public CheckBox showPayFirstCash;
    public CheckBox showPayFirstBank;
    public CheckBox showEditor;
    public CheckBox changePrice;
    public CheckBox barcode;
    public CheckBox address;
    public CheckBox notes;
    /**
     * Buttons whose background previews the two colors; they also open the pickers.
     */
    public Button color1Button;
    public Button color2Button;
    /**
     * Held in the form returned by AppContext.toColorValue, which is what bindFields saves. The
     * 0xFFFFFF initial value lasts only until startSetting calls applyColor1 and applyColor2 with
     * Color.WHITE.
     */
    public int color1Value = 0xFFFFFF;
    public int color2Value = 0xFFFFFF;
    /**
     * printers and currency are declared last here, but bindFields binds them sixth and seventh,
     * right after defGroups.
     */
    public PrintersEdit printers;
    public CurrencySpinner currency;

    /**
     * Starts with pos as the last used index and returns the last index it bound, so the caller
     * can continue from there. Traced with pos = 0 on entry: the GUIDs and spinner indexes take 1
     * to 20, defExtra 21, printInfo 24, internalVat 25, the checkboxes 26 to 84, Color1 85 and
     * Color2 86. That final 86 is returned, and it matches the 86 columns addFields declares.
     */
    @Override
    public final int bindFields(ArbDbStatement stmd, int pos) throws SQLException {
        // Seven GUIDs are followed by thirteen spinner indexes. Each is pre-incremented, so in
        // this block pos always names the last index bound.
        stmd.bindGuid(++pos, defCustomer.getGUID());
        stmd.bindGuid(++pos, billsPatterns.getGUID());
        stmd.bindGuid(++pos, posReturn.getGUID());
        stmd.bindGuid(++pos, stores.getGUID());
        stmd.bindGuid(++pos, defGroups.getGUID());
        stmd.bindGuid(++pos, printers.getGUID());
        stmd.bindGuid(++pos, currency.getGUID());
        stmd.bindInt(++pos, posType.getIndex());
        stmd.bindInt(++pos, posTypeMerge.getIndex());
        stmd.bindInt(++pos, payType.getIndex());
        stmd.bindInt(++pos, payCust.getIndex());
        stmd.bindInt(++pos, typeBill.getIndex());
        stmd.bindInt(++pos, typeBillHost.getIndex());
        stmd.bindInt(++pos, stateBill.getIndex());
        stmd.bindInt(++pos, stateExternal.getIndex());
        stmd.bindInt(++pos, defPrice0.getIndex());
        stmd.bindInt(++pos, defPrice1.getIndex());
        stmd.bindInt(++pos, defPrice2.getIndex());
        stmd.bindInt(++pos, defPrice3.getIndex());
        stmd.bindInt(++pos, defUnit.getIndex());
        // Switches conventions. After defUnit, pos is the last index used, but the helpers expect
        // the next free slot, so pos is advanced once here. Without this step defExtra would
        // overwrite defUnit's parameter.
        pos++;
        // the binder helpers take the next free index and return the one after it
        pos = ParamBinder.bindPrice(defExtra, stmd, pos, pos, 1);
        pos = ParamBinder.bindPrice(defDisc, stmd, pos, pos, 1);
        pos = ParamBinder.bindPrice(defTax, stmd, pos, pos, 1);
        pos = ParamBinder.bindStr(printInfo, stmd, pos, pos, 1);
        // Bound at the current free slot, then post-incremented so pos is again the next free
        // index for the boolean helpers.
        stmd.bindGuid(pos++, internalVat.getGUID());
        // Fifty-nine checkboxes follow in the same order as the Is... columns in addFields. Adding
        // or moving one here without the matching change there shifts every later value into the
        // wrong column.
        pos = ParamBinder.bindBool(tableUsed, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showNumberRegister, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(mandatoryNumberRegister, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(allowRepeatNumberRegister, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(validationNumberRegister, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(printOrdersAuto, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(useQuickPrice, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showUserOnlyBills, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showHangingBills, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showClosedBills, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(closeAfterPrint, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showPrint, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showGroupMaster, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(table, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showTable, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(mandatoryDeliver, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showHost, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showType, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showStateBill, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showPayType, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showDelivery, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showSearch, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showBarcode, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showOrder, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showDate, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showLocation, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showState, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showGift, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(allowCancel, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(deleteFinal, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(butDelivery, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(newAfterOrder, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showMerge, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(unity, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(vat, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(vatRate, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(calVat, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(readOnlyVat, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(fieldBonusQty, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(extraValue, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(extraRate, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(discValue, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(discRate, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(useExtraRatio, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(useTaxRatio, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(useDiscRatio, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showDiscTable, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showExtraTable, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showDisc, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showTax, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showVat, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showExtra, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showPayFirstCash, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showPayFirstBank, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(showEditor, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(changePrice, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(barcode, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(address, stmd, pos, pos, 1);
        pos = ParamBinder.bindBool(notes, stmd, pos, pos, 1);
        // pos is the next free index at this point, so color1 takes it directly and color2 the one
        // after. Returning pos then gives the last index used, the same convention the method
        // started with.
        stmd.bindInt(pos, color1Value);
        stmd.bindInt(++pos, color2Value);
        return pos;
    }

    /**
     * Declares 84 plain columns, four per line, and then the two color columns, in the order
     * bindFields binds them. Some names differ from their widgets: showHangingBills is
     * IsShowHoldBills, showClosedBills is IsShowCloseBills, showPayFirstCash is IsShowPayFirst,
     * and the register columns are spelled Regester.
     */
    @Override
    public final void addFields() {
        ParamBinder.addColumns(this, "DefCustGUID", "BillsPatternsGUID", "PosReturnGUID", "StoreGUID");
        ParamBinder.addColumns(this, "DefGroupGUID", "PrinterGUID", "DefCurrencyGUID", "Type");
        ParamBinder.addColumns(this, "TypeMerge", "DefPayType", "DefPayCust", "DefTypeBill");
        ParamBinder.addColumns(this, "DefTypeBillHost", "DefStateBill", "DefStateExternal", "DefPrice0");
        ParamBinder.addColumns(this, "DefPrice1", "DefPrice2", "DefPrice3", "DefUnit");
        ParamBinder.addColumns(this, "DefExtra", "DefDisc", "DefTax", "PrintInfo");
        ParamBinder.addColumns(this, "InternalVatGUID", "IsTableUsed", "IsShowNumberRegester", "IsMandatoryNumberRegester");
        ParamBinder.addColumns(this, "IsAllowRepeatNumberRegester", "IsValidationNumberRegester", "IsPrintOrdersAuto", "IsUseQuickPrice");
        ParamBinder.addColumns(this, "IsShowUserOnlyBills", "IsShowHoldBills", "IsShowCloseBills", "IsCloseAfterPrint");
        ParamBinder.addColumns(this, "IsShowPrint", "IsShowGroupMaster", "IsTable", "IsShowTable");
        ParamBinder.addColumns(this, "IsMandatoryDeliver", "IsShowHost", "IsShowType", "IsShowStateBill");
        ParamBinder.addColumns(this, "IsShowPayType", "IsShowDelivery", "IsShowSearch", "IsShowBarcode");
        ParamBinder.addColumns(this, "IsShowOrder", "IsShowDate", "IsShowLocation", "IsShowState");
        ParamBinder.addColumns(this, "IsShowGift", "IsAllowCancel", "IsDeleteFinal", "IsButDelivery");
        ParamBinder.addColumns(this, "IsNewAfterOrder", "IsShowMerge", "IsUnity", "IsVAT");
        ParamBinder.addColumns(this, "IsVATRate", "IsCalVAT", "IsReadOnlyVAT", "IsFieldBonusQty");
        ParamBinder.addColumns(this, "IsExtraValue", "IsExtraRate", "IsDiscValue", "IsDiscRate");
        ParamBinder.addColumns(this, "IsUseExtraRatio", "IsUseTaxRatio", "IsUseDiscRatio", "IsShowDiscTable");
        ParamBinder.addColumns(this, "IsShowExtraTable", "IsShowDisc", "IsShowTax", "IsShowVAT");
        ParamBinder.addColumns(this, "IsShowExtra", "IsShowPayFirst", "IsShowPayFirstBank", "IsShowEditor");
        ParamBinder.addColumns(this, "IsChangePrice", "IsBarcode", "IsAddress", "IsNotes");
        // The colors go through addColorField rather than addColumns. They are the last two
        // parameters in bindFields, bound as plain ints.
        addColorField("Color1");
        addColorField("Color2");
    }

    /**
     * Runs from initLayout after setContentView, so each findViewById resolves against
     * card_pospatterns. Every widget field must be assigned before super.startSetting at the end,
     * because loadFields and bindFields read all of them.
     */
    @Override
    public final void startSetting() {
        String msg = getLang(R.string.pos_patterns);
        TextView tv = (TextView) findViewById(R.id.textTitle);
        tv.setText(msg);
        // The Pos table's PosPatternsGUID column registered here is the same column that
        // onRecordLoaded counts to decide whether the currency may still change.
        tableName = "PosPatterns";
        addReferenceTable("Pos", "PosPatternsGUID");
        setCardKey("bills_patterns", false, false);
        isExtendedCard = true;
        defCustomer = (CustomersEdit) findViewById(R.id.editDefCustGUID);
        defCustomer.initCustomers(this);
        stores = (StoresEdit) findViewById(R.id.editStores);
        stores.init(this);
        defGroups = (GroupsEdit) findViewById(R.id.editGroupsDef);
        defGroups.initGroups(this, false);
        posType = (PosTypeSpinner) findViewById(R.id.spinnerPosType);
        // A failure filling either POS type spinner is logged under the same code, Acc229, and
        // setup carries on with the next widget.
        try {
            posType.setupItems(this, null, AppConstants.posTypes);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc229", ex);
        }
        posTypeMerge = (PosTypeMergeSpinner) findViewById(R.id.spinnerPosTypeMerge);
        try {
            posTypeMerge.setupItems(this, null, AppConstants.posTypeMerges);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc229", ex);
        }
        // payType and payCust receive the same four payment options from AppSettings, so their
        // stored indexes refer to the same list.
        payType = (PaymentSpinner) findViewById(R.id.spinnerPayType);
        payType.setupPayments(this, AppSettings.payCash, AppSettings.payCredit, AppSettings.payBank, AppSettings.payCard);
        payCust = (PaymentSpinner) findViewById(R.id.spinnerPayCust);
        payCust.setupPayments(this, AppSettings.payCash, AppSettings.payCredit, AppSettings.payBank, AppSettings.payCard);

        // All four default price spinners use the same setupPrices call. Their getIndex values are
        // bound as DefPrice0 to DefPrice3.
        defPrice0 = (PriceSpinner) findViewById(R.id.spinnerDefPrice0);
        defPrice0.setupPrices(this, false);
        defPrice1 = (PriceSpinner) findViewById(R.id.spinnerDefPrice1);
        defPrice1.setupPrices(this, false);
        defPrice2 = (PriceSpinner) findViewById(R.id.spinnerDefPrice2);
        defPrice2.setupPrices(this, false);
        defPrice3 = (PriceSpinner) findViewById(R.id.spinnerDefPrice3);
        defPrice3.setupPrices(this, false);

        defUnit = (UnitySpinner) findViewById(R.id.spinnerDefUnit);
        defUnit.setupUnits(this);

        typeBill = (TypeBillSpinner) findViewById(R.id.spinnerTypeBill);
        typeBill.setupTypes(this, false);
        typeBillHost = (TypeBillSpinner) findViewById(R.id.spinnerTypeBillHost);
        typeBillHost.setupTypes(this, false);
        stateBill = (StateBillSpinner) findViewById(R.id.spinnerStateBill);
        stateBill.setupStates(this, false);
        // Unlike stateBill, this spinner is set up with true as the second argument, so the two
        // lists may differ and their indexes should not be treated as interchangeable.
        stateExternal = (StateBillSpinner) findViewById(R.id.spinnerStateExternal);
        stateExternal.setupStates(this, true);
        billsPatterns = (BillsPatternsEdit) findViewById(R.id.editBillsPatterns);
        billsPatterns.init(this);
        posReturn = (PosPatternsEdit) findViewById(R.id.editPosReturn);
        posReturn.init(this);
        // posReturn is given this clause, so it is limited to patterns with IsView = 1 and
        // TypeMerge = 1.
        posReturn.filterWhere = "IsView = 1 and TypeMerge = 1";
        defExtra = (ArbDBEditText) findViewById(R.id.editDefExtra);
        defDisc = (ArbDBEditText) findViewById(R.id.editDefDisc);
        defTax = (ArbDBEditText) findViewById(R.id.editDefTax);
        printInfo = (ArbDBEditText) findViewById(R.id.editPrintInfo);
        internalVat = (TaxesEdit) findViewById(R.id.editInternalVatGUID);
        internalVat.captionView = (TextView) findViewById(R.id.textInternalVatGUID);
        internalVat.init(this);
        printers = (PrintersEdit) findViewById(R.id.editPrinters);
        printers.captionView = (TextView) findViewById(R.id.textPrinters);
        printers.init(this);
        currency = (CurrencySpinner) findViewById(R.id.spinnerCurrency);
        currency.setupCurrencies(this, false, false);

        // The lookup order here differs from the binding order in bindFields. Only the field each
        // view is assigned to matters, not the sequence of these lines.
        tableUsed = (CheckBox) findViewById(R.id.checkTableUsed);
        showNumberRegister = (CheckBox) findViewById(R.id.checkShowNumberRegester);
        mandatoryNumberRegister = (CheckBox) findViewById(R.id.checkMandatoryNumberRegester);
        allowRepeatNumberRegister = (CheckBox) findViewById(R.id.checkAllowRepeatNumberRegester);
        validationNumberRegister = (CheckBox) findViewById(R.id.checkValidationNumberRegester);
        printOrdersAuto = (CheckBox) findViewById(R.id.checkPrintOrdersAuto);
        useQuickPrice = (CheckBox) findViewById(R.id.checkUseQuickPrice);
        showUserOnlyBills = (CheckBox) findViewById(R.id.checkShowUserOnlyBills);
        showHangingBills = (CheckBox) findViewById(R.id.checkShowHangingBills);
        showClosedBills = (CheckBox) findViewById(R.id.checkShowClosedBills);
        closeAfterPrint = (CheckBox) findViewById(R.id.checkCloseAfterPrint);
        showPrint = (CheckBox) findViewById(R.id.checkShowPrint);
        showGroupMaster = (CheckBox) findViewById(R.id.checkShowGroupMaster);
        table = (CheckBox) findViewById(R.id.checkTable);
        showTable = (CheckBox) findViewById(R.id.checkShowTable);
        mandatoryDeliver = (CheckBox) findViewById(R.id.checkMandatoryDeliver);
        showHost = (CheckBox) findViewById(R.id.checkShowHost);
        showType = (CheckBox) findViewById(R.id.checkShowType);
        showStateBill = (CheckBox) findViewById(R.id.checkShowStateBill);
        showPayType = (CheckBox) findViewById(R.id.checkShowPayType);
        showDelivery = (CheckBox) findViewById(R.id.checkShowDelivery);
        showSearch = (CheckBox) findViewById(R.id.checkShowSearch);
        showBarcode = (CheckBox) findViewById(R.id.checkShowBarcode);
        unity = (CheckBox) findViewById(R.id.checkUnity);
        vat = (CheckBox) findViewById(R.id.checkVAT);
        vatRate = (CheckBox) findViewById(R.id.checkVATRate);
        calVat = (CheckBox) findViewById(R.id.checkCalVAT);
        readOnlyVat = (CheckBox) findViewById(R.id.checkReadOnlyVAT);
        changePrice = (CheckBox) findViewById(R.id.checkChangePrice);
        barcode = (CheckBox) findViewById(R.id.checkBarcode);
        address = (CheckBox) findViewById(R.id.checkAddress);
        notes = (CheckBox) findViewById(R.id.checkNotes);
        showOrder = (CheckBox) findViewById(R.id.checkShowOrder);
        showDate = (CheckBox) findViewById(R.id.checkShowDate);
        showLocation = (CheckBox) findViewById(R.id.checkShowLocation);
        showState = (CheckBox) findViewById(R.id.checkShowState);
        showGift = (CheckBox) findViewById(R.id.checkShowGift);
        allowCancel = (CheckBox) findViewById(R.id.checkAllowCancel);
        deleteFinal = (CheckBox) findViewById(R.id.checkDeleteFinal);
        butDelivery = (CheckBox) findViewById(R.id.checkButDelivery);
        newAfterOrder = (CheckBox) findViewById(R.id.checkNewAfterOrder);
        showMerge = (CheckBox) findViewById(R.id.checkShowMerge);
        fieldBonusQty = (CheckBox) findViewById(R.id.checkFieldBonusQty);
        extraValue = (CheckBox) findViewById(R.id.checkExtraValue);
        extraRate = (CheckBox) findViewById(R.id.checkExtraRate);
        discValue = (CheckBox) findViewById(R.id.checkDiscValue);
        discRate = (CheckBox) findViewById(R.id.checkDiscRate);
        useExtraRatio = (CheckBox) findViewById(R.id.checkUseExtraRatio);
        useTaxRatio = (CheckBox) findViewById(R.id.checkUseTaxRatio);
        useDiscRatio = (CheckBox) findViewById(R.id.checkUseDiscRatio);
        showDiscTable = (CheckBox) findViewById(R.id.checkShowDiscTable);
        showExtraTable = (CheckBox) findViewById(R.id.checkShowExtraTable);
        showDisc = (CheckBox) findViewById(R.id.checkShowDisc);
        showTax = (CheckBox) findViewById(R.id.checkShowTax);
        showVat = (CheckBox) findViewById(R.id.checkShowVAT);
        showExtra = (CheckBox) findViewById(R.id.checkShowExtra);
        showPayFirstCash = (CheckBox) findViewById(R.id.checkShowPayFirstCash);
        showPayFirstBank = (CheckBox) findViewById(R.id.checkShowPayFirstBank);
        showEditor = (CheckBox) findViewById(R.id.checkShowEditor);

        // Each color button gets its picker listener and starts white through applyColor1 or
        // applyColor2, which also replaces the 0xFFFFFF field default.
        color1Button = (Button) findViewById(R.id.buttontColor1);
        color1Button.setOnClickListener(new Color1ClickListener());
        applyColor1(Color.WHITE);

        color2Button = (Button) findViewById(R.id.buttontColor2);
        color2Button.setOnClickListener(new Color2ClickListener());
        applyColor2(Color.WHITE);
        // Outside restaurant mode the table, host, merge and order rows are hidden. Their
        // checkboxes and typeBillHost are still loaded and bound, so the saved values carry
        // through unchanged.
        if (!AppSettings.isRestaurant()) {
            findViewById(R.id.layoutTableUsed).setVisibility(View.GONE);
            findViewById(R.id.layoutTable).setVisibility(View.GONE);
            findViewById(R.id.layoutShowTable).setVisibility(View.GONE);
            findViewById(R.id.layoutTypeBillHost).setVisibility(View.GONE);
            findViewById(R.id.layoutShowHost).setVisibility(View.GONE);
            findViewById(R.id.layoutNewAfterOrder).setVisibility(View.GONE);
            findViewById(R.id.layoutShowMerge).setVisibility(View.GONE);
            findViewById(R.id.layoutShowOrder).setVisibility(View.GONE);
        }
        // deleteFinal stays visible and is still loaded and bound. Disabling it only keeps the
        // user from changing the loaded value.
        if (!AppSettings.canDeleteFinal())
            deleteFinal.setEnabled(false);
        // The flag is raised only after every widget above is set up, and just before the base
        // setup runs.
        isSettingStarted = true;
        super.startSetting();

        // The section headings are centered only after the base setup has run.
        TextView tvTableFields = (TextView) findViewById(R.id.textTableFields);
        tvTableFields.setGravity(Gravity.CENTER);
        TextView tvBillingProperties = (TextView) findViewById(R.id.textBillingProperties);
        tvBillingProperties.setGravity(Gravity.CENTER);
        TextView tvOptionsShow = (TextView) findViewById(R.id.textOptionsShow);
        tvOptionsShow.setGravity(Gravity.CENTER);
        TextView tvValidityOptions = (TextView) findViewById(R.id.textValidityOptions);
        tvValidityOptions.setGravity(Gravity.CENTER);
        TextView tvTotalsFields = (TextView) findViewById(R.id.textTotalsFields);
        tvTotalsFields.setGravity(Gravity.CENTER);
    }

    /**
     * Ignores its refresh argument and always passes true to the base class. It then resets both
     * colors to white and empties printInfo. If one of these throws, the error is logged as Acc172
     * and the remaining resets are skipped.
     */
    @Override
    public final void clearFields(boolean refresh) {
        super.clearFields(true);
        try {
            applyColor1(Color.WHITE);
            applyColor2(Color.WHITE);
            printInfo.clearText();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc172", ex);
        }
    }

    /**
     * Reads each column by name, so unlike bindFields the order of these lines does not matter.
     * Exceptions from the cursor or the widgets propagate to the caller.
     */
    @Override
    public final void loadFields(ArbDbCursor cursor) throws Exception {
        defCustomer.setGUID(cursor.getGuid("DefCustGUID"));
        billsPatterns.setGUID(cursor.getGuid("BillsPatternsGUID"));
        posReturn.setGUID(cursor.getGuid("PosReturnGUID"));
        stores.setGUID(cursor.getGuid("StoreGUID"));
        defGroups.setGUID(cursor.getGuid("DefGroupGUID"));
        printers.setGUID(cursor.getGuid("PrinterGUID"));
        // A stored all-zero GUID is replaced by AppContext.mainCurrency.guid before selection, so
        // the spinner is handed a concrete currency GUID.
        String currencyId = cursor.getGuid("DefCurrencyGUID");
        if (currencyId.equals("00000000-0000-0000-0000-000000000000"))
            currencyId = AppContext.mainCurrency.guid;
        currency.selectGuid(currencyId);
        // Spinner positions are restored with setIndex, the counterpart of the getIndex values
        // bindFields writes.
        posType.setIndex(cursor.getInt("Type"));
        posTypeMerge.setIndex(cursor.getInt("TypeMerge"));
        payType.setIndex(cursor.getInt("DefPayType"));
        payCust.setIndex(cursor.getInt("DefPayCust"));
        typeBill.setIndex(cursor.getInt("DefTypeBill"));
        typeBillHost.setIndex(cursor.getInt("DefTypeBillHost"));
        stateBill.setIndex(cursor.getInt("DefStateBill"));
        stateExternal.setIndex(cursor.getInt("DefStateExternal"));
        defPrice0.setIndex(cursor.getInt("DefPrice0"));
        defPrice1.setIndex(cursor.getInt("DefPrice1"));
        defPrice2.setIndex(cursor.getInt("DefPrice2"));
        defPrice3.setIndex(cursor.getInt("DefPrice3"));
        defUnit.setIndex(cursor.getInt("DefUnit"));
        // Extra, discount and tax are read as doubles and shown through setPrice, matching the
        // bindPrice calls that store them.
        defExtra.setPrice(cursor.getDouble("DefExtra"));
        defDisc.setPrice(cursor.getDouble("DefDisc"));
        defTax.setPrice(cursor.getDouble("DefTax"));
        printInfo.setStr(cursor.getStr("PrintInfo"));
        internalVat.setGUID(cursor.getGuid("InternalVatGUID"));

        // Uses the same column names as addFields, including the ones that differ from the
        // checkbox field names.
        tableUsed.setChecked(cursor.getBool("IsTableUsed"));
        showNumberRegister.setChecked(cursor.getBool("IsShowNumberRegester"));
        mandatoryNumberRegister.setChecked(cursor.getBool("IsMandatoryNumberRegester"));
        allowRepeatNumberRegister.setChecked(cursor.getBool("IsAllowRepeatNumberRegester"));
        validationNumberRegister.setChecked(cursor.getBool("IsValidationNumberRegester"));
        printOrdersAuto.setChecked(cursor.getBool("IsPrintOrdersAuto"));
        useQuickPrice.setChecked(cursor.getBool("IsUseQuickPrice"));
        showUserOnlyBills.setChecked(cursor.getBool("IsShowUserOnlyBills"));
        showHangingBills.setChecked(cursor.getBool("IsShowHoldBills"));
        showClosedBills.setChecked(cursor.getBool("IsShowCloseBills"));
        closeAfterPrint.setChecked(cursor.getBool("IsCloseAfterPrint"));
        showPrint.setChecked(cursor.getBool("IsShowPrint"));
        showGroupMaster.setChecked(cursor.getBool("IsShowGroupMaster"));
        table.setChecked(cursor.getBool("IsTable"));
        showTable.setChecked(cursor.getBool("IsShowTable"));
        mandatoryDeliver.setChecked(cursor.getBool("IsMandatoryDeliver"));
        showHost.setChecked(cursor.getBool("IsShowHost"));
        showType.setChecked(cursor.getBool("IsShowType"));
        showStateBill.setChecked(cursor.getBool("IsShowStateBill"));
        showPayType.setChecked(cursor.getBool("IsShowPayType"));
        showDelivery.setChecked(cursor.getBool("IsShowDelivery"));
        showSearch.setChecked(cursor.getBool("IsShowSearch"));
        showBarcode.setChecked(cursor.getBool("IsShowBarcode"));
        showOrder.setChecked(cursor.getBool("IsShowOrder"));
        showDate.setChecked(cursor.getBool("IsShowDate"));
        showLocation.setChecked(cursor.getBool("IsShowLocation"));
        showState.setChecked(cursor.getBool("IsShowState"));
        showGift.setChecked(cursor.getBool("IsShowGift"));
        allowCancel.setChecked(cursor.getBool("IsAllowCancel"));
        deleteFinal.setChecked(cursor.getBool("IsDeleteFinal"));
        butDelivery.setChecked(cursor.getBool("IsButDelivery"));
        newAfterOrder.setChecked(cursor.getBool("IsNewAfterOrder"));
        showMerge.setChecked(cursor.getBool("IsShowMerge"));
        unity.setChecked(cursor.getBool("IsUnity"));
        vat.setChecked(cursor.getBool("IsVAT"));
        vatRate.setChecked(cursor.getBool("IsVATRate"));
        calVat.setChecked(cursor.getBool("IsCalVAT"));
        readOnlyVat.setChecked(cursor.getBool("IsReadOnlyVAT"));
        fieldBonusQty.setChecked(cursor.getBool("IsFieldBonusQty"));
        extraValue.setChecked(cursor.getBool("IsExtraValue"));
        extraRate.setChecked(cursor.getBool("IsExtraRate"));
        discValue.setChecked(cursor.getBool("IsDiscValue"));
        discRate.setChecked(cursor.getBool("IsDiscRate"));
        useExtraRatio.setChecked(cursor.getBool("IsUseExtraRatio"));
        useTaxRatio.setChecked(cursor.getBool("IsUseTaxRatio"));
        useDiscRatio.setChecked(cursor.getBool("IsUseDiscRatio"));
        showDiscTable.setChecked(cursor.getBool("IsShowDiscTable"));
        showExtraTable.setChecked(cursor.getBool("IsShowExtraTable"));
        showDisc.setChecked(cursor.getBool("IsShowDisc"));
        showTax.setChecked(cursor.getBool("IsShowTax"));
        showVat.setChecked(cursor.getBool("IsShowVAT"));
        showExtra.setChecked(cursor.getBool("IsShowExtra"));
        showPayFirstCash.setChecked(cursor.getBool("IsShowPayFirst"));
        showPayFirstBank.setChecked(cursor.getBool("IsShowPayFirstBank"));
        showEditor.setChecked(cursor.getBool("IsShowEditor"));
        changePrice.setChecked(cursor.getBool("IsChangePrice"));
        barcode.setChecked(cursor.getBool("IsBarcode"));
        address.setChecked(cursor.getBool("IsAddress"));
        notes.setChecked(cursor.getBool("IsNotes"));
        // The colors pass through applyColor1 and applyColor2 so the stored int and the button
        // background change together.
        applyColor1(cursor.getColor("Color1"));
        applyColor2(cursor.getColor("Color2"));
    }

    /**
     * setContentView must come first because startSetting looks up every view by id in this
     * layout.
     */
    @Override
    public final void initLayout() {
        setContentView(R.layout.card_pospatterns);
        startSetting();
    }

    /**
     * Stores AppContext.toColorValue of the input, which bindFields saves, and paints the button
     * with AppContext.toDisplayColor of the same input. If the display step throws, the error is
     * logged as Acc1105 and color1Value is already updated while the button keeps its old
     * background.
     */
    public final void applyColor1(int color) {
        try {
            color1Value = AppContext.toColorValue(color);
            color1Button.setBackgroundColor(AppContext.toDisplayColor(color));
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1105", ex);
        }
    }

    /**
     * Works like applyColor1 for the second color. Errors are logged as Acc1106.
     */
    public final void applyColor2(int color) {
        try {
            color2Value = AppContext.toColorValue(color);
            color2Button.setBackgroundColor(AppContext.toDisplayColor(color));
        } catch (Exception ex) {
            ArbGlobal.addError("Acc1106", ex);
        }
    }

    /**
     * After the base load, decides whether the currency spinner may be edited. The all-zero GUID,
     * or a pattern with no Pos rows referencing it, leaves the spinner enabled. For example, a
     * pattern used by 3 Pos rows gives a count of 3, so enabled is false and the spinner is
     * disabled.
     */
    @Override
    public final void onRecordLoaded(String guid, int position) {
        super.onRecordLoaded(guid, position);
        try {
            // the currency may only change while no POS uses this pattern
            final boolean enabled = guid.equals("00000000-0000-0000-0000-000000000000") || AppContext.getDatabase().getCount("Pos", "PosPatternsGUID = " + SqlFormat.quote(guid)) == 0;

            // The count query runs on the calling thread. Only the enable change is posted through
            // runOnUiThread, so the view is touched only on the UI thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        currency.setEnabled(enabled);
                    } catch (Exception ex) {
                        ArbGlobal.addError("DB189", ex);
                    }
                }
            });
        } catch (Exception ex) {
            // If the count query or the GUID comparison throws, the spinner keeps its previous
            // enabled state and nothing is logged.
            return;
        }
    }

    /**
     * Requires a bills pattern and a store, neither of which may be the all-zero GUID, before
     * deferring to the base checks. The first missing one shows its message and returns false. Any
     * exception is logged as Acc174 and also gives false.
     */
    @Override
    public final boolean validateFields() {
        try {
            if (billsPatterns.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
                AppContext.showMessage(R.string.meg_check_bill);
                return false;
            }
            if (stores.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
                AppContext.showMessage(R.string.meg_check_store);
                return false;
            }
            return super.validateFields();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc174", ex);
        }
        return false;
    }

    /**
     * Opens a color picker seeded with color1Value for the first color.
     */
    public final class Color1ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                // Returns only when both edit and insert access are Block. If either one is
                // allowed, the dialog opens.
                if (getEditAccess() == AccessMode.Block && getInsertAccess() == AccessMode.Block)
                    return;
                // The picker's callback runs applyColor1, so a picked color is handled exactly
                // like a loaded one. Errors from building or showing the dialog are logged as
                // Acc1104.
                Dialog dlg = new ArbColorPickerDialog(CardPosPatterns.this, color1Value, new ArbColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void colorSelected(Integer color) {
                        CardPosPatterns.this.applyColor1(color);
                    }
                });
                dlg.setTitle(CardPosPatterns.this.getLang(R.string.pick_color));
                dlg.show();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc1104", ex);
            }
        }
    }

    /**
     * Mirrors Color1ClickListener for the second color, seeded with color2Value.
     */
    public final class Color2ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                // Uses the same access rule as the first listener: it returns only when both modes
                // are Block.
                if (getEditAccess() == AccessMode.Block && getInsertAccess() == AccessMode.Block)
                    return;
                // The picked color goes through applyColor2. Failures are logged as Acc1103.
                Dialog dlg = new ArbColorPickerDialog(CardPosPatterns.this, color2Value, new ArbColorPickerDialog.OnColorSelectedListener() {
                    @Override
                    public void colorSelected(Integer color) {
                        CardPosPatterns.this.applyColor2(color);
                    }
                });
                dlg.setTitle(CardPosPatterns.this.getLang(R.string.pick_color));
                dlg.show();
            } catch (Exception ex) {
                ArbGlobal.addError("Acc1103", ex);
            }
        }
    }
}
