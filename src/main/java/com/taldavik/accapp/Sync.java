/*
 * Moves data for a fixed set of fourteen tables between the app database and files through the
 * Excel class, as a screen of labelled parts. Each menu entry's localized label doubles as its
 * identifier, so clickPart routes a tap by comparing the label with the fields filled in
 * startPart. Batch actions (defaults, import, export) act only on the tables whose checkboxes are
 * ticked; readSetting loads those ticks and writeSetting saves them. A single-table import opens a
 * file picker with an int request code. onActivityResult turns the chosen URI into a path, and
 * loafFile imports it on a worker thread, then fills missing group and part links for materials.
 */
package com.taldavik.accapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbPartActivity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbDeveloper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Sync extends ArbDbPartActivity {

    /**
     * Localized labels that serve both as the displayed text and as the identifier of each table
     * entry; they stay empty until startPart fills them, so anything that looks parts up by label
     * must run after it.
     */
    private String accountsID = "", customersID = "", hostsID = "", tablesID = "", partsID = "", groupsID = "",
            materialsID = "", storesID = "", notesID = "", printersID = "", taxesID = "", employeesID = "",
            salarySystemID = "", galleryID = "";

    /**
     * Request codes handed to the file picker in openImport and returned as requestCode in
     * onActivityResult, where loafFile maps them back to a table name; each value must differ from
     * the others, because the first matching branch wins.
     */
    private final int accountsIntID = 5, customersIntID = 6, hostsIntID = 7, tablesIntID = 8, partsIntID = 9,
            groupsIntID = 10, materialsIntID = 11, storesIntID = 12, notesIntID = 13, printersIntID = 14, taxesIntID = 15,
            employeesIntID = 16, salarySystemIntID = 17, galleryIntID = 18;

    /**
     * Labels of the sync commands; the three developer entries stay empty unless
     * ArbDeveloper.isApp is set, and in SmartPos mode the first four are blanked again in
     * startPart.
     */
    private String defaultID = "", importID = "", exportID = "", importDeveloperID = "", exportDeveloperID = "",
            demoID = "", recordUsageID = "";

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before the findViewById calls below, or they find no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync);

        try {
            Global.setLayoutLang(this, R.id.layout_main);
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(Global.getLang(R.string.import_export));
            textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new menu_click());

            // startPart must come before readSetting: it fills the label fields that readSetting
            // passes to getCheckBoxPart to find each checkbox.
            startPart();

            readSetting();

            Global.setColorLayout(this, R.id.layout_main, true);
            // Asks for write access to external storage, which the export and import paths under
            // Const.defPath() may need.
            Global.act.permissionWRITE_EXTERNAL_STORAGE();

        } catch (Exception err) {
            // Any failure while building the screen is only logged, so the activity stays open
            // with whatever parts were added before the exception.
            Global.addError("Acc334", err);
        }

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class menu_click implements View.OnClickListener {
        public void onClick(View v) {
            // The menu image acts as a close button; going through finish() also saves the
            // checkbox state via writeSetting.
            finish();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void startPart() {

        try {
            restartButtonMain();

            LinearLayout layout_parts = (LinearLayout) findViewById(R.id.layout_parts);

            // Each label is read through Global.getLang, so the identifiers change with the
            // interface language; clickPart compares against these same strings, not against fixed
            // keys.
            accountsID = Global.getLang(R.string.accounts);
            customersID = Global.getLang(R.string.customers);
            hostsID = Global.getLang(R.string.waiters);
            tablesID = Global.getLang(R.string.tables);
            partsID = Global.getLang(R.string.parts);
            groupsID = Global.getLang(R.string.groups);
            materialsID = Global.getLang(R.string.materials);
            storesID = Global.getLang(R.string.stores);
            notesID = Global.getLang(R.string.notes);
            printersID = Global.getLang(R.string.printers);
            taxesID = Global.getLang(R.string.taxes);
            employeesID = Global.getLang(R.string.employee);
            salarySystemID = Global.getLang(R.string.salary_system);
            galleryID = Global.getLang(R.string.gallery);

            // The options part and the import part are built from the same fourteen labels, so a
            // tap on either produces the same guid in clickPart.
            String[] optionsIDs = new String[]{accountsID, customersID, hostsID, tablesID, partsID, groupsID,
                    materialsID, storesID, notesID, printersID, taxesID, employeesID, salarySystemID, galleryID};
            // The table checklist is only shown outside Simplified, Pocket and SmartPos modes; in
            // those modes the batch actions still call getCheckBoxPart, and any resulting
            // exception is caught by their own try blocks.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Pocket
                    && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos) {
                layout_parts.addView(this.getPartMain(Global.getLang(R.string.options), optionsIDs, optionsIDs, false, false));
            }

            String[] importIDs = new String[]{accountsID, customersID, hostsID, tablesID, partsID, groupsID,
                    materialsID, storesID, notesID, printersID, taxesID, employeesID, salarySystemID, galleryID};
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Pocket
                    && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos) {
                layout_parts.addView(this.getPartMain(Global.getLang(R.string.import1), importIDs, importIDs, true, false));
            }

            defaultID = Global.getLang(R.string.default1);
            importID = Global.getLang(R.string.import1);
            exportID = Global.getLang(R.string.export);
            recordUsageID = Global.getLang(R.string.reset_state_record);
            if (ArbDeveloper.isApp) {
                importDeveloperID = Global.getLang(R.string.import_all);
                exportDeveloperID = Global.getLang(R.string.export_all);
                demoID = Global.getLang(R.string.example);
            }

            // In SmartPos mode the default, import, export and usage-reset entries get empty
            // labels, while the developer entries keep whatever was set above.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
                defaultID = "";
                importID = "";
                exportID = "";
                recordUsageID = "";
            }

            String[] moreIDs = new String[]{defaultID, importID, exportID, recordUsageID, "-", importDeveloperID,
                    exportDeveloperID, demoID};
            layout_parts.addView(this.getPartMain(Global.getLang(R.string.sync), moreIDs, moreIDs, true, false));

        } catch (Exception err) {
            Global.addError("Acc119", err);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void clickPart(ArbDbClass.TButton part) {
        // The base class handles the tap first; the chain below then picks the action whose label
        // equals part.guid, and because it stops at the first match, the sync commands are checked
        // before the table labels.
        super.clickPart(part);

        try {

            if (part.guid.equals(defaultID)) {
                clickDefault();
            } else if (part.guid.equals(importID)) {
                clickImport();
            } else if (part.guid.equals(exportID)) {
                clickExport();
            } else if (part.guid.equals(recordUsageID)) {
                // Clears every row of UserStatus straight away, with no confirmation step and no
                // filter.
                Global.con().execSQL("delete from UserStatus");
            } else if (part.guid.equals(importDeveloperID)) {
                clickImportDeveloper();
            } else if (part.guid.equals(exportDeveloperID)) {
                clickExportDeveloper();
            } else if (part.guid.equals(demoID)) {
                clickDemo();
            } else if (part.guid.equals(accountsID)) {
                // Each table label opens the file picker with its own request code, and
                // onActivityResult later passes that code on to loafFile.
                openImport(accountsIntID);
            } else if (part.guid.equals(customersID)) {
                openImport(customersIntID);
            } else if (part.guid.equals(hostsID)) {
                openImport(hostsIntID);
            } else if (part.guid.equals(tablesID)) {
                openImport(tablesIntID);
            } else if (part.guid.equals(partsID)) {
                openImport(partsIntID);
            } else if (part.guid.equals(groupsID)) {
                openImport(groupsIntID);
            } else if (part.guid.equals(materialsID)) {
                openImport(materialsIntID);
            } else if (part.guid.equals(storesID)) {
                openImport(storesIntID);
            } else if (part.guid.equals(notesID)) {
                openImport(notesIntID);
            } else if (part.guid.equals(printersID)) {
                openImport(printersIntID);
            } else if (part.guid.equals(taxesID)) {
                openImport(taxesIntID);
            } else if (part.guid.equals(employeesID)) {
                openImport(employeesIntID);
            } else if (part.guid.equals(salarySystemID)) {
                openImport(salarySystemIntID);
            } else if (part.guid.equals(galleryID)) {
                openImport(galleryIntID);
            }

        } catch (Exception err) {
            Global.addError("Acc334", err);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void openImport(int tables_select) {
        String type = "file/*";
        Global.openFileManger(this, type, tables_select);
    }

    /**
     * Imports a single chosen file into the table picked by tables_select, on a new thread, while
     * an indeterminate wait dialog blocks the screen. The dialog is cancelled in the finally
     * block, so it closes even when the import throws. Only the Materials branch does more than
     * import: it then calls checkMaterials to give orphan materials a group and a part.
     */
    private void loafFile(String path, final int tables_select) {
        final ProgressDialog dialogWait = ProgressDialog.show(this, "", "Please wait...", true);

        Thread timer = new Thread() {
            public void run() {
                try {
                    Excel excel;
                    // A fresh Excel helper is built for each import, from the shared connection
                    // and the default path.
                    excel = new Excel(Global.con(), Const.defPath(), true);
                    if (tables_select == accountsIntID) {
                        excel.importTable(false, "Accounts", path);
                    } else if (tables_select == customersIntID) {
                        excel.importTable(false, "Customers", path);
                    } else if (tables_select == hostsIntID) {
                        excel.importTable(false, "Hosts", path);
                    } else if (tables_select == tablesIntID) {
                        excel.importTable(false, "Tables", path);
                    } else if (tables_select == partsIntID) {
                        excel.importTable(false, "Parts", path);
                    } else if (tables_select == groupsIntID) {
                        excel.importTable(false, "Groups", path);
                    } else if (tables_select == materialsIntID) {
                        excel.importTable(false, "Materials", path);
                        // Runs right after the Materials import so rows that came in without
                        // GroupGUID or PartGUID get linked before anyone uses them.
                        checkMaterials();
                    } else if (tables_select == storesIntID) {
                        excel.importTable(false, "Stores", path);
                    } else if (tables_select == notesIntID) {
                        excel.importTable(false, "Notes", path);
                    } else if (tables_select == printersIntID) {
                        excel.importTable(false, "Printers", path);
                    } else if (tables_select == taxesIntID) {
                        excel.importTable(false, "Taxes", path);
                    } else if (tables_select == employeesIntID) {
                        excel.importTable(false, "Employees", path);
                    } else if (tables_select == salarySystemIntID) {
                        excel.importTable(false, "SalarySystems", path);
                    } else if (tables_select == galleryIntID) {
                        excel.importTable(false, "Gallery", path);
                    }
                } catch (Exception err) {
                    // Errors are logged under their own code; the caller gets no result back, so a
                    // failed import only shows up in that log.
                    Global.addError("Acc351", err);
                } finally {
                    dialogWait.cancel();
                }
            }
        };
        timer.start();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private String createGroups(String Name) throws Exception {
        // Number is one above the current maximum for Groups, and Code comes from Global.getCode;
        // both are taken before the insert, so two concurrent callers could read the same values.
        int Number = Global.getMaxNumber("Groups") + 1;
        String Code = Global.getCode("Groups", "Code", "");
        String GUID = Global.newGuid();

        String query;

        // escape quotes for the SQL literals below
        Name = Name.replace("'", "''");

        // Name is compared after quote doubling, which keeps the WHERE literal well formed; for
        // example "Joe's" becomes "Joe''s" in both this count and the insert.
        int row = Global.con().getCount("Groups", "Name='" + Name + "'");
        // A name already in use is replaced rather than reused: if "Drinks" exists and Code is
        // "12", the new group is called "Export12".
        if (row > 0) {
            Name = "Export" + Code;
        }

        // The new group gets the all-zero GUID as ParentGUID, Color -1 and every visibility flag
        // set to 1; LatinName is a copy of Name.
        query = " Insert into Groups "
                + " (Number, Code, Name, LatinName, Notes, Ord, Color, IsView, IsWeb, IsViewPos, IsViewWaiters, ParentGUID, ModifiedDate, UserGUID, GUID) "
                + " values ("
                + Integer.toString(Number) + ", '" + Code + "', '" + Name + "', "
                + "'" + Name + "', '', 0, "
                + "-1, 1, 1, "
                + "1, 1, '00000000-0000-0000-0000-000000000000', "
                + "'" + Global.getDateTimeNow() + "', '" + Global.userGUID + "', '" + GUID + "') ";
        Global.con().execute(query);

        // The returned GUID is what checkMaterials writes into Materials.GroupGUID.
        return GUID;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private String createParts() throws Exception {
        int Number = Global.getMaxNumber("Parts") + 1;
        String Code = Global.getCode("Parts", "Code", "");
        String GUID = Global.newGuid();

        String query;

        // The first part made this way is named "Export"; once one exists, later ones add the
        // code, for example "Export7" when Code is "7".
        String Name = "Export";
        int row = Global.con().getCount("Parts", "Name='" + Name + "'");
        if (row > 0) {
            Name = Name + Code;
        }

        // ParentGUID and PrinterGUID are both set to the all-zero GUID, and ClientIP is left
        // empty.
        query = " Insert into Parts "
                + " (Number, Code, Name, LatinName, Notes, IsView, PrinterGUID, ParentGUID, ClientIP, ModifiedDate, UserGUID, GUID) "
                + " values ("
                + Integer.toString(Number) + ", '" + Code + "', '" + Name + "', "
                + "'" + Name + "', '', "
                + "1, '00000000-0000-0000-0000-000000000000', "
                + "'00000000-0000-0000-0000-000000000000', '', "
                + "'" + Global.getDateTimeNow() + "', '" + Global.userGUID + "', '" + GUID + "') ";
        Global.con().execute(query);

        return GUID;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Assigns imported materials without a group or part to newly created groups/parts
    private void checkMaterials() {
        try {

            // A null GroupGUID and the all-zero GUID are both treated as "no group" by way of
            // COALESCE, here and in every query below.
            int row = Global.con().getCount("Materials",
                    " COALESCE(GroupGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' ");
            if (row > 0) {
                // Ungrouped materials are grouped by their Notes text, so each distinct Notes
                // value becomes one new group; a null Notes is folded into the empty string.
                String query = " select COALESCE(Notes, '') as Notes from Materials  where "
                        + " COALESCE(GroupGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' "
                        + " group by COALESCE(Notes, '') ";
                ArbDbCursor cur = null;
                try {
                    cur = Global.con().rawQuery(query);
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String Notes = cur.getStr(cur.getColumnIndex("Notes"));

                        // A blank Notes value yields a group named "Export". For example,
                        // ungrouped rows with Notes "Drinks", "Drinks" and "" create two groups,
                        // "Drinks" and "Export".
                        String Name = "Export";
                        if (!Notes.equals("")) {
                            Name = Notes;
                        }

                        // createGroups runs while the query string is built, so a group is
                        // inserted before its update executes. The update then moves every
                        // ungrouped row with this Notes value into it and clears Notes. The Notes
                        // literal is quote-doubled here because the Notes variable itself was left
                        // as read.
                        query = " update Materials set "
                                + "  GroupGUID = '" + createGroups(Name) + "' "
                                + "  , Notes = '' "
                                + " where "
                                + " COALESCE(GroupGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' "
                                + " and COALESCE(Notes, '') = '" + Notes.replace("'", "''") + "'";
                        Global.con().execute(query);

                        cur.moveToNext();
                    }
                } catch (Exception err) {

                    // A failure in the group loop is logged, and the part step below still runs.
                    Global.addError("Acc026", err);
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }

            // All materials still without a part share a single new part: createParts is called
            // once, however many rows match.
            row = Global.con().getCount("Materials",
                    " COALESCE(PartGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' ");
            if (row > 0) {
                String query = " update Materials set "
                        + "  PartGUID = '" + createParts() + "' "
                        + " where "
                        + " COALESCE(PartGUID, '00000000-0000-0000-0000-000000000000') = '00000000-0000-0000-0000-000000000000' ";
                Global.con().execute(query);
            }

        } catch (Exception err) {

            // Errors from the count queries or the part step are logged, so the import that called
            // this method still finishes.
            Global.addError("Acc473", err);
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean isAccounts() {
        // Each of these getters reads the tick of the checkbox part found by its label; they give
        // a true answer only after startPart has built the parts.
        return getCheckBoxPart(accountsID).isChecked();
    }

    private boolean isCustomers() {
        return getCheckBoxPart(customersID).isChecked();
    }

    private boolean isHosts() {
        return getCheckBoxPart(hostsID).isChecked();
    }

    private boolean isTables() {
        return getCheckBoxPart(tablesID).isChecked();
    }

    private boolean isParts() {
        return getCheckBoxPart(partsID).isChecked();
    }

    private boolean isGroups() {
        return getCheckBoxPart(groupsID).isChecked();
    }

    private boolean isMaterials() {
        return getCheckBoxPart(materialsID).isChecked();
    }

    private boolean isStores() {
        return getCheckBoxPart(storesID).isChecked();
    }

    private boolean isNotes() {
        return getCheckBoxPart(notesID).isChecked();
    }

    private boolean isPrinters() {
        return getCheckBoxPart(printersID).isChecked();
    }

    private boolean isTaxes() {
        return getCheckBoxPart(taxesID).isChecked();
    }

    private boolean isEmployees() {
        return getCheckBoxPart(employeesID).isChecked();
    }

    private boolean isSalarySystem() {
        return getCheckBoxPart(salarySystemID).isChecked();
    }

    private boolean isGallery() {
        return getCheckBoxPart(galleryID).isChecked();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void readSetting() {

        try {

            // Every table defaults to ticked on first use; the setting keys here must match the
            // ones written in writeSetting, or saved choices would not reload.
            getCheckBoxPart(accountsID).setChecked(Setting.getBool("isSyncAccounts", true));
            getCheckBoxPart(customersID).setChecked(Setting.getBool("isSyncCustomers", true));
            getCheckBoxPart(hostsID).setChecked(Setting.getBool("isSyncHosts", true));
            getCheckBoxPart(tablesID).setChecked(Setting.getBool("isSyncTables", true));
            getCheckBoxPart(partsID).setChecked(Setting.getBool("isSyncParts", true));
            getCheckBoxPart(groupsID).setChecked(Setting.getBool("isSyncGroups", true));
            getCheckBoxPart(materialsID).setChecked(Setting.getBool("isSyncMaterials", true));
            getCheckBoxPart(storesID).setChecked(Setting.getBool("isSyncStores", true));
            getCheckBoxPart(notesID).setChecked(Setting.getBool("isSyncNotes", true));
            getCheckBoxPart(printersID).setChecked(Setting.getBool("isSyncPrinters", true));
            getCheckBoxPart(taxesID).setChecked(Setting.getBool("isSyncTaxes", true));
            getCheckBoxPart(employeesID).setChecked(Setting.getBool("isSyncEmployees", true));
            getCheckBoxPart(salarySystemID).setChecked(Setting.getBool("isSyncSalarySystem", true));
            getCheckBoxPart(galleryID).setChecked(Setting.getBool("isSyncGallery", true));

        } catch (Exception err) {

            Global.addError("Acc334", err);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void writeSetting() {

        try {

            // Stores the current ticks under the same keys readSetting loads, so the next visit
            // restores them; it is called before each batch action and on finish.
            Setting.setBool("isSyncAccounts", isAccounts());
            Setting.setBool("isSyncCustomers", isCustomers());
            Setting.setBool("isSyncHosts", isHosts());
            Setting.setBool("isSyncTables", isTables());
            Setting.setBool("isSyncParts", isParts());
            Setting.setBool("isSyncGroups", isGroups());
            Setting.setBool("isSyncMaterials", isMaterials());
            Setting.setBool("isSyncStores", isStores());
            Setting.setBool("isSyncNotes", isNotes());
            Setting.setBool("isSyncPrinters", isPrinters());
            Setting.setBool("isSyncTaxes", isTaxes());
            Setting.setBool("isSyncEmployees", isEmployees());
            Setting.setBool("isSyncSalarySystem", isSalarySystem());
            Setting.setBool("isSyncGallery", isGallery());

        } catch (Exception err) {

            Global.addError("Acc335", err);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickDefault() {
        // The ticks are saved first, so the choices are kept even if the work below throws.
        writeSetting();

        try {
            Excel excel;
            excel = new Excel(Global.con(), Const.defPath(), true);

            // Tables are handled one after another in a fixed order, each only if ticked; an
            // exception stops the remaining tables, because the whole sequence shares one try
            // block.
            if (isAccounts()) {
                excel.defaultTable("Accounts");
            }
            if (isCustomers()) {
                excel.defaultTable("Customers");
            }
            if (isHosts()) {
                excel.defaultTable("Hosts");
            }
            if (isTables()) {
                excel.defaultTable("Tables");
            }
            if (isParts()) {
                excel.defaultTable("Parts");
            }
            if (isGroups()) {
                excel.defaultTable("Groups");
            }
            if (isMaterials()) {
                excel.defaultTable("Materials");
            }
            if (isStores()) {
                excel.defaultTable("Stores");
            }
            if (isNotes()) {
                excel.defaultTable("Notes");
            }
            if (isPrinters()) {
                excel.defaultTable("Printers");
            }
            if (isTaxes()) {
                excel.defaultTable("Taxes");
            }
            if (isEmployees()) {
                excel.defaultTable("Employees");
            }
            if (isSalarySystem()) {
                // The table name is "SalarySystems", while its setting key and label use the
                // singular form.
                excel.defaultTable("SalarySystems");
            }
            if (isGallery()) {
                excel.defaultTable("Gallery");
            }

        } catch (Exception err) {

            Global.addError("Acc169", err);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickImport() {
        // A batch import of the ticked tables only; passing true instead would import all fourteen
        // whatever is ticked.
        importTables(false);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickExport() {
        writeSetting();

        try {
            Excel excel;
            excel = new Excel(Global.con(), Const.defPath(), true);

            // Same order and tick gating as clickDefault, but each ticked table is exported
            // instead.
            if (isAccounts()) {
                excel.export("Accounts");
            }
            if (isCustomers()) {
                excel.export("Customers");
            }
            if (isHosts()) {
                excel.export("Hosts");
            }
            if (isTables()) {
                excel.export("Tables");
            }
            if (isParts()) {
                excel.export("Parts");
            }
            if (isGroups()) {
                excel.export("Groups");
            }
            if (isMaterials()) {
                excel.export("Materials");
            }
            if (isStores()) {
                excel.export("Stores");
            }
            if (isNotes()) {
                excel.export("Notes");
            }
            if (isPrinters()) {
                excel.export("Printers");
            }
            if (isTaxes()) {
                excel.export("Taxes");
            }
            if (isEmployees()) {
                excel.export("Employees");
            }
            if (isSalarySystem()) {
                excel.export("SalarySystems");
            }
            if (isGallery()) {
                excel.export("Gallery");
            }

        } catch (Exception err) {

            Global.addError("Acc078", err);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickDemo() {
        // Hands this activity to the main activity's demo database routine.
        Global.act.startDemoDB(this);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickImportDeveloper() {
        try {

            Excel excel = new Excel(Global.con(), Const.defPath(), true);

            // Unlike importTables, this goes over every name in DbTables.tablesAll and ignores the
            // checkboxes; it uses the two-argument importTable, with no file path.
            for (int i = 0; i < DbTables.tablesAll.length; i++) {
                excel.importTable(false, DbTables.tablesAll[i]);
            }

        } catch (Exception err) {

            Global.addError("Acc082", err);
        }

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickExportDeveloper() {
        try {

            Excel excel = new Excel(Global.con(), Const.defPath(), true);

            // Exports every name in DbTables.tablesAll in array order, again ignoring the
            // checkboxes.
            for (int i = 0; i < DbTables.tablesAll.length; i++) {
                excel.export(DbTables.tablesAll[i]);
            }

        } catch (Exception err) {

            Global.addError("Acc083", err);
        }

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void clickExportAccounts() {
        try {

            Excel excel = new Excel(Global.con(), Const.defPath(), true);

            // Exports Accounts together with the bill and bond pattern tables through exportName.
            excel.exportName("Accounts");
            excel.exportName("BillsPatterns");
            excel.exportName("BondsPatterns");

        } catch (Exception err) {

            Global.addError("Acc084", err);
        }

    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void importTables(boolean isAll) {
        // When isAll is true, every one of the fourteen tables is imported and isAll is also
        // passed on to Excel; when false, only ticked tables are imported.
        writeSetting();

        try {
            Excel excel;
            excel = new Excel(Global.con(), Const.defPath(), true);

            if (isAccounts() || isAll) {
                excel.importTable(isAll, "Accounts");
            }
            if (isCustomers() || isAll) {
                excel.importTable(isAll, "Customers");
            }
            if (isHosts() || isAll) {
                excel.importTable(isAll, "Hosts");
            }
            if (isTables() || isAll) {
                excel.importTable(isAll, "Tables");
            }
            if (isParts() || isAll) {
                excel.importTable(isAll, "Parts");
            }
            if (isGroups() || isAll) {
                excel.importTable(isAll, "Groups");
            }
            if (isMaterials() || isAll) {
                excel.importTable(isAll, "Materials");
            }
            if (isStores() || isAll) {
                excel.importTable(isAll, "Stores");
            }
            if (isNotes() || isAll) {
                excel.importTable(isAll, "Notes");
            }
            if (isPrinters() || isAll) {
                excel.importTable(isAll, "Printers");
            }
            if (isTaxes() || isAll) {
                excel.importTable(isAll, "Taxes");
            }
            if (isEmployees() || isAll) {
                excel.importTable(isAll, "Employees");
            }
            if (isSalarySystem() || isAll) {
                excel.importTable(isAll, "SalarySystems");
            }
            if (isGallery() || isAll) {
                excel.importTable(isAll, "Gallery");
            }

        } catch (Exception err) {
            Global.addError("Acc080", err);
        }
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void finish() {
        // Saving before the base finish makes every way out of the screen persist the checkbox
        // state, including the menu image.
        writeSetting();
        super.finish();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK leads to an import; a cancelled or any other result is ignored.
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    // A content URI is copied to a cache file first; otherwise the path part of the
                    // returned URI is used. requestCode selects the table, as set in openImport.
                    Uri uri = data.getData();
                    String path = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? copyToCache(this, uri) : uri.getPath();
                    // Unlike the batch actions, this import runs off the main thread inside
                    // loafFile.
                    loafFile(path, requestCode);
                } catch (Exception err) {
                    Global.addError("Acc352", err);
                }
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                break;
        }
    }

    /**
     * Copies the content behind uri into the app cache directory and returns the copy's path, so
     * the importer can read it from a plain file. The file takes the provider's display name, or
     * "import" when the query returns no cursor, no row or a null name. A file of the same name
     * already in the cache is overwritten.
     */
    static String copyToCache(Activity act, Uri uri) throws Exception {
        String name = "import";
        Cursor c = act.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    // File.getName keeps only the last path element, so the copy stays inside the
                    // cache directory; for example "docs/items.xlsx" becomes "items.xlsx".
                    name = new File(c.getString(0)).getName();
                }
            } finally {
                c.close();
            }
        }
        File file = new File(act.getCacheDir(), name);
        InputStream in = act.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // Copies in blocks of up to 8192 bytes, writing only the n bytes actually read each
            // time, until read returns -1 at the end of the stream.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            // Both streams are closed in finally, so a failed copy does not leave them open.
            in.close();
            out.close();
        }
        return file.getPath();
    }
}
