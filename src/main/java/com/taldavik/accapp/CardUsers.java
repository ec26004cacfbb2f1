/*
 * Runs the editing card for rows of the Users table. It moves address, discount limit, password,
 * default printer, store, cost centre, branch, device fingerprint ID and admin and distribution
 * flags between on-screen controls and the table. It also builds six tabbed permission lists whose
 * adapters save under the user's GUID. startSetting finds the views, sets up the lookup editors
 * and the tabs, and then calls the base setup. The load, clear and bind hooks share the form
 * controls, and the binding order follows the column order given in setStartFields. The
 * fingerprint listeners write macFingerprint, which is saved in the Mac column and also used to
 * block a second user on the same device.
 */
package com.taldavik.accapp;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldavik.acclib.BranchsEdit;
import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.PrintersEdit;
import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbFingerprint;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

/**
 * Every hook below reads or writes the same form controls. A record's values live in those
 * controls, plus macFingerprint, until they are bound into a statement.
 */
public class CardUsers  extends ArbDbCardGeneral {
	/**
	 * After a record is loaded, both password fields hold holdPassword rather than the stored
	 * value.
	 */
	private ArbDBEditText editPassword ;
	private ArbDBEditText editConfirmPassword ;
	private ArbDBEditText editAddress ;
	private ArbDBEditText editMaxDiscRate;
	private PrintersEdit editPrinters;
	private StoresEdit editStores;
	private CostEdit editCost;
	private BranchsEdit editBranchDef;
	
	private CheckBox checkIsAdmin;
	private CheckBox checkIsDistribution;
	
	/**
	 * Each adapter is replaced whenever its reloadDetail method runs, so a reference held
	 * elsewhere may become stale after a record is loaded or cleared.
	 */
	public UsersAdapter ordersAdapter ;
	public UsersAdapter cardsAdapter ;
	public UsersAdapter billsAdapter ;
	public UsersAdapter bondsAdapter ;
	public UsersAdapter reportsAdapter ;
	public UsersAdapter generalAdapter ; 
	
	// Placeholder shown in the password fields so an unchanged password is not re-saved
	private final String holdPassword = "{85AE6C66-8EC0-4979-9F2F-3EC667E0666E}" ;
	
	private ImageView imageFingerprint;
	private ImageView imageFingerprintDelete;
	private TextView textFingerprint;
	/**
	 * An empty string means no device is linked. Otherwise it holds the value that
	 * ArbDbSecurity.getFingerprintID returned on the device that registered it.
	 */
	private String macFingerprint = "" ;
	
	
	@Override
	public void loadCreate() {
		// The layout must be inflated before startSetting, because startSetting looks up every
		// control by id.
		setContentView(R.layout.card_users);
		
		startSetting();
	}

	
	@Override
	public void startSetting() {
	  try{
		  // On an MSSQL connection the card shows a message and closes itself.
		  if(Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL){
			  Global.showMes(R.string.mes_there_features_supported_android_version);
			  finish() ;
		  }
		  
		  isShowCodeCard = false ;
		  titleText = getLang(R.string.card_users) ;
	      tableName = "Users" ; 
	      // The permission key "card_users" is the same key that reloadDetailCards offers, so
	      // granting it in the cards list controls access to this screen.
	      openPower("card_users" , false , false) ;
	     
	     
			// The array size of 4 must cover the indexes 0 to 3 passed to addDeleteTable below.
			deleteTable = new ArbDbSearchActivity.DeleteTables[4] ;
			addDeleteTable( 0, "Bills") ;
			addDeleteTable( 1, "Pos") ;
			addDeleteTable( 2, "Bonds") ;
			addDeleteTable( 3, "EntryBonds") ;
			
        codeField = "Number" ;
       
        //findViewById
        textFingerprint = (TextView) findViewById(R.id.textFingerprint);
        
        imageFingerprint = (ImageView) findViewById(R.id.imageFingerprint);
        // Tapping the fingerprint image starts registration, and tapping the delete image unlinks
        // the device.
        imageFingerprint.setOnClickListener(new fingerprint_click()); 
        
        imageFingerprintDelete = (ImageView) findViewById(R.id.imageFingerprintDelete);
        imageFingerprintDelete.setOnClickListener(new fingerprint_delete_click());
        
        editPassword = (ArbDBEditText) findViewById(R.id.editPassword);
        editConfirmPassword = (ArbDBEditText) findViewById(R.id.editConfirmPassword);
        editAddress = (ArbDBEditText) findViewById(R.id.editAddress);
        editMaxDiscRate = (ArbDBEditText) findViewById(R.id.editMaxDiscRate);
        checkIsAdmin = (CheckBox) findViewById(R.id.checkIsAdmin);  
        checkIsDistribution =(CheckBox)findViewById(R.id.checkIsDistribution);
        
        // Each lookup editor gets the TextView where it shows the selected item, and is executed
        // with this activity before the record hooks call setGUID or clear on it.
        editBranchDef = (BranchsEdit) findViewById(R.id.editBranchDef);
        editBranchDef.textViewID =(TextView) findViewById(R.id.textBranchDef);
        editBranchDef.execute(this);
        	
        editPrinters = (PrintersEdit) findViewById(R.id.editPrinters);
        editPrinters.textViewID =(TextView) findViewById(R.id.textPrinters);
        editPrinters.execute(this);
        
        editStores = (StoresEdit) findViewById(R.id.editStores);
        editStores.textViewID =(TextView) findViewById(R.id.textStores);
        editStores.execute(this);
        
        editCost = (CostEdit) findViewById(R.id.editCost);
        editCost.textViewID =(TextView) findViewById(R.id.textCost);
        editCost.execute(this);
        
        // The cost-centre row is shown only when the cost module is enabled in settings.
        if(Setting.isPartCost()){
        	findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        }
        
        // Hide distributor in other applications
        if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account){
        	findViewById(R.id.layoutDistribution).setVisibility(View.GONE);
        }
        
        // Hide printers and stores in other applications
        if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified){
        	findViewById(R.id.layoutPrinters).setVisibility(View.GONE);
        	findViewById(R.id.layoutStores).setVisibility(View.GONE);
        }
        
