/*
 * Search field over visible AssemblePatterns rows, ordered by Ord, with codes shown per
 * Setting.isShowCode. It loads through Global.con(), not the sync connection that AccountsEdit,
 * AddyEdit and BranchsEdit use.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Global;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class AssemblePatternsEdit extends ArbDbSearchEdit
{

	public AssemblePatternsEdit(Context context)
	{
		super(context);
	}

	public AssemblePatternsEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AssemblePatternsEdit(Context context, AttributeSet attrs)
	{
		super(context , attrs);
	}

	public void execute(ArbDbStyleActivity act) 
	{
		tableName = "AssemblePatterns";
		nameField = Global.getFieldName();
		latinNameField = Global.getFieldLatinName();
		orderField = "Ord";
		isShowCode = Setting.isShowCode;
		whereField = "(IsView = 1)";
		execute(act, Global.con(), 0);
	}

}
