/*
 * Runs a store-to-store transfer screen. Each transfer is one row in the TransferOperation table,
 * linked to two bills built from the same detail grid: an out bill on the source store and an in
 * bill on the destination store. onCreate sets the layout and calls loadPatternSettings. That
 * method reads the transfer pattern and its out and in bill patterns into operationSettings and
 * the fields below, then calls startSetting to wire up the views. saveDraft and saveFinal run the
 * base save first and then saveTransfer. saveTransfer sets operationSettings.isInBill and the
 * grid's store before each bill, so getCurrentStoreGuid returns the store of the bill being
 * written. loadRecord reads a transfer and the stores of its bills back, fills the grid from the
 * out bill and updates the views on the UI thread.
 */
package acc.app.accapp;

import common.AppConfig;
import common.BaseRecordActivity;
import common.BillPatternLabelTask;
import common.DetailGridBase;
import common.PrintTransferPreviewTask;
import common.PrintTransferTask;

import acc.app.acclib.StoresEdit;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.BillSummary;
import acc.db.arbdatabase.CodeGenerator;
import acc.db.arbdatabase.HeaderInfo;
import acc.db.arbdatabase.ListRefresher;
import acc.db.arbdatabase.OperationSettings;
import acc.db.arbdatabase.PriceTypeHelper;
import acc.db.arbdatabase.SessionInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

/**
 * The fields below are filled by loadPatternSettings, startSetting, loadRecord and resetForNew,
 * and are read by the save, delete, print and source-button code. The GUID fields start as the
 * all-zero GUID until a pattern or a record supplies a value.
 */
public class TransferOperation extends BaseRecordActivity
{
    /**
     * Source store of the transfer. Its GUID goes to the out bill, and getCurrentStoreGuid returns
     * it while operationSettings.isInBill is false. storesInEdit is the destination store used for
     * the in bill.
     */
    public StoresEdit        storesOutEdit;
    public StoresEdit        storesInEdit;
    
    /**
     * Buttons that show which bill sits behind each side. loadBillPatternName sets their labels.
     * The "00" views belong to the in bill (clickSource00) and the "01" views to the out bill
     * (clickSource01).
     */
    public ArbDbButton         inSourceButton;
    public ArbDbButton         outSourceButton;
    
