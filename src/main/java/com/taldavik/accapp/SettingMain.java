/*
 * Builds the settings and tools screen as two groups of buttons and routes each tap to a settings
 * screen, a pattern card or a maintenance action. The first group holds settings screens and
 * maintenance actions; the second holds accounting pattern cards. onCreate fills string id fields,
 * choosing each by app mode, user rights, database type and enabled parts, then passes parallel
 * id, title and image arrays to getPartMain. clickPart later compares the tapped button's guid
 * against those same fields. Restore is a round trip: clickRestore opens a file picker with
 * request code 20, onActivityResult resolves the pick to a local file, and restoreFile loads it on
 * a background thread before reopening the connection and closing this screen.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbPartActivity;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbFile;

import java.io.File;
import java.io.InputStream;

/**
 * Relies on the inherited getPartMain to build button groups and overrides clickPart to act on
 * taps. The id fields below are state shared between the two builder methods and clickPart: an
 * empty string means the entry was not enabled.
 */
public class SettingMain            extends ArbDbPartActivity
{

    //----------------------------------------------------------------------------------------------
    // Part IDs
    //----------------------------------------------------------------------------------------------
    private String  backupSettingID="",
                    generalID="",
                    defaultID="",
                    companyID="",
                    posID="",
                    accountsID="",
                    printerID="",

                    renameID="",

                    serverID="",
                    clinicID="",

                    backupID="",
                    restoreID="",
                    syncID="",

                    recycleBalancesID="",
                    rebuildDatabaseID="";


    private String  patternsID="";

    /**
     * Pattern ids follow the same rule as the part ids. reloadPatterns first sets each one to its
     * own name, then clears the ones that do not apply.
     */
    private String  patternsPos="";
    private String  patternsBondsPos="";

    private String  patternsBills="";
    private String  patternsStandardBills="";
    private String  patternsSmartInput="";
    private String  patternsBonds="";
    private String  patternsMovementFund="";

    private String  patternsEmployeeBonds="";
    private String  patternsMovementEmployee="";

    private String  patternsTransfersType="";
    private String  patternsAssembleType="";


    /**
     * Passed unchanged to getPartMain for both groups, and nothing in this class sets it to true.
     */
    private boolean isVerticalMain =false;


    //	 <developer
    public class developer_click implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View arg0)
        {

            try
            {
                // Long-pressing the screen title opens SettingDeveloper; any failure is logged as
                // Acc655.
                Intent intent = new Intent(SettingMain.this, SettingDeveloper.class);
                startActivity(intent);
            }
            catch (Exception ex){Global.addError("Acc655",ex);}

            // Returning true marks the long press as handled, so Android does not also deliver a
            // normal click to the title.
            return true;
        }
    }
    //	 </developer


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_main);

//        <header
//---------------------------------------------------------------------

  try
  {
      TextView textTitle = (TextView) findViewById(R.id.textTitle);

      textTitle.setText(R.string.settings_tools);

      // The developer screen is reached from this screen by this long press on the title.
      textTitle.setOnLongClickListener(new developer_click());

      Global.setLayoutLang(this, R.id.layout_main);
      restartButtonMain();

// reloadParts
//---------------------------------------------------------------------

      if (User.isView("setting"))
      {
          // Without the setting view right no settings buttons are built, so layout_parts stays
          // empty.
          reloadParts();
      }


// reloadPatterns
//---------------------------------------------------------------------

      if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
              && ArbDbUser.isView("bills_patterns"))
      {
          // The pattern group is built in Account, Business1, Simplified and POS modes, and only
          // for users who may view bills_patterns. Otherwise layout_patterns is never made visible
          // here.
          reloadPatterns();
      }


      Global.setColorLayout(this, R.id.layout_main, true);
      ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
      // Tapping the menu image closes the screen through the shared close_click listener.
      imageMenu.setOnClickListener(new ArbDbStyleActivity.close_click());
  }
  catch (Exception ex)
  {
      Global.addError("Acc105", ex);
      // Any failure while building the screen is logged under Acc105, and errorSettingClose is
      // called.
      errorSettingClose();
  }
