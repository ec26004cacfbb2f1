/*
 * Edits one row of the Materials table: it builds the form from the layout, fills it from a cursor
 * in getRecordFiled, and binds it back into a statement in addAndModifiedRowFiled. Both of those
 * follow the column order declared in setStartFields. Each material has up to five units, each
 * with a factor, a barcode and eight price families, plus group, part, price-list and tax lookups
 * and several flags. Before a save, the isCheckBefore* hooks check the group, the unit factors and
 * duplicate barcodes, and deforeSave copies the single-unit barcode into place. Two flags are
 * shared between methods: isChangeUnits keeps the default-unit radios from re-entering each
 * other's listeners, and isChangeParent stops a group change from proposing a new code while a
 * record is loading.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialTypeSpinner;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PricesEdit;
import com.taldavik.acclib.TaxesEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSyncOffline;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

/**
 * A card activity for the Materials table. It supplies the widgets and columns behind the hooks it
 * overrides from ArbDbCardGeneral: startSetting, setStartFields, clearRow, getRecord,
 * getRecordFiled, addAndModifiedRowFiled, the isCheckBefore* checks, deforeSave, refreshData and
 * getColorField.
 */
public class CardMaterials extends ArbDbCardGeneral {

    /**
     * The assembled-material list for the current record. reloadAssembled builds a new one on
     * every clearRow and getRecord, and add_clicker uses it to open the detail editor, so it is
     * null until the first of those runs.
     */
    private AssembledAdapter detailsAdapter;
    public PartsEdit editParts;
    private MaterialTypeSpinner spinnerType;
    public GroupsEdit editGroups;
    private PricesEdit editPrices;
    private TaxesEdit editTaxes;
    /**
     * Unit names map to the columns Unity and Unit2 to Unit5. Index N in these names matches index
     * N in the factor, price and barcode edits below. The default-unit radios use 0 for Unity up
     * to 4 for Unit5.
     */
    public ArbDBEditText editUnity;
    public ArbDBEditText editUnit2;
    private ArbDBEditText editUnit3;
    private ArbDBEditText editUnit4;
    private ArbDBEditText editUnit5;
    /**
     * Conversion factors exist only for units 2 to 5; the base unit has none. If the stored value
     * is positive, getRecordFiled disables the factor edit unless Setting.isDeveloperChangeFact is
     * set, and clearRow re-enables all four.
     */
    public ArbDBEditText editUnit2Fact;
    private ArbDBEditText editUnit3Fact;
    private ArbDBEditText editUnit4Fact;
    private ArbDBEditText editUnit5Fact;
    /**
     * There are eight price families: Wholesale, WholesaleHalf, Distributor, Export, Mafraq,
     * Consumer, Last and Offer. Each has one edit per unit: the unsuffixed edit is the base unit
     * and suffixes 2 to 5 are the other units. startSetting hides suffix N whenever
     * Setting.showUnityCount() is below N.
     */
    public ArbDBEditText editWholesale;
    private ArbDBEditText editWholesale2;
    private ArbDBEditText editWholesale3;
    private ArbDBEditText editWholesale4;
    private ArbDBEditText editWholesale5;
    private ArbDBEditText editWholesaleHalf;
    private ArbDBEditText editWholesaleHalf2;
    private ArbDBEditText editWholesaleHalf3;
    private ArbDBEditText editWholesaleHalf4;
    private ArbDBEditText editWholesaleHalf5;
    private ArbDBEditText editDistributor;
    private ArbDBEditText editDistributor2;
    private ArbDBEditText editDistributor3;
    private ArbDBEditText editDistributor4;
    private ArbDBEditText editDistributor5;
    private ArbDBEditText editExport;
    private ArbDBEditText editExport2;
    private ArbDBEditText editExport3;
    private ArbDBEditText editExport4;
    private ArbDBEditText editExport5;
    private ArbDBEditText editMafraq;
    private ArbDBEditText editMafraq2;
    private ArbDBEditText editMafraq3;
    private ArbDBEditText editMafraq4;
    private ArbDBEditText editMafraq5;
    public ArbDBEditText editConsumer;
    private ArbDBEditText editConsumer2;
    private ArbDBEditText editConsumer3;
    private ArbDBEditText editConsumer4;
    private ArbDBEditText editConsumer5;
    private ArbDBEditText editLast;
    private ArbDBEditText editLast2;
    private ArbDBEditText editLast3;
    private ArbDBEditText editLast4;
    private ArbDBEditText editLast5;
    private ArbDBEditText editOffer;
    private ArbDBEditText editOffer2;
    private ArbDBEditText editOffer3;
    private ArbDBEditText editOffer4;
    private ArbDBEditText editOffer5;
    private CheckBox checkIsExpire;
    private CheckBox checkIsSerial;
    private CheckBox checkIsAssemble;
    private CheckBox checkIsPriceFromDetail;
    private CheckBox checkIsWeb;
    private CheckBox checkIsViewPos;
    private CheckBox checkIsViewWaiters;
    /**
     * These radios mark the default unit. getDefUnit saves the choice as DefUnit 0 to 4 and
     * setDefUnit restores it. Every user change goes through changeUnits, which keeps exactly one
     * radio checked.
     */
    private RadioButton radioDefaultUnit2;
    private RadioButton radioDefaultUnit3;
    private RadioButton radioDefaultUnit4;
    private RadioButton radioDefaultUnit5;
    private RadioButton radioDefaultUnity;
    /**
     * A re-entry guard. It is true while changeUnits or setDefUnit is toggling radios, so the
     * listeners fired by their own setChecked calls return at once instead of recursing.
     */
    private boolean isChangeUnits = false;

    private ArbDBEditText editQty;
    /**
     * The barcode of the base unit, bound to column Barcode. editBarcodeMain shows the same value
     * for single-unit setups. Loading, scanning with request code 10, and barcode generation keep
     * the two in step, and deforeSave copies the main edit back into this one.
     */
    public ArbDbBarcodeEdit editBarcode;
    private ArbDbBarcodeEdit editBarcodeMain;
    private ArbDbBarcodeEdit editBarcode2;
    private ArbDbBarcodeEdit editBarcode3;
    private ArbDbBarcodeEdit editBarcode4;
    private ArbDbBarcodeEdit editBarcode5;
    private ArbDBEditText editFactory;
    private ArbDBEditText editWeigh;
    private ArbDBEditText editSize;
    private ArbDBEditText editIncQty;
    private ArbDBEditText editForm;

    /**
     * The ListView that shows the assembled-material rows; reloadAssembled attaches a new adapter
     * to it.
     */
    private ListView listAssembled;

    @Override
    public void loadCreate() {
        // The layout must be set before startSetting, because every findViewById call there would
        // otherwise return null and the first cast widget use would throw.
        setContentView(R.layout.card_materials);
        startSetting();
    }

