/*
 * Keeps one JDBC connection to a SQL Server database through the jTDS driver and runs ad hoc SQL
 * on it. open loads the driver and then calls reconnect, which closes the previous connection and
 * builds a connection string from the values stored by the constructor. If the server answers that
 * the database cannot be opened, setDatabaseMssql connects to master, creates the database and
 * asks the user to connect again. Every query method shares the public con field. checkConnect
 * uses isClosed to decide whether reconnect must run before further queries.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;

import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class ArbMSSQL {
    /**
     * Set true once the driver class loads and back to false by close, which reconnect calls
     * first.
     */
    public boolean isContact = false;
    /**
     * Shared by every query method and replaced by reconnect; setDatabaseMssql points it at a
     * master connection for a while and then leaves it null.
     */
    public Connection con = null;
    private String serverName = "";
    private String databaseName = "";
    private String userName = "";
    private String password = "";
    /**
     * Used only as the context for user-facing messages shown through ArbSQLGlobal.showMesC.
     */
    private Context activity = null;
    /**
     * SQL Server's standard port; the constructor keeps it when it is passed port 0.
     */
    private int portMain = 1433;
    /**
     * Gates only the private addMes and addError helpers; the public addMessage logs whatever this
     * flag holds.
     */
    public boolean isMesError = true;
    /**
     * Base value that reconnect turns into the login and socket timeouts of the connection string.
     */
    public int timeout = 0;
    /**
     * Prefixes for log lines, so each failure point can be told apart in the message log.
     */
    private final String Error000 = "ArbMSSQL000";
    private final String Error001 = "ArbMSSQL001";
    private final String Error002 = "ArbMSSQL002";
    private final String Error003 = "ArbMSSQL003";
    private final String Error004 = "ArbMSSQL004";
    private final String Error005 = "ArbMSSQL005";
    private final String Error006 = "ArbMSSQL006";
    private final String Error007 = "ArbMSSQL007";
    /**
     * Appended to CREATE DATABASE so that new databases use an Arabic collation that ignores case
     * and accents.
     */
    private final String UnicodeDatabase = " COLLATE ARABIC_CI_AI ";
    private String[] correctText1 = new String[]{" Notes ", " Password "};
    private String[] correctText2 = new String[]{" `Notes` ", " `Password` "};

    //------------------------------------------------------------------------------------------------
    public ArbMSSQL(Context activity, String _serverName, String _databaseName, String _userName, String _password, int _port, int _timeout ) {
        //--------------------------------------------------------------------------------------------
        this.activity = activity;
        this.serverName = _serverName;
        this.databaseName = _databaseName;
        this.userName = _userName;
        this.password = _password;
        this.timeout = _timeout;
        // A port of 0 keeps the default 1433.
        if (_port != 0) this.portMain = _port;
        // -1 selects a long 300 second timeout; this test comes before the next one, which would
        // otherwise turn -1 into 30.
        if (_timeout == -1) this.timeout = 300;
        // Any other zero or negative value falls back to 30, for example -5 gives 30, while 45
        // stays 45.
        if (timeout <= 0) this.timeout = 30;
    }
    //------------------------------------------------------------------------------------------------
    public void addMessage(String text) {
        //--------------------------------------------------------------------------------------------
        ArbGlobal.addMes(text);
    }
    //------------------------------------------------------------------------------------------------
    public boolean open() {
        //--------------------------------------------------------------------------------------------
        try {
            // Loading the class registers the jTDS driver with DriverManager, which the
            // getConnection calls need.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            isContact = true;
        } catch (Exception ex) {
            addMessage(Error000 + ": " + ex.getMessage());
            isContact = false;
        }
        // Without the driver, no connection is attempted.
        if (!isContact) return false;
        try {
            // reconnect catches its own exceptions, so this outer catch is only a guard.
            return reconnect();
        } catch (Exception ex) {
            addMessage(Error001 + ": " + ex.getMessage());
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    private void addMes(String text) {
        // Progress messages can be silenced with isMesError; error messages sent through
        // addMessage cannot.
        if (isMesError) ArbSQLGlobal.addMes(text);
    }
    //------------------------------------------------------------------------------------------------
    private void addError(String text,Exception ex) {
        if (isMesError) ArbSQLGlobal.addError(text, ex);
    }
    //------------------------------------------------------------------------------------------------
    public boolean reconnect() {
        //--------------------------------------------------------------------------------------------
        String cs = "";
        // Logged only when isMesError is set.
        addMes("Reconnect: Start");
        try {
            // Releases any earlier connection before con is replaced; its return value is ignored,
            // so a failed close does not stop the new attempt.
            close();
            // Credentials travel inside the URL, so the catch below masks the password before it
            // logs the string.
            cs = "jdbc:jtds:sqlserver://" + serverName + ":" + Integer.toString(portMain) + "/" +
                    databaseName + ";user=" + userName + ";password=" + password;
            // With the default timeout of 30, this gives loginTimeout=60 and socketTimeout=30.
            cs = cs + ";loginTimeout=" + Integer.toString(timeout*2) + ";socketTimeout=" + Integer.toString(timeout);
            // On failure con keeps the already closed earlier connection, or null if there never
            // was one.
            con = DriverManager.getConnection(cs);
            addMes("Reconnect: OK");
            return true;
        } catch (Exception ex) {
            addMessage(Error006 + ": " + ex.getMessage());
            // the password is masked before the connection string is logged
            addMessage(cs.replace(";password=" + password, ";password=***"));
            try {
                // A null exception message throws here and is swallowed by the empty catch, so no
                // database is created in that case.
                String error = ex.getMessage().trim().toLowerCase();
                int posError = error.indexOf("cannot open database");
                if (posError >= 0) {
                    // The master connection is closed again afterwards, so the user is asked to
                    // connect again rather than the code reconnecting here.
                    setDatabaseMssql();
                }
            } catch (Exception ex1) {
            }
            // Returns false even when the database has just been created; the caller must connect
            // again.
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public void setDatabaseMssql() {
        //--------------------------------------------------------------------------------------------
        try {
            addMessage("setDatabaseMssql");
            // Uses the same credentials but targets the master database and sets no timeouts.
            String cs = "jdbc:jtds:sqlserver://" + serverName + ":" + Integer.toString(portMain) + "/" + "master;user=" + userName + ";password=" + password;
            con = DriverManager.getConnection(cs);
            try {
                // execute logs its own failure, so the message to the user is shown only after a
                // successful CREATE DATABASE.
                if (execute(" create database " + databaseName + UnicodeDatabase)) {
                    ArbSQLGlobal.showMesC(activity, R.string.arb_please_connect_again);
                }
            } finally {
                // con is cleared before the close, so it never keeps a closed master connection,
                // even if close throws; later calls see null.
                Connection master = con;
                con = null;
                master.close();
            }
        } catch (Exception ex1) {
            addMessage(Error007 + ": " + ex1.getMessage());
        }
        }
    //------------------------------------------------------------------------------------------------
    public boolean close() {
        //--------------------------------------------------------------------------------------------
        try {
            // Returns true when con is null. con keeps its reference after closing, so later
            // isClosed checks report it as closed.
            if (con != null) con.close();
            isContact = false;
            return true;
        } catch (Exception ex) {
            addMessage(Error002 + ": " + ex.getMessage());
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkTableExists(String tableName,String tableName1) {
        //--------------------------------------------------------------------------------------------
        try {
            // After setDatabaseMssql, con is null and the result is simply "not found".
            if (con == null) return false;
            // Matches either of the two names. If only tableName1 exists, that name is logged as
            // found.
            String cs = "SELECT TABLE_NAME" +
                    " FROM INFORMATION_SCHEMA.TABLES" +
                    " WHERE (TABLE_NAME = '" + tableName + "'" + " or TABLE_NAME = '" + tableName1 + "')";
            // getValueSQL returns "" both when no row matches and when the query fails, so an
            // error also reads as "not found".
            String tableName2 = getValueSQL(cs, "TABLE_NAME", "");
            if (!(tableName2.equals(""))) {
                ArbGlobal.addMes(tableName2 + ":" + "Found");
                return true;
            }
            ArbGlobal.addMes(tableName + ":" + "Not Found");
            return false;
        } catch (Exception ex) {
            addError(Error004, ex);
            return false;
        }

    }
    //------------------------------------------------------------------------------------------------
    public String getValueSQL(String SQL, String field, String defaultValue) {
        //--------------------------------------------------------------------------------------------
        try {
            // Only logs; the query is still tried, and its failure is handled by the catch below.
            if (con.isClosed()) addMessage("getValueSQL: Closed");
            String value = defaultValue;
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                ps = con.prepareStatement(SQL);
                rs = ps.executeQuery();
                // When there is no row, value stays defaultValue. An unknown field makes
                // findColumn throw, which also ends in defaultValue.
                if (rs.next() == true) value = rs.getString(rs.findColumn(field));
                // A SQL NULL in the first row is also reported as defaultValue.
                if (value == null) return defaultValue;
                return value;
            } finally {
                // Both resources are closed on every path; the statement is closed first.
                if (ps != null) ps.close();
                if (rs != null) rs.close();
            }
        } catch (Exception ex) {
            // A null con ends up here through a NullPointerException, and the default value is
            // returned.
            addMessage(Error005 + ": " + ex.getMessage());
            addMessage("field: " + field);
            addMessage("sql: ");
            addMessage(SQL);
            addMessage("------------------------------");
            return defaultValue;
        }
    }
    //------------------------------------------------------------------------------------------------
    public String getValueSqlE(String SQL, String field, String defaultValue)  throws Exception {
        //--------------------------------------------------------------------------------------------
        if (con.isClosed()) addMessage("getValueSQL: Closed");
        // Unlike getValueSQL, errors reach the caller and a SQL NULL comes back as null rather
        // than defaultValue.
        String value = defaultValue;
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(SQL);
            rs = ps.executeQuery();
            if (rs.next() == true) value = rs.getString(rs.findColumn(field));
            return value;
        } finally {
            if (ps != null) ps.close();
            if (rs != null) rs.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    private String correctSQL(String SQL) {
        //--------------------------------------------------------------------------------------------
        for (int counter = 0; counter < correctText1.length; counter++) {
            int pos = SQL.indexOf(correctText1[counter]);
        }
        return SQL;
    }
    //------------------------------------------------------------------------------------------------
    public void execSQL(String SQL) throws Exception {
        //--------------------------------------------------------------------------------------------
        Statement stmt = null;
        try {
            SQL = correctSQL(SQL);
            stmt = con.createStatement();
            // Any SQL exception reaches the caller; the finally still closes the statement.
            stmt.execute(SQL);
        }  finally {
            if (stmt != null) stmt.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean execute(String SQL) {
        //--------------------------------------------------------------------------------------------
        Statement stmt = null;
        try {
            try {
                SQL = correctSQL(SQL);
                stmt = con.createStatement();
                stmt.execute(SQL);
            } finally {
                if (stmt != null) stmt.close();
            }
            // Reached only when both the statement and its close succeeded; setDatabaseMssql
            // relies on this result.
            return true;
        } catch (Exception ex) {
            // The failing SQL text is logged in full, without masking.
            addMessage(Error004 + ": " + ex.getMessage());
            addMessage("---");
            addMessage(SQL);
            addMessage("------------------------------");
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    private void getValueClosed(String SQL, String field) {
        //--------------------------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------------------------
    public boolean isClosed() {
        //--------------------------------------------------------------------------------------------
        try {
            // A null con throws here; the probe is skipped and the second check below returns
            // true, so a missing connection counts as closed.
            if (con.isClosed()) return true;
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                // Probe query against the Options table. Its result is discarded and all its
                // exceptions are swallowed, so it decides nothing by itself.
                ps = con.prepareStatement("select top 1 Name from Options");
                rs = ps.executeQuery();
                // Reads the column so that the row is actually fetched.
                if (rs.next()) rs.getString(rs.findColumn("Name"));
            } finally {
                if (ps != null) ps.close();
                if (rs != null) rs.close();
            }
        } catch (Exception ex) {
        }
        try {
            // Only this second isClosed call decides the answer, after the probe has run.
            if (con.isClosed() == true) return true;
        } catch (Exception ex) {
            // An error while checking is treated as a closed connection.
            addMessage("ArbMSSQL003: " + ex.getMessage());
            return true;
        }
        return false;
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkConnect() {
        //--------------------------------------------------------------------------------------------
        try {
            // Logged through ArbGlobal no matter what isMesError holds.
            ArbGlobal.addMes("checkConnect: Start");
            // The user is told before reconnecting, and the result of reconnect becomes the return
            // value.
            if (isClosed()) {
                ArbSQLGlobal.showMesC(activity, R.string.arb_connect_again);
                addMessage("Connect again MSSQL");
                return  reconnect();
             }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
}
