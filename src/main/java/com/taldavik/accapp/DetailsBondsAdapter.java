/*
 * Keeps an array of bond detail rows and opens a dialog for editing the row at selectRow. The
 * isField flags and isCalVAT decide which inputs the dialog hides. Choosing a currency fills the
 * exchange-rate field for dateHold. OK copies every input back into the row, marks it changed,
 * then calls reloadTotal and refresh. The owner must fill rows, act1 and selectRow before calling
 * editRow.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class DetailsBondsAdapter extends BaseAdapter {
	/**
	 * Date passed to Global.getCurrencyVal when a currency is picked in the dialog.
	 */
	public String dateHold = "";
	
	public boolean isFieldDebit = true;
	public boolean isFieldCredit = true;
	public boolean isFieldCurrency = false;
	public boolean isFieldCost = false;
	public boolean isFieldNotes = true;
	
	public boolean isCostAccBoth = false;
	public boolean isFieldVATValue = false;
	public boolean isFieldVATRate = false;
		
	public boolean isEntryEachItem=false;
	
	public boolean isConfidentialityHigh=false;   //high sensitivity
	/**
	 * Account GUID held for VAT entries; the code shown here does not read it.
	 */
	public String defVatAccGUID = "00000000-0000-0000-0000-000000000000";//default vat account
	public boolean isCalVAT=false;//calculate the VAT automatically
	
	public double currencyValMain = 1;//the main currency value
	public String currencyGUIDMain = "00000000-0000-0000-0000-000000000000";//the main currency
	
	/**
	 * Returns currencyValMain when the row's currency GUID equals the fixed GUID below; any other
	 * row returns its own stored currencyTie.
	 */
	public double currencyTie(int row) {
		if (rows[row].currencyGUID.equals("00000000-0000-0000-0000-000000000000")) {
			return currencyValMain;
		} else
			return rows[row].currencyTie;
	}

	private ArbDbDialog dialogDetails;
	private CurrencySpinner spinnerCurrency;
	private ArbDBEditText editDebit, editCredit, editVatValue, editVatRate, editNotes;
	private ArbDBEditTotal  editTie;
	private AccountsEdit editAccounts;
	private CostEdit editCost;
		
	public DetailsBondsAdapter() {
		super();
	}

	public int rowCount = 0;// row number
	public int sqlCount = 0;// row number in the original query
	public ArbDbClass.TAdapterBonds[] rows;
	/**
	 * Static, so this array and indexDeleteDetails are shared by every adapter instance.
	 */
	public static String[] deleteDetailsRow = new String[100];
	public int rowColor1 = Color.WHITE, rowColor2 = Color.WHITE;// repetition of
																// colors
	public int selectRow = -1, selectColor = Color.WHITE;// selected row
	public static int indexDeleteDetails = -1;// index of the details to be deleted
	public ArbDbStyleActivity act1;
	public ListView list;

	public void refresh() {
		notifyDataSetChanged();
	}

	// displays dialog to edit a row 
	public void editRow() {
		try {
			// Returns early while a dialog is already showing, so a second tap cannot stack
			// another dialog over the first.
			if (dialogDetails != null && dialogDetails.isShowing()) {
				return;
			}
			dialogDetails = new ArbDbDialog(act1, R.layout.edit_details_bound, R.string.details);
			dialogDetails.gravityTextView(R.id.layoutTexts);

			// hide fields if it was not used
			if (!isFieldDebit)
				dialogDetails.findViewById(R.id.layoutDebit).setVisibility(View.GONE);
			if (!isFieldCredit)
				dialogDetails.findViewById(R.id.layoutCredit).setVisibility(View.GONE);
			// When isCalVAT is set, the VAT inputs are hidden even if their field flags are on.
			if (!isFieldVATValue || isCalVAT)
				dialogDetails.findViewById(R.id.layoutVatValue).setVisibility(View.GONE);
			if (!isFieldVATRate || isCalVAT)
				dialogDetails.findViewById(R.id.layoutVatRate).setVisibility(View.GONE);
			if (!isFieldCurrency)
				dialogDetails.findViewById(R.id.layoutCurrency).setVisibility(View.GONE);
		
			
			editAccounts = (AccountsEdit) dialogDetails.findViewById(R.id.editAccounts);
			// The label view is attached before execute so the account edit can use it.
			editAccounts.textViewID = (TextView) dialogDetails.findViewById(R.id.textAccounts);
			editAccounts.execute(act1);
			editAccounts.setGUID(rows[selectRow].accGUID);

            editDebit = (ArbDBEditText) dialogDetails.findViewById(R.id.editDebit);
			editDebit.setText(ArbDbFormat.priceNone(rows[selectRow].debit));
			editCredit = (ArbDBEditText) dialogDetails.findViewById(R.id.editCredit);
			editCredit.setText(ArbDbFormat.priceNone(rows[selectRow].credit));
			editVatValue = (ArbDBEditText) dialogDetails.findViewById(R.id.editVatValue);
            editVatValue.setText(ArbDbFormat.priceNone(rows[selectRow].vatValue));
            editVatRate = (ArbDBEditText) dialogDetails.findViewById(R.id.editVatRate);
            editVatRate.setText(ArbDbFormat.priceNone(rows[selectRow].vatRate));
            editNotes = (ArbDBEditText) dialogDetails.findViewById(R.id.editNotes);
            editNotes.setText(rows[selectRow].notes);

            editCost = (CostEdit) dialogDetails.findViewById(R.id.editCost);
            editCost.execute(act1);
			editCost.whereField = "(IsView=1)";
			editCost.setGUID(rows[selectRow].costGUID);
		
			spinnerCurrency = (CurrencySpinner) dialogDetails.findViewById(R.id.spinnerCurrency);
		    spinnerCurrency.execute(act1);
			spinnerCurrency.setGUID(rows[selectRow].currencyGUID);
		
			editTie = (ArbDBEditTotal) dialogDetails.findViewById(R.id.editTie); 
			// The row's stored tie is loaded as it is; changeCurrency may replace it when the
			// spinner reports a selection.
			editTie.setText(ArbDbFormat.priceNone(rows[selectRow].currencyTie));	
		      		    
			// entering a debit clears the credit
			editDebit.addTextChangedListener(new TextWatcher() {   
			       @Override     
			       public void afterTextChanged(Editable arg0) {   
			    	   // isEditDetails is false while the other field is cleared, so that field's
			    	   // own watcher does not clear this one in turn. For example, typing 50 in
			    	   // debit clears credit, and credit's watcher then skips.
			    	   if (isEditDetails){
					           isEditDetails =false;
					           editCredit.setText("");	
					           isEditDetails =true;
			    	   }
			       }    
			       @Override     
			       public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			        
			       @Override     
			       public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}   		           
			   });
						
			// entering a credit clears the debit
			editCredit.addTextChangedListener(new TextWatcher() {   
			       @Override     
			       public void afterTextChanged(Editable arg0) {   
			    	   if (isEditDetails){
					          isEditDetails =false;
					          editDebit.setText("");	
					          isEditDetails =true;
			    	   }
			       }    
			       @Override     
			       public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			        
			       @Override     
			       public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}   		           
			   });
			
			// The spinner position is forwarded to changeCurrency, which decides whether the rate
			// field is locked or refilled.
			spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					changeCurrency(arg2);
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}		    		   
		    });
			
			// hide the cost if you do not use
			if (!isFieldCost) {
				dialogDetails.findViewById(R.id.layoutCost).setVisibility(View.GONE);
			}
												
			
			Button buttonOk = (Button) dialogDetails.findViewById(R.id.buttonOK);
			// The tag tells row_clicker which button was pressed: 1 saves and 0 only dismisses.
			buttonOk.setTag(1);
			buttonOk.setOnClickListener(new row_clicker());
			Button buttonCancel = (Button) dialogDetails.findViewById(R.id.buttonCancel);
			buttonCancel.setTag(0);
			buttonCancel.setOnClickListener(new row_clicker());
			
			dialogDetails.setCanceledOnTouchOutside(true);
			dialogDetails.show();
			
			// Turned on only once the dialog is built, so the debit/credit exclusion applies to
			// user edits.
			isEditDetails = true;
		} catch (Exception e) {
		    Global.addError("Acc702",e);
		}
	}
	private boolean isEditDetails=false;

	/**
	 * Shared by both buttons; on OK it writes every dialog value into rows[selectRow].
	 */
	private class row_clicker implements View.OnClickListener {
		public void onClick(View arg0) {
			try {
				int r = (Integer) arg0.getTag();
				
				if (r == 1) {
                    String guid=editAccounts.getGUID();
                    // An account GUID equal to the fixed GUID shows a message and returns, leaving
                    // the dialog open with nothing saved.
                    if (guid.equals("00000000-0000-0000-0000-000000000000")){
						Global.showMes(R.string.meg_check_account);
						return;
					}                 
					rows[selectRow].accGUID = guid;
					rows[selectRow].accName = editAccounts.getStr();
					
					rows[selectRow].debit = editDebit.getDouble();
					rows[selectRow].credit = editCredit.getDouble();
					rows[selectRow].vatValue = editVatValue.getDouble();
					rows[selectRow].vatRate = editVatRate.getDouble();
					rows[selectRow].notes = editNotes.getStr();					
			
					rows[selectRow].currencyCode = spinnerCurrency.getName();
					rows[selectRow].currencyGUID = spinnerCurrency.getGUID();	
					rows[selectRow].currencyTie = editTie.getDouble();

					rows[selectRow].costName = editCost.getName();
					rows[selectRow].costGUID = editCost.getGUID();
					// The row is flagged as changed before totals are recomputed and the list
					// refreshed, and the dialog is dismissed last.
					rows[selectRow].isChange = true;
					reloadTotal();
					refresh();
					dialogDetails.dismiss();
				} else {
					dialogDetails.dismiss();
				}
				
			} catch (Exception e) {
			    Global.addError("Acc766",e);
			}
		}
    
	}

	/**
	 * Last non-default spinner position whose rate was loaded; -1 means none since the default was
	 * chosen.
	 */
	private int indexChangeCurrency=-1;
	/**
	 * Choosing the default currency locks the tie at 1. Choosing the same non-default position
	 * again leaves the typed tie alone. Any other position loads that currency's value for
	 * dateHold; for example, moving from position 2 to 3 fetches the rate for 3.
	 */
	private void changeCurrency(int position) {
		try {
			if (spinnerCurrency.defaultIndex == position) {
				editTie.setEnabled(false);
				editTie.setText("1");
				// Reset so that returning later to any other currency fetches its rate again.
				indexChangeCurrency = -1;
				return;
			}	
			editTie.setEnabled(true);
			if (indexChangeCurrency==position){
				return;
			}
			indexChangeCurrency = position;
			editTie.setText(ArbDbFormat.price(Global.getCurrencyVal(spinnerCurrency.getGUID(), dateHold)));
		} catch (Exception e) {
			Global.addError("Acc520",e);
		}
	}	
	
	public void reloadTotal() {
		
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
		
}
