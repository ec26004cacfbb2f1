/*
 * Edits one row of the BillsPatterns table on an Android card screen. initLayout inflates the
 * layout and calls startSetting, which finds and prepares every widget and hands the table name,
 * relations and log text to the base activity. loadFromCursor copies a stored row into the
 * widgets, and bindParameters writes the widgets back into statement parameters in the column
 * order declared by registerFieldNames. validateAccounts checks that options which need certain
 * accounts have them before the base class validates. Two colour buttons keep integer colour
 * values in step with their backgrounds through setColor1 and setColor2.
 */
package acc.app.accapp;

import common.ParamBinder;
import common.AppConstants;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.BillTypeSpinner;
import acc.app.acclib.CostEdit;
import acc.app.acclib.GroupsEdit;
import acc.app.acclib.PaymentSpinner;
import acc.app.acclib.PriceCostSpinner;
import acc.app.acclib.PriceSpinner;
import acc.app.acclib.StoresEdit;
import acc.app.acclib.UnitySpinner;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AccessMode;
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
 * Card activity for bill patterns. Each widget field below mirrors one column: loadFromCursor
 * fills it from a row, and bindParameters reads it back into a statement.
 */
public class CardBillsPatterns extends BaseCardActivity{
        
    /**
     * Default account pickers. Each holds an account GUID for one Def*AccGUID column and is bound
     * through ParamBinder.bindAccountGuid when saving.
     */
    public AccountsEdit defBillAccEdit;
    public AccountsEdit defCashAccEdit;
    public AccountsEdit defBankAccEdit;
 	/**
 	 * The credit card, gift card and PayPal pickers read and write the DefCardAccGUID,
 	 * DefGiftAccGUID and DefPaypalAccGUID columns. Their rows are hidden in startSetting when
 	 * AppSettings turns the matching feature off.
 	 */
 	public AccountsEdit defCreditCardAccEdit;
 	public AccountsEdit defGiftCardAccEdit;
 	public AccountsEdit defPaypalAccEdit;
    public AccountsEdit defDiscAccEdit;
    public AccountsEdit defExtraAccEdit;
    public AccountsEdit defTaxAccEdit;
    public AccountsEdit defVatAccEdit;
    public AccountsEdit defBonusAccEdit;
    public AccountsEdit defBonusContraAccEdit;
    public AccountsEdit defCostAccEdit;
    public AccountsEdit defStoreAccEdit;

    
    /**
     * The store, group and cost pickers are bound with statement.bindGuid directly, without a
     * ParamBinder helper. printInfoEdit holds free text for the PrintInfo column.
     */
    public StoresEdit defStoreEdit;
    public GroupsEdit defGroupEdit;
    public ArbDBEditText printInfoEdit;
    
    /**
     * The selection-based widgets store their selected index as an int column. The three
     * ArbDBEditText fields at the end hold the DefExtra, DefDisc and DefTax doubles, which are
     * read with setPrice.
     */
    public PriceSpinner defPriceSpinner;
    public PriceCostSpinner defCostPriceSpinner;
    public UnitySpinner defUnitySpinner;
    public PriceSpinner defBonusPriceSpinner;
    public BillTypeSpinner billTypeSpinner;
    public PaymentSpinner payTypeSpinner;
    public CostEdit costEdit;
    public ArbDBEditText defExtraEdit;
    public ArbDBEditText defDiscEdit;
    public ArbDBEditText defTaxEdit;
    
    /**
     * Each checkbox maps to one Is* boolean column. loadFromCursor reads them and bindParameters
     * binds them in the same order as registerFieldNames lists them.
     */
    public CheckBox autoEntryCheck;
    public CheckBox notGenerateEntryCheck;
    public CheckBox affectCustPriceCheck;
    public CheckBox affectLastPriceCheck;
    public CheckBox affectCostPriceCheck;
    public CheckBox autoWarehousesCheck;
    public CheckBox notPostWarehousesCheck;
    public CheckBox perpetualInventoryCheck;
    public CheckBox costCenterCheck;
    public CheckBox forceCostCenterCheck;
    public CheckBox costBelongsItemsCheck;
    public CheckBox costBelongsCustomerCheck;
    public CheckBox costBelongsAccTotalCheck;
    public CheckBox costBelongsAccTotalContraCheck;
    public CheckBox showNumberRegesterCheck;
    public CheckBox mandatoryNumberRegesterCheck;
    public CheckBox allowRepeatNumberRegesterCheck;
    public CheckBox validationNumberRegesterCheck;
    public CheckBox unityCheck;
    public CheckBox priceCheck;
    public CheckBox vatCheck;
    public CheckBox vatRateCheck;
    public CheckBox calVatCheck;
    public CheckBox readOnlyVatCheck;
    public CheckBox fieldBonusQtyCheck;
    public CheckBox costCenterItemsCheck;
    public CheckBox fieldStoreCheck;
    public CheckBox deleteFinalCheck;
    public CheckBox extraValueCheck;
    public CheckBox extraRateCheck;
    public CheckBox discValueCheck;
    public CheckBox discRateCheck;
    public CheckBox useExtraRatioCheck;
    public CheckBox useTaxRatioCheck;
    public CheckBox useDiscRatioCheck;
    
