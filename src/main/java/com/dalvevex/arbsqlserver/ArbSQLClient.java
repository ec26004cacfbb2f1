/*
 * Keeps one socket to a remote SQL server and turns each call (query, statement, plain SQL,
 * transaction control, image or operation lookup) into a request of string fields. The request is
 * sent through ArbSQLServer's frame helpers, and the first row of the answer is then checked for
 * "ok". open and checkConnect both lead to reconnect, which replaces the socket and proves it with
 * a ping; request is synchronized, so concurrent callers never interleave frames on the shared
 * streams. A failed read or write drops the socket and fires OnClientClose, and after that every
 * request fails until reconnect succeeds. Transaction state is kept here as a flag that decides
 * between commit and rollback when endTransaction is called.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;

import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * ClientSQL back end: a TCP client of another device whose ArbSQLServer runs the SQL on that
 * device's database. Each request is one frame (see ArbSQLServer for the wire format) and gets one
 * answer frame back.
 */
public class ArbSQLClient {
    // A large sync (ArbDbSyncOffline) waits this many times longer for each answer.
    public static boolean isBigSync = false;
    /**
     * True only after a ping has been answered; closeSocket sets it back to false.
     */
    public boolean isContact = false;
    /**
     * Gates only addError, which checkTableExists uses; the other failures are always logged
     * through addMessage.
     */
    public boolean isMesError = true;
    // Table read by isClosed() to see whether the server still answers.
    public String tableCheck = "Users";
    /**
     * A null socket means not connected; request checks it before it touches input or output,
     * which are left as they are on close.
     */
    private Socket socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private String serverName = "";
    private String databaseName = "";
    private Context activity = null;
    // The default of Setting.portSQL, the port of MainServer's SQL server.
    private int portMain = 3309;
    /**
     * In seconds, used both as the connect timeout and as the per-request read timeout.
     */
    public int timeout = 0;
    /**
     * Set by setTransactionSuccessful and consumed and cleared by endTransaction.
     */
    private boolean isTransactionSuccessful = false;
    private OnGetOperation mOnGetOperation;
    private OnClientClose mOnClientClose;
    /**
     * Each code prefixes the log text of one method's failure, so a log line shows where it came
     * from.
     */
    private final String Error000 = "ArbSQLClient000";
    private final String Error001 = "ArbSQLClient001";
    private final String Error002 = "ArbSQLClient002";
    private final String Error003 = "ArbSQLClient003";
    private final String Error004 = "ArbSQLClient004";
    private final String Error005 = "ArbSQLClient005";
    private final String Error006 = "ArbSQLClient006";
    private final String Error007 = "ArbSQLClient007";

    public interface OnGetOperation {
        String onGetOperation(String op, String para);
    }

    /**
     * Fired from request, on the caller's thread, after a read or write failure has closed the
     * socket.
     */
    public interface OnClientClose {
        void onClientClose();
    }

