/*
 * Box adapter for group picker lists. The base setup runs first, then the row icon is set to the
 * group drawable, and isLoadImage reports true.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class GroupsAdapter extends ArbDbBoxAdapter{
	@Override
	public void execute(ArbDbStyleActivity thisWindow,
			Dialog dialog, ArbDbSQL con, String sql, boolean isShowCode, String field,
			String nameField, int rowID, boolean isShowImage) {
		super.execute(thisWindow, dialog, con, sql, isShowCode, field, nameField, rowID, isShowImage);
		        		
		imageID = R.drawable.group;
	}
	
	/**
	 * Returns true on every call, whatever the state of the adapter, so the base adapter is always
	 * told that images should be loaded for groups.
	 */
	@Override
	public boolean isLoadImage(){
		return true;
	}
	
}
