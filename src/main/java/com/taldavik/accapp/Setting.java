/*
 * Holds the application's options as static fields and doubles as the activity that saves them.
 * startReseat puts hardcoded defaults back and then calls startSettingApp, which adjusts them for
 * the registered country, the main database type and the app mode. reloadSetting rebuilds the
 * state in a fixed order: reset, clear and refill the memory cache, read per-user values, then
 * read values stored with the all-zero GUID as the third argument. Each read passes the current
 * field as its default, so a missing key leaves the reset value in place. writeSettingSQL mirrors
 * those reads key for key, and finish asks whether to save before closing. settingLayout saves or
 * restores tagged controls in a view tree.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.TimeEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbGlobal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Used in two ways: other code reads and writes its static fields, and an instance runs as a
 * settings screen. Many fields used below, such as styleIndex, isShowCode and numberMaxBox, are
 * inherited from ArbDbSetting, as are the unqualified getInt, getBool, setStr and similar
 * accessors. The two-argument accessors and the three-argument ones that take an explicit GUID
 * reach different stored values. Each option must therefore be read and written with the same
 * arity and key, or its value will not survive a save and a reload.
 */
public class Setting extends ArbDbSetting {

	/**
	 * Declared initial values apply only until startReseat runs, because that method assigns its
	 * own values to these flags. Flags with no initializer start false. In a few cases the two
	 * values differ: isShowCalculatorBank is declared true but reset to false, and
	 * isBanningSaleZeroPrice is declared true but reset to false. The reset values are the ones a
	 * reload falls back to when nothing is stored.
	 */
	public static boolean
			isUseUnityOneSales = true
			,isPrintPreview = true
			,isShowBalancesQuick = true
			,isShowCustomerOrdersPrint = true
			,isShowHost = true
			,isScreenServiceMat = true
			,isAccumulationMaterial = true
			,isAccumulationMaterialInPrinter = true
			,isShowGroupsOneScreenPos
			,isShowGroupsOneScreenMenu = true
			,isPrintBalanceCust = true
			,isPrintBalanceAcc = true
			,isPosAllowCancel = true
			,isActivationOptions//تفعيل الاعدادات واخفاءها
			,isShowTotalFinal
			,isChangePriceTotalAcc = true
			,isChangePriceTotalPos
			;
	
	/**
	 * Counts, sizes and indexes used by the POS, menu and print screens. startReseat resets them
	 * as well, and some of its values differ from these initializers: groupCountMenu goes from 5
	 * to 2 and materialCountMenu from 4 to 3. countPrintBill and countPrintOrder are clamped to at
	 * least 1 when loaded, and maxDaily to at least 25 when loaded or saved.
	 */
	public static int
			indexViewRest = 4
			,indexViewBill = 1
			,timerScreenSaver = 10
			,indexPrintFont
			,countAdditionalCode = 2
			,phoneLengthDef = 0
			,qtyDef = 1
			,indexBackup
			,maximumRoleSystem = 10
			,typeRoleSystem = 0
			,tableCount = 5
			,priceCount = 4
			,groupHeight = 10
			,detailsWidth = 10
			,updateTime = 30
			,barcodeCode = 0
			,barcodeQty = 0
			,barcodePrice = 0
			,groupCountPos = 5
			,groupCountMenu = 5
			,materialCountMenu = 4
			,materialCountPos = 4
			,sizeFontPrintBill = 10
			,sizeFontPrintReport = 10
			,sizeFontPrintOrder = 10
			,maxDaily = 100
			,countPrintBill = 1
			,countPrintOrder = 1
			;
	/**
	 * Free-text fields. Each is read in reloadSettingUser and written in writeSettingSQL through
	 * the two-argument accessors, under a key equal to the field name. printerInformation is the
	 * exception: it is read and written with the all-zero GUID argument.
	 */
	public static String
			clinicEmail = ""
			,clinicMobile = ""
			,clinicPhone = ""
			,specialization = ""
			,clinicAddress = ""
			,printerInformation = ""
			,doctorName = ""
			,barcodeExample = ""
			,barcodeBegin = ""
			;

	/**
	 * Default record GUIDs, loaded with getGUID and saved with setGUID. printerBillsDef is stored
	 * under the key "printersDef", not under its own name. When no Latin bills printer is stored,
	 * printerLatinBillsDef falls back to the bills printer that was just loaded.
	 */
	public static String 
			 printerBillsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2"
			,printerLatinBillsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2"
			,printerReportsDef = "8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2"
			,printerOrdersDef = "00000000-0000-0000-0000-000000000000"
			,posPatternsDef = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2"
			,assemblePosDef = "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2"
			,parentCustomerSupplierDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38"
			,parentSupplierDef = "1A1C59D1-7CED-409A-87F6-FA7580CADADB"
			,parentEmployeeDef = "EFBA7AFC-7FAC-47DA-8AEC-4A2FD5489C48"
			,showroomsDef = "00000000-0000-0000-0000-000000000000"
			,groupsPosDef = "00000000-0000-0000-0000-000000000000"
			,partDef = "00000000-0000-0000-0000-000000000000"

			,patternsStoreIn = "8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2"
			,patternsStoreOut = "8DC7CE8C-5278-5CD9-B2DD-89FD4D713CF2"
			,patternsRawProductsOut = "8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2"
			,patternsReadyProductIn = "8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2"
			,primaryMaterials = "00000000-0000-0000-0000-000000000000"
			;

	/**
	 * numReportPages starts at 2.5, but startReseat then sets it by device type: 2.5 when
	 * ArbGlobal.isTab reports a tablet and 1.5 otherwise. taxPosDelete is loaded from the key
	 * "taxDef", and numberAddQty is read and written as a double under its own name.
	 */
	public static double numReportPages = 2.5,taxPosDelete = 0,numberAddQty=1;
	/**
	 * Account and material GUID defaults. The four accounts are stored under "accountBox",
	 * "accountBank", "accountExpenses" and "accountRevenue". The two openTableMaterials fields use
	 * their own names with the all-zero GUID argument.
	 */
	public static String accBox = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C",accBank = "35FEBB40-3C8C-4128-B25F-57DA55DB125A",accExpenses = "00000000-0000-0000-0000-000000000000",accRevenue = "00000000-0000-0000-0000-000000000000",openTableMaterials1 = "00000000-0000-0000-0000-000000000000",openTableMaterials2 = "00000000-0000-0000-0000-000000000000";

	static public boolean  isBanningSaleZeroPrice = true//منع البيع على السعر صفر
	,isAllowNegativeStocks,isAllowCustNameRepeat
	,isUsePrinterEpsonOld,isTestPrintersStartup//اختبار الطابعة عند بدء النظام
	,isQRLargePrint//تكبير الباركود عند الطباعة ان امكن
	,isNotShowGroups
	,isPermanenceHR//اذن ثابت لمحاسبة الموظفين
	,isCompanyFontLargePrint//تكبير خط اسم الشركة عند الطباعة
	,isFavMain
	,isSaveDatePrinting = true//الاحتفاظ بالتاريخ عند الطباعة
	,isSavePrint
	,isUsePosRequestsOnly//الطلبات في نقاط البيع بدون طاولات
	,isSaveLocation//احداثيات الموقع الجغرافي عند الحفظ
	,isSaveBillNegative,isFieldCustomerPos = true
	,isBorderBold//زيادة سمك خطوط الجداول في الطباعة
	,isShowInfoReport = true
	,isPrintTotalQty,isPrintTaxDetails,isCloseAfterDeliver
	,isRestartNumberDay//اعادة ترقيم الفواتير كل يوم
	,isQuickPriceTotal = true
	,isPrintBillPos = true
	,isPrintNotesBill,isPrintBarocdeMat
	,isPrintUnityBill
	,isShowPrice = true,isShowPosScreen = true,isShowDiscExtraTable = true
	,isUseBranchNumber //استخدام ارقام الفواتير الخاصة بكل فرع عند طباعتها
	;
	public static boolean	 isAutoBackup = true
			,isZipBackup
			,isTotalOrder

			//الافتراضيات
			,isGiftTaxtPrint//اظهار زر هدية في فاتورة الضريبة
			,isFinalPriceMatPrint = true
			,isUseTaxCardName//اظهار اسم البطاقة بدل رقمها في طباعة فاتورة الضريبه الاجمالية
			,isTaxPrintQr//طباعة رمز الاستجابة السريعة لفاتورة ضريبة المبيعات
 			,isPrintLatinOrderDef
			,isPrintTypePos//نوع الدفع
			,isPrintStatePos//حالة الفاتورة (طلب،معلق،فاتورة)
			,isPrintPayTypePos = false//تفعيل اناواع الدفع (نقطة البيع)
			,isPrintLatinDefault
			,isManufacturedMaterial// Use raw materials for the finished product
			,isPrintOrdersDepartments
			,isAllowModifyAfterPrinting//السماح بالتعديل بعد الطباعة
			,isShowCalculatorBank = true
			,isShowCalculatorAfterMaterial
			,isShowCalculatorAfterPrinting
			,isShowPaymentPrint//اظهار المدفوع في الطباعة
			,isShowTypeBillPrint//اظهار نوع عملية الدفع في المتبقي في الطباعة
			,isCloseAfterDrawer//اغلاق كرسي المحاسبة بعد فتح الدرج
			,isShowAdditionalBill//Show the add amount field in the bill
			,isPrintTaxCust = true
			,isLogoPrint = true
			,isAllowModifyAfterClosed = true
			,isChangeTables = true
			,isOffersMaterials,isOffersMoreMats,isOffersShowUnity,isOffersTotalMaterials
			,isPriceOrder
			,isPrintBoldFontBill = true,isPrintBoldFontReport = true
			,isPrintCustInfo,isPrintCustInfoQr
			,isPrintRemoteSystem
			,isPrintReportColor = true,isPrintReportIncidentally
			,isPrintShowCurrency = true,isPrintShowLatin,isPrintShowLatinOrder,isPrintTotalDown
			,isPrintUser = true
			,isSaveOrdersAdministrator = true,isSaveOrdersPassword,isSaveOrdersQuickly = true
			,isShowAddressCust,isShowClosePos,isShowGiftPos = true,isShowMergeTable = true,isShowOpenDrawer = true,isShowQtyPrint = true
			,isTaxPosUpDateDelete
			,isUseBarcodeCard;

