/*
 * Report screen where the user picks a date range, user, waiter, bill pattern, bill state and
 * display options, then one SQL query totalling bills per editing user is built and handed to
 * UsersPreview. startReport binds the filter widgets and reloadColumn declares the thirteen result
 * columns. clickOK reads both the widgets and the columns' visibility flags to shape the query.
 * The same filter clauses are written twice, on alias Pos2 for a quantity subquery and on Pos for
 * the outer query, so a change to one filter must be made in both places.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.PosPatternsEdit;
import com.taldavik.acclib.StateBillSpinner;
import com.taldavik.acclib.WaitersEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class UsersReport extends GeneralReport
{
	private StateBillSpinner spinnerState;
	private PosPatternsEdit editPatterns;
	private WaitersEdit editWaiters;
	private CheckBox checkShowIntegratedBills;
	private CheckBox checkShowDaily;
	private CheckBox checkShowGiftMaterial;
	private CheckBox checkNotShowDeleted;

	@Override
	public int getTitleID()
	{
		return R.string.users_report;
	}
	
	@Override
	public int getLayoutID() 
	{
		// Side effect: optionSaveGUID is assigned here each time the layout is requested, not in
		// startReport.
		optionSaveGUID="users_report";
		return R.layout.users_report;
	}

	@Override
	public void startReport(View rootView) 
	{
		// Base setup runs first; editStartDate, editEndDate and editUsers, read later in clickOK,
		// are not declared or bound in this class.
		super.startReport(rootView);
		
		editWaiters=(WaitersEdit) rootView.findViewById(R.id.editWaiters);
		editWaiters.execute(this);
	
		spinnerState=(StateBillSpinner) rootView.findViewById(R.id.spinnerState);
		spinnerState.execute(this,true);
		editPatterns = (PosPatternsEdit) rootView.findViewById(R.id.editPatterns);
		editPatterns.execute(this);
		// setDefaultReport follows execute; getReportGUID on this widget later adds its own clause
		// to both queries.
		editPatterns.setDefaultReport();
		
		checkShowIntegratedBills=(CheckBox) rootView.findViewById(R.id.checkShowIntegratedBills);
		checkShowDaily=(CheckBox) rootView.findViewById(R.id.checkShowDaily);
		checkShowGiftMaterial=(CheckBox) rootView.findViewById(R.id.checkShowGiftMaterial);
		checkNotShowDeleted=(CheckBox) rootView.findViewById(R.id.checkNotShowDeleted);
		
		//Waiter filter only for restaurants
		if(!Setting.isPosRestaurant())
		{
			// Only the row is hidden; editWaiters is still executed, and its GUID is still read
			// and filtered on in clickOK.
			rootView.findViewById(R.id.layoutWaiter).setVisibility(View.GONE);
		}
	}
	@Override
	public void reloadColumn() 
	{
		super.reloadColumn();

		// 13 equals the number of columns added below, so keep them in step. The string keys are
		// the SQL aliases and also the names clickOK passes to getColumn.
		startColumn(13);		
		addColumnStr(1.5,"Name",R.string.user);
		addColumnGuid("GUID");
		addColumnDate(1.0,"Date",R.string.acc_date);
		addColumnPrice(1.0,"Disc",R.string.discount);
		addColumnPrice(1.0,"Extra",R.string.acc_extra);
		addColumnPrice(1.0,"Tax",R.string.tax);
		addColumnPrice(1.0,"Box",R.string.box);
		addColumnPrice(1.0,"Bank",R.string.bank);
		addColumnPrice(1.0,"Futures",R.string.futures);
		// The last four columns start hidden; clickOK reads the isView flags of Qty and QtyGift to
		// decide whether their correlated subqueries are generated at all.
		addColumnPrice(1.0,"PayCash",R.string.cash_payment).isView=false;
		addColumnPrice(1.0,"PayBank",R.string.bank_payment).isView=false;
		addColumnPrice(1.0,"Qty",R.string.qty).isView=false;
		addColumnPrice(1.0,"QtyGift",R.string.gift_qty).isView=false;
	}


	@Override
	public void clickOK(boolean isOutReport) 
	{
		super.clickOK(isOutReport);
		try
		{
			
		boolean isShowIntegratedBills=checkShowIntegratedBills.isChecked();
		boolean isShowDaily=checkShowDaily.isChecked();
		boolean isShowGiftMaterial=checkShowGiftMaterial.isChecked();
		boolean isNotShowDeleted=checkNotShowDeleted.isChecked();
		
		// A hidden Qty or QtyGift column makes the SELECT emit a constant 0 instead of a subquery.
		boolean isShowQty=getColumn("Qty").isView;
		boolean isShowQtyGift=getColumn("QtyGift").isView;
		
		String patternsGUID=editPatterns.getGUID();

		//Set Check Part
		CheckBox checkUser = getCheckBoxPart(Global.getLang(R.string.user));
		CheckBox checkDistributor = getCheckBoxPart(Global.getLang(R.string.distributor));
		if(checkUser!=null && checkDistributor!=null)
		{
			if (!checkUser.isChecked())
			{
				if(!checkDistributor.isChecked())
				{
				}
			}			
		}
		
		// When daily rows are off, the Date column is hidden and the query selects '' as Date;
		// this must happen before setColumn hands the column list to ReportPreview.
		if(!isShowDaily)
			getColumn("Date").isView=false;

		ReportPreview.setColumn(colReport);
		
		String fieldName=Global.getFieldName();
		if(isOutReport)
			fieldName=Global.getFieldLatinName();

		String startDate=editStartDate.getDate();
		String endDate=editEndDate.getDateEnd();
		String userGUID=editUsers.getGUID();
		int state=spinnerState.getIndex();
		String waiterGUID=editWaiters.getGUID();
		
		// Builds a reusable prefix: a scalar sum of item quantities over bills aliased Pos2, with
		// every filter already in its WHERE clause, so later code can append further " and ..."
		// conditions and wrap it in parentheses.
		String sql="";
		sql+=" select sum(PosItems.Qty"+Global.getTypeMerge()+") from Pos as Pos2";
		sql+=" inner join PosItems on PosItems.ParentGUID = Pos2.GUID";
		sql+=" inner join PosPatterns on PosPatterns.GUID = Pos2.PosPatternsGUID ";
		sql+=" where Pos2.Date >= '"+startDate+"'";
		sql+=" and Pos2.Date <= '"+endDate+"'";
		if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
			sql+=" and (Pos2.UserGUID = '"+userGUID+"' or Pos2.EditorGUID = '"+userGUID+"')";
		if(!waiterGUID.equals("00000000-0000-0000-0000-000000000000"))
			sql+=" and Pos2.HostGUID = '"+waiterGUID+"' ";
		if(!patternsGUID.equals("00000000-0000-0000-0000-000000000000"))
			sql+=" and Pos2.PosPatternsGUID = '"+patternsGUID+"' ";
		sql+=editPatterns.getReportGUID("Pos2");
		// Spinner index 0 adds no state filter; any other index maps to StateBill = index - 1,
		// e.g. index 2 gives StateBill = 1.
		if(state>0)
			sql+=" and Pos2.StateBill = "+Integer.toString(state-1);
		if(!isShowIntegratedBills)
			sql+=" and Pos2.IsExport = 0 ";

		if(isNotShowDeleted)
		{
			// StateBill 3 is excluded unless the spinner already pins StateBill 3 (index 4). With
			// index 0, state-1 is -1, so the exclusion is added.
			if(state-1!=3)
				sql+=" and (Pos2.StateBill <> "+Integer.toString(3)+") ";
		}
		
		// In distribution mode results are further limited to bills the logged-in user created or
		// edited, whatever the user picker holds.
		if(TypeApp.modeApp==ArbDbTypeApp.ModeApp.Distribution)
		{
			sql+=" and (Pos2.UserGUID = '"+Global.userGUID+"' or Pos2.EditorGUID = '"+Global.userGUID+"') ";
		}
		
		String sqlQty=sql;
		

		// sql is rebuilt from empty for the outer query; sqlQty keeps the prefix.
		sql="";
		sql += "select ";
		sql += " Users." + fieldName + " as Name, ";
		sql += " Users.GUID, ";
		if (isShowDaily)
			sql += "Pos.Date as Date, ";
		else
			sql += "'' as Date, ";
		
		sql += "sum(Disc"+Global.getTypeMerge()+") as Disc, ";
		sql += "sum(Extra"+Global.getTypeMerge()+") as Extra, ";
		sql += "sum(Tax"+Global.getTypeMerge()+") as Tax, ";
		// Box adds TotalNet of PayType 0 bills to PayCash of every bill, Bank does the same with
		// PayType 2 and PayBank, and Futures takes TotalNet only for PayType 1. A PayType 1 bill
		// with TotalNet 50 and PayCash 10 adds 50 to Futures and 10 to Box.
		sql += "sum(( ";
		sql += "    case PayType ";
		sql += "      when 0 then TotalNet ";
		sql += "      else 0 ";
		sql += "      end + PayCash ";
		sql += ")"+Global.getTypeMerge()+") as Box, ";
		sql += "sum( ";
		sql += "    case PayType ";
		sql += "      when 1 then TotalNet ";
		sql += "      else 0 ";
		sql += "    end ";
		sql += Global.getTypeMerge()+") as Futures, ";
		sql += "sum(( ";
		sql += "    case PayType ";
		sql += "       when 2 then TotalNet ";
		sql += "       else 0 ";
		sql += "    end + PayBank ";
		sql += ")"+Global.getTypeMerge()+") as Bank, ";
		sql += "sum(PayCash"+Global.getTypeMerge()+") as PayCash, ";
		sql += "sum(PayBank"+Global.getTypeMerge()+") as PayBank, ";
		if(isShowQty)
		{
			// With gift items off, zero-price item lines are left out of Qty. The subquery is tied
			// to the outer row by editor and, in daily mode, by bill date, so each user or
			// user-day gets its own quantity.
			String whereGift="";
			if(!isShowGiftMaterial)
				whereGift+=" and PosItems.Price <> 0 ";
			
			if(isShowDaily)
				sql += "("+sqlQty+whereGift+" and Pos2.EditorGUID = Users.GUID and Pos2.Date = Pos.Date) as Qty, ";
			else
				sql += "(" + sqlQty + whereGift + " and Pos2.EditorGUID = Users.GUID) as Qty, ";
		}
		else
			sql += " 0 as Qty, ";
		
		// QtyGift counts only zero-price item lines whatever the gift checkbox says; it carries no
		// trailing comma because it is the last selected column.
		if(isShowQtyGift)
		{
			if(isShowDaily)
				sql += "("+sqlQty+" and Pos2.EditorGUID = Users.GUID and Pos2.Date = Pos.Date and PosItems.Price = 0) as QtyGift ";
			else
				sql+="("+sqlQty+" and Pos2.EditorGUID = Users.GUID and PosItems.Price = 0) as QtyGift ";
		}
		else
			sql+=" 0 as QtyGift ";

		sql += "from Pos ";
		// Joining Users on EditorGUID credits each bill to its editor, so the user filter, which
		// matches creator or editor, can admit bills that are grouped under another user.
		sql += "inner join Users on Users.Guid = Pos.EditorGUID ";
		sql += "inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID ";
		
		// Same filters as the quantity prefix, applied to alias Pos; keep both lists identical or
		// Qty will count bills the totals exclude.
		sql+=" where Pos.Date >= '"+startDate+"'";
		sql+=" and Pos.Date <= '"+endDate+"'";
		if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
			sql+=" and (Pos.UserGUID = '"+userGUID+"' or Pos.EditorGUID = '"+userGUID+"')";
		if(!waiterGUID.equals("00000000-0000-0000-0000-000000000000"))
			sql+=" and Pos.HostGUID = '"+waiterGUID+"' ";
		if(!patternsGUID.equals("00000000-0000-0000-0000-000000000000"))
			sql+=" and Pos.PosPatternsGUID = '"+patternsGUID+"' ";
		sql+=editPatterns.getReportGUID("Pos");
		if(state>0)
			sql+=" and Pos.StateBill = "+Integer.toString(state-1);
		if(!isShowIntegratedBills)
			sql+=" and Pos.IsExport = 0 ";
		
		if(isNotShowDeleted)
		{
			if(state-1!=3)
				sql+=" and (Pos.StateBill <> "+Integer.toString(3)+") ";
		}

		if(TypeApp.modeApp==ArbDbTypeApp.ModeApp.Distribution)
		{
			sql+=" and (Pos.UserGUID = '"+Global.userGUID+"' or Pos.EditorGUID = '"+Global.userGUID+"') ";
		}
		
		// One row per user, or per user and day in daily mode; ordering follows the same keys.
		sql += " group by Users." + Global.getFieldName() + " , Users.GUID ";
		if (isShowDaily)
			sql += ",Pos.Date ";
		sql += " order by Users." + Global.getFieldName();

		if (isShowDaily)
			sql += ",Pos.Date ";
		
		// UsersPreview receives the query text itself, along with the title, the formatted date
		// range and an empty currency.
		Intent intent = new Intent(UsersReport.this, UsersPreview.class);
		intent.putExtra("title", "" + Global.getLang(R.string.users_preview));
		intent.putExtra("date", Global.getDateReport(startDate, endDate));
		intent.putExtra("currency", "");
		intent.putExtra("sql", sql);
		startActivity(intent);
		
		}
		catch (Exception e)
		{
			// Any failure while reading widgets or building the query is logged under Acc288, and
			// no preview is opened.
			Global.addError("Acc288", e);
		}	
	}

}
