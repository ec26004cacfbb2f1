/*
 * Runs a stock-transfer screen that moves the same item rows out of one store and into another.
 * onCreate calls reloadSettingBill, which reads the transfer pattern named by the "PatternsGUID"
 * extra and its outgoing and incoming bill patterns, then calls startSetting to bind the views.
 * Each add or modify writes an outgoing bill, then an incoming bill, then one TransferOperation
 * row that links the two bill GUIDs. The shared billsPatterns.isInput flag is switched around the
 * two bill writes so that store lookups follow the side being saved. getRecord reads both bills
 * back through joins, and printing saves inside a transaction on a background thread.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

public class TransferOperation extends BillsBase{
	public String billName = "";
	
	/**
	 * GUID of the outgoing bill for the record on screen: clearRow gives it a new value and
	 * getRecord replaces it with the stored one.
	 */
	private String billOutGUID = "00000000-0000-0000-0000-000000000000";	
	/**
	 * GUID of the incoming bill, kept the same way as billOutGUID.
	 */
	private String billInGUID = "00000000-0000-0000-0000-000000000000";	
	/**
	 * Set from the incoming pattern row in reloadSettingBill and reset in getRecord from the
	 * loaded bill's own pattern.
	 */
	private String patternsInGUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * The defaults from here to defPayTypeIn are copied from the incoming bills pattern row in
	 * reloadSettingBill.
	 */
	private String defBillAccInGUID = "00000000-0000-0000-0000-000000000000";
	private String defDiscAccInGUID = "00000000-0000-0000-0000-000000000000";
	private String defCashAccInGUID = "00000000-0000-0000-0000-000000000000";
	private String defBankAccInGUID = "00000000-0000-0000-0000-000000000000";
	private String defExtraAccInGUID = "00000000-0000-0000-0000-000000000000";
	private String defTaxAccInGUID = "00000000-0000-0000-0000-000000000000";
	private String defStoreInGUID = "00000000-0000-0000-0000-000000000000";
	private String defCostInGUID = "00000000-0000-0000-0000-000000000000";
	private int defPayTypeIn = 0;
	
	/**
	 * Set from the outgoing pattern row in reloadSettingBill and reset in getRecord from the
	 * outgoing bill's pattern.
	 */
	private String patternsOutGUID  = "00000000-0000-0000-0000-000000000000";
	/**
	 * The defaults from here to defPayTypeOut are copied from the outgoing bills pattern row.
	 */
	private String defBillAccOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defDiscAccOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defCashAccOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defBankAccOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defExtraAccOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defTaxAccOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defStoreOutGUID = "00000000-0000-0000-0000-000000000000";
	private String defCostOutGUID = "00000000-0000-0000-0000-000000000000";
	private int defPayTypeOut = 0;
	/**
	 * Read from the TransferPatterns row itself, not from a bills pattern.
	 */
	private boolean isShowSuppliers = false;
	/**
	 * Holds the raw DefPrice integer of the outgoing pattern, the same value that is passed to
	 * Global.getPriceField.
	 */
	private int indexOutCast = -1;
	
	/**
	 * The two source layouts are hidden by clearRow and shown by setStateSource once a saved
	 * record is loaded.
	 */
	private LinearLayout layoutSourceIn;
	private LinearLayout layoutSourceOut;
	/**
	 * butSource00 belongs to the incoming bill and butSource01 to the outgoing one, matching
	 * clickSource00 and clickSource01.
	 */
	private ArbDbButton  butSourceIn;
	private ArbDbButton  butSourceOut;
	
	/**
	 * Store pickers whose GUIDs saveBill checks and passes to addRow and modifiedRow.
	 */
	private StoresEdit editStoresIn;
	private StoresEdit editStoresOut;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	// The landscape or portrait layout must be set before reloadSettingBill, because
        	// startSetting looks up views by id.
        	if (getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE) {
        		setContentView(R.layout.move_stores_landscape);
        	} else {
        		setContentView(R.layout.move_stores_portrait);
        	}
            
            // On any failure this closes the screen through errorSettingClose.
            reloadSettingBill();

            gravityLayoutView(R.id.layoutTitleMain);
            gravityLayoutView(R.id.layoutTitleMain2);
            gravityLayoutView(R.id.layoutTitleItems);
        } catch (Exception e) {
        	Global.addError("Acc286", e);
        }		
        
    }
   
	/**
	 * Gives the outgoing bill's GUID as the details GUID, never the incoming one.
	 */
	@Override
	public String getDetailsGUID() {
		return billOutGUID;
	}

	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal, for example a'b
	 * becomes a''b. A null value stays null.
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * Runs two queries on the same TransferPatterns row. The first joins PatternsOutGUID and the
	 * second joins PatternsInGUID. If either finds no row, the screen closes. An exception is
	 * logged and also closes the screen.
	 */
	private void reloadSettingBill() {
		try {			
			Bundle extras = getIntent().getExtras();
			// If the intent has no extras, getExtras returns null, and the exception reaches the
			// outer catch, which closes the screen.
			billsPatternsGUID = extras.getString("PatternsGUID");
			
			String sql = ""+
					" select "+
					" TransferPatterns." + Global.getFieldName() +" as Name, "+
					" TransferPatterns.IsShowSuppliers, "+
			        " BillsPatterns.* "+
			        " from TransferPatterns "+
			        " inner join BillsPatterns on BillsPatterns.GUID = TransferPatterns.PatternsOutGUID "+
			        " where TransferPatterns.GUID = '"+ escapeSql(billsPatternsGUID) +"' ";
			ArbDbCursor recSet = null;
			try {
				// This query and the incoming one use conSync, while record loading and saving use
				// con.
				recSet = Global.conSync().rawQuery(sql);				
		        recSet.moveToFirst();
		        // A cursor that is after the last row right after moveToFirst is empty, so no
		        // transfer pattern matched.
		        if ((recSet.isAfterLast()==false)) {		        	
	    			billName = recSet.getStr("Name");  
	    			patternsOutGUID = recSet.getGuid("GUID");
	    			billsPatterns.isFieldPrice = recSet.getBool("IsPrice");
	    			billsPatterns.isFieldUnity = recSet.getBool("IsUnity");
	    			billsPatterns.isFieldNotes = recSet.getBool("IsNotes");
	    			billsPatterns.isAutoEntry = recSet.getBool("IsAutoEntry");
	    			// Only the outgoing pattern sets the price field; the incoming query does not
	    			// touch it.
	    			billsPatterns.priceFieldBill = Global.getPriceField(recSet.getInt("DefPrice"));
	    			defBillAccOutGUID = recSet.getGuid("DefBillAccGUID");
	    			defDiscAccOutGUID = recSet.getGuid("DefDiscAccGUID");
	    			defCashAccOutGUID = recSet.getGuid("DefCashAccGUID");
	    			defBankAccOutGUID = recSet.getGuid("DefBankAccGUID");  
	    			defStoreOutGUID = recSet.getGuid("DefStoreGUID"); 
	    			defExtraAccOutGUID = recSet.getGuid("DefExtraAccGUID"); 
	    			defTaxAccOutGUID = recSet.getGuid("DefTaxAccGUID");
	    			defCostOutGUID = recSet.getGuid("CostGUID");
	    			indexOutCast = recSet.getInt("DefPrice");
	    			isShowSuppliers = recSet.getBool("IsShowSuppliers");
	    			defPayTypeOut = recSet.getInt("DefPayType");

	    			
				}else{
					errorSettingClose();
		            return;
				}
			} finally {
	  	     	if (recSet != null)
	    			recSet.close();
	  	     }
    			
			String sqlIn = ""+
			        " select " +
			        " BillsPatterns.* "+
			        " from TransferPatterns "+
			        " inner join BillsPatterns on BillsPatterns.GUID = TransferPatterns.PatternsInGUID "+
			        " where TransferPatterns.GUID = '"+ escapeSql(billsPatternsGUID) +"' ";
			ArbDbCursor recSetIn = Global.conSync().rawQuery(sqlIn);

            recSetIn.moveToFirst();
	        if ((recSetIn.isAfterLast()==false)) {
	        	patternsInGUID = recSetIn.getGuid("GUID");
		    	// These four flags overwrite the ones read from the outgoing pattern, so the
		    	// incoming pattern's values are the ones kept.
		    	billsPatterns.isFieldPrice = recSetIn.getBool("IsPrice");
		    	billsPatterns.isFieldUnity = recSetIn.getBool("IsUnity");
		    	billsPatterns.isFieldNotes = recSetIn.getBool("IsNotes");
		    	billsPatterns.isAutoEntry = recSetIn.getBool("IsAutoEntry");
		    	defBillAccInGUID = recSetIn.getGuid("DefBillAccGUID");
		    	defDiscAccInGUID = recSetIn.getGuid("DefDiscAccGUID");
		    	defCashAccInGUID = recSetIn.getGuid("DefCashAccGUID");
		    	defBankAccInGUID = recSetIn.getGuid("DefBankAccGUID");  
		    	defStoreInGUID = recSetIn.getGuid("DefStoreGUID"); 
		    	defExtraAccInGUID = recSetIn.getGuid("DefExtraAccGUID"); 
		    	defTaxAccInGUID = recSetIn.getGuid("DefTaxAccGUID");		    		    
		    	defCostInGUID = recSetIn.getGuid("CostGUID");
		    	defPayTypeIn = recSetIn.getInt("DefPayType");
			}else{
				errorSettingClose();
	            return;
			}

			// Starts on the outgoing side, so getStoreGUIDMain returns the outgoing store until
			// addRow or modifiedRow switches the flag.
			billsPatterns.isInput = false;
	    	// isAutoEntry holds the incoming pattern's value at this point, and a true value
	    	// closes the screen after logging a message.
	    	if (billsPatterns.isAutoEntry == true) {

		      	Global.addMes("isAutoEntry=" + String.valueOf(billsPatterns.isAutoEntry));
		      	
	            errorSettingClose();
	            return;	            			
	    	}

	    	// startSetting assigns titleText again from the stock_transfer string, so this value
	    	// lasts only until the next call.
	    	titleText = billName;
	    	
            startSetting();
			
            gravityTextView(R.id.layoutCards2);
			
		} catch(Exception e) {
			Global.addError("Acc286", e);
    		errorSettingClose();
            return;
		}
	}

    @Override
	public void startSetting() {
		// Sets the table and field names before super.startSetting runs at the end of this method.
		tableName = "TransferOperation";
	   	codeField = "Number";
	   	nameField = "Date";
	   	latinNameField = "Date";
	   	// Both filters limit numbering and listing to rows of this transfer pattern. For example,
	   	// if this pattern's highest Number is 7, addRow gives 8, whatever numbers other patterns
	   	// hold.
	   	whereNumberField = " (TransferPatternsGUID = '" + escapeSql(billsPatternsGUID) + "') ";
	   	whereField = " (TransferPatternsGUID = '" + escapeSql(billsPatternsGUID) + "') ";
	   	isSearchButton = true;
	   	isShowCodeCard = false;
	   	isLatinCard = false;
	   	titleText = getLang(R.string.stock_transfer);
	   	
    	openPower(billsPatternsGUID, true, false);
    	startButton(false);
    	
        editDate = (CalendarEdit)findViewById(R.id.editDate);
        editDate.execute(this);

        editStoresOut = (StoresEdit)findViewById(R.id.editStoresOut);
        // The label view is attached before execute is called on each store picker.
        editStoresOut.textViewID = (TextView)findViewById(R.id.textStoresOut);
        editStoresOut.execute(this);

        editStoresIn = (StoresEdit)findViewById(R.id.editStoresIn);
        editStoresIn.textViewID = (TextView)findViewById(R.id.textStoresIn);        
        editStoresIn.execute(this);

        // The buttons and layouts must be bound before super.startSetting, because clearRow and
        // setStateSource use them without null checks.
        butSourceIn = (ArbDbButton)findViewById(R.id.butSource00);
        butSourceOut = (ArbDbButton)findViewById(R.id.butSource01);
        layoutSourceIn = (LinearLayout)findViewById(R.id.layoutSource00);
        layoutSourceOut = (LinearLayout)findViewById(R.id.layoutSource01);
        
    	super.startSetting();
        
	}
    @Override
    public void clearRow(){  	
    	// Both bill GUIDs are created before super.clearRow, so a new record already has the GUIDs
    	// its two bills will be saved under.
    	billOutGUID = Global.newGuid();	    	
    	billInGUID = Global.newGuid();	 
		super.clearRow();		
		try {
		    // A new record has no saved bills to open, so both source layouts are hidden.
		    layoutSourceOut.setVisibility(View.GONE);
		    layoutSourceIn.setVisibility(View.GONE);
		    editStoresOut.setGUID(defStoreOutGUID);
		    // The incoming picker gets its default only when it differs from the outgoing default.
		    // saveBill rejects equal stores anyway.
		    if (defStoreInGUID.equals(defStoreOutGUID) == false)
		    	editStoresIn.setGUID(defStoreInGUID);
		    reloadTotal();
            startChangeCard();
		} catch (Exception e) {
        	Global.addError("Acc490", e);
        }	
	}
    /**
     * Shows each source layout only when its pattern GUID differs from the all-zero GUID.
     * getPatternsBill returns that all-zero value when the bill has no matching row.
     */
    public void setStateSource() {
    	if (patternsOutGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
    		layoutSourceOut.setVisibility(View.VISIBLE);
    	} else {
    		layoutSourceOut.setVisibility(View.GONE);
    	}
    	if (patternsInGUID.equals("00000000-0000-0000-0000-000000000000") == false) {
    		layoutSourceIn.setVisibility(View.VISIBLE); 
    	} else {
    		layoutSourceIn.setVisibility(View.GONE);
    	}
    }   
    @Override
    public void clickSource00(View v) {
		// Opens the Bills screen on the incoming bill with the incoming pattern, and does nothing
		// while billInGUID is the all-zero GUID.
		try {
			if (billInGUID.equals("00000000-0000-0000-0000-000000000000"))
				return;
			
			Intent rowIntent = new Intent( this, Bills.class );
	    	rowIntent.putExtra("PatternsGUID", patternsInGUID);
	    	rowIntent.putExtra("GUID", billInGUID);
	    	startActivity( rowIntent );
		} catch (Exception e) {
        	Global.addError("Acc784", e);
        }	
    }
    @Override
    public void clickSource01(View v) {
		// Same as clickSource00 but for the outgoing bill and pattern.
		try {
			if (billOutGUID.equals("00000000-0000-0000-0000-000000000000"))
				return;
			Intent rowIntent = new Intent( this, Bills.class );
	    	rowIntent.putExtra("PatternsGUID", patternsOutGUID);
	    	rowIntent.putExtra("GUID", billOutGUID);
	    	startActivity( rowIntent );
		} catch (Exception e) {
        	Global.addError("Acc785", e);
        }	
    }
   
    // Returns the pattern GUID of the given bill and shows its name and number on the button.
    private String getPatternsBill(final String billGuid, final Button button) {
    	// Returned unchanged when no bill row matches or the query throws.
    	String ret = "00000000-0000-0000-0000-000000000000";
    	ArbDbCursor recSet = null;
    	try {
    		try {
				String sql = "select " +
	    				"Bills.Number, " +
	    				"BillsPatternsGUID, " +
	    				"BillsPatterns."+ Global.getFieldName() +" as Name "+    				
	        			"from Bills "+     				
	        	        "inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID "+ 
	        			"where Bills.GUID = '"+ escapeSql(billGuid) +"' ";
				recSet = Global.con().rawQuery(sql );
				
				recSet.moveToFirst();
		        if ((recSet.isAfterLast()==false)) {
		        	ret = recSet.getGuid("BillsPatternsGUID");	 	        	
		        	// The button text is the pattern name and the bill number, for example
		        	// "Transfer out: 15".
		        	final String str = recSet.getStr("Name") + ": " + recSet.getStr("Number");
		        	// The button is updated through runOnUiThread. When getRecord already runs
		        	// this method on the UI thread, the update happens at once.
		        	runOnUiThread(new Runnable(){
						@Override
						public void run() {
							button.setText(str);
						}});
		        }
    		} finally {
	    	     if (recSet != null)
	    	    	recSet.close();
	    	}
    	} catch (Exception e) {
	    	 Global.addError("Acc788", e);
	    }
    	
	    return ret;
    }
    
    @Override
    public void getRecord(String recGUID) { 
    	super.getRecord(recGUID);
    	try {
    		String whereGUID = " where TransferOperation.GUID = '" + escapeSql(recGUID) + "'";
    		String sql = "  select "+
    		    " TransferOperation.Number, "+
    		    " TransferOperation.Date, "+
    		    " TransferOperation.Notes, "+
    		    " BillOutGUID, "+
    		    " BillInGUID , "+
    		    " BillsOut.StoreGUID as StoreOutGUID , "+
    		    " BillsIn.StoreGUID as StoreInGUID, "+    		    
    		    " TransferOperation.SecurityID, "+
    		    " TransferOperation.ModifiedDate, "+
    		    " TransferOperation.UserGUID "+
    		    " from TransferOperation "+ 
    			" inner join Bills as BillsOut on BillsOut.GUID = TransferOperation.BillOutGUID "+
    			" inner join Bills as BillsIn on BillsIn.GUID = TransferOperation.BillInGUID "+    			
    	        whereGUID;
    		final ArbDbCursor recSet = Global.con().rawQuery(sql);			
    		recSet.moveToFirst();
	        if ((recSet.isAfterLast()==false)) {
		        	// Security fields are read on the calling thread, and the view updates are
		        	// posted to the UI thread.
		        	getRecordSecurity(recSet);
		        	runOnUiThread(new Runnable(){
						@Override
						public void run() {
	            	
    	    			try	{
    		    			String dateEdit = recSet.getDate("Date");
    		    			editDate.setDate(dateEdit);
    		    			editNotes.setText(recSet.getStr("Notes"));    		    			
    		    			
    		    			// The stores come from the two bills' StoreGUID columns, not from the
    		    			// transfer row.
    		    			editStoresOut.setGUID(recSet.getGuid("StoreOutGUID"));
    		    			editStoresIn.setGUID(recSet.getGuid("StoreInGUID"));
    		    		   
    		    			// Replacing both bill GUIDs means a later modify updates these same
    		    			// bills instead of new ones.
    		    			billOutGUID = recSet.getGuid("BillOutGUID");
    		    			billInGUID = recSet.getGuid("BillInGUID");  		    			
    		    			// The pattern GUIDs are taken from the bills themselves, so the source
    		    			// buttons open each bill with the pattern it was saved under.
    		    			patternsOutGUID = getPatternsBill(billOutGUID, butSourceOut);
    		    			patternsInGUID = getPatternsBill(billInGUID, butSourceIn);
    		    		    setStateSource();
    		    		    
    		    			// Old item rows are cleared, and the cursor is closed, before
    		    			// reloadDetails loads the rows for the loaded record.
    		    			clearItems();
    		    			if (recSet != null)
    	    	    	    	recSet.close();
    	    				reloadDetails(true);
    	    				reloadTotal();     
    	    	            startChangeCard();
    	    			} catch(Exception e) {
    	    				Global.addError("Acc787", e);
    	    			}	
	            				}});
	        }	
    	} catch(Exception e) {
			Global.addError("Acc786", e);
		}       
    }
    
    @Override
    public void addRowMaster(View v, boolean isClear, boolean isThread) {	
    	// Calls addItems(false) ahead of the base save path, as modifiedRowMaster, clickSave and
    	// clickPrintBill also do.
    	addItems(false);
		super.addRowMaster(v, isClear, isThread);
		
	}
    @Override
    public void modifiedRowMaster(View v, boolean isClear, boolean isThread){
    	addItems(false);
    	super.modifiedRowMaster(v, isClear, isThread);
		
	}

    @Override
    public void clickSave(View v) {
    	addItems(false);
		super.clickSave(v);
		
	}
    
    @Override
    public String getStoreGUIDMain() {
		super.getStoreGUIDMain();
		String storeGUID = "";
		if (billsPatterns.isInput) { 				
			storeGUID = editStoresIn.getGUID();				
		} else {
			storeGUID = editStoresOut.getGUID(); 			
		}
		
		return storeGUID;
	}
    // Saves the outgoing bill, the incoming bill and then the transfer record itself.
    public boolean addRow(boolean isClear, boolean isThread, String dateSrt, String dateTimeSrt, String notesSrt, String storeOut, String storeIn, String outRef, String inRef, String billOutGUID ,String billInGUID  )  throws Exception{
    	String currencyIn;
    	// Both bills use the default currency from Global.infoDB.
    	String currencyOut = currencyIn = Global.infoDB.CurrencyDefGUID;
    	ArbDbClass.BillTotal totalIn, totalOut;
    	// Both bills get the same BillTotal object, so their totals are the same.
    	totalIn = totalOut = getTotal();
    	// Each bill is numbered within its own bills pattern through these filters.
    	String whereOut = " (BillsPatternsGUID = '" + escapeSql(patternsOutGUID) + "') ";
    	String whereIn = " (BillsPatternsGUID = '" + escapeSql(patternsInGUID) + "') ";
    	
		// The outgoing bill is written with isInput false and every item row set to the outgoing
		// store.
		billsPatterns.isInput = false;   	
		detailsAdapter.setStoreAll(storeOut);
		addRowBill(false, isThread, billOutGUID, dateSrt, dateTimeSrt, patternsOutGUID, 0, notesSrt, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", storeOut, outRef, totalOut, currencyOut, 1, "", whereOut, false);

		// The incoming bill is written with isInput true and every item row set to the incoming
		// store.
		billsPatterns.isInput = true;	
		detailsAdapter.setStoreAll(storeIn); 
		addRowBill(false, isThread, billInGUID, dateSrt, dateTimeSrt, patternsInGUID, 0, notesSrt, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", storeIn, inRef, totalIn, currencyIn, 1, "", whereIn, true);
		
		// The flag is reset so the screen returns to the outgoing side after both writes.
		billsPatterns.isInput = false;

		// The transfer number is one more than the highest Number within this transfer pattern.
		int numbers = ArbDbGlobal.getMaxNumber(tableName, whereField) + 1; 	
		
	    String guid = Global.newGuid();	
		String sql = " insert into " + tableName +
	    	" (Number, GUID, Date, DateTime, Notes, BillInGUID, BillOutGUID, TransferPatternsGUID, SecurityID, ModifiedDate, UserGUID) ";
		sql += " values ";
		sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
			
			// Values are bound by position, and i++ must follow the column list in order.
			// BillInGUID comes before BillOutGUID there.
			ArbDbStatement insert = Global.con().compileStatement(sql);
			int i = 1;
			insert.bindInt(i++, numbers);
			insert.bindGuid(i++, guid);
			insert.bindDate(i++, dateSrt); 
			insert.bindDateTime(i++, dateTimeSrt);			
			insert.bindStr(i++, notesSrt);			
		
			insert.bindGuid(i++, billInGUID);
			insert.bindGuid(i++, billOutGUID);			
			
			// The intent's transfer pattern GUID is stored as TransferPatternsGUID, which is the
			// column that whereField filters on.
			insert.bindGuid(i++, billsPatternsGUID);
			insert.bindInt(i++, f_SecurityID);
			insert.bindDateTime(i++, Global.getDateTimeNow());
			insert.bindGuid(i++, Global.userGUID);		
			
			insert.executeInsert();
	        
	        // The transfer row gets its own new GUID, separate from both bill GUIDs, and
	        // currentGuid now points to it.
	        currentGuid = guid;
	        currentNumber = numbers;
	        Global.showMes(R.string.meg_added_successfully);
	        return true;
    }

    @Override
    public void afterAdd(final boolean isClear, final boolean isThread) {
		// The reset runs on the UI thread, and only when isClear is true and
		// ArbDbSetting.isNewAfterAdd is set.
		super.afterAdd(isClear, isThread);
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (isClear == true) {
					if (ArbDbSetting.isNewAfterAdd)
						clearRow();
				}
			}});
		
	}

    public boolean modifiedRow(boolean isClear, boolean isThread, String dateSrt, String dateTimeSrt, String notesSrt, String storeOut, String storeIn, String outRef, String inRef, String billOutGUID ,String billInGUID )  throws Exception{
    	String currencyIn;
    	// Here both currencies come from the Currency row with IsDef = 1, read through conSync.
    	String currencyOut = currencyIn = Global.conSync().getValueGuid("Currency", "GUID", "IsDef = 1");
    	ArbDbClass.BillTotal totalIn, totalOut;
    	totalIn = totalOut = getTotal();
    	
		// Uses the same isInput and store switching as addRow, but updates the existing bills
		// instead of inserting.
		billsPatterns.isInput = false;
		detailsAdapter.setStoreAll(storeOut);
		modifiedRowBill(false, isThread, billOutGUID, dateSrt, dateTimeSrt, patternsOutGUID, 0, notesSrt, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", storeOut, outRef, totalOut, currencyOut, 1, "", false);

		billsPatterns.isInput = true;	
		detailsAdapter.setStoreAll(storeIn); 
		modifiedRowBill(false, isThread, billInGUID, dateSrt, dateTimeSrt, patternsInGUID, 0, notesSrt, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", storeIn, inRef, totalIn, currencyIn, 1, "", true);
		
		billsPatterns.isInput = false;
		
	    // Number and TransferPatternsGUID are not changed; the row is found by currentGuid.
	    String sql = " update " + tableName + 
	    	" set "+ 
	    		" Date = ?, "+ 
	    		" DateTime = ?, "+ 
	    		" Notes = ?, "+ 
	    		" BillOutGUID = ?, "+ 
	    		" BillInGUID = ?, "+     		
	    		" SecurityID = ?, "+
	    		" ModifiedDate = ?, "+  
	    		" UserGUID = ? "+     		
			" where GUID = ? ";
			
			ArbDbStatement insert = Global.con().compileStatement(sql);
			int i = 1;		
			insert.bindDate(i++, dateSrt);
			insert.bindDateTime(i++, dateTimeSrt);
			insert.bindStr(i++, notesSrt);
			insert.bindGuid(i++, billOutGUID);
			insert.bindGuid(i++, billInGUID);
			
			insert.bindInt(i++, f_SecurityID);
			insert.bindDateTime(i++, Global.getDateTimeNow());
			insert.bindGuid(i++, Global.userGUID);
			insert.bindGuid(i++, currentGuid);
			
			insert.executeUpdate();
	    
	    Global.showMes(R.string.meg_update_successfully);
	    return true;
    }

    @Override
    public void afterModified(final boolean isClear, final boolean isThread) {
		super.afterModified(isClear, isThread);
		
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (isClear == true) {
					// The reset runs only when isClear is true and ArbDbSetting.isNewAfterModified
					// is set.
					if (ArbDbSetting.isNewAfterModified)
						clearRow();
				}}});
	}
    

    /**
     * Checks run in this order: at least one item row, an outgoing store, an incoming store, then
     * different stores. Each failure shows a message and returns false before any write. For
     * example, choosing the same store on both sides shows meg_check_store.
     */
    public boolean saveBill(boolean isClear, boolean isThread, boolean isAdd) throws Exception{
		int i = getTotalRows();

		if (i == 0) {
			Global.showMes(R.string.meg_no_details);			
			return false;
		}
		
		String storeOutGUID = editStoresOut.getGUID();
		if (storeOutGUID.equals("00000000-0000-0000-0000-000000000000")) {
			Global.showMes(R.string.meg_check_store);
			return false;
		}
		String storeInGUID = editStoresIn.getGUID();
		if (storeInGUID.equals("00000000-0000-0000-0000-000000000000")) {
			Global.showMes(R.string.meg_check_store);
			return false;
		}
		if (storeInGUID.equals(storeOutGUID)) {
			Global.showMes(R.string.meg_check_store);
			return false;
		}


    	String dateTime = editDate.getDateTime();
    	String date = editDate.getDate();
		String notes = editNotes.getStr();			
		
		// Both reference arguments are passed as the all-zero GUID.
		if (isAdd)
			return addRow(isClear, isThread, date, dateTime, notes, storeOutGUID, storeInGUID, "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", billOutGUID, billInGUID);
		else
			return modifiedRow(isClear, isThread, date, dateTime, notes, storeOutGUID, storeInGUID,  "00000000-0000-0000-0000-000000000000", "00000000-0000-0000-0000-000000000000", billOutGUID, billInGUID);
    		
    }

	@Override
	public boolean addRow(boolean isClear, boolean isThread)  throws Exception{
		// If the base check fails, nothing is saved.
		if (super.addRow(isClear, isThread) == false)
	    	return false;
		return saveBill(isClear, isThread, true);
    }
	
    @Override
    public boolean modifiedRow(boolean isClear, boolean isThread) throws Exception{
    	if (super.modifiedRow(isClear, isThread) == false)
	    	return false;    	
    	return saveBill(isClear, isThread, false);             
    }

    @Override
    public void deleteRow() throws Exception{ 	    	
    	
	    // Items of both bills are deleted first, then both bills, and then the base delete runs.
	    Global.con().execute("delete from BillItems where parentGUID = '" + escapeSql(billOutGUID) + "' or parentGUID = '" + escapeSql(billInGUID) + "'");
	    Global.con().execute("delete from Bills where GUID = '" + escapeSql(billOutGUID) + "' or GUID = '" + escapeSql(billInGUID) + "'");
	
	    super.deleteRow();

    }
    
    @Override
    public void clickPrint(View v) {
    	clickPrintBill(v, false, Setting.isPrintPreview);
	}
	/**
	 * Saves and prints on a background thread. Without a connection, it shows meg_error_saving
	 * before any transaction starts.
	 */
	public void clickPrintBill(View v, final boolean isNamedLatin, final boolean isPrintPreview) {
		try {
			addItems(false);
			showDialogWait(v, R.string.print_please_wait); 	
	        Thread timer = new Thread() {
	            public void run() {
	            	// Starts with the current record GUID, and takes currentGuid again after a
	            	// successful save, which after an add is the new transfer GUID.
	            	String guid = currentGuid;
	            	boolean isGetData = false;
	            	
	            	try {	            		
		            	if (Global.isCheckConnect(TransferOperation.this) == false) {
		            		closeDialogWait(v);
		            		Global.showMes(R.string.meg_error_saving);
		            		return;  
		            	}	            		
		        		
		            	// The save runs between transactionBegin and transactionSuccess, and any
		            	// exception rolls it back and checks the connection again.
		            	Global.con().transactionBegin();		            		

		            	// When printing does not require a save, the record already on screen is
		            	// printed as it is.
		            	if (isPrintNotSave() == false) {
		            		if (addOrModified(false, false)) {
		            			isGetData = true;
		            			guid = currentGuid;
		            		}	
		            	} else {
	            			isGetData = true;
	            			guid = currentGuid;
		            	}
	            		
		            	
	            		Global.con().transactionSuccess();
		            	
	            	} catch (Exception e) {
		           		Global.addError("Acc419",e);  
	            		Global.con().transactionRollback();	            		
	            		Global.isCheckConnect(TransferOperation.this);
		           	} finally	{
		           		// Printing and the follow-up happen only when isGetData was set. After
		           		// that, the form is either cleared or reloaded by guid, depending on
		           		// Setting.isNewAfterPrint.
		           		if (isGetData) {
		            		printTransfer(isNamedLatin, Global.userGUID, isPrintPreview, 0, false);
			            	if (Setting.isNewAfterPrint == true) {
			            		clearRowOnThread();
			            	} else {
				            	getRecord(guid);	            		
			            	}
        					startChangeCard();
        					stateButton();
		            	} 
				        closeDialogWait(v);		           		
		           	}
	            	
	            	
	            }
	        };
	        timer.start();
    		
		} catch (Exception e) {
			Global.addError("Acc906",e);	        	
		}	    	
	}
    @Override
    public String getSqlAdapter(String numberSrt){
		String sql = "";
		super.getSqlAdapter(numberSrt);
		try {
			String where = getwhereAdapter();
			String whereNumber = "";
			if (numberSrt.equals("") == false) {
				String numberSafe = numberSrt.replace("'", "''");
				if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
					whereNumber = " (CONVERT(varchar, Number) = '"+numberSafe+"') ";
				} else {
					whereNumber = " (Number = '"+numberSafe+"') ";
				}
			}
			sql = " select";
			if (Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
				sql = " select  top "+Integer.toString(Setting.showMaxSearch);
			}
			sql += " Number, GUID, '' as Code, Number as Name, Date as Date from " + tableName;
			if (whereNumber.equals("") == false) {
				sql += " where " + whereNumber;
				if (where.equals("") == false)
					sql += " and " + where;
			} else if (where.equals("") == false) {
				sql += " where " + where;
			}
			sql += " order by Date DESC, Number DESC ";		
			if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL) {
				sql += " LIMIT "+ Integer.toString(Setting.showMaxSearch);
			}	  
		}catch (Exception e) {
			// On an exception, the partly built SQL is logged and still returned.
			Global.addError("Acc259", e);
			Global.addMes(sql);
		}
		
		return sql;
	}
}
