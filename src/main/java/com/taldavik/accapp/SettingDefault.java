/*
 * Lets the user view and edit the app's default settings on one screen. onCreate inflates the
 * layout and binds each checkbox and ArbDBEditText to a field. startSettingComponent then disables
 * or hides controls by database type, demo state and app mode, and setSettingComponent copies the
 * inherited setting fields into those controls. writeSettingComponent reverses that copy after the
 * superclass has written its own part, and clamps the unity count to 1..5. The barcode fields feed
 * a live preview: a TextWatcher reruns chaneBarcodeBalance, which shows the code, weight and price
 * that Global.getBarcodeBalance returns for the example barcode.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class SettingDefault extends Setting {
	/**
	 * Each checkbox here is paired with one inherited setting field, read in setSettingComponent
	 * and written back in writeSettingComponent. A new option needs a binding in onCreate plus a
	 * line in both methods, or its value is either never shown or never saved. These fields stay
	 * null until onCreate binds them.
	 */
	private CheckBox checkUseLatinName , checkFormatNumSystem , checkThousandsCommas , checkShowCode , checkNewAfterAdd , checkNewAfterModified , checkNewAfterPrint
					, checkUsePriceDistribution , checkChangePriceTotalAcc , checkCheckBeforeSavingBill
				    , checkSyncStartup , checkSyncOnlyLatest , checkSyncFast , checkUseDateReportServer , checkUseTransaction , checkAppOffline , checkSyncAllUsers
				    , checkUserStatus , checkAutoSizeImage
					, checkShowIcon , checkShowBalanceMainAccount , checkShareWhatsapp , checkSaveLocation , checkIconDelete , checkFileMangerOut , checkShowAdditionalBill , checkAllowNamesRepeat , checkAllowPhoneRepeat , checkAllowCustNameRepeat , checkShowLatinName , checkShowCodeCard , checkShowCodeCust
					, checkShowProcesses , checkShowTotalFinal , checkUsePartialTranslations
					, checkBigServer ,checkMatWarehouseAuto , checkMatWarehouseHide , checkMatWarehouseWarning , checkMatWarehouseAllow;

	/**
	 * Numeric and text inputs, paired with inherited settings in the same way as the checkboxes;
	 * the barcode ones also drive the preview through changeBarcode.
	 */
	private ArbDBEditText editBoxMax , editBarcodeExample , editBarcodeBegin , editBarcodeCode , editBarcodeQty , editBarcodePrice , editDecimalNumberPrice
										, editDecimalNumberQty , editShowUnityCount , editShowMaxSearch , editQtyDef , editPhoneLengthDef , editCountAdditionalCode;

	/**
	 * Builds the screen in a fixed order: bind every view, restrict controls, load values, then
	 * attach the show-icon listener. Any exception in these steps is logged under "Acc330" and the
	 * screen is closed through errorSettingClose, so a view id missing from the layout ends the
	 * screen instead of leaving it half built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, since those lookups search
		// the content view.
		setContentView(R.layout.setting_default);
		try {
			// setting component
			ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new Setting.menu_click());

			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(R.string.default_setting);
			textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
			textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());


			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main, true);

			checkUseLatinName = (CheckBox) findViewById(R.id.checkUseLatinName);
			checkFormatNumSystem = (CheckBox) findViewById(R.id.checkFormatNumSystem);
			checkThousandsCommas = (CheckBox) findViewById(R.id.checkThousandsCommas);
			checkShowCode = (CheckBox) findViewById(R.id.checkShowCode);
			checkShowLatinName = (CheckBox) findViewById(R.id.checkShowLatinName);
			checkShowCodeCard = (CheckBox) findViewById(R.id.checkShowCodeCard);
			checkShowCodeCust = (CheckBox) findViewById(R.id.checkShowCodeCust);
			checkNewAfterModified = (CheckBox) findViewById(R.id.checkNewAfterModified);
			checkShowProcesses = (CheckBox) findViewById(R.id.checkShowProcesses);
			checkUsePriceDistribution = (CheckBox) findViewById(R.id.checkUsePriceDistribution);
			checkShowIcon = (CheckBox) findViewById(R.id.checkShowIcon);
			checkShowBalanceMainAccount = (CheckBox) findViewById(R.id.checkShowBalanceMainAccount);
			checkShareWhatsapp = (CheckBox) findViewById(R.id.checkShareWhatsapp);
			checkIconDelete = (CheckBox) findViewById(R.id.checkIconDelete);
			checkFileMangerOut = (CheckBox) findViewById(R.id.checkFileMangerOut);
			checkAutoSizeImage = (CheckBox) findViewById(R.id.checkAutoSizeImage);
			checkShowAdditionalBill = (CheckBox) findViewById(R.id.checkShowAdditionalBill);
			checkAllowNamesRepeat = (CheckBox) findViewById(R.id.checkAllowNamesRepeat);
			checkAllowPhoneRepeat = (CheckBox) findViewById(R.id.checkAllowPhoneRepeat);
			checkAllowCustNameRepeat = (CheckBox) findViewById(R.id.checkAllowCustNameRepeat);
			checkSaveLocation = (CheckBox) findViewById(R.id.checkSaveLocation);
			checkChangePriceTotalAcc = (CheckBox) findViewById(R.id.checkChangePriceTotalAcc);
			checkCheckBeforeSavingBill = (CheckBox) findViewById(R.id.checkCheckBeforeSavingBill);
			checkUserStatus = (CheckBox) findViewById(R.id.checkUserStatus);
			checkShowTotalFinal = (CheckBox) findViewById(R.id.checkShowTotalFinal);
			checkUsePartialTranslations = (CheckBox) findViewById(R.id.checkUsePartialTranslations);

			checkSyncStartup = (CheckBox) findViewById(R.id.checkSyncStartup);
			checkSyncOnlyLatest = (CheckBox) findViewById(R.id.checkSyncOnlyLatest);
			checkSyncFast = (CheckBox) findViewById(R.id.checkSyncFast);
			checkUseDateReportServer = (CheckBox) findViewById(R.id.checkUseDateReportServer);
			checkUseTransaction = (CheckBox) findViewById(R.id.checkUseTransaction);
			checkAppOffline = (CheckBox) findViewById(R.id.checkAppOffline);

			editBarcodeQty = (ArbDBEditText) findViewById(R.id.editBarcodeQty);


			checkMatWarehouseAuto = (CheckBox) findViewById(R.id.checkMatWarehouseAuto);
			checkMatWarehouseWarning = (CheckBox) findViewById(R.id.checkMatWarehouseWarning);
			checkMatWarehouseHide = (CheckBox) findViewById(R.id.checkMatWarehouseHide);
			checkMatWarehouseAllow = (CheckBox) findViewById(R.id.checkMatWarehouseAllow);

			checkNewAfterAdd = (CheckBox) findViewById(R.id.checkNewAfterAdd);
			checkNewAfterPrint = (CheckBox) findViewById(R.id.checkNewAfterPrint);

			checkBigServer = (CheckBox) findViewById(R.id.checkBigServer);
			checkSyncAllUsers = (CheckBox) findViewById(R.id.checkSyncAllUsers);

			editBoxMax = (ArbDBEditText) findViewById(R.id.editBoxMax);

			editBarcodeExample = (ArbDBEditText) findViewById(R.id.editBarcodeExample);
			editBarcodeBegin = (ArbDBEditText) findViewById(R.id.editBarcodeBegin);
			editBarcodeCode = (ArbDBEditText) findViewById(R.id.editBarcodeCode);
			editBarcodePrice = (ArbDBEditText) findViewById(R.id.editBarcodePrice);
			editDecimalNumberPrice = (ArbDBEditText) findViewById(R.id.editDecimalNumberPrice);
			editDecimalNumberQty = (ArbDBEditText) findViewById(R.id.editDecimalNumberQty);
			editShowUnityCount = (ArbDBEditText) findViewById(R.id.editShowUnityCount);
			editShowMaxSearch = (ArbDBEditText) findViewById(R.id.editShowMaxSearch);
			editQtyDef = (ArbDBEditText) findViewById(R.id.editQtyDef);
			editPhoneLengthDef = (ArbDBEditText) findViewById(R.id.editPhoneLengthDef);
			editCountAdditionalCode = (ArbDBEditText) findViewById(R.id.editCountAdditionalCode);


			// Runs before the values are loaded, so the barcode TextWatcher is already attached
			// when setSettingComponent fills the barcode fields. At least the setText calls there
			// fire it, and the preview is recomputed as each barcode field receives its stored
			// value.
			startSettingComponent();
			setSettingComponent();
			// Attached only after setSettingComponent has called setChecked, so loading the stored
			// show-icon value does not fire changeSettingMes; only a later change by the user
			// does.
			checkShowIcon.setOnCheckedChangeListener(changeSettingMes);

		} catch (Exception e) {
			Global.addError("Acc330", e);
			errorSettingClose();
		}
	}

	/**
	 * Restricts the form before values are loaded. Each block only disables controls or sets them
	 * to GONE, and none sets anything back, so the blocks add up. For example, a demo build in a
	 * mode outside the five listed below loses the barcode section through both the demo block and
	 * the mode block.
	 */
	private void startSettingComponent() {
		// With the SQLite2 main type, the four sync and server-date options stay visible with
		// their loaded values but cannot be changed.
		if(Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2){
			checkSyncStartup.setEnabled(false);
			checkSyncOnlyLatest.setEnabled(false);
			checkSyncFast.setEnabled(false);
			checkUseDateReportServer.setEnabled(false);
		}
		// Outside demo mode, the five barcode inputs share one watcher, and the preview is
		// computed once right away from whatever the fields hold at this point.
		if(!ArbDbSecurity.isDemo()){
			editBarcodeExample.addTextChangedListener(changeBarcode);
			editBarcodeBegin.addTextChangedListener(changeBarcode);
			editBarcodeCode.addTextChangedListener(changeBarcode);
			editBarcodeQty.addTextChangedListener(changeBarcode);
			editBarcodePrice.addTextChangedListener(changeBarcode);
			chaneBarcodeBalance();
		}

		// Demo mode locks these options and hides the whole barcode section. Because the watcher
		// above is not attached in this case, no preview runs.
		if(ArbDbSecurity.isDemo()) {
			checkUserStatus.setEnabled(false);
			checkBigServer.setEnabled(false);
			checkSyncAllUsers.setEnabled(false);
			checkMatWarehouseHide.setEnabled(false);
			checkMatWarehouseAllow.setEnabled(false);
			checkUserStatus.setEnabled(false);
			checkSaveLocation.setEnabled(false);
			checkAllowNamesRepeat.setEnabled(false);
			checkAllowPhoneRepeat.setEnabled(false);
			checkAllowCustNameRepeat.setEnabled(false);
			checkShowAdditionalBill.setEnabled(false);
			editDecimalNumberPrice.setEnabled(false);
			editDecimalNumberQty.setEnabled(false);
			editBoxMax.setEnabled(false);
			editShowMaxSearch.setEnabled(false);
			editQtyDef.setEnabled(false);
			editPhoneLengthDef.setEnabled(false);
			editCountAdditionalCode.setEnabled(false);
			editShowUnityCount.setEnabled(false);
			findViewById(R.id.layoutBarcodeAll).setVisibility(View.GONE);
		}
		// Apps in any mode other than these five hide the store, decimal, unity count, phone
		// length, extra code and barcode sections, along with several customer-related options.
		if(!(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
			 ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified )){
			findViewById(R.id.layoutTitleStore00).setVisibility(View.GONE);
			findViewById(R.id.layoutTitleStore01).setVisibility(View.GONE);
			findViewById(R.id.layoutDecimalNumberPrice).setVisibility(View.GONE);
			findViewById(R.id.layoutDecimalNumberQty).setVisibility(View.GONE);
			findViewById(R.id.layoutShowUnityCount).setVisibility(View.GONE);
			findViewById(R.id.layoutPhoneLengthDef).setVisibility(View.GONE);
			findViewById(R.id.layoutCountAdditionalCode).setVisibility(View.GONE);
			findViewById(R.id.layoutBarcodeAll).setVisibility(View.GONE);
			checkShowCodeCard.setVisibility(View.GONE);
			checkShowCodeCust.setVisibility(View.GONE);
			checkAutoSizeImage.setVisibility(View.GONE);
			checkAllowNamesRepeat.setVisibility(View.GONE);
			checkAllowPhoneRepeat.setVisibility(View.GONE);
			checkAllowCustNameRepeat.setVisibility(View.GONE);
			checkShowAdditionalBill.setVisibility(View.GONE);
			checkUserStatus.setVisibility(View.GONE);
		}
		// POS is among the five modes above, so it keeps those sections but still drops the two
		// store titles and the additional bill option here.
		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS){
			findViewById(R.id.layoutTitleStore00).setVisibility(View.GONE);
			findViewById(R.id.layoutTitleStore01).setVisibility(View.GONE);
			checkShowAdditionalBill.setVisibility(View.GONE);
		}
		// These four modes, and Admin1 below, hide the same six options.
		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display){
			checkFileMangerOut.setVisibility(View.GONE);
			checkSaveLocation.setVisibility(View.GONE);
			checkUsePriceDistribution.setVisibility(View.GONE);
			checkNewAfterAdd.setVisibility(View.GONE);
			checkNewAfterModified.setVisibility(View.GONE);
			checkShowLatinName.setVisibility(View.GONE);
		}
		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1){
			checkFileMangerOut.setVisibility(View.GONE);
			checkSaveLocation.setVisibility(View.GONE);
			checkUsePriceDistribution.setVisibility(View.GONE);
			checkNewAfterAdd.setVisibility(View.GONE);
			checkNewAfterModified.setVisibility(View.GONE);
			checkShowLatinName.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies each inherited setting into its control. The pairing must mirror
	 * writeSettingComponent field by field, so that every value is saved back to the field it was
	 * loaded from.
	 */
	private void setSettingComponent() {
		checkUseLatinName.setChecked(isUseLatinName);
		checkFormatNumSystem.setChecked(isFormatNumSystem);
		checkThousandsCommas.setChecked(isThousandsCommas);
		checkShowCode.setChecked(isShowCode);
		checkShowIcon.setChecked(isShowIcon);
		checkShowBalanceMainAccount.setChecked(isShowBalanceMainAccount);
		checkShareWhatsapp.setChecked(isShareWhatsapp);
		checkIconDelete.setChecked(isIconDelete);
		// Some controls map to fields with different names: this one, checkSyncStartup to
		// isSyncStartup2, and checkBigServer to isTimeoutServerBig. writeSettingComponent uses the
		// same pairs.
		checkFileMangerOut.setChecked(isFileMangerOut2);
		checkNewAfterAdd.setChecked(isNewAfterAdd);
		checkNewAfterModified.setChecked(isNewAfterModified);
		checkNewAfterPrint.setChecked(isNewAfterPrint);
		checkShowProcesses.setChecked(isShowProcesses);
		checkUsePriceDistribution.setChecked(isUsePriceDistribution);
		checkSyncStartup.setChecked(isSyncStartup2);
		checkSyncOnlyLatest.setChecked(isSyncOnlyLatest);
		checkSyncFast.setChecked(isSyncFast);
		checkUseDateReportServer.setChecked(isUseDateReportServer);
		checkUseTransaction.setChecked(isUseTransaction);
		checkAppOffline.setChecked(isAppOffline);
		checkUserStatus.setChecked(isUserStatus);
		checkShowTotalFinal.setChecked(isShowTotalFinal);
		checkUsePartialTranslations.setChecked(isUsePartialTranslations);
		checkSaveLocation.setChecked(isSaveLocation);
		checkChangePriceTotalAcc.setChecked(isChangePriceTotalAcc);
		checkCheckBeforeSavingBill.setChecked(isCheckBeforeSavingBill);
		checkAutoSizeImage.setChecked(isAutoSizeImage);
		checkShowAdditionalBill.setChecked(isShowAdditionalBill);
		checkAllowNamesRepeat.setChecked(isAllowNamesRepeat);
		checkAllowPhoneRepeat.setChecked(isAllowPhoneRepeat);
		checkAllowCustNameRepeat.setChecked(isAllowCustNameRepeat);
		checkBigServer.setChecked(isTimeoutServerBig);
		checkSyncAllUsers.setChecked(isSyncAllUsers);

		checkMatWarehouseAuto.setChecked(isMatWarehouseAuto);
		checkMatWarehouseHide.setChecked(isMatWarehouseHide);
		checkMatWarehouseWarning.setChecked(isMatWarehouseWarning);
		checkMatWarehouseAllow.setChecked(isMatWarehouseAllow);

		checkShowLatinName.setChecked(isShowLatinName);
		checkShowCodeCard.setChecked(isShowCodeCard);
		checkShowCodeCust.setChecked(isShowCodeCust);

		// Integer settings go through setInt and the two barcode strings through setText;
		// writeSettingComponent reads them back with getInt and getStr.
		editBoxMax.setInt(numberMaxBox);
		editBarcodeExample.setText(barcodeExample);
		editBarcodeBegin.setText(barcodeBegin);
		editBarcodeCode.setInt(barcodeCode);
		editBarcodeQty.setInt(barcodeQty);
		editBarcodePrice.setInt(barcodePrice);
		editDecimalNumberPrice.setInt(decimalNumberPrice);
		editDecimalNumberQty.setInt(decimalNumberQty);
		editShowUnityCount.setInt(showUnityCount);
		editShowMaxSearch.setInt(showMaxSearch);
		editQtyDef.setInt(qtyDef);
		editPhoneLengthDef.setInt(phoneLengthDef);
		editCountAdditionalCode.setInt(countAdditionalCode);

	}

	/**
	 * Stores the control values back into the inherited fields after the superclass's own write.
	 * If any read throws, the error is logged under "Acc330". Fields assigned before the failing
	 * read keep their new values, and the rest keep their old ones.
	 */
	@Override
	public void writeSettingComponent() {
		super.writeSettingComponent();
		try{
			isUseLatinName = checkUseLatinName.isChecked();
			isFormatNumSystem = checkFormatNumSystem.isChecked();
			isThousandsCommas = checkThousandsCommas.isChecked();
			isShowCode = checkShowCode.isChecked();
			isShowIcon = checkShowIcon.isChecked();
			isShowBalanceMainAccount = checkShowBalanceMainAccount.isChecked();
			isShareWhatsapp = checkShareWhatsapp.isChecked();
			isIconDelete = checkIconDelete.isChecked();
			isFileMangerOut2 = checkFileMangerOut.isChecked();
			isNewAfterAdd = checkNewAfterAdd.isChecked();
			isNewAfterModified = checkNewAfterModified.isChecked();
			isNewAfterPrint = checkNewAfterPrint.isChecked();
			isShowProcesses = checkShowProcesses.isChecked();
			isUsePriceDistribution = checkUsePriceDistribution.isChecked();
			isSyncStartup2 = checkSyncStartup.isChecked();
			isSyncOnlyLatest = checkSyncOnlyLatest.isChecked();
			isSyncFast = checkSyncFast.isChecked();
			isUseDateReportServer = checkUseDateReportServer.isChecked();
			isUseTransaction = checkUseTransaction.isChecked();
			isAppOffline = checkAppOffline.isChecked();
			isUserStatus = checkUserStatus.isChecked();
			isShowTotalFinal = checkShowTotalFinal.isChecked();
			isUsePartialTranslations = checkUsePartialTranslations.isChecked();
			isSaveLocation = checkSaveLocation.isChecked();
			isChangePriceTotalAcc = checkChangePriceTotalAcc.isChecked();
			isCheckBeforeSavingBill = checkCheckBeforeSavingBill.isChecked();
			isAutoSizeImage = checkAutoSizeImage.isChecked();
			isShowAdditionalBill = checkShowAdditionalBill.isChecked();
			isAllowNamesRepeat = checkAllowNamesRepeat.isChecked();
			isAllowPhoneRepeat = checkAllowPhoneRepeat.isChecked();
			isAllowCustNameRepeat = checkAllowCustNameRepeat.isChecked();
			isTimeoutServerBig = checkBigServer.isChecked();
			isSyncAllUsers = checkSyncAllUsers.isChecked();

			isMatWarehouseAuto = checkMatWarehouseAuto.isChecked();
			isMatWarehouseHide = checkMatWarehouseHide.isChecked();
			isMatWarehouseWarning = checkMatWarehouseWarning.isChecked();
			isMatWarehouseAllow = checkMatWarehouseAllow.isChecked();

			isShowLatinName = checkShowLatinName.isChecked();
			isShowCodeCard = checkShowCodeCard.isChecked();
			isShowCodeCust = checkShowCodeCust.isChecked();

			numberMaxBox = editBoxMax.getInt();
			barcodeExample = editBarcodeExample.getStr();
			barcodeBegin = editBarcodeBegin.getStr();
			barcodeCode = editBarcodeCode.getInt();
			barcodeQty = editBarcodeQty.getInt();
			barcodePrice = editBarcodePrice.getInt();
			decimalNumberPrice = editDecimalNumberPrice.getInt();
			decimalNumberQty = editDecimalNumberQty.getInt();
			showUnityCount = editShowUnityCount.getInt();
			// Keeps showUnityCount within 1..5: 9 becomes 5, 0 or -2 becomes 1, and 3 stays 3. No
			// other number read here is clamped.
			if(showUnityCount > 5)
				showUnityCount = 5;
			if(showUnityCount <= 0)
				showUnityCount = 1;

			qtyDef = editQtyDef.getInt();
			phoneLengthDef = editPhoneLengthDef.getInt();
			countAdditionalCode = editCountAdditionalCode.getInt();
			showMaxSearch = editShowMaxSearch.getInt();

		}catch(Exception e) {
			Global.addError("Acc330", e);
		}
	}

	/* Barcode */
	private TextWatcher changeBarcode = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		// Only this after-change callback acts; the other two are empty. Any exception escaping
		// the preview is logged under "Acc655" and not rethrown into the text-editing path.
		@Override
		public void afterTextChanged(Editable s) {
			try {
				chaneBarcodeBalance();
			} catch (Exception e) {
				Global.addError("Acc655", e);
			}

		}
	};
	/**
	 * Set while chaneBarcodeBalance runs; a call made during that time returns at once without
	 * touching the flag.
	 */
	private boolean isChangeBarcodeBalance = false;
	/**
	 * Recomputes the barcode preview from the five barcode inputs. It writes the code, weight and
	 * price it gets back into three labels, each prefixed with its localized title from getLang.
	 */
	private void chaneBarcodeBalance(){
		if (isChangeBarcodeBalance)
			return;
		// The flag is raised just before the try, so the finally block below clears it on every
		// later path, including the two early returns.
		isChangeBarcodeBalance = true;
		try{
			String bar = editBarcodeExample.getStr(), code2 = editBarcodeBegin.getStr();
			int nCode = editBarcodeCode.getInt(), nQty = editBarcodeQty.getInt(), nPrice = editBarcodePrice.getInt();

			// With a zero code count or an empty example barcode, the labels keep their previous
			// text. For example, clearing the example field leaves the last preview shown.
			if(nCode == 0)
				return;
			if(bar.equals(""))
				return;

			// Receives the example, the begin string and the three numbers exactly as entered,
			// with no range checks in this method.
			ArbDbClass.BarcodeBalance barcode = Global.getBarcodeBalance(bar, code2, nCode, nQty, nPrice);

			TextView textBarcodeCode = (TextView) findViewById(R.id.textBarcodeCode);
			TextView textBarcodeQty = (TextView) findViewById(R.id.textBarcodeQty);
			TextView textBarcodePrice = (TextView) findViewById(R.id.textBarcodePrice);

			textBarcodeCode.setText(getLang(R.string.number_code_numbers) + ": " + barcode.code);
			textBarcodeQty.setText(getLang(R.string.number_weight_numbers) + ": " + barcode.qty);
			textBarcodePrice.setText(getLang(R.string.number_price_numbers) + ": " + barcode.price);

		}catch (Exception e){
			Global.addError("Acc107", e);
		}
		finally {
			// Cleared here even after an exception, so a failed refresh does not block every later
			// one.
			isChangeBarcodeBalance = false;
		}
	}

}
