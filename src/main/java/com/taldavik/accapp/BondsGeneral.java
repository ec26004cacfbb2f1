/*
 * Runs a bond (journal entry) form with two parts: a header holding the date, currency and rate,
 * account, reference number and notes, and a list of detail lines kept in the FDetails array and
 * shown through a BondsAdapter. startSetting binds the views and listeners, hides fields according
 * to bondsPatterns, builds the adapter and sets a default header account. addRowItems checks the
 * line inputs, and addItems looks up the line's account and tax before it appends a row and
 * rebinds the list. addRow and modifiedRow check the header, write the master row with a
 * parameterised insert or update, then have the adapter save the detail lines under the same GUID.
 * isEntryBonds picks between the entry-bond column set and the regular-bond column set throughout,
 * and saving, modifying and printing first flush any pending line through addRowItems(false).
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEditButton;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * Overrides each step of the record cycle inherited from BondsBase (add, modify, get, clear,
 * delete) and calls the base version, so the detail lines and totals stay in step with the header.
 */
public class BondsGeneral extends BondsBase
{

	//Set Objects
	private CalendarEdit editDate; //Calendar
	/**
	 * Holds the reference number, which is saved only for regular bonds and must be filled in when
	 * bondsPatterns.isMandatoryNumberRegester is set.
	 */
	private ArbDbEditButton editNumberRegester;
	/**
	 * Inputs for a single detail line before it is added; the text watchers set up in startSetting
	 * make a debit and a credit clear each other.
	 */
	private ArbDBEditText editDebit, editCredit, editVatValue, editVatRate;
	public ArbDBEditText editNotesItems;
	/**
	 * reloadTotal fills the three totals fields. editTie holds the header exchange rate and
	 * editTieItems holds the per-line rate; an empty or zero line rate means the line uses the
	 * header currency.
	 */
	private ArbDBEditTotal editDebitTotal, editCreditTotal, editVatTotal, editTie, editTieItems;
	/**
	 * editAccounts is the header account and is bound only for regular bonds. editAccountsItems
	 * picks the account of each detail line.
	 */
	private AccountsEdit editAccounts, editAccountsItems;
	private CostEdit editCostItems;
	private CurrencySpinner spinnerCurrency, spinnerCurrencyItems;

	/**
	 * A click on this button goes to clickOrigin.
	 */
	public ArbDbButton butOrigin;
	//Public variables
	public boolean isParentAcc = false, isPostedBond = true;

	/**
	 * Stays false during setup so the debit/credit watchers do nothing while fields are filled
	 * from code. Inside a watcher it is switched off around the setText, so clearing one field
	 * does not fire the other watcher back.
	 */
	private boolean isEditDetails = false;
	/**
	 * Stored as IsEntryStart when an entry bond is inserted; only the value 1 gives true.
	 */
	public int typeEntryBonds1 = 0;

	//Private variables
	private int indexChangeCurrency = -1, indexChangeCurrencyItems = -1;
	/**
	 * Index of the last filled slot in FDetails. -1 means no lines, so indexDetails + 1 is always
	 * the row count passed to the adapter.
	 */
	private int indexDetails = -1;

	//variables global
	private ArbDbClass.TAdapterBonds FDetails[] = new ArbDbClass.TAdapterBonds[1000];
	/**
	 * Created by reloadDetails(true) and reused by reloadDetails(false). addRow, modifiedRow and
	 * deleteRow rely on it for totals, checks and saving the detail lines.
	 */
	public BondsAdapter bondsAdapter;

	public BondsGeneral() // Constructor
	{
	}

	/**
	 * Connects FDetails to the list view. With isReloadMapping false and an adapter already
	 * present, it refreshes that adapter in place. Otherwise it builds a new adapter, placing
	 * currentGuid in one of two GUID arguments by isEntryBonds and the nil GUID in the other. It
	 * then hides the debit and credit totals layouts when the pattern turns those fields off.
	 */
	public void reloadDetails(boolean isReloadMapping)
	{
		try
		{
			ListView ListView = (ListView) findViewById(R.id.listDetails);
			if (!isReloadMapping && bondsAdapter != null)
			{
				bondsAdapter.isConfidentialityHigh = isConfidentialityHigh;
				bondsAdapter.excute(FDetails, (indexDetails + 1), "00000000-0000-0000-0000-000000000000", currentGuid, getCurrencyGUID(), getCurrencyVal(), isReloadMapping);
			}
			else
			{
				if (isEntryBonds)
				{
					this.bondsAdapter = new BondsAdapter(this, ListView, FDetails, (indexDetails + 1), currentGuid, "00000000-0000-0000-0000-000000000000", editDate.getDate(), getCurrencyGUID(), getCurrencyVal(), this.bondsPatterns, isEntryBonds, isReloadMapping, isConfidentialityHigh);
				}
				else
				{
					this.bondsAdapter = new BondsAdapter(this, ListView, FDetails, (indexDetails + 1), "00000000-0000-0000-0000-000000000000", currentGuid, editDate.getDate(), getCurrencyGUID(), getCurrencyVal(), this.bondsPatterns, isEntryBonds, isReloadMapping, isConfidentialityHigh);
				}
			}

			// Reattached on both paths so the list shows the refreshed data.
			ListView.setAdapter(this.bondsAdapter);

			if (!bondsPatterns.isFieldDebit)
			{
				findViewById(R.id.layoutDebit).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldCredit)
			{
				findViewById(R.id.layoutCredit).setVisibility(View.GONE);
			}

		}
		catch (Exception e)
		{
			Global.addError("Acc154", e);
		}
	}