	/**
	 * Shared checked-change listener. Any CompoundButton given this listener only shows the
	 * restart-needed message when toggled; it neither stores the value nor changes a field.
	 */
	public CompoundButton.OnCheckedChangeListener changeSettingMes = new CompoundButton.OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {changeSettingMain();}};
	
	/**
	 * Returns every option it names to a hardcoded value without touching stored settings; the
	 * values from storage are layered on afterwards by reloadSetting. The year bounds are
	 * recomputed from the current date, and numReportPages depends on the device. The last step,
	 * startSettingApp, runs after all assignments so that its country, database and mode overrides
	 * replace the generic values set here.
	 */
	public static void startReseat() {
		// SmartPos starts on style 0 and every other mode on style 1. The style stored in the user
		// scope can later replace this in reloadSettingUser.
		styleIndex = (TypeApp.modeApp== ArbDbTypeApp.ModeApp.SmartPos)?0:1;
		styleIndexOld = 0;
		isUseLatinName=false;isShowLatinName=false;isShowCodeCard=true;isShowCodeCust=true;isUseRightLang=false;isAlignRightAuto=true;isReportCenter=true;isLogoBig=false;isNewAfterAdd=true;isNewAfterModified=true;isNewAfterPrint=true;isShowProcesses=false;isUsePriceDistribution=false;
		isKeepScreen=true;isShowIcon=true;isShowBalanceMainAccount=false;isShareWhatsapp=false;isIconDelete=true;isFileMangerOut2=false;isSyncStartup2=true;isSyncFast=true;isUserStatus=false;isSaveLocation=false;isChangePriceTotalAcc=true;isChangePriceTotalPos=false;isSaveBillNegative=false;isAutoSizeImage=true;isShowAdditionalBill=false;isAllowNamesRepeat=false;isAllowPhoneRepeat=false;isAllowCustNameRepeat=false;
		//-------------------------------------------------------------
		isShowBillNumber=true;isShowBillDayNum=true;isShowPosPatternsTitle=true;isDeleteFinalDB=false;isModifiedBillDB=false;isCostByWarehouse=false;isCostByCostCenter=true;
		//-------------------------------------------------------------
		isFormatNumSystem=true;isThousandsCommas=false;isShowCode=true;database1="Data;";companyName="Company name";companyInformation="Company information\nCompany address";printerInformation="Print information";branchInformation="";branchDef="00000000-0000-0000-0000-000000000000";taxNumber="";numberAddQty=1;
		maxDaily=100;
		openTableMaterials1="00000000-0000-0000-0000-000000000000";
		openTableMaterials2="00000000-0000-0000-0000-000000000000";
		//-------------------------------------------------------------
		isCompanyFontLargePrint=false;isQRLargePrint=false;isUseDateReportServer=true;isConsolidateNumberAcc=false;isUsePrinterEpsonOld=false;isPermanenceHR=false;isActivationOptions=false;isCloseAfterDeliver=false;isForceCostCustAuto=false;isShowDiscExtraTable=true;isUseDateSA=false;isUseBranchNamePrint=false;
		isFavMain=false;
		//-------------------------------------------------------------
		isShowPrice=true;isShowQty=false;isShowHost=true;isPrintPreview=true;isScreenServiceMat=true;isShowClosePos=false;isShowPosScreen=true;
		// Backup flags. startSettingApp then replaces isAutoBackup, making it true only for the
		// SQLite2 main database type.
		isAutoBackup = true;isZipBackup=false;isMemoryBackup=false;isDriveBackup=false;isOneBackup=false;
		isMatWarehouseAuto=false;isMatWarehouseHide=false;isMatWarehouseWarning=false;isMatWarehouseAllow=false;
		isAccumulationMaterial=(true);isAccumulationMaterialInPrinter=(true);
		isShowGroupsOneScreenPos=false;isShowGroupsOneScreenMenu=true;isShowBalancesQuick=true;
		isPriceOrder=false;isShowTotalFinal=false;isTotalOrder=false;isLockFiscalYear=false;
		isShowQtyPrint=true;isGiftTaxtPrint=false;isUseTaxCardName=false;isPrintLatinOrderDef=false;isPrintTypePos=false;isPrintStatePos=false;isPrintPayTypePos=false;isManufacturedMaterial=false;isUseUnityOneSales=true;
		indexCustScreen=0;indexPriceScreen=6;
		// Both bounds come from the current year: the first and last day of that year in
		// yyyy-MM-dd form. In reloadSetting, a stored beginYear and then stored dates can replace
		// them.
		beginningDate=getBeginningDate();closingDate=getClosingDate();

		// Default ports, read back per user in reloadSettingUser under the keys "portSQL" and
		// "portHosts".
		portSQL=3309;portHosts=2528;

		// -1 is the value that reloadSetting falls back to when "indexManufactureCast" is not
		// stored.
		indexManufactureCast=-1;
		// The menu values here (2 groups, 3 materials) differ from the field initializers, and
		// these are the ones that apply after a reload. Part mode later changes groupCountPos to 3
		// in startSettingApp.
		groupCountPos=5;materialCountPos=4;materialCountMenu=3;groupCountMenu=2;
		maximumRoleSystem=10;typeRoleSystem=0;
		tableCount=5;priceCount=4;groupHeight=10;detailsWidth=10;taxPosDelete=0.0;roundPriceMaterialPos=0;indexViewRest=4;indexViewBill=1;decimalNumberPrice=2;decimalNumberQty=3;showUnityCount=3;showMaxSearch=100;
		qtyDef=1;phoneLengthDef=0;countAdditionalCode=2;indexPrintQrType=3;sizeFontPrintBill=10;sizeFontPrintOrder=10;sizeFontPrintReport=10;countPrintBill=1;countPrintOrder=1;numReportPages=2.5;roundPrint=0.0;
		accBox="E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";accBank="35FEBB40-3C8C-4128-B25F-57DA55DB125A";accExpenses="00000000-0000-0000-0000-000000000000";accRevenue="00000000-0000-0000-0000-000000000000";
		posPatternsDef="8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";assemblePosDef="9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2";printerBillsDef="8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";
		printerLatinBillsDef="8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";printerReportsDef="8DC1CF8C-527C-1CD9-C1DD-E9FD4D713CF2";printerOrdersDef="00000000-0000-0000-0000-000000000000";
		showroomsDef="00000000-0000-0000-0000-000000000000";groupsPosDef="00000000-0000-0000-0000-000000000000";
		parentCustomerSupplierDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
		parentCustomerDef = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
		parentSupplierDef = "1A1C59D1-7CED-409A-87F6-FA7580CADADB";
		parentEmployeeDef = "EFBA7AFC-7FAC-47DA-8AEC-4A2FD5489C48";
		companyGUID="8A17E273-2DB1-44A6-BEB7-66318D4F9A39";screenLogoGUID="00000000-0000-0000-0000-000000000000";
		partDef="00000000-0000-0000-0000-000000000000";
		patternsReadyProductIn="8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2";patternsRawProductsOut="8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2";patternsStoreIn="8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2";patternsStoreOut="8DC7CE8C-5278-5CD9-B2DD-89FD4D713CF2";primaryMaterials="00000000-0000-0000-0000-000000000000";
		//-------------------------------------------------------------
		isPrintBillPos=true;isSaveDatePrinting=true;isSavePrint=false;isPrintBoldFontBill=true;isPrintBoldFontReport=true;isPrintNotesBill=false;isPrintUnityBill=false;isPrintBarocdeMat=false;isPrintUser=true;isPrintTotalQty=false;isPrintTaxDetails=false;isPrintShowLatin=false;isPrintShowLatinOrder=false;isPrintShowCurrency=true;isPrintTotalDown=false;isPrintCustInfo=false;isPrintCustInfoQr=false;isTaxPrintQr=false;isPrintBarcodeInvoice=false;isPrintQrInvoiceOffline=true;isPrintReportIncidentally=false;isExchangeMaterialsPOS=false;isIncludeQtyBalancePOS=true;
		indexPrintFont=0;timerScreenSaver=10;isPrintReportColor=true;isTestPrintersStartup=false;isPrintBalanceCust=true;isPrintTaxCust=true;isPrintBalanceAcc=true;isFinalPriceMatPrint=true;isLogoPrint=true;isUseBranchNumber=false;isPrintRemoteSystem=false;isPrintOrdersDepartments=false;isAllowModifyAfterPrinting=false;
		//-------------------------------------------------------------
		isSaveOrdersQuickly=true;isSaveOrdersAdministrator=true;isSaveOrdersPassword=false;isChangeTables=true;isUseBarcodeCard=false;isFieldCustomerPos=true;isShowMergeTable=true;isShowGiftPos=true;isAllowModifyAfterClosed=true;isOffersMaterials=false;isCloseAfterDrawer=false;isShowOpenDrawer=true;isAllowNegativeStocks=false;isBanningSaleZeroPrice=false;isOffersTotalMaterials=false;isOffersMoreMats=false;isOffersShowUnity=false;isShowAddressCust=false;isConsolidateNumberPOS=true;isConsolidateNumDayPOS=true;isConsolidateTypePOS=true;isShowImagePOS=true;isShowImageCard=true;isRestartNumberDay=false;
		isQuickPriceTotal=true;isPosAllowCancel=true;isNotShowGroups=false;isUsePosRequestsOnly=false;isShowCalculatorAfterPrinting=false;isShowCalculatorBank=false;isShowCalculatorAfterMaterial=false;isShowPaymentPrint=false;isShowTypeBillPrint=false;isPrintBillServer=false;isPrintCustBranch=false;isPrintLatinDefault=false;
		//-------------------------------------------------------------
		isShowCustomerOrdersPrint=true;isShowInfoReport=true;isBorderBold=false;isPrintOrdersServer=true;isPartPos = true;partPosType=1;isPartCurrency=false;isPartCostCenter=false;isPartHR=false;isPartEMR=false;isPartAppointments=false;updateTime=30;clinicEmail="";clinicMobile="";clinicPhone="";specialization="";clinicAddress="";doctorName="";customerMes="";indexBackup=0;
		mergeTime1="00:00";barcodeExample="";barcodeBegin="";barcodeCode=0;barcodeQty=0;barcodePrice=0;
		isUsePartialTranslations=false;isCheckBeforeSavingBill=true;
		//-------------------------------------------------------------
		if (ArbGlobal.isTab(Global.activity)) {numReportPages=2.5;}
		else {numReportPages=1.5;}
		// Must stay last. For example, SmartPos mode sets isShowCode and isShowCodeCard to false
		// there, overriding the true values assigned above.
		startSettingApp();
	}

	/**
	 * The pattern's only letter field is yyyy. The "-01-01" part has no pattern letters, so it is
	 * copied as literal text, giving the first day of the current year. Locale.US keeps the digits
	 * Western. If formatting throws, the error is logged and a fixed fallback string is returned.
	 */
	public static String getBeginningDate() {
		try {
			Date d = new java.util.Date();
			SimpleDateFormat sdfm = new SimpleDateFormat("yyyy-01-01", Locale.US);
			return sdfm.format(d);
		} catch (Exception e) {Global.addError("Acc326", e);}
		return "2021-01-01";
	}

	/**
	 * Works like getBeginningDate, with "-12-31" as the literal suffix, so the result is the last
	 * day of the current year. On an exception it logs and returns a fixed fallback.
	 */
	public static String getClosingDate() {
		try {
			Date d = new java.util.Date();
			SimpleDateFormat sdfm = new SimpleDateFormat("yyyy-12-31", Locale.US);
			return sdfm.format(d);
		} catch (Exception e) {Global.addError("Acc326", e);}
		return "2021-12-31";
	}

	/**
	 * Keeps the previous index in styleIndexOld before replacing it, so code that compares old and
	 * new styles sees the change. The index is written twice: once under the current user GUID,
	 * which is the scope reloadSettingUser reads it from, and once under the all-zero GUID. A
	 * failure in either write is logged, not thrown.
	 */
	public static void setStyle(int index) {
		try {
			styleIndexOld = ArbDbSetting.styleIndex;
			styleIndex = index;
			setInt("styleIndex", index, getUserGUID());
			setInt("styleIndex", index, "00000000-0000-0000-0000-000000000000");
		} catch (Exception e) {Global.addError("Acc326", e);}
	}

	/**
	 * Derives defaults that depend on the environment. It runs only at the end of startReseat, so
	 * every value set here can still be replaced by a stored key during reloadSetting. Later
	 * statements override earlier ones, so order matters. partPosType is first set to 1 for modes
	 * other than Business1 and Simplified, then set to 0 for those two modes. MSSQL forces
	 * isMatWarehouseAuto true after the mode-based line. Worked example, Waiter1 on SQLite2:
	 * isPrintPreview false, isSaveOrdersQuickly true, partPosType 1, numberMaxBox 50, isAutoBackup
	 * true, isShowProcesses false, isPrintOrdersServer false.
	 */
	public static void startSettingApp() {
		// For Saudi registration this raises indexPrintQrType from the reset value 3 to 4 and
		// enables payment-type printing. Every other country instead turns on isModifiedBillDB.
		if (Global.getCountryRegister() == ArbDbClass.CountryRegister.Saudi) {
			indexPrintQrType = 4;
			isPrintPayTypePos=true;
		} else {
			isModifiedBillDB = true;
		}
		isKeepScreen = Global.isApplication1();
		isAutoBackup = (Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2);
		isShowProcesses = (Global.getTypeMain()!= ArbSQLClass.TypeSQL.SQLite2);
		isMatWarehouseAuto = (TypeApp.modeApp== ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Simplified);
		// Print preview is off for the four order-taking or kiosk-style modes listed and on
		// otherwise. isSaveOrdersQuickly is on for three of those four, but not for SmartPos.
		isPrintPreview = (TypeApp.modeApp!= ArbDbTypeApp.ModeApp.Waiter1 && TypeApp.modeApp!= ArbDbTypeApp.ModeApp.Delivery && TypeApp.modeApp!= ArbDbTypeApp.ModeApp.Catalogue && TypeApp.modeApp!= ArbDbTypeApp.ModeApp.SmartPos);
		isSaveOrdersQuickly = (TypeApp.modeApp== ArbDbTypeApp.ModeApp.Waiter1 || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Delivery || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Catalogue);
		if(!(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Simplified)) partPosType=1;
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Simplified || TypeApp.modeApp== ArbDbTypeApp.ModeApp.POS || TypeApp.modeApp== ArbDbTypeApp.ModeApp.SmartPos) showUnityCount=1;
		// True only for main database types other than SQLite2, MySQL and Web; MSSQL is one type
		// that gives true.
		isPrintOrdersServer = (Global.getTypeMain()!= ArbSQLClass.TypeSQL.SQLite2 && Global.getTypeMain()!= ArbSQLClass.TypeSQL.MySQL && Global.getTypeMain()!= ArbSQLClass.TypeSQL.Web );
		// numberMaxBox by mode: 0 for Business1, Simplified and SmartPos; 25 for Pocket; 50 for
		// Catalogue, Waiter1 and Delivery. Any other mode keeps whatever value it already had.
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Simplified) {isPartPos=false;partPosType=0;numberMaxBox=0;}
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.SmartPos) {isPartPos=false;numberMaxBox=0;isShowCalculatorAfterPrinting=true;isShowCodeCard=false;isShowCode=false;}
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Pocket){numberMaxBox=25;isShowCode=false;}
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Catalogue) numberMaxBox=50;
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Waiter1) numberMaxBox=50;
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Delivery) numberMaxBox=50;
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Part) {isShowPrice=true;groupCountPos=3;isKeepScreen=true;}
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Customer) isShowPrice=true;
		if(TypeApp.modeApp== ArbDbTypeApp.ModeApp.Admin1) isShowPrice=true;
		if(Global.getTypeMain()== ArbSQLClass.TypeSQL.MSSQL) {isMatWarehouseAuto=true;isPrintBalanceCust=false;isPrintBalanceAcc=false;}
	}

	/**
	 * Loads per-user options through the two-argument getters, each with the field's current value
	 * as the default, so a missing key keeps the reset value. It does nothing when the current
	 * user GUID equals the all-zero GUID. A failure in one read is logged and stops the method.
	 * Fields read before the failure keep their new values, and fields after it keep their reset
	 * values.
	 */
	public static void reloadSettingUser() {
		Global.addMes("reloadSettingUser: " + getUserGUID());
		if (getUserGUID().equals("00000000-0000-0000-0000-000000000000")) {return;}
		// When the logged-in user differs from the last recorded one, the new GUID is recorded and
		// written to the register, and the memory cache is reloaded before any reads. This keeps
		// the reads below from returning the previous user's values.
		if (!lastLoginUserGUID.equals(getUserGUID())) {lastLoginUserGUID = getUserGUID();writeRegister();reloadMemorySetting();}
		try {
			// Read with an explicit user GUID, matching the first write in setStyle.
			styleIndex = getInt("styleIndex",styleIndex, getUserGUID());
			// The user's language defaults to the database language. isUseRightLang has no stored
			// value of its own to fall back on, so it defaults to true exactly when that language
			// index is 1. For example, with indexLangUser equal to 1 and no stored isUseRightLang,
			// the result is true.
			indexLangUser=getInt("indexLangUser",indexLangDB);
			Boolean isLang1 = indexLangUser==1;
			isUseLatinName=getBool("isUseLatinName",isUseLatinName);
			isUseRightLang=getBool("isUseRightLang",isLang1);
			isAlignRightAuto=getBool("isAlignRightAuto",isAlignRightAuto);
			isFormatNumSystem=getBool("isFormatNumSystem",isFormatNumSystem);
			isThousandsCommas=getBool("isThousandsCommas",isThousandsCommas);
			isShowCode=getBool("isShowCode",isShowCode);
			isNewAfterAdd=getBool("isNewAfterAdd",isNewAfterAdd);
			isNewAfterModified=getBool("isNewAfterModified",isNewAfterModified);
			isNewAfterPrint=getBool("isNewAfterPrint",isNewAfterPrint);
			isShowProcesses=getBool("isShowProcesses",isShowProcesses);
			isUsePriceDistribution=getBool("isUsePriceDistribution",isUsePriceDistribution);
			isKeepScreen=getBool("isKeepScreen",isKeepScreen);
			isSyncStartup2=getBool("isSyncStartup2",isSyncStartup2);
			isSyncFast=getBool("isSyncFast",isSyncFast);
			isSaveLocation=getBool("isSaveLocation",isSaveLocation);
			isSaveBillNegative=getBool("isSaveBillNegative",isSaveBillNegative);
			isCloseAfterDeliver=getBool("isCloseAfterDeliver",isCloseAfterDeliver);
			isShowPrice=getBool("isShowPrice",isShowPrice);
			isShowQty=getBool("isShowQty",isShowQty);
			isShowHost=getBool("isShowHost",isShowHost);
			isPrintPreview=getBool("isPrintPreview",isPrintPreview);
			// The stored key is "isPrintBill", not the field name. writeSettingSQL uses the same
			// key.
			isPrintBillPos=getBool("isPrintBill",isPrintBillPos);
			isSaveDatePrinting=getBool("isSaveDatePrinting",isSaveDatePrinting);
			isAccumulationMaterial=getBool("isAccumulationMaterial",isAccumulationMaterial);
			isAccumulationMaterialInPrinter=getBool("isAccumulationMaterialInPrinter",isAccumulationMaterialInPrinter);
			isSavePrint=getBool("isSavePrint",isSavePrint);
			isPrintBoldFontBill=getBool("isPrintBoldFontBill",isPrintBoldFontBill);
			isPrintBoldFontReport=getBool("isPrintBoldFontReport",isPrintBoldFontReport);
			isPrintNotesBill=getBool("isPrintNotesBill",isPrintNotesBill);
			isPrintUnityBill=getBool("isPrintUnityBill",isPrintUnityBill);
			isPrintBarocdeMat=getBool("isPrintBarocdeMat",isPrintBarocdeMat);
			isPrintTotalQty=getBool("isPrintTotalQty",isPrintTotalQty);
			isPrintCustInfo=getBool("isPrintCustInfo",isPrintCustInfo);
			isPrintCustInfoQr=getBool("isPrintCustInfoQr",isPrintCustInfoQr);
			isPrintBarcodeInvoice=getBool("isPrintBarcodeInvoice",isPrintBarcodeInvoice);
			isPrintQrInvoiceOffline=getBool("isPrintQrInvoiceOffline",isPrintQrInvoiceOffline);
			isPrintReportIncidentally=getBool("isPrintReportIncidentally",isPrintReportIncidentally);
			isPrintReportColor=getBool("isPrintReportColor",isPrintReportColor);
			isTestPrintersStartup=getBool("isTestPrintersStartup",isTestPrintersStartup);
			isPrintBalanceCust=getBool("isPrintBalanceCust",isPrintBalanceCust);
			isPrintBalanceAcc=getBool("isPrintBalanceAcc",isPrintBalanceAcc);
			isPrintRemoteSystem=getBool("isPrintRemoteSystem",isPrintRemoteSystem);
			isAllowModifyAfterPrinting=getBool("isAllowModifyAfterPrinting",isAllowModifyAfterPrinting);
			//-------------------------------------------------------------
			isSaveOrdersQuickly=getBool("isSaveOrdersQuickly",isSaveOrdersQuickly);
			isSaveOrdersAdministrator=getBool("isSaveOrdersAdministrator",isSaveOrdersAdministrator);
			isSaveOrdersPassword=getBool("isSaveOrdersPassword",isSaveOrdersPassword);
			isChangeTables=getBool("isChangeTables",isChangeTables);
			isUseBarcodeCard=getBool("isUseBarcodeCard",isUseBarcodeCard);
			isFieldCustomerPos=getBool("isFieldCustomerPos",isFieldCustomerPos);
			isShowMergeTable=getBool("isShowMergeTable",isShowMergeTable);
			isShowGiftPos=getBool("isShowGiftPos",isShowGiftPos);
			isAllowModifyAfterClosed=getBool("isAllowModifyAfterClosed",isAllowModifyAfterClosed);
			isOffersMaterials=getBool("isOffersMaterials",isOffersMaterials);
			isCloseAfterDrawer=getBool("isCloseAfterDrawer",isCloseAfterDrawer);
			isShowOpenDrawer=getBool("isShowOpenDrawer",isShowOpenDrawer);
			isAllowNegativeStocks=getBool("isAllowNegativeStocks",isAllowNegativeStocks);
			isBanningSaleZeroPrice=getBool("isBanningSaleZeroPrice",isBanningSaleZeroPrice);
			isOffersTotalMaterials=getBool("isOffersTotalMaterials",isOffersTotalMaterials);
			isShowAddressCust=getBool("isShowAddressCust",isShowAddressCust);
			//-------------------------------------------------------------
			isShowCalculatorAfterPrinting=getBool("isShowCalculatorAfterPrinting",isShowCalculatorAfterPrinting);
			isShowCalculatorBank=getBool("isShowCalculatorBank",isShowCalculatorBank);
			isShowCalculatorAfterMaterial=getBool("isShowCalculatorAfterMaterial",isShowCalculatorAfterMaterial);
			isShowPaymentPrint=getBool("isShowPaymentPrint",isShowPaymentPrint);
			isShowTypeBillPrint=getBool("isShowTypeBillPrint",isShowTypeBillPrint);
			isPrintCustBranch=getBool("isPrintCustBranch",isPrintCustBranch);
			isPrintLatinDefault=getBool("isPrintLatinDefault",isPrintLatinDefault);
			//-------------------------------------------------------------
			isPrintBillServer=getBool("isPrintBillServer",isPrintBillServer);
			isPrintOrdersServer=getBool("isPrintOrdersServer",isPrintOrdersServer);
			// isServerSQL and isServerHosts act as one-time requests. If either is true and the
			// build is not a demo, the pair is copied into isRunServerSQL and isRunServerHosts and
			// the register is saved. Both keys are reset to false whether or not the copy
			// happened, so a request is acted on at most once. Example: isServerSQL true and
			// isServerHosts false on a full build gives isRunServerSQL true and isRunServerHosts
			// false.
			boolean isServerSQL=getBool("isServerSQL",false);
			boolean isServerHosts=getBool("isServerHosts",false);
			if (isServerSQL || isServerHosts) {
				if (!ArbDbSecurity.isDemo()) {isRunServerSQL = isServerSQL;isRunServerHosts = isServerHosts;writeRegister();}
				setBool("isServerSQL", false);setBool("isServerHosts", false);
			}
			//-------------------------------------------------------------
			isScreenServiceMat=getBool("isScreenServiceMat",isScreenServiceMat);
			isShowClosePos=getBool("isShowClosePos",isShowClosePos);
			isShowPosScreen=getBool("isShowPosScreen",isShowPosScreen);
			isShowBalancesQuick=getBool("isShowBalancesQuick",isShowBalancesQuick);
			//-------------------------------------------------------------
			isPriceOrder=getBool("isPriceOrder",isPriceOrder);
			isShowQtyPrint=getBool("isShowQtyPrint",isShowQtyPrint);
			isPrintLatinOrderDef=getBool("isPrintLatinOrderDef",isPrintLatinOrderDef);
			//-------------------------------------------------------------
			indexCustScreen=getInt("indexCustScreen",indexCustScreen);
			indexPriceScreen=getInt("indexPriceScreen",indexPriceScreen);
			// The bill font size uses the key "sizeFontPrint", and the bill copy count uses
			// "countPrint". A stored count of zero or less is replaced by 1, so a stored 0 prints
			// one copy.
			sizeFontPrintBill=getInt("sizeFontPrint",sizeFontPrintBill);
			sizeFontPrintOrder=getInt("sizeFontPrintOrder",sizeFontPrintOrder);
			sizeFontPrintReport=getInt("sizeFontPrintReport",sizeFontPrintReport);
			countPrintBill=getInt("countPrint",countPrintBill);if(countPrintBill<=0){countPrintBill=1;};
			countPrintOrder=getInt("countPrintOrder",countPrintOrder);if(countPrintOrder<=0){countPrintOrder=1;};
			numReportPages=getDouble("numReportPages",numReportPages);

			if (TypeApp.modeApp== ArbDbTypeApp.ModeApp.Catalogue) {
				// The menu falls back to the POS values saved before separate menu keys existed
				groupCountMenu=getInt("groupCountMenu",getInt("groupCount",groupCountMenu));
				materialCountMenu=getInt("materialCountMenu",getInt("materialCount",materialCountMenu));
				isShowGroupsOneScreenMenu=getBool("isShowGroupsOneScreenMenu",getBool("isShowGroupsOneScreen",isShowGroupsOneScreenMenu));
			} else {
				// Outside Catalogue mode the menu values come only from their own keys, with no
				// fallback to the POS keys "groupCount" and "materialCount".
				groupCountMenu=getInt("groupCountMenu",groupCountMenu);
				materialCountMenu=getInt("materialCountMenu",materialCountMenu);
				isShowGroupsOneScreenMenu=getBool("isShowGroupsOneScreenMenu",isShowGroupsOneScreenMenu);
			}
			//-------------------------------------------------------------
			groupCountPos = getInt("groupCount",groupCountPos);
			materialCountPos = getInt("materialCount",materialCountPos);
			isShowGroupsOneScreenPos=getBool("isShowGroupsOneScreen",isShowGroupsOneScreenPos);
			//-------------------------------------------------------------
			maximumRoleSystem = getInt("maximumRoleSystem",maximumRoleSystem);
			typeRoleSystem = getInt("typeRoleSystem",typeRoleSystem);
			tableCount=getInt("tableCount",tableCount);
			priceCount=getInt("priceCount",priceCount);
			groupHeight=getInt("groupHeight",groupHeight);
			detailsWidth=getInt("detailsWidth",detailsWidth);
			//-------------------------------------------------------------
			portSQL=getInt("portSQL",portSQL);
			portHosts=getInt("portHosts",portHosts);
			//-------------------------------------------------------------
			updateTime=getInt("updateTime",updateTime);
			clinicEmail=getStr("clinicEmail",clinicEmail);
			clinicMobile=getStr("clinicMobile",clinicMobile);
			clinicPhone=getStr("clinicPhone",clinicPhone);
			specialization=getStr("specialization",specialization);
			clinicAddress=getStr("clinicAddress",clinicAddress);
			doctorName=getStr("doctorName",doctorName);
			//-------------------------------------------------------------
			numberMaxBox=getInt("numberMaxBox",numberMaxBox);
			//-------------------------------------------------------------
			barcodeExample=getStr("barcodeExample",barcodeExample);
			barcodeBegin=getStr("barcodeBegin",barcodeBegin);
			barcodeCode=getInt("barcodeCode",barcodeCode);
			barcodeQty=getInt("barcodeQty",barcodeQty);
			barcodePrice=getInt("barcodePrice",barcodePrice);
			//-------------------------------------------------------------
			numberAddQty=getDouble("numberAddQty",numberAddQty);
			//-------------------------------------------------------------
			indexViewRest=getInt("indexViewRest",indexViewRest);
			indexViewBill=getInt("indexViewBill",indexViewBill);
			indexBackup=getInt("indexBackup",indexBackup);
			//-------------------------------------------------------------
			accBox = getGUID("accountBox",accBox);
			accBank = getGUID("accountBank",accBank);
			accExpenses = getGUID("accountExpenses",accExpenses);
			accRevenue = getGUID("accountRevenue",accRevenue);
			partDef = getGUID("partDef",partDef);
			// When the key is missing, the default is the current parentCustomerDef, not this
			// field's own value. After startReseat both hold the same GUID. parentCustomerDef is
			// then refreshed on the next line.
			parentCustomerSupplierDef = getGUID("parentCustomerSupplierDef",parentCustomerDef);
			parentCustomerDef = getGUID("parentCustomerDef",parentCustomerDef);
			parentSupplierDef = getGUID("parentSupplierDef",parentSupplierDef);
			parentEmployeeDef = getGUID("parentEmployeeDef",parentEmployeeDef);
			posPatternsDef = getGUID("posPatternsDef",posPatternsDef);
			// The Latin bills printer defaults to the bills printer just loaded. If only
			// "printersDef" is stored, both fields end up with that printer.
			printerBillsDef = getGUID("printersDef",printerBillsDef);
			printerLatinBillsDef = getGUID("printerLatinBillsDef",printerBillsDef);
			printerReportsDef = getGUID("printerReportsDef",printerReportsDef);
			printerOrdersDef = getGUID("printerOrdersDef",printerOrdersDef);
			showroomsDef = getGUID("showroomsDef",showroomsDef);
			groupsPosDef = getGUID("groupsPosDef",groupsPosDef);
			patternsStoreIn = getGUID("patternsStoreIn",patternsStoreIn);
			patternsStoreOut = getGUID("patternsStoreOut",patternsStoreOut);
			primaryMaterials = getGUID("primaryMaterials",primaryMaterials);
			patternsReadyProductIn = getGUID("patternsReadyProductIn",patternsReadyProductIn);
			patternsRawProductsOut = getGUID("patternsRawProductsOut",patternsRawProductsOut);
			//-------------------------------------------------------------
			showMaxSearch=getInt("showMaxSearch",showMaxSearch);
			qtyDef=getInt("qtyDef",qtyDef);
			//-------------------------------------------------------------
			isShowImagePOS=getBool("isShowImagePOS",isShowImagePOS);
			isShowImageCard=getBool("isShowImageCard",isShowImageCard);
			isFileMangerOut2=getBool("isFileMangerOut2",isFileMangerOut2);
			isShowAdditionalBill=getBool("isShowAdditionalBill",isShowAdditionalBill);
			isNotShowGroups= getBool("isNotShowGroups",isNotShowGroups);
			isUsePosRequestsOnly= getBool("isUsePosRequestsOnly",isUsePosRequestsOnly);
			//-------------------------------------------------------------
			branchInformation = getStr("branchInformation",branchInformation);
			branchDef = getGUID("branchDef",branchDef);
			isPosAllowCancel= getBool("isPosAllowCancel",isPosAllowCancel);
			screenLogoGUID = getGUID("screenLogoGUID",screenLogoGUID);
			isUseDateReportServer= getBool("isUseDateReportServer",isUseDateReportServer);
			isShowBalanceMainAccount= getBool("isShowBalanceMainAccount",isShowBalanceMainAccount);
			isShareWhatsapp= getBool("isShareWhatsapp",isShareWhatsapp);
			customerMes=getStr("customerMes",customerMes);
			isFavMain= getBool("isFavMain",isFavMain);
			isQRLargePrint=getBool("isQRLargePrint",isQRLargePrint);
		} catch (Exception e) {Global.addError("Acc328", e);}
	}

	/**
	 * Full rebuild, in this required order. First comes the reset to defaults, then the memory
	 * cache is cleared and refilled so the reads see current storage. Next come the per-user
	 * values, and last the values stored with the all-zero GUID argument. Each read falls back to
	 * the value already in the field, so the outcome for any option is its stored value if
	 * present, otherwise the startReseat or startSettingApp default. An exception is logged and
	 * leaves the later options at their reset values.
	 */
	public static void reloadSetting() {
		try {
			Global.addMes("reloadSetting: " + getUserGUID());
			startReseat();
			clearMemorySetting();
			reloadMemorySetting();
			reloadSettingUser();
			isPrintPayTypePos=getBool("isPrintPayTypePos",isPrintPayTypePos, "00000000-0000-0000-0000-000000000000");
			isModifiedBillDB=getBool("isModifiedBillDB",isModifiedBillDB, "00000000-0000-0000-0000-000000000000");
			indexPrintQrType=getInt("indexPrintQrType",indexPrintQrType, "00000000-0000-0000-0000-000000000000");
			isCostByWarehouse = getBool("isCostByWarehouse",isCostByWarehouse, "00000000-0000-0000-0000-000000000000");
			isCostByCostCenter = getBool("isCostByCostCenter",isCostByCostCenter, "00000000-0000-0000-0000-000000000000");
			isLogoBig = getBool("isLogoBig",isLogoBig, "00000000-0000-0000-0000-000000000000");
			// indexLangPrinter falls back to indexLangDB before indexLangDB is re-read on the next
			// line, so the fallback uses the database language still in memory. indexLangDB itself
			// falls back to 0, not to its current value.
			indexLangPrinter=getInt("indexLangPrinter",indexLangDB, "00000000-0000-0000-0000-000000000000");
			indexLangDB = getInt("indexLangDB",0, "00000000-0000-0000-0000-000000000000");
			startLangDB=getBool("startLangDB",true, "00000000-0000-0000-0000-000000000000");
			// The stored key is "taxDef", which differs from the field name.
			taxPosDelete=getDouble("taxDef",taxPosDelete, "00000000-0000-0000-0000-000000000000");
			roundPriceMaterialPos=getDouble("roundPriceMaterialPos",roundPriceMaterialPos, "00000000-0000-0000-0000-000000000000");
			isTaxPosUpDateDelete=getBool("isTaxPosUpDateDelete",isTaxPosUpDateDelete, "00000000-0000-0000-0000-000000000000");
			decimalNumberPrice=getInt("decimalNumberPrice",decimalNumberPrice, "00000000-0000-0000-0000-000000000000");
			openTableMaterials1=getGUID("openTableMaterials1",openTableMaterials1, "00000000-0000-0000-0000-000000000000");
			openTableMaterials2=getGUID("openTableMaterials2",openTableMaterials2, "00000000-0000-0000-0000-000000000000");
			decimalNumberQty=getInt("decimalNumberQty",decimalNumberQty, "00000000-0000-0000-0000-000000000000");
			showUnityCount=getInt("showUnityCount",showUnityCount, "00000000-0000-0000-0000-000000000000");
			isShowIcon=getBool("isShowIcon",isShowIcon, "00000000-0000-0000-0000-000000000000");
			isIconDelete=getBool("isIconDelete",isIconDelete, "00000000-0000-0000-0000-000000000000");
			companyName=getStr("companyName",companyName, "00000000-0000-0000-0000-000000000000");
			isPrintUser=getBool("isPrintUser",isPrintUser, "00000000-0000-0000-0000-000000000000");
			companyInformation=getStr("companyInformation",companyInformation, "00000000-0000-0000-0000-000000000000");
			isShowCustomerOrdersPrint = getBool("isShowCustomerOrdersPrint",isShowCustomerOrdersPrint, "00000000-0000-0000-0000-000000000000");
			isExchangeMaterialsPOS = getBool("isExchangeMaterialsPOS",isExchangeMaterialsPOS, "00000000-0000-0000-0000-000000000000");
			isIncludeQtyBalancePOS = getBool("isIncludeQtyBalancePOS",isIncludeQtyBalancePOS, "00000000-0000-0000-0000-000000000000");
			assemblePosDef = getGUID("assemblePosDef",assemblePosDef, "00000000-0000-0000-0000-000000000000");
			isPrintTaxCust=getBool("isPrintTaxCust",isPrintTaxCust, "00000000-0000-0000-0000-000000000000");
			isTaxPrintQr=getBool("isTaxPrintQr",isTaxPrintQr, "00000000-0000-0000-0000-000000000000");
			isFinalPriceMatPrint=getBool("isFinalPriceMatPrint",isFinalPriceMatPrint, "00000000-0000-0000-0000-000000000000");
			isLogoPrint=getBool("isLogoPrint",isLogoPrint, "00000000-0000-0000-0000-000000000000");
			// A true value in the older "isPatternsCodePrint" key, read with the two-argument
			// getter, only changes the default. A stored "isUseBranchNumber" on the next line
			// still wins. Example: the older key is true and no isUseBranchNumber is stored, so
			// the result is true.
			if (getBool("isPatternsCodePrint",false)) {isUseBranchNumber=true;}
			isUseBranchNumber=getBool("isUseBranchNumber",isUseBranchNumber, "00000000-0000-0000-0000-000000000000");
			indexPrintFont=getInt("indexPrintFont",indexPrintFont, "00000000-0000-0000-0000-000000000000");
			timerScreenSaver=getInt("timerScreenSaver",timerScreenSaver, "00000000-0000-0000-0000-000000000000");
			isShowBillNumber=getBool("isShowBillNumber",isShowBillNumber, "00000000-0000-0000-0000-000000000000");
			isShowBillDayNum=getBool("isShowBillDayNum",isShowBillDayNum, "00000000-0000-0000-0000-000000000000");
			taxNumber = getStr("taxNumber",taxNumber, "00000000-0000-0000-0000-000000000000");
			printerInformation = getStr("printerInformation",printerInformation, "00000000-0000-0000-0000-000000000000");
			isOffersMoreMats=getBool("isOffersMoreMats",isOffersMoreMats, "00000000-0000-0000-0000-000000000000");
			isOffersShowUnity=getBool("isOffersShowUnity",isOffersShowUnity, "00000000-0000-0000-0000-000000000000");
			// A stored nonzero beginYear Y changes the default beginning date to Y followed by
			// "-01-01". A stored "beginningDate" read next still takes precedence; a beginYear of
			// 0 leaves the current-year default.
			int year = getInt("beginYear",0, "00000000-0000-0000-0000-000000000000");
			if (year!=0) {beginningDate = year + "-01-01";}
			beginningDate = getDate("beginningDate",beginningDate, "00000000-0000-0000-0000-000000000000");
			closingDate = getDate("closingDate",closingDate, "00000000-0000-0000-0000-000000000000");
			Global.addMes("beginningDate: "+ beginningDate);
			Global.addMes("closingDate: "+ closingDate);
			isShowLatinName = getBool("isShowLatinName",isShowLatinName, "00000000-0000-0000-0000-000000000000");
			isShowCodeCard = getBool("isShowCodeCard",isShowCodeCard, "00000000-0000-0000-0000-000000000000");
			isShowCodeCust = getBool("isShowCodeCust",isShowCodeCust, "00000000-0000-0000-0000-000000000000");
			isAutoBackup=getBool("isAutoBackup",isAutoBackup, "00000000-0000-0000-0000-000000000000");
			isZipBackup=getBool("isZipBackup",isZipBackup, "00000000-0000-0000-0000-000000000000");
			isMemoryBackup=getBool("isMemoryBackup",isMemoryBackup, "00000000-0000-0000-0000-000000000000");
			isDriveBackup=getBool("isDriveBackup",isDriveBackup, "00000000-0000-0000-0000-000000000000");
			isOneBackup=getBool("isOneBackup",isOneBackup, "00000000-0000-0000-0000-000000000000");
			isTotalOrder=getBool("isTotalOrder",isTotalOrder, "00000000-0000-0000-0000-000000000000");
			isLockFiscalYear=getBool("isLockFiscalYear",isLockFiscalYear, "00000000-0000-0000-0000-000000000000");
			isMatWarehouseAuto=getBool("isMatWarehouseAuto",isMatWarehouseAuto, "00000000-0000-0000-0000-000000000000");
			isMatWarehouseHide=getBool("isMatWarehouseHide",isMatWarehouseHide, "00000000-0000-0000-0000-000000000000");
			isMatWarehouseWarning=getBool("isMatWarehouseWarning",isMatWarehouseWarning, "00000000-0000-0000-0000-000000000000");
			isMatWarehouseAllow=getBool("isMatWarehouseAllow",isMatWarehouseAllow, "00000000-0000-0000-0000-000000000000");
			isShowTotalFinal=getBool("isShowTotalFinal",isShowTotalFinal, "00000000-0000-0000-0000-000000000000");

			isChangePriceTotalAcc=getBool("isChangePriceTotalAcc",isChangePriceTotalAcc, "00000000-0000-0000-0000-000000000000");
			isChangePriceTotalPos=getBool("isChangePriceTotalPos",isChangePriceTotalPos, "00000000-0000-0000-0000-000000000000");

			isAutoSizeImage=getBool("isAutoSizeImage",isAutoSizeImage, "00000000-0000-0000-0000-000000000000");
			isPartPos = getBool("isPartPos",isPartPos, "00000000-0000-0000-0000-000000000000");
			// The older isPartRestaurant flag gives the default type: true, or missing, gives 1
			// and false gives 0. A stored "partPosType" then overrides it. Because the default
			// here is true, the value startSettingApp chose is not used as a fallback. With
			// neither key stored, the result is 1 even in Business1 mode.
			partPosType=getBool("isPartRestaurant",true, "00000000-0000-0000-0000-000000000000")?1:0;
			partPosType=getInt("partPosType",partPosType, "00000000-0000-0000-0000-000000000000");


			isPartCurrency=getBool("isPartCurrency",isPartCurrency, "00000000-0000-0000-0000-000000000000");

			isPartCostCenter=getBool("isPartCostCenter",isPartCostCenter, "00000000-0000-0000-0000-000000000000");

			isPartHR=getBool("isPartHR",isPartHR, "00000000-0000-0000-0000-000000000000");

			isPartEMR=getBool("isPartEMR",isPartEMR, "00000000-0000-0000-0000-000000000000");
			isPartAppointments=getBool("isPartAppointments",isPartAppointments, "00000000-0000-0000-0000-000000000000");

			isGiftTaxtPrint=getBool("isGiftTaxtPrint",isGiftTaxtPrint, "00000000-0000-0000-0000-000000000000");
			isUseTaxCardName=getBool("isUseTaxCardName",isUseTaxCardName, "00000000-0000-0000-0000-000000000000");
			isUsePartialTranslations=getBool("isUsePartialTranslations",isUsePartialTranslations, "00000000-0000-0000-0000-000000000000");
			isCheckBeforeSavingBill=getBool("isCheckBeforeSavingBill",isCheckBeforeSavingBill, "00000000-0000-0000-0000-000000000000");
			isPrintOrdersDepartments=getBool("isPrintOrdersDepartments",isPrintOrdersDepartments, "00000000-0000-0000-0000-000000000000");
			isRestartNumberDay=getBool("isRestartNumberDay",isRestartNumberDay, "00000000-0000-0000-0000-000000000000");
			isBorderBold=getBool("isBorderBold",isBorderBold, "00000000-0000-0000-0000-000000000000");
			isShowInfoReport=getBool("isShowInfoReport",isShowInfoReport, "00000000-0000-0000-0000-000000000000");
			isShowPosPatternsTitle=getBool("isShowPosPatternsTitle",isShowPosPatternsTitle, "00000000-0000-0000-0000-000000000000");
			//-------------------------------------------------------------
			isConsolidateNumberPOS=getBool("isConsolidateNumberPOS",isConsolidateNumberPOS, "00000000-0000-0000-0000-000000000000");
			isConsolidateNumDayPOS=getBool("isConsolidateNumDayPOS",isConsolidateNumDayPOS, "00000000-0000-0000-0000-000000000000");
			isConsolidateTypePOS=getBool("isConsolidateTypePOS",isConsolidateTypePOS, "00000000-0000-0000-0000-000000000000");
			//-------------------------------------------------------------
			roundPrint=getDouble("roundPrint",roundPrint, "00000000-0000-0000-0000-000000000000");
			isQuickPriceTotal=getBool("isQuickPriceTotal",isQuickPriceTotal, "00000000-0000-0000-0000-000000000000");
			isPrintTaxDetails=getBool("isPrintTaxDetails",isPrintTaxDetails, "00000000-0000-0000-0000-000000000000");
			isPrintShowLatin=getBool("isPrintShowLatin",isPrintShowLatin, "00000000-0000-0000-0000-000000000000");
			isPrintShowLatinOrder=getBool("isPrintShowLatinOrder",isPrintShowLatinOrder, "00000000-0000-0000-0000-000000000000");
			isPrintShowCurrency=getBool("isPrintShowCurrency",isPrintShowCurrency, "00000000-0000-0000-0000-000000000000");
			isPrintTotalDown=getBool("isPrintTotalDown",isPrintTotalDown, "00000000-0000-0000-0000-000000000000");
			isAllowNamesRepeat=getBool("isAllowNamesRepeat",isAllowNamesRepeat, "00000000-0000-0000-0000-000000000000");
			isAllowPhoneRepeat=getBool("isAllowPhoneRepeat",isAllowPhoneRepeat, "00000000-0000-0000-0000-000000000000");
			isAllowCustNameRepeat=getBool("isAllowCustNameRepeat",isAllowCustNameRepeat, "00000000-0000-0000-0000-000000000000");
			indexManufactureCast=getInt("indexManufactureCast",indexManufactureCast, "00000000-0000-0000-0000-000000000000");
			isManufacturedMaterial=getBool("isManufacturedMaterial",isManufacturedMaterial, "00000000-0000-0000-0000-000000000000");
			isUseUnityOneSales=getBool("isUseUnityOneSales",isUseUnityOneSales, "00000000-0000-0000-0000-000000000000");
			companyGUID=getGUID("companyGUID",companyGUID, "00000000-0000-0000-0000-000000000000");
			phoneLengthDef=getInt("phoneLengthDef",phoneLengthDef, "00000000-0000-0000-0000-000000000000");
			countAdditionalCode=getInt("countAdditionalCode",countAdditionalCode, "00000000-0000-0000-0000-000000000000");
			isForceCostCustAuto=getBool("isForceCostCustAuto",isForceCostCustAuto, "00000000-0000-0000-0000-000000000000");
			isShowDiscExtraTable=getBool("isShowDiscExtraTable",isShowDiscExtraTable, "00000000-0000-0000-0000-000000000000");
			isUseDateSA=getBool("isUseDateSA",isUseDateSA, "00000000-0000-0000-0000-000000000000");
			isUseBranchNamePrint=getBool("isUseBranchNamePrint",isUseBranchNamePrint, "00000000-0000-0000-0000-000000000000");
			mergeTime1=getStr("mergeTime",mergeTime1, "00000000-0000-0000-0000-000000000000");
			isPrintTypePos=getBool("isPrintTypePos",isPrintTypePos, "00000000-0000-0000-0000-000000000000");
			isPrintStatePos=getBool("isPrintStatePos",isPrintStatePos, "00000000-0000-0000-0000-000000000000");
			isUserStatus=getBool("isUserStatus",isUserStatus, "00000000-0000-0000-0000-000000000000");
			isActivationOptions=getBool("isActivationOptions",isActivationOptions, "00000000-0000-0000-0000-000000000000");
			isPermanenceHR=getBool("isPermanenceHR",isPermanenceHR, "00000000-0000-0000-0000-000000000000");
			isUsePrinterEpsonOld=getBool("isUsePrinterEpsonOld",isUsePrinterEpsonOld, "00000000-0000-0000-0000-000000000000");
			isConsolidateNumberAcc=getBool("isConsolidateNumberAcc",isConsolidateNumberAcc, "00000000-0000-0000-0000-000000000000");
			isCompanyFontLargePrint=getBool("isCompanyFontLargePrint",isCompanyFontLargePrint, "00000000-0000-0000-0000-000000000000");
			isDeleteFinalDB=getBool("isDeleteFinalDB",isDeleteFinalDB, "00000000-0000-0000-0000-000000000000");
			//-------------------------------------------------------------
			maxDaily=getInt("maxDaily",maxDaily, "00000000-0000-0000-0000-000000000000");if(maxDaily<25){maxDaily=25;}

		} catch (Exception e) {Global.addError("Acc328", e);}
	}

	/**
	 * Stores the new path, saves the register so the path persists, then has ArbDbSdcard recreate
	 * its default folders. That last step runs after the field is set, so the folders can follow
	 * the new location.
	 */
	public static void setDocumentSDCard(String path) {
		documentSDCard = path;
		writeRegister();
		ArbDbSdcard.createPathDef();
	}

	/**
	 * Same sequence as setDocumentSDCard, applied to the external document path.
	 */
	public static void setDocumentExternal(String path) {
		documentExternal = path;
		writeRegister();
		ArbDbSdcard.createPathDef();
	}


	/**
	 * Mirror of the two load methods. Options read by reloadSettingUser are written with the
	 * two-argument setters, and options read by reloadSetting are written with the all-zero GUID
	 * argument. Keys must match the reads exactly, including the ones that differ from field names
	 * ("isPrintBill", "sizeFontPrint", "countPrint", "printersDef", "accountBox"). A key changed
	 * on only one side stops that value from round-tripping. A failing setter throws out of this
	 * method.
	 */
	private void writeSettingSQL() {

		setInt("styleIndex",styleIndex);
		setInt("indexLangUser",indexLangUser);
		setBool("isUseLatinName",isUseLatinName);
		setBool("isUseRightLang",isUseRightLang);
		setBool("isAlignRightAuto",isAlignRightAuto);
		setBool("isReportCenter",isReportCenter);

		setBool("isFormatNumSystem",isFormatNumSystem);
		setBool("isThousandsCommas",isThousandsCommas);
		setBool("isShowCode",isShowCode);
		setBool("isNewAfterAdd",isNewAfterAdd);
		setBool("isNewAfterModified",isNewAfterModified);
		setBool("isNewAfterPrint",isNewAfterPrint);
		setBool("isShowProcesses",isShowProcesses);
		setBool("isUsePriceDistribution",isUsePriceDistribution);
		setBool("isKeepScreen",isKeepScreen);
		setBool("isSyncStartup2",isSyncStartup2);
		setBool("isSyncFast",isSyncFast);
		setBool("isSaveLocation",isSaveLocation);
		setBool("isSaveBillNegative",isSaveBillNegative);
		setBool("isCloseAfterDeliver",isCloseAfterDeliver);
		setBool("isShowPrice",isShowPrice);
		setBool("isShowQty",isShowQty);
		setBool("isShowHost",isShowHost);
		setBool("isPrintPreview",isPrintPreview);
		setBool("isPrintBill",isPrintBillPos);
		setBool("isSaveDatePrinting",isSaveDatePrinting);
		setBool("isAccumulationMaterial",isAccumulationMaterial);
		setBool("isAccumulationMaterialInPrinter",isAccumulationMaterialInPrinter);
		setBool("isSavePrint",isSavePrint);
		setBool("isPrintBoldFontBill",isPrintBoldFontBill);
		setBool("isPrintBoldFontReport",isPrintBoldFontReport);
		setBool("isPrintNotesBill",isPrintNotesBill);
		setBool("isPrintUnityBill",isPrintUnityBill);
		setBool("isPrintBarocdeMat",isPrintBarocdeMat);
		setBool("isPrintTotalQty",isPrintTotalQty);
		setBool("isPrintCustInfo",isPrintCustInfo);
		setBool("isPrintCustInfoQr",isPrintCustInfoQr);
		setBool("isPrintBarcodeInvoice",isPrintBarcodeInvoice);
		setBool("isPrintQrInvoiceOffline",isPrintQrInvoiceOffline);
		setBool("isPrintReportIncidentally",isPrintReportIncidentally);
		setBool("isPrintReportColor",isPrintReportColor);
		setBool("isTestPrintersStartup",isTestPrintersStartup);
		setBool("isPrintBalanceCust",isPrintBalanceCust);
		setBool("isPrintBalanceAcc",isPrintBalanceAcc);
		setBool("isPrintRemoteSystem",isPrintRemoteSystem);
		setBool("isAllowModifyAfterPrinting",isAllowModifyAfterPrinting);
		//-------------------------------------------------------------
		setBool("isSaveOrdersQuickly",isSaveOrdersQuickly);
		setBool("isSaveOrdersAdministrator",isSaveOrdersAdministrator);
		setBool("isSaveOrdersPassword",isSaveOrdersPassword);
		setBool("isChangeTables",isChangeTables);
		setBool("isUseBarcodeCard",isUseBarcodeCard);
		setBool("isFieldCustomerPos",isFieldCustomerPos);
		setBool("isShowMergeTable",isShowMergeTable);
		setBool("isShowGiftPos",isShowGiftPos);
		setBool("isAllowModifyAfterClosed",isAllowModifyAfterClosed);
		setBool("isOffersMaterials",isOffersMaterials);
		setBool("isCloseAfterDrawer",isCloseAfterDrawer);
		setBool("isShowOpenDrawer",isShowOpenDrawer);
		setBool("isAllowNegativeStocks",isAllowNegativeStocks);
		setBool("isBanningSaleZeroPrice",isBanningSaleZeroPrice);
		setBool("isOffersTotalMaterials",isOffersTotalMaterials);
		setBool("isShowAddressCust",isShowAddressCust);
		//-------------------------------------------------------------
		setBool("isShowCalculatorAfterPrinting",isShowCalculatorAfterPrinting);
		setBool("isShowCalculatorBank",isShowCalculatorBank);
		setBool("isShowCalculatorAfterMaterial",isShowCalculatorAfterMaterial);
		setBool("isShowPaymentPrint",isShowPaymentPrint);
		setBool("isShowTypeBillPrint",isShowTypeBillPrint);
		setBool("isPrintCustBranch",isPrintCustBranch);
		setBool("isPrintLatinDefault",isPrintLatinDefault);
		//-------------------------------------------------------------
		setBool("isPrintBillServer",isPrintBillServer);
		setBool("isPrintOrdersServer",isPrintOrdersServer);
		//-------------------------------------------------------------

		setBool("isScreenServiceMat",isScreenServiceMat);
		setBool("isShowClosePos",isShowClosePos);
		setBool("isShowPosScreen",isShowPosScreen);
		// The POS flag goes under "isShowGroupsOneScreen", the key the Catalogue menu read falls
		// back to.
		setBool("isShowGroupsOneScreen",isShowGroupsOneScreenPos);
		setBool("isShowGroupsOneScreenMenu",isShowGroupsOneScreenMenu);
		setBool("isShowBalancesQuick",isShowBalancesQuick);
		//-------------------------------------------------------------
		setBool("isPriceOrder",isPriceOrder);
		setBool("isShowQtyPrint",isShowQtyPrint);
		setBool("isPrintLatinOrderDef",isPrintLatinOrderDef);
		//-------------------------------------------------------------

		setInt("indexCustScreen",indexCustScreen);
		setInt("indexPriceScreen",indexPriceScreen);

		setInt("sizeFontPrint",sizeFontPrintBill);
		setInt("sizeFontPrintOrder",sizeFontPrintOrder);
		setInt("sizeFontPrintReport",sizeFontPrintReport);
		setInt("countPrint",countPrintBill);
		setInt("countPrintOrder",countPrintOrder);
		setDouble("numReportPages",numReportPages);

		setInt("groupCount",groupCountPos);
		setInt("materialCount",materialCountPos);

		setInt("groupCountMenu",groupCountMenu);
		setInt("materialCountMenu",materialCountMenu);

		setInt("maximumRoleSystem",maximumRoleSystem);
		setInt("typeRoleSystem",typeRoleSystem);

		setInt("tableCount",tableCount);
		setInt("priceCount",priceCount);
		setInt("groupHeight",groupHeight);
		setInt("detailsWidth",detailsWidth);

		setInt("portSQL",portSQL);
		setInt("portHosts",portHosts);
		//-------------------------------------------------------------
		setInt("updateTime",updateTime);
		setStr("clinicEmail",clinicEmail);
		setStr("clinicMobile",clinicMobile);
		setStr("clinicPhone",clinicPhone);
		setStr("specialization",specialization);
		setStr("clinicAddress",clinicAddress);
		setStr("doctorName",doctorName);

		// numberMaxBox is saved per user, so a stored value replaces the mode-based default from
		// startSettingApp on the next reload.
		setInt("numberMaxBox",numberMaxBox);
		//-------------------------------------------------------------
		setDouble("numberAddQty",numberAddQty);
		setStr("barcodeExample",barcodeExample);
		setStr("barcodeBegin",barcodeBegin);
		setInt("barcodeCode",barcodeCode);
		setInt("barcodeQty",barcodeQty);
		setInt("barcodePrice",barcodePrice);

		//-------------------------------------------------------------
		setGUID("accountBox",accBox);
		setGUID("accountBank",accBank);
		setGUID("accountExpenses",accExpenses);
		setGUID("accountRevenue",accRevenue);
		setGUID("partDef",partDef);
		setGUID("parentCustomerSupplierDef",parentCustomerSupplierDef);
		setGUID("parentCustomerDef",parentCustomerDef);
		setGUID("parentSupplierDef",parentSupplierDef);
		setGUID("parentEmployeeDef",parentEmployeeDef);
		setGUID("screenLogoGUID",screenLogoGUID);
		setGUID("posPatternsDef",posPatternsDef);
		setGUID("printersDef",printerBillsDef);
		setGUID("printerLatinBillsDef",printerLatinBillsDef);
		setGUID("printerReportsDef",printerReportsDef);
		setGUID("printerOrdersDef",printerOrdersDef);
		setGUID("showroomsDef",showroomsDef);
		setGUID("groupsPosDef",groupsPosDef);
		setGUID("patternsStoreIn",patternsStoreIn);
		setGUID("patternsStoreOut",patternsStoreOut);
		setGUID("primaryMaterials",primaryMaterials);
		setGUID("patternsReadyProductIn",patternsReadyProductIn);
		setGUID("patternsRawProductsOut",patternsRawProductsOut);
		//-------------------------------------------------------------

		setInt("showMaxSearch",showMaxSearch);
		setInt("qtyDef",qtyDef);
		//-------------------------------------------------------------
		setBool("isShowImagePOS",isShowImagePOS);
		setBool("isShowImageCard",isShowImageCard);
		setBool("isFileMangerOut2",isFileMangerOut2);
		setBool("isShowAdditionalBill",isShowAdditionalBill);
		//-------------------------------------------------------------
		setBool("isNotShowGroups",isNotShowGroups);
		setBool("isUsePosRequestsOnly",isUsePosRequestsOnly);
		//-------------------------------------------------------------
		setBool("isUseDateReportServer",isUseDateReportServer);
		setBool("isShowBalanceMainAccount",isShowBalanceMainAccount);
		setBool("isShareWhatsapp",isShareWhatsapp);
		setStr("customerMes",customerMes);
		setBool("isPosAllowCancel", isPosAllowCancel);
		setBool("isFavMain", isFavMain);
		setBool("isQRLargePrint",isQRLargePrint);
		//-------------------------------------------------------------
		setBool("isPrintUser",isPrintUser, "00000000-0000-0000-0000-000000000000");
		// From here on, writes pass the all-zero GUID argument, matching the reads in
		// reloadSetting. The exceptions are branchInformation, branchDef, indexViewRest and
		// indexViewBill, which use the two-argument form.
		setBool("isShowPosPatternsTitle",isShowPosPatternsTitle, "00000000-0000-0000-0000-000000000000");
		setBool("isTotalOrder",isTotalOrder, "00000000-0000-0000-0000-000000000000");
		setBool("isLockFiscalYear",isLockFiscalYear, "00000000-0000-0000-0000-000000000000");
		setBool("isChangePriceTotalAcc",isChangePriceTotalAcc, "00000000-0000-0000-0000-000000000000");
		setBool("isChangePriceTotalPos",isChangePriceTotalPos, "00000000-0000-0000-0000-000000000000");
		setBool("isShowBillNumber",isShowBillNumber, "00000000-0000-0000-0000-000000000000");
		setBool("isShowBillDayNum",isShowBillDayNum, "00000000-0000-0000-0000-000000000000");
		setBool("isOffersMoreMats",isOffersMoreMats, "00000000-0000-0000-0000-000000000000");
		setBool("isOffersShowUnity",isOffersShowUnity, "00000000-0000-0000-0000-000000000000");
		setBool("isTaxPrintQr",isTaxPrintQr, "00000000-0000-0000-0000-000000000000");
		setInt("countAdditionalCode",countAdditionalCode, "00000000-0000-0000-0000-000000000000");
		setInt("indexPrintQrType",indexPrintQrType, "00000000-0000-0000-0000-000000000000");
		setInt("phoneLengthDef",phoneLengthDef, "00000000-0000-0000-0000-000000000000");
		setBool("isQuickPriceTotal",isQuickPriceTotal, "00000000-0000-0000-0000-000000000000");
		setBool("isShowDiscExtraTable",isShowDiscExtraTable, "00000000-0000-0000-0000-000000000000");
		setBool("isUseDateSA",isUseDateSA, "00000000-0000-0000-0000-000000000000");
		setBool("isUseBranchNamePrint",isUseBranchNamePrint, "00000000-0000-0000-0000-000000000000");
		setInt("indexLangPrinter",indexLangPrinter, "00000000-0000-0000-0000-000000000000");
		setBool("isAutoBackup",isAutoBackup, "00000000-0000-0000-0000-000000000000");
		setBool("isZipBackup",isZipBackup, "00000000-0000-0000-0000-000000000000");
		setBool("isMemoryBackup",isMemoryBackup, "00000000-0000-0000-0000-000000000000");
		setBool("isShowCustomerOrdersPrint",isShowCustomerOrdersPrint, "00000000-0000-0000-0000-000000000000");
		setBool("isExchangeMaterialsPOS",isExchangeMaterialsPOS, "00000000-0000-0000-0000-000000000000");
		setBool("isIncludeQtyBalancePOS",isIncludeQtyBalancePOS, "00000000-0000-0000-0000-000000000000");
		setBool("isFinalPriceMatPrint",isFinalPriceMatPrint, "00000000-0000-0000-0000-000000000000");
		setBool("isLogoPrint",isLogoPrint, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintTaxCust",isPrintTaxCust, "00000000-0000-0000-0000-000000000000");
		setBool("isUseBranchNumber",isUseBranchNumber, "00000000-0000-0000-0000-000000000000");
		setBool("isDriveBackup",isDriveBackup, "00000000-0000-0000-0000-000000000000");
		setBool("isOneBackup",isOneBackup, "00000000-0000-0000-0000-000000000000");
		setBool("isMatWarehouseAuto",isMatWarehouseAuto, "00000000-0000-0000-0000-000000000000");
		setBool("isMatWarehouseHide",isMatWarehouseHide, "00000000-0000-0000-0000-000000000000");
		setBool("isMatWarehouseWarning",isMatWarehouseWarning, "00000000-0000-0000-0000-000000000000");
		setBool("isMatWarehouseAllow",isMatWarehouseAllow, "00000000-0000-0000-0000-000000000000");
		setBool("isShowTotalFinal",isShowTotalFinal, "00000000-0000-0000-0000-000000000000");
		setInt("decimalNumberPrice",decimalNumberPrice, "00000000-0000-0000-0000-000000000000");
		setInt("decimalNumberQty",decimalNumberQty, "00000000-0000-0000-0000-000000000000");
		setInt("showUnityCount",showUnityCount, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintTypePos",isPrintTypePos, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintStatePos",isPrintStatePos, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintPayTypePos",isPrintPayTypePos, "00000000-0000-0000-0000-000000000000");
		setGUID("openTableMaterials1",openTableMaterials1, "00000000-0000-0000-0000-000000000000");
		setGUID("openTableMaterials2",openTableMaterials2, "00000000-0000-0000-0000-000000000000");
		setGUID("assemblePosDef",assemblePosDef, "00000000-0000-0000-0000-000000000000");
		setInt("indexPrintFont",indexPrintFont, "00000000-0000-0000-0000-000000000000");
		setInt("timerScreenSaver",timerScreenSaver, "00000000-0000-0000-0000-000000000000");
		setBool("isShowIcon",isShowIcon, "00000000-0000-0000-0000-000000000000");
		setBool("isIconDelete",isIconDelete, "00000000-0000-0000-0000-000000000000");
		setStr("companyName",companyName, "00000000-0000-0000-0000-000000000000");
		setStr("companyInformation",companyInformation, "00000000-0000-0000-0000-000000000000");
		setStr("branchInformation",branchInformation);
		setGUID("branchDef",branchDef);
		setStr("taxNumber",taxNumber, "00000000-0000-0000-0000-000000000000");
		setStr("printerInformation",printerInformation, "00000000-0000-0000-0000-000000000000");
		setDate("beginningDate",beginningDate, "00000000-0000-0000-0000-000000000000");
		setDate("closingDate",closingDate, "00000000-0000-0000-0000-000000000000");
		setBool("isShowLatinName",isShowLatinName, "00000000-0000-0000-0000-000000000000");
		setBool("isShowCodeCard",isShowCodeCard, "00000000-0000-0000-0000-000000000000");
		setBool("isShowCodeCust",isShowCodeCust, "00000000-0000-0000-0000-000000000000");
		setBool("isAutoSizeImage",isAutoSizeImage, "00000000-0000-0000-0000-000000000000");
		setBool("isConsolidateNumberPOS",isConsolidateNumberPOS, "00000000-0000-0000-0000-000000000000");
		setBool("isConsolidateNumDayPOS",isConsolidateNumDayPOS, "00000000-0000-0000-0000-000000000000");
		setBool("isConsolidateTypePOS",isConsolidateTypePOS, "00000000-0000-0000-0000-000000000000");
		setBool("isPartPos",isPartPos, "00000000-0000-0000-0000-000000000000");
		// The older flag is rewritten from partPosType so that both keys agree when reloaded: type
		// 1 stores true and type 0 stores false. On reload the older flag gives the default and
		// partPosType overrides it.
		setBool("isPartRestaurant",partPosType==1, "00000000-0000-0000-0000-000000000000");
		setInt("partPosType",partPosType, "00000000-0000-0000-0000-000000000000");
		setBool("isPartCurrency",isPartCurrency, "00000000-0000-0000-0000-000000000000");
		setBool("isPartCostCenter",isPartCostCenter, "00000000-0000-0000-0000-000000000000");
		setBool("isPartHR",isPartHR, "00000000-0000-0000-0000-000000000000");
		setBool("isPartEMR",isPartEMR, "00000000-0000-0000-0000-000000000000");
		setBool("isPartAppointments",isPartAppointments, "00000000-0000-0000-0000-000000000000");
		setBool("isGiftTaxtPrint",isGiftTaxtPrint, "00000000-0000-0000-0000-000000000000");
		setBool("isUseTaxCardName",isUseTaxCardName, "00000000-0000-0000-0000-000000000000");
		setBool("isUserStatus",isUserStatus, "00000000-0000-0000-0000-000000000000");
		setBool("isUsePartialTranslations",isUsePartialTranslations, "00000000-0000-0000-0000-000000000000");
		setBool("isCheckBeforeSavingBill",isCheckBeforeSavingBill, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintOrdersDepartments",isPrintOrdersDepartments, "00000000-0000-0000-0000-000000000000");
		setBool("isRestartNumberDay",isRestartNumberDay, "00000000-0000-0000-0000-000000000000");
		setBool("isBorderBold",isBorderBold, "00000000-0000-0000-0000-000000000000");
		setBool("isShowInfoReport",isShowInfoReport, "00000000-0000-0000-0000-000000000000");
		setDouble("roundPrint",roundPrint, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintTaxDetails",isPrintTaxDetails, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintShowLatin",isPrintShowLatin, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintShowLatinOrder",isPrintShowLatinOrder, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintShowCurrency",isPrintShowCurrency, "00000000-0000-0000-0000-000000000000");
		setBool("isPrintTotalDown",isPrintTotalDown, "00000000-0000-0000-0000-000000000000");
		setInt("indexManufactureCast",indexManufactureCast, "00000000-0000-0000-0000-000000000000");
		setBool("isManufacturedMaterial",isManufacturedMaterial, "00000000-0000-0000-0000-000000000000");
		setBool("isUseUnityOneSales",isUseUnityOneSales, "00000000-0000-0000-0000-000000000000");
		setBool("isLogoBig",isLogoBig, "00000000-0000-0000-0000-000000000000");
		setGUID("companyGUID",companyGUID, "00000000-0000-0000-0000-000000000000");
		setBool("isAllowNamesRepeat",isAllowNamesRepeat, "00000000-0000-0000-0000-000000000000");
		setBool("isAllowPhoneRepeat",isAllowPhoneRepeat, "00000000-0000-0000-0000-000000000000");
		setBool("isAllowCustNameRepeat",isAllowCustNameRepeat, "00000000-0000-0000-0000-000000000000");
		setBool("isPermanenceHR",isPermanenceHR, "00000000-0000-0000-0000-000000000000");
		setBool("isUsePrinterEpsonOld",isUsePrinterEpsonOld, "00000000-0000-0000-0000-000000000000");
		setBool("isConsolidateNumberAcc",isConsolidateNumberAcc, "00000000-0000-0000-0000-000000000000");
		setBool("isCompanyFontLargePrint",isCompanyFontLargePrint, "00000000-0000-0000-0000-000000000000");
		setBool("isDeleteFinalDB",isDeleteFinalDB, "00000000-0000-0000-0000-000000000000");
		setBool("isModifiedBillDB",isModifiedBillDB, "00000000-0000-0000-0000-000000000000");
		setInt("indexViewRest",indexViewRest);
		setInt("indexViewBill",indexViewBill);
		setDouble("roundPriceMaterialPos",roundPriceMaterialPos, "00000000-0000-0000-0000-000000000000");
		setStr("mergeTime",mergeTime1, "00000000-0000-0000-0000-000000000000");
		// Clamped before storing, so the stored value is never below 25, the same floor
		// reloadSetting applies.
		if(maxDaily<25){maxDaily=25;}
		setInt("maxDaily",maxDaily, "00000000-0000-0000-0000-000000000000");
	}

	/**
	 * Writes the options first, then the register, then shows the saved message. writeSetting2
	 * calls this from a worker thread.
	 */
	public void writeSettingAll() {
		writeSettingSQL();
		writeRegister();
		Global.showMes(R.string.meg_save_setting);
	}


	/**
	 * Writes on a new thread and returns at once. A failure is logged under its own code.
	 * setIndexViewBill, by contrast, writes on the caller's thread.
	 */
	public static void setIndexViewRest() {
		new Thread(){public void run(){try {ArbDbSetting.setInt("indexViewRest",indexViewRest);} catch (Exception e) {Global.addError("Acc934", e);}}}.start();
	}

	public static void setIndexViewBill() {
		setInt("indexViewBill",indexViewBill);
	}

	/**
	 * Persists the current backup index with the two-argument setter. reloadSettingUser reads the
	 * same key back.
	 */
	public static void setIndexBackup() {
		setInt("indexBackup",indexBackup);
	}

	/**
	 * Per-code style stored under "stylePos_" followed by the code; for a code "A1" the key is
	 * "stylePos_A1". Returns -1 when nothing is stored.
	 */
	public static int getStylePos(String code) {return getInt("stylePos_" + code,-1);}

	public static void setStylePos(String code,int style) {setInt("stylePos_"+code,style);}

	/**
	 * Per-code print model stored under "modelPrint_" followed by the code. The caller supplies
	 * the value returned when the key is missing.
	 */
	public static int getModelPrint(String code,int defValue) {return getInt("modelPrint_" + code,defValue);}

	public static void setModelPrint(String code,int typePrint) {setInt("modelPrint_"+code,typePrint);}//طريقة الطباعة

	/**
	 * Stores and reads the export date string under the single key "DateExport", in the scope of
	 * the two-argument accessors.
	 */
	public static void setDateExport1(String Date) {setStr("DateExport",Date);}

	public static String getDateExport() {return getStr("DateExport","");}

	/**
	 * Starts the layout walk on a new thread and returns before it finishes. Only a failure to
	 * start the thread is caught here; errors during the walk are logged by settingLayout2.
	 */
	public static void settingLayout(final ArbDbStyleActivity activity,final int layoutId,final String Name,final boolean isSave,final boolean isDelete) {try {new Thread(){public void run(){settingLayout2(activity,layoutId,Name,isSave,isDelete);}}.start();}catch (Exception e){Global.addError("Acc323",e);}}

	/**
	 * Looks up the container by id and walks it off the UI thread. It then posts setEndHistory to
	 * the UI thread. Restored control values are also posted to the UI thread during the walk,
	 * earlier in the queue, so they are applied before setEndHistory runs.
	 */
	public static void settingLayout2(final ArbDbStyleActivity activity,final int layoutId,final String Name,final boolean isSave,final boolean isDelete) {
		try {
			LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
			settingLayout(activity,layout,Name,isSave,isDelete);
			activity.runOnUiThread(new Runnable(){@Override public void run(){try {activity.setEndHistory();} catch (Exception e) {Global.addError("Acc458", e);}}});
		} catch (Exception e) {Global.addError("Acc323", e);}
	}

	/**
	 * Recursive save, restore or delete of control values. Child LinearLayouts are descended.
	 * Other views are handled only if they have a tag, and their key is Name, "_" and the tag:
	 * Name "rep" with tag "from" gives "rep_from". Delete takes precedence over the control type.
	 * Stored values are read on the calling thread, but controls are changed only in runnables
	 * posted to the UI thread. Views that are neither LinearLayouts nor one of the listed control
	 * types are skipped.
	 */
	public static void settingLayout(final ArbDbStyleActivity activity,final LinearLayout layout,final String Name,final boolean isSave,final boolean isDelete) {
		try {
			int countLayout=layout.getChildCount();
			for (int x=0;x< countLayout;x++) {
				View layout2=layout.getChildAt(x);
				if (layout2 instanceof LinearLayout) {settingLayout(activity,((LinearLayout)layout2),Name,isSave, isDelete);
				}else if (layout2.getTag()!=null) {
					// The tag is cast to String. A tag of any other type throws, and the catch at
					// the end logs it and stops the remaining children of this layout.
					String nameCtrl= Name +"_"+ (String) layout2.getTag();
					if (isDelete) {
						Global.addMes("Delete Reg: " + nameCtrl);
						setDelete(nameCtrl);
					} else if (layout2 instanceof CalendarEdit) {
						final CalendarEdit calendar = (CalendarEdit)layout2;
						if (isSave) {
							// Calendars and time fields are stored as their text value. On restore
							// the control's current value is the default, so a missing key leaves
							// the control unchanged.
							setStr(nameCtrl, calendar.getDateTime());
						}else {
							final String getStr=getStr(nameCtrl, calendar.getDateTime());
							activity.runOnUiThread(new Runnable() {@Override public void run() {try {calendar.setDateTime(getStr);} catch (Exception e) {Global.addError("Acc458", e);}}});
						}
					} else if (layout2 instanceof TimeEdit) {
						final TimeEdit time=(TimeEdit)layout2;
						if (isSave) {
							setStr(nameCtrl, time.getTime());
						}else {
							final String getStr=getStr(nameCtrl, time.getTime());
							activity.runOnUiThread(new Runnable() {@Override public void run() {try {time.setTime(getStr);} catch (Exception e) {Global.addError("Acc458", e);}}});
						}
					} else if (layout2 instanceof ArbDbSpinner) {
						final ArbDbSpinner spinner=(ArbDbSpinner)layout2;
						if (isSave) {
							// A spinner stores its selected index, and on restore that index is
							// passed to setSelection.
							setInt(nameCtrl, spinner.getIndex());
						}else {
							final int getIndex=getInt(nameCtrl, spinner.getIndex());
							activity.runOnUiThread(new Runnable() {@Override public void run() {try {spinner.setSelection(getIndex);} catch (Exception e) {Global.addError("Acc458", e);}}});
						}
					} else if (layout2 instanceof ArbDbSearchEdit) {
						final ArbDbSearchEdit edit=(ArbDbSearchEdit)layout2;
						// Only search fields with isReg set take part, and they are stored by
						// their selected GUID. Others are skipped, even on restore.
						if (edit.isReg) {
							if (isSave) {
								setStr(nameCtrl, edit.getGUID());
							} else {
								final String getStr = getStr(nameCtrl, edit.getGUID());
								activity.runOnUiThread(new Runnable() {
									@Override public void run() {try {edit.setGUID(getStr);} catch (Exception e) {Global.addError("Acc458", e);}
								}});
							}
						}
					} else if (layout2 instanceof ArbDBEditText) {
						final ArbDBEditText edit=(ArbDBEditText)layout2;
						if (isSave) {
							setStr(nameCtrl, edit.getStr());
						}else {
							final String getStr=getStr(nameCtrl, edit.getStr());
							activity.runOnUiThread(new Runnable() {@Override public void run() {try {edit.setText(getStr);} catch (Exception e) {Global.addError("Acc458", e);}}});
						}
					} else if (layout2 instanceof CheckBox) {
						final CheckBox box=(CheckBox)layout2;
						if (isSave) {
							// Check boxes and radio buttons store their checked state as a boolean
							// under the same key scheme.
							setBool(nameCtrl, box.isChecked());
						}else {
							final boolean getChecked=getBool(nameCtrl, box.isChecked());
							activity.runOnUiThread(new Runnable() {@Override public void run() {try {box.setChecked(getChecked);} catch (Exception e) {Global.addError("Acc458", e);}}});
						}
					} else if (layout2 instanceof RadioButton) {
						final RadioButton radio=(RadioButton)layout2;
						if (isSave) {
							setBool(nameCtrl, radio.isChecked());
						}else {
							final boolean isChecked=getBool(nameCtrl, radio.isChecked());
							activity.runOnUiThread(new Runnable() {@Override public void run() {try {radio.setChecked(isChecked);} catch (Exception e) {Global.addError("Acc458", e);}}});
						}
					}
				}
			}
		} catch (Exception e) {Global.addError("Acc458", e);}
	}

	/**
	 * Sets the flag in memory and stores it with the all-zero GUID argument, the scope
	 * reloadSetting reads it from.
	 */
	public static void deleteTaxDef() {
		isTaxPosUpDateDelete=true;
		setBool("isTaxPosUpDateDelete",true, "00000000-0000-0000-0000-000000000000");
	}

	/**
	 * Always false in SmartPos mode. Otherwise the option and the user's view permission for
	 * "balances_screen" must both be true.
	 */
	public static boolean isShowBalancesQuick() {
		if (TypeApp.modeApp== ArbDbTypeApp.ModeApp.SmartPos) return false;
		return isShowBalancesQuick && User.isView("balances_screen");
	}

	/**
	 * Changes the field and stores it right away with the two-argument setter, the scope
	 * reloadSettingUser reads "isFavMain" from.
	 */
	public static void setFavMain(boolean is) {
		isFavMain=is;
		setBool("isFavMain",is);
	}

	/**
	 * Called by writeSetting2 on its worker thread, after the language values are captured and
	 * before writeSettingAll; public and non-final, so a subclass may override it.
	 */
	public void writeSettingComponent() {
		
	}

	/**
	 * Shows a non-cancelable progress dialog, then saves on a worker thread. It first captures
	 * indexLangUser and isUseLatinName, then calls writeSettingComponent and writeSettingAll.
	 * afterSaveSetting compares the captured values with the current ones, so only changes made
	 * during those calls count as a language change. The dialog is cancelled after
	 * afterSaveSetting has queued its UI work.
	 */
	public void writeSetting2() {
		final ProgressDialog progress = ProgressDialog.show(this, "", getLang(R.string.meg_save_please_wait),true);
		new Thread() {public void run() {
			try {Thread.sleep(1);int indexLang=ArbDbSetting.indexLangUser;boolean isLatinName=ArbDbSetting.isUseLatinName;writeSettingComponent();writeSettingAll();afterSaveSetting(indexLang,isLatinName);progress.cancel();} catch (Exception e) {Global.addError("Acc526", e);}
		}}.start();
	}

	/**
	 * Runs on the UI thread. It closes directly if Latin names are hidden, if the language did not
	 * change, if isUseLatinName changed, or if neither the old nor the new language is 1.
	 * Otherwise it asks first. Example: Latin names shown, language moved from 0 to 1,
	 * isUseLatinName unchanged, so the question dialog appears.
	 */
	private void afterSaveSetting(final int indexLang_Hold, final boolean isUseLatinName_Hold) {
		runOnUiThread(new Runnable() {public void run() {
			try {
				if (!isShowLatinName || indexLang_Hold==indexLangUser || isUseLatinName_Hold!=isUseLatinName || !(indexLangUser==1 || indexLang_Hold==1)) {
					closeFinish();
				} else {
					quistionChangeLang(isUseLatinName_Hold);
				}
			} catch (Exception e) {Global.addError("Acc351", e);}
		}});
	}

	/**
	 * Tells the main activity through Global.act that settings changed, then calls the base
	 * finish. This skips the save prompt in the overridden finish.
	 */
	public void closeFinish() {
		Global.act.changeSetting();
		super.finish();
	}

	/**
	 * A non-cancelable question. OK flips isUseLatinName relative to its captured value and sets
	 * isUseRightLang true only when the user language is 1. It stores both with the two-argument
	 * setters and then closes. Cancel closes without changing either value.
	 */
	private void quistionChangeLang(final boolean isUseLatinName_Hold) {
		final Context me = this;
		AlertDialog.Builder build = new AlertDialog.Builder(me);
		build.setMessage(getLang(R.string.mes_you_change_display_name));
		build.setCancelable(false);
		build.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			try {
				isUseLatinName=!isUseLatinName_Hold;
				if (indexLangUser==1) {isUseRightLang=true;}
				else {isUseRightLang=false;}
				setBool("isUseLatinName",isUseLatinName);
				setBool("isUseRightLang",isUseRightLang);
				closeFinish();
			} catch (Exception e) {Global.addError("Acc351", e);}
		}});
		build.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
			closeFinish();
		}});
		build.create().show();
	}



	/**
	 * Click handler that routes through the overridden finish, so the save prompt appears.
	 */
	public class menu_click implements View.OnClickListener {public void onClick(View v) {finish();}}
	
	/**
	 * With no database connection it closes at once. Otherwise it shows a non-cancelable three-way
	 * choice. OK starts writeSetting2, and afterSaveSetting later closes the screen. Cancel
	 * dismisses the dialog and stays on the screen. No calls quit, which closes without saving.
	 */
	@Override
	public void finish() {
		if (ArbDbGlobal.con()==null) {super.finish();return;}
		try {
			final Context context=this;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(getLang(R.string.meg_want_save_changes));
			builder.setCancelable(false);
			builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {writeSetting2();}});
			builder.setNeutralButton(getLang(R.string.cancel), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
			builder.setNegativeButton(getLang(R.string.acc_no), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {quit();}});
			builder.create().show();
		} catch (Exception e) {Global.addError("Acc458", e);}
	}

	/**
	 * Closes through the base finish, skipping the save prompt, and always reports true.
	 */
	@Override
	public boolean quit() {super.finish();return true;}

	/**
	 * Only shows the restart-needed message; the changed value is saved later with the rest of the
	 * screen.
	 */
	private void changeSettingMain() {
		Global.showMes(R.string.mes_modification_needs_restart);
	}
}
