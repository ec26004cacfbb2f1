/*
 * Wraps one private SQLite database file for the app: open() creates or opens it and stores the
 * connection in con, which every query, execute, backup and restore step then uses directly, so
 * open() or checkConnect() must come first. isContact mirrors whether the last open or close went
 * through, and failures are reported through addError, which isMesError can silence, under a
 * distinct code per method. backupDB copies the database file, plainly or zipped. restoreFile and
 * exampleDB both go through replaceDB, which checks the incoming bytes, closes the connection,
 * overwrites the file and reopens it.
 */
package com.dalvevex.arbsqlserver;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvevex.arbstandard.ArbGlobal;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The on-device SQLite database of the app, a file named databaseName in the app's databases
 * folder; opened by open(). Transactions are run by ArbDbSQL directly on con.
 */
public class ArbSQLite {
    /**
     * Set true by a successful open() and false by a failed open() or by any close() that does not
     * throw.
     */
    public boolean isContact = false;
    public SQLiteDatabase con = null;
    /**
     * Only gates addError; getValueSQL's details and execute's echo of the SQL go through
     * addMessage whatever this holds.
     */
    public boolean isMesError = true;
    private String databaseName = "";
    private Context activity = null;
    /**
     * One code per failing method (open 000, close 001, checkTableExists 002, getValueSQL 003,
     * execute 004, backupDB 005, restoreFile 006, exampleDB 007), so a logged code points to the
     * method that failed.
     */
    private final String Error000 = "ArbSQLite000";
    private final String Error001 = "ArbSQLite001";
    private final String Error002 = "ArbSQLite002";
    private final String Error003 = "ArbSQLite003";
    private final String Error004 = "ArbSQLite004";
    private final String Error005 = "ArbSQLite005";
    private final String Error006 = "ArbSQLite006";
    private final String Error007 = "ArbSQLite007";

