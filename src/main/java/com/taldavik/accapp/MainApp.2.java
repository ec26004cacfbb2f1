package com.taldavik.accapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.StatFs;
import android.view.View;
import android.widget.LinearLayout;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

import java.io.File;

public class MainApp extends MainServer {
    
    public class BillsPatterns{
        String GUID = "";
        String Name = "";
        int Type = -1;
    }    
    
    private boolean isVerticalMain = false;
    
    private void showMesDeleteHistoryBackup(final String guid) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
    
        build.setMessage(
            getLang(R.string.mes_very_old_backups_found) + "\n" +
            getLang(R.string.mes_do_you_want_delete_file) + "\n" +
            guid
        );

        // The dialog cannot be dismissed without choosing, so one of the two actions always runs.
        build.setCancelable(false);

        build.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try {
                    // OK permanently deletes the old backup folder. Cancel below keeps it under a
                    // new name instead.
                    ArbDbSdcard.deleteDirExternal(guid);
                } catch (Exception ex) {
                    Global.addError("Acc351", ex);
                }
            }
        });

        build.setNegativeButton(getLang(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                try {
                    // keep the backup: rename its folder with a "_NO" suffix
                    File oldDir = new File(ArbDbSdcard.getDirectoryExternal(), guid);
                    // This assumes the folder name ends in two characters that are dropped before
                    // the "_NO" suffix is added. A guid shorter than two characters makes
                    // substring throw, and the catch below logs it. Example: "abc12" becomes
                    // "abc_NO" plus the separator.
                    String newName = guid.substring(0, guid.length() - 2) + "_NO" + File.separator;
                    File newDir = new File(ArbDbSdcard.getDirectoryExternal(), newName);
                    Global.addMes(newName);
                    ArbDbSdcard.renameToExternal(oldDir, newDir);
                } catch (Exception ex) {
                    Global.addError("Acc351", ex);
                }
            }
        });

        // Create the Alert dialog
        AlertDialog alertDialog = build.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }
    
    private void backupAuto() {
        // This runs on a background thread so the backup never blocks the UI thread.
        new Thread() {
            @Override
            public void run()
            {
                try {
                    // Automatic backup is skipped on the first app run, and it runs at most once
                    // per date. The stored date is updated only after excuteBackup returns without
                    // throwing. If it fails, the next call tries again the same day.
                    if (ArbDbGlobal.indexRunApp > 1) {
                        String n = Global.getDateNow();
                        if (!n.equals(Setting.getBackupAutoDate())) {
                            AppBackupAuto.excuteBackup(MainApp.this, Setting.isDriveBackup, Setting.isOneBackup, false);
                            Setting.setBackupAutoDate(n);
                        }
                    }
                } catch (Exception ex) {
                    Global.addError("Acc351", ex);
                }
            }
        }.start();
    }
    
    /**
     * Exceptions are logged and not rethrown, so a storage query failure never interrupts the
     * caller.
     */
    public void checkPathSize() {
        try {
            // Only this application variant checks free space, and the check is skipped when
            // syncing at startup.
            if (!Global.isApplication1()) return;
            if (Setting.isSyncStartup()) 
                return;
            
            
            // getAvailableBlocks and getBlockSize are used only from API 18 onward. Older versions
            // skip the check entirely.
            if (Build.VERSION.SDK_INT >= 18) {
                
                String path = ArbDbSdcard.getDirectoryExternal().getPath();
                StatFs statFs = new StatFs(path);
                
                // Free space in MiB. The cast to long happens before multiplying, which keeps
                // blocks times block size from overflowing int on large volumes. Example: 200000
                // blocks of 4096 bytes gives 781 M.
                long size = (long)statFs.getAvailableBlocks() * statFs.getBlockSize()/(1024*1024);
                // Under 500 M, old backups are checked first, and then a warning is shown on the
                // UI thread.
                if (size < 500){
                    checkHistoryBackup(1);
                    
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                showMesDialog(getLang(R.string.mes_warning_internal_memory_size_low));
                            } catch (Exception ex) {
                                Global.addError("Acc1007", ex);
                            }
                        }
                    });
                }
                Global.addMes( "PathSize: " + Long.toString(size) + "M");
                
            }  
            
            
        } catch (Exception ex) {
            Global.addError("Acc351", ex);
        }                    
    }
    
    /**
     * Builds the main screen for the current mode. Modes not listed build no parts.
     */
    @Override
    public void startPart() {
        try{
            Global.addMes("startPart");
            
            restartButtonMain();

            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account)
                this.startPartAccount();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution)
                this.startPartDistribution();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)
                this.startPartBusiness();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified)
                this.startPartSimplified();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
                this.startPartPOS();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
                this.startPartSmartPOS();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket)
                this.startPartPocket();    
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1)
                this.startPartWaiter();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery)
                this.startPartDelivery();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue)
                this.startPartCatalogue();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Part)
                this.startPartPart();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Display)
                this.startPartDisplay();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Customer)
                this.startPartCustomer();
            else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1)
                this.startPartAdmin();

        } catch (Exception ex) {
            Global.addError("Acc117", ex);   
        }

        // The style is reloaded even when building the parts threw, because it sits outside the
        // try.
        runOnUiThread(new Runnable() {
            public void run() {
                reloadStyle();
            }
        });
    }
    
        
    /**
     * This may run off the UI thread. Every view change is posted through runOnUiThread, and the
     * posts run in order: clear first, then add.
     */
    private void startPartAccount(){
        try{
            
            final LinearLayout layoutParts = (LinearLayout)findViewById(R.id.layout_parts);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    layoutParts.removeAllViews();
                }
            });

            reloadButtonPos(layoutParts);
            
            final ArbDbClass.ButtonPart cards = reloadButtonCard();
            final ArbDbClass.ButtonPart bills = reloadButtonBills();
            final ArbDbClass.ButtonPart bonds = reloadButtonBonds();            
            final ArbDbClass.ButtonPart reports = setPartReport();
            
            // When the smart layout handles the parts, the standard per-group buttons below are
            // skipped.
            if (setPartSmart(layoutParts, cards, bills, bonds, reports)){
            }
            else {
                // A group whose loader returned null, or whose check rejects its guids, adds no
                // button.
                if (cards != null){
                    if(checkPartMain(cards.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.cards),
                                    cards.guid,
                                    cards.name,
                                    cards.icon,
                                    isVerticalMain
                                ));
                            }
                        });
                }

                if (bills != null)
                    if(checkPartMain(bills.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.bills),
                                    bills.guid,
                                    bills.name,
                                    bills.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (bonds != null)
                    if(checkPartMain(bonds.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.bonds),
                                    bonds.guid,
                                    bonds.name,
                                    bonds.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (reports != null)
                    if(checkPartMain(reports.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                layoutParts.addView(getPartMain(
                                    getLang(R.string.reports),
                                    reports.guid,
                                    reports.name,
                                    reports.icon,
                                    isVerticalMain
                                ));
                            }
                        });
            }

            // Favorites are rebuilt after the parts, so their visibility toggle wins over the
            // parts view.
            if (Setting.isFavMain) {
                setFavMain(false);
            }

        } catch (Exception ex) {
            Global.addError("Acc161", ex);   
        }   
    }
    
    /**
     * Returns true only when a favorites part exists and contains at least one button. When it
     * does, the favorites layout replaces the parts view; otherwise the parts view is shown.
     */
    private boolean setFavMain(boolean isSetView) {
        final LinearLayout layoutFav = (LinearLayout)findViewById(R.id.layout_fav);
        
        runOnUiThread(new Runnable() {
            public void run() {
                layoutFav.removeAllViews();
            }
        });
        
        final ArbDbClass.ButtonPart fav = setPartFav(isSetView);
        if (fav != null) {            
            runOnUiThread(new Runnable() {
                public void run() {
                    layoutFav.addView(getPartMain(
                            getLang(R.string.favorite),
                        fav.guid,
                        fav.name,
                        fav.icon,
                        false
                    ));
                    if (fav.count > 0) {
                        findViewById(R.id.layout_parts_view).setVisibility(View.GONE);
                        findViewById(R.id.layout_fav).setVisibility(View.VISIBLE);

                        Global.setColorLayout(MainApp.this, R.id.layout_fav, true);
                    } else {
                        findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
                        findViewById(R.id.layout_fav).setVisibility(View.GONE);
                    }                    
                }
            });
            
            // This return reads fav.count directly and does not wait for the posted UI update.
            if (fav.count > 0) {
                return true;
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.layout_parts_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_fav).setVisibility(View.GONE);
                }
            });
        }
        return false;
    }
    
    /**
     * Each button is added only if it passes the check. Empty IDs mark buttons the user may not
     * view.
     */
    private void startPartFull_delete(final LinearLayout lay){
        if (Setting.isPartHR()) {
            final ArbDbClass.ButtonPart hr = reloadButtonHR();
            if (hr != null) {
                if(checkPartMain(hr.guid))
                    runOnUiThread(new Runnable() {
                        public void run() {
                            lay.addView(getPartMain(
                                getLang(R.string.human_resources),
                                hr.guid,
                                hr.name,
                                hr.icon,
                                isVerticalMain
                            ));
                        }
                    });
            }
        }

        if (Setting.isPartEMR()) {
            reviewsID = "";
            if (User.isView("reviews"))
                reviewsID = "reviews";            

            reviewsReportID = "";
            if (User.isView("revisions_report"))
                reviewsReportID = "revisions_report";            

            cardPatientsID = "";
            if (User.isView("card_patients"))
                cardPatientsID = "card_patients";            

            // The three EMR arrays must stay the same length and order, because index i in each
            // describes one button.
            final String[] emrGUID = new String[] {reviewsID, reviewsReportID, cardPatientsID};
            final String[] emrName = new String[] {getLang(R.string.reviews), getLang(R.string.reviews_report), getLang(R.string.card_patients)};
            final int[] emrIcon = new int[] {R.drawable.but_patients, R.drawable.but_patients, R.drawable.but_patients};
            if(checkPartMain(emrGUID))
                runOnUiThread(new Runnable() {
                    public void run() {
                        lay.addView(getPartMain(
                            getLang(R.string.emr),
                            emrGUID,
                            emrName,
                            emrIcon,
                            isVerticalMain
                        ));
                    }
                });
        }                
    }
    
    private void startPartDistribution(){
        try{
            
            final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.layout_parts);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    linearLayout.removeAllViews();
                }
            });

            reloadButtonPos(linearLayout);

        } catch (Exception ex) {
            Global.addError("Acc161", ex);   
        }   
    }
    
    private String reviewsID = "";
    private String reviewsReportID = "";
    private String cardPatientsID = "";
    private String employeePermanenceID = "";
    private String cardEmployeesID = "";
    private String cardSalarySystemID = "";
    private String cardPermanencesID = "";
    private String permanenceReportID = "";
    private String cardHrPartsID = "";
    private String cardJobsID = "";
    private String cardWorkShiftID = "";
    /**
     * Builds the HR button list in this order: four fixed buttons, the bond patterns of Type 3
     * separated by "-", then a closing "-". Returns null on any error.
     */
    private ArbDbClass.ButtonPart reloadButtonHR() {
        ArbDbCursor cursor = null;
        try {
            ArbDbClass.ButtonPart part = new ArbDbClass.ButtonPart();
            
            String sql = " select GUID, " + Global.getFieldName() + " as Name, Type from BondsPatterns ";
            sql = sql + " where IsView = 1 ";
            sql = sql + " and (Type = " + Integer.toString(3) + ") ";
            sql = sql + " order by Type DESC, Ord ";
            
            cursor = Global.con().rawQuery(sql);
            
            // The array is sized from the cursor row count before iterating, so the while loop
            // must visit exactly that many rows.
            this.bondsHrPatternsID = new BillsPatterns[cursor.getCountRow()];

            cursor.moveToFirst();
            int row = -1;
            while (!cursor.isAfterLast()) {
                row++;
                this.bondsHrPatternsID[row] = new BillsPatterns();
                this.bondsHrPatternsID[row].GUID = cursor.getGuid("GUID");
                this.bondsHrPatternsID[row].Name = cursor.getStr("Name");
                this.bondsHrPatternsID[row].Type = cursor.getInt("Type");
                
                // A pattern the user may not view stays in the array with an empty GUID and Name,
                // so row positions and icon assignment do not shift. The empty GUID also keeps it
                // out of part.count.
                if (!User.isView(this.bondsHrPatternsID[row].GUID)) {
                    this.bondsHrPatternsID[row].GUID = "";
                    this.bondsHrPatternsID[row].Name = "";
                }
                
                cursor.moveToNext();
            }
            
            // Ten slots beyond the pattern count cover the four fixed HR buttons, one "-"
            // separator per change of Type, and the closing separator. The query filters on Type =
            // 3, so only one type-change separator appears. Example: 5 patterns give 5 + 4 + 1 + 1
            // = 11 used slots out of 15.
            part.guid = new String[this.bondsHrPatternsID.length + 10];
            part.name = new String[this.bondsHrPatternsID.length + 10];
            part.icon = new int[this.bondsHrPatternsID.length + 10];
            
            cardEmployeesID = "";
            if (User.isView("card_employees"))
                cardEmployeesID = "card_employees";            
            part.guid[0] = cardEmployeesID;
            part.name[0] = getLang(R.string.card_employees);
            part.icon[0] = R.drawable.but_employees;

            // The salary system, HR parts, jobs and work shift IDs are stored in fields but are
            // not placed in part here.
            cardSalarySystemID = "";
            if (User.isView("card_salary_system"))
                cardSalarySystemID = "card_salary_system";
            
            cardHrPartsID = "";
            if (User.isView("card_parts_hr"))
                            cardHrPartsID = "card_parts_hr";
            
            cardJobsID = "";
            if (User.isView("card_jobs"))
                            cardJobsID = "card_jobs";
                        
            cardWorkShiftID = "";
            if (User.isView("card_work_shift"))
                            cardWorkShiftID = "card_work_shift";
            
            employeePermanenceID = "";
            if (User.isView("employee_permanence"))
                employeePermanenceID = "employee_permanence";
            // The permanence buttons are cleared when permanence HR is off, even if the user has
            // view rights. The same rule applies to the next two buttons.
            if (!Setting.isPermanenceHR)
                employeePermanenceID = "";

            part.guid[1] = employeePermanenceID;
            part.name[1] = getLang(R.string.employee_permanence);
            part.icon[1] = R.drawable.but_appointments;
                
            cardPermanencesID = "";
            if (User.isView("card_permanences"))
                cardPermanencesID = "card_permanences";
            if (!Setting.isPermanenceHR)
                cardPermanencesID = "";

            part.guid[2] = cardPermanencesID;
            part.name[2] = getLang(R.string.card_permanences);
            part.icon[2] = R.drawable.but_card_appointments;

            permanenceReportID = "";
            if (User.isView("permanence_report"))
                permanenceReportID = "permanence_report";
            if (!Setting.isPermanenceHR)
                permanenceReportID = "";

            part.guid[3] = permanenceReportID;
            part.name[3] = getLang(R.string.permanence_report);
            part.icon[3] = R.drawable.but_report_00;
            
            // index is the last slot already filled, so each write below first increments it. temp
            // starts at 0, so the first pattern always adds a separator unless its Type is 0.
            int index = 3; // last of the 4 fixed buttons
            int temp = 0; 
            for (int index01 = 0; index01 < this.bondsHrPatternsID.length; index01++) {
                if (temp != this.bondsHrPatternsID[index01].Type) {
                    index += 1;
                    part.guid[index] = "-";
                    part.name[index] = "-";
                    part.icon[index] = 0;
                    temp = this.bondsHrPatternsID[index01].Type;
                }
                
                index += 1;
                part.guid[index] = this.bondsHrPatternsID[index01].GUID;
                part.name[index] = this.bondsHrPatternsID[index01].Name;
                
                // Icons follow the position of the pattern in the query result, not its Type. The
                // first three get their own icon and every later one shares the fourth.
                if (index01 == 0) {
                    part.icon[index] = R.drawable.but_bill_00;
                } else if (index01 == 1) {
                    part.icon[index] = R.drawable.but_bill_01;                    
                } else if (index01 == 2) {
                    part.icon[index] = R.drawable.but_bill_02;                                        
                } else {
                    part.icon[index] = R.drawable.but_bill_03;                    
                }
            }
            
            index += 1;
            part.guid[index] = "-";
            part.name[index] = "-";
            part.icon[index] = 0;
            
            // Slots left after the closing separator are set to empty strings. The count loop
            // below calls equals on every guid, so a null here would throw.
            for (int index01 = index + 1; index01 < part.guid.length; index01++) {
                part.guid[index01] = "";
                part.name[index01] = "";
                part.icon[index01] = 0;
            }
            
            // count includes only real buttons. Empty slots (hidden or unused) and "-" separators
            // are skipped. Example: 4 fixed buttons where permanence is off, plus 2 visible
            // patterns, gives a count of 3.
            part.count = 0;
            for (int index01 = 0; index01 < part.guid.length; index01++) {
                if (!part.guid[index01].equals("")) {
                    if (!part.guid[index01].equals("-")) {
                        part.count = part.count + 1;
                    }
                }
            }
            
            return part;
            
        } catch (Exception ex) {
            Global.addError("Acc590", ex);
            return null;
        } finally {
            // The cursor is closed on every path, including when the catch returns null.
            if (cursor != null) cursor.close();
        }
    }
    
    private BillsPatterns[] bondsHrPatternsID;      
    
    /**
     * This follows the same construction as startPartAccount, except that no POS buttons are
     * loaded first.
     */
    private void startPartBusiness(){
        try{
            
            final LinearLayout linearParts = (LinearLayout)findViewById(R.id.layout_parts);
            
            runOnUiThread(new Runnable() {
                public void run() {
                    linearParts.removeAllViews();
                }
            });
            
            final ArbDbClass.ButtonPart cards = reloadButtonCard();
            final ArbDbClass.ButtonPart bills = reloadButtonBills();
            final ArbDbClass.ButtonPart bonds = reloadButtonBonds();
            final ArbDbClass.ButtonPart reports = setPartReport();
            
            if (setPartSmart(linearParts, cards, bills, bonds, reports)) {
            }
            else {
                if (cards != null){
                    if(checkPartMain(cards.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.cards),
                                    cards.guid,
                                    cards.name,
                                    cards.icon,
                                    isVerticalMain
                                ));
                            }
                        });
                }

                if (bills != null)
                    if(checkPartMain(bills.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.bills),
                                    bills.guid,
                                    bills.name,
                                    bills.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (bonds != null)
                    if(checkPartMain(bonds.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.bonds),
                                    bonds.guid,
                                    bonds.name,
                                    bonds.icon,
                                    isVerticalMain
                                ));
                            }
                         });

                if (reports != null)
                    if(checkPartMain(reports.guid))
                        runOnUiThread(new Runnable() {
                            public void run() {
                                linearParts.addView(getPartMain(
                                    getLang(R.string.reports),
                                    reports.guid,
                                    reports.name,
                                    reports.icon,
                                    isVerticalMain
                                ));
                            }
                        });
            }

            if (Setting.isFavMain) {
                setFavMain(false);
            }
            
            
        } catch (Exception ex) {
            Global.addError("Acc240", ex);                  
        } 
    }
    
}
