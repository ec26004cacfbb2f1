/*
 * Records an assemble operation: a header row in the AssembleOperation table tied to two stock
 * bills, an input bill and an output bill. On creation, loadAssemblePattern reads the assemble
 * pattern named by the PatternsGUID extra and its two bill patterns from the config database. That
 * fills the store, cash-account and flag fields, and startSetting then configures the table,
 * filters and views. Saving runs through insertRecord or updateRecord into saveOperation, which
 * writes both bills via createJournalEntries before inserting or updating the header row.
 * loadRecord reads a saved header, loads the item grid from one of its bills chosen by
 * assembleType, and labels the source buttons with those bills.
 */
package acc.app.accapp;

import common.AppConfig;
import common.BaseRecordActivity;
import common.InsertDoneNotifier;
import common.PrintThread;
import common.SourceLabelUpdater;
import common.UpdateDoneNotifier;

import acc.app.acclib.CalendarEdit;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.ListRefresher;
import acc.db.arbdatabase.BillEntry;
import acc.db.arbdatabase.CodeGenerator;
import acc.db.arbdatabase.DbManager;
import acc.db.arbdatabase.GlobalSettings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.util.ArrayList;

/**
 * The public fields are state shared between pattern loading, record loading, saving and the
 * source-button handlers, so each is written in one place and read in several others.
 */
public class AssembleOperation extends BaseRecordActivity {

    /**
     * Bill pattern of the input bill, as returned by fillSourceButton in loadRecord; clickSource01
     * passes it as the PatternsGUID extra when opening that bill.
     */
    public String source01PatternGuid  = "00000000-0000-0000-0000-000000000000";
    /**
     * Bill pattern of the output bill, filled the same way and used by clickSource00.
     */
    public String source00PatternGuid  = "00000000-0000-0000-0000-000000000000";
    /**
     * initNewRecord assigns a fresh GUID and loadRecord reads the stored one; saveBill, the header
     * insert and update, and the delete or recycle calls all use this value.
     */
    public String billInGuid  = "00000000-0000-0000-0000-000000000000"; // فاتورة الإدخال
    public String billOutGuid  = "00000000-0000-0000-0000-000000000000"; // فاتورة الإخراج
    public String patternName = "";
    /**
     * Read from AssemblePatterns.Type. The value 1 makes the input bill the grid's bill and the
     * one that receives the raw entries; any other value gives that role to the output bill.
     */
    public int assembleType  = 0;
    /**
     * Taken from the output pattern's IsAutoWarehouses but forced to false when
     * IsNotPostWarehouses is set; it is passed to every saveBill call.
     */
    public boolean autoWarehouses  = true;

    /**
     * The in-side pattern, cash account and store come from the pattern joined on PatternsInGUID;
     * they keep their initial values when that join finds no row.
     */
    public String inBillsPatternGuid = "00000000-0000-0000-0000-000000000000";
    public String inCashAccGuid  = "00000000-0000-0000-0000-000000000000";
    public String inStoreGuid  = "00000000-0000-0000-0000-000000000000";

    /**
     * The out-side counterparts, filled from the pattern joined on PatternsOutGUID.
     */
    public String outBillsPatternGuid = "00000000-0000-0000-0000-000000000000";
    public String outCashAccGuid = "00000000-0000-0000-0000-000000000000";
    public String outStoreGuid = "00000000-0000-0000-0000-000000000000";

    /**
     * Looked up in startSetting; fillSourceButton writes their labels.
     */
    public ArbDbButton source00Button, source01Button;

