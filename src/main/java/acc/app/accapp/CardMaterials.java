/*
 * Runs the material card screen, where one Materials row is edited across its general, unit, price
 * and assembled-material tabs. startSetting looks up every field and hides unit columns and whole
 * sections according to the configured unit count and AppConfig.appType. It also picks a default
 * tax. fillFromCursor copies a row into the fields, and bindValues reads them back into statement
 * parameters in the column order that addColumns declares, so those three lists must stay aligned.
 * validateInput and validateBarcodes decide whether a save may go ahead. The shared loading flag
 * stops showCode from regenerating the code while a row is being loaded, and updatingUnit keeps
 * the five default-unit radios acting as one choice.
 */
package acc.app.accapp;

import a.AppConfig;
import a.AppConstants;
import a.AssembledAdapter;
import a.ParamBinder;
import a.UiRefresher;

import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialTypeSpinner;
import acc.app.acclib.PartsEdit;
import acc.app.acclib.PricesEdit;
import acc.app.acclib.TaxesEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbBarcodeEdit;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.CodeGenerator;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

/**
 * Card screen for the Materials table, built on the hooks that BaseCardActivity calls:
 * startSetting, addColumns, fillFromCursor, bindValues, the two validators, reload and clearForm.
 */
public class CardMaterials extends BaseCardActivity {
    // index of the smallest unit among the default-unit radios (0..4)
    public static final int DEFAULT_UNIT_IDX_SMALLEST = 0;
    // tax put on new cards when exactly one tax is visible
    public String defaultTaxGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * The price families come in five-unit sets: the field without a suffix belongs to the first
     * unit and the suffixes 2 to 5 belong to the further units, matching column names such as
     * Wholesale through Wholesale5.
     */
    public ArbDBEditText unit2Factor, unit3Factor, unit4Factor,         offer,offer2,offer3,offer4,qty,defExtra;
    public ArbDBEditText unit5Factor,wholesale3, export3,mafraq3,wholesaleHalf3;
    public ArbDBEditText consumer2,wholesale2, export2,mafraq2,wholesaleHalf2;
    public ArbDBEditText last2;

    /**
     * barcode and barcodeMain both show the Barcode column. Only barcode is bound on save.
     * barcodeMain is the single-unit variant that setupTabs reveals when fewer than two units are
     * configured.
     */
    public ArbDbBarcodeEdit barcode,barcodeMain,barcode2,barcode3,barcode4,barcode5;
    public ArbDBEditText last3;
    public ArbDBEditText last4;

    public ArbDBEditText last5;
    /**
     * last through last5 are loaded and saved like the other price families, although no shown
     * code writes them except fillFromCursor and clearForm.
     */
    public ArbDBEditText last,distributor,distributor2,distributor3,distributor4,distributor5;
    public ArbDBEditText export,export4,export5;public ArbDBEditText mafraq,mafraq4;

    public ArbDBEditText mafraq5;

    public ArbDBEditText consumer, consumer3;
    public ArbDBEditText consumer4,consumer5,wholesale,wholesale4,wholesale5,wholesaleHalf,wholesaleHalf4,wholesaleHalf5;
    public ArbDBEditText offer5;

    public ArbDBEditText unity, unit2, unit3, unit4, unit5;

    public ArbDBEditText factory, weigh, size, incQty, form;
    public ListView assembledList;
    public GroupsEdit groups;
    public PricesEdit prices;
    public PartsEdit parts;
    public MaterialTypeSpinner materialType;
    public TaxesEdit taxes;
    public AssembledAdapter assembledAdapter;

    public CheckBox isExpire, isAssemble, isPriceFromDetail,isWeb,isSerial,isViewPos,isViewWaiters;

    /**
     * No visible field edits the currency. These values come from the loaded row, are reset by
     * clearForm, and are replaced by the app's default currency in bindValues while currencyGuid
     * is still the all-zero GUID.
     */
    public String currencyGuid = "00000000-0000-0000-0000-000000000000";
    public double currencyVal = 1, lastCurrencyVal = 1;

    /**
     * Set while the radios are changed in code, so the change listeners that fire during that work
     * do not start a second round of updates.
     */
    public boolean updatingUnit = false;

    // default-unit radios; the checked one is stored as DefUnit (0..4)
    public RadioButton defaultUnityRadio,defaultUnit2Radio,defaultUnit3Radio,defaultUnit4Radio,defaultUnit5Radio;
    /**
     * Stays true except while fillFromCursor or reload runs; showCode does nothing while it is
     * false.
     */
    public boolean loading = true;

