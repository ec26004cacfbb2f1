/*
 * Spinner that fills itself from the fixed company printer list in Const through the inherited
 * ArbDbSpinner.execute, rather than from a database query.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class CompanyPrinterSpinner extends ArbDbSpinner {

	public CompanyPrinterSpinner(Context context) {
		super(context);
	}

	public CompanyPrinterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void execute(ArbDbStyleActivity thisWindow){							
		try {						
					
			execute(thisWindow, null, Const.itemsCompanyPrinter);			
			
		} catch (Exception e) {
			// A failure while filling is logged through Global.addError and not rethrown, so the
			// caller never sees it.
			Global.addError("Acc229", e);
		}		
	}
	
}
