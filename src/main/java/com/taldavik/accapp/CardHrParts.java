/*
 * Plain card for the HrParts table with image, colour and order options switched off before the
 * base loadCreate; it sets only its title, table and permission key and leaves the rest to
 * ArbDbCardGeneral.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardGeneral;

public class CardHrParts  extends ArbDbCardGeneral   {
	
	@Override
	public void loadCreate() {
		isImageCard = false;
		isColorCard = false;
		isOrderCard = false;		
		super.loadCreate();
	}
	//-----------------------------------------------------------

	public void startSetting () 
	{

		try
		{
			((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.employees_departments));
			tableName="HrParts" ;

			openPower("card_parts_hr" , false , false);
			
		}
		catch  (Exception e) {
			Global.addError("Acc011", e) ;
		}
		
		super.startSetting();
		
	}


}
