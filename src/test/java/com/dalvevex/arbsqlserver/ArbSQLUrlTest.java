/*
 * Checks the Web connection type against a web service that runs the SQL on a MariaDB database.
 * setUp loads the MySQL JDBC driver, drops and recreates the acc_web database so every test starts
 * empty, starts the service on a free port and builds a connection to it. Each test opens that
 * connection itself, so the wrong-password test can replace it first. tearDown closes the
 * connection, clears ArbDbGlobal.conApp, which CompanyBill.save sets, and stops the service.
 */
package com.dalvevex.arbsqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.standin.WebSQLService;
import com.taldavik.accapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Web: the company database behind the web-service stand-in, which runs the SQL on MariaDB
 * (127.0.0.1:3306, user acc / acc, made by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class ArbSQLUrlTest {
    private static final String MAT = "9C2D4E61-7A8B-4C3D-8E9F-0A1B2C3D4E5F";
    private WebSQLService service;
    private ArbDbSQL con;

    @Before
    public void setUp() throws Exception {
        // Loading the driver class registers it with DriverManager, which getConnection below
        // needs.
        Class.forName("com.mysql.jdbc.Driver");
        // The URL names no database because acc_web is the one being dropped and recreated.
        try (Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "acc", "acc");
             Statement st = root.createStatement()) {
            st.execute("drop database if exists acc_web");
            st.execute("create database acc_web");
        }
        // Port 0 lets the service bind any free port; connection reads it back through getPort.
        service = new WebSQLService(0, "127.0.0.1:3306");
        service.start();
        con = new ArbDbSQL(RuntimeEnvironment.getApplication(), connection("acc"), false);
    }

    @After
    public void tearDown() {
        con.close();
        ArbDbGlobal.conApp = null;
        service.stop();
    }

    /**
     * The password goes through ArbDbGlobal.encrypt, so the wrong-password test only changes the
     * plain text passed in.
     */
    private ArbSQLClass.TConnection connection(String password) {
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.type = ArbSQLClass.TypeSQL.Web;
        connection.server = "127.0.0.1/sql";
        connection.port = service.getPort();
        connection.database = "acc_web";
        connection.username = "acc";
        connection.password = ArbDbGlobal.encrypt(password);
        return connection;
    }

    @Test
    public void billSavedInCompanyDatabaseIsReadBack() throws Exception {
        assertTrue(con.open());
        // The same table script the server test uses, converted here to MySQL syntax.
        assertTrue(con.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToMySQL));
        assertTrue(con.checkTableExists("Bills", "bills"));
        String bill = ArbDbGlobal.newGuid();

        CompanyBill.save(con, bill, MAT);

        CompanyBill.assertReadBack(con, bill, MAT);
        // getIP reports the loopback address the connection was built with.
        assertEquals("127.0.0.1", con.getIP());
    }

    @Test
    public void rolledBackTransactionLeavesNoRowButCommittedOneStays() throws Exception {
        assertTrue(con.open());
        // A table of its own, so the transaction checks do not depend on the script.
        con.execSQL("create table Items (ID int, Name varchar(50))");
        con.IsTransaction = true;
        con.transactionBegin();
        con.execSQL("insert into Items (ID, Name) values (1, 'Tea')");
        // The rolled-back row must vanish, while the second transaction is closed with
        // transactionSuccess and must keep its row.
        con.transactionRollback();
        con.transactionBegin();
        con.execSQL("insert into Items (ID, Name) values (2, 'Milk')");
        con.transactionSuccess();

        // Only Milk stays: one row, with the name from the committed insert.
        assertEquals("Milk", con.getValueSQL("select Name from Items", "Name", ""));
        assertEquals(1, con.getCount("Items"));
    }

    @Test
    public void wrongPasswordDoesNotOpen() {
        con = new ArbDbSQL(RuntimeEnvironment.getApplication(), connection("wrong"), false);
        // A refused login makes open return false rather than throw.
        assertFalse(con.open());
    }
}
