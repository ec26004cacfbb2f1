/*
 * Customer and supplier card screen: it loads, edits, checks and saves one row of the Customers
 * table, with the contact, location, pricing, cost and address fields this card adds to the base
 * card. startSetting wires the widgets and listeners, loadFromCursor fills them from a row, and
 * clearFields resets them for a new card. On save, prepareSave fills in blank address and mobile
 * fields, validateBeforeSave checks phone and mobile for duplicates and length, and bindParams
 * writes the values in the column order registerFields declares. The three type radios choose the
 * parent account, through getTypeGuid and applyGuid, and the linked account type bound at the end
 * of bindParams.
 */
package acc.app.accapp;

import a.AppConfig;
import a.AppGlobals;
import a.BaseEditActivity;
import a.CustomerPickCallback;
import a.DeleteLinkedAccountTask;
import a.ParamBinder;

import acc.app.acclib.AddyEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.PriceSpinner;
import acc.app.acclva.AccountSyncTask;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.LocationPicker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;

import c.SyncThread;

import com.taldavik.distribution.R;

public class CardCustomers extends BaseEditActivity{

    /**
     * Price level selected in the spinner when clearFields resets the card.
     */
    public static final int DEFAULT_INDEX = 0;
	public PriceSpinner priceSpinner;
	public CheckBox viewPosCheck,webCheck;
	public CostEdit costEdit;
	public AddyEdit addyEdit,addy2Edit;

	// layout
	public ArbDBEditText passwordEdit,phoneEdit,mobileEdit,addressEdit,address2Edit,latitudeEdit, longitudeEdit,
	emailEdit,taxNumberEdit,commercialRegistryEdit;
	
	/**
	 * joinDate is kept as a string: the current date from clearFields or DateJoin from a loaded
	 * row, bound as a date on save. fingerprint is never typed in this screen; it is only loaded,
	 * cleared and saved.
	 */
	public String joinDate,fingerprint = "";
	public RadioButton customerSupplierRadio,customerRadio,supplierRadio;
	public LinearLayout fingerprintLayout;

	public final class FingerprintClearClick implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Clearing only changes the field and hides its row; the empty value reaches the
			// database at the next save, because bindParams binds this field.
			fingerprint = "";
			fingerprintLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs from every type radio listener, so the parent account follows the selected type. The
	 * parent is first set to getTypeGuid; for supplier or combined types, the configured default
	 * parent then fills the field only when the type's own parent left it empty.
	 */
	public static void applyGuid(CardCustomers cardCustomers){
		try{
			if(cardCustomers.parentAccountEdit != null){
				cardCustomers.parentAccountEdit.setGUID(cardCustomers.getTypeGuid());
				if(!AppConfig.DefaultValues.parentAccountGuid.equals("00000000-0000-0000-0000-000000000000") && cardCustomers.parentAccountEdit.isEmpty())
					cardCustomers.parentAccountEdit.setGUID(AppConfig.DefaultValues.parentAccountGuid);
			}
		}catch (Exception ex) {
			ArbGlobal.addError("Acc1069",ex);
		}
	}

	@Override
	public final void onPostSave(boolean success, boolean editLastCard) {
		// The sync thread starts before the base save handling and whether or not success is true;
		// it gets this card's GUID and its name with whitespace trimmed.
		if(AppConfig.appMode == 15 && AppGlobals.syncTask != null){
			String name = nameEdit.getStr().trim();
			AccountSyncTask syncTask = AppGlobals.syncTask;
			new SyncThread(syncTask, cardGuid, name).start();
		}
		super.onPostSave(success, editLastCard);
	}

