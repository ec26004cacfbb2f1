/*
 * Drives a one-line voucher screen for one voucher pattern, whose GUID arrives as the
 * "PatternsGUID" intent extra. onCreate reads that pattern's row from BondsPatterns and lets its
 * flags decide which fields show, then startSetting binds the controls and listeners. Edits to
 * amount, VAT value and VAT rate all run through reloadTotal. Saving writes the header row into
 * Bonds and then calls saveDetails, which builds a single TAdapterBonds line and hands it to
 * BondsAdapter to write the entry items. getRecord reads those items back, rebuilds amount, VAT
 * value and VAT rate, and serRowSmart shows them on the UI thread; the isEditVat flag keeps the
 * VAT watchers from firing on the code's own writes.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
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
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * Screen for a voucher with one counter account (editAccFace) against the main account
 * (editAccounts); a VAT amount is stored as a separate entry item whose ParentVatGUID is not the
 * all-zero GUID.
 */
public class BondsSmart extends BondsBase 
{
	
	//Private-------------------------------------------------------------------
	private CalendarEdit editDate;
	private ArbDbEditButton editNumberRegester;
	private AccountsEdit editAccounts;
	private ArbDBEditText editAmount;
	private ArbDBEditText editVatValue;
	private ArbDBEditText editVatRate;
	private ArbDBEditTotal editCreditTotal;
	private ArbDBEditTotal editDebitTotal;
	private ArbDBEditTotal editVatTotal;
	/**
	 * Set by getStateSource when the loaded voucher has a linked entry, and read by clickOrigin;
	 * while it holds the all-zero GUID the origin button opens nothing.
	 */
	private String entryGUID = "00000000-0000-0000-0000-000000000000";
	public ArbDbButton butOrigin;
	private AccountsEdit editAccFace;
	/**
	 * True when the pattern's default counter account has child accounts; the counter-account
	 * picker is then limited to those children, and clearRow does not preset it.
	 */
	private boolean isParentAcc = false;
	
	private CurrencySpinner spinnerCurrency;
	private CostEdit editCost;
	private ArbDBEditTotal editTie;
	
	/**
	 * Gate for the VAT value and VAT rate watchers, which act only while it is true. Code clears
	 * it around its own setText/setPrice calls so a write does not clear the rate or recompute in
	 * a loop. It stays false until onCreate has finished wiring.
	 */
	private boolean isEditVat = false;
	/**
	 * Spinner position whose rate was last loaded into editTie, or -1 when the default currency is
	 * selected; changeCurrency uses it to skip reloading the rate when the spinner reports the
	 * same position again.
	 */
	private int indexChangeCurrency = -1;
	/**
	 * False only while serRowSmart fills the form from a stored record; its finally block restores
	 * it to true.
	 */
	private boolean isUpdateVatAuto = true;
    
