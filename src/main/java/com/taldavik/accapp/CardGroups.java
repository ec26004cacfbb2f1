/*
 * Edit card for the Groups table. startSetting binds a parent-group picker and three check boxes,
 * hides the options that the current POS settings leave unused, and lists the tables checked on
 * delete. The four widgets map to the columns declared in setStartFields and are read and bound in
 * that same order. A save is refused when the parent picker holds the group's own GUID, and a
 * button copies the card's colour to every material of this group.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.GroupsEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardGroups  extends ArbDbCardGeneral   {
	
	public GroupsEdit editParent;
	private CheckBox checkIsWeb;
	private CheckBox checkIsViewPos;
	private CheckBox checkIsViewWaiters;
	
	//-----------------------------------------------------------
	
	public void loadCreate() {
		setContentView(R.layout.card_groups);
		startSetting();
	}
	
	//------------------------------------------------------------
	
	public void startSetting () 
	{
		try
		{
			((TextView)findViewById(R.id.textTitle)).setText(Global.getLang(R.string.card_groups));
			
			tableName="Groups" ;
			
			openPower("card_groups" , false , false);
			
			isImageCard = true;
			isColorCard = true;
			isOrderCard = true;
			
			// tables checked on delete
			deleteTable = new ArbDbSearchActivity.DeleteTables[2];
			// The array was sized for exactly these two entries; the second checks Groups rows
			// through their ParentGUID column.
			addDeleteTable(0, "Materials");
			addDeleteTable(1, "Groups" , "ParentGUID" );

			editParent = (GroupsEdit) findViewById(R.id.editParent);
			editParent.execute(this);

			checkIsWeb = (CheckBox) findViewById(R.id.checkIsWeb);
			checkIsViewPos = (CheckBox) findViewById(R.id.checkIsViewPos);
			checkIsViewWaiters = (CheckBox) findViewById(R.id.checkIsViewWaiters);
			
			findViewById(R.id.layoutChangeColor).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.buttontChangeColor)).setOnClickListener(new change_clicker());
		
			findViewById(R.id.layoutIsWeb).setVisibility(View.GONE);//not use
			
			// The waiters option stays visible only when both Global.isShowPos() and
			// Setting.isPosRestaurant() are true; the POS option needs only the first.
			if (!Global.isShowPos())
			{
				findViewById(R.id.layoutIsViewPos).setVisibility(View.GONE);
				findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);
			}			
			
			if (!Setting.isPosRestaurant() )
			{
				findViewById(R.id.layoutIsViewWaiters).setVisibility(View.GONE);
			}
			
						
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
			{
				// Only the picker's layout is hidden; its value is still cleared, loaded and bound
				// as usual.
				findViewById(R.id.layoutParent).setVisibility(View.GONE);
			}
			
			
			isEnableRefreshData = true;
			
	    }	  catch  (Exception e) {
				Global.addError("Acc1065", e);
		}	
		
		super.startSetting();
	}

	//------------------------------------------------------------
	
	public void setStartFields() 
	{
		try
		{
			addField("ParentGUID", TTypeField.Guid);
			addField("IsWeb", TTypeField.Boolean);
			addField("IsViewPos", TTypeField.Boolean);
			addField("IsViewWaiters", TTypeField.Boolean);	

		}
		catch  (Exception e) {
			Global.addError("Acc540", e);
		}

	}

	//-------------------------------------------------------------------

	public void clearRow (boolean isCheckDependency)
	{
		// New groups start with an empty parent and all three flags checked.
		super.clearRow(isCheckDependency);	
		
		try	{	
			editParent.clear();
			
			checkIsWeb.setChecked(true);
			checkIsViewPos.setChecked(true);
			checkIsViewWaiters.setChecked(true);
			
		}
		catch  (Exception e) {
			Global.addError("Acc183", e) ; 
		}
	}
	
	//------------------------------------------------------------
	
	public void getRecordFiled(ArbDbCursor cr)
	{
		
		try	
		{
			editParent.setGUID(cr.getGuid("ParentGUID"));
			
			checkIsWeb.setChecked(cr.getBool("IsWeb"));
			checkIsViewPos.setChecked(cr.getBool("IsViewPos"));
			checkIsViewWaiters.setChecked(cr.getBool("IsViewWaiters"));
		}
		catch  (Exception e) {
			Global.addError("Acc1053", e);
		}
	}
	
	//-------------------------------------------------------------------
	
	public int addAndModifiedRowFiled(ArbDbStatement ins,int i) 
	{
		try	{

			// Binding order matches setStartFields: ParentGUID, IsWeb, IsViewPos, IsViewWaiters,
			// so i comes back four higher than it came in.
			ins.bindGuid(++i, editParent.getGUID());
	
			ins.bindBool(++i,checkIsWeb.isChecked());
			ins.bindBool(++i,checkIsViewPos.isChecked());
			ins.bindBool(++i,checkIsViewWaiters.isChecked());
	
		}				
		catch  (Exception e) {
			Global.addError("Acc578", e);
		}

		return i;
	}
	
	//------------------------------------------------------------

	public boolean isCheckBeforeAddModified()
	{
		
		try	{
		
			// When the current GUID is not the all-zero string, choosing this same group as its
			// parent shows meg_check_group and blocks the save; otherwise the base check decides.
			if (!currentGuid.equals("00000000-0000-0000-0000-000000000000"))
			{
				if (editParent.getGUID().equals(currentGuid))
				{
					Global.showMes(R.string.meg_check_group);
					return false;
				}
			}
			
		}	catch  (Exception e) {
			Global.addError("Acc853", e);
		}
		
		return super.isCheckBeforeAddModified();
	}
	
	//------------------------------------------------------------
	
	 private class change_clicker implements View.OnClickListener { 
			@Override 
			public void onClick(View v){ 
				try	{
					// Shows the colour value, then sets Color on every Materials row whose
					// GroupGUID is the current group; this writes straight to the database,
					// separately from saving the card.
					Global.addMes(Integer.toString(colorCard));
					
					String sql = " update Materials set  Color = " + Integer.toString(colorCard) + " where GroupGUID = '" + currentGuid + "' "; 
					Global.con().execute(sql);
				}
				catch  (Exception e) {
					Global.addError("Acc643" , e);
				}
				
			} 
		}; 
		
		//------------------------------------------------------------
		
}
