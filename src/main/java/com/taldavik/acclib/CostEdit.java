/*
 * Search edit box for picking a cost center from the Cost table. execute fills the inherited query
 * fields (table, name columns, order, filter) and then hands them to the base execute on the sync
 * connection. getBoxAdapter supplies the picker list adapter, and openCard decides whether a card
 * screen may be opened. getReportGUID falls back to the user's own cost center for restricted
 * users.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardCost;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.taldavik.accapp.User;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class CostEdit extends ArbDbSearchEdit{

	public CostEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}

	public CostEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CostEdit(Context context) {
		super(context);
	}
	
  	public void execute(ArbDbStyleActivity thisWindow){	  		    	   	
  			tableName = "Cost";	  	
  			nameField = Global.getFieldName();  		
  			latinNameField = Global.getFieldLatinName();  		
  			isShowCode = Setting.isShowCode;    		    		  			
  			orderField = "Ord";  			
  			// Only visible rows with Type 0 are listed. The user restriction below is appended to
  			// this string, so it must be assigned first.
  			whereField = "(IsView=1) and (Type = 0)";  			
  			
  			// For a non-admin user limited to their own accounts, the list is narrowed to the
  			// user's cost center and the rows whose ParentGUID points to it. This is skipped when
  			// the customized GUID equals the all-zero GUID.
  			if (User.customize.isShowAccountOnly && !User.isAdmin){  	 		
  	 		if (!ArbDbUser.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")){  	 		  	 			
	  	 		whereField += " and "; 

	  	 		whereField += " (GUID = '" + ArbDbUser.customize.costGUID + "'";  
	  	 		whereField += " or ParentGUID = '" + ArbDbUser.customize.costGUID + "')";
	  	 		
	  	 		setColorUsers();	  	 			  	 			
  	 		}
  	 	}
  	 	 			  			  	
  		// Runs only after all the query fields above are assigned, passing them to the base
  		// execute with the sync connection.
  		execute(thisWindow, Global.conSync(), 0); 		
  	}
	
	@Override
	public Class<?> openCard() {
		// The checks run in order and the first match returns null. No card is offered in sync
		// mode, in Distribution mode, or without the cost_center_card view right.
		if (ArbDbGlobal.isAppSync()){
			return null;
		}else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution){
  			return null;		
  		}else if (!ArbDbUser.isView("cost_center_card")){
  			return null;
  		}else{	  			
	  		return CardCost.class;	  		
  		}
	}

	@Override
	public String getCardText() {		
		return Global.getLang(R.string.card_cost);
	}

	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog,
			ArbDbSQL SQL, String where) {		
		CostAdapter AD = new CostAdapter();		
		AD.execute(null, dialog, SQL, where, isShowCode, "", nameField, -1, 
				Setting.isShowImageCard); 				
		
		return AD;
	}
	
	public String getReportGUID(){
		String GUID = getGUID();
	  	
	  	// When a restricted non-admin left the box at the all-zero GUID, the user's cost GUID is
	  	// written back into the box and returned, so the report receives that cost center instead.
	  	if (ArbDbUser.customize.isShowAccountOnly && !ArbDbUser.isAdmin && 
	  			(GUID.equals("00000000-0000-0000-0000-000000000000"))){			  
	  		
	  		if (!ArbDbUser.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")){
		  		setGUID(ArbDbUser.customize.costGUID);
		  		GUID = ArbDbUser.customize.costGUID;
	  		}
	  	}
	  	
		return GUID;
	}
	
}
