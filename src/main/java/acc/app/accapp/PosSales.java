/*
 * Runs a point-of-sale sales screen. startSetting wires the views and listeners. An on-screen
 * numeric pad builds an amount in calcInput, and tapping a discount, extra, tax or payment field
 * moves that amount into the field and reruns calcTotals. saveBill and saveBillAndClose each call
 * the parent method and then saveBillImpl, which copies the current customer, pay type, hold flag,
 * reference number and bill summary into the save call. Click handlers set the shared fields
 * holdBillFlag, payType, customerGuid and outstandingMode before the base class saves or queries,
 * so they must be set first. loadBill fills the fields from one Pos row on the UI thread, and
 * printBill saves inside a database transaction on a worker thread before printing.
 */
package acc.app.accapp;

import common.AppConfig;
import common.AppConstants;
import common.AppLog;
import common.Global;
import common.MenuDialog;
import common.PosDetailsDialog;
import common.ServiceStarter;

import acc.app.acclib.UsersEdit;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AppState;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.BillSummary;
import acc.db.arbdatabase.CustomDialog;
import acc.db.arbdatabase.HeaderInfo;
import acc.db.arbdatabase.SqlListPage;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

/**
 * Point-of-sale sales screen.
 *
 * <p>Uses a calculator-style numeric pad for entering amounts.
 *
 * <ul>
 *   <li>{@code holdBillFlag} — StateBill value written on save (1 = held bill)</li>
 *   <li>{@code payType} — selected payment type index</li>
 *   <li>{@code customerGuid} — GUID of the selected customer</li>
 *   <li>{@code compactLayout} — whether the compact POS layout is active</li>
 *   <li>{@code outstandingMode} — whether the held/outstanding bills view is active</li>
 * </ul>
 */
