/*
 * Tests MainApp's quick balance getters against a database opened through ArbDbGlobal with
 * connection type 0 and filled by direct SQL. setUp saves the four account settings, points them
 * at fixed GUIDs and inserts a box account with a sub-account and a cost centre with a child.
 * tearDown restores those settings, resets the user's cost GUID and closes the connection. entry
 * writes one EntryBonds row with its recycle-bin and posted flags and one EntryBondsItems row per
 * item, and each test checks hand-summed balances.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The quick balances of the main screen, read from the entries of a new SQLite company database. */
@RunWith(RobolectricTestRunner.class)
public class MainAppBalanceTest {
    /**
     * Fixed GUIDs so the rows inserted and the settings pointed at them agree between setUp and
     * the tests.
     */
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";
    private static final String BOX = "A0000000-0000-0000-0000-000000000001";
    private static final String BOX_SUB = "A0000000-0000-0000-0000-000000000002";
    private static final String BANK = "A0000000-0000-0000-0000-000000000003";
    private static final String EXPENSES = "A0000000-0000-0000-0000-000000000004";
    private static final String REVENUE = "A0000000-0000-0000-0000-000000000005";
    private static final String COST = "C0000000-0000-0000-0000-000000000001";
    private static final String COST_SUB = "C0000000-0000-0000-0000-000000000002";

    private MainApp act;
    private String[] accounts;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(MainApp.class).get();
        Global.act = act;
        ArbDbGlobal.typeConnectionMain = new ArbSQLClass.TConnection(0);
        assertTrue(ArbDbGlobal.openConnection(act));
        // The current account settings are saved before being overwritten, so tearDown can put
        // them back for later tests in the same JVM.
        accounts = new String[]{Setting.accBox, Setting.accBank, Setting.accExpenses, Setting.accRevenue};
        Setting.accBox = BOX;
        Setting.accBank = BANK;
        Setting.accExpenses = EXPENSES;
        Setting.accRevenue = REVENUE;
        // Only BOX gets a child in Accounts and only COST gets one in Cost; the bank, expenses and
        // revenue balances are read without an Accounts row of their own.
        sql("insert into Accounts (GUID, ParentGUID) values ('" + BOX + "', '" + ZERO + "')");
        sql("insert into Accounts (GUID, ParentGUID) values ('" + BOX_SUB + "', '" + BOX + "')");
        sql("insert into Cost (GUID, ParentGUID) values ('" + COST_SUB + "', '" + COST + "')");
    }

    @After
    public void tearDown() {
        // costGUID is static user state; leaving COST in it would filter the balances of every
        // later test.
        User.customize.costGUID = ZERO;
        Setting.accBox = accounts[0];
        Setting.accBank = accounts[1];
        Setting.accExpenses = accounts[2];
        Setting.accRevenue = accounts[3];
        Global.con().close();
    }

    private static void sql(String sql) throws Exception {
        Global.con().execSQL(sql);
    }

    /**
     * Each item is {account, debit, credit, cost GUID}; the values are concatenated into the SQL
     * text, so they must be plain numbers or GUIDs.
     */
    private static void entry(String guid, int recycled, int posted, Object[][] items) throws Exception {
        sql("insert into EntryBonds (GUID, IsRecycleBin, IsPosted) values ('" + guid + "', " + recycled + ", " + posted + ")");
        for (Object[] item : items)
            sql("insert into EntryBondsItems (GUID, ParentGUID, AccountGUID, Debit, Credit, CostGUID) values ('"
                    + Global.newGuid() + "', '" + guid + "', '" + item[0] + "', " + item[1] + ", " + item[2] + ", '" + item[3] + "')");
    }

    @Test
    public void quickBalancesCountPostedEntriesOnly() throws Exception {
        // Posted and not recycled, so it counts: box = 100 debit on BOX_SUB − 30 credit on BOX =
        // 70; bank 500; expenses 40; revenue = 500 credit − 120 debit = 380.
        entry(Global.newGuid(), 0, 1, new Object[][]{
                {BOX_SUB, 100, 0, ZERO}, {BOX, 0, 30, ZERO}, {BANK, 500, 0, ZERO},
                {EXPENSES, 40, 0, ZERO}, {REVENUE, 0, 500, ZERO}, {REVENUE, 120, 0, ZERO}});
        // Posted but in the recycle bin: its 1000 must not reach the box.
        entry(Global.newGuid(), 1, 1, new Object[][]{{BOX, 1000, 0, ZERO}});
        // Not posted: its 7 must not reach the bank, which stays at 500.
        entry(Global.newGuid(), 0, 0, new Object[][]{{BANK, 7, 0, ZERO}});

        // the box includes its sub-account; revenue is credit minus debit
        assertEquals(70, act.getBalanceBox(), 0);
        assertEquals(500, act.getBalanceBank(), 0);
        assertEquals(40, act.getBalanceExpenses(), 0);
        assertEquals(380, act.getBalanceRevenue(), 0);
    }

    @Test
    public void userOfCostCentreSeesItsCentreAndChildren() throws Exception {
        // With costGUID set to COST, only items of COST and its child COST_SUB count: 10 + 5 = 15,
        // and the 200 booked under ZERO drops out.
        entry(Global.newGuid(), 0, 1, new Object[][]{
                {BOX, 10, 0, COST}, {BOX, 5, 0, COST_SUB}, {BOX, 200, 0, ZERO}});
        User.customize.costGUID = COST;

        assertEquals(15, act.getBalanceBox(), 0);
    }
}