//---------------------------------------------------------------------
//        </header

}// END ONCREATE

    //----------------------------------------------------------------------------------------------
    // reload Main All
    //----------------------------------------------------------------------------------------------
    private void reloadParts()
    {

// Backup

        if ((Global.isConOffline1 || (User.isView("sync") && Global.isApplication1() && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Distribution)))
        {
            // Backup, restore, sync and backup-setting entries start out enabled in two cases:
            // when the connection is offline, or when the user may view sync, isApplication1 holds
            // and the mode is not Distribution. Checks further down this method may clear them
            // again.
            backupID = "backup";
            restoreID = "restore";

            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos)
            {
                // SmartPos mode never gets the sync entry from this block.
                syncID = "sync";
            }

            backupSettingID = "backup_setting";
        }
        if (User.isAdmin && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1))
        {
            // Recycle balances and rebuild database appear only for admins in Account or Business1
            // mode. Their ids are distinct strings so clickPart can tell them apart.
            recycleBalancesID = "recycleBalancesID";
            rebuildDatabaseID = "rebuildDatabaseID";
        }

// General
//---------------------------------------------------------------------



        generalID = "general";
        // General and company settings get an id every time this method runs.
        companyID = "company";


        if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Pocket && TypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos)
        {
            // Default settings are hidden in Pocket and SmartPos modes.
            defaultID = "default";
        }

        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery ||

                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Part ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Display)
        {
            posID = "pos";
        }

        if (!ArbDbSecurity.isDemo() && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS))
        {
            // Accounts settings need a non-demo install and one of the six listed modes.
            accountsID = "accounts";
        }
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified
                || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery)
        {
            printerID = "printer";
        }

// Other
//---------------------------------------------------------------------



        if (!ArbDbSecurity.isDemo() && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified))
        {
            // Rename is offered only outside demo mode, in Account, POS, Business1 or Simplified.
            renameID = "rename";
        }

        if (!ArbDbSecurity.isDemo() && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue ||
                TypeApp.modeApp == ArbDbTypeApp.ModeApp.Display))
        {
            // Server settings need a non-demo install in one of the seven listed modes.
            serverID = "server";
        }

        // Clinic settings need the EMR part enabled, and then only in Business1 or Account mode.
        if (Setting.isPartEMR())
        {
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account))
            {
                clinicID = "clinic";
            }
        }





        if (ArbDbGlobal.getTypeMain() == ArbSQLClass.TypeSQL.MSSQL)
        {
            // This check runs after the backup block, so an MSSQL main database drops the sync
            // entry even when that block set it.
            syncID = "";
        }



        // Backup entries survive on SQLite2 main databases, or on other types when the connection
        // is offline and the user is admin. For example, an offline admin on MSSQL keeps backup
        // and restore but has already lost sync above. An online non-admin on a non-SQLite2
        // database loses all three entries.
        if (ArbDbGlobal.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2 && (!Global.isConOffline1 || !User.isAdmin))
        {
            backupID = "";
            restoreID = "";
            backupSettingID = "";
        }

