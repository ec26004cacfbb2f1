/*
 * Runs the point-of-sale settings screen and copies each option between its on-screen control and
 * a static setting held on BaseActivity or GlobalSettings. onCreate inflates the layout, binds
 * every control to a field and sets up the picker widgets. It then hides or disables options
 * according to AppConfig.appType and AppConfig.fullVersion, and finally fills the controls from
 * the statics. saveSettings does the reverse: it reads each control back into its static, replaces
 * an update time below 1 with 30 and turns an empty merge time into "00:00". Hidden and disabled
 * controls still take part in both directions, so their stored values pass through unchanged.
 */
package acc.app.accapp;

import config.AppConfig;
import acc.app.acclib.AssemblePatternsEdit;
import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.PosPatternsEdit;
import acc.app.acclib.ShowroomsEdit;
import acc.app.acclib.TimeEdit;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.GlobalSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

/**
 * Overrides onCreate and saveSettings from BaseActivity, whose static fields hold most of the
 * settings edited here.
 */
public class SettingPOS extends BaseActivity {


	/**
	 * Each check box mirrors one static boolean in BaseActivity or GlobalSettings, usually with a
	 * matching name. Two do not match: calculatorAfterMaterialCheck maps to
	 * showCalculatorAfterMaterial and verificationMaterialCheck maps to
	 * accumulationMaterialInPrinter. Trace a setting by its static, not by the box name.
	 */
	public CheckBox showBillNumberCheck,showBalancesQuickCheck
	,showPriceCheck,
	showQtyCheck,
	printBillPosCheck
	,saveDatePrintingCheck
	,accumulationMaterialCheck,verificationMaterialCheck,printRemoteSystemCheck,printOrdersDepartmentsCheck,
	allowModifyAfterSavingCheck,allowModifyAfterPrintingCheck
	,changeTablesCheck
	,showHostCheck
	,activeCallLogCheck
	,saveCallLogCheck
	,showCallLogCheck
	,fieldCustomerPosCheck,showMergeTableCheck
	,showGiftPosCheck
	,calculatorAfterMaterialCheck
	,showButtonSavePosCheck
	,allowModifyAfterClosedCheck
	,offersDiscountCheck
	,offersBonusCheck
	,closeAfterDrawerCheck
	,showOpenDrawerCheck
	,showButtonPaidCheck
	,allowNegativeStocksCheck
	,banningSaleZeroPriceCheck
	,offersMoreMatsCheck
	,offersShowUnityCheck
	,showAddressCustCheck
	,showImagePosCheck
	,showImageCardCheck
	,useBarcodeCardCheck
	,restartNumberDayCheck
	,quickPriceTotalCheck
	,notShowGroupsCheck
	,usePosRequestsOnlyCheck
	,showCalculatorAfterPrintingCheck
	,showCalculatorBankCheck
	,showPaymentPrintCheck
	,showTypeBillPrintCheck
	,changePriceTotalPosCheck
	,editTotalReadOnlyCheck,
	useSpecialDesignDeliveryBillCheck,
	printBillByGroupsPosCheck,
	showGroupsOneScreenPosCheck,
	printLatinOrderDefCheck,
	printPosLatinDefaultCheck,useUnityOneSalesCheck;
	/**
	 * Numeric entries; all are read with getInt and restored with setInt except addQtyEdit, which
	 * goes through getDouble and setDouble2 because BaseActivity.addQty is filled from a double.
	 */
	public ArbDBEditText groupCountPosEdit,materialCountPosEdit
	,tableCountEdit
	,priceCountEdit
	,groupHeightEdit
	,detailsWidthEdit
	,updateTimeEdit
	,addQtyEdit
	,maxDailyEdit;
	/**
	 * The two offer radios are saved into separate statics, offersGrantOne and offersGrantTotal,
	 * not one combined value, and loadSettingsToViews restores each on its own.
	 */
	public RadioButton offersGrantOneRadio,offersGrantTotalRadio;
	/**
	 * These pickers hand over the chosen record's GUID through getGUID and are restored with
	 * setGUID; onCreate sets each one up before loadSettingsToViews gives it a GUID.
	 */
	public PosPatternsEdit posPatternsDefEdit;
	public AssemblePatternsEdit assemblePosEdit,disassemblyPosEdit;
	public MaterialsEdit openTableMaterials1Edit,openTableMaterials2Edit;
	public ShowroomsEdit showroomsDefEdit;
	public GroupsEdit groupsPosDefEdit;
	/**
	 * Unlike the pickers, mergeTimeEdit exchanges a time string through getTime and setTime, and
	 * it is prepared with init rather than setup.
	 */
	public TimeEdit mergeTimeEdit;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout has to be inflated before the findViewById calls below, otherwise every
        // lookup returns null and the first dereference throws.
        setContentView(R.layout.setting_pos);
		
