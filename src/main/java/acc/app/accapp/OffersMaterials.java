/*
 * Shows and edits offer forms stored in OffersForm, each tied to a group, a material, an offer
 * type, a quantity and a discount, with detail items in a grid inherited from BaseRecordActivity.
 * onCreate picks a layout and calls initLayout, which runs startSetting to bind the widgets before
 * handing control to the base class. Saving goes through saveEdit or saveNew, then saveItem to
 * validate, then insertItem or updateItem to write the header row. Both writers then save the
 * details and rebuild the OffersFormSource rows through the static deleteOfferSources. loadRecord
 * reads one row back and fills the widgets on the UI thread.
 */
package acc.app.accapp;

import a.BaseRecordActivity;
import a.AppConstants;
import a.PrintProgressThread;

import acc.app.acclib.GroupsEdit;
import acc.app.acclib.MaterialsEdit;
import acc.app.acclib.OfferTypeSpinner;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.DbSetting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

/**
 * The widget fields below are public and are assigned in startSetting, so they are null until that
 * has run.
 */
public class OffersMaterials extends BaseRecordActivity{

	public GroupsEdit groupsEdit;
	public MaterialsEdit materialsEdit;
	public OfferTypeSpinner typeSpinner;
	public ArbDBEditText qtyEdit, discountEdit;
	
	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		try{
			// AppSettings.isLandscape is read once here; the layout chosen is kept for the life of
			// the activity.
			if(AppSettings.isLandscape)
				setContentView(R.layout.offers_materials_landscape);
			else
				setContentView(R.layout.offers_materials_portrait);
			
			initLayout();
			
		}
		catch(Exception ex){
			ArbGlobal.addError("Acc286", ex);
			// Any failure while building the layout is logged and the form is closed instead of
			// being left half set up.
			errorSettingClose();
		}
	}

	public final void initLayout() {
		detailsSettings.showDetails = true;
		// Details can be edited only at permission level 2 or higher; below that the grid is still
		// shown.
		detailsSettings.editDetails = AppSettings.getPermissionLevel() >= 2;
		detailsSettings.showUnits = false;
		detailsSettings.showNotes = false;
		detailsSettings.updateCosts = false;
		detailsSettings.showBarcode = false;
		// startSetting, which runs next, assigns settingKey, showNotes and showUnits again, so its
		// values are the ones in force afterwards.
		detailsSettings.settingKey = DbSetting.keys[6];
		
		startSetting();
		super.gravityLayoutView(R.id.layoutTitleMain);
		super.gravityLayoutView(R.id.layoutTitleItems);
		// Cleared only after startSetting and the title layouts are done, so the base class treats
		// everything before this point as startup.
		isStarting = false;
	}

	@Override
	public final void startSetting(){
		super.tableName = "OffersForm";
		super.codeField = "Number";
		super.nameField = "Name";
		super.orderField = "Number";
		
		// An empty condition makes buildListQuery and the numbering in insertItem cover the whole
		// table.
		super.whereCondition = "";
		super.useGroups = false;
		super.useBranches = false;
		
		super.detailsSettings.settingKey = DbSetting.keys[0];
		super.detailsSettings.showNotes = false;
		super.detailsSettings.showUnits = false;
		super.title = AppContext.getResString(R.string.offers_materials);
		
		super.setupForm("offers_materials", false, false);
		super.setupButtons(false);
		
		super.nameEdit = (ArbDBEditText) findViewById(R.id.editName);
		
		this.groupsEdit = (GroupsEdit) findViewById(R.id.editGroupsMain);
		this.groupsEdit.nameView = (TextView) findViewById(R.id.textGroupsMain);
		this.groupsEdit.init(this, false);
		
		this.materialsEdit = (MaterialsEdit) findViewById(R.id.editMaterialsMain);
		this.materialsEdit.nameView = (TextView) findViewById(R.id.textMaterialsMain);
		this.materialsEdit.init(this, false);
		
		this.typeSpinner = (OfferTypeSpinner) findViewById(R.id.spinnerType);
		// If the spinner fails to initialise the error is only logged, and setup goes on with the
		// remaining widgets.
		try {
			this.typeSpinner.init(this, null, AppConstants.offerTypes);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc229", ex);
		}
		
		this.qtyEdit = (ArbDBEditText) findViewById(R.id.editQtyMain);
		this.discountEdit = (ArbDBEditText) findViewById(R.id.editDiscMain);
		
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			@Override
			public final void onItemSelected(final AdapterView<?> arg0, View arg1, final int position, long arg3) {
				try {
					// Type index 0 takes a quantity and shows the details grid, and index 1 takes
					// a discount; any other index disables both fields and hides the grid.
					int index = typeSpinner.getIndex();
					qtyEdit.setEnabled(index == 0);
					discountEdit.setEnabled(index == 1);
					
					// INVISIBLE rather than GONE keeps the space of the details section in the
					// layout while it is hidden.
					if(index == 0)
						findViewById(R.id.include_bill_details).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.include_bill_details).setVisibility(View.INVISIBLE);
					
				} catch (Exception ex) {
					ArbGlobal.addError("Acc781", ex);
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> arg0) {
			}
		});
				
		// In Block mode the save area is removed so the record can only be viewed.
		if (super.getAccessMode() == AccessMode.Block) {
			findViewById(R.id.layoutSave).setVisibility(View.GONE);
		}

		// The base setup runs only after nameEdit and the other widgets are bound, because it
		// works with the fields assigned above.
		super.startSetting();
		finishSetting();
	}
	
	@Override
	public final String buildListQuery(String filterText) {
		super.buildListQuery(filterText);
		
		String sql="";

		try{
			// The query is built from the select, from and where parts.
			String firstPart, middlePart;
			middlePart = whereCondition;
			
			// Single quotes in the filter are doubled before being placed in the LIKE literal.
			// Example: filter ab with an empty whereCondition gives a query ending in " where
			// (coalesce(OffersForm.Name, '') LIKE '%ab%') ".
			if(!filterText.equals(""))
				firstPart = " (coalesce(OffersForm.Name, '') LIKE '%" + filterText.replace("'", "''") + "%') ";
			else
				firstPart = "";
			
			// 1- Select part of query.
			sql= " select OffersForm.Number as Number, OffersForm.GUID as GUID, OffersForm.Number as Code, OffersForm.Name ";
			    
			// 2- From part of query.
        	sql= sql + " from OffersForm ";
			
			// 3- Where part of query.
			if(!firstPart.equals("")){
				// The filter comes first and whereCondition is appended with and; when only
				// whereCondition is set it becomes the whole where clause.
				sql= sql + " where " + firstPart;
				if(!middlePart.equals(""))
					sql= sql + " and " + middlePart;
			}
			else if(!middlePart.equals(""))
				sql= sql + " where " + middlePart;
		}
		catch(Exception ex){
			ArbGlobal.addError("Acc259", ex);
		}
	
		return sql;
	}

	@Override
	public final boolean saveEdit(boolean openEdit, boolean clearGroup) throws Exception {
		super.saveEdit(openEdit, clearGroup);
		return saveItem(openEdit, clearGroup, false);
	}

	@Override
	public final void onPrepareSave() {
		finishEditing(false);
		super.onPrepareSave();
	}

	@Override
	public final boolean saveNew(boolean openEdit, boolean clearGroup) throws Exception {
		super.saveNew(openEdit, clearGroup);
		return saveItem(openEdit, clearGroup, true);
	}

	@Override
	public final void onPrepareClose() {
		finishEditing(false);
		super.onPrepareClose();
	}
	
	public final boolean saveItem(boolean openEdit, boolean clearGroup, boolean isNew) {
		try {
			// Details are required only for type 0, since the grid is hidden for the other types.
			if (detailsGrid.getCount() == 0 && typeSpinner.getIndex() == 0) {
				AppContext.showMessage(R.string.meg_no_details);
				return false;
			}

			String groupGuid = this.groupsEdit.getGUID();
			String materialGuid = this.materialsEdit.getGUID();
			String name = this.nameEdit.getStr();
			int type = this.typeSpinner.getIndex();
			double qty = this.qtyEdit.getDouble();
			double discount = this.discountEdit.getDouble();

			if (name.equals("")) {
				AppContext.showMessage(R.string.meg_check_name);
				return false;
			}

			// This check applies to every type, including the discount type; clearInputs sets the
			// quantity to 1, so a new record passes unless the user clears it.
			if (qty == 0) {
				AppContext.showMessage(R.string.meg_check_qty);
				return false;
			}

			if (isNew)
				return insertItem(openEdit, groupGuid, materialGuid, qty, discount, name, type);
			else
				return updateItem(openEdit, groupGuid, materialGuid, qty, discount, name, type);
		} catch (Exception ex) {
			// Every failure path returns false, so the caller can tell that nothing was written.
			ArbGlobal.addError("Acc402", ex);
			return false;
		}
	}

	public final boolean insertItem(boolean openEdit, String groupGuid, String materialGuid, double qty, double discount, String name, int type) {
		try {
			// Read new number.
			int number = AppContext.getMaxNumber(tableName, whereCondition) + 1;
			String guid = ArbSQLGlobal.newGuid();

			// Build query.
			String sql = " insert into " + tableName + "  (Number, GUID, GroupGUID, MaterialGUID, Qty, DiscOffer, Name, Type, ModifiedDate, UserGUID) ";
			sql += " values ";
			sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

			// Bind parameters to statement and execute inserting.
			ArbDbStatement stat = AppContext.getDatabase().compileStatement(sql);
			stat.bindInt(1, number);
			stat.bindGuid(2, guid);
			stat.bindGuid(3, groupGuid);
			stat.bindGuid(4, materialGuid);
			stat.bindDouble(5, qty);
			stat.bindDouble(6, discount);
			stat.bindStr(7, name);
			stat.bindInt(8, type);
			stat.bindDateTime(9, AppContext.getDateTimeNow());
			stat.bindGuid(10, AppContext.userGUID);
			stat.executeInsert();
                        
			// Save the details and rebuild the offer sources.
			this.currentGUID = guid;
                        // currentGUID is set first so the details are stored under the new offer's
                        // GUID.
                        saveDetails(this.currentGUID, false, detailsSettings.updateCosts);

			// Old source rows for this GUID are removed and rebuilt from the current patterns
			// after every insert.
			deleteOfferSources(guid);

			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Runs on the UI thread because save may be called off it; the second argument
					// is false here and true after an update.
					setAutoValues(openEdit, false, true, "");
				}
			});

			AppContext.showMessage(R.string.meg_added_successfully);
			return true;
		} catch (Exception ex) {
			ArbGlobal.addError("Acc1039", ex);
			return false;
		}
	}

	public final boolean updateItem(boolean openEdit, String groupGuid, String materialGuid, double qty, double discount, String name, int type) {
		try {
			// Build query.
			String sql = " update " + tableName + " set "
					+ " GroupGUID = ?, MaterialGUID = ?, Qty = ?, DiscOffer = ?, Name = ?, Type = ?, ModifiedDate = ?, UserGUID = ? "
					+ " where GUID = ? ";

			// Bind parameters to statement and execute updating.
			ArbDbStatement stat = AppContext.getDatabase().compileStatement(sql);
			stat.bindGuid(1, groupGuid);
			stat.bindGuid(2, materialGuid);
			stat.bindDouble(3, qty);
			stat.bindDouble(4, discount);
			stat.bindStr(5, name);
			stat.bindInt(6, type);
			stat.bindDateTime(7, AppContext.getDateTimeNow());
			stat.bindGuid(8, AppContext.userGUID);
			// Number and GUID are never changed by an update; the row is found through
			// currentGUID.
			stat.bindGuid(9, currentGUID);
			stat.executeUpdate();
                        
			// Save the details and rebuild the offer sources.
			saveDetails(this.currentGUID, false, detailsSettings.updateCosts);
			deleteOfferSources(this.currentGUID);

			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					setAutoValues(openEdit, true, true, "");
				}
			});

			AppContext.showMessage(R.string.meg_update_successfully);
			return true;
		} catch (Exception ex) {
			ArbGlobal.addError("Acc648", ex);
			return false;
		}
	}

	@Override
	public final void clearInputs() {
		super.clearInputs();
		
		try {
			this.groupsEdit.clear();
			this.materialsEdit.clear();
			
			// A new blank record starts with a quantity of 1, which passes the zero check in
			// saveItem.
			qtyEdit.setQty(1);
			refreshDetails();
			resetFocus();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc509", ex);
		}
	}

	@Override
	public final void deleteRecord() throws Exception {
            
		// Source rows keyed by this offer are removed before the base class deletes the offer
		// itself.
		AppContext.getDatabase().execSQL("delete from OffersFormSource where ParentGUID = '" + this.currentGUID + "'");
		
		super.deleteRecord();
	}

	@Override
	public final void loadRecord(String GUID, int index) throws Exception {
		super.loadRecord(GUID, index);
		
		String where = " where GUID = '" + GUID + "'";
		String sql = " select Number, Name, Type, DiscOffer, GroupGUID, MaterialGUID, Qty, SecurityID, ModifiedDate, UserGUID from " + this.tableName;
		
		sql += where;

		ArbDbCursor cur = AppContext.getDatabase().rawQuery(sql);
		// If the GUID matches no row, nothing is loaded and the widgets keep their previous
		// values.
		cur.moveToFirst();

		if (!cur.isAfterLast()) {
			loadBaseFields(cur);
			
                        // OffersForm has no BillOutGUID; the items are saved under the offer's own GUID.
                        detailsGrid.loadBill(GUID);
			
			// The cursor is read inside this runnable and closed in its finally block, so it stays
			// open until the runnable has run.
			runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							nameEdit.setStr(cur.getStr("Name"));

							groupsEdit.setGUID(cur.getGuid("GroupGUID"));
							materialsEdit.setGUID(cur.getGuid("MaterialGUID"));

							qtyEdit.setQty(cur.getDouble("Qty"));
							// The discount is shown through setPrice, while the quantity uses
							// setQty, so each field gets its own formatting.
							discountEdit.setPrice(cur.getDouble("DiscOffer"));

							typeSpinner.setIndex(cur.getInt("Type"));
							
							refreshLabels();
							setRecordLoaded(true);
							    
							refreshDetails();
						} catch (Exception ex) {
							ArbGlobal.addError("Acc783", ex);
						} finally {
							try {
								if (cur != null) 
									cur.close();
								
								// The grid is refreshed even when filling the fields failed, so it
								// shows the details loaded by loadBill.
								detailsGrid.refresh();
							} catch (Exception ex) {
								ArbGlobal.addError("Acc777", ex);
							}
						}
					}
				}
			);
		}
		
	}
	
	@Override
       public void clickSave(View view) {
			// Any pending edit is ended before the base save runs, so the value being typed is
			// included.
			finishEditing(false);
			super.clickSave(view);
       }
	
	@Override
	public final String getItemTableName() {
		// Detail item rows of an offer are kept in OffersFormItems.
		return "OffersFormItems";
	}
	
	/**
	 * Replaces all OffersFormSource rows of an offer: one row per visible PosPattern with
	 * TypeMerge 0, then one per matching BillsPattern. Numbers run on across both queries, so two
	 * POS patterns and three bill patterns give 1 and 2, then 3, 4 and 5. It is static, so it can
	 * be run for any offer GUID without the activity.
	 */
	public static void deleteOfferSources(String parentGuid) throws Exception {
		String sql = "delete from OffersFormSource where ParentGUID = '" + parentGuid + "'";
		AppContext.getDatabase().execSQL(sql);
		
		int index = 0;
		
		// Insert pos patterns.
		String query = " select GUID from PosPatterns where (IsView = 1) and (TypeMerge = 0) ";
		// Patterns are read through the read database while the inserts go through the write
		// database returned by getDatabase.
		ArbDbCursor cursor = AppContext.getReadDatabase().rawQuery(query);

		try {
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
				index++;
				insertPatternSource(index, parentGuid, cursor.getGuid("GUID"));
			}
		} finally {
			cursor.close();
		}
		
		// Insert bills patterns.
		query = " select GUID from BillsPatterns where (IsView = 1) and (Type = 1) and (BillType = 1) and (IsNotPostWarehouses = 0) ";
		cursor = AppContext.getReadDatabase().rawQuery(query);
		
		try {
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
				index++;
				insertPatternSource(index, parentGuid, cursor.getGuid("GUID"));
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Each source row gets a fresh GUID; number gives its position in the list built by
	 * deleteOfferSources.
	 */
	public static void insertPatternSource(int number, String parentGuid, String patternGuid) throws Exception{
		String sql = " insert into OffersFormSource  (Number, GUID, PatternGUID, ParentGUID) values (?, ?, ?, ?)";
		ArbDbStatement stat = AppContext.getDatabase().compileStatement(sql);
		
		stat.bindInt(1, number);
        stat.bindGuid(2, ArbSQLGlobal.newGuid());
        stat.bindGuid(3, patternGuid);
        stat.bindGuid(4, parentGuid);
        stat.executeInsert();
	}
	
	@Override
       public void clickPrint(View view) {
			
    	   try{
				// Pending edits are ended first so the printed data matches the screen.
				finishEditing(false);
				
	            // The dialog is indeterminate, and the print thread is handed it so it can be
	            // closed when printing ends.
	            final ProgressDialog progressDialog = ProgressDialog.show(this, "", AppContext.getResString(R.string.print_please_wait), true);
	            
	            new PrintProgressThread(progressDialog).start();
			
			}
			catch(Exception ex){
				ArbGlobal.addError("Acc903", ex);
			}
		}
}
