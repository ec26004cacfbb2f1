package com.taldavik.accapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvevex.arbdatabase.ArbDbActiveWeb;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbRepairDatabase;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbDateTime;
import com.dalvevex.arbstandard.ArbDeveloper;
import com.dalvevex.arbstandard.ArbError;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbRating;
import com.dalvevex.arbstandard.ArbSystem;
import java.util.Date;

/**
 * Main activity: picks the layout, opens the default connection once, and runs the post-login
 * startup steps.
 */
public class MainApp extends MainServer {

	private boolean isVerticalMain = false;
	private boolean isStartOpenConnection = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set before super.onCreate so the base class already sees this as the main activity.
		isMainActivity = true;

		ArbDeveloper.reloadDeveloperOption(this);

		// Mode and register settings are loaded before super.onCreate, because the base class and
		// the later mode checks read them.
		TypeApp.startTypeApp(this);

		// Mode and register settings are loaded before super.onCreate, because the base class and
		// the later mode checks read them.
		ArbDbSetting.reloadRegister(this);

		super.onCreate(savedInstanceState);

		isEnableFAV = true;
		ArbSystem.enableWeb4();

		// The orientation flag is read once here, so a changed setting only takes effect when the
		// activity is created again.
		isVerticalMain = Setting.isVerticalMain;
		if (isVerticalMain) {
			setContentView(R.layout.main_vertical);
		} else {
			setContentView(R.layout.main);
		}

