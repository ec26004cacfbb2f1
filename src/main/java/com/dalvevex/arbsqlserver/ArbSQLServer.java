/*
 * Accepts TCP connections on one port and serves each client on its own daemon thread with its own
 * database connection. open starts an accept loop that passes every socket to startClient.
 * startClient opens an ArbDbSQL, registers the client in the client array and starts runClient.
 * runClient reads one frame at a time, decodes it into a request row, dispatches it through
 * execute and writes back a header row followed by the result rows. This continues until a read
 * fails, after which the client is unregistered and its resources are released. The static encode,
 * decode and frame helpers are package-visible and do not touch instance state.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * LAN SQL server of a device: other devices (ArbSQLClient) run SQL on this device's database.
 * Every accepted client gets its own ArbDbSQL on the same database and its own thread.
 *
 * Wire format. A frame is a 4-byte big-endian length and that many bytes of UTF-8 text. The text
 * is rows separated by '\n'; a row is fields separated by '\t'; in a field '\\', '\t', '\n' and
 * '\r' are written as "\\\\", "\\t", "\\n", "\\r", and a null field as "\\N". A request is one row:
 * the operation and its arguments. An answer's first row is "ok" or "err" and the error text; the
 * rows after it carry the result (a query: column names, then one row per record; other
 * operations: one row with one value).
 * Operations: ping; query sql; exec sql; stmt sql isInsert(1/0) value...; tables name1 name2;
 * begin; commit; rollback; image name; operation code parameter.
 * A statement value is typed by its first letter: s text, l integer, d real, b boolean (1/0),
 * x Base64 bytes; a null field is SQL NULL.
 */
public class ArbSQLServer {
    /**
     * Never changed in place: addClient and removeClient, both synchronized, replace it with a new
     * array. A reader that copies the reference, as close does, therefore iterates a snapshot that
     * cannot change under it.
     */
    public ArbSQLClass.ClientSQL[] client = new ArbSQLClass.ClientSQL[0];
    private ServerSocket serverSocket = null;
    private Context activity = null;
    private ArbSQLClass.TConnection connection = null;
    private int port = 0;
    /**
     * Both handlers are volatile so that a handler set from another thread is seen by the client
     * threads. execute copies each one into a local before the null check, so a handler cleared
     * between the check and the call cannot cause a call on null.
     */
    private volatile OnGetImage mOnGetImage;
    private volatile OnGetOperation mOnGetOperation;
    /**
     * These codes are passed to ArbSQLGlobal.addError or used as the prefix of an error text sent
     * to the client.
     */
    private final String Error000 = "ArbSQLServer000";
    private final String Error001 = "ArbSQLServer001";
    private final String Error002 = "ArbSQLServer002";
    private final String Error003 = "ArbSQLServer003";

    /**
     * Called for an "image" request with its first argument; the returned string becomes the
     * single result field.
     */
    public interface OnGetImage {
        String onGetImage(String GUID);
    }

    /**
     * Called for an "operation" request with the client record, the code and the parameter; the
     * returned string becomes the single result field.
     */
    public interface OnGetOperation {
        String onGetOperation(ArbSQLClass.ClientSQL sql, String codeOper, String addition);
    }