public class PosSales extends BasePosActivity {
    /**
     * Pay-type index used when the screen is first set up; 0 is also the tag of the cash button in
     * the pay-type dialog.
     */
    public static final int DEFAULT_INDEX = 0;
    /**
     * Values this class writes are 0 (clickSave, or printing without closeOnPrint), 1
     * (clickHoldBill) and 2 (printing with closeOnPrint); getBillFilter lists rows whose StateBill
     * is 1, and loadBill treats StateBill 2 as lockable.
     */
    public int holdBillFlag = 0;
    /**
     * Index into AppConstants.PAY_TYPES; changed only through setPayType so that the label in
     * payTypeView stays in step with it.
     */
    public int payType = 0;
    /**
     * customersView's tag holds the plain customer name set by loadCustomer, and createPrintParams
     * reads it for the print header.
     */
    public TextView customersView, billNumberView, payTypeView;
    /**
     * Replaced when setCustomerGuid is called or when loadCustomer finds a matching Customers row;
     * saveBillImpl copies it into every saved bill.
     */
    public String customerGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Kept as a field so that PayTypeChoiceListener can dismiss it; each tap on the pay-type label
     * builds a new dialog that replaces the old one.
     */
    public CustomDialog payTypeDialog;
    /**
     * Holds the amount typed on the pad; appendDigit and clickDeleteNum edit it, and clearInput
     * and takeInputAmount empty it.
     */
    public ArbDBEditText calcInput;
    /**
     * Set when the full POS layout is off; it hides the calculator and barcode panels and drops
     * the text prefixes in setPayType, showBillNumber and loadCustomer.
     */
    public boolean compactLayout = false;
    /**
     * Set by clickBill (false) or clickOutstandingBills (true) just before showBills, and read by
     * getBillFilter.
     */
    public boolean outstandingMode = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_sales);
        try {
            // Registered globally first, before any setup step runs.
            Global.posSales = this;
            // Decided before initBase and the other setup calls, so every later step sees its
            // final value.
            if (!AppSettings.fullPosLayout) compactLayout = true;
            initBase();
            setLayoutColorAndLang();
            initActivity(this);
            refreshState();
            initLayout();
            if (compactLayout) {
                findViewById(R.id.layoutPosCalc).setVisibility(View.GONE);
                findViewById(R.id.textBarcodeMain).setVisibility(View.GONE);
            }
            reloadTitle();
            int activityId = AppConfig.activityId;
            // The open-stairs panel stays visible only for activity 1 or 11 with useOpenStairs on;
            // for example, activity 2 hides it whatever the option says.
            if ((activityId != 1 && activityId != 11) || !AccOptions.useOpenStairs)
                findViewById(R.id.layoutOpenStairs).setVisibility(View.GONE);
            // One feature flag controls both the outstanding-bills list and the hold button, so
            // the two appear or disappear together.
            if (!AppConfig.hasFeature("hold_bill")) {
                findViewById(R.id.layoutOutstandingBills).setVisibility(View.GONE);
                findViewById(R.id.layoutHoldBill).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Setup errors are logged and not rethrown, so loadFirst below still runs after a
            // failed setup.
            ArbGlobal.addError("Acc277", e);
        }
        loadFirst();
        // The sync service starts only when the app state asks for sync on start, and only after
        // the first load.
        if (appState.syncOnStart) new ServiceStarter(this).start();
    }

    /** Sets up the table fields, the views and their listeners. */
    @Override
    public final void startSetting() {
        AppState state = appState;
        try {
            // Base-class fields that describe a sales POS bill stored in the Pos table, numbered
            // by Number and sorted by Date; they are set ahead of loadPattern and
            // super.startSetting.
            isPurchase = false;
            detailsLayout = R.layout.box_details_sales;
            isPos = true;
            numberField = "Number";
            dateField = "Date";
            sortField = "Date";
            tableName = "Pos";
            loadPattern(patternGuid, true, false);

            calcInput = findViewById(R.id.editNumberCal);
            // The pad buttons feed this field through appendDigit.
            calcInput.showKeyboard = false;

            initFields();
            // These fields are read-only: values reach them only when the field is tapped while
            // calcInput holds an amount, and the listener then moves that amount in and reruns
            // calcTotals.
            totalView.setReadOnly();
            netView.setReadOnly();
            discountView.setReadOnly();
            extraView.setReadOnly();
            taxView.setReadOnly();
            discountPercentView.setReadOnly();
            extraPercentView.setReadOnly();
            cashView.setReadOnly();
            bankView.setReadOnly();
            pointsView.setReadOnly();
            // Each field gets its own listener class. SubTotalClickListener writes into
            // discountPercentView and TotalClickListener writes into extraPercentView, whatever
            // their names suggest.
            SubTotalClickListener subTotalListener = new SubTotalClickListener();
            discountPercentView.setOnClickListener(subTotalListener);
            TotalClickListener totalListener = new TotalClickListener();
            extraPercentView.setOnClickListener(totalListener);
            DiscountClickListener discountListener = new DiscountClickListener();
            discountView.setOnClickListener(discountListener);
            ExtraClickListener extraListener = new ExtraClickListener();
            extraView.setOnClickListener(extraListener);
            TaxClickListener taxListener = new TaxClickListener();
            taxView.setOnClickListener(taxListener);
            CashClickListener cashListener = new CashClickListener();
            cashView.setOnClickListener(cashListener);
            BankClickListener bankListener = new BankClickListener();
            bankView.setOnClickListener(bankListener);
            PointsClickListener pointsListener = new PointsClickListener();
            pointsView.setOnClickListener(pointsListener);

            discountPercentView.addTextChangedListener(discountPercentWatcher);
            extraPercentView.addTextChangedListener(extraPercentWatcher);
            editorEdit = findViewById(R.id.editEditor);
            editorEdit.setActivity(this);
            balanceText = findViewById(R.id.textBalanceTop);
            referenceNumberEdit = findViewById(R.id.editNumberRegester);
            referenceNumberEdit.setHint(getLang(R.string.reference_number));
            // The print-orders panel is always hidden on this screen.
            findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);

            payTypeView = findViewById(R.id.textPayType);
            PayTypeClickListener payTypeListener = new PayTypeClickListener();
            payTypeView.setOnClickListener(payTypeListener);
            billNumberView = findViewById(R.id.textNumberBill);
            customersView = findViewById(R.id.textCustomers);
            CustomersClickListener customersListener = new CustomersClickListener();
            customersView.setOnClickListener(customersListener);
            // The long-press shortcut to the card customers screen is attached only when that
            // feature is enabled.
            if (AppConfig.hasFeature("card_customers")) customersView.setOnLongClickListener(new CustomersLongClickListener());

            // A tap prints through clickPrint; a long tap uses the base class print menu listener.
            ArbDbButton saveImageButton = findViewById(R.id.butPrint);
            saveImageButton.setImage(R.drawable.but_print);
            PrintClickListener printClickListener = new PrintClickListener();
            saveImageButton.setOnClickListener(printClickListener);
            saveImageButton.setOnLongClickListener(new BasePosActivity.PrintLongClickListener());

            ArbDbButton saveButton = findViewById(R.id.butSave);
            saveButton.setImage(R.drawable.but_save);
            SaveClickListener saveClickListener = new SaveClickListener();
            saveButton.setOnClickListener(saveClickListener);

            // Must run after payTypeView is assigned above, because setPayType writes the label.
            setPayType(DEFAULT_INDEX);
            if (!state.showUnity) findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
            if (!state.showBarcode) findViewById(R.id.layoutBarcodeAdapter).setVisibility(View.GONE);
            if (!state.showSize) findViewById(R.id.layoutSizeAdapter).setVisibility(View.GONE);
            if (!state.showColor) findViewById(R.id.layoutColorAdapter).setVisibility(View.GONE);
            if (!state.showNotes) findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
            // The delete-bill panel is hidden when the user's delete access is Block.
            if (deleteAccess() == AccessMode.Block) findViewById(R.id.layoutDeleteBill).setVisibility(View.GONE);
            if (!state.showVat) findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
            if (!state.showVatPercent) findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
            if (!state.showDisc) findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
            if (!state.showDiscPercent) findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
            if (!state.showExtra) findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
            if (!state.showExtraPercent) findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
            if (!state.showBonusQty) findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
            if (state.showEditor && AppConfig.activityId == 1) findViewById(R.id.layoutEditor).setVisibility(View.VISIBLE);
            if (state.showReferenceNumber && AppContext.isFullMode()) findViewById(R.id.layoutNumberRegester).setVisibility(View.VISIBLE);
            if (state.showDetailedSearch && AppContext.isFullMode()) findViewById(R.id.layoutDetailedSearch).setVisibility(View.VISIBLE);
            if (state.showOriginalBills) findViewById(R.id.layoutOriginalBills).setVisibility(View.VISIBLE);
            // Either condition hides the return panel, so a bill that is already a return never
            // offers another return from here.
            if (state.returnPatternGuid.equals("00000000-0000-0000-0000-000000000000") || isReturnBill())
                findViewById(R.id.layoutReturn).setVisibility(View.GONE);
            // The save panel can be hidden here by the option, or further down by save access;
            // either one is enough to hide it.
            if (!AccOptions.showSaveButton) findViewById(R.id.layoutSave).setVisibility(View.GONE);
            // The parent setup runs first, then items, grid, adapter and state refresh in that
            // order.
            super.startSetting();
            loadItems();
            reloadGrid(true);
            setupAdapter();
            refreshState();

            // Has its own try so that a failure in the log or the last-bill load is logged under a
            // separate code, and the menu and save-access steps below still run.
            try {
                AppLog.init();
                loadLastBill();
            } catch (Exception e) {
                ArbGlobal.addError("Acc232", e);
            }
            ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
            menuImage.setImageResource(R.drawable.arb_db_menu);
            MenuClickListener menuClickListener = new MenuClickListener();
            menuImage.setOnClickListener(menuClickListener);
            if (saveAccess() == AccessMode.Block) findViewById(R.id.layoutSave).setVisibility(View.GONE);
        } catch (Exception e) {
            ArbGlobal.addError("Acc278", e);
        }
    }

    /** Builds the WHERE clause for bill queries, including outstanding-bill filtering. */
    @Override
    public final String getBillFilter() {
        // In outstanding mode the list shows this pattern's non-exported bills with StateBill 1
        // that belong to the current user, which are the bills clickHoldBill saves; otherwise the
        // base filter is used unchanged.
        if (outstandingMode)
            return " (PosPatternsGUID = '"
                    + patternGuid
                    + "') and (IsExport = 0) "
                    + " and (StateBill = "
                    + Integer.toString(1)
                    + ") "
                    + " and (Pos.UserGUID = '"
                    + AppContext.userGuid
                    + "') ";
        return filter;
    }

    @Override
    public final boolean saveBill(boolean printVisible, boolean isFinish) throws Exception {
        // The parent save runs first, then the POS record is written by saveBillImpl without
        // closing.
        super.saveBill(printVisible, isFinish);
        return saveBillImpl(printVisible, isFinish, false);
    }

    @Override
    public final void clearInput() {
        // Empties the pad buffer only; fields already filled from it keep their values.
        calcInput.setText("");
    }

    @Override
    public final String getInputText() {
        try {
            // Trimmed, so " 12 " comes back as "12"; on failure callers get "", the same as an
            // empty pad.
            return calcInput.getStr().trim();
        } catch (Exception e) {
            ArbGlobal.addError("Acc280", e);
            return "";
        }
    }

    @Override
    public final boolean saveBillAndClose(boolean printVisible, boolean isFinish) throws Exception {
        // Same order as saveBill, but saveBillImpl is told to use the save-and-close path.
        super.saveBillAndClose(printVisible, isFinish);
        return saveBillImpl(printVisible, isFinish, true);
    }

    @Override
    public final String getCustomerGuid() {
        return customerGuid;
    }

    @Override
    public final String getBillDate() {
        // Always today's date from AppContext, not the date stored on a loaded bill.
        return AppContext.getDateNow();
    }

    /**
     * Edits the pad text one key at a time. "-" toggles a leading minus ("12" → "-12" → "12"). A
     * digit typed onto a lone "0" replaces it ("0" then "5" gives "5"). A first "." becomes "0.",
     * and "0" then "." also gives "0.".
     */
    public final void appendDigit(String digit) {
        try {
            String value = calcInput.getStr();
            if (digit.equals("-")) {
                // Index 0 means the text starts with a minus, so it is stripped; otherwise a minus
                // is added in front.
                if (value.indexOf("-") == 0) value = value.substring(1, value.length());
                else value = "-" + value;
            } else {
                if (!value.equals("0")) value += digit;
                else value = digit;
                if (value.equals("00")) value = "0";
                else if (value.equals(".")) value = "0.";
            }
            calcInput.setText(value);
        } catch (Exception e) {
            ArbGlobal.addError("Acc292", e);
        }
    }

    /**
     * Copies the dates, the customer, the pay type, the hold flag, the reference number and the
     * bill summary into locals, then passes them to saveBillClose when saveAndReturn is true or to
     * saveBillRecord otherwise. It returns true whenever it finishes; failures reach the caller as
     * exceptions from those calls.
     */
    public final boolean saveBillImpl(boolean printVisible, boolean isFinish, boolean saveAndReturn) throws Exception {
        String nowDateTime = AppContext.getDateNow(),
                editDateTime = AppContext.getDateTimeNow(),
                billDate = AppContext.getDateNow(),
                customerGuid = this.customerGuid,
                referenceNumber = referenceNumberEdit.getStr();
        // The summary is computed with the current currency factor, so amounts are scaled the same
        // way loadBill divides them when reading.
        BillSummary billSummary = getBillSummary(currencyFactor());
        int payType = this.payType, holdFlag = holdBillFlag;
        if (saveAndReturn)
            saveBillClose(
                    printVisible,
                    isFinish,
                    nowDateTime,
                    editDateTime,
                    billDate,
                    customerGuid,
                    "00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000",
                    0,
                    payType,
                    "",
                    holdFlag,
                    referenceNumber,
                    billSummary
            );
        else
            saveBillRecord(
                    nowDateTime,
                    editDateTime,
                    billDate,
                    customerGuid,
                    "00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000",
                    0,
                    payType,
                    "",
                    holdFlag,
                    referenceNumber,
                    billSummary
            );
        return true;
    }

    @Override
    public final double getInputAmount() {
        // Reads the pad without clearing it, unlike takeInputAmount.
        return calcInput.getDouble();
    }

    @Override
    public final String getReferenceNumber() {
        return referenceNumberEdit.getStr();
    }

    /**
     * Loads a customer by GUID and sets the payment type for it.
     *
     * @param customerGuid the customer GUID
     */
    public final void loadCustomer(String customerGuid) {
        // Looks the customer up by GUID. When a row is found it updates customerGuid, the tag and
        // label of customersView and the pay type; when none is found these stay as they were.
        // setCustomer is called in both cases.
        AppState state = appState;
        try {
            String accountGuid = "00000000-0000-0000-0000-000000000000";
            String query = " select GUID, Code, " + AppContext.nameColumn() + " as Name, AccountGUID from Customers as cust "
                    + " where GUID = '" + customerGuid + "' ";
            ArbDbCursor cr = null;
            try {
                cr = AppContext.getQueryDb().rawQuery(query);
                cr.moveToFirst();
                if (!cr.isAfterLast()) {
                    accountGuid = cr.getGuid("AccountGUID");
                    this.customerGuid = cr.getGuid("GUID");
                    String customersName = cr.getStr("Name");
                    // The tag always gets the bare name, even when the label shows "code- name",
                    // because createPrintParams reads the tag.
                    customersView.setTag(customersName);
                    if (compactLayout) customersView.setText(customersName);
                    else {
                        // Full layout with codes shown gives a label such as "105- Name"; the
                        // compact layout shows just the name.
                        if (AppSettings.showCustomerCode) customersView.setText(cr.getStr("Code") + "- " + customersName);
                        else customersView.setText(customersName);
                    }
                    // The default customer gets pay type 0 and any other customer gets
                    // customerPayType. The loaded GUID is upper-cased before it is compared, so
                    // this branch matches only when defaultCustomerGuid is stored in upper case.
                    if (this.customerGuid.toUpperCase().equals(state.defaultCustomerGuid))
                        setPayType(0);
                    else setPayType(state.customerPayType);
                }
            } finally {
                // The cursor is closed even when reading the row throws.
                if (cr != null) cr.close();
            }
            // Receives the GUID passed in, not the one read from the row, together with the
            // account read from it or the zero GUID when no row matched.
            setCustomer(customerGuid, accountGuid);
        } catch (Exception e) {
            ArbGlobal.addError("Acc282", e);
        }
    }

    /**
     * Sets the payment type, updating the payment type label.
     *
     * @param payTypeIndex the payment type index (0-based)
     */
    public final void setPayType(int payTypeIndex) {
        try {
            // Stored before the label is built; an index outside PAY_TYPES throws at the lookup,
            // which is logged, and leaves payType changed but the label unchanged.
            payType = payTypeIndex;
            if (compactLayout) payTypeView.setText(getLang(AppConstants.PAY_TYPES[payTypeIndex]));
            else payTypeView.setText(getLang(R.string.payment) + ": " + getLang(AppConstants.PAY_TYPES[payTypeIndex]));
        } catch (Exception e) {
            ArbGlobal.addError("Acc282", e);
        }
    }

    @Override
    public final int getPayTypeIndex() {
        return payType;
    }

    @Override
    public final void setButtonsEnabled(boolean visible) {
        // Also covers the hold and delete buttons of this screen, which loadBill disables for
        // locked bills.
        super.setButtonsEnabled(visible);
        findViewById(R.id.butHoldBill).setEnabled(visible);
        findViewById(R.id.butDeleteBill).setEnabled(visible);
    }

    @Override
    public final int getHoldBillFlag() {
        return holdBillFlag;
    }

    @Override
    public final double takeInputAmount() {
        try {
            // Reads the text and clears the pad before converting it, so the pad is emptied even
            // when conversion fails; in that case the result is 0.
            String value = calcInput.getStr();
            calcInput.setText("");
            return ArbConvert.StrToDouble(value);
        } catch (Exception e) {
            ArbGlobal.addError("Acc280", e);
        }
        return 0;
    }

    @Override
    public final void setCustomerGuid(String guid) {
        // Set first, then loadCustomer replaces it with the row's GUID when the customer exists.
        customerGuid = guid;
        loadCustomer(guid);
    }

    @Override
    public final void searchCustomers(String text) {
        // Opens the customer list with the given text already in its search box.
        loadCustomers(text);
    }

    @Override
    public final void showBillNumber(int billNumber, int dailyNumber) {
        // Posted to the UI thread so callers on other threads can use it. With useBillNumber on
        // and bill 57, the full layout shows the bill label followed by ": 57" and the compact
        // layout shows just "57"; otherwise the daily number is shown the same way.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (AppSettings.useBillNumber) {
                                billNumberView.setText(
                                        compactLayout ? Integer.toString(billNumber)
                                                : getLang(R.string.bill) + ": " + Integer.toString(billNumber)
                                );
                            } else {
                                billNumberView.setText(
                                        compactLayout ? Integer.toString(dailyNumber)
                                                : getLang(R.string.no_daily) + ": " + Integer.toString(dailyNumber)
                                );
                            }
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc1219", e);
                        }
                    }
                }
        );
    }

    @Override
    public final void resetSaleScreen() {
        AppState state = appState;
        // Cleared and isLoading raised before the parent reset; the finally below lowers isLoading
        // even if a step fails.
        paidAmount = 0;
        isLoading = true;
        super.resetSaleScreen();
        try {
            selectedRow = -1;
            discPercent = state.discPercent;
            taxPercent = state.taxPercent;
            discPercentDefault = discPercent;
            extraPercentDefault = state.useExtraPercent;
            // The customer is loaded before the default pay type is applied, so defaultPayType
            // overrides the pay type that loadCustomer chooses.
            loadCustomer(state.defaultCustomerGuid);
            setPayType(state.defaultPayType);
            discountView.setText("");
            discountPercentView.setText("");
            extraPercentView.setText("");
            extraView.setText("");
            taxView.setText("");
            totalView.setText("");
            netView.setText("");
            cashView.setText("");
            bankView.setText("");
            pointsView.setText("");
            // A non-zero default tax is shown as a fixed value: typing into the tax field is
            // blocked and the tax button is disabled.
            if (state.defaultTax != 0) {
                taxView.setText(AppConfig.formatNumber(state.defaultTax, false));
                taxView.setKeyListener(null);
                taxButton.setEnabled(false);
            }
            if (state.defaultDiscount != 0) {
                // discountIsPercent decides which field gets the default discount; that field is
                // then made non-editable and its button is disabled.
                if (state.discountIsPercent) {
                    discountPercentView.setText(AppConfig.formatNumber(state.defaultDiscount, false));
                    discountPercentView.setKeyListener(null);
                    discountPercentButton.setEnabled(false);
                } else {
                    discountView.setText(AppConfig.formatNumber(state.defaultDiscount, false));
                    discountView.setKeyListener(null);
                    discountButton.setEnabled(false);
                }
            }
            if (state.defaultExtra != 0) {
                // The default extra goes to the percent or the amount field in the same way as the
                // discount default.
                if (state.extraIsPercent) {
                    extraPercentView.setText(AppConfig.formatNumber(state.defaultExtra, false));
                    extraPercentView.setKeyListener(null);
                    extraPercentButton.setEnabled(false);
                } else {
                    extraView.setText(AppConfig.formatNumber(state.defaultExtra, false));
                    extraView.setKeyListener(null);
                }
            }
            // Totals are recalculated only after all defaults are in the fields.
            reloadGrid(true);
            calcTotals();
            refreshState();
        } catch (Exception e) {
            ArbGlobal.addError("Acc279", e);
        } finally {
            isLoading = false;
        }
    }

    /** Loads the bill with the given GUID and fills the POS fields from it. */
    @Override
    public final void loadBill(String guid, int index) throws Exception {
        // The parent load runs first; loadingBill is set afterwards for the rest of this load.
        super.loadBill(guid, index);
        loadingBill = true;
        try {
            AppLog.write("-", "", "00000000-0000-0000-0000-000000000000");
        } catch (Exception e) {
            ArbGlobal.addError("Acc056", e);
        }
        selectedRow = -1;
        String where = " where GUID = '" + guid + "'";
        String sql = " select Number, NumberDay, GUID, Printer, EditorGUID, ReferenceGUID, NumberRegester, CustomerGUID, HostGUID, TableGUID, Date, PayType, StateBill, WebGUID, Notes, Total,  PayCash, PayBank, PayPoints, Disc, DiscCelsius, Paid, Extra, ExtraCelsius, Tax, TaxCelsius, SecurityID, IsRecycleBin, CurrencyVal, IsExport, ModifiedDate, UserGUID from "
                + tableName + where;
        // Reads the single Pos row for this GUID; when there is no row, nothing below runs.
        final ArbDbCursor cursor = AppContext.getDb().rawQuery(sql);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            readBill(cursor);
            loadReference(referenceGuid = cursor.getGuid("ReferenceGUID"));
            // The fields are filled on the UI thread. reloadGrid and refreshState after this block
            // are not inside it, so when the caller is off the UI thread they may run before it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Set before the stored amounts below are divided by currencyFactor();
                        // without currency use the value is 1.0.
                        if (appState.useCurrency) currencyValue = cursor.getDouble("CurrencyVal");
                        else currencyValue = 1.0;
                        showBillNumber(cursor.getInt("Number"), cursor.getInt("NumberDay"));
                        double discValue = cursor.getDouble("Disc") / currencyFactor();
                        double discPercentValue = cursor.getDouble("DiscCelsius");
                        // A non-zero stored percent switches discPercent on, and the percent
                        // rather than the amount is shown in discountView. For example Disc 10
                        // with DiscCelsius 5 shows 5; Disc 10 with DiscCelsius 0 shows 10 divided
                        // by the currency factor.
                        discPercent = discPercentValue != 0.0;
                        if (discPercent) discountView.setText(AppConfig.formatNumber(discPercentValue, false));
                        else discountView.setText(AppConfig.formatNumber(discValue, false));
                        double extraValue = cursor.getDouble("Extra") / currencyFactor();
                        double extraPercentValue = cursor.getDouble("ExtraCelsius");
                        extraPercent = extraPercentValue != 0.0;
                        if (extraPercent) extraView.setText(AppConfig.formatNumber(extraPercentValue, false));
                        else extraView.setText(AppConfig.formatNumber(extraValue, false));
                        double taxValue = cursor.getDouble("Tax") / currencyFactor();
                        double taxPercentValue = cursor.getDouble("TaxCelsius");
                        taxPercent = taxPercentValue != 0.0;
                        // When both the tax amount and the tax percent are zero, the percent flag
                        // falls back to the app-wide tax setting.
                        if (taxValue == 0.0 && taxPercentValue == 0.0) taxPercent = appState.taxPercent;
                        if (taxPercent) taxView.setText(AppConfig.formatNumber(taxPercentValue, false));
                        else taxView.setText(AppConfig.formatNumber(taxValue, false));
                        cashView.setPrice(cursor.getDouble("PayCash") / currencyFactor());
                        bankView.setPrice(cursor.getDouble("PayBank") / currencyFactor());
                        pointsView.setPrice(cursor.getDouble("PayPoints") / currencyFactor());
                        // The customer is loaded before the stored pay type is applied, so the
                        // bill's own PayType wins over the customer default.
                        loadCustomer(cursor.getGuid("CustomerGUID"));
                        setPayType(cursor.getInt("PayType"));
                        String label = getLang(R.string.bill_number);
                        String number = cursor.getStr("Number");
                        try {
                            AppLog.write(label, number, "00000000-0000-0000-0000-000000000000");
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc108", e);
                        }
                        // Paid is scaled by the currency factor in the same way as the other
                        // amounts.
                        paidAmount = cursor.getDouble("Paid") / currencyFactor();
                        editorEdit.setGUID(cursor.getGuid("EditorGUID"));
                        referenceNumberEdit.setText(cursor.getStr("NumberRegester"));
                        // Printed, held or exported bills are locked for editing
                        boolean locked = AccOptions.lockPrintedBills && cursor.getInt("StateBill") == 2;
                        // StateBill 2 locks the bill when lockPrintedBills is on or
                        // editPrintedBills is off; a Printer count above 0 locks it without
                        // print-edit permission; exported bills are always locked.
                        if (!AccOptions.editPrintedBills && cursor.getInt("StateBill") == 2) locked = true;
                        if (!AppSettings.canEditPrintedBills() && cursor.getInt("Printer") > 0) locked = true;
                        if (cursor.getBool("IsExport")) locked = true;
                        // For example, a held bill (StateBill 1, Printer 0, not exported) stays
                        // editable.
                        setButtonsEnabled(!locked);
                        cursor.close();
                    } catch (Exception e) {
                        try {
                            // On failure the error is logged and shown, and clearBill is posted in
                            // the finally so the screen is cleared even if showing the message
                            // fails.
                            ArbGlobal.addError("Acc1075", e);
                            showMesDialog(R.string.mes_there_error_with_transition, e.getMessage());
                        } finally {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearBill();
                                }
                            });
                        }
                    }
                }
            });
            reloadGrid(true);
            refreshState();
        }
    }

    /**
     * Shows the customer list, filtered by the given text.
     *
     * @param search the search text; empty string = no filter
     */
    public final void loadCustomers(final String search) {
        // Builds the customer query. On MSSQL a TOP limit of AppSettings.topCount is added, and
        // other engines get no limit. Only customers visible in lists and in POS whose account has
        // TypeBalance 0 or 1 and is visible are listed.
        AppState state = appState;
        try {
            String sql = (
                    (AppContext.getQueryDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                            ? (" select  top " + AppSettings.topCount)
                            : (" select ")
                    )
                    + " GUID, Number, Code, " + AppContext.nameColumn() + " as Name from Customers";
            sql += " where (IsView = 1) and (IsViewPos = 1) ";
            // With currency filtering, accounts must also allow any currency (UseCurrencyID 0 or
            // 1) or use the app's current currency.
            if (state.filterByCurrency)
                sql += " and (AccountGUID in (select GUID from Accounts where (TypeBalance = 0 or TypeBalance = 1) and (IsView = 1) " +
                        "and (UseCurrencyID = 0 or UseCurrencyID = 1 or CurrencyGUID = '" + state.currencyGuid + "' ) )) ";
            else sql += " and (AccountGUID in (select GUID from Accounts where (TypeBalance = 0 or TypeBalance = 1) and (IsView = 1) )) ";
            sql += AppConfig.customersOrder();
            SqlListPage deviceList = new SqlListPage(this);
            // Phone search needs showCustomerCode, phoneSearch and AccOptions.customerPhoneSearch
            // all on; the check below turns it off when the last one is off.
            deviceList.searchByPhone = AppSettings.showCustomerCode && AppSettings.phoneSearch;
            deviceList.nameColumn = AppContext.nameColumn();
            deviceList.latinNameColumn = AppContext.latinNameColumn();
            deviceList.phoneColumn = "Phone";
            deviceList.mobileColumn = "Mobile";
            deviceList.searchColumn = AppContext.nameColumn();
            if (deviceList.searchByPhone && !AccOptions.customerPhoneSearch) deviceList.searchByPhone = false;
            deviceList.show(AppContext.getQueryDb(), sql, AppConfig.hasFeature("card_customers"));
            deviceList.events = new SqlListPage.Events() {
            };
            // The chosen row is handled by CustomerSelectListener.
            deviceList.selectListener = new CustomerSelectListener();
            // An empty search leaves the list unfiltered; any other text is put into the list's
            // search box.
            if (!search.equals("")) deviceList.searchEdit.setText(search);
        } catch (Exception e) {
            ArbGlobal.addError("Acc467", e);
        }
    }

    public void clickBill(View v) {
        // Normal mode makes getBillFilter return the base filter.
        outstandingMode = false;
        showBills();
    }

    public void clickOutstandingBills(View v) {
        // Set before showBills so the list is built from held bills only.
        outstandingMode = true;
        showBills();
    }

    public void clickSearch(View v) {
        AppState state = appState;
        // Searches items with the current price type, store and return status; a picked item is
        // added by its barcode.
        ItemSearchDialog itemSearch = new ItemSearchDialog(this, state.priceType, searchFilter(), state.storeGuid, isReturnBill());
        itemSearch.listener = new ItemSearchDialog.OnSelectListener() {
            @Override
            public final void onSelect(String barcode) {
                addItem(barcode, false);
            }
        };
    }

    /**
     * Each digit button passes its digit to appendDigit; the handlers below differ only in the
     * character.
     */
    public void clickNumber1(View v) {
        appendDigit("1");
    }

    public void clickNumber2(View v) {
        appendDigit("2");
    }

    public void clickNumber3(View v) {
        appendDigit("3");
    }

    public void clickNumber4(View v) {
        appendDigit("4");
    }

    public void clickNumber5(View v) {
        appendDigit("5");
    }

    public void clickNumber6(View v) {
        appendDigit("6");
    }

    public void clickNumber7(View v) {
        appendDigit("7");
    }

    public void clickNumber8(View v) {
        appendDigit("8");
    }

    public void clickNumber9(View v) {
        appendDigit("9");
    }

    public void clickMinus(View v) {
        // Toggles the sign instead of adding a character.
        appendDigit("-");
    }

    public void clickComma(View v) {
        // Adds a decimal point only when there is none yet, so "3.5" ignores a second tap.
        if (calcInput.getStr().indexOf(".") < 0) appendDigit(".");
    }

    public void clickNumber0(View v) {
        appendDigit("0");
    }

    public void clickNext(View v) {
    }

    public void clickClear(View v) {
        clearInput();
    }

    public void clickDeleteNum(View v) {
        // Removes the last character: "123" becomes "12", "7" becomes "", and an empty pad stays
        // empty.
        try {
            String value = calcInput.getStr();
            if (value.length() == 1) value = "";
            else if (value.length() > 1) value = value.substring(0, value.length() - 1);
            calcInput.setText(value);
        } catch (Exception e) {
            ArbGlobal.addError("Acc293", e);
        }
    }

    public void clickDetailedSearch(View v) {
        // Opens the details dialog for the bill's reference GUID loaded by loadBill.
        new PosDetailsDialog(this, appState, referenceGuid);
    }

    public void clickPrint(View v) {
        // A plain print saves the bill first (isPrinted true), with preview following the
        // printPreview option.
        printBill(v, false, AccOptions.printPreview, false, true);
    }

    /**
     * With isPrinted true on an editable bill, validates and saves inside a database transaction
     * on a worker thread, then prints and either reloads or starts a new bill. Otherwise it prints
     * the current bill as stored without saving. swapReportLanguage flips the language choice, so
     * arabicReports false gives latinReports true.
     */
    public final void printBill(View v, final boolean arabicReports, final boolean sendReports, final boolean isPreview, final boolean isPrinted) {
        final boolean latinReports = AppSettings.swapReportLanguage ? !arabicReports : arabicReports;
        if (isPrinted && !isViewOnly()) {
            // Returns at once when saving is not allowed, so nothing is printed.
            if (!canSave()) return;
            try {
                // With closeOnPrint the editor field becomes the current user before the save.
                if (appState.closeOnPrint) editorEdit.setGUID(AppContext.userGuid);
                showDialogWait(v, R.string.print_please_wait, false);
                new Thread() {
                    @Override
                    public void run() {
                        // A failed validation closes the wait dialog and ends the thread without
                        // opening a transaction.
                        if (!validate(v)) {
                            closeDialogWait(v);
                            return;
                        }
                        // Captured before saving so that the catch block can undo a bill that was
                        // new when printing started.
                        boolean isNewTransaction = currentGuid.equals("00000000-0000-0000-0000-000000000000");
                        String transactionType = currentGuid;
                        int transactionNumber = currentNumber;
                        boolean success = false, isPrinting = false, isSaved = false;
                        try {
                            AppContext.getDb().transactionBegin();
                            isSaved = true;
                            // An unchanged bill is not saved again: its current GUID is printed,
                            // and afterPrintSave is skipped because success stays false.
                            if (isUnchanged() || !isPrinted) {
                                transactionType = currentGuid;
                                transactionNumber = currentNumber;
                            } else {
                                // closeOnPrint saves the bill with StateBill 2, and otherwise with
                                // 0, through the hold flag read by saveBillImpl.
                                holdBillFlag = appState.closeOnPrint ? 2 : 0;
                                // When saveData returns false, isSaved is cleared, so the finally
                                // block prints nothing.
                                isPrinting = saveData(false, false);
                                if (isPrinting) {
                                    transactionType = currentGuid;
                                    transactionNumber = currentNumber;
                                    success = true;
                                } else isSaved = false;
                            }

                            // Runs only when this pass actually saved the bill, and inside the
                            // same transaction.
                            if (isSaved && success) Global.afterPrintSave(PosSales.this, transactionType, appState.closeOnPrint);
                            AppContext.getDb().transactionSuccess();

                        } catch (Exception e) {
                            // On any failure the transaction is rolled back, the context is reset,
                            // a new bill is undone and the error is shown; isSaved false prevents
                            // printing.
                            isSaved = false;
                            ArbGlobal.addError("Acc605", e);
                            AppContext.getDb().transactionRollback();
                            AppContext.resetAfterError(PosSales.this);
                            if (isNewTransaction) undoNewBill();
                            showMesDialog(R.string.meg_error_saving, String.valueOf(e.getMessage()));
                        } finally {
                            // The wait dialog always closes. After a save the bill is printed,
                            // then reloaded by number and GUID, or a new bill is started when
                            // closeOnPrint or directPrint is on.
                            closeDialogWait(v);
                            if (isSaved) {
                                printReport(transactionType, appState.printType, false, latinReports, AppContext.userGuid, sendReports, isPreview, appState.printCopies, createPrintParams(PosSales.this));
                                if (!appState.closeOnPrint && !AppSettings.directPrint) reloadBill(transactionNumber, transactionType);
                                else startNewBill();
                            }
                        }
                    }
                }.start();

            } catch (Exception e) {
                ArbGlobal.addError("Acc905", e);
            }
        } else {
            // Reprints the stored bill by currentGuid without saving, on a worker thread.
            showDialogWait(v, R.string.print_please_wait, false);
            new Thread() {
                @Override
                public void run() {
                    try {
                        printReport(currentGuid, appState.printType, false, latinReports, AppContext.userGuid, sendReports, isPreview, appState.printCopies, createPrintParams(PosSales.this));
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1130", e);
                    } finally {
                        closeDialogWait(v);
                    }
                }
            }.start();
        }
    }

    /**
     * Builds the print header from the pattern name and the customer name. customersView must
     * already carry a tag from loadCustomer, otherwise toString fails on null.
     */
    public static HeaderInfo createPrintParams(PosSales posSales) {
        HeaderInfo h = new HeaderInfo(0);
        h.patternName = posSales.appState.name;
        h.customerName = posSales.customersView.getTag().toString();
        return h;
    }

    public void clickOpenStairs(View v) {
        // Opens the open-stairs screen for the current user.
        Global.stairs.open(this, AppContext.userGuid);
    }

    public void clickDeleteBill(View v) {
        deleteBill();
    }

    @Override
    public void previewWithout(View v) {
        // Each preview and printing variant runs the parent handler, then printBill. This one
        // passes isPrinted false, so the bill is printed as stored without saving.
        super.previewWithout(v);
        printBill(v, AccOptions.latinReports, true, false, false);
    }

    @Override
    public void previewBill(View v) {
        super.previewBill(v);
        // Saves and then prints, with sendReports on and isPreview off.
        printBill(v, AccOptions.latinReports, true, false, true);
    }

    @Override
    public void previewA4(View v) {
        super.previewA4(v);
        // Same as previewBill but with isPreview on.
        printBill(v, AccOptions.latinReports, true, true, true);
    }

    @Override
    public void previewLatin(View v) {
        super.previewLatin(v);
        // Negates latinReports for the arabicReports argument, so it uses the report language
        // opposite to previewBill.
        printBill(v, !AccOptions.latinReports, true, false, true);
    }

    @Override
    public void previewA4Latin(View v) {
        super.previewA4Latin(v);
        // Passes true for arabicReports whatever the option says, with isPreview on.
        printBill(v, true, true, true, true);
    }

    @Override
    public void printingWithout(View v) {
        super.printingWithout(v);
        // Prints without saving; sendReports follows AccOptions.printPreview.
        printBill(v, AccOptions.latinReports, AccOptions.printPreview, false, false);
    }

    @Override
    public void printingBill(View v) {
        super.printingBill(v);
        // Saves and prints, like clickPrint.
        printBill(v, AccOptions.latinReports, AccOptions.printPreview, false, true);
    }

    @Override
    public void printingLatin(View v) {
        super.printingLatin(v);
        // Like printingBill, but with the report language opposite to AccOptions.latinReports.
        printBill(v, !AccOptions.latinReports, AccOptions.printPreview, false, true);
    }

    @Override
    public void clickSave(View v) {
        // Reset to 0 before the base save so that a normal save never keeps the held state from an
        // earlier hold.
        holdBillFlag = 0;
        super.clickSave(v);
    }

    public void clickHoldBill(View v) {
        // Set to 1 before the same base save path, so the bill is saved as held and appears under
        // outstanding bills.
        holdBillFlag = 1;
        super.clickSave(v);
    }

    public void clickReturn(View v) {
        // Starts a return through the base class returnBill.
        returnBill();
    }

    public void clickScreenClear(View v) {
        // Resets the screen to defaults through resetSaleScreen.
        resetSaleScreen();
    }


    @Override
    public final String getCurrentDate() {
        AppContext.getDateNow();
        // Returns today's date from AppContext.
        return AppContext.getDateNow();
    }

    public final class PayTypeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            AppState state = appState;
            // Does nothing unless the app state allows choosing the pay type.
            if (!state.choosePayType) return;
            try {
                payTypeDialog = new CustomDialog(PosSales.this, R.layout.pay_type, R.string.payment);
                Button but = (Button) payTypeDialog.findViewById(R.id.butCash);
                // Each button carries its pay-type index as a tag (cash 0 through PayPal 5, cancel
                // -1). Credit card, gift card and PayPal rows are hidden when disabled, but their
                // buttons are still tagged.
                but.setTag(Integer.valueOf(0));
                but.setOnClickListener(new PayTypeChoiceListener());
                but = (Button) payTypeDialog.findViewById(R.id.butFutures);
                but.setTag(Integer.valueOf(1));
                but.setOnClickListener(new PayTypeChoiceListener());
                but = (Button) payTypeDialog.findViewById(R.id.butBank);
                but.setTag(Integer.valueOf(2));
                but.setOnClickListener(new PayTypeChoiceListener());
                but = (Button) payTypeDialog.findViewById(R.id.butCreditCard);
                but.setTag(Integer.valueOf(3));
                but.setOnClickListener(new PayTypeChoiceListener());
                if (!state.useCreditCard) payTypeDialog.findViewById(R.id.layoutCreditCard).setVisibility(View.GONE);
                but = (Button) payTypeDialog.findViewById(R.id.butGiftCard);
                but.setTag(Integer.valueOf(4));
                but.setOnClickListener(new PayTypeChoiceListener());
                if (!state.useGiftCard) payTypeDialog.findViewById(R.id.layoutGiftCard).setVisibility(View.GONE);
                but = (Button) payTypeDialog.findViewById(R.id.butPaypal);
                but.setTag(Integer.valueOf(5));
                but.setOnClickListener(new PayTypeChoiceListener());
                if (!state.usePaypal) payTypeDialog.findViewById(R.id.layoutPaypal).setVisibility(View.GONE);
                but = (Button) payTypeDialog.findViewById(R.id.butCancel);
                but.setTag(Integer.valueOf(-1));
                but.setOnClickListener(new PayTypeChoiceListener());
                payTypeDialog.setCanceledOnTouchOutside(true);
                payTypeDialog.show();
            } catch (Exception e) {
                ArbGlobal.addError("Acc725", e);
            }
        }
    }

    public final class PayTypeChoiceListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            int payType = (Integer) v.getTag();
            // Cancel (-1) leaves the pay type unchanged; the dialog is dismissed either way.
            if (payType != -1) {
                setPayType(payType);
            }
            payTypeDialog.dismiss();
        }
    }

    public final class CustomersClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // An empty search opens the full customer list.
            loadCustomers("");
        }
    }

    public final class CustomersLongClickListener implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View v) {
            try {
                // Opens the card customers screen; returning true consumes the long press so no
                // normal click follows.
                Global.mainActivity.showActivityReconnect(CardCustomers.class);
            } catch (Exception e) {
                ArbGlobal.addError("DB388", e);
            }
            return true;
        }
    }

    public final class PrintClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            clickPrint(v);
        }
    }

    public final class SaveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            clickSave(v);
        }
    }

    public final class MenuClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                MenuDialog menu = new MenuDialog();
                // Opens the menu with showAll off.
                menu.showAll = false;
                menu.show(PosSales.this, v);
            } catch (Exception e) {
                ArbGlobal.addError("Acc955", e);
            }
        }
    }

    public final class SubTotalClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // An empty pad returns early, because takeInputAmount would otherwise give 0 and
                // overwrite the field. For example, pad "10" puts 10 into discountPercentView,
                // clears the pad and recalculates totals.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                discountPercentView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class TotalClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern as above; the amount goes into extraPercentView.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                extraPercentView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class DiscountClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern; the pad amount becomes the discount amount.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                discountView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class ExtraClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern; the pad amount becomes the extra amount.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                extraView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class TaxClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern; the pad amount goes into the tax field.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                taxView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class CashClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern; the pad amount becomes the cash payment.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                cashView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class BankClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern; the pad amount becomes the bank payment.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                bankView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }

    public final class PointsClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {

                // Same pattern; the pad amount becomes the points payment.
                if (calcInput.getStr().trim().equals("")) return;
                double value = takeInputAmount();
                pointsView.setPrice(value);
                calcTotals();

            } catch (Exception e) {
                ArbGlobal.addError("Acc281", e);
            }
        }
    }
}