	@Override
	public final int bindParams(ArbDbStatement statement, int guidIndex) throws Exception {		
		// Parameters start right after the GUID parameter and follow the same column order as
		// registerFields: Password through AccountGUID. Adding or moving a column means changing
		// both lists together, or values land in the wrong columns.
		int index=guidIndex+1;
		// Each ParamBinder call gets the current position and returns the position for the next
		// parameter.
		index=ParamBinder.bindEdit(passwordEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(phoneEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(mobileEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(addressEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(address2Edit, statement, index,index,1);
		index=ParamBinder.bindEdit(latitudeEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(longitudeEdit, statement, index,index,1);
		statement.bindStr(index, fingerprint);
		// Values bound straight on the statement need the position advanced by hand, as here and
		// after each bind below.
		index++;
		index=ParamBinder.bindEdit(emailEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(taxNumberEdit, statement, index,index,1);
		index=ParamBinder.bindEdit(commercialRegistryEdit, statement, index,index,1);
		statement.bindInt(index, priceSpinner.getIndex());
		index++;
		index=ParamBinder.bindCheck(viewPosCheck, statement, index,index,1);
		index=ParamBinder.bindCheck(webCheck, statement, index,index,1);
		statement.bindGuid(index, costEdit.getGUID());
		index++;
		statement.bindGuid(index, addyEdit.getGUID());
		index++;
		statement.bindGuid(index, addy2Edit.getGUID());
		index++;
		statement.bindDate(index, joinDate);
		index++;
		// account type: 1 = customer, 2 = supplier, 0 = customer and supplier
		String guid=null;
		// The combined type is the fallback, so it is bound whenever neither the customer nor the
		// supplier radio is checked.
		if(customerRadio.isChecked())
			guid=getAccountGuidByType(1);
		else if(supplierRadio.isChecked())
			guid=getAccountGuidByType(2);
		else
			guid=getAccountGuidByType(0);
		statement.bindGuid(index, guid);
		// No increment after the last bind, so the value returned is the position of the
		// AccountGUID parameter, not the next free one.
		return index;
	}
	

	@Override
	public final void loadFromCursor(ArbDbCursor cursor) throws Exception {
		// The base card loads its own columns first; the columns below are the ones this card
		// adds.
		super.loadFromCursor(cursor);
		passwordEdit.setText(cursor.getStr("Password"));
		phoneEdit.setText(cursor.getStr("Phone"));
		mobileEdit.setText(cursor.getStr("Mobile"));
		addressEdit.setText(cursor.getStr("Address"));
		address2Edit.setText(cursor.getStr("Address2"));
		latitudeEdit.setText(cursor.getStr("Latitude"));
		longitudeEdit.setText(cursor.getStr("Longitude"));
		fingerprint = cursor.getStr("Fingerprint");
		emailEdit.setText(cursor.getStr("Email"));
		taxNumberEdit.setText(cursor.getStr("TaxNumber"));
		commercialRegistryEdit.setText(cursor.getStr("CommercialRegistry"));
		priceSpinner.setSelection(cursor.getInt("DefPrice"));
		viewPosCheck.setChecked(cursor.getBool("IsViewPos"));
		webCheck.setChecked(cursor.getBool("IsWeb"));
		costEdit.setGUID(cursor.getGuid("CostGUID"));
		addyEdit.setGUID(cursor.getGuid("AddyGUID"));		
		addy2Edit.setGUID(cursor.getGuid("Addy2GUID"));
		joinDate=cursor.getDate("DateJoin");
		String guid=cursor.getGuid("AccountGUID");
		// The radios are set only for a non-zero account GUID; otherwise they keep their earlier
		// state. Checking them fires the startSetting listeners, so applyGuid runs and rewrites
		// the parent account field from getTypeGuid.
		if(!guid.equals("00000000-0000-0000-0000-000000000000")){
			int type=AppContext.getDb().getValueInt("Accounts", "TypeBalance", ParamBinder.concat("GUID = '", guid, "'"), 0);
			customerSupplierRadio.setChecked(type==0);
			customerRadio.setChecked(type==1);
			supplierRadio.setChecked(type==2);
		}
		// The fingerprint row is shown only when the loaded record has a value to clear.
		if(fingerprint.equals(""))
			fingerprintLayout.setVisibility(View.GONE);
		else
			fingerprintLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Counts other rows, excluding the one with the given GUID, whose column matches the value
	 * ignoring case. Example: value "abc", guid X gives "GUID <> 'X' and upper(Phone) = 'ABC'",
	 * with the or filter appended after "and" when it is not empty. Any exception returns false,
	 * so a database failure reads as a duplicate and blocks the save.
	 */
	public static boolean isUniqueValue(String accountTable,String column,String value,String guid,String or){
		boolean unique=false;
		try {
			String where=" GUID <> '"+guid+"' and upper("+column+") = '"+ArbGlobal.restoreCurrectSQL(value.toUpperCase())+"' ";
			if(!or.equals(""))
				where=where+" and "+or;
			int count=AppContext.getDataDb().getCount(accountTable, where);
			unique=count==0;
		} catch (Exception ex) {
			ArbGlobal.addError("DB242",ex);
		}
		return unique;
	}
	
	@Override
	public final void confirmDelete() {
		// The linked account GUID is read before the dialog opens, so the delete task acts on the
		// account shown when delete was requested.
		final String guid = linkedAccountEdit.getGUID();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getLang(R.string.meg_do_want_delete_linked_account));
		// Not cancelable: the user must press OK or Cancel to close the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				new DeleteLinkedAccountTask(guid).start();
			}
		});
		builder.setNegativeButton(getLang(R.string.acc_cancel), new CancelClickListener());
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	public final void clearFields(boolean orginialSave) {
		// The base class always gets true here, whatever value the caller passed in.
		super.clearFields(true);
		try{
			// In these two modes a new card always starts as a customer, whatever type the
			// previous card had.
			if(AppConfig.appMode == 7 || AppConfig.appMode == 11){
				customerSupplierRadio.setChecked(false);
				customerRadio.setChecked(true);
				supplierRadio.setChecked(false);	
			}
			passwordEdit.setText("");
			phoneEdit.setText("");
			mobileEdit.setText("");
			addressEdit.setText("");
			address2Edit.setText("");
			latitudeEdit.setText("");
			longitudeEdit.setText("");
			emailEdit.setText("");
			taxNumberEdit.setText("");
			commercialRegistryEdit.setText("");
			joinDate=AppContext.getDateNow();
			costEdit.setGUID(AppConfig.DefaultValues.costGuid);
			addyEdit.clear();
			addy2Edit.clear();
			fingerprint="";			
			viewPosCheck.setChecked(true);
			webCheck.setChecked(true);
			fingerprintLayout.setVisibility(View.GONE);
			// Defaults for a new card: today's join date, the configured cost centre, both flags
			// checked and the first price level.
			priceSpinner.setSelection(DEFAULT_INDEX);
		}catch (Exception ex) {
			ArbGlobal.addError("Acc176",ex);
		}		
	}

	@Override
	public final void initLayout() {
		setContentView(R.layout.card_customers);
		startSetting();
	}

	@Override
	public final void registerFields() {
		// Column order here must match the bind order in bindParams.
		addField("Password");
		addField("Phone");
		addField("Mobile");
		addField("Address");
		addField("Address2");
		addField("Latitude");
		addField("Longitude");
		addField("Fingerprint");
		addField("Email");
		addField("TaxNumber");
		addField("CommercialRegistry");
		addField("DefPrice");
		addField("IsViewPos");
		addField("IsWeb");
		addField("CostGUID");
		addField("AddyGUID");
		addField("Addy2GUID");
		addField("DateJoin");
		addField("AccountGUID");		
	}


	@Override
	public final String getCostGuid() {
		return costEdit.getGUID();
	}
	

	@Override
	public final String getTypeGuid() {
		// For customers, a configured default parent that is not the all-zero GUID overrides the
		// remembered customer parent.
		if(customerRadio.isChecked()){
			if(!AppConfig.DefaultValues.parentAccountGuid.equals("00000000-0000-0000-0000-000000000000"))
				return AppConfig.DefaultValues.parentAccountGuid;
			return AppSettings.customerParentDef;
		}else if(supplierRadio.isChecked())
			return BaseActivity.supplierParentDef;
		else
			return BaseActivity.customerSupplierParentDef;
	}
	
	@Override
	public final void setTypeGuid(String GUID) {
		// A zero GUID is ignored, so the remembered parent for the selected type is left as it
		// was.
		if(GUID.equals("00000000-0000-0000-0000-000000000000"))
			return;
		// The GUID becomes the remembered parent for the selected type, both in the static field
		// that getTypeGuid reads and in the stored settings.
		if(customerSupplierRadio.isChecked()){
			BaseActivity.customerSupplierParentDef = GUID;
			AppSettings.saveStr("parentCustomerSupplierDef", GUID);
		} else {
			if(customerRadio.isChecked()){
				AppSettings.customerParentDef = GUID;
				AppSettings.setStr("parentCustomerDef", GUID);
			}else{
				BaseActivity.supplierParentDef = GUID;
				AppSettings.setStr("parentSupplierDef", GUID);
			}
		}
	}
	
	@Override
	public final boolean prepareSave() {
		try {
			// A blank address text takes the text of the picked address, so a saved card keeps an
			// address even when only the picker was used.
			if(addressEdit.getStr().equals("") && !addyEdit.isEmpty()){
				addressEdit.setText(addyEdit.getStr());	
			}
			if(address2Edit.getStr().equals("") && !addy2Edit.isEmpty()){
				address2Edit.setText(addy2Edit.getStr());
			}
			String phone=phoneEdit.getStr().trim();
			String mobile=mobileEdit.getStr().trim();
			// With a phone and no mobile, the phone is copied into mobile before the base save
			// preparation runs.
			if(!phone.equals("") && mobile.equals(""))
				mobileEdit.setText(phone);
			// Any exception here returns false.
			return super.prepareSave();
		}catch (Exception ex) {
			ArbGlobal.addError("Acc742",ex);
		}
		return false;
	}
	
	@Override
	public final boolean validateBeforeSave(){
		ArbGlobal.addMes("isBeforeTransactionSave:Customer");
		try {
			String phone=phoneEdit.getStr().trim(); 
			String mobile=mobileEdit.getStr().trim();
			// Applies the same rule prepareSave uses to fill mobile from phone, so the check
			// covers the mobile value that is saved.
			if(!phone.equals("") && mobile.equals(""))
				mobile=phone;
			// Phone and mobile are each checked against their own column, with this card's GUID
			// excluded so re-saving an unchanged card passes.
			if(!AppSettings.allowDuplicatePhone && !phone.equals("") && !isUniqueValue(tableName,"Phone",phone,cardGuid,cardFilter)){
				showMes(R.string.repeater_phone);
				return false;
			}
			if(!AppSettings.allowDuplicatePhone && !mobile.equals("") && !isUniqueValue(tableName,"Mobile",mobile,cardGuid,cardFilter)){
				showMes(R.string.repeater_mobile);
				return false;
			}
			// A phoneLength of 0 turns the length check off. Example: phoneLength 10 and phone
			// "12345" gives length 5, so the card is rejected; an empty phone is never checked.
			if(BaseActivity.phoneLength != 0 && phone.length()!=0 && phone.length()!=BaseActivity.phoneLength){
				showMes(R.string.meg_check_phone);
				return false;
			}
			if(BaseActivity.phoneLength != 0 && mobile.length()!=0 && mobile.length()!=BaseActivity.phoneLength){
				showMes(R.string.meg_check_mobile);
				return false;
			}				
			// The base checks run only after all of this card's checks pass; any exception returns
			// false.
			return super.validateBeforeSave();
		}catch (Exception ex) {
			ArbGlobal.addError("Acc827",ex);
		}		
		return false;
	}
	
	public final class CustomerPickClick implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			try {
				LocationPicker mapPicker = new LocationPicker();
				// The callback gets this activity, so a picked location can be applied to this
				// card.
				mapPicker.callback = new CustomerPickCallback(CardCustomers.this);
				mapPicker.show(CardCustomers.this);
				}catch (Exception ex) {
					ArbGlobal.addError("Acc985",ex);
				}
		}
	}
	
	public final class MapOpenClick implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// Uses whatever the two coordinate fields hold at click time; nothing checks the
			// values first.
			ArbInternet.openURL(CardCustomers.this, "http://maps.google.com/maps?q=loc:"+ latitudeEdit.getStr() +"," + longitudeEdit.getStr());
		}
	}
	