		try {

			Global.addMes("*****CreateMain");
			Global.act = this;

			reloadSecurity();

			Setting.setStartApp();

			startTimer(25);

			// X for close all application
			ImageView imageCloseAll = (ImageView) findViewById(R.id.imageCloseAll);
			imageCloseAll.setOnClickListener(new close_all_click());
			imageCloseAll.setOnLongClickListener(new mes_all_click());

			reloadAgents();

		} catch (Exception e) {

			Global.addError("Acc241", e);
		}

	}

	public void reloadAgents() {

		try {

			if (getOrientation() == ArbDbStyleActivity.OrientationScreen.PORTRAIT) {
				// Portrait layouts get no agents background.
				return;
			}

			ArbDbClass.CountryRegister countryRegister = Global.getCountryRegister();

			LinearLayout layoutAgents = (LinearLayout) findViewById(R.id.layoutAgents);

			// Registers not listed here keep the layout's default background.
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

	@Override
	public void reloadLanguageDB() {

		super.reloadLanguageDB();

		try {

			Setting.reloadSetting();

			if (Global.isUpdateDatabase) {

				new ArbDbRepairDatabase().executeAfter();
			}

			runOnUiThread(new Runnable() {
				public void run() {

					reloadLang();
				};
			});

		} catch (Exception e) {

			Global.addError("Acc241", e);
		}

	}

	public void openDefaultDatebase() {

		try {

			Global.addMes("openDefaultDatebase");

			ArbDbCursor cursor = null;
			try {

				cursor = ArbDbGlobal.conDB
						.rawQuery(" select Number, GUID, Text, Server, [Database], Username, Password, Date, Type, Port, IsView from db where IsView = 1 ");

				cursor.moveToFirst();
				// Only the first visible row is used; with no visible rows typeConnectionMain
				// keeps its previous value.
				if (!cursor.isAfterLast()) {

					// Number is stored 1-based in the db table, and TConnection takes it 0-based;
					// for example, row Number 3 gives index 2.
					ArbSQLClass.TConnection conn = new ArbSQLClass.TConnection(cursor.getInt("Number") - 1);
					conn.server = cursor.getStr("Server");
					conn.username = cursor.getStr("Username");
					conn.password = cursor.getStr("Password");
					conn.text = cursor.getStr("Text");
					conn.port = cursor.getInt("Port");

					int type = cursor.getInt("Type");
					Global.addMes("type: " + Integer.toString(type));

					// Type codes map as 1 MySQL, 2 MSSQL, 3 Web and 4 ClientSQL; any other value
					// falls back to SQLite2.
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

						// ClientSQL reads no Database column; a stored port of 0 means the app's
						// default port is used.
						conn.type = ArbSQLClass.TypeSQL.ClientSQL;

						if (conn.port == 0) {
							conn.port = Setting.getPortAppDef();
						}

					} else {

						conn.type = ArbSQLClass.TypeSQL.SQLite2;

					}

					Global.typeConnectionMain = conn;
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		} catch (Exception e) {

			Global.addError("Acc625", e);

		}

	}

	@Override
	public boolean openClientDatebase() {

		try {

			// An empty server setting means no client server is configured, so the caller gets
			// false and nothing is changed.
			if (Setting.serverDB.equals("")) {
				return false;

			} else {

				Global.addMes("openClientDatebase");

				// Credentials stay empty and port stays 0 for a client connection; only the server
				// address comes from settings.
				ArbSQLClass.TConnection conn = new ArbSQLClass.TConnection(0);
				conn.server = Setting.serverDB;
				conn.username = "";
				conn.password = "";
				conn.text = "";

				conn.port = 0;
				conn.type = ArbSQLClass.TypeSQL.ClientSQL;

				Global.addMes("type: " + Integer.toString(4));

				Global.typeConnectionMain = conn;
				return true;
			}

		} catch (Exception e) {

			Global.addError("Acc405", e);

			return false;

		}
	}

	@Override
	public boolean openConnection2() {

		Global.addMes("******openConnection");

		Global.openConnectionDB1(this);

		// Only the first call takes the startup path below; every later call goes straight to the
		// base class.
		if (!isStartOpenConnection) {

			return super.openConnection2();

		} else {

			try {

				// Cleared before any check, so even an offline start or an exception uses up the
				// startup path.
				isStartOpenConnection = false;

				if (Setting.isAppOffline) {
					return false;
				}

				// The default database opens by itself only when exactly one row is visible; zero
				// or several rows return false so the user can choose.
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

	public void closeDB() {

		isDoubleClose = false;

		try {

			findViewById(R.id.linearLayoutSplash).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutMain).setVisibility(View.GONE);

		} catch (Exception e) {
			Global.addError("Acc514", e);
		}
	}

	@Override
	public boolean openDB(ArbSQLClass.TConnection conn) {
		try {
			Global.typeConnectionMain = conn;

			// typeConnectionMain must be set first, because openConnection reads it.
			openConnection();

			// Printers held for the previous connection are closed after switching.
			if (Global.printerGlobal != null) {

				Global.printerGlobal.closeAll();
			}
			return true;

		} catch (Exception e) {
			Global.addError("Acc242", e);
			return false;
		}
	}

	@Override
	public void startDB() {

		try {

			// Only these modes run the base database startup; Display and the other modes skip it.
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

	private class mes_all_click implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {

			showProcessorMes();

			return true;

		}
	}

	@Override
	public void showProgram() {

		super.showProgram();

		// progress marker reported with the error
		String indicator = "00";

		try {

			indicator = "00_01";

			permissionWRITE_EXTERNAL_STORAGE();

			// The run-count features and the database correction are skipped for ClientSQL
			// connections.
			if (!Global.con().connection.isClientSQL()) {

				int indexOS = ArbDbGlobal.indexRunApp;

				indicator = indicator + "_02";

				// The rating prompt appears only on exactly the tenth run, and only in Account or
				// Business1 mode.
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

				// The calculator panel is shown only after the tenth run.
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

			ArbDbSdcard.restartPathDef();
			ArbDbSdcard.createPathDef();

			indicator = indicator + "_08";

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

	public void chackActiveBlock() {

		boolean isCheck = false;

		try {

			// A block check runs on every fifteenth run (0, 15, 30, ...), after a database update,
			// or when the version code changes.
			if ((ArbDbGlobal.indexRunApp % 15) == 0) {
				isCheck = true;
			}

			if (Global.isUpdateDatabase) {
				isCheck = true;
			}

			int versionCode = ArbGlobal.getVersionCode(this);
			// Demo installs never store the new version code, so a version change alone never
			// triggers a check for them.
			if (versionCode != Setting.versionCodeCheck
					&& !ArbDbSecurity.isDemo()) {

				Setting.versionCodeCheck = versionCode;
				// The new version code is written before the check, so the same version is not
				// checked again on the next start.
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

	@Override
	public void removeAfterFav() {

		findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_fav).setVisibility(View.GONE);

		// The setting is saved off the UI thread; the views change at once.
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

	public class close_all_click implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			try {

				// Set before closeAll so the base class can tell this close came from the
				// close-all button.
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

	/**
	 * Holds the GUID, name and type of a pattern; Type -1 means not set.
	 */
	public class BillsPatterns {

		String GUID = "";
		String Name = "";
		int Type = -1;

	}

	private BillsPatterns[] billsPatternsID = null;

	private BillsPatterns[] transferPatternsID = null;

	private BillsPatterns[] assemblePatternsID = null;

	private BillsPatterns[] posPatternsID = null;

	private BillsPatterns[] bondsHrPatternsID = null;

	private BillsPatterns[] posBondsPatternsID = null;

	private BillsPatterns[] bondsPatternsID = null;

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

	private boolean isShowCutomerScreen = false;

	@Override
	public void showProgramAfterLogin() {

		super.showProgramAfterLogin();

		try {

			Global.printerGlobal = new ArbDbPrinterGlobal();

			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account && Setting.isTestPrintersStartup) {

				new TestPrintersStartup();
			}

			// The offline sync prompt is offered only after the first run; the balance is reloaded
			// only when showSyncOffline returns false.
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

						// The splash is swapped for the main layout on the UI thread, because this
						// method can run off it.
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

						restartBalance();

						CustomerScreen.startSetting();

						if (Setting.isLockFiscalYear) {

							showMesDialog(R.string.mes_warning_fiscal_year_locked);
						}

					} catch (Exception e) {
						Global.addError("Acc1003", e);
					}
				}
			});

			checkLastVersion();

			runOnUiThread(new Runnable() {

				public void run() {

					if (Setting.isAutoBackup) {

						backupAuto();
					}

					startLocation();
				}
			});

			// Position 0 is saved with the all-zero GUID.
			saveLocation(0, "00000000-0000-0000-0000-000000000000");

			checkPathSize();

			checkHistoryBackup(2);

			permissionREAD_PHONE_STATE();

			// -1 means no activity is started automatically.
			if (Setting.indexRunActivity != -1) {

				runOnUiThread(new Runnable() {
					public void run() {

						checkRunActivityStart();
					}
				});

			}

			Global.reloadTranslation();

			if (Global.isUpdateDatabase
					&& (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
							|| TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)) {

				showNewWhat();
			}

		} catch (Exception e) {
			Global.addError("Acc1004", e);
		}
	}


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

	private void checkRunActivityStart() {

		try {

			if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Display) {

				ArbDbClass.TButton part = new ArbDbClass.TButton();

				// In Display mode, 0 opens the display screen, 1 opens the role-system state
				// screen, and any other value opens the role system.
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
	 * Checks monthly backup folders from inMonth to 10 months back; with inMonth 2 that is the
	 * months 2, 3, ... 10 before today.
	 */
	private void checkHistoryBackup(int inMonth) {

		// Only SQLite2 databases keep local backup folders, so other types return at once.
		if (ArbDbGlobal.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2) {

			return;
		}

		int countMonth = 10;
		for (int i = inMonth; i <= countMonth; i++) {

			try {

				Date date = ArbDateTime.addMonth(new Date(), i * -1);

				final String pathBackup = ArbDbSdcard.getPathBackup(date, true,
						false);

				boolean isExists = ArbDbSdcard.isExistsDirExternal(pathBackup);
				if (isExists) {
					// Each backup folder found gets its own delete prompt.
					runOnUiThread(new Runnable() {
						public void run() {

							showMesDeleteHistoryBackup(pathBackup);
						}
					});
				}

			} catch (Exception e) {
				Global.addError("Acc1006", e);
				// The first failure stops the scan of the remaining months.
				break;
			}

		}
	}

}
