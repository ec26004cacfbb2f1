/*
 * Drives the Bills and Bonds document screens end to end. Each test starts the app through
 * AppStart, opens a screen from its main-screen button, fills it in through setText and button
 * clicks, saves it, and then reads the company database directly to check the bill rows, the
 * journal entry lines and the stock they produce. The helpers at the bottom hold the shared steps:
 * open and button find and launch a screen, item, line, voucher and type fill its fields, and save
 * presses its save button. stock, sum and balancedEntry run aggregate SQL over BillItems and
 * EntryBondsItems. Every step is followed by AppStart.settle before the next step reads the screen
 * or the database.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbConst;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbsqlserver.ArbDbStatement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * The document screens of the Bills and Bonds parts, opened from their main-screen
 * buttons and filled in through their own views; each save is checked in the company database
 * (document rows, the journal entry it books, the stock it moves).
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
public class DocumentJobsTest {
    /**
     * Bill-pattern GUIDs matched against Bills.BillsPatternsGUID; SALES and PURCHASES differ in a
     * single character, so a slip between them makes a query find the other pattern's bill.
     */
    private static final String SALES = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
    private static final String PURCHASES = "8DC7CE8C-5271-5CD9-B2DD-89FD4D713CF2";
    /**
     * The material that item code "1" selects: the first test buys 10 and sells 4 of code "1",
     * then reads stock 6 under this GUID.
     */
    private static final String BURGER = "B7B163A7-C2B3-4644-881C-A257E2FB8DC4";
    /**
     * The account that cash sales and vouchers debit; the tests check it with Debit, or with Debit
     * - Credit where money also leaves it.
     */
    private static final String CASH = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";

    @Test
    public void purchaseAndSaleBillsMoveStockAndBookBalancedEntries() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        bill(main, "Purchases", "1", "10", "5");
        bill(main, "Sales", "1", "4", "8");

        // 10 bought minus 4 sold leaves 6; stock() gives purchase lines a plus sign and sale lines
        // a minus sign.
        assertEquals(6, stock(BURGER), 0);
        // The purchase books 10 x 5 = 50; its debit side is checked on one fixed account GUID.
        String purchase = Global.con().getValueGuid("Bills", "EntryGUID", "BillsPatternsGUID = '" + PURCHASES + "'");
        assertEquals(50, balancedEntry(purchase), 0);
        assertEquals(50, sum("Debit", "ParentGUID = '" + purchase + "' and AccountGUID = '8B9FB17C-FABE-4230-A936-1F18C27C4A43'"), 0);
        // The sale books 4 x 8 = 32, debited to the cash account and stored as the bill's
        // TotalNet.
        String sale = Global.con().getValueGuid("Bills", "EntryGUID", "BillsPatternsGUID = '" + SALES + "'");
        assertEquals(32, balancedEntry(sale), 0);
        assertEquals(32, sum("Debit", "ParentGUID = '" + sale + "' and AccountGUID = '" + CASH + "'"), 0);
        assertEquals(32, Global.con().getValueDouble("Bills", "TotalNet", "BillsPatternsGUID = '" + SALES + "'", 0), 0);
        // Compares the printed error list with "[]", so any errors the app recorded appear in the
        // failure message.
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // A 10 % extra is worked on the total after the 10 % discount: 200 - 20 + 18 = 198
    @Test
    public void rateDiscountAndExtraBookTheNetShown() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // the Sales pattern books its discount to General expenses and its extra to Sales
        Global.con().execSQL("update BillsPatterns set DefDiscAccGUID = '90A143BE-B75A-4EA8-A460-A05B036CA9F7',"
                + " DefExtraAccGUID = '1C58C523-A5B3-4C45-BF58-CD5D0FE817BB' where GUID = '" + SALES + "'");
        Activity bill = open(main, "Sales");
        // One line of 20 at 10 gives the 200 that the discount and extra are worked on.
        item(bill, "1", "20", "10");
        bill.findViewById(R.id.butDiscount).performClick();
        type(bill, R.id.editDiscount, "10");
        bill.findViewById(R.id.butExtra).performClick();
        type(bill, R.id.editExtra, "10");
        save(bill);
        // An empty where picks the only bill saved in this run; the 0.001 tolerance absorbs
        // rounding in the rate arithmetic.
        assertEquals(198, Global.con().getValueDouble("Bills", "TotalNet", "", 0), 0.001);
        assertEquals(18, Global.con().getValueDouble("Bills", "Extra", "", 0), 0.001);
        String entry = Global.con().getValueGuid("Bills", "EntryGUID", "");
        // Called only for its debit-equals-credit assertion; the returned total is not used.
        balancedEntry(entry);
        // Cash is debited with the net 198, so the discount and the extra are both booked against
        // it.
        assertEquals(198, sum("Debit - Credit", "ParentGUID = '" + entry + "' and AccountGUID = '" + CASH + "'"), 0.001);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // A credit sale is refused until it names its customer, and then books the customer's account
    @Test
    public void creditSaleNeedsCustomer() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity bill = open(main, "Sales");
        item(bill, "1", "2", "8");
        ((ArbDbSpinner) bill.findViewById(R.id.spinnerPayment)).setSelection(1);
        AppStart.settle(2);
        // The first save has no customer, so it must be refused with the check-customer toast and
        // must leave Bills empty.
        save(bill);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Global.getLang(R.string.meg_check_customer)));
        assertEquals(0, Global.con().getCount("Bills"));

        // The trailing newline commits the customer code lookup, as it does for item codes.
        type(bill, R.id.editCustomers, "2\n"); // Ahmad Trading
        save(bill);
        String customerAccount = "54812DC8-1514-4620-A009-D0EFA6C8C5AB";
        assertEquals(customerAccount, Global.con().getValueGuid("Bills", "CustAccGUID", "PayType = 1"));
        String entry = Global.con().getValueGuid("Bills", "EntryGUID", "PayType = 1");
        // 2 x 8 = 16, debited to the customer's account instead of the cash account.
        assertEquals(16, balancedEntry(entry), 0);
        assertEquals(16, sum("Debit", "ParentGUID = '" + entry + "' and AccountGUID = '" + customerAccount + "'"), 0);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // A 10 % extra typed on one line stays on that line: 16 * 10 % = 1.6, the next line none
    @Test
    public void lineExtraRateStaysOnItsLine() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // IsExtraRate = 1 makes the extra typed on a line a percentage rather than an amount.
        Global.con().execSQL("update BillsPatterns set DefExtraAccGUID = '1C58C523-A5B3-4C45-BF58-CD5D0FE817BB',"
                + " IsExtraRate = 1 where GUID = '" + SALES + "'");
        Activity bill = open(main, "Sales");
        // The first line is typed out here rather than through item(), because item() never fills
        // the line-extra field.
        type(bill, R.id.editMaterialsItems, "1\n");
        type(bill, R.id.editQtyItems, "2");
        type(bill, R.id.editPriceItems, "8");
        type(bill, R.id.editExtraCelsiusItems, "10");
        bill.findViewById(R.id.buttonAddItems).performClick();
        AppStart.settle(2);
        // The second line goes through item() and so carries no extra; 1 x 20 would add 2 if the
        // 10 % leaked onto it.
        item(bill, "2", "1", "20");
        save(bill);
        // Sums Extra over every bill line: 2 x 8 x 10 % = 1.6 from the first line plus 0 from the
        // second.
        assertEquals(1.6, Global.con().getDoubleSQL("select sum(Extra) as Extra from BillItems", "Extra", 0), 0.001);
    }

    // A bill's lines draw light where nobody set the pattern's colours
    @Test
    public void billLinesDrawLight() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity bill = open(main, "Sales");
        item(bill, "1", "2", "8");
        item(bill, "2", "1", "20"); // the line added last is the selected one
        // Child 0 is the first line, which is not selected, so the colour read is the unselected
        // one.
        View first = ((ListView) bill.findViewById(R.id.listDetails)).getChildAt(0);
        assertTrue(PosJobsTest.light(first.findViewById(R.id.textMaterialAdapter)));
    }

    // The demo licence counts documents; the one saved past ArbDbConst.maxBillsDemo() stops the next login
    @Test
    public void billPastDemoLimitStopsNextLogin() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // Fills EntryBonds directly up to the demo limit, without going through any screen.
        ArbDbStatement entry = Global.con().compileStatement("insert into EntryBonds (Number, GUID, Date) values (?, ?, ?)");
        for (int i = 1; i <= ArbDbConst.maxBillsDemo(); i++) {
            entry.bindInt(1, i);
            entry.bindGuid(2, Global.newGuid());
            entry.bindDate(3, Global.getDateNow());
            entry.executeInsert();
        }
        // Logging out and back in at exactly the limit must still reach the main screen.
        logout(main);
        assertTrue("at the limit the user still logs in", AppStart.mainButtons(main).size() > 0);

        // Saving a bill adds one entry row, taking the count to maxBillsDemo() + 1.
        bill(main, "Sales", "1", "1", "8");
        assertEquals(ArbDbConst.maxBillsDemo() + 1, Global.con().getCount("EntryBonds"));
        logout(main);
        // Once past the limit, the automatic re-login must produce neither main buttons nor a
        // login dialog.
        assertTrue("past the limit there is no main screen", AppStart.mainButtons(main).isEmpty());
        assertTrue("nor a login dialog", AppStart.topDialog() == null || AppStart.topDialog().findViewById(R.id.editUsername) == null);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // Transfer and assembly pattern buttons are withheld in the demo
    @Test
    public void transferAndAssemblyAreWithheldInDemo() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // Adds a visible transfer pattern linking the store output and store input patterns.
        ArbDbStatement transfer = Global.con().compileStatement(
                "insert into TransferPatterns (GUID, Code, Name, LatinName, PatternsOutGUID, PatternsInGUID, IsView) values (?, ?, ?, ?, ?, ?, ?)");
        transfer.bindGuid(1, Global.newGuid());
        transfer.bindStr(2, "1");
        transfer.bindStr(3, "Transfer");
        transfer.bindStr(4, "Transfer");
        transfer.bindGuid(5, "8DC7CE8C-5278-5CD9-B2DD-89FD4D713CF2"); // store output
        transfer.bindGuid(6, "8DC7CE8C-5277-5CD9-B2DD-89FD4D713CF2"); // store input
        transfer.bindBool(7, true);
        transfer.executeInsert();
        // Adds a visible assembly pattern of Type 1 linking a ready-products input and a
        // raw-products output pattern.
        ArbDbStatement assembly = Global.con().compileStatement(
                "insert into AssemblePatterns (GUID, Code, Name, LatinName, PatternsInGUID, PatternsOutGUID, Type, IsView) values (?, ?, ?, ?, ?, ?, ?, ?)");
        assembly.bindGuid(1, Global.newGuid());
        assembly.bindStr(2, "2");
        assembly.bindStr(3, "Manufacture");
        assembly.bindStr(4, "Manufacture");
        assembly.bindGuid(5, "8DC7CE8C-5279-5CD9-B2DD-89FD4D713CF2"); // ready products input
        assembly.bindGuid(6, "8DC7CE8C-527A-5CD9-B2DD-89FD4D713CF2"); // raw products output
        assembly.bindInt(7, 1);
        assembly.bindBool(8, true);
        assembly.executeInsert();
        logout(main); // the part buttons are built at login

        // Each button must start no activity and must show the toast ending in the limited-service
        // text.
        for (String name : new String[]{"Transfer", "Manufacture"}) {
            button(main, name).performClick();
            AppStart.settle(3);
            assertNull(name, shadowOf(main).getNextStartedActivity());
            assertTrue(name, ShadowToast.getTextOfLatestToast().endsWith(Global.getLang(R.string.meg_service_not_supported_limited)));
        }
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // An assembly bill saved by AppBills, as the assembly screen saves one, takes a component
    // three levels down times every parent's quantity: 2 x 3 x 4 burgers for one meal
    @Test
    public void assemblyTakesNestedComponentsTimesTheirParents() throws Exception {
        AppStart.start(MainApp.class.getName(), false);
        String meal = Global.newGuid(), box = Global.newGuid(), pack = Global.newGuid();
        // Each row is parent, component, quantity: meal holds 2 boxes, a box holds 3 packs, a pack
        // holds 4 burgers.
        String[][] parts = {{meal, box, "2"}, {box, pack, "3"}, {pack, BURGER, "4"}};
        for (int i = 0; i < parts.length; i++) {
            // Each parent is inserted as an assembly material with code "90", "91" or "92", with
            // one component row beneath it.
            ArbDbStatement material = Global.con().compileStatement("insert into Materials (GUID, Code, Name, IsAssemble) values (?, ?, ?, ?)");
            material.bindGuid(1, parts[i][0]);
            material.bindStr(2, "9" + i);
            material.bindStr(3, "Set " + i);
            material.bindBool(4, true);
            material.executeInsert();
            ArbDbStatement part = Global.con().compileStatement("insert into AssembleMaterial (Number, GUID, ParentGUID, MaterialGUID, Qty, Unity) values (?, ?, ?, ?, ?, ?)");
            part.bindInt(1, 1);
            part.bindGuid(2, Global.newGuid());
            part.bindGuid(3, parts[i][0]);
            part.bindGuid(4, parts[i][1]);
            part.bindDouble(5, Double.parseDouble(parts[i][2]));
            part.bindInt(6, 0);
            part.executeInsert();
        }
        // One bill line of a single meal; createBill1 is expected to expand it down to the
        // burgers.
        ArbDbClass.BillItems[] lines = {new ArbDbClass.BillItems()};
        lines[0].matGUID = meal;
        lines[0].qty = 1;
        String bill = Global.newGuid();
        // A Sales bill paid to the cash account in the currency marked IsDef = 1, holding the one
        // meal line; the other positional arguments are left at zero, empty or false.
        new AppBills().createBill1(bill, false, true, -1, false, SALES, Global.getDateNow(), Global.getDateTimeNow(), "",
                0, "00000000-0000-0000-0000-000000000000", CASH, "EC94B5E1-09C0-411A-B325-DB3F376B509E", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false,
                "00000000-0000-0000-0000-000000000000", Global.con().getValueGuid("Currency", "GUID", "IsDef = 1"), 1, lines, true);

        // 1 meal x 2 x 3 x 4 = 24 burgers on a line of this bill.
        assertEquals(24, Global.con().getValueDouble("BillItems", "Qty", "ParentGUID = '" + bill + "' and MaterialGUID = '" + BURGER + "'", 0), 0);
    }

    @Test
    public void inventorySettlementPostsTheCountedDifference() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        bill(main, "Purchases", "1", "10", "5");

        // The settlement list is opened through its localized button text.
        Activity list = open(main, Global.getLang(R.string.inventory_settlement));
        ListView rows = list.findViewById(R.id.listTree);
        // After one purchase, exactly one material row appears.
        assertEquals(1, rows.getCount());
        rows.performItemClick(null, 0, 0); // selects the row
        rows.performItemClick(null, 0, 0); // opens its count
        AppStart.settle(2);
        // The purchase left 10 on hand; the count entered is 7.
        type(AppStart.topDialog().findViewById(R.id.editBalance), "7");
        AppStart.topDialog().findViewById(R.id.buttonOK).performClick();
        AppStart.settle(10);

        // The counted 7 becomes the stock.
        assertEquals(7, stock(BURGER), 0);
        // The 10 - 7 = 3 difference is posted as a store-out bill line.
        assertEquals(3, Global.con().getValueDouble("BillItems", "Qty",
                "ParentGUID in (select GUID from Bills where BillsPatternsGUID = '" + Setting.patternsStoreOut + "')", 0), 0);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // A free journal entry, refused while it does not balance, and the opening entry
    @Test
    public void journalEntryAndOpeningEntryAreSavedBalanced() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity entry = open(main, Global.getLang(R.string.entry_bonds));
        line(entry, "53", "30", "");  // general expenses
        save(entry);
        // A lone debit of 30 must be refused as unbalanced and must save no entry.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Global.getLang(R.string.meg_indus_unbalanced)));
        assertEquals(0, Global.con().getCount("EntryBonds"));
        // The credit of 30 balances the entry, so the second save goes through.
        line(entry, "11", "", "30");  // cash box
        save(entry);
        // IsEntryStart = 0 separates this free entry from the opening entry saved next.
        String free = Global.con().getValueGuid("EntryBonds", "GUID", "IsEntryStart = 0");
        assertEquals(30, balancedEntry(free), 0);

        Activity opening = open(main, "Opening entry");
        // Account 33 is the header account, and the entry is balanced against it.
        type(opening, R.id.editAccounts, "33\n"); // opening balances
        line(opening, "11", "1000", "");           // cash box
        line(opening, "12", "500", "");            // bank
        save(opening);
        String entryGUID = Global.con().getValueGuid("Bonds", "EntryGUID", "BondsPatternsGUID = '8DD7CE8C-6299-6CD1-B2DD-99FD4D713CF2'");
        // 1000 + 500 = 1500 is debited across the two lines; the header account's GUID takes the
        // matching 1500 credit.
        assertEquals(1500, balancedEntry(entryGUID), 0);
        assertEquals(1500, sum("Credit", "ParentGUID = '" + entryGUID + "' and AccountGUID = '7A6A6172-8912-405D-92A5-7059E5464F4F'"), 0);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // Revenue credits and expenses debit the account the voucher names, against the cash box
    @Test
    public void revenueAndExpenseVouchersBookTheirEntries() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        String sales = "1C58C523-A5B3-4C45-BF58-CD5D0FE817BB", expenses = "90A143BE-B75A-4EA8-A460-A05B036CA9F7";
        // Revenue credits account 41 with 200; expenses debit account 53 with 70; both are
        // balanced against cash.
        voucher(main, "Revenue", "41", "200");
        voucher(main, "Expenses", "53", "70");

        String revenue = Global.con().getValueGuid("Bonds", "EntryGUID", "BondsPatternsGUID = '8DD7CE8C-6275-6CD1-B2DD-89FD4D713CF2'");
        assertEquals(200, balancedEntry(revenue), 0);
        assertEquals(200, sum("Credit", "ParentGUID = '" + revenue + "' and AccountGUID = '" + sales + "'"), 0);
        String expense = Global.con().getValueGuid("Bonds", "EntryGUID", "BondsPatternsGUID = '8DD7CE8C-6276-6CD1-B2DD-89FD4D713CF2'");
        assertEquals(70, balancedEntry(expense), 0);
        assertEquals(70, sum("Debit", "ParentGUID = '" + expense + "' and AccountGUID = '" + expenses + "'"), 0);
        // Across all entries, cash nets 200 in minus 70 out = 130.
        assertEquals(130, sum("Debit - Credit", "AccountGUID = '" + CASH + "'"), 0);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    @Test
    public void fundMovementBooksEachRowAgainstTheCashBox() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity fund = open(main, "Movement fund");
        // A credit of 300 on one account and a debit of 120 on another; each row is balanced
        // against cash.
        line(fund, "132", "", "300"); // Ahmad Trading pays in
        line(fund, "53", "120", "");  // general expenses paid out
        fund.findViewById(R.id.butSave).performClick();
        AppStart.settle(20);

        // Two EntryBonds rows show that each fund line is saved as its own entry, not as one
        // combined entry.
        assertEquals(2, Global.con().getCount("EntryBonds"));
        // Each row gets a cash counter-line, so debits total 300 + 120 = 420, and so do credits.
        assertEquals(420, sum("Debit", ""), 0);
        assertEquals(420, sum("Credit", ""), 0);
        // Cash takes 300 in and pays 120 out, which nets to 180.
        assertEquals(180, sum("Debit - Credit", "AccountGUID = '" + CASH + "'"), 0);
        // Formats the expected value with ArbDbFormat.price so the text comparison follows the
        // app's number format.
        assertEquals(ArbDbFormat.price(180), ((TextView) fund.findViewById(R.id.editCreditTotal)).getText().toString());
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /** Clicks the main-screen button named name and starts the screen it asks for. */
    private static Activity open(MainApp main, String name) throws Exception {
        button(main, name).performClick();
        AppStart.settle(5);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails with the button name when the click started nothing or started an intent with no
        // component.
        assertTrue(name, next != null && next.getComponent() != null);
        return AppStart.open(next).get();
    }

    private static View button(MainApp main, String name) {
        // Linear search of the main buttons by exact text; a missing name throws an
        // AssertionError.
        for (View button : AppStart.mainButtons(main))
            if (((TextView) button).getText().toString().equals(name)) return button;
        throw new AssertionError("no button " + name);
    }

    /** A bill of one item line on the pattern behind the button, saved. */
    private static void bill(MainApp main, String pattern, String code, String qty, String price) throws Exception {
        Activity bill = open(main, pattern);
        item(bill, code, qty, price);
        // The count is read before saving, so the check passes only if this save added exactly one
        // bill.
        int bills = Global.con().getCount("Bills");
        save(bill);
        // The latest toast is used as the failure message, so a refused save reports why.
        assertEquals(ShadowToast.getTextOfLatestToast(), bills + 1, Global.con().getCount("Bills"));
    }

    /** Enters an item line as the user does: the code then Enter, quantity, price, add. */
    static void item(Activity bill, String code, String qty, String price) throws Exception {
        // The newline after the code makes the screen look up the material before the quantity and
        // price are set.
        type(bill, R.id.editMaterialsItems, code + "\n");
        type(bill, R.id.editQtyItems, qty);
        type(bill, R.id.editPriceItems, price);
        bill.findViewById(R.id.buttonAddItems).performClick();
        AppStart.settle(2);
    }

    /** An account line of a bond, an entry or a fund movement: account code, then its debit or its credit, add. */
    private static void line(Activity screen, String account, String debit, String credit) throws Exception {
        type(screen, R.id.editAccountsItems, account + "\n");
        // An empty debit means a credit line; when both are empty, an empty credit is typed.
        if (debit.isEmpty()) type(screen, R.id.editCredit, credit);
        else type(screen, R.id.editDebit, debit);
        screen.findViewById(R.id.buttonAddItems).performClick();
        AppStart.settle(2);
    }

    /** A smart voucher: the other account and the amount, against the pattern's cash box. */
    private static void voucher(MainApp main, String pattern, String account, String amount) throws Exception {
        Activity voucher = open(main, pattern);
        // The face account is looked up by code; the pattern itself supplies the cash side.
        type(voucher, R.id.editAccFace, account + "\n");
        type(voucher, R.id.editAmount, amount);
        save(voucher);
    }

    static void type(Activity screen, int id, String text) throws Exception {
        // Resolves the id on the screen, then types into that view.
        type(screen.findViewById(id), text);
    }

    static void type(View field, String text) throws Exception {
        ((TextView) field).setText(text);
        AppStart.settle(2);
    }

    private static void save(Activity screen) throws Exception {
        screen.findViewById(R.id.butSave).performClick();
        // Saving waits longer than typing, because one save writes the bill, its items and its
        // entry.
        AppStart.settle(20);
    }

    /** Logs out from the menu; the single user is logged in again by the app. */
    private static void logout(MainApp main) throws Exception {
        main.findViewById(R.id.imageMenu).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        // Finds the menu row by its localized logout label; if no row matches, nothing is clicked
        // and the settle still runs.
        for (int row = 0; row < menu.getListView().getCount(); row++)
            if (menu.getListView().getItemAtPosition(row).toString().equals(Global.getLang(R.string.logout))) {
                menu.performItemClick(row);
                break;
            }
        AppStart.settle(30);
    }

    /** Stock of a material as the inventory counts it: posted bills, in minus out. */
    private static double stock(String material) {
        // Only posted bills count; a pattern with IsInput 0 subtracts its quantity, any other
        // value adds it.
        return Global.con().getDoubleSQL("select sum(case BillsPatterns.IsInput when 0 then -BillItems.Qty else BillItems.Qty end) as Qty"
                + " from BillItems inner join Bills on Bills.GUID = BillItems.ParentGUID"
                + " inner join BillsPatterns on BillsPatterns.GUID = Bills.BillsPatternsGUID"
                + " where Bills.IsPosted = 1 and BillItems.MaterialGUID = '" + material + "'", "Qty", 0);
    }

    private static double sum(String column, String where) {
        // column may be an expression such as Debit - Credit; an empty where sums every line.
        return Global.con().getDoubleSQL("select sum(" + column + ") as Total from EntryBondsItems"
                + (where.isEmpty() ? "" : " where " + where), "Total", 0);
    }

    /** The entry's debits equal its credits; returns their total. */
    private static double balancedEntry(String entry) {
        // The two totals must match within 0.001; the debit total is returned so callers can check
        // the amount.
        double debit = sum("Debit", "ParentGUID = '" + entry + "'");
        assertEquals(debit, sum("Credit", "ParentGUID = '" + entry + "'"), 0.001);
        return debit;
    }
}
