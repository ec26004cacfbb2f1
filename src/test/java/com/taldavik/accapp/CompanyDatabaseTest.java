package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbAccountNew;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A new SQLite company database made by ArbDbGlobal.openConnection from raw tables_mssql and
 * start_setting, then the simplified start (raw account_def, customer_def, materials_def) and the
 * sample start (assets tables/*.csv through Excel); and a new MySQL one on MariaDB (127.0.0.1:3306,
 * user acc / acc) from the same scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanyDatabaseTest {
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";
    private static final String SALES_PATTERN = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
    private static final String CUSTOMERS_ACC = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    private static final String CASH_CUSTOMER = "E7F21F09-86BA-4784-BE31-7E13BB6A9492";
    private static final String MAIN_STORE = "EC94B5E1-09C0-411A-B325-DB3F376B509E";
    private static final String USD = "9DC7CE8C-8972-9CD9-B2DD-89FD4D793CF9";

    private MainApp act;

    @Before
    public void setUp() {
        act = Robolectric.buildActivity(MainApp.class).get();
        Global.act = act;
        ArbDbGlobal.activity = act;
        ArbDbGlobal.typeConnectionMain = new ArbSQLClass.TConnection(0);
        assertTrue(ArbDbGlobal.openConnection(act));
    }

    @After
    public void tearDown() {
        Global.con().close();
    }

    private int count(String table) {
        return Global.con().getCount(table);
    }

    @Test
    public void newDatabaseTakesCardBillAndReport() throws Exception {
        assertEquals("data", ArbDbGlobal.con().getValueStr("Options", "Name", "KeyName = 'Version'", ""));
        assertEquals(1, count("Users"));
        assertEquals(USD, Global.con().getValueGuid("Currency", "GUID", "IsDef = 1"));

        act.startAccountDef(true);
        assertEquals(21, count("Accounts"));
        assertEquals(1, count("Customers"));
        assertEquals(3, count("Materials"));

        // card save: the account a new customer gets under the customers account
        String account = new ArbDbAccountNew().getAccountNew(CUSTOMERS_ACC, "New customer", "", 0, true);
        assertNotEquals(ZERO, account);
        assertEquals("13001", Global.con().getValueStr("Accounts", "Code", "GUID = '" + account + "'", ""));

        // bill save: a credit sale of two items to the customer's account, with its entry
        ArbDbClass.BillItems item = new ArbDbClass.BillItems();
        item.matGUID = Global.con().getValueGuid("Materials", "GUID", "Code = '1'");
        item.storeGUID = MAIN_STORE;
        item.qty = 2;
        item.price = 10;
        String bill = Global.newGuid();
        new AppBills().createBill1(bill, true, false, 0, false, SALES_PATTERN, Global.getDateNow(),
                Global.getDateTimeNow(), "", 1, CASH_CUSTOMER, account, MAIN_STORE, 20, 20, 0, 0, 0, 0, 0, 0,
                0, 0, false, ZERO, USD, 1, new ArbDbClass.BillItems[]{item}, true);
        assertEquals(1, count("Bills"));
        assertEquals(1, count("BillItems"));
        assertTrue(count("EntryBondsItems") > 0);

        // report query: the balance of the customer's account from the posted entries
        assertEquals(20, Global.getBalanceAccount(account, ZERO), 0.001);
    }

    @Test
    public void newMySQLDatabaseHoldsDefaultPrinter() throws Exception {
        openNewMySQL(act, "acc_company");
        assertEquals("Main printer", Global.con().getValueStr("Printers", "Name", "Code = '1'", ""));
    }

    @Test
    public void sampleStartFillsItsTables() {
        act.startDemoDB2();
        for (String table : new String[]{"Accounts", "Customers", "Hosts", "Tables", "Showrooms", "Printers",
                "Parts", "Groups", "Taxes", "Materials", "Stores", "Notes", "Gallery"})
            assertTrue(table, count(table) > 0);
        assertEquals(8, count("Materials"));
        assertEquals(1, Global.con().getCount("Customers", "GUID = '" + CASH_CUSTOMER + "'"));
    }

    /** Makes the company database a new MySQL one (MariaDB on 127.0.0.1, user acc / acc) and opens it. */
    static void openNewMySQL(ArbDbStyleActivity act, String database) throws Exception {
        try (Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "acc", "acc");
             Statement st = root.createStatement()) {
            st.execute("drop database if exists " + database);
        }
        Global.con().close();
        ArbDbGlobal.typeConnectionMain = new ArbSQLClass.TConnection(0);
        ArbDbGlobal.typeConnectionMain.type = ArbSQLClass.TypeSQL.MySQL;
        ArbDbGlobal.typeConnectionMain.server = "127.0.0.1";
        ArbDbGlobal.typeConnectionMain.database = database;
        ArbDbGlobal.typeConnectionMain.username = "acc";
        ArbDbGlobal.typeConnectionMain.password = ArbDbGlobal.encrypt("acc");
        // the first open creates the database and asks to connect again
        ArbDbGlobal.openConnection(act);
        assertTrue(ArbDbGlobal.openConnection(act));
    }
}
