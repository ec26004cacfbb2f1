/*
 * Runs the card screen for customer and supplier records in the Customers table, on top of
 * ParentAccount. startSetting binds the views and listeners and sets which tables block deletion
 * and which fields are searched. setStartFields fixes the column order that addAndModifiedRowFiled
 * must bind in, while getRecordFiled fills the views from a cursor and clearRow resets them. Three
 * radio buttons choose a balance type (0, 1 or 2) that picks the default parent group and the
 * AccountGUID saved with the card, and it is read back from the linked Accounts row on load. Phone
 * and mobile are checked before add or modify, and after a delete the user may remove the linked
 * account on a background thread.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taldavik.acclib.AddyEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.PriceSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbLocation;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSyncOffline;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbInternet;

public class CardCustomers extends ParentAccount {

	/**
	 * Read only through isChecked; getTypeBalance maps customer to 1 and supplier to 2, and any
	 * other state, including none checked, to 0.
	 */
	private RadioButton radioCustomerSupplier, radioCustomer,
			radioSupplier;
	private CheckBox checkIsViewPos, checkIsWeb;
	private ArbDBEditText editPhone, editMobile, editAddress, editAddress2,
			editLatitude, editLongitude, editEmail, editTaxNumber,
			editPassword;
	private PriceSpinner spinnerDefPrice;
	private CostEdit editCost;
	private AddyEdit editAddy, editAddy2;
	/**
	 * Kept only in memory: loaded from the Fingerprint column, bound back unchanged on save and
	 * emptied by the fingerprint button; layoutFingerprint is shown after a load only when it is
	 * non-empty.
	 */
	private String fingerprint = "";
	private LinearLayout layoutFingerprint;

	@Override
	public void loadCreate() {
		setContentView(R.layout.card_customers);
		startSetting();
	}

	@Override
	public void startSetting() {
		try {
			titleText = Global.getLang(R.string.card_customers_supplier);
			tableName = "Customers";
			IsActiveCloseCard = true;
			isChangeCodeAdd = true;
			// The array size must match the addDeleteTable calls below, which fill indexes 0 to 3;
			// where a second argument is given it names the referencing column (CustGUID,
			// DefCustGUID).
			deleteTable = new ArbDbSearchActivity.DeleteTables[4];
			addDeleteTable(0, "Pos");
			addDeleteTable(1, "Bills", "CustGUID");
			addDeleteTable(2, "PosPatterns", "DefCustGUID");
			addDeleteTable(3, "OrdersWeb");
			searchField1 = "Phone";
			searchField2 = "Mobile";
			openPower("card_customers", true, false);

			isImageCard = true;

			radioCustomerSupplier = (RadioButton) findViewById(R.id.radioCustomerSupplier);
			radioCustomer = (RadioButton) findViewById(R.id.radioCustomer);
			radioSupplier = (RadioButton) findViewById(R.id.radioSupplier);

			editPassword = (ArbDBEditText) findViewById(R.id.editPassword);
			editPhone = (ArbDBEditText) findViewById(R.id.editPhone);
			editMobile = (ArbDBEditText) findViewById(R.id.editMobile);
			editAddress = (ArbDBEditText) findViewById(R.id.editAddress);
			editAddress2 = (ArbDBEditText) findViewById(R.id.editAddress2);
			editLatitude = (ArbDBEditText) findViewById(R.id.editLatitude);
			editLongitude = (ArbDBEditText) findViewById(R.id.editLongitude);
			editEmail = (ArbDBEditText) findViewById(R.id.editEmail);
			editTaxNumber = (ArbDBEditText) findViewById(R.id.editTaxNumber);
			checkIsViewPos = (CheckBox) findViewById(R.id.checkIsViewPos);
			checkIsWeb = (CheckBox) findViewById(R.id.checkIsWeb);
			// load event
			ImageView imageLocation = (ImageView) findViewById(R.id.imageLocation2);
			imageLocation.setOnClickListener(new location_click());
			ImageView imageWeb = (ImageView) findViewById(R.id.imageWeb);
			imageWeb.setOnClickListener(new web_click());
			// Each radio listener fires on both checking and unchecking, so changeTypeParent reads
			// the current selection itself rather than trusting isChecked.
			radioCustomerSupplier
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							changeTypeParent();
						}
					});
			radioCustomer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					changeTypeParent();
				}
			});
			radioSupplier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					changeTypeParent();
				}
			});
			// The web layout is always hidden here, yet checkIsWeb is still loaded and saved, and
			// clearRow sets it to true.
			findViewById(R.id.layoutIsWeb).setVisibility(View.GONE);
			if (!Setting.isPartPos())
				findViewById(R.id.layoutIsViewPos).setVisibility(View.GONE);
			spinnerDefPrice = (PriceSpinner) findViewById(R.id.spinnerDefPrice);
			spinnerDefPrice.execute(this, false);
			editCost = (CostEdit) findViewById(R.id.editCost);
			editCost.textViewID = (TextView) findViewById(R.id.textCost);
			editCost.execute(this);
			editAddy = (AddyEdit) findViewById(R.id.editAddy);
			if (Setting.isPrintBalanceCust) {
				editAddy.textViewID = (TextView) findViewById(R.id.textAddress);
			}
			editAddy.execute(this);

			editAddy2 = (AddyEdit) findViewById(R.id.editAddy2);
			if (Setting.isPrintBalanceCust) {
				editAddy2.textViewID = (TextView) findViewById(R.id.textAddress2);
			}
			editAddy2.execute(this);
			Button button = (Button) findViewById(R.id.buttontFingerprint);
			button.setOnClickListener(new fingerprint_clicker());
			layoutFingerprint = (LinearLayout) findViewById(R.id.layoutFingerprint);
			isEnableRefreshData = true;

			if (!Setting.isPrintBalanceCust) {
				editAddy.setVisibility(View.GONE);
				editAddy2.setVisibility(View.GONE);
			}
			if (Setting.isPartCost())
				findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
			if (!Setting.isShowCodeCust)
				findViewById(R.id.layoutCode).setVisibility(View.GONE);

			// Checking the customer radio here also fires its listener, so changeTypeParent runs
			// before super.startSetting.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
				radioCustomer.setChecked(true);

			// In Distribution or POS mode the account section is hidden whenever the user's
			// custAccGUID is not the all-zero GUID.
			if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
					&& !User.customize.custAccGUID
							.equals("00000000-0000-0000-0000-000000000000")) {
				findViewById(R.id.layoutPartAcc).setVisibility(View.GONE);
			}

		} catch (Exception e) {
			Global.addError("Acc175", e);
		}
		// Runs even if the setup above threw; that exception is only logged under Acc175.
		super.startSetting();
		// Assigned after super.startSetting returns, so this value is the one left in place;
		// either setting allows repeated names.
		isAllowNamesRepeat = Setting.isAllowCustNameRepeat || Setting.isAllowNamesRepeat;
	}

	// ===========================================
	// Events
	// ===========================================
	/**
	 * change parent edit
	 */
	private void changeTypeParent() {
		try {

			// Returns without change while editParent is null, which covers listener calls made
			// while startSetting is still running.
			if (editParent == null)
				return;
			editParent.setGUID(getParentDef());
			// The default for the selected type is applied first; the user's custAccGUID is used
			// only when it is not the all-zero GUID and the parent edit is clear after that.
			if (!User.customize.custAccGUID
					.equals("00000000-0000-0000-0000-000000000000") && editParent.isClear()) {
				editParent.setGUID(User.customize.custAccGUID);
			}

		} catch (Exception e) {
			Global.addError("Acc1069", e);
		}
	}

	// ===========================================
	// setStartFileds
	// ===========================================

	@Override
	public void setStartFields() {
		// Declares 17 columns, Password first and AccountGUID last; addAndModifiedRowFiled binds
		// in exactly this order, so adding or moving a field needs the same change there.
		addField("Password", ArbDbCardGeneral.TTypeField.String);
		addField("Phone", ArbDbCardGeneral.TTypeField.String);
		addField("Mobile", ArbDbCardGeneral.TTypeField.String);
		addField("Address", ArbDbCardGeneral.TTypeField.String);
		addField("Address2", ArbDbCardGeneral.TTypeField.String);
		addField("Latitude", ArbDbCardGeneral.TTypeField.String);
		addField("Longitude", ArbDbCardGeneral.TTypeField.String);
		addField("Fingerprint", ArbDbCardGeneral.TTypeField.String);
		addField("Email", ArbDbCardGeneral.TTypeField.String);
		addField("TaxNumber", ArbDbCardGeneral.TTypeField.String);
		addField("DefPrice", ArbDbCardGeneral.TTypeField.Int);
		addField("IsViewPos", ArbDbCardGeneral.TTypeField.Boolean);
		addField("IsWeb", ArbDbCardGeneral.TTypeField.Boolean);
		addField("CostGUID", ArbDbCardGeneral.TTypeField.Guid);
		addField("AddyGUID", ArbDbCardGeneral.TTypeField.Guid);
		addField("Addy2GUID", ArbDbCardGeneral.TTypeField.Guid);
		addField("AccountGUID", ArbDbCardGeneral.TTypeField.Guid);
	}

	// ===========================================
	// Clear card
	// ===========================================

	/**
	 * clear all components
	 */
	@Override
	public void clearRow(boolean isQTY) {
		// The base fields are cleared first, then the customer fields.
		super.clearRow(isQTY);
		try {
			// Only Distribution and POS reset the type to customer; other modes keep the current
			// radio selection for the next card.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution
					|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
				radioCustomerSupplier.setChecked(false);
				radioCustomer.setChecked(true);
				radioSupplier.setChecked(false);
			}
			editPassword.setText("");
			editPhone.setText("");
			editMobile.setText("");
			editAddress.setText("");
			editAddress2.setText("");
			editLatitude.setText("");
			editLongitude.setText("");
			editEmail.setText("");
			editTaxNumber.setText("");
			// Cost is reset to the user's default cost GUID, not emptied.
			editCost.setGUID(User.customize.costGUID);
			editAddy.clear();
			editAddy2.clear();
			fingerprint = "";
			// A new card defaults to shown in POS and on the web.
			checkIsViewPos.setChecked(true);
			checkIsWeb.setChecked(true);
			layoutFingerprint.setVisibility(View.GONE);

			spinnerDefPrice.setSelection(0);
		} catch (Exception e) {
			Global.addError("Acc176", e);
		}
	}

	// ===========================================
	// Access to the database
	// ===========================================

	/**
	 * get fields from recordset
	 */
	@Override
	public void getRecordFiled(ArbDbCursor recSet) {
		super.getRecordFiled(recSet);
		try {
			editPassword.setText(recSet.getStr("Password"));
			editPhone.setText(recSet.getStr("Phone"));
			editMobile.setText(recSet.getStr("Mobile"));
			editAddress.setText(recSet.getStr("Address"));
			editAddress2.setText(recSet.getStr("Address2"));
			editLatitude.setText(recSet.getStr("Latitude"));
			editLongitude.setText(recSet.getStr("Longitude"));
			fingerprint = recSet.getStr("Fingerprint");
			editEmail.setText(recSet.getStr("Email"));
			editTaxNumber.setText(recSet.getStr("TaxNumber"));
			spinnerDefPrice.setSelection(recSet.getInt("DefPrice"));
			checkIsViewPos.setChecked(recSet.getBool("IsViewPos"));
			checkIsWeb.setChecked(recSet.getBool("IsWeb"));
			editCost.setGUID(recSet.getGuid("CostGUID"));
			editAddy.setGUID(recSet.getGuid("AddyGUID"));
			editAddy2.setGUID(recSet.getGuid("Addy2GUID"));
			// When AccountGUID is the all-zero GUID, the radios keep whatever state they had
			// before this load.
			String accGUID = recSet.getGuid("AccountGUID");
			if (!accGUID.equals("00000000-0000-0000-0000-000000000000")) {
				// The balance type comes from the linked Accounts row; for example TypeBalance 2
				// checks only the supplier radio.
				int typeBalance = Global.conSync().getValueInt("Accounts", "TypeBalance", "GUID = '" + accGUID + "'", 0);
				radioCustomerSupplier.setChecked(typeBalance == 0);
				radioCustomer.setChecked(typeBalance == 1);
				radioSupplier.setChecked(typeBalance == 2);
			}

			// The fingerprint block appears only for a stored non-empty value.
			if (fingerprint.equals(""))
				layoutFingerprint.setVisibility(View.GONE);
			else
				layoutFingerprint.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Global.addError("Acc177", e);
		}
	}

	/**
	 * add and modified fields
	 */
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement insertStatement,
			int settingField) {
		// settingField arrives as the last index bound by the base class and is incremented before
		// each bind; if the base used 1 to 5, Password goes to 6, AccountGUID to 22, and 22 is
		// returned.
		settingField++;
		try {
			insertStatement.bindStr(settingField, editPassword.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editPhone.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editMobile.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editAddress.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editAddress2.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editLatitude.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editLongitude.getStr());
			settingField++;
			insertStatement.bindStr(settingField, fingerprint);
			settingField++;
			insertStatement.bindStr(settingField, editEmail.getStr());
			settingField++;
			insertStatement.bindStr(settingField, editTaxNumber.getStr());
			settingField++;
			insertStatement.bindInt(settingField, spinnerDefPrice.getIndex());
			settingField++;
			insertStatement.bindBool(settingField, checkIsViewPos.isChecked());
			settingField++;
			insertStatement.bindBool(settingField, checkIsWeb.isChecked());
			settingField++;
			insertStatement.bindGuid(settingField, editCost.getGUID());
			settingField++;
			insertStatement.bindGuid(settingField, editAddy.getGUID());
			settingField++;
			insertStatement.bindGuid(settingField, editAddy2.getGUID());
			settingField++;
			// The saved account is resolved from the current radio selection through
			// getAccountGuid.
			insertStatement.bindGuid(settingField,
					getAccountGuid(getTypeBalance()));
		} catch (Exception e) {
			Global.addError("Acc179", e);
		}
		return settingField;
	}

	// ===========================================
	// link to edit
	// ===========================================

	/**
	 * get CostGUID of the line
	 */
	@Override
	public String getCostGUID() {
		return editCost.getGUID();
	}

	// ===========================================
	// public functions
	// ===========================================

	/**
	 * refresh Data
	 */
	@Override
	public void refreshData() {
		try {
			// The offline sync dialog is shown for this table and Accounts only when sync at
			// startup is enabled.
			if (Setting.isSyncStartup())
				ArbDbSyncOffline.showSyncOffline2(this, tableName, "Accounts",
						historyGUID);
		} catch (Exception e) {
			Global.addError("Acc179", e);
		}
	}

	// ===========================================
	// private functions
	// ===========================================

	/**
	 * get type Balance
	 */
	public int getTypeBalance() {
		if (radioCustomer.isChecked())
			return 1;
		else if (radioSupplier.isChecked())
			return 2;
		return 0;
	}

	@Override
	public String getParentDef() {
		// Customer uses custAccGUID unless it is the all-zero GUID, then parentCustomerDef;
		// supplier uses parentSupplierDef; any other state uses parentCustomerSupplierDef.
		if (radioCustomer.isChecked()) {
			if (!User.customize.custAccGUID
					.equals("00000000-0000-0000-0000-000000000000"))
				return User.customize.custAccGUID;
			else
				return Setting.parentCustomerDef;
		} else if (radioSupplier.isChecked())
			return Setting.parentSupplierDef;
		else
			return Setting.parentCustomerSupplierDef;
	}

	@Override
	public void setParentDef(String group) {
		// An all-zero group is ignored and no setting changes.
		if (group.equals("00000000-0000-0000-0000-000000000000"))
			return;
		// The group is saved under the selected type: customer-supplier is stored with setGUID,
		// customer with setStr, and the else branch, which also covers no radio checked, writes
		// the supplier setting.
		if (radioCustomerSupplier.isChecked()) {
			Setting.parentCustomerSupplierDef = group;
			Setting.setGUID("parentCustomerSupplierDef",
					Setting.parentCustomerSupplierDef);
		} else if (radioCustomer.isChecked()) {
			Setting.parentCustomerDef = group;
			Setting.setStr("parentCustomerDef", Setting.parentCustomerDef);
		} else {
			Setting.parentSupplierDef = group;
			Setting.setStr("parentSupplierDef", Setting.parentSupplierDef);
		}
	}

	// ===========================================
	// Control card
	// ===========================================

	@Override
	public void deforeSave() {
		super.deforeSave();
		try {
			// Empty address fields take the text of the matching AddyEdit, so the chosen area is
			// saved as the address.
			if (editAddress.getStr().equals("") && !editAddy.isClear())
				editAddress.setText(editAddy.getStr());
			if (editAddress2.getStr().equals("") && !editAddy2.isClear())
				editAddress2.setText(editAddy2.getStr());

			String phone = editPhone.getStr().trim();
			String mobile = editMobile.getStr().trim();
			// An empty mobile takes the phone; for example phone "0551" with an empty mobile saves
			// "0551" in both.
			if (!phone.equals("")) {
				if (mobile.equals(""))
					editMobile.setText(phone);
			}
		} catch (Exception e) {
			Global.addError("Acc742", e);
		}
	}

	/**
	 * True continue, False exit
	 */
	@Override
	public boolean isCheckBeforeAdd() {
		try {
			// The same mobile fallback is repeated here on a local copy without touching the view,
			// so validation sees the mobile that deforeSave stores.
			String phone = editPhone.getStr().trim();
			String mobile = editMobile.getStr().trim();
			if (!phone.equals("")) {
				if (mobile.equals(""))
					mobile = phone;
			}
			// Checks run in order: phone repeat, mobile repeat, phone length, mobile length. The
			// first failure shows its message and stops. A phoneLengthDef of 0 skips the length
			// checks and empty values are skipped; with phoneLengthDef 10, a phone "12345" fails.
			if (!Setting.isAllowPhoneRepeat && !phone.equals("")
					&& !Global.checkField(tableName, "Phone", phone, whereField)) {
				Global.showMes(R.string.repeater_phone);
				return false;
			} else if (!Setting.isAllowPhoneRepeat && !mobile.equals("")
					&& !Global.checkField(tableName, "Mobile", mobile, whereField)) {
				Global.showMes(R.string.repeater_mobile);
				return false;
			} else if (Setting.phoneLengthDef != 0 && phone.length() != 0
					&& phone.length() != Setting.phoneLengthDef) {
				Global.showMes(R.string.meg_check_phone);
				return false;
			} else if (Setting.phoneLengthDef != 0 && mobile.length() != 0
					&& mobile.length() != Setting.phoneLengthDef) {
				Global.showMes(R.string.meg_check_mobile);
				return false;
			}

		} catch (Exception e) {
			// An exception is logged and the decision falls to the base class.
			Global.addError("Acc827", e);
		}
		return super.isCheckBeforeAdd();
	}

	/**
	 * True continue, False exit
	 */
	@Override
	public boolean isCheckBeforeModified() {
		try {
			String phone = editPhone.getStr().trim();
			String mobile = editMobile.getStr().trim();
			if (!phone.equals("")) {
				if (mobile.equals(""))
					mobile = phone;
			}
			// Same checks as on add, but checkField also receives currentGuid for the record being
			// edited.
			if (!Setting.isAllowPhoneRepeat && !phone.equals("")
					&& !Global.checkField(tableName, "Phone", phone, currentGuid,
							whereField)) {
				Global.showMes(R.string.repeater_phone);
				return false;
			} else if (!Setting.isAllowPhoneRepeat && !mobile.equals("")
					&& !Global.checkField(tableName, "Mobile", mobile,
							currentGuid, whereField)) {
				Global.showMes(R.string.repeater_mobile);
				return false;
			} else if (Setting.phoneLengthDef != 0 && phone.length() != 0
					&& phone.length() != Setting.phoneLengthDef) {
				Global.showMes(R.string.meg_check_phone);
				return false;
			} else if (Setting.phoneLengthDef != 0 && mobile.length() != 0
					&& mobile.length() != Setting.phoneLengthDef) {
				Global.showMes(R.string.meg_check_mobile);
				return false;
			}
		} catch (Exception e) {
			Global.addError("Acc761", e);
		}
		return super.isCheckBeforeModified();
	}

	// ===========================================
	// Events 2
	// ===========================================

	// Location
	private class location_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				ArbDbLocation location = new ArbDbLocation();
				ArbClass.ArbTLocation loc = location.getLocation(CardCustomers.this);
				// Latitude and longitude are filled only when a location is returned, written with
				// Double.toString.
				if (loc != null) {
					editLatitude.setText(Double.toString(loc.lat));
					editLongitude.setText(Double.toString(loc.lon));
				}
			} catch (Exception e) {
				Global.addError("Acc985", e);
			}
		}
	}

	// Web
	private class web_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The map query is built from the current field text, even when the fields are empty.
			String loc = "http://maps.google.com/maps?q=loc:"
					+ editLatitude.getStr() + "," + editLongitude.getStr();

			ArbInternet.openURL(CardCustomers.this, loc);

		}
	}

	// fingerprint
	private class fingerprint_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clears only the in-memory value; the column changes only when the card is saved.
			fingerprint = "";
			layoutFingerprint.setVisibility(View.GONE);
		}
	}

	@Override
	public void loadExtrasName(String extras) {
		try {
			// Text that converts to 0 goes to the name; anything else fills phone and mobile. For
			// example "Ali" sets the name, "0551" sets both numbers, and "0" sets the name.
			if (ArbConvert.StrToDouble(extras) == 0)
				editName.setText(extras);
			else {
				editPhone.setText(extras);
				editMobile.setText(extras);
			}

		} catch (Exception e) {
			Global.addError("Acc746", e);
		}
	}

	@Override
	public void afterDeleteRow() throws Exception {
		super.afterDeleteRow();
		// Read into a final local before the dialog, so the OK callback deletes the account the
		// card had at deletion time.
		final String accountGUID = editAccount.getGUID();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getLang(com.dalvevex.arbdatabase.R.string.meg_do_want_delete_linked_account));

		// set positive button: Yes message
		builder.setCancelable(false);
		builder.setPositiveButton(getLang(com.dalvevex.arbdatabase.R.string.acc_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteAccount(accountGUID);

					}
				});
		// set negative button: No message
		builder.setNegativeButton(getLang(com.dalvevex.arbdatabase.R.string.acc_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = builder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * The delete runs on a new thread. It checks EntryBondsItems and Bonds by AccountGUID and
	 * Bills by CustAccGUID, and returns with no message at the first count above zero, so the
	 * account remains. Only when all three counts are zero is the Accounts row deleted, and errors
	 * are logged under Acc746.
	 */
	public void deleteAccount(final String accountGUID) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// the account is kept while any entry, bond or bill still uses it
					int count = 0;
					count = Global.con().getCount("EntryBondsItems", "AccountGUID = '" + accountGUID + "'");
					if (count > 0)
						return;
					count = Global.con().getCount("Bonds", "AccountGUID = '" + accountGUID + "'");
					if (count > 0)
						return;
					count = Global.con().getCount("Bills", "CustAccGUID = '" + accountGUID + "'");
					if (count > 0)
						return;
					Global.con().execute(
							" delete from Accounts where GUID = '" + accountGUID + "'");

				} catch (Exception e1) {
					Global.addError("Acc746", e1);
				}
			}

		};
		thread.start();
	}

}
