/*
 * Spinner that fills itself from the fixed payment list Const.itemsPayment through the inherited
 * ArbDbSpinner.execute, rather than from a query.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class GeneralSpinner extends ArbDbSpinner {

	public GeneralSpinner(Context context) {
		super(context);
	}

	public GeneralSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void execute(ArbDbStyleActivity thisWindow){							
		try {						
					
			execute(thisWindow, null, Const.itemsPayment);			
			
		} catch (Exception e) {
			// A failure while filling is logged through Global.addError and not rethrown.
			Global.addError("Acc229", e);
		}		
	}
	
}
