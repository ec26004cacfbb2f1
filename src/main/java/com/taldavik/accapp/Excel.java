/*
 * Moves table data between the database and delimited text in both directions. importTable reads a
 * CSV file from external storage or from the app assets, joins rows that were split across lines,
 * matches header cells to table columns, and inserts every data row through one compiled INSERT
 * that also fills GUID, Code, IsView and Number when the file lacks them. export and exportFile
 * write a header and all rows, either to a file or to a single string with ';' between rows, and
 * importFile loads that string form back inside a transaction. importEmployee adds Permanences
 * rows from lines of employee code and date-time. The overloads that take only a table name get
 * the columns from getFieldTable and wrap them in RowSync objects, whose index fields record
 * header positions while an import runs.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbMessage;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbConvert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Each instance works against one connection and one default folder, and every method below shares
 * the separators and flags declared in it.
 */
public class Excel {

    /**
     * Pairs a table column name with its position in an import header. The import methods set
     * index while reading the header and then bind each data field whose position equals it. Only
     * entries still at -1 are matched, so an array reused for a second import keeps its old
     * positions.
     */
    public class RowSync {

        public String name = "";
        public FieldType fieldType = FieldType.String;
        public int index = -1;

        public RowSync(String name) {
            this.name = name;
        }
    }

    public enum FieldType {
        Integer, String, Boolean, Guid
    };

    /**
     * Default field separator. getComma returns it unless a header has no commas but does have
     * tabs, and every export writes it after each value.
     */
    private String comma1 = ",";
    /**
     * Alternative separator, which getComma picks for tab-delimited headers.
     */
    private String comma2 = "\t";
    /**
     * Row separator for the string form only: exportFile writes it before each data row and at the
     * end, and importFile splits its input on it.
     */
    private String enter = ";";

    private ArbDbSQL con;

    /**
     * Folder prefix under external storage, joined directly in front of the table name and .csv.
     * It needs a trailing separator to name a folder; for example, defPath Acc/ and table Items
     * give Acc/Items.csv.
     */
    private String defPath = "";

    /**
     * When false, showMes drops every user message, while logging through Global.addMes and
     * Global.addError still takes place.
     */
    private boolean isMes = true;

    /**
     * Read only by importTable: when true, all rows of the table are deleted just before the first
     * data row is inserted. importFile deletes whatever this flag says.
     */
    public boolean isClearSatabaseBeforeSyncing = false;

    public Excel(ArbDbSQL con, String defPath, boolean isMes) {
        this.con = con;
        this.defPath = defPath;
        this.isMes = isMes;
    }

