/*
 * Drives the app's backup, restore, import/export, sync, server, maintenance, location, settings
 * and activation functions through its own screens under Robolectric, then checks the company
 * database through Global.con(), backup files or files on external storage. Each test starts the
 * main screen with AppStart.start and reaches a screen the way a user does: menu clicks a row of
 * the main menu's popup and returns the started Intent, tile and button search the view tree by id
 * or kind plus shown text, and openTile opens what a tile starts. Settings tests share one
 * pattern: change a field, confirm through save, call Setting.reloadSetting, reopen the screen and
 * read the stored value back. Work the app does off the main thread is awaited with waitFor, which
 * steps the app until a condition holds or 20 seconds pass.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbsqlserver.ArbSQLServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipInputStream;

/**
 * Backup, restore, import/export, sync, server role, maintenance, location, the
 * settings screens and the dealer's activation tools, each reached from the main screen as the
 * user reaches it.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
public class DataSettingJobsTest {

    //------------------------------------------------------------------------------------------------
    // 58 Backup
    //------------------------------------------------------------------------------------------------
    @Test
    public void backupSharesCopyOfCompanyDatabase() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity settings = settings(main).get();
        // Counted before the backup so the backup file's own row count can be compared with it;
        // requiring more than zero keeps the comparison from passing on an empty table.
        int customers = Global.con().getCount("Customers");
        assertTrue(customers > 0);

        // backup clicks the Backup tile and returns the file handed to the share sheet, and count
        // opens that file read-only as SQLite, so equal counts show the shared file is a full copy
        // of the live Customers table.
        assertEquals(customers, count(backup(settings), "Customers"));
    }

    @Test
    public void backupSettingZipIsKeptAndZipsBackupNow() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        ActivityController<? extends Activity> settings = settings(main);
        // The controller, not just the activity, is kept because save and AppStart.close need it
        // to finish the screen.
        ActivityController<? extends Activity> screen = openTile(settings, R.string.backup_setting);
        // One click toggles the box, so the test relies on it starting unticked; the later
        // isChecked check expects the ticked state.
        screen.get().findViewById(R.id.checkZipBackup).performClick();
        save(screen);

        // Reopening after the reload means the ticked box must come from what save stored, not
        // from the closed screen's fields.
        Setting.reloadSetting(); // as at the next start
        screen = openTile(settings, R.string.backup_setting);
        assertTrue(((CheckBox) screen.get().findViewById(R.id.checkZipBackup)).isChecked());
        // button skips CompoundButton views, so a check box with the same label cannot be clicked
        // by mistake.
        button(screen.get(), "Auto backup").performClick(); // backup now
        AppStart.settle(2);

        // Only files ending in .zip in the backup directory are counted, and exactly one is
        // expected, so any earlier zip left there fails the test.
        File[] zips = new File(ArbDbSdcard.getDirectoryExternal(), ArbDbSdcard.getPathBackup(true)).listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            // The zip must hold at least one entry; only the first entry is examined.
            assertNotNull(zip.getNextEntry());
            byte[] head = new byte[15];
            assertEquals(15, zip.read(head));
            // An SQLite database file begins with the text "SQLite format 3" followed by a NUL
            // byte, so matching the first 15 bytes shows the entry unzips to a database file.
            assertEquals("SQLite format 3", new String(head, "US-ASCII"));
        }
    }

    //------------------------------------------------------------------------------------------------
    // 59 Restore
    //------------------------------------------------------------------------------------------------
    @Test
    public void restorePutsBackupBackAndRefusesOtherFiles() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity settings = settings(main).get();
        // Counted before both the backup and the delete, so it is the number the restore must
        // bring back.
        int customers = Global.con().getCount("Customers");
        File backup = backup(settings);
        // Emptying Customers after the backup gives the restore a visible change to undo; the
        // later counts of 0 and then customers tell the two picks apart.
        Global.con().execSQL("delete from Customers"); // work done after the backup

        // a file that is no backup changes nothing
        File other = File.createTempFile("notes", ".gbak");
        // 8192 zero bytes under a .gbak name, so a refusal has to come from the content rather
        // than from the file extension.
        Files.write(other.toPath(), new byte[8192]);
        // pickFile answers the tile's file request with this file as the file manager would.
        pickFile(settings, R.string.restore_backups, other);
        AppStart.settle(20);
        // Still 0 customers after the wait means the refused file left the open database
        // untouched, and the settings screen stays open.
        assertEquals(0, Global.con().getCount("Customers"));
        assertFalse(settings.isFinishing());

        pickFile(settings, R.string.restore_backups, backup);
        // The test takes the dialog with listDatabase as the point where the restore has run, and
        // only then reads the counts.
        waitFor(() -> AppStart.topDialog() != null && AppStart.topDialog().findViewById(R.id.listDatabase) != null);
        // The deleted customers are back, so the restore replaced the data with the backup's.
        assertEquals(customers, Global.con().getCount("Customers"));
        // The settings screen finishes once a restore succeeds, unlike after the refused file.
        assertTrue(settings.isFinishing());
    }

    //------------------------------------------------------------------------------------------------
    // 60 Import / export
    //------------------------------------------------------------------------------------------------
    @Test
    public void exportedCustomersComeBackByImport() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity settings = settings(main).get();
        tile(settings, R.string.import_export).performClick();
        AppStart.settle(2);
        // The sync screen's Intent is read from main's shadow, since the tile on the settings
        // screen starts it through the main activity.
        Activity sync = AppStart.open(shadowOf(main).getNextStartedActivity()).get();
        // only the customers table is ticked in the options
        for (View box : all(sync.getWindow().getDecorView(), R.id.arb_db_check_main))
            if (((CheckBox) box).isChecked() != ((CheckBox) box).getText().toString().equals(Global.getLang(R.string.customers)))
                box.performClick();

        // With only customers ticked, the export writes Customers.csv under Const.defPath() on
        // external storage.
        tile(sync, R.string.export).performClick();
        AppStart.settle(2);
        File file = new File(ArbDbSdcard.getDirectoryExternal(), Const.defPath() + "Customers.csv");
        String csv = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The header must start with GUID,Code,Name, and a sample customer's name must appear
        // between commas as a field of its own.
        assertTrue(csv, csv.startsWith("GUID,Code,Name,") && csv.contains(",Ahmad Trading,"));
        // No Materials.csv shows unticked tables are not exported.
        assertFalse(new File(file.getParent(), "Materials.csv").exists());

        // the names changed after the export; an export does not write over the earlier file
        Global.con().execSQL("update Customers set Name = 'Changed'");
        tile(sync, R.string.export).performClick();
        AppStart.settle(2);
        // The file is byte-for-byte the first export, although the names in the database now all
        // read 'Changed'.
        assertEquals(csv, new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        int customers = Global.con().getCount("Customers");
        tile(sync, R.string.import1).performClick();
        AppStart.settle(2);
        // The import matches rows to existing customers instead of adding them, so the count stays
        // the same while the names return to their exported values.
        assertEquals(customers, Global.con().getCount("Customers"));
        // Exactly one 'Ahmad Trading' and no 'Changed' show every row was updated from the file,
        // with none duplicated.
        assertEquals(1, Global.con().getCount("Customers", "Name = 'Ahmad Trading'"));
        assertEquals(0, Global.con().getCount("Customers", "Name = 'Changed'"));

        // new customers without GUID or code are added after the existing ones; a phone keeps its leading zero
        Files.write(file.toPath(), "Name,Phone\nSeven,0501234567\nEight,555\n".getBytes("UTF-8"));
        tile(sync, R.string.import1).performClick();
        AppStart.settle(2);
        // Rows with only Name and Phone are new customers: the count rises by exactly 2.
        assertEquals(customers + 2, Global.con().getCount("Customers"));
        // Each self-join subquery picks out values used by more than one row, so zero matches
        // means the new rows got Number and Code values of their own.
        assertEquals(0, Global.con().getCount("Customers", "Number in (select Number from Customers group by Number having count(*) > 1)"));
        assertEquals(0, Global.con().getCount("Customers", "Code in (select Code from Customers group by Code having count(*) > 1)"));
        // The phone is read back as the text 0501234567, so it was not stored as a number that
        // would drop the leading zero.
        assertEquals("0501234567", Global.con().getValueStr("Customers", "Phone", "Name = 'Seven'", ""));

        // a last row short of fields has no next row to join: the file is refused, not cut short
        Files.write(file.toPath(), "Name,Phone\nNine,555\nTen\n".getBytes("UTF-8"));
        tile(sync, R.string.import1).performClick();
        AppStart.settle(2);
        // The refusal is seen through the latest toast containing the file-error message.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Global.getLang(R.string.meg_there_error_file)));
        // The count is still customers + 2, so not even the complete row Nine was written before
        // the bad row was found.
        assertEquals(customers + 2, Global.con().getCount("Customers"));
    }

    //------------------------------------------------------------------------------------------------
    // 61 Sync with a server
    //------------------------------------------------------------------------------------------------
    @Test
    public void syncPullsServerItemsIntoLocalCache() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // the shop's server device: a copy of this company with one more item, served on 127.0.0.1
        File copy = File.createTempFile("shop", ".gbak");
        // backupDB writes a copy of the company database, which is then placed where the app keeps
        // a database named shop.
        assertTrue(Global.con().backupDB(copy, "", false));
        Files.copy(copy.toPath(), main.getDatabasePath("shop").toPath());
        // The copy is opened as its own ArbDbSQL connection, separate from Global.con(), so the
        // extra item exists only on the server side.
        ArbDbSQL shop = new ArbDbSQL(main, "shop", false);
        assertTrue(shop.open());
        // The item is added through a compiled statement with bound values; the sync check later
        // looks for its name in the local cache.
        ArbDbStatement item = shop.compileStatement("insert into Materials (GUID, Number, Code, Name, IsView) values (?, ?, ?, ?, ?)");
        item.bindGuid(1, Global.newGuid());
        item.bindInt(2, 900);
        item.bindStr(3, "900");
        item.bindStr(4, "Server tea");
        item.bindBool(5, true);
        item.executeInsert();
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so ArbSQLServer
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server serves the shop connection on that port; the finally block closes it so the
        // port and connection are not left held if an assertion fails.
        ArbSQLServer server = new ArbSQLServer(main, shop.connection, port);
        server.open();
        try {
            // Databases management: add the server device and open it
            menu(main, R.string.databases_management);
            // Each click that opens a dialog is followed by topDialog to get the new dialog: first
            // the management list, then the add-database form.
            Dialog manage = AppStart.topDialog();
            manage.findViewById(R.id.buttonAdd).performClick();
            Dialog field = AppStart.topDialog();
            ((TextView) field.findViewById(R.id.editName)).setText("Shop server");
            // Choosing the SQL client type makes the added entry a connection to the server rather
            // than a local file.
            field.findViewById(R.id.radioClientSQL).performClick();
            ((TextView) field.findViewById(R.id.editServer)).setText("127.0.0.1");
            ((TextView) field.findViewById(R.id.editPort)).setText(Integer.toString(port));
            field.findViewById(R.id.buttonSave).performClick();
            // Open is clicked on the management dialog after the form has saved the new entry.
            manage.findViewById(R.id.buttonOpen).performClick();
            // Main buttons shown again with no dialog on top is taken as the sign the app has
            // reopened on the server database.
            waitFor(() -> !AppStart.mainButtons(main).isEmpty() && AppStart.topDialog() == null);
            // The main connection type is now ClientSQL, so the sync that follows runs as a client
            // of the shop server.
            assertEquals(ArbSQLClass.TypeSQL.ClientSQL, Global.getTypeMain());

            menu(main, R.string.sync);
            // The sync is taken as done once its master cache connection exists and no dialog is
            // left open.
            waitFor(() -> ArbDbGlobal.conSyncMaster() != null && AppStart.topDialog() == null);
            ArbDbSQL cache = ArbDbGlobal.conSyncMaster();
            // The item added only on the server is in the local cache, and the customer counts
            // agree, so the sync copied server rows.
            assertEquals(1, cache.getCount("Materials", "Name = 'Server tea'"));
            assertEquals(shop.getCount("Customers"), cache.getCount("Customers"));
        } finally {
            server.close();
        }
    }

    //------------------------------------------------------------------------------------------------
    // 62 Server for other devices
    //------------------------------------------------------------------------------------------------
    @Test
    public void businessDemoDoesNotRunServer() throws Exception {
        // Both server switches are set true in the Activation register before the app starts, as a
        // licensed set-up would leave them.
        serverSwitches("Activation");
        MainApp main = AppStart.start("com.taldavik.activation.Main", false);
        // The switch is read back as on, yet the server icon is hidden and no server object
        // exists, so in the demo the switch alone starts no server.
        assertTrue(Setting.isRunServerSQL);
        assertEquals(View.GONE, main.findViewById(R.id.imageServer).getVisibility());
        assertNull(main.serverSQL);
    }

    //------------------------------------------------------------------------------------------------
    // 63 Database maintenance
    //------------------------------------------------------------------------------------------------
    @Test
    public void updateDatabaseRepairsOrphansAndLoops() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        String group = Global.con().getValueGuid("Groups", "GUID", "1 = 1");
        // A group made its own parent forms a loop of length one in the group tree.
        Global.con().execSQL("update Groups set ParentGUID = GUID where GUID = '" + group + "'");
        // A bill item whose ParentGUID is a fresh GUID points to no bill.
        Global.con().execSQL("insert into BillItems (GUID, ParentGUID) values ('" + Global.newGuid() + "', '" + Global.newGuid() + "')");
        // a cash bill (PaymentID 0) whose payment was kept in PayBank
        String bill = Global.newGuid();
        // The bill's Payment of 100 sits in PayBank although PaymentID 0 marks it as cash; the
        // repair is expected to move it to PayCash.
        Global.con().execSQL("insert into Bills (GUID, Number, PaymentID, Payment, PayCash, PayBank) values ('" + bill + "', 1, 0, 100, 0, 100)");

        menu(main, R.string.update_database);
        waitFor(() -> AppStart.topDialog() == null);

        // Orphaned items are removed or reattached: none are left whose ParentGUID is missing from
        // Bills.
        assertEquals(0, Global.con().getCount("BillItems", "ParentGUID not in (select GUID from Bills)"));
        // The self-parent loop is broken.
        assertEquals(0, Global.con().getCount("Groups", "ParentGUID = GUID"));
        // PayCash now holds the 100 and PayBank is 0, so the payment was moved to match the cash
        // type.
        assertEquals(1, Global.con().getCount("Bills", "GUID = '" + bill + "' and PayCash = 100 and PayBank = 0"));
    }

    @Test
    public void developerDeleteAllIsWithheldInDemo() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // a bill of 2000, long before the date the screen offers
        Global.con().execSQL("insert into Bills (GUID, Number, Date) values ('" + Global.newGuid() + "', 1, '2000-01-01')");
        Activity settings = settings(main).get();
        // A long click on the settings title opens the developer screen, whose Intent is read from
        // the settings screen's shadow.
        settings.findViewById(R.id.textTitle).performLongClick();
        Activity developer = AppStart.open(shadowOf(settings).getNextStartedActivity()).get();

        button(developer, "Delete all").performClick();
        AppStart.settle(2);

        // The one bill is still there after Delete all, so the demo withholds the deletion.
        assertEquals(1, Global.con().getCount("Bills"));
    }

    //------------------------------------------------------------------------------------------------
    // 64 Location
    //------------------------------------------------------------------------------------------------
    @Test
    public void customerCardTakesDevicePositionWhileDemoKeepsTrackingOff() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(24.7136);
        here.setLongitude(46.6753);
        here.setTime(System.currentTimeMillis());
        // The GPS position is simulated before the app starts, so it is available when the card
        // asks for it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        MainApp main = AppStart.start(MainApp.class.getName(), false);

        // The customer card is reached from the main screen's part button with its localised
        // title.
        find(main.getWindow().getDecorView(), R.id.arb_db_button_main, Global.getLang(R.string.card_customers_supplier)).performClick();
        AppStart.settle(2);
        Activity card = AppStart.open(shadowOf(main).getNextStartedActivity()).get();
        ((TextView) card.findViewById(R.id.editName)).setText("Desert Farm");
        // The location icon fills the card with the device position, and the add icon saves the
        // card.
        card.findViewById(R.id.imageLocation2).performClick();
        card.findViewById(R.id.imageAdd).performClick();
        AppStart.settle(5);

        // Latitude and Longitude are compared as text, so the saved values must read exactly
        // 24.7136 and 46.6753.
        assertEquals(1, Global.con().getCount("Customers", "Name = 'Desert Farm' and Latitude = '24.7136' and Longitude = '46.6753'"));
        // tracking the user's position is a licensed option: off, and locked on its screen
        assertEquals(0, Global.con().getCount("LocationUser"));
        Activity defaults = openTile(settings(main), R.string.default_setting).get();
        // The save-location box is disabled, so tracking cannot be switched on in the demo.
        assertFalse(defaults.findViewById(R.id.checkSaveLocation).isEnabled());
    }

    //------------------------------------------------------------------------------------------------
    // 65 General settings
    //------------------------------------------------------------------------------------------------
    @Test
    public void generalSettingPosModuleOffRemovesPosPanel() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        String merge = Global.getLang(R.string.merger_and_send_billing);
        // The merge-and-send button is present while the POS module is on; its localised text is
        // what the main buttons are checked against.
        assertTrue(texts(AppStart.mainButtons(main)).contains(merge));
        ActivityController<? extends Activity> settings = settings(main);
        ActivityController<? extends Activity> screen = openTile(settings, R.string.general_setting);
        // The click turns checkPartPos off, since it starts ticked.
        screen.get().findViewById(R.id.checkPartPos).performClick();
        save(screen);

        Setting.reloadSetting();
        screen = openTile(settings, R.string.general_setting);
        assertFalse(((CheckBox) screen.get().findViewById(R.id.checkPartPos)).isChecked());
        AppStart.close(screen);
        AppStart.close(settings);
        // Both setting screens are closed first so the menu is clicked on the main screen; the
        // logout is followed by waiting for the main buttons to come back.
        menu(main, R.string.logout); // the change shows after the next login
        waitFor(() -> !AppStart.mainButtons(main).isEmpty());
        // After the new login the POS-only button is gone.
        assertFalse(texts(AppStart.mainButtons(main)).contains(merge));
    }

    //------------------------------------------------------------------------------------------------
    // 66 Default settings
    //------------------------------------------------------------------------------------------------
    @Test
    public void defaultSettingThousandsCommasFormatsAmounts() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // With the default setting, amounts show no grouping: 1234567.5 formats as 1234567.5.
        assertEquals("1234567.5", ArbDbFormat.price(1234567.5));
        ActivityController<? extends Activity> settings = settings(main);
        ActivityController<? extends Activity> screen = openTile(settings, R.string.default_setting);
        screen.get().findViewById(R.id.checkThousandsCommas).performClick();
        save(screen);

        Setting.reloadSetting();
        screen = openTile(settings, R.string.default_setting);
        assertTrue(((CheckBox) screen.get().findViewById(R.id.checkThousandsCommas)).isChecked());
        // With thousands commas on, digits are grouped by three from the decimal point: 1234567.5
        // becomes 1,234,567.5, while 0.5 stays 0.5 with no separator added.
        assertEquals("1,234,567.5", ArbDbFormat.price(1234567.5));
        assertEquals("0.5", ArbDbFormat.price(0.5));
    }

    //------------------------------------------------------------------------------------------------
    // 67 Company settings
    //------------------------------------------------------------------------------------------------
    @Test
    public void companySettingNameAndTaxNumberReachPrintHeader() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        ActivityController<? extends Activity> settings = settings(main);
        ActivityController<? extends Activity> screen = openTile(settings, R.string.company_setting);
        ((TextView) screen.get().findViewById(R.id.editCompanyName)).setText("Golden Dates Co.");
        ((TextView) screen.get().findViewById(R.id.editTaxNumber)).setText("300123456");
        save(screen);

        Setting.reloadSetting();
        screen = openTile(settings, R.string.company_setting);
        assertEquals("Golden Dates Co.", ((TextView) screen.get().findViewById(R.id.editCompanyName)).getText().toString());
        assertEquals("300123456", ((TextView) screen.get().findViewById(R.id.editTaxNumber)).getText().toString());
        // GeneralPrint reads the saved company name, so what the settings store reaches the print
        // header.
        assertEquals("Golden Dates Co.", new GeneralPrint().getCompanyName());
    }

    //------------------------------------------------------------------------------------------------
    // 68 POS settings
    //------------------------------------------------------------------------------------------------
    @Test
    public void posSettingGroupCountKeptAndDailyMaximumFloored() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        ActivityController<? extends Activity> settings = settings(main);
        ActivityController<? extends Activity> screen = openTile(settings, R.string.pos_setting);
        ((TextView) screen.get().findViewById(R.id.editGroupCountPos)).setText("7");
        ((TextView) screen.get().findViewById(R.id.editMaxDaily)).setText("10");
        save(screen);

        Setting.reloadSetting();
        screen = openTile(settings, R.string.pos_setting);
        assertEquals("7", ((TextView) screen.get().findViewById(R.id.editGroupCountPos)).getText().toString());
        // 10 was entered and 25 is read back, so a daily maximum below the floor is raised to 25
        // when it is saved.
        assertEquals("25", ((TextView) screen.get().findViewById(R.id.editMaxDaily)).getText().toString());
        // The group count is also live in Setting after the reload, not just on the screen.
        assertEquals(7, Setting.groupCountPos); // the touch sale's groups per row
    }

    //------------------------------------------------------------------------------------------------
    // 69 Print settings
    //------------------------------------------------------------------------------------------------
    @Test
    public void printSettingFontKeptAndCopiesAtLeastOne() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        ActivityController<? extends Activity> settings = settings(main);
        ActivityController<? extends Activity> screen = openTile(settings, R.string.print_setting);
        ((TextView) screen.get().findViewById(R.id.editSizeFontPrintBill)).setText("14");
        ((TextView) screen.get().findViewById(R.id.editCountPrint)).setText("0");
        save(screen);

        Setting.reloadSetting();
        screen = openTile(settings, R.string.print_setting);
        assertEquals("14", ((TextView) screen.get().findViewById(R.id.editSizeFontPrintBill)).getText().toString());
        // 0 copies was entered and 1 is stored, so the print count is held at one or more.
        assertEquals("1", ((TextView) screen.get().findViewById(R.id.editCountPrint)).getText().toString());
        // The font size is live in Setting as a number, matching the 14 shown on the screen.
        assertEquals(14, Setting.sizeFontPrintBill);
    }

    //------------------------------------------------------------------------------------------------
    // 70 Server settings (and 67's accounts and rename): licensed only
    //------------------------------------------------------------------------------------------------
    @Test
    public void demoWithholdsServerAccountsAndRenameSettings() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        ActivityController<? extends Activity> settings = settings(main);
        assertNotNull(tile(settings.get(), R.string.general_setting));
        // tile returns null when no part button has that title, so the three nulls mean the demo
        // shows none of these screens.
        assertNull(tile(settings.get(), R.string.server_setting));
        assertNull(tile(settings.get(), R.string.accounts_setting));
        assertNull(tile(settings.get(), R.string.acc_rename));
        // the modules the demo withholds stay locked on the general settings
        Activity general = openTile(settings, R.string.general_setting).get();
        // The resource entry name is the failure message, so a failing check names the box that
        // was wrongly enabled.
        for (int box : new int[]{R.id.checkPartCurrency, R.id.checkPartCostCenter, R.id.checkPartHR, R.id.checkPartEMR,
                R.id.checkPartAppointments, R.id.checkDeleteFinalDB, R.id.checkModifiedBillDB})
            assertFalse(general.getResources().getResourceEntryName(box), general.findViewById(box).isEnabled());
        // The POS box stays enabled, showing the others are locked on purpose rather than the
        // whole screen being disabled.
        assertTrue(general.findViewById(R.id.checkPartPos).isEnabled());
    }

    //------------------------------------------------------------------------------------------------
    // 71 Dealer's activation manager and report
    //------------------------------------------------------------------------------------------------
    @Test
    public void activationToolsStayClosedWithoutLicenceAndHost() throws Exception {
        MainApp main = AppStart.start("com.taldavik.activation.Main", false);
        // The activation tools are looked for among the main screen's buttons by their localised
        // labels.
        List<String> buttons = texts(AppStart.mainButtons(main));
        assertFalse(buttons.contains(Global.getLang(R.string.activation_manager)));
        assertFalse(buttons.contains(Global.getLang(R.string.activation_report)));

        // the screens, started as the main screen starts them, close without reaching the host
        for (Class<? extends Activity> tool : Arrays.asList(ActivationActivity.class, SalesActiveReport.class)) {
            Activity screen = AppStart.open(new Intent(main, tool)).get();
            // Each tool screen, started directly with an Intent, is already finishing once opened.
            assertTrue(tool.getSimpleName(), screen.isFinishing());
        }
        // No export connection was made, the register key is still empty and the app reports demo
        // mode, so neither screen reached the host.
        assertNull(ActivationOptions.conExport);
        assertEquals("", ArbDbSetting.keyRegister);
        assertTrue(ArbDbSecurity.isDemo());
    }

    //------------------------------------------------------------------------------------------------
    // helpers
    //------------------------------------------------------------------------------------------------
    /** The server switches of Settings › Server, as a licensed set-up left them in the device register. */
    private static void serverSwitches(String register) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the values are in the register
        // before the app under test reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(register, 0).edit()
                .putBoolean("isRunServerSQL", true).putBoolean("isRunServerHosts", true).commit();
    }

    /** Menu › Settings & tools. */
    private static ActivityController<? extends Activity> settings(MainApp main) throws Exception {
        return AppStart.open(menu(main, R.string.settings_tools));
    }

    /** Clicks the main menu's row of that name and gives the activity it starts. */
    private static Intent menu(MainApp main, int name) throws Exception {
        // The menu icon opens a ListPopupWindow; the latest one Robolectric recorded is taken as
        // that menu.
        main.findViewById(R.id.imageMenu).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        // Rows are compared by their toString text with the localised name; the first match is
        // clicked.
        for (int row = 0; row < menu.getListView().getCount(); row++)
            if (menu.getListView().getItemAtPosition(row).toString().equals(Global.getLang(name))) {
                menu.performItemClick(row);
                AppStart.settle(5);
                // The activity the row starts, or null when the row only opens dialogs, as with
                // the sync and update rows whose result is ignored.
                return shadowOf(main).getNextStartedActivity();
            }
        // A missing row fails the test at once instead of returning null.
        throw new AssertionError("no menu row " + Global.getLang(name));
    }

    /** Settings & tools › Backup: the file the app hands to the share sheet. */
    private static File backup(Activity settings) throws Exception {
        tile(settings, R.string.backup).performClick();
        AppStart.settle(2);
        // The started activity is a chooser; the SEND intent sits in its EXTRA_INTENT, and the
        // file is taken from that intent's EXTRA_STREAM Uri through ReportOutputJobsTest.received.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return ReportOutputJobsTest.received(send, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Clicks a tile that starts a screen and opens that screen. */
    private static ActivityController<? extends Activity> openTile(ActivityController<? extends Activity> screen, int title) throws Exception {
        tile(screen.get(), title).performClick();
        AppStart.settle(2);
        // The next started activity is read from the screen that holds the tile, then opened as a
        // controller.
        return AppStart.open(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** Clicks a tile that asks for a file and answers with that file, as the file manager does. */
    private static void pickFile(Activity screen, int title, File file) {
        tile(screen, title).performClick();
        // The tile starts an activity for a result; receiveResult answers that same request with
        // RESULT_OK and the file's Uri.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** A setting screen's close icon, OK to "save the changes?", until the screen has closed. */
    private static void save(ActivityController<? extends Activity> screen) throws Exception {
        // On setting screens the menu icon acts as the close icon and raises the "save the
        // changes?" alert.
        screen.get().findViewById(R.id.imageMenu).performClick();
        ((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the confirmed save has run, so the controller is closed
        // after that.
        waitFor(() -> screen.get().isFinishing());
        AppStart.close(screen);
    }

    /** The part button (tile) of that title on a screen, or null. */
    private static View tile(Activity screen, int title) {
        // Part buttons all share the id arb_db_button_main, so the title text is what tells them
        // apart.
        return find(screen.getWindow().getDecorView(), R.id.arb_db_button_main, Global.getLang(title));
    }

    private static View find(View view, int id, String text) {
        // Matches by id, then shown text.
        return find(view, v -> v.getId() == id, text);
    }

    /** The push button (not a check box) of a screen showing that text, or null. */
    private static View button(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), v -> v instanceof Button && !(v instanceof CompoundButton), text);
    }

    private static View find(View view, Predicate<View> which, String text) {
        // Depth-first: the view itself is tested before its children, and the first match in child
        // order wins; a match is cast to TextView, which Button subclasses.
        if (which.test(view) && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), which, text);
                // The search stops at the first child subtree that yields a match.
                if (found != null) return found;
            }
        return null;
    }

    private static List<String> texts(List<View> views) {
        List<String> texts = new ArrayList<>();
        // Each view is cast to TextView, so only views showing text can be passed.
        for (View view : views) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /** Every view under view with that id. */
    private static List<View> all(View view, int id) {
        List<View> found = new ArrayList<>();
        // Unlike find, this keeps every match, including views nested inside an earlier match.
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), id));
        return found;
    }

    /** Runs the app until the condition holds (at most 20 s), for work the app does on its threads. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        // The condition is checked before each step, so no step runs once it already holds; the
        // loop ends after 20,000 ms.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            AppStart.step();
        // The condition is checked once more, so a condition that became true on the last step
        // still passes.
        assertTrue("waited in vain", condition.getAsBoolean());
    }

    /** Rows of a table in an SQLite database file (a backup). */
    private static int count(File file, String table) {
        // Opened read-only, so counting cannot change the backup file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // queryNumEntries counts all rows of the table; the long is narrowed to int.
            return (int) android.database.DatabaseUtils.queryNumEntries(db, table);
        } finally {
            // Closed in finally so the file is released even when the table is missing and the
            // query throws.
            db.close();
        }
    }
}
