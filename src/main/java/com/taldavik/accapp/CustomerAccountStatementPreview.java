/*
 * Builds a customer account statement for a report preview by post-processing the rows already
 * loaded into a PreviewAdapter. endReloadAdapter picks one of two passes through the
 * isUseReportWin flag. endReloadAdapterWin formats the rows in place. endReloadAdapterAndroid
 * rebuilds them into the row, options and color buffers as blocks for each customer: a header, a
 * previous balance, bill, bond and entry rows, then total and current-balance rows. It then
 * appends accounts from sql2 that got no block, optionally sorts, and copies the result back into
 * the adapter. setBonds, setEntryBonds and getBalanceCustomer read the date, user and cost filters
 * and write into the shared buffers and running totals, so they only work after
 * endReloadAdapterAndroid has set those up.
 */
package com.taldavik.accapp;

import static com.dalvevex.arbstandard.ArbConvert.StrToBool;
import static com.dalvevex.arbstandard.ArbConvert.StrToDouble;
import static com.dalvevex.arbstandard.ArbConvert.StrToInt;

import android.os.Bundle;

import java.util.Arrays;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

/**
 * All state below is scratch for one statement build; endReloadAdapterAndroid reallocates the
 * buffers on each call and the helpers write into them at the row index they are given.
 */
public class CustomerAccountStatementPreview extends ReportPreview {
	
	/**
	 * Output grid indexed [column][output row], with the column numbers from the constants below;
	 * it gets as many columns as adapter.Row and 100000 rows, blank-filled before use.
	 */
	private String[][] row;
    /**
     * Slots 0..accountHoldIndex hold real values; the array starts with 1000 slots and may be
     * replaced by a larger copy.
     */
    private String[] accountHoldGuid;
    /**
     * One entry for each row of the sql2 result, taken from its first column; it stays null when
     * setSql2 fails before allocating it.
     */
    private String[] accountGuidList;
    /**
     * Text color for each output row, parallel to the second index of row; -1 until a row type
     * assigns one.
     */
    private int[] color;
    /**
     * Four string rows per output row, indexed by idHold, dateHold, customerHold and typeHold:
     * original 1-based position, date, customer GUID and row type. These are the keys orderRows
     * sorts on.
     */
    private String[][] options;
    /**
     * Pre-incremented by setEntryBonds before each store, so -1 marks an empty list.
     */
    private int accountHoldIndex = 0;  
       
	// Column Index
    final private int dateID = 0;          	// 0: Date
    final private int numBillID = 1;       	// 1: Number
    final private int typeBillID1 = 2; 		// 2: Type
    final private int isInputID = 3; 		// 3: IsInput
    final private int billNameID = 4; 		// 4: BillName
    final private int custID = 5; 			// 5: CustomerName
    final private int debitID = 7;			// 7: Debit
    final private int creditID = 8;			// 8: Credit
    final private int noteID = 9; 			// 9: Notes
    final private int codeMatID = 10;	    // 10: Code
    final private int nameMatID = 11;	    // 11: Name
    final private int qtyID = 12; 			// 12: Quantity
    final private int priceID = 13; 		// 13: Price
    final private int vatID = 14; 			// 14: VAT
    final private int totalID = 15; 		// 15: Total
    final private int paytypeID = 16;  		// 16: PayType
    final private int noteBillID = 18; 		// 18: NoteBill
    final private int userID = 19; 			// 19: UserName
    final private int numRegesterID = 20; 	// 20: NumberRegester
    final private int accountGuidID = 21; 	// 21: AccountGUID
    final private int guidBillID = 22; 		// 22: BillGUID
    final private int guidMatID = 23; 		// 23: MaterialGUID
    final private int guidCustID = 24; 		// 24: CustomerGUID
    final private int discID = 25; 			// 25: Discount
    final private int extraID = 26; 		// 26: Extra
    final private int taxID = 27; 			// 27: Tax
    final private int payCashID = 28; 		// 28: PayCash
    final private int payBankID = 29;  		// 29: PayBank
    final private int notesItemsID = 30;	// 30: NotesItems
    final private int guidEntryID = 31; 	// 31: EntryGUID
    final private int backColorID = 32; 	// 32: Background
    final private int fontColorID = 33;		// 33: FontColor
          
    /**
     * Entry GUID for each output row, written by setEntryBonds and setBonds and passed to
     * sourcePreview.enterGUID.
     */
    private String[] enterGUID;
    
    // Row indexes of the options table
    final private int idHold = 0; 
    final private int dateHold = 1; 
    final private int customerHold = 2; 
    /**
     * Type codes are compared as strings when sorting: "0" < "1" < "10" < "100". So within one
     * customer, the header, previous balance, movement rows and total rows keep that order.
     */
    final private int typeHold = 3; 
    
    /**
     * Running debit and credit of the customer block being built; the main loop and both bond
     * helpers add into them, and they are zeroed after each block's current-balance row.
     */
    private double totalDebit1 = 0, totalCredit1 = 0;
    
    /**
     * Filters read from the intent extras with single quotes doubled; every query in setBonds,
     * setEntryBonds and getBalanceCustomer embeds them inside quoted literals.
     */
    private String startDate = "";
    private String endDate = "";
    private String userGUID = "";
    private String costGUID = "";
    
    /**
     * isDetails adds one item row per input row; isOrderData turns on the sort at the end of the
     * Android pass.
     */
    private boolean isDetails = true;    
    private boolean isOrderData = false;

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. it's
     * becomes it''s; a null value is returned as null.
     */
    private static String sqlText(String value) {
    	return value == null ? null : value.replace("'", "''");
    }
    	  
    /**
     * Loads accountGuidList with the first column of every row that the query text in sql2
     * returns, in result order.
     */
    private void setSql2(){    
    	
    	ArbDbCursor con = null;
    	try {
    		int Index = -1;
    		con = Global.con().rawQuery(sql2);
    		String[] fieldList = new String[con.getColumnCount()];
    		
    		for (int i = 0; i < fieldList.length; i++) {
    			fieldList[i] = con.getColumnName(i);
    		}
    		
    		// Sized from the row count before the walk, so Index, which starts at -1 and is
    		// pre-incremented, lands on 0..n-1.
    		accountGuidList = new String[con.getCountRow()];
    		
    		con.moveToFirst();
    		while (con.isAfterLast() == false){
    			Index++;
    			
    			accountGuidList[Index] = con.getStr(fieldList[0]);
    			con.moveToNext();
    		}
    		
    	} catch (Exception e) {
    		// The failing SQL text goes into the log next to the error so the query can be
    		// inspected.
    		Global.addError("Acc016", e);
    		Global.addMes(sql2);
    	} finally {
    		// The cursor is closed in finally whether or not the read succeeded; a failure while
    		// closing is logged under the same code.
    		try {
    			if (con != null){
    				con.close();
    			}
    		} catch (Exception e){
    			Global.addError("Acc016", e);
    			Global.addMes(sql2);
    		}
    	}
    	
    }
    
