package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import com.dalvevex.arbdatabase.ArbDbDatabaseManagement;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbLocation;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbInternet;
import java.util.Timer;
import java.util.TimerTask;

public class MainApp extends MainServer {

    @Override
    public void setStartLang() {
        try {
            // Index 0 needs no language table change. Any other index reloads the first language
            // tables.
            if (Setting.indexLangDB != 0) {
                changeLanguageTable1All(true, false);
            }

            // Index 1 also saves right-to-left layout as a persistent setting. The English message
            // is logged on every path, including after Arabic.
            if (Setting.indexLangDB == 1) {
                Global.addMes("setStartLang: Arabic");
                Setting.isUseRightLang = true;
                Setting.setBool("isUseRightLang",Setting.isUseRightLang);
            }
            Global.addMes("setStartLang: English");
        } catch (Exception ex) {
            Global.addError("Acc252", ex);
        }
    }

    public void changeSetting(){
        try{
            reloadLanguageLayout();
            reloadStyle();
        }catch (Exception ex) {
            Global.addError("Acc253", ex);
        }
    }

    @Override
    public void showStartHelp() {
        try {
            // Help opens only in Account mode and only while isStartHelp is set. setStartHelp runs
            // first, before the activity starts.
            if (Setting.isStartHelp && TypeApp.modeApp== ArbDbTypeApp.ModeApp.Account) {
                Setting.setStartHelp();
                startActivity(new Intent(this, HelpActivity.class));
            }
        } catch (Exception ex) {
            Global.addError("Acc515", ex);
        }
    }

    /**
     * A long press opens the processor messages and consumes the event.
     */
    private class mes_all_click implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            showProcessorMes();
            return true;
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (Global.printerGlobal != null) Global.printerGlobal.closeAll();

            // The local host connection is closed only in Account or POS mode with SQLite2. The
            // server connection below is also closed in Business1 and Simplified modes.
            if ((TypeApp.modeApp== ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp== ArbDbTypeApp.ModeApp.POS)
                    && Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 && hostsSQL != null)
                hostsSQL.close();

            if ( (TypeApp.modeApp== ArbDbTypeApp.ModeApp.Account
                    || TypeApp.modeApp== ArbDbTypeApp.ModeApp.POS
                    || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Business1
                    || TypeApp.modeApp== ArbDbTypeApp.ModeApp.Simplified)
                    && Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 && serverSQL != null)
                serverSQL.close();

            CustomerScreen.onDestroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void clickPrinter() {
        new PrinterInfo().execute(MainApp.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            hideKeyboard();
        }catch (Exception ignored){}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 15 is the Google Drive result. Only the outcome is logged.
        if (requestCode == 15) {
            try {
                Global.addMes("AppGoogleDrive:Result");
                if (resultCode == RESULT_OK) {
                    Global.addMes("AppGoogleDrive:OK");
                }
            } catch (Exception ex) {
                Global.addError("Acc751", ex);
            }
        }
    }

    public void correctDatabase(){

    }

