/*
 * Search edit box for choosing an employee from the Employees table, ordered by Ord. execute fills
 * the inherited query fields and passes them to the base execute on the sync connection; the
 * one-argument form supplies an empty filter string. getBoxAdapter supplies the list adapter, and
 * openCard gates the employee card.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardEmployees;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class EmployeesEdit extends ArbDbSearchEdit{

	public EmployeesEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}

	public EmployeesEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EmployeesEdit(Context context) {
		super(context);
	}
	
  	public void execute(ArbDbStyleActivity thisWindow, String whereField){
  			tableName = "Employees";	  	
  			// Uses the fixed Name column instead of Global.getFieldName, and sets no latin name
  			// column.
  			nameField = "Name";		
  			latinNameField = "";
  			isShowCode = Setting.isShowCode;    		
  			this.whereField = whereField;
  			
  			this.whereField = "(IsView=1)";
  			
  			orderField = "Ord";
  			  			
  			execute(thisWindow, Global.conSync(), 0);
  	}
	
  	public void execute(ArbDbStyleActivity thisWindow){		  			
  		execute(thisWindow, "");
  	}
  	  	
	@Override
	public Class<?> openCard() {
		// Returns null in sync mode, in Distribution mode, or without the card_employees view
		// right; the first matching check wins.
		if (Global.isAppSync()){
			return null;
		}else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution){
  			return null;		
  		}else if (!ArbDbUser.isView("card_employees")){
  			return null;
  		}else{	  			
	  		return CardEmployees.class;	  		
  		}
	}

	@Override
	public String getCardText() {		
		return Global.getLang(R.string.card_employees);
	}

	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog,
			ArbDbSQL SQL, String where) {		
		EmployeesAdapter AD = new EmployeesAdapter();		
		AD.execute(null, dialog, SQL, where, isShowCode, "", nameField, -1, 
				Setting.isShowImageCard); 			 
		
		return AD;
	}

	
	
}
