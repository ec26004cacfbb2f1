/*
 * Creates a new journal entry header for the logged-in user, fills its lines from the given bond
 * items and returns the header's GUID.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbEntryBondItems;
import com.dalvevex.arbdatabase.ArbDbEntryBonds;

public class AppEntryBonds {
	public String createBonds(
			String date,
			String notes,
			String currencyGUID,
			double currencyVal,
			ArbDbClass.BondItems[] items,
			int editMode) throws Exception
	{
		// A new header is created on every call, whatever editMode is; editMode only reaches the
		// line builder.
		String entryBondGUID1 = ArbDbEntryBonds.addEntryBonds(date, notes, Global.userGUID, currencyGUID, currencyVal, 0);
		
        ArbDbEntryBondItems ebItems = new ArbDbEntryBondItems(Global.con());
		
		ebItems.execute(entryBondGUID1, items, editMode, currencyGUID, currencyVal);
		
		return entryBondGUID1;
	}
}
