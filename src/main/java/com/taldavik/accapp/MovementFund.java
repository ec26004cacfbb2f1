/*
 * Runs an Android screen where the user enters debit or credit rows against one chosen head
 * account and date, configured by the BondsPatterns row whose GUID arrives in the intent extras. A
 * change of head account or date goes to reload(String, String), which resets the added-row count
 * and rebuilds a MovementFundAdapter from the account, the date and the rows held in detailsRow,
 * then shows the net total. addRowItems checks the entry fields and passes a valid row to
 * addItems, which appends it to detailsRow and rebuilds the adapter. saveAll and clickPrintFund
 * write all rows through the adapter inside one transaction on a worker thread. After a successful
 * write they reload and then quit or print.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CostEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbChangeActivity;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

/**
 * Extends ArbDbChangeActivity and overrides its startSetting and saveChange; saveChange saves and
 * then quits.
 */
public class MovementFund extends ArbDbChangeActivity
{
		//****************** Variables   
	private AccountsEdit         		        editAccounts;
	private CalendarEdit          				editDate;
	private ArbDBEditTotal          			editDebitTotal;
	private ArbDBEditTotal         				editCreditTotal;
	private AccountsEdit          		        editAccountsItems;
	private ArbDBEditText 			            editDebit;
	/**
	 * GUID of the BondsPatterns row passed in the PatternsGUID extra; it selects the pattern whose
	 * settings fill the fields below.
	 */
	public  String                    			bondGUID           = ""; 
	public  String                    			bondName           = ""; 
	/**
	 * Default head account from the pattern's DefAccGUID, set into editAccounts unless the pattern
	 * is the employee type.
	 */
	public  String                    			accountDef         = ""; 
	/**
	 * Pattern flags read in onCreate; they keep these defaults when no pattern row matches.
	 */
	public  boolean                 			isFieldDebit       = true;
	public  boolean                 			isFieldCredit      = true;
	public  boolean                 			isFieldCurrency    = false; 
	public  boolean                 			isFieldTie         = false; 
	public  boolean                 			isFieldEquivalent  = false; 
	/**
	 * Pattern Type; when it equals Const.typeMovementEmployee, the account list is limited to
	 * employee accounts and dates move by month instead of by day.
	 */
	public  int                     			typeBond           = 0;
	private ListView              				listDetails;
	private ArbDBEditText 			            editCredit;
	private ArbDBEditText 			            editNotesItems;
	private MovementFundAdapter 				adapter;
	/**
	 * Enables the mutual clearing done by the debit and credit watchers. It stays false until
	 * startSetting finishes, and each watcher drops it while clearing the other field so that the
	 * other watcher does not clear back.
	 */
	private boolean 							isEditDetails      = false;
	/**
	 * Cost center flag from the pattern, cleared in onCreate when Setting.isPartCost is false; it
	 * controls the cost views and the prefilling in changeAccounts.
	 */
	public boolean 							    isCostCenter   		= false;
	public boolean 							    isCostAccBoth  		= false;
	private CostEdit                            editCostItems;
	
	//****************** Constants
	private final int menuID       = 0;
	/**
	 * Tags stored on the card images; card_click compares the view tag with menuID, leftID and
	 * rightID to choose the action.
	 */
	private final int leftID       = 1;
	private final int rightID      = 2;
	/**
	 * Stays false until the finally block of startSetting, so reloadDetails and reloadTotal do
	 * nothing during setup.
	 */
	private boolean	isLoadDetails = false;
    /**
     * Index of the last row added to detailsRow, -1 when there is none; reloadDetails passes
     * indexDetails + 1 as the row count, and reload resets it to -1.
     */
    private int      indexDetails = -1;
	/**
	 * Fixed buffer of rows added on this screen; addItems fills slots 0 to indexDetails in order,
	 * and the adapter receives the array together with the count.
	 */
	private ArbDbClass.TAdapterBonds[] detailsRow = new ArbDbClass.TAdapterBonds[1000]; 
	
