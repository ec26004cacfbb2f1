/*
 * Drives the POS screens end to end under Robolectric. Each test starts the app through AppStart
 * and opens a screen by clicking a main-screen view that shows the given text. It then works that
 * screen by clicking views found by text or id and by typing barcodes, and reads the result back
 * with SQL over Global.con(). The shared path runs through the helpers at the bottom: screen and
 * open click a label and start the activity it asked for, click climbs to the nearest view with a
 * click listener and lets the app settle, and rows and sql query or change the company database
 * directly. A change made with sql before a screen opens is what that screen later reads.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.standin.NetworkReceiptPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * POS jobs of the Account mode with its sample restaurant data (the touch sale in the SmartPos
 * flavour): the user opens each POS screen from the POS panel of the main screen, works it through
 * its own views, and the result is read back from the company database.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosJobsTest {
    /**
     * GUID of the touch sales pattern row in PosPatterns; tests change that row before opening the
     * screen so it shows options the sample data leaves off.
     */
    private static final String TOUCH_SALES = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // In the SmartPos flavour (its simplified data: Item 1 at 10, Item 2 at 20)
    @Test
    public void touchSaleIsSavedAndPaid() throws Exception {
        // The start class name picks the flavour; this one runs on the simplified data whose
        // prices the assertions below are worked from.
        MainApp main = AppStart.start("com.taldavik.smartpos.Main", false);
        Activity pos = open(main, "Touch sales");
        // Tapping the same tile twice adds to one line, so the bill ends with Item 1 at quantity 2
        // and Item 2 at 1: 2 × 10 + 20 = 40.
        click(pos.findViewById(R.id.listMats), "Item 1");
        click(pos.findViewById(R.id.listMats), "Item 1");
        click(pos.findViewById(R.id.listMats), "Item 2");
        click(pos.findViewById(R.id.butPrint)); // paid in cash, the default: the cash calculator asks what was given
        Dialog calculator = AppStart.topDialog();
        // Remaining is given minus owed, so with nothing given it reads 0 - 40 = -40.
        assertEquals("-40", ((TextView) calculator.findViewById(R.id.editRemaining)).getText().toString()); // still owed
        click(calculator.findViewById(R.id.imageDollar50));
        // Tapping the 50 note gives 50 - 40 = 10, now positive as change.
        assertEquals("10", ((TextView) calculator.findViewById(R.id.editRemaining)).getText().toString()); // change to give
        click(calculator.findViewById(R.id.butOK));

        // One bill: number 1, pay type 0 for cash, net 40, paid the 50 given, and state 2 for a
        // paid bill.
        assertEquals("[1;0;40;50;2]", rows("select Number, PayType, TotalNet, Paid, StateBill from Pos").toString());
        // Lines come back in entry order, each with its unit price rather than the line total.
        assertEquals("[Item 1;2;10, Item 2;1;20]", rows("select Materials.Name, PosItems.Qty, Price from PosItems"
                + " inner join Materials on Materials.GUID = MaterialGUID order by PosItems.Number").toString());
    }

    @Test
    public void keypadSaleTakesQuantityBarcodeAndPayType() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // The row is changed first; startPart and the settle after it run before the screen opens,
        // so the screen reads the changed pattern.
        sql("update PosPatterns set Type = 1, IsShowDisc = 1, IsShowExtra = 1 where GUID = ?", TOUCH_SALES); // a counter pattern
        main.startPart();
        AppStart.settle(5);
        Activity pos = open(main, "Touch sales");
        // The keypad digit typed before a scan becomes the quantity of the scanned line: 3 × 12 =
        // 36 for the Burger.
        click(pos.getWindow().getDecorView(), "3");
        scan(pos, "1001"); // Burger's barcode
        // The pay type is picked in a dialog; bank is saved as pay type 2.
        click(pos.findViewById(R.id.textPayType));
        click(AppStart.topDialog().findViewById(R.id.butBank));
        click(pos.findViewById(R.id.butPrint));

        assertEquals("[2;36]", rows("select PayType, TotalNet from Pos").toString());
        assertEquals("[3;12]", rows("select Qty, Price from PosItems").toString());

        // a bill held, then the next one saved by a long press on save: only the first is held
        scan(pos, "1001");
        // Holding bill 2, one Burger at 12, stores it with state 1 and leaves the screen on a new
        // bill.
        click(pos.findViewById(R.id.butHoldBill));
        scan(pos, "1002");
        // The long press saves bill 3, one Pizza at 20, with state 0; it stays open on the screen
        // for the next step.
        pos.findViewById(R.id.butSave).performLongClick();
        AppStart.settle(10);
        // By number: the paid bill with state 2, the held one with 1, the saved one with 0.
        assertEquals("[36;2, 12;1, 20;0]", rows("select TotalNet, StateBill from Pos order by Number").toString());

        // the open bill takes a Burger (32 in all), 10% off and then 10% extra: the extra saved is
        // on the discounted 28.8, as the screen shows
        scan(pos, "1001");
        // Discount and extra are typed as percentages into the boxes their buttons show.
        click(pos.findViewById(R.id.butDiscount));
        ((TextView) pos.findViewById(R.id.editDiscount)).setText("10");
        click(pos.findViewById(R.id.butExtra));
        ((TextView) pos.findViewById(R.id.editExtra)).setText("10");
        click(pos.findViewById(R.id.butSave));
        // Worked: 32 × 10% = 3.2 off leaves 28.8, and 28.8 × 10% = 2.88 extra; rounding to two
        // places keeps floating error out of the text compare.
        assertEquals("[3.2;2.88]", rows("select round(Disc, 2), round(Extra, 2) from Pos where Number = 3").toString());
    }

    @Test
    public void tableOrdersShowOnTheMapAndMerge() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        sql("update PosPatterns set IsShowMerge = 1 where GUID = ?", TOUCH_SALES); // the pattern card's "merge" option
        // The controller is kept so the map can be paused and resumed around each order in
        // orderAtTable.
        ActivityController<? extends Activity> map = screen(main, "State tables");
        orderAtTable(map, "Table 1", "Burger");
        orderAtTable(map, "Table 2", "Pizza");
        // 12 for the Burger at Table 1 plus 20 for the Pizza at Table 2.
        assertEquals("32", ((TextView) map.get().findViewById(R.id.textTitle)).getText().toString()); // open orders

        click(map.get().findViewById(R.id.listTable), "Table 1");
        // Tapping a table that has an open order opens the POS screen on that order.
        Activity pos = next(map.get()).get();
        click(pos.findViewById(R.id.layoutMerge));
        ((EditText) AppStart.topDialog().findViewById(R.id.editTables2)).setText("Table 2");
        click(AppStart.topDialog().findViewById(R.id.buttonOK));

        // Table 1 ends with both lines and state 0, and Table 2 keeps its bill with state 3 and no
        // lines: the lines move, they are not copied.
        assertEquals("[Table 1;0;2, Table 2;3;0]", rows("select Tables.Name, StateBill, (select count(*) from PosItems"
                + " where ParentGUID = Pos.GUID) from Pos inner join Tables on Tables.GUID = TableGUID order by Tables.Code").toString());
    }

    @Test
    public void twoLineTouchSaleShowsBothLinesBesideTheTiles() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity pos = open(main, "Touch sales");
        // Coffee's price follows from the total: (35 - 20) / 3 = 5; the three taps make one line,
        // so the list has two.
        click(pos.findViewById(R.id.listMats), "Pizza");
        click(pos.findViewById(R.id.listGroups), "Drinks");
        for (int i = 0; i < 3; i++) click(pos.findViewById(R.id.listMats), "Coffee");
        ViewGroup lines = pos.findViewById(R.id.listDetails);
        assertEquals(2, lines.getChildCount());
        // Both lines must be whole on the screen beside the tiles at the xlarge landscape size set
        // in @Config.
        assertTrue(onScreen(lines.getChildAt(0)) && onScreen(lines.getChildAt(1)));
        assertEquals("35", ((TextView) pos.findViewById(R.id.editTotal)).getText().toString());
        assertTrue(onScreen(pos.findViewById(R.id.editTotal)) && onScreen(find(pos.findViewById(R.id.listMats), "Coffee")));
    }

    /** Shown whole on the screen, higher than 0. */
    private static boolean onScreen(View view) {
        // getGlobalVisibleRect clips the view to its parents and the window and is false when
        // nothing shows; comparing that height with the view's own catches a view cut off at the
        // top or bottom, and a zero height fails even when isShown is true.
        Rect seen = new Rect();
        return view.isShown() && view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight() && seen.height() > 0;
    }

    @Test
    public void kitchenTicketGoesToThePrinterOfTheItemsPart() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // the sample "Kitchen printer" card as an ESC/POS network printer on this machine
        sql("update Printers set Company = 1, Server = ?, Size = 1, IsPrintImage = 0 where Name = ?", "127.0.0.1", "Kitchen printer");
        // Preview is turned off before the sale so the order goes straight to the printer.
        printWithoutPreview(main);
        File ticket = tmp.newFile();
        // The bytes the printer receives are written to ticket; try-with-resources closes it once
        // the wait below ends.
        try (NetworkReceiptPrinter kitchen = new NetworkReceiptPrinter(ticket, NetworkReceiptPrinter.PORT)) {
            Activity pos = open(main, "Touch sales");
            click(pos.findViewById(R.id.listMats), "Burger"); // part Kitchen
            click(pos.findViewById(R.id.listGroups), "Drinks");
            click(pos.findViewById(R.id.listMats), "Orange juice"); // part Bar
            // Each line is sent to the printer of its item's part, and only the Kitchen card
            // points at this machine.
            click(pos.findViewById(R.id.butPrintOrders));
            // Steps the app until the first bytes arrive, at most 100 steps, then settles so the
            // rest of the ticket lands before the printer closes.
            for (int i = 0; i < 100 && ticket.length() == 0; i++) AppStart.step();
            AppStart.settle(10);
        }
        // Decoded as windows-1256 so the item names can be found as strings.
        String text = new String(Files.readAllBytes(ticket.toPath()), "windows-1256");
        // The message holds the whole ticket when the check fails.
        assertTrue(text, text.contains("Burger") && !text.contains("Orange juice"));
        // Both lines are marked sent to their printer, even the Bar line that never reached this
        // one.
        assertEquals("[1, 1]", rows("select Printer from PosItems").toString()); // both lines sent to their part
    }

    @Test
    public void catalogueFillsTheOpenPosBill() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity pos = open(main, "Touch sales");
        assertTrue(light(find(pos.findViewById(R.id.listGroups), "Sweets"))); // a group whose colour nobody set
        click(pos.findViewById(R.id.imageMenu));
        // The catalogue is picked by its localised label from the list dialog the menu button
        // shows.
        menuRow(Global.getLang(R.string.catalogue));
        ActivityController<? extends Activity> catalogue = next(pos);
        click(catalogue.get().findViewById(R.id.listGroups), "Food");
        click(catalogue.get().findViewById(R.id.listMats), "Pizza"); // shows the item's card
        // The item card is a dialog; plus raises the quantity from 1 to 2 and add puts the line on
        // the open bill, so 2 × 20 = 40.
        click(AppStart.topDialog().findViewById(R.id.imagePlus));
        click(AppStart.topDialog().findViewById(R.id.butAdd));
        assertEquals("40", ((TextView) catalogue.get().findViewById(R.id.textTitle)).getText().toString()); // the bill's total
        // Closing the catalogue returns to the POS screen, whose bill now holds the Pizza line,
        // before it is paid.
        AppStart.close(catalogue);
        click(pos.findViewById(R.id.butPrint));

        assertEquals("[Pizza;2;40]", rows("select Materials.Name, PosItems.Qty, TotalNet from PosItems inner join Pos on Pos.GUID = ParentGUID"
                + " inner join Materials on Materials.GUID = MaterialGUID").toString());
    }

    @Test
    public void priceCheckerShowsTheScannedItem() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity checker = open(main, "Search window");
        scan(checker, "1002"); // Pizza's barcode

        assertEquals("Pizza", ((TextView) checker.findViewById(R.id.textName)).getText().toString());
        assertEquals("Piece", ((TextView) checker.findViewById(R.id.textUnity)).getText().toString());
        // The price is shown with the currency sign after it.
        assertEquals("20 $", ((TextView) checker.findViewById(R.id.textPrice)).getText().toString());
    }

    @Test
    public void paidBillJoinsTheQueue() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // sell pays and closes the bill, so it is in the queue before the queue screen opens.
        sell(main, "Salad");
        Activity queue = open(main, "Role system");
        // Queue rows are labelled by the bill's daily number, 1 for the day's first bill.
        click(queue.findViewById(R.id.listTable), "1"); // the bill's daily number

        // RoleSystem shares its GUID with the Pos bill; after the call its state is 0.
        assertEquals("[1;0]", rows("select NumberDay, State from RoleSystem inner join Pos on Pos.GUID = RoleSystem.GUID").toString());
        assertNull(find(queue.findViewById(R.id.listTable), "1")); // called, so off the list
    }

    @Test
    public void cashMovementIsSavedAgainstTheCashBox() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity bond = open(main, "Cash movement");
        ((EditText) bond.findViewById(R.id.editAccFace)).setText("53"); // General expenses
        ((EditText) bond.findViewById(R.id.editAmount)).setText("15");
        click(bond.findViewById(R.id.butSave));

        // Accounts is joined twice, a for the cash box and c for the contra account; the 15 is
        // credited to the cash box.
        assertEquals("[Cash box;General expenses;0;15]", rows("select a.Name, c.Name, Debit, Credit from PosBonds"
                + " inner join Accounts a on a.GUID = AccountGUID inner join Accounts c on c.GUID = ContraAccGUID").toString());
    }

    // What the POS documents refuse to save
    @Test
    public void posDocumentsRefuseIncompleteInput() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        ActivityController<? extends Activity> pos = screen(main, "Touch sales");
        // Paying an empty bill is refused with a toast.
        click(pos.get().findViewById(R.id.butPrint)); // a bill without items
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Global.getLang(R.string.no_material)));
        // The screen is closed before counting, so nothing is saved on leaving either.
        AppStart.close(pos);
        assertEquals("[]", rows("select GUID from Pos").toString());

        Activity bond = open(main, "Cash movement");
        EditText face = bond.findViewById(R.id.editAccFace), amount = bond.findViewById(R.id.editAmount);
        face.setText("11"); // the cash box against itself
        amount.setText("15");
        click(bond.findViewById(R.id.butSave));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Global.getLang(R.string.meg_check_account)));
        // Each check is met alone: a valid account with a blank amount reaches the amount check.
        face.setText("53");
        amount.setText(""); // no amount
        click(bond.findViewById(R.id.butSave));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Global.getLang(R.string.meg_check_amount)));
        assertEquals("[]", rows("select GUID from PosBonds").toString());
    }

    @Test
    public void endOfDayMergesPosSalesIntoASalesBill() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // Paid: Burger 12 + Pizza 20 = 32, the closed total.
        sell(main, "Burger", "Pizza");
        ActivityController<? extends Activity> pos = screen(main, "Touch sales"); // an order not yet paid
        click(pos.get().findViewById(R.id.listMats), "Salad");
        // Saved but not paid: the Salad's 8 stays open.
        click(pos.get().findViewById(R.id.butSave));
        AppStart.close(pos);

        Activity merge = open(main, Global.getLang(R.string.merger_and_send_billing));
        assertEquals("32", ((TextView) merge.findViewById(R.id.editTotalClose)).getText().toString());
        assertEquals("8", ((TextView) merge.findViewById(R.id.editTotalOpen)).getText().toString());
        // "All" merges every closed bill into the sales bill.
        click(merge.getWindow().getDecorView(), "All");
        AppStart.settle(10);

        // one sales bill for the shift, with its entry, and the POS bill marked as sent in it
        assertEquals("[Sales;32;Cash customer;2]", rows("select BillsPatterns.Name, TotalNet, Customers.Name,"
                + " (select count(*) from BillItems where ParentGUID = Bills.GUID) from Bills"
                + " inner join BillsPatterns on BillsPatterns.GUID = BillsPatternsGUID"
                + " inner join Customers on Customers.GUID = CustGUID").toString());
        // Grouped by account name: cash box debit 32 against sales credit 32.
        assertEquals("[Cash box;32;0, Sales;0;32]", rows("select Name, sum(Debit), sum(Credit) from EntryBondsItems"
                + " inner join Accounts on Accounts.GUID = AccountGUID group by Name order by Name").toString());
        // The paid bill is flagged exported and points at the new sales bill; the open one is
        // neither.
        assertEquals("[32;1;1, 8;0;0]", rows("select TotalNet, IsExport, ExportGUID in (select GUID from Bills) from Pos"
                + " order by Number").toString()); // the open order waits for its payment
    }

    /** A paid touch sale of one of each item; the receipt's preview is closed. */
    private static void sell(MainApp main, String... items) throws Exception {
        ActivityController<? extends Activity> pos = screen(main, "Touch sales");
        // Each name must be a tile of the group shown when the screen opens.
        for (String item : items) click(pos.get().findViewById(R.id.listMats), item);
        click(pos.get().findViewById(R.id.butPrint));
        AppStart.topDialog().dismiss();
        AppStart.close(pos);
    }

    /** Opens a table from the map, orders one item and saves the order on the table. */
    private static void orderAtTable(ActivityController<? extends Activity> map, String table, String item) throws Exception {
        click(map.get().findViewById(R.id.listTable), table);
        // The pause and resume pair runs the map through the lifecycle it sees when the POS screen
        // covers it, so its resume comes after the order is saved.
        map.pause();
        ActivityController<? extends Activity> pos = next(map.get());
        click(pos.get().findViewById(R.id.listMats), item);
        click(pos.get().findViewById(R.id.butSave));
        AppStart.close(pos);
        map.resume();
        // Settled so the map shows the saved order before the next table or assertion.
        AppStart.settle(10);
    }

    //------------------------------------------------------------------------------------------------
    /** The view's own background is a light colour. */
    static boolean light(View view) {
        // getCurrent gives the drawable for the view's present state; a background that is not a
        // ColorDrawable throws ClassCastException here. Luminance above 0.5 counts as light.
        return Color.luminance(((ColorDrawable) view.getBackground().getCurrent()).getColor()) > 0.5f;
    }

    /** Menu › Settings tools › Print setting: prints go straight to the printers, without preview. */
    private static void printWithoutPreview(MainApp main) throws Exception {
        main.findViewById(R.id.imageMenu).performClick();
        // The popup is taken from Robolectric's record of the latest ListPopupWindow shown.
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        int row = 0;
        while (!menu.getListView().getItemAtPosition(row).toString().equals(Global.getLang(R.string.settings_tools))) row++;
        menu.performItemClick(row);
        AppStart.settle(5);
        ActivityController<? extends Activity> settings = next(main);
        // Print setting is one of the buttons on the settings screen, opened with screen like a
        // main-screen button.
        ActivityController<? extends Activity> print = screen(settings.get(), Global.getLang(R.string.print_setting));
        ((CheckBox) print.get().findViewById(R.id.checkPrintPreview)).setChecked(false);
        // The screen's menu button brings up an AlertDialog that asks to save.
        click(print.get().findViewById(R.id.imageMenu));
        click(((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE)); // save the changes
        AppStart.close(print);
        AppStart.close(settings);
    }

    /** A barcode reader types the code into the screen's barcode box and presses Enter. */
    private static void scan(Activity screen, String code) throws InterruptedException {
        EditText barcode = screen.findViewById(R.id.editBarcode);
        barcode.setText(code);
        // Only the down event of Enter is sent; the barcode box acts on it.
        barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppStart.settle(5);
    }

    /** Chooses the row of that name in the menu the screen shows as a list dialog. */
    private static void menuRow(String name) throws InterruptedException {
        ListView list = ((AlertDialog) AppStart.topDialog()).getListView();
        int row = 0;
        while (!list.getItemAtPosition(row).toString().equals(name)) row++;
        // A row view is built from the adapter so the click does not depend on the list having
        // laid out that row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppStart.settle(10);
    }

    /** Clicks the main-screen button of that name and starts the screen it asks for. */
    static Activity open(Activity from, String button) throws Exception {
        return screen(from, button).get();
    }

    static ActivityController<? extends Activity> screen(Activity from, String button) throws Exception {
        // Any shown view with that text under the window is clicked, not only main-screen buttons,
        // so settings screens use this too.
        click(from.getWindow().getDecorView(), button);
        return next(from);
    }

    /** Starts the screen the activity asked for. */
    private static ActivityController<? extends Activity> next(Activity from) throws Exception {
        // getNextStartedActivity returns the latest intent the activity started and removes it
        // from the shadow's queue; AppStart.open then starts that activity.
        return AppStart.open(shadowOf(from).getNextStartedActivity());
    }

    /** Clicks the shown view with that text (or the clickable view holding it) under root. */
    static void click(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertNotNull(text, view);
        click(view);
    }

    static void click(View view) throws InterruptedException {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        // Settled so the click's work ends before the test reads the screen.
        AppStart.settle(10);
    }

    static View find(View view, String text) {
        // Hidden views and everything under them are skipped, so a label under a gone parent is
        // not found.
        if (!view.isShown()) return null;
        // The whole text must match; the search is depth-first, and the first match in child order
        // wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The rows a query gives, each as its columns joined by ";". */
    static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        ArbDbCursor cursor = Global.con().rawQuery(query);
        try {
            // An empty result gives an empty list, shown as "[]".
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Each column is read with getStr, so the assertions compare numbers as text, such
                // as 40 with no decimal part.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.append(i > 0 ? ";" : "").append(cursor.getStr(i));
                rows.add(row.toString());
            }
        } finally {
            // Closed in finally, even when reading a row throws.
            cursor.close();
        }
        return rows;
    }

    static void sql(String sql, String... values) throws Exception {
        ArbDbStatement statement = Global.con().compileStatement(sql);
        // Values bind in order from index 1, all as strings.
        for (int i = 0; i < values.length; i++) statement.bindStr(i + 1, values[i]);
        statement.executeUpdate();
    }
}
