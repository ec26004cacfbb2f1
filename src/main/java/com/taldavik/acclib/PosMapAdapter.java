/*
 * Box adapter for a POS map list. It always passes Name as the name column, whatever name field
 * the caller gives, and colors each loaded row according to its StateBill value.
 */
package com.taldavik.acclib;

import android.app.Dialog;

import com.taldavik.accapp.Global;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class PosMapAdapter extends ArbDbBoxAdapter{

	@Override
	public void execute(ArbDbStyleActivity activityStyle, Dialog dialogStyle, ArbDbSQL con, String sql, boolean isShowCode, String field, String nameField, int rowID, boolean isImage){
		super.execute(activityStyle, dialogStyle, con, sql, isShowCode, field, "Name", rowID, isImage);
	}
	@Override
	public void loadRow(ArbDbCursor rs, int i){	
		try{
			int stateBill = rs.getInt("StateBill");
			if(stateBill == 2)
				rows[i].color = 0xffacc8e1;
			else if(stateBill == 3)
				rows[i].color= 0xffe77980;
			else
				rows[i].color= 0xffffffff;
		}
		catch(Exception e){
			Global.addError("Acc508", e);
		}
	}
}
