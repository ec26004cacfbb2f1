/*
 * Runs a screen for entering, editing, deleting, searching and printing a single-line bond in the
 * PosBonds table, configured by one row of PosBondsPatterns. onCreate reads that pattern into
 * patternConfig, settles the currency and whether the default contra account has children, then
 * calls startSetting to bind widgets and filters before the amount and VAT watchers go live.
 * Amounts and VAT are multiplied by the currency rate on insert and update and divided by it on
 * load, and the single amount goes to Credit or Debit depending on isFieldDebit. The
 * totalsRecalcEnabled flag is shared by recalculateTotals, loadRecord and the text watchers so
 * that field changes made by the code do not re-enter the recalculation. Printing may first save
 * the record inside a transaction on a background thread.
 */
package acc.app.accapp;

import common.AppConfig;
import common.BaseDocumentActivity;
import common.ParamBinder;
import common.PrintMenu;

import acc.app.acclib.AccountsEdit;
import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.ArbDbEditButton;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.ListRefresher;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.FeatureLicense;
import acc.db.arbdatabase.ActivityConfig;
import acc.db.arbdatabase.CodeGenerator;
import acc.db.arbdatabase.AccountSelector;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AccountRecord;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.HeaderInfo;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class BondsPos extends BaseDocumentActivity{

	/**
	 * A long press on the print button opens a PrintMenu anchored to the pressed view; returning
	 * true consumes the event so the ordinary click listener does not also run.
	 */
	public final class PrintLongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View view) {
			PrintMenu pmenu = new PrintMenu(1);
			pmenu.show(BondsPos.this, view);
	    	return true;
		}
	}
			
	public TextView titleView;	
	
    /**
     * Rate applied to entered values. It is read only through getCurrencyRate, which uses 1
     * instead unless the pattern's currency is foreign. resetForm resets it from patternConfig and
     * loadRecord from the stored CurrencyVal.
     */
    public double currencyRate = 1.0;
    
    public ArbDBEditText amountEdit, vatValueEdit, vatRateEdit;
    public ArbDBEditTotal debitTotalEdit, creditTotalEdit, vatTotalEdit;
    public ArbDbEditButton numberRegesterEdit;
       	
    public AccountsEdit accountEdit, contraAccountEdit;
    public CalendarEdit dateEdit;
    /**
     * GUID written to EditorGUID. Each save replaces it with the current user when the pattern
     * hides the editor; otherwise it keeps the value read by loadRecord or set on create and
     * reset.
     */
    public String editorGuid = "00000000-0000-0000-0000-000000000000";  
    /**
     * Set in onCreate when the pattern's default contra account has child accounts. The contra
     * picker is then limited to those children, and resetForm does not fill in the default contra
     * account.
     */
    public boolean hasChildAccounts = false;
    /**
     * Guard read by the text watchers: while it is false, edits to the amount and VAT fields do
     * not call recalculateTotals. It stays false until the end of onCreate, so widget setup cannot
     * start a recalculation.
     */
    public boolean totalsRecalcEnabled = false;
        
    public static final int ZERO = 0;
    
    
    /**
     * Writes the form over the row identified by recordGuid, using the same value conversions as
     * insertRecord. Number, GUID and DateTime are left unchanged.
     */
    @Override
	public boolean updateRecord(boolean isValidateForm, boolean isShowMes) throws Exception {
    	super.updateRecord(isValidateForm, isShowMes);
    		
    	// *** Set Values ***
    	String date = dateEdit.getDate();
    	String notes = notesEdit.getStr();
    	String accountGUID = accountEdit.getGUID();
    	String contraAccGUID = contraAccountEdit.getGUID();
    	
    	// Stored in the main currency: with a rate of 3.75, an entered 100 is saved as 375, and
    	// loadRecord divides it back.
    	double amount = amountEdit.getDouble() * getCurrencyRate();
        
        double vat = vatValueEdit.getDouble() * getCurrencyRate();
        double vatRate = vatRateEdit.getDouble();
        // The VAT sign selects the column: -15 stores VATInclusive 15 and VATExclusive 0, while
        // +15 stores VATInclusive 0 and VATExclusive 15. The signed value goes to VAT and the rate
        // to VATCelsius.
        double vatInclusive = (vat < 0) ? vat * -1 : 0, 
        		  vatExclusive = (vat > 0) ? vat : 0;
        
    	String numberRegester = numberRegesterEdit.getStr();
    	
    	// *** Update ***
    	if (!patternConfig.isShowEditor) editorGuid = AppContext.userGuid;
    	
    	String sqlStr = "";
    	sqlStr += " update ";
    	sqlStr += tableName;
    	sqlStr += " set  "; 
    	sqlStr += "Date = ?, ";
    	sqlStr += "BondsPatternsGUID = ?, ";
    	sqlStr += "NumberRegester = ?, ";
    	sqlStr += "Notes = ? , ";	
    	sqlStr += "AccountGUID = ?, ";	
    	sqlStr += "ContraAccGUID = ?, ";	
    	sqlStr += "Debit = ?, ";	
    	sqlStr += "Credit = ?, ";
    	sqlStr += "VAT = ?, ";
        sqlStr += "VATInclusive = ?, ";
        sqlStr += "VATExclusive = ?, ";
        sqlStr += "VATCelsius = ?, ";
    	sqlStr += "IsExport = ?, ";		
    	sqlStr += "DeviceSave = ?, ";		
    	sqlStr += "DeviceID = ?, ";			
    	sqlStr += "ExportGUID = ?, ";		
    	sqlStr += "EditorGUID = ?, ";		
    	sqlStr += "CurrencyGUID = ?, ";			
    	sqlStr += "CurrencyVal = ?, ";			
    	sqlStr += "SecurityID = ?, ";		
    	sqlStr += "IsOffline = ?, ";	
    	sqlStr += "ModifiedDate = ?, ";	
    	sqlStr += "UserGUID = ? ";
    	sqlStr += " where GUID = ? ";
    	
    	// The placeholder numbers below follow the order of the column list above, so adding a
    	// column means renumbering every later bind.
    	ArbDbStatement staUpdate = AppContext.getDb().compileStatement(sqlStr);
        staUpdate.bindDate(1, date);
        staUpdate.bindGuid(2, patternGuid);
        staUpdate.bindStr(3, numberRegester);
        staUpdate.bindStr(4, notes);
        staUpdate.bindGuid(5, accountGUID);
        staUpdate.bindGuid(6, contraAccGUID);
        // Only one side carries the amount: isFieldDebit patterns put it in Credit with Debit 0,
        // and other patterns do the reverse. loadRecord relies on the unused side being 0.
        if (patternConfig.isFieldDebit) {
        	staUpdate.bindDouble(7, 0);
            staUpdate.bindDouble(8, amount); 
        }
        else {
        	staUpdate.bindDouble(7, amount);
            staUpdate.bindDouble(8, 0); 
        }        
        staUpdate.bindDouble(9, vat);
        staUpdate.bindDouble(10, vatInclusive);
        staUpdate.bindDouble(11, vatExclusive);
        staUpdate.bindDouble(12, vatRate);
        // Every save writes IsExport as false and resets ExportGUID; loadRecord disables saving
        // while IsExport is set.
        staUpdate.bindBool(13, false);
        staUpdate.bindInt(14, AppContext.getDeviceSave());
	    staUpdate.bindInt(15, AppSettings.deviceId);		                          
	    staUpdate.bindGuid(16, "00000000-0000-0000-0000-000000000000");//ExportGUID	                          
	    staUpdate.bindGuid(17, editorGuid);//Editor							                        
	    staUpdate.bindGuid(18, patternConfig.currencyGuid);//CurrencyGUID							                        
	    staUpdate.bindDouble(19, getCurrencyRate());//CurrencyValue							                        
        staUpdate.bindInt(20, securityId); //Security	  									        	
		staUpdate.bindBool(21, AppContext.settings.isOffline); //IsOffline	   
		staUpdate.bindDateTime(22, AppContext.getDateTimeNow()); //ModifiedDate	 
		staUpdate.bindGuid(23, AppContext.userGuid); //UserGUID
		staUpdate.bindGuid(24, recordGuid);
		
    	staUpdate.executeUpdate(); 
    	    	
    	// Passes 1 here, where insertRecord passes 0, together with the converted amount.
    	onRecordSaved(recordNumber, recordGuid, 1, amount, 0);	
    	
    	AppContext.showMessage(R.string.meg_update_successfully);	
    		
    	return true;	
    }
    
    
    @Override
    public boolean insertRecord(boolean isSetValues, boolean isShowMessages) throws Exception {
    	super.insertRecord(isSetValues, isShowMessages);
    	    	
    	// Numbers are counted per pattern because numberWhere limits the maximum to rows of the
    	// current BondsPatternsGUID; a maximum of 41 gives the new bond number 42.
    	int number = AppContext.getMaxNumber(tableName, numberWhere);
    	number++;
    	
    	// *** Set Values ***
    	String date = dateEdit.getDate();
    	String dateTime = dateEdit.getDateTime();
    	// Fresh GUID for the new row; it becomes recordGuid only in the case tested below.
    	String GUID = ArbSQLGlobal.newGuid();  
    	String notes = notesEdit.getStr();
    	
    	String accountGUID = accountEdit.getGUID();
    	String contraAccGUID = contraAccountEdit.getGUID();
   	
    	double amount = amountEdit.getDouble() * getCurrencyRate();
                                            
    	double vat = vatValueEdit.getDouble() * getCurrencyRate();
        double vatRate = vatRateEdit.getDouble();        
        double vatInclusive = (vat < 0) ? vat * -1 : 0, 
        		  vatExclusive = (vat > 0) ? vat : 0;
    	
    	String numberRegester = numberRegesterEdit.getStr();
    	
    	// *** Insert ***
    	if (!patternConfig.isShowEditor) editorGuid = AppContext.userGuid;
    	
    	String sqlStr = "";
    	sqlStr += " insert into "; 
    	sqlStr += tableName;
    	sqlStr += "  (";
    	sqlStr += "Number, ";
    	sqlStr += "GUID, ";
    	sqlStr += "Date, ";
    	sqlStr += "DateTime, ";
    	sqlStr += "NumberRegester, ";
    	sqlStr += "BondsPatternsGUID, ";
    	sqlStr += "Notes, ";
    	sqlStr += "AccountGUID, ";
    	sqlStr += "ContraAccGUID, ";
    	sqlStr += "Debit, ";
    	sqlStr += "Credit, ";
    	sqlStr += "VAT, ";
        sqlStr += "VATInclusive, ";
        sqlStr += "VATExclusive, ";
        sqlStr += "VATCelsius, ";
    	sqlStr += "IsExport, ";
    	sqlStr += "DeviceSave, ";
    	sqlStr += "DeviceID, ";
    	sqlStr += "ExportGUID, ";
    	sqlStr += "EditorGUID, ";
    	sqlStr += "CurrencyGUID, ";
    	sqlStr += "CurrencyVal, ";
    	sqlStr += "SecurityID, ";
    	sqlStr += "IsOffline, ";
    	sqlStr += "ModifiedDate, ";
    	sqlStr += "UserGUID";
    	sqlStr += ") ";
    	sqlStr += " values ";
    	sqlStr += " (";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
        sqlStr += "?, ";
        sqlStr += "?, ";
        sqlStr += "?, ";
        sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?, ";
    	sqlStr += "?";
    	sqlStr += ") ";
    	
    	ArbDbStatement staInsert = AppContext.getDb().compileStatement(sqlStr);
        staInsert.bindInt(1, number);
        staInsert.bindGuid(2, GUID);
        staInsert.bindDate(3, date);
        staInsert.bindDateTime(4, dateTime);
        staInsert.bindStr(5, numberRegester);
        staInsert.bindGuid(6, patternGuid);
        staInsert.bindStr(7, notes);
        staInsert.bindGuid(8, accountGUID);
        staInsert.bindGuid(9, contraAccGUID);
        if (patternConfig.isFieldDebit) {
        	staInsert.bindDouble(10, 0);
            staInsert.bindDouble(11, amount); 
        }
        else {
        	staInsert.bindDouble(10, amount);
            staInsert.bindDouble(11, 0); 
        } 
        staInsert.bindDouble(12, vat);
        staInsert.bindDouble(13, vatInclusive);
        staInsert.bindDouble(14, vatExclusive);
        staInsert.bindDouble(15, vatRate);
    	staInsert.bindBool(16, false);
        staInsert.bindInt(17, AppContext.getDeviceSave());
	    staInsert.bindInt(18, AppSettings.deviceId);		                          
	    staInsert.bindGuid(19, "00000000-0000-0000-0000-000000000000");//ExportGUID	                          
	    staInsert.bindGuid(20, editorGuid);//Editor							                        
	    staInsert.bindGuid(21, patternConfig.currencyGuid);//CurrencyGUID							                        
	    staInsert.bindDouble(22, getCurrencyRate());//CurrencyValue							                        
        staInsert.bindInt(23, securityId); //Security	  									        	
		staInsert.bindBool(24, AppContext.settings.isOffline); //IsOffline 
		staInsert.bindDateTime(25, AppContext.getDateTimeNow()); //ModifiedDate
		staInsert.bindGuid(26, AppContext.userGuid); //UserGUID			
    	
		staInsert.executeInsert();  
    	
    	AppContext.showMessage(R.string.meg_added_successfully);	
    	
    	// The form switches to the new row when the caller did not ask for values to be set or
    	// when messages are shown; otherwise recordGuid and recordNumber keep their previous
    	// values.
    	if (isSetValues == false || isShowMessages == true)  {
    		recordGuid = GUID;  
    		recordNumber = number;	
    	}
    	
    	// Receives the new number and GUID even when recordGuid was not switched above.
    	onRecordSaved(number, GUID, 0, amount, 0);	
    	refreshControls();

    	return true;	
    }
	
    
    /**
     * Returns the form to a blank entry for the current pattern. It restores the pattern's
     * currency rate and the current user as editor, re-enables saving, and logs errors instead of
     * throwing, so UI callbacks can call it.
     */
    @Override 
	public void resetForm() {
    	prepareReset(true);
		try {
		    // *** Start Reset Instructions Form ***	
		    currencyRate = patternConfig.currencyRate;
			notesEdit.setText(""); 
			amountEdit.setText("");
			vatValueEdit.setText("");
			vatRateEdit.setText("");
			numberRegesterEdit.clear();
	    	
			editorGuid = AppContext.userGuid;
			
	    	// The account default is taken in three steps: the pattern's DefAccGUID, then the
	    	// application-wide default, then the AccSettings default. The empty GUID counts as not
	    	// set at each step.
	    	if (!patternConfig.defaultAccountGuid.equals("00000000-0000-0000-0000-000000000000")) {
	    		accountEdit.setGUID(patternConfig.defaultAccountGuid);
	    	}
	    	else if (!AppConfig.DefaultValues.accountGuid.equals("00000000-0000-0000-0000-000000000000")) {
	    		accountEdit.setGUID(AppConfig.DefaultValues.accountGuid);
	    	}
	    	else {
	    		accountEdit.setGUID(AccSettings.defaultAccountGuid);  
	    	}
	    	
	    	// With child accounts, the contra picker is filtered to the children of the default,
	    	// so the parent itself is not filled in.
	    	if (!hasChildAccounts) {
	    		contraAccountEdit.setGUID(patternConfig.defaultContraAccountGuid);
	    	}    
	    	
	    	// Called with the empty GUID, where loadRecord and the contra picker pass the chosen
	    	// contra account.
	    	refreshAccountInfo("00000000-0000-0000-0000-000000000000");
		    
			// *** End Reset Instructions Form ***		
			
			setSaveEnabled(true);
	       
			refreshControls(); 
		}catch(Exception e) {  
			ArbGlobal.addError("Acc166", e); 
		} 	
    } 
    
    
    /**
     * Removes the row from PosBonds physically only when the pattern allows final deletion, which
     * onCreate turns off when AppSettings.canDeleteFinal() is false. Otherwise CodeGenerator marks
     * the row deleted. Lists are refreshed in both cases.
     */
    @Override
	public void deleteRecord() throws Exception {
    	if (patternConfig.isDeleteFinal) {
    		// *** Final Delete ***
    		ArbDbStatement staDelete = AppContext.getDb().compileStatement("delete from PosBonds where GUID = ?");
    		staDelete.bindGuid(1, recordGuid);
    		staDelete.executeUpdate();	
    	}
    	else {
    		// *** Logical Delete ***
    		CodeGenerator.markDeleted(tableName, recordGuid);
    	}
    	
    	ListRefresher.refresh(""); 
	}
    
    
    /**
     * The report name combines the prefix chosen by isA4, the fixed name BondPos and the language
     * suffix.
     */
    @Override
	public String getDocumentName(boolean isA4) {
		return DbStringHelper.buildName(AppSettings.getReportPrefix(isA4), 
				"BondPos", 
				AppContext.getLangSuffix());
	} 
    
        
       
    /**
     * Reads the row on the calling thread, then fills the widgets through runOnUiThread.
     * currencyRate is set before the runnable, so the divisions inside use the stored rate. When
     * no row matches the GUID, no widget is filled.
     */
    @Override
	public void loadRecord(final String GUID, final int code) throws Exception {
    	super.loadRecord(GUID, code);
    	String sqlWhere = " where GUID = '" + GUID + "'";
    	String sqlStr = "";
 		sqlStr = " select Number, Date, AccountGUID, ContraAccGUID, Debit, Credit, EditorGUID, " +
 				" NumberRegester, Notes, CurrencyVal, IsExport, VAT, VATCelsius, " +  
 				" SecurityID, IsRecycleBin, ModifiedDate, UserGUID ";
 		sqlStr += " from " + tableName;
 		sqlStr = ParamBinder.concat(sqlStr, sqlWhere); 
    	
    	final ArbDbCursor cur1 = AppContext.getDb().rawQuery(sqlStr);
		cur1.moveToFirst();	
    	
		//Header Information
    	currencyRate = (patternConfig.isForeignCurrency) ? cur1.getDouble("CurrencyVal") : 1.0;
    	
		if (!cur1.isAfterLast()) {   	
			loadHeader(cur1);
			runOnUiThread(new Runnable() {public void run() {
			    // *** Start Load Instructions Form ***
			    try
			    {			    	
			    	String curDate = "";
			    	                          		
			    	curDate = cur1.getDate("Date");
			    	dateEdit.setDate(curDate); 
			    	accountEdit.setGUID(cur1.getGuid("AccountGUID"));           
			    	contraAccountEdit.setGUID(cur1.getGuid("ContraAccGUID"));  
			    	
			    	notesEdit.setText(cur1.getStr("Notes"));
			    	editorGuid = cur1.getGuid("EditorGUID");        	
	        	 	numberRegesterEdit.setText(cur1.getStr("NumberRegester"));
	        	 	
	        	    double vatValue = cur1.getDouble("VAT") / getCurrencyRate();
	                double vatRate = cur1.getDouble("VATCelsius");
	        	 	
	        		double amount = cur1.getDouble("Debit") / getCurrencyRate();
	        		// Falls back to Credit when Debit is 0, matching the one-sided write in
	        		// insertRecord and updateRecord.
	        		amount = (amount == 0) ? cur1.getDouble("Credit") / getCurrencyRate() : amount;      		
	        	 	
	        		// Exported rows are shown locked: setSaveEnabled(false) sets edit mode 2 and
	        		// disables the save button.
	        		setSaveEnabled(!cur1.getBool("IsExport"));   
	        		refreshAccountInfo(cur1.getGuid("ContraAccGUID"));
	        					  
	        		// Fill Amount
	        		amountEdit.setPrice(amount);        	 	
	        		
	        	    totalsRecalcEnabled = false;//suppress recalculateTotals() while the VAT fields are filled
	        	    vatValueEdit.setPrice(vatValue);
			        vatRateEdit.setPrice(vatRate);
			        totalsRecalcEnabled = true;
					refreshControls();
			        // Runs once, after all the VAT fields are filled. With a nonzero VATCelsius,
			        // recalculateTotals recomputes the VAT value from the rate instead of keeping
			        // the stored value.
			        recalculateTotals();
 			        
	        	 	cur1.close();	 	                          		                           
			    }  
			    catch (Exception e) { 
			    	ArbGlobal.addError("Acc818", e);
			    }
			}});
		}
	} 
	
	/**
	 * isA4 picks the layout and is flipped when AppSettings.isSwapLatin is set.
	 * isManualPrintingOptions and isSmartPhone are passed on to printReport. When isFaceMessages
	 * is false, or printing is direct, the form is printed as it stands, without validating or
	 * saving.
	 */
	public void printDocument(final View parentView, boolean isA4, final boolean isManualPrintingOptions, 
			final boolean isSmartPhone, boolean isFaceMessages) 							  
	{	 
		isA4 = (AppSettings.isSwapLatin) ? !isA4 : isA4;
		
		// Direct branch: the worker thread prints the current widget values and closes the wait
		// dialog whether or not printing fails.
		if (isFaceMessages == false || isPrintDirect()) {
			showDialogWait(parentView, R.string.print_please_wait, false);
			final boolean isA4_ = isA4;
			new Thread() {public void run() { try {
				printReport(isA4_, 
						AppContext.userGuid, isManualPrintingOptions, isSmartPhone, BondsPos.buildPrintData(BondsPos.this));
			}catch (Exception e) {  
				ArbGlobal.addError("Acc1130", e);
			} 
			finally {
				closeDialogWait(parentView);
			}}}.start();
			return;
		} 
		// Validation runs on the UI thread before the worker starts, so an invalid form never
		// opens the wait dialog.
		if (!validateInput())
			return;
		
		 try {	
			showDialogWait(parentView, R.string.print_please_wait, false);
			 
			final boolean isA4_ = isA4;
			
			new Thread() {public void run() { try { 
				// canPrint runs on the worker thread; returning here still reaches the outer
				// finally, which closes the wait dialog.
				if (canPrint(parentView) == false) { return; }
				
				String GUID_ = BondsPos.this.recordGuid;
				int number_ = BondsPos.this.recordNumber;
				
				boolean isSaved = false, isViewRecord = false;
				
				// Saving an unsaved record and postSave share one transaction; a failure rolls
				// back both and refreshes the activity.
				try { AppContext.getDb().transactionBegin();					
					if (BondsPos.this.isRecordLoaded() == false) {
						isSaved = BondsPos.this.saveRecord(false, false); 
						if (isSaved) {
							GUID_ = BondsPos.this.recordGuid;
							number_ = BondsPos.this.recordNumber;
							isViewRecord = true;
						}
					}
					else {
						GUID_ = BondsPos.this.recordGuid;
						number_ = BondsPos.this.recordNumber;
						isViewRecord = true;
					}
						
					// postSave runs only for a record saved just now, not for a record that was
					// already loaded.
					if (isViewRecord && isSaved) BondsPos.this.postSave(GUID_);		
					
					AppContext.getDb().transactionSuccess();  
				}
				catch (Exception e) { ArbGlobal.addError("Acc686", e); AppContext.getDb().transactionRollback();
					AppContext.refreshActivity(BondsPos.this);		
				}
				finally {	
					// Printing sits in finally and depends only on isViewRecord. Afterwards the
					// form either starts a new record or shows the printed one again by number and
					// GUID.
					if (isViewRecord) {					
						BondsPos.this.printReport(isA4_, 
							AppContext.userGuid, isManualPrintingOptions, isSmartPhone, BondsPos.buildPrintData(BondsPos.this));
						
						if (AppSettings.isResetAfterPrint) BondsPos.this.startNewRecord();
						else BondsPos.this.showRecord(number_, GUID_);
						
						BondsPos.this.refreshControls();
					} 
				}
				
			}catch (Exception e) {  
				ArbGlobal.addError("Acc899", e);
			} 
			finally {
				closeDialogWait(parentView);
			}
			}}.start();
		 }catch (Exception e) {  
			 ArbGlobal.addError("Acc899", e);
      } 
	}
	
	/**
	 * The header carries the pattern title and the displayed name of the contra account.
	 */
	public static HeaderInfo buildPrintData(BondsPos bondsPos) {
		HeaderInfo headerInfo = new HeaderInfo(0);
 		headerInfo.title = bondsPos.patternConfig.title;    		
		headerInfo.accountName = bondsPos.contraAccountEdit.getName();                  		
 		return headerInfo;			
	}
	
	
    /**
     * Print button path: isA4 false, manual options from AccSettings, and face messages on, so the
     * form is validated and saved before printing.
     */
    public void clickPrint(final View parentView) {
		printDocument(parentView, false, AccSettings.isManualPrintOptions, false, true); 
    }
        
    /**
     * Each preview variant forces manual print options and differs only in layout, smartphone flag
     * and face messages; previewWithout turns face messages off and so skips validation and
     * saving.
     */
    @Override
	public void previewA4(View parentView) {
    	super.previewA4(parentView);
    	printDocument(parentView, false, true, true, true); 
	}
	
    @Override
	public void previewA4Latin(View parentView) {
    	super.previewA4Latin(parentView);
    	printDocument(parentView, true, true, true, true); 
	}
	
    @Override
	public void previewLatin(View parentView) {
    	super.previewLatin(parentView);
		printDocument(parentView, true, true, false, true); 
	}
	
    @Override
	public void previewBill(View parentView) {
    	super.previewBill(parentView);
		printDocument(parentView, false, true, false, true); 
	}
	
    @Override
	public void previewWithout(View parentView) {
    	super.previewWithout(parentView);
		printDocument(parentView, false, true, false, false); 
	}
	
    
    /**
     * The printing variants take manual options from AccSettings instead of forcing them.
     */
    @Override
	public void printingLatin(View parentView) {
    	super.printingLatin(parentView);
		printDocument(parentView, true, AccSettings.isManualPrintOptions, false, true); 
	}
	
    @Override
	public void printingWithout(View parentView) {
    	super.printingWithout(parentView);
		printDocument(parentView, false, AccSettings.isManualPrintOptions, false, false); 
	}
	

	/**
	 * Query fields and filters are set before initDocument. numberWhere and listWhere both limit
	 * rows to the current pattern, and the list also hides exported and recycle-bin rows.
	 */
	@Override
	public void startSetting() {
		isCombo = true; 
		isTree = true;

		numberField = "Number";
    	dateField = "Date";
    	orderField = "Date";
		numberWhere = "(BondsPatternsGUID = '" + patternGuid + "')";
    	listWhere = "(BondsPatternsGUID = '" + patternGuid + "') and (IsExport = 0) and (IsRecycleBin = 0) ";    	
    	
    	// Module type 7, or a pattern limited to the user's own bonds when the user is not an
    	// admin, adds an EditorGUID filter, so the list shows only bonds whose editor is the
    	// current user.
    	if (AppConfig.moduleType == 7 ||
    			(patternConfig.isShowUserOnlyBonds && AppConfig.isAdmin == false)) {
        	listWhere += " and (" + "PosBonds" + ".EditorGUID = '" + AppContext.userGuid + "') "; 
    	}
    	
    	tableName = "PosBonds"; 
					
		initDocument(patternGuid, true, false);
				 		
		isShowCode = false;	
		
		isShowCols = false; 
		isShowRows = false; 

       	isShowDate = true;
		       	
       	isShowBalance = false;
		
		TextView textTitleNumber = (TextView) findViewById(R.id.textTitle);
		titleView = textTitleNumber;
		
		dateEdit = (CalendarEdit) findViewById(R.id.editDate);      				
		dateEdit.setup(this);  	
		if (AppConfig.hasPermission("allow_changes_date") == false)         	
			dateEdit.setEnabled(false);       	        	
        
		accountEdit = (AccountsEdit) findViewById(R.id.editAccounts);
		accountEdit.isRequired = true;
		accountEdit.setupWithFilter(this, 
				" (IsView = 1) and (Type = 1 or Type = 4) and (Accounts.GUID not in (select ParentGuid from Accounts)) " );//only accounts without children	        	
        
		contraAccountEdit = (AccountsEdit) findViewById(R.id.editAccFace);	  
		contraAccountEdit.labelView = (TextView)findViewById(R.id.textAccFace);	 
		contraAccountEdit.accountKind = AccSettings.contraAccountKind; 
		contraAccountEdit.isRequired = true;
		contraAccountEdit.setup(this);
    	
    	//filter, Do not show the same account debit in credit
		TextView textAccountsCredit = (TextView) findViewById(R.id.textAccounts); 
        // In module type 7, the pattern's default account is removed from the contra choices;
        // validateInput separately rejects equal account and contra GUIDs.
        if (!patternConfig.defaultAccountGuid.equals("00000000-0000-0000-0000-000000000000") && AppConfig.moduleType == 7) {
        	contraAccountEdit.whereFilter += " and (GUID <> " + "'" + patternConfig.defaultAccountGuid + "') ";
        }
        // The joining " and " is added only when a filter already exists, so an empty filter
        // becomes just the ParentGUID condition.
        if (hasChildAccounts && !patternConfig.defaultContraAccountGuid.equals("00000000-0000-0000-0000-000000000000")) {
        	String childAccs = contraAccountEdit.whereFilter;
        	contraAccountEdit.whereFilter += ((childAccs.equals("")) ? "" : " and ") + "(ParentGUID = " + "'" + patternConfig.defaultContraAccountGuid + "')";
        }        
        // The label reads payment account for isFieldDebit patterns and receipt account otherwise.
        textAccountsCredit.setText((patternConfig.isFieldDebit) ? getLang(R.string.payment_account) : getLang(R.string.receipt_account));  
              
    	//Set vat rate from the chosen account
    	contraAccountEdit.setOnSetGuid(new AccountSelector.AccountGuidListener() { 
			// Choosing a contra account first refreshes its info and then, for VAT-calculating
			// patterns, loads that account's tax rate into vatRateEdit.
			@Override
			public void onSetGuid(AccountRecord accRecord, String contraAccountName) {
				refreshAccountInfo(accRecord.guid);//mustbe first
				
				//if the account has a tax, use its rate
				if (patternConfig.isCalcVat) {
					getAccountVatData(accRecord.guid);
		    	}
			} 
		});
        
    	amountEdit = (ArbDBEditText) findViewById(R.id.editAmount);//Paid Value 
        vatValueEdit = (ArbDBEditText) findViewById(R.id.editVatValue);
        vatRateEdit = (ArbDBEditText) findViewById(R.id.editVatRate);
        if (patternConfig.isReadOnlyVat) {
        	vatValueEdit.setReadOnly();
        	vatRateEdit.setReadOnly();
        }
        
        if (patternConfig.isNotChangeAccount) {
        	accountEdit.setEnabled(false);      
        } 
        
		// The base startSetting runs last, after every widget and filter is bound.
		super.startSetting();
		refreshControls();			       

	}
	
	/**
	 * The left join with Coalesce still returns a row for an account without a tax, with TaxPrice
	 * 0 and TaxType 0, and a zero price leaves the rate field untouched. Tax type 0 stores the
	 * price negated, so 15 becomes -15, which recalculateTotals turns into sign multiplier 0.
	 */
	private void getAccountVatData(String accountGuid) {
		try {
			String sqlStr = " select Accounts.GUID, Accounts." + AppContext.getLangField()
					+ " as Name   , Coalesce(Taxes.GUID, '00000000-0000-0000-0000-000000000000') as TaxGUID  , Coalesce(Taxes."
					+ AppContext.getLangField()
					+ ", '') as TaxName  , Coalesce(Taxes.Price, 0) as TaxPrice  , Coalesce(Taxes.Type, 0) as TaxType  from Accounts  left join Taxes on Taxes.GUID = TaxGUID  where Accounts.GUID = '"
					+ accountGuid + "'";
			ArbDbCursor cur = null;
			try {
				cur = AppContext.getMainDb().rawQuery(sqlStr);
				cur.moveToFirst();
				if (!cur.isAfterLast()) {
					cur.getGuid("TaxGUID");
					cur.getStr("TaxName");
					double taxPrice = cur.getDouble("TaxPrice");
					int taxType = cur.getInt("TaxType");
					if (patternConfig.isCalcVat && taxPrice != 0) {
						if (taxType == 0) {
							vatRateEdit.setPrice(taxPrice * -1);
						}
						else {
							vatRateEdit.setPrice(taxPrice);
						}
					}
				}
			}
			finally {
				// The cursor is closed whether or not a row was found.
				if (cur != null) cur.close();
			}
		}
		catch (Exception e) {
			ArbGlobal.addError("Acc157", e);
		}
	}
	
	
	/*Query of the quick search list*/
	@Override
	public String getSearchSql(String value) {
		// Builds the quick-search query. Each row gives Number, GUID, an empty Code, Number as
		// Name, Date, the main account's name as Notes and the bond notes as Notes2, newest first,
		// capped at AppSettings.searchLimit.
		super.getSearchSql(value);
		String sqlStr = "";
		try {                
    		// Quick find on notes or number
    		String whereQuick = "";
    		if (!value.equals(""))
			{
    			// Single quotes are doubled for the SQL literal, so ab'c becomes ab''c.
    			String safeValue = value.replace("'", "''");
    			String whereQuickNum = "";
    			String whereQuickName = " ((PosBonds.Notes LIKE '%" + safeValue + "%') ";
    			
    			// MSSQL converts Number to varchar before comparing it with the text; other
    			// engines compare directly.
    			if (AppContext.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
    			{
    				//MSSQL
    				whereQuickNum = " or (CONVERT(varchar, PosBonds.Number) = '" + safeValue + "') ";
    			}
		    	else
		    	{
		    		whereQuickNum = " or (PosBonds.Number = '" + safeValue + "') ";
		    	}	
    			
    			// For the value 12 the clause is ((PosBonds.Notes LIKE '%12%') or (PosBonds.Number
    			// = '12')), which is then joined to listWhere with and; an empty value leaves only
    			// listWhere.
    			whereQuick = whereQuickName + whereQuickNum + ") ";
			}
                
    		sqlStr = " select ";
    		// Row cap: MSSQL puts TOP after select, while other engines append LIMIT after order
    		// by.
    		if (AppContext.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
    		{
    			//MSSQL
    			sqlStr = " select  top " + Integer.toString(AppSettings.searchLimit);
    		}
    		
    		sqlStr += " PosBonds.Number, PosBonds.GUID, '' as Code, PosBonds.Number as Name, PosBonds.Date as Date, ";
    		sqlStr += " coalesce(Accounts." + AppContext.getLangField() + ", '') as Notes, ";
    		
    		sqlStr += " PosBonds.Notes as Notes2 from PosBonds ";
    		                
    		// The inner join leaves out bonds whose AccountGUID has no row in Accounts.
    		sqlStr += " inner join Accounts on Accounts.GUID = PosBonds.AccountGUID ";
			if (!whereQuick.equals("")) 
			{
				sqlStr += " where " + whereQuick;
				
				if (!listWhere.equals("")) 
				{
					sqlStr += " and " + listWhere;	
				}
			}
			else 
			{
				if (!listWhere.equals("")) 
				{
					sqlStr += " where " + listWhere;	
				}
			}
			
			sqlStr += " order by PosBonds.Date DESC, PosBonds.Number DESC";
			
        	if (AppContext.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) 
        	{
        		sqlStr+= " LIMIT " + Integer.toString(AppSettings.searchLimit);
        	} 
        	
		}
	    catch (Exception e) {ArbGlobal.addError("Acc259", e, sqlStr);}  
	    
	    return sqlStr;
	}
    
	
	/**
	 * Posted to the UI thread. An insert resets the form only when reset-after-insert is on, and
	 * an update reloads the current record only when it is off; other combinations do nothing.
	 */
	@Override
    public void onRefreshRequested(final boolean inserted, final boolean updated) {					
 		runOnUiThread(new Runnable() {public void run() { try {		
           if (inserted && AppSettings.isResetAfterInsert) resetForm();
           else  if (updated && !AppSettings.isResetAfterInsert) loadRecord(recordGuid, recordNumber);
		}
       	catch (Exception e) { ArbGlobal.addError("Acc820", e);}}});
	}
	
	/**
	 * Resets on the UI thread only when the caller asks for it and AppSettings.isResetOnSave is
	 * set.
	 */
	@Override
    public void onSaveRequested(final boolean reset, boolean isNew) { 
		runOnUiThread(new Runnable() {public void run() { try {	
			if (reset && AppSettings.isResetOnSave) resetForm();
		}catch (Exception e) {  
			ArbGlobal.addError("Acc821", e);
		}}});
	}
	
	
	/**
	 * Checks run in order and stop at the first failure: account set, contra account set, the two
	 * differing regardless of letter case, nonzero amount, allowed date. The base class checks run
	 * only after all of these pass. The amount is checked as typed, so a negative amount passes.
	 */
	@Override
	public boolean validateInput() {
        try 
        {
	    	String accountGUID = accountEdit.getGUID();
	    	String contraAccGUID = contraAccountEdit.getGUID();
	    	
	    	double amount = amountEdit.getDouble();
	        	        	
	        // *** Start Validate Instructions Form ***	
		    if (accountGUID.equals("00000000-0000-0000-0000-000000000000")) 
	        {
		    	AppContext.showMessage(R.string.meg_check_account); 
	        	return false;
	        }
	        else if (contraAccGUID.equals("00000000-0000-0000-0000-000000000000")) 
	        {
	        	AppContext.showMessage(R.string.meg_check_account); 
	        	return false;
	        }
	        else if (contraAccGUID.toUpperCase().equals(accountGUID.toUpperCase()))
	        {
	        	AppContext.showMessage(R.string.meg_check_account);
	        	return false;
	        }
	        else if (amount == 0) 
	        {
	        	AppContext.showMessage(R.string.meg_check_amount); 
	        	return false;
	        }
	        else if (!isDateAllowed(dateEdit.getDateNoTime())) {
	        	return false;
	        }
	        
            return super.validateInput();
        }
        catch(Exception e) {ArbGlobal.addError("Acc568", e);return false;}
	}
	 
	/**
	 * Edit mode 1 means editable and 2 means locked, and the save button's enabled state follows
	 * the same flag.
	 */
	@Override
	public void setSaveEnabled(final boolean isConfirm) {
		setEditMode((isConfirm) ? 1 : 2);
		findViewById(R.id.butSave).setEnabled(isConfirm);
	}
	
    /**
     * Clears the guard so that setPrice on vatValueEdit does not reach its watcher, which would
     * clear the rate. finally always restores true, even when the guard was false on entry.
     */
    @Override
    public void recalculateTotals() {
    	totalsRecalcEnabled = false;
        try
        {
        	// Initial
        	double amount = amountEdit.getDouble();
        	
            double vatRate = vatRateEdit.getDouble();
                        
            // VAT Value calculate.
            if (vatRate != 0) 
            {
                // A negative rate gives sign multiplier 0 and is then made positive, while a
                // positive rate gives 1; both are passed to FeatureLicense.calcVat with the
                // absolute amount.
                int signMulti = (vatRate < 0) ? 0 : 1;

                if (vatRate < 0) {
                	vatRate = -1 * vatRate;
                }
                
                // Absolute amount: -200 is treated as 200.
                double subAmount = (amount < 0) ? - 1 * amount : amount;
            	
                // Calculate VAT.
                double newVat;
                // This whole block is skipped when the rate is zero, so a VAT value typed by hand
                // is kept.
                if (subAmount != 0 && vatRate != 0) {
                    newVat = FeatureLicense.calcVat(signMulti, 
                    		subAmount, vatRate);
                }
                else {
                	newVat = 0;
                }
            	vatValueEdit.setPrice(newVat);
            } 
            
            double vatValue = vatValueEdit.getDouble();
 			
            // EditText Total Set value
            double totalPrice = amount;
       	 
            // Price ReCalculate.
            double vatInclusive = (vatValue > 0) ? vatValue : 0;
            totalPrice += vatInclusive;            
            
            creditTotalEdit.setPrice(totalPrice);
            vatTotalEdit.setPrice(vatValue);

            // The total colors follow isFieldDebit.
            if (patternConfig.isFieldDebit) {
            	creditTotalEdit.setTextColor(Color.BLUE);	       	 
            	debitTotalEdit.setTextColor(-16347130);	
            }
			else {
				creditTotalEdit.setTextColor(Color.RED);	       	 
				debitTotalEdit.setTextColor(Color.RED);	 
			}
			
			// The currency title is refreshed on every recalculation.
			updateTitleCurrency();	
        } 
        catch (Exception e)
        {
        	ArbGlobal.addError("Acc570", e);
        }
        finally {
        	totalsRecalcEnabled = true;
        }
    }
    
    /** receive the result from scanning */
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) 
    { 
    	// Request code 10 is the barcode scan. A successful scan whose trimmed text is a GUID is
    	// taken as a customer GUID; any other text is ignored.
    	super.onActivityResult(requestCode, resultCode, intent);
    	// Barcode Scanner Checking
  	    if (requestCode == 10)
        {
  	    	try {
	  		    // Handle successful scan
	  		    if (resultCode == RESULT_OK) 
	  		    {
	  		        String contents = intent.getStringExtra("SCAN_RESULT").trim();
	  		        // The scan result is a customer GUID
	  		        if (ArbSQLGlobal.isValueGUID(contents)) {
	  		        	ArbGlobal.addMes("custGUID: " + contents);
	  		        	loadCustomerAccount(contents);
	  		        }
	  		    }
	  		    else if (resultCode == RESULT_CANCELED) 
	  		    {
	  		        // Handle cancel
	  		    	showMes(AppContext.getLangText(R.string.cancel_barcode));
	  		    }
  	    	}
  	    	catch (Exception e) {
  	    		ArbGlobal.addError("Acc347", e);
  	    	}
        } 
    }
    
    /**
     * Maps a customer to its account through Customers.AccountGUID. An unknown customer, or one
     * without an account, gives the empty GUID and changes nothing. An open contra picker dialog
     * is closed before selecting, and a failure while closing it is logged without stopping the
     * selection.
     */
    public void loadCustomerAccount(final String customerGUID) {
    	try {
    		String sqlWhereStr = "GUID = '" + customerGUID + "'";
        	String accGUID = AppContext.getMainDb().getValueGuid("Customers", 
        			"AccountGUID", sqlWhereStr);
        	if (accGUID.equals("00000000-0000-0000-0000-000000000000")) return;
        	
        	// close the account picker if it is open
        	try {
        		Dialog dialog = contraAccountEdit.dialog;
        		if (dialog != null) {
        			dialog.dismiss();
        			contraAccountEdit.dialog = null;
        		}
        	}
        	catch (Exception e) {
        		ArbGlobal.addError("DB200", e);
        	}
        	contraAccountEdit.setGUID(accGUID);
    	}
    	catch (Exception e) { 
			ArbGlobal.addError("Acc1098", e);
		}
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// config is the same object as patternConfig, so every setting loaded below is immediately
    	// visible through patternConfig.
    	final ActivityConfig config = patternConfig;
    	
    	isFullScreen = false;
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.bonds_pos);
 		
        // *** Main Settings ***	              
	    try {
            // A missing or invalid pattern GUID closes the screen before any query runs.
            patternGuid = getExtrasGUID("PatternsGUID");
            if (!ArbSQLGlobal.isValueGUID(patternGuid)) {
            	errorSettingClose();
            	return;
            }
            
            String sqlStr = "";
            
    	    // Only visible patterns load; a hidden or unknown pattern closes the screen.
    	    sqlStr = " select * from PosBondsPatterns " +
	    			" where IsView = 1 " +
	    			" and GUID = " + "'" + patternGuid + "' ";
	    	ArbDbCursor cur = AppContext.getMainDb().rawQuery(sqlStr);
	    	try {
		    	cur.moveToFirst();
		    	if (!cur.isAfterLast()) {
			    	// *** Load Setting Values ***
		    		config.title = cur.getStr(AppContext.getLangField());
			    	config.isFieldDebit = cur.getInt("IsFieldDebit") == 1;	        
			    	config.defaultAccountGuid = cur.getGuid("DefAccGUID"); 
			    	config.defaultContraAccountGuid = cur.getGuid("DefAccFaceGUID");
				 	config.isShowEditor = cur.getBool("IsShowEditor");  
			    	config.isFieldVatValue = cur.getBool("IsFieldVATValue");	
			    	config.isFieldVatRate = cur.getBool("IsFieldVATRate");	        	
			    	config.isCalcVat = cur.getBool("IsCalVAT");		    	
			    	config.isReadOnlyVat = cur.getBool("IsReadOnlyVAT");	        	
			    	config.vatAccountGuid = cur.getGuid("DefVatAccGUID");
			    	config.isDeleteFinal = cur.getBool("IsDeleteFinal");
			    	config.isNotChangeAccount = cur.getBool("IsNotChangeAccount");	    
			    	config.isShowNumberRegester = cur.getBool("IsShowNumberRegester");
			    	config.isShowUserOnlyBonds = cur.getBool("IsShowUserOnlyBonds");
			    	config.currencyGuid = cur.getGuid("DefCurrencyGUID");
		    	}
				else {
					errorSettingClose();
					return;
				}
	    	}finally {cur.close();}
        	
	        // An empty currency falls back to the application currency. A non-main currency marks
	        // the pattern foreign and fetches today's rate; for the main currency getCurrencyRate
	        // keeps returning 1.
	        if (config.currencyGuid.equals("00000000-0000-0000-0000-000000000000")) {
	        	config.currencyGuid = AppContext.settings.currencyGuid;
	        }
        	if (AppContext.isMainCurrency(config.currencyGuid) == false) {
        		config.isForeignCurrency = true;
        		config.currencyRate = AppContext.getCurrencyRate(config.currencyGuid, AppContext.getDateNow());	
        		AppContext.getMainDb().getValueStr("Currency", "Code", 
		        		"GUID = '" + config.currencyGuid + "'", "");
        		currencyRate = config.currencyRate; 
        	}
	        
        	// Computed here because startSetting and resetForm both read hasChildAccounts.
        	if (!config.defaultContraAccountGuid.equals("00000000-0000-0000-0000-000000000000")) {
            	int count = AppContext.getMainDb().getCount("Accounts", "ParentGuid = '" + config.defaultContraAccountGuid + "'");
            	if (count > 0) hasChildAccounts = true;
            }
        	
        	documentTitle = config.title;
        	
        	// The global setting can override the pattern's final-delete flag before it is copied
        	// to isDeleteFinal below.
        	if (!AppSettings.canDeleteFinal()) { config.isDeleteFinal = false; }
	        
	        // *** Set Print Event ***	     
	        ArbDbButton print_button = (ArbDbButton) findViewById(R.id.butPrint);
	        print_button.setOnClickListener(new PrintClickListener());
	        print_button.setOnLongClickListener(new PrintLongClickListener());
	        
	        print_button.setImage(R.drawable.but_print);
	        
	        ArbDbButton save_button = (ArbDbButton) findViewById(R.id.butSave);
	        save_button.setOnClickListener(new SaveClickListener());
	        save_button.setImage(R.drawable.but_save);
	        
	        // The debit total area and the VAT total area are hidden, so the credit total,
	        // relabelled as total, is the visible sum.
	        findViewById(R.id.layoutDebitTotal).setVisibility(View.INVISIBLE);
	        
	        findViewById(R.id.layoutOrigin).setVisibility(View.INVISIBLE);
	        
	        this.debitTotalEdit = (ArbDBEditTotal) findViewById(R.id.editDebitTotal);
	        this.creditTotalEdit = (ArbDBEditTotal) findViewById(R.id.editCreditTotal);
	        this.vatTotalEdit = (ArbDBEditTotal) findViewById(R.id.editVatTotal);
	        
	        this.numberRegesterEdit = (ArbDbEditButton) findViewById(R.id.editNumberRegester);
	        
	        //rename Labels
	        TextView textCreditTotal = (TextView) findViewById(R.id.textCreditTotal); 
	        textCreditTotal.setText(getLang(R.string.total)); 
	        	        
	        // Each pattern flag hides a label together with its editor.
	        if (!config.isFieldVatValue) {
	        	findViewById(R.id.textVatValue).setVisibility(View.GONE);
	        	findViewById(R.id.editVatValue).setVisibility(View.GONE);
	        }	         
	             
	        if (!config.isFieldVatRate) {
	        	findViewById(R.id.textVatRate).setVisibility(View.GONE);
	        	findViewById(R.id.editVatRate).setVisibility(View.GONE);
	        }	
	        
	        if (!config.isShowNumberRegester) {
	        	findViewById(R.id.textNumberRegester).setVisibility(View.GONE);
	        	findViewById(R.id.editNumberRegester).setVisibility(View.GONE);
	        }
	        
	        findViewById(R.id.layoutVatTotal).setVisibility(View.GONE);	        	
	        
	        editorGuid = AppContext.userGuid; 
        
	        isDeleteFinal = config.isDeleteFinal;
	        
		    // startSetting uses the total editors and numberRegesterEdit bound above and binds
		    // amountEdit and the VAT editors that the watchers below attach to.
		    startSetting();
		    
			refreshControls();
			
			gravityLayoutView(R.id.layoutTitleMain);
			
			isStarted = true;

			// In Block access mode the whole save area is removed.
			if (getAccessMode() == AccessMode.Block) {
				findViewById(R.id.layoutSave).setVisibility(View.GONE);
			}
			
			amountEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (totalsRecalcEnabled) {
						recalculateTotals();
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});	
			
			// Editing the VAT value by hand clears the rate with the guard off, so
			// recalculateTotals keeps the typed value. With rate 15 and a typed VAT of 20, keeping
			// the rate would replace 20 with the value computed from 15.
			vatValueEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (totalsRecalcEnabled) {
						totalsRecalcEnabled = false;
						vatRateEdit.setText("");
				    	totalsRecalcEnabled = true;
						recalculateTotals();
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			
			vatRateEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					if (totalsRecalcEnabled) {
						totalsRecalcEnabled = true;
						recalculateTotals();
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
	        
	        // The watchers act only from here on.
	        totalsRecalcEnabled = true;
	        		    
		    finishCreate();
	    }
		catch(Exception e){ 
			ArbGlobal.addError("Acc163", e);
		   	errorSettingClose();
		}
    }
	
    
    public final class PrintClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {	
			BondsPos.this.clickPrint(v);            
        }
	}      
	
    public final class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) { 
			BondsPos.this.clickSave(v);            
        }
	}    
    
    /**
     * Runs only for foreign currency and sets the title to the pattern title, " / ", the tie
     * label, ":" and the formatted rate; main-currency titles are left as they are.
     */
    public void updateTitleCurrency() {
		ArbGlobal.addMes("reloadTitleCurrency:00" + patternConfig.isForeignCurrency); 
		if (patternConfig.isForeignCurrency) {
			//Title: [Pattern name] / [tie]:[Currency Rate]
			StringBuilder str = ParamBinder.newBuilder(patternConfig.title, " / ");
			str.append(getLang(R.string.tie));
			str.append(":");
			str.append(AppConfig.formatNumber(getCurrencyRate(), true));
			
			ArbGlobal.addMes("reloadTitleCurrency:01" + str);
		    
		    //Set Title
		    titleView.setText(str.toString()); 
		}
	}    
    
    /**
     * Returns 1 for the main currency whatever currencyRate holds, so the conversions in insert,
     * update and load leave values unchanged.
     */
    public double getCurrencyRate() {
        return (patternConfig.isForeignCurrency) ? currencyRate : 1;
    }
}
