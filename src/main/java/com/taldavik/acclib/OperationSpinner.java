/*
 * Fills a database-style spinner with the fixed operation entries from Const.itemsOperation when
 * execute is called, passing no dialog. Any exception raised while filling is recorded under error
 * code Acc229 and is not passed on to the caller.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class OperationSpinner extends ArbDbSpinner{
	public OperationSpinner(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public OperationSpinner(Context context){
		super(context);
	}

	public void execute(ArbDbStyleActivity activityStyle){
		try{
			super.execute(activityStyle, null, Const.itemsOperation);
		}
		catch(Exception e){
			// Failures are logged rather than rethrown, so a screen that calls execute keeps
			// running.
			Global.addError("Acc229", e);
		}
	}
}
