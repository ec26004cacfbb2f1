/*
 * Drives a bill entry screen. The user picks a material, quantity, unit, price and per-line
 * discount, extra and VAT, and each line is appended to an in-memory detailsRow array that a
 * BillsAdapter shows in listDetails. reloadTotal then turns the adapter's line totals, the
 * bill-level discount, extra and tax, and the first payments into the Total, TotalFinal and Net
 * fields. startSetting must run first, because it looks up every view, allocates detailsRow and
 * attaches the text watchers; clearRow then resets the form and rebuilds the adapter for a new
 * bill. getTotal collects the figures into an ArbDbClass.BillTotal, which addRowBill or
 * modifiedRowBill write to the Bills table before the adapter saves the lines and, when the
 * pattern sets isAutoEntry, an entry bond is created or updated. Hooks such as getCurrencyVal,
 * getStoreGUIDMain and getCostGUIDMain return fixed defaults in this class.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbEntryBondItems;
import com.dalvevex.arbdatabase.ArbDbEntryBonds;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbMaterials;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbConvert;

public class BillsBase extends ArbDbPrinterActivity {
    /**
     * Read only in changeMaterial: offer discounts from OffersForm are applied to a newly picked
     * material only while this is true, and it starts false here.
     */
    public boolean isAllowDiscOffer = false;

    /**
     * Price column chosen for the current customer. priceField uses it only when it is non-empty
     * and the pattern is not an input bill; otherwise the pattern's own priceFieldBill wins.
     */
    public String priceFieldCust = "";

    /**
     * Holds the displayed lines and their totals. reloadTotal, getTotal, saveDetails and the row
     * checks all dereference it, so reloadDetails (reached through clearRow or addItems) must have
     * built it before they run.
     */
    public BillsAdapter detailsAdapter;
    /**
     * Units of the currently picked material, rebuilt by reloadUnits. It is null after clearItems;
     * in that case changeUnity does nothing and addItems falls back to unit ID 0, fact 1 and an
     * empty unit name.
     */
    private UnitsAdapter unitsAdapter;

    public Button butTax;
    private Button butDiscount;
    private Button butExtra;
    private Button butDiscTable;
    private Button butExtraTable;

    public CalendarEdit editDate;
    public ArbDbEditButton editNumberRegester;

    public MaterialsEdit editMaterialsItems;
    public ArbDBEditText editQtyItems;
    private ArbDBEditText editPriceItems;
    private ArbDBEditText editNotesItems;
    private CostEdit editCostItems;
    private StoresEdit editStoreItems;
    private Spinner spinnerUnityItems;
    private ArbDBEditText editDiscItems;
    private ArbDBEditText editDiscCelsiusItems;
    private ArbDBEditText editExtraItems;
    private ArbDBEditText editExtraCelsiusItems;

    private ArbDBEditText editBonusQtyItems;

    private ArbDBEditText editVATItems;
    private ArbDBEditText editVATCelsiusItems;

    public ArbDBEditTotal editVAT;

    private TextView textTotal;
    public ArbDBEditTotal editTotal;
    public ArbDBEditTotal editNet;

    public ArbDBEditTotal editTotalFinal;

    public ArbDBEditTotal editDiscTable;
    public ArbDBEditTotal editExtraTable;

    public ArbDBEditTotal editDiscount;
    public ArbDBEditTotal editExtra;
    public ArbDBEditTotal editTax;

    public ArbDBEditTotal editFirstPaymentCash;
    public ArbDBEditTotal editFirstPaymentBank;

    public ArbDbClass.BillsPatterns billsPatterns = new ArbDbClass.BillsPatterns();
    /**
     * Compared in changeMaterial against the bill and POS pattern GUIDs stored on each offer, so
     * that an offer bound to this pattern is accepted here.
     */
    public String billsPatternsGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Passed to both BillsAdapter and UnitsAdapter as the customer context for their lookups.
     */
    public String lastCustGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Bound to the EditorGUID column on save. startSetting and clearRow reset it to the logged-in
     * user, and both save methods force it to that user unless the pattern has isShowEditor set.
     */
    public String editorGUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Lines entered so far, filled from index 0 up to indexDetails. startSetting allocates it once
     * with room for 1000 entries, and it is handed whole to the adapter together with indexDetails
     * + 1 as the count.
     */
    private ArbDbClass.MaterialItems[] detailsRow;
    /**
     * Index of the last filled slot in detailsRow, -1 when the bill has no lines. addItems
     * pre-increments it; reloadDetails(true), clearRow and getRecord reset it.
     */
    private int indexDetails = -1;

    /**
     * Each of these flags picks percent mode (true) or fixed-amount mode (false) for its field.
     * reloadTotal shows % or $ on the matching toggle button and applies the entered figure
     * according to the flag.
     */
    private boolean isRateDisc = false;
    private boolean isRateExtra = false;
    private boolean isRateDiscTable = false;
    private boolean isRateExtraTable = false;
    private boolean isRateTax = false;

    /**
     * GUID of the material whose defaults were last loaded into the item fields. changeMaterial
     * returns early when the same GUID arrives again, so edits the user made to price, discount
     * and quantity are not overwritten.
     */
    private String guidHoldMaterial = "00000000-0000-0000-0000-000000000000";

    /**
     * Bound to the IsPosted column on insert and update. clearRow sets it to 1 when the pattern
     * has isAutoWarehouses and to 0 otherwise.
     */
    public int isPostedBill = 0;

    /**
     * Spinner position last chosen in changeUnity, -1 when none is chosen. addItems reads the unit
     * ID, fact and name at this position from unitsAdapter.
     */
    private int posUnity = -1;

    /**
     * Re-entry guard for editorChange, so a recalculation already in progress is not started again
     * by a nested text change.
     */
    private boolean isChangeTotal = false;
    /**
     * startSetting clears this when the user lacks the price-change right. It then makes the item
     * price field read-only and is passed on to each new BillsAdapter.
     */
    public boolean isChangePrice = true;


    /**
     * Shared by the bill-level discount, extra, tax and both first-payment fields, so any edit in
     * them recomputes all bill totals.
     */
    private final TextWatcher editorChange = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isChangeTotal)
                return;

            // The flag is raised before reloadTotal and lowered in finally, so an exception there
            // cannot leave the watcher stuck returning early.
            isChangeTotal = true;
            try {
                reloadTotal();
            } finally {
                isChangeTotal = false;
            }
        }
    };

    /**
     * Re-entry guard for editorChangeDiscTable. reloadDetails also raises it while writing the
     * adapter's table discount into editDiscTable, so that value is not pushed back into the
     * adapter.
     */
    private boolean isChangeDiscTable = false;

    /**
     * Sends a change of the table-wide discount to every line through the adapter, then refreshes
     * the bill totals. Nothing happens unless the pattern shows the table discount.
     */
    private final TextWatcher editorChangeDiscTable = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isChangeDiscTable)
                return;

            isChangeDiscTable = true;
            try {
                if (billsPatterns.isShowDiscTable) {
                    if (detailsAdapter != null) {
                        // The amount and the percent/fixed flag go together, so the adapter
                        // applies the figure in the mode currently shown on butDiscTable.
                        detailsAdapter.updateDiscTable(editDiscTable.getDouble(), isRateDiscTable);
                    }
                    reloadTotal();
                }

            } catch (Exception ex) {
                Global.addError("Acc1017", ex);
            } finally {
                isChangeDiscTable = false;
            }
        }
    };

    /**
     * Same guard role as isChangeDiscTable, for the table-wide extra field.
     */
    private boolean isChangeExtraTable = false;

    /**
     * Mirror of editorChangeDiscTable for the table-wide extra: it updates each line through the
     * adapter and then reloads totals, but only when the pattern shows the table extra.
     */
    private final TextWatcher editorChangeExtraTable = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isChangeExtraTable)
                return;

            isChangeExtraTable = true;
            try {
                if (billsPatterns.isShowExtraTable) {
                    if (detailsAdapter != null) {
                        detailsAdapter.updateExtraTable(editExtraTable.getDouble(), isRateExtraTable);
                    }
                    reloadTotal();
                }

            } catch (Exception ex) {
                Global.addError("Acc1017", ex);
            } finally {
                isChangeExtraTable = false;
            }
        }
    };

    /**
     * Returns the name of the price column used for material and unit lookups. With priceFieldCust
     * empty, or with an input-bill pattern, it returns the pattern's priceFieldBill. With a
     * customer field such as a wholesale column set on a non-input pattern, it returns that
     * customer field.
     */
    public String priceField() {
        if (priceFieldCust.equals("") || billsPatterns.isInput)
            return billsPatterns.priceFieldBill;

        return priceFieldCust;
    }

    /**
     * Returns the GUID of the record currently loaded, which serves as the parent key for the
     * lines held by the adapter.
     */
    public String getDetailsGUID() {
        return currentGuid;
    }

    /**
     * Builds a fresh BillsAdapter when isNew is true or none exists yet, which also resets the
     * local line count. Otherwise it re-feeds the existing adapter with detailsRow and the count
     * indexDetails + 1. On both paths it then copies pattern flags onto the adapter, binds it to
     * the list and pulls any table discount or extra the adapter reports back into the bill
     * fields.
     */
    public void reloadDetails(boolean isNew) {
        try {
            ListView listDetails = (ListView) findViewById(R.id.listDetails);

            // A new adapter starts with no lines, so indexDetails goes back to -1 to match before
            // detailsRow is passed in.
            if (isNew || detailsAdapter == null) {
                indexDetails = -1;
                this.detailsAdapter = new BillsAdapter(this, listDetails,
                        detailsRow,
                        getDetailsGUID(),
                        priceField(),
                        billsPatterns,
                        getTableBillsAdapter(),
                        lastCustGUID,
                        this.isChangePrice,
                        getCostGUIDMain(),
                        getStoreGUIDMain(),
                        this.isConfidentialityHigh);

            } else {
                // An existing adapter keeps its other settings, so only the confidentiality level
                // is refreshed before the rows are run through it again.
                detailsAdapter.isConfidentialityHigh = this.isConfidentialityHigh;
                detailsAdapter.excute(detailsRow,
                        indexDetails + 1,
                        getDetailsGUID(),
                        false,
                        lastCustGUID,
                        getCostGUIDMain(),
                        getStoreGUIDMain());
            }

            this.detailsAdapter.isAutoWarehouses = billsPatterns.isAutoWarehouses;
            // Line totals may be edited by hand when the pattern is an input bill or the global
            // setting allows it.
            this.detailsAdapter.isChangePriceTotal = billsPatterns.isInput || Setting.isChangePriceTotalAcc;

            listDetails.setAdapter(this.detailsAdapter);

            ArbDbClass.TOptionTable option;
            // When the adapter reports an enabled table option, its amount and mode replace the
            // bill's. The guard flag is raised around setPrice so editorChangeDiscTable does not
            // send the same value straight back to the adapter.
            if (billsPatterns.isShowDiscTable) {
                option = this.detailsAdapter.setDiscTable();
                if (option.isEnable) {
                    isChangeDiscTable = true;
                    isRateDiscTable = option.isRate;
                    editDiscTable.setPrice(option.amount);
                    isChangeDiscTable = false;
                }
            }

            if (billsPatterns.isShowExtraTable) {
                option = this.detailsAdapter.setExtraTable();
                if (option.isEnable) {
                    isChangeExtraTable = true;
                    isRateExtraTable = option.isRate;
                    editExtraTable.setPrice(option.amount);
                    isChangeExtraTable = false;
                }
            }

        } catch (Exception ex) {
            Global.addError("Acc154", ex);
        }

    }

    /**
     * Prepares the screen once. It points the record search at Number and Date, allocates the line
     * array, finds every item and total view, wires the material, unit and barcode callbacks, and
     * calls the superclass setup. It then attaches the watchers and hides the fields the pattern
     * turns off. An exception is logged and skips every later step.
     */
    public void startSetting() {
        try {

            codeField = "Number";
            nameField = "Date";
            latinNameField = "Date";

            isReloadBalance = true;

            // Without the price-change right, isChangePrice becomes false before the price field
            // or any adapter reads it.
            if (!User.isAllowPriceChangeID())
                isChangePrice = false;

            isBarcodeSearch = true;

            detailsRow = new ArbDbClass.MaterialItems[1000];

            editMaterialsItems = (MaterialsEdit) findViewById(R.id.editMaterialsItems);
            editMaterialsItems.textViewID = (TextView) findViewById(R.id.textMaterialsItems);
            // The price column is set before execute, so the material search uses the pattern or
            // customer price from the start.
            editMaterialsItems.priceField = priceField();

            editMaterialsItems.execute(this);
            // With a default group on the pattern, the material search is limited to visible items
            // in that group and the groups Global.getParentGroup returns for it.
            if (!billsPatterns.defGroupGUID.equals("00000000-0000-0000-0000-000000000000")) {
                editMaterialsItems.whereField = "(IsView=1) and (GroupGUID in (" + Global.getParentGroup(billsPatterns.defGroupGUID) + "))";
            }

            editQtyItems = (ArbDBEditText) findViewById(R.id.editQtyItems);

            editPriceItems = (ArbDBEditText) findViewById(R.id.editPriceItems);
            editNotesItems = (ArbDBEditText) findViewById(R.id.editNotesItems);
            editCostItems = (CostEdit) findViewById(R.id.editCostItems);
            editStoreItems = (StoresEdit) findViewById(R.id.editStoreItems);
            editCostItems.execute(this);
            editStoreItems.execute(this);
            editDiscItems = (ArbDBEditText) findViewById(R.id.editDiscItems);
            editDiscCelsiusItems = (ArbDBEditText) findViewById(R.id.editDiscCelsiusItems);
            editExtraItems = (ArbDBEditText) findViewById(R.id.editExtraItems);
            editExtraCelsiusItems = (ArbDBEditText) findViewById(R.id.editExtraCelsiusItems);
            editBonusQtyItems = (ArbDBEditText) findViewById(R.id.editBonusQtyItems);
            editVATItems = (ArbDBEditText) findViewById(R.id.editVATItems);
            editVATCelsiusItems = (ArbDBEditText) findViewById(R.id.editVATCelsiusItems);

            textTotal = (TextView) findViewById(R.id.textTotal);
            editTotal = (ArbDBEditTotal) findViewById(R.id.editTotal);
            editTotalFinal = (ArbDBEditTotal) findViewById(R.id.editTotalFinal);

            editNet = (ArbDBEditTotal) findViewById(R.id.editNet);
            editDiscount = (ArbDBEditTotal) findViewById(R.id.editDiscount);
            editExtra = (ArbDBEditTotal) findViewById(R.id.editExtra);
            editTax = (ArbDBEditTotal) findViewById(R.id.editTax);
            editVAT = (ArbDBEditTotal) findViewById(R.id.editVAT);
            editDiscTable = (ArbDBEditTotal) findViewById(R.id.editDiscTable);
            editExtraTable = (ArbDBEditTotal) findViewById(R.id.editExtraTable);


            editFirstPaymentCash = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentCash);
            editFirstPaymentBank = (ArbDBEditTotal) findViewById(R.id.editFirstPaymentBank);

            butTax = (Button) findViewById(R.id.butTax);
            butDiscount = (Button) findViewById(R.id.butDiscount);
            butExtra = (Button) findViewById(R.id.butExtra);
            butDiscTable = (Button) findViewById(R.id.butDiscTable);
            butExtraTable = (Button) findViewById(R.id.butExtraTable);

            spinnerUnityItems = (Spinner) findViewById(R.id.spinnerUnityItems);

            // Picking a material, by search or by a barcode code, loads its price, offer discount
            // and units through changeMaterial. The code is passed along so a matching unit
            // barcode can be preselected.
            editMaterialsItems.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                public void onSetGuid(ArbDbClass.DBRow row, String Code) {
                    changeMaterial(row.guid, Code);
                }
            });

            editMaterialsItems.setOnGetStoreGUID(new MaterialsEdit.OnGetStoreGUID() {
                public String onGetStoreGUID() {
                    return getStoreGUIDMain();
                }
            });

            // Each unit choice reloads that unit's price and factor into the item fields through
            // changeUnity.
            spinnerUnityItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    changeUnity(i);
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            ImageView imageBarcodeItems = (ImageView) findViewById(R.id.imageBarcodeItems);
            imageBarcodeItems.setOnClickListener(new BillsBase.barcode_click());

            // The text watchers are attached only after this call returns, so text written during
            // the superclass setup does not start any total recalculation.
            super.startSetting();

            indexDetails = -1;

            editDiscount.addTextChangedListener(editorChange);
            editExtra.addTextChangedListener(editorChange);
            editTax.addTextChangedListener(editorChange);

            editFirstPaymentCash.addTextChangedListener(editorChange);
            editFirstPaymentBank.addTextChangedListener(editorChange);

            editDiscTable.addTextChangedListener(editorChangeDiscTable);
            editExtraTable.addTextChangedListener(editorChangeExtraTable);

            editVAT.setReadOnly();

            /******************** ظاهرية *************/
            if (Setting.showUnityCount() < 2) {
                // With fewer than two units enabled in settings, the unit field is forced off
                // here, before the check below hides its views.
                billsPatterns.isFieldUnity = false;
            }

            if (!billsPatterns.isFieldUnity) {
                findViewById(R.id.layoutUnityAdapter).setVisibility(View.GONE);
                findViewById(R.id.spinnerUnityItems).setVisibility(View.GONE);
                findViewById(R.id.textUnityItems).setVisibility(View.GONE);
            }

            // Each block below hides the list column layout plus the entry label and field for one
            // optional item field the pattern turns off. GONE also frees the space those views
            // took.
            if (!billsPatterns.isFieldPrice) {
                findViewById(R.id.layoutPriceAdapter).setVisibility(View.GONE);
                findViewById(R.id.layoutTotalAdapter).setVisibility(View.GONE);
                findViewById(R.id.textPriceItems).setVisibility(View.GONE);
                findViewById(R.id.editPriceItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldNotes) {
                findViewById(R.id.layoutNotesAdapter).setVisibility(View.GONE);
                findViewById(R.id.editNotesItems).setVisibility(View.GONE);
                findViewById(R.id.textNotesItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldVAT) {
                findViewById(R.id.layoutVATAdapter).setVisibility(View.GONE);
                findViewById(R.id.textVATItems).setVisibility(View.GONE);
                findViewById(R.id.editVATItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldVATCelsius) {
                findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(View.GONE);
                findViewById(R.id.textVATCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editVATCelsiusItems).setVisibility(View.GONE);
            }

            // When VAT is calculated from the material and marked read-only, the VAT entry fields
            // are hidden even if the pattern shows them. In that mode addItems replaces the typed
            // rate with the one from the Taxes row.
            if (billsPatterns.isCalVAT && billsPatterns.isReadOnlyVAT) {
                findViewById(R.id.textVATItems).setVisibility(View.GONE);
                findViewById(R.id.editVATItems).setVisibility(View.GONE);
                findViewById(R.id.textVATCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editVATCelsiusItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldDisc) {
                findViewById(R.id.layoutDiscAdapter).setVisibility(View.GONE);
                findViewById(R.id.textDiscItems).setVisibility(View.GONE);
                findViewById(R.id.editDiscItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldCost) {
                findViewById(R.id.layoutCostAdapter).setVisibility(View.GONE);
                findViewById(R.id.textCostItems).setVisibility(View.GONE);
                findViewById(R.id.editCostItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldStore) {
                findViewById(R.id.layoutStoreAdapter).setVisibility(View.GONE);
                findViewById(R.id.textStoreItems).setVisibility(View.GONE);
                findViewById(R.id.editStoreItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldDiscCelsius) {
                findViewById(R.id.layoutDiscCelsiusAdapter).setVisibility(View.GONE);
                findViewById(R.id.textDiscCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editDiscCelsiusItems).setVisibility(View.GONE);
            }

            Global.addMes("startSetting:050");
            if (!billsPatterns.isFieldExtra) {
                findViewById(R.id.layoutExtraAdapter).setVisibility(View.GONE);
                findViewById(R.id.textExtraItems).setVisibility(View.GONE);
                findViewById(R.id.editExtraItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldExtraCelsius) {
                findViewById(R.id.layoutExtraCelsiusAdapter).setVisibility(View.GONE);
                findViewById(R.id.textExtraCelsiusItems).setVisibility(View.GONE);
                findViewById(R.id.editExtraCelsiusItems).setVisibility(View.GONE);
            }

            if (!billsPatterns.isFieldBonusQty) {
                findViewById(R.id.layoutBonusQtyAdapter).setVisibility(View.GONE);
                findViewById(R.id.textBonusQtyItems).setVisibility(View.GONE);
                findViewById(R.id.editBonusQtyItems).setVisibility(View.GONE);
            }

            // The register number field is only made visible here, never hidden, so when the flag
            // is off its visibility comes from the layout.
            if (billsPatterns.isShowNumberRegester) {
                findViewById(R.id.editNumberRegester).setVisibility(View.VISIBLE);
            }

            if (!isChangePrice)
                editPriceItems.setReadOnly();

            editorGUID = Global.userGUID;

            // Hides the bill-level total rows that the pattern has no account for. It reads
            // billsPatterns, so the pattern must already be loaded at this point.
            startStateTotal();

            // The bill discount and extra fields stay enabled only for users who have the matching
            // view rights.
            editDiscount.setEnabled(ArbDbUser.isView("allow_discount"));
            editExtra.setEnabled(ArbDbUser.isView("allow_extra"));

            editTotal.setReadOnly();
            editNet.setReadOnly();
            editTotalFinal.setReadOnly();

        } catch (Exception ex) {
            Global.addError("Acc1025", ex);
        }
    }

    /**
     * Enables or blocks saving as a whole. Besides the Save button, it sets the modify and delete
     * powers to None when saving is allowed and to Block when it is not.
     */
    public void setStateSave(boolean isSave) {
        Global.addMes("isSave: " + isSave);

        if (isSave) {
            findViewById(R.id.butSave).setEnabled(true);

            setModifiedTemp(ArbDbClass.PowerTemp.None);
            setDeleteTemp(ArbDbClass.PowerTemp.None);
        } else {
            findViewById(R.id.butSave).setEnabled(false);

            setModifiedTemp(ArbDbClass.PowerTemp.Block);
            setDeleteTemp(ArbDbClass.PowerTemp.Block);
        }
    }

    /**
     * Resets the form for a new bill after the superclass clear. It empties the bill-level and
     * item fields, restores the rate modes and posting flag from the pattern, prefills and locks
     * any default tax, discount or extra, and finally rebuilds an empty adapter.
     */
    public void clearRow() {
        super.clearRow();

        try {
            posUnity = -1;

            editorGUID = Global.userGUID;

            indexDetails = -1;

            if (editNotes != null)
                editNotes.setText("");

            editDiscount.setText("");
            editExtra.setText("");
            editTax.setText("");

            editFirstPaymentCash.setText("");
            editFirstPaymentBank.setText("");

            editDiscTable.setText("");
            editExtraTable.setText("");

            if (billsPatterns.isAutoWarehouses)
                isPostedBill = 1;
            else
                isPostedBill = 0;

            if (editDate != null)
                editDate.dateNow();

            // The percent/fixed modes return to the pattern defaults. The table discount and table
            // extra reuse the plain discount and extra defaults.
            isRateTax = billsPatterns.isRateTaxSetting;
            isRateDisc = billsPatterns.isRateDiscSetting;
            isRateExtra = billsPatterns.isRateExtraSetting;

            isRateDiscTable = billsPatterns.isRateDiscSetting;
            isRateExtraTable = billsPatterns.isRateExtraSetting;

            // A default tax is applied only when the pattern has a tax account and a non-zero
            // default. setKeyListener(null) then stops typing into the field, so the default
            // cannot be changed by hand.
            if (!billsPatterns.defTaxAccGUID.equals("00000000-0000-0000-0000-000000000000")) {

                if (billsPatterns.taxDefSetting != 0) {
                    editTax.setText(ArbDbFormat.price(billsPatterns.taxDefSetting));
                    editTax.setKeyListener(null);
                }
            }

            // A default discount goes to the table discount field when the pattern shows it,
            // otherwise to the bill discount. Either way the field is locked and its %/$ toggle
            // disabled, so the mode set from the pattern stays.
            if (!billsPatterns.defDiscAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                if (billsPatterns.discDefSetting != 0) {
                    if (billsPatterns.isShowDiscTable) {
                        editDiscTable.setText(ArbDbFormat.price(billsPatterns.discDefSetting));
                        editDiscTable.setKeyListener(null);
                        butDiscTable.setEnabled(false);
                    } else {
                        editDiscount.setText(ArbDbFormat.price(billsPatterns.discDefSetting));
                        editDiscount.setKeyListener(null);
                        butDiscount.setEnabled(false);
                    }
                }
            }

            if (!billsPatterns.defExtraAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
                if (billsPatterns.extraDefSetting != 0) {
                    if (billsPatterns.isShowExtraTable) {
                        editExtraTable.setText(ArbDbFormat.price(billsPatterns.extraDefSetting));
                        editExtraTable.setKeyListener(null);
                        butExtraTable.setEnabled(false);
                    } else {
                        editExtra.setText(ArbDbFormat.price(billsPatterns.extraDefSetting));
                        editExtra.setKeyListener(null);
                        butExtra.setEnabled(false);
                    }
                }
            }

            // Clearing the held GUID lets the next pick of any material, the previous one
            // included, load its defaults again.
            guidHoldMaterial = "00000000-0000-0000-0000-000000000000";
            editMaterialsItems.clear();
            editQtyItems.setText("");
            editPriceItems.setText("");
            editNotesItems.setText("");

            editCostItems.clear();
            editStoreItems.clear();

            editDiscItems.setText("");
            editDiscCelsiusItems.setText("");
            editExtraItems.setText("");
            editExtraCelsiusItems.setText("");

            editBonusQtyItems.setText("");

            editVATItems.setText("");
            editVATCelsiusItems.setText("");

            // Rebuilding with isNew true gives a fresh adapter with no lines, matching the
            // indexDetails of -1 set above.
            reloadDetails(true);

        } catch (Exception ex) {
            Global.addError("Acc593", ex);
        }
    }

    /**
     * Recomputes the bill figures from the adapter's line totals and the bill-level fields, and
     * writes VAT, Total, TotalFinal and Net. The discount applies to the line total, the extra to
     * the total after discount, and the tax to the total after both. Returns the adapter's
     * isEnable flag, or false after a logged error.
     */
    public boolean reloadTotal() {
        try {
            // The button captions show each field's current mode: % for percent and $ for a fixed
            // amount.
            if (isRateTax)
                butTax.setText("%");
            else
                butTax.setText("$");

            if (isRateDisc)
                butDiscount.setText("%");
            else
                butDiscount.setText("$");

            if (isRateExtra)
                butExtra.setText("%");
            else
                butExtra.setText("$");

            if (isRateDiscTable)
                butDiscTable.setText("%");
            else
                butDiscTable.setText("$");

            if (isRateExtraTable)
                butExtraTable.setText("%");
            else
                butExtraTable.setText("$");

            double dblPayCash = editFirstPaymentCash.getDouble();
            double dblPayBank = editFirstPaymentBank.getDouble();
            double dblPayment = dblPayCash + dblPayBank;

            double dblTax = 0;
            double dblTotalMat = 0;

            // The adapter's totalFinal, the line sum after line-level adjustments, becomes Total
            // here. Its VAT is copied unchanged into the read-only VAT field.
            ArbDbClass.TTotalItems totalItems = detailsAdapter.getTotalItems();

            dblTotalMat = totalItems.totalFinal;
            dblTax = totalItems.vat;

            editVAT.setPrice(dblTax);

            editTotal.setPrice(dblTotalMat);

            double dblTotal = dblTotalMat;
            double dblDisc = 0;
            double dblExtra = 0;

            // Worked example: lines total 200 and a 10 percent discount removes 20, leaving 180. A
            // fixed extra of 5 gives 185, and a 15 percent tax adds 27.75, so TotalFinal is
            // 212.75. With a cash payment of 50, Net is 185 - 50 + 27.75 = 162.75.
            if (isRateDisc)
                dblDisc = editDiscount.getDouble() * dblTotal / 100;
            else
                dblDisc = editDiscount.getDouble();

            dblTotal = dblTotal - dblDisc;

            if (isRateExtra)
                dblExtra = editExtra.getDouble() * dblTotal / 100;
            else
                dblExtra = editExtra.getDouble();

            dblTotal = dblTotal + dblExtra;

            if (isRateTax) {
                dblTax = editTax.getDouble();

                // A negative rate is treated as tax already inside the total. With -15 and a total
                // of 115, 115 / 1.15 = 100, so the tax is -(115 - 100) = -15. Because it is
                // negative, it is added neither to TotalFinal nor to Net below.
                if (dblTax < 0)
                    dblTax = (dblTotal - dblTotal / ((dblTax * -1 / 100) + 1)) * -1;
                else
                    dblTax = dblTax * dblTotal / 100;

            } else {
                dblTax = editTax.getDouble();
            }

            // Only a positive tax is added; a zero or negative tax leaves TotalFinal equal to the
            // total after discount and extra.
            if (dblTax > 0) {
                editTotalFinal.setPrice(dblTotal + dblTax);
            } else {
                editTotalFinal.setPrice(dblTotal);
            }

            // Net subtracts both first payments before the positive tax is added back.
            dblTotal = dblTotal - dblPayment;

            if (dblTax > 0)
                dblTotal += dblTax;

            editNet.setPrice(dblTotal);

            return totalItems.isEnable;

        } catch (Exception ex) {
            Global.addError("Acc1070", ex);
            return false;
        }
    }

    /**
     * Appends one line. It reads the material's name, type, stock in the main store (inventory
     * plus POS quantities) and tax, fills the next detailsRow slot with the passed values,
     * re-feeds the adapter, selects the new line and recomputes totals. Nothing is added when the
     * GUID matches no material. Returns true on every path, including after a logged error.
     */
    private boolean addItems(String materialGUID, double qty, double price,
                             int unityID, String unityName, double fact,
                             double disc, double discCelsius,
                             double extra, double extraCelsius,
                             double vatValue, double vatCelsius,
                             double bonusQty,
                             String notes,
                             String costGUID, String costText,
                             String storeGUID, String storeText) {
        try {
            String sql = " select Materials.GUID, Materials." + Global.getFieldName() + " as Name ";
            // Coalesce turns a missing inventory or POS row into 0, so the stock figure is the sum
            // of whichever rows exist.
            sql += " , Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Warehouse ";
            sql += " , Materials.Type as MatType ";
            sql += " , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID ";
            sql += " , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName ";
            sql += " , Coalesce(Taxes.Price, 0) as TaxPrice ";
            sql += " , Coalesce(Taxes.Type, 0) as TaxType ";
            sql += " from Materials ";
            sql += " left join Taxes on Taxes.GUID = TaxGUID ";
            sql += " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + getStoreGUIDMain() + "') ";
            sql += " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + getStoreGUIDMain() + "') ";
            sql += " where Materials.GUID = '" + materialGUID + "'";

            ArbDbCursor curMaterials = null;
            try {
                curMaterials = Global.conSync().rawQuery(sql);

                curMaterials.moveToFirst();

                if (!curMaterials.isAfterLast()) {
                    // indexDetails is advanced before the slot is filled, so it always points at
                    // the newest line, while number stays one-based.
                    indexDetails++;
                    detailsRow[indexDetails] = new ArbDbClass.MaterialItems();

                    detailsRow[indexDetails].number = indexDetails + 1;
                    // Each line gets its own new GUID, which setSelect later uses to find it in
                    // the adapter.
                    detailsRow[indexDetails].guid = Global.newGuid();
                    detailsRow[indexDetails].matGUID = curMaterials.getGuid("GUID");
                    detailsRow[indexDetails].matName = curMaterials.getStr("Name");

                    detailsRow[indexDetails].price = price;
                    detailsRow[indexDetails].qty = qty;
                    detailsRow[indexDetails].fact = fact;

                    detailsRow[indexDetails].unityID = unityID;
                    detailsRow[indexDetails].unityName = unityName;

                    detailsRow[indexDetails].notes = notes;

                    detailsRow[indexDetails].discCelsius = discCelsius;
                    detailsRow[indexDetails].extraCelsius = extraCelsius;

                    detailsRow[indexDetails].disc = disc;
                    detailsRow[indexDetails].extra = extra;

                    detailsRow[indexDetails].bonusQty = bonusQty;

                    detailsRow[indexDetails].costGUID = costGUID;
                    detailsRow[indexDetails].costText = costText;

                    detailsRow[indexDetails].storeGUID = storeGUID;
                    detailsRow[indexDetails].storeText = storeText;

                    detailsRow[indexDetails].matType = curMaterials.getInt("MatType");

                    detailsRow[indexDetails].vat = vatValue;
                    detailsRow[indexDetails].vatCelsius = vatCelsius;

                    // In calculated-VAT mode the rate typed on the line is replaced by the
                    // material's tax. A tax type of 0 stores the price negated and any other type
                    // stores it as is; for example, a price of 15 with type 0 becomes -15.
                    if (billsPatterns.isCalVAT) {
                        detailsRow[indexDetails].taxGUID = curMaterials.getGuid("TaxGUID");
                        detailsRow[indexDetails].taxName = curMaterials.getStr("TaxName");
                        detailsRow[indexDetails].taxPrice = curMaterials.getDouble("TaxPrice");
                        detailsRow[indexDetails].taxType = curMaterials.getInt("TaxType");

                        double taxPrice = curMaterials.getDouble("TaxPrice");
                        int taxType = curMaterials.getInt("TaxType");
                        if (taxType == 0)
                            detailsRow[indexDetails].vatCelsius = taxPrice * -1;
                        else
                            detailsRow[indexDetails].vatCelsius = taxPrice;
                    }

                    detailsRow[indexDetails].warehouse1 = curMaterials.getDouble("Warehouse");

                    // Stock is checked on the line for every pattern except input bills.
                    if (!billsPatterns.isInput)
                        detailsRow[indexDetails].checkBalance();

                    // The whole array with the new count goes to the existing adapter; no new
                    // adapter is created.
                    reloadDetails(false);

                    detailsAdapter.setSelect(detailsRow[indexDetails].guid);
                }
            } finally {
                if (curMaterials != null) {
                    curMaterials.close();
                }
            }

            reloadTotal();

        } catch (Exception ex) {
            Global.addError("Acc128", ex);
        }

        return true;
    }

    /**
     * Handles the add button. It checks the change power, reads the item fields and the selected
     * unit, validates material and quantity, applies a percent table discount or extra when one is
     * set, and turns percentages into amounts. It then adds the line and clears the item fields.
     * With isShowMsg false, validation failures return silently.
     */
    public void addItems(boolean isShowMsg) {
        if (!isAllowChangeCard()) {
            showMes(R.string.mes_you_have_power_modify);
            return;
        }

        try {
            double disc = 0;
            double discCelsius = 0;
            double price = 0;
            double extra = 0;
            double extraCelsius = 0;

            double vatValue = 0;
            double vatCelsius = 0;

            double bonusQty = 0;

            String unityName = "";
            double unityFact = 1;

            int unityID = 0;

            discCelsius = editDiscCelsiusItems.getDouble();
            extraCelsius = editExtraCelsiusItems.getDouble();

            disc = editDiscItems.getDouble();
            extra = editExtraItems.getDouble();

            vatValue = editVATItems.getDouble();
            vatCelsius = editVATCelsiusItems.getDouble();

            bonusQty = editBonusQtyItems.getDouble();

            // When the pattern hides the price field, the line is added with price 0.
            if (billsPatterns.isFieldPrice)
                price = editPriceItems.getDouble();

            double qty = editQtyItems.getDouble();
            // Unit details are read only when a position was chosen and a unit adapter exists;
            // otherwise the defaults above are kept.
            if (posUnity != -1 && unitsAdapter != null) {
                unityID = unitsAdapter.getID(posUnity);
                unityFact = unitsAdapter.getFact(posUnity);
                unityName = unitsAdapter.getName(posUnity);
            }

            String notes = editNotesItems.getStr();
            String materialGUID = editMaterialsItems.getGUID();

            String costGUID = editCostItems.getGUID();
            String storeGUID = editStoreItems.getGUID();

            String costText = editCostItems.getStr();
            String storeText = editStoreItems.getStr();

            // A zero GUID means no material was picked. A zero quantity is refused too, each case
            // with its own message.
            if (materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
                if (isShowMsg)
                    Global.showMes(R.string.meg_check_material);

                return;

            } else if (qty == 0) {
                if (isShowMsg)
                    Global.showMes(R.string.meg_check_qty);

                return;
            }

            /************ Table ****************************/
            double discTable = 0;
            double extraTable = 0;

            // The table value overrides the line's own rate only in percent mode and only when it
            // is non-zero. A fixed table amount is left to the adapter's updateDiscTable.
            if (billsPatterns.isShowDiscTable && isRateDiscTable) {
                discTable = editDiscTable.getDouble();

                if (discTable != 0) {
                    discCelsius = discTable;
                }
            }

            if (billsPatterns.isShowExtraTable && isRateExtraTable) {
                extraTable = editExtraTable.getDouble();
                if (extraTable != 0) {
                    extraCelsius = extraTable;
                }
            }

            // A non-zero rate replaces any typed amount. Example: qty 3, price 20 and a 10 percent
            // rate give disc = 60 * 10 / 100 = 6.
            if (discCelsius != 0)
                disc = (qty * price) * discCelsius / 100;

            if (extraCelsius != 0)
                extra = (qty * price) * extraCelsius / 100;

            addItems(materialGUID,
                    qty, price,
                    unityID, unityName, unityFact,
                    disc, discCelsius,
                    extra, extraCelsius,
                    vatValue, vatCelsius,
                    bonusQty,
                    notes,
                    costGUID, costText,
                    storeGUID, storeText);

            // After adding, the held GUID is cleared, so picking the same material again reloads
            // its defaults.
            guidHoldMaterial = "00000000-0000-0000-0000-000000000000";

            editMaterialsItems.clear();

            editPriceItems.setText("");
            editQtyItems.setText("");
            editNotesItems.setText("");

            editVATItems.setText("");
            editVATCelsiusItems.setText("");

            editDiscItems.setText("");
            editDiscCelsiusItems.setText("");

            editExtraItems.setText("");
            editExtraCelsiusItems.setText("");

            editBonusQtyItems.setText("");

            editCostItems.clear();
            editStoreItems.clear();

            reloadTotal();

        } catch (Exception ex) {
            Global.addError("Acc592", ex);
        }
    }

    /**
     * Stores the chosen position. When the unit has both a non-zero factor and a non-zero price,
     * it puts that price into the price field after an optional currency exchange and division by
     * getCurrencyVal, which is 1 in this class.
     */
    private void changeUnity(int position) {
        try {
            if (unitsAdapter != null) {
                posUnity = position;
                double price = unitsAdapter.getPrice(position);
                double fact = unitsAdapter.getFact(position);

                // The factor is kept on the quantity field's tag in every case; changeMaterial
                // sets that tag to 1 or 0 directly.
                editQtyItems.setTag(fact);

                if (fact != 0 && price != 0) {
                    if (Setting.isPartCurrency()) {
                        price = ArbDbGlobal.getExchangeMaterialsPOS(price, unitsAdapter.currencyGUID, unitsAdapter.currencyVal);
                    }

                    editPriceItems.setText(ArbDbFormat.price(price / getCurrencyVal()));
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc147", ex);
        }
    }

    /**
     * Loads the defaults for a picked material: the price from priceField(), any offer discount
     * valid for this pattern and today, the default quantity and the unit list. When Code matches
     * a unit barcode, that unit is selected. A zero GUID instead clears price and quantity and
     * loads an empty unit list.
     */
    private void changeMaterial(String materialGUID, String Code) {
        try {
            if (materialGUID.equals("00000000-0000-0000-0000-000000000000")) {
                editPriceItems.setText("");
                editQtyItems.setText("");
                editQtyItems.setTag(0);
                reloadUnits(materialGUID);

                return;
            }

            // Returning here keeps values the user has already changed for the same material.
            if (guidHoldMaterial.equals(materialGUID))
                return;

            guidHoldMaterial = materialGUID;

            double disc = 0;
            double discCelsius = 0;
            double qty = 0;
            double price = 0;

            String sql = " select " + priceField() + " as Price ";
            sql += " , Coalesce(OffersForm.FromDate, '2000-01-01 00:00:00') as FromDate ";
            sql += " , Coalesce(OffersForm.ToDate, '2000-01-01 00:00:00') as ToDate ";
            sql += " , Coalesce(OffersForm.BillPatternsGUID, '00000000-0000-0000-0000-000000000000') as BillPatternsGUID ";
            sql += " , Coalesce(OffersForm.PosPatternsGUID, '00000000-0000-0000-0000-000000000000') as PosPatternsGUID ";
            sql += " , Coalesce(OffersForm.DiscOffer, 0) as DiscOffer ";
            sql += " , Coalesce(OffersForm.IsDiscRate, 1) as IsDiscRate ";
            sql += " , Coalesce(OffersForm.IsFullDate, 1) as IsFullDate ";
            sql += " , Materials.CurrencyGUID, Materials.CurrencyVal ";
            sql += " from Materials ";
            sql += " left join OffersForm on (OffersForm.Type = 1 and OffersForm.MaterialGUID = Materials.GUID or OffersForm.GroupGUID = Materials.GroupGUID) ";
            sql += " where Materials.GUID = '" + materialGUID + "'";

            Boolean isDiff;
            boolean isDiscRate = false;
            double discOffer = 0;
            double temp = 0;

            ArbDbCursor curMaterials = null;

            try {
                curMaterials = Global.conSyncMats().rawQuery(sql);

                curMaterials.moveToFirst();

                if (!curMaterials.isAfterLast()) {
                    price = curMaterials.getDouble("Price");

                    // With part-currency settings, the stored price is first converted using the
                    // material's own currency GUID and value.
                    if (Setting.isPartCurrency()) {
                        price = ArbDbGlobal.getExchangeMaterialsPOS(price, curMaterials.getGuid("CurrencyGUID"), curMaterials.getDouble("CurrencyVal"));
                    }

                    discOffer = curMaterials.getDouble("DiscOffer");
                    isDiscRate = curMaterials.getBool("IsDiscRate");

                    // isDiff ends true when the offer names neither a bill pattern nor a POS
                    // pattern, or when either of them equals this screen's pattern GUID. Otherwise
                    // the offer is ignored.
                    isDiff = curMaterials.getGuid("BillPatternsGUID").equals("00000000-0000-0000-0000-000000000000");
                    if (isDiff)
                        isDiff = curMaterials.getGuid("PosPatternsGUID").equals("00000000-0000-0000-0000-000000000000");

                    if (curMaterials.getGuid("BillPatternsGUID").equals(billsPatternsGUID) || curMaterials.getGuid("PosPatternsGUID").equals(billsPatternsGUID))
                        isDiff = true;

                    // An offer applies only when offers are enabled on this screen, the bill is
                    // not an input pattern and the offer value is non-zero.
                    if (discOffer != 0 && isAllowDiscOffer && !billsPatterns.isInput && isDiff) {
                        // the offer applies only while today lies between its from and to dates
                        temp = 0;
                        if (!curMaterials.getBool("IsFullDate")) {
                            String fromDate = curMaterials.getDate("FromDate");
                            String toDate = curMaterials.getDate("ToDate");
                            String nowDate = Global.getDateNow();

                            // Dates are compared as strings, so fromDate, toDate and getDateNow
                            // need one sortable format. temp = 1 marks the offer as outside its
                            // period.
                            if (fromDate.compareTo(nowDate) > 0 || toDate.compareTo(nowDate) < 0)
                                temp = 1;
                        }

                        if (temp == 0) {
                            // A rate offer fills the percent discount and a fixed offer fills the
                            // amount; the other value stays 0.
                            if (isDiscRate) {
                                discCelsius = discOffer;
                            } else {
                                disc = discOffer;
                            }
                        }
                    }
                }

            } finally {
                if (curMaterials != null) {
                    curMaterials.close();
                }
            }

            // Quantity starts from the configured default, and tag 1 is the factor in place until
            // a unit is chosen.
            qty = Setting.qtyDef;

            editDiscItems.setPrice(disc);
            editDiscCelsiusItems.setPrice(discCelsius);

            // Prices are stored in the base currency and divided by the screen's currency value
            // for display.
            editPriceItems.setPriceNone(price / getCurrencyVal());
            editQtyItems.setQty(qty);
            editQtyItems.setTag(1);
            reloadUnits(materialGUID);

            try {
                if (unitsAdapter != null) {
                    // With a non-empty code, the first unit whose barcode equals it is selected,
                    // and the spinner listener then runs changeUnity for it.
                    if (!Code.equals("")) {
                        for (int i = 0; i < unitsAdapter.rowCount; i++) {
                            if (unitsAdapter.rows[i].barcode.equals(Code)) {
                                this.spinnerUnityItems.setSelection(i);
                                return;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Global.addError("Acc491", ex);
            }

        } catch (Exception ex) {
            Global.addError("Acc861", ex);
        }
    }

    /**
     * Replaces the unit adapter for the given material and preselects its default row. It does so
     * only when rowDef is non-zero and below the row count; position 0 is what a spinner shows
     * after setAdapter anyway.
     */
    public void reloadUnits(String guid) {
        try {
            unitsAdapter = new UnitsAdapter(this, guid, priceField(), lastCustGUID);

            spinnerUnityItems.setAdapter(this.unitsAdapter);

            if (unitsAdapter.rowDef != 0 && unitsAdapter.rowDef < unitsAdapter.rowCount) {
                spinnerUnityItems.setSelection(unitsAdapter.rowDef);
            }

        } catch (Exception ex) {
            Global.addError("Acc350", ex);
        }
    }

    /**
     * This and the following click and long-click handlers forward the view to the matching method
     * of the enclosing activity.
     */
    public class print_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickPrint(v);
        }
    }

    /**
     * A long press on Print opens the printing menu instead of printing, and returns true to
     * report the event as consumed.
     */
    public class print_latin_clicker implements View.OnLongClickListener {
        public boolean onLongClick(View v) {
            AppMenuPrinterBill appPrinting = new AppMenuPrinterBill();
            appPrinting.execute(BillsBase.this, v);

            return true;
        }
    }

    public class save_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickSave(v);
        }
    }

    private class barcode_click implements View.OnClickListener {
        public void onClick(View v) {
            Global.openBarcode(BillsBase.this);
        }
    }


    public class source00_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickSource00(v);
        }
    }

    public class source01_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickSource01(v);
        }
    }

    public class add_items_clicker implements View.OnClickListener {
        public void onClick(View v) {
            BillsBase.this.clickAddItems(v);
        }
    }

    /**
     * A long press on the integrated billing button calls restartIntegrate, which has an empty
     * body in this class.
     */
    public class integrate_long_clicker implements View.OnLongClickListener {
        public boolean onLongClick(View v) {
            restartIntegrate();
            return true;
        }
    }

    public class integrated_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickIntegratedBilling(v);
        }
    }

    public class entry_bonds_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickEntryBonds(v);
        }
    }

    /**
     * Results with request code 6 and RESULT_OK carry a scanned code in SCAN_RESULT, which is
     * trimmed and looked up. Every result first goes to the superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 6 && resultCode == RESULT_OK) {
            try {
                searchBarcode(intent.getStringExtra("SCAN_RESULT").trim());
            } catch (Exception ex) {
                Global.addError("Acc527", ex);
            }
        }
    }

    /**
     * Resolves a scanned or typed code to a material. A non-empty result from
     * ArbDbMaterials.funGetBarcodeMat replaces the code, and then all five barcode columns of
     * Materials are searched. On a match the material is set and the unit whose slot holds the
     * code is selected; otherwise searchCompositeBarcode decides. Returns true when a material was
     * found.
     */
    public boolean searchBarcode(String barcode) {
        try {
            String matBarcode = ArbDbMaterials.funGetBarcodeMat(barcode);
            if (!matBarcode.equals(""))
                barcode = matBarcode;

            barcode = barcode.trim();

            if (barcode.equals(""))
                return false;

            // Single quotes are doubled before the value is placed in the SQL text.
            String barcodeSql = barcode.replace("'", "''");
            String matGUID = Global.conSync().getValueGuid("Materials", "GUID", " Barcode = '" + barcodeSql + "' or Barcode2 = '" + barcodeSql + "' or Barcode3 = '" + barcodeSql + "' or Barcode4 = '" + barcodeSql + "' or Barcode5 = '" + barcodeSql + "' ");

            if (!matGUID.equals("00000000-0000-0000-0000-000000000000")) {
                editMaterialsItems.setGUID(matGUID);

                int tag = getUnityBarcode(matGUID, barcode);

                // The barcode slot also serves as the unit position: a match in Barcode2 selects
                // spinner item 1, provided the spinner has at least two items.
                if (tag != -1 && spinnerUnityItems.getCount() > tag)
                    spinnerUnityItems.setSelection(tag);

                return true;

            } else {
                if (searchCompositeBarcode(barcode)) {
                    return true;
                }
            }

        } catch (Exception ex) {
            Global.addError("Acc497", ex);
        }

        return false;
    }

    /**
     * Returns which of the material's five barcode columns holds the code: 0 for Barcode up to 4
     * for Barcode5. It returns -1 when the code is empty, the material is missing, no column
     * matches or an error is logged. The first matching column wins.
     */
    public int getUnityBarcode(String guid, String barcode) {
        try {
            String sql = " select Barcode, Barcode2, Barcode3, Barcode4, Barcode5 from Materials ";
            sql += " where GUID = '" + guid + "' ";

            ArbDbCursor cur = null;
            try {
                cur = Global.conSync().rawQuery(sql);

                cur.moveToFirst();

                if (!cur.isAfterLast()) {
                    if (!barcode.equals("")) {
                        String barcode1 = cur.getStr("Barcode");
                        String barcode2 = cur.getStr("Barcode2");
                        String barcode3 = cur.getStr("Barcode3");
                        String barcode4 = cur.getStr("Barcode4");
                        String barcode5 = cur.getStr("Barcode5");

                        if (barcode1.equals(barcode))
                            return 0;
                        else if (barcode2.equals(barcode))
                            return 1;
                        else if (barcode3.equals(barcode))
                            return 2;
                        else if (barcode4.equals(barcode))
                            return 3;
                        else if (barcode5.equals(barcode))
                            return 4;
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }

        } catch (Exception ex) {
            Global.addError("Acc353", ex);
        }

        return -1;
    }

    private boolean searchCompositeBarcode(String barcode) {
        try {
            if (ArbDbSecurity.isDemo())
                return false;

            int barcodeCode = Setting.barcodeCode;

            return false;

        } catch (Exception ex) {
            Global.addError("Acc107", ex);
        }

        return false;
    }

    /**
     * Empties only the material, quantity, price and notes fields and drops the unit adapter.
     * Discounts, VAT, the held GUID and posUnity are left as they are.
     */
    public void clearItems() {
        editMaterialsItems.clear();

        editQtyItems.setText("");
        editPriceItems.setText("");
        editNotesItems.setText("");

        unitsAdapter = null;
        spinnerUnityItems.setAdapter(null);
    }

    /**
     * Loading a saved bill restarts the local line count from empty after the superclass loads the
     * record.
     */
    public void getRecord(String guid) {
        super.getRecord(guid);

        indexDetails = -1;


    }

    /************************** Save ***********************************/

    public void saveDetails(String parGUID, boolean isCheckBalance, boolean isNegativeBlock) throws Exception {
        // Delegates to the adapter with this screen's currency value and main cost and store as
        // they stand at save time.
        detailsAdapter.saveDetails(parGUID, isCheckBalance, isNegativeBlock, this.getCurrencyVal(), getCostGUIDMain(), getStoreGUIDMain());
    }

    /**
     * These checks all delegate to the adapter, so they need a built detailsAdapter.
     */
    public int getTotalRows() {
        return detailsAdapter.getTotalRows();
    }

    public boolean checkNegativeQty() {
        return detailsAdapter.checkNegativeQty();
    }

    public boolean checkBalanceRowsMat() {
        return detailsAdapter.checkBalance();
    }

    /**
     * The button path always shows validation messages.
     */
    public void clickAddItems(View v) {
        addItems(true);
    }


    public void clickSource00(View v) {

    }

    public void clickSource01(View v) {

    }

    /**
     * Hides bill-level total rows. Discount, table discount, extra and table extra each need their
     * default account, tax and VAT need theirs, and without isAutoEntry all of them are hidden.
     * Net is hidden when none of discount, extra or tax remain; otherwise isShowTotalFinal swaps
     * Net for TotalFinal.
     */
    private void startStateTotal() {
        boolean isDisc = !billsPatterns.defDiscAccGUID.equals("00000000-0000-0000-0000-000000000000");
        boolean isShowDisc = isDisc;
        boolean isShowDiscTable = isDisc;

        boolean isExtra = !billsPatterns.defExtraAccGUID.equals("00000000-0000-0000-0000-000000000000");
        boolean isShowExtra = isExtra;
        boolean isShowExtraTable = isExtra;

        boolean isTax = !billsPatterns.defTaxAccGUID.equals("00000000-0000-0000-0000-000000000000");
        boolean isVat = !billsPatterns.defVatAccGUID.equals("00000000-0000-0000-0000-000000000000");

        if (!billsPatterns.isAutoEntry) {
            isDisc = false;
            isShowDisc = false;
            isShowDiscTable = false;
            isExtra = false;
            isShowExtra = false;
            isShowExtraTable = false;
            isTax = false;
            isVat = false;
        }

        if (!isShowDisc)
            findViewById(R.id.layoutDiscount).setVisibility(View.GONE);

        if (!isShowDiscTable)
            findViewById(R.id.layoutDiscTable).setVisibility(View.GONE);

        if (!isShowExtraTable)
            findViewById(R.id.layoutExtraTable).setVisibility(View.GONE);

        if (!isShowExtra)
            findViewById(R.id.layoutExtra).setVisibility(View.GONE);

        if (!isTax)
            findViewById(R.id.layoutTax).setVisibility(View.GONE);

        if (!isVat)
            findViewById(R.id.layoutVAT).setVisibility(View.GONE);

        if (!isDisc && !isExtra && !isTax) {
            findViewById(R.id.layoutNet).setVisibility(View.GONE);
        } else {
            if (Setting.isShowTotalFinal) {
                findViewById(R.id.layoutNet).setVisibility(View.GONE);
                findViewById(R.id.layoutTotalFinal).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the values saved with the bill from the adapter totals and the bill fields, following
     * reloadTotal's order: discount on the total, extra on the total after discount, tax on the
     * total after both. Rates are stored beside amounts only in percent mode. TotalFinal and Net
     * are read back from the displayed fields, so reloadTotal must have run after the last change.
     */
    public ArbDbClass.BillTotal getTotal() {
        ArbDbClass.BillTotal total = new ArbDbClass.BillTotal();

        ArbDbClass.TTotalItems totalItems = detailsAdapter.getTotalItems();

        total.qtyItems = totalItems.qtyTotal;
        total.totalMats = totalItems.totalMats;
        total.total = totalItems.totalFinal;

        if (isRateDisc) {
            total.discCelsius = editDiscount.getDouble();
            total.disc = total.total * total.discCelsius / 100;
        } else {
            total.disc = editDiscount.getDouble();
        }

        // The table discount and table extra are stored as either a rate or an amount; no amount
        // is derived from a rate here.
        if (isRateDiscTable) {
            total.discCelsiusTable = editDiscTable.getDouble();

        } else {
            total.discTable = editDiscTable.getDouble();
        }

        if (isRateExtraTable) {
            total.extraCelsiusTable = editExtraTable.getDouble();

        } else {
            total.extraTable = editExtraTable.getDouble();
        }

        if (isRateExtra) {
            total.extraCelsius = editExtra.getDouble();
            // Example: a total of 200, a discount of 20 and an extra rate of 5 give (200 - 20) * 5
            // / 100 = 9.
            total.extra = (total.total - total.disc) * total.extraCelsius / 100;
        } else {
            total.extra = editExtra.getDouble();
        }

        /******************* Tax **************************/
        if (isRateTax) {
            total.taxCelsius = editTax.getDouble();
            double temp = total.total - total.disc + total.extra;

            if (total.taxCelsius < 0) {
                // This uses the same included-tax formula as reloadTotal: with rate -15 and temp
                // 115, the stored tax is -15.
                total.tax = (temp - (temp / ((total.taxCelsius * -1 / 100) + 1))) * -1;
            } else {
                total.tax = temp * total.taxCelsius / 100;
            }
        } else {
            total.tax = editTax.getDouble();
        }

        total.payCash = editFirstPaymentCash.getDouble();
        total.payBank = editFirstPaymentBank.getDouble();

        total.totalFinal = editTotalFinal.getDouble();
        total.totalNet = editNet.getDouble();

        // With a currency value other than 1, amounts are converted by multiplying. qtyItems, the
        // rates and the table values are not scaled.
        if (getCurrencyVal() != 1) {
            total.disc = total.disc * getCurrencyVal();
            total.extra = total.extra * getCurrencyVal();
            total.tax = total.tax * getCurrencyVal();
            total.total = total.total * getCurrencyVal();
            total.payCash = total.payCash * getCurrencyVal();
            total.payBank = total.payBank * getCurrencyVal();
            total.totalMats = total.totalMats * getCurrencyVal();
            total.totalFinal = total.totalFinal * getCurrencyVal();
            total.totalNet = total.totalNet * getCurrencyVal();
        }

        return total;
    }

    /**
     * Toggles between percent and fixed mode. The entered number stays and is reread in the new
     * mode, so 10 changes from a fixed amount of 10 to 10 percent.
     */
    public void clickDiscount(View v) {
        isRateDisc = !isRateDisc;

        reloadTotal();
    }

    public void clickExtra(View v) {
        isRateExtra = !isRateExtra;

        reloadTotal();
    }

    /**
     * Switches the table discount mode and pushes the current value with the new mode to every
     * line before the totals are refreshed. Nothing happens when the pattern hides the table
     * discount.
     */
    public void clickDiscTable(View v) {
        try {
            if (billsPatterns.isShowDiscTable) {
                isRateDiscTable = !isRateDiscTable;

                if (detailsAdapter != null)
                    detailsAdapter.updateDiscTable(editDiscTable.getDouble(), isRateDiscTable);

                reloadTotal();
            }
        } catch (Exception ex) {
            Global.addError("Acc1016", ex);
        }
    }

    public void clickExtraTable(View v) {
        try {
            if (billsPatterns.isShowExtraTable) {
                isRateExtraTable = !isRateExtraTable;

                if (detailsAdapter != null)
                    detailsAdapter.updateExtraTable(editExtraTable.getDouble(), isRateExtraTable);

                reloadTotal();
            }
        } catch (Exception ex) {
            Global.addError("Acc1012", ex);
        }
    }

    public void clickTax(View v) {
        isRateTax = !isRateTax;

        reloadTotal();
    }

    /**
     * Loads the saved bill-level discount, extra, tax and payments from a Bills cursor. A non-zero
     * rate column selects percent mode and shows the rate; otherwise the amount divided by the
     * currency value is shown. Example: Disc 50 with DiscCelsius 0 gives fixed mode showing 50.
     */
    public void setRowTotal(ArbDbCursor cur) {
        try {
            double value = cur.getDouble("Disc") / getCurrencyVal();
            double valueCelsius = cur.getDouble("DiscCelsius");

            isRateDisc = valueCelsius != 0;

            if (isRateDisc)
                editDiscount.setText(ArbDbFormat.price(valueCelsius));
            else
                editDiscount.setText(ArbDbFormat.price(value));

            value = cur.getDouble("Extra") / getCurrencyVal();
            valueCelsius = cur.getDouble("ExtraCelsius");

            isRateExtra = valueCelsius != 0;

            if (isRateExtra)
                editExtra.setText(ArbDbFormat.price(valueCelsius));
            else
                editExtra.setText(ArbDbFormat.price(value));

            value = cur.getDouble("Tax") / getCurrencyVal();
            valueCelsius = cur.getDouble("TaxCelsius");

            isRateTax = valueCelsius != 0;

            // With neither a tax amount nor a rate stored, the mode falls back to the pattern
            // default instead of fixed.
            if (value == 0 && valueCelsius == 0)
                isRateTax = billsPatterns.isRateTaxSetting;

            if (isRateTax)
                editTax.setText(ArbDbFormat.price(valueCelsius));
            else
                editTax.setText(ArbDbFormat.price(value));

            editFirstPaymentCash.setPrice(cur.getDouble("PayCash") / getCurrencyVal());
            editFirstPaymentBank.setPrice(cur.getDouble("PayBank") / getCurrencyVal());

        } catch (Exception ex) {
            Global.addError("Acc498", ex);
        }
    }

    /** ************** Price and Cost */

    public String getCostGUIDMain() {
        // Main cost centre passed to the adapters and to saving; this class returns the zero GUID.
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Main store used for the stock lookup in addItems, by the adapters and by deleteMaterialQty;
     * this class returns the zero GUID.
     */
    public String getStoreGUIDMain() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Exchange value used to divide prices for display and to multiply totals for saving. It is 1
     * here, so neither step changes a value.
     */
    public double getCurrencyVal() {
        return 1;
    }

    /**
     * Name of the lines table given to BillsAdapter when it is created.
     */
    public String getTableBillsAdapter() {
        return "BillItems";
    }

    /**
     * Inserts a new bill header with the next number in the series and saves its lines through the
     * adapter. With isAutoEntry and a non-zero total or net, it also creates an entry bond, links
     * it to the bill and fills its items. For a non-input pattern it returns false before any
     * write when checkUserDisc fails; database errors propagate to the caller.
     */
    public boolean addRowBill(boolean isAdd, boolean isEdit, String guid, String dateIn, String dateTimeIn,
                              String billsPatternsGUID, int paymentID, String notesTxt, String custAccGUID, String custGUID, String storeGUID, String costGUID,
                              ArbDbClass.BillTotal total,
                              String currencyGUID, double currencyVal, String numberRegesterIn, String numberSeries, boolean isFromMob) throws Exception {

        if (!billsPatterns.isShowEditor) {
            editorGUID = Global.userGUID;
        }

        if (!billsPatterns.isInput) {
            if (!checkUserDisc(total.total, total.disc, total.discCelsius, total.discTable, total.discCelsiusTable))
                return false;
        }

        String temp = "";
        int num = 0;
        double payment = total.payCash + total.payBank;

        int type = 0;

        // Payment type is -1 when both cash and bank are paid, 1 for bank only, and 0 otherwise
        // (cash only or nothing paid).
        if (total.payCash != 0 && total.payBank != 0)
            type = -1;
        else if (total.payBank != 0)
            type = 1;
        else
            type = 0;

        // The number is the current maximum for the series plus one, read just before the insert.
        num = Global.getMaxNumber("Bills", numberSeries) + 1;

        String sql = " insert into Bills ";
        sql += " (Number, GUID, Date, DateTime, BillsPatternsGUID, PayType, Notes, CustAccGUID, CustGUID, NumberRegester, StoreGUID, CostGUID,";
        sql += " QtyItems, TotalMats, Total, TotalFinal, TotalNet, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius,";
        sql += " Payment, PaymentID, PayCash, PayBank, IsPrinted, IsImport, Color,";
        sql += " EntryGUID, CurrencyGUID, CurrencyVal,";
        sql += " DeviceSave, IsPosted, EditorGUID, SecurityID, ModifiedDate, UserGUID) ";
        sql += " values ";
        // 39 placeholders are bound in column order below, so the binding count has to match
        // whenever a column is added.
        sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        ArbDbStatement statement = Global.con().compileStatement(sql);

        statement.bindInt(1, num); // Number
        statement.bindGuid(2, guid); // GUID
        statement.bindDate(3, dateIn);  // Date
        statement.bindDateTime(4, dateTimeIn); // DateTime
        statement.bindGuid(5, billsPatternsGUID); // BillsPatternsGUID
        statement.bindInt(6, paymentID); // PayType
        statement.bindStr(7, notesTxt); // Notes
        statement.bindGuid(8, custAccGUID); // CustAccGUID
        statement.bindGuid(9, custGUID); // CustGUID
        statement.bindStr(10, numberRegesterIn); // NumberRegester
        statement.bindGuid(11, storeGUID); // StoreGUID
        statement.bindGuid(12, costGUID); // CostGUID

        statement.bindDouble(13, total.qtyItems); // QtyItems
        statement.bindDouble(14, total.totalMats); // TotalMats
        statement.bindDouble(15, total.total); // Total
        statement.bindDouble(16, total.totalFinal); // TotalFinal
        statement.bindDouble(17, total.totalNet); // TotalNet
        statement.bindDouble(18, total.disc); // Disc
        statement.bindDouble(19, total.discCelsius); // DiscCelsius
        statement.bindDouble(20, total.extra); // Extra
        statement.bindDouble(21, total.extraCelsius); // ExtraCelsius
        statement.bindDouble(22, total.tax); // Tax
        statement.bindDouble(23, total.taxCelsius); // TaxCelsius

        statement.bindDouble(24, payment); // Payment
        statement.bindInt(25, type); // PaymentID
        statement.bindDouble(26, total.payCash); // PayCash
        statement.bindDouble(27, total.payBank); // PayBank

        statement.bindInt(28, 0); // IsPrinted
        statement.bindInt(29, 0); // IsImport
        statement.bindInt(30, colorCard); // Color

        statement.bindGuid(31, "00000000-0000-0000-0000-000000000000"); // EntryGUID
        statement.bindGuid(32, currencyGUID); // CurrencyGUID
        statement.bindDouble(33, currencyVal); // CurrencyVal

        statement.bindInt(34, Global.getDeviceSave()); // DeviceSave
        statement.bindInt(35, isPostedBill); // IsPosted
        statement.bindGuid(36, editorGUID); // EditorGUID

        statement.bindInt(37, f_SecurityID); // SecurityID
        statement.bindDateTime(38, Global.getDateTimeNow()); // ModifiedDate
        statement.bindGuid(39, Global.userGUID); // UserGUID

        statement.executeInsert();

        // saveDetails receives isFromMob as its balance-check flag and the input-pattern flag as
        // its negative-stock flag.
        saveDetails(guid, isFromMob, billsPatterns.isInput);

        if (billsPatterns.isAutoEntry) {
            if (total.total != 0 || total.totalNet != 0) {
                temp = addEntryBonds();
                sql = " update Bills set ";
                sql += " EntryGUID = ? ";
                sql += " where GUID = ? ";

                statement = Global.con().compileStatement(sql);
                statement.bindGuid(1, temp); // EntryGUID
                statement.bindGuid(2, guid); // GUID
                // The entry GUID is written only after the bill row exists, and then
                // setEntryBondItems builds the entry lines for this bill.
                statement.executeInsert();

                setEntryBondItems(guid);
            }
        }

        // currentGuid and currentNumber move to the new bill unless this is a plain add, that is,
        // isAdd true with isEdit false.
        if (!isAdd || isEdit) {
            currentGuid = guid;
            currentNumber = num;
        }

        int countMat = detailsAdapter.getTotalRows();
        // addStateRow receives 0 here and 1 in modifiedRowBill.
        addStateRow(num, guid, 0, total.totalNet, countMat);

        Global.showMes(R.string.meg_added_successfully);

        return true;
    }

    // -*-*-*-*-*-*-*-*-*-*- Entry Bonds *-*-*-*-*-*-*-
    private String addEntryBonds() throws Exception {
        // Creates an entry bond header from the bill date, notes, currency and security level, and
        // returns its GUID.
        return ArbDbEntryBonds.addEntryBonds(editDate.getDate(),
                editNotes.getStr(), getCurrencyGUID(), this.getCurrencyVal(), this.f_SecurityID);
    }

    /**
     * Creates the entry items writer on the main connection, lets the public hook fill it, then
     * executes it for the bill. Failures are logged rather than thrown, so the calling save still
     * completes.
     */
    private void setEntryBondItems(String parGUID) {
        try {
            ArbDbEntryBondItems billItems = new ArbDbEntryBondItems(Global.con());

            setEntryBondItems(parGUID, billItems);

            billItems.execute(parGUID);
        } catch (Exception ex) {
            Global.addError("Acc841", ex);
        }
    }

    /**
     * Hook for filling the entry bond lines; it has an empty body in this class.
     */
    public void setEntryBondItems(String parGUID, ArbDbEntryBondItems billItems) {

    }

    /**
     * Updates an existing entry bond header to the current date, notes, currency, security level,
     * time and user. Returns false after a logged error.
     */
    private boolean modifiedEntryBonds(String guid) {
        try {
            String sql = " update EntryBonds set ";
            sql += " Date = ?, Notes = ?, CurrencyGUID = ?, CurrencyVal = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ? ";
            sql += " where GUID = ? ";

            ArbDbStatement statement = Global.con().compileStatement(sql);

            statement.bindDate(1, editDate.getDate());
            statement.bindStr(2, editNotes.getStr());
            statement.bindGuid(3, getCurrencyGUID());
            statement.bindDouble(4, this.getCurrencyVal());
            statement.bindInt(5, f_SecurityID);
            statement.bindDateTime(6, Global.getDateTimeNow());
            statement.bindGuid(7, Global.userGUID);

            statement.bindGuid(8, guid);

            statement.executeUpdate();

            return true;

        } catch (Exception ex) {
            Global.addError("Acc636", ex);
        }

        return false;
    }

    /**
     * Runs the after-add step on the UI thread. With isCleared and the new-after-add setting the
     * form is cleared; with isRefresh and without that setting the saved bill is reloaded and the
     * buttons refreshed. startChangeCard runs in every case.
     */
    public void afterAdd(boolean isCleared, boolean isRefresh) {
        super.afterAdd(isCleared, isRefresh);
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (isCleared && ArbDbSetting.isNewAfterAdd) {
                        clearRow();
                    } else if (isRefresh && !ArbDbSetting.isNewAfterAdd) {
                        getRecord(currentGuid);
                        stateButton();
                    }

                    startChangeCard();

                } catch (Exception ex) {
                    Global.addError("Acc944", ex, "currentGuid: " + currentGuid);
                }
            }
        });
    }

    /**
     * Updates the bill header in place, saves the lines again and keeps the entry bond in step.
     * When total and net are both zero, the entry's items are removed. Otherwise a missing entry
     * is created and linked, or an existing header is updated, and the items are rebuilt. Like
     * addRowBill, it returns false before writing when the discount check fails.
     */
    public boolean modifiedRowBill(boolean isAdd, boolean isEdit, String guid, String dateIn, String dateTimeIn,
                                   String billsPatternsGUID, int paymentID, String notesTxt, String custAccGUID, String custGUID, String storeGUID, String costGUID,
                                   ArbDbClass.BillTotal total,
                                   String currencyGUID, double currencyVal, String numberRegesterIn, boolean isFromMob) throws Exception {
        if (!billsPatterns.isShowEditor)
            editorGUID = Global.userGUID;

        if (!billsPatterns.isInput) {
            if (!checkUserDisc(total.total, total.disc, total.discCelsius, total.discTable, total.discCelsiusTable))
                return false;
        }

        String temp = "";
        double payment = total.payCash + total.payBank;

        int type = 0;

        if (total.payCash != 0 && total.payBank != 0)
            type = -1;
        else if (total.payBank != 0)
            type = 1;
        else
            type = 0;

        String sql = " update Bills set ";
        sql += " Date = ?, DateTime = ?, billsPatternsGUID = ?, PayType = ?, Notes = ?, CustAccGUID = ?, CustGUID = ?, NumberRegester = ?, StoreGUID = ?, CostGUID = ?,";
        sql += " QtyItems = ?, TotalMats = ?, Total = ?, TotalFinal = ?, TotalNet = ?, Disc = ?, DiscCelsius = ?, Extra = ?, ExtraCelsius = ?, Tax = ?, TaxCelsius = ?,";
        sql += " Payment = ?, PaymentID = ?, PayCash = ?, PayBank = ?, Color = ?,";
        sql += " CurrencyGUID = ?, CurrencyVal = ?,";
        sql += " DeviceSave = ?, IsPosted = ?, EditorGUID = ?, SecurityID = ?, ";
        sql += " ModifiedDate = ?, UserGUID = ? ";
        sql += " where GUID = ? ";

        ArbDbStatement statement = Global.con().compileStatement(sql);

        statement.bindDate(1, dateIn);
        statement.bindDateTime(2, dateTimeIn);
        statement.bindGuid(3, billsPatternsGUID);

        statement.bindInt(4, paymentID);
        statement.bindStr(5, notesTxt);

        statement.bindGuid(6, custAccGUID);
        statement.bindGuid(7, custGUID);

        statement.bindStr(8, numberRegesterIn);

        statement.bindGuid(9, storeGUID);
        statement.bindGuid(10, costGUID);

        statement.bindDouble(11, total.qtyItems);
        statement.bindDouble(12, total.totalMats);

        statement.bindDouble(13, total.total);
        statement.bindDouble(14, total.totalFinal);
        statement.bindDouble(15, total.totalNet);

        statement.bindDouble(16, total.disc);
        statement.bindDouble(17, total.discCelsius);
        statement.bindDouble(18, total.extra);
        statement.bindDouble(19, total.extraCelsius);

        statement.bindDouble(20, total.tax);
        statement.bindDouble(21, total.taxCelsius);

        statement.bindDouble(22, payment);

        statement.bindInt(23, type);
        statement.bindDouble(24, total.payCash);
        statement.bindDouble(25, total.payBank);

        statement.bindInt(26, colorCard);
        statement.bindGuid(27, currencyGUID);
        statement.bindDouble(28, currencyVal);

        statement.bindInt(29, Global.getDeviceSave());
        statement.bindInt(30, isPostedBill);
        statement.bindGuid(31, editorGUID);
        statement.bindInt(32, f_SecurityID);
        statement.bindDateTime(33, Global.getDateTimeNow());
        statement.bindGuid(34, Global.userGUID);
        statement.bindGuid(35, guid);

        statement.executeUpdate();

        saveDetails(guid, isFromMob, billsPatterns.isInput);

        if (billsPatterns.isAutoEntry) {
            // The existing link is read from the bill after the update, since that update leaves
            // EntryGUID untouched.
            temp = Global.con().getValueGuid("Bills", "EntryGUID", "GUID = '" + guid + "'");

            // With nothing to post, only the entry's items are deleted; the header and the bill's
            // link to it remain.
            if (total.total == 0 && total.totalNet == 0) {
                if (!temp.equals("00000000-0000-0000-0000-000000000000")) {
                    sql = "delete from EntryBondsItems";
                    sql += " where ParentGUID = '" + temp + "'";
                    Global.con().execute(sql);
                }

            } else {
                if (temp.equals("00000000-0000-0000-0000-000000000000")) {
                    temp = addEntryBonds();

                    sql = " update Bills set ";
                    sql += " EntryGUID = ? ";
                    sql += " where GUID = ? ";

                    statement = Global.con().compileStatement(sql);
                    statement.bindGuid(1, temp);    // EntryGUID
                    statement.bindGuid(2, guid);    // GUID
                    statement.executeInsert();

                } else {
                    modifiedEntryBonds(temp);
                }

                setEntryBondItems(guid);
            }
        }

        int countMat = detailsAdapter.getTotalRows();
        addStateRow(currentNumber, currentGuid, 1, total.totalNet, countMat);

        Global.showMes(R.string.meg_update_successfully);

        return true;
    }

    /**
     * Clears the form on the UI thread after a modification, only when isCleared and the
     * new-after-modified setting are both true.
     */
    public void afterModified(boolean isCleared, boolean isRefresh) {
        super.afterModified(isCleared, isRefresh);

        runOnUiThread(new Runnable() {
            public void run() {
                if (isCleared && ArbDbSetting.isNewAfterModified) {
                    clearRow();
                }
            }
        });
    }

    /**
     * Deletes the entry's items before its header.
     */
    public void deleteEntryBond(String guid) throws Exception {
        String sql = "delete from EntryBondsItems where ParentGUID = '" + guid + "'";
        Global.con().execSQL(sql);

        sql = "delete from EntryBonds where GUID = '" + guid + "'";
        Global.con().execSQL(sql);
    }

    /**
     * Wires the print, save, source and add-line buttons. The integrated billing and entry bond
     * buttons are wired only when isIntegrated is true. A failure stops the wiring at that point
     * and is logged.
     */
    public void startButton(boolean isIntegrated) {
        try {
            ArbDbButton butPrint = (ArbDbButton) findViewById(R.id.butPrint);
            butPrint.setOnClickListener(new print_clicker());
            butPrint.setOnLongClickListener(new print_latin_clicker());
            butPrint.setImage(this, R.drawable.but_print);

            ArbDbButton butSave = (ArbDbButton) findViewById(R.id.butSave);
            butSave.setOnClickListener(new save_clicker());
            butSave.setImage(this, R.drawable.but_save);

            ((ArbDbButton) findViewById(R.id.butSource00)).setOnClickListener(new source00_clicker());
            ((ArbDbButton) findViewById(R.id.butSource01)).setOnClickListener(new source01_clicker());

            ArbDbButton butAddItems = (ArbDbButton) findViewById(R.id.buttonAddItems);
            butAddItems.setOnClickListener(new add_items_clicker());
            butAddItems.setImage(this, R.drawable.but_add);

            if (isIntegrated) {
                ArbDbButton butIntegratedBilling = (ArbDbButton) findViewById(R.id.butIntegratedBilling);
                butIntegratedBilling.setOnClickListener(new integrated_clicker());
                butIntegratedBilling.setOnLongClickListener(new integrate_long_clicker());
                butIntegratedBilling.setImage(this, R.drawable.but_merger);

                ArbDbButton butEntryBonds = (ArbDbButton) findViewById(R.id.butEntryBonds);
                butEntryBonds.setOnClickListener(new entry_bonds_clicker());
                butEntryBonds.setImage(this, R.drawable.but_bond);
            }
        } catch (Exception ex) {
            Global.addError("Acc266", ex);
        }
    }

    public void restartIntegrate() {

    }

    public void clickPrint(View view) {

    }

    public void clickPrintBill(View view, boolean isLatinInput, boolean isPreviewInput, boolean isA4, boolean isBarcode) {

    }

    /**
     * These print variants differ only in the flags passed to clickPrintBill: latin is either the
     * default or its opposite, preview is forced on or taken from settings, and A4 and barcode are
     * set per variant.
     */
    public void printingWithout(View v) {
        clickPrintBill(v, Setting.isPrintLatinDefault, Setting.isPrintPreview, false, false);
    }

    public void previewWithout(View v) {
        clickPrintBill(v, Setting.isPrintLatinDefault, true, false, false);
    }

    public void printingLatin(View v) {
        clickPrintBill(v, !Setting.isPrintLatinDefault, Setting.isPrintPreview, false, true);
    }

    public void previewBill(View v) {
        clickPrintBill(v, Setting.isPrintLatinDefault, true, false, true);
    }

    public void previewLatin(View v) {
        clickPrintBill(v, !Setting.isPrintLatinDefault, true, false, true);
    }

    public void previewA4(View v) {
        clickPrintBill(v, Setting.isPrintLatinDefault, true, true, true);
    }

    public void clickIntegratedBilling(View v) {

    }

    public void clickEntryBonds(View v) {

    }

    /**
     * Returns the inherited whereField after the superclass version has run; the superclass return
     * value is not used.
     */
    public String getwhereAdapter() {
        super.getwhereAdapter();

        return whereField;
    }

    /**
     * Builds the query for the record search list. The filter matches the customer name, register
     * number or bill number. With QR or barcode invoice printing enabled, it also accepts a
     * nine-character number, a 36-character GUID or, with QR type 4, QR text that carries a bill
     * GUID. Results are newest first and capped at showMaxSearch rows.
     */
    public String getSqlAdapter(String filter) {
        super.getSqlAdapter(filter);

        String sql = "";
        try {
            String whereField = getwhereAdapter();
            String strWhere = "";

            if (!filter.equals("")) {
                String filterSql = filter.replace("'", "''");

                strWhere = " ((Customers." + Global.getFieldName() + " LIKE '%" + filterSql + "%') ";
                strWhere += " or (Bills.NumberRegester = '" + filterSql + "') ";

                // SQL Server needs the number converted to text to compare it with the quoted
                // filter; other engines compare directly.
                if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                    strWhere += " or (CONVERT(varchar, Bills.Number) = '" + filterSql + "') ";
                else
                    strWhere += " or (Bills.Number = '" + filterSql + "') ";

                if ((ArbDbSetting.indexPrintQrType > 0) || (ArbDbSetting.isPrintBarcodeInvoice)) {
                    // Example: the filter 000000123 parses to 123, which is then matched as a bill
                    // number. A parsed value of 0 adds no condition.
                    if (filter.length() == 9) {
                        int num = ArbConvert.StrToInt(filter);

                        if (num != 0) {
                            if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                                strWhere += " or (CONVERT(varchar, Bills.Number) = '" + Integer.toString(num) + "') ";
                            else
                                strWhere += " or (Bills.Number = '" + Integer.toString(num) + "') ";
                        }
                    }

                    if (filter.length() == 36) {
                        strWhere += " or (Bills.GUID = '" + filterSql + "') ";

                    } else {
                        if (Setting.indexPrintQrType == 4) {
                            ArbClass.TFullQR qr = ArbConvert.getQrBill(filter);
                            if (qr.isEnable) {
                                if (qr.billGUID.length() == 36)
                                    strWhere += " or (Bills.GUID = '" + qr.billGUID.replace("'", "''") + "') ";
                            }
                        }
                    }
                }

                strWhere += " ) ";
            }

            sql = " select ";

            // Row-limit syntax depends on the engine: TOP after select for SQL Server and LIMIT at
            // the end for the others.
            if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL)
                sql = " select  top " + Integer.toString(Setting.showMaxSearch);

            sql += " Bills.Number as Number, Bills.GUID as GUID, '' as Code, ";
            sql += " Bills.Number as Name, ";
            sql += " Bills.Date as Date, ";
            sql += " Bills.Color as Color, ";
            sql += " coalesce(Customers." + Global.getFieldName() + ", '') as Notes, ";
            sql += " Bills.Notes as Notes2 ";
            sql += " from Bills ";
            sql += " left join Customers on Customers.GUID = Bills.CustGUID ";

            // The filter condition and whereField are joined with and; when only one is present,
            // it becomes the whole where clause.
            if (!strWhere.equals("")) {
                sql += " where " + strWhere;

                if (!whereField.equals("")) {
                    sql += " and " + whereField;
                }
            } else if (!whereField.equals("")) {
                sql += " where " + whereField;
            }

            sql += " order by Bills.Date DESC, Bills.Number DESC ";

            if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL)
                sql += " LIMIT " + Integer.toString(Setting.showMaxSearch);

        } catch (Exception ex) {
            Global.addError("Acc259", ex);
            Global.addMes(sql);
        }

        return sql;
    }

    public String getCurrencyGUID() {
        return Global.infoDB.CurrencyDefGUID;
    }

    /**
     * With isDeleteFinal, the lines are removed through the adapter and the superclass deletes the
     * record. Otherwise the bill is moved to the recycle bin and the deleteRow overload is called
     * with an empty string.
     */
    public void deleteRow() throws Exception {
        if (billsPatterns.isDeleteFinal) {
            detailsAdapter.deleteDetails(currentGuid, billsPatterns.isInput);

            super.deleteRow();
        } else {
            if (deleteNotFinal(currentGuid)) {
                deleteRow("");
            }
        }
    }

    /**
     * Marks the bill and, when linked, its entry bond as recycled, stamping device, time and user.
     * It then calls Global.deleteMaterialQty for the bill's lines in the main store. The entry
     * GUID is read before the bill row changes. Returns true unless a statement throws.
     */
    private boolean deleteNotFinal(String parGUID) throws Exception {
        String entryGUID = Global.con().getValueGuid(tableName, "EntryGUID", "GUID = '" + parGUID + "'");

        String sql = " update Bills set ";
        sql += " IsRecycleBin = ?, ";
        sql += " DeviceSave = ?, ";
        sql += " ModifiedDate = ?, ";
        sql += " UserGUID = ? ";
        sql += " where GUID = ? ";

        ArbDbStatement statement = ArbDbGlobal.con().compileStatement(sql);

        statement.bindBool(1, true);
        statement.bindInt(2, Global.getDeviceSave());
        statement.bindDateTime(3, Global.getDateTimeNow());
        statement.bindGuid(4, Global.userGUID);
        statement.bindGuid(5, parGUID);
        statement.executeUpdate();

        // The entry bond is updated only when the bill had a linked entry.
        if (!entryGUID.equals("00000000-0000-0000-0000-000000000000")) {
            sql = " update EntryBonds set ";
            sql += " IsRecycleBin = ?, ";
            sql += " ModifiedDate = ?, ";
            sql += " UserGUID = ? ";
            sql += " where GUID = ? ";

            statement = ArbDbGlobal.con().compileStatement(sql);
            statement.bindBool(1, true);
            statement.bindDateTime(2, Global.getDateTimeNow());
            statement.bindGuid(3, Global.userGUID);
            statement.bindGuid(4, entryGUID);
            statement.executeUpdate();
        }

        // Stock is adjusted after both flag updates, using the input-pattern flag to choose the
        // direction in Global.deleteMaterialQty.
        Global.deleteMaterialQty("BillItems", currentGuid, this.getStoreGUIDMain(), this.billsPatterns.isInput, false);

        return true;
    }

    public void setModelPrintBill() {
        StylePrint styleBill = new StylePrint(this, billsPatternsGUID);
    }
}
