/*
 * Collects the trial balance options on screen and opens the preview with two SQL queries and the
 * display flags. startReport binds the account, cost and check-box widgets. clickOK reads the
 * dates, account and cost, then builds two queries. The first sums posted, non-recycled entry
 * lines per account inside the date range; the second sums those dated before the start date. Both
 * are passed with the flags to TrialBalancePreview. reloadColumn defines eight columns in the same
 * order as the first query's select list, which the preview relies on when it indexes rows by
 * position.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;

public class TrialBalanceReport extends GeneralReport{

	private CheckBox checkChilAaccounts;
	private CheckBox checkEmptyAccounts;
	private CheckBox checkMainAccounts;
	private AccountsEdit editAccounts;

	@Override
	public int getTitleID() {
		return R.string.trial_balance;
	}

	@Override
	public int getLayoutID() {
		  // Also sets the key under which this report's options are saved, as a side effect of the
		  // layout lookup.
		  optionSaveGUID = "trial_balance";
		return R.layout.trial_balance_report;
	}

	private CostEdit editCost;
	
	@Override
	public void startReport(View convertView){
		super.startReport(convertView);			
		
		editAccounts = (AccountsEdit)convertView.findViewById(R.id.editAccounts);
		editAccounts.executeParent(this);
				
		checkChilAaccounts = (CheckBox)convertView.findViewById(R.id.checkChilAaccounts);
		
		checkMainAccounts = (CheckBox)convertView.findViewById(R.id.checkMainAccounts);
		
		checkEmptyAccounts = (CheckBox)convertView.findViewById(R.id.checkEmptyAccounts);
		
		
		editCost = (CostEdit)convertView.findViewById(R.id.editCost);
		editCost.execute(this);
		
		// The cost filter layout is made visible only when cost parts are enabled; otherwise the
		// cost field's tag is cleared.
		if (Setting.isPartCost())
			convertView.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
		else
			editCost.setTag(null);
		
		// Runs last, after every widget is bound.
		startPart();
	}
	   
	@Override
	public void setEndHistory() {

		super.setEndHistory();
		
		// Restores the held account into the account field only when it differs from the all-zero
		// GUID.
		if (!accountHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {			
			editAccounts.setGUID(accountHoldGUID);
        }
	}
	
	
	@Override
	public void reloadColumn(){
		
		super.reloadColumn();
		
		// Column order must match the select list of sql in clickOK and the indexes used by
		// TrialBalancePreview, with the GUID last at index 7.
		startColumn(8);
		addColumnStr(1.5D, "AccName", R.string.account);
		addColumnPrice(1.0D, "PreviousDebit", R.string.previous_balance_debtor);
		addColumnPrice(1.0D, "PreviousCredit", R.string.previous_balance_creditor);
		addColumnPrice(1.0D, "PeriodCredit", R.string.period_balance_debtor);
		addColumnPrice(1.0D, "PeriodDebit", R.string.period_balance_creditor);
		addColumnPrice(1.0D, "LastDebit", R.string.last_balance_debtor);
		addColumnPrice(1.0D, "LastCredit", R.string.last_balance_creditor);
		addColumnGuid("AccGUID");
        
	}
	
	
	@Override
	public void clickOK(boolean ignoreHold){		
	
		super.clickOK(ignoreHold);
		
		try{

            
			String firstDate   = editStartDate.getDate();
			String secondDate  = editEndDate.getDateEnd();
			String accountGUID = editAccounts.getReportGUID();
			String costGUID	   = editCost.getReportGUID();
             
            String whereLevelPrev = "";
            String whereLevel     = "";
            
            // Period filter: dates from firstDate through the end date, posted and not in the
            // recycle bin; the values are concatenated into the SQL text.
            whereLevel     += " where EntryBonds.Date >= '" + firstDate + "' ";
            whereLevel     += " and EntryBonds.Date <= '" + secondDate + "' ";
            whereLevel     += " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
            // Matches lines on the chosen cost or on costs whose ParentGUID is that cost, one
            // level down.
            if (!costGUID.equals("00000000-0000-0000-0000-000000000000"))
                whereLevel     += " and (EntryBondsItems.CostGUID = '"+ costGUID +"' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '"+ costGUID +"'))";             
            
        	String parentGUID;
        	// The result of Global.getParentAcccount is placed inside an IN (...) list, so it must
        	// be a comma-separated list of quoted GUIDs; an empty string adds no account filter.
        	if (accountGUID .equals("00000000-0000-0000-0000-000000000000") == false) {
        		parentGUID = Global.getParentAcccount(accountGUID);        		
        	}else {
        		parentGUID = "";
        	}
            
            // Opening filter uses the same status conditions but only dates strictly before
            // firstDate, giving the balance carried into the period.
            whereLevelPrev = " where EntryBonds.Date < '"+ firstDate +"' ";
            whereLevelPrev += " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
            
            
            if (parentGUID.equals("") == false) {
                whereLevel     += " and Accounts.GUID in (" + parentGUID + ") ";
                whereLevelPrev += " and Accounts.GUID in (" + parentGUID + ") ";
            }
            
            
			String sql  = " select '' as AccName, 0 as PreviousDebit, 0 as PreviousCredit, sum(EntryBondsItems.Credit) as PeriodCredit,"
            		    + " sum(EntryBondsItems.Debit) as PeriodDebit, 0 as LastDebit, 0 as LastCredit,"
                        + " Accounts.GUID as AccGUID"
                        + " from" 
                        + " EntryBonds " 
                        + " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " 
                        + " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID " 
                        + whereLevel;                                     
           
            
            // Added after sql was built, so it only reaches sql2; the period filter received the
            // same clause earlier.
            if (!costGUID.equals("00000000-0000-0000-0000-000000000000"))
                whereLevelPrev += " and (EntryBondsItems.CostGUID = '"+ costGUID +"' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '"+ costGUID +"'))";             
                                   
                                                          
            String sql2 = " select Accounts.GUID, sum(EntryBondsItems.Credit) as PreviousCredit, sum(EntryBondsItems.Debit) as PreviousDebit from EntryBonds "
                + " inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID "
                + " inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID "
                         + " " + whereLevelPrev;
            
            // Both queries group by account GUID, so each account appears at most once in each
            // result.
            String groupBy  = " group by Accounts.GUID ";
            sql  += groupBy;
            sql2 += groupBy;
            
            

			// The flag and AccountGUID keys match those read in TrialBalancePreview.reloadExtras.
			Intent intent = new Intent(this, TrialBalancePreview.class);
	        intent.putExtra("title", getString(R.string.trial_balance_preview));
	        intent.putExtra("date",  Global.getDateReport(firstDate, secondDate));
	        intent.putExtra("currency", "");
	        intent.putExtra("sql", sql);
	        intent.putExtra("sql2", sql2);
	        intent.putExtra("isChilAaccounts", checkChilAaccounts.isChecked());
	        intent.putExtra("isMainAccounts", checkMainAccounts.isChecked());
	        intent.putExtra("isEmptyAccounts", checkEmptyAccounts.isChecked());
	        intent.putExtra("AccountGUID", accountGUID);
	        startActivity(intent);
			
		}catch(Exception ex){
			Global.addError("Acc239", ex);
		}											
	}

}
