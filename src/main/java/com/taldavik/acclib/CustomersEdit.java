/*
 * Search edit box for choosing a customer from the Customers table, also searched by Phone and
 * Mobile. execute fills the inherited query fields from settings and from the user's customer
 * filter, then passes them to the base execute on the sync connection. openCard, openReport and
 * openReport2 each return a screen class or null, depending on sync state, app mode, view rights
 * and, for the second report, isPOS. The text getters label those actions, and addWherePos appends
 * POS conditions to whereField.
 */
package com.taldavik.acclib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import com.taldavik.accapp.CardCustomers;
import com.taldavik.accapp.CustomerAccountStatementReport;
import com.taldavik.accapp.Global;
import com.taldavik.accapp.R;
import com.taldavik.accapp.SalesPosReport;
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

public class CustomersEdit extends ArbDbSearchEdit{

	public CustomersEdit(Context context) {
		super(context);
	}

	public CustomersEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomersEdit(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);		
	}	

  	public void execute(ArbDbStyleActivity thisWindow){
  			tableName = "Customers";	  	
  			nameField = Global.getFieldName();
  			latinNameField = Global.getFieldLatinName();
  			searchField1 = "Phone";		
  			searchField2 = "Mobile";
  			// Codes show only when both code settings are on. They are switched off again when
  			// customer names may not repeat.
  			isShowCode = Setting.isShowCode && Setting.isShowCodeCust;    		
  			if (isShowCode && !Setting.isAllowCustNameRepeat){
  				isShowCode = false;
  			}
  			whereField = "(IsView=1)";
  			
  			// Phone becomes the notes column only when at least one customer has a non-empty
  			// phone.
  			if (Global.conSync().getCount("Customers", "Phone <> ''") > 0){
  				notesField = "Phone";
  			}
  			
  			// The user's customer filter is appended directly after "(IsView=1)", so it must carry
  			// its own connector. An empty string adds no restriction.
  			String where = User.getCustomerWhere();
  			if (!where.equals("")){			  			  								  				  				
  				
  				whereField += where;
  				
  				setColorUsers();
  			}  			  			
  			  			  			
  			execute(thisWindow, Global.conSync(), 0);
  	}
	
  	/**
  	 * Enables the sales report as the second report action. While it is false, openReport2 returns
  	 * null and getReport2Text returns an empty string.
  	 */
  	public boolean isPOS = false;
  	
  	/**
  	 * Appends POS visibility and keeps only customers whose account is visible and has TypeBalance
  	 * 0 or 1.
  	 */
  	public void addWherePos(){
  		whereField += " and (IsViewPos=1) ";
  		
  		whereField += " and (AccountGUID in " + 
	  			"(select Accounts.GUID from Accounts " + 	  							
	  			"where (TypeBalance = 0 or TypeBalance = 1) and IsView = 1)) "; 
  	}
  	
	@Override
	public Class<?> openCard() {
		if (ArbDbGlobal.isAppSync()){
			return null;
		}else if (!ArbDbUser.isView("card_customers")){
  			return null;
  		}else{	  			
	  		return CardCustomers.class;	  		
  		}
	}

	@Override
	public Class<?> openReport() {
		// The account statement is offered only in Account, Business1, Admin1 or Distribution
		// mode, and only with the account_statement view right.
		if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && 
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 &&
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1 &&
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution){
  			return null;		
  		}else if (!ArbDbUser.isView("account_statement")){
  			return null;
  		}else{
  			return CustomerAccountStatementReport.class;
  		}
	}
	
	@Override
	public Class<?> openReport2() {
		// The sales report also allows POS mode. It additionally needs isPOS to be set and the
		// sales_report view right, checked in that order.
		if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && 
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 &&
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1 &&
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution &&
				TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS){
  			return null;		
  		}else if (!isPOS){
  			return null;
  		}else if (!ArbDbUser.isView("sales_report")){
  			return null;
  		}else{	  			 			 
  			return SalesPosReport.class;	  			  			 
  		}
	}	

	@Override
	public String getCardText() {		
		return Global.getLang(R.string.card_customers_supplier);
	}
	
	@Override
	public String getReportText() {		
		return Global.getLang(R.string.account_statement);
	}	

	@Override
	public String getReport2Text() {
		if (!isPOS){
			return "";
		}
		return Global.getLang(R.string.sales_report);
	}	
	
	@Override
	public ArbDbBoxAdapter getBoxAdapter(Dialog dialog,
			ArbDbSQL SQL, String where) {		
		CustomersAdapter AD = new CustomersAdapter();		
		AD.execute(null, dialog, SQL, where, isShowCode, "", nameField, -1, 
				Setting.isShowImageCard); 				
		
		return AD;
	}	
	
}