	/**
	 * Adds nothing to the superclass setup; all of the work happens when the adapter reloads.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    /**
     * Sets every flag except the last ten to true; an array of ten or fewer entries is left
     * unchanged. With length 14, indices 0..3 become true.
     */
    public void setViewNotFound(boolean[] ViewNotFound) {		
		for (int i = 0; i < ViewNotFound.length - 10; i++) {
			ViewNotFound[i] = true; 
		}
    }
    
    /**
     * The superclass hook runs first, then exactly one of the two passes runs, chosen by
     * isUseReportWin.
     */
    public void endReloadAdapter(PreviewAdapter adapter){
    	super.endReloadAdapter(adapter);
    	
    	if (isUseReportWin) {
        	endReloadAdapterWin(adapter);    		
    	} else {
        	endReloadAdapterAndroid(adapter);    		
    	}
    }
   
    /**
     * Works on adapter.Row in place without adding or removing rows. It totals the current-balance
     * rows, formats the number columns and copies the GUID columns into sourcePreview.
     */
    public void endReloadAdapterWin(PreviewAdapter adapter){	   
	   try {
		   adapter.setColorWin(backColorID, fontColorID);
		   
		   double sumDebitCurrent = 0;
		   double sumCreditCurrent = 0;
		   double sumNumberCurrent = 0;
		   
		   // The literal column numbers 7, 8, 9, 12, 13 and 14 are the same columns as debitID,
		   // creditID, noteID, qtyID, priceID and vatID.
		   for (int i = 0; i < adapter.Row[0].length; i++){
			   
			   // This comparison must come before the getLang call below, which replaces the note
			   // text and would stop it from matching.
			   if (adapter.Row[9][i].equals("Current balance")){
				   sumDebitCurrent += StrToDouble(adapter.Row[7][i]);
				   sumCreditCurrent += StrToDouble(adapter.Row[8][i]);
				   sumNumberCurrent++;
			   }
			   
			   adapter.Row[9][i] = getLang(adapter.Row[9][i]);
			   
			   adapter.Row[12][i] = ArbDbFormat.qty(adapter.Row[12][i]);
		       adapter.Row[13][i] = ArbDbFormat.price(adapter.Row[13][i]);
		       adapter.Row[14][i] = ArbDbFormat.price(adapter.Row[14][i]);
		       adapter.Row[7][i] = ArbDbFormat.qty(adapter.Row[7][i]);
		       adapter.Row[8][i] = ArbDbFormat.price(adapter.Row[8][i]);
		       
		       // sourcePreview must already hold an object for every row, because these lines set
		       // fields on existing elements.
		       adapter.sourcePreview[i].materialGUID = adapter.Row[guidMatID][i];
		       adapter.sourcePreview[i].billGUID = adapter.Row[guidBillID][i];
		       adapter.sourcePreview[i].enterGUID = adapter.Row[guidEntryID][i];
		       adapter.sourcePreview[i].accountGUID = adapter.Row[accountGuidID][i];
		       adapter.sourcePreview[i].customerGUID = adapter.Row[guidCustID][i];
		   }
		   
		   // Footers appear only with two or more current-balance rows. For example, rows with
		   // debit 300 and credit 120 give a balance footer of 300 - 120 = 180.
		   if (sumNumberCurrent > 1) {
			   setFooter(0, getLang(R.string.total_debtor) + ": " + ArbDbFormat.price(sumDebitCurrent, true));
			   setFooter(1, getLang(R.string.total_creditor) + ": " + ArbDbFormat.price(sumCreditCurrent, true));
			   setFooter(3, getLang(R.string.balance) + ": " + ArbDbFormat.price(sumDebitCurrent - sumCreditCurrent, true));		   
		   }
		   
	   } catch (Exception e) {
		   Global.addError("Acc037", e);
	   }
	   
   } 
        