	/**
	 * Binds every view and listener first, then runs the base setup, then builds the adapter from
	 * an empty detail array. Only after that are the debit/credit watchers switched on and the
	 * default header account applied.
	 */
	@Override
	public void startSetting()
	{
		try
		{
			// Base-class settings: records are keyed by Number and labelled by Date, with the
			// search button on and the latin, image, colour and code cards off.
			codeField = "Number";
			nameField = "Date";
			latinNameField = "Date";

			isLatinCard = false;
			isImageCard = false;
			isColorCard = false;
			isSearchButton = true;
			isReloadBalance = true;
			isShowCodeCard = false;

			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);

			editNumberRegester = (ArbDbEditButton) findViewById(R.id.editNumberRegester);
			editNumberRegester.setHint(getLang(R.string.reference_number));

			spinnerCurrency = ((CurrencySpinner) findViewById(R.id.spinnerCurrency));
			spinnerCurrency.execute(this);

			editTie = ((ArbDBEditTotal) findViewById(R.id.editTie));

			// Entry bonds carry the account on every line, so the header account is hidden and
			// editAccounts is never bound for them.
			if (!isEntryBonds)
			{
				editAccounts = (AccountsEdit) findViewById(R.id.editAccounts);
				editAccounts.textViewID = (TextView) findViewById(R.id.textAccounts);
				editAccounts.execute(this);
			}
			else
			{
				findViewById(R.id.textAccounts).setVisibility(View.GONE);
				findViewById(R.id.editAccounts).setVisibility(View.GONE);
			}

			// isEntryEachItem also hides the header account, but for regular bonds editAccounts is
			// still bound, and addRow and modifiedRow skip it.
			if (bondsPatterns.isEntryEachItem)
			{
				findViewById(R.id.textAccounts).setVisibility(View.GONE);
				findViewById(R.id.editAccounts).setVisibility(View.GONE);
			}

			/*************** Buttons ****************************************/
			//butPrint
			ArbDbButton button = (ArbDbButton) findViewById(R.id.butPrint);
			button.setOnClickListener(new print_clicker());
			button.setOnLongClickListener(new print_latin_clicker());
			button.setImage(this, R.drawable.but_print);
			//butSave
			button = (ArbDbButton) findViewById(R.id.butSave);
			button.setOnClickListener(new save_clicker());
			button.setImage(this, R.drawable.but_save);
			//butAddItems
			button = (ArbDbButton) findViewById(R.id.buttonAddItems);
			button.setOnClickListener(new add_items_clicker());
			button.setImage(this, R.drawable.but_add);
			//butOrigin
			butOrigin = (ArbDbButton) findViewById(R.id.butOrigin);
			butOrigin.setOnClickListener(new origin_clicker());
			butOrigin.setImage(this, R.drawable.but_bond);
			/****************************************************************/

			editAccountsItems = ((AccountsEdit) findViewById(R.id.editAccountsItems));
			editAccountsItems.textViewID = (TextView) findViewById(R.id.textAccountsItems);
			// The hold fields make the account search return IsForceCostCenter and CostGUID in
			// hold1/hold2 of the chosen row, and changeAccounts reads them there.
			editAccountsItems.holdField1 = "IsForceCostCenter";
			editAccountsItems.holdField2 = "CostGUID";
			editAccountsItems.executeDistributive(this);

			// Limits line accounts to children of accFaceGUID. An existing filter is joined with "
			// and ": for example "X=1" becomes "X=1 and (ParentGUID = '...')".
			if (isParentAcc && !bondsPatterns.accFaceGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				if (!editAccountsItems.whereField.equals(""))
					editAccountsItems.whereField = editAccountsItems.whereField + " and ";
				editAccountsItems.whereField = editAccountsItems.whereField + "(ParentGUID = '" + bondsPatterns.accFaceGUID + "')";
			}

			editAccountsItems.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid()
			{
				@Override
				public void onSetGuid(ArbDbClass.DBRow hrRow, String guid)
				{
					try
					{
						// Sets the account's default cost centre before the balance for the chosen
						// account is refreshed.
						changeAccounts(hrRow);
						changeBalance(hrRow.guid, editAccountsItems.getName());
					}
					catch (Exception e)
					{
						Global.addError("Acc1029", e);
					}
				}
			});

			editDebitTotal = ((ArbDBEditTotal) findViewById(R.id.editDebitTotal));
			editCreditTotal = ((ArbDBEditTotal) findViewById(R.id.editCreditTotal));
			editVatTotal = ((ArbDBEditTotal) findViewById(R.id.editVatTotal));
			editDebit = ((ArbDBEditText) findViewById(R.id.editDebit));
			editCredit = ((ArbDBEditText) findViewById(R.id.editCredit));
			editVatValue = ((ArbDBEditText) findViewById(R.id.editVatValue));
			editVatRate = ((ArbDBEditText) findViewById(R.id.editVatRate));
			editNotesItems = ((ArbDBEditText) findViewById(R.id.editNotesItems));
			spinnerCurrencyItems = ((CurrencySpinner) findViewById(R.id.spinnerCurrencyItems));
			spinnerCurrencyItems.execute(this, false, true);
			editTieItems = ((ArbDBEditTotal) findViewById(R.id.editTieItems));

			editCostItems = ((CostEdit) findViewById(R.id.editCostItems));
			editCostItems.textViewID = (TextView) findViewById(R.id.textCostItems);
			editCostItems.execute(this);
			// Limits the cost-centre search to rows with IsView=1.
			editCostItems.whereField = "(IsView=1)";

			// Typing a debit clears the credit, so a line keeps one side only.
			editDebit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					if (isEditDetails)
					{
						isEditDetails = false;
						editCredit.setText("");
						isEditDetails = true;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			// Typing a credit clears the debit, the same rule as the debit watcher.
			editCredit.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable s)
				{
					if (isEditDetails)
					{
						isEditDetails = false;
						editDebit.setText("");
						isEditDetails = true;
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			});
			// Defaults are applied before the selection listeners are attached below.
			setDefCurrency();

			spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					changeCurrency(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
			spinnerCurrencyItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					changeCurrencyItems(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});

			//Set Pattern
			if (!bondsPatterns.isFieldDebit)
			{
				findViewById(R.id.layoutDebit).setVisibility(View.GONE);
				findViewById(R.id.textDebitItem).setVisibility(View.GONE);
				findViewById(R.id.editDebit).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldCredit)
			{
				findViewById(R.id.layoutCredit).setVisibility(View.GONE);
				findViewById(R.id.textCreditItem).setVisibility(View.GONE);
				findViewById(R.id.editCredit).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldVATValue)
			{
				findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
				findViewById(R.id.textVatValueItem).setVisibility(View.GONE);
				findViewById(R.id.editVatValue).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldVATRate)
			{
				findViewById(R.id.layoutVatRate).setVisibility(View.GONE);
				findViewById(R.id.textVatRateItem).setVisibility(View.GONE);
				findViewById(R.id.editVatRate).setVisibility(View.GONE);
			}
			// When VAT is calculated or read-only, the per-line VAT inputs are hidden, but the VAT
			// totals layouts follow only the isFieldVAT flags.
			if (bondsPatterns.isCalVAT || bondsPatterns.isReadOnlyVAT)
			{
				findViewById(R.id.textVatValueItem).setVisibility(View.GONE);
				findViewById(R.id.editVatValue).setVisibility(View.GONE);

				findViewById(R.id.textVatRateItem).setVisibility(View.GONE);
				findViewById(R.id.editVatRate).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldCurrency)
			{
				findViewById(R.id.textCurrencyItems).setVisibility(View.GONE);
				findViewById(R.id.layoutCurrencyItems).setVisibility(View.GONE);
				findViewById(R.id.linearCurrency).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isCostCenter)
			{
				findViewById(R.id.textCostItems).setVisibility(View.GONE);
				findViewById(R.id.editCostItems).setVisibility(View.GONE);
				findViewById(R.id.linearCost).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldTie)
			{
				findViewById(R.id.editTieItems).setVisibility(View.GONE);
			}
			if (!bondsPatterns.isFieldNotes)
			{
				findViewById(R.id.textNotesItems).setVisibility(View.GONE);
				findViewById(R.id.editNotesItems).setVisibility(View.GONE);
				findViewById(R.id.layoutNotes).setVisibility(View.GONE);
			}
			if (!Setting.isPartCurrency())
			{
				findViewById(R.id.textCurrency).setVisibility(View.GONE);
				findViewById(R.id.layoutCurrency).setVisibility(View.GONE);
			}

			if (bondsPatterns.isShowNumberRegester)
			{
				findViewById(R.id.editNumberRegester).setVisibility(View.VISIBLE);
			}

			if (isEntryBonds)
			{
				findViewById(R.id.layoutVatTotal).setVisibility(View.GONE);
			}
			else
			{
				// For regular bonds, the VAT total is shown if either VAT field is enabled or VAT
				// is calculated.
				if ((!bondsPatterns.isFieldVATValue && !bondsPatterns.isFieldVATRate) && !bondsPatterns.isCalVAT)
				{
					findViewById(R.id.layoutVatTotal).setVisibility(View.GONE);
				}
			}

			if (bondsPatterns.isNotChangeAccount)
			{
				editAccounts.setEnabled(false);
			}

			super.startSetting();

			// Starts with no lines, and reloadDetails(true) builds a new adapter around the empty
			// array.
			indexDetails = -1;
			reloadDetails(true);

			// The watchers are active only from here on, after all setup text changes are done.
			isEditDetails = true;

			if (isEntryBonds || bondsPatterns.isEntryEachItem)
			{
			}
			else
			{
				// The default header account is the pattern's accountDef; when that is the nil
				// GUID it is Setting.accBox.
				if (!bondsPatterns.accountDef.equals("00000000-0000-0000-0000-000000000000"))
					editAccounts.setGUID(bondsPatterns.accountDef);
				else
					editAccounts.setGUID(Setting.accBox);
			}

