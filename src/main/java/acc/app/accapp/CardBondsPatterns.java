/*
 * Edits one row of the BondsPatterns table: default accounts, a default cost center, print info,
 * 21 yes/no options, a Type and two colors. The Type comes from the "Type" intent extra. It picks
 * the title, hides sections that do not apply and limits the record list to rows of that Type. The
 * overridden card hooks share one column order: addFields names the columns, loadFields fills
 * controls from a cursor, canSave checks them and bindFields writes them back. The two colors live
 * in color1 and color2 and are changed only through applyColor1 and applyColor2.
 */
package acc.app.accapp;

import helper.ParamBinder;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CostEdit;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;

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

public class CardBondsPatterns extends BaseCardActivity { 
	public CheckBox fieldAccountCheck;
	public CheckBox fieldDebitCheck;
	public CheckBox fieldCreditCheck;
	public CheckBox fieldVatValueCheck;
	public CheckBox fieldVatRateCheck;
	public CheckBox fieldNotesCheck;
	public CheckBox fieldCurrencyCheck;
	public CheckBox fieldTieCheck;
	public CheckBox fieldEquivalentCheck;
	public CheckBox costCenterCheck;
	public CheckBox costAccBothCheck;
	public CheckBox showNumberRegesterCheck;
	public CheckBox calVatCheck;
	public CheckBox readOnlyVatCheck;
	public CheckBox mandatoryNumberRegesterCheck;
	public CheckBox entryEachItemCheck;
	public CheckBox autoPostingAccountsCheck;
	public CheckBox deleteFinalCheck;
	public CheckBox allowModifiedDateCheck;
	public CheckBox allowModifiedTimeCheck;
	public CheckBox showUserOnlyBondsCheck;
	public ArbDBEditText printInfoEdit;
	public AccountsEdit defAccEdit;
	public AccountsEdit defFaceEdit;
	public AccountsEdit defVatAccEdit;
	public CostEdit defCostEdit;
	public Button color1Button;
	public Button color2Button;
	/**
	 * Set from the "Type" extra in startSetting. It is both the list filter and the value saved in
	 * the Type column, so a saved pattern takes the Type of the screen that saved it.
	 */
	public int bondType = 0;
	/**
	 * Stored form of the colors; startSetting replaces these initial values through
	 * applyColor1/applyColor2(Color.WHITE), and clearFields does the same.
	 */
	public int color1 = 0xFFFFFF;
	public int color2 = 0xFFFFFF;

