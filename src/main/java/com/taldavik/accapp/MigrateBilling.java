/*
 * Merges unexported point-of-sale rows (Pos with StateBill 2) and unexported PosBonds into
 * accounting bills and entry bonds, one per group and date, driven by a screen of option
 * checkboxes. The UI thread checks the options in migrateBilling1 and hands the work to a worker
 * thread. There, migrateBilling2 groups the Pos rows and calls migrateBillDate for each date, then
 * calls migrateBonds and migrateBondsDate, and ends with cancellation printing, assembly bills and
 * a shared TaxID, all inside one database transaction. currectSQL corrects payment splits, VAT
 * GUIDs and negative totals before both the migration and the balance display in getBalanceAll.
 * The field billsAllGUID collects the bills made in the current run; it is reset before each run
 * and read only after migrateBillDate has filled it.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.PrintersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbOptionsActivity;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbstandard.ArbDateTime;

public class MigrateBilling extends ArbDbOptionsActivity {

    /**
     * Display-only totals, both written by getBalanceAll: editTotalClose shows the sum from the
     * per-user balance adapter, and editTotalOpen shows the summed TotalNet of unexported Pos rows
     * whose StateBill is neither 2 nor 3.
     */
    private ArbDBEditText editTotalClose, editTotalOpen;
    /**
     * Shows per-user balances; getBalanceAll replaces its adapter on every run.
     */
    private ListView listAdmin;
    /**
     * Option checkboxes that the migration reads, mostly from the worker thread. The merge flags
     * shape the grouping SQL, the print flags decide whether to print (the Latin flag adds a
     * second print), and the others switch the assembly, manufacture, cancellation and backup
     * steps.
     */
    private CheckBox       checkMergePrice, checkMigrateBill, checkMigrateBillLatin, checkMergeOneCash, checkMergeOneUsers,
            checkMergeOneBank, checkAssemble, checkManufacture, checkCancellationMaterials, checkPrintTax, checkDetailsMaterials, checkBackup;
    /**
     * Printer picker; clickAll and clickWithout copy its GUID into printerDefGUID when a run
     * starts, so a change made during a run does not reach that run's prints.
     */
    private PrintersEdit editPrinter;
    /**
     * Comma-separated list of quoted bill GUIDs created in the current run, for example 'g1',
     * 'g2'. It is inserted into SQL in (...) clauses, so an empty string means no bill was made,
     * and every step that reads it then returns early.
     */
    private String billsAllGUID;
    /**
     * Printer GUID passed to every print call of a run; it starts as the all-zero GUID and is
     * overwritten from editPrinter before each migration.
     */
    private String printerDefGUID = "00000000-0000-0000-0000-000000000000";
    /**
     * Passed unchanged as the model argument of every print call; nothing in this class changes it
     * from 0.
     */
    private int    modelPrint     = 0;

    /**
     * Binds the views, fills the printer picker, loads users and balances, and restores the saved
     * options; any exception is logged under a code, so the screen still opens.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.migrate_billing);
        try {
            // Key under which Setting.settingLayout restores the checkbox states here and which
            // migrateBilling1 uses again before each run.
            this.optionSaveGUID = "merger_and_send_billing";

            /////////////////////////////////////////////////////////
            Global.setLayoutLang(this, R.id.layout_main);
            // set Title text
            ((TextView) findViewById(R.id.textTitle)).setText(getLang(R.string.merger_and_send_billing));
            // set Menu
            ImageView mImageMenu = (ImageView) findViewById(R.id.imageMenu);
            mImageMenu.setOnClickListener(new ArbDbStyleActivity.close_click());

            editTotalClose = (ArbDBEditText) findViewById(R.id.editTotalClose);
            editTotalOpen = (ArbDBEditText) findViewById(R.id.editTotalOpen);
            editTotalClose.setReadOnly();
            editTotalOpen.setReadOnly();

            this.checkMergePrice = (CheckBox) findViewById(R.id.checkMergePrice);
            this.checkMergeOneCash = (CheckBox) findViewById(R.id.checkMergeOneCash);
            this.checkMergeOneBank = (CheckBox) findViewById(R.id.checkMergeOneBank);
            this.checkMergeOneUsers = (CheckBox) findViewById(R.id.checkMergeOneUsers);
            this.checkMigrateBill = (CheckBox) findViewById(R.id.checkMigrateBill);
            this.checkMigrateBillLatin = (CheckBox) findViewById(R.id.checkMigrateBillLatin);
            this.checkManufacture = (CheckBox) findViewById(R.id.checkManufacture);
            this.checkAssemble = (CheckBox) findViewById(R.id.checkAssemble);
            this.checkCancellationMaterials = (CheckBox) findViewById(R.id.checkCancellationMaterials);
            this.checkPrintTax = (CheckBox) findViewById(R.id.checkPrintTax);
            this.checkDetailsMaterials = (CheckBox) findViewById(R.id.checkDetailsMaterials);
            this.checkBackup = (CheckBox) findViewById(R.id.checkBackup);
            this.editPrinter = (PrintersEdit) findViewById(R.id.editPrinter);
            // The picker is filled first, and then the default bills printer from Setting is
            // selected in it.
            this.editPrinter.execute(this);
            this.editPrinter.setGUID(Setting.printerBillsDef);

            this.listAdmin = (ListView) findViewById(R.id.listAdmin);

            // reloadUsers ends by starting getBalanceAll, so the user list and both totals load as
            // soon as the screen opens.
            this.restartButtonMain();
            this.reloadUsers();
            ////////////////////////////////////////////////////////
            Global.setColorLayout(this, R.id.layout_main, true);
            ////////////////////// Setting //////////////////////
            Setting.settingLayout(this, R.id.layout_setting, this.optionSaveGUID, false, false);
            ////////////////////// Gravity //////////////////////
            this.gravityTextView(R.id.layout_setting);
            ///////////////////////////////////////////////////
            TextView textTitle = (TextView) this.findViewById(R.id.textTitle);
            textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            // In SmartPos mode the users, printer and several merge sections are hidden. Hiding a
            // view does not change a checkbox's checked state, and the migration still reads these
            // boxes.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
                findViewById(R.id.layoutCardPOS).setVisibility(View.GONE);
                findViewById(R.id.layoutFuturesPOS).setVisibility(View.GONE);
                findViewById(R.id.layoutBondPOS).setVisibility(View.GONE);
                findViewById(R.id.layoutUsers).setVisibility(View.GONE);
                findViewById(R.id.layoutPrinter).setVisibility(View.GONE);
                ///
                findViewById(R.id.layoutMergeOneCash).setVisibility(View.GONE);
                findViewById(R.id.layoutMergeOneBank).setVisibility(View.GONE);
                findViewById(R.id.layoutMergeOneUsers).setVisibility(View.GONE);
                findViewById(R.id.layoutMigrateBillLatin).setVisibility(View.GONE);
                findViewById(R.id.layoutManufacture).setVisibility(View.GONE);
                findViewById(R.id.layoutTotalTop).setVisibility(View.GONE);
            }
        }
        catch (Exception exp) {
            Global.addError("Acc334", exp);
        }
    }

    /**
     * Sets the weight of the users box to 0 and makes its height wrap its content, so a short user
     * list does not take a weighted share of the screen.
     */
    public void setBoxUsersHeightWrap() {
        try {
            LinearLayout layoutBoxUsers = (LinearLayout) findViewById(R.id.layoutBoxUsers);
            // create a LayoutParams
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = (float) 0;
            layoutBoxUsers.setLayoutParams(params);
        }
        catch (Exception exp) {
            Global.addError("Acc958", exp);
        }
    }

    /**
     * Loads the visible users into the option list that getOption later turns into the selection,
     * then refreshes the balances.
     */
    public void reloadUsers() {
        try {
            // GUID
            String sql = " select GUID, " + Global.getFieldName() + " as Name from Users ";
            sql += " where IsView = 1 ";
            // Without the merger_and_send_user_billing view right, or in Distribution mode, the
            // query keeps only the current user, so only that user's bills can be selected.
            if (!User.isView("merger_and_send_user_billing") || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                sql += " and GUID = '" + Global.userGUID + "'";
            }
            sql += " order by " + Global.getFieldName();
            // startOption fills layoutUsers from the query; when it returns 2 or less,
            // setBoxUsersHeightWrap shrinks the box to fit.
            if (this.startOption(Global.conSync(), sql, R.id.layoutUsers, R.string.users) <= 2) {
                this.setBoxUsersHeightWrap();
            }
            // Balance All
            this.getBalanceAll();
        }
        catch (Exception exp) {
            Global.addError("Acc334", exp);
        }
    }

    /**
     * Migrates StateBill 2 rows of the selected users, today's included (isWithoutToday false).
     * getOption returns the selection as text for an SQL in clause, and migrateBilling2 reports
     * that no bills were found when it is empty. Does nothing while the fiscal year is locked.
     */
    public void clickAll(View v) {
        if (ArbDbSetting.isLockFiscalYear) return;

        // Read on the UI thread before the worker starts, so every print in the run uses this one
        // printer.
        this.printerDefGUID = this.editPrinter.getGUID();

        this.migrateBilling1(v, false, this.getOption());
    }

    /**
     * After confirmation, moves each unexported Pos row with StateBill 0 to StateBill 2 when
     * AppCheck.checkPos accepts it. Rejected rows keep their state, and their numbers are listed
     * in a message. This runs on the UI thread without a transaction, so rows updated before an
     * exception stay updated.
     */
    public void clickCloseAllInvoices(View v) {
        if (ArbDbSetting.isLockFiscalYear) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(this.getLang(R.string.mes_are_you_sure_close_all_invoices));
        builder.setCancelable(false);
        builder.setPositiveButton(this.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // Runs the currectSQL corrections first, so checkPos and the balance refresh
                    // see the corrected rows.
                    currectSQL();
                    ////////////////////////////
                    AppCheck appCheck = new AppCheck();
                    String sql = "select Pos.GUID, Pos.Number from Pos ";
                    sql += " where Pos.IsExport = 0 and Pos.StateBill = " + Integer.toString(0);
                    sql += " order by Pos.Number";
                    ArbDbCursor cursor = Global.con().rawQuery(sql);
                    cursor.moveToFirst();
                    String mg = "";
                    // Rows are checked and updated one at a time. For example, numbers 5, 6 and 7
                    // where 6 fails end with 5 and 7 moved and a message listing 6.
                    while (!cursor.isAfterLast()) {
                        if (appCheck.checkPos(cursor.getGuid("GUID"))) {
                            sql = " update Pos set ";
                            sql += " StateBill = " + Integer.toString(2);
                            sql += " where GUID = '" + cursor.getGuid("GUID") + "'";
                            Global.con().execSQL(sql);
                        }
                        else {// Error
                            mg += "\n " + cursor.getInt("Number");
                        }
                        cursor.moveToNext();
                    }
                    ////////////////////////////
                    getBalanceAll();
                    ////////////////////////////
                    if (!mg.equals("")) {
                        // Shown only when at least one row failed the check.
                        showMes(getLang(R.string.mes_invoices_cannot_closed_automatically) + ": " + mg);
                    }
                }
                catch (Exception exp) {
                    try {
                        Global.addError("Acc401", exp);
                    }
                    catch (Exception exp1) {
                        Global.addError("Acc334", exp1);
                    }
                }
            }
        });
        builder.setNegativeButton(this.getLang(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as clickAll but with isWithoutToday true. Pos rows from the start of the current
     * migrate day onward, and PosBonds dated today or later, are left for a later run.
     */
    public void clickWithout(View v) {
        if (ArbDbSetting.isLockFiscalYear) return;

        this.printerDefGUID = this.editPrinter.getGUID();

        this.migrateBilling1(v, true, this.getOption());
    }

    /**
     * Closes the screen without migrating.
     */
    public void clickCancel(View v) {
        this.finish();
    }
    ///////// getBalanceAll ///////////

    private void getBalanceAll() {
        // Recomputes both totals and the per-user list on a worker thread behind a progress
        // dialog. currectSQL runs first, so sign and payment corrections are in place before
        // summing. Results are posted to the UI thread because views may only be changed there,
        // and the dialog is cancelled in finally whether or not the queries fail.
        try {
            final ProgressDialog dialog = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
            new Thread() {
                public void run() {
                    try {
                        currectSQL();
                        ////////////////////////////
                        String sql = " select sum(TotalNet" + Global.getTypeMerge() + ") as TotalNet from Pos ";
                        sql += " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID ";
                        sql += " where IsExport = 0 and StateBill <> " + Integer.toString(2);
                        sql += " and StateBill <> " + Integer.toString(3);
                        final double totalOpen = Global.con().getDoubleSQL(sql, "TotalNet", 0);
                        // BalanceAll builds the per-user balances and the adapter is created off
                        // the UI thread; it is attached to listAdmin only on the UI thread.
                        final ArbDbClass.AdminUsers[] usersBalances = new BalanceAll().getBalanceAll();
                        final AdminAdapter adminAdapter = new AdminAdapter(MigrateBilling.this, usersBalances);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    listAdmin.setAdapter(adminAdapter);

                                    // The closed total comes from the adapter's own sum, not from
                                    // a separate query.
                                    editTotalClose.setText(ArbDbFormat.price(adminAdapter.getTotalAll()));
                                    editTotalOpen.setText(ArbDbFormat.price(totalOpen));
                                }
                                catch (Exception exp3) {
                                    Global.addError("Acc526", exp3);
                                }
                            }

                        });
                    }
                    catch (Exception exp2) {
                        Global.addError("Acc526", exp2);
                    }
                    finally {
                        dialog.cancel();
                    }
                }
            }.start();
        }
        catch (Exception exp) {
            Global.addError("Acc621", exp);
        }
    }
    ///////// migrateBilling1 - 2 ///////////

    private void migrateBilling1(final View view, final boolean isWithoutToday, final String servNameUsers) {
        // Checks the options on the UI thread, saves them, then runs the migration on a worker
        // thread. The triggering button is disabled for the run and enabled again afterwards; a
        // null view skips both steps. The parameters are final so the worker can capture them.
        try {
            // Check Assemble Def
            if (this.checkAssemble.isChecked()) {
                if (Setting.assemblePosDef.equals("00000000-0000-0000-0000-000000000000")) {
                    this.showMes(R.string.mes_please_make_sure_settings_assembly_materials);
                    return;
                }
            }
            // Manufacture
            if (this.checkManufacture.isChecked()) {
                showMesDialog(R.string.mes_please_move_material_manufacturing_assembling);
                return;
            }
            ////////////////////////////////
            this.saveOption();
            // All Bills
            this.billsAllGUID = "";
            ////////////// Setting /////////////////
            Setting.settingLayout(this, R.id.layout_setting, this.optionSaveGUID, true, false);
            ////////// Progres ///////////
            if (view != null) {
                // Disabled until the worker's finally block re-enables it, so the same button
                // cannot start a second run meanwhile.
                view.setEnabled(false);
            }
            final ProgressDialog dialog = ProgressDialog.show(this, "", getLang(R.string.loading_please_wait), true);
            new Thread() {
                public void run() {
                    try {
                        // Check //
                        if (!checkBeforeBill() && Setting.isCheckBeforeSavingBill) {
                            return;
                        }
                        //
                        migrateBilling2(isWithoutToday, servNameUsers);
                    }
                    catch (Exception exp) {
                        Global.addError("Acc346", exp);
                    }
                    finally {
                        // Runs after success, failure or the early return: closes the progress
                        // dialog, runs the optional backup on this worker thread, and re-enables
                        // the button on the UI thread.
                        dialog.cancel();
                        // Backup
                        backupNow();
                        ////////////////////
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (view != null) {
                                        view.setEnabled(true);
                                    }
                                }
                                catch (Exception exp1) {
                                    Global.addError("Acc346", exp1);
                                }
                            }

                        });
                    }
                }

            }.start();
        }
        catch (Exception exp) {
            Global.addError("Acc346", exp);
        }
    }

    /**
     * Runs AppCheck.checkPos on every unexported StateBill 2 row, the rows migrateBilling2 draws
     * from, and collects the numbers that fail. Returns false and shows them in a dialog when any
     * fail. Returns true when all pass, when there are none, or when an exception is logged, so an
     * error here never blocks the migration.
     */
    private boolean checkBeforeBill() {
        try {
            AppCheck check = new AppCheck();
            ////////////////////////////////////////////////////
            String mg = "";
            ArbDbCursor cursor = null;
            try {
                String sql = " select Number, GUID from Pos ";
                sql += " where IsExport = 0 and StateBill = " + Integer.toString(2);
                sql += " order by Number";
                cursor = Global.con().rawQuery(sql);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int number = cursor.getInt("Number");
                    String posGUID = cursor.getGuid("GUID");
                    //////////////////////////////////////
                    Global.addMes("***checkBeforeBill: " + Integer.toString(number));
                    if (!check.checkPos(posGUID)) {
                        mg += "\n " + number;
                    }
                    cursor.moveToNext();
                }
                if (!mg.equals("")) {
                    showMesDialog(getLang(R.string.mes_there_error_bill) + ": " + mg);
                    return false;
                }
            }
            finally {
                // Closed in finally, so the cursor is released on the early return false as well.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        catch (Exception exp) {
            Global.addError("Acc621", exp);
            return true;
        }
        return true;
    }

    /**
     * Starts an automatic backup only when checkBackup is ticked. It is reached from the worker's
     * finally block, so it also runs after a failed or stopped migration; its errors are logged,
     * not thrown.
     */
    private void backupNow() {
        try {
            if (this.checkBackup.isChecked()) {
                AppBackupAuto.excuteBackup(MigrateBilling.this, false, false, true);
            }
        }
        catch (Exception exp) {
            Global.addError("Acc621", exp);
        }
    }

    /**
     * Builds the SQL expression used as CustomerGUID in both the select list and the group by of
     * migrateBilling2, so grouping matches the selected value. Merge-one-cash replaces the
     * customer with the all-zero GUID for PayType 0 and merge-one-bank does so for PayType 2; with
     * both ticked, PayType 3 is merged too. For example, with both ticked, cash rows for customers
     * A, B and C form one group, while a PayType 1 row for A keeps its own.
     */
    private String getFieldCustomer() {
        String sql = "";
        if (this.checkMergeOneCash.isChecked() && checkMergeOneBank.isChecked()) {
            sql = " Case Pos.PayType ";
            sql += "   When " + Integer.toString(0) + " then '00000000-0000-0000-0000-000000000000' ";
            sql += "   When " + Integer.toString(2) + " then '00000000-0000-0000-0000-000000000000' ";
            sql += "   When " + Integer.toString(3) + " then '00000000-0000-0000-0000-000000000000' ";
            sql += "   else Pos.CustomerGUID ";
            sql += " end ";
        }
        else if (this.checkMergeOneCash.isChecked()) {
            sql = " Case Pos.PayType ";
            sql += "   When " + Integer.toString(0) + " then '00000000-0000-0000-0000-000000000000' ";
            sql += "   else Pos.CustomerGUID ";
            sql += " end ";
        }
        else if (this.checkMergeOneBank.isChecked()) {
            sql = " Case Pos.PayType ";
            sql += "   When " + Integer.toString(2) + " then '00000000-0000-0000-0000-000000000000' ";
            sql += "   else Pos.CustomerGUID ";
            sql += " end ";
        }
        else {
            sql = "Pos.CustomerGUID";
        }
        return sql;
    }

    /**
     * Returns the editor expression for the grouping query: a constant all-zero GUID when users
     * are merged, otherwise Pos.EditorGUID. In the merged case migrateBilling2 also leaves
     * EditorGUID out of the group by, so all editors share one group and no editor filter is added
     * later.
     */
    private String getFieldUser() {
        String sql;
        if (this.checkMergeOneUsers.isChecked()) {
            sql = "'00000000-0000-0000-0000-000000000000'";
        }
        else {
            sql = "Pos.EditorGUID";
        }
        return sql;
    }

    /**
     * Does the migration work on the worker thread. It returns before any transaction when no
     * users are selected or the connection check fails. Otherwise the work from updateCustomerPos
     * to the TaxID update runs inside one transaction that is committed at the end or rolled back
     * on any exception. The UI refresh in finally runs in both cases.
     */
    private void migrateBilling2(boolean isWithoutToday, String servNameUsers) {
        if (servNameUsers.equals("")) {
            Global.showMes(R.string.meg_not_found_bills);
            return;
        }
        if (!Global.isCheckConnect(this)) {
            Global.showMes(R.string.meg_error_connecting_database);
            return;
        }
        // Begin Transaction
        Global.con().transactionBegin();
        try {
            // Update Customers
            Global.updateCustomerPos();
            ///////////////////////////////
            boolean isMergeUsers = this.checkMergeOneUsers.isChecked();
            ///////////////////////////////
            currectSQL();
            // Add Old Bills
            String sql = " select PosPatterns.TypeMerge, PosPatterns.BillsPatternsGUID, PosPatterns.StoreGUID, PosPatterns.DefCustGUID, ";
            // The grouping query yields one row per bill pattern, store, default customer,
            // customer expression, PayType, PaymentID and, unless users are merged, editor; each
            // row then produces merged bills, one per date.
            sql += this.getFieldCustomer() + " as CustomerGUID, Pos.PayType, Pos.PaymentID, ";
            sql += this.getFieldUser() + " as EditorGUID ";
            sql += " from Pos ";
            sql += " inner join PosPatterns on PosPatterns.GUID = Pos.PosPatternsGUID ";
            // .... where
            sql += " where (Pos.IsExport = 0) and (Pos.StateBill = " + Integer.toString(2) + ") ";
            // servNameUsers is never empty here because of the check at the top, so this editor
            // filter is always added.
            if (!servNameUsers.equals("")) {
                sql += " and (Pos.EditorGUID in (" + servNameUsers + ") )";
            }

            // When isWithoutToday is set, rows from the start of the current migrate day onward
            // are skipped; the same cut is repeated in sqlWhere below so the per-date queries
            // match.
            if (isWithoutToday) {
                sql += " and (Pos.DateTime < '" + Global.getStartDateMigrate(Global.getDateNow()) + "') ";
            }
            // .... group
            sql += " group by PosPatterns.TypeMerge, PosPatterns.StoreGUID, PosPatterns.BillsPatternsGUID, PosPatterns.DefCustGUID, ";
            sql += this.getFieldCustomer() + ", Pos.PayType, Pos.PaymentID ";

            // With merged users EditorGUID is not grouped, which matches the constant returned by
            // getFieldUser.
            if (!isMergeUsers) {
                sql += " , Pos.EditorGUID ";
            }
            // Count of created bills
            int numberBill = 0;
            // Pattern defaults, kept from the last pattern found
            String cashAccGUID = "00000000-0000-0000-0000-000000000000";
            String bankAccGUID = "00000000-0000-0000-0000-000000000000";
            String cardAccGUID = "00000000-0000-0000-0000-000000000000";
            boolean isAutoEntry = true;
            boolean isAutoWarehouses = true;
            int bonusPrice = 0;
            ArbDbCursor cursor = null;
            try {
                cursor = Global.con().rawQuery(sql);
                // Start
                cursor.moveToFirst();
                // Loop
                while (!cursor.isAfterLast()) {
                    // Bill Patterns
                    String billPatternGUID = cursor.getGuid("BillsPatternsGUID");
                    // StoreGUID
                    String storeGUID = cursor.getGuid("StoreGUID");
                    // Customer and editor may be the all-zero GUID after merging; the filters
                    // below then leave that column unrestricted for this group.
                    String customerGUID = cursor.getGuid("CustomerGUID");
                    String editorGUID = cursor.getGuid("EditorGUID");
                    String defCustGUID = cursor.getGuid("DefCustGUID");
                    int payType = cursor.getInt("PayType");
                    int payMethod = cursor.getInt("PaymentID");
                    int posTypeMerge = cursor.getInt("TypeMerge");
                    // where
                    String sqlWhere = " where (Pos.IsExport = 0) and (Pos.StateBill = " + Integer.toString(2)
                            + ") ";
                    // Add Pattern
                    sqlWhere += " and Pos.PosPatternsGUID in ";
                    // Pos rows are matched through any PosPatterns row that shares this bill
                    // pattern, so several POS patterns pointing at one bill pattern feed the same
                    // merged bill.
                    sqlWhere += "(select GUID from PosPatterns where BillsPatternsGUID = '" + billPatternGUID + "') ";
                    // Customer
                    if (!customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        sqlWhere += " and (Pos.CustomerGUID = '" + customerGUID + "') ";
                    }
                    // Add User
                    if (!editorGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        sqlWhere += " and (Pos.EditorGUID = '" + editorGUID + "') ";
                    }
                    // Add Without Today
                    if (isWithoutToday) {
                        sqlWhere += " and (DateTime < '" + Global.getStartDateMigrate(Global.getDateNow()) + "') ";
                    }
                    // aux Payment
                    sqlWhere += " and (Pos.PayType = " + Integer.toString(payType) + ") ";
                    sqlWhere += " and (Pos.PaymentID = " + Integer.toString(payMethod) + ") ";
                    // Date
                    String sqlDate = " select Date from Pos ";
                    // Lists the group's distinct dates in ascending order; each date becomes one
                    // migrateBillDate call.
                    sqlDate += sqlWhere;
                    sqlDate += " group by Date ";
                    sqlDate += " order by Date ";
                    //////////////////////
                    // Bill Pattern defaults
                    sql = " select DefStoreGUID, DefCashAccGUID, DefBankAccGUID, DefCardAccGUID, IsAutoEntry, IsAutoWarehouses, IsNotPostWarehouses, DefBonusPrice from BillsPatterns ";
                    // Reads the bill pattern's default store, accounts, bonus price and posting
                    // flags for this group.
                    sql += " where GUID = '" + billPatternGUID + "'";
                    ArbDbCursor cursor1 = null;
                    try {
                        cursor1 = Global.con().rawQuery(sql);
                        cursor1.moveToFirst();
                        if (!cursor1.isAfterLast()) {
                            // The pattern store is used only when the POS pattern gave the
                            // all-zero store GUID. IsNotPostWarehouses forces isAutoWarehouses off
                            // whatever IsAutoWarehouses holds.
                            if (storeGUID.equals("00000000-0000-0000-0000-000000000000")) {
                                storeGUID = cursor1.getGuid("DefStoreGUID");
                            }
                            cashAccGUID = cursor1.getGuid("DefCashAccGUID");
                            bankAccGUID = cursor1.getGuid("DefBankAccGUID");
                            cardAccGUID = cursor1.getGuid("DefCardAccGUID");
                            //
                            isAutoEntry = cursor1.getBool("IsAutoEntry");
                            // Bonus Price
                            bonusPrice = cursor1.getInt("DefBonusPrice");

                            isAutoWarehouses = cursor1.getBool("IsAutoWarehouses");
                            if (cursor1.getBool("IsNotPostWarehouses")) {
                                isAutoWarehouses = false;
                            }
                        }
                    }
                    finally {
                        if (cursor1 != null) {
                            cursor1.close();
                        }
                    }

                    // Def Warehouses
                    String userStoreGUID = Global.conSync().getValueGuid("Users", "StoreGUID", "GUID = '" + editorGUID + "'");
                    if (userStoreGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        userStoreGUID = storeGUID;
                    }
                    //////////////////////////////////////////////
                    boolean isFirstDate = true;
                    //////////////////////////////////////////////
                    ArbDbCursor cursor2 = null;
                    try {
                        cursor2 = Global.con().rawQuery(sqlDate);
                        cursor2.moveToFirst();
                        while (!cursor2.isAfterLast()) {
                            //
                            int payType1 = payType;
                            // A PayType or PaymentID of -1 becomes 0 only for the created bill;
                            // sqlWhere still filters with the original value, so those rows are
                            // still found.
                            if (payType1 == -1) {
                                payType1 = 0;
                            }
                            //
                            int payMethod1 = payMethod;
                            if (payMethod1 == -1) {
                                payMethod1 = 0;
                            }
                            //
                            String customerGUID1 = customerGUID;
                            // A merged customer is replaced on the bill by the POS pattern's
                            // default customer.
                            if (customerGUID1.equals("00000000-0000-0000-0000-000000000000")) {
                                customerGUID1 = defCustGUID;
                            }
                            //
                            String date = cursor2.getDate("Date");
                            //////////////
                            if (isFirstDate) {
                                // On a group's first date the migration also runs once for the
                                // previous day, so a window that getStartDateMigrate builds from
                                // that earlier day is handled as well. When that window has no
                                // item lines no bill is made and numberBill stays as it is.
                                String dateWhere = ArbDateTime.incDay(date, -1);
                                numberBill = this.migrateBillDate(dateWhere, sqlWhere, editorGUID, payType1, payMethod1, customerGUID1,
                                        cashAccGUID, bankAccGUID, cardAccGUID, userStoreGUID, isAutoEntry, bonusPrice, numberBill, billPatternGUID, posTypeMerge,
                                        isAutoWarehouses);
                                isFirstDate = false;
                            }

                            //////////////
                            numberBill = this.migrateBillDate(date, sqlWhere, editorGUID, payType1, payMethod1, customerGUID1,
                                    cashAccGUID, bankAccGUID, cardAccGUID, userStoreGUID, isAutoEntry, bonusPrice, numberBill, billPatternGUID, posTypeMerge,
                                    isAutoWarehouses);
                            // Move
                            cursor2.moveToNext();
                        }
                    }
                    finally {
                        if (cursor2 != null) {
                            cursor2.close();
                        }
                    }
                    // Move
                    cursor.moveToNext();
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Bonds are migrated after all Pos groups; countBonds only matters together with
            // numberBill for choosing the message, so 0 bills and 2 bond rows still report
            // success.
            int countBonds = this.migrateBonds(isWithoutToday, servNameUsers);
            if ((numberBill + countBonds) > 0) {
                Global.showMes(R.string.meg_export_success);
            }
            else {
                Global.showMes(R.string.meg_not_found_bills);
            }
            // Cancellation Materials
            if (this.checkCancellationMaterials.isChecked()) {
                this.printDeleteMat();
            }
            // Assemble
            if (this.checkAssemble.isChecked()) {
                this.createAssemble();
            }
            ///////////////////////////////////////////////////////////////////////////
            if (!this.billsAllGUID.equals("")) {

                // Tax ID
                int taxID = Global.con().getValueMax("Pos", "TaxID", "") + 1;
                // One TaxID, the current maximum plus one, goes to every Pos row exported into
                // this run's bills that still has TaxID 0; for example a maximum of 41 gives 42.
                // Rows that already have a TaxID keep it.
                sql = "update Pos set TaxID = " + Integer.toString(taxID);
                sql += " where (TaxID = 0) and (Pos.ExportGUID in (" + this.billsAllGUID + ")) ";
                Global.con().execSQL(sql);
                // Print Tax
                if (this.checkPrintTax.isChecked()) {
                    // Printing is skipped when no row received the new TaxID, for example when
                    // every exported row already had one.
                    if (Global.con().getCount("Pos", "TaxID = " + Integer.toString(taxID)) > 0) {
                        Global.printerGlobal.printTaxID(this, taxID, this.printerDefGUID, false, Global.userGUID,
                                Setting.isPrintPreview, this.modelPrint, false);
                        if ( this.checkMigrateBillLatin.isChecked() ) {
                            Global.printerGlobal.printTaxID(this, taxID, this.printerDefGUID, true, Global.userGUID,
                                    Setting.isPrintPreview, this.modelPrint, false);
                        }
                    }
                }
            }
            // Success
            Global.con().transactionSuccess();
        }
        catch (Exception exp) {
            // Undoes the changes made through Global.con() since transactionBegin, including the
            // export flags and the TaxID update.
            Global.con().transactionRollback();
            Global.addError("Acc942", exp);
        }
        finally {
            //////////////////////////////////////////////
            this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        getBalanceAll();
                        Global.act.reloadBalance( "migrateBilling2" );
                    }
                    catch (Exception exp1) {
                        Global.addError("Acc599", exp1);
                    }
                }

            });
        }
    }

    /**
     * Creates one merged bill from the Pos rows that match where and fall within the migrate-day
     * window of date, then marks those rows exported under the new bill's GUID. Returns numberBill
     * plus one when a bill with at least one line is made, otherwise numberBill unchanged.
     * Extending where changes only this local reference, so the caller reuses its sqlWhere for the
     * next date. Exceptions propagate so migrateBilling2 can roll back.
     */
    private int migrateBillDate(String date, String where, String editorGUID, int paytype, int paymethod, String customerGUID,
                                String cashGUID, String bankGUID, String cardGUID, String storeGUID, boolean isAutoEntry, int defaultBonus, int numberBill, String posPattens,
                                int posTypeMerge, boolean isAutoWarehouses) throws Exception {
        ////////////////////////////////////
        ArbDbCursor cursor = null;
        //////////////////////////////////////
        try {
            //////////////////////////////////////
            if (!Global.isCheckConnect(this)) {
                Global.showMes(R.string.meg_error_connecting_database);
                return numberBill;
            }

            // time joins date with the current time for the bill header. The window is from
            // dateStart (inclusive) to dateEnd (exclusive): one day starting at
            // getStartDateMigrate(date).
            String time = Global.addTimeNow(date);
            final String currencyGUID = Global.infoDB.CurrencyDefGUID;

            String dateStart = Global.getStartDateMigrate(date);
            String dateEnd = ArbDateTime.incDay(dateStart, 1);

            Global.addMes("-------------migrateBillDate: " + date);
            Global.addMes("dateStart: " + dateStart);
            Global.addMes("dateEnd: " + dateEnd);

            /////////////////////////////////
            // update Pos
            String sql;
            /////////////////////////////////
            // Close Old Bills
            sql = " update Pos set ";
            // Marks every StateBill 3 row older than dateEnd as exported, for all users, patterns
            // and customers, since where is not applied here; these rows get no ExportGUID.
            sql += " IsExport = 1 ";
            sql += " where (DateTime < '" + dateEnd + "') and (StateBill = " + Integer.toString(3) + ") ";
            Global.con().execSQL(sql);
            ///////////////////////////////////////////////////
            // Cash
            sql = " update Pos set ";
            // For cash rows (PayType 0, PaymentID 0) with a payment, the payment is moved into
            // TotalNet: TotalNet 90 with Payment 10 becomes TotalNet 100, Payment 0, PayCash 0.
            // The bank update below does the same for PayType 2 with PaymentID 1.
            sql += " TotalNet = TotalNet + Payment , Payment = 0, PayCash = 0 ";
            sql += where + " and (Pos.DateTime >= '" + dateStart + "') ";
            sql += " and (Pos.DateTime < '" + dateEnd + "') ";
            sql += " and Payment <> 0 and PayType = " + Integer.toString(0);
            sql += " and PaymentID = 0 ";
            Global.con().execSQL(sql);
            // Bank
            sql = " update Pos set ";
            sql += " TotalNet = TotalNet + Payment , Payment = 0, PayBank = 0 ";
            sql += where + " and (Pos.DateTime >= '" + dateStart + "') ";
            sql += " and (Pos.DateTime < '" + dateEnd + "') ";
            sql += " and Payment <> 0 and PayType = " + Integer.toString(2);
            sql += " and PaymentID = 1 ";
            Global.con().execSQL(sql);
            //////////////////////////////////
            // Total
            sql = " select ";
            // Header totals are sums over the window. PayCash becomes paid, PayBank becomes remain
            // and TotalNet becomes paymentTotal, the values createBill1 receives in those
            // positions.
            sql += " sum(Pos.Total) as Total, sum(Pos.Disc) as Disc, sum(Pos.Extra) as Extra, sum(Pos.Tax) as Tax, sum(Pos.PayCash) as PayCash, sum(Pos.PayBank) as PayBank, sum(Pos.TotalNet) as TotalNet ";
            sql += " from Pos as Pos ";
            sql += where + " and (Pos.DateTime >= '" + dateStart + "') ";
            sql += " and (Pos.DateTime < '" + dateEnd + "') ";
            double total = 0, disc = 0, extra = 0, tax = 0, paid = 0, remain = 0, paymentTotal = 0;
            //
            try {
                cursor = Global.con().rawQuery(sql);
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    total = cursor.getDouble("Total");
                    disc = cursor.getDouble("Disc");
                    extra = cursor.getDouble("Extra");
                    tax = cursor.getDouble("Tax");
                    paid = cursor.getDouble("PayCash");
                    remain = cursor.getDouble("PayBank");
                    paymentTotal = cursor.getDouble("TotalNet");
                }
                else {
                    total = 0;
                    disc = 0;
                    extra = 0;
                    tax = 0;
                    paid = 0;
                    remain = 0;
                    paymentTotal = 0;
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Items
            /////////////////////////////
            sql = " select  ";
            // Lines are grouped by material, VAT GUID and unit, and also by price unless
            // checkMergePrice is ticked. For example, sales of one item at 5 and at 6 give two
            // lines without price merging and one line with it.
            sql += " Materials." + Global.getFieldName() + " as Name,";
            sql += " MaterialGUID as MatGuid, ";
            sql += " sum(PosItems.Qty) as Qty,";
            sql += " sum(PosItems.BonusQty) as BonusQty ,";
            sql += " sum(PosItems.Qty * PosItems.Price) as Total, ";
            sql += " sum(PosItems.VAT) as VAT,";
            sql += " PosItems.VatGUID, PosItems.Unity as Unity , ";
            sql += " sum(PosItems.Disc) as Disc, sum(PosItems.Extra) as Extra " + " ,";
            /*** Fact ***/
            sql += "Case PosItems.Unity ";
            // Fact is the unit factor: units 1 to 4 take Unit2Fact to Unit5Fact, and any other
            // unit gives 1.
            sql += "   When " + Integer.toString(4) + " then Materials.Unit5Fact ";
            sql += "   When " + Integer.toString(3) + " then Materials.Unit4Fact ";
            sql += "   When " + Integer.toString(2) + " then Materials.Unit3Fact ";
            sql += "   When " + Integer.toString(1) + " then Materials.Unit2Fact ";
            sql += " else 1 ";
            sql += " end as Fact ";
            /************************/
            sql += " from Pos as Pos ";
            sql += " inner join PosItems on PosItems.ParentGUID = Pos.GUID ";
            sql += " inner join Materials on MaterialGUID = Materials.GUID ";
            sql += where + " and (Pos.DateTime >= '" + dateStart + "') ";
            sql += " and (Pos.DateTime < '" + dateEnd + "') ";
            // Group by
            sql += " group by MaterialGUID, PosItems.VatGUID, PosItems.Unity, ";
            sql += " Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact, ";
            sql += " Materials." + Global.getFieldName();

            if (!this.checkMergePrice.isChecked()) {
                sql += " , PosItems.Price ";
            }

            sql += " order by Materials." + Global.getFieldName();
            ////////////////////////////////////////////////
            // Users Name
            String mg = getLang(R.string.integrate_user_bills);
            // The bill note is the merge label followed by the editor's name; with merged users
            // only the label is used.
            if (!editorGUID.equals("00000000-0000-0000-0000-000000000000")) {
                mg += ": " + Global.con().getValueStr("Users", Global.getFieldName(), " GUID = '" + editorGUID + "' ", "");
            }
            //////////////////////////////////////////
            String billGUID = Global.newGuid();
            // Query
            cursor = Global.con().rawQuery(sql);
            //
            cursor.moveToFirst();
            // Count Item
            ArbDbClass.BillItems[] billItems = new ArbDbClass.BillItems[cursor.getCountRow()];
            int i = -1;
            while (!cursor.isAfterLast()) {
                if ((cursor.getDouble("Qty") != 0) || (cursor.getDouble("BonusQty") != 0)) {
                    double fact = cursor.getDouble("Fact");
                    // A zero factor stored in Materials is treated as 1.
                    if (fact == 0) {
                        fact = 1;
                    }
                    // Add
                    i++;
                    billItems[i] = new ArbDbClass.BillItems();
                    billItems[i].matGUID = cursor.getGuid("MatGuid");
                    // Price is the average over the group: grouped Total divided by Qty, so Total
                    // 30 for Qty 4 gives 7.5. A line with only bonus quantity gets price 0, which
                    // also avoids dividing by zero.
                    billItems[i].price = cursor.getDouble("Qty") != 0 ? cursor.getDouble("Total") / cursor.getDouble("Qty") : 0;
                    billItems[i].qty = cursor.getDouble("Qty");
                    // Bonus Qty
                    billItems[i].bonusQty = cursor.getDouble("BonusQty");
                    // Unity
                    billItems[i].unity = cursor.getInt("Unity");
                    // Factor
                    billItems[i].fact = fact;
                    // Vat
                    billItems[i].vat = cursor.getDouble("VAT");
                    billItems[i].taxGUID = cursor.getGuid("VatGUID");
                    // Disc
                    billItems[i].extra = cursor.getDouble("Extra");
                    billItems[i].disc = cursor.getDouble("Disc");
                    // Bonus Price
                    if (defaultBonus != 0) {
                        if ((billItems[i].qty > 0) && ((billItems[i].price == 0) && (billItems[i].bonusQty == 0))) {
                            billItems[i].bonusQty = billItems[i].qty;
                            billItems[i].qty = 0;
                        }
                    }
                    /////////////////////////////////
                    Global.setMaterialQtyPos(billItems[i].matGUID, storeGUID, billItems[i].qty, billItems[i].bonusQty);
                }
                // Move
                cursor.moveToNext();
            }
            // Get Acc Customer
            String custAccGUID;
            // The paying account is the pattern's cash, bank or card default for PayType 0, 2 or
            // 3; any other PayType uses the customer's own account.
            if (paytype == 0) {
                custAccGUID = cashGUID;
            }
            else if (paytype == 2) {
                custAccGUID = bankGUID;
            }
            else if (paytype == 3) {
                custAccGUID = cardGUID;
            }
            else {
                custAccGUID = Global.con().getValueGuid("Customers", "AccountGUID", "GUID = '" + customerGUID + "'");
            }
            /////////////////////////////////
            if (i != -1) {
                //// Add Number
                numberBill++;

                // Reached only when at least one line was filled; otherwise no bill is created and
                // billsAllGUID stays unchanged.
                AppBills bills = new AppBills();

                bills.createBill1(billGUID, isAutoEntry, false, -1, false, posPattens, date, time, mg,
                        paytype, customerGUID, custAccGUID, storeGUID, total, paymentTotal,
                        disc, 0, extra, 0, tax, 0, paid, remain, true, editorGUID, currencyGUID, 1, billItems, isAutoWarehouses);

                ////////////////////////////////
                if (this.billsAllGUID.equals("")) {
                    // The first GUID is added without a leading comma, so the list stays valid
                    // inside an in (...) clause.
                    this.billsAllGUID += "'" + billGUID + "'";
                }
                else {
                    this.billsAllGUID += ", " + "'" + billGUID + "'";
                }
            }
            ////////////////////////////////////////////////////////
            where += " and (Pos.DateTime >= '" + dateStart + "') ";
            where += " and (Pos.DateTime < '" + dateEnd + "') ";
            // Update Pos
            sql = " update Pos set  " + " IsExport = 1  ," + "ExportGUID = '" + billGUID + "' ";
            sql += where;
            Global.con().execSQL(sql);
            // Count Bills
            int countBill = Global.con().getCount("Pos", " ExportGUID = '" + billGUID + "'");
            // Print Bill
            if (this.checkMigrateBill.isChecked()) {
                if (countBill > 0) {
                    Global.printerGlobal.printBill(this, billGUID, this.printerDefGUID, false, Global.userGUID, true, false,
                            Setting.isPrintPreview, this.modelPrint, false);
                    // Latin
                    if ( this.checkMigrateBillLatin.isChecked() ) {
                        Global.printerGlobal.printBill(this, billGUID, this.printerDefGUID, true, Global.userGUID, true, false,
                                Setting.isPrintPreview, this.modelPrint, false);
                    }
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return numberBill;
    }

    /**
     * Groups unexported PosBonds with IsRecycleBin 0 by Date and EditorGUID, makes one entry bond
     * per group through migrateBondsDate, and returns the sum of their counts. With
     * isWithoutToday, bonds dated today or later are skipped; unlike the Pos rows, this cut
     * compares with getDateNow directly instead of getStartDateMigrate.
     */
    private int migrateBonds(boolean isWithoutToday, String servNameUsers) throws Exception {
        int countBills = 0;

        boolean all = servNameUsers.equals("");
        String sql = " select Date, EditorGUID from PosBonds ";
        sql += " where (IsExport = 0) and (PosBonds.IsRecycleBin = 0) ";
        if (!all) {
            sql += " and (EditorGUID in (" + servNameUsers + ") )";
        }
        if (isWithoutToday) {
            sql += " and (Date < '" + Global.getDateNow() + "') ";
        }
        sql += " group by Date, EditorGUID ";
        ArbDbCursor cursor = null;
        try {
            cursor = Global.con().rawQuery(sql);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // EditorGUID
                String editorGUID = cursor.getGuid("EditorGUID");
                String date = cursor.getDate("Date");
                // where
                String sqlWhere = " where (IsExport = 0) and (PosBonds.IsRecycleBin = 0) ";
                // Add User
                if (!editorGUID.equals("00000000-0000-0000-0000-000000000000")) {
                    sqlWhere = " where (IsExport = 0) and (PosBonds.IsRecycleBin = 0) ";
                    sqlWhere += " and (EditorGUID = '" + editorGUID + "') ";
                }
                // Date
                sqlWhere += " and (Date = '" + date + "') ";
                //
                countBills += this.migrateBondsDate(date, sqlWhere, editorGUID);
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return countBills;
    }

    /**
     * Turns the PosBonds rows matching where into journal lines for one entry bond, creates the
     * bond when any row has a non-zero total, and marks all matched rows exported. Each counted
     * row gives a contra-account line and an account line, with a VAT line between them when VAT
     * is non-zero. Returns the number of rows with a non-zero total.
     */
    private int migrateBondsDate(String date, String where, String editorGUID) throws Exception {
        ArbDbCursor cursor = null;
        String sql;
        final String currencyGUID = Global.infoDB.CurrencyDefGUID;

        int i = -1;
        int countBonds = 0;
        // Holds up to 1000 lines; each counted row uses two or three slots, and createBonds is
        // given the used count i + 1.
        ArbDbClass.BondItems[] billItems = new ArbDbClass.BondItems[1000];
        sql = " select Accounts.Name, PosBonds.Debit - PosBonds.Credit as Total, PosBonds.VAT, PosBonds.AccountGUID, ";
        sql += " PosBonds.ContraAccGUID, PosBonds.Notes, DefVatAccGUID ";
        sql += " from PosBonds ";
        sql += " inner join PosBondsPatterns on PosBondsPatterns.GUID = PosBonds.BondsPatternsGUID ";
        sql += " inner join Accounts on Accounts.GUID = PosBonds.ContraAccGUID ";
        sql += where;
        try {
            cursor = Global.con().rawQuery(sql);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                //
                String accountGUID = cursor.getGuid("AccountGUID");
                String accContraGUID = cursor.getGuid("ContraAccGUID");
                double total = cursor.getDouble("Total");
                //
                double debit = total;
                double credit = 0;
                if (total < 0) {
                    debit = 0;
                    credit = total * -1;
                }
                // Tax
                double vat = cursor.getDouble("VAT");
                if (total != 0) {
                    // Contra account side
                    double credit1 = debit;
                    double debit1 = credit;
                    // Account side
                    double debit2 = debit;
                    double credit2 = credit;
                    if (vat > 0) {
                        if (debit != 0) {
                            debit2 = debit + vat;
                        }
                        if (credit != 0) {
                            credit2 = credit + vat;
                        }
                    }
                    else if (vat < 0) {
                        if (debit != 0) {
                            credit1 = debit + vat;
                        }
                        if (credit != 0) {
                            debit1 = credit + vat;
                        }
                    }

                    // 1)
                    i++;
                    billItems[i] = new ArbDbClass.BondItems();
                    billItems[i].guid = Global.newGuid();
                    billItems[i].accGUID = accContraGUID;
                    billItems[i].accName = cursor.getStr("Name");
                    billItems[i].contraGUID = accountGUID; // Contra Account
                    // Notes
                    billItems[i].notes = cursor.getStr("Notes");
                    // Tax
                    billItems[i].vat = cursor.getDouble("VAT");
                    // Credit, Debit
                    billItems[i].credit = credit1;
                    billItems[i].debit = debit1;
                    // Add Tax Account
                    if (vat != 0) {
                        // Tax Account
                        String defVatAccGUID = cursor.getGuid("DefVatAccGUID");
                        // Credit, Debit
                        if (vat < 0) {
                            vat = vat * -1;
                        }
                        double credit3, debit3;
                        // The VAT line takes the contra line's side; if the contra line has
                        // neither a debit nor a credit, the VAT line gets zero on both sides.
                        if (debit1 != 0) {
                            credit3 = 0;
                            debit3 = vat;
                        }
                        else {
                            debit3 = 0;
                            credit3 = credit1 != 0 ? vat : 0;
                        }

                        i++;
                        //
                        billItems[i] = new ArbDbClass.BondItems();
                        // Add
                        billItems[i].accGUID = defVatAccGUID;
                        billItems[i].contraGUID = accountGUID; // Contra Account

                        billItems[i].debit = debit3;
                        billItems[i].credit = credit3;
                        // Parent
                        billItems[i].parentVatGUID = billItems[i - 1].guid;
                        // Notes
                        billItems[i].notes = getLang("VAT account") + ": "
                            + billItems[i - 1].accName;
                    }
                    // 2)
                    i++;
                    billItems[i] = new ArbDbClass.BondItems();
                    // Add
                    billItems[i].accGUID = accountGUID;
                    billItems[i].contraGUID = accContraGUID; // Contra Account
                    // Notes
                    billItems[i].notes = cursor.getStr("Notes");
                    // Tax
                    billItems[i].vat = cursor.getDouble("VAT");
                    // Credit, Debit
                    billItems[i].debit = debit2;
                    billItems[i].credit = credit2;
                    // Rows with a zero total add no lines and are not counted, but the update
                    // below still marks them exported.
                    countBonds++;
                }
                // Move
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        // Users Name
        String mg2 = getLang(R.string.integrate_user_bonds);
        if (!editorGUID.equals("00000000-0000-0000-0000-000000000000")) {
            mg2 += ": " + Global.conSync().getValueStr("Users", Global.getFieldName(), " GUID = '" + editorGUID + "' ", "");
        }
        /////////////////////////
        String billGUID;
        // With no counted rows no bond is created, and the matched rows are stamped with the
        // all-zero GUID.
        if (countBonds > 0) {
            AppEntryBonds bond = new AppEntryBonds();
            billGUID = bond.createBonds(date, mg2, currencyGUID, 1, billItems, i + 1);
        }
        else {
            billGUID = "00000000-0000-0000-0000-000000000000";
        }

        // Update PosBonds
        sql = " update PosBonds set  " + " IsExport = 1  ," + "ExportGUID = '" + billGUID + "' ";
        sql += where;
        Global.con().execSQL(sql);
        // Update Check
        int countBills = Global.con().getCount("PosBonds", " ExportGUID = '" + billGUID + "'");

        // Print All
        if (this.checkMigrateBill.isChecked()) {
            // countBills counts PosBonds rows that point at billGUID and decides printing, while
            // the returned countBonds counts only rows that produced lines.
            if (countBills > 0) {
                Global.printerGlobal.printBond(this, billGUID, this.printerDefGUID, false, Global.userGUID, Setting.isPrintPreview,
                        this.modelPrint, false);
                // Latin
                if ( this.checkMigrateBillLatin.isChecked() ) {
                    Global.printerGlobal.printBond(this, billGUID, this.printerDefGUID, true, Global.userGUID, Setting.isPrintPreview,
                            this.modelPrint, false);
                }
            }
        }
        return countBonds;
    }

    //////////////////////////////
    public void createAssemble() throws Exception {
        // For materials sold in this run's bills that appear as ParentGUID in AssembleMaterial,
        // creates a pair of bills for each store and date from the patterns of
        // Setting.assemblePosDef and links the pair in an AssembleOperation row. Both bills carry
        // the same lines at price 0 with summed quantities. Returns without doing anything when no
        // bill was made, no such material was sold, or either pattern is missing.
        ArbDbCursor cursor;
        int countItems;
        /////////////////////
        Global.addMes("setAssemble: 00");
        if (this.billsAllGUID.equals("")) {
            return;
        }
        /////////////////////
        Global.addMes("setAssemble: 01");
        // Counts AssembleMaterial rows whose parent material appears in this run's bills; a count
        // of zero ends the step.
        String sqlWhere = "AssembleMaterial.ParentGUID in (select BillItems.MaterialGUID from BillItems where BillItems.ParentGUID in ("
            + this.billsAllGUID + "))";
        if (Global.con().getCount("AssembleMaterial", sqlWhere) <= 0) {
            return;
        }
        /////////////////////
        Global.addMes("setAssemble: 02");
        int defCostPrice;
        boolean isAutoEntry;
        String defGUID = Setting.assemblePosDef;

        String defBillAccGUID, defDiscAccGUID, defCashAccGUID, defBankAccGUID, defStoreGUID, defExtraAccGUID, defTaxAccGUID;

        /****** Out *******/
        String patternsOutGUID, patternsInGUID;
        boolean outIsWarehouses;
        //
        String sql = " select BillsPatterns.* from AssemblePatterns ";
        sql += " inner join BillsPatterns on BillsPatterns.GUID = AssemblePatterns.PatternsOutGUID ";
        sql += " where AssemblePatterns.GUID = '" + defGUID + "' ";
        cursor = Global.conSync().rawQuery(sql);
        try {
            cursor.moveToFirst();
            // A missing out or in pattern ends the step before anything is created; finally still
            // closes the cursor.
            if (cursor.isAfterLast()) {
                return;
            }
            patternsOutGUID = cursor.getGuid("GUID");
            defBillAccGUID = cursor.getGuid("DefBillAccGUID");
            defDiscAccGUID = cursor.getGuid("DefDiscAccGUID");
            defCashAccGUID = cursor.getGuid("DefCashAccGUID");
            defBankAccGUID = cursor.getGuid("DefBankAccGUID");
            defStoreGUID = cursor.getGuid("DefStoreGUID");
            defExtraAccGUID = cursor.getGuid("DefExtraAccGUID");
            defTaxAccGUID = cursor.getGuid("DefTaxAccGUID");
            //////////////// Cost ////////////////
            String defCostGUID = cursor.getGuid("CostGUID");
            // Cost Def
            defCostPrice = cursor.getInt("DefCostPrice");
            //
            isAutoEntry = cursor.getBool("IsAutoEntry");
            //
            outIsWarehouses = cursor.getBool("IsAutoWarehouses");
            if (cursor.getBool("IsNotPostWarehouses")) {
                outIsWarehouses = false;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        /****** In *******/
        Global.addMes("setAssemble: 03");
        //
        String inBillAccGUID, inDiscAccGUID, inCashAccGUID, inBankAccGUID, inStoreGUID, inExtraAccGUID, inTaxAccGUID;
        //
        sql = " select BillsPatterns.* from AssemblePatterns ";
        sql += " inner join BillsPatterns on BillsPatterns.GUID = AssemblePatterns.PatternsInGUID ";
        sql += " where AssemblePatterns.GUID = '" + defGUID + "' ";
        cursor = Global.conSync().rawQuery(sql);
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return;
            }

            patternsInGUID = cursor.getGuid("GUID");
            inBillAccGUID = cursor.getGuid("DefBillAccGUID");
            inDiscAccGUID = cursor.getGuid("DefDiscAccGUID");
            inCashAccGUID = cursor.getGuid("DefCashAccGUID");
            inBankAccGUID = cursor.getGuid("DefBankAccGUID");
            inStoreGUID = cursor.getGuid("DefStoreGUID");
            inExtraAccGUID = cursor.getGuid("DefExtraAccGUID");
            inTaxAccGUID = cursor.getGuid("DefTaxAccGUID");
            // Cost
            String inCostGUID = cursor.getGuid("CostGUID");
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        /****** Assem *******/
        Global.addMes("setAssemble: 04");
        ArbDbClass.BillItems[] billItems;
        //
        sql = " select Bills.StoreGUID, Bills.Date, ";
        sql += "it.MaterialGUID as MatGuid, sum(it.Price*it.Qty) as Total, sum(it.Qty) as Qty, sum(it.BonusQty) as BonusQty ";
        sql += " ,it.Unity as Unity ";
        // /******** Fact ********/
        sql += " ,case it.Unity ";
        sql += "   When " + Integer.toString(1) + " then Materials.Unit2Fact ";
        sql += "   When " + Integer.toString(2) + " then Materials.Unit3Fact  ";
        sql += "   When " + Integer.toString(3) + " then Materials.Unit4Fact  ";
        sql += "   When " + Integer.toString(4) + " then Materials.Unit5Fact ";
        sql += "   else 1 ";
        sql += " end as Fact ";
        // /***********************/
        sql += " from BillItems as it ";
        sql += " inner join Bills on Bills.GUID = it.ParentGUID ";
        sql += " inner join Materials on Materials.GUID = MaterialGUID ";
        sql += " where it.ParentGUID in (" + this.billsAllGUID + ")";
        sql += " and MaterialGUID in (select ParentGUID from AssembleMaterial) ";
        sql += " group by Bills.StoreGUID, Bills.Date, it.MaterialGUID, it.Unity, Materials.Unit2Fact, Materials.Unit3Fact, Materials.Unit4Fact, Materials.Unit5Fact ";
        sql += " order by Bills.StoreGUID, Bills.Date, it.MaterialGUID, it.Unity ";

        cursor = Global.con().rawQuery(sql);
        Global.addMes("setAssemble: 05");
        try {
            // billItems is sized for all rows and reused for every store and date run.
            countItems = cursor.getCountRow();
            billItems = new ArbDbClass.BillItems[countItems];
            cursor.moveToFirst();
            int i = -1;
            while (!cursor.isAfterLast()) {
                String tempStore = cursor.getGuid("StoreGUID");
                String tempDate = cursor.getDate("Date", false);
                // Create
                if (cursor.getDouble("Qty") != 0) {
                    double fact = cursor.getDouble("Fact");
                    if (fact == 0) {
                        fact = 1;
                    }
                    // Add
                    i++;
                    billItems[i] = new ArbDbClass.BillItems();
                    // GUID
                    billItems[i].matGUID = cursor.getGuid("MatGuid");
                    // Price
                    billItems[i].price = 0;
                    // Qty
                    billItems[i].qty = cursor.getDouble("Qty");
                    // Bonus Qty
                    billItems[i].bonusQty = cursor.getDouble("BonusQty");
                    // Unity
                    billItems[i].unity = cursor.getInt("Unity");
                    // Factor
                    billItems[i].fact = fact;
                }
                cursor.moveToNext();
                ///////////////////////////////////////
                // A new pair of bills starts when the date or the store changes
                boolean isNewBill = (cursor.isAfterLast() || !tempDate.equals(cursor.getDate("Date", false)) || !tempStore.toUpperCase()
                        .equals(cursor.getGuid("StoreGUID").toUpperCase()));
                if (isNewBill && i != -1) {
                    // Clears the slots after the last filled one, so lines from a longer earlier
                    // run are not passed on; a three-line run followed by a two-line run nulls
                    // slot 2.
                    while (++i < countItems) {
                        billItems[i] = null;
                    }

                    final String currencyGUID = Global.infoDB.CurrencyDefGUID;
                    final String assGUID = Global.newGuid();
                    final String billInGUID = Global.newGuid();
                    final String billOutGUID = Global.newGuid();

                    String time = Global.addTimeNow(tempDate);
                    int assCode;

                    AppBills bills = new AppBills();

                    /************ Create In Bill **********/

                    Global.addMes("setAssemble: 07");
                    // Both bills receive the same billItems array, the run's store and date, zero
                    // totals and the current user.
                    bills.createBill1(billInGUID, isAutoEntry, false, defCostPrice, true, patternsInGUID, tempDate, time, "",
                            0, "00000000-0000-0000-0000-000000000000", inCashAccGUID, tempStore, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, false, Global.userGUID, currencyGUID, 1, billItems, outIsWarehouses);
                    /************ Create Out Bill **********/
                    bills.createBill1(billOutGUID, isAutoEntry, true, defCostPrice, false, patternsOutGUID,
                            tempDate, time, "", 0, "00000000-0000-0000-0000-000000000000", defCashAccGUID, tempStore, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, false, Global.userGUID, currencyGUID, 1, billItems, outIsWarehouses);

                    /******************************************/

                    // Number
                    assCode = Global.getMaxNumber("AssembleOperation", "AssemblePatternsGUID = " + Conv.quotedGuid(defGUID));
                    // The operation number is the highest number for this assembly pattern plus
                    // one, so 7 becomes 8.
                    assCode++;
                    //
                    ArbDbStatement stm;
                    // Assemble Operation
                    sql = " insert into AssembleOperation ";
                    sql += " (Number, GUID, Date, DateTime, Notes, BillInGUID, BillOutGUID, AssemblePatternsGUID, ModifiedDate, UserGUID) ";
                    sql += " values ";
                    sql += "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

                    // A prepared statement binds the ten values in column order; Notes is empty
                    // and ModifiedDate is the current time.
                    stm = Global.con().compileStatement(sql);
                    //
                    stm.bindInt(1, assCode);
                    stm.bindGuid(2, assGUID);
                    stm.bindDate(3, tempDate);
                    stm.bindDateTime(4, time);

                    stm.bindStr(5, "");

                    stm.bindGuid(6, billInGUID);
                    stm.bindGuid(7, billOutGUID);
                    stm.bindGuid(8, defGUID);
                    stm.bindDateTime(9, Global.getDateTimeNow());
                    stm.bindGuid(10, Global.userGUID);

                    stm.executeInsert();

                    // Resets the line index so the next run fills the array from slot 0.
                    i = -1;
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Prints a cancellation report for this run's bills when any item of a Pos row exported into
     * them has a negative quantity, plus a Latin copy when that box is ticked. currectSQL at the
     * start of migrateBilling2 has already made quantities positive for TypeMerge 1 patterns, so
     * this count sees negative quantities only from other patterns.
     */
    public void printDeleteMat() throws Exception {

        if (this.billsAllGUID.equals("")) {
            return;
        }
        // Count Qty
        if (Global.con().getCount("PosItems", "(Qty < 0) and ParentGUID in (select GUID from Pos where ExportGUID in (" + this.billsAllGUID
                + "))") > 0) {
            Global.printerGlobal.printCancel(this, this.billsAllGUID, this.printerDefGUID, false, Setting.isPrintPreview,
                    this.modelPrint, false);
            // Latin
            if ( this.checkMigrateBillLatin.isChecked() ) {
                Global.printerGlobal.printCancel(this, this.billsAllGUID, this.printerDefGUID, true, Setting.isPrintPreview,
                        this.modelPrint, false);
            }
        }
    }
    /////////////////////////////////////////
    /////////////////////////////////////////
    /////////// currectSQL //////////////////
    /////////////////////////////////////////
    /////////////////////////////////////////

    private void currectSQL() {
        // Corrects stored rows before balances are summed or bills merged; running it twice leaves
        // the same data as running it once. getBalanceAll and clickCloseAllInvoices call it
        // without a transaction, while migrateBilling2 calls it after transactionBegin.
        String sql = "";
        /// ****************** All
        // VatGUID
        sql = "update PosItems set ";
        // Fills a missing VAT GUID from the material's TaxGUID for lines that carry VAT.
        sql += "VatGUID = (select TaxGUID from Materials where Materials.GUID = PosItems.MaterialGUID) ";
        sql += " where (VatGUID = '00000000-0000-0000-0000-000000000000') ";
        sql += " and (VAT <> 0)";
        ArbDbGlobal.con().execute(sql);

        /// ****************** Bills
        // PayCash
        sql = "update Bills set ";
        // Clears both split fields when a bill has cash or bank set and a single payment ID.
        // The next two statements then set the right field from Payment.
        sql += "PayCash = 0, PayBank = 0 ";
        sql += " where (PayCash <> 0 or PayBank <> 0) ";
        sql += " and (PaymentID = 0 or PaymentID = 1)";
        ArbDbGlobal.con().execute(sql);
        // All Cash
        sql = "update Bills set ";
        // For example, a PaymentID 0 bill with Payment 80, PayCash 30 and PayBank 50 ends with
        // PayCash 80 and PayBank 0; with PaymentID 1 it ends with PayCash 0 and PayBank 80. Other
        // PaymentID values keep their split.
        sql += "PayCash = Payment ";
        sql += " where PaymentID = 0 and PayCash <> Payment ";
        ArbDbGlobal.con().execute(sql);
        // All Bank
        sql = "update Bills set ";
        sql += "PayBank = Payment ";
        sql += " where PaymentID = 1 and PayBank <> Payment ";
        ArbDbGlobal.con().execute(sql);
        /// ****************** Pos
        // PayCash
        sql = "update Pos set ";
        // The same three steps for Pos rows, so the PayCash and PayBank sums read in
        // migrateBillDate match each row's PaymentID.
        sql += "PayCash = 0, PayBank = 0 ";
        sql += " where (PayCash <> 0 or PayBank <> 0) ";
        sql += " and (PaymentID = 0 or PaymentID = 1)";
        ArbDbGlobal.con().execute(sql);
        // All Cash
        sql = "update Pos set ";
        sql += "PayCash = Payment ";
        sql += " where PaymentID = 0 and PayCash <> Payment ";
        ArbDbGlobal.con().execute(sql);
        // All Bank
        sql = "update Pos set ";
        sql += "PayBank = Payment ";
        sql += " where PaymentID = 1 and PayBank <> Payment ";
        ArbDbGlobal.con().execute(sql);

        /// ****************** Merge "-Bills" to "Bills" ******************
        ///********************
        // Bill
        sql = " update Pos set ";
        // For patterns with TypeMerge 1, a Pos row with a negative Total has its money fields
        // negated: Total -20 and Tax -3 become 20 and 3. Payment is not negated, and a row turned
        // positive no longer matches, so it is not flipped back.
        sql += " TotalMats = TotalMats * -1, ";
        sql += " TotalFinal = TotalFinal * -1, ";
        sql += " TotalNet = TotalNet * -1, ";
        sql += " Total = Total * -1, ";
        sql += " Disc = Disc * -1, ";
        sql += " Extra = Extra * -1, ";
        sql += " Tax = Tax * -1, ";
        sql += " PayCash = PayCash * -1, ";
        sql += " PayBank = PayBank * -1 ";
        sql += " where Total < 0 and PosPatternsGUID in ";
        sql += "(select GUID from PosPatterns where TypeMerge = 1) ";
        ArbDbGlobal.con().execute(sql);
        // Bill Items
        sql = " update PosItems set ";
        // Items with negative Qty under TypeMerge 1 patterns get Qty, VAT and TotalFinal negated
        // while Price and Disc stay unchanged; this happens whether or not the parent row was
        // negated above.
        sql += " Qty = Qty * -1, ";
        sql += " VAT = VAT * -1, ";
        sql += " TotalFinal = TotalFinal * -1 ";
        sql += " where Qty < 0 and ParentGUID in (select GUID from Pos where PosPatternsGUID in ";
        sql += "(select GUID from PosPatterns where TypeMerge = 1)) ";
        ArbDbGlobal.con().execute(sql);
    }
}
