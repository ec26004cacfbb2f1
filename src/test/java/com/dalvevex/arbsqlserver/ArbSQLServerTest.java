package com.dalvevex.arbsqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.taldavik.accapp.MainServer;
import com.taldavik.accapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

/** ClientSQL: a client device works on the company database of a server device (ArbSQLServer), on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ArbSQLServerTest {
    /**
     * GUID of the item saveItemOnDevice inserts; the queries and bills below refer to it.
     */
    private static final String MAT = "5B0E5D7E-1D3C-4E0B-9A51-2F6C8A7B3C11";
    private ArbDbSQL device;
    private ArbSQLServer server;
    private ArbDbSQL client;
    private int port;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        device = new ArbDbSQL(context, "data", false);
        assertTrue(device.open());
        assertTrue(device.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToSqlite));
        // Binding port 0 lets the system pick a free port, and closing the socket frees it again
        // for the server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.type = ArbSQLClass.TypeSQL.ClientSQL;
        connection.server = "127.0.0.1";
        connection.port = port;
        client = new ArbDbSQL(context, connection, false);
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        if (server != null) server.close();
        device.close();
        ArbDbGlobal.conApp = null;
        ArbDbSetting.isRunServerSQL = false;
        // 3309 is the value tearDown restores portSQL to after the MainServer test changes it.
        ArbDbSetting.portSQL = 3309;
    }

    private void startServer() throws Exception {
        server = new ArbSQLServer(RuntimeEnvironment.getApplication(), device.connection, port);
        server.open();
        assertTrue(client.open());
    }

    private void saveItemOnDevice() throws Exception {
        ArbDbStatement s = device.compileStatement("insert into Materials (GUID, Code, Name, Mafraq) values (?, ?, ?, ?)");
        s.bindGuid(1, MAT);
        s.bindStr(2, "7");
        // The tab inside the name checks that a value holding a tab comes back whole over the
        // client connection.
        s.bindStr(3, "Tea\tglass");
        s.bindDouble(4, 7.5);
        s.executeInsert();
    }

    @Test
    public void clientReadsItemTheServerDeviceSaved() throws Exception {
        startServer();
        saveItemOnDevice();

        ArbDbCursor c = client.rawQuery("select Name, Mafraq from Materials where GUID = '" + MAT + "'");
        try {
            assertEquals("Tea\tglass", c.getStr("Name"));
            assertEquals(7.5, c.getDouble("Mafraq"), 0);
        } finally {
            c.close();
        }
        // The server keeps one entry per connected client, recorded with its address.
        assertEquals(1, server.client.length);
        assertEquals("127.0.0.1", server.client[0].ip);
    }

    @Test
    public void billSavedByClientIsOnTheServerDevice() throws Exception {
        startServer();
        saveItemOnDevice();
        String bill = ArbDbGlobal.newGuid();

        CompanyBill.save(client, bill, MAT);

        // The bill written through the client must read back both through the client and straight
        // from the device database.
        CompanyBill.assertReadBack(client, bill, MAT);
        CompanyBill.assertReadBack(device, bill, MAT);
    }

    @Test
    public void clientStatementKeepsAnIntegerBeyond32Bits() throws Exception {
        startServer();
        // A second, bare ArbSQLClient on the same port sends a bound statement itself.
        ArbSQLClient other = new ArbSQLClient(RuntimeEnvironment.getApplication(), "127.0.0.1", "", "", "", port, 0);
        assertTrue(other.open());
        try {
            // a time in milliseconds
            other.execStatement("insert into Bills (GUID, Number) values (?, ?)", new Object[]{ArbDbGlobal.newGuid(), 1700000000000L}, true);
        } finally {
            other.closeClient();
        }

        assertEquals("1700000000000", device.getValueSQL("select Number from Bills", "Number", ""));
    }

    @Test
    public void rolledBackClientTransactionLeavesNoBill() throws Exception {
        startServer();
        // The insert runs inside the client's transaction; after the rollback the device must hold
        // no bill.
        client.IsTransaction = true;
        client.transactionBegin();
        assertTrue(client.execute("insert into Bills (GUID, Number) values ('" + ArbDbGlobal.newGuid() + "', 1)"));
        client.transactionRollback();

        assertEquals(0, device.getCount("Bills"));
        // a failed statement is answered as an error and the connection goes on
        assertFalse(client.execute("insert into NoTable (ID) values (1)"));
        assertEquals(0, client.getCount("Bills"));
    }

    @Test
    public void mainServerAnswersPosNumberAndImageToClient() throws Exception {
        // the default mode, Account, runs the SQL server when the setting is on
        ArbDbSetting.isRunServerSQL = true;
        // With these statics set, refreshServer starts serverSQL on the test's port over the
        // device database.
        ArbDbSetting.portSQL = port;
        ArbDbGlobal.conApp = device;
        MainServer main = Robolectric.buildActivity(MainServer.class).get();
        main.refreshServer();
        server = main.serverSQL;
        assertTrue(client.open());
        // The one Pos row has number 41, so the server is expected to answer the next number, 42.
        device.execute("insert into Pos (GUID, Number) values ('" + ArbDbGlobal.newGuid() + "', 41)");

        assertEquals("42", client.sendOperation("pos_number", CompanyBill.ZERO));
        // MAT was not inserted in this test, so the image request is for an item the device does
        // not have.
        assertEquals("err@r", client.getImage(MAT));
    }
}