			startChangeCard();
		}
		catch (Exception e)
		{
			Global.addError("Acc1030", e);
		}
	}

	/**
	 * Fills in a cost centre only when the chosen account forces one (hold1 true) and carries a
	 * real CostGUID in hold2. A nil or empty hold2 leaves the current cost centre as it is.
	 */
	private void changeAccounts(ArbDbClass.DBRow hrRow)
	{
		try
		{
			if (ArbConvert.StrToBool(hrRow.hold1))
			{
				if (!hrRow.hold2.equals("00000000-0000-0000-0000-000000000000") && !hrRow.hold2.equals("")) // عند الإختيار
					editCostItems.setGUID(hrRow.hold2);
			}
		}
		catch (Exception e)
		{
			Global.addError("Acc524", e);
		}
	}

	/**
	 * Puts both currency spinners on their defaults and records their indexes, so the default
	 * counts as already handled. Sets the header rate to 1.0 and leaves the line rate empty.
	 */
	private void setDefCurrency()
	{
		try
		{
			spinnerCurrency.setDefault();
			spinnerCurrencyItems.setDefault();

			indexChangeCurrency = spinnerCurrency.getIndex();
			indexChangeCurrencyItems = spinnerCurrencyItems.getIndex();

			editTie.setPrice(1.0);
			editTieItems.setText("");
		}
		catch (Exception e)
		{
			Global.addError("Acc1032", e);
		}
	}

	/**
	 * Clears the header and the line inputs, empties the detail array by resetting indexDetails,
	 * rebuilds the adapter and recalculates the totals. isPostedBond returns to true.
	 */
	@Override
	public void clearRow()
	{
		super.clearRow();

		try
		{
			indexDetails = -1;

			isPostedBond = true;

			editNotes.setText("");
			editAccountsItems.setGUID("00000000-0000-0000-0000-000000000000");
			spinnerCurrency.setDefault();
			spinnerCurrencyItems.setDefault();

			editTieItems.setText("");
			editDebit.setText("");
			editCredit.setText("");
			editVatValue.setText("");
			editVatRate.setText("");
			editNotesItems.setText("");
			editCostItems.clear();
			editNumberRegester.clear();

			reloadDetails(true);
			reloadTotal();

			startChangeCard();
		}
		catch (Exception e)
		{
			Global.addError("Acc1033", e);
		}
	}

	/**
	 * Flushes a half-entered line before the base save. With false, an incomplete line is dropped
	 * with no message.
	 */
	@Override
	public void addRowMaster(View view, boolean isClear, boolean isClearOrClose)
	{
		addRowItems(false);

		super.addRowMaster(view, isClear, isClearOrClose);
	}

	/**
	 * Same silent flush of the pending line before the base modify.
	 */
	@Override
	public void modifiedRowMaster(View view, boolean isClear, boolean isClearOrClose)
	{
		addRowItems(false);

		super.modifiedRowMaster(view, isClear, isClearOrClose);
	}

	/**
	 * Same silent flush of the pending line before the base save.
	 */
	@Override
	public void clickSave(View view)
	{
		addRowItems(false);

		super.clickSave(view);
	}

	/**
	 * The default currency fixes the rate at 1 and locks the field. Choosing the same non-default
	 * index again keeps the typed rate. A new non-default index loads the rate for the bond date;
	 * for example, switching to index 2 loads its rate, and selecting 2 again leaves it as is.
	 */
	private void changeCurrency(int index)
	{
		try
		{
			// متغير لتحديد هل تغيرت العملة
			if (spinnerCurrency.defaultIndex == index)
			{
				editTie.setEnabled(false);
				editTie.setText("1");

				// Reset so that a later return to a non-default currency always reloads the rate.
				indexChangeCurrency = -1;

				return;
			}
			else
				editTie.setEnabled(true);

			if (indexChangeCurrency == index)
			{
				return;
			}

			indexChangeCurrency = index;

			editTie.setText(ArbDbFormat.price(Global.getCurrencyVal(spinnerCurrency.getGUID(), editDate.getDate())));
		}
		catch (Exception e)
		{
			Global.addError("Acc520", e);
		}
	}

	/**
	 * Works like changeCurrency for the line currency, except that index 0 empties and locks the
	 * line rate. That empty rate goes with the header fallback in addRowItems.
	 */
	private void changeCurrencyItems(int index)
	{
		try
		{
			if (index == 0)
			{
				editTieItems.setEnabled(false);
				editTieItems.setText("");

				indexChangeCurrencyItems = -1;

				return;
			}

			// متغير لتحديد هل تغيرت العملة
			if (spinnerCurrencyItems.defaultIndex == index)
			{
				editTieItems.setEnabled(false);
				editTieItems.setText("1");

				indexChangeCurrencyItems = -1;

				return;
			}
			else
				editTieItems.setEnabled(true);

			if (indexChangeCurrencyItems == index)
			{
				return;
			}
			indexChangeCurrencyItems = index;
			editTieItems.setText(ArbDbFormat.price(Global.getCurrencyVal(spinnerCurrencyItems.getGUID(), editDate.getDate())));
		}
		catch (Exception e)
		{
			Global.addError("Acc520", e);
		}
	}

	/**
	 * Checks in order: balance (entry bonds and isEntryEachItem patterns only), at least one line,
	 * the date, the base addRow, and the connection. For regular bonds it then also requires a
	 * header account the adapter accepts and, if mandatory, a reference number. Only after all
	 * checks does it insert the master with Number = current max + 1 and save the details under
	 * the new GUID.
	 */
	@Override
	public boolean addRow(boolean isClear, boolean isClearOrClose) throws Exception
	{
		// The ternary yields false for regular bonds, so only entry bonds and isEntryEachItem
		// patterns must balance.
		if ((isEntryBonds || bondsPatterns.isEntryEachItem) ? !checkTotal() : false)
		{
			Global.showMes(R.string.meg_indus_unbalanced);
			return false;
		}

		int countItems = bondsAdapter.getTotalRows();

		if (countItems == 0)
		{
			Global.showMes(R.string.meg_no_details);
			return false;
		}

		if (!checkDateSave(editDate.getDateNoTime())) //Check Date
			return false;

		if (!super.addRow(isClear, isClearOrClose)) //Add Row
			return false;

		if (!Global.isCheckConnect(this))
		{
			Global.showMes(R.string.meg_error_saving);
			return false;
		}

		//TempNumber
		int tempNumber = Global.getMaxNumber(tableName, whereNumberField) + 1;
		//temporary variables
		String date = editDate.getDate();
		// This new GUID links the master row to its detail rows and becomes currentGuid on
		// success.
		String guid = Global.newGuid();
		String notes = editNotes.getStr();
		//TempVariables
		String numberRegester = "";
		String accountGUID = "00000000-0000-0000-0000-000000000000";

		if (isEntryBonds || bondsPatterns.isEntryEachItem)
		{
		}
		else
		{
			numberRegester = editNumberRegester.getStr();

			accountGUID = editAccounts.getGUID();

			if (accountGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				Global.showMes(R.string.meg_check_account);
				return false;
			}
			// The adapter must also accept the detail lines for this header account; if it
			// refuses, the same account message is shown.
			if (!bondsAdapter.checkDetails(accountGUID))
			{
				Global.showMes(R.string.meg_check_account);
				return false;
			}
			if (bondsPatterns.isMandatoryNumberRegester)
			{
				if (numberRegester.equals(""))
				{
					Global.showMes(R.string.meg_please_check_reference_number);
					return false;
				}
			}
		}

		// Recorded before the insert so the base class can know which record the last save was
		// for.
		lastSaveGuid = guid;

		String temp = "";

		temp = " insert into " + tableName;
		temp = temp + "  (Number, GUID, Date, Notes, CurrencyGUID, CurrencyVal, SecurityID, ModifiedDate, UserGUID ";
		// The column list and the placeholders must match: 9 shared columns plus IsEntryStart
		// gives 10 for entry bonds, and 9 plus 4 gives 13 for regular bonds.
		if (isEntryBonds)
		{
			temp += ", IsEntryStart ";
		}
		else
		{
			temp += ", BondsPatternsGUID, NumberRegester, AccountGUID, DeviceSave ";
		}
		temp = temp + " ) values ";
		if (isEntryBonds)
		{
			temp += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		}
		else
		{
			temp += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
		}

		ArbDbStatement sqlite = Global.con().compileStatement(temp);

		sqlite.bindInt(1, tempNumber);
		sqlite.bindGuid(2, guid);
		sqlite.bindDate(3, date);
		sqlite.bindStr(4, notes);
		sqlite.bindGuid(5, getCurrencyGUID());
		sqlite.bindDouble(6, getCurrencyVal());
		sqlite.bindInt(7, f_SecurityID);
		sqlite.bindDateTime(8, Global.getDateTimeNow());
		sqlite.bindGuid(9, Global.userGUID);

		if (isEntryBonds)
		{
			sqlite.bindBool(10, typeEntryBonds1 == 1);
		}
		else
		{
			sqlite.bindGuid(10, bondPatternsGUID);
			sqlite.bindStr(11, numberRegester);
			sqlite.bindGuid(12, accountGUID);
			sqlite.bindInt(13, Global.getDeviceSave());
		}

		sqlite.executeInsert();

		//Details
		String currencyGUID = spinnerCurrency.getGUID();
		// Details use the header spinner and rate, with 0 replaced by 1.0, the same rule as
		// getCurrencyVal.
		double currencyVal = editTie.getDouble();
		if (currencyVal == 0)
			currencyVal = 1.0;

		if (isEntryBonds)
			bondsAdapter.saveDetailsEntry(guid, currencyGUID, currencyVal);
		else
			bondsAdapter.saveDetailsBond(guid, date, currencyGUID, currencyVal, f_SecurityID);

		currentGuid = guid;
		// currentNumber moves to the new number unless the form is about to clear; for example,
		// isClear true with isClearOrClose false keeps the old value.
		if (!isClear || isClearOrClose)
			currentNumber = tempNumber;

		// The third argument is 0 for an add here and 1 in modifiedRow.
		addStateRow(tempNumber, guid, 0, 0, countItems); //Add to Stack

		Global.showMes(R.string.meg_added_successfully);

		return true;
	}

	/**
	 * Runs on the UI thread. With isClear and isNewAfterAdd it clears the form. Otherwise, with
	 * isClearOrClose and without isNewAfterAdd, it reloads the saved record and refreshes the
	 * buttons.
	 */
	@Override
	public void afterAdd(boolean isClear, boolean isClearOrClose)
	{
		super.afterAdd(isClear, isClearOrClose);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (isClear && ArbDbSetting.isNewAfterAdd)
					{
						clearRow();
					}
					else
					{
						if (isClearOrClose && !ArbDbSetting.isNewAfterAdd)
						{
							getRecord(currentGuid);

							stateButton();
						}
					}

					startChangeCard();
				}
				catch (Exception e)
				{
					Global.addError("Acc1034", e);
				}
			}
		});
	}

	/**
	 * Uses the same checks as addRow, except that the base modifiedRow runs before the account
	 * checks and the connection check comes after them. It updates the master in place by
	 * currentGuid, keeping its Number, then saves the details again under that GUID.
	 */
	@Override
	public boolean modifiedRow(boolean isClear, boolean isClearOrClose) throws Exception
	{
		if ((isEntryBonds || bondsPatterns.isEntryEachItem) ? !checkTotal() : false)
		{
			Global.showMes(R.string.meg_indus_unbalanced);
			return false;
		}

		int countItems = bondsAdapter.getTotalRows();

		if (countItems == 0)
		{
			Global.showMes(R.string.meg_no_details);
			return false;
		}

		if (!checkDateSave(editDate.getDateNoTime())) //Check Date
			return false;

		if (!super.modifiedRow(isClear, isClearOrClose)) //Modified Row
			return false;

		//temporary variables
		String date = editDate.getDate();
		String notes = editNotes.getStr();
		//TempVariables
		String numberRegester = "";
		String accountGUID = "00000000-0000-0000-0000-000000000000";
		if (isEntryBonds || bondsPatterns.isEntryEachItem)
		{
		}
		else
		{
			numberRegester = editNumberRegester.getStr();
			accountGUID = editAccounts.getGUID();

			if (accountGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				Global.showMes(R.string.meg_check_account);
				return false;
			}
			if (!bondsAdapter.checkDetails(accountGUID))
			{
				Global.showMes(R.string.meg_check_account);
				return false;
			}
			if (bondsPatterns.isMandatoryNumberRegester)
			{
				if (numberRegester.equals(""))
				{
					Global.showMes(R.string.meg_please_check_reference_number);
					return false;
				}
			}
		}

		if (!Global.isCheckConnect(this))
		{
			Global.showMes(R.string.meg_error_saving);
			return false;
		}

		lastSaveGuid = currentGuid;

		//Update Condition
		String temp = "";
		temp = " update " + tableName;
		temp = temp + " set  Date = ?, Notes = ?, CurrencyGUID = ?, CurrencyVal = ?, SecurityID = ?, ModifiedDate = ?, UserGUID = ? ";
		if (isEntryBonds)
		{
		}
		else
		{
			temp = temp + " , BondsPatternsGUID = ?, NumberRegester = ?, AccountGUID = ?, DeviceSave = ? ";
		}
		temp = temp + " where GUID = ? ";

		ArbDbStatement sqlite = Global.con().compileStatement(temp);

		sqlite.bindDate(1, date);
		sqlite.bindStr(2, notes);
		sqlite.bindGuid(3, getCurrencyGUID());
		sqlite.bindDouble(4, getCurrencyVal());
		sqlite.bindInt(5, f_SecurityID);
		sqlite.bindDateTime(6, Global.getDateTimeNow());
		sqlite.bindGuid(7, Global.userGUID);

		// i tracks the last bound index, so the WHERE GUID placeholder is 8 for entry bonds and 12
		// for regular bonds.
		int i = 7;
		if (isEntryBonds)
		{
		}
		else
		{
			sqlite.bindGuid(8, bondPatternsGUID);
			sqlite.bindStr(9, numberRegester);
			sqlite.bindGuid(10, accountGUID);

			sqlite.bindInt(11, Global.getDeviceSave());

			i = 11;
		}
		sqlite.bindGuid(i + 1, currentGuid);

		sqlite.executeUpdate();

		//Details
		String currencyGUID = spinnerCurrency.getGUID();
		double currencyVal = editTie.getDouble();
		if (currencyVal == 0)
			currencyVal = 1.0;

		if (isEntryBonds)
			bondsAdapter.saveDetailsEntry(currentGuid, currencyGUID, currencyVal);
		else
			bondsAdapter.saveDetailsBond(currentGuid, date, currencyGUID, currencyVal, f_SecurityID);

		// Updates the stack entry with the existing number and GUID; 1 marks a modification.
		addStateRow(currentNumber, currentGuid, 1, 0, countItems); //Update at Stack List

		Global.showMes(R.string.meg_update_successfully);

		return true;
	}

	/**
	 * Clears the form only when isClear and isNewAfterModified are both set; in every case it
	 * refreshes the card state.
	 */
	@Override
	public void afterModified(boolean isClear, boolean isClearOrClose)
	{
		super.afterModified(isClear, isClearOrClose);

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (isClear && ArbDbSetting.isNewAfterModified)
					{
						clearRow();
					}

					startChangeCard();
				}
				catch (Exception e)
				{
					Global.addError("Acc1035", e);
				}
			}
		});
	}

	/**
	 * Runs the base load first, then reads the master row on the calling thread and fills the
	 * controls on the UI thread. The cursor is closed inside that Runnable after its last read, so
	 * it must stay open until the Runnable runs. The detail array is reset and a new adapter built
	 * through reloadDetails(true).
	 */
	@Override
	public void getRecord(String argGuid)
	{
		super.getRecord(argGuid);

		try
		{
			indexDetails = -1;

			//Master
			String temp = "";
			temp = " where GUID = '" + argGuid + "'";
			// Entry bonds read IsPosted; regular bonds read AccountGUID and NumberRegester
			// instead.
			if (isEntryBonds)
			{
				temp = " select Number, Date, CurrencyGUID, CurrencyVal, Notes, SecurityID, IsRecycleBin, ModifiedDate, UserGUID " +
						" , IsPosted " +
						" from " + tableName +
						temp;
			}
			else
			{
				temp = " select Number, Date, CurrencyGUID, CurrencyVal, Notes, SecurityID, IsRecycleBin, ModifiedDate, UserGUID " +
						" , AccountGUID, NumberRegester " +
						" from " + tableName +
						temp;
			}
			ArbDbCursor cursor = Global.con().rawQuery(temp);
			cursor.moveToFirst();

			if (!cursor.isAfterLast())
			{
				//get Record Security
				getRecordSecurity(cursor);

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							//Date
							String date = cursor.getDate("Date");
							editDate.setDate(date);

							//Account
							if (isEntryBonds)
							{
								isPostedBond = cursor.getBool("IsPosted");
							}
							else
							{
								String accountGUID = cursor.getGuid("AccountGUID");
								String numberRegester = cursor.getStr("NumberRegester");

								editNumberRegester.setText(numberRegester);
								editAccounts.setGUID(accountGUID);
							}

							editNotes.setText(cursor.getStr("Notes"));
							spinnerCurrency.setGUID(cursor.getGuid("CurrencyGUID"));
							//currencyVal
							indexChangeCurrency = spinnerCurrency.getIndex();
							editTie.setPrice(cursor.getDouble("CurrencyVal"));


							if (cursor != null)
							{
								cursor.close(); // Close Cursor
							}


							reloadDetails(true); //Detailes


							reloadTotal(); //Reload Total

							startChangeCard();

						}
						catch (Exception e)
						{
							Global.addError("Acc566", e);
						}
					}
				});

			}
		}
		catch (Exception e)
		{
			Global.addError("Acc567", e);
		}
	}

	/**
	 * An explicit add from the button, so validation messages are shown.
	 */
	public void clickAddItems(View view)
	{
		addRowItems(true);
	}

	/**
	 * Reads the line inputs and, when the line currency is the nil GUID, falls back to the header
	 * currency, name and rate. It rejects a line with no account or with bad amounts, appends the
	 * line through addItems, then clears the line inputs but leaves the line currency as it is.
	 */
	public void addRowItems(boolean isMesWarn)
	{
		try
		{
			double debit = editDebit.getDouble();
			double credit = editCredit.getDouble();
			double vatValue = editVatValue.getDouble();
			double vatRate = editVatRate.getDouble();
			String notes = editNotesItems.getStr();
			String accGUID = editAccountsItems.getGUID();
			String costGUID = editCostItems.getGUID();
			String costName = editCostItems.getName();
			String currencyName = spinnerCurrencyItems.getName();
			String currencyGUID = spinnerCurrencyItems.getGUID();
			double currencyVal = editTieItems.getDouble();
			if (currencyGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				currencyName = spinnerCurrency.getName();
				currencyGUID = spinnerCurrency.getGUID();
				currencyVal = editTie.getDouble();
			}
			if (accGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				if (isMesWarn)
					Global.showMes(R.string.meg_check_account);
				return;
			}
			// Requires one side only and unequal sides: debit 100 with credit 0 passes, while 0/0
			// and 50/50 are rejected.
			if ((debit > 0 && credit > 0) || debit == credit)
			{
				if (isMesWarn)
					Global.showMes(R.string.meg_check_amount);
				return;
			}

			addItems(accGUID, debit, credit, notes, currencyName, currencyGUID, currencyVal, costName, costGUID, vatValue, vatRate);

			//Clear Variables
			editAccountsItems.setGUID("00000000-0000-0000-0000-000000000000"); editDebit.setText("");
			editCredit.setText("");
			editVatValue.setText("");
			editVatRate.setText("");
			editNotesItems.setText("");
			editCostItems.setGUID("00000000-0000-0000-0000-000000000000");

			reloadTotal(); //Reload Total

		}
		catch (Exception e)
		{
			Global.addError("Acc162", e);
		}
	}

	/**
	 * Looks up the account with its tax through a left join; if no row is found, nothing is
	 * appended, but the method still returns true. A found row fills the next FDetails slot, and
	 * the list is refreshed in place before the new row is selected.
	 */
	private boolean addItems //Return true
			(
					String accountGUID, double debit, double credit, String notes
					, String currencyName, String currencyGUID, double currencyVal, String costName, String costGUID, double vatValue, double vatRate
			)
	{
		try
		{
			String temp = " select Accounts.GUID, Accounts." + Global.getFieldName() + " as Name, Accounts.Type as AccType " +
					" , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID " +
					" , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName " +
					" , Coalesce(Taxes.Price, 0) as TaxPrice " +
					" , Coalesce(Taxes.Type, 0) as TaxType " +
					" from Accounts " +
					" left join Taxes on Taxes.GUID = TaxGUID " +
					" where Accounts.GUID = '" + accountGUID + "'";
			ArbDbCursor cursor = null;
			try
			{
				cursor = Global.conSync().rawQuery(temp);
				cursor.moveToFirst();

				if (!cursor.isAfterLast())
				{
					++indexDetails;

					FDetails[indexDetails] = new ArbDbClass.TAdapterBonds(); //Create

					FDetails[indexDetails].Number = (indexDetails + 1);
					FDetails[indexDetails].guid = Global.newGuid();
					FDetails[indexDetails].accGUID = cursor.getGuid("GUID");
					FDetails[indexDetails].accName = cursor.getStr("Name");
					FDetails[indexDetails].accType = cursor.getInt("AccType");
					FDetails[indexDetails].debit = debit;
					FDetails[indexDetails].credit = credit;
					FDetails[indexDetails].vatValue = vatValue;
					FDetails[indexDetails].vatRate = vatRate;
					FDetails[indexDetails].currencyCode = currencyName;
					FDetails[indexDetails].currencyGUID = currencyGUID;
					FDetails[indexDetails].currencyTie = currencyVal;
					FDetails[indexDetails].costName = costName;
					FDetails[indexDetails].costGUID = costGUID;
					FDetails[indexDetails].notes = notes;
					// With calculated VAT, the tax data replaces the typed rate. TaxType 0 stores
					// the price negated, so a price of 15 becomes -15; any other type keeps 15.
					if (bondsPatterns.isCalVAT)
					{
						FDetails[indexDetails].taxGUID = cursor.getGuid("TaxGUID");
						FDetails[indexDetails].taxName = cursor.getStr("TaxName");
						FDetails[indexDetails].taxPrice = cursor.getDouble("TaxPrice");
						FDetails[indexDetails].taxType = cursor.getInt("TaxType");

						double vatRate1 = cursor.getDouble("TaxPrice");
						if (cursor.getInt("TaxType") == 0)
							FDetails[indexDetails].vatRate = vatRate1 * -1;
						else
							FDetails[indexDetails].vatRate = vatRate1;
					}

					reloadDetails(false);

					bondsAdapter.setSelect(FDetails[indexDetails].guid);
				}
			}
			finally
			{
				// The finally block closes the cursor even when filling the row throws.
				if (cursor != null)
				{
					cursor.close();
				}
			}

			reloadTotal();
		}
		catch (Exception e)
		{
			Global.addError("Acc157", e);
		}

		return true;
	}

	/**
	 * updateVat runs first so the VAT total reflects the current lines. Balance is judged on the
	 * formatted strings, so a gap smaller than display precision shows as balanced (blue/green);
	 * otherwise both totals turn red.
	 */
	@Override
	public void reloadTotal()
	{
		try
		{
			bondsAdapter.updateVat();

			double credit = bondsAdapter.getTotalCredit();
			double debit = bondsAdapter.getTotalDebit();
			double vat = bondsAdapter.getTotalVat();
			editCreditTotal.setText(ArbDbFormat.price(credit));
			editDebitTotal.setText(ArbDbFormat.price(debit));
			editVatTotal.setText(ArbDbFormat.price(vat));

			if (ArbDbFormat.price(credit).equals(ArbDbFormat.price(debit)))
			{
				editCreditTotal.setTextColor(Color.BLUE);
				editDebitTotal.setTextColor(0xFF069006);
			}
			else
			{
				editCreditTotal.setTextColor(Color.RED);
				editDebitTotal.setTextColor(Color.RED);
			}
		}
		catch (Exception e)
		{
			Global.addError("Acc570", e);
		}
	}

	/**
	 * Posts a visual refresh to the UI thread but computes its result directly from the adapter
	 * totals, using the same formatted comparison as reloadTotal. It returns false if anything
	 * throws.
	 */
	private boolean checkTotal()
	{
		try
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					reloadTotal();
				}
			});

			double credit = bondsAdapter.getTotalCredit();
			double debit = bondsAdapter.getTotalDebit();

			return ArbDbFormat.price(credit).equals(ArbDbFormat.price(debit)); //True If Equals
		}
		catch (Exception e)
		{
			Global.addError("Acc536", e);
		}

		return false;
	}

	/**
	 * Flushes the pending line silently and shows a wait dialog, then works on a background
	 * thread. Inside a transaction it saves through addOrModified, unless printing without saving
	 * is allowed. It prints only when isAdded is true, then clears the form or reloads the record.
	 * The dialog is closed in finally on every path.
	 */
	public void clickPrintBond(final View view, final boolean isLatinName, final boolean isPreview, final boolean isBillA4)
	{
		addRowItems(false);

		try
		{
			showDialogWait(view, R.string.print_please_wait);

			Thread th = new Thread()
			{
				@Override
				public void run()
				{
					String oldGuid = currentGuid;

					boolean isAdded = false;

					try
					{
						ArbDbGlobal.isCheckConnect(BondsGeneral.this);

						ArbDbGlobal.con().transactionBegin();

						//////////////////////////////////////////
						if (!isPrintNotSave())
						{
							isAdded = addOrModified(false, false);

							// If the save fails, oldGuid keeps the record that was open before,
							// and that record is reloaded after printing.
							oldGuid = isAdded ? currentGuid : oldGuid;
						}
						else
						{
							// printing without saving still prints the current record
							isAdded = true;

							oldGuid = currentGuid;
						}

						ArbDbGlobal.con().transactionSuccess();
					}
					catch (Exception e)
					{
						Global.addError("Acc021", e);
						// On failure the transaction is rolled back and the connection checked
						// again; isAdded stays false, so nothing is printed.
						ArbDbGlobal.con().transactionRollback();

						ArbDbGlobal.isCheckConnect(BondsGeneral.this);
					}
					finally
					{
						if (isAdded)
						{
							//print
							printBond(isLatinName, Global.userGUID, isPreview, modelPrintBond, isBillA4);

							if (Setting.isNewAfterPrint)
							{
								clearRowOnThread();
							}
							else
							{
								getRecord(oldGuid);
							}

							startChangeCard();
							stateButton();

						}

						closeDialogWait(view);
					}
				}
			};

			th.start();
		}
		catch (Exception e)
		{
			Global.addError("Acc898", e);
		}
	}

	/**
	 * Each print variant calls the base hook and then clickPrintBond with its own latin, preview
	 * and A4 flags.
	 */
	@Override
	public void printingLatin(View view)
	{
		super.printingLatin(view);

		clickPrintBond(view, true, Setting.isPrintPreview, false);
	}

	@Override
	public void previewBill(View view)
	{
		super.previewBill(view);

		clickPrintBond(view, false, true, false);
	}

	@Override
	public void previewLatin(View view)
	{
		super.previewLatin(view);

		clickPrintBond(view, true, true, false);
	}

	@Override
	public void previewA4(View view)
	{
		super.previewA4(view);

		clickPrintBond(view, false, true, true);
	}

	/**
	 * A normal print uses the preview setting from Setting.isPrintPreview.
	 */
	public void clickPrint(View view)
	{
		clickPrintBond(view, false, Setting.isPrintPreview, false);
	}

	/**
	 * A zero rate and any exception both give 1.0, so amounts converted with this rate are never
	 * multiplied by zero.
	 */
	public double getCurrencyVal()
	{
		try
		{
			double currencyVal = editTie.getDouble();
			return currencyVal == 0 ? 1.0 : currencyVal;
		}
		catch (Exception e)
		{
			Global.addError("Acc463", e);
		}
		return 1.0;
	}

	/**
	 * If reading the spinner fails, the database's default currency is returned.
	 */
	public String getCurrencyGUID()
	{
		try
		{
			return spinnerCurrency.getGUID();
		}
		catch (Exception e)
		{
			Global.addError("Acc463", e);
		}
		return Global.infoDB.CurrencyDefGUID;
	}

	public class save_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			clickSave(view);
		}
	}

	public class add_items_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			clickAddItems(view);
		}
	}

	public class print_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			clickPrint(view);
		}
	}

	public class origin_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			clickOrigin(view);
		}
	}

	/**
	 * A long press opens the bond printer menu instead of printing directly.
	 */
	private class print_latin_clicker implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View view)
		{
			new AppMenuPrinterBond().execute(BondsGeneral.this, view);
			return true;
		}
	}

	/**
	 * When the pattern sets isDeleteFinal, the detail rows are deleted through the adapter before
	 * the base class deletes the master.
	 */
	@Override
	public void deleteRow() throws Exception
	{
		if (bondsPatterns.isDeleteFinal)
		{
			bondsAdapter.deleteDetails(currentGuid);
		}

		super.deleteRow();
	}

	public void clickOrigin(View view)
	{
	}

}
