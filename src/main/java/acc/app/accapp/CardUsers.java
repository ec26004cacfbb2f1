/*
 * Edits one row of the Users table: password, address, discount limit, default printer, store,
 * cost and branch, flag boxes, two price-level spinners, a device fingerprint binding, and
 * per-user permission lists spread over tabs. initLayout sets the layout and calls startSetting,
 * which finds the widgets and builds the tabs. loadRecord fills the widgets from a cursor,
 * validateFields and validateRecord gate a save, and the bind methods feed the statement in column
 * order. saveDetails rewrites the UserPower rows from six PowerListAdapter lists, which the
 * load*List methods build from fixed keys and pattern tables. fingerprintMac is shared by the
 * fingerprint listeners, validation, binding and refreshFingerprintView.
 */
package acc.app.accapp;

import acc.app.acclib.BranchsEdit;
import acc.app.acclib.CostEdit;
import acc.app.acclib.PriceCostSpinner;
import acc.app.acclib.PrintersEdit;
import acc.app.acclib.StoresEdit;
import acc.app.acclib.UserTypeSpinner;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.BaseCardActivity;
import acc.db.arbdatabase.DeviceUtil;
import acc.db.arbdatabase.FingerprintReader;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import core.AppConfig;
import core.AppConstants;
import core.PowerListAdapter;

public class CardUsers extends BaseCardActivity
{
	public ArbDBEditText passwordEdit;
	public ArbDBEditText confirmPasswordEdit;
	public ArbDBEditText addressEdit;
	public ArbDBEditText maxDiscRateEdit;
	public CheckBox isAdminBox;
	/**
	 * isAdminBox does two jobs: its checked state is the IsAdmin column, and its enabled state is
	 * false only while the record with the master GUID is loaded, which deleteRecord and
	 * validateFields test.
	 */
	public CheckBox isUserCustomizationBox,isShowPatternsOnlyBox,isOfflineWorkOnlyBox;
	public PriceCostSpinner alertPriceSpinner,banPriceSpinner;
	public UserTypeSpinner userTypeSpinner;
	public StoresEdit storesEdit;
	public BranchsEdit branchEdit;
	public PrintersEdit printersEdit;
	public CostEdit costEdit;
	/**
	 * Each adapter is rebuilt by its load*List method with the current recordGuid, and saveDetails
	 * later reads all six; none is set until those methods run.
	 */
	public PowerListAdapter ordersAdapter,cardsAdapter,billsAdapter,bondsAdapter,reportsAdapter,generalAdapter;
	public ImageView fingerprintImage,fingerprintDeleteImage;
	public TextView fingerprintText;
	/**
	 * Holds the MAC of the device whose fingerprint is bound to this user; an empty string means
	 * no binding, and every check in this class compares against "".
	 */
	public String fingerprintMac="";

	@Override
	public final void clearCard(boolean mes) 
	{
		// Both password boxes are blanked here, so a new user has no placeholder and bindInsert
		// always encrypts whatever was typed.
		super.clearCard(true);
		try
		{
			passwordEdit.setText("");
			confirmPasswordEdit.setText("");
			addressEdit.setText("");
			// A new user starts with a maximum discount rate of 100.0.
			maxDiscRateEdit.setPrice(100.0);
			printersEdit.clear();
			costEdit.clear();
			storesEdit.clear();
			branchEdit.clear();
			userTypeSpinner.setIndex(0);
			alertPriceSpinner.setIndex(0);
			banPriceSpinner.setIndex(0);
			fingerprintMac="";
			isAdminBox.setChecked(false);
			isAdminBox.setEnabled(true);
			isUserCustomizationBox.setChecked(false);
			isShowPatternsOnlyBox.setChecked(false);
			isOfflineWorkOnlyBox.setChecked(false);
			// The lists sit in their own try so that a failing pattern query still lets
			// refreshFingerprintView reset the fingerprint icon below.
			try
			{
				loadCardsList();
				loadOrdersList();
				loadBillsList();
				loadBondsList();
				loadReportsList();
				loadGeneralList();
			}
			catch (Exception e) 
			{
				ArbGlobal.addError("Acc197", e);
			}
			refreshFingerprintView();
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc191", e);
		}
	}
	
	@Override
	public final boolean validateRecord() throws Exception 
	{
		// the same device fingerprint may belong to one user only
		if (!fingerprintMac.equals(""))
		{
			// Counts rows of other users, excluding this record's own GUID, that carry the same
			// Mac value; a count of one stops the save with a message.
			String where=" GUID <> '"+recordGuid+"' and "+
					"Mac = '"+fingerprintMac+"' ";
			long count	=AppContext.getDb().getCount(tableName,where);
			if (count==1)
			{
				showMes(R.string.meg_place_device_fingerprint_user);
				return false;
			}
		}
		return super.validateRecord();
	}
	
