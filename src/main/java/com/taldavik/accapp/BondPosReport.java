/*
 * Collects the options for the POS bond report and launches BondPosPreview with the SQL it builds.
 * startReport binds the account picker, preset to Setting.accBox, along with the previous-balance
 * and recycle-bin checkboxes. reloadColumn defines the eleven columns whose positions the
 * preview's column constants rely on. clickOK requires an account and then builds two queries. The
 * listing query applies the date range, user, recycle-bin and app-mode filters. The second query
 * sums every bond before the start date. Both are passed as intent extras together with the title,
 * the date range and the previous-balance flag.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.taldavik.acclib.AccountsEdit;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

public class BondPosReport extends GeneralReport 
{
	private CheckBox checkShowPreviousBalance;
	private CheckBox checkShowRecycleBin;

	private AccountsEdit editAccounts;
	
	@Override
	public int getTitleID()
	{
		return R.string.bonds_report;
	}
	
	@Override
	public int getLayoutID()
	{
		// Getting the layout also sets the key under which the report options are saved.
		optionSaveGUID = "bond_report";
		return R.layout.bond_report;
	}
	
	@Override
	public void startReport(View view)
	{
		super.startReport(view);
		
		editAccounts = (AccountsEdit)view.findViewById(R.id.editAccounts);
		editAccounts.execute(this);
		editAccounts.setGUID(Setting.accBox);
		checkShowPreviousBalance = (CheckBox)view.findViewById(R.id.checkShowPreviousBalance);	
		checkShowRecycleBin = (CheckBox)view.findViewById(R.id.checkShowRecycleBin);	
	}
	
	@Override
	public void setEndHistory()
	{
		super.setEndHistory();
		// The all-zero GUID means no account was held, so the picker keeps its current value.
		if(!accountHoldGUID.equals("00000000-0000-0000-0000-000000000000"))
		{
			editAccounts.setGUID(accountHoldGUID);
		}
	}
	
	@Override
	public void reloadColumn()
	{
		super.reloadColumn();
		
		// The order matters because the preview reads these columns by position: Notes at 1, Debit
		// 2, Credit 3, VAT 4, Balance 5, the bond GUID 8, the contra account GUID 9 and
		// IsRecycleBin 10.
		startColumn(11);
		addColumnDate(1, "Date", R.string.acc_date);
		addColumnStr(2, "Notes", R.string.notes);
		addColumnPrice(1, "Debit", R.string.debit);
		addColumnPrice(1, "Credit", R.string.credit);
		addColumnPrice(1, "VAT", R.string.vat);
		addColumnPrice(1, "Balance", R.string.balance);
		addColumnStr(1, "NumBonds", R.string.number_bonds);
		addColumnStr(1.5, "AccName", R.string.account);
		addColumnGuid("PosBondsGUID");
		addColumnGuid("ContraAccGUID");
		addColumnGuid("IsRecycleBin");
	}
	
	@Override
	public void clickOK(boolean isLatinName)
	{
		String accountGUID = editAccounts.getGUID();
		// This check runs before super.clickOK, so nothing else happens without an account. Every
		// later non-zero test on accountGUID therefore always holds.
		if(accountGUID.equals("00000000-0000-0000-0000-000000000000"))
		{
			Global.showMes(R.string.meg_check_account);
			return;
		}
		
		super.clickOK(isLatinName);
		try
		{
			String name = "";
			String sql = "";
			String pos = "";
			String sqlBalance = "";
			String sqlOrder = "";
			
			// Column used for the contra account name, switched to the Latin name when requested.
			String orderFiled = Global.getFieldName();
			
			if(isLatinName)
			{
				orderFiled = Global.getFieldLatinName();
			}
			
			String startDateStr = editStartDate.getDate();
			String endDateStr = editEndDate.getDateEnd();
			String userGUID = editUsers.getGUID();
			
			if(!accountGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				name = editAccounts.getName();
			}
			if(!name.equals(""))
			{
				name = ": " + name;
			}
			
			// Balance is selected as 0 and filled in by the preview as a running total. The contra
			// account is left-joined, so bonds without one still appear with an empty AccName and
			// a zero GUID.
			pos = " select PosBonds.Date as Date, PosBonds.Notes as Notes, " +
					" PosBonds.Debit as Debit, PosBonds.Credit as Credit, " +
					" PosBonds.VAT as VAT, 0 as Balance, " +
					" PosBonds.Number as NumBonds, Coalesce(" + 
					Global.con().sumFieldString("ContraAcc.Code", "'-'", "ContraAcc." + orderFiled)+ ", '') as AccName, " +
					" PosBonds.GUID as PosBondsGUID, " +
					" Coalesce(ContraAcc.GUID, '00000000-0000-0000-0000-000000000000') as ContraAccGUID, IsRecycleBin " +
					" from PosBonds " +
					" inner join Accounts on Accounts.GUID = PosBonds.AccountGUID " +
					" left join Accounts as ContraAcc on ContraAcc.GUID = PosBonds.ContraAccGUID ";
			
			// Filters gather in sql, which starts empty, and are placed between the select and the
			// ordering. Both dates are inclusive, and rows with zero debit and zero credit are
			// dropped.
			sql += " where PosBonds.Date >= '" + startDateStr + "' ";
			sql += " and PosBonds.Date <= '" + endDateStr + "' ";
			sql += " and ((PosBonds.Debit <> 0) or (PosBonds.Credit <> 0)) ";
			if(!checkShowRecycleBin.isChecked())
			{
				sql += " and (PosBonds.IsRecycleBin = 0) ";
			}
			if(!accountGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				// Matches any account in the list that Global.getParentAcccount returns for the
				// chosen account.
				sql += " and PosBonds.AccountGUID in (" + Global.getParentAcccount(accountGUID) + ") ";
			}
			if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				// Keeps bonds whose UserGUID or EditorGUID equals the selected user.
				sql += " and (PosBonds.UserGUID = '" + userGUID + "' or PosBonds.EditorGUID = '" + userGUID + "') ";
			}
			// In Distribution mode the listing is further limited to bonds whose UserGUID or
			// EditorGUID equals Global.userGUID, on top of any chosen user.
			if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
			{
				sql += " and (PosBonds.UserGUID = '" + Global.userGUID + "' or PosBonds.EditorGUID = '" + Global.userGUID + "') ";
			}
			
			// Sorting by date and then number fixes the order in which the preview accumulates the
			// balance.
			sqlOrder = " order by PosBonds.Date, PosBonds.Number ";
			sql = pos + sql + sqlOrder;
			
			if(!accountGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				// The opening balance sums debit minus credit, and separately VAT, over bonds
				// strictly before the start date. It uses the same account, user, mode and
				// recycle-bin filters as the listing, so the preview's opening row agrees with the
				// rows that follow.
				sqlBalance = "select sum(PosBonds.Debit - PosBonds.Credit) as Balance, sum(PosBonds.VAT) as VAT from PosBonds " +
						" where PosBonds.Date < '" + startDateStr + "' " +
						" and ((PosBonds.Debit <> 0) or (PosBonds.Credit <> 0)) ";
				sqlBalance += " and PosBonds.AccountGUID in (" + Global.getParentAcccount(accountGUID) + ") ";
				if(!userGUID.equals("00000000-0000-0000-0000-000000000000"))
				{
					sqlBalance += " and (PosBonds.UserGUID = '" + userGUID + "' or PosBonds.EditorGUID = '" + userGUID + "') ";
				}
				if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
				{
					sqlBalance += " and (PosBonds.UserGUID = '" + Global.userGUID + "' or PosBonds.EditorGUID = '" + Global.userGUID + "') ";
				}
				if(!checkShowRecycleBin.isChecked())
				{
					sqlBalance += " and (PosBonds.IsRecycleBin = 0) ";
				}
			}
			
			Intent intent = new Intent(this, BondPosPreview.class);
			intent.putExtra("title", Global.getLang(R.string.bonds_preview) + name);
			intent.putExtra("date", Global.getDateReport(startDateStr, endDateStr));
			intent.putExtra("currency", "");
			intent.putExtra("sql", sql);
			intent.putExtra("sql2", sqlBalance);
			// The preview runs the sql2 query only when this box was checked.
			intent.putExtra("isPreviousBalance", checkShowPreviousBalance.isChecked());
		    startActivity(intent);
		}
		catch(Exception ex)
		{
			Global.addError("Acc239", ex);
		}
	}
	
	
	/**
	 * Closes the screen without running the report.
	 */
	public void clickCancel(View view)
	{
		finish();
	}
}
