/*
 * Builds and launches a materials inventory report. startReport binds the filter widgets to this
 * report: users, groups, materials, stores, parts, cost, price, price policy, unit, currency and
 * checkboxes. reloadColumn declares the 13 output columns. When OK is pressed, clickOK reads those
 * widgets and builds one of two queries. If isUseReportWin is set, it builds an EXECUTE call to
 * the proInventoryChecklist procedure; otherwise it builds an aggregated SQLite query over bill
 * items. It then starts MaterialsInventoryPreview with the query and header extras. The price
 * spinner's listener calls changePrice, which keeps the price policy controls enabled only while
 * the first price entry is selected.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldavik.acclib.CostEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PricePolicySpinner;
import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.StoresEdit;
import com.taldavik.acclib.UnitySpinner;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class MaterialsInventoryReport extends GeneralReport {
	private CurrencySpinner spinnerCurrency;
	private GroupsEdit editGroups;
	private MaterialsEdit editMaterials;
	private StoresEdit editStores;
	private UsersEdit editUsers;
	/**
	 * The selected index decides the price type; index 0 also enables the price policy spinner and
	 * feeds the typePrice calculation in clickOK.
	 */
	private PriceSpinner spinnerPrice;
	private PricePolicySpinner spinnerPricePolicy;
	private CheckBox checkIncludeTax;
	private TextView textPricePolicy;
    private CostEdit editCost;
    private CheckBox checkEmptyMaterials;
    private PartsEdit editParts;
    private CheckBox checkStoreMaterials;
    private CheckBox checkServiceMaterials;
    /**
     * Its getUnity() text is placed after every "Case" in the SQLite query, and its index minus
     * one is passed to the procedure.
     */
    private UnitySpinner spinnerUntiy;

    //
    // GeneralReport
    //
	@Override
	public int getTitleID() {
		return R.string.materials_inventory_report;
	}

	//
	// GeneralReport
	//
	@Override
	public int getLayoutID() {
		// Sets optionSaveGUID as a side effect before returning the layout id.
		optionSaveGUID = "materials_inventory_report";
		return R.layout.materials_inventory_report;
	}

	//
	// GeneralReport
	//
	@Override
	public void startReport(View view) {
		// The base call runs first; editStartDate and editEndDate, read later in clickOK, are
		// inherited fields.
		super.startReport(view);

		textPricePolicy = (TextView) view.findViewById(R.id.textPricePolicy);

		editUsers = (UsersEdit) view.findViewById(R.id.editUsers);
		// Each editor below is looked up and then bound to this report through execute(this)
		// before any of its GUIDs are read in clickOK.
		editUsers.execute(this);

		editGroups = (GroupsEdit) view.findViewById(R.id.editGroups);
		editGroups.execute(this);

		editMaterials = (MaterialsEdit) view.findViewById(R.id.editMaterials);
		editMaterials.execute(this);

		editStores = (StoresEdit) view.findViewById(R.id.editStores);
		editStores.execute(this);

        editParts = (PartsEdit) view.findViewById(R.id.editParts);
        editParts.execute(this);

        editCost = (CostEdit) view.findViewById(R.id.editCost);
		editCost.execute(this);

		checkIncludeTax = (CheckBox) view.findViewById(R.id.checkIncludeTax);
        checkStoreMaterials = (CheckBox) view.findViewById(R.id.checkStoreMaterials);
        checkServiceMaterials = (CheckBox) view.findViewById(R.id.checkServiceMaterials);
        checkEmptyMaterials = (CheckBox) view.findViewById(R.id.checkEmptyMaterials);

		spinnerPrice = (PriceSpinner) view.findViewById(R.id.spinnerPrice);
		spinnerPrice.execute(this, true);
		// Starting at index 0 leaves the price policy spinner meaningful, because changePrice
		// enables it only for that index.
		spinnerPrice.setSelection(0);

		spinnerCurrency = (CurrencySpinner) view.findViewById(R.id.spinnerCurrency);
		spinnerCurrency.execute(this);

		spinnerPrice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				changePrice();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

        spinnerUntiy = (UnitySpinner) view.findViewById(R.id.spinnerUntis);
        spinnerUntiy.execute(this);

        // A single-unit setup hides the unit picker, and reloadColumn also registers Unity through
        // addColumnGuid in that case.
        if (Setting.showUnityCount() < 2)
            view.findViewById(R.id.layoutUnity).setVisibility(View.GONE);
		
		// The currency row is shown only in procedure mode, since only that branch passes
		// spinnerCurrency's GUID.
		if (Setting.isPartCurrency() && isUseReportWin)
			view.findViewById(R.id.layoutCurrency).setVisibility(View.VISIBLE);

        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            view.findViewById(R.id.layoutStores).setVisibility(View.GONE);

		spinnerPricePolicy = (PricePolicySpinner) view.findViewById(R.id.spinnerPricePolicy);
		spinnerPricePolicy.execute(this);
        // The default policy index is 2; clickOK sends it as indexCost and, when the price index
        // is 0, adds it into typePrice.
        spinnerPricePolicy.setSelection(2);

        // When the cost part is off, the cost editor's tag is cleared and its layout keeps the
        // visibility set in the layout file.
        if (Setting.isPartCost()) {
            view.findViewById(R.id.layoutCost).setVisibility(View.VISIBLE);
        } else editCost.setTag(null);

		// Loads the bill pattern choices; getOption and getOptionMSSQL in clickOK return the
		// patterns picked here.
		startOption(Global.conSync(), Global.getBillPatternsList(""), R.string.bills_patterns);
	}

	//
	// GeneralReport
	//
	@Override
	public void setEndHistory() {
		// Both held GUIDs are written to the materials editor; the material GUID is applied
		// second, so it wins when both differ from the zero GUID.
		super.setEndHistory();

		if (!cardHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
			editMaterials.setGUID(cardHoldGUID);
		}

		if (!materialHoldGUID.equals("00000000-0000-0000-0000-000000000000")) {
			editMaterials.setGUID(materialHoldGUID);
		}
	}

	//
	// GeneralReport
	//
	@Override
	public void reloadColumn() {
		super.reloadColumn();

		// The 13 columns below follow the same order as the columns of the SQLite SELECT in
		// clickOK: Code, MatBarcode, Name, Unity, Qty, QtyPos, Price, Total, UserName,
		// MaterialGUID, UnitFact, StoreName, ExpireDate.
		startColumn(13);

		addColumnStr(1, "Code", R.string.code);
        // Columns with isView = false start hidden; clickOK reads isView for StoreName, UserName,
        // ExpireDate and QtyPos.
        addColumnStr(1, "MatBarcode", R.string.barcode).isView = false;
		addColumnStr(2, "Name", R.string.acc_name);
        if (Setting.showUnityCount() < 2) addColumnGuid("Unity");
        else addColumnStr(1, "Unity", R.string.unity).isView = false;
		addColumnQty(1, "Qty", R.string.qty);
        if (Setting.isPartPos()) addColumnQty(1, "QtyPos", R.string.qty_sales).isView = false;
        else  addColumnGuid("QtyPos");
		addColumnPrice(1, "Price", R.string.price);
		addColumnPrice(1, "Total", R.string.total);
		addColumnStr(1, "UserName", R.string.user).isView = false;
		addColumnGuid("MaterialGUID");
		addColumnGuid("UnitFact");

        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
            addColumnGuid("StoreName");
        else addColumnStr(1, "StoreName", R.string.store).isView = false;

		if (isUseReportWin)
			addColumnDate(1, "ExpireDate", R.string.expiry_date).isView = false;
		else addColumnGuid("ExpireDate");
	}

	//
	// GeneralReport
	//	
	@Override
	public void clickOK(boolean isHtml) {
		super.clickOK(isHtml);
		
		// Any exception is logged under Acc460 and no preview is started.
		try {
			// define variables
			String StartDate = editStartDate.getDate();
			String EndDate = editEndDate.getDateEnd();
			String GroupGUID =  editGroups.getReportGUID();
			String MaterialGUID =  editMaterials.getGUID();
			String StoreGUID =  editStores.getReportGUID();
			String UserGUID =  editUsers.getGUID();
			String CostGUID =  editCost.getReportGUID();
            String PartGUID =  editParts.getGUID();
			boolean isIncludeTax = checkIncludeTax.isChecked();
            boolean isEmptyMaterials = checkEmptyMaterials.isChecked();

			// currency is filled only in procedure mode; in SQLite mode the preview receives an
			// empty string.
			String currency = "";
            int indexCost = spinnerPricePolicy.getIndex();
			boolean isCost = false;
			
			// Both flags default to true; in SQLite mode they may be turned off by the option
			// checkboxes, and they control both the selected name columns and the group by list.
			boolean isUserName = true;
			boolean isStoreName = true;

			// MSSQL Mode
			String sql = "";
			if (isUseReportWin) {	
				
				int typePrice = spinnerPrice.getIndex();
				// With price index 0, typePrice is placed after all price entries, offset by the
				// policy index; for example, a spinner with 5 entries and policy index 2 gives 7.
				if (typePrice == 0)
					typePrice += spinnerPrice.getCount() + spinnerPricePolicy.getIndex();
					
				Global.addMes("typePrice: " + typePrice);
				
				// The procedure's arguments are positional, so the order of the appends below must
				// match its parameter list.
				sql = "EXECUTE proInventoryChecklist '" + StartDate + "', '" + EndDate + "' ";
				sql += ", " + Conv.quotedGuid(StoreGUID);
				sql += ", " + Conv.quotedGuid(GroupGUID);
				sql += ", " + Conv.quotedGuid(editMaterials.getGUID());
				sql += ", " + Conv.quotedGuid(editUsers.getGUID());
				sql += ", " + Conv.quotedInt32(typePrice);
				// The unit index is shifted down by one, so the first unit entry is sent as -1.
				sql += ", " + Conv.quotedInt32(spinnerUntiy.getIndex() - 1);
                sql += ", " + Conv.quotedGuid(CostGUID);
                sql += ", " + Conv.quotedGuid(spinnerCurrency.getGUID());
				
				
				sql += ", " + Conv.quotedBool(isEmptyMaterials);
				// The current visibility of the StoreName, UserName and ExpireDate columns is
				// passed as flags.
				sql += ", " + Conv.quotedBool(getColumn("StoreName").isView);
				sql += ", " + Conv.quotedBool(getColumn("UserName").isView);
				sql += ", " + Conv.quotedBool(getColumn("ExpireDate").isView);
				sql += ", " + Conv.quotedGuidGroup(getOptionMSSQL());	
				sql += ", " + Conv.quotedBool(isHtml);
				sql += ", " + Conv.quotedStr_R(getLang("Total material"));
				sql += ", " + Conv.quotedStr_R(getLang("Total negative material"));
				sql += ", " + Conv.quotedStr_R(getLang("Total Final"));
				sql += ", " + Conv.quotedBool(true);

                // The QtyPos visibility is sent twice when the POS part is on; otherwise two false
                // values keep the argument count the same.
                if (Setting.isPartPos()) {
                    sql += ", " + Conv.quotedBool(getColumn("QtyPos").isView);
                    sql += ", " + Conv.quotedBool(getColumn("QtyPos").isView);
                }
                else {
                    sql += ", " + Conv.quotedBool(false);
                    sql += ", " + Conv.quotedBool(false);
                }

                sql += ", " + Conv.quotedBool(checkStoreMaterials.isChecked());
                sql += ", " + Conv.quotedBool(checkServiceMaterials.isChecked());
                sql += ", " + Conv.quotedBool(false);
                sql += ", " + Conv.quotedGuid(editParts.getGUID());

				// currency
				currency = getLang(R.string.currency) + ": " + spinnerCurrency.getName();
				
				// The header text gets a cost center suffix only when a cost center name is set.
				if (!editCost.getName().equals("")) {
					currency += " / " + getLang(R.string.cost_center) + ": " + 
							editCost.getName();
				}				
			} else {
			
				// SQLite Mode
				String NameStr = Global.getFieldName();		
				// HTML output uses the Latin name field for materials, users and stores.
				if (isHtml) NameStr = Global.getFieldLatinName();
				
				// The option checkbox is found by its localized label; if none is found, the
				// default true is kept.
				CheckBox temp_checkUserName = getCheckBoxPart(Global.getLang(R.string.user));
				if (temp_checkUserName != null)
					isUserName = temp_checkUserName.isChecked();
				
				CheckBox temp_checkStoreName = getCheckBoxPart(Global.getLang(R.string.store));
				if (temp_checkStoreName != null)
					isStoreName = temp_checkStoreName.isChecked();
				
				String price = spinnerPrice.getGUID();
				// "PriceNull" is the Materials column of no price, used without the table prefix;
				// cost is used instead and the flag is passed to the preview. Otherwise the spinner
				// GUID is a Materials column prefix and the unit suffix 2 to 5 is appended.
				if (price.equals("PriceNull")) isCost = true;
				else price = "Materials." + price;

				// Each "Case getUnity()" picks the per-unit column: 1 to 4 select Unit2 to Unit5,
				// Barcode2 to Barcode5 or price2 to price5, and any other value selects the base
				// column. Qty sums item quantities, negated when BillsPatterns.IsInput is 0, each
				// divided by the unit factor. For example, with value 1, Unit2Fact 6, an input of
				// 24 and an output of 6 give 24/6 - 6/6 = 3. Total is emitted as 0 for the preview
				// to fill.
				sql = " select  Materials.Code" + 
				      ",  Case " +  getUnity() + 
				      "   When 1 then Materials.Barcode2" +  
				      "   When 2 then Materials.Barcode3" +  
				      "   When 3 then Materials.Barcode4" +  
				      "   When 4 then Materials.Barcode5" +  
				      "   else Materials.Barcode" +
				      "  end as MatBarcode" +
				      ",  Materials." + NameStr +  " as Name" + 
				      ",  Case " +  getUnity() + 
				      "   When 1 then Materials.Unit2" +  
				      "   When 2 then Materials.Unit3" +  
				      "   When 3 then Materials.Unit4" +  
				      "   When 4 then Materials.Unit5" +  
				      "   else Materials.Unity" +
				      "  end as Unity" +				      
				      ",  sum( " + 
				      " Case BillsPatterns.IsInput " +  
				      "   When 0 then BillItems.Qty * -1" +
				      "   else BillItems.Qty" +  
				      "  end " +
				      " / Case " +  getUnity() +
				      "   When 1 then Materials.Unit2Fact" +  
				      "   When 2 then Materials.Unit3Fact" +  
				      "   When 3 then Materials.Unit4Fact" +  
				      "   When 4 then Materials.Unit5Fact" +  
				      "   else 1" +
				      "  end " +
				      ") as Qty " +
				      ", Materials.QtyPos as QtyPos " +
				      ",Case " +  getUnity() +
				      "   When 1 then " + price + "2" +
				      "   When 2 then " + price + "3" +
				      "   When 3 then " + price + "4" +
				      "   When 4 then " + price + "5" +
				      "   else " + price +
				      " end as Price " +      
				      " , 0 as Total ";
		
				// Users is left-joined, so Coalesce turns a missing user name into an empty
				// string.
				if (isUserName) sql += " , Coalesce(Users." + NameStr + ", '') as UserName ";
				else sql += " , '' as UserName ";
				
				sql += " , Materials.Guid as MaterialGUID ";
                sql += ",Case " +  getUnity() +
                       "   When 1 then Materials.Unit2Fact" +
                       "   When 2 then Materials.Unit3Fact" +
                       "   When 3 then Materials.Unit4Fact" +
                       "   When 4 then Materials.Unit5Fact" +
                       "   else 1" +
                       "  end as UnitFact";
				
				if (isStoreName) sql += " , Coalesce(Stores." + NameStr + ", '') as StoreName ";
				else sql += " , '' as StoreName ";
				
				sql += " , '' as ExpireDate ";				

				// The inner joins drop items whose bill, pattern, material or store row is
				// missing; only the user is optional.
				sql += " from BillItems" +
				 	   " inner join Bills on Bills.Guid = BillItems.ParentGUID" +
				 	   " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID" +
				 	   " inner join Materials on Materials.Guid = BillItems.MaterialGUID" +
				 	   " inner join Stores on Stores.Guid = BillItems.StoreGUID" +
				 	   " left join Users on Users.Guid = BillItems.UserGUID";	

				sql += " where Bills.Date >= '" + StartDate + "'";
				sql += " and Bills.Date <= '" + EndDate + "'";
				sql += " and (Bills.IsRecycleBin = 0) ";
				// Counts bills that are posted, plus bills with IsPosted = -1 whose pattern is an
				// auto-warehouse pattern.
				sql += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
				
				// Each filter is added only when its GUID differs from the zero GUID. Group, store
				// and cost filters also match the parent lists returned by Global.
				if (!GroupGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql += " and (Materials.GroupGUID in (" + Global.getParentGroup(GroupGUID) + ")) ";
				
				if (!MaterialGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql += " and BillItems.MaterialGUID = '" + MaterialGUID + "'";
				
				if (!UserGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql += " and Bills.UserGUID = '" + UserGUID + "'";					
				
				if (!StoreGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql += " and (BillItems.StoreGUID in (" + Global.getParentStore(StoreGUID) + ")) ";
				
				if (!CostGUID.equals("00000000-0000-0000-0000-000000000000")) 
					sql += " and (BillItems.CostGUID in (" + Global.getParentCost(CostGUID) + ")) ";

				if (!PartGUID.equals("00000000-0000-0000-0000-000000000000"))
					sql += " and Materials.PartGUID = '" + PartGUID + "' ";

                // Each type clause admits rows of any Type when its checkbox value equals 1;
                // otherwise it keeps only Type 1 for store materials, or Type 0 for service
                // materials.
                sql += " and (Materials.Type = 1 or " + Conv.quotedBool(checkStoreMaterials.isChecked()) + " = 1) ";
				sql += " and (Materials.Type = 0 or " + Conv.quotedBool(checkServiceMaterials.isChecked()) + " = 1) ";

				// Rows whose selected unit factor is 0 are excluded, which keeps the Qty division
				// from dividing by zero.
				sql += "and (Case " +  getUnity() +
					   "   When 1 then Materials.Unit2Fact" +  
					   "   When 2 then Materials.Unit3Fact" +  
					   "   When 3 then Materials.Unit4Fact" +  
					   "   When 4 then Materials.Unit5Fact" +  
					   "   else 1" +
					   "  end <> 0)";
				
				String option = getOption();				
				if (!option.equals("")) sql += " and BillsPatternsGUID in (" + option + ")"; 
		
				// Every non-aggregated SELECT expression must appear here as well, so any CASE
				// change above needs the same change in this list.
				sql += " group by Materials.Guid, Materials.Code, Materials.Barcode, Materials.QtyPos, Materials." + NameStr;
				sql += ",Case " +  getUnity() +
		                "   When 1 then " + price + "2" +
		                "   When 2 then " + price + "3" +
		                "   When 3 then " + price + "4" +
		                "   When 4 then " + price + "5" +
		                "   else " + price +
		                " end ";
				sql += ",Case " +  getUnity() +
		                "   When 1 then Materials.Unit2" +  
		                "   When 2 then Materials.Unit3" +  
		                "   When 3 then Materials.Unit4" +  
		                "   When 4 then Materials.Unit5" +  
		                "   else Materials.Unity" +
		                "  end ";
                sql += ",Case " +  getUnity() +
                        "   When 1 then Materials.Barcode2" +
                        "   When 2 then Materials.Barcode3" +
                        "   When 3 then Materials.Barcode4" +
                        "   When 4 then Materials.Barcode5" +
                        "   else Materials.Barcode" +
                        "  end ";
				sql += ",Case " +  getUnity() +
			            "   When 1 then Materials.Unit2Fact" +  
			            "   When 2 then Materials.Unit3Fact" +  
			            "   When 3 then Materials.Unit4Fact" +  
			            "   When 4 then Materials.Unit5Fact" +  
			            "   else 1" +
			           "  end";
				if (isUserName)	sql += " , Users." + NameStr;				
				// The store name is grouped together with BillItems.StoreGUID, so stores with
				// equal names still form separate rows.
				if (isStoreName) sql += " , BillItems.StoreGUID, Stores." + NameStr;
				
				sql += " order by Materials.Code ";
			}
		
			// define title
			String title = "";
			
			// The group name takes precedence over the material name in the title.
			if (!GroupGUID.equals("00000000-0000-0000-0000-000000000000"))
				title = editGroups.getName();
			else if (!MaterialGUID.equals("00000000-0000-0000-0000-000000000000"))
				title = editMaterials.getName();
			
			if (!title.equals("")) title = ": " + title; 
			
			// MaterialsInventoryPreview receives the query and header values as intent extras.
			Intent intent = new Intent(this, MaterialsInventoryPreview.class);
			
			if (title.equals(""))
				intent.putExtra("title", Global.getLang(R.string.materials_inventory_preview));
			else intent.putExtra("title", Global.getLang(R.string.materials_inventory) + title);
			
			intent.putExtra("date", Global.getDateReport(StartDate, EndDate));
			intent.putExtra("currency", currency);
			intent.putExtra("sql", sql);
			intent.putExtra("isCost", isCost);
			intent.putExtra("indexCost", indexCost);
			
			// sql source
			intent.putExtra("StartDate", StartDate);
			intent.putExtra("EndDate", EndDate);
			intent.putExtra("isIncludeTax", isIncludeTax);
			intent.putExtra("isEmptyMaterials", isEmptyMaterials);
			
			startActivity(intent);
			
		} catch (Exception e) {	
			Global.addError("Acc460", e);
		}
	}
	
	/**
	 * The policy controls are enabled with black text only for price index 0, the case in which
	 * clickOK folds the policy index into typePrice; otherwise they are disabled and greyed with
	 * 0xFFA0A0A0.
	 */
	private void changePrice() {	
		try {			  
			if (spinnerPrice.getIndex() == 0) {
			 	spinnerPricePolicy.setEnabled(true);
			 	textPricePolicy.setEnabled(true);
				spinnerPricePolicy.adapter.setColorText(Color.BLACK);
			}
			else {
				spinnerPricePolicy.setEnabled(false);
				textPricePolicy.setEnabled(false);
				spinnerPricePolicy.adapter.setColorText(0xFFA0A0A0);
			}			
			
		} catch (Exception e) {
			Global.addError("Acc460", e);				
		}		
	}

    private String getUnity() {
        return spinnerUntiy.getUnity();
    }
}
