package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbstandard.ArbFile;
import com.dalvevex.arbstandard.ArbGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Report jobs (43-49) of the Account main screen on the sample company: documents are saved
 * through the app's own save code, the report's filter form is opened from its main-screen button,
 * its OK button pressed, and the rows and totals of the preview it opens are checked.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportJobsTest {
    private static final String ZERO = "00000000-0000-0000-0000-000000000000";
    private static final String PURCHASES = "8DC7CE8C-5271-5CD9-B2DD-89FD4D713CF2";
    private static final String SALES = "8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2";
    private static final String MAIN_STORE = "EC94B5E1-09C0-411A-B325-DB3F376B509E";
    private static final String CASH_BOX = "E6A29055-00C0-4095-BB6E-F2EAD2DA1C6C";
    private static final String AHMAD = "C8E69AEB-F825-4410-A825-1E000BB49636";
    private static final String AHMAD_ACC = "54812DC8-1514-4620-A009-D0EFA6C8C5AB";
    private static final String BURGER = "B7B163A7-C2B3-4644-881C-A257E2FB8DC4";
    private static final String PIZZA = "D6578997-27C1-446B-8CF9-D033574A69F9";
    private static final String VAT_15 = "CD534341-0813-499A-9904-49F55D5A7497";
    private static final String OPENING = "7A6A6172-8912-405D-92A5-7059E5464F4F";
    private static final String EXPENSES = "90A143BE-B75A-4EA8-A460-A05B036CA9F7";
    private static final String LIABILITIES = "21FBC8BD-F361-40C1-B587-950E7D24681D";

    private MainApp main;

    @Test
    public void customerAccountStatement() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        entry(lastYear(), new String[]{AHMAD_ACC, OPENING}, new double[][]{{30, 0}, {0, 30}});
        bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{0, 3, 12, 0}, {1, 2, 20, 0}}); // on credit
        bill(SALES, 0, AHMAD, AHMAD_ACC, new double[][]{{1, 1, 20, 0}}); // paid in cash
        entry(Global.getDateNow(), new String[]{CASH_BOX, AHMAD_ACC}, new double[][]{{50, 0}, {0, 50}}); // a receipt

        Activity form = openButton("Account statement", CustomerAccountStatementReport.class);
        ((TextView) form.findViewById(R.id.editCustomers)).setText("Ahmad Trading");
        Activity preview = show(form);

        // the year's balance is carried in; a cash bill is offset by its value; the total closes on the balance
        assertEquals("Ahmad Trading", adapter(preview).Row[0][0]);
        assertEquals(Arrays.asList("|||", "|30||Previous balance", "Sales: 1|76||Futures", "Sales: 2|20||Cash",
                        "||20|Bill value", "Entry bonds: 4||50|", "|126|70|Total", "|56||Current balance"),
                rows(preview, "BillName", "Debit", "Credit", "Notes"));

        // ordered by date, an earlier receipt moves up before the bills and takes its colour and entry along
        entry(Calendar.getInstance().get(Calendar.YEAR) + "-01-01 00:00:00", new String[]{CASH_BOX, AHMAD_ACC}, new double[][]{{5, 0}, {0, 5}});
        form = openButton("Account statement", CustomerAccountStatementReport.class);
        ((TextView) form.findViewById(R.id.editCustomers)).setText("Ahmad Trading");
        ((ArbDbSpinner) form.findViewById(R.id.spinnerOrder)).setIndex(0);
        PreviewAdapter ordered = adapter(show(form));
        for (int r = 0; r < ordered.getCount(); r++) {
            if (!ordered.Row[4][r].startsWith("Entry bonds")) continue;
            assertEquals(ordered.Row[4][r], 0xFF312783, ordered.color[r]);
            assertTrue(ordered.Row[4][r], !ordered.sourcePreview[r].enterGUID.equals(ZERO));
        }
    }

    @Test
    public void customerBalancesWithheldInDemo() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        withheld("Balances customers");
    }

    @Test
    public void dailyAndItemMovement() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        bill(PURCHASES, 0, ZERO, CASH_BOX, new double[][]{{0, 10, 8, 0}});
        bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{0, 3, 12, 0}, {1, 2, 20, 0}});

        Activity daily = show(openButton("Daily movement report", DailyMovementReport.class));
        assertEquals(Arrays.asList("Purchases: 1|Burger|10||80", "Sales: 1|Burger||3|36", "Sales: 1|Pizza||2|40"),
                rows(daily, "BillName", "Name", "QtyIn", "QtyOut", "Total"));
        assertEquals(Arrays.asList("Qty: 5", "Qty in: 10", "Qty out: 5", "Total: 4"), footers(daily));

        // per item: the running balance and the last purchase price
        Activity article = show(openButton("Article movement report", ArticleMovementReport.class));
        assertEquals(Arrays.asList("Burger|||||", "|Purchases: 1|10||10|8", "|Sales: 1||3|7|8",
                        "Pizza|||||", "|Sales: 1||2|-2|"),
                rows(article, "Name", "BillName", "QtyIn", "QtyOut", "Balance", "Price"));
    }

    @Test
    public void inventoryReport() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        bill(PURCHASES, 0, ZERO, CASH_BOX, new double[][]{{0, 10, 8, 0}});
        bill(PURCHASES, 0, ZERO, CASH_BOX, new double[][]{{0, 10, 11, 0}});
        bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{0, 3, 12, 0}, {1, 2, 20, 0}});

        // stock per item valued at the last purchase cost (the pizza, never bought, at its card's)
        Activity preview = show(openButton("Materials inventory report", MaterialsInventoryReport.class));
        assertEquals(Arrays.asList("Burger|17|11|187", "Pizza|-2|12|-24"), rows(preview, "Name", "Qty", "Price", "Total"));
        assertEquals(Arrays.asList("Qty: 15", "Total: 163"), footers(preview));
    }

    @Test
    public void profitReportsWithheldInDemo() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        withheld("Materials profits report");
        withheld("Bills profits report");

        // behind the gate, "empty materials" unticked: the burger left in stock is listed, the sold-out pizza is not
        bill(PURCHASES, 0, ZERO, CASH_BOX, new double[][]{{0, 10, 8, 0}, {1, 2, 15, 0}});
        bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{0, 3, 12, 0}, {1, 2, 20, 0}});
        Activity form = AppStart.open(new Intent(main, MaterialsProfitsReport.class)).get();
        form.findViewById(R.id.checkEmptyMaterials).performClick();
        assertEquals(Arrays.asList("Burger|7"), rows(show(form), "MaterialName", "Balance"));
    }

    @Test
    public void billsReportAndRecycleBins() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        bill(PURCHASES, 0, ZERO, CASH_BOX, new double[][]{{0, 10, 8, 0}});
        String sale = bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{0, 3, 12, 0}, {1, 2, 20, 0}});

        Activity preview = show(openButton("Bills report", SalesBillReport.class));
        assertEquals(Arrays.asList("Purchases||80|Cash", "Sales|Ahmad Trading|76|Futures"),
                rows(preview, "TypeBill", "CustomerName", "TotalNet", "PayType"));
        assertEquals(Arrays.asList("Net: -4"), footers(preview)); // sales less purchases

        // the sale opened from its row and deleted: the demo moves it to the recycle bin
        Activity bills = source(preview, 1, R.id.butBill);
        assertEquals(sale, ((Bills) bills).currentGuid);
        bills.findViewById(R.id.imageDelete).performClick();
        AppStart.settle(2);
        ((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.settle(10);

        preview = show(openButton("Deleted bills report", SalesBillReport.class));
        assertEquals(Arrays.asList("Sales|Ahmad Trading|76|Futures"), rows(preview, "TypeBill", "CustomerName", "TotalNet", "PayType"));
        preview = show(openButton("Deleted bonds report", DeletedBondReport.class));
        assertEquals(Arrays.asList("Sales|Ahmad Trading|76|76"), rows(preview, "TypeBond", "AccountName", "Debit", "Credit"));
        assertEquals(Arrays.asList("Total debit: 76", "Total credit: 76"), footers(preview));

        // recovering its entry brings the bill back and opens it
        bills = source(preview, 0, R.id.butFieldCustomize);
        assertEquals(sale, ((Bills) bills).currentGuid);
        assertEquals(0, Global.con().getCount("Bills", "IsRecycleBin = 1"));
        assertEquals(0, Global.con().getCount("EntryBonds", "IsRecycleBin = 1"));
    }

    @Test
    public void vatReports() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        bill(PURCHASES, 0, ZERO, CASH_BOX, new double[][]{{1, 5, 10, 7.5}});
        bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{0, 2, 12, 3.6}});
        entry(Global.getDateNow(), new String[]{EXPENSES, LIABILITIES, CASH_BOX}, new double[][]{{100, 0}, {15, 0}, {0, 115}}, Global.newGuid());

        // bills: VAT of sales less VAT of purchases
        Activity preview = show(openButton("VAT report", TaxBillReport.class));
        assertEquals(Arrays.asList("Purchases|50|7.5|57.5", "Sales|24|3.6|27.6"),
                rows(preview, "TypeBill", "BeforeVAT", "TotalVAT", "AfterVAT"));
        assertEquals(Arrays.asList("Total before tax: -26", "Total tax: -3.9", "Total after tax: -29.9"), footers(preview));

        // daily with the recycle bin shown: a sale deleted the same day keeps its own VAT, out of the live row
        String deleted = bill(SALES, 1, AHMAD, AHMAD_ACC, new double[][]{{1, 1, 20, 3}});
        Global.con().execSQL("update Bills set IsRecycleBin = 1 where GUID = '" + deleted + "'");
        Activity daily = openButton("VAT report", TaxBillReport.class);
        ((CheckBox) daily.findViewById(R.id.checkShowDaily)).setChecked(true);
        ((CheckBox) daily.findViewById(R.id.checkShowRecycleBin)).setChecked(true);
        preview = show(daily);
        List<String> days = rows(preview, "TypeBill", "BeforeVAT", "TotalVAT", "AfterVAT");
        days.sort(null);
        assertEquals(Arrays.asList("Purchases|50|7.5|57.5", "Sales/Delete|20|3|23", "Sales|24|3.6|27.6"), days);
        assertEquals(Arrays.asList("Total before tax: -26", "Total tax: -3.9", "Total after tax: -29.9"), footers(preview));

        // bonds: an expense with its VAT line
        preview = show(openButton("Bond tax report", TaxBondReport.class));
        assertEquals(Arrays.asList("General expenses|100|15|115"), rows(preview, "AccountName", "BeforeVAT", "TotalVAT", "AfterVAT"));
        assertEquals(Arrays.asList("Total before tax: 100", "Total tax: 15", "Total after tax: 115"), footers(preview));

        // POS: two burgers scanned on touch sales, whose pattern reckons the item's tax (15 % inside the price)
        Global.con().execSQL("update PosPatterns set IsCalVAT = 1");
        Global.con().execSQL("update Materials set TaxGUID = '" + VAT_15 + "' where GUID = '" + BURGER + "'");
        Activity pos = openButton("Touch sales", PosTouchBase.class);
        TextView barcode = pos.findViewById(R.id.editBarcode);
        for (int i = 0; i < 2; i++) {
            barcode.setText("1001");
            barcode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            AppStart.settle(3);
        }
        pos.findViewById(R.id.butSave).performClick();
        AppStart.settle(10);
        preview = show(openButton("VAT report", TaxPosReport.class));
        assertEquals(Arrays.asList("Touch sales|20.87|3.13|24"), rows(preview, "TypePos", "BeforeVAT", "TotalVAT", "AfterVAT"));
        assertEquals(Arrays.asList("Total before tax: 20.87", "Total tax: 3.13", "Total after tax: 24"), footers(preview));

        // the pattern made a returned-sale one: the daily view takes the day off, as it does the bill
        Global.con().execSQL("update PosPatterns set TypeMerge = 1");
        Activity form = openButton("VAT report", TaxPosReport.class);
        ((CheckBox) form.findViewById(R.id.checkShowDaily)).setChecked(true);
        assertEquals(Arrays.asList("-20.87|-3.13|-24"), rows(show(form), "BeforeVAT", "TotalVAT", "AfterVAT"));
    }

    @Test
    public void trialBalanceParentTotals() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
        entry(Global.getDateNow(), new String[]{CASH_BOX, AHMAD_ACC}, new double[][]{{10, 0}, {0, 10}});
        entry(Global.getDateNow(), new String[]{Global.con().getValueGuid("Accounts", "GUID", "Code = '14'"), OPENING},
                new double[][]{{40, 0}, {0, 40}});

        // closing stock follows the customers group in the tree: it counts in the assets, not in the customers
        Activity form = openButton("Trial balance", TrialBalanceReport.class);
        ((CheckBox) form.findViewById(R.id.checkMainAccounts)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.checkChilAaccounts)).setChecked(true);
        assertEquals(Arrays.asList("1-Assets|40|", "11-Cash box|10|", "13-Customers||10", "132-Ahmad Trading||10",
                        "14-Closing stock|40|", "3-Capital||40", "33-Opening balances||40"),
                rows(show(form), "AccName", "LastDebit", "LastCredit"));
    }

    /** A button the demo licence withholds tells the user so and opens nothing. */
    private void withheld(String name) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        for (View button : AppStart.mainButtons(main))
            if (((TextView) button).getText().toString().equals(name)) button.performClick();
        AppStart.settle(3);
        assertNull(name, shadowOf(main).getNextStartedActivity());
        assertEquals(name, toasts + 1, ShadowToast.shownToastCount());
        assertTrue(name, ShadowToast.getTextOfLatestToast().endsWith(Global.getLang(R.string.meg_service_not_supported_limited)));
    }

    //------------------------------------------------------------------------------------------------
    /** A posted bill with its entry, saved by AppBills as the app saves one; items are {material index, qty, price, VAT}. */
    private static String bill(String pattern, int payType, String customer, String account, double[][] items) throws Exception {
        String currency = Global.con().getValueGuid("Currency", "GUID", "IsDef = 1");
        String[] materials = {BURGER, PIZZA};
        ArbDbClass.BillItems[] lines = new ArbDbClass.BillItems[items.length];
        double total = 0;
        for (int i = 0; i < items.length; i++) {
            lines[i] = new ArbDbClass.BillItems();
            lines[i].matGUID = materials[(int) items[i][0]];
            lines[i].storeGUID = MAIN_STORE;
            lines[i].qty = items[i][1];
            lines[i].price = items[i][2];
            lines[i].vat = items[i][3];
            if (items[i][3] != 0) lines[i].taxGUID = VAT_15;
            total += items[i][1] * items[i][2] + items[i][3];
        }
        String guid = Global.newGuid();
        new AppBills().createBill1(guid, true, false, 0, false, pattern, Global.getDateNow(), Global.getDateTimeNow(), "",
                payType, customer, account, MAIN_STORE, total, total, 0, 0, 0, 0, 0, 0, 0, 0, false, ZERO,
                currency, 1, lines, true);
        return guid;
    }

    /** A journal entry saved by AppEntryBonds; lines are {debit, credit}, a VAT line (guid given) follows its main line. */
    private static void entry(String date, String[] accounts, double[][] lines, String... vatOf) throws Exception {
        ArbDbClass.BondItems[] items = new ArbDbClass.BondItems[accounts.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ArbDbClass.BondItems();
            items[i].accGUID = accounts[i];
            items[i].debit = lines[i][0];
            items[i].credit = lines[i][1];
        }
        if (vatOf.length > 0) {
            items[0].guid = vatOf[0];
            items[1].parentVatGUID = vatOf[0];
        }
        new AppEntryBonds().createBonds(date, "", Global.con().getValueGuid("Currency", "GUID", "IsDef = 1"), 1, items, items.length);
    }

    static String lastYear() {
        return (Calendar.getInstance().get(Calendar.YEAR) - 1) + "-06-15 00:00:00"; // before the fiscal year's start
    }

    /** Taps a preview row twice, as the user opens its sources, and clicks one source; returns the screen it opens, if any. */
    private static Activity source(Activity preview, int row, int button) throws Exception {
        ListView list = preview.findViewById(R.id.listReport);
        list.performItemClick(null, row, row);
        list.performItemClick(null, row, row);
        AppStart.settle(2);
        AppStart.topDialog().findViewById(button).performClick();
        AppStart.settle(3);
        if (AppStart.topDialog() instanceof AlertDialog) {
            ((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.settle(3);
        }
        Intent next = shadowOf(preview).getNextStartedActivity();
        return next == null ? null : AppStart.open(next).get();
    }

    /** Clicks the main-screen button of that name which opens that screen (two are named "VAT report"), and opens it. */
    private Activity openButton(String name, Class<? extends Activity> screen) throws Exception {
        for (View button : AppStart.mainButtons(main)) {
            if (!((TextView) button).getText().toString().equals(name)) continue;
            button.performClick();
            AppStart.settle(3);
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName()))
                return AppStart.open(next).get();
        }
        throw new AssertionError(name + " opens no " + screen.getSimpleName());
    }

    /** Presses the form's show button and opens the preview it starts, once its rows are read. */
    static Activity show(Activity report) throws Exception {
        report.findViewById(R.id.arb_db_buttonOK).performClick();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            AppStart.step();
            next = shadowOf(report).getNextStartedActivity();
        }
        assertNotNull("no preview; log:\n" + ArbGlobal.messageError, next);
        Activity preview = AppStart.open(next).get();
        ListView list = preview.findViewById(R.id.listReport);
        for (int i = 0; i < 50 && list.getAdapter() == null; i++) AppStart.step();
        assertNotNull(list.getAdapter());
        AppStart.settle(2);
        return preview;
    }

    private static PreviewAdapter adapter(Activity preview) {
        return (PreviewAdapter) ((ListView) preview.findViewById(R.id.listReport)).getAdapter();
    }

    /** The preview's rows as the user reads them, the named columns joined by '|'. */
    private static List<String> rows(Activity preview, String... fields) {
        PreviewAdapter a = adapter(preview);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < a.getCount(); r++) {
            List<String> cells = new ArrayList<>();
            for (String field : fields) {
                int c = 0;
                while (!a.colReport[c].field.equals(field)) c++;
                cells.add(a.Row[c][r]);
            }
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    /** The totals shown under the preview. */
    private static List<String> footers(Activity preview) {
        List<String> footers = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            TextView total = preview.findViewById(ArbFile.getLayoutID(preview, "textTotal0" + i));
            if (total.getVisibility() == View.VISIBLE) footers.add(total.getText().toString());
        }
        return footers;
    }
}
