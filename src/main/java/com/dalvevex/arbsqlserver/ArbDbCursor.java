/*
 * Runs one SQL query and hands back its rows through a single cursor API, whichever back end
 * served it. SQLite2 keeps a live android Cursor and defers every read to it; MySQL and MSSQL rows
 * are read through JDBC, and client and web rows arrive as a string table, all stored as Object[]
 * rows walked by position. Every typed getter goes through getValue or getStr, so the conversions
 * in valueJDBC decide what they see. Each cursor must be closed once to balance the shared
 * open-cursor counter, and nothing may be read after that.
 */
package com.dalvevex.arbsqlserver;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbsqlserver.ArbSQLClass.TypeSQL;
import com.dalvevex.arbstandard.ArbConvert;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Result of one query on any back end. The query runs in the constructor and the cursor is left on
 * the first row. SQLite2 reads through an android Cursor; the JDBC and remote back ends are read
 * into memory at once, each value as text (dates "yyyy-MM-dd HH:mm:ss", booleans "1"/"0") or as
 * byte[] for binary columns. NULL reads as "", 0, false or the zero GUID.
 */
public class ArbDbCursor {
    /**
     * Error key under which a failed close of the SQLite cursor is logged.
     */
    private final String Error000 = "ArbDbCursor000";
    /**
     * Returned by getGuid when the column is NULL or empty.
     */
    private final String nullGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Non-null only for SQLite2; every method branches on it, and the in-memory rows serve all
     * other back ends.
     */
    private Cursor cursorLite = null;
    private String[] columns;
    /**
     * Each row holds String, byte[] or null for the JDBC back ends and the table's strings for the
     * others; close sets it to null.
     */
    private ArrayList<Object[]> rows = null;
    /**
     * Index of the current row; rows.size() means after the last, and moveToNext never goes past
     * it.
     */
    private int position = 0;
    /**
     * Keeps a second close from lowering the open-cursor counter again.
     */
    private boolean isClosed = false;

