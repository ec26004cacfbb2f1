/*
 * Shows one EntryBonds entry, with its item lines and a button that opens the bill or bond the
 * entry came from. loadRecord reads the header row joined to Bills, Bonds and their patterns, and
 * stores an items cursor in recordViewModel. It then fills the widgets on the UI thread and calls
 * bindOrigin, which sets billGuid, bondGuid, patternsGuid and bondType for clickOrigin to use
 * later. postBond marks the current entry as posted on a worker thread and reloads it through
 * loadRecord. buildListQuery builds the list search from tableName and filterWhere, which
 * startSetting sets, and caps it at AppSettings.listLimit rows.
 */
package acc.app.accapp;

import common.ArbEditActivity;
import common.ParamBinder;
import common.RefreshTask;
import common.AppConfig;
import common.MenuPopup;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.HeaderInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class EntryBonds extends ArbEditActivity
{
    /**
     * Origin of the loaded entry, set by bindOrigin: billGuid and bondGuid hold the linked bill or
     * bond GUID, or the all-zero GUID when none is linked, and patternsGuid holds the pattern
     * whose access clickOrigin checks.
     */
    public String billGuid, bondGuid, patternsGuid;
    /**
     * Type column of the bond's pattern, read only when the origin is a bond; clickOrigin picks
     * the screen to open from this value.
     */
    public int bondType;

    //----------------------------------------------------------------------------------------------
    public EntryBonds()
    {
        // All three start at the all-zero GUID, which bindOrigin and clickOrigin treat as no link,
        // so clicking the origin before any record is bound does nothing.
        billGuid = "00000000-0000-0000-0000-000000000000";
        bondGuid = "00000000-0000-0000-0000-000000000000";
        patternsGuid = "00000000-0000-0000-0000-000000000000";
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public final void refreshRecord()
    {
        super.refreshRecord();
        // After the base refresh, a RefreshTask with false runs on the UI thread, the same call
        // bindOrigin makes when no origin is linked.
        runOnUiThread(new RefreshTask(this, false));
    } // refreshRecord

    //----------------------------------------------------------------------------------------------
    @Override
    public final String buildStorageKey(boolean In_isRecycleBin)
    {
        // The storage key combines a prefix chosen by In_isRecycleBin, the screen name and
        // AppContext's current suffix.
        return DbStringHelper.buildKey(AppSettings.storagePrefix(In_isRecycleBin), "EntryBonds", AppContext.storageSuffix());
    } // buildStorageKey

    //----------------------------------------------------------------------------------------------
    @Override
    public final void loadRecord(final String In_GUID, final int In_moveType) throws Exception
    {
        super.loadRecord(In_GUID, In_moveType);

        //------------------------------------------------------------------------------------
        currentItemIndex = -1;

        //------------------------------------------------------------------------------------
        String fieldsScript =
            ParamBinder.concat(" select EntryBonds.GUID, EntryBonds.Number, EntryBonds.Date, EntryBonds.CurrencyGUID, EntryBonds.CurrencyVal, EntryBonds.Notes, EntryBonds.SecurityID, EntryBonds.IsRecycleBin, EntryBonds.ModifiedDate, EntryBonds.UserGUID " +
                          ", EntryBonds.IsPosted, " +
                          " Coalesce(Bills.GUID, '00000000-0000-0000-0000-000000000000') as BillGUID, Bills.Number as BillNumber, BillsPatternsGUID, BillsPatterns.Name as BillName, " +
                          " Coalesce(Bonds.GUID, '00000000-0000-0000-0000-000000000000') as BondGUID, Bonds.Number as BondNumber, BondsPatternsGUID, BondsPatterns.Name as BondName, BondsPatterns.Type as BondType " +
                          " from EntryBonds " +
                          " left join Bonds on Bonds.EntryGUID = EntryBonds.GUID " +
                          " left join Bills on Bills.EntryGUID = EntryBonds.GUID " +
                          " left join BillsPatterns on BillsPatterns.GUID = BillsPatternsGUID " +
                          " left join BondsPatterns on BondsPatterns.GUID = BondsPatternsGUID " +
                          " where EntryBonds.GUID = '", In_GUID.replace("'", "''"), "' ");

        // In_GUID has its single quotes doubled before it goes into the literal. The left joins
        // keep an entry that has no bill or bond; Coalesce then turns the missing GUID into the
        // all-zero GUID that bindOrigin tests, while the name and number columns come back null.
        final ArbDbCursor cur = AppContext.db().rawQuery(fieldsScript);

        cur.moveToFirst();
        // A GUID with no row skips everything below, so the widgets keep what they showed before.
        if(!cur.isAfterLast())
        {
            readRecordHeader(cur);

            //---------------------------------------------------------------------------------
            String lastGUID = cur.getGuid("GUID");

            //---------------------------------------------------------------------------------
            if(!lastGUID.equals("00000000-0000-0000-0000-000000000000"))
            {
                // Items of the entry in Number order. Inner joins drop any line whose account or
                // currency row is missing, while cost is optional and its code and name fall back
                // to empty strings. The name columns come from AppContext.nameField(), which picks
                // the column at run time.
                String qryScript =
                    " select it.Number as Number, it.GUID as GUID, it.AccountGUID as AccountGUID, Accounts.Code as AccountCode, Accounts." + AppContext.nameField() + " as AccountName, Accounts.Type as AccType," +
                    " Currency.Code as CurrencyCode, Currency." + AppContext.nameField() + " as CurrencyName, Coalesce(Cost.Code, '') as CostCode, Coalesce(Cost." + AppContext.nameField() + ", '') as CostName," +
                    " it.Debit as Debit, it.Credit as Credit, it.CostGUID, it.CurrencyGUID, it.CurrencyVal, it.Notes as Notes from EntryBondsItems as it " +
                    " inner join Accounts on Accounts.GUID = AccountGUID " +
                    " inner join Currency on Currency.GUID = it.CurrencyGUID " +
                    " left join Cost on Cost.GUID = it.CostGUID " +
                    " where it.ParentGUID = '" + lastGUID.replace("'", "''") + "' order by it.Number ";

                // This items cursor belongs to recordViewModel, which the UI runnable releases in
                // its finally block once the screen is filled.
                recordViewModel.itemsCursor = AppContext.db().rawQuery(qryScript);
            } // if(!lastGUID.equals("00000000-0000-0000-0000-000000000000"))
            AppContext.db().addMesSQL("getRecordEntry:02");

            //---------------------------------------------------------------------------------
            runOnUiThread(new Runnable()
            {
                // Runs on the UI thread and reads cur after loadRecord may already have returned,
                // so the header cursor stays open until the finally block below closes it.
                public void run()
                {
                    // The error callback runs only when filling the screen failed
                    boolean isError = false;

                    //-----------------------------------------------------------------------
                    try
                    {
                        // Fields are set in this order: date, posted flag, notes, currency, then
                        // rate. setRecordLoaded and the refresh calls come only after all of them
                        // are set.
                        String dateStr = cur.getDate("Date");

                        //-------------------------------------------------------------------
                        dateEdit.setDate(dateStr);

                        //-------------------------------------------------------------------
                        isPosted = cur.getBool("IsPosted");

                        //-------------------------------------------------------------------
                        notesEdit.setText(cur.getStr("Notes"));

                        //-------------------------------------------------------------------
                        currencySpinner.selectGUID(cur.getGuid("CurrencyGUID"));
                        // currencyIndex keeps the spinner position that selectGUID just chose for
                        // the entry's currency.
                        currencyIndex = currencySpinner.getIndex();

                        //-------------------------------------------------------------------
                        currencyValueEdit.setPrice(cur.getDouble("CurrencyVal"));

                        //------------------------------------------------------------------------
                        setRecordLoaded(true);

                        //-----------------------------------------------------------------------
                        refreshCurrency();

                        //---------------------------------------------------------------------------------
                        refreshViews();

                        //---------------------------------------------------------------------------------
                        bindOrigin(cur);
                    }
                    catch(Exception e)
                    {
                        // A failure anywhere in the fill is logged and shown to the user, and it
                        // sets isError for the finally block.
                        isError = true;
                        ArbGlobal.addError("Acc566", e);
                        showMesDialog(R.string.mes_there_error_with_transition, e.getMessage());
                    }
                    finally
                    {
                        try
                        {
                            // Cleanup runs whether or not the fill succeeded: the header cursor is
                            // closed and recordViewModel.release() is called. An error here is
                            // only logged and does not set isError.
                            if(cur != null)
                            {
                                cur.close();
                            }

                            recordViewModel.release();
                        }
                        catch(Exception e)
                        {
                            ArbGlobal.addError("Acc566", e);
                        }

                        if(isError)
                        {
                            // onLoadError runs only after cleanup. Since this code already runs on
                            // the UI thread, runOnUiThread runs it at once.
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    onLoadError();
                                }
                            });
                        }
                    } // finally
                } // run
            }); // new Runnable()
        } // if(!cur.isAfterLast())
    } // loadRecord

    //----------------------------------------------------------------------------------------------
    public final void bindOrigin(ArbDbCursor In_cur) throws Exception
    {
        // A null cursor, as clearRecord passes, only runs a RefreshTask with false and leaves
        // billGuid, bondGuid, patternsGuid and bondType as they were.
        if(In_cur == null)
        {
            runOnUiThread(new RefreshTask(this, false));
            return;
        }

        // Any long-click handler on the header is removed each time an origin is bound.
        headerView.setOnLongClickListener(null);

        // Both come from the Coalesce columns of loadRecord's query, so a missing link reads as
        // the all-zero GUID.
        billGuid = In_cur.getGuid("BillGUID");
        bondGuid = In_cur.getGuid("BondGUID");

        String resultStr = "";

        // A bill takes precedence when both a bill and a bond are linked, and only the branch
        // taken updates patternsGuid (plus bondType for a bond). Example: a BillName of Sales and
        // a BillNumber of 12 give the label "Sales: 12".
        if(!billGuid.equals("00000000-0000-0000-0000-000000000000"))
        {
            patternsGuid = In_cur.getGuid("BillsPatternsGUID");

            resultStr = In_cur.getStr("BillName") + ": " + In_cur.getStr("BillNumber");
        }
        else
        {
            if(!bondGuid.equals("00000000-0000-0000-0000-000000000000"))
            {
                patternsGuid = In_cur.getGuid("BondsPatternsGUID");

                bondType = In_cur.getInt("BondType");

                resultStr = In_cur.getStr("BondName") + ": " + In_cur.getStr("BondNumber");
            } // if(!bondGuid.equals("00000000-0000-0000-0000-000000000000"))
        } // if(!billGuid.equals("00000000-0000-0000-0000-000000000000"))

        final String finalResultStr = resultStr;

        // With neither linked, the button text is left alone and RefreshTask gets false; otherwise
        // the button shows the pattern name and number and RefreshTask gets true.
        if(billGuid.equals("00000000-0000-0000-0000-000000000000") && bondGuid.equals("00000000-0000-0000-0000-000000000000"))
        {
            runOnUiThread(new RefreshTask(this, false));
        }
        else
        {
            Button butOrigin = (Button)findViewById(R.id.butOrigin);
            butOrigin.setText(finalResultStr);

            runOnUiThread(new RefreshTask(this, true));
        }
    } // bindOrigin

    //----------------------------------------------------------------------------------------------
    public void postBond(View view)
    {
        // The wait dialog opens on the calling thread; the worker closes it in its finally block
        // whatever happens.
        try
        {
            openDialogWait(view, R.string.save_please_wait, false);

            new Thread()
            {
                public void run()
                {
                    String qryScript;

                    //-------------------------------------------------------------------------
                    String tempGUID = currentGuid;
                    // currentGuid and currentPosition are copied when the worker starts and are
                    // later passed to loadRecord to reload the same entry.
                    int tempID = currentPosition;
                    final View In_view = view;

                    //-------------------------------------------------------------------------
                    try
                    {
                        // Without save permission a message is shown; with the all-zero GUID
                        // nothing is written and only the dialog closes.
                        if(AppContext.canSave(EntryBonds.this))
                        {
                            if(!tempGUID.equals("00000000-0000-0000-0000-000000000000"))
                            {
                                ArbDbStatement objStat;

                                //---------------------------------------------------------
                                qryScript =
                                    " update EntryBonds set " +
                                    " IsPosted = ?, " +
                                    " ModifiedDate = ?, " +
                                    " UserGUID = ? " +
                                    " where GUID = ? ";

                                objStat = AppContext.db().compileStatement(qryScript);

                                // Parameters bind by position: IsPosted set to true, the current
                                // time as ModifiedDate, AppContext.userGuid, then the entry GUID
                                // for the where clause.
                                objStat.bindBool(1, true);
                                objStat.bindDateTime(2, AppContext.getDateTimeNow());
                                objStat.bindGuid(3, AppContext.userGuid);
                                objStat.bindGuid(4, tempGUID);

                                // loadRecord then re-reads the row on this worker thread; its
                                // widget updates go to the UI thread through runOnUiThread, so the
                                // new posted flag reaches isPosted there.
                                objStat.executeUpdate();

                                //---------------------------------------------------------
                                loadRecord(tempGUID, tempID);

                                //---------------------------------------------------------
                                showMes(R.string.mes_post_successfully);

                                //---------------------------------------------------------
                            }
                        }
                        else
                        {
                            closeDialogWait(In_view);

                            AppContext.showMessage(R.string.meg_error_saving);
                        }
                    }
                    catch(Exception e)
                    {
                        // Any failure, including one from the reload, is only logged, and the
                        // dialog still closes in finally.
                        ArbGlobal.addError("Acc419", e);
                    }
                    finally
                    {
                        closeDialogWait(In_view);
                    }
                } // run
            }.start();
        }
        catch(Exception e)
        {
            ArbGlobal.addError("Acc799", e);
        }
    } // postBond

    //----------------------------------------------------------------------------------------------
    @Override
    public final void startSetting()
    {
        //-----------------------------------------------------------------------------
        tableName = "EntryBonds";
        // Posting and currency handling are switched on for this screen before initScreen and the
        // base setup run.
        usesPosting = true;
        usesCurrency = true;
        // baseWhere matches every row, and filterWhere leaves out recycle-bin rows; buildListQuery
        // adds filterWhere to each list query.
        baseWhere = " (1 = 1) ";
        filterWhere = " (IsRecycleBin = 0) ";

        initScreen("entry_bonds", true, false);

        //-----------------------------------------------------------------------------
        if(AppSettings.extendedEntryOptions)
        {
            // Add and delete are granted only when extendedEntryOptions is on; otherwise config
            // keeps the flags it already had.
            config.canAdd = true;
            config.canDelete = true;
        }

        // The base setup runs last, after tableName, the where clauses and the config flags are
        // set.
        super.startSetting();
    } // startSetting

    //----------------------------------------------------------------------------------------------
    @Override
    public final String buildListQuery(String strWhere)
    {
        super.buildListQuery(strWhere);

        //----------------------------------------------------------------------------------
        String btnOption = "";
        String qryScript = "";
        try
        {
            //----------------------------------------------------------------------------------
            btnOption = filterWhere;

            //----------------------------------------------------------------------------------
            if(!strWhere.equals(""))
            {
                // Quotes in the search text are doubled so they stay inside the SQL literals
                String safeWhere = strWhere.replace("'", "''");

                // Search text matches Notes anywhere or Number exactly. Example: a search of 7
                // gives ((Notes LIKE '%7%') or (Number = '7')).
                String temp = " ((Notes LIKE '%" + safeWhere + "%') ";

                // On MSSQL, Number is converted to varchar before it is compared with the quoted
                // search text.
                if(AppContext.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                {
                    temp += " or (CONVERT(varchar, Number) = '" + safeWhere + "') ";
                }
                else
                {
                    temp += " or (Number = '" + safeWhere + "') ";
                }

                strWhere = temp + ") ";
            } // if not strWhere = ""
            else
            {
                strWhere = "";
            } // else

            //----------------------------------------------------------------------------------
            qryScript = " select ";

            // The row cap is AppSettings.listLimit: MSSQL takes it as top N right after select,
            // and other databases take it as LIMIT N at the very end.
            if(AppContext.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL)
            {
                qryScript = " select  top " + Integer.toString(AppSettings.listLimit);
            } // if(AppContext.db().typeSQL == ArbSQLClass.TypeSQL.MSSQL)

            // Code is an empty string and Name is the entry number.
            qryScript += " Number, GUID, '' as Code, Number as Name, Date as Date, Notes as Notes from " + tableName;

            //----------------------------------------------------------------------------------
            if(!strWhere.equals(""))
            {
                // Search and filter are joined with and; with no search, the filter alone forms
                // the where clause. Example: a search of 7 on a non-MSSQL database with listLimit
                // 50 gives select Number, ... from EntryBonds where ((Notes LIKE '%7%') or (Number
                // = '7')) and (IsRecycleBin = 0) order by Date DESC, Number DESC LIMIT 50.
                qryScript += " where " + strWhere;

                if(!btnOption.equals(""))
                {
                    qryScript += " and " + btnOption;
                }
            } // if not strWhere = ""
            else
            {
                if(!btnOption.equals(""))
                {
                    qryScript += " where " + btnOption;
                }
            } // else

            // Newest date first, and within one date the highest number first.
            qryScript += " order by Date DESC, Number DESC";

            if(AppContext.db().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
            {
                qryScript += " LIMIT " + Integer.toString(AppSettings.listLimit);
            } // if(AppContext.db().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
        }
        catch(Exception e)
        {
            // On failure the partly built query is logged and still returned to the caller.
            ArbGlobal.addError("Acc259", e);
            ArbGlobal.addMes(qryScript);
        }

        //----------------------------------------------------------------------------------
        return qryScript;
    } // buildListQuery

    //----------------------------------------------------------------------------------------------
    @Override
    public void clickOrigin(View view)
    {
        // Uses the fields bindOrigin set. A bill opens Bills; a bond opens BondsSmart for type 0
        // or 3 and Bonds for type 1, and any other type or no link returns without opening
        // anything. Without access to patternsGuid a message is shown instead.
        Intent intent;

        //----------------------------------------------------------------------------------
        if(!billGuid.equals("00000000-0000-0000-0000-000000000000"))
        {
            if(AppConfig.hasPatternAccess(patternsGuid))
            {
                intent = new Intent(this, Bills.class);
                intent.putExtra("PatternsGUID", patternsGuid);
                intent.putExtra("GUID", billGuid);
            }
            else
            {
                AppContext.showMessage(R.string.mes_you_permission_access);
                return;
            } // else
        }
        else
        {
            if(!bondGuid.equals("00000000-0000-0000-0000-000000000000"))
            {
                if(AppConfig.hasPatternAccess(patternsGuid))
                {
                    if(bondType == 0 || bondType == 3)
                    {
                        intent = new Intent(this, BondsSmart.class);
                    }
                    else
                    {
                        if(bondType == 1)
                        {
                            intent = new Intent(this, Bonds.class);
                        }
                        else
                        {
                            return;
                        }
                    }

                    // Both bond screens get the pattern GUID as PatternsGUID and the bond GUID as
                    // GUID, the same extras a bill gets.
                    intent.putExtra("PatternsGUID", patternsGuid);
                    intent.putExtra("GUID", bondGuid);
                }
                else
                {
                    AppContext.showMessage(R.string.mes_you_permission_access);
                    return;
                } // else
            }
            else
            {
                return;
            } // else
        } // if(!billGuid.equals("00000000-0000-0000-0000-000000000000"))

        //----------------------------------------------------------------------------------
        startActivity(intent);
    } // clickOrigin

    //----------------------------------------------------------------------------------------------
    @Override
    public final void clearRecord() throws Exception
    {
        super.clearRecord();

        // The null cursor makes bindOrigin run only a RefreshTask with false.
        bindOrigin(null);
    } // clearRecord

    //----------------------------------------------------------------------------------------------
    @Override
    public final void setLocked(boolean In_lock)
    {
        super.setLocked(In_lock);
    } // setLocked

    //----------------------------------------------------------------------------------------------
    @Override
    public final HeaderInfo buildHeader()
    {
        // The header carries only the localized title of the screen.
        HeaderInfo headerInfo = new HeaderInfo(0);
        headerInfo.title = getLang(R.string.entry_bonds);

        return headerInfo;
    } // buildHeader

    //----------------------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            showSummary = false;

            // The layout follows AppSettings.isLandscape; both choices are the bonds layouts.
            if(AppSettings.isLandscape)
            {
                setContentView(R.layout.bonds_landscape);
            }
            else
            {
                setContentView(R.layout.bonds_portrait);
            }

            boolean isReadSQL = AppSettings.isReadSQL();

            // Editing is turned off when isReadSQL() returns false, and isEditable copies whatever
            // config.canEdit ends up as.
            if(!isReadSQL)
            {
                config.canEdit = false;
            }

            isEditable = config.canEdit;

            screenTitle = getLang(R.string.entry_bonds);

            config.viewMode = AppSettings.viewMode();

            // startSetting runs after the layout, config and title are set, because it calls
            // initScreen and the base setup.
            startSetting();

            refreshViews();

            gravityLayoutView(R.id.layoutTitleMain);

            gravityLayoutView(R.id.layoutTitleItems);

            ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);
            imageMenu.setImageResource(R.drawable.arb_db_menu);
            imageMenu.setOnClickListener(new MenuClickListener());

            // The items area is hidden when hideEntryDetails is set, when the user can neither
            // browse nor modify this screen, or when accessLevel is 10.
            if(AppSettings.hideEntryDetails || (!AppConfig.canBrowse(screenId) && !AppConfig.canModify(screenId)) || AppConfig.accessLevel == 10)
            {
                findViewById(R.id.layout_entry_details_items).setVisibility(View.GONE);
            }

            finishSetup();
        }
        catch(Exception e)
        {
            ArbGlobal.addError("Acc224", e);
            // Any setup error is logged and errorSettingClose is called.
            errorSettingClose();
        }
    } // onCreate

    //----------------------------------------------------------------------------------------------
    public final class MenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                MenuPopup menuPopup = new MenuPopup();
                // The popup receives the posted flag that loadRecord last read, before it is
                // shown.
                menuPopup.isPosted = isPosted;
                menuPopup.show(EntryBonds.this, view);
            }
            catch(Exception e)
            {
                ArbGlobal.addError("Acc955", e);
            }
        } // onClick
    } // MenuClickListener
} // class EntryBonds
