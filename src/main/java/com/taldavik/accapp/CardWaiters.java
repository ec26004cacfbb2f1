/*
 * Edits one row of the Hosts table. startSetting finds the password, phone, user and POS-pattern
 * controls and seven permission checkboxes, then the base card takes over. getRecordFiled loads a
 * row into them, decrypting the stored password. addAndModifiedRowFiled binds them back in
 * setStartFields order, encrypting the password first. isCheckBeforeAddModified requires a user
 * and a pattern before a save, and clearRow sets the defaults for a new entry.
 */
package com.taldavik.accapp;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardWaiters extends ArbDbCardGeneral{

	private ArbDBEditText editPassword;
	private UsersEdit editUsers;
	private PosPatternsEdit editPatterns;
	private ArbDBEditText  editPhone;
	
	private CheckBox checkIsClose;
	private CheckBox checkIsPrint;
	private CheckBox checkIsEdit;	
	private CheckBox checkIsSetting;
	private CheckBox checkIsDelivery;	
	private CheckBox checkIsPayment;
	private CheckBox checkViewPos;
		
	
	@Override
	public void loadCreate() {	
		setContentView(R.layout.card_waiters);
		startSetting();
	}
	
	@Override
	public void startSetting() {
		try{
		
			titleText=Global.getLang(R.string.card_waiters);
			
			tableName="Hosts";
			openPower("card_waiters",false, false);
			
			// Two slots for the two addDeleteTable calls, Parts and Pos; each call gives only a
			// table name, with no column.
			deleteTable=new ArbDbSearchActivity.DeleteTables[2];
			addDeleteTable(0, "Parts");	
			addDeleteTable(1, "Pos");	
			
			editPassword=(ArbDBEditText)findViewById(R.id.editPassword);
			// Masks the typed text; the field itself holds the decrypted value loaded by
			// getRecordFiled.
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			editUsers=(UsersEdit)findViewById(R.id.editUsers);
			// Only the user picker gets a label TextView; the pattern picker is executed without
			// one.
			editUsers.textViewID=(TextView) findViewById(R.id.textUsers);			
			editUsers.execute(this);

			editPatterns=(PosPatternsEdit)findViewById(R.id.editPatterns);			 
			editPatterns.execute(this);
			
			editPhone=(ArbDBEditText)findViewById(R.id.editPhone);
			
			checkIsClose=(CheckBox)findViewById(R.id.checkIsClose);
			checkIsPrint=(CheckBox)findViewById(R.id.checkIsPrint);
			checkIsEdit=(CheckBox)findViewById(R.id.checkIsEdit);
			checkIsSetting=(CheckBox)findViewById(R.id.checkIsSetting);
			checkIsDelivery=(CheckBox)findViewById(R.id.checkIsDelivery);
			checkIsPayment=(CheckBox)findViewById(R.id.checkIsPayment);
			checkViewPos=(CheckBox)findViewById(R.id.checkViewPos);
			
			isEnableRefreshData=true;
			
		}catch(Exception ex){
			Global.addError("Acc181", ex);
		}
		super.startSetting();		
	}
	
	/**
	 * Eleven columns: Password, UserBillGUID, PosPatternsGUID and Phone, then seven booleans.
	 * addAndModifiedRowFiled binds them in this same order.
	 */
	@Override
	public void setStartFields() {		
		addField("Password", TTypeField.String);
		addField("UserBillGUID", TTypeField.Guid);
		addField("PosPatternsGUID", TTypeField.Guid);	
		addField("Phone", TTypeField.String);
		
		addField("IsClose", TTypeField.Boolean);
		addField("IsPrint", TTypeField.Boolean);		
		addField("IsEdit", TTypeField.Boolean); 
		addField("IsSetting", TTypeField.Boolean);
		addField("IsDelivery", TTypeField.Boolean);
		addField("IsPayment", TTypeField.Boolean);		
		addField("IsViewPos", TTypeField.Boolean); 			
	}
		
	@Override
	public void clearRow(boolean newClear) {
		// A new or cleared entry starts with only IsSetting ticked. Both text fields are emptied
		// and the other six boxes unticked; the user and pattern pickers are not reset here.
		super.clearRow(newClear);
		
		try{
			
			editPassword.setText("");
			editPhone.setText("");
			
			checkIsClose.setChecked(false);
			checkIsPrint.setChecked(false);
			checkIsEdit.setChecked(false);
			checkIsSetting.setChecked(true);
			checkIsDelivery.setChecked(false);
			checkIsPayment.setChecked(false);
			checkViewPos.setChecked(false);
			
			
		}catch(Exception ex){
			Global.addError("Acc183", ex);
		}
	}

	@Override
	public void getRecordFiled(ArbDbCursor c) {
		try{	
			
			// The stored Password column goes through Global.decrypt before display, which mirrors
			// the Global.encrypt call used when saving.
			editPassword.setText(Global.decrypt(c.getStr("Password")));
			editUsers.setGUID(c.getGuid("UserBillGUID"));
			editPatterns.setGUID(c.getGuid("PosPatternsGUID"));
			editPhone.setText(c.getStr("Phone"));
			
			checkIsClose.setChecked(c.getBool("IsClose"));
			checkIsPrint.setChecked(c.getBool("IsPrint"));
			checkIsEdit.setChecked(c.getBool("IsEdit"));
			checkIsSetting.setChecked(c.getBool("IsSetting"));
			checkIsDelivery.setChecked(c.getBool("IsDelivery"));
			checkIsPayment.setChecked(c.getBool("IsPayment"));
			checkViewPos.setChecked(c.getBool("IsViewPos"));
		
		}catch(Exception ex){
			Global.addError("Acc1048", ex);
		}
			
	}
	
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement st, int index) {
		
		try{					
			// The password is trimmed, encrypted, and the result trimmed again, while the phone is
			// stored as typed. With 0 passed in, the eleven values fill slots 1 to 11 and 11 is
			// returned.
			st.bindStr(++index,Global.encrypt(editPassword.getStr().trim()).trim());
			st.bindGuid(++index, editUsers.getGUID());
			st.bindGuid(++index, editPatterns.getGUID());
			st.bindStr(++index, editPhone.getStr());
			
			st.bindBool(++index, checkIsClose.isChecked());
			st.bindBool(++index, checkIsPrint.isChecked());
			st.bindBool(++index, checkIsEdit.isChecked());
			st.bindBool(++index, checkIsSetting.isChecked());			
			st.bindBool(++index, checkIsDelivery.isChecked());
			st.bindBool(++index, checkIsPayment.isChecked());
			st.bindBool(++index, checkViewPos.isChecked());
			
			
		}catch(Exception ex){
			Global.addError("Acc580", ex);
		}
		
		return index;
	}

	@Override
	public boolean isCheckBeforeAddModified() {
			
		try {
			
			// Checks stop at the first miss. The user is checked before the pattern, each against
			// the all-zero GUID string; password and phone are not checked.
			if(editUsers.getGUID().equals("00000000-0000-0000-0000-000000000000")){
				Global.showMes(R.string.meg_check_user);
				return false;
			}
			
			if(editPatterns.getGUID().equals("00000000-0000-0000-0000-000000000000")){
				Global.showMes(R.string.meg_check_pattern);
				return false;
			}
			
				
		}catch(Exception ex){
			Global.addError("Acc850", ex);
		}
		
		return true;
	}
	
	
	
}
