/*
 * Client for a web service that runs SQL on its MySQL database. Each public call becomes one
 * request: request builds a row of the operation, the transaction id, the database credentials and
 * the arguments, then posts it over a new HttpURLConnection. It checks the status row and returns
 * the remaining rows. Connection state lives only in this object: the credentials and timeout
 * fixed at construction, and a transaction id that beginTransaction sets and endTransaction
 * clears. Most public methods catch errors and return a default, false or "", and log through
 * addMessage or addError, while the E-suffixed and transaction methods throw.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Web back end: a web service runs the SQL on its MySQL database. Every call is one HTTP POST of
 * one request row (the wire format of ArbSQLServer) to http(s)://server; the row is the operation,
 * the transaction id ("" outside a transaction), database, user, password and the operation's
 * arguments, and the answer is the same as ArbSQLServer's.
 * Operations: ping; query sql value...; exec sql; stmt sql isInsert(1/0) value...; batch sql;
 * begin (answers the transaction id); commit; rollback; version; ip; datetime; images table
 * isChangeLastTime(1/0); upload name base64.
 */
public class ArbSQLUrl {
    /**
     * Set by open and cleared by close or a failed open. request itself never checks it.
     */
    public boolean isContact = false;
    /**
     * Gates only addError; addMessage logs whatever this flag is.
     */
    public boolean isMesError = true;
    private String serverName = "";
    private String databaseName = "";
    private String userName = "";
    private String password = "";
    private Context activity = null;
    private int portMain = 0;
    /**
     * Seconds, used for both the connect and the read timeout of every HTTP call.
     */
    public int timeout = 0;
    private boolean isStartSSL = false;
    /**
     * Sent as field 1 of every request, so the service can route the request to the open
     * transaction.
     */
    private String transactionID = "";
    /**
     * Set by setTransactionSuccessful and read and cleared by endTransaction.
     */
    private boolean isTransactionSuccessful = false;
    /**
     * Error codes that tag the log entries of the matching methods. Error008 is shared by both
     * upload paths.
     */
    private final String Error000 = "ArbSQLUrl000";
    private final String Error001 = "ArbSQLUrl001";
    private final String Error002 = "ArbSQLUrl002";
    private final String Error003 = "ArbSQLUrl003";
    private final String Error004 = "ArbSQLUrl004";
    private final String Error005 = "ArbSQLUrl005";
    private final String Error006 = "ArbSQLUrl006";
    private final String Error007 = "ArbSQLUrl007";
    private final String Error008 = "ArbSQLUrl008";

