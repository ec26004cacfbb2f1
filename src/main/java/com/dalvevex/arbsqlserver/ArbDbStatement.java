/*
 * Collects positional parameter values for one SQL text and, on each execute, runs that text on
 * one of five connections chosen by typeSQL. The bind methods only grow and fill the values list,
 * and nothing touches a connection until execute. SQLite compiles and binds through Android's
 * SQLiteStatement, MySQL and MSSQL go through a JDBC PreparedStatement, and the client and web
 * connections receive the SQL text with the values as an array. The list is not cleared after a
 * run, so a later execute reuses every value that was not rebound.
 */
package com.dalvevex.arbsqlserver;

import android.database.sqlite.SQLiteStatement;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbsqlserver.ArbSQLClass.TypeSQL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Statement with '?' parameters on any back end. The bind methods (1-based indexes) only collect the
 * values; each execute prepares the statement on the connection of typeSQL, binds them, runs it and
 * frees it, so the same object can be bound and run again. Values are kept as String (text, GUIDs
 * and dates), Long, Double or Boolean; null binds SQL NULL.
 */
public class ArbDbStatement {
    /**
     * Selects the back end; execute dereferences only the connection field that matches it, and
     * the other four are never read.
     */
    private TypeSQL typeSQL;
    private ArbSQLite conLite;
    private ArbMySQL conMy;
    private ArbMSSQL conSQL;
    private ArbSQLClient conClient;
    private ArbSQLUrl conWeb;
    private String sql;
    /**
     * Position i holds parameter i + 1. A gap left by binding a higher index first stays null and
     * is sent as SQL NULL.
     */
    private ArrayList<Object> values = new ArrayList<Object>();

    //------------------------------------------------------------------------------------------------
    public ArbDbStatement(TypeSQL typeSQL, ArbSQLite conLite, ArbMySQL conMy, ArbMSSQL conSQL, ArbSQLClient conClient, ArbSQLUrl conWeb, String sql) {
        //--------------------------------------------------------------------------------------------
        this.typeSQL = typeSQL;
        this.conLite = conLite;
        this.conMy = conMy;
        this.conSQL = conSQL;
        this.conClient = conClient;
        this.conWeb = conWeb;
        this.sql = sql;
    }
    //------------------------------------------------------------------------------------------------
    private void bind(int index, Object value) {
        //--------------------------------------------------------------------------------------------
        while (values.size() < index) values.add(null);
        // The padding keeps set in range. For example, binding index 3 on an empty list adds three
        // nulls and then sets position 2, which leaves parameters 1 and 2 as NULL. Rebinding an
        // index replaces its value, and an index of 0 or less makes set throw.
        values.set(index - 1, value);
    }
    //------------------------------------------------------------------------------------------------
    public void bindStr(int index, String value) {
        //--------------------------------------------------------------------------------------------
        bind(index, value);
    }
    //------------------------------------------------------------------------------------------------
    public void bindInt(int index, long value) {
        //--------------------------------------------------------------------------------------------
        bind(index, Long.valueOf(value));
    }
    //------------------------------------------------------------------------------------------------
    public void bindDouble(int index, double value) {
        //--------------------------------------------------------------------------------------------
        bind(index, Double.valueOf(value));
    }
    //------------------------------------------------------------------------------------------------
    public void bindBool(int index, boolean value) {
        //--------------------------------------------------------------------------------------------
        bind(index, Boolean.valueOf(value));
    }
    //------------------------------------------------------------------------------------------------
    public void bindGuid(int index, String value) {
        //--------------------------------------------------------------------------------------------
        bind(index, value);
    }
    //------------------------------------------------------------------------------------------------
    public void bindDate(int index, String value) {
        //--------------------------------------------------------------------------------------------
        bind(index, value);
    }
    //------------------------------------------------------------------------------------------------
    public void bindDateTime(int index, String value) {
        //--------------------------------------------------------------------------------------------
        bind(index, value);
    }
    //------------------------------------------------------------------------------------------------
    public void bindColor(int index, int value) {
        //--------------------------------------------------------------------------------------------
        // stored without its alpha byte, as ArbDbCursor.getColor reads it
        bind(index, Long.valueOf(ArbDbGlobal.getColorDB(value)));
    }
    //------------------------------------------------------------------------------------------------
    public void executeInsert() throws Exception {
        //--------------------------------------------------------------------------------------------
        execute(true);
    }
    //------------------------------------------------------------------------------------------------
    public void executeUpdate() throws Exception {
        //--------------------------------------------------------------------------------------------
        execute(false);
    }
    //------------------------------------------------------------------------------------------------
    private void execute(boolean isInsert) throws Exception {
        //--------------------------------------------------------------------------------------------
        if (typeSQL == TypeSQL.SQLite2) executeLite(isInsert);
        else if (typeSQL == TypeSQL.MySQL) executeJDBC(conMy.con);
        else if (typeSQL == TypeSQL.MSSQL) executeJDBC(conSQL.con);
        else if (typeSQL == TypeSQL.ClientSQL) conClient.execStatement(sql, values.toArray(), isInsert);
        else if (typeSQL == TypeSQL.Web) conWeb.execStatement(sql, values.toArray(), isInsert);
    }
    //------------------------------------------------------------------------------------------------
    private void executeLite(boolean isInsert) throws Exception {
        //--------------------------------------------------------------------------------------------
        SQLiteStatement st = conLite.con.compileStatement(sql);
        // The try/finally closes the compiled statement even when a bind or the run throws.
        try {
            // SQLite parameter numbers are 1-based, so list position i binds parameter i + 1.
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                // The public binders store only null, Long, Double, Boolean or String, so the
                // final String cast always holds. A Boolean becomes 1 or 0 because SQLite has no
                // boolean storage type.
                if (value == null) st.bindNull(i + 1);
                else if (value instanceof Long) st.bindLong(i + 1, (Long) value);
                else if (value instanceof Double) st.bindDouble(i + 1, (Double) value);
                else if (value instanceof Boolean) st.bindLong(i + 1, ((Boolean) value) ? 1 : 0);
                else st.bindString(i + 1, (String) value);
            }
            // The row id from executeInsert and the count from executeUpdateDelete are both
            // dropped. A caller that needs either one queries it afterwards on the same
            // connection, as ArbSQLServer.statement does.
            if (isInsert) st.executeInsert();
            else st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    private void executeJDBC(Connection con) throws Exception {
        //--------------------------------------------------------------------------------------------
        PreparedStatement ps = con.prepareStatement(sql);
        // The statement is prepared anew on each run and closed in the finally, even when a bind
        // or the run fails.
        try {
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                // A null carries no type of its own, so it is bound as a NULL of type VARCHAR.
                if (value == null) ps.setNull(i + 1, Types.VARCHAR);
                else if (value instanceof Long) ps.setLong(i + 1, (Long) value);
                else if (value instanceof Double) ps.setDouble(i + 1, (Double) value);
                else if (value instanceof Boolean) ps.setBoolean(i + 1, (Boolean) value);
                else ps.setString(i + 1, (String) value);
            }
            // JDBC runs inserts and updates alike through executeUpdate, and the affected-row
            // count it returns is not kept.
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
