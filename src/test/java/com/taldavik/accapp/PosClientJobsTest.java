package com.taldavik.accapp;

import static com.taldavik.accapp.PosJobsTest.click;
import static com.taldavik.accapp.PosJobsTest.find;
import static com.taldavik.accapp.PosJobsTest.open;
import static com.taldavik.accapp.PosJobsTest.rows;
import static com.taldavik.accapp.PosJobsTest.screen;
import static com.taldavik.accapp.PosJobsTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * POS jobs of the client modes. The server device is a restaurant's cashier tablet: its company
 * database is made by the app's own code with the sample restaurant data, and MainServer serves it
 * on 127.0.0.1. Each client flavour starts on a new install, is given the server's address in its
 * databases management, logs in as a host device (Hosts) and does its job on the server's data.
 * Distribution, which works only on a server's database, starts the same way as its single user.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosClientJobsTest {
    private static final String TOUCH_SALES = "8DC9CE8C-1236-5CD9-B2DD-89FD4D713CF2";
    private static final String CASH_CUSTOMER = "E7F21F09-86BA-4784-BE31-7E13BB6A9492";
    private static final String TABLE_1 = "AD58DE2C-DD25-40C0-9ECD-CE18104455B2";
    private static final String BURGER = "B7B163A7-C2B3-4644-881C-A257E2FB8DC4";
    private static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";
    private MainApp server;

    @After
    public void tearDown() throws Exception {
        if (server != null && server.serverSQL != null) server.serverSQL.close();
    }

    @Test
    public void waiterTakesATablesOrderToTheKitchen() throws Exception {
        int port = startServerDevice();
        MainApp main = startClient("com.taldavik.waiter.Main", port, "Waiter 1", "2");
        Activity map = open(main, Global.getLang(R.string.state_tables));
        click(map.findViewById(R.id.listTable), "Table 2");
        Activity pos = AppStart.open(shadowOf(map).getNextStartedActivity()).get();
        click(pos.findViewById(R.id.listMats), "Burger");
        click(pos.findViewById(R.id.listMats), "Burger");
        click(pos.findViewById(R.id.butPrintOrders)); // to the kitchen

        // the order stands on the server device, on the table, under the waiter
        assertEquals("[Table 2;Waiter 1;0;24]", rows("select Tables.Name, Hosts.Name, StateBill, TotalNet from Pos"
                + " inner join Tables on Tables.GUID = Pos.TableGUID inner join Hosts on Hosts.GUID = Pos.HostGUID").toString());
        assertEquals("[Burger;2;1]", rows("select Name, PosItems.Qty, Printer from PosItems"
                + " inner join Materials on Materials.GUID = MaterialGUID").toString());
    }

    // The server device answers the waiter's order for its printers with an error: the order prints
    // on the waiter's device rather than not at all.
    @Test
    public void waitersOrderPrintsOnTheWaiterWhenTheServerCannotTakeIt() throws Exception {
        int port = startServerDevice();
        MainApp main = startClient("com.taldavik.waiter.Main", port, "Waiter 1", "2");
        server.serverSQL.setOnGetOperation((sql, codeOper, addition) -> {
            throw new IllegalStateException("printers busy");
        });
        Activity map = open(main, Global.getLang(R.string.state_tables));
        click(map.findViewById(R.id.listTable), "Table 2");
        Activity pos = AppStart.open(shadowOf(map).getNextStartedActivity()).get();
        click(pos.findViewById(R.id.listMats), "Burger");
        click(pos.findViewById(R.id.butPrintOrders));

        String printed = ""; // the local print is queued to the screen after the server's answer
        for (int i = 0; i < 600 && !printed.equals("[Burger;1;1]"); i++, AppStart.step())
            printed = rows("select Name, PosItems.Qty, Printer from PosItems"
                    + " inner join Materials on Materials.GUID = MaterialGUID").toString();
        assertEquals("[Burger;1;1]", printed);
    }

    // A Sunmi customer display whose service is not there yet when the touch sale sends its idle
    // screen (the test device answers the bind without a service): once the service connects, the
    // idle screen shows. After the service restarts, a sale line goes back to the idle screen.
    @Test
    public void customerDisplayShowsTheIdleScreenOnceItsServiceConnects() throws Exception {
        MainApp main = startClient("com.taldavik.distribution.Main", startServerDevice(), null, null);
        Setting.indexCustScreen = 2; // the Sunmi customer display
        open(main, main.getLang(R.string.touch_sales));
        List<Bitmap> shown = new ArrayList<>();
        IWoyouService.Stub display = new IWoyouService.Stub() {
            {
                attachInterface(this, "woyou.aidlservice.jiuiv5.IWoyouService"); // as the AIDL stub does
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public void sendLCDBitmap(Bitmap pic, ICallback callback) {
                shown.add(pic);
            }
        };
        ComponentName service = new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService");
        List<ServiceConnection> connections = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        for (ServiceConnection connection : connections) connection.onServiceConnected(service, display);
        assertEquals(1, shown.size());

        for (ServiceConnection connection : connections) connection.onServiceDisconnected(service);
        Thread.sleep(1500); // the idle loop's timer runs on the clock
        AppStart.settle(5);
        for (ServiceConnection connection : connections) connection.onServiceConnected(service, display);
        CustomerScreen.sendText("Burger", "1*12");
        assertEquals(2, shown.size());
        for (int i = 0; i < 300 && shown.size() < 3; i++) { // the display's 21 idle seconds
            Thread.sleep(90);
            AppStart.step();
        }
        assertEquals(3, shown.size());
    }

    @Test
    public void driverTakesAndDeliversAnOrder() throws Exception {
        int port = startServerDevice();
        // the cashier's delivery order, and the driver's device card with the delivery rights
        String order = Global.newGuid();
        sql("insert into Pos (GUID, Number, NumberDay, Date, DateTime, CustomerGUID, PosPatternsGUID, TypeBill, StateBill, TotalNet)"
                + " values (?, 7, 7, ?, ?, ?, ?, 3, 0, 32)", order, Global.getDateNow(), Global.getDateTimeNow(), CASH_CUSTOMER, TOUCH_SALES);
        sql("update Hosts set IsDelivery = 1, IsClose = 1, IsPrint = 1 where Name = ?", "Waiter 1");

        MainApp main = startClient("com.taldavik.delivery.Main", port, "Waiter 1", "2");
        Activity map = open(main, "Order delivery");
        ListView orders = map.findViewById(R.id.listBills);
        click(orders, "7"); // the order's daily number
        click(AppStart.topDialog().findViewById(R.id.buttonCloseBill)); // "receive order": the driver takes it
        assertEquals("[Waiter 1;0]", rows("select Hosts.Name, StateBill from Pos inner join Hosts on Hosts.GUID = HostGUID").toString());
        click(orders, "7");
        click(AppStart.topDialog().findViewById(R.id.buttonCloseBill)); // "order delivery"

        assertEquals("[Waiter 1;2]", rows("select Hosts.Name, StateBill from Pos inner join Hosts on Hosts.GUID = HostGUID").toString());
        assertNull(find(orders, "7")); // delivered orders leave the driver's list
    }

    @Test
    public void kitchenScreenShowsAnOrderUntilItIsDone() throws Exception {
        int port = startServerDevice();
        // a waiter's order at Table 1, not yet made
        String order = Global.newGuid();
        sql("insert into Pos (GUID, Number, NumberDay, Date, DateTime, CustomerGUID, PosPatternsGUID, TableGUID, StateBill)"
                + " values (?, 5, 5, ?, ?, ?, ?, ?, 0)", order, Global.getDateNow(), Global.getDateTimeNow(), CASH_CUSTOMER, TOUCH_SALES, TABLE_1);
        sql("insert into PosItems (GUID, ParentGUID, MaterialGUID, Qty, Price, Printer) values (?, ?, ?, 2, 12, 0)",
                Global.newGuid(), order, BURGER);

        MainApp main = startClient("com.taldavik.part.Main", port, "Cashier", "1");
        Activity kitchen = open(main, Global.getLang(R.string.orders));
        ListView orders = kitchen.findViewById(R.id.listOrders);
        String number = Global.getLang(R.string.no_daily) + ": 5";
        assertNotNull(find(orders, Global.getLang(R.string.table) + ": Table 1"));
        click(orders, Global.getLang(R.string.details));
        assertNotNull(find(kitchen.findViewById(R.id.listDetails), "Burger"));
        click(kitchen.findViewById(R.id.butEndOrder)); // made

        assertEquals("[1]", rows("select Printer from PosItems").toString());
        assertNull(find(orders, number));

        // the next order, after the screen ran empty, comes in flagged new (with the sound)
        String next = Global.newGuid();
        sql("insert into Pos (GUID, Number, NumberDay, Date, DateTime, CustomerGUID, PosPatternsGUID, TableGUID, StateBill)"
                + " values (?, 6, 6, ?, ?, ?, ?, ?, 0)", next, Global.getDateNow(), Global.getDateTimeNow(), CASH_CUSTOMER, TOUCH_SALES, TABLE_1);
        sql("insert into PosItems (GUID, ParentGUID, MaterialGUID, Qty, Price, Printer) values (?, ?, ?, 1, 12, 0)",
                Global.newGuid(), next, BURGER);
        click(kitchen.findViewById(R.id.imageRefresh));
        assertNotNull(find(orders, Global.getLang(R.string.no_daily) + ": 6"));
        assertTrue(((OrderPartAdapter) orders.getAdapter()).isNew);
    }

    @Test
    public void displayDeviceShowsItemsAndCalledNumbers() throws Exception {
        int port = startServerDevice();
        String called = closedBill(12, 0, 20);
        sql("insert into RoleSystem (GUID, DateTime, State) values (?, ?, 0)", called, Global.getDateTimeNow());

        MainApp main = startClient("com.taldavik.display.Main", port, "Cashier", "1");
        ActivityController<? extends Activity> display = screen(main, Global.getLang(R.string.display_screen));
        View screen = display.get().getWindow().getDecorView();
        String shown = text(screen, R.id.textName) + ";" + text(screen, R.id.textPrice);
        assertTrue(shown, rows("select Name, Consumer from Materials").contains(shown)); // an item at its consumer price
        AppStart.close(display);

        Activity queue = open(main, Global.getLang(R.string.role_system_state));
        TextView last = queue.findViewById(R.id.textRoleSystem00);
        for (int i = 0; i < 300 && !last.getText().toString().equals("12"); i++) AppStart.step(); // refreshes each second
        assertEquals("12", last.getText().toString()); // the number called last, first
    }

    @Test
    public void ownerSeesEachCashiersTakings() throws Exception {
        int port = startServerDevice();
        // the shift's closed bills of the cashier (the Admin user): 44 cash and 20 by card
        closedBill(1, 0, 44);
        closedBill(2, 2, 20);

        MainApp main = startClient("com.taldavik.admin.Main", port, "Admin", "");
        Activity balance = open(main, Global.getLang(R.string.balance));
        View cashier = ((ListView) balance.findViewById(R.id.listAdmin)).getChildAt(0);

        assertEquals("Admin", text(cashier, R.id.textUser));
        assertEquals("44", text(cashier, R.id.textBoxPOS));
        assertEquals("20", text(cashier, R.id.textBankPOS));
        assertEquals("64", text(balance.getWindow().getDecorView(), R.id.textTitle)); // all cashiers
        assertEquals("[]", AppStart.errors(0).toString());
    }

    // Distribution works only on a server's database: on the server device it reaches its main screen
    @Test
    public void distributionReachesItsMainScreen() throws Exception {
        MainApp main = startClient("com.taldavik.distribution.Main", startServerDevice(), null, null); // its single user logs in by itself
        assertEquals(ModeApp.Distribution, TypeApp.modeApp);
        List<String> labels = new ArrayList<>();
        for (View button : AppStart.mainButtons(main)) labels.add(((TextView) button).getText().toString());
        assertTrue(labels.toString(), labels.contains(main.getLang(R.string.touch_sales)));
        assertEquals("[]", AppStart.errors(0).toString());
    }

    /** A bill the cashier closed; returns its GUID. */
    private static String closedBill(int number, int payType, double total) throws Exception {
        String guid = Global.newGuid();
        ArbDbStatement bill = Global.con().compileStatement("insert into Pos (GUID, Number, NumberDay, Date, DateTime, CustomerGUID,"
                + " PosPatternsGUID, EditorGUID, PayType, StateBill, TotalNet) values (?, ?, ?, ?, ?, ?, ?, ?, ?, 2, ?)");
        bill.bindGuid(1, guid);
        bill.bindInt(2, number);
        bill.bindInt(3, number);
        bill.bindDate(4, Global.getDateNow());
        bill.bindDateTime(5, Global.getDateTimeNow());
        bill.bindGuid(6, CASH_CUSTOMER);
        bill.bindGuid(7, TOUCH_SALES);
        bill.bindGuid(8, ADMIN);
        bill.bindInt(9, payType);
        bill.bindDouble(10, total);
        bill.executeInsert();
        return guid;
    }

    //------------------------------------------------------------------------------------------------
    /**
     * The cashier's tablet, a licensed one whose Settings › Server runs the SQL server (as in
     * ArbSQLServerTest): the app (Account mode) makes its company database with the sample
     * restaurant data, and MainServer serves it on a free port of 127.0.0.1. Returns the port.
     */
    private int startServerDevice() throws Exception {
        server = Robolectric.buildActivity(MainApp.class).get();
        Global.act = server;
        ArbDbGlobal.activity = server;
        server.setContentView(R.layout.main);
        ArbDbGlobal.typeConnectionMain = new ArbSQLClass.TConnection(0);
        assertTrue(ArbDbGlobal.openConnection(server));
        server.startDemoDB2();
        try (ServerSocket free = new ServerSocket(0)) {
            Setting.portSQL = free.getLocalPort();
        }
        Setting.isRunServerSQL = true;
        server.refreshServer();
        assertNotNull(server.serverSQL);
        return Setting.portSQL;
    }

    /**
     * Starts a client flavour on a new install: in its databases management the user adds the
     * server device (ClientSQL, 127.0.0.1 and port) and opens it, then logs in as the host (when host is given).
     */
    private MainApp startClient(String entry, int port, String host, String password) throws Exception {
        MainApp main = AppStart.start(entry, false);
        Dialog manage = AppStart.topDialog();
        click(manage.findViewById(R.id.buttonAdd));
        Dialog field = AppStart.topDialog();
        ((RadioButton) field.findViewById(R.id.radioClientSQL)).setChecked(true);
        ((EditText) field.findViewById(R.id.editName)).setText("Restaurant");
        ((EditText) field.findViewById(R.id.editServer)).setText("127.0.0.1");
        ((EditText) field.findViewById(R.id.editPort)).setText(Integer.toString(port));
        click(field.findViewById(R.id.buttonSave));
        ListView list = manage.findViewById(R.id.listDatabase);
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last); // selects it (or opens it when it was selected)
        if (manage.isShowing()) click(manage.findViewById(R.id.buttonOpen));
        for (int i = 0; host != null && i < 100 && (AppStart.topDialog() == null || AppStart.topDialog().findViewById(R.id.editUsername) == null); i++)
            AppStart.step();
        if (host != null) {
            Dialog login = AppStart.topDialog();
            ((EditText) login.findViewById(R.id.editUsername)).setText(host);
            ((EditText) login.findViewById(R.id.editPassword)).setText(password);
            click(login.findViewById(R.id.buttonOK));
        }
        for (int i = 0; i < 200 && AppStart.mainButtons(main).isEmpty(); i++) AppStart.step();
        AppStart.settle(20);
        return main;
    }

    //------------------------------------------------------------------------------------------------

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
