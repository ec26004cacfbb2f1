/*
 * A settings screen that binds about fifty checkboxes and edit fields and copies values between
 * them and stored settings. onCreate first sets the layout and binds every widget. It then calls
 * initControls, which attaches the barcode watcher and hides or disables controls according to
 * AppConfig.appType and AppConfig.fullVersion. Next it calls loadFromSettings, which fills each
 * widget from an AppSettings static or from a matching ...Value field. saveToSettings copies the
 * same values back and clamps showUnityCount to 1..5. Edits to any of the seven barcode fields
 * rerun updateBarcodePreview through the one shared RecalcWatcher, and the updatingBarcode flag
 * guards that method against re-entry.
 */
package acc.app.accapp;

import common.AppConfig;
import common.AppContext;

import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.BarcodeResult;
import acc.db.arbdatabase.TitleListeners;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingDefault extends BaseActivity
{
/**
 * One instance listens on all seven barcode fields, and only afterTextChanged does any work. Any
 * exception from the preview is caught and logged under a fixed code, so a half-typed value cannot
 * escape the text-change callback.
 */
private class RecalcWatcher implements TextWatcher
    {

        @Override
        public void afterTextChanged(Editable editable)
        {
            try
            {
            	// This runs after the Editable already holds the new content, so the getStr and
            	// getInt calls inside the preview see the value just typed.
            	updateBarcodePreview();
            }
            catch (Exception ex)
            {
                ArbGlobal.addError("Acc655", ex);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

    }
	/**
	 * The code-length field is compared against this value, and a result of zero makes the preview
	 * skip splitting.
	 */
	public static final int ZERO = 0;
	// Guards against re-entry while the barcode preview is being updated
	public boolean updatingBarcode=false;
	/**
	 * These checkboxes stay null until onCreate binds them, so initControls, loadFromSettings and
	 * saveToSettings only work after binding. Most of them mirror a static in AppSettings.
	 * showTotalNet, offersDiscountBill, accountSaveBill, saveLocation, changePriceTotalAcc,
	 * changeFactMaterials, showAdditionalBill, showAdditionalBond, allowCustomerNameRepeat and
	 * matWorthlessWarning pair instead with a same-named ...Value field.
	 */
	public CheckBox bigScreenSearch,offersDiscountBill, accountSaveBill,
	showArrowsMoveRecords, iconDelete ,fileManagerOut ,autoSizeImage
	, showAdditionalBill,showAdditionalBond,allowNamesRepeat
	,allowPhoneRepeat, allowCustomerNameRepeat,userStatus,usePartialTranslations, saveLocation,changePriceTotalAcc,changeFactMaterials;
	
	public CheckBox useLatinName,formatNumSystem,thousandsCommas, showCodeSearch,showLatinName,showCodeCard,showCodeCustomer,newAfterModified,showProcesses,usePriceDistribution,showIcon,showBalanceMainAccount,showTotalNet;
	public CheckBox accNatureWarning,speedQtyMaterialsSearch, accBalancesWarning, matWarehouseAuto,matWarehouseWarning,matMinimumWarning
			,matMaximumWarning ,matOrderWarning ,matWorthlessWarning,matWarehouseHideAll,matWarehouseHideAccount,matWarehouseHidePos, defReportToday, showUnitySearch, sortSearchName;
	public CheckBox newAfterAdd, newAfterPrint;
	/**
	 * The seven barcode fields (example, begin, code, qty, price, property size, property color)
	 * carry recalcWatcher. Numeric fields go through setInt and getInt, and limitAmountAlert goes
	 * through setPrice and getDouble.
	 */
	public ArbDBEditText boxMax,barcodeExample,barcodeBegin,barcodeCode,barcodePrice,barcodePropertySize,barcodePropertyColor, decimalNumberPrice,decimalNumberQty,limitAmountAlert;
	public ArbDBEditText countCodeAccounts,countCodeMaterials, barcodeQty, showUnityCount, showMaxSearch, qtyDefault, phoneLengthDefault;
	/**
	 * It is final so the very same watcher object is added to every barcode field in initControls.
	 */
	public final RecalcWatcher recalcWatcher = new RecalcWatcher();
	
/**
 * Each line here has a mirror line in saveToSettings, so a new setting must be added to both, and
 * to the binding in onCreate. No try block is used here, so an exception reaches onCreate's catch,
 * which logs it and calls errorSettingClose.
 */
public final void loadFromSettings() 
{
	useLatinName.setChecked(AppSettings.useLatinName);
	formatNumSystem.setChecked(AppSettings.formatNumSystem);
	thousandsCommas.setChecked(AppSettings.thousandsCommas);
	showCodeSearch.setChecked(AppSettings.showCodeSearch);
	showIcon.setChecked(AppSettings.showIcon);
	showBalanceMainAccount.setChecked(AppSettings.showBalanceMainAccount);
	showTotalNet.setChecked(showTotalNetValue);
	bigScreenSearch.setChecked(AppSettings.bigScreenSearch);
	offersDiscountBill.setChecked(offersDiscountBillValue);
	accountSaveBill.setChecked(accountSaveBillValue);
	showArrowsMoveRecords.setChecked(AppSettings.showArrowsMoveRecords);
	iconDelete.setChecked(AppSettings.iconDelete);
	fileManagerOut.setChecked(AppSettings.fileManagerOut);
	newAfterAdd.setChecked(AppSettings.newAfterAdd);
	newAfterModified.setChecked(AppSettings.newAfterModified);
	newAfterPrint.setChecked(AppSettings.newAfterPrint);
	showProcesses.setChecked(AppSettings.showProcesses);
	usePriceDistribution.setChecked(AppSettings.usePriceDistribution);
	userStatus.setChecked(AppSettings.userStatus);
	usePartialTranslations.setChecked(AppSettings.usePartialTranslations);
	saveLocation.setChecked(saveLocationValue);
	changePriceTotalAcc.setChecked(changePriceTotalAccValue);
	changeFactMaterials.setChecked(changeFactMaterialsValue);
	autoSizeImage.setChecked(AppSettings.autoSizeImage);
	showAdditionalBill.setChecked(showAdditionalBillValue);
	showAdditionalBond.setChecked(showAdditionalBondValue);
	allowNamesRepeat.setChecked(AppSettings.allowNamesRepeat);
	allowPhoneRepeat.setChecked(AppSettings.allowPhoneRepeat);
	allowCustomerNameRepeat.setChecked(allowCustomerNameRepeatValue);
	speedQtyMaterialsSearch.setChecked(AppSettings.speedQtyMaterialsSearch);
	matWarehouseAuto.setChecked(AppSettings.matWarehouseAuto);
	accNatureWarning.setChecked(AppSettings.accNatureWarning);
	accBalancesWarning.setChecked(AppSettings.accBalancesWarning);
	matWarehouseHideAll.setChecked(AppSettings.matWarehouseHideAll);
	matWarehouseHideAccount.setChecked(AppSettings.matWarehouseHideAccount);
	matWarehouseHidePos.setChecked(AppSettings.matWarehouseHidePos);
	defReportToday.setChecked(AppSettings.defReportToday);
	showUnitySearch.setChecked(AppSettings.showUnitySearch);
	sortSearchName.setChecked(AppSettings.sortSearchName);
	matMinimumWarning.setChecked(AppSettings.matMinimumWarning);
	matMaximumWarning.setChecked(AppSettings.matMaximumWarning);
	matOrderWarning.setChecked(AppSettings.matOrderWarning);
	matWarehouseWarning.setChecked(AppSettings.matWarehouseWarning);
	matWorthlessWarning.setChecked(matWorthlessWarningValue);
	showLatinName.setChecked(AppSettings.showLatinName);
	showCodeCard.setChecked(AppSettings.showCodeCard);
	showCodeCustomer.setChecked(AppSettings.showCodeCustomer);

	// The watchers are already attached by initControls at this point, so text placed into the
	// barcode fields here can trigger a preview refresh. barcodeExample and barcodeBegin are set
	// as text because saveToSettings reads them back with getStr.
	boxMax.setInt(AppSettings.boxMax);
	barcodeExample.setText(barcodeExampleValue);
	barcodeBegin.setText(barcodeBeginValue);
	barcodeCode.setInt(barcodeCodeValue);
	barcodeQty.setInt(barcodeQtyValue);
	barcodePrice.setInt(barcodePriceValue);
	barcodePropertySize.setInt(barcodePropertySizeValue);
	barcodePropertyColor.setInt(barcodePropertyColorValue);
	decimalNumberPrice.setInt(AppSettings.decimalNumberPrice);
	decimalNumberQty.setInt(AppSettings.decimalNumberQty);
	showUnityCount.setInt(AppSettings.showUnityCount);
	showMaxSearch.setInt(AppSettings.showMaxSearch);
	qtyDefault.setInt(qtyDefaultValue);
	phoneLengthDefault.setInt(phoneLengthDefaultValue);
	// This is the only field loaded as a price, and it is read back with getDouble into
	// limitAmountAlertFactors.
	limitAmountAlert.setPrice(limitAmountAlertFactors);
	countCodeAccounts.setInt(AppSettings.countCodeAccounts);
	countCodeMaterials.setInt(AppSettings.countCodeMaterials);
}

/**
 * The whole copy sits in one try block. An exception partway, for example from a getInt, is
 * logged, and the copy stops there. Assignments before the failure keep their new values, while
 * later settings keep their old ones. Hidden or disabled widgets are still read, so they write
 * back whatever loadFromSettings put into them.
 */
@Override
public final void saveToSettings()
{
	try
    {
	AppSettings.useLatinName =useLatinName.isChecked() ;
	AppSettings.formatNumSystem = formatNumSystem.isChecked();
	AppSettings.thousandsCommas=thousandsCommas.isChecked();
	AppSettings.showCodeSearch = showCodeSearch.isChecked();
	AppSettings.showIcon = showIcon.isChecked();
	AppSettings.showBalanceMainAccount = showBalanceMainAccount.isChecked();
	showTotalNetValue = showTotalNet.isChecked();
	AppSettings.bigScreenSearch = bigScreenSearch.isChecked();
	offersDiscountBillValue = offersDiscountBill.isChecked();
	accountSaveBillValue = accountSaveBill.isChecked();
	AppSettings.showArrowsMoveRecords = showArrowsMoveRecords.isChecked();
	AppSettings.iconDelete = iconDelete.isChecked();
	AppSettings.fileManagerOut = fileManagerOut.isChecked();
	AppSettings.newAfterAdd = newAfterAdd.isChecked();
	AppSettings.newAfterModified = newAfterModified.isChecked();
	AppSettings.newAfterPrint = newAfterPrint.isChecked();
	AppSettings.showProcesses = showProcesses.isChecked();
	AppSettings.usePriceDistribution = usePriceDistribution.isChecked();
	AppSettings.userStatus = userStatus.isChecked();
	AppSettings.usePartialTranslations = usePartialTranslations.isChecked();
	saveLocationValue = saveLocation.isChecked();
	changePriceTotalAccValue = changePriceTotalAcc.isChecked();
	changeFactMaterialsValue = changeFactMaterials.isChecked();
	AppSettings.autoSizeImage = autoSizeImage.isChecked();
	showAdditionalBillValue = showAdditionalBill.isChecked();
	showAdditionalBondValue = showAdditionalBond.isChecked();
	AppSettings.allowNamesRepeat = allowNamesRepeat.isChecked();
	AppSettings.allowPhoneRepeat = allowPhoneRepeat.isChecked();
	allowCustomerNameRepeatValue = allowCustomerNameRepeat.isChecked();
	AppSettings.matWarehouseAuto = matWarehouseAuto.isChecked();
	AppSettings.speedQtyMaterialsSearch= speedQtyMaterialsSearch.isChecked();
	AppSettings.accNatureWarning = accNatureWarning.isChecked();
	AppSettings.accBalancesWarning = accBalancesWarning.isChecked();
	AppSettings.matWarehouseHideAll = matWarehouseHideAll.isChecked();
	AppSettings.matWarehouseHideAccount = matWarehouseHideAccount.isChecked();
	AppSettings.matWarehouseHidePos = matWarehouseHidePos.isChecked();
	AppSettings.defReportToday = defReportToday.isChecked();
	AppSettings.showUnitySearch=showUnitySearch.isChecked();
	AppSettings.sortSearchName = sortSearchName.isChecked();
	AppSettings.matWarehouseWarning = matWarehouseWarning.isChecked();
	matWorthlessWarningValue = matWorthlessWarning.isChecked();
	AppSettings.matMinimumWarning = matMinimumWarning.isChecked();
	AppSettings.matMaximumWarning = matMaximumWarning.isChecked();
	AppSettings.matOrderWarning = matOrderWarning.isChecked();
				
	AppSettings.showLatinName = showLatinName.isChecked();
	AppSettings.showCodeCard = showCodeCard.isChecked();
	AppSettings.showCodeCustomer = showCodeCustomer.isChecked();
	// From here on, numeric settings come from getInt and the two barcode text settings come from
	// getStr.
	AppSettings.boxMax = boxMax.getInt();
	barcodeExampleValue = barcodeExample.getStr();
	barcodeBeginValue=barcodeBegin.getStr();
	barcodeCodeValue = barcodeCode.getInt();
	barcodeQtyValue = barcodeQty.getInt();
	barcodePriceValue = barcodePrice.getInt();
	barcodePropertySizeValue = barcodePropertySize.getInt();
	barcodePropertyColorValue = barcodePropertyColor.getInt();
	AppSettings.decimalNumberPrice = decimalNumberPrice.getInt();
	AppSettings.decimalNumberQty = decimalNumberQty.getInt();
	AppSettings.showUnityCount = showUnityCount.getInt();
	
	// The stored count is clamped after reading: the cap runs first, then the floor. For example,
	// 7 becomes 5, 0 or -3 becomes 1, and 3 stays 3. The field itself keeps the typed value until
	// the screen reloads.
	if(AppSettings.showUnityCount >5)
		AppSettings.showUnityCount=5;
	if(AppSettings.showUnityCount <=0)
		AppSettings.showUnityCount=1;
	qtyDefaultValue = qtyDefault.getInt();
	phoneLengthDefaultValue = phoneLengthDefault.getInt();
	// This is read as a double, matching the setPrice used when loading.
	limitAmountAlertFactors = limitAmountAlert.getDouble();
	AppSettings.countCodeAccounts= countCodeAccounts.getInt();
	AppSettings.countCodeMaterials= countCodeMaterials.getInt();
	AppSettings.showMaxSearch = showMaxSearch.getInt();
    }catch(Exception ex)
    {ArbGlobal.addError("Acc330",ex);}
}


/**
 * onCreate calls this after every widget is bound and before loadFromSettings. It wires the
 * barcode watcher, draws an initial preview and then adjusts visibility and enablement. The
 * appType checks are separate if statements, not an else chain, so one appType can be affected by
 * several blocks.
 */
public final void initControls()
{
	
	barcodeExample.addTextChangedListener(recalcWatcher);
	barcodeBegin.addTextChangedListener(recalcWatcher);
	barcodeCode.addTextChangedListener(recalcWatcher);
	barcodeQty.addTextChangedListener(recalcWatcher);
	barcodePrice.addTextChangedListener(recalcWatcher);
	barcodePropertySize.addTextChangedListener(recalcWatcher);
	barcodePropertyColor.addTextChangedListener(recalcWatcher);
	
	// At this call the barcode fields still hold the layout's initial content, so the preview
	// reflects that content, or returns early if the code field reads as zero or the example is
	// empty.
	updateBarcodePreview();
	
	// In the non-full version these controls remain visible but cannot be edited, and
	// saveToSettings still writes their loaded values back.
	if(!AppConfig.fullVersion)
	{
		matWarehouseHideAll.setEnabled(false);
		limitAmountAlert.setEnabled(false);
	}
	
	// Any appType other than 1, 11, 12, 13 and 14 hides whole rows by layout id plus several
	// checkboxes. GONE removes a view from the layout, so it takes no space. For example, appType
	// 2 is hidden here and again by the group below.
	if(AppConfig.appType != 1 &&
			AppConfig.appType != 12 && AppConfig.appType != 11&& 
			AppConfig.appType != 14 && AppConfig.appType != 13)
	{
		findViewById(R.id.layoutDecimalNumberPrice).setVisibility(View.GONE);
		findViewById(R.id.layoutDecimalNumberQty).setVisibility(View.GONE);
		findViewById(R.id.layoutShowUnityCount).setVisibility(View.GONE);
		findViewById(R.id.layoutPhoneLengthDef).setVisibility(View.GONE);
		findViewById(R.id.layoutCountCodeAccounts).setVisibility(View.GONE);
		findViewById(R.id.layoutCountCodeMaterials).setVisibility(View.GONE);
		findViewById(R.id.layoutBarcodeAll).setVisibility(View.GONE);
		findViewById(R.id.layoutLimitAmountAlert).setVisibility(View.GONE);
		showCodeCard.setVisibility(View.GONE);
		showCodeCustomer.setVisibility(View.GONE);
		autoSizeImage.setVisibility(View.GONE);
		allowNamesRepeat.setVisibility(View.GONE);
		allowPhoneRepeat.setVisibility(View.GONE);
		allowCustomerNameRepeat.setVisibility(View.GONE);
		showAdditionalBill.setVisibility(View.GONE);
		showAdditionalBond.setVisibility(View.GONE);
		userStatus.setVisibility(View.GONE);
	}
	
	// appType 11 passes the check above, yet it still loses the two additional-bill and
	// additional-bond checkboxes.
	if(AppConfig.appType == 11)
	{
		showAdditionalBill.setVisibility(View.GONE);
		showAdditionalBond.setVisibility(View.GONE);
	}
		
	// appTypes 2, 3, 5, 6 and 8 also fall inside the first block, so they end up with both sets of
	// controls hidden.
	if(AppConfig.appType == 2 || AppConfig.appType == 5|| AppConfig.appType == 3 
			|| AppConfig.appType == 8 || AppConfig.appType== 6)
	{
		fileManagerOut.setVisibility(View.GONE);
		saveLocation.setVisibility(View.GONE);
		usePriceDistribution.setVisibility(View.GONE);
		newAfterAdd.setVisibility(View.GONE);
		newAfterModified.setVisibility(View.GONE);
		showLatinName.setVisibility(View.GONE);
		changeFactMaterials.setVisibility(View.GONE);
		showBalanceMainAccount.setVisibility(View.GONE);
		usePartialTranslations.setVisibility(View.GONE);
	}
	
	// appType 7 loses only the changeFactMaterials checkbox.
	if(AppConfig.appType == 7)
		changeFactMaterials.setVisibility(View.GONE);
	
	// appType 10 hides the same checkboxes as the group above except changeFactMaterials,
	// showBalanceMainAccount and usePartialTranslations. It also disables limitAmountAlert, whose
	// row the first block has already hidden for this type.
	if(AppConfig.appType == 10)
	{
		fileManagerOut.setVisibility(View.GONE);
		saveLocation.setVisibility(View.GONE);
		usePriceDistribution.setVisibility(View.GONE);
		newAfterAdd.setVisibility(View.GONE);
		newAfterModified.setVisibility(View.GONE);
		showLatinName.setVisibility(View.GONE);
		limitAmountAlert.setEnabled(false);
	}
		
	
	// This block runs after the appType blocks, so a control both hidden and disabled ends up GONE
	// and not editable. The disabled numeric fields keep their loaded values through a save.
	if(!AppConfig.fullVersion)
	{
		phoneLengthDefault.setEnabled(false);
		limitAmountAlert.setEnabled(false);
		showUnityCount.setEnabled(false);
		decimalNumberPrice.setEnabled(false);
		decimalNumberQty.setEnabled(false);
		showUnityCount.setEnabled(false);
		autoSizeImage.setEnabled(false);
		allowNamesRepeat.setEnabled(false);
		allowPhoneRepeat.setEnabled(false);
		allowCustomerNameRepeat.setEnabled(false);
		changeFactMaterials.setEnabled(false);
	}	
	
}


/**
 * The steps run in this order: layout, title bar, colors and language, binding, initControls,
 * loadFromSettings, then the showIcon listener. Any exception in the try block is logged and
 * followed by errorSettingClose.
 */
@Override
public final void onCreate(Bundle savedInstanceState)
{
 super.onCreate(savedInstanceState);
 // The layout must be set before any findViewById, otherwise every lookup below would return null.
 setContentView(R.layout.setting_default);
 try 
 {
	 ImageView menuOption = (ImageView)findViewById(R.id.imageMenu);
	 menuOption.setOnClickListener(new MenuClickListener());
	 TextView back=(TextView)findViewById(R.id.textTitle);
	  back.setText(R.string.default_setting);
	   // The title text doubles as a control, with separate click and long-click listeners from
	   // TitleListeners.
	   back.setOnClickListener(new TitleListeners.TitleClickListener());
	   back.setOnLongClickListener(new TitleListeners.TitleLongClickListener());
 // This runs before the widgets are bound, right after the title and menu views are set up.
 setLayoutColorAndLang();
 
 useLatinName = (CheckBox) findViewById(R.id.checkUseLatinName);
 formatNumSystem = (CheckBox) findViewById(R.id.checkFormatNumSystem);
 thousandsCommas = (CheckBox) findViewById(R.id.checkThousandsCommas);
 showCodeSearch = (CheckBox) findViewById(R.id.checkShowCodeSearch);
 showLatinName = (CheckBox) findViewById(R.id.checkShowLatinName);
 showCodeCard = (CheckBox) findViewById(R.id.checkShowCodeCard);
 showCodeCustomer = (CheckBox) findViewById(R.id.checkShowCodeCust);
 newAfterModified = (CheckBox) findViewById(R.id.checkNewAfterModified);
 showProcesses = (CheckBox) findViewById(R.id.checkShowProcesses);
 usePriceDistribution = (CheckBox) findViewById(R.id.checkUsePriceDistribution);
 showIcon = (CheckBox) findViewById(R.id.checkShowIcon);
 showBalanceMainAccount = (CheckBox) findViewById(R.id.checkShowBalanceMainAccount);
 showTotalNet = (CheckBox) findViewById(R.id.checkShowTotalNet);
 bigScreenSearch = (CheckBox) findViewById(R.id.checkBigScreenSearch);
 offersDiscountBill = (CheckBox) findViewById(R.id.checkOffersDiscountBill);
 accountSaveBill = (CheckBox) findViewById(R.id.checkAccountSaveBill);
 showArrowsMoveRecords = (CheckBox) findViewById(R.id.checkShowArrowsMoveRecords);
 iconDelete= (CheckBox) findViewById(R.id.checkIconDelete);
 fileManagerOut= (CheckBox) findViewById(R.id.checkFileMangerOut);
 autoSizeImage= (CheckBox) findViewById(R.id.checkAutoSizeImage);
 showAdditionalBill=(CheckBox) findViewById(R.id.checkShowAdditionalBill);
 showAdditionalBond=(CheckBox) findViewById(R.id.checkShowAdditionalBond);
 allowNamesRepeat=(CheckBox) findViewById(R.id.checkAllowNamesRepeat);
 allowPhoneRepeat=(CheckBox) findViewById(R.id.checkAllowPhoneRepeat);
 allowCustomerNameRepeat =(CheckBox) findViewById(R.id.checkAllowCustNameRepeat);
 saveLocation =(CheckBox) findViewById(R.id.checkSaveLocation);
 changePriceTotalAcc =(CheckBox) findViewById(R.id.checkChangePriceTotalAcc);
 changeFactMaterials=(CheckBox) findViewById(R.id.checkChangeFactMats);
 userStatus=(CheckBox) findViewById(R.id.checkUserStatus);
 usePartialTranslations=(CheckBox) findViewById(R.id.checkUsePartialTranslations);

 // barcodeQty is bound among the checkboxes; it only has to be bound before initControls attaches
 // the watcher to it.
 barcodeQty = (ArbDBEditText) findViewById(R.id.editBarcodeQty);
 
 speedQtyMaterialsSearch=(CheckBox) findViewById(R.id.checkSpeedQtyMaterialsSearch);
 
 accNatureWarning = (CheckBox) findViewById(R.id.checkAccNatureWarning);
 accBalancesWarning = (CheckBox) findViewById(R.id.checkAccBalancesWarning);
 matWarehouseAuto = (CheckBox) findViewById(R.id.checkMatWarehouseAuto);
 matWarehouseWarning = (CheckBox) findViewById(R.id.checkMatWarehouseWarning);
 matMinimumWarning= (CheckBox) findViewById(R.id.checkMatMinimumWarning);
 matMaximumWarning= (CheckBox) findViewById(R.id.checkMatMaximumWarning);
 matOrderWarning= (CheckBox) findViewById(R.id.checkMatOrderWarning);
 matWorthlessWarning= (CheckBox) findViewById(R.id.checkMatWorthlessWarning);
 matWarehouseHideAll=(CheckBox) findViewById(R.id.checkMatWarehouseHideAll);
 matWarehouseHideAccount=(CheckBox) findViewById(R.id.checkMatWarehouseHideAcc);
 matWarehouseHidePos=(CheckBox) findViewById(R.id.checkMatWarehouseHidePos);
 defReportToday=(CheckBox) findViewById(R.id.checkDefReportToday);
 showUnitySearch=(CheckBox) findViewById(R.id.checkShowUnitySearch);
 sortSearchName=(CheckBox) findViewById(R.id.checkSortSearchName);
 newAfterAdd=(CheckBox) findViewById(R.id.checkNewAfterAdd);
 newAfterPrint=(CheckBox) findViewById(R.id.checkNewAfterPrint);
 
 boxMax = (ArbDBEditText) findViewById(R.id.editBoxMax);
 barcodeExample = (ArbDBEditText) findViewById(R.id.editBarcodeExample);
 barcodeBegin = (ArbDBEditText) findViewById(R.id.editBarcodeBegin);
 barcodeCode = (ArbDBEditText) findViewById(R.id.editBarcodeCode);
 barcodePrice= (ArbDBEditText) findViewById(R.id.editBarcodePrice);
 barcodePropertySize= (ArbDBEditText) findViewById(R.id.editBarcodeProprtySize);
 barcodePropertyColor= (ArbDBEditText) findViewById(R.id.editBarcodeProprtyColor);
 decimalNumberPrice= (ArbDBEditText) findViewById(R.id.editDecimalNumberPrice);
 decimalNumberQty= (ArbDBEditText) findViewById(R.id.editDecimalNumberQty);
 showUnityCount= (ArbDBEditText) findViewById(R.id.editShowUnityCount);
 showMaxSearch= (ArbDBEditText) findViewById(R.id.editShowMaxSearch);
 qtyDefault= (ArbDBEditText) findViewById(R.id.editQtyDef);
 phoneLengthDefault= (ArbDBEditText) findViewById(R.id.editPhoneLengthDef);
 limitAmountAlert= (ArbDBEditText) findViewById(R.id.editLimitAmountAlert);
 countCodeAccounts= (ArbDBEditText) findViewById(R.id.editCountCodeAccounts);
 countCodeMaterials= (ArbDBEditText) findViewById(R.id.editCountCodeMaterials);
 
 // initControls must come after all the findViewById calls above, since it touches most fields,
 // and before loadFromSettings so the loaded values pass through the watchers.
 initControls();
 loadFromSettings();
 // The listener is attached after loading, so the setChecked in loadFromSettings does not invoke
 // it; a CompoundButton calls its listener when its checked state changes.
 showIcon.setOnCheckedChangeListener(iconCheckedChangeListener);
 
 // accountSaveBill is disabled here rather than in initControls, and it is also after loading, so
 // the box still shows its saved state.
 if(!AppConfig.fullVersion)
 {
	 accountSaveBill.setEnabled(false);
 }
	
 }catch(Exception ex)
 {ArbGlobal.addError("Acc330",ex);
 // This is reached only after the error has been logged.
 errorSettingClose();
 }
}


 /**
  * It reads the example barcode and its layout fields, splits the example with
  * AppContext.splitBarcode, and writes the code, weight and price parts into three labels. Seven
  * watchers and initControls call it.
  */
 public final void updateBarcodePreview()
    {
        // A call that arrives while another is still running returns at once instead of nesting.
        if (updatingBarcode)
        {
            return;
        }
        updatingBarcode = true;
        // Each return inside this try still passes through the finally block, so the flag is
        // cleared on early exits and on exceptions alike.
        try
        {
            String barcodeName = barcodeExample.getStr();
            String barcodeBeginStr=barcodeBegin.getStr();
            int barcodeCodeNum = barcodeCode.getInt();
            int barcodeQty_num = barcodeQty.getInt();
            int barcodePriceNum = barcodePrice.getInt();
            // A code value of zero gives no preview, and the labels keep their previous text.
            if ((barcodeCodeNum == ZERO))
            {
                return;
            }
             // An empty example string likewise leaves the labels unchanged.
             if (barcodeName.equals("") )
            {

                return;
            }
            // The split takes the example, code, qty, begin and price values, with the last two
            // arguments fixed at zero. The property size and color fields therefore trigger this
            // method but do not feed into it.
            BarcodeResult item=AppContext.splitBarcode(barcodeName, barcodeCodeNum, barcodeQty_num,barcodeBeginStr,barcodePriceNum,0,0);
                final TextView barcode_code;
                final TextView barcode_qty;
                final TextView barcode_price;
                barcode_code=(TextView)findViewById(R.id.textBarcodeCode);
                barcode_qty=(TextView)findViewById(R.id.textBarcodeQty);
                barcode_price=(TextView)findViewById(R.id.textBarcodePrice);
                // Each label is a localized prefix from getLang, then ": ", then the matching part
                // of the split result; the qty field's part is shown as item.weight.
                barcode_code.setText(getLang(R.string.number_code_numbers)+": "+item.code);
                barcode_qty.setText(getLang(R.string.number_weight_numbers)+": "+item.weight);
                barcode_price.setText(getLang(R.string.number_price_numbers)+": "+item.price);
        }
        catch (Exception ex)
        {
            // Errors from reading the fields or from the split are logged, and the labels keep
            // their last content.
            ArbGlobal.addError("Acc107", ex);
        }
        finally
        {
            updatingBarcode = false;
        }
    }
 



}
