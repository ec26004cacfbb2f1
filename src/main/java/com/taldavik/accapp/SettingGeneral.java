/*
 * An Android screen for the app's general settings, whose values live in fields inherited from
 * Setting. onCreate inflates the layout and binds every widget. startSettingComponent then hides
 * or disables widgets based on the app mode, demo status and admin rights. setSettingComponent
 * copies the inherited values into the widgets, and only after that are change listeners attached.
 * writeSettingComponent runs the parent's write first and then copies each widget's state back
 * into the inherited fields, so load and write must stay symmetric.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.LanguageSpinner;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class SettingGeneral extends Setting
{
	/**
	 * Each checkbox mirrors the inherited boolean whose name drops the check prefix, for example
	 * checkKeepScreen and isKeepScreen, in both setSettingComponent and writeSettingComponent.
	 */
	private CheckBox checkUseRightLang;
	private CheckBox checkAlignRightAuto;
	private CheckBox checkLockFiscalYear;
	private CheckBox checkDeleteFinalDB;
	private CheckBox checkModifiedBillDB;
	private CheckBox checkConsolidateNumberAcc;

	private CheckBox checkKeepScreen;
	private CheckBox checkAutoRotate;
	private CheckBox checkVerticalMain;
	private CheckBox checkPartPos;
	private CheckBox checkPartCurrency;
	private CheckBox checkPartCostCenter;
	private CheckBox checkPartHR;
	private CheckBox checkPartEMR;
	private CheckBox checkPartAppointments;

	/**
	 * The three font radios together encode typeSize, exactly one being checked for Small, Medium
	 * or Large.
	 */
	private RadioButton radioSmallFont;
	private RadioButton radioMediumFont;
	private RadioButton radioLargeFont;

	/**
	 * These four radios encode partPosType as 0 Sales, 1 Restaurant, 2 Hotels and 3 Saloon, the
	 * same in load and write.
	 */
	private RadioButton radioPosSales;
	private RadioButton radioPosRestaurant;
	private RadioButton radioPosHotels;
	private RadioButton radioPosSaloon;

	private LanguageSpinner spinnerLanguage;

	private CalendarEdit editBeginningDate;
	private CalendarEdit editClosingDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById below, or every lookup would return
		// null and the try block would fall to the error path.
		setContentView(R.layout.setting_general);
		try
		{
			ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new Setting.menu_click());

			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(R.string.general_setting);
			textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
			textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main, true);

			spinnerLanguage = (LanguageSpinner) findViewById(R.id.spinnerLanguage);
			spinnerLanguage.execute(this);

			radioSmallFont = (RadioButton) findViewById(R.id.radioSmallFont);
			radioMediumFont = (RadioButton) findViewById(R.id.radioMediumFont);
			radioLargeFont = (RadioButton) findViewById(R.id.radioLargeFont);

			checkUseRightLang = (CheckBox) findViewById(R.id.checkUseRightLang);
			checkAlignRightAuto = (CheckBox) findViewById(R.id.checkAlignRightAuto);
			checkLockFiscalYear = (CheckBox) findViewById(R.id.checkLockFiscalYear);
			checkDeleteFinalDB = (CheckBox) findViewById(R.id.checkDeleteFinalDB);
			checkModifiedBillDB = (CheckBox) findViewById(R.id.checkModifiedBillDB);
			checkConsolidateNumberAcc = (CheckBox) findViewById(R.id.checkConsolidateNumberAcc);

			// These two boxes start enabled only when the purchase flags allow it.
			// startSettingComponent can still disable them for non-admin users, so both the flag
			// and admin rights are needed.
			checkDeleteFinalDB.setEnabled(ArbDbSecurity.buyApp.isDeleteFinal);
			checkModifiedBillDB.setEnabled(ArbDbSecurity.buyApp.isModifiedBill);

			checkKeepScreen = (CheckBox) findViewById(R.id.checkKeepScreen);
			checkAutoRotate = (CheckBox) findViewById(R.id.checkAutoRotate);
			checkVerticalMain = (CheckBox) findViewById(R.id.checkVerticalMain);
			checkPartPos = (CheckBox) findViewById(R.id.checkPartPos);
			checkPartCurrency = (CheckBox) findViewById(R.id.checkPartCurrency);
			checkPartCostCenter = (CheckBox) findViewById(R.id.checkPartCostCenter);
			checkPartHR = (CheckBox) findViewById(R.id.checkPartHR);
			checkPartEMR = (CheckBox) findViewById(R.id.checkPartEMR);
			checkPartAppointments = (CheckBox) findViewById(R.id.checkPartAppointments);

			radioPosSales = (RadioButton) findViewById(R.id.radioPosSales);
			radioPosRestaurant = (RadioButton) findViewById(R.id.radioPosRestaurant);
			radioPosHotels = (RadioButton) findViewById(R.id.radioPosHotels);
			radioPosSaloon = (RadioButton) findViewById(R.id.radioPosSaloon);

			editBeginningDate = (CalendarEdit) findViewById(R.id.editBeginningDate);
			editBeginningDate.execute(this);
			editClosingDate = (CalendarEdit) findViewById(R.id.editClosingDate);
			editClosingDate.execute(this);

			// Visibility and enabled rules are applied first, then stored values are loaded into
			// the widgets.
			startSettingComponent();
			setSettingComponent();

			// Listeners are attached only after setSettingComponent, so its initial setChecked
			// calls never reach changeSettingMes. Only these display and part widgets get the
			// listener, while the language, font and accounting widgets do not.
			checkKeepScreen.setOnCheckedChangeListener(changeSettingMes);
			checkAutoRotate.setOnCheckedChangeListener(changeSettingMes);
			checkVerticalMain.setOnCheckedChangeListener(changeSettingMes);
			checkPartPos.setOnCheckedChangeListener(changeSettingMes);
			checkPartCurrency.setOnCheckedChangeListener(changeSettingMes);
			checkPartCostCenter.setOnCheckedChangeListener(changeSettingMes);
			checkPartHR.setOnCheckedChangeListener(changeSettingMes);
			checkPartEMR.setOnCheckedChangeListener(changeSettingMes);
			checkPartAppointments.setOnCheckedChangeListener(changeSettingMes);

			radioPosSales.setOnCheckedChangeListener(changeSettingMes);
			radioPosRestaurant.setOnCheckedChangeListener(changeSettingMes);
			radioPosHotels.setOnCheckedChangeListener(changeSettingMes);
			radioPosSaloon.setOnCheckedChangeListener(changeSettingMes);
		}
		catch(Exception e)
		{
			// Any failure while binding widgets is logged and the screen is closed rather than
			// shown half-built.
			Global.addError("Acc330", e);
			errorSettingClose();
		}
	}

	/**
	 * Hides and disables widgets by app mode, demo status and admin rights. The blocks run in
	 * order and only ever hide or disable, so a later block cannot undo an earlier one. For
	 * example, SmartPos passes the first check but then loses the POS type, both part sections and
	 * the constants layout, and also checkLockFiscalYear because it is neither Account nor
	 * Business1.
	 */
	private void startSettingComponent()
	{
		TextView textPartApp00 = (TextView) findViewById(R.id.textPartApp00);
		// A long press on this label reveals the normally hidden layoutPartHide through
		// parts_click.
		textPartApp00.setOnLongClickListener(new parts_click());
		
		// In demo mode the optional parts stay visible but cannot be toggled. checkPartPos is not
		// in this group.
		if(ArbDbSecurity.isDemo())
		{
			checkPartCurrency.setEnabled(false);
			checkPartCostCenter.setEnabled(false);
			checkPartHR.setEnabled(false);
			checkPartEMR.setEnabled(false);
			checkPartAppointments.setEnabled(false);
		}

		// Any mode outside these five loses the departments/tax, POS type and both part sections
		// at once.
		if((ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account) &&
		   (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1) &&
		   (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) &&
		   (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos) &&
		   (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified))
		{
			findViewById(R.id.layoutDepartmentsTax).setVisibility(View.GONE);
			findViewById(R.id.layoutTypePos).setVisibility(View.GONE);
			findViewById(R.id.radioTypePos).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp00).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp01).setVisibility(View.GONE);
		}

		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
		{
			findViewById(R.id.layoutPartApp00).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp01).setVisibility(View.GONE);
		}

		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
		{
			findViewById(R.id.layoutTypePos).setVisibility(View.GONE);
			findViewById(R.id.radioTypePos).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp00).setVisibility(View.GONE);
			findViewById(R.id.layoutPartApp01).setVisibility(View.GONE);
			findViewById(R.id.layoutConstantsApp).setVisibility(View.GONE);
		}

		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
		{
			findViewById(R.id.checkPartEMR).setVisibility(View.GONE);
			findViewById(R.id.checkPartHR).setVisibility(View.GONE);
		}

		if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)
		{
			findViewById(R.id.checkPartPos).setVisibility(View.GONE);
			findViewById(R.id.layoutTypePos).setVisibility(View.GONE);
			findViewById(R.id.radioTypePos).setVisibility(View.GONE);
		}

		// The fiscal-year lock is shown only in Account and Business1 modes.
		if((ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account) &&
		   (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1))
		{
			checkLockFiscalYear.setVisibility(View.GONE);
		}

		// This runs after the purchase checks in onCreate, so a non-admin sees every accounting
		// option and both dates disabled, whatever the purchase flags say.
		if(User.isAdmin == false)
		{
			checkLockFiscalYear.setEnabled(false);
			checkDeleteFinalDB.setEnabled(false);
			checkModifiedBillDB.setEnabled(false);

			editBeginningDate.setEnabled(false);
			editClosingDate.setEnabled(false);

			checkConsolidateNumberAcc.setEnabled(false);
		}
	}

	private void setSettingComponent()
	{
		// indexLangUser is a spinner position, read back through getIndex on write.
		spinnerLanguage.setSelection(indexLangUser);

		radioSmallFont.setChecked(typeSize == ArbDbClass.TypeSize.Small);
		radioMediumFont.setChecked(typeSize == ArbDbClass.TypeSize.Medium);
		radioLargeFont.setChecked(typeSize == ArbDbClass.TypeSize.Large);

		checkUseRightLang.setChecked(isUseRightLang);
		checkAlignRightAuto.setChecked(isAlignRightAuto);
		checkLockFiscalYear.setChecked(isLockFiscalYear);
		checkDeleteFinalDB.setChecked(isDeleteFinalDB);
		checkModifiedBillDB.setChecked(isModifiedBillDB);
		checkConsolidateNumberAcc.setChecked(isConsolidateNumberAcc);

		checkKeepScreen.setChecked(isKeepScreen);
		checkAutoRotate.setChecked(isAutoRotate);
		checkVerticalMain.setChecked(isVerticalMain);
		checkPartPos.setChecked(isPartPos);
		checkPartAppointments.setChecked(isPartAppointments);

		// A partPosType outside 0..3 leaves all four radios unchecked.
		radioPosSales.setChecked(partPosType == 0);
		radioPosRestaurant.setChecked(partPosType == 1);
		radioPosHotels.setChecked(partPosType == 2);
		radioPosSaloon.setChecked(partPosType == 3);

		checkPartHR.setChecked(isPartHR);
		checkPartCurrency.setChecked(isPartCurrency);
		checkPartCostCenter.setChecked(isPartCostCenter);
		checkPartEMR.setChecked(isPartEMR);

		editBeginningDate.setDate(beginningDate);
		editClosingDate.setDate(closingDate);
	}

	/**
	 * The parent's write runs first, then this screen's widget values overwrite the inherited
	 * fields.
	 */
	@Override
	public void writeSettingComponent()
	{
		super.writeSettingComponent();
		try
		{
			isUseRightLang = checkUseRightLang.isChecked();
			isAlignRightAuto = checkAlignRightAuto.isChecked();
			isLockFiscalYear = checkLockFiscalYear.isChecked();
			isDeleteFinalDB = checkDeleteFinalDB.isChecked();
			isModifiedBillDB = checkModifiedBillDB.isChecked();
			isConsolidateNumberAcc = checkConsolidateNumberAcc.isChecked();

			isKeepScreen = checkKeepScreen.isChecked();
			isAutoRotate = checkAutoRotate.isChecked();
			isVerticalMain = checkVerticalMain.isChecked();
			isPartPos = checkPartPos.isChecked();
			isPartAppointments = checkPartAppointments.isChecked();

			// If no POS radio is checked, for example after a stored value of 5 left all four
			// unchecked, partPosType keeps its previous value instead of being reset.
			if(radioPosSales.isChecked())
				partPosType = 0;
			else if(radioPosRestaurant.isChecked())
				partPosType = 1;
			else if(radioPosHotels.isChecked())
				partPosType = 2;
			else if(radioPosSaloon.isChecked())
				partPosType = 3;

			isPartCurrency = checkPartCurrency.isChecked();
			isPartCostCenter = checkPartCostCenter.isChecked();
			isPartHR = checkPartHR.isChecked();
			isPartEMR = checkPartEMR.isChecked();

			beginningDate = editBeginningDate.getDateNoTime();
			closingDate = editClosingDate.getDateNoTime();

			indexLangUser = spinnerLanguage.getIndex();

			// Unlike the POS type, font size has a fallback: when neither Small nor Medium is
			// checked, Large is stored.
			if(radioSmallFont.isChecked())
				typeSize = ArbDbClass.TypeSize.Small;
			else if(radioMediumFont.isChecked())
				typeSize = ArbDbClass.TypeSize.Medium;
			else
				typeSize = ArbDbClass.TypeSize.Large;
		}
		catch(Exception e)
		{
			// An exception part way through leaves the fields assigned before it updated and the
			// rest unchanged, and the error is only logged.
			Global.addError("Acc330", e);
		}
	}

	/**
	 * A long-click handler that shows layoutPartHide. As an inner class it calls the activity's
	 * findViewById.
	 */
	public class parts_click implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			try
			{
				findViewById(R.id.layoutPartHide).setVisibility(View.VISIBLE);
			}
			catch(Exception e)
			{
				Global.addError("Acc655", e);
			}
			// Returning true marks the long press as handled even when showing the layout failed,
			// so no normal click follows.
			return true;
		}
	}
}
