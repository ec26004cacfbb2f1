/*
 * Search edit box for picking a job from the Jobs table. execute fills the inherited query fields
 * with the caller's filter, or an empty filter from the one-argument form. It passes them to the
 * base execute on Global.con() rather than on the sync connection. openCard gates the jobs card.
 */
package com.taldavik.acclib;

import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardJobs;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;

public class JobsEdit extends ArbDbSearchEdit{

	public JobsEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}

	public JobsEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JobsEdit(Context context) {
		super(context);
	}
	
	public void execute(ArbDbStyleActivity thisWindow, String whereField){	
			tableName = "Jobs";	  	
			nameField = Global.getFieldName();
			latinNameField = Global.getFieldLatinName();
			isShowCode = Setting.isShowCode;    		
			// The filter is taken unchanged from the caller; no IsView condition is added here.
			this.whereField = whereField;		  			  			
			
			execute(thisWindow, Global.con(), 0);
	}
  	
  	public void execute(ArbDbStyleActivity thisWindow){	  	  		  	
  		execute(thisWindow, "");
  	}
  	
	@Override
	public Class<?> openCard() {
		// Returns null in sync mode, in Distribution mode, or without the card_jobs view right,
		// checked in that order.
		if (Global.isAppSync()){
			return null;
		}else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution){
  			return null;		
  		}else if (!ArbDbUser.isView("card_jobs")){
  			return null;
  		}else{	  			
	  		return CardJobs.class;	  		
  		}		
	}

	@Override
	public String getCardText() {		
		return Global.getLang(R.string.jobs_card);
	}
}