    /**
     * Asks the connection for the table's columns and returns their names in the order reported.
     * Any column named NUMBER, in any letter case, is left out, and the import paths append Number
     * themselves. Names first go into a 150-slot buffer and are then copied into an array of exact
     * size. A table with more than 150 other columns overflows the buffer; that failure, like any
     * other, is logged and yields null.
     */
    public String[] getFieldTable(String nameTable) {
        try {
            String[] result = new String[150];
            String[] returnValue = null;
            ArbSQLClass.FieldTable[] fieldTable = this.con.getFieldTable(nameTable);
            int n = -1;
            for (int i = 0; i < fieldTable.length; i++) {
                String name = fieldTable[i].Name;
                if (!name.toUpperCase().equals("NUMBER")) {
                    n++;
                    result[n] = name;
                }
            }
            // n held the last filled slot, so adding one turns it into the count; when no column
            // is kept, it becomes 0 and an empty array is returned.
            n++;
            returnValue = new String[n];
            for (int i = 0; i < n; i++) {
                returnValue[i] = result[i];
            }

            return returnValue;
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return null;
    }

    /**
     * Imports <table>.csv from the default folder, or from the assets, using every column that
     * getFieldTable reports.
     */
    public void importTable(boolean isFromAssets, String nameTable) {
        importTable(isFromAssets, nameTable, "");
    }

    public void importTable(boolean isFromAssets, String nameTable, String file) {
        String[] rows = getFieldTable(nameTable);
        importTable(isFromAssets, nameTable, rows, file);
    }

    /**
     * Wraps each name in a new RowSync whose index is -1. A null rows array, which getFieldTable
     * returns on failure, throws here and ends in a logged false.
     */
    public boolean importTable(boolean isFromAssets, String nameTable, String[] rows, String file) {
        try {
            RowSync[] rowsSync = new RowSync[rows.length];
            for (int i = 0; i < rows.length; i++) {
                rowsSync[i] = new RowSync(rows[i]);
            }
            return importTable(isFromAssets, nameTable, rowsSync, file);
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return false;
    }

    /**
     * Picks the separator for a line. Commas are counted first, and tabs only when there are no
     * commas; a tab is returned only when tabs exist, and a comma otherwise. The loops stop one
     * short of the end, so the last character is never counted. For example, Name\tPrice gives a
     * tab, a lone Name gives a comma, and a line whose only comma is its last character counts
     * zero commas and falls back to a comma.
     */
    public String getComma(String strOut) {
        int mode = 0;
        int commaCount = 0;
        if (mode == 0) {
            for (int i = 0; i < strOut.length() - 1; i++) {
                if (strOut.substring(i, i + 1).equals(comma1)) {
                    commaCount++;
                }
            }
            if (commaCount == 0) {
                mode = 1;
                for (int i = 0; i < strOut.length() - 1; i++) {
                    if (strOut.substring(i, i + 1).equals(comma2)) {
                        commaCount++;
                    }
                }
            }
            if (commaCount != 0) {
                if (mode == 0) {
                    return comma1;
                } else {
                    return comma2;
                }
            }
        }
        return comma1;
    }

    /**
     * Both showMes overloads forward to Global only when the instance was built with isMes true.
     */
    public void showMes(String mes) {
        if (this.isMes) {
            Global.showMes(mes);
        }
    }

    public void showMes(int resource) {
        if (this.isMes) {
            Global.showMes(resource);
        }
    }

    /**
     * Reads the whole file into memory, checks and repairs the row shapes, then treats the first
     * line as the header and inserts every later line through one compiled statement.
     * isAutoIncrement matches the table name with exact case and, for those tables, leaves Code
     * and IsView out of the generated columns. Returns true after a completed pass, even when no
     * row was inserted. Returns false on missing permission, a missing file, a malformed file or
     * any exception, each reported through showMes.
     */
    public boolean importTable(boolean isFromAssets, String nameTable, RowSync[] rowsSync, String fullPathFile) {
        boolean isAutoIncrement = (nameTable.equals("Bills") || nameTable.equals("BillItems")
                || nameTable.equals("EntryBonds") || nameTable.equals("EntryBondsItems")
                || nameTable.equals("Bonds") || nameTable.equals("Pos")
                || nameTable.equals("PosItems") || nameTable.equals("UserPower"));
        String comma = comma1;
        try {
            // Storage permission is checked only for reads from the file system; an import from
            // the assets skips the check.
            if ((!ArbDbSdcard.canWriteDirectoryExternal()) && !isFromAssets) {
                showMes(R.string.mes_permission_create_file);
                Global.addMes("importTable: 05");
                return false;
            } else {
                File dir = ArbDbSdcard.getDirectoryExternal();

                File file = null;
                // An empty fullPathFile means defPath plus the table name under external storage,
                // and the folder is created first; any other value is used as a full path.
                if (fullPathFile.equals("")) {
                    ArbDbSdcard.createDirExternal(defPath);
                    String filename = defPath + nameTable + ".csv";
                    file = new File(dir, filename);
                } else {
                    file = new File(fullPathFile);
                }
                InputStreamReader fileInputStream;
                BufferedReader dataInputStream;

                // The existence check applies only to files; an import from the assets ignores the
                // file object and reads tables/<table>.csv instead.
                if ((!file.exists()) && (!isFromAssets)) {
                    showMes("File not found :" + nameTable);
                    Global.addMes("importTable: 05");
                    return false;
                }
                InputStream inputStream = null;
                // Only the file branch keeps inputStream, which the finally block closes; the
                // asset stream is closed through dataInputStream.
                if (isFromAssets) {
                    String pathFile = "tables/" + nameTable + ".csv";
                    Global.addMes("importTable: " + pathFile);
                    fileInputStream = new InputStreamReader(Global.act.getAssets().open(pathFile));
                } else {
                    inputStream = new FileInputStream(file);
                    fileInputStream = new InputStreamReader(inputStream);
                }
                dataInputStream = new BufferedReader(fileInputStream);

                int n = -1;
                // The whole file is held in this array. A file with more than 200000 lines throws
                // an index exception, and the outer catch reports it as a file error.
                String[] items = new String[200000];

                String line = null;
                try {
                    while ((line = dataInputStream.readLine()) != null) {
                        n++;
                        items[n] = line;
                    }

                    // Rows with fewer separators than the header are joined with the next row; a blank last
                    // row is dropped, any other short last row has nothing to join and is a file error
                    int countComma = 0;
                    // countError counts joins in a row. It resets on each line whose count
                    // matches, so more than 50 joins in a row abort the import as a broken file.
                    int countError = 0;
                    int nIn = 0;
                    while (nIn <= n) {
                        String strSource = items[nIn];
                        // The first line fixes both the separator, through getComma, and the
                        // separator count that every later line must reach. As in getComma, the
                        // final character is not counted. So the header Name,Price, written by
                        // export counts one comma, and each exported data row, which also ends in
                        // a comma, counts one as well.
                        if (nIn == 0) {
                            comma = getComma(strSource);
                            for (int i = 0; i < strSource.length() - 1; i++) {
                                if (strSource.substring(i, i + 1).equals(comma)) {
                                    countComma++;
                                }
                            }
                        } else {
                            int n2 = 0;
                            for (int i = 0; i < strSource.length() - 1; i++) {
                                if (strSource.substring(i, i + 1).equals(comma)) {
                                    n2++;
                                }
                            }
                            if ((n2 < countComma) && ((nIn < n) || strSource.trim().equals(""))) {
                                Global.addMes("" + Integer.toString(nIn));
                                Global.addMes("countComma: " + Integer.toString(countComma));
                                Global.addMes("" + Integer.toString(n2));
                                Global.addMes("" + strSource);

                                // For a blank last row, items[nIn + 1] lies past the data; the
                                // reduced n then leaves this joined entry outside the range that
                                // is inserted later.
                                items[nIn] = items[nIn] + items[nIn + 1];
                                for (int i = nIn + 1; i < n; i++) {
                                    items[i] = items[i + 1];
                                }
                                n--;
                                nIn--;

                                countError++;
                                if (countError > 50) {
                                    showMes(R.string.meg_there_error_file);
                                    return false;
                                }
                            } else if (n2 != countComma) {
                                Global.addMes("" + Integer.toString(nIn));
                                Global.addMes("" + Integer.toString(n2));
                                Global.addMes("" + strSource);
                                showMes(R.string.meg_there_error_file);
                                return false;
                            } else {
                                countError = 0;
                            }
                        }
                        nIn++;
                    }

                    // syss collects the matched column names and sql one ? per name, both in
                    // header order; sqlHead becomes the full INSERT once the first data row
                    // arrives.
                    StringBuilder syss = new StringBuilder();
                    StringBuilder sql = new StringBuilder();
                    StringBuilder sqlHead = new StringBuilder();
                    int countInsert = 0;
                    int nRow = 0;
                    int nOut = -1;
                    int m = 0;
                    ArbDbStatement stat = null;
                    // Each of these stays 1 while the header lacks a GUID, Code or IsView column
                    // and becomes 0 when the header has one. While it is 1, the statement adds
                    // that column and fills it itself.
                    int countGuid = 1;
                    int countCode = 1;
                    int countIsView = 1;
                    // m walks the repaired lines and nOut counts them from 0, so nOut 0 is the
                    // header and nOut 1 the first data row.
                    for (m = 0; m <= n; m++) {
                        line = items[m];
                        nOut++;
                        if (nOut == 0) {
                            int j = -1;
                            // Header cells are split on the separator, trimmed and upper-cased. An
                            // empty cell, including one left by a leading separator, does not
                            // advance j, so header positions count only named cells. A trailing
                            // separator leaves an empty remainder, which ends the loop without
                            // adding a cell.
                            while (line.indexOf(comma) >= 0 || (!line.equals(""))) {
                                String strField = "";
                                if (line.indexOf(comma) >= 0) {
                                    if (line.indexOf(comma) == 0) {
                                        line = line.substring(1, line.length());
                                    } else {
                                        int c = line.indexOf(comma);
                                        strField = line.substring(0, c).trim().toUpperCase();
                                        line = line.substring(c + 1, line.length());
                                    }
                                } else {
                                    strField = line.trim().toUpperCase();
                                    line = "";
                                }

                                if (!strField.equals("")) {
                                    j++;
                                    String nameField = "";
                                    for (int i = 0; i < rowsSync.length; i++) {
                                        if (rowsSync[i].index == -1) {
                                            // A cell matches a column that is still unmatched in
                                            // any of these ways: the name is equal ignoring case,
                                            // or the cell equals the text Global.getLang returns
                                            // for the name, or, for the first cell only, the name
                                            // starts at index 1, which allows one leading
                                            // character before it. Only entries with index -1 are
                                            // tested, so each column takes the first cell that
                                            // matches it.
                                            boolean isMory = strField.toUpperCase().equals(rowsSync[i].name.toUpperCase())
                                                    || ((j == 0) && strField.toUpperCase().indexOf(rowsSync[i].name.toUpperCase()) == 1)
                                                    || strField.equals(Global.getLang(rowsSync[i].name))
                                                    || ((j == 0) && strField.indexOf(Global.getLang(rowsSync[i].name)) == 1);
                                            if (isMory) {
                                                rowsSync[i].index = j;
                                                nameField = rowsSync[i].name;
                                            }
                                        }
                                    }
                                    // A cell that matches no column adds nothing to the statement,
                                    // but j has already advanced, so data fields at that position
                                    // bind nothing.
                                    if (!nameField.equals("")) {
                                        if (!syss.toString().equals("")) {
                                            sql.append(", ");
                                            syss.append(", ");
                                        }
                                        syss.append(nameField);
                                        sql.append("?");
                                    }
                                }
                            }
                            // Only columns present both in rowsSync and in the header clear these
                            // flags. A GUID column that the table has but the header lacks keeps
                            // countGuid at 1.
                            for (int i = 0; i < rowsSync.length; i++) {
                                if (rowsSync[i].name.toUpperCase().equals("GUID")) {
                                    if (rowsSync[i].index != -1) {
                                        countGuid = 0;
                                    }
                                }
                                if (rowsSync[i].name.toUpperCase().equals("CODE")) {
                                    if (rowsSync[i].index != -1) {
                                        countCode = 0;
                                    }
                                }
                                if (rowsSync[i].name.toUpperCase().equals("ISVIEW")) {
                                    if (rowsSync[i].index != -1) {
                                        countIsView = 0;
                                    }
                                }
                            }
                        } else if (!syss.toString().equals("")) {
                            // Table-level work happens once, on the first data row, so an empty or
                            // header-only file neither deletes rows nor compiles a statement.
                            if (nOut == 1) {
                                if (isClearSatabaseBeforeSyncing) {
                                    String sqlDelete = " delete from " + nameTable;
                                    con.execute(sqlDelete);
                                }
                                // nRow starts at whatever Global.getMaxNumber reports for the
                                // table and goes up by one for each inserted row. It supplies
                                // Number and, where the column is added, Code.
                                nRow = Global.getMaxNumber(nameTable);
                                sqlHead.append(" insert into ");
                                sqlHead.append(nameTable);
                                sqlHead.append(" (");
                                sqlHead.append(syss.toString());

                                if (countGuid != 0) {
                                    sqlHead.append(", GUID");
                                }
                                if ((countCode != 0) && (!isAutoIncrement)) {
                                    sqlHead.append(", Code");
                                }
                                if ((countIsView != 0) && (!isAutoIncrement)) {
                                    sqlHead.append(", IsView");
                                }
                                // Worked example: the header Name,Price, for a table Items that is
                                // not in the isAutoIncrement list gives insert into Items (Name,
                                // Price, GUID, Code, IsView, Number) values (?, ?, ?, ?, ?, ?).
                                // Number is always the last column.
                                sqlHead.append(", Number) ");
                                sqlHead.append(" values ");
                                sqlHead.append(" (");
                                sqlHead.append(sql.toString());
                                if (countGuid != 0) {
                                    sqlHead.append(", ? ");
                                }
                                if ((countCode != 0) && (!isAutoIncrement)) {
                                    sqlHead.append(", ? ");
                                }
                                if ((countIsView != 0) && (!isAutoIncrement)) {
                                    sqlHead.append(", ? ");
                                }
                                sqlHead.append(", ?) ");

                                stat = this.con.compileStatement(sqlHead.toString());
                            }
                            if (stat != null) {
                                // k is the 1-based parameter index. Fields are read left to right,
                                // and each bound column advances k by one, so values bind in the
                                // same header order as the placeholders in sql.
                                int k = 0;
                                int j = -1;
                                try {
                                    // Data fields are split like header cells but keep their case,
                                    // and the last field is not trimmed. Unlike the header, an
                                    // empty field between two separators still advances j, so
                                    // header positions skip empty cells while data positions do
                                    // not.
                                    while ((line.indexOf(comma) >= 0) || (!line.equals(""))) {
                                        String strField = "";
                                        if (line.indexOf(comma) >= 0) {
                                            if (line.indexOf(comma) == 0) {
                                                line = line.substring(1, line.length());
                                            } else {
                                                int c = line.indexOf(comma);
                                                strField = line.substring(0, c).trim();
                                                line = line.substring(c + 1, line.length());
                                            }
                                        } else {
                                            strField = line;
                                            line = "";
                                        }

                                        j++;
                                        for (int i = 0; i < rowsSync.length; i++) {
                                            if (rowsSync[i].index == j) {
                                                // When the file carries a GUID, any existing row
                                                // with that GUID is deleted as soon as the field is
                                                // read, so the insert below replaces it. Single
                                                // quotes are doubled for the SQL literal.
                                                if (rowsSync[i].name.toUpperCase().equals("GUID")) {
                                                    String sqlUpdate = " delete from " + nameTable + " where GUID = '" + strField.replace("'", "''") + "'";
                                                    con.execute(sqlUpdate);
                                                }
                                                k++;
                                                // A field binds as an integer only when converting
                                                // it and printing it back gives its trimmed text. So
                                                // 42 qualifies, while 007 or 4.5 stays text, because
                                                // Integer.toString never writes leading zeros or a
                                                // decimal point. Code, Password and the Barcode
                                                // columns always bind as text, which keeps digit
                                                // strings such as 007 unchanged.
                                                if ((Integer.toString(ArbConvert.StrToInt(strField, -1)).equals(strField.trim())) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("CODE")) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("PASSWORD")) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("BARCODE")) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("BARCODE2")) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("BARCODE3")) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("BARCODE4")) &&
                                                        (!rowsSync[i].name.toUpperCase().equals("BARCODE5"))) {
                                                    stat.bindInt(k, ArbConvert.StrToInt(strField, 1));
                                                } else {
                                                    // A ModifiedDate value that failed the integer test
                                                    // is replaced by the current date-time. All other
                                                    // text goes through Global.restoreCurrect before
                                                    // binding.
                                                    if (rowsSync[i].name.toUpperCase().equals("MODIFIEDDATE")) {
                                                        stat.bindDateTime(k, Global.getDateTimeNow());
                                                    } else {
                                                        stat.bindStr(k, Global.restoreCurrect(strField));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // k stays 0 for a row where no field matched a column, such as
                                    // a blank line. Nothing is inserted for that row and nRow does
                                    // not move.
                                    if (k != 0) {
                                        nRow++;
                                        if (countGuid != 0) {
                                            k++;
                                            stat.bindGuid(k, Global.newGuid());
                                        }
                                        if ((countCode != 0) && (!isAutoIncrement)) {
                                            k++;
                                            stat.bindInt(k, nRow);
                                        }
                                        if ((countIsView != 0) && (!isAutoIncrement)) {
                                            k++;
                                            stat.bindInt(k, 1);
                                        }
                                        // Number takes the slot after the last one bound. In the
                                        // Items example, the data fill slots 1 and 2, GUID slot 3,
                                        // Code slot 4 with nRow, IsView slot 5 with 1, and Number
                                        // slot 6 with nRow. With a starting nRow of 10, the first
                                        // row gets Code 11 and Number 11.
                                        stat.bindInt(k + 1, nRow);
                                        stat.executeInsert();
                                        countInsert++;
                                    }
                                } catch (Exception ex) {
                                    showMes(R.string.error_occurred_download);
                                    Global.addError("", ex);
                                    return false;
                                }
                            }
                        }
                    }
                    // For tables outside this list, an empty or null LatinName is filled from Name
                    // after every import, even one that inserted nothing. The list is matched
                    // ignoring case, unlike isAutoIncrement, and it does not include UserPower.
                    if (!nameTable.toUpperCase().equals("BILLS")) {
                        if (!nameTable.toUpperCase().equals("BILLITEMS")) {
                            if (!nameTable.toUpperCase().equals("ENTRYBONDS")) {
                                if (!nameTable.toUpperCase().equals("ENTRYBONDSITEMS")) {
                                    if (!nameTable.toUpperCase().equals("BONDS")) {
                                        if (!nameTable.toUpperCase().equals("POS")) {
                                            if (!nameTable.toUpperCase().equals("POSITEMS")) {
                                                String sqlUpdate = " Update " + nameTable + " set  LatinName = Name  where COALESCE(LatinName, '') = '' ";
                                                con.execute(sqlUpdate);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((countInsert != 0)) {
                        showMes(Global.getLang(R.string.synchronization_process_successfully) + " " + Global.getLang(nameTable) + ": " + Integer.toString(countInsert));
                    }
                    // On MSSQL connections, correctTable then replaces the remaining NULLs with
                    // type defaults.
                    if (con.typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                        correctTable(nameTable);
                    }
                    return true;
                } finally {
                    // Closing the BufferedReader also closes the reader and stream beneath it,
                    // which covers the asset stream.
                    if (!isFromAssets) {
                        inputStream.close();
                    }
                    dataInputStream.close();
                }
            }
        } catch (Exception ex) {
            showMes("There is an error in the file");
            Global.addError("", ex);
        }
        return false;
    }

    /**
     * Writes a template that holds only the header, with every column getFieldTable reports.
     */
    public void defaultTable(String nameTable) {
        String[] rows = null;
        rows = getFieldTable(nameTable);
        defaultTable(nameTable, rows);
    }

    /**
     * Returns false when getFieldTable failed and gave null.
     */
    public boolean defaultTable(String nameTable, String[] rows) {
        if (rows == null) return false;
        RowSync[] rowsSync = new RowSync[rows.length];
        try {
            for (int i = 0; i < rows.length; i++) {
                rowsSync[i] = new RowSync(rows[i]);
            }
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return defaultTable(nameTable, rowsSync);
    }

    /**
     * Creates defPath/<table>.csv under external storage holding only the column names, each
     * followed by the default comma, and then a newline. For GUID and Name the content is
     * GUID,Name, followed by the line break. An existing file is left alone and reported. Any
     * exception is dropped without a message, and false is returned.
     */
    public boolean defaultTable(String nameTable, RowSync[] rowsSync) {
        String comma = comma1;
        try {
            String filename = defPath + nameTable + ".csv";
            if (ArbDbSdcard.canWriteDirectoryExternal()) {
                File dir = ArbDbSdcard.getDirectoryExternal();
                ArbDbSdcard.createDirExternal(defPath);
                File file = new File(dir, filename);
                if (file.exists()) {
                    showMes(R.string.meg_file_already_exists_complete_process);
                    return false;
                } else {
                    dir = ArbDbSdcard.getDirectoryExternal();
                    file = new File(dir, filename);
                    FileOutputStream fOut = new FileOutputStream(file);
                    byte[] data = new byte[]{};
                    fOut.write(data);
                    // The text is written as UTF-8, whatever the platform default is.
                    OutputStreamWriter writer1 = new OutputStreamWriter(fOut, Charset.forName("UTF-8").newEncoder());

                    for (int i = 0; i < rowsSync.length; i++) {
                        writer1.append(rowsSync[i].name);
                        writer1.append(comma);
                    }
                    writer1.append("\n");
                    writer1.flush();
                    writer1.close();
                    showMes(R.string.meg_create_file_been_successfully);
                    return true;
                }
            } else {
                showMes(R.string.meg_have_permission_create_file);
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean export(String nameTable) {
        String[] rows = null;
        rows = getFieldTable(nameTable);
        return export(nameTable, rows);
    }

    public boolean export(String nameTable, String[] rows) {
        if (rows == null) return false;
        RowSync[] rowsSync = new RowSync[rows.length];
        try {
            for (int i = 0; i < rows.length; i++) {
                rowsSync[i] = new RowSync(rows[i]);
            }
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return export(nameTable, rowsSync);
    }

    /**
     * Exports only GUID and LatinName. It writes to the same <table>.csv name as export, so it
     * refuses to run when a full export of that table is already there.
     */
    public boolean exportName(String nameTable) {
        RowSync[] rowsSync = new RowSync[2];
        try {
            rowsSync[0] = new RowSync("GUID");
            rowsSync[1] = new RowSync("LatinName");
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return export(nameTable, rowsSync);
    }

    /**
     * Writes the given columns of every row to defPath/<table>.csv under external storage. The
     * first line lists the names; each row then starts on a new line, every value passes through
     * Global.currectString and is followed by a comma, and the file ends with a newline. The file
     * must not exist yet. The header layout is the one importTable reads, so an exported file can
     * be imported again.
     */
    public boolean export(String nameTable, RowSync[] rowsSync) {
        String comma = comma1;
        try {
            String fields = "";
            String filename = defPath + nameTable + ".csv";
            if (!ArbDbSdcard.canWriteDirectoryExternal()) {
                showMes(R.string.meg_have_permission_create_file);
                return false;
            } else {
                File dir = ArbDbSdcard.getDirectoryExternal();
                ArbDbSdcard.createDirExternal(defPath);
                File file = new File(dir, filename);
                if (file.exists()) {
                    showMes(R.string.meg_file_already_exists_complete_process);
                    return false;
                }
                try {
                    dir = ArbDbSdcard.getDirectoryExternal();
                    file = new File(dir, filename);
                    FileOutputStream fOut = new FileOutputStream(file);
                    byte[] data = new byte[]{};
                    fOut.write(data);
                    OutputStreamWriter writer1 = new OutputStreamWriter(fOut, Charset.forName("UTF-8").newEncoder());
                    for (int i = 0; i < rowsSync.length; i++) {
                        if (!fields.equals("")) {
                            fields += ", ";
                        }
                        fields += rowsSync[i].name;
                        writer1.append(rowsSync[i].name);
                        writer1.append(comma);
                    }
                    // The same names serve as the SELECT list and, through cur.getStr, as the keys
                    // for reading each value back.
                    final String query = " SELECT " + fields + " from " + nameTable;
                    ArbDbCursor cur = null;
                    try {
                        cur = this.con.rawQuery(query);
                        // Each row is preceded by its own newline, so an empty table still yields
                        // the header and one final newline.
                        cur.moveToFirst();
                        while (!cur.isAfterLast()) {
                            writer1.append("\n");
                            for (int i = 0; i < rowsSync.length; i++) {
                                if (!fields.equals("")) {
                                    fields += ", ";
                                }
                                fields += rowsSync[i].name;
                                writer1.append(Global.currectString(cur.getStr(rowsSync[i].name)));
                                writer1.append(comma);
                            }
                            cur.moveToNext();
                        }
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                    writer1.append("\n");
                    writer1.flush();
                    writer1.close();
                    showMes(R.string.meg_export_file_been_successfully);
                    return true;
                } catch (Exception ex) {
                    Global.addError("", ex);
                    showMes(R.string.meg_error_occurred_export_process);
                    return false;
                }
            }
        } catch (Exception ex) {
            Global.addError("", ex);
            showMes(R.string.meg_error_occurred_export_process);
        }
        return false;
    }

    public String exportFile(String nameTable) {
        String[] rows = null;
        rows = getFieldTable(nameTable);
        return exportFile(nameTable, rows);
    }

    public String exportFile(String nameTable, String[] rows) {
        if (rows == null) return "";
        RowSync[] rowsSync = new RowSync[rows.length];
        try {
            for (int i = 0; i < rows.length; i++) {
                rowsSync[i] = new RowSync(rows[i]);
            }
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return exportFile(nameTable, rowsSync);
    }

    /**
     * Builds the same layout as export in memory, but separates rows with enter instead of a
     * newline. Worked example: columns GUID and Name with one row g1, Cash give
     * GUID,Name,;g1,Cash,; which importFile accepts. Any failure is logged and an empty string is
     * returned.
     */
    public String exportFile(String nameTable, RowSync[] rowsSync) {
        String comma = comma1;
        String fields = "";
        String strOut = "";
        try {
            for (int i = 0; i < rowsSync.length; i++) {
                if (!fields.equals("")) {
                    fields += ", ";
                }
                fields += rowsSync[i].name;
                strOut += rowsSync[i].name;
                strOut += comma;
            }
            final String query = " SELECT " + fields + " from " + nameTable;
            ArbDbCursor cur = null;
            try {
                cur = this.con.rawQuery(query);
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // enter goes before each row rather than after it, so the header ends at the
                    // first ';' and a table with no rows returns the header followed by a single
                    // ';'.
                    strOut += enter;
                    for (int i = 0; i < rowsSync.length; i++) {
                        if (!fields.equals("")) {
                            fields += ", ";
                        }
                        fields += rowsSync[i].name;
                        strOut += Global.currectString(cur.getStr(rowsSync[i].name));
                        strOut += comma;
                    }
                    cur.moveToNext();
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            strOut += enter;
            return strOut;
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return "";
    }

    public void importFile(String nameTable, String list) {
        String[] rows = null;
        rows = getFieldTable(nameTable);
        importFile(nameTable, rows, list);
    }

    public boolean importFile(String nameTable, String[] rows, String list) {
        try {
            RowSync[] rowsSync = new RowSync[rows.length];
            for (int i = 0; i < rows.length; i++) {
                rowsSync[i] = new RowSync(rows[i]);
            }
            return importFile(nameTable, rowsSync, list);
        } catch (Exception ex) {
            Global.addError("", ex);
        }
        return false;
    }

    /**
     * Loads the string form made by exportFile inside a transaction on Global.con(). The first
     * ';'-separated part is the header, and each later part is a data row, parsed and bound as in
     * importTable. Unlike importTable, it always deletes every row of the table before the first
     * insert, and it has no row-joining repair, no per-GUID delete and no ModifiedDate
     * substitution. Returns true when the pass finishes, whether or not anything was inserted.
     */
    public boolean importFile(String nameTable, RowSync[] rowsSync, String list) {
        boolean isAutoIncrement = (nameTable.equals("Bills") || nameTable.equals("BillItems")
                || nameTable.equals("EntryBonds") || nameTable.equals("EntryBondsItems")
                || nameTable.equals("Bonds") || nameTable.equals("Pos")
                || nameTable.equals("PosItems") || nameTable.equals("UserPower"));
        String comma = comma1;
        try {
            Global.con().transactionBegin();
            StringBuilder syss = new StringBuilder();
            StringBuilder sql = new StringBuilder();
            StringBuilder sqlHead = new StringBuilder();
            int countInsert = 0;
            int nOut = -1;
            String line = "";
            String strOut = list;
            boolean countGuid = true;
            boolean countCode = true;
            boolean countIsView = true;
            int nRow = 0;
            ArbDbStatement stat = null;
            // A part is taken only while a ';' appears after index 0. Text after the last ';' is
            // never read, and an empty part at the front ends the loop. Each part is trimmed
            // before parsing.
            while (strOut.indexOf(enter) > 0) {
                int e = strOut.indexOf(enter);
                String line1 = strOut.substring(0, e).trim();
                strOut = strOut.substring(e + 1, strOut.length());
                nOut++;
                if (nOut == 0) {
                    int j = -1;
                    line = line1;
                    while (line.indexOf(comma) >= 0 || (!line.equals(""))) {
                        String strField = "";
                        if (line.indexOf(comma) >= 0) {
                            if (line.indexOf(comma) == 0) {
                                line = line.substring(1, line.length());
                            } else {
                                int c = line.indexOf(comma);
                                strField = line.substring(0, c).trim().toUpperCase();
                                line = line.substring(c + 1, line.length());
                            }
                        } else {
                            strField = line.trim().toUpperCase();
                            line = "";
                        }
                        if (!strField.equals("")) {
                            j++;
                            String nameField = "";
                            for (int i = 0; i < rowsSync.length; i++) {
                                if (rowsSync[i].index == -1) {
                                    // The same matching as in importTable, except that for the
                                    // first cell the column name may appear anywhere inside it,
                                    // not only from index 1.
                                    if (strField.toUpperCase().equals(rowsSync[i].name.toUpperCase())
                                            || ((j == 0) && strField.toUpperCase().indexOf(rowsSync[i].name.toUpperCase()) >= 0)
                                            || strField.equals(Global.getLang(rowsSync[i].name))
                                            || ((j == 0) && strField.indexOf(Global.getLang(rowsSync[i].name)) >= 0)) {
                                        rowsSync[i].index = j;
                                        nameField = rowsSync[i].name;
                                    }
                                }
                            }
                            if (!nameField.equals("")) {
                                if (!syss.toString().equals("")) {
                                    sql.append(", ");
                                    syss.append(", ");
                                }
                                syss.append(nameField);
                                sql.append("?");
                            }
                        }
                    }
                    for (int i = 0; i < rowsSync.length; i++) {
                        if (rowsSync[i].name.toUpperCase().equals("GUID")) {
                            if (rowsSync[i].index != -1) {
                                countGuid = false;
                            }
                        }
                        if (rowsSync[i].name.toUpperCase().equals("CODE")) {
                            if (rowsSync[i].index != -1) {
                                countCode = false;
                            }
                        }
                        if (rowsSync[i].name.toUpperCase().equals("ISVIEW")) {
                            if (rowsSync[i].index != -1) {
                                countIsView = false;
                            }
                        }
                    }
                } else {
                    if (!syss.toString().equals("")) {
                        // The table is emptied on the first data row, inside the transaction, so a
                        // rollback restores it.
                        if (nOut == 1) {
                            String sqlUpdate = "";
                            sqlUpdate = " delete from " + nameTable;
                            con.execute(sqlUpdate);
                            nRow = Global.getMaxNumber(nameTable);
                            sqlHead.append(" insert into ");
                            sqlHead.append(nameTable);
                            sqlHead.append(" (");
                            sqlHead.append(syss.toString());
                            if (countGuid) {
                                sqlHead.append(", GUID");
                            }
                            if (countCode && !isAutoIncrement) {
                                sqlHead.append(", Code");
                            }
                            if (countIsView && !isAutoIncrement) {
                                sqlHead.append(", IsView");
                            }
                            sqlHead.append(", Number) ");
                            sqlHead.append(" values ");
                            sqlHead.append(" (");
                            sqlHead.append(sql.toString());
                            if (countGuid) {
                                sqlHead.append(", ? ");
                            }
                            if (countCode && !isAutoIncrement) {
                                sqlHead.append(", ? ");
                            }
                            if (countIsView && !isAutoIncrement) {
                                sqlHead.append(", ? ");
                            }
                            sqlHead.append(", ?) ");
                            stat = this.con.compileStatement(sqlHead.toString());
                        }

                        if (stat != null) {
                            int k = 0;
                            line = line1;
                            int j = -1;
                            while ((line.indexOf(comma) >= 0) || (!line.equals(""))) {
                                String strField = "";
                                if (line.indexOf(comma) >= 0) {
                                    if (line.indexOf(comma) == 0) {
                                        line = line.substring(1, line.length());
                                    } else {
                                        int c = line.indexOf(comma);
                                        strField = line.substring(0, c).trim();
                                        line = line.substring(c + 1, line.length());
                                    }
                                } else {
                                    strField = line;
                                    line = "";
                                }
                                j++;
                                for (int i = 0; i < rowsSync.length; i++) {
                                    if (rowsSync[i].index == j) {
                                        k++;
                                        if ((Integer.toString(ArbConvert.StrToInt(strField, -1)).equals(strField.trim())) &&
                                                (!rowsSync[i].name.toUpperCase().equals("CODE")) &&
                                                (!rowsSync[i].name.toUpperCase().equals("PASSWORD")) &&
                                                (!rowsSync[i].name.toUpperCase().equals("BARCODE")) &&
                                                (!rowsSync[i].name.toUpperCase().equals("BARCODE2")) &&
                                                (!rowsSync[i].name.toUpperCase().equals("BARCODE3")) &&
                                                (!rowsSync[i].name.toUpperCase().equals("BARCODE4")) &&
                                                (!rowsSync[i].name.toUpperCase().equals("BARCODE5"))) {
                                            stat.bindInt(k, ArbConvert.StrToInt(strField, 1));
                                        } else {
                                            stat.bindStr(k, Global.restoreCurrect(strField));
                                        }
                                    }
                                }
                            }
                            if (k != 0) {
                                nRow++;
                                if (countGuid) {
                                    k++;
                                    stat.bindGuid(k, Global.newGuid());
                                }
                                if (countCode && !isAutoIncrement) {
                                    k++;
                                    stat.bindInt(k, nRow);
                                }
                                if (countIsView && !isAutoIncrement) {
                                    k++;
                                    stat.bindInt(k, 1);
                                }
                                stat.bindInt(k + 1, nRow);
                                countInsert++;
                                stat.executeInsert();
                            }
                        }
                    }
                }
            }
            // Commits only when at least one row was inserted. Otherwise the rollback also undoes
            // the delete above and leaves the table as it was.
            if (countInsert != 0) {
                Global.con().transactionSuccess();
            } else {
                Global.con().transactionRollback();
            }
            return true;
        } catch (Exception ex) {
            // Any exception rolls back the whole import, including the delete.
            Global.addError("", ex);
            Global.con().transactionRollback();
        }
        return false;
    }

    /**
     * Replaces NULLs column by column with a default chosen by type: 0 for int and float, the
     * current date-time in quotes for datetime, and '' for types not tested here. The column list
     * comes from the connection, so every column of the table is visited. An exception stops the
     * loop and leaves the later columns unchanged.
     */
    public void correctTable(String nameTable) {
        try {
            Global.addMes("correctTable: " + nameTable);
            ArbSQLClass.FieldTable[] fieldTable = this.con.getFieldTable(nameTable);
            for (int i = 0; i < fieldTable.length; i++) {
                String nameField = fieldTable[i].Name;
                String defValue = "''";
                String type = fieldTable[i].TypeText;
                if (type.equals("int") || type.equals("float")) {
                    defValue = "0";
                } else if (type.equals("datetime")) {
                    defValue = "'" + Global.getDateTimeNow() + "'";
                } else if (type.equals("uniqueidentifier")) {
                    defValue = "";
                }
                StringBuilder sql = new StringBuilder();
                sql.append(" update ");
                sql.append(nameTable);
                sql.append(" set ");
                sql.append(nameField);
                sql.append(" = ");
                sql.append(defValue);
                sql.append(" where ");
                sql.append(nameField);
                sql.append(" IS NULL ");
                con.execute(sql.toString());
            }
        } catch (Exception ex) {
            Global.addError("", ex);
        }
    }

    /**
     * Renames rows of nameTable from a raw resource, running one UPDATE per usable line. A line
     * that lacks a comma, or starts with one, is skipped, because indexOf must be above 0.
     */
    public void changeLanguageTable(String nameTable, int fileId) {
        try {
            InputStream is = null;
            is = Global.act.getResources().openRawResource(fileId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Each line holds the GUID and the new name, separated by a comma
                if (line.indexOf(",") > 0) {
                    int i = line.indexOf(",");
                    String guid = line.substring(0, i).trim();
                    String name = line.substring(i + 1, line.length());
                    // Only the text up to a second comma is kept, and it is trimmed only in that
                    // case. For example, abc,Cash,x sets Name to Cash, while abc, Cash keeps the
                    // leading space.
                    if (name.indexOf(",") > 0) {
                        int e = name.indexOf(",");
                        name = name.substring(0, e).trim();
                    }
                    String sql = " update " + nameTable + " set  Name = '" + name + "'  where GUID = '" + guid + "' ";
                    con.execute(sql);
                }
            }
            // The readers are closed only after every line succeeded; an exception goes straight
            // to the catch.
            is.close();
            reader.close();
        } catch (Exception ex) {
            Global.addError("", ex);
        }
    }

    /**
     * Adds Permanences rows from a file whose lines give an employee code and then a date-time.
     * Lines are loaded and repaired as in importTable, and then every line, the first one
     * included, is looked up. A new row is inserted only when the code matches an employee in
     * Employees and that employee has no Permanences row with the same DateTime. Codes with no
     * employee are collected and shown in one message. Returns false for an empty path, missing
     * permission, a missing file or a file error.
     */
    public boolean importEmployee(String fullPathFile, ArbDbStyleActivity act) {
        if (fullPathFile.equals("")) {
            return false;
        } else {
            String notFounds = "";
            String comma = comma1;
            try {
                File file = null;
                InputStream inputStream;
                InputStreamReader fileInputStream;
                BufferedReader dataInputStream;

                // Numbering continues from the largest Number already in Permanences. Each insert
                // uses the next value for Number and, as text, for Code, Name and LatinName.
                int maxLatinName = Global.con().getValueMax("Permanences", "Number", "");
                if (!ArbDbSdcard.canWriteDirectoryExternal()) {
                    showMes(R.string.mes_permission_create_file);
                    return false;
                } else {
                    ArbDbSdcard.getDirectoryExternal();
                    file = new File(fullPathFile);

                    if (!file.exists()) {
                        return false;
                    }
                    inputStream = new FileInputStream(file);
                    fileInputStream = new InputStreamReader(inputStream);
                    dataInputStream = new BufferedReader(fileInputStream);
                    try {
                        String line = "";
                        int n = -1;
                        String[] items = new String[200000];
                        while ((line = dataInputStream.readLine()) != null) {
                            n++;
                            items[n] = line;
                        }

                        // Rows with fewer separators than the first row are joined with the next row; a blank
                        // last row is dropped, any other short last row has nothing to join and is a file error
                        int countComma = 0;
                        int countError = 0;
                        int nIn = 0;
                        while (nIn <= n) {
                            String strSource = items[nIn];
                            // The first line sets the separator and the separator count. There is
                            // no header, and the same line is imported as data later.
                            if (nIn == 0) {
                                comma = getComma(strSource);
                                for (int i = 0; i < strSource.length() - 1; i++) {
                                    if (strSource.substring(i, i + 1).equals(comma)) {
                                        countComma++;
                                    }
                                }
                                Global.addMes("comma: %" + comma + "%");
                                Global.addMes("CountComma: " + Integer.toString(countComma));
                            } else {
                                int countTmp = 0;
                                for (int i = 0; i < strSource.length() - 1; i++) {
                                    if (strSource.substring(i, i + 1).equals(comma)) {
                                        countTmp++;
                                    }
                                }
                                // The same repair as in importTable: a short line is joined with
                                // the next one, a blank last line is dropped, and more than 50
                                // joins in a row fail the import.
                                if ((countTmp < countComma) && ((nIn < n) || strSource.trim().equals(""))) {
                                    Global.addMes("" + Integer.toString(nIn));
                                    Global.addMes("countComma: " + Integer.toString(countComma));
                                    Global.addMes("" + Integer.toString(countTmp));
                                    Global.addMes("" + strSource);

                                    items[nIn] = items[nIn] + items[nIn + 1];
                                    for (int i = nIn + 1; i < n; i++) {
                                        items[i] = items[i + 1];
                                    }
                                    n--;
                                    nIn--;
                                    countError++;
                                    if (countError > 50) {
                                        showMes(R.string.meg_there_error_file);
                                        return false;
                                    }
                                } else if (countTmp != countComma) {
                                    Global.addMes("" + Integer.toString(nIn));
                                    Global.addMes("" + Integer.toString(countTmp));
                                    Global.addMes("" + strSource);
                                    showMes(R.string.meg_there_error_file);
                                    return false;
                                } else {
                                    countError = 0;
                                }
                            }
                            nIn++;
                        }

                        StringBuilder sql = new StringBuilder();
                        int countInsert = 0;
                        int nOut = -1;
                        String code = "";
                        String date = "";
                        int m = 0;
                        ArbDbStatement stat = null;
                        for (m = 0; m <= n; m++) {
                            line = items[m];
                            nOut++;
                            // Only the first pass compiles the fixed twelve-column statement; the
                            // parsing below still runs for that same line.
                            if (nOut == 0) {
                                sql.append(" insert into Permanences ");
                                sql.append(" (");
                                sql.append("Number, Code, Name, LatinName, GUID, Date, DateTime, EmployeeGUID, Notes, IsView, ModifiedDate, UserGUID");
                                sql.append(") ");
                                sql.append(" values ");
                                sql.append(" (");
                                sql.append("?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?");
                                sql.append(") ");
                                stat = this.con.compileStatement(sql.toString());
                            }
                            try {
                                int i = -1;
                                // Only the first two fields are kept, as code and date. Both
                                // variables carry over from one line to the next, so a line with a
                                // single field reuses the previous line's date.
                                while ((line.indexOf(comma) >= 0) || (!line.equals(""))) {
                                    String strField = "";
                                    if (line.indexOf(comma) >= 0) {
                                        if (line.indexOf(comma) == 0) {
                                            line = line.substring(1, line.length());
                                        } else {
                                            int c = line.indexOf(comma);
                                            strField = line.substring(0, c).trim();
                                            line = line.substring(c + 1, line.length());
                                        }
                                    } else {
                                        strField = line;
                                        line = "";
                                    }
                                    i++;
                                    if (i == 0) {
                                        code = strField;
                                    }
                                    if (i == 1) {
                                        date = strField;
                                    }
                                }

                                // The Employees lookup by Code returns the employee GUID, held in
                                // country; an empty result counts as no matching employee.
                                String country = Global.con().getValueGuid("Employees", "GUID", "Code = '" + code.replace("'", "''") + "'");
                                if (!country.equals("")) {
                                    // Duplicate check: an employee who already holds a row with
                                    // the same DateTime text gets no second row, so importing the
                                    // same file twice adds nothing new.
                                    String where = "EmployeeGUID = '" + country + "' and DateTime = '" + date.replace("'", "''") + "'";
                                    int count = Global.con().getCount("Permanences", where);
                                    if (count == 0) {
                                        countInsert++;
                                        maxLatinName++;
                                        // maxLatinName is raised before binding, so with a largest
                                        // Number of 40 the first new row gets Number 40 + 1 = 41
                                        // and the text 41 in Code, Name and LatinName.
                                        stat.bindInt(1, maxLatinName);
                                        stat.bindStr(2, Integer.toString(maxLatinName));
                                        stat.bindStr(3, Integer.toString(maxLatinName));
                                        stat.bindStr(4, Integer.toString(maxLatinName));
                                        stat.bindGuid(5, Global.newGuid());
                                        // Date gets the value normalized by
                                        // ArbDbFormat.correctDate, while DateTime keeps the field
                                        // exactly as read.
                                        stat.bindDate(6, ArbDbFormat.correctDate(date));
                                        stat.bindDateTime(7, date);
                                        stat.bindGuid(8, country);
                                        stat.bindStr(9, "");
                                        stat.bindBool(10, true);
                                        stat.bindDateTime(11, Global.getDateTimeNow());
                                        stat.bindGuid(12, Global.userGUID);
                                        stat.executeInsert();
                                    }
                                } else {
                                    // notFounds is a list in which each code ends with a newline.
                                    // Wrapping both sides in newlines makes the check match whole
                                    // codes: with 12 already listed, code 1 is still added, while
                                    // a repeated 12 is not.
                                    if (("\n" + notFounds).indexOf("\n" + code + "\n") < 0) {
                                        notFounds += code + "\n";
                                    }
                                }
                            } catch (Exception ex) {
                                // A failure on any line stops the import, and rows inserted for
                                // earlier lines stay.
                                showMes(R.string.error_occurred_download);
                                Global.addError("", ex);
                                return false;
                            }
                        }
                        if (countInsert != 0) {
                            Global.addMes("countInsert: " + Integer.toString(countInsert));
                            showMes(Global.getLang(R.string.synchronization_process_successfully) + " " + Global.getLang(R.string.record) + ": " + Integer.toString(countInsert));
                        }
                        return true;
                    } finally {
                        inputStream.close();
                        dataInputStream.close();
                    }
                }
            } catch (Exception ex) {
                showMes("There is an error in the file");
                Global.addError("", ex);
            } finally {
                // Runs after every path through the try, including the one that returns true, so
                // codes without an employee are reported however the import ended.
                if (!notFounds.equals("")) {
                    new ArbDbMessage(act, true, Global.getLang(R.string.meg_following_codes_not_found), notFounds);
                }
            }
        }
        return false;
    }

}
