/*
 * Keeps one JDBC connection to a MySQL database through Connector/J and runs ad hoc SQL on it,
 * with the same public interface as the SQL Server wrapper. open loads the driver and calls
 * reconnect, which closes the old connection and opens a UTF-8 connection to the named database.
 * If the server reports an unknown database, setDatabaseMysql connects without a database, creates
 * it and asks the user to connect again. Every query method shares the public con field.
 * checkConnect calls isClosed and reconnects when it reports true.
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

public class ArbMySQL {
    /**
     * True after the driver loads; close, which reconnect calls first, sets it back to false.
     */
    public boolean isContact = false;
    /**
     * Shared by every query method; after setDatabaseMysql runs, it is null until reconnect
     * succeeds.
     */
    public Connection con = null;
    private String serverName = "";
    private String databaseName = "";
    private String userName = "";
    private String password = "";
    /**
     * Used only to show the "connect again" messages to the user.
     */
    private Context activity = null;
    /**
     * MySQL's standard port, kept when the constructor receives port 0.
     */
    private int portMain = 3306;
    /**
     * Affects only addMes and addError; addMessage always writes to ArbGlobal.
     */
    public boolean isMesError = true;
    /**
     * Kept in seconds; reconnect multiplies it by 1000 because the driver's timeout parameters are
     * in milliseconds.
     */
    public int timeout = 0;
    private final String Error000 = "ArbMySQL000";
    private final String Error001 = "ArbMySQL001";
    private final String Error002 = "ArbMySQL002";
    private final String Error003 = "ArbMySQL003";
    private final String Error004 = "ArbMySQL004";
    private final String Error005 = "ArbMySQL005";
    private final String Error006 = "ArbMySQL006";
    private final String Error007 = "ArbMySQL007";
    private String[] correctText1 = new String[]{" Notes ", " Password "};
    private String[] correctText2 = new String[]{" `Notes` ", " `Password` "};

    //------------------------------------------------------------------------------------------------
    public ArbMySQL(Context activity, String _serverName, String _databaseName, String _userName, String _password, int _port, int _timeout ) {
        //--------------------------------------------------------------------------------------------
        this.activity = activity;
        this.serverName = _serverName;
        this.databaseName = _databaseName;
        this.userName = _userName;
        this.password = _password;
        this.timeout = _timeout;
        // Port 0 means the default 3306.
        if (_port != 0) this.portMain = _port;
        // -1 selects 300 seconds and must be tested before the fallback below.
        if (_timeout == -1) this.timeout = 300;
        // 0 and other negative values become 30, for example -2 gives 30.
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
            // Loading the class registers the MySQL driver with DriverManager before getConnection
            // is called.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            isContact = true;
        } catch (Exception ex) {
            addMessage(Error000 + ": " + ex.getMessage());
            isContact = false;
        }
        // If the driver is missing, the connection is not attempted.
        if (!isContact) return false;
        try {
            return reconnect();
        } catch (Exception ex) {
            addMessage(Error001 + ": " + ex.getMessage());
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    private void addMes(String text) {
        // Progress logging that isMesError can switch off.
        if (isMesError) ArbSQLGlobal.addMes(text);
    }
    //------------------------------------------------------------------------------------------------
    private void addError(String text,Exception ex) {
        if (isMesError) ArbSQLGlobal.addError(text, ex);
    }
    //------------------------------------------------------------------------------------------------
    public boolean reconnect() {
        //--------------------------------------------------------------------------------------------
        addMes("Reconnect");
        String cs = "";
        try {
            // Closes the previous connection first; a failed close is ignored and the attempt
            // continues.
            close();
            // The database name is the URL path and the credentials are query parameters, so the
            // catch masks the password before it logs the string.
            cs = "jdbc:mysql://" + serverName + ":" + Integer.toString(portMain) + "/" + databaseName + "?user=" + userName + "&password=" + password ;
            // The connect timeout is twice the socket timeout, for example 60 and 30 seconds at the
            // default; UTF-8 is requested so that non-Latin text survives.
            cs = cs + "&connectTimeout=" + Integer.toString(timeout*2*1000) + "&socketTimeout=" + Integer.toString(timeout*1000) + "&useUnicode=true&characterEncoding=UTF-8";
            // On failure con still refers to the closed earlier connection, or stays null.
            con = DriverManager.getConnection(cs);
            return true;
        } catch (Exception ex) {
            addMessage(Error006 + ": " + ex.getMessage());
            // the password is masked before the connection string is logged
            addMessage(cs.replace("&password=" + password, "&password=***"));
            try {
                // A null exception message throws here and is swallowed, which skips database
                // creation.
                String error = ex.getMessage().toLowerCase().trim();
                // Only this server error leads to creating the database; any other failure just
                // returns false.
                int posError = error.indexOf("unknown database");
                if (posError >= 0) {
                    // The server connection is closed again afterwards, so the user is asked to
                    // connect again rather than the code reconnecting here.
                    setDatabaseMysql();
                }
            } catch (Exception ex1) {
            }
            // false is returned even after the database was created, so the user reconnects by
            // hand.
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public void setDatabaseMysql() {
        //--------------------------------------------------------------------------------------------
        try {
            // No database appears in the path, so the connection reaches the server itself, where
            // the database can be created; no timeouts are set.
            String cs = "jdbc:mysql://" + serverName + ":" + Integer.toString(portMain) + "?user=" + userName + "&password=" + password + "&useUnicode=true&characterEncoding=UTF-8";
            con = DriverManager.getConnection(cs);
            try {
                // No collation is given, so the server default applies. The prompt is shown only
                // if creation succeeded.
                if (execute(" create database " + databaseName)) {
                    ArbSQLGlobal.showMesC(activity, R.string.arb_please_connect_again);
                }
            } finally {
                // con is cleared before the close, so a failed close still leaves con null instead
                // of pointing at the server connection.
                Connection server = con;
                con = null;
                server.close();
            }
        } catch (Exception ex1) {
            addMessage(Error007 + ": " + ex1.getMessage());
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean close() {
        //--------------------------------------------------------------------------------------------
        try {
            // A null con counts as success. The field is not cleared, so isClosed later sees the
            // closed connection.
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
            // Restricted to the current schema through database(), so tables of other databases on
            // the same server are not matched.
            String cs = "SELECT table_name" +
                    " FROM information_schema.tables where table_schema=database() and (table_name=" + "'" + tableName + "'" + " or table_name=" + "'" + tableName1 + "')";
            // A null con or a failing query makes getValueSQL return "", which is reported as "Not
            // Found".
            String tableName2 = getValueSQL(cs, "table_name", "");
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
            // Logs only and still tries the query; the catch below turns the failure into the
            // default value.
            if (con.isClosed()) addMessage("getValueSQL: Closed");
            String value = defaultValue;
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                ps = con.prepareStatement(SQL);
                rs = ps.executeQuery();
                // When there is no row, defaultValue stays; an unknown column name throws and is
                // caught below.
                if (rs.next() == true) value = rs.getString(rs.findColumn(field));
                // A SQL NULL value is mapped to defaultValue.
                if (value == null) return defaultValue;
                return value;
            } finally {
                if (ps != null) ps.close();
                if (rs != null) rs.close();
            }
        } catch (Exception ex) {
            // The separator before the block groups the error lines in the log.
            addMessage("------------------------------");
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
        // Errors reach the caller, and a SQL NULL is returned as null, unlike in getValueSQL.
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
            // Exceptions reach the caller; the statement is still closed in the finally.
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
            // true only after the statement has run and closed without error; setDatabaseMysql
            // depends on this.
            return true;
        } catch (Exception ex) {
            // Logs the unmasked SQL that failed.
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
            // A null con throws here, is swallowed, and the check below then returns true.
            if (con.isClosed()) return true;
            ResultSet rs = null;
            PreparedStatement ps = null;
            try {
                // Probes the Options table using MySQL's LIMIT syntax. The result and any error
                // are discarded, so only the next isClosed call decides.
                ps = con.prepareStatement("select Name from Options LIMIT 1");
                rs = ps.executeQuery();
                if (rs.next()) rs.getString(rs.findColumn("Name"));
            } finally {
                if (ps != null) ps.close();
                if (rs != null) rs.close();
            }
        } catch (Exception ex) {
        }
        try {
            // Decides after the probe has run; an error while checking counts as closed.
            if (con.isClosed() == true) return true;
        } catch (Exception ex) {
            addMessage("ArbMySQL003: " + ex.getMessage());
            return true;
        }
        return false;
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkConnect() {
        //--------------------------------------------------------------------------------------------
        try {
            // When closed, the user is notified and the outcome of reconnect is returned; an open
            // connection returns true without any query.
            if (isClosed()) {
                ArbSQLGlobal.showMesC(activity, R.string.arb_connect_again);
                addMessage("Connect again Mysql");
                return  reconnect();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
}