		// Any exception during binding, setup or loading is logged under the code "Acc330" and
		// then errorSettingClose is called, so a missing id or a failed cast never leaves the
		// screen running with half its fields null.
		try{
			
			ImageView imageMenu=(ImageView)findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new BaseActivity.MenuClickListener());
			
			TextView t=(TextView)findViewById(R.id.textTitle);
			t.setText(R.string.pos_setting);
			t.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			t.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
			
			setLayoutColorAndLang();
			
			
			// Each cast assumes the view with that id in setting_pos has the cast type; a mismatch
			// throws ClassCastException, which the catch at the end of onCreate handles.
			showHostCheck=(CheckBox)findViewById(R.id.checkShowHost);
			activeCallLogCheck=(CheckBox)findViewById(R.id.checkActiveCallLog);
			saveCallLogCheck=(CheckBox)findViewById(R.id.checkSaveCallLog);
			showCallLogCheck=(CheckBox)findViewById(R.id.checkShowCallLog);
			
			showBillNumberCheck=(CheckBox)findViewById(R.id.checkShowBillNumber);
			showBalancesQuickCheck=(CheckBox)findViewById(R.id.checkShowBalancesQuick);
			showPriceCheck=(CheckBox)findViewById(R.id.checkShowPrice);
			showQtyCheck=(CheckBox)findViewById(R.id.checkShowQty);
			printBillPosCheck=(CheckBox)findViewById(R.id.checkPrintBillPos);
			saveDatePrintingCheck=(CheckBox)findViewById(R.id.checkSaveDatePrinting);
			accumulationMaterialCheck=(CheckBox)findViewById(R.id.checkAccumulationMaterial);
			verificationMaterialCheck=(CheckBox)findViewById(R.id.checkAccumulationMaterialInPrinter);
			printRemoteSystemCheck=(CheckBox)findViewById(R.id.checkPrintRemoteSystem);
			printOrdersDepartmentsCheck=(CheckBox)findViewById(R.id.checkPrintOrdersDepartments);
			allowModifyAfterPrintingCheck =(CheckBox)findViewById(R.id.checkAllowModifyAfterPrinting);
			allowModifyAfterSavingCheck =(CheckBox)findViewById(R.id.checkAllowModifyAfterSaving);
			changeTablesCheck=(CheckBox)findViewById(R.id.checkChangeTables);
			
			useBarcodeCardCheck=(CheckBox)findViewById(R.id.checkUseBarcodeCard);
			
			fieldCustomerPosCheck=(CheckBox)findViewById(R.id.checkFieldCustomerPos);
			
			showMergeTableCheck=(CheckBox)findViewById(R.id.checkShowMergeTable);
			
			
			showGiftPosCheck=(CheckBox)findViewById(R.id.checkShowGiftPos);
			calculatorAfterMaterialCheck=(CheckBox)findViewById(R.id.checkShowCalculatorAfterMaterial);
			showButtonSavePosCheck=(CheckBox)findViewById(R.id.checkShowButtonSavePos);
			allowModifyAfterClosedCheck=(CheckBox)findViewById(R.id.checkAllowModifyAfterClosed);
			
			closeAfterDrawerCheck=(CheckBox)findViewById(R.id.checkCloseAfterDrawer);
			showOpenDrawerCheck=(CheckBox)findViewById(R.id.checkShowOpenDrawer);
			showButtonPaidCheck=(CheckBox)findViewById(R.id.checkShowButtonPaid);
			allowNegativeStocksCheck=(CheckBox)findViewById(R.id.checkAllowNegativeStocks);
			banningSaleZeroPriceCheck=(CheckBox)findViewById(R.id.checkBanningSaleZeroPrice);
			
			offersDiscountCheck=(CheckBox)findViewById(R.id.checkOffersDiscount);
			offersBonusCheck=(CheckBox)findViewById(R.id.checkOffersBonus);
			
