/*
 * Bulk-creates material records from a multi-line entry form in which each field holds one value
 * per line, so that line i of every field describes row i. clickOK reads the edit boxes on the UI
 * thread, then a worker thread splits each box into its own 10000-slot column array with
 * parseLines and hands all columns to saveImportedRows. That method adds groups and parts through
 * insertGroup and insertPart, then posts each named row to the UI thread one at a time, using the
 * uiPending flag to wait for each. startSetting and setupTabs adapt the inherited card screen to
 * this quick-entry mode.
 */
package acc.app.accapp;

import common.AppConfig;
import common.UiThreadRunnable;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDBEditNull;
import acc.db.arbdatabase.CodeGenerator;
import acc.db.arbdatabase.MessageDialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TabHost;

import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SmartMaterials extends CardMaterials {

	// Set while a row is being handled on the UI thread:
	public boolean uiPending = false;
	/**
	 * Cleared at the start of saveImportedRows; if it is non-empty once all rows are done, it is
	 * shown in a message dialog.
	 */
	public String errorMessage = "";

	/**
	 * Parallel column arrays: index i in every array belongs to the same import row, filled by
	 * parseLines from the matching edit box.
	 */
	public String[] names;
	public String[] latinNames;
	public String[] prices2;
	public String[] prices3;
	public String[] groups2;
	public String[] parts2;
	public String[] barcodes;
	public String[] unities;
	public String[] unity2s;
	public String[] unitFactors;

	// ==============================================================================================

	// Parse Lines:

	public static void parseLines(SmartMaterials sm, String data, String[] column) {

		// Writes line k of data into column[k], starting at 0, and leaves the remaining slots at
		// the defaults the caller set; a null data throws and is logged.
		try {

			// An empty box leaves the whole column at its defaults, such as "0" for prices.
			if (!data.equals("")) {

				int rowCount = -1;
				// Example: "a\n\nb  \n  " becomes "a\n\nb", which fills column[0]="a",
				// column[1]="" and column[2]="b".
				String tempData = data.replaceAll("\\s+$", "");

				// Only trailing whitespace is dropped first, so a leading or inner blank line still
				// becomes an empty entry and takes up its row.
				while (tempData.indexOf("\n") >= 0) {

					String line = tempData.substring(0, tempData.indexOf("\n"));

					tempData = tempData.substring(tempData.indexOf("\n") + 1, tempData.length());

					rowCount++;
					// More lines than the array holds throw at this index; the exception is logged
					// and the rows already written stay.
					column[rowCount] = line.trim();
				}

				// The last line has no newline after it, so it is taken here.
				if (!tempData.equals("")) {

					rowCount++;
					column[rowCount] = tempData.trim();
				}
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc351", ex);
		}
	};

	// ==============================================================================================

	// Click OK:

	public void clickOK(View view) {

		// Ignores the tap while the app reports itself busy.
		if (AppSettings.isBusy) {
			return;
		}

		try {

			// The edit views are looked up here on the UI thread and captured as finals for the
			// worker thread, which only reads their text.
			final ArbDBEditNull editName2 = (ArbDBEditNull) findViewById(R.id.editName2);
			final ArbDBEditNull editLatinName2 = (ArbDBEditNull) findViewById(R.id.editLatinName2);
			final ArbDBEditNull editPrice2 = (ArbDBEditNull) findViewById(R.id.editPrice2);
			final ArbDBEditNull editPrice3 = (ArbDBEditNull) findViewById(R.id.editPrice3);
			final ArbDBEditNull editGroup2 = (ArbDBEditNull) findViewById(R.id.editGroup2);
			final ArbDBEditNull editPart2 = (ArbDBEditNull) findViewById(R.id.editPart2);
			final ArbDBEditNull editBarcode = (ArbDBEditNull) findViewById(R.id.editBarcodeA2);
			final ArbDBEditNull editUnity00 = (ArbDBEditNull) findViewById(R.id.editUnity00);
			final ArbDBEditNull editUnity02 = (ArbDBEditNull) findViewById(R.id.editUnity02);
			final ArbDBEditNull editUnit02Fact = (ArbDBEditNull) findViewById(R.id.editUnit02Fact);

			// Progress Dialog: try to import
			final Dialog progressDialog = ProgressDialog.show(this, "", AppContext.getString(R.string.sync_please_wait), true);

			// Thread Worker:

			new Thread() {
				@Override
				public void run() {
					try {

						// Fresh arrays on every OK, so nothing from an earlier import carries
						// over.
						names = new String[10000];
						latinNames = new String[10000];
						prices2 = new String[10000];
						prices3 = new String[10000];
						groups2 = new String[10000];
						parts2 = new String[10000];
						barcodes = new String[10000];
						unities = new String[10000];
						unity2s = new String[10000];
						unitFactors = new String[10000];

						// Defaults for rows whose line is missing in a field: prices "0", and
						// group and part set to the localized "general" name, so a row with no
						// group text still gets one.
						for (int i = 0; i < names.length; i++) {
							names[i] = "";
							latinNames[i] = "";
							prices2[i] = "0";
							prices3[i] = "0";
							groups2[i] = AppContext.getString(R.string.general);
							parts2[i] = AppContext.getString(R.string.general);
							barcodes[i] = "";
							unities[i] = "";
							unity2s[i] = "";
							unitFactors[i] = "";
						}

						// All ten columns are filled before saving because saveImportedRows reads
						// them by shared row index.
						parseLines(SmartMaterials.this, editName2.getStr(), names);
						parseLines(SmartMaterials.this, editLatinName2.getStr(), latinNames);
						parseLines(SmartMaterials.this, editPrice2.getStr(), prices2);
						parseLines(SmartMaterials.this, editPrice3.getStr(), prices3);
						parseLines(SmartMaterials.this, editGroup2.getStr(), groups2);
						parseLines(SmartMaterials.this, editPart2.getStr(), parts2);
						parseLines(SmartMaterials.this, editBarcode.getStr(), barcodes);
						parseLines(SmartMaterials.this, editUnity00.getStr(), unities);
						parseLines(SmartMaterials.this, editUnity02.getStr(), unity2s);
						parseLines(SmartMaterials.this, editUnit02Fact.getStr(), unitFactors);

						saveImportedRows(SmartMaterials.this);

					} catch (java.lang.Exception ex) {
						ArbGlobal.addError("Acc351", ex);

					} finally {
						// Runs even if parsing or saving throws, so the progress dialog never
						// stays open.
						progressDialog.cancel();
					}
				}
			}.start();

		} catch (java.lang.Exception ex) {
			ArbGlobal.addError("Acc733", ex);
		}
	}

	// Save Import Rows:

	public static void saveImportedRows(SmartMaterials sm) {

		// Runs on the worker thread started by clickOK.
		sm.errorMessage = "";

		try {

			// Groups are inserted first, then parts, and only after both do the material rows
			// start. Because the default "general" fills every unused slot, the loops make 10000
			// calls each, but insertGroup and insertPart return at once on a repeat of the
			// previous name.
			for (int i = 0; i < sm.groups2.length; i++) {

				if (!sm.groups2[i].equals("")) {
					sm.insertGroup(sm.groups2[i]);
				}
			}
			for (int i = 0; i < sm.parts2.length; i++) {

				if (!sm.parts2[i].equals("")) {
					sm.insertPart(sm.parts2[i]);
				}
			}

			// Rows with an empty name are skipped whole, so prices or barcodes on such a line are
			// ignored.
			for (int i = 0; i < sm.names.length; i++) {

				if (!sm.names[i].equals("")) {

					sm.uiPending = true;

					// uiPending is set before the post and then polled every 10 ms until it is
					// false again, so only one row is handed to the UI thread at a time, in row
					// order.
					sm.runOnUiThread(new UiThreadRunnable(sm, i));

					// Sleep 10 ms:
					while (sm.uiPending) {
						ArbGlobal.sleepThread(10L);
					}
				}
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc351", ex);
		}

		// Any text collected in errorMessage while the rows were handled is shown together in one
		// dialog at the end.
		if (!sm.errorMessage.equals("")) {

			// Message Dialog: check names
			new MessageDialog(sm, AppContext.getString(R.string.meg_check_name), sm.errorMessage, true);
		}
	}

	// ==============================================================================================

	// Setup Tabs:

	@Override
	public final void setupTabs() {

		try {

			// Tab Host:

			TabHost tabHost = (TabHost) findViewById(R.id.tab_host);

			tabHost.setup();

			TabHost.TabSpec tabSpec4 = tabHost.newTabSpec("tabGeneral");
			tabSpec4.setIndicator(getLang(R.string.general));
			tabSpec4.setContent(R.id.tabGeneral);

			TabHost.TabSpec tabSpec5 = tabHost.newTabSpec("tabUnity");
			tabSpec5.setIndicator(getLang(R.string.units));
			tabSpec5.setContent(R.id.tabUnity);

			TabHost.TabSpec tabSpec6 = tabHost.newTabSpec("tabPrice");
			tabSpec6.setIndicator(getLang(R.string.price));
			tabSpec6.setContent(R.id.tabPrice);

			TabHost.TabSpec tabSpec7 = tabHost.newTabSpec("tabQuick");
			tabSpec7.setIndicator(getLang(R.string.smart_input));
			tabSpec7.setContent(R.id.tabQuick);

			// Only the smart-input spec is added to the host, so it is the sole tab and index 0
			// selects it.
			tabHost.addTab(tabSpec7);
			tabHost.setCurrentTab(0);

		} catch (java.lang.Exception ex) {
			ArbGlobal.addError("Acc196", ex);
		}
	}

	// ==============================================================================================

	// Insert Group:

	public String lastGroupName = "";

	/**
	 * Adds a group named name unless it matches the previous call or a group with that name
	 * already exists. The new row gets the next free Number, a generated Code, and LatinName equal
	 * to Name.
	 */
	public final void insertGroup(String name) {

		try {

			// Only the previous name is remembered, so "A","A","B","A" checks the database for A
			// twice and skips the second A.
			if (lastGroupName.equals(name)) {
				return;
			}

			// Set before the database work, so a consecutive repeat is skipped even if this insert
			// fails.
			lastGroupName = name;

			// Escape single quotes for the SQL text:
			String sqlName = name.replace("'", "''");

			// The count guards against a second group with the same name in the table.
			long count = AppContext.getDb().getCount("Groups", "Name='" + sqlName + "'");

			if (count > 0) {
				return;
			}

			int number = AppContext.getMaxNumber("Groups") + 1;
			String code = CodeGenerator.newCode("Groups", "");

			String guid = ArbSQLGlobal.newGuid();

			// SQL Groups:
			String createStr = " Insert into Groups "

					+ " (Number, Code, Name, LatinName, Notes, Ord, Color, IsViewPos, IsViewWaiters, IsView, IsWeb, ParentGUID, ModifiedDate, UserGUID, GUID) "

					+ " values (" + Integer.toString(number) + ", " + "'" + code + "', " + "'" + sqlName + "', " + "'"
					+ sqlName + "', '', 0, -1, 1, 1, 1, 0, '00000000-0000-0000-0000-000000000000', '"
					+ AppContext.getDateTimeNow() + "', '" + AppContext.userGuid + "', '" + guid + "') ";

			AppContext.getDb().execSQL(createStr);

		} catch (Exception ex) {
			ArbGlobal.addError("Acc351", ex);
		}
	}

	// Insert Part:

	public String lastPartName = "";

	/**
	 * Same flow as insertGroup, but on the Parts table: skip a repeat of the previous name, skip a
	 * name already present, otherwise insert with the next Number and a new code and GUID.
	 */
	public final void insertPart(String name) {

		try {

			if (lastPartName.equals(name)) {
				return;
			}

			lastPartName = name;

			// Escape single quotes for the SQL text:
			String sqlName = name.replace("'", "''");

			long count = AppContext.getDb().getCount("Parts", "Name='" + sqlName + "'");

			if (count > 0) {
				return;
			}

			int number = AppContext.getMaxNumber("Parts") + 1;
			String code = CodeGenerator.newCode("Parts", "");

			String guid = ArbSQLGlobal.newGuid();

			// SQL Parts:
			String createStr = " Insert into Parts "

					+ " (Number, Code, Name, LatinName, Notes, IsView, PrinterGUID, ParentGUID, ModifiedDate, UserGUID, GUID) "

					+ " values (" + Integer.toString(number) + ", " + "'" + code + "', " + "'" + sqlName + "', " + "'"
					+ sqlName + "', '', 1, '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '"
					+ AppContext.getDateTimeNow() + "', '" + AppContext.userGuid + "', '" + guid + "') ";

			AppContext.getDb().execSQL(createStr);

		} catch (Exception ex) {
			ArbGlobal.addError("Acc351", ex);
		}
	};

	// ==============================================================================================

	// Start Setting:

	@Override
	public final void startSetting() {

		// The inherited setup runs first; the lines below then hide the single-material title,
		// code and name rows, since names come from the multi-line boxes.
		super.startSetting();

		(findViewById(R.id.layoutTitle2)).setVisibility(View.GONE);
		(findViewById(R.id.layoutCode)).setVisibility(View.GONE);
		(findViewById(R.id.layoutName)).setVisibility(View.GONE);
		(findViewById(R.id.layoutLatinName)).setVisibility(View.GONE);

		// With fewer than two units configured, the unit, second-unit and factor columns are
		// hidden.
		if (AppSettings.getUnitCount() < 2) {
			(findViewById(R.id.textUnity00)).setVisibility(View.GONE);
			(findViewById(R.id.editUnity00)).setVisibility(View.GONE);
			(findViewById(R.id.textUnity02)).setVisibility(View.GONE);
			(findViewById(R.id.editUnity02)).setVisibility(View.GONE);
			(findViewById(R.id.textUnit02Fact)).setVisibility(View.GONE);
			(findViewById(R.id.editUnit02Fact)).setVisibility(View.GONE);
		}

		if (!AppSettings.useLatinName) {
			(findViewById(R.id.textLatinName2)).setVisibility(View.GONE);
			(findViewById(R.id.editLatinName2)).setVisibility(View.GONE);
		}

		if (!AppSettings.useLatinName) {
			(findViewById(R.id.textLatinName2)).setVisibility(View.GONE);
			(findViewById(R.id.editLatinName2)).setVisibility(View.GONE);
		}

		// The part column is hidden when parts are off or for app types 12 and 13.
		if (!AppSettings.useParts()
				|| (AppConfig.appType == 12) || (AppConfig.appType == 13)) {
			(findViewById(R.id.textPart2)).setVisibility(View.GONE);
			(findViewById(R.id.editPart2)).setVisibility(View.GONE);
		}

		// App type 14 also hides the barcode and third-price columns.
		if (AppConfig.appType == 14) {

			(findViewById(R.id.textBarcode00)).setVisibility(View.GONE);
			(findViewById(R.id.editBarcodeA2)).setVisibility(View.GONE);
			(findViewById(R.id.textPrice300)).setVisibility(View.GONE);
			(findViewById(R.id.editPrice3)).setVisibility(View.GONE);
		}
	}
}
