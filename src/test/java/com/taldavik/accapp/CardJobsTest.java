/*
 * Robolectric UI tests for the master-data cards. Each test starts MainApp in a new process; card
 * opens a card by clicking the main-screen button that carries its translated name and taking the
 * activity main started. type fills views, save presses a button and waits for a toast containing
 * the expected message with no logged errors, and value, guid and values then read the saved row
 * through Global.con(). The refusal tests check both the message and that no row was written.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * The master-data cards: each card is opened as the user opens it (a main-screen
 * button, or Settings & tools for the patterns), filled through its own views and saved with its
 * add button; the saved row is then read from the company database. The rules that refuse a save
 * are grouped in one test, the cards the demo licence withholds in another.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardJobsTest {
    /**
     * GUIDs of existing rows that the saves are expected to link to as parent account, parent
     * store, item group or user.
     */
    private static final String CUSTOMERS_ACC = "EFBA0AFC-7FAC-43DA-8AEC-3A2FD1419C38";
    private static final String SUPPLIERS_ACC = "1A1C59D1-7CED-409A-87F6-FA7580CADADB";
    private static final String MAIN_STORE = "EC94B5E1-09C0-411A-B325-DB3F376B509E";
    private static final String DRINKS = "9FAEAFD2-6325-4BF5-81E7-D89F633C3428";
    private static final String ADMIN = "8DC7CE8C-0271-4CD9-B2DD-89FD4D713CF2";

    private MainApp main;

    @Before
    public void startApp() throws Exception {
        main = AppStart.start(MainApp.class.getName(), false);
    }

    @Test
    public void accountCardAddsChildAccount() throws Exception {
        Activity card = card(R.string.card_accounts);
        type(card, R.id.editParent, "13\n"); // the customers account proposes the next code under it
        // Choosing the parent account "13" fills the code box with the proposed next code.
        assertEquals("134", text(card, R.id.editCode));
        type(card, R.id.editName, "Delta Traders");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        assertEquals(CUSTOMERS_ACC, guid("Accounts", "ParentGUID", "Code = '134'"));
        // Name and Type are joined with a space so one assertion checks both, with Type 1 on the
        // new account.
        assertEquals("Delta Traders 1", value("Accounts", "Name", "Code = '134'") + " " + value("Accounts", "Type", "Code = '134'"));
    }

    @Test
    public void supplierCardMakesItsAccount() throws Exception {
        Activity card = card(R.string.card_customers_supplier);
        type(card, R.id.editName, "Nour Stores");
        type(card, R.id.editPhone, "555-0199");
        // Marking the card as a supplier is what places the new account under SUPPLIERS_ACC
        // instead of the customers account.
        card.findViewById(R.id.radioSupplier).performClick();
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        String where = "Name = 'Nour Stores'";
        assertEquals("555-0199", value("Customers", "Mobile", where)); // the phone serves as mobile too
        String account = "GUID = '" + guid("Customers", "AccountGUID", where) + "'";
        assertEquals(SUPPLIERS_ACC, guid("Accounts", "ParentGUID", account));
        // The supplier's account is expected to carry TypeBalance 2.
        assertEquals("Nour Stores 2", value("Accounts", "Name", account) + " " + value("Accounts", "TypeBalance", account));
    }

    @Test
    public void itemCardKeepsUnitsPricesAndBarcodes() throws Exception {
        Activity card = card(R.string.card_materials);
        type(card, R.id.editGroups, "Drinks\n"); // proposes the next code of the group, which the user replaces
        // The code proposed by choosing the group is overwritten here, so the row can be found by
        // code 50.
        type(card, R.id.editCode, "50");
        type(card, R.id.editName, "Cola can");
        type(card, R.id.editUnity, "Can");
        type(card, R.id.editUnit2, "Box");
        type(card, R.id.editUnit2Fact, "24");
        type(card, R.id.editConsumer, "1.5");
        type(card, R.id.editConsumer2, "30");
        type(card, R.id.editBarcode, "6001");
        type(card, R.id.editBarcode2, "6002");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        assertEquals(DRINKS, guid("Materials", "GroupGUID", "Code = '50'"));
        // values joins the fields in the order given, so "24" is Unit2Fact and "6002" is Barcode2.
        assertEquals("Can Box 24 1.5 30 6001 6002", values("Materials", "Code = '50'",
                "Unity", "Unit2", "Unit2Fact", "Consumer", "Consumer2", "Barcode", "Barcode2"));
    }

    @Test
    public void smartInputAddsOneItemALine() throws Exception {
        Activity card = card(R.string.smart_input);
        View quick = card.findViewById(R.id.tabQuick);
        // The quick tab must be shown and laid out with a height, not merely present in the view
        // tree.
        assertTrue(quick.isShown() && quick.getHeight() > 0);
        // Lines are paired by position across the three boxes: "Mango juice" goes with "Juices"
        // and 2.5, "Chips" with "Snacks" and 1.25.
        type(card, R.id.editName2, "Mango juice\nChips");
        type(card, R.id.editGroup2, "Juices\nSnacks"); // new groups: their items' codes follow the group's code
        type(card, R.id.editPrice2, "2.5\n1.25");
        ((ViewGroup) quick).getChildAt(1).performClick(); // OK
        // Runs up to 100 steps until the last line's item, Chips, has been written.
        for (int i = 0; i < 100 && Global.con().getCount("Materials", "Name = 'Chips'") == 0; i++) AppStart.step();
        AppStart.settle(31);
        assertEquals(guid("Groups", "GUID", "Name = 'Juices'") + " 2.5", guid("Materials", "GroupGUID", "Name = 'Mango juice'") + " " + value("Materials", "Consumer", "Name = 'Mango juice'"));
        assertEquals(guid("Groups", "GUID", "Name = 'Snacks'") + " 1.25", guid("Materials", "GroupGUID", "Name = 'Chips'") + " " + value("Materials", "Consumer", "Name = 'Chips'"));
        assertEquals("[]", AppStart.errors(0).toString());
    }

    @Test
    public void storeCardAddsSubStore() throws Exception {
        Activity card = card(R.string.card_stores);
        type(card, R.id.editName, "Back store");
        // The Enter key chooses "Main store" as the new store's parent.
        type(card, R.id.editStores, "Main store\n");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        assertEquals(MAIN_STORE, guid("Stores", "ParentGUID", "Name = 'Back store'"));
    }

    @Test
    public void priceListCardSavesItsPrices() throws Exception {
        Activity card = card(R.string.card_prices);
        type(card, R.id.editName, "Wholesale list");
        type(card, R.id.editPrice0, "10");
        type(card, R.id.editPrice14, "2.5");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        // Price1 is left empty and is expected to be stored as 0.
        assertEquals("10 0 2.5", values("Prices", "Name = 'Wholesale list'", "Price0", "Price1", "Price14"));
    }

    @Test
    public void taxCardSavesRateAndType() throws Exception {
        Activity card = card(R.string.card_taxes);
        type(card, R.id.editName, "VAT 7%");
        type(card, R.id.editPrice, "7");
        card.findViewById(R.id.radioPriceNotIncludeTax).performClick();
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        // The price comes back as "7.0", and the price-not-including-tax choice is stored as Type
        // 1.
        assertEquals("7.0 1", values("Taxes", "Name = 'VAT 7%'", "Price", "Type"));
    }

    @Test
    public void currencyCardSavesExchangeValue() throws Exception {
        Activity card = card(R.string.card_currencies);
        type(card, R.id.editCode, "EUR");
        type(card, R.id.editName, "Euro");
        type(card, R.id.editPartName, "Cent");
        type(card, R.id.editCurrencyVal, "1.1");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        // The exchange value 1.1 is typed, while PartPrecision 100 is never entered on the card.
        assertEquals("Euro Cent 100 1.1", values("Currency", "Code = 'EUR'", "Name", "PartName", "PartPrecision", "CurrencyVal"));
    }

    @Test
    public void waiterDeviceCardSavesPasswordUserAndPattern() throws Exception {
        // The user and pattern names are read in the app's current language field, so typing them
        // into the search boxes matches what the boxes search.
        String user = value("Users", Global.getFieldName(), "GUID = '" + ADMIN + "'");
        String pattern = value("PosPatterns", Global.getFieldName(), "IsView = 1 order by Ord");
        Activity card = card(R.string.card_waiters);
        type(card, R.id.editName, "Waiter 3");
        type(card, R.id.editPassword, "77");
        type(card, R.id.editUsers, user + "\n");
        type(card, R.id.editPatterns, pattern + "\n");
        card.findViewById(R.id.checkViewPos).performClick();
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        String where = "Name = 'Waiter 3'";
        // The password is stored encrypted, so it is decrypted before being compared with the
        // typed "77".
        assertEquals("77", Global.decrypt(value("Hosts", "Password", where)));
        assertEquals(ADMIN, guid("Hosts", "UserBillGUID", where));
        assertEquals(Global.con().getValueGuid("PosPatterns", "GUID", Global.getFieldName() + " = '" + pattern + "'"),
                guid("Hosts", "PosPatternsGUID", where));
        assertEquals("1 1", values("Hosts", where, "IsSetting", "IsViewPos"));
    }

    @Test
    public void printerCardSavesConnectionAndDrawerOverBuzzer() throws Exception {
        Activity card = card(R.string.card_printers);
        type(card, R.id.editName, "Bar printer");
        ((Spinner) card.findViewById(R.id.spinnerCompany)).setSelection(1); // Golden
        // Lets the card react to the company change before the server address is typed.
        AppStart.settle(2);
        type(card, R.id.editServer, "127.0.0.1");
        ((CheckBox) card.findViewById(R.id.checkBuzzer)).setChecked(true);
        ((CheckBox) card.findViewById(R.id.checkOpenDrawer)).setChecked(true);
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        // a network printer on paper size 2; the drawer wins over the buzzer
        assertEquals("1 127.0.0.1 1 2 0 1", values("Printers", "Name = 'Bar printer'",
                "Company", "Server", "Contact", "Size", "IsBuzzer", "IsOpenDrawer"));
    }

    @Test
    public void usersCardRefusesNewUserInDemoButEditsAdmin() throws Exception {
        Activity card = card(R.string.card_users);
        type(card, R.id.editName, "Second cashier");
        // The demo refuses a second user, and the count of 1 shows nothing was added.
        save(card, R.id.imageAdd, R.string.meg_service_not_supported_limited);
        assertEquals(1, Global.con().getCount("Users"));

        // imageFirst loads the first record, the master user, whose admin box is disabled.
        card.findViewById(R.id.imageFirst).performClick();
        AppStart.settle(3);
        assertFalse(card.findViewById(R.id.checkIsAdmin).isEnabled()); // the master user is loaded
        type(card, R.id.editPassword, "4321");
        type(card, R.id.editConfirmPassword, "4321");
        type(card, R.id.editMaxDiscRate, "20");
        type(card, R.id.editStores, "Main store\n");
        // imageModified updates the loaded record, so the message expected is the update one.
        save(card, R.id.imageModified, R.string.meg_update_successfully);
        String where = "GUID = '" + ADMIN + "'";
        assertEquals("4321", Global.decrypt(value("Users", "Password", where)));
        assertEquals(MAIN_STORE, guid("Users", "StoreGUID", where));
        assertEquals("20", value("Users", "MaxDiscRate", where));
    }

    @Test
    public void billPatternFromSettingsTools() throws Exception {
        main.findViewById(R.id.imageMenu).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        int row = 0;
        while (!menu.getListView().getItemAtPosition(row).toString().equals(Global.getLang(R.string.settings_tools))) row++;
        menu.performItemClick(row);
        AppStart.settle(3);
        // Both the settings screen and the bill pattern card are started from main, so each is the
        // next activity main's shadow reports.
        Activity settings = AppStart.open(shadowOf(main).getNextStartedActivity()).get();
        button(settings, Global.getLang(R.string.bills)).performClick();
        AppStart.settle(3);
        Activity card = AppStart.open(shadowOf(main).getNextStartedActivity()).get();

        type(card, R.id.editName, "Service sales");
        ((Spinner) card.findViewById(R.id.spinnerBillType)).setSelection(1);
        ((CheckBox) card.findViewById(R.id.checkAutoEntry)).setChecked(true);
        type(card, R.id.editDefBillAcc, "41\n");
        type(card, R.id.editDefCashAcc, "11\n");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        String where = "Name = 'Service sales'";
        // Account "41", chosen with Enter in the default bill account box, must be the GUID saved
        // as DefBillAccGUID.
        assertEquals(Global.con().getValueGuid("Accounts", "GUID", "Code = '41'"), guid("BillsPatterns", "DefBillAccGUID", where));
        // a bills pattern (Type 1) of a sales type, so not an input bill
        assertEquals("1 1 0 1", values("BillsPatterns", where, "Type", "BillType", "IsInput", "IsAutoEntry"));
    }

    /** The employee bonds patterns card (Type 3) offers the entry-each-item option. */
    @Test
    public void employeeBondPatternOffersEntryEachItem() throws Exception {
        // The card is opened directly with Type 3, the employee bonds patterns.
        Activity card = AppStart.open(new Intent(main, CardBondsPatterns.class).putExtra("Type", 3)).get();
        assertEquals(View.VISIBLE, card.findViewById(R.id.layoutEntryEachItem).getVisibility());
    }

    /** Each refused save shows its reason and writes nothing. */
    @Test
    public void refusedSaves() throws Exception {
        Activity taxes = card(R.string.card_taxes);
        type(taxes, R.id.editPrice, "5");
        // With a price but no name the tax is refused for its name.
        save(taxes, R.id.imageAdd, R.string.meg_check_name);
        type(taxes, R.id.editName, "VAT 5%");
        type(taxes, R.id.editCode, "1");
        // Code 1 is refused as already taken; the count of 1 below shows neither attempt added a
        // tax.
        save(taxes, R.id.imageAdd, R.string.repeater_code);
        assertEquals(1, Global.con().getCount("Taxes"));

        Activity items = card(R.string.card_materials);
        type(items, R.id.editCode, "60");
        type(items, R.id.editName, "Juice");
        save(items, R.id.imageAdd, R.string.meg_check_group); // two groups: the user must choose
        type(items, R.id.editGroups, "Drinks\n");
        // Choosing the group proposes a new code, so 60 is typed again.
        type(items, R.id.editCode, "60");
        type(items, R.id.editBarcode, "1001");
        // Barcode 1001 is refused as already used.
        save(items, R.id.imageAdd, R.string.repeater_barcode);
        type(items, R.id.editBarcode, "7001");
        type(items, R.id.editUnit2, "Box");
        // A second unit without its factor is refused, and the count below shows no attempt saved
        // item 60.
        save(items, R.id.imageAdd, R.string.meg_make_second_factor);
        assertEquals(0, Global.con().getCount("Materials", "Code = '60'"));

        Activity customers = card(R.string.card_customers_supplier);
        type(customers, R.id.editName, "Other Trading");
        type(customers, R.id.editPhone, "555-0101");
        // Phone 555-0101 is refused as already used by a customer.
        save(customers, R.id.imageAdd, R.string.repeater_phone);
        assertEquals(0, Global.con().getCount("Customers", "Name = 'Other Trading'"));

        Activity currency = card(R.string.card_currencies);
        type(currency, R.id.editCode, "GBP");
        type(currency, R.id.editName, "Pound");
        type(currency, R.id.editPartName, "Penny");
        save(currency, R.id.imageAdd, R.string.meg_check_tie); // no exchange value
        assertEquals(0, Global.con().getCount("Currency", "Code = 'GBP'"));
    }

    /** A branch that a user, a kitchen part or a region names is not deleted. */
    @Test
    public void branchInUseIsNotDeleted() throws Exception {
        Activity card = AppStart.open(new Intent(main, CardBranchs.class)).get();
        type(card, R.id.editName, "North branch");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        String branch = guid("Branchs", "GUID", "Name = 'North branch'");
        // Linking the new branch to the admin user through SQL is what makes it in use.
        Global.con().execSQL("update Users set BranchGUID = '" + branch + "' where GUID = '" + ADMIN + "'");
        // imageLast loads the last branch, the one just added, so the delete targets it.
        card.findViewById(R.id.imageLast).performClick();
        AppStart.settle(3);
        save(card, R.id.imageDelete, R.string.meg_card_can_not_delete_used);
        assertEquals(1, Global.con().getCount("Branchs", "GUID = '" + branch + "'"));
    }

    /** On a MySQL company database (MariaDB, user acc / acc) a review keeps its date and patient. */
    @Test
    public void reviewCardSavesDateAndPatientOnMySQL() throws Exception {
        // Switches the company database to a new MySQL database named "acc_reviews" before the
        // patient row is inserted.
        CompanyDatabaseTest.openNewMySQL(main, "acc_reviews");
        String patient = Global.newGuid();
        Global.con().execSQL("insert into Patients (Number, GUID, Code, Name, IsView) values (1, '" + patient + "', '1', 'Sara Ali', 1)");

        Activity card = AppStart.open(new Intent(main, CardReviews.class)).get();
        type(card, R.id.editCode, "1");
        type(card, R.id.editMalady, "3"); // Malady, Treatment and Price are int columns
        type(card, R.id.editTreatment, "2");
        type(card, R.id.editPrice, "40");
        type(card, R.id.editPatients, "Sara Ali\n");
        ((CalendarEdit) card.findViewById(R.id.editDate)).setDate("2024-03-05");
        save(card, R.id.imageAdd, R.string.meg_added_successfully);
        // Only the first 10 characters of Date are compared, the "yyyy-MM-dd" part, so a stored
        // time part does not affect the check.
        assertEquals(patient + " 2024-03-05", guid("Reviews", "PatientGUID", "Code = '1'") + " " + value("Reviews", "Date", "Code = '1'").substring(0, 10));
    }

    /** Branches, offers, the exchange-rate bulletin, cost centres and reconciliation wait for a licence. */
    @Test
    public void demoWithholdsLicensedCards() throws Exception {
        // Each withheld card's button must be absent; the assertion message names the missing
        // card.
        for (int name : new int[]{R.string.card_branchs, R.string.offers_materials, R.string.exchange_rates_bulletin,
                R.string.card_cost, R.string.card_notes_orders})
            assertNull(Global.getLang(name), button(main, Global.getLang(name)));
        // The taxes card is expected to stay on the main screen in the demo.
        assertTrue(button(main, Global.getLang(R.string.card_taxes)) != null); // the demo allowance

        Activity card = card(R.string.card_accounts);
        card.findViewById(R.id.imageFirst).performClick();
        AppStart.settle(3);
        // Reconciliation is reached from a loaded account and must start nothing, showing the
        // limited-service message instead.
        card.findViewById(R.id.buttontReconciliation).performClick();
        AppStart.settle(2);
        assertNull(shadowOf(card).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Global.getLang(R.string.meg_service_not_supported_limited)));
    }

    //------------------------------------------------------------------------------------------------
    /** Opens the card a main-screen button names, as the app starts it. */
    private Activity card(int name) throws Exception {
        // The click starts the card from main, so the card is taken from main's next started
        // activity.
        button(main, Global.getLang(name)).performClick();
        AppStart.settle(2);
        return AppStart.open(shadowOf(main).getNextStartedActivity()).get();
    }

    /** The part button (main screen or Settings & tools) with this text, or null. */
    private static View button(Activity screen, String text) {
        // Searches the whole window, so a button inside any nested layout is found.
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        // Only views with the main button id and exactly this text match; the search goes
        // depth-first and returns the first match in child order.
        if (view.getId() == R.id.arb_db_button_main && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into a box; a search box takes the Enter key ("\n") as the user's choice. */
    private static void type(Activity card, int id, String text) {
        ((TextView) card.findViewById(id)).setText(text);
    }

    private static String text(Activity card, int id) {
        // Reads the box's current text, for example the code a chosen parent proposed.
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Presses a save button and waits for the card's message, which must name the expected outcome. */
    private static void save(Activity card, int button, int message) throws Exception {
        // The toast count is taken before the click, so a message already on screen is not
        // mistaken for this save's answer.
        int toasts = ShadowToast.shownToastCount();
        card.findViewById(button).performClick();
        // Steps up to 100 times until a new toast appears.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++) AppStart.step();
        AppStart.settle(3);
        String shown = ShadowToast.getTextOfLatestToast();
        AppStart.settle(31); // the app joins messages shown within 3 s into one toast
        assertTrue(shown, shown.contains(Global.getLang(message)));
        // Any error the app logged during the save fails the test even when the message was right.
        assertEquals("[]", AppStart.errors(0).toString());
    }

    private static String value(String table, String field, String where) {
        // A missing row or field reads as an empty string.
        return Global.con().getValueStr(table, field, where, "");
    }

    private static String guid(String table, String field, String where) {
        // Reads a GUID column through getValueGuid instead of as plain text.
        return Global.con().getValueGuid(table, field, where);
    }

    private static String values(String table, String where, String... fields) {
        StringBuilder all = new StringBuilder();
        // A space goes only between values, so "10", "0" and "2.5" give "10 0 2.5".
        for (String field : fields) all.append(all.length() == 0 ? "" : " ").append(value(table, field, where));
        return all.toString();
    }
}
