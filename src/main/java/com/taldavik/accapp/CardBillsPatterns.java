/*
 * An Android card screen that edits rows of the BillsPatterns table, restricted to the rows whose
 * Type column equals the "Type" extra the screen was opened with. loadCreate sets the layout and
 * calls startSetting. startSetting finds and wires every widget, then sets the table name, the row
 * filter and the dependent tables before handing over to the base card. setStartFields declares
 * the columns. getRecordFiled copies a cursor row into the widgets, isCheckBeforeAddModified
 * validates the widgets before a save, and addAndModifiedRowFiled binds the widget values into the
 * statement in the same column order. The two colour buttons share colorCard1 and colorCard2 with
 * the save path, so a picked colour is what gets stored.
 */
package com.taldavik.accapp;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.BillTypeSpinner;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.PaymentSpinner;
import com.taldavik.acclib.PriceCostSpinner;
import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbColorPickerDialog;

public class CardBillsPatterns extends ArbDbCardGeneral {

	/**
	 * Account pickers for the default accounts of a pattern. Each one is paired with a caption
	 * TextView in startSetting, loaded by GUID in getRecordFiled and saved by GUID in
	 * addAndModifiedRowFiled.
	 */
	private AccountsEdit editDefBillAcc, editDefCashAcc, editDefBankAcc, 
	editDefCardAcc, editDefDiscAcc, editDefExtraAcc;

	private AccountsEdit editDefTaxAcc, editDefVatAcc, editDefBonusAccGUID, editDefBonusContraAccGUID;
	private StoresEdit editDefStore;
	private GroupsEdit editDefGroup;

	private BillTypeSpinner spinnerBillType;

	private PriceSpinner spinnerDefPrice,spinnerDefBonusPrice;
	private CostEdit editCost;
	private PriceCostSpinner spinnerDefCostPrice;
	private PaymentSpinner spinnerPayType;

	/**
	 * Free-entry fields. The three Def* fields are read and written as doubles, and editPrintInfo
	 * is read and written as a string.
	 */
	private ArbDBEditText editDefTax, editDefDisc, editDefExtra, editPrintInfo;
	/**
	 * One checkbox per boolean column declared in setStartFields. Each box's checked state is
	 * loaded from, and saved to, the column of matching name. checkShowPayFirstCash is the
	 * exception: it maps to the column IsShowPayFirst.
	 */
	private CheckBox checkAutoEntry, checkAffectCustPrice, checkAffectLastPrice, checkAffectCostPrice,
	checkAutoWarehouses, checkNotPostWarehouses, checkCostCenter, checkForceCostCenter, checkCostBelongsItems,
	checkCostBelongsCustomer, checkCostBelongsAccTotal, checkCostBelongsAccTotalContra, 
	checkShowNumberRegester, checkMandatoryNumberRegester, checkAllowRepeatNumberRegester, checkValidationNumberRegester, 
	checkUnity, checkPrice, checkVAT, checkVATRate, checkCalVAT, 
	checkReadOnlyVAT, checkFieldBonusQty, checkCostCenterItems, checkFieldStore, checkDeleteFinal;
	private CheckBox checkExtraValue, checkExtraRate, checkDiscValue, checkDiscRate, checkUseExtraRatio, checkUseTaxRatio, checkUseDiscRatio, checkShowDiscTable, checkShowExtraTable, checkShowDisc, checkShowTax, checkShowExtra, checkShowPayFirstCash, checkShowPayFirstBank, checkIncludeCustCashEntry, checkNotes;

	private Button buttontColor1;
	private Button buttontColor2;
	/**
	 * 16777215 is 0xFFFFFF. This starting value is replaced once startSetting reaches
	 * setColor1(-1), and it is replaced again on every clearRow and every loaded row. Whatever the
	 * field holds at save time is bound into Color1.
	 */
	public int colorCard1 = 16777215;
	public int colorCard2 = 16777215;

	/**
	 * Taken from the launching intent in startSetting. It chooses the title, filters the rows
	 * through whereField, and is written into the Type column of every saved row, so new rows stay
	 * inside the current filter.
	 */
	private int typeBill = 0;

	@Override
	public void loadCreate() {
		// The layout must be inflated before startSetting runs, because every findViewById call
		// there depends on it.
		setContentView(R.layout.card_billspatterns);
		startSetting(); 
	}	

