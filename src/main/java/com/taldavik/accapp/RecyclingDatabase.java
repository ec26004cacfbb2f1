/*
 * Builds a new accounting database from the open one in one of two modes, chosen by the
 * "isRebuild" intent extra. In recycle mode only setup and master tables are copied, plus optional
 * opening stock and account balances. In rebuild mode every table is copied and row counts are
 * checked afterwards. Both click handlers run their work on a background thread behind a progress
 * dialog. Each path calls checkNameDatabase, createDatabase (which registers the target in the
 * local "db" table) and openDatabase/openConnectionDB, which leave the target connection in the
 * con and connection fields. Every later import and insert writes through con, while source data
 * is read through Global.con(). The isSuccessTrue field carries the outcome from the worker thread
 * to the UI callback, which closes the database, shows the result and finishes the activity.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldavik.acclib.AccountsEdit;
import com.taldavik.acclib.BillsPatternsEdit;
import com.taldavik.acclib.PricePolicySpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbAccountNew;
import com.dalvevex.arbdatabase.ArbDbEntryBondItems;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbImportTable;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbConst;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDeveloper;

public class RecyclingDatabase extends ArbDbStyleActivity {
	private ArbDBEditText editName,editServer, editDatabase, editUsername, editPassword, editPort;
	private RadioButton radioSqlite, radioMysql, radioMSSQL, radioWeb;
	private CheckBox checkMaterialBalances, checkAccountBalances, checkLockFiscalYear;
	private PricePolicySpinner spinnerPricePolicy;
	private AccountsEdit editAccountsFirst, editAccountsProfit;
	private BillsPatternsEdit editBillsPatterns;
	/**
	 * Starts as the all-zero GUID and is replaced in onCreate by a lookup. setAccountBalances uses
	 * it to limit balances to accounts whose FinalGUID matches it, but only when a profit account
	 * is chosen.
	 */
	private String accBudget = "00000000-0000-0000-0000-000000000000";
	/**
	 * Target database connection, set by openConnectionDB and null until a target has been opened.
	 * importTable, the balance writers and the row-count check all use it.
	 */
	private ArbDbSQL con;
	/**
	 * Connection settings built by openDatabase from the form. openConnectionDB reads their type
	 * to choose how the schema script is converted, and the Version option is later taken from
	 * their database name.
	 */
	private ArbSQLClass.TConnection connection;
	/**
	 * Set only by exportDatabase, when the source tables hold at least one row.
	 * clickRebuildDatabase resets it before each run.
	 */
	private boolean isSuccessMes = false;
	/**
	 * Written on the worker thread and read inside the runOnUiThread callback, where getMesExport
	 * uses it to choose between the success and error text.
	 */
	private boolean isSuccessTrue = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycling_database);
		try {
			// getExtras() returns null when the intent has no extras. The call then throws, and
			// the catch at the end skips all remaining setup. Rebuild mode hides the recycle
			// options and the profit-account field, and recycle mode hides the rebuild section.
			if (getIntent().getExtras().getBoolean("isRebuild")){
				((TextView) findViewById(R.id.textTitle)).setText(Global.getLang(R.string.rebuild_database));
				findViewById(R.id.layoutRecyclingDatabase).setVisibility(View.GONE);
				findViewById(R.id.layoutAccountsProfit).setVisibility(View.GONE);
			}else{
				((TextView) findViewById(R.id.textTitle)).setText(Global.getLang(R.string.recycle_balances));
				findViewById(R.id.layoutRebuildDatabase).setVisibility(View.GONE);
			}
			Global.setLayoutLang(RecyclingDatabase.this, R.id.layout_main);
			// Looks up one fixed account GUID. If the result equals the all-zero GUID, the code
			// treats it as not found and falls back to the first top-level account with no final
			// account and Type 2.
			accBudget = Global.conSync().getValueGuid("Accounts", "GUID", "GUID = '57CD48F6-B213-4717-A425-90068E56EFCD'");
			Global.addMes("accBudget: " + accBudget);
			if (accBudget.equals("00000000-0000-0000-0000-000000000000")) {
				accBudget = Global.conSync().getValueGuid("Accounts", "GUID", "ParentGUID = '00000000-0000-0000-0000-000000000000' and FinalGUID = '00000000-0000-0000-0000-000000000000' and Type = 2");
			}
			Global.addMes("accBudget: " + accBudget);
			editName = (ArbDBEditText) findViewById(R.id.editName);
			editServer = (ArbDBEditText) findViewById(R.id.editServer);
			editDatabase = (ArbDBEditText) findViewById(R.id.editDatabase);
			editUsername = (ArbDBEditText) findViewById(R.id.editUsername);
			editPassword = (ArbDBEditText) findViewById(R.id.editPassword);
			editPort = (ArbDBEditText) findViewById(R.id.editPort);
			radioSqlite = (RadioButton) findViewById(R.id.radioSqlite);
			// The client radio is hidden, so the visible choices are SQLite, MySQL, MSSQL and web.
			findViewById(R.id.radioClient).setVisibility(View.GONE);
			radioMysql = (RadioButton) findViewById(R.id.radioMysql);
			radioMSSQL = (RadioButton) findViewById(R.id.radioMSSQL);
			radioWeb = (RadioButton) findViewById(R.id.radioWeb);
			checkLockFiscalYear = (CheckBox) findViewById(R.id.checkLockFiscalYear);
			checkAccountBalances = (CheckBox) findViewById(R.id.checkAccountBalances);
			checkMaterialBalances = (CheckBox) findViewById(R.id.checkMaterialBalances);
			editBillsPatterns = (BillsPatternsEdit) findViewById(R.id.editBillsPatterns);
			// Each lookup widget gets execute(this) before a value is set on it or read from it.
			editBillsPatterns.execute(this);
			editBillsPatterns.setGUID("8DC7CE8C-5275-5CD9-B2DD-89FD4D713CF2");
			spinnerPricePolicy = (PricePolicySpinner) findViewById(R.id.spinnerPricePolicy);
			spinnerPricePolicy.execute(this);
			// Index 1 is the default price policy. setMaterialBalances passes the selected index
			// to Materials.getCost to price opening stock.
			spinnerPricePolicy.setSelection(1);
			editAccountsFirst = (AccountsEdit) findViewById(R.id.editAccountsFirst);
			editAccountsFirst.execute(this);
			editAccountsFirst.setGUID("7A6A6172-8912-405D-92A5-7059E5464F4F");
			// If the uppercase GUID did not resolve and getGUID still returns the all-zero value,
			// the same GUID is tried again in lowercase.
			if (editAccountsFirst.getGUID().equals("00000000-0000-0000-0000-000000000000")) {
				editAccountsFirst.setGUID("7A6A6172-8912-405D-92A5-7059E5464F4F".toLowerCase());
			}
			editAccountsProfit = (AccountsEdit) findViewById(R.id.editAccountsProfit);
			// The label view is attached before execute, so the widget has it when it is bound.
			editAccountsProfit.textViewID = (TextView) findViewById(R.id.textAccountsProfit);
			editAccountsProfit.execute(this);
			// A change on any of these three radios re-runs changeTypeSQL, so the server fields
			// follow the SQLite choice.
			radioSqlite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					changeTypeSQL();
				}
			});
			radioMysql.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					changeTypeSQL();
				}
			});
			radioMSSQL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					changeTypeSQL();
				}
			});
			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new menu_click());
			((ImageView) findViewById(R.id.imageBarcode)).setOnClickListener(new barcode_click());
			Global.setColorLayout(RecyclingDatabase.this, R.id.layout_main, true);
			// Fills in the default name (database label plus current year) and then makes it
			// unique against existing entries. changeTypeSQL sets the initial enabled state of the
			// server fields.
			editName.setText(getTextDatabase());
			checkNameDatabase();
			changeTypeSQL();
			gravityLayoutView(R.id.layoutTitleMain1);
			gravityLayoutView(R.id.layoutTitleMain2);
			((TextView) findViewById(R.id.textOption1)).setGravity(Gravity.CENTER);
			((TextView) findViewById(R.id.textOption2)).setGravity(Gravity.CENTER);
			setTab();
		} catch (Exception e) {
			Global.addError("Acc334", e);
		}
	}

	/**
	 * Adds two tabs, general and database info, and selects the first. setup() must be called
	 * before addTab because the TabHost is found by id rather than hosted by a TabActivity.
	 */
	public void setTab(){
		try {
			final TabHost tabHost = (TabHost) findViewById(R.id.tab_host);
			tabHost.setup();
			TabHost.TabSpec spec = tabHost.newTabSpec("tabGeneral");
			spec.setIndicator(getLang(R.string.general));
			spec.setContent(R.id.tabGeneral);
			tabHost.addTab(spec);
			spec = tabHost.newTabSpec("tabInfo");
			spec.setIndicator(getLang(R.string.database));
			spec.setContent(R.id.tabInfo);
			tabHost.addTab(spec);
			tabHost.setCurrentTab(0);
		} catch (Exception e) {
			Global.addError("Acc196", e);
		}
	}

	/**
	 * The server, database, username, password and port fields are editable only when SQLite is
	 * not checked. For example, checking SQLite gives isEnabled false and disables all five.
	 */
	private void changeTypeSQL(){
		try {
			boolean isEnabled = !radioSqlite.isChecked();
			editServer.setEnabled(isEnabled);
			editDatabase.setEnabled(isEnabled);
			editUsername.setEnabled(isEnabled);
			editPassword.setEnabled(isEnabled);
			editPort.setEnabled(isEnabled);
		} catch (Exception e) {
			Global.addError("Acc653", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 6:
				try {
					if (resultCode == RESULT_OK) {
						String contents = intent.getStringExtra("SCAN_RESULT");
						setInfoDatabase(contents);
					} else if (resultCode == RESULT_CANCELED) {
						showMes(ArbDbGlobal.getLang(R.string.cancel_barcode));
					}
				} catch (Exception e) {
					Global.addError("Acc631", e);
				}
				break;
			default:
				break;
		}
	}

	public void setInfoDatabase(String barcode){
		try {
			// The port is cleared first, so a scan that carries no port leaves the field empty
			// rather than keeping the old value.
			editPort.setText("");
			if (barcode.equals("")){
				return;
			}
			int i = -1;
			int pp = 0;
			String str = "";
			// one value per line: name, server, database, username, password, port, type
			while (!(barcode.indexOf("\n") <= 0)){
				pp = barcode.indexOf("\n");
				str = barcode.substring(0, pp);
				barcode = barcode.substring(pp + 1, barcode.length());
				if (str.equals("")){
					continue;
				}
				// i counts non-empty lines only. Values 0 to 5 fill name, server, database,
				// username, password and port, and 6 sets the type.
				i++;
				if (i == 0){
					editName.setText(str);
				}else if (i == 1){
					editServer.setText(str);
				}else if (i == 2){
					editDatabase.setText(str);
				}else if (i == 3){
					editUsername.setText(str);
				}else if (i == 4){
					editPassword.setText(str);
				}else if (i == 5){
					editPort.setText(str);
				}else if (i == 6){
					// Type 1 selects MySQL, 3 selects web and any other value selects MSSQL. A
					// scan therefore never selects SQLite.
					if (ArbConvert.StrToInt(str) == 1){
						radioSqlite.setChecked(false);
						radioMSSQL.setChecked(false);
						radioMysql.setChecked(true);
						radioWeb.setChecked(false);
					}else if (ArbConvert.StrToInt(str) == 3){
						radioSqlite.setChecked(false);
						radioMSSQL.setChecked(false);
						radioMysql.setChecked(false);
						radioWeb.setChecked(true);
					}else{
						radioSqlite.setChecked(false);
						radioMysql.setChecked(false);
						radioMSSQL.setChecked(true);
						radioWeb.setChecked(false);
					}
				}
			}
			// Handles a type value with no trailing newline. It applies only when exactly six
			// values came before it. In the example above the leftover "1" selects MySQL.
			if ((!barcode.equals("")) && (i + 1 == 6)){
				if (ArbConvert.StrToInt(barcode) == 1){
					radioSqlite.setChecked(false);
					radioMSSQL.setChecked(false);
					radioMysql.setChecked(true);
					radioWeb.setChecked(false);
				}else if (ArbConvert.StrToInt(barcode) == 3){
					radioSqlite.setChecked(false);
					radioMSSQL.setChecked(false);
					radioMysql.setChecked(false);
					radioWeb.setChecked(true);
				}else{
					radioSqlite.setChecked(false);
					radioMysql.setChecked(false);
					radioMSSQL.setChecked(true);
					radioWeb.setChecked(false);
				}
			}
		} catch (Exception e) {
			Global.addError("Acc630", e);
		}
	}

	private String getTextDatabase(){
		// Default name for the new database: the localized database label, a space and the current
		// year.
		return Global.getLang(R.string.database) + " " + Global.getYearNow();
	}

	/**
	 * Counts rows in the local "db" table whose Text equals the candidate, adding "(n)" until no
	 * row matches. Single quotes are doubled to stay inside the SQL literal. Example: if "Main"
	 * and "Main(1)" exist, the result is "Main(2)". The suffix is always added to the base name,
	 * so "Main(1)(1)" never occurs.
	 */
	private String checkNameDatabase(){
		try {
			final String nameDB = editName.getStr().trim();
			String fnlNameDB = nameDB;
			String whereClause = "";
			int i = 0;
			while (true) {
				whereClause = "Text = " + "'" + fnlNameDB.replace("'", "''") + "'";
				if (ArbDbGlobal.conDB.getCount("db", whereClause) > 0) {
					i++;
					fnlNameDB = nameDB + "(" + Integer.toString(i) + ")";
				} else {
					break;
				}
			}
			final String fnlNameDB1 = fnlNameDB;
			// Callers run on a worker thread, so the unique name is written back to the field on
			// the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					editName.setText(fnlNameDB1);
				}
			});
			return fnlNameDB;
		}catch (Exception e){
			Global.addError("Acc629", e);
			// On any failure a new GUID is returned as the name, so the caller still gets a value.
			return Global.newGuid();
		}
	}

	/**
	 * Adds the new database to the local "db" table with Number = current maximum + 1 and returns
	 * that number. Example: if the highest Number is 4, the new row gets 5. On failure it returns
	 * 1000. The Type column gets 0 for SQLite, 1 for MySQL, 2 for MSSQL and 3 for web, and IsView
	 * is set to 1.
	 */
	private int createDatabase(String nameDb){
		try {
			String sqlServer = editServer.getStr().trim();
			String sqlDatabase = editDatabase.getStr().trim();
			String sqlUsername = editUsername.getStr().trim();
			String sqlPassword = editPassword.getStr().trim();
			int sqlPort = ArbConvert.StrToInt(editPort.getStr().trim());
			int number = ArbDbGlobal.conDB.getValueMax("db", "Number", "") + 1;
			ArbDbStatement sql = ArbDbGlobal.conDB.compileStatement(
                    " insert into db  (Number, Text, Server, [Database], Username, Password, Date, Type, Port, IsView, GUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
            // sqlBind moves forward after each bind, so the bind calls must stay in the same order
            // as the column list of the insert.
            int sqlBind = 1;
			sql.bindInt(sqlBind, number); sqlBind++;
			sql.bindStr(sqlBind, nameDb); sqlBind++;
			sql.bindStr(sqlBind, sqlServer); sqlBind++;
			sql.bindStr(sqlBind, sqlDatabase); sqlBind++;
			sql.bindStr(sqlBind, sqlUsername); sqlBind++;
			// The password is passed through ArbDbGlobal.encrypt before it is stored. openDatabase
			// encodes the connection password the same way.
			sql.bindStr(sqlBind, ArbDbGlobal.encrypt(sqlPassword)); sqlBind++;
			sql.bindStr(sqlBind, ArbDbGlobal.getDateNow()); sqlBind++;
			if (radioMysql.isChecked()) {
				sql.bindInt(sqlBind, 1); sqlBind++;
			}else if (radioMSSQL.isChecked()) {
				sql.bindInt(sqlBind, 2); sqlBind++;
			}else if (radioWeb.isChecked()) {
				sql.bindInt(sqlBind, 3); sqlBind++;
			}else {
				sql.bindInt(sqlBind, 0); sqlBind++;
			}
			sql.bindInt(sqlBind, sqlPort); sqlBind++;
			sql.bindInt(sqlBind, 1); sqlBind++;
			sql.bindStr(sqlBind, Global.newGuid()); sqlBind++;
			sql.executeInsert();
			return number;
		}catch (Exception e){
			Global.addError("Acc173", e);
			return 1000;
		}
	}

	/**
	 * Opens con with the current connection settings and switches it to transaction mode. It then
	 * runs the tables_mssql script converted for the target dialect. SQLite2 and ClientSQL are
	 * converted to SQLite, MySQL and web to MySQL, and MSSQL runs unconverted. It returns true as
	 * soon as open() succeeds. On failure it logs con.mesSQL and returns false.
	 */
	private boolean openConnectionDB(){
		try {
			con = new ArbDbSQL(RecyclingDatabase.this, connection, false);
			if (con.open()) {
				con.IsTransaction = true;
				Global.showMes(R.string.arb_open_database);
				if (connection.type == ArbSQLClass.TypeSQL.SQLite2 || connection.type == ArbSQLClass.TypeSQL.ClientSQL) {
					con.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite);
				}else if(connection.type == ArbSQLClass.TypeSQL.MySQL){
					con.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToMySQL);
				}else if(connection.type == ArbSQLClass.TypeSQL.MSSQL){
					con.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.None);
				}else if(connection.type == ArbSQLClass.TypeSQL.Web){
					con.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToMySQL);
				}
				return true;
			}else {
				Global.addMes("openConnectionDB: Error");
				Global.addMes(con.mesSQL);
				Global.addMes("openConnectionDB: Error------------------------------------------------------");
			}
		} catch (Exception e) {
			Global.addError("Acc628", e);
		}
		return false;
	}

	/**
	 * Builds the connection from the form fields, using id - 1 where id is the number returned by
	 * createDatabase. The database name is set only for server types. The connection text is the
	 * display name chosen earlier.
	 */
	private boolean openDatabase(String nameDb, int id){
		try {
			String sqlServer = editServer.getStr().trim();
			String sqlDatabase = editDatabase.getStr().trim();
			String sqlUsername = editUsername.getStr().trim();
			String sqlPassword = editPassword.getStr().trim();
			int sqlPort = editPort.getInt();
			connection = new ArbSQLClass.TConnection(id - 1);
			if (radioSqlite.isChecked()) {
				connection.type = ArbSQLClass.TypeSQL.SQLite2;
			}else if (radioMysql.isChecked()) {
				connection.type = ArbSQLClass.TypeSQL.MySQL;
			}else if (radioMSSQL.isChecked()) {
				connection.type = ArbSQLClass.TypeSQL.MSSQL;
			}else if (radioWeb.isChecked()) {
				connection.type = ArbSQLClass.TypeSQL.Web;
			}
			connection.server = sqlServer;
			connection.username = sqlUsername;
			connection.password = ArbDbGlobal.encrypt(sqlPassword);
			connection.port = sqlPort;
			if (!radioSqlite.isChecked()) {
				connection.database = sqlDatabase;
			}
			connection.text = nameDb;
			boolean openDb = openConnectionDB();
			// MSSQL gets a second attempt
			if (!openDb) {
				if (connection.type == ArbSQLClass.TypeSQL.MSSQL) {
					openDb = openConnectionDB();
				}
			}
			return openDb;
		} catch (Exception e) {
			Global.addError("Acc627", e);
		}
		return false;
	}

	/**
	 * Copies one table from the current database into con through ArbDbImportTable and returns its
	 * success flag. The one-argument form passes false for isClearInData.
	 */
	private boolean importTable(String table){
		return importTable(table, false);
	}

	private boolean importTable(String table, boolean isClearInData){
		return new ArbDbImportTable().importTable(con, table, isClearInData, false, true, "");
	}

	/**
	 * Recycle mode. Copies master data and setup tables only, not transactions, into the new
	 * database. Then it optionally writes opening stock and account balances. It returns false
	 * when the new database cannot be opened.
	 */
	private boolean recyclingDatabase() {
		try {
			// The order matters here: choose a unique name, register it, then open it. This is the
			// first point where con is set for this run.
			String nameDatabase = checkNameDatabase();
			int id = createDatabase(nameDatabase);
			if (openDatabase(nameDatabase, id)) {
				importTable("Users");
				importTable("UserPower");
				// Stamps today's date into the source Options table first, so that the copy made
				// with isClearInData set carries the new date into the target.
				String strSql = "update Options set Date = '" + Global.getDateNow() + "'";
				Global.con().execute(strSql);
				importTable("Options", true);
				ArbDbStatement sqlVersion = con.compileStatement(" update Options set Name = ? where KeyName = 'Version' ");
				// In the target, the Version option's Name becomes the connection's database name.
				sqlVersion.bindStr(1, connection.database);
				sqlVersion.executeInsert();
				// Setup and master tables are copied first and the child item tables last.
				// Transaction tables such as bills and entries are not in the list.
				importTable("Accounts");
				importTable("Currency");
				importTable("Parts");
				importTable("Groups");
				importTable("Materials");
				importTable("Customers");
				importTable("Hosts");
				importTable("Tables");
				importTable("Stores");
				importTable("Notes");
				importTable("Printers");
				importTable("Taxes");
				importTable("Prices");
				importTable("Gallery");
				importTable("Property");
				importTable("Cost");
				importTable("SalarySystems");
				importTable("HrParts");
				importTable("Shifts");
				importTable("Jobs");
				importTable("Employees");
				importTable("PosPatterns");
				importTable("PosBondsPatterns");
				importTable("BillsPatterns");
				importTable("TransferPatterns");
				importTable("AssemblePatterns");
				importTable("BondsPatterns");
				importTable("AssembleMaterial");
				importTable("Fav");
				importTable("CostItems");
				importTable("GroupItems");
				importTable("PartItems");
				importTable("PropertyItems");
				importTable("AccountItems");
				// Stock runs first because its total value becomes the stock line in the opening
				// entry written by setAccountBalances.
				double totalM = 0;
				if (checkMaterialBalances.isChecked()) {
					totalM = setMaterialBalances();
				}
				if (checkAccountBalances.isChecked()){
					setAccountBalances(totalM);
				}
				// Deleting before inserting leaves exactly one isConsolidateTypePOS row, with the
				// value 'false'.
				con.execute("delete from Options where KeyName = 'isConsolidateTypePOS'");
				con.execute("insert into Options (GUID, KeyName, Name, UserGUID, SystemID) values ('3DD5CF8C-6376-7FD3-B4DD-89FD4D713CF6', 'isConsolidateTypePOS', 'false', '00000000-0000-0000-0000-000000000000', '')");
			} else {
				return false;
			}
		} catch (Exception e) {
			Global.addError("Acc133", e);
			return false;
		}
		return true;
	}

	/**
	 * Runs only when the profit-account field is empty. If the fixed parent account exists exactly
	 * once, it creates a child account coded "Net profit <year>" in the local language and named
	 * in English. It then puts the new GUID in the field, so setAccountBalances later writes the
	 * balancing profit line.
	 */
	private void checkCurrentLiabilities(){
		try {
			if (!editAccountsProfit.isClear()) return;
			final String GUID = Global.newGuid();
			final String code = getLang("Net profit") + " " + Global.getYearNow();
			final String name = "Net profit" + " " + Global.getYearNow();
			if (Global.con().getCount("Accounts", "GUID = '" + "F82E60AD-62EF-4069-9E28-9E576CCD9AC9" + "'") == 1){
				ArbDbAccountNew accountNew = new ArbDbAccountNew();
				accountNew.getAccountNew("F82E60AD-62EF-4069-9E28-9E576CCD9AC9", code, name, 0, true, GUID, true);
				editAccountsProfit.setGUID(GUID);
			}
		} catch (Exception e) {
			Global.addError("Acc133", e);
		}
	}

	/**
	 * Rebuild path. It registers and opens a target like the recycle path, stamps the source
	 * Options date and calls Global.updateCustomerPos. It then copies every table in
	 * DbTables.tablesAll, showing progress such as "Bills_3/40". It returns false if the target
	 * cannot be opened, if a copy fails for any table other than Pos, or if an exception escapes.
	 */
	private boolean exportDatabase(){
		try {
			String nameDatabase = checkNameDatabase();
			int id = createDatabase(nameDatabase);
			if (openDatabase(nameDatabase, id)) {
				Global.addMes("Start Export Database");
			}else{
				Global.addMes("Error Export Database");
				return false;
			}
			String strSql = "update Options set Date = '" + Global.getDateNow() + "'";
			Global.con().execute(strSql);
			Global.updateCustomerPos();
			for (int i = 0; i < DbTables.tablesAll.length; i++) {
				// Each table has its own try, so an exception is logged and the loop moves on to
				// the next table.
				try {
					Global.showMes(DbTables.tablesAll[i] + "_" + Integer.toString(i + 1) + "/" + Integer.toString(DbTables.tablesAll.length));
					// The tables in this list are copied with isClearInData set, and their result
					// is ignored, so a failure there never stops the rebuild.
					if (DbTables.tablesAll[i].equals("Serial") || DbTables.tablesAll[i].equals("Network") ||
							DbTables.tablesAll[i].equals("StoresInventory") || DbTables.tablesAll[i].equals("StoresPos") || DbTables.tablesAll[i].equals("UserAcc") ||
							DbTables.tablesAll[i].equals("Options") || DbTables.tablesAll[i].equals("CurrencyBulletin") || DbTables.tablesAll[i].equals("LocationUser") || DbTables.tablesAll[i].equals("PosSeparate") ||
							DbTables.tablesAll[i].equals("BarcodeMat") || DbTables.tablesAll[i].equals("Banknotes") || DbTables.tablesAll[i].equals("BalanceReconciliation") ||
							DbTables.tablesAll[i].equals("RoleSystem") || DbTables.tablesAll[i].equals("PaymentTerms")) {
						importTable(DbTables.tablesAll[i], true);
						continue;
					}
					if(!importTable(DbTables.tablesAll[i])){
						Global.addMes("---------------------------ERROR: " + DbTables.tablesAll[i]);
						// A failed Pos copy ends the loop, but the method still goes on to
						// verification and cleanup. Any other failed table ends the method with
						// false.
						if(!DbTables.tablesAll[i].equals("Pos"))return false;
						break;
					}
				} catch (Exception e) {
					Global.addError("Acc623", e);
				}
			}
			int sumA = 0;
			int sumB = 0;
			int countA = 0;
			int countB = 0;
			// Compares row counts per table between source and target and logs OK or ERROR for
			// each. Example: if the source holds 120 rows in total and the target 118, then sumA
			// != sumB and isSuccessTrue ends up false.
			for (int i = 0; i < DbTables.tablesAll.length; i++) {
				String table = DbTables.tablesAll[i];
				countA = Global.con().getCount(table);
				countB = con.getCount(table);
				sumA += countA;
				sumB += countB;
				if (countA == countB) {
					Global.addMes("OK");
				}else {
					Global.addMes("---------------------------ERROR");
				}
				Global.addMes(table + "_" + Integer.toString(countA) + "_" + Integer.toString(countB));
			}
			String db = connection.database;
			// For server types the Version option takes the database name typed in the form
			// instead of the connection's value.
			if (con.typeSQL == ArbSQLClass.TypeSQL.MySQL || con.typeSQL == ArbSQLClass.TypeSQL.MSSQL || con.typeSQL == ArbSQLClass.TypeSQL.Web) {
				db = editDatabase.getStr().trim();
				Global.addMes("db:_____0_____" + db);
			}
			Global.addMes("db:_____1_____" + db);
			ArbDbStatement sqlVersion = con.compileStatement(" update Options set Name = ? where KeyName = 'Version' ");
			sqlVersion.bindStr(1, db);
			sqlVersion.executeInsert();
			// Removes item rows in the target whose parent header row is not there.
			con.execute("delete from EntryBondsItems where ParentGUID not in (select GUID from EntryBonds)");
			con.execute("delete from BillItems where ParentGUID not in (select GUID from Bills)");
			con.execute("delete from PosItems where ParentGUID not in (select GUID from Pos)");
			// If the source tables hold no rows at all, both flags keep the values set by
			// clickRebuildDatabase, which is false.
			if (sumA != 0) {
				isSuccessMes = true;
				isSuccessTrue = (sumA == sumB);
			}
		} catch (Exception e) {
			Global.addError("Acc178", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns a leading newline plus the success or error text. The rebuild title text is returned
	 * only if an exception is thrown before either branch assigns a value.
	 */
	private String getMesExport(boolean isSuccessTrue){
		String result = Global.getLang(R.string.rebuild_database);
		try {
			if (isSuccessTrue) {
				result = "\n" + Global.getLang(R.string.meg_export_success);
			}else {
				result = "\n" + Global.getLang(R.string.meg_export_error);
			}
		} catch (Exception e) {
			Global.addError("Acc351", e);
		}
		return result;
	}

	/**
	 * Writes one opening entry into con: a Bonds header with Number 1 and a fixed pattern, an
	 * EntryBonds row sharing entryGUID, and one EntryBondsItems line for each account with a
	 * nonzero posted balance in the source. Example, with a profit account chosen: balances +500
	 * and -200 and stock 300 give debit 500, credit 200, stock debit 300 and profit credit 600.
	 * Debits and credits both total 800.
	 */
	private void setAccountBalances(double totalMat){
		ArbDbCursor cr = null;
		try {
			double balance = 0;
			String accGUID = "";
			String costAccount = "";
			// balances accounts
			boolean isDefProfit = editAccountsProfit.getGUID().equals("00000000-0000-0000-0000-000000000000");
			String entryGUID = Global.newGuid();
			String CurrencyDefID = Global.infoDB.CurrencyDefGUID;
			ArbDbStatement sqlBnd = con.compileStatement(
					" insert into Bonds  (Number, Date, Notes, BondsPatternsGUID, AccountGUID, EntryGUID, CurrencyGUID, CurrencyVal, GUID, ModifiedDate, EditorGUID, UserGUID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
			);
			int sqlBind = 1;
			sqlBnd.bindInt(sqlBind, 1); sqlBind++;
			sqlBnd.bindDate(sqlBind, Global.getDateNow()); sqlBind++;
			sqlBnd.bindStr(sqlBind, getLang(R.string.open_entry_bond)); sqlBind++;
			sqlBnd.bindGuid(sqlBind, "8DD7CE8C-6299-6CD1-B2DD-99FD4D713CF2"); sqlBind++;
			sqlBnd.bindGuid(sqlBind, "00000000-0000-0000-0000-000000000000"); sqlBind++;
			sqlBnd.bindGuid(sqlBind, entryGUID); sqlBind++;
			sqlBnd.bindGuid(sqlBind, CurrencyDefID); sqlBind++;
			sqlBnd.bindDouble(sqlBind, 1); sqlBind++;
			sqlBnd.bindGuid(sqlBind, Global.newGuid()); sqlBind++;
			sqlBnd.bindDateTime(sqlBind, Global.getDateTimeNow()); sqlBind++;
			sqlBnd.bindGuid(sqlBind, Global.userGUID); sqlBind++;
			sqlBnd.bindGuid(sqlBind, Global.userGUID); sqlBind++;
			sqlBnd.executeInsert();
			sqlBnd = con.compileStatement(
					" insert into EntryBonds  (Number, Date, Notes, CurrencyGUID, CurrencyVal, GUID, ModifiedDate, UserGUID) values  (?, ?, ?, ?, ?, ?, ?, ?) "
			);
			sqlBind = 1;
			sqlBnd.bindInt(sqlBind, 1); sqlBind++;
			sqlBnd.bindDate(sqlBind, Global.getDateNow()); sqlBind++;
			sqlBnd.bindStr(sqlBind, getLang(R.string.open_entry_bond)); sqlBind++;
			sqlBnd.bindGuid(sqlBind, CurrencyDefID); sqlBind++;
			sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
			sqlBnd.bindGuid(sqlBind, entryGUID); sqlBind++;
			sqlBnd.bindDate(sqlBind, Global.getDateTimeNow()); sqlBind++;
			sqlBnd.bindGuid(sqlBind, Global.userGUID); sqlBind++;
			sqlBnd.executeInsert();
			sqlBnd = con.compileStatement(
					" insert into EntryBondsItems  (Number, AccountGUID, ContraAccGUID, Debit, Credit, Notes, CurrencyGUID, CurrencyVal, CostGUID, ParentGUID, GUID, ModifiedDate, UserGUID) values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
			);
			// Only posted entries that are not in the recycle bin are summed, per account, as
			// debit minus credit.
			String queryOnly = " select sum(EntryBondsItems.Debit - EntryBondsItems.Credit) as Balance, EntryBondsItems.AccountGUID from EntryBondsItems " +
					" inner join Accounts on Accounts.GUID = EntryBondsItems.AccountGUID " +
					" inner join EntryBonds on EntryBonds.GUID = EntryBondsItems.ParentGUID " +
					" where (EntryBonds.IsRecycleBin = 0) and (EntryBonds.IsPosted = 1) ";
			// With a profit account chosen, only accounts whose FinalGUID equals accBudget are
			// included.
			if (!isDefProfit) queryOnly += " and (Accounts.FinalGUID = '" + accBudget + "')";
			queryOnly += " group by EntryBondsItems.AccountGUID ";
			cr = Global.con().rawQuery(queryOnly);
			cr.moveToFirst();
			// sqlBind is reused here as the line number. It starts at 0 and goes up once per
			// inserted line, so lines are numbered 1 to n.
			sqlBind = 0;
			double sumProfit = 0;
			while (!cr.isAfterLast()) {
				accGUID = cr.getStr("AccountGUID");
				// Each line's CostGUID comes from ArbDbAccountNew.getCostAccount for that account.
				costAccount = ArbDbAccountNew.getCostAccount(accGUID);
				balance = cr.getDouble("Balance");
				Global.addMes("-------------acc: " + accGUID);
				Global.addMes("Balance: " + Double.toString(balance));
				// Skips zero balances and any balance for which ArbDbFormat.price returns an empty
				// string. A positive balance goes to Debit and a negative one to Credit as its
				// absolute value.
				if (balance != 0 && !ArbDbFormat.price(balance).equals("")) {
					sqlBind++;
					sqlBnd.bindInt(1, sqlBind);
					sqlBnd.bindGuid(2, accGUID);
					sqlBnd.bindGuid(3, "00000000-0000-0000-0000-000000000000");
					if (balance > 0) {
						sqlBnd.bindDouble(4, balance);
						sqlBnd.bindDouble(5, 0);
					} else {
						sqlBnd.bindDouble(4, 0);
						sqlBnd.bindDouble(5, balance * -1);
					}
					sqlBnd.bindStr(6, getLang(R.string.opening_balance));
					sqlBnd.bindGuid(7, Global.infoDB.CurrencyDefGUID);
					sqlBnd.bindDouble(8, 1);
					sqlBnd.bindGuid(9, costAccount);
					sqlBnd.bindGuid(10, entryGUID);
					sqlBnd.bindGuid(11, Global.newGuid());
					sqlBnd.bindDate(12, Global.getDateTimeNow());
					sqlBnd.bindGuid(13, Global.userGUID);
					sqlBnd.executeInsert();
					sumProfit += balance;
				}
				cr.moveToNext();
			}
			// The stock value from setMaterialBalances is booked on the account chosen in
			// editAccountsFirst, with the same debit and credit rule.
			if (totalMat != 0 && !ArbDbFormat.price(totalMat).equals("")) {
				costAccount = ArbDbAccountNew.getCostAccount(editAccountsFirst.getGUID());
				sqlBind++;
				sqlBnd.bindInt(1, sqlBind);
				sqlBnd.bindGuid(2, editAccountsFirst.getGUID());
				sqlBnd.bindGuid(3, "00000000-0000-0000-0000-000000000000");
				if (totalMat > 0) {
					sqlBnd.bindDouble(4, totalMat);
					sqlBnd.bindDouble(5, 0);
				} else {
					sqlBnd.bindDouble(4, 0);
					sqlBnd.bindDouble(5, totalMat * -1);
				}
				sqlBnd.bindStr(6, getLang(R.string.opening_balance));
				sqlBnd.bindGuid(7, Global.infoDB.CurrencyDefGUID);
				sqlBnd.bindDouble(8, 1);
				sqlBnd.bindGuid(9, costAccount);
				sqlBnd.bindGuid(10, entryGUID);
				sqlBnd.bindGuid(11, Global.newGuid());
				sqlBnd.bindDate(12, Global.getDateTimeNow());
				sqlBnd.bindGuid(13, Global.userGUID);
				sqlBnd.executeInsert();
			}
			if (!isDefProfit) {
				// The profit line takes the opposite side of the summed balances plus stock, which
				// brings the entry back to balance. Its number is sqlBind + 1 and the counter is
				// not advanced.
				double balanceProfit = sumProfit + totalMat;
				if (balanceProfit != 0 && !ArbDbFormat.price(balanceProfit).equals("")) {
					costAccount = ArbDbAccountNew.getCostAccount(editAccountsProfit.getGUID());
					sqlBnd.bindInt(1, sqlBind + 1);
					sqlBnd.bindGuid(2, editAccountsProfit.getGUID());
					sqlBnd.bindGuid(3, "00000000-0000-0000-0000-000000000000");
					if (balanceProfit > 0) {
						sqlBnd.bindDouble(4, 0);
						sqlBnd.bindDouble(5, balanceProfit);
					} else {
						sqlBnd.bindDouble(4, balanceProfit * -1);
						sqlBnd.bindDouble(5, 0);
					}
					sqlBnd.bindStr(6, getLang(R.string.opening_balance));
					sqlBnd.bindGuid(7, Global.infoDB.CurrencyDefGUID);
					sqlBnd.bindDouble(8, 1);
					sqlBnd.bindGuid(9, costAccount);
					sqlBnd.bindGuid(10, entryGUID);
					sqlBnd.bindGuid(11, Global.newGuid());
					sqlBnd.bindDate(12, Global.getDateTimeNow());
					sqlBnd.bindGuid(13, Global.userGUID);
					sqlBnd.executeInsert();
				}
			}
		} catch (Exception e) {
			Global.addError("Acc187", e);
		} finally {
			if (cr != null) {
				try {cr.close();} catch (Exception e) {}
			}
		}
	}

	/**
	 * Inserts an empty, posted bill header into con for one store and returns its new GUID. Its
	 * Number is the current maximum within that bill pattern + 1, and CustAccGUID is set to
	 * accGUID. The totals start at zero and setMaterialBalances fills them in afterwards.
	 */
	private String setFirstPeriodInventory(String bPatGUID, String accGUID, String storeGUID) throws Exception{
		int number = con.getValueMax("Bills", "Number", "BillsPatternsGUID = '" + bPatGUID + "'") + 1;
		int sqlBind = 1;
		String guidFPI = Global.newGuid();
		ArbDbStatement sqlBnd = con.compileStatement(
				" insert into Bills  (Number, Date, DateTime, IsPosted, Notes, BillsPatternsGUID, PayType, CustGUID, CustAccGUID, StoreGUID, Total, TotalNet, Disc, DiscCelsius, Extra, ExtraCelsius, Tax, TaxCelsius, IsPrinted, IsImport, CurrencyGUID, CurrencyVal, Payment, Color, EntryGUID, GUID, ModifiedDate, UserGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
		);
		sqlBnd.bindInt(sqlBind, number); sqlBind++;
		sqlBnd.bindDate(sqlBind, Global.getDateNow()); sqlBind++;
		sqlBnd.bindDateTime(sqlBind, Global.getDateNow()); sqlBind++;
		sqlBnd.bindInt(sqlBind, 1); sqlBind++;
		sqlBnd.bindStr(sqlBind, ""); sqlBind++;
		sqlBnd.bindGuid(sqlBind, bPatGUID); sqlBind++;
		sqlBnd.bindInt(sqlBind, 0); sqlBind++;
		sqlBnd.bindGuid(sqlBind, "00000000-0000-0000-0000-000000000000"); sqlBind++;
		sqlBnd.bindGuid(sqlBind, accGUID); sqlBind++;
		sqlBnd.bindGuid(sqlBind, storeGUID); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
		sqlBnd.bindBool(sqlBind, false); sqlBind++;
		sqlBnd.bindBool(sqlBind, false); sqlBind++;
		sqlBnd.bindGuid(sqlBind, Global.infoDB.CurrencyDefGUID); sqlBind++;
		sqlBnd.bindDouble(sqlBind, 1); sqlBind++;
		sqlBnd.bindInt(sqlBind, 0); sqlBind++;
		sqlBnd.bindInt(sqlBind, 16777215); sqlBind++;
		sqlBnd.bindGuid(sqlBind, "00000000-0000-0000-0000-000000000000"); sqlBind++;
		sqlBnd.bindGuid(sqlBind, guidFPI); sqlBind++;
		sqlBnd.bindDateTime(sqlBind, Global.getDateTimeNow()); sqlBind++;
		sqlBnd.bindGuid(sqlBind, Global.userGUID); sqlBind++;
		sqlBnd.executeInsert();
		return guidFPI;
	}

	// one first-period inventory bill per store, created on first use
	private String getFirstPeriodInventory(String[] GUIDPar, String[] storeGUID, String bPatGUID, String accGUID, String strStoreGUID) throws Exception{
		// GUIDPar and storeGUID are parallel arrays owned by the caller. The first pass returns
		// the bill already made for this store. The second pass claims the first slot whose store
		// is still the all-zero GUID.
		for (int j = 0; j < GUIDPar.length; j++) {
			if (storeGUID[j].equals(strStoreGUID)){
				return GUIDPar[j];
			}
		}
		for (int j = 0; j < GUIDPar.length; j++) {
			if (storeGUID[j].equals("00000000-0000-0000-0000-000000000000")){
				GUIDPar[j] = setFirstPeriodInventory(bPatGUID, accGUID, strStoreGUID);
				storeGUID[j] = strStoreGUID;
				return GUIDPar[j];
			}
		}
		// If all slots are taken, no bill is created and the all-zero GUID is returned.
		return "00000000-0000-0000-0000-000000000000";
	}

	/**
	 * Sums quantities per store and material over posted bills, or bills with IsPosted -1 in
	 * patterns with IsAutoWarehouses set. Recycle-bin bills are left out and only Materials.Type 0
	 * is counted. Inputs add, outputs (IsInput 0) subtract, and the sum is divided by the default
	 * unit's factor. Multiplying by UnitFact brings it back to base units.
	 */
	private boolean checkMaterialBalances(){
		ArbDbCursor cr = null;
		try {
			String strSql = "";
			strSql += " select ";
			strSql += " Materials.Code, ";
			strSql += " Materials.Name, ";
			strSql += " Materials.Guid as MaterialGUID, ";
			strSql += " sum( ";
			strSql += " Case BillsPatterns.IsInput ";
			strSql += "   When 0 then BillItems.Qty * -1 ";
			strSql += "   else BillItems.Qty ";
			strSql += " end ";
			strSql += " / Case Materials.DefUnit ";
			strSql += "   When 1 then Materials.Unit2Fact ";
			strSql += "   When 2 then Materials.Unit3Fact ";
			strSql += "   When 3 then Materials.Unit4Fact ";
			strSql += "   When 4 then Materials.Unit5Fact ";
			strSql += "   else 1 ";
			strSql += " end ";
			strSql += " ) as Qty ";
			strSql += ",Case Materials.DefUnit ";
			strSql += "   When 1 then Materials.Unit2 ";
			strSql += "   When 2 then Materials.Unit3 ";
			strSql += "   When 3 then Materials.Unit4 ";
			strSql += "   When 4 then Materials.Unit5 ";
			strSql += "   else Materials.Unity ";
			strSql += " end as Unity ";
			strSql += ",Case ";
			strSql += "Materials.DefUnit ";
			strSql += "   When 1 then Materials.Unit2Fact ";
			strSql += "   When 2 then Materials.Unit3Fact ";
			strSql += "   When 3 then Materials.Unit4Fact ";
			strSql += "   When 4 then Materials.Unit5Fact ";
			strSql += "   else 1 ";
			strSql += " end as UnitFact ";
			strSql += " , Bills.StoreGUID ";
			strSql += " , Materials.DefUnit as UnityID ";
			strSql += " from BillItems ";
			strSql += " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
			strSql += " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
			strSql += " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";
			strSql += " where (Materials.Type = 0) and (Bills.IsRecycleBin = 0) ";
			strSql += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
			strSql += " group by Bills.StoreGUID, ";
			strSql += " Materials.Guid, Materials.Code, Materials.Name, Materials.DefUnit, Materials.Unity, Materials.Unit2, Materials.Unit3, Materials.Unit4, Materials.Unit5, Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact ";
			strSql += " order by Materials.Code ";
			double qty = 0;
			double ppUnit = 0;
			cr = Global.con().rawQuery(strSql);
			cr.moveToFirst();
			while (!cr.isAfterLast()) {
				ppUnit = cr.getDouble("UnitFact");
				if(ppUnit == 0)ppUnit = 1;
				qty = cr.getDouble("Qty") * ppUnit;
				// Stops at the first negative balance: it logs it, shows the material and returns
				// false. Example: 10 base units in and 14 out gives -4, which blocks recycling. An
				// exception also gives false.
				if (qty < 0 && !ArbDbFormat.qty(qty).equals("") && !Global.isBalanceZero(qty)) {
					Global.addMes(cr.getGuid("MaterialGUID") + ": " + cr.getGuid("Name") + ": " + ArbDbFormat.qty(qty));
					Global.showMes(R.string.mes_balances_materials_negative);
					Global.showMes(cr.getStr("Code") + "-" + cr.getStr("Name") + "\n" + ArbDbFormat.qty(qty));
					return false;
				}
				cr.moveToNext();
			}
			return true;
		} catch (Exception e) {
			Global.addError("Acc207", e);
		} finally {
			if (cr != null) {
				try {cr.close();} catch (Exception e) {}
			}
		}
		return false;
	}

	/**
	 * Writes opening stock into con as one bill per store under the selected bill pattern. Each
	 * bill's customer account is the pattern's DefCashAccGUID. Only positive balances get a line.
	 * It returns the total value, which becomes the stock line in setAccountBalances. After an
	 * exception it returns the total reached so far.
	 */
	private double setMaterialBalances(){
		String patGUID = "00000000-0000-0000-0000-000000000000";
		String strSql = "";
		ArbDbCursor crt = null;
		ArbDbCursor cr = null;
		String strAccount = "00000000-0000-0000-0000-000000000000";
		double total = 0;
		try {
			// Up to 100 stores are supported. Slots start at the all-zero GUID, which marks them
			// as free.
			String[] GUIDPar = new String[100];
			String[] storeGUID = new String[100];
			double[] totalStore = new double[GUIDPar.length];
			for (int j = 0; j < GUIDPar.length; j++) {
				GUIDPar[j] = "00000000-0000-0000-0000-000000000000";
				storeGUID[j] = "00000000-0000-0000-0000-000000000000";
			}
			patGUID = editBillsPatterns.getGUID();
			String strStoreGUID = "00000000-0000-0000-0000-000000000000";
			String bPatGUID = "00000000-0000-0000-0000-000000000000";
			int number = 0;
			int sqlBind = 1;
			strSql = " select DefStoreGUID, DefCashAccGUID, IsAutoEntry from BillsPatterns ";
			strSql += " where GUID = '" + patGUID + "'";
			crt = Global.con().rawQuery(strSql);
			crt.moveToFirst();
			if (!crt.isAfterLast()) {
				strAccount = crt.getGuid("DefCashAccGUID");
			}
			crt.close();
			ArbDbStatement sqlBnd = con.compileStatement(
					" insert into BillItems  (Number, GUID, MaterialGUID, StoreGUID, Price, Qty, Unity, VAT, Notes, Printer, ModifiedDate, UserGUID, ParentGUID)  values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
			);
			strSql = " select  Materials.Code, Materials.Guid as MaterialGUID, ";
			strSql += " sum( ";
			strSql += " Case BillsPatterns.IsInput ";
			strSql += "   When 0 then BillItems.Qty * -1 ";
			strSql += "   else BillItems.Qty ";
			strSql += " end ";
			strSql += " / Case Materials.DefUnit ";
			strSql += "   When 1 then Materials.Unit2Fact ";
			strSql += "   When 2 then Materials.Unit3Fact ";
			strSql += "   When 3 then Materials.Unit4Fact ";
			strSql += "   When 4 then Materials.Unit5Fact ";
			strSql += "   else 1 ";
			strSql += " end ";
			strSql += " ) as Qty ";
			strSql += ",Case Materials.DefUnit ";
			strSql += "   When 1 then Materials.Unit2 ";
			strSql += "   When 2 then Materials.Unit3 ";
			strSql += "   When 3 then Materials.Unit4 ";
			strSql += "   When 4 then Materials.Unit5 ";
			strSql += "   else Materials.Unity ";
			strSql += " end as Unity ";
			strSql += ",Case ";
			strSql += "Materials.DefUnit ";
			strSql += "   When 1 then Materials.Unit2Fact ";
			strSql += "   When 2 then Materials.Unit3Fact ";
			strSql += "   When 3 then Materials.Unit4Fact ";
			strSql += "   When 4 then Materials.Unit5Fact ";
			strSql += "   else 1 ";
			strSql += " end as UnitFact ";
			strSql += " , Bills.StoreGUID ";
			strSql += " , Materials.DefUnit as UnityID ";
			strSql += " from BillItems ";
			strSql += " inner join Bills on Bills.Guid = BillItems.ParentGUID ";
			strSql += " inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
			strSql += " inner join Materials on Materials.Guid = BillItems.MaterialGUID ";
			strSql += " where (Materials.Type = 0) and (Bills.IsRecycleBin = 0) ";
			strSql += " and (Bills.IsPosted = 1 or (BillsPatterns.IsAutoWarehouses = 1 and Bills.IsPosted = -1)) ";
			strSql += " group by Bills.StoreGUID, ";
			strSql += " Materials.Guid, Materials.Code, Materials.DefUnit, Materials.Unity, Materials.Unit2, Materials.Unit3, Materials.Unit4, Materials.Unit5, Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact ";
			strSql += " order by Materials.Code ";
			cr = Global.con().rawQuery(strSql);
			cr.moveToFirst();
			String GUID = "";
			double qty = 0;
			int UnityID = 0;
			double ppUnit = 0;
			double price = 0;
			while (!cr.isAfterLast()) {
				// The bill for this row's store is found, or created on first use, through the
				// slot arrays.
				strStoreGUID = cr.getGuid("StoreGUID");
				bPatGUID = getFirstPeriodInventory(GUIDPar, storeGUID, patGUID, strAccount, strStoreGUID);
				GUID = cr.getGuid("MaterialGUID");
				ppUnit = cr.getDouble("UnitFact");
				if(ppUnit == 0)ppUnit = 1;
				qty = cr.getDouble("Qty") * ppUnit;
				UnityID = cr.getInt("UnityID");
				// Cost under the chosen price policy multiplied by the raw UnitFact. Example: cost
				// 2, UnitFact 12, 24 base units gives price 24 and value 24 * 24 / 12 = 48, which
				// equals 24 * 2.
				price = Materials.getCost(GUID, spinnerPricePolicy.getIndex(), false, false, "", "") * cr.getDouble("UnitFact");
				// Qty is stored in base units, and Unity is the material's default unit number.
				if (qty > 0 && !ArbDbFormat.qty(qty).equals("") && !Global.isBalanceZero(qty)) {
					number++;
					sqlBind = 1;
					sqlBnd.bindInt(sqlBind, number); sqlBind++;
					sqlBnd.bindGuid(sqlBind, Global.newGuid()); sqlBind++;
					sqlBnd.bindGuid(sqlBind, GUID); sqlBind++;
					sqlBnd.bindGuid(sqlBind, strStoreGUID); sqlBind++;
					sqlBnd.bindDouble(sqlBind, price); sqlBind++;
					sqlBnd.bindDouble(sqlBind, qty); sqlBind++;
					sqlBnd.bindInt(sqlBind, UnityID); sqlBind++;
					sqlBnd.bindDouble(sqlBind, 0); sqlBind++;
					sqlBnd.bindStr(sqlBind, ""); sqlBind++;
					sqlBnd.bindInt(sqlBind, 0); sqlBind++;
					sqlBnd.bindDateTime(sqlBind, Global.getDateTimeNow()); sqlBind++;
					sqlBnd.bindGuid(sqlBind, Global.userGUID); sqlBind++;
					sqlBnd.bindGuid(sqlBind, bPatGUID); sqlBind++;
					sqlBnd.executeInsert();
					total += ((qty * price) / ppUnit);
					// The line's value is added to the slot whose bill GUID matches, so each store
					// bill gets its own total.
					for (int j = 0; j < GUIDPar.length; j++) {
						if (GUIDPar[j].equals(bPatGUID)) totalStore[j] += ((qty * price) / ppUnit);
					}
				}
				cr.moveToNext();
			}
			// Each store's bill gets the total of its own lines.
			ArbDbStatement sqlTotal = con.compileStatement("update Bills set Total = ?, TotalMats = ?, TotalFinal = ?, TotalNet = ? where GUID = ?");
			for (int j = 0; j < GUIDPar.length; j++) {
				if (GUIDPar[j].equals("00000000-0000-0000-0000-000000000000")) continue;
				// The same store total goes into Total, TotalMats, TotalFinal and TotalNet. Slots
				// that are still free are skipped.
				for (int k = 1; k <= 4; k++) sqlTotal.bindDouble(k, totalStore[j]);
				sqlTotal.bindGuid(5, GUIDPar[j]);
				sqlTotal.executeUpdate();
			}
			return total;
		} catch (Exception e) {
			Global.addError("Acc207", e);
		} finally {
			if(crt != null){
				try {crt.close();} catch (Exception e) {}
			}
			if(cr != null){
				try {cr.close();} catch (Exception e) {}
			}
		}
		return total;
	}

	/**
	 * In con, finds each entry whose lines do not net to zero. It looks up the bill with that
	 * EntryGUID and runs ArbDbEntryBondItems(con) on it. The GUIDs of these entries are also
	 * gathered into a quoted, comma-separated list.
	 */
	private void rebuildBills(){
		String entryGUID = "";
		String billGUID = "";
		ArbDbCursor cr = null;
		String strSql = "";
		try {
			strSql += " select sum(Debit-Credit) as Balance,  ";
			strSql += " ParentGUID from EntryBondsItems ";
			strSql += " group by ParentGUID";
			String strParentGUID = "";
			double balance = 0;
			cr = con.rawQuery(strSql);
			cr.moveToFirst();
			while (!cr.isAfterLast()) {
				balance = cr.getDouble("Balance");
				if (balance != 0) {
					ArbDbGlobal.addMes("Balance: " + Double.toString(balance));
					entryGUID = cr.getGuid("ParentGUID");
					billGUID = con.getValueGuid("Bills", "GUID",
							"EntryGUID = '" + entryGUID + "'");
					new ArbDbEntryBondItems(con).execute(billGUID);
					if (strParentGUID.equals("")) {
						strParentGUID = "'" + entryGUID + "'";
					}else {
						strParentGUID += ", '" + entryGUID + "'";
					}
				}
				cr.moveToNext();
			}
		} catch (Exception e) {
			Global.addError("Acc626", e);
		}finally{
			if(cr != null){
				try {cr.close();} catch (Exception e) {}
			}
		}
	}

	/**
	 * Returns true and shows a message when any employee in the current database lacks a salary
	 * system, HR part, shift or job. Both actions stop on true. If an exception is thrown, the
	 * method returns false and the action goes ahead.
	 */
	private boolean isCheckTableError(){
		try {
			String whereClause = "";
			whereClause += "SalarySystemGUID = '00000000-0000-0000-0000-000000000000' ";
			whereClause += " or HrPartGUID = '00000000-0000-0000-0000-000000000000' ";
			whereClause += " or ShiftGUID = '00000000-0000-0000-0000-000000000000' ";
			whereClause += " or JobGUID = '00000000-0000-0000-0000-000000000000' ";
			if (Global.con().getCount("Employees", whereClause) > 0) {
				showMes(R.string.mes_please_check_employee_records);
				return true;
			}
		} catch (Exception e) {
			Global.addError("Acc351", e);
		}
		return false;
	}

	/**
	 * On the UI thread it checks employees, may create the profit account, then shows an
	 * indeterminate progress dialog. The worker waits one second, refuses to continue if any stock
	 * is negative, and then recycles. Early returns leave the activity open. progress.cancel() in
	 * the finally block runs on every exit path.
	 */
	public void clickRecyclingDatabase(View v){
		if (isCheckTableError()){
			return;
		}
		checkCurrentLiabilities();
		final ProgressDialog progress = ProgressDialog.show(
				RecyclingDatabase.this,
				"",
				Global.getLang(R.string.sync_please_wait),
				true);
		Thread d = new Thread() {
			public void run() {
				try {
					sleep(1000);
					if (!checkMaterialBalances()) {
						Global.showMes(R.string.mes_balances_materials_negative);
						return;
					}
					if (recyclingDatabase()) {
						isSuccessTrue = true;
					}else {
						return;
					}
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								if (ArbDeveloper.isApp) {
									Global.addMes("RecyclingDatabase: Start------------------------------------------------------");
									Global.addMes(con.mesSQL);
									Global.addMes("RecyclingDatabase: End------------------------------------------------------");
								}
								// The fiscal-year lock is set only after a successful recycle and
								// only if its box is checked.
								if (isSuccessTrue && checkLockFiscalYear.isChecked()) {
									Setting.setBool("isLockFiscalYear", true, "00000000-0000-0000-0000-000000000000");
								}
								// The current database is closed before the management screen
								// opens with the result message. The activity then finishes.
								Global.act.closeDB();
								Global.act.showDatabaseManagement(false, getMesExport(isSuccessTrue));
								finish();
							} catch (Exception e) {
								Global.addError("Acc351", e);
							}
						}
					});
				} catch (Exception e) {
					Global.addError("Acc351", e);
				} finally {
					progress.cancel();
				}
			}
		};
		d.start();
	}

	public void clickRebuildDatabase(View v){
		if (isCheckTableError()){
			return;
		}
		// Clears both flags first, so a run that copies no source rows reports the error text.
		isSuccessMes = false;
		isSuccessTrue = false;
		final ProgressDialog progress = ProgressDialog.show(
				RecyclingDatabase.this,
				"",
				Global.getLang(R.string.sync_please_wait),
				true);
		Thread d = new Thread() {
			public void run() {
				try {
					// ArbConst.maxMessage is raised to 500000 before the export starts.
					ArbConst.maxMessage = 500000;
					// If exportDatabase returns false, no result screen appears. The dialog is
					// dismissed and the activity stays open.
					if (exportDatabase()) {
						runOnUiThread(new Runnable() {
							public void run() {
								try {
									Global.addMes("ExportDatabase: Start------------------------------------------------------");
									Global.addMes("ExportDatabase: End------------------------------------------------------");
									Global.act.closeDB();
									Global.act.showDatabaseManagementTime(false, getMesExport(isSuccessTrue));
									finish();
								} catch (Exception e) {
									Global.addError("Acc351", e);
								}
							}
						});
					}
				} catch (Exception e) {
					Global.addError("Acc351", e);
				} finally {
					progress.cancel();
				}
			}
		};
		d.start();
	}

	/**
	 * The menu image closes the activity without doing anything else.
	 */
	private class menu_click implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Opens the barcode scanner through Global.openBarcode. onActivityResult treats request code 6
	 * as a scan result and parses it with setInfoDatabase.
	 */
	private class barcode_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				Global.openBarcode(RecyclingDatabase.this);
			} catch (Exception e) {
				Global.addError("Acc632", e);
			}
		}
	}
}