    /**
     * Walks the input rows once and emits output rows at rowNumber. It keeps the previous customer
     * and bill key so it can close a bill or customer block when they change, then does the sql2
     * pass, the sort and the copy-back.
     */
    public void endReloadAdapterAndroid(PreviewAdapter adapter){
    	
    	// accountHoldGuid records every account whose entry bonds were already emitted, so the
    	// sql2 pass adds only accounts not yet shown. setEntryBonds fills it and grows it when it
    	// is full.
    	accountHoldIndex = -1;
	    // Starts at 1000 slots; setEntryBonds doubles it when it fills up.
	    accountHoldGuid = new String[1000];
	    
    	// Runs before the main loop so accountGuidList is ready for the pass over accounts without
    	// input rows.
    	setSql2();    	
    	
		double sumDebit = 0, sumCredit = 0, sumNumber = 0;
		
		// State carried from the previous input row. idOld is the current bill key, and
		// debitOld/creditOld hold the pending bill-value amounts that are emitted when the bill
		// closes.
		String dateOld = ""; 
		String customerOld = "";
		String idOld = "";
		String accountGuidOld = "";
		String customerGuidOld = "";
		String debitOld = "";
		String creditOld = "";

		int payType = 0;
		
		// Amounts for one bill, read from its first input row when its header is emitted.
		double discBill = 0;
		double extraBill = 0;
		double taxBill = 0;
		double cashPayBill = 0;
		double bankPayBill = 0;
		
		boolean isInput = true;

    	try {

    		// The filter fields must be set before any helper runs its query; missing extras make
    		// getExtras or the equals checks throw, and the catch below logs this as Acc037.
    		startDate = sqlText(getIntent().getExtras().getString("StartDate"));
    		endDate = sqlText(getIntent().getExtras().getString("EndDate"));
    		userGUID = sqlText(getIntent().getExtras().getString("UserGUID"));
    		costGUID = sqlText(getIntent().getExtras().getString("costGUID"));
    		isDetails = getIntent().getExtras().getBoolean("isDetails");
    		isOrderData = getIntent().getExtras().getBoolean("isOrderData");
    		// Not quoted or used in SQL; it is copied unchanged onto every output row's
    		// sourcePreview.
    		String ReconciliationGUID = getIntent().getExtras().getString("ReconciliationGUID");

    		// Fixed capacity of 100000 output rows: rowNumber must stay below it in every emitter,
    		// or the index error ends the pass in the catch below.
    		row = new String[adapter.Row.length][100000];    		
    		options = new String[4][100000];         
    		
    		color = new int[100000];
    		int[] background = new int[100000];
    		String[] materialGuid = new String[100000];
    		String[] billGUID = new String[100000];
    		enterGUID = new String[100000];
    		String[] accountGuidRows = new String[100000];
    		String[] customerGuidList = new String[100000];
    		
    		// Defaults for rows that no emitter touches, so sourcePreview receives the all-zero
    		// GUID string rather than null.
    		for (int i = 0; i < color.length; i++) {
    			color[i] = -1;
    			background[i] = -723724;
    			materialGuid[i] = "00000000-0000-0000-0000-000000000000";
    			billGUID[i] = "00000000-0000-0000-0000-000000000000";
    			enterGUID[i] = "00000000-0000-0000-0000-000000000000";
    			accountGuidRows[i] = "00000000-0000-0000-0000-000000000000";
    			customerGuidList[i] = "00000000-0000-0000-0000-000000000000";
    		}
      	
    		// Every cell starts as "" so later equals("") checks and StrToDouble calls never see
    		// null.
    		for (int i = 0; i < row[1].length; i++) {
    			for (int j = 0; j < row.length; j++) {
    				row[j][i] = "";	
    			}
    		}     	  
    		
    		// The id is rewritten on each inner pass after the j == 0 blanking, so it ends as the
    		// 1-based position i+1 that sortedCopy later reads.
    		for (int i = 0; i < options[1].length; i++) {
   				for (int j = 0; j < options.length; j++) {
   					options[0][i] = Integer.toString(i+1); // id	
   					options[j][i] = "";	
   				}		
    		}
    	
    		// Index of the last output row written; every emitter pre-increments it, and the
    		// helpers return their own updated value.
    		int rowNumber = -1;
    		
	    	// Blocks are cut where the customer name or the bill key differs from the previous
	    	// input row, so rows of one customer or one bill must be adjacent to end up in one
	    	// block.
	    	for (int rowCount = 0; rowCount < adapter.Row[1].length; rowCount++){
    			
	    		// Customer changes are detected on the name column, not on the GUID.
	    		if (!customerOld.equals(adapter.Row[custID][rowCount])){
					
    				Global.addMes("Cus: 00");
					
					// bill value row: the previous bill's debit and credit swapped
					if (!idOld.equals("")){ 
						// Closes the previous customer's last bill. The amounts are swapped into
						// the opposite columns: a cash bill with debit 150 gets a bill-value row
						// with credit 150, so that bill nets to 0 in the block totals.
						if (!debitOld.equals("") || !creditOld.equals("")){						
							rowNumber++;
			 		    	options[typeHold][rowNumber] = "10";
			 		    	options[customerHold][rowNumber] = customerGuidOld;
			 		    	options[dateHold][rowNumber] = dateOld;
			 				row[debitID][rowNumber] = creditOld;
			 				row[creditID][rowNumber] = debitOld;
			 				
			 				totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
			 				totalCredit1 += StrToDouble(row[creditID][rowNumber]); 
			 				
							row[noteID][rowNumber] = getLang(R.string.bill_value);
							
							if (!debitOld.equals("0") && !debitOld.equals("")){
								color[rowNumber] = 0xFFFF0000;
							} else if (!creditOld.equals("0") && !creditOld.equals("")){
								color[rowNumber] = 0xFF008000;
							}
							
							// Clearing idOld and the amounts stops the bill-change block below
							// from emitting this bill-value row a second time.
							debitOld = "";
							creditOld = "";
							idOld = "";
							dateOld = "";
						}					
					}
					
					Global.addMes("Cus: 01");
					
					// Skipped for the first customer, when customerOld is still "".
					if (!customerOld.equals("")) {
						Global.addMes("Cus: 25");
					
						// Bond rows and then plain entry rows of the previous customer's account
						// are appended after its bills; each helper continues from the row index
						// it is given and returns the last index it wrote.
						int rowNumber1 = setBonds(rowNumber, accountGuidOld, customerGuidOld);

						rowNumber1 = setEntryBonds(rowNumber1, accountGuidOld, customerGuidOld);

						// The total row sits one past the last helper row and carries the block's
						// raw sums, which are formatted later in the copy-back loop.
						rowNumber = rowNumber1 + 1;
						
						options[typeHold][rowNumber] = "100";
				    	options[customerHold][rowNumber] = customerGuidOld;
				    	options[dateHold][rowNumber] = "";
				    	row[noteID][rowNumber] = getLang(R.string.total);
						
						row[debitID][rowNumber] = Double.toString(totalDebit1);
						row[creditID][rowNumber] = Double.toString(totalCredit1);
						
						sumDebit += totalDebit1;
						sumCredit += totalCredit1;	
						
						sumNumber++;
						
						color[rowNumber] = 0xFFA80000;
						background[rowNumber] = 0xFFE7E5E5;

						// The current-balance row keeps only the net amount, on the larger side.
						// Debit 500 and credit 200 give debit 300.0 and an empty credit cell.
						rowNumber++;
						
						options[typeHold][rowNumber] = "100";
				    	options[customerHold][rowNumber] = customerGuidOld;
				    	options[dateHold][rowNumber] = "";
				    	row[noteID][rowNumber] = getLang(R.string.current_balance);
						
				    	if (totalDebit1>totalCredit1) {
							row[debitID][rowNumber] = Double.toString(totalDebit1 - totalCredit1);
							row[creditID][rowNumber] = "";
				    	} else {
							row[debitID][rowNumber] = "";
							row[creditID][rowNumber] = Double.toString(totalCredit1 - totalDebit1);
				    	}
						
						color[rowNumber] = 0xFFA80000;
						background[rowNumber] = 0xFFE7E5E5;
								
				    	totalDebit1 = 0;
				    	totalCredit1 = 0;	
					}	
				
					// customer header row
					Global.addMes("Cus: 02");

					// Start of the new customer's state; the account and customer GUIDs feed the
					// helpers when this block closes.
					customerOld = adapter.Row[custID][rowCount];
					accountGuidOld = adapter.Row[accountGuidID][rowCount];
					customerGuidOld = adapter.Row[guidCustID][rowCount];
					
					// The header row shows the customer name in the date column and is the only
					// row in the block that gets account and customer GUIDs in sourcePreview.
					rowNumber++;
					options[typeHold][rowNumber] = "0";
			    	options[customerHold][rowNumber] = customerGuidOld;
			    	options[dateHold][rowNumber] = "";
					row[dateID][rowNumber] = customerOld;
					accountGuidRows[rowNumber] = accountGuidOld;
					customerGuidList[rowNumber] = customerGuidOld;
					color[rowNumber] = 0xFFFEFFFF;
					background[rowNumber] = 0xFF5EDF7D;
					color[rowNumber] = 0xFF2B36E3;
					background[rowNumber] = 0xFFC5F4C5;
					
					Global.addMes("Cus: 03");
					
				    // Passing the all-zero account GUID makes getBalanceCustomer filter by the
				    // customer's accounts. A balance of -75 becomes credit 75; a zero balance
				    // emits no row.
				    double balanceCustomer = getBalanceCustomer(customerGuidOld, "00000000-0000-0000-0000-000000000000");
				    if (balanceCustomer != 0) {						    	
				    	rowNumber++;
						options[typeHold][rowNumber] = "1";
				    	options[customerHold][rowNumber] = customerGuidOld;
				    	options[dateHold][rowNumber] = "";
						row[noteID][rowNumber] = getLang(R.string.previous_balance);
						
						if (balanceCustomer > 0) {
							row[debitID][rowNumber] = ArbDbFormat.price(balanceCustomer);
						} else {
							row[creditID][rowNumber] = ArbDbFormat.price(balanceCustomer * -1);
						}
						
						totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber]); 
						
						color[rowNumber] = 0xFF0000FF;
					}
				}

				// The bill key is the date, type and number columns joined as one string; a change
				// in any of them starts a new bill.
				if (!idOld.equals(adapter.Row[dateID][rowCount] + adapter.Row[typeBillID1][rowCount] + adapter.Row[numBillID][rowCount])) {

					// Emits the pending bill-value row of the previous bill before the new bill's
					// header, leaving the state to be overwritten just below.
					if (!idOld.equals("")){ 
						if (!debitOld.equals("") || !creditOld.equals("")){						
							rowNumber++;
			 		    	options[typeHold][rowNumber] = "10";
			 		    	options[customerHold][rowNumber] = customerGuidOld;
			 		    	options[dateHold][rowNumber] = dateOld;
			 				row[debitID][rowNumber] = creditOld;
			 				row[creditID][rowNumber] = debitOld;
			 				
			 				totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
			 				totalCredit1 += StrToDouble(row[creditID][rowNumber]); 
			 				
							row[noteID][rowNumber] = getLang(R.string.bill_value);
							
							if (!debitOld.equals("0") && !debitOld.equals("")){
								color[rowNumber] = 0xFFFF0000;
							} else if (!creditOld.equals("0") && !creditOld.equals("")){
								color[rowNumber] = 0xFF008000;
							}
						}					
					}

					idOld = adapter.Row[dateID][rowCount] + adapter.Row[typeBillID1][rowCount] + adapter.Row[numBillID][rowCount];		    
					dateOld = adapter.Row[dateID][rowCount];
				
					// The bill header copies only number, type, date, debit and credit from this
					// input row and adds that debit and credit into the block totals.
					rowNumber++;
					options[typeHold][rowNumber] = "10";
			    	options[customerHold][rowNumber] = customerGuidOld;
			    	options[dateHold][rowNumber] = dateOld;
		 		    
		 		    for (int j = 0; j < row.length; j++ ){
		 		    	if (numBillID == j || typeBillID1 == j || dateID == j || debitID == j || creditID == j){
				 		    row[j][rowNumber] = adapter.Row[j][rowCount];
				 		    if (debitID == j) {
				 		    	totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
				 		    }
				 		    if (creditID == j) {
				 		    	totalCredit1 += StrToDouble(row[creditID][rowNumber]); 
				 		    }
		 		    	}
		 		    }
		 		   
		 		    payType = StrToInt(adapter.Row[paytypeID][rowCount]);
		 		    											
					discBill = StrToDouble(adapter.Row[discID][rowCount]);
					extraBill = StrToDouble(adapter.Row[extraID][rowCount]);
					taxBill = StrToDouble(adapter.Row[taxID][rowCount]);
					cashPayBill = StrToDouble(adapter.Row[payCashID][rowCount]);
					bankPayBill = StrToDouble(adapter.Row[payBankID][rowCount]);
					isInput = StrToBool(adapter.Row[isInputID][rowCount], true);
										  										
					// payType 1 leaves the bill-value amounts empty, so no offsetting row follows
					// and the bill stays in the balance. Any other value arms the offset with the
					// bill's debit and credit, labelled bank for 2 and cash otherwise.
					if (payType == 1){
						row[noteID][rowNumber] = getLang(R.string.futures);

						debitOld = "";
						creditOld = "";
					} else {
						if (payType == 2){
							row[noteID][rowNumber] = getLang(R.string.bank);
						} else {
							row[noteID][rowNumber] = getLang(R.string.cash);
						}
						
						debitOld = adapter.Row[debitID][rowCount];
						creditOld = adapter.Row[creditID][rowCount];
					}
				
					row[noteBillID][rowNumber] = adapter.Row[noteBillID][rowCount];

					// In detail mode the item rows carry the bill name instead of the header,
					// because the item loop copies that column.
					if (!isDetails) {
						row[billNameID][rowNumber] = adapter.Row[billNameID][rowCount];
					}

					// The header color depends on the bill's input flag from its first row.
					if (isInput) {
				        color[rowNumber] = 0xFF008000;
					} else {
						color[rowNumber] = 0xFFFF0000; 
					}

					// Each non-zero discount, extra, tax, cash or bank amount adds its own
					// labelled row, with the amount in the total column, right under the bill
					// header.
					if (discBill != 0){						    	
						rowNumber++;
						options[typeHold][rowNumber] = "10";
				    	options[customerHold][rowNumber] = customerGuidOld;
						options[dateHold][rowNumber] = dateOld;
						row[totalID][rowNumber] = ArbDbFormat.price(discBill);
						row[noteID][rowNumber] = getLang(R.string.discount1);

						totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber]); 
						
			    		color[rowNumber] = 0xFFA00057;
					}
					if (extraBill != 0){						    	
						rowNumber++;
						options[typeHold][rowNumber] = "10";
				    	options[customerHold][rowNumber] = customerGuidOld;
						options[dateHold][rowNumber] = dateOld;
						row[totalID][rowNumber] = ArbDbFormat.price(extraBill);
						row[noteID][rowNumber] = getLang(R.string.acc_extra);

						totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber]); 

					    color[rowNumber] = 0xFFA00057;
					}
					if (taxBill != 0){										    	
						rowNumber++;
						options[typeHold][rowNumber] = "10";
				    	options[customerHold][rowNumber] = customerGuidOld;
						options[dateHold][rowNumber] = dateOld;
						row[totalID][rowNumber] = ArbDbFormat.price(taxBill);
						row[noteID][rowNumber] = getLang(R.string.tax);

						totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber]); 

			    		color[rowNumber] = 0xFFA00057;
					}
					if (cashPayBill != 0){
						rowNumber++;
						options[typeHold][rowNumber] = "10";
				    	options[customerHold][rowNumber] = customerGuidOld;
						options[dateHold][rowNumber] = dateOld;
						row[totalID][rowNumber] = ArbDbFormat.price(cashPayBill);
						row[noteID][rowNumber] = getLang(R.string.cash_payment);

						totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber]); 

			    		color[rowNumber] = 0xFFA00057;
					}
					if (bankPayBill != 0){										    	
						rowNumber++;
						options[typeHold][rowNumber] = "10";
				    	options[customerHold][rowNumber] = customerGuidOld;
						options[dateHold][rowNumber] = dateOld;
						row[totalID][rowNumber] = ArbDbFormat.price(bankPayBill);
						row[noteID][rowNumber] = getLang(R.string.bank_payment);

						totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber]); 

			    		color[rowNumber] = 0xFFA00057; 
					}	
				}

				// One item row for every input row, including the first row of each bill.
				if (isDetails) {
					rowNumber++;
					options[typeHold][rowNumber] = "10";
			    	options[customerHold][rowNumber] = customerGuidOld;
			    	options[dateHold][rowNumber] = dateOld;
					for (int i = 0; i < row.length; i++ ){
						if (noteID == i){	
							// The note is empty on this fresh row, so the material name, prefixed
							// with the code when Setting.isShowCode is on, becomes its note, and
							// its material GUID is kept for sourcePreview.
							if (row[noteID][rowNumber].equals("")) {
								String materialName = adapter.Row[nameMatID][rowCount];
								if (Setting.isShowCode) {
									materialName = adapter.Row[codeMatID][rowCount] + "-" + materialName;
								}
								row[noteID][rowNumber] = materialName;
								materialGuid[rowNumber] = adapter.Row[guidMatID][rowCount];
							}
						} else if (typeBillID1 != i && dateID != i && debitID != i && creditID != i) {
							row[i][rowNumber] = adapter.Row[i][rowCount];		    	 
						}
					}

					// Replaces the bill note copied by the loop with the item's own note.
					row[noteBillID][rowNumber] = adapter.Row[notesItemsID][rowCount];
					row[numRegesterID][rowNumber] = adapter.Row[numRegesterID][rowCount];
				}
			} 			
			
			// After the last input row, the final bill's bill-value row is emitted the same way as
			// in the loop.
			if (!idOld.equals("")){ 
				if (!debitOld.equals("") || !creditOld.equals("")){						
					rowNumber++;
	 		    	options[typeHold][rowNumber] = "10";
	 		    	options[customerHold][rowNumber] = customerGuidOld;
	 		    	options[dateHold][rowNumber] = dateOld;
					row[debitID][rowNumber] = creditOld;
					row[creditID][rowNumber] = debitOld;
					
					totalDebit1 += StrToDouble(row[debitID][rowNumber]); 
					totalCredit1 += StrToDouble(row[creditID][rowNumber]); 
					
					row[noteID][rowNumber] = getLang(R.string.bill_value);

					if (!debitOld.equals("0") && !debitOld.equals("")){
						color[rowNumber] = 0xFFFF0000;
					} else if (!creditOld.equals("0") && !creditOld.equals("")){
						color[rowNumber] = 0xFF008000;
					}
				}					
			}		

			// Closes the last customer block; with no input rows customerOld is still "" and this
			// is skipped.
			if (!customerOld.equals("")) {
				Global.addMes("Cus: 50");

				int rowNumber1 = setBonds(rowNumber, accountGuidOld,
						customerGuidOld);
				
				rowNumber1 = setEntryBonds(rowNumber1, accountGuidOld,
						customerGuidOld);

				rowNumber = rowNumber1 + 1;
				
				options[typeHold][rowNumber] = "100";
		    	options[customerHold][rowNumber] = customerGuidOld;
		    	options[dateHold][rowNumber] = "";
		    	row[noteID][rowNumber] = getLang(R.string.total);
				
				row[debitID][rowNumber] = Double.toString(totalDebit1);
				row[creditID][rowNumber] = Double.toString(totalCredit1);
				
				sumDebit += totalDebit1;
				sumCredit += totalCredit1;				    	
				
				sumNumber++;		
				
				color[rowNumber] = 0xFFA80000;
				background[rowNumber] = 0xFFE7E5E5;
				
				rowNumber++;
				
				options[typeHold][rowNumber] = "100";
		    	options[customerHold][rowNumber] = customerGuidOld;
		    	options[dateHold][rowNumber] = "";
		    	row[noteID][rowNumber] = getLang(R.string.current_balance);
				
		    	if (totalDebit1>totalCredit1) {
					row[debitID][rowNumber] = Double.toString(totalDebit1 - totalCredit1);
					row[creditID][rowNumber] = "";
		    	} else {
					row[debitID][rowNumber] = "";
					row[creditID][rowNumber] = Double.toString(totalCredit1 - totalDebit1);
		    	}
				
				color[rowNumber] = 0xFFA80000;
				background[rowNumber] = 0xFFE7E5E5;
						
		    	totalDebit1 = 0;
		    	totalCredit1 = 0;	
		    	
			}

			// accounts from sql2 that were not handled above
			for (int i = 0; i < accountGuidList.length; i++) {
				// Each sql2 account gets a block of its own unless setEntryBonds has already
				// recorded it.
				String accountGuid = accountGuidList[i];
				Global.addMes("accountGUID: " + accountGuid);
				
				boolean isAccountGuidFind = true;
				// Linear search over the used slots 0..accountHoldIndex.
				for (int yy = 0; yy <= accountHoldIndex; yy++){
					if (accountHoldGuid[yy].equals(accountGuid)){
						isAccountGuidFind = false;
					}
				}
				
				if (isAccountGuidFind) {
					
					// Yields the linked customer's GUID and name when a customer points at the
					// account, otherwise the account's own GUID and name.
					String sqlName = " select Coalesce(Customers.GUID, Accounts.GUID) as GUID, Coalesce(Customers." + Global.getFieldName() + ", Accounts." + Global.getFieldName() + ") as Name" +
									 " from Accounts " + 	
							         " left join Customers on Customers.AccountGUID = Accounts.Guid " +
							         " where Accounts.Guid = '" + accountGuid + "' ";
					
					// The all-zero GUID is the fallback when the lookup returns nothing.
					String customerGUID = Global.con().getValueSQL(sqlName, "GUID", "00000000-0000-0000-0000-000000000000");
										
					rowNumber++;
					options[typeHold][rowNumber] = "0";
			    	options[customerHold][rowNumber] = customerGUID; 
			    	options[dateHold][rowNumber] = "";
					row[dateID][rowNumber] = Global.con().getValueSQL(sqlName, "Name", "");
					Global.addMes(row[dateID][rowNumber]);
					
					accountGuidRows[rowNumber] = accountGuid;
					color[rowNumber] = 0xFFFEFFFF;
					background[rowNumber] = 0xFF5EDF7D;
					color[rowNumber] = 0xFF2B36E3;
					
					background[rowNumber] = 0xFFC5F4C5;
					
					Global.addMes("Cus: 55");

					// A non-zero account GUID makes getBalanceCustomer filter by this account
					// alone.
					double balanceCustomer = getBalanceCustomer("00000000-0000-0000-0000-000000000000", accountGuid);
					
					// rowNumber stays on the header so the block's rows can be summed afterwards;
					// rowNumber1 tracks the end of the block.
					int rowNumber1 = rowNumber; 
					
					if (balanceCustomer != 0) {						    	
				    	rowNumber1++;
						options[typeHold][rowNumber1] = "1";
				    	options[customerHold][rowNumber1] = customerGUID;
				    	options[dateHold][rowNumber1] = "";
						row[noteID][rowNumber1] = getLang(R.string.previous_balance);
						
						if (balanceCustomer > 0) {
							row[debitID][rowNumber1] = ArbDbFormat.price(balanceCustomer);
						} else {
							row[creditID][rowNumber1] = ArbDbFormat.price(balanceCustomer * -1);
						}
						
						totalDebit1 += StrToDouble(row[debitID][rowNumber1]); 
						totalCredit1 += StrToDouble(row[creditID][rowNumber1]); 
						
						color[rowNumber1] = 0xFF0000FF;
					} 
					
					// setEntryBonds records accountGuid, so if the same account appears again in
					// accountGuidList it gets no second block.
					rowNumber1 = setEntryBonds(rowNumber1, accountGuid, customerGUID);

					// bonds
					rowNumber1 = setBonds(rowNumber1, accountGuid, customerGUID);

					// totals over the previous balance and the bond rows
					totalDebit1 = 0;
					// The totals are rebuilt from the block's own cells, replacing what the
					// previous-balance step and both helpers added to the fields.
					totalCredit1 = 0;
							
					// Sums every row after the header up to the last helper row. A header at 40
					// and helper rows ending at 45 sum rows 41 to 45.
					for (int yyy = rowNumber + 1; yyy <= rowNumber1; yyy++) { 
						totalDebit1 = totalDebit1 + StrToDouble(row[debitID][yyy]); 
				    	totalCredit1 = totalCredit1 + StrToDouble(row[creditID][yyy]);
					}
				    	
					// Total and current-balance rows are built the same way as for customers from
					// the input rows.
					rowNumber = rowNumber1 + 1;
					options[typeHold][rowNumber] = "100";
			    	options[customerHold][rowNumber] = customerGUID;
			    	options[dateHold][rowNumber] = "";
					row[noteID][rowNumber] = getLang(R.string.total);
					
					row[debitID][rowNumber] = Double.toString(totalDebit1);
					row[creditID][rowNumber] = Double.toString(totalCredit1);
					
					sumDebit += totalDebit1;
					sumCredit += totalCredit1;				    	
					
					sumNumber++;		
					
					color[rowNumber] = 0xFFA80000;
					background[rowNumber] = 0xFFE7E5E5;

					rowNumber++;
					
					options[typeHold][rowNumber] = "100";
			    	options[customerHold][rowNumber] = customerGUID;
			    	options[dateHold][rowNumber] = "";
			    	row[noteID][rowNumber] = getLang(R.string.current_balance);
					
			    	if (totalDebit1>totalCredit1) {
						row[debitID][rowNumber] = Double.toString(totalDebit1 - totalCredit1);
						row[creditID][rowNumber] = "";
			    	} else {
						row[debitID][rowNumber] = "";
						row[creditID][rowNumber] = Double.toString(totalCredit1 - totalDebit1);
			    	}
					
					color[rowNumber] = 0xFFA80000;
					background[rowNumber] = 0xFFE7E5E5;
							
			    	totalDebit1 = 0;
			    	totalCredit1 = 0;	
				}
			}
			
			// orderRows swaps only on a strictly greater key, so the sort is stable. Sorting by
			// date, then type, then customer GUID leaves rows grouped by customer GUID, then type
			// code, then date.
			if (isOrderData) {
				// sort
				orderRows(1, rowNumber + 1);
				orderRows(3, rowNumber + 1);
				orderRows(2, rowNumber + 1);
				// The per-row arrays did not move during the sort; sortedCopy reorders them
				// through the id column so they line up with row again.
				color = sortedCopy(color, rowNumber + 1);
				background = sortedCopy(background, rowNumber + 1);
				materialGuid = sortedCopy(materialGuid, rowNumber + 1);
				billGUID = sortedCopy(billGUID, rowNumber + 1);
				enterGUID = sortedCopy(enterGUID, rowNumber + 1);
				accountGuidRows = sortedCopy(accountGuidRows, rowNumber + 1);
				customerGuidList = sortedCopy(customerGuidList, rowNumber + 1);
			} 

			// Only the rows up to rowNumber are copied; the rest of the 100000-row buffer is
			// dropped.
			adapter.Row = new String[row.length][rowNumber+1];

			for (int i = 0; i < adapter.Row[1].length; i++) {
				for (int j = 0; j < adapter.Row.length; j++){
					adapter.Row[j][i] = row[j][i];
				}	
			}	
			
			// Total is price times quantity plus VAT when VAT is positive, computed from raw
			// values before formatting: price 12.5, quantity 4 and VAT 7.5 give 57.5.
			for (int i = 0; i < adapter.Row[1].length; i++){
				if (StrToDouble(adapter.Row[priceID][i]) != 0) {
					double Total = StrToDouble(adapter.Row[priceID][i]) * StrToDouble(adapter.Row[qtyID][i]);

					if (StrToDouble(adapter.Row[vatID][i]) > 0) {
						Total += StrToDouble(adapter.Row[vatID][i]);	
					}

					adapter.Row[totalID][i] = ArbDbFormat.price(Total);
				}

				// Formatting comes after the total so the calculation above still reads
				// unformatted numbers.
				adapter.Row[qtyID][i] = ArbDbFormat.qty(adapter.Row[qtyID][i]);
				adapter.Row[priceID][i] = ArbDbFormat.price(adapter.Row[priceID][i]);
				adapter.Row[vatID][i] = ArbDbFormat.price(adapter.Row[vatID][i]);

				adapter.Row[debitID][i] = ArbDbFormat.qty(adapter.Row[debitID][i]);
				adapter.Row[creditID][i] = ArbDbFormat.price(adapter.Row[creditID][i]);
			}

			for (int i = 0; i < adapter.Row[1].length; i++){
				// Non-empty bill names get the number appended after a colon, and the bill GUID
				// column, when set, goes to sourcePreview.
				if (!adapter.Row[billNameID][i].equals("")){
					adapter.Row[billNameID][i] = adapter.Row[billNameID][i] + ": " + adapter.Row[numBillID][i];
					if (!adapter.Row[guidBillID][i].equals("")){
						billGUID[i] = adapter.Row[guidBillID][i];
					}
				}
				// Walks the debit and credit columns only, blanking cells that are exactly "0".
				for (int ii = debitID; ii <= creditID; ii++){
					if (adapter.Row[ii][i].equals("0")) {
						adapter.Row[ii][i] = "";
					}
				}
			}

			// Per-row arrays are sized to the final row count so every index has a color,
			// background and sourcePreview.
			adapter.rowCount = adapter.Row[1].length;
			adapter.color = new int[adapter.rowCount];
			adapter.background = new int[adapter.rowCount];
			adapter.sourcePreview = new PreviewAdapter.SourcePreview[adapter.rowCount];

			for (int i = 0; i < adapter.rowCount; i++){
				adapter.color[i] = color[i];
				adapter.background[i] = background[i];

				adapter.sourcePreview[i] = new PreviewAdapter.SourcePreview();
				adapter.sourcePreview[i].materialGUID = materialGuid[i];
				adapter.sourcePreview[i].billGUID = billGUID[i];
				adapter.sourcePreview[i].enterGUID = enterGUID[i];
				adapter.sourcePreview[i].accountGUID = accountGuidRows[i];
				adapter.sourcePreview[i].customerGUID = customerGuidList[i];
				// The same reconciliation value is set on every row.
				adapter.sourcePreview[i].reconciliationGUID = ReconciliationGUID;
			}
			
			// Footers appear only when more than one block was closed; sumNumber counts the total
			// rows.
			if (sumNumber > 1) {
				setFooter(0, getLang(R.string.total_debtor) + ": " + ArbDbFormat.price(sumDebit, true));
			    setFooter(1, getLang(R.string.total_creditor) + ": " + ArbDbFormat.price(sumCredit, true));
				setFooter(3, getLang(R.string.balance) + ": " + ArbDbFormat.price(sumDebit - sumCredit, true));		   
			}
	
	    } catch (Exception e) {
	    	Global.addError("Acc037", e);
	    }	
    }
    
    /**
     * Returns a copy of values whose first count entries follow the sorted rows: row k takes the
     * value of the row whose 1-based id now sits in options[idHold][k].
     */
    private String[] sortedCopy(String[] values, int count) {
    	// The clone keeps entries beyond count. If options[idHold][0] is "3", the first result
    	// takes values[2], the value that belonged to original row 3.
    	String[] result = values.clone();
    	for (int k = 0; k < count; k++) {
    		result[k] = values[StrToInt(options[idHold][k]) - 1];
    	}
    	return result;
    }

    /**
     * Same as the String version: row k takes the value of the 1-based original position now
     * stored in options[idHold][k].
     */
    private int[] sortedCopy(int[] values, int count) {
    	int[] result = values.clone();
    	for (int k = 0; k < count; k++) {
    		result[k] = values[StrToInt(options[idHold][k]) - 1];
    	}
    	return result;
    }

    /**
     * Bubble sort over the first Rows entries, keyed on options[field] compared as strings. Every
     * column of row and options moves together. enterGUID, color and the GUID arrays do not move
     * here; they are reordered afterwards by the id column of options.
     */
    private void orderRows(int field, int Rows){
    	int m;
    	boolean i;
    	// Full passes repeat until one pass makes no swap, so n rows take at most n passes.
    	do{
    		i = false;
    		for(m = 0; m<Rows-1; m++)    		
    			if (options[field][m].compareTo(options[field][m+1]) > 0){
    				for (int j = 0; j<row.length; j++){
    					String temp = row[j][m];
    					row[j][m] = row[j][m + 1];
    					row[j][m + 1] = temp;
    				}
    				for (int j = 0; j<options.length; j++){
    					String temp = options[j][m];
      					options[j][m] = options[j][m + 1];
      					options[j][m + 1] = temp;
    				}
    				i = true;
    			}
    	} while(i);
    }
        
    private int setEntryBonds(int rowNumber, String accountGuid, String customerGUID) {    	
    	try {	
    		// The account is recorded before the query, so it counts as shown even when the query
    		// fails or returns no rows.
    		int id = ++accountHoldIndex;
    		// When the next index reaches the length, the array doubles: index 1000 in a 1000-slot
    		// array grows it to 2000 before the store.
    		if (id >= accountHoldGuid.length) {
    			accountHoldGuid = Arrays.copyOf(accountHoldGuid, accountHoldGuid.length * 2);
    		}
    		accountHoldGuid[id] = accountGuid;

	    	// Posted, non-recycled entry lines for this account in the date range, ordered by
	    	// entry number.
	    	String sqlBond = " select EntryBonds.GUID, EntryBonds.Number, EntryBonds.Date, EntryBondsItems.Debit, EntryBondsItems.Credit, EntryBondsItems.Notes" +	    	               
			    			 " , Coalesce(Users." + Global.getFieldName() + ", '') as UserName" +
			    			 " from EntryBonds " +
			    			 " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +              
			    			 " left join Bills on Bills.EntryGUID = EntryBonds.GUID " +
			    			 " left join Bonds on Bonds.EntryGUID = EntryBonds.GUID " +
			    			 " left join Users on Users.Guid = EntryBonds.UserGUID " +
			    			 " where EntryBonds.Date >= '" + startDate + "' and EntryBonds.Date <= '" + endDate + "'";
    	    
	    	sqlBond = sqlBond + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
    	    
	    	// The user filter is added only when userGUID is not the all-zero GUID.
	    	if (!userGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    		sqlBond = sqlBond + " and EntryBonds.UserGUID = '" + userGUID + "'";
	    	}
    	    
	    	// Matches the cost itself or any cost whose ParentGUID is it; deeper descendants are
	    	// not included.
	    	if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    		sqlBond = sqlBond + " and (EntryBondsItems.CostGUID = '" + costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
	    	}    	   
	    	
	    	// only entries that belong to neither a bill nor a bond
	    	sqlBond = sqlBond + " and (EntryBondsItems.AccountGUID = '" + accountGuid + "') " + 
				    			" and (COALESCE(Bills.EntryGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000') " +              
				    			" and (COALESCE(Bonds.EntryGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000') " +  
				    			" order by EntryBonds.Number ";  
        
    		ArbDbCursor conBond = null;
	    	try { 	
	    		conBond = Global.con().rawQuery(sqlBond);
	    		conBond.moveToFirst();			

	    		while (conBond.isAfterLast() == false){
	    			rowNumber++;

	    			options[typeHold][rowNumber] = "10";
	    			options[customerHold][rowNumber] = customerGUID; 
	    			// The first ten characters of the entry date serve as both the sort key and
	    			// the displayed date.
	    			options[dateHold][rowNumber] = conBond.getDate("Date").substring(0, 10);
	    	    
	    			color[rowNumber] = 0xFF312783;
	    	     
	    			row[dateID][rowNumber] = conBond.getDate("Date").substring(0, 10);
	    			row[billNameID][rowNumber] = getLang(R.string.entry_bonds);
	    			row[numBillID][rowNumber] = conBond.getStr("Number");
	    			row[debitID][rowNumber] = conBond.getStr("Debit");
	    			row[creditID][rowNumber] = conBond.getStr("Credit");
	    			row[noteID][rowNumber] = conBond.getStr("Notes");
	    			row[userID][rowNumber] = conBond.getStr("UserName");
	    			// These rows carry their entry GUID so sourcePreview can point back to the
	    			// entry.
	    			enterGUID[rowNumber] = conBond.getGuid("GUID");

	    			totalDebit1 += StrToDouble(row[debitID][rowNumber]);
	    			totalCredit1 += StrToDouble(row[creditID][rowNumber]);

	    			conBond.moveToNext();
	    		}

	    	} finally {
	    		if (conBond != null) {
	    			conBond.close(); 
	    		}
	    	} 
    	} catch (Exception e) {
	       	Global.addError("Acc007", e);
    	}		
    	
    	// Returns the last index written; it is unchanged when no rows matched, and includes the
    	// rows written before any exception.
    	return rowNumber;
    }
    
    /**
     * Appends one row per bond line on the account in the date range and adds each line to the
     * block totals; unlike setEntryBonds it does not record the account.
     */
    private int setBonds(int rowNumber, String accountGuid, String customerGUID) {    	
    	try {                    			  			
    		// The inner joins to Bonds and BondsPatterns keep only entries that belong to a bond
    		// with a pattern, whose name becomes the row label.
    		String sqlBond = " select EntryBonds.GUID, Bonds.Number, Bonds.NumberRegester, EntryBonds.Date, EntryBondsItems.Debit, EntryBondsItems.Credit," + 
					    		              " Coalesce(BondsPatterns." + Global.getFieldName() + ", '') as BondName, EntryBondsItems.Notes," +  
					    		              " Coalesce(Users." + Global.getFieldName() + ", '') as UserName " +
					    		           "from EntryBonds " +  
					    		           " inner join EntryBondsItems on EntryBonds.Guid = EntryBondsItems.ParentGUID " +
					    		           " inner join Bonds on Bonds.EntryGUID = EntryBonds.GUID " +
					    		           " inner join BondsPatterns on BondsPatterns.GUID = BondsPatternsGUID " +           
					    		           " left join Users on Users.Guid = EntryBonds.UserGUID " +
					    		           " where EntryBonds.Date >= '" + startDate + "' and EntryBonds.Date <= '" + endDate + "'";
    		
    		sqlBond = sqlBond + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
        
        if (!userGUID.equals("00000000-0000-0000-0000-000000000000")) {
        	sqlBond = sqlBond + " and EntryBonds.UserGUID = '" + userGUID + "'";
        }
        
        if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
        	sqlBond = sqlBond + " and (EntryBondsItems.CostGUID = '" + costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
        }    	     
    		 
        // The account filter and the ordering by entry number match setEntryBonds.
        sqlBond = sqlBond + " and (EntryBondsItems.AccountGUID = '" + accountGuid + "') " +           
							" order by EntryBonds.Number ";		
            
    		ArbDbCursor conBond = null;
    		try { 	
    			conBond = Global.con().rawQuery(sqlBond);
    			conBond.moveToFirst();			

    			while (conBond.isAfterLast() == false){
    				rowNumber++;

    				options[typeHold][rowNumber] = "10";
    				options[customerHold][rowNumber] = customerGUID;
    				options[dateHold][rowNumber] = conBond.getDate("Date").substring(0, 10);

    				color[rowNumber] = 0xFF000000;
    				row[dateID][rowNumber] = conBond.getDate("Date").substring(0, 10);
    				row[billNameID][rowNumber] = conBond.getStr("BondName");
    				row[numBillID][rowNumber] = conBond.getStr("Number");
    				row[debitID][rowNumber] = conBond.getStr("Debit");
    				row[creditID][rowNumber] = conBond.getStr("Credit");
    				row[noteID][rowNumber] = conBond.getStr("Notes");
    				row[userID][rowNumber] = conBond.getStr("UserName");
    				// Bond rows also carry the registration number, which plain entry rows leave
    				// blank.
    				row[numRegesterID][rowNumber] = conBond.getStr("NumberRegester");
    				enterGUID[rowNumber] = conBond.getGuid("GUID");

    				totalDebit1 += StrToDouble(row[debitID][rowNumber]);
    				totalCredit1 += StrToDouble(row[creditID][rowNumber]);

    				conBond.moveToNext();
    			}

    		} finally {
    			if (conBond != null) {
    				conBond.close(); 
    			}
    		}
    		
    	} catch (Exception e) {
	    	Global.addError("Acc017", e);
    	}
    	
    	// Same contract as setEntryBonds: returns the last row index written, unchanged when
    	// nothing matched.
    	return rowNumber;
    }
  
    /**
     * Returns the sum of Debit minus Credit of posted, non-recycled, non-zero entry lines dated
     * strictly before startDate, under the same user and cost filters as the statement rows.
     */
    public double getBalanceCustomer(String customerGUID, String accountGuid){
	    	
    	double balance = 0;
	    	
    	String sql = "select Coalesce(sum(EntryBondsItems.Debit - EntryBondsItems.Credit), 0) as Balance " +
				    	   "from EntryBonds " +
				    	   " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +             
				    	   " where EntryBonds.Date < '" + startDate + "' and ((EntryBondsItems.Debit <> 0) or (EntryBondsItems.Credit <> 0))  ";
    	    
    	sql = sql + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
	    	    
	    // A non-zero accountGuid filters by that account; otherwise the filter takes every account
	    // linked to the customer with customerGUID.
	    if (!accountGuid.equals("00000000-0000-0000-0000-000000000000")) {
	    	sql = sql + " and (EntryBondsItems.AccountGUID = '" + accountGuid + "' )";
	    } else {
	    	sql = sql + " and (EntryBondsItems.AccountGUID in (select AccountGUID from Customers where GUID = '" + customerGUID + "') )";
	    }
	    	     
	    if (!userGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    	sql = sql + " and EntryBonds.UserGUID = '" + userGUID + "' ";
	    }
	    	    
	    if (!costGUID.equals("00000000-0000-0000-0000-000000000000")) {
	    	sql = sql + " and (EntryBondsItems.CostGUID = '" + costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + costGUID + "'))";
	    } 	    
	    
	    // Coalesce in the SQL and the default argument both yield 0 when nothing matches.
	    balance = Global.con().getDoubleSQL(sql, "Balance", 0);
		
		return balance;
    }

}
