/*
 * Wraps five database backends (SQLite, a client link, a web service, MySQL and SQL Server) behind
 * one object whose every operation branches on typeSQL and forwards to the backend built at
 * construction. excute reads the TConnection, decrypts its password, builds the matching backend
 * and wires the client backend's callbacks back to this object's listeners. open() then resets the
 * usage counters and copies error and table-check settings into that backend before opening it.
 * Query methods count each call and can log its SQL; typed getters build simple selects and parse
 * the text result with fallbacks. Script runners split SQL Server scripts on GO lines, rewrite
 * dialect differences and execute each batch, and transactions map onto either a begin/end pair or
 * auto-commit switching, depending on the backend.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalvevex.arbsqlserver.ArbSQLClass.ConvertFile;
import com.dalvevex.arbsqlserver.ArbSQLClass.FieldTable;
import com.dalvevex.arbsqlserver.ArbSQLClass.TConnection;
import com.dalvevex.arbsqlserver.ArbSQLClass.TypeField;
import com.dalvevex.arbsqlserver.ArbSQLClass.TypeSQL;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDeveloper;
import com.dalvevex.arbstandard.ArbGlobal;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ArbDbSQL
{
    /**
     * Codes handed to addError to tag which method reported a failure; getFieldTable and
     * setGetOperation use Error007 and addInfoToMes uses Error008, while the other sites write
     * their code inline in the message text.
     */
    private final String Error000 = "ArbDbSQL000";
    private final String Error001 = "ArbDbSQL001";
    private final String Error002 = "ArbDbSQL002";
    private final String Error003 = "ArbDbSQL003";
    private final String Error004 = "ArbDbSQL004";
    private final String Error005 = "ArbDbSQL005";
    private final String Error006 = "ArbDbSQL006";
    private final String Error007 = "ArbDbSQL007";
    private final String Error008 = "ArbDbSQL008";
    private final String Error009 = "ArbDbSQL009";

    /**
     * Backend for SQLite; excute builds only the backend that matches connection.type, so the
     * other handles stay null and each forwarding method must check typeSQL before touching one.
     */
    private ArbSQLite conLite;
    private ArbSQLUrl conWeb;      // Connection to Web service
    private ArbMySQL conMy;        // Connection to Mysql
    private ArbMSSQL conSQL;       // Connection to MSSQL
    private ArbSQLClient conClient; // Connection to ClientSQL
    /**
     * Set from connection.type in excute; every forwarding method branches on it, and a value
     * matching none of the five branches makes them return their empty, false, zero or null
     * defaults.
     */
    public TypeSQL typeSQL;
    public TConnection connection;

    /**
     * Usage counters, all reset to zero by open(); each query-issuing method adds one to
     * indexProcessorTotal and one to its own kind, so getTotalProcessor and indexProcessorTotal
     * agree while only these methods change them.
     */
    public int indexProcessorTotal = 0;
    public int indexProcessorSelect = 0;
    public int indexProcessorExecute = 0;
    public int indexProcessorStatement = 0;
    public int indexProcessorQuery = 0;

    /**
     * Transaction counters raised by the three transaction methods before the backend call, so
     * they count attempts even when that call then fails; open() zeroes them too.
     */
    public int indexTransactionBegin = 0;
    public int indexTransactionRollback = 0;
    public int indexTransactionSuccessful = 0;

    /**
     * Gate for the three transaction methods; it starts false and excute sets it true only for
     * MySQL and SQL Server, so for other backends transactions are skipped unless a caller sets
     * this public field.
     */
    public boolean IsTransaction = false;

    /**
     * When true, addMesSQL sends SQL text to ArbSQLGlobal.addSQL; when false, it goes into the
     * local mesSQL buffer instead.
     */
    private boolean isMesGeneral = true;
    /**
     * Overwritten in excute from ArbDeveloper.isSql; when true, every counted call logs its
     * running number and SQL through addMesSQL.
     */
    public boolean isMesCPU = false;
    /**
     * Copied into the backend by open() and checked by addError; changing it after open() affects
     * only addError, not the backend already opened.
     */
    public boolean isMesError = true;

    /**
     * Table name passed only to the ClientSQL backend in open(); other backends never see it.
     */
    public String tableCheck = "Users";

    private Context activity;
    private String databaseName = "";
    /**
     * Local SQL log used only when isMesGeneral is false; addMesSQL empties it once it passes
     * 100000 characters.
     */
    public String mesSQL = "";
    /**
     * Batch built by addHistorySql, each statement followed by a semicolon, and sent in one call
     * by executeHistorySql.
     */
    private String historySQL = "";

