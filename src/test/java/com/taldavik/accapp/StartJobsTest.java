package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbConst;
import com.dalvevex.arbdatabase.ArbDbProcessorActivity;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * From the Account main screen of a new install: the sample data and its removal, a second
 * company database, logout and login with a password, the demo licence's limit and activation,
 * favourites as the main screen, the about dialog and the diagnostics console.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {

    //------------------------------------------------------------------------------------------------
    /** The first run made the sample data; its POS-panel button deletes it after the next login. */
    @Test
    public void sampleDataIsDeleted() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        assertTrue(Setting.isDemoDB());
        assertEquals(8, Global.con().getCount("Materials"));
        assertNull(button(main, R.string.delete_demo_example)); // the screen was built before the data

        menu(main, R.string.logout); // the single user logs in again by himself
        until(() -> button(main, R.string.delete_demo_example) != null);
        button(main, R.string.delete_demo_example).performClick();
        AppStart.settle(2);
        ((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !AppStart.mainButtons(main).isEmpty() && button(main, R.string.delete_demo_example) == null);

        assertFalse(Setting.isDemoDB());
        assertEquals(0, Global.con().getCount("Materials"));
        assertEquals(0, Global.con().getCount("Groups"));
        assertEquals(1, Global.con().getCount("Customers")); // the cash customer stays
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /** Menu › Databases management adds a second company, opens it new, and opens the first again. */
    @Test
    public void secondDatabaseKeepsItsOwnData() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        String first = Global.con().connection.text;

        menu(main, R.string.databases_management);
        Dialog manage = AppStart.topDialog();
        manage.findViewById(R.id.buttonAdd).performClick();
        Dialog field = AppStart.topDialog();
        ((EditText) field.findViewById(R.id.editName)).setText("Shop");
        field.findViewById(R.id.buttonSave).performClick();
        manage.findViewById(R.id.buttonOpen).performClick();
        toMain(main); // a new database asks its language and start data again: English, empty

        assertEquals("Shop", Global.con().connection.text);
        assertEquals(0, Global.con().getCount("Materials"));

        menu(main, R.string.databases_management);
        ListView list = AppStart.topDialog().findViewById(R.id.listDatabase);
        list.performItemClick(null, 0, 0); // the first click selects the row, the second opens it
        list.performItemClick(null, 0, 0);
        toMain(main);

        assertEquals(first, Global.con().connection.text);
        assertEquals(8, Global.con().getCount("Materials"));
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /**
     * The admin gets a password in his card; after logout the login dialog refuses a wrong
     * password and a user without rights, and lets the admin in with his password.
     */
    @Test
    public void logoutAndLoginWithPassword() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        button(main, R.string.card_users).performClick();
        AppStart.settle(5);
        ActivityController<?> card = AppStart.open(shadowOf(main).getNextStartedActivity());
        card.get().findViewById(R.id.imageFirst).performClick();
        AppStart.settle(5);
        ((EditText) card.get().findViewById(R.id.editPassword)).setText("1234");
        ((EditText) card.get().findViewById(R.id.editConfirmPassword)).setText("1234");
        String before = Global.con().getValueStr("Users", "Password", "", "");
        card.get().findViewById(R.id.imageModified).performClick();
        until(() -> !Global.con().getValueStr("Users", "Password", "", "").equals(before));
        AppStart.close(card);

        ArbDbStatement clerk = Global.con().compileStatement( // a user with no rights, as the demo adds none
                "insert into Users (Number, GUID, Name, LatinName, Password, PasswordOffline, IsAdmin, IsView) values (2, ?, ?, ?, ?, '', 0, 1)");
        clerk.bindStr(1, Global.newGuid());
        clerk.bindStr(2, "Clerk");
        clerk.bindStr(3, "Clerk");
        clerk.bindStr(4, Global.encrypt("1111").trim());
        clerk.executeInsert();

        menu(main, R.string.logout);
        until(() -> AppStart.topDialog() != null && AppStart.topDialog().findViewById(R.id.editPassword) != null);
        Dialog login = AppStart.topDialog();
        assertTrue(AppStart.mainButtons(main).isEmpty());
        EditText user = login.findViewById(R.id.editUsername), password = login.findViewById(R.id.editPassword);
        assertEquals("Admin", user.getText().toString());

        refused(login, "Admin", "4321", R.string.meg_sure_password);
        assertEquals("", password.getText().toString());
        refused(login, "Clerk", "1111", R.string.mes_you_permission_enter);
        assertTrue(AppStart.mainButtons(main).isEmpty());

        user.setText("Admin");
        password.setText("1234");
        login.findViewById(R.id.buttonOK).performClick();
        until(() -> !login.isShowing() && !AppStart.mainButtons(main).isEmpty());
        assertEquals("Admin", ((TextView) main.findViewById(R.id.textUsername)).getText().toString());
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /**
     * A clerk with one right logs in while one bill pattern and all POS bond patterns are
     * hidden: each kind's list holds its visible patterns only, and the empty kind empties no other.
     */
    @Test
    public void clerkGetsTheVisiblePatternsOfEachKind() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        String hidden = "8DC7CE8C-5287-6CD9-B3DD-89FD4D713CF4"; // Sales returns
        Global.con().execSQL("update BillsPatterns set IsView = 0 where GUID = '" + hidden + "'");
        Global.con().execSQL("update PosBondsPatterns set IsView = 0");
        String clerk = Global.newGuid();
        ArbDbStatement insert = Global.con().compileStatement(
                "insert into Users (Number, GUID, Name, LatinName, Password, PasswordOffline, IsAdmin, IsView) values (2, ?, ?, ?, ?, '', 0, 1)");
        insert.bindStr(1, clerk);
        insert.bindStr(2, "Clerk");
        insert.bindStr(3, "Clerk");
        insert.bindStr(4, Global.encrypt("1111").trim());
        insert.executeInsert();
        insert = Global.con().compileStatement("insert into UserPower (Number, GUID, KeyName, ViewID, AddID, ModifiedID, DeleteID, BrowseID, ParentGUID, UserGUID)"
                + " values (1, ?, 'card_materials', 1, 1, 1, 1, 1, ?, ?)");
        insert.bindStr(1, Global.newGuid());
        insert.bindStr(2, clerk);
        insert.bindStr(3, clerk);
        insert.executeInsert();

        menu(main, R.string.logout);
        until(() -> AppStart.topDialog() != null && AppStart.topDialog().findViewById(R.id.editPassword) != null);
        Dialog login = AppStart.topDialog();
        ((EditText) login.findViewById(R.id.editUsername)).setText("Clerk");
        ((EditText) login.findViewById(R.id.editPassword)).setText("1111");
        login.findViewById(R.id.buttonOK).performClick();
        until(() -> !login.isShowing() && !User.isAdmin);

        assertEquals("", User.posBondsListGUID);
        assertEquals(visible("PosPatterns"), User.posListGUID);
        assertEquals(visible("BillsPatterns"), User.billListGUID);
        assertFalse(User.billListGUID.contains(hidden));
        assertEquals(visible("BondsPatterns"), User.accBondsListGUID);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    /** The table's visible GUIDs as the login lists them: quoted, comma-separated, in brackets. */
    private static String visible(String table) throws Exception {
        List<String> guids = new ArrayList<>();
        ArbDbCursor cursor = Global.con().rawQuery("select GUID from " + table + " where IsView = 1");
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) guids.add("'" + cursor.getGuid("GUID") + "'");
        cursor.close();
        assertFalse(guids.isEmpty());
        return "(" + String.join(",", guids) + ")";
    }

    //------------------------------------------------------------------------------------------------
    /**
     * The title tells the demo's limit and its icon opens the activation; near the limit
     * the login warns, past it the login is withheld and only the register-now panel is left.
     */
    @Test
    public void demoLimitAndActivation() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        String limit = main.getLang(R.string.limited_version) + " " + ArbDbConst.maxBillsDemo() + " " + main.getLang(R.string.entry);
        assertEquals(limit, ((TextView) main.findViewById(R.id.textActive)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearActive).getVisibility());
        main.findViewById(R.id.imageActive).performClick();
        AppStart.settle(5);
        Dialog active = AppStart.topDialog();
        assertEquals(limit, ((TextView) active.findViewById(R.id.textState)).getText().toString());
        active.findViewById(R.id.buttonClose).performClick();

        entries(ArbDbConst.maxBillsDemo() - 5); // past four fifths: a warning, then the login
        menu(main, R.string.logout);
        until(() -> !AppStart.mainButtons(main).isEmpty() && AppStart.topDialog() != null);
        assertEquals(main.getLang(R.string.limited_version), ((TextView) AppStart.topDialog().findViewById(R.id.textTitle)).getText().toString());
        AppStart.topDialog().findViewById(R.id.butOk).performClick();

        entries(10); // past the limit: no login
        menu(main, R.string.logout);
        until(() -> main.findViewById(R.id.layoutRegisterNow).getVisibility() == View.VISIBLE);
        AppStart.settle(10);
        assertNull(AppStart.topDialog());
        assertTrue(AppStart.mainButtons(main).isEmpty());
        main.findViewById(R.id.imageRegisterNow).performClick();
        AppStart.settle(5);
        assertNotNull(AppStart.topDialog().findViewById(R.id.editKey));
        assertTrue(ArbDbSecurity.isDemo());
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /** A long-pressed button becomes a favourite; the star shows the favourites as the main screen. */
    @Test
    public void favouritesAsMainScreen() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        List<View> parts = AppStart.mainButtons(main);
        for (int i = 0; i < 14; i++) { // more favourites than the screen holds
            int count = i + 1;
            parts.get(i).performLongClick();
            until(() -> AppStart.topDialog() instanceof AlertDialog);
            ((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            until(() -> Global.con().getCount("Fav") == count);
        }

        main.findViewById(R.id.imageFavorites).performClick();
        until(() -> AppStart.mainButtons(main).size() == 14);
        View last = AppStart.mainButtons(main).get(13);
        assertEquals(((TextView) parts.get(13)).getText().toString(), ((TextView) last).getText().toString());
        View fav = main.findViewById(R.id.layout_fav);
        ((ScrollView) fav.getParent()).scrollTo(0, fav.getHeight()); // scrolls down to the last one
        AppStart.settle(2);
        Rect seen = new Rect();
        assertTrue(last.getGlobalVisibleRect(seen));
        assertEquals(AppStart.mainButtons(main).get(0).getHeight(), seen.height());
        menu(main, R.string.logout); // stays the main screen at the next login
        until(() -> AppStart.mainButtons(main).size() == 14);

        main.findViewById(R.id.imageFavorites).performClick();
        until(() -> AppStart.mainButtons(main).size() > 14);
        main.findViewById(R.id.imageFavorites).performLongClick(); // deletes all favourites
        AppStart.settle(2);
        ((AlertDialog) AppStart.topDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> Global.con().getCount("Fav") == 0);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /** Menu › About; a long press on the title opens the console with the log and runs SQL. */
    @Test
    public void aboutAndDiagnostics() throws Exception {
        //--------------------------------------------------------------------------------------------
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        menu(main, R.string.about);
        Dialog about = AppStart.topDialog();
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertTrue(((TextView) about.findViewById(R.id.textVersion)).getText().toString().endsWith(": " + version));
        about.findViewById(R.id.buttonClose).performClick();

        main.findViewById(R.id.textTitle).performLongClick();
        AppStart.settle(2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ArbDbProcessorActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<?> console = AppStart.open(next);
        String log = ((TextView) console.get().findViewById(R.id.textMes)).getText().toString();
        assertTrue(log, log.contains("setUserSql: Admin"));

        TabHost tabs = console.get().findViewById(R.id.tab_host);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertTrue(console.get().findViewById(R.id.tabProcessor).isShown());
        assertFalse(console.get().findViewById(R.id.tabSQL).isShown());
        tabs.getTabWidget().getChildTabViewAt(1).performClick(); // the SQL tab, as a user switches
        AppStart.settle(2);
        assertTrue(console.get().findViewById(R.id.tabSQL).isShown());
        assertFalse(console.get().findViewById(R.id.tabProcessor).isShown());
        ((EditText) console.get().findViewById(R.id.textSelectSql)).setText("update Groups set Name = 'Meals' where Code = '1'");
        console.get().findViewById(R.id.buttonExecuteSQL).performClick();
        ((EditText) console.get().findViewById(R.id.textSelectSql)).setText("select Name from Groups where Code = '1'");
        console.get().findViewById(R.id.buttonSelectSQL).performClick();
        assertEquals("Meals", ((TextView) console.get().findViewById(R.id.textMesSQL)).getText().toString());
        AppStart.close(console);
        assertEquals("[]", AppStart.errors(0).toString());
    }

    //------------------------------------------------------------------------------------------------
    /** Logs in on the login dialog and checks that it is refused with the message. */
    private static void refused(Dialog login, String user, String password, int message) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonOK).performClick();
        until(() -> ShadowToast.shownToastCount() > toasts);
        AppStart.settle(5);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Global.getLang(message)));
        assertTrue(login.isShowing());
    }

    /** The main-screen button labelled with the string, or null. */
    private static View button(MainApp main, int label) {
        //--------------------------------------------------------------------------------------------
        for (View view : AppStart.mainButtons(main))
            if (((TextView) view).getText().toString().equals(main.getLang(label))) return view;
        return null;
    }

    /** Opens the title-bar menu and chooses the row with the string. */
    private static void menu(MainApp main, int row) throws Exception {
        main.findViewById(R.id.imageMenu).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (menu.getListView().getItemAtPosition(i).toString().equals(Global.getLang(row))) {
                menu.performItemClick(i);
                AppStart.settle(5);
                return;
            }
        throw new AssertionError("no menu row " + Global.getLang(row));
    }

    /** Runs the app until the condition holds (at most 30 s of its clock). */
    private static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) AppStart.step();
        String log = ArbGlobal.messageMain;
        assertTrue(log.substring(Math.max(0, log.length() - 2000)), done.getAsBoolean());
    }

    /** Runs an opened database to its main screen, answering its first-run dialogs: English (OK), empty. */
    private static void toMain(MainApp main) throws Exception {
        List<Dialog> answered = new ArrayList<>();
        for (int i = 0; i < 300 && (AppStart.topDialog() != null || AppStart.mainButtons(main).isEmpty()); i++) {
            AppStart.step();
            Dialog dialog = AppStart.topDialog();
            if (dialog == null || answered.contains(dialog)) continue;
            View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                    : dialog.findViewById(R.id.buttonEnglish) != null ? dialog.findViewById(R.id.buttonEnglish) : dialog.findViewById(R.id.buttonEmpty);
            if (button != null) {
                answered.add(dialog);
                button.performClick();
            }
        }
        until(() -> AppStart.topDialog() == null && !AppStart.mainButtons(main).isEmpty());
    }

    /** Adds journal entries, as if the user had made them. */
    private static void entries(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            ArbDbStatement insert = Global.con().compileStatement("insert into EntryBonds (GUID, Number) values (?, ?)");
            insert.bindStr(1, Global.newGuid());
            insert.bindInt(2, Global.con().getCount("EntryBonds") + 1);
            insert.executeInsert();
        }
    }
}
