/*
 * Drives the app's report, export and printing screens on the sample company and checks what the
 * user would see. Each test starts the app, saves entries or bills through the app's own save
 * code, opens a screen from its main-screen button, and reads the figures off the rendered views.
 * Rows and footers are read by walking the visible TextViews of each rendered row, so the expected
 * strings follow the on-screen column order, with empty cells kept as empty fields. Exports and
 * prints are checked by catching the intent the app starts and reading the file back through the
 * content resolver. start or sampleCompanyWithSaleAndRent must run first, because every other
 * helper relies on main and today.
 */
package com.taldavik.accapp;

import static com.taldavik.accapp.DocumentJobsTest.item;
import static com.taldavik.accapp.DocumentJobsTest.type;
import static com.taldavik.accapp.PosJobsTest.click;
import static com.taldavik.accapp.PosJobsTest.find;
import static com.taldavik.accapp.ReportJobsTest.lastYear;
import static com.taldavik.accapp.ReportJobsTest.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.standin.NetworkReceiptPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * On the sample company of the Account mode: entries and bills are saved through the
 * app's own save code, a report's filter form is opened from its main-screen button and its show
 * button pressed, and the figures its preview shows are checked; a preview's own buttons export
 * it; a bill is printed on a printer card and the printer's state is read where the user reads it.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportOutputJobsTest {
    /**
     * Account GUIDs of the sample company; here SALES is used as an account, debited or credited
     * by the entry helper.
     */
    private static final String CASH_BOX = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String SALES = "1C58C523-A5B3-4C45-BF58-CD5D0FE817BB";
    private static final String EXPENSES = "90A143BE-B75A-4EA8-A460-A05B036CA9F7";
    private static final String OPENING = "7A6A6172-8912-405D-92A5-7059E5464F4F";

    /**
     * Both are set by start; today holds the date formatted as the previews print it, so expected
     * rows can embed it.
     */
    private MainApp main;
    private String today;

    @Test
    public void ledgerRunsTheBalanceOfTheCashBox() throws Exception {
        sampleCompanyWithSaleAndRent();
        Activity preview = show(form(R.string.ledger)); // the cash box is the account offered

        assertEquals("Ledger: Cash box", title(preview));
        // Running balance of the cash box: the sale debits 500, giving 500, then the rent credits
        // 200, giving 500 - 200 = 300.
        assertEquals(Arrays.asList(
                today + "|sale|500||500|1||41|Sales",
                today + "|rent||200|300|2||53|General expenses"), rows(preview));
        assertEquals("Total debtor: 500|Total creditor: 200|Balance: 300 Debit", footer(preview));
        // The error list that AppStart reports must print as an empty list, so the run produced no
        // errors.
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // A balance brought from before the period opens the run; a credit balance says so
    @Test
    public void ledgerCarriesThePreviousBalanceAndNamesTheBalanceSide() throws Exception {
        sampleCompanyWithSaleAndRent();
        entry(lastYear(), CASH_BOX, OPENING, 1000, "capital");

        Activity form = form(R.string.ledger);
        // A click toggles the box; the expected first row shows it ends up ticked.
        form.findViewById(R.id.checkShowPreviousBalance).performClick();
        Activity preview = show(form);
        // The carried 1000 opens the run, so the balance goes 1000, then 1000 + 500 = 1500, then
        // 1500 - 200 = 1300.
        assertEquals(Arrays.asList(
                "|Previous balance|1000||1000||||",
                today + "|sale|500||1500|1||41|Sales",
                today + "|rent||200|1300|2||53|General expenses"), rows(preview));
        assertEquals("Total debtor: 1500|Total creditor: 200|Balance: 1300 Debit", footer(preview));

        form = form(R.string.ledger);
        // Only the sales account is listed: the sale credits it 500 and nothing debits it, so the
        // balance is 500 on the credit side. The capital entry touches only the cash box and
        // opening balances.
        type(form, R.id.editAccounts, "41\n");
        assertEquals("Total debtor: 0|Total creditor: 500|Balance: 500 Credit", footer(show(form)));
    }

    @Test
    public void trialBalanceShowsPreviousPeriodAndClosingBalances() throws Exception {
        sampleCompanyWithSaleAndRent();
        entry(lastYear(), CASH_BOX, OPENING, 1000, "capital");

        // Cash box: 1000 brought forward plus a period net of 500 - 200 = 300 gives a closing 1300
        // debit. Parent rows repeat the totals of their single child.
        Activity form = form(R.string.trial_balance); // with its defaults: main and child accounts
        // account | previous debtor, creditor | period debtor, creditor | closing debtor, creditor
        assertEquals(Arrays.asList(
                "1-Assets|1000||300||1300|",
                "11-Cash box|1000||300||1300|",
                "3-Capital||1000||||1000",
                "33-Opening balances||1000||||1000",
                "4-Revenue||||500||500",
                "41-Sales||||500||500",
                "5-Expenses|||200||200|",
                "53-General expenses|||200||200|"), rows(show(form)));
        assertEquals("[]", AppStart.errors(0).toString());
    }

    @Test
    public void finalAccountsShowTheProfitOfThePeriod() throws Exception {
        sampleCompanyWithSaleAndRent();
        // 14-Closing stock follows the subtree of 13-Customers: each amount reaches only its own parents
        entry(Global.getDateNow(), "54812DC8-1514-4620-A009-D0EFA6C8C5AB", SALES, 90, "credit sale"); // 132-Ahmad Trading
        entry(Global.getDateNow(), "95124C29-8EF8-462B-8A56-5540646CA31F", CASH_BOX, 160, "stock"); // 14-Closing stock

        // debit side: total | detail | account; credit side: total | detail | account
        Activity preview = show(form(R.string.final_accounts));
        // The cash box nets 500 - 200 - 160 = 140. Assets are 140 + 90 + 160 = 390 and revenue is
        // 500 + 90 = 590. The profit-and-loss line is 590 - 200 = 390, matching the assets.
        assertEquals(Arrays.asList(
                "390||01-Balance sheet|||",
                "390||1-Assets|||",
                "|140|11-Cash box|||",
                "|90|13-Customers|||",
                "||132-Ahmad Trading|||",
                "|160|14-Closing stock|||",
                "|||390||02-Profit and loss",
                "|||590||4-Revenue",
                "||||590|41-Sales",
                "200||5-Expenses|||",
                "|200|53-General expenses|||"), rows(preview));
        // Debit side 390 assets plus 200 expenses equals 590, which balances the 590 of revenue.
        assertEquals("Total debit: 590|Total credit: 590", footer(preview));
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // Withheld in demo; behind the gate, the graph is drawn across the screen
    @Test
    public void graphReportIsWithheldInDemo() throws Exception {
        sampleCompanyWithSaleAndRent();
        // The count is taken first so that exactly one new toast can be asserted after the click.
        int toasts = ShadowToast.shownToastCount();
        button(R.string.graph_report).performClick();
        AppStart.settle(3);

        // A null intent means the click started no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(Global.getLang(R.string.meg_service_not_supported_limited), ShadowToast.getTextOfLatestToast());

        // Starting the activity directly skips the main-screen gate, so the drawing itself can be
        // checked.
        Activity report = AppStart.open(new Intent(main, GraphReport.class)).get();
        report.findViewById(R.id.imageRefresh).performClick();
        // Steps for at most 50 rounds while any dialog is up, which is the refresh's progress.
        for (int i = 0; i < 50 && AppStart.topDialog() != null; i++) AppStart.step();
        AppStart.settle(2);
        ImageView graph = report.findViewById(R.id.imageGraph);
        Bitmap drawn = ((BitmapDrawable) graph.getDrawable()).getBitmap();
        View cards = (View) graph.getParent();
        // The bitmap must fill the parent's inner width, which is its width less the left and
        // right padding.
        assertEquals(cards.getWidth() - cards.getPaddingLeft() - cards.getPaddingRight(), drawn.getWidth());
        assertTrue(drawn.getHeight() + " px high", drawn.getHeight() > 40);
    }

    @Test
    public void posShiftReportsSumTheClosedSales() throws Exception {
        // Starts with no extra entries; the touch sales below are the only sales.
        start();
        Activity pos = open(button(R.string.touch_sales));
        sell(pos, "Burger", "Burger", "Pizza");
        sell(pos, "Burger");

        Activity sales = show(form(R.string.sales_report));
        // First sale: two burgers at 12 plus a pizza at 20 = 44; the second is one burger = 12; 44
        // + 12 = 56.
        assertEquals(Arrays.asList(
                "1|1|" + today + "|Cash customer|||44|Close|Cash|Internal",
                "2|2|" + today + "|Cash customer|||12|Close|Cash|Internal"), rows(sales));
        assertEquals("Net: 56", footer(sales));
        Activity materials = show(form(R.string.materials_report));
        // Burger: 3 × 12 = 36. Pizza: 1 × 20 = 20. Quantity 3 + 1 = 4.
        assertEquals(Arrays.asList("Burger|3|12|36", "Pizza|1|20|20"), rows(materials));
        assertEquals("Total: 56|Qty: 4", footer(materials));
        // the users and POS bonds reports are withheld in demo
        assertEquals("[]", buttons(R.string.users_report, R.string.bonds_report).toString());
        assertEquals("[]", AppStart.errors(0).toString());
    }

    @Test
    public void usageAuditIsWithheldInDemo() throws Exception {
        start();
        // Guards the next assertion, so an empty list cannot simply come from the reports part
        // being absent.
        assertFalse(buttons(R.string.ledger).isEmpty()); // the reports part is there
        assertEquals("[]", buttons(R.string.record_usage_status).toString());
    }

    @Test
    public void previewExportsExcelCsvAndPdf() throws Exception {
        sampleCompanyWithSaleAndRent();
        Activity preview = show(form(R.string.ledger));

        preview.findViewById(R.id.imageExcel).performClick();
        File excel = sharedFile();
        // The title's colon becomes '=' in the file name, as the expected name shows.
        assertEquals("Ledger= Cash box.xls", excel.getName());
        Sheet sheet = Workbook.getWorkbook(excel).getSheet(0);
        List<String> lines = new ArrayList<>();
        for (int row = 0; row < sheet.getRows(); row++) {
            StringBuilder line = new StringBuilder();
            for (Cell cell : sheet.getRow(row)) line.append(cell.getContents()).append('|');
            lines.add(line.toString());
        }
        assertEquals("Ledger: Cash box|", lines.get(0));
        assertEquals("Date|Notes|Debit|Credit|Balance|Registration number|Type|Account code|Account|", lines.get(3));
        assertEquals(today + "|sale|500||500|1||41|Sales|", lines.get(4));
        assertEquals(today + "|rent||200|300|2||53|General expenses|", lines.get(5));
        assertEquals("Total debtor: 500||Total creditor: 200||Balance: 300 Debit|", lines.get(7));

        preview.findViewById(R.id.imageCSV).performClick();
        File csv = sharedFile();
        assertEquals("Ledger= Cash box.csv", csv.getName());
        lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        // Same layout as the sheet: title, then header at index 3, rows at 4 and 5, and totals at
        // 7, each line ending in a comma.
        assertEquals("Ledger: Cash box,", lines.get(0));
        assertEquals(Arrays.asList(
                "Date,Notes,Debit,Credit,Balance,Registration number,Type,Account code,Account,",
                today + ",sale,500,,500,1,,41,Sales,",
                today + ",rent,,200,300,2,,53,General expenses,"), lines.subList(3, 6));
        assertEquals("Total debtor: 500,Total creditor: 200,Balance: 300 Debit,", lines.get(7));

        preview.findViewById(R.id.imagePrint).performClick();
        // The print preview shows once its pages are drawn, so this waits for the dialog holding
        // the PDF button.
        Dialog print = dialogWith(R.id.imagePdf);
        assertEquals("Ledger: Cash box", ((TextView) print.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(((ViewGroup) print.findViewById(R.id.layoutPreview)).getChildCount() > 0);
        print.findViewById(R.id.imagePdf).performClick();
        // Where the PDF button writes the file; the viewer and the share chooser must both receive
        // these exact bytes.
        File pdf = new File(ArbDbSdcard.getDirectorySystem(), Const.defPath() + "documents/Ledger= Cash box.pdf");
        assertReceived(pdf, viewed("application/pdf"));
        print.findViewById(R.id.imageShare).performClick();
        assertReceived(pdf, sharedFile());
    }

    // A cell holding a comma stays one cell of the CSV
    @Test
    public void csvKeepsACellWithACommaInOneColumn() throws Exception {
        start();
        entry(Global.getDateNow(), CASH_BOX, SALES, 500, "sale, cash");
        show(form(R.string.ledger)).findViewById(R.id.imageCSV).performClick();
        List<String> lines = Files.readAllLines(sharedFile().toPath(), StandardCharsets.UTF_8);
        // The notes cell is wrapped in double quotes, so its comma doesn't split the column count.
        assertEquals(today + ",\"sale, cash\",500,,500,1,,41,Sales,", lines.get(4));
    }

    @Test
    public void billPrintsOnItsPrinterCardAndOnA4() throws Exception {
        start();
        // the bills printer card: a receipt printer on the network, here the stand-in at 127.0.0.1
        ArbDbStatement card = Global.con().compileStatement("update Printers set Company = ?, Contact = ?, Server = ? where GUID = ?");
        card.bindInt(1, 1);
        card.bindInt(2, 1);
        card.bindStr(3, "127.0.0.1");
        card.bindGuid(4, Setting.printerBillsDef);
        card.executeUpdate();
        // The local printer appends what it receives to this file, which is deleted when the JVM
        // exits.
        File received = File.createTempFile("printer", ".bin");
        received.deleteOnExit();

        // Try-with-resources closes the printer listener even when an assertion fails.
        try (NetworkReceiptPrinter printer = new NetworkReceiptPrinter(received, NetworkReceiptPrinter.PORT)) {
            Activity bill = open(button(R.string.sales));
            item(bill, "1", "2", "12");
            bill.findViewById(R.id.butPrint).performClick(); // saves, then previews as set
            Dialog preview = dialogWith(R.id.imagePdf);
            assertEquals("Bill", ((TextView) preview.findViewById(R.id.textTitle)).getText().toString());
            preview.findViewById(R.id.imagePrint).performClick();
            byte[] bytes = new byte[0];
            // Polls for up to 300 steps until more than 8 bytes have arrived and the last two
            // match the cut command.
            for (int i = 0; i < 300 && !(bytes.length > 8 && bytes[bytes.length - 2] == 0x1B && bytes[bytes.length - 1] == 0x69); i++) {
                AppStart.step();
                bytes = Files.readAllBytes(received.toPath());
            }
            // the bill as a raster image (GS v 0), cut at its end (ESC i)
            assertEquals(0x1D, bytes[0]);
            assertEquals(0x76, bytes[1]);
            assertEquals(0x30, bytes[2]);
            assertEquals(0x69, bytes[bytes.length - 1]);
            preview.dismiss();

            // The state list must hold exactly one entry, naming the connected printer's address.
            main.findViewById(R.id.imagePrinter).performClick(); // the printer state, from the main screen
            AppStart.settle(2);
            ListView states = AppStart.topDialog().findViewById(R.id.listPrinter);
            assertEquals(1, states.getAdapter().getCount());
            assertEquals("Successfully connect printer|127.0.0.1", cells(states.getAdapter().getView(0, null, states)));
            AppStart.topDialog().dismiss();

            // Adds a second line to the same bill before printing it again, this time on A4.
            item(bill, "2", "1", "20");
            // A long click opens a menu of print modes instead of printing directly.
            bill.findViewById(R.id.butPrint).performLongClick();
            AppStart.settle(2);
            choose((AlertDialog) AppStart.topDialog(), Global.getLang(R.string.print_a4));
            Dialog a4 = dialogWith(R.id.imagePdf);
            Bitmap page = ((BitmapDrawable) ((ImageView) ((ViewGroup) a4.findViewById(R.id.layoutPreview)).getChildAt(0)).getDrawable()).getBitmap();
            // The A4 page is rendered as a 1190 × 1684 pixel bitmap.
            assertEquals("1190x1684", page.getWidth() + "x" + page.getHeight());
            // (Robolectric has no native PdfDocument, so the file is written empty here: its pages can't be read back)
            a4.findViewById(R.id.imagePdf).performClick();
            assertReceived(new File(ArbDbSdcard.getDirectorySystem(), Const.defPath() + "documents/Bill.pdf"), viewed("application/pdf"));
            // After the receipt print and the A4 print, exactly two bills carry the printed flag.
            assertEquals(2, Global.con().getCount("Bills", "IsPrinted = 1"));
        }
    }

    //------------------------------------------------------------------------------------------------
    private void start() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        // Formatted with ArbDbFormat.date, as the preview prints dates.
        today = ArbDbFormat.date(Global.getDateNow());
    }

    /** The sample company with a cash sale of 500 and rent of 200 paid from the cash box, today. */
    private void sampleCompanyWithSaleAndRent() throws Exception {
        start();
        // Debits the cash box 500 against sales, then credits it 200 against expenses, so the cash
        // box nets 300.
        entry(Global.getDateNow(), CASH_BOX, SALES, 500, "sale");
        entry(Global.getDateNow(), EXPENSES, CASH_BOX, 200, "rent");
    }

    /** A journal entry of two lines saved by AppEntryBonds, as the app saves one. */
    private static void entry(String date, String debit, String credit, double amount, String notes) throws Exception {
        ArbDbClass.BondItems[] items = {new ArbDbClass.BondItems(), new ArbDbClass.BondItems()};
        items[0].accGUID = debit;
        items[0].contraGUID = credit;
        items[0].debit = amount;
        items[1].accGUID = credit;
        items[1].contraGUID = debit;
        items[1].credit = amount;
        items[0].notes = items[1].notes = notes;
        // The entry notes are saved alongside the line notes, in the default currency at rate 1.
        new AppEntryBonds().createBonds(date, notes, Global.infoDB.CurrencyDefGUID, 1, items, items.length);
    }

    /**
     * Fails with the button's label if no main-screen button matches; otherwise takes the first
     * match.
     */
    private View button(int name) {
        List<View> found = buttons(name);
        assertFalse(Global.getLang(name), found.isEmpty());
        return found.get(0);
    }

    /** The main-screen buttons with one of these names. */
    private List<View> buttons(int... names) {
        // Matches follow the order of the main-screen buttons; a button is added once for each
        // name it equals.
        List<View> found = new ArrayList<>();
        for (View button : AppStart.mainButtons(main))
            for (int name : names)
                if (((TextView) button).getText().toString().equals(Global.getLang(name))) found.add(button);
        return found;
    }

    /** Clicks the button and starts the screen it asks for. */
    private Activity open(View button) throws Exception {
        // Asserts the click started an activity and returns that activity once AppStart has opened
        // it.
        button.performClick();
        AppStart.settle(3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        return AppStart.open(next).get();
    }

    private Activity form(int name) throws Exception {
        return open(button(name));
    }

    private static String title(Activity preview) {
        return ((TextView) preview.findViewById(R.id.textTitle)).getText().toString();
    }

    /** Each row of the preview as the list shows it: its shown cells joined by "|". */
    private static List<String> rows(Activity preview) {
        // Renders each row through the adapter's getView, so only what the row view makes visible
        // is read.
        ListView list = preview.findViewById(R.id.listReport);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(cells(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    private static String footer(Activity preview) {
        // The totals strip under the list, flattened like a row.
        return cells(preview.findViewById(R.id.linearTotalMain));
    }

    private static String cells(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all of its children, so hidden columns leave no
        // field.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass counts, buttons and edit fields included, in depth-first order.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** A touch sale: the items tapped in the grid, then print, which saves and closes the bill. */
    private static void sell(Activity pos, String... items) throws Exception {
        // Each name is found in the materials grid and tapped; find and click come from
        // PosJobsTest.
        for (String item : items) click(find(pos.findViewById(R.id.listMats), item));
        click(pos.findViewById(R.id.butPrint));
    }

    /**
     * Taps every menu row whose text equals the label, then lets the app settle.
     */
    private static void choose(AlertDialog menu, String row) throws Exception {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(row)) list.performItemClick(null, i, i);
        AppStart.settle(2);
    }

    /** Waits for the dialog holding that view, as the preview shows once its pages are drawn. */
    private static Dialog dialogWith(int id) throws Exception {
        // Steps up to 500 times until the top dialog holds the view; the assertion fails if it
        // never appears.
        for (int i = 0; i < 500 && (AppStart.topDialog() == null || AppStart.topDialog().findViewById(id) == null); i++) AppStart.step();
        assertNotNull(AppStart.topDialog().findViewById(id));
        return AppStart.topDialog();
    }

    private Intent started(String action) throws Exception {
        Intent next = null;
        // Polls up to 300 steps for the next started intent, then checks its action.
        for (int i = 0; i < 300 && next == null; i++) {
            AppStart.step();
            next = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(action, next);
        assertEquals(action, next.getAction());
        return next;
    }

    /** The file the app hands to the share chooser. */
    private File sharedFile() throws Exception {
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; the file's uri is that
        // intent's EXTRA_STREAM.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        return received(send, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The file the app opens in a viewer of that type. */
    private File viewed(String type) throws Exception {
        // The viewer intent must carry the MIME type asked for, with the file's uri as its data.
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals(type, view.getType());
        return received(view, view.getData());
    }

    /**
     * The file as the other app reads it: the intent lets it read a content:// uri of the app's
     * provider (a file:// uri of the app's folder can't be read), copied under the name it gives.
     */
    static File received(Intent intent, Uri uri) throws Exception {
        // The uri must be a content uri, and the intent must grant read permission on it.
        assertEquals(uri.toString(), "content", uri.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File file;
        try (Cursor name = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(name.moveToFirst());
            // A fresh temporary folder is made on each call, so the copy keeps the provider's
            // display name without hitting an existing file, which Files.copy would refuse.
            file = new File(Files.createTempDirectory("received").toFile(), name.getString(0));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /** The other app got the file itself. */
    private static void assertReceived(File file, File received) throws Exception {
        // Both file names and full contents must match.
        assertEquals(file.getName(), received.getName());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(received.toPath()));
    }
}
