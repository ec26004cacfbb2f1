/*
 * Runs the main screen of the application. On start it loads the application type, registration
 * and layout, then opens the connection saved in the local db table. After login, setUser reloads
 * the user, rebuilds the main menu through startPart, and then runs showProgramAfterLogin for
 * balances, backups, storage checks, location logging and version checks. Each menu is a group of
 * buttons whose ids come from the mode in TypeApp.modeApp, from User.isView rights and from
 * settings. Those ids are kept in fields and pattern arrays that clickPart later compares with the
 * clicked button to open the matching activity. Quick balances are summed from posted entry lines
 * on a background thread and posted back to labels on the UI thread.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbActiveWeb;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbDatabaseManagement;
import com.dalvevex.arbdatabase.ArbDbDeleteDemoDB;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbLocation;
import com.dalvevex.arbdatabase.ArbDbPartActivity;
import com.dalvevex.arbdatabase.ArbDbRepairDatabase;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbSyncOffline;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbDateTime;
import com.dalvevex.arbstandard.ArbDeveloper;
import com.dalvevex.arbstandard.ArbError;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbInternet;
import com.dalvevex.arbstandard.ArbRating;
import com.dalvevex.arbstandard.ArbSystem;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most overrides here call the MainServer version first and then add this screen's own work. Menu
 * building can run off the UI thread, so every view change is wrapped in runOnUiThread. Those
 * posts run in the order they were queued, which is what lets each start method clear a layout
 * before adding to it.
 */
public class MainApp extends MainServer {

	//-----------------------------------------------------------------------------
	// Variables ------------------------------------------------------------------
	private boolean isVerticalMain = false;
	/**
	 * Stays true until the first openConnection2 call. That first call takes the startup path,
	 * which can open the single visible saved connection; every later call goes straight to the
	 * base implementation.
	 */
	private boolean isStartOpenConnection = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate, so the flag is already true while the base activity runs its
		// own setup.
		isMainActivity = true;

		// Developer options, the application type and the stored registration are all loaded
		// before super.onCreate, so they are in place when the base activity initializes.
		ArbDeveloper.reloadDeveloperOption(this);

		TypeApp.startTypeApp(this);

		ArbDbSetting.reloadRegister(this);

		super.onCreate(savedInstanceState);

		// These two settings are applied only after the base onCreate has finished.
		isEnableFAV = true;
		ArbSystem.enableWeb4();

		// The orientation setting is read once here. Changing it takes effect only when the
		// activity is created again, because the layout is chosen only at this point.
		isVerticalMain = Setting.isVerticalMain;
		if (isVerticalMain) {
			setContentView(R.layout.main_vertical);
		} else {
			setContentView(R.layout.main);
		}