// showPart
//---------------------------------------------------------------------
        String[] ptID = new String[]{backupSettingID, generalID, defaultID, companyID, posID, accountsID, printerID, renameID, serverID, clinicID, "-", backupID, restoreID, syncID, "-", recycleBalancesID, rebuildDatabaseID};
        // ptID, ptTitle and ptImg are parallel arrays of 17 entries each, and position i in each
        // array describes one button, so they must be edited together. Each "-" id pairs with
        // title "-" and image 0 between the settings, backup and maintenance entries.
        String[] ptTitle = new String[]{getLang(R.string.backup_setting), getLang(R.string.general_setting), getLang(R.string.default_setting), getLang(R.string.company_setting), getLang(R.string.pos_setting),
                getLang(R.string.accounts_setting), getLang(R.string.print_setting), getLang(R.string.acc_rename), getLang(R.string.server_setting), getLang(R.string.clinic_setting), "-", getLang(R.string.backup), getLang(R.string.restore_backups), getLang(R.string.import_export), "-", getLang(R.string.recycle_balances), getLang(R.string.rebuild_database)};
        int[] ptImg = new int[]{R.drawable.but_refresh, R.drawable.but_branch, R.drawable.but_material, R.drawable.but_branch, R.drawable.but_touch, R.drawable.but_accounts, R.drawable.but_printers, R.drawable.but_refresh
                , R.drawable.but_cost, R.drawable.but_appointments, 0, R.drawable.but_refresh, R.drawable.but_refresh, R.drawable.but_refresh, 0, R.drawable.but_balance, R.drawable.but_balance};

        // getPartMain turns the arrays into one view titled acc_setting, which is appended to
        // layout_parts.
        View  partMain = getPartMain(getLang(R.string.acc_setting), ptID, ptTitle, ptImg, isVerticalMain);
        LinearLayout ll_parts=(LinearLayout)findViewById(R.id.layout_parts);
        ll_parts.addView(partMain);
    }

    private void reloadPatterns()
    {
        // Every pattern entry is switched on first, then the checks below clear what does not
        // apply. The order matters because a later clear always wins over an earlier set.
        patternsPos= "patternsPos";
        patternsBondsPos= "patternsBondsPos";
        patternsBills= "patternsBills";
        patternsStandardBills = "patternsStandardBills";
        patternsSmartInput = "patternsSmartInput";
        patternsBonds = "patternsBonds";
        patternsMovementFund = "patternsMovementFund";
        patternsEmployeeBonds = "patternsEmployeeBonds";
        patternsMovementEmployee = "patternsMovementEmployee";

// standard_bond -> Other
//---------------------------------------------------------------------
        patternsTransfersType = "";
        // Transfers type is always cleared just above. Assemble type is set only for main
        // databases other than MSSQL and otherwise keeps its empty default.
        if (Global.getTypeMain()!= ArbSQLClass.TypeSQL.MSSQL)
        {
            patternsAssembleType = "patternsAssembleType";
        }


        // Employee bond patterns need the HR part.
        if (!Setting.isPartHR())
        {
            patternsEmployeeBonds = "";
        }
        // Movement-employee patterns are always cleared here, so that button never receives an id
        // from this method.
        patternsMovementEmployee = "";



        // POS mode keeps only the POS and POS-bond patterns and clears the other nine ids.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
        {
            patternsBills = "";


        patternsStandardBills = "";
            patternsSmartInput = "";
            patternsBonds = "";
            patternsMovementFund = "";
            patternsEmployeeBonds = "";
            patternsMovementEmployee = "";
            patternsTransfersType = "";
            patternsAssembleType = "";

        }


        // Without the POS part enabled, the two POS entries are cleared too. For example, POS mode
        // without that part leaves all eleven ids empty.
        if (!Setting.isPartPos())
        {
            patternsPos = "";
            patternsBondsPos = "";
        }


        // These three arrays are parallel with 11 entries each, in the same order as the fields
        // set above.
        String[] ptID = new String[]{patternsPos, patternsBondsPos, patternsBills, patternsStandardBills, patternsSmartInput, patternsBonds, patternsMovementFund, patternsEmployeeBonds, patternsMovementEmployee, patternsTransfersType, patternsAssembleType};
        String[] ptTitle = new String[]{getLang(R.string.pos), getLang(R.string.pos_bonds), getLang(R.string.bills), getLang(R.string.standard_bills), getLang(R.string.smart_input), getLang(R.string.bonds), getLang(R.string.movement_fund),
                getLang(R.string.employee_bonds), getLang(R.string.movement_employee), getLang(R.string.transfers_type), getLang(R.string.assembly_and_Disassembly)};


        int[] ptImg = new int[]{R.drawable.but_barcode, R.drawable.but_bond, R.drawable.but_bill_00, R.drawable.but_bill_01, R.drawable.but_bond, R.drawable.but_entry_bonds, R.drawable.but_bond,
                R.drawable.but_employees, R.drawable.but_employees, R.drawable.but_bond, R.drawable.but_bond};

        LinearLayout patterns = (LinearLayout) findViewById(R.id.layout_patterns);
        // The patterns layout is made visible only when this method runs.
        patterns.setVisibility(View.VISIBLE);

        String lang= getLang(R.string.accounting_patterns_management);

        // The pattern group is titled accounting_patterns_management and is added to
        // layout_patterns, separate from the settings group.
        View  partMain = getPartMain(lang, ptID, ptTitle, ptImg, isVerticalMain);
        patterns.addView(partMain);


    }

    //----------------------------------------------------------------------------------------------
    // Do Part
    //----------------------------------------------------------------------------------------------
    @Override
    public void clickPart(ArbDbClass.TButton button)
    {
        // The base class handles the tap first; the chain below then adds this screen's actions.
        super.clickPart(button);

        // The tapped button is found by comparing its guid with the id fields in this fixed order,
        // and the first equal field wins. Each enabled id therefore has to be a string that no
        // other field uses.
        if (button.guid.equals(backupSettingID))
        {

            startActivity(new Intent(SettingMain.this, SettingBackup.class));
        }


        else if (button.guid.equals(generalID))
        {
            startActivity(new Intent(SettingMain.this, SettingGeneral.class));
        }

        else if (button.guid.equals(defaultID))
        {
            startActivity(new Intent(SettingMain.this, SettingDefault.class));
        }
        else if (button.guid.equals(companyID))
        {
            startActivity(new Intent(SettingMain.this, SettingCompany.class));
        }

        else if (button.guid.equals(posID))
        {
            startActivity(new Intent(SettingMain.this, SettingPOS.class));
        }

       else if (button.guid.equals(accountsID))
        {
            startActivity(new Intent(SettingMain.this, SettingAccounts.class));
        }


        else if (button.guid.equals(renameID))
        {
            startActivity(new Intent(SettingMain.this, SettingRename.class));
        }

        else if (button.guid.equals(printerID))
        {
            startActivity(new Intent(SettingMain.this, SettingPrinter.class));
        }

        else if (button.guid.equals(serverID))
        {
            startActivity(new Intent(SettingMain.this, SettingServer.class));
        }


        else if (button.guid.equals(clinicID))
        {
            startActivity(new Intent(SettingMain.this, SettingClinic.class));
        }


        else if (button.guid.equals(syncID))
        {
            // Sync (shown as import/export) is handed to the main activity's showBackup rather
            // than a settings screen.
            Global.act.showBackup();
        }


        else if (button.guid.equals(recycleBalancesID))
        {
            // Both maintenance entries go through showRecycleBalancesID, with false for recycle
            // balances and true for rebuild database, and then close this screen.
            Global.act.showRecycleBalancesID(false);
            quit();
        }
        else if (button.guid.equals(rebuildDatabaseID))
        {
            Global.act.showRecycleBalancesID(true);
            quit();
        }


// patterns

        else if (button.guid.equals(patternsMovementEmployee))
        {
            // Pattern entries open a card through showActivityReconnect with a "Type" parameter.
            // CardBondsPatterns serves five entries and CardBillsPatterns two, each told apart
            // only by its Const value.
            Global.act.showActivityReconnect(CardBondsPatterns.class, Global.act.getParameterInt("Type", Const.typeMovementEmployee));
        }
        else if (button.guid.equals(patternsEmployeeBonds))
        {
            Global.act.showActivityReconnect(CardBondsPatterns.class, Global.act.getParameterInt("Type", Const.typeBondEmployee));
        }



        else if (button.guid.equals(patternsPos))
        {
              // POS patterns open their own card and pass no Type parameter.
              Global.act.showActivityReconnect(CardPosPatterns.class);
        }
        else if (button.guid.equals(patternsBondsPos))
        {
            Global.act.showActivityReconnect(CardPosBondsPatterns.class, Global.act.getParameterInt("Type", Const.typeBondPos));
        }


        else if (button.guid.equals(patternsBills))
        {
            Global.act.showActivityReconnect(CardBillsPatterns.class, Global.act.getParameterInt("Type", Const.typeBillGeneral));
        }
        else if (button.guid.equals(patternsStandardBills))
        {
            Global.act.showActivityReconnect(CardBillsPatterns.class, Global.act.getParameterInt("Type", Const.typeBillStander));
        }
        else if (button.guid.equals(patternsSmartInput))
        {
            Global.act.showActivityReconnect(CardBondsPatterns.class, Global.act.getParameterInt("Type", Const.typeBondSmart));
        }
        else if (button.guid.equals(patternsBonds))
        {
            Global.act.showActivityReconnect(CardBondsPatterns.class, Global.act.getParameterInt("Type", Const.typeBondGeneral));
        }

        else if (button.guid.equals(patternsMovementFund))
        {
            Global.act.showActivityReconnect(CardBondsPatterns.class, Global.act.getParameterInt("Type", Const.typeBondMovement));
        }
        else if (button.guid.equals(patternsAssembleType))
        {
            Global.act.showActivityReconnect(CardAssemblePatterns.class, Global.act.getParameterInt("Type", 2));
        }



        else if (button.guid.equals(backupID))
        {
            // Backup and restore are handled in this class instead of by another screen.
            clickBackup();
        }
        else if (button.guid.equals(restoreID))
        {
            clickRestore();
        }




    }



    //----------------------------------------------------------------------------------------------
    // Backup
    //----------------------------------------------------------------------------------------------
    private void clickBackup()
    {



        try
        {
            // Builds the backup file through AppBackupAuto.getFileBackup and passes it to
            // ArbDbSdcard.shareBackup. Any exception is logged as Acc351, and nothing else is done
            // here.
            ArbDbSdcard.shareBackup(this, AppBackupAuto.getFileBackup(this,true,true));


        }
        catch (Exception ex){Global.addError("Acc351", ex);}
    }
    //----------------------------------------------------------------------------------------------
    // restore
    //----------------------------------------------------------------------------------------------
    private void clickRestore()
    {
        // Checks external write access first, passing open_failed as the message for the failure
        // case, then opens the picker.
        ArbDbSdcard.isCheckWriteExternal(this, getLang(com.dalvevex.arbdatabase.R.string.open_failed));
        // Request code 20 must match the check in onActivityResult, which is where the picked file
        // comes back.
        Global.openFileManger(this,"*/*", 20);
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns silently, without any message.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 20)
        {
            try
            {
                // getFile returns null when neither the direct path nor the copied content gives a
                // file larger than 2024 bytes.
                File restoreDB = getFile(this,data);
                if(restoreDB ==null)
                {
                    Global.showMes(R.string.mes_there_error_file);
                    return;
                }
//--------------------------------------------
                Global.addMes("restoreDB: " + restoreDB.getPath());
                // Files under 2024 bytes are rejected before any restore work. For example, a
                // 1000-byte pick shows mes_there_error_file and the database is left untouched.
                if(restoreDB.length()<2024)
                {
                    Global.showMes(R.string.mes_there_error_file);
                    return;

                }


                // The restore itself runs asynchronously, so this method returns before it
                // finishes.
                restoreFile(restoreDB);

            }
            catch (Exception ex){Global.addError("Acc352", ex);}
        }
    }//onActivityResult

