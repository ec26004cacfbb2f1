/*
 * Drives an Android screen for one bond of a pattern: it reads the pattern row from BondsPatterns,
 * shows or hides fields from its flags, and lets the user set a bond account, a face account, an
 * amount, a currency rate and VAT. Saving writes a Bonds row and then a one-item journal entry
 * through entryPoster, both tagged with originGUID; loading reverses this by joining the bond with
 * its entry items, accounts and taxes and folding VAT rows back into amount, VAT value and rate.
 * recalcTotals derives VAT from the signed rate and fills the totals, and the listenersActive flag
 * stops the VAT text watchers from re-entering it while code sets fields. onCreate must call
 * startSetting before it attaches the watchers, because startSetting binds the editors they use;
 * printing runs on worker threads and may first save a new bond inside a transaction.
 */
package acc.app.accapp;

import common.AppConfig;
import common.BaseDocumentActivity;
import common.PrintMenu;
import common.RecordViewModel;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.CurrencySpinner;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.ArbDbEditButton;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.FeatureLicense;
import acc.db.arbdatabase.AccountSelector;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AccountRecord;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.HeaderInfo;
import acc.db.arbdatabase.EntryItem;
import acc.db.arbdatabase.BondData;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

/**
 * The editor fields stay null until startSetting binds them from the layout; pattern, recordGUID,
 * recordNumber and originGUID are not declared here and come from BaseDocumentActivity, whose save
 * flow these overrides plug into.
 */
public class BondsSmart extends BaseDocumentActivity {

	public ArbDbEditButton numberEdit;
	public ArbDBEditText amountEdit = null;
	public AccountsEdit accountEdit, faceAccountEdit;
	public CalendarEdit dateEdit;

	/**
	 * Holds the currency rate; getCurrencyRate and saveEntry read it and treat 0 as 1.
	 */
	public ArbDBEditTotal tieTotal;
    public ArbDBEditText vatValueEdit;
    public ArbDBEditText vatRateEdit;
	public CurrencySpinner currencySpinner;
	public CostEdit costEdit;

	/**
	 * creditTotal shows the amount and vatTotal the VAT value; debitTotal only gets a colour,
	 * since onCreate hides its layout.
	 */
	public ArbDBEditTotal debitTotal, creditTotal, vatTotal;

	public ArbDbButton originButton;
	/**
	 * True when the pattern's default face account has child accounts; the face account picker is
	 * then limited to those children and resetForm does not preset the face account.
	 */
	public boolean hasParentAccount = false;

	public final static int defaultIndex = 0;

	/**
	 * Collects the single entry item in saveEntry and writes the journal entry; prepare, addItems
	 * and writeEntry are called on it in that order.
	 */
	public final RecordViewModel entryPoster = new RecordViewModel();


	/**
	 * Spinner position whose rate was last filled in, or -1 after the base currency is chosen, so
	 * picking a foreign currency again reloads its rate.
	 */
	public int currencyIndex = -1;
	/**
	 * False while code sets VAT fields itself; the VAT watchers act only when it is true. It
	 * starts false so the setup in onCreate does not trigger them.
	 */
	public boolean listenersActive = false;


