/*
 * Search edit box for choosing an item group from the Groups table, ordered by Ord. execute fills
 * the inherited query fields and can limit rows to POS-visible groups. It adds a restriction for
 * limited users, then passes the fields to the base execute on the sync connection. getReportGUID
 * substitutes the user's own group when a restricted user left the box at the all-zero GUID.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardGroups;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.taldavik.accapp.User;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class GroupsEdit extends ArbDbSearchEdit{

	public GroupsEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}

	public GroupsEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GroupsEdit(Context context) {
		super(context);
	}
	
  	public void execute(ArbDbStyleActivity thisWindow){
  		execute(thisWindow, false);
  	}
  	
  	public void execute(ArbDbStyleActivity thisWindow, boolean isPOSOnly){		  			
  			tableName = "Groups";	  	
  			nameField = Global.getFieldName();  		
  			isShowCode = Setting.isShowCode;    		
  			
  			orderField = "Ord";
  			
  			whereField = "(IsView=1)";
  			
  			// POS mode replaces the whole filter instead of appending to it, so it repeats the
  			// IsView condition.
  			if (isPOSOnly){
  				whereField = "(IsView = 1) and (IsViewPos = 1) ";
  			}		    			  			  			  			  	  	
  	  	  	  	  	  	  	  	  			  			  	  		    	 
  	  	// For a non-admin user limited to their own accounts, only groups whose GUID is in the
  	  	// list from Global.getParentGroup for the user's group are shown. This is skipped when
  	  	// that group GUID equals the all-zero GUID.
  	  	if (User.customize.isShowAccountOnly && !User.isAdmin){
  	  		if (!ArbDbUser.customize.groupGUID.equals("00000000-0000-0000-0000-000000000000")){	 		  	 			
  	  					 
  	  			whereField += " and ";
  	  			
  	  			whereField += " (GUID in (" + 
	  	  				Global.getParentGroup(ArbDbUser.customize.groupGUID) + ") )";
  	  			
  	  			setColorUsers();	  	 			
  	  		}
  		}
  	  	  	  	  	  	  	   	  			  	  			
  			
  			execute(thisWindow, Global.conSync(), 0); 		
  	}
	
	@Override
	public Class<?> openCard() {
		// Returns null in sync mode, in Distribution mode, or without the card_groups view right,
		// checked in that order.
		if (Global.isAppSync()){
			return null;
		}else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution){
			return null;    			  	
  		}else if (!ArbDbUser.isView("card_groups")){
  			return null;
  		}else{	  			
	  		return CardGroups.class;	  		
  		}
	}

	@Override
	public String getCardText() {		
		return Global.getLang(R.string.card_groups);
	}

	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog,
			ArbDbSQL SQL, String where) {		
		GroupsAdapter AD = new GroupsAdapter();		
		AD.execute(null, dialog, SQL, where, isShowCode, "", nameField, -1, 
				Setting.isShowImageCard); 			 
		
		return AD;
	}
	
	public String getReportGUID(){
		String GUID = getGUID();
	  	
	  	// When a restricted non-admin's box holds the all-zero GUID, the user's group GUID is
	  	// written back into the box and returned.
	  	if (ArbDbUser.customize.isShowAccountOnly && !ArbDbUser.isAdmin && 
	  			(GUID.equals("00000000-0000-0000-0000-000000000000"))){			  
	  		
	  		if (!User.customize.groupGUID.equals("00000000-0000-0000-0000-000000000000")){
		  		setGUID(ArbDbUser.customize.groupGUID);
		  		GUID = ArbDbUser.customize.groupGUID;
	  		}
	  	}
	  	
		return GUID;
	}	
	
}
