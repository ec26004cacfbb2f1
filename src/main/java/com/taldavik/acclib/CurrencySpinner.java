/*
 * Spinner of visible currencies from the Currency table, ordered by Number. Each entry carries its
 * GUID, display name and formatted rate. execute can leave the default currency out of the query
 * and can prepend an empty entry. It records the default's position in defaultIndex and the empty
 * entry in isNullIndex, and setDefault reads both to choose the selection.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class CurrencySpinner extends ArbDbSpinner{

	/**
	 * Position of the row whose IsDef is true, counted after any prepended empty entry. It keeps
	 * its earlier value (0 at first) when no row is the default.
	 */
	public int defaultIndex = 0;	
	public boolean isNullIndex = false;
	
	public CurrencySpinner(Context context) {
		super(context);
	}

	public CurrencySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public void execute(ArbDbStyleActivity thisWindow){
		execute(thisWindow, false, false);
	}
	
	/**
	 * isFirstDef adds IsDef = 0 to the filter, which leaves the default currency out. isNullFirst
	 * reserves slot 0 for an empty entry.
	 */
	public void execute(ArbDbStyleActivity thisWindow, boolean isFirstDef, boolean isNullFirst){		
		try {						
			String SQL = " select GUID, " + Global.getFieldName() + " as Name, "+
					"CurrencyVal, IsDef from Currency ";
			SQL += " where IsView = 1 ";
			
			if (isFirstDef){
				SQL += " and IsDef = 0 ";
			}
			
			SQL += " order by " + "Number ";
						
			ArbDbCursor csrCurrency = null;
			try{
				csrCurrency = Global.conSync().rawQuery(SQL);
				
				int count = csrCurrency.getCountRow(); 
				
				// i starts at -1, so the first pre-increment writes slot 0. If the empty entry
				// takes slot 0, rows start at 1. Example: 3 rows with isNullFirst give arrays of
				// 4, with rows in slots 1 to 3.
				int i = -1;
				if (isNullFirst){
					count++;
				}
				String[] guids = new String[count];
				String[] names = new String[count];
				String[] currencyVals = new String[count]; 
				
				if (isNullFirst){
					i = 0;										
					guids[i] = "00000000-0000-0000-0000-000000000000";
					names[i] = "";		
					currencyVals[i] = "0";
					
					isNullIndex = true;
				}
				
				csrCurrency.moveToFirst();
				while (!csrCurrency.isAfterLast()){
					i++;
					
					guids[i] = csrCurrency.getGuid("GUID");				
					names[i] = csrCurrency.getStr("Name");
					currencyVals[i] = ArbDbFormat.price(csrCurrency.getDouble("CurrencyVal"));	
					
					if (csrCurrency.getBool("IsDef")){
						defaultIndex = i;
					}	
					
					csrCurrency.moveToNext();
				}
						
				execute(thisWindow, guids, names, currencyVals);			
			}finally{
	  			// The cursor is closed in finally even when reading or filling fails; the outer
	  			// catch then logs the error.
	  			if(csrCurrency != null) csrCurrency.close();
	  		}
		} catch (Exception e) {
			Global.addError("Acc229", e);
		}		
	}
	
	public void setDefault(){
		try {	
			// When an empty first entry exists it is selected; otherwise the recorded default row
			// is selected.
			if (isNullIndex){
				setSelection(0);
			}else{
				setSelection(defaultIndex);	      		      
			}
		} catch (Exception e) {
			Global.addError("Acc229", e);
		}		
	}
	
}
