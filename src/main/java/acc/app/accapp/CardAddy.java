/*
 * Edits one row of the Addy table as a group card, where each region can point to a parent region
 * and a default branch. startSetting wires the two pickers and newRecord clears them. loadFields
 * and bindFields move ParentGUID and BranchGUID in the order addFields declares.
 */
package acc.app.accapp;

import acc.app.acclib.AddyEdit;
import acc.app.acclib.BranchsEdit;
import acc.db.arbdatabase.BaseCardActivity;

import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.sql.SQLException;

public class CardAddy extends BaseCardActivity {
	public AddyEdit parentEdit;
	public BranchsEdit branchEdit;

	@Override
	public final void startSetting() {
		// An exception here is logged and leaves setupCompleted unset, but super.startSetting
		// still runs.
		try {
	        ((TextView)findViewById(R.id.textTitle)).setText(getLang(R.string.card_regions));
	        tableName = "Addy";
	        initCard("card_address",false,false);
	        isCodeAuto = false;isNameRequired=false;isGroupCard=true;
	        parentEdit=(AddyEdit)findViewById(R.id.editParent);
	        parentEdit.setup(this);
	        branchEdit = (BranchsEdit) findViewById(R.id.editBranchDef);
			branchEdit.labelView = (TextView) findViewById(R.id.textBranchDef);
			branchEdit.setup(this);
			setupCompleted = true;
	    } catch (Exception e) {ArbGlobal.addError("Acc1061", e);}
	    super.startSetting();
	}

	@Override
	public final void newRecord(boolean processSerial) {
		// processSerial is ignored and the base always gets true.
		super.newRecord(true);
		try
		{
		parentEdit.clear();
        branchEdit.clear();
		} catch (Exception e) {ArbGlobal.addError("Acc183", e); }		
	}

	@Override
	public final void loadFields(ArbDbCursor cr) throws Exception {
		parentEdit.setGUID(cr.getGuid("ParentGUID"));
        branchEdit.setGUID(cr.getGuid("BranchGUID"));
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_addy);
		startSetting();
	}

	@Override
	public final void addFields() {
		addField("ParentGUID");
        addField("BranchGUID");
	}
	
	@Override
	public final int bindFields(ArbDbStatement stm, int fixedParamIndex) throws SQLException {
		fixedParamIndex++;stm.bindGuid(fixedParamIndex,parentEdit.getGUID());
        stm.bindGuid(++fixedParamIndex,branchEdit.getGUID());
		return fixedParamIndex;
	}
	
	@Override
	public final boolean validate()	{
		try{
		// A saved record cannot be its own parent; a new record, whose currentGuid is the zero
		// GUID, skips this check. Any exception is logged and fails validation.
		if(!currentGuid.equals("00000000-0000-0000-0000-000000000000") && parentEdit.getGUID().equals(currentGuid))
		{showMes(R.string.meg_check_group);return false;}
		return super.validate();
		}catch(Exception e){ArbGlobal.addError("Acc847",e);return false;}
	}	
}
