/*
 * Box adapter for account rows: it performs the base setup unchanged and then sets imageID to the
 * accounts drawable, after the super call, so that value stands once execute returns.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class AccountsAdapter extends ArbDbBoxAdapter {

	@Override
	public void execute(ArbDbStyleActivity activity,Dialog dialog,ArbDbSQL con,String sql,boolean isShowCode, String field, String nameField,
								int rowID,boolean isShowImage)
	{
		super.execute(activity,dialog,con,sql,isShowCode,field,nameField,rowID,isShowImage);
		imageID = R.drawable.accounts;
	}

}
