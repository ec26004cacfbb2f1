/*
 * Edits rows of the Branchs table: contact details, coordinates, print text and a linked store.
 * startSetting wires the views and registers the tables that reference a branch, and then calls
 * the base class. setStartFields, getRecordFiled and addAndModifiedRowFiled keep the same eight
 * columns in step. One image button fills the coordinates from a location lookup, and another
 * opens a map page for the typed coordinates.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.StoresEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbdatabase.ArbDbLocation;
import com.dalvevex.arbdatabase.ArbDbSearchActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbInternet;

public class CardBranchs extends ArbDbCardGeneral {
	@Override
	public void loadCreate() {
		setContentView(R.layout.card_branchs);
		startSetting();
	}

	@Override
	public void startSetting() {
		try {
			((TextView) this.findViewById(R.id.textTitle)).setText(Global.getLang(R.string.card_branchs));
			this.tableName = "Branchs";
			this.openPower("card_branchs", false, false);
			// The card uses an image, but not the colour or ordering options of the base card.
			this.isImageCard = true;
			this.isColorCard = false;
			this.isOrderCard = false;
			// A branch that is still referenced through BranchGUID by Users, Parts, Addy or
			// PriceBranch counts as a dependent record for deletes.
			this.deleteTable = new ArbDbSearchActivity.DeleteTables[4];
			this.addDeleteTable(0, "Users");
			this.addDeleteTable(1, "Parts");
			this.addDeleteTable(2, "Addy");
			this.addDeleteTable(3, "PriceBranch");
			
			editPhone = (ArbDBEditText) findViewById(R.id.editPhone);
			editMobile = (ArbDBEditText) findViewById(R.id.editMobile);
			editAddress = (ArbDBEditText) findViewById(R.id.editAddress);
			editLatitude = (ArbDBEditText) findViewById(R.id.editLatitude);
			editLongitude = (ArbDBEditText) findViewById(R.id.editLongitude);
			editEmail = (ArbDBEditText) findViewById(R.id.editEmail);
			editPrintInfo = (ArbDBEditText) findViewById(R.id.editPrintInfo);
			editStores = (StoresEdit) findViewById(R.id.editStores);
			editStores.textViewID = (TextView) this.findViewById(R.id.textStores);
			// The store picker needs its label view assigned before execute is called.
			editStores.execute(this);
			
			((ImageView) this.findViewById(R.id.imageLocation2))
					.setOnClickListener(new location_click());
			((ImageView) this.findViewById(R.id.imageWeb))
					.setOnClickListener(new web_click());
			
			isEnableRefreshData = true;
		} catch (Exception ex) {
			Global.addError("Acc1062", ex);
		}
		// Called outside the try, so the base setup runs even if wiring the views failed.
		super.startSetting();
	}

	private ArbDBEditText editPhone, editMobile, editAddress, editLatitude,
			editLongitude,editEmail,editPrintInfo;
	private StoresEdit editStores;
	
	/**
	 * Declares the eight columns in the order addAndModifiedRowFiled binds them; changing one list
	 * means changing the other.
	 */
	@Override
	public void setStartFields() {
		try {
			addField("Phone", TTypeField.String);
			addField("Mobile", TTypeField.String);
			addField("Address", TTypeField.String);
			addField("Latitude", TTypeField.String);
			addField("Longitude", TTypeField.String);
			addField("Email", TTypeField.String);
			addField("PrintInfo", TTypeField.String);
			addField("StoreGUID", TTypeField.Guid);
		} catch (Exception ex) {
			Global.addError("Acc540", ex);
		}
	}
	
	@Override
	public void clearRow(boolean developerMode) {
		super.clearRow(developerMode);
				
		try {
			this.editPhone.setText("");
			this.editMobile.setText("");
			this.editAddress.setText("");
			this.editLatitude.setText("");
			this.editLongitude.setText("");
			this.editEmail.setText("");
			this.editPrintInfo.setText("");
			// The text fields are emptied directly, and the store picker is reset through its own
			// clear.
			this.editStores.clear();
		} catch (Exception ex) {
			Global.addError("Acc183", ex);
		}
	}
	
	@Override
	public void getRecordFiled(ArbDbCursor cursor) {
		try {
			editPhone.setText(cursor.getStr("Phone"));
			editMobile.setText(cursor.getStr("Mobile"));
			editAddress.setText(cursor.getStr("Address"));
			editLatitude.setText(cursor.getStr("Latitude"));
			editLongitude.setText(cursor.getStr("Longitude"));
			editEmail.setText(cursor.getStr("Email"));
			editPrintInfo.setText(cursor.getStr("PrintInfo"));
			editStores.setGUID(cursor.getGuid("StoreGUID"));
		} catch (Exception ex) {
			Global.addError("Acc1043", ex);
		}
	}

	/**
	 * Binds the eight values at positions index+1 through index+8 and returns the last one. For
	 * example, an incoming 3 binds positions 4 to 11 and returns 11.
	 */
	@Override
	public int addAndModifiedRowFiled(ArbDbStatement dbs, int index) {
		index++;
		try {
			dbs.bindStr(index, editPhone.getStr());
			index++;
			dbs.bindStr(index, editMobile.getStr());
			index++;
			dbs.bindStr(index, editAddress.getStr());
			index++;
			dbs.bindStr(index, editLatitude.getStr());
			index++;
			dbs.bindStr(index, editLongitude.getStr());
			index++;
			dbs.bindStr(index, editEmail.getStr());
			index++;
			dbs.bindStr(index, editPrintInfo.getStr());
			index++;
			dbs.bindGuid(index, editStores.getGUID());			
		} catch (Exception ex) {
			Global.addError("Acc578", ex);
		}
		return index;
	}

	// اختيار موقع جغرافي
	private class location_click implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			try {
				ArbDbLocation location = new ArbDbLocation();
				ArbClass.ArbTLocation loc = location.getLocation(CardBranchs.this);
				// A null location leaves both coordinate fields unchanged. Otherwise each
				// coordinate is written as its Double.toString text, for example 24.5 becomes
				// "24.5".
				if (loc != null) {
					editLatitude.setText(Double.toString(loc.lat));
					editLongitude.setText(Double.toString(loc.lon));
				}
			} catch (Exception ex) {
				Global.addError("Acc983", ex);
			}
		}
	}
	
	// عرض المكان على موقع رسم الخرائط
	private class web_click implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The coordinates are taken as typed, with no parsing, so empty fields produce an
			// address with nothing around the comma.
			String lat = editLatitude.getStr();
			String lon = editLongitude.getStr();
			
            String url = "http://maps.google.com/maps?q=loc:"+ lat +","+ lon;            
	          
            // No try surrounds this handler, so an exception from opening the address is not
            // logged through Global.addError.
            ArbInternet.openURL(CardBranchs.this, url);
		}
	}
	
}
