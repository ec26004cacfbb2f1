/*
 * Drives a touch point-of-sale bill screen over the Pos table: onCreate picks a layout from the
 * stored per-pattern style and the screen orientation, and startSetting loads the pattern and
 * binds every field, spinner, button and listener according to its show flags. Tapping a group
 * leads through requestMaterials to loadMaterialsForGroup, which fills the material grid; edits to
 * totals fields rerun calcTotals through a watcher that cannot re-enter itself. Saving, paying and
 * printing run on worker threads inside database transactions and share the isPrinting and
 * isSaving flags, so a bill saved for an order print is not saved again by the next print or paid
 * action. Picking a table can reopen that table's open bill or add its opening materials, and
 * printOrderAsync can move the current items into another open bill on the same table instead of
 * saving a new one.
 */
package acc.app.accapp;

import helpers.AppConfig;
import helpers.AppContext;
import helpers.BillItemList;
import helpers.CallLogClickListener;
import helpers.ContextMenuOpener;
import helpers.DbSyncCallback;
import helpers.DelayThread;
import helpers.DelayedRefresh;
import helpers.DialogDismissListener;
import helpers.DisplayHelper;
import helpers.GroupsListAdapter;
import helpers.MaterialsListAdapter;
import helpers.MenuDialog;
import helpers.OpenBillTask;
import helpers.PosDetailsDialog;
import helpers.PrintBillWithNumber;
import helpers.PrintOrderTask;
import helpers.ServiceStarter;
import helpers.ShowTitleTask;
import helpers.TableGuidUpdater;
import helpers.TableMergeDialog;
import helpers.TablesSelector;
import helpers.ViewResetRunnable;

