/*
 * Views and edits currency exchange rates for a chosen date. loadRates builds a
 * CurrencyRateAdapter for that date on a worker thread, then sets it on rateList on the UI thread.
 * It runs at start, on each date change, on a refresh click and after a save. Tapping a row copies
 * its currency and rate into the spinner and the rate field. The save button replaces the
 * CurrencyBulletin row for that date and currency with the entered rate, and loadCount makes sure
 * a slower, older load cannot overwrite a newer one.
 */
package acc.app.accapp;

import common.AppConfig;
import common.CurrencyRateAdapter;
import common.RateRefreshTask;

import acc.app.acclib.CalendarEdit;
import acc.app.acclib.CurrencySpinner;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditTotal;
import acc.db.arbdatabase.ArbDbButton;
import acc.db.arbdatabase.AppContext;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class ExchangeCurrencies extends ArbBaseActivity
{
    public ListView rateList;

    public CalendarEdit dateEdit;
    public CurrencySpinner currencySpinner;
    public ArbDBEditTotal totalEdit;
    /**
     * Adapter from the latest finished load. It stays null until the first load reaches the UI
     * thread, and only the UI thread assigns it.
     */
    public CurrencyRateAdapter rateAdapter;
    /**
     * Counts loadRates calls; each load keeps its own number, and only the one equal to the
     * current count may install its adapter.
     */
    private int loadCount;

    //----------------------------------------------------------------------------------------------
    public final class RefreshClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Reloads the rates for whatever date dateEdit holds now.
            loadRates();
        } // onClick
    } // RefreshClickListener

    //----------------------------------------------------------------------------------------------
    public final class SaveClickListener implements  View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                final double exchangeRate = totalEdit.getDouble();

                // A zero rate is ignored: nothing is deleted or saved and the list is not
                // reloaded.
                if(exchangeRate == 0)
                {
                    return;
                } // if(exchangeRate == 0)

                final String dateStr = dateEdit.getDate();

                //-------------------------------------------------------------------------
                String qryScript = "delete from CurrencyBulletin where Date = ? and CurrencyGUID = ?";
                // The existing row for this date and currency is deleted first, so a save replaces
                // the rate instead of adding a second row for the pair.
                ArbDbStatement delStat = AppContext.db().compileStatement(qryScript);

                delStat.bindDate(1, dateStr);
                delStat.bindGuid(2, currencySpinner.getGUID());

                // The delete and insert run in one transaction, so a failed insert rolls back the
                // delete and the old rate stays.
                AppContext.db().transactionBegin();
                delStat.executeUpdate();

                //-------------------------------------------------------------------------
                qryScript = " insert into CurrencyBulletin " +
                    " (GUID, CurrencyGUID, CurrencyVal, Date, ModifiedDate, UserGUID) " +
                    " values " +
                    " (?, ?, ?, ?, ?, ?) ";

                //-------------------------------------------------------------------------
                ArbDbStatement objStat = AppContext.db().compileStatement(qryScript);

                // The six placeholders are filled in column order: a new GUID, the selected
                // currency, the rate, the chosen date, the current time and AppContext.userGuid.
                objStat.bindGuid(1, ArbSQLGlobal.newGuid());
                objStat.bindGuid(2, currencySpinner.getGUID());
                objStat.bindDouble(3, exchangeRate);
                objStat.bindDate(4, dateStr);
                objStat.bindDateTime(5, AppContext.getDateTimeNow());
                objStat.bindGuid(6, AppContext.userGuid);

                //-------------------------------------------------------------------------
                objStat.executeInsert();
                // The transaction commits only after the insert returns, and the reload then shows
                // the new rate.
                AppContext.db().transactionSuccess();

                //-------------------------------------------------------------------------
                loadRates();

                //-------------------------------------------------------------------------
            }
            catch(Exception e)
            {
                ArbGlobal.addError("Acc1192", e);
                // A failure after transactionBegin is rolled back, so the deleted row comes back
                // along with its old rate.
                AppContext.db().transactionRollback();
            }
        } // onClick
    } // SaveClickListener

    //----------------------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exchange_currencies);

        try
        {
            //-------------------------------------------------------------------------------------
            setLayoutColorAndLang();

            //-------------------------------------------------------------------------------------
            ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new ArbBaseActivity.MenuClickListener());

            //-------------------------------------------------------------------------------------
            ImageView imageRefresh = (ImageView)findViewById(R.id.imageRefresh);
            imageRefresh.setOnClickListener(new ExchangeCurrencies.RefreshClickListener());

            //-------------------------------------------------------------------------------------
            dateEdit = (CalendarEdit)findViewById(R.id.editDate);
            dateEdit.init(this);

            //-------------------------------------------------------------------------------------
            currencySpinner = (CurrencySpinner)findViewById(R.id.spinnerCurrency);
            currencySpinner.init(this, true, false);

            //-------------------------------------------------------------------------------------
            totalEdit = (ArbDBEditTotal)findViewById(R.id.editTie);

            //-------------------------------------------------------------------------------------
            rateList = (ListView)findViewById(R.id.listTree);

            //-------------------------------------------------------------------------------------
            TextView textTitleTotal = (TextView)findViewById(R.id.textTitle);
            textTitleTotal.setText(AppContext.langText(R.string.exchange_rates_bulletin));

            //-------------------------------------------------------------------------------------
            dateEdit.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable editable)
                {
                    // Each change to the date text starts a new load, so fast edits can leave
                    // several loads running at once, and loadCount decides which one is shown.
                    loadRates();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }
            });

            //---------------------------------------------------------------------------------
            loadRates();

            //-------------------------------------------------------------------------------------
            rateList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
                {
                    try
                    {
                        // Row i of the current adapter fills the spinner and the rate field, so a
                        // tapped rate can be changed and saved again; the rate is formatted by
                        // AppConfig.formatNumber with false.
                        currencySpinner.selectGUID(rateAdapter.items[i].currencyGuid);
                        totalEdit.setText(AppConfig.formatNumber(rateAdapter.items[i].rate, false));

                        CurrencyRateAdapter adapter = rateAdapter;
                        try
                        {
                            // This code already runs on the UI thread, so runOnUiThread runs the
                            // RateRefreshTask for the same adapter at once.
                            adapter.activity.runOnUiThread(new RateRefreshTask(adapter));
                        }
                        catch(Exception e)
                        {
                            ArbGlobal.addError("Acc218", e);
                        }
                    }
                    catch(Exception e)
                    {
                        ArbGlobal.addError("Acc1191", e);
                    }
                } // onItemClick
            });

            //-------------------------------------------------------------------------------------
            ArbDbButton saveButton = (ArbDbButton)findViewById(R.id.butSave);
            saveButton.setIcon(R.drawable.but_save);
            saveButton.setOnClickListener(new ExchangeCurrencies.SaveClickListener());

            //-------------------------------------------------------------------------------------
            AppContext.defaultCurrency = "";
            // Each time this screen is created, the shared default currency is cleared and the
            // default rate is set to 1.
            AppContext.defaultRate = 1;

            //-------------------------------------------------------------------------------------
        }
        catch(Exception e)
        {
            ArbGlobal.addError("Acc798", e);
        }
    } // onCreate

    // loadRates =================================================================================
    public final void loadRates()
    {
        // The date is read on the calling thread before the worker starts, so a load keeps the
        // date it began with even if the field changes later.
        final String dateStr = dateEdit.getDate();
        // Example: two quick date changes start loads 1 and 2; if load 1 finishes last, its check
        // sees 1 != 2 and drops its adapter.
        final int load = ++loadCount;

        //---------------------------------------------------------------------------------
        final ProgressDialog progress = ProgressDialog.show(ExchangeCurrencies.this, "", AppContext.langText(R.string.loading_please_wait), true);

        //---------------------------------------------------------------------------------
        new Thread()
        {
            public void run()
            {
                // Each load shows its own progress dialog, and the worker cancels it in finally
                // whether or not the adapter was built.
                Dialog dialog = progress;
                try
                {
                    // The adapter is built off the UI thread. Only the latest load replaces
                    // rateAdapter, on the UI thread together with the list.
                    final CurrencyRateAdapter newAdapter = new CurrencyRateAdapter(ExchangeCurrencies.this, dateStr);

                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // A stale load returns here and leaves rateAdapter and the list
                            // unchanged.
                            if (load != loadCount)
                                return;
                            rateAdapter = newAdapter;
                            rateList.setAdapter(rateAdapter);
                        } // run
                    });
                }
                catch(Exception e)
                {
                    // A failed load is logged, and the list keeps the adapter it had.
                    ArbGlobal.addError("Acc1193", e);
                }
                finally
                {
                    dialog.cancel();
                }
            } // run
        }.start();
    } // loadRates
} // class ExchangeCurrencies
