/*
 * Provides a developer settings screen with maintenance actions on the accounting database.
 * onCreate binds the views, then setSettingComponent copies the inherited isDeveloperChangeFact
 * flag into the checkbox, and writeSettingComponent copies it back after the parent writes its own
 * settings. The handlers that take a View purge data older than a chosen date, remove imported
 * bills, delete customers with their accounts, run the bundled update script, repair VAT, set
 * discounted offer prices, insert a test row, or convert manufacture forms to assemble data. Most
 * of them catch exceptions themselves and log them through Global.addError with a code string.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbProcessorActivity;
import com.dalvevex.arbdatabase.ArbDbRepairDatabase;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbDeveloper;

public class SettingDeveloper extends Setting {



    /**
     * Mirrors the inherited isDeveloperChangeFact flag. setSettingComponent fills it from the flag
     * and writeSettingComponent stores it back.
     */
    private CheckBox checkDeveloperChangeFact;
    /**
     * Supplies the cutoff date for clickDeleteAll, where only rows whose Date is strictly less
     * than this value are removed.
     */
    private CalendarEdit editDateDeleteAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, otherwise those lookups
        // return null and the try block fails.
        setContentView(R.layout.setting_developer);

        // Any failure while binding views lands in the catch, which logs Acc330 and closes the
        // screen through errorSettingClose.
        try {

            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new Setting.menu_click());

            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(R.string.acc_setting);
            textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            // Language and colour are applied to layout_main, so this must follow setContentView.
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            checkDeveloperChangeFact = (CheckBox) findViewById(R.id.checkDeveloperChangeFact);

            editDateDeleteAll = (CalendarEdit) findViewById(R.id.editDateDeleteAll);
            // execute(this) sets up the date control with this activity before incDay is called on
            // it.
            editDateDeleteAll.execute(this);
            // Moves the initial date forward one day. Because clickDeleteAll compares with "<",
            // rows on the original day then fall before the cutoff.
            editDateDeleteAll.incDay(1);

            // Both calls need checkDeveloperChangeFact to be bound already, so they must stay
            // after the findViewById calls above.
            startSettingComponent();
            setSettingComponent();

        } catch (Exception ex) {
            Global.addError("Acc330", ex);
            errorSettingClose();
        }
    }

    /**
     * Has no body. It is still called as the first step of the start-then-set sequence in
     * onCreate.
     */
    private void startSettingComponent() {
    }

    private void setSettingComponent() {

        checkDeveloperChangeFact.setChecked(isDeveloperChangeFact);
    }

    @Override
    public void writeSettingComponent() {

        // The parent writes its settings first. This override only adds the developer flag to
        // them.
        super.writeSettingComponent();

        try {

            // If onCreate failed before the checkbox was bound, this throws, and the catch logs it
            // under Acc330.
            isDeveloperChangeFact = checkDeveloperChangeFact.isChecked();

        } catch (Exception ex) {
            Global.addError("Acc330", ex);
        }
    }

    /**
     * Deletes dated records before the cutoff, clears several tables outright, zeroes material
     * quantities, then opens the repair screen. The results of execute are not checked, so a
     * statement that fails without throwing does not stop the later ones.
     */
    public void clickDeleteAll(View view) {
        try {

            // Demo builds stop here. For any main connection type other than SQLite2, the app must
            // also be a developer app. An admin user is always required. For example, a MySQL main
            // connection in a non-developer app returns at the second check.
            if (ArbDbSecurity.isDemo())
                return;

            if (Global.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2)
                if (!ArbDeveloper.isDeveloperApp(this))
                    return;

            if (!User.isAdmin)
                return;

            // The same cutoff string is quoted through Conv.quotedDate for every statement below.
            String strDate = editDateDeleteAll.getDate();

            Global.con().execute("delete from TransferOperation" +
                    " where " +
                    "Date <" + Conv.quotedDate(strDate));
            Global.con().execute("delete from AssembleOperation" +
                    " where " +
                    "Date <" + Conv.quotedDate(strDate));

            // Child tables are cleared before Bills because their subqueries select GUIDs from
            // Bills. If Bills were deleted first, these subqueries would match nothing and the
            // child rows would remain.
            Global.con().execute("delete from PaymentTerms" +
                    " where " +
                    "RefGUID in (" +
                    "select GUID from Bills" +
                    " where Date  <" + Conv.quotedDate(strDate) + ")");
            Global.con().execute("delete from BillExtra" +
                    " where " +
                    "ParentGUID in (" +
                    "select GUID from Bills" +
                    " where Date  <" + Conv.quotedDate(strDate) + ")");
            Global.con().execute("delete from BillItems" +
                    " where " +
                    "ParentGUID in (" +
                    "select GUID from Bills" +
                    " where Date  <" + Conv.quotedDate(strDate) + ")");

            Global.con().execute("delete from Bills" +
                    " where Date  <" + Conv.quotedDate(strDate));
            // EntryBondsItems must go before EntryBonds for the same reason: its subquery reads
            // the EntryBonds dates.
            Global.con().execute("delete from EntryBondsItems" +
                    " where " +
                    "ParentGUID in (" +
                    "select GUID from EntryBonds" +
                    " where Date  <" + Conv.quotedDate(strDate) + ")");
            Global.con().execute("delete from EntryBonds" +
                    " where Date  <" + Conv.quotedDate(strDate));
            Global.con().execute("delete from Bonds" +
                    " where Date  <" + Conv.quotedDate(strDate));
            Global.con().execute("delete from Permanences" +
                    " where Date  <" + Conv.quotedDate(strDate));
            // StoresInventory, CurrencyBulletin, Banknotes, Reservations and PosSeparate are
            // emptied whatever their dates.
            Global.con().execute("delete from StoresInventory");

            Global.con().execute("delete from CurrencyBulletin");
            Global.con().execute("delete from Banknotes");

            Global.con().execute("delete from Reservations");
            Global.con().execute("delete from PosSeparate");
            // PosItems is deleted before Pos so that the subquery can still find the parent GUIDs.
            Global.con().execute("delete from PosItems" +
                    " where " +
                    "ParentGUID in (" +
                    "select GUID from Pos" +
                    " where Date  <" + Conv.quotedDate(strDate) + ")");
            Global.con().execute("delete from Pos" +
                    " where Date  <" + Conv.quotedDate(strDate));
            Global.con().execute("delete from PosBonds" +
                    " where Date  <" + Conv.quotedDate(strDate));

            // The web order and payment tables are emptied completely.
            Global.con().execute("delete from OrdersWeb");
            Global.con().execute("delete from OrdersItemsWeb");
            Global.con().execute("delete from PaymentsWeb");

            // Every material's quantities are set to zero, not recomputed from the remaining rows.
            Global.con().execute("update Materials" +
                    " set " +
                    " Qty = 0, QtyPos = 0");
            Global.con().execute("delete from UserStatus");
            Global.con().execute("delete from LocationUser");
            Global.con().execute("delete from Serial");
            Global.con().execute("delete from RoleSystem");

            // Subscription bonds are purged only when the inherited isSubscription flag is set,
            // again removing the items before their parents.
            if (isSubscription) {
                Global.con().execute("delete from SubscriptionBondItems" +
                        " where " +
                        "ParentGUID in (" +
                        "select GUID from SubscriptionBonds" +
                        " where Date  <" + Conv.quotedDate(strDate) + ")");
                Global.con().execute("delete from SubscriptionBonds" +
                        " where Date  <" + Conv.quotedDate(strDate));
            }

            // Reached only if no statement threw. It hands over to the repair screen after the
            // deletions.
            Global.act.showRepairDatabase(this);

        } catch (Exception ex) {
            Global.addError("Acc662", ex);
        }
    }

    /**
     * Removes every bill with IsImport = 1 together with its entry bonds and items, then resets
     * the export state on all Pos rows.
     */
    public void clickReintegration(View view) {

        try {

            // Entry bonds are found through Bills.EntryGUID, so they must be deleted while the
            // imported Bills rows still exist.
            Global.con().execute("delete from EntryBondsItems" +
                    " where ParentGUID in (" +
                    "select EntryGUID" +
                    " from Bills" +
                    " where IsImport = 1)");
            Global.con().execute("delete from EntryBonds" +
                    " where GUID in (" +
                    "select EntryGUID" +
                    " from Bills" +
                    " where IsImport = 1)");
            Global.con().execute("delete from BillItems" +
                    " where ParentGUID in (" +
                    "select GUID" +
                    " from Bills" +
                    " where IsImport = 1)");
            Global.con().execute("delete from Bills" +
                    " where IsImport = 1 ");
            // Applies to every Pos row, not only those linked to the removed bills. ExportGUID is
            // then set to a fixed constant.
            Global.con().execute("update Pos set IsExport = 0, TaxID = 0");
            Global.con().execute("update Pos set ExportGUID = '00000000-0000-0000-0000-000000000000' ");

        } catch (Exception ex) {
            Global.addError("Acc663", ex);
        }
    }

    /**
     * Deletes every customer except the two GUIDs excluded in the query, and also deletes the
     * account each one points to through AccountGUID.
     */
    public void clickDeleteCustomers(View view) {

        try {

            ArbDbCursor cursor = Global.con()
                    .rawQuery("select GUID, AccountGUID" +
                            " from Customers" +
                            " where GUID <> 'E7F21F09-86BA-4784-BE31-7E13BB6A9492'" +
                            " and GUID <> 'E7F21F09-96BA-4784-BE91-9E13BB6A9499'");
            try {

                // On an empty result isAfterLast is true at once and nothing is deleted.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    String guid = cursor.getGuid("GUID");
                    String accountGuid = cursor.getGuid("AccountGUID");

                    // The deletes run through execSQL on the same connection while the cursor is
                    // still open over Customers.
                    Global.con().execSQL("" +
                            "delete from Customers" +
                            " where GUID = " + Conv.quotedGuid(guid));
                    Global.con().execSQL("" +
                            "delete from Accounts" +
                            " where GUID = " + Conv.quotedGuid(accountGuid));

                    cursor.moveToNext();
                }
            } finally {
                // The finally block closes the cursor even when a delete throws partway through
                // the loop.
                if (cursor != null)
                    cursor.close();
            }

        } catch (Exception ex) {
            Global.addError("Acc663", ex);
        }
    }

    public void clickConvertManufactureAssemble(View view) {
        try {

            // Exceptions from the checks that run before the transaction begins are logged here as
            // Acc663.
            convertManufactureToAssemble();

        } catch (Exception ex) {
            Global.addError("Acc663", ex);
        }
    }

    /**
     * Replays the bundled update_mssql script from the version typed into editVersionCodeSetting,
     * converting the dialect to match each connection.
     */
    public void clickFixDatabase(View view) {
        try {

            int versionCodeSetting =
                    ((ArbDBEditText) findViewById(R.id.editVersionCodeSetting)).getInt();

            // SQLite2 and ClientSQL are converted to SQLite, MySQL and Web are converted to MySQL,
            // and MSSQL runs unconverted. Any other type runs nothing on the main connection.
            if ((Global.con().typeSQL == ArbSQLClass.TypeSQL.SQLite2)
                    || (Global.con().typeSQL == ArbSQLClass.TypeSQL.ClientSQL)) {
                Global.con().updateFile(R.raw.update_mssql, versionCodeSetting,
                        ArbSQLClass.ConvertFile.MssqlToSqlite);
            } else if (Global.con().typeSQL == ArbSQLClass.TypeSQL.MySQL) {
                Global.con().updateFile(R.raw.update_mssql, versionCodeSetting,
                        ArbSQLClass.ConvertFile.MssqlToMySQL);
            } else if (Global.con().typeSQL == ArbSQLClass.TypeSQL.Web) {
                Global.con().updateFile(R.raw.update_mssql, versionCodeSetting,
                        ArbSQLClass.ConvertFile.MssqlToMySQL);
            } else if (Global.con().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                Global.con().updateFile(R.raw.update_mssql, versionCodeSetting,
                        ArbSQLClass.ConvertFile.None);
            }

            // The sync connection is updated only when it is SQLite2.
            if (Global.conSync().typeSQL == ArbSQLClass.TypeSQL.SQLite2) {
                Global.conSync().updateFile(R.raw.update_mssql, versionCodeSetting,
                        ArbSQLClass.ConvertFile.MssqlToSqlite);
            }

        } catch (Exception ex) {
            // The logging call is wrapped in its own try, so a failure while recording Acc663 is
            // itself logged as Acc314.
            try {
                Global.addError("Acc663", ex);
            } catch (Exception ex2) {
                Global.addError("Acc314", ex2);
            }
        }
    }

    public void clickVAT(View view) {
        // The indeterminate dialog is shown on the UI thread before the worker starts.
        final ProgressDialog processBar = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);

        // The repair runs off the UI thread. The finally block cancels the dialog whether
        // repairVAT succeeds or throws.
        new Thread() {
            public void run() {
                try {

                    // Waits one second before starting the repair.
                    sleep(1000);

                    ArbDbRepairDatabase repairDatabase = new ArbDbRepairDatabase();

                    repairDatabase.repairVAT("PosItems", "");

                } catch (Exception ex) {
                    Global.addError("Acc624", ex);
                } finally {
                    processBar.cancel();
                }
            }
        }.start();

    }


    /**
     * The corrected variant stores the offer truncated to an integer.
     */
    public void clickDiscountCorrect(View view) {

        discountMaterials(true);

    }

    /**
     * This variant stores the offer formatted by ArbDbFormat.price rather than truncated.
     */
    public void clickDiscountMaterials(View view) {

        discountMaterials(false);

    }

    /**
     * Inserts one NotesCancel row built from fixed values, logs each value and the full SQL, then
     * shows whether execute reported success.
     */
    public void clickTest(View view) {
        try {
            ArbDbProcessorActivity.clearMes();
            Global.addMes("-----------------------Test");

            // Number is the table's current maximum plus one.
            int paramNumber = Global.getMaxNumber("NotesCancel") + 1;
            String paramGUID = Global.newGuid();
            String paramCode = "Code";
            // Name holds non-Latin text, so the inserted row also shows how such text is stored
            // through this connection.
            String paramName = "مرحبا";
            String paramLatinName = "LatinName";
            String paramNotes = "Notes";
            String paramOrd = Integer.toString(100);
            String paramColor = Integer.toString(0);
            String paramIsView = Integer.toString(0);
            String paramDateTimeNow = Global.getDateTimeNow();
            String paramUserGUID = Global.userGUID;

            Global.addMes("Number: " + Integer.toString(paramNumber));
            Global.addMes("GUID: " + paramGUID);
            Global.addMes("Code: " + paramCode);
            Global.addMes("Name: " + paramName);
            Global.addMes("LatinName: " + paramLatinName);
            Global.addMes("Notes: " + paramNotes);
            Global.addMes("ModifiedDate: " + paramDateTimeNow);
            Global.addMes("UserGUID: " + paramUserGUID);

            // Values are concatenated into the statement. Text fields are wrapped in single
            // quotes, numeric fields are left bare, and MaterialGUID and GroupGUID are set to a
            // fixed constant.
            String sql = " insert into NotesCancel " +
                    " (Number, GUID, Code, Name, LatinName, MaterialGUID, GroupGUID, Notes, Ord, Color, IsView, ModifiedDate, UserGUID) values " +
                    " (" + Integer.toString(paramNumber) +
                    ", '" + paramGUID +
                    "', '" + paramCode +
                    "', '" + paramName +
                    "', '" + paramLatinName +
                    "', '" + "00000000-0000-0000-0000-000000000000" +
                    "', '" + "00000000-0000-0000-0000-000000000000" +
                    "', '" + paramNotes +
                    "', " + paramOrd +
                    ", " + paramColor +
                    ", " + paramIsView +
                    ", '" + paramDateTimeNow +
                    "', '" + paramUserGUID + "')";

            Global.addMes("------------");
            Global.addMes(sql);
            Global.addMes("------------");

            // execute returns a boolean. Both outcomes are added to the message log and shown, and
            // showProcessorMes then displays the collected messages.
            if (Global.con().execute(sql)) {
                Global.addMes("Success");
                Global.showMes(R.string.success);
            } else {
                Global.addMes("Error");
                Global.showMes(R.string.acc_error);
            }
            showProcessorMes();

        } catch (Exception ex) {
            Global.addError("Acc661", ex);
        }
    }

    /**
     * Sets each material's Offer to Consumer reduced by the percentage in editDiscountMaterials.
     * For example, Consumer 99 with a discount of 10 gives 89.1. With isCorrect this stores 89;
     * otherwise it stores the price-formatted value.
     */
    public void discountMaterials(boolean isCorrect) {
        try {

            double discount = ((ArbDBEditText) findViewById(R.id.editDiscountMaterials)).getDouble();


            // A discount of zero or less changes nothing.
            if (discount <= 0)
                return;

            ArbDbCursor cursor = Global.con()
                    .rawQuery(" select GUID, Code, Name, Consumer from Materials ");

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                String guid = cursor.getGuid("GUID");
                double consumer = cursor.getDouble("Consumer");
                double offer = consumer - (consumer * discount / 100);

                // The offer is 0 when Consumer is 0 or the discount is 100. A message names each
                // such material, and the update still runs.
                if (offer == 0)
                    Global.showMes(cursor.getStr("Code") + "-" + cursor.getStr("Name") + ": 0");

                if (isCorrect) {
                    Global.con()
                            .execute("update Materials" +
                                    " set Offer = " +
                                    Integer.toString((int) offer) +
                                    " where GUID = '" + guid + "'");

                } else {
                    Global.con()
                            .execute("update Materials" +
                                    " set Offer = " +
                                    ArbDbFormat.price(offer, true) +
                                    " where GUID = '" + guid + "'");

                }

                cursor.moveToNext();
            }
        } catch (Exception ex) {
            Global.addError("Acc661", ex);
        }
    }

    /**
     * Builds assemble data from manufacture forms in one transaction, then optionally sets cost
     * pricing on the related bill patterns.
     */
    private void convertManufactureToAssemble() {

        ArbDbGlobal.addMes("convertManufactureToAssemble:00");

        // Skipped for MSSQL, for an offline connection, when AssembleMaterial already has rows, or
        // when there are no manufacture forms. In practice it runs only while AssembleMaterial is
        // still empty.
        if (ArbDbGlobal.con().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            return;

        if (ArbDbGlobal.isConOffline1)
            return;

        if (ArbDbGlobal.con().getCount("AssembleMaterial") != 0)
            return;

        if (ArbDbGlobal.con().getCount("ManufactureForm") == 0)
            return;

        // Everything up to transactionSuccess shares this transaction, so any exception rolls back
        // all of it.
        ArbDbGlobal.con().transactionBegin();

        try {

            ArbDbGlobal.addMes("convertManufactureToAssemble:01");

            // The dialect comes from typeConnectionMain. Types with no branch here run no script
            // but still go on to the pattern updates.
            if (ArbDbGlobal.typeConnectionMain.type == ArbSQLClass.TypeSQL.SQLite2) {
                ArbDbGlobal.con().executeFile(
                        com.dalvevex.arbdatabase.R.raw.convert_manufacture_to_assemble,
                        ArbSQLClass.ConvertFile.MssqlToSqlite);
            } else if (ArbDbGlobal.typeConnectionMain.type == ArbSQLClass.TypeSQL.MySQL) {
                ArbDbGlobal.con().executeFile(
                        com.dalvevex.arbdatabase.R.raw.convert_manufacture_to_assemble,
                        ArbSQLClass.ConvertFile.MssqlToMySQL);
            } else if (ArbDbGlobal.typeConnectionMain.type == ArbSQLClass.TypeSQL.Web) {
                ArbDbGlobal.con().executeFile(
                        com.dalvevex.arbdatabase.R.raw.convert_manufacture_to_assemble,
                        ArbSQLClass.ConvertFile.MssqlToMySQL);
            }

            ArbDbGlobal.addMes("convertManufactureToAssemble:02");

            // A value of -1 leaves the bill patterns and the materials untouched.
            if (ArbDbSetting.indexManufactureCast != -1) {

                int indexManufactureCast = ArbDbSetting.indexManufactureCast;
                // Sets DefCostPrice and IsPrice on the input bill pattern referenced by the
                // AssemblePatterns row with the fixed GUID.
                ArbDbStatement statement = ArbDbGlobal.con()
                        .compileStatement(
                                " update BillsPatterns " +
                                        " set " +
                                        " DefCostPrice = ?, IsPrice = ? " +
                                        " where GUID in (select PatternsInGUID from AssemblePatterns where GUID = ?) ");
                statement.bindInt(1, indexManufactureCast);
                statement.bindBool(2, true);
                statement.bindGuid(3, "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2");

                statement.executeUpdate();
                // The same update, this time for the output pattern of that row.
                statement = ArbDbGlobal.con()
                        .compileStatement(
                                " update BillsPatterns " +
                                        " set " +
                                        " DefCostPrice = ?, IsPrice = ? " +
                                        " where GUID in (select PatternsOutGUID from AssemblePatterns where GUID = ?) ");
                statement.bindInt(1, indexManufactureCast);
                statement.bindBool(2, true);
                statement.bindGuid(3, "9DC8CE8C-9277-9CD9-B2DD-88FD4D813CF2");
                statement.executeUpdate();
                // Marks every assemble material to take its price from its details.
                ArbDbGlobal.con()
                        .execSQL(" update Materials " +
                                " set " +
                                " IsPriceFromDetail = 1 " +
                                " where IsAssemble = 1 ");
            }

            ArbDbGlobal.addMes("convertManufactureToAssemble:03");

            ArbDbGlobal.addMes("convertManufactureToAssemble:04");

            // Reached only after every step succeeds, and it commits the transaction.
            ArbDbGlobal.con().transactionSuccess();

        } catch (Exception ex) {

            // The error is rolled back and logged as DB440 but not rethrown, so
            // clickConvertManufactureAssemble sees no failure.
            ArbDbGlobal.con().transactionRollback();

            ArbDbGlobal.addError("DB440", ex);
        }
    }

}
