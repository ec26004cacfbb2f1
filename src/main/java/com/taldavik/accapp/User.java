/*
 * Produces SQL condition fragments that narrow customers, accounts, POS patterns and stores for
 * the current user. Each fragment starts with " and ", so it has to follow an existing condition.
 * A fragment is produced only when customize.isShowAccountOnly is set and the user is not an
 * admin; otherwise the result is an empty string. The customer and account builders check their
 * sources in a fixed order: the customer parent account first, then the cost centre, then the
 * user's linked accounts in UserAcc. Only the first source that applies is used.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbUser;

public class User extends ArbDbUser{

	//isAllowPriceChangeID ****************************************
	static public boolean isAllowPriceChangeID(){
		// Delegates to the inherited permission check with the "allow_price_change" key.
		return isView("allow_price_change");
	}

	//getCustomerWhere ******************************************************
	static public String getCustomerWhere(){
		String str = "";
		if (customize.isShowAccountOnly && !isAdmin){
			if (!customize.custAccGUID.equals("00000000-0000-0000-0000-000000000000")){
				// Matches customers whose account is a direct child of custAccGUID, or is linked
				// to the current user in UserAcc.
				str = " and (  AccountGUID in (select GUID from Accounts where ParentGUID = '"+customize.custAccGUID+"') ";
				str +=  " or AccountGUID in (select UserAcc.AccountGUID from UserAcc where UserAcc.UserGUID = '"+Global.userGUID+"') ";
				str += " ) ";
				
			}
			else if (!customize.costGUID.equals("00000000-0000-0000-0000-000000000000")){
				// Keeps rows with this cost centre, with the fixed zero GUID, or with a direct
				// child cost centre.
				str = " and (CostGUID = '"+customize.costGUID+"' " +
						"or CostGUID = '00000000-0000-0000-0000-000000000000' " +
						"or CostGUID in (select GUID from Cost where ParentGUID = '"+customize.costGUID+"')) ";
			}else if (!Global.isShowAllAccount()){
				// Used only when no customer account or cost centre is configured and
				// Global.isShowAllAccount() is false.
				str = " and AccountGUID in (select UserAcc.AccountGUID from UserAcc where UserAcc.UserGUID = '"+Global.userGUID+"') ";
			}
		}
		return str;
	}
	
	//getAccountWhere ******************************************************
	static public String getAccountWhere(){
		String str = "";
		if (customize.isShowAccountOnly && !isAdmin){
			if (!customize.custAccGUID.equals("00000000-0000-0000-0000-000000000000")){
				// Unlike the customer filter, this matches the account itself and its direct
				// children. It also adds the user's linked accounts and each configured cash, bank
				// and store account.
				str = " and (  GUID = '"+customize.custAccGUID+"' or ParentGUID = '"+customize.custAccGUID+"' ";
				str += " or GUID in (select UserAcc.AccountGUID from UserAcc where UserGUID = '"+Global.userGUID+"') ";
				
				if (!customize.cashAccGUID.equals("00000000-0000-0000-0000-000000000000")) str += " or GUID = '"+customize.cashAccGUID+"' ";
				if (!customize.bankAccGUID.equals("00000000-0000-0000-0000-000000000000")) str += " or GUID = '"+customize.bankAccGUID+"' ";
				if (!customize.storeAccGUID.equals("00000000-0000-0000-0000-000000000000")) str += " or GUID = '"+customize.storeAccGUID+"' ";
				
				str += " ) ";
			}
			else if (!customize.costGUID.equals("00000000-0000-0000-0000-000000000000")){
				str = " and (CostGUID = '"+customize.costGUID+"' " +
						"or CostGUID = '00000000-0000-0000-0000-000000000000' " +
						"or CostGUID in (select GUID from Cost where ParentGUID = '"+customize.costGUID+"')) ";
			}else if (!Global.isShowAllAccount()){
				str = " and GUID in (select UserAcc.AccountGUID from UserAcc "
						+ "where UserGUID = '"+Global.userGUID+"') ";
			}

		}
		return str;
	}

	//getPosPatternsWhere ******************************************************
	static public String getPosPatternsWhere(){
		String str = "";
		if (customize.isShowAccountOnly && !isAdmin  && !posListGUID.equals("")){
			// posListGUID is appended as-is after "in", so it must already be a bracketed SQL
			// value list.
			str = " and GUID in "+posListGUID;
		}
		return str;
	}
	
	//getStoreWhere ******************************************************
	static public String getStoreWhere(){
		String str = "";
		// Limits stores to the configured store and its direct children.
		if (customize.isShowAccountOnly && !isAdmin && !customize.storeGUID.equals("00000000-0000-0000-0000-000000000000")){
			str = " and  (" +
					"GUID = '"+customize.storeGUID+"'" +
					" or ParentGUID = '"+customize.storeGUID+"')";
					
		}
		return str;
	}

	
}
