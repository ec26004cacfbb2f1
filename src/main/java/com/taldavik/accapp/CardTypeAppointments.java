/*
 * Sets the TypeApp card's title, table, card_type_appointments power key and colour and order
 * flags, then runs the base setup.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardGeneral;

public class CardTypeAppointments  extends ArbDbCardGeneral {
	
	@Override
	public void startSetting() {
		try{
			
			((TextView)findViewById(R.id.textTitle)).setText(getLang(R.string.types_appointments));
			
			tableName="TypeApp";	
			openPower("card_type_appointments",false,false);
			isColorCard=true;
			isOrderCard=true;
		
		}
		catch(Exception ex){
			Global.addError("Acc188", ex);
		}
		super.startSetting();
	}
	
	

}
