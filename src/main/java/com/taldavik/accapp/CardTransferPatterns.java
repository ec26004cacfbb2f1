/*
 * Edits one row of the TransferPatterns table on a card screen. startSetting finds the paired From
 * and To pickers (six accounts, a store and a bill pattern on each side), the price spinner and
 * six checkboxes, sets up the table, then hands over to the base card. A row comes in through
 * getRecordFiled, which fills the controls from cursor columns. It goes out through
 * addAndModifiedRowFiled, which binds the controls back in the column order declared by
 * setStartFields. isCheckBeforeAddModified decides whether a save may proceed, and clearRow resets
 * part of the form for a blank entry.
 */
package com.taldavik.accapp;

import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.BillsPatternsEdit;
import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardTransferPatterns  extends ArbDbCardGeneral {

	/**
	 * Each From picker below has a To counterpart in the next group, and they map to the
	 * DefXxxFromGUID and DefXxxToGUID columns; only the From pickers get a label TextView in
	 * startSetting.
	 */
	private AccountsEdit editDefBillAccFrom;
	private AccountsEdit editDefCashAccFrom;
	private AccountsEdit editDefBankAccFrom;
	private AccountsEdit editDefDiscAccFrom;
	private AccountsEdit editDefExtraAccFrom;
	private AccountsEdit editDefTaxAccFrom;
	private StoresEdit editDefStoreFrom;
	private BillsPatternsEdit editBillsPatternsFrom;

	private AccountsEdit editDefBillAccTo;
	private AccountsEdit editDefCashAccTo;
	private AccountsEdit editDefBankAccTo;
	private AccountsEdit editDefDiscAccTo;
	private AccountsEdit editDefExtraAccTo;
	private AccountsEdit editDefTaxAccTo;
	private StoresEdit editDefStoreTo;
	private BillsPatternsEdit editBillsPatternsTo;
	/**
	 * Its position is stored as the DefPrice int column and is applied back with setSelection when
	 * a row loads.
	 */
	private PriceSpinner  spinnerDefPrice;

	/**
	 * The six boxes map one-to-one, in this order, onto the IsAutoEntry to IsNotes boolean
	 * columns.
	 */
	private CheckBox checkAutoEntry;
	private CheckBox checkUnity; 
	private CheckBox checkPrice; 
	private CheckBox checkVAT;  
	private CheckBox checkCustomer;
	private CheckBox checkNotes; 	

	@Override
	public void loadCreate() {
		// The layout is inflated before startSetting, so every findViewById lookup there can find
		// its control.
		setContentView(R.layout.card_patternstransfers);    
		startSetting();
	}

	@Override
	public void startSetting() {
		try{
			String lang = Global.getLang(R.string.transfers_type);
			((TextView)findViewById(R.id.textTitle)).setText(lang);

			// Table name, delete rules, power key and card flags are all set inside this block,
			// before super.startSetting() is called below.
			tableName = "TransferPatterns";
			// The array has one slot, which matches the single addDeleteTable call at index 0; it
			// names TransferOperation and its TransferPatternsGUID column.
			deleteTable = new ArbDbSearchActivity.DeleteTables[1];
			addDeleteTable(0, "TransferOperation", "TransferPatternsGUID");

			openPower("bills_patterns", false,false);

			isOrderCard =true;

			// Each picker follows the same steps: find it, attach the label TextView (From side
			// only), then call execute(this) with this card.
			editDefBillAccFrom =(AccountsEdit)findViewById(R.id.editDefBillAccFrom);
			editDefBillAccFrom.textViewID = ((TextView)findViewById(R.id.textDefBillAcc));
			editDefBillAccFrom.execute(this);

			editDefBillAccTo =(AccountsEdit)findViewById(R.id.editDefBillAccTo);
			editDefBillAccTo.execute(this);

			editDefCashAccFrom =(AccountsEdit)findViewById(R.id.editDefCashAccFrom);
			editDefCashAccFrom.textViewID = ((TextView)findViewById(R.id.textDefCashAcc));
			editDefCashAccFrom.execute(this);

			editDefCashAccTo =(AccountsEdit)findViewById(R.id.editDefCashAccTo);
			editDefCashAccTo.execute(this);

			editDefBankAccFrom =(AccountsEdit)findViewById(R.id.editDefBankAccFrom);
			editDefBankAccFrom.textViewID = ((TextView)findViewById(R.id.textDefBankAcc));
			editDefBankAccFrom.execute(this);

			editDefBankAccTo =(AccountsEdit)findViewById(R.id.editDefBankAccTo);
			editDefBankAccTo.execute(this);

			editDefDiscAccFrom =(AccountsEdit)findViewById(R.id.editDefDiscAccFrom);
			editDefDiscAccFrom.textViewID = ((TextView)findViewById(R.id.textDefDiscAcc));
			editDefDiscAccFrom.execute(this);

			editDefDiscAccTo =(AccountsEdit)findViewById(R.id.editDefDiscAccTo);
			editDefDiscAccTo.execute(this);

			editDefExtraAccFrom =(AccountsEdit)findViewById(R.id.editDefExtraAccFrom);
			editDefExtraAccFrom.textViewID = ((TextView)findViewById(R.id.textDefExtraAcc));
			editDefExtraAccFrom.execute(this);

			editDefExtraAccTo =(AccountsEdit)findViewById(R.id.editDefExtraAccTo);
			editDefExtraAccTo.execute(this);

			editDefTaxAccFrom =(AccountsEdit)findViewById(R.id.editDefTaxAccFrom);
			editDefTaxAccFrom.textViewID = ((TextView)findViewById(R.id.textDefTaxAcc));
			editDefTaxAccFrom.execute(this);

			editDefTaxAccTo =(AccountsEdit)findViewById(R.id.editDefTaxAccTo);
			editDefTaxAccTo.execute(this);

			editDefStoreFrom =(StoresEdit)findViewById(R.id.editDefStoreFrom);
			editDefStoreFrom.textViewID = ((TextView)findViewById(R.id.textDefStore));
			editDefStoreFrom.execute(this);

			editDefStoreTo =(StoresEdit)findViewById(R.id.editDefStoreTo);
			editDefStoreTo.execute(this);

			editBillsPatternsFrom =(BillsPatternsEdit)findViewById(R.id.editBillsPatternsFrom);
			editBillsPatternsFrom.execute(this);

			editBillsPatternsTo =(BillsPatternsEdit)findViewById(R.id.editBillsPatternsTo);
			editBillsPatternsTo.execute(this);

			spinnerDefPrice=(PriceSpinner)findViewById(R.id.spinnerDefPrice);
			spinnerDefPrice.execute(this,false);
			
			checkAutoEntry=(CheckBox)findViewById(R.id.checkAutoEntry);
			checkUnity=(CheckBox)findViewById(R.id.checkUnity);
			checkPrice =(CheckBox)findViewById(R.id.checkPrice);
			checkVAT=(CheckBox)findViewById(R.id.checkVAT); 
			checkCustomer=(CheckBox)findViewById(R.id.checkCustomer);  
			checkNotes=(CheckBox)findViewById(R.id.checkNotes);
			  

			isEnableRefreshData =true;

		} 
		catch(Exception ex){
			// Any failure above is logged under Acc591 and skips the remaining lookups, so those
			// fields stay null; super.startSetting() still runs either way.
			Global.addError("Acc591", ex);
		}
		super.startSetting();

		// The two column headings are centred after super.startSetting(). They sit in their own
		// try, so a failure here logs under the same Acc591 code without undoing the setup above.
		try{
			TextView textOut=(TextView)findViewById(R.id.textOut);
			TextView textIn=(TextView)findViewById(R.id.textIn);
			
			textOut.setGravity(Gravity.CENTER);
			textIn.setGravity(Gravity.CENTER);

		}catch(Exception ex){
			Global.addError("Acc591", ex);
		}


	}


	/**
	 * Declares 23 columns: 16 GUIDs (8 From, then 8 To), one int and six booleans. getRecordFiled
	 * reads these same names, and addAndModifiedRowFiled binds them in this exact order.
	 */
	@Override
	public void setStartFields() { 
		addField("DefBillAccFromGUID", TTypeField.Guid);
		addField("DefCashAccFromGUID", TTypeField.Guid);
		addField("DefBankAccFromGUID", TTypeField.Guid);
		addField("DefDiscAccFromGUID", TTypeField.Guid);
		addField("DefExtraAccFromGUID", TTypeField.Guid);
		addField("DefTaxAccFromGUID", TTypeField.Guid);
		addField("DefStoreFromGUID", TTypeField.Guid);
		addField("PatternsFromGUID", TTypeField.Guid); 
		
		addField("DefBillAccToGUID", TTypeField.Guid);
		addField("DefCashAccToGUID", TTypeField.Guid);
		addField("DefBankAccToGUID", TTypeField.Guid);
		addField("DefDiscAccToGUID", TTypeField.Guid);
		addField("DefExtraAccToGUID", TTypeField.Guid);
		addField("DefTaxAccToGUID", TTypeField.Guid);
		addField("DefStoreToGUID", TTypeField.Guid);
		addField("PatternsToGUID", TTypeField.Guid); 
		
		addField("DefPrice", TTypeField.Int);

		addField("IsAutoEntry", TTypeField.Boolean);
		addField("IsUnity", TTypeField.Boolean);
		addField("IsPrice", TTypeField.Boolean);
		addField("IsVAT", TTypeField.Boolean);
		addField("IsCustomer", TTypeField.Boolean);
		addField("IsNotes", TTypeField.Boolean); 

	}

	@Override
	public void clearRow(boolean isNewClear) {
		// The base reset runs first. This override then clears only the two pattern pickers and
		// unticks the customer box; the other pickers, the spinner and the other five boxes are
		// not touched here.
		super.clearRow(isNewClear);

		try{

			editBillsPatternsFrom.clear();
			editBillsPatternsTo.clear();
			checkCustomer.setChecked(false);

		}
		catch(Exception ex){
			Global.addError("Acc172", ex);
		}

	}

	/**
	 * Fills each control from the column of the same name. If a read throws, it is logged as
	 * Acc171, and every control after that point keeps whatever it showed before.
	 */
	@Override 
	public void getRecordFiled(ArbDbCursor c) {

		try{
			
			editDefBillAccFrom.setGUID(c.getGuid("DefBillAccFromGUID")); 
			editDefCashAccFrom.setGUID(c.getGuid("DefCashAccFromGUID"));
			editDefBankAccFrom.setGUID(c.getGuid("DefBankAccFromGUID"));
			editDefDiscAccFrom.setGUID(c.getGuid("DefDiscAccFromGUID"));
			editDefExtraAccFrom.setGUID(c.getGuid("DefExtraAccFromGUID"));
			editDefTaxAccFrom.setGUID(c.getGuid("DefTaxAccFromGUID"));
			editDefStoreFrom.setGUID(c.getGuid("DefStoreFromGUID"));
			editBillsPatternsFrom.setGUID(c.getGuid("PatternsFromGUID"));
			
			editDefBillAccTo.setGUID(c.getGuid("DefBillAccToGUID")); 
			editDefCashAccTo.setGUID(c.getGuid("DefCashAccToGUID"));
			editDefBankAccTo.setGUID(c.getGuid("DefBankAccToGUID"));
			editDefDiscAccTo.setGUID(c.getGuid("DefDiscAccToGUID"));
			editDefExtraAccTo.setGUID(c.getGuid("DefExtraAccToGUID"));
			editDefTaxAccTo.setGUID(c.getGuid("DefTaxAccToGUID"));
			editDefStoreTo.setGUID(c.getGuid("DefStoreToGUID"));
			editBillsPatternsTo.setGUID(c.getGuid("PatternsToGUID"));
			
			spinnerDefPrice.setSelection(c.getInt("DefPrice"));

			checkAutoEntry.setChecked(c.getBool("IsAutoEntry"));
			checkUnity.setChecked(c.getBool("IsUnity"));
			checkPrice.setChecked(c.getBool("IsPrice"));
			checkVAT.setChecked(c.getBool("IsVAT"));
			checkCustomer.setChecked(c.getBool("IsCustomer"));
			checkNotes.setChecked(c.getBool("IsNotes")); 


		}catch(Exception ex){
			Global.addError("Acc171", ex);
		}

	}

	/**
	 * Binds in the same order as setStartFields, entry for entry, so a new column added there
	 * needs its bind at the same position here. Each ++index takes the next slot: with 3 passed
	 * in, the first GUID lands at 4 and the 23 values fill slots 4 to 26.
	 */
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement st, int index) {

		try{
			
			st.bindGuid(++index, editDefBillAccFrom.getGUID());
			st.bindGuid(++index, editDefCashAccFrom.getGUID());
			st.bindGuid(++index, editDefBankAccFrom.getGUID());
			st.bindGuid(++index, editDefDiscAccFrom.getGUID());
			st.bindGuid(++index, editDefExtraAccFrom.getGUID());
			st.bindGuid(++index, editDefTaxAccFrom.getGUID());
			st.bindGuid(++index, editDefStoreFrom.getGUID());
			st.bindGuid(++index, editBillsPatternsFrom.getGUID());
			
			st.bindGuid(++index, editDefBillAccTo.getGUID());
			st.bindGuid(++index, editDefCashAccTo.getGUID());
			st.bindGuid(++index, editDefBankAccTo.getGUID());
			st.bindGuid(++index, editDefDiscAccTo.getGUID());
			st.bindGuid(++index, editDefExtraAccTo.getGUID());
			st.bindGuid(++index, editDefTaxAccTo.getGUID());
			st.bindGuid(++index, editDefStoreTo.getGUID());
			st.bindGuid(++index, editBillsPatternsTo.getGUID());
			
			st.bindInt(++index,spinnerDefPrice.getIndex());
			
			st.bindBool(++index, checkAutoEntry.isChecked());
			st.bindBool(++index, checkUnity.isChecked());
			st.bindBool(++index, checkPrice.isChecked());
			st.bindBool(++index, checkVAT.isChecked());
			st.bindBool(++index, checkCustomer.isChecked());
			st.bindBool(++index, checkNotes.isChecked());
			 
			
		}catch(Exception ex){
			Global.addError("Acc174", ex);
		}

		// The last slot used is returned (26 in the example above). If a bind throws, the index
		// reached so far is returned, including the slot of the failed bind.
		return index;
	}

	@Override
	public boolean isCheckBeforeAddModified() {
		// The base check comes first; the checks below can also reject the save.
		if(!super.isCheckBeforeAddModified())
			return false;

		try{

			// Both pattern pickers are required. Either one whose GUID equals the all-zero GUID
			// string stops the save with the same meg_check_bill message, and the From side is
			// checked first.
			if(editBillsPatternsFrom.getGUID().equals("00000000-0000-0000-0000-000000000000")){
				Global.showMes(R.string.meg_check_bill);
				return false;
			} 
			
			if(editBillsPatternsTo.getGUID().equals("00000000-0000-0000-0000-000000000000")){
				Global.showMes(R.string.meg_check_bill);
				return false;
			} 

			// The From bill account and From cash account are also required, but only when auto
			// entry is ticked, each with its own message. The other accounts, the store and the
			// whole To side are never checked here.
			if(checkAutoEntry.isChecked()) {

				if(editDefBillAccFrom.getGUID().equals("00000000-0000-0000-0000-000000000000")){
					Global.showMes(R.string.meg_check_materials_account);
					return false;
				} 

				if(editDefCashAccFrom.getGUID().equals("00000000-0000-0000-0000-000000000000")){
					Global.showMes(R.string.meg_check_cash_account);
					return false;
				} 
			}

		}catch(Exception ex){
			Global.addError("Acc206", ex);
		}

		return true;
	}

}
