/*
 * Drives the app's main screen from database connection through language choice, login and
 * first-run setup, then wires the menu buttons. openConnection connects on a worker thread and, on
 * success, calls showProgram, which opens either the language dialog or the login; on failure it
 * opens database management. A successful user lookup in setUserSqlSync or setUserSqlApp calls
 * setUser, then login, which sets up the menu and either the first-run database dialog or the
 * start help. Session state such as userGUID, hostGUID and the language indexes lives in the
 * static fields of ArbDbGlobal and ArbDbSetting, so every step reads what the step before it
 * wrote. Many public methods have empty bodies or fixed return values and are kept as hooks for
 * subclasses.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbFile;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbInternet;

/**
 * Several methods start worker threads and post UI work back with runOnUiThread, so view access
 * must stay inside those posted runnables.
 */
public class ArbDbMainActivity extends ArbDbMainBaseActivity {

	/**
	 * Click-dispatch tags: main_click compares each view's Integer tag against these values, so
	 * each tag must stay unique among the views that share that listener.
	 */
	private final int menuID = 0;
	private final int grayID = 1;
	private final int blueID = 2;
	private final int greenID = 3;
	private final int calcID = 4;
	private final int socketID = 6;

	/**
	 * Public so that code outside this class can reuse the tag that startSetting puts on the
	 * settings image.
	 */
	public final int settingID = 7;
	private final int balanceID = 10;
	private final int printerID = 11;
	private final int activeID = 12;

	public ArbDbDatabaseManagement databaseManagement;
	/**
	 * Set by setDemo; updateBill reads it to close the app right after a subscription purchase
	 * completes.
	 */
	private boolean isCloseAppDemoBuy = false;

