/*
 * Drives the account card. It builds the form, declares the extra Accounts columns, copies them
 * between the database and the widgets, and checks an entry before saving. Picking a parent
 * proposes a new account code through setCodeParent, and the isChangeParent flag switches that off
 * while a stored record is loaded. The columns in setStartFields and the binds in
 * addAndModifiedRowFiled line up one for one, so a change to one needs the same change to the
 * other. Fourteen table and column pairs are registered in deleteTable during startSetting.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taldavik.acclib.AccountTypeSpinner;
import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.TaxesEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardAccounts extends ArbDbCardGeneral
{
	private AccountsEdit editParent;
	private AccountsEdit editFinal;
	private CostEdit editCost;
	private TaxesEdit editTaxes;
	private RadioButton radioDebitCredit; 
	private RadioButton radioDebit; 
	private RadioButton radioCredit;
	private AccountTypeSpinner spinnerType;
	/**
	 * When false, setCodeParent does nothing; getRecord and getRecordFiled clear it while stored
	 * values are written into the widgets, so the loaded code is not replaced.
	 */
	private boolean isChangeParent = true;
	
	public void loadCreate()
	{
		setContentView(R.layout.card_accounts); 
		startSetting();
	}
	
	public void startSetting()
	{
		try
		{
			titleText = Global.getLang(R.string.card_accounts); 
			tableName = "Accounts";
			openPower("card_accounts", true, false); 
			// Sized for the fourteen entries added below, indices 0 to 13, so any further entry
			// needs a larger array.
			deleteTable = new ArbDbSearchActivity.DeleteTables[14];
			addDeleteTable(0, "Customers");
			addDeleteTable(1, "EntryBondsItems");
			addDeleteTable(2, "Bonds");
			addDeleteTable(3, "Bills", "CustAccGUID");
			addDeleteTable(4, "Accounts", "ParentGUID");
			addDeleteTable(5, "Accounts", "FinalGUID");
			addDeleteTable(6, "BillsPatterns", "DefBillAccGUID");
			addDeleteTable(7, "BillsPatterns", "DefCashAccGUID");
			addDeleteTable(8, "BillsPatterns", "DefDiscAccGUID");
			addDeleteTable(9, "BillsPatterns", "DefExtraAccGUID");
			addDeleteTable(10, "BillsPatterns", "DefTaxAccGUID");
			addDeleteTable(11, "BondsPatterns", "DefAccGUID");
			addDeleteTable(12, "BondsPatterns", "DefAccFaceGUID");
			addDeleteTable(13, "BillsPatterns", "DefBankAccGUID");
			editParent = (AccountsEdit)findViewById(R.id.editParent); 
			// Passes an empty condition, while editFinal below passes one.
			editParent.execute(this, "");
			editParent.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid()
			{
				@Override
				public void onSetGuid(ArbDbClass.DBRow row, String guid)
				{
					// Each parent pick proposes a fresh code from the picked row's GUID, unless
					// isChangeParent is false.
					setCodeParent(row.guid);
				}
			});
			editFinal = (AccountsEdit)findViewById(R.id.editFinal); 
			// Type = 2 matches accounts saved from spinner index 1, since the Type column holds
			// the index plus one.
			editFinal.execute(this, "Type = 2");
			spinnerType = (AccountTypeSpinner)findViewById(R.id.spinnerType); 
			spinnerType.execute(this);
			editCost = (CostEdit)findViewById(R.id.editCost); 
			editCost.textViewID = (TextView)findViewById(R.id.textCost); 
			editCost.execute(this);
			editTaxes = (TaxesEdit)findViewById(R.id.editTaxes); 
			editTaxes.textViewID = (TextView)findViewById(R.id.textTax); 
			editTaxes.execute(this);
			radioDebitCredit = (RadioButton)findViewById(R.id.radioDebitCredit); 
			radioDebit = (RadioButton)findViewById(R.id.radioDebit); 
			radioCredit = (RadioButton)findViewById(R.id.radioCredit); 
			Button buttontReconciliation = (Button)findViewById(R.id.buttontReconciliation); 
			buttontReconciliation.setOnClickListener(new reconciliation_clicker());
			// The cost row is made visible only when Setting.isPartCost() is true; otherwise it
			// keeps its layout visibility.
			if(Setting.isPartCost())
				this.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
			isEnableRefreshData = true;
		}
		catch(Exception e)
		{
			Global.addError("Acc501", e);
		}
		// Sits outside the try block, so the base setup still runs when a lookup above throws.
		super.startSetting();
	}
	 
	@Override
	public void setStartFields()
	{
		addField("ParentGUID", TTypeField.Guid);
		addField("FinalGUID", TTypeField.Guid);
		addField("CostGUID", TTypeField.Guid);
		addField("TaxGUID", TTypeField.Guid);
		addField("IsForceCostCenter", TTypeField.Boolean);
		addField("Type", TTypeField.Int);
		addField("TypeBalance", TTypeField.Int);
	}
	
	@Override
	public void clearRow(boolean LockSetText)
	{
		super.clearRow(LockSetText);
		try
		{
			// Re-enabled for a new entry because getRecordFiled disables it after loading a stored
			// account, so an existing account's type cannot be edited.
			spinnerType.setEnabled(true);
			setCodeParent(editParent.getGUID());
			// Value 0 checks radioDebitCredit.
			setTypeBalance(0);
		}
		catch(Exception e)
		{
			Global.addError("Acc172", e);
		}
	}
	
	private void setCodeParent(String newParent)
	{
		if(!isChangeParent)
			return;
		// The all-zero GUID produces no code and leaves editCode unchanged.
		if(newParent.equals("00000000-0000-0000-0000-000000000000"))
			return;
		String newCode = Global.getCode(tableName, codeField, " ParentGUID = '" + newParent + "'");
		try
		{
			// When Global.getCode returns "1", the code becomes the parent's own code plus "1", so
			// a parent coded 12 gives 121. A failed lookup is logged and the plain "1" is kept.
			if(newCode.equals("1"))
				newCode = Global.con().getValueStr(tableName, codeField, " GUID = '" + newParent + "'", "") + "1";
		}
		catch(Exception e)
		{
			Global.addError("Acc170", e);
		}
		editCode.setText(newCode);
	}
	
	@Override
	public void getRecord(String guid)
	{
		// Set before the base load and restored after it, so setCodeParent stays silent for the
		// whole load.
		isChangeParent = false;
		super.getRecord(guid);
		isChangeParent = true;
	}
	
	@Override
	public void getRecordFiled(ArbDbCursor dbCurrsor)
	{
		try
		{
			isChangeParent = false;
			editParent.setGUID(dbCurrsor.getStr("ParentGUID")); 
			editFinal.setGUID(dbCurrsor.getStr("FinalGUID")); 
			editCost.setGUID(dbCurrsor.getGuid("CostGUID")); 
			editTaxes.setGUID(dbCurrsor.getGuid("TaxGUID")); 
			// The stored Type is one above the spinner index, so Type 1 selects index 0.
			spinnerType.setIndex(dbCurrsor.getInt("Type") - 1); 
			setTypeBalance(dbCurrsor.getInt("TypeBalance"));
			spinnerType.setEnabled(false);
			isChangeParent = true;
		}
		catch(Exception e)
		{
			Global.addError("Acc171", e);
		}
	}
	
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement dbStat, int index)
	{
		try
		{
			dbStat.bindGuid(++index, editParent.getGUID()); 
			dbStat.bindGuid(++index, editFinal.getGUID()); 
			dbStat.bindGuid(++index, editCost.getGUID()); 
			dbStat.bindGuid(++index, editTaxes.getGUID()); 
			// IsForceCostCenter is true exactly when a cost center other than the all-zero GUID is
			// chosen.
			dbStat.bindBool(++index, !editCost.getGUID().equals("00000000-0000-0000-0000-000000000000"));
			dbStat.bindInt(++index, spinnerType.getIndex() + 1);
			dbStat.bindInt(++index, getTypeBalance());
		}
		catch(Exception e)
		{
			Global.addError("Acc174", e);
		}
		// This is the last parameter position used, seven past the one passed in when no bind
		// throws.
		return index;
	}
	
	public void setTypeBalance(int value)
	{
		// Values 0, 1 and 2 check debit-and-credit, debit and credit. Any other value unchecks all
		// three, and getTypeBalance then reads 0.
		radioDebitCredit.setChecked(value == 0); 
		radioDebit.setChecked(value == 1); 
		radioCredit.setChecked(value == 2); 
	}
	
	public int getTypeBalance()
	{
		if(radioDebit.isChecked())
			return 1;
		else if(radioCredit.isChecked())
			return 2;
		else
		 	 return 0;
	}
	
	public boolean isCheckBeforeAddModified()
	{
		// Indexes above 1, which would be stored as Type 3 or higher, give a message and a false
		// result.
		if(spinnerType.getIndex() > 1)
		{
			showMes(R.string.mes_there_features_supported_android_version);
			return false;
		}
		return true;
	}
	
	private class reconciliation_clicker implements View.OnClickListener 
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// Nothing opens in demo mode or while currentGuid is the all-zero GUID.
				if(Global.act.isDemoActivity())
					return;
				if(currentGuid.equals("00000000-0000-0000-0000-000000000000"))
					return;
				Intent i = new Intent(CardAccounts.this, ReconciliationBalance.class); 
				// The reconciliation screen receives the current account's GUID under the
				// AccountGUID extra.
				i.putExtra("AccountGUID", currentGuid);
				startActivity(i);
			}
			catch(Exception e)
			{
				Global.addError("Acc643", e);
			}
		}
	}
}