    //------------------------------------------------------------------------------------------------
    public ArbSQLUrl(Context activity, String _serverName, String _databaseName, String _userName, String _password, int _port, int _timeout, boolean _isStartSSL) {
        //--------------------------------------------------------------------------------------------
        this.activity = activity;
        this.serverName = _serverName;
        this.databaseName = _databaseName;
        this.userName = _userName;
        this.password = _password;
        this.isStartSSL = _isStartSSL;
        this.timeout = _timeout;
        // A port of 0 keeps the port written in the server address, or the default of http/https.
        this.portMain = _port;
        // Example: -1 gives 300, while 0 or -5 gives 30 through the next line, and 10 stays 10.
        if (_timeout == -1) this.timeout = 300;
        if (timeout <= 0) this.timeout = 30;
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
    /**
     * The address of the service: the server text may carry a path ("host/activates") and a port.
     */
    private String getUrl() {
        //--------------------------------------------------------------------------------------------
        String host = serverName;
        String path = "";
        // The text is split at the first '/'. The path keeps its leading slash, and the port goes
        // between the host and the path.
        int pos = host.indexOf('/');
        if (pos >= 0) {
            path = host.substring(pos);
            host = host.substring(0, pos);
        }
        if (portMain != 0) host = host + ":" + Integer.toString(portMain);
        return (isStartSSL ? "https://" : "http://") + host + path;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Posts one request and returns the rows of the answer; an error answered by the service is
     * thrown as an Exception with its text.
     */
    private String[][] request(String op, String... args) throws Exception {
        //--------------------------------------------------------------------------------------------
        String[] fields = new String[args.length + 5];
        fields[0] = op;
        fields[1] = transactionID;
        fields[2] = databaseName;
        fields[3] = userName;
        fields[4] = password;
        System.arraycopy(args, 0, fields, 5, args.length);
        // The whole request is one encoded row, so tabs or newlines in the SQL are escaped and
        // cannot break it apart.
        byte[] body = ArbSQLServer.encodeRow(fields).getBytes(StandardCharsets.UTF_8);

        // A new connection is made for each request. Between calls, only transactionID ties
        // requests together.
        HttpURLConnection http = (HttpURLConnection) new URL(getUrl()).openConnection();
        try {
            // Seconds are converted to milliseconds; a timeout of 30 gives 30000.
            http.setConnectTimeout(timeout * 1000);
            http.setReadTimeout(timeout * 1000);
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // The body length is known, so it is sent with a fixed Content-Length instead of
            // chunked streaming.
            http.setFixedLengthStreamingMode(body.length);
            OutputStream out = http.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200 becomes an exception such as "HTTP 500", before the body
            // is read.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + Integer.toString(http.getResponseCode()));
            String[][] answer = ArbSQLServer.decodeTable(new String(readAll(http.getInputStream()), StandardCharsets.UTF_8));
            // A status row other than "ok" throws its second field. If that field is missing, it
            // throws "Web error".
            if (!answer[0][0].equals("ok")) throw new Exception(answer[0].length > 1 ? answer[0][1] : "Web error");
            // The status row is dropped, so index 0 is the first result row. For example, "ok\n7"
            // gives [["7"]], and a bare "ok" gives an empty array.
            String[][] rows = new String[answer.length - 1][];
            System.arraycopy(answer, 1, rows, 0, rows.length);
            return rows;
        } finally {
            // The connection is disconnected in finally on both success and failure.
            http.disconnect();
        }
    }
    //------------------------------------------------------------------------------------------------
    private static byte[] readAll(InputStream input) throws Exception {
        //--------------------------------------------------------------------------------------------
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) > 0) data.write(buffer, 0, count);
            return data.toByteArray();
        } finally {
            // The stream is closed even when a read fails.
            input.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    private String[][] query(String sql, Object... values) throws Exception {
        //--------------------------------------------------------------------------------------------
        String[] args = new String[values.length + 1];
        // The SQL comes first and each value is encoded with its type letter. checkTableExists
        // uses this path to fill its two '?' parameters.
        args[0] = sql;
        for (int i = 0; i < values.length; i++) args[i + 1] = ArbSQLServer.encodeValue(values[i]);
        return request("query", args);
    }
    //------------------------------------------------------------------------------------------------
    public String[][] getTable(String sql) throws Exception {
        //--------------------------------------------------------------------------------------------
        return query(sql);
    }
    //------------------------------------------------------------------------------------------------
    public long execStatement(String sql, Object[] values, boolean isInsert) throws Exception {
        //--------------------------------------------------------------------------------------------
        String[] args = new String[values.length + 2];
        // Arguments are the SQL, the insert flag and the typed values, laid out as
        // ArbSQLServer.statement expects.
        args[0] = sql;
        args[1] = isInsert ? "1" : "0";
        for (int i = 0; i < values.length; i++) args[i + 2] = ArbSQLServer.encodeValue(values[i]);
        // The answer is one value: the new row id for an insert, or the number of rows changed for
        // an update.
        return Long.parseLong(request("stmt", args)[0][0]);
    }
    //------------------------------------------------------------------------------------------------
    public boolean open() {
        //--------------------------------------------------------------------------------------------
        try {
            // The service answers only when it reaches the database with these credentials.
            request("ping");
            // Contact is recorded only after a ping succeeds.
            isContact = true;
            return true;
        } catch (Exception ex) {
            // Failures go to the message log whatever isMesError is, followed by the address and
            // database tried.
            addMessage(Error000 + ": " + ex.getMessage());
            addMessage(getUrl() + " / " + databaseName);
            isContact = false;
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public void close() {
        //--------------------------------------------------------------------------------------------
        isContact = false;
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkConnect() {
        //--------------------------------------------------------------------------------------------
        try {
            // A successful ping leaves isContact as it was.
            request("ping");
            return true;
        } catch (Exception ex) {
            // The toast is posted to the main thread. Then open retries the ping, and its result
            // becomes the answer and sets isContact.
            ArbSQLGlobal.showMesC(activity, R.string.arb_connect_again);
            addMessage("Connect again Web");
            return open();
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkTableExists(String tableName, String tableName1) {
        //--------------------------------------------------------------------------------------------
        try {
            // The two names are passed as '?' parameters, so quotes in them need no escaping.
            String sql = "SELECT table_name FROM information_schema.tables" +
                    " where table_schema = database() and (table_name = ? or table_name = ?)";
            // The first row is the column names, so more than one row means at least one table
            // matched.
            boolean isFound = query(sql, tableName, tableName1).length > 1;
            addMessage(tableName + ":" + (isFound ? "Found" : "Not Found"));
            return isFound;
        } catch (Exception ex) {
            // An error reads as "not found", and it is logged only when isMesError is set.
            addError(Error001, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public String getValueSQL(String SQL, String field, String defaultValue) {
        //--------------------------------------------------------------------------------------------
        try {
            // Any failure, including a missing column, gives defaultValue. The SQL and the field
            // name go to the message log.
            return getValueSqlE(SQL, field, defaultValue);
        } catch (Exception ex) {
            addMessage("------------------------------");
            addMessage(Error002 + ": " + ex.getMessage());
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
        // Row 0 holds the column names, so fewer than 2 rows means no record. Only the first
        // record is ever read.
        if (table.length < 2) return defaultValue;
        // The column is found by name ignoring case, and a missing column throws.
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
            // execute turns execSQL's exception into false and logs the SQL.
            execSQL(SQL);
            return true;
        } catch (Exception ex) {
            addMessage(Error003 + ": " + ex.getMessage());
            addMessage("---");
            addMessage(SQL);
            addMessage("------------------------------");
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Runs the ';'-separated statements of ArbDbSQL.addHistorySql in one request.
     */
    public boolean executeHistorySql(String SQL) throws Exception {
        //--------------------------------------------------------------------------------------------
        request("batch", SQL);
        // Always true when it returns, because a failure of the batch is thrown instead.
        return true;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The service keeps one database connection open for the transaction; its id goes with every
     * request until endTransaction.
     */
    public void beginTransaction() throws Exception {
        //--------------------------------------------------------------------------------------------
        isTransactionSuccessful = false;
        // The flag is reset before asking for the id. The new id is the answer's first value and
        // goes with every later request.
        transactionID = request("begin")[0][0];
    }
    //------------------------------------------------------------------------------------------------
    public void setTransactionSuccessful() {
        //--------------------------------------------------------------------------------------------
        isTransactionSuccessful = true;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Commits when setTransactionSuccessful was called since beginTransaction, and rolls back
     * otherwise.
     */
    public void endTransaction() throws Exception {
        //--------------------------------------------------------------------------------------------
        boolean isCommit = isTransactionSuccessful;
        // The flag is cleared before the request, so even a failed commit leaves the next
        // transaction starting unflagged.
        isTransactionSuccessful = false;
        try {
            request(isCommit ? "commit" : "rollback");
        } finally {
            // The id is cleared in finally, so later requests run outside the transaction even
            // when commit or rollback failed.
            transactionID = "";
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Version of the service, 0 when it does not answer.
     */
    public int getVersion() {
        //--------------------------------------------------------------------------------------------
        try {
            // A non-numeric answer fails parseInt and gives 0, like no answer at all.
            return Integer.parseInt(request("version")[0][0]);
        } catch (Exception ex) {
            addError(Error004, ex);
            return 0;
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * This device's address as the service sees it, "" when it does not answer.
     */
    public String getIP() {
        //--------------------------------------------------------------------------------------------
        try {
            // The first value of the first result row is returned as the address.
            return request("ip")[0][0];
        } catch (Exception ex) {
            addError(Error005, ex);
            return "";
        }
    }
    //------------------------------------------------------------------------------------------------
    /**
     * The service's date and time, "yyyy-MM-dd HH:mm:ss", "" when it does not answer.
     */
    public String getDateTime() {
        //--------------------------------------------------------------------------------------------
        try {
            // The text is returned as the service sends it, without parsing.
            return request("datetime")[0][0];
        } catch (Exception ex) {
            addError(Error006, ex);
            return "";
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean updateImages(String tableName, boolean isChangeLastTime) {
        //--------------------------------------------------------------------------------------------
        try {
            // The service answers no rows here; success only means the request was not refused.
            request("images", tableName, isChangeLastTime ? "1" : "0");
            return true;
        } catch (Exception ex) {
            addError(Error007, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean uploadBmp(Bitmap srcImage, String name) {
        //--------------------------------------------------------------------------------------------
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is re-encoded as JPEG at quality 100 before upload.
            srcImage.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return upload(name, stream.toByteArray());
        } catch (Exception ex) {
            addError(Error008, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean uploadFile(String linkFile) {
        //--------------------------------------------------------------------------------------------
        try {
            // Only the file's own name is sent, not its directory.
            File file = new File(linkFile);
            // The whole file is read into memory before it is encoded.
            return upload(file.getName(), Files.readAllBytes(file.toPath()));
        } catch (Exception ex) {
            addError(Error008, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    private boolean upload(String name, byte[] data) throws Exception {
        //--------------------------------------------------------------------------------------------
        request("upload", name, java.util.Base64.getEncoder().encodeToString(data));
        return true;
    }
    //------------------------------------------------------------------------------------------------
    /**
     * Downloads an image (a full address, or a path on the service) and saves it to savePath when
     * one is given. isDeleteHash drops a "#..." part of the address before it is fetched.
     */
    public Bitmap downloadImage(String imageLink, String savePath, boolean isDeleteHash) throws Exception {
        //--------------------------------------------------------------------------------------------
        String link = imageLink;
        // Example: "img/a.jpg#2" becomes "img/a.jpg". Without isDeleteHash the '#' part is kept in
        // the address.
        if (isDeleteHash && link.indexOf('#') >= 0) link = link.substring(0, link.indexOf('#'));
        if (!link.startsWith("http://") && !link.startsWith("https://")) link = getUrl() + "/" + link;
        // No request method is set, so HttpURLConnection uses its default GET. No body or
        // credentials are sent.
        HttpURLConnection http = (HttpURLConnection) new URL(link).openConnection();
        byte[] data;
        try {
            http.setConnectTimeout(timeout * 1000);
            http.setReadTimeout(timeout * 1000);
            // An HTTP error status makes getInputStream throw, so that error reaches the caller.
            data = readAll(http.getInputStream());
        } finally {
            http.disconnect();
        }
        // The raw bytes are saved as downloaded, before decoding, and only when a non-empty path
        // is given.
        if (savePath != null && !savePath.equals("")) {
            FileOutputStream file = new FileOutputStream(savePath);
            try {
                file.write(data);
            } finally {
                file.close();
            }
        }
        // BitmapFactory gives null when the bytes are not an image it can decode, even though the
        // file may already be saved.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    //------------------------------------------------------------------------------------------------
}