    //------------------------------------------------------------------------------------------------
    public ArbDbCursor(TypeSQL typeSQL, ArbSQLite conLite, ArbMySQL conMy, ArbMSSQL conSQL, ArbSQLClient conClient, ArbSQLUrl conWeb, String sql) throws Exception {
        //--------------------------------------------------------------------------------------------
        if (typeSQL == TypeSQL.SQLite2) {
            // Here and in the branches below only the connection that matches typeSQL is touched,
            // so the others may be passed as null.
            cursorLite = conLite.con.rawQuery(sql, null);
            columns = cursorLite.getColumnNames();
        }
        else if (typeSQL == TypeSQL.MySQL) readResultSet(conMy.con, sql);
        else if (typeSQL == TypeSQL.MSSQL) readResultSet(conSQL.con, sql);
        else if (typeSQL == TypeSQL.ClientSQL) readTable(conClient.getTable(sql));
        else if (typeSQL == TypeSQL.Web) readTable(conWeb.getTable(sql));
        // Counted only after the query succeeded, since an exception above leaves the constructor
        // before this line; close takes the one count back.
        ArbSQLGlobal.indexOpenCloseCursor += 1;
        // The SQLite cursor starts before the first row, so this places it on the first; for the
        // in-memory rows it sets position 0.
        moveToFirst();
    }
    //------------------------------------------------------------------------------------------------
    private void readResultSet(Connection con, String sql) throws Exception {
        //--------------------------------------------------------------------------------------------
        Statement stmt = con.createStatement();
        // finally closes the statement even when the query or a read throws; closing a JDBC
        // statement also closes its result set.
        try {
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData meta = rs.getMetaData();
            columns = new String[meta.getColumnCount()];
            // JDBC columns count from 1; the label gives the AS alias when the query sets one.
            for (int i = 0; i < columns.length; i++) columns[i] = meta.getColumnLabel(i + 1);
            rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[columns.length];
                // Every value is converted while the result set is open, so the stored rows hold
                // only String, byte[] or null.
                for (int i = 0; i < columns.length; i++) row[i] = valueJDBC(rs.getObject(i + 1));
                rows.add(row);
            }
            rs.close();
        } finally {
            stmt.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    private Object valueJDBC(Object value) throws Exception {
        //--------------------------------------------------------------------------------------------
        if (value == null) return null;
        if (value instanceof byte[]) return value;
        // Blob and Clob positions start at 1; the whole content is copied out as an array or a
        // string.
        if (value instanceof Blob) return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        if (value instanceof Clob) return ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        // java.sql.Timestamp, Date and Time are subclasses of java.util.Date and are all formatted
        // here, in the device's default time zone.
        if (value instanceof Date) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format((Date) value);
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        // Going through toString keeps the shortest decimal, and toPlainString drops the exponent:
        // 1.0E7 becomes "10000000" and 0.1 stays "0.1".
        if (value instanceof Double || value instanceof Float) return new BigDecimal(value.toString()).toPlainString();
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        // Integers, strings and any other type fall back to toString.
        return value.toString();
    }
    //------------------------------------------------------------------------------------------------
    private void readTable(String[][] table) {
        //--------------------------------------------------------------------------------------------
        // Row 0 holds the column names, the other rows the values.
        columns = table[0];
        // Value rows are stored as they are, so every value from these back ends is a String or
        // null; a table with only the header row gives an empty result.
        rows = new ArrayList<Object[]>();
        for (int i = 1; i < table.length; i++) rows.add(table[i]);
    }
    //------------------------------------------------------------------------------------------------
    public void moveToFirst() {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) cursorLite.moveToFirst();
        else position = 0;
    }
    //------------------------------------------------------------------------------------------------
    public void moveToNext() {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) cursorLite.moveToNext();
        else if (position < rows.size()) position += 1;
    }
    //------------------------------------------------------------------------------------------------
    public boolean isAfterLast() {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) return cursorLite.isAfterLast();
        // An empty result is after last at once, so a read loop on isAfterLast runs zero times.
        return position >= rows.size();
    }
    //------------------------------------------------------------------------------------------------
    public int getCountRow() {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) return cursorLite.getCount();
        return rows.size();
    }
    //------------------------------------------------------------------------------------------------
    public void close() {
        //--------------------------------------------------------------------------------------------
        if (isClosed) return;
        // Set before anything else, so a repeated call returns at the top and the counter drops
        // only once.
        isClosed = true;
        ArbSQLGlobal.indexOpenCloseCursor -= 1;
        try {
            // A failing SQLite close is logged rather than thrown, so the counter and flag stay
            // updated.
            if (cursorLite != null) cursorLite.close();
        } catch (Exception ex) {
            ArbSQLGlobal.addError(Error000, ex);
        }
        // The in-memory rows are released, so no getter may be called after close.
        rows = null;
    }
    //------------------------------------------------------------------------------------------------
    public int getColumnCount() {
        //--------------------------------------------------------------------------------------------
        return columns.length;
    }
    //------------------------------------------------------------------------------------------------
    public String getColumnName(int index) {
        //--------------------------------------------------------------------------------------------
        return columns[index];
    }
    //------------------------------------------------------------------------------------------------
    public int getColumnIndex(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        // Case is ignored, as MySQL and MSSQL do, so the same code reads every back end.
        for (int i = 0; i < columns.length; i++)
            if (columns[i].equalsIgnoreCase(name)) return i;
        // The name-based getters pass this exception on to their callers.
        throw new Exception("Column not found: " + name);
    }
    //------------------------------------------------------------------------------------------------
    private Object getValue(int index) {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) {
            // SQLite typing is per cell; integers and reals are read through getString as their
            // text.
            int type = cursorLite.getType(index);
            if (type == Cursor.FIELD_TYPE_NULL) return null;
            if (type == Cursor.FIELD_TYPE_BLOB) return cursorLite.getBlob(index);
            return cursorLite.getString(index);
        }
        // The caller must check isAfterLast first, because past the last row get throws.
        return rows.get(position)[index];
    }
    //------------------------------------------------------------------------------------------------
    public boolean isNull(int index) {
        //--------------------------------------------------------------------------------------------
        return getValue(index) == null;
    }
    //------------------------------------------------------------------------------------------------
    public String getStr(int index) {
        //--------------------------------------------------------------------------------------------
        Object value = getValue(index);
        if (value == null) return "";
        // Binary values are decoded with the platform's default charset.
        if (value instanceof byte[]) return new String((byte[]) value);
        // Anything else in a row is a String, as readResultSet and readTable store no other type.
        return (String) value;
    }
    //------------------------------------------------------------------------------------------------
    public String getStr(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getStr(getColumnIndex(name));
    }
    //------------------------------------------------------------------------------------------------
    public double getDouble(int index) {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) return cursorLite.getDouble(index);
        // In-memory values are parsed from the text that getStr produces.
        return ArbConvert.StrToDouble(getStr(index));
    }
    //------------------------------------------------------------------------------------------------
    public double getDouble(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getDouble(getColumnIndex(name));
    }
    //------------------------------------------------------------------------------------------------
    public int getInt(int index) {
        //--------------------------------------------------------------------------------------------
        if (cursorLite != null) return cursorLite.getInt(index);
        // Spaces around the number would make parseInt fail, so they are trimmed first.
        String value = getStr(index).trim();
        try {
            // Whole numbers such as "42" parse directly; the cast below cuts toward zero, so
            // "-3.7" gives -3.
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            // a real value such as "3.0" is cut to its whole part, as SQLite does
            return (int) ArbConvert.StrToDouble(value);
        }
    }
    //------------------------------------------------------------------------------------------------
    public int getInt(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getInt(getColumnIndex(name));
    }
    //------------------------------------------------------------------------------------------------
    public boolean getBool(int index) {
        //--------------------------------------------------------------------------------------------
        if (getStr(index).trim().equalsIgnoreCase("true")) return true;
        // The word true is checked first because getInt could not read it; JDBC booleans arrive as
        // "1" or "0" and read through the number.
        return getInt(index) != 0;
    }
    //------------------------------------------------------------------------------------------------
    public boolean getBool(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getBool(getColumnIndex(name));
    }
    //------------------------------------------------------------------------------------------------
    public String getGuid(int index) {
        //--------------------------------------------------------------------------------------------
        String value = getStr(index);
        // NULL reads as "" through getStr, so it ends up here as the zero GUID too.
        if (value.equals("")) return nullGuid;
        return value;
    }
    //------------------------------------------------------------------------------------------------
    public String getGuid(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getGuid(getColumnIndex(name));
    }
    //------------------------------------------------------------------------------------------------
    public String getDateTime(int index) {
        //--------------------------------------------------------------------------------------------
        return getStr(index);
    }
    //------------------------------------------------------------------------------------------------
    public String getDateTime(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getDateTime(getColumnIndex(name));
    }
    //------------------------------------------------------------------------------------------------
    public String getDate(int index, boolean isTime) {
        //--------------------------------------------------------------------------------------------
        // The date keeps the stored "yyyy-MM-dd HH:mm:ss" layout with the time set to 00:00:00
        // (as ArbDbGlobal.getDateNow gives it), so it compares with the other stored dates;
        // isTime keeps the stored time.
        String value = getStr(index);
        // Values shorter than a date, including the "" of NULL, come back unchanged; a full
        // "yyyy-MM-dd HH:mm:ss" value keeps its first 10 characters.
        if (isTime || value.length() < 10) return value;
        return value.substring(0, 10) + " 00:00:00";
    }
    //------------------------------------------------------------------------------------------------
    public String getDate(int index) {
        //--------------------------------------------------------------------------------------------
        return getDate(index, false);
    }
    //------------------------------------------------------------------------------------------------
    public String getDate(String name, boolean isTime) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getDate(getColumnIndex(name), isTime);
    }
    //------------------------------------------------------------------------------------------------
    public String getDate(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        return getDate(getColumnIndex(name), false);
    }
    //------------------------------------------------------------------------------------------------
    public int getColor(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        // The column holds the colour without its alpha byte (ArbDbGlobal.getColorDB).
        return ArbDbGlobal.getColorHex(getInt(name));
    }
    //------------------------------------------------------------------------------------------------
    public Bitmap getBitmap(String name) throws Exception {
        //--------------------------------------------------------------------------------------------
        Object value = getValue(getColumnIndex(name));
        // NULL and text values give null; an SQLite BLOB or a JDBC binary column arrives as
        // byte[].
        if (!(value instanceof byte[])) return null;
        byte[] data = (byte[]) value;
        // decodeByteArray returns null when the bytes are not a known image format.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
