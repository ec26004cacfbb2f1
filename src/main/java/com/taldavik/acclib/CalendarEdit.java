/*
 * Three constructors match the ones Android uses to create the view in code and to inflate it from
 * XML, with and without a default style, and each passes its arguments straight to the parent.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.dalvevex.arbdatabase.ArbDbCalendarEdit;

/**
 * Date field of the app's layouts; all of its behaviour comes from ArbDbCalendarEdit.
 */
public class CalendarEdit extends ArbDbCalendarEdit
{

	public CalendarEdit(Context context)
	{
		super(context);
	}

	public CalendarEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public CalendarEdit(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
