/*
 * Turns a search field into a lookup over the Materials table. execute fills the base search
 * settings (name columns, five barcode columns, ordering, a visibility filter and an optional
 * group restriction) and then runs the base search on the sync connection. Two extra columns
 * follow the settings: Addition1 carries quantity when the warehouse auto setting is on, and
 * Addition2 carries the chosen price column. Overrides decide which card and report screens may
 * open, based on app mode, sync state and the user's view rights, and getBoxAdapter supplies a
 * MaterialsAdapter for the result list. When the store listener returns a non-zero store GUID,
 * getSearchSQL builds its own query that sums that store's inventory and POS quantities.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.taldavik.accapp.ArticleMovementReport;
import com.taldavik.accapp.CardMaterials;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.MaterialsInventoryReport;
import com.taldavik.accapp.MaterialsPosReport;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.taldavik.accapp.TypeApp;
import com.taldavik.accapp.User;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class MaterialsEdit extends ArbDbSearchEdit{
	/**
	 * Only when true do openReport3 and getReport3Text offer the POS materials report; otherwise
	 * the third report is hidden.
	 */
	public boolean isPOS = false;
	/**
	 * Name of the price column to show as Addition2; the values PriceNull and Last mean no price
	 * column is added.
	 */
	public String priceField = "PriceNull";
	
	public MaterialsEdit(Context context){
		super(context);
	}
	public MaterialsEdit(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	public MaterialsEdit(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void execute(ArbDbStyleActivity activityStyle){
			tableName = "Materials";
			nameField = Global.getFieldName();
			latinNameField = Global.getFieldLatinName();
			searchField1 = "Barcode";
			searchField2 = "Barcode2";
			searchField3 = "Barcode3";
			searchField4 = "Barcode4";
			searchField5 = "Barcode5";
			
			// Quantity becomes an extra column only when warehouse stock is tracked automatically;
			// otherwise the field is cleared to an empty string.
			if(Setting.isMatWarehouseAuto)
				additionField1 = "Qty";
			else
				additionField1 = "";
			
			if(priceField.equals("PriceNull") || priceField.equals("Last"))
				additionField2 = "";
			else
				additionField2 = priceField;
			
			
			orderField = "Ord";
			isShowCode = Setting.isShowCode;
			whereField = "(IsView=1)";
			// For a non-admin user limited to their own accounts whose group GUID is not the
			// all-zero one, results are narrowed to that group and its direct children; for group
			// G the filter reads (IsView=1) and (GroupGUID = 'G' or GroupGUID in the GUIDs of
			// groups whose ParentGUID is 'G').
			if(User.customize.isShowAccountOnly && !User.isAdmin && !ArbDbUser.customize.groupGUID.equals("00000000-0000-0000-0000-000000000000")){
				whereField += " and ";
				whereField += " (GroupGUID = '" + ArbDbUser.customize.groupGUID + "' or " + "GroupGUID in (select GUID from Groups where ParentGUID = '" + ArbDbUser.customize.groupGUID + "'))";
				setColorUsers();
			}
			
		// Runs the base search with the settings above on the sync connection, passing 0 as the
		// last argument; every field must be set before this call.
		execute(activityStyle, Global.conSync(), 0);
	}
	
	/**
	 * Updates priceField and Addition2 without running execute again; the values 0 and Last clear
	 * Addition2, and any other value is used as the column name.
	 */
	public void changePriceField(String field){
		priceField = field;
		if(priceField.equals("0") || priceField.equals("Last"))
			additionField2 = "";
		else
			additionField2 = priceField;
	}
	
	@Override
	public Class<?> openCard(){
		// No card opens in sync mode or in distribution mode; in other modes the user also needs
		// view rights on card_materials.
		if(Global.isAppSync() || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
			return null;
		
		if(!ArbDbUser.isView("card_materials"))
			return null;
		return CardMaterials.class;
	}

	@Override
	public Class<?> openReport(){
		// The article movement report is offered only in Account, Business1 and Admin1 modes, and
		// only to users allowed to view it.
		if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1)
			return null;
		
		if(!ArbDbUser.isView("article_movement_report"))
			return null;
		return ArticleMovementReport.class;
	}

	@Override
	public Class<?> openReport2(){
		// Uses the same mode rule as openReport, but checks the inventory report right instead.
		if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1)
			return null;
		if(!ArbDbUser.isView("materials_inventory_report"))
			return null;
			return MaterialsInventoryReport.class;
	}

	@Override
	public Class<?> openReport3(){
		// POS is added to the allowed modes here, but the field must also have isPOS set before
		// the report is offered.
		if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS)
			return null;
		
		if(!isPOS)
			return null;
		
		if(!ArbDbUser.isView("materials_report"))
			return null;
		return MaterialsPosReport.class;
	}
	
	@Override
	public String getCardText(){
		return Global.getLang(R.string.card_materials);
	}
	@Override
	public String getReportText(){
		return Global.getLang(R.string.article_movement_report);
	}
	@Override
	public String getReport2Text(){
		return Global.getLang(R.string.materials_inventory_report);
	}
	@Override
	public String getReport3Text(){
		// Returns empty text when isPOS is false, matching openReport3, which returns null in that
		// case.
		if(!isPOS)
			return "";
		
		return Global.getLang(R.string.materials_report);
	}
	
	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialogStyle, ArbDbSQL con, String sql){
		// A new adapter is built on each call from this field's code and name settings, with -1 as
		// the row ID and images following the card image setting.
		MaterialsAdapter adapter = new MaterialsAdapter();
		adapter.execute(null, dialogStyle, con, sql, isShowCode, "", nameField, -1, Setting.isShowImageCard);
		return adapter;
	}
	
	// With a store selected, the quantity column is taken from that store's inventory and POS stock
	@Override
	public String getSearchSQL(String sql){
		// The all-zero GUID stands for no store; without a listener, or when the listener returns
		// that value, the base query is used.
		String guidStore = "00000000-0000-0000-0000-000000000000";
		
		if(mOnGetStoreGUID != null)
			guidStore = mOnGetStoreGUID.onGetStoreGUID();
		
		if(guidStore.equals("00000000-0000-0000-0000-000000000000"))
			return super.getSearchSQL(sql);
		
		String s = "";
		
		// With priceField set to Sale, for example, the select list begins with GUID, Code,
		// Number, Ord and then Sale as Addition2.
		if(priceField.equals("PriceNull") ||  priceField.equals("Last"))
			s = " Select Materials.GUID , Code, Number, Ord, ";
		else
			s = " Select Materials.GUID , Code, Number, Ord, " + priceField + " as Addition2, ";
		
		// Coalesce turns a missing row in either stock table into 0, so a material with 5 in
		// inventory and no POS row shows 5 instead of null.
		s += " Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Addition1 ," + " Materials.Name, Materials.LatinName From Materials ";
		// The store test sits inside the left join conditions, so materials with no stock row in
		// that store still appear, with quantity 0.
		s += " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + guidStore + "')";
		s += " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + guidStore + "')";
		return s;
	}

	/**
	 * Callback the host sets so that getSearchSQL can read the currently selected store GUID.
	 */
	public interface OnGetStoreGUID{
		public String onGetStoreGUID();
	}
	
	public interface OnSetGuid{
		public void onFocusChange(View v, boolean hasFocus);
	}
	
	public OnGetStoreGUID mOnGetStoreGUID;
	public void setOnGetStoreGUID(OnGetStoreGUID listener){
		mOnGetStoreGUID = listener;
	}
	public void setOnSetGuid(View.OnFocusChangeListener listener){
	}
}
