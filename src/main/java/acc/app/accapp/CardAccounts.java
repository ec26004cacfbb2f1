/*
 * Edits one row of the Accounts table through the BaseCardActivity overrides. initLayout and
 * startSetting wire the widgets, newRecord and loadFields fill them, and addFields and bindFields
 * write the columns in the same order. Choosing a parent account runs onParentSelected, which
 * proposes the next code and copies the parent's final account. It does this only while
 * suppressUpdates is true, so loading a stored record keeps the saved values. The type is stored
 * as spinner index plus one, and validate accepts only the first two entries. A button opens the
 * reconciliation screen for the current account.
 */
package acc.app.accapp;

import a.AppConstants;
import a.ParamBinder;

import acc.app.acclib.AccountTypeSpinner;
import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.TaxesEdit;
import acc.db.arbdatabase.AccountRecord;
import acc.db.arbdatabase.AccountSelector;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.CodeGenerator;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardAccounts extends BaseCardActivity {
	public AccountsEdit parentEdit,finalEdit;
	public AccountTypeSpinner typeSpinner;
	public RadioButton debitCreditRadio,debitRadio,creditRadio;
	public CostEdit costEdit;
	public ArbDBEditText taxNumberEdit;
    public TaxesEdit taxesEdit;
	
	/**
	 * Replaced in bindFields by AppContext.defaultCurrency with rate 1 while it still equals this
	 * zero GUID, so a new account is saved with the default currency.
	 */
	public String currencyGuid="00000000-0000-0000-0000-000000000000";
	public double currencyVal=1;
	/**
	 * onParentSelected acts only while this is true. loadFields and openRecord set it to false
	 * while they run and back to true afterwards, so any parent selection made during a load
	 * changes neither the code nor the final account.
	 */
	public boolean suppressUpdates = true;

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_accounts);
		startSetting();
	}

	@Override
	public final void startSetting() {
        useDefaultTitle=false;
        cardTitle = AppContext.getLangText(R.string.card_accounts);
        tableName = "Accounts";
        isCodeAuto=true;
		initCard("card_accounts",true,false);
        addUsageTable("Customers");
        addUsageTable("EntryBondsItems");
        addUsageTable("Bonds");

        addUsageField("Bills","CustAccGUID");
        addUsageField("Accounts","ParentGUID");
        addUsageField("Accounts","FinalGUID");

        addUsageField("BillsPatterns","DefBillAccGUID");
        addUsageField("BillsPatterns","DefCashAccGUID");
        addUsageField("BillsPatterns","DefDiscAccGUID");
        addUsageField("BillsPatterns","DefExtraAccGUID");
        addUsageField("BillsPatterns","DefTaxAccGUID");
        addUsageField("BillsPatterns","DefVatAccGUID");

        addUsageField("BondsPatterns","DefAccGUID");
        addUsageField("BondsPatterns","DefAccFaceGUID");

        addUsageField("BillsPatterns", "DefBankAccGUID");
		addUsageField("BillsPatterns", "DefPaypalAccGUID");
		addUsageField("BillsPatterns", "DefGiftAccGUID");
		addUsageField("BillsPatterns", "DefCardAccGUID");
		parentEdit=(AccountsEdit)findViewById(R.id.editParent);
		parentEdit.linkField="FinalGUID";
		parentEdit.attach(this,"");
		parentEdit.setOnSetGuid(new AccountSelector.AccountGuidListener() {
			@Override
			public final void onGuidSelected(AccountRecord record, String name) {
                onParentSelected(record);
			}
		});
		finalEdit=(AccountsEdit)findViewById(R.id.editFinal);
		// The condition refers to the Type column, which bindFields stores as spinner index plus
		// one, so Type = 2 matches accounts saved with the second spinner entry.
		finalEdit.attach(this,"Type = 2");
		typeSpinner=(AccountTypeSpinner)findViewById(R.id.spinnerType);
		try {
			// If filling the spinner fails, the error is logged and setup goes on.
			typeSpinner.fill(this, null, AppConstants.accountTypes);
		} catch(Exception e)
		{ArbGlobal.addError("Acc229",e);}
		costEdit=(CostEdit)findViewById(R.id.editCost);
		costEdit.labelView=(TextView)findViewById(R.id.textCost);
		costEdit.setup(this);
		taxesEdit=(TaxesEdit)findViewById(R.id.editTaxes);
        taxesEdit.labelView=(TextView)findViewById(R.id.textTax);
        taxesEdit.setup(this);
        taxNumberEdit=(ArbDBEditText)findViewById(R.id.editTaxNumber);
		debitCreditRadio=(RadioButton)findViewById(R.id.radioDebitCredit);
		debitRadio=(RadioButton)findViewById(R.id.radioDebit);
		creditRadio=(RadioButton)findViewById(R.id.radioCredit);
		Button reconciliationButton=(Button)findViewById(R.id.buttontReconciliation);
        reconciliationButton.setOnClickListener(new ReconciliationListener());

        // The cost-center row is made visible only when the setting is on; otherwise it keeps the
        // visibility the layout gives it.
        if(AppSettings.isCostCenterEnabled())
			findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);

		setupCompleted = true;
        super.startSetting();
	}
	
	@Override
	public final void newRecord(boolean processSerial) {
		// processSerial is ignored and the base always gets true. parentEdit is not cleared here,
		// and its current row goes to onParentSelected to propose a code and possibly a final
		// account.
		super.newRecord(true);try{
		currencyGuid="00000000-0000-0000-0000-000000000000";
		currencyVal=1;
		// Re-enabled because loadFields locks the type of a stored account.
		typeSpinner.setEnabled(true);
		onParentSelected(parentEdit.getDBRow());
		setBalanceType(0);
		taxNumberEdit.setText("");
		}catch(Exception e)
		{ArbGlobal.addError("Acc172",e);}
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		suppressUpdates = false;
		parentEdit.setGUID(cr.getStr("ParentGUID"));
		finalEdit.setGUID(cr.getStr("FinalGUID"));
		costEdit.setGUID(cr.getGuid("CostGUID"));
        taxesEdit.setGUID(cr.getGuid("TaxGUID"));
		currencyGuid=cr.getGuid("CurrencyGUID");
		currencyVal=cr.getDouble("CurrencyVal");
		// Type is stored one higher than the spinner index, so a stored 1 selects index 0.
		typeSpinner.setIndex(cr.getInt("Type")-1);
		setBalanceType(cr.getInt("TypeBalance"));
		taxNumberEdit.setText(cr.getStr("TaxNumber"));
		typeSpinner.setEnabled(false);
		suppressUpdates = true;
	}

	@Override
	public final void addFields() {
		// This column order must match bindFields, which binds these ten values in the same
		// sequence.
		addField("ParentGUID");
		addField("FinalGUID");
		addField("CostGUID");
        addField("TaxGUID");
		addField("CurrencyGUID");
		addField("CurrencyVal");
        addField("IsForceCostCenter");
		addField("Type");
		addField("TypeBalance");
		addField("TaxNumber");
	}

	@Override
	public final int bindFields(ArbDbStatement stm, int fixedParamIndex) throws SQLException {
		if(currencyGuid.equals("00000000-0000-0000-0000-000000000000")) {
			currencyGuid = AppContext.defaultCurrency.guid;
			currencyVal = 1;
		}
		// The first slot is taken by the pre-increment. The index returned by ParamBinder.bind is
		// then used as-is for the cost GUID, which is why that bind has no pre-increment.
		fixedParamIndex++;fixedParamIndex=ParamBinder.bind(parentEdit, stm,fixedParamIndex,fixedParamIndex,1);
		fixedParamIndex=ParamBinder.bind(finalEdit, stm,fixedParamIndex,fixedParamIndex,1);
		stm.bindGuid(fixedParamIndex, costEdit.getGUID());
        stm.bindGuid(++fixedParamIndex, taxesEdit.getGUID());
		stm.bindGuid(++fixedParamIndex,currencyGuid);
		stm.bindDouble(++fixedParamIndex,currencyVal);
		// IsForceCostCenter is true exactly when the chosen cost center differs from the zero
		// GUID.
		stm.bindBool(++fixedParamIndex,!costEdit.getGUID().equals("00000000-0000-0000-0000-000000000000"));
		// Spinner index 0 is stored as Type 1.
		stm.bindInt(++fixedParamIndex, typeSpinner.getIndex() + 1);
		// 0 = debit and credit, 1 = debit, 2 = credit
		int balanceType=0;
		// If neither debit nor credit is checked, the value stays 0.
		if(debitRadio.isChecked())
			balanceType=1;
		else if(creditRadio.isChecked())
			balanceType=2;
		stm.bindInt(++fixedParamIndex,balanceType);
		stm.bindStr(++fixedParamIndex, taxNumberEdit.getStr());
		// Returns the index of the last parameter it bound.
		return fixedParamIndex;
	}
	
	public final void onParentSelected(AccountRecord parentPointer)
	{
		if(!suppressUpdates)
			return;
		try{
		String parentGuid=parentPointer.guid;
		// The parent's final account is copied only when it is non-zero and no final account is
		// chosen yet, so an existing choice is not overwritten.
		String finalGuid=ArbConvert.StrToGUID(parentPointer.finalGuid);
		if(!finalGuid.equals("00000000-0000-0000-0000-000000000000") && finalEdit.isEmpty())
			finalEdit.setGUID(finalGuid);
		// A zero parent GUID asks CodeGenerator for a top-level code under codeWhere; any other
		// parent gets a child code.
		if(parentGuid.equals("00000000-0000-0000-0000-000000000000"))
			codeEdit.setText(CodeGenerator.newCode(tableName, codeWhere));
		else
		{	String code=CodeGenerator.childCode(tableName,parentGuid,"",true);
			// When childCode returns "1", the code is built from the parent's own code plus "01":
			// a parent coded 12 gives 1201.
			if(code.equals("1"))
			code=AppContext.getDb().getValueStr(tableName, codeField, " GUID = '" + parentGuid + "'", "")+ "01";
		codeEdit.setText(code);
		}}catch(Exception e)
		{ArbGlobal.addError("Acc170",e);}
	}

	public final void setBalanceType(int balanceType)
	{
		// Exactly one radio is checked for 0, 1 or 2; any other value leaves all three unchecked.
		debitCreditRadio.setChecked(balanceType==0);
		debitRadio.setChecked(balanceType==1);
		creditRadio.setChecked(balanceType==2);
	}
	
	@Override
	public final void openRecord(String code,int type) {
		suppressUpdates = false;
		super.openRecord(code,type);
		suppressUpdates = true;
	}
	
	@Override
	public final boolean validate() {
        // Only spinner indexes 0 and 1, stored as Type 1 and 2, pass. Higher indexes show a
        // message and block saving.
        if(typeSpinner.getIndex()>1)
        {showMes(R.string.mes_there_features_supported_android_version);return false;}
		return super.validate();
	}
	
	@Override
	public final boolean checkBeforeSave() throws Exception {
		String guid=parentEdit.getGUID();
		// Saving is refused when the selected parent account already has rows in EntryBondsItems.
		if(AppContext.getDb().getCount("EntryBondsItems", "AccountGUID = '"+guid+"'") > 0)
		{showMesDialog(R.string.mes_main_account_used_restrictions);return false;}
		return super.checkBeforeSave();
	}

	public final class ReconciliationListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            try {
                // Nothing opens while currentGuid equals the zero GUID; otherwise
                // ReconciliationBalance gets it as the AccountGUID extra.
                if(currentGuid.equals("00000000-0000-0000-0000-000000000000"))
                    return;
				Intent intent=new Intent(CardAccounts.this,ReconciliationBalance.class);
				intent.putExtra("AccountGUID",currentGuid);
				startActivity(intent);
            } catch (Exception e) {
                ArbGlobal.addError("Acc643", e);
            }
        }
    }
}
