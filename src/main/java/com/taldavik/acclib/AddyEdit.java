/*
 * Search field over the visible rows of the Addy table, loaded on the sync connection. openCard
 * allows the CardAddy screen only outside sync apps and distribution mode and with the
 * card_address view right. The card caption uses the regions string, and the selection box uses a
 * PricesAdapter with an empty field argument.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardAddy;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class AddyEdit extends ArbDbSearchEdit
{

	public AddyEdit(Context context)
	{
		super(context);
	}

	public AddyEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AddyEdit(Context context, AttributeSet attrs)
	{
		super(context , attrs);
	}
	
	public void execute(ArbDbStyleActivity act) 
	{
		tableName = "Addy";
		nameField = Global.getFieldName();
		isShowCode = Setting.isShowCode;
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
			// The right checked is card_address, while the caption below uses card_regions.
			if(!ArbDbUser.isView("card_address"))
				return null;

			return CardAddy.class;
		}
	}
	
	@Override
	public String getCardText()
	{
		return Global.getLang(R.string.card_regions);
	}

	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL con, String tableName)
	{
		PricesAdapter venAdapter=new PricesAdapter();
		venAdapter.execute(null, dialog,con,tableName,isShowCode,"", nameField, -1, Setting.isShowImageCard);
		return venAdapter;
	}
}
