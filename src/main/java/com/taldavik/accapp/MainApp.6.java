package com.taldavik.accapp;

import android.widget.LinearLayout;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class MainApp extends MainServer {

	//-----------------------------------------------------------------------------
	// Variables ------------------------------------------------------------------	
	private boolean isVerticalMain		= false;

	private BillsPatterns[] billsPatternsID		= null;
	private BillsPatterns[] bondsPatternsID		= null;
	private BillsPatterns[] transferPatternsID		= null;
	private BillsPatterns[] assemblePatternsID		= null;

	private String waiterPosID			= "";
	private String catalogueID			= "";
	private String displayScreenID		= "";
	private String roleSystemID			= "";
	private String roleSystemStateID		= "";
	private String adminAppID			= "";
	private String mapTableID			= "";
	private String searchWindowID		= "";
	private String salesPosReportID		= "";
	private String materialsReportID		= "";
	private String partsReportID			= "";
	private String usersReportID			= "";
	private String bondReportID			= "";
	private String deliveryPosID			= "";
	
	//-----------------------------------------------------------------------------
	private String entryBondsID			= "";	
	private String entryOpenBondID       = "";

	//-----------------------------------------------------------------------------
	// Part Sql for Parts ---------------------------------------------------------
	public class  BillsPatterns {
		
		String GUID		  	= "";
		String Name		  	= "";
		int    Type    		= -1;
	}		

	private ArbDbClass.ButtonPart reloadButtonBills (){
		try
		{
			ArbDbClass.ButtonPart vButtonPart = new ArbDbClass.ButtonPart();

			// Type 0 is excluded here, so the Type 0 icon branch below is never reached for bill
			// rows.
			String sql = " select GUID, "+Global.getFieldName()+" as Name, Type from BillsPatterns  where (IsView = 1) and (Type <> 0) ";
			// In Distribution mode only Type 1 bills are listed.
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
				sql = sql + " and (Type = 1) ";
			sql = sql + " order by Type, Ord "; 
			
			ArbDbCursor cur = null;
			try
			{
				cur = Global.con().rawQuery(sql);
				// The array is sized from the row count before reading, so irow can never pass the
				// last index while the cursor walks every row.
				billsPatternsID = new BillsPatterns[cur.getCountRow()];
				cur.moveToFirst();
				int irow = -1;
				while (cur.isAfterLast() == false) {
					irow++;
					billsPatternsID[irow] = new BillsPatterns();
					billsPatternsID[irow].GUID	= cur.getGuid("GUID");
					billsPatternsID[irow].Name	= cur.getStr("Name");
					billsPatternsID[irow].Type  = cur.getInt("Type");
					
					// A hidden pattern keeps its slot with GUID and Name set to "", so it stays in
					// the array and is left out of count below.
					if (User.isView(billsPatternsID[irow].GUID) == false){
						billsPatternsID[irow].GUID = "";
						billsPatternsID[irow].Name = "";
					}
					cur.moveToNext();
				}
			}
			finally
			{
				// The cursor is closed even when reading fails; the exception still reaches the
				// outer catch.
				if (cur != null)
					cur.close();
			}
			
			//--------------------------------
			vButtonPart.guid   = new String[billsPatternsID.length + 20];
			vButtonPart.name   = new String[vButtonPart.guid.length];
			vButtonPart.icon   = new int[vButtonPart.guid.length];

			int kID = -1;
			int vType = 1;
			// Types come sorted, so a separator is written once per type change. vType starts at
			// 1, so a first group of Type 1 gets no leading separator, while a first group of Type
			// 2 does. With types 1,1,2,3 the slots are b,b,-,b,-,b.
			for (int i = 0; i < billsPatternsID.length; i++)
			{
				if (vType != billsPatternsID[i].Type)
				{
					kID++;
					vButtonPart.guid[kID] = "-";
					vButtonPart.name[kID] = "-";
					vButtonPart.icon[kID] = 0;
					vType = billsPatternsID[i].Type;
				}
				
				kID ++;
				vButtonPart.guid[kID] 	= billsPatternsID[i].GUID;
				vButtonPart.name[kID]	= billsPatternsID[i].Name;
				
				if (billsPatternsID[i].Type == 0)
					vButtonPart.icon[kID]   = R.drawable.but_bill_03;
				else if (billsPatternsID[i].Type == 1)
					vButtonPart.icon[kID]   = R.drawable.but_bill_00;
				else if (billsPatternsID[i].Type == 2)
					vButtonPart.icon[kID]   = R.drawable.but_bill_01;
				else if (billsPatternsID[i].Type == 3)
					vButtonPart.icon[kID]   = R.drawable.but_bill_02;
				else
					vButtonPart.icon[kID]   = R.drawable.but_bill_04;
			}
		
			//---------------------------------				
			kID ++;
			vButtonPart.guid[kID] = "-";
			vButtonPart.name[kID] = "-";

			//----------------------------------			
			sql = " select GUID, "+Global.getFieldName()+" as Name from AssemblePatterns "+
			" where (IsView = 1) and (Type = 1) ";

			sql = sql + " order by Ord "; 

			cur = null;
			try
			{
				cur = Global.con().rawQuery(sql);
				assemblePatternsID = new BillsPatterns[cur.getCountRow()];
				cur.moveToFirst();
				int irow = -1;
				while (cur.isAfterLast() == false) {
					irow++;
					assemblePatternsID[irow] = new BillsPatterns();
					assemblePatternsID[irow].GUID 	= cur.getGuid("GUID");
					assemblePatternsID[irow].Name	= cur.getStr("Name");
					
					if (User.isView(assemblePatternsID[irow].GUID) == false){
						assemblePatternsID[irow].GUID = "";
						assemblePatternsID[irow].Name = "";
					}
					cur.moveToNext();
				}
			}
			finally
			{
				if (cur != null)
					cur.close();
			}
			
			for (int i = 0; i < assemblePatternsID.length; i++){
				kID ++;
				vButtonPart.guid[kID] 	= assemblePatternsID[i].GUID;
				vButtonPart.name[kID]	= assemblePatternsID[i].Name;
				vButtonPart.icon[kID]   = R.drawable.but_bill_03;
			}
			
			//----------------------------------			
			sql = " select GUID, "+Global.getFieldName()+" as Name from TransferPatterns "+
			" where (IsView = 1) ";
			
			// Only transfers whose outgoing bill pattern is not auto-entry are shown.
			sql += " and PatternsOutGUID in (select BillsPatterns.GUID from BillsPatterns where BillsPatterns.IsAutoEntry = 0) ";
			
		    sql = sql + " order by Ord "; 

			cur = null;
			try
			{
				cur = Global.con().rawQuery(sql);
				transferPatternsID = new BillsPatterns[cur.getCountRow()];
				cur.moveToFirst();
				int irow = -1;
				while (cur.isAfterLast() == false) {
					irow++;
					transferPatternsID[irow] = new BillsPatterns();
					transferPatternsID[irow].GUID 	= cur.getGuid("GUID");
					transferPatternsID[irow].Name	= cur.getStr("Name");

					if (User.isView(transferPatternsID[irow].GUID) == false){
						transferPatternsID[irow].GUID = "";
						transferPatternsID[irow].Name = "";
					}

					cur.moveToNext();
				}
			}
			finally
			{
				if (cur != null)
					cur.close();
			}

			for (int i = 0; i < transferPatternsID.length; i++){
				kID ++;
				vButtonPart.guid[kID] 	= transferPatternsID[i].GUID;
				vButtonPart.name[kID]	= transferPatternsID[i].Name;
				vButtonPart.icon[kID]   = R.drawable.but_bill_04;
			}
			
			//----------------------------------
			for (int i = kID + 1; i < vButtonPart.guid.length; i++)
			{
				vButtonPart.guid[i] = "";
				vButtonPart.name[i] = "";
 				vButtonPart.icon[i] = 0; 
			}
			
			//--------------------------------
			vButtonPart.count  = 0;
			// count holds only real buttons and skips both "" (hidden or padding) and "-"
			// (separator). For b,-,"",b it is 2.
			for (int i = 0; i < vButtonPart.guid.length; i++)
			{
				if (vButtonPart.guid[i].equals("") == false && vButtonPart.guid[i].equals("-") == false)
					vButtonPart.count++;
			}
	
			return vButtonPart;
		}
		catch (Exception ex)
		{			
			Global.addError("Acc502", ex);
			return null;
		}
	}

	private ArbDbClass.ButtonPart reloadButtonBonds (){
		try
		{
			ArbDbClass.ButtonPart vButtonPart = new ArbDbClass.ButtonPart();

			// Rows in BondsPatterns have the same three fields, so the BillsPatterns holder is
			// reused for them.
			String sql = " select GUID, "+Global.getFieldName()+" as Name, Type from BondsPatterns "+
			             " where IsView = 1 ";
			// Without the HR part, bond types 3 and 5 are left out.
			if (Setting.isPartHR() == false)
				sql += " and Type <> 3 and Type <> 5"; 

			// Rows are grouped by IsEntryEachItem first, so the same Type can show up again later
			// and get a second separator.
			sql = sql + " order by IsEntryEachItem DESC, Type, IsFieldDebit, IsFieldCredit, Ord ";

			ArbDbCursor curPattern = null;
			try
			{
				curPattern = Global.con().rawQuery(sql);
				bondsPatternsID = new BillsPatterns[curPattern.getCountRow()];
				curPattern.moveToFirst();
				int irow = -1;
				while (curPattern.isAfterLast() == false) {
					irow++;
					bondsPatternsID[irow] = new BillsPatterns();
					bondsPatternsID[irow].GUID	= curPattern.getGuid("GUID");
					bondsPatternsID[irow].Name	= curPattern.getStr("Name");
					bondsPatternsID[irow].Type  = curPattern.getInt("Type");

					if (User.isView(bondsPatternsID[irow].GUID) == false){
						bondsPatternsID[irow].GUID = "";
						bondsPatternsID[irow].Name = "";
					}
					curPattern.moveToNext();
				}
			}
			finally
			{
				if (curPattern != null)
					curPattern.close();
			}
			
			//--------------------------------
			vButtonPart.guid   = new String[bondsPatternsID.length + 15];
			vButtonPart.name   = new String[vButtonPart.guid.length];
			vButtonPart.icon   = new int[vButtonPart.guid.length];
			
			// Slot 0 always holds the entry bonds button, and its GUID is "" when the user may not
			// view it.
			int kID = 0;

			//---------------------------------
			if (User.isView("entry_bonds"))
				entryBondsID = "entry_bonds";
			else
				entryBondsID = "";

			vButtonPart.guid[kID] = entryBondsID;
			vButtonPart.name[kID] = getLang(R.string.entry_bonds);
			vButtonPart.icon[kID] = R.drawable.but_bill_04;

			//---------------------------------
		    if (User.isView("entry_open_bond") && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified))
				entryOpenBondID = "entry_open_bond";
	        else
				entryOpenBondID = "";

			// The button is also hidden when no EntryBonds row has IsEntryStart = 1.
			if (!entryOpenBondID.equals(""))
				if (Global.con().getCount("EntryBonds", "(IsEntryStart = 1)") == 0)
					entryOpenBondID = "";

			kID++;				
			vButtonPart.guid[kID] = entryOpenBondID;
			vButtonPart.name[kID] = getLang(R.string.open_entry_bond);
			vButtonPart.icon[kID] = R.drawable.but_bill_04;

		    //---------------------------------
			kID ++;
			// This separator counts only when at least one entry button is viewable; otherwise its
			// GUID stays "" and it stays blank.
			vButtonPart.guid[kID] = "";
			vButtonPart.name[kID] = "-";
		    vButtonPart.icon[kID] = 0;

			// This checks view rights only, so the separator can still show when the open entry
			// button was hidden because there is no start entry.
			if (User.isView("entry_bonds") || User.isView("entry_open_bond"))
				vButtonPart.guid[kID] = "-";

			// For each bond Type the first row gets a separator, except when it is Type 1 and
			// comes first, because vType starts at 1.
			int vType = 1;
			for (int i = 0; i < bondsPatternsID.length; i++)
			{
				if (vType != bondsPatternsID[i].Type)
				{
					kID++;
					vButtonPart.guid[kID] = "-";
					vButtonPart.name[kID] = "-";
					vButtonPart.icon[kID] = 0;
					vType = bondsPatternsID[i].Type;
				}
				
				kID ++;
				vButtonPart.guid[kID] 	= bondsPatternsID[i].GUID;
				vButtonPart.name[kID]	= bondsPatternsID[i].Name;
				
				if (bondsPatternsID[i].Type == 0)
					vButtonPart.icon[kID]   = R.drawable.but_bill_03;
				else if (bondsPatternsID[i].Type == 1)
					vButtonPart.icon[kID]   = R.drawable.but_bill_02;
				else if (bondsPatternsID[i].Type == 2)
					vButtonPart.icon[kID]   = R.drawable.but_bill_01;
				else if (bondsPatternsID[i].Type == 3)
					vButtonPart.icon[kID]   = R.drawable.but_bill_00;
				else
					vButtonPart.icon[kID]   = R.drawable.but_bill_04;					
			}

			//---------------------------------	
			for (int i = kID + 1; i < vButtonPart.guid.length; i++)
			{
				vButtonPart.guid[i] = "";
				vButtonPart.name[i] = "";
 				vButtonPart.icon[i] = 0; 
			}
			
			//--------------------------------
			vButtonPart.count  = 0;
			for (int i = 0; i < vButtonPart.guid.length; i++)
			{
				if (vButtonPart.guid[i].equals("") == false && vButtonPart.guid[i].equals("-") == false)
					vButtonPart.count++;
			}
	
			return vButtonPart;
		}
		catch (Exception ex)
		{			
			Global.addError("Acc521", ex);
			return null;
		}
	}
	
	//-----------------------------------------------------------------------------
	// Begin Main Waiter ----------------------------------------------------------	
    private void startPartWaiter(){
	   try{
		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
		   // The old parts are cleared on the UI thread. Posting to the UI thread keeps this clear
		   // ahead of the later addView, but the clear may run after this method returns.
		   runOnUiThread(new Runnable() {
               @Override
               public void run() {    			
			       linearLayout.removeAllViews();
               }
           });
		   
		   // A fresh GUID is made on every call, so a stored ID matches only the buttons built in
		   // this pass.
		   waiterPosID = Global.newGuid();
		   

		   mapTableID = Global.newGuid();
		   
		   // The order of GUIDs, names and icons must stay matched index for index.
		   final String[] waiterGUID = new String[]{waiterPosID,mapTableID};
		   final String[] waiterName = new String[]{getLang(R.string.pos),getLang(R.string.state_tables)};
		   final int[] waiterIcon = new int[]{R.drawable.but_quick, R.drawable.but_tables};

		   // The part is added only when checkPartMain accepts the GUIDs.
		   if (checkPartMain(waiterGUID))
		        runOnUiThread(new Runnable() {
                       @Override
                       public void run() {   			   			
        			   linearLayout.addView(getPartMain(getLang(R.string.waiter), waiterGUID, waiterName, waiterIcon, isVerticalMain));        			   
        		   }
        	    });        
        }
    	      
        catch (Exception ex)
        {
            Global.addError("Acc158", ex);
        }
    }

	//-----------------------------------------------------------------------------
	// Begin Main Delivery --------------------------------------------------------	
	private void startPartDelivery(){
		try{
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);

			// Setting waiterPosID here also overwrites the ID used by the waiter part.
			waiterPosID = Global.newGuid();
			deliveryPosID = Global.newGuid();

			// Without a POS host the POS button gets "" and stays hidden.
			if (!Global.isViewPosHost)
				waiterPosID = "";

			final String[] waiterGUID = new String[]{deliveryPosID,waiterPosID};
			final String[] waiterName = new String[]{getLang(R.string.order_delivery),getLang(R.string.pos)};
			final int[] waiterIcon = new int[]{R.drawable.but_sales, R.drawable.but_bill_01};

			if (checkPartMain(waiterGUID))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Unlike the other parts, the clear is done in the same runnable as the
						// add, so it happens only when the check passes.
						linearLayout.removeAllViews();
						linearLayout.addView(getPartMain(getLang(R.string.delivery), waiterGUID, waiterName, waiterIcon, isVerticalMain));
					}
				});
		}

		catch (Exception ex)
		{
			Global.addError("Acc158", ex);
		}
	}

	//-----------------------------------------------------------------------------
	// Begin Main Catalogue--------------------------------------------------------	
    private void startPartCatalogue(){
	   try{
		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
		   runOnUiThread(new Runnable() {
               @Override
               public void run() {    			
			       linearLayout.removeAllViews();
               }
           });
		   
		   
		   catalogueID = Global.newGuid();
		   mapTableID = Global.newGuid();
		   searchWindowID = Global.newGuid();
	       		   
		   // The tables button is only for restaurant POS.
		   if (Setting.isPosRestaurant() == false)
			   mapTableID = "";
		   
		   final String[] menuGUID = new String[]{catalogueID,mapTableID,searchWindowID};
		   final String[] menuName = new String[]{getLang(R.string.pos),getLang(R.string.state_tables),getLang(R.string.search_window)};
		   final int[] waiterIcon = new int[]{R.drawable.but_sales, R.drawable.but_tables, R.drawable.but_material};

		   if (checkPartMain(menuGUID))
		        runOnUiThread(new Runnable() {
                       @Override
                       public void run() {    
				           linearLayout.addView(getPartMain(getLang(R.string.acc_menu), menuGUID, menuName, waiterIcon, isVerticalMain));
        		   }
        	   });        
       }           
        catch (Exception ex)
        {
            Global.addError("Acc261", ex);
        }
    }    

    //-----------------------------------------------------------------------------
	// Begin Main Display Screen--------------------------------------------------	
    private void startPartDisplay(){
	   try{
		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
		   runOnUiThread(new Runnable() {
               @Override
               public void run() {    			
			       linearLayout.removeAllViews();
               }
           });
		      
		   displayScreenID = Global.newGuid();
		   roleSystemStateID = Global.newGuid();
		   // This ID is a fixed key rather than a new GUID.
		   roleSystemID = "role_system";
		   searchWindowID = "";
		   		   
		   // The search button always has GUID "", so with getPartMainButton no icons are passed.
		   final String[] menuGUID = new String[]{displayScreenID,roleSystemStateID,roleSystemID,""};
		   final String[] menuName = new String[]{getLang(R.string.display_screen),getLang(R.string.role_system_state),getLang(R.string.role_system),getLang(R.string.search_window)};
		   
		   if (checkPartMain(menuGUID))
		        runOnUiThread(new Runnable() {
                       @Override
                       public void run() {    			
        			   linearLayout.addView(getPartMainButton(getLang(R.string.acc_menu), menuGUID, menuName, isVerticalMain));        			   
        		}
        	    });        
        }    	      
        catch (Exception ex)
        {
            Global.addError("Acc114", ex);
        }
    }
    
    //-----------------------------------------------------------------------------
	// Begin Main Reports ---------------------------------------------------------	
    private void startPartAdmin(){
		try{
  		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
  		   runOnUiThread(new Runnable() {
                 @Override
                 public void run() {    			
  			       linearLayout.removeAllViews();
                 }
             });
  		   
  		   adminAppID = Global.newGuid();

		   // Each report gets a new GUID only when the user may view it; otherwise "" hides its
		   // button.
		   if (User.isView("state_table") && Setting.isPosRestaurant())
			   mapTableID = Global.newGuid();
			else
				mapTableID = "";
			
			if (User.isView("materials_report"))
				materialsReportID = Global.newGuid();
			else
				materialsReportID = "";
			
			
			if (User.isView("sales_report"))
				salesPosReportID = Global.newGuid();
			else
				salesPosReportID = "";
			
			if (User.isView("bills_report"))
				partsReportID = Global.newGuid();
			else
				partsReportID = "";

			// Users and bond reports also stay hidden in demo mode.
			if (User.isView("users_report") && !ArbDbSecurity.isDemo())
				usersReportID = Global.newGuid();
			else
				usersReportID = "";

			if (User.isView("bond_report") && !ArbDbSecurity.isDemo())
				bondReportID = Global.newGuid();
			else
				bondReportID = "";

			searchWindowID = Global.newGuid();
			
			// The two "-" entries are separators, and their icon slots are 0.
			final String[] adminGUID = new String[]{adminAppID,"-",mapTableID,"-",salesPosReportID,materialsReportID,partsReportID,usersReportID,bondReportID,searchWindowID};
			final String[] adminName = new String[]{getLang(R.string.balance),"-",getLang(R.string.state_tables),"-",getLang(R.string.sales_report),getLang(R.string.materials_report), getLang(R.string.parts_report),getLang(R.string.users_report), getLang(R.string.bonds_report), getLang(R.string.search_window)};			
		    final int[] adminIcon = new int[]{R.drawable.but_report_00, 0 , R.drawable.but_tables, 0, R.drawable.but_report_01, R.drawable.but_report_02, R.drawable.but_report_03, R.drawable.but_report_04, R.drawable.but_report_02, R.drawable.but_material};
		   
			if (checkPartMain(adminGUID)){
			    runOnUiThread(new Runnable() {
                       @Override
                       public void run() {    				       
				       linearLayout.addView(getPartMain(getLang(R.string.acc_menu), adminGUID, adminName, adminIcon, isVerticalMain));
        		   }
        	   });        	   
        	}
		    
            //------------------------------------
			final ArbDbClass.ButtonPart typePart = setPartReport();
			if (typePart != null)
			{
			 	if (checkPartMain(typePart.guid))
			 		runOnUiThread(new Runnable() {
					@Override
	                public void run() {    	
			 			linearLayout.addView(getPartMain(getLang(R.string.reports), typePart.guid, typePart.name, typePart.icon, isVerticalMain));
			 		}
			 	});				           
        	}		
        }               
        catch (Exception ex)
        {
            Global.addError("Acc113", ex);
        }
    }    
}
