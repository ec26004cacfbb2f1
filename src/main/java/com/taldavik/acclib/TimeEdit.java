/*
 * Three constructors cover creation in code and XML inflation, with and without a default style,
 * and forward their arguments unchanged to the parent.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.dalvevex.arbdatabase.ArbDbTimeEdit;

/**
 * Time field of the app's layouts; all of its behaviour comes from ArbDbTimeEdit.
 */
public class TimeEdit extends ArbDbTimeEdit
{

	public TimeEdit(Context context)
	{
		super(context);
	}

	public TimeEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public TimeEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