    @Override
    public void startSetting() {
        // The try covers only this class's own setup. super.startSetting below still runs after a
        // caught exception, with whatever fields were assigned up to that point.
        try {
            titleText = getLang(R.string.card_materials);
            // tableName is read later by setCodeParent, both barcode checks, discovery_click and
            // refreshData, so it has to be set here before any of them can run.
            tableName = "Materials";
            openPower("card_materials", false, false);

            // for search
            searchField1 = "Barcode";
            searchField2 = "Barcode2";
            searchField3 = "Barcode3";
            searchField4 = "Barcode4";
            searchField5 = "Barcode5";
            isBarcodeSearchCard = true;

            // Automatic coding is off; in this class new codes come from setCodeParent and depend
            // on the selected group.
            isAutoCode = false;

            // for delete
            deleteTable = new ArbDbSearchActivity.DeleteTables[4];
            addDeleteTable(0, "PosItems");
            addDeleteTable(1, "BillItems");

            // These flags enable the image, colour and order features of the card; getColorField
            // below supplies the Color value that the colour feature reads.
            isImageCard = true;
            isColorCard = true;
            isOrderCard = true;

            // init
            editUnity = (ArbDBEditText) findViewById(R.id.editUnity);
            editUnit2 = (ArbDBEditText) findViewById(R.id.editUnit2);
            editUnit3 = (ArbDBEditText) findViewById(R.id.editUnit3);
            editUnit4 = (ArbDBEditText) findViewById(R.id.editUnit4);
            editUnit5 = (ArbDBEditText) findViewById(R.id.editUnit5);

            editUnit2Fact = (ArbDBEditText) findViewById(R.id.editUnit2Fact);
            editUnit3Fact = (ArbDBEditText) findViewById(R.id.editUnit3Fact);
            editUnit4Fact = (ArbDBEditText) findViewById(R.id.editUnit4Fact);
            editUnit5Fact = (ArbDBEditText) findViewById(R.id.editUnit5Fact);

            editWholesale = (ArbDBEditText) findViewById(R.id.editWholesale);
            editWholesale2 = (ArbDBEditText) findViewById(R.id.editWholesale2);
            editWholesale3 = (ArbDBEditText) findViewById(R.id.editWholesale3);
            editWholesale4 = (ArbDBEditText) findViewById(R.id.editWholesale4);
            editWholesale5 = (ArbDBEditText) findViewById(R.id.editWholesale5);

            editWholesaleHalf = (ArbDBEditText) findViewById(R.id.editWholesaleHalf);
            editWholesaleHalf2 = (ArbDBEditText) findViewById(R.id.editWholesaleHalf2);
            editWholesaleHalf3 = (ArbDBEditText) findViewById(R.id.editWholesaleHalf3);
            editWholesaleHalf4 = (ArbDBEditText) findViewById(R.id.editWholesaleHalf4);
            editWholesaleHalf5 = (ArbDBEditText) findViewById(R.id.editWholesaleHalf5);

            editDistributor = (ArbDBEditText) findViewById(R.id.editDistributor);
            editDistributor2 = (ArbDBEditText) findViewById(R.id.editDistributor2);
            editDistributor3 = (ArbDBEditText) findViewById(R.id.editDistributor3);
            editDistributor4 = (ArbDBEditText) findViewById(R.id.editDistributor4);
            editDistributor5 = (ArbDBEditText) findViewById(R.id.editDistributor5);

            editExport = (ArbDBEditText) findViewById(R.id.editExport);
            editExport2 = (ArbDBEditText) findViewById(R.id.editExport2);
            editExport3 = (ArbDBEditText) findViewById(R.id.editExport3);
            editExport4 = (ArbDBEditText) findViewById(R.id.editExport4);
            editExport5 = (ArbDBEditText) findViewById(R.id.editExport5);

            editMafraq = (ArbDBEditText) findViewById(R.id.editMafraq);
            editMafraq2 = (ArbDBEditText) findViewById(R.id.editMafraq2);
            editMafraq3 = (ArbDBEditText) findViewById(R.id.editMafraq3);
            editMafraq4 = (ArbDBEditText) findViewById(R.id.editMafraq4);
            editMafraq5 = (ArbDBEditText) findViewById(R.id.editMafraq5);

            editConsumer = (ArbDBEditText) findViewById(R.id.editConsumer);
            editConsumer2 = (ArbDBEditText) findViewById(R.id.editConsumer2);
            editConsumer3 = (ArbDBEditText) findViewById(R.id.editConsumer3);
            editConsumer4 = (ArbDBEditText) findViewById(R.id.editConsumer4);
            editConsumer5 = (ArbDBEditText) findViewById(R.id.editConsumer5);

            editLast = (ArbDBEditText) findViewById(R.id.editLast);
            editLast2 = (ArbDBEditText) findViewById(R.id.editLast2);
            editLast3 = (ArbDBEditText) findViewById(R.id.editLast3);
            editLast4 = (ArbDBEditText) findViewById(R.id.editLast4);
            editLast5 = (ArbDBEditText) findViewById(R.id.editLast5);

            editOffer = (ArbDBEditText) findViewById(R.id.editOffer);
            editOffer2 = (ArbDBEditText) findViewById(R.id.editOffer2);
            editOffer3 = (ArbDBEditText) findViewById(R.id.editOffer3);
            editOffer4 = (ArbDBEditText) findViewById(R.id.editOffer4);
            editOffer5 = (ArbDBEditText) findViewById(R.id.editOffer5);


            editQty = (ArbDBEditText) findViewById(R.id.editQty);

            checkIsExpire = (CheckBox) findViewById(R.id.checkIsExpire);
            checkIsAssemble = (CheckBox) findViewById(R.id.checkIsAssemble);
            checkIsPriceFromDetail = (CheckBox) findViewById(R.id.checkIsPriceFromDetail);
            checkIsSerial = (CheckBox) findViewById(R.id.checkIsSerial);
            checkIsWeb = (CheckBox) findViewById(R.id.checkIsWeb);
            checkIsViewPos = (CheckBox) findViewById(R.id.checkIsViewPos);
            checkIsViewWaiters = (CheckBox) findViewById(R.id.checkIsViewWaiters);

            editTaxes = (TaxesEdit) findViewById(R.id.editTaxes);
            // The caption TextView is assigned before execute(this). Every lookup edit below
            // (groups, parts, prices) follows the same order.
            editTaxes.textViewID = (TextView) findViewById(R.id.textTax);
            editTaxes.execute(this);

            editBarcode = (ArbDbBarcodeEdit) findViewById(R.id.editBarcode);
            editBarcodeMain = (ArbDbBarcodeEdit) findViewById(R.id.editBarcodeMain);
            editBarcode2 = (ArbDbBarcodeEdit) findViewById(R.id.editBarcode2);
            editBarcode3 = (ArbDbBarcodeEdit) findViewById(R.id.editBarcode3);
            editBarcode4 = (ArbDbBarcodeEdit) findViewById(R.id.editBarcode4);
            editBarcode5 = (ArbDbBarcodeEdit) findViewById(R.id.editBarcode5);
            editFactory = (ArbDBEditText) findViewById(R.id.editFactory);
            editWeigh = (ArbDBEditText) findViewById(R.id.editWeigh);
            editSize = (ArbDBEditText) findViewById(R.id.editSize);
            editIncQty = (ArbDBEditText) findViewById(R.id.editIncQty);
            editForm = (ArbDBEditText) findViewById(R.id.editForm);

            listAssembled = (ListView) findViewById(R.id.listAssembled);
            // The add icon is forced visible; add_clicker is attached to it near the end of this
            // method.
            ImageView imageAddAdapter = (ImageView) findViewById(R.id.imageAddAdapter);
            imageAddAdapter.setVisibility(View.VISIBLE);

            findViewById(R.id.textNumberAdapter).setVisibility(View.GONE);

            editGroups = (GroupsEdit) findViewById(R.id.editGroups);
            editGroups.textViewID = (TextView) findViewById(R.id.textGroups);
            editGroups.execute(this);
            // When the user chooses a group, a code derived from that group is proposed through
            // setCodeParent. isChangeParent suppresses this while a record is being loaded.
            editGroups.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                @Override
                public void onSetGuid(ArbDbClass.DBRow row, String nameData) {
                    setCodeParent(row.guid);
                }
            });

            editParts = (PartsEdit) findViewById(R.id.editParts);
            editParts.textViewID = (TextView) findViewById(R.id.textParts);
            editParts.execute(this);

            editPrices = (PricesEdit) findViewById(R.id.editPrices);
            editPrices.textViewID = (TextView) findViewById(R.id.textPrices);
            editPrices.execute(this);

