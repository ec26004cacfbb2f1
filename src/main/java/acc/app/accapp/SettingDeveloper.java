/*
 * A settings screen of maintenance actions that run SQL directly against the app database. They
 * purge records dated before a chosen day, remove assemble operations, customers or imported
 * bills, set material offer prices from a discount percentage, re-run bundled update scripts and
 * insert a diagnostic row. onCreate binds the widgets and then calls loadSettings, which copies
 * the inherited settings fields and AppSettings.useDataServer into them; saveSettings copies them
 * back. Every handler catches its own exceptions and logs them through ArbGlobal.addError with a
 * code, so a failing statement never reaches the caller.
 */
package acc.app.accapp;

import core.AppConfig;
import core.AppState;

import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbProcessorActivity;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.SqlFormat;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbDeveloper;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingDeveloper extends BaseActivity {
	
	/**
	 * Cutoff for clickDeleteAll: dated rows are removed only when their Date is strictly earlier
	 * than this value.
	 */
	public CalendarEdit dateDeleteAll;
	public ArbDBEditText maxBalanceEdit;
	public ArbDBEditText maxDayEdit;
	public ArbDBEditText lastDayEdit;
	public CheckBox hideTransferCheck;
	public CheckBox useDataServerCheck;
	
	/**
	 * The language placeholder in the ads URL becomes "hl=ar" when uiLanguage is 1 and an empty
	 * "hl=" for any other value.
	 */
	public void clickAds(View view) {
		AppState.helper.openAdsUrl(AppSettings.adsUrl.replace("hl=??", "hl=" + (AppSettings.uiLanguage == 1 ? "ar" : "")));
	}
	
	public void clickDeleteAll(View view) {
		try {
			// Purging goes ahead only on an SQLite2 connection or when ArbDeveloper.isApp is set;
			// otherwise the button does nothing.
			if(AppContext.sqlConfig.type != ArbSQLClass.TypeSQL.SQLite2 && ArbDeveloper.isApp == false)
				return;
			if(AppConfig.deleteAllowed == false)
				return;
			
			String date = dateDeleteAll.getDate();
			
			// The cutoff date is appended right after "<" in each statement, so it depends on
			// SqlFormat.formatDate producing a literal the database can compare.
			AppContext.getDatabase().execSQL("delete from TransferOperation where Date <" + SqlFormat.formatDate(date));
			AppContext.getDatabase().execSQL("delete from AssembleOperation where Date <" + SqlFormat.formatDate(date));
			
			// Child rows are deleted before their parent Bills rows because the subquery finds
			// them through Bills; deleting Bills first would leave these children unmatched.
			// EntryBonds and Pos follow the same order below.
			AppContext.getDatabase().execSQL("delete from PaymentTerms where RefGUID in " +
					"(select GUID from Bills where Date  <" + SqlFormat.formatDate(date) + ")");
			
			AppContext.getDatabase().execSQL("delete from BillExtra where ParentGUID in " +
					"(select GUID from Bills where Date  <" + SqlFormat.formatDate(date) + ")");
			
			AppContext.getDatabase().execSQL("delete from BillItems where ParentGUID in " +
					"(select GUID from Bills where Date  <" + SqlFormat.formatDate(date) + ")");
			
			AppContext.getDatabase().execSQL("delete from Bills where Date  <" + SqlFormat.formatDate(date));
			
			AppContext.getDatabase().execSQL("delete from EntryBondsItems where ParentGUID in " +
					"(select GUID from EntryBonds where Date  <" + SqlFormat.formatDate(date) + ")");
			
			AppContext.getDatabase().execSQL("delete from EntryBonds where Date  <" + SqlFormat.formatDate(date));
			AppContext.getDatabase().execSQL("delete from Bonds where Date  <" + SqlFormat.formatDate(date));
			AppContext.getDatabase().execSQL("delete from Permanences where Date  <" + SqlFormat.formatDate(date));
			
			// From here some tables are cleared completely, whatever the cutoff date.
			AppContext.getDatabase().execSQL("delete from StoresInventory");		
			AppContext.getDatabase().execSQL("delete from CurrencyBulletin");		
			AppContext.getDatabase().execSQL("delete from Banknotes");
			AppContext.getDatabase().execSQL("delete from Reservations");
			AppContext.getDatabase().execSQL("delete from PosSeparate");
			
			AppContext.getDatabase().execSQL("delete from PosItems where ParentGUID in " +
					"(select GUID from Pos where Date  <" + SqlFormat.formatDate(date) + ")");
			
			AppContext.getDatabase().execSQL("delete from Pos where Date  <" + SqlFormat.formatDate(date));
			AppContext.getDatabase().execSQL("delete from PosBonds where Date  <" + SqlFormat.formatDate(date));
			
			AppContext.getDatabase().execSQL("delete from OrdersWeb");
			AppContext.getDatabase().execSQL("delete from OrdersItemsWeb");
			AppContext.getDatabase().execSQL("delete from PaymentsWeb");
			
			// Every material's stock quantities are zeroed, not just those touched by the deleted
			// documents.
			AppContext.getDatabase().execSQL("update Materials set Qty = 0, QtyPos = 0");
			
			AppContext.getDatabase().execSQL("delete from UserStatus");
			AppContext.getDatabase().execSQL("delete from LocationUser");
			AppContext.getDatabase().execSQL("delete from Serial");
			AppContext.getDatabase().execSQL("delete from RoleSystem");
			
			// The repair prompt is shown only after every statement above has succeeded.
			AppState.helper.showRepairDatabase(this);
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc662", ex);
		}			
	}

	public void clickDeleteAssemble(View view) {
		try {
			
			// Reads every assemble operation, then deletes each row one by one while keeping its
			// two bill GUIDs.
			ArbDbCursor c = AppContext.getDatabase().rawQuery("select GUID, BillOutGUID, BillInGUID " + 
																	" from AssembleOperation ");
			
			for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
				String guid = c.getGuid("GUID");
				
				String billOutGUID = c.getGuid("BillOutGUID");
				String billInGUID = c.getGuid("BillInGUID");
				
				AppContext.getDatabase().execSQL("delete from AssembleOperation where GUID = '" + guid + "'");
				// Each linked input and output bill GUID is passed to AppConfig.resetGuid together
				// with the zero GUID string.
				AppConfig.resetGuid(billInGUID, "00000000-0000-0000-0000-000000000000", true);
				AppConfig.resetGuid(billOutGUID, "00000000-0000-0000-0000-000000000000", true);
				
			}
			
			c.close();
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc663", ex);
		}			
	}

	public void clickDeleteCustomers(View view) {
		try {
			
			// Every customer except the two fixed GUIDs listed here is selected for deletion.
			ArbDbCursor c1 = AppContext.getDatabase().rawQuery("select GUID, AccountGUID " + 
					" from Customers where GUID <> 'E7F21F09-86BA-4784-BE31-7E13BB6A9492' and GUID <> 'E7F21F09-96BA-4784-BE91-9E13BB6A9499'");
			try {
				
				for (c1.moveToFirst(); c1.isAfterLast() == false; c1.moveToNext()) {
					
					String guid = c1.getGuid("GUID");
					String accountGUID = c1.getGuid("AccountGUID");
					
					AppContext.getDatabase().execSQL("delete from Customers where GUID = " + SqlFormat.quote(guid));
					// The customer's linked account row is deleted together with the customer.
					AppContext.getDatabase().execSQL("delete from Accounts where GUID = " + SqlFormat.quote(accountGUID));
					
				}	
			
			} finally {
				// The finally block closes the cursor even when a delete throws partway through
				// the loop.
				if(c1 != null) c1.close();
			}

			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc663", ex);
		}			
	}	
	
	public void clickDiscountCorrect(View view) {
		applyDiscount(true);		
	}

	public void clickDiscountMaterials(View view) {
		applyDiscount(false);		
	}
	
	public void clickFixDatabase(View view) {
		try {
			
			// This default remains in effect for any database type that none of the branches below
			// matches.
			ArbSQLClass.ConvertFile cf = ArbSQLClass.ConvertFile.MssqlToSqlite;
			
			ArbDBEditText tempDBEdit = findViewById(R.id.editVersionCodeSetting);
			int versionCode = tempDBEdit.getInt();
			
			// Picks the script conversion from the connection type: SQLite2 or ClientSQL gives
			// SQLite, MySQL or Web gives MySQL, and MSSQL runs the script unconverted.
			if(AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.SQLite2 || AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.ClientSQL) {
				cf = ArbSQLClass.ConvertFile.MssqlToSqlite;
			} else if(AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MySQL || AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.Web) {
				cf = ArbSQLClass.ConvertFile.MssqlToMySQL;
			} else if(AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
				cf = ArbSQLClass.ConvertFile.None;
			}
			
			boolean forceReset = false;
			
			// Only version code 210000 runs the two recovery scripts, and it runs them before the
			// main update script.
			if(versionCode == 210000) {
				AppContext.getDatabase().updateFile(R.raw.recovery_2022, versionCode, cf, forceReset);	
				AppContext.getDatabase().updateFile(R.raw.recovery_2023, versionCode, cf, forceReset);
			}
			
			// The main update script runs for every version code entered, including zero when the
			// field is empty or unparsable.
			AppContext.getDatabase().updateFile(R.raw.update_mssql, versionCode, cf, forceReset);

			if(AppContext.getSecondaryDatabase().typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
				
				// The secondary database is SQLite, so it always takes the SQLite conversion
				cf = ArbSQLClass.ConvertFile.MssqlToSqlite;
				
				if(versionCode == 210000) {
					AppContext.getSecondaryDatabase().updateFile(R.raw.recovery_2022, versionCode, cf, forceReset);	
					AppContext.getSecondaryDatabase().updateFile(R.raw.recovery_2023, versionCode, cf, forceReset);
				}
				
				AppContext.getSecondaryDatabase().updateFile(R.raw.update_mssql, versionCode, cf, forceReset);
				
			}
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc663", ex);
		}			
	}

	public void clickReintegration(View view) {
		try {
			
			// Imported bills are removed after their entries and items, because those subqueries
			// read GUID and EntryGUID from the Bills rows.
			AppContext.getDatabase().execSQL("delete from EntryBondsItems where ParentGUID in (select EntryGUID from Bills where IsImport = 1)");
			AppContext.getDatabase().execSQL("delete from EntryBonds where GUID in (select EntryGUID from Bills where IsImport = 1)");
			AppContext.getDatabase().execSQL("delete from BillItems where ParentGUID in (select GUID from Bills where IsImport = 1)");
			AppContext.getDatabase().execSQL("delete from Bills where IsImport = 1 ");
			
			// Every POS row, not only those tied to the deleted bills, loses its export flag, tax
			// ID and export GUID.
			AppContext.getDatabase().execSQL("update Pos set IsExport = 0, TaxID = 0");
			AppContext.getDatabase().execSQL("update Pos set ExportGUID = '00000000-0000-0000-0000-000000000000' ");
			
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc663", ex);
		}			
	}
	
	public void clickTest(View view) {
        try {
	        
        	ArbDbProcessorActivity.resetProcessor();
        	
        	ArbGlobal.addMes("-----------------------Test");
        	
        	// The next number is one more than the current highest in NotesCancel.
        	int number = AppContext.getMaxNumber("NotesCancel") + 1;
    		String guid = ArbSQLGlobal.newGuid();
    		
    		String code = "Code";
    		String name = "مرحبا";
    		String latinName = "LatinName";
    		String materialGuid = "00000000-0000-0000-0000-000000000000";
    		String groupGuid = "00000000-0000-0000-0000-000000000000";
    		String notes = "Notes";
    		
    		int ord = 100;
    		int color = 0;
    		int isView = 0;
    		String date = AppContext.getDateTimeNow();
    		String userGuid = AppContext.userGuid;
    		
    		ArbGlobal.addMes("Number: " + Integer.toString(number));
    		ArbGlobal.addMes("GUID: " + guid);
    		ArbGlobal.addMes("Code: " + code);
    		ArbGlobal.addMes("Name: " + name);
    		ArbGlobal.addMes("LatinName: " + latinName);
    		ArbGlobal.addMes("Notes: " + notes);
    		ArbGlobal.addMes("ModifiedDate: " + date);
    		ArbGlobal.addMes("UserGUID: " + userGuid);
    		
    		// String values are wrapped in single quotes and numeric values are written bare, so
    		// the logged statement matches exactly what gets executed.
    		String sqlInsert = " insert into " + "NotesCancel" + "  (" + "Number, GUID, Code, Name, LatinName, MaterialGUID, GroupGUID, Notes, Ord, Color, IsView, ModifiedDate, UserGUID" + ") values  ("
    				+ "" + Integer.toString(number) + ", '" + guid + "', '" + code + "', '" + name + "', '" + latinName + "', '" + materialGuid + "', '" + groupGuid + "', '" + notes + "', " + Integer.toString(ord) + ", " + Integer.toString(color) + ", " + Integer.toString(isView) + ", '" + date + "', '" + userGuid + "')";
    		
    		ArbGlobal.addMes("------------");
    		ArbGlobal.addMes(sqlInsert);
    		ArbGlobal.addMes("------------");
    		
    		AppContext.getDatabase().execSQL(sqlInsert);
        	
        	ArbGlobal.addMes("Success");
			AppContext.showMessageRes(R.string.success);
        	
			// Processor messages are shown only on success; the catch branch logs the error and
			// shows the error message instead.
			showProcessorMes();
        	
        } catch(Exception ex){
        	ArbGlobal.addError("Acc661", ex);
        	
        	ArbGlobal.addMes("Error");
			AppContext.showMessageRes(R.string.acc_error);
        	
        }
	}
	
	@Override
	public final void saveSettings() {
		try {
			
			// Widget values go into the inherited fields, and useDataServer is written straight to
			// AppSettings.
			maxBalance = maxBalanceEdit.getDouble();
			maxDay = maxDayEdit.getInt();
			lastDay = lastDayEdit.getInt();
			hideTransfer = hideTransferCheck.isChecked();
			
			AppSettings.useDataServer = useDataServerCheck.isChecked();
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc330", ex);
		}
	}

	/**
	 * Sets each material's Offer to its Consumer price reduced by the percentage typed in
	 * editDiscountMaterials; correct selects whole-number truncation instead of formatted
	 * decimals.
	 */
	public final void applyDiscount(boolean correct) {
		try {
			
			ArbDBEditText discountMaterials = (ArbDBEditText)findViewById(R.id.editDiscountMaterials);
			double disc = discountMaterials.getDouble();
			
			// A zero or negative percentage leaves every material unchanged.
			if(disc <= 0)
				return;
			
			ArbDbCursor c = AppContext.getDatabase().rawQuery("select GUID, Code, Name, Consumer from Materials ");
			for (c.moveToFirst(); c.isAfterLast() == false; c.moveToNext()) {
				
				String materialGuid = c.getGuid("GUID");
				double consumer = c.getDouble("Consumer");
				
				// Example: a Consumer price of 250 with 10 percent gives 250 - 25 = 225.
				double offer = consumer - (consumer * disc / 100);
				
				// A zero offer, such as any Consumer of 0 or a 100 percent discount, shows a
				// code-name message but is still written.
				if(offer == 0)
					AppContext.showMessage(c.getStr("Code") + "-" + c.getStr("Name") + ": 0");
				
				// With correct set, the cast drops the fraction: 99 at 15 percent gives 84.15,
				// which is stored as 84.
				if(correct)
					AppContext.getDatabase().execSQL("update Materials set Offer = " + Integer.toString((int)offer) + " where GUID = '" + materialGuid + "'");
				else
					AppContext.getDatabase().execSQL("update Materials set Offer = " + AppConfig.formatDouble(offer, true) + " where GUID = '" + materialGuid + "'");
				
			}
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc661", ex);
		}
	}
	
	public final void loadSettings() {

		// This relies on onCreate having assigned every widget field first; an unbound field
		// throws here.
		maxBalanceEdit.setDouble2(maxBalance);
		maxDayEdit.setInt(maxDay);
		lastDayEdit.setInt(lastDay);
		hideTransferCheck.setChecked(hideTransfer);
		
		useDataServerCheck.setChecked(AppSettings.useDataServer);
		
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before any findViewById call below can find a widget.
		setContentView(R.layout.setting_developer);
		try {
			
			ImageView imageMenu = findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new MenuClickListener());
			TextView textTitle = findViewById(R.id.textTitle);
			textTitle.setText(R.string.acc_setting);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
			
			setLayoutColorAndLang();
		
			dateDeleteAll = findViewById(R.id.editDateDeleteAll);	
			dateDeleteAll.setActivity(this);
			dateDeleteAll.setMode(1);
			
			maxBalanceEdit = findViewById(R.id.editMaxBalance);
			maxDayEdit = findViewById(R.id.editMaxDay);
			lastDayEdit = findViewById(R.id.editLastDay);
			hideTransferCheck = findViewById(R.id.checkActHideTransfer);

			useDataServerCheck = findViewById(R.id.checkUseDataServer);
			
			// Loading happens after every widget is bound so that each one receives its stored
			// value.
			loadSettings();
			
			// The activation section is shown only when an account sync object exists and is
			// activated.
			if(AppState.accountSync != null && AppState.accountSync.activated)
				findViewById(R.id.layoutActivationMain).setVisibility(View.VISIBLE);
			
		} catch (Exception ex) {
			// Any failure while setting up the screen is logged and then handed to
			// errorSettingClose.
			ArbGlobal.addError("Acc330", ex);
			errorSettingClose();
		}
	}
}