	@Override
	public final void startSetting() {
		bondType=this.getExtrasInt("Type");
			
		// Type 0 gets the smart-input title, Type 2 the movement-fund title, and any other value
		// keeps the general bonds-patterns title.
		String title=AppContext.getLangString(R.string.bonds_patterns);
		
		if(bondType==0)
			title=AppContext.getLangString(R.string.smart_input_patterns);    
		else if(bondType==2)
			title=AppContext.getLangString(R.string.movement_fund_patterns);    
		     
		((TextView) this.findViewById(R.id.textTitle)).setText(title);

		super.tableName="BondsPatterns";

		initCard("bills_patterns", false, false);

		// The currency, tie and equivalent fields and both number-register options stay only for
		// Type 1. Entry-per-item stays only for Types 1 and 3; the later check after the
		// cost-center block applies the same rule again.
		if (bondType != 1){
			findViewById(R.id.layoutFieldCurrency).setVisibility(View.GONE);
			findViewById(R.id.layoutFieldTie).setVisibility(View.GONE);
			findViewById(R.id.layoutFieldEquivalent).setVisibility(View.GONE);
		    if (bondType != 3)
		        findViewById(R.id.layoutEntryEachItem).setVisibility(View.GONE);
		    findViewById(R.id.layoutMandatoryNumberRegester).setVisibility(View.GONE);
		    findViewById(R.id.layoutShowNumberRegester).setVisibility(View.GONE);
		}
		
		// Type 2 hides every VAT control, including the default VAT account editor.
		if (bondType == 2){
			findViewById(R.id.layoutFieldVATValue).setVisibility(View.GONE);
			findViewById(R.id.layoutFieldVATRate).setVisibility(View.GONE);
		    findViewById(R.id.layoutCalVAT).setVisibility(View.GONE);
			findViewById(R.id.layoutDefVatAcc).setVisibility(View.GONE); 
		}
		
		// Limits the record list to rows whose Type equals bondType, so each Type sees only its
		// own patterns.
		whereFilter = ParamBinder.appendInt(bondType, new StringBuilder("Type = "));

		// Registers Bonds.BondsPatternsGUID as a column that refers to these rows and turns on
		// link checking in the base card.
		setLinkTable("Bonds", "BondsPatternsGUID");
		linkCheckEnabled = true;
		
		// Each account editor is given the TextView that shows the chosen account's name, plus a
		// link back to this card; the face account uses setCardFace instead of setCard.
		defAccEdit = (AccountsEdit) findViewById(R.id.editDefAcc);
		defAccEdit.textName = (TextView) findViewById(R.id.textDefAcc);
 		defAccEdit.setCard(this);

		defFaceEdit = (AccountsEdit) findViewById(R.id.editDefFace);
		defFaceEdit.textName = (TextView) findViewById(R.id.textDefFace);
		defFaceEdit.setCardFace(this);

		defVatAccEdit = (AccountsEdit) findViewById(R.id.editDefVatAcc);
		defVatAccEdit.textName = (TextView) findViewById(R.id.textDefVatAcc);
		defVatAccEdit.setCard(this);

		defCostEdit = (CostEdit) findViewById(R.id.editDefCost);
		defCostEdit.setCard(this);
			
		printInfoEdit = (ArbDBEditText) findViewById(R.id.editPrintInfo);
		fieldAccountCheck = (CheckBox) findViewById(R.id.checkFieldAccount);
		fieldDebitCheck = (CheckBox) findViewById(R.id.checkFieldDebit);
		fieldCreditCheck = (CheckBox) findViewById(R.id.checkFieldCredit);
		fieldVatValueCheck = (CheckBox) findViewById(R.id.checkFieldVATValue);
		fieldVatRateCheck = (CheckBox) findViewById(R.id.checkFieldVATRate);
		fieldNotesCheck = (CheckBox) findViewById(R.id.checkFieldNotes);
		fieldCurrencyCheck = (CheckBox) findViewById(R.id.checkFieldCurrency);
		fieldTieCheck = (CheckBox) findViewById(R.id.checkFieldTie);
		fieldEquivalentCheck = (CheckBox) findViewById(R.id.checkFieldEquivalent);
		costCenterCheck = (CheckBox) findViewById(R.id.checkCostCenter);
		costAccBothCheck = (CheckBox) findViewById(R.id.checkCostAccBoth);
		showNumberRegesterCheck = (CheckBox) findViewById(R.id.checkShowNumberRegester);
		allowModifiedDateCheck = (CheckBox) findViewById(R.id.checkAllowModifiedDate);
		allowModifiedTimeCheck = (CheckBox) findViewById(R.id.checkAllowModifiedTime);
		showUserOnlyBondsCheck = (CheckBox) findViewById(R.id.checkShowUserOnlyBonds);
		calVatCheck = (CheckBox) findViewById(R.id.checkCalVAT);
		readOnlyVatCheck = (CheckBox) findViewById(R.id.checkReadOnlyVAT);
		mandatoryNumberRegesterCheck = (CheckBox) findViewById(R.id.checkMandatoryNumberRegester);
		entryEachItemCheck = (CheckBox) findViewById(R.id.checkEntryEachItem);
		autoPostingAccountsCheck = (CheckBox) findViewById(R.id.checkAutoPostingAccounts);
		deleteFinalCheck = (CheckBox) findViewById(R.id.checkDeleteFinal);
		   
  		// Both buttons start white; applyColor1/2 set the color field and paint the button in one
  		// step.
  		color1Button = (Button) findViewById(R.id.buttontColor1);
		color1Button.setOnClickListener(new Color1PickListener());
		applyColor1(Color.WHITE);

		color2Button = (Button) findViewById(R.id.buttontColor2);
		color2Button.setOnClickListener(new Color2PickListener());
		applyColor2(Color.WHITE);
		
		// Set only after every control above has been found and assigned.
		controlsReady = true;

		// Cost-center options are made visible only when cost centers are enabled in the settings;
		// otherwise they keep the layout's own visibility.
		if (AppSettings.isCostCenterEnabled()) {
			findViewById(R.id.layoutCostCenter).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutCostAccBoth).setVisibility(View.VISIBLE);
		}
		
