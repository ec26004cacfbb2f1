/*
 * Provides the Android card screen for editing POS bond patterns stored in the PosBondsPatterns
 * table. createCard sets the layout and then calls startSetting, which finds and configures every
 * widget before handing over to the base card setup. loadFields copies a cursor row into the
 * widgets, bindFields writes them back as statement parameters, and validateSave checks the
 * entries before the base save runs. onRecordChanged counts the PosBonds rows that use the current
 * pattern and enables the currency spinner only when there are none.
 */
package acc.app.accapp;

import common.AppConstants;
import common.ParamBinder;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.BondPosTypeSpinner;
import acc.app.acclib.BondsPatternsEdit;
import acc.app.acclib.CurrencySpinner;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.SqlFormat;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardPosBondsPatterns extends BaseCardActivity {

	/**
	 * Each check box stands for one Is* column listed in addFields; loadFields and bindFields
	 * handle them in that same sequence.
	 */
	public CheckBox fieldAccountCheck, fieldDebitCheck, fieldCreditCheck,
			fieldVatValueCheck, fieldVatRateCheck, fieldNotesCheck,
			calVatCheck, showNumberRegisterCheck, readOnlyVatCheck,
			deleteFinalCheck;
	public ArbDBEditText printInfoEdit;
	public AccountsEdit defAccountEdit, defFaceAccountEdit, defVatAccountEdit;
	public CurrencySpinner currencySpinner;
	public BondsPatternsEdit bondsPatternsEdit;
	public BondPosTypeSpinner bondTypeSpinner;

	@Override
	public final int bindFields(ArbDbStatement stmt, int i) throws SQLException {
		// Type is stored as the spinner's index, and loadFields restores it with setSelection on
		// that index, so the order of AppConstants.bondPosTypes fixes what each stored number
		// means.
		final int type = bondTypeSpinner.getIndex();
		// Each helper takes the current position, and its result becomes the position for the next
		// call. The first call is pre-incremented past the caller's last slot. A run that ends in
		// a direct stmt call uses i as it is, then ++i steps on to the next slot.
		i = ParamBinder.bindAccount(defAccountEdit, stmt, ++i, i, 1);
		i = ParamBinder.bindAccount(defFaceAccountEdit, stmt, i, i, 1);
		i = ParamBinder.bindAccount(defVatAccountEdit, stmt, i, i, 1);
		stmt.bindGuid(i, bondsPatternsEdit.getGUID());

		stmt.bindGuid(++i, currencySpinner.getGUID());
		i = ParamBinder.bindText(printInfoEdit, stmt, ++i, i ,1);

		// Binding order mirrors the column order in addFields, column for column, from DefAccGUID
		// through Type.
		i = ParamBinder.bindCheck(fieldAccountCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(fieldDebitCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(fieldCreditCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(fieldVatValueCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(fieldVatRateCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(fieldNotesCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(calVatCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(showNumberRegisterCheck, stmt, i, i, 1);
		i = ParamBinder.bindCheck(readOnlyVatCheck, stmt, i, i, 1);
		stmt.bindBool(i, deleteFinalCheck.isChecked());
		stmt.bindInt(++i, type);

		// Returns the position of the last parameter bound, which is the Type value.
		return i;
	}

	@Override
	public final void startSetting() {
		// Runs from createCard after the layout is set, because every findViewById below reads
		// from that layout.
		String bonds = AppContext.getLang(R.string.bonds_patterns);
		((TextView) findViewById(R.id.textTitle)).setText(bonds);
		tableName = "PosBondsPatterns";
		// This names the PosBonds.BondsPatternsGUID reference, the same link that onRecordChanged
		// counts before it allows a currency change.
		addUsedIn("PosBonds", "BondsPatternsGUID");
		findViewById(R.id.layoutDefFace).setVisibility(LinearLayout.VISIBLE);

		setCardKey("bills_patterns", false, false);
                isPatternCard = true;

		defAccountEdit = (AccountsEdit) findViewById(R.id.editDefAcc);
		defAccountEdit.nameText = (TextView) findViewById(R.id.textDefAcc);
		defAccountEdit.setupAccount(this);

		defFaceAccountEdit = (AccountsEdit) findViewById(R.id.editDefFace);
		defFaceAccountEdit.nameText = (TextView) findViewById(R.id.textDefFace);
		defFaceAccountEdit.setupFaceAccount(this);

		bondTypeSpinner = (BondPosTypeSpinner) findViewById(R.id.spinnerBondType);
		// A failure while setting up the type list is logged under its code, and the rest of the
		// card still wires up.
		try {
			bondTypeSpinner.setupTypes(this, null, AppConstants.bondPosTypes);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc229", ex);
		}

		defVatAccountEdit = (AccountsEdit) findViewById(R.id.editDefVatAcc);
		defVatAccountEdit.nameText = (TextView) findViewById(R.id.textDefVatAcc);
		defVatAccountEdit.setupAccount(this);

		currencySpinner = (CurrencySpinner) findViewById(R.id.spinnerCurrency);
		currencySpinner.setupCurrencies(this, false, false);

		// The merge-pattern picker looks up BondsPatterns rows filtered to IsView = 1, with
		// showAll off; validateSave refuses to save while it is empty.
		bondsPatternsEdit = (BondsPatternsEdit) findViewById(R.id.editBondsPatterns);
		bondsPatternsEdit.lookupTable = "BondsPatterns";
		bondsPatternsEdit.nameField = AppContext.getNameField();
		bondsPatternsEdit.codeField = AppContext.getCodeField();
		bondsPatternsEdit.showAll = false;
		bondsPatternsEdit.whereFilter = "(IsView = 1)";
		bondsPatternsEdit.setFiltered(true);
		bondsPatternsEdit.setup(this, AppContext.getDatabase());

		printInfoEdit = (ArbDBEditText) findViewById(R.id.editPrintInfo);

		fieldAccountCheck = (CheckBox) findViewById(R.id.checkFieldAccount);
		fieldDebitCheck = (CheckBox) findViewById(R.id.checkFieldDebit);
		fieldCreditCheck = (CheckBox) findViewById(R.id.checkFieldCredit);
		fieldVatValueCheck = (CheckBox) findViewById(R.id.checkFieldVATValue);
		fieldVatRateCheck = (CheckBox) findViewById(R.id.checkFieldVATRate);
		fieldNotesCheck = (CheckBox) findViewById(R.id.checkFieldNotes);
		calVatCheck = (CheckBox) findViewById(R.id.checkCalVAT);
		readOnlyVatCheck = (CheckBox) findViewById(R.id.checkReadOnlyVAT);
		deleteFinalCheck = (CheckBox) findViewById(R.id.checkDeleteFinal);
                showNumberRegisterCheck = (CheckBox) findViewById(R.id.checkShowNumberRegester);
                // Set only after every widget field has been assigned, and before
                // super.startSetting runs.
                isFieldsReady = true;

                // Hides sections of the card layout that this card does not fill or save.
                findViewById(R.id.layoutCostCenter).setVisibility(LinearLayout.GONE);
                findViewById(R.id.layoutCostAccBoth).setVisibility(LinearLayout.GONE);
                findViewById(R.id.layoutFieldCurrency).setVisibility(LinearLayout.GONE);
                findViewById(R.id.layoutFieldTie).setVisibility(LinearLayout.GONE);
                findViewById(R.id.layoutFieldEquivalent).setVisibility(LinearLayout.GONE);
                findViewById(R.id.layoutColor).setVisibility(LinearLayout.GONE);
                findViewById(R.id.layoutEntryEachItem).setVisibility(LinearLayout.GONE);
               findViewById(R.id.layoutMandatoryNumberRegester).setVisibility(LinearLayout.GONE);

		// Without full access the delete-final box is disabled, but its loaded state is still
		// shown and still written by bindFields.
		if (!AppSettings.hasFullAccess())
			deleteFinalCheck.setEnabled(false);

		// Base setup runs once the widgets exist; the header centring below comes after it.
		super.startSetting();
                
                
                TextView tvTableFields = (TextView) findViewById(R.id.textTableFields);
                tvTableFields.setGravity(android.view.Gravity.CENTER);
                
                TextView tvBondProperties = (TextView) findViewById(R.id.textBondProperties);
                tvBondProperties.setGravity(android.view.Gravity.CENTER);
                
                
                TextView tvValidityOptions = (TextView) findViewById(R.id.textValidityOptions);
                tvValidityOptions.setGravity(android.view.Gravity.CENTER);
	}

	@Override
	public final void clearFields(boolean logOut) {
		// The print-info edit is cleared after the base call; a failure there is logged under its
		// code instead of being thrown.
		super.clearFields(true);
		try {
			printInfoEdit.clearValue();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc172", ex);
		}
	}

	@Override
	public final void loadFields(ArbDbCursor c) throws Exception {
		// Reads the same columns that addFields lists, each into the widget that bindFields later
		// writes it from.
		defAccountEdit.setGUID(c.getGuid("DefAccGUID"));
		defFaceAccountEdit.setGUID(c.getGuid("DefAccFaceGUID"));
		defVatAccountEdit.setGUID(c.getGuid("DefVatAccGUID"));
		bondsPatternsEdit.setGUID(c.getGuid("MergePatternsGUID"));
		bondsPatternsEdit.setGUID(c.getGuid("MergePatternsGUID"));

		// An empty currency falls back to the default currency
		String guid = c.getGuid("DefCurrencyGUID");
		if (guid.equals("00000000-0000-0000-0000-000000000000"))
			guid = AppContext.defaultCurrency.guid;
		currencySpinner.selectGuid(guid);

		printInfoEdit.setStr(c.getStr("PrintInfo"));

		fieldAccountCheck.setChecked(c.getBool("IsFieldAccount"));
		fieldDebitCheck.setChecked(c.getBool("IsFieldDebit"));
		fieldCreditCheck.setChecked(c.getBool("IsFieldCredit"));
		fieldVatValueCheck.setChecked(c.getBool("IsFieldVATValue"));
		fieldVatRateCheck.setChecked(c.getBool("IsFieldVATRate"));
		fieldNotesCheck.setChecked(c.getBool("IsFieldNotes"));
		calVatCheck.setChecked(c.getBool("IsCalVAT"));
		showNumberRegisterCheck.setChecked(c.getBool("IsShowNumberRegester"));
		readOnlyVatCheck.setChecked(c.getBool("IsReadOnlyVAT"));
		deleteFinalCheck.setChecked(c.getBool("IsDeleteFinal"));
		// Type holds the spinner index that bindFields saved.
		final int type = c.getInt("Type");
		bondTypeSpinner.setSelection(type);
	}

	@Override
	public final void createCard() {
		setContentView(R.layout.card_bondspospatterns);
		startSetting();
	}

	@Override
	public final void addFields() {
		addField("DefAccGUID");
		addField("DefAccFaceGUID");
		addField("DefVatAccGUID");
		addField("MergePatternsGUID");
		addField("DefCurrencyGUID");
		addField("PrintInfo");
		addField("IsFieldAccount");
		addField("IsFieldDebit");
		addField("IsFieldCredit");
		addField("IsFieldVATValue");
		addField("IsFieldVATRate");
		addField("IsFieldNotes");
		addField("IsCalVAT");
		addField("IsShowNumberRegester");
		addField("IsReadOnlyVAT");
		addField("IsDeleteFinal");
		addField("Type");
	}

	@Override
	public final void onRecordChanged(String guid, int state) {
		super.onRecordChanged(guid, state);
		try {
			// The currency may only be changed while no bond uses this pattern
			boolean canChange = guid.equals("00000000-0000-0000-0000-000000000000");
			// For a stored pattern, the currency stays editable only when no PosBonds row
			// references it. For example, a pattern used by 3 bonds gives a count of 3, so the
			// spinner is disabled.
			if (!canChange) {
				canChange = AppContext.getDatabase().getCount("PosBonds",
						"BondsPatternsGUID = " + SqlFormat.quote(guid)) == 0;
			}
                        
                        // Copied into a final local because the anonymous Runnable can only
                        // capture effectively final variables, and canChange is reassigned above.
                        final boolean currencyEnabled = canChange;
                        
                        // The enable change is posted to the UI thread; on Android, runOnUiThread
                        // runs it at once if the caller is already on that thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    currencySpinner.setEnabled(currencyEnabled);
                                } catch (Exception ex) {
                                        ArbGlobal.addError("DB189", ex);
                                }
                            }
                        });
			
		} catch (Exception ex) {
		}
	}

	@Override
	public final boolean validateSave() {

            try {
                // A merge pattern is required; without one a message is shown and the save stops.
                if (bondsPatternsEdit.isEmpty()) {
                    showMes(R.string.meg_check_bond);
                    return false;
                }

                // Debit and credit are exclusive: if both are ticked, credit is unticked without a
                // message and the save goes on with debit only.
                if (fieldDebitCheck.isChecked() && fieldCreditCheck.isChecked())
                    fieldCreditCheck.setChecked(false);

                // Any VAT option (calculation, rate field or value field) needs a default VAT
                // account.
                if (calVatCheck.isChecked() || fieldVatRateCheck.isChecked() || fieldVatValueCheck.isChecked()) {
                    if (defVatAccountEdit.isEmpty()) {
                        showMes(R.string.meg_please_sure_tax_account);
                        return false;
                    }
                }

                // The base validation decides only after these card checks pass.
                return super.validateSave();
            } catch (Exception ex) {
                // Any exception is logged and treated as a failed validation, so nothing is saved.
                ArbGlobal.addError("Acc1113", ex);
                return false;
            }

	}

}