			// Despite the "check" prefix on their ids, these two views are cast to RadioButton.
			offersGrantOneRadio=(RadioButton)findViewById(R.id.checkOffersGrantOne);
			offersGrantTotalRadio=(RadioButton)findViewById(R.id.checkOffersGrantTotal);
			offersMoreMatsCheck=(CheckBox)findViewById(R.id.checkOffersMoreMats);
			offersShowUnityCheck=(CheckBox)findViewById(R.id.checkOffersShowUnity);
			
			showAddressCustCheck=(CheckBox)findViewById(R.id.checkShowAddressCust);
			
			showImagePosCheck=(CheckBox)findViewById(R.id.checkShowImagePOS);
			
			showImageCardCheck=(CheckBox)findViewById(R.id.checkShowImageCard);
			
			restartNumberDayCheck=(CheckBox)findViewById(R.id.checkRestartNumberDay);
			
			quickPriceTotalCheck=(CheckBox)findViewById(R.id.checkQuickPriceTotal);
			
			notShowGroupsCheck=(CheckBox)findViewById(R.id.checkNotShowGroups);
			usePosRequestsOnlyCheck=(CheckBox)findViewById(R.id.checkUsePosRequestsOnly);
			
			showCalculatorAfterPrintingCheck=(CheckBox)findViewById(R.id.checkShowCalculatorAfterPrinting);
			showCalculatorBankCheck=(CheckBox)findViewById(R.id.checkShowCalculatorBank);
			showPaymentPrintCheck=(CheckBox)findViewById(R.id.checkShowPaymentPrint);
			showTypeBillPrintCheck=(CheckBox)findViewById(R.id.checkShowTypeBillPrint);
			
			showGroupsOneScreenPosCheck=(CheckBox)findViewById(R.id.checkShowGroupsOneScreenPos);
			printLatinOrderDefCheck=(CheckBox)findViewById(R.id.checkPrintLatinOrderDef);
			printPosLatinDefaultCheck=(CheckBox)findViewById(R.id.checkPrintPosLatinDefault);
			
			changePriceTotalPosCheck=(CheckBox)findViewById(R.id.checkChangePriceTotalPos);
			editTotalReadOnlyCheck=(CheckBox)findViewById(R.id.checkEditTotalReadOnly);
			useSpecialDesignDeliveryBillCheck=(CheckBox)findViewById(R.id.checkUseSpecialDesignDeliveryBill);
			printBillByGroupsPosCheck=(CheckBox)findViewById(R.id.checkPrintBillByGroupsPos);
			
			groupCountPosEdit=(ArbDBEditText)findViewById(R.id.editGroupCountPos);
			materialCountPosEdit=(ArbDBEditText)findViewById(R.id.editMaterialCountPos);
			
			tableCountEdit=(ArbDBEditText)findViewById(R.id.editTableCount);
			priceCountEdit=(ArbDBEditText)findViewById(R.id.editPriceCount);
			groupHeightEdit=(ArbDBEditText)findViewById(R.id.editGroupHeight);
			detailsWidthEdit=(ArbDBEditText)findViewById(R.id.editDetailsWidth);
			
			updateTimeEdit=(ArbDBEditText)findViewById(R.id.editUpdateTime);
			
			addQtyEdit=(ArbDBEditText)findViewById(R.id.editAddQty);
			maxDailyEdit=(ArbDBEditText)findViewById(R.id.editMaxDaily);
			
			posPatternsDefEdit=(PosPatternsEdit)findViewById(R.id.editPosPatternsDef);
			posPatternsDefEdit.setup(this);
			
			// The same picker class serves both assembly entries; it is set up with false here and
			// with true for disassemblyPosEdit below, and that flag is the only difference between
			// them.
			assemblePosEdit=(AssemblePatternsEdit)findViewById(R.id.editAssemblePos);
			assemblePosEdit.setup(this,false);
			
			disassemblyPosEdit=(AssemblePatternsEdit)findViewById(R.id.editDisassemblyPos);
			disassemblyPosEdit.setup(this,true);
			
			// Both open-table material pickers are set up the same way, each with false.
			openTableMaterials1Edit=(MaterialsEdit)findViewById(R.id.editOpenTableMaterials1);
			openTableMaterials1Edit.setup(this,false);
			openTableMaterials2Edit=(MaterialsEdit)findViewById(R.id.editOpenTableMaterials2);
			openTableMaterials2Edit.setup(this,false);
			