	@Override
	public void startSetting() {
		try {
			typeBill = getIntent().getExtras().getInt("Type");
			
			String title = Global.getLang(R.string.bills_patterns);
			// Only type 2 gets the standard-bills title; every other value keeps the
			// bills-patterns title.
			if (typeBill == 2)
				title = Global.getLang(R.string.standard_bills);
			((TextView)findViewById(R.id.textTitle)).setText(title);
																																						
			tableName = "BillsPatterns";

			// Builds a plain SQL condition from the integer. For example, typeBill 2 gives "Type =
			// 2".
			whereField = "Type = " + Integer.toString(typeBill); 

			// The array is sized for the five indexes 0 to 4 registered below, so another
			// dependent table needs a larger array as well as a new call. Each entry names a table
			// and the GUID column in it that points at a pattern row.
			deleteTable = new ArbDbSearchActivity.DeleteTables[5];
			addDeleteTable(0,"Bills","BillsPatternsGUID");
			addDeleteTable(1,"TransferPatterns","PatternsOutGUID");
			addDeleteTable(2,"TransferPatterns","PatternsInGUID");
			addDeleteTable(3,"AssemblePatterns","PatternsOutGUID");
			addDeleteTable(4,"AssemblePatterns","PatternsInGUID");

			openPower("bills_patterns",false,false);
			isOrderCard = true;

			// The same steps are repeated for each picker: find the view, attach its caption
			// TextView through textViewID, then call execute(this). textViewID is always assigned
			// before execute is called.
			editDefBillAcc = (AccountsEdit) findViewById(R.id.editDefBillAcc);
			editDefBillAcc.textViewID = (TextView)findViewById(R.id.textDefBillAcc);
			editDefBillAcc.execute(this);

			editDefCashAcc = (AccountsEdit) findViewById(R.id.editDefCashAcc);
			editDefCashAcc.textViewID = (TextView)findViewById(R.id.textDefCashAcc);
			editDefCashAcc.execute(this);

			editDefBankAcc = (AccountsEdit) findViewById(R.id.editDefBankAcc);
			editDefBankAcc.textViewID = (TextView)findViewById(R.id.textDefBankAcc);
			editDefBankAcc.execute(this);

			editDefCardAcc = (AccountsEdit) findViewById(R.id.editDefCardAcc);
			editDefCardAcc.textViewID = (TextView)findViewById(R.id.textDefCardAcc);
			editDefCardAcc.execute(this);

			editDefDiscAcc = (AccountsEdit) findViewById(R.id.editDefDiscAcc);
			editDefDiscAcc.textViewID = (TextView)findViewById(R.id.textDefDiscAcc);
			editDefDiscAcc.execute(this);

			editDefExtraAcc = (AccountsEdit) findViewById(R.id.editDefExtraAcc);
			editDefExtraAcc.textViewID = (TextView)findViewById(R.id.textDefExtraAcc);
			editDefExtraAcc.execute(this);

			editDefTaxAcc = (AccountsEdit) findViewById(R.id.editDefTaxAcc);
			editDefTaxAcc.textViewID = (TextView)findViewById(R.id.textDefTaxAcc);
			editDefTaxAcc.execute(this);

			editDefVatAcc = (AccountsEdit) findViewById(R.id.editDefVatAcc);
			editDefVatAcc.textViewID = (TextView)findViewById(R.id.textDefVatAcc);
			editDefVatAcc.execute(this);

			editPrintInfo = (ArbDBEditText) findViewById(R.id.editPrintInfo);

			editDefBonusAccGUID = (AccountsEdit) findViewById(R.id.editDefBonusAccGUID);
			editDefBonusAccGUID.textViewID = (TextView)findViewById(R.id.textDefBonusAccGUID);
			editDefBonusAccGUID.execute(this);

			editDefBonusContraAccGUID = (AccountsEdit) findViewById(R.id.editDefBonusContraAccGUID);
			editDefBonusContraAccGUID.textViewID = (TextView)findViewById(R.id.textDefBonusContraAccGUID);
			editDefBonusContraAccGUID.execute(this);

			editDefStore = (StoresEdit) findViewById(R.id.editDefStore);
			editDefStore.textViewID = (TextView)findViewById(R.id.textDefStore);
			editDefStore.execute(this);

			editDefGroup = (GroupsEdit) findViewById(R.id.editDefGroup);
			editDefGroup.textViewID = (TextView)findViewById(R.id.textDefGroup);
			editDefGroup.execute(this);

			spinnerBillType = (BillTypeSpinner) findViewById(R.id.spinnerBillType);
			spinnerBillType.execute(this);

			spinnerDefPrice = (PriceSpinner) findViewById(R.id.spinnerDefPrice);
			// Both price spinners are started with false as their second argument, while the
			// cost-price spinner below takes only the activity.
			spinnerDefPrice.execute(this, false);

			spinnerDefCostPrice = (PriceCostSpinner) findViewById(R.id.spinnerDefCostPrice);
			spinnerDefCostPrice.execute(this);

			spinnerDefBonusPrice = (PriceSpinner) findViewById(R.id.spinnerDefBonusPrice);
			spinnerDefBonusPrice.execute(this, false);

			spinnerPayType = (PaymentSpinner) findViewById(R.id.spinnerPayType);
			// Unlike the other spinners, the payment spinner is started with two flags.
			spinnerPayType.execute(this, false, true);

			editCost = (CostEdit) findViewById(R.id.editCost);
			editCost.execute(this);

			editDefExtra = (ArbDBEditText) findViewById(R.id.editDefExtra);
			editDefDisc = (ArbDBEditText) findViewById(R.id.editDefDisc);
			editDefTax = (ArbDBEditText) findViewById(R.id.editDefTax);

			checkAutoEntry = (CheckBox) findViewById(R.id.checkAutoEntry);
			checkAffectCustPrice = (CheckBox) findViewById(R.id.checkAffectCustPrice);
			checkAffectLastPrice = (CheckBox) findViewById(R.id.checkAffectLastPrice);
			checkAffectCostPrice = (CheckBox) findViewById(R.id.checkAffectCostPrice);
			checkAutoWarehouses = (CheckBox) findViewById(R.id.checkAutoWarehouses);
			checkNotPostWarehouses = (CheckBox) findViewById(R.id.checkNotPostWarehouses);
			checkCostCenter = (CheckBox) findViewById(R.id.checkCostCenter);
			checkForceCostCenter = (CheckBox) findViewById(R.id.checkForceCostCenter);
			
			checkCostBelongsItems = (CheckBox) findViewById(R.id.checkCostBelongsItems);
			checkCostBelongsCustomer = (CheckBox) findViewById(R.id.checkCostBelongsCustomer);
			checkCostBelongsAccTotal = (CheckBox) findViewById(R.id.checkCostBelongsAccTotal);
			checkCostBelongsAccTotalContra = (CheckBox) findViewById(R.id.checkCostBelongsAccTotalContra);
			
			checkShowNumberRegester = (CheckBox) findViewById(R.id.checkShowNumberRegester);
			checkMandatoryNumberRegester = (CheckBox) findViewById(R.id.checkMandatoryNumberRegester);
			checkAllowRepeatNumberRegester = (CheckBox) findViewById(R.id.checkAllowRepeatNumberRegester);
			checkValidationNumberRegester = (CheckBox) findViewById(R.id.checkValidationNumberRegester);
			checkUnity = (CheckBox) findViewById(R.id.checkUnity);
			checkPrice = (CheckBox) findViewById(R.id.checkPrice);
			checkVAT = (CheckBox) findViewById(R.id.checkVAT);
			checkVATRate = (CheckBox) findViewById(R.id.checkVATRate);
			checkCalVAT = (CheckBox) findViewById(R.id.checkCalVAT);
			checkReadOnlyVAT = (CheckBox) findViewById(R.id.checkReadOnlyVAT);

			checkFieldBonusQty = (CheckBox) findViewById(R.id.checkFieldBonusQty);
			checkCostCenterItems = (CheckBox) findViewById(R.id.checkCostCenterItems);
			checkFieldStore = (CheckBox) findViewById(R.id.checkFieldStore);
			checkDeleteFinal = (CheckBox) findViewById(R.id.checkDeleteFinal);

			checkExtraValue = (CheckBox) findViewById(R.id.checkExtraValue);
			checkExtraRate = (CheckBox) findViewById(R.id.checkExtraRate);
			checkDiscValue = (CheckBox) findViewById(R.id.checkDiscValue);
			checkDiscRate = (CheckBox) findViewById(R.id.checkDiscRate);
			checkUseExtraRatio = (CheckBox) findViewById(R.id.checkUseExtraRatio);
			checkUseTaxRatio = (CheckBox) findViewById(R.id.checkUseTaxRatio);
			checkUseDiscRatio = (CheckBox) findViewById(R.id.checkUseDiscRatio);
			
			checkShowDiscTable = (CheckBox) findViewById(R.id.checkShowDiscTable);
			checkShowExtraTable = (CheckBox) findViewById(R.id.checkShowExtraTable);

			checkShowDisc = (CheckBox) findViewById(R.id.checkShowDisc);
			checkShowTax = (CheckBox) findViewById(R.id.checkShowTax);
			checkShowExtra = (CheckBox) findViewById(R.id.checkShowExtra);
			checkShowPayFirstCash= (CheckBox) findViewById(R.id.checkShowPayFirstCash);
			checkShowPayFirstBank= (CheckBox) findViewById(R.id.checkShowPayFirstBank);
			checkIncludeCustCashEntry= (CheckBox) findViewById(R.id.checkIncludeCustCashEntry);
			
			buttontColor1 = (Button) findViewById(R.id.buttontColor1);
			buttontColor1.setOnClickListener(new color1_clicker());
			// Passing -1 sets the colour field and the button background to whatever
			// Global.getColorDB and Global.getColorHex give for -1. clearRow uses the same value
			// when it resets the form.
			setColor1(-1);

			buttontColor2 = (Button) findViewById(R.id.buttontColor2);
			buttontColor2.setOnClickListener(new color2_clicker());
			setColor2(-1);
			
			checkNotes = (CheckBox) findViewById(R.id.checkNotes);
			// This flag and isOrderCard above are set before super.startSetting, so the base card
			// sees both when its own setup runs.
			isEnableRefreshData = true;
			
		// In demo mode these options are only disabled. getRecordFiled still checks or unchecks
		// them from the row, and addAndModifiedRowFiled still saves their states.
		if (ArbDbSecurity.isDemo()) {
			checkVAT.setEnabled(false);
			checkFieldBonusQty.setEnabled(false);
			checkCostCenterItems.setEnabled(false);
			checkFieldStore.setEnabled(false);
			checkExtraValue.setEnabled(false);
			checkExtraRate.setEnabled(false);
			checkDiscValue.setEnabled(false);
			checkDiscRate.setEnabled(false);
			checkCostCenter.setEnabled(false);
			checkForceCostCenter.setEnabled(false);
			checkCostBelongsItems.setEnabled(false);
			checkCostBelongsCustomer.setEnabled(false);
			checkCostBelongsAccTotal.setEnabled(false);
			checkCostBelongsAccTotalContra.setEnabled(false);
			checkShowNumberRegester.setEnabled(false);
			checkIncludeCustCashEntry.setEnabled(false);
		}
		// checkDeleteFinal is greyed out when the setting is off, but it is still loaded and saved
		// like the other boxes.
		if (!Setting.isActiveDeleteFinal())
			checkDeleteFinal.setEnabled(false);		

		} catch (Exception e) {
			Global.addError("Acc591",e);
		}

		// Called outside both try blocks, so the base setup runs even if widget setup above failed
		// part way.
		super.startSetting();

		// The centring has its own try block, so a missing header view is logged without affecting
		// the base setup that has already run.
		try {
			((TextView)findViewById(R.id.textTableFields)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textBillingProperties)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textCostCenterFields)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textTotalsFields)).setGravity(Gravity.CENTER);
			((TextView)findViewById(R.id.textValidityOptions)).setGravity(Gravity.CENTER);
		} catch (Exception e) {
			Global.addError("Acc591",e);
		}		
	} 

	@Override
	public void setStartFields() {
		addField("DefBillAccGUID", TTypeField.Guid); 
		addField("DefCashAccGUID", TTypeField.Guid); 
		addField("DefBankAccGUID", TTypeField.Guid); 
		addField("DefCardAccGUID", TTypeField.Guid); 
		addField("DefDiscAccGUID", TTypeField.Guid); 
		addField("DefExtraAccGUID", TTypeField.Guid); 
		addField("DefTaxAccGUID", TTypeField.Guid); 
		addField("DefVatAccGUID", TTypeField.Guid); 
		addField("DefBonusAccGUID", TTypeField.Guid); 
		addField("DefBonusContraAccGUID", TTypeField.Guid); 
		addField("DefStoreGUID", TTypeField.Guid); 
		addField("DefGroupGUID", TTypeField.Guid); 
		// CostGUID is filled from the CostEdit widget, not from an AccountsEdit.
		addField("CostGUID", TTypeField.Guid); 

		addField("DefTax", TTypeField.Price);
		addField("DefDisc", TTypeField.Price);
		addField("DefExtra", TTypeField.Price);

		addField("PrintInfo", TTypeField.String);

		// These four Int columns hold spinner positions, taken from getIndex when saving and
		// restored through setSelection when loading.
		addField("BillType", TTypeField.Int);
		addField("DefPrice", TTypeField.Int);
		addField("DefCostPrice", TTypeField.Int);
		addField("DefBonusPrice", TTypeField.Int);
		addField("IsAutoEntry", TTypeField.Boolean);
		addField("IsAffectCustPrice", TTypeField.Boolean);
		addField("IsAffectLastPrice", TTypeField.Boolean);
		addField("IsAffectCostPrice", TTypeField.Boolean);
		addField("IsAutoWarehouses", TTypeField.Boolean);	
		addField("IsNotPostWarehouses", TTypeField.Boolean);	
		addField("IsCostCenter", TTypeField.Boolean);
		addField("IsForceCostCenter", TTypeField.Boolean);
		addField("IsCostBelongsItems", TTypeField.Boolean);	
		addField("IsCostBelongsCustomer", TTypeField.Boolean);
		addField("IsCostBelongsAccTotal", TTypeField.Boolean);	
		addField("IsCostBelongsAccTotalContra", TTypeField.Boolean);
		addField("IsShowNumberRegester", TTypeField.Boolean);
		addField("IsMandatoryNumberRegester", TTypeField.Boolean);
		addField("IsAllowRepeatNumberRegester", TTypeField.Boolean);
		addField("IsValidationNumberRegester", TTypeField.Boolean);
		
		addField("IsUnity", TTypeField.Boolean);
		addField("IsPrice", TTypeField.Boolean);
		addField("IsVAT", TTypeField.Boolean);
		addField("IsVATRate", TTypeField.Boolean);
		addField("IsCalVAT", TTypeField.Boolean);
		addField("IsReadOnlyVAT", TTypeField.Boolean);
		addField("IsFieldBonusQty", TTypeField.Boolean);
		addField("IsCostCenterItems", TTypeField.Boolean);
		addField("IsFieldStore", TTypeField.Boolean);
		addField("IsDeleteFinal", TTypeField.Boolean);

		addField("IsExtraValue", TTypeField.Boolean);
		addField("IsExtraRate", TTypeField.Boolean);	
		addField("IsDiscValue", TTypeField.Boolean);
		addField("IsDiscRate", TTypeField.Boolean);
		addField("IsUseExtraRatio", TTypeField.Boolean);
		addField("IsUseTaxRatio", TTypeField.Boolean);	
		addField("IsUseDiscRatio", TTypeField.Boolean);
		
		addField("IsShowDiscTable", TTypeField.Boolean);
		addField("IsShowExtraTable", TTypeField.Boolean);

		addField("IsShowDisc", TTypeField.Boolean);
		addField("IsShowTax", TTypeField.Boolean);
		addField("IsShowExtra", TTypeField.Boolean);
		// Backed by checkShowPayFirstCash.
		addField("IsShowPayFirst", TTypeField.Boolean);
		addField("IsShowPayFirstBank", TTypeField.Boolean);
		addField("IsIncludeCustCashEntry", TTypeField.Boolean);
		
		addField("IsNotes", TTypeField.Boolean);
		
		// IsInput is declared Boolean, but no checkbox feeds it. addAndModifiedRowFiled computes
		// it from the bill type and binds it as the int 0 or 1.
		addField("IsInput", TTypeField.Boolean); 

		addField("Type", TTypeField.Int); 
		addField("DefPayType", TTypeField.Int); 
		addField("Color1", TTypeField.Int); 
		addField("Color2", TTypeField.Int); 
	}

	@Override
	public void clearRow(boolean force) {
		// The base reset runs first. The resets below then apply this card's own defaults for the
		// print text, both colours and the payment type.
		super.clearRow(force);
		try {
			editPrintInfo.clear();
			setColor1(-1);
			setColor2(-1);
			// A cleared form defaults to payment-type position 1, not 0. A loaded row instead
			// takes whatever DefPayType holds.
			spinnerPayType.setSelection(1);
		} catch (Exception e) {
			Global.addError("Acc172",e);
		}		
	}

	@Override
	public void getRecordFiled(ArbDbCursor cursor) {
		try {
			editDefBillAcc.setGUID(cursor.getGuid("DefBillAccGUID"));
			editDefCashAcc.setGUID(cursor.getGuid("DefCashAccGUID"));
			editDefBankAcc.setGUID(cursor.getGuid("DefBankAccGUID"));
			editDefCardAcc.setGUID(cursor.getGuid("DefCardAccGUID"));
			editDefDiscAcc.setGUID(cursor.getGuid("DefDiscAccGUID"));
			editDefExtraAcc.setGUID(cursor.getGuid("DefExtraAccGUID"));
			editDefTaxAcc.setGUID(cursor.getGuid("DefTaxAccGUID"));
			editDefVatAcc.setGUID(cursor.getGuid("DefVatAccGUID"));
			editDefBonusAccGUID.setGUID(cursor.getGuid("DefBonusAccGUID"));
			editDefBonusContraAccGUID.setGUID(cursor.getGuid("DefBonusContraAccGUID"));
			editDefStore.setGUID(cursor.getGuid("DefStoreGUID"));
			editDefGroup.setGUID(cursor.getGuid("DefGroupGUID"));
			editCost.setGUID(cursor.getGuid("CostGUID"));
			
			editDefTax.setPrice(cursor.getDouble("DefTax"));
			editDefDisc.setPrice(cursor.getDouble("DefDisc"));
			editDefExtra.setPrice(cursor.getDouble("DefExtra"));
			editPrintInfo.setStr(cursor.getStr("PrintInfo"));

			int billType = cursor.getInt("BillType");
			// The spinner position is restored straight from the stored int, which is the same
			// getIndex value that addAndModifiedRowFiled saves.
			spinnerBillType.setSelection(billType);
			spinnerDefPrice.setSelection(cursor.getInt("DefPrice"));
			spinnerDefCostPrice.setSelection(cursor.getInt("DefCostPrice"));
			spinnerDefBonusPrice.setSelection(cursor.getInt("DefBonusPrice"));
			checkAutoEntry.setChecked(cursor.getBool("IsAutoEntry"));
			checkAffectCustPrice.setChecked(cursor.getBool("IsAffectCustPrice"));
			checkAffectLastPrice.setChecked(cursor.getBool("IsAffectLastPrice"));
			checkAffectCostPrice.setChecked(cursor.getBool("IsAffectCostPrice"));
			checkAutoWarehouses.setChecked(cursor.getBool("IsAutoWarehouses"));
			checkNotPostWarehouses.setChecked(cursor.getBool("IsNotPostWarehouses"));
			checkCostCenter.setChecked(cursor.getBool("IsCostCenter"));
			checkForceCostCenter.setChecked(cursor.getBool("IsForceCostCenter"));
			checkCostBelongsItems.setChecked(cursor.getBool("IsCostBelongsItems"));
			checkCostBelongsCustomer.setChecked(cursor.getBool("IsCostBelongsCustomer"));
			checkCostBelongsAccTotal.setChecked(cursor.getBool("IsCostBelongsAccTotal"));
			checkCostBelongsAccTotalContra.setChecked(cursor.getBool("IsCostBelongsAccTotalContra"));
			checkShowNumberRegester.setChecked(cursor.getBool("IsShowNumberRegester"));
			checkMandatoryNumberRegester.setChecked(cursor.getBool("IsMandatoryNumberRegester"));
			checkAllowRepeatNumberRegester.setChecked(cursor.getBool("IsAllowRepeatNumberRegester"));
			checkValidationNumberRegester.setChecked(cursor.getBool("IsValidationNumberRegester"));
			
			checkUnity.setChecked(cursor.getBool("IsUnity"));
			checkPrice.setChecked(cursor.getBool("IsPrice"));
			checkVAT.setChecked(cursor.getBool("IsVAT"));
			checkVATRate.setChecked(cursor.getBool("IsVATRate"));
			checkCalVAT.setChecked(cursor.getBool("IsCalVAT"));
			checkReadOnlyVAT.setChecked(cursor.getBool("IsReadOnlyVAT"));
			checkFieldBonusQty.setChecked(cursor.getBool("IsFieldBonusQty"));
			checkCostCenterItems.setChecked(cursor.getBool("IsCostCenterItems"));
			checkFieldStore.setChecked(cursor.getBool("IsFieldStore"));
			checkDeleteFinal.setChecked(cursor.getBool("IsDeleteFinal"));

			checkExtraValue.setChecked(cursor.getBool("IsExtraValue"));
			checkExtraRate.setChecked(cursor.getBool("IsExtraRate"));
			checkDiscValue.setChecked(cursor.getBool("IsDiscValue"));
			checkDiscRate.setChecked(cursor.getBool("IsDiscRate"));
			checkUseExtraRatio.setChecked(cursor.getBool("IsUseExtraRatio"));
			checkUseTaxRatio.setChecked(cursor.getBool("IsUseTaxRatio"));
			checkUseDiscRatio.setChecked(cursor.getBool("IsUseDiscRatio"));
			
			checkShowDiscTable.setChecked(cursor.getBool("IsShowDiscTable"));
			checkShowExtraTable.setChecked(cursor.getBool("IsShowExtraTable"));

			checkShowDisc.setChecked(cursor.getBool("IsShowDisc"));
			checkShowTax.setChecked(cursor.getBool("IsShowTax"));
			checkShowExtra.setChecked(cursor.getBool("IsShowExtra"));
			checkShowPayFirstCash.setChecked(cursor.getBool("IsShowPayFirst"));
			checkShowPayFirstBank.setChecked(cursor.getBool("IsShowPayFirstBank"));
			checkIncludeCustCashEntry.setChecked(cursor.getBool("IsIncludeCustCashEntry"));
			
			checkNotes.setChecked(cursor.getBool("IsNotes"));
			
			spinnerPayType.setSelection(cursor.getInt("DefPayType"));
			// Colours go through cursor.getColor and then setColor1 and setColor2. The stored
			// value is converted again by Global.getColorDB, which gives the new value of
			// colorCard1 and colorCard2, and by Global.getColorHex, which gives the button
			// background.
			setColor1(cursor.getColor("Color1"));
			setColor2(cursor.getColor("Color2"));

		} catch (Exception e) {
			Global.addError("Acc171",e);
		}
	}

	@Override
	public int addAndModifiedRowFiled(ArbDbStatement sql, int iField) {
		iField++;
		try {
			sql.bindGuid(iField, editDefBillAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefCashAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefBankAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefCardAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefDiscAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefExtraAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefTaxAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefVatAcc.getGUID());
			iField++;
			sql.bindGuid(iField, editDefBonusAccGUID.getGUID());
			iField++;
			sql.bindGuid(iField, editDefBonusContraAccGUID.getGUID());
			iField++;
			sql.bindGuid(iField, editDefStore.getGUID());
			iField++;
			sql.bindGuid(iField, editDefGroup.getGUID());
			iField++;
			sql.bindGuid(iField, editCost.getGUID());

			iField++;
			sql.bindDouble(iField, editDefTax.getDouble());
			iField++;
			sql.bindDouble(iField, editDefDisc.getDouble());
			iField++;
			sql.bindDouble(iField, editDefExtra.getDouble());
			iField++;
			sql.bindStr(iField, editPrintInfo.getStr());

			iField++;
			// Saves the spinner position, not a looked-up code. getRecordFiled restores it with
			// setSelection, so the two stay symmetric.
			sql.bindInt(iField, spinnerBillType.getIndex());
			iField++;
			sql.bindInt(iField, spinnerDefPrice.getIndex());
			iField++;
			sql.bindInt(iField, spinnerDefCostPrice.getIndex());
			iField++;
			sql.bindInt(iField, spinnerDefBonusPrice.getIndex());
			iField++;
			sql.bindBool(iField, checkAutoEntry.isChecked());
			iField++;
			sql.bindBool(iField, checkAffectCustPrice.isChecked());
			iField++;
			sql.bindBool(iField, checkAffectLastPrice.isChecked());
			iField++;
			sql.bindBool(iField, checkAffectCostPrice.isChecked());
			iField++;
			sql.bindBool(iField, checkAutoWarehouses.isChecked());
			iField++;
			sql.bindBool(iField, checkNotPostWarehouses.isChecked());
			iField++;
			sql.bindBool(iField, checkCostCenter.isChecked());
			iField++;
			sql.bindBool(iField, checkForceCostCenter.isChecked());
			iField++;
			sql.bindBool(iField, checkCostBelongsItems.isChecked());
			iField++;
			sql.bindBool(iField, checkCostBelongsCustomer.isChecked());
			iField++;
			sql.bindBool(iField, checkCostBelongsAccTotal.isChecked());
			iField++;
			sql.bindBool(iField, checkCostBelongsAccTotalContra.isChecked());
			iField++;
			sql.bindBool(iField, checkShowNumberRegester.isChecked());
			iField++;
			sql.bindBool(iField, checkMandatoryNumberRegester.isChecked());
			iField++;
			sql.bindBool(iField, checkAllowRepeatNumberRegester.isChecked());
			iField++;
			sql.bindBool(iField, checkValidationNumberRegester.isChecked());
			
			iField++;
			sql.bindBool(iField, checkUnity.isChecked());
			iField++;
			sql.bindBool(iField, checkPrice.isChecked());
			iField++;
			sql.bindBool(iField, checkVAT.isChecked());
			iField++;
			sql.bindBool(iField, checkVATRate.isChecked());
			iField++;
			sql.bindBool(iField, checkCalVAT.isChecked());
			iField++;
			sql.bindBool(iField, checkReadOnlyVAT.isChecked());
			iField++;
			sql.bindBool(iField, checkFieldBonusQty.isChecked());
			iField++;
			sql.bindBool(iField, checkCostCenterItems.isChecked());
			iField++;
			sql.bindBool(iField, checkFieldStore.isChecked());
			iField++;
			sql.bindBool(iField, checkDeleteFinal.isChecked());

			iField++;
			sql.bindBool(iField, checkExtraValue.isChecked());
			iField++;
			sql.bindBool(iField, checkExtraRate.isChecked());	
			iField++;
			sql.bindBool(iField, checkDiscValue.isChecked());
			iField++;
			sql.bindBool(iField, checkDiscRate.isChecked());
			iField++;
			sql.bindBool(iField, checkUseExtraRatio.isChecked());
			iField++;
			sql.bindBool(iField, checkUseTaxRatio.isChecked());	
			iField++;
			sql.bindBool(iField, checkUseDiscRatio.isChecked());
			
			iField++;
			sql.bindBool(iField, checkShowDiscTable.isChecked());
			iField++;
			sql.bindBool(iField, checkShowExtraTable.isChecked());

			iField++;
			sql.bindBool(iField, checkShowDisc.isChecked());
			iField++;
			sql.bindBool(iField, checkShowTax.isChecked());
			iField++;
			sql.bindBool(iField, checkShowExtra.isChecked());
			iField++;
			sql.bindBool(iField, checkShowPayFirstCash.isChecked());
			iField++;
			sql.bindBool(iField, checkShowPayFirstBank.isChecked());
			iField++;
			sql.bindBool(iField, checkIncludeCustCashEntry.isChecked());
			
			iField++;
			sql.bindBool(iField, checkNotes.isChecked());

			iField++;
			// IsInput: bill types 0, 3 and 4 are input bills
			int vInput = 0;
			// Example: position 3 gives vInput 1, and position 1 gives vInput 0. The value follows
			// the spinner at save time, so changing the bill type of an existing pattern changes
			// its IsInput on the next save.
			int billIndex = spinnerBillType.getIndex();
			if (billIndex == 0
				|| billIndex == 3
				|| billIndex == 4)
				vInput = 1;
			sql.bindInt(iField, vInput);

			iField++;
			// Written from the screen's type, not from any widget, so a row saved here always
			// matches this screen's whereField.
			sql.bindInt(iField, typeBill);

			iField++;
			sql.bindInt(iField, spinnerPayType.getIndex());

			iField++;
			// Binds the field values kept by setColor1 and setColor2, not the button backgrounds.
			sql.bindInt(iField, colorCard1);

			iField++;
			sql.bindInt(iField, colorCard2);
		} catch (Exception e) {
			Global.addError("Acc174",e);
		}
		return iField;
	}

	@Override
	public boolean isCheckBeforeAddModified() {
		if(!super.isCheckBeforeAddModified())
			return false;
		try {
			// The two warehouse options are treated as exclusive. If both are checked,
			// auto-warehouses is cleared here, before any later rule can reject the save. So the
			// cleared box stays cleared even when the save is refused.
			if (checkNotPostWarehouses.isChecked())
				checkAutoWarehouses.setChecked(false);

			// Auto entry needs the bill account and the cash account. The bill account is checked
			// first, so when both are empty only its message is shown.
			if (checkAutoEntry.isChecked()) {
				if (editDefBillAcc.isClear()) {
					Global.showMes(R.string.meg_check_materials_account);
					return false;
				}
				if (editDefCashAcc.isClear()) {
					Global.showMes(R.string.meg_check_cash_account);
					return false;
				}
			}
			
			// Any bonus-price position other than 0 needs both bonus accounts. Position 0 skips
			// the check.
			if (spinnerDefBonusPrice.getIndex() != 0) {
				if (editDefBonusAccGUID.isClear()) {
					Global.showMes(R.string.meg_please_sure_gifts_account);
					return false;
				}
				if (editDefBonusContraAccGUID.isClear()) {
					Global.showMes(R.string.meg_please_make_gifts_account);			
					return false;	
				}
			}
			
			// Any one of the three VAT options requires the tax account in editDefTaxAcc, not the
			// VAT account. For example, checkVATRate alone with an empty tax account blocks the
			// save.
			if ((checkCalVAT.isChecked() || checkVAT.isChecked() || checkVATRate.isChecked()) &&
					editDefTaxAcc.isClear()) {
				showMes(R.string.meg_please_sure_tax_account);
				return false;	
			}
		} catch (Exception e) {
			Global.addError("Acc206",e);
		}		
		return true;
	}

	/**
	 * The argument is run through two helpers. Global.getColorDB gives the value kept in
	 * colorCard1 for saving, and Global.getColorHex gives the button's background. A failure in
	 * either is logged and leaves the later step undone.
	 */
	public void setColor1(int ColorByHex) {
		try {
			colorCard1 = Global.getColorDB(ColorByHex);
			buttontColor1.setBackgroundColor(Global.getColorHex(ColorByHex));
		} catch (Exception e) {
			Global.addError("Acc206",e);
		}
	}

	/**
	 * Same as setColor1, but for colorCard2 and the second button.
	 */
	public void setColor2(int ColorByHex) {
		try {
			colorCard2 = Global.getColorDB(ColorByHex);
			buttontColor2.setBackgroundColor(Global.getColorHex(ColorByHex));
		} catch (Exception e) {
			Global.addError("Acc206",e);
		}	
	}

	/**
	 * Opens a colour picker for the first colour. The picker starts from colorCard1 and writes the
	 * chosen colour back through setColor1, which updates both the saved value and the button.
	 */
	private class color1_clicker implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				// The picker is refused only when both adding and modifying are blocked. If either
				// permission is allowed, the colour can still be changed.
				if (PowerAdd() == ArbDbClass.TypeFieldUser.Block && PowerModified() == ArbDbClass.TypeFieldUser.Block)
					return;

				ArbColorPickerDialog cpd = new ArbColorPickerDialog(CardBillsPatterns.this, colorCard1,
						new ArbColorPickerDialog.OnColorSelectedListener() {
					// Runs when the dialog reports a selection, so colorCard1 changes only after
					// the user picks a colour. Closing the dialog any other way leaves it as it
					// was.
					public void colorSelected(Integer color) {
						setColor1(color);
					}
				});
				cpd.setTitle(getLang(R.string.pick_color));
				cpd.show();			
			} catch (Exception e) {
				Global.addError("Acc206",e);
			}
		}			
	}		

	/**
	 * Opens the picker for the second colour, with the same permission rule as the first button.
	 * It starts from colorCard2 and writes the result back through setColor2.
	 */
	private class color2_clicker implements Button.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				if (PowerAdd() == ArbDbClass.TypeFieldUser.Block && PowerModified() == ArbDbClass.TypeFieldUser.Block)
					return;

				ArbColorPickerDialog cpd = new ArbColorPickerDialog(CardBillsPatterns.this, colorCard2,
						new ArbColorPickerDialog.OnColorSelectedListener() {
					// Updates colorCard2 and the second button only when the dialog reports a
					// colour.
					public void colorSelected(Integer color) {
						setColor2(color);
					}
				});
				cpd.setTitle(getLang(R.string.pick_color));
				cpd.show();			
			} catch (Exception e) {
				Global.addError("Acc206",e);
			}
		}			
	}		

}
