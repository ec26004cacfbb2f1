/*
 * Opens a bill screen for one bill pattern. It reads the pattern row from BillsPatterns by the
 * GUID passed in the extras, copies its columns into the inherited settings, and then tightens
 * those flags against global options and missing default accounts before laying out the controls.
 * startSetting builds the caption and an SQL filter that limits the list to this pattern's bills
 * outside the recycle bin, optionally only the current user's, and then initialises the base
 * class. onCreate picks the layout, then runs loadBillPattern and initControls in that order, and
 * any exception closes the screen through errorSettingClose. A menu listener opens an ItemMenu
 * whose flags come from the loaded settings.
 */
package acc.app.accapp;

import core.BillsBase;
import core.AppConfig;
import core.ItemMenu;

import acc.app.acclib.CustomersEdit;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.DatabaseConfig;
import acc.db.arbdatabase.AppSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class Bills extends BillsBase {

    /**
     * Reads one BillsPatterns row and derives the settings from it. Afterwards it closes the
     * screen when no row exists, when a forced branch is missing, or when auto entry lacks its
     * bill or cash account; otherwise it shows or hides panels according to the final flags.
     */
    public final void loadBillPattern() throws Exception {
        patternGuid = getExtrasGUID("PatternsGUID");
        // NameMain is the name column chosen by AppContext.getNameColumn; the pattern GUID is
        // quoted so a single quote cannot end the string literal.
        String query = " select " + AppContext.getNameColumn() + " as NameMain, BillsPatterns.* from BillsPatterns where GUID = '"
                + quoteSqlText(patternGuid) + "' ";
        ArbDbCursor c = AppContext.getDb().rawQuery(query);
        try {
            c.moveToFirst();
            // No matching pattern closes the screen and skips all setup.
            if (c.isAfterLast()) {
                errorSettingClose();
                return;
            }
            settings.isInput = c.getBool("IsInput");
            settings.isUnity = c.getBool("IsUnity");
            settings.isPrice = c.getBool("IsPrice");
            settings.isNotes = c.getBool("IsNotes");
            settings.name = c.getStr("NameMain");
            settings.isAutoEntry = c.getBool("IsAutoEntry");

            settings.defCashAccGuid = c.getGuid("DefCashAccGUID");
            settings.defBankAccGuid = c.getGuid("DefBankAccGUID");
            settings.defPointsAccGuid = c.getGuid("DefPointsAccGUID");
            settings.defCardAccGuid = c.getGuid("DefCardAccGUID");
            settings.defGiftAccGuid = c.getGuid("DefGiftAccGUID");
            settings.defPaypalAccGuid = c.getGuid("DefPaypalAccGUID");
            settings.defBillAccGuid = c.getGuid("DefBillAccGUID");
            settings.defDiscAccGuid = c.getGuid("DefDiscAccGUID");
            settings.defExtraAccGuid = c.getGuid("DefExtraAccGUID");
            settings.defTaxAccGuid = c.getGuid("DefTaxAccGUID");
            settings.defVatAccGuid = c.getGuid("DefVatAccGUID");
            settings.defGroupGuid = c.getGuid("DefGroupGUID");
            settings.costGuid = c.getGuid("CostGUID");
            settings.branchGuid = c.getGuid("BranchGUID");
            c.getDouble("RoundTotal");
            // DefUnit is stored counting from one and kept as a zero-based index, so a stored 1
            // becomes 0.
            settings.defUnit = c.getInt("DefUnit") - 1;

            settings.isShowUserOnlyBills = c.getBool("IsShowUserOnlyBills");
            settings.isAccReadonly = c.getBool("IsAccReadonly");
            settings.isNotGenerateEntry = c.getBool("IsNotGenerateEntry");
            settings.isAllowModifiedDate = c.getBool("IsAllowModifiedDate");
            c.getBool("IsAllowModifiedTime");
            settings.isShowEditor = c.getBool("IsShowEditor");
            settings.isCostCenter = c.getBool("IsCostCenter");
            settings.isForceCostCenter = c.getBool("IsForceCostCenter");
            settings.isAutoWarehouses = c.getBool("IsAutoWarehouses");
            settings.isNotPostWarehouses = c.getBool("IsNotPostWarehouses");
            c.getBool("IsTableAdditional");
            settings.isShowNumberRegester = c.getBool("IsShowNumberRegester");
            settings.isMandatoryNumberRegester = c.getBool("IsMandatoryNumberRegester");
            settings.isAllowRepeatNumberRegester = c.getBool("IsAllowRepeatNumberRegester");
            settings.isValidationNumberRegester = c.getBool("IsValidationNumberRegester");

            int priceIndex = c.getInt("DefPrice");
            // DefPrice indexes the priceTypes table; an out-of-range value throws, which onCreate
            // catches and answers by closing the screen.
            settings.defPrice = DatabaseConfig.priceTypes[priceIndex];
            settings.isDeleteFinal = c.getBool("IsDeleteFinal");
            c.getBool("IsPerpetualInventory");
            settings.defStoreGuid = c.getGuid("DefStoreGUID");
            settings.type = c.getInt("Type");
            settings.billType = c.getInt("BillType");
            settings.defPayType = c.getInt("DefPayType");
            settings.isImposeCustomer = c.getBool("IsImposeCustomer");

            settings.isDiscValue = c.getBool("IsDiscValue");
            settings.isDiscRate = c.getBool("IsDiscRate");
            settings.isExtraValue = c.getBool("IsExtraValue");
            settings.isExtraRate = c.getBool("IsExtraRate");
            settings.isFieldBonusQty = c.getBool("IsFieldBonusQty");
            settings.isShowVat = c.getBool("IsShowVAT");
            settings.isVat = c.getBool("IsVAT");
            settings.isVatRate = c.getBool("IsVATRate");
            settings.isReadOnlyVat = c.getBool("IsReadOnlyVAT");
            settings.isCalVat = c.getBool("IsCalVAT");
            settings.isCostCenterItems = c.getBool("IsCostCenterItems");
            settings.isFieldStore = c.getBool("IsFieldStore");
            settings.isModifyPost = c.getBool("IsModifyPost");
            settings.isUseDiscRatio = c.getBool("IsUseDiscRatio");
            settings.isUseTaxRatio = c.getBool("IsUseTaxRatio");
            settings.isUseExtraRatio = c.getBool("IsUseExtraRatio");
            settings.defExtra = c.getDouble("DefExtra");
            settings.defTax = c.getDouble("DefTax");
            settings.defDisc = c.getDouble("DefDisc");
            settings.isShowDiscTable = c.getBool("IsShowDiscTable");
            settings.isShowExtraTable = c.getBool("IsShowExtraTable");
            settings.isShowDisc = c.getBool("IsShowDisc");
            settings.isShowExtra = c.getBool("IsShowExtra");
            settings.isShowTax = c.getBool("IsShowTax");
            settings.isShowPayFirst = c.getBool("IsShowPayFirst");
            settings.isShowPayFirstBank = c.getBool("IsShowPayFirstBank");
            // Points prepayment is shown only when the pattern asks for it and points are enabled
            // globally.
            settings.isShowPayFirstPoints = c.getBool("IsShowPayFirstPoints") && AppSettings.pointsEnabled;
            settings.color1 = AppContext.toColor(c.getColor("Color1"));
            settings.color2 = AppContext.toColor(c.getColor("Color2"));
            // Bills that do not post to warehouses cannot assign warehouses automatically either.
            if (settings.isNotPostWarehouses)
                settings.isAutoWarehouses = false;
            // Without a discount account every discount field and table is disabled, whatever the
            // pattern says.
            if (settings.defDiscAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                settings.isDiscValue = false;
                settings.isDiscRate = false;
                settings.isShowDisc = false;
                settings.isShowDiscTable = false;
            }
            // The same rule applies to extras: no extra account means no extra fields.
            if (settings.defExtraAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                settings.isShowExtra = false;
                settings.isExtraValue = false;
                settings.isExtraRate = false;
                settings.isShowExtraTable = false;
            }
            // Each extra payment method needs both its own default account and its global switch;
            // for example, a bank account with bank disabled still gives useBank false.
            settings.useBank = !settings.defBankAccGuid.equals("00000000-0000-0000-0000-000000000000") && AppSettings.bankEnabled;
            settings.useCard = !settings.defCardAccGuid.equals("00000000-0000-0000-0000-000000000000") && AppSettings.cardEnabled;
            settings.useGift = !settings.defGiftAccGuid.equals("00000000-0000-0000-0000-000000000000") && AppSettings.giftEnabled;
            settings.usePaypal = !settings.defPaypalAccGuid.equals("00000000-0000-0000-0000-000000000000") && AppSettings.paypalEnabled;
            // Set once all columns are read; the checks after the finally block can still close
            // the screen.
            loaded = true;

        } finally {
            // The cursor is closed on every path, including the early return for a missing row.
            c.close();
        }

        // Number-register validation is kept only when the user can post entries.
        if (settings.isValidationNumberRegester && !canPostEntries())
            settings.isValidationNumberRegester = false;

        // In validation mode the register number is hidden, may repeat and is not mandatory.
        if (settings.isValidationNumberRegester) {
            settings.isShowNumberRegester = false;
            settings.isAllowRepeatNumberRegester = true;
            settings.isMandatoryNumberRegester = false;
        }

        int type = settings.billType;
        // For bill types 0 to 3, when branches are in use and forced, a pattern without a branch
        // shows a message and closes the screen.
        if (type == 0 || type == 1 || type == 2 || type == 3) {
            if (AppSettings.useBranches && AppSettings.forceBranch) {
                if (settings.branchGuid.equals("00000000-0000-0000-0000-000000000000")) {
                    this.showMesDialog(R.string.mes_please_make_sure_branch);
                    errorSettingClose();
                }
            }
        }

        // Runs before the auto-entry check below, so a pattern that never generates entries is not
        // rejected for lacking accounts.
        if (settings.isNotGenerateEntry)
            settings.isAutoEntry = false;
        if (!AppSettings.canDeleteFinal())
            settings.isDeleteFinal = false;
        // With fewer than two units defined, the unit column is hidden.
        if (AppSettings.getUnitsCount() < 2)
            settings.isUnity = false;

        this.titleText = settings.name;
        // Pattern type 2 locks the customer field and its label.
        if (settings.type == 2) {
            findViewById(R.id.textCustomers).setEnabled(false);
            findViewById(R.id.layoutCustomers).setEnabled(false);
            ((CustomersEdit) findViewById(R.id.editCustomers)).setReadOnly();
        }
        if (!settings.isCostCenter)
            findViewById(R.id.editCost).setVisibility(View.GONE);
        // Auto entry needs both the bill and cash default accounts; without either the screen
        // closes before startSetting, so no controls are set up.
        if (settings.isAutoEntry) {
            if (settings.defBillAccGuid.equals("00000000-0000-0000-0000-000000000000")
                    || settings.defCashAccGuid.equals("00000000-0000-0000-0000-000000000000")) {
                errorSettingClose();
                return;
            }
        }
        originalBillsButton = (ArbDbButton) findViewById(R.id.butOriginalBills);
        // Needs patternGuid and the finished settings, since the caption and the filter are built
        // from them.
        startSetting();

        boolean flag = true;
        // The customer is hidden only when cash customers are not shown and the pattern is type 1
        // with bill type 1 or 3; any other combination keeps it visible.
        if (!AppSettings.isShowCashCustomer()) {
            if ((settings.billType == 1 || settings.billType == 3) && settings.type == 1) {
                flag = false;
            }
        }
        if(!flag) super.isCustomerHidden = true;

        // Patterns that allow final deletion lock saving in the base class.
        super.lockSave = settings.isDeleteFinal;
        this.gravityLayoutView(R.id.layoutTitleMain);
        this.gravityLayoutView(R.id.layoutTitleMain2);
        this.gravityLayoutView(R.id.layoutTitleItems);
        if (settings.isShowPayFirst)
            findViewById(R.id.layoutFirstPaymentCash).setVisibility(View.VISIBLE);
        if (settings.isShowPayFirstBank)
            findViewById(R.id.layoutFirstPaymentBank).setVisibility(View.VISIBLE);
        if (settings.isShowPayFirstPoints)
            findViewById(R.id.layoutFirstPaymentPoints).setVisibility(View.VISIBLE);
        ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
        imageMenu.setImageResource(R.drawable.arb_db_menu);
        imageMenu.setOnClickListener(new BillsMenuClickListener());
        // Block access removes the save area entirely.
        if (super.accessMode == AccessMode.Block) {
            findViewById(R.id.layoutSave).setVisibility(View.GONE);
        }
        // Because && binds tighter than ||, details are hidden when the global option is set, when
        // the pattern is neither a menu nor an order pattern, or when appType is 10.
        if (AppSettings.hideBillDetails
                || !AppConfig.isMenuPattern(patternGuid) && !AppConfig.isOrderPattern(patternGuid)
                || AppConfig.appType == 10)
            findViewById(R.id.layout_bill_details_items).setVisibility(View.GONE);
    }

    @Override
    public final void startSetting() {
        super.pageTitle = "Bills";
        caption = AppContext.getBillCaption(settings.billType, patternGuid, settings.branchGuid);
        // For a pattern GUID ab'c the filter reads BillsPatternsGUID = 'ab''c' and excludes rows
        // with IsRecycleBin set.
        filterSql = " (BillsPatternsGUID = '" + quoteSqlText(patternGuid) + "') and (IsRecycleBin = 0) ";
        if (settings.isShowUserOnlyBills && !AppConfig.isAdmin)
            filterSql += " and (EditorGUID = '" + AppContext.userGuid + "') ";
        // Names are allowed only for app types 11 and 14.
        boolean allowName = AppConfig.appType == 11 || AppConfig.appType == 14;
        super.initPattern(patternGuid, true, allowName);
        super.startSetting();
    }

    /**
     * Doubles each single quote for an SQL literal, so O'Neil becomes O''Neil; null becomes an
     * empty string.
     */
    private static String quoteSqlText(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Both flags are reset before the base class runs its own creation.
        initializing = false;
        firstRun = true;
        super.onCreate(savedInstanceState);
        try {
            // The layout is chosen before loadBillPattern, which looks up views inside it.
            if (AppSettings.isLandscape)
                setContentView(R.layout.bills_landscape);
            else
                setContentView(R.layout.bills_portrait);
            loadBillPattern();
            initControls();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1077", e);
            errorSettingClose();
        }
    }

    public final class BillsMenuClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View arg0) {
            // Any exception while building or opening the menu is logged instead of crashing the
            // click.
            try {
                ItemMenu mn = new ItemMenu();
                // Bill types 1 and 3 are treated as sales in the menu.
                if (settings.billType == 1 || settings.billType == 3)
                    mn.isSalesType = true;
                // Warehouses are locked in force mode or when the pattern does not post to
                // warehouses.
                mn.isStoreLocked = forceMode || settings.isNotPostWarehouses;
                // An entry can be generated only when the pattern allows it, a source GUID is set
                // and no target GUID exists yet; for example, a bill that already has a target
                // cannot generate again.
                mn.canGenerateEntry = !(settings.isNotGenerateEntry
                        || sourceGuid.equals("00000000-0000-0000-0000-000000000000")
                        || !targetGuid.equals("00000000-0000-0000-0000-000000000000"));

                mn.open(Bills.this, arg0);
            } catch (Exception e) {
                ArbGlobal.addError("Acc955", e);
            }
        }
    }

}