    /**
     * resetForNew hides both layouts. updateSourceVisibility shows each one only when its bill
     * pattern GUID is not the all-zero GUID.
     */
    public LinearLayout        inSourceLayout;
    public LinearLayout        outSourceLayout;
    //------------------------------------------------------------------------------
    // Settings
    public  String      title = "";
    /**
     * GUIDs of the two bills behind the current transfer. resetForNew replaces them with new GUIDs
     * and loadRecord replaces them with the stored ones. saveTransfer passes them to the bill save
     * calls and writes them into the transfer row.
     */
    public  String      billOutGuid = "00000000-0000-0000-0000-000000000000", billInGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * loadPatternSettings fills the pattern GUIDs from the pattern's in and out bill patterns, and
     * the default stores from each bill pattern's DefStoreGUID. loadRecord later overwrites the
     * pattern GUIDs with the patterns of the bills actually loaded.
     */
    public  String      billInPatternGuid = "00000000-0000-0000-0000-000000000000", defaultInStoreGuid = "00000000-0000-0000-0000-000000000000";
    public  String      billOutPatternGuid = "00000000-0000-0000-0000-000000000000", defaultOutStoreGuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Set from TransferPatterns.IsChangeStores in loadPatternSettings, before startSetting reads
     * it to decide whether the store editors stay editable.
     */
    public  boolean     changeStoresAllowed = true;
    //------------------------------------------------------------------------------
    @Override
    public final void startSetting()
    {
        //-----------------------------------------
        tableName           = "TransferOperation";
        // The table, number, date and sort columns tell the base class which columns of
        // TransferOperation hold the record number and date.
        numberField         = "Number";
        dateField           = "Date";
        sortField           = "Date";
        // patternFilter limits rows to the current transfer pattern and feeds the max-number
        // lookup in saveTransfer. whereFilter adds IsRecycleBin = 0 and is used by
        // buildSearchQuery. Quotes in patternGuid are doubled so the value stays inside its SQL
        // string literal.
        patternFilter       = " (TransferPatternsGUID = '" + patternGuid.replace("'", "''") + "') ";
        whereFilter         = " (TransferPatternsGUID = '" + patternGuid.replace("'", "''") + "') ";
        whereFilter         += " and (IsRecycleBin = 0) ";
        //-----------------------------------------
        isNewExists         = true;
        // The screen can create new transfers, but the base delete and preview actions are
        // switched off.
        isDeleteExists      = false;
        isPreviewExists     = false;
        //-----------------------------------------
        initPattern(patternGuid, true, false);
        //-----------------------------------------
        setupHeader(false);
        //-----------------------------------------
        dateEdit     = findViewById(R.id.editDate);
        // Each editor is given this activity before use; the store editors also get their label
        // views first.
        dateEdit.setActivity(this);
        //-----------------------------------------
        storesOutEdit   = findViewById(R.id.editStoresOut);
        storesOutEdit.labelView = findViewById(R.id.textStoresOut);
        storesOutEdit.setActivity(this);
        //-----------------------------------------
        storesInEdit   = findViewById(R.id.editStoresIn);
        storesInEdit.labelView = findViewById(R.id.textStoresIn);
        storesInEdit.setActivity(this);
        //-----------------------------------------
        inSourceButton = findViewById(R.id.butSource00);
        outSourceButton = findViewById(R.id.butSource01);
        inSourceLayout = findViewById(R.id.layoutSource00);
        outSourceLayout = findViewById(R.id.layoutSource01);
        //-----------------------------------------
        if(!changeStoresAllowed && !defaultInStoreGuid.equals("00000000-0000-0000-0000-000000000000"))
            storesInEdit.setEnabled(false);
        // A store editor is disabled only when the pattern forbids changing stores and that side
        // has a non-zero default store. This check and the one above depend on loadPatternSettings
        // having set changeStoresAllowed and both defaults before it called startSetting.
        if(!changeStoresAllowed && !defaultOutStoreGuid.equals("00000000-0000-0000-0000-000000000000"))
            storesOutEdit.setEnabled(false);
        //-----------------------------------------
        super.startSetting();
        //-----------------------------------------
        setupDetails();
        //-----------------------------------------
    }
    //------------------------------------------------------------------------------
    public final boolean saveTransfer(boolean isRefresh, boolean isShowPrint, boolean isFinalSave)
            throws Exception
    {
        // Writes the two bills from the one detail grid, then inserts the transfer row (final
        // save) or updates it (draft save). The return is true unless an exception is thrown;
        // isRefresh is not read. Stores, date, date-time and notes are read from the views once,
        // so both bills and the transfer row get the same values.
        String          guidOutStore = storesOutEdit.getGUID(), _BillOutGUID;
        String          guidInStore = storesInEdit.getGUID(), _BillInGUID;
        String          date = dateEdit.getDate(), dateTime = dateEdit.getDateTime();
        String          notes = notesEdit.getStr();
        DetailGridBase  details = detailsGrid;
        BillSummary     billSummary;
        String          currencyGuid;
        ArbDbStatement statement;
        OperationSettings settings = operationSettings;
        //-------------------------------------------------
        if (isFinalSave)
        {
            // Final path. Both bills use the session currency, a rate of 1.0 and the same
            // billSummary computed at that rate, so the out and in totals match.
            _BillOutGUID = billOutGuid;
            _BillInGUID = billInGuid;
            SessionInfo session = AppContext.session;
            currencyGuid = session.currencyGuid;
            billSummary = getBillSummary(1.0);
            // Each filter selects rows of one bill pattern and is passed to saveBillFinal as its
            // filter argument.
            String filterOut = " (BillsPatternsGUID = '" + billOutPatternGuid + "') ";
            String filterIn = " (BillsPatternsGUID = '" + billInPatternGuid + "') ";
            //-------------------------------------------------------------
            // Out bill
            //-------------------------------------------------------------
            settings.isInBill            = false;
            // isInBill and the grid's store must both be set before the bill is saved, so the grid
            // lines and getCurrentStoreGuid point at the source store while the out bill is
            // written. The out bill is saved first, with the last argument false.
            details.setStoreGuid(guidOutStore);
            saveBillFinal(false, isShowPrint, _BillOutGUID, date, dateTime,
                    billOutPatternGuid, 0,
                    notes, "00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000", guidOutStore,
                    "00000000-0000-0000-0000-000000000000", billSummary,
                    currencyGuid, 1.0, "", filterOut,
                    false);
            //-------------------------------------------------------------
            // In bill
            //-------------------------------------------------------------
            settings.isInBill            = true;
            // The same switch is made for the destination store before the in bill is saved with
            // the last argument true. isInBill is then reset to false so later calls see the out
            // side again.
            details.setStoreGuid(guidInStore);
            saveBillFinal(false, isShowPrint, _BillInGUID, date, dateTime,
                    billInPatternGuid, 0,
                    notes, "00000000-0000-0000-0000-000000000000",
                    "00000000-0000-0000-0000-000000000000", guidInStore,
                    "00000000-0000-0000-0000-000000000000", billSummary,
                    currencyGuid, 1.0, "", filterIn,
                    true);
            //---------------------------------------------------
            settings.isInBill            = false;
            //---------------------------------------------------
            int newCode = AppContext.getMaxNumber(tableName, patternFilter) + 1;
            //---------------------------------------------------
            String newGuid = ArbSQLGlobal.newGuid();
            //---------------------------------------------------
            String sql = " insert into " + tableName +
                    " " +
                    " (Number, GUID, Date, DateTime, Notes, BillInGUID, BillOutGUID, " +
                    "TransferPatternsGUID, " +
                    "DeviceSave, DeviceID, SecurityID, IsOffline, ModifiedDate, UserGUID) ";
            // The number is the highest Number among rows passing patternFilter, plus one; for
            // example, a highest number of 41 gives 42, counted per transfer pattern. The 14
            // placeholders match the 14 columns listed above, in order.
            sql += " values ";
            sql += " (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
            statement = AppContext.getDb().compileStatement(sql);
            // Bind indexes follow the column list exactly. Reordering the columns without changing
            // these indexes would write values into the wrong columns.
            statement.bindInt(1, newCode);
            statement.bindGuid(2, newGuid);
            statement.bindDate(3, date);
            statement.bindDateTime(4, dateTime);
            statement.bindStr(5,notes);
            // The column list names BillInGUID before BillOutGUID, so index 6 takes the in bill
            // and index 7 the out bill.
            statement.bindGuid(6,_BillInGUID);
            statement.bindGuid(7,_BillOutGUID);
            statement.bindGuid(8,patternGuid);
            statement.bindInt(9,AppContext.getDeviceSave());
            statement.bindInt(10,AppSettings.deviceId);
            statement.bindInt(11,securityId);
            // session is the AppContext.session reference captured at the start of the final path.
            statement.bindBool(12,session.isOffline);
            statement.bindDateTime(13,AppContext.getDateTimeNow());
            statement.bindGuid(14,AppContext.userGuid);
            statement.executeInsert();
            //---------------------------------------------------
            recordGuid = newGuid;
            recordNumber = newCode;
            showMes(R.string.meg_added_successfully);
            return true;
        }
        // Draft path. The currency here is the default Currency row (IsDef = 1) from the settings
        // database, not the session currency used by the final path.
        _BillOutGUID = billOutGuid;
        _BillInGUID = billInGuid;
        currencyGuid = AppContext.getSettingsDb().getValueGuid("Currency", "GUID", "IsDef = 1");
        billSummary = getBillSummary(1.0);
        //-------------------------------------------------------------
        // Out bill
        //-------------------------------------------------------------
        settings.isInBill            = false;
        details.setStoreGuid(guidOutStore);
        // Same out-then-in order and store switching as the final path, but through saveBillDraft,
        // which takes no pattern filter argument.
        saveBillDraft(_BillOutGUID, date, dateTime,
                billOutPatternGuid, 0,
                notes, "00000000-0000-0000-0000-000000000000",
                "00000000-0000-0000-0000-000000000000", guidOutStore,
                "00000000-0000-0000-0000-000000000000", billSummary,
                currencyGuid, 1.0, "",
                false);
        //-------------------------------------------------------------
        // In bill
        //-------------------------------------------------------------
        settings.isInBill            = true;
        details.setStoreGuid(guidInStore);
        saveBillDraft(_BillInGUID, date, dateTime,
                billInPatternGuid, 0,
                notes, "00000000-0000-0000-0000-000000000000",
                "00000000-0000-0000-0000-000000000000", guidInStore,
                "00000000-0000-0000-0000-000000000000", billSummary,
                currencyGuid, 1.0, "",
                true);
        //-------------------------------------------------------------
        // Update transfer record
        //-------------------------------------------------------------
        settings.isInBill            = false;
        //---------------------------------------------------
        String sql = " update " + tableName +
                " set ";
        // Number and TransferPatternsGUID are not in the update, so a draft save keeps the
        // record's number and pattern.
        sql += " Date = ?, DateTime = ?, Notes = ?, BillOutGUID = ?, " +
                "BillInGUID = ?, SecurityID = ?, IsOffline = ?, " +
                "DeviceSave = ?, DeviceID = ?, ModifiedDate = ?, UserGUID = ? ";
        sql += " where GUID = ? ";
        statement = AppContext.getDb().compileStatement(sql);
        statement.bindDate(1, date);
        statement.bindDateTime(2, dateTime);
        statement.bindStr(3,notes);
        statement.bindGuid(4,_BillOutGUID);
        statement.bindGuid(5,_BillInGUID);
        statement.bindInt(6,securityId);
        statement.bindBool(7,AppContext.session.isOffline);
        statement.bindInt(8,AppContext.getDeviceSave());
        statement.bindInt(9,AppSettings.deviceId);
        statement.bindDateTime(10,AppContext.getDateTimeNow());
        statement.bindGuid(11,AppContext.userGuid);
        // recordGuid identifies the row. It is set by loadRecord through the base class or by a
        // previous final insert.
        statement.bindGuid(12,recordGuid);
        statement.executeUpdate();
        //---------------------------------------------------
        showMes(R.string.meg_update_successfully);
        // Both paths show their own success message and return true; failures surface only as
        // exceptions.
        return true;
    }
    //------------------------------------------------------------------------------
    @Override
    public final void onSaveSettings() throws Exception
    {
        // Removes the current transfer. With isDeleteFinal, the base method runs first and then
        // both bills are deleted. Otherwise the transfer row goes to the recycle bin, the bills
        // follow unless skipBillsRecycle is set, and lists are refreshed.
        if (operationSettings.isDeleteFinal)
        {
            super.onSaveSettings();
            // Each bill is passed with the pattern's default store for its side, with the flag
            // true for the in bill and false for the out bill.
            AppConfig.deleteBill(billInGuid, defaultInStoreGuid, true);
            AppConfig.deleteBill(billOutGuid, defaultOutStoreGuid, false);
            }
        else
        {
            // The table name is passed literally here rather than through tableName.
            CodeGenerator.moveToRecycleBin("TransferOperation", recordGuid);
            //---------------------------------------------------
            if (!AppSettings.skipBillsRecycle())
            {
                AppConfig.recycleBill(billInGuid, defaultInStoreGuid, true);
                AppConfig.recycleBill(billOutGuid, defaultOutStoreGuid, false);
                }
            //---------------------------------------------------
            ListRefresher.refresh("");
            }
        //--------------------------------------------------------------------------
    }
    @Override
    public final String buildSearchQuery( String filter)
    {
        // Builds the search list query, matching the typed text exactly against the transfer
        // number within the pattern's non-recycled rows.
        super.buildSearchQuery(filter);
        String sql = "";
        try
        {
            String ex = whereFilter;
            String f = "";
            // A null filter makes this call throw; the catch below then returns the still-empty
            // sql string.
            if(!filter.equals(""))
            {
                // Quotes in the typed number are escaped
                String value = filter.replace("'", "''");
                // On MSSQL the number is converted to varchar so it can be compared with the
                // quoted text; other databases compare Number with the string directly.
                if(AppContext.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                {
                    f = " (CONVERT(varchar, Number) = '" + value + "') ";
                    }
                else
                {
                    f = " (Number = '" + value + "') ";
                    }
                }
            //-----------------------------------------------------------------------
            sql = " select ";
            // Row limits differ by database. With searchLimit 50, MSSQL gets " select  top 50 ..."
            // at the start, while other databases get " LIMIT 50" after the order by.
            if(AppContext.getDb().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                sql = " select  top " + Integer.toString(AppSettings.searchLimit);
                }
            //-----------------------------------------------------------------------
            sql += " Number, GUID, '' as Code, Number as Name, Date as Date from " +
                    tableName;
            // Columns are aliased to Number, GUID, Code, Name and Date, with an empty Code and the
            // number repeated as Name. For filter "7" on a non-MSSQL database, the where clause
            // becomes (Number = '7') and (TransferPatternsGUID = '...') and (IsRecycleBin = 0).
            if(!f.equals(""))
            {
                sql += " where " + f;
                if(!ex.equals(""))
                    sql += " and " + ex;
                }
            else
            {
                // With no typed filter, only whereFilter applies.
                if(!ex.equals(""))
                {
                    sql += " where " + ex;
                    }
                }
            // Newest dates come first, and higher numbers first within a date.
            sql += " order by Date DESC, Number DESC ";
            if(AppContext.getDb().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
            {
                sql += " LIMIT " + Integer.toString(AppSettings.searchLimit);
                }
            } catch(Exception ex)
        {
            // On an error, the partly built sql is logged and also returned.
            ArbGlobal.addError("Acc259", ex);
            ArbGlobal.addMes(sql);
            }
        //-----------------------------------------------------------------------
        return sql;
        //-----------------------------------------------------------------------
    }
    @Override
    public final boolean isValid()
    {
        try
        {
            // finishEditing(false) runs before the checks, so they see the grid after editing
            // ends.
            finishEditing(false);
            //----------------------------------------------
            String  storeOutGuid = storesOutEdit.getGUID();
            // Checks run in order: empty grid, out store equal to the all-zero GUID, in store
            // equal to the all-zero GUID, then the same store on both sides. The first failure
            // shows its message and returns false; the base validation runs only if all four pass.
            String  storeInGuid = storesInEdit.getGUID();
            //----------------------------------------------
            if(detailsGrid.getCount() == 0)
            {
                // There are no details
                showMes(R.string.meg_no_details);
                return false;
                }
            if(storeOutGuid.equals("00000000-0000-0000-0000-000000000000"))
            {
                // Check Store
                showMes(R.string.meg_check_store);
                return false;
                }
            if(storeInGuid.equals("00000000-0000-0000-0000-000000000000"))
            {
                // Check Store
                showMes(R.string.meg_check_store);
                return false;
                }
            // Choosing one store for both sides, such as A to A, is rejected with the same message
            // as a missing store.
            if(storeInGuid.equals(storeOutGuid))
            {
                // Check Store
                showMes(R.string.meg_check_store);
                return false;
                }
            //--------------------------------------------------------------------------
            return super.isValid();
            //--------------------------------------------------------------------------
        } catch (Exception ex)
        {
            // Any exception during validation is logged and counts as invalid.
            ArbGlobal.addError("Acc1127", ex);
            return false;
            }
        //--------------------------------------------------------------------------
    }
    //------------------------------------------------------------------------------
    @Override
    public final void onRecordAdded(boolean isFinal, boolean isPreview)
    {
        // The base handling runs first. The reset is posted to the UI thread and happens only
        // after a final add, when newAfterAdd is set.
        super.onRecordAdded(isFinal, isPreview);
        //-----------------------------------------------------------
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //----------------------------------------------------------
                if (isFinal)
                {
                    if (AppSettings.newAfterAdd)
                        resetForNew();
                    }
                //----------------------------------------------------------
                }
            });
        //-----------------------------------------------------------
    }
    //------------------------------------------------------------------------------
    @Override
    public final void onRecordUpdated(boolean isFinal, boolean isPreview)
    {
        // Same pattern as onRecordAdded, but driven by the newAfterUpdate setting.
        super.onRecordUpdated(isFinal, isPreview);
        //-----------------------------------------------------------
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //----------------------------------------------------------
                if (isFinal)
                {
                    if (AppSettings.newAfterUpdate)
                        resetForNew();
                    }
                //----------------------------------------------------------
                }
            });
        //-----------------------------------------------------------
    }
    @Override
    public final void loadRecord(String guid, int modeOpen) throws Exception
    {
        // The base load runs first, and loadRecordInfo below reads the shared columns from this
        // cursor.
        super.loadRecord(guid, modeOpen);
        //--------------------------------------------------------------------------
        String queryText = " ";
        // The stores come from the two bills, not from the transfer row. Because both joins are
        // inner joins, a transfer whose out or in bill is missing returns no row and nothing is
        // loaded.
        queryText += " select TransferOperation.Number, " +
                "TransferOperation.Date, " +
                "TransferOperation.Notes, " +
                "BillOutGUID, BillInGUID , " +
                "BillsOut.StoreGUID as StoreOutGUID , " +
                "BillsIn.StoreGUID as StoreInGUID, " +
                "TransferOperation.SecurityID, " +
                "TransferOperation.ModifiedDate, " +
                "TransferOperation.UserGUID" +
                " from TransferOperation";
        queryText += "   inner join Bills as BillsOut " +
                "on BillsOut.GUID = TransferOperation.BillOutGUID";
        queryText += "   inner join Bills as BillsIn " +
                "on BillsIn.GUID = TransferOperation.BillInGUID ";
        // Quotes in the GUID are doubled so it stays inside the SQL literal.
        queryText += " where TransferOperation.GUID = '" + guid.replace("'", "''") + "'";
        //--------------------------------------------------------------------------
        ArbDbCursor cursor = AppContext.getDb().rawQuery(queryText);
        //--------------------------------------------------------------------------
        cursor.moveToFirst();
        // When no row matches, the views are left as they are.
        if (!cursor.isAfterLast())
        {
            loadRecordInfo(cursor);
            // The grid is filled only from the out bill; the in bill is written from the same grid
            // lines on save.
            final String fillBillOutGUID = cursor.getGuid("BillOutGUID");
            //----------------------------------------------------------------------
            detailsGrid.loadBill(fillBillOutGUID);
            //----------------------------------------------------------------------
            runOnUiThread(new Runnable()
            {
                // View updates run on the UI thread. The cursor stays open until this runnable's
                // finally closes it, so every read from it happens inside the runnable.
                @Override
                public void run()
                {
                    try
                    {
                        String date = cursor.getDate("Date");
                        dateEdit.setDate(date);
                        notesEdit.setText(cursor.getStr("Notes"));
                        //--------------------------------------------------------------
                        storesOutEdit.setGUID(cursor.getGuid("StoreOutGUID"));
                        storesInEdit.setGUID(cursor.getGuid("StoreInGUID"));
                        //-----------------------------------------------------------------------------
                        // Set SourceButton for In Bill and Out Bill
                        //-----------------------------------------------------------------------------
                        billOutGuid = cursor.getGuid("BillOutGUID");
                        billInGuid = cursor.getGuid("BillInGUID");
                        //----------------------------------------------------------------------------
                        String PatternInfoButton = loadBillPatternName(TransferOperation.this,
                                outSourceButton, billOutGuid);
                        // The pattern GUIDs come from the bills actually loaded. If a bill is not
                        // found, its pattern GUID becomes the all-zero GUID and
                        // updateSourceVisibility hides that side.
                        billOutPatternGuid = PatternInfoButton;
                        //----------------------------------------------------------------------------
                        PatternInfoButton = loadBillPatternName(TransferOperation.this,
                                inSourceButton, billInGuid);
                        billInPatternGuid = PatternInfoButton;
                        //----------------------------------------------------------------------------
                        updateSourceVisibility();
                        // The grid and totals are refreshed before setSaved(true) marks the record
                        // as unchanged.
                        loadDetails();
                        //----------------------------------------------------------------------------
                        setSaved(true);
                        //----------------------------------------------------------------------------
                        updateTotals();
                        refreshControls();
                        //--------------------------------------------------------------
                        } catch (Exception ex)
                    {
                        ArbGlobal.addError("Acc787", ex);
                        }
                    finally
                    {
                        try
                        {
                            // Closing the cursor and ending the grid load happen in finally, so
                            // they run whether or not filling the views failed.
                            if(cursor != null)
                                cursor.close();
                            //----------------------------------------------------------
                            detailsGrid.endLoad();
                            //----------------------------------------------------------
                            } catch (Exception ex)
                        {
                            ArbGlobal.addError("Acc777", ex);
                            }
                        }
                    //------------------------------------------------------------------
                    }

                });
            }
        //--------------------------------------------------------------------------
        }
    @Override
    public final boolean allowsNewRecord()
    {
        return true;
        }
    public final void updateSourceVisibility()
    {
        // Each side is shown or hidden on its own, from its bill pattern GUID.
        if(!billOutPatternGuid.equals("00000000-0000-0000-0000-000000000000"))
        {
            outSourceLayout.setVisibility(View.VISIBLE);
            }
        else
        {
            outSourceLayout.setVisibility(View.GONE);
            }
        if(!billInPatternGuid.equals("00000000-0000-0000-0000-000000000000"))
        {
            inSourceLayout.setVisibility(View.VISIBLE);
            }
        else
        {
            inSourceLayout.setVisibility(View.GONE);
            }
        }
    @Override
    public final void resetForNew()
    {
        // New bill GUIDs are made before the base reset, so the next save uses bill GUIDs not tied
        // to the previous record.
        billOutGuid = ArbSQLGlobal.newGuid();
        billInGuid = ArbSQLGlobal.newGuid();
        super.resetForNew();
        //--------------------------------------------------------------------------------------
        try
        {
            //----------------------------------------------------------------------------
            // Hide Out Source Layout
            outSourceLayout.setVisibility(View.GONE);
            //----------------------------------------------------------------------------
            // Hide In Source Layout
            inSourceLayout.setVisibility(View.GONE);
            //----------------------------------------------------------------------------
            storesOutEdit.setGUID(defaultOutStoreGuid);
            // Both stores go back to the pattern's defaults; an editor locked in startSetting
            // keeps its default.
            storesInEdit.setGUID(defaultInStoreGuid);
            //----------------------------------------------------------------------------
            updateTotals();
            refreshControls();
            //----------------------------------------------------------------------------
            } catch (Exception ex)
        {
            // Any failure while resetting the views is logged and not rethrown.
            ArbGlobal.addError("Acc490", ex);
            }
        }
    @Override
    public void clickSource00(View v)
    {
        try
        {
            // Opens the in bill in the Bills screen with its pattern and GUID; nothing happens
            // while the GUID is the all-zero GUID.
            if(!billInGuid.equals("00000000-0000-0000-0000-000000000000"))
            {
                Intent i = new Intent(this, Bills.class);
                i.putExtra("PatternsGUID", billInPatternGuid);
                i.putExtra("GUID", billInGuid);
                startActivity(i);
                }
            //------------------------------------------------------------------------
            } catch (Exception ex)
        {
            ArbGlobal.addError("Acc784", ex);
            }
        }
    @Override
    public void clickSource01(View v)
    {
        try
        {
            // Opens the out bill the same way as clickSource00 opens the in bill.
            if(!billOutGuid.equals("00000000-0000-0000-0000-000000000000"))
            {
                Intent i = new Intent(this, Bills.class);
                i.putExtra("PatternsGUID", billOutPatternGuid);
                i.putExtra("GUID", billOutGuid);
                startActivity(i);
                }
            //------------------------------------------------------------------------
            } catch (Exception ex)
        {
            ArbGlobal.addError("Acc785", ex);
            }
        }
    @Override
    public void clickPrint(View v)
    {
        // A saved record prints through PrintTransferTask. An unsaved one must pass isValid first
        // and then prints through PrintTransferPreviewTask. Only the unsaved path catches
        // exceptions here.
        boolean isPreview = PrintOptions.isPreview;
        //----------------------------------------------------------------------
        if (isRecordSaved())
        {
            showProgress(v, R.string.print_please_wait, false);
            new PrintTransferTask(this, v, isPreview).start();
            }
        else
        {
            if (!isValid())
                return;
            //-------------------------------------------------
            try
            {
                showProgress(v, R.string.print_please_wait, false);
                new PrintTransferPreviewTask(this, v, isPreview).start();
                } catch (Exception ex)
            {
                ArbGlobal.addError("Acc906", ex);
                }
            }
    }
    @Override
    public final String getBillOutGuid()
    {
        // Returns the out bill GUID, the bill the grid is loaded from.
        return billOutGuid;
    }
    @Override
    public final boolean saveDraft(boolean isRefresh, boolean isShowPrint)
            throws Exception
    {
        // The transfer is written only when the base draft save succeeds. A false result therefore
        // comes from the base, since saveTransfer returns true or throws.
        if (!super.saveDraft(isRefresh, isShowPrint))
            return false;
        //-----------------------------------------------------------------------------------------
        if (!saveTransfer(isRefresh, isShowPrint, false))
            return false;
        //-----------------------------------------------------------------------------------------
        return true;
        }
    @Override
    public final boolean saveFinal(boolean isRefresh, boolean isShowPrint)
            throws Exception
    {
        // Same as saveDraft, but passes isFinalSave true, so the transfer row is inserted with a
        // new number.
        if (!super.saveFinal(isRefresh, isShowPrint))
            return false;
        //-----------------------------------------------------------------------------------------
        if (!saveTransfer(isRefresh, isShowPrint, true))
            return false;
        //-----------------------------------------------------------------------------------------
        return true;
        }
    //------------------------------------------------------------------------------
    @Override
    public final String getCurrentStoreGuid()
    {
        //-----------------------------------------
        if(operationSettings.isInBill)
            return storesInEdit.getGUID();
        else
            return storesOutEdit.getGUID();
        //-----------------------------------------
        }
    //------------------------------------------------------------------------------
    // Shows the bill pattern name and number on the button, returns the pattern GUID
    public static String loadBillPatternName(TransferOperation owner,
                                              final ArbDbButton sourcePatternInfo, String billGuid)
    {
        // Looks up a bill's pattern and sets the button text to "Name: Number"; a bill numbered 12
        // under a pattern named Sales shows "Sales: 12". Returns the bill's pattern GUID, or the
        // all-zero GUID when the bill is not found or the query fails.
        String sql;
        ArbDbCursor cursor = null;
        String outPatternGuid = "00000000-0000-0000-0000-000000000000";
        //--------------------------------------------------------------------------------------
        try
        {
            try
            {
                //--------------------------------------------------------------------------------------
                sql = "";
                // AppContext.nameField supplies which BillsPatterns name column is read.
                sql += "select Bills.Number, BillsPatternsGUID, BillsPatterns." +
                        AppContext.nameField() +
                        " as Name from Bills";
                sql += "  inner join BillsPatterns on BillsPatterns.Guid = BillsPatternsGUID ";
                sql += " where Bills.GUID = '" + billGuid.replace("'", "''") + "' ";
                //----------------------------------------------------------------------------
                cursor = AppContext.getDb().rawQuery(sql);
                cursor.moveToFirst();
                if (!cursor.isAfterLast())
                {
                    outPatternGuid = cursor.getGuid("BillsPatternsGUID");
                    String buttonText = cursor.getStr("Name") + ":" + " " +
                            cursor.getStr("Number");
                    // The label change is posted through runOnUiThread, so it can be called from a
                    // thread other than the UI thread.
                    owner.runOnUiThread(new BillPatternLabelTask(sourcePatternInfo, buttonText));
                    }
                //----------------------------------------------------------------------------
                }
            finally
            {
                // The inner finally always closes the cursor; the outer catch logs any error and
                // keeps the default return value.
                if (cursor != null)
                    cursor.close();
                }
            }
        catch(Exception ex)
        {
            ArbGlobal.addError("Acc788", ex);
            }
        //--------------------------------------------------------------------------------------
        return outPatternGuid;
    }
    public final void loadPatternSettings() throws Exception
    {
        // Reads the transfer pattern, then its out bill pattern and its in bill pattern, into
        // operationSettings and the fields. It calls startSetting only once both rows were found.
        OperationSettings settings = operationSettings;
        // The transfer pattern GUID comes from the intent extra "PatternsGUID".
        patternGuid  = getExtrasGUID("PatternsGUID");
        //------------------------------------------------
        String sql = " select TransferPatterns." + AppContext.nameField() +
                " as TransferName, " +
                " TransferPatterns.IsShowSuppliers, TransferPatterns.IsChangeStores, BillsPatterns.*" +
                " from TransferPatterns";
        // Only named columns are taken from TransferPatterns, so "GUID" and the Is... flags below
        // come from BillsPatterns.*, which holds the out bill pattern here.
        sql += "  inner join BillsPatterns on BillsPatterns.GUID = TransferPatterns.PatternsOutGUID" +
                " where TransferPatterns.GUID = '" + patternGuid.replace("'", "''") + "' ";
        //------------------------------------------------------------------------------------
        ArbDbCursor cursor = AppContext.getSettingsDb().rawQuery(sql);
        //------------------------------------------------------------------------------------
        try
        {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                title = cursor.getStr("TransferName");
                billOutPatternGuid = cursor.getGuid("GUID");
                settings.patternName = cursor.getStr("TransferName");
                // Out bill pattern settings
                {
                    settings.isPrice            = cursor.getBool("IsPrice");
                    settings.isUnity            = cursor.getBool("IsUnity");
                    settings.isNotes            = cursor.getBool("IsNotes");
                    settings.isAutoEntry        = cursor.getBool("IsAutoEntry");
                    settings.isNotGenerateEntry = cursor.getBool("IsNotGenerateEntry");
                    // IsChangeStores is a TransferPatterns column, read from the same joined row.
                    changeStoresAllowed = cursor.getBool("IsChangeStores");
                    int defaultPrice = cursor.getInt("DefPrice");
                    // DefPrice is used as an index into PriceTypeHelper.priceTypes.
                    settings.defaultPrice   = PriceTypeHelper.priceTypes[defaultPrice];
                    defaultOutStoreGuid = cursor.getGuid("DefStoreGUID");
                    // isDeleteFinal is taken only from the out bill pattern.
                    settings.isDeleteFinal      = cursor.getBool("IsDeleteFinal");
                    }
                }
            else
            {
                // A missing pattern closes the screen before startSetting. The finally block still
                // closes the cursor.
                errorSettingClose();
                return;
                }
            //------------------------------------------------------------------------------------
            } finally
        {
            cursor.close();
            }
        //------------------------------------------------------------------------------------
        sql = " select BillsPatterns.* from TransferPatterns";
        sql += "  inner join BillsPatterns on BillsPatterns.GUID = TransferPatterns.PatternsInGUID ";
        sql += " where TransferPatterns.GUID = '" + patternGuid.replace("'", "''") + "' ";
        //----------------------------------------------
        cursor = AppContext.getSettingsDb().rawQuery(sql);
        //----------------------------------------------
        try
        {
            //----------------------------------------------
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                // The second query returns the in bill pattern. Its GUID and default store fill
                // the in side.
                billInPatternGuid = cursor.getGuid("GUID");
                // In bill pattern settings
                {
                    // These five flags overwrite the values read from the out pattern, so the in
                    // pattern's values are the ones kept.
                    settings.isPrice            = cursor.getBool("IsPrice");
                    settings.isUnity            = cursor.getBool("IsUnity");
                    settings.isNotes            = cursor.getBool("IsNotes");
                    settings.isAutoEntry        = cursor.getBool("IsAutoEntry");
                    settings.isNotGenerateEntry = cursor.getBool("IsNotGenerateEntry");
                    defaultInStoreGuid = cursor.getGuid("DefStoreGUID");
                    }
                }
            else
            {
                // A missing in pattern also closes the screen without starting it.
                errorSettingClose();
                return;
                }
            //------------------------------------------------------------------------------------
            } finally
        {
            cursor.close();
            }
        //------------------------------------------------------------------------------------
        if(!AppSettings.canDeleteFinal()) settings.isDeleteFinal = false;
        //-----------------------------------------------------------------
        if(settings.isNotGenerateEntry) settings.isAutoEntry = false;
        //-----------------------------------------------------------------------------------------
        settings.isInBill        = false;
        //------------------------------------------------------------------
        if (settings.isAutoEntry)
        {
            // Before this check, isDeleteFinal is cleared when final delete is not allowed, and
            // isAutoEntry is cleared when isNotGenerateEntry is set. So only a pattern with auto
            // entry and entry generation still on closes the screen here.
            ArbGlobal.addMes("isAutoEntry=true");
            errorSettingClose();
            return;
            }
        //------------------------------------------------------------------
        headerTitle = title;
        //-------------------------------------------------------------------------
        startSetting();
        //-------------------------------------------------------------------------
        gravityTextView(R.id.layoutCards2);
        //-------------------------------------------------------------------------
        // Hide the items part of the details when the pattern has no use for it
        if((AppSettings.hideDetailsItems ||
                (!AppConfig.isItemsPattern(patternGuid) &&
                        !AppConfig.isServicesPattern(patternGuid))) || AppConfig.patternKind == 10)
        {
            // The items part of the details is hidden when hideDetailsItems is set, when the
            // pattern is neither an items nor a services pattern, or when patternKind is 10.
            findViewById(R.id.layout_bill_details_items).setVisibility(View.GONE);
            }
        //-------------------------------------------------------------------------
        }
    //------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        //--------------------------------------------------------------------------
        super.onCreate(savedInstanceState);
        //--------------------------------------------------------------------------
        try
        {
            //-------------------------------------------
            if (AppSettings.isLandscape)
                setContentView(R.layout.move_stores_landscape);
            else
                setContentView(R.layout.move_stores_portrait);
            //-------------------------------------------
            loadPatternSettings();
            //-------------------------------------------
            gravityLayoutView(R.id.layoutTitleMain);
            // These run after loadPatternSettings, which needs the content view chosen above
            // because startSetting looks up views by ID.
            gravityLayoutView(R.id.layoutTitleMain2);
            gravityLayoutView(R.id.layoutTitleItems);
            //-------------------------------------------
            } catch (Exception ex)
        {
            // Any exception during setup is logged and the screen is closed.
            ArbGlobal.addError("Acc286", ex);
            errorSettingClose();
            }
        //--------------------------------------------------------------------------
        }
    //------------------------------------------------------------------------------
    public static HeaderInfo buildTitlePreview(TransferOperation view)
    {
        // Builds the print-preview header: the transfer title, plus a search line naming the
        // source and destination stores joined by the localized "to" text, for example "Main to
        // Branch". Both values are logged.
        HeaderInfo headerInfo = new HeaderInfo(0);
        headerInfo.title = view.title;
        headerInfo.search = view.storesOutEdit.getName() +
                " " + view.getLang(R.string.to) +
                " " + view.storesInEdit.getName();
        //------------------------------------------------------
        ArbGlobal.addMes("TitlePreview title: " + headerInfo.title);
        ArbGlobal.addMes("TitlePreview search: " + headerInfo.search);
        return headerInfo;
        }
    //------------------------------------------------------------------------------
    }
