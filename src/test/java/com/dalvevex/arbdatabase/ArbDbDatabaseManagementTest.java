/*
 * Uses the database-management dialog to add two SQLite entries and open the second one. addSQLite
 * presses Add, fills in the name in the field dialog that opens, and saves. MainActivity overrides
 * openDB to record the connection instead of opening it. The test first counts the visible rows in
 * the db table, because the list shows those rows followed by the two new ones.
 */
package com.dalvevex.arbdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvevex.arbsqlserver.ArbSQLClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArbDbDatabaseManagementTest {

    public static class MainActivity extends ArbDbMainActivity {
        ArbSQLClass.TConnection opened;

        @Override
        public boolean openDB(ArbSQLClass.TConnection connection) {
            opened = connection;
            return true;
        }
    }

    private static void addSQLite(Dialog manage, String name) {
        manage.findViewById(R.id.buttonAdd).performClick();
        // The field dialog is the newest one shown. The management dialog is passed in, so
        // addSQLite can be called more than once on it.
        Dialog field = ShadowDialog.getLatestDialog();
        ((EditText) field.findViewById(R.id.editName)).setText(name);
        field.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void addsTwoSQLiteDatabasesAndOpensTheChosenOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        ArbDbGlobal.activity = main;
        // Opens the app's own database, whose db table supplies the rows the list already shows.
        assertTrue(ArbDbGlobal.openConnectionDB1(main));
        int before = ArbDbGlobal.conDB.getCount("db", "IsView = 1");

        ArbDbDatabaseManagement manage = new ArbDbDatabaseManagement();
        manage.execute(true, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        addSQLite(dialog, "Shop");
        addSQLite(dialog, "Store");

        ListView list = (ListView) dialog.findViewById(R.id.listDatabase);
        assertEquals(before + 2, list.getAdapter().getCount());
        // the first click selects the row, the second opens it
        int last = before + 1;
        // Position and id are both last. With 3 existing rows, Shop lands at 3 and Store at 4, so
        // last is 4.
        list.performItemClick(null, last, last);
        list.performItemClick(null, last, last);

        assertEquals("Store", main.opened.text);
        assertEquals(ArbSQLClass.TypeSQL.SQLite2, main.opened.type);
        // each SQLite database has its own file, named from its number
        assertEquals(new ArbSQLClass.TConnection(manage.adapter.rows[last].id).database, main.opened.database);
        assertTrue(!main.opened.database.equals(new ArbSQLClass.TConnection(manage.adapter.rows[last - 1].id).database));
        // The chosen list position is also kept in ArbDbSetting.indexSelectDB.
        assertEquals(last, ArbDbSetting.indexSelectDB);
    }
}
