/*
 * Turns a search field into a lookup over the Parts table, using the language-dependent name and
 * Latin name columns from Global, the code display setting and a filter on visible rows. execute
 * sets these fields and then runs the base search on the sync connection. openCard and getCardText
 * offer the parts card, and getBoxAdapter builds a PartsAdapter for the result list.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardParts;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PartsEdit extends ArbDbSearchEdit{

	public PartsEdit(Context context){
		super(context);
	}
	public PartsEdit(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	public PartsEdit(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void execute(ArbDbStyleActivity activityStyle){
		tableName = "Parts";
		nameField = Global.getFieldName();
		latinNameField = Global.getFieldLatinName();
		isShowCode = Setting.isShowCode;
		whereField = "(IsView=1)";
		// All search fields must be assigned before this call, because the base execute runs the
		// search with them.
		execute(activityStyle, Global.conSync(), 0);
	}
	
	@Override
	public Class<?> openCard(){
		// No card opens in sync mode or in distribution mode; in other modes the user also needs
		// view rights on card_parts.
		if(Global.isAppSync() || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
			return null;
		
		if(!ArbDbUser.isView("card_parts"))
			return null;
		return CardParts.class;
	}
	
	@Override
	public String getCardText(){
		return Global.getLang(R.string.card_parts);
	}
	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialogStyle, ArbDbSQL con, String sql){
		PartsAdapter adapter = new PartsAdapter();
		// A new adapter is built on each call, with -1 as the row ID and images following the card
		// image setting.
		adapter.execute(null, dialogStyle, con, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
		return adapter;
	}
}