import lists.RecordListLoader;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CustomersEdit;
import acc.app.acclib.PaymentSpinner;
import acc.app.acclib.StateBillSpinner;
import acc.app.acclib.TablesEdit;
import acc.app.acclib.TypeBillSpinner;
import acc.app.acclib.UsersEdit;
import acc.app.acclib.WaitersEdit;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AccountRecord;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BillItemRow;
import acc.db.arbdatabase.BillSummary;
import acc.db.arbdatabase.BillTotals;
import acc.db.arbdatabase.CustomDialog;
import acc.db.arbdatabase.DatabaseConfig;
import acc.db.arbdatabase.DbLookupEdit;
import acc.db.arbdatabase.DbManager;
import acc.db.arbdatabase.FeatureLicense;
import acc.db.arbdatabase.GlobalSettings;
import acc.db.arbdatabase.LocationPicker;
import acc.db.arbdatabase.OpenBillInfo;
import acc.db.arbdatabase.PrintExtra;
import acc.db.arbdatabase.RecordList;
import acc.db.arbdatabase.SetGuidTask;
import acc.db.arbdatabase.SqlFormat;
import acc.db.arbdatabase.SqlListPage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class PosTouchBase extends BasePosActivity {

    /**
     * Marker for "no record". Table, customer, host, bill and group-list values are compared with
     * it, never with null, to decide whether anything is selected or stored.
     */
    private static final String DEFAULT_GUID = "00000000-0000-0000-0000-000000000000";
    public static final int DEFAULT_STYLE;
    /**
     * Replaced on each showLoginDialog call and read back by LoginDialogClick to reach its
     * username and password fields, so only the latest login dialog is wired to the handler.
     */
    public CustomDialog loginDialog;
    /**
     * Per-pattern layout style read in onCreate from the "stylePos_" + patternGuid setting,
     * default -1. Only the value 1 selects the quick layouts; changeStyle stores 0 when this is 1
     * and 1 otherwise.
     */
    public int styleValue;
    public TextView dateText;
    public TablesEdit tablesEdit;
    public CustomersEdit customersEdit;
    public WaitersEdit waitersEdit;
    public CalendarEdit billDateEdit;
    public CalendarEdit deliveryDateEdit;
    public TextView numberText;
    public TextView dailyNumberText;
    public MaterialsListAdapter materialsAdapter;
    public StateBillSpinner stateSpinner;
    public PaymentSpinner paymentSpinner;
    public TypeBillSpinner typeBillSpinner;
    public GroupsListAdapter groupsAdapter;
    public ImageView deleteImage;
    public ArbDbButton printOrdersButton;
    public TextView addressText;
    public CustomDialog addressDialog;
    /**
     * Table the loaded bill was stored with. openBill sets it and clearBill resets it.
     * syncTableOrderState compares it with the table now picked to see whether the bill was moved
     * to another table.
     */
    public String lastTableGuid = DEFAULT_GUID;
    public boolean isActive = false;
    /**
     * These three are copied from AppSettings when the activity object is built, so a settings
     * change made while the screen is open does not reach the grids until the activity is
     * recreated.
     */
    public int groupsColumns = AppSettings.groupsColumns;
    public int materialsColumns = AppSettings.materialsColumns;
    public boolean separateGroupsView = AppSettings.separateGroupsView;
    /**
     * While true, selectCustomer still sets the price field and shows the address, but it skips
     * pay-type selection, the fixed customer discount and the automatic address dialog. Callers
     * raise it around customer changes made by code, such as defaults or loading a stored bill.
     */
    public boolean suppressCustomerEvents = false;
    /**
     * One-shot flag read by the tables listener. When set, the next table pick clears it and
     * prints orders for that table if a real table was chosen, instead of opening or preparing a
     * bill.
     */
    public boolean skipTableUpdate = false;
    /**
     * When true, printOrderAsync drops its table-required check for the app types that otherwise
     * refuse to print orders without a table.
     */
    public boolean skipTableCheck = false;
    /**
     * Read only by changeBillPage for app types 2 and 3. It raises their page limit from 1 to 2
     * and changes which bill panes each page hides.
     */
    public boolean showExtraBillPages = false;
    public String lastCustomerGuid = DEFAULT_GUID;
    /**
     * Guard for totalsWatcher. It is true only while calcTotals runs from that watcher.
     */
    public boolean inTextChange = false;
    /**
     * Attached to the discount, extra, tax and three payment fields. If calcTotals writes into any
     * of those fields, the nested callback sees inTextChange and returns at once instead of
     * recursing. The finally clears the guard even when calcTotals throws, so later edits still
     * recalculate.
     */
    public final TextWatcher totalsWatcher = new TextWatcher() {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            if (inTextChange) {
                return;
            }
            inTextChange = true;
            try {
                calcTotals();
            } finally {
                inTextChange = false;
            }
        }
    };
    /**
     * Guard for requestMaterials. While it is set, further requests are dropped, not queued, so a
     * second group tap during a load is ignored. requestMaterials clears it itself on non-MSSQL
     * databases, and the MaterialsLoader worker clears it on MSSQL.
     */
    public boolean isMaterialsLoading = false;
    /**
     * Last query text loadMaterialsForGroup built. An identical query returns early, so the same
     * group with the same price index and bill type does not rebuild the adapter.
     */
    public String lastMaterialsQuery = "";
    /**
     * Raised by printOrderAsync before its worker starts and cleared when that worker ends.
     * printBill's worker polls until it is false, so a bill print started during an order save
     * waits for that save to finish.
     */
    public boolean isPrinting = false;
    /**
     * Set after printOrderAsync saved the bill. The next print or paid save then treats the bill
     * as already stored, skips a second save and clears the flag. An edit to the bill clears it too.
     */
    public boolean isSaving = false;
    /**
     * Whether the materials pane is the one showing. finish reads it to step back to the groups
     * pane instead of closing the screen.
     */
    public boolean materialsShown = false;
    /**
     * Held while openBill runs and while the tables listener handles a pick. The tables listener
     * returns early while it is set, so the listener does not handle a table change while either
     * of these is in progress.
     */
    public boolean isLoadingBill = false;

    static {
        DEFAULT_STYLE = 0;
    }

    /**
     * Builds the screen from the bill pattern. It loads the pattern, hides every optional section
     * whose show flag is off, wires lookups, spinners, buttons and watchers, loads the top-level
     * groups, and finally selects a table passed in the extras. Any failure in the main block is
     * logged with the last step tag reached, and the remaining steps are skipped.
     */
    @Override
    public final void startSetting() {
        // Each stage appends a tag to currentStep. The catch logs it with the exception, so a
        // failure report shows how far setup got.
        String currentStep = null;
        try {
            currentStep = "00-01";
            hasNumber = true;
            hasDate = true;
            numberField = "Number";
            dateField = "Date";
            orderField = "Date";
            tableName = "Pos";

            currentStep = "00-01-02";
            // This must run first: every later visibility and init decision reads pattern through
            // the settings alias.
            loadPattern(patternGuid, true, false);

            currentStep = "00-01-02-03";
            // settings is the same object as pattern, not a copy. Clearing showTables for app type
            // 3 therefore also changes what every other reader of pattern sees.
            BillSummary settings = pattern;
            if (AppConfig.appType == 3) {
                settings.showTables = false;
            }

            currentStep = "00-01-02-03-04";
            billDateEdit = (CalendarEdit) findViewById(R.id.editDate);
            billDateEdit.init(this);
            dateText = (TextView) findViewById(R.id.textDate);
            dateText.setText(getLang(R.string.acc_date) + ": " + DbManager.getDateText());

            deliveryDateEdit = (CalendarEdit) findViewById(R.id.editDeliveryDate);
            deliveryDateEdit.init(this);

            paymentSpinner = (PaymentSpinner) findViewById(R.id.spinnerPayment);
            paymentSpinner.init(this, settings.allowCash, settings.allowCredit, settings.allowBank, settings.allowPoints);

            typeBillSpinner = (TypeBillSpinner) findViewById(R.id.spinnerTypeBill);
            typeBillSpinner.init(this, false);

            tablesEdit = (TablesEdit) findViewById(R.id.editTables);
            tablesEdit.autoSelect = true;
            tablesEdit.hold1Field = "IsMaterialOpen";
            tablesEdit.init(this);

            addressText = (TextView) findViewById(R.id.textAddressCust);
            addressText.setText("");

            currentStep = "00-01-02-03-04-05-05A";
            // setVisibility(8) is View.GONE, which removes the row from the layout. The tables
            // row, the hosts row and the print-orders row each need both their pattern flag and
            // restaurant mode to stay visible.
            if (!settings.showTables || !GlobalSettings.isRestaurant()) {
                findViewById(R.id.layoutTables).setVisibility(8);
            }

            currentStep = currentStep + "-05B";
            if (!settings.showHosts || !GlobalSettings.isRestaurant()) {
                findViewById(R.id.layoutHosts).setVisibility(8);
            }

            currentStep = currentStep + "-05C";
            if (!settings.showTypeBill) {
                findViewById(R.id.layoutTypeBill).setVisibility(8);
            }

            currentStep = currentStep + "-05D";
            if (!settings.showDate) {
                findViewById(R.id.layoutDate).setVisibility(8);
            }

            currentStep = currentStep + "-05E";
            if (!settings.showDeliveryDate) {
                findViewById(R.id.layoutDeliveryDate).setVisibility(8);
            }

            currentStep = currentStep + "-05F";
            if (!settings.showPrintOrders || !GlobalSettings.isRestaurant()) {
                findViewById(R.id.layoutPrintOrders).setVisibility(8);
            }

            currentStep = currentStep + "-06A";
            if (!settings.showDetailsNotes) {
                findViewById(R.id.layoutDetailsNotes).setVisibility(8);
            }

            currentStep = currentStep + "-06B";
            if (!settings.showPayType) {
                findViewById(R.id.layoutPayType).setVisibility(8);
            }

            currentStep = currentStep + "-06C";
            if (!settings.showState) {
                findViewById(R.id.layoutStateBill).setVisibility(8);
            }

            currentStep = currentStep + "-06D";
            // App type 10 drops the totals block, the right pane and the details notes whatever
            // the pattern says. This runs after the per-flag checks, so it wins over them.
            if (AppConfig.appType == 10) {
                findViewById(R.id.layoutTotalPos).setVisibility(8);
                findViewById(R.id.layoutRightPos).setVisibility(8);
                findViewById(R.id.layoutDetailsNotes).setVisibility(8);
            }

            currentStep = currentStep + "-07";
            // Suppression stays on while the customer lookup is initialised, so any customer
            // selection fired during init skips pay-type, discount and address side effects.
            suppressCustomerEvents = true;
            customersEdit = (CustomersEdit) findViewById(R.id.editCustomers);
            if (AppConfig.appType != 5) {
                customersEdit.nameText = (TextView) findViewById(R.id.textCustomers);
            }
            // The hold fields name the extra customer columns the lookup carries with each record.
            // selectCustomer reads hold1 as the price index and showCustomerAddress reads hold2
            // and hold3 as the two addresses. The listener below passes hold4 as the account and
            // hold5 as the discount.
            customersEdit.hold1Field = "DefPrice";
            customersEdit.hold2Field = "Address";
            customersEdit.hold3Field = "Address2";
            customersEdit.hold4Field = "AccountGUID";
            customersEdit.hold5Field = "DefDiscount";
            customersEdit.allowAdd = AppSettings.allowAddCustomers;
            customersEdit.autoSelect = true;
            customersEdit.initCustomers(this);
            customersEdit.setFilter(settings.accountFilter, settings.filterCustomers);

            editorEdit = (UsersEdit) findViewById(R.id.editEditor);
            editorEdit.init(this);

            currentStep = currentStep + "-08";
            balanceText = (TextView) findViewById(R.id.textBalanceTop);
            registerNumberEdit = (ArbDBEditText) findViewById(R.id.editNumberRegester);

            currentStep = currentStep + "-09";
            // Each customer pick runs selectCustomer with the record's account GUID and its
            // discount text converted to a number, for example "5" becomes 5.0. A discount that is
            // zero or negative leaves the discount fields unlocked.
            customersEdit.setOnSetGuid(new DbLookupEdit.AccountGuidListener() {
                @Override
                public final void onSetGuid(AccountRecord record, String text) {
                    ArbGlobal.addMes("hold5: " + record.hold5);
                    selectCustomer(record.guid, record.hold4, ArbConvert.StrToDouble(record.hold5));
                }
            });
            // Customer events are re-enabled only after the listener is attached. Note that
            // selectCustomer's finally also forces this flag to false.
            suppressCustomerEvents = false;

            waitersEdit = (WaitersEdit) findViewById(R.id.editHosts);
            // Only active waiters are offered in the hosts lookup.
            waitersEdit.onlyActive = true;
            waitersEdit.init(this);

            currentStep = currentStep + "-10";
            numberText = (TextView) findViewById(R.id.textNumber);
            dailyNumberText = (TextView) findViewById(R.id.textNumberDay);

            currentStep = currentStep + "-11";
            if (!GlobalSettings.showNumber) {
                numberText.setVisibility(8);
            }
            setupHeader();

            currentStep = currentStep + "-12";
            stateSpinner = (StateBillSpinner) findViewById(R.id.spinnerState);
            stateSpinner.init(this, false);

            currentStep = currentStep + "-13";
            TextView groupsText = (TextView) findViewById(R.id.textGroups);
            // The tag picks the screen GroupsOrMaterialsOpener starts: 0 opens CardGroups and 1
            // opens CardMaterials. The empty-list placeholders thus lead to the card where groups
            // or materials can be added.
            groupsText.setTag(0);
            groupsText.setOnClickListener(new GroupsOrMaterialsOpener());

            TextView materialsText = (TextView) findViewById(R.id.textMats);
            materialsText.setTag(1);
            materialsText.setOnClickListener(new GroupsOrMaterialsOpener());

            currentStep = currentStep + "-14";
            bindPosButtons();

            currentStep = currentStep + "-15";
            deleteImage = (ImageView) findViewById(R.id.imagePosDelete);
            // Delete mode starts off, and the view reset is posted to the UI thread so the bill
            // rows redraw without the delete state.
            deleteMode = false;
            runOnUiThread(new ViewResetRunnable(this));

            ArbDbButton groupsButton = (ArbDbButton) findViewById(R.id.butGroups);
            groupsButton.setBackgroundIcon(R.drawable.but_groups);
            groupsButton.setOnClickListener(new GroupsButtonClick());

            ArbDbButton printButton = (ArbDbButton) findViewById(R.id.butPrint);
            printButton.setIcon(R.drawable.but_print);
            printButton.setOnClickListener(new PrintButtonClick());
            // Long press uses the base class's print menu, while a short press goes through
            // clickPrint.
            printButton.setOnLongClickListener(new BasePosActivity.PrintLongClick());

            ArbDbButton printWaiterButton = (ArbDbButton) findViewById(R.id.butPrintWaiter);
            printWaiterButton.setIcon(R.drawable.but_print);
            // The waiter print button shares the same handlers as the main print button, so both
            // print the bill with identical options.
            printWaiterButton.setOnClickListener(new PrintButtonClick());
            printWaiterButton.setOnLongClickListener(new BasePosActivity.PrintLongClick());

            printOrdersButton = (ArbDbButton) findViewById(R.id.butPrintOrders);
            printOrdersButton.setOnClickListener(new PrintOrdersClick());
            printOrdersButton.setOnLongClickListener(new PrintOrdersLongClick());

            currentStep = currentStep + "-16";
            ArbDbButton saveButton = (ArbDbButton) findViewById(R.id.butSave);
            saveButton.setIcon(R.drawable.but_save);
            saveButton.setOnClickListener(new SaveButtonClick());

            currentStep = currentStep + "-17";
            setupDetails();

            currentStep = currentStep + "-18";
            if (AppConfig.appType == 5) {
                findViewById(R.id.layoutPrint).setVisibility(8);
                findViewById(R.id.layoutViewBill03).setVisibility(8);
                findViewById(R.id.layoutViewBill02).setVisibility(8);
                findViewById(R.id.layoutViewBill01).setVisibility(8);
                findViewById(R.id.layoutViewBillArrow).setVisibility(8);
            }

            currentStep = currentStep + "-19";
            if (settings.showPrintTitle) {
                View printTitle = (LinearLayout) findViewById(R.id.layoutPrintTitle);
                // 0 is View.VISIBLE. The print-title strip is hidden by default and shown only
                // when the pattern asks for it; a tap prints without the pre-print dialogs.
                printTitle.setVisibility(0);
                printTitle.setOnClickListener(new PrintTitleClick());
            }

            currentStep = currentStep + "-20";
            // The register-number field is shown only on a server-mode connection, even when the
            // pattern enables it.
            if (settings.showRegisterNumber && DbManager.isServerMode()) {
                findViewById(R.id.layoutNumberRegester).setVisibility(0);
            }
            if (settings.showOriginalBills) {
                findViewById(R.id.layoutOriginalBills).setVisibility(0);
            }

            currentStep = currentStep + "-21";
            // Operation 0 applies the stored page to the panes without moving, so the screen opens
            // on the page last used.
            changeBillPage(0);

            super.startSetting();

            // DEFAULT_GUID as the selected group loads the top level: parent groups when
            // useParentGroups is on, otherwise every visible group that has materials.
            loadGroups(DEFAULT_GUID);

            currentStep = currentStep + "-22";
            // Adapter column headers follow the pattern's column flags, so headers and row cells
            // hide together.
            if (!settings.showUnityColumn) {
                findViewById(R.id.layoutUnityAdapter).setVisibility(8);
            }
            if (!settings.showBarcodeColumn) {
                findViewById(R.id.layoutBarcodeAdapter).setVisibility(8);
            }
            if (!settings.showSizeColumn) {
                findViewById(R.id.layoutSizeAdapter).setVisibility(8);
            }
            if (!settings.showColorColumn) {
                findViewById(R.id.layoutColorAdapter).setVisibility(8);
            }
            if (!settings.showNotesColumn) {
                findViewById(R.id.layoutNotesAdapter).setVisibility(8);
            }
            if (!settings.showVatColumn) {
                findViewById(R.id.layoutVATAdapter).setVisibility(8);
            }
            if (!settings.showVatPercentColumn) {
                findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(8);
            }
            if (!settings.showDiscColumn) {
                findViewById(R.id.layoutDiscAdapter).setVisibility(8);
            }
            if (!settings.showDiscPercentColumn) {
                findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(8);
            }
            if (!settings.showExtraColumn) {
                findViewById(R.id.layoutExtraAdapter).setVisibility(8);
            }
            if (!settings.showExtraPercentColumn) {
                findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(8);
            }
            if (!settings.showBonusQtyColumn) {
                findViewById(R.id.layoutBonusQtyAdapter).setVisibility(8);
            }
            // The editor row is hidden by default and shown only for app type 1 with the pattern
            // flag set.
            if (settings.showEditor && AppConfig.appType == 1) {
                findViewById(R.id.layoutEditor).setVisibility(0);
            }
            if (!AppSettings.showSave) {
                findViewById(R.id.layoutSave).setVisibility(8);
            }

            currentStep = currentStep + "-23";
            // Any edit to discount, extra, tax or a payment amount recalculates the totals through
            // the guarded watcher.
            discEdit.addTextChangedListener(totalsWatcher);
            extraEdit.addTextChangedListener(totalsWatcher);
            taxEdit.addTextChangedListener(totalsWatcher);
            payCashEdit.addTextChangedListener(totalsWatcher);
            payBankEdit.addTextChangedListener(totalsWatcher);
            payPointsEdit.addTextChangedListener(totalsWatcher);

            currentStep = currentStep + "-24";
            discPercentEdit.addTextChangedListener(discPercentWatcher);
            extraPercentEdit.addTextChangedListener(extraPercentWatcher);

            // Table pick handler. A one-shot print request is served first. Otherwise, on a fresh
            // bill with no selected row, an open bill already on that table is opened instead. If
            // none exists, the bill type is reset to index 0 and the table's opening materials may
            // be added.
            tablesEdit.setOnSetGuid(new DbLookupEdit.AccountGuidListener() {
                @Override
                public final void onSetGuid(AccountRecord record, String text) {
                    // skipTableUpdate is cleared before anything else, so a failure in
                    // printOrderAsync cannot leave the next pick stuck in print mode.
                    if (skipTableUpdate) {
                        skipTableUpdate = false;
                        if (!record.guid.equals(DEFAULT_GUID)) {
                            printOrderAsync(printOrdersButton, false,
                                    AppSettings.printDirect, false);
                        }
                        return;
                    }
                    String selectedGuid = record.guid;
                    boolean openMaterial = ArbConvert.StrToBool(record.hold1);
                    // Clearing the table, or a pick that arrives while a bill is loading, changes
                    // nothing.
                    if (selectedGuid.equals(DEFAULT_GUID) || isLoadingBill) {
                        return;
                    }
                    isLoadingBill = true;
                    try {
                        boolean noCurrentRow = currentRow == -1;
                        // Only a new bill with no selected row looks for an existing bill. An
                        // edited or stored bill keeps its own content when the table changes.
                        if (billGuid.equals(DEFAULT_GUID) && noCurrentRow) {
                            // Matches bills on this table that are neither in the recycle bin nor
                            // exported and whose StateBill is below 2, the value savePaidBill
                            // writes on payment. If several match, getValueGuid decides which GUID
                            // comes back.
                            String openFilter = " TableGUID = '" + selectedGuid
                                    + "' and IsRecycleBin = 0 and IsExport = 0 and StateBill < " + Integer.toString(2);
                            String openBillGuid = DbManager.getDb().getValueGuid("Pos", "GUID", openFilter);
                            if (!openBillGuid.equals(DEFAULT_GUID)) {
                                // Returning here skips the reset below; the finally still clears
                                // isLoadingBill.
                                openBillAt(-1, openBillGuid);
                                return;
                            }
                        }

                        typeBillSpinner.setIndex(0);
                        // Opening materials need three things: the picked table's hold1 (the
                        // IsMaterialOpen column) true, a table material configured, and a bill not
                        // yet stored.
                        if (openMaterial && !AppSettings.tableMaterial.equals(DEFAULT_GUID)
                                && billGuid.equals(DEFAULT_GUID)) {
                            // If any quantity is already on the bill, the opening items are
                            // refused with a message rather than added after other items.
                            if (billItems.getTotals().qty != 0.0) {
                                showMes(R.string.mes_opening_materials_connot_added);
                            } else {
                                addMaterial(AppSettings.tableMaterial, 1.0, 0.0, "", "", "", true);
                                // After addMaterial, currentRow points at the row just added.
                                // Marking it fixed keeps it from being edited like ordinary items;
                                // a currentRow of -1 means nothing was added and nothing is
                                // marked.
                                int addedRow = currentRow;
                                BillItemRow[] rows = billRows;
                                if (addedRow >= 0) {
                                    rows[addedRow].isFixed = true;
                                }
                                // The second table material is added only when configured, and
                                // only after the first, so the first always comes first.
                                if (!AppSettings.tableMaterial2.equals(DEFAULT_GUID)) {
                                    addMaterial(AppSettings.tableMaterial2, 1.0, 0.0, "", "", "", true);
                                    int secondRow = currentRow;
                                    if (secondRow >= 0) {
                                        rows[secondRow].isFixed = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception ex2) {
                        ArbGlobal.addError("Acc1161", ex2);
                    } finally {
                        isLoadingBill = false;
                    }
                }
            });

            // Runs after every listener is in place, so the initial refresh and detail load reach
            // the watchers and lookups set up above.
            updateControls(true);
            loadDetails();
            refresh();
            applyGroupsWeight();
            applyDetailsWeight();
            showMaterialsView(false);

            currentStep = currentStep + "-25";
            // Payment-type changes need no immediate action; the selected number is read when the
            // bill is saved or printed.
            paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) {}
            });

            // The bill type selects the price field and price index, so changing it reloads the
            // current group's materials with the matching prices.
            typeBillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (groupsAdapter != null) {
                            requestMaterials(groupsAdapter.getSelectedGuid());
                        }
                    } catch (Exception ex2) {
                        ArbGlobal.addError("Acc520", ex2);
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> parent) { }
            });

            setupPayments();
            currentStep = currentStep + "-26";
            if (!AppSettings.showCustomers) {
                findViewById(R.id.layoutCustomers).setVisibility(8);
            }

            ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
            menuImage.setImageResource(R.drawable.arb_db_menu);
            menuImage.setOnClickListener(new MenuClick());
            menuImage.setOnLongClickListener(new MenuLongClick());

            currentStep = currentStep + "-27";
            // App type 14 hides several bill panes. The arrow strip gets 4, View.INVISIBLE, which
            // keeps its space in the layout while hiding it.
            if (AppConfig.appType == 14) {
                findViewById(R.id.layoutPrintOrders).setVisibility(8);
                findViewById(R.id.layoutViewBill04).setVisibility(8);
                findViewById(R.id.layoutViewBill03).setVisibility(8);
                findViewById(R.id.layoutViewBill01).setVisibility(8);
                findViewById(R.id.layoutViewBill00).setVisibility(8);
                findViewById(R.id.layoutViewBillArrow).setVisibility(4);
            }

            currentStep = currentStep + "-28";
            // A blocked access mode removes both save and print-orders, so the bill can be viewed
            // but not stored from this screen.
            if (getAccess() == AccessMode.Block) {
                findViewById(R.id.layoutSave).setVisibility(8);
                findViewById(R.id.layoutPrintOrders).setVisibility(8);
            }

        } catch (Exception ex_2) {
            ArbGlobal.addError("Acc953", ex_2, currentStep);
        }

        // This block runs even after the setup block above failed, since that block catches
        // everything. Its own errors are swallowed without logging.
        try {
            String prevTableGuid = getExtrasGUID("TableGUID");
            if (!prevTableGuid.equals(DEFAULT_GUID)) {
                // A table GUID passed in the extras preselects that table. loadDefaults is cleared
                // first, and the title task is posted only when the screen is not in the isActive
                // mode.
                loadDefaults = false;
                tablesEdit.setGUID(prevTableGuid);
                if (!isActive) {
                    runOnUiThread(new ShowTitleTask(this));
                }
            }
        } catch (Exception ex_3) {
        }
    }

    /**
     * Chooses the layout before any view lookup. Style 1 outside kiosk mode gives the quick
     * layouts; every other value gives the touch layouts, whose row layout depends on images,
     * group columns and kiosk mode. setupLayout runs after setContentView in both branches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppContext.currentActivity = this;
            patternGuid = getExtrasGUID("PatternsGUID");
            styleValue = GlobalSettings.getInt(-1, "stylePos_" + patternGuid);
            // The default style -1 and the value 0 both take the touch branch; only 1 picks the
            // quick layouts.
            if (styleValue == 1 && !kioskMode) {
                if (GlobalSettings.isLandscape) {
                    setContentView(R.layout.pos_quick_landscape);
                    detailsLayout = R.layout.box_details_rest;
                } else {
                    setContentView(R.layout.pos_quick_portrait);
                    detailsLayout = R.layout.box_details_sales;
                }
                setupLayout();
            } else {
                touchMode = true;
                if (GlobalSettings.showImages) {
                    // The large touch row is used only with two group columns, a separate groups
                    // view and kiosk mode, all together. The images setting alone chooses between
                    // the two normal rows.
                    if (groupsColumns == 2 && separateGroupsView && kioskMode) {
                        rowLayout = R.layout.arb_db_row_touch_big;
                    } else {
                        rowLayout = R.layout.arb_db_row_touch;
                    }
                } else {
                    rowLayout = R.layout.arb_db_row_touch_notimage;
                }
                detailsLayout = R.layout.box_details_touch;
                if (GlobalSettings.isLandscape) {
                    setContentView(R.layout.pos_touch_landscape);
                } else {
                    if (GlobalSettings.isRestaurant()) {
                        setContentView(R.layout.pos_touch_rest_portrait);
                    } else {
                        setContentView(R.layout.pos_touch_sale_portrait);
                    }
                }
                setupLayout();

                // Touch layouts hide the plus and minus buttons, which the quick layouts keep.
                findViewById(R.id.layoutPosAdd).setVisibility(8);
                findViewById(R.id.layoutPosMinus).setVisibility(8);

                // Date editing is limited twice: lockDate makes the field read-only, and a user
                // without the allow_changes_date permission gets it disabled.
                if (AppSettings.lockDate) billDateEdit.setReadOnly();
                if (!AppConfig.hasPermission("allow_changes_date"))
                    billDateEdit.setEnabled(false);
            }
            // Set only when the layout code above completed without throwing.
            isCreated = true;

        } catch (Exception ex_4) {
            ArbGlobal.addError("Acc950", ex_4);
        }

        // This sits outside the try, so it runs even after a layout failure, provided pattern was
        // already loaded.
        if (pattern.startService) {
            new ServiceStarter(this).start();
        }
    }

    public void clickGroups(View view) {
        showMaterialsView(false);
    }

    /**
     * Ordinary print: language from latinDefault, close as the pattern says, direct or preview
     * from printDirect, not A4, save first, and pre-print dialogs allowed.
     */
    public void clickPrint(View view) {
        printBillWithOptions(view, AppSettings.latinDefault, pattern.closeAfterPrint, AppSettings.printDirect, false, true, false);
    }

    /**
     * Opens the payment dialog with a zero amount. The seventh flag is true when the chosen
     * customer differs from the pattern's default customer.
     */
    public void clickPaid(View view) {
        BillSummary settings = pattern;
        showPaymentDialog(0.0, view, false, false, false, true,
            !settings.customerGuid.equals(customersEdit.getGUID()), true);
    }

    /**
     * Delivery shortcut. When no waiter is chosen and exactly one host is marked for delivery,
     * that host is filled in. Then bill type index 3, which getPriceField maps to the delivery
     * price, is selected and the bill is printed.
     */
    public void clickDelivery(View view) {
        try {
            boolean noHost = waitersEdit.getGUID().equals(DEFAULT_GUID);
            if (noHost && DbManager.getDbRead().getCount("Hosts", "IsDelivery = 1") == 1)
                waitersEdit.setGUID(DbManager.getDbRead().getValueGuid("Hosts", "GUID", "IsDelivery = 1"));
            typeBillSpinner.setSelection(3);
            // The close-after flag is false only when closeDelivery is off and the installation is
            // restricted; otherwise the bill closes after printing.
            printBillWithOptions(view, false,
                    (!AppSettings.closeDelivery && GlobalSettings.isRestricted() ? false : true),
                    AppSettings.printDirect, false, true, false);
        } catch (Exception ex_12) {
            ArbGlobal.addError("Acc846", ex_12);
        }
    }

    /**
     * The preview and printing overrides each call the base method and then this class's print
     * path with fixed flags. Previews force directPrint true, the A4 variants set isA4, the Latin
     * variants flip latinDefault, and the "without" variants pass saveFirst false so nothing is
     * saved first.
     */
    @Override
    public void previewA4(View view) {
        super.previewA4(view);
        printBillWithOptions(view, AppSettings.latinDefault, pattern.closeAfterPrint, true, true, true, false);
    }

    @Override
    public void previewA4Latin(View view) {
        super.previewA4Latin(view);
        printBillWithOptions(view, true, pattern.closeAfterPrint, true, true, true, false);
    }

    @Override
    public void previewBill(View view) {
        super.previewBill(view);
        printBillWithOptions(view, AppSettings.latinDefault, pattern.closeAfterPrint, true, false, true, false);
    }

    @Override
    public void previewLatin(View view) {
        super.previewLatin(view);
        printBillWithOptions(view, !AppSettings.latinDefault, pattern.closeAfterPrint, true, false, true, false);
    }

    /**
     * Order previews go through printOrderAsync instead, which may move the items into the table's
     * open bill before printing.
     */
    @Override
    public void previewOrderA4(View view) {
        super.previewOrderA4(view);
        printOrderAsync(view, false, true, true);
    }

    @Override
    public void previewOrderA4Latin(View view) {
        super.previewOrderA4Latin(view);
        printOrderAsync(view, true, true, true);
    }

    @Override
    public void previewWithout(View view) {
        super.previewWithout(view);
        printBillWithOptions(view, AppSettings.latinDefault, pattern.closeAfterPrint, true, false, false, false);
    }

    @Override
    public void printingBill(View view) {
        super.printingBill(view);
        printBillWithOptions(view, AppSettings.latinDefault, pattern.closeAfterPrint, AppSettings.printDirect, false, true, false);
    }

    @Override
    public void printingLatin(View view) {
        super.printingLatin(view);
        printBillWithOptions(view, !AppSettings.latinDefault, pattern.closeAfterPrint, AppSettings.printDirect, false, true, false);
    }

    @Override
    public void printingWithout(View view) {
        super.printingWithout(view);
        printBillWithOptions(view, AppSettings.latinDefault, pattern.closeAfterPrint, AppSettings.printDirect, false, false, false);
    }

    /**
     * The base result is ignored. Success depends only on saveBillInternal, which can refuse when
     * the host is not allowed or another open bill holds the table.
     */
    @Override
    public final boolean insertBill(boolean checkTables, boolean preview) throws Exception {
        super.insertBill(checkTables, preview);
        return saveBillInternal(checkTables, preview, true);
    }

    @Override
    public final boolean updateBill(boolean checkTables, boolean isWatting) throws Exception {
        super.updateBill(checkTables, isWatting);
        return saveBillInternal(checkTables, isWatting, false);
    }

    /**
     * With a separate groups view, the first back or finish from the materials pane returns to
     * groups, and only the next call closes the screen.
     */
    @Override
    public void finish() {
        try {
            if (separateGroupsView && materialsShown) {
                showMaterialsView(false);
                return;
            }
        } catch (Exception ex_4) {
            ArbGlobal.addError("Acc732", ex_4);
        }

        super.finish();
    }

    /**
     * App types 2, 3 and 5 always get edit access whatever mode is passed in. Other types keep the
     * mode unchanged.
     */
    @Override
    public AccessMode checkEditAccess(AccessMode mode) {
        AccessMode result = mode;
        if (AppConfig.appType == 2 || AppConfig.appType == 3 || AppConfig.appType == 5)
            result = AccessMode.Allow;
        return result;
    }

    /**
     * Same rule as checkEditAccess, applied to deletion.
     */
    @Override
    public AccessMode checkDeleteAccess(AccessMode mode) {
        AccessMode result = mode;
        if (AppConfig.appType == 2 || AppConfig.appType == 3 || AppConfig.appType == 5)
            result = AccessMode.Allow;
        return result;
    }

    /**
     * Only a delete to trash clears isSaving. A permanent delete leaves the flag as it was.
     */
    @Override
    public final void deleteBill(boolean isDeleteToTrash) {
        super.deleteBill(isDeleteToTrash);
        if (isDeleteToTrash)
            isSaving = false;
    }

    @Override
    public void onSaveFlagChanged(boolean changed) {
        super.onSaveFlagChanged(changed);
        if (changed)
            isSaving = false;
    }

    /**
     * Marks the current bill paid and starts a new one, inside one transaction. An unchanged bill,
     * or one already saved by printOrderAsync, is not saved again. Otherwise it is saved with the
     * current user as editor. The stored row is then updated with CloseType 0, the current user
     * and StateBill 2.
     */
    public static void savePaidBill(PosTouchBase pos, View dialogView) {
        String paidGuid = pos.billGuid;
        boolean ok = false;
        try {
            // With no connection it shows the error and returns before any transaction starts, so
            // there is nothing to roll back.
            if (!pos.checkConnection(dialogView)) {
                pos.showMesDialog(R.string.meg_error_saving);
                return;
            }

            DbManager.getDb().transactionBegin();
            // isSaving means printOrderAsync just stored this bill. It is consumed here, so only
            // one later step skips the save.
            if (pos.isUnchanged() || pos.isSaving) {
                pos.isSaving = false;
                paidGuid = pos.billGuid;
                ok = true;

            } else {
                // autoClose is raised only for this save and always lowered in the finally, even
                // if save throws.
                if (AppSettings.autoCloseOnSave)
                    pos.autoClose = true;

                try {
                    pos.editorEdit.setGUID(DbManager.userGuid);
                    if (pos.save(false, false)) {
                        paidGuid = pos.billGuid;
                        ok = true;
                    }
                } finally {
                    pos.autoClose = false;
                }
            }

            // Runs only when there is a stored bill GUID to mark. If save returned false, the
            // commit below still runs, nothing is updated, and the error dialog follows.
            if (ok) {
                String sql = " update Pos set  CloseType = 0 , UserGUID = '" + DbManager.userGuid + "'"
                        + ", EditorGUID = '" + DbManager.userGuid + "'"
                        + ", StateBill = " + Integer.toString(2)
                        + " where GUID = '" + paidGuid + "'";
                DbManager.getDb().execSQL(sql);
            }
            DbManager.getDb().transactionSuccess();
        } catch (Exception ex1) {
            ArbGlobal.addError("Acc713", ex1);
            DbManager.getDb().transactionRollback();
        }

        // Decided after the commit or rollback. A successful payment always starts a fresh bill,
        // while any failure keeps the current bill on screen.
        if (ok) {
            pos.newBill();
        } else {
            pos.showMesDialog(R.string.meg_error_saving);
        }
    }

    /**
     * Finishes a print that followed a save. New bills first get their numbers shown through
     * updateNumbers. The saved bill is then printed with the pattern's print layout. Finally, app
     * type 3 quits the screen; otherwise the saved bill is reopened unless closing was requested
     * by the caller or by closeAfterSave.
     */
    public static void saveBillAndOpen(PosTouchBase pos, boolean isNewGuid, boolean isLatin,
                                       boolean afterSave, boolean closeAfter,
                                       String savedGuid, int savedNumber, boolean directPrint,
                                       boolean isA4) {
        BillSummary settings = pos.pattern;
        try {
            if (isNewGuid) {
                pos.updateNumbers(pos.billNumber, pos.dayNumber);
            }

            String printPatternGuid = settings.printPatternGuid;
            String userGuid = DbManager.userGuid;
            boolean printDetailed = settings.printDetailed;
            // The print extras carry the pattern name and the customer's display name.
            PrintExtra extra = new PrintExtra(0);
            extra.patternName = settings.patternName;
            extra.customerName = pos.customersEdit.getName();
            pos.printPos(savedGuid, printPatternGuid, afterSave, isLatin, userGuid, directPrint,
                    isA4, printDetailed, extra);

            if (AppConfig.appType == 3) {
                pos.quit();

            } else {
                if (!closeAfter && !GlobalSettings.closeAfterSave) {
                    pos.openBill(savedGuid, savedNumber);

                } else {
                    pos.newBill();
                }
            }
        } catch (Exception ex3) {
            ArbGlobal.addError("Acc272", ex3);
        }
    }

    /**
     * Finishes an order print after printOrderAsync saved. Numbers are shown for new bills and a
     * table change may be synced. App type 3 prints orders with no owner and quits. Other types
     * print with this screen as owner and then reopen the saved bill on the UI thread.
     */
    public static void saveAndPrintBill(PosTouchBase pos, boolean isNewGuid, boolean isLatin,
                                        boolean directPrint, boolean isA4) {
        try {
            if (isNewGuid) {
                pos.updateNumbers(pos.billNumber, pos.dayNumber);
            }
            if (AppSettings.trackTableChange) {
                pos.syncTableOrderState(isLatin);
            }

            // The GUID and number are read before printing, and OpenBillTask reopens exactly this
            // bill.
            String savedGuid = pos.billGuid;
            int savedNumber = pos.billNumber;
            if (AppConfig.appType == 3) {
                pos.printOrders(null, isLatin, directPrint, isA4);
                pos.quit();

            } else {
                pos.printOrders(pos, isLatin, directPrint, isA4);
                pos.runOnUiThread(new OpenBillTask(pos, savedGuid, savedNumber));
            }
        } catch (Exception ex3) {
            ArbGlobal.addError("Acc272", ex3);
        }
    }

    /**
     * Finds the host whose stored Password equals the typed password passed through
     * DbManager.encrypt and trimmed. Among those rows, the first whose Name or LatinName equals
     * the username exactly or ignoring case wins. For example, "ali" matches a Name of "ALI". No
     * match, or any error, gives DEFAULT_GUID.
     */
    public static String findHostByLogin(PosTouchBase pos, String username, String password) {
        String hostGuid = DEFAULT_GUID;
        try {
            String tableFilter = " Password = '"
                    + DbManager.encrypt(password).trim()
                    + "' ";
            ArbDbCursor cursor = null;
            try {
                String sql = "select GUID, Name, LatinName from Hosts where " + tableFilter;
                cursor = DbManager.getDbRead().rawQuery(sql);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String hostName = cursor.getStr("Name");
                    String latinHostName = cursor.getStr("LatinName");
                    if (username.equals(hostName) || username.equals(latinHostName)
                            || username.toUpperCase().equals(hostName.toUpperCase())
                            || username.toUpperCase().equals(latinHostName.toUpperCase())) {
                        String findGuid = cursor.getGuid("GUID");
                        // The cursor is closed before the early return.
                        cursor.close();
                        return findGuid;
                    }
                    cursor.moveToNext();
                }
            } catch (Exception ex2) {
                // On a read error the cursor is closed and the exception rethrown to the outer
                // catch, which logs it and falls through to DEFAULT_GUID.
                if (cursor != null)
                    cursor.close();
                throw ex2;
            }
            cursor.close();
        } catch (Exception ex1) {
            ArbGlobal.addError("Acc1087", ex1);
        }

        return hostGuid;
    }

    /**
     * Shared body of insertBill and updateBill. It reads every header field, applies the host
     * rules, and refuses to store when the host is not allowed or another open bill already holds
     * the table. It returns true only after insertPos or updatePos ran. The first two flags reach
     * insertPos only; updatePos never sees them.
     */
    public final boolean saveBillInternal(boolean isStart, boolean isCloch, boolean isInsert) throws Exception {
        String billDate = billDateEdit.getDate();
        String billDateTime = billDateEdit.getDateTime();
        String deliveryDate = deliveryDateEdit.getDate();
        String customerGuid = customersEdit.getGUID();
        String hostGuid = waitersEdit.getGUID();
        // App types 2 and 3, and app type 5 without waiter login, always store the logged-in host,
        // whatever the waiter field shows.
        if (AppConfig.appType == 2 || AppConfig.appType == 3)
            hostGuid = DbManager.hostGuid;
        if (AppConfig.appType == 5 && !AppSettings.waiterLogin)
            hostGuid = DbManager.hostGuid;

        String tableGuid = tablesEdit.getGUID();
        String notes = notesEdit.getStr();
        int state = stateSpinner.getIndex();
        int typeBill = typeBillSpinner.getIndex();
        int payType = paymentSpinner.getNumber();
        String registerNumber = registerNumberEdit.getStr();
        // Totals are computed at the current currency value, so amounts are stored in the same
        // currency the bill shows.
        BillTotals totals = calcBillTotals(getCurrencyVal());

        if (!canSaveForHost()) {
            showMes(R.string.meg_order_cannot_saved_another_user);
        } else {
            // A refusal here shows a message and returns false, so printBill then shows its
            // saving-error dialog.
            if (findOpenTableBill().found) {
                showMes(R.string.meg_table_used_save);
            } else {
                if (isInsert) {
                    insertPos(isStart, isCloch, billDate, billDateTime, deliveryDate, customerGuid, hostGuid,
                            tableGuid, typeBill, payType, notes, state, registerNumber, totals);
                } else {
                    updatePos(billDate, billDateTime, deliveryDate, customerGuid, hostGuid, tableGuid,
                            typeBill, payType, notes, state, registerNumber, totals);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the bill state and prices before a save or print. When takeawayState is not -1 and the
     * bill type is index 1 (the takeaway price), the state is set to takeawayState unless it
     * already has it. For example, takeawayState 1 with state 0 becomes 1. With recalcBeforePrint
     * on, prices and totals are recomputed.
     */
    public final void applyDefaultState() {
        BillSummary settings = pattern;
        if (settings.takeawayState != -1) {
            int stateIndex = getStateIndex();
            if (getTypeBillIndex() == 1 && settings.takeawayState != stateIndex)
                stateSpinner.setNumber(settings.takeawayState);
        }
        if (AppSettings.recalcBeforePrint) {
            recalcPrices();
            calcTotals();
        }
    }

    @Override
    public final boolean validateBill() {
        // Defaults go first, so the base validation checks the state and totals that will actually
        // be stored.
        applyDefaultState();
        return super.validateBill();
    }

    /**
     * Shows characters 11 to 15 of a "yyyy-MM-dd HH:mm..." text, which is the HH:mm part. A string
     * shorter than 16 characters throws here.
     */
    public final void showTime(String datetime) {
        dateText.setText(getLang(R.string.acc_date) + ": " + datetime.substring(11, 16));
    }

    /**
     * Acts only when the bill's stored table (lastTableGuid) is set and differs from the table now
     * picked. It also requires a stored bill, table tracking and an MSSQL database. It then posts
     * TableGuidUpdater on the UI thread with the bill GUID and lastTableGuid.
     */
    public final void syncTableOrderState(boolean asMenu) {
        try {
            if (lastTableGuid.equals(DEFAULT_GUID)) return;
            if (lastTableGuid.equals(tablesEdit.getGUID())) return;
            String newTableGuid = lastTableGuid;
            if (!newTableGuid.equals(DEFAULT_GUID) && !billGuid.equals(DEFAULT_GUID)
                    && GlobalSettings.trackTables && DbManager.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                String openBillGuid = billGuid;
                runOnUiThread(new TableGuidUpdater(openBillGuid, newTableGuid, asMenu));
            }
        } catch (Exception ex_18) {
            ArbGlobal.addError("Acc272", ex_18);
        }
    }

    @Override
    public final String getCustomerGuid() {
        return customersEdit.getGUID();
    }

    /**
     * Applies a customer pick. It sets the customer and account, shows the chosen address, and
     * selects the customer's price: hold1 "2" gives setPriceField(2, priceNames[2]), while 0 or
     * less clears it. Pay type, fixed discount and the address dialog follow only when events are
     * not suppressed. The finally always leaves suppressCustomerEvents false, even when the caller
     * had set it beforehand.
     */
    public final void selectCustomer(String customerGuid, String accountGuid, double customerDiscount) {
        BillSummary settings = pattern;
        try {
            setCustomer(customerGuid, accountGuid);
            showCustomerAddress();

            int customerPriceIndex = ArbConvert.StrToInt(customersEdit.getHold1());
            if (customerPriceIndex > 0) {
                setPriceField(customerPriceIndex, DatabaseConfig.priceNames[customerPriceIndex]);
            } else {
                setPriceField(-1, "");
            }

            // The flag is raised during the side effects, so lookups fired by them do not reapply
            // pay type or discount.
            if (!suppressCustomerEvents) {
                suppressCustomerEvents = true;
                // When the two pattern pay types differ, the pattern's own customer gets
                // defaultPayType and every other customer gets customerPayType.
                if (settings.defaultPayType != settings.customerPayType) {
                    if (customerGuid.equals(settings.customerGuid)) {
                        paymentSpinner.setNumber(settings.defaultPayType);
                    } else {
                        paymentSpinner.setNumber(settings.customerPayType);
                    }
                }
                if (customerDiscount > 0.0) {
                    setFixedDiscount(customerDiscount);
                }
                showCustomerAddresses(customerGuid, true);
            }

        } catch (Exception ex_19) {
            ArbGlobal.addError("Acc523", ex_19);
        } finally {
            suppressCustomerEvents = false;
        }
    }

    /**
     * A price field set by the customer wins. Otherwise the bill type decides: index 3 gives
     * delivery, 2 special, 1 takeaway, and anything else local. Any error falls back to the local
     * price field.
     */
    @Override
    public final String getPriceField() {
        String priceField = "";
        BillSummary settings = pattern;
        try {
            if (!priceFieldName.equals(""))
                return priceFieldName;
            else {
                int billTypeIndex = typeBillSpinner.getIndex();
                if (billTypeIndex == 3)
                    priceField = settings.priceFieldDelivery;
                else if (billTypeIndex == 2)
                    priceField = settings.priceFieldSpecial;
                else if (billTypeIndex == 1)
                    priceField = settings.priceFieldTakeaway;
                else
                    priceField = settings.priceFieldLocal;
            }
        } catch (Exception ex_20) {
            ArbGlobal.addError("Acc956", ex_20);
            priceField = settings.priceFieldLocal;
        }
        return priceField;
    }

    /**
     * Stock shown in the material grid for the given material GUID, matched ignoring case. It
     * answers -9.999999E06 when there is no adapter, the grid carries no quantities, the material
     * is not listed, or an error occurs.
     */
    @Override
    public final double getListQty(String code) {
        double notFound = -9.999999E06;
        try {
            if (materialsAdapter != null) {
                if (materialsAdapter.hasQty) {
                    for (int i = 0; i < materialsAdapter.rows.length; i++) {
                        if ((materialsAdapter.rows[i].guid).toUpperCase().equals(code.toUpperCase())) {
                            return ArbConvert.StrToDouble(materialsAdapter.rows[i].qty);
                        }
                    }
                }
                return notFound;
            }
        } catch (Exception ex1) {
            ArbGlobal.addError("Acc1117", ex1);
        }
        return -9.999999E06;
    }

    @Override
    public final int getPayType() {
        return paymentSpinner.getNumber();
    }

    @Override
    public final int getStateIndex() {
        return stateSpinner.getIndex();
    }

    @Override
    public final int getTypeBillIndex() {
        return typeBillSpinner.getIndex();
    }

    /**
     * Posted to the UI thread, since save and print workers call it off the main thread. The daily
     * number is labelled with the day title when useDayTitle is on.
     */
    @Override
    public final void showBillNumbers(final int number, final int dayNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    numberText.setText(getLang(R.string.bill_number) + ": "
                            + Integer.toString(number));

                    if (AppSettings.useDayTitle) {
                        dailyNumberText.setText(AppContext.getDayTitle(dayNumber) + ": " + Integer.toString(dayNumber));
                    } else {
                        dailyNumberText.setText(getLang(R.string.no_daily) + ": "
                                + Integer.toString(dayNumber));
                    }
                } catch (Exception ex1) {
                    ArbGlobal.addError("Acc813", ex1);
                }
            }
        });
    }

    @Override
    public final String getBillDate() {
        DbManager.getDateNow();
        return billDateEdit.getDate();
    }

    @Override
    public final String getDateEnd() {
        return billDateEdit.getDateEnd();
    }

    @Override
    public final void setPayType(int index) {
        paymentSpinner.setNumber(index);
    }

    @Override
    public final void setCustomerGuid(String customerGuid) {
        customersEdit.setGUID(customerGuid);
    }

    /**
     * The GUID is set through SetGuidTask on the lookup's own activity UI thread, so a worker
     * thread can call this safely in threading terms.
     */
    @Override
    public final void setCustomerAsync(String guid) {
        DbLookupEdit lookup = customersEdit;
        lookup.activity.runOnUiThread(new SetGuidTask(lookup, guid));
    }

    @Override
    public final void onCustomerCleared() {}

    /**
     * An open customer search dialog is dismissed and its reference cleared before the GUID is
     * set. Its own try means a failed dismiss still lets the customer be set.
     */
    @Override
    public final void selectCustomerGuid(String customerGuid) {
        try {
            DbLookupEdit lookup = customersEdit;
            try {
                Dialog dialog = lookup.searchDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    lookup.searchDialog = null;
                }
            } catch (Exception ex_21) {
                ArbGlobal.addError("DB200", ex_21);
            }
            customersEdit.setGUID(customerGuid);
        } catch (Exception ex_22) {
            ArbGlobal.addError("Acc1088", ex_22);
        }
    }

    @Override
    public final void setTypeBillIndex(int index) {
        typeBillSpinner.setIndex(index);
    }

    /**
     * Moves the bill panes one page: -1 up, 1 down, 0 to reapply the stored page. Page n hides the
     * first n panes, and AppSettings.billPage keeps the page across screens. App types 14 and 5
     * never page. Types 2 and 3 cap the page at 1, or at 2 with extra pages; others run from 0 to
     * 6.
     */
    public final void changeBillPage(int operation) {
        try {
            int appType = AppConfig.appType;
            if (appType == 14) {
                return;
            }

            if (appType == 5) {
                return;
            }

            if (appType == 2 || appType == 3) {
                if (showExtraBillPages) {
                    // A page stored by another layout is clamped first. For example, 5 becomes 2,
                    // so the up and down arrows start in range.
                    if (AppSettings.billPage > 2)
                        AppSettings.billPage = 2;

                    if (operation == 1 && AppSettings.billPage >= 2)
                        return;
                    if (operation == -1 && AppSettings.billPage == 0)
                        return;
                    if (operation == 1)
                        AppSettings.billPage = AppSettings.billPage + 1;
                    if (operation == -1)
                        AppSettings.billPage = AppSettings.billPage - 1;

                    // With extra pages, page 1 hides pane 00 and page 2 also hides 02. Pane 04
                    // stays shown, since the page never passes 2 here.
                    setBillPageVisibility(AppSettings.billPage > 0, 0);
                    setBillPageVisibility(AppSettings.billPage > 1, 2);
                    setBillPageVisibility(AppSettings.billPage > 2, 4);

                    findViewById(R.id.imagePosUpView).setEnabled(AppSettings.billPage != 0);
                    findViewById(R.id.imagePosDownView).setEnabled(AppSettings.billPage != 2);

                } else {
                    if (AppSettings.billPage > 1)
                        AppSettings.billPage = 1;

                    if (operation == 1 && AppSettings.billPage >= 1)
                        return;
                    if (operation == -1 && AppSettings.billPage == 0)
                        return;
                    if (operation == 1)
                        AppSettings.billPage = AppSettings.billPage + 1;
                    if (operation == -1)
                        AppSettings.billPage = AppSettings.billPage - 1;

                    setBillPageVisibility(AppSettings.billPage > 0, 0);
                    setBillPageVisibility(AppSettings.billPage > 1, 4);

                    findViewById(R.id.imagePosUpView).setEnabled(AppSettings.billPage != 0);
                    findViewById(R.id.imagePosDownView).setEnabled(AppSettings.billPage != 1);
                }

                // For types 2 and 3, pane 05 is always hidden, whatever the page.
                findViewById(R.id.layoutViewBill05).setVisibility(8);
                // The delay thread starts only for a real move, not for the reapply call made at
                // setup.
                if (operation != 0)
                    new DelayThread().start();

                return;
            }

            // Pages run 0 to 6. A move past either end returns without redrawing, so the arrows
            // stay as they were.
            if (operation == 1 && AppSettings.billPage >= 6)
                return;
            if (operation == -1 && AppSettings.billPage == 0)
                return;
            if (operation == 1)
                AppSettings.billPage = AppSettings.billPage + 1;
            if (operation == -1)
                AppSettings.billPage = AppSettings.billPage - 1;

            // For example, page 3 hides panes 00, 01 and 02 and keeps 03 and 04. Page 5 or more
            // hides all five.
            setBillPageVisibility(AppSettings.billPage > 0, 0);
            setBillPageVisibility(AppSettings.billPage > 1, 1);
            setBillPageVisibility(AppSettings.billPage > 2, 2);
            setBillPageVisibility(AppSettings.billPage > 3, 3);
            setBillPageVisibility(AppSettings.billPage > 4, 4);

            // Pane 05 shows up to page 5 unless hideLastPage says otherwise. Page 6 is the only
            // page where it is always hidden.
            if (AppSettings.billPage <= 5 && !hideLastPage())
                findViewById(R.id.layoutViewBill05).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.layoutViewBill05).setVisibility(8);

            findViewById(R.id.imagePosUpView).setEnabled(AppSettings.billPage != 0);
            findViewById(R.id.imagePosDownView).setEnabled(AppSettings.billPage != 6);

            if (operation != 0)
                new DelayThread().start();

        } catch (Exception ex_24) {
            ArbGlobal.addError("Acc463", ex_24);
        } finally {
            // The finally also runs on the early return for type 14, so that type always ends with
            // pane 04 hidden.
            if (AppConfig.appType == 14) {
                findViewById(R.id.layoutViewBill04).setVisibility(8);
            }
        }
    }

    /**
     * true means View.GONE. Positions 0 to 3 map to panes 00 to 03, and any other position maps to
     * pane 04.
     */
    private void setBillPageVisibility(boolean isHidden, int position) {
        int viewId = R.id.layoutViewBill00;
        switch (position) {
            case 0:
                viewId = R.id.layoutViewBill00;
                break;

            case 1:
                viewId = R.id.layoutViewBill01;
                break;

            case 2:
                viewId = R.id.layoutViewBill02;
                break;

            case 3:
                viewId = R.id.layoutViewBill03;
                break;

            default:
                viewId = R.id.layoutViewBill04;
                break;
        }
        findViewById(viewId).setVisibility(isHidden ?
                        View.GONE :
                        View.VISIBLE);
    }

    /**
     * Offers a choice between the customer's two addresses. Automatic calls need askAddress on, a
     * real customer other than the pattern default, and a customer different from the last one
     * offered. Both addresses must be non-empty and different; otherwise a manual call reports not
     * found. The button for the current addressId is highlighted.
     */
    public final void showCustomerAddresses(String customerGuid, boolean isAutomatic) {
        try {
            if (isAutomatic) {
                if (!AppSettings.askAddress)
                    return;
                if (customerGuid.equals(DEFAULT_GUID))
                    return;
                if (customerGuid.equals(pattern.customerGuid))
                    return;
                if (customerGuid.equals(lastCustomerGuid))
                    return;
            }

            // Recorded before the query, so an automatic call for the same customer is not retried
            // even when no dialog appeared.
            lastCustomerGuid = customerGuid;
            String sql = " select Address, Address2 from Customers "
                    + " where GUID = '" + customerGuid + "'";
            ArbDbCursor cursor = DbManager.getDbRead().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String address1 = cursor.getStr("Address");
                String address2 = cursor.getStr("Address2");

                if (address1.equals(address2) || address1.equals("") || address2.equals("")) {
                    if (!isAutomatic)
                        showMes(R.string.not_found);
                    return;
                }

                // If the address dialog is already showing, no second dialog is stacked on it.
                Dialog shownDialog = addressDialog;
                if (shownDialog != null && shownDialog.isShowing()) {
                    return;
                }

                addressDialog = new CustomDialog(this, R.layout.cust_address, R.string.address);

                Button btn1 = (Button) addressDialog.findViewById(R.id.butAddress1);
                btn1.setText(address1);
                btn1.setTag(0);
                btn1.setOnClickListener(new AddressChoiceClick());

                Button btn2 = (Button) addressDialog.findViewById(R.id.butAddress2);
                btn2.setText(address2);
                btn2.setTag(1);
                btn2.setOnClickListener(new AddressChoiceClick());

                if (addressId == 0)
                    btn1.setBackgroundColor(0xFF009FE3);
                else
                    btn2.setBackgroundColor(0xFF009FE3);

                addressDialog.setCanceledOnTouchOutside(true);
                addressDialog.show();
            }
            cursor.close();

        } catch (Exception ex_21) {
            ArbGlobal.addError("Acc328", ex_21);
        }
    }

    /**
     * addressId 1 shows the second address (hold3) and any other value the first (hold2). The text
     * is only ever made visible here, never hidden, so an empty address leaves the view as it was.
     */
    public final void showCustomerAddress() {
        try {
            if (addressId == 1)
                addressText.setText(customersEdit.getHold3());
            else
                addressText.setText(customersEdit.getHold2());
            if (!addressText.getText().toString().equals(""))
                addressText.setVisibility(View.VISIBLE);

        } catch (Exception ex_3) {
            ArbGlobal.addError("Acc523", ex_3);
        }
    }

    /**
     * Locks a discount set by the pattern or the customer. It goes into the percent field when the
     * pattern uses percent discounts, otherwise into the amount field. Typing is then blocked and
     * the matching button disabled. Zero or negative values change nothing.
     */
    public final void setFixedDiscount(double discount) {
        if (discount <= 0.0) return;
        View lockedButton;
        if (pattern.fixedDiscPercent) {
            discPercentEdit.setText(AppConfig.formatNumber(discount, false));
            discPercentEdit.setKeyListener(null);
            lockedButton = discPercentButton;
        } else {
            discEdit.setText(AppConfig.formatNumber(discount, false));
            discEdit.setKeyListener(null);
            lockedButton = discButton;
        }

        lockedButton.setEnabled(false);
    }

    /**
     * The print-orders button follows the bill's editable state, so a read-only bill cannot send
     * orders.
     */
    @Override
    public final void setEditable(boolean flag) {
        try {
            super.setEditable(flag);
            findViewById(R.id.butPrintOrders).setEnabled(flag);
        } catch (Exception ex1) {
            ArbGlobal.addError("Acc814", ex1);
        }
    }

    /**
     * Builds the group query and rebinds the group grid. The top level with parent groups lists
     * groups that are parents of visible groups. Otherwise it lists the children of the selected
     * group, if parents are used, that have visible materials, in stock when stock checking
     * applies to a sale. The pattern's group list, then the app list (included or excluded), then
     * the user's group limit narrow the result further.
     */
    @Override
    public final void loadGroups(String selectedGuid) {
        BillSummary settings = pattern;
        try {
            boolean hasParent = false;
            if (settings.useParentGroups) hasParent = !selectedGuid.equals(DEFAULT_GUID);
            ListView gridView = (ListView) findViewById(R.id.listGroups);

            String sql = " select GUID, Number, Code, " + DbManager.getNameField()
                    + " as Name, Color as Color, ParentGUID as Extra0GUID from Groups ";
            sql += " where (IsView = 1) and (IsViewPos = 1) ";

            String waitersFilter = "";
            // App types 2, 3 and 5 only see groups marked for waiters. The filter is added inside
            // the parent subquery and again to the outer query.
            if (AppConfig.appType == 2 || AppConfig.appType == 3 || AppConfig.appType == 5) {
                waitersFilter = " and (IsViewWaiters = 1) ";
            }

            if (settings.useParentGroups && selectedGuid.equals(DEFAULT_GUID)) {
                sql += " and GUID in (select ParentGUID from Groups where IsView = 1 and IsViewPos = 1 "
                        + waitersFilter + ") ";

            } else {
                if (settings.useParentGroups) {
                    sql += " and Groups.ParentGUID = '" + selectedGuid
                            + "' ";
                }

                // On a sale with stock checking, a group shows only when one of its materials has
                // stock above zero, counting both inventory and pending POS quantity for the
                // current store. Return bills skip this, so items out of stock can still be
                // returned.
                if (AppSettings.checkStock() && !isReturnBill()) {
                    sql += " and GUID in ( select Materials.GroupGUID from Materials "
                            + " left join StoresInventory on "
                            + "StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '"
                            + getStoreGuid() + "') "
                            + " left join StoresPos on "
                            + "StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '"
                            + getStoreGuid() + "') "
                            + " where (IsView = 1) and "
                            + "(IsViewPos = 1) and (Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) > 0)) ";
                } else {
                    sql += " and GUID in (select GroupGUID from Materials where (IsView = 1) and (IsViewPos = 1)) ";
                }
            }

            if (!AppSettings.groupsGuids.equals(DEFAULT_GUID)
                    || !settings.groupsGuids.equals(DEFAULT_GUID)) {
                // A group list in the pattern takes priority. Only when it is unset does the
                // app-wide list apply, as an exclusion when excludeGroups is on and as an
                // inclusion otherwise.
                if (!settings.groupsGuids.equals(DEFAULT_GUID))
                    sql += " and (GUID in (" + AppContext.toGuidList(settings.groupsGuids) + "))";
                else if (AppSettings.excludeGroups)
                    sql += " and (GUID not in (" + AppContext.toGuidList(AppSettings.groupsGuids)
                            + "))";
                else
                    sql += " and (GUID in (" + AppContext.toGuidList(AppSettings.groupsGuids) + "))";
            }

            // Non-admin users with limitGroups only see their own group list, on top of the
            // pattern and app filters.
            if (AppConfig.userSettings.limitGroups && !AppConfig.isAdmin
                    && !AppConfig.userSettings.groupsGuids.equals(DEFAULT_GUID)) {
                sql += " and (GUID in (" + AppContext.toGuidList(AppConfig.userSettings.groupsGuids) + "))";
            }

            sql = sql + waitersFilter;

            sql += " order by Ord, " + DbManager.getNameField();
            groupsAdapter = new GroupsListAdapter();
            groupsAdapter.hasParent = hasParent;
            groupsAdapter.useParents = settings.useParentGroups;
            groupsAdapter.columns = groupsColumns;
            groupsAdapter.touchMode = true;
            groupsAdapter.owner = this;

            groupsAdapter.load(this, null, DbManager.getDb(), sql,
                    false, DatabaseConfig.getImagesPath(), "Name", rowLayout, GlobalSettings.showImages);
            gridView.setAdapter(groupsAdapter);

            // Without a separate groups view, a group is preselected: entry 1 on nested levels
            // with parent groups, entry 0 without parent groups, and nothing at the top level with
            // parent groups.
            if (!separateGroupsView) {
                if (settings.useParentGroups) {
                    if (hasParent) {
                        groupsAdapter.selectPosition(1);
                    }
                } else {
                    groupsAdapter.selectPosition(0);
                }
            }

            // An empty list without parent groups swaps both grids for their placeholder texts,
            // which open the group and material cards.
            if (groupsAdapter.count == 0 && !settings.useParentGroups) {
                gridView.setVisibility(8);
                findViewById(R.id.textGroups).setVisibility(0);
                findViewById(R.id.listMats).setVisibility(View.GONE);
                findViewById(R.id.textMats).setVisibility(0);
            } else {
                gridView.setVisibility(0);
                findViewById(R.id.textGroups).setVisibility(8);
            }

            // A single row makes the group pane pointless, so it is hidden and the materials fill
            // the screen.
            if (groupsAdapter.rowCount == 1) {
                findViewById(R.id.layoutGroupsView).setVisibility(8);
            } else {
                findViewById(R.id.layoutGroupsView).setVisibility(0);
            }
        } catch (Exception ex_26) {
            ArbGlobal.addError("Acc054", ex_26);
        }
    }

    /**
     * Marks the first bill row fixed when it is the table material, and the second row when it is
     * the second table material. Nothing happens for a DEFAULT_GUID argument, with no table
     * material configured, or on an empty bill.
     */
    @Override
    public final void markHoldMaterials(String extra0GUID) {
        if (extra0GUID.equals(DEFAULT_GUID))
            return;
        if (AppSettings.tableMaterial.equals(DEFAULT_GUID))
            return;
        if (billItems.count == 0)
            return;
        try {
            if (billItems.rows[0].materialGuid.toUpperCase()
                    .equals(AppSettings.tableMaterial.toUpperCase()))
                billItems.rows[0].isFixed = true;
            if (!AppSettings.tableMaterial2.equals(DEFAULT_GUID))
                if (billItems.count > 1)
                    if (billItems.rows[1].materialGuid
                            .toUpperCase()
                            .equals(AppSettings.tableMaterial2
                                    .toUpperCase()))
                        billItems.rows[1].isFixed = true;
        } catch (Exception ex_23) {
            ArbGlobal.addError("Acc825", ex_23);
        }
    }

    /**
     * Prints kitchen orders. App types 2 and 5 first need a table, unless skipTableCheck is set,
     * and open the table selector when none is picked. After validation a worker checks the
     * connection, may move the items into the table's open bill, otherwise saves in a transaction,
     * and hands off to saveAndPrintBill. isPrinting covers the worker's whole run.
     */
    public final void printOrderAsync(final View view, boolean isLatin, final boolean directPrint, final boolean isA4) {
        // swapLanguage inverts the requested language, so a "Latin" request prints in the other
        // language.
        final boolean latin = GlobalSettings.swapLanguage ? !isLatin : isLatin;
        int appType = AppConfig.appType;
        if ((appType == 2 || appType == 5) && !skipTableCheck) {
            boolean tableMissing;
            try {
                if (tablesEdit.getGUID().equals(DEFAULT_GUID)) {
                    runOnUiThread(new TablesSelector(this));
                    tableMissing = true;
                } else {
                    tableMissing = false;
                }
            } catch (Exception ex1) {
                ArbGlobal.addError("Acc656", ex1);
                tableMissing = true;
            }

            if (tableMissing) return;
        }

        if (!validateBill()) return;
        isPrinting = true;
        try {
            showWait(view, R.string.print_please_wait, false);
            Thread printPreviewThread = new Thread() {
                @Override
                public final void run() {
                    try {
                        if (!checkConnection(view)) {
                            closeDialogWait(view);
                            return;
                        }

                        // A successful move into an existing open bill already printed its orders
                        // and cleared the screen, so nothing is saved here.
                        if (mergeIntoOpenBill()) {
                            closeDialogWait(view);
                            return;
                        }

                        boolean isNew = billGuid.equals(DEFAULT_GUID);
                        DbManager.getDb().transactionBegin();

                        boolean saved = false;
                        try {
                            if (save(false, false)) {
                                saved = true;
                                // isSaving tells the next print or paid action that this bill is
                                // already stored.
                                isSaving = true;
                            }
                            DbManager.getDb().transactionSuccess();

                        } catch (Exception ex_2) {
                            ArbGlobal.addError(
                                    "Acc468",
                                    ex_2);
                            // On failure the transaction is rolled back and a new bill gets
                            // resetNewBill, so it is treated as unsaved again. The error text, or
                            // an empty string, is shown.
                            DbManager.getDb().transactionRollback();
                            closeDialogWait(view);
                            if (isNew)
                                resetNewBill();
                            showMesDialog(R.string.meg_error_saving,
                                    ex_2.getMessage() == null ? "" : ex_2.getMessage());
                            closeDialogWait(view);
                            return;
                        }

                        // When save returned false, nothing is printed and the wait dialog simply
                        // closes; the transaction was still committed.
                        if (saved) {
                            try {
                                PosTouchBase.saveAndPrintBill(PosTouchBase.this, isNew, latin, directPrint, isA4);
                            } catch (Exception ex22) {
                                ArbGlobal.addError("Acc272", ex22);
                            }
                        }
                        closeDialogWait(view);
                    } finally {
                        // Cleared in the worker's finally, so a printBill waiting on it resumes
                        // even after an exception.
                        isPrinting = false;
                    }
                }
            };
            printPreviewThread.start();
        } catch (Exception ex_31) {
            ArbGlobal.addError("Acc257", ex_31);
        }
    }

    /**
     * Reconnects on a worker and then stores the bill as paid. The wait dialog closes in the
     * finally, whatever the outcome.
     */
    @Override
    public void cloaseBillPaid(final View view) {
        super.cloaseBillPaid(view);
        if (!validateBill()) return;
        showWait(view, R.string.print_please_wait, false);
        Thread thread1 = new Thread() {
            @Override
            public final void run() {
                try {
                    boolean connected = DbManager.reconnect(PosTouchBase.this);
                    if (connected) {
                        savePaidBill(PosTouchBase.this, view);
                    } else {
                        showMes(R.string.meg_error_connecting_database);
                    }
                } catch (Exception ex1) {
                    ArbGlobal.addError("Acc713", ex1);
                } finally {
                    closeDialogWait(view);
                }
            }
        };
        thread1.start();
    }

    /**
     * The cash drawer always opens first. A restricted installation without drawerForAll stops
     * there. Otherwise the bill is validated and, after a reconnect, stored as paid like
     * cloaseBillPaid.
     */
    public void openCashDrawerNew(final View view) {
        AppContext.cashDrawer.open(this, DbManager.userGuid);
        if (!AppSettings.drawerForAll && GlobalSettings.isRestricted()) return;
        if (!validateBill()) return;
        showWait(view, R.string.print_please_wait, false);
        Thread thread1 = new Thread() {
            @Override
            public final void run() {
                try {
                    boolean connected = DbManager.reconnect(PosTouchBase.this);
                    if (connected) {
                        savePaidBill(PosTouchBase.this, view);
                    } else {
                        showMes(R.string.meg_error_connecting_database);
                    }
                } catch (Exception ex1) {
                    ArbGlobal.addError("Acc713", ex1);
                } finally {
                    closeDialogWait(view);
                }
            }
        };
        thread1.start();
    }

    @Override
    public void previewOrder(View view) {
        super.previewOrder(view);
        printOrderAsync(view, false, true, false);
    }

    @Override
    public void printingOrderLatin(View view) {
        super.printingOrderLatin(view);
        printOrderAsync(view, true, AppSettings.printDirect, false);
    }

    @Override
    public void previewOrderLatin(View view) {
        super.previewOrderLatin(view);
        printOrderAsync(view, true, true, false);
    }

    /**
     * Chooses the pre-print dialog. Each of the three asks only when dialogs are allowed, the bill
     * has changed and saving first is wanted. The cash-amount dialog wins, then the pay-type
     * dialog, then the finalise dialog (only for pay number 0). If none applies, printBill runs
     * directly.
     */
    public final void printBillWithOptions(View view, boolean isLatin, boolean closeAfter,
                                           boolean directPrint, boolean isA4,
                                           boolean saveFirst, boolean skipDialogs) {
        // Defaults are applied first, so the dialogs show the totals and state that will be
        // stored.
        applyDefaultState();
        if (AppSettings.askCash && !skipDialogs && !isUnchanged() && saveFirst) {
            showPaymentDialog(totalEdit.getDouble(), view, isLatin, directPrint, isA4, closeAfter,
                    !pattern.customerGuid.equals(customersEdit.getGUID()), false);
            return;
        }
        if (AppSettings.askPayType && !skipDialogs && !isUnchanged() && saveFirst) {
            int payType = paymentSpinner.getNumber();
            double billTotal = totalEdit.getDouble();
            new PrintBillWithNumber(this, billTotal, view, isLatin, directPrint, isA4, closeAfter, payType);
            return;
        }
        if (AppSettings.askFinalise && !skipDialogs && !isUnchanged() && saveFirst
                && paymentSpinner.getNumber() == 0) {
            showCashDialog(totalEdit.getDouble(), view, isLatin, directPrint, isA4, closeAfter);
            return;
        }
        printBill(view, isLatin, closeAfter, directPrint, isA4, saveFirst);
    }

    @Override
    public final String getRegisterNumber() {
        return registerNumberEdit.getStr();
    }

    /**
     * Prints the bill. With saveFirst on an editable bill, a worker waits for a pending order
     * print and checks the connection. It may apply the bill-type account, saves inside a
     * transaction unless the bill is unchanged or already saved, sends orders only after a fresh
     * save, commits, and then prints and reopens through saveBillAndOpen. Otherwise the stored
     * bill is printed as is.
     */
    @Override
    public final void printBill(
        final View view, boolean isLatin, final boolean closeAfter,
        final boolean directPrint, final boolean isA4, final boolean saveFirst
    ) {
        if (GlobalSettings.swapLanguage)
            isLatin ^= true;

        final boolean latin = isLatin;
        if (saveFirst && !isReadOnly()) {
            if (!validateBill()) return;
            try {
                // When the bill will close, the current user is stamped as editor before the save.
                if (closeAfter) {
                    editorEdit.setGUID(DbManager.userGuid);
                }
                showWait(view, R.string.print_please_wait, false);
                Thread thread1 = new Thread() {
                    @Override
                    public final void run() {
                        try {
                            // Polls until printOrderAsync finishes, so both workers never save the
                            // same bill at once.
                            while (isPrinting) {
                                Thread.sleep(1L);
                            }
                        } catch (Exception ex_1) {
                            ArbGlobal.addError("Acc1155", ex_1);
                        }
                        if (!checkConnection(view)) {
                            closeDialogWait(view);
                            return;
                        }
                        String message = "";
                        boolean isNew = billGuid.equals(DEFAULT_GUID);
                        String savedGuid = billGuid;
                        int savedNumber = billNumber;
                        try {
                            if (!pattern.typeBillAccountGuid.equals(DEFAULT_GUID)) {
                                applyTypeBillAccount(typeBillSpinner.getIndex());
                            }
                            DbManager.getDb().transactionBegin();
                            boolean ok = true;
                            boolean saved = false;
                            // The saveFirst test here is always true on this path. The other two
                            // conditions reuse the stored bill, and isSaving is consumed.
                            if (isUnchanged() || isSaving || !saveFirst) {
                                savedGuid = billGuid;
                                savedNumber = billNumber;
                                isSaving = false;
                            } else {
                                if (AppSettings.autoCloseOnSave) {
                                    autoClose = true;
                                }
                                try {
                                    if (save(false, false)) {
                                        savedGuid = billGuid;
                                        savedNumber = billNumber;
                                        saved = true;
                                    } else {
                                        ok = false;
                                    }
                                } finally {
                                    autoClose = false;
                                }
                            }
                            // Orders are sent only for a bill saved in this call. A reused stored
                            // bill is printed without sending orders again.
                            if (ok && saved) {
                                AppContext.sendBillOrders(PosTouchBase.this, savedGuid, closeAfter);
                            }
                            DbManager.getDb().transactionSuccess();
                            // When save returned false, the commit has already run and control
                            // falls through to the saving-error dialog with an empty message.
                            if (ok) {
                                PosTouchBase.saveBillAndOpen(PosTouchBase.this, isNew, latin, saved, closeAfter,
                                        savedGuid, savedNumber, directPrint, isA4);
                                closeDialogWait(view);
                                return;
                            }
                        } catch (Exception ex_2) {
                            ArbGlobal.addError("Acc713", ex_2);
                            // After a failure the connection is reopened, and a new bill is reset
                            // so a retry inserts it again.
                            DbManager.getDb().transactionRollback();
                            DbManager.reconnect(PosTouchBase.this);
                            if (isNew) {
                                resetNewBill();
                            }
                            if (ex_2.getMessage() != null)
                                message = ex_2.getMessage();
                        }
                        showMesDialog(R.string.meg_error_saving, message);
                        closeDialogWait(view);
                    }
                };
                thread1.start();
            } catch (Exception ex_3) {
                ArbGlobal.addError("Acc1072", ex_3);
            }
            return;
        }

        // This path prints whatever is stored under billGuid, with no validation and no save.
        showWait(view, R.string.print_please_wait, false);
        Thread thread2 = new Thread() {
            @Override
            public final void run() {
                try {
                    String printGuid = billGuid;
                    BillSummary settings = pattern;
                    PrintExtra extra = new PrintExtra(0);
                    extra.patternName = settings.patternName;
                    extra.customerName = customersEdit.getName();
                    printPos(
                            printGuid, settings.printPatternGuid, false, latin,
                            DbManager.userGuid, directPrint, isA4,
                            settings.printDetailed, extra);
                } catch (Exception ex_10) {
                    ArbGlobal.addError("Acc1130", ex_10);
                } finally {
                    closeDialogWait(view);
                }
            }
        };
        thread2.start();
    }

    /**
     * AppSettings.groupsWeight is in tenths. 0 and 10 leave the layout alone; for example, 4 gives
     * a weight of 0.4 with zero height, so the weight decides the pane's share.
     */
    public final void applyGroupsWeight() {
        int weightValue = AppSettings.groupsWeight;
        if (weightValue == 10) return;
        if (weightValue == 0) return;
        try {
            View viewGroups = (LinearLayout) findViewById(R.id.layoutGroupsView);
            ViewGroup.LayoutParams lParamsGroup = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0);
            ((LinearLayout.LayoutParams) lParamsGroup).weight = AppSettings.groupsWeight / 10F;
            viewGroups.setLayoutParams(lParamsGroup);
        } catch (Exception ex_30) {
            ArbGlobal.addError("Acc958", ex_30);
        }
    }

    /**
     * Same tenths rule as applyGroupsWeight. In landscape the details pane shares width (width 0);
     * in portrait it shares height (height 0).
     */
    public final void applyDetailsWeight() {
        int weightValue = AppSettings.detailsWeight;
        if (weightValue == 10) return;
        if (weightValue == 0) return;
        try {
            View viewDetails = (LinearLayout) findViewById(R.id.layoutDetailsPos);
            ViewGroup.LayoutParams layoutParamsDetails;
            if (GlobalSettings.isLandscape) {
                layoutParamsDetails = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ((LinearLayout.LayoutParams) layoutParamsDetails).weight = AppSettings.detailsWeight / 10F;
            } else {
                layoutParamsDetails = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0);
                ((LinearLayout.LayoutParams) layoutParamsDetails).weight = AppSettings.detailsWeight / 10F;
            }
            viewDetails.setLayoutParams(layoutParamsDetails);
        } catch (Exception ex_35) {
            ArbGlobal.addError("Acc959", ex_35);
        }
    }

    /**
     * Loads the material grid for one group. MSSQL runs the proPosMaterialsAndroid procedure with
     * positional arguments. Other databases run a select with store quantities and a row limit. An
     * identical query to the previous one returns early. The adapter is built on the calling
     * thread, and the list update and a refresh one second later are posted to the UI thread.
     */
    public final void loadMaterialsForGroup(String selectedGuid) {
        boolean showOwnPrice;
        ArbSQLClass.TypeSQL typeSQL;
        try {
            if (selectedGuid.equals(DEFAULT_GUID)) return;
            // App types 2, 3 and 5 get the waiter flag. It becomes a procedure argument on MSSQL
            // and a waiter-visibility filter on other databases.
            showOwnPrice = AppConfig.appType == 2 || AppConfig.appType == 3 || AppConfig.appType == 5;
            typeSQL = DbManager.getDbMain().typeSQL;
        } catch (Exception ex_60) {
            ArbGlobal.addError("Acc1215", ex_60);
            return;
        }

        BillSummary settings = pattern;
        try {
            String query;
            if (typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                String currencyCode = AppConfig.userSettings.currencyCode;
                query = " execute proPosMaterialsAndroid '" + selectedGuid + "', '" +
                        getStoreGuid() + "', " +
                        ArbConvert.BoolToSql(GlobalSettings.useUnits) +
                        ", 1, " +
                        ArbConvert.BoolToSql(!GlobalSettings.liteVersion && !GlobalSettings.trialVersion && !GlobalSettings.demoVersion &&
                                !GlobalSettings.viewerVersion && !AppSettings.checkStock() && FeatureLicense.isActive()) +
                        ", '" + currencyCode + "', " + 0 + ", " +
                        ArbConvert.BoolToSql(AppSettings.checkStock() && !isReturnBill()) +
                        ", ";

                // A customer price index wins. With -1 the bill type chooses; for example, type
                // index 2 uses priceIndexSpecial. Any error falls back to the local index.
                int index = priceIndex;
                if (priceIndex == -1) {
                    try {
                        if (typeBillSpinner.getIndex() == 3) {
                            index = settings.priceIndexDelivery;
                        } else if (typeBillSpinner.getIndex() == 2) {
                            index = settings.priceIndexSpecial;
                        } else if (typeBillSpinner.getIndex() == 1) {
                            index = settings.priceIndexTakeaway;
                        } else {
                            index = settings.priceIndexLocal;
                        }
                    } catch (Exception ex_61) {
                        ArbGlobal.addError("Acc956", ex_61);
                        index = settings.priceIndexLocal;
                    }
                }

                query += index + " , " +
                        ArbConvert.BoolToSql(showOwnPrice);
                // The column list is passed to the procedure as one quoted argument, with price
                // and quantity entries added only when those columns are shown.
                String columns = " as Color ";
                if (AppSettings.showPrice)
                    columns += " as Price ";
                if (GlobalSettings.showStock && GlobalSettings.hasStores())
                    columns += " as Qty ";
                query += ", '" + columns + "'";
                query += ", " + ArbConvert.BoolToSql(GlobalSettings.useSizes);
                query += ", '" + DbManager.connection.guid + "'";
                query += ", " + ArbConvert.BoolToSql(GlobalSettings.useColors);
                query += ", " + settings.displayOption;
            } else {
                query = " select Materials.GUID, Materials.Number, Materials.Code, " + DbManager.getNameField() + " as Name, ";
                if (AppSettings.showPrice)
                    query += getPriceField() + "/" + getCurrencyVal() + " as Price, ";
                if (GlobalSettings.showStock && GlobalSettings.hasStores())
                    query += " Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Qty, ";
                query += " Materials.Color as Color, Materials.CurrencyGUID as CurrencyGUID, Materials.CurrencyVal as CurrencyVal from Materials ";
                query += " left join StoresInventory on "
                        + "StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '"
                        + getStoreGuid() + "') ";
                query += " left join StoresPos on "
                        + "StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '"
                        + getStoreGuid() + "') ";
                query += " where (Materials.GroupGUID = '" + selectedGuid
                        + "') and (Materials.IsView = 1)  and (Materials.IsViewPos = 1) ";
                if (showOwnPrice) {
                    query += " and (Materials.IsViewWaiters = 1) ";
                }
                // On a sale with stock checking, only materials with total stock above zero are
                // listed, matching the group filter in loadGroups.
                if (AppSettings.checkStock() && !isReturnBill()) {
                    query += " and (Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) > 0) ";
                }
                query += " order by Materials.Ord, " + DbManager.getNameField();
                query += " LIMIT " + Integer.toString(GlobalSettings.maxMaterials);
            }

            // The query is recorded before the load, so repeated requests for the same view return
            // here.
            if (lastMaterialsQuery.equals(query)) return;
            lastMaterialsQuery = query;
            materialsAdapter = new MaterialsListAdapter();
            materialsAdapter.accountFilter = settings.accountFilter;
            materialsAdapter.customImageSize = GlobalSettings.imageWidth != 0.0
                    || GlobalSettings.imageHeight != 0.0;
            materialsAdapter.columns = materialsColumns;
            if (kioskMode) {
                materialsAdapter.kioskMode = true;
                materialsAdapter.kioskField = settings.kioskField;
            }
            materialsAdapter.owner = this;

            materialsAdapter.load(this, null, DbManager.getDb(), query, false,
                    DatabaseConfig.getImagesPath(), "Name", rowLayout, GlobalSettings.showImages);

            // Adapter changes and visibility must happen on the UI thread, while this method may
            // run on a loader worker.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        ListView listView = (ListView) findViewById(R.id.listMats);
                        listView.setAdapter(materialsAdapter);
                        if (materialsAdapter.count == 0) {
                            listView.setVisibility(8);
                            findViewById(R.id.textMats).setVisibility(0);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            findViewById(R.id.textMats).setVisibility(8);
                        }
                        showMaterialsView(true);
                    } catch (Exception ex2) {
                        ArbGlobal.addError("Acc1213", ex2);
                    }
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The Handler is created inside a UI-thread runnable, so it posts to the
                        // main looper. DelayedRefresh runs 1000 ms after the list update.
                        Handler handler1 = new Handler();
                        handler1.postDelayed(new DelayedRefresh(PosTouchBase.this), 1000L);

                    } catch (Exception ex2) {
                        ArbGlobal.addError("Acc1214", ex2);
                    }
                }
            });
        } catch (Exception ex_62) {
            ArbGlobal.addError("Acc1215", ex_62);
        }
    }

    /**
     * Binds the touch action strip. Each view's tag is the action number PosActionClick dispatches
     * on. Pattern and app flags then hide or show each action: some start visible and are hidden
     * by a flag, others start hidden and are shown by one.
     */
    public final void bindPosButtons() {
        BillSummary settings = pattern;
        try {
            LinearLayout viewUp = (LinearLayout) findViewById(R.id.layoutPosUpView);
            viewUp.setTag(6);
            viewUp.setOnClickListener(new PosActionClick());

            LinearLayout viewDown = (LinearLayout) findViewById(R.id.layoutPosDownView);
            viewDown.setTag(7);
            viewDown.setOnClickListener(new PosActionClick());

            LinearLayout gift = (LinearLayout) findViewById(R.id.layoutPosGift);
            gift.setTag(5);
            gift.setOnClickListener(new PosActionClick());
            if (!settings.showGift)
                gift.setVisibility(8);

            LinearLayout add = (LinearLayout) findViewById(R.id.layoutPosAdd);
            add.setTag(0);
            add.setOnClickListener(new PosActionClick());

            LinearLayout minus = (LinearLayout) findViewById(R.id.layoutPosMinus);
            minus.setTag(1);
            minus.setOnClickListener(new PosActionClick());

            LinearLayout note = (LinearLayout) findViewById(R.id.layoutPosNotes);
            note.setTag(2);
            note.setOnClickListener(new PosActionClick());
            note.setOnLongClickListener(new NotesLongClick());
            if (!settings.showNotes)
                note.setVisibility(8);

            LinearLayout delete = (LinearLayout) findViewById(R.id.layoutPosDelete);
            delete.setTag(3);
            delete.setOnClickListener(new PosActionClick());
            if (!settings.showDelete) delete.setVisibility(8);

            LinearLayout merge = (LinearLayout) findViewById(R.id.layoutMerge);
            merge.setTag(8);
            merge.setOnClickListener(new PosActionClick());
            if (!GlobalSettings.isRestaurant() || !settings.showMerge)
                merge.setVisibility(8);

            LinearLayout openCashDrawer = (LinearLayout) findViewById(R.id.layoutOpenDrawer);
            openCashDrawer.setTag(4);
            openCashDrawer.setOnClickListener(new PosActionClick());
            // The drawer button is shown only for app types 1 and 11 with showDrawer on. Other
            // types keep the layout's default visibility.
            if (AppConfig.appType == 1 || AppConfig.appType == 11)
                if (AppSettings.showDrawer)
                    openCashDrawer.setVisibility(View.VISIBLE);

            LinearLayout posSerachDetails = (LinearLayout) findViewById(
                    R.id.layoutSerachDetails);
            posSerachDetails.setTag(17);
            posSerachDetails.setOnClickListener(new PosActionClick());
            if (settings.showDetailsSearch && DbManager.isServerMode())
                posSerachDetails.setVisibility(View.VISIBLE);

            LinearLayout posDelivery = (LinearLayout) findViewById(R.id.layoutDelivery);
            posDelivery.setTag(10);
            posDelivery.setOnClickListener(new PosActionClick());
            if (!settings.showDelivery)
                posDelivery.setVisibility(8);

            LinearLayout posSearch = (LinearLayout) findViewById(R.id.layoutPosSearch);
            posSearch.setTag(11);
            posSearch.setOnClickListener(new PosActionClick());
            if (!settings.showSearch) posSearch.setVisibility(8);

            LinearLayout posAddress = (LinearLayout) findViewById(R.id.layoutPosAddress);
            posAddress.setTag(12);
            posAddress.setOnClickListener(new PosActionClick());
            if (settings.showAddress)
                posAddress.setVisibility(View.VISIBLE);

            LinearLayout posSync = (LinearLayout) findViewById(R.id.layoutPosSync);
            posSync.setTag(13);
            posSync.setOnClickListener(new PosActionClick());

            LinearLayout posReturn = (LinearLayout) findViewById(R.id.layoutPosReturn);
            posReturn.setTag(14);
            posReturn.setOnClickListener(new PosActionClick());
            // Return is offered only when the pattern names a return pattern and this bill is not
            // itself a return.
            if (!settings.returnPatternGuid.equals(DEFAULT_GUID)
                    && !isReturnBill())
                posReturn.setVisibility(View.VISIBLE);

            LinearLayout posPaid = (LinearLayout) findViewById(R.id.layoutPosPaid);
            posPaid.setTag(15);
            posPaid.setOnClickListener(new PosActionClick());
            if (AppSettings.showPaid && GlobalSettings.isRestricted())
                posPaid.setVisibility(View.VISIBLE);

            LinearLayout posCallLog = (LinearLayout) findViewById(R.id.layoutPosCallLog);
            posCallLog.setTag(16);
            posCallLog.setOnClickListener(new PosActionClick());
            if (AppSettings.showCallLog)
                posCallLog.setVisibility(View.VISIBLE);

            // Sync is shown only with sync enabled on a connection whose server type is not
            // SQLite2.
            if (DbManager.connection.syncEnabled && DbManager.serverInfo.type != ArbSQLClass.TypeSQL.SQLite2)
                posSync.setVisibility(View.VISIBLE);
            // The location action is bound only when it is shown, for app type 7 or when the
            // pattern asks for it.
            if (AppConfig.appType == 7 || settings.showLocation) {
                LinearLayout posAddressLocation = (LinearLayout) findViewById(
                        R.id.layoutLocation);
                posAddressLocation.setTag(9);
                posAddressLocation.setOnClickListener(new PosActionClick());
                posAddressLocation.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex_41) {
            ArbGlobal.addError("Acc957", ex_41);
        }
    }

    /**
     * Builds a fresh login dialog on the given screen with the last user name prefilled. OK
     * carries tag 1 and Cancel tag 0, which LoginDialogClick dispatches on. A touch outside does
     * not close it.
     */
    public static void showLoginDialog(final PosTouchBase posTouchBase) {
        try {
            posTouchBase.loginDialog = new CustomDialog(posTouchBase, R.layout.arb_db_login, R.string.login);
            TextView usernameEdit = ((ArbDBEditText) posTouchBase.loginDialog.findViewById(R.id.editUsername));
            usernameEdit.setText(!GlobalSettings.lastUserName.equals("") ? GlobalSettings.lastUserName : "");

            Button buttonOk = ((Button) posTouchBase.loginDialog.findViewById(R.id.buttonOK));
            buttonOk.setTag(1);
            buttonOk.setOnClickListener(posTouchBase.new LoginDialogClick());
            Button buttonCancel = ((Button) posTouchBase.loginDialog.findViewById(R.id.buttonCancel));
            buttonCancel.setTag(0);
            buttonCancel.setOnClickListener(posTouchBase.new LoginDialogClick());
            posTouchBase.loginDialog.setOnDismissListener(new DialogDismissListener());
            posTouchBase.loginDialog.setCanceledOnTouchOutside(false);
            posTouchBase.loginDialog.show();
        } catch (Exception ex1) {
            ArbGlobal.addError("Acc737", ex1);
        }
    }

    /**
     * Resets the screen to a new bill. Events are off and isClearing is on during the reset.
     * Customer, host, table, dates, text fields and spinners go back to pattern defaults, and the
     * fixed tax, discount and extra are locked again. Materials are reloaded and totals
     * recalculated. The finally restores events and refreshes even after an error.
     */
    @Override
    public final void clearBill() {
        BillSummary settings = pattern;
        paidAmount = 0.0;
        enableEvents = false;
        isClearing = true;
        try {
            super.clearBill();
            setEditable(true);
            lastTableGuid = DEFAULT_GUID;
            currentRow = -1;
            setPriceField(-1, "");
            deleteMode = false;
            runOnUiThread(new ViewResetRunnable(this));
            updateControls(true);
            discPercent = settings.defaultDiscPercent;
            taxPercent = settings.defaultTaxPercent;
            extraPercent = settings.defaultExtraPercent;
            defaultDiscPercent = settings.defaultDiscPercent;
            defaultExtraPercent = settings.defaultExtraPercent;
            // Suppression is raised around the default customer, so no pay-type, discount or
            // address dialog fires for it. selectCustomer's finally already lowers it again.
            suppressCustomerEvents = true;
            customersEdit.setHint("");
            customersEdit.setGUID(settings.customerGuid);
            selectCustomer(settings.customerGuid, DEFAULT_GUID, 0.0);
            suppressCustomerEvents = false;
            int appType = AppConfig.appType;
            // App types 2, 3 and 5 start each bill with the logged-in host. Others start with no
            // waiter.
            if (appType != 2 && appType != 3 && appType != 5) {
                waitersEdit.clear();
            } else {
                waitersEdit.setGUID(DbManager.hostGuid);
            }
            tablesEdit.clear();
            // With lockTable on, the table field keeps whatever enabled state it had.
            if (!AppSettings.lockTable) {
                tablesEdit.setEnabled(true);
            }
            billDateEdit.setToday();
            showTime(DbManager.getDateTimeNow());
            deliveryDateEdit.setToday();
            notesEdit.setText("");
            discEdit.setText("");
            discPercentEdit.setText("");
            extraPercentEdit.setText("");
            extraEdit.setText("");
            taxEdit.setText("");
            netEdit.setText("");
            totalEdit.setText("");
            payCashEdit.setText("");
            payBankEdit.setText("");
            payPointsEdit.setText("");
            stateSpinner.setNumber(settings.defaultState);
            typeBillSpinner.setNumber(settings.defaultTypeBill);
            paymentSpinner.setNumber(settings.defaultPayType);
            lastCustomerGuid = DEFAULT_GUID;
            // A fixed tax is written and locked on every clear, since the text fields were just
            // emptied above.
            double fixedTax = settings.fixedTax;
            if (fixedTax != 0.0) {
                taxEdit.setText(AppConfig.formatNumber(fixedTax, false));
                taxEdit.setKeyListener(null);
                taxButton.setEnabled(false);
            }
            double fixedDisc = settings.fixedDisc;
            if (fixedDisc != 0.0) {
                setFixedDiscount(fixedDisc);
            }
            double fixedExtra = settings.fixedExtra;
            if (fixedExtra != 0.0) {
                if (settings.fixedExtraPercent) {
                    extraPercentEdit.setText(AppConfig.formatNumber(fixedExtra, false));
                    extraPercentEdit.setKeyListener(null);
                    extraPercentButton.setEnabled(false);
                } else {
                    extraEdit.setText(AppConfig.formatNumber(fixedExtra, false));
                    extraEdit.setKeyListener(null);
                }
            }
            if (groupsAdapter != null) {
                // App type 5 with a separate groups view returns to the group pane. Every other
                // setup reloads the selected group's materials, so prices follow the reset bill
                // type.
                if (separateGroupsView && AppConfig.appType == 5) {
                    showMaterialsView(false);
                } else {
                    requestMaterials(groupsAdapter.getSelectedGuid());
                }
            }
            calcTotals();
        } catch (Exception ex1) {
            ArbGlobal.addError("Acc095", ex1);
        } finally {
            isClearing = false;
            enableEvents = true;
            refresh();
        }
    }

    /**
     * Looks for another open bill on the picked table when the pattern checks table use. A bill
     * whose own state index is 2 never conflicts. Otherwise other bills on the table that are not
     * exported, not in the recycle bin and have StateBill below 2 are read. info keeps the GUID
     * and state of the last row read, and found is true when any row came back.
     */
    public final OpenBillInfo findOpenTableBill() throws Exception {
        OpenBillInfo info = new OpenBillInfo();
        if (pattern.checkTableUsed) {
            if ((info.state = stateSpinner.getIndex()) == 2) {
                info.found = false;
                return info;
            }
            String tableGuid = tablesEdit.getGUID();
            if (!tableGuid.equals(DEFAULT_GUID)) {
                String filter = " TableGUID = '" + tableGuid
                        + "' and IsExport = 0 and IsRecycleBin = 0 and StateBill < " + Integer.toString(2);
                // The current stored bill is excluded, so a bill never conflicts with itself.
                if (!billGuid.equals(DEFAULT_GUID)) {
                    filter = filter + " and GUID <> '" + billGuid + "' ";
                }
                // -1 marks that no row was read; any row overwrites it with that bill's state.
                info.state = -1;
                ArbDbCursor cursor = null;
                try {
                    String sql = "select GUID, StateBill from Pos where " + filter;
                    cursor = DbManager.getDb().rawQuery(sql);
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        info.billGuid = cursor.getGuid("GUID");
                        info.state = cursor.getInt("StateBill");
                        cursor.moveToNext();
                    }
                } catch (Exception ex1) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw ex1;
                }
                cursor.close();
                if (info.state != -1) {
                    info.found = true;
                    return info;
                }
            }
        }
        info.found = false;
        return info;
    }

    @Override
    public final boolean checkDelivery() {
        // A delivery bill (type index 3) needs a waiter when the pattern requires a delivery host.
        if (pattern.requireDeliveryHost && getTypeBillIndex() == 3 && waitersEdit.getGUID().equals(DEFAULT_GUID)) {
            showMes(R.string.meg_check_delivery);
            return false;
        }
        return true;
    }

    @Override
    public final boolean checkTable() {
        // A local bill (type index 0) needs a table when the pattern requires one.
        if (pattern.requireTable && getTypeBillIndex() == 0 && tablesEdit.getGUID().equals(DEFAULT_GUID)) {
            showMes(R.string.meg_check_table);
            return false;
        }
        return true;
    }

    /**
     * For app types 2, 3 and 5 with a table picked, moves the current items into another open bill
     * on that table. It returns true when the action is handled: moved, printed and cleared, or
     * the move failed and was reported. It returns false when the caller should save normally. A
     * host refusal returns false, and saveBillInternal refuses the same bill again.
     */
    public final boolean mergeIntoOpenBill() {
        int appType = AppConfig.appType;
        if (appType != 2 && appType != 5 && appType != 3) {
            return false;
        }
        if (tablesEdit.getGUID().equals(DEFAULT_GUID)) {
            return false;
        }
        try {
            OpenBillInfo info = findOpenTableBill();
            if (!info.found) {
                return false;
            }
            if (!canSaveForHost()) {
                showMes(R.string.meg_order_cannot_saved_another_user);
                return false;
            }
            String openGuid = info.billGuid;
            if (!openGuid.equals(DEFAULT_GUID)
                    && (billGuid.equals(openGuid) || billGuid.equals(DEFAULT_GUID))) {
                // The move runs in its own transaction and is rolled back on failure.
                DbManager.getDb().transactionBegin();
                try {
                    billItems.moveToBill(openGuid);
                    DbManager.getDb().transactionSuccess();
                } catch (Exception ex1) {
                    DbManager.getDb().transactionRollback();
                    ArbGlobal.addError("Acc1122", ex1);
                    showMesDialog(R.string.meg_error_saving, ex1.getMessage() == null ? "" : ex1.getMessage());
                    return true;
                }
                // Orders print through the service socket when that is in use, otherwise (or when
                // sending through it throws) on the UI thread.
                if (AppContext.isSocketPrinting()) {
                    try {
                        AppContext.service.setPrintOrderSocket(openGuid);
                    } catch (Exception ex2) {
                        ArbGlobal.addError("Acc992", ex2);
                        runOnUiThread(new PrintOrderTask(this, openGuid));
                    }
                } else {
                    runOnUiThread(new PrintOrderTask(this, openGuid));
                }
                // Clearing is posted to the UI thread, since this runs on the printOrderAsync
                // worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            clearBill();
                            refresh();
                        } catch (Exception ex3) {
                            ArbGlobal.addError("Acc270", ex3);
                        }
                    }
                });
                return true;
            }
            return false;
        } catch (Exception ex4) {
            ArbGlobal.addError("Acc656", ex4);
            return false;
        }
    }

    /**
     * No-op when the field name is unchanged, so the index is only stored together with a new
     * name. A new price field reloads the selected group's materials with its prices.
     */
    public final void setPriceField(int index, String fieldName) {
        if (priceFieldName.equals(fieldName)) {
            return;
        }
        try {
            priceFieldName = fieldName;
            priceIndex = index;
            try {
                if (groupsAdapter != null) {
                    requestMaterials(groupsAdapter.getSelectedGuid());
                }
            } catch (Exception ex1) {
                ArbGlobal.addError("Acc520", ex1);
            }
        } catch (Exception ex2) {
            ArbGlobal.addError("Acc407", ex2);
        }
    }

    /**
     * materialsShown is recorded in every layout. The panes switch only with a separate groups
     * view, and the groups button is shown here but never hidden.
     */
    public final void showMaterialsView(boolean showMaterials) {
        materialsShown = showMaterials;
        if (separateGroupsView) {
            if (showMaterials) {
                findViewById(R.id.layoutGroupsView).setVisibility(8);
                findViewById(R.id.layoutMatsView).setVisibility(0);
                findViewById(R.id.butGroups).setVisibility(0);
            } else {
                findViewById(R.id.layoutGroupsView).setVisibility(0);
                findViewById(R.id.layoutMatsView).setVisibility(8);
            }
        }
    }

    /**
     * Lists notes for the selected bill row and applies a tapped one. It offers notes tied to that
     * material or to its group, and falls back to general notes (both material and group equal
     * DEFAULT_GUID). With no row selected, or no notes at all, nothing opens. otherLanguage lists
     * the Latin names.
     */
    public final void showBillNotes(boolean otherLanguage) {
        String materialGuid;
        try {
            BillItemList items = billItems;
            int index = items.selectedIndex;
            if (index == -1) {
                materialGuid = DEFAULT_GUID;
            } else {
                try {
                    materialGuid = items.rows[index].materialGuid;
                } catch (Exception ex1) {
                    ArbGlobal.addError("Acc725", ex1);
                    materialGuid = DEFAULT_GUID;
                }
            }
        } catch (Exception ex2) {
            ArbGlobal.addError("Acc831", ex2);
            return;
        }
        try {
            if (materialGuid.equals(DEFAULT_GUID)) {
                return;
            }
            String materialFilter = "IsView = 1 and (MaterialGUID = '" + materialGuid
                    + "' or GroupGUID in (select GroupGUID from Materials where GUID = '" + materialGuid + "'))";
            String filter;
            if (DbManager.getDbRead().getCount("Notes", materialFilter) > 0) {
                filter = materialFilter;
            } else {
                filter = "IsView = 1 and MaterialGUID = '00000000-0000-0000-0000-000000000000' and GroupGUID = '00000000-0000-0000-0000-000000000000' ";
            }
            if (DbManager.getDbRead().getCount("Notes", filter) == 0) {
                return;
            }
            String nameField = DbManager.getNameField();
            String sql = " select GUID, Number, '' as Code, " + (otherLanguage ? DbManager.getLatinNameField() : nameField)
                    + " as Name, Color as Color, Price as Hold from Notes ";
            sql = sql + " where " + filter;
            sql = sql + " order by Ord ";
            final SqlListPage page = new SqlListPage(this);
            RecordListLoader loader = new RecordListLoader(12);
            loader.load(null, page.listView, DbManager.getDbRead(), sql, true, DatabaseConfig.getImagesPath(), "Name", -1,
                    GlobalSettings.showNotesImages);
            page.setLoader(loader, true);
            loader.clickListener = new RecordList.OnItemClick() {
                @Override
                public final void onItemClick(AccountRecord record) {
                    try {
                        billItems.addNote(record.name);
                        BillItemList items = billItems;
                        // A priced note also raises the row price. For example, price 10 with a
                        // note of 2.5 becomes 12.5 before the row total and bill totals are
                        // recalculated.
                        double notePrice = ArbConvert.StrToDouble(record.hold1);
                        int selected = items.selectedIndex;
                        if (selected != -1 && notePrice != 0.0) {
                            try {
                                if (items.canEdit(selected)) {
                                    BillItemRow row = items.rows[items.selectedIndex];
                                    row.price += notePrice;
                                    row.calcTotal(items.decimals, items.rounding);
                                    items.refreshTotals();
                                    items.notifyChanged();
                                }
                            } catch (Exception ex3) {
                                ArbGlobal.addError("Acc726", ex3);
                            }
                        }
                        page.close();
                    } catch (Exception ex4) {
                        ArbGlobal.addError("Acc830", ex4);
                    }
                }
            };
        } catch (Exception ex5) {
            ArbGlobal.addError("Acc831", ex5);
        }
    }

    /**
     * Loads a stored bill onto the screen. The header row is read on the calling thread, and a
     * UI-thread runnable fills the fields and then closes the cursor. isLoadingBill is held for
     * the duration of this method and cleared in the finally.
     */
    @Override
    public final void openBill(String guid, int number) throws Exception {
        isLoadingBill = true;
        isOpening = true;
        try {
            DisplayHelper.reset();
            super.openBill(guid, number);
            deleteMode = false;
            runOnUiThread(new ViewResetRunnable(this));
            currentRow = -1;
            String where = " where GUID = '" + guid + "'";
            String sql = " select Number, NumberDay, GUID, EditorGUID, Printer, ReferenceGUID, NumberRegester, CustomerGUID, AddressID, HostGUID, TableGUID, Date, DateTime, StateBill, TypeBill, PayType, WebGUID, Notes, Total, Disc, Paid, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, PayCash, PayBank, PayPoints, SecurityID, IsRecycleBin, CurrencyVal, IsExport, ModifiedDate, UserGUID from "
                    + tableName;
            sql = sql + where;
            final ArbDbCursor cursor = DbManager.getDb().rawQuery(sql);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                loadReference(referenceGuid = cursor.getGuid("ReferenceGUID"));
                fillFromCursor(cursor);
                // With currency disabled, amounts are taken at a rate of 1.0.
                if (pattern.useCurrency) {
                    currencyVal = cursor.getDouble("CurrencyVal");
                } else {
                    currencyVal = 1.0;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            suppressCustomerEvents = true;
                            // The customer is loaded with events suppressed, so the stored pay
                            // type and discount are not overwritten by the customer's defaults.
                            customersEdit.loadCustomer(cursor.getGuid("CustomerGUID"), customerLocked);
                            addressId = cursor.getInt("AddressID");
                            suppressCustomerEvents = false;
                            tablesEdit.setGUID(cursor.getGuid("TableGUID"));
                            waitersEdit.setGUID(cursor.getGuid("HostGUID"));
                            billDateEdit.setDateTime(cursor.getDate("DateTime"));
                            showTime(cursor.getDateTime("DateTime"));
                            lastTableGuid = cursor.getGuid("TableGUID");
                            notesEdit.setText(cursor.getStr("Notes"));
                            editorEdit.setGUID(cursor.getGuid("EditorGUID"));
                            registerNumberEdit.setText(cursor.getStr("NumberRegester"));
                            numberText.setText(getLang(R.string.bill_number)
                                    + ": " + cursor.getStr("Number"));
                            if (AppSettings.useDayTitle) {
                                dailyNumberText.setText(AppContext.getDayTitle(cursor.getInt("NumberDay"))
                                        + ": " + cursor.getStr("NumberDay"));
                            } else {
                                dailyNumberText.setText(getLang(R.string.no_daily)
                                        + ": " + cursor.getStr("NumberDay"));
                            }

                            // Stored amounts are divided by the currency value. For example, a
                            // Disc of 150 at a rate of 1.5 shows as 100. A non-zero DiscCelsius
                            // makes the field hold that percent instead.
                            double disc = cursor.getDouble("Disc") / getCurrencyVal();
                            double discCelsius = cursor.getDouble("DiscCelsius");
                            discPercent = discCelsius != 0.0;
                            discEdit.setText(AppConfig.formatNumber(discPercent ? discCelsius : disc, false));

                            double extra = cursor.getDouble("Extra") / getCurrencyVal();
                            double extraCelsius = cursor.getDouble("ExtraCelsius");
                            extraPercent = extraCelsius != 0.0;
                            extraEdit.setText(AppConfig.formatNumber(extraPercent ? extraCelsius : extra, false));

                            double tax = cursor.getDouble("Tax") / getCurrencyVal();
                            double taxCelsius = cursor.getDouble("TaxCelsius");
                            taxPercent = taxCelsius != 0.0;
                            // When both tax columns are zero, the pattern decides whether the
                            // field is read as a percent.
                            if (tax == 0.0 && taxCelsius == 0.0) {
                                taxPercent = pattern.defaultTaxPercent;
                            }
                            taxEdit.setText(AppConfig.formatNumber(taxPercent ? taxCelsius : tax, false));

                            stateSpinner.setNumber(cursor.getInt("StateBill"));
                            paymentSpinner.setNumber(cursor.getInt("PayType"));
                            typeBillSpinner.setNumber(cursor.getInt("TypeBill"));
                            payCashEdit.setPrice(cursor.getDouble("PayCash") / getCurrencyVal());
                            payBankEdit.setPrice(cursor.getDouble("PayBank") / getCurrencyVal());
                            payPointsEdit.setPrice(cursor.getDouble("PayPoints") / getCurrencyVal());
                            paidAmount = cursor.getDouble("Paid") / getCurrencyVal();
                            String lang = getLang(R.string.bill_number);
                            String numberValue = cursor.getStr("Number");
                            try {
                                DisplayHelper.showBill(lang, numberValue, DEFAULT_GUID);
                            } catch (Exception ex1) {
                                ArbGlobal.addError("Acc108", ex1);
                            }
                            // A bill with StateBill 2 is read-only with lockDate on, or with
                            // editClosedBills off. In unrestricted mode a bill with a printer
                            // count above 0 is read-only too. Exported bills are never editable.
                            boolean readOnly = AppSettings.lockDate && cursor.getInt("StateBill") == 2;
                            if (!AppSettings.editClosedBills && cursor.getInt("StateBill") == 2) {
                                readOnly = true;
                            }
                            // Unless lockTable is on, the table field stays enabled only for bills
                            // stored without a table.
                            if (!AppSettings.lockTable) {
                                tablesEdit.setEnabled(cursor.getGuid("TableGUID")
                                        .equals(DEFAULT_GUID));
                            }
                            if (!GlobalSettings.isRestricted() && cursor.getInt("Printer") > 0) {
                                readOnly = true;
                            }
                            setEditable(!(cursor.getBool("IsExport") || readOnly));
                            showCustomerAddress();
                        } catch (Exception ex2) {
                            ArbGlobal.addError("Acc816", ex2);
                            showMesDialog(R.string.mes_there_error_with_transition, ex2.getMessage());
                            // On error the cursor is closed here and the form closes, and the
                            // return skips the second close below.
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Exception ex3) {
                                    ArbGlobal.addError("Acc816", ex3);
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    closeForm();
                                }
                            });
                            return;
                        }
                        try {
                            cursor.close();
                        } catch (Exception ex4) {
                            ArbGlobal.addError("Acc816", ex4);
                        }
                    }
                });
                updateControls(true);
                refresh();
            }
        } finally {
            isLoadingBill = false;
        }
    }

    /**
     * Non-MSSQL databases load synchronously on the calling thread and clear the guard at once.
     * MSSQL posts a MaterialsLoader, whose worker clears the guard when done. Calls made while a
     * load is pending are dropped.
     */
    @Override
    public final void requestMaterials(String groupGuid) {
        if (isMaterialsLoading) {
            return;
        }
        isMaterialsLoading = true;
        if (DbManager.getDbMain().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
            loadMaterialsForGroup(groupGuid);
            isMaterialsLoading = false;
            return;
        }
        runOnUiThread(new MaterialsLoader(groupGuid));
    }

    /**
     * Only app type 2 with host restriction limits saving. The bill can be saved when it has no
     * waiter or when its waiter is the logged-in host.
     */
    public final boolean canSaveForHost() {
        if (AppConfig.appType != 2) {
            return true;
        }
        if (!DbManager.restrictHosts) {
            return true;
        }
        String hostGuid = waitersEdit.getGUID();
        if (hostGuid.equals(DEFAULT_GUID)) {
            return true;
        }
        if (hostGuid.equals(DbManager.hostGuid)) {
            return true;
        }
        return false;
    }

    /**
     * Toggles the stored style for this pattern between 0 and 1 and closes. The style is read only
     * in onCreate, so the new layout applies the next time the screen is created. With the
     * separate materials pane showing, this finish call returns to groups instead of closing.
     */
    @Override
    public final void changeStyle() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getLang(R.string.mes_change_shape_must_window));
        builder.setCancelable(false);
        builder.setPositiveButton(getLang(R.string.acc_ok),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                try {
                    if (styleValue == 1) {
                        GlobalSettings.putInt("stylePos_" + patternGuid, 0);
                    } else {
                        GlobalSettings.putInt("stylePos_" + patternGuid, 1);
                    }
                    finish();
                } catch (Exception ex1) {
                    ArbGlobal.addError("Acc1089", ex1);
                }
            }
        });
        builder.setNegativeButton(getLang(R.string.cancel), new StyleCancelClick());
        builder.create().show();
    }

    @Override
    public final void resetDate() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    billDateEdit.setToday();
                    showTime(DbManager.getDateTimeNow());
                } catch (Exception ex1) {
                    ArbGlobal.addError("Acc825", ex1);
                }
            }
        });
    }

    /**
     * Posted to the UI thread by requestMaterials. It starts a plain worker thread for the MSSQL
     * load, and the worker clears isMaterialsLoading in its finally, even when loading throws.
     */
    public final class MaterialsLoader implements Runnable {
        private final String groupGuid;

        MaterialsLoader(String groupGuid) {
            this.groupGuid = groupGuid;
        }

        @Override
        public final void run() {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        loadMaterialsForGroup(groupGuid);
                    } finally {
                        isMaterialsLoading = false;
                    }
                }
            }.start();
        }
    }

    public static final class StyleCancelClick implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * For app type 5 with orders limited to admins, a long press asks for a waiter login when
     * waiterLogin is on, and otherwise prints orders directly. Every other case opens the context
     * menu.
     */
    public final class PrintOrdersLongClick implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(View v) {
            if (AppConfig.appType == 5 && AppSettings.adminOnlyOrders) {
                if (AppSettings.waiterLogin) {
                    PosTouchBase.showLoginDialog(PosTouchBase.this);
                } else {
                    printOrderAsync(v, false, AppSettings.printDirect, false);
                }

                return true;
            }

            new ContextMenuOpener().show(PosTouchBase.this, v);
            return true;
        }
    }

    /**
     * For app type 5, orders limited to admins cannot be sent with a short press. With waiter
     * login, the login dialog sends them after a successful login. Everyone else prints orders
     * directly.
     */
    public final class PrintOrdersClick implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            if (AppConfig.appType == 5 && AppSettings.adminOnlyOrders) {
                showMesDialog(R.string.mes_only_system_administrator);
                return;
            }
            if (AppConfig.appType == 5 && AppSettings.waiterLogin) {
                PosTouchBase.showLoginDialog(PosTouchBase.this);
                return;
            }
            printOrderAsync(v, false, AppSettings.printDirect, false);
        }
    }

    /**
     * Tag 1 is OK and tag 0 is Cancel. A known host sets the waiter, prints orders and closes the
     * dialog. A failed login clears the password and returns before dismissing, so the dialog
     * stays open for another try.
     */
    public final class LoginDialogClick implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            try {
                int order = (int) v.getTag();
                if (order == 1) {
                    ArbDBEditText edUsername = ((ArbDBEditText) loginDialog
                            .findViewById(R.id.editUsername));
                    ArbDBEditText edPassword = ((ArbDBEditText) loginDialog
                            .findViewById(R.id.editPassword));
                    String userLogin = edUsername.getStr().trim();
                    String pwd = edPassword.getStr().trim();
                    String hostSelect = findHostByLogin(PosTouchBase.this, userLogin, pwd);

                    if (!hostSelect.equals(DEFAULT_GUID)) {
                        waitersEdit.setGUID(hostSelect);
                        printOrderAsync(printOrdersButton, false,
                                AppSettings.printDirect, false);
                    } else {
                        edPassword.setText("");
                        showMes(R.string.meg_check_Password);
                        return;
                    }
                }
                loginDialog.dismiss();

            } catch (Exception ex3) {
                ArbGlobal.addError("Acc738", ex3);
            }
        }
    }

    /**
     * Defaults are applied before the base save, matching what validateBill does for prints.
     */
    public final class SaveButtonClick implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            applyDefaultState();
            clickSave(v);
        }
    }

    /**
     * Dispatches on the action numbers set as tags in bindPosButtons. 0 and 1 change quantity, 2
     * opens notes, 3 toggles delete mode, 4 opens the drawer, 5 zeroes a price, 6 and 7 page the
     * bill, 8 merges tables, 9 picks a location, 10 is delivery, 11 searches, 12 shows addresses,
     * 13 syncs, 14 opens a return, 15 marks paid, 16 shows calls and 17 shows details. Unknown
     * tags do nothing.
     */
    public final class PosActionClick implements
            View.OnClickListener {
        @Override
        public final void onClick(View v) {
            final int order = (int) v.getTag();
            if (order == 0) {
                billItems.increaseQty();
            }
            else if (order == 1) {
                billItems.decreaseQty();
            }
            else if (order == 2) {
                showBillNotes(false);
            }
            else if (order == 3) {
                deleteMode = !deleteMode;
                runOnUiThread(new ViewResetRunnable(PosTouchBase.this));
            }
            else if (order == 4) {
                openCashDrawerNew(v);
            }
            else if (order == 5) {
                // A gift sets the selected row's price to 0, refreshes the totals and saves that
                // row at once, but only when the row can be edited.
                BillItemList bills = billItems;
                if (bills.selectedIndex != -1)
                    try {
                        if (bills.canEdit(bills.selectedIndex)) {
                            bills.rows[bills.selectedIndex].price = 0.0;
                            bills.refreshTotals();
                            bills.notifyChanged();
                            bills.saveRow();
                        }
                    } catch (Exception ex2) {
                        ArbGlobal.addError("Acc722", ex2);
                    }
            }
            else if (order == 6) {
                changeBillPage(-1);
            }
            else if (order == 7) {
                changeBillPage(1);
            }
            else if (order == 8) {
                try {
                    new TableMergeDialog(
                            PosTouchBase.this,
                            tablesEdit.getGUID());
                } catch (Exception ex13) {
                    ArbGlobal.addError("Acc331", ex13);
                }
            }
            else if (order == 10) {
                clickDelivery(v);
            }
            else if (order == 17) {
                new PosDetailsDialog(PosTouchBase.this, pattern, referenceGuid);
            }
            else if (order == 9) {
                try {
                    LocationPicker picker = new LocationPicker();
                    picker.listener = new DbSyncCallback(PosTouchBase.this);
                    picker.start(PosTouchBase.this);
                } catch (Exception ex2) {
                    ArbGlobal.addError("Acc982", ex2);
                }
            }
            else if (order == 11) {
                final BillSummary settings = pattern;
                try {
                    SearchDialog searchDialog = new SearchDialog(PosTouchBase.this,
                            settings.priceFieldLocal, getStoreGuid(), settings.groupsGuids, isReturnBill());
                    searchDialog.listener = new ItemSearchListener(PosTouchBase.this);
                } catch (Exception ex13) {
                    ArbGlobal.addError("Acc331", ex13);
                }
            }
            else if (order == 14) {
                openReturn();
            }
            else if (order == 15) {
                clickPaid(v);
            }
            else if (order == 16) {
                try {
                    // Limits the call log to the current branch when one is set. The "(1 = 1)"
                    // keeps the where clause valid with no branch.
                    String branchFilter = "";
                    if (!DbManager.branch.guid.equals(DEFAULT_GUID))
                        branchFilter = "(1 = 1) and BranchGUID = " + SqlFormat.quote(DbManager.branch.guid);
                    else
                        branchFilter = "(1 = 1)";
                    String detName = DbManager.getNameField();
                    String sql = "";
                    // Both dialects return the nine newest calls: MSSQL through top 9, others
                    // through a trailing LIMIT 9.
                    if (DbManager.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                        sql += " select  top 9 ";
                    else
                        sql += " select ";
                    sql += " CallLog.GUID, "
                            + "Coalesce(Customers.GUID, '00000000-0000-0000-0000-000000000000') as Extra0GUID, "
                            + "Customers.Number, Customers.Code, "
                            + "Customers."
                            + detName
                            + " as Name, "
                            + "CallLog.DateTime, "
                            + "CallLog.DateTime as Time, "
                            + "CallLog.Phone as Notes "
                            + "from CallLog "
                            + " left join Customers on "
                            + "(Customers.Phone = CallLog.Phone or Customers.Mobile = CallLog.Phone) ";
                    sql += " where " + branchFilter;
                    sql += " order by CallLog.DateTime DESC ";
                    if (DbManager.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
                        sql += " LIMIT 9 ";

                    SqlListPage page = new SqlListPage(PosTouchBase.this);
                    RecordListLoader loader = new RecordListLoader(9);
                    loader.load(null, page.listView,
                            DbManager.getDb(), sql,
                            false, DatabaseConfig.getImagesPath(), "Name", -1, false);
                    page.setLoader(loader, true);
                    loader.clickListener = new CallLogClickListener(PosTouchBase.this, page);

                } catch (Exception ex_17) {
                    ArbGlobal.addError("Acc831", ex_17);
                }
            }
            else if (order == 12) {
                showCustomerAddresses(customersEdit.getGUID(), false);
            }
            else if (order == 13) {
                AppContext.service.syncInActivity(PosTouchBase.this);
            }
        }
    }

    /**
     * In the isActive mode the menu button closes the screen. Otherwise it opens the menu, with
     * style, settings, reports, tools and exit hidden in kiosk mode.
     */
    public final class MenuClick implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if (isActive)
                    finish();
                else {
                    MenuDialog menu1 = new MenuDialog();
                    if (kioskMode) {
                        menu1.showStyle
                                = menu1.showSettings
                                = menu1.showReports
                                = menu1.showTools = menu1.showExit
                                = false;
                    }
                    menu1.show(PosTouchBase.this, v);
                }
            } catch (Exception ex_8) {
                ArbGlobal.addError("Acc955",
                        ex_8);
            }
        }
    }

    /**
     * Long press lists notes in the other language.
     */
    public final class NotesLongClick implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View v) {
            showBillNotes(true);
            return true;
        }
    }

    public final class GroupsOrMaterialsOpener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            int order = (int) v.getTag();
            Intent intent;
            if (order == 0)
                intent = new Intent(PosTouchBase.this, CardGroups.class);
            else
                intent = new Intent(PosTouchBase.this, CardMaterials.class);

            startActivity(intent);
        }
    }

    /**
     * The long-press menu hides only style and settings in kiosk mode, so reports, tools and exit
     * stay reachable from it.
     */
    public final class MenuLongClick implements View.OnLongClickListener {
        @Override
        public final boolean onLongClick(View v) {
            try {
                MenuDialog menu1 = new MenuDialog();
                if (kioskMode) {
                    menu1.showStyle
                            = menu1.showSettings
                            = false;
                }
                menu1.show(PosTouchBase.this, v);
            } catch (Exception ex_8) {
                ArbGlobal.addError("Acc952", ex_8);
            }
            return true;
        }
    }

    public final class PrintButtonClick implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            PosTouchBase.this.clickPrint(v);
        }
    }

    public final class GroupsButtonClick implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            PosTouchBase.this.clickGroups(v);
        }
    }

    /**
     * Prints in the main language without closing and with skipDialogs set, so none of the cash or
     * pay-type dialogs appear.
     */
    public final class PrintTitleClick implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            printBillWithOptions(v, false, false, AppSettings.printDirect, false, true, true);
        }
    }

    /**
     * The button tag is the address index: 0 is the first address and 1 the second. It is stored
     * as addressId, shown, and the dialog closed.
     */
    public final class AddressChoiceClick implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                addressId = (int) v.getTag();
                showCustomerAddress();
                addressDialog.dismiss();
            } catch (Exception ex_67) {
                ArbGlobal.addError("Acc723", ex_67);
            }
        }
    }
}
