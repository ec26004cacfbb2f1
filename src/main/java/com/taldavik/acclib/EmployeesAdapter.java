/*
 * Box adapter for employee picker lists. It keeps the base ArbDbBoxAdapter setup and then sets the
 * row icon to the employees drawable.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.R;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class EmployeesAdapter extends ArbDbBoxAdapter{
	@Override
	public void execute(ArbDbStyleActivity thisWindow,
			Dialog dialog, ArbDbSQL con, String sql, boolean isShowCode, String field,
			String nameField, int rowID, boolean isShowImage) {
		super.execute(thisWindow, dialog, con, sql, isShowCode, field, nameField, rowID, isShowImage);		        		
		// Assigned only after super.execute has finished, so the employees drawable is what
		// imageID holds afterwards.
		imageID = R.drawable.employees;						
	}		
}
