/*
 * Each test opens a fresh SQLite database named data through ArbDbSQL and closes it afterwards.
 * The database has one Items table with int, text, float, bit, datetime, GUID and nullable text
 * columns. insert adds a row through a compiled statement with fixed values and a null Notes; name
 * reads one row's Name, with none as the fallback. The tests cover typed reads, updates, rollback,
 * plain and zip backup with restore, and refusing a file that is not a database.
 */
package com.dalvevex.arbsqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The SQLite2 back end, cursor and statement, all reached through ArbDbSQL. */
@RunWith(RobolectricTestRunner.class)
public class ArbDbSQLiteTest {
    private static final String GUID = "0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283";
    private static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ArbDbSQL con;

    @Before
    public void setUp() {
        con = new ArbDbSQL(RuntimeEnvironment.getApplication(), "data", false);
        assertTrue(con.open());
        assertTrue(con.execute("create table Items (ID int, Name varchar(50), Price float, IsView bit,"
                + " Date datetime, GUID uniqueidentifier, Notes varchar(50))"));
    }

    @After
    public void tearDown() {
        con.close();
    }

    private void insert(int id, String name) throws Exception {
        ArbDbStatement s = con.compileStatement("insert into Items (ID, Name, Price, IsView, Date, GUID, Notes)"
                + " values (?, ?, ?, ?, ?, ?, ?)");
        s.bindInt(1, id);
        s.bindStr(2, name);
        s.bindDouble(3, 12.5);
        s.bindBool(4, true);
        s.bindDateTime(5, "2024-03-05 14:30:00");
        s.bindGuid(6, GUID);
        // Notes is bound as null so the read test can check what each getter returns for a null
        // column.
        s.bindStr(7, null);
        s.executeInsert();
    }

    private String name(int id) {
        return con.getValueSQL("select Name from Items where ID = " + id, "Name", "none");
    }

    @Test
    public void boundValuesReadBackByNameAndIndex() throws Exception {
        insert(7, "Tea");
        ArbDbCursor c = con.rawQuery("select * from Items");
        try {
            assertEquals(1, c.getCountRow());
            // The cursor is already on the first row without a moveToFirst call.
            assertFalse(c.isAfterLast());
            assertEquals(7, c.getInt("ID"));
            // Column lookup by name ignores case, so name finds Name.
            assertEquals("Tea", c.getStr("name"));
            assertEquals(12.5, c.getDouble("Price"), 0);
            assertTrue(c.getBool("IsView"));
            assertEquals("2024-03-05 14:30:00", c.getDateTime("Date"));
            // getDate keeps the day and sets the time to zero, in the same text form that
            // getDateTime uses.
            assertEquals("2024-03-05 00:00:00", c.getDate("Date"));
            assertEquals(GUID, c.getGuid("GUID"));
            // The null Notes column reads as each type's empty value: empty text, an all-zero GUID
            // and 0.
            assertEquals("", c.getStr("Notes"));
            assertEquals(ZERO_GUID, c.getGuid("Notes"));
            assertEquals(0, c.getInt("Notes"));

            assertEquals("Tea", c.getStr(c.getColumnIndex("Name")));
            // Index-based reads count from 0 in the select * column order, so 2 is Price and 5 is
            // GUID.
            assertEquals(12.5, c.getDouble(2), 0);
            assertEquals(GUID, c.getGuid(5));
            assertEquals("Name", c.getColumnName(1));
            assertEquals(7, c.getColumnCount());
            c.moveToNext();
            assertTrue(c.isAfterLast());
        } finally {
            c.close();
        }
    }

    @Test
    public void statementUpdatesRow() throws Exception {
        insert(1, "Tea");
        ArbDbStatement s = con.compileStatement("update Items set Name = ?, IsView = ? where ID = ?");
        s.bindStr(1, "Coffee");
        s.bindBool(2, false);
        s.bindInt(3, 1);
        s.executeUpdate();

        assertEquals("Coffee", name(1));
        assertFalse(con.getBoolSQL("select IsView from Items where ID = 1", "IsView", true));
    }

    @Test
    public void rolledBackTransactionLeavesNoRow() throws Exception {
        // Turned on before transactionBegin; the test relies on it for the rollback to remove the
        // insert.
        con.IsTransaction = true;
        con.transactionBegin();
        insert(1, "Tea");
        con.transactionRollback();

        assertEquals(0, con.getCount("Items"));
    }

    @Test
    public void backupIsRestoredOverChangedData() throws Exception {
        insert(1, "Tea");
        File backup = new File(tmp.getRoot(), "data_1.gbak");
        // With false, a plain .gbak file is written. The test then renames the row and adds
        // another, so the restore must bring back exactly the backed-up state.
        assertTrue(con.backupDB(backup, "done", false));
        con.execute("update Items set Name = 'Coffee'");
        insert(2, "Milk");

        assertTrue(con.restoreDB(backup, ""));

        assertEquals("Tea", name(1));
        // A count of 1 shows that the row added after the backup is also gone, not only that the
        // renamed row was reverted.
        assertEquals(1, con.getCount("Items"));
    }

    @Test
    public void zipBackupIsWrittenBesideTheNameAndRestored() throws Exception {
        insert(1, "Tea");
        File backup = new File(tmp.getRoot(), "data_1.gbak");
        // With true, the backup goes to a .zip with the same base name, and no .gbak is left
        // behind.
        assertTrue(con.backupDB(backup, "done", true));
        File zip = new File(tmp.getRoot(), "data_1.zip");
        assertTrue(zip.exists());
        assertFalse(backup.exists());
        con.execute("delete from Items");

        assertTrue(con.restoreDB(zip, ""));

        assertEquals("Tea", name(1));
    }

    @Test
    public void fileThatIsNoDatabaseIsRefusedAndDataKept() throws Exception {
        insert(1, "Tea");
        File bad = tmp.newFile("temporary..gbak");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // 4096 zero bytes give a file that is not a SQLite database.
            out.write(new byte[4096]);
        }

        // restoreDB reports the failure, and the open database still has its row, so the refused
        // file did not replace the data.
        assertFalse(con.restoreDB(bad, ""));

        assertEquals("Tea", name(1));
    }
}