	@Override
	public final void startSetting() 
	{
		// Code display is turned off and delete checks are turned on; the four linked tables
		// passed to addLinkedTable below are Bills, Pos, Bonds and EntryBonds.
		isShowCode=false;
		isCheckDelete=true;
		cardTitle=getLang(R.string.card_users);
		tableName="Users";
		initCard("card_users", false, false);
		addLinkedTable("Bills");
		addLinkedTable("Pos");
		addLinkedTable("Bonds");
		addLinkedTable("EntryBonds");
		orderField = "Number";
		// Every findViewById here needs the content view that initLayout sets before calling this
		// method, or the lookups return null.
		fingerprintText=(TextView)findViewById(R.id.textFingerprint);
		fingerprintImage=(ImageView)findViewById(R.id.imageFingerprint);
		fingerprintImage.setOnClickListener(new FingerprintClickListener());
		
		fingerprintDeleteImage=(ImageView)findViewById(R.id.imageFingerprintDelete);
		fingerprintDeleteImage.setOnClickListener(new FingerprintDeleteListener());
		
		passwordEdit=(ArbDBEditText)findViewById(R.id.editPassword);
		confirmPasswordEdit=(ArbDBEditText)findViewById(R.id.editConfirmPassword);
		addressEdit=(ArbDBEditText)findViewById(R.id.editAddress);
		maxDiscRateEdit=(ArbDBEditText)findViewById(R.id.editMaxDiscRate);
		isAdminBox=(CheckBox)findViewById(R.id.checkIsAdmin);
		isUserCustomizationBox=(CheckBox)findViewById(R.id.checkIsUserCustomization);
		isShowPatternsOnlyBox=(CheckBox)findViewById(R.id.checkIsShowPatternsOnly);
		isOfflineWorkOnlyBox=(CheckBox)findViewById(R.id.checkIsOfflineWorkOnly);
		alertPriceSpinner=(PriceCostSpinner)findViewById(R.id.spinnerAlertPrice);
		banPriceSpinner=(PriceCostSpinner)findViewById(R.id.spinnerBanPrice);
		userTypeSpinner=(UserTypeSpinner)findViewById(R.id.spinnerType);
		try
		{
			userTypeSpinner.load(this, null, AppConstants.userTypeItems);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc229", e);
		}
		branchEdit=(BranchsEdit)findViewById(R.id.editBranchDef);
		// Each picker gets its label view before init(this) is called on it.
		branchEdit.labelView=(TextView)findViewById(R.id.textBranchDef);
		branchEdit.init(this);
		printersEdit=(PrintersEdit)findViewById(R.id.editPrinters);
		printersEdit.labelView=(TextView)findViewById(R.id.textPrinters);
		printersEdit.init(this);
		storesEdit=(StoresEdit)findViewById(R.id.editStores);
		storesEdit.labelView=(TextView)findViewById(R.id.textStores);
		storesEdit.init(this);
		costEdit=(CostEdit)findViewById(R.id.editCost);
		costEdit.labelView=(TextView)findViewById(R.id.textCost);
		costEdit.init(this);
		alertPriceSpinner.setup(this);
		banPriceSpinner.setup(this);
		// The cost row is made visible only when cost centres are enabled in the settings.
		if (AppSettings.isCostEnabled())
			findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
		// For appType 4 and 13 the printers and stores rows are hidden, and the General tab is
		// skipped further down.
		if (AppConfig.appType==4 || AppConfig.appType==13)
		{
			findViewById(R.id.layoutPrinters).setVisibility(View.GONE);
			findViewById(R.id.layoutStores).setVisibility(View.GONE);
		}		
		try 
		{
			// Each tab spec is built in full but added only for the listed appType values, so
			// which tabs appear depends on AppConfig.appType alone. For example, appType 11 shows
			// Main, POS, Cards, Reports and General but not Bills or Bonds.
			final TabHost tabs=(TabHost)findViewById(R.id.tab_host);
			tabs.setup();
			TabHost.TabSpec spec;
			spec = tabs.newTabSpec("tabMain");
			spec.setIndicator(getLang(R.string.main));
			spec.setContent(R.id.tabMain);
			tabs.addTab(spec);
			spec = tabs.newTabSpec("tabPOS");
			spec.setIndicator(getLang(R.string.pos));
			spec.setContent(R.id.tabPOS);
			if (AppConfig.appType==1 || AppConfig.appType==11)
				tabs.addTab(spec);
			spec = tabs.newTabSpec("tabCards");
			spec.setIndicator(getLang(R.string.cards));
			spec.setContent(R.id.tabCards);
			if (AppConfig.appType==1 || AppConfig.appType==12 || AppConfig.appType==15 || AppConfig.appType==11)
				tabs.addTab(spec);
			
			spec = tabs.newTabSpec("tabBills");
			spec.setIndicator(getLang(R.string.bills));
			spec.setContent(R.id.tabBills);
			if (AppConfig.appType==1 || AppConfig.appType==12 || AppConfig.appType==15)
				tabs.addTab(spec);
			
			spec = tabs.newTabSpec("tabBonds");
			spec.setIndicator(getLang(R.string.bonds));
			spec.setContent(R.id.tabBonds);
			if (AppConfig.appType==1 || AppConfig.appType==12 || AppConfig.appType==15)
				tabs.addTab(spec);
			
			spec = tabs.newTabSpec("tabReports");
			spec.setIndicator(getLang(R.string.reports));
			spec.setContent(R.id.tabReports);
			if (AppConfig.appType==1 || AppConfig.appType==12 || AppConfig.appType==15 || AppConfig.appType==11)
				tabs.addTab(spec);
			
			spec = tabs.newTabSpec("tabGeneral");
			spec.setIndicator(getLang(R.string.general));
			spec.setContent(R.id.tabGeneral);
			if (AppConfig.appType!=13 && AppConfig.appType!=4)
				tabs.addTab(spec);
		} 
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc196", e);
		}
		// On an MSSQL connection a warning dialog is shown each time the card is set up.
		if (AppContext.getDb().typeSQL==ArbSQLClass.TypeSQL.MSSQL)
		{
			showMesDialog(R.string.mes_warning_best_modify_windows_version);
		}
		super.startSetting();
		// The centring is applied after super.startSetting, once the base setup has run.
		fingerprintText.setGravity(Gravity.CENTER);
	}
	
	@Override
	public final String getUpdateFields() 
	{
		// the placeholder value means the password was left unchanged
		if (!passwordEdit.getStr().equals("{85AE6C66-8EC0-4979-9F2F-3EC667E0666E}"))
			return ", Password = ?, "+
						 "Address = ?, "+
						 "MaxDiscRate = ?, "+
						 "PrinterGUID = ?, "+
						 "StoreGUID = ?, "+
						 "CostGUID = ?, "+
						 "BranchGUID = ?, "+
						 "Mac = ?, "+
						 "IsAdmin = ?, "+
						 "IsUserCustomization = ?, "+
						 "IsShowPatternsOnly = ?, "+
						 "IsOfflineWorkOnly = ?, "+
						 "Type = ?, "+
						 "AlertPrice = ?, "+
						 "BanPrice = ? ";
		// AlertPrice and BanPrice are in both update lists, so editing a user saves the spinner
		// choices with the same offset as on insert.
		return ", Address = ?, "+
				 "MaxDiscRate = ?, "+
				 "PrinterGUID = ?, "+
				 "StoreGUID = ?, "+
				 "CostGUID = ?, "+
				 "BranchGUID = ?, "+
				 "Mac = ?, "+
				 "IsAdmin = ?, "+
				 "IsUserCustomization = ?, "+
				 "IsShowPatternsOnly = ?, "+
				 "IsOfflineWorkOnly = ?, "+
				 "Type = ?, "+
				 "AlertPrice = ?, "+
				 "BanPrice = ? ";
	}
	
	@Override
	public final int bindUpdate(ArbDbStatement s, int index) 
	{
		try
		{
			// Only a password that differs from the placeholder loadRecord writes is trimmed,
			// encrypted and bound; otherwise the stored Password column is left out of the update.
			if (!passwordEdit.getStr().equals("{85AE6C66-8EC0-4979-9F2F-3EC667E0666E}"))
				s.bindStr(++index, AppContext.encrypt(passwordEdit.getStr().trim()).trim());
			s.bindStr(++index, addressEdit.getStr());
			s.bindDouble(++index, maxDiscRateEdit.getDouble());
			s.bindGuid(++index, printersEdit.getGUID());
			s.bindGuid(++index, storesEdit.getGUID());
			s.bindGuid(++index, costEdit.getGUID());
			s.bindGuid(++index, branchEdit.getGUID());
			s.bindStr(++index, fingerprintMac);
			s.bindBool(++index, isAdminBox.isChecked());
			s.bindBool(++index, isUserCustomizationBox.isChecked());
			s.bindBool(++index, isShowPatternsOnlyBox.isChecked());
			s.bindBool(++index, isOfflineWorkOnlyBox.isChecked());
			// The user type is stored as the plain spinner index.
			s.bindInt(++index, userTypeSpinner.getIndex());
			// Spinner positions are stored one lower than their index, so position 0 is saved as
			// -1 and position 3 as 2; loadRecord adds the one back.
			s.bindInt(++index, alertPriceSpinner.getIndex()-1);
			s.bindInt(++index, banPriceSpinner.getIndex()-1);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc195", e);
		}
		// The returned index is the last placeholder filled, so a caller can go on binding after
		// it.
		return index;
	}
	
	@Override
	public final void bindInsert(ArbDbStatement s, int index) 
	{
		try
		{
			// Values are bound in the order addFields lists the columns: Address, MaxDiscRate,
			// Password, and so on. A change to either list must be made in both.
			s.bindStr(++index, addressEdit.getStr());
			s.bindDouble(++index, maxDiscRateEdit.getDouble());
			// On insert the password is always encrypted and bound, even when it is empty.
			s.bindStr(++index, AppContext.encrypt(passwordEdit.getStr().trim()).trim());
			s.bindGuid(++index, printersEdit.getGUID());
			s.bindGuid(++index, storesEdit.getGUID());
			s.bindGuid(++index, costEdit.getGUID());
			s.bindGuid(++index, branchEdit.getGUID());
			s.bindStr(++index, fingerprintMac);
			s.bindBool(++index, isAdminBox.isChecked());
			s.bindBool(++index, isUserCustomizationBox.isChecked());
			s.bindBool(++index, isShowPatternsOnlyBox.isChecked());
			s.bindBool(++index, isOfflineWorkOnlyBox.isChecked());
			s.bindInt(++index, userTypeSpinner.getIndex());
			s.bindInt(++index, alertPriceSpinner.getIndex()-1);
			s.bindInt(++index, banPriceSpinner.getIndex()-1);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc194", e);
		}
	}
	
	@Override
	public final void loadRecord(ArbDbCursor c) throws Exception 
	{
		addressEdit.setText(c.getStr("Address"));
		maxDiscRateEdit.setPrice(c.getDouble("MaxDiscRate"));
		// Both boxes get the same placeholder, so the confirmation check in validateFields passes
		// while the user leaves the password alone.
		passwordEdit.setText("{85AE6C66-8EC0-4979-9F2F-3EC667E0666E}");
		confirmPasswordEdit.setText("{85AE6C66-8EC0-4979-9F2F-3EC667E0666E}");
		printersEdit.setGUID(c.getGuid("PrinterGUID"));
		storesEdit.setGUID(c.getGuid("StoreGUID"));
		costEdit.setGUID(c.getGuid("CostGUID"));
		branchEdit.setGUID(c.getGuid("BranchGUID"));
		// fingerprintMac must be set before refreshFingerprintView runs at the end of this method,
		// which picks the icon from it.
		fingerprintMac=c.getStr("Mac");
		isAdminBox.setChecked(c.getBool("IsAdmin"));
		isUserCustomizationBox.setChecked(c.getBool("IsUserCustomization"));
		isShowPatternsOnlyBox.setChecked(c.getBool("IsShowPatternsOnly"));
		isOfflineWorkOnlyBox.setChecked(c.getBool("IsOfflineWorkOnly"));
		userTypeSpinner.setIndex(c.getInt("Type"));
		// Stored values are one lower than the spinner index, so a stored -1 shows as position 0.
		alertPriceSpinner.setIndex(c.getInt("AlertPrice") + 1);
		banPriceSpinner.setIndex(c.getInt("BanPrice") + 1);
		// the built-in master user keeps its admin rights
		isAdminBox.setEnabled(!"8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2".equals(c.getGuid("GUID")));
		refreshFingerprintView();
	}
	
	@Override
	public final void addFields() 
	{
		// The column order here must match the binding order in bindInsert.
		addField("Address");
		addField("MaxDiscRate");
		addField("Password");
		addField("PrinterGUID");
		addField("StoreGUID");
		addField("CostGUID");
		addField("BranchGUID");
		addField("Mac");
		addField("IsAdmin");
		addField("IsUserCustomization");
		addField("IsShowPatternsOnly");
		addField("IsOfflineWorkOnly");
		addField("Type");
		addField("AlertPrice");
		addField("BanPrice");
	}
	
	@Override
	public final void initLayout() 
	{
		setContentView(R.layout.card_users);
		// The layout must be in place before startSetting looks up its views.
		startSetting();
	}
	
	@Override
	public final void saveDetails(String uGUID) 
	{
		try
		{
			// All UserPower rows of this user are deleted first; each of the six adapters then
			// saves its current list under the same uGUID.
			String sql="delete from UserPower where ParentGUID = '"+uGUID+"'";
			AppContext.getDb().execSQL(sql);
			ordersAdapter.save(uGUID);
			cardsAdapter.save(uGUID);
			billsAdapter.save(uGUID);
			bondsAdapter.save(uGUID);
			reportsAdapter.save(uGUID);
			generalAdapter.save(uGUID);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc198", e);
		}
	}
	
	@Override
	public final void onProgress(String ma, int progress)
	{
		super.onProgress(ma, progress);
		// The lists are rebuilt inside runOnUiThread because Android allows views to be changed
		// only on the UI thread, and onProgress may be called from another one.
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				try 
				{
					try
					{
						loadCardsList();
						loadOrdersList();
						loadBillsList();
						loadBondsList();
						loadReportsList();
						loadGeneralList();
					}
					catch (Exception e) 
					{
						ArbGlobal.addError("Acc197", e);
					}
				}
				catch (Exception e) 
				{
					ArbGlobal.addError("Acc194", e);
				}
			}
		});
	}
	
	@Override
	public final void deleteRecord() 
	{
		// A disabled admin box marks the master user, whose record cannot be deleted from this
		// card.
		if (!isAdminBox.isEnabled())
			showMes(R.string.meg_manager_deleted);
		else
			super.deleteRecord();
	}
	
	@Override
	public final boolean validateFields() 
	{
		// Admin and offline-only work are not kept together: when both are checked, offline-only
		// is cleared silently before the other checks run.
		if (isAdminBox.isChecked() && isOfflineWorkOnlyBox.isChecked())
			isOfflineWorkOnlyBox.setChecked(false);
		String password = passwordEdit.getStr();
		// Rejects a save whose two password boxes differ. After loadRecord both hold the
		// placeholder, so they match until one of them is edited.
		if (!confirmPasswordEdit.getStr().equals(password))
		{
			showMes(R.string.meg_check_Password);
			return false;
		}
		else if (!isAdminBox.isEnabled() && ! "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2".equals(AppContext.userGuid.toUpperCase()))
		{
			showMes(R.string.meg_you_have_permission_modify_master_user);
			return false;
		}
		return super.validateFields();
	}
	
	public final void loadCardsList()
	{
		try
		{
			ListView list=(ListView)findViewById(R.id.listUserCards);
			// keysArray and text are parallel, one label per key at the same index, and the
			// optional HR and clinic groups below append three entries to each array.
			String []keysArray=new String[]{"chart_accounts","chart_materials","list_materials","inventory_store","card_accounts","card_customers","card_waiters","card_tables","card_showrooms","card_parts","card_groups","card_materials","card_stores","card_taxes","card_prices","card_branchs","card_printers","card_notes","card_notes_cancel","card_appointments","card_type_appointments","smart_materials","barcode_printer","cost_center_card","card_currencies","exchange_currencies","offers_materials","card_users","bills_patterns"};
			String []text=new String[]{getLang(R.string.chart_accounts),getLang(R.string.chart_materials),getLang(R.string.inventory_settlement),getLang(R.string.manual_inventory),getLang(R.string.card_accounts),getLang(R.string.card_customers_supplier),getLang(R.string.card_waiters),getLang(R.string.card_tables),getLang(R.string.card_showrooms),getLang(R.string.card_parts),getLang(R.string.card_groups),getLang(R.string.card_materials),getLang(R.string.card_stores),getLang(R.string.card_taxes),getLang(R.string.card_prices),getLang(R.string.card_company_branches),getLang(R.string.card_printers),getLang(R.string.card_notes),getLang(R.string.card_notes_orders),getLang(R.string.card_appointments),getLang(R.string.types_appointments),getLang(R.string.smart_input),getLang(R.string.barcode_printer),getLang(R.string.card_cost),getLang(R.string.card_currencies),getLang(R.string.exchange_rates_bulletin),getLang(R.string.offers_materials),getLang(R.string.card_users),getLang(R.string.accounting_patterns_management)};
			if (AppSettings.isHrEnabled())
			{
				keysArray=concatArrays(keysArray,new String[]{"card_employees","card_salary_system","card_permanences"});
				text=concatArrays(text,new String[]{getLang(R.string.card_employees),getLang(R.string.calculating_salary_system),getLang(R.string.card_permanences)});
			}
			if (AppSettings.isClinicEnabled())
			{
				keysArray=concatArrays(keysArray,new String[]{"reviews","revisions_report","card_patients"});
				text=concatArrays(text,new String[]{getLang(R.string.reviews),getLang(R.string.reviews_report),getLang(R.string.card_patients)});
			}
			cardsAdapter=new PowerListAdapter(this,recordGuid,text,keysArray,null,true);				
			list.setAdapter(cardsAdapter);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc199", e);
		}
	}
	
	public final void loadOrdersList()
	{
		ArbDbCursor c=null,c2=null;
		try
		{
			String sql,sql2;
			// Only patterns with IsView = 1 are listed, and the name column comes from
			// AppContext.getNameField().
			sql=" select GUID, "+AppContext.getNameField()+" as Name"+
				" from PosPatterns "+
				" where IsView = 1 "+
				" order by Type, Ord ";
			sql2=" select GUID, "+AppContext.getNameField()+" as Name"+
				" from PosBondsPatterns "+
				" where IsView = 1 "+
				" order by Type, Ord ";
			c=AppContext.getDb().rawQuery(sql);
			c2=AppContext.getDb().rawQuery(sql2);
			// Both arrays are sized for all rows of the two cursors. For example, 2 POS patterns
			// and 3 POS bond patterns give length 5, filled at indices 0 to 1 and then 2 to 4.
			String[]keysArray=new String[c.getCountRow()+c2.getCountRow()];
			String[]text=new String[c.getCountRow()+c2.getCountRow()];
			// i starts at -1 and is incremented before each write, so the first row lands at 0 and
			// the second cursor carries on from where the first stopped.
			int i=-1;
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				i++;
				keysArray[i]=c.getGuid("GUID");
				text[i]=c.getStr("Name");
				c.moveToNext();
			}
			c2.moveToFirst();
			while (!c2.isAfterLast())
			{
				i++;
				keysArray[i]=c2.getGuid("GUID");
				text[i]=c2.getStr("Name");
				c2.moveToNext();
			}
			
			ListView list=(ListView)findViewById(R.id.listUserOrders);
			ordersAdapter=new PowerListAdapter(this,recordGuid,text,keysArray,null,true);				
			list.setAdapter(ordersAdapter);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc201", e);
		}
		finally
		{
			if (c!=null) c.close();
			if (c2!=null) c2.close();
		}
	}
	
	public final void loadBillsList()
	{
		ArbDbCursor c=null,c2=null,c3=null;
		try
		{
			String sql,sql2,sql3,where="";
			// For appType 1, 12 and 15 the extra condition is empty. For any other appType,
			// "(1=2)" is never true, so the assemble and transfer queries return no rows and only
			// bill patterns are listed.
			if (AppConfig.appType==1 || AppConfig.appType==12 || AppConfig.appType==15)
				where="";
			else
				where=" and (1=2) ";
			sql=" select GUID, "+AppContext.getNameField()+" as Name"+
				" from BillsPatterns "+
				" where IsView = 1 and Type <> 0 "+
				" order by Type, Ord ";
			sql2=" select GUID, "+AppContext.getNameField()+" as Name"+
				" from AssemblePatterns "+
				" where IsView = 1 "+where+
				" order by Ord ";
			sql3=" select GUID, "+AppContext.getNameField()+" as Name"+
				" from TransferPatterns "+
				" where IsView = 1 "+where+
				" order by Ord ";
			c=AppContext.getDb().rawQuery(sql);
			c2=AppContext.getDb().rawQuery(sql2);
			c3=AppContext.getDb().rawQuery(sql3);
			String[]keysArray=new String[c.getCountRow()+c2.getCountRow()+c3.getCountRow()];
			String[]text=new String[c.getCountRow()+c2.getCountRow()+c3.getCountRow()];
			int i=-1;
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				i++;
				keysArray[i]=c.getGuid("GUID");
				text[i]=c.getStr("Name");
				c.moveToNext();
			}
			c2.moveToFirst();
			while (!c2.isAfterLast())
			{
				i++;
				keysArray[i]=c2.getGuid("GUID");
				text[i]=c2.getStr("Name");
				c2.moveToNext();
			}
			c3.moveToFirst();
			while (!c3.isAfterLast())
			{
				i++;
				keysArray[i]=c3.getGuid("GUID");
				text[i]=c3.getStr("Name");
				c3.moveToNext();
			}

			ListView list=(ListView)findViewById(R.id.listUserBills);
			billsAdapter=new PowerListAdapter(this,recordGuid,text,keysArray,null,true);				
			list.setAdapter(billsAdapter);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc201", e);
		}
		finally
		{
			if (c!=null) c.close();
			if (c2!=null) c2.close();
			if (c3!=null) c3.close();
		}
	}
	
	public final void loadBondsList()
	{
		ArbDbCursor c=null;
		try
		{
			String sql;
			sql=" select GUID, "+AppContext.getNameField()+" as Name"+
				" from BondsPatterns "+
				" where IsView = 1 "+
				" order by Type, Ord ";
			c=AppContext.getDb().rawQuery(sql);
			// Two extra slots hold the fixed keys entry_bonds and entry_open_bond ahead of the
			// pattern rows. For example, 3 bond patterns give arrays of length 5.
			String[]keysArray=new String[c.getCountRow()+2];
			String[]text=new String[c.getCountRow()+2];
			keysArray[0]="entry_bonds";
			text[0]=getLang(R.string.entry_bonds);
			keysArray[1]="entry_open_bond";
			text[1]=getLang(R.string.open_entry_bond);
			// i starts at 1 so that the first pattern row lands at index 2, after the two fixed
			// entries.
			int i=1;
			c.moveToFirst();
			while (!c.isAfterLast())
			{
				i++;
				keysArray[i]=c.getGuid("GUID");
				text[i]=c.getStr("Name");
				c.moveToNext();
			}
			ListView list=(ListView)findViewById(R.id.listUserBonds);
			bondsAdapter=new PowerListAdapter(this,recordGuid,text,keysArray,null,true);				
			list.setAdapter(bondsAdapter);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc202", e);
		}
		finally
		{
			if (c!=null) c.close();
		}
	}
	
	public final void loadReportsList()
	{
		try
		{
			String []keysArray=new String[]{"report_graph"};
			String []text=new String[]{getLang(R.string.graph_report)};
			// modelArray runs parallel to keysArray and names the module each report belongs to;
			// its first entry belongs to report_graph.
			String []modelArray=new String[]{getLang(R.string.accounts)};
			if (AppConfig.appType==1 || AppConfig.appType==11)
			{
				keysArray=concatArrays(keysArray,new String[]{"sales_report","materials_report","bills_report","users_report","bond_report","bond_movement_report_pos","tax_pos_report","recycle_bin_pos_report","allow_cancel_order"});
				text=concatArrays(text,new String[]{getLang(R.string.sales_report),getLang(R.string.materials_report),getLang(R.string.parts_report),getLang(R.string.users_report),getLang(R.string.bonds_report),getLang(R.string.bond_movement_report),getLang(R.string.vat_report),getLang(R.string.recycle_bin),getLang(R.string.allowing_cancellation_orders)});
				// The count 9 must equal the number of keys added just above, or the module labels
				// shift out of line with the reports. The same holds for 17 and 1 further down.
				modelArray=addRepeated(modelArray,getLang(R.string.pos),9);			
			}
			// For appType 1 both groups are added, giving 1 + 9 + 17 = 27 keys, labels and module
			// names.
			if (AppConfig.appType==1 || AppConfig.appType==12 || AppConfig.appType==15)
			{
				keysArray=concatArrays(keysArray,new String[]{"account_statement","balances_customers","daily_movement_report","article_movement_report","materials_inventory_report","materials_profits_report","movements_summary_report","bills_profits_report","sales_bill_report","tax_bill_report","report_ledger","bond_movement_report_pos","tax_bond_report","trial_balance","final_accounts","record_usage_status","recycle_bin_report"});
				text=concatArrays(text,new String[]{getLang(R.string.account_statement),getLang(R.string.balances_customers),getLang(R.string.daily_movement_report),getLang(R.string.article_movement_report),getLang(R.string.materials_inventory_report),getLang(R.string.materials_profits_report),getLang(R.string.movements_summary),getLang(R.string.bills_profits_report),getLang(R.string.bills_report),getLang(R.string.vat_report_department_accounting),getLang(R.string.report_ledger),getLang(R.string.bond_movement_report),getLang(R.string.bond_tax_report),getLang(R.string.trial_balance),getLang(R.string.final_accounts),getLang(R.string.record_usage_status),getLang(R.string.recycle_bin)});
				modelArray=addRepeated(modelArray,getLang(R.string.accounts),17);
			}
			if (AppSettings.isHrEnabled())
			{
				keysArray=concatArrays(keysArray,new String[]{"permanence_report"});
				text=concatArrays(text,new String[]{getLang(R.string.permanence_report)});
				modelArray=addRepeated(modelArray,getLang(R.string.human_resources),1);			
			}
			ListView list=(ListView) findViewById(R.id.listUserReports);
			reportsAdapter=new PowerListAdapter(this,recordGuid,text,keysArray,modelArray,false);
			list.setAdapter(reportsAdapter);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc203", e);
		}
	}
	
	public final void loadGeneralList()
	{
		try
		{

			// Sixteen fixed general permissions, with their labels at the same index in text; the
			// HR and activation groups below append more when those features are enabled.
			String []keysArray=new String[]{"confidentiality","sync","setting","merger_and_send_billing", "merger_and_send_user_billing","appointments",
					"state_table","customer_screen","search_window","allow_price_change","show_cost_prices_materials", "balances_screen","allow_discount","allow_extra","allow_futures","allow_sale_none_material"};
			String []text=new String[]{getLang(R.string.confidentiality),getLang(R.string.sync),getLang(R.string.acc_setting),getLang(R.string.merger_and_send_billing),getLang(R.string.merge_all_users), getLang(R.string.appointments),
					getLang(R.string.state_tables),getLang(R.string.customer_screen),getLang(R.string.search_window),getLang(R.string.allow_price_change),getLang(R.string.show_cost_prices_materials),getLang(R.string.show_balances_accounts_screen), getLang(R.string.allow_discount),getLang(R.string.allow_extra),getLang(R.string.allow_sell_futures),getLang(R.string.allow_sale_material_found_warehouse)};
			if (AppSettings.isHrEnabled())
			{
				keysArray=concatArrays(keysArray,new String[]{"employee_permanence"});
				text=concatArrays(text,new String[]{getLang(R.string.employee_permanence)});
			}
			if (DeviceUtil.isActivationEnabled())
			{
				keysArray=concatArrays(keysArray,new String[]{"activation_options","activation_report","activation_movement_report"});
				text=concatArrays(text,new String[]{getLang(R.string.activation_manager),getLang(R.string.activation_report),getLang(R.string.activation_record)});
			}
			ListView list=(ListView) findViewById(R.id.listUserGeneral);
			generalAdapter=new PowerListAdapter(this,recordGuid,text,keysArray,null,false);
			list.setAdapter(generalAdapter);
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc833", e);
		}
	}

	public final void refreshFingerprintView()
	{
		try
		{
			// Three states are shown: no binding gives the plain icon with the delete button
			// hidden; a binding for this device gives the true icon; a binding for another device
			// gives the false icon. Both bound states show the delete button.
			if (fingerprintMac.equals(""))
			{
				fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint);
				fingerprintDeleteImage.setVisibility(View.GONE);
			}
			else
			{
				if (fingerprintMac.equals(DeviceUtil.getDeviceMac(this)))
				{
					fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_true);
					fingerprintDeleteImage.setVisibility(View.VISIBLE);
				}
				else
				{
					fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_false);
					fingerprintDeleteImage.setVisibility(View.VISIBLE);
				}
			}
			fingerprintText.setText(getLang(R.string.mes_put_fingerprint_image));
		}
		catch (Exception e) 
		{
			ArbGlobal.addError("Acc836", e);
		}
	}
	
	
	public final class FingerprintClickListener implements View.OnClickListener 
	{
		@Override
		public final void onClick(View v)
		{
			try 
			{
				int currentapiVersion=Build.VERSION.SDK_INT;
				// The fingerprint reader is used only on API level 23 (Android 6.0) or later;
				// older devices get a message and no reading starts.
				if (currentapiVersion < 23) 
				{
					fingerprintText.setText(getLang(R.string.mes_not_support_versions_android));
					return;
				}
				fingerprintText.setText(getLang(R.string.mes_please_press_fingerprint_button));
				fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_wait);
				// The status and result listeners must be set before start is called so that the
				// first callbacks are not lost.
				FingerprintReader reader=new FingerprintReader();
				reader.statusListener=new FingerprintReader.OnStatusListener() 
				{
					@Override
					public void onStatus(String text)
					{
						try 
						{
							fingerprintText.setText(text);	
						}
						catch (Exception e) 
						{
							ArbGlobal.addError("Acc832", e);
						}
					}	
				};
				reader.resultListener=new FingerprintReader.OnResultListener() 
				{
					@Override
					public void onResult(String text, boolean isOK) 
					{
						try 
						{
							// A good reading binds the user to this device's MAC; a failed one
							// clears the binding without changing the delete button's visibility.
							if (isOK)
							{
								fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_true);
								fingerprintText.setText(text);
								fingerprintMac=DeviceUtil.getDeviceMac(CardUsers.this);
								fingerprintDeleteImage.setVisibility(View.VISIBLE);
							}		       				
							else
							{
								fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_false);
								fingerprintText.setText(text);
								fingerprintMac="";
							}
						}
						catch (Exception e) 
						{
							ArbGlobal.addError("Acc834", e);
						}
					}
				};
				reader.start(CardUsers.this);
			}
			catch (Exception e) 
			{
				ArbGlobal.addError("Acc835", e);
			}
		}
	}

	public final class FingerprintDeleteListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View v)
		{
			// Only the value in memory is cleared; the Mac column becomes empty when the record is
			// next saved through the bind methods.
			fingerprintMac="";
			refreshFingerprintView();
		}
	}


	/**
	 * Appends count copies of text to MA1. A count of 0 returns MA1 itself, and the count must not
	 * be negative. For example, addRepeated({"a"}, "b", 2) gives {"a", "b", "b"}.
	 */
	public static String[] addRepeated(String []MA1,String text,int count)
	{
		if (count== 0)
			return MA1;
		String[]text1=new String[count];
		for (int u=0;u<count;u++)
		{
			text1[u]=text;
		}
		return concatArrays(MA1,text1);
	}
	
	/**
	 * Returns a new array holding MA1 followed by MA2. When MA1 is null, MA2 itself is returned
	 * rather than a copy, and MA2 must not be null.
	 */
	public static String[] concatArrays(String []MA1,String []MA2)
	{	
		if (MA1 == null) 
			return MA2;
		String []t=new String[MA1.length + MA2.length];
		for (int u=0;u<MA1.length;u++)
		{
			t[u]=MA1[u];
		}
		for (int u=0;u<MA2.length;u++)
		{
			t[MA1.length + u]=MA2[u];
		}
		return t;
	}
}
