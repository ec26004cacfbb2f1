/*
 * Filter screen for the activation report. startReport binds the filter widgets and closes the
 * screen when no export connection is configured. reloadColumn declares the columns in the order
 * that SalesActivePreview's index constants assume. clickOK turns the filters into a SQL query
 * over the activates table and opens SalesActivePreview with it, in one of two shapes. Detail mode
 * gives one row per activation with Qty 1. Grouped mode gives a count per app, bills value,
 * reference, customer, user and block flag.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.GeneralSpinner;
import com.dalvevex.arbdatabase.ArbDbBarcodeEdit;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class SalesActiveReport extends GeneralReport
{
	private ArbDbBarcodeEdit editBillNum;
	private CustomersEdit editCustomers;
	private CheckBox checkDetailsBill;
	private CheckBox checkFullOnly;
	private CheckBox checkUndocumented;
	private CheckBox checkIsBlock;
	private GeneralSpinner spinnerAgent;
	//---------------------------------------------------------------------------------------------
	@Override
	public int getTitleID()
	{
		return R.string.activation_report;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public int getLayoutID()
	{
		// Sets optionSaveGUID as a side effect of supplying the layout.
		optionSaveGUID = "activation_report";
		return R.layout.sales_active_report;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void startReport(final View view)
	{
		super.startReport(view);
	
		editBillNum   = (ArbDbBarcodeEdit) view.findViewById(R.id.editBillNum);
		// Each custom widget is bound to this activity through execute before use.
		editBillNum.execute(SalesActiveReport.this);

		editCustomers = (CustomersEdit) view.findViewById(R.id.editCustomers);
		editCustomers.execute(SalesActiveReport.this);
			
		checkDetailsBill = (CheckBox) view.findViewById(R.id.checkDetailsBill);
		checkFullOnly   = (CheckBox) view.findViewById(R.id.checkFullOnly);
		checkUndocumented = (CheckBox) view.findViewById(R.id.checkUndocumented);
		checkIsBlock = (CheckBox) view.findViewById(R.id.checkIsBlock);
		
		spinnerAgent = (GeneralSpinner) view.findViewById(R.id.spinnerAgent);
		// The agent spinner is filled from ActivationOptions.itemsAgent.
		spinnerAgent.execute(SalesActiveReport.this, ActivationOptions.itemsAgent);
				
		// Without conExport the preview's conReport would have no connection, so the screen shows
		// a settings message and closes.
		if (ActivationOptions.conExport == null)
			errorSettingClose();
				
		// The agent filter is shown only to isAdminAll users, and clickOK applies it only under
		// the same flag.
		if (ActivationOptions.isAdminAll)
			view.findViewById(R.id.layoutAgent).setVisibility(View.VISIBLE);						
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void errorSettingClose()
	{
		try
		{
			Global.showMes(R.string.mes_please_check_the_settings);
			finish();
		} 
		catch(Exception e)
		{
			Global.addError("Acc866", e);
		}
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void reloadColumn()
	{
		super.reloadColumn();
		
		// Declares 22 columns whose order must match both the SELECT lists in clickOK and the
		// index constants in SalesActivePreview (Customer 0 through DateKey 21).
		startColumn(22);

		addColumnStr(1.5, "Customer", R.string.customer);		
		addColumnStr(1.0, "ID", R.string.number);
		addColumnDate(1.0, "Date", R.string.acc_date).isView = false;
		addColumnDate(1.0, "Modify", R.string.last_updated).isView = false;
		addColumnDate(1.0, "Version", R.string.version).isView = false;
		addColumnDate(1.0, "Reference", R.string.bill_number);
		addColumnStr(1.5, "Name", R.string.acc_name).isView = false;
		addColumnStr(1.0, "Qty", R.string.qty).isView = false;
		addColumnStr(1.0, "System", R.string.system);
		addColumnStr(2.5, "Type", R.string.acc_type);
		addColumnStr(1.0, "State", R.string.active);						
		addColumnStr(1.0, "User", R.string.user).isView = false ;
		addColumnStr(1.0, "Phone", R.string.phone).isView = false;
		addColumnStr(1.0, "Email", R.string.email).isView = false;
		addColumnStr(1.0, "Notes", R.string.notes).isView = false;
		addColumnStr(1.0, "Country", R.string.country).isView = false;			
		// Hidden raw-value columns that the preview reads to derive type, system, state, user and
		// block coloring.
		addColumnGuid("AppID");
		addColumnGuid("Bills");
		addColumnGuid("CustomerGUID");
		addColumnGuid("UserGUID");
		addColumnGuid("IsBlock");
		addColumnDate(1.0, "DateKey", R.string.activate_date).isView = false;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void clickOK(boolean isPrint, String options)
	{
		String customerGUID = editCustomers.getGUID();
		customerGUID.equals("00000000-0000-0000-0000-000000000000");
						
		super.clickOK(isPrint, options);
	
		try
		{			
			String date1 = editStartDate.getDate();
			String date2 = editEndDate.getDateEnd();
			
			boolean isDetailsBill = checkDetailsBill.isChecked();
			boolean isFullOnly = checkFullOnly.isChecked();
			boolean isUndocumented = checkUndocumented.isChecked();
			boolean isCheckIsBlock = checkIsBlock.isChecked();
			
			int billNum = editBillNum.getInt();
			String userGUID = editUsers.getGUID();
			String agent = spinnerAgent.getGUID();
									
			// Column visibility depends on the mode and is published through
			// ReportPreview.setColumn before the preview starts. State is hidden in full-only mode
			// because every row there is a full version.
			if (isDetailsBill == false)
			{
				getColumn("State").isView = !isFullOnly;
				getColumn("ID").isView = false;
				getColumn("Date").isView = false;
				getColumn("Name").isView = false;
				getColumn("Qty").isView = true;
				getColumn("Modify").isView = false;
				getColumn("Version").isView = false;
				
				getColumn("Phone").isView = false;
				getColumn("Email").isView = false;
				getColumn("Notes").isView = false;
				getColumn("Country").isView = false;
				getColumn("DateKey").isView = false;
				ReportPreview.setColumn(colReport);
			}
			else
			{
				getColumn("State").isView = !isFullOnly;											
				getColumn("Qty").isView = false;
				ReportPreview.setColumn(colReport);
			}
	
			String customerGUIDs = "";
			// With no customer picked, the query covers every customer. An empty list aborts with
			// a message instead of building an empty IN clause.
			if (customerGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				customerGUIDs = getCustomerAll();				
				if (customerGUIDs.equals("00000000-0000-0000-0000-000000000000") || customerGUIDs.equals(""))
				{
					Global.showMes(R.string.meg_check_customer);
					return;
				}
			}	
			else
			{
				customerGUIDs = "'" + customerGUID + "'";
			}
				
			// Filter values are concatenated directly into the SQL text.
			String sqlWhere = " where CustomerGUID in (" + customerGUIDs + ") ";
			sqlWhere += " and Date >= " + Conv.quotedDate(date1) + " and Date <= " + Conv.quotedDate(date2) + " ";
			if (userGUID.equals("00000000-0000-0000-0000-000000000000") == false)  
				sqlWhere += " and UserGUID = '" + userGUID + "' ";
			
			// The undocumented and bill-number filters both constrain Reference. When both are
			// set, the row must satisfy both conditions.
			if (isUndocumented)
				sqlWhere += " and Reference = '' ";
					
			if (billNum != 0)
				sqlWhere += " and Reference = '" + Integer.toString(billNum) + "'";
	
			// Rows flagged IsBlockFull are always excluded. Rows flagged IsBlock stay in unless
			// full-only is set, and the preview colors them.
			sqlWhere += " and (IsBlockFull = 0) ";
			
			// The agent condition is skipped for one specific spinner value and for users without
			// isAdminAll.
			if (agent.equals("Rami") == false && ActivationOptions.isAdminAll)
				sqlWhere += " and (Agent = '" + agent + "') ";
					
			// When the customer field is cleared, a fixed set of customer GUIDs is excluded.
			if (editCustomers.isClear())
				sqlWhere += " and (CustomerGUID <> 'C4AE6D92-6B6F-4FCB-BDC4-9313143AA287' and " +
						"CustomerGUID <> 'D4AE6D92-6B6F-4FCB-BDC4-9313143AA287' and " +
						"CustomerGUID <> '48741095-C39D-4799-98C3-BFCE600DF0EF' and " +
						"CustomerGUID <> 'D790D6BB-4632-4BBA-AC4B-D2B40CE90ACF' and " +
						"CustomerGUID <> '45DDF169-648D-450E-9AF1-F3F4C220E614') ";
			
			// Full-only keeps rows that have a Key1 value, are not blocked, and have a full-type
			// or server bills value.
			if (isFullOnly)
				sqlWhere += " and (Key1 <> '') and (IsBlock = 0) and (Bills like 'full_%' or Bills = 'full' or Bills = 'pos' or Bills = 'acc' or Bills = 'accpos' or Bills = 'server') ";			
			
			String sql;			
			if (isDetailsBill)
			{							
				// Customer is selected as an empty string so the preview treats these as data
				// rows, and the customer name goes into Name. The ordering puts CustomerGUID first
				// so the preview's header grouping works.
				sql = " select '' as Customer, ID, Date, Modify, Version, Reference, Customer as Name, 1 as Qty, '' as System, '' as Type, '' as State, '' as User, "
					+ "Phone, Email, Notes, Country, "
					+ "AppID, Bills, CustomerGUID, UserGUID, IsBlock, DateKey "
				    + " from activates " + sqlWhere;

				sql += " order by CustomerGUID, Reference, AppID, Bills, ID ";					
			}
			else
			{
				// Grouped rows return count(*) as Qty and an empty DateKey, so the preview's
				// key-date coloring never applies in this mode.
				sql = " select '' as Customer, '' as ID, '' as Date, '' as Modify, '' as Version, Reference, '' as Name, count(*) as Qty, "
						+ "'' as System, '' as Type, '' as State, '' as User, '' as Phone, '' as Email, '' as Notes, '' as Country, "
						+ "AppID, Bills, CustomerGUID, UserGUID, IsBlock, '' as DateKey "
					    + " from activates " + sqlWhere; 
				
				sql += " group by AppID, Bills, Reference, CustomerGUID, UserGUID, IsBlock "
					+  " order by CustomerGUID, Reference, AppID, Bills ";					
			}
				
			// The query, title, date range and mode flag all travel to the preview as intent
			// extras.
			Intent intent = new Intent(this, SalesActivePreview.class);
		
			if (editCustomers.getName().equals(""))
				intent.putExtra("title", Global.getLang(R.string.activation_report));
			else
				intent.putExtra("title", Global.getLang(R.string.activation_report) + ": " + editCustomers.getName());
		
			intent.putExtra("date", Global.getDateReport(date1, date2));
			intent.putExtra("currency","");
			intent.putExtra("sql", sql);
			intent.putExtra("sql2", " select Number, GUID from Bills where BillsPatternsGUID = '8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2' ");
			intent.putExtra("isDetailsBill", isDetailsBill);
			startActivity(intent);
			
		} 
		catch(Exception e)
		{
			Global.addError("Acc307", e);
		}
	}
	//---------------------------------------------------------------------------------------------
	private String getCustomerAll()
	{
		String ret = "";
		
		ArbDbCursor cur = null;
		try
		{
			// Builds a quoted, comma-separated GUID list such as 'g1', 'g2'. If an error occurs,
			// whatever was built so far is returned, possibly "", which clickOK treats as no
			// customers.
			cur = Global.conSync().rawQuery("select GUID from Customers");
	
			cur.moveToFirst();
			while(!cur.isAfterLast())
			{
				String guid = cur.getGuid("GUID");
				if (ret.equals("") == false)
					ret += ", ";
				ret += "'" + guid + "'";
				cur.moveToNext();
			}		
		}
		catch(Exception e) 
		{
			Global.addError("Acc027", e);
		}
		finally
		{
			try 
			{
				if(cur != null)
					cur.close();
			} 
			catch (Exception e) 
			{
				Global.addError("Acc027", e);
			}			
		}
		
		return ret;
	}
}