    //------------------------------------------------------------------------------------------------
    public ArbSQLServer(Context activity, ArbSQLClass.TConnection connection, int port) {
        //--------------------------------------------------------------------------------------------
        this.activity = activity;
        this.connection = connection;
        this.port = port;
    }
    //------------------------------------------------------------------------------------------------
    public void setOnGetImage(OnGetImage event) {
        //--------------------------------------------------------------------------------------------
        mOnGetImage = event;
    }
    //------------------------------------------------------------------------------------------------
    public void setOnGetOperation(OnGetOperation event) {
        //--------------------------------------------------------------------------------------------
        mOnGetOperation = event;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Listens on the port on every interface of the device, so that devices of the LAN reach it.
     */
    public void open() throws Exception {
        //--------------------------------------------------------------------------------------------
        serverSocket = new ServerSocket();
        // Address reuse must be set before bind to take effect. It lets a restarted server bind
        // the port again while old connections on it are still closing.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        ArbSQLGlobal.addMes("ArbSQLServer: open " + Integer.toString(port));
        // The loop watches this local socket rather than the field, so a later open that replaces
        // serverSocket does not change which socket this thread checks.
        final ServerSocket listen = serverSocket;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (!listen.isClosed()) {
                    try {
                        // accept blocks until a client connects. A failure in startClient, such as
                        // the database failing to open, is caught here and the loop goes on
                        // accepting.
                        startClient(listen.accept());
                    } catch (Exception ex) {
                        // close() makes the blocked accept throw. The isClosed check keeps that
                        // expected exception out of the error log and ends the loop.
                        if (!listen.isClosed()) ArbSQLGlobal.addError(Error000, ex);
                    }
                }
            }
        });
        // As a daemon, this thread does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }
    //------------------------------------------------------------------------------------------------
    public void close() throws Exception {
        //--------------------------------------------------------------------------------------------
        if (serverSocket != null) serverSocket.close();
        ArbSQLClass.ClientSQL[] clients = client;
        // Closing each socket makes that client's blocked read throw an IOException. Its runClient
        // then removes it and closes its connection in the finally block.
        for (ArbSQLClass.ClientSQL item : clients) item.socket.close();
    }
    //------------------------------------------------------------------------------------------------
    private void startClient(Socket socket) throws Exception {
        //--------------------------------------------------------------------------------------------
        final ArbSQLClass.ClientSQL item = new ArbSQLClass.ClientSQL(socket, socket.getInetAddress().getHostAddress());
        item.port = socket.getPort();
        // begin, commit and rollback act on item.con, so each client's transaction state is tied
        // to its own connection.
        item.con = new ArbDbSQL(activity, connection, false);
        item.con.open();
        // The client is registered only after its database has opened; if open throws, it never
        // enters the array.
        addClient(item);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                runClient(item);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
    //------------------------------------------------------------------------------------------------
    private synchronized void addClient(ArbSQLClass.ClientSQL item) {
        //--------------------------------------------------------------------------------------------
        ArbSQLClass.ClientSQL[] list = new ArbSQLClass.ClientSQL[client.length + 1];
        System.arraycopy(client, 0, list, 0, client.length);
        list[client.length] = item;
        client = list;
    }
    //------------------------------------------------------------------------------------------------
    private synchronized void removeClient(ArbSQLClass.ClientSQL item) {
        //--------------------------------------------------------------------------------------------
        ArbSQLClass.ClientSQL[] list = new ArbSQLClass.ClientSQL[client.length - 1];
        int i = 0;
        for (ArbSQLClass.ClientSQL other : client) {
            if (other != item) list[i++] = other;
        }
        client = list;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Answers the requests of one client until it disconnects; an open transaction is rolled back.
     */
    private void runClient(ArbSQLClass.ClientSQL item) {
        //--------------------------------------------------------------------------------------------
        try {
            DataInputStream input = new DataInputStream(item.socket.getInputStream());
            DataOutputStream output = new DataOutputStream(item.socket.getOutputStream());
            while (true) {
                // Each frame holds exactly one request row.
                String[] request = decodeRow(readFrame(input));
                String answer;
                try {
                    // The header row "ok" is followed by execute's rows, each led by '\n'. For
                    // example, ping answers just "ok", and "tables" answers "ok\n1". A malformed
                    // request, such as one missing an argument, throws inside execute and is
                    // answered as an err row while the connection stays open.
                    answer = encodeRow(new String[]{"ok"}) + execute(item, request);
                } catch (Exception ex) {
                    // String.valueOf turns a missing message into the text "null", so the second
                    // field is never \N.
                    answer = encodeRow(new String[]{"err", String.valueOf(ex.getMessage())});
                }
                writeFrame(output, answer);
            }
        } catch (IOException ex) {
            // the client has closed the connection
        } catch (Exception ex) {
            // This catches failures outside a single request, such as a negative frame length
            // making readFrame's allocation throw.
            ArbSQLGlobal.addError(Error001, ex);
        } finally {
            // Cleanup happens in this order: unregister the client, roll back an unfinished
            // transaction, close the database and then close the socket.
            removeClient(item);
            // A client that sent begin and disconnected would otherwise leave its transaction open
            // on this connection.
            if (item.isTransaction) item.con.transactionRollback();
            item.con.close();
            try {
                // A failing socket close is logged on its own so the finally block still
                // completes.
                item.socket.close();
            } catch (Exception ex) {
                ArbSQLGlobal.addError(Error002, ex);
            }
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Runs one request on the client's connection and returns the result rows, each preceded by
     * '\n'.
     */
    private String execute(ArbSQLClass.ClientSQL item, String[] request) throws Exception {
        //--------------------------------------------------------------------------------------------
        String op = request[0];
        ArbDbSQL con = item.con;
        // ping returns no result rows, so the answer is just the "ok" header.
        if (op.equals("ping")) return "";
        if (op.equals("query")) return query(con, request[1]);
        if (op.equals("exec")) {
            con.execSQL(request[1]);
            return "";
        }
        if (op.equals("stmt")) return statement(con, request);
        // The answer is one row holding 1 if the check is true and 0 otherwise.
        if (op.equals("tables")) return con.checkTableExists(request[1], request[2]) ? "\n1" : "\n0";
        if (op.equals("begin")) {
            // item.isTransaction is the flag runClient's cleanup checks; both flags are set before
            // the transaction begins.
            item.isTransaction = true;
            con.IsTransaction = true;
            con.transactionBegin();
            return "";
        }
        if (op.equals("commit") || op.equals("rollback")) {
            // The flags are cleared only after the call returns. If commit or rollback throws,
            // they stay set and the disconnect cleanup still rolls back.
            if (op.equals("commit")) con.transactionSuccess();
            else con.transactionRollback();
            item.isTransaction = false;
            con.IsTransaction = false;
            return "";
        }
        if (op.equals("image")) {
            OnGetImage onGetImage = mOnGetImage;
            // Without a handler, a fixed text is sent as an ordinary result under an "ok" header,
            // not as an err answer.
            String image = onGetImage != null ? onGetImage.onGetImage(request[1]) : "err@r";
            return "\n" + encodeRow(new String[]{image});
        }
        if (op.equals("operation")) {
            OnGetOperation onGetOperation = mOnGetOperation;
            String result = onGetOperation != null ? onGetOperation.onGetOperation(item, request[1], request[2]) : "err@r";
            return "\n" + encodeRow(new String[]{result});
        }
        // An unknown operation becomes an err answer through runClient's catch.
        throw new Exception(Error003 + ": unknown operation " + op);
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Column names, then the records; a value is the text ArbDbCursor.getStr gives, null for NULL.
     */
    private String query(ArbDbSQL con, String sql) throws Exception {
        //--------------------------------------------------------------------------------------------
        ArbDbCursor cursor = con.rawQuery(sql);
        try {
            // One array is reused for the names and then for each record, which is safe because
            // encodeRow copies its contents into text at once.
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = cursor.getColumnName(i);
            StringBuilder result = new StringBuilder();
            // The names row is always sent, even when there are no records. A two-column empty
            // result, for example, yields "\nA\tB".
            result.append('\n').append(encodeRow(row));
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // NULL is tested first so that it travels as \N, distinct from an empty text.
                for (int i = 0; i < row.length; i++) row[i] = cursor.isNull(i) ? null : cursor.getStr(i);
                result.append('\n').append(encodeRow(row));
                cursor.moveToNext();
            }
            return result.toString();
        } finally {
            // The cursor is closed even when reading a value fails.
            cursor.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * request: stmt, sql, isInsert, values. Answers the new row id of an insert, or the number of
     * rows changed, both read from the client's own connection right after the statement.
     */
    private String statement(ArbDbSQL con, String[] request) throws Exception {
        //--------------------------------------------------------------------------------------------
        boolean isInsert = request[2].equals("1");
        ArbDbStatement st = con.compileStatement(request[1]);
        // Request fields from index 3 on are the parameters, so request[3] binds parameter 1 (i -
        // 2).
        for (int i = 3; i < request.length; i++) {
            // A \N field decodes to null and goes through bindStr, which binds SQL NULL.
            Object value = decodeValue(request[i]);
            // the values ArbDbStatement collects: text or null, long, double and boolean
            if (value == null || value instanceof String) st.bindStr(i - 2, (String) value);
            else if (value instanceof Long) st.bindInt(i - 2, (Long) value);
            else if (value instanceof Double) st.bindDouble(i - 2, (Double) value);
            else if (value instanceof Boolean) st.bindBool(i - 2, (Boolean) value);
            else throw new Exception(Error003 + ": binary value");
        }
        if (isInsert) {
            st.executeInsert();
            // The value is read with a separate query right after the insert, on the same
            // connection.
            return "\n" + con.getValueSqlE("select last_insert_rowid() as ID", "ID", "0");
        }
        st.executeUpdate();
        return "\n" + con.getValueSqlE("select changes() as Num", "Num", "0");
    }

    //================================================================================================
    //                                      wire format
    //================================================================================================

    //------------------------------------------------------------------------------------------------
    static void writeFrame(DataOutputStream output, String text) throws IOException {
        //--------------------------------------------------------------------------------------------
        // one write, so that the length and the text leave in the same packet
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not characters, and ByteBuffer writes it big-endian by
        // default. For example, the one-character text "é" is sent as the length 2 followed by 2
        // bytes.
        output.write(ByteBuffer.allocate(data.length + 4).putInt(data.length).put(data).array());
        output.flush();
    }
    //------------------------------------------------------------------------------------------------
    static String readFrame(DataInputStream input) throws IOException {
        //--------------------------------------------------------------------------------------------
        byte[] data = new byte[input.readInt()];
        // readFully waits until the whole body has arrived, even when it spans several packets.
        input.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
    //------------------------------------------------------------------------------------------------
    static String encodeRow(String[] fields) {
        //--------------------------------------------------------------------------------------------
        StringBuilder text = new StringBuilder();
        // Because tab, newline, carriage return and backslash are escaped, a raw tab or newline in
        // the output always separates fields or rows. For example, a field holding a tab becomes
        // backslash and t.
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) text.append('\t');
            if (fields[i] == null) {
                // A text that is literally backslash-N is encoded as three characters (two
                // backslashes and N). It therefore never equals the two-character null marker, and
                // it decodes back to backslash-N.
                text.append("\\N");
                continue;
            }
            String field = fields[i];
            for (int j = 0; j < field.length(); j++) {
                char c = field.charAt(j);
                if (c == '\\') text.append("\\\\");
                else if (c == '\t') text.append("\\t");
                else if (c == '\n') text.append("\\n");
                else if (c == '\r') text.append("\\r");
                else text.append(c);
            }
        }
        return text.toString();
    }
    //------------------------------------------------------------------------------------------------
    static String[] decodeRow(String line) {
        //--------------------------------------------------------------------------------------------
        String[] fields = line.split("\t", -1);
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            if (field.equals("\\N")) {
                fields[i] = null;
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < field.length(); j++) {
                char c = field.charAt(j);
                // After a backslash, t, n and r become control characters and any other character
                // stands for itself, so two backslashes give one. A lone backslash at the end of a
                // field is kept as it is.
                if (c == '\\' && j + 1 < field.length()) {
                    char e = field.charAt(++j);
                    text.append(e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
                } else text.append(c);
            }
            fields[i] = text.toString();
        }
        return fields;
    }
    //------------------------------------------------------------------------------------------------
    static String[][] decodeTable(String text) {
        //--------------------------------------------------------------------------------------------
        String[] lines = text.split("\n", -1);
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) rows[i] = decodeRow(lines[i]);
        return rows;
    }
    //------------------------------------------------------------------------------------------------
    static String encodeValue(Object value) {
        //--------------------------------------------------------------------------------------------
        if (value == null) return null;
        if (value instanceof String) return "s" + value;
        if (value instanceof Boolean) return ((Boolean) value) ? "b1" : "b0";
        // Double and Float must be tested before the general Number check because both are
        // Numbers. Remaining number types such as Integer or Long are tagged l.
        if (value instanceof Double || value instanceof Float) return "d" + value;
        if (value instanceof Number) return "l" + value;
        if (value instanceof byte[]) return "x" + Base64.getEncoder().encodeToString((byte[]) value);
        throw new IllegalArgumentException("ArbSQLServer: value of type " + value.getClass().getName());
    }
    //------------------------------------------------------------------------------------------------
    static Object decodeValue(String text) {
        //--------------------------------------------------------------------------------------------
        if (text == null) return null;
        // The first character is the type tag and the rest is the value. For example, "l42" gives
        // Long 42, "b1" gives true and "sHi" gives "Hi". The tag s, or any unrecognized tag,
        // yields the rest as text.
        char type = text.charAt(0);
        String value = text.substring(1);
        if (type == 'l') return Long.parseLong(value);
        if (type == 'd') return Double.parseDouble(value);
        // Any value other than "1" decodes to false.
        if (type == 'b') return value.equals("1");
        if (type == 'x') return Base64.getDecoder().decode(value);
        return value;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Index of a column by name, ignoring case as SQLite and MySQL cursors do; throws when absent.
     */
    static int findColumn(String[] names, String field) throws Exception {
        //--------------------------------------------------------------------------------------------
        for (int i = 0; i < names.length; i++) {
            // Null names are skipped, and when names repeat the first match wins.
            if (names[i] != null && names[i].equalsIgnoreCase(field)) return i;
        }
        throw new Exception("Column not found: " + field);
    }
    //------------------------------------------------------------------------------------------------
}
