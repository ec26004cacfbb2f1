/*
 * Shows a list of Pos bills with StateBill 2 that are not in the recycle bin, and prints a bill
 * when it is tapped. The list has two modes. The default mode lists bills whose GUID is absent
 * from the RoleSystem table, in ascending NumberDay order. The history mode lists bills present
 * there, newest NumberDay first. refresh shows a progress dialog and runs loadList on a new
 * thread, which builds the SQL, loads a RecordListLoader and hands it to the ListView on the UI
 * thread. onCreate wires the header buttons, builds the title, starts the first load and records
 * screen mode 2.
 */
package acc.app.accapp;

import core.AppConfig;
import core.RecordPrintThread;

import acc.db.arbdatabase.AccountRecord;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.DatabaseConfig;
import acc.db.arbdatabase.FontSize;
import acc.db.arbdatabase.RecordListEvents.OnItemSelectedCallback;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbGlobal;

import adapters.RecordListLoader;

import com.taldavik.distribution.R;

public class RoleSystem extends ArbBaseActivity {

    public static final int DEFAULT_INDEX = 0;

    /**
     * Assigned by setupTitle. onCreate uses a local variable of the same name, so this field stays
     * null until setupTitle runs.
     */
    public TextView titleText;

    /**
     * Holds the loader from the latest loadList call. It is replaced on every load and is assigned
     * on the worker thread, not on the UI thread.
     */
    public RecordListLoader adapter;
    public ListView listView;

