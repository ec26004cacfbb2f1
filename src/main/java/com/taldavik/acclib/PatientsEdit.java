/*
 * Turns a search field into a lookup over the Patients table. It matches on the fixed Name column
 * with no Latin name column, follows the code display setting and shows only rows with IsView=1.
 * The two-argument execute sets these fields and then runs the base search on the sync connection,
 * and the one-argument form delegates to it. openCard allows the patients card outside sync and
 * distribution modes for users with view rights, and result lists use PatientsAdapter.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardPatients;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PatientsEdit extends ArbDbSearchEdit{
	public PatientsEdit(Context context){
		super(context);
	}
	public PatientsEdit(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	public PatientsEdit(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void execute(ArbDbStyleActivity activityStyle, String where){
		tableName = "Patients";
		// Unlike the materials and parts fields, the name column here is fixed and does not depend
		// on the interface language.
		nameField = "Name";
		latinNameField = "";
		isShowCode = Setting.isShowCode;
		whereField = where;
		whereField = "(IsView=1)";
		execute(activityStyle, Global.conSync(), 0);
	}

	/**
	 * Shortcut that passes an empty where string to the two-argument execute.
	 */
	public void execute(ArbDbStyleActivity activityStyle){
		execute(activityStyle, "");
	}
	
	@Override
	public Class<?> openCard(){
		// No card opens in sync mode or in distribution mode; in other modes the user also needs
		// view rights on card_patients.
		if(Global.isAppSync() || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
			return null;
		
		if(!ArbDbUser.isView("card_patients"))
			return null;
		return CardPatients.class;
	}
	
	@Override
	public String getCardText(){
		return Global.getLang(R.string.card_patients);
	}
	
	
	
	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialogStyle, ArbDbSQL con, String sql){
		PatientsAdapter adapter = new PatientsAdapter();
		// A new adapter is built on each call, with -1 as the row ID and images following the card
		// image setting.
		adapter.execute(null, dialogStyle, con, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
		return adapter;
	}
}