    public void checkLastVersion(){
        try {
            final int versionLow = Setting.versionLow;
            final int versionCode = Global.getVersionCode(this);

            Global.addMes("versionLow: " + Integer.toString(versionLow));
            Global.addMes("versionCode: " + Integer.toString(versionCode));

            // The dialog appears when the app's version code is below Setting.versionLow, or when
            // Global.isVersionMiniServer is set. The server case adds the cannot-login line.
            if (versionCode < versionLow || Global.isVersionMiniServer) {
                // The dialog is built on the UI thread, so checkLastVersion can be called from a
                // background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String message = getLang(com.dalvevex.arbdatabase.R.string.newer_version_is_available);
                            if (Global.isVersionMiniServer){
                                message = message + "\n" + getLang(com.dalvevex.arbdatabase.R.string.arb_mes_version_less_server_cannot_login);
                            }
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainApp.this);
                            alert.setMessage(message);
                            // The dialog can't be cancelled, and both buttons end in closeAll. So
                            // the app can't keep running past this point.
                            alert.setCancelable(false);
                            alert.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The OK button first calls ArbInternet.reatingApp, then
                                    // closes the app.
                                    ArbInternet.reatingApp(MainApp.this);
                                    closeAll();
                                }
                            });
                            alert.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    closeAll();
                                }
                            });
                            alert.create().show();
                        } catch (Exception ex) {
                            Global.addError("Acc1008", ex);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            Global.addError("Acc756", ex);
        }
    }

    public class fav_main_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The progress dialog is shown on the UI thread before the work moves to a background
            // thread, because checkConnect may block.
            final ProgressDialog progressDialog = ProgressDialog.show(MainApp.this, "",
                    getLang(R.string.loading_please_wait), true);
            new Thread() {
                public void run() {
                    try {
                        // Pressing toggles the setting: when favourites are currently off, this
                        // call turns them on, and when they are on, it turns them off.
                        boolean isSetFavMain = !Setting.isFavMain;

                        // Only turning favourites on needs the server. Turning them off skips the
                        // connection check, so it works offline.
                        final boolean isActiveServer = !isSetFavMain
                                || Global.con().checkConnect();
                        if (!isActiveServer)
                            return;
                        else {
                            // setFavMain may fail and return false. In that case the saved value
                            // stays off, not on.
                            if (isSetFavMain) isSetFavMain = setFavMain(true);
                        }
                        Setting.setFavMain(isSetFavMain);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The views switch only when favourites ended up off. The
                                // show-favourites case is not handled here.
                                if (!Setting.isFavMain) {
                                    findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layout_fav).setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Global.addError("Acc997", ex);
                    } finally {
                        progressDialog.cancel();
                    }
                }
            }.start();
        }
    }

    private void startLocation(){
        if (!Setting.isSaveLocation) return;
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            public void run() {
                // The work is posted to the Handler, which was created on the thread that called
                // startLocation. So saving and rescheduling run there, not on the Timer thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Periodic saves use type 1 and an all-zero GUID because they are not
                            // tied to any bill.
                            saveLocation(1, "00000000-0000-0000-0000-000000000000");
                            // A Timer task runs once, so each run schedules the next one. The
                            // chain stops on the first run after isSaveLocation is false. A new
                            // Timer is created on every round.
                            startLocation();
                        } catch (Exception ex) {
                            Global.addError("Acc752", ex);
                        }
                    }
                });
            }
        };
        // The delay is in milliseconds: 5 * 60 * 1000 = 300000, which is five minutes between
        // location saves.
        timer.schedule(doAsynchronousTask, 5 * 60 * 1000);
    }

    private boolean isShowCutomerScreen = false;
    private boolean showCutomerScreen() {
        // Setting.indexCustScreen must be 4 for the customer screen to be used at all. Any other
        // value disables it.
        if (Setting.indexCustScreen != 4) {
            return false;
        }
        try {
            // isShowCutomerScreen is set before the screens are opened, and nothing shown here
            // resets it. Later calls only restart the existing posCustomer screen and return
            // false, even if the first attempt found no display.
            if (isShowCutomerScreen) {
                if (Global.posCustomer!=null) {
                    Global.posCustomer.restartScreen();
                }
                return false;
            }
            else {
                isShowCutomerScreen = true;
            }

            // DisplayManager exists only from API 17. Older devices fall through and return false.
            if (Build.VERSION.SDK_INT >= 17) {
                boolean isTrue = false;
                DisplayManager mDisplayManager = (DisplayManager) getSystemService(DISPLAY_SERVICE);
                Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

                for (Display mDisplay : displays) {
                    addMes("---------------------CutomerScreen");
                    addMes(mDisplay.getName());
                    addMes("-------------------------------");
                    PosCustomer secondScreen = new PosCustomer(this, mDisplay);
                    secondScreen.show();
                    isTrue = true;
                }
                // The result is true only when at least one presentation display was found. Every
                // such display gets its own PosCustomer.
                return isTrue;
            }
        } catch (Exception ex) {
            Global.addError("Acc283", ex);
            return false;
        }
        return false;
    }

    public void closeCutomerScreen() {
        try {
            if (Setting.indexCustScreen != 4) {
                return;
            }
            // Nothing is restarted until showCutomerScreen has been called once.
            if (!isShowCutomerScreen) return;

            if (Global.posCustomer!=null) {
                Global.posCustomer.restartScreen();
            }
        } catch (Exception ex) {
            Global.addError("Acc285", ex);
        }
    }

    @Override
    public void saveLocation(int type, String billGUID) {
        // The base class gets the call first. The isSaveLocation check below only governs the
        // insert done here.
        super.saveLocation(type,billGUID);
        if (!Setting.isSaveLocation) return;
        try {
            double latitude = 0;
            double longitude = 0;

            ArbClass.ArbTLocation location = new ArbDbLocation().getLocation(this);
            if (location != null) {
                latitude = location.lat;
                longitude = location.lon;
            }

            // A fix with a latitude or longitude of exactly 0 is treated as having no location and
            // is not stored. This also covers a null location, which leaves both at 0.
            if (latitude != 0 && longitude != 0) {
                Global.addMes("saveLocation: " + Global.versionCodeDB);
                // Databases older than version 220530 have no Type or BillGUID columns in
                // LocationUser. They get the shorter insert, and those two values are dropped.
                if (Global.versionCodeDB < 220530) {
                    ArbDbStatement statement = ArbDbGlobal.con().compileStatement(" insert into LocationUser " +
                            " (GUID, Latitude, Longitude, UserGUID, ModifiedDate) " +
                            " values " +
                            " (?, ?, ?, ?, ?)");

                    statement.bindGuid(1, ArbDbGlobal.newGuid());
                    // The coordinates are stored as text from Double.toString, for example 24.7136
                    // becomes "24.7136", not as numeric columns.
                    statement.bindStr(2, Double.toString(latitude));
                    statement.bindStr(3, Double.toString(longitude));
                    statement.bindGuid(4, ArbDbGlobal.userGUID);
                    statement.bindDateTime(5, ArbDbGlobal.getDateTimeNow());
                    statement.executeInsert();
                }
                else {
                    ArbDbStatement statement = ArbDbGlobal.con().compileStatement(" insert into LocationUser " +
                            " (GUID, Type, Latitude, Longitude, BillGUID, UserGUID, ModifiedDate) " +
                            " values " +
                            " (?, ?, ?, ?, ?, ?, ?)");

                    statement.bindGuid(1, ArbDbGlobal.newGuid());
                    statement.bindInt(2, type);
                    statement.bindStr(3, Double.toString(latitude));
                    statement.bindStr(4, Double.toString(longitude));
                    statement.bindGuid(5, billGUID);
                    statement.bindGuid(6, ArbDbGlobal.userGUID);
                    statement.bindDateTime(7, ArbDbGlobal.getDateTimeNow());
                    statement.executeInsert();
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc753", ex);
        }
    }

    @Override
    public void showSettingBackup(ArbDbStyleActivity arbDbStyleActivity) {
        try {
            arbDbStyleActivity.startActivity(new Intent(arbDbStyleActivity, SettingBackup.class));
        } catch (Exception ex) {
            Global.addError("Acc285", ex);
        }
    }

    public class BillsPatterns {
        String GUID = "";
        String Name = "";
        int Type = -1;
    }

    // Closing the Program
    public class close_all_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // isShowProgram is set before closeAll, so the close code sees it.
                isShowProgram = true;
                closeAll();
            } catch (Exception ex) {
                Global.addError("Acc528", ex);
            }
        }
    }

    // Close/Open the Database
    public class database_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // The current database is closed before a new ArbDbDatabaseManagement is created
                // and executed with (true, ""). The register-now layout is then hidden.
                Global.act.closeDB();
                Global.act.databaseManagement = new ArbDbDatabaseManagement();
                Global.act.databaseManagement.execute(true, "");
                findViewById(R.id.layoutRegisterNow).setVisibility(View.INVISIBLE);
            } catch (Exception ex) {
                Global.addError("Acc528", ex);
            }
        }
    }

    public class active_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                openActive1();
            } catch (Exception ex) {
                Global.addError("Acc528", ex);
            }
        }
    }
}
