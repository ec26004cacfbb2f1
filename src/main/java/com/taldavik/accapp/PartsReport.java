/*
 * Builds an item sales report screen. startReport binds the filter widgets and a group option
 * list, and reloadColumn declares the result columns. clickOK reads every filter, hides columns
 * the chosen grouping leaves blank, builds one aggregate SQL query over PosItems and Pos, and
 * opens PartsPreview with it. The radio buttons set the grouping level: materials gives group,
 * part and item columns, groups gives only the group name, and parts gives only the part name.
 * Column names declared in reloadColumn must match the aliases the query selects. clickOK relies
 * on startReport having bound every field first.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.taldavik.acclib.GroupsEdit;
import com.taldavik.acclib.MaterialsEdit;
import com.taldavik.acclib.PartsEdit;
import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.WaitersEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

//گزارش اقلام
public class PartsReport extends GeneralReport{
	/**
	 * Filter editors bound in startReport. clickOK reads their GUIDs to add where clauses, so they
	 * must not be touched before startReport runs.
	 */
	private WaitersEdit editWaiters;
	private GroupsEdit editGroups;
	private MaterialsEdit editMaterials;
	private PartsEdit editParts;
	private StateBillSpinner spinnerState;			
	private PosPatternsEdit editPatterns;				
	private CheckBox checkShowIntegratedBills;
	private CheckBox checkShowDaily;
	private CheckBox checkNotShowDeleted;
	/**
	 * The checked radio sets the grouping. It drives the select list, the group by and order by
	 * terms, and which columns clickOK hides.
	 */
	private RadioButton radioMaterials;
	private RadioButton radioGroups;
	private RadioButton radioParts;
		                                            	
	@Override
	public int getTitleID() {
		return R.string.parts_report;
	}															    
	@Override
	public  int getLayoutID() {
		//ذخیره کردن 
		optionSaveGUID = "bills_report";
		return R.layout.parts_report;
	}

	@Override
	public void startReport(View layoutReport){
		// Base setup runs first. editStartDate, editEndDate and editUsers, which clickOK reads,
		// are not declared here and come from the base class.
		super.startReport(layoutReport);
		
		//ساخت 
		editWaiters = (WaitersEdit) layoutReport.findViewById(R.id.editWaiters);
		editWaiters.execute(this);
						
		//ساخت 
		editGroups = (GroupsEdit) layoutReport.findViewById(R.id.editGroups);
		editGroups.execute(this);
		
		//ساخت 
		editMaterials = (MaterialsEdit) layoutReport.findViewById(R.id.editMaterials);
		editMaterials.execute(this);
						
		//ساخت 
		editParts = (PartsEdit) layoutReport.findViewById(R.id.editParts);
		editParts.execute(this);
				
		//ساخت 
		spinnerState = (StateBillSpinner) layoutReport.findViewById(R.id.spinnerState);
		spinnerState.execute(this, true);
		
		//ساخت 
		editPatterns = (PosPatternsEdit) layoutReport.findViewById(R.id.editPatterns);
		editPatterns.execute(this);		
		editPatterns.setDefaultReport();
		
		//ساخت  				
		checkShowIntegratedBills = (CheckBox) layoutReport.findViewById(R.id.checkShowIntegratedBills);
		checkShowDaily = (CheckBox) layoutReport.findViewById(R.id.checkShowDaily);
		checkNotShowDeleted = (CheckBox) layoutReport.findViewById(R.id.checkNotShowDeleted);
		radioMaterials = (RadioButton) layoutReport.findViewById(R.id.radioMaterials);
		radioGroups = (RadioButton) layoutReport.findViewById(R.id.radioGroups);
		radioParts = (RadioButton) layoutReport.findViewById(R.id.radioParts);
		
		//ساخت 
		String sql = " select GUID, " + Global.getFieldName() + " as Name"
		+ " from Groups "
		+ " where IsView = 1 "
		+ " order by Ord, " + Global.getFieldName();
		
		startOption(Global.conSync(), sql, R.string.groups);
		
		//برای رستوران است یا فروشگاه
		if (!Setting.isPosRestaurant()){
			layoutReport.findViewById(R.id.layoutRestaurant).setVisibility(View.GONE);
		}
	}

	//بارگزاری ستونها
	@Override
	public void reloadColumn(){
		super.reloadColumn();

		// 13 matches the columns added below: GroupName, PartName, Date, Code, Name, Qty, Price,
		// Total, Unity, EditorName, UserName, MaterialGUID and PosGUID.
		startColumn(13);
		
		addColumnStr(1.5, "GroupName", R.string.group);
		// Part names get a text column only in restaurant mode. Otherwise PartName is registered
		// through addColumnGuid, but clickOK still selects a value for it.
		if (Setting.isPosRestaurant()){
			addColumnStr(1.5, "PartName", R.string.part);
		}
		else{
			addColumnGuid("PartName");
		}

		addColumnDate(2, "Date", R.string.acc_date);
		
		addColumnGuid("Code");
		
		addColumnStr(1, "Name", R.string.material);

		addColumnQty(1, "Qty", R.string.qty);
		addColumnPrice(1, "Price", R.string.price);
		addColumnPrice(1, "Total", R.string.total);
		// Unity is registered through addColumnGuid when showUnityCount() is below 2. Otherwise it
		// is a text column that starts hidden.
		if (Setting.showUnityCount() < 2){
			addColumnGuid("Unity");			
		}
		else{
			addColumnStr(1, "Unity", R.string.unity).isView = false;
		}

		addColumnStr(1.0, "EditorName", R.string.distributor).isView = false;		
		addColumnStr(1.0, "UserName", R.string.user).isView = false;		
		addColumnGuid("MaterialGUID");
		addColumnGuid("PosGUID");
	}	
	
	@Override
	public void clickOK(boolean isLatin){
		super.clickOK(isLatin);
		
		try{
			//____________________________________________________________________
			//پارمترهای گرافیکی
			boolean showIntegratedBills = checkShowIntegratedBills.isChecked();
			boolean showDaily = checkShowDaily.isChecked();
			boolean isMaterials = radioMaterials.isChecked();
			boolean isGroups = radioGroups.isChecked();
			boolean isParts = radioParts.isChecked();
			String patternsGUID = editPatterns.getGUID();
			boolean notShowDeleted = checkNotShowDeleted.isChecked();
			
			CheckBox checkUser = getCheckBoxPart(Global.getLang(R.string.user));
			CheckBox checkEditor = getCheckBoxPart(Global.getLang(R.string.distributor));
			//اگر یکی از کادرها پیدا نشود، ستونهای کاربر نمایش داده می شود
			boolean showUser = !(checkUser != null && checkEditor != null && !checkUser.isChecked() && !checkEditor.isChecked());
			
			//____________________________________________________________________
			//پارمترهای ستون
			if (!showDaily){
				getColumn("Date").isView = false;				
			}
			if (!isGroups && !isMaterials){
				getColumn("GroupName").isView = false;
			}
			if (!isParts && !isMaterials){
				getColumn("PartName").isView = false;				
			}
			
			if (!isMaterials){
				getColumn("Name").isView = false;
			}
			
			ReportPreview.setColumn(colReport);																						
			
			//____________________________________________________________________
			//مقدار گزارش
			String fieldName = Global.getFieldName();						
			// Latin mode switches every name term in select, group by and order by, so the three
			// clauses stay consistent.
			if(isLatin){
				fieldName = Global.getFieldLatinName();
			}
			
			String startDate = editStartDate.getDate();
			String endDate = editEndDate.getDateEnd();
			String groupGUID = editGroups.getReportGUID();
			String materialGUID = editMaterials.getGUID();
			String partGUID = editParts.getGUID();
			
			String userGUID = editUsers.getGUID();
			int stateIndex = spinnerState.getIndex();
			String waiterGUID = editWaiters.getGUID();
			
			String title = "";
			
			// A chosen group names the title ahead of a chosen material. With neither, title stays
			// empty and no ': ' prefix is added.
			if (!groupGUID.equals("00000000-0000-0000-0000-000000000000")){
				title = editGroups.getName();
			}
			else if (!materialGUID.equals("00000000-0000-0000-0000-000000000000")){
				title = editMaterials.getName();
			}
			
			if (!title.equals("")){
				title = ": " + title;
			}
			
			//_______________________________________________________
			//ساخت گزارش
			String sql = "";
			
			//ستون گروه
			if (isGroups || isMaterials){
				sql += " select ";
				sql += " Groups." + fieldName + " as GroupName, ";
			}
			else{
				sql += " select ";
				sql += " '' as GroupName, ";				
			}
				
			//ستون قسمت
			if (isParts || isMaterials){
				sql += " Coalesce(Parts." + fieldName + ", '') as PartName, ";
			}
			else{
				sql += " '' as PartName, ";				
			}
			
			//تاریخ
			if (showDaily){
				sql += " Pos.Date, ";
			}
			else{
				sql += " '' as Date, ";				
			}
			
			//کد و نام کالا
			if (isMaterials){
				sql += " Materials.Code, Materials." + fieldName + " as Name ";	
			}
			else{
				sql += " '' as Code, '' as Name ";				
			}
			
			// Each row's Qty is divided by the factor matching its PosItems.Unity. Index 1 uses
			// Unit2Fact and so on up to 4 with Unit5Fact; any other index divides by 1. For
			// example, Qty 24 with Unity 1 and Unit2Fact 12 adds 2.
			sql += " , sum(( ";			
			sql += "  PosItems.Qty / ";
			sql += "   Case PosItems.Unity ";
			sql += "     When 4 then Materials.Unit5Fact ";
			sql += "     When 3 then Materials.Unit4Fact ";
			sql += "     When 2 then Materials.Unit3Fact ";
			sql += "     When 1 then Materials.Unit2Fact ";
			sql += "     else 1 ";
			sql += "   end)" + Global.getTypeMerge() + ") as Qty ";

			//قیمت
			sql += " , 0 as Price ";
			
			// Total multiplies the same converted quantity by the row price. Qty 24 at Unit2Fact
			// 12 and price 5 adds 10.
			sql += " , sum(( ";			
			sql += "  PosItems.Qty / ";
			sql += "   Case PosItems.Unity ";
			sql += "     When 4 then Materials.Unit5Fact ";
			sql += "     When 3 then Materials.Unit4Fact ";
			sql += "     When 2 then Materials.Unit3Fact ";
			sql += "     When 1 then Materials.Unit2Fact ";
			sql += "     else 1 ";
			sql += "   end) * PosItems.Price" + Global.getTypeMerge() + ") as Total ";
			// Unit name uses the same index mapping as the factors. It is not aggregated, so it is
			// repeated in group by.
			sql += " , Case PosItems.Unity ";
			sql += "     When 4 then Materials.Unit5 ";
			sql += "     When 3 then Materials.Unit4 ";
			sql += "     When 2 then Materials.Unit3 ";
			sql += "     When 1 then Materials.Unit2 ";
			sql += "     else Materials.Unity ";
			sql += "   end as Unity ";
			
			if (showUser){
				sql += " , Coalesce(Editor." + fieldName + ", '') as EditorName ";
				sql += " , Coalesce(Users." + fieldName + ", '') as UserName ";			
			}
			else{
				sql += " , '' as EditorName ";
				sql += " , '' as UserName ";							
			}
			
			if (isMaterials){
				sql += " , Materials.GUID as MaterialGUID ";			
			}
			else{
				sql += " , '00000000-0000-0000-0000-000000000000' as MaterialGUID ";							
			}
			
			sql += " , '00000000-0000-0000-0000-000000000000' as PosGUID ";			
			
			sql += " from PosItems ";												
			// Inner joins drop items whose bill, pattern, material or group row is missing. Parts
			// is a left join, so items without a part keep PartName as '' through Coalesce.
			sql += " inner join Pos on Pos.Guid = PosItems.ParentGUID ";
			sql += " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID ";
			sql += " inner join Materials on Materials.Guid = PosItems.MaterialGUID ";
			sql += " inner join Groups on Groups.Guid = Materials.GroupGUID ";		
			sql += " left join Parts on Parts.Guid = Materials.PartGUID ";					
			sql += " left join Hosts on Hosts.Guid = Pos.HostGUID ";

			// The Users and Editor joins exist only when showUser is set. The select and group by
			// reference them under the same condition.
			if (showUser){
				sql += " left join Users on Users.Guid = PosItems.UserGUID ";													
				sql += " left join Users as Editor on Editor.Guid = Pos.EditorGUID ";													
			}
						
			// Both date bounds are inclusive. The upper bound comes from getDateEnd rather than
			// getDate.
			sql += " where Pos.Date >= '" + startDate + "'";
			sql += " and Pos.Date <= '" + endDate + "'";

			//فقط گروه انتخابی
			if (!groupGUID.equals("00000000-0000-0000-0000-000000000000")){
				sql += " and (Materials.GroupGUID in (" + Global.getParentGroup(groupGUID) + ")) ";
			}
			
			//فقط قسمت انتخابی
			if (!partGUID.equals("00000000-0000-0000-0000-000000000000")){
				sql += " and Materials.PartGUID = '" + partGUID + "' ";
			}
			
			//فقط کالای انتخابی
			if (!materialGUID.equals("00000000-0000-0000-0000-000000000000")){
				sql += " and PosItems.MaterialGUID = '" + materialGUID + "'";		
			}
			
			//فقط کاربر انتخابی
			if (!userGUID.equals("00000000-0000-0000-0000-000000000000")){
				sql += " and (Pos.UserGUID = '" + userGUID + "' or Pos.EditorGUID = '" + userGUID + "')";		
			}
			
			//فقط گارسن 
			if (!waiterGUID.equals("00000000-0000-0000-0000-000000000000")){
				sql += " and Pos.HostGUID = '" + waiterGUID + "' ";
			}
			
			//فقط طبق الگوی انتخابی
			if (!patternsGUID.equals("00000000-0000-0000-0000-000000000000")){
				sql += " and Pos.PosPatternsGUID = '" + patternsGUID + "' ";		    		
		    }
			
			// Appends whatever clause editPatterns.getReportGUID builds for the Pos table, on top
			// of the single-pattern filter above.
			sql += editPatterns.getReportGUID("Pos");
			
			//وضعیت قبض
			if (stateIndex > 0){
				sql += " and Pos.StateBill = " + Integer.toString(stateIndex - 1);				
			}			
			
			//نمایش قبضهای تلفیقی
			if (!showIntegratedBills){
				sql += " and Pos.IsExport = 0 ";
			}
			
			//آیا قبضهای حذف شده نمایش داده شود
			if (notShowDeleted && (stateIndex - 1) != 3){
				sql += " and (Pos.StateBill <> " + Integer.toString(3) + ") ";
			}
			
			//گزارش توزیع برای توزیعکار
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution){
				sql += " and (Pos.UserGUID = '" + Global.userGUID + "' or Pos.EditorGUID = '" + Global.userGUID + "') ";
			}				
			
			//گروه
			String option = getOption();			
			if (!option.equals("")){
				sql += " and Materials.GroupGUID in (" + option + ")";		
			}
			
			// Grouping always splits by unit index and unit name, so one material sold in two
			// units yields two rows. The remaining terms mirror the non-aggregated columns
			// selected for the chosen options.
			sql += " group by PosItems.Unity ";	
			sql += " , Case PosItems.Unity ";
			sql += "     When 4 then Materials.Unit5 ";
			sql += "     When 3 then Materials.Unit4 ";
			sql += "     When 2 then Materials.Unit3 ";
			sql += "     When 1 then Materials.Unit2 ";
			sql += "     else Materials.Unity ";
			sql += "   end  ";
			
			if (isGroups || isMaterials){
				sql += " , Groups." + fieldName;
			}
			if (isParts || isMaterials){
				sql += " , Parts." + fieldName;
			}
			if (isMaterials){
				sql += " , Materials.Code, Materials." + fieldName + ", Materials.GUID ";
			}

			if (showUser){
				sql += " , Users." + fieldName;
				sql += " , Editor." + fieldName;													
			}
			
			if (showDaily){
				sql += ", Pos.Date ";
			}
			
			// Sorting follows the same precedence as the grouping. With no radio checked, no order
			// by is added.
			if (isMaterials){
				sql += " order by Materials." + fieldName;				
			}
			else if (isGroups){
				sql += " order by Groups." + fieldName;				
			}
			else if (isParts){
				sql += " order by Parts." + fieldName;				
			}
			
			Intent intent = new Intent(this, PartsPreview.class);

			intent.putExtra("title", Global.getLang(R.string.parts_preview) + title);
			intent.putExtra("date", Global.getDateReport(startDate, endDate));
			intent.putExtra("currency", "");
			// The whole query travels as a string extra, along with the title, the date range text
			// and an empty currency.
			intent.putExtra("sql", sql);

			startActivity(intent);				
		}
		catch (Exception e) {
			// Any failure while reading widgets or building the query is logged, and no preview
			// opens.
			Global.addError("Acc288", e);
		}
	}	
}