		try {

			// Other code reaches this activity through Global.act, for example syncInActivity and
			// database_click. That is why it is stored before any work below that may call back
			// into it.
			Global.addMes("*****CreateMain");
			Global.act = this;

			reloadSecurity();

			Setting.setStartApp();

			startTimer(25);

			// X for close all application
			ImageView imageCloseAll = (ImageView) findViewById(R.id.imageCloseAll);
			// A short tap on the close image closes the whole application. A long press shows the
			// processor messages instead.
			imageCloseAll.setOnClickListener(new close_all_click());
			imageCloseAll.setOnLongClickListener(new mes_all_click());

			// Agent backgrounds are applied at creation only. The portrait check inside
			// reloadAgents decides whether anything is drawn at all.
			reloadAgents();

		} catch (Exception e) {

			// Every failure in this setup block is logged under one code, so a logged error does
			// not say which step failed.
			Global.addError("Acc241", e);
		}

	}

	/**
	 * Sets the background of the agents panel from the registered country. In portrait orientation
	 * it returns without touching the panel. Countries not matched by the chain, and a null
	 * register, keep whatever background the layout defines.
	 */
	public void reloadAgents() {

		try {

			// In portrait the panel is not updated at all, so it keeps the layout's default
			// background.
			if (getOrientation() == ArbDbStyleActivity.OrientationScreen.PORTRAIT) {
				return;
			}

			ArbDbClass.CountryRegister countryRegister = Global.getCountryRegister();

			LinearLayout layoutAgents = (LinearLayout) findViewById(R.id.layoutAgents);

			if (countryRegister == ArbDbClass.CountryRegister.Turkey) {
				layoutAgents.setBackgroundResource(R.drawable.agents_tr);
			} else if (countryRegister == ArbDbClass.CountryRegister.Saudi) {
				layoutAgents.setBackgroundResource(R.drawable.agents_sa);
			} else if (countryRegister == ArbDbClass.CountryRegister.Jordan) {
				layoutAgents.setBackgroundResource(R.drawable.agents_jo);
			} else if (countryRegister == ArbDbClass.CountryRegister.Iraq1) {
				layoutAgents.setBackgroundResource(R.drawable.agents_iq);
			} else if (countryRegister == ArbDbClass.CountryRegister.Kurdistan) {
				layoutAgents.setBackgroundResource(R.drawable.agents_ku);
			} else if (countryRegister == ArbDbClass.CountryRegister.Lebanon) {
				layoutAgents.setBackgroundResource(R.drawable.agents_lb);
			}

		} catch (Exception e) {

			Global.addError("Acc241", e);
		}
	}

	/**
	 * After the base class reloads the database language, settings are reloaded first. If the
	 * database was just updated, repair work runs next, and only then is the screen text
	 * refreshed.
	 */
	@Override
	public void reloadLanguageDB() {

		super.reloadLanguageDB();

		try {

			Setting.reloadSetting();

			if (Global.isUpdateDatabase) {

				// Repair work runs only when Global.isUpdateDatabase is set, which is the case
				// right after a schema update.
				new ArbDbRepairDatabase().executeAfter();
			}

			// runOnUiThread runs the block at once when already on the UI thread and otherwise
			// posts it. Either way reloadLang touches views only from the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {

					reloadLang();
				};
			});

		} catch (Exception e) {

			Global.addError("Acc241", e);
		}

	}

	/**
	 * Builds the main connection description from the first row of the local db table with IsView
	 * = 1. It reads server, credentials, port and type, then stores the result in
	 * Global.typeConnectionMain. When no row matches, Global.typeConnectionMain keeps its previous
	 * value. openConnection2 calls this only when exactly one such row exists.
	 */
	public void openDefaultDatebase() {

		try {

			Global.addMes("openDefaultDatebase");

			ArbDbCursor cursor = null;
			try {

				// The query goes to ArbDbGlobal.conDB, the local settings database, not to the
				// business connection that Global.con returns.
				cursor = ArbDbGlobal.conDB
						.rawQuery(" select Number, GUID, Text, Server, [Database], Username, Password, Date, Type, Port, IsView from db where IsView = 1 ");

				// Only the first matching row is read. With several visible rows the others are
				// ignored, which is why the caller first checks that the count is one.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {

					// The stored Number is one-based and the connection index is zero-based, so a
					// row with Number 3 gives a connection with index 2.
					ArbSQLClass.TConnection conn = new ArbSQLClass.TConnection(cursor.getInt("Number") - 1);
					conn.server = cursor.getStr("Server");
					conn.username = cursor.getStr("Username");
					conn.password = cursor.getStr("Password");
					conn.text = cursor.getStr("Text");
					conn.port = cursor.getInt("Port");

					// Type codes map as follows: 1 MySQL, 2 MSSQL, 3 Web, 4 ClientSQL, and any
					// other value, including 0, falls back to SQLite2. Only the three server types
					// read the Database column.
					int type = cursor.getInt("Type");
					Global.addMes("type: " + Integer.toString(type));

					if (type == 3) {

						conn.type = ArbSQLClass.TypeSQL.Web;
						conn.database = cursor.getStr("Database");

					} else if (type == 2) {

						conn.type = ArbSQLClass.TypeSQL.MSSQL;
						conn.database = cursor.getStr("Database");

					} else if (type == 1) {

						conn.type = ArbSQLClass.TypeSQL.MySQL;
						conn.database = cursor.getStr("Database");

					} else if (type == 4) {

						conn.type = ArbSQLClass.TypeSQL.ClientSQL;

						// A stored port of 0 means none was saved, so the application's default
						// port from Setting is used. Any non-zero port is kept as stored.
						if (conn.port == 0) {
							conn.port = Setting.getPortAppDef();
						}

					} else {

						conn.type = ArbSQLClass.TypeSQL.SQLite2;

					}

					// The connection is published only after all of its fields are filled.
					Global.typeConnectionMain = conn;
				}

			} finally {
				// The cursor is closed in finally, so it is released even when reading a column
				// throws. That exception then reaches the outer catch.
				if (cursor != null) {
					cursor.close();
				}
			}

		} catch (Exception e) {

			Global.addError("Acc625", e);

		}

	}

	/**
	 * Builds a ClientSQL connection from Setting.serverDB when that setting is non-empty and
	 * returns true. An empty setting returns false and leaves Global.typeConnectionMain untouched.
	 * Any exception is logged and also gives false.
	 */
	@Override
	public boolean openClientDatebase() {

		try {

			if (Setting.serverDB.equals("")) {
				return false;

			} else {

				Global.addMes("openClientDatebase");

				// Index 0, empty credentials and port 0 are always used. Unlike
				// openDefaultDatebase, a zero port is not replaced with the default port here.
				ArbSQLClass.TConnection conn = new ArbSQLClass.TConnection(0);
				conn.server = Setting.serverDB;
				conn.username = "";
				conn.password = "";
				conn.text = "";

				conn.port = 0;
				conn.type = ArbSQLClass.TypeSQL.ClientSQL;

				// The logged 4 is the same type code that openDefaultDatebase maps to ClientSQL.
				Global.addMes("type: " + Integer.toString(4));

				Global.typeConnectionMain = conn;
				return true;
			}

		} catch (Exception e) {

			Global.addError("Acc405", e);

			return false;

		}
	}

	/**
	 * Global.openConnectionDB1 runs on every call. On the first call the startup rules below
	 * decide whether a saved connection opens automatically. Later calls simply delegate to the
	 * base class.
	 */
	@Override
	public boolean openConnection2() {

		Global.addMes("******openConnection");

		Global.openConnectionDB1(this);

		if (!isStartOpenConnection) {

			return super.openConnection2();

		} else {

			try {

				// The flag is cleared before the checks, so even when this first attempt returns
				// false or throws, the next call goes straight to super.
				isStartOpenConnection = false;

				// In offline mode no saved connection is opened automatically at startup.
				if (Setting.isAppOffline) {
					return false;
				}

				// Only exactly one visible saved connection opens automatically. For example, with
				// two rows marked IsView = 1 the count is 2, and the method falls through to
				// return false without calling super.
				int count = Global.conDB.getCount("db", "IsView = 1");
				if (count == 1) {
					openDefaultDatebase();
					return super.openConnection2();
				}

			} catch (Exception e) {
				Global.addError("Acc513", e);
				return false;
			}

		}

		return false;
	}

	/**
	 * Resets isDoubleClose, then swaps the panels so the splash is shown and the main menu is
	 * hidden.
	 */
	public void closeDB() {

		isDoubleClose = false;

		try {

			findViewById(R.id.linearLayoutSplash).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutMain).setVisibility(View.GONE);

		} catch (Exception e) {
			Global.addError("Acc514", e);
		}
	}

	/**
	 * Stores the chosen connection as the main one and opens it. After that, every printer held by
	 * the shared printer object is closed. Any exception gives false.
	 */
	@Override
	public boolean openDB(ArbSQLClass.TConnection conn) {
		try {
			Global.typeConnectionMain = conn;

			openConnection();

			if (Global.printerGlobal != null) {

				Global.printerGlobal.closeAll();
			}
			return true;

		} catch (Exception e) {
			Global.addError("Acc242", e);
			return false;
		}
	}

	/**
	 * Only the Account, POS, SmartPos, Pocket, Business1 and Simplified modes run the base
	 * database start. Every other mode skips it entirely.
	 */
	@Override
	public void startDB() {

		try {

			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS
					|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket
					|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
					|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {

				super.startDB();
			}

		} catch (Exception e) {
			Global.addError("Acc243", e);
		}
	}

	/**
	 * Long press on the close image shows the processor messages.
	 */
	private class mes_all_click implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {

			showProcessorMes();

			// Returning true consumes the long press, so Android does not also deliver a normal
			// click and close the application.
			return true;

		}
	}

	/**
	 * Runs after the base showProgram. It requests storage permission, then for non-ClientSQL
	 * connections handles the rating prompt, the calculator panel and the database correction. It
	 * then checks activation blocking, hides the style panel in portrait, recreates the default
	 * folders and wires the favorites button.
	 */
	@Override
	public void showProgram() {

		super.showProgram();

		// progress marker reported with the error
		String indicator = "00";

		try {

			indicator = "00_01";

			permissionWRITE_EXTERNAL_STORAGE();

			// ClientSQL connections skip the rating prompt, the calculator panel and
			// correctDatabase.
			if (!Global.con().connection.isClientSQL()) {

				int indexOS = ArbDbGlobal.indexRunApp;

				indicator = indicator + "_02";

				// The rating prompt appears only when indexRunApp equals exactly 10, and only in
				// Account or Business1 mode.
				if (indexOS == 10
						&& (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							new ArbRating(MainApp.this);
						}
					});
				}

				indicator = indicator + "_03";

				// From an indexRunApp of 11 upward, the calculator panel is made visible for the
				// same two modes.
				if (indexOS > 10
						&& (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							findViewById(R.id.linearCalc).setVisibility(
									View.VISIBLE);
						}
					});
				}

				indicator = indicator + "_04";

				correctDatabase();
			}

			indicator = indicator + "_05";

			Global.addMes("showProgram: "
					+ Integer.toString(ArbDbGlobal.indexRunApp));

			chackActiveBlock();

			indicator = indicator + "_06";

			this.setHidePortrait(R.id.layoutStyleMain);

			indicator = indicator + "_07";

			// The default folder paths are reset before they are created again, so a changed
			// storage location is picked up.
			ArbDbSdcard.restartPathDef();
			ArbDbSdcard.createPathDef();

			indicator = indicator + "_08";

			// The favorites image gets its listeners on the UI thread. The local variable name is
			// reused from onCreate, but here it holds the favorites image.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					ImageView imageCloseAll = (ImageView) findViewById(R.id.imageFavorites);
					imageCloseAll.setOnClickListener(new fav_main_clicker());
					imageCloseAll
							.setOnLongClickListener(new fav_delete_clicker());
				}
			});

		} catch (Exception e) {

			Global.addError("Acc1027", e, indicator);
		}
	}

	/**
	 * Decides whether ArbDbActiveWeb.isChackBlock should run on this start. Any one of three
	 * triggers sets isCheck: indexRunApp being a multiple of 15 (for example 15, 30 or 45), a
	 * database update in this run, or a new version code on a non-demo install.
	 */
	public void chackActiveBlock() {

		boolean isCheck = false;

		try {

			if ((ArbDbGlobal.indexRunApp % 15) == 0) {
				isCheck = true;
			}

			if (Global.isUpdateDatabase) {
				isCheck = true;
			}

			int versionCode = ArbGlobal.getVersionCode(this);
			// The new version code is stored and written to the register before the check runs, so
			// a version change triggers the check once. A demo install neither triggers on a
			// version change nor stores the new code.
			if (versionCode != Setting.versionCodeCheck
					&& !ArbDbSecurity.isDemo()) {

				Setting.versionCodeCheck = versionCode;
				Setting.writeRegister();

				isCheck = true;
			}

			if (isCheck) {

				new ArbDbActiveWeb().isChackBlock(this);
			}

		} catch (Exception e) {

			Global.addError("Acc1090", e);

		}

	}

	/**
	 * Runs the base hook, then opens NewWhatActivity from the UI thread. A failure to start it is
	 * only logged.
	 */
	@Override
	public void showNewWhat() {

		super.showNewWhat();

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try {

					Intent newIntent = new Intent(MainApp.this,
							NewWhatActivity.class);
					startActivity(newIntent);

				} catch (Exception e) {

					Global.addError("Acc1027", e);
				}
			}
		});
	}

	/**
	 * Leaves the favorites view and shows the normal menus again. The views change at once on the
	 * calling thread, while the stored favorites flag is cleared on a background thread.
	 */
	@Override
	public void removeAfterFav() {

		findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_fav).setVisibility(View.GONE);

		new Thread() {

			public void run() {
				try {
					Setting.setFavMain(false);

				} catch (Exception e) {
					Global.addError("Acc1002", e);
				}
			}
		}.start();
	}

	// Closing the Program
	public class close_all_click implements View.OnClickListener {

		/**
		 * isShowProgram is set before closeAll runs, so the closing code sees that flag already
		 * set.
		 */
		@Override
		public void onClick(View v) {

			try {

				isShowProgram = true;
				closeAll();

			} catch (Exception e) {

				Global.addError("Acc528", e);
			}
		}
	}

	private void testSQL() {

		try {

			ArbDbCursor cursor = null;

			try {

				String str = " select count(*) as Number from PosItems where1 ParentGUID not in (select GUID from Pos) ";

				cursor = Global.con().rawQuery(str);
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					addMes("Not ************** Number: "
							+ cursor.getStr("Number"));
					cursor.moveToNext();
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		} catch (Exception e) {
			Global.addError("Acc1005", e);
		}

	}

	//-----------------------------------------------------------------------------
	// Part Sql for Parts ---------------------------------------------------------
	public class BillsPatterns {

		/**
		 * One menu entry read from a pattern table. When the user may not view the pattern, GUID
		 * and Name are both emptied. The slot then stays in the array, but it no longer holds the
		 * pattern's id.
		 */
		String GUID = "";
		String Name = "";
		/**
		 * Stays -1 until a row is read. Assemble and transfer patterns never set it, so it stays
		 * -1 for them.
		 */
		int Type = -1;//0-Quick 1-Sales 2-Touch

	}

	/**
	 * The pattern arrays below are null until their reload method first runs. Each reload replaces
	 * the whole array, and clickPart checks each one for null before scanning it.
	 */
	private BillsPatterns[] billsPatternsID = null;

	/**
	 * Filled by reloadButtonBills from TransferPatterns rows; clickPart opens TransferOperation
	 * for a match.
	 */
	private BillsPatterns[] transferPatternsID = null;

	/**
	 * Filled by reloadButtonBills from AssemblePatterns rows with Type 1; clickPart opens
	 * AssembleOperation for a match.
	 */
	private BillsPatterns[] assemblePatternsID = null;

	private BillsPatterns[] posPatternsID = null;//2=sales

	/**
	 * Filled only by reloadButtonHR. clickPart opens Bonds or MovementFund depending on the
	 * pattern's type.
	 */
	private BillsPatterns[] bondsHrPatternsID = null;

	/**
	 * Filled by reloadButtonPos from PosBondsPatterns; clickPart opens BondsPos for a match.
	 */
	private BillsPatterns[] posBondsPatternsID = null;

	/**
	 * Filled by reloadButtonBonds. clickPart uses each row's Type to choose between BondsSmart,
	 * Bonds and MovementFund.
	 */
	private BillsPatterns[] bondsPatternsID = null;

	/**
	 * Each id field below holds the id of one fixed menu button, or "" when that button is hidden.
	 * The start methods fill them as the menus are built, and clickPart compares the clicked
	 * button's guid with each field. Some modes store a fresh Global.newGuid value, which then
	 * matches only the button built in that same call.
	 */
	private String waiterPosID = "";

	private String catalogueID = "";

	private String displayScreenID = "";

	private String roleSystemID = "";
	private String roleSystemStateID = "";

	private String customerScreenID = "";

	private String adminAppID = "";

	private String ordersPOSID = "";

	private String mapTableID = "";

	private String searchWindowID = "";

	private String salesPosReportID = "";

	private String taxPosReportID = "";

	private String materialsReportID = "";

	private String partsReportID = "";

	private String usersReportID = "";

	private String bondReportID = "";

	private String cardOffersMaterialsID = "";

	private String mergerBillingID = "";

	private String deleteDemoDbID = "";

	private String billMarginsID = "";

	private String deliveryPosID = "";

	private String activationOptionsID = "";

	private String activationReportID = "";

	/**
	 * Set from User.isView checks by reloadButtonCard, setPartReport and reloadButtonPos. In a
	 * given mode, a field that the active branch does not assign keeps the value it had before.
	 */
	private String chartAccountsID = "";
	private String chartMaterialsID = "";
	private String listMaterialsID = "";
	private String cardAccountsID = "";
	private String cardCustomersID = "";
	private String cardWaitersID = "";
	private String cardTablesID = "";
	private String cardShowroomsID = "";
	private String cardPartsID = "";
	private String cardGroupsID = "";
	private String cardBranchsID = "";
	private String cardCurrencyID = "";
	private String cardCostCenterID = "";
	private String exchangeCurrenciesID = "";
	private String cardMaterialsID = "";
	private String cardStoresID = "";
	private String cardTaxesID = "";
	private String cardPricesID = "";
	private String cardNotesID = "";
	private String cardNotesCancelID = "";
	private String cardPrintersID = "";
	private String barcodePrinterID = "";
	private String smartMaterialsID = "";
	private String cardUsersID = "";
	private String entryBondsID = "";
	private String entryOpenBondID = "";
	private String revenueID = "";
	private String expensesID = "";
	private String journalVoucherID = "";
	private String movementFundID = "";
	private String balanceID = "";
	private String recordUsageStatusID = "";
	private String reportLedgerID = "";
	private String taxBondReportID = "";
	private String trialBalanceID = "";
	private String finalAccountsID = "";
	private String reportGraphID = "";
	private String accountStatementID = "";
	private String balancesCustomersID = "";
	private String dailyMovementReportID = "";
	private String articleMovementReportID = "";
	private String materialsInventoryReportID = "";
	private String materialsProfitsReportID = "";
	private String billsProfitsReportID = "";
	private String salesBillReportID = "";
	private String recycleBinBillID = "";
	private String recycleBinBondID = "";
	private String taxBillReportID = "";
	private String appointmentsID = "";
	private String reviewsID = "";
	private String reviewsReportID = "";
	private String cardPatientsID = "";
	private String cardAppointmentsID = "";
	private String cardTypeAppointmentsID = "";
	private String employeePermanenceID = "";
	private String cardEmployeesID = "";
	private String cardSalarySystemID = "";
	private String cardPermanencesID = "";
	private String permanenceReportID = "";
	private String cardHrPartsID = "";
	private String cardJobsID = "";
	private String cardWorkShiftID = "";

	/**
	 * Becomes true the first time showCutomerScreen searches for presentation displays. After
	 * that, the method only restarts the existing customer screen instead of searching again.
	 */
	private boolean isShowCutomerScreen = false;

	/**
	 * Runs after a successful login, called from setUser. It resets the printer object, optionally
	 * tests printers, syncs or reloads balances, updates the server and the user log, then swaps
	 * the splash for the main panel. Backups, location logging, storage checks, permissions, the
	 * start activity, translations and the what's-new screen follow.
	 */
	@Override
	public void showProgramAfterLogin() {

		super.showProgramAfterLogin();

		try {

			// A new printer object replaces the old one at every login.
			Global.printerGlobal = new ArbDbPrinterGlobal();

			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account && Setting.isTestPrintersStartup) {

				new TestPrintersStartup();
			}

			// On the first run (indexRunApp of 1 or less) balances always load at once. On later
			// runs a startup sync is tried first, and balances reload here only when
			// showSyncOffline did not start a sync.
			if (ArbDbGlobal.indexRunApp > 1) {

				if (showSyncOffline(this, true)) {
				} else {

					reloadBalance("AfterLogin");
				}

			} else {

				reloadBalance("AfterLogin");
			}

			refreshServer();

			addUserLog(ArbDbClass.StateUserLog.Login);

			runOnUiThread(new Runnable() {

				public void run() {
					try {

						findViewById(R.id.linearLayoutSplash).setVisibility(
								View.GONE);

						findViewById(R.id.linearLayoutMain).setVisibility(
								View.VISIBLE);

						if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
								|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
								|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {

							findViewById(R.id.layoutFavorites).setVisibility(
									View.VISIBLE);
						}

						// All six balance labels are hidden here. Each label becomes visible again
						// only when a balance update posts a non-zero value for it.
						restartBalance();

						CustomerScreen.startSetting();

						// With a locked fiscal year a warning is shown on every login, after the
						// main panel is visible.
						if (Setting.isLockFiscalYear) {

							showMesDialog(R.string.mes_warning_fiscal_year_locked);
						}

					} catch (Exception e) {
						Global.addError("Acc1003", e);
					}
				}
			});

			// Runs on the calling thread. checkLastVersion posts its own dialog to the UI thread.
			checkLastVersion();

			// The automatic backup starts only when enabled, and it then moves its work to its own
			// thread. startLocation creates its Handler here, so the periodic location task runs
			// on the UI thread.
			runOnUiThread(new Runnable() {

				public void run() {

					if (Setting.isAutoBackup) {

						backupAuto();
					}

					startLocation();
				}
			});

			// Records a location entry of type 0 at login. The periodic task started by
			// startLocation records type 1.
			saveLocation(0, "00000000-0000-0000-0000-000000000000");

			checkPathSize();

			// Offers to delete backups from 2 to 10 months back. checkPathSize passes 1 instead
			// when free space is low.
			checkHistoryBackup(2);

			permissionREAD_PHONE_STATE();

			// A value of -1 means no screen opens automatically after login. Any other value is
			// read by checkRunActivityStart.
			if (Setting.indexRunActivity != -1) {

				runOnUiThread(new Runnable() {
					public void run() {

						checkRunActivityStart();
					}
				});

			}

			Global.reloadTranslation();

			// The what's-new screen appears only right after a database update, and only in the
			// Account, Business1 and POS modes.
			if (Global.isUpdateDatabase
					&& (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
							|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)) {

				showNewWhat();
			}

		} catch (Exception e) {
			Global.addError("Acc1004", e);
		}
	}


	/**
	 * After the base upload, the file information is sent with the start-app value and the company
	 * name, from the UI thread.
	 */
	@Override
	public void uploadFileInfo() {

		super.uploadFileInfo();

		runOnUiThread(new Runnable() {

			public void run() {
				try {

					new ArbError().uploadFileInfo(ArbDbSecurity.getStartApp(),
							ArbDbSetting.companyName);

				} catch (Exception e) {

					Global.addError("Acc998", e);
				}
			}
		});
	}

	/**
	 * Display mode only. It opens a screen after login by faking a click on one of the display
	 * menu buttons. An index of 0 gives the display screen, 1 gives the role system state, and any
	 * other value gives the role system. This works only because setUser runs startPart, which
	 * fills these ids, before showProgramAfterLogin.
	 */
	private void checkRunActivityStart() {

		try {

			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Display) {

				ArbDbClass.TButton part = new ArbDbClass.TButton();

				if (Setting.indexRunActivity == 0) {

					part.guid = displayScreenID;

				} else if (Setting.indexRunActivity == 1) {

					part.guid = roleSystemStateID;
				} else {

					part.guid = roleSystemID;
				}

				clickPart(part);
			}

		} catch (Exception e) {
			Global.addError("Acc999", e);
		}
	}

	/**
	 * Runs only when the main connection is SQLite2. It walks back one month at a time, from
	 * inMonth to 10 months ago. For each month it builds the backup path for that date, and when
	 * the folder exists it asks the user in a separate dialog. With inMonth 2 it checks nine
	 * months (2 through 10). The first exception stops the loop.
	 */
	private void checkHistoryBackup(int inMonth) {

		if (ArbDbGlobal.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2) {

			return;
		}

		int countMonth = 10;
		for (int i = inMonth; i <= countMonth; i++) {

			try {

				Date date = ArbDateTime.addMonth(new Date(), i * -1);

				// The path is final so the posted dialog runnable can capture it. Each found
				// folder gets its own dialog.
				final String pathBackup = ArbDbSdcard.getPathBackup(date, true,
						false);

				boolean isExists = ArbDbSdcard.isExistsDirExternal(pathBackup);
				if (isExists) {
					runOnUiThread(new Runnable() {
						public void run() {

							showMesDeleteHistoryBackup(pathBackup);
						}
					});
				}

			} catch (Exception e) {
				Global.addError("Acc1006", e);
				break;
			}

		}
	}

    
    /**
     * The guid parameter holds a backup folder path, not a GUID. The dialog cannot be dismissed by
     * tapping outside, so the user must choose. OK deletes the folder. Cancel keeps the backup but
     * renames the folder.
     */
    private void showMesDeleteHistoryBackup(final String guid) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
    
        build.setMessage(
            getLang(R.string.mes_very_old_backups_found) + "\n" +
            getLang(R.string.mes_do_you_want_delete_file) + "\n" +
            guid
        );

        build.setCancelable(false);

        build.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try {
                    ArbDbSdcard.deleteDirExternal(guid);
                } catch (Exception ex) {
                    Global.addError("Acc351", ex);
                }
            }
        });

        build.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try {
                    // keep the backup: rename its folder with a "_NO" suffix
                    File oldDir = new File(ArbDbSdcard.getDirectoryExternal(), guid);
                    // The new name drops the last two characters of the path and appends "_NO"
                    // plus a separator. The renamed folder sits under the same external directory.
                    String newName = guid.substring(0, guid.length() - 2) + "_NO" + File.separator;
                    File newDir = new File(ArbDbSdcard.getDirectoryExternal(), newName);
                    Global.addMes(newName);
                    ArbDbSdcard.renameToExternal(oldDir, newDir);
                } catch (Exception ex) {
                    Global.addError("Acc351", ex);
                }
            }
        });

        // Create the Alert dialog
        AlertDialog alertDialog = build.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }
    
    /**
     * Runs on a new thread. It never runs on the first start (indexRunApp of 1 or less) and runs
     * at most once per calendar day. The stored date is updated only after excuteBackup returns
     * without throwing, so a failed backup is tried again on the next start.
     */
    private void backupAuto() {
        new Thread() {
            @Override
            public void run()
            {
                try {
                    if (ArbDbGlobal.indexRunApp > 1) {
                        String n = Global.getDateNow();
                        if (!n.equals(Setting.getBackupAutoDate())) {
                            AppBackupAuto.excuteBackup(MainApp.this, Setting.isDriveBackup, Setting.isOneBackup, false);
                            Setting.setBackupAutoDate(n);
                        }
                    }
                } catch (Exception ex) {
                    Global.addError("Acc351", ex);
                }
            }
        }.start();
    }
    
    /**
     * Warns when free external space drops below 500 MB, and then also offers deletion of backups
     * from 1 month back. It does nothing outside Global.isApplication1, when sync at startup is
     * on, or below API level 18.
     */
    public void checkPathSize() {
        try {
            if (!Global.isApplication1()) return;
            if (Setting.isSyncStartup()) 
                return;
            
            
            if (Build.VERSION.SDK_INT >= 18) {
                
                String path = ArbDbSdcard.getDirectoryExternal().getPath();
                StatFs statFs = new StatFs(path);
                
                // The cast to long happens before the multiply, so large volumes do not overflow
                // an int. For example, 3,000,000 available blocks of 4096 bytes is 12,288,000,000
                // bytes, which divided by 1,048,576 is about 11,718 MB.
                long size = (long)statFs.getAvailableBlocks() * statFs.getBlockSize()/(1024*1024);
                if (size < 500){
                    checkHistoryBackup(1);
                    
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                showMesDialog(getLang(R.string.mes_warning_internal_memory_size_low));
                            } catch (Exception ex) {
                                Global.addError("Acc1007", ex);
                            }
                        }
                    });
                }
                Global.addMes( "PathSize: " + Long.toString(size) + "M");
                
            }  
            
            
        } catch (Exception ex) {
            Global.addError("Acc351", ex);
        }                    
    }
    
    /**
     * Rebuilds the main menu for the current mode. restartButtonMain runs first, then exactly one
     * builder is chosen by TypeApp.modeApp, and a mode not listed builds nothing. reloadStyle is
     * posted outside the try, so the style is reapplied even when a builder failed.
     */
    @Override
    public void startPart() {
        try{
            Global.addMes("startPart");
            
            restartButtonMain();

            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account)
                this.startPartAccount();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
                this.startPartDistribution();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)
                this.startPartBusiness();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
                this.startPartSimplified();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
                this.startPartPOS();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
                this.startPartSmartPOS();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket)
                this.startPartPocket();    
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1)
                this.startPartWaiter();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery)
                this.startPartDelivery();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
                this.startPartCatalogue();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Part)
                this.startPartPart();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Display)
                this.startPartDisplay();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Customer)
                this.startPartCustomer();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1)
                this.startPartAdmin();

        } catch (Exception ex) {
            Global.addError("Acc117", ex);   
        }

        runOnUiThread(new Runnable() {
            public void run() {
                reloadStyle();
            }
        });
    }
    
        
    /**
     * Builds the Account mode menu. The layout is cleared first, then the POS group is added.
     * Cards, bills, bonds and reports are then either merged by setPartSmart into one short menu,
     * or added as four separate menus, each only when checkPartMain accepts its ids. The favorites
     * view is applied last.
     */
    private void startPartAccount(){
        try{
            
            final LinearLayout layoutParts = (LinearLayout)findViewById(R.id.layout_parts);
            
            // The clear is posted before any add is posted. Since posted runnables run in order,
            // the layout is emptied before the new menus arrive.
            runOnUiThread(new Runnable() {
                public void run() {
                    layoutParts.removeAllViews();
                }
            });

            // The POS group is added ahead of the four groups below, so it appears first in the
            // layout.
            reloadButtonPos(layoutParts);
            
            final ArbDbClass.ButtonPart cards = reloadButtonCard();
            final ArbDbClass.ButtonPart bills = reloadButtonBills();
            final ArbDbClass.ButtonPart bonds = reloadButtonBonds();            
            final ArbDbClass.ButtonPart reports = setPartReport();
            
            // When setPartSmart returns true it has already added the merged menu, so the branch
            // below must not add the four groups again.
            if (setPartSmart(layoutParts, cards, bills, bonds, reports)){
            }
            else {
                // A null group means its builder failed and logged the error. That group is left
                // out while the others are still shown.
                if (cards != null){
                    if(checkPartMain(cards.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.cards),
                                    cards.guid,
                                    cards.name,
                                    cards.icon,
                                    isVerticalMain
                                ));
                            }
                        });
                }

                if (bills != null)
                    if(checkPartMain(bills.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.bills),
                                    bills.guid,
                                    bills.name,
                                    bills.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (bonds != null)
                    if(checkPartMain(bonds.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.bonds),
                                    bonds.guid,
                                    bonds.name,
                                    bonds.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (reports != null)
                    if(checkPartMain(reports.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.reports),
                                    reports.guid,
                                    reports.name,
                                    reports.icon,
                                    isVerticalMain
                                ));
                            }
                        });
            }

            // The favorites view is rebuilt only when it is enabled, and the false argument
            // suppresses the message shown when no favorites exist.
            if (Setting.isFavMain) {
                setFavMain(false);
            }

        } catch (Exception ex) {
            Global.addError("Acc161", ex);   
        }   
    }
    
    /**
     * Rebuilds the favorites menu and chooses which panel is visible. When the user has at least
     * one visible favorite, the favorites panel replaces the menus and the method returns true.
     * Otherwise the normal menus stay visible and it returns false. isSetView is passed to
     * setPartFav to decide whether a missing-favorites message is shown.
     */
    private boolean setFavMain(boolean isSetView) {
        final LinearLayout layoutFav = (LinearLayout)findViewById(R.id.layout_fav);
        
        runOnUiThread(new Runnable() {
            public void run() {
                layoutFav.removeAllViews();
            }
        });
        
        // The favorites are read from the database on the calling thread. Only the view changes
        // are posted to the UI thread.
        final ArbDbClass.ButtonPart fav = setPartFav(isSetView);
        if (fav != null) {            
            runOnUiThread(new Runnable() {
                public void run() {
                    layoutFav.addView(getPartMain(
                            getLang(R.string.favorite),
                        fav.guid,
                        fav.name,
                        fav.icon,
                        false
                    ));
                    // A part with rows but every row hidden has count 0. Its view is still added,
                    // but the normal menus stay visible.
                    if (fav.count > 0) {
                        findViewById(R.id.layout_parts_view).setVisibility(View.GONE);
                        findViewById(R.id.layout_fav).setVisibility(View.VISIBLE);

                        Global.setColorLayout(MainApp.this, R.id.layout_fav, true);
                    } else {
                        findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_fav).setVisibility(View.GONE);
                    }                    
                }
            });
            
            // The return value is read on the calling thread from the same count the posted block
            // checks, so both agree.
            if (fav.count > 0) {
                return true;
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_fav).setVisibility(View.GONE);
                }
            });
        }
        return false;
    }
    
    /**
     * Adds a human resources menu and an EMR menu to the given layout when those parts are
     * enabled. HR entries come from reloadButtonHR. The three EMR ids are set from the user's view
     * rights before the menu is built.
     */
    private void startPartFull_delete(final LinearLayout lay){
        if (Setting.isPartHR()) {
            final ArbDbClass.ButtonPart hr = reloadButtonHR();
            if (hr != null) {
                if(checkPartMain(hr.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            lay.addView(getPartMain(
                                getLang(R.string.human_resources),
                                hr.guid,
                                hr.name,
                                hr.icon,
                                isVerticalMain
                            ));
                        }
                    });
            }
        }

        if (Setting.isPartEMR()) {
            reviewsID = "";
            if (User.isView("reviews"))
                reviewsID = "reviews";            

            reviewsReportID = "";
            if (User.isView("revisions_report"))
                reviewsReportID = "revisions_report";            

            cardPatientsID = "";
            if (User.isView("card_patients"))
                cardPatientsID = "card_patients";            

            // The three arrays must stay parallel, since the button at each index takes its id,
            // label and icon from the same position.
            final String[] emrGUID = new String[] {reviewsID, reviewsReportID, cardPatientsID};
            final String[] emrName = new String[] {getLang(R.string.reviews), getLang(R.string.reviews_report), getLang(R.string.card_patients)};
            final int[] emrIcon = new int[] {R.drawable.but_patients, R.drawable.but_patients, R.drawable.but_patients};
            if(checkPartMain(emrGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        lay.addView(getPartMain(
                            getLang(R.string.emr),
                            emrGUID,
                            emrName,
                            emrIcon,
                            isVerticalMain
                        ));
                    }
                });
        }                
    }
    
    /**
     * Distribution mode shows only the POS group on its main screen.
     */
    private void startPartDistribution(){
        try{
            
            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.layout_parts);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            reloadButtonPos(linearLayout);

        } catch (Exception ex) {
            Global.addError("Acc161", ex);   
        }   
    }
    /**
     * Builds the HR menu from visible BondsPatterns rows of Type 3, plus four fixed entries:
     * employees, permanence, permanence cards and the permanence report. It also refreshes the HR
     * id fields that clickPart uses. Slots 0 to 3 are fixed, patterns follow behind separators,
     * and the tail is filled with "". It returns null and logs the error on any failure, and the
     * cursor is closed in finally.
     */
    private ArbDbClass.ButtonPart reloadButtonHR() {
        ArbDbCursor cursor = null;
        try {
            ArbDbClass.ButtonPart part = new ArbDbClass.ButtonPart();
            
            String sql = " select GUID, " + Global.getFieldName() + " as Name, Type from BondsPatterns ";
            sql = sql + " where IsView = 1 ";
            sql = sql + " and (Type = " + Integer.toString(3) + ") ";
            sql = sql + " order by Type DESC, Ord ";
            
            cursor = Global.con().rawQuery(sql);
            
            // The pattern array is sized from the row count before reading, so every row gets
            // exactly one slot.
            this.bondsHrPatternsID = new BillsPatterns[cursor.getCountRow()];

            cursor.moveToFirst();
            int row = -1;
            while (!cursor.isAfterLast()) {
                row++;
                this.bondsHrPatternsID[row] = new BillsPatterns();
                this.bondsHrPatternsID[row].GUID = cursor.getGuid("GUID");
                this.bondsHrPatternsID[row].Name = cursor.getStr("Name");
                this.bondsHrPatternsID[row].Type = cursor.getInt("Type");
                
                // A pattern the user may not view keeps its slot but loses its GUID and Name, so
                // it adds nothing to the count and gets no usable id.
                if (!User.isView(this.bondsHrPatternsID[row].GUID)) {
                    this.bondsHrPatternsID[row].GUID = "";
                    this.bondsHrPatternsID[row].Name = "";
                }
                
                cursor.moveToNext();
            }
            
            // Ten spare slots cover the four fixed entries and the separators. With n rows, at
            // most n + 6 slots are used: 4 fixed, one separator, n patterns and one closing
            // separator.
            part.guid = new String[this.bondsHrPatternsID.length + 10];
            part.name = new String[this.bondsHrPatternsID.length + 10];
            part.icon = new int[this.bondsHrPatternsID.length + 10];
            
            cardEmployeesID = "";
            if (User.isView("card_employees"))
                cardEmployeesID = "card_employees";            
            part.guid[0] = cardEmployeesID;
            part.name[0] = getLang(R.string.card_employees);
            part.icon[0] = R.drawable.but_employees;

            cardSalarySystemID = "";
            if (User.isView("card_salary_system"))
                cardSalarySystemID = "card_salary_system";
            
            cardHrPartsID = "";
            if (User.isView("card_parts_hr"))
                            cardHrPartsID = "card_parts_hr";
            
            cardJobsID = "";
            if (User.isView("card_jobs"))
                            cardJobsID = "card_jobs";
                        
            cardWorkShiftID = "";
            if (User.isView("card_work_shift"))
                            cardWorkShiftID = "card_work_shift";
            
            employeePermanenceID = "";
            if (User.isView("employee_permanence"))
                employeePermanenceID = "employee_permanence";
            // The permanence entries are cleared whenever Setting.isPermanenceHR is off, even if
            // the user has the right to view them.
            if (!Setting.isPermanenceHR)
                employeePermanenceID = "";

            part.guid[1] = employeePermanenceID;
            part.name[1] = getLang(R.string.employee_permanence);
            part.icon[1] = R.drawable.but_appointments;
                
            cardPermanencesID = "";
            if (User.isView("card_permanences"))
                cardPermanencesID = "card_permanences";
            if (!Setting.isPermanenceHR)
                cardPermanencesID = "";

            part.guid[2] = cardPermanencesID;
            part.name[2] = getLang(R.string.card_permanences);
            part.icon[2] = R.drawable.but_card_appointments;

            permanenceReportID = "";
            if (User.isView("permanence_report"))
                permanenceReportID = "permanence_report";
            if (!Setting.isPermanenceHR)
                permanenceReportID = "";

            part.guid[3] = permanenceReportID;
            part.name[3] = getLang(R.string.permanence_report);
            part.icon[3] = R.drawable.but_report_00;
            
            int index = 3; // last of the 4 fixed buttons
            // temp starts at 0, and every row here has Type 3, so the first pattern is always
            // preceded by a separator. For example, with two patterns, slot 4 is "-", slots 5 and
            // 6 are the patterns, slot 7 is "-", and slots 8 to 11 are "".
            int temp = 0; 
            for (int index01 = 0; index01 < this.bondsHrPatternsID.length; index01++) {
                if (temp != this.bondsHrPatternsID[index01].Type) {
                    index += 1;
                    part.guid[index] = "-";
                    part.name[index] = "-";
                    part.icon[index] = 0;
                    temp = this.bondsHrPatternsID[index01].Type;
                }
                
                index += 1;
                part.guid[index] = this.bondsHrPatternsID[index01].GUID;
                part.name[index] = this.bondsHrPatternsID[index01].Name;
                
                // The first three patterns get bill icons 00, 01 and 02 in order. Every later
                // pattern reuses icon 03.
                if (index01 == 0) {
                    part.icon[index] = R.drawable.but_bill_00;
                } else if (index01 == 1) {
                    part.icon[index] = R.drawable.but_bill_01;                    
                } else if (index01 == 2) {
                    part.icon[index] = R.drawable.but_bill_02;                                        
                } else {
                    part.icon[index] = R.drawable.but_bill_03;                    
                }
            }
            
            index += 1;
            part.guid[index] = "-";
            part.name[index] = "-";
            part.icon[index] = 0;
            
            // Unused trailing slots are set to "" so later loops that call equals never meet a
            // null entry.
            for (int index01 = index + 1; index01 < part.guid.length; index01++) {
                part.guid[index01] = "";
                part.name[index01] = "";
                part.icon[index01] = 0;
            }
            
            // The count includes only real buttons, leaving out "" slots and "-" separators.
            // setPartSmart relies on it to size its merged menu.
            part.count = 0;
            for (int index01 = 0; index01 < part.guid.length; index01++) {
                if (!part.guid[index01].equals("")) {
                    if (!part.guid[index01].equals("-")) {
                        part.count = part.count + 1;
                    }
                }
            }
            
            return part;
            
        } catch (Exception ex) {
            Global.addError("Acc590", ex);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }      
    
    /**
     * Builds the Business1 menu the same way as the Account menu, except that no POS group is
     * added. The favorites view is applied last when enabled.
     */
    private void startPartBusiness(){
        try{
            
            final LinearLayout linearParts = (LinearLayout)findViewById(R.id.layout_parts);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    linearParts.removeAllViews();
                }
            });
            
            final ArbDbClass.ButtonPart cards = reloadButtonCard();
            final ArbDbClass.ButtonPart bills = reloadButtonBills();
            final ArbDbClass.ButtonPart bonds = reloadButtonBonds();
            final ArbDbClass.ButtonPart reports = setPartReport();
            
            if (setPartSmart(linearParts, cards, bills, bonds, reports)) {
            }
            else {
                if (cards != null){
                    if(checkPartMain(cards.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.cards),
                                    cards.guid,
                                    cards.name,
                                    cards.icon,
                                    isVerticalMain
                                ));
                            }
                        });
                }

                if (bills != null)
                    if(checkPartMain(bills.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.bills),
                                    bills.guid,
                                    bills.name,
                                    bills.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (bonds != null)
                    if(checkPartMain(bonds.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.bonds),
                                    bonds.guid,
                                    bonds.name,
                                    bonds.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (reports != null)
                    if(checkPartMain(reports.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.reports),
                                    reports.guid,
                                    reports.name,
                                    reports.icon,
                                    isVerticalMain
                                ));
                            }
                        });
            }

            if (Setting.isFavMain) {
                setFavMain(false);
            }
            
            
        } catch (Exception ex) {
            Global.addError("Acc240", ex);                  
        } 
    }



    /**
     * Builds the Simplified menu from the same four groups as Business1, merged when short. This
     * mode adds neither a POS group nor a favorites view.
     */
    private void startPartSimplified() {
        try {
            final LinearLayout partsLayout = (LinearLayout) this.findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    partsLayout.removeAllViews();
                }
            });
            ArbDbClass.ButtonPart buttonPartCards = reloadButtonCard();
            ArbDbClass.ButtonPart buttonPartBills = reloadButtonBills();
            ArbDbClass.ButtonPart buttonPartBonds = reloadButtonBonds();

            ArbDbClass.ButtonPart buttonPartReport = setPartReport();
            if (!setPartSmart(partsLayout, buttonPartCards, buttonPartBills, buttonPartBonds, buttonPartReport)) {
                if (buttonPartCards != null && checkPartMain(buttonPartCards.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.cards), buttonPartCards.guid, buttonPartCards.name, buttonPartCards.icon, isVerticalMain));
                        }
                    });
                if (buttonPartBills != null && checkPartMain(buttonPartBills.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.bills), buttonPartBills.guid, buttonPartBills.name, buttonPartBills.icon, isVerticalMain));
                        }
                    });
                if (buttonPartBonds != null && checkPartMain(buttonPartBonds.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.bonds), buttonPartBonds.guid, buttonPartBonds.name, buttonPartBonds.icon, isVerticalMain));
                        }
                    });
                if (buttonPartReport != null && checkPartMain(buttonPartReport.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.reports), buttonPartReport.guid, buttonPartReport.name, buttonPartReport.icon, isVerticalMain));
                        }
                    });
            }
        } catch (Exception ex)
        {
            Global.addError("Acc240", ex);
        }

    }

    /**
     * Builds a fixed SmartPos menu without reading pattern tables or checking view rights. It
     * contains a POS group with one touch-sales entry and a cards group. Neither group is passed
     * through checkPartMain before it is added.
     */
    private void startPartSmartPOS() {
        try {
            final LinearLayout partsLayout = (LinearLayout) this.findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    partsLayout.removeAllViews();
                }
            });

            // posPatternsID is replaced by a single fixed pattern. clickPart matches a POS button
            // only when both GUID and Name equal an array entry, so this entry is the only POS
            // pattern clickPart will match.
            posPatternsID = new BillsPatterns[1];
            posPatternsID[0] = new BillsPatterns();
            posPatternsID[0].GUID = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
            posPatternsID[0].Name = getLang(R.string.touch_sales);
            posPatternsID[0].Type = 2;
            cardGroupsID = "card_groups";
            cardMaterialsID = "card_materials";
            cardPrintersID = "card_printers";
            cardTaxesID = "card_taxes";
            salesPosReportID = "sales_report";
            materialsReportID = "materials_report";
            // The VAT report slot is given an empty id in this mode.
            taxPosReportID = "";
            mergerBillingID = "merger_and_send_billing";
            billMarginsID = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
            smartMaterialsID = "smart_materials";
            // guid, name and icon must stay the same length and order, because each button takes
            // its id, label and icon from the same index.
            String[] guid = new String[]{
                    posPatternsID[0].GUID,
                    "-",
                    salesPosReportID,
                    materialsReportID,
                    taxPosReportID,

                    mergerBillingID,
                    billMarginsID};
            String[] name = new String[]{
                    posPatternsID[0].Name,
                    "-",
                    getLang(R.string.sales_report),//Sales Report
                    getLang(R.string.materials_report),
                    getLang(R.string.vat_report),
                    getLang(R.string.merger_and_send_billing),
                    getLang(R.string.merger_bills)};
            int[] icon = new int[]{
                    R.drawable.but_touch,
                    0,
                    R.drawable.but_report_00,
                    R.drawable.but_report_01,
                    R.drawable.but_report_03,
                    R.drawable.but_merger,
                    R.drawable.but_bill_00};

            runOnUiThread(new Runnable() {
                public void run() {
                    partsLayout.addView(getPartMain(getLang(R.string.pos), guid, name, icon, isVerticalMain));
                }
            });

            String[] cardGUID = new String[]{
                    cardMaterialsID,
                    "-",
                    cardGroupsID,
                    cardTaxesID,
                    cardPrintersID,
                    smartMaterialsID};
            String[] cardName = new String[]{
                    getLang(R.string.card_materials),
                    "-",
                    getLang(R.string.card_groups),
                    getLang(R.string.card_taxes),
                    getLang(R.string.card_printers),
                    getLang(R.string.smart_input)};

            int cardIcon[] = {
                    R.drawable.but_material,
                    0,
                    R.drawable.but_groups,
                    R.drawable.but_taxes,
                    R.drawable.but_printers,
                    R.drawable.but_material};
            runOnUiThread(new Runnable() {
                public void run() {
                    partsLayout.addView(getPartMain(getLang(R.string.cards), cardGUID, cardName, cardIcon, isVerticalMain));
                }
            });

        } catch (Exception ex)
        {
            Global.addError("Acc210", ex);
        }

    }
    /**
     * Builds the POS mode menu: the POS group from reloadButtonPos, the cards group, and then the
     * favorites view when it is enabled.
     */
    private void startPartPOS() {
        try {
            final LinearLayout partsLayout = (LinearLayout) this.findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    partsLayout.removeAllViews();
                }
            });

            reloadButtonPos(partsLayout);
            final ArbDbClass.ButtonPart buttonPart = reloadButtonCard();
            if (buttonPart != null)
                if (checkPartMain(buttonPart.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                partsLayout.addView(getPartMain(getLang(R.string.cards), buttonPart.guid, buttonPart.name, buttonPart.icon, isVerticalMain));
                            } catch (Exception ex)
                            {
                                Global.addError("Acc210", ex);
                            }
                        }
                    });
            if (Setting.isFavMain) setFavMain(false);
        } catch (Exception ex)
        {
            Global.addError("Acc210", ex);
        }
    }

    /**
     * Merges the four groups into one smart menu when the total number of real buttons is below 20
     * (50 in Distribution mode). It returns true once merged, even if checkPartMain then rejects
     * the ids and nothing is added. A vertical layout always returns false. A null group throws
     * inside the try, is logged, and gives false, so the caller falls back to separate menus.
     */
    private boolean setPartSmart(final LinearLayout partsLayout, final ArbDbClass.ButtonPart buttonPartCards, final ArbDbClass.ButtonPart buttonPartBills, final ArbDbClass.ButtonPart buttonPartBonds, final ArbDbClass.ButtonPart buttonPartReport) {
        if (isVerticalMain) return false;
        try {
            int c = 20;
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) c = 50;
            if (buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count < c) {
                int a = -1;

                // The arrays hold every counted button plus 4 extra slots: three separators and
                // one spare. For example, counts of 5, 3, 2 and 4 give 14 (below 20) and arrays of
                // 18. Slots 0 to 4 hold cards, slot 5 is "-", slots 6 to 8 are bills, slot 9 is
                // "-", slots 10 and 11 are bonds, slot 12 is "-", slots 13 to 16 are reports and
                // slot 17 is "".
                String[] guid = new String[buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count + 4];
                String[] name = new String[buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count + 4];
                int[] icon = new int[buttonPartCards.count + buttonPartBills.count + buttonPartBonds.count + buttonPartReport.count + 4];
                for(int i=0;i<buttonPartCards.guid.length;i++)
                {
                    String s=buttonPartCards.guid[i];
                    // Empty ids and separators from the source group are dropped, so only real
                    // buttons are copied. Each group then gets exactly one separator between it
                    // and the next.
                    if(s.equals("")||s.equals("-")) continue;
                    a++;
                    guid[a]=s;
                    name[a]=buttonPartCards.name[i];
                    icon[a]=buttonPartCards.icon[i];
                }
                a++;
                guid[a]="-";
                name[a]="-";
                icon[a]=0;
                for(int i=0;i<buttonPartBills.guid.length;i++) {
                    String s=buttonPartBills.guid[i];
                    if (s.equals("") || s.equals("-")) continue;
                    a++;
                    guid[a] = s;
                    name[a] = buttonPartBills.name[i];
                    icon[a] = buttonPartBills.icon[i];
                }
                a++;
                guid[a]="-";
                name[a]="-";
                icon[a]=0;
                for(int i=0;i<buttonPartBonds.guid.length;i++)
                {
                    String s=buttonPartBonds.guid[i];
                    if(s.equals("")||s.equals("-")) continue;
                    a++;
                    guid[a]=s;
                    name[a]=buttonPartBonds.name[i];
                    icon[a]=buttonPartBonds.icon[i];
                }


                a++;
                guid[a]="-";
                name[a]="-";
                icon[a]=0;

                for(int i=0;i<buttonPartReport.guid.length;i++) {
                    String s=buttonPartReport.guid[i];
                    if (s.equals("")||s.equals("-")) continue;
                    a++;
                    guid[a] = s;
                    name[a] = buttonPartReport.name[i];
                    icon[a] = buttonPartReport.icon[i];
                }

                // Slots after the last copied button are set to "" so none stays null.
                for(int i=a+1;i<guid.length;i++)
                {
                    guid[i]="";
                    name[i]="";
                    icon[i]=0;
                }
                if (checkPartMain(guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            partsLayout.addView(getPartMain(getLang(R.string.smart_menu), guid, name, icon, isVerticalMain));
                        }
                    });
                return true;
            }
        } catch (Exception ex)
        {
            Global.addError("Acc557",ex);
        }
        return false;

    }

    /**
     * Rebuilds every report id from the user's view rights and the mode, then returns them as a
     * report group with a count of real buttons. The activation report and the separator after it
     * appear only in Business1 mode, with activation options on and not in demo. Otherwise both of
     * those slots are "". It returns null after logging on failure.
     */
    private ArbDbClass.ButtonPart setPartReport()
    {
        try {
        activationReportID ="";
        final String activationPatternID = "activation_report";
        String patternID="";
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo() && Setting.isActivationOptions) {
            activationReportID = activationPatternID;
            patternID="-";
        }
        if(User.isView("account_statement")) accountStatementID ="account_statement";
        else accountStatementID ="";
        if(User.isView("balances_customers"))balancesCustomersID ="balances_customers";
        else balancesCustomersID="";

        if(User.isView("daily_movement_report"))dailyMovementReportID ="daily_movement_report";
            else dailyMovementReportID="";

        if(User.isView("article_movement_report"))articleMovementReportID ="article_movement_report";
            else articleMovementReportID ="";

        if(User.isView("materials_profits_report"))materialsProfitsReportID="materials_profits_report";
        else materialsProfitsReportID="";

        if(User.isView("bills_profits_report"))billsProfitsReportID="bills_profits_report";
        else billsProfitsReportID="";

            if(User.isView("sales_bill_report"))salesBillReportID="sales_bill_report";
            else salesBillReportID="";

        if(User.isView("tax_bill_report"))taxBillReportID="tax_bill_report";
        else taxBillReportID="";

            if(User.isView("materials_inventory_report"))materialsInventoryReportID="materials_inventory_report";
            else materialsInventoryReportID="";

            if(User.isView("report_ledger"))reportLedgerID="report_ledger";
            else reportLedgerID="";

            if(User.isView("tax_bond_report"))taxBondReportID="tax_bond_report";
            else taxBondReportID="";

            if(User.isView("report_graph"))reportGraphID="report_graph";
            else reportGraphID="";

            // Trial balance, final accounts and record usage are offered only in Account,
            // Business1, Simplified and Admin1 modes. Record usage is also hidden on demo
            // installs.
            if(User.isView("trial_balance") && (   TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 ))
                trialBalanceID="trial_balance";
            else trialBalanceID="";

            if(User.isView("final_accounts") && (   TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 ))
                finalAccountsID="final_accounts";
            else finalAccountsID="";

            if(User.isView("record_usage_status")&& !ArbDbSecurity.isDemo() && (   TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                    || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1 ))
                recordUsageStatusID="record_usage_status";
            else recordUsageStatusID="";

            // The permanence report needs three things: Setting.isPermanenceHR, the HR part, and
            // the user's right.
            if(Setting.isPermanenceHR&& Setting.isPartHR()&& User.isView("permanence_report"))permanenceReportID="permanence_report";
            else permanenceReportID="";

            // Both recycle-bin entries depend on the single right "recycle_bin_report". Their ids
            // differ, so clickPart can open SalesBillReport with type 1 for bills and
            // DeletedBondReport for bonds.
            if (User.isView("recycle_bin_report"))recycleBinBillID="recycle_bin_report_bill";
                else recycleBinBillID="";
            if (User.isView("recycle_bin_report"))recycleBinBondID="recycle_bin_report_bond";
            else recycleBinBondID="";

            // The guid, name and icon arrays are parallel, and separators sit at the same
            // positions in all three.
            String[] guid = new String[]{
                activationReportID,
                patternID,
                accountStatementID,
                balancesCustomersID,

                "-",
                dailyMovementReportID,
                articleMovementReportID,
                materialsInventoryReportID,
                materialsProfitsReportID,

                "-",
                billsProfitsReportID,
                salesBillReportID,
                taxBillReportID,

                "-",
                reportLedgerID,
                taxBondReportID,
                trialBalanceID,
                finalAccountsID,
                reportGraphID,
                "-",
                permanenceReportID,
                recordUsageStatusID,
                recycleBinBillID,
                recycleBinBondID};

            String[] name = new String[]{
                getLang(R.string.activation_report),
                patternID,
                getLang(R.string.account_statement),
                getLang(R.string.balances_customers),

                "-",
                getLang(R.string.daily_movement_report),
                getLang(R.string.article_movement_report),
                getLang(R.string.materials_inventory_report),
                getLang(R.string.materials_profits_report),

                "-",
                getLang(R.string.bills_profits_report),
                getLang(R.string.bills_report),
                getLang(R.string.vat_report),

                "-",
                getLang(R.string.ledger),
                getLang(R.string.bond_tax_report),
                getLang(R.string.trial_balance),
                getLang(R.string.final_accounts),
                getLang(R.string.graph_report),
                "-",
                getLang(R.string.permanence_report),
                getLang(R.string.record_usage_status),
                getLang(R.string.deleted_bills_report),
                getLang(R.string.deleted_bonds_report)};

            int[] icon = new int[]{
                R.drawable.but_report_03,
                0,
                R.drawable.but_report_00,
                R.drawable.but_report_05,

                0,
                R.drawable.but_report_02,
                R.drawable.but_report_03,
                R.drawable.but_report_04,
                R.drawable.but_report_05,

                0,
                R.drawable.but_report_01,
                R.drawable.but_report_02,
                R.drawable.but_report_03,

                0,
                R.drawable.but_report_00,
                R.drawable.but_report_03,
                R.drawable.but_balance,
                R.drawable.but_balance,
                R.drawable.but_report_05,
                0,
                R.drawable.but_report_00,
                R.drawable.but_appointments,
                R.drawable.but_report_01,
                R.drawable.but_report_02};
            ArbDbClass.ButtonPart buttonPart=new ArbDbClass.ButtonPart();
            buttonPart.guid=new String[24];
            buttonPart.name=new String[24];
            buttonPart.icon=new int[24];
            for(int i=0;i<buttonPart.guid.length;i++)
            {
                buttonPart.guid[i]=guid[i];
                buttonPart.name[i]=name[i];
                buttonPart.icon[i]=icon[i];
            }
            for (int i = 0; i < buttonPart.guid.length; i++)
            {
                if(buttonPart.guid[i].equals("")||buttonPart.guid[i].equals("-"))continue;

                buttonPart.count++;
            }
            return buttonPart;

        } catch (Exception ex)
        {
            Global.addError("Acc557",ex);
        }
        return null;
    }


    /*
     * Identifiers of the menu cards and the builder of the card screen's button list,
     * based on the user's view rights and the application's settings.
     */
    private ArbDbClass.ButtonPart reloadButtonCard() {
        // Builds the cards group and refreshes the card id fields from the mode, settings and view
        // rights. It returns null after logging on failure. Fields that the branch for the current
        // mode does not assign keep their previous values.
        ArbDbClass.ButtonPart buttonPart = new ArbDbClass.ButtonPart();
        try {
            String guidSpace = "";
            activationOptionsID = "";
            // In Business1 mode with activation options on, outside demo, the activation manager
            // entry is added. A web connection for it is opened at once, and a separator follows
            // the entry.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo()) {
                if (Setting.isActivationOptions) {
                    activationOptionsID = "activation_options";
                    ActivationOptions.openConnectionWeb(this);
                    guidSpace = "-";
                }
            }
            // In POS mode the chart of accounts and the account card ids are not refreshed, so
            // they keep their earlier values.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) {
                if (User.isView("chart_accounts"))
                    chartAccountsID = "chart_accounts";
                else chartAccountsID = "";
            }
            if (User.isView("chart_materials"))
                chartMaterialsID = "chart_materials";
            else chartMaterialsID = "";
            if (User.isView("list_materials"))
                listMaterialsID = "list_materials";
            else listMaterialsID = "";
            // the field keeps its previous value when appointments are off; only the button is hidden
            String appointmentsGuid = "";
            // Appointments appear only when that part is enabled. In Account mode they also
            // require the POS part to be off.
            if (Setting.isPartAppointments() && (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account || !Setting.isPartPos)) {
                if (User.isView("appointments")) appointmentsID = "appointments";
                else appointmentsID = "";
                appointmentsGuid = appointmentsID;
            }
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) {
                if (User.isView("card_accounts"))
                    cardAccountsID = "card_accounts";
                else cardAccountsID = "";
            }
            if (User.isView("card_customers"))
                cardCustomersID = "card_customers";
            else cardCustomersID = "";
            // Modes other than Account, Business1, Simplified and POS refresh only the printers
            // card here. The large else branch covers those four modes.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified && TypeApp.modeApp != ArbDbTypeApp.ModeApp.POS) {
                if (User.isView("card_printers"))
                    cardPrintersID = "card_printers";
                else cardPrintersID = "";
            } else {
                // Waiters, tables, showrooms and notes are refreshed only in Account and POS
                // modes, and each needs the restaurant setting. Cancel notes are also hidden on
                // demo installs.
                if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
                    if (User.isView("card_waiters") && Setting.isPosRestaurant())
                        cardWaitersID = "card_waiters";
                    else cardWaitersID = "";
                    if (User.isView("card_tables") && Setting.isPosRestaurant())
                        cardTablesID = "card_tables";
                    else cardTablesID = "";
                    if (User.isView("card_showrooms") && Setting.isPosRestaurant())
                        cardShowroomsID = "card_showrooms";
                    else cardShowroomsID = "";
                    if (User.isView("card_notes") && Setting.isPosRestaurant())
                        cardNotesID = "card_notes";
                    else cardNotesID = "";
                    if (User.isView("card_notes_cancel") && Setting.isPosRestaurant() && !ArbDbSecurity.isDemo())
                        cardNotesCancelID = "card_notes_cancel";
                    else cardNotesCancelID = "";
                }
                if (User.isView("card_groups"))
                    cardGroupsID = "card_groups";
                else cardGroupsID = "";
                if (User.isView("card_currencies"))
                    cardCurrencyID = "card_currencies";
                else cardCurrencyID = "";
                // The cost center and exchange rate cards also need their parts enabled in
                // settings, not just the view right.
                if (User.isView("cost_center_card") && Setting.isPartCost())
                    cardCostCenterID = "cost_center_card";
                else cardCostCenterID = "";
                if (User.isView("exchange_currencies") && Setting.isPartCurrency())
                    exchangeCurrenciesID = "exchange_currencies";
                else exchangeCurrenciesID = "";
                if (User.isView("card_materials"))
                    cardMaterialsID = "card_materials";
                else cardMaterialsID = "";
                if (User.isView("card_printers"))
                    cardPrintersID = "card_printers";
                else cardPrintersID = "";
                if (User.isView("card_taxes"))
                    cardTaxesID = "card_taxes";
                else cardTaxesID = "";
                // The parts and prices cards are refreshed only in Account and POS modes.
                if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                    if (User.isView("card_parts") && Setting.isPosRestaurant())
                        cardPartsID = "card_parts";
                    else cardPartsID = "";
                    if (User.isView("card_prices"))
                        cardPricesID = "card_prices";
                    else cardPricesID = "";
                }
                // This block runs only for Account, Business1 and Simplified, so the inner POS
                // test can never hold here. As a result, only Account mode ever shows the branches
                // card.
                if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
                    if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
                        if (User.isView("card_stores"))
                            cardStoresID = "card_stores";
                        else cardStoresID = "";
                    }
                    if (Setting.isPartAppointments() && User.isView("card_appointments"))
                        cardAppointmentsID = "card_appointments";
                    else cardAppointmentsID = "";
                    if (Setting.isPartAppointments() && User.isView("card_type_appointments"))
                        cardTypeAppointmentsID = "card_type_appointments";
                    else cardTypeAppointmentsID = "";
                    if (User.isView("card_branchs") && !ArbDbSecurity.isDemo())
                        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
                            cardBranchsID = "card_branchs";
                        else cardBranchsID = "";
                    else cardBranchsID = "";
                }
                if (User.isView("smart_materials"))
                    smartMaterialsID = "smart_materials";
                else smartMaterialsID = "";
                // Material offers are hidden on demo installs and in Distribution mode.
                if (User.isView("offers_materials") && !ArbDbSecurity.isDemo() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution)
                    cardOffersMaterialsID = "offers_materials";
                else cardOffersMaterialsID = "";
                if (User.isView("card_users"))
                    cardUsersID = "card_users";
                else cardUsersID = "";
            }
            // The HR card ids are refreshed only when the HR part is enabled. The two permanence
            // ids also need Setting.isPermanenceHR.
            if (Setting.isPartHR()) {
                if (User.isView("card_employees"))
                    cardEmployeesID = "card_employees";
                else cardEmployeesID = "";
                if (User.isView("card_salary_system"))
                    cardSalarySystemID = "card_salary_system";
                else cardSalarySystemID = "";
                if (User.isView("card_parts_hr"))
                    cardHrPartsID = "card_parts_hr";
                else cardHrPartsID = "";
                if (User.isView("card_jobs"))
                    cardJobsID = "card_jobs";
                else cardJobsID = "";
                if (User.isView("card_work_shift"))
                    cardWorkShiftID = "card_work_shift";
                else cardWorkShiftID = "";
                if (Setting.isPermanenceHR && User.isView("card_permanences")) {
                    cardPermanencesID = "card_permanences";
                } else cardPermanencesID = "";
                if (Setting.isPermanenceHR && User.isView("employee_permanence")) {
                    employeePermanenceID = "employee_permanence";
                } else employeePermanenceID = "";
            }
            // guid, name and icon are parallel arrays in a fixed order. Separators sit at the same
            // index in each, and guidSpace is "-" only when the activation entry is shown.
            String[] guid = {activationOptionsID, guidSpace, chartAccountsID, chartMaterialsID, listMaterialsID, appointmentsGuid, "-", cardAccountsID,
                    cardCustomersID, cardMaterialsID, cardGroupsID, "-", cardWaitersID, cardTablesID, cardShowroomsID, cardPartsID, cardStoresID,
                    cardNotesID, cardNotesCancelID, cardPrintersID, barcodePrinterID, cardTaxesID, cardPricesID, cardBranchsID, cardAppointmentsID,
                    cardTypeAppointmentsID, smartMaterialsID, cardCostCenterID, cardCurrencyID, exchangeCurrenciesID, cardOffersMaterialsID,
                    cardEmployeesID, cardPermanencesID, employeePermanenceID, cardUsersID};
            String[] name = {getLang(R.string.activation_manager), guidSpace, getLang(R.string.chart_accounts), getLang(R.string.chart_materials), getLang(R.string.inventory_settlement),
                    getLang(R.string.appointments), "-", getLang(R.string.card_accounts),
                    getLang(R.string.card_customers_supplier), getLang(R.string.card_materials), getLang(R.string.card_groups), "-", getLang(R.string.card_waiters),
                    getLang(R.string.card_tables), getLang(R.string.card_showrooms), getLang(R.string.card_parts), getLang(R.string.card_stores),
                    getLang(R.string.card_notes), getLang(R.string.card_notes_orders), getLang(R.string.card_printers), getLang(R.string.barcode_printer), getLang(R.string.card_taxes),
                    getLang(R.string.card_prices), getLang(R.string.card_branchs), getLang(R.string.card_appointments), getLang(R.string.types_appointments), getLang(R.string.smart_input),
                    getLang(R.string.card_cost), getLang(R.string.card_currencies), getLang(R.string.exchange_rates_bulletin), getLang(R.string.offers_materials),
                    getLang(R.string.card_employees), getLang(R.string.card_permanences), getLang(R.string.employee_permanence), getLang(R.string.card_users)};
            int[] icon = {R.drawable.arb_db_active, 0, R.drawable.but_chart, R.drawable.but_chart_mat, R.drawable.but_inventory, R.drawable.but_appointments, 0, R.drawable.but_accounts,
                    R.drawable.but_customers, R.drawable.but_material, R.drawable.but_groups, 0, R.drawable.but_waiter, R.drawable.but_tables, R.drawable.but_showrooms,
                    R.drawable.but_parts, R.drawable.but_stores, R.drawable.but_notes, R.drawable.but_notes, R.drawable.but_printers, R.drawable.but_barcode, R.drawable.but_taxes,
                    R.drawable.but_prices, R.drawable.but_branch, R.drawable.but_appointments,
                    R.drawable.but_types_appointments, R.drawable.but_material, R.drawable.but_cost, R.drawable.but_currency, R.drawable.but_exchange, R.drawable.but_offers, R.drawable.but_employees,
                    R.drawable.but_card_appointments, R.drawable.but_appointments, R.drawable.but_users};
            buttonPart.guid = new String[guid.length];
            buttonPart.name = new String[guid.length];
            buttonPart.icon = new int[guid.length];
            for (int i = 0; i < buttonPart.guid.length; i++) {
                buttonPart.guid[i] = guid[i];
                buttonPart.name[i] = name[i];
                buttonPart.icon[i] = icon[i];
            }
            // The count leaves out empty ids and separators. setPartSmart uses it to decide on
            // merging and to size its arrays.
            for (int i = 0; i < buttonPart.guid.length; i++) {
                if (!buttonPart.guid[i].equals("") && !buttonPart.guid[i].equals("-"))
                    buttonPart.count++;
            }
            return buttonPart;
        } catch (Exception ex) {
            Global.addError("Acc557", ex);
        }
        return null;
    }


    /**
     * Builds the POS group when the POS part is enabled. POS patterns are read in TypeMerge then
     * Ord order, followed by POS bond patterns and the fixed report, merge and tool entries that
     * the mode, settings and rights allow. Slots left over at the end are set to "". The group is
     * added only when checkPartMain accepts it, and any failure is logged with nothing added.
     */
    private void reloadButtonPos(final LinearLayout layPosMain) {
        if(!Setting.isPartPos) return;

        int i = -1;
        ArbDbCursor dsTemp = null;
        try {
            String strQuery = " select GUID, " + Global.getFieldName() + " as Name, Type from PosPatterns  where IsView = 1 ";
            strQuery+=" order by TypeMerge, Ord ";
            try {
                dsTemp = Global.con().rawQuery(strQuery);
                posPatternsID = new BillsPatterns[dsTemp.getCountRow()];
                for(dsTemp.moveToFirst(); !dsTemp.isAfterLast(); dsTemp.moveToNext()) {
                    i++;
                    posPatternsID[i] = new BillsPatterns();
                    posPatternsID[i].GUID = dsTemp.getGuid("GUID");
                    posPatternsID[i].Name = dsTemp.getStr("Name");
                    posPatternsID[i].Type = dsTemp.getInt("Type");
                    // Patterns the user may not view keep their slot with an empty GUID and Name.
                    if(!User.isView(posPatternsID[i].GUID)) {
                        posPatternsID[i].GUID = "";
                        posPatternsID[i].Name = "";
                    }
                }
            }
            finally {if(dsTemp != null) dsTemp.close();}

            // The bond array is reset to empty before its query, so a failed query leaves it empty
            // instead of holding the previous rows.
            posBondsPatternsID = new BillsPatterns[0];
            dsTemp = null;
            strQuery = " select GUID, " + Global.getFieldName() + " as Name, Type from PosBondsPatterns  where IsView = 1 ";
            strQuery+=" order by Type, Ord ";
            try {
                dsTemp = Global.con().rawQuery(strQuery);
                posBondsPatternsID = new BillsPatterns[dsTemp.getCountRow()];
                i = -1;
                for(dsTemp.moveToFirst(); !dsTemp.isAfterLast(); dsTemp.moveToNext()) {
                    i++;
                    posBondsPatternsID[i] = new BillsPatterns();
                    posBondsPatternsID[i].GUID = dsTemp.getGuid("GUID");
                    posBondsPatternsID[i].Name = dsTemp.getStr("Name");
                    posBondsPatternsID[i].Type = dsTemp.getInt("Type");
                    if(!User.isView(posBondsPatternsID[i].GUID)) {
                        posBondsPatternsID[i].GUID = "";
                        posBondsPatternsID[i].Name = "";
                    }
                }
            }
            finally {if(dsTemp != null) dsTemp.close();}

            // 25 spare slots for the fixed buttons and separators below
            final String[] valGUID = new String[posPatternsID.length + posBondsPatternsID.length + 25];
            final String[] valName = new String[posPatternsID.length + posBondsPatternsID.length + 25];
            // The 25 spare slots are more than the fixed entries can use. All branches together
            // add at most 23 separators and fixed buttons.
            final int[] resIcon = new int[valGUID.length];

            i = -1;

            for(int j = 0; j < posPatternsID.length; j++) {
                i++;
                valGUID[i] = posPatternsID[j].GUID;
                valName[i] = posPatternsID[j].Name;
                // Icons follow the pattern type. A type outside the three listed keeps icon 0 from
                // the array's default.
                if(posPatternsID[j].Type == Const.typePosQuick) resIcon[i] = R.drawable.but_quick;
                else if(posPatternsID[j].Type == Const.typePosSales) resIcon[i] = R.drawable.but_sales;
                else if(posPatternsID[j].Type == Const.typePosTouch2) resIcon[i] = R.drawable.but_touch;
            }
            i++;
            valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;
            for(int j = 0; j < posBondsPatternsID.length; j++) {
                i++;
                valGUID[i] = posBondsPatternsID[j].GUID;
                valName[i] = posBondsPatternsID[j].Name;
                resIcon[i] = R.drawable.but_bill_04;
            }
            // The restaurant tools (table state, role system and search window) appear only with
            // the restaurant setting, and never in Distribution mode.
            if(TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution && Setting.isPosRestaurant()) {
                i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

                i++;
                if(User.isView("state_table") && Setting.isPosRestaurant()) mapTableID = "state_table";
                else mapTableID = "";
                valGUID[i] = mapTableID;
                valName[i] = getLang(R.string.state_tables);
                resIcon[i] = R.drawable.but_tables;

                i++;
                // The role system entry is controlled by the same "state_table" right as the table
                // map.
                if(User.isView("state_table") && Setting.isPosRestaurant()) roleSystemID = "role_system";
                else roleSystemID = "";
                valGUID[i] = roleSystemID;
                valName[i] = getLang(R.string.role_system);
                resIcon[i] = R.drawable.role_system;

                i++;
                if(User.isView("search_window")) searchWindowID = "search_window";
                else searchWindowID = "";
                valGUID[i] = searchWindowID;
                valName[i] = getLang(R.string.search_window);
                resIcon[i] = R.drawable.but_material;
            }

            i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

            i++;
            if(User.isView("sales_report")) salesPosReportID = "sales_report";
            else salesPosReportID = "";
            valGUID[i] = salesPosReportID;
            valName[i] = getLang(R.string.sales_report);
            resIcon[i] = R.drawable.but_report_00;

            i++;
            if(User.isView("materials_report")) materialsReportID = "materials_report";
            else materialsReportID = "";
            valGUID[i] = materialsReportID;
            valName[i] = getLang(R.string.materials_report);
            resIcon[i] = R.drawable.but_report_01;

            i++;
            // The parts report entry is controlled by the "bills_report" right.
            if(User.isView("bills_report")) partsReportID = "bills_report";
            else partsReportID = "";
            valGUID[i] = partsReportID;
            valName[i] = getLang(R.string.parts_report);
            resIcon[i] = R.drawable.but_report_02;

            i++;
            if(User.isView("users_report") && !ArbDbSecurity.isDemo() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution) usersReportID = "users_report";
            else usersReportID = "";
            valGUID[i] = usersReportID;
            valName[i] = getLang(R.string.users_report);
            resIcon[i] = R.drawable.but_report_03;

            i++;
            if(User.isView("bond_report") && !ArbDbSecurity.isDemo()) bondReportID = "bond_report";
            else bondReportID = "";
            valGUID[i] = bondReportID;
            valName[i] = getLang(R.string.bonds_report);
            resIcon[i] = R.drawable.but_report_01;

            i++;
            if(User.isView("tax_pos_report") && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution) taxPosReportID = "tax_pos_report";
            else taxPosReportID = "";
            valGUID[i] = taxPosReportID;
            valName[i] = getLang(R.string.vat_report);
            resIcon[i] = R.drawable.but_report_03;

            // The graph report is added to this group only in POS mode. Other modes reach it
            // through setPartReport.
            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                i++;
                if(User.isView("report_graph")) reportGraphID = "report_graph";
                else reportGraphID = "";
                valGUID[i] = reportGraphID;
                valName[i] = getLang(R.string.graph_report);
                resIcon[i] = R.drawable.but_report_04;
            }
            i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                i++;
                if(User.isView("merger_and_send_billing")) mergerBillingID = "merger_and_send_billing";
                else mergerBillingID = "";
                valGUID[i] = mergerBillingID;
                valName[i] = getLang(R.string.merger_and_send_billing);
                resIcon[i] = R.drawable.but_merger;
            }

            if(Setting.isPartAppointments()) {
                i++;
                if(User.isView("appointments")) appointmentsID = "appointments";
                else appointmentsID = "";
                valGUID[i] = appointmentsID;
                valName[i] = getLang(R.string.appointments);
                resIcon[i] = R.drawable.but_appointments;
            }

            // In POS mode a bill margins entry with a fixed pattern id is added. It is controlled
            // by the "merger_and_send_billing" right.
            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                i++; valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

                i++;
                if(User.isView("merger_and_send_billing")) billMarginsID = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
                else billMarginsID = "";
                valGUID[i] = billMarginsID;
                valName[i] = getLang(R.string.merger_bills);
                resIcon[i] = R.drawable.but_bill_00;
            }

            // Distribution mode adds its own inventory settlement and two customer reports here,
            // because that mode builds no other menus.
            if(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                if(!ArbDbSecurity.isDemo() && User.isView("list_materials")) listMaterialsID = "list_materials";
                else listMaterialsID = "";
                i++;
                valGUID[i] = listMaterialsID;
                valName[i] = getLang(R.string.inventory_settlement);
                resIcon[i] = R.drawable.but_material;

                if(User.isView("account_statement")) accountStatementID = "account_statement";
                else accountStatementID = "";
                i++;
                valGUID[i] = accountStatementID;
                valName[i] = getLang(R.string.account_statement);
                resIcon[i] = R.drawable.but_report_00;

                if(User.isView("balances_customers")) balancesCustomersID = "balances_customers";
                else balancesCustomersID = "";
                i++;
                valGUID[i] = balancesCustomersID;
                valName[i] = getLang(R.string.balances_customers);
                resIcon[i] = R.drawable.but_report_01;
            }

            // The delete-demo entry appears only while demo data is loaded, and its id is cleared
            // otherwise.
            if(Setting.isDemoDB()) {
                i++;
                valGUID[i] = "-"; valName[i] = "-"; resIcon[i] = 0;

                i++;
                deleteDemoDbID = "delete_demo_DbID";
                valGUID[i] = deleteDemoDbID;
                valName[i] = getLang(R.string.delete_demo_example);
                resIcon[i] = R.drawable.but_demo;
            }
            else deleteDemoDbID = "";

            // i starts one past the last filled slot, and the rest of the arrays are filled with
            // "" and icon 0.
            for(i++; i < valGUID.length; i++) {
                valGUID[i] = ""; valName[i] = ""; resIcon[i] = 0;
            }

            if(checkPartMain(valGUID))
                MainApp.this.runOnUiThread(new Runnable(){public void run() {
                    layPosMain.addView(getPartMain(getLang(R.string.pos), valGUID, valName, resIcon, isVerticalMain));
                }});
        } catch (Exception e) {Global.addError("Acc485", e);}
    }

    /**
     * Reads the current user's favorite buttons from the Fav table, in Number order. Favorites the
     * user can no longer view keep their slot but get an empty id. With no rows it optionally
     * shows a hint and returns null. With rows that are all hidden it returns a part with count 0.
     * Errors are logged and give null.
     */
    private ArbDbClass.ButtonPart setPartFav(boolean isShowMesNoDate) {
        ArbDbClass.ButtonPart res = new ArbDbClass.ButtonPart();

        int i = -1;
        ArbDbCursor dsTemp = null;
        try {
            // Single quotes in the user GUID are doubled so the value stays inside the SQL string
            // literal.
            String strQuery = " select Number, ButGUID, Name from Fav where UserGUID = '" + String.valueOf(ArbDbGlobal.userGUID).replace("'", "''") + "' order by Number";
            try {
                dsTemp = Global.con().rawQuery(strQuery);
                res.guid = new String[dsTemp.getCountRow()];
                res.name = new String[res.guid.length];
                res.icon = new int[res.guid.length];
                for(dsTemp.moveToFirst(); !dsTemp.isAfterLast(); dsTemp.moveToNext()) {
                    i++;
                    res.guid[i] = dsTemp.getGuid("ButGUID");
                    res.name[i] = dsTemp.getStr("Name");
                    res.icon[i] = 0;

                    if(!User.isView(res.guid[i])) {
                        res.guid[i] = "";
                        res.name[i] = "";
                        res.icon[i] = 0;
                    }
                }
            }
            finally {if(dsTemp != null) dsTemp.close();}

            // i is still -1 only when the cursor had no rows.
            if(i == -1) {
                if(isShowMesNoDate)
                    showMes(R.string.mes_add_favorites_buttons_main_screen);
                return null;
            }

            res.count = 0;
            for(i = 0; i < res.guid.length; i++)
                if(!res.guid[i].equals("") && !res.guid[i].equals("-")) res.count++;

            return res;
        } catch (Exception e) {Global.addError("Acc970", e);}
        return null;
    }
		

	/**
	 * Builds the bills group. Visible bill patterns come first (Type other than 0, and only Type 1
	 * in Distribution mode), in Type then Ord order. After a separator come visible assemble
	 * patterns with Type 1, then transfer patterns. It refreshes billsPatternsID,
	 * assemblePatternsID and transferPatternsID for clickPart, and returns null after logging on
	 * failure.
	 */
	private ArbDbClass.ButtonPart reloadButtonBills (){
		try
		{
			ArbDbClass.ButtonPart vButtonPart = new ArbDbClass.ButtonPart();

			String sql = " select GUID, "+Global.getFieldName()+" as Name, Type from BillsPatterns  where (IsView = 1) and (Type <> 0) ";
			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
				sql = sql + " and (Type = 1) ";
			sql = sql + " order by Type, Ord "; 
			
			ArbDbCursor cur = null;
			try
			{
				cur = Global.con().rawQuery(sql);
				billsPatternsID = new BillsPatterns[cur.getCountRow()];
				cur.moveToFirst();
				int irow = -1;
				while (cur.isAfterLast() == false) {
					irow++;
					billsPatternsID[irow] = new BillsPatterns();
					billsPatternsID[irow].GUID	= cur.getGuid("GUID");
					billsPatternsID[irow].Name	= cur.getStr("Name");
					billsPatternsID[irow].Type  = cur.getInt("Type");
					
					if (User.isView(billsPatternsID[irow].GUID) == false){
						billsPatternsID[irow].GUID = "";
						billsPatternsID[irow].Name = "";
					}
					cur.moveToNext();
				}
			}
			finally
			{
				if (cur != null)
					cur.close();
			}
			
			//--------------------------------
			vButtonPart.guid   = new String[billsPatternsID.length + 20];
			vButtonPart.name   = new String[vButtonPart.guid.length];
			vButtonPart.icon   = new int[vButtonPart.guid.length];

			int kID = -1;
			// vType starts at 1, so Type 1 rows need no leading separator, and a separator is
			// added at each change of type. For example, types 1, 1, 2, 3 give slots 0 and 1 for
			// Type 1, slot 2 "-", slot 3 for Type 2, slot 4 "-" and slot 5 for Type 3. Slot 6 is
			// then the separator after the loop.
			int vType = 1;
			for (int i = 0; i < billsPatternsID.length; i++)
			{
				if (vType != billsPatternsID[i].Type)
				{
					kID++;
					vButtonPart.guid[kID] = "-";
					vButtonPart.name[kID] = "-";
					vButtonPart.icon[kID] = 0;
					vType = billsPatternsID[i].Type;
				}
				
				kID ++;
				vButtonPart.guid[kID] 	= billsPatternsID[i].GUID;
				vButtonPart.name[kID]	= billsPatternsID[i].Name;
				
				if (billsPatternsID[i].Type == 0)
					vButtonPart.icon[kID]   = R.drawable.but_bill_03;
				else if (billsPatternsID[i].Type == 1)
					vButtonPart.icon[kID]   = R.drawable.but_bill_00;
				else if (billsPatternsID[i].Type == 2)
					vButtonPart.icon[kID]   = R.drawable.but_bill_01;
				else if (billsPatternsID[i].Type == 3)
					vButtonPart.icon[kID]   = R.drawable.but_bill_02;
				else
					vButtonPart.icon[kID]   = R.drawable.but_bill_04;
			}
		
			//---------------------------------				
			kID ++;
			// Only guid and name are set for this separator. Its icon stays 0 from the array's
			// default.
			vButtonPart.guid[kID] = "-";
			vButtonPart.name[kID] = "-";

			//----------------------------------			
			sql = " select GUID, "+Global.getFieldName()+" as Name from AssemblePatterns "+
			" where (IsView = 1) and (Type = 1) ";

			sql = sql + " order by Ord "; 

			cur = null;
			try
			{
				cur = Global.con().rawQuery(sql);
				assemblePatternsID = new BillsPatterns[cur.getCountRow()];
				cur.moveToFirst();
				int irow = -1;
				while (cur.isAfterLast() == false) {
					irow++;
					assemblePatternsID[irow] = new BillsPatterns();
					assemblePatternsID[irow].GUID 	= cur.getGuid("GUID");
					assemblePatternsID[irow].Name	= cur.getStr("Name");
					
					if (User.isView(assemblePatternsID[irow].GUID) == false){
						assemblePatternsID[irow].GUID = "";
						assemblePatternsID[irow].Name = "";
					}
					cur.moveToNext();
				}
			}
			finally
			{
				if (cur != null)
					cur.close();
			}
			
			for (int i = 0; i < assemblePatternsID.length; i++){
				kID ++;
				vButtonPart.guid[kID] 	= assemblePatternsID[i].GUID;
				vButtonPart.name[kID]	= assemblePatternsID[i].Name;
				vButtonPart.icon[kID]   = R.drawable.but_bill_03;
			}
			
			//----------------------------------			
			sql = " select GUID, "+Global.getFieldName()+" as Name from TransferPatterns "+
			" where (IsView = 1) ";
			
			// Only transfers whose outgoing bill pattern has IsAutoEntry = 0 are listed.
			sql += " and PatternsOutGUID in (select BillsPatterns.GUID from BillsPatterns where BillsPatterns.IsAutoEntry = 0) ";
			
		    sql = sql + " order by Ord "; 

			cur = null;
			try
			{
				cur = Global.con().rawQuery(sql);
				transferPatternsID = new BillsPatterns[cur.getCountRow()];
				cur.moveToFirst();
				int irow = -1;
				while (cur.isAfterLast() == false) {
					irow++;
					transferPatternsID[irow] = new BillsPatterns();
					transferPatternsID[irow].GUID 	= cur.getGuid("GUID");
					transferPatternsID[irow].Name	= cur.getStr("Name");

					if (User.isView(transferPatternsID[irow].GUID) == false){
						transferPatternsID[irow].GUID = "";
						transferPatternsID[irow].Name = "";
					}

					cur.moveToNext();
				}
			}
			finally
			{
				if (cur != null)
					cur.close();
			}

			for (int i = 0; i < transferPatternsID.length; i++){
				kID ++;
				vButtonPart.guid[kID] 	= transferPatternsID[i].GUID;
				vButtonPart.name[kID]	= transferPatternsID[i].Name;
				vButtonPart.icon[kID]   = R.drawable.but_bill_04;
			}
			
			//----------------------------------
			for (int i = kID + 1; i < vButtonPart.guid.length; i++)
			{
				vButtonPart.guid[i] = "";
				vButtonPart.name[i] = "";
 				vButtonPart.icon[i] = 0; 
			}
			
			//--------------------------------
			vButtonPart.count  = 0;
			// Only real buttons are counted. Separators and empty slots are left out.
			for (int i = 0; i < vButtonPart.guid.length; i++)
			{
				if (vButtonPart.guid[i].equals("") == false && vButtonPart.guid[i].equals("-") == false)
					vButtonPart.count++;
			}
	
			return vButtonPart;
		}
		catch (Exception ex)
		{			
			Global.addError("Acc502", ex);
			return null;
		}
	}

	/**
	 * Builds the bonds group. Slot 0 is the entry bonds screen and slot 1 the opening entry bond,
	 * followed by a separator and the visible bond patterns grouped by type. It refreshes
	 * bondsPatternsID and the two entry ids for clickPart, and returns null after logging on
	 * failure.
	 */
	private ArbDbClass.ButtonPart reloadButtonBonds (){
		try
		{
			ArbDbClass.ButtonPart vButtonPart = new ArbDbClass.ButtonPart();

			String sql = " select GUID, "+Global.getFieldName()+" as Name, Type from BondsPatterns "+
			             " where IsView = 1 ";
			// Without the HR part, bond patterns of Type 3 and 5 are left out.
			if (Setting.isPartHR() == false)
				sql += " and Type <> 3 and Type <> 5"; 

			sql = sql + " order by IsEntryEachItem DESC, Type, IsFieldDebit, IsFieldCredit, Ord ";

			ArbDbCursor curPattern = null;
			try
			{
				curPattern = Global.con().rawQuery(sql);
				bondsPatternsID = new BillsPatterns[curPattern.getCountRow()];
				curPattern.moveToFirst();
				int irow = -1;
				while (curPattern.isAfterLast() == false) {
					irow++;
					bondsPatternsID[irow] = new BillsPatterns();
					bondsPatternsID[irow].GUID	= curPattern.getGuid("GUID");
					bondsPatternsID[irow].Name	= curPattern.getStr("Name");
					bondsPatternsID[irow].Type  = curPattern.getInt("Type");

					if (User.isView(bondsPatternsID[irow].GUID) == false){
						bondsPatternsID[irow].GUID = "";
						bondsPatternsID[irow].Name = "";
					}
					curPattern.moveToNext();
				}
			}
			finally
			{
				if (curPattern != null)
					curPattern.close();
			}
			
			//--------------------------------
			vButtonPart.guid   = new String[bondsPatternsID.length + 15];
			vButtonPart.name   = new String[vButtonPart.guid.length];
			vButtonPart.icon   = new int[vButtonPart.guid.length];
			
			int kID = 0;

			//---------------------------------
			if (User.isView("entry_bonds"))
				entryBondsID = "entry_bonds";
			else
				entryBondsID = "";

			vButtonPart.guid[kID] = entryBondsID;
			vButtonPart.name[kID] = getLang(R.string.entry_bonds);
			vButtonPart.icon[kID] = R.drawable.but_bill_04;

			//---------------------------------
		    if (User.isView("entry_open_bond") && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified))
				entryOpenBondID = "entry_open_bond";
	        else
				entryOpenBondID = "";

			// The opening entry bond is offered only when at least one EntryBonds row has
			// IsEntryStart = 1, in addition to the right and the mode checks.
			if (!entryOpenBondID.equals(""))
				if (Global.con().getCount("EntryBonds", "(IsEntryStart = 1)") == 0)
					entryOpenBondID = "";

			kID++;				
			vButtonPart.guid[kID] = entryOpenBondID;
			vButtonPart.name[kID] = getLang(R.string.open_entry_bond);
			vButtonPart.icon[kID] = R.drawable.but_bill_04;

		    //---------------------------------
			kID ++;
			vButtonPart.guid[kID] = "";
			vButtonPart.name[kID] = "-";
		    vButtonPart.icon[kID] = 0;

			// This slot becomes a real separator only when the user can see at least one of the
			// two entry screens. Otherwise its guid stays "", so it is neither counted nor treated
			// as "-".
			if (User.isView("entry_bonds") || User.isView("entry_open_bond"))
				vButtonPart.guid[kID] = "-";

			// As in the bills group, vType starts at 1, so a separator is added only when the type
			// differs from the one before. That includes the first row when it is not Type 1.
			int vType = 1;
			for (int i = 0; i < bondsPatternsID.length; i++)
			{
				if (vType != bondsPatternsID[i].Type)
				{
					kID++;
					vButtonPart.guid[kID] = "-";
					vButtonPart.name[kID] = "-";
					vButtonPart.icon[kID] = 0;
					vType = bondsPatternsID[i].Type;
				}
				
				kID ++;
				vButtonPart.guid[kID] 	= bondsPatternsID[i].GUID;
				vButtonPart.name[kID]	= bondsPatternsID[i].Name;
				
				// Icons come from the Const bond types, and any other type gets icon 04.
				if (bondsPatternsID[i].Type == Const.typeBondSmart)
					vButtonPart.icon[kID]   = R.drawable.but_bill_03;
				else if (bondsPatternsID[i].Type == Const.typeBondGeneral)
					vButtonPart.icon[kID]   = R.drawable.but_bill_02;
				else if (bondsPatternsID[i].Type == Const.typeBondMovement)
					vButtonPart.icon[kID]   = R.drawable.but_bill_01;
				else if (bondsPatternsID[i].Type == Const.typeBondEmployee)
					vButtonPart.icon[kID]   = R.drawable.but_bill_00;
				else
					vButtonPart.icon[kID]   = R.drawable.but_bill_04;					
			}

			//---------------------------------	
			for (int i = kID + 1; i < vButtonPart.guid.length; i++)
			{
				vButtonPart.guid[i] = "";
				vButtonPart.name[i] = "";
 				vButtonPart.icon[i] = 0; 
			}
			
			//--------------------------------
			vButtonPart.count  = 0;
			for (int i = 0; i < vButtonPart.guid.length; i++)
			{
				if (vButtonPart.guid[i].equals("") == false && vButtonPart.guid[i].equals("-") == false)
					vButtonPart.count++;
			}
	
			return vButtonPart;
		}
		catch (Exception ex)
		{			
			Global.addError("Acc521", ex);
			return null;
		}
	}
	
	//-----------------------------------------------------------------------------
	// Begin Main Waiter ----------------------------------------------------------	
    private void startPartWaiter(){
	   // Waiter mode shows two entries. Both ids are fresh random GUIDs, so they match only the
	   // buttons built by this call.
	   try{
		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
		   runOnUiThread(new Runnable() {
               @Override
               public void run() {    			
			       linearLayout.removeAllViews();
               }
           });
		   
		   // clickPart opens PosWaiter for this id, with Global.posPatternsUserGUID as the
		   // pattern.
		   waiterPosID = Global.newGuid();
		   

		   mapTableID = Global.newGuid();
		   
		   final String[] waiterGUID = new String[]{waiterPosID,mapTableID};
		   final String[] waiterName = new String[]{getLang(R.string.pos),getLang(R.string.state_tables)};
		   final int[] waiterIcon = new int[]{R.drawable.but_quick, R.drawable.but_tables};

		   if (checkPartMain(waiterGUID))
		        runOnUiThread(new Runnable() {
                       @Override
                       public void run() {   			   			
        			   linearLayout.addView(getPartMain(getLang(R.string.waiter), waiterGUID, waiterName, waiterIcon, isVerticalMain));        			   
        		   }
        	    });        
        }
    	      
        catch (Exception ex)
        {
            Global.addError("Acc158", ex);
        }
    }

	//-----------------------------------------------------------------------------
	// Begin Main Delivery --------------------------------------------------------	
	private void startPartDelivery(){
		// Delivery mode shows a delivery order entry and a POS entry. The POS entry gets an empty
		// id when Global.isViewPosHost is false.
		try{
			final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);

			waiterPosID = Global.newGuid();
			deliveryPosID = Global.newGuid();

			if (!Global.isViewPosHost)
				waiterPosID = "";

			final String[] waiterGUID = new String[]{deliveryPosID,waiterPosID};
			final String[] waiterName = new String[]{getLang(R.string.order_delivery),getLang(R.string.pos)};
			final int[] waiterIcon = new int[]{R.drawable.but_sales, R.drawable.but_bill_01};

			// Clearing and adding share one runnable, which runs only when checkPartMain accepts
			// the ids. If it rejects them, the previous menus stay on screen.
			if (checkPartMain(waiterGUID))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						linearLayout.removeAllViews();
						linearLayout.addView(getPartMain(getLang(R.string.delivery), waiterGUID, waiterName, waiterIcon, isVerticalMain));
					}
				});
		}

		catch (Exception ex)
		{
			Global.addError("Acc158", ex);
		}
	}

	//-----------------------------------------------------------------------------
	// Begin Main Catalogue--------------------------------------------------------	
    private void startPartCatalogue(){
	   // Catalogue mode shows the menu, the table map and the search window, all with fresh random
	   // ids. The table map id is emptied without the restaurant setting.
	   try{
		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
		   runOnUiThread(new Runnable() {
               @Override
               public void run() {    			
			       linearLayout.removeAllViews();
               }
           });
		   
		   
		   catalogueID = Global.newGuid();
		   mapTableID = Global.newGuid();
		   searchWindowID = Global.newGuid();
	       		   
		   if (Setting.isPosRestaurant() == false)
			   mapTableID = "";
		   
		   final String[] menuGUID = new String[]{catalogueID,mapTableID,searchWindowID};
		   final String[] menuName = new String[]{getLang(R.string.pos),getLang(R.string.state_tables),getLang(R.string.search_window)};
		   final int[] waiterIcon = new int[]{R.drawable.but_sales, R.drawable.but_tables, R.drawable.but_material};

		   if (checkPartMain(menuGUID))
		        runOnUiThread(new Runnable() {
                       @Override
                       public void run() {    
				           linearLayout.addView(getPartMain(getLang(R.string.acc_menu), menuGUID, menuName, waiterIcon, isVerticalMain));
        		   }
        	   });        
       }           
        catch (Exception ex)
        {
            Global.addError("Acc261", ex);
        }
    }    

    //-----------------------------------------------------------------------------
	// Begin Main Display Screen--------------------------------------------------	
    private void startPartDisplay(){
	   // Display mode uses buttons without icons. checkRunActivityStart later clicks one of these
	   // ids automatically.
	   try{
		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
		   runOnUiThread(new Runnable() {
               @Override
               public void run() {    			
			       linearLayout.removeAllViews();
               }
           });
		      
		   displayScreenID = Global.newGuid();
		   roleSystemStateID = Global.newGuid();
		   // The role system id is the fixed "role_system" here rather than a random one. The
		   // search window slot holds "" and its field is cleared too.
		   roleSystemID = "role_system";
		   searchWindowID = "";
		   		   
		   final String[] menuGUID = new String[]{displayScreenID,roleSystemStateID,roleSystemID,""};
		   final String[] menuName = new String[]{getLang(R.string.display_screen),getLang(R.string.role_system_state),getLang(R.string.role_system),getLang(R.string.search_window)};
		   
		   if (checkPartMain(menuGUID))
		        runOnUiThread(new Runnable() {
                       @Override
                       public void run() {    			
        			   linearLayout.addView(getPartMainButton(getLang(R.string.acc_menu), menuGUID, menuName, isVerticalMain));        			   
        		}
        	    });        
        }    	      
        catch (Exception ex)
        {
            Global.addError("Acc114", ex);
        }
    }
    
    //-----------------------------------------------------------------------------
	// Begin Main Reports ---------------------------------------------------------	
    private void startPartAdmin(){
		// Admin mode builds a menu of random ids, where each report appears only when the user may
		// view it. A full report group from setPartReport is then added below it.
		try{
  		   final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_parts);
  		   runOnUiThread(new Runnable() {
                 @Override
                 public void run() {    			
  			       linearLayout.removeAllViews();
                 }
             });
  		   
  		   adminAppID = Global.newGuid();

		   if (User.isView("state_table") && Setting.isPosRestaurant())
			   mapTableID = Global.newGuid();
			else
				mapTableID = "";
			
			if (User.isView("materials_report"))
				materialsReportID = Global.newGuid();
			else
				materialsReportID = "";
			
			
			if (User.isView("sales_report"))
				salesPosReportID = Global.newGuid();
			else
				salesPosReportID = "";
			
			if (User.isView("bills_report"))
				partsReportID = Global.newGuid();
			else
				partsReportID = "";

			if (User.isView("users_report") && !ArbDbSecurity.isDemo())
				usersReportID = Global.newGuid();
			else
				usersReportID = "";

			if (User.isView("bond_report") && !ArbDbSecurity.isDemo())
				bondReportID = Global.newGuid();
			else
				bondReportID = "";

			searchWindowID = Global.newGuid();
			
			final String[] adminGUID = new String[]{adminAppID,"-",mapTableID,"-",salesPosReportID,materialsReportID,partsReportID,usersReportID,bondReportID,searchWindowID};
			final String[] adminName = new String[]{getLang(R.string.balance),"-",getLang(R.string.state_tables),"-",getLang(R.string.sales_report),getLang(R.string.materials_report), getLang(R.string.parts_report),getLang(R.string.users_report), getLang(R.string.bonds_report), getLang(R.string.search_window)};			
		    final int[] adminIcon = new int[]{R.drawable.but_report_00, 0 , R.drawable.but_tables, 0, R.drawable.but_report_01, R.drawable.but_report_02, R.drawable.but_report_03, R.drawable.but_report_04, R.drawable.but_report_02, R.drawable.but_material};
		   
			// The reports group from setPartReport is added after this menu, whether or not this
			// menu was accepted.
			if (checkPartMain(adminGUID)){
			    runOnUiThread(new Runnable() {
                       @Override
                       public void run() {    				       
				       linearLayout.addView(getPartMain(getLang(R.string.acc_menu), adminGUID, adminName, adminIcon, isVerticalMain));
        		   }
        	   });        	   
        	}
		    
            //------------------------------------
			final ArbDbClass.ButtonPart typePart = setPartReport();
			if (typePart != null)
			{
			 	if (checkPartMain(typePart.guid))
			 		runOnUiThread(new Runnable() {
					@Override
	                public void run() {    	
			 			linearLayout.addView(getPartMain(getLang(R.string.reports), typePart.guid, typePart.name, typePart.icon, isVerticalMain));
			 		}
			 	});				           
        	}		
        }               
        catch (Exception ex)
        {
            Global.addError("Acc113", ex);
        }
    }


    /**
     * Customer mode shows a single entry, with a random id, that opens the customer screen.
     */
    private void startPartCustomer() {
        try {
            final LinearLayout linearLayout = findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            customerScreenID = Global.newGuid();
            final String[] menuGUID = {customerScreenID};
            final String[] menuName = {getLang(R.string.customer_screen)};
            final int[] waiterIcon = {R.drawable.but_quick};
            if (checkPartMain(menuGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        linearLayout.addView(getPartMain(getLang(R.string.acc_menu),
                                menuGUID, menuName, waiterIcon, isVerticalMain));
                    }
                });
        } catch (Exception e) {
            Global.addError("Acc145", e);
        }
    }

    /**
     * Part mode shows one icon-less orders button with a random id.
     */
    private void startPartPart() {
        try {
            final LinearLayout linearLayout = findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            ordersPOSID = Global.newGuid();
            final String[] waiterGUID = {ordersPOSID};
            final String[] waiterName = {getLang(R.string.orders)};

            if (checkPartMain(waiterGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        linearLayout.addView(getPartMainButton(getLang(R.string.acc_menu),
                                waiterGUID, waiterName, isVerticalMain));
                    }
                });
        } catch (Exception e) {
            Global.addError("Acc156", e);
        }
    }

    /**
     * Pocket mode uses four fixed pattern ids for revenue, expenses, journal voucher and fund
     * movement. clickPart passes each one on as PatternsGUID. The balance and users entries get
     * random ids, which replaces any card users id set earlier.
     */
    private void startPartPocket() {
        try {
            final LinearLayout linearLayout = findViewById(R.id.layout_parts);
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            revenueID = "8DD7CE8C-6275-6CD1-B2DD-89FD4D713CF2";
            expensesID = "8DD7CE8C-6276-6CD1-B2DD-89FD4D713CF2";
            journalVoucherID = "8DD7CE8C-6273-6CD1-B2DD-89FD4D713CF2";
            movementFundID = "8DD7CE8C-6274-6CD1-B2DD-89FD4D713CF2";
            balanceID = Global.newGuid();
            cardUsersID = Global.newGuid();
            final String[] smartGUID = {revenueID, expensesID, journalVoucherID, "-", movementFundID, "-", balanceID, "-", cardUsersID};
            final String[] smartName = {getLang(R.string.revenue), getLang(R.string.expenses),
                    getLang(R.string.journal_voucher), "-", getLang(R.string.movement_fund), "-", getLang(R.string.balance), "-", getLang(R.string.card_users)};
            final int[] smartICO = {R.drawable.but_report_00, R.drawable.but_report_01, R.drawable.but_report_02, 0, R.drawable.but_movement_fund, 0, R.drawable.but_balance, 0, R.drawable.but_users};

            if (checkPartMain(smartGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        linearLayout.addView(getPartMain(getLang(R.string.smart_input),
                                smartGUID, smartName, smartICO, isVerticalMain));
                    }
                });
        } catch (Exception e) {
            Global.addError("Acc120", e);
        }
    }

    /**
     * On demo installs this shows the not-supported message and returns true. Callers then return
     * before opening the screen.
     */
    public boolean isDemoActivity() {
        if (ArbDbSecurity.isDemo()) {
            Global.showMes(R.string.meg_service_not_supported_limited);
            return true;
        }
        return false;
    }

    /**
     * Opens the screen for a clicked menu button. It first shows the customer screen if needed and
     * creates the default folders. POS patterns are matched by both GUID and Name, and the method
     * returns on the first match. The remaining checks are not chained with else, so each field or
     * pattern equal to the clicked guid opens its own activity.
     */
    @Override
    public void clickPart(ArbDbClass.TButton button) {
        super.clickPart(button);
        try {
            showCutomerScreen();
            ArbDbSdcard.createPathDef();

            if (posPatternsID != null) {
                for (int i = 0; i < posPatternsID.length; i++) {
                    if (button.guid.equals(posPatternsID[i].GUID) &&
                            button.name.equals(posPatternsID[i].Name)) {
                        if (posPatternsID[i].Type == Const.typePosQuick)
                            showActivityReconnect(PosTouchBase.class, getParameterGUID("PatternsGUID", posPatternsID[i].GUID));
                        else if (posPatternsID[i].Type == Const.typePosSales)
                            showActivityReconnect(PosSales.class, getParameterGUID("PatternsGUID", posPatternsID[i].GUID));
                        else if (posPatternsID[i].Type == Const.typePosTouch2)
                            showActivityReconnect(PosTouchBase.class, getParameterGUID("PatternsGUID", posPatternsID[i].GUID));
                        return;
                    }
                }
            }

            // Waiter, delivery and catalogue screens all receive the user's POS pattern from
            // Global.posPatternsUserGUID, not a pattern picked from a table.
            if (button.guid.equals(waiterPosID))
                showActivityReconnect(PosWaiter.class, getParameterGUID("PatternsGUID", Global.posPatternsUserGUID));
            if (button.guid.equals(deliveryPosID))
                showActivityReconnect(MapDelivery.class, getParameterGUID("PatternsGUID", Global.posPatternsUserGUID));

            if (button.guid.equals(catalogueID))
                showActivityReconnect(PosMenu.class, getParameterGUID("PatternsGUID", Global.posPatternsUserGUID));

            if (button.guid.equals(searchWindowID))
                showActivityReconnect(PosMaterials.class);

            if (button.guid.equals(displayScreenID))
                showActivityReconnect(PosDisplay.class);

            if (button.guid.equals(roleSystemStateID))
                showActivityReconnect(RoleSystemState.class);

            if (button.guid.equals(roleSystemID))
                showActivityReconnect(RoleSystem.class);

            if (button.guid.equals(customerScreenID))
                showActivityReconnect(PosCustomer.class);

            if (button.guid.equals(adminAppID))
                showActivityReconnect(PosAdmin.class);

            if (button.guid.equals(ordersPOSID))
                showActivityReconnect(PosOrder.class);

            if (button.guid.equals(cardCustomersID))
                showActivityReconnect(CardCustomers.class);

            if (button.guid.equals(cardWaitersID))
                showActivityReconnect(CardWaiters.class);

            if (button.guid.equals(cardTablesID))
                showActivityReconnect(CardTables.class);

            if (button.guid.equals(cardShowroomsID))
                showActivityReconnect(CardShowrooms.class);

            if (button.guid.equals(cardPartsID))
                showActivityReconnect(CardParts.class);

            if (button.guid.equals(cardGroupsID))
                showActivityReconnect(CardGroups.class);

            if (button.guid.equals(cardBranchsID))
                showActivityReconnect(CardBranchs.class);

            if (button.guid.equals(cardCurrencyID))
                showActivityReconnect(CardCurrency.class);

            if (button.guid.equals(cardCostCenterID))
                showActivityReconnect(CardCost.class);

            if (button.guid.equals(exchangeCurrenciesID))
                showActivityReconnect(ExchangeCurrencies.class);

            if (button.guid.equals(cardMaterialsID))
                showActivityReconnect(CardMaterials.class);

            if (button.guid.equals(cardStoresID))
                showActivityReconnect(CardStores.class);

            if (button.guid.equals(cardTaxesID))
                showActivityReconnect(CardTaxes.class);

            if (button.guid.equals(cardPricesID))
                showActivityReconnect(CardPrices.class);

            if (button.guid.equals(cardNotesID))
                showActivityReconnect(CardNotes.class);

            if (button.guid.equals(cardNotesCancelID))
                showActivityReconnect(CardNotesCanecl.class);

            if (button.guid.equals(cardPrintersID))
                showActivityReconnect(CardPrinters.class);
            if (button.guid.equals(barcodePrinterID))
                showActivityReconnect(BarcodePrinter.class);

            if (button.guid.equals(smartMaterialsID))
                showActivityReconnect(SmartMaterials.class);

            if (button.guid.equals(cardUsersID))
                showActivityReconnect(CardUsers.class);

            if (button.guid.equals(cardPatientsID))
                showActivityReconnect(CardPatients.class);

            if (button.guid.equals(cardTypeAppointmentsID))
                showActivityReconnect(CardTypeAppointments.class);
            if (button.guid.equals(cardAppointmentsID))
                showActivityReconnect(CardAppointments.class);
            if (button.guid.equals(cardEmployeesID))
                showActivityReconnect(CardEmployees.class);
            if (button.guid.equals(appointmentsID))
                showActivityReconnect(Appointments.class);
            if (button.guid.equals(reviewsID))
                showActivityReconnect(CardReviews.class);
            if (button.guid.equals(reviewsReportID))
                showActivityReconnect(ReviewsReport.class);

            if (button.guid.equals(cardSalarySystemID))
                showActivityReconnect(CardSalarySystem.class);
            if (button.guid.equals(cardHrPartsID))
                showActivityReconnect(CardHrParts.class);
            if (button.guid.equals(cardJobsID))
                showActivityReconnect(CardJobs.class);
            if (button.guid.equals(cardWorkShiftID))
                showActivityReconnect(CardShifts.class);
            if (button.guid.equals(cardPermanencesID))
                showActivityReconnect(CardPermanences.class);
            if (button.guid.equals(employeePermanenceID))
                showActivityReconnect(EmployeePermanence.class);
            if (button.guid.equals(permanenceReportID))
                showActivityReconnect(PermanenceReport.class);

            if (button.guid.equals(mapTableID))
                showActivityReconnect(MapTable.class);

            if (button.guid.equals(salesPosReportID))
                showActivityReconnect(SalesPosReport.class);

            if (button.guid.equals(taxPosReportID))
                showActivityReconnect(TaxPosReport.class);

            if (button.guid.equals(partsReportID))
                showActivityReconnect(PartsReport.class);

            if (button.guid.equals(usersReportID))
                showActivityReconnect(UsersReport.class);

            if (button.guid.equals(bondReportID))
                showActivityReconnect(BondPosReport.class);

            if (button.guid.equals(cardOffersMaterialsID))
                showActivityReconnect(OffersMaterials.class);

            if (button.guid.equals(materialsReportID))
                showActivityReconnect(MaterialsPosReport.class);

            if (button.guid.equals(mergerBillingID))
                showActivityReconnect(MigrateBilling.class);

            if (button.guid.equals(deleteDemoDbID))
                new ArbDbDeleteDemoDB(this);

            if (button.guid.equals(revenueID))
                showActivityReconnect(BondsSmart.class, getParameterGUID("PatternsGUID", revenueID));
            if (button.guid.equals(expensesID))
                showActivityReconnect(BondsSmart.class, getParameterGUID("PatternsGUID", expensesID));
            if (button.guid.equals(journalVoucherID))
                showActivityReconnect(Bonds.class, getParameterGUID("PatternsGUID", journalVoucherID));
            if (button.guid.equals(movementFundID))
                showActivityReconnect(MovementFund.class, getParameterGUID("PatternsGUID", movementFundID));

            if (button.guid.equals(chartAccountsID))
                showActivityReconnect(ChartAccounts.class);

            // The activation screens are checked again against the mode, the activation flag and
            // demo state, on top of the id match.
            if (button.guid.equals(activationOptionsID))
                if (activationOptionsID.equals("activation_options"))
                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo())
                        showActivityReconnect(ActivationActivity.class);

            if (button.guid.equals(activationReportID))
                if (activationReportID.equals("activation_report"))
                    if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 && TypeApp.isActivationOptions && !ArbDbSecurity.isDemo())
                        showActivityReconnect(SalesActiveReport.class);

            if (button.guid.equals(chartMaterialsID))
                showActivityReconnect(ChartMaterials.class);

            if (button.guid.equals(listMaterialsID))
                showActivityReconnect(ListMaterials.class);

            if (button.guid.equals(cardAccountsID))
                showActivityReconnect(CardAccounts.class);

            if (button.guid.equals(entryBondsID))
                showActivityReconnect(EntryBonds.class, getParameterInt("type", 0));
            if (button.guid.equals(entryOpenBondID))
                showActivityReconnect(EntryBonds.class, getParameterInt("type", 1));

            // The ledger report opens with type 1 for the pocket balance button and with type 0
            // for the ledger report button.
            if (button.guid.equals(reportLedgerID) || button.guid.equals(balanceID))
                if (button.guid.equals(balanceID))
                    showActivityReconnect(LedgerReport.class, getParameterInt("type", 1));
                else
                    showActivityReconnect(LedgerReport.class, getParameterInt("type", 0));

            if (button.guid.equals(taxBondReportID))
                showActivityReconnect(TaxBondReport.class, getParameterInt("type", 0));

            // In demo the graph report shows the message and returns, so none of the checks after
            // this one run.
            if (button.guid.equals(reportGraphID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(GraphReport.class);

            if (transferPatternsID != null) {
                for (int i = 0; i < transferPatternsID.length; i++) {
                    if (button.guid.equals(transferPatternsID[i].GUID)) {
                        if (isDemoActivity()) return;
                        else
                            showActivityReconnect(TransferOperation.class,
                                    getParameterGUID("PatternsGUID", transferPatternsID[i].GUID));
                    }
                }
            }

            if (assemblePatternsID != null) {
                for (int i = 0; i < assemblePatternsID.length; i++) {
                    if (button.guid.equals(assemblePatternsID[i].GUID)) {
                        if (isDemoActivity()) return;
                        else
                            showActivityReconnect(AssembleOperation.class,
                                    getParameterGUID("PatternsGUID", assemblePatternsID[i].GUID));
                    }
                }
            }

            // Every bill pattern whose GUID matches opens a Bills screen with that pattern.
            if (billsPatternsID != null) {
                for (int i = 0; i < billsPatternsID.length; i++) {
                    if (button.guid.equals(billsPatternsID[i].GUID))
                        showActivityReconnect(Bills.class, getParameterGUID("PatternsGUID", billsPatternsID[i].GUID));
                }
            }

            if (button.guid.equals(billMarginsID))
                showActivityReconnect(Bills.class, getParameterGUID("PatternsGUID", billMarginsID));

            if (bondsPatternsID != null) {
                for (int i = 0; i < bondsPatternsID.length; i++) {
                    if (button.guid.equals(bondsPatternsID[i].GUID)) {
                        // Smart bond patterns open BondsSmart. General and employee bond patterns
                        // open Bonds. Fund movement patterns of both kinds open MovementFund.
                        if (bondsPatternsID[i].Type == Const.typeBondSmart)
                            showActivityReconnect(BondsSmart.class,
                                    getParameterGUID("PatternsGUID", bondsPatternsID[i].GUID));
                        else if (bondsPatternsID[i].Type == Const.typeBondGeneral || bondsPatternsID[i].Type == Const.typeBondEmployee)
                            showActivityReconnect(Bonds.class,
                                    getParameterGUID("PatternsGUID", bondsPatternsID[i].GUID));
                        else if (bondsPatternsID[i].Type == Const.typeBondMovement || bondsPatternsID[i].Type == Const.typeMovementEmployee)
                            showActivityReconnect(MovementFund.class,
                                    getParameterGUID("PatternsGUID", bondsPatternsID[i].GUID));
                    }
                }
            }

            if (bondsHrPatternsID != null) {
                for (int i = 0; i < bondsHrPatternsID.length; i++) {
                    if (button.guid.equals(bondsHrPatternsID[i].GUID)) {
                        if (bondsHrPatternsID[i].Type == Const.typeBondEmployee)
                            showActivityReconnect(Bonds.class,
                                    getParameterGUID("PatternsGUID", bondsHrPatternsID[i].GUID));
                        else if (bondsHrPatternsID[i].Type == Const.typeMovementEmployee)
                            showActivityReconnect(MovementFund.class,
                                    getParameterGUID("PatternsGUID", bondsHrPatternsID[i].GUID));
                    }
                }
            }

            if (posBondsPatternsID != null) {
                for (int i = 0; i < posBondsPatternsID.length; i++) {
                    if (button.guid.equals(posBondsPatternsID[i].GUID))
                        showActivityReconnect(BondsPos.class,
                                getParameterGUID("PatternsGUID", posBondsPatternsID[i].GUID));
                }
            }

            if (button.guid.equals(accountStatementID))
                showActivityReconnect(CustomerAccountStatementReport.class);
            if (button.guid.equals(balancesCustomersID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(BalancesCustomersReport.class);
            if (button.guid.equals(dailyMovementReportID))
                showActivityReconnect(DailyMovementReport.class);
            if (button.guid.equals(articleMovementReportID))
                showActivityReconnect(ArticleMovementReport.class);
            if (button.guid.equals(materialsInventoryReportID))
                showActivityReconnect(MaterialsInventoryReport.class);
            if (button.guid.equals(materialsProfitsReportID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(MaterialsProfitsReport.class);
            if (button.guid.equals(billsProfitsReportID))
                if (isDemoActivity()) return;
                else
                    showActivityReconnect(BillsProfitsReport.class);
            // The same SalesBillReport opens with type 0 for the bills report and type 1 for
            // deleted bills.
            if (button.guid.equals(salesBillReportID))
                showActivityReconnect(SalesBillReport.class, getParameterInt("type", 0));

            if (button.guid.equals(recycleBinBillID))
                showActivityReconnect(SalesBillReport.class, getParameterInt("type", 1));

            if (button.guid.equals(recycleBinBondID))
                showActivityReconnect(DeletedBondReport.class);

            if (button.guid.equals(taxBillReportID))
                showActivityReconnect(TaxBillReport.class);
            if (button.guid.equals(trialBalanceID))
                showActivityReconnect(TrialBalanceReport.class);
            if (button.guid.equals(finalAccountsID))
                showActivityReconnect(FinalAccountsReport.class);
            if (button.guid.equals(recordUsageStatusID))
                showActivityReconnect(RecordUsageStatusReport.class);
            // "setting" and "sync" are fixed button ids, matched literally rather than through
            // fields.
            if (button.guid.equals("setting"))
                showSetting();
            if (button.guid.equals("sync") )
                syncInActivity(this);
        } catch (Exception e) {
            Global.addError("Acc245", e);
        }
    }


	@Override
	public void syncInActivity(final ArbDbStyleActivity activity) {
		// The base implementation runs first, even when the method then returns early because the
		// connection is offline.
		super.syncInActivity(activity);
		
		// While offline the user is sent to the main menu to sync; otherwise the sync runs through
		// the shared activity: the fast startup sync while sync at startup is on, else a full sync.
		if (Global.isConOffline1) {
			Global.showMes(R.string.mes_please_sync_from_main_menu);
			return;
		}
		
		Global.act.showSyncOffline(activity, Setting.isSyncStartup2);
	}

	/**
	 * Stores the chosen style and applies it to this screen at once.
	 */
	@Override
	public void setStyle(int id) {
		try {
			Setting.setStyle(id);
			reloadStyle();
		} catch (Exception e) {
			Global.addError("Acc246", e);
		}
	}

	@Override
	public void showMenu(View view) {
		// Phone-state permission is requested before the menu is shown.
		try {
			permissionREAD_PHONE_STATE();
			final AppMenu menu = new AppMenu();
			menu.execute(this, view);
		} catch (Exception e) {
			Global.addError("Acc246", e);
		}
	}
	
	/**
	 * In Waiter1, Delivery and Catalogue modes, settings open only when this host's Hosts row
	 * allows it. That value is read through the sync connection. Every other mode opens
	 * SettingMain directly.
	 */
	@Override
	public void showSetting() {
		super.showSetting();
		if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 ||
				TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue) {
			boolean permision = Global.conSync().getValueBool("Hosts", "IsSetting", "GUID = '" + Global.hostGUID + "'", true);
			if (permision) {
				showActivityReconnect(SettingMain.class);
			} else
				Global.showMes(R.string.mes_you_permission_access);
		} else 
			showActivityReconnect(SettingMain.class);
	}

	public void showSettingPOS() {
		showActivityReconnect(SettingPOS.class);
	}

	/**
	 * Opens RecyclingDatabase, passing the flag on as isRebuild.
	 */
	public void showRecycleBalancesID(boolean recycleBalancesID) {
		showActivityReconnect(RecyclingDatabase.class, getParameterBool("isRebuild", recycleBalancesID));
	}

	/**
	 * Shows a wait dialog on the given activity, or on this one when it is null, and runs the
	 * repair on a new thread after a one-second pause. The dialog is cancelled in finally, so it
	 * closes even when the repair throws.
	 */
	public void showRepairDatabase(final ArbDbStyleActivity activity) {
	    final ProgressDialog dialogWait = ProgressDialog.show((activity == null ? this : activity), "", getLang(R.string.loading_please_wait), true);
		new Thread() { public void run() { 
            try { 
        		sleep(1000);
				new ArbDbRepairDatabase().execute(false);
                
            } catch (Exception e) {
    			Global.addError("Acc624", e);
			} finally { 
                dialogWait.cancel(); 
            } 
        } }.start();
	}

	/**
	 * The backup screen opens only when Global.isApplication1 holds.
	 */
	public void showBackup() {
		try {
			if (Global.isApplication1())
				showActivityReconnect(Sync.class);
		} catch (Exception e) {
			Global.addError("Acc247", e);
		}
	}
	
	public void showSync(boolean isStartApp) {
		try {
			showSyncOffline(this, isStartApp);
		} catch (Exception e) {
			Global.addError("Acc247", e);
		}	
	}

	/**
	 * Returns true only when an offline sync is actually launched, and it returns before that sync
	 * finishes. Without a master connection it returns false, with a restart message only when the
	 * user asked. A call made by the user also clears the offline flag. A startup call returns
	 * false when offline or when startup sync is off. A SQLite2 main connection never syncs.
	 */
	public boolean showSyncOffline(final ArbDbStyleActivity activity, final boolean isStartApp) {
		try {
			if (Global.conAppMaster() == null) {
				if (!isStartApp)
					Global.showMes(R.string.mes_must_restart_program);
				return false;
			}
			Global.addMes("showSyncOffline:00");
			if (isStartApp)
				Global.addMes("showSyncOffline:isStartApp");
			if (Global.isConOffline1)
				Global.addMes("showSyncOffline:isConOffline1");
			// A sync started by the user clears the offline flag, so the check just below does not
			// stop it.
			if (!isStartApp && Global.isConOffline1) {
				Global.isConOffline1 = false;
			}
			if (Global.isConOffline1) {
				Global.addMes("showSyncOffline:01");
				return false;
			} else if (isStartApp && !Setting.isSyncStartup2) {
				Global.addMes("showSyncOffline:02");
				return false;
			} else if (Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2) {
				Global.addMes("showSyncOffline:02");
				return false;
			} else {
				Global.addMes("showSyncOffline:03");
				// The sync is started on the target activity's UI thread with the fast-sync
				// setting. Its errors are logged there and do not change the value already
				// returned.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Global.addMes("showSyncOffline:04");
							ArbDbSyncOffline offline = new ArbDbSyncOffline();
							offline.executeSync(activity, ArbDbSetting.isSyncFast, isStartApp);
						} catch (Exception e) {
							Global.addError("Acc247", e);
						}
					}
				});
				return true;
			}
		} catch (Exception e) {
			Global.addError("Acc247", e);
			return false;
		}
	}

	/**
	 * On demo installs, shows the register-now panel and wires its two images: one to activation
	 * and one to database management.
	 */
	@Override
	public void setDemo() {
		super.setDemo();
		try {
			findViewById(R.id.layoutRegisterNow).setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.imageRegisterNow)).setOnClickListener(new active_click());
			((ImageView)findViewById(R.id.imageRegisterDatabase)).setOnClickListener(new database_click());
			permissionREAD_PHONE_STATE();
		} catch (Exception e) {
			Global.addError("Acc248", e);
		}
	}

	public class active_click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				openActive1();
			} catch (Exception e) {
				Global.addError("Acc528", e);
			}
		}
		
	}

	// Close/Open the Database
	public class database_click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				Global.act.closeDB();
				Global.act.databaseManagement = new ArbDbDatabaseManagement();
				Global.act.databaseManagement.execute(true, "");
				findViewById(R.id.layoutRegisterNow).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				Global.addError("Acc528", e);
			}
		}
		
	}
	
	/**
	 * Creates demo data on a new thread behind a wait dialog shown on the given activity. The
	 * dialog is cancelled in finally, whether or not the import succeeds.
	 */
	@Override
	public void startDemoDB(final ArbDbPartActivity activity) {
	    final ProgressDialog dialog = ProgressDialog.show(activity, "", getLang(R.string.meg_create_please_wait), true);
		new Thread() { public void run() { 
            try { 
            	startDemoDB2();
            } catch (Exception e) {
    			Global.addError("Acc528", e);
			} finally { 
                dialog.cancel(); 
            } 
        } }.start();
	}
	
	/**
	 * Imports the demo tables from the default path with the clear-before-sync flag on. It then
	 * translates table contents and hides two fixed groups when the restaurant setting is off. The
	 * demo flag is stored last, so any failure before it leaves demo data marked as not loaded.
	 */
	public void startDemoDB2() {
		try {
			Excel excel = new Excel(Global.con(), Const.defPath(), true);
			excel.isClearSatabaseBeforeSyncing = true;
			excel.importTable(true, "Accounts");
			excel.importTable(true, "Customers");
			excel.importTable(true, "Hosts");
			excel.importTable(true, "Tables");
			excel.importTable(true, "Showrooms");
			excel.importTable(true, "Printers");
			excel.importTable(true, "Parts");
			excel.importTable(true, "Groups");
			excel.importTable(true, "Taxes");
			excel.importTable(true, "Materials");
			excel.importTable(true, "Stores");
			excel.importTable(true, "Notes");
			excel.importTable(true, "Gallery");

			changeLanguageTable1Demo();
			
			if (!Setting.isPosRestaurant()) {
				String qry = "update Groups set IsView = 0 where GUID = '2456B9CA-B5CF-4787-BB41-4673B6652E78' or GUID = 'F26CA28A-7B3D-4D95-86B4-858FB903B692'";
				Global.con().execSQL(qry);
			}
			
			Setting.setDemoDB(true);
		} catch (Exception e) {
			Global.addError("Acc077", e);
		}
	}

	@Override
	public void startAccountDef(boolean isDemo) {
		super.startAccountDef(isDemo);
		// After the base default accounts are created, the table contents are translated with the
		// two given flags.
		changeLanguageTable1All(false, true);
	}
		
	/**
	 * Sums debit minus credit over posted, non-deleted entry lines. Only lines whose account is in
	 * the list that Global.getParentAcccount builds for the box account are included. For example,
	 * debits of 500 and credits of 200 give 300. A user with a cost center set sees only lines of
	 * that center or of centers directly under it. Errors are logged and give 0.
	 */
	public double getBalanceBox() {
		if (Setting.accBox.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accBox) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				// The loop returns on its first pass, so it only reads the first row, the single
				// sum. When no row comes back the method falls through to 0.
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc862", e);
		}
		return 0d;
	}

	/**
	 * Same sum as the box balance but for the bank account. Errors go through Global.addErrorCheck
	 * instead of addError.
	 */
	public double getBalanceBank() {
		if (Setting.accBank.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accBank) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addErrorCheck("Acc871", e, "");
		}
		return 0d;
	}

	/**
	 * Debit minus credit over the expenses account list, with the same posting and cost center
	 * filters as the box balance.
	 */
	public double getBalanceExpenses() {
		if (Setting.accExpenses.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Debit-EntryBondsItems.Credit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accExpenses) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc668", e);
		}
		return 0d;
	}
	
	/**
	 * Credit minus debit here, so revenue comes out positive. For example, credits of 800 and
	 * debits of 100 give 700.
	 */
	public double getBalanceRevenue() {
		if (Setting.accRevenue.equals("00000000-0000-0000-0000-000000000000"))
			return 0.00d;
		try {
			String qry = " select sum(EntryBondsItems.Credit-EntryBondsItems.Debit) as Total from EntryBonds " +
		    		" inner join EntryBondsItems on EntryBonds.GUID = EntryBondsItems.ParentGUID " + 
		    		" where EntryBondsItems.AccountGUID in (" + Global.getParentAcccount(Setting.accRevenue) + ") ";
			qry = qry + " and (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			if (!User.customize.costGUID.equals("00000000-0000-0000-0000-000000000000")) {
				qry = qry + " and (EntryBondsItems.CostGUID = '" + User.customize.costGUID + "' or EntryBondsItems.CostGUID in (select GUID from Cost where ParentGUID = '" + User.customize.costGUID + "'))";
			}
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc668", e);
		}
		return 0d;
	}

	/**
	 * Sums the net total of the current user's POS bills that have StateBill 2 and are not yet
	 * exported. The column suffix comes from Global.getTypeMerge.
	 */
	private double getBalancePOS() {
		try {
			String qry = " select sum(TotalNet" + Global.getTypeMerge() + ") as Total from Pos " +
		    		" inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID " + 
		    		" where (StateBill = " + Integer.toString(2) + ") and (IsExport = 0) and (Pos.UserGUID = '" + Global.userGUID + "') ";
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc665", e);
		}
		return 0d;
	}

	/**
	 * Debit minus credit over the current user's POS bonds that are not exported and not deleted.
	 */
	public double getBalanceBondsPOS() {
		try {
			String qry = " select sum(Debit-Credit) as Total from PosBonds " + 
		    		" where (IsExport = 0) and (PosBonds.IsRecycleBin = 0) and (UserGUID = '" + Global.userGUID + "') ";
			ArbDbCursor cursor = null;
			try {
				cursor = Global.con().rawQuery(qry);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					return cursor.getDouble("Total");
				}
			} finally {
				if (cursor != null)
					cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			Global.addError("Acc654", e);
		}
		return 0d;
	}

	/**
	 * Login sequence. The user is reloaded before the base class sees it, then per-user settings,
	 * language, status and menus are rebuilt. The style is reapplied, permissions are requested,
	 * and showProgramAfterLogin runs last. The style index is captured before the reload so
	 * reloadStyleInforce can redraw from the style in use before login.
	 */
	@Override
	public void setUser(String userName, ArbDbClass.CustomizeUsers customize, String status, boolean localAdmin) {
		try {
			int indexHold = Setting.styleIndex;
			User.reload(localAdmin, userName, customize);
			
			super.setUser(userName, customize, status, localAdmin);
			Setting.reloadSettingUser();
			reloadLang();
			setStatusMain(status);
			startPart();
			runOnUiThread(new Runnable() {


				@Override
				public void run() {
					// indexHold is effectively final, so the runnable can capture it.
					reloadStyleInforce(indexHold);
				}
			} );
			
			permissionBLUETOOTH();
			permissionFullWifi();
			
			showProgramAfterLogin();
		} catch (Exception e) {
			Global.addError("Acc250", e);
		}
	}

	/**
	 * Forces a full redraw. It first applies style 0 with the held index as the old style, then
	 * the real style with old style 0. For example, with a held index of 3 and a current index of
	 * 5, the first pass uses index 0 and old 3, and the second uses index 5 and old 0.
	 */
	private void reloadStyleInforce(int indexHold) {
		try {
			int index = Setting.styleIndex;
			Setting.styleIndexOld = indexHold;
			Setting.styleIndex = 0;
			reloadStyle();
			
			Setting.styleIndexOld = 0;
			Setting.styleIndex = index;
			reloadStyle();
		} catch (Exception e) {
			Global.addError("Acc250", e);
		}
	}

	@Override
	public void reloadBalance(final String info) {
		super.reloadBalance(info);
		try {
			// reloadBalance2 may hide labels at once, so it is always started on the main thread.
			// From any other thread it is posted there.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadBalance2(info);
					}
				});
			} else
			reloadBalance2(info);
		} catch (Exception e) {
			Global.addError("Acc250", e);
		}
	}
	
	/**
	 * Hides all six quick balance labels.
	 */
	private void restartBalance() {
		findViewById(R.id.textBalanceAcc).setVisibility(View.GONE);
		findViewById(R.id.textBalanceBank).setVisibility(View.GONE);
		findViewById(R.id.textBalanceExpenses).setVisibility(View.GONE);
		findViewById(R.id.textBalanceRevenue).setVisibility(View.GONE);
		findViewById(R.id.textBalancePOS).setVisibility(View.GONE);
		findViewById(R.id.textBalancePosBonds).setVisibility(View.GONE);
	}

	/**
	 * Hides every label when quick balances are off. Otherwise a new thread queries each balance
	 * the mode allows and posts a separate label update for each one. Account, Business1 and
	 * Simplified get box, bank, expenses and revenue. Account, Distribution and POS get POS sales
	 * and POS bonds. A zero balance hides its label.
	 */
	private void reloadBalance2(String info) {		
		Global.addMes("reloadBalance:" + info );
		try {
			if (!Setting.isShowBalancesQuick()) {
				restartBalance();
				return;
			}
			
			new Thread() { public void run() { try { 
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceBox();
					// Account names are read through the sync connection, in the display
					// language's field, and default to "".
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBox + "'", "");
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceAcc));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			// Labels are hidden on an exact zero. Any non-zero result,
	                 			// negative included, is shown.
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );
				}

				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceBank();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accBank + "'", "");
				    runOnUiThread(new Runnable() {
						public void run() {	
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceBank));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );				}
				
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceExpenses();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accExpenses + "'", "");				    
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceExpenses));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );				
				}		
				
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
					
				    double balance = getBalanceRevenue();
					final String nameAcc = Global.conSync().getValueStr("Accounts", Global.getFieldName(), "GUID = '" + Setting.accRevenue + "'", "");				    
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalanceRevenue));
	                 			textAcc.setText(nameAcc + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );				
				}
				
				if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
						TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {				
				    // Account mode shows both sets, six labels in all, since it appears in both
				    // mode lists.
				    double balance = getBalancePOS();

				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalancePOS));
	                 			textAcc.setText(getLang(R.string.sales) + ": " + ArbDbFormat.price(balance));
	                 			if (balance == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );								    				    
				    
				    // This value is declared final, unlike the others above, and all of them are
				    // captured by the posted runnables.
				    final double balance2 = getBalanceBondsPOS();
				    runOnUiThread(new Runnable() {
						public void run() {
							 try { 
	                 			TextView textAcc = ((TextView)findViewById(R.id.textBalancePosBonds));
	                 			textAcc.setText(getLang(R.string.bonds) + ": " + ArbDbFormat.price(balance2));
	                 			if (balance2 == 0)
	                 				textAcc.setVisibility(View.GONE);
	                 			else
	                 				textAcc.setVisibility(View.VISIBLE);
	                 		} catch (Exception e) {
	                 			Global.addError("Acc683", e);
	                 		} 		
						}
					} );									    				    				    
				}
				
            } catch (Exception e) {
    			Global.addError("Acc522", e);
           }
        } }.start();
        
		} catch (Exception e) {
			Global.addError("Acc683", e);
		}		
	}


    @Override
    public void setStartLang() {
        try {
            // A non-zero language index translates all tables. Index 1 also turns on right-to-left
            // layout and saves that choice.
            if (Setting.indexLangDB != 0) {
                changeLanguageTable1All(true, false);
            }

            if (Setting.indexLangDB == 1) {
                Global.addMes("setStartLang: Arabic");
                Setting.isUseRightLang = true;
                Setting.setBool("isUseRightLang",Setting.isUseRightLang);
            }
            Global.addMes("setStartLang: English");
        } catch (Exception ex) {
            Global.addError("Acc252", ex);
        }
    }

    /**
     * Reapplies the language layout and then the style after a settings change.
     */
    public void changeSetting(){
        try{
            reloadLanguageLayout();
            reloadStyle();
        }catch (Exception ex) {
            Global.addError("Acc253", ex);
        }
    }

    /**
     * The start help opens only in Account mode while the setting is still on.
     * Setting.setStartHelp is called before the activity starts.
     */
    @Override
    public void showStartHelp() {
        try {
            if (Setting.isStartHelp && TypeApp.modeApp== ArbDbTypeApp.ModeApp.Account) {
                Setting.setStartHelp();
                startActivity(new Intent(this, HelpActivity.class));
            }
        } catch (Exception ex) {
            Global.addError("Acc515", ex);
        }
    }

    /**
     * Closes the printers, then the local hosts and server handles when the main connection is
     * SQLite2 in the listed modes, then the customer screen. Errors are swallowed so
     * super.onDestroy always runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (Global.printerGlobal != null) Global.printerGlobal.closeAll();

            if ((TypeApp.modeApp== ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp== ArbDbTypeApp.ModeApp.POS)
                    && Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 && hostsSQL != null)
                hostsSQL.close();

            if ( (TypeApp.modeApp== ArbDbTypeApp.ModeApp.Account
                    || TypeApp.modeApp== ArbDbTypeApp.ModeApp.POS
                    || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Simplified)
                    && Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 && serverSQL != null)
                serverSQL.close();

            CustomerScreen.onDestroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Shows printer information for this activity.
     */
    @Override
    public void clickPrinter() {
        new PrinterInfo().execute(MainApp.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Any error while hiding the keyboard is ignored, so resuming never fails because of
            // it.
            hideKeyboard();
        }catch (Exception ignored){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for request code 15 are only logged. No other request code is handled here.
        if (requestCode == 15) {
            try {
                Global.addMes("AppGoogleDrive:Result");
                if (resultCode == RESULT_OK) {
                    Global.addMes("AppGoogleDrive:OK");
                }
            } catch (Exception ex) {
                Global.addError("Acc751", ex);
            }
        }
    }

    public void correctDatabase(){

    }

    /**
     * Compares the installed version code with Setting.versionLow. When it is lower, or the server
     * needs a newer client, a dialog that cannot be dismissed is shown. OK calls
     * ArbInternet.reatingApp and then closes the application, and Cancel also closes it, so the
     * user cannot go on with this version.
     */
    public void checkLastVersion(){
        try {
            final int versionLow = Setting.versionLow;
            final int versionCode = Global.getVersionCode(this);

            Global.addMes("versionLow: " + Integer.toString(versionLow));
            Global.addMes("versionCode: " + Integer.toString(versionCode));

            if (versionCode < versionLow || Global.isVersionMiniServer) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String message = getLang(com.dalvevex.arbdatabase.R.string.newer_version_is_available);
                            if (Global.isVersionMiniServer){
                                message = message + "\n" + getLang(com.dalvevex.arbdatabase.R.string.arb_mes_version_less_server_cannot_login);
                            }
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainApp.this);
                            alert.setMessage(message);
                            alert.setCancelable(false);
                            alert.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ArbInternet.reatingApp(MainApp.this);
                                    closeAll();
                                }
                            });
                            alert.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeAll();
                                }
                            });
                            alert.create().show();
                        } catch (Exception ex) {
                            Global.addError("Acc1008", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Global.addError("Acc756", ex);
        }
    }

    /**
     * Toggles the favorites view on a background thread behind a wait dialog. Turning it on needs
     * a working connection and at least one visible favorite, otherwise the stored flag stays
     * false. Turning it off skips the connection check. The dialog is cancelled in finally,
     * including the early return when the connection check fails.
     */
    public class fav_main_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final ProgressDialog progressDialog = ProgressDialog.show(MainApp.this, "",
                    getLang(R.string.loading_please_wait), true);
            new Thread() {
                public void run() {
                    try {
                        boolean isSetFavMain = !Setting.isFavMain;

                        // When turning off, isSetFavMain is false, so the connection check is
                        // skipped and isActiveServer is true.
                        final boolean isActiveServer = !isSetFavMain
                                || Global.con().checkConnect();
                        if (!isActiveServer)
                            return;
                        else {
                            if (isSetFavMain) isSetFavMain = setFavMain(true);
                        }
                        // The stored flag is written only after setFavMain has decided whether any
                        // favorite is visible.
                        Setting.setFavMain(isSetFavMain);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!Setting.isFavMain) {
                                    findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layout_fav).setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Global.addError("Acc997", ex);
                    } finally {
                        progressDialog.cancel();
                    }
                }
            }.start();
        }
    }

    /**
     * Schedules one location save five minutes (300,000 ms) later and then schedules itself again,
     * using a new Timer each round. The Handler belongs to the thread that calls this method. The
     * chain stops at the next round once Setting.isSaveLocation is off.
     */
    private void startLocation(){
        if (!Setting.isSaveLocation) return;
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            saveLocation(1, "00000000-0000-0000-0000-000000000000");
                            startLocation();
                        } catch (Exception ex) {
                            Global.addError("Acc752", ex);
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 5 * 60 * 1000);
    }
    /**
     * Only with the full secondary-screen setting. The first call opens a PosCustomer screen on
     * every presentation display (API 17 and up) and returns true when at least one opened. Later
     * calls restart the existing screen and return false.
     */
    private boolean showCutomerScreen() {
        if (Setting.indexCustScreen != Const.secondaryScreenFull) {
            return false;
        }
        try {
            if (isShowCutomerScreen) {
                if (Global.posCustomer!=null) {
                    Global.posCustomer.restartScreen();
                }
                return false;
            }
            else {
                // The flag is set before the search, so even when no display is found no later
                // click searches again.
                isShowCutomerScreen = true;
            }

            if (Build.VERSION.SDK_INT >= 17) {
                boolean isTrue = false;
                DisplayManager mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
                Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

                for (Display mDisplay : displays) {
                    addMes("---------------------CutomerScreen");
                    addMes(mDisplay.getName());
                    addMes("-------------------------------");
                    PosCustomer secondScreen = new PosCustomer(this, mDisplay);
                    secondScreen.show();
                    isTrue = true;
                }
                return isTrue;
            }
        } catch (Exception ex) {
            Global.addError("Acc283", ex);
            return false;
        }
        return false;
    }

    /**
     * Restarts the customer screen only when the full-screen setting is on and a screen was opened
     * before.
     */
    public void closeCutomerScreen() {
        try {
            if (Setting.indexCustScreen != Const.secondaryScreenFull) {
                return;
            }
            if (!isShowCutomerScreen) return;

            if (Global.posCustomer!=null) {
                Global.posCustomer.restartScreen();
            }
        } catch (Exception ex) {
            Global.addError("Acc285", ex);
        }
    }

    /**
     * After the base call, saves the current location when saving is enabled. A reading where
     * either coordinate is 0 is skipped. Databases older than version 220530 lack the Type and
     * BillGUID columns, so they get the short insert.
     */
    @Override
    public void saveLocation(int type, String billGUID) {
        super.saveLocation(type,billGUID);
        if (!Setting.isSaveLocation) return;
        try {
            double latitude = 0;
            double longitude = 0;

            ArbClass.ArbTLocation location = new ArbDbLocation().getLocation(this);
            if (location != null) {
                latitude = location.lat;
                longitude = location.lon;
            }

            if (latitude != 0 && longitude != 0) {
                Global.addMes("saveLocation: " + Global.versionCodeDB);
                if (Global.versionCodeDB < 220530) {
                    ArbDbStatement statement = ArbDbGlobal.con().compileStatement(" insert into LocationUser " +
                            " (GUID, Latitude, Longitude, UserGUID, ModifiedDate) " +
                            " values " +
                            " (?, ?, ?, ?, ?)");

                    statement.bindGuid(1, ArbDbGlobal.newGuid());
                    // Coordinates are bound as text through Double.toString, not as numbers.
                    statement.bindStr(2, Double.toString(latitude));
                    statement.bindStr(3, Double.toString(longitude));
                    statement.bindGuid(4, ArbDbGlobal.userGUID);
                    statement.bindDateTime(5, ArbDbGlobal.getDateTimeNow());
                    statement.executeInsert();
                }
                else {
                    ArbDbStatement statement = ArbDbGlobal.con().compileStatement(" insert into LocationUser " +
                            " (GUID, Type, Latitude, Longitude, BillGUID, UserGUID, ModifiedDate) " +
                            " values " +
                            " (?, ?, ?, ?, ?, ?, ?)");

                    statement.bindGuid(1, ArbDbGlobal.newGuid());
                    statement.bindInt(2, type);
                    statement.bindStr(3, Double.toString(latitude));
                    statement.bindStr(4, Double.toString(longitude));
                    statement.bindGuid(5, billGUID);
                    statement.bindGuid(6, ArbDbGlobal.userGUID);
                    statement.bindDateTime(7, ArbDbGlobal.getDateTimeNow());
                    statement.executeInsert();
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc753", ex);
        }
    }

    /**
     * The backup settings screen is started from the given activity rather than from this one.
     */
    @Override
    public void showSettingBackup(ArbDbStyleActivity arbDbStyleActivity) {
        try {
            arbDbStyleActivity.startActivity(new Intent(arbDbStyleActivity, SettingBackup.class));
        } catch (Exception ex) {
            Global.addError("Acc285", ex);
        }
    }

}
