/*
 * Box adapter for POS material lists. getConnection always returns the sync connection, execute
 * sets the material icon after the base setup, and isLoadImage always returns true.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PosMaterialsAdapter extends ArbDbBoxAdapter{
	
	@Override
	public ArbDbSQL getConnection(){
		// Ignores any connection held by the base adapter and hands back the global sync
		// connection on every call.
		return Global.conSync();
	}
	
	@Override
	public void execute(ArbDbStyleActivity activityStyle, Dialog dialogStyle, ArbDbSQL con, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isImage){
		super.execute(activityStyle, dialogStyle, con, sql, isShowCode, field, nameField, rowID, isImage);
		imageID = R.drawable.material;
	}
	
	@Override
	public boolean isLoadImage(){
		return true;
	}
}
