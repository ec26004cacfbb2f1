/*
 * Shows and saves one voucher type from PosBonds: a single amount moving between a chosen account
 * and a contra ("face") account, with an optional VAT value and rate. onCreate loads the pattern
 * row from PosBondsPatterns into bondsPatterns, and those flags then drive field visibility,
 * default accounts, debit/credit placement and delete mode. startSetting wires the editors and
 * loads any record whose GUID came in the Intent. addRow and modifiedRow check the form and write
 * it with bound statements. The shared isEditVat flag stops the VAT text watchers and reloadTotal
 * from firing each other while code writes to the fields.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CalendarEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class BondsPos extends BondsBase {
	private AccountsEdit editAccounts;
	private CalendarEdit editDate;
	private ArbDBEditText editAmount;
	private ArbDBEditTotal editCreditTotal;
	private ArbDBEditTotal editVatTotal;
	private ArbDBEditTotal editDebitTotal;

	private ArbDbEditButton editNumberRegester;

	private ArbDBEditText editVatValue;
	private ArbDBEditText editVatRate;
	public String bondName = "";

	/**
	 * Set in onCreate when the pattern's face account has child accounts. clearRow then leaves the
	 * face account empty, and startSetting limits the face picker to those children.
	 */
	private boolean isParentAcc = false;
	/**
	 * Starts false, so the text watchers do nothing during setup. onCreate sets it true at the
	 * end, and code that writes VAT fields clears it briefly.
	 */
	private boolean isEditVat = false;
	private boolean isUpdateVatAuto = true;
    private AccountsEdit editAccFace;

	public String editorGUID = "00000000-0000-0000-0000-000000000000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonds_pos);
		try {
			// With no extras this throws, and the outer catch closes the screen through
			// errorSettingClose.
			bondPatternsGUID = this.getIntent().getExtras().getString("PatternsGUID");

			String sql = "";
			sql += " select * from PosBondsPatterns where IsView = 1 and GUID = '" + bondPatternsGUID + "' ";
			ArbDbCursor cursor = null;
			try {
				cursor = Global.conSync().rawQuery(sql);
				cursor.moveToFirst();
				// An unknown or hidden pattern GUID gives no row, so the screen closes at once.
				// The finally block still closes the cursor.
				if (!cursor.isAfterLast()) {
					bondName = cursor.getStr(Global.getFieldName());
					bondsPatterns.isFieldDebit = (cursor.getInt("IsFieldDebit") == 1);
					bondsPatterns.accountDef = cursor.getGuid("DefAccGUID");
					bondsPatterns.accFaceGUID = cursor.getGuid("DefAccFaceGUID");
					bondsPatterns.isShowEditor = cursor.getBool("IsShowEditor");
					bondsPatterns.isFieldVATValue = cursor.getBool("IsFieldVATValue");
					bondsPatterns.isFieldVATRate = cursor.getBool("IsFieldVATRate");
					bondsPatterns.isCalVAT = cursor.getBool("IsCalVAT");
					bondsPatterns.isReadOnlyVAT = cursor.getBool("IsReadOnlyVAT");
					bondsPatterns.defVatAccGUID = cursor.getGuid("DefVatAccGUID");
					bondsPatterns.isDeleteFinal = cursor.getBool("IsDeleteFinal");
					bondsPatterns.isNotChangeAccount = cursor.getBool("IsNotChangeAccount");
					bondsPatterns.isShowNumberRegester = cursor.getBool("IsShowNumberRegester");
				} else {
					errorSettingClose();
					return;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			modelPrintBond = Setting.getModelPrint(bondPatternsGUID, 0);
			if (!bondsPatterns.accFaceGUID.equals("00000000-0000-0000-0000-000000000000")) {
				// A count above zero means at least one account has the face account as its
				// parent.
				if (Global.conSync().getCount("Accounts", "ParentGuid = '" + bondsPatterns.accFaceGUID + "'") > 0) {
					isParentAcc = true;
				}
			}

			titleText = bondName;
			
			// The global setting overrides the pattern. A pattern asking for final deletion still
			// soft-deletes when the setting is off.
			if (!Setting.isActiveDeleteFinal())
				bondsPatterns.isDeleteFinal = false;

			ArbDbButton button = (ArbDbButton) findViewById(R.id.butPrint);
			button.setOnClickListener(new print_clicker());
			button.setOnLongClickListener(new print_latin_clicker());
			button.setImage(this, R.drawable.but_print);

			ArbDbButton butSave = (ArbDbButton) findViewById(R.id.butSave);
			butSave.setOnClickListener(new save_clicker());
			butSave.setImage(this, R.drawable.but_save);
			
			findViewById(R.id.layoutDebitTotal).setVisibility(View.INVISIBLE);
			findViewById(R.id.layoutOrigin).setVisibility(View.INVISIBLE);

			editDebitTotal = (ArbDBEditTotal) findViewById(R.id.editDebitTotal);
			editCreditTotal = (ArbDBEditTotal) findViewById(R.id.editCreditTotal);
			editVatTotal = (ArbDBEditTotal) findViewById(R.id.editVatTotal);
			editNumberRegester = (ArbDbEditButton) findViewById(R.id.editNumberRegester);

			( (TextView)findViewById(R.id.textCreditTotal)).setText(getLang(R.string.total));
			if (!bondsPatterns.isFieldVATValue) {
				findViewById(R.id.textVatValue).setVisibility(View.GONE);
				findViewById(R.id.editVatValue).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldVATRate) {
				findViewById(R.id.textVatRate).setVisibility(View.GONE);
				findViewById(R.id.editVatRate).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isShowNumberRegester) {
				findViewById(R.id.textNumberRegester).setVisibility(View.GONE);
				findViewById(R.id.editNumberRegester).setVisibility(View.GONE);
			}
			
			findViewById(R.id.layoutVatTotal).setVisibility(View.GONE);

			editorGUID = Global.userGUID;
			isDeleteFinal = bondsPatterns.isDeleteFinal;
			
			// startSetting looks up editAmount, editVatValue and editVatRate, so it must run
			// before the watchers below are attached, or those fields would still be null.
			startSetting();
			startChangeCard();
			gravityLayoutView(R.id.layoutTitleMain);
			isReloadBalance = true;
			
			// A Block power on saving hides the whole save layout, not just the button.
			if (PowerSave() == ArbDbClass.TypeFieldUser.Block)
				findViewById(R.id.layoutSave).setVisibility(View.GONE);

			editAmount.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// A new amount changes the VAT computed from the rate, so the totals are
					// rebuilt, but only after setup has finished.
					if (isEditVat) {
						reloadTotal();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			editVatValue.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					// A VAT value typed by hand wins over the rate. The rate is cleared so that
					// reloadTotal keeps the typed value instead of recomputing it. isEditVat is
					// dropped around the clear so that the rate watcher does not run for it.
					if (isEditVat) {
						isEditVat = false;
						editVatRate.setText("");
						isEditVat = true;
						reloadTotal();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			editVatRate.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					if (isEditVat) {
						isEditVat = false;
						isEditVat = true;
						reloadTotal();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			
			isEditVat = true;
		} catch (Exception e) {
			Global.addError("Acc163", e);
			errorSettingClose();
		}
	}

	// ClickPrint
	public class print_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clickPrint(v);
		}
	}
	
	// ClickSave
	public class save_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			clickSave(v);
		}
	}
	// Long press on print opens the printer menu
	private class print_latin_clicker implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			new AppMenuPrinterBond().execute(BondsPos.this, v);
			// Returning true consumes the long press, so print_clicker's short-click print does
			// not also run.
			return true;
		}
	}
	
	@Override
	public void startSetting() {
		try {
			codeField = "Number";
			nameField = "Date";
			latinNameField = "Date";

			// Numbering is scoped to this pattern only. The list filter also drops exported and
			// recycled rows, so soft-deleted vouchers disappear from search.
			whereNumberField = "(BondsPatternsGUID = '" + bondPatternsGUID + "')";
			whereField = "(BondsPatternsGUID = '" + bondPatternsGUID + "') and (IsExport = 0) and (IsRecycleBin = 0) ";
			// In Distribution mode a user sees only vouchers they created or are named editor of.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
				whereField += " and (PosBonds.UserGUID = '" + Global.userGUID + "' or PosBonds.EditorGUID = '" + Global.userGUID + "') ";
			
			tableName = "PosBonds";
			openPower(bondPatternsGUID, true, false);

			isLatinCard = false;
			isImageCard = false;
			isColorCard = false;
			isSearchButton = true;
			isShowCodeCard = false;

			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);

			editAccounts = (AccountsEdit) findViewById(R.id.editAccounts);
			editAccounts.isAutoBox = true;
			editAccounts.executeDistributive(this);

			editAccFace = (AccountsEdit) findViewById(R.id.editAccFace);
			editAccFace.textViewID = (TextView) findViewById(R.id.textAccFace);
			editAccFace.isBarcodeSearch = Setting.isUseBarcodeCard;			
			editAccFace.isAutoBox = true;			
			editAccFace.execute(this);
			editAccFace.addWherePos();
			
			// In Distribution mode the pattern's default account cannot also be picked as the face
			// account, which addRow would reject anyway.
			if (!bondsPatterns.accountDef.equals("00000000-0000-0000-0000-000000000000") && TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
				editAccFace.whereField += " and (GUID <> '" + bondsPatterns.accountDef + "') ";
			}

			if (isParentAcc && !bondsPatterns.accFaceGUID.equals("00000000-0000-0000-0000-000000000000")) {
				// " and " is added only when whereField already has a condition, so the clause
				// never starts with a bare conjunction.
				if (!editAccFace.whereField.equals(""))
					editAccFace.whereField += " and ";
				editAccFace.whereField += "(ParentGUID = '" + bondsPatterns.accFaceGUID + "')";
			}

			TextView textAccounts = (TextView) findViewById(R.id.textAccounts);
			if (bondsPatterns.isFieldDebit)
				textAccounts.setText(getLang(R.string.payment_account));
			else
				textAccounts.setText(getLang(R.string.receipt_account));

			editAccFace.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
				@Override
				public void onSetGuid(ArbDbClass.DBRow rowData, String guidParent) {
					// Picking a face account refreshes its balance and, when the pattern
					// calculates VAT, fills the rate from that account's tax.
					changeBalance(rowData.guid);
					if (bondsPatterns.isCalVAT) 
						fullAccountVAT(rowData.guid);
				}
			});

			editAmount = (ArbDBEditText) findViewById(R.id.editAmount);
			editVatValue = (ArbDBEditText) findViewById(R.id.editVatValue);
			editVatRate = (ArbDBEditText) findViewById(R.id.editVatRate);

			if (bondsPatterns.isReadOnlyVAT) {
				editVatValue.setReadOnly();
				editVatRate.setReadOnly();
			}
			
			if (bondsPatterns.isNotChangeAccount) {
				editAccounts.setEnabled(false);
			}
		} catch (Exception e) {
			Global.addError("Acc165", e);
		}

		// This runs even if the setup above threw, so the base class and any Intent record are
		// still processed.
		super.startSetting();
		getRowGuid();
		startChangeCard();
	}

	public void getRowGuid() {
		try {			
			if (this.getIntent().getExtras() != null) {
				String guid = this.getIntent().getExtras().getString("GUID");
				if (guid != null) {
					// A null, empty or all-zero GUID means a new voucher, and the form stays as
					// clearRow left it.
					if (!guid.equals("00000000-0000-0000-0000-000000000000") && !guid.equals("")) {
						getRecord(guid);
						
						// Exported vouchers open locked. getRecord's UI runnable applies the same
						// IsExport rule again once it runs.
						if (Global.con().getValueBool("PosBonds", "IsExport", "GUID = '" + guid + "'", false))
							setStateButton(false);
						else
							setStateButton(true);

						stateButton();
						startChangeCard();
					}
				}
			}
		} catch (Exception e) {
			Global.addError("Acc019", e);
		}
	}

	@Override
	public void clearRow() {
		super.clearRow();
		try {
			editNotes.setText("");
			editAmount.setText("");
			editVatValue.setText("");
			editVatRate.setText("");
			editNumberRegester.clear();
			// SetGUID Default ===================================
			editorGUID = Global.userGUID;

			// The default account is chosen in this order: the pattern's default account, then the
			// user's cash account, then Setting.accBox. The next source is used only when the one
			// before holds the all-zero GUID.
			if (!bondsPatterns.accountDef.equals("00000000-0000-0000-0000-000000000000")) {
				editAccounts.setGUID(bondsPatterns.accountDef);
			} else {
				if (!User.customize.cashAccGUID.equals("00000000-0000-0000-0000-000000000000")) {
					editAccounts.setGUID(User.customize.cashAccGUID);
				} else {
					editAccounts.setGUID(Setting.accBox);
				}
			}
			if (!isParentAcc) 
				editAccFace.setGUID(bondsPatterns.accFaceGUID);

			changeBalance("00000000-0000-0000-0000-000000000000");
			
			setStateButton(true);
			startChangeCard();
		} catch (Exception e) {
			Global.addError("Acc166", e);
		}
	}

	@Override
	public void setStateButton(boolean state) {
		// false blocks every temp power and disables Save. true restores both.
		if (state)
			setAllTemp(ArbDbClass.PowerTemp.None);
		else
			setAllTemp(ArbDbClass.PowerTemp.Block);

		findViewById(R.id.butSave).setEnabled(state);
	}

	@Override
	public void getRecord(String guid) {
    	super.getRecord(guid);
		try {
			String where = "";
			where = " where GUID = '" + guid + "'";
			String sql = "";
			sql += " select Number, Date, AccountGUID, ContraAccGUID, Debit, Credit, EditorGUID, NumberRegester, Notes, IsExport, VAT, VATCelsius, SecurityID, IsRecycleBin, ";
			sql += "ModifiedDate, UserGUID from " + tableName;
			sql = sql + where;
			// The cursor is read later inside the UI runnable, so it is declared final and closed
			// there rather than here.
			final ArbDbCursor cursor = Global.con().rawQuery(sql);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				getRecordSecurity(cursor);
				// getRecord is also called from the print worker thread, so every view update is
				// posted to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						isUpdateVatAuto = false;
						try {
							String date = cursor.getDate("Date");
							editDate.setDate(date);
							editAccounts.setGUID(cursor.getGuid("AccountGUID"));
							editAccFace.setGUID(cursor.getGuid("ContraAccGUID"));
							editNotes.setText(cursor.getStr("Notes"));
							editorGUID = cursor.getGuid("EditorGUID");
							editNumberRegester.setText(cursor.getStr("NumberRegester"));
							double vatValue = cursor.getDouble("VAT");
							double vatRate = cursor.getDouble("VATCelsius");
							
							// Only one of Debit and Credit is ever non-zero for a saved voucher,
							// so either one gives back the amount. For example, Debit 0 and Credit
							// 250 gives 250.
							double amount = cursor.getDouble("Debit");
							if (amount == 0)
								amount = cursor.getDouble("Credit");

							boolean isExport = cursor.getBool("IsExport");
							setStateButton(!isExport);

							changeBalance(cursor.getGuid("ContraAccGUID"));

							editAmount.setPrice(amount);
							// Without this, setting the VAT value would fire its watcher and wipe
							// the stored rate before it is loaded. reloadTotal below then rebuilds
							// the totals once.
							isEditVat = false;
							editVatValue.setPrice(vatValue);
							editVatRate.setPrice(vatRate);
							isEditVat = true;
							
							startChangeCard();
							reloadTotal();
							if (cursor != null) cursor.close();
						} catch (Exception e) {
							Global.addError("Acc818", e);
						} finally {
							isUpdateVatAuto = true;
						}
					}
				});
			}
		} catch (Exception e) {
			Global.addError("Acc110", e);
		}
	}

	@Override
	public boolean addRow(boolean isClear, boolean isRefresh) throws Exception {
		if (!super.addRow(isClear, isRefresh)) return false;
		
		// Example: if the largest Number already saved for this pattern is 41, the new voucher
		// gets 42.
		int number = ArbDbGlobal.getMaxNumber(tableName, whereNumberField) + 1;
		String date = editDate.getDate();
		String guid = Global.newGuid();
		String notes = editNotes.getStr();
		String accGuid = editAccounts.getGUID();
		String accFaceGuid = editAccFace.getGUID();
		double amount = editAmount.getDouble();
		double vatValue = editVatValue.getDouble();
		double vatRate = editVatRate.getDouble();
		String numberRegester = editNumberRegester.getStr();
		
		// Both accounts must be set and must differ. GUIDs are compared in upper case, so two
		// forms of the same GUID that differ only in letter case still count as the same account.
		if (accGuid.equals("00000000-0000-0000-0000-000000000000")) {
			ArbDbGlobal.showMes(R.string.meg_check_account);
			return false;
		}

		if (accFaceGuid.equals("00000000-0000-0000-0000-000000000000")) {
			ArbDbGlobal.showMes(R.string.meg_check_account);
			return false;
		}

		if (accFaceGuid.toUpperCase().equals(accGuid.toUpperCase())) {
			ArbDbGlobal.showMes(R.string.meg_check_account);
			return false;
		}

		if (amount == 0) {
			ArbDbGlobal.showMes(R.string.meg_check_amount);
			return false;
		}

		if (!checkDateSave(editDate.getDateNoTime()))
			return false;

		// When the pattern hides the editor field, the saving user is always recorded as editor.
		if (!bondsPatterns.isShowEditor)
			editorGUID = Global.userGUID;

		String sql = "";
		sql += " insert into " + tableName + "  (Number, GUID, Date, NumberRegester, BondsPatternsGUID, Notes, AccountGUID, ContraAccGUID, Debit, Credit, VAT, VATCelsius, IsExport, DeviceSave, ExportGUID, EditorGUID, SecurityID, ModifiedDate, UserGUID) ";
		sql += " values ";
		sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		ArbDbStatement stat = Global.con().compileStatement(sql);
		stat.bindInt(1, number);
		stat.bindGuid(2, guid);
		stat.bindDate(3, date);
		stat.bindStr(4, numberRegester);
		stat.bindGuid(5, bondPatternsGUID);
		stat.bindStr(6, notes);
		stat.bindGuid(7, accGuid);
		stat.bindGuid(8, accFaceGuid);

		// The pattern decides the column. With isFieldDebit the amount goes into Credit and Debit
		// is 0, and the reverse otherwise. getRecord relies on this when it reads the amount back.
		if (bondsPatterns.isFieldDebit) {
			stat.bindDouble(9, 0);
			stat.bindDouble(10, amount);
		} else {
			stat.bindDouble(9, amount);
			stat.bindDouble(10, 0);
		}
		stat.bindDouble(11, vatValue);
		stat.bindDouble(12, vatRate);
		// A new row always starts not exported, with the all-zero ExportGUID and the current time
		// and user as modification stamp.
		stat.bindBool(13, false);
		stat.bindInt(14, Global.getDeviceSave());
		stat.bindGuid(15, "00000000-0000-0000-0000-000000000000");
		stat.bindGuid(16, editorGUID);
		stat.bindInt(17, f_SecurityID);
		stat.bindDateTime(18, Global.getDateTimeNow());
		stat.bindGuid(19, Global.userGUID);
		stat.executeInsert();

		Global.showMes(R.string.meg_added_successfully);

		// The new row becomes current unless the form is about to be cleared without a refresh.
		// clickPrintBond passes false, false, so it always picks up the new GUID here.
		if (!isClear || isRefresh) {
			currentGuid = guid;
			currentNumber = number;
		}

		// 0 is passed here where modifiedRow passes 1 for the same argument.
		addStateRow(number, guid, 0, amount, 0);
		startChangeCard();
		return true;
	}

	@Override
	public void afterAdd(final boolean isClear, final boolean isRefresh) {
		super.afterAdd(isClear, isRefresh);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// After an add, the form either clears for the next voucher or reloads the
					// saved one, depending on ArbDbSetting.isNewAfterAdd. If neither case applies,
					// the form is left as it is.
					if (isClear && ArbDbSetting.isNewAfterAdd) {
						clearRow();
					} else if (isRefresh && !ArbDbSetting.isNewAfterAdd) {
						getRecord(currentGuid);
						stateButton();
					}
				} catch (Exception e) {
					Global.addError("Acc820", e);
				}
			}
		});
	}

	@Override
	public boolean modifiedRow(boolean isClear, boolean isRefresh) throws Exception {
		if (!super.modifiedRow(isClear, isRefresh)) return false;
		
		String date = editDate.getDate();
		String notes = editNotes.getStr();
		String accGuid = editAccounts.getGUID();
		String accFaceGuid = editAccFace.getGUID();
		double amount = editAmount.getDouble();
		double vatValue = editVatValue.getDouble();
		double vatRate = editVatRate.getDouble();
		String numberRegester = editNumberRegester.getStr();
		
		if (accGuid.equals("00000000-0000-0000-0000-000000000000")) {
			ArbDbGlobal.showMes(R.string.meg_check_account);
			return false;
		}
		if (accFaceGuid.equals("00000000-0000-0000-0000-000000000000")) {
			ArbDbGlobal.showMes(R.string.meg_check_account);
			return false;
		}

		// The checks match addRow, except that the date is checked before the same-account test,
		// so a bad date is reported first.
		if (!checkDateSave(editDate.getDateNoTime()))
			return false;

		if (accFaceGuid.toUpperCase().equals(accGuid.toUpperCase())) {
			ArbDbGlobal.showMes(R.string.meg_check_account);
			return false;
		}

		if (amount == 0) {
			ArbDbGlobal.showMes(R.string.meg_check_amount);
			return false;
		}

		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
			// The stored row is checked rather than the form, so a voucher exported after it was
			// opened still cannot be modified.
			if (Global.con().getValueBool(tableName, "IsExport", "GUID = '" + currentGuid + "'", false)) {
				showMes(R.string.mes_can_not_modify_merged_invoice);
				Global.addMes("isCheckBeforeModified:IsExport=true");
				return false;
			}
		}

		if (!bondsPatterns.isShowEditor)
			editorGUID = Global.userGUID;
		
		String sql = "";
		sql += " update " + tableName + " set ";
		// Saving always resets IsExport to false and ExportGUID to the all-zero GUID, and the
		// voucher Number is never changed.
		sql += "  Date = ?, BondsPatternsGUID = ?, NumberRegester = ?, Notes = ? , AccountGUID = ?, ContraAccGUID = ?, Debit = ?, Credit = ?, VAT = ?, VATCelsius = ?, "
		+ "IsExport = ?, DeviceSave = ?, ExportGUID = ?, EditorGUID = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ? ";
		sql += " where GUID = ? ";
		ArbDbStatement stat = Global.con().compileStatement(sql);
		stat.bindDate(1, date);
		stat.bindGuid(2, bondPatternsGUID);
		stat.bindStr(3, numberRegester);
		stat.bindStr(4, notes);
		stat.bindGuid(5, accGuid);
		stat.bindGuid(6, accFaceGuid);

		if (bondsPatterns.isFieldDebit) {
			stat.bindDouble(7, 0);
			stat.bindDouble(8, amount);
		} else {
			stat.bindDouble(7, amount);
			stat.bindDouble(8, 0);
		}
		stat.bindDouble(9, vatValue);
		stat.bindDouble(10, vatRate);
		stat.bindBool(11, false);
		stat.bindInt(12, Global.getDeviceSave());
		stat.bindGuid(13, "00000000-0000-0000-0000-000000000000");
		stat.bindGuid(14, editorGUID);
		stat.bindInt(15, f_SecurityID);
		stat.bindDateTime(16, Global.getDateTimeNow());
		stat.bindGuid(17, Global.userGUID);
		// The row is found by currentGuid, the voucher last loaded or added, not by any value in
		// the form.
		stat.bindGuid(18, currentGuid);
		stat.executeUpdate();

		addStateRow(currentNumber, currentGuid, 1, amount, 0);

		Global.showMes(R.string.meg_update_successfully);
		return true;
	}

	@Override
	public void afterModified(final boolean isClear, final boolean isRefresh) {
		super.afterModified(isClear, isRefresh);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (isClear && ArbDbSetting.isNewAfterModified) {
						clearRow();
					}
				} catch (Exception e) {
					Global.addError("Acc821", e);
				}
			}
		});
	}
	
	public void clickPrint(View v) {
		clickPrintBond(v, false, Setting.isPrintPreview, false);
	}
	
	@Override
	public void printingLatin(View v) {
		super.printingLatin(v);
		clickPrintBond(v, true, Setting.isPrintPreview, false);
	}
	
	@Override
	public void previewBill(View v) {
		super.previewBill(v);
		clickPrintBond(v, false, true, false);
	}
	
	@Override
	public void previewLatin(View v) {
		super.previewLatin(v);
		clickPrintBond(v, true, true, false);
	}
	
	@Override
	public void previewA4(View v) {
		super.previewA4(v);
		clickPrintBond(v, false, true, true);
	}

	public void clickPrintBond(final View v, final boolean isLatinName, final boolean isPrintPreview, final boolean isPageA4) {
		try {
			showDialogWait(v, R.string.print_please_wait);
			// Saving and printing run off the UI thread behind a wait dialog. The dialog is closed
			// in finally on every path.
			new Thread() {
				@Override
				public void run() {
					String currentGuid = BondsPos.this.currentGuid;
					// Stays false if saving fails or throws before it completes
					boolean isSucc = false;
					try {
						ArbDbGlobal.isCheckConnect(BondsPos.this);
						ArbDbGlobal.con().transactionBegin();
						// Unless isPrintNotSave() returns true, the form is saved before printing,
						// inside one transaction. A save that returns false still commits the
						// empty transaction but prints nothing.
						if (!isPrintNotSave()) {
							if (addOrModified(false, false)) {
								isSucc = true;
								// The GUID is read again after saving, because addRow assigns a
								// new one to currentGuid when it adds a row.
								currentGuid = BondsPos.this.currentGuid;
							}
						} else {
							isSucc = true;
							currentGuid = BondsPos.this.currentGuid;
						}
						ArbDbGlobal.con().transactionSuccess();
					} catch (final Exception e) {
						Global.addError("Acc686", e);
						ArbDbGlobal.con().transactionRollback();
						ArbDbGlobal.isCheckConnect(BondsPos.this);
					} finally {
						if (isSucc) {
							// Printing happens only after a successful save or a
							// print-without-save, so a voucher that failed to save is never
							// printed.
							printBondPos(isLatinName, Global.userGUID, isPrintPreview, modelPrintBond, isPageA4);
							if (Setting.isNewAfterPrint)
								clearRowOnThread();
							else
								getRecord(currentGuid);
							
							startChangeCard();
							stateButton();
						}
						closeDialogWait(v);
					}
				}
			}.start();
		} catch (Exception e) {
			Global.addError("Acc899",e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 10) {
			try {
				if (resultCode == RESULT_OK) {
					String custGUID = intent.getStringExtra("SCAN_RESULT").trim();
					// Only a trimmed result of 36 characters, the length of a hyphenated GUID, is
					// used. Other scans are ignored without a message.
					if (custGUID.length() == 36) {
						Global.addMes("custGUID: " + custGUID);
						closeDialogCust(custGUID);
					}
				} else if (resultCode == RESULT_CANCELED) {
					showMes(Global.getLang(R.string.cancel_barcode));
				}
			} catch (Exception e) {
				Global.addError("Acc347", e);
			}
		}
	}

	public void closeDialogCust(String custGUID) {
		try {
			// Quotes in the scanned text are doubled so it stays a literal. If the lookup gives
			// the all-zero GUID, the face account is left unchanged.
			String accountGUID = Global.conSync().getValueGuid("Customers", "AccountGUID", "GUID = '" + custGUID.replace("'", "''") + "'");
			if (accountGUID.equals("00000000-0000-0000-0000-000000000000"))
				return;
			
			editAccFace.closeDialog();
			editAccFace.setGUID(accountGUID);
		} catch (Exception e) {
			Global.addError("Acc743", e);
		}
	}
	
	@Override
	public String getSqlAdapter(String filter) {
		String sql = "";
		super.getSqlAdapter(filter);
		try {
			String where = getwhereAdapter();
			String where1 = "";

			if (!filter.equals("")) {
				// Escape quotes so the search text stays a literal
				String filterSql = filter.replace("'", "''");
				where1 = " ((PosBonds.Notes LIKE '%" + filterSql + "%') ";

				// On MSSQL, Number is converted to varchar before being compared with the text.
				// Other engines compare it directly. Example: filter "12" matches notes containing
				// "12" or voucher number 12.
				if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
					where1 += " or (CONVERT(varchar, PosBonds.Number) = '" + filterSql + "') ";
				} else {
					where1 += " or (PosBonds.Number = '" + filterSql + "') ";
				}
				where1 += ") ";
			}

			sql = " select ";

			if (Global.getTypeCon() ==  ArbSQLClass.TypeSQL.MSSQL) {
				// The row cap is written as TOP on MSSQL and as LIMIT at the end for other
				// engines, so both use Setting.showMaxSearch.
				sql = " select  top " + Integer.toString(Setting.showMaxSearch);
			}
			// The columns are aliased to the shape the search list expects: Code is empty, Name
			// shows the number, Notes shows the account name, and Notes2 shows the voucher notes.
			sql = sql + " PosBonds.Number, PosBonds.GUID, '' as Code, PosBonds.Number as Name, PosBonds.Date as Date, ";
			sql = sql + " coalesce(Accounts." + Global.getFieldName() + ", '') as Notes, ";
			sql = sql + " PosBonds.Notes as Notes2 from PosBonds ";
			// The inner join leaves out any voucher whose AccountGUID has no matching Accounts
			// row.
			sql = sql + " inner join Accounts on Accounts.GUID = PosBonds.AccountGUID ";

			if (!where1.equals("")) {
				sql = sql + " where " + where1;
				if (!where.equals(""))
					sql = sql + " and " + where;
			} else if (!where.equals(""))
				sql = sql + " where " + where;

			sql = sql + " order by PosBonds.Date DESC, PosBonds.Number DESC";

			if (Global.getTypeCon() !=  ArbSQLClass.TypeSQL.MSSQL) {
				sql = sql + " LIMIT " + Integer.toString(Setting.showMaxSearch);
			}
		} catch (Exception e) {
			Global.addError("Acc259", e, sql);
		}
		return sql;
	}
	
	private boolean fullAccountVAT(String accountGuid) {
		try {
			// The left join keeps accounts that have no tax. Those come back with TaxPrice 0, and
			// the rate field is then left as it is.
			String sql = " select Accounts.GUID, Accounts." + Global.getFieldName() + " as Name "
					+ "  , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID "
					+ "  , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName "
					+ "  , Coalesce(Taxes.Price, 0) as TaxPrice "
					+ "  , Coalesce(Taxes.Type, 0) as TaxType "
					+ "  from Accounts "
					+ "  left join Taxes on Taxes.GUID = TaxGUID "
					+ "  where Accounts.GUID = '" + accountGuid + "'";

			ArbDbCursor cursor = null;
			try {
				cursor = Global.conSync().rawQuery(sql);
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					String taxGUID = cursor.getGuid("TaxGUID");
					String taxName = cursor.getStr("TaxName");
					double taxPrice = cursor.getDouble("TaxPrice");
					int taxType = cursor.getInt("TaxType");
					if (bondsPatterns.isCalVAT) {
						if (taxPrice != 0.0) {
							// Tax type 0 is stored as a negative rate. Example: a price of 15
							// becomes -15, which reloadTotal later reads as rate 15 with state 0.
							if (taxType == 0)
								editVatRate.setPrice(taxPrice * -1);
							else
								editVatRate.setPrice(taxPrice);
						}
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			Global.addError("Acc157", e);
		}
		return true;
	}
	
	//--إعادة حساب الفاتورة
	@Override
	public void reloadTotal() {
		// Clearing the flag keeps the setPrice below from firing the VAT value watcher, which
		// would wipe the rate. finally restores it even on error.
		isEditVat = false;
		try {
			double amount = editAmount.getDouble();
			double vatRate = editVatRate.getDouble();
			
			// A rate of zero or an empty rate skips the recompute, so a hand-typed VAT value is
			// kept.
			if (vatRate != 0) {
				int state = 0;
				// The sign of the rate only chooses state, which is 0 for negative and 1 for
				// positive. getTax1 always gets the positive rate and the positive amount.
				if (vatRate < 0) {
					vatRate = vatRate * -1;
				} else {
					state = 1;
				}

				double absAmount = amount;
				if (absAmount < 0)
					absAmount = -1 * absAmount;

				double newVat = 0;
				if (absAmount != 0 && vatRate != 0) {
					newVat = ArbDbGlobal.getTax1(absAmount, vatRate, state);
				}

				editVatValue.setPrice(newVat);
			}
			
			double taxValue = editVatValue.getDouble();
			// Only a positive VAT is added to the total. Example: amount 100 with VAT 15 shows
			// 115, while a VAT of 0 or -5 leaves the total at 100.
			if (taxValue > 0)
				amount = amount + taxValue;

			editCreditTotal.setPrice(amount);
			editVatTotal.setPrice(taxValue);
			if (bondsPatterns.isFieldDebit) {
				editCreditTotal.setTextColor(Color.BLUE);
				editDebitTotal.setTextColor(0xff069006);
			} else {
				editCreditTotal.setTextColor(Color.RED);
				editDebitTotal.setTextColor(Color.RED);
			}
		} catch (Exception e) {
			Global.addError("Acc570", e);
		} finally {
			isEditVat = true;
		}
	}	

	@Override
	public void deleteRow() throws Exception {
		// Final deletion goes to the base class. Otherwise the row is first marked as recycled and
		// deleteRow("") is then called.
		if (bondsPatterns.isDeleteFinal) {
			super.deleteRow();
		} else {
			if (deleteNotFinal(currentGuid))
				deleteRow("");
		}
	}
	
	@Override
	public boolean deleteNotFinal(String guid) throws Exception {
		// Only the recycle flag and the modification stamp change, so the row stays in the table
		// but is filtered out by whereField.
		String sql = " update " + tableName + " set "
				+ " IsRecycleBin = ?, "
				+ " ModifiedDate = ?, "
				+ " UserGUID = ? "
				+ " where GUID = ? ";
		ArbDbStatement stat = ArbDbGlobal.con().compileStatement(sql);
		stat.bindBool(1, true);
		stat.bindDateTime(2, Global.getDateTimeNow());
		stat.bindGuid(3, Global.userGUID);
		stat.bindGuid(4, guid);
		stat.executeUpdate();
		return true;
	}
}
