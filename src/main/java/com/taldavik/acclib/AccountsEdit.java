/*
 * Search field for picking a row of the Accounts table. Each execute variant builds a WHERE
 * fragment on account Type and visibility and passes it to execute(act, where), which adds any
 * per-user account restriction and runs the lookup on the sync connection. The overrides decide
 * which card and report screens may be opened from the field and supply the adapter for the
 * selection box. getReportGUID can substitute a customer account when nothing is picked.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardAccounts;
import com.taldavik.accapp.Const;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.LedgerReport;
import com.taldavik.accapp.R;
import com.taldavik.accapp.Setting;
import com.taldavik.accapp.TypeApp;
import com.taldavik.accapp.User;
import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class AccountsEdit extends ArbDbSearchEdit
{

	public AccountsEdit(Context context)
	{
		super(context);
	}

	public AccountsEdit(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public AccountsEdit(Context context, AttributeSet attrs)
	{
		super(context , attrs);
	}

	public void execute(ArbDbStyleActivity act,String where)
	{
		tableName = "Accounts";
		nameField = Global.getFieldName();
		latinNameField = Global.getFieldLatinName();
		isShowCode = Setting.isShowCode;

		whereField = where;
		// A blank filter falls back to visible accounts only; a non-blank one replaces it, so
		// callers must include IsView themselves.
		if(whereField.trim().equals(""))
			whereField = " (IsView = 1) ";
		
		//Supervision of users to see only specific accounts
		String accountWhere=User.getAccountWhere();
		if(!accountWhere.equals(""))
		{
			whereField+=accountWhere;
			setColorUsers();
		}
		
		execute(act, Global.conSync(), 0);
	}

	public void executeParent(ArbDbStyleActivity act)
	{
		execute(act," (IsView = 1) and (Type = 1) ");
	}
	public void execute(ArbDbStyleActivity act)
	{
		// Type 1 accounts that are not the ParentGuid of any account, i.e. those with no children.
		execute(act," (IsView = 1) and (Type = 1) and (Accounts.GUID not in (select ParentGuid from Accounts)) ");
	}
	public void executeAssembly(ArbDbStyleActivity act) 
	{
		execute(act," (IsView = 1) and (Type = 1 or Type = 3) ");
	}
	
	public void executeDistributive(ArbDbStyleActivity act) 
	{
		// Like the default execute, but also admits Type 4, still limited to childless accounts.
		execute(act," (IsView = 1) and (Type = 1 or Type = 4) and (Accounts.GUID not in (select ParentGuid from Accounts)) ");
	}

	@Override
	public Class<?> openCard()
	{

		// No card in sync apps, in distribution mode, or for users without the card_accounts view
		// right.
		if (ArbDbGlobal.isAppSync())
			return null;
		else if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
			return null;
		else
		{			
			if(!ArbDbUser.isView("card_accounts"))
				return null;

			return CardAccounts.class;
		}
	}	

	@Override
	public Class<?> openReport()
	{
		// The ledger report is offered only in the Account, Business1 and Admin1 modes, and only
		// with the report_ledger view right.
		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
				TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 )
		{
			if(!ArbDbUser.isView("report_ledger"))
				return null;

			return LedgerReport.class;
		}
		else
			return null;
	}
	@Override
	public String getCardText()
	{
		return Global.getLang(R.string.card_accounts);
	}

	@Override
	public String getReportText() 
	{
		return Global.getLang(R.string.report_ledger);
	}

	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL con, String tableName)
	{
		AccountsAdapter venAdapter=new AccountsAdapter();
		// Const.defPath() is passed in the field position, and -1 as rowID.
		venAdapter.execute(null, dialog, con,tableName,isShowCode,Const.defPath(), nameField, -1, Setting.isShowImageCard);
		return venAdapter;
	}

	public String getReportGUID()
	{
		String guid=getGUID();
		// Only for non-admin users with isShowAccountOnly set and no account chosen: a non-zero
		// custAccGUID is written back into the field and returned. Otherwise the chosen GUID is
		// returned unchanged.
		if(ArbDbUser.customize.isShowAccountOnly && (!ArbDbUser.isAdmin) && guid.equals("00000000-0000-0000-0000-000000000000"))
		{
			if(!ArbDbUser.customize.custAccGUID.equals("00000000-0000-0000-0000-000000000000"))
			{
				setGUID(ArbDbUser.customize.custAccGUID);
				guid=ArbDbUser.customize.custAccGUID;
			}
		}	
		return guid;
	}

	public void addWherePos()
	{
	}
}