//----------------------------------------------------------------------------------------------
// getFile
//----------------------------------------------------------------------------------------------
    private File getFile(Context context,Intent data)
    {
        try {
            // The first attempt treats the URI path as a file path, which suits pickers that
            // return a plain file location. The file is used only if it exists and is larger than
            // 2024 bytes.
            String filePath = data.getData().getPath();
            Global.addMes("filePath: " + filePath);

            File f = new File(filePath);
            if (f.exists() && f.length() > 2024) {
                return f;
            }

        } catch (Exception ex) {
            // A failure here is logged, and control falls through to the copy attempt below.
            Global.addError("Acc352", ex);
        }
//---------------------------------------------------
        try
        {
            Uri uri = data.getData();
            // The second attempt reads the picked content through the ContentResolver and copies
            // it into temporary..gbak in the backup directory.
            InputStream _inputStream = context.getContentResolver().openInputStream(uri);

            File f = new File(ArbDbSdcard.getDirectorySystem(),ArbDbSdcard.getPathBackup(true)+"temporary..gbak");

            Global.addMes(f.getPath());
            // Copy the selected content into a temporary file

            if(f.exists())
            {
                // Any copy left from an earlier restore is removed before the new content is
                // written.
                f.delete();
            }

            ArbFile.copyFileSystem(_inputStream, f);


            // The copied file passes the same 2024-byte size rule as the first attempt.
            if (f.exists() && f.length() > 2024)
            {
                return f;
            }
        }
        catch (Exception ex)
        {
            Global.addError("Acc352", ex);
        }


        // Null tells onActivityResult that both attempts failed, so it shows the file error
        // message.
        return null;
    }