			mergeTimeEdit=(TimeEdit)findViewById(R.id.editMergeTime);
			// Example by app type: for 1, 11 and 14 the merge time stays editable. For 12 and 13
			// applyVisibilityRules keeps its row visible but it is disabled here. For any other
			// type it is disabled here and its row is later hidden. The single | evaluates all
			// three comparisons, with the same result as ||.
			mergeTimeEdit.init(this);
			// the merge time can only be edited by these app types
			if(!(AppConfig.appType==1|AppConfig.appType==11|AppConfig.appType==14))
			mergeTimeEdit.setEnabled(false);
			
			showroomsDefEdit=(ShowroomsEdit)findViewById(R.id.editShowroomsDef);
			showroomsDefEdit.setup(this);
			
			groupsPosDefEdit=(GroupsEdit)findViewById(R.id.editGroupsPosDef);
			groupsPosDefEdit.setup(this,false);
			
			useUnityOneSalesCheck=(CheckBox)findViewById(R.id.checkUseUnityOneSales);
			
			// Runs after every field is bound because it dereferences them. It only changes
			// visibility and enabled state, so hidden controls are still filled next and saved
			// later with their stored values.
			applyVisibilityRules();
			
			// Comes last because it touches every field; a null field throws here and reaches the
			// catch below.
			loadSettingsToViews();
			
		}catch(Exception e) {
			ArbGlobal.addError("Acc330", e);
			errorSettingClose();
			}
		}
	
	
	@Override
	public final void saveSettings() {
		
		try {
			
			BaseActivity.posGroupCount=groupCountPosEdit.getInt();
			BaseActivity.posMaterialCount=materialCountPosEdit.getInt();
			// A few settings live in GlobalSettings rather than BaseActivity: showBillNumber,
			// showQty, showImagePos, showImageCard, useSpecialDesignDeliveryBill,
			// printBillByGroupsPos and mergeTime. loadSettingsToViews reads each from the same
			// class, so a new setting must use one class on both sides.
			GlobalSettings.showBillNumber=showBillNumberCheck.isChecked();
			BaseActivity.showBalancesQuick=showBalancesQuickCheck.isChecked();
			BaseActivity.showPrice=showPriceCheck.isChecked();
			GlobalSettings.showQty=showQtyCheck.isChecked();
			GlobalSettings.showQty=showQtyCheck.isChecked();
			BaseActivity.printBillPos=printBillPosCheck.isChecked();
			BaseActivity.saveDatePrinting = saveDatePrintingCheck.isChecked();
			BaseActivity.accumulationMaterial=accumulationMaterialCheck.isChecked();
			// The box is named for verification, but its state is stored as
			// accumulationMaterialInPrinter, matching its view id
			// checkAccumulationMaterialInPrinter.
			BaseActivity.accumulationMaterialInPrinter =verificationMaterialCheck.isChecked();
			BaseActivity.printRemoteSystem =printRemoteSystemCheck.isChecked();
			BaseActivity.printOrdersDepartments=printOrdersDepartmentsCheck.isChecked();
			BaseActivity.allowModifyAfterSaving =allowModifyAfterSavingCheck.isChecked(); 
			BaseActivity.allowModifyAfterPrinting=allowModifyAfterPrintingCheck.isChecked();
			
			BaseActivity.changeTables=changeTablesCheck.isChecked();
			BaseActivity.useBarcodeCard=useBarcodeCardCheck.isChecked();
			
			BaseActivity.fieldCustomerPos=fieldCustomerPosCheck.isChecked();
			BaseActivity.showMergeTable=showMergeTableCheck.isChecked();

			BaseActivity.showGiftPos=showGiftPosCheck.isChecked();
			BaseActivity.showCalculatorAfterMaterial=calculatorAfterMaterialCheck.isChecked();
			BaseActivity.showButtonSavePos=showButtonSavePosCheck.isChecked();
			BaseActivity.allowModifyAfterClosed=allowModifyAfterClosedCheck.isChecked();
	        // Each radio is stored in its own static; offersGrantTotal is written separately
	        // further down.
	        BaseActivity.offersGrantOne=offersGrantOneRadio.isChecked();
	        BaseActivity.offersDiscount=offersDiscountCheck.isChecked();
	        BaseActivity.offersBonus=offersBonusCheck.isChecked();
	        
	        BaseActivity.closeAfterDrawer=closeAfterDrawerCheck.isChecked();
	        BaseActivity.showOpenDrawer=showOpenDrawerCheck.isChecked();
	        BaseActivity.showButtonPaid=showButtonPaidCheck.isChecked();
	        BaseActivity.allowNegativeStocks=allowNegativeStocksCheck.isChecked();
	        BaseActivity.banningSaleZeroPrice=banningSaleZeroPriceCheck.isChecked();
	        BaseActivity.offersGrantTotal=offersGrantTotalRadio.isChecked();
	        BaseActivity.offersMoreMats=offersMoreMatsCheck.isChecked();
	        BaseActivity.offersShowUnity=offersShowUnityCheck.isChecked();
	        BaseActivity.showAddressCust=showAddressCustCheck.isChecked();
			GlobalSettings.showImagePos=showImagePosCheck.isChecked();
			
	        GlobalSettings.showImageCard=showImageCardCheck.isChecked();
	        
	        BaseActivity.restartNumberDay=restartNumberDayCheck.isChecked();
	        
	        
	        BaseActivity.quickPriceTotal=quickPriceTotalCheck.isChecked();
	        
	        BaseActivity.notShowGroups=notShowGroupsCheck.isChecked();
	        BaseActivity.usePosRequestsOnly=usePosRequestsOnlyCheck.isChecked();
	        
	        BaseActivity.showCalculatorAfterPrinting=showCalculatorAfterPrintingCheck.isChecked();
	        BaseActivity.showCalculatorBank=showCalculatorBankCheck.isChecked();
	        BaseActivity.showPaymentPrint=showPaymentPrintCheck.isChecked();
	        BaseActivity.showTypeBillPrint=showTypeBillPrintCheck.isChecked();

	        BaseActivity.changePriceTotalPos=changePriceTotalPosCheck.isChecked();
	        BaseActivity.editTotalReadOnly=editTotalReadOnlyCheck.isChecked();
	        GlobalSettings.useSpecialDesignDeliveryBill=useSpecialDesignDeliveryBillCheck.isChecked();
	        GlobalSettings.printBillByGroupsPos=printBillByGroupsPosCheck.isChecked();

			BaseActivity.useUnityOneSales=useUnityOneSalesCheck.isChecked();
			BaseActivity.showGroupsOneScreenPos=showGroupsOneScreenPosCheck.isChecked();
			BaseActivity.printLatinOrderDef=printLatinOrderDefCheck.isChecked();
			BaseActivity.printPosLatinDefault=printPosLatinDefaultCheck.isChecked();

	        BaseActivity.tableCount=tableCountEdit.getInt();
	        BaseActivity.priceCount=priceCountEdit.getInt();
	        BaseActivity.groupHeight=groupHeightEdit.getInt();
	        BaseActivity.detailsWidth=detailsWidthEdit.getInt();
	        
	        // What getInt returns for an empty or non-numeric entry depends on ArbDBEditText;
	        // whatever it yields passes through the check below.
	        BaseActivity.updateTime=updateTimeEdit.getInt();
	        // An update time below 1 becomes 30: entering 0 or -5 saves 30, while entering 1 saves
	        // 1. The next time the screen is opened, loadSettingsToViews shows 30.
	        if(BaseActivity.updateTime<1)
	        	BaseActivity.updateTime=30;
	        
	        // Read as a double, so a fractional quantity entered here is kept rather than
	        // truncated.
	        BaseActivity.addQty=addQtyEdit.getDouble();
	        BaseActivity.maxDaily=maxDailyEdit.getInt();

			BaseActivity.showHost=showHostCheck.isChecked();
			BaseActivity.activeCallLog=activeCallLogCheck.isChecked();
			BaseActivity.saveCallLog=saveCallLogCheck.isChecked();
			BaseActivity.showCallLog=showCallLogCheck.isChecked();
			
	        // Each picker's current GUID is stored as-is; an unchanged picker writes back the GUID
	        // it was loaded with.
	        BaseActivity.posPatternsDef=posPatternsDefEdit.getGUID();
	        
	        BaseActivity.assemblePos=assemblePosEdit.getGUID();
	        BaseActivity.disassemblyPos=disassemblyPosEdit.getGUID();
	        
	        BaseActivity.openTableMaterials1=openTableMaterials1Edit.getGUID();
	        BaseActivity.openTableMaterials2=openTableMaterials2Edit.getGUID();
	        
	        // If getTime returns an empty string, "00:00" is stored instead, so setTime receives
	        // "00:00" on the next load.
	        GlobalSettings.mergeTime=mergeTimeEdit.getTime();
	        if(GlobalSettings.mergeTime.equals(""))
	        	GlobalSettings.mergeTime="00:00";
	        
	        BaseActivity.showroomsDef=showroomsDefEdit.getGUID();
	        BaseActivity.groupsPosDef=groupsPosDefEdit.getGUID();
			}catch(Exception e) {
				ArbGlobal.addError("Acc330", e);
				}
		
		}
	
	/**
	 * Inverse of saveSettings: each control is set from the static that saveSettings writes it to.
	 * There is no try block here, so an exception reaches the caller; from onCreate that is the
	 * catch that calls errorSettingClose. It needs every field bound first.
	 */
	public final void loadSettingsToViews(){
		
		showBillNumberCheck.setChecked(GlobalSettings.showBillNumber);
		showBalancesQuickCheck.setChecked(BaseActivity.showBalancesQuick);
		showPriceCheck.setChecked(BaseActivity.showPrice);
		showQtyCheck.setChecked(GlobalSettings.showQty);
		printBillPosCheck.setChecked(BaseActivity.printBillPos);
		saveDatePrintingCheck.setChecked(BaseActivity.saveDatePrinting);
		accumulationMaterialCheck.setChecked(BaseActivity.accumulationMaterial);
		verificationMaterialCheck.setChecked(BaseActivity.accumulationMaterialInPrinter);
		printRemoteSystemCheck.setChecked(BaseActivity.printRemoteSystem);
		printOrdersDepartmentsCheck.setChecked(BaseActivity.printOrdersDepartments);
		allowModifyAfterPrintingCheck.setChecked(BaseActivity.allowModifyAfterPrinting);
		allowModifyAfterSavingCheck.setChecked(BaseActivity.allowModifyAfterSaving);
		
		changeTablesCheck.setChecked(BaseActivity.changeTables);
		
		showHostCheck.setChecked(BaseActivity.showHost);
		activeCallLogCheck.setChecked(BaseActivity.activeCallLog);
		saveCallLogCheck.setChecked(BaseActivity.saveCallLog);
		showCallLogCheck.setChecked(BaseActivity.showCallLog);
		
		useBarcodeCardCheck.setChecked(BaseActivity.useBarcodeCard);
		
		fieldCustomerPosCheck.setChecked(BaseActivity.fieldCustomerPos);
		showMergeTableCheck.setChecked(BaseActivity.showMergeTable);
		
		showGiftPosCheck.setChecked(BaseActivity.showGiftPos);
		calculatorAfterMaterialCheck.setChecked(BaseActivity.showCalculatorAfterMaterial);
		showButtonSavePosCheck.setChecked(BaseActivity.showButtonSavePos);
		
		allowModifyAfterClosedCheck.setChecked(BaseActivity.allowModifyAfterClosed);
		// The two radios are set independently from their own statics, in the order offersGrantOne
		// then offersGrantTotal.
		offersGrantOneRadio.setChecked(BaseActivity.offersGrantOne);
		offersDiscountCheck.setChecked(BaseActivity.offersDiscount);
		offersBonusCheck.setChecked(BaseActivity.offersBonus);
		closeAfterDrawerCheck.setChecked(BaseActivity.closeAfterDrawer);
		showOpenDrawerCheck.setChecked(BaseActivity.showOpenDrawer);
		showButtonPaidCheck.setChecked(BaseActivity.showButtonPaid);
		allowNegativeStocksCheck.setChecked(BaseActivity.allowNegativeStocks);
		banningSaleZeroPriceCheck.setChecked(BaseActivity.banningSaleZeroPrice);
		offersGrantTotalRadio.setChecked(BaseActivity.offersGrantTotal);
		offersMoreMatsCheck.setChecked(BaseActivity.offersMoreMats);
		offersShowUnityCheck.setChecked(BaseActivity.offersShowUnity);
		showAddressCustCheck.setChecked(BaseActivity.showAddressCust);

		showImagePosCheck.setChecked(GlobalSettings.showImagePos);
		showImageCardCheck.setChecked(GlobalSettings.showImageCard);

		restartNumberDayCheck.setChecked(BaseActivity.restartNumberDay);
		
		quickPriceTotalCheck.setChecked(BaseActivity.quickPriceTotal);
		
		notShowGroupsCheck.setChecked(BaseActivity.notShowGroups);
		usePosRequestsOnlyCheck.setChecked(BaseActivity.usePosRequestsOnly);
		
		showCalculatorAfterPrintingCheck.setChecked(BaseActivity.showCalculatorAfterPrinting);
		showCalculatorBankCheck.setChecked(BaseActivity.showCalculatorBank);
		showPaymentPrintCheck.setChecked(BaseActivity.showPaymentPrint);
		showTypeBillPrintCheck.setChecked(BaseActivity.showTypeBillPrint);

		editTotalReadOnlyCheck.setChecked(BaseActivity.editTotalReadOnly);
		changePriceTotalPosCheck.setChecked(BaseActivity.changePriceTotalPos);
		useSpecialDesignDeliveryBillCheck.setChecked(GlobalSettings.useSpecialDesignDeliveryBill);
		printBillByGroupsPosCheck.setChecked(GlobalSettings.printBillByGroupsPos);

		showGroupsOneScreenPosCheck.setChecked(BaseActivity.showGroupsOneScreenPos);
		printLatinOrderDefCheck.setChecked(BaseActivity.printLatinOrderDef);
		printPosLatinDefaultCheck.setChecked(BaseActivity.printPosLatinDefault);

		// The numeric fields are restored after the check boxes. Because updateTime was clamped on
		// save, it shows at least 1 once it has been saved through this screen.
		groupCountPosEdit.setInt(BaseActivity.posGroupCount);
		materialCountPosEdit.setInt(BaseActivity.posMaterialCount);
		
		tableCountEdit.setInt(BaseActivity.tableCount);
		priceCountEdit.setInt(BaseActivity.priceCount);
		groupHeightEdit.setInt(BaseActivity.groupHeight);
		detailsWidthEdit.setInt(BaseActivity.detailsWidth);

		useUnityOneSalesCheck.setChecked(BaseActivity.useUnityOneSales);

		updateTimeEdit.setInt(BaseActivity.updateTime);
		
		// setDouble2 is the setter paired with getDouble in saveSettings for the same fractional
		// value.
		addQtyEdit.setDouble2(BaseActivity.addQty);
		maxDailyEdit.setInt(BaseActivity.maxDaily);
		
		posPatternsDefEdit.setGUID(BaseActivity.posPatternsDef);
		assemblePosEdit.setGUID(BaseActivity.assemblePos);
		disassemblyPosEdit.setGUID(BaseActivity.disassemblyPos);
		
		openTableMaterials1Edit.setGUID(BaseActivity.openTableMaterials1);
		openTableMaterials2Edit.setGUID(BaseActivity.openTableMaterials2);
		
		// mergeTime is a string in GlobalSettings, not a GUID, and a value saved through this
		// screen is never empty.
		mergeTimeEdit.setTime(GlobalSettings.mergeTime);
		
		showroomsDefEdit.setGUID(BaseActivity.showroomsDef);
		groupsPosDefEdit.setGUID(BaseActivity.groupsPosDef);
		}
	
	// hides or disables the options that the current app type does not use
	public final void applyVisibilityRules(){
		// The empty branch keeps everything shown for types 1, 12, 11, 14 and 13. Every other type
		// loses the max-daily and merge-time rows and the restart-number, quick-price-total and
		// unity boxes. These types also lose printOrdersDepartments, except type 6, which keeps
		// it.
		if(			AppConfig.appType==1
				|	AppConfig.appType==12
				|	AppConfig.appType==11
				|	AppConfig.appType==14
				|	AppConfig.appType==13){
			
		}else{
			
			findViewById(R.id.layoutMaxDaily).setVisibility(View.GONE);
			findViewById(R.id.layoutMergeTime).setVisibility(View.GONE);
			restartNumberDayCheck.setVisibility(View.GONE);
			quickPriceTotalCheck.setVisibility(View.GONE);
			useUnityOneSalesCheck.setVisibility(View.GONE);
			if(AppConfig.appType!=6){
				printOrdersDepartmentsCheck.setVisibility(View.GONE);
			}
		}
		
		// Only types 1 and 11 keep the requests-only box; here it is looked up by id although
		// usePosRequestsOnlyCheck holds the same view.
		if(			AppConfig.appType==1
				|	AppConfig.appType==11){
			
		}else
			findViewById(R.id.checkUsePosRequestsOnly).setVisibility(View.GONE);
		
		if(			AppConfig.appType==1
				|	AppConfig.appType==12){
			
		}else{
			
			findViewById(R.id.layoutAssemblePos).setVisibility(View.GONE);
			showBalancesQuickCheck.setVisibility(View.VISIBLE);
		}
		
		// Type 7 falls into the else branches above as well, so it also loses the rows hidden
		// there, plus the table, drawer, host, remote-print, Latin-order and call-log options
		// here.
		if(			AppConfig.appType==7){
			
			changeTablesCheck.setVisibility(View.GONE);
			showMergeTableCheck.setVisibility(View.GONE);
			showHostCheck.setVisibility(View.GONE);
			showOpenDrawerCheck.setVisibility(View.GONE);
			calculatorAfterMaterialCheck.setVisibility(View.GONE);
			printRemoteSystemCheck.setVisibility(View.GONE);
			closeAfterDrawerCheck.setVisibility(View.GONE);
			printLatinOrderDefCheck.setVisibility(View.GONE);

			findViewById(R.id.layoutTableCount).setVisibility(View.GONE);
			findViewById(R.id.layoutShowroomsDef).setVisibility(View.GONE);
			findViewById(R.id.layoutUpdateTime).setVisibility(View.GONE);
			findViewById(R.id.layoutOpenTableMaterials).setVisibility(View.GONE);
			findViewById(R.id.layoutCallLogMain).setVisibility(View.GONE);
		}
		
		// Type 14 is in the first group, so its merge-time row stays visible and editable; this
		// block still removes the pattern, showroom, group, quantity, price-count and table rows.
		// layoutUpdateTime and layoutOpenTableMaterials may already be hidden by the type-7 block,
		// but hiding them again is harmless.
		if(AppConfig.appType==14){
			findViewById(R.id.layoutOrderOption00).setVisibility(View.GONE);
			findViewById(R.id.layoutOpenTableMaterials).setVisibility(View.GONE);
			findViewById(R.id.layoutUpdateTime).setVisibility(View.GONE);
			findViewById(R.id.layoutPosPatternsDef).setVisibility(View.GONE);
			findViewById(R.id.layoutShowroomsDef).setVisibility(View.GONE);
			findViewById(R.id.layoutGroupsPosDef).setVisibility(View.GONE);
			findViewById(R.id.layoutAddQty).setVisibility(View.GONE);
			findViewById(R.id.layoutPriceCount).setVisibility(View.GONE);
			findViewById(R.id.layoutTableCount).setVisibility(View.GONE);
			
		}
		
		// Types 2, 5, 3, 8 and 6 hide the barcode-card, remote-print, quick-balance, host and
		// drawer boxes and the whole call-log section.
		if(			AppConfig.appType==2
				|	AppConfig.appType==5
				|	AppConfig.appType==3
				|	AppConfig.appType==8
				|	AppConfig.appType==6){

			useBarcodeCardCheck.setVisibility(View.GONE);
			printRemoteSystemCheck.setVisibility(View.GONE);
			showBalancesQuickCheck.setVisibility(View.GONE);
			showHostCheck.setVisibility(View.GONE);
			showOpenDrawerCheck.setVisibility(View.GONE);
			closeAfterDrawerCheck.setVisibility(View.GONE);
			findViewById(R.id.layoutCallLogMain).setVisibility(View.GONE);
		}
		
		// Without fullVersion, the verification box, both open-table pickers and the assembly
		// picker are disabled but stay visible; disassemblyPosEdit is not among them. A disabled
		// control keeps the value it was loaded with, so saveSettings writes that value back.
		if(!AppConfig.fullVersion){
			verificationMaterialCheck.setEnabled(false);
			openTableMaterials1Edit.setEnabled(false);
			openTableMaterials2Edit.setEnabled(false);
			assemblePosEdit.setEnabled(false);
		}
	}
	
	}