	/**
	 * Any failure during setup, and a missing pattern row, closes the screen through
	 * errorSettingClose.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bonds_smart);

		try {
			patternGUID = getExtrasGUID("PatternsGUID");


			// The pattern GUID comes from the intent extras, and quoteText doubles its single
			// quotes before it is placed in the SQL text.
			ArbDbCursor d = AppContext.getReadDb().rawQuery(" select * from BondsPatterns where GUID = '" + quoteText(patternGUID) + "' ");
			try {
				d.moveToFirst();
				// With no matching pattern the screen closes before any view is set up; the
				// finally block still closes the cursor on that return.
				if(d.isAfterLast() == false)
				{
					pattern.name = d.getStr(AppContext.getNameField());
					pattern.isFieldDebit = d.getBool("IsFieldDebit");
					pattern.isCostCenter = d.getBool("IsCostCenter");
					pattern.isCostAccBoth = d.getBool("IsCostAccBoth");
					pattern.defAccGUID = d.getGuid("DefAccGUID");
					pattern.defAccFaceGUID = d.getGuid("DefAccFaceGUID");
					pattern.isShowNumberRegester = d.getBool("IsShowNumberRegester");
					pattern.type = d.getInt("Type");
					pattern.isFieldVATValue = d.getBool("IsFieldVATValue");
					pattern.isFieldVATRate = d.getBool("IsFieldVATRate");
					pattern.isCalVAT = d.getBool("IsCalVAT");
					pattern.defVatAccGUID = d.getGuid("DefVatAccGUID");

					pattern.isFieldCurrency = d.getBool("IsFieldCurrency");
					pattern.isFieldTie = d.getBool("IsFieldTie");
					d.getBool("IsFieldEquivalent");
					pattern.isEntryEachItem = d.getBool("IsEntryEachItem");
					pattern.isMandatoryNumberRegester = d.getBool("IsMandatoryNumberRegester");
					pattern.isDeleteFinal = d.getBool("IsDeleteFinal");
					pattern.isNotChangeAccount = d.getBool("IsNotChangeAccount");


				}
				else
				{
					errorSettingClose();
					return;
				}
			} finally {
				d.close();
			}


			// The global setting overrides the pattern, so final deletion stays on only when both
			// permit it.
			if (AppSettings.allowDeleteFinal() == false)
				pattern.isDeleteFinal = false;


			// Counts accounts whose parent is the default face account; any child at all makes
			// startSetting filter the face picker to those children.
			if(pattern.defAccFaceGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
				if (AppContext.getReadDb().getCount("Accounts", "ParentGuid = '" + pattern.defAccFaceGUID + "'") > 0)
					hasParentAccount = true;
			}


			titleText = pattern.name;


			ArbDbButton butPrint = findViewById(R.id.butPrint);
			butPrint.setOnClickListener(new PrintClickListener());
			butPrint.setOnLongClickListener(new PrintLongClickListener());
			butPrint.setIcon(R.drawable.but_print);

			ArbDbButton butSave = findViewById(R.id.butSave);
			butSave.setOnClickListener(new SaveClickListener());
			butSave.setIcon(R.drawable.but_save);

			originButton = findViewById(R.id.butOrigin);
			originButton.setOnClickListener(new OriginClickListener());
			originButton.setIcon(R.drawable.but_bond);

			debitTotal = findViewById(R.id.editDebitTotal);
			creditTotal = findViewById(R.id.editCreditTotal);
			vatTotal = findViewById(R.id.editVatTotal);
			((TextView)findViewById(R.id.textCreditTotal)).setText(getLang(R.string.total));
			// Only one total is shown, labelled as the total; the debit total layout is made
			// invisible but keeps its space.
			findViewById(R.id.layoutDebitTotal).setVisibility(View.INVISIBLE);

			// startSetting binds amountEdit, vatValueEdit, vatRateEdit and the other editors, so
			// it must run before the code below dereferences them.
			startSetting();

			// deleteFinal takes the pattern flag after the AppSettings override above has been
			// applied.
			deleteFinal = pattern.isDeleteFinal;
			updateControls();

			gravityLayoutView(R.id.layoutTitleMain);

			if(AppSettings.useCurrency == false)
			{
				findViewById(R.id.textCurrency).setVisibility(View.GONE);
				findViewById(R.id.layoutCurrency).setVisibility(View.GONE);
			}
			// The cost field is shown only when cost centers are on both globally and in the
			// pattern.
			if((AppSettings.useCostCenters() == false) || (pattern.isCostCenter == false))
			{
				findViewById(R.id.textCost).setVisibility(View.GONE);
				findViewById(R.id.editCost).setVisibility(View.GONE);
			}
			if(pattern.isShowNumberRegester == false)
			{
				findViewById(R.id.textNumberRegester).setVisibility(View.GONE);
				findViewById(R.id.editNumberRegester).setVisibility(View.GONE);
			}
            if(pattern.isFieldVATValue == false)
            {
                findViewById(R.id.textVatValue).setVisibility(View.GONE);
                findViewById(R.id.editVatValue).setVisibility(View.GONE);
            }
            if(pattern.isFieldVATRate == false)
            {
                findViewById(R.id.textVatRate).setVisibility(View.GONE);
                findViewById(R.id.editVatRate).setVisibility(View.GONE);
            }
            // The VAT total stays visible if the pattern has a VAT value field, a VAT rate field
            // or VAT calculation.
            if((pattern.isFieldVATValue == false) && (pattern.isFieldVATRate == false) && (pattern.isCalVAT == false))
            {
                findViewById(R.id.layoutVatTotal).setVisibility(View.GONE);
            }

			// Block access hides the save area while the rest of the form stays shown.
			if(getAccessMode() == AccessMode.Block)
				findViewById(R.id.layoutSave).setVisibility(View.GONE);

			if(pattern.isVatReadOnly) {
                vatValueEdit.setReadOnly();
                vatRateEdit.setReadOnly();
            }

            ((TextView)findViewById(R.id.textAccounts)).setText((pattern.isFieldDebit
                    ? getLang(R.string.payment_account)
                    : getLang(R.string.receipt_account)));

			// Recalculates on every amount edit regardless of listenersActive; recalcTotals lowers
			// the flag itself, so its own write to the VAT value does not re-enter through the VAT
			// watcher.
			amountEdit.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
					recalcTotals();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});

            // A VAT value typed by hand clears the rate, because recalcTotals replaces the value
            // with a computed one whenever the rate is non-zero. The flag is lowered first so
            // clearing the rate does not run the rate watcher.
            vatValueEdit.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    if(listenersActive)
                    {
                        listenersActive = false;
                        vatRateEdit.setText("");
                        recalcTotals();
                        listenersActive = true;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            // A new rate recomputes the VAT value; the flag is lowered so the resulting write to
            // the value field does not clear the rate again.
            vatRateEdit.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    if(listenersActive)
                    {
                        listenersActive = false;
                        recalcTotals();
                        listenersActive = true;
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

			// Only now, with every field set up, do the VAT watchers start acting.
			listenersActive = true;

		}

		catch (Exception ex)
		{
			ArbGlobal.addError("Acc163", ex);
			errorSettingClose();
		}
	}

	/**
	 * Sets the table, column names and SQL filters the base class uses, binds every editor, wires
	 * the currency and face account listeners, and calls the base startSetting last.
	 */
	@Override
	public final void startSetting()
	{

		numberColumn = "Number"; dateColumn = "Date"; sortColumn = "Date";
		// patternFilter limits numbering in insertBond to bonds of this pattern; recycleFilter
		// also skips bonds marked as in the recycle bin.
		patternFilter = " (BondsPatternsGUID = '" + quoteText(patternGUID) + "') ";
		recycleFilter = " (BondsPatternsGUID = '" + quoteText(patternGUID) + "') and (IsRecycleBin = 0) ";

		tableName = "Bonds";

		loadPattern(patternGUID, true, false);

		isBill = false;
		isOrder = false;
		isBond = true;
		isEditable = true;
		isStore = false;
		imageEnabled = BaseActivity.useImages;

		if(imageEnabled)
			findViewById(R.id.include_bill_image).setVisibility(View.VISIBLE);

		dateEdit = findViewById(R.id.editDate);
		dateEdit.setup(this);
		// The date stays editable only when the pattern allows date changes and the user holds the
		// allow_changes_date permission.
		if(pattern.allowChangeDate == false || AppConfig.checkPermission("allow_changes_date") == false)
			dateEdit.setEnabled(false);

		numberEdit = findViewById(R.id.editNumberRegester);
		accountEdit = findViewById(R.id.editAccounts);
		accountEdit.labelView = (TextView)findViewById(R.id.textAccounts);
		accountEdit.init(this);

		if(pattern.type == 3)// Employee
			((TextView)findViewById(R.id.textAccuntBund)).setText(AppContext.getLangText(R.string.employee));

		faceAccountEdit = findViewById(R.id.editAccFace);
		faceAccountEdit.labelView = (TextView)findViewById(R.id.textAccuntBund);
		// The face account picker carries the account's IsForceCostCenter and CostGUID values,
		// which applyHoldAccount reads back as hold1 and hold2.
		faceAccountEdit.hold1Field = "IsForceCostCenter";
		faceAccountEdit.hold2Field = "CostGUID";

		faceAccountEdit.init(this);
		if(hasParentAccount) {
			if (pattern.defAccFaceGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
				// " and " is added only when a filter already exists: an empty filter becomes
				// "(ParentGUID = 'X')", while a filter F becomes "F and (ParentGUID = 'X')".
				if (faceAccountEdit.filter.equals("") == false)
					faceAccountEdit.filter += " and ";

				faceAccountEdit.filter += "(ParentGUID = '" + pattern.defAccFaceGUID + "')";
			}
		}

		// With this pattern flag the bond account keeps its default and cannot be changed.
		if(pattern.isNotChangeAccount)
			accountEdit.setEnabled(false);

		amountEdit = findViewById(R.id.editAmount);
        vatValueEdit = findViewById(R.id.editVatValue);
        vatRateEdit = findViewById(R.id.editVatRate);


		currencySpinner = findViewById(R.id.spinnerCurrency);
		currencySpinner.setup(this, false, false);
		costEdit = findViewById(R.id.editCost);
		costEdit.labelView = (TextView)findViewById(R.id.textCost);
		costEdit.init(this);
		tieTotal = findViewById(R.id.editTie);

		// The form starts on the default currency at a rate of 1; a failure here is logged and
		// setup carries on.
		try	{
			currencySpinner.selectDefault();
			currencyIndex = currencySpinner.getIndex();
			tieTotal.setPrice(1);
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("Acc1036", ex);
		}


		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)	{
				try	{
					// Choosing the base currency locks the rate at 1 and resets currencyIndex to
					// -1.
					if(currencySpinner.baseIndex==position)
					{
						tieTotal.setEnabled(false);
						tieTotal.setText("1");

						currencyIndex = -1;
					}
					else
					{
						tieTotal.setEnabled(true);

						// The rate is refilled only when the position differs from currencyIndex,
						// so reselecting the same foreign currency keeps a rate the user edited.
						if(currencyIndex != position)
						{
							currencyIndex = position;
							// The rate is looked up for the chosen currency at the bond's date.
							String tieTxt = AppConfig.formatNumber(AppContext.getCurrencyVal(currencySpinner.getGUID(), dateEdit.getDate()), false);
							tieTotal.setText(tieTxt);
						}
					}
				}
				catch (Exception ex) {ArbGlobal.addError("Acc520", ex);}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});


		// Picking a face account applies its held cost center, sets the tax account, and with VAT
		// calculation on presets the VAT rate from the account's tax.
		faceAccountEdit.setOnSetGuid(new AccountSelector.AccountGuidListener() {

			@Override
			public void onGuidSet(AccountRecord record, String name)
			{
				applyHoldAccount();


                setTaxAccount(record.guid);


                if(pattern.isCalVAT)
                {
                    String accGUID = record.guid;

                    try
                    {
                        // Coalesce gives an account with no tax a price of 0 and type 0, and a
                        // zero price leaves the current rate untouched below.
                        String sqlStr = "" +
                                " select Accounts.GUID, Accounts." + AppContext.getNameField() + " as Name  " +
                                " , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID " +
                                " , Coalesce(Taxes." + AppContext.getNameField() + ", '') as TaxName " +
                                " , Coalesce(Taxes.Price, 0) as TaxPrice " +
                                " , Coalesce(Taxes.Type, 0) as TaxType " +
                                " from Accounts " +
                                " left join Taxes on Taxes.GUID = TaxGUID " +
                                " where Accounts.GUID = '" + accGUID + "'" +
                                "";

                        ArbDbCursor d = AppContext.getReadDb().rawQuery(sqlStr);
                        try {
                            d.moveToFirst();
                            if (!d.isAfterLast()) {

                                d.getGuid("TaxGUID");
                                d.getStr("TaxName");
                                double taxPrice = d.getDouble("TaxPrice");
                                int taxType = d.getInt("TaxType");


                                if (pattern.isCalVAT) {
                                    if (taxPrice != 0) {
                                        // Type 0 taxes are stored as a negative rate: a price of
                                        // 15 with type 0 becomes -15, which recalcTotals reads
                                        // back as type 0 with rate 15, while a type 1 price of 15
                                        // stays 15 and is read as type 1.
                                        if (taxType == 0)
                                            vatRateEdit.setPrice(taxPrice * -1.0);
                                        else
                                            vatRateEdit.setPrice(taxPrice);
                                    }
                                }

                            }
                        } finally {
                            d.close();
                        }

                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc157", ex);
                    }
                }



			}
		});


		// The base setup runs only after every editor here is bound.
		super.startSetting();
	}

	/**
	 * Checks in order and stops at the first failure with a message: both accounts set, date
	 * accepted by checkDate, the two accounts different, amount not zero; only then does the base
	 * validation run. Any exception counts as invalid.
	 */
	@Override
	public final boolean validateForm() {
		try {

			String accountGUID = accountEdit.getGUID();
			String accountFaceGUID = faceAccountEdit.getGUID();

			double dAmount = amountEdit.getDouble();

			// A bond account equal to the all-zero GUID is rejected, and so is such a face account
			// below.
			if(accountGUID.equals("00000000-0000-0000-0000-000000000000") == true)
			{
				AppContext.showMessage(R.string.meg_check_account);
				return false;
			}

			if(accountFaceGUID.equals("00000000-0000-0000-0000-000000000000") == true)
			{
				AppContext.showMessage(R.string.meg_check_account);
				return false;
			}


			if(checkDate(dateEdit.getDateNoTime()) == false) return false;


			// The GUIDs are compared ignoring case, so one account written in upper and in lower
			// case letters still counts as the same.
			if (accountFaceGUID.toUpperCase().equals(accountGUID.toUpperCase())) {
				AppContext.showMessage(R.string.meg_check_account);
				return false;
			}

			// Only an exact zero is rejected; negative amounts pass.
			if (dAmount == 0) {
				AppContext.showMessage(R.string.meg_check_amount);
				return false;
			}

			return super.validateForm();
		}
		catch (Exception ex) {
			ArbGlobal.addError("Acc568", ex);
			return false;
		}
	}

	/**
	 * Writes a new Bonds row with the next number of this pattern, then its journal entry, then
	 * the log and image; the base insertBond can stop the whole insert first.
	 */
	@Override
	public final boolean insertBond(boolean endPosting, boolean isTemp) throws Exception {


		if (super.insertBond(endPosting, isTemp) == false) return false;

		// The number is one past the highest of this pattern's bonds: a highest number of 41 gives
		// 42.
		int _number = AppContext.getMaxNumber(tableName, patternFilter) + 1;

		String bondDate = dateEdit.getDate();
		String bondDateTime = dateEdit.getDateTime();
		final String bondGUID = ArbSQLGlobal.newGuid();
		String bondNote = notesEdit.getStr();
		String bondAccountGUID = accountEdit.getGUID();
		double dAmount = amountEdit.getDouble();
		String bondNumberRegester = numberEdit.getStr();

		// An all-zero originGUID is replaced by a new GUID; it is stored as the bond's EntryGUID
		// and passed to writeEntry in saveEntry, which ties the bond to its entry.
		if(originGUID.equals("00000000-0000-0000-0000-000000000000"))
			originGUID = ArbSQLGlobal.newGuid();

		// The 17 placeholders are bound by position below, so the column list and the bind indexes
		// must stay in the same order.
		String sqlStr = ""
				+ " insert into Bonds "
				+ " (Number, GUID, Date, DateTime, BondsPatternsGUID, Notes, AccountGUID, CurrencyGUID, CurrencyVal, NumberRegester, DeviceSave, DeviceID, SecurityID, IsOffline, EntryGUID, ModifiedDate, UserGUID) "
				+ " values "
				+ " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

		ArbDbStatement st = AppContext.getWriteDb().compileStatement(sqlStr);
		st.bindInt(1, _number);
		st.bindGuid(2, bondGUID);
		st.bindDate(3, bondDate);
		st.bindDateTime(4, bondDateTime);
		st.bindGuid(5, patternGUID);
		st.bindStr(6, bondNote);
		st.bindGuid(7, bondAccountGUID);
		st.bindGuid(8, getCurrencyGuid());
		st.bindDouble(9, getCurrencyRate());
		st.bindStr(10, bondNumberRegester);

		st.bindInt(11, AppContext.getDeviceSave());
		st.bindInt(12, AppSettings.deviceID);
		st.bindInt(13, securityID);
		st.bindBool(14, AppContext.session.isOffline);
		st.bindGuid(15, originGUID);

		st.bindDateTime(16, AppContext.getDateTimeNow());
		st.bindGuid(17, AppContext.userGUID);

		st.executeInsert();


		// The entry is written after the bond row, under the new bondGUID. saveEntry logs and
		// rethrows its failures, so the bond save fails with them.
		saveEntry(bondGUID);


		AppContext.showMessage(R.string.meg_added_successfully);


		// The saved record stays current only when posting continues or the save is temporary.
		// Otherwise recordGUID keeps its previous value.
		if((endPosting == false) || (isTemp == true))
		{
			recordGUID = bondGUID;
			recordNumber = _number;
		}


		// Logs the insert with action code 0; updateBond passes 1.
		writeLog(_number, bondGUID, 0, dAmount, 0);


		// The image is saved on the UI thread after the database rows are written.
		runOnUiThread(new Runnable() {
			public void run() {
				if(imageEnabled) saveImage(bondGUID);

			}});

		updateControls();

		return true;
	}

    /**
     * Runs on the UI thread. After an insert with newAfterSave set the form is cleared; otherwise,
     * for an offline change without newAfterSave, the bond is reloaded from recordGUID and
     * recordNumber. An offline insert with newAfterSave set is cleared, not reloaded.
     */
    @Override
    public final void refreshAfterChange(final boolean insertMode, final boolean offline) {
        runOnUiThread(new Runnable() {
            public void run() {

                try {

                    if(insertMode && AppSettings.newAfterSave == true)
                        resetForm();

                    else if(offline == true && AppSettings.newAfterSave == false)
                        loadBond(recordGUID, recordNumber);

                } catch (Exception ex) {
                    ArbGlobal.addError("Acc822", ex);
                }
            }
        });
    }

    /**
     * Clears the form after a delete only when invoiceMode is set and the newAfterDelete setting
     * is on.
     */
    @Override
    public final void clearIfAllowed(final boolean invoiceMode, final boolean posting) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if((invoiceMode == true) && (AppSettings.newAfterDelete == true))
                        resetForm();

                } catch (Exception ex) {
                    ArbGlobal.addError("Acc823", ex);
                }
            }
        });
    }

	/**
	 * Rewrites the current bond row in place; Number and EntryGUID are not in the update, so the
	 * bond keeps its number and its link to the entry, and saveEntry then writes the entry again
	 * under recordGUID.
	 */
	@Override
	public final boolean updateBond(boolean endPosting, boolean isTemp) throws Exception {

		if (super.updateBond(endPosting, isTemp) == false) return false;

		String bondDate = dateEdit.getDate();
		String bondDateTime = dateEdit.getDateTime();

		String bondNote = notesEdit.getStr();
		String bondAccountGUID = accountEdit.getGUID();

		faceAccountEdit.getGUID();
		String bondNumberRegester = numberEdit.getStr();
		double dAmount = amountEdit.getDouble();


		String sqlStr = ""
				+ " update Bonds set "
				+ " Date = ?, DateTime = ?, BondsPatternsGUID = ?, Notes = ? , AccountGUID = ?, CurrencyGUID = ?, CurrencyVal = ?, NumberRegester = ?, DeviceSave = ?, DeviceID = ?, SecurityID = ?, IsOffline = ?, ModifiedDate = ?, UserGUID = ? "
				+ " where GUID = ? ";

		ArbDbStatement st = AppContext.getWriteDb().compileStatement(sqlStr);
		st.bindDate(1, bondDate);
		st.bindDateTime(2, bondDateTime);
		st.bindGuid(3, patternGUID);
		st.bindStr(4, bondNote);
		st.bindGuid(5, bondAccountGUID);
		st.bindGuid(6, getCurrencyGuid());
		st.bindDouble(7, getCurrencyRate());
		st.bindStr(8, bondNumberRegester);

		st.bindInt(9, AppContext.getDeviceSave());
		st.bindInt(10, AppSettings.deviceID);
		st.bindInt(11, securityID);
		st.bindBool(12, AppContext.session.isOffline);
        st.bindDateTime(13, AppContext.getDateTimeNow());
        st.bindGuid(14, AppContext.userGUID);


		// recordGUID, bound last as the 15th parameter, selects the row to update.
		st.bindGuid(15, recordGUID);

		st.executeUpdate();


		saveEntry(recordGUID);


		writeLog(recordNumber, recordGUID, 1, dAmount, 0);


		runOnUiThread(new Runnable() {
			public void run() {
				if(imageEnabled) saveImage(recordGUID);

			}});


		showMes(R.string.meg_update_successfully);

		return true;
	}


	/**
	 * Reads the bond and all its entry items in one query, one row per item, builds a BondData
	 * from them, and then fills the form on the UI thread.
	 */
	@Override
	public final void loadBond(String guid, int number)
			throws Exception {
		super.loadBond(guid, number);

        String sqlStr = ""
                + " select Bon.Number, Bon.Date, Bon.AccountGUID as AccBond, Bon.Notes, Bon.NumberRegester, Bon.CurrencyGUID, Bon.CurrencyVal, Bon.EntryGUID, ParentVatGUID, Bon.SecurityID, Bon.IsRecycleBin, Bon.ModifiedDate, Bon.UserGUID, "
                + " EntryBondsItems.AccountGUID, EntryBondsItems.Debit, EntryBondsItems.Credit, EntryBondsItems.CostGUID, EntryBondsItems.ParentVatGUID "
                + " , Accounts.TaxGUID "
                + " , Coalesce(Taxes.Price, 0) as TaxPrice "
                + " , Coalesce(Taxes.Type, 0) as TaxType "
                + " , EntryBonds.Number as EntryNum "
                + " from " + tableName + " as Bon "
                + " inner join EntryBondsItems on EntryBondsItems.ParentGUID = Bon.EntryGUID "
                + " inner join EntryBonds on EntryBonds.GUID = Bon.EntryGUID "
                + " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID "
                + " left join Taxes on Taxes.GUID = Accounts.TaxGUID "
                + " where Bon.GUID = '" + guid + "'"
                + " order by EntryBondsItems.ParentVatGUID";

        BondData d = new BondData();

		ArbDbCursor cursor = AppContext.getWriteDb().rawQuery(sqlStr);

        // loadRecordInfo runs for each row until the first bond row, one with an all-zero
        // ParentVatGUID, clears readHeader.
        boolean readHeader = true;
        // Entry amounts are divided by this rate; it stays 1 when the bond's CurrencyVal is 0,
        // which keeps the division defined. A debit of 750 with a stored rate of 3.75 loads as
        // 200.
        double bondRate = 1;
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
            if(readHeader) loadRecordInfo(cursor);

		    boolean isHead = cursor.getGuid("ParentVatGUID").equals("00000000-0000-0000-0000-000000000000");
		    if(isHead) //Bond
            {
                if(readHeader) {
                    d.date = cursor.getDate("Date");;
                    d.accountGUID = cursor.getGuid("AccBond");
                    d.notes = cursor.getStr("Notes");
                    d.numberRegester = cursor.getStr("NumberRegester");
                    d.currencyGUID = cursor.getGuid("CurrencyGUID");
                    currencyIndex = currencySpinner.getIndex();
                    d.currencyVal = cursor.getDouble("CurrencyVal");
                    if(d.currencyVal != 0) bondRate = d.currencyVal;
                    d.loaded = true;

                    readHeader = false;
                }

                // Only the item on the pattern's side with a positive amount fills amount, face
                // account, cost center and tax; the opposite item, for the bond account, is passed
                // over.
                if(pattern.isFieldDebit && (cursor.getDouble("Debit") > 0))
                {
                    // Stored entry values are in base currency and are divided back by the rate
                    // stored with the bond.
                    d.amount = cursor.getDouble("Debit") / bondRate;
                    d.faceAccountGUID = cursor.getGuid("AccountGUID");
                    d.costGUID = cursor.getGuid("CostGUID");
                    d.taxPrice = cursor.getDouble("TaxPrice");
                    d.taxGUID = cursor.getGuid("TaxGUID");
                    d.taxType = cursor.getInt("TaxType");

                }
                if(!pattern.isFieldDebit && (cursor.getDouble("Credit") > 0))
                {
                    d.amount = cursor.getDouble("Credit") / bondRate;
                    d.faceAccountGUID = cursor.getGuid("AccountGUID");
                    d.costGUID = cursor.getGuid("CostGUID");
                    d.taxPrice = cursor.getDouble("TaxPrice");
                    d.taxGUID = cursor.getGuid("TaxGUID");
                    d.taxType = cursor.getInt("TaxType");
                }
            }
		    else //Vat
            {
                // VAT rows build on d.amount and d.taxGUID set from the bond rows, so the result
                // depends on bond rows being read before VAT rows.
                double d2 = 0;
                double c2 = 0;

                if(pattern.isFieldDebit)
                    d2 = d.amount;
                else
                    c2 = d.amount;



                double debit = cursor.getDouble("Debit") / bondRate;
                double credit = cursor.getDouble("Credit") / bondRate;

                // For a type 0 tax the VAT is added into the amount and the VAT value is stored
                // negated: with a debit pattern, a bond item of 100 and a VAT debit of 15 load as
                // amount 115 and VAT value -15. Other taxes keep the amount and take the VAT as
                // stored.
                if(!d.taxGUID.equals("00000000-0000-0000-0000-000000000000") && d.taxType == 0)
                {
                    if(d2 != 0)
                    {
                        if(debit != 0)
                            d.amount = d2 + debit;
                    }
                    if(c2 != 0)
                    {
                        if(credit != 0)
                            d.amount = c2 + credit;
                    }
                    if(debit != 0)
                        d.vatValue = (debit * -1.0);
                    if(credit != 0)
                    {
                        credit *= -1.0;
                        d.vatValue = credit;
                    }
                }
                else
                {
                    if(debit != 0)
                        d.vatValue = debit;
                    if(credit != 0)
                        d.vatValue = credit;
                }



                // The rate is recovered only if recomputing VAT from the amount and the signed
                // rate matches the stored VAT value to the cent, compared scaled by 100 through
                // isZero; otherwise the rate is 0, which stops recalcTotals from replacing the
                // loaded VAT value.
                if(pattern.isCalVAT)
                {
                    double dVatValue = d.vatValue;
                    double dAmount = d.amount;

                    double taxPrice = d.taxPrice;
                    if(taxPrice != 0 && dVatValue != 0 && dAmount != 0)
                    {
                        double _taxPrice;

                        if(d.taxType == 0)
                            _taxPrice = taxPrice * -1.0;
                        else
                            _taxPrice = taxPrice;

                        double _VatValue = FeatureLicense.calcVat(dAmount, _taxPrice);

                        if(AppContext.isZero((_VatValue * 100.0) - (dVatValue * 100.0)))
                            d.vatRate = _taxPrice;
                        else
                            d.vatRate = 0;
                    }
                }
            }

			cursor.moveToNext();
		}

		final BondData record = d;

		// The cursor stays open here and is reread, then closed in the runnable's finally block on
		// the UI thread.
		final ArbDbCursor entryCursor = cursor;

        //UI
		runOnUiThread(new Runnable() {
			public void run() {
				try {

					// Every row carries the same EntryGUID and EntryNum, so the first row is
					// enough to show the origin button.
					entryCursor.moveToFirst();
					if(entryCursor.isAfterLast() == false) {

						String entryGUID = entryCursor.getGuid("EntryGUID");
						int entryNum = entryCursor.getInt("EntryNum");
						showEntryOrigin(entryNum, entryGUID);
					}

					// When no bond row was read, the form is left as it was.
					if(record.loaded)
						loadBondRecord(BondsSmart.this, record);

				}

				catch (Exception ex) {
					ArbGlobal.addError("Acc566", ex);
				}

				finally {
					if(entryCursor != null) {
						try {
							entryCursor.close();
						}
						catch (Exception ex) {
							ArbGlobal.addError("Acc566", ex);
						}
					}
				}
			}});

	}


    /**
     * Copies a loaded BondData into the screen's editors. The currency is selected and
     * currencyIndex set before the stored rate is written, and the VAT fields are set with
     * listenersActive lowered so the value watcher does not clear the rate; recalcTotals then
     * rebuilds the totals and recomputes the VAT value from the rate when the rate is not zero.
     */
    public static void loadBondRecord(BondsSmart screen, BondData record)
    {
        try
        {
            screen.dateEdit.setDate(record.date);
            screen.accountEdit.setGUID(record.accountGUID);
            screen.notesEdit.setText(record.notes);
            screen.numberEdit.setText(record.numberRegester);
            screen.currencySpinner.selectGUID(record.currencyGUID);
			screen.currencyIndex = screen.currencySpinner.getIndex();
            screen.tieTotal.setPrice(record.currencyVal);
			// The tax account is set from the bond account recorded in the bond row.
			screen.setTaxAccount(record.accountGUID);
            // The amount is already in the bond currency.
            screen.amountEdit.setPrice(record.amount);
            screen.faceAccountEdit.setGUID(record.faceAccountGUID);
            screen.costEdit.setGUID(record.costGUID);


			screen.listenersActive = false;
            screen.vatRateEdit.setPrice(record.vatRate);
            screen.vatValueEdit.setPrice(record.vatValue);
            screen.listenersActive = true;

            screen.recalcTotals();
            screen.updateControls();
        }
        catch (Exception ex)
        {
            ArbGlobal.addError("Acc819", ex);
        }


    }

    /**
     * Builds one entry item for the face account on the pattern's side, as debit or credit,
     * carrying the amount, VAT value, VAT rate, currency, rate and cost center, then prepares,
     * fills and writes the entry for bondGUID.
     */
    public final void saveEntry(String bondGUID) {

        try {

            String accountGUID = accountEdit.getGUID();

            String currencyGUID = currencySpinner.getGUID();
            String currencyCode = currencySpinner.getCode();

            String costGUID = costEdit.getGUID();
            String costName = costEdit.getName();

            String note = notesEdit.getStr();

            String bondDate = dateEdit.getDate();
            String bondDateTime = dateEdit.getDateTime();

            double tie = tieTotal.getDouble();
			// A rate of 0 is written as 1, so the entry never carries a zero rate.
			if(tie == 0)
				tie = 1;

			// The array holds exactly one item, matching the count of 1 passed to addItems.
			EntryItem[] itemsData = new EntryItem[1];

			entryPoster.prepare(this, null, itemsData, "00000000-0000-0000-0000-000000000000", recordGUID, dateEdit.getDate(), getCurrencyGuid(), getCurrencyRate(), pattern, entryPattern, false, entryOptions);

            int index = 0;


			// The two branches differ only in whether the amount goes to debit or to credit.
			if (pattern.isFieldDebit) {
                itemsData[index] = new EntryItem();

				itemsData[index].number = 1;
				itemsData[index].guid = ArbSQLGlobal.newGuid();
				itemsData[index].accountGUID = faceAccountEdit.getGUID();
				itemsData[index].accountCode = faceAccountEdit.getCode();
				itemsData[index].accountName = faceAccountEdit.getName();
				itemsData[index].debit = amountEdit.getDouble();
				itemsData[index].vatValue = vatValueEdit.getDouble();
				itemsData[index].vatRate = vatRateEdit.getDouble();
				itemsData[index].currencyCode = currencyCode;
				itemsData[index].currencyGUID = currencyGUID;
				itemsData[index].currencyVal = tie;
				itemsData[index].costName = costName;
				itemsData[index].costGUID = costGUID;
				itemsData[index].notes = note;
			} else {
                itemsData[index] = new EntryItem();

				itemsData[index].number = 1;
				itemsData[index].guid = ArbSQLGlobal.newGuid();
				itemsData[index].accountGUID = faceAccountEdit.getGUID();
				itemsData[index].accountCode = faceAccountEdit.getCode();
				itemsData[index].accountName = faceAccountEdit.getName();
				itemsData[index].credit = amountEdit.getDouble();
				itemsData[index].vatValue = vatValueEdit.getDouble();
				itemsData[index].vatRate = vatRateEdit.getDouble();
				itemsData[index].currencyCode = currencyCode;
				itemsData[index].currencyGUID = currencyGUID;
				itemsData[index].currencyVal = tie;
				itemsData[index].costName = costName;
				itemsData[index].costGUID = costGUID;
				itemsData[index].notes = note;
			}

			entryPoster.addItems(itemsData, 1, "00000000-0000-0000-0000-000000000000", bondGUID, getCurrencyGuid(), getCurrencyRate(), false);
			// writeEntry gets originGUID, the same GUID insertBond stored as the bond's EntryGUID.
			entryPoster.writeEntry(bondGUID, bondDate, bondDateTime, originGUID, accountGUID, currencyGUID, tie, securityID);

		} catch (Exception ex) {
			ArbGlobal.addError("Acc112", ex);
			throw new RuntimeException(ex);
		}

	}


	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal: a'b becomes
	 * a''b; null is returned as null.
	 */
	private static String quoteText(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Falls back to the session's default currency GUID when reading the spinner throws.
	 */
	public final String getCurrencyGuid()
	{
		try
		{
			return currencySpinner.getGUID();
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("Acc463", ex);
            return AppContext.session.defCurrencyGUID;
		}
	}

	/**
	 * Never returns 0. An empty field, a zero value or a read failure all yield 1.
	 */
	public final double getCurrencyRate()
	{
		try
		{
            // insertBond and updateBond store this as CurrencyVal, and loadBond later divides
            // entry amounts by it.
            double rate = tieTotal.getDouble();
            if(rate == 0)
                rate = 1;
			return rate;
		}
		catch (Exception ex)
		{
			ArbGlobal.addError("Acc463", ex);
            return 1;
		}
	}

	/**
	 * originGUID is set before the checks, so it is kept even when the origin layout is hidden for
	 * a bond with no entry number or for a user without the entry_bonds permission.
	 */
	public final void showEntryOrigin(int entryNumber, String entryGUID)
	{
		try {
			originGUID = entryGUID;


			if(entryNumber <= 0 || AppConfig.checkPermission("entry_bonds") == false)
			{
				findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
				return;
			}

			findViewById(R.id.layoutOrigin).setVisibility(View.VISIBLE);
			originButton.setText(getLang(R.string.entry_bonds) + ": " + Integer.toString(entryNumber));
			originButton.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc475", ex);
		}
	}

	public void clickAddItems(View v) {

	}

	/**
	 * Opens the entry screen for originGUID only when it is not the all-zero GUID and the user has
	 * the entry_bonds permission; otherwise nothing happens.
	 */
	public void clickOrigin(View v) {
		try {
			if(!originGUID.equals("00000000-0000-0000-0000-000000000000")) {
				if (AppConfig.checkPermission("entry_bonds") == true) {
					Intent intent = new Intent(this, EntryBonds.class);
					intent.putExtra("GUID", originGUID);
					startActivity(intent);
				}
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc529", ex);
		}
	}

	public void clickSetting(View v) { startActivity(new Intent(this, BaseActivity.class)); }

	/**
	 * Prints directly, not as a preview, with the company flag taken from BaseActivity.printCmp.
	 */
	public void clickPrint(View v) {
		printBond(v, false, BaseActivity.printCmp, false, true);
	}


	/**
	 * Each preview and printing variant calls its base handler and then printBond with the
	 * arguments isLatin, isCmp, isPreview and isPrint in that order.
	 */
	@Override
	public void previewA4(View v) {
        super.previewA4(v);
		printBond(v, false, true, true, true);
	}

	@Override
	public void previewA4Latin(View v) {
        super.previewA4Latin(v);
		printBond(v, true, true, true, true);
	}

	@Override
	public void previewBill(View v) {
        super.previewBill(v);
		printBond(v, false, true, false, true);
	}

	@Override
	public void previewLatin(View v) {
        super.previewLatin(v);
		printBond(v, true, true, false, true);
	}

	@Override
	public void previewWithout(View v) {
        super.previewWithout(v);
		printBond(v, false, true, false, false);
	}

	@Override
	public void printingLatin(View v) {
        super.printingLatin(v);
		printBond(v, true, BaseActivity.printCmp, false, true);
	}

	@Override
	public void printingWithout(View v) {
        super.printingWithout(v);
		printBond(v, false, BaseActivity.printCmp, false, false);
	}


	/**
	 * The print header carries the pattern name as title and the face account's name.
	 */
	public static HeaderInfo buildPostingInfo(BondsSmart scr) {
		HeaderInfo pi = new HeaderInfo(0);
		pi.title = scr.pattern.name;
		pi.accountName = scr.faceAccountEdit.getName();
		return pi;
	}

	/**
	 * Has two paths: when isPrint is false or the screen is view-only, the report is printed on a
	 * worker thread without saving; otherwise the form is validated on the calling thread, and a
	 * worker thread checks the printer, saves a new bond inside a transaction, commits, and then
	 * prints and either starts a new record or reloads the saved one.
	 */
	public final void printBond(final View v, final boolean isLatin, final boolean isCmp, final boolean isPreview, boolean isPrint) {

		// The settings may swap the Latin and Arabic layouts
		final boolean latinMode = AppSettings.reverseLatin ? !isLatin : isLatin;


		// previewWithout passes isPrint false and always takes this path; clickPrint passes
		// isPrint true and takes it only when isViewOnly holds.
		if((isPrint && isViewOnly()) || (isPrint == false))
		{
			// The wait dialog is closed in the worker's finally block whether printing fails or
			// not.
			showDialogWait(v, R.string.print_please_wait, false);

			Thread th = new Thread() {
				public void run() {
					try {

						printReport(latinMode,
								AppContext.userGUID, isCmp, isPreview,
								buildPostingInfo(BondsSmart.this));

					} catch (Exception ex) {
						ArbGlobal.addError("Acc1130", ex);
					}
				    finally {
						closeDialogWait(v);
					}
				}
			};

			th.start();
		}
		else
		{
			if(validateForm() == false) return;

			try {

				showDialogWait(v, R.string.print_please_wait, false);

				Thread th = new Thread() {
				public void run() {

					// Without a printer the dialog is closed and nothing is saved or printed.
					if (!checkPrinter(v)) {
						closeDialogWait(v);
						return;
					}

					// Starts from the current record so a reload still has a target if neither
					// branch below sets these.
					int savedNumber = recordNumber;
					String savedGuid = recordGUID;
					boolean succes = false;
					boolean saved = false;

					try {

						AppContext.getWriteDb().transactionBegin();

						boolean isEdit = isEditMode();

						// An existing record is printed as is, a new one is saved first
						if (isEdit) {
							savedNumber = recordNumber;
							savedGuid = recordGUID;
							succes = true;
						} else if (saveRecord(false, false)) {
							savedNumber = recordNumber;
							savedGuid = recordGUID;
							succes = true;
							saved = true;
						}

						// afterSaveRecord runs only for a bond saved here, inside the same
						// transaction.
						if (saved)
							afterSaveRecord(savedGuid);


						AppContext.getWriteDb().transactionSuccess();

					} catch (Exception ex) {
						ArbGlobal.addError("Acc685", ex);
						// A failure in saveRecord leaves succes false, so after the rollback
						// nothing is printed.
						AppContext.getWriteDb().transactionRollback();
						AppContext.onRollback(BondsSmart.this);
					}
					finally {

						// Printing and the reload run after the transaction has ended, still on
						// the worker thread.
						if (succes) {


							printReport(latinMode,
									AppContext.userGUID, isCmp, isPreview,
									buildPostingInfo(BondsSmart.this));

							// newAfterPrint starts a blank record; otherwise the saved bond is
							// reloaded by its number and GUID.
							if (AppSettings.newAfterPrint) {
								newRecord();
							} else
								reloadRecord(savedNumber, savedGuid);

							updateControls();
						}

						closeDialogWait(v);
					}

				}
				};

				th.start();
			}

			catch (Exception ex) {
				ArbGlobal.addError("Acc900", ex);
			}
		}
	}


	/**
	 * The report file name is built from the preview or print reports path, the fixed name
	 * BondSmart and the current language code.
	 */
	@Override
	public final String getReportTitle(boolean isPreview) {
		return DbStringHelper.buildReportName(AppSettings.getReportsPath(isPreview), "BondSmart", AppContext.getLangCode());
	}

	/**
	 * Clears the base fields, then this screen's editors, and restores defaults: the bond account
	 * from the pattern, or BaseActivity.defAccountGUID when the pattern's default is the all-zero
	 * GUID, and the face account only when no parent filter is in force. It also resets the tax
	 * account, reapplies the held cost center and hides the origin area.
	 */
	@Override
	public final void resetForm() {
		clearFields(true);
		try {
			costEdit.clearSelection();
			notesEdit.setText("");
			amountEdit.setText("");
            vatValueEdit.setText("");
            vatRateEdit.setText("");


			accountEdit.setGUID(!pattern.defAccGUID.equals("00000000-0000-0000-0000-000000000000") ? pattern.defAccGUID : BaseActivity.defAccountGUID);
			if(hasParentAccount == false)
				faceAccountEdit.setGUID(pattern.defAccFaceGUID);

			currencySpinner.selectDefault();
			numberEdit.clearText();

			setTaxAccount("00000000-0000-0000-0000-000000000000");

			applyHoldAccount();

			findViewById(R.id.layoutOrigin).setVisibility(View.GONE);

			updateControls();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc166", ex);
		}
	}

	/**
	 * Copies the face account's held cost center into the cost field when the pattern uses cost
	 * centers, hold1 converts to true and hold2 is neither empty nor the all-zero GUID; otherwise
	 * the cost field is left alone.
	 */
	public final void applyHoldAccount() {
		try {

			if (pattern.isCostCenter) {
				if (ArbConvert.StrToBool(faceAccountEdit.getHold1())) {
					if (!faceAccountEdit.getHold2().equals("00000000-0000-0000-0000-000000000000") && !faceAccountEdit.getHold2().equals(""))
						costEdit.setGUID(faceAccountEdit.getHold2());
				}
			}
		} catch (Exception ex) {
			ArbGlobal.addError("Acc165", ex);
		}
	}


    /**
     * Derives the VAT value from the amount and the signed rate, then fills the totals.
     * listenersActive is lowered for the whole run and set back in finally, even after an error,
     * so writing the VAT value does not reach the VAT watchers.
     */
    @Override
    public final void recalcTotals()
    {
        listenersActive = false;
        try
        {

            double _itemAmount = amountEdit.getDouble();
            double _vatRate = vatRateEdit.getDouble();
            double _vatValue = 0;

            // With a zero rate the VAT value is left as entered, which is how a hand-typed value
            // survives.
            if(_vatRate != 0)
            {
                // A negative rate marks the other tax type
                int rateType = 0;

                if(_vatRate < 0.0)
                    _vatRate *= -1.0;
                else
                    rateType = 1;

                // The VAT is computed on the absolute amount, so an amount of -200 at rate -15 is
                // passed to calcVatValue as type 0, amount 200 and rate 15.
                double _absAmount = _itemAmount;
                if(_absAmount < 0.0)
                    _absAmount = _absAmount * -1.0;


                if((_absAmount != 0) && (_vatRate != 0))
                    _vatValue = FeatureLicense.calcVatValue(rateType, _absAmount, _vatRate);

                vatValueEdit.setPrice(_vatValue);
            }

            double _vatValueFinal = vatValueEdit.getDouble();

            // creditTotal shows the amount without VAT and vatTotal the VAT value, whichever side
            // the pattern uses.
            double deTotal = _itemAmount;
            double vatTotalTxt = _vatValueFinal;

            creditTotal.setPrice(deTotal);
            vatTotal.setPrice(vatTotalTxt);

            // Colours mark the side: blue on the total for debit patterns, with a fixed colour on
            // the debit total, and red on both for credit patterns.
            if(pattern.isFieldDebit) {
                creditTotal.setTextColor(Color.BLUE);
                debitTotal.setTextColor(0xFF069006);
            }
            else {
                creditTotal.setTextColor(Color.RED);
                debitTotal.setTextColor(Color.RED);
            }

        }
        catch (Exception ex)
        {
            ArbGlobal.addError("Acc570", ex);
        }
        finally
        {
            listenersActive = true;
        }
    }

	/**
	 * Forwards a click on the print button to clickPrint.
	 */
	public final class PrintClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			BondsSmart.this.clickPrint(v);
		}
	}

	/**
	 * A long press opens the print menu instead; returning true consumes the press so no click
	 * follows it.
	 */
	public final class PrintLongClickListener implements View.OnLongClickListener
	{
		public boolean onLongClick(View v)
		{
			PrintMenu m = new PrintMenu(1);
			m.show(BondsSmart.this, v);
			return true;
		}
	}

	/**
	 * Forwards a click on the save button to clickSave from the base activity.
	 */
	public final class SaveClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			BondsSmart.this.clickSave(v);
		}
	}

	/**
	 * Forwards a click on the origin button to clickOrigin.
	 */
	public final class OriginClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			BondsSmart.this.clickOrigin(v);
		}
	}

}
