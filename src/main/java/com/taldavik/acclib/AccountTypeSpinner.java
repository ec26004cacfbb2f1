/*
 * Spinner filled from the fixed list Const.itemsTypeAccount through the base execute with a null
 * second argument; any exception during filling is caught and logged under the code Acc229 rather
 * than thrown.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class AccountTypeSpinner extends ArbDbSpinner
{
public AccountTypeSpinner(Context context)
{
	super(context);
}
public AccountTypeSpinner(Context context, AttributeSet attrs)
{
	super(context,attrs);
}

public void execute(ArbDbStyleActivity act) 
{
	try 
	{
		execute(act,null,Const.itemsTypeAccount);	
	} 
	catch (Exception e) 
	{
		Global.addError("Acc229",e);
	}
}

	
}