    //------------------------------------------------------------------------------------------------
    public ArbSQLClient(Context activity, String _serverName, String _databaseName, String _userName, String _password, int _port, int _timeout) {
        //--------------------------------------------------------------------------------------------
        this.activity = activity;
        // The user name and password parameters are never stored.
        this.serverName = _serverName;
        // The server serves its own device's database and asks for no user or password.
        this.databaseName = _databaseName;
        this.timeout = _timeout;
        // A port of 0 keeps the default 3309; -1 selects the long timeout, any other value <= 0 gives 30 seconds.
        if (_port != 0) this.portMain = _port;
        // A value of -1 becomes 300 seconds, which then passes the next check unchanged; 0 or -5
        // become 30, and 15 stays 15.
        if (_timeout == -1) this.timeout = 300;
        if (timeout <= 0) this.timeout = 30;
    }
    //------------------------------------------------------------------------------------------------
    public void setOnGetOperation(OnGetOperation event) {
        //--------------------------------------------------------------------------------------------
        // Kept for requests sent by the server device; ArbSQLServer sends none of its own, so it is
        // not called.
        mOnGetOperation = event;
    }
    //------------------------------------------------------------------------------------------------
    public void setOnClientClose(OnClientClose event) {
        //--------------------------------------------------------------------------------------------
        mOnClientClose = event;
    }
    //------------------------------------------------------------------------------------------------
    private void addMessage(String text) {
        //--------------------------------------------------------------------------------------------
        ArbGlobal.addMes(text);
    }
    //------------------------------------------------------------------------------------------------
    private void addError(String text, Exception ex) {
        //--------------------------------------------------------------------------------------------
        if (isMesError) ArbSQLGlobal.addError(text, ex);
    }
    //------------------------------------------------------------------------------------------------
    public boolean open() {
        //--------------------------------------------------------------------------------------------
        try {
            // Returns reconnect's result, which is false if the connect or the ping fails.
            return reconnect();
        } catch (Exception ex) {
            addMessage(Error000 + ": " + ex.getMessage());
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean reconnect() {
        //--------------------------------------------------------------------------------------------
        addMessage("Reconnect ClientSQL");
        try {
            // Dropping any earlier socket first avoids leaving it open and clears isContact while
            // the new attempt runs.
            closeSocket();
            Socket newSocket = new Socket();
            // The connect timeout is in milliseconds, so the default 30 becomes 30000 ms.
            newSocket.connect(new InetSocketAddress(serverName, portMain), timeout * 1000);
            input = new DataInputStream(newSocket.getInputStream());
            output = new DataOutputStream(newSocket.getOutputStream());
            // socket must be set before the ping, because request refuses to run while socket is
            // null.
            socket = newSocket;
            // The server must answer in its own protocol before the connection counts.
            request("ping");
            isContact = true;
            return true;
        } catch (Exception ex) {
            addMessage(Error001 + ": " + ex.getMessage());
            addMessage(serverName + ":" + Integer.toString(portMain) + " / " + databaseName);
            // Clears socket again so a half-made connection never counts as open.
            closeSocket();
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    private void closeSocket() {
        //--------------------------------------------------------------------------------------------
        isContact = false;
        try {
            // Closing the socket also closes its input and output streams.
            if (socket != null) socket.close();
        } catch (Exception ex) {
            addMessage(Error002 + ": " + ex.getMessage());
        }
        // Set to null even when close threw, so the client always reports not connected
        // afterwards.
        socket = null;
    }
    //------------------------------------------------------------------------------------------------
    public void closeClient() {
        //--------------------------------------------------------------------------------------------
        closeSocket();
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Sends one request and returns the rows of the answer. An error answered by the server is
     * thrown as an Exception with its text; a broken connection closes the socket, tells the
     * OnClientClose listener and is thrown too.
     */
    private synchronized String[][] request(String... fields) throws Exception {
        //--------------------------------------------------------------------------------------------
        if (socket == null) throw new IOException("ClientSQL: not connected");
        // The read timeout is reapplied on every request because isBigSync is static and can
        // change between calls.
        String[][] answer;
        try {
            // With timeout 30 and isBigSync set, the wait is 300 seconds, that is 300000 ms.
            socket.setSoTimeout((isBigSync ? timeout * 10 : timeout) * 1000);
            // The request is one row of fields: the command name first, then its arguments.
            ArbSQLServer.writeFrame(output, ArbSQLServer.encodeRow(fields));
            answer = ArbSQLServer.decodeTable(ArbSQLServer.readFrame(input));
        } catch (IOException ex) {
            // Only transport failures drop the connection; an error answered by the server is
            // thrown below and keeps the socket open.
            closeSocket();
            if (mOnClientClose != null) mOnClientClose.onClientClose();
            throw ex;
        }
        // The first answer row is the status: "ok", or another word followed by the error text.
        if (!answer[0][0].equals("ok")) throw new Exception(answer[0].length > 1 ? answer[0][1] : "ClientSQL error");
        // Strips the status row: an answer of 3 rows gives the caller 2 rows, copied from
        // answer[1] and answer[2].
        String[][] rows = new String[answer.length - 1][];
        System.arraycopy(answer, 1, rows, 0, rows.length);
        return rows;
    }
    //------------------------------------------------------------------------------------------------
    public String[][] getTable(String sql) throws Exception {
        //--------------------------------------------------------------------------------------------
        return request("query", sql);
    }
    //------------------------------------------------------------------------------------------------
    public long execStatement(String sql, Object[] values, boolean isInsert) throws Exception {
        //--------------------------------------------------------------------------------------------
        String[] fields = new String[values.length + 3];
        // Layout for a statement with two values: "stmt", sql, "1" or "0", value 0, value 1, so
        // five fields in all.
        fields[0] = "stmt";
        fields[1] = sql;
        fields[2] = isInsert ? "1" : "0";
        // ArbSQLServer.encodeValue turns each bound value into the text that is sent.
        for (int i = 0; i < values.length; i++) fields[i + 3] = ArbSQLServer.encodeValue(values[i]);
        // The first field of the first answer row is parsed as a long; text that is not a number
        // throws NumberFormatException.
        return Long.parseLong(request(fields)[0][0]);
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkTableExists(String tableName, String tableName1) {
        //--------------------------------------------------------------------------------------------
        try {
            // The server device answers with its own ArbDbSQL.checkTableExists.
            boolean isFound = request("tables", tableName, tableName1)[0][0].equals("1");
            // The result is logged whether or not the table is found.
            addMessage(tableName + ":" + (isFound ? "Found" : "Not Found"));
            return isFound;
        } catch (Exception ex) {
            // Any failure, including a lost connection, is reported as the table being absent.
            addError(Error003, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public String getValueSQL(String SQL, String field, String defaultValue) {
        //--------------------------------------------------------------------------------------------
        try {
            // Every failure is logged with the field and the SQL, and the caller gets defaultValue
            // instead of an exception.
            return getValueSqlE(SQL, field, defaultValue);
        } catch (Exception ex) {
            addMessage("------------------------------");
            addMessage(Error004 + ": " + ex.getMessage());
            addMessage("field: " + field);
            addMessage("sql: ");
            addMessage(SQL);
            addMessage("------------------------------");
            return defaultValue;
        }
    }
    //------------------------------------------------------------------------------------------------
    public String getValueSqlE(String SQL, String field, String defaultValue) throws Exception {
        //--------------------------------------------------------------------------------------------
        // No row and a NULL value both give the default.
        String[][] table = getTable(SQL);
        // Row 0 holds the column names and data starts at row 1, so fewer than 2 rows means no
        // data; only the first data row is read.
        if (table.length < 2) return defaultValue;
        // With header ["Num"], first data row ["5"] and field "Num", findColumn picks the column
        // and "5" is returned.
        String value = table[1][ArbSQLServer.findColumn(table[0], field)];
        return value == null ? defaultValue : value;
    }
    //------------------------------------------------------------------------------------------------
    public void execSQL(String SQL) throws Exception {
        //--------------------------------------------------------------------------------------------
        request("exec", SQL);
    }
    //------------------------------------------------------------------------------------------------
    public boolean execute(String SQL) {
        //--------------------------------------------------------------------------------------------
        try {
            // Errors are logged with the SQL, and the caller gets false instead of an exception.
            execSQL(SQL);
            return true;
        } catch (Exception ex) {
            addMessage(Error005 + ": " + ex.getMessage());
            addMessage("---");
            addMessage(SQL);
            addMessage("------------------------------");
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public void beginTransaction() throws Exception {
        //--------------------------------------------------------------------------------------------
        isTransactionSuccessful = false;
        // The flag is reset before the request, so a begin that fails still leaves it false.
        request("begin");
    }
    //------------------------------------------------------------------------------------------------
    public void setTransactionSuccessful() {
        //--------------------------------------------------------------------------------------------
        isTransactionSuccessful = true;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Commits on the server when setTransactionSuccessful was called since beginTransaction, and
     * rolls back otherwise, as SQLiteDatabase.endTransaction does.
     */
    public void endTransaction() throws Exception {
        //--------------------------------------------------------------------------------------------
        boolean isCommit = isTransactionSuccessful;
        // Cleared before the request, so a failed commit or rollback cannot carry the flag into
        // the next transaction.
        isTransactionSuccessful = false;
        request(isCommit ? "commit" : "rollback");
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Base64 JPEG of the image the server device holds for fileName, or "err@r".
     */
    public String getImage(String fileName) throws Exception {
        //--------------------------------------------------------------------------------------------
        return request("image", fileName)[0][0];
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Asks the server device to run an operation (pos_number, pos_num_day, print_order, print_pos)
     * and returns its answer.
     */
    public String sendOperation(String op, String param) throws Exception {
        //--------------------------------------------------------------------------------------------
        return request("operation", op, param)[0][0];
    }
    //------------------------------------------------------------------------------------------------
    public boolean isClosed() {
        //--------------------------------------------------------------------------------------------
        if (socket == null) return true;
        try {
            // The probe's result is ignored; only whether request dropped the socket matters.
            getTable("select count(*) as Num from " + tableCheck);
        } catch (Exception ex) {
            // A SQL error answered by the server leaves the socket set, so isClosed still returns
            // false for it.
            addMessage(Error006 + ": " + ex.getMessage());
        }
        // A broken connection has closed the socket in request().
        return socket == null;
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkConnect() {
        //--------------------------------------------------------------------------------------------
        try {
            if (isClosed()) {
                // The user sees the reconnect notice before reconnect blocks for up to the connect
                // timeout.
                ArbSQLGlobal.showMesC(activity, R.string.arb_connect_again);
                addMessage("Connect again ClientSQL");
                return reconnect();
            }
            // Reached when the probe query did not drop the connection.
            return true;
        } catch (Exception ex) {
            // Any exception thrown while checking or reconnecting is logged here, and checkConnect
            // returns false.
            addMessage(Error007 + ": " + ex.getMessage());
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
}
