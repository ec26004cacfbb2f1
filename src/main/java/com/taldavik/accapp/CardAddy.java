/*
 * Drives the region card over the Addy table, adding a parent region and a default branch to the
 * base card's fields. On load, values go from the cursor into the two pickers. On save, they go
 * back into the statement in the same order as setStartFields. A record cannot be saved with
 * itself as its parent.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.taldavik.acclib.AddyEdit;
import com.taldavik.acclib.BranchsEdit;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardAddy extends ArbDbCardGeneral
{
	private AddyEdit editParent;
	private BranchsEdit editBranchDef;
	
	public void loadCreate()
	{
		setContentView(R.layout.card_addy); 
		startSetting();
	}
	
	public void startSetting()
	{
		try
		{
			TextView text = (TextView)findViewById(R.id.textTitle); 
			text.setText(getLang(R.string.card_regions)); 
			tableName = "Addy";
			openPower("card_address", false, false); 
			isImageCard = false;
			isColorCard = false;
			// Ordering is switched on for this card, while images and colors are off.
			isOrderCard = true;
			editParent = (AddyEdit)findViewById(R.id.editParent); 
			editParent.execute(this);
			editBranchDef = (BranchsEdit)findViewById(R.id.editBranchDef); 
			editBranchDef.textViewID = (TextView)findViewById(R.id.textBranchDef); 
			editBranchDef.execute(this);
			isEnableRefreshData = true;
		}
		catch(Exception e)
		{
			Global.addError("Acc1061", e);
		}
		super.startSetting();
	}
	 
	@Override
	public void setStartFields()
	{
		try
		{
			addField("ParentGUID", TTypeField.Guid);
			addField("BranchGUID", TTypeField.Guid);
		}
		catch(Exception e)
		{
			Global.addError("Acc540", e);
		}
	}
	
	@Override
	public void clearRow(boolean LockSetText)
	{
		super.clearRow(LockSetText);
		try
		{
			// Both pickers are cleared after the base reset, so a new region starts with them
			// empty.
			editParent.clear();
			editBranchDef.clear();
		}
		catch(Exception e)
		{
			Global.addError("Acc183", e);
		}
	}
	
	@Override
	public void getRecordFiled(ArbDbCursor dbCurrsor)
	{
		try
		{
			editParent.setGUID(dbCurrsor.getGuid("ParentGUID")); 
			editBranchDef.setGUID(dbCurrsor.getGuid("BranchGUID"));
		}
		catch(Exception e)
		{
			Global.addError("Acc1041", e);
		}
	} 
	 
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement dbStat, int index)
	{
		try
		{
			// Bound in setStartFields order, ParentGUID then BranchGUID; the returned index is the
			// last position used.
			dbStat.bindGuid(++index, editParent.getGUID()); 
			dbStat.bindGuid(++index, editBranchDef.getGUID()); 
		}
		catch(Exception e)
		{
			Global.addError("Acc578", e);
		}
		return index;
	}
	
	@Override
	public boolean isCheckBeforeAddModified()
	{
		try
		{
			// Applies only when currentGuid is not the all-zero GUID. Picking that same record as
			// its own parent shows a message and returns false. Records that pass, and caught
			// errors, fall through to the base check.
			if(!currentGuid.equals("00000000-0000-0000-0000-000000000000"))
				if(editParent.getGUID().equals(currentGuid))
				{
					Global.showMes(R.string.meg_check_group);
					return false;
				}
		}
		catch(Exception e)
		{
			Global.addError("Acc847", e);
		}
		return super.isCheckBeforeAddModified();
	} 
}