//===============================================================
//                           public
//===============================================================

    public ArbDbSQL(Context activity, TConnection connection, boolean isMesGeneral)
    {
        // All setup is done by excute; this constructor adds nothing else.
        excute(activity, connection, isMesGeneral);
    }

    public ArbDbSQL(Context activity, String database, boolean isMesGeneral)
    {
        // Builds a minimal TConnection from a database name alone; the backend type is whatever
        // TConnection(0) sets, since only database and text are filled here.
        TConnection conn = new TConnection(0);
        conn.database = database;
        conn.text = database;
        // excute sets databaseName again from conn.database, which holds the same value.
        databaseName = database;
        excute(activity, conn, isMesGeneral);
    }

    public void addMessage(String content)
    {
        // Every status and error message in this class goes through here to the shared
        // ArbSQLGlobal log, regardless of isMesGeneral.
        ArbSQLGlobal.addMes(content);
    }

    public void addMesSQL(String sql)
    {
        if (isMesGeneral) ArbSQLGlobal.addSQL(sql);
        else
        {
            // The buffer is emptied before appending once it exceeds 100000 characters, so it
            // stays near that size; at 100001 characters the next call leaves only the new line.
            if (mesSQL.length() > 100000) mesSQL = "";
            mesSQL += sql + "\n";
        }
    }

    public int getTotalProcessor()
    {
        // Sums the four per-kind counters; since each counted call raises the total and exactly
        // one of these, the sum matches indexProcessorTotal.
        return indexProcessorSelect +
                indexProcessorExecute +
                indexProcessorStatement +
                indexProcessorQuery;
    }

    public void excute(Context activity, TConnection connection, boolean isMesGeneral)
    {
        this.addMessage("ArbDbSQL: Start");
        this.connection = connection;
        // isMesCPU is reset from the global developer flag on every excute call, overriding any
        // value a caller set earlier.
        isMesCPU = ArbDeveloper.isSql;
        databaseName = connection.database;
        this.isMesGeneral = isMesGeneral;
        this.activity = activity;
        typeSQL = connection.type;

        // One backend is created per call; a type matching no branch leaves the handles null, and
        // open() will then return false.
        if (typeSQL == TypeSQL.SQLite2)
        {
            this.addMessage("ArbDbSQL: SQLite");
            conLite = new ArbSQLite(activity, connection.database);
        }
        else if (typeSQL == TypeSQL.ClientSQL)
        {
            this.addMessage("ArbDbSQL: ClientSQL");
            // The stored password goes through ArbSQLGlobal.decrypt before reaching each network
            // backend, while SQLite needs only the database name.
            conClient = new ArbSQLClient(activity,
                    connection.server,
                    connection.database,
                    connection.username,
                    ArbSQLGlobal.decrypt(connection.password),
                    connection.port,
                    connection.timeout);
            // Operation requests from the client backend are answered by this object's own
            // listener via setGetOperation, which returns a fixed error string when none is set.
            conClient.setOnGetOperation(new ArbSQLClient.OnGetOperation()
            {
                @Override
                public String onGetOperation(String op, String para)
                {
                    return setGetOperation(op, para);
                }
            });
            // When the client backend closes, setClientClose passes the event on to this object's
            // OnClientClose listener, if any.
            conClient.setOnClientClose(new ArbSQLClient.OnClientClose()
            {
                @Override
                public void onClientClose()
                {
                    setClientClose();
                }
            });
        }
        else if (typeSQL == TypeSQL.Web)
        {
            this.addMessage("ArbDbSQL: WebSQL");
            // The web backend is the only one that also takes connection.isStartSSL.
            conWeb = new ArbSQLUrl(activity,
                    connection.server,
                    connection.database,
                    connection.username,
                    ArbSQLGlobal.decrypt(connection.password),
                    connection.port,
                    connection.timeout,
                    connection.isStartSSL);
        }
        else if (typeSQL == TypeSQL.MySQL)
        {
            this.addMessage("ArbDbSQL: Mysql");
            conMy = new ArbMySQL(activity,
                    connection.server,
                    connection.database,
                    connection.username,
                    ArbSQLGlobal.decrypt(connection.password),
                    connection.port,
                    connection.timeout);
            // Only the MySQL and SQL Server paths turn transactions on; the SQLite, client and web
            // paths leave IsTransaction as it was.
            IsTransaction = true;
        }
        else if (typeSQL == TypeSQL.MSSQL)
        {
            this.addMessage("ArbDbSQL: MSSQL");
            conSQL = new ArbMSSQL(activity,
                    connection.server,
                    connection.database,
                    connection.username,
                    ArbSQLGlobal.decrypt(connection.password),
                    connection.port,
                    connection.timeout);
            IsTransaction = true;
        }

    }

    public boolean open()
    {
        // Every open resets all eight counters, so figures reported later cover only the work
        // since the latest open.
        indexProcessorTotal = 0;
        indexProcessorSelect = 0;
        indexProcessorExecute = 0;
        indexProcessorStatement = 0;
        indexProcessorQuery = 0;
        indexTransactionBegin = 0;
        indexTransactionRollback = 0;
        indexTransactionSuccessful = 0;

        if (typeSQL == TypeSQL.SQLite2)
        {
            // Settings are copied into the backend just before its open, so they must be set on
            // this object before calling open() to take effect there.
            conLite.isMesError = isMesError;
            return conLite.open();
        }

        if (typeSQL == TypeSQL.ClientSQL)
        {
            // tableCheck is handed only to the client backend.
            conClient.tableCheck = tableCheck;
            conClient.isMesError = isMesError;
            return conClient.open();
        }

        if (typeSQL == TypeSQL.Web)
        {
            conWeb.isMesError = isMesError;
            return conWeb.open();
        }

        if (typeSQL == TypeSQL.MySQL)
        {
            conMy.isMesError = isMesError;
            return conMy.open();
        }

        if (typeSQL == TypeSQL.MSSQL)
        {
            conSQL.isMesError = isMesError;
            return conSQL.open();
        }

        // Reached only when typeSQL matches no backend.
        return false;
    }

    public boolean isContact()
    {
        // Reads the backend's own isContact field; no query is run.
        if (typeSQL == TypeSQL.SQLite2) return conLite.isContact;
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.isContact;
        else if (typeSQL == TypeSQL.Web) return conWeb.isContact;
        else if (typeSQL == TypeSQL.MySQL) return conMy.isContact;
        else if (typeSQL == TypeSQL.MSSQL) return conSQL.isContact;
        else return false;
    }

    public boolean checkOptionsExists()
    {
        // Checks for the Options table through the same per-backend routine as checkTableExists.
        return checkTableExists("Options", "options");
    }

    public boolean checkTableExists(String tableName, String tableCheck)
    {
        if (typeSQL == TypeSQL.SQLite2) return conLite.checkTableExists(tableName, tableCheck);
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.checkTableExists(tableName, tableCheck);
        else if (typeSQL == TypeSQL.Web) return conWeb.checkTableExists(tableName, tableCheck);
        else if (typeSQL == TypeSQL.MySQL) return conMy.checkTableExists(tableName, tableCheck);
        else if (typeSQL == TypeSQL.MSSQL) return conSQL.checkTableExists(tableName, tableCheck);
        else return false;
    }

    public String getValueSQL(String sql, String fieldValue, String defValue)
    {
        // Counted as a select before dispatch, so a call that then fails is still counted.
        indexProcessorTotal += 1;
        indexProcessorSelect += 1;
        if (isMesCPU)
        {
            this.addMesSQL("------------getValueSQL: " + Integer.toString(indexProcessorTotal));
            this.addMesSQL(sql);
            this.addMesSQL("------------------------------------");
        }

        // This layer adds only counting, logging and dispatch; it returns an empty string when no
        // backend matches.
        if (typeSQL == TypeSQL.SQLite2) return conLite.getValueSQL(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.getValueSQL(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.Web) return conWeb.getValueSQL(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.MySQL) return conMy.getValueSQL(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.MSSQL) return conSQL.getValueSQL(sql, fieldValue, defValue);
        else return "";
    }

    /**
     * Same counting and log label as getValueSQL, but the backend's throwing variant is called, so
     * failures may propagate to the caller.
     */
    public String getValueSqlE(String sql, String fieldValue, String defValue) throws Exception
    {
        indexProcessorTotal += 1;
        indexProcessorSelect += 1;
        if (isMesCPU)
        {
            this.addMesSQL("------------getValueSQL: " + Integer.toString(indexProcessorTotal));
            this.addMesSQL(sql);
            this.addMesSQL("------------------------------------");
        }

        if (typeSQL == TypeSQL.SQLite2) return conLite.getValueSqlE(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.getValueSqlE(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.Web) return conWeb.getValueSqlE(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.MySQL) return conMy.getValueSqlE(sql, fieldValue, defValue);
        else if (typeSQL == TypeSQL.MSSQL) return conSQL.getValueSqlE(sql, fieldValue, defValue);
        else return "";
    }

    public void execSQL(String sql) throws Exception
    {
        // Throwing counterpart of execute: there is no blank-SQL shortcut and no boolean result,
        // so empty input still reaches the backend and is counted.
        indexProcessorExecute += 1;
        indexProcessorTotal += 1;
        if (isMesCPU)
        {
            this.addMesSQL("------------execSQL: " + Integer.toString(indexProcessorTotal));
            this.addMesSQL(sql);
            this.addMesSQL("------------------------------------");
        }

        if (typeSQL == TypeSQL.SQLite2) conLite.execSQL(sql);
        else if (typeSQL == TypeSQL.ClientSQL) conClient.execSQL(sql);
        else if (typeSQL == TypeSQL.Web) conWeb.execSQL(sql);
        else if (typeSQL == TypeSQL.MySQL) conMy.execSQL(sql);
        else if (typeSQL == TypeSQL.MSSQL) conSQL.execSQL(sql);
    }

    public boolean execute(String sql)
    {
        try
        {
            // A blank or whitespace-only statement counts as done and returns true without
            // touching the counters or the backend; a null statement throws here and returns
            // false.
            if (sql.trim().equals("")) return true;
        }
        catch (Exception e)
        {
            return false;
        }

        indexProcessorExecute += 1;
        indexProcessorTotal += 1;
        if (isMesCPU)
        {
            this.addMesSQL("------------execute: " + Integer.toString(indexProcessorTotal));
            this.addMesSQL(sql);
            this.addMesSQL("------------------------------------");
        }

        if (typeSQL == TypeSQL.SQLite2) return conLite.execute(sql);
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.execute(sql);
        else if (typeSQL == TypeSQL.Web) return conWeb.execute(sql);
        else if (typeSQL == TypeSQL.MySQL) return conMy.execute(sql);
        else if (typeSQL == TypeSQL.MSSQL) return conSQL.execute(sql);
        else return false;
    }

    public void clearHistorySql()
    {
        historySQL = "";
    }

    public void addHistorySql(String sql)
    {
        // Each call adds one statement and one semicolon with no other checks; adding A then B
        // yields A;B;.
        historySQL = historySQL + sql;
        historySQL = historySQL + ";";
    }

    public boolean executeHistorySql() throws Exception
    {
        // Only the web backend can run the batch; every other type returns false, and no branch
        // clears the history afterwards, so callers use clearHistorySql.
        if (typeSQL == TypeSQL.SQLite2) return false;
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return conWeb.executeHistorySql(historySQL);
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        else return false;
    }

    public String sumFieldString(String field1, String field2)
    {
        // Builds a dialect-specific concatenation: for a and b, SQLite and client give a || b, web
        // and MySQL give CONCAT(a, b) padded with spaces, and SQL Server gives a + b padded with
        // spaces.
        if (typeSQL == TypeSQL.SQLite2) return field1 + " || " + field2;
        else if (typeSQL == TypeSQL.ClientSQL) return field1 + " || " + field2;
        else if (typeSQL == TypeSQL.Web) return " CONCAT(" + field1 + ", " + field2 + ") ";
        else if (typeSQL == TypeSQL.MySQL) return " CONCAT(" + field1 + ", " + field2 + ") ";
        else if (typeSQL == TypeSQL.MSSQL) return " " + field1 + " + " + field2 + " ";
        else return "";
    }

    public String sumFieldString(String field1, String field2, String field3)
    {
        // Same mapping for three fields; a, b, c becomes CONCAT(a, b, c) on MySQL and a + b + c on
        // SQL Server.
        if (typeSQL == TypeSQL.SQLite2) return field1 + " || " + field2 + " || " + field3;
        else if (typeSQL == TypeSQL.ClientSQL)
            return field1 + " || " + field2 + " || " + field3;
        else if (typeSQL == TypeSQL.Web)
            return " CONCAT(" + field1 + ", " + field2 + ", " + field3 + ") ";
        else if (typeSQL == TypeSQL.MySQL)
            return " CONCAT(" + field1 + ", " + field2 + ", " + field3 + ") ";
        else if (typeSQL == TypeSQL.MSSQL)
            return " " + field1 + " + " + field2 + " + " + field3 + " ";
        else return "";
    }

    public String convertToStr(String field)
    {
        // Only SQL Server gets the CONVERT(varchar, ...) wrapper, which suits its + concatenation
        // from sumFieldString; other dialects get the field unchanged.
        if (typeSQL == TypeSQL.MSSQL) return "CONVERT(varchar, " + field + ")";
        else return field;
    }

    public boolean checkConnect()
    {
        // SQLite is reported as connected without asking its backend.
        if (typeSQL == TypeSQL.SQLite2) return true;
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.checkConnect();
        else if (typeSQL == TypeSQL.Web) return conWeb.checkConnect();
        else if (typeSQL == TypeSQL.MySQL) return conMy.checkConnect();
        else if (typeSQL == TypeSQL.MSSQL) return conSQL.checkConnect();
        else return false;
    }

    public int getVersion()
    {
        // Version, IP, server time and image updates come only from the web backend; every other
        // type returns 0, an empty string or false.
        if (typeSQL == TypeSQL.SQLite2) return 0;
        else if (typeSQL == TypeSQL.ClientSQL) return 0;
        else if (typeSQL == TypeSQL.Web) return conWeb.getVersion();
        else if (typeSQL == TypeSQL.MySQL) return 0;
        else if (typeSQL == TypeSQL.MSSQL) return 0;
        else return 0;
    }

    public String getIP()
    {
        if (typeSQL == TypeSQL.SQLite2) return "";
        else if (typeSQL == TypeSQL.ClientSQL) return "";
        else if (typeSQL == TypeSQL.Web) return conWeb.getIP();
        else if (typeSQL == TypeSQL.MySQL) return "";
        else if (typeSQL == TypeSQL.MSSQL) return "";
        else return "";
    }

    public String getDateTime()
    {
        if (typeSQL == TypeSQL.SQLite2) return "";
        else if (typeSQL == TypeSQL.ClientSQL) return "";
        else if (typeSQL == TypeSQL.Web) return conWeb.getDateTime();
        else if (typeSQL == TypeSQL.MySQL) return "";
        else if (typeSQL == TypeSQL.MSSQL) return "";
        else return "";
    }

    public boolean updateImages(String tableName, boolean isChangeLastTime)
    {
        if (typeSQL == TypeSQL.SQLite2) return false;
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return conWeb.updateImages(tableName, isChangeLastTime);
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        else return false;
    }

    public String getValue(String tableName, String fieldName, String where, String defValue)
    {
        String value = defValue;
        try
        {
            String sql;

            // The query is built by plain concatenation, so tableName, fieldName and where are
            // inserted as raw SQL text; an empty where omits the clause, e.g. Users, Name, ID=1
            // gives select Name from Users where ID=1.
            sql = " select " + fieldName + " from " + tableName;
            if (!(where.equals(""))) sql = sql + " where " + where;

            value = getValueSQL(sql, fieldName, defValue);

        }
        catch (Exception e)
        {
            // Any exception, including a null where, is logged with code ArbDbSQL000 and the
            // default is returned.
            addMessage("ArbDbSQL000: " + e.getMessage());
        }
        return value;
    }

    public String getValueStr(String tableName, String fieldName, String where, String defValue)
    {
        // Alias that returns exactly what getValue returns.
        return getValue(tableName, fieldName, where, defValue);
    }

    public String getValueGuid(String tableName, String fieldName, String where)
    {
        // This fixed GUID-formatted default is returned when the lookup yields nothing.
        String defValue = "00000000-0000-0000-0000-000000000000";
        return getValue(tableName, fieldName, where, defValue);
    }

    public int getValueInt(String tableName, String fieldName, String where, int defValue)
    {
        int result = defValue;
        String value;

        // An empty-string default lets a missing value be told apart from a real one and mapped to
        // defValue here.
        value = this.getValue(tableName, fieldName, where, "");
        if (value.equals("")) return result;

        try
        {
            // Parse failures are logged as ArbDbSQL001 and leave defValue; 42 gives 42, but 4.5 or
            // a value past the int range gives defValue.
            result = Integer.parseInt(value);
        }
        catch (Exception e)
        {
            addMessage("ArbDbSQL001: " + e.getMessage());
        }
        return result;
    }

    public int getValueMax(String tableName, String fieldName, String where) throws Exception
    {
        // The maximum is aliased as Num so the result column is known; the text, defaulting to 0,
        // is converted by ArbConvert.StrToInt, and the throwing read lets backend errors reach the
        // caller.
        String sql = " select Max(" + fieldName + ") as Num from " + tableName;
        if (!(where.equals(""))) sql = sql + " where " + where;
        return ArbConvert.StrToInt(this.getValueSqlE(sql, "Num", "0"));
    }

    public int getCount(String tableName)
    {
        // An empty where counts all rows.
        return getCount(tableName, "");
    }

    public int getCount(String tableName, String where)
    {
        // Read through the non-throwing getValueSQL path with a default of 0; getCountE runs the
        // same query through the throwing path.
        String sql = " select Count(*) as Num from " + tableName;
        if (!(where.equals(""))) sql = sql + " where " + where;
        return getIntSQL(sql, "Num", 0);
    }

    public int getCountE(String tableName) throws Exception
    {
        return getCountE(tableName, "");
    }

    public int getCountE(String tableName, String where) throws Exception
    {
        // Same query as getCount, but read via getValueSqlE so backend failures may propagate.
        String sql = " select Count(*) as Num from " + tableName;
        if (!(where.equals(""))) sql = sql + " where " + where;
        return getIntSQLE(sql, "Num", 0);
    }

    public boolean getValueBool(String tableName, String fieldName, String where, boolean defValue)
    {
        boolean result = defValue;
        String value = this.getValue(tableName, fieldName, where, "");
        try
        {
            // 1 and 0 are checked first for numeric bit columns; other text goes through
            // Boolean.parseBoolean, which is true only for true in any letter case, so yes gives
            // false rather than defValue. Only an empty result keeps defValue.
            if (value.equals("")) return result;
            else if (value.equals("1")) result = true;
            else if (value.equals("0")) result = false;
            else result = Boolean.parseBoolean(value);
        }
        catch (Exception e)
        {
            addMessage("ArbDbSQL002: " + e.getMessage());
        }
        return result;
    }

    public double getValueDouble(String tableName, String fieldName, String where, double defValue)
    {
        double result = defValue;
        String value = this.getValue(tableName, fieldName, where, "");
        // An empty result keeps defValue; unparsable text is logged as ArbDbSQL003 and also keeps
        // it, so 3.5 gives 3.5 and abc gives defValue.
        if (value.equals("")) return result;
        try
        {
            result = Double.parseDouble(value);
        }
        catch (Exception e)
        {
            addMessage("ArbDbSQL003: " + e.getMessage());
        }
        return result;
    }

    public boolean getBoolSQL(String sql, String fieldName, boolean defValue)
    {
        // The default travels down as the text true or false, and the returned text, real or
        // default, is converted by ArbConvert.StrToBool.
        return ArbConvert.StrToBool(getValueSQL(sql, fieldName, Boolean.toString(defValue)));
    }

    public int getIntSQL(String sql, String fieldName, int defValue)
    {
        // Same text round trip for int: a defValue of 0 goes down as 0, and the result is
        // converted by ArbConvert.StrToInt.
        return ArbConvert.StrToInt(this.getValueSQL(sql, fieldName, Integer.toString(defValue)));
    }

    public int getIntSQLE(String sql, String fieldName, int defValue) throws Exception
    {
        // Throwing variant of getIntSQL, used by getCountE.
        return ArbConvert.StrToInt(this.getValueSqlE(sql, fieldName, Integer.toString(defValue)));
    }

    public double getDoubleSQL(String sql, String fieldName, double defValue)
    {
        return ArbConvert.StrToDouble(this.getValueSQL(sql, fieldName, Double.toString(defValue)));
    }

    /**
     * Rewrites one line of a SQL Server script for the target dialect by plain text replacement;
     * any other ConvertFile value returns the line unchanged. Replacements match exact case and
     * spacing, so NVARCHAR, for example, is left alone.
     */
    private String curructLine(String line, ConvertFile typeFile)
    {
        String result = line;

        if (typeFile == ConvertFile.MssqlToSqlite)
        {
            // For SQLite, collation clauses are dropped, GETDATE() becomes a fixed timestamp
            // literal, nvarchar becomes varchar, and the named image or varbinary(Max) columns
            // become BLOB.
            result = result.replace("COLLATE ARABIC_CI_AI", " ");
            result = result.replace("GETDATE()", " '2000-01-01 00:00:00' ");
            result = result.replace("nvarchar", "varchar");
            result = result.replace("Data image NULL", "Data BLOB NULL");
            result = result.replace("Logo image NULL", "Logo BLOB NULL");
            result = result.replace("Data varbinary(Max) NULL", "Data BLOB NULL");
            result = result.replace("0x0", "00000000-0000-0000-0000-000000000000");

            // An inline foreign key is cut off and replaced by a comma, so ClientID int FOREIGN
            // KEY REFERENCES Clients(ID), becomes ClientID int followed by a comma; a match at
            // position 0 is kept because the test is pos > 0.
            int pos = result.indexOf("FOREIGN KEY REFERENCES");
            if (pos > 0) result = result.substring(0, pos) + " ,";
            // Separate ALTER TABLE ... ADD FOREIGN KEY lines and lines holding the if ((select
            // count(*) from guard are blanked entirely.
            if (result.contains("ALTER TABLE") && result.contains("ADD FOREIGN KEY"))
                result = "";
            if (result.contains("if ((select count(*) from")) result = "";
        }
        else if (typeFile == ConvertFile.MssqlToMySQL)
        {
            result = result.replace("COLLATE ARABIC_CI_AI", " ");
            result = result.replace("GETDATE()", " '2000-01-01 00:00:00' ");
            result = result.replace("nvarchar", "varchar");
            // MySQL also maps uniqueidentifier to varchar(38), which getFieldTable later reads
            // back as GUID, and drops ROWGUIDCOL; the rest matches the SQLite rewrite.
            result = result.replace("uniqueidentifier", "varchar(38)");
            result = result.replace("ROWGUIDCOL", " ");
            result = result.replace("Data image NULL", "Data BLOB NULL");
            result = result.replace("Logo image NULL", "Logo BLOB NULL");
            result = result.replace("Data varbinary(Max) NULL", "Data BLOB NULL");
            result = result.replace("0x0", "00000000-0000-0000-0000-000000000000");

            int pos = result.indexOf("FOREIGN KEY REFERENCES");
            if (pos > 0) result = result.substring(0, pos) + " ,";
            if (result.contains("ALTER TABLE") && result.contains("ADD FOREIGN KEY"))
                result = "";
            if (result.contains("if ((select count(*) from")) result = "";
        }

        return result;
    }

    /**
     * Runs a raw resource script batch by batch: lines are rewritten by curructLine and joined
     * with newlines until a line that is exactly GO, then the batch is trimmed and executed. Text
     * after the final GO line is not run, and a false result from execute neither stops the loop
     * nor changes the true return.
     */
    public boolean executeFile(int resultFile, ConvertFile typeFile)
    {
        String GO = "GO";

        try
        {
            InputStream is = activity.getResources().openRawResource(resultFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "", sql = "";
            while ((line = br.readLine()) != null)
            {
                // GO must be the whole line; a GO with spaces around it is treated as SQL text.
                if (line.equals(GO))
                {
                    // MySQL tables get an InnoDB engine and utf8 charset suffix; the test is
                    // case-sensitive, so only a batch containing lowercase create table qualifies.
                    if (typeFile == ConvertFile.MssqlToMySQL && sql.contains("create table"))
                        sql = sql + " ENGINE=InnoDB DEFAULT CHARSET=utf8; ";
                    this.execute(ArbConvert.trimAll(sql));
                    sql = "";
                }
                else sql = sql + "\n" + curructLine(line, typeFile);
            }
            is.close();
            br.close();
            return true;
        }
        catch (Exception e)
        {
            this.addMessage("ArbDbSQL004: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs SQL held in a string without dialect rewriting; lines are split on newline and appended
     * directly with no separator between them, and a line equal to GO runs the batch built so far.
     */
    public boolean executeFileStr(String fileContent)
    {
        try
        {
            String line = "", sql = "";
            int pos;

            while (fileContent.indexOf("\n") >= 0)
            {
                pos = fileContent.indexOf("\n");
                line = fileContent.substring(0, pos);
                fileContent = fileContent.substring(pos + 1, fileContent.length());
                if (line.equals("GO"))
                {
                    this.execute(sql);
                    sql = "";
                }
                else sql += line;
            }

            // After the loop a pending batch is run, then the text after the last newline runs on
            // its own unless it is blank or GO; a, newline, GO, newline, b runs a and then b.
            if (!sql.equals("")) this.execute(sql);
            sql = fileContent;
            line = sql.trim();
            if (!line.equals("") && !line.equals("GO")) this.execute(line);
            return true;
        }
        catch (Exception e)
        {
            this.addMessage("ArbDbSQL005: " + e.getMessage());
            return false;
        }
    }

    /**
     * Applies only the parts of an upgrade script newer than version: lines are trimmed, blank
     * ones skipped, any line containing // anywhere is a version marker, and other lines are
     * rewritten by curructLine and joined with spaces.
     */
    public boolean updateFile(int resultFile, int version, ConvertFile typeFile)
    {
        String line, sql;
        boolean StartScript = false;
        try
        {
            // open file
            this.addMessage("updateFile: " + Integer.toString(version));
            InputStream is = activity.getResources().openRawResource(resultFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            // Read file
            sql = "";
            while ((line = br.readLine()) != null)
            {
                // check line function
                line = line.trim();
                if (line.equals("GO"))
                {
                    // Before the first newer marker is reached, GO lines are ignored and collected
                    // text is discarded at the next marker; each executed batch is also echoed to
                    // the message log.
                    if (StartScript)
                    {
                        if (typeFile == ConvertFile.MssqlToMySQL && sql.contains("create table"))
                            sql = sql + " ENGINE=InnoDB DEFAULT CHARSET=utf8; ";
                        this.execute(sql);
                        this.addMessage(sql);
                        this.addMessage(" ");
                        this.addMessage("-----");
                        sql = "";
                    }
                }
                else if (line.equals("")) ;
                else if (line.indexOf("//") < 0)
                {
                    line = curructLine(line, typeFile);
                    sql = sql + " " + line + " ";
                }
                else
                {
                    // a "//" line carries the script version; run only scripts newer than the given version
                    if (!StartScript)
                    {
                        // The number is read from the third character on, so //12 gives 12; with
                        // version 10, blocks under //9 are skipped and everything from //12 onward
                        // runs, because once StartScript is true later markers only clear sql,
                        // which relies on ascending marker order.
                        int fileVersion = ArbConvert.StrToInt(line.substring(2, line.length()));
                        this.addMessage("v: " + Integer.toString(fileVersion));
                        StartScript = (fileVersion > version);
                        if (StartScript) this.addMessage("start v: " + Integer.toString(fileVersion));
                    }
                    sql = "";
                }
            }
            // Close file
            is.close();
            br.close();
            return true;
        }
        catch (IOException e)
        {
            // Only IOException is caught here; other unchecked exceptions reach the caller.
            this.addMessage("ArbDbSQL006: " + e.getMessage());
            return false;
        }
    }

    public ArbDbCursor rawQuery(String sql) throws Exception
    {
        indexProcessorTotal += 1;
        indexProcessorQuery += 1;
        if (isMesCPU)
        {
            this.addMesSQL("------------rawQuery: " + Integer.toString(indexProcessorTotal));
            this.addMesSQL(sql);
            this.addMesSQL("------------------------------------");
        }

        // The cursor receives typeSQL and all five backend handles, of which those excute did not
        // create are null; counting and logging happen first, so a failing query is still counted.
        return new ArbDbCursor(typeSQL, conLite, conMy, conSQL, conClient, conWeb, sql);
    }

    /**
     * Reads column names and types through a dialect-specific metadata query and maps each type
     * text to a TypeField, defaulting to String.
     */
    public FieldTable[] getFieldTable(String nameTable)
    {
        FieldTable[] table = null;

        String sql, fieldName, fieldType;
        ArbDbCursor qur = null;
        int i = -1;

        try
        {

            if (this.typeSQL == TypeSQL.SQLite2) sql = "pragma table_info(" + nameTable + ")";
            else if (this.typeSQL == TypeSQL.ClientSQL) sql = "pragma table_info(" + nameTable + ")";
            else if (this.typeSQL == TypeSQL.Web) sql = "show columns from " + nameTable;
            else if (this.typeSQL == TypeSQL.MySQL) sql = "show columns from " + nameTable;
            else if (this.typeSQL == TypeSQL.MSSQL)
                sql = "SELECT COLUMN_NAME, DATA_TYPE FROM information_schema.columns WHERE table_name = '" + nameTable + "'";
            else sql = "";


            if (this.typeSQL == TypeSQL.SQLite2) fieldName = "name";
            else if (this.typeSQL == TypeSQL.ClientSQL) fieldName = "name";
            else if (this.typeSQL == TypeSQL.Web) fieldName = "Field";
            else if (this.typeSQL == TypeSQL.MySQL) fieldName = "Field";
            else if (this.typeSQL == TypeSQL.MSSQL) fieldName = "COLUMN_NAME";
            else fieldName = "";

            if (this.typeSQL == TypeSQL.SQLite2) fieldType = "type";
            else if (this.typeSQL == TypeSQL.ClientSQL) fieldType = "type";
            else if (this.typeSQL == TypeSQL.Web) fieldType = "Type";
            else if (this.typeSQL == TypeSQL.MySQL) fieldType = "Type";
            else if (this.typeSQL == TypeSQL.MSSQL) fieldType = "DATA_TYPE";
            else fieldType = "";

            qur = this.rawQuery(sql);
            // The array is sized from the cursor's row count and filled through i, which starts at
            // -1 and is raised before each write, so rows land in slots 0, 1, 2 in order.
            table = new FieldTable[qur.getCountRow()];
            qur.moveToFirst();
            while (!qur.isAfterLast())
            {
                String type = qur.getStr(fieldType);
                i += 1;
                table[i] = new FieldTable();
                table[i].Name = qur.getStr(fieldName);
                table[i].Type = TypeField.String;
                table[i].TypeText = type;

                // Matching is on the lowercased full text: int(11) becomes Integer, varchar(38)
                // becomes GUID, varchar(50) stays String silently, and anything else, e.g.
                // decimal(18,2), stays String but logs Not Found.
                if (type.toLowerCase().equals("int") || type.toLowerCase().equals("int(11)"))
                    table[i].Type = TypeField.Integer;
                else if (type.toLowerCase().equals("datetime"))
                    table[i].Type = TypeField.DateTime;
                else if (type.toLowerCase().equals("uniqueidentifier") ||
                        type.toLowerCase().equals("uniqueidentifier rowguidcol") || type.toLowerCase().equals("varchar(38)"))
                    table[i].Type = TypeField.GUID;
                else if (type.toLowerCase().equals("float"))
                    table[i].Type = TypeField.Double;
                else if (type.toLowerCase().equals("bit") || type.toLowerCase().equals("bit(1)"))
                    table[i].Type = TypeField.Boolean;
                else if (type.toLowerCase().indexOf("varchar") >= 0) ;
                else ArbGlobal.addMes("Not Found: " + type);
                qur.moveToNext();
            }

        }
        catch (Exception e)
        {
            this.addError(Error007, e);
            // Any failure returns null after logging under Error007.
            return null;
        }
        finally
        {
            try
            {
                // The cursor is closed on every path; if closing fails, the return inside this
                // finally block replaces the table result with null.
                if (qur != null) qur.close();
            }
            catch (Exception e)
            {
                this.addError(Error007, e);
                return null;
            }
        }
        return table;
    }

    private void addError(String error, Exception e)
    {
        // Errors are reported only while isMesError is true; otherwise they are dropped.
        if (isMesError) ArbSQLGlobal.addError(error, e);
    }

    // Compile Statement
    public ArbDbStatement compileStatement(String sql) throws Exception
    {
        indexProcessorTotal += 1;
        indexProcessorStatement += 1;
        if (isMesCPU)
        {
            this.addMesSQL("------------compileStatement: " + Integer.toString(indexProcessorTotal));
            this.addMesSQL(sql);
            this.addMesSQL("------------------------------------");
        }

        // Like rawQuery, the statement receives typeSQL and every backend handle and is counted
        // before it is built.
        return new ArbDbStatement(typeSQL, conLite, conMy, conSQL, conClient, conWeb, sql);
    }

    public String getImage(String fileName) throws Exception
    {
        // Server-side images come only from the client backend; every other type returns null.
        if (typeSQL == TypeSQL.SQLite2) return null;
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.getImage(fileName);
        else if (typeSQL == TypeSQL.Web) return null;
        else if (typeSQL == TypeSQL.MySQL) return null;
        else if (typeSQL == TypeSQL.MSSQL) return null;
        else return null;
    }

    //==============================================
    //                   SendOperation
    //==============================================
    public String sendOperation(String Operation, String Parameter) throws Exception
    {
        // Only the client backend carries operations; other types return an empty string.
        if (typeSQL == TypeSQL.SQLite2) return "";
        else if (typeSQL == TypeSQL.ClientSQL) return conClient.sendOperation(Operation, Parameter);
        else if (typeSQL == TypeSQL.Web) return "";
        else if (typeSQL == TypeSQL.MySQL) return "";
        else if (typeSQL == TypeSQL.MSSQL) return "";
        else return "";
    }

    public boolean backupDB(File base, String newFile, boolean isFullBackUp)
    {
        // Backup, restore and sample-database loading exist only for SQLite; every other type
        // returns false.
        if (typeSQL == TypeSQL.SQLite2) return conLite.backupDB(base, newFile, isFullBackUp);
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return false;
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        return false;
    }

    public boolean restoreDB(File base, String oldFile)
    {
        if (typeSQL == TypeSQL.SQLite2) return conLite.restoreFile(base, oldFile);
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return false;
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        else return false;
    }

    public boolean exampleDB(final int backUpFile)
    {
        if (typeSQL == TypeSQL.SQLite2) return conLite.exampleDB(backUpFile);
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return false;
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        else return false;
    }

    public boolean uploadBmp(Bitmap srcImage, String name)
    {
        // Image and file transfer are handled only by the web backend; other types return false or
        // null.
        if (typeSQL == TypeSQL.SQLite2) return false;
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return conWeb.uploadBmp(srcImage,name);
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        else return false;
    }

    public Bitmap downloadImage(String imageLink, String savePath, boolean isDeleteHash) throws Exception
    {
        if (typeSQL == TypeSQL.SQLite2) return null;
        else if (typeSQL == TypeSQL.ClientSQL) return null;
        else if (typeSQL == TypeSQL.Web) return conWeb.downloadImage(imageLink, savePath, isDeleteHash);
        else if (typeSQL == TypeSQL.MySQL) return null;
        else if (typeSQL == TypeSQL.MSSQL) return null;
        else return null;
    }

    public boolean uploadFile(String linkFile)
    {
        if (typeSQL == TypeSQL.SQLite2) return false;
        else if (typeSQL == TypeSQL.ClientSQL) return false;
        else if (typeSQL == TypeSQL.Web) return conWeb.uploadFile(linkFile);
        else if (typeSQL == TypeSQL.MySQL) return false;
        else if (typeSQL == TypeSQL.MSSQL) return false;
        else return false;
    }

    // -----------------------------------------------------------
    //                        Transaction
    // -----------------------------------------------------------
    public void transactionBegin()
    {
        // Does nothing unless IsTransaction is true; see excute for which backends set it.
        if (!IsTransaction) return;
        try
        {
            // SQLite, client and web open an explicit transaction, while MySQL and SQL Server
            // switch off auto-commit so following statements stay pending until commit or
            // rollback.
            if (typeSQL == TypeSQL.SQLite2)
            {
                indexTransactionBegin += 1;
                conLite.con.beginTransaction();
            }
            else if (typeSQL == TypeSQL.ClientSQL)
            {
                indexTransactionBegin += 1;
                conClient.beginTransaction();
            }
            else if (typeSQL == TypeSQL.Web)
            {
                indexTransactionBegin += 1;
                conWeb.beginTransaction();
            }
            else if (typeSQL == TypeSQL.MySQL)
            {
                indexTransactionBegin += 1;
                conMy.con.setAutoCommit(false);
            }
            else if (typeSQL == TypeSQL.MSSQL)
            {
                indexTransactionBegin += 1;
                conSQL.con.setAutoCommit(false);
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, so the caller cannot tell whether a transaction actually
            // started.
            addMessage("Error transactionBegin : " + e.getMessage());
        }
    }

    public void transactionSuccess()
    {
        if (!IsTransaction) return;
        try
        {
            if (typeSQL == TypeSQL.SQLite2)
            {
                indexTransactionSuccessful += 1;
                // Marking success sits in its own try so that endTransaction still runs after a
                // failed mark instead of being skipped by the outer catch.
                try
                {
                    conLite.con.setTransactionSuccessful();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionSuccess : " + e.getMessage());
                }
                conLite.con.endTransaction();
            }
            else if (typeSQL == TypeSQL.ClientSQL)
            {
                indexTransactionSuccessful += 1;
                try
                {
                    conClient.setTransactionSuccessful();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionSuccess : " + e.getMessage());
                }
                conClient.endTransaction();
            }
            else if (typeSQL == TypeSQL.Web)
            {
                indexTransactionSuccessful += 1;
                try
                {
                    conWeb.setTransactionSuccessful();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionSuccess : " + e.getMessage());
                }
                conWeb.endTransaction();
            }
            else if (typeSQL == TypeSQL.MySQL)
            {
                indexTransactionSuccessful += 1;
                try
                {
                    // A failed commit is logged and auto-commit is still restored, so the
                    // connection leaves transaction mode either way.
                    conMy.con.commit();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionSuccess : " + e.getMessage());
                }
                conMy.con.setAutoCommit(true);
            }
            else if (typeSQL == TypeSQL.MSSQL)
            {
                indexTransactionSuccessful += 1;
                try
                {
                    conSQL.con.commit();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionSuccess : " + e.getMessage());
                }
                conSQL.con.setAutoCommit(true);
            }
        }
        catch (Exception e)
        {
            addMessage("Error transactionSuccess : " + e.getMessage());
        }
    }

    public void transactionRollback()
    {
        if (!IsTransaction) return;
        try
        {
            if (typeSQL == TypeSQL.SQLite2)
            {
                indexTransactionRollback += 1;
                // SQLite, client and web roll back by ending without the success mark that
                // transactionSuccess sets.
                conLite.con.endTransaction();
            }
            else if (typeSQL == TypeSQL.ClientSQL)
            {
                indexTransactionRollback += 1;
                conClient.endTransaction();
            }
            else if (typeSQL == TypeSQL.Web)
            {
                indexTransactionRollback += 1;
                conWeb.endTransaction();
            }
            else if (typeSQL == TypeSQL.MySQL)
            {
                indexTransactionRollback += 1;
                // A failed rollback is logged and auto-commit is still switched back on.
                try
                {
                    conMy.con.rollback();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionRollback : " + e.getMessage());
                }
                conMy.con.setAutoCommit(true);
            }
            else if (typeSQL == TypeSQL.MSSQL)
            {
                indexTransactionRollback += 1;
                try
                {
                    conSQL.con.rollback();
                }
                catch (Exception e)
                {
                    addMessage("Error transactionRollback : " + e.getMessage());
                }
                conSQL.con.setAutoCommit(true);
            }
        }
        catch (Exception e)
        {
            addMessage("Error transactionRollback : " + e.getMessage());
        }
    }

    // Close the connection
    public void close()
    {
        // Closes only the backend for typeSQL and ignores every exception, so a failed or repeated
        // close gives no sign.
        try
        {
            if (typeSQL == TypeSQL.SQLite2) conLite.con.close();
            else if (typeSQL == TypeSQL.ClientSQL) conClient.closeClient();
            else if (typeSQL == TypeSQL.Web) conWeb.close();
            else if (typeSQL == TypeSQL.MySQL) conMy.con.close();
            else if (typeSQL == TypeSQL.MSSQL) conSQL.con.close();
        }
        catch (Exception e)
        {

        }
    }

//===============================================================
//                           OnGetOperation
//===============================================================

    public OnGetOperation mOnGetOperation;

    /**
     * Hook answering operation requests from the client backend; excute wires that backend to
     * setGetOperation, which calls this.
     */
    public interface OnGetOperation
    {
        String onGetOperation(String Operation, String Parameter);
    }

    public void setOnGetOperation(OnGetOperation event)
    {
        // Set the listener object to the object pointer
        mOnGetOperation = event;
    }

    /**
     * Returns the listener's answer, or the string err@r when no listener is set or the listener
     * throws; a throw is also reported under Error007.
     */
    public String setGetOperation(String Operation, String Parameter)
    {
        try
        {
            if (this.mOnGetOperation != null) return this.mOnGetOperation.onGetOperation(Operation, Parameter);
            else return "err@r";
        }
        catch (Exception e)
        {
            addError(Error007, e);
            return "err@r";
        }
    }

//===============================================================
//                           OnClientClose
//===============================================================

    public OnClientClose mOnClientClose;

    /**
     * Hook told when the client backend closes; setClientClose calls it and does nothing if none
     * is set.
     */
    public interface OnClientClose
    {
        void onClientClose();
    }

    public void setOnClientClose(OnClientClose event)
    {
        // Set the listener object to the object pointer
        mOnClientClose = event;
    }

    public void setClientClose()
    {
        if (this.mOnClientClose != null) this.mOnClientClose.onClientClose();
    }

    //==============================================
    //                   Get private
    //==============================================

    public void addInfoToMes()
    {
        // Writes each counter to the ArbGlobal log rather than ArbSQLGlobal; the total comes from
        // getTotalProcessor.
        try
        {
            ArbGlobal.addMes("ProcessorTotal: " + Integer.toString(this.getTotalProcessor()));
            ArbGlobal.addMes("ProcessorEdit: " + Integer.toString(indexProcessorSelect));
            ArbGlobal.addMes("ProcessorExecute: " + Integer.toString(indexProcessorExecute));
            ArbGlobal.addMes("ProcessorQuery: " + Integer.toString(indexProcessorQuery));
            ArbGlobal.addMes("ProcessorSelect: " + Integer.toString(indexProcessorSelect));
            ArbGlobal.addMes("ProcessorStatement: " + Integer.toString(indexProcessorStatement));
            ArbGlobal.addMes("TransactionBegin: " + Integer.toString(indexTransactionBegin));
            ArbGlobal.addMes("TransactionSuccessful: " + Integer.toString(indexTransactionSuccessful));
            ArbGlobal.addMes("TransactionRollback: " + Integer.toString(indexTransactionRollback));
        }
        catch (Exception e)
        {
            this.addError(Error008, e);
        }
    }

    public String getDatabaseName()
    {
        // Holds connection.database as last set by excute.
        return databaseName;
    }


}