            spinnerType = (MaterialTypeSpinner) findViewById(R.id.spinnerType);
            spinnerType.execute(this);
            // The parts layout stays visible only in a restaurant POS setup that is neither
            // Business1 nor Simplified. The prices layout is hidden in Business1 and Simplified,
            // and again for SmartPos further down.
            if (!Setting.isPosRestaurant() || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
                findViewById(R.id.layoutParts).setVisibility(View.GONE);
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
                findViewById(R.id.layoutPrices).setVisibility(View.GONE);

            // The second argument is the request code that comes back in onActivityResult. Both
            // base-unit edits use 10, so a scan for either fills both; units 2 to 5 use 20 to 50.
            editBarcode.execute(this, 10);

            editBarcodeMain.execute(this, 10);
            editBarcode2.execute(this, 20);
            editBarcode3.execute(this, 30);
            editBarcode4.execute(this, 40);
            editBarcode5.execute(this, 50);


            // Both discovery icons share the discovery_click behaviour but start as GONE, so
            // nothing in this method lets the user reach that handler.
            ImageView imageDiscovery = (ImageView) findViewById(R.id.imageDiscovery);
            imageDiscovery.setOnClickListener(new discovery_click());
            imageDiscovery.setVisibility(View.GONE);

            imageDiscovery = (ImageView) findViewById(R.id.imageDiscoveryMain);
            imageDiscovery.setOnClickListener(new discovery_click());
            imageDiscovery.setVisibility(View.GONE);

            radioDefaultUnity = (RadioButton) findViewById(R.id.radioDefaultUnity);
            radioDefaultUnit2 = (RadioButton) findViewById(R.id.radioDefaultUnit2);
            radioDefaultUnit3 = (RadioButton) findViewById(R.id.radioDefaultUnit3);
            radioDefaultUnit4 = (RadioButton) findViewById(R.id.radioDefaultUnit4);
            radioDefaultUnit5 = (RadioButton) findViewById(R.id.radioDefaultUnit5);

            isEnableRefreshData = true;

            // Each radio listener ignores the checked flag it receives. Any check change, on or
            // off, asks changeUnits to make this radio's unit the only one selected, and the
            // isChangeUnits guard stops the nested calls.
            radioDefaultUnity.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    changeUnits(0);

                }
            });
            radioDefaultUnit2.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    changeUnits(1);
                }
            });
            radioDefaultUnit3.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    changeUnits(2);

                }
            });
            radioDefaultUnit4.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    changeUnits(3);

                }
            });
            radioDefaultUnit5.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    changeUnits(4);

                }
            });



            // Tabs are built before the unit-column hiding below, and setTab decides on its own
            // from showUnityCount whether the units tab exists.
            setTab();

            // The unit-visibility steps cascade. For example, with showUnityCount() = 3 only the
            // "< 4" and "< 5" blocks run, hiding every price edit and layout for units 4 and 5.
            // With a count of 1, all four blocks run and only the base unit remains.
            if (Setting.showUnityCount() < 2) {
                editConsumer2.setVisibility(View.GONE);
                editWholesale2.setVisibility(View.GONE);
                editWholesaleHalf2.setVisibility(View.GONE);
                editDistributor2.setVisibility(View.GONE);
                editExport2.setVisibility(View.GONE);
                editMafraq2.setVisibility(View.GONE);
                editLast2.setVisibility(View.GONE);
                editOffer2.setVisibility(View.GONE);

                findViewById(R.id.layoutSecondUnit).setVisibility(View.GONE);
                findViewById(R.id.layoutBoxUnit2).setVisibility(View.GONE);
            }

            if (Setting.showUnityCount() < 3) {
                editConsumer3.setVisibility(View.GONE);
                editWholesale3.setVisibility(View.GONE);
                editWholesaleHalf3.setVisibility(View.GONE);
                editDistributor3.setVisibility(View.GONE);
                editExport3.setVisibility(View.GONE);
                editMafraq3.setVisibility(View.GONE);
                editLast3.setVisibility(View.GONE);
                editOffer3.setVisibility(View.GONE);

                findViewById(R.id.layoutThirdUnit).setVisibility(View.GONE);
                findViewById(R.id.layoutBoxUnit3).setVisibility(View.GONE);
            }


            if (Setting.showUnityCount() < 4) {
                editConsumer4.setVisibility(View.GONE);
                editWholesale4.setVisibility(View.GONE);
                editWholesaleHalf4.setVisibility(View.GONE);
                editDistributor4.setVisibility(View.GONE);
                editExport4.setVisibility(View.GONE);
                editMafraq4.setVisibility(View.GONE);
                editLast4.setVisibility(View.GONE);
                editOffer4.setVisibility(View.GONE);

                findViewById(R.id.layoutFourthUnit).setVisibility(View.GONE);
                findViewById(R.id.layoutBoxUnit4).setVisibility(View.GONE);
            }

            if (Setting.showUnityCount() < 5) {
                editConsumer5.setVisibility(View.GONE);
                editWholesale5.setVisibility(View.GONE);
                editWholesaleHalf5.setVisibility(View.GONE);
                editDistributor5.setVisibility(View.GONE);
                editExport5.setVisibility(View.GONE);
                editMafraq5.setVisibility(View.GONE);
                editLast5.setVisibility(View.GONE);
                editOffer5.setVisibility(View.GONE);

                findViewById(R.id.layoutFiveUnit).setVisibility(View.GONE);
                findViewById(R.id.layoutBoxUnit5).setVisibility(View.GONE);
            }


            // Simplified mode hides the offer prices and the unit title layout, on top of the
            // parts and prices layouts hidden earlier.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
                findViewById(R.id.layoutOffer).setVisibility(View.GONE);
                findViewById(R.id.layoutUnitTital).setVisibility(View.GONE);
            }

            // The web flag layout is always hidden, yet checkIsWeb is still loaded, defaulted to
            // checked and saved to IsWeb.
            findViewById(R.id.layoutIsWeb).setVisibility(View.GONE);

            // The POS-visibility flag is shown only when the POS is shown, and the waiters flag
            // only in a restaurant POS setup; the flag values are saved either way.
            if (!Global.isShowPos())
                findViewById(R.id.layoutIsViewPos).setVisibility(View.GONE);

            if (!Setting.isPosRestaurant())
                findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);

            // Demo mode and SmartPos both drop the five secondary price families, leaving
            // Consumer, Wholesale and Last. SmartPos then also hides Wholesale and Last just
            // below.
            if (ArbDbSecurity.isDemo() || TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
                findViewById(R.id.layoutOffer).setVisibility(View.GONE);
                findViewById(R.id.layoutMafraq).setVisibility(View.GONE);
                findViewById(R.id.layoutExport).setVisibility(View.GONE);
                findViewById(R.id.layoutDistributor).setVisibility(View.GONE);
                findViewById(R.id.layoutWholesaleHalf).setVisibility(View.GONE);

            }

            // SmartPos reduces the card to little more than name, code, barcodes, units, consumer
            // price and flags. The hidden fields keep whatever values clearRow or getRecordFiled
            // gave them and are still bound on save.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
                findViewById(R.id.layoutLastMat).setVisibility(View.GONE);
                findViewById(R.id.layoutWholesale).setVisibility(View.GONE);
                findViewById(R.id.layoutPrices).setVisibility(View.GONE);


                findViewById(R.id.layoutParts).setVisibility(View.GONE);
                findViewById(R.id.layoutType).setVisibility(View.GONE);
                findViewById(R.id.layoutSize).setVisibility(View.GONE);
                findViewById(R.id.layoutIncQty).setVisibility(View.GONE);
                findViewById(R.id.layoutWeigh).setVisibility(View.GONE);
                findViewById(R.id.layoutForm).setVisibility(View.GONE);
                findViewById(R.id.layoutFactory).setVisibility(View.GONE);
                findViewById(R.id.layoutQty).setVisibility(View.GONE);
                findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);
            }


            // In demo mode the assembled and price-from-detail flags cannot be changed, so they
            // keep the value loaded from the record or cleared by clearRow.
            if (ArbDbSecurity.isDemo()) {
                checkIsAssemble.setEnabled(false);
                checkIsPriceFromDetail.setEnabled(false);
            }

            imageAddAdapter.setOnClickListener(new add_clicker());


        } catch (Exception err) {
            Global.addError("Acc003", err);
        }
        // The base setup runs only after every field it may read (tableName, search fields, flags,
        // delete tables) has been assigned above.
        super.startSetting();
        
        // gravityTextView is applied to the three full-page layouts, and the consumer price label
        // is styled last so nothing later overrides it.
        gravityTextView(R.id.layoutGeneralFull);
        gravityTextView(R.id.layoutPriceFull);
        gravityTextView(R.id.layoutUnityFull);
        
        setBoldPrice();
    }

    /**
     * The chosen type is mapped to radios 4 to Unit5, 3 to Unit4, 2 to Unit3 and 1 to Unit2; any
     * other value, including 0 or a negative one, selects Unity. All radios are unchecked first,
     * so exactly one ends up checked whatever state the user's click left.
     */
    private void changeUnits(int type) {
        try {
        // This early return is the re-entry stop. The unchecks and the check below fire the other
        // radios' listeners, which call changeUnits again and leave here at once.
        if (isChangeUnits)
            return;

        isChangeUnits = true;

        radioDefaultUnity.setChecked(false);
        radioDefaultUnit2.setChecked(false);
        radioDefaultUnit3.setChecked(false);
        radioDefaultUnit4.setChecked(false);
        radioDefaultUnit5.setChecked(false);

        if (type == 4)
            radioDefaultUnit5.setChecked(true);
        else if (type == 3)
            radioDefaultUnit4.setChecked(true);
        else if (type == 2)
            radioDefaultUnit3.setChecked(true);
        else if (type == 1)
            radioDefaultUnit2.setChecked(true);
        else
            radioDefaultUnity.setChecked(true);

        // Clearing the guard after the final setChecked lets the next user click be handled.
        isChangeUnits = false;

    } catch (Exception e) {
        Global.addError("Acc538", e);
    }
    }

    /**
     * The radios are tested from Unit5 downwards and the first checked one wins, so the result is
     * 0 when Unity or no radio is checked. For example, with only radioDefaultUnit3 checked the
     * loop reaches the third test and returns 2, the value bound to DefUnit.
     */
    private int getDefUnit() {
        int res = 0;
        try {

            if (radioDefaultUnit5.isChecked())
                res = 4;
            else if (radioDefaultUnit4.isChecked())
                res = 3;
            else if (radioDefaultUnit3.isChecked())
                res = 2;
            else if (radioDefaultUnit2.isChecked())
                res = 1;


        } catch (Exception e) {
            Global.addError("Acc539", e);
        }
        return res;
    }

    /**
     * Uses the same mapping as changeUnits, but with no early return, so a stored DefUnit always
     * reaches the radios. For example, a stored 9 falls through to Unity. The guard set first
     * keeps the listeners from calling changeUnits during the update.
     */
    private void setDefUnit(int def) {
        try {
            isChangeUnits = true;

            radioDefaultUnity.setChecked(false);
            radioDefaultUnit2.setChecked(false);
            radioDefaultUnit3.setChecked(false);
            radioDefaultUnit4.setChecked(false);
            radioDefaultUnit5.setChecked(false);

            if (def == 4)
                radioDefaultUnit5.setChecked(true);
            else if (def == 3)
                radioDefaultUnit4.setChecked(true);
            else if (def == 2)
                radioDefaultUnit3.setChecked(true);
            else if (def == 1)
                radioDefaultUnit2.setChecked(true);
            else
                radioDefaultUnity.setChecked(true);

            isChangeUnits = false;

        } catch (Exception e) {
            Global.addError("Acc540", e);
        }
    }

    /**
     * Draws the consumer price label in bold blue; it runs once at the end of startSetting.
     */
    public void setBoldPrice() {
        try {
            TextView textConsumer = (TextView) findViewById(R.id.textConsumer);
            textConsumer.setTypeface(null, Typeface.BOLD);
            textConsumer.setTextColor(Color.BLUE);
        } catch (Exception err) {
            Global.addError("Acc009", err);
        }
    }

    /**
     * Declares each Materials column with its type. The order is a rule: addAndModifiedRowFiled
     * binds parameters in exactly this sequence, so a new column must be added at the same
     * position in both methods.
     */
    @Override
    public void setStartFields() {
        try {
            // for add & update table
            addField("Unity", TTypeField.String);
            addField("Unit2", TTypeField.String);
            addField("Unit3", TTypeField.String);
            addField("Unit4", TTypeField.String);
            addField("Unit5", TTypeField.String);
            // DefUnit holds 0 to 4 as produced by getDefUnit; it is declared between the unit
            // names and their factors, and bound in that same slot.
            addField("DefUnit", TTypeField.Int);

            // Factors use the Qty type, and getRecordFiled reads them back through setQty; the
            // eight price families below use Price and setPrice.
            addField("Unit2Fact", TTypeField.Qty);
            addField("Unit3Fact", TTypeField.Qty);
            addField("Unit4Fact", TTypeField.Qty);
            addField("Unit5Fact", TTypeField.Qty);

            addField("Wholesale", TTypeField.Price);
            addField("Wholesale2", TTypeField.Price);
            addField("Wholesale3", TTypeField.Price);
            addField("Wholesale4", TTypeField.Price);
            addField("Wholesale5", TTypeField.Price);

            addField("WholesaleHalf", TTypeField.Price);
            addField("WholesaleHalf2", TTypeField.Price);
            addField("WholesaleHalf3", TTypeField.Price);
            addField("WholesaleHalf4", TTypeField.Price);
            addField("WholesaleHalf5", TTypeField.Price);

            addField("Distributor", TTypeField.Price);
            addField("Distributor2", TTypeField.Price);
            addField("Distributor3", TTypeField.Price);
            addField("Distributor4", TTypeField.Price);
            addField("Distributor5", TTypeField.Price);

            addField("Export", TTypeField.Price);
            addField("Export2", TTypeField.Price);
            addField("Export3", TTypeField.Price);
            addField("Export4", TTypeField.Price);
            addField("Export5", TTypeField.Price);

            addField("Mafraq", TTypeField.Price);
            addField("Mafraq2", TTypeField.Price);
            addField("Mafraq3", TTypeField.Price);
            addField("Mafraq4", TTypeField.Price);
            addField("Mafraq5", TTypeField.Price);

            addField("Consumer", TTypeField.Price);
            addField("Consumer2", TTypeField.Price);
            addField("Consumer3", TTypeField.Price);
            addField("Consumer4", TTypeField.Price);
            addField("Consumer5", TTypeField.Price);

            addField("Last", TTypeField.Price);
            addField("Last2", TTypeField.Price);
            addField("Last3", TTypeField.Price);
            addField("Last4", TTypeField.Price);
            addField("Last5", TTypeField.Price);

            addField("Offer", TTypeField.Price);
            addField("Offer2", TTypeField.Price);
            addField("Offer3", TTypeField.Price);
            addField("Offer4", TTypeField.Price);
            addField("Offer5", TTypeField.Price);

            // Qty and TaxGUID come between the last Offer price and the barcodes, the same place
            // they are bound.
            addField("Qty", TTypeField.Qty);
            addField("TaxGUID", TTypeField.Guid);

            // Only editBarcode to editBarcode5 have columns; editBarcodeMain reaches Barcode only
            // through deforeSave.
            addField("Barcode", TTypeField.String);
            addField("Barcode2", TTypeField.String);
            addField("Barcode3", TTypeField.String);
            addField("Barcode4", TTypeField.String);
            addField("Barcode5", TTypeField.String);

            addField("Factory", TTypeField.String);

            addField("Weigh", TTypeField.Qty);
            addField("Size", TTypeField.String);
            addField("IncQty", TTypeField.Qty);
            addField("Form", TTypeField.String);

            // The part, group and price GUIDs come from the lookup edits, and Type is the
            // spinner's index.
            addField("PartGUID", TTypeField.Guid);
            addField("GroupGUID", TTypeField.Guid);
            addField("PriceGUID", TTypeField.Guid);
            addField("Type", TTypeField.Int);

            // The last seven columns are flags, bound in this order from the checkboxes.
            addField("IsExpire", TTypeField.Boolean);
            addField("IsSerial", TTypeField.Boolean);
            addField("IsAssemble", TTypeField.Boolean);
            addField("IsPriceFromDetail", TTypeField.Boolean);

            addField("IsWeb", TTypeField.Boolean);
            addField("IsViewPos", TTypeField.Boolean);
            addField("IsViewWaiters", TTypeField.Boolean);
        } catch (Exception err) {
            Global.addError("Acc540", err);
        }
    }

    @Override
    public void clearRow(boolean isNew) {
        // The base clear runs first. The rest resets this class's own widgets, and setDefUnit(0)
        // selects Unity without triggering changeUnits.
        super.clearRow(isNew);
        try {
            setDefUnit(0);
            editUnity.setText("");
            editUnit2.setText("");
            editUnit3.setText("");
            editUnit4.setText("");
            editUnit5.setText("");
            editUnit2Fact.setText("");
            editUnit3Fact.setText("");
            editUnit4Fact.setText("");
            editUnit5Fact.setText("");
            editWholesale.setText("");
            editWholesale2.setText("");
            editWholesale3.setText("");
            editWholesale4.setText("");
            editWholesale5.setText("");
            editWholesaleHalf.setText("");
            editWholesaleHalf2.setText("");
            editWholesaleHalf3.setText("");
            editWholesaleHalf4.setText("");
            editWholesaleHalf5.setText("");
            editDistributor.setText("");
            editDistributor2.setText("");
            editDistributor3.setText("");
            editDistributor4.setText("");
            editDistributor5.setText("");
            editExport.setText("");
            editExport2.setText("");
            editExport3.setText("");
            editExport4.setText("");
            editExport5.setText("");
            editMafraq.setText("");
            editMafraq2.setText("");
            editMafraq3.setText("");
            editMafraq4.setText("");
            editMafraq5.setText("");
            editConsumer.setText("");
            editConsumer2.setText("");
            editConsumer3.setText("");
            editConsumer4.setText("");
            editConsumer5.setText("");
            editLast.setText("");
            editLast2.setText("");
            editLast3.setText("");
            editLast4.setText("");
            editLast5.setText("");
            editOffer.setText("");
            editOffer2.setText("");
            editOffer3.setText("");
            editOffer4.setText("");
            editOffer5.setText("");
            editQty.setText("");
            editTaxes.clear();

            editBarcode.setText("");
            editBarcodeMain.setText("");
            editBarcode2.setText("");
            editBarcode3.setText("");
            editBarcode4.setText("");
            editBarcode5.setText("");
            editFactory.setText("");
            editWeigh.setText("");
            editSize.setText("");
            editIncQty.setText("");
            editForm.setText("");

            checkIsExpire.setChecked(false);
            checkIsSerial.setChecked(false);
            checkIsAssemble.setChecked(false);
            checkIsPriceFromDetail.setChecked(false);
            // On a cleared card, IsWeb, IsViewPos and IsViewWaiters default to checked while the
            // other four flags default to unchecked.
            checkIsWeb.setChecked(true);
            checkIsViewPos.setChecked(true);
            checkIsViewWaiters.setChecked(true);

            // Re-enables the factor edits that getRecordFiled may have locked for the previous
            // record, so a new card starts with all factors editable.
            editUnit2Fact.setEnabled(true);
            editUnit3Fact.setEnabled(true);
            editUnit4Fact.setEnabled(true);
            editUnit5Fact.setEnabled(true);

            // The adapter is rebuilt with whatever currentGuid holds after super.clearRow, which
            // keeps the assembled list in step with the cleared card.
            reloadAssembled();
            // editGroups is not cleared here, so a new card keeps the last group and gets a code
            // proposed from it straight away.
            setCodeParent(editGroups.getGUID());
        } catch (Exception err) {
            Global.addError("Acc183", err);
        }
    }

    /**
     * Shared with getRecord and getRecordFiled. When false, setCodeParent returns at once, so
     * loading a record's group does not overwrite its stored code.
     */
    private boolean isChangeParent = true;

    /**
     * Proposes a material code for the group given by guid. The getCode call sits outside the try,
     * so its exceptions reach the caller. A failure in the group lookup leaves code as getCode
     * returned it. An all-zero guid leaves editCode untouched.
     */
    private void setCodeParent(String guid) {
        if (!isChangeParent)
            return;
        if (guid.equals("00000000-0000-0000-0000-000000000000"))
            return;
        String code = Global.getCode(tableName, codeField, " GroupGUID = '" + guid + "'");
        
        try {
            // first material of a group: group code padded with zeros, then "1"
            if (code.equals("1")) {
                code = Global.con().getValueStr("Groups", codeField, " GUID = '" + guid + "'", "");
                // The group code is padded on the right with zeros up to
                // Setting.countAdditionalCode characters, then "1" is appended. For example, group
                // code "7" with a count of 3 gives "700" and then "7001". A group code already
                // that long or longer only gets the "1", so "1234" becomes "12341".
                while (code.length() < Setting.countAdditionalCode) {
                    code = code + "0";
                }
                code = code + "1";
            }
        } catch (Exception err) {
            Global.addError("Acc215", err);
        }
        
        // editCode is written on every call that gets this far, including when getCode's value was
        // kept unchanged.
        editCode.setText(code);
    }
    
    @Override
    public void getRecord(final String guid) {
        // The flag is lowered before the base load and raised after it. If setting the group GUID
        // during loading fires the onSetGuid listener, setCodeParent returns without changing the
        // loaded code.
        isChangeParent = false;
        super.getRecord(guid);
        // The assembled list is rebuilt after the base load, so it uses the currentGuid of the
        // record just read.
        reloadAssembled();
        isChangeParent = true;
    }
    
    /**
     * The adapter is built on the calling thread and attached through runOnUiThread, which runs at
     * once when already on the UI thread and is posted otherwise. Failures while attaching are
     * logged as Acc345, and failures while building as Acc215.
     */
    private void reloadAssembled() {
        try {
            detailsAdapter = new AssembledAdapter(this, listAssembled, currentGuid);
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        listAssembled.setAdapter(detailsAdapter);
                    } catch (Exception err) {
                        Global.addError("Acc345", err);
                    }
                }
            });
        } catch (Exception err) {
            Global.addError("Acc215", err);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor cursor) {
        boolean lock;
        try {
            // This method also lowers isChangeParent, so group changes caused by field loading
            // cannot rewrite editCode; it raises the flag again at its last step.
            isChangeParent = false;
            editUnity.setText(cursor.getStr("Unity"));
            editUnit2.setText(cursor.getStr("Unit2"));
            editUnit3.setText(cursor.getStr("Unit3"));
            editUnit4.setText(cursor.getStr("Unit4"));
            editUnit5.setText(cursor.getStr("Unit5"));
            // The default unit is restored through setDefUnit, so loading the radios does not call
            // changeUnits.
            setDefUnit(cursor.getInt("DefUnit"));

            // Numeric columns use setQty or setPrice to match their Qty or Price type in
            // setStartFields; text columns use setText.
            editUnit2Fact.setQty(cursor.getDouble("Unit2Fact"));
            editUnit3Fact.setQty(cursor.getDouble("Unit3Fact"));
            editUnit4Fact.setQty(cursor.getDouble("Unit4Fact"));
            editUnit5Fact.setQty(cursor.getDouble("Unit5Fact"));

            editWholesale.setPrice(cursor.getDouble("Wholesale"));
            editWholesale2.setPrice(cursor.getDouble("Wholesale2"));
            editWholesale3.setPrice(cursor.getDouble("Wholesale3"));
            editWholesale4.setPrice(cursor.getDouble("Wholesale4"));
            editWholesale5.setPrice(cursor.getDouble("Wholesale5"));
            editWholesaleHalf.setPrice(cursor.getDouble("WholesaleHalf"));
            editWholesaleHalf2.setPrice(cursor.getDouble("WholesaleHalf2"));
            editWholesaleHalf3.setPrice(cursor.getDouble("WholesaleHalf3"));
            editWholesaleHalf4.setPrice(cursor.getDouble("WholesaleHalf4"));
            editWholesaleHalf5.setPrice(cursor.getDouble("WholesaleHalf5"));
            editDistributor.setPrice(cursor.getDouble("Distributor"));
            editDistributor2.setPrice(cursor.getDouble("Distributor2"));
            editDistributor3.setPrice(cursor.getDouble("Distributor3"));
            editDistributor4.setPrice(cursor.getDouble("Distributor4"));
            editDistributor5.setPrice(cursor.getDouble("Distributor5"));
            editExport.setPrice(cursor.getDouble("Export"));
            editExport2.setPrice(cursor.getDouble("Export2"));
            editExport3.setPrice(cursor.getDouble("Export3"));
            editExport4.setPrice(cursor.getDouble("Export4"));
            editExport5.setPrice(cursor.getDouble("Export5"));
            editMafraq.setPrice(cursor.getDouble("Mafraq"));
            editMafraq2.setPrice(cursor.getDouble("Mafraq2"));
            editMafraq3.setPrice(cursor.getDouble("Mafraq3"));
            editMafraq4.setPrice(cursor.getDouble("Mafraq4"));
            editMafraq5.setPrice(cursor.getDouble("Mafraq5"));
            editConsumer.setPrice(cursor.getDouble("Consumer"));
            editConsumer2.setPrice(cursor.getDouble("Consumer2"));
            editConsumer3.setPrice(cursor.getDouble("Consumer3"));
            editConsumer4.setPrice(cursor.getDouble("Consumer4"));
            editConsumer5.setPrice(cursor.getDouble("Consumer5"));
            editLast.setPrice(cursor.getDouble("Last"));
            editLast2.setPrice(cursor.getDouble("Last2"));
            editLast3.setPrice(cursor.getDouble("Last3"));
            editLast4.setPrice(cursor.getDouble("Last4"));
            editLast5.setPrice(cursor.getDouble("Last5"));
            editOffer.setPrice(cursor.getDouble("Offer"));
            editOffer2.setPrice(cursor.getDouble("Offer2"));
            editOffer3.setPrice(cursor.getDouble("Offer3"));
            editOffer4.setPrice(cursor.getDouble("Offer4"));
            editOffer5.setPrice(cursor.getDouble("Offer5"));
            editQty.setQty(cursor.getDouble("Qty"));
            // TaxGUID is read with getGuid, while PartGUID, GroupGUID and PriceGUID further down
            // are read with getStr.
            editTaxes.setGUID(cursor.getGuid("TaxGUID"));

            // Both base-unit edits get the Barcode column, so the general-tab copy and the
            // units-tab edit show the same value after loading.
            editBarcode.setText(cursor.getStr("Barcode"));
            editBarcodeMain.setText(cursor.getStr("Barcode"));
            editBarcode2.setText(cursor.getStr("Barcode2"));
            editBarcode3.setText(cursor.getStr("Barcode3"));
            editBarcode4.setText(cursor.getStr("Barcode4"));
            editBarcode5.setText(cursor.getStr("Barcode5"));
            editFactory.setText(cursor.getStr("Factory"));
            editWeigh.setQty(cursor.getDouble("Weigh"));
            editSize.setText(cursor.getStr("Size"));
            editIncQty.setQty(cursor.getDouble("IncQty"));
            editForm.setText(cursor.getStr("Form"));

            editParts.setGUID(cursor.getStr("PartGUID"));

            editGroups.setGUID(cursor.getStr("GroupGUID"));
            editPrices.setGUID(cursor.getStr("PriceGUID"));

            checkIsExpire.setChecked(cursor.getBool("IsExpire"));
            checkIsSerial.setChecked(cursor.getBool("IsSerial"));
            checkIsAssemble.setChecked(cursor.getBool("IsAssemble"));
            checkIsPriceFromDetail.setChecked(cursor.getBool("IsPriceFromDetail"));

            checkIsWeb.setChecked(cursor.getBool("IsWeb"));
            checkIsViewPos.setChecked(cursor.getBool("IsViewPos"));
            checkIsViewWaiters.setChecked(cursor.getBool("IsViewWaiters"));

            // a unit factor that is already set can no longer be edited
            if (!Setting.isDeveloperChangeFact) {
                // A stored factor locks its edit. For example, a Unit2Fact of 12 disables
                // editUnit2Fact, while 0 leaves it editable so a factor can still be entered once.
                lock = cursor.getDouble("Unit2Fact") > 0;
                editUnit2Fact.setEnabled(!lock);

                lock = cursor.getDouble("Unit3Fact") > 0;
                editUnit3Fact.setEnabled(!lock);

                lock = cursor.getDouble("Unit4Fact") > 0;
                editUnit4Fact.setEnabled(!lock);

                lock = cursor.getDouble("Unit5Fact") > 0;
                editUnit5Fact.setEnabled(!lock);
            }

            // The type is loaded last, after every other widget, and then isChangeParent is raised
            // again.
            spinnerType.setIndex(cursor.getInt("Type"));
            isChangeParent = true;
        } catch (Exception err) {
            Global.addError("Acc1040", err);
        }
    }

    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int index) {
        // A trail of progress markers. If a bind throws, the last marker added shows which group
        // of fields was reached, and both the trail and the exception are logged.
        String err = "";
        try {
            err += "\naddAndModifiedRowFiled: 00";
            stat.bindStr(++index, editUnity.getStr());
            stat.bindStr(++index, editUnit2.getStr());
            stat.bindStr(++index, editUnit3.getStr());
            stat.bindStr(++index, editUnit4.getStr());
            stat.bindStr(++index, editUnit5.getStr());
            err += "\naddAndModifiedRowFiled: 01";
            // DefUnit is bound from the radios' current state, 0 to 4, between Unit5 and Unit2Fact
            // as declared.
            stat.bindInt(++index, getDefUnit());

            stat.bindDouble(++index, editUnit2Fact.getDouble());
            stat.bindDouble(++index, editUnit3Fact.getDouble());
            stat.bindDouble(++index, editUnit4Fact.getDouble());
            stat.bindDouble(++index, editUnit5Fact.getDouble());
            stat.bindDouble(++index, editWholesale.getDouble());
            stat.bindDouble(++index, editWholesale2.getDouble());
            err += "\naddAndModifiedRowFiled: 02";
            stat.bindDouble(++index, editWholesale3.getDouble());
            stat.bindDouble(++index, editWholesale4.getDouble());
            stat.bindDouble(++index, editWholesale5.getDouble());
            stat.bindDouble(++index, editWholesaleHalf.getDouble());
            stat.bindDouble(++index, editWholesaleHalf2.getDouble());
            stat.bindDouble(++index, editWholesaleHalf3.getDouble());
            err += "\naddAndModifiedRowFiled: 03";
            stat.bindDouble(++index, editWholesaleHalf4.getDouble());
            stat.bindDouble(++index, editWholesaleHalf5.getDouble());
            stat.bindDouble(++index, editDistributor.getDouble());
            stat.bindDouble(++index, editDistributor2.getDouble());
            stat.bindDouble(++index, editDistributor3.getDouble());
            stat.bindDouble(++index, editDistributor4.getDouble());
            err += "\naddAndModifiedRowFiled: 04";
            stat.bindDouble(++index, editDistributor5.getDouble());
            stat.bindDouble(++index, editExport.getDouble());
            stat.bindDouble(++index, editExport2.getDouble());
            stat.bindDouble(++index, editExport3.getDouble());
            stat.bindDouble(++index, editExport4.getDouble());
            stat.bindDouble(++index, editExport5.getDouble());
            stat.bindDouble(++index, editMafraq.getDouble());
            err += "\naddAndModifiedRowFiled: 05";
            stat.bindDouble(++index, editMafraq2.getDouble());
            stat.bindDouble(++index, editMafraq3.getDouble());
            stat.bindDouble(++index, editMafraq4.getDouble());
            stat.bindDouble(++index, editMafraq5.getDouble());
            stat.bindDouble(++index, editConsumer.getDouble());
            stat.bindDouble(++index, editConsumer2.getDouble());
            err += "\naddAndModifiedRowFiled: 06";
            stat.bindDouble(++index, editConsumer3.getDouble());
            stat.bindDouble(++index, editConsumer4.getDouble());
            stat.bindDouble(++index, editConsumer5.getDouble());
            stat.bindDouble(++index, editLast.getDouble());
            stat.bindDouble(++index, editLast2.getDouble());
            stat.bindDouble(++index, editLast3.getDouble());
            err += "\naddAndModifiedRowFiled: 07";
            stat.bindDouble(++index, editLast4.getDouble());
            stat.bindDouble(++index, editLast5.getDouble());
            stat.bindDouble(++index, editOffer.getDouble());
            stat.bindDouble(++index, editOffer2.getDouble());
            stat.bindDouble(++index, editOffer3.getDouble());
            stat.bindDouble(++index, editOffer4.getDouble());
            stat.bindDouble(++index, editOffer5.getDouble());
            stat.bindDouble(++index, editQty.getDouble());
            err += "\naddAndModifiedRowFiled: 08";
            // TaxGUID uses bindGuid; the other three lookups below are bound as strings.
            stat.bindGuid(++index, editTaxes.getGUID());

            // editBarcode is bound rather than editBarcodeMain; for single-unit setups deforeSave
            // has already copied the main edit into it.
            stat.bindStr(++index, editBarcode.getStr());
            stat.bindStr(++index, editBarcode2.getStr());
            stat.bindStr(++index, editBarcode3.getStr());
            stat.bindStr(++index, editBarcode4.getStr());
            stat.bindStr(++index, editBarcode5.getStr());
            err += "\naddAndModifiedRowFiled: 09";
            stat.bindStr(++index, editFactory.getStr());
            stat.bindDouble(++index, editWeigh.getDouble());
            stat.bindStr(++index, editSize.getStr());
            stat.bindDouble(++index, editIncQty.getDouble());
            stat.bindStr(++index, editForm.getStr());
            err += "\naddAndModifiedRowFiled: 10";
            stat.bindStr(++index, editParts.getGUID());
            err += "\naddAndModifiedRowFiled: 11";
            stat.bindStr(++index, editGroups.getGUID());
            err += "\naddAndModifiedRowFiled: 12";
            stat.bindStr(++index, editPrices.getGUID());
            // The spinner index goes to Type, between PriceGUID and IsExpire.
            stat.bindInt(++index, spinnerType.getIndex());
            err += "\naddAndModifiedRowFiled: 13";
            stat.bindBool(++index, checkIsExpire.isChecked());
            err += "\naddAndModifiedRowFiled: 14";
            stat.bindBool(++index, checkIsSerial.isChecked());
            stat.bindBool(++index, checkIsAssemble.isChecked());
            stat.bindBool(++index, checkIsPriceFromDetail.isChecked());
            err += "\naddAndModifiedRowFiled: 15";
            stat.bindBool(++index, checkIsWeb.isChecked());
            err += "\naddAndModifiedRowFiled: 16";
            stat.bindBool(++index, checkIsViewPos.isChecked());
            stat.bindBool(++index, checkIsViewWaiters.isChecked());
        } catch (Exception error) {
            // After a failure, index is returned only as far as binding got, so the caller may go
            // on from a short position.
            Global.addMes(err);
            Global.addError("Acc579", error);
        }
        return index;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i2) {
        // The base handler runs first for every result. Only request codes 10 to 50, the ones
        // given to the barcode edits in startSetting, are handled here.
        super.onActivityResult(requestCode, resultCode, i2);
        if (requestCode == 10 || requestCode == 20 || requestCode == 30 || requestCode == 40 || requestCode == 50) {
            try {
                if (resultCode == RESULT_OK) {
                    // The scan text comes from the SCAN_RESULT extra. If that extra is missing,
                    // trim throws on null and the catch logs Acc347.
                    String barcode = i2.getStringExtra("SCAN_RESULT");
                    barcode = barcode.trim();
                    // Code 10 belongs to both base-unit edits, so both are filled to keep them in
                    // step; codes 20 to 50 fill units 2 to 5.
                    if (requestCode == 10) {
                        editBarcode.setText(barcode.trim());
                        editBarcodeMain.setText(barcode.trim());
                    } else if (requestCode == 20) {
                        editBarcode2.setText(barcode.trim());
                    } else if (requestCode == 30) {
                        editBarcode3.setText(barcode.trim());
                    } else if (requestCode == 40) {
                        editBarcode4.setText(barcode.trim());
                    } else if (requestCode == 50) {
                        editBarcode5.setText(barcode.trim());
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled scan shows a message; any other result code changes nothing.
                    Global.showMes(R.string.cancel_barcode);
                }
            } catch (Exception err) {
                Global.addError("Acc347", err);
            }
        }
    }

    /**
     * Inserts a group whose Name and LatinName are both the localized "general" text, and returns
     * its new GUID. Number is one past the current maximum, so a maximum of 4 gives 5. Code comes
     * from Global.getCode, Color is -1, and all four visibility flags are 1. Exceptions go to the
     * caller, isCheckBeforeAddModified.
     */
    private String addGeneralGroup() throws Exception {
        String name = getLang(R.string.general);
        int number = 1 + Global.getMaxNumber("Groups");
        String code = Global.getCode("Groups", "Code", "");
        String guid = Global.newGuid();
        String sql = " Insert into Groups " +
                " (Number, Code, Name, LatinName, Notes, Ord, Color, IsView, IsWeb, IsViewPos, IsViewWaiters, ParentGUID, ModifiedDate, UserGUID, GUID) " +
                " values (" + Integer.toString(number) + ", '" + code + "', '" + name + "', '" + name + "', '', 0, -1, 1, 1, 1, 1, '00000000-0000-0000-0000-000000000000', '"
                + Global.getDateTimeNow() + "', '" + Global.userGUID + "', '" + guid + "') ";
        Global.con().execute(sql);

        return guid;
    }

    @Override
    public boolean isCheckBeforeAddModified() {
        // The group is resolved first. With no group chosen, an empty Groups table gets a new
        // "general" group and a table with exactly one group uses it. With two or more groups the
        // selection stays empty, and the check below rejects the save.
        try {
            if (editGroups.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
                int c = Global.con().getCount("Groups", "");
                if (c == 0) {
                    editGroups.setGUID(addGeneralGroup());
                } else if (c == 1) {
                    String guidSql = Global.con().getValueGuid("Groups", "GUID", "");
                    editGroups.setGUID(guidSql);
                }
            }
            if (editGroups.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
                Global.showMes(R.string.meg_check_group);
                return false;
            }
            // Each of units 2 to 5 follows two rules. First, a barcode without a unit name is
            // rejected. Second, a unit with a name or a checked default radio must have a nonzero
            // factor. For example, Unit2 "box" with factor 0 fails, and factor 12 passes. A
            // nonzero factor on its own never fails, because the inner test then passes.
            boolean isUnit = false;
            isUnit = false;
            String str = editUnit2.getStr().trim();
            String barcode = editBarcode2.getStr().trim();
            if (str.equals("") && !barcode.equals("")) {
                Global.showMes(R.string.meg_make_second_factor);
                return false;
            }
            isUnit = radioDefaultUnit2.isChecked() || editUnit2Fact.getDouble() != 0;
            if (!str.equals("") || isUnit) {
                if (editUnit2Fact.getDouble() == 0) {
                    Global.showMes(R.string.meg_make_second_factor);
                    return false;
                }
            }

            // The same two rules for unit 3. For example, an empty Unit3 with Barcode3 "123" is
            // refused before its factor is looked at.
            isUnit = false;
            str = editUnit3.getStr().trim();
            barcode = editBarcode3.getStr().trim();
            if (str.equals("") && !barcode.equals("")) {
                Global.showMes(R.string.meg_make_third_factor);
                return false;
            }
            isUnit = radioDefaultUnit3.isChecked() || editUnit3Fact.getDouble() != 0;
            if (!str.equals("") || isUnit) {
                if (editUnit3Fact.getDouble() == 0) {
                    Global.showMes(R.string.meg_make_third_factor);
                    return false;
                }
            }

            // Units 4 and 5 use the same checks and show the same message as unit 3.
            isUnit = false;
            str = editUnit4.getStr().trim();
            barcode = editBarcode4.getStr().trim();
            if (str.equals("") && !barcode.equals("")) {
                Global.showMes(R.string.meg_make_third_factor);
                return false;
            }
            isUnit = radioDefaultUnit4.isChecked() || editUnit4Fact.getDouble() != 0;
            if (!str.equals("") || isUnit) {
                if (editUnit4Fact.getDouble() == 0) {
                    Global.showMes(R.string.meg_make_third_factor);
                    return false;
                }
            }

            isUnit = false;
            str = editUnit5.getStr().trim();
            barcode = editBarcode5.getStr().trim();
            if (str.equals("") && !barcode.equals("")) {
                Global.showMes(R.string.meg_make_third_factor);
                return false;
            }
            isUnit = radioDefaultUnit5.isChecked() || editUnit5Fact.getDouble() != 0;
            if (!str.equals("") || isUnit) {
                if (editUnit5Fact.getDouble() == 0) {
                    Global.showMes(R.string.meg_make_third_factor);
                    return false;
                }
            }

        } catch (Exception err) {
            Global.addError("Acc854", err);
        }
        // A caught exception is logged and the base check still decides the result, so a failure
        // here does not block the save on its own.
        return super.isCheckBeforeAddModified();
    }

    /**
     * On add, all five barcodes are checked against the table for duplicates. On modify, all
     * five are checked, excluding the current record.
     */
    @Override
    public boolean isCheckBeforeAdd() {
        // Empty barcodes are skipped, and the first one that Global.checkBarcode rejects stops the
        // save with repeater_barcode. editBarcodeMain is not in the array; its value is checked
        // only after it has been copied into editBarcode.
        try {
            ArbDbBarcodeEdit[] edits = {editBarcode, editBarcode2, editBarcode3, editBarcode4, editBarcode5};
            for (ArbDbBarcodeEdit edit : edits) {
                String barcode = edit.getStr().trim();
                if (!barcode.equals("") && !Global.checkBarcode(tableName, barcode)) {
                    Global.showMes(R.string.repeater_barcode);
                    return false;
                }
            }
        } catch (Exception err) {
            Global.addError("Acc739", err);
        }
        return super.isCheckBeforeAdd();
    }

    @Override
    public void deforeSave() {
        // Runs the base step first. With fewer than two units, setTab shows layoutBarcodeMain
        // instead of adding the units tab, so its text is copied into editBarcode, the edit bound
        // to column Barcode.
        super.deforeSave();
        try {
            if (Setting.showUnityCount() < 2)
                editBarcode.setText(editBarcodeMain.getStr());
        } catch (Exception err) {
            Global.addError("Acc1010", err);
        }
    }

    @Override
    public boolean isCheckBeforeModified() {
        // This is the modify counterpart of isCheckBeforeAdd. Each non-empty barcode goes to
        // Global.checkBarcode together with currentGuid, and the first rejection stops the save.
        try {
            String barcode1 = editBarcode.getStr().trim();
            String barcode2 = editBarcode2.getStr().trim();
            String barcode3 = editBarcode3.getStr().trim();
            String barcode4 = editBarcode4.getStr().trim();
            String barcode5 = editBarcode5.getStr().trim();
            if (!barcode1.equals("") && !Global.checkBarcode(tableName, barcode1, currentGuid)) {
                Global.showMes(R.string.repeater_barcode);
                return false;
            }
            if (!barcode2.equals("") && !Global.checkBarcode(tableName, barcode2, currentGuid)) {
                Global.showMes(R.string.repeater_barcode);
                return false;
            }
            if (!barcode3.equals("") && !Global.checkBarcode(tableName, barcode3, currentGuid)) {
                Global.showMes(R.string.repeater_barcode);
                return false;
            }
            if (!barcode4.equals("") && !Global.checkBarcode(tableName, barcode4, currentGuid)) {
                Global.showMes(R.string.repeater_barcode);
                return false;
            }
            if (!barcode5.equals("") && !Global.checkBarcode(tableName, barcode5, currentGuid)) {
                Global.showMes(R.string.repeater_barcode);
                return false;
            }
        } catch (Exception err) {
            Global.addError("Acc1009", err);
        }
        return super.isCheckBeforeModified();
    }

    /**
     * TabHost.setup must run before any addTab on a host found by id. Tabs are added in this
     * order: General always, Units only when at least two units are shown, Price always, and
     * Assembled only in Account or Business1 mode outside demo. Tab 0, General, is selected at the
     * end.
     */
    public void setTab() {
        try {
            TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
            tabHost.setup();
            TabHost.TabSpec tabGeneral = tabHost.newTabSpec("tabGeneral");
            // setting Title for the Tab
            tabGeneral.setIndicator(getLang(R.string.general));
            tabGeneral.setContent(R.id.tabGeneral);
            tabHost.addTab(tabGeneral);

            TabHost.TabSpec tabUnity = tabHost.newTabSpec("tabUnity");
            tabUnity.setIndicator(getLang(R.string.units));
            tabUnity.setContent(R.id.tabUnity);
            if (Setting.showUnityCount() >= 2) {
                tabHost.addTab(tabUnity);
            } else {
                // Without the units tab, the main barcode layout on the general tab becomes the
                // only barcode input, which is why deforeSave copies it.
                findViewById(R.id.layoutBarcodeMain).setVisibility(View.VISIBLE);
            }

            TabHost.TabSpec tabPrice = tabHost.newTabSpec("tabPrice");
            tabPrice.setIndicator(getLang(R.string.price));
            tabPrice.setContent(R.id.tabPrice);
            tabHost.addTab(tabPrice);

            TabHost.TabSpec tabAssembled = tabHost.newTabSpec("tabAssembled");
            tabAssembled.setIndicator(getLang(R.string.assembled_material));
            tabAssembled.setContent(R.id.tabAssembled);
            // This condition reads ArbDbTypeApp.modeApp directly, while startSetting reads
            // TypeApp.modeApp.
            if ((ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1) && !ArbDbSecurity.isDemo())
                tabHost.addTab(tabAssembled);

            TabHost.TabSpec tabQuick = tabHost.newTabSpec("tabQuick");
            tabQuick.setIndicator(getLang(R.string.smart_input));
            tabQuick.setContent(R.id.tabQuick);
            tabHost.setCurrentTab(0);
        } catch (Exception err) {
            Global.addError("Acc196", err);
        }

    }

    @Override
    public void refreshData() {
        try {
            // Logs the refresh. When Setting.isSyncStartup() is true, it opens the offline sync
            // for Materials together with Groups, passing historyGUID.
            ArbDbGlobal.addMes("refreshData: " + tableName);
            if (Setting.isSyncStartup())
                ArbDbSyncOffline.showSyncOffline2(this, tableName, "Groups", historyGUID);
        } catch (Exception err) {
            Global.addError("Acc179", err);
        }
    }

    @Override
    public String getColorField() {
        // Returns a select-list fragment that begins with a comma, so it can follow the other
        // columns. Rows with IsAssemble 1 get Color 65535 and all others get -1.
        super.getColorField();
        return " , case IsAssemble " +
                "     when 1 then 65535 " +
                "     else -1 " +
                "   end as Color " +
                "";
    }

    /**
     * Opens the assembled-detail editor for the saved record. The editor uses detailsAdapter,
     * which reloadAssembled set for this currentGuid.
     */
    private class add_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // While currentGuid is the all-zero GUID, a "card must be saved" message is shown
                // instead, because the details need a stored record to attach to.
                if (currentGuid.equals("00000000-0000-0000-0000-000000000000"))
                    showMes(R.string.mes_card_must_saved);
                else
                    detailsAdapter.showDetails(true);
            } catch (Exception err) {
                Global.addError("Acc765", err);
            }
        }
    }

    /**
     * Prints the base-unit barcode. If the card has no barcode yet, it first generates one, writes
     * it into both base-unit edits and saves the card.
     */
    private class discovery_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String barcode = editBarcode.getStr();
                // The printed title is the material name followed, in parentheses, by the
                // localized price label and the consumer price text.
                String title = editName.getStr() + " (" + getLang(R.string.price) + ": " + editConsumer.getStr() + ")";

                // The generated barcode is the group code followed by the material code,
                // left-padded with zeros to nine characters. For example, group "12" and code "5"
                // give "125" and then "000000125". While Global.checkBarcode rejects it, up to ten
                // digits are prefixed, and each one is added to the previous result: "0000000125",
                // then "10000000125", and so on.
                if (barcode.equals("")) {
                    // build a barcode from the group code and the material code
                    barcode = Global.con().getValueStr("Groups", "Code", "GUID = '" + editGroups.getGUID() + "'", "");
                    barcode = barcode + editCode.getStr();
                    while (barcode.length() < 9) {
                        barcode = "0" + barcode;
                    }
                    for (int i = 0; i < 10; i++) {
                        if (barcode.equals("") || Global.checkBarcode(tableName, barcode)) {
                            break;
                        }
                        barcode = Integer.toString(i) + barcode;
                    }
                    editBarcode.setText(barcode);
                    editBarcodeMain.setText(barcode);
                    // The generated barcode is saved at once. If modifiedRow reports failure,
                    // nothing is printed.
                    if (!modifiedRow(false, false))
                        return;
                }

                if (!barcode.equals("")) {
                    // The barcode and title go to BarcodePrinter as the "Barcode" and "Title"
                    // extras.
                    Intent i = new Intent(CardMaterials.this, BarcodePrinter.class);
                    i.putExtra("Barcode", barcode);
                    i.putExtra("Title", title);
                    startActivity(i);
                }
            } catch (Exception err) {
                Global.addError("Acc196", err);
            }
        }
    }

}
