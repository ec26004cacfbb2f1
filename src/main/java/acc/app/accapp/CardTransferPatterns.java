/*
 * Edits one TransferPatterns row that pairs a source side with a destination side. Each side has a
 * bill pattern, a default store and six default accounts (bill, cash, bank, discount, extra, tax);
 * the row also holds a default price index and six flags. startSetting finds and attaches every
 * editor. loadFields, registerSyncFields and bindParams then walk the same 23 columns in one fixed
 * order. isValid requires both patterns, and when auto entry is on it also requires the source
 * bill and cash accounts.
 */
package acc.app.accapp;

import binding.ParamBinder;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.BillsPatternsEdit;
import acc.app.acclib.PriceSpinner;
import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.BaseCardActivity;

import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardTransferPatterns extends BaseCardActivity {

	/**
	 * Source-side default accounts. startSetting gives each of them a caption label, while its To
	 * partner gets none.
	 */
	public AccountsEdit defBillAccFrom;
	public AccountsEdit defCashAccFrom;
	public AccountsEdit defBankAccFrom;
	public AccountsEdit defDiscAccFrom;
	public AccountsEdit defExtraAccFrom;
	public AccountsEdit defTaxAccFrom;
	/**
	 * Source store and bill pattern, stored as DefStoreFromGUID and PatternsFromGUID.
	 */
	public StoresEdit defStoreFrom;
	public BillsPatternsEdit patternsFrom;
	/**
	 * Destination-side counterparts of the six accounts, the store and the pattern above, read
	 * from and written to the matching To columns.
	 */
	public AccountsEdit defBillAccTo;
	public AccountsEdit defCashAccTo;
	public AccountsEdit defBankAccTo;
	public AccountsEdit defDiscAccTo;
	public AccountsEdit defExtraAccTo;
	public AccountsEdit defTaxAccTo;
	public StoresEdit defStoreTo;
	public BillsPatternsEdit patternsTo;
	/**
	 * Default price index: it is stored as DefPrice and restored through setSelection.
	 */
	public PriceSpinner defPriceSpinner;
	/**
	 * Flag boxes. A checked autoEntryCheck makes isValid demand the source bill and cash accounts.
	 */
	public CheckBox autoEntryCheck;
	public CheckBox unityCheck;
	public CheckBox priceCheck;
	public CheckBox vatCheck;
	public CheckBox notesCheck;
	public CheckBox customerCheck;

	/**
	 * Only the two pattern pickers and the customer flag are reset here. If a pattern clear
	 * throws, the resets after it are skipped and the error is logged as Acc172.
	 */
	@Override
	public final void clearFields(boolean refresh) {

		super.clearFields(true);
		try {
			patternsFrom.clear();
			patternsTo.clear();
			customerCheck.setChecked(false);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc172", ex);
		}

	}

	/**
	 * pos moves in two ways. A direct ms.bind call increments pos first, while a ParamBinder call
	 * receives pos and the next bind reuses its result unchanged. So slots 7, 15 and 23 bind at
	 * the value the preceding ParamBinder call returned, and slots 8 and 16 step one past it.
	 * Entering with pos 0, the first source account gets ++pos, which is 1. The order matches
	 * loadFields and registerSyncFields.
	 */
	@Override
	public final int bindParams(ArbDbStatement ms, int pos) throws SQLException {
		
		/*1*/pos = ParamBinder.bindEditor(defBillAccFrom,ms,++pos,pos, 1);
		/*2*/pos = ParamBinder.bindEditor(defCashAccFrom,ms,pos,pos, 1);
		/*3*/pos = ParamBinder.bindEditor(defBankAccFrom,ms,pos,pos, 1);
		/*4*/pos = ParamBinder.bindEditor(defDiscAccFrom,ms,pos,pos, 1);
		/*5*/pos = ParamBinder.bindEditor(defExtraAccFrom,ms,pos,pos, 1);
		/*6*/pos = ParamBinder.bindEditor(defTaxAccFrom,ms,pos,pos, 1);
		/*7*/ms.bindGuid(pos,defStoreFrom.getGUID());
		/*8*/ms.bindGuid(++pos,patternsFrom.getGUID());
		/*9*/pos = ParamBinder.bindEditor(defBillAccTo,ms,++pos,pos, 1);
		/*10*/pos = ParamBinder.bindEditor(defCashAccTo,ms,pos,pos, 1);
		/*11*/pos = ParamBinder.bindEditor(defBankAccTo,ms,pos,pos, 1);
		/*12*/pos = ParamBinder.bindEditor(defDiscAccTo,ms,pos,pos, 1);
		/*13*/pos = ParamBinder.bindEditor(defExtraAccTo,ms,pos,pos, 1);
		/*14*/pos = ParamBinder.bindEditor(defTaxAccTo,ms,pos,pos, 1);
		/*15*/ms.bindGuid(pos,defStoreTo.getGUID());
		/*16*/ms.bindGuid(++pos,patternsTo.getGUID());
		/*17*/ms.bindInt(++pos,defPriceSpinner.getIndex());
		/*18*/pos = ParamBinder.bindCheck(autoEntryCheck,ms,++pos,pos, 1);
		/*19*/pos = ParamBinder.bindCheck(unityCheck,ms,pos,pos, 1);
		/*20*/pos = ParamBinder.bindCheck(priceCheck,ms,pos,pos, 1);
		/*21*/pos = ParamBinder.bindCheck(vatCheck,ms,pos,pos, 1);
		/*22*/pos = ParamBinder.bindCheck(customerCheck,ms,pos,pos, 1);
		/*23*/ms.bindBool(pos, notesCheck.isChecked());
		// Returns the index used for the notes flag, the last parameter bound.
		return pos;
	}

	/**
	 * Reads the 23 columns back into the editors in binding order. DefPrice is an index passed
	 * straight to setSelection.
	 */
	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {

		/*1*/defBillAccFrom.setGUID(cr.getGuid("DefBillAccFromGUID"));
		/*2*/defCashAccFrom.setGUID(cr.getGuid("DefCashAccFromGUID"));
		/*3*/defBankAccFrom.setGUID(cr.getGuid("DefBankAccFromGUID"));
		/*4*/defDiscAccFrom.setGUID(cr.getGuid("DefDiscAccFromGUID"));
		/*5*/defExtraAccFrom.setGUID(cr.getGuid("DefExtraAccFromGUID"));
		/*6*/defTaxAccFrom.setGUID(cr.getGuid("DefTaxAccFromGUID"));
		/*7*/defStoreFrom.setGUID(cr.getGuid("DefStoreFromGUID"));
		/*8*/patternsFrom.setGUID(cr.getGuid("PatternsFromGUID"));
		/*9*/defBillAccTo.setGUID(cr.getGuid("DefBillAccToGUID"));
		/*10*/defCashAccTo.setGUID(cr.getGuid("DefCashAccToGUID"));
		/*11*/defBankAccTo.setGUID(cr.getGuid("DefBankAccToGUID"));
		/*12*/defDiscAccTo.setGUID(cr.getGuid("DefDiscAccToGUID"));
		/*13*/defExtraAccTo.setGUID(cr.getGuid("DefExtraAccToGUID"));
		/*14*/defTaxAccTo.setGUID(cr.getGuid("DefTaxAccToGUID"));
		/*15*/defStoreTo.setGUID(cr.getGuid("DefStoreToGUID"));
		/*16*/patternsTo.setGUID(cr.getGuid("PatternsToGUID"));
		/*17*/defPriceSpinner.setSelection(cr.getInt("DefPrice"));
		/*18*/autoEntryCheck.setChecked(cr.getBool("IsAutoEntry"));
		/*19*/unityCheck.setChecked(cr.getBool("IsUnity"));
		/*20*/priceCheck.setChecked(cr.getBool("IsPrice"));
		/*21*/vatCheck.setChecked(cr.getBool("IsVAT"));
		/*22*/customerCheck.setChecked(cr.getBool("IsCustomer"));
		/*23*/notesCheck.setChecked(cr.getBool("IsNotes"));

	}

	/**
	 * Inflates card_patternstransfers first, so the findViewById calls inside startSetting find
	 * these views.
	 */
	@Override
	public final void initLayout() {

		setContentView(R.layout.card_patternstransfers);
		startSetting();

	}

	/**
	 * Names each column once, in the same order that bindParams binds them, from
	 * DefBillAccFromGUID to IsNotes.
	 */
	@Override
	public final void registerSyncFields() {
		addSyncField("DefBillAccFromGUID");
		addSyncField("DefCashAccFromGUID");
		addSyncField("DefBankAccFromGUID");
		addSyncField("DefDiscAccFromGUID");
		addSyncField("DefExtraAccFromGUID");
		addSyncField("DefTaxAccFromGUID");
		addSyncField("DefStoreFromGUID");
		addSyncField("PatternsFromGUID");
		addSyncField("DefBillAccToGUID");
		addSyncField("DefCashAccToGUID");
		addSyncField("DefBankAccToGUID");
		addSyncField("DefDiscAccToGUID");
		addSyncField("DefExtraAccToGUID");
		addSyncField("DefTaxAccToGUID");
		addSyncField("DefStoreToGUID");
		addSyncField("PatternsToGUID");
		addSyncField("DefPrice");
		addSyncField("IsAutoEntry");
		addSyncField("IsUnity");
		addSyncField("IsPrice");
		addSyncField("IsVAT");
		addSyncField("IsCustomer");
		addSyncField("IsNotes");

	}

	@Override
	public final boolean isValid() {
		try {
			// Checks stop at the first failure and show its message. The source pattern is tested
			// before the destination pattern, and both use meg_check_bill.
			if (patternsFrom.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
				AppContext.showMessage(R.string.meg_check_bill);
				return false;
			}
			if (patternsTo.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
				AppContext.showMessage(R.string.meg_check_bill);
				return false;
			}

			// With auto entry on, the source bill account is checked before the source cash
			// account; no destination account is checked. Example: auto entry on, bill account
			// set, cash account all-zero gives meg_check_cash_account and false.
			if (autoEntryCheck.isChecked()) {
				if (defBillAccFrom.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
					AppContext.showMessage(R.string.meg_check_materials_account);
					return false;
				}
				if (defCashAccFrom.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
					AppContext.showMessage(R.string.meg_check_cash_account);
					return false;
				}
			}

			// The base validation runs only after every card check passes. Any exception is logged
			// as Acc1114 and returns false.
			return super.isValid();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc1114", ex);
			return false;
		}
	}

	@Override
	public final void startSetting() {

		String s = AppContext.getString(R.string.transfers_type);
		((TextView) findViewById(R.id.textTitle)).setText(s);
		
		tableName = "TransferPatterns";

		// Registers the TransferPatternsGUID column of TransferOperation as a link to this table.
		addLink("TransferOperation", "TransferPatternsGUID");

		setCard("bills_patterns", false, false);
		hasBindings = true;

		// Each source account editor takes its row caption from a shared text view such as
		// textDefBillAcc. The destination editor beside it is attached without a label.
		defBillAccFrom = (AccountsEdit) findViewById(R.id.editDefBillAccFrom);
		defBillAccFrom.label = (TextView) findViewById(R.id.textDefBillAcc);
		defBillAccFrom.attach(this);

		defBillAccTo = (AccountsEdit) findViewById(R.id.editDefBillAccTo);
		defBillAccTo.attach(this);

		defCashAccFrom = (AccountsEdit) findViewById(R.id.editDefCashAccFrom);
		defCashAccFrom.label = (TextView) findViewById(R.id.textDefCashAcc);
		defCashAccFrom.attach(this);

		defCashAccTo = (AccountsEdit) findViewById(R.id.editDefCashAccTo);
		defCashAccTo.attach(this);

		defBankAccFrom = (AccountsEdit) findViewById(R.id.editDefBankAccFrom);
		defBankAccFrom.label = (TextView) findViewById(R.id.textDefBankAcc);
		defBankAccFrom.attach(this);

		defBankAccTo = (AccountsEdit) findViewById(R.id.editDefBankAccTo);
		defBankAccTo.attach(this);

		defDiscAccFrom = (AccountsEdit) findViewById(R.id.editDefDiscAccFrom);
		defDiscAccFrom.label = (TextView) findViewById(R.id.textDefDiscAcc);
		defDiscAccFrom.attach(this);

		defDiscAccTo = (AccountsEdit) findViewById(R.id.editDefDiscAccTo);
		defDiscAccTo.attach(this);

		defExtraAccFrom = (AccountsEdit) findViewById(R.id.editDefExtraAccFrom);
		defExtraAccFrom.label = (TextView) findViewById(R.id.textDefExtraAcc);
		defExtraAccFrom.attach(this);

		defExtraAccTo = (AccountsEdit) findViewById(R.id.editDefExtraAccTo);
		defExtraAccTo.attach(this);

		defTaxAccFrom = (AccountsEdit) findViewById(R.id.editDefTaxAccFrom);
		defTaxAccFrom.label = (TextView) findViewById(R.id.textDefTaxAcc);
		defTaxAccFrom.attach(this);

		defTaxAccTo = (AccountsEdit) findViewById(R.id.editDefTaxAccTo);
		defTaxAccTo.attach(this);

		defStoreFrom = (StoresEdit) findViewById(R.id.editDefStoreFrom);
		defStoreFrom.label = (TextView) findViewById(R.id.textDefStore);
		defStoreFrom.attach(this);

		defStoreTo = (StoresEdit) findViewById(R.id.editDefStoreTo);
		defStoreTo.attach(this);

		patternsFrom = (BillsPatternsEdit) findViewById(R.id.editBillsPatternsFrom);
		patternsFrom.attach(this);

		patternsTo = (BillsPatternsEdit) findViewById(R.id.editBillsPatternsTo);
		patternsTo.attach(this);

		defPriceSpinner = (PriceSpinner) findViewById(R.id.spinnerDefPrice);
		// Sets up the price spinner with this card; bindParams later stores the spinner's index.
		defPriceSpinner.setup(this, false);

		autoEntryCheck = (CheckBox) findViewById(R.id.checkAutoEntry);
		unityCheck = (CheckBox) findViewById(R.id.checkUnity);
		priceCheck = (CheckBox) findViewById(R.id.checkPrice);
		vatCheck = (CheckBox) findViewById(R.id.checkVAT);
		customerCheck = (CheckBox) findViewById(R.id.checkCustomer);
		notesCheck = (CheckBox) findViewById(R.id.checkNotes);

		isEditable = true;
		super.startSetting();
		// The textOut and textIn headers are centred only after super.startSetting returns.
		TextView textOut =(TextView) findViewById(R.id.textOut);
		TextView textIn =(TextView) findViewById(R.id.textIn);
		textOut.setGravity(Gravity.CENTER);
		textIn.setGravity(Gravity.CENTER);
	}

}