        // The tabs must exist before super.startSetting runs, since the base setup may load or
        // clear a record and fill the tab lists.
        setTab();
	  }catch(Exception ex){
 		 Global.addError("Acc190", ex);
 	}
		
       // This call is outside the try block, so the base setup still runs if anything above
       // throws.
       super.startSetting() ;
       textFingerprint.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
       
	}
	
	
	@Override
	public void setStartFields() {
		// The order here is the column order that addRowFiled binds in: Address, MaxDiscRate,
		// Password, four GUIDs, Mac, then the two flags.
		addField("Address", TTypeField.String);
		addField("MaxDiscRate", TTypeField.Price);
		addField("Password", TTypeField.String);
		addField("PrinterGUID", TTypeField.Guid);
		addField("StoreGUID", TTypeField.Guid);
		addField("CostGUID", TTypeField.Guid);
		addField("BranchGUID", TTypeField.Guid);
		addField("Mac", TTypeField.String);
		addField("IsAdmin", TTypeField.Boolean);
		addField("IsDistribution", TTypeField.Boolean);
	}
	
	@Override
	public void clearRow( boolean authStart ) {
		// The base class clears first, and the fields of this card are reset afterwards.
		super.clearRow( authStart );
		try{
		editPassword.setText("");
		editConfirmPassword.setText("");
		editAddress.setText("");
		// A new user starts with a maximum discount rate of 100.0.
		editMaxDiscRate.setPrice(100.0);
		
		editPrinters.clear();
		editCost.clear();
		editStores.clear();
		editBranchDef.clear();
		
		macFingerprint = "" ;
		
		checkIsAdmin.setChecked(false);
		// Both checkboxes are enabled again, because loading the fixed master record in
		// getRecordFiled disables them.
		checkIsAdmin.setEnabled(true);
		checkIsDistribution.setChecked(false);
		checkIsDistribution.setEnabled(true);
		
		// The permission lists are rebuilt for the now empty record, and the fingerprint icon
		// returns to its unlinked state.
		reloadDetails();
		reloadFingerprint();
		  }catch(Exception ex){
	 		 Global.addError("Acc191", ex);
	 	  }
	}


	@Override
	public void getRecordFiled(ArbDbCursor cur) {
	  try{
		editAddress.setText(cur.getStr("Address"));
		editMaxDiscRate.setPrice(cur.getDouble("MaxDiscRate"));
		// The stored password is never shown. The placeholder in both fields lets modifiedRowSql
		// and modifiedRowFiled tell that the user did not type a new one.
		editPassword.setText(holdPassword);
		editConfirmPassword.setText(holdPassword);
		editPrinters.setGUID(cur.getGuid("PrinterGUID"));
		editStores.setGUID(cur.getGuid("StoreGUID"));
		editCost.setGUID(cur.getGuid("CostGUID"));
		editBranchDef.setGUID(cur.getGuid("BranchGUID"));
		
		macFingerprint = cur.getStr("Mac");
		
		checkIsAdmin.setChecked(cur.getBool("IsAdmin"));
		checkIsDistribution.setChecked(cur.getBool("IsDistribution"));
		
		// The two checkboxes are disabled only for the row with this fixed GUID.
		// isCheckBeforeAddModified and clickDeleteRow later read that disabled state to recognise
		// the record.
		checkIsAdmin.setEnabled(!"8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2".equals(cur.getGuid("GUID")));
		checkIsDistribution.setEnabled(!"8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2".equals(cur.getGuid("GUID")));
		
		reloadFingerprint();
	  }catch(Exception ex){
 		 Global.addError("Acc192", ex);
 	}
	}
	
	@Override
	public void getRecord(final String guid) {
	   // The base class loads the row, and the permission lists are then rebuilt for it.
	   super.getRecord(guid);
	   // reloadDetails sets ListView adapters, and Android requires view changes to happen on the
	   // UI thread, so the rebuild is posted there.
	   runOnUiThread(new Runnable() {
   			@Override
   			public void run() {
   			try{
   				reloadDetails() ;
   				}catch(Exception ex){
   	     	 		 Global.addError("Acc194", ex);
   	     	  }
   				}
   	   					});
		
	}
	
	@Override
	public void addRowFiled(ArbDbStatement state, int numberOfCompExec) {
		try{
		state.bindStr( ++numberOfCompExec, editAddress.getStr());
		state.bindDouble( ++numberOfCompExec, editMaxDiscRate.getDouble() );
		state.bindStr( ++numberOfCompExec, Global.encrypt(editPassword.getStr().trim()).trim());
		state.bindGuid( ++numberOfCompExec , editPrinters.getGUID());
		state.bindGuid( ++numberOfCompExec , editStores.getGUID());
		state.bindGuid( ++numberOfCompExec , editCost.getGUID());
		state.bindGuid( ++numberOfCompExec , editBranchDef.getGUID());
		state.bindStr( ++numberOfCompExec , macFingerprint);
		state.bindBool( ++numberOfCompExec , checkIsAdmin.isChecked());
		state.bindBool( ++numberOfCompExec , checkIsDistribution.isChecked());
		}catch(Exception ex){
	 		 Global.addError("Acc194", ex);
	 	  }
		
	}


	@Override
	public String modifiedRowSql() {
		// This choice must match modifiedRowFiled. With a newly typed password the list has 10
		// placeholders, starting with Password. While the field still holds holdPassword it has 9,
		// and the stored password stays unchanged.
		if( !editPassword.getStr().equals(holdPassword))
            return ", Password = ?, Address = ?, MaxDiscRate = ?, PrinterGUID = ?, StoreGUID = ?, CostGUID = ?, BranchGUID = ?, Mac = ?, IsAdmin = ?, IsDistribution = ? " ;
        else        
        	return ", Address = ?, MaxDiscRate = ?, PrinterGUID = ?, StoreGUID = ?, CostGUID = ?, BranchGUID = ?, Mac = ?, IsAdmin = ?, IsDistribution = ? " ;
	}
	
	
	@Override
	public int modifiedRowFiled(ArbDbStatement statement, int numberOfCompExec) {
		try{
		 if( !editPassword.getStr().equals(holdPassword))
	    statement.bindStr( ++numberOfCompExec , Global.encrypt(editPassword.getStr().trim()).trim()); 
		statement.bindStr( ++numberOfCompExec, editAddress.getStr());
		statement.bindDouble( ++numberOfCompExec , editMaxDiscRate.getDouble() );
		statement.bindGuid( ++numberOfCompExec , editPrinters.getGUID());
		statement.bindGuid( ++numberOfCompExec , editStores.getGUID());
		statement.bindGuid( ++numberOfCompExec , editCost.getGUID());
		statement.bindGuid( ++numberOfCompExec , editBranchDef.getGUID());
		statement.bindStr( ++numberOfCompExec , macFingerprint);
		statement.bindBool( ++numberOfCompExec , checkIsAdmin.isChecked());
		statement.bindBool( ++numberOfCompExec , checkIsDistribution.isChecked());
		}catch(Exception ex){
			Global.addError("Acc195", ex);
		}
		return numberOfCompExec ;
	}
	
	@Override
	public boolean isCheckBeforeAdd() {
	
		// Demo installations cannot add users.
		if(ArbDbSecurity.isDemo()){
			showMes(R.string.meg_service_not_supported_limited);
			 return false ;
		}
		
		return true;
	}


	@Override
	public boolean isCheckBeforeAddModified() {
		try{
			// Right after a load, both fields hold holdPassword and are equal, so an untouched
			// password passes this check.
			String password = editPassword.getStr();
			if( !editConfirmPassword.getStr().equals(password)) {
				Global.showMes(R.string.meg_check_Password);
				return false;
			}
			
			// A disabled admin checkbox means the fixed master record is open. Only the logged-in
			// user with that same GUID, compared after uppercasing, may save changes to it.
			if( !checkIsAdmin.isEnabled() &&  !"8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2".equals(Global.userGUID.toUpperCase())){ 
				Global.showMes(R.string.meg_you_have_permission_modify_master_user);
				return false;
			}
			
			// A linked device is checked against the other Users rows. The save is refused when
			// the count of rows with a different GUID and the same Mac is 1.
			if( !macFingerprint.equals("")){
				String where =" GUID <> '" + currentGuid + "' and Mac = '"
						+ macFingerprint + "' ";
				if( Global.con().getCount(tableName, where) == 1 ){
					Global.showMes(R.string.meg_place_device_fingerprint_user);
					Global.showMes(R.string.meg_place_device_fingerprint_user);
					Global.showMes(R.string.meg_place_device_fingerprint_user);
					return false ;
				}
			}
		}catch(Exception ex){
			// If an error occurs here, it is logged and the method still returns true.
			Global.addError("Acc193", ex);
		}
		
		return true;
	}
	
	
        
	/**
	 * Each tab spec is always built, but it is added to the host only for the application modes
	 * listed in its condition.
	 */
	private void setTab(){
		try{
		TabHost th = (TabHost) findViewById(R.id.tab_host);
		th.setup();
		
		// Homepage
		TabHost.TabSpec tab = th.newTabSpec("tabMain");
		tab.setIndicator(getLang(R.string.main));
		tab.setContent(R.id.tabMain);
		th.addTab(tab);
		
		 // pos
		tab = th.newTabSpec("tabPOS");
		tab.setIndicator(getLang(R.string.pos));
		tab.setContent(R.id.tabPOS);
		// The POS tab appears only in Account and POS modes.
		if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS){
				th.addTab(tab);
		}
		
		// Cards
		tab = th.newTabSpec("tabCards");
		tab.setIndicator(getLang(R.string.cards));
		tab.setContent(R.id.tabCards);
		if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS){
			th.addTab(tab);
		}
		
		// Billing
		tab = th.newTabSpec("tabBills");
		tab.setIndicator(getLang(R.string.bills));
		tab.setContent(R.id.tabBills);
		if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1){
			th.addTab(tab);
		}
		
		// Accounting Bonds
		tab = th.newTabSpec("tabBonds");
		tab.setIndicator(getLang(R.string.bonds));
		tab.setContent(R.id.tabBonds);
		if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1){
			th.addTab(tab);
		}
		
		// reports
		tab = th.newTabSpec("tabReports");
		tab.setIndicator(getLang(R.string.reports));
		tab.setContent(R.id.tabReports);
		if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS){
			th.addTab(tab);
		}
		
		// General
		tab = th.newTabSpec("tabGeneral");
		tab.setIndicator(getLang(R.string.general));
		tab.setContent(R.id.tabGeneral);
		// The General tab appears in every mode except Simplified and Pocket.
		if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Pocket){
			th.addTab(tab);
		}
		
		}catch(Exception ex){
	 		 Global.addError("Acc196", ex);
	 	}
	}
	
	
	/**
	 * Rebuilds all six permission adapters for currentGuid. reloadDetailOrders feeds
	 * ordersAdapter, so each adapter field is set by its own method.
	 */
	public void reloadDetails(){	try{
		reloadDetailCards() ;
		reloadDetailOrders() ;
		reloadDetailBills() ;
		reloadDetailBonds() ;
		reloadDetailReports() ;
		reloadDetailGeneral() ;
		}catch(Exception ex){
	 		 Global.addError("Acc197", ex);
	 	}}
	
	
	@Override
	public void saveDetails(String guid){
		// The user's existing UserPower rows are deleted before the six adapters save for the same
		// guid. saveDetails assumes reloadDetails has already created every adapter.
		super.saveDetails(guid);
	  try{
		String queryDelete = "delete from UserPower where ParentGUID = '"
				+ guid + "'";
		Global.con().execSQL(queryDelete);

		ordersAdapter.saveDetails(guid);
		cardsAdapter.saveDetails(guid);
		billsAdapter.saveDetails(guid);
		bondsAdapter.saveDetails(guid);
		reportsAdapter.saveDetails(guid);
		generalAdapter.saveDetails(guid);
	  }catch(Exception ex){
 		 Global.addError("Acc198", ex);
 	  }
	}
	
	
	private void reloadDetailCards(){
	  try{
	ListView listUserCards = (ListView) findViewById(R.id.listUserCards);
	String[] arrKeyCards ;
	String[] arrNameCards;
	
		// The keys and display names are matched by position rather than by name, for example
		// "list_materials" with inventory_settlement. Both base arrays have 28 entries and must
		// keep the same length and order.
		arrKeyCards = new String[] { "chart_accounts", "chart_materials",
			"list_materials", "card_accounts", "card_customers",
			"card_waiters", "card_tables", "card_showrooms", "card_parts", "card_groups",
			"card_materials", "card_stores", "card_taxes",
			"card_prices", "card_branchs", "card_printers", "card_notes" , 
			"card_notes_cancel" , "card_appointments" , "card_type_appointments" ,"smart_materials"
			, "barcode_printer" , "cost_center_card" , "card_currencies" , "exchange_currencies", "offers_materials"
			, "card_users" , "bills_patterns"};
		
		arrNameCards = new String[] { getLang(R.string.chart_accounts),
			getLang(R.string.chart_materials), getLang(R.string.inventory_settlement),
			getLang(R.string.card_accounts),
			getLang(R.string.card_customers_supplier),
			getLang(R.string.card_waiters),
			getLang(R.string.card_tables),
			getLang(R.string.card_showrooms),
			getLang(R.string.card_parts),
			getLang(R.string.card_groups),
			getLang(R.string.card_materials),
			getLang(R.string.card_stores),
			getLang(R.string.card_taxes),
			getLang(R.string.card_prices),
			getLang(R.string.card_branchs),
			getLang(R.string.card_printers),
			getLang(R.string.card_notes),
			getLang(R.string.card_notes_orders), 
			getLang(R.string.card_appointments) ,
			getLang(R.string.types_appointments) , 
			getLang(R.string.smart_input) , 
			getLang(R.string.barcode_printer) , 
			getLang(R.string.card_cost) ,
			getLang(R.string.card_currencies) , 
			getLang(R.string.exchange_rates_bulletin) ,
			getLang(R.string.offers_materials) ,
			getLang(R.string.card_users) , 
			getLang(R.string.accounting_patterns_management)};
		
		  // Optional modules append to both arrays in step. With HR enabled the list grows from 28
		  // to 31 entries, and with EMR as well it reaches 34.
		  if(Setting.isPartHR()){
			  arrKeyCards = addArray(arrKeyCards, new String[] { "card_employees","card_salary_system" , "card_permanences"});	
			  arrNameCards = addArray(arrNameCards, new String[] { getLang(R.string.card_employees) , 
				  getLang(R.string.calculating_salary_system) , getLang(R.string.card_permanences) });
		  }
		  
		  if(Setting.isPartEMR()){
			  arrKeyCards = addArray(arrKeyCards, new String[] { "reviews","revisions_report" , "card_patients"});	
			  arrNameCards = addArray(arrNameCards, new String[] { getLang(R.string.reviews) , getLang(R.string.reviews_report) ,  getLang(R.string.card_patients)});
		  } 

	// The cards, orders, bills and bonds adapters are built with true as the last argument, while
	// the reports and general adapters use false.
	cardsAdapter = new UsersAdapter(this, currentGuid, arrNameCards,
			arrKeyCards , true);
	listUserCards.setAdapter(cardsAdapter);
	  }catch(Exception ex){
 		 Global.addError("Acc199", ex);
 	  }
}
	
	/**
	 * When either array is null, the other one is returned as it is. Otherwise arr1 is followed by
	 * arr2 in a new array. For example, lengths 28 and 3 give 31, with arr2[0] at index 28.
	 */
	private String[] addArray( String[] arr1 , String[] arr2){
		 if (arr2 == null)
			return arr1;
		 
		if (arr1 == null)
			return arr2;
		
		String[] newArray = new String[arr1.length + arr2.length];
		
		for (int x = 0; x < arr1.length; x++) {
			newArray[x] = arr1[x];
		}
		
		for (int x = 0; x < arr2.length; x++) {
			newArray[arr1.length + x] = arr2[x];
		}
		
		return newArray;
	}
	
	
	/**
	 * The keys here are pattern GUIDs taken from the database rather than fixed strings. POS
	 * patterns come first and then POS bond patterns, each sorted by Type and Ord.
	 */
	private void reloadDetailOrders(){
		ArbDbCursor order = null ;
		ArbDbCursor bond = null ;
		try{
			  
		// The display column comes from Global.getFieldName and is aliased as Name, so the loops
		// below can read it with one name.
		String queryOrders = " select GUID, " +  Global.getFieldName() + " as Name from PosPatterns "
				+ " where IsView = 1 "
				+ " order by Type, Ord ";
		
		String queryBond = " select GUID, " +  Global.getFieldName() + " as Name from PosBondsPatterns "
				+ " where IsView = 1 "
				+ " order by Type, Ord ";
		
		order = Global.con().rawQuery(queryOrders);
		bond = Global.con().rawQuery(queryBond);
		
		// The arrays are sized to hold both result sets exactly. pos starts at -1 and is
		// pre-incremented, so 4 POS rows and 2 bond rows fill indexes 0 to 3 and then 4 to 5.
		int size = order.getCountRow() + bond.getCountRow();
		
		String[] arrKeyOrders = new String[size];
		String[] arrNameOrders = new String[size];
		
		int pos = -1;
		
		order.moveToFirst();
		while (!order.isAfterLast()) {
			arrKeyOrders[++pos] = order.getGuid("GUID");
			arrNameOrders[pos] = order.getStr("Name");
			order.moveToNext();
		}
		
		bond.moveToFirst();
		while (!bond.isAfterLast()) {
			arrKeyOrders[++pos] = bond.getGuid("GUID");
			arrNameOrders[pos] = bond.getStr("Name");
			bond.moveToNext();
		}
		
		ListView listUserOrders = (ListView) findViewById(R.id.listUserOrders);
		ordersAdapter = new UsersAdapter(this, currentGuid, arrNameOrders,
				arrKeyOrders , true);
		listUserOrders.setAdapter(ordersAdapter);
		
		}catch(Exception e){
			Global.addError("Acc201", e);
		}
		finally{
			// Both cursors are closed even when a query or the adapter setup fails.
			if (  order != null )
				order.close() ;
			if (  bond != null )
				bond.close() ;
		}
	}
	
	private void reloadDetailBills(){
	  ArbDbCursor query = null ;
	  ArbDbCursor assemble = null ;
	  ArbDbCursor transfer = null ;
	  try{
		String where = "";
		// The condition (1=2) is never true, so outside Account and Business1 modes the assemble
		// and transfer queries return no rows. The bill patterns are still listed.
		if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1)
			where = " and (1=2) "; 
			
		// Bill patterns of Type 0 are left out of the list.
		String queryOrders = " select GUID, " +  Global.getFieldName() + " as Name from BillsPatterns "
				+ " where IsView = 1 and Type <> 0 "
				+ " order by Type, Ord ";

		String queryAssemble = " select GUID, " +  Global.getFieldName() + " as Name from AssemblePatterns "
				+ " where IsView = 1 " + where
				+ " order by Ord ";
		
		String queryTransfer= " select GUID, " +  Global.getFieldName() + " as Name from TransferPatterns "
				+ " where IsView = 1 " + where
				+ " order by Ord ";
		
		 query = Global.con().rawQuery(queryOrders);
		 assemble = Global.con().rawQuery(queryAssemble);
		 transfer = Global.con().rawQuery(queryTransfer);
		
		// The three result sets are laid out one after another, in the order bills, assemble,
		// transfer.
		int size = query.getCountRow() + assemble.getCountRow() + transfer.getCountRow();
		
		String[] arrKey = new String[size];
		String[] arrName = new String[size];
		
		int pos = -1;
		
		query.moveToFirst();
		while (!query.isAfterLast()) {
			arrKey[++pos] = query.getGuid("GUID");
			arrName[pos] = query.getStr("Name");
			query.moveToNext();
		}
		
		assemble.moveToFirst();
		while (!assemble.isAfterLast()) {
			arrKey[++pos] = assemble.getGuid("GUID");
			arrName[pos] = assemble.getStr("Name");
			assemble.moveToNext();
		}
		
		transfer.moveToFirst();
		while (!transfer.isAfterLast()) {
			arrKey[++pos] = transfer.getGuid("GUID");
			arrName[pos] = transfer.getStr("Name");
			transfer.moveToNext();
		}
		
		ListView lst = (ListView) findViewById(R.id.listUserBills);
		billsAdapter = new UsersAdapter(this, currentGuid, arrName,
				arrKey , true);
		lst.setAdapter(billsAdapter);
		}catch(Exception e){
			Global.addError("Acc201", e);
		}
		finally{
			if (  query != null )
				query.close() ;
			if (  assemble != null )
				assemble.close() ;
			if (  transfer != null )
				transfer.close() ;
		}
	}
	
	
	private void reloadDetailBonds(){
	  try{
		String queryBonds = " select GUID, " +  Global.getFieldName() + " as Name from BondsPatterns "
				+ " where IsView = 1 "
				+ " order by Type, Ord ";
		
		// The inner finally closes the cursor, and the outer catch logs any error, including
		// errors from building the query.
		ArbDbCursor bonds = null ;
		try{
		bonds = Global.con().rawQuery(queryBonds);
		
		// Two fixed entries come before the database patterns. For example, 5 bond patterns give a
		// size of 7, with the fixed keys at 0 and 1 and the patterns at 2 to 6.
		int size = bonds.getCountRow() + 2;
		
		String[] arrKeyBonds = new String[size];
		String[] arrNameBonds = new String[size];
		
		int pos = -1;
		
		arrKeyBonds[++pos] = "entry_bonds";
		arrNameBonds[pos] = getLang(R.string.entry_bonds);
		
		arrKeyBonds[++pos] = "entry_open_bond";
		arrNameBonds[pos] = getLang(R.string.open_entry_bond);
		
		bonds.moveToFirst();
		while (!bonds.isAfterLast()) {
			arrKeyBonds[++pos] = bonds.getGuid("GUID");
			arrNameBonds[pos] = bonds.getStr("Name");
			bonds.moveToNext();
		}
		
		ListView lst = (ListView) findViewById(R.id.listUserBonds);
		bondsAdapter = new UsersAdapter(this, currentGuid, arrNameBonds,
				arrKeyBonds , true);
		lst.setAdapter(bondsAdapter);
		}
		finally{
			if (  bonds != null )
				bonds.close() ;
		}
		}catch(Exception ex){
 		 Global.addError("Acc202", ex);
 	  }
	}
	
	
	private void reloadDetailReports(){
		try{
		String[] arrKey;
		String[] arrName;
	
		// The graph report is offered in every mode. The mode blocks below add to it, and Account
		// mode matches both blocks, giving 1 + 7 + 14 = 22 entries, or 23 with HR.
		arrKey = new String[] {"report_graph"};
		arrName = new String[] {getLang(R.string.graph_report)};
		
		
		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS){
			// The keys and names here also pair by position, so the seven keys line up with the
			// seven names in the order written.
			arrKey = addArray(arrKey, new String[] { "sales_report", "materials_report", "bills_report",
					"users_report", "bond_report", "tax_pos_report", "recycle_bin_report"});
			
			arrName = addArray(arrName, new String[] { getLang(R.string.sales_report), getLang(R.string.materials_report), getLang(R.string.parts_report),
					getLang(R.string.users_report), getLang(R.string.bonds_report), getLang(R.string.vat_report), getLang(R.string.recycle_bin)});
		}

		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1){
			arrKey = addArray(arrKey, new String[] { "account_statement", "balances_customers",
					"daily_movement_report", "article_movement_report",
					"materials_inventory_report", "materials_profits_report",
					"bills_profits_report", "sales_bill_report", "tax_bill_report" , "report_ledger" , "tax_bond_report",
					"trial_balance" , "final_accounts", "record_usage_status" });
			
			arrName = addArray(arrName, new String[] { getLang(R.string.account_statement), getLang(R.string.balances_customers), getLang(R.string.daily_movement_report),
					getLang(R.string.article_movement_report), getLang(R.string.materials_inventory_report), getLang(R.string.materials_profits_report),
					getLang(R.string.bills_profits_report), getLang(R.string.bills_report), getLang(R.string.vat_report_department_accounting),
					getLang(R.string.report_ledger) , getLang(R.string.bond_tax_report) , getLang(R.string.trial_balance), getLang(R.string.final_accounts) 
					, getLang(R.string.record_usage_status)});
		}
		
		if(Setting.isPartHR()){
			  arrKey = addArray(arrKey, new String[] { "permanence_report"});	
			  arrName = addArray(arrName, new String[] {getLang(R.string.permanence_report)}); 
		  }
		
		
		ListView lst = (ListView) findViewById(R.id.listUserReports);
		reportsAdapter = new UsersAdapter(this, currentGuid, arrName,
				arrKey , false);
		
		lst.setAdapter(reportsAdapter);
		}catch(Exception ex){
	 		 Global.addError("Acc203", ex);
	 	  }
	}
	
	
	private void reloadDetailGeneral(){
		try{
		ListView listUserGeneral = (ListView) findViewById(R.id.listUserGeneral);
		String[] arrKeyGeneral ;
		String[] arrNameGeneral;
		
		// The base list has 15 keys and 15 names, paired by index.
		arrKeyGeneral = new String[] { "confidentiality", "sync", "setting", "merger_and_send_billing",
				"merger_and_send_user_billing",
				"appointments", "state_table", "customer_screen", "search_window"
				, "allow_price_change" , "show_cost_prices_materials" , "balances_screen" , "allow_discount"
				, "allow_extra" , "allow_futures"};
		arrNameGeneral = new String[] { getLang(R.string.confidentiality), getLang(R.string.sync), getLang(R.string.acc_setting),
				getLang(R.string.merger_and_send_billing), getLang(R.string.merge_all_users), getLang(R.string.appointments),
				getLang(R.string.state_tables), getLang(R.string.customer_screen) , getLang(R.string.search_window),
				getLang(R.string.allow_price_change) , getLang(R.string.show_cost_prices_materials), getLang(R.string.show_balances_accounts_screen) ,
				getLang(R.string.allow_discount) , getLang(R.string.allow_extra) , getLang(R.string.allow_sell_futures)}; 
		
		  if(Setting.isPartHR()){
			  arrKeyGeneral = addArray(arrKeyGeneral, new String[] { "employee_permanence"});	
			  arrNameGeneral = addArray(arrNameGeneral, new String[] { getLang(R.string.employee_permanence)}); 
		  }
		
		
		generalAdapter = new UsersAdapter(this, currentGuid, arrNameGeneral,
				arrKeyGeneral , false);
		listUserGeneral.setAdapter(generalAdapter);
		}catch(Exception ex){
	 		 Global.addError("Acc833", ex);
	 	  }
	}
	
	
	@Override
	public void clickDeleteRow() {
		// The disabled admin checkbox marks the fixed master record, which cannot be deleted from
		// this card.
		if(!checkIsAdmin.isEnabled()){
			ArbDbGlobal.showMes(R.string.meg_manager_deleted);
			return ;
	     }
		super.clickDeleteRow();
	}
	
	// //// Reload method for fingerprint
	
	public void reloadFingerprint(){
		try{
			// There are three icon states. With no link, the delete icon is hidden. With a link
			// that equals this device's fingerprint ID, the icon shows a match. With a link from
			// another device, it shows a mismatch, and the delete icon is visible in both linked
			// states.
			if(macFingerprint.equals("")){
				imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint);
				imageFingerprintDelete.setVisibility(View.GONE);
			}else if(macFingerprint.equals(ArbDbSecurity.getFingerprintID(this))){
				imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_true);
				imageFingerprintDelete.setVisibility(View.VISIBLE);
			}else{
				imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_false);
				imageFingerprintDelete.setVisibility(View.VISIBLE);
			}
			
			textFingerprint.setText(getLang(R.string.mes_put_fingerprint_image));
		
			}catch(Exception ex){
	 		 Global.addError("Acc836", ex);
	 	  }
		}
	
	
	// //Listener for fingerprint_click
	
		public class fingerprint_click implements android.view.View.OnClickListener{

			@Override
			public void onClick(View v) {
			try{
				// Fingerprint APIs need Android 6.0 (API 23, M), so older devices only get a
				// message.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {	
				textFingerprint.setText(getLang(R.string.mes_not_support_versions_android));
				return  ;
			  }
				
				
				textFingerprint.setText(getLang(R.string.mes_please_press_fingerprint_button));
				imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_wait);
				
				// Both callbacks are registered before excute starts, so no status message or
				// result arrives without a handler.
				ArbFingerprint arbFingerprint = new ArbFingerprint();
				
				arbFingerprint.setOnSettMes(new ArbFingerprint.OnSetMes() {

					@Override
					public void onSetMes(String mes) {
					try{
						textFingerprint.setText(mes);
						}catch(Exception ex){
				 		 Global.addError("Acc832", ex);
				 	}}
				});
				
				arbFingerprint.setOnSettFingerprint(new ArbFingerprint.OnSetFingerprint() {
					
					@Override
					public void onSetFingerprint(boolean isSuccess, String mes) {
					try{
						if(isSuccess){
							imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_true);
							textFingerprint.setText(mes );
							
							// On success the stored value is this device's fingerprint ID, not
							// fingerprint data. That is the same value reloadFingerprint compares
							// against, so the icon shows a match when the record is reopened on
							// this device.
							macFingerprint = ArbDbSecurity.getFingerprintID(CardUsers.this) ;
							imageFingerprintDelete.setVisibility(View.VISIBLE);
						}else{
							imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_false);
							textFingerprint.setText(mes );
							
							// A failed scan removes any previous link from the form.
							macFingerprint = "";
							}
						}
						catch(Exception ex){
				 		 Global.addError("Acc834", ex);
				 	}}
				});
				
				arbFingerprint.excute(CardUsers.this);
			}catch(Exception ex){
		 		 Global.addError("Acc835", ex);
		 	}}
		}
	
		// Listener for fingerprint_delete_click
		
	public class fingerprint_delete_click implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			// Only the in-memory value is cleared. The Mac column is emptied when the record is
			// next saved, because both bind paths write macFingerprint.
			macFingerprint = "";
			
			reloadFingerprint();
		}
	}
	
}