    /**
     * Display and permission flags, also one Is* column each. showPayFirstCashCheck uses the
     * column IsShowPayFirst, which has no Cash suffix.
     */
    public CheckBox showDiscTableCheck;
    public CheckBox showExtraTableCheck;
    public CheckBox showDiscCheck;
    public CheckBox showTaxCheck;
    public CheckBox showVatCheck;
    public CheckBox showExtraCheck;
    /**
     * Reads and writes the IsShowPayFirst column, not an IsShowPayFirstCash column.
     */
    public CheckBox showPayFirstCashCheck;
    public CheckBox showPayFirstBankCheck;
    public CheckBox includeCustCashEntryCheck;
    public CheckBox allowModifiedDateCheck;
    public CheckBox allowModifiedTimeCheck;
    public CheckBox showUserOnlyBillsCheck;
    public CheckBox notesCheck;
    
    public Button color1Button;
    /**
     * The initializer is replaced in startSetting by setColor1(Color.WHITE), which stores
     * AppContext.toColorValue of that colour. This int is what bindParameters saves as Color1.
     */
    public int color1Value = 0xFFFFFF;
    public Button color2Button;
    /**
     * Replaced in startSetting by setColor2(Color.WHITE), just like color1Value. It is bound as
     * the final Color2 parameter.
     */
    public int color2Value= 0xFFFFFF;
    
    /**
     * Pattern kind taken from the "Type" intent extra. It is saved in the Type column on every
     * write and is never read back from the cursor.
     */
    public int billsType = 0;
    
