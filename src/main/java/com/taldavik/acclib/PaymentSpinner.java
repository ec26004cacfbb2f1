/*
 * Fills a database-style spinner with payment entries taken from one of two constant arrays and
 * recorded through the base execute. isNone picks itemsPaymentNone over itemsPayment, and isAll
 * decides whether the array's last entry is kept. Any exception is logged under Acc229.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class PaymentSpinner extends ArbDbSpinner{
	public PaymentSpinner(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public PaymentSpinner(Context context){
		super(context);
	}
	
	public void execute(ArbDbStyleActivity activityStyle, boolean isNone, boolean isAll){
		try{
		isMesEnableEvent = true;
		
		int[] list;

		// When isAll is false the last entry is dropped: from a 4-entry array the list keeps items
		// at indexes 0 to 2; copying always starts at index 0, so leading entries keep their
		// order.
		if(isNone){
			int lengthItems = Const.itemsPaymentNone.length;
			if(!isAll)
				lengthItems--;
			list = new int[lengthItems];
			for(int i = 0; i < list.length; i++)
				list[i] = Const.itemsPaymentNone[i];
		}
		else{
			int lengthItems = Const.itemsPayment.length;
			if(!isAll)
				lengthItems--;
			list = new int[lengthItems];
			for(int i = 0; i < list.length; i++)
				list[i] = Const.itemsPayment[i];
		}
		
		super.execute(activityStyle, null, list);
		}
		catch(Exception e){
			Global.addError("Acc229", e);
		}
	}
}
