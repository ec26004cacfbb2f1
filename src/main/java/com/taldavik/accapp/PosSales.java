/*
 * Drives a point-of-sale sales screen built on the POS base activity, covering one bill's
 * customer, payment type, totals, saving, holding and printing. onCreate and startSetting set up
 * the views, the click handlers and the column visibility from posPatterns and the user's
 * permissions, and clearRow resets the screen to a fresh bill with default values. A calculator
 * keypad builds a number in editNumber, and getNumberCal consumes that number into the discount,
 * extra, tax and payment fields. Saving flows through addRow or modifiedRow into saveBill, which
 * stores the current stateBill, indexPayType and currectCustomersGUID. Printing and
 * save-with-order run on worker threads inside a database transaction and then reload the bill
 * through getRecord, which updates the views on the UI thread.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.CustomersAdapter;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchTable;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

//********************************************************************
public class PosSales extends POS {
	/**
	 * Bill state passed to saveBill: the save paths set 0, clickHoldBill sets 1, and clickPrintPos
	 * sets 2 when posPatterns.isCloseAfterPrint is on. The outstanding-bills search lists only
	 * rows whose StateBill is 1.
	 */
	private int stateBill = 0;
	/**
	 * Index into Const.itemsPayment, written only through setPayType. The pay-type dialog buttons
	 * supply 0, 1 or 2.
	 */
	private int indexPayType = 0;
	/**
	 * Calculator entry field: addNumber and the keypad handlers edit its text, getNumberCal reads
	 * and then empties it, and getCodeCal and getNumberCul read it without clearing.
	 */
	public ArbDBEditText editNumber;
	private TextView textNumberBill;
	private TextView textCustomers;
	private TextView textPayType;
	/**
	 * Customer stored with the bill and passed to the reference-number button. It is replaced only
	 * when setCustomers finds a matching customer row, so a failed lookup keeps the previous
	 * customer.
	 */
	private String currectCustomersGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Kept in a field so that paytype_clicker can dismiss the same dialog that showPayType opened.
	 */
	private ArbDbDialog dialogPayType;

	//----------------------------------------------------------------
	private boolean isOrientationScreen = false;
	//----------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run before setContentView and the findViewById calls below.
		super.onCreate(savedInstanceState);
		//-------------
		setContentView(R.layout.pos_sales);
		//-------------
		try {
			//------------
			if (this.getOrientation() == ArbDbStyleActivity.OrientationScreen.PORTRAIT) {
				// Portrait mode sets isOrientationScreen, which later hides the calculator and
				// makes the customer, pay-type and bill-number labels show bare values without
				// their captions.
				isOrientationScreen = true;
				
			}
			// Settings are reloaded before the print model is looked up with posPatternsGUID. The
			// model is kept in modelPrintBill for the printPOS call in clickPrintPos.
			reloadSettingPos();
			modelPrintBill = Setting.getModelPrint(posPatternsGUID, 0);
			//-----
			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main);
			this.setChangeLayout(this, R.id.layout_main);
			//-----
			this.startChangeCard();
			//----------
			this.startSettingBarcode();
			//-------
			if (isOrientationScreen) {
				// In portrait the keypad panel and the barcode text are removed to save room.
				// Numbers then have to come from elsewhere, because getNumberCal reads only
				// editNumber.
				this.findViewById(R.id.layoutPosCalc).setVisibility(View.GONE);
				
				this.findViewById(R.id.textBarcodeMain).setVisibility(
						View.GONE);

			}

			//-----
			this.reloadTitle();
			//-----

			if ((TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account
					&& TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS)
					|| !Setting.isShowOpenDrawer) {
				// The cash-drawer button stays visible only in Account or POS mode and only when
				// Setting.isShowOpenDrawer is on. Any other mode, or the setting off, hides it.
				this.findViewById(R.id.layoutOpenStairs)
						.setVisibility(View.GONE);
			}

			//-----

			if (!ArbDbUser.isView("hold_bill")) {
				// Without the hold_bill view permission, both the hold button and the
				// outstanding-bills list are hidden, so from this screen neither entry is
				// available to put or find a bill in StateBill 1.
				this.findViewById(R.id.layoutOutstandingBills).setVisibility(
						View.GONE);
				this.findViewById(R.id.layoutHoldBill).setVisibility(
						View.GONE);

			}
		} catch (Exception ex) {
			// Errors are logged under a fixed code and not rethrown, so loadFontTotal and the
			// barcode focus below still run after a partial setup.
			Global.addError("Acc277", ex);
		}
		//------------
		loadFontTotal();
		//-----------
		this.setFocusBarcodeStart();

	}

	// ----------------------------------------------------------------
	@Override
	public void setStateButton(boolean isEnabled) {
		// Adds the hold and delete buttons to the base enabling. The hold and delete buttons
		// therefore follow the same enabled state as the base buttons.
		super.setStateButton(isEnabled);
		//------
		this.findViewById(R.id.butHoldBill).setEnabled(isEnabled);
		this.findViewById(R.id.butDeleteBill).setEnabled(isEnabled);

	}

	// ----------------------------------------------------------------
	@Override
	public void startSetting() {
		// Assigns the base-class fields such as detailsBoxID, the key fields and tableName before
		// super.startSetting runs near the end. The base setup can therefore see them, and later
		// code such as getRecord relies on tableName being "Pos".
		try {
			//------------
			isEditRow = false;
			// ------------
			detailsBoxID = R.layout.box_details_sales;
			isSearchButton = true;
			// ------------
			codeField = "Number";
			nameField = "Date";
			latinNameField = "Date";
			tableName = "Pos";
			//------------
			openPower(posPatternsGUID, true, false);
			//---------
			// -------------
			editNumber = (ArbDBEditText) this.findViewById(R.id.editNumberCal);
			//-----------
			this.reloadStartInputTotal();
			//-----------------
			editTotal.setReadOnly();
			// The totals fields are read-only, so their values change only through the click
			// handlers below, which take the calculator value, or through clearRow and getRecord.
			editNet.setReadOnly();
			editDiscount.setReadOnly();
			editExtra.setReadOnly();
			editTax.setReadOnly();
			editFirstPaymentCash.setReadOnly();
			editFirstPaymentBank.setReadOnly();
			//---------
			editDiscount.setOnClickListener(new discount_total_click());
			editExtra.setOnClickListener(new extra_total_click());
			editTax.setOnClickListener(new tax_total_click());
			editFirstPaymentCash.setOnClickListener(new payment_cash_total_click());
			editFirstPaymentBank.setOnClickListener(new payment_bank_total_click());
			//-----------------------
			editDiscTable.addTextChangedListener(editorChangeDiscTable);
			editExtraTable.addTextChangedListener(editorChangeExtraTable);
			//-----------------
			editEditor = (UsersEdit) findViewById(R.id.editEditor);
			editEditor.execute(this);
			//-----------------
			editNumberRegester = (ArbDbEditButton) this
					.findViewById(R.id.editNumberRegester);
			editNumberRegester.setHint(this.getLang(R.string.reference_number));
			// The reference-number button passes both the typed reference and the currently chosen
			// customer, so the customer has to be set first for a customer-specific lookup.
			editNumberRegester.setOnClickButton(new ArbDbEditButton
					.OnClickButton() {
				@Override
				public void onClickButton() {
					// -----
					clickNumberRegester(editNumberRegester.getStr(),
							currectCustomersGUID);
				}
			});

			this.findViewById(R.id.layoutPrintOrders).setVisibility(View.GONE);

			//-----------
			textPayType = (TextView) this.findViewById(R.id.textPayType);
			// Tapping the pay-type label opens the pay-type dialog, and showPayType does nothing
			// when posPatterns.isShowPayType is off.
			textPayType.setOnClickListener(new paytype_click());

			//----
			textNumberBill = (TextView) this.findViewById(R.id.textNumberBill);
			//---------
			textCustomers = (TextView) this.findViewById(R.id.textCustomers);
			textCustomers.setOnClickListener(new customers_click());

			//------
			if (User.isView("card_customers")) {
				// The long-press to open the customer card is attached only when the user may view
				// card_customers. A plain tap always opens the customer search.
				textCustomers.setOnLongClickListener(new add_customers_click());
			}
			//----------
			ArbDbButton butPrint = (ArbDbButton) this
					.findViewById(R.id.butPrint);
			butPrint.setImage(this, R.drawable.but_print);
			butPrint.setOnClickListener(new print_clicker());
			butPrint.setOnLongClickListener(new print_latin_clicker());
			//----------
			ArbDbButton butSave = (ArbDbButton) this.findViewById(R.id.butSave);
			butSave.setImage(this, R.drawable.but_save);
			butSave.setOnClickListener(new save_clicker());
			// A long-press on save runs save_order_clicker, which saves the bill and marks its
			// unprinted item rows. A normal tap only saves.
			butSave.setOnLongClickListener(new save_order_clicker());
			//------
			this.setPayType(0);
			//-------
			if (!posPatterns.isFieldUnity) {
				// Each detail column layout below is hidden when its posPatterns flag is off.
				// Delete uses the user's delete power instead of a flag.
				this.findViewById(R.id.layoutUnityAdapter).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldBarcode) {
				this.findViewById(R.id.layoutBarcodeAdapter).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldNotes) {
				this.findViewById(R.id.layoutNotesAdapter).setVisibility(
						View.GONE);
			}
			if (PowerDelete() == ArbDbClass.TypeFieldUser.Block) {
				this.findViewById(R.id.layoutDeleteBill).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldVAT) {
				this.findViewById(R.id.layoutVATAdapter).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldVATCelsius) {
				this.findViewById(R.id.layoutVATCelsiusAdapter).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldDisc) {
				this.findViewById(R.id.layoutDiscAdapter).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldDiscCelsius) {
				this.findViewById(R.id.layoutDiscCelsiusAdapter)
						.setVisibility(View.GONE);
			}
			if (!posPatterns.isFieldExtra) {
				this.findViewById(R.id.layoutExtraAdapter).setVisibility(
						View.GONE);
			}
			if (!posPatterns.isFieldExtraCelsius) {
				this.findViewById(R.id.layoutExtraCelsiusAdapter)
						.setVisibility(View.GONE);
			}
			if (!posPatterns.isFieldBonusQty) {
				this.findViewById(R.id.layoutBonusQtyAdapter).setVisibility(
						View.GONE);
			}
			//-------
			if (posPatterns.isShowEditor && TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account) {
				// The editor field is shown only when the pattern asks for it and the app runs in
				// Account mode. The reference number instead needs isShowNumberRegester and
				// Global.isApplication1().
				this.findViewById(R.id.layoutEditor).setVisibility(View.VISIBLE);
			}
			if (posPatterns.isShowNumberRegester && Global.isApplication1()) {
				this.findViewById(R.id.layoutNumberRegester).setVisibility(
						View.VISIBLE);
			}
			//------
			super.startSetting();
			//------
			this.reloadSettingInputTotal();
			//-------------
			reloadDetails(true);
			// ----------------------------
			getRowGuid();
			//------------
			startChangeCard();
			//----------
			startCustomerScreen();
			//--------
			ImageView imageMenu = (ImageView) this
					.findViewById(R.id.imageMenu);
			imageMenu.setImageResource(R.drawable.arb_db_menu);
			imageMenu.setOnClickListener(new menu_click());
			//----------
			if (this.PowerModified() == ArbDbClass.TypeFieldUser.Block) {
				this.findViewById(R.id.layoutSave).setVisibility(View.GONE);
			}

		} catch (Exception ex) {
			Global.addError("Acc278", ex);
		}
	}

	// ----------------------------------------------------------------
	@Override
	public String getDateBill() {

		// Always returns today's date, so a bill's date comes from the clock and not from any
		// stored value.
		return Global.getDateNow();
	}

	// ----------------------------------------------------------------
	public void clearRow() {
		// amountPaid is reset first, and isHoldTotal stays set for the whole reset and is cleared
		// in finally. It therefore never remains set even if a step throws, and reloadTotal near
		// the end runs while the flag is still set.
		amountPaid = 0;
		//---------------
		isHoldTotal = true;
		//------
		super.clearRow();
		//------
		try {

			//----------
			indexDetails = -1;
			//-----------
			this.isRateDisc = posPatterns.isRateDiscSetting;
			this.isRateTax = posPatterns.isRateTaxSetting;
			this.isRateDiscTable = posPatterns.isRateDiscSetting;
			this.isRateExtraTable = posPatterns.isRateExtraSetting;
			//-----------
			setCustomers(posPatterns.defCustGUID);
			setPayType(posPatterns.defPayType);
			editDiscount.setText("");
			editDiscTable.setText("");
			editExtraTable.setText("");
			editExtra.setText("");
			editTax.setText("");
			editTotal.setText("");
			editNet.setText("");
			editFirstPaymentCash.setText("");
			editFirstPaymentBank.setText("");

			//----
			if (posPatterns.taxDefSetting != 0) {
				editTax.setText(ArbDbFormat.price(posPatterns.taxDefSetting));
				editTax.setKeyListener(null);
				butTax.setEnabled(false);
			}
			if (posPatterns.discDefSetting != 0) {
				// A nonzero default discount goes to the table-level field when isShowDiscTable is
				// on and to the bill-level field otherwise. Only the chosen field and its button
				// are locked.
				if (posPatterns.isShowDiscTable) {
					editDiscTable.setText(ArbDbFormat
							.price(posPatterns.discDefSetting));
					editDiscTable.setKeyListener(null);
					butDiscTable.setEnabled(false);
				} else {
					editDiscount.setText(ArbDbFormat
							.price(posPatterns.discDefSetting));
					editDiscount.setKeyListener(null);
					butDiscount.setEnabled(false);
				}

			}
			// A nonzero default extra follows the same table-or-bill choice as the discount. On
			// the bill-level path only the key listener is removed.
			if (posPatterns.extraDefSetting != 0) {
				if (posPatterns.isShowExtraTable) {
					editExtraTable.setText(ArbDbFormat
							.price(posPatterns.extraDefSetting));
					editExtraTable.setKeyListener(null);
					butExtraTable.setEnabled(false);
				} else {
					editExtra.setText(ArbDbFormat
							.price(posPatterns.extraDefSetting));
					editExtra.setKeyListener(null);
				}

			}

			//-----------
			ArbDbClass.InfoBillPos infoBill = getInfoBill(Global.getDateNow(), true, true);
			this.setBill(infoBill.number, infoBill.numberDay);

			//------------
			this.reloadDetails(true);
			//---------
			reloadTotal();
			//------
			startChangeCard();

		} catch (Exception ex) {
			// Errors are logged and the finally block still releases isHoldTotal.
			Global.addError("Acc279", ex);
		}finally{
			//---------------
			isHoldTotal = false;
		}
	}

	// ----------------------------------------------------------------
	@Override
	public double getNumberCal() {

		// Reads the typed text and clears the field before parsing, so each tap on a total
		// consumes the entry once. For example, "12.5" returns 12.5 and leaves the field empty,
		// while an exception is logged and gives 0.
		try {
			String str = editNumber.getStr();
			editNumber.setText("");
			return ArbConvert.StrToDouble(str);
		} catch (Exception ex) {
			Global.addError("Acc280", ex);
			return 0;
		}
	}

	// ----------------------------------------------------------------
	@Override
	public String getCodeCal() {

		try {
			// Unlike getNumberCal, this reads without clearing and trims surrounding spaces, so "
			// A12 " yields "A12" and the entry stays on screen.
			return editNumber.getStr().trim();
		} catch (Exception ex) {
			Global.addError("Acc280", ex);
			return "";
		}
	}

	// ----------------------------------------------------------------
	public void setCustomers(String guid) {
		// Loads the customer's GUID, code and display name, choosing the name column through
		// Global.getFieldName and aliasing it as Name. It then updates the label,
		// currectCustomersGUID and the pay type in one step.
		try {
			//-------------------------------------------
			ArbDbCursor cur = null;
			StringBuilder query = new StringBuilder();
			query.append(" select");
			query.append(" GUID, Code, ");
			query.append(Global.getFieldName());
			query.append(" as Name ");
			query.append(" from Customers as cust ");
			query.append(" where GUID = '" + guid + "' ");
			// --------------

			try {
				cur = Global.conSync().rawQuery(query.toString());
				cur.moveToFirst();
				// An empty result leaves the current customer, its label and the pay type
				// untouched, so an unknown GUID changes nothing.
				if (!cur.isAfterLast()) {
					this.currectCustomersGUID = cur.getGuid("GUID");
					String customersName = cur.getStr("Name");
					// ---------
					if (isOrientationScreen) {
						textCustomers.setText(customersName);
					} else {
						if (Setting.isShowCode) {
							customersName = cur.getStr("Code") + "- " + customersName;
						}
						textCustomers.setText(customersName);
					}
					// Choosing any found customer resets the pay type to posPatterns.defPayCust,
					// which overrides a choice made earlier in the dialog.
					this.setPayType(posPatterns.defPayCust);
				}
			} finally {
				// The cursor is closed in finally, so it is released even when reading a column
				// fails.
				if (cur != null) {
					cur.close();
					cur = null;
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc282", ex);
		}
	}

	// ----------------------------------------------------------------
	public void setPayType(int index) {
		try {
			// The index is stored before the label is built. An index outside Const.itemsPayment
			// throws on the array access and is logged, but indexPayType keeps the new value.
			this.indexPayType = index;
			//---------------
			if (isOrientationScreen) {
				textPayType.setText(this.getLang(Const.itemsPayment[index]));
			} else {
				textPayType.setText(this.getLang(R.string.payment) + ": "
						+ this.getLang(Const.itemsPayment[index]));
			}
		} catch (Exception ex) {
			Global.addError("Acc282", ex);
		}
	}
	// ----------------------------------------------------------------
	public void setBill(int number, int numberDay) {
		try {
			// Setting.isShowBillNumber chooses between the running bill number and the daily
			// number. With number 1520 and numberDay 7 in landscape, the label shows the bill
			// caption followed by ": 1520", or the daily caption followed by ": 7".
			if (Setting.isShowBillNumber) {
				// ------
				if (isOrientationScreen) {
					textNumberBill.setText(Integer.toString(number));
				} else {
					textNumberBill.setText(this.getLang(R.string.bill)
							+ ": " + Integer.toString(number));
				}
			} else {
				if (isOrientationScreen) {
					textNumberBill.setText(Integer.toString(numberDay));
				} else {
					textNumberBill.setText(this.getLang(R.string.no_daily)
							+ ": " + Integer.toString(numberDay));
				}
			}
		} catch (Exception ex) {
			Global.addError("Acc291", ex);
		}
	}

	// ****************************************************************
	// ----------------------------------------------------------------
	public void addNumber(String addStr) {
		// A minus key toggles a leading sign, so "12" becomes "-12" and then "12" again. Any other
		// key is appended, and a lone "0" is dropped first, so "0" plus "5" gives "5". A lone "."
		// becomes "0.".
		try {
			String str = null;
			String strNumber = editNumber.getStr();
			// -----
			if (addStr.equals("-")) {
				// Only a minus at position 0 counts as the sign, and it is removed by taking the
				// text from index 1.
				if (strNumber.indexOf("-") == 0) {
					str = strNumber.substring(1, strNumber.length());
				} else {
					str = "-" + strNumber;
				}
			} else {
				if (strNumber.equals("0")) {
					strNumber = "";
				}
				str = strNumber + addStr;
				if (str.equals("00")) {
					str = "0";
				}
				// -----
				if (str.equals(".")) {
					str = "0.";
				}
			}
			editNumber.setText(str);
		} catch (Exception ex) {
			Global.addError("Acc292", ex);
		}
	}

	// ----------------------------------------------------------------
	public void clickNumber1(View v) {
		addNumber("1");
	}

	// ----------------------------------------------------------------
	public void clickNumber2(View v) {
		addNumber("2");
	}

	// ----------------------------------------------------------------
	public void clickNumber3(View v) {
		addNumber("3");
	}

	// ----------------------------------------------------------------
	public void clickNumber4(View v) {
		addNumber("4");
	}

	// ----------------------------------------------------------------
	public void clickNumber5(View v) {
		addNumber("5");
	}

	// ----------------------------------------------------------------
	public void clickNumber6(View v) {
		addNumber("6");
	}

	// ----------------------------------------------------------------
	public void clickNumber7(View v) {
		addNumber("7");
	}

	// ----------------------------------------------------------------
	public void clickNumber8(View v) {
		addNumber("8");
	}

	// ----------------------------------------------------------------
	public void clickNumber9(View v) {
		addNumber("9");
	}

	// ----------------------------------------------------------------
	public void clickNumber0(View v) {
		addNumber("0");
	}

	// ----------------------------------------------------------------
	public void clickComma(View v) {
		// -----
		String str = editNumber.getStr();
		// Refuses a second decimal point, so "12" becomes "12." while "12.5" stays as it is.
		if (str.indexOf(".") >= 0)
			return;

		addNumber(".");
	}

	// ----------------------------------------------------------------
	public void clickMinus(View v) {
		addNumber("-");
	}

	// ----------------------------------------------------------------
	public void clickClear(View v) {
		editNumber.setText("");
	}

	// ----------------------------------------------------------------
	public void clickDeleteBill(View v) {
		clickDeleteBill();
	}

	// ----------------------------------------------------------------
	public void clickDeleteNum(View v) {
		try {
			String str = editNumber.getStr();
			// Backspace drops the last character, so "127" becomes "12" and "7" becomes empty.
			// Empty text is written back unchanged.
			if (str.length() == 1) {
				str = "";
			} else if (str.length() > 1) {
				str = str.substring(0, str.length() - 1);
			}
			editNumber.setText(str);
		} catch (Exception ex) {
			Global.addError("Acc293", ex);
		}

	}

	// ----------------------------------------------------------------
	public void clickScreenClear(View v) {
		// Clearing the screen starts a fresh bill through clearRow, with defaults and a new
		// number.
		this.clearRow();
	}

	// ----------------------------------------------------------------
	public void clickSearch(View v) {
		// Opens the material search limited by the pattern's first price field, the main store and
		// the default group. The chosen material GUID is added to the bill through addMaterial.
		new SearchMaterials(this, posPatterns.priceField0,
				this.getStoreGuidMain(), posPatterns.defGroupGUID)
				.setOnSetGuid(new SearchMaterials.OnSetGuid() {
					@Override
					public void onSetGuid(String guid) {
						// -----
						addMaterial(guid);
					}
				});

	}

	// ----------------------------------------------------------------
	public String getwhereAdapter() {
		//----------
		super.getwhereAdapter();
		//--------
		if (isShowHoldBill) {
			// -----------------------------------
			String wh = " (PosPatternsGUID = '"
					+ posPatternsGUID + "') and (IsExport = 0) ";
			//---------------
			wh = wh + " and (StateBill = " + Integer.toString(1) + ") ";
			//------
			wh = wh + " and (Pos.UserGUID = '"
					+ Global.userGUID + "') ";

			// The hold-bill filter limits rows to this pattern, to bills not exported, to
			// StateBill 1 and to the signed-in user. super.getwhereAdapter is still called, but
			// its return value is ignored.
			return wh;
		} else {
			// When outstanding bills are not requested, the inherited whereField filter is used
			// unchanged.
			return whereField;
		}

	}

	/**
	 * Set by clickBill or clickOutstandingBills just before dialogSearch, and read by
	 * getwhereAdapter when the search builds its filter.
	 */
	private boolean isShowHoldBill = false;

	// ----------------------------------------------------------------
	public void clickBill(View v) {
		// Regular bill search: getwhereAdapter returns the inherited filter.
		isShowHoldBill = false;
		dialogSearch("");
	}
	// ----------------------------------------------------------------
	public void clickOutstandingBills(View v) {
		// Outstanding bill search: getwhereAdapter restricts the list to this user's held bills.
		isShowHoldBill = true;
		dialogSearch("");
	}
	// ----------------------------------------------------------------
	// click on hold bill button
	public void clickHoldBill(View v) {
		// stateBill must be set before the base save runs, because saveBill reads it. Any bill
		// saved this way is therefore stored with state 1.
		stateBill = 1;
		//------
		super.clickSave(v);
	}
	// ----------------------------------------------------------------
	// click on save button
	public void clickSave(View v) {
		// Resets the state to 0, so a bill that was held and then saved normally is no longer
		// listed as outstanding.
		stateBill = 0;
		super.clickSave(v);
	}

	// ----------------------------------------------------------------
	// print in thread
	public void clickPrintPos(final View v, final boolean isLatinName,
			final boolean isPrintPreview, final boolean isPageA4,
			final boolean isSaveBill) {
		// Shows a wait dialog, then on a worker thread optionally saves and marks the bill for
		// printing inside one transaction. The bill is printed only if that succeeds, and the
		// screen is then cleared or the bill reloaded.
		try {
			// -----
			if (posPatterns.isCloseAfterPrint) {
				// With close-after-print on, the editor is set to the current user before saving.
				this.editEditor.setGUID(Global.userGUID);
			}
			//------
			showDialogWait(v, R.string.print_please_wait);
			// ----------
			new Thread() {
				@Override
				public void run() {
					// Starts with the bill already on screen, and takes the new currentGuid only
					// after a successful save.
					String guid = currentGuid;
					boolean isDone = false;
					boolean isSave = true;
					boolean isPrint = false;
					// ----------
					try {
						//----------------
						ArbDbGlobal.isCheckConnect(PosSales.this);
						//---------------
						ArbDbGlobal.con().transactionBegin();
						// ----------
						if (isPrintNotSave() == false && isSaveBill) {
							stateBill = 0;
							if (posPatterns.isCloseAfterPrint) {
								stateBill = 2;
							}
							isSave = addOrModified(false, false);
							if (isSave) {
								guid = currentGuid;
								isDone = true;
							}
						} else {
							guid = currentGuid;
						}

						// ----------
						// from here on an error still prints the bill
						isPrint = isSave;
						// The commit happens when the save failed, when nothing was saved, or when
						// setPrintPos1 returns true. For example, a successful save with
						// setPrintPos1 returning false throws "Save error", which rolls back and
						// skips printing. Printing without saving commits and prints the existing
						// bill.
						if (isSave == false || isDone == false
								|| Global.setPrintPos1(guid, posPatterns.isCloseAfterPrint)) {

							ArbDbGlobal.con().transactionSuccess();
						} else {
							isPrint = false;
							throw new Exception("Save error");
						}
					} catch (Exception ex) {
						// Rolls back the whole transaction and checks the connection again.
						// isPrint keeps whatever value it had when the exception was thrown.
						Global.addError("Acc605", ex);
						//---------------
						ArbDbGlobal.con().transactionRollback();
						//---------------
						ArbDbGlobal.isCheckConnect(PosSales.this);

					} finally {
						// The wait dialog is closed before printing, and every later step depends
						// on isPrint.
						closeDialogWait(v);

						//------
						if (isPrint) {

							// -----
							printPOS(guid, posPatterns.defPrinterGUID, false,
									isLatinName, Global.userGUID,
									isPrintPreview, modelPrintBill,
									modelPrintOrder, isPageA4,
									posPatterns.isPrintOrdersAuto);
							//-------------
							if (posPatterns.isCloseAfterPrint
									|| Setting.isNewAfterPrint) {
								// The screen goes to a new bill after close-after-print or when
								// Setting.isNewAfterPrint is on. Otherwise the printed bill is
								// reloaded so its saved values show.
								clearRowOnThread();
							} else {
								getRecord(guid);
							}

						}
					}
					// -------
				}

			}.start();

		} catch (Exception ex) {
			// Only failures in starting the thread land here, because the thread's own errors are
			// handled inside run.
			Global.addError("Acc905", ex);
		}

	}

	// ----------------------------------------------------------------
	public void clickPrint(final View v) {
		//------------
		clickPrintPos(v, false, Setting.isPrintPreview, false, true);

	}

	// ----------------------------------------------------------------
	// print without default name and saving - normal
	public void printingWithout(final View v) {
		super.printingWithout(v);
		// Prints without saving (isSaveBill is false), so the bill in currentGuid is printed as
		// last stored, using the default name language.
		clickPrintPos(v, Setting.isPrintLatinDefault, Setting.isPrintPreview,
				false, false);

	}

	// ----------------------------------------------------------------
	// print without default name and save - preview
	public void previewWithout(final View v) {
		super.previewWithout(v);
		// Same as printingWithout, but forces preview regardless of Setting.isPrintPreview.
		clickPrintPos(v, Setting.isPrintLatinDefault, true, false, false);

	}

	// ----------------------------------------------------------------
	/// print by default name and saving - normal
	public void printingBill(final View v) {
		super.printingBill(v);
		// Saves and then prints using the default name language and the preview choice from
		// settings.
		clickPrintPos(v, Setting.isPrintLatinDefault, Setting.isPrintPreview,
				false, true);

	}

	// ----------------------------------------------------------------
	/// print by Latin name and saving - normal
	public void printingLatin(final View v) {
		super.printingLatin(v);
		// Negating isPrintLatinDefault prints with the other name language from the default, and
		// still saves first.
		clickPrintPos(v, !Setting.isPrintLatinDefault, Setting.isPrintPreview,
				false, true);

	}

	// ----------------------------------------------------------------
	/// print by default name and save - preview
	public void previewBill(final View v) {
		super.previewBill(v);
		// Saves and always previews, in the default name language.
		clickPrintPos(v, Setting.isPrintLatinDefault, true, false, true);

	}

	// ----------------------------------------------------------------
	/// print by Latin name and save - preview
	public void previewLatin(final View v) {
		super.previewLatin(v);
		// Saves and always previews, in the non-default name language.
		clickPrintPos(v, !Setting.isPrintLatinDefault, true, false, true);

	}

	// ----------------------------------------------------------------
	/// print by default name and save - preview A4
	public void previewA4(final View v) {
		super.previewA4(v);
		// Saves and previews on an A4 page instead of the receipt model.
		clickPrintPos(v, Setting.isPrintLatinDefault, true, true, true);

	}

	// ----------------------------------------------------------------
	// click on Open stairs button
	public void clickOpenStairs(View v) {
		//---------
		openCashDrawerNew();
	}

	// ----------------------------------------------------------------
	@Override
	public void getRecord(final String guid) {

		//------
		super.getRecord(guid);
		//-------
		sendCustomerLCD("-");
		//---------------------
		indexDetails = -1;
		//----------------
		try {
			// -----
			String where = " where GUID = '" + guid + "'";
			//-----------
			String sql = " select ";
			// The column list must cover every field the UI runnable reads below. Dropping one,
			// such as CurrencyVal or Printer, would make that read fail and end the runnable
			// through its catch.
			sql = sql + " Number, ";
			sql = sql + " NumberDay, ";
			sql = sql + " GUID, ";
			//------------
			sql = sql + " Printer,EditorGUID, NumberRegester, CustomerGUID, HostGUID, TableGUID, ";
			// --------------
			sql = sql + " Date, ";
			//---------
			sql = sql + " PayType, StateBill, WebGUID, ";
			// -----------
			sql = sql + " Notes, ";
			sql = sql + " Total, ";
			sql = sql + " PayCash, ";
			sql = sql + " PayBank, ";
			sql = sql + " Disc, ";
			sql = sql + " DiscCelsius, ";
			sql = sql + " Paid, ";
			// ----------------
			sql = sql + " Extra, ";
			sql = sql + " ExtraCelsius, ";
			sql = sql + " Tax, ";
			sql = sql + " TaxCelsius, ";
			// -------
			sql = sql + " SecurityID, ";
			sql = sql + " CurrencyVal, ";
			// -------------
			sql = sql + " ModifiedDate, ";
			// -------------
			sql = sql + " UserGUID ";
			// tableName was set to "Pos" in startSetting.
			sql = sql + " from " + tableName;
			sql = sql + where;
			// -------------------
			final ArbDbCursor cursor = Global.con().rawQuery(sql);
			// A missing bill skips both the UI update and reloadDetails, so the screen keeps
			// showing its previous values.
			cursor.moveToFirst();
			// -------------
			if (!cursor.isAfterLast()) {

				// -----
				this.getRecordSecurity(cursor);

				// ----------------
				runOnUiThread(new Runnable() {
					// The cursor is read on the UI thread and closed at the end of this runnable.
					// When getRecord runs on a worker thread, as it does from the print and save
					// threads, reloadDetails below can run before this runnable has finished.
					public void run() {
						//-------------
						try {

							// -----
							if (posPatterns.isUseCurrency) {
								// The bill's currency rate is set first, before the stored amounts
								// below are converted by dividing by getCurrencyVal().
								currencyValBill = cursor.getDouble("CurrencyVal");
							} else {
								currencyValBill = 1;
							}
							//-----
							setBill(cursor.getInt("Number"), cursor.getInt("NumberDay"));

							// ------------
							double disc = cursor.getDouble("Disc") / getCurrencyVal();
							// A nonzero rate means the discount was a percentage, so the rate is
							// shown. Otherwise the amount is shown: Disc 30 with a currency value
							// of 1.5 shows 20.
							double discCelsius = cursor.getDouble("DiscCelsius");
							isRateDisc = discCelsius != 0;
							if (isRateDisc) {
								editDiscount.setText(ArbDbFormat.price(discCelsius));
							} else {
								editDiscount.setText(ArbDbFormat.price(disc));
							}

							//------------
							double extra = cursor.getDouble("Extra") / getCurrencyVal();
							double extraCelsius = cursor.getDouble("ExtraCelsius");
							// Extra follows the same rule as the discount: a nonzero ExtraCelsius
							// shows the rate, and otherwise the converted amount is shown.
							isRateExtra = extraCelsius != 0;
							if (isRateExtra) {
								editExtra.setText(ArbDbFormat.price(extraCelsius));
							} else {
								editExtra.setText(ArbDbFormat.price(extra));
							}

							//-------------
							double tax = cursor.getDouble("Tax") / getCurrencyVal();
							double taxCelsius = cursor.getDouble("TaxCelsius");
							isRateTax = taxCelsius != 0;
							// When both the tax amount and the rate are zero, the rate mode comes
							// from the pattern setting instead of the record, so a tax-free bill
							// keeps the default display mode.
							if (tax == 0 && taxCelsius == 0) {
								isRateTax = posPatterns.isRateTaxSetting;
							}
							if (isRateTax) {
								editTax.setText(ArbDbFormat.price(taxCelsius));
							} else {
								editTax.setText(ArbDbFormat.price(tax));
							}

							//------------
							editFirstPaymentCash.setPrice(cursor.getDouble("PayCash")
									/ getCurrencyVal());
							// Cash and bank payments are converted to the bill's currency in the
							// same way as the totals.
							editFirstPaymentBank.setPrice(cursor.getDouble("PayBank")
									/ getCurrencyVal());
							// --------
							setCustomers(cursor.getGuid("CustomerGUID"));
							// -------
							setPayType(cursor.getInt("PayType"));
							//-----------
							sendCustomerLCD(getLang(R.string.bill_number),
									cursor.getStr("Number"));
							// -----------
							amountPaid = cursor.getDouble("Paid") / getCurrencyVal();
							// ---------------
							editEditor.setGUID(cursor.getGuid("EditorGUID"));
							// ------
							editNumberRegester.setText(cursor
									.getStr("NumberRegester"));
							//-----------------
							if (Setting.isActiveModifiedBill() == false) {
								// When modifying bills is not allowed, a bill already printed at
								// least once, with Printer greater than 0, has saving disabled.
								if (cursor.getInt("Printer") > 0) {
									setStateSave(false);

								}
							}
							// ---------------
							if (cursor != null) {
								// The cursor is closed here and not in getRecord, because this
								// runnable still uses it after getRecord returns.
								cursor.close();
							}

						} catch (Exception ex) {
							Global.addError("Acc1075", ex);
						}
					}

				});

				// -------
				reloadDetails(true);
				// -------------
				// -------------

			}
		} catch (Exception ex) {
			// Errors from building or running the query are logged and not rethrown to the caller.
			Global.addError("Acc1076", ex);
		}
	}

	// *************************************************************************
	// ----------------------------------------
	@Override
	public boolean addRow(boolean isErrorRow, boolean isBack) throws Exception {
		//-----------
		super.addRow(isErrorRow, isBack);
		//--------
		return saveBill(isErrorRow, isBack, true);
	}

	// ----------------------------------------
	@Override
	public boolean modifiedRow(boolean isErrorRow, boolean isBack) throws Exception {
		//-----------
		super.modifiedRow(isErrorRow, isBack);
		//---------
		return saveBill(isErrorRow, isBack, false);

	}

	// ----------------------------------------
	@Override
	public double getNumberCul() {
		// Reads the entry as a number without clearing it, unlike getNumberCal.
		return editNumber.getDouble();
	}

	// ----------------------------------------
	@Override
	public void clearNumberCul() {
		editNumber.setText("");

	}

	// ----------------------------------------
	// Save Bill
	public boolean saveBill(boolean isErrorRow, boolean isBack,
			boolean isAddNew) throws Exception {
		// -----
		String date = Global.getDateNow();
		// Both the update time and the bill time are taken at save, while date holds only today's
		// date.
		String dateUpdate = Global.getDateTimeNow();
		String dateBill = Global.getDateTimeNow();
		String customersGUID = this.currectCustomersGUID;
		// Table, host, table number and status are fixed values here and are never taken from this
		// screen. Customer, pay type, state and reference come from the current fields.
		String tableGUID = "00000000-0000-0000-0000-000000000000";
		String hoztGUID = "00000000-0000-0000-0000-000000000000";
		int numberTable = 0;
		String status = "";
		String numberRegester = editNumberRegester.getStr();
		// Totals are computed once and passed whole, so add and modify store the same figures.
		ArbDbClass.BillTotal t = getTotal();
			
		//--------
		if (isAddNew) {
			// isAddNew is true from addRow and false from modifiedRow, and both paths receive the
			// same argument list.
			return this
					.addRowBill(isErrorRow, isBack, date, dateUpdate, dateBill, customersGUID,
							tableGUID, hoztGUID, numberTable, indexPayType,
							status, stateBill, numberRegester, t);
		} else {
			return this
					.modifiedRowBill(isErrorRow, isBack, date, dateUpdate, dateBill,
							customersGUID, tableGUID, hoztGUID, numberTable,
							indexPayType, status, stateBill, numberRegester,
							t);
		}

	}

	// ----------------------------------------------------------------
	// **************************************************************************

	// ---------------------------------------------------------------------------------------
	private void showPayType() {
		// Returns without opening the dialog when the pattern hides pay-type choice, so the
		// default pay type stays in force.
		if (!posPatterns.isShowPayType) {
			return;
		}
		try {
			// ---------
			dialogPayType = new ArbDbDialog(this, R.layout.pay_type,
					R.string.payment);
			// ----------
			Button butCash = (Button) dialogPayType.findViewById(R.id.butCash);
			// Each button's tag carries its pay-type index: cash is 0, futures 1, bank 2, and
			// cancel -1, which the shared listener treats as no change.
			butCash.setTag(0);
			butCash.setOnClickListener(new paytype_clicker());
			// ----------
			Button butFutures = (Button) dialogPayType
					.findViewById(R.id.butFutures);
			butFutures.setTag(1);
			butFutures.setOnClickListener(new paytype_clicker());
			// ----------
			Button butBank = (Button) dialogPayType.findViewById(R.id.butBank);
			butBank.setTag(2);
			butBank.setOnClickListener(new paytype_clicker());
			// -----------
			Button butCancel = (Button) dialogPayType
					.findViewById(R.id.butCancel);
			butCancel.setTag(-1);
			butCancel.setOnClickListener(new paytype_clicker());
			// ----------
			dialogPayType.setCanceledOnTouchOutside(true);
			// ----------
			dialogPayType.show();
		} catch (Exception ex) {
			Global.addError("Acc725", ex);
		}
	}

	// ---------------------------------------------------------------------------------------
	public void clickNext(View v) {
	}

	// ***************************************************************************
	// ---------------------------------------------------------------------------------------
	private class paytype_clicker implements View.OnClickListener {
		/**
		 * Reads the button tag set in showPayType. Any tag other than -1 becomes the new pay type,
		 * and the dialog closes in every case.
		 */
		public void onClick(View v) {
			// ----
			int index = (Integer) v.getTag();
			// -------------
			if (index != -1) {

				setPayType(index);
			}
			// ---------------
			dialogPayType.dismiss();
		}
	}

	// ---------------------------------------------------------------------------------------
	private class paytype_click implements View.OnClickListener {
		public void onClick(View v) {
			// Pay-type tap handler; showPayType itself decides whether the dialog is allowed.
			showPayType();
		}
	}

	// ---------------------------------------------------------------------------------------
	private class payment_cash_total_click implements View.OnClickListener {
		/**
		 * Consumes the calculator value into cash paid, which also empties the calculator, and
		 * recalculates the totals.
		 */
		public void onClick(View v) {
			try {
				// -----
				double number = getNumberCal();
				editFirstPaymentCash.setPrice(number);
				// -----
				reloadTotal();
			} catch (Exception ex) {
				Global.addError("Acc281", ex);
			}
		}
	}
	// ---------------------------------------------------------------------------------------
	private class payment_bank_total_click implements View.OnClickListener {
		/**
		 * Same as the cash handler, but for bank payment.
		 */
		public void onClick(View v) {
			try {
				// -----
				double number = getNumberCal();
				editFirstPaymentBank.setPrice(number);
				// -----
				reloadTotal();
			} catch (Exception ex) {
				Global.addError("Acc281", ex);
			}
		}
	}
	// ---------------------------------------------------------------------------------------
	private class discount_total_click implements View.OnClickListener {
		/**
		 * Puts the keypad value into the bill discount. Whether it counts as a rate or an amount
		 * follows isRateDisc.
		 */
		public void onClick(View v) {
			try {
				// -----
				double number = getNumberCal();
				editDiscount.setPrice(number);
				// -----
				reloadTotal();
			} catch (Exception ex) {
				Global.addError("Acc281", ex);
			}
		}
	}
	// ---------------------------------------------------------------------------------------
	private class tax_total_click implements View.OnClickListener {
		/**
		 * Puts the keypad value into the tax field and recalculates the totals.
		 */
		public void onClick(View v) {
			try {
				// -----
				double number = getNumberCal();
				editTax.setPrice(number);
				// -----
				reloadTotal();
			} catch (Exception ex) {
				Global.addError("Acc281", ex);
			}
		}
	}
		// ---------------------------------------------------------------------------------------
		private class extra_total_click implements View.OnClickListener {
			/**
			 * Puts the keypad value into the bill extra and recalculates the totals.
			 */
			public void onClick(View v) {
				try {
					// -----
					double number = getNumberCal();
					editExtra.setPrice(number);
					// -----
					reloadTotal();
				} catch (Exception ex) {
					Global.addError("Acc281", ex);
				}
			}
	}
	// ---------------------------------------------------------------------------------------

	private class save_clicker implements View.OnClickListener {
		public void onClick(View v) {
			// Routes to this class's clickSave, which resets stateBill to 0 before the base save.
			clickSave(v);
		}
	}
	//------------------------------------------------------------------
	private class save_order_clicker implements View.OnLongClickListener {
		/**
		 * Long-press save runs on a worker thread. It saves with state 0 and then adds 1 to
		 * Printer on every item row of this bill whose Printer is still 0. Returning true consumes
		 * the long-press, so the normal save click does not also fire.
		 */
		public boolean onLongClick(View v) {
			try {
				showDialogWait(R.string.print_please_wait);
				//-----
				new Thread() {
					@Override
					public void run() {
						boolean isDone = false;
						try {
							//------------
							if (Global.isCheckConnect(PosSales.this)) {
								// -----
								Global.con().transactionBegin();
								stateBill = 0;
								// addOrModified's second argument differs from the print path,
								// which passes false, false.
								boolean isAdd = addOrModified(false, true);
								if (isAdd) {
									// ---------
									StringBuilder sql = new StringBuilder();
									sql.append(" update PosItems set ");
									sql.append(" Printer = Printer + 1 ");
									// Only rows still at Printer 0 are touched, so items already
									// counted keep their value. For example, a bill with two new
									// items and one older item updates just the two new rows.
									sql.append(" where (Printer=0) and ParentGUID = '" + currentGuid + "'");
									//-----------
									Global.con().execute(sql.toString());
									// -----------
									isDone = true;
								}
								// -----------
								Global.con().transactionSuccess();
								//-----------
							} else {
								// When the connection check fails, a message is shown and no
								// transaction is started, so isDone stays false.
								Global.showMes(R.string.meg_error_connecting_database);
							}
						} catch (Exception ex) {
							// Any failure rolls back both the save and the Printer update
							// together.
							Global.addError("Acc605", ex);
							//---------------
							Global.con().transactionRollback();

						} finally {
							// The bill is reloaded only after a successful save, and the wait
							// dialog is closed in every case.
							if (isDone) {
								getRecord(currentGuid);
								// -----------

							}
							//---------------
							closeDialogWait();
						}
					}

				}.start();

			} catch (Exception ex) {
				Global.addError("Acc855", ex);
			}
			// --------
			return true;
		}

	}
	
	// ---------------------------------------------------------------------------------------
	private class print_clicker implements View.OnClickListener {
		/**
		 * A normal tap prints and saves, using the preview setting.
		 */
		public void onClick(View v) {
			clickPrint(v);
		}
	}

	// ---------------------------------------------------------------------------------------
	public class menu_click implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Opens the app menu anchored to the tapped view, with isStylePOS set to false for
			// this screen.
			try {
				// ----------------
				AppMenuPos m = new AppMenuPos();
				m.isStylePOS = false;
				m.execute(PosSales.this, v);
			} catch (Exception ex) {
				Global.addError("Acc955", ex);
			}

		}
	}
	// ---------------------------------------------------------------------------------------

	private class add_customers_click implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			//------------------
			try {
				// Opens the customer card screen. This handler is attached only when the user may
				// view it.
				Global.act.showActivityReconnect(CardCustomers.class);
			} catch (Exception ex) {
				ArbDbGlobal.addError("DB388", ex);
			}

			// Returning true consumes the long-press, so the customer search click does not also
			// fire.
			return true;
		}
	}
	
	// ---------------------------------------------------------------------------------------

	private class customers_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Lists customers that are visible, visible in POS, and whose account is visible with
			// TypeBalance 0 or 1. It then narrows the list with the user's customer restriction
			// and shows it in a searchable dialog.
			try {
				// ---------------------
				StringBuilder query = new StringBuilder();
				query.append(" select");
				query.append(" GUID, Number, Code, ");
				query.append(Global.getFieldName()); 
				query.append(" as Name ");
				query.append(" from Customers");
				//-----------------
				query.append(" where (IsView = 1) and (IsViewPos = 1) ");
				query.append(" and (AccountGUID in (select Accounts.GUID from Accounts where (TypeBalance = 0 or TypeBalance = 1) and IsView = 1)) ");
				query.append(User.getCustomerWhere());
				//----------------
				final ArbDbSearchTable searchCustomers = new ArbDbSearchTable(
						PosSales.this);
				// The adapter runs the query on the sync connection. The boolean
				// Setting.isShowImageCard is passed as the adapter's last argument.
				final CustomersAdapter adapter = new CustomersAdapter();
				adapter.execute(null,
						searchCustomers.dialog,
						Global.conSync(), query.toString(), true, "", "Name", -1, Setting.isShowImageCard);
				// ------------------------
				searchCustomers.execute(adapter);
				// ------------------------
				adapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
					@Override
					public void onSetRow(ArbDbClass.DBRow row) {
						// Picking a row loads that customer through setCustomers, which also
						// resets the pay type, and then closes the search dialog.
						try {
							// ----------
							String guid = row.guid;
							setCustomers(guid);
							//---------------------
							searchCustomers.close();
						} catch (Exception ex) {
							Global.addError("Acc467", ex);
						}
					}

				});
				// --------------

			} catch (Exception ex) {
				Global.addError("Acc467", ex);
			}

		}
	}
	// ---------------------------------------------------------------------------------------

}
// **********************************************************************