//----------------------------------------------------------------------------------------------
// restoreFile
//----------------------------------------------------------------------------------------------
    private void restoreFile(final File restoreDB)
    {

        // An indeterminate progress dialog stays up while the restore runs, and it is dismissed in
        // the finally block below.
        final ProgressDialog dlg = ProgressDialog.show(this, "", Global.getLang(R.string.meg_restore_please_wait), true);
        // The restore runs on a worker thread so the UI thread stays free during the database
        // copy.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // All follow-up work depends on restoreDB returning true. On false, only the
                    // dialog is dismissed and no message is shown.
                    if (Global.con().restoreDB(restoreDB,""))
                    {
                        Global.addMes("------------------------------------------restoreDB: OK");
                        // The connection is reopened on the worker thread before any UI step is
                        // posted.
                        Global.openConnection(Global.act);
                        // The remaining steps touch settings, the main activity and this screen,
                        // so they are posted to the UI thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // Settings are reloaded, the main activity's database is
                                    // closed, and the database management screen is shown with the
                                    // success message before this screen quits.
                                    Setting.reloadSetting();

                                    Global.act.closeDB();

                                    Global.act.showDatabaseManagementTime(false, Global.getLang(R.string.mes_restoration_process_successfully));

                                    quit();


                                }
                                catch (Exception ex)
                                {
                                    Global.addError("Acc935", ex);
                                }
                            }
                        });


                    }

                }
                catch (Exception ex)
                {
                    Global.addError("Acc352", ex);
                }
                finally
                {
                    // The finally block dismisses the dialog on success, on a false result and on
                    // any exception.
                    dlg.dismiss();
                }
            }
        }.start();
    }


    //----------------------------------------------------------------------------------------------
    // Quit
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean quit()
    {
        // Finishes the activity and reports true. It is called after a successful restore and
        // after either maintenance action.
        super.finish();
        return true;
    }




}// End Activity
