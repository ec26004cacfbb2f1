/*
 * Search field over visible BillsPatterns rows, ordered by Ord and loaded through Global.con().
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Global;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class BillsPatternsEdit extends ArbDbSearchEdit
{
	public BillsPatternsEdit(Context context)
	{
		super(context);
	}

	public BillsPatternsEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public BillsPatternsEdit(Context context, AttributeSet attrs)
	{
		super(context , attrs);
	}

	public void execute(ArbDbStyleActivity act) 
	{
		tableName = "BillsPatterns";
		nameField = Global.getFieldName();
		latinNameField = Global.getFieldLatinName();
		orderField = "Ord";
		isShowCode = Setting.isShowCode;
		// Type 0 patterns never appear in this picker; the filter is fixed, and callers cannot
		// widen it.
		whereField = "(IsView = 1) and (Type <> 0)";
		execute(act, Global.con(), 0);
	}
}
