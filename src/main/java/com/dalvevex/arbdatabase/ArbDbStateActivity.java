/*
 * Writes activity rows into the UserStatus table when the user-status setting is on, and checks a
 * requested discount against the current user's maximum rate. The two shorter addStateRow
 * overloads only build a notes text and pass it on to the four-argument one, which does the
 * insert. Each overload checks the setting first, so nothing is built when logging is off.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbsqlserver.ArbDbStatement;

public class ArbDbStateActivity extends ArbDbCardActivity {

	public void addStateRow(int number, String cardGUID, int state, double total, int countRecord) {
		if (!ArbDbSetting.isUserStatus()) {
			return;
		}		
		// -1 tells the next overload there is no second count, so that part is left out of the
		// notes.
		addStateRow(number, cardGUID, state, total, countRecord, -1);
	}
	public void addStateRow(int number, String cardGUID, int state, double total, int countRecord, int countRecord2) {
		if (!ArbDbSetting.isUserStatus()) {
			return;
		}
		String notes = "";	        					
		// A zero total or a zero countRecord is skipped, but countRecord2 is skipped only at -1,
		// so 0 still prints. Example: total 150, countRecord 3 and countRecord2 -1 give the total
		// label with the formatted price, then " - ", then the records label and ":3".
		if (total != 0) {
			notes = ArbDbGlobal.getLang(R.string.total) + ":" + ArbDbFormat.price(total);    						
		}
		if (!notes.equals("") && countRecord != 0) {
			notes += " - ";
		}
		if (countRecord != 0) {
			notes += ArbDbGlobal.getLang(R.string.records) + ":" + Integer.toString(countRecord);
		}
		if (!notes.equals("") && countRecord2 != -1) {
			notes += " - ";
		}
		if (countRecord2 != -1) {
			notes += ArbDbGlobal.getLang(R.string.no_daily) + ":" + Integer.toString(countRecord2);
		}							
		addStateRow(number, cardGUID, state, notes);		
	}
	public void addStateRow(int number, String cardGUID, int state, String notes) {
		if (!ArbDbSetting.isUserStatus()) {
			return;
		}
		try {
			String sql = " insert into UserStatus " +  
					 " (Number, GUID, State, TableID, Notes, CardGUID, UserGUID, ModifiedDate) " + 
					 " values " + 
					 " ( ?, ?, ?, ?, ?, ?, ?, ?)";
			ArbDbStatement db = ArbDbGlobal.con().compileStatement(sql);
			int index = 0;			 
			// index starts at 0 and is pre-incremented, so the eight values bind to placeholders 1
			// to 8 in the column order of the insert; each row gets a fresh GUID.
			db.bindInt(++index, number);
			db.bindGuid(++index, ArbDbGlobal.newGuid());
			db.bindInt(++index, state);
			db.bindStr(++index, tableName);
			db.bindStr(++index, notes);
			db.bindGuid(++index, cardGUID);
			db.bindGuid(++index, ArbDbGlobal.userGUID);
			db.bindDateTime(++index, ArbDbGlobal.getDateTimeNow());
			db.executeInsert();		
		} catch (Exception e) {
			ArbDbGlobal.addError("DB162", e);
		}
	}	
	/**
	 * Rates are percentages compared with maxDiscRate, and a rate equal to the maximum passes. An
	 * admin user, a limit of 100, a zero total (which also avoids dividing by zero) and any
	 * exception all allow the discount.
	 */
	public boolean checkUserDisc(double totValue, double discValue, double discRate, double addedDiscValue, double addedDiscRate) {		
		try {
		    if (ArbDbUser.isAdmin) {
		    	return true;
		    }
			if (ArbDbUser.customize.maxDiscRate == 100) {
				return true;
			}
			if (totValue == 0) {
				return true;
			}
			if (discValue != 0 || discRate != 0) {
			    // A positive amount becomes a rate of the total, so 15 off 300 is 5; otherwise
			    // discRate is used as given.
			    double rate = discValue > 0 ? discValue * 100 / totValue : discRate;
				if (rate > ArbDbUser.customize.maxDiscRate) {
					showMes(R.string.meg_have_authority_discount);
					return false;
				}			
			}
			if (addedDiscValue != 0 || addedDiscRate != 0) {
			    // The added discount is measured against the total plus itself: 20 added to 180
			    // gives 20*100/200 = 10.
			    double rate = addedDiscValue > 0 ? addedDiscValue * 100 / (totValue + addedDiscValue) : addedDiscRate;
				if (rate > ArbDbUser.customize.maxDiscRate) {
					showMes(R.string.meg_have_authority_discount);
					return false;
				}							
			}
			return true;			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB162", e);
		}
		return true;		
	}
}