    /**
     * Builds and runs the list query. Called from a worker thread by refresh, including the
     * refresh from onResume; only the setAdapter step is posted to the UI thread.
     */
    public void loadList(boolean history){
        try {
            // The row cap depends on the dialect: MSSQL puts top N right after select, and other
            // databases append LIMIT N at the end. With topLimit 50, the query starts with select
            // top 50 on MSSQL and ends with LIMIT 50 elsewhere.
            String SQLText = " select   ";

            if (history){
                if (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                    SQLText = SQLText + " top " + Integer.toString(AppSettings.topLimit);
                }

                // Both modes return the same columns (Code, Number, GUID, Name, LatinName, Notes,
                // Extra2GUID, Time, Color), so one loader can show either list. Notes uses the
                // bill's CustName, or the customer table's name column from getCustomerNameField
                // when CustName is empty. The inner join drops bills that have no matching
                // customer row.
                SQLText = SQLText + "  '' as Code, " +
                        "   Pos.NumberDay as Number, " +
                        "  Pos.GUID, " +
                        "  Pos.NumberDay as Name, " +
                        "   Pos.NumberDay as LatinName, " +
                        "  case Pos.CustName " +
                        "    when '' then Customers." + AppContext.getCustomerNameField() +
                        "    else Pos.CustName " +
                        "  end as Notes, " +

                        "  Pos.PosPatternsGUID as Extra2GUID, " +
                        "  coalesce(Pos.DateTime, '') as Time, " +
                        "    11119017 as Color " +
                        " from Pos " +
                        " inner join Customers on Customers.GUID = Pos.CustomerGUID " +
                        " where (Pos.StateBill = 2) and (Pos.IsRecycleBin = 0) ";

                // In history mode, exported bills are excluded whatever
                // BaseActivity.includeExported says.
                SQLText = SQLText + " and (Pos.IsExport = 0) ";

                // History rows are bills whose GUID is in RoleSystem. The default branch takes the
                // complement with not in.
                SQLText = SQLText + " and Pos.GUID in (select GUID from RoleSystem) ";

                // Descending order puts the newest number first, so the cap keeps the highest
                // NumberDay values.
                SQLText = SQLText + " order by Pos.NumberDay DESC ";

                if(AppContext.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
                    SQLText = SQLText + " LIMIT " + Integer.toString(AppSettings.topLimit);
            }
            else{

                if (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                    SQLText = SQLText + " top " + Integer.toString(AppSettings.topLimit);
                }

                SQLText = SQLText + "  '' as Code, " +
                        "   Pos.NumberDay as Number, " +
                        "  Pos.GUID, " +
                        "  Pos.NumberDay as Name, " +
                        "   Pos.NumberDay as LatinName, " +

                        "    case Pos.CustName " +
                        "    when '' then Customers." + AppContext.getCustomerNameField() +
                        "    else Pos.CustName " +
                        "  end as Notes, " +

                        "  Pos.PosPatternsGUID as Extra2GUID, " +

                        "  coalesce(Pos.DateTime, '') as Time, " +

                        "    Case coalesce(Pos.StateBill, -1) " +
                        "     When 0 then " +
                        "      Case coalesce(Pos.TypeBill, -1) " +
                        "          When 3 then 13346421 " +
                        "        else 16358569" +
                        "      end" +
                        "     When 1 then 12046695 " +
                        "    else 16777215" +
                        "    end as Color " +

                        "  from Pos " +
                        " inner join Customers on Customers.GUID = Pos.CustomerGUID " +
                        " where (Pos.StateBill = 2) and (Pos.IsRecycleBin = 0) ";

                // Exported bills are kept only when BaseActivity.includeExported is set.
                if (! BaseActivity.includeExported)
                    SQLText = SQLText + " and (Pos.IsExport = 0) ";

                SQLText = SQLText + " and Pos.GUID not in (select GUID from RoleSystem) ";

                // Ascending order means that, with the cap, only the lowest NumberDay values are
                // listed.
                SQLText = SQLText + " order by Pos.NumberDay ";

                if(AppContext.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL)
                    SQLText = SQLText + " LIMIT " + Integer.toString(AppSettings.topLimit);
            }

            // A new loader is built for each load. It is given the query and the database here, on
            // the worker thread, so this work stays off the UI thread.
            final RecordListLoader loader = new RecordListLoader(19);
            adapter = loader;
            loader.load(this,
                    null,
                    AppContext.getDatabase(),
                    SQLText,
                    false,
                    DatabaseConfig.getConfig(),
                    "Name",
                    -1,
                    false);

            // Views may only be changed on the UI thread, so only the setAdapter step is posted
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        listView.setAdapter(loader);

                    }
                    catch (Exception ex) {
                        ArbGlobal.addError("Acc464", ex);
                    }
                }});

            // Tapping a row prints that bill. The record's guid goes to a RecordPrintThread,
            // together with a progress dialog that is shown before the thread starts.
            loader.itemSelectedCallback = new OnItemSelectedCallback() {
                @Override
                public void onItemSelected(AccountRecord item) {
                    try{
                        final String GUID = item.guid;
                        try {
                            final ProgressDialog progress = ProgressDialog.show(RoleSystem.this, "",
                                    AppContext.getString(R.string.loading_please_wait), true);

                            RecordPrintThread thread = new RecordPrintThread(RoleSystem.this, GUID, progress);
                            thread.start();

                        } catch (Exception ex) {
                            ArbGlobal.addError("Acc1218", ex);
                        }
                    }
                    catch (Exception ex) {
                        ArbGlobal.addError("Acc481", ex);
                    }
                }};

        }
        catch (Exception ex) {
            ArbGlobal.addError("Acc464", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.role_system);

        try {

            setLayoutColorAndLang();

            // Add Menu Event
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new MenuClickListener());

            //Set Refresh Event
            ImageView imageRefresh = (ImageView) findViewById(R.id.imageRefresh);
            imageRefresh.setOnClickListener(new RefreshClickListener());

            //Set History Event
            ImageView imagePrintTitle = (ImageView) findViewById(R.id.imagePrintTitle);
            imagePrintTitle.setOnClickListener(new HistoryClickListener());
            imagePrintTitle.setImageResource(R.drawable.arb_db_history);

            // Makes the container of the print-title image visible; on this screen that image acts
            // as the history button.
            findViewById(R.id.layoutPrintTitle).setVisibility(View.VISIBLE);

            //Set Title
            TextView titleText = (TextView) findViewById(R.id.textTitle);
            titleText.setOnClickListener(new TitleClickListener());
            titleText.setOnLongClickListener(new TitleLongClickListener());

            ImageView imageFavorites = (ImageView) findViewById(R.id.imageFavorites);
            imageFavorites.setOnClickListener(new FavoritesClickListener());
            imageFavorites.setOnLongClickListener(new FavoritesLongClickListener());


            // The favorites strip is shown only when AppConfig.type is 1 or 12, but its click
            // listeners are attached in every case.
            if(AppConfig.type == 1 || AppConfig.type == 12)
                findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);

            // listView must be found before the refresh below, because the setAdapter step that
            // loadList posts reads it.
            listView = (ListView) findViewById(R.id.listTable);

            setupTitle();

            refresh(false);

            //Registering the current screen mode
            if(AppSettings.screenMode != 2){
                AppSettings.screenMode = 2;
                AppSettings.save();
            }

        }
        catch (Exception ex) {
            ArbGlobal.addError("Acc967", ex);
        }
    }

    public void setupTitle(){
        try{

            titleText = (TextView) findViewById(R.id.textTitle);

            // setTextAppearance also applies the style's text color, so the current colors are
            // captured first and restored afterwards.
            ColorStateList defaultColors = titleText.getTextColors();

            //Set Font Size
            if (AppSettings.fontSize == FontSize.Small) {
                titleText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            } else {
                titleText.setTextAppearance(this, android.R.style.TextAppearance_Large);
            }

            //Reset Color
            titleText.setTextColor(defaultColors);

            //Set Text
            titleText.setText(AppContext.getString(R.string.role_system));

        }
        catch (Exception ex) {
            ArbGlobal.addError("Acc968", ex);
        }
    }

    public void refresh(final boolean history){
        try{

            // The dialog is shown on the calling thread, which is the UI thread for every caller
            // here. It is cancelled in finally, so it closes even when loadList throws.
            final ProgressDialog progress = ProgressDialog.show(this, "",
                    AppContext.getString(R.string.loading_please_wait), true);

            Thread thread = new Thread() {
                public void run() {

                    try{

                        loadList(history);

                    }
                    catch(Exception ex){
                        ArbGlobal.addError("Acc526", ex);
                    }
                    finally{
                        progress.cancel();
                    }


                }
            };

            thread.start();
        }
        catch(Exception ex){
            ArbGlobal.addError("Acc1212", ex);
        }
    }

    public final class RefreshClickListener implements View.OnClickListener {
        public void onClick(View v) {
            refresh(false);
        }
    }

    /**
     * Only this button reaches history mode; every other refresh, including the one in onResume,
     * goes back to the default list.
     */
    public final class HistoryClickListener implements View.OnClickListener {
        public void onClick(View v) {
            refresh(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the non-history list on a worker thread on every resume, including straight
        // after onCreate. That first refresh also runs on a worker thread, so two loads overlap.
        refresh(false);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