    @Override
    public void startSetting() {


        // cardTitle and tableName are set before super.init. The view lookups and visibility rules
        // follow, and super.startSetting runs only after all of them.
        cardTitle = getLang(R.string.card_materials);
        tableName = "Materials";
        super.init("card_materials", false, false);

        // Tells the base card which columns hold the five barcodes.
        Barcode = "Barcode";
        Barcode2 = "Barcode2";
        Barcode3 = "Barcode3";
        Barcode4 = "Barcode4";
        Barcode5 = "Barcode5";

        isUseDiscovery = true;
        isUseSearch = false;
        // Registers PosItems, BillItems and AssembleMaterial with the base card. PosItems and
        // BillItems are also the tables fillFromCursor counts to decide whether the unit factors
        // may still be edited.
        addTable("PosItems");
        addTable("BillItems");
        addTable("AssembleMaterial");
        hasGroup = true; isEnabled = true; hasBarcode = true;

        unity = findViewById(R.id.editUnity);
        unit2 = findViewById(R.id.editUnit2);
        unit3 = findViewById(R.id.editUnit3);
        unit4 = findViewById(R.id.editUnit4);
        unit5 = findViewById(R.id.editUnit5);

        unit2Factor = findViewById(R.id.editUnit2Fact);
        unit3Factor = findViewById(R.id.editUnit3Fact);
        unit4Factor = findViewById(R.id.editUnit4Fact);
        unit5Factor = findViewById(R.id.editUnit5Fact);


        wholesale = findViewById(R.id.editWholesale);
        wholesale2 = findViewById(R.id.editWholesale2);
        wholesale3 = findViewById(R.id.editWholesale3);
        wholesale4 = findViewById(R.id.editWholesale4);
        wholesale5 = findViewById(R.id.editWholesale5);

        wholesaleHalf = findViewById(R.id.editWholesaleHalf);
        wholesaleHalf2 = findViewById(R.id.editWholesaleHalf2);
        wholesaleHalf3 = findViewById(R.id.editWholesaleHalf3);
        wholesaleHalf4 = findViewById(R.id.editWholesaleHalf4);
        wholesaleHalf5 = findViewById(R.id.editWholesaleHalf5);


        distributor = findViewById(R.id.editDistributor);
        distributor2 = findViewById(R.id.editDistributor2);
        distributor3 = findViewById(R.id.editDistributor3);
        distributor4 = findViewById(R.id.editDistributor4);
        distributor5 = findViewById(R.id.editDistributor5);

        export = findViewById(R.id.editExport);
        export2 = findViewById(R.id.editExport2);
        export3 = findViewById(R.id.editExport3);
        export4 = findViewById(R.id.editExport4);
        export5 = findViewById(R.id.editExport5);

        mafraq = findViewById(R.id.editMafraq);
        mafraq2 = findViewById(R.id.editMafraq2);
        mafraq3 = findViewById(R.id.editMafraq3);
        mafraq4 = findViewById(R.id.editMafraq4);
        mafraq5 = findViewById(R.id.editMafraq5);

        consumer = findViewById(R.id.editConsumer);
        consumer2 = findViewById(R.id.editConsumer2);
        consumer3 = findViewById(R.id.editConsumer3);
        consumer4 = findViewById(R.id.editConsumer4);
        consumer5 = findViewById(R.id.editConsumer5);
        last = findViewById(R.id.editLast);
        last2 = findViewById(R.id.editLast2);
        last3 = findViewById(R.id.editLast3);
        last4 = findViewById(R.id.editLast4);
        last5 = findViewById(R.id.editLast5);

        offer = findViewById(R.id.editOffer);
        offer2 = findViewById(R.id.editOffer2);
        offer3 = findViewById(R.id.editOffer3);
        offer4 = findViewById(R.id.editOffer4);
        offer5 = findViewById(R.id.editOffer5);

        qty = findViewById(R.id.editQty);
        defExtra = findViewById(R.id.editDefExtra);

        isExpire = findViewById(R.id.checkIsExpire);
        isAssemble = findViewById(R.id.checkIsAssemble);
        isPriceFromDetail = findViewById(R.id.checkIsPriceFromDetail);
        isSerial = findViewById(R.id.checkIsSerial);
        isWeb = findViewById(R.id.checkIsWeb);
        isViewPos = findViewById(R.id.checkIsViewPos);
        isViewWaiters = findViewById(R.id.checkIsViewWaiters);

        taxes = findViewById(R.id.editTaxes);
        // The label view is assigned before init, so the tax selector already has its text view
        // when it initialises.
        taxes.textView = (TextView) findViewById(R.id.textTax);
        taxes.init(CardMaterials.this);

        barcode = findViewById(R.id.editBarcode);
        barcodeMain = findViewById(R.id.editBarcodeMain);
        barcode2 = findViewById(R.id.editBarcode2);
        barcode3 = findViewById(R.id.editBarcode3);
        barcode4 = findViewById(R.id.editBarcode4);
        barcode5 = findViewById(R.id.editBarcode5);

        factory = findViewById(R.id.editFactory);
        weigh = findViewById(R.id.editWeigh);
        size = findViewById(R.id.editSize);
        incQty = findViewById(R.id.editIncQty);
        form = findViewById(R.id.editForm);
        assembledList = findViewById(R.id.listAssembled);
        // Its click handler is attached later as SaveClickListener. In the code that handler adds
        // an assembled-material row rather than saving the card.
        ImageView imageAdd = findViewById(R.id.imageAddAdapter);
        imageAdd.setVisibility(View.VISIBLE);
        findViewById(R.id.textNumberAdapter).setVisibility(View.GONE);

        groups = findViewById(R.id.editGroups);
        groups.textView = (TextView) findViewById(R.id.textGroups);
        groups.init(this, false);
        // Choosing a group proposes a fresh material code under that group through showCode. The
        // lambda uses acc.guid and ignores its second argument.
        groups.setOnSetGuid((acc, guid) -> { showCode(acc.guid); });

        parts = findViewById(R.id.editParts);
        parts.textView = (TextView) findViewById(R.id.textParts);
        parts.init(this);

        prices = findViewById(R.id.editPrices);
        prices.textView = (TextView) findViewById(R.id.textPrices);
        // The price-list selector reads the Prices table, shows the name field of the current
        // language, sorts by the configured price order and lists only rows with IsView=1; prepare
        // and combo must run after these settings.
        prices.table = "Prices";
        prices.displayField = AppContext.getNameField();
        prices.orderField = AppSettings.priceSort;
        prices.where = "(IsView=1)";
        prices.prepare(false);
        prices.combo(this, AppContext.getDatabase());

        materialType = findViewById(R.id.spinnerType);
        // If the type spinner fails to initialise, the error is logged and setup continues without
        // it.
        try {
            materialType.initCombo(this, null, AppConstants.materialTypes);
        } catch (Exception e) {
            ArbGlobal.addError("Acc229", e);
        }

        // For these three app types the whole price-list row is hidden.
        if (AppConfig.appType == 12 ||
                AppConfig.appType == 15 ||
                AppConfig.appType == 13) {
            findViewById(R.id.layoutPrices).setVisibility(View.GONE);
        }

        // Each barcode edit carries the request code that its scan result comes back with in
        // onActivityResult. barcode and barcodeMain share 10, so a scan from either fills both; 20
        // to 50 fill barcode2 to barcode5.
        barcode.cardActivity = this;
        barcode.scanRequestCode = 10;

        barcodeMain.cardActivity = this;
        barcodeMain.scanRequestCode = 10;

        barcode2.cardActivity = this;
        barcode2.scanRequestCode = 20;

        barcode3.cardActivity=this;
        barcode3.scanRequestCode = 30;

        barcode4.cardActivity=this;
        barcode4.scanRequestCode = 40;

        barcode5.cardActivity=this;
        barcode5.scanRequestCode = 50;


        // Both discovery icons get a handler that ignores clicks and are then hidden.
        ImageView discoveryImage = findViewById(R.id.imageDiscovery);
        discoveryImage.setOnClickListener(new NoOpClickListener());
        discoveryImage.setVisibility(View.GONE);

        ImageView discoveryImageMain = findViewById(R.id.imageDiscoveryMain);

        discoveryImageMain.setOnClickListener(new NoOpClickListener());
        discoveryImageMain.setVisibility(View.GONE);

        defaultUnityRadio = findViewById(R.id.radioDefaultUnity);
        defaultUnit2Radio = findViewById(R.id.radioDefaultUnit2);
        defaultUnit3Radio = findViewById(R.id.radioDefaultUnit3);
        defaultUnit4Radio = findViewById(R.id.radioDefaultUnit4);
        defaultUnit5Radio = findViewById(R.id.radioDefaultUnit5);

        hasDefaultUnit = true;
        // Each listener ignores the checked state and passes its own unit index (0 to 4). The
        // setChecked calls inside selectDefaultUnit fire these listeners again, and the
        // updatingUnit guard absorbs those nested calls.
        defaultUnityRadio.setOnCheckedChangeListener((b, c) -> selectDefaultUnit(DEFAULT_UNIT_IDX_SMALLEST));
        defaultUnit2Radio.setOnCheckedChangeListener((b, c) -> selectDefaultUnit(1));
        defaultUnit3Radio.setOnCheckedChangeListener((b, c) -> selectDefaultUnit(2));
        defaultUnit4Radio.setOnCheckedChangeListener((b, c) -> selectDefaultUnit(3));
        defaultUnit5Radio.setOnCheckedChangeListener((b, c) -> selectDefaultUnit(4));

        // The tabs are built before the unit rows are hidden; setupTabs uses the same unit count
        // to decide whether to show the Units tab.
        setupTabs();

        // Each block hides one unit's eight price fields and its two layouts once the configured
        // count is below that unit's number. For example, a count of 3 hides units 4 and 5 and
        // keeps units 2 and 3.
        if (AppSettings.getUnitCount() < 2) {
            consumer2.setVisibility(View.GONE);
            wholesale2.setVisibility(View.GONE);
            wholesaleHalf2.setVisibility(View.GONE);
            distributor2.setVisibility(View.GONE);
            export2.setVisibility(View.GONE);
            mafraq2.setVisibility(View.GONE);
            last2.setVisibility(View.GONE);
            offer2.setVisibility(View.GONE);

            findViewById(R.id.layoutSecondUnit).setVisibility(View.GONE);

            findViewById(R.id.layoutBoxUnit2).setVisibility(View.GONE);
        }
        if (AppSettings.getUnitCount() < 3) {
            consumer3.setVisibility(View.GONE);
            wholesale3.setVisibility(View.GONE);
            wholesaleHalf3.setVisibility(View.GONE);
            distributor3.setVisibility(View.GONE);
            export3.setVisibility(View.GONE);
            mafraq3.setVisibility(View.GONE);
            last3.setVisibility(View.GONE);
            offer3.setVisibility(View.GONE);

            findViewById(R.id.layoutThirdUnit).setVisibility(View.GONE);

            findViewById(R.id.layoutBoxUnit3).setVisibility(View.GONE);
        }
        if (AppSettings.getUnitCount() < 4) {
            consumer4.setVisibility(View.GONE);
            wholesale4.setVisibility(View.GONE);
            wholesaleHalf4.setVisibility(View.GONE);
            distributor4.setVisibility(View.GONE);
            export4.setVisibility(View.GONE);
            mafraq4.setVisibility(View.GONE);
            last4.setVisibility(View.GONE);
            offer4.setVisibility(View.GONE);

            findViewById(R.id.layoutFourthUnit).setVisibility(View.GONE);

            findViewById(R.id.layoutBoxUnit4).setVisibility(View.GONE);
        }
        if (AppSettings.getUnitCount() < 5) {
            consumer5.setVisibility(View.GONE);
            wholesale5.setVisibility(View.GONE);
            wholesaleHalf5.setVisibility(View.GONE);
            distributor5.setVisibility(View.GONE);
            export5.setVisibility(View.GONE);
            mafraq5.setVisibility(View.GONE);
            last5.setVisibility(View.GONE);
            offer5.setVisibility(View.GONE);

            findViewById(R.id.layoutFiveUnit).setVisibility(View.GONE);

            findViewById(R.id.layoutBoxUnit5).setVisibility(View.GONE);
        }

        // App type 13 also drops the offer and unit-title rows.
        if (AppConfig.appType == 13) {
            findViewById(R.id.layoutOffer).setVisibility(View.GONE);
            findViewById(R.id.layoutUnitTital).setVisibility(View.GONE);
        }



        // The IsWeb row is always hidden; isWeb is still loaded, defaulted by clearForm and bound
        // on save.
        findViewById(R.id.layoutIsWeb).setVisibility(View.GONE);

        boolean isViewPosBool = true;
        if (isViewPosBool) {
            // The POS-visibility row stays visible only when POS is enabled and the app type is 1,
            // 11 or 7.
            isViewPosBool =
                    AppSettings.isPosEnabled &&
                            (AppConfig.appType == 1 || AppConfig.appType == 11 || AppConfig.appType == 7);
        }
        if (!isViewPosBool) {
            findViewById(R.id.layoutIsViewPos).setVisibility(View.GONE);
        }
        if (!AppSettings.isWaitersEnabled()) {
            findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);
        }
        // For app type 14 these two blocks hide most optional sections together: the price
        // families other than consumer and unit prices, and the descriptive fields such as
        // factory, weight, size, form and quantity.
        if (AppConfig.appType == 14) {
            findViewById(R.id.layoutOffer).setVisibility(View.GONE);
            findViewById(R.id.layoutMafraq).setVisibility(View.GONE);
            findViewById(R.id.layoutExport).setVisibility(View.GONE);
            findViewById(R.id.layoutDistributor).setVisibility(View.GONE);

            findViewById(R.id.layoutWholesaleHalf).setVisibility(View.GONE);





        }
        if (AppConfig.appType == 14) {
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



        imageAdd.setOnClickListener(new SaveClickListener());

        // with taxes on, a single visible tax becomes the default for new cards
        if (AppSettings.useTaxes) {
            try {
                // Lists the visible taxes. defaultTaxGuid is taken only when exactly one row comes
                // back; with none or several, it keeps its all-zero value and clearForm leaves the
                // tax empty.
                ArbDbCursor cur = AppContext.getDatabase().rawQuery("select GUID from Taxes where IsView = 1 ");
                try {
                    if (cur.getCountRow() == 1) {
                        cur.moveToFirst();
                        if (!cur.isAfterLast())
                            defaultTaxGuid = cur.getGuid("GUID");
                    }
                } finally {
                    // The cursor is closed in finally even when reading the GUID fails; a failure
                    // is logged under Acc183 and startup continues.
                    cur.close();
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc183", e);
            }
        }

        // The base setup runs after every field, listener and visibility rule above is in place.
        super.startSetting();

        gravityTextView(R.id.layoutGeneralFull);
        gravityTextView(R.id.layoutPriceFull);
        gravityTextView(R.id.layoutUnityFull);

        TextView tv = findViewById(R.id.textCardImage);
        tv.setGravity(Gravity.CENTER);

        // The consumer price label is styled bold and blue; a failure only logs Acc009.
        try {
            TextView tvConsumer = findViewById(R.id.textConsumer);
            tvConsumer.setTypeface(null, Typeface.BOLD);
            tvConsumer.setTextColor(Color.BLUE);
        }  catch (Exception e) {
            ArbGlobal.addError("Acc009", e);
        }
    }





    /**
     * Attached to the hidden discovery icons so that taps on them do nothing.
     */
    public final class NoOpClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
        }
    }

    /**
     * Adds a line to the assembled-material list. A card whose currentGuid is still the all-zero
     * GUID gets the must-be-saved message instead, because the adapter is built for currentGuid.
     */
    public final class SaveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                if (currentGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    showMes(R.string.mes_card_must_saved);
                    return;
                }

                assembledAdapter.addItem(true);

            } catch (Exception e) {
                // Any failure, including an adapter not yet built, is logged as Acc765 rather than
                // thrown.
                ArbGlobal.addError("Acc765", e);
            }
        }
    }

    /**
     * Proposes the next material code for the group preGuid through CodeGenerator.nextCode and
     * writes it into the code field. The call is ignored while loading is false, so a group set
     * during a row load (for instance through the group listener) does not overwrite the stored
     * code. It is also ignored for the all-zero GUID.
     */
    public final void showCode(String preGuid) {
        if (!loading) return;
        if (preGuid.equals("00000000-0000-0000-0000-000000000000")) return;
        String code = CodeGenerator.nextCode(tableName, preGuid, "", true);
        codeEdit.setText(code);
    }

    /**
     * bindValues binds exactly one parameter per column in this order, starting with Unity and
     * ending with IsViewWaiters. Adding, removing or moving a column here needs the same change
     * there, or values land in the wrong columns.
     */
    @Override
    public final void addColumns() {
        addColumn("Unity");
        addColumn("Unit2");
        addColumn("Unit3");
        addColumn("Unit4");
        addColumn("Unit5");
        addColumn("DefUnit");
        addColumn("Unit2Fact");
        addColumn("Unit3Fact");
        addColumn("Unit4Fact");
        addColumn("Unit5Fact");
        addColumn("Wholesale");
        addColumn("Wholesale2");
        addColumn("Wholesale3");
        addColumn("Wholesale4");
        addColumn("Wholesale5");
        addColumn("WholesaleHalf");
        addColumn("WholesaleHalf2");
        addColumn("WholesaleHalf3");
        addColumn("WholesaleHalf4");
        addColumn("WholesaleHalf5");
        addColumn("Distributor");
        addColumn("Distributor2");
        addColumn("Distributor3");
        addColumn("Distributor4");
        addColumn("Distributor5");
        addColumn("Export");
        addColumn("Export2");
        addColumn("Export3");
        addColumn("Export4");
        addColumn("Export5");
        addColumn("Mafraq");
        addColumn("Mafraq2");
        addColumn("Mafraq3");
        addColumn("Mafraq4");
        addColumn("Mafraq5");
        addColumn("Consumer");
        addColumn("Consumer2");
        addColumn("Consumer3");
        addColumn("Consumer4");
        addColumn("Consumer5");
        addColumn("Last");
        addColumn("Last2");
        addColumn("Last3");
        addColumn("Last4");
        addColumn("Last5");
        addColumn("Offer");
        addColumn("Offer2");
        addColumn("Offer3");
        addColumn("Offer4");
        addColumn("Offer5");
        addColumn("Qty");
        addColumn("DefExtra");
        addColumn("TaxGUID");
        // Only Barcode is declared for the first unit; barcodeMain has no column of its own.
        addColumn("Barcode");
        addColumn("Barcode2");

        addColumn("Barcode3");
        addColumn("Barcode4");
        addColumn("Barcode5");
        addColumn("Factory");
        addColumn("Weigh");
        addColumn("Size");
        addColumn("IncQty");
        addColumn("Form");
        addColumn("PartGUID");
        addColumn("GroupGUID");
        addColumn("PriceGUID");
        addColumn("CurrencyGUID");
        addColumn("CurrencyVal");
        addColumn("LastCurrencyVal");
        addColumn("Type");
        addColumn("IsExpire");
        addColumn("IsSerial");
        addColumn("IsAssemble");
        addColumn("IsPriceFromDetail");
        addColumn("IsWeb");
        addColumn("IsViewPos");
        addColumn("IsViewWaiters");
    }

    @Override
    public final void fillFromCursor(ArbDbCursor c) throws Exception {


        // loading is false for the whole fill, so showCode ignores any call made while the fields
        // are being set, and it is restored to true at the end.
        loading = false;
        unity.setText(c.getStr("Unity"));
        unit2.setText(c.getStr("Unit2"));
        unit3.setText(c.getStr("Unit3"));
        unit4.setText(c.getStr("Unit4"));
        unit5.setText(c.getStr("Unit5"));
        // setDefaultUnit checks the matching radio directly, and any stored value other than 1 to
        // 4 selects the smallest unit.
        setDefaultUnit(c.getInt("DefUnit"));

        unit2Factor.setQty(c.getDouble("Unit2Fact"));
        unit3Factor.setQty(c.getDouble("Unit3Fact"));
        unit4Factor.setQty(c.getDouble("Unit4Fact"));
        unit5Factor.setQty(c.getDouble("Unit5Fact"));

        wholesale.setPrice(c.getDouble("Wholesale"));
        wholesale2.setPrice(c.getDouble("Wholesale2"));
        wholesale3.setPrice(c.getDouble("Wholesale3"));
        wholesale4.setPrice(c.getDouble("Wholesale4"));
        wholesale5.setPrice(c.getDouble("Wholesale5"));

        wholesaleHalf.setPrice(c.getDouble("WholesaleHalf"));
        wholesaleHalf2.setPrice(c.getDouble("WholesaleHalf2"));
        wholesaleHalf3.setPrice(c.getDouble("WholesaleHalf3"));
        wholesaleHalf4.setPrice(c.getDouble("WholesaleHalf4"));
        wholesaleHalf5.setPrice(c.getDouble("WholesaleHalf5"));

        distributor.setPrice(c.getDouble("Distributor"));
        distributor2.setPrice(c.getDouble("Distributor2"));
        distributor3.setPrice(c.getDouble("Distributor3"));
        distributor4.setPrice(c.getDouble("Distributor4"));
        distributor5.setPrice(c.getDouble("Distributor5"));
        export.setPrice(c.getDouble("Export"));
        export2.setPrice(c.getDouble("Export2"));
        export3.setPrice(c.getDouble("Export3"));
        export4.setPrice(c.getDouble("Export4"));
        export5.setPrice(c.getDouble("Export5"));

        mafraq.setPrice(c.getDouble("Mafraq"));
        mafraq2.setPrice(c.getDouble("Mafraq2"));
        mafraq3.setPrice(c.getDouble("Mafraq3"));
        mafraq4.setPrice(c.getDouble("Mafraq4"));
        mafraq5.setPrice(c.getDouble("Mafraq5"));

        consumer.setPrice(c.getDouble("Consumer"));
        consumer2.setPrice(c.getDouble("Consumer2"));
        consumer3.setPrice(c.getDouble("Consumer3"));
        consumer4.setPrice(c.getDouble("Consumer4"));
        consumer5.setPrice(c.getDouble("Consumer5"));

        last.setPrice(c.getDouble("Last"));
        last2.setPrice(c.getDouble("Last2"));
        last3.setPrice(c.getDouble("Last3"));
        last4.setPrice(c.getDouble("Last4"));
        last5.setPrice(c.getDouble("Last5"));


        offer.setPrice(c.getDouble("Offer"));
        offer2.setPrice(c.getDouble("Offer2"));
        offer3.setPrice(c.getDouble("Offer3"));
        offer4.setPrice(c.getDouble("Offer4"));
        offer5.setPrice(c.getDouble("Offer5"));

        qty.setQty(c.getDouble("Qty"));
        defExtra.setPrice(c.getDouble("DefExtra"));

        taxes.setGUID(c.getGuid("TaxGUID"));
        barcode.setText(c.getStr("Barcode"));
        // Both first-unit barcode fields get the same stored value, so either layout shows it.
        barcodeMain.setText(c.getStr("Barcode"));

        barcode2.setText(c.getStr("Barcode2"));
        barcode3.setText(c.getStr("Barcode3"));
        barcode4.setText(c.getStr("Barcode4"));
        barcode5.setText(c.getStr("Barcode5"));

        factory.setText(c.getStr("Factory"));
        weigh.setQty(c.getDouble("Weigh"));
        size.setText(c.getStr("Size"));

        incQty.setQty(c.getDouble("IncQty"));
        form.setText(c.getStr("Form"));
        parts.setGUID(c.getStr("PartGUID"));
        groups.setGUID(c.getStr("GroupGUID"));
        prices.setGUID(c.getStr("PriceGUID"));

        // The currency values live only in fields and are written back unchanged by bindValues
        // unless the GUID is the all-zero one.
        currencyGuid = c.getGuid("CurrencyGUID");
        currencyVal = c.getDouble("CurrencyVal");
        lastCurrencyVal = c.getDouble("LastCurrencyVal");




        isExpire.setChecked(c.getBool("IsExpire"));
        isSerial.setChecked(c.getBool("IsSerial"));
        isAssemble.setChecked(c.getBool("IsAssemble"));
        isPriceFromDetail.setChecked(c.getBool("IsPriceFromDetail"));
        isWeb.setChecked(c.getBool("IsWeb"));
        isViewPos.setChecked(c.getBool("IsViewPos"));
        isViewWaiters.setChecked(c.getBool("IsViewWaiters"));

        // With restrictUnitFactors on, a factor field stays editable only while its stored value
        // is 0. Without the flag, the same rule applies only when the material already appears in
        // BillItems or PosItems. For example, Unit2Fact 12 with one bill line locks unit2Factor,
        // while Unit3Fact 0 stays editable.
        if (AppFlags.restrictUnitFactors) {
            unit2Factor.setEnabled(c.getDouble("Unit2Fact") == 0);
            unit3Factor.setEnabled(c.getDouble("Unit3Fact") == 0);
            unit4Factor.setEnabled(c.getDouble("Unit4Fact") == 0);
            unit5Factor.setEnabled(c.getDouble("Unit5Fact") == 0);
        } else {
            // Counts bill and POS lines whose MaterialGUID equals this row's GUID, by building
            // each where clause from the GUID text. Any total above zero locks the non-zero
            // factors.
            if (AppContext.getMainDatabase().getCount("BillItems", "MaterialGUID = '" + c.getGuid("GUID") + "'") +
                    AppContext.getMainDatabase().getCount("PosItems", "MaterialGUID = '" + c.getGuid("GUID") + "'") > 0) {
                unit2Factor.setEnabled(c.getDouble("Unit2Fact") == 0);
                unit3Factor.setEnabled(c.getDouble("Unit3Fact") == 0);
                unit4Factor.setEnabled(c.getDouble("Unit4Fact") == 0);
                unit5Factor.setEnabled(c.getDouble("Unit5Fact") == 0);
            }
        }

        materialType.setIndex(c.getInt("Type"));



        // Restored last, so the code proposal from showCode works again for user changes.
        loading = true;


    }

    @Override
    public final void initView() {
        // The layout must be set before startSetting, because every findViewById there reads from
        // it.
        setContentView(R.layout.card_materials);
        startSetting();

    }

    @Override
    public final int bindValues(ArbDbStatement stmt, int z) throws SQLException {
        // A card with no currency, such as a new one after clearForm, is saved with the app's
        // default currency at rates of 1.
        if(currencyGuid.equals("00000000-0000-0000-0000-000000000000")) {

            currencyGuid = AppContext.defaultCurrency.guid;
            currencyVal = 1;
            lastCurrencyVal = 1;

        }

        // Binding starts at z + 1. Each ParamBinder call returns the next free index, and each
        // direct stmt.bind call is followed by z++ to keep the same count.
        z = ParamBinder.bindText(unity, stmt, z + 1, z + 1, 1);
        z = ParamBinder.bindText(unit2, stmt, z, z, 1);

        z = ParamBinder.bindText(unit3, stmt, z, z, 1);
        z = ParamBinder.bindText(unit4, stmt, z, z, 1);
        z = ParamBinder.bindText(unit5, stmt, z, z, 1);

        // checked default unit as index 0..4
        int defUnit = 0;
        try {
            if (defaultUnit5Radio.isChecked()) defUnit = 4;
            else if (defaultUnit4Radio.isChecked()) defUnit = 3;
            else if (defaultUnit3Radio.isChecked()) defUnit = 2;
            else if (defaultUnit2Radio.isChecked()) defUnit = 1;
        } catch (Exception e) {
            ArbGlobal.addError("Acc539", e);
        }
        stmt.bindInt(z, defUnit);
        z++;

        z = ParamBinder.bindNumber(unit2Factor, stmt, z, z, 1);
        z = ParamBinder.bindNumber(unit3Factor, stmt, z, z, 1);
        z = ParamBinder.bindNumber(unit4Factor, stmt, z, z, 1);
        z = ParamBinder.bindNumber(unit5Factor, stmt, z, z, 1);

        z = ParamBinder.bindNumber(wholesale, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesale2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesale3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesale4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesale5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(wholesaleHalf, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesaleHalf2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesaleHalf3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesaleHalf4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(wholesaleHalf5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(distributor, stmt, z, z, 1);
        z = ParamBinder.bindNumber(distributor2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(distributor3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(distributor4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(distributor5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(export, stmt, z, z, 1);
        z = ParamBinder.bindNumber(export2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(export3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(export4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(export5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(mafraq, stmt, z, z, 1);
        z = ParamBinder.bindNumber(mafraq2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(mafraq3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(mafraq4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(mafraq5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(consumer, stmt, z, z, 1);
        z = ParamBinder.bindNumber(consumer2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(consumer3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(consumer4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(consumer5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(last, stmt, z, z, 1);
        z = ParamBinder.bindNumber(last2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(last3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(last4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(last5, stmt, z, z, 1);



        z = ParamBinder.bindNumber(offer, stmt, z, z, 1);
        z = ParamBinder.bindNumber(offer2, stmt, z, z, 1);
        z = ParamBinder.bindNumber(offer3, stmt, z, z, 1);
        z = ParamBinder.bindNumber(offer4, stmt, z, z, 1);
        z = ParamBinder.bindNumber(offer5, stmt, z, z, 1);

        z = ParamBinder.bindNumber(qty, stmt, z, z, 1);
        z = ParamBinder.bindNumber(defExtra, stmt, z, z, 1);

        // The tax, barcodes and GUIDs are bound directly. The barcodes are saved untrimmed, since
        // validateBarcodes trims only for its own checks.
        stmt.bindGuid(z, taxes.getGUID());
        z++;

        // barcode, not barcodeMain, feeds the Barcode column. validateInput copies barcodeMain
        // into barcode first when fewer than two units are configured.
        stmt.bindStr(z, barcode.getStr());
        z++;

        stmt.bindStr(z, barcode2.getStr());
        z++;
        stmt.bindStr(z, barcode3.getStr());
        z++;
        stmt.bindStr(z, barcode4.getStr());
        z++;
        stmt.bindStr(z, barcode5.getStr());
        z++;

        z = ParamBinder.bindText(factory, stmt, z, z, 1);
        z = ParamBinder.bindNumber(weigh, stmt, z, z, 1);
        z = ParamBinder.bindText(size, stmt, z, z, 1);

        z = ParamBinder.bindNumber(incQty, stmt, z, z, 1);
        z = ParamBinder.bindText(form, stmt, z, z, 1);

        stmt.bindStr(z, parts.getGUID());
        z++;
        stmt.bindStr(z, groups.getGUID());
        z++;
        stmt.bindStr(z, prices.getGUID());
        z++;

        stmt.bindGuid(z, currencyGuid);
        z++;
        stmt.bindDouble(z, currencyVal);
        z++;
        stmt.bindDouble(z, lastCurrencyVal);
        z++;






        // The spinner's position is stored as the Type value, and fillFromCursor restores it with
        // setIndex.
        stmt.bindInt(z, materialType.getIndex());
        z++;

        z = ParamBinder.bindCheck(isExpire, stmt, z, z, 1);

        z = ParamBinder.bindCheck(isSerial, stmt, z, z, 1);
        z = ParamBinder.bindCheck(isAssemble, stmt, z, z, 1);
        z = ParamBinder.bindCheck(isPriceFromDetail, stmt, z, z, 1);
        z = ParamBinder.bindCheck(isWeb, stmt, z, z, 1);
        z = ParamBinder.bindCheck(isViewPos, stmt, z, z, 1);

        // IsViewWaiters is the final parameter. The method returns z, which here is the index just
        // used for that column.
        stmt.bindBool(z, isViewWaiters.isChecked());
        return z;
    }


    // checks only the chosen radio; the flag stops the listeners from re-entering
    private void selectDefaultUnit(int idx) {
        try {
            if (!updatingUnit) {
                updatingUnit = true;
                defaultUnityRadio.setChecked(false);
                defaultUnit2Radio.setChecked(false);
                defaultUnit3Radio.setChecked(false);
                defaultUnit4Radio.setChecked(false);
                defaultUnit5Radio.setChecked(false);

                // Maps 4 to 1 onto the unit 5 to unit 2 radios; every other index, including 0 and
                // out-of-range values, falls to the smallest-unit radio. For example, 2 checks
                // defaultUnit3Radio.
                RadioButton target = idx == 4 ? defaultUnit5Radio :
                        idx == 3 ? defaultUnit4Radio :
                                idx == 2 ? defaultUnit3Radio :
                                        idx == 1 ? defaultUnit2Radio : defaultUnityRadio;
                target.setChecked(true);

                // Cleared only after all five setChecked calls, so the listener calls they trigger
                // return at the guard.
                updatingUnit = false;
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc538", e);
        }
    }

    // checks the radio for the given unit index without going through the listeners
    public final void setDefaultUnit(int idx) {
        try {
            // Unlike selectDefaultUnit, the flag is set without checking it first, so a load
            // always applies the stored index even while another update is running.
            updatingUnit = true;
            defaultUnityRadio.setChecked(false);
            defaultUnit2Radio.setChecked(false);
            defaultUnit3Radio.setChecked(false);
            defaultUnit4Radio.setChecked(false);
            defaultUnit5Radio.setChecked(false);

            // Uses the same mapping as selectDefaultUnit: a stored DefUnit of 7, for example,
            // checks the smallest-unit radio.
            RadioButton target = idx == 4 ? defaultUnit5Radio :
                    idx == 3 ? defaultUnit4Radio :
                            idx == 2 ? defaultUnit3Radio :
                                    idx == 1 ? defaultUnit2Radio : defaultUnityRadio;
            target.setChecked(true);

            updatingUnit = false;
        } catch (Exception e) {
            ArbGlobal.addError("Acc540", e);
        }
    }

    /**
     * Builds the tab bar in display order. Units appears only with at least two configured units;
     * otherwise the single-unit barcode row is revealed instead. The assembled-material tab
     * appears only for app types 1 and 12.
     */
    public void setupTabs() {
        try {
            TabHost tabHost = findViewById(R.id.tab_host);
            // setup must be called on the TabHost before any tab is added.
            tabHost.setup();


            TabHost.TabSpec tabSpec;

            tabSpec = tabHost.newTabSpec("tabGeneral");
            tabSpec.setIndicator(getLang(R.string.general));
            tabSpec.setContent(R.id.tabGeneral);
            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("tabUnity");
            tabSpec.setIndicator(getLang(R.string.units));
            tabSpec.setContent(R.id.tabUnity);

            if (AppSettings.getUnitCount() >= 2) {
                tabHost.addTab(tabSpec);
            }else{
                findViewById(R.id.layoutBarcodeMain).setVisibility(View.VISIBLE);
            }
            tabSpec = tabHost.newTabSpec("tabPrice");
            tabSpec.setIndicator(getLang(R.string.price));
            tabSpec.setContent(R.id.tabPrice);
            tabHost.addTab(tabSpec);


            tabSpec = tabHost.newTabSpec("tabAssembled");
            tabSpec.setIndicator(getLang(R.string.assembled_material));

            tabSpec.setContent(R.id.tabAssembled);
            if (AppConfig.appType == 1 || AppConfig.appType == 12)
                tabHost.addTab(tabSpec);


            // The quick-input spec is prepared but not added.
            tabSpec = tabHost.newTabSpec("tabQuick");
            tabSpec.setIndicator(getLang(R.string.smart_input));
            tabSpec.setContent(R.id.tabQuick);


            // Opens on the first added tab, General.
            tabHost.setCurrentTab(0);

        } catch (Exception e) {
            ArbGlobal.addError("Acc196", e);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the five scan request codes from startSetting are handled here; all other results
        // go only to the base class.
        if (requestCode == 10 || requestCode == 20 || requestCode == 30 || requestCode == 40 || requestCode == 50) {
            try {
                if (resultCode == RESULT_OK) {

                    // The scanner's text comes back in the SCAN_RESULT extra and is trimmed before
                    // it is written into the barcode fields.
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    contents = contents.trim();

                    // Code 10 fills both first-unit fields so that whichever layout is visible
                    // shows the scan.
                    if (requestCode == 10){
                        barcode.setText(contents.trim());
                        barcodeMain.setText(contents.trim());
                    } else if (requestCode == 20) {
                        barcode2.setText(contents.trim());
                    } else if (requestCode == 30) {
                        barcode3.setText(contents.trim());
                    } else if (requestCode == 40) {
                        barcode4.setText(contents.trim());
                    } else if (requestCode == 50) {
                        barcode5.setText(contents.trim());
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    // A cancelled scan shows a toast and leaves the barcode fields unchanged.
                    AppContext.toast(R.string.cancel_barcode);
                }
            } catch (Exception e) {
                ArbGlobal.addError("Acc347", e);
            }
        }
    }

    @Override
    public final String getExtraSelect() {
        // Adds a computed Color column to the card's query: 65535 for rows with IsAssemble = 1 and
        // -1 for all others.
        String select = " , case IsAssemble " +
                "     when 1 then 65535 " +
                "     else -1" +
                "    end as Color ";

        return select;

    }
    @Override
    public final boolean validateInput() {

        try {
            // With a single configured unit only barcodeMain is visible, so its text is copied
            // into barcode, the field that bindValues and validateBarcodes read.
            if(AppSettings.getUnitCount()<2) barcode.setText(barcodeMain.getStr());


            // Checks run in order and the first failure shows its toast and returns false. A
            // material must have a group.
            if (groups.isEmpty()) {
                AppContext.toast(R.string.meg_check_group);
                return false;
            }
            String unit2Name = unit2.getStr().trim();
            String barcode2C = barcode2.getStr().trim();
            // A unit's barcode needs a unit name. For example, an empty unit2 name with barcode2
            // set to 123 is rejected with the second-factor message.
            if ((unit2Name.equals("")) && !barcode2C.equals("")) {
                AppContext.toast(R.string.meg_make_second_factor);
                return false;
            }


            // A tax is required only while taxes are enabled in the settings.
            if(AppSettings.useTaxes) {
                if (taxes.isEmpty()) {
                    AppContext.toast(R.string.meg_check_tax);
                    return false;
                }
            }

            boolean defU2 = defaultUnit2Radio.isChecked();
            // A zero factor is rejected when the unit has a name or is chosen as the default unit.
            // For example, unit2 named Box with factor 0 fails, and so does an unnamed unit 2
            // marked as default.
            if ((unit2Factor.getDouble() == 0) &&
                    (!unit2Name.equals("") || defU2)) {
                AppContext.toast(R.string.meg_make_second_factor);
                return false;
            }

            String unit3Name = unit3.getStr().trim();
            String barcode3C = barcode3.getStr().trim();

            // Units 3 to 5 repeat the same two checks, each with its own message.
            if ((unit3Name.equals("")) && !barcode3C.equals("")) {
                AppContext.toast(R.string.meg_make_third_factor);
                return false;
            }


            boolean defU3=defaultUnit3Radio.isChecked();

            if ((unit3Factor.getDouble() == 0) &&
                    (!unit3Name.equals("") || defU3)
            ) {
                AppContext.toast(R.string.meg_make_third_factor);
                return false;
            }
            String unit4Name = unit4.getStr().trim();
            String barcode4C = barcode4.getStr().trim();


            if ( (unit4Name.equals("")) && !barcode4C.equals("")) {
                AppContext.toast(R.string.meg_make_third_fourth);
                return false;
            }


            boolean defU4=defaultUnit4Radio.isChecked();


            if ((unit4Factor.getDouble() == 0) &&
                    (!unit4Name.equals("") || defU4)
            ) {
                AppContext.toast(R.string.meg_make_third_fourth);
                return false;
            }
            String unit5Name = unit5.getStr().trim();
            String barcode5C = barcode5.getStr().trim();

            if ((unit5Name.equals("")) && !barcode5C.equals("")) {
                AppContext.toast(R.string.meg_make_third_fifth);
                return false;
            }

            boolean defU5=defaultUnit5Radio.isChecked();


            if ((unit5Factor.getDouble() == 0) &&
                    (!unit5Name.equals("") || defU5)
            ) {
                AppContext.toast(R.string.meg_make_third_fifth);
                return false;
            }




        } catch (Exception e) {
            // An exception during these checks is logged and does not block the save; control
            // falls through to the base validation.
            ArbGlobal.addError("Acc1010", e);
        }

        // The base validation runs only after all of the material-specific checks pass.
        return super.validateInput();
    }
    @Override
    public final boolean validateBarcodes() throws Exception{

        // Each barcode is trimmed before checking, and blank ones are skipped. The first non-empty
        // barcode that AppContext.isBarcodeUnique rejects for this table and currentGuid stops the
        // save with the repeated-barcode toast.
        String barcodeC = barcode.getStr().trim();
        String barcode2C = barcode2.getStr().trim();
        String barcode3C = barcode3.getStr().trim();
        String barcode4C = barcode4.getStr().trim();
        String barcode5C = barcode5.getStr().trim();

        if(!barcodeC.equals("") && !AppContext.isBarcodeUnique(tableName,barcodeC,currentGuid)) {
            AppContext.toast(R.string.repeater_barcode);
            return false;
        }

        if(!barcode2C.equals("") && !AppContext.isBarcodeUnique(tableName,barcode2C,currentGuid)) {
            AppContext.toast(R.string.repeater_barcode);
            return false;
        }

        if(!barcode3C.equals("") && !AppContext.isBarcodeUnique(tableName,barcode3C,currentGuid)) {
            AppContext.toast(R.string.repeater_barcode);
            return false;
        }


        if(!barcode4C.equals("") && !AppContext.isBarcodeUnique(tableName,barcode4C,currentGuid)) {
            AppContext.toast(R.string.repeater_barcode);
            return false;
        }

        if(!barcode5C.equals("") && !AppContext.isBarcodeUnique(tableName,barcode5C,currentGuid)) {
            AppContext.toast(R.string.repeater_barcode);
            return false;
        }
        // The base barcode check runs only when all five barcodes pass.
        return super.validateBarcodes();

    }

    @Override
    public final void reload(String guid, int pos) {
        // loading is false while the base reload runs, so showCode makes no code proposals.
        loading=false;
        super.reload( guid, pos);
        try {

            // After the base reload has set currentGuid, the assembled-material adapter is rebuilt
            // for that card and a UiRefresher is posted to the UI thread; failures log Acc215.
            assembledAdapter = new AssembledAdapter(CardMaterials.this, assembledList, currentGuid);
            runOnUiThread(new UiRefresher(this));


        }catch (Exception e) { ArbGlobal.addError("Acc215",e);
        }
        loading=true;

    }

    @Override
    public final void clearForm(boolean self) {

        // The self argument is not used; the base clear always receives true.
        super.clearForm(true);
        try {

            // Puts the currency back to the all-zero GUID at rate 1, so bindValues substitutes the
            // default currency on the next save.
            currencyGuid = "00000000-0000-0000-0000-000000000000";
            currencyVal = 1;
            lastCurrencyVal = 1;
            // Restores the default unit to the smallest unit through setDefaultUnit, so the radio
            // listeners stay out of it.
            setDefaultUnit(DEFAULT_UNIT_IDX_SMALLEST);
            unity.setText("");
            unit2.setText("");
            unit3.setText("");
            unit4.setText("");
            unit5.setText("");

            unit2Factor.setText("");
            unit3Factor.setText("");
            unit4Factor.setText("");
            unit5Factor.setText("");

            wholesale.setText("");
            wholesale2.setText("");
            wholesale3.setText("");
            wholesale4.setText("");
            wholesale5.setText("");

            wholesaleHalf.setText("");
            wholesaleHalf2.setText("");
            wholesaleHalf3.setText("");
            wholesaleHalf4.setText("");
            wholesaleHalf5.setText("");

            distributor.setText("");
            distributor2.setText("");
            distributor3.setText("");
            distributor4.setText("");
            distributor5.setText("");

            export.setText("");
            export2.setText("");
            export3.setText("");
            export4.setText("");
            export5.setText("");

            mafraq.setText("");
            mafraq2.setText("");
            mafraq3.setText("");
            mafraq4.setText("");
            mafraq5.setText("");

            consumer.setText("");
            consumer2.setText("");
            consumer3.setText("");
            consumer4.setText("");
            consumer5.setText("");

            last.setText("");
            last2.setText("");
            last3.setText("");
            last4.setText("");
            last5.setText("");


            offer.setText("");
            offer2.setText("");
            offer3.setText("");
            offer4.setText("");
            offer5.setText("");

            qty.setText("");
            defExtra.setText("");
            taxes.clearGuid();

            barcode.setText("");
            barcodeMain.setText("");
            barcode2.setText("");
            barcode3.setText("");
            barcode4.setText("");
            barcode5.setText("");

            factory.setText("");
            weigh.setText("");
            size.setText("");
            incQty.setText("");
            form.setText("");



            isExpire.setChecked(false);
            isSerial.setChecked(false);
            isAssemble.setChecked(false);
            isPriceFromDetail.setChecked(false);
            // New cards start visible on web, POS and waiters, with the other flags off.
            isWeb.setChecked(true);
            isViewPos.setChecked(true);
            isViewWaiters.setChecked(true);

            // Undoes any factor locking left by the last fillFromCursor, so a new card can set
            // every factor.
            unit2Factor.setEnabled(true);
            unit3Factor.setEnabled(true);
            unit4Factor.setEnabled(true);
            unit5Factor.setEnabled(true);

            // Pre-fills the single visible tax found in startSetting, if there was exactly one.
            if(!defaultTaxGuid.equals("00000000-0000-0000-0000-000000000000"))taxes.setGUID(defaultTaxGuid);

            try {

                // The adapter is rebuilt for whatever currentGuid the base clear left, so the list
                // shows that card's assembled items, if any.
                assembledAdapter = new AssembledAdapter(CardMaterials.this, assembledList, currentGuid);
                runOnUiThread(new UiRefresher(this));


            }catch (Exception e) { ArbGlobal.addError("Acc215",e);
            }


            // Proposes a code from the group still selected after the clear; with the all-zero
            // group GUID the code field is left as it is.
            showCode(groups.getGUID());

        } catch (Exception e) {
            ArbGlobal.addError("Acc183", e);
        }

    }
}
