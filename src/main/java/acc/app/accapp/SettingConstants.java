/*
 * Edits general constants stored as static AppSettings fields: the default branch, fiscal dates,
 * freeze type and policy, POS type, optional parts, number consolidation and payment options.
 * onCreate finds every view, sets up the calendar, branch and spinner widgets, and hides what the
 * current appType does not use. It then loads the stored values, and only after that attaches the
 * inherited checkedChangeListener to the part and POS controls. saveValues reads the controls
 * back. Without full access, disableFields makes most of them read-only.
 */
package acc.app.accapp;

import core.AppConfig;
import core.AppConstants;

import acc.app.acclib.BranchsEdit;
import acc.app.acclib.CalendarEdit;
import acc.app.acclib.FreezePolicySpinner;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.DeviceUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingConstants extends BaseActivity {

	public CalendarEdit editBeginningDate, editClosingDate, editFreezeDate;
	public BranchsEdit editCompanyDef;
	public FreezePolicySpinner spinnerFreezePolicy;
	public CheckBox checkLockFiscalYear, checkDeleteFinalDB, checkModifiedBillDB,
	checkConsolidateNumberAcc,
	checkPartPos, checkPartCurrency, checkPartCostCenter, checkPartHR, checkPartEMR
	, checkPartAppointments
		;
	public RadioButton radioPosSales,
		radioPosRestaurant,
		radioPosRooms, radioPosSaloon,
		radioFreezeNone, radioFreezeDate;
	public CheckBox checkConsolidateNumberPOS, checkConsolidateNumDayPOS, checkConsolidateTypePOS, checkConsolidateTypeAcc,
	checkShowPayBank, checkShowPayCreditCard, checkShowPayGiftCard, checkShowPayPaypal, checkImposeTaxCardMaterial;

	// Long click on the parts title reveals the hidden parts section
	public final class PartHideLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Returning true marks the long click as consumed. This only ever shows
			// layoutPartHide; nothing in this class hides it again.
			try {
				findViewById(R.id.layoutPartHide).setVisibility(View.VISIBLE);
			} catch(Exception e) { ArbGlobal.addError("Acc655", e); }
			return true;
		}
	}
			
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_constants);
		
		try {
			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new MenuClickListener());
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(R.string.constants);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());

			setLayoutColorAndLang();
	
			checkConsolidateNumberPOS = (CheckBox) findViewById(R.id.checkConsolidateNumberPOS);
			checkConsolidateNumDayPOS = (CheckBox) findViewById(R.id.checkConsolidateNumDayPOS);
			checkConsolidateTypePOS = (CheckBox) findViewById(R.id.checkConsolidateTypePOS);
			checkConsolidateTypeAcc = (CheckBox) findViewById(R.id.checkConsolidateTypeAcc);

			checkShowPayBank = (CheckBox) findViewById(R.id.checkShowPayBank);
			checkShowPayCreditCard = (CheckBox) findViewById(R.id.checkShowPayCreditCard);
			checkShowPayGiftCard = (CheckBox) findViewById(R.id.checkShowPayGiftCard);
			checkShowPayPaypal = (CheckBox) findViewById(R.id.checkShowPayPaypal);
			checkImposeTaxCardMaterial = (CheckBox) findViewById(R.id.checkImposeTaxCardMaterial);
			
			checkLockFiscalYear = (CheckBox) findViewById(R.id.checkLockFiscalYear);
			checkDeleteFinalDB = (CheckBox) findViewById(R.id.checkDeleteFinalDB);
			checkModifiedBillDB = (CheckBox) findViewById(R.id.checkModifiedBillDB);
			checkConsolidateNumberAcc = (CheckBox) findViewById(R.id.checkConsolidateNumberAcc);
			// Deleting final records is offered only when dbInfo.systemType is neither 1 nor 2 and
			// the device flag allows deletes. disableFields may later turn it off regardless.
			checkDeleteFinalDB.setEnabled(AppContext.dbInfo.systemType != 1
					&& AppContext.dbInfo.systemType != 2
					&& DeviceUtil.Flags.deleteAllowed
					);
			checkModifiedBillDB.setEnabled(DeviceUtil.canModifyBills());
			editCompanyDef = (BranchsEdit) findViewById(R.id.editCompanyDef);
			// labelView is assigned before setup(this), so it is already in place when setup runs.
			editCompanyDef.labelView = (TextView) findViewById(R.id.textCompanyDef);
			editCompanyDef.setup(this);
			spinnerFreezePolicy =
				(FreezePolicySpinner) findViewById(R.id.spinnerFreezePolicy);
			// A failing spinner setup is logged under its own tag and does not abort the screen.
			// loadValues and saveValues still call setNumber and getNumber on the spinner.
			try {
				spinnerFreezePolicy.setupSpinner(this, null, AppConstants.freezePolicyItems);
			} catch(Exception e) { ArbGlobal.addError("Acc229", e); }

			checkPartPos = (CheckBox) findViewById(R.id.checkPartPos);
			checkPartCurrency = (CheckBox) findViewById(R.id.checkPartCurrency);
			checkPartCostCenter = (CheckBox) findViewById(R.id.checkPartCostCenter);
			checkPartHR = (CheckBox) findViewById(R.id.checkPartHR);
			checkPartEMR = (CheckBox) findViewById(R.id.checkPartEMR);
			checkPartAppointments = (CheckBox) findViewById(R.id.checkPartAppointments);
			
			radioPosSales = (RadioButton) findViewById(R.id.radioPosSales);
			radioPosRestaurant = (RadioButton) findViewById(R.id.radioPosRestaurant);
			radioPosRooms = (RadioButton) findViewById(R.id.radioPosRooms);
			radioPosSaloon = (RadioButton) findViewById(R.id.radioPosSaloon);
			radioFreezeNone = (RadioButton) findViewById(R.id.radioFreezeNone);
			radioFreezeDate = (RadioButton) findViewById(R.id.radioFreezeDate);

			editBeginningDate = (CalendarEdit) findViewById(R.id.editBeginningDate);
			editBeginningDate.setupCalendar(this);
			editClosingDate = (CalendarEdit) findViewById(R.id.editClosingDate);
			editClosingDate.setupCalendar(this);
			editFreezeDate = (CalendarEdit) findViewById(R.id.editFreezeDate);
			editFreezeDate.setupCalendar(this);

			// Runs before loadValues, so hidden controls are still filled from settings and still
			// saved.
			applyVisibilityRules();

			loadValues();
			
			// The listeners are attached only after loadValues, so the setChecked calls made there
			// do not trigger checkedChangeListener for the initial values.
			checkPartPos.setOnCheckedChangeListener(checkedChangeListener);
			checkPartCurrency.setOnCheckedChangeListener(checkedChangeListener);
			checkPartCostCenter.setOnCheckedChangeListener(checkedChangeListener);
			checkPartHR.setOnCheckedChangeListener(checkedChangeListener);
			checkPartEMR.setOnCheckedChangeListener(checkedChangeListener);
			checkPartAppointments.setOnCheckedChangeListener(checkedChangeListener);

			radioPosSales.setOnCheckedChangeListener(checkedChangeListener);
			radioPosRestaurant.setOnCheckedChangeListener(checkedChangeListener);
			radioPosRooms.setOnCheckedChangeListener(checkedChangeListener);
			radioPosSaloon.setOnCheckedChangeListener(checkedChangeListener);

			// Applied last, so it overrides the enabled states set above for checkDeleteFinalDB
			// and checkModifiedBillDB.
			if(!AppConfig.fullAccess)
				disableFields();

		} catch (Exception e) { ArbGlobal.addError("Acc330", e); errorSettingClose(); }
	}
	
	@Override
	public final void saveValues() {
		try {
			AppSettings.companyDefGUID = editCompanyDef.getGUID();
			AppSettings.lockFiscalYear = checkLockFiscalYear.isChecked();
			AppSettings.deleteFinalDB = checkDeleteFinalDB.isChecked();
			AppSettings.modifiedBillDB = checkModifiedBillDB.isChecked();
			AppSettings.consolidateNumberAcc = checkConsolidateNumberAcc.isChecked();

			AppSettings.partPos = checkPartPos.isChecked();
			AppSettings.partAppointments = checkPartAppointments.isChecked();
			
			// The first checked radio in this order wins, and if none is checked, posType keeps
			// its previous value. Example: radioPosRooms checked gives posType 2.
			if(radioPosSales.isChecked())
				AppSettings.posType = 0;
			else if(radioPosRestaurant.isChecked())
				AppSettings.posType = 1;
			else if(radioPosRooms.isChecked())
				AppSettings.posType = 2;
			else if(radioPosSaloon.isChecked())
				AppSettings.posType = 3;

			// The freeze type follows the same rule: 0 for none, 1 for a date, and unchanged if
			// neither radio is checked.
			if(radioFreezeNone.isChecked())
				AppSettings.freezeType = 0;
			else if(radioFreezeDate.isChecked())
				AppSettings.freezeType = 1;
			// The freeze policy comes from the spinner's number and is saved whichever freeze type
			// radio is checked.
			AppSettings.freezePolicy = spinnerFreezePolicy.getNumber();
			
			AppSettings.partCurrency = checkPartCurrency.isChecked();
			AppSettings.partCostCenter = checkPartCostCenter.isChecked();
			AppSettings.partHR = checkPartHR.isChecked();
			AppSettings.partEMR = checkPartEMR.isChecked();
			
			AppSettings.consolidateNumberPOS = checkConsolidateNumberPOS.isChecked();
			AppSettings.consolidateNumDayPOS = checkConsolidateNumDayPOS.isChecked();
			AppSettings.consolidateTypePOS = checkConsolidateTypePOS.isChecked();
			AppSettings.consolidateTypeAcc = checkConsolidateTypeAcc.isChecked();
			AppSettings.showPayBank = checkShowPayBank.isChecked();
			AppSettings.showPayCreditCard = checkShowPayCreditCard.isChecked();
			AppSettings.showPayGiftCard = checkShowPayGiftCard.isChecked();
			AppSettings.showPayPaypal = checkShowPayPaypal.isChecked();
			AppSettings.imposeTaxCardMaterial = checkImposeTaxCardMaterial.isChecked();
			// Dates are stored without their time part. An exception anywhere above stops saving
			// before this point, leaving the later settings unchanged.
			AppSettings.beginningDate = editBeginningDate.getDateNoTime();
			AppSettings.closingDate = editClosingDate.getDateNoTime();
			AppSettings.freezeDate = editFreezeDate.getDateNoTime();

		} catch (Exception e) { ArbGlobal.addError("Acc330", e); }
	}
	
	/**
	 * The part checkboxes, the POS radio buttons and checkShowPayBank are not touched here, so
	 * they stay editable even without full access.
	 */
	public final void disableFields() {
		checkConsolidateNumberPOS.setEnabled(false);
		checkConsolidateNumDayPOS.setEnabled(false);
		checkConsolidateTypePOS.setEnabled(false);
		checkConsolidateTypeAcc.setEnabled(false);
		checkShowPayCreditCard.setEnabled(false);
		checkShowPayGiftCard.setEnabled(false);
		checkShowPayPaypal.setEnabled(false);
		checkImposeTaxCardMaterial.setEnabled(false);
		checkLockFiscalYear.setEnabled(false);
		checkDeleteFinalDB.setEnabled(false);
		checkModifiedBillDB.setEnabled(false);
		editBeginningDate.setEnabled(false);
		editClosingDate.setEnabled(false);
		editFreezeDate.setEnabled(false);
		radioFreezeNone.setEnabled(false);
		radioFreezeDate.setEnabled(false);
		spinnerFreezePolicy.setEnabled(false);
		checkConsolidateNumberAcc.setEnabled(false);

		checkConsolidateNumberPOS.setEnabled(false);
		checkConsolidateNumDayPOS.setEnabled(false);
		checkShowPayCreditCard.setEnabled(false);
		checkShowPayGiftCard.setEnabled(false);
		checkShowPayPaypal.setEnabled(false);
		checkImposeTaxCardMaterial.setEnabled(false);
		editCompanyDef.setEnabled(false);
	}

	/**
	 * Mirrors saveValues field for field. A posType outside 0 to 3, for example 5, leaves every
	 * POS radio unchecked; saveValues then sets nothing, so the 5 survives a save.
	 */
	public final void loadValues() {
		editCompanyDef.setGUID(AppSettings.companyDefGUID);
		checkLockFiscalYear.setChecked(AppSettings.lockFiscalYear);
		checkDeleteFinalDB.setChecked(AppSettings.deleteFinalDB);
		checkModifiedBillDB.setChecked(AppSettings.modifiedBillDB);
		checkConsolidateNumberAcc.setChecked(AppSettings.consolidateNumberAcc);

		checkPartPos.setChecked(AppSettings.partPos);
		checkPartAppointments.setChecked(AppSettings.partAppointments);
		
		radioPosSales.setChecked(AppSettings.posType == 0);
		radioPosRestaurant.setChecked(AppSettings.posType == 1);
		radioPosRooms.setChecked(AppSettings.posType == 2);
		radioPosSaloon.setChecked(AppSettings.posType == 3);
			
		radioFreezeNone.setChecked(AppSettings.freezeType == 0);
		radioFreezeDate.setChecked(AppSettings.freezeType == 1);
		spinnerFreezePolicy.setNumber(AppSettings.freezePolicy);
		
		checkPartHR.setChecked(AppSettings.partHR);
		checkPartCurrency.setChecked(AppSettings.partCurrency);
		
		checkPartCostCenter.setChecked(AppSettings.partCostCenter);
		checkPartEMR.setChecked(AppSettings.partEMR);

		editBeginningDate.setDate(AppSettings.beginningDate);
		editClosingDate.setDate(AppSettings.closingDate);
		editFreezeDate.setDate(AppSettings.freezeDate);
		
		checkConsolidateNumberPOS.setChecked(AppSettings.consolidateNumberPOS);
		checkConsolidateNumDayPOS.setChecked(AppSettings.consolidateNumDayPOS);
		checkConsolidateTypePOS.setChecked(AppSettings.consolidateTypePOS);
		checkConsolidateTypeAcc.setChecked(AppSettings.consolidateTypeAcc);
		checkShowPayBank.setChecked(AppSettings.showPayBank);
		checkShowPayCreditCard.setChecked(AppSettings.showPayCreditCard);
		checkShowPayGiftCard.setChecked(AppSettings.showPayGiftCard);
		checkShowPayPaypal.setChecked(AppSettings.showPayPaypal);
		checkImposeTaxCardMaterial.setChecked(AppSettings.imposeTaxCardMaterial);
	}

	/**
	 * Registers the long click that reveals the hidden parts section, then hides views according
	 * to AppConfig.appType. Each rule only hides views and never shows them.
	 */
	public final void applyVisibilityRules() {
		((TextView) findViewById(R.id.textPartApp00)).setOnLongClickListener(new PartHideLongClickListener());

		// The tax, POS type and part layouts and the two POS consolidation boxes stay visible only
		// for appType 1, 11, 12, 13, 14 or 15. This list includes 15, unlike the backup screen's
		// list.
		if(AppConfig.appType != 1
				&& AppConfig.appType != 12
				&& AppConfig.appType != 15
				&& AppConfig.appType != 11
				&& AppConfig.appType != 14
				&& AppConfig.appType != 13) {
			findViewById(R.id.layoutDepartmentsTax).setVisibility(View.GONE);

			findViewById(R.id.layoutTypePos).setVisibility(View.GONE);
			findViewById(R.id.radioTypePos).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp00).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp01).setVisibility(View.GONE);

			checkConsolidateNumberPOS.setVisibility(View.GONE);
			checkConsolidateNumDayPOS.setVisibility(View.GONE);
		}

		// The blocks below hide further views for single app types. They never restore anything
		// hidden by the first block.
		if(AppConfig.appType == 11) {
			findViewById(R.id.layoutPartApp00).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp01).setVisibility(View.GONE);
		}

		// Example: appType 14 passes the first check, then loses the POS type, part and constants
		// layouts here, and the fiscal year lock below.
		if(AppConfig.appType == 14) {
			findViewById(R.id.layoutTypePos).setVisibility(View.GONE);
			findViewById(R.id.radioTypePos).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp00).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp01).setVisibility(View.GONE);
			findViewById(R.id.layoutConstantsApp).setVisibility(View.GONE);
		}

		// For appType 13 only the EMR and HR part boxes are hidden; their values are still loaded
		// and saved.
		if(AppConfig.appType == 13) {
			findViewById(R.id.checkPartEMR).setVisibility(View.GONE);
			findViewById(R.id.checkPartHR).setVisibility(View.GONE);
		}

		if(AppConfig.appType == 12) {
			findViewById(R.id.checkPartPos).setVisibility(View.GONE);
			findViewById(R.id.layoutTypePos).setVisibility(View.GONE);
			findViewById(R.id.radioTypePos).setVisibility(View.GONE);
		}

		// The fiscal year lock is shown only for appType 1 and 12; for every other type it is
		// hidden but still saved.
		if(AppConfig.appType != 1
					&& AppConfig.appType != 12)
			checkLockFiscalYear.setVisibility(View.GONE);
	}
}
