/*
 * Exercises ArbDbSQL's MySQL back end against a live server. setUp drops the test database over a
 * direct JDBC connection, so each run starts without it. It then builds a MySQL connection whose
 * password is given in encrypted form. The test creates the database through the first failed
 * open, loads the app's table script converted from MSSQL to MySQL, and saves and reads back a
 * bill through CompanyBill.
 */
package com.dalvevex.arbsqlserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbGlobal;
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

/** MySQL: the company database on MariaDB (127.0.0.1:3306, user acc / acc, made by .ci/run). */
@RunWith(RobolectricTestRunner.class)
public class ArbMySQLTest {
    private static final String MAT = "1E2F3A4B-5C6D-4E7F-8A9B-0C1D2E3F4A5B";
    private ArbDbSQL con;

    @Before
    public void setUp() throws Exception {
        // Loads the JDBC driver class so DriverManager can find it for the direct connections.
        Class.forName("com.mysql.jdbc.Driver");
        try (Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "acc", "acc");
             Statement st = root.createStatement()) {
            st.execute("drop database if exists acc_mysql");
        }
        ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
        connection.type = ArbSQLClass.TypeSQL.MySQL;
        connection.server = "127.0.0.1";
        connection.database = "acc_mysql";
        connection.username = "acc";
        // Set through ArbDbGlobal.encrypt, so the connection holds the encrypted form, not the
        // plain text.
        connection.password = ArbDbGlobal.encrypt("acc");
        con = new ArbDbSQL(RuntimeEnvironment.getApplication(), connection, false);
    }

    @After
    public void tearDown() {
        con.close();
        // Reset so that a value left in this static during the test does not carry into the next
        // test.
        ArbDbGlobal.conApp = null;
    }

    @Test
    public void newCompanyDatabaseIsCreatedAndBillReadBack() throws Exception {
        // another company's database on the same server already has its tables
        try (Connection root = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?useSSL=false", "acc", "acc");
             Statement st = root.createStatement()) {
            st.execute("create database if not exists acc_mysql_other");
            st.execute("create table if not exists acc_mysql_other.Options (Name varchar(50))");
        }
        // the first open finds no database, creates it and asks to connect again
        assertFalse(con.open());
        assertTrue(con.open());
        // Must be false even though the other database on the server has an Options table, so the
        // check looks only at acc_mysql.
        assertFalse(con.checkOptionsExists());
        assertTrue(con.executeFile(R.raw.tables_mssql, ArbSQLClass.ConvertFile.MssqlToMySQL));
        // Both spellings are passed because MySQL's handling of table-name case depends on server
        // settings.
        assertTrue(con.checkTableExists("Bills", "bills"));
        String bill = ArbDbGlobal.newGuid();

        CompanyBill.save(con, bill, MAT);

        CompanyBill.assertReadBack(con, bill, MAT);
    }
}