	/**
	 * Kept so that a scan result returned with request code 9 can be passed to the login dialog
	 * that is open.
	 */
	ArbDbLogin loginDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity through a static field; setUserSqlSync and setUserSqlApp pass it
		// to the connection check.
		ArbDbGlobal.activity = this;
	}

	@Override
	public void startSetting() {
		super.startSetting();
		// Setting
		try {
			// The settings image is looked up by resource name, and an id of 0 means the layout
			// has no such view, so the click wiring is skipped.
			int id = ArbFile.getLayoutID(this, "imageSetting");
			if (id != 0) {
				ImageView view = (ImageView) findViewById(id);
				view.setTag(settingID);
				view.setOnClickListener(new main_click());
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB063", e);
		}
	}

	@Override
	public boolean openConnection() {
		// The progress dialog is shown on the UI thread before the worker starts, and the finally
		// block cancels it whether the connection succeeds, fails or throws.
		final ProgressDialog pd = ProgressDialog.show(this, "", getLang(R.string.arb_meg_connect_please_wait), true); 
		new Thread() {
			public void run() {
				try {
					if (openConnection2()) {
						// OK Connection
						int per = 75;
						String mes = getLang(R.string.arb_loading) + " " + per + "%";
						showMes(mes);

						// Language strings are reloaded from the database before showProgram, so
						// the dialogs it opens use the database language.
						reloadLanguageDB();

						showProgram();
					} else { // Error Connection
						// On failure the user is sent to database management, with logging enabled
						// according to the saved automatic-log setting.
						showDatabaseManagement(ArbDbSetting.isLogAutomaticallyDB, "");
					}
				} catch (Exception e) {
					ArbDbGlobal.addError("DB204", e);
				} finally {
					pd.cancel();
				}
			};
		}.start();


		// Always returns false straight away; the real outcome is handled on the worker thread
		// above.
		return false;
	}

	/**
	 * Waits one second on a worker thread, then opens database management on the UI thread with
	 * logging turned off and the given message.
	 */
	public void showDatabaseManagementTime(final boolean isEnableLog, final String message) {
		new Thread() {
			public void run() {
				try {
					ArbDbGlobal.sleepThread(1000);
					runOnUiThread(new Runnable() {
						public void run() {
							showDatabaseManagement(false, message);
						};
					});
				} catch (Exception e) {
					ArbDbGlobal.addError("DB204", e);
				}
			};
		}.start();
	}

	/**
	 * Safe to call from any thread because all work is posted to the UI thread. The log setting is
	 * saved before the dialog opens.
	 */
	public void showDatabaseManagement(final boolean isEnableLog, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					ArbDbSetting.setIsLogAutomaticallyDB(isEnableLog);

					// Only the first call creates the management object and passes true to
					// execute; later calls reuse it with false, so its state lasts across repeated
					// connection failures.
					if (databaseManagement == null) {
						databaseManagement = new ArbDbDatabaseManagement();
						databaseManagement.execute(true, message);
					} else {
						databaseManagement.execute(false, message);
					}
				} catch (Exception e) {
					ArbDbGlobal.addError("DB204", e);
				}
			};
		});
	}

	/**
	 * Turns any exception from the global connection open into a false result, so callers only
	 * need to test the boolean.
	 */
	public boolean openConnection2() {
		ArbDbGlobal.addMes("++++++++openConnection");
		try {
			return ArbDbGlobal.openConnection(this);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB070", e);
			return false;
		}
	}

	@Override
	public void reloadLanguageReg() {
		super.reloadLanguageReg();
		// The billing setup runs after each registry language reload and after the base class has
		// finished its own reload.
		startBilling();
	}

	public void reloadLang() {
		try {
			// When userGUID equals the fixed GUID constant, the database language index is used;
			// otherwise the user's language index is used.
			if (ArbDbGlobal.userGUID.equals("00000000-0000-0000-0000-000000000000")) {
				ArbDbGlobal.reloadLang(this, ArbDbSetting.indexLangDB);
			} else {
				ArbDbGlobal.reloadLang(this, ArbDbSetting.indexLangUser);
			}

			// Must since language
			this.runOnUiThread(new Runnable() {
				public void run() {
					reloadLanguageLayout();
				}
			});
		} catch (Exception e) {
			ArbDbGlobal.addError("DB071", e);
		}
	}

	// Check security
	public void reloadSecurity() {
		try {
			// Any exception from the key check is logged, not rethrown, so callers go on as
			// normal.
			ArbDbSecurity.chackKey(this);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB350", e);
		}
	}

	// Reload language layout 1
	public void reloadLanguageLayout() {
		try {
			// The layout direction is applied before the title is rebuilt, so the title text is
			// placed according to the new language.
			ArbDbGlobal.setLayoutLang(this, R.id.layout_title);
			reloadTitle();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB072", e);
		}
	}

	@Override
	public void showProgram() {
		super.showProgram();

		// Now is main
		try {
			// Runs on the UI thread because showProgram is reached from the connection worker
			// thread in openConnection.
			runOnUiThread(new Runnable() {
				public void run() {
					// When startLangDB is set, the language dialog opens first and its dismiss
					// listener then calls showLogin; otherwise the login opens directly.
					if (ArbDbSetting.startLangDB) {
						startLanguage();
					} else {
						showLogin();
					}
				}
			});
		} catch (Exception e) {
			ArbDbGlobal.addError("DB073", e);
		}
	}

	/**
	 * Called from login on the UI thread. Each image gets a tag and its own main_click instance,
	 * and all clicks are routed through the tag comparison in main_click.
	 */
	public void startMenu() {
		// Menu
		try {
			ImageView view = (ImageView) findViewById(R.id.imageMenu);
			view.setTag(menuID);
			view.setOnClickListener(new main_click());

			// Gray
			view = (ImageView) findViewById(R.id.imageGray);
			view.setTag(grayID);
			view.setOnClickListener(new main_click());

			// Blue
			view = (ImageView) findViewById(R.id.imageBlue);
			view.setTag(blueID);
			view.setOnClickListener(new main_click());

			// Green
			view = (ImageView) findViewById(R.id.imageGreen);
			view.setTag(greenID);
			view.setOnClickListener(new main_click());

			// Calc
			view = (ImageView) findViewById(R.id.imageCalc);
			view.setTag(calcID);
			view.setOnClickListener(new main_click());

			// Active
			view = (ImageView) findViewById(R.id.imageActive);
			view.setTag(activeID);
			view.setOnClickListener(new main_click());

			// The activation row is shown only in demo mode; otherwise it keeps whatever
			// visibility the layout gives it.
			if (ArbDbSecurity.isDemo()) {
				findViewById(R.id.linearActive).setVisibility(View.VISIBLE);
			}

			TextView textView = (TextView) findViewById(R.id.textTitle);
			// A long press on the title shows the processor message through processor_click; it is
			// not part of the tag dispatch.
			textView.setOnLongClickListener(new processor_click());

			// Clicker
			// Socket
			view = (ImageView) findViewById(R.id.imageServer);
			view.setTag(socketID);
			view.setOnClickListener(new main_click());

			// Printer
			view = (ImageView) findViewById(R.id.imagePrinter);
			view.setTag(printerID);
			view.setOnClickListener(new main_click());

			// balanceID
			textView = (TextView) findViewById(R.id.textBalanceAcc);
			textView.setTag(balanceID);
			textView.setOnClickListener(new main_click());

			textView = (TextView) findViewById(R.id.textBalancePOS);
			textView.setTag(balanceID);
			textView.setOnClickListener(new main_click());

			// The printer area is hidden in sync apps and in SmartPos mode, which also makes
			// printerID clicks unreachable there.
			if (ArbDbGlobal.isAppSync() || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
				findViewById(R.id.layoutPrinter).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB361", e);
		}
	}

	/**
	 * Applies size and colour to the main layout, then marks the active style box. For example,
	 * styleIndex 2 shows the green box in its selected form and the other two plain; any value
	 * other than 1 or 2 selects gray.
	 */
	public void reloadStyle() {
		try {
			setSizeLayout(this, R.id.layout_main, ArbDbSetting.typeSize);
			ArbDbGlobal.setColorLayout(this, R.id.layout_main, false);

			ImageView viewGray = (ImageView) findViewById(R.id.imageGray);
			ImageView viewBlue = (ImageView) findViewById(R.id.imageBlue);
			ImageView viewGreen = (ImageView) findViewById(R.id.imageGreen);
			if (ArbDbSetting.styleIndex == 1) {
				viewGray.setImageResource(R.drawable.arb_db_box_grey);
				viewBlue.setImageResource(R.drawable.arb_db_box_blue_true);
				viewGreen.setImageResource(R.drawable.arb_db_box_green);
			} else if (ArbDbSetting.styleIndex == 2) {
				viewGray.setImageResource(R.drawable.arb_db_box_grey);
				viewBlue.setImageResource(R.drawable.arb_db_box_blue);
				viewGreen.setImageResource(R.drawable.arb_db_box_green_true);
			} else {
				viewGray.setImageResource(R.drawable.arb_db_box_grey_true);
				viewBlue.setImageResource(R.drawable.arb_db_box_blue);
				viewGreen.setImageResource(R.drawable.arb_db_box_green);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB086", e);
		}
	}

	public void showLogin() {
		try {
			// Each call builds a new login dialog and replaces the stored reference, so a later
			// scan result with code 9 goes to the newest dialog.
			loginDialog = new ArbDbLogin();
			ArbDbGlobal.addMes("showLogin");
		} catch (Exception e) {
			ArbDbGlobal.addError("DB320", e);
		}
	}

	public void showMenu(View v) {

	}

	/**
	 * Reads the view's tag as an Integer and runs the matching action. A view whose tag is missing
	 * or not an Integer throws, and the exception is logged under DB076.
	 */
	public class main_click implements View.OnClickListener {
		// Click
		public void onClick(View v) {
			try {
				int id = (Integer)v.getTag();
				if (id == activeID) {
					openActive1();
				} else if (id == menuID) {
					showMenu(v);
				} else if (id == grayID) {
					// The style numbers passed here match the styleIndex values reloadStyle
					// checks: 0 gray, 1 blue, 2 green.
					setStyle(0);
				} else if (id == blueID) {
					setStyle(1);
				} else if (id == greenID) {
					setStyle(2);
				} else if (id == calcID) {
					// Calc
					try {
						// Tries to start the calculator app directly; if that throws, the catch
						// opens the app through ArbInternet.openApp.
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.taldavik.scientific");
						startActivity(launchIntent);
					} catch (Exception e) {
						ArbInternet.openApp(ArbDbMainActivity.this, "com.taldavik.scientific");
					}
				} else if (id == socketID) {
					clickSocket();
				} else if (id == printerID) {
					clickPrinter();
				} else if (id == settingID) {
					showSetting();
				} else if (id == balanceID) {
					reloadBalance("balanceID");
				}
			} catch (Exception e) {
				ArbDbGlobal.addError("DB076", e);
			}
		}
	}

	public class processor_click implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			showProcessorMes();
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	}

	public void saveLocation(int type, String guid) {
		//To override
	}

	public void showNewWhat() {
		//To override
	}

	public void showStartHelp() {
		//To override
	}

	public void showProgramAfterLogin() {
		//To override
	}

	public void shareApp() {
		ArbInternet.shareApp(this);
	}

	public void reloadTitle() {
		try {
			TextView textView = (TextView)findViewById(R.id.textTitle);
			// The title string is parsed as HTML, so markup in the translated resource is shown as
			// formatting.
			textView.setText(Html.fromHtml(getLang(R.string.app_title), null, null));

			textView = (TextView)findViewById(R.id.textActive);
			String text = "";
			if (ArbDbSecurity.isDemo()) {
				// In demo mode the text combines the limited-version label, the bill limit from
				// ArbDbConst.maxBillsDemo() and the entry label; when neither demo nor
				// isApplication1 applies, it stays empty.
				text = getLang(R.string.limited_version) + " " + Integer.toString(ArbDbConst.maxBillsDemo())  + " " + getLang(R.string.entry);
			} else if (ArbDbGlobal.isApplication1()) {
				text = ArbDbSecurity.getTitleActive();
			}
			textView.setText(text);
			// With automatic right-to-left handling on, the activation row is left-aligned and
			// vertically centred.
			if (isUseRightAutoLang) {
				LinearLayout layout = (LinearLayout)findViewById(R.id.layoutActive);
				layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB111", e);
		}
	}

	public void setStyle(int style) {
		//To override
	}

	/**
	 * Runs the default account and customer scripts first; the materials script runs only when
	 * isMa is true. An exception in any script stops the remaining scripts and is logged under
	 * DB133.
	 */
	public void startAccountDef(boolean isMa) {
		try {
			// Bank - Cash - Cust
			ArbDbGlobal.con().executeFile(R.raw.account_def, ArbSQLClass.ConvertFile.None);
			ArbDbGlobal.con().executeFile(R.raw.customer_def, ArbSQLClass.ConvertFile.None);

			// Materials
			if (isMa) {
				ArbDbGlobal.con().executeFile(R.raw.materials_def, ArbSQLClass.ConvertFile.None);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB133", e);
		}
	}

	/**
	 * Turns on the exit confirmation and marks the app to close once a subscription purchase
	 * completes in updateBill.
	 */
	public void setDemo() {
		isDoubleClose = true;
		isCloseAppDemoBuy = true;
	}

	public void logout() {
		try {
			// User Log
			addUserLog(ArbDbClass.StateUserLog.Logout);

			// Auto-login is turned off and the saved credentials are cleared and written to the
			// registry, so the next start asks for login again.
			if (ArbDbSetting.isLoginUserAuto) {
				ArbDbSetting.isLoginUserAuto = false;
				ArbDbSetting.loginUserName = "";
				ArbDbSetting.loginUserPass = "";
				ArbDbSetting.writeRegister();
			}

			ArbDbGlobal.addMes("logout");
			// With isDoubleClose false, finish() returns without showing the exit dialog while the
			// login screen is up.
			isDoubleClose = false;

			findViewById(R.id.linearLayoutSplash).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutMain).setVisibility(View.GONE);

			// Show User
			showLogin();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB081", e);
		}
	}

	/**
	 * Convenience overload that opens the activity with no extras.
	 */
	public void showActivityReconnect(Class<?> class1) {
		showActivityReconnect(class1, null);
	}

	public void showActivityReconnect(final Class<?> class1, final TParameterActivity[] parameter) {
		try {

			// SQLite2 connections skip the connection check and open the activity at once, with no
			// progress dialog and no worker thread.
			if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.SQLite2) {
				showActivity(class1, parameter);
				return;
			}

			final ProgressDialog pd = ProgressDialog.show(this, "", getLang(R.string.meg_open_please_wait), true);

			new Thread() {
				public void run() {
					try {
						// The connection check runs on a worker thread, and only when it succeeds
						// is the activity started, posted back to the UI thread.
						if (ArbDbGlobal.isCheckConnect(ArbDbMainActivity.this)) {

							runOnUiThread(new Runnable() {
								public void run() {
									try {
										showActivity(class1, parameter);
									} catch (Exception e) {
										ArbDbGlobal.addError("DB351", e);
									}
								}
							});
	                    } else {
	                    	showMes(R.string.meg_error_connecting_database);
	                    }
					} catch (Exception e) {
						ArbDbGlobal.addError("DB352", e);
					} finally {
						// The progress dialog is cancelled in finally, so it closes on success,
						// failure and exception alike.
						pd.cancel();
					}
				};
			}.start();

		} catch (Exception e) {
			ArbDbGlobal.addError("DB353", e);
		}
	}

	/**
	 * Copies each parameter into the intent using the value field that matches its type; a
	 * parameter whose type matches none of the four branches is skipped. A null array starts the
	 * activity with no extras.
	 */
	public void showActivity(Class<?> class1, TParameterActivity[] parameter) {
		try {
			Intent intent = new Intent(this, class1);
			if (parameter != null) {
				for (int i =0; i < parameter.length; i++) {
					if (parameter[i].type == TTypeParameter.Integer) {
						intent.putExtra(parameter[i].name, parameter[i].valueInt);
					} else if (parameter[i].type == TTypeParameter.String) {
						intent.putExtra(parameter[i].name, parameter[i].valueStr);
					} else if (parameter[i].type == TTypeParameter.Guid) {
						intent.putExtra(parameter[i].name, parameter[i].valueGuid);
					} else if (parameter[i].type == TTypeParameter.Boolean) {
						intent.putExtra(parameter[i].name, parameter[i].valueBool);
					}
				}
			}

			startActivity(intent);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB354", e);
		}
	}

	/**
	 * Hook for subclasses; this body always returns the fixed marker string.
	 */
	public String setGetOperationClient(String operationGet, String dataGet) {
		//To override
		return "err@r";
	}

	/**
	 * Builds a one-element parameter array of type Guid. The getParameterInt and getParameterBool
	 * helpers below follow the same pattern for their types.
	 */
	public TParameterActivity[] getParameterGUID(String paraName, String paraValue) {
		TParameterActivity[] parameter = new TParameterActivity[1];
		parameter[0] = new TParameterActivity();
		parameter[0].type = TTypeParameter.Guid;
		parameter[0].name = paraName;
		parameter[0].valueGuid = paraValue;
		return parameter;
	}

	public TParameterActivity[] getParameterInt(String paraName, int paraValue) {
		TParameterActivity[] parameter = new TParameterActivity[1];
		parameter[0] = new TParameterActivity();
		parameter[0].type = TTypeParameter.Integer;
		parameter[0].name = paraName;
		parameter[0].valueInt = paraValue;
		return parameter;
	}

	public TParameterActivity[] getParameterBool(String paraName, boolean paraValue) {
		TParameterActivity[] parameter = new TParameterActivity[1];
		parameter[0] = new TParameterActivity();
		parameter[0].type = TTypeParameter.Boolean;
		parameter[0].name = paraName;
		parameter[0].valueBool = paraValue;
		return parameter;
	}

	/**
	 * One named extra for showActivity. Only the value field that matches type is read; the others
	 * keep their defaults.
	 */
	public class TParameterActivity {
		public String name = "";
		public String valueStr = "";
		public String valueGuid = "00000000-0000-0000-0000-000000000000";
		public int valueInt = 0;
		public boolean valueBool = false;
		/**
		 * Defaults to String, so a parameter that only has its name set is sent as an empty string
		 * extra.
		 */
		public TTypeParameter type = TTypeParameter.String;
	}

	public enum TTypeParameter {
		Integer, String, Guid, Boolean
	}

	/**
	 * Sync apps check against the Hosts table unless the mode is Admin1; every other case checks
	 * against the Users table.
	 */
	public boolean setUserSql(String user, String latinUser, String pass) {
		ArbDbGlobal.addMes("setUserSql: " + user);
		if (ArbDbGlobal.isAppSync() && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Admin1) {
			return setUserSqlSync(user, latinUser, pass);
		} else {
			return setUserSqlApp(user, latinUser, pass);
		}
	}

	public boolean setUserSqlSync(String user, String latinUser, String pass) {
		try {

			// The password is encrypted and trimmed before the query, so the comparison uses the
			// stored encrypted form and never the plain text.
			pass = ArbDbGlobal.encrypt(pass).trim();
			String queryPassSync = " Password = " + sqlQuote(pass) + " ";

			boolean ret = false;
			ArbDbCursor cursor = null;
			try {

				// A failed connection check shows an error and returns false before any query
				// runs; the finally block still runs with a null cursor.
				if (!ArbDbGlobal.isCheckConnect(ArbDbGlobal.activity)) {
					ArbDbGlobal.showMes(R.string.meg_error_connecting_database);
					return false;
				}

				// Hosts table
				String sql = "select GUID, Name, LatinName, IsViewPos, UserBillGUID, PosPatternsGUID from Hosts where (IsView = 1) and  " + queryPassSync;
				cursor = ArbDbGlobal.con().rawQuery(sql);
				cursor.moveToFirst();

				// Only rows whose password matches are returned, and the loop then matches the
				// name in code: first user against Name or LatinName, exactly or ignoring case,
				// then latinUser only when it is not empty. For example, user "admin" matches Name
				// "Admin" through the uppercase comparison.
				while (!cursor.isAfterLast()) {
					String name = cursor.getStr("Name");
					String latinName = cursor.getStr("LatinName");
					boolean isValid = false;

					if (user.equals(name) || user.equals(latinName) || user.toUpperCase().equals(name.toUpperCase()) || user.toUpperCase().equals(latinName.toUpperCase())) {
						isValid = true;
					}

					if (!isValid && !latinUser.equals("")) {
						if (latinUser.equals(name) || latinUser.equals(latinName) || latinUser.toUpperCase().equals(name.toUpperCase()) || latinUser.toUpperCase().equals(latinName.toUpperCase())) {
							isValid = true;
						}
					}

					// The first matching row wins: its user, host, POS pattern and view flag are
					// copied into ArbDbGlobal and the loop ends. setUser is always called with
					// isAdmin true on this path.
					if (isValid) {
						ret = true;

						ArbDbGlobal.userGUID = cursor.getGuid("UserBillGUID");
						ArbDbGlobal.hostGUID = cursor.getGuid("GUID");

						ArbDbGlobal.posPatternsUserGUID = cursor.getGuid("PosPatternsGUID");
						ArbDbGlobal.isViewPosHost = cursor.getBool("IsViewPos");

						ArbDbClass.CustomizeUsers custUser = new ArbDbClass.CustomizeUsers();
						setUser(ArbDbGlobal.userGUID, custUser, user, true);
						break;
					} // end of if

					cursor.moveToNext();
				} // end of while
			} finally {
				// The cursor is closed in finally, so it is released even after the early break or
				// an exception.
				if (cursor != null) {
					cursor.close();
				}
			}
			// False when no row matched; no message is shown in that case.
			return ret;

		} catch (Exception e) {
			ArbDbGlobal.addError("DB082", e);
			return false;
		}
	}

	public boolean setUserSqlApp(String user, String latinUser, String pass) {
		try {
			if (!ArbDbGlobal.isCheckConnect(ArbDbGlobal.activity)) {
				ArbDbGlobal.showMes(R.string.meg_error_connecting_database);
				return false;
			}

			String passEncrypt = ArbDbGlobal.encrypt(pass).trim();
			// Matches either the main password or a non-empty offline password, so a user can log
			// in with either one. The online check further down narrows this to the main password.
			String queryPass = " ((Password = " + sqlQuote(passEncrypt) + ")";
			queryPass += " or (PasswordOffline <> '' and PasswordOffline = " + sqlQuote(passEncrypt) + ")) ";

			boolean ret = false;
			ArbDbCursor cursor = null;
			try {
				// Users table
				String sql = "select GUID, Name, LatinName, Password, IsShowPatternsOnly, PrinterGUID, GroupGUID, StoreAccGUID, CostGUID, StoreGUID, BranchGUID, CustAccGUID,";
				sql += " CashAccGUID, IsShowAccountOnly, BankAccGUID, MaxDiscRate, IsDistribution, IsAdmin,";
				// CountOptions counts the user's UserPower rows in the same query; a non-admin
				// with zero rows is refused entry below.
				sql += " (select count(*) from UserPower where ParentGUID = Users.GUID) as CountOptions from Users where (IsView = 1) and  " + queryPass;
				cursor = ArbDbGlobal.con().rawQuery(sql);
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					String name = cursor.getStr("Name");
					String latinName = cursor.getStr("LatinName");
					int countOptions = cursor.getInt("CountOptions");
					boolean isAdmin = cursor.getBool("IsAdmin");
					boolean isValid = false;

					if (user.equals(name) || user.equals(latinName) || user.toUpperCase().equals(name.toUpperCase()) || user.toUpperCase().equals(latinName.toUpperCase())) {
						isValid = true;
					}

					if (!isValid && !latinUser.equals("")) {
						if (latinUser.equals(name) || latinUser.equals(latinName) || latinUser.toUpperCase().equals(name.toUpperCase()) || latinUser.toUpperCase().equals(latinName.toUpperCase())) {
							isValid = true;
						}
					}

					// The checks run in order, and each failure shows its own message and returns
					// false: a distribution user outside Distribution mode, then a non-admin in
					// SmartPos mode, then a non-admin with no permissions, then a wrong main
					// password when online.
					if (isValid) {

						if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution && cursor.getBool("IsDistribution")) {
							ArbDbGlobal.showMes(R.string.mes_you_permission_access);
							return false;
						} else if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos && !isAdmin) {
							ArbDbGlobal.showMes(R.string.mes_you_permission_access);
							return false;
						}

						if ((isAdmin == false && countOptions == 0)) {
							ArbDbGlobal.showMes(R.string.mes_you_permission_enter);
							return false;
						}

						// When online, a match on the offline password alone is not enough: the
						// Password column must equal the encrypted input.
						if (!ArbDbGlobal.isConOffline1) {
							// Online
							String password = ArbDbGlobal.encrypt(pass).trim();
							if (!cursor.getStr("Password").equals(password)) {
								// Key not valid
								ArbDbGlobal.showMes(R.string.mes_you_not_permission_log_database);
								return false;
							}
						}

						ret = true;
						// Copies the user's defaults (cost centre, branch, store, accounts,
						// discount limit, display limits, group and printer) into a CustomizeUsers
						// object passed to setUser.
						ArbDbClass.CustomizeUsers custUser = new ArbDbClass.CustomizeUsers();
						String userGUID = cursor.getGuid("GUID");
						custUser.costGUID = cursor.getGuid("CostGUID");
						custUser.branchGUID = cursor.getGuid("BranchGUID");
						custUser.storeGUID = cursor.getGuid("StoreGUID");
						custUser.custAccGUID = cursor.getGuid("CustAccGUID");
						custUser.cashAccGUID = cursor.getGuid("CashAccGUID");
						custUser.bankAccGUID = cursor.getGuid("BankAccGUID");
						custUser.maxDiscRate = cursor.getDouble("MaxDiscRate");
						custUser.isShowAccountOnly = cursor.getBool("IsShowAccountOnly");
						custUser.isShowPatternsOnly = cursor.getBool("IsShowPatternsOnly");
						custUser.groupGUID = cursor.getGuid("GroupGUID");
						custUser.storeAccGUID = cursor.getGuid("StoreAccGUID");
						custUser.printerGUID = cursor.getGuid("PrinterGUID");
						setUser(userGUID, custUser, user, isAdmin);
						break;
					} // end of if

					cursor.moveToNext();
				} // end of while
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return ret;

		} catch (Exception e) {
			ArbDbGlobal.addError("DB082", e);
			return false;
		}
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside it; for example a'b becomes
	 * 'a''b', and null becomes ''.
	 */
	private static String sqlQuote(String value) {
		return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
	}

	/**
	 * Stores the user GUID, saves the user name when the login dialog's save option is on, and
	 * continues into login. The customization object and isAdmin are not used here and are left to
	 * overriding classes.
	 */
	public void setUser(String userGUID, ArbDbClass.CustomizeUsers customUsers, String userName, boolean isAdmin) {
		//To override
		try {
			ArbDbGlobal.userGUID = userGUID;
			if (ArbDbLogin.isSaveLogin) {
				ArbDbSetting.setUser(userName);
			}
			login();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB182", e);
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from a worker; it shows the app version, the
	 * connection text and the given user name.
	 */
	public void setStatusMain(final String userName) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					TextView textView = (TextView) findViewById(R.id.textVersion);
					textView.setText(ArbGlobal.getVersionName(ArbDbMainActivity.this));
					textView = (TextView) findViewById(R.id.textDatabase);
					textView.setText(ArbDbGlobal.con().connection.text);
					textView = (TextView) findViewById(R.id.textUsername);
					textView.setText(userName);
				} catch (Exception e) {
					ArbDbGlobal.addError("DB181", e);
				}
			}
		});
	}

	public void login() {
		// Now is main
		try {
			// Set before the menu is built, so from now on a back press shows the exit
			// confirmation and does not return at once.
			isDoubleClose = true;

			runOnUiThread(new Runnable() {
				public void run() {
					startMenu();
				}
			});

			// Check open start Version
			if (ArbDbSetting.isStartDemo()) {
				ArbDbSetting.setStartDemo();
				// Show Window of Version
				runOnUiThread(new Runnable() {
					public void run() {
						startDB();
					}
				});
			} else {
				showStartHelp();
			}

		} catch (Exception e) {
			ArbDbGlobal.addError("DB087", e);
		}
	}

	@Override
	public void finish() {
		// Never calls super.finish(); while isDoubleClose is false the call does nothing, and
		// otherwise closing happens only through quit() after the user confirms.
		if (!isDoubleClose) {
			return;
		}

		try {
			// OK Cancel
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getLang(R.string.meg_out_program));
			builder.setCancelable(false);
			builder.setPositiveButton(getLang("OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					quit();
				}
			});
			builder.setNegativeButton(getLang("Cancel"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert11 = builder.create();
			alert11.show();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB088", e);
		}

	}

	@Override
	public boolean quit() {

		// Closing is handed to closeAll, and true is always returned.
		closeAll();

		return true;
	}

	@Override
	public void showMes(String mes) {
		try {
			ArbDbGlobal.showMes(mes);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB085", e);
		}
	}

	@Override
	public void showMes(int id) {
		try {
			ArbDbGlobal.showMes(id);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB085", e);
		}
	}

	/**
	 * State of the first-run database dialog. isDialogStartDB stays true until a button is
	 * pressed, and while it is true the dismiss listener shows the dialog again.
	 */
	private Dialog dialogStartDB;
	private ArbDbTypePartPos spinnerTypePos;
	private ArbDbCurrencySetupSpinner spinnerCurrencySetup;
	private boolean isDialogStartDB = true;

	/**
	 * Saves the currency and POS type choices, clears isDialogStartDB so dismissing does not bring
	 * the dialog back, then acts on the button tag: 2 loads demo data through startDemoDB, 1 runs
	 * startAccountDef(true), 0 creates nothing. Start help follows in every case.
	 */
	private class start_db_clicker implements View.OnClickListener {
		// Click
		public void onClick(View v) {
			try {

				spinnerCurrencySetup.save();
				ArbDbSetting.setPartPosType1(spinnerTypePos.getIndex());
				isDialogStartDB = false;
				int id = (Integer) v.getTag();

				if (id == 2) {
					startDemoDB(ArbDbMainActivity.this);
				} else if (id == 1) {
					startAccountDef(true);
				}

				dialogStartDB.dismiss();
				showStartHelp();
			} catch (Exception e) {
				ArbDbGlobal.addError("DB090", e);
			}
		}
	}

	public void startDemoDB(ArbDbPartActivity base) {
		// To override
	}

	/**
	 * Builds the undismissable first-run dialog; its three buttons carry tags 2, 1 and 0, and
	 * start_db_clicker reads those tags.
	 */
	public void startDB() {
		try {
			isDialogStartDB = true;

			dialogStartDB = new Dialog(this);
			dialogStartDB.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogStartDB.setContentView(R.layout.arb_db_start);
			ArbDbGlobal.setLayoutLang(dialogStartDB, R.id.layout_main);

			// Title
			ArbDbGlobal.setColorLayout(null, dialogStartDB, R.id.layout_main, true);
			TextView textView = (TextView) dialogStartDB.findViewById(R.id.textTitle);
			textView.setText(getLang(R.string.database));

			// Clicker
			Button button = (Button) dialogStartDB.findViewById(R.id.buttonTrial);
			button.setTag(2);
			button.setOnClickListener(new start_db_clicker());

			Button buttonSimplified = (Button) dialogStartDB.findViewById(R.id.buttonSimplified);
			buttonSimplified.setTag(1);
			buttonSimplified.setOnClickListener(new start_db_clicker());

			Button buttonEmpty = (Button) dialogStartDB.findViewById(R.id.buttonEmpty);
			buttonEmpty.setTag(0);
			buttonEmpty.setOnClickListener(new start_db_clicker());

			spinnerTypePos = (ArbDbTypePartPos) dialogStartDB.findViewById(R.id.spinnerTypePos);
			spinnerTypePos.execute(this);
			// POS type index 1 is the default; the mode checks below reset it to 0 and hide or
			// disable controls.
			spinnerTypePos.setIndex(1);

			// In SmartPos, Pocket, Business1 and Simplified modes the POS type is fixed at 0, its
			// selector is hidden, and the trial button is disabled.
			if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket ||
					ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified) {
				spinnerTypePos.setIndex(0);
				dialogStartDB.findViewById(R.id.layoutTypePos).setVisibility(View.GONE);

				button.setEnabled(false);
			}

			// Pos
			if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
				spinnerTypePos.setIndex(0);
				button.setEnabled(false);

				button = (Button) dialogStartDB.findViewById(R.id.buttonSimplified);
				button.setText(getLang(R.string.create));
			}

			// SmartPos also hides the empty-database button, leaving the relabelled simplified
			// button as the way forward.
			if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
				spinnerTypePos.setIndex(0);
				dialogStartDB.findViewById(R.id.buttonEmpty).setVisibility(View.GONE);
				dialogStartDB.findViewById(R.id.layoutTypePos).setVisibility(View.GONE);


				// Pos
				button = (Button) dialogStartDB.findViewById(R.id.buttonSimplified);
				button.setText(getLang(R.string.create));
			}

			spinnerCurrencySetup = (ArbDbCurrencySetupSpinner) dialogStartDB.findViewById(R.id.spinnerCurrencySetup);
			spinnerCurrencySetup.execute(this);

			dialogStartDB.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					// Shows the dialog again after any dismiss that did not come from a button, so
					// setup cannot be skipped.
					if (isDialogStartDB) {
						dialogStartDB.show();
					}
				}
			});

			dialogStartDB.setCanceledOnTouchOutside(false);
			dialogStartDB.setCancelable(false);
			dialogStartDB.show();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB100", e);
		}
	}

	private Dialog dialogLanguage;

	public void startLanguage() {
		try {
			// Client SQL connections and offline mode skip the language choice and go straight to
			// login.
			if (ArbDbGlobal.getTypeMain() == ArbSQLClass.TypeSQL.ClientSQL || ArbDbGlobal.isConOffline1) {
				showLogin();
				return;
			}

			dialogLanguage = new Dialog(this);
			dialogLanguage.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogLanguage.setContentView(R.layout.arb_db_lang);

			ArbDbGlobal.setColorLayout(null, dialogLanguage, R.id.layout_main, true);
			TextView textView = (TextView) dialogLanguage.findViewById(R.id.textTitle);
			textView.setText(getLang(R.string.acc_language));

			Button button = (Button) dialogLanguage.findViewById(R.id.buttonEnglish);
			// Each button's tag is the language index passed to setStartLang; the tags do not
			// follow the button order, for example Turkish is 3 and French is 2.
			button.setTag(0);
			button.setOnClickListener(new language_db_clicker());

			// Arabic
			button = (Button) dialogLanguage.findViewById(R.id.buttonArabic);
			button.setTag(1);
			button.setOnClickListener(new language_db_clicker());

			// Turkish
			button = (Button) dialogLanguage.findViewById(R.id.buttonTurkish);
			button.setTag(3);
			button.setOnClickListener(new language_db_clicker());

			// French 
			button = (Button) dialogLanguage.findViewById(R.id.buttonFrench);
			button.setTag(2);
			button.setOnClickListener(new language_db_clicker());

		        // German	 
			button = (Button) dialogLanguage.findViewById(R.id.buttonGerman);
			button.setTag(5);
			button.setOnClickListener(new language_db_clicker());

			// Russian
			button = (Button) dialogLanguage.findViewById(R.id.buttonRussian);
			button.setTag(4);
			button.setOnClickListener(new language_db_clicker());

			// Spanish
			button = (Button) dialogLanguage.findViewById(R.id.buttonSpanish);
			button.setTag(6);
			button.setOnClickListener(new language_db_clicker());

			// Italian
			button = (Button) dialogLanguage.findViewById(R.id.buttonItalian);
			button.setTag(7);
			button.setOnClickListener(new language_db_clicker());

			button = (Button) dialogLanguage.findViewById(R.id.buttonChinese);
			button.setTag(8);
			button.setOnClickListener(new language_db_clicker());

			button = (Button) dialogLanguage.findViewById(R.id.buttonIndonesian);
			button.setTag(10);
			button.setOnClickListener(new language_db_clicker());

			button = (Button) dialogLanguage.findViewById(R.id.buttonJapanese);
			button.setTag(11);
			button.setOnClickListener(new language_db_clicker());

			// Dutch
			button = (Button) dialogLanguage.findViewById(R.id.buttonDutch);
			button.setTag(12);
			button.setOnClickListener(new language_db_clicker());

			// Portuguese
			button = (Button) dialogLanguage.findViewById(R.id.buttonPortuguese);
			button.setTag(9);
			button.setOnClickListener(new language_db_clicker());

			// Hindi
			button = (Button) dialogLanguage.findViewById(R.id.buttonHindi);
			button.setTag(13);
			button.setOnClickListener(new language_db_clicker());

			button = (Button) dialogLanguage.findViewById(R.id.buttonKurdish);
			button.setTag(14);
			button.setOnClickListener(new language_db_clicker());

			dialogLanguage.setCanceledOnTouchOutside(false);
			dialogLanguage.setCancelable(false);
			dialogLanguage.show();

			// The listener is attached after show(); when the dialog is dismissed the language is
			// saved and login opens.
			dialogLanguage.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					ArbDbSetting.saveLanguage();
					showLogin();
				}
			});

		} catch (Exception e) {
			ArbDbGlobal.addError("DB091", e);
		}
	}

	private class language_db_clicker implements View.OnClickListener {
		// Click
		public void onClick(View v) {
			try {
				Button button = (Button)v;
				int id = (Integer) v.getTag();
				// The button text is only used in the confirmation message; the Integer tag
				// carries the language index.
				setConfirmationLanguage(id, button.getText().toString());
			} catch (Exception e) {
				ArbDbGlobal.addError("DB092", e);
			}
		}
	}

	private void setConfirmationLanguage(final int index, String mes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Builds the prompt from the resource string and the quoted language name, reading strings
		// with getString and not getLang.
		mes = getString(R.string.arb_mes_want_continue_language) + " '" + mes + "'";

		builder.setMessage(mes);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.arb_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// On confirmation the language is applied before the dialog is dismissed, so
					// the dismiss listener saves the new value and then opens login.
					setStartLang(index);
					dialogLanguage.dismiss();
				} catch (Exception e) {
					ArbDbGlobal.addError("DB092", e);
				}
			}
		});
		// Cancel only closes the confirmation, and the language dialog stays open.
		builder.setNegativeButton(getString(R.string.arb_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	private void setStartLang(int index) {
		// Choosing the language already in use does nothing; otherwise the index is saved, strings
		// are reloaded and the setStartLang hook is called.
		if (index != ArbDbSetting.indexLangDB) {
			ArbDbSetting.indexLangDB = index;
			ArbDbSetting.saveLanguage();

			reloadLang();

			setStartLang();
		}
	}

	public void setStartLang() {
		// To override
	}

	@Override
	public void updateBill(boolean isPayment) {
		super.updateBill(isPayment);

		try {

			// Runs only during a subscription purchase: marks the purchase as a subscription,
			// refreshes the title to drop the demo text, and closes the app if setDemo was called.
			if (isBuyingSubscription) {
				ArbDbSecurity.buyApp.isSubscription = true;
				reloadTitle();
				if (isCloseAppDemoBuy) {
					closeAll();
				}
			}
		} catch (Exception e) {
			// Errors here are written as a plain message, not through addError.
			ArbDbGlobal.addMes("updateBill: " + e.getMessage());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Request code 8 passes the scanned text to database management when it exists; code
			// 14 trims it and sends it to ArbDbSecurity.recoveryQR; code 9 passes it to the open
			// login dialog. A cancelled scan for any of the three shows the cancel message.
			if (requestCode == 8) {
				if (resultCode == RESULT_OK) {
					// handle contact
					String contents = data.getStringExtra("SCAN_RESULT");
					if (databaseManagement != null) {
						// Set Info
						databaseManagement.setInfoDatabase(contents);
					}
				} else if (resultCode == RESULT_CANCELED) {
					// handle cancel
					showMes(getLang(R.string.cancel_barcode));
				}
			} else if (requestCode == 14) {
				if (resultCode == RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT").trim();
					ArbDbSecurity.recoveryQR(contents);
				} else if (resultCode == RESULT_CANCELED) {
					// handle cancel
					showMes(getLang(R.string.cancel_barcode));
				}
			} else if (requestCode == 9) {
				if (resultCode == RESULT_OK) {
					// handle contact
					String contents = data.getStringExtra("SCAN_RESULT");
					if (loginDialog != null) {
						loginDialog.setInfo(contents);
					}
				} else if (resultCode == RESULT_CANCELED) {
					// handle cancel
					showMes(getLang(R.string.cancel_barcode));
				}
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB201", e);
		}
	}

	public void changeLanguageTable1All(boolean isEx, boolean isDemo) {
		try {
			// Does nothing when indexLangDB is 0; any other index rewrites the language tables
			// through ArbChangeLanguageTable.
			if (ArbDbSetting.indexLangDB == 0) {
				return;
			}

			ArbChangeLanguageTable change = new ArbChangeLanguageTable();
			change.changeLanguageTable(this, ArbDbGlobal.con(), ArbDbSetting.indexLangDB, false, isEx, isDemo);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB355", e);
		}
	}

	public void changeLanguageTable1Demo() {
		try {
			ArbChangeLanguageTable change = new ArbChangeLanguageTable();
			change.changeLanguageTable1Demo(ArbDbSetting.indexLangDB);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB356", e);
		}
	}

	/**
	 * Adds one UserLog row with the next number; Login is stored as 0, Logout as 1, and any other
	 * state also as 0.
	 */
	public void addUserLog(ArbDbClass.StateUserLog state) {
		try {
			ArbDbGlobal.addMes(ArbDbGlobal.getSystemID());
			int iState = 0;

			if (state == ArbDbClass.StateUserLog.Login) {
				iState = 0;
			} else if (state == ArbDbClass.StateUserLog.Logout) {
				iState = 1;
			}

			// The number is the current maximum plus one, so with a highest Number of 41 the new
			// row gets 42.
			int number = ArbDbGlobal.getMaxNumber("UserLog") + 1;
			String sql = " insert into UserLog ";
			sql += " (Number, GUID, State, SystemID, UserGUID, ModifiedDate) ";
			sql += " values ";
			sql += " (?, ?, ?, ?, ?, ?) ";

			// Values are bound as parameters, not joined into the SQL text; the row records the
			// system id, the current userGUID and the current time.
			ArbDbStatement statement = ArbDbGlobal.con().compileStatement(sql);
			statement.bindInt(1, number);
			statement.bindGuid(2, ArbDbGlobal.newGuid());
			statement.bindInt(3, iState);
			statement.bindStr(4, ArbDbGlobal.getSystemID());
			statement.bindGuid(5, ArbDbGlobal.userGUID);
			statement.bindDateTime(6, ArbDbGlobal.getDateTimeNow());
			statement.executeInsert();

		} catch (Exception e) {
			addError("DB003", e);
		}
	}

	///////////////////////////////////////////BILLING///////////////////////////////

	private int indexActivePermission = 0;

	public void openActive1() {
		try {

			// The result of this first permission call is discarded; only the second call's result
			// is used in the check below.
			permissionREAD_PHONE_STATE();

			// Check phone state permission
			if (!permissionREAD_PHONE_STATE() && indexActivePermission < 2) {
				ArbDbGlobal.showMes(R.string.meg_please_make_sure_validity);
				indexActivePermission++;
				return;
			}

			// Activation stops when the external storage write check fails; that check receives
			// the active-failed message.
			if (!ArbDbSdcard.isCheckWriteExternal(this, getLang(R.string.active_failed))) {
				return;
			}

			// The activation object is created here and not kept; whatever it does starts from its
			// constructor.
			new ArbDbActive(this);
		} catch (Exception e) {
			addError("DB003", e);
		}

	}

	public void uploadFileInfo() {
		// To override
	}

	/**
	 * Hook for subclasses; this body always returns false.
	 */
	public boolean openClientDatebase() {
		return false;
	}

	public boolean openDB(ArbSQLClass.TConnection connection) {
		return false;
	}

	public void syncInActivity(ArbDbStyleActivity activity) {
		// To override
	}

	public void clickSocket() {
		// To override
	}

	public void clickPrinter() {
		// To override
	}

	public void showSetting() {
		// To override
	}

	public void showSettingBackup(ArbDbStyleActivity activity) {
		// OverRide
	}

	/**
	 * Called from main_click with the tag name as its argument; this class's body is empty.
	 */
	public void reloadBalance(String balanceID) {
	}
}
