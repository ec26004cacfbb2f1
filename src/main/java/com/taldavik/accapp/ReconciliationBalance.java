/*
 * Shows the saved balance reconciliations of one account and lets the user record a new one.
 * onCreate reads the account GUID from the launching intent, locks the account filter to it and
 * calls execute. execute builds a ReconciliationBalanceAdapter on a worker thread and hands it to
 * the list on the UI thread. The add button opens a dialog whose debit, credit and balance fields
 * are recomputed from posted entry items up to the chosen date. Confirming replaces any
 * reconciliation for that account and date, then reloads the list; the debit and credit fields
 * carry the totals from reloadBalance to the insert.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CalendarEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class ReconciliationBalance extends ArbDbStyleActivity {
	private ListView listView;
	private ReconciliationBalanceAdapter adapter;
	public CalendarEdit editDate;
	public AccountsEdit editAccounts;
	/**
	 * Totals last computed by reloadBalance. row_clicker saves these values, so they must be
	 * recomputed for the dialog's current date before the insert.
	 */
	private double debit = 0;
	private double credit = 0;
	
	/**
	 * The entry dialog and its fields are rebuilt on each newRow call; reloadBalance and
	 * row_clicker read the fields of the most recently created dialog.
	 */
	private ArbDbDialog dialogDetails;
	private AccountsEdit editAccountsItems;
	private CalendarEdit editDateItems;
	private ArbDBEditText editDebitItems;
	private ArbDBEditText editCreditItems;
	private ArbDBEditText editBalanceItems;
	private ArbDBEditText editNotesItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reconciliation_balance);

		try {
			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main, true);

			// The launching intent must carry extras. Without them getExtras() returns null, and
			// the exception falls to the catch at the end, so no list is built.
			String accountGUID = getIntent().getExtras().getString("AccountGUID");
			
			// Button Menu
			ImageView image = (ImageView) findViewById(R.id.imageMenu);
			image.setOnClickListener(new close_click());

			// Button Refresh
			image = (ImageView) findViewById(R.id.imageRefresh);
			image.setOnClickListener(new refresh_click());

			// Button Favorites
			image = (ImageView) findViewById(R.id.imageFavorites);
			image.setOnClickListener(new fav_clicker());
			image.setOnLongClickListener(new fav_delete_clicker());
			// The favorites area is made visible only in these two app modes; in other modes it
			// keeps the visibility set in the layout.
			if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1) 
				findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);

			// Button Add Row
			LinearLayout linear = (LinearLayout) findViewById(R.id.layoutPrintTitle);
			// The print-title area is reused as the add-row button: it is made visible, gets the
			// add icon and opens newRow when tapped.
			linear.setOnClickListener(new add_click());
			linear.setVisibility(View.VISIBLE);
			image = (ImageView) findViewById(R.id.imagePrintTitle);
			image.setImageResource(R.drawable.arb_db_add);
			
			//Date Filter 
			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);	
			
			// Filter
			editAccounts = (AccountsEdit) findViewById(R.id.editAccounts);
			editAccounts.execute(this);
			// The account comes only from the intent and is made read-only, so the user cannot
			// switch to another account on this screen.
			editAccounts.setGUID(accountGUID);
			editAccounts.setReadOnly();
			
			// An account is required
			if(editAccounts.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
				showMes(R.string.mes_can_not_match_account);
				finish();
				return;
			}
			
			listView = (ListView) findViewById(R.id.listTree);

			TextView textView = (TextView) findViewById(R.id.textTitle);
			textView.setText(getLang(R.string.balance_reconciliation));
			textView.setOnClickListener(new clear_mes_click());
			textView.setOnLongClickListener(new processor_click());			
			
			// Execute
			execute();
		} catch (Exception e) {
			Global.addError("Acc804", e);
		}
	}

	/**
	 * Reloads using the current account and date filters. It is called at start, by refresh, after
	 * a save and, through the adapter, after a delete.
	 */
	public void execute() {
		execute(editAccounts.getGUID(), editDate.getDate());
	}

	public void execute(final String accGUID, final String date) {
		// The progress dialog is created on the caller's thread, so execute must be called from
		// the UI thread. It is cancelled in finally, whether the load succeeds or throws.
		final ProgressDialog dialog = ProgressDialog.show(ReconciliationBalance.this, "",	getLang(R.string.loading_please_wait), true);
		new Thread() {
			public void run() {
				try {   				
    				// The adapter constructor runs the list query, so it is built here off the UI
    				// thread.
    				adapter = new ReconciliationBalanceAdapter(ReconciliationBalance.this, listView, accGUID, date);
    				// Attaching the adapter to the ListView has to happen on the UI thread, so
    				// execute2 is posted back through runOnUiThread.
    				runOnUiThread(new Runnable() {
    					public void run() {
    						execute2();
    					}
    				});
				} catch (Exception e) {
					Global.addError("Acc346", e);
				} finally {
					dialog.cancel();
				}
			}
		}.start();
	}
	
	public void execute2() {
		try {
			listView.setAdapter(adapter);
		} catch (Exception e) {
			Global.addError("Acc805", e);
		}
	}
	
	public void newRow() {
		try {
   			// Stops a second dialog from opening when the add button is tapped again while one is
   			// still showing.
   			if(dialogDetails != null && dialogDetails.isShowing()) return;
   			dialogDetails = new ArbDbDialog(this,  R.layout.edit_reconciliation_balance, R.string.enter_balance_reconciliation);
   			dialogDetails.gravityTextView(R.id.layoutTexts);

   			editAccountsItems = (AccountsEdit) dialogDetails.findViewById(R.id.editAccounts);
   			editAccountsItems.execute(this);
   			// The dialog's account is copied from the screen's fixed account and cannot be changed
   			// in the dialog.
   			editAccountsItems.setGUID(editAccounts.getGUID());
   			editAccountsItems.setReadOnly();

			editDateItems = (CalendarEdit) dialogDetails.findViewById(R.id.editDate);
			editDateItems.execute(this);	

   			// Debit, credit and balance are display-only. Their text is filled by reloadBalance
   			// from the posted entries, not typed by the user.
   			editDebitItems = (ArbDBEditText) dialogDetails.findViewById(R.id.editDebit);
   			editDebitItems.setText("");
   			editDebitItems.setReadOnly();
   			editCreditItems = (ArbDBEditText) dialogDetails.findViewById(R.id.editCredit);
   			editCreditItems.setText("");
   			editCreditItems.setReadOnly();
   			editBalanceItems = (ArbDBEditText) dialogDetails.findViewById(R.id.editBalance);
   			editBalanceItems.setText("");
   			editBalanceItems.setReadOnly();
   			editNotesItems = (ArbDBEditText) dialogDetails.findViewById(R.id.editNotes);
   			editNotesItems.setText("");
   			
			Button buttonClose = (Button) dialogDetails.findViewById(R.id.buttonOK);
			buttonClose.setTag(1);
			buttonClose.setOnClickListener(new row_clicker());
			buttonClose = (Button) dialogDetails.findViewById(R.id.buttonCancel);
			buttonClose.setTag(0);
			buttonClose.setOnClickListener(new close_clicker());
   			
			// Fills the totals for the dialog's initial date before the watcher is attached; after
			// that, each change to the date reruns the query.
			reloadBalance();
			editDateItems.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
					reloadBalance();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
			
			// A tap outside the dialog does not dismiss it, so a stray touch does not discard the
			// entry.
			dialogDetails.setCanceledOnTouchOutside(false);
   			dialogDetails.show();   					
			
		} catch (Exception e) {
			Global.addError("Acc708", e);
		} 		
	}
	
	/**
	 * Sums the debit and credit of all entry items for the dialog account on entries dated on or
	 * before the chosen date, skipping entries with IsRecycleBin set. It shows both sums and their
	 * difference, so debit 1200 and credit 450 give a balance of 750.
	 */
	private void reloadBalance() {
		try {
   			String accountGUID = editAccountsItems.getGUID();
   			// No query runs for the all-zero GUID, and both the text fields and the debit and
   			// credit fields keep their previous values.
   			if(accountGUID.equals("00000000-0000-0000-0000-000000000000")) return;

   	        String sql = 		
   	        		" select sum(EntryBondsItems.Debit) as Debit" +
   	        		" , sum(EntryBondsItems.Credit) as Credit" +
					" from EntryBonds " +
					" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
					" where EntryBondsItems.AccountGUID = " + quoteStr(accountGUID) +
	        		" and EntryBonds.Date <= " + quoteStr(editDateItems.getDate()) +
	        		" and EntryBonds.IsRecycleBin = 0 ";

   	        ArbDbCursor c = null;
   	        try {
   	        	c = Global.con().rawQuery(sql);
   	        	
   	        	c.moveToFirst();
   	        	// If the cursor has no row, the previous values of debit and credit stay in place
   	        	// and are shown again.
   	        	if (!c.isAfterLast())   {
   	        		debit = c.getDouble("Debit");
   	        		credit = c.getDouble("Credit");
   	        	}
	   			editDebitItems.setText(ArbDbFormat.price(debit));
	   			editCreditItems.setText(ArbDbFormat.price(credit));
	   			editBalanceItems.setText(ArbDbFormat.price(debit - credit));
   	        } finally {
				// The cursor is closed in finally, so it is released even when reading or
				// formatting throws.
				if(c != null) c.close();
   	        }	   			
		} catch (Exception e) {
			Global.addError("Acc708", e);
		} 		
	}
	
	/**
	 * Builds an SQL string literal by wrapping the value in single quotes and doubling any
	 * embedded quote, so a'b becomes 'a''b'. A null value becomes the text null inside quotes.
	 */
	private static String quoteStr(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	private class add_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				newRow();
			} catch (Exception e) {
				Global.addError("Acc806", e);
			}
		}
	}

	public class refresh_click implements View.OnClickListener {
		public void onClick(View v) {
			execute();
		}
	}

	private class row_clicker implements View.OnClickListener {
		public void onClick(View v) {
			try {
     			String accountGUID = editAccountsItems.getGUID();
     			if(accountGUID.equals("00000000-0000-0000-0000-000000000000")) return;

     			// Recomputes the totals for the date now in the dialog, so the saved debit and
     			// credit match that date and not an earlier one.
     			reloadBalance();
     			
     			String currencyDefGUID = Global.infoDB.CurrencyDefGUID;
     			String notes = editNotesItems.getStr();
     			String date = editDateItems.getDate();
     			
    			// Removes any existing reconciliation for this account and date first, so saving
    			// the same date again replaces the earlier record instead of adding a second one.
    			String sql = "delete from BalanceReconciliation " +
    					" where AccountGUID = " + quoteStr(accountGUID) +
    					" and Date = " + quoteStr(date);

    			Global.con().execSQL(sql);

    			ArbDbStatement st = Global.con().compileStatement(
    					" insert into BalanceReconciliation " +
    					" (AccountGUID, Date, Debit, Credit, CostGUID, CurrencyGUID, CurrencyVal, Notes, GUID, ModifiedDate, UserGUID) " +
    					" values " +
     					" (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
    			
     			// Values are bound in the exact order of the column list, and i is pre-incremented
     			// so binding starts at index 1. CostGUID gets the all-zero GUID, and CurrencyVal
     			// gets 1 alongside the default currency.
     			int i = 0;
    			st.bindGuid(++i, accountGUID);
    			st.bindDate(++i, date);
    			st.bindDouble(++i, debit);
    			st.bindDouble(++i, credit);
    			st.bindGuid(++i, "00000000-0000-0000-0000-000000000000");
    			st.bindGuid(++i, currencyDefGUID);
    			st.bindDouble(++i, 1);
    			st.bindStr(++i, notes);
    			st.bindGuid(++i, Global.newGuid());
    			st.bindDateTime(++i, Global.getDateTimeNow());
    			st.bindGuid(++i, Global.userGUID);
    			
    			st.executeInsert();
    			
    			// Closes the dialog and reloads the list so the new record appears.
    			dialogDetails.cancel();
	        	execute();
	        } catch (Exception e) {
				Global.addError("Acc807", e);
	        }			
		}
	}

	/**
	 * Cancel button handler; it only dismisses the dialog and writes nothing.
	 */
	private class close_clicker implements View.OnClickListener {
		public void onClick(View v) {
			try {
				dialogDetails.cancel();					
			} catch (Exception e) {
				Global.addError("Acc708", e);
			} 			
		}
	}	
}