		if (bondType != 1 && bondType != 3)
			findViewById(R.id.layoutEntryEachItem).setVisibility(View.GONE);
		 
		
		// When final deletion is not allowed, the box is only disabled. Its value is still loaded
		// and is still saved by bindFields.
		if (!AppSettings.canDeleteFinal())
		     deleteFinalCheck.setEnabled(false);  

		// Base setup runs once all controls and visibility rules are in place; the three section
		// headers are centered after it.
		super.startSetting();
		((TextView) findViewById(R.id.textTableFields)).setGravity(Gravity.CENTER);
		((TextView) findViewById(R.id.textBondProperties)).setGravity(Gravity.CENTER);
		((TextView) findViewById(R.id.textValidityOptions)).setGravity(Gravity.CENTER);
	}
	
	@Override
	public final void createLayout(){
		setContentView(R.layout.card_bondspatterns);
		startSetting();
	}
	
	/**
	 * Passes true to the base whatever showWait is. This override then resets only the print info
	 * and both colors, which go back to white. Failures are logged as Acc172.
	 */
	@Override
	public final void clearFields(boolean showWait) {
		super.clearFields(true);
		try {
			printInfoEdit.clear();
			applyColor1(Color.WHITE);
			applyColor2(Color.WHITE);
		} catch (Exception e) {
			ArbGlobal.addError("Acc172", e);
		}
	}

	/**
	 * One fixed pattern GUID is refused with a message before the base delete runs. Upper-casing
	 * recordGuid lets a lower-case copy of that GUID match as well.
	 */
	@Override
	public final void deleteRecord() {
		// the built-in pattern may not be deleted
		if (recordGuid.toUpperCase().equals("8DD7CE8C-6299-6CD1-B2DD-99FD4D713CF2")) {
			AppContext.showMessage(R.string.meg_record_cannot_deleted);
			return;
		}
		super.deleteRecord();
	}
	
	/**
	 * Binds 29 values starting at startIndex + 1, in the same order as the columns in addFields,
	 * so any added or moved column needs the same change in both places. Each ParamBinder call's
	 * return value becomes the next index. The cost GUID is bound directly, and the index is then
	 * advanced by hand. Returns the index where Color2 was bound, the last one used.
	 */
	@Override
	public final int bindFields(ArbDbStatement statement, int startIndex) throws SQLException {
		int index = startIndex + 1;
		index =  ParamBinder.bindGuid(defAccEdit, statement, index, index, 1);
		index =  ParamBinder.bindGuid(defFaceEdit, statement, index, index, 1);
		index =  ParamBinder.bindGuid(defVatAccEdit, statement, index, index, 1);
		statement.bindGuid(index, defCostEdit.getGUID());
		++index;
		index =  ParamBinder.bindText(printInfoEdit, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldAccountCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldDebitCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldCreditCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldVatValueCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldVatRateCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldNotesCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldCurrencyCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldTieCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(fieldEquivalentCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(costCenterCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(costAccBothCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(showNumberRegesterCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(allowModifiedDateCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(allowModifiedTimeCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(showUserOnlyBondsCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(calVatCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(readOnlyVatCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(mandatoryNumberRegesterCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(entryEachItemCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(autoPostingAccountsCheck, statement, index, index, 1);
		index =  ParamBinder.bindChecked(deleteFinalCheck, statement, index, index, 1);
		 
		// bondType is saved rather than any loaded value, so the stored Type always matches this
		// screen's filter.
		statement.bindInt(index, bondType);
		
		// Pre-increment: Color1 and Color2 take the two positions right after Type.
		statement.bindInt(++index, color1);	
		statement.bindInt(++index, color2);
		return index;
	}

	/**
	 * Reads each column by name, so order does not matter here, unlike in bindFields. Type is not
	 * read back, and bondType keeps the value from the extra. Colors pass through applyColor1/2 so
	 * the field and the button agree.
	 */
	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		defAccEdit.setGUID(cr.getGuid("DefAccGUID"));
		defFaceEdit.setGUID(cr.getGuid("DefAccFaceGUID"));
		defVatAccEdit.setGUID(cr.getGuid("DefVatAccGUID"));
		defCostEdit.setGUID(cr.getGuid("DefCostGUID"));
		printInfoEdit.setStr(cr.getStr("PrintInfo"));
		fieldAccountCheck.setChecked(cr.getBool("IsFieldAccount"));
		fieldDebitCheck.setChecked(cr.getBool("IsFieldDebit"));
		fieldCreditCheck.setChecked(cr.getBool("IsFieldCredit"));
		fieldVatValueCheck.setChecked(cr.getBool("IsFieldVATValue"));
		fieldVatRateCheck.setChecked(cr.getBool("IsFieldVATRate"));
		fieldNotesCheck.setChecked(cr.getBool("IsFieldNotes"));
		fieldCurrencyCheck.setChecked(cr.getBool("IsFieldCurrency"));
		fieldTieCheck.setChecked(cr.getBool("IsFieldTie"));
		fieldEquivalentCheck.setChecked(cr.getBool("IsFieldEquivalent"));
		costCenterCheck.setChecked(cr.getBool("IsCostCenter"));
		costAccBothCheck.setChecked(cr.getBool("IsCostAccBoth"));
		showNumberRegesterCheck.setChecked(cr.getBool("IsShowNumberRegester"));
		allowModifiedDateCheck.setChecked(cr.getBool("IsAllowModifiedDate"));
		allowModifiedTimeCheck.setChecked(cr.getBool("IsAllowModifiedTime"));
		showUserOnlyBondsCheck.setChecked(cr.getBool("IsShowUserOnlyBonds"));
		calVatCheck.setChecked(cr.getBool("IsCalVAT"));
		readOnlyVatCheck.setChecked(cr.getBool("IsReadOnlyVAT"));
		mandatoryNumberRegesterCheck.setChecked(cr.getBool("IsMandatoryNumberRegester"));
		entryEachItemCheck.setChecked(cr.getBool("IsEntryEachItem"));
		autoPostingAccountsCheck.setChecked(cr.getBool("IsAutoPostingAccounts"));
		deleteFinalCheck.setChecked(cr.getBool("IsDeleteFinal"));
		 
		applyColor1(cr.getColor("Color1"));
		applyColor2(cr.getColor("Color2"));
				
	}
	
	/**
	 * Column list for the base card. Its order must stay in step with bindFields, which binds
	 * DefAccGUID first and Color2 last.
	 */
	@Override
	public final void addFields() {
		addField("DefAccGUID");
		addField("DefAccFaceGUID");
		addField("DefVatAccGUID");
		addField("DefCostGUID");
		addField("PrintInfo");
		addField("IsFieldAccount");
		addField("IsFieldDebit");
		addField("IsFieldCredit");
		addField("IsFieldVATValue");
		addField("IsFieldVATRate");
		addField("IsFieldNotes");
		addField("IsFieldCurrency");
		addField("IsFieldTie");
		addField("IsFieldEquivalent");
		addField("IsCostCenter");
		addField("IsCostAccBoth");
		addField("IsShowNumberRegester");
		addField("IsAllowModifiedDate");
		addField("IsAllowModifiedTime");
		addField("IsShowUserOnlyBonds");
		addField("IsCalVAT");
		addField("IsReadOnlyVAT");
		addField("IsMandatoryNumberRegester");
		addField("IsEntryEachItem");
		addField("IsAutoPostingAccounts");
		addField("IsDeleteFinal");
		addField("Type");
		addField("Color1");
		addField("Color2");
	}
	
	/**
	 * Rejects the record when any VAT option (calculate VAT, VAT rate field or VAT value field) is
	 * checked but no default VAT account is chosen. For example, ticking only the VAT rate box
	 * with the account left empty shows the message and returns false. Otherwise the base decides.
	 * Any exception is logged as Acc1111 and blocks the save.
	 */
	@Override
	public final boolean canSave() {
		try {
			if ((calVatCheck.isChecked() || fieldVatRateCheck.isChecked() || fieldVatValueCheck.isChecked()) 
					&& defVatAccEdit.isEmpty()){
					showMes(R.string.meg_please_sure_tax_account);
					return false;
			}
			return super.canSave();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc1111", ex);
			return false;
		}
	}

	/**
	 * color1 gets the stored form of the input, while the button is painted with the view form of
	 * the same input. An error is logged as Acc1109 and not rethrown.
	 */
	public final void applyColor1(int newColor) {
		try {
			color1 = AppContext.toStoredColor(newColor);
			color1Button.setBackgroundColor(AppContext.toViewColor(newColor));
		} catch (Exception e) {
			ArbGlobal.addError("Acc1109", e);
		}
	}

	/**
	 * Same as applyColor1, for color2 and the second button; errors are logged as Acc1110.
	 */
	public final void applyColor2(int newColor) {
		try {
			color2 = AppContext.toStoredColor(newColor);
			color2Button.setBackgroundColor(AppContext.toViewColor(newColor));
		} catch (Exception e) {
			ArbGlobal.addError("Acc1110", e);
		}
	}

	/**
	 * Opens a color picker that starts at color1 and sends the chosen color through applyColor1.
	 */
	public final class Color1PickListener implements View.OnClickListener {
		public Color1PickListener() {
		}

		@Override
		public void onClick(View v) {
			try {
				// Stays closed only when both edit and insert access are Block; if either one is
				// allowed, the picker opens.
				if (getEditAccess() == AccessMode.Block && getInsertAccess() == AccessMode.Block)
					return;

				ArbColorPickerDialog cd = new ArbColorPickerDialog(CardBondsPatterns.this, color1, new ArbColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void colorSelected(Integer color) {
						applyColor1(color);
					}
				});
				cd.setTitle(CardBondsPatterns.this.getLang(R.string.pick_color));
				cd.show();
			} catch (Exception e) {
				ArbGlobal.addError("Acc1107", e);
			}
		}
	}

	/**
	 * Mirror of Color1PickListener for color2 and applyColor2; errors are logged as Acc1108.
	 */
	public final class Color2PickListener implements View.OnClickListener {
		public Color2PickListener() {
		}

		@Override
		public void onClick(View v) {
			try {
				if (getEditAccess() == AccessMode.Block && getInsertAccess() == AccessMode.Block)
					return;

				ArbColorPickerDialog cd = new ArbColorPickerDialog(CardBondsPatterns.this, color2, new ArbColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void colorSelected(Integer color) {
						applyColor2(color);
					}
				});
				cd.setTitle(CardBondsPatterns.this.getLang(R.string.pick_color));
				cd.show();
			} catch (Exception e) {
				ArbGlobal.addError("Acc1108", e);
			}
		}

	}
}