    //------------------------------------------------------------------------------------------------
    public ArbSQLite(Context activity, String _databaseName) {
        //--------------------------------------------------------------------------------------------
        this.activity = activity;
        this.databaseName = _databaseName;
    }
    //------------------------------------------------------------------------------------------------
    public void addMessage(String text) {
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
            // MODE_PRIVATE keeps the file to this app, and the file is created on first use, so
            // open() succeeds on a fresh install with an empty database.
            con = activity.openOrCreateDatabase(databaseName, Context.MODE_PRIVATE, null);
            isContact = true;
            return true;
        } catch (Exception ex) {
            addError(Error000, ex);
            isContact = false;
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean close() {
        //--------------------------------------------------------------------------------------------
        try {
            // With no connection yet this still returns true and clears isContact.
            if (con != null) con.close();
            isContact = false;
            return true;
        } catch (Exception ex) {
            addError(Error001, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean isClosed() {
        //--------------------------------------------------------------------------------------------
        return con == null || !con.isOpen();
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkConnect() {
        //--------------------------------------------------------------------------------------------
        if (isClosed()) return open();
        // An open connection is kept as is; only a null or closed one triggers open(), whose
        // result is returned.
        return true;
    }
    //------------------------------------------------------------------------------------------------
    public boolean checkTableExists(String tableName, String tableName1) {
        //--------------------------------------------------------------------------------------------
        Cursor c = null;
        try {
            // Bound parameters keep the names out of the SQL text; a table matching either name
            // counts, and the first matching row's name is the one logged.
            c = con.rawQuery("select name from sqlite_master where type = 'table' and (name = ? or name = ?)",
                    new String[]{tableName, tableName1});
            if (c.moveToFirst()) {
                ArbGlobal.addMes(c.getString(0) + ":" + "Found");
                return true;
            }
            // The miss message names only the first table name.
            ArbGlobal.addMes(tableName + ":" + "Not Found");
            return false;
        } catch (Exception ex) {
            addError(Error002, ex);
            return false;
        } finally {
            // The cursor is closed on every path, including the early returns and exceptions.
            if (c != null) c.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    public String getValueSQL(String SQL, String field, String defaultValue) {
        //--------------------------------------------------------------------------------------------
        try {
            // Any failure, a missing column included, is logged with the field and SQL through
            // addMessage whatever isMesError holds, and the caller gets defaultValue, so to the
            // caller an error looks the same as a real default.
            return getValueSqlE(SQL, field, defaultValue);
        } catch (Exception ex) {
            addMessage("------------------------------");
            addMessage(Error003 + ": " + ex.getMessage());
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
        Cursor c = con.rawQuery(SQL, null);
        try {
            if (!c.moveToFirst()) return defaultValue;
            int index = -1;
            for (int i = 0; i < c.getColumnCount(); i++)
                if (c.getColumnName(i).equalsIgnoreCase(field)) index = i;
            // A missing column throws instead of returning the default, which getValueSQL then
            // logs as Error003.
            if (index < 0) throw new Exception("Column not found: " + field);
            if (c.isNull(index)) return defaultValue;
            // Values of any type come back as text, e.g. an INTEGER 5 as "5".
            return c.getString(index);
        } finally {
            // Runs even when the column lookup throws, so the cursor never stays open.
            c.close();
        }
    }
    //------------------------------------------------------------------------------------------------
    public void execSQL(String SQL) throws Exception {
        //--------------------------------------------------------------------------------------------
        con.execSQL(SQL);
    }
    //------------------------------------------------------------------------------------------------
    public boolean execute(String SQL) {
        //--------------------------------------------------------------------------------------------
        try {
            // Unlike execSQL, failures are swallowed here: the error goes to addError, the SQL is
            // always logged, and the caller only sees false.
            con.execSQL(SQL);
            return true;
        } catch (Exception ex) {
            addError(Error004, ex);
            addMessage("---");
            addMessage(SQL);
            addMessage("------------------------------");
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean backupDB(File fileBackup, String mesSuccess, boolean isZip) {
        //--------------------------------------------------------------------------------------------
        // With isZip the copy is written as a zip holding the database file, beside fileBackup
        // under the same name ending in ".zip" instead of its own extension.
        try {
            // Moves any committed pages still in the write-ahead log into the database file.
            Cursor c = con.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            c.moveToFirst();
            c.close();
            File fileDB = activity.getDatabasePath(databaseName);
            InputStream in = new FileInputStream(fileDB);
            try {
                if (isZip) {
                    String path = fileBackup.getPath();
                    int pos = path.lastIndexOf('.');
                    // Only an extension in the last path segment is dropped: "/sd/data.db" becomes
                    // "/sd/data.zip", while "/sd/v1.2/data" has no dot after its last separator
                    // and becomes "/sd/v1.2/data.zip".
                    if (pos > path.lastIndexOf(File.separatorChar)) path = path.substring(0, pos);
                    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path + ".zip"));
                    try {
                        // The one entry takes the database file's own name; replaceDB does not
                        // depend on that name because it reads whichever entry comes first.
                        out.putNextEntry(new ZipEntry(fileDB.getName()));
                        copyStream(in, out);
                        out.closeEntry();
                    } finally {
                        out.close();
                    }
                } else {
                    OutputStream out = new FileOutputStream(fileBackup);
                    try {
                        copyStream(in, out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                in.close();
            }
            // mesSuccess is shown only after both streams closed without error.
            addMessage(mesSuccess);
            return true;
        } catch (Exception ex) {
            addError(Error005, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean restoreFile(File fileBackup, String oldFile) {
        //--------------------------------------------------------------------------------------------
        // The backup may be a plain database copy or a zip made by backupDB, whatever its name.
        try {
            // The stream is handed to replaceDB, which closes it on every path.
            return replaceDB(new FileInputStream(fileBackup));
        } catch (Exception ex) {
            addError(Error006, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    public boolean exampleDB(int backUpFile) {
        //--------------------------------------------------------------------------------------------
        try {
            // backUpFile is a raw resource id; a bundled database, plain or zipped, is installed
            // the same way as a restore.
            return replaceDB(activity.getResources().openRawResource(backUpFile));
        } catch (Exception ex) {
            addError(Error007, ex);
            return false;
        }
    }
    //------------------------------------------------------------------------------------------------
    private boolean replaceDB(InputStream source) throws Exception {
        //--------------------------------------------------------------------------------------------
        // Closes the database, writes the new content over its file and opens it again. Content
        // that is not an SQLite database (inside a zip or not) is refused before anything changes.
        InputStream in = new BufferedInputStream(source);
        try {
            // Zip local file headers begin with these four bytes; startsWith only peeks and
            // rewinds, so nothing is consumed by the check.
            if (startsWith(in, new byte[]{'P', 'K', 3, 4})) {
                ZipInputStream zip = new ZipInputStream(in);
                // getNextEntry positions the stream at the first entry's data, and the new
                // BufferedInputStream restores mark support for the next check; with no entry the
                // stream is empty and that check fails.
                zip.getNextEntry();
                in = new BufferedInputStream(zip);
            }
            // The 16-byte header every SQLite 3 file starts with; because this check runs before
            // close(), bad input leaves the current database open and untouched.
            if (!startsWith(in, "SQLite format 3\0".getBytes("US-ASCII")))
                throw new Exception("Not an SQLite database");
            close();
            File fileDB = activity.getDatabasePath(databaseName);
            // Journal and write-ahead files left by the old database are removed so SQLite does
            // not apply them to the new content when it opens it.
            new File(fileDB.getPath() + "-journal").delete();
            new File(fileDB.getPath() + "-wal").delete();
            new File(fileDB.getPath() + "-shm").delete();
            OutputStream out = new FileOutputStream(fileDB);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            // Closing in also closes the zip stream and the source beneath it.
            in.close();
        }
        // The result is that of reopening; a failed copy throws instead and leaves the database
        // closed.
        return open();
    }
    //------------------------------------------------------------------------------------------------
    private boolean startsWith(InputStream in, byte[] head) throws Exception {
        //--------------------------------------------------------------------------------------------
        in.mark(head.length);
        byte[] data = new byte[head.length];
        int count = 0, len;
        while (count < data.length && (len = in.read(data, count, data.length - count)) > 0) count += len;
        in.reset();
        // A stream shorter than the header, e.g. an empty file, leaves count below head.length and
        // gives false.
        return count == head.length && Arrays.equals(data, head);
    }
    //------------------------------------------------------------------------------------------------
    private void copyStream(InputStream in, OutputStream out) throws Exception {
        //--------------------------------------------------------------------------------------------
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
    }
}
