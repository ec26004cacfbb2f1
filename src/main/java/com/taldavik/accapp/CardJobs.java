/*
 * Plain card for the Jobs table with image, colour and order options switched off before the base
 * loadCreate; it sets only its title, table and permission key and leaves the rest to
 * ArbDbCardGeneral.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardGeneral;

public class CardJobs  extends ArbDbCardGeneral   {
	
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
			((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.jobs_card));
			tableName="Jobs" ;
			openPower("card_jobs" , false , false);
			
		}

		catch  (Exception e) {
			Global.addError("Acc011", e) ;
		}
		
		super.startSetting();
		
	}


}
