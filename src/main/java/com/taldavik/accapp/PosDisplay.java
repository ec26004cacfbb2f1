/*
 * Activity that shows an AppPosScreen with the price column picked by Setting.indexPriceScreen,
 * and finishes that screen when destroyed.
 */
package com.taldavik.accapp;

import android.os.Bundle;

public class PosDisplay extends PosBase{

	private AppPosScreen posScreen;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try
		{
        	setContentView(R.layout.pos_display);
			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main);
			posScreen = new AppPosScreen(this, null, Global.getPriceField(Setting.indexPriceScreen));
			// Records this activity as run index 0 in the settings.
			Setting.setIndexRunActivity(0);
		}
		catch(Exception e) { Global.addError("Acc690",e); }
    }
	
	@Override
	public void onDestroy()
	{
		try
		{
			// posScreen.finish runs before super.onDestroy.
			posScreen.finish();
			super.onDestroy();
		}
		catch(Exception e) { Global.addError("Acc691",e); }
	}
}
