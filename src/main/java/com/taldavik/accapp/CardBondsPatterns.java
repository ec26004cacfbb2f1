/*
 * Edits rows of the BondsPatterns table, where each row is a pattern holding default accounts,
 * print text, which entry fields are shown, behaviour switches and two card colours. The Type
 * extra from the launching intent picks the title and which option groups are visible, and
 * addAndModifiedRowFiled saves it in the Type column. startSetting wires the views and then calls
 * the base class. setStartFields declares the columns, getRecordFiled copies a cursor row into the
 * views, and addAndModifiedRowFiled binds the views back in the same column order. The two colour
 * buttons open a picker, and isCheckBeforeAddModified can refuse a save whose VAT options lack a
 * VAT account.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbColorPickerDialog;

// نماذج الفواتير\سندات مالية
public class CardBondsPatterns extends ArbDbCardGeneral {
	/**
	 * Pattern type read from the intent's "Type" extra; it selects the title, hides option groups
	 * and is bound into the Type column on save.
	 */
	private int typeBill = 0;

	@Override
	public void loadCreate() {
		// The layout must be set before startSetting, because every findViewById there looks up
		// views inside it.
		setContentView(R.layout.card_bondspatterns);
		startSetting();
	}

	@Override
	public void startSetting() {
		try {
			// If the intent has no extras, bundle is null and the resulting exception skips the
			// rest of this block; it is logged under Acc614 and super.startSetting still runs.
			Bundle bundle = this.getIntent().getExtras();
			typeBill = bundle.getInt("Type");
			String title = Global.getLang(R.string.bonds_patterns);
			// Type 0 and type 2 get their own titles, and any other value keeps the bonds-patterns
			// title; for example, type 3 shows the bonds-patterns title.
			if (typeBill == 0) //فواتير ضريبية ذكية
				title = Global.getLang(R.string.smart_input_patterns);
			else if (typeBill == 2) //حركة صندوق
				title = Global.getLang(R.string.movement_fund_patterns);
			
			((TextView) this.findViewById(R.id.textTitle)).setText(title);
			this.tableName = "BondsPatterns";
			this.openPower("bills_patterns", false, false);
			
			// Currency, tie, equivalent and the register-number options are shown only for type 1;
			// entry per item also for type 3.
			if (typeBill != 1) {
				this.findViewById(R.id.layoutFieldCurrency).setVisibility(View.GONE);
				this.findViewById(R.id.layoutFieldTie).setVisibility(View.GONE);
				this.findViewById(R.id.layoutFieldEquivalent).setVisibility(View.GONE);
				if (typeBill != 3)
					this.findViewById(R.id.layoutEntryEachItem).setVisibility(View.GONE);
				this.findViewById(R.id.layoutMandatoryNumberRegester).setVisibility(View.GONE);
				this.findViewById(R.id.layoutShowNumberRegester).setVisibility(View.GONE);
			}
			// Type 2 also hides every VAT option group, so a type 2 pattern shows neither the VAT
			// fields nor the VAT account.
			if (typeBill == 2) { //حركة صندوق
				this.findViewById(R.id.layoutFieldVATValue).setVisibility(View.GONE);
				this.findViewById(R.id.layoutFieldVATRate).setVisibility(View.GONE);
				this.findViewById(R.id.layoutCalVAT).setVisibility(View.GONE);
				this.findViewById(R.id.layoutDefVatAcc).setVisibility(View.GONE);
			}
			
			// Builds a condition on the Type column, for example "Type = 2". Because saves bind
			// typeBill into that same column, rows saved from this screen carry the value the
			// condition tests.
			this.whereField = "Type = " + Integer.toString(typeBill);
			// The array holds exactly one slot, index 0, which is filled with the Bonds table and
			// its BondsPatternsGUID column as the dependent link for this pattern.
			this.deleteTable = new ArbDbSearchActivity.DeleteTables[1];
			this.addDeleteTable(0, "Bonds", "BondsPatternsGUID");
			isOrderCard = true;
			
			editDefAcc = (AccountsEdit) findViewById(R.id.editDefAcc);
			editDefAcc.textViewID = (TextView) this.findViewById(R.id.textDefAcc);
			editDefAcc.execute(this);
			
			editDefFace = (AccountsEdit) findViewById(R.id.editDefFace);
			editDefFace.textViewID = (TextView) this.findViewById(R.id.textDefFace);
			editDefFace.executeParent(this);
			
			editDefVatAcc = (AccountsEdit) findViewById(R.id.editDefVatAcc);
			editDefVatAcc.textViewID = (TextView) this.findViewById(R.id.textDefVatAcc);
			editDefVatAcc.execute(this);
			
			editPrintInfo = (ArbDBEditText) findViewById(R.id.editPrintInfo);
			checkFieldAccount = (CheckBox) findViewById(R.id.checkFieldAccount);
			checkFieldDebit = (CheckBox) findViewById(R.id.checkFieldDebit);
			checkFieldCredit = (CheckBox) findViewById(R.id.checkFieldCredit);
			checkFieldVATValue = (CheckBox) findViewById(R.id.checkFieldVATValue);
			checkFieldVATRate = (CheckBox) findViewById(R.id.checkFieldVATRate);
			checkFieldNotes = (CheckBox) findViewById(R.id.checkFieldNotes);
			checkFieldCurrency = (CheckBox) findViewById(R.id.checkFieldCurrency);
			checkFieldTie = (CheckBox) findViewById(R.id.checkFieldTie);
			checkFieldEquivalent = (CheckBox) findViewById(R.id.checkFieldEquivalent);
			checkCostCenter = (CheckBox) findViewById(R.id.checkCostCenter);
			checkCostAccBoth = (CheckBox) findViewById(R.id.checkCostAccBoth);
			checkShowNumberRegester = (CheckBox) findViewById(R.id.checkShowNumberRegester);
			checkCalVAT = (CheckBox) findViewById(R.id.checkCalVAT);
			checkReadOnlyVAT = (CheckBox) findViewById(R.id.checkReadOnlyVAT);
			checkMandatoryNumberRegester = (CheckBox) findViewById(R.id.checkMandatoryNumberRegester);
			checkEntryEachItem = (CheckBox) findViewById(R.id.checkEntryEachItem);
			checkAutoPostingAccounts = (CheckBox) findViewById(R.id.checkAutoPostingAccounts);
			checkDeleteFinal = (CheckBox) findViewById(R.id.checkDeleteFinal);
			
			// Each colour button opens a picker through its own listener; setColor1 and setColor2
			// start both cards white until a loaded row overrides them.
			buttontColor1 = (Button) findViewById(R.id.buttontColor1);
			buttontColor1.setOnClickListener(new color1_clicker());
			setColor1(Color.WHITE);
			buttontColor2 = (Button) findViewById(R.id.buttontColor2);
			buttontColor2.setOnClickListener(new color2_clicker());
			setColor2(Color.WHITE);
			
			isEnableRefreshData = true;
			// The two cost-centre option groups are made visible only when the cost-centre setting
			// is on.
			if (Setting.isPartCost()) {
				findViewById(R.id.layoutCostCenter).setVisibility(View.VISIBLE); //مركز التكلفة
				findViewById(R.id.layoutCostAccBoth).setVisibility(View.VISIBLE); //ربط مركز التكلفة مع الحساب
			}
			// In demo mode the register-number and entry-per-item options stay visible but cannot
			// be changed.
			if (ArbDbSecurity.isDemo()) {
				checkShowNumberRegester.setEnabled(false); //إظهار رقم السند الكورسوري في نافذة إجمالي السند
				checkMandatoryNumberRegester.setEnabled(false); //جعل رقم السند الكورسوري إلزامي عند الحفظ
				checkEntryEachItem.setEnabled(false);
			}
			// Entry per item is also allowed for type 3.
			if (typeBill != 1
					&& typeBill != 3)
				findViewById(R.id.layoutEntryEachItem).setVisibility(View.GONE);
			// The final-delete option cannot be toggled unless the final-delete setting is active.
			if (!Setting.isActiveDeleteFinal())
				checkDeleteFinal.setEnabled(false);
		} catch (Exception ex) {
			Global.addError("Acc614", ex);
		}
		// This runs after the try block, so the base class finishes its setup even when the wiring
		// above failed part way.
		super.startSetting();
		
		// توسيط عناوين الأقسام
		try {
			((TextView) findViewById(R.id.textTableFields)).setGravity(Gravity.CENTER);
			((TextView) findViewById(R.id.textBondProperties)).setGravity(Gravity.CENTER);
			((TextView) findViewById(R.id.textValidityOptions)).setGravity(Gravity.CENTER);
		} catch (Exception ex) {
			// Centring the headings has its own try, so a missing heading view is logged here and
			// leaves the earlier setup in place.
			Global.addError("Acc591", ex);
		}
	}

	/**
	 * Account pickers for the default account, default counter account and VAT account. Each is
	 * linked to its label view and started in startSetting.
	 */
	private AccountsEdit editDefAcc, editDefFace, editDefVatAcc;
	private ArbDBEditText editPrintInfo;
	/**
	 * One checkbox per Boolean column declared in setStartFields. getRecordFiled and
	 * addAndModifiedRowFiled map each checkbox to its column in the same order.
	 */
	private CheckBox checkFieldAccount, checkFieldDebit, checkFieldCredit,
			checkFieldCurrency, checkFieldTie, checkFieldEquivalent,
			checkFieldNotes, checkFieldVATValue, checkFieldVATRate,
			checkCostCenter, checkCostAccBoth, checkShowNumberRegester, 
			checkCalVAT, checkReadOnlyVAT, checkMandatoryNumberRegester,checkEntryEachItem,
			checkDeleteFinal,checkAutoPostingAccounts;

	/**
	 * Declares the 25 columns: 4 account and text columns, 18 Booleans, then Type, Color1 and
	 * Color2. addAndModifiedRowFiled binds values in exactly this order, so adding, removing or
	 * moving a field here needs the same change there.
	 */
	@Override
	public void setStartFields() {
		addField("DefAccGUID", TTypeField.Guid);
		addField("DefAccFaceGUID", TTypeField.Guid);
		addField("DefVatAccGUID", TTypeField.Guid);
		addField("PrintInfo", TTypeField.String);
		addField("IsFieldAccount", TTypeField.Boolean);
		addField("IsFieldDebit", TTypeField.Boolean);
		addField("IsFieldCredit", TTypeField.Boolean);
		addField("IsFieldVATValue", TTypeField.Boolean);
		addField("IsFieldVATRate", TTypeField.Boolean);
		addField("IsFieldNotes", TTypeField.Boolean);
		addField("IsFieldCurrency", TTypeField.Boolean);
		addField("IsFieldTie", TTypeField.Boolean);
		addField("IsFieldEquivalent", TTypeField.Boolean);
		addField("IsCostCenter", TTypeField.Boolean); //مركز التكلفة
		addField("IsCostAccBoth", TTypeField.Boolean); //ربط مركز التكلفة بالحساب
		addField("IsShowNumberRegester", TTypeField.Boolean); //إظهار رقم السند الكورسوري
		addField("IsCalVAT", TTypeField.Boolean); // حساب الضريبة
		addField("IsReadOnlyVAT", TTypeField.Boolean); //حقل ضريبة القيمة المضافة للقراءة فقط
		addField("IsMandatoryNumberRegester", TTypeField.Boolean); //جعل رقم السند الكوسوري إلزامي عند الحفظ
		addField("IsEntryEachItem", TTypeField.Boolean); //إظهار نافذة إدخال كل صنف على حدة
		addField("IsAutoPostingAccounts", TTypeField.Boolean); //ترحيل الحسابات تلقائيا
		addField("IsDeleteFinal", TTypeField.Boolean); //حذف نهائي

		addField("Type", TTypeField.Int);
		
		addField("Color1", TTypeField.Int);
		addField("Color2", TTypeField.Int);
	}

	@Override
	public void clearRow(boolean developerMode) {
		// The base clear runs first, and then the print text and both colours are reset to their
		// defaults.
		super.clearRow(developerMode);
		try {
			editPrintInfo.clear();
			setColor1(Color.WHITE);
			setColor2(Color.WHITE);
		} catch (Exception ex) {
			Global.addError("Acc172", ex);
		}
	}

	@Override
	public void clickDeleteRow() {
		// A record whose GUID matches this fixed value, compared in upper case, is never deleted
		// from this screen; the user sees a message instead.
		if (this.currentGuid.toUpperCase().equals("8DD7CE8C-6299-6CD1-B2DD-99FD4D713CF2"))
			ArbDbGlobal.showMes(R.string.meg_record_cannot_deleted);
		else
			super.clickDeleteRow();
	}
	
	/**
	 * Reads each column by name, so the read order does not matter here, unlike the bind order on
	 * save.
	 */
	@Override
	public void getRecordFiled(ArbDbCursor cursor) {
		try {
			editDefAcc.setGUID(cursor.getGuid("DefAccGUID"));
			editDefFace.setGUID(cursor.getGuid("DefAccFaceGUID"));
			editDefVatAcc.setGUID(cursor.getGuid("DefVatAccGUID"));
			editPrintInfo.setStr(cursor.getStr("PrintInfo"));
			checkFieldAccount.setChecked(cursor.getBool("IsFieldAccount"));
			checkFieldDebit.setChecked(cursor.getBool("IsFieldDebit"));
			checkFieldCredit.setChecked(cursor.getBool("IsFieldCredit"));
			checkFieldVATValue.setChecked(cursor.getBool("IsFieldVATValue"));
			checkFieldVATRate.setChecked(cursor.getBool("IsFieldVATRate"));
			checkFieldNotes.setChecked(cursor.getBool("IsFieldNotes"));
			checkFieldCurrency.setChecked(cursor.getBool("IsFieldCurrency"));
			checkFieldTie.setChecked(cursor.getBool("IsFieldTie"));
			checkFieldEquivalent.setChecked(cursor.getBool("IsFieldEquivalent"));
			checkCostCenter.setChecked(cursor.getBool("IsCostCenter"));
			checkCostAccBoth.setChecked(cursor.getBool("IsCostAccBoth"));
			checkShowNumberRegester.setChecked(cursor.getBool("IsShowNumberRegester"));
			checkCalVAT.setChecked(cursor.getBool("IsCalVAT"));
			checkReadOnlyVAT.setChecked(cursor.getBool("IsReadOnlyVAT"));
			checkMandatoryNumberRegester.setChecked(cursor.getBool("IsMandatoryNumberRegester"));
			checkEntryEachItem.setChecked(cursor.getBool("IsEntryEachItem"));
			checkAutoPostingAccounts.setChecked(cursor.getBool("IsAutoPostingAccounts"));
			checkDeleteFinal.setChecked(cursor.getBool("IsDeleteFinal"));
			// The colours go through setColor1 and setColor2, so the stored fields and the button
			// backgrounds are updated together.
			setColor1(cursor.getColor("Color1"));
			setColor2(cursor.getColor("Color2"));
		} catch (Exception ex) {
			Global.addError("Acc171", ex);
		}
	}

	/**
	 * Binds the 25 values at consecutive positions starting one after the incoming index, and
	 * returns the position of the last one bound. For example, an incoming 5 binds positions 6
	 * through 30 and returns 30.
	 */
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement dbs, int index) {
		index++;
		try {
			dbs.bindGuid(index, editDefAcc.getGUID());
			index++;
			dbs.bindGuid(index, editDefFace.getGUID());
			index++;
			dbs.bindGuid(index, editDefVatAcc.getGUID());
			index++;
			dbs.bindStr(index, editPrintInfo.getStr());
			index++;
			dbs.bindBool(index, checkFieldAccount.isChecked());
			index++;
			dbs.bindBool(index, checkFieldDebit.isChecked());
			index++;
			dbs.bindBool(index, checkFieldCredit.isChecked());
			index++;
			dbs.bindBool(index, checkFieldVATValue.isChecked());
			index++;
			dbs.bindBool(index, checkFieldVATRate.isChecked());
			index++;
			dbs.bindBool(index, checkFieldNotes.isChecked());
			index++;
			dbs.bindBool(index, checkFieldCurrency.isChecked());
			index++;
			dbs.bindBool(index, checkFieldTie.isChecked());
			index++;
			dbs.bindBool(index, checkFieldEquivalent.isChecked());
			index++;
			dbs.bindBool(index, checkCostCenter.isChecked());
			index++;
			dbs.bindBool(index, checkCostAccBoth.isChecked());
			index++;
			dbs.bindBool(index, checkShowNumberRegester.isChecked());
			index++;
			dbs.bindBool(index, checkCalVAT.isChecked());
			index++;
			dbs.bindBool(index, checkReadOnlyVAT.isChecked());
			index++;
			dbs.bindBool(index, checkMandatoryNumberRegester.isChecked());
			index++;
			dbs.bindBool(index, checkEntryEachItem.isChecked());
			index++;
			dbs.bindBool(index, checkAutoPostingAccounts.isChecked());
			index++;
			dbs.bindBool(index, checkDeleteFinal.isChecked());
			index++;
			// typeBill comes from the intent, not from the loaded row, so saving stores the type
			// this screen was opened with.
			dbs.bindInt(index, typeBill);
			index++;
			dbs.bindInt(index, colorCard1);
			index++;
			dbs.bindInt(index, colorCard2);
		} catch (Exception ex) {
			Global.addError("Acc174", ex);
		}
		// If a bind throws, the returned index is the position reached when the failure happened.
		return index;
	}
	
	//ربط زر اختيار اللون بحدث نقر الزر بنافذة اختيار اللون
	private class color1_clicker implements Button.OnClickListener {
		/**
		 * Clicking the first colour button opens a colour picker seeded with colorCard1; the
		 * chosen colour is passed to setColor1.
		 */
		public color1_clicker() { }

		@Override
		public void onClick(View v) {
			try {
				ArbDbClass.TypeFieldUser pa = PowerAdd();
				ArbDbClass.TypeFieldUser pm = PowerModified();
				// The picker opens unless both the add power and the modify power are Block.
				if (pa == ArbDbClass.TypeFieldUser.Block && pm == ArbDbClass.TypeFieldUser.Block)
					return;
				// 1) Define the listener
				ArbColorPickerDialog.OnColorSelectedListener listener = new ArbColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void colorSelected(Integer color) {
						setColor1(color);
					}
				};
				// 2) Show the color picker dialog
				ArbColorPickerDialog dialog = new ArbColorPickerDialog(CardBondsPatterns.this, colorCard1, listener);
				dialog.setTitle(getLang(R.string.pick_color));
				dialog.show();
			} catch (Exception ex) {
				Global.addError("Acc206", ex);
			}
		}
	}
	
	//ربط زر اختيار اللون بحدث نقر الزر بنافذة اختيار اللون
	private class color2_clicker implements Button.OnClickListener {
		/**
		 * Same flow as color1_clicker, but it reads colorCard2 and writes back through setColor2.
		 */
		public color2_clicker() { }
		
		@Override
		public void onClick(View v) {
			try {
				ArbDbClass.TypeFieldUser pa = PowerAdd();
				ArbDbClass.TypeFieldUser pm = PowerModified();
				if (pa == ArbDbClass.TypeFieldUser.Block && pm == ArbDbClass.TypeFieldUser.Block)
					return;
				// 1) Define the listener
				ArbColorPickerDialog.OnColorSelectedListener listener = new ArbColorPickerDialog.OnColorSelectedListener() {
					@Override
					public void colorSelected(Integer color) {
						setColor2(color);
					}
				};
				// 2) Show the color picker dialog
				ArbColorPickerDialog dialog = new ArbColorPickerDialog(CardBondsPatterns.this, colorCard2, listener);
				dialog.setTitle(getLang(R.string.pick_color));
				dialog.show();
			} catch (Exception ex) {
				Global.addError("Acc206", ex);
			}
		}
	}
	
	/**
	 * Stored colour values bound into Color1 and Color2; setColor1 and setColor2 replace them as
	 * soon as startSetting runs.
	 */
	public int colorCard1 = 16777215, colorCard2 = 16777215;
	private Button buttontColor1, buttontColor2;
	
	/**
	 * Stores Global.getColorDB of the colour for saving, and paints the button with
	 * Global.getColorHex of the same input.
	 */
	public void setColor1(int color) {
		try {
			colorCard1 = Global.getColorDB(color);
			buttontColor1.setBackgroundColor(Global.getColorHex(color));
		} catch (Exception ex) {
			Global.addError("Acc206", ex);
		}
	}
	
	public void setColor2(int color) {
		try {
			colorCard2 = Global.getColorDB(color);
			buttontColor2.setBackgroundColor(Global.getColorHex(color));
		} catch (Exception ex) {
			Global.addError("Acc206", ex);
		}
	}

	/**
	 * Runs the base checks first; if they fail, this check is skipped.
	 */
	@Override
	public boolean isCheckBeforeAddModified() {
		if(!super.isCheckBeforeAddModified())
			return false;

		try {
			// Any of the VAT options (calculate VAT, VAT rate field or VAT value field) requires a
			// VAT account. With one ticked and the account empty, a message is shown and the save
			// is refused.
			if (checkCalVAT.isChecked() || checkFieldVATRate.isChecked()
					|| checkFieldVATValue.isChecked()) {
				if (editDefVatAcc.isClear()) {
					this.showMes(R.string.meg_please_sure_tax_account);
					return false;
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc206", ex);
		}

		return true;
	}
}
