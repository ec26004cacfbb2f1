/*
 * Search field over visible Branchs rows on the sync connection, with codes always hidden.
 * openCard returns CardBranchs only outside sync apps and distribution mode, for users with the
 * card_branchs right, and when the build is not a demo. The selection box uses a UsersAdapter.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardBranchs;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class BranchsEdit extends ArbDbSearchEdit
{

	public BranchsEdit(Context context)
	{
		super(context);
	}

	public BranchsEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BranchsEdit(Context context, AttributeSet attrs)
	{
		super(context , attrs);
	}

	public void execute(ArbDbStyleActivity act) 
	{
		tableName = "Branchs";
		nameField = Global.getFieldName();
		latinNameField = Global.getFieldLatinName();
		
		// Code display is switched off outright here, unlike the other edits, which follow
		// Setting.isShowCode.
		codeField = "";
		isShowCode = false;		
		whereField = "(IsView=1)";

		execute(act, Global.conSync(), 0);
	}

	@Override
	public Class<?> openCard()
	{
		if (ArbDbGlobal.isAppSync())
			return null;
		else if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
			return null;
		else
		{			
			if(!ArbDbUser.isView("card_branchs"))
				return null;

			// Demo builds get no branch card, even for users who hold the view right.
			if(ArbDbSecurity.isDemo())
				return null;
			
			return CardBranchs.class;
		}
	}
	
	@Override
	public String getCardText()
	{
		return Global.getLang(R.string.card_branchs);
	}

	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL con, String tableName)
	{
	UsersAdapter usersAdapter=new UsersAdapter();
	usersAdapter.execute(null, dialog,con,tableName,isShowCode,"", nameField, -1, Setting.isShowImageCard);
	return usersAdapter;
	}
}