    /**
     * Reads a bill joined with its bill pattern and posts the label "pattern name: bill number" to
     * the button, so pattern "Assembly" with bill number 12 gives "Assembly: 12". It returns the
     * bill's pattern GUID, or the initial default when no row matches or the query fails. The
     * activity is passed in because this method is static and needs it to post to the UI thread.
     */
    public static String fillSourceButton(AssembleOperation operation, ArbDbButton button, String billGuid) {
        String patternGuid = "00000000-0000-0000-0000-000000000000";
        ArbDbCursor cursor = null;
        try {
            String query = " select Bills.Number, Bills.StoreGUID, " +
                    " BillsPatternsGUID, " +
                    " BillsPatterns." + DbManager.getNameField() + " as Name from Bills ";
            query += " inner join BillsPatterns " +
                    " on BillsPatterns.Guid = BillsPatternsGUID ";
            // quoteValue doubles any single quote so the GUID stays inside the string literal.
            query += " where Bills.GUID = '" + quoteValue(billGuid) + "' ";

            cursor = DbManager.getDb().rawQuery(query);
            cursor.moveToFirst();
            if (cursor.isAfterLast() == false) {
                String storeGuid = cursor.getGuid("StoreGUID");
                patternGuid = cursor.getGuid("BillsPatternsGUID");
                String buttonText = cursor.getStr("Name") + ": " +
                        cursor.getStr("Number");
                // The label change goes through runOnUiThread, so the button is updated on the UI
                // thread whatever thread calls this method.
                operation.runOnUiThread(new SourceLabelUpdater(button, buttonText));
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc791", e);
        } finally {
            // Closing in finally releases the cursor even when a read throws; a failed close is
            // logged under the same code.
            try {
                if (cursor != null) cursor.close();
            } catch (Exception e) {
                ArbGlobal.addError("Acc791", e);
            }
        }
        return patternGuid;
    }

    /**
     * Doubles single quotes for embedding in SQL literals; for example O'Neil becomes O''Neil. A
     * null input returns null.
     */
    private static String quoteValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Removes the operation. When the pattern's isDeleteFinal is set, it runs the base deletion
     * and then deletes both bills, passing true for the input bill and false for the output bill.
     * Otherwise it moves the header to the recycle bin, recycles the bills only outside server
     * mode, and refreshes the lists. loadAssemblePattern clears isDeleteFinal unless final
     * deletion is globally allowed.
     */
    @Override
    public final void saveBills() throws Exception {
        if(sopr.isDeleteFinal) {
            super.saveBills();
            AppConfig.deleteBill(this.billInGuid, inStoreGuid, true);
            AppConfig.deleteBill(this.billOutGuid, outStoreGuid, false);
        } else {
            CodeGenerator.recycleRecord("AssembleOperation", recordGuid);

            if(GlobalSettings.isServerMode() == false) {
                AppConfig.recycleBill(this.billInGuid, inStoreGuid, true);
                AppConfig.recycleBill(this.billOutGuid, outStoreGuid, false);
            }

            ListRefresher.refresh("");
        }
    }

    @Override
    public final void loadRecord(final String recordGuid, int recordNo) throws Exception{
        super.loadRecord(recordGuid, recordNo);

        String query = " where GUID = \'" + quoteValue(recordGuid) + "\'";

        query = " select Number, Date, Notes, " +
                " BillInGUID, BillOutGUID, " +
                " SecurityID, ModifiedDate, UserGUID " +
                " from " + tableName + query;

        ArbDbCursor cursor = DbManager.getDb().rawQuery(query);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            bindRecord(cursor);
            String billGuid = "";
            // This picks the same bill as getCurrentBillGuid: input for type 1, output otherwise.
            if(this.assembleType == 1)
                billGuid = cursor.getGuid("BillInGUID");
            else
                billGuid = cursor.getGuid("BillOutGUID");
            // loadBill runs on the calling thread before the UI work is posted; the matching
            // endLoad happens in the Runnable's finally block.
            itemList.loadBill(billGuid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String dateStr = cursor.getDate("Date");

                        dateEdit.setDate(dateStr);
                        notesEdit.setText(cursor.getStr("Notes"));

                        billInGuid = cursor.getGuid("BillInGUID");
                        billOutGuid = cursor.getGuid("BillOutGUID");

                        // Both pattern GUIDs must be set before updateSourceButtons, which decides
                        // layout visibility from them.
                        source01PatternGuid = fillSourceButton(AssembleOperation.this,
                                source01Button, billInGuid);
                        source00PatternGuid = fillSourceButton(AssembleOperation.this,
                                source00Button, billOutGuid);

                        // The source layouts are set first, then the items are refreshed and
                        // shown, and totals and the view are redrawn from the loaded grid.
                        updateSourceButtons();
                        refreshItems();
                        setItemsVisible(true);
                        refreshTotals();
                        refreshView();
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc794", e);
                    } finally {
                        try {
                            if (cursor != null) cursor.close();
                            itemList.endLoad();
                        } catch (Exception e) {
                            ArbGlobal.addError("Acc777", e);
                        }
                    }
                }
            });
        }
    }

    @Override
    public final void onRecordSelected(String recordGuid, boolean closeList, boolean newRecord){

    }

    @Override
    public final boolean insertRecord(boolean validateDetails, boolean closeRecord) throws Exception{
        super.insertRecord(validateDetails, closeRecord);
        return saveOperation(validateDetails, closeRecord, true);
    }

    /**
     * Writes both bills through createJournalEntries first, then inserts the header row. The
     * number is one more than the highest Number under baseFilter, which covers only this assemble
     * pattern; a current maximum of 41 gives 42, so each pattern keeps its own sequence. Any
     * exception is logged and the method returns false.
     */
    public final boolean insertOperation(String date, String dateTime, String notes) {
        try {
            createJournalEntries(date, dateTime);
            int number = DbManager.getMaxNumber(tableName, baseFilter) + 1;
            String recordGuid = ArbSQLGlobal.newGuid();
            String query = " insert into " + tableName +
                    "  (Number, GUID, Date, DateTime, Notes, " +
                    " BillInGUID, BillOutGUID, AssemblePatternsGUID, " +
                    " DeviceSave, DeviceID, " +
                    " SecurityID, " +
                    " IsOffline, " +
                    " ModifiedDate, UserGUID) ";
            query += " values ";
            // The fourteen placeholders match bind indexes 1 to 14 in column order.
            query += " (?, ?, ?, ?, ?, " +
                    " ?, ?, ?, " +
                    " ?, ?, " +
                    " ?, " +
                    " ?, " +
                    " ?, ?) ";

            ArbDbStatement statement = DbManager.getDb().compileStatement(query);
            statement.bindInt(1, number);
            statement.bindGuid(2, recordGuid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            statement.bindStr(5, notes);
            statement.bindGuid(6, billInGuid);
            statement.bindGuid(7, billOutGuid);
            // patternGuid is the PatternsGUID extra read in loadAssemblePattern, which ties the
            // row to baseFilter and listFilter.
            statement.bindGuid(8, patternGuid);
            statement.bindInt(9, DbManager.getDeviceSave());
            statement.bindInt(10, GlobalSettings.deviceId);
            statement.bindInt(11, securityId);
            statement.bindBool(12, DbManager.connection.isOffline);
            statement.bindDateTime(13, DbManager.getDateTimeNow());
            statement.bindGuid(14, DbManager.currentUserGuid);

            statement.executeInsert();

            // Storing the new GUID lets a later updateOperation match this row in its where
            // clause.
            this.recordGuid = recordGuid;
            runOnUiThread(new InsertDoneNotifier(AssembleOperation.this));
            showMes(R.string.meg_added_successfully);

            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Acc649", e);
            return false;
        }
    }

    @Override
    public final boolean updateRecord(boolean validateDetails, boolean closeRecord) throws Exception {
        super.updateRecord(validateDetails, closeRecord);
        return saveOperation(validateDetails, closeRecord, false);
    }

    /**
     * Rewrites both bills, then updates the header by GUID. Number, AssemblePatternsGUID and
     * SecurityID are left unchanged; only the date, notes, bill links, device, offline flag and
     * audit columns are set.
     */
    public final boolean updateOperation(String date, String dateTime, String notes) {
        try {
            createJournalEntries(date, dateTime);

            String query = " update " + tableName;
            query += " set ";
            query += " Date = ?, DateTime = ?, Notes = ?, " +
                     " BillInGUID = ?, BillOutGUID = ?, " +
                     " IsOffline = ?, " +
                     " DeviceSave = ?, DeviceID = ?, " +
                     " ModifiedDate = ?, UserGUID = ? ";
            query += " where GUID = ? ";
            ArbDbStatement statement = DbManager.getDb().compileStatement(query);
                statement.bindDate(1, date);
                // DateTime is bound here with bindDateTime, as in the insert.
                statement.bindDateTime(2, dateTime);
                statement.bindStr(3, notes);
                statement.bindGuid(4, billInGuid);
                statement.bindGuid(5, billOutGuid);
                statement.bindBool(6, DbManager.connection.isOffline);
                statement.bindInt(7, DbManager.getDeviceSave());
                statement.bindInt(8, GlobalSettings.deviceId);
                statement.bindDateTime(9, DbManager.getDateTimeNow());
                statement.bindGuid(10, DbManager.currentUserGuid);

                // Index 11 is the where-clause GUID, the recordGuid set by insertOperation or
                // loadRecord.
                statement.bindGuid(11, recordGuid);
            statement.executeUpdate();

            runOnUiThread(new UpdateDoneNotifier(AssembleOperation.this));
            showMes(R.string.meg_update_successfully);
            return true;
        } catch (Exception e) {
            ArbGlobal.addError("Acc650", e);
            return false;
        }
    }

    @Override
    public final boolean validateDetails() {
        try {
            prepareSave(false);
            if (itemList.getItemCount() == 0) {
                showMes(R.string.meg_no_details);
                return false;
            }
            return super.validateDetails();
        } catch (Exception e) {
            ArbGlobal.addError("Acc1127", e);
            return false;
        }
    }

    /**
     * Runs three config-database queries for the assemble pattern given by the PatternsGUID extra.
     * The first reads the name, the type and the sopr flags; its flags come from the output bill
     * pattern, because the join is on PatternsOutGUID. The second fills the out-side defaults and
     * the third the in-side defaults; a query that finds no row leaves its fields untouched. Any
     * exception reaches the outer catch, which logs it and calls errorSettingClose.
     */
    public final void loadAssemblePattern() {
        try {
            ArbDbCursor cursor = null;
            String query = "";
                patternGuid = getExtrasGUID("PatternsGUID");
                query = " select " +
                        " AssemblePatterns." + DbManager.getNameField() + " as AssembleName, " +
                        " AssemblePatterns.Type as AssembleType, " +
                        " BillsPatterns.* from AssemblePatterns " +
                        " inner join BillsPatterns " +
                        " on BillsPatterns.GUID = AssemblePatterns.PatternsOutGUID " +
                        " where AssemblePatterns.GUID = '" + quoteValue(patternGuid) + "' ";
                try {
                    cursor = DbManager.getConfigDb().rawQuery(query);
                    cursor.moveToFirst();
                    if(cursor.isAfterLast() == false) {
                        assembleType = cursor.getInt("AssembleType");
                        patternName = cursor.getStr("AssembleName");

                        sopr.name = cursor.getStr("AssembleName");
                        sopr.isInput = cursor.getBool("IsInput");
                        sopr.isUnity = cursor.getBool("IsUnity");
                        sopr.isAutoEntry = cursor.getBool("IsAutoEntry");
                        sopr.isDeleteFinal = cursor.getBool("IsDeleteFinal");

                    }
                } catch (Exception e) {
                    // The rethrow passes the error to the outer handler, while finally still
                    // closes the cursor.
                    throw e;
                } finally {
                    if(cursor != null) cursor.close();
                }
                query = " select " +
                        " BillsPatterns.* from AssemblePatterns " +
                        " inner join BillsPatterns " +
                        " on BillsPatterns.GUID = AssemblePatterns.PatternsOutGUID " +
                        " where AssemblePatterns.GUID = '" + quoteValue(patternGuid) + "' ";

                cursor = null;
                try {
                    cursor = DbManager.getConfigDb().rawQuery(query);
                    cursor.moveToFirst();
                    if(cursor.isAfterLast() == false) {
                        outBillsPatternGuid = cursor.getGuid("GUID");

                        String billAccGuid = cursor.getGuid("DefBillAccGUID");
                        String discAccGuid = cursor.getGuid("DefDiscAccGUID");
                        outCashAccGuid = cursor.getGuid("DefCashAccGUID");
                        String bankAccGuid = cursor.getGuid("DefBankAccGUID");
                        outStoreGuid = cursor.getGuid("DefStoreGUID");
                        String taxAccGuid = cursor.getGuid("DefExtraAccGUID");
                        String taxAccGuid2 = cursor.getGuid("DefTaxAccGUID");
                        String costCenterGuid = cursor.getGuid("CostGUID");

                        // defCostPrice is later passed to updateCostPrices and buildComponentList
                        // in createJournalEntries.
                        sopr.defCostPrice = cursor.getInt("DefCostPrice");

                        boolean fastEntry = cursor.getBool("IsAutoEntry");
                        autoWarehouses = cursor.getBool("IsAutoWarehouses");
                        boolean ignorWarehouses = cursor.getBool("IsNotPostWarehouses");

                        sopr.isUnity = cursor.getBool("IsUnity");
                        sopr.isPrice = cursor.getBool("IsPrice");
                        sopr.isNotes = cursor.getBool("IsNotes");

                        // IsNotPostWarehouses takes precedence: when it is set, autoWarehouses
                        // ends up false whatever IsAutoWarehouses held.
                        if(ignorWarehouses == true) autoWarehouses = false;
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    if(cursor != null) cursor.close();
                }
                    ArbGlobal.addMes("setAssemble: 03");
                    query = " select " +
                            " BillsPatterns.* from AssemblePatterns " +
                            " inner join BillsPatterns " +
                            " on BillsPatterns.GUID = AssemblePatterns.PatternsInGUID " +
                            " where AssemblePatterns.GUID = '" + quoteValue(patternGuid) + "' ";


                    // The query runs outside the inner try, so a failure here goes straight to the
                    // outer catch with no cursor left open.
                    cursor = DbManager.getConfigDb().rawQuery(query);
                    try {
                        cursor.moveToFirst();
                        if (cursor.isAfterLast() == false) {
                            inBillsPatternGuid = cursor.getGuid("GUID");

                            String billAccGuid = cursor.getGuid("DefBillAccGUID");
                            String discAccGuid = cursor.getGuid("DefDiscAccGUID");
                            inCashAccGuid = cursor.getGuid("DefCashAccGUID");
                            String bankAccGuid = cursor.getGuid("DefBankAccGUID");
                            inStoreGuid = cursor.getGuid("DefStoreGUID");
                            String taxAccGuid = cursor.getGuid("DefExtraAccGUID");
                            String taxAccGuid2 = cursor.getGuid("DefTaxAccGUID");
                            String costCenterGuid = cursor.getGuid("CostGUID");
                        }
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                // Final deletion stays on only when the pattern requests it and the global setting
                // allows it.
                if (GlobalSettings.allowFinalDelete() == false) {
                    sopr.isDeleteFinal = false;
                }
            // startSetting relies on patternGuid and patternName, which are set above, so it must
            // run after the queries.
            startSetting();
            gravityTextView(R.id.layoutCards2);
            setupLayout();
        } catch(Exception e) {
            ArbGlobal.addError("Acc1079", e);
            errorSettingClose();
        }
    }

    @Override
    public final void startSetting() {
        tableName = "AssembleOperation";
        numberField = "Number";
        dateField = "Date";
        dateSortField = "Date";
        // baseFilter limits numbering to this pattern, and listFilter also drops recycled rows.
        // For a pattern g the list filter reads "(AssemblePatternsGUID = 'g') and (IsRecycleBin =
        // 0)".
        baseFilter = "(AssemblePatternsGUID = \'" + quoteValue(patternGuid) + "\')";
        listFilter = "(AssemblePatternsGUID = \'" + quoteValue(patternGuid) + "\')";
        listFilter = listFilter + " and (IsRecycleBin = 0) ";

        showHeader = false;
        showTotals = false;
        applyPatternFilter(patternGuid, true, false);
        setLoading(false);
        dateEdit = (CalendarEdit)findViewById(R.id.editDate);
        dateEdit.setActivity(this);

        source01Button = (ArbDbButton)findViewById(R.id.butSource01);
        source00Button = (ArbDbButton)findViewById(R.id.butSource00);

        titleText = patternName;
        super.startSetting();
        // The item picker offers only rows with both IsView and IsAssemble set to 1.
        listView.filterExpression = "(IsView=1) and (IsAssemble = 1)";
        searchEnabled = true;
        findViewById(R.id.layoutPrint).setVisibility(View.GONE);
        if(getAccessMode() == AccessMode.Block) {
            findViewById(R.id.layoutSave).setVisibility(View.GONE);
        }
        // Because && binds tighter than ||, the details layout is hidden in three cases: when the
        // global hide flag is set, when the pattern shows neither item nor extra details, or when
        // appMode is 10.
        if(GlobalSettings.hideBillDetails
                || !AppConfig.showsItemDetails(patternGuid) && !AppConfig.showsExtraDetails(patternGuid)
                || AppConfig.appMode == 10) {
            findViewById(R.id.layout_bill_details_items).setVisibility(View.GONE);
        }
    }

    @Override
    public final String buildListQuery(String searchString){
        super.buildListQuery(searchString);
        String query = "";
        try {
            String where = listFilter;
            String searchCond = "";
            if (!searchString.equals("")) {
                String searchValue = searchString.replace("'", "''");
                if (DbManager.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                    searchCond = " (CONVERT(varchar, " + tableName + ".Number) = '" + searchValue + "') ";
                } else {
                    searchCond = " (" + tableName + ".Number = '" + searchValue + "') ";
                }
            }
            query = " select ";
            if(DbManager.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                query += " top " + Integer.toString(GlobalSettings.listLimit);
            }
            query += " " + tableName + ".Number as Number, " + tableName + ".GUID as GUID, " + tableName + ".Number as Code,  ";
            query += " " + tableName + ".Notes as Name, ";
            query += " " + tableName + ".Date as Date ";
            query += " from " + tableName + " ";

            // The search condition comes first and listFilter is appended with "and"; without a
            // search term only listFilter is used.
            if (!searchCond.equals("")) {
                query = query + " where " + searchCond;
                if (!where.equals("")) {
                    query += " and " + where;
                }
            } else if (!where.equals("")) {
                query = query + " where " + where;
            }

            // Newest first: by date, then by number within a date.
            query += " order by " + tableName + ".Date DESC, " + tableName + ".Number DESC ";
            if(DbManager.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                query += " LIMIT " + Integer.toString(GlobalSettings.listLimit);
            }
        } catch(Exception e) {
            ArbGlobal.addError("Acc259", e);
        }
        return query;
    }

    /**
     * Reads the date, date-time and notes from the views and sends them to the insert or update
     * path; any failure is logged and returns false.
     */
    public final boolean saveOperation(boolean validateDetails, boolean closeRecord, boolean newRecord) {
        try {
            String date = dateEdit.getDate();
            String dateTime = dateEdit.getDateTime();
            String notes = notesEdit.getStr();
            if(newRecord) {
                return insertOperation(date, dateTime, notes);
            } else {
                return updateOperation(date, dateTime, notes);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc402", e);
            return false;
        }
     }

    /**
     * Turns grid rows into BillEntry objects and saves both bills. A row is taken only when
     * itemList.indexOf of its guid returns -1 and its quantity is nonzero. A factor of 0 is
     * treated as 1, and the stored quantity is quantity times factor: 3 with factor 12 gives 36,
     * and 3 with factor 0 gives 3. When no row qualifies, neither bill is written.
     */
    public final void createJournalEntries(String date, String dateTime) throws Exception {
        ArrayList<BillEntry> entryList = new ArrayList<BillEntry>();
        BillEntry entry;
        for(int i = 0; i < itemList.rowCount; i++) {
            if(itemList.indexOf(itemList.rows[i].guid)
                    == - 1) {
                double factor = itemList.rows[i].factor;
                double coefficient = itemList.rows[i].quantity;
                if(coefficient != 0) {
                    if(factor == 0) factor = 1;
                    entry = new BillEntry();
                        entry.materialGuid =
                                itemList.rows[i].materialGuid;
                        entry.unitGuid =
                                itemList.rows[i].unitGuid;
                        entry.quantity =
                                itemList.rows[i].quantity * factor;
                        entry.costPrice =
                                itemList.rows[i].costPrice;
                        entry.factor = factor;
                    entryList.add(entry);
                }
            }
        }
        if(entryList.size() > 0) {
            // The connection's userGuid is passed next to DbManager.currentUserGuid in each
            // saveBill call.
            String userGuid = DbManager.connection.userGuid;
            AppConfig.updateCostPrices(entryList, date,
                    sopr.defCostPrice);
            // updateCostPrices runs first, then the component list is built from the same entries,
            // date and default cost-price setting.
            ArrayList componentList = AppConfig
                    .buildComponentList(entryList, date,
                            sopr.defCostPrice);

            // Type 1 saves the entries to the input bill and the built list to the output bill; otherwise the reverse.
            if(assembleType == 1){

                // Every saveBill call shares the same fixed empty, zero and false arguments; only
                // the bill GUID, pattern, cash account, store and item list differ between the
                // input and output side.
                AppConfig.saveBill(this, billInGuid,
                        sopr.isAutoEntry,
                        inBillsPatternGuid,
                        date, dateTime,
                        "", 0, "00000000-0000-0000-0000-000000000000",
                        inCashAccGuid, inStoreGuid,
                        0, 0, 0, 0, 0, false,
                        DbManager.currentUserGuid, userGuid,
                        1, entryList, autoWarehouses);

                AppConfig.saveBill(this, billOutGuid,
                        sopr.isAutoEntry,
                        outBillsPatternGuid,
                        date, dateTime,
                        "", 0, "00000000-0000-0000-0000-000000000000",
                        outCashAccGuid, outStoreGuid,
                        0, 0, 0, 0, 0, false,
                        DbManager.currentUserGuid, userGuid,
                        1, componentList, autoWarehouses);

            } else {

                AppConfig.saveBill(this, billOutGuid,
                        sopr.isAutoEntry,
                        outBillsPatternGuid,
                        date, dateTime,
                        "", 0, "00000000-0000-0000-0000-000000000000",
                        outCashAccGuid, outStoreGuid,
                        0, 0, 0, 0, 0, false,
                        DbManager.currentUserGuid, userGuid,
                        1, entryList, autoWarehouses);

                AppConfig.saveBill(this, billInGuid,
                        sopr.isAutoEntry,
                        inBillsPatternGuid,
                        date, dateTime,
                        "", 0, "00000000-0000-0000-0000-000000000000",
                        inCashAccGuid, inStoreGuid,
                        0, 0, 0, 0, 0, false,
                        DbManager.currentUserGuid, userGuid,
                        1, componentList, autoWarehouses);
            }
        }
    }

    @Override
    public final void initNewRecord() {
        billInGuid = ArbSQLGlobal.newGuid();
        billOutGuid = ArbSQLGlobal.newGuid();
        super.initNewRecord();
        try {
            findViewById(R.id.layoutSource01).setVisibility(View.GONE);
            findViewById(R.id.layoutSource00).setVisibility(View.GONE);
            refreshTotals();
            refreshView();
        } catch (Exception e) {
            ArbGlobal.addError("Acc499", e);
        }
    }

    /**
     * Sets each source layout's visibility from whether a pattern GUID returned by
     * fillSourceButton differs from its initial value; loadRecord calls this after filling both.
     */
    public final void updateSourceButtons() {
        if(!source01PatternGuid.equals("00000000-0000-0000-0000-000000000000")) {
            findViewById(R.id.layoutSource00).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutSource00).setVisibility(View.GONE);
        }
        if(!source00PatternGuid.equals("00000000-0000-0000-0000-000000000000")) {
            findViewById(R.id.layoutSource01).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layoutSource01).setVisibility(View.GONE);
        }
    }

    @Override
    public void clickPrint(View view) {
		try {
			prepareSave(false);
			ProgressDialog progDialog = ProgressDialog.show(this, "", getLang(R.string.print_please_wait), true);
            PrintThread printThread = new PrintThread(progDialog);
            printThread.start();
		} catch (Exception e) {
			ArbGlobal.addError("Acc904", e);
		}
	}

    @Override
    public void clickSource00(View view) {
        try {
            if(!billOutGuid.equals("00000000-0000-0000-0000-000000000000")) {
                Intent intent = new Intent(this, Bills.class);
                intent.putExtra("PatternsGUID", source00PatternGuid);
                intent.putExtra("GUID", billOutGuid);
                startActivity(intent);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc793", e);
        }
    }

    @Override
    public void clickSource01(View view) {
        try {
            if(!billInGuid.equals("00000000-0000-0000-0000-000000000000")) {
                Intent intent = new Intent(this, Bills.class);
                intent.putExtra("PatternsGUID", source01PatternGuid);
                intent.putExtra("GUID", billInGuid);
                startActivity(intent);
            }
        } catch (Exception e) {
            ArbGlobal.addError("Acc792", e);
        }
    }

    @Override
    public final double getQuantityFactor() {
        return 1;
    }

    @Override
    public final String getCurrentBillGuid() {
        if(this.assembleType == 1)
            return billInGuid;
        else
            return billOutGuid;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if(GlobalSettings.isLandscape) {
                setContentView(R.layout.assemble_operation_landscape);
            } else {
                setContentView(R.layout.assemble_operation_portrait);
            }

            loadAssemblePattern();
            gravityLayoutView(R.id.layoutTitleMain);
            gravityLayoutView(R.id.layoutTitleMain2);
            gravityLayoutView(R.id.layoutTitleItems);
            findViewById(R.id.butPrint).setEnabled(false);
        } catch (Exception ex) {
            ArbGlobal.addError("Acc286", ex);
        }
    }

}