	@Override
	public final void startSetting() {
		cardTitle=AppContext.getLangStr(R.string.card_customers_supplier);
		// Table, linked-table and field settings are assigned before setupCard.
		tableName="Customers";
		hasLinkedAccount=true;
		hasParentAccount=true;
		hasCostCenter=true;
		addModule("Pos");
		addLinkedTable("Bills", "CustGUID");
		phoneField="Phone";
		mobileField="Mobile";
		setupCard("card_customers",true,false);
		customerSupplierRadio=(RadioButton) findViewById(R.id.radioCustomerSupplier);
		customerRadio=(RadioButton) findViewById(R.id.radioCustomer);
		supplierRadio=(RadioButton) findViewById(R.id.radioSupplier);
		passwordEdit = (ArbDBEditText) findViewById(R.id.editPassword);
		phoneEdit = (ArbDBEditText) findViewById(R.id.editPhone);
		mobileEdit = (ArbDBEditText) findViewById(R.id.editMobile);
		addressEdit = (ArbDBEditText) findViewById(R.id.editAddress);
		address2Edit = (ArbDBEditText) findViewById(R.id.editAddress2);
		latitudeEdit = (ArbDBEditText) findViewById(R.id.editLatitude);
		longitudeEdit = (ArbDBEditText) findViewById(R.id.editLongitude);
		emailEdit = (ArbDBEditText) findViewById(R.id.editEmail);
		taxNumberEdit = (ArbDBEditText) findViewById(R.id.editTaxNumber);
		commercialRegistryEdit = (ArbDBEditText) findViewById(R.id.editCommercialRegistry);
		viewPosCheck = (CheckBox) findViewById(R.id.checkIsViewPos);
		webCheck = (CheckBox) findViewById(R.id.checkIsWeb);
		ImageView pickCustomer = (ImageView) findViewById(R.id.imageLocation2);
		pickCustomer.setOnClickListener(new CustomerPickClick());
		ImageView openMap = (ImageView) findViewById(R.id.imageWeb);
		openMap.setOnClickListener(new MapOpenClick());
		// These listeners fire both for the radio that gets checked and for the one that gets
		// cleared; applyGuid reads whichever radio is currently checked.
		customerSupplierRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyGuid(CardCustomers.this);
			}
		});
		customerRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyGuid(CardCustomers.this);
			}
		});
		supplierRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				applyGuid(CardCustomers.this);
			}
		});
		findViewById(R.id.layoutIsWeb).setVisibility(View.GONE);
		if(!AppSettings.isPosEnabled())
			findViewById(R.id.layoutIsViewPos).setVisibility(View.GONE);
		priceSpinner = (PriceSpinner) findViewById(R.id.spinnerDefPrice);
		priceSpinner.setup(this, false);
		costEdit = (CostEdit) findViewById(R.id.editCost);
		costEdit.labelView = (TextView) findViewById(R.id.textCost);
		costEdit.setup(this);
		addyEdit = (AddyEdit) findViewById(R.id.editAddy);
		if(BaseActivity.useAddresses)
			addyEdit.labelView = (TextView) findViewById(R.id.textAddress);
		addyEdit.setup(this);
		addy2Edit = (AddyEdit) findViewById(R.id.editAddy2);
		if(BaseActivity.useAddresses)
			addy2Edit.labelView = (TextView) findViewById(R.id.textAddress2);
		addy2Edit.setup(this);	
        Button clearFingerprint = (Button) findViewById(R.id.buttontFingerprint);
        clearFingerprint.setOnClickListener(new FingerprintClearClick());
        fingerprintLayout = (LinearLayout) findViewById(R.id.layoutFingerprint);
        // Set only after every widget above has been assigned.
        settingsReady = true;
        if(!BaseActivity.useAddresses){
        	addyEdit.setVisibility(View.GONE);
        	addy2Edit.setVisibility(View.GONE);
        }
        if(AppSettings.isCostEnabled())
        	findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        if(!AppSettings.showCode)
    		findViewById(R.id.layoutCode).setVisibility(View.GONE);
        if(AppConfig.appMode == 11)
			customerRadio.setChecked(true);
        // In these modes a non-zero configured default parent means the parent account row is
        // hidden, since the default is applied through getTypeGuid and applyGuid.
        if((AppConfig.appMode == 7 || AppConfig.appMode == 11) && !AppConfig.DefaultValues.parentAccountGuid.equals("00000000-0000-0000-0000-000000000000")){
			findViewById(R.id.layoutPartAcc).setVisibility(View.GONE);
		}
        if(AppConfig.appMode == 15)
            findViewById(R.id.layoutDelete).setVisibility(View.GONE);
		// The base setup runs after this card's widgets are wired; extendedMode is set after it
		// returns.
		super.startSetting();
		extendedMode=BaseActivity.extendedModeEnabled || AppSettings.extendedModeAllowed;
	}	
	
	@Override
	public final void setPhoneOrMobile(String phoneOrMobile) {
		try {
			// Input that parses to a non-zero number fills both phone and mobile; anything that
			// ArbConvert.StrToDouble turns into 0.0 goes into the name field instead. Example:
			// "0501234567" fills phone and mobile.
			if(ArbConvert.StrToDouble(phoneOrMobile) != 0.0){
				phoneEdit.setText(phoneOrMobile);
				mobileEdit.setText(phoneOrMobile);					
			}else
				nameEdit.setText(phoneOrMobile);
		}catch (Exception ex) {
			ArbGlobal.addError("Acc746",ex);
		}	
	}

	
}