	/**
	 * Chooses the layout by orientation, reads the pattern settings, wires the title and favorites
	 * views and then runs startSetting; any exception is logged under Acc287.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// ---------- Layout by orientation
        if(getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE)  setContentView(R.layout.movement_fund_landscape);
        else                                                                     setContentView(R.layout.movement_fund_portrait);
        // ----------
        setChangeLayout(this,R.id.layout_main);;  
        // ----------
        try
        {   
        	// ----------   bundles
			Bundle extras = getIntent().getExtras(); 
			// The pattern GUID is inserted into the query below, which reads that pattern's
			// display name through Global.getFieldName together with its flags.
			bondGUID = extras.getString("PatternsGUID");
			// ----------   Setting Form
			String   Qs = " select GUID, "+Global.getFieldName()+" as Name, IsCostCenter, IsCostAccBoth, IsFieldAccount, IsFieldDebit, IsFieldCredit, IsFieldCurrency, IsFieldTie, IsFieldEquivalent, IsFieldNotes, DefAccGUID, Type "+ 
				      	" from BondsPatterns  " +
				      	" where GUID = '"+bondGUID+"'  " +
				      	" order by Ord ";
			//--------
			ArbDbCursor cursor = null;
			try
			{
			    cursor = Global.conSync().rawQuery(Qs);
	            cursor.moveToFirst();
	    		// Only the first row is used; with no match the fields keep their initial values.
	    		if (!cursor.isAfterLast()) 
	    		{
	    			bondName          = cursor.getStr("Name"); 
	    			isFieldDebit      = cursor.getBool("IsFieldDebit"); 
	    			isFieldCredit     = cursor.getBool("IsFieldCredit"); 
	    			
	    			isCostCenter      = cursor.getBool("IsCostCenter");
	    			isCostAccBoth       = cursor.getBool("IsCostAccBoth");
	    			
					isFieldCurrency   = cursor.getBool("IsFieldCurrency");
	    			isFieldTie        = cursor.getBool("IsFieldTie");
	    			isFieldEquivalent = cursor.getBool("IsFieldEquivalent");
	    			accountDef        = cursor.getGuid("DefAccGUID");
	    			typeBond          = cursor.getInt("Type");
	    		}
			}
			finally  {if(cursor != null) cursor.close();}
			// ----------
			isFieldCurrency = false;
			// Currency fields are forced off whatever the pattern says, and the cost center is
			// turned off when Setting.isPartCost is false; startSetting hides views according to
			// these flags.
			if(!Setting.isPartCost())    isCostCenter = false;
			// ----------

			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setOnClickListener(new clear_mes_click());
			textTitle.setOnLongClickListener(new processor_click());
			textTitle.setText(bondName);
			//---------------------------------------------------------
			//  FAVORITES
			ImageView imageFavorites = (ImageView) findViewById(R.id.imageFavorites);
			imageFavorites.setOnClickListener(new fav_clicker());
			imageFavorites.setOnLongClickListener(new fav_delete_clicker());
			// The favorites bar is shown only when the app mode is Account or Business1.
			if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)   findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
			// ----------
			// Form
			startSetting();
			// ----------
			startChangeCard();
			// Gravity Layout
			gravityLayoutView(R.id.layoutTitleMain);
			gravityLayoutView(R.id.layoutTitleItems);
			// Lock Fiscal Year
			if(ArbDbSetting.isLockFiscalYear)		findViewById(R.id.layoutSave).setVisibility(View.GONE);
		}
        catch(Exception e)
		{
			Global.addError("Acc287",e); 
		}
	} 
	// ****************************************************************************************************
	@Override
	public void startSetting()
	{
		// Looks up the views, wires the listeners and hides views according to the pattern flags
		// before calling super.startSetting; the finally block enables loading and reloads even
		// when setup threw.
		try
		{   
			isReloadBalance = true;
			// -------------------------------------  Program  -------------
			listDetails = (ListView) findViewById(R.id.listDetails);
			// ----------
			ImageView  imageMenu = (ImageView) findViewById(R.id.imageMenu);
			// Each card image carries its own tag, so the same card_click class serves all three.
			imageMenu.setTag(menuID);
			imageMenu.setOnClickListener(new card_click());
			// ----------
			ImageView  imageLeft = (ImageView) findViewById(R.id.imageLeft);
			imageLeft.setTag(leftID);
			imageLeft.setOnClickListener(new card_click());
			// ----------
			ImageView  imageRight = (ImageView) findViewById(R.id.imageRight);
			imageRight.setTag(rightID);
			imageRight.setOnClickListener(new card_click());
			// ----------
			// ---------- Table
			editAccounts = (AccountsEdit) findViewById(R.id.editAccounts);
			editAccounts.textViewID = (TextView)findViewById(R.id.textAccounts);
			// For the employee pattern type, this filter restricts the picker to visible Type 1
			// accounts that are no account's parent and belong to a visible employee. Other types
			// use the full list and preselect the pattern's default account.
			if (typeBond == Const.typeMovementEmployee)        editAccounts.execute(this," (IsView = 1) and (Type = 1) and (Accounts.GUID not in (select ParentGuid from Accounts))  and (GUID in (select AccountGUID from Employees where IsView = 1))");
			else
			{
				editAccounts.execute(this);
				editAccounts.setGUID(accountDef); 
			}
			// ----------
			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);
			// Employee patterns start the date at the month, matching the month steps in
			// card_click.
			if (typeBond == Const.typeMovementEmployee)    editDate.startMonth();
			//--------
			editAccountsItems = (AccountsEdit) findViewById(R.id.editAccountsItems);
			editAccountsItems.textViewID = (TextView)findViewById(R.id.textAccountsItems);
			// The hold fields ask the picker to keep IsForceCostCenter and CostGUID of the chosen
			// account, which changeAccounts reads back through getHold1 and getHold2.
			editAccountsItems.holdField1 = "IsForceCostCenter";
			editAccountsItems.holdField2 = "CostGUID";
			editAccountsItems.execute(this);
			// Choosing a row account may prefill its cost center.
			editAccountsItems.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid()
			{
				@Override
				public void onSetGuid(ArbDbClass.DBRow row, String GUID)
				{changeAccounts(row.guid);}});
			//--------
			editCostItems = (CostEdit) findViewById(R.id.editCostItems);
			editCostItems.textViewID = (TextView)findViewById(R.id.textCostItems);
    		editCostItems.execute(this);
			//---------
			ArbDbButton butPrint = (ArbDbButton) findViewById(R.id.butPrint);
			butPrint.setOnClickListener(new print_clicker());
			butPrint.setOnLongClickListener(new print_latin_clicker());
			butPrint.setImage(this, R.drawable.but_print);
			//---------
			ArbDbButton butSave = (ArbDbButton) findViewById(R.id.butSave);
			butSave.setOnClickListener(new save_clicker());
			butSave.setImage(this, R.drawable.but_save);
			//---------
			ArbDbButton butRefresh = (ArbDbButton) findViewById(R.id.butRefresh);
			butRefresh.setOnClickListener(new refresh_clicker());
			butRefresh.setImage(this, R.drawable.but_refresh);
			//---------
			// ---------- ADDITEMS
			ArbDbButton buttonAddItems = (ArbDbButton) findViewById(R.id.buttonAddItems);
			buttonAddItems.setOnClickListener(new add_items_clicker());
			buttonAddItems.setImage(this, R.drawable.but_add);
			//--------------------------------------------
			// ---------------------------------------
			editDebitTotal                 = (ArbDBEditTotal) findViewById(R.id.editDebitTotal);
			editCreditTotal                = (ArbDBEditTotal) findViewById(R.id.editCreditTotal);
			//-----------------------------------
			editDebit                 = (ArbDBEditText) findViewById(R.id.editDebit);
			editCredit                = (ArbDBEditText) findViewById(R.id.editCredit);
			editNotesItems            = (ArbDBEditText) findViewById(R.id.editNotesItems);
			// ----------
			editAccounts.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid()
			{
				// Picking a head account reloads its rows on a worker thread, using the current
				// date.
				@Override
				public void onSetGuid(ArbDbClass.DBRow row, String GUID)
				{reloadThread(row.guid,editDate.getDate());}
			});
			// ----------
			editDate.addTextChangedListener(new TextWatcher() 
			{
				// Any change to the date text triggers reload, which passes a row count of zero to
				// the new adapter because it resets indexDetails.
				@Override
				public void afterTextChanged(Editable s) 
				{reload();}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after)
				{}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count)
				{} 
			});
			// ----------
			editDebit.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void afterTextChanged(Editable s) 
				{	
					// Entering a debit clears the credit field so that a row holds only one
					// amount. The flag is dropped around setText so the credit watcher does not
					// clear the debit back: typing 50 in debit empties credit, and the credit
					// watcher then sees the flag as false and does nothing.
					if (isEditDetails) 
					{
						isEditDetails = false;
						editCredit.setText("");
						isEditDetails = true;
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after)
				{}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count)
				{} 
			});
			// ----------
			editCredit.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void afterTextChanged(Editable s) 
				{
					// Mirror of the debit watcher: a credit entry clears the debit field.
					if (isEditDetails) 
					{
						isEditDetails = false;
						editDebit.setText("");
						isEditDetails = true;
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after)
				{}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count)
				{} 
			});
			// ----------
			if(!isFieldCurrency)
			{
				findViewById(R.id.textCurrencyItems).setVisibility(View.GONE);
				findViewById(R.id.layoutCurrencyItems).setVisibility(View.GONE);
				findViewById(R.id.linearCurrency).setVisibility(View.GONE);
			}
			// ----------
			if(!isCostCenter)	 
			{
				// Cost center views are hidden when the pattern has no cost center or the cost
				// part is off.
				findViewById(R.id.textCostItems).setVisibility(View.GONE);
				findViewById(R.id.editCostItems).setVisibility(View.GONE);
				findViewById(R.id.linearCost).setVisibility(View.GONE);
			}
			// ----------
			findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
			// VAT views are hidden for every pattern.
			findViewById(R.id.textVatValueItem).setVisibility(View.GONE);
			findViewById(R.id.editVatValue).setVisibility(View.GONE);			
			findViewById(R.id.layoutVatRate).setVisibility(View.GONE);
			findViewById(R.id.textVatRateItem).setVisibility(View.GONE);
			findViewById(R.id.editVatRate).setVisibility(View.GONE);			
			// ----------
			Global.setLayoutLang(this,R.id.layout_main);
			Global.setColorLayout(this,R.id.layout_main);
			// ----------
			super.startSetting();
			//------------------------------------------   
			indexDetails        = -1;
			// Mutual clearing of debit and credit starts only now, so filling the fields during
			// setup clears nothing.
			isEditDetails = true;
			gravityTextView(R.id.layoutCards);
		}
		catch(Exception e)
		{
			Global.addError("Acc154",e); 
		}
		finally
		{
			// Setting the flag in finally lets the first reload run even if setup threw partway.
			isLoadDetails = true;
			reload();
		}
	}
	
	/**
	 * Runs when a row account is picked. With cost centers on, if the account's IsForceCostCenter
	 * hold is true and its CostGUID hold is neither the zero GUID nor empty, that cost center is
	 * put into editCostItems; otherwise the cost field is left as it is.
	 */
	private void changeAccounts(String GUID)
    {
        try
        {
            if(isCostCenter)
            {
                if(ArbConvert.StrToBool(editAccountsItems.getHold1()) && !editAccountsItems.getHold2().equals("00000000-0000-0000-0000-000000000000") && !editAccountsItems.getHold2().equals(""))
                    editCostItems.setGUID(editAccountsItems.getHold2());
            }
        }
        catch(Exception e)
        {Global.addError("Acc524",e);}
    }
	// ****************************************************************************************************
	public void close()
	{
		finish();
	}
	//*****************************************************************************************************************************************
	public void reloadDetails(boolean is_reload)
	{
		// Reloads with the current head account and date.
		reloadDetails(editAccounts.getGUID(),editDate.getDate(),is_reload);
	}
	// ****************************************************************************************************
	public void reloadDetails(String GUID,String Date,boolean is_reload)
	{
		// Returns during setup or when the head account is the zero GUID, the same value
		// addRowItems writes to clear a picker.
		if(!isLoadDetails)	return;
		if(GUID.equals("00000000-0000-0000-0000-000000000000"))	return;
		// ----------
		isShowProcesses = true;
		showDialogWait(null, R.string.loading_please_wait);
		try
		{			
				// Employee patterns load by month.
				boolean isMonth = typeBond == Const.typeMovementEmployee;
				// ----------
				adapter = new MovementFundAdapter(this,listDetails,detailsRow,indexDetails +1,GUID,Date,is_reload,isMonth,isCostCenter,isCostAccBoth);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
						    listDetails.setAdapter(adapter);
			                reloadTotal();
						    startChangeCard();
						}
						 catch(Exception e)
		                    {Global.addError("Acc154",e);}
						 }
				});
		}
		catch(Exception e)
		{
			Global.addError("Acc154",e); 
		}
		finally
		{ 
			// The wait dialog closes as soon as the UI runnable is posted, not after it runs.
			closeDialogWait(null);
		}
	}
	//*****************************************************************************************************************************************
	public class add_items_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			clickAddItems(v);
		}
	}
	//**************************************************
	public void clickAddItems(View v)
	{
		addRowItems(true);
	}
	
	/**
	 * Checks the entry fields and appends one row; when isMessage is true, each rejection shows a
	 * message. Returns true only when the row was passed to addItems, after which the entry fields
	 * are cleared.
	 */
	public boolean addRowItems(boolean isMessage)
    {
        try
        {
            double  debit    = ArbConvert.StrToDouble(editDebit.getText().toString());
            double  credit   = ArbConvert.StrToDouble(editCredit.getText().toString());
            String  notes    = editNotesItems.getText().toString();
            String  GUID     = editAccountsItems.getGUID();
            String  costGUID = editCostItems.getGUID();
            String  costName = editCostItems.getName();
            if(GUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                if(isMessage)  Global.showMes(R.string.meg_check_account);
                return false;
            }
            // Exactly one side must carry an amount: debit 100 with credit 0 passes, debit 100
            // with credit 100 fails both tests, and 0 with 0 fails because the two are equal.
            if((debit > 0 && credit > 0) ||  (debit == credit))
            {
            	if(isMessage)   Global.showMes(R.string.meg_check_amount);
                return false;
            }
            // A row cannot use the head account itself.
            if(GUID.equals(editAccounts.getGUID()))   
			{
				if(isMessage)   Global.showMes(R.string.meg_could_not_add_the_same_account);
				return false;
			}
            // Rows are only added once a head account is chosen and the list adapter exists.
            if(adapter == null || editAccounts.getGUID().equals("00000000-0000-0000-0000-000000000000"))
            {
                if(isMessage)  Global.showMes(R.string.meg_check_account);
                return false;
            }
			addItems(GUID, debit, credit, notes,costName,costGUID);
            // Clearing the row account to the zero GUID also keeps saveAll and clickPrintFund from
            // trying to add this row again.
            editAccountsItems.setGUID("00000000-0000-0000-0000-000000000000");
            editDebit.setText("");
            editCredit.setText("");
            editNotesItems.setText("");
            reloadTotal();
            return true;	
        }
        catch(Exception e)
        {
            Global.addError("Acc022",e);
            return false;
        }
    }
	
	//**************************************************
	private boolean addItems(String GUID,double debit,double credit,String notes, String costName,String costGUID)
	{
		// Reads the account's name, appends a row at the next detailsRow slot, rebuilds the
		// adapter and selects the new row. When the account is not found nothing is added, yet the
		// method returns true in every case.
		try
		{
			String  Qs   = " select GUID, "+Global.getFieldName()+" as Name from Accounts ";
					Qs   += " where GUID = '"+GUID+"'";
			ArbDbCursor cursor = null;
			try
			{
				cursor = Global.conSync().rawQuery(Qs);
		        cursor.moveToFirst();
				if (!cursor.isAfterLast()) 
				{
					// Row numbers are one-based: the first row goes to slot 0 with Number 1.
					indexDetails++;
					detailsRow[indexDetails] = new ArbDbClass.TAdapterBonds();
					detailsRow[indexDetails].Number  = indexDetails +1;
					// Each row gets a new GUID so that setSelect below can find it in the rebuilt
					// adapter.
					detailsRow[indexDetails].itemGUID  = Global.newGuid();
					detailsRow[indexDetails].accGUID   = cursor.getGuid("GUID");
					detailsRow[indexDetails].accName   = cursor.getStr("Name");
					detailsRow[indexDetails].debit     = debit;
					detailsRow[indexDetails].credit    = credit;
					detailsRow[indexDetails].notes	   = notes;
					detailsRow[indexDetails].costName = costName;
					detailsRow[indexDetails].costGUID = costGUID;
					detailsRow[indexDetails].isNew   = true;
					// The rebuilt adapter includes the new row because the count passed is
					// indexDetails + 1.
					reloadDetails(false);
					adapter.setSelect(detailsRow[indexDetails].itemGUID);	
				}
			}
			finally {if(cursor != null) cursor.close();}
			reloadTotal();
		}
		catch(Exception e)
		{
			Global.addError("Acc126",e); 
		}	
		reloadTotal();
		return true;
	}
	//*****************************************************************************************************************************************
 	public void reloadTotal()
    {
    	// Shows only the net balance, on the heavier side: credits of 300 against debits of 100
    	// put 200 in the credit total and empty the debit total, while equal totals put price(0)
    	// in the debit total. Returns during setup via isLoadDetails.
    	try
    	{
    		if(! isLoadDetails)  return;
        	// ----------
            double total_credit = adapter.getTotalCredit();
            double total_debit  = adapter.getTotalDebit();
            if(total_credit > total_debit)
            {
				editCreditTotal.setText(ArbDbFormat.price(total_credit - total_debit));
				editDebitTotal.setText("");
            }
            else
            {
            	editCreditTotal.setText("");
                editDebitTotal.setText(ArbDbFormat.price(total_debit - total_credit));
            }
            editCreditTotal.setTextColor(-14983909);
			editDebitTotal.setTextColor(-16776961);
    	}
		catch(Exception e)
		{
	       Global.addError("Acc305",e);
		} 	
    }
	//*****************************************************************************************************************************************
	public class save_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			clickSave(v);
		}
	}
	//**************************************************
	public void clickSave(View v)
	{
		// A plain save keeps the screen open and reloads afterwards.
		saveAll(false);
	}
	//**************************************************
	public void saveAll(final boolean isEnd)
	{
		// With the fiscal year locked nothing is saved; onCreate also hides the save layout.
		if(ArbDbSetting.isLockFiscalYear)    return;
		// ----------    Add Row Current
		if(! editAccountsItems.getGUID().equals("00000000-0000-0000-0000-000000000000"))
		{
			// A row still in the entry fields is added first; if it fails the checks, the save is
			// abandoned and its message is shown.
			if(! addRowItems(true))    return;
		}
		// ---------- 
		showDialogWait(R.string.save_please_wait);
    	// Saving runs on a worker thread inside one transaction on Global.con().
    	// adapter.saveDetails writes the rows, and any exception rolls back the transaction and is
    	// logged as Acc887.
    	Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				// the unsaved rows are kept when the save was rolled back
				boolean isFailed = false;
				try
				{
					try
					{
					    // The connection is checked before the transaction begins and again after
					    // a failure.
					    Global.isCheckConnect(MovementFund.this);
						Global.con().transactionBegin();
						// ----------
						adapter.saveDetails();
						// ----------
						Global.con().transactionSuccess();
					}
					catch(Exception e)
					{
						Global.con().transactionRollback();
						Global.addError("Acc887",e);
						Global.isCheckConnect(MovementFund.this);
						isFailed = true;
					}
			    }
				finally
				{
					closeDialogWait();
					// Applies only after a successful save: isEnd quits, otherwise reload reads
					// the rows back and resets indexDetails.
					if(!isFailed && isEnd)    quit();
					else if(!isFailed)        reload();
				}
			}
		};
		thread.start();	
	}
	//*****************************************************************************************************************************************
	public class refresh_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			clickRefresh(v);
		}
	}
	//**************************************************
	public void clickRefresh(View v)
	{
		reload();
	}
	//**************************************************
	public void reload()
	{ 
	    // The date and account are read on the calling thread before the worker starts, so the
	    // worker uses the values current at the time of the click.
	    final String  date = editDate.getDate();
		final String  GUID = editAccounts.getGUID();
		showDialogWait(R.string.loading_please_wait);
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					reload(GUID, date);
				}
				catch(Exception e)
				{Global.addError("Acc888",e);}
				finally                      {closeDialogWait();}
			}
		};
		thread.start();	
	}
	//**************************************************	
	public void reloadThread(final String accGUID,final String date)
	{ 
		// Same as reload() but with the account passed in; it is used when the head account picker
		// changes.
		showDialogWait(R.string.loading_please_wait);
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					reload(accGUID, date);
				}
				catch(Exception e)
				{Global.addError("Acc894",e);}
				finally                      {closeDialogWait();}
			}
		};
		thread.start();	
	}
	
	//**************************************************	
	public void reload(String accGUID, String date)
	{
		// Resetting indexDetails means the new adapter receives no locally added rows.
		indexDetails = -1;
		reloadDetails(accGUID, date, true);
	}
	public class print_clicker implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			clickPrint(v);
		}
	}
	//**************************************************	
	private class print_latin_clicker implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			clickPrintFund(true);
			// Returning true consumes the long press, so no normal click follows.
			return true;
		}
	}
	//***************************************
	@Override
	public void saveChange()
	{
		// The base save step runs first, then saveAll(true), which quits after a successful save.
		super.saveChange();
		try
		{
			saveAll(true);
		}
		catch(Exception e)
		{Global.addError("Acc895",e);}
	}
	// *****************************************************************************************************
	private class card_click implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				// Tags were set as Integer in startSetting. The menu card closes the screen, and
				// the arrows move the date back or forward by one month for employee patterns or
				// by one day otherwise, which triggers reload through the date watcher.
				int tag = (Integer) view.getTag();
				if(tag == menuID)		  close();
				else if(tag == leftID)
				{
					if(typeBond == Const.typeMovementEmployee)    editDate.incMonth(-1);
					else                             editDate.incDay(-1);
				}
				else if(tag == rightID)
				{
					if(typeBond == Const.typeMovementEmployee)    editDate.incMonth(1);
					else                             editDate.incDay(1);
				}
			}
			catch(Exception e)
			{
				Global.addError("Acc154",e);
			}
		}
	}
	
	//**************************************************
	public void clickPrintFund(final boolean isLatinName)
	{
		//***********
		if (!editAccountsItems.getGUID().equals("00000000-0000-0000-0000-000000000000"))
		{
			// Printing saves first: a row still in the entry fields is added, and if that fails
			// nothing is saved or printed.
			if (!addRowItems(true)) return;
		}
		//***********
		showDialogWait(R.string.save_please_wait);
		// The rows are written in one transaction on a worker thread, and only a successful write
		// leads to reload and printFund.
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
			// no printing when the save failed and was rolled back
			boolean isFailed = false;
			try
			{
				try {
				Global.isCheckConnect(MovementFund.this);
				Global.con().transactionBegin();
				
				sleep(1);
				
				adapter.saveDetails();
				
				Global.con().transactionSuccess();
			} catch (Exception e) {
				// A failure rolls back the transaction, logs Acc996 and skips both reload and
				// printing.
				Global.con().transactionRollback();
				Global.addError("Acc996", e);
				Global.isCheckConnect(MovementFund.this);
				isFailed = true;
			}
			}
			finally
			{
				closeDialogWait();
				if (!isFailed) reload();
				
				// reload starts its own thread, so printFund runs without waiting for it.
				if (!isFailed) printFund(isLatinName);
			}}
		};
		thread.start();
	}
	
	//**************************************************
	public void clickPrint(View v)
	{
		// A short press prints with isLatinName false; a long press on the same button passes
		// true.
		clickPrintFund(false);
	}
	
	//**************************************************
	public void printFund(final boolean isLatinName)
	{
		// The header text joins the pattern name, the date text and the head account name, each
		// followed by a semicolon: names A, D and C give "A;D;C;".
		Global.printerGlobal.printFund(MovementFund.this, adapter, bondName+";"+editDate.getText()+";"+editAccounts.getName()+";", isLatinName,Global.userGUID,Setting.isPrintPreview,0,false);
	}
	
	//*****************************************************************************************************************************************
	public void clickOriginItems(View v)
	{
	}
	//*****************************************************************************************************************************************
}
