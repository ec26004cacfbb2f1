/*
 * Box adapter for bill result lists. It runs the base execute with every argument unchanged and
 * only afterwards sets imageID to the bills drawable, so the icon set here is the value left once
 * setup returns.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PosBillsAdapter extends ArbDbBoxAdapter{
	@Override
	public void execute(ArbDbStyleActivity activityStyle, Dialog dialogStyle, ArbDbSQL con, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isImage){
		super.execute(activityStyle, dialogStyle, con, sql, isShowCode, field, nameField, rowID, isImage);
		imageID = R.drawable.bills;
	}
}
