// Stands in for the web service behind the Web back end (com.dalvevex.arbsqlserver.ArbSQLUrl): the
// server-side script that runs the SQL an app posts to it on a MySQL database. That service is not
// in this tree and cannot be had; this one listens on 127.0.0.1 only and runs the SQL, through the
// MySQL driver (com.mysql.jdbc.Driver), on the MySQL/MariaDB server it is given (127.0.0.1:3306 by
// default), in the database and with the user and password that each request names.
// Protocol: see ArbSQLUrl and ArbSQLServer. Operations it does not know (images, upload) answer an error.
// Run: java -cp <classes>:<mysql-connector-java.jar> com.dalvevex.standin.WebSQLService [port] [mysqlHost:port]
package com.dalvevex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class WebSQLService {
    private final HttpServer server;
    private final String mysqlHost;
    // open transactions by id, each on its own connection
    private final Map<String, Connection> transactions = new ConcurrentHashMap<>();

    public WebSQLService(int port, String mysqlHost) throws Exception {
        Class.forName("com.mysql.jdbc.Driver");
        this.mysqlHost = mysqlHost;
        // answers go out at once, not after the client's delayed ACK (about 40 ms a request)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        WebSQLService service = new WebSQLService(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "127.0.0.1:3306");
        service.start();
        System.out.println("WebSQLService on 127.0.0.1:" + service.getPort());
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String answer;
        try {
            String[] request = decodeRow(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            answer = "ok" + run(request, exchange.getRemoteAddress().getAddress().getHostAddress());
        } catch (Exception ex) {
            answer = "err\t" + escape(String.valueOf(ex.getMessage()));
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    // request: op, transaction id, database, user, password, arguments...; returns the result rows, each after '\n'
    private String run(String[] request, String remoteIP) throws Exception {
        String op = request[0];
        String tx = request[1];
        if (op.equals("version")) return "\n0";
        if (op.equals("ip")) return "\n" + remoteIP;
        if (op.equals("datetime")) return "\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (op.equals("commit") || op.equals("rollback")) {
            Connection con = transactions.remove(tx);
            if (con == null) throw new Exception("unknown transaction");
            try {
                if (op.equals("commit")) con.commit();
                else con.rollback();
            } finally {
                con.close();
            }
            return "";
        }
        Connection con = tx.equals("") ? DriverManager.getConnection("jdbc:mysql://" + mysqlHost + "/" + request[2]
                + "?useUnicode=true&characterEncoding=UTF-8&allowMultiQueries=true&useSSL=false", request[3], request[4])
                : transactions.get(tx);
        if (con == null) throw new Exception("unknown transaction");
        boolean isKeep = !tx.equals("");
        try {
            if (op.equals("ping")) return "";
            if (op.equals("begin")) {
                con.setAutoCommit(false);
                String id = UUID.randomUUID().toString();
                transactions.put(id, con);
                isKeep = true;
                return "\n" + id;
            }
            if (op.equals("exec") || op.equals("batch")) {
                Statement st = con.createStatement();
                try {
                    st.execute(request[5]);
                } finally {
                    st.close();
                }
                return "";
            }
            if (op.equals("query")) return query(con, request);
            if (op.equals("stmt")) return statement(con, request);
            throw new Exception("unknown operation " + op);
        } finally {
            if (!isKeep) con.close();
        }
    }

    private String query(Connection con, String[] request) throws Exception {
        PreparedStatement st = con.prepareStatement(request[5]);
        try {
            for (int i = 6; i < request.length; i++) st.setObject(i - 5, decodeValue(request[i]));
            ResultSet rs = st.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            StringBuilder text = new StringBuilder("\n");
            for (int i = 1; i <= meta.getColumnCount(); i++)
                text.append(i > 1 ? "\t" : "").append(escape(meta.getColumnLabel(i)));
            while (rs.next()) {
                text.append('\n');
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    int type = meta.getColumnType(i);
                    String value;
                    if (type == Types.BIT || type == Types.BOOLEAN) {
                        boolean bit = rs.getBoolean(i);
                        value = rs.wasNull() ? null : (bit ? "1" : "0");
                    } else if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB) {
                        byte[] data = rs.getBytes(i);
                        value = data == null ? null : Base64.getEncoder().encodeToString(data);
                    } else {
                        value = rs.getString(i);
                        // DATETIME text without fractions of a second
                        if (value != null && type == Types.TIMESTAMP && value.length() > 19) value = value.substring(0, 19);
                    }
                    text.append(i > 1 ? "\t" : "").append(value == null ? "\\N" : escape(value));
                }
            }
            rs.close();
            return text.toString();
        } finally {
            st.close();
        }
    }

    // request[5] sql, request[6] "1" for an insert, then the values; answers the new id or the count of changed rows
    private String statement(Connection con, String[] request) throws Exception {
        boolean isInsert = request[6].equals("1");
        PreparedStatement st = con.prepareStatement(request[5], Statement.RETURN_GENERATED_KEYS);
        try {
            for (int i = 7; i < request.length; i++) st.setObject(i - 6, decodeValue(request[i]));
            long count = st.executeUpdate();
            if (!isInsert) return "\n" + count;
            ResultSet keys = st.getGeneratedKeys();
            long id = keys.next() ? keys.getLong(1) : 0;
            keys.close();
            return "\n" + id;
        } finally {
            st.close();
        }
    }

    private static byte[] readAll(InputStream input) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) > 0) data.write(buffer, 0, count);
        input.close();
        return data.toByteArray();
    }

    private static String escape(String field) {
        return field.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String[] decodeRow(String line) {
        String[] fields = line.split("\t", -1);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals("\\N")) {
                fields[i] = null;
                continue;
            }
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < fields[i].length(); j++) {
                char c = fields[i].charAt(j);
                if (c == '\\' && j + 1 < fields[i].length()) {
                    char e = fields[i].charAt(++j);
                    text.append(e == 't' ? '\t' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
                } else text.append(c);
            }
            fields[i] = text.toString();
        }
        return fields;
    }

    // s text, l integer, d real, b boolean 1/0, x Base64 bytes; null is SQL NULL
    private static Object decodeValue(String text) {
        if (text == null) return null;
        String value = text.substring(1);
        switch (text.charAt(0)) {
            case 'l': return Long.parseLong(value);
            case 'd': return Double.parseDouble(value);
            case 'b': return value.equals("1");
            case 'x': return Base64.getDecoder().decode(value);
            default: return value;
        }
    }
}