    @Override
    public final void startSetting(){
        // The extra decides the title: 2 shows the standard bills title, and any other value keeps
        // the bills patterns title. The same number is written into logInfo and later bound as
        // Type.
        billsType = getExtrasInt("Type");
        String title = AppContext.getLangStr(R.string.bills_patterns);
        if(billsType == 2)
            title = AppContext.getLangStr(R.string.standard_bills);
        TextView titleTextView = (TextView) findViewById(R.id.textTitle);
        titleTextView.setText(title);
        tableName = "BillsPatterns";
        logInfo = "Type = " + billsType;
        // Registers table and column pairs with the base activity. TransferPatterns and
        // AssemblePatterns each contribute two columns, an in and an out pattern GUID.
        addRelation("Bills","BillsPatternsGUID");
        addRelation("TransferPatterns","PatternsOutGUID");
        addRelation("TransferPatterns","PatternsInGUID");
        addRelation("AssemblePatterns","PatternsInGUID");
        addRelation("AssemblePatterns","PatternsOutGUID");
        loadTableSettings("bills_patterns",false,false);
        
        // isReady is set before any widget is looked up. isLoaded is set only after every widget
        // field has been assigned.
        isReady = true;
        
        
        // Every picker follows the same steps: look up the view, attach its label TextView, then
        // call setup with this activity. The label is always assigned before setup runs.
        defBillAccEdit = (AccountsEdit) findViewById(R.id.editDefBillAcc);
        defBillAccEdit.labelView = (TextView) findViewById(R.id.textDefBillAcc);
        defBillAccEdit.setup(this);
        
        defCashAccEdit = (AccountsEdit) findViewById(R.id.editDefCashAcc);
        defCashAccEdit.labelView = (TextView) findViewById(R.id.textDefCashAcc);
        defCashAccEdit.setup(this);
        
        defBankAccEdit = (AccountsEdit) findViewById(R.id.editDefBankAcc);
        defBankAccEdit.labelView = (TextView) findViewById(R.id.textDefBankAcc);
        defBankAccEdit.setup(this);

        defCreditCardAccEdit = (AccountsEdit) findViewById(R.id.editDefCreditCardAcc);
        defCreditCardAccEdit.labelView = (TextView) findViewById(R.id.textDefCreditCardAcc);
        defCreditCardAccEdit.setup(this);

        defGiftCardAccEdit = (AccountsEdit) findViewById(R.id.editDefGiftCardAcc);
        defGiftCardAccEdit.labelView = (TextView) findViewById(R.id.textDefGiftCardAcc);
        defGiftCardAccEdit.setup(this);

        defPaypalAccEdit = (AccountsEdit) findViewById(R.id.editDefPaypalAcc);
        defPaypalAccEdit.labelView = (TextView) findViewById(R.id.textDefPaypalAcc);
        defPaypalAccEdit.setup(this);
        
        defDiscAccEdit = (AccountsEdit) findViewById(R.id.editDefDiscAcc);
        defDiscAccEdit.labelView = (TextView) findViewById(R.id.textDefDiscAcc);
        defDiscAccEdit.setup(this);
        
        defExtraAccEdit = (AccountsEdit) findViewById(R.id.editDefExtraAcc);
        defExtraAccEdit.labelView = (TextView) findViewById(R.id.textDefExtraAcc);
        defExtraAccEdit.setup(this);
        
        defTaxAccEdit = (AccountsEdit) findViewById(R.id.editDefTaxAcc);
        defTaxAccEdit.labelView = (TextView) findViewById(R.id.textDefTaxAcc);
        defTaxAccEdit.setup(this);
        
        defVatAccEdit = (AccountsEdit) findViewById(R.id.editDefVatAcc);
        defVatAccEdit.labelView = (TextView) findViewById(R.id.textDefVatAcc);
        defVatAccEdit.setup(this);
        
        // printInfoEdit has no label or setup call here. resetFields clears it and bindParameters
        // binds it as a string.
        printInfoEdit = (ArbDBEditText) findViewById(R.id.editPrintInfo);
        
        defBonusAccEdit = (AccountsEdit) findViewById(R.id.editDefBonusAcc);
        defBonusAccEdit.labelView = (TextView) findViewById(R.id.textDefBonusAcc);
        defBonusAccEdit.setup(this);
        
        defBonusContraAccEdit = (AccountsEdit) findViewById(R.id.editDefBonusContraAcc);
        defBonusContraAccEdit.labelView = (TextView) findViewById(R.id.textDefBonusContraAcc);
        defBonusContraAccEdit.setup(this);
        
        defCostAccEdit = (AccountsEdit) findViewById(R.id.editDefCostAcc);
        defCostAccEdit.labelView = (TextView) findViewById(R.id.textDefCostAcc);
        defCostAccEdit.setup(this);
        
        defStoreAccEdit = (AccountsEdit) findViewById(R.id.editDefStoreAcc);
        defStoreAccEdit.labelView = (TextView) findViewById(R.id.textDefStoreAcc);
        defStoreAccEdit.setup(this);
        
        defStoreEdit = (StoresEdit) findViewById(R.id.editDefStore);
        defStoreEdit.labelView = (TextView) findViewById(R.id.textDefStore);
        defStoreEdit.setup(this);
        
        defGroupEdit = (GroupsEdit) findViewById(R.id.editDefGroup);
        defGroupEdit.labelView = (TextView) findViewById(R.id.textDefGroup);
        // The group picker is the only one set up with an extra false argument.
        defGroupEdit.setup(this,false);

        billTypeSpinner = (BillTypeSpinner) findViewById(R.id.spinnerBillType);
        // Loading items is wrapped so that a failure is logged and startSetting goes on to prepare
        // the remaining widgets. The bill type index later also decides the IsInput value.
        try{
    	    billTypeSpinner.loadItems(this, null, AppConstants.billTypes);
        }catch(Exception ex){
            ArbGlobal.addError("Acc229", ex);
        }
        
        defPriceSpinner = (PriceSpinner) findViewById(R.id.spinnerDefPrice);
        defPriceSpinner.setup(this, false);
                
        defCostPriceSpinner = (PriceCostSpinner) findViewById(R.id.spinnerDefCostPrice);
        // Logged under the same Acc229 code as the bill type spinner, so the log entry alone does
        // not show which spinner failed.
        try{
    	    defCostPriceSpinner.loadItems(this, null, AppConstants.costPriceTypes);
        }catch(Exception ex){
            ArbGlobal.addError("Acc229", ex);
        }
        
        defUnitySpinner = (UnitySpinner) findViewById(R.id.spinnerDefUnit);
        defUnitySpinner.setup(this);
        
        defBonusPriceSpinner = (PriceSpinner) findViewById(R.id.spinnerDefBonusPrice);
        defBonusPriceSpinner.setup(this, false);
        
        payTypeSpinner = (PaymentSpinner) findViewById(R.id.spinnerPayType);
        // The payment spinner gets the same AppSettings flags that later hide the credit card,
        // gift card and PayPal account rows. This keeps the spinner and the account rows
        // consistent.
        payTypeSpinner.setup(this,
        		AppSettings.isPayEnabled, 
        		AppSettings.isCreditCardEnabled, 
        		AppSettings.isGiftCardEnabled, 
        		AppSettings.isPaypalEnabled);

        costEdit = (CostEdit) findViewById(R.id.editCost);
        costEdit.setup(this);
       
        defExtraEdit = (ArbDBEditText) findViewById(R.id.editDefExtra);
        defDiscEdit = (ArbDBEditText) findViewById(R.id.editDefDisc);
        defTaxEdit = (ArbDBEditText) findViewById(R.id.editDefTax);

        autoEntryCheck = (CheckBox) findViewById(R.id.checkAutoEntry);
        notGenerateEntryCheck = (CheckBox) findViewById(R.id.checkNotGenerateEntry);
        affectCustPriceCheck = (CheckBox) findViewById(R.id.checkAffectCustPrice);
        affectLastPriceCheck = (CheckBox) findViewById(R.id.checkAffectLastPrice);
        affectCostPriceCheck = (CheckBox) findViewById(R.id.checkAffectCostPrice);
        autoWarehousesCheck = (CheckBox) findViewById(R.id.checkAutoWarehouses);
        notPostWarehousesCheck = (CheckBox) findViewById(R.id.checkNotPostWarehouses);
        perpetualInventoryCheck = (CheckBox) findViewById(R.id.checkPerpetualInventory);
        costCenterCheck = (CheckBox) findViewById(R.id.checkCostCenter);
        forceCostCenterCheck = (CheckBox) findViewById(R.id.checkForceCostCenter);
        costBelongsItemsCheck = (CheckBox) findViewById(R.id.checkCostBelongsItems);
        costBelongsCustomerCheck = (CheckBox) findViewById(R.id.checkCostBelongsCustomer);
        costBelongsAccTotalCheck = (CheckBox) findViewById(R.id.checkCostBelongsAccTotal);
        costBelongsAccTotalContraCheck = (CheckBox) findViewById(R.id.checkCostBelongsAccTotalContra);
        showNumberRegesterCheck = (CheckBox) findViewById(R.id.checkShowNumberRegester);
        mandatoryNumberRegesterCheck = (CheckBox) findViewById(R.id.checkMandatoryNumberRegester);
        allowRepeatNumberRegesterCheck = (CheckBox) findViewById(R.id.checkAllowRepeatNumberRegester);
        validationNumberRegesterCheck = (CheckBox) findViewById(R.id.checkValidationNumberRegester);
        unityCheck = (CheckBox) findViewById(R.id.checkUnity);
        priceCheck = (CheckBox) findViewById(R.id.checkPrice);
        vatCheck = (CheckBox) findViewById(R.id.checkVAT);
        vatRateCheck = (CheckBox) findViewById(R.id.checkVATRate);
        calVatCheck = (CheckBox) findViewById(R.id.checkCalVAT);
        readOnlyVatCheck = (CheckBox) findViewById(R.id.checkReadOnlyVAT);
        fieldBonusQtyCheck = (CheckBox) findViewById(R.id.checkFieldBonusQty);
        costCenterItemsCheck = (CheckBox) findViewById(R.id.checkCostCenterItems);
        fieldStoreCheck = (CheckBox) findViewById(R.id.checkFieldStore);
        deleteFinalCheck = (CheckBox) findViewById(R.id.checkDeleteFinal);
        extraValueCheck = (CheckBox) findViewById(R.id.checkExtraValue);
        extraRateCheck = (CheckBox) findViewById(R.id.checkExtraRate);
        discValueCheck = (CheckBox) findViewById(R.id.checkDiscValue);
        discRateCheck = (CheckBox) findViewById(R.id.checkDiscRate);
        useExtraRatioCheck = (CheckBox) findViewById(R.id.checkUseExtraRatio);
        useTaxRatioCheck = (CheckBox) findViewById(R.id.checkUseTaxRatio);
        useDiscRatioCheck = (CheckBox) findViewById(R.id.checkUseDiscRatio);
        
        showDiscTableCheck = (CheckBox) findViewById(R.id.checkShowDiscTable);
        showExtraTableCheck = (CheckBox) findViewById(R.id.checkShowExtraTable);
        showDiscCheck = (CheckBox) findViewById(R.id.checkShowDisc);
        showTaxCheck = (CheckBox) findViewById(R.id.checkShowTax);
        showVatCheck = (CheckBox) findViewById(R.id.checkShowVAT);
        showExtraCheck = (CheckBox) findViewById(R.id.checkShowExtra);
        showPayFirstCashCheck = (CheckBox) findViewById(R.id.checkShowPayFirstCash);
        showPayFirstBankCheck = (CheckBox) findViewById(R.id.checkShowPayFirstBank);
        includeCustCashEntryCheck = (CheckBox) findViewById(R.id.checkIncludeCustCashEntry);
        allowModifiedDateCheck = (CheckBox) findViewById(R.id.checkAllowModifiedDate);
        allowModifiedTimeCheck = (CheckBox) findViewById(R.id.checkAllowModifiedTime);
        showUserOnlyBillsCheck = (CheckBox) findViewById(R.id.checkShowUserOnlyBills);
        
        color1Button = (Button) findViewById(R.id.buttontColor1);
        color1Button.setOnClickListener(new ColorButton1Listener());
        // The first setColor1 call runs here, after color1Button has been assigned. setColor1 also
        // sets the button background, so it cannot run before the button exists.
        setColor1(Color.WHITE);
        
        color2Button = (Button) findViewById(R.id.buttontColor2);
        color2Button.setOnClickListener(new ColorButton2Listener());
        setColor2(Color.WHITE);

        notesCheck = (CheckBox) findViewById(R.id.checkNotes);
        
        // Marks the widgets as fully assigned. The permission and feature adjustments below, and
        // super.startSetting, run after this point.
        isLoaded = true;
        
        // Disabling only stops the user from toggling the box. loadFromCursor still sets its
        // checked state from the row, and bindParameters still saves it.
        if(!AppSettings.canDeleteFinal())
            deleteFinalCheck.setEnabled(false);
        if(!AppSettings.isCreditCardEnabled)
        	findViewById(R.id.layoutDefCreditCardAcc).setVisibility(View.GONE);
        if(!AppSettings.isGiftCardEnabled)
        	findViewById(R.id.layoutDefGiftCardAcc).setVisibility(View.GONE);
        if(!AppSettings.isPaypalEnabled)
        	findViewById(R.id.layoutDefPaypalAcc).setVisibility(View.GONE);
        // The base setup runs only after every widget, relation and table setting above is in
        // place. The header centring comes after it.
        super.startSetting();

        // Center the section headers
        ((TextView) findViewById(R.id.textTableFields)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textBillingProperties)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textCostCenterFields)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textTotalsFields)).setGravity(Gravity.CENTER);
        ((TextView) findViewById(R.id.textValidityOptions)).setGravity(Gravity.CENTER);

    }
    
    /**
     * Resets the card for a new or cleared record. The base reset runs first, then print info,
     * both colours and the payment index 1 are set here. Any exception is logged as Acc172 and not
     * rethrown, so a failure here leaves the card partly reset.
     */
    @Override
    public final void resetFields(boolean forAdd){
        super.resetFields(true);
        try{
            printInfoEdit.clear();
            setColor1(Color.WHITE);
            setColor2(Color.WHITE);
            payTypeSpinner.setIndex(1);
        }catch(Exception ex){
            ArbGlobal.addError("Acc172", ex);
        }
    }
    
    @Override
    public final void loadFromCursor(ArbDbCursor cursor) throws Exception{
        defBillAccEdit.setGUID(cursor.getGuid("DefBillAccGUID"));
        defCashAccEdit.setGUID(cursor.getGuid("DefCashAccGUID"));
        defBankAccEdit.setGUID(cursor.getGuid("DefBankAccGUID"));
        // The credit card and gift card pickers map to the shorter column names DefCardAccGUID and
        // DefGiftAccGUID.
        defCreditCardAccEdit.setGUID(cursor.getGuid("DefCardAccGUID"));
        defGiftCardAccEdit.setGUID(cursor.getGuid("DefGiftAccGUID"));
        defPaypalAccEdit.setGUID(cursor.getGuid("DefPaypalAccGUID"));
        defDiscAccEdit.setGUID(cursor.getGuid("DefDiscAccGUID"));
        defExtraAccEdit.setGUID(cursor.getGuid("DefExtraAccGUID"));
        defTaxAccEdit.setGUID(cursor.getGuid("DefTaxAccGUID"));
        defVatAccEdit.setGUID(cursor.getGuid("DefVatAccGUID"));
        defBonusAccEdit.setGUID(cursor.getGuid("DefBonusAccGUID"));
        defBonusContraAccEdit.setGUID(cursor.getGuid("DefBonusContraAccGUID"));
        defCostAccEdit.setGUID(cursor.getGuid("DefCostAccGUID"));
        defStoreAccEdit.setGUID(cursor.getGuid("DefStoreAccGUID"));
        defStoreEdit.setGUID(cursor.getGuid("DefStoreGUID"));
        defGroupEdit.setGUID(cursor.getGuid("DefGroupGUID"));
        costEdit.setGUID(cursor.getGuid("CostGUID"));
        // The DefTax, DefDisc and DefExtra doubles go in through setPrice, matching the
        // ParamBinder.bindPrice calls used when saving.
        defTaxEdit.setPrice(cursor.getDouble("DefTax"));
        defDiscEdit.setPrice(cursor.getDouble("DefDisc"));
        defExtraEdit.setPrice(cursor.getDouble("DefExtra"));
        printInfoEdit.setStr(cursor.getStr("PrintInfo"));
        int billType = cursor.getInt("BillType");
        // The stored int is used directly as the spinner position, so stored values must stay in
        // step with the order of AppConstants.billTypes.
        billTypeSpinner.setSelection(billType);
        defPriceSpinner.setSelection(cursor.getInt("DefPrice"));
        defCostPriceSpinner.setSelection(cursor.getInt("DefCostPrice"));
        defUnitySpinner.setSelection(cursor.getInt("DefUnit"));
        defBonusPriceSpinner.setSelection(cursor.getInt("DefBonusPrice"));
        autoEntryCheck.setChecked(cursor.getBool("IsAutoEntry"));
        notGenerateEntryCheck.setChecked(cursor.getBool("IsNotGenerateEntry"));
        affectCustPriceCheck.setChecked(cursor.getBool("IsAffectCustPrice"));
        affectLastPriceCheck.setChecked(cursor.getBool("IsAffectLastPrice"));
        affectCostPriceCheck.setChecked(cursor.getBool("IsAffectCostPrice"));
        autoWarehousesCheck.setChecked(cursor.getBool("IsAutoWarehouses"));
        notPostWarehousesCheck.setChecked(cursor.getBool("IsNotPostWarehouses"));
        perpetualInventoryCheck.setChecked(cursor.getBool("IsPerpetualInventory"));
        costCenterCheck.setChecked(cursor.getBool("IsCostCenter"));
        forceCostCenterCheck.setChecked(cursor.getBool("IsForceCostCenter"));
        costBelongsItemsCheck.setChecked(cursor.getBool("IsCostBelongsItems"));
        costBelongsCustomerCheck.setChecked(cursor.getBool("IsCostBelongsCustomer"));
        costBelongsAccTotalCheck.setChecked(cursor.getBool("IsCostBelongsAccTotal"));
        costBelongsAccTotalContraCheck.setChecked(cursor.getBool("IsCostBelongsAccTotalContra"));
        showNumberRegesterCheck.setChecked(cursor.getBool("IsShowNumberRegester"));
        mandatoryNumberRegesterCheck.setChecked(cursor.getBool("IsMandatoryNumberRegester"));
        allowRepeatNumberRegesterCheck.setChecked(cursor.getBool("IsAllowRepeatNumberRegester"));
        validationNumberRegesterCheck.setChecked(cursor.getBool("IsValidationNumberRegester"));
        unityCheck.setChecked(cursor.getBool("IsUnity"));
        priceCheck.setChecked(cursor.getBool("IsPrice"));
        vatCheck.setChecked(cursor.getBool("IsVAT"));
        vatRateCheck.setChecked(cursor.getBool("IsVATRate"));
        calVatCheck.setChecked(cursor.getBool("IsCalVAT"));
        readOnlyVatCheck.setChecked(cursor.getBool("IsReadOnlyVAT"));
        fieldBonusQtyCheck.setChecked(cursor.getBool("IsFieldBonusQty"));
        costCenterItemsCheck.setChecked(cursor.getBool("IsCostCenterItems"));
        fieldStoreCheck.setChecked(cursor.getBool("IsFieldStore"));
        deleteFinalCheck.setChecked(cursor.getBool("IsDeleteFinal"));
        extraValueCheck.setChecked(cursor.getBool("IsExtraValue"));
        extraRateCheck.setChecked(cursor.getBool("IsExtraRate"));
        discValueCheck.setChecked(cursor.getBool("IsDiscValue"));
        discRateCheck.setChecked(cursor.getBool("IsDiscRate"));
        useExtraRatioCheck.setChecked(cursor.getBool("IsUseExtraRatio"));
        useTaxRatioCheck.setChecked(cursor.getBool("IsUseTaxRatio"));
        useDiscRatioCheck.setChecked(cursor.getBool("IsUseDiscRatio"));
        
        showDiscTableCheck.setChecked(cursor.getBool("IsShowDiscTable"));
        showExtraTableCheck.setChecked(cursor.getBool("IsShowExtraTable"));
        showDiscCheck.setChecked(cursor.getBool("IsShowDisc"));
        showTaxCheck.setChecked(cursor.getBool("IsShowTax"));
        showVatCheck.setChecked(cursor.getBool("IsShowVAT"));
        showExtraCheck.setChecked(cursor.getBool("IsShowExtra"));
        showPayFirstCashCheck.setChecked(cursor.getBool("IsShowPayFirst"));
        showPayFirstBankCheck.setChecked(cursor.getBool("IsShowPayFirstBank"));
        includeCustCashEntryCheck.setChecked(cursor.getBool("IsIncludeCustCashEntry"));
        allowModifiedDateCheck.setChecked(cursor.getBool("IsAllowModifiedDate"));
        allowModifiedTimeCheck.setChecked(cursor.getBool("IsAllowModifiedTime"));
        showUserOnlyBillsCheck.setChecked(cursor.getBool("IsShowUserOnlyBills"));
        
        notesCheck.setChecked(cursor.getBool("IsNotes"));

        // The payment type is set with setIndex rather than setSelection, matching resetFields and
        // the getIndex call in bindParameters.
        payTypeSpinner.setIndex(cursor.getInt("DefPayType"));
        
        // Colours pass through setColor1 and setColor2, so the stored ints are recomputed with
        // AppContext.toColorValue and the buttons are repainted.
        setColor1(cursor.getColor("Color1"));
        setColor2(cursor.getColor("Color2"));
    }
    
    @Override
    public final void initLayout(){
        setContentView(R.layout.card_billspatterns);
        startSetting();
    }
    
    @Override
    public final void registerFieldNames(){
        registerField("DefBillAccGUID");
        registerField("DefCashAccGUID");
        registerField("DefBankAccGUID");
        registerField("DefCardAccGUID");
        registerField("DefGiftAccGUID");
        registerField("DefPaypalAccGUID");
        registerField("DefDiscAccGUID");
        registerField("DefExtraAccGUID");
        registerField("DefTaxAccGUID");
        registerField("DefVatAccGUID");
        registerField("DefBonusAccGUID");
        registerField("DefBonusContraAccGUID");
        registerField("DefCostAccGUID");
        registerField("DefStoreAccGUID");
        registerField("DefStoreGUID");
        registerField("DefGroupGUID");
        registerField("CostGUID");
        registerField("DefTax");
        registerField("DefDisc");
        registerField("DefExtra");
        registerField("PrintInfo");
        registerField("BillType");
        registerField("DefPrice");
        registerField("DefCostPrice");
        registerField("DefUnit");
        registerField("DefBonusPrice");
        registerField("IsAutoEntry");
        registerField("IsNotGenerateEntry");
        registerField("IsAffectCustPrice");
        registerField("IsAffectLastPrice");
        registerField("IsAffectCostPrice");
        registerField("IsAutoWarehouses");
        registerField("IsNotPostWarehouses");
        registerField("IsPerpetualInventory");
        registerField("IsCostCenter");
        registerField("IsForceCostCenter");
        registerField("IsCostBelongsItems");
        registerField("IsCostBelongsCustomer");
        registerField("IsCostBelongsAccTotal");
        registerField("IsCostBelongsAccTotalContra");
        registerField("IsShowNumberRegester");
        registerField("IsMandatoryNumberRegester");
        registerField("IsAllowRepeatNumberRegester");
        registerField("IsValidationNumberRegester");
        registerField("IsUnity");
        registerField("IsPrice");
        registerField("IsVAT");
        registerField("IsVATRate");
        registerField("IsCalVAT");
        registerField("IsReadOnlyVAT");
        registerField("IsFieldBonusQty");
        registerField("IsCostCenterItems");
        registerField("IsFieldStore");
        registerField("IsDeleteFinal");
        registerField("IsExtraValue");
        registerField("IsExtraRate");
        registerField("IsDiscValue");
        registerField("IsDiscRate");
        registerField("IsUseExtraRatio");
        registerField("IsUseTaxRatio");
        registerField("IsUseDiscRatio");
        
        registerField("IsShowDiscTable");
        registerField("IsShowExtraTable");
        registerField("IsShowDisc");
        registerField("IsShowTax");
        registerField("IsShowVAT");
        registerField("IsShowExtra");
        registerField("IsShowPayFirst");
        registerField("IsShowPayFirstBank");
        registerField("IsIncludeCustCashEntry");
        registerField("IsAllowModifiedDate");
        registerField("IsAllowModifiedTime");
        registerField("IsShowUserOnlyBills");
        
        registerField("IsNotes");
        // IsInput and Type have no widget of their own. bindParameters computes IsInput from the
        // bill type index and fills Type from billsType.
        registerField("IsInput");
        registerField("Type");
        registerField("DefPayType");
        registerField("Color1");
        registerField("Color2");
    }
    
    @Override
    public final int bindParameters(ArbDbStatement statement, int count) throws SQLException{
        // count is the last index bound so far
        count++;
        // Account GUIDs go through ParamBinder.bindAccountGuid, while the store, group and cost
        // GUIDs below are bound directly with count++.
        count = ParamBinder.bindAccountGuid(defBillAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defCashAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defBankAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defCreditCardAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defGiftCardAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defPaypalAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defDiscAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defExtraAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defTaxAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defVatAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defBonusAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defBonusContraAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defCostAccEdit, statement, count, count, 1);
        count = ParamBinder.bindAccountGuid(defStoreAccEdit, statement, count, count, 1);
        statement.bindGuid(count++, defStoreEdit.getGUID());
        statement.bindGuid(count++, defGroupEdit.getGUID());
        statement.bindGuid(count++, costEdit.getGUID());
        
        // Tax, discount and extra are bound in that order, which is also their order in
        // registerFieldNames and not the order in which startSetting looks them up.
        count = ParamBinder.bindPrice(defTaxEdit, statement, count, count, 1);
        count = ParamBinder.bindPrice(defDiscEdit, statement, count, count, 1);
        count = ParamBinder.bindPrice(defExtraEdit, statement, count, count, 1);
        
        count = ParamBinder.bindStr(printInfoEdit, statement, count, count, 1);
        // Spinner positions are bound as ints. Each uses the post-increment, so count points to
        // the next free index afterwards.
        statement.bindInt(count++, billTypeSpinner.getIndex());
        statement.bindInt(count++, defPriceSpinner.getIndex());
        statement.bindInt(count++, defCostPriceSpinner.getIndex());
        statement.bindInt(count++, defUnitySpinner.getIndex());
        statement.bindInt(count++, defBonusPriceSpinner.getIndex());
        count = ParamBinder.bindCheck(autoEntryCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(notGenerateEntryCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(affectCustPriceCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(affectLastPriceCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(affectCostPriceCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(autoWarehousesCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(notPostWarehousesCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(perpetualInventoryCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(costCenterCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(forceCostCenterCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(costBelongsItemsCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(costBelongsCustomerCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(costBelongsAccTotalCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(costBelongsAccTotalContraCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showNumberRegesterCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(mandatoryNumberRegesterCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(allowRepeatNumberRegesterCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(validationNumberRegesterCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(unityCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(priceCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(vatCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(vatRateCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(calVatCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(readOnlyVatCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(fieldBonusQtyCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(costCenterItemsCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(fieldStoreCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(deleteFinalCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(extraValueCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(extraRateCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(discValueCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(discRateCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(useExtraRatioCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(useTaxRatioCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(useDiscRatioCheck, statement, count, count, 1);
        
        count = ParamBinder.bindCheck(showDiscTableCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showExtraTableCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showDiscCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showTaxCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showVatCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showExtraCheck, statement, count, count, 1);
        // The cash pay-first box fills the IsShowPayFirst slot, and the bank box fills
        // IsShowPayFirstBank next to it.
        count = ParamBinder.bindCheck(showPayFirstCashCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showPayFirstBankCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(includeCustCashEntryCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(allowModifiedDateCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(allowModifiedTimeCheck, statement, count, count, 1);
        count = ParamBinder.bindCheck(showUserOnlyBillsCheck, statement, count, count, 1);
        
        count = ParamBinder.bindCheck(notesCheck, statement, count, count, 1);
        // IsInput is 1 only for bill type indexes 0, 3 and 4. For example, index 3 binds 1, while
        // index 1 or 2 binds 0.
        int x = billTypeSpinner.getIndex();
        statement.bindInt(count++, (x == 0 || x == 3 || x == 4 ? 1 : 0));//isInput
        
        statement.bindInt(count++, billsType);
        statement.bindInt(count++, payTypeSpinner.getIndex());
        
        statement.bindInt(count++, color1Value);
        // The last bind does not increment. The returned count is therefore the index of the last
        // parameter bound, the same meaning the incoming count has.
        statement.bindInt(count, color2Value);

        return count;
    }
    
    //Colors Methods:
    public final class ColorButton1Listener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try{
                // The picker is skipped only when both the access mode and the secondary mode are
                // Block. If either mode allows access, the dialog opens.
                if (getAccessMode() == AccessMode.Block && getSecondaryMode() == AccessMode.Block)
                    return;
                
                Dialog dialog = new ArbColorPickerDialog(CardBillsPatterns.this, color1Value, new ArbColorPickerDialog.OnColorSelectedListener(){
                    @Override
                    public final void colorSelected(Integer color) {
                        // setColor1 both converts and stores the value and repaints the button, so
                        // the saved value and the visible colour change together.
                        setColor1(color);
                    }
                });
                
                dialog.setTitle(getLang(R.string.pick_color));
                dialog.show();
            }catch(Exception ex){
                // Failures to build or show the dialog are logged and not rethrown, so the click
                // has no other effect.
                ArbGlobal.addError("Acc1104", ex);
            }
        }
    }
    
    /**
     * Same flow as ColorButton1Listener, but for color2Value and setColor2, with errors logged
     * under Acc1103.
     */
    public final class ColorButton2Listener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try{
                if (getAccessMode() == AccessMode.Block && getSecondaryMode() == AccessMode.Block)
                    return;
                
                Dialog dialog = new ArbColorPickerDialog(CardBillsPatterns.this, color2Value, new ArbColorPickerDialog.OnColorSelectedListener(){
                    @Override
                    public final void colorSelected(Integer color) {
                        setColor2(color);
                    }
                });
                
                dialog.setTitle(getLang(R.string.pick_color));
                dialog.show();
            }catch(Exception ex){
                ArbGlobal.addError("Acc1103", ex);
            }
        }
    }
    
    /**
     * Stores the converted colour for saving and paints the button with a separately derived
     * background colour. If toColorValue throws, color1Value is unchanged. If only the background
     * call fails, the new value is kept but the button shows the old colour.
     */
    public final void setColor1(int color){
        try{
            this.color1Value = AppContext.toColorValue(color);
            color1Button.setBackgroundColor(AppContext.toBackgroundColor(color));
        }catch(Exception ex){
            ArbGlobal.addError("Acc1105", ex);
        }
    }
    
    /**
     * Same as setColor1, but for color2Value and color2Button, with errors logged under Acc1106.
     */
    public final void setColor2(int color){
        try{
            this.color2Value = AppContext.toColorValue(color);
            color2Button.setBackgroundColor(AppContext.toBackgroundColor(color));
        }catch(Exception ex){
            ArbGlobal.addError("Acc1106", ex);
        }
    }
    
    @Override
    public final boolean validateAccounts(){
        try{
            // This runs before any check and stays in effect even if validation then fails, so
            // checking not-post-warehouses always clears auto-warehouses.
            if(notPostWarehousesCheck.isChecked()){
                autoWarehousesCheck.setChecked(false);
            }
            
            if(autoEntryCheck.isChecked()){
                if(defBillAccEdit.isEmpty()){
                    showMes(R.string.meg_check_materials_account);
                    return false;
                }
                if(defCashAccEdit.isEmpty()){
                    showMes(R.string.meg_check_cash_account);
                    return false;
                }
            }
            // Any bonus price index other than 0 needs both bonus accounts. The bonus account is
            // checked before its contra account.
            if(defBonusPriceSpinner.getIndex() != 0){
                if(defBonusAccEdit.isEmpty()){
                    showMes(R.string.meg_please_sure_gifts_account);
                    return false;
                }else if(defBonusContraAccEdit.isEmpty()){
                    showMes(R.string.meg_please_make_gifts_account);
                    return false;
                }
            }

            // Perpetual inventory needs the cost account first, then the store account.
            if(perpetualInventoryCheck.isChecked()){
                if(defCostAccEdit.isEmpty()){
                    showMes(R.string.meg_please_sure_cost_account);
                    return false;
                }else if(defStoreAccEdit.isEmpty()){
                    showMes(R.string.meg_please_sure_store_account);
                    return false;
                }
            }
            // If any one of the three VAT boxes is checked, defTaxAccEdit must be filled.
            // defVatAccEdit is not examined by this check.
            if(calVatCheck.isChecked() || vatCheck.isChecked() || vatRateCheck.isChecked()){
                if(defTaxAccEdit.isEmpty()){
                    showMes(R.string.meg_please_sure_tax_account);
                    return false;
                }
            }
            return super.validateAccounts();
        }catch(Exception ex){
            ArbGlobal.addError("Acc1102", ex);
            return false;
        }
    }
}
