/*
 * Lets the user create, edit and list offer records stored in the OffersForm table, with item rows
 * kept in OffersFormItems. At creation a layout is picked for the screen orientation, then
 * reloadSettingBill sets the bill-pattern flags and startSetting binds the header views before
 * handing over to the base setup. Saving goes through addRowMaster, modifiedRowMaster or
 * clickSave, then the addRow or modifiedRow override, then saveBill for validation, and then an
 * insert or update of the header followed by saveDetails for the items. getRecord fills the header
 * fields from one stored row, and the type spinner decides whether quantity or discount is
 * editable.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.OfferTypeSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class OffersMaterials extends BillsBase {


	/**
	 * Quantity input, enabled only while the offer type index is 0; saveBill rejects a value of
	 * zero whatever the type.
	 */
	private ArbDBEditText editQtyMain;
	/**
	 * Discount input, enabled only at type index 1, and stored in the DiscOffer column.
	 */
	private ArbDBEditText editDiscMain;
	private GroupsEdit editGroupsMain;
	private MaterialsEdit editMaterialsMain;
	private OfferTypeSpinner spinnerType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Both layouts must contain every view id that startSetting and changeType look up, or
			// findViewById returns null and setup fails into the logged exception.
			if(getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE)
				setContentView(R.layout.offers_materials_landscape);
			else
				setContentView(R.layout.offers_materials_portrait);
			reloadSettingBill();
		} catch (Exception e) {
			Global.addError("Acc286", e);
		}
	}


	private void reloadSettingBill() {
		try {
			// These pattern flags are set before startSetting is called, and startSetting ends by
			// calling the base setup.
			billsPatterns.isFieldPrice = true;
			billsPatterns.isFieldUnity = true;
			// The unity column is hidden unless at least two unities are configured; a count of 1
			// turns it off.
			if(Setting.showUnityCount()<2)
				billsPatterns.isFieldUnity = false;
			billsPatterns.isFieldNotes = false;
			billsPatterns.isAutoEntry = false;
			billsPatterns.isInput = false;
			billsPatterns.isAutoWarehouses = false;


			billsPatterns.priceFieldBill = Global.getPriceField(6);
			startSetting();
			gravityLayoutView(R.id.layoutTitleMain);
			gravityLayoutView(R.id.layoutTitleItems);
		} catch (Exception e) {
			Global.addError("Acc286", e);
		}
	}

	@Override
	public void startSetting() {
		// Number serves as both the code field and the latin name field, so the code and latin
		// name show the same value.
		tableName = "OffersForm";
		codeField = "Number";
		nameField = "Name";
		latinNameField = "Number";
		whereField = "";
		isShowCodeCard = false;
		isLatinCard = false;
		billsPatterns.isAutoEntry = false;
		billsPatterns.isFieldNotes = false;
		titleText = Global.getLang(R.string.offers_materials);
		// openPower runs before the PowerSave check further down, which hides the save area when
		// the result is Block.
		openPower("offers_materials", false, false);
		startButton(false);

		editName = findViewById(R.id.editName);
		editGroupsMain = findViewById(R.id.editGroupsMain);
		editGroupsMain.textViewID = findViewById(R.id.textGroupsMain);
		editGroupsMain.execute(this);

		editMaterialsMain = findViewById(R.id.editMaterialsMain);
		editMaterialsMain.textViewID = findViewById(R.id.textMaterialsMain);
		editMaterialsMain.execute(this);

		spinnerType = findViewById(R.id.spinnerType);
		spinnerType.execute(this);

		editQtyMain = findViewById(R.id.editQtyMain);
		editDiscMain = findViewById(R.id.editDiscMain);

		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				changeType();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});


		if(PowerSave() == ArbDbClass.TypeFieldUser.Block) {
			View layoutSave = findViewById(R.id.layoutSave);
			layoutSave.setVisibility(View.GONE);
		}

		// The base setup runs last, after every header view field has been assigned.
		super.startSetting();
	}

	public void changeType()
	{
		try {
			 // type 0 uses quantity and item details, type 1 uses a discount
			 int type = spinnerType.getIndex();
			 // Index 0 enables only quantity and shows the item details, and index 1 enables only
			 // discount; any other index disables both. INVISIBLE hides the details but keeps
			 // their space in the layout.
			 editQtyMain.setEnabled(type==0);
			 editDiscMain.setEnabled(type==1);
			 if(type==0)
				 findViewById(R.id.include_bill_details).setVisibility(View.VISIBLE);
			 else
				 findViewById(R.id.include_bill_details).setVisibility(View.INVISIBLE);			 
		}
		catch (Exception e)
        {
            Global.addError("Acc781", e);
        }
	}

	public void clearRow()
	{
		// The base class clears its own state first. The quantity then resets to 1.0, so a new
		// record passes saveBill's nonzero quantity check without any edit.
		super.clearRow();
		try {
			editGroupsMain.clear();
			editMaterialsMain.clear();
			editQtyMain.setQty(1.0);
			reloadTotal();
			startChangeCard();
		}
		catch (Exception e)
        {
            Global.addError("Acc509", e);
        }
	}

	public void getRecord(final String guid)
	{
		super.getRecord(guid);
		try {
			// Reads one header row by its GUID; if no row matches, no field is changed.
			String where = " where GUID = '"+guid+"'";
			String sql = " select Number, Name, Type, DiscOffer, GroupGUID, MaterialGUID, Qty from "+tableName;
			sql += where;
			final ArbDbCursor c = Global.con().rawQuery(sql);
			c.moveToFirst();
			if (!c.isAfterLast())
			{
				// The fields are filled on the UI thread, and the cursor stays open until this
				// runnable has read it and closed it.
				runOnUiThread( new Runnable() {	public void run() 
				{
				try {
					editName.setStr(c.getStr("Name"));
					editGroupsMain.setGUID(c.getGuid("GroupGUID"));
					editMaterialsMain.setGUID(c.getGuid("MaterialGUID"));
					editQtyMain.setQty(c.getDouble("Qty"));
					editDiscMain.setPrice(c.getDouble("DiscOffer"));
					spinnerType.setIndex(c.getInt("Type"));
					// Items are cleared before reloadDetails(true) and reloadTotal, so the grid
					// and total show only the loaded record's rows.
					clearItems();
					if(c!=null)
						c.close();									
					reloadDetails(true);
					reloadTotal();
				}
				catch (Exception e)
		        {
		            Global.addError("Acc783", e);
		        }
				}});
			}
		}
		catch (Exception e)
        {
            Global.addError("Acc782", e);
        }
	}


	public void addRowMaster(final View view, final boolean isClear, final boolean isRefresh)
	{
		// Each of these three entry points calls addItems(false) before the base handler runs.
		addItems(false);
		super.addRowMaster(view, isClear, isRefresh);
	}

	public void modifiedRowMaster(final View view, final boolean isClear, final boolean isRefresh)
	{
		addItems(false);
		super.modifiedRowMaster(view, isClear, isRefresh);
	}

	public void clickSave(View view)
	{
		addItems(false);
		super.clickSave(view);
	}

	public boolean addRow(final boolean isClear, final boolean isRefresh, String groupGuid, String materialGuid, double qty, double disc, String name, int type)
	{
		try {
			// The new Number is the current maximum plus one, so with a maximum of 41 the new
			// record gets 42. whereField is empty, so the maximum is taken over the whole table.
			int number = ArbDbGlobal.getMaxNumber(tableName, whereField) +1;
			String guid = Global.newGuid();
			String sql = " insert into "+tableName+" ";
			sql += " (Number, GUID, GroupGUID, MaterialGUID, Qty, DiscOffer, Name, Type, ModifiedDate, UserGUID) ";
			sql += " values ";
			sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

			ArbDbStatement statement = Global.con().compileStatement(sql);
			statement.bindInt(1, number);
			statement.bindGuid(2, guid);
			statement.bindGuid(3, groupGuid);
			statement.bindGuid(4, materialGuid);
			statement.bindDouble(5, qty);
			statement.bindDouble(6, disc);
			statement.bindStr(7, name);
			statement.bindInt(8, type);
			statement.bindDateTime(9, Global.getDateTimeNow());
			statement.bindGuid(10, Global.userGUID);
			statement.executeInsert();

			// Items are saved under the new header GUID only after the header insert has
			// succeeded.
			saveDetails(guid, false, billsPatterns.isInput);

			// Storing the new GUID as currentGuid makes a later modifiedRow update this same
			// record.
			currentGuid = guid;
			runOnUiThread( new Runnable() {	public void run() 
			{
				// Clearing happens on the UI thread, and only when both isClear and the
				// isNewAfterAdd setting are true.
				if(isClear && ArbDbSetting.isNewAfterAdd)
					clearRow();
			}});
			Global.showMes(R.string.meg_added_successfully);
			return true;
		} catch (Exception e) {
			Global.addError("Acc1039", e);
			return false;
		}
	}

	public boolean modifiedRow(final boolean isClear, final boolean isRefresh, String groupGuid, String materialGuid, double qty, double disc, String name, int type)
	{
		try {
			String sql = " update "+tableName+" ";
			sql += " set  GroupGUID = ?, MaterialGUID = ?, Qty = ?, DiscOffer = ?, Name = ?, Type = ?, ";
			sql += " ModifiedDate = ?, UserGUID = ? ";
			sql += " where GUID = ? ";

			ArbDbStatement statement = Global.con().compileStatement(sql);
			statement.bindGuid(1, groupGuid);
			statement.bindGuid(2, materialGuid);
			statement.bindDouble(3, qty);
			statement.bindDouble(4, disc);
			statement.bindStr(5, name);
			statement.bindInt(6, type);
			statement.bindDateTime(7, Global.getDateTimeNow());
			statement.bindGuid(8, Global.userGUID);
			// The update targets currentGuid, so a current record must be set before this runs.
			statement.bindGuid(9, currentGuid);
			statement.executeUpdate();

			saveDetails(currentGuid, false, billsPatterns.isInput);
			runOnUiThread( new Runnable() {	public void run() 
			{
				if(isClear && ArbDbSetting.isNewAfterModified)
					clearRow();
			}});
			Global.showMes(R.string.meg_update_successfully);
			return true;
		} catch (Exception e) {
			Global.addError("Acc648", e);
			return false;
		}
	}

	public boolean saveBill(final boolean isClear, final boolean isRefresh, boolean isAdd)
	{
		try {

			// A record with no item rows is rejected only at type index 0; a discount offer at
			// index 1 may be saved without items.
			if(getTotalRows()==0 && spinnerType.getIndex()==0)
			{
				Global.showMes(R.string.meg_no_details);
				return false;
			}
			final String groupGuid = editGroupsMain.getGUID();
			final String materialGuid = editMaterialsMain.getGUID();
			final String name = editName.getStr();
			final int type = spinnerType.getIndex();
			final double qty = editQtyMain.getDouble();
			final double disc = editDiscMain.getDouble();

			if(name.equals(""))
			{
				Global.showMes(R.string.meg_check_name);
				return false;
			}
			// The quantity check applies even at type 1, where the field is disabled but still
			// holds its last value, such as 1.0 after clearRow.
			if(qty==0)
			{
				Global.showMes(R.string.meg_check_qty);
				 return false;
			}

			// isAdd selects an insert or an update; both return false after logging any exception.
			if(isAdd)
				return addRow(isClear, isRefresh, groupGuid, materialGuid, qty, disc, name, type);
			else
				return modifiedRow(isClear, isRefresh, groupGuid, materialGuid, qty, disc, name, type);
		} catch (Exception e) {
			Global.addError("Acc402", e);
			return false;
		}
	}

	@Override
	public boolean addRow(boolean isClear, boolean isRefresh) throws Exception {
		 // The base addRow result is ignored, and the return value comes from saveBill alone.
		 super.addRow(isClear, isRefresh);
		 return saveBill(isClear, isRefresh, true);
	}

	@Override
	public boolean modifiedRow(boolean isClear, boolean isRefresh) throws Exception {
		 super.modifiedRow(isClear, isRefresh);
		 return saveBill(isClear, isRefresh, false);
	}

	@Override
	public void deleteRow() throws Exception {
		super.deleteRow();
	}

	public void clickPrint(View view)
	{
		clickPrintBill(false);
	}

	public void clickPrintBill(final boolean isShow)
	{
		try {

			addItems(false);
			// The wait dialog is cancelled from a background thread after a sleep of 1 ms.
			final ProgressDialog dialog1 = ProgressDialog.show(OffersMaterials.this,"",ArbDbGlobal.getLang(com.dalvevex.arbdatabase.R.string.print_please_wait), true);				 
		    Thread th = new Thread(){					 
				public void run(){
					try{
						sleep(1);
						dialog1.cancel();
					}
					catch(Exception e){Global.addError("Acc479", e);}
				}
			};
			th.start();
		}
		 catch (Exception e)
	    {
	        Global.addError("Acc903", e);
	    }
	}

	@Override
	public String getSqlAdapter(final String search) 
	{	
		String sql = "";
		super.getSqlAdapter(search);
		try {
			String where2 = "";
			String where = getwhereAdapter();
			// Single quotes in the search text are doubled, so O'Neil becomes O''Neil inside the
			// LIKE pattern.
			if(!search.equals(""))
				where2 += " (coalesce(OffersForm.Name, '') LIKE '%"+search.replace("'", "''")+"%') ";

			// Number is selected twice, once as Number and once as Code, for the list adapter's
			// columns.
			sql = " select OffersForm.Number as Number, OffersForm.GUID as GUID, OffersForm.Number as Code, OffersForm.Name ";
			sql += " from OffersForm ";
			
			 // The search filter and the adapter filter are joined with and when both are present;
			 // either one alone becomes the only where clause.
			 if(!where2.equals(""))
			 {
				 sql += " where "+where2;				   
				 if(!where.equals(""))
					 sql += " and "+where;			     
			 }
			  else if(!where.equals("")) {
				 sql += " where "+where;		     				
			 }
		}
		 catch (Exception e)
        {
            Global.addError("Acc259", e);
        }
		
		// Returns an empty string if an exception occurs before the SQL is built.
		return sql;
	}


	
	public String getTableBillsAdapter() {			
		return "OffersFormItems";
	}
}