    //Protected-----------------------------------------------------------------
    @Override //Create Event
    protected void onCreate(Bundle savedInstanceState) {
    	// The base class runs first, so its fields (bondsPatterns, Setting values, power checks)
    	// exist before the pattern is loaded into them.
    	super.onCreate(savedInstanceState);
    	//Layout
        setContentView(R.layout.bonds_smart);
        try {
            //Get Parm
            bondPatternsGUID = getIntent().getExtras().getString("PatternsGUID");
            
            //Get Patterns Info
			String sql = " select * from BondsPatterns " +
			 		" where GUID = '" + quoteText(bondPatternsGUID) + "' ";
			ArbDbCursor c = null;
			
			try {
				c = Global.conSync().rawQuery(sql);
				c.moveToFirst();
				// An unknown pattern closes the screen before any view is wired; the finally block
				// still closes the cursor on this early return.
				if (!c.isAfterLast())
				{
					bondsPatterns.bondName = c.getStr(Global.getFieldName());
					bondsPatterns.isFieldDebit = c.getBool("IsFieldDebit");
			    	bondsPatterns.isCostCenter = c.getBool("IsCostCenter");
			    	bondsPatterns.isCostAccBoth = c.getBool("IsCostAccBoth");
			    	
			    	bondsPatterns.accountDef = c.getGuid("DefAccGUID");
			    	bondsPatterns.accFaceGUID = c.getGuid("DefAccFaceGUID");
			    	
                    bondsPatterns.isShowNumberRegester = c.getBool("IsShowNumberRegester");
                    bondsPatterns.typeBond = c.getInt("Type");
                    
                    bondsPatterns.isFieldVATValue = c.getBool("IsFieldVATValue");
                    bondsPatterns.isFieldVATRate = c.getBool("IsFieldVATRate");
                    bondsPatterns.isCalVAT = c.getBool("IsCalVAT");
                    bondsPatterns.defVatAccGUID = c.getGuid("DefVatAccGUID");

                    bondsPatterns.isFieldCurrency = c.getBool("IsFieldCurrency");
                    bondsPatterns.isFieldTie = c.getBool("IsFieldTie");
                    bondsPatterns.isFieldEquivalent = c.getBool("IsFieldEquivalent");
                    
                    bondsPatterns.isEntryEachItem = c.getBool("IsEntryEachItem");
                    
                    bondsPatterns.isMandatoryNumberRegester = c.getBool("IsMandatoryNumberRegester");
                    bondsPatterns.isDeleteFinal = c.getBool("IsDeleteFinal");
                    
                    bondsPatterns.isNotChangeAccount = c.getBool("IsNotChangeAccount");
				}
				else
				{
					errorSettingClose();
					return;
				}
			} finally {
				if (c != null) c.close();
			}
			
			// Print model stored in settings for this pattern, used later by clickPrintBond.
			modelPrintBond = Setting.getModelPrint(bondPatternsGUID, 0);
                    
			// The global setting can switch off final deletion even when the pattern enables it,
			// and demo mode always hides the register number.
			if (!Setting.isActiveDeleteFinal())
				bondsPatterns.isDeleteFinal = false;			
			
			if (ArbDbSecurity.isDemo())
				bondsPatterns.isShowNumberRegester = false;
			
			// Counts the children of the default counter account only when one is set; any child
			// makes isParentAcc true, and startSetting then narrows the picker to those children.
			if (!bondsPatterns.accFaceGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				if (Global.conSync().getCount("Accounts", "ParentGuid = '" + bondsPatterns.accFaceGUID + "'") > 0)
					isParentAcc = true;
			}
			
			//Regester Title
			titleText = bondsPatterns.bondName;
			
            //Buttons
            ArbDbButton showButton = (ArbDbButton) findViewById(R.id.butPrint);
            // A short click prints or saves-then-prints; a long click opens the printer menu
            // instead.
            showButton.setOnClickListener(new print_clicker());
            showButton.setOnLongClickListener(new print_latin_clicker());
            showButton.setImage(BondsSmart.this, R.drawable.but_print);
            
            showButton = (ArbDbButton) findViewById(R.id.butSave);
            showButton.setOnClickListener(new save_clicker());
            showButton.setImage(BondsSmart.this, R.drawable.but_save);
            
            butOrigin = (ArbDbButton) findViewById(R.id.butOrigin);
            butOrigin.setOnClickListener(new origin_clicker());
            butOrigin.setImage(BondsSmart.this, R.drawable.but_bond);
            
            //Total
            editDebitTotal = (ArbDBEditTotal) findViewById(R.id.editDebitTotal);
            editCreditTotal = (ArbDBEditTotal) findViewById(R.id.editCreditTotal);
            editVatTotal = (ArbDBEditTotal) findViewById(R.id.editVatTotal);

            //set Name
            TextView txt = (TextView) findViewById(R.id.textCreditTotal);
            txt.setText(getLang(R.string.total));
            
            // Only the credit total, relabelled as the plain total, shows; the debit total stays
            // in the layout but is invisible.
            findViewById(R.id.layoutDebitTotal).setVisibility(View.INVISIBLE);
            
            // Must run before the visibility and listener code below, because startSetting is what
            // assigns editAmount, editVatValue and editVatRate.
            startSetting();
            isDeleteFinal = bondsPatterns.isDeleteFinal;
            
            startChangeCard();
            
            //Set Gravity
            gravityLayoutView(R.id.layoutTitleMain);

            
            //On\Off Field
            if (!Setting.isPartCurrency()) {
            	findViewById(R.id.textCurrency).setVisibility(View.GONE);
            	findViewById(R.id.layoutCurrency).setVisibility(View.GONE);
            }
            if (!(Setting.isPartCost() && bondsPatterns.isCostCenter)) {
            	findViewById(R.id.textCost).setVisibility(View.GONE);
            	findViewById(R.id.editCost).setVisibility(View.GONE);
            }
	        if (!bondsPatterns.isShowNumberRegester) {
	        	findViewById(R.id.textNumberRegester).setVisibility(View.GONE);
	        	findViewById(R.id.editNumberRegester).setVisibility(View.GONE);
	        }
	        if (!bondsPatterns.isFieldVATValue) {
	        	findViewById(R.id.textVatValue).setVisibility(View.GONE);
	        	findViewById(R.id.editVatValue).setVisibility(View.GONE);
	        }
	        if (!bondsPatterns.isFieldVATRate) {
	        	findViewById(R.id.textVatRate).setVisibility(View.GONE);
	        	findViewById(R.id.editVatRate).setVisibility(View.GONE);
	        }
	        // The VAT total row hides only when the pattern has no VAT value field, no VAT rate
	        // field and no automatic VAT calculation.
	        if ((bondsPatterns.isFieldVATValue || bondsPatterns.isFieldVATRate || 
	        		bondsPatterns.isCalVAT) == false) {
	        	findViewById(R.id.layoutVatTotal).setVisibility(View.GONE);
	        }
        
	        // Users whose power on this pattern is Block see no save bar.
	        if (PowerSave() == ArbDbClass.TypeFieldUser.Block)
	        	findViewById(R.id.layoutSave).setVisibility(View.GONE);
	        
	        if (bondsPatterns.isReadOnlyVAT) {
	        	editVatValue.setReadOnly();
	        	editVatRate.setReadOnly();
	        }
	        
		    TextView textAccounts = (TextView) findViewById(R.id.textAccounts);
		    if (bondsPatterns.isFieldDebit)
		        textAccounts.setText(getLang(R.string.payment_account));
		    else
		    	textAccounts.setText(getLang(R.string.receipt_account));
		    
            // Every amount change recomputes VAT and totals; unlike the VAT watchers, this one has
            // no isEditVat guard.
            editAmount.addTextChangedListener(new TextWatcher() {
                public void  afterTextChanged (Editable s) 
                {				
                	reloadTotal();
				}
				public void beforeTextChanged(CharSequence s, int start, int after, int after2) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
            
            // A VAT value typed by hand clears the rate, so reloadTotal keeps the typed value
            // instead of recomputing it. For example, typing 15 empties the rate, reloadTotal sees
            // rate 0, and the VAT total becomes 15. Dropping isEditVat first stops the rate
            // watcher from reacting to that clearing.
            editVatValue.addTextChangedListener(new TextWatcher() {
                public void  afterTextChanged (Editable s) 
                {				
                	if (isEditVat)
                	{
                    	isEditVat = false;
                    	editVatRate.setText("");
                    	reloadTotal();
                    	isEditVat = true;
                	}
				}
				public void beforeTextChanged(CharSequence s, int start, int after, int after2) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
            
            // A rate change recomputes the VAT value from the amount; the flag is dropped so that
            // write does not reach the value watcher and wipe the rate again.
            editVatRate.addTextChangedListener(new TextWatcher() {
                public void  afterTextChanged (Editable s) 
                {				
                	if (isEditVat)
                	{
                    	isEditVat = false;                	
	                	reloadTotal();
	                	isEditVat = true;
                	}
				}
				public void beforeTextChanged(CharSequence s, int start, int after, int after2) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
            
            // Watchers start acting only here, so the setText calls made during setup never reach
            // them.
            isEditVat = true;   
        } 
        catch (Exception ex)
        {
    		// Any setup failure is logged and the screen is closed, not left half-wired.
    		Global.addError("Acc163", ex);
    		errorSettingClose();
        }
    }
    
    /**
     * Copies the counter account's own cost center into editCost, but only when the pattern uses
     * cost centers, the account's hold field 1 (IsForceCostCenter, set in startSetting) is true,
     * and hold field 2 (CostGUID) is neither empty nor the all-zero GUID.
     */
    public void changeAccountsBund()
    {
    	try {
	    	if (bondsPatterns.isCostCenter)
	    	{
	    		if (ArbConvert.StrToBool(editAccFace.getHold1()))
	    		{
	    			if (!editAccFace.getHold2().equals("00000000-0000-0000-0000-000000000000") &&
	    					!editAccFace.getHold2().equals(""))
	    			{
	    				editCost.setGUID(editAccFace.getHold2());
	    			}
	    		}
	    	}
    	} catch(Exception ex) {
    		Global.addError("Acc165", ex);
    	}
    }
    
    /**
     * Reads the tax linked to the given account; with automatic VAT on and a non-zero tax price,
     * writes it to the rate field, negated for tax type 0. reloadTotal reads a negative rate as
     * VAT added on top, so price 5 of type 0 becomes rate -5. Writing the rate fires its watcher
     * and recomputes totals. Returns true whether or not a row was found, and also after a logged
     * error.
     */
    private boolean fullAccountVAT(String accountGUID)
    {
		try {
	        String sql = " select Accounts.GUID, Accounts." + Global.getFieldName() + " as Name " +
			   " , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID " +
			   " , Coalesce(Taxes." + Global.getFieldName() + ", '') as TaxName " +
			   " , Coalesce(Taxes.Price, 0) as TaxPrice " +
			   " , Coalesce(Taxes.Type, 0) as TaxType " +
			   " from Accounts " +
			   " left join Taxes on Taxes.GUID = TaxGUID " +
			   " where Accounts.GUID = '" + accountGUID + "'";
	        
			ArbDbCursor c = null;
			try {
				c = Global.conSync().rawQuery(sql);
				c.moveToFirst();
				if (!c.isAfterLast()) 
				{
					String taxGUID = c.getGuid("TaxGUID");
					String taxName = c.getStr("TaxName");
					double taxPrice = c.getDouble("TaxPrice");		
					int taxType = c.getInt("TaxType");	
					
					if (bondsPatterns.isCalVAT)
					{
						if (taxPrice != 0.0)
						{
							if (taxType == 0)
								editVatRate.setPrice(taxPrice * -1);
							else
								editVatRate.setPrice(taxPrice);
						}
					}
					return true;
				} 
			} finally {
				if (c != null) c.close();
			}       	
		} catch (Exception ex) {
			Global.addError("Acc157", ex);
	    }		
		return true;
	}
    
    /**
     * Fills the base-class fields that drive navigation and numbering, binds every control, and
     * only then calls super.startSetting, which therefore sees them all set.
     */
    @SuppressWarnings("static-access")
	public void startSetting()
    {
    	try {
	    	//Set String Value
	    	codeField = "Number";
	    	nameField = "Date";
	    	latinNameField = "Date";
	    	
	        // Numbering looks at every voucher of this pattern, recycle bin included, while
	        // browsing (whereField) leaves recycled ones out; addRow takes the maximum Number
	        // under this filter plus one.
	        whereNumberField = " (BondsPatternsGUID = '" + quoteText(bondPatternsGUID) + "') ";
	    	
	    	whereField = " (BondsPatternsGUID = '" + quoteText(bondPatternsGUID) + "') and " + 
	    		" (IsRecycleBin = 0) ";
	    	
	    	tableName = "Bonds";
	    	
	    	//Power
	    	openPower(bondPatternsGUID, true, false);
	    	
	    	//Set Boolean Value
	    	isLatinCard = false;
	    	isImageCard = false;
	    	isColorCard = false;
	    	isSearchButton = true;
	    	isReloadBalance = true;
	    	isShowCodeCard = false;
    		
	    	//Link Controla
	        editDate = (CalendarEdit) findViewById(R.id.editDate);
	        // execute attaches each custom control to this activity before it is used.
	        editDate.execute(BondsSmart.this);
	        
	        editNumberRegester = (ArbDbEditButton) findViewById(R.id.editNumberRegester);
	        editAccounts = (AccountsEdit) findViewById(R.id.editAccounts);
	        editAccounts.textViewID = (TextView) findViewById(R.id.textAccounts);
	        editAccounts.execute(BondsSmart.this);
	        
	        // Pattern type 3 relabels the counter-account caption as employee.
	        if (bondsPatterns.typeBond == 3)
	        {
	        	TextView textAccuntBund = (TextView) findViewById(R.id.textAccuntBund);
	        	textAccuntBund.setText(Global.getLang(R.string.employee));
	        }
	        editAccFace = (AccountsEdit) findViewById(R.id.editAccFace);
	        editAccFace.textViewID = (TextView) findViewById(R.id.textAccuntBund);
	        // These hold fields are read back by changeAccountsBund through getHold1 and getHold2.
	        editAccFace.holdField1 = "IsForceCostCenter";
	        editAccFace.holdField2 = "CostGUID";
	        editAccFace.execute(BondsSmart.this);
	        
	        // Restricts the picker to children of the pattern's account, adding " and " when a
	        // filter is already present.
	        if (isParentAcc && !bondsPatterns.accFaceGUID.equals("00000000-0000-0000-0000-000000000000"))
	        {
	        	if (!editAccFace.whereField.equals(""))
	        		editAccFace.whereField += " and ";
	        	
	    		editAccFace.whereField += "(ParentGUID = '" + bondsPatterns.accFaceGUID + "')";
	        }
	        
	        // The pattern can lock the main account so only its default, set in clearRow, is used.
	        if (bondsPatterns.isNotChangeAccount)
	        	editAccounts.setEnabled(false);
	        	
	        editAmount = (ArbDBEditText) findViewById(R.id.editAmount);
	        editVatValue = (ArbDBEditText) findViewById(R.id.editVatValue);
	        editVatRate = (ArbDBEditText) findViewById(R.id.editVatRate);

	        spinnerCurrency = (CurrencySpinner) findViewById(R.id.spinnerCurrency);
	        spinnerCurrency.execute(BondsSmart.this);
	        
	        editCost = (CostEdit) findViewById(R.id.editCost);
	        editCost.textViewID = (TextView) findViewById(R.id.textCost);
	        editCost.execute(BondsSmart.this);
	        
		    editTie = (ArbDBEditTotal) findViewById(R.id.editTie);
			
			// Sets the default currency with tie 1 before the selection listener is attached.
			setDefCurrency();
			
	        spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					changeCurrency(pos);
				}
	
				public void onNothingSelected(AdapterView<?> parent) {				
				}
				
			});      
	        // Choosing a counter account updates its cost center, the balance shown for it and,
	        // when VAT is automatic, the rate from that account's tax.
	        this.editAccFace.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
				public void onSetGuid(ArbDbClass.DBRow row, String guid) {					
					changeAccountsBund();
					changeBalance(row.guid);
					
					if (bondsPatterns.isCalVAT)
						fullAccountVAT(row.guid);
				}
			});
    	} catch(Exception ex) {
    		Global.addError("Acc165", ex);
    	}
        
        super.startSetting();
    }
    
    /**
     * Null stays null; "a'b" becomes "a''b".
     */
    private static String quoteText(String value)
    {
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Selects the default currency, remembers its position and resets the tie rate to 1.
     */
    private void setDefCurrency()
    {
    	try {
	    	spinnerCurrency.setDefault();
	    	indexChangeCurrency = spinnerCurrency.getIndex();
	    	editTie.setPrice(1);
    	} catch (Exception ex){
    		Global.addError("Acc1036", ex);
    	}
    }
    
    /**
     * For the default currency the tie is forced to "1" and locked, and the remembered position
     * becomes -1. Any other currency unlocks the tie. It loads the rate for editDate's date only
     * when the position differs from the last one loaded. For example, moving from default 0 to 2
     * loads the rate; a second callback at 2 returns early and keeps any hand-typed tie.
     */
    private void changeCurrency(int pos) 
    {
    	try {
	    	if (spinnerCurrency.defaultIndex == pos)
	    	{
	    		editTie.setEnabled(false);
		    	editTie.setText("1");
		    	indexChangeCurrency = -1;
		    	return;
	    	}
	    	
	    	editTie.setEnabled(true);
	    	
	    	if (indexChangeCurrency == pos)
	    		return;
	    	
	    	indexChangeCurrency = pos;
	    	
	    	editTie.setText(ArbDbFormat.price(Global.getCurrencyVal(
	    			spinnerCurrency.getGUID(), editDate.getDate())));    	
    	} catch (Exception ex){
    		Global.addError("Acc520", ex);
    	}
    }
    
    @Override //Clear Control
    public void clearRow()
    {
    	// The base class clears its part of the form first.
    	super.clearRow();
    	
    	try {
    		editCost.clear();
    		editNotes.setText("");
        	editAmount.setText("");
        	
        	// With isEditVat true, clearing the VAT value fires its watcher, which also empties
        	// the rate and recomputes totals.
        	editVatValue.setText("");
        	editVatRate.setText("");

		    	
	    	// The pattern's default account wins; only when it is the all-zero GUID does
	    	// Setting.accBox fill the main account.
	    	if (!bondsPatterns.accountDef.equals("00000000-0000-0000-0000-000000000000"))
	    		editAccounts.setGUID(bondsPatterns.accountDef);
	    	else
	    		editAccounts.setGUID(Setting.accBox);
	    	
	    	// With a parent default, the counter account is left as it was, so the user picks one
	    	// of the child accounts.
	    	if (!isParentAcc)
	    		editAccFace.setGUID(bondsPatterns.accFaceGUID);
	    	
	    	spinnerCurrency.setDefault();
	    	
	    	editNumberRegester.clear();
	    	
	    	// Resets the balance display with the all-zero GUID, then takes the cost center from
	    	// the counter account that was just set.
	    	changeBalance("00000000-0000-0000-0000-000000000000");
	    	changeAccountsBund();
	    	
	    	findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
	    	
	    	startChangeCard();
    	} catch(Exception ex) {
    		Global.addError("Acc166", ex);
    	}
    }	
    
    /**
     * Loads a stored voucher. The base class reads first, then a query returns one row per entry
     * item, each joined to that item's account and tax. The loop folds the rows into a TBondSmart,
     * and serRowSmart applies it on the UI thread. The method is also called from the print worker
     * thread, which is why view work is posted.
     */
    @Override //Get Row From Card Table 
    public void getRecord(final String guid)
    {    	
    	super.getRecord(guid);
        	
    	String sql = " select Bon.Number, Bon.Date, Bon.AccountGUID as AccBond, Bon.Notes, Bon.NumberRegester, Bon.CurrencyGUID, Bon.CurrencyVal, Bon.EntryGUID, ParentVatGUID, Bon.SecurityID, Bon.IsRecycleBin, Bon.ModifiedDate, Bon.UserGUID," +  
    		" EntryBondsItems.AccountGUID, EntryBondsItems.Debit, EntryBondsItems.Credit, EntryBondsItems.CostGUID, EntryBondsItems.ParentVatGUID " +
    		" , Accounts.TaxGUID ";
    	
    	sql += " , Coalesce(Taxes.Price, 0) as TaxPrice ";
    	
    	sql += " , Coalesce(Taxes.Type, 0) as TaxType ";
    	
    	sql += " from " + tableName + " as Bon ";

    	sql += " inner join EntryBondsItems on EntryBondsItems.ParentGUID = Bon.EntryGUID ";    	
    	sql += " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID ";
    	
    	sql += " left join Taxes on Taxes.GUID = Accounts.TaxGUID ";
    	
    	sql += " where Bon.GUID = '" + guid + "'";
    	// Sorting on ParentVatGUID puts the all-zero main rows first, so amount, currency and tax
    	// fields are set before any VAT row uses them.
    	sql += " order by EntryBondsItems.ParentVatGUID";
    		
    	ArbDbCursor c = null;
    	final ArbDbClass.TBondSmart bondSmart = new ArbDbClass.TBondSmart();
    	try {
	    	try {
		    	c = Global.con().rawQuery(sql);
				c.moveToFirst();
				boolean isfTable = true;
				while (!c.isAfterLast()) 
				{
					// Security fields are read from the first row only.
					if (isfTable)
						getRecordSecurity(c);
					
					boolean isMainRow = c.getGuid("ParentVatGUID").equals("00000000-0000-0000-0000-000000000000");
					
					if (isMainRow)
					{		
						// The header fields come from the first main row; isEnable marks that a
						// row was found, and without one serRowSmart is never called.
						if (isfTable)
						{					
									    	
							//Current
					    	bondSmart.date = c.getDate("Date");
					    	bondSmart.accGUID = c.getGuid("AccBond");
					    	bondSmart.notes = c.getStr("Notes");
					    	bondSmart.numberRegester = c.getStr("NumberRegester");
					    	
					    	bondSmart.currencyGUID = c.getGuid("CurrencyGUID");
					    	indexChangeCurrency = spinnerCurrency.getIndex();
					    	bondSmart.currencyVal = c.getDouble("CurrencyVal");
					    	isfTable = false;
					    	bondSmart.isEnable = true;
						}
					    	
				    	// Debit patterns take the amount from the Debit side and credit patterns
				    	// from Credit. The stored value is divided by the currency rate, which is
				    	// treated as 1 when it is 0; for example, Debit 375 at rate 3.75 gives
				    	// amount 100.
				    	if (bondsPatterns.isFieldDebit && c.getDouble("Debit") > 0.0) {
				    		bondSmart.amount = c.getDouble("Debit") / (bondSmart.currencyVal == 0.0 ? 1.0 : bondSmart.currencyVal);
				    		
				    		bondSmart.accFaceGUID = c.getGuid("AccountGUID");
				    		bondSmart.costGUID = c.getGuid("CostGUID");
				    		
				    		bondSmart.taxPrice = c.getDouble("TaxPrice");
				    		bondSmart.taxGUID = c.getGuid("TaxGUID");
				    		bondSmart.taxType = c.getInt("TaxType");			    		
				    	}
				    	
				    	if (!bondsPatterns.isFieldDebit && c.getDouble("Credit") > 0.0) {
				    		bondSmart.amount = c.getDouble("Credit") / (bondSmart.currencyVal == 0.0 ? 1.0 : bondSmart.currencyVal);
				    		
				    		bondSmart.accFaceGUID = c.getGuid("AccountGUID");
				    		bondSmart.costGUID = c.getGuid("CostGUID");
				    		
				    		bondSmart.taxPrice = c.getDouble("TaxPrice");	
				    		bondSmart.taxGUID = c.getGuid("TaxGUID");	
				    		bondSmart.taxType = c.getInt("TaxType");
				    	}
					}
					else
					{
						// VAT row: the main row's amount is copied to the side the pattern uses,
						// and the VAT row's own amounts are converted with the same rate.
						double debitCurrent = 0.0;
						double creditCurrent = 0.0;
						
						if (bondsPatterns.isFieldDebit)
						{
							debitCurrent = bondSmart.amount;
						}
						else
						{
							creditCurrent = bondSmart.amount;
						}
						
			    		double debit = c.getDouble("Debit") / (bondSmart.currencyVal == 0.0 ? 1.0 : bondSmart.currencyVal);
			    		double credit = c.getDouble("Credit") / (bondSmart.currencyVal == 0.0 ? 1.0 : bondSmart.currencyVal);
			    		
			    		// With no tax, or a tax type other than 0, the VAT row amount becomes the
			    		// VAT value (Credit wins when both sides are non-zero) and the amount is
			    		// kept.
			    		if (bondSmart.taxGUID.equals("00000000-0000-0000-0000-000000000000") || 
			    				bondSmart.taxType != 0)
			    		{
			    			if (debit != 0.0)
			    				bondSmart.vatValue = debit;
			    			
			    			if (credit != 0.0)
			    				bondSmart.vatValue = credit;
			    		}
			    		else
			    		{
							// For tax type 0 the VAT is folded back into the amount and stored
							// negated. For example, main Debit 100 with VAT Debit 5 gives amount
							// 105 and VAT value -5.
							if (debitCurrent != 0.0 && debit != 0.0)
					    		bondSmart.amount = debitCurrent + debit;
							
							if (creditCurrent != 0.0 && credit != 0.0)
					    		bondSmart.amount = creditCurrent + credit;
			    			
			    			if (debit != 0.0)
			    				bondSmart.vatValue = debit * -1;
			    			
			    			if (credit != 0.0)
			    				bondSmart.vatValue = credit * -1;
			    		}
			    		
			    		//Rate Vat
			    		if (bondsPatterns.isCalVAT)
			    		{
			    			Global.addMes("isCalVAT:True");
			    			
			            	double vat = bondSmart.vatValue;
			            	double total = bondSmart.amount;
			            	
			            	Global.addMes("taxPrice:" + bondSmart.taxPrice);
			            	Global.addMes("vat:" + vat);
			            	Global.addMes("total:" + total);
			            	
			            	// The rate is kept only if recomputing VAT from amount and tax price
			            	// matches the stored VAT after both are scaled by 100. Otherwise the
			            	// rate becomes 0, so reloadTotal keeps the stored VAT value instead of
			            	// overwriting it.
			            	if (bondSmart.taxPrice != 0.0 && vat != 0.0 && total != 0.0)
		            		{
			            		
			            		double taxPrice = bondSmart.taxPrice;
			            		
			            		if (bondSmart.taxType == 0)
			            		{
			            			taxPrice *= -1; 
			            		}
			            		
			            		if (Global.isBalanceZero((Global.getCalcVAT(total, taxPrice) * 100) - (vat * 100))) 
			            		{	
			            			bondSmart.vatRate = taxPrice;
			            		}
			            		else
			            		{
			            			bondSmart.vatRate = 0.0;
			            		}
		            		}
			                
			    		}
					}				
					
					c.moveToNext();
				}
	    	} finally {
	    		if (c != null)
	    			c.close();
	    	}

	    	// Cursor work may run off the UI thread, so the form is filled through runOnUiThread.
	    	runOnUiThread(new Runnable() {
	            public void run() {    	
	            	if (bondSmart.isEnable)
		            	serRowSmart(bondSmart);
	            }
	        });    	
	    	
	    	//Get Source
	    	getStateSource(guid);
    	} catch (Exception e) {
			Global.addError("Acc110", e);
		}	
    }
    
    public class origin_clicker implements View.OnClickListener  {
    	public void onClick(View v) 
    	{        		
    		clickOrigin(v);
    	}
    }
    
    /**
     * Opens the linked entry screen with type 0, but only once getStateSource has stored a linked
     * entry GUID.
     */
    public void clickOrigin(View v)
    {
    	try {
			if (!entryGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				Intent in = new Intent(this, EntryBonds.class);
				in.putExtra("GUID", entryGUID);
				in.putExtra("type", 0);
				startActivity(in);
			}
    	} catch (Exception ex) {
    		Global.addError("Acc529", ex);
    	}
    }
    
    /**
     * Copies a loaded TBondSmart into the controls. The spinner position is remembered right after
     * the currency is set, so the spinner's selection callback returns early and keeps the stored
     * rate. Rate and value are written with isEditVat off so the watchers do not clear the rate.
     * The final reloadTotal then recomputes VAT from the rate, or keeps the stored value when the
     * rate is 0.
     */
    private void serRowSmart(ArbDbClass.TBondSmart bondSmart)
    {
    	//Get Header
    	isUpdateVatAuto = false;
    	try {
			//Current
			editDate.setDate(bondSmart.date);
			editAccounts.setGUID(bondSmart.accGUID);
			editNotes.setText(bondSmart.notes);
			
			editNumberRegester.setText(bondSmart.numberRegester);
			
			spinnerCurrency.setGUID(bondSmart.currencyGUID);
			indexChangeCurrency = spinnerCurrency.getIndex();
			editTie.setPrice(bondSmart.currencyVal);
			
			//miniStatement
			changeBalance(bondSmart.accGUID);
				
			// This write fires the amount watcher, which has no guard, so totals are computed once
			// here with the old VAT fields and again at the end.
			editAmount.setPrice(bondSmart.amount);
			editAccFace.setGUID(bondSmart.accFaceGUID);
			editCost.setGUID(bondSmart.costGUID);
			
			isEditVat = false;
			editVatRate.setPrice(bondSmart.vatRate);
			editVatValue.setPrice(bondSmart.vatValue);
			isEditVat = true;
			reloadTotal();
			
			startChangeCard();
    	} catch (Exception ex) {
    		Global.addError("Acc819", ex);
    	}
    	finally {
    		isUpdateVatAuto = true;
    	}
    }
    
    /**
     * Looks up the entry and its number for a voucher. Whether a row is found or the GUID is the
     * all-zero GUID, every change to the origin layout is posted to the UI thread, since callers
     * may run on a worker.
     */
    private void getStateSource(final String bondGUID)
    {
    	if (bondGUID.equals("00000000-0000-0000-0000-000000000000"))
		{
			runOnUiThread(new Runnable() {						
				@Override
				public void run() {
					findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
				}
			});	
			return;
		}
    	
    	try {
			String sql = " select Bonds.EntryGUID, EntryBonds.Number from Bonds " +
				" inner join EntryBonds on EntryBonds.Guid = Bonds.EntryGUID " +
				" where " +
				" Bonds.GUID = '" + bondGUID + "' ";
			
			ArbDbCursor c = Global.con().rawQuery(sql);

			try {
		    	c.moveToFirst();
				if (!c.isAfterLast()) 
				{
					
					// Kept for clickOrigin; the button caption shows the entry number.
					entryGUID = c.getGuid("EntryGUID");
					final String num = c.getStr("Number");
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							findViewById(R.id.layoutOrigin).setVisibility(View.VISIBLE);
							butOrigin.setText(Global.getLang(R.string.entry_bonds) + ": " + num);
						}
					});
					

				}
				else
				{
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							findViewById(R.id.layoutOrigin).setVisibility(View.GONE);
						}
					});
				}
			} finally {
				if (c != null) c.close();
			}
			
    	} catch (Exception ex) {
    		Global.addError("Acc568", ex);
    	}
    }
    
    /**
     * Inserts the voucher header after the base checks pass. Checks run in order: both accounts
     * set, date allowed, the two accounts differ ignoring case, amount non-zero, connection
     * available. Each failure shows a message and returns false before anything is written. The
     * header insert is followed by saveDetails, which rethrows any failure to the caller.
     */
    @SuppressWarnings("static-access")
	public boolean addRow(boolean isClean, boolean isShowAdd) throws Exception
    {
    	if (!super.addRow(isClean, isShowAdd))
    		return false;
    	
        //Get Value
    	int Number = Global.getMaxNumber(tableName, whereNumberField) + 1;

    	String date = editDate.getDate();
    	String guid = Global.newGuid(); 
    	String notes = editNotes.getStr();
    	String accGUID = editAccounts.getGUID();
    	String accFaceGUID = editAccFace.getGUID();
    	double amount = editAmount.getDouble();
    	String numberRegester = editNumberRegester.getStr();
    	
    	if (accGUID.equals("00000000-0000-0000-0000-000000000000")) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_account);
            return false; 	
        }
    	
    	if (accFaceGUID.equals("00000000-0000-0000-0000-000000000000")) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_account);
            return false; 	
        }
    	
    	if (!checkDateSave(editDate.getDateNoTime()))
    		return false;
    	
    	if (accFaceGUID.toUpperCase().equals(accGUID.toUpperCase())) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_account);
            return false; 	
        }
    	
    	if (amount == 0.0) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_amount);
            return false; 	
        }
    	
		if (!Global.isCheckConnect(BondsSmart.this))
		{
			Global.showMes(R.string.meg_error_saving);
			return false;
		}
		
		String sql = " insert into " + tableName + " " + 
			" (Number, GUID, Date, BondsPatternsGUID, Notes, AccountGUID, CurrencyGUID, CurrencyVal, NumberRegester, DeviceSave, SecurityID, ModifiedDate, UserGUID) " +
			" values " + 
			" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

		ArbDbStatement insert = Global.con().compileStatement(sql);
		insert.bindInt(1, Number);
		insert.bindGuid(2, guid);
		insert.bindDate(3, date);
		insert.bindGuid(4, bondPatternsGUID);
		insert.bindStr(5, notes);
		insert.bindGuid(6, accGUID);  
		insert.bindGuid(7, getCurrencyGUID());
		insert.bindDouble(8, getCurrencyVal());
		insert.bindStr(9, numberRegester);
		insert.bindInt(10, Global.getDeviceSave());
		insert.bindInt(11, f_SecurityID);
		insert.bindDateTime(12, Global.getDateTimeNow());
		insert.bindGuid(13, Global.userGUID);
		
		// Header first, then the entry items through saveDetails, which needs the new voucher
		// GUID.
		insert.executeInsert();
	
		//Save Details
		saveDetails(guid, accFaceGUID);
        
        //Finl Function
        Global.showMes(R.string.meg_added_successfully);
        // The new voucher becomes the current one unless the form is being cleared without showing
        // the added row.
        if (isClean && !isShowAdd){}
        else{ 
        	currentGuid = guid;
        	currentNumber = Number;
        } 
        
        addStateRow(Number, guid, 0, amount, 0);
        
        startChangeCard();
        
        return true;
    }    
    
    /**
     * After a save, on the UI thread: clears the form when asked and the new-after-add setting is
     * on, or otherwise reloads the saved voucher when it should be shown.
     */
    public void afterAdd(final boolean isClean, final boolean isShowAdd)
    {
    	super.afterAdd(isClean, isShowAdd);
    	
    	//Final Function
	    runOnUiThread(new Runnable() {
			public void run() {
            	try {
                    if (isClean && ArbDbSetting.isNewAfterAdd)
                        clearRow();
                    else if (isShowAdd && !ArbDbSetting.isNewAfterAdd)
                    {
						getRecord(currentGuid);
                        stateButton();	                        
                    }
                } catch (Exception e) {
                	Global.addError("Acc822", e);
                }
            }
        });
    }
    
    /**
     * Updates the current voucher's header and rewrites its details. The validations match addRow,
     * except that the date is checked after the account-difference test. Number is not changed,
     * and the row is found through currentGuid.
     */
    @SuppressWarnings("static-access")
    public boolean modifiedRow(boolean isClean, boolean isShowAdd) throws Exception
    {
		if (!super.modifiedRow(isClean, isShowAdd))
    		return false;
    	
    	//Get Value
    	String date = editDate.getDate();
    	String notes = editNotes.getStr();
    	String accGUID = editAccounts.getGUID();
    	String accFaceGUID = editAccFace.getGUID();
    	String numberRegester = editNumberRegester.getStr();
    	double amount = editAmount.getDouble();
        
    	if (accGUID.equals("00000000-0000-0000-0000-000000000000")) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_account);
            return false; 	
        }
    	
    	if (accFaceGUID.equals("00000000-0000-0000-0000-000000000000")) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_account);
            return false; 	
        }
    	
    	if (accFaceGUID.toUpperCase().equals(accGUID.toUpperCase())) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_account);
            return false; 	
        }
    	
    	if (!checkDateSave(editDate.getDateNoTime()))
    		return false;
    	
    	if (amount == 0.0) 
        {
        	ArbDbGlobal.showMes(R.string.meg_check_amount);
            return false; 	
        }
    	
		if (!Global.isCheckConnect(BondsSmart.this))
		{
			Global.showMes(R.string.meg_error_saving);
			return false;
		}
		
		String sql = " update " + tableName + 
			" set " +
			"  Date = ?, " +
			"  BondsPatternsGUID = ?, " +
			"  Notes = ? " +
			", AccountGUID = ?" + 
			", CurrencyGUID = ?, CurrencyVal = ?" +
			", NumberRegester = ?" +
			", DeviceSave = ?" + 
			", SecurityID = ?" +
			", ModifiedDate = ?" +
			", UserGUID = ?" +
			" where GUID = ? ";

		ArbDbStatement stmt = Global.con().compileStatement(sql);
		stmt.bindDate(1, date);
		stmt.bindGuid(2, bondPatternsGUID);
		stmt.bindStr(3, notes);
		stmt.bindGuid(4, accGUID);
		stmt.bindGuid(5, getCurrencyGUID());
		stmt.bindDouble(6, getCurrencyVal());
		stmt.bindStr(7, numberRegester);
		stmt.bindInt(8, Global.getDeviceSave());
		stmt.bindInt(9, f_SecurityID);
		stmt.bindDateTime(10, Global.getDateTimeNow());
		stmt.bindGuid(11, Global.userGUID);
		stmt.bindGuid(12, currentGuid);
		stmt.executeUpdate();
	
		//saveDetails
		saveDetails(currentGuid, accFaceGUID); 
        
		//addStateRow
		addStateRow(currentNumber, currentGuid, 1, amount, 0);  
		
        //Final Function
        Global.showMes(R.string.meg_update_successfully);
        
        return true;
    }  
    
    /**
     * Clears the form after an update only when asked and the new-after-modified setting is on.
     */
    public void afterModified(final boolean isClean, boolean isShowAdd)
    {
    	super.afterModified(isClean, isShowAdd);
    	
    	//Final Function
	    runOnUiThread(new Runnable() {
			public void run() {
            	try {
                    if (isClean)
                    {
                    	if (ArbDbSetting.isNewAfterModified)
                    		clearRow();
                    }
                } catch (Exception e) {
                	Global.addError("Acc823", e);
                }
            }
        });
    }
    
    //Save Details-------------------------------------------------------------
    public void saveDetails(String bondGUID, String accountGUID)
    {
    	try {
	        String currencyGUID = spinnerCurrency.getGUID();
	        String currencyCode = spinnerCurrency.getCode();
	        String costGUID = editCost.getGUID();
	        String costName = editCost.getName();
	        String note = editNotes.getStr();
	        String date = editDate.getDate();
	        
	        double currencyTie = 1.0;
	        double currencyVal = editTie.getDouble();
	        		
	    	if ((currencyVal == 0.0))
	    	{
	    	    currencyTie = 1.0;
	    	}
	    	else
	    		currencyTie = currencyVal;
	    	
	    	ArbDbClass.TAdapterBonds[] adapterList = new ArbDbClass.TAdapterBonds[1];
	    	// The adapter is built around adapterList, and element 0 is filled in afterwards.
	    	BondsAdapter adapter = new BondsAdapter(this, null, adapterList, 0, "00000000-0000-0000-0000-000000000000", currentGuid, editDate.getDate(), 
	    			getCurrencyGUID(), getCurrencyVal(), bondsPatterns, isEntryBonds, false, isConfidentialityHigh); 	
	    	
	            adapterList[0] = new ArbDbClass.TAdapterBonds();
	            adapterList[0].Number = 1;
	            adapterList[0].guid = Global.newGuid();
	            adapterList[0].accGUID = (editAccFace.getGUID());
	            adapterList[0].accName = (editAccFace.getName());
	            
	            if (bondsPatterns.isFieldDebit){
	                adapterList[0].debit = (editAmount.getDouble());
	            }
	            else {
	                adapterList[0].credit = (editAmount.getDouble());
	            }
	            adapterList[0].vatValue = (editVatValue.getDouble());
	            adapterList[0].vatRate = (editVatRate.getDouble());
	            
	            adapterList[0].currencyCode = (currencyCode);
	            adapterList[0].currencyGUID = (currencyGUID);
	            adapterList[0].currencyTie = (currencyTie);
	            
	            adapterList[0].costName = (costName);
	            adapterList[0].costGUID = (costGUID);
	            
	            adapterList[0].notes = (note);
	    	
	        //Save Context
	        adapter.excute(adapterList, 1, "00000000-0000-0000-0000-000000000000", currentGuid, 
	        		getCurrencyGUID(), getCurrencyVal(), false);
	        
	        adapter.saveDetailsBond(bondGUID, date, currencyGUID, currencyTie, f_SecurityID);
    	} catch (Exception ex) {
    		Global.addError("Acc112", ex);
    		throw new RuntimeException(ex);
		}
    }
    
    /**
     * With final deletion on, the linked entry items are deleted before their parent entry, then
     * the base class deletes the voucher. Otherwise only the base delete runs.
     */
    public void deleteRow()  throws Exception
    {
    	if (bondsPatterns.isDeleteFinal)
    	{
    		// The entry GUID must be read before the base delete removes the voucher row it comes
    		// from.
    		String entryGUID = Global.con().getValueGuid("Bonds", "EntryGUID", "GUID = '" + currentGuid + "'");
    		
    		String sql;
    		
    		sql = "delete from EntryBondsItems where ParentGUID = '" + entryGUID + "'";
    		Global.con().execSQL(sql);

			//Delete Parent
			sql = "delete from EntryBonds where GUID = '" + entryGUID + "'";
			Global.con().execSQL(sql);
    	}
    	super.deleteRow();
    }

    //Click Print
    private class print_latin_clicker implements View.OnLongClickListener 
    {
		public boolean onLongClick(View v) {
			new AppMenuPrinterBond().execute(BondsSmart.this, v);
			return true;
		}
    }
    
    public void clickSetting(View v) {
		Intent in = new Intent(this, Setting.class);
		startActivity(in);
    }
    
    public void clickAddItems(View v){}
    
    /**
     * The print variants differ only in the flags they pass: Latin names, preview, and A4 page.
     */
    public void clickPrint(View v)
    {
    	clickPrintBond(v, false, Setting.isPrintPreview, false);
    }
    
    public void printingLatin(View view) {
    	super.printingLatin(view);
    	clickPrintBond(view, true, Setting.isPrintPreview, false);
    }
    
    public void previewBill(View view) {
    	super.previewBill(view);
    	clickPrintBond(view, false, true, false);
    }
    
    public void previewLatin(View view) {
    	super.previewLatin(view);
    	clickPrintBond(view, true, true, false);
	}
    
    public void previewA4(View view) {
    	super.previewA4(view);
    	clickPrintBond(view, false, true, true);
	}
    
    //Click Print
    public void clickPrintBond(final View v, final boolean isLatinName, final boolean isPrintPreview, final boolean isPageA4)
    {
    	try {
    		//Set Dialog Wait
    		showDialogWait(v, R.string.print_please_wait);
        	
    		//Run Process
    		new Thread() {
    			public void run() {
    	    		String currentGUIDS = currentGuid;
    	    		boolean isPrinting = false;
    	    		try {
    	    	    	//Before Print Event
    	    			ArbDbGlobal.isCheckConnect(BondsSmart.this);
	    	    		ArbDbGlobal.con().transactionBegin();
	    	    		
	    	    		if (!isPrintNotSave())
	    	    		{			
	    	    			if (addOrModified(false, false))
	    	    			{
	    	    				currentGUIDS = currentGuid;
	    	    				isPrinting = true;
	    	    			}
	    	    		}	
	    	    		else {
	    	    			currentGUIDS = currentGuid;
	    	    			isPrinting = true;
	    	    		}
    	        		
    	        		ArbDbGlobal.con().transactionSuccess();
    	    		} catch (Exception ex) {
    	    			Global.addError("Acc685", ex);
    	    			ArbDbGlobal.con().transactionRollback();	
    	    			
    	    			ArbDbGlobal.isCheckConnect(BondsSmart.this);
    	    		}
    	    		finally {
    	    			if (isPrinting)
		    	 		{
		    	 			//Printing Event
		    	 			printBond(isLatinName, Global.userGUID, isPrintPreview, modelPrintBond, isPageA4);
		 	
		 	        		//After Print Event
			            	if (Setting.isNewAfterPrint)
			                    clearRowOnThread();
			            	else
			                    getRecord(currentGUIDS);
			            	
	    	    			startChangeCard();
	    	 	    		stateButton();	
		    	 		}

    	    			//Close Dialog
    	    			closeDialogWait(v);
    	    		}
    			}
    		}.start();
    	} catch (Exception ex) {
    		Global.addError("Acc900", ex);
    	}
    }

    public class add_items_clicker implements View.OnClickListener {
		public void onClick(View v) {
			clickAddItems(v);
		}
    }
    
    //Get Currency Value
	public double getCurrencyVal() {
    	double val1 = 1.0;
    	try {
			val1 = editTie.getDouble();
	    	if ((val1 == 0.0)) {
	    	    val1 = 1.0;
	    	}
    	} catch (Exception e) {
    		Global.addError("Acc463", e);
		}
    	
    	
    	return val1;    	
    }
    
    //Get Currency GUID
    public String getCurrencyGUID() {
    	try { 
    		return spinnerCurrency.getGUID();
    	} catch (Exception e) {
    		Global.addError("Acc463", e);
    		return Global.infoDB.CurrencyDefGUID;
		}
    }
    
    /**
     * Recomputes VAT and totals with the watchers muted. A non-zero rate sets the VAT value from
     * the amount's absolute value: a positive rate treats VAT as included in the amount, a
     * negative one as added on top. For example, rate -5 on amount 100 calls getTax1(100, 5,
     * false). A zero rate leaves the typed VAT value untouched.
     */
    public void reloadTotal()
    {
    	isEditVat = false;
    	try {
			double totalCredit = 0.0;
			double totalVat = 0.0;
			
			double amount = editAmount.getDouble();
			double vatRate = editVatRate.getDouble();	
			
			if (vatRate != 0)
	        {
	            //get Input
				boolean isInclude = true;
	        	if (vatRate < 0){
	        		vatRate *= -1;
	            	isInclude = false;	                	
	        	} else {
	        		isInclude = true;
	        	}
	
	        	double total = amount;
	        	if (total < 0){
	        		total *= -1;
	        	}
	        	
	        	double vatValue = 0.0;
	        	if (total != 0.0 && vatRate != 0.0) {
	        		vatValue = ArbDbGlobal.getTax1(total, vatRate, isInclude);
	        	}
	        	
	        	//set Value
	    		editVatValue.setPrice(vatValue);
	        }	
			
			totalVat = editVatValue.getDouble();
			
			totalCredit = amount;
			
			// The total shown is the amount alone; VAT is shown separately in its own total.
			editCreditTotal.setPrice(totalCredit);
			editVatTotal.setPrice(totalVat);
			
			if (bondsPatterns.isFieldDebit)
				editCreditTotal.setTextColor(Color.BLUE);
			else
				editCreditTotal.setTextColor(Color.RED);
			
			if (bondsPatterns.isFieldDebit)
				editDebitTotal.setTextColor(0xFF069006);
			else
				editDebitTotal.setTextColor(Color.RED);
    	} catch (Exception ex) {
    		Global.addError("Acc570", ex);
    	} finally {
    		// Re-armed in finally so an exception cannot leave the VAT watchers disabled.
    		isEditVat = true;
    	}
    }
    
    //Events
	public class print_clicker implements View.OnClickListener {
		public void onClick(View v) {	
			clickPrint(v);
		}
	}

	/**
	 * Save button; clickSave comes from the base class.
	 */
	public class save_clicker implements View.OnClickListener  {
		public void onClick(View v) {
			clickSave(v);
		}
	}
}
