/*
 * Popup menu for the POS screen. Each entry is gated by one of the public is-flags, usually
 * combined with the app mode and sometimes with a user right or an admin check. clickMenu maps
 * each entry's id to a method on the POS activity, or opens SettingPOS; close is always present
 * and last.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuPos extends ArbMenu {

    public POS act;
    /**
     * All five flags default to true; the POS screen can clear one to hide the matching entry
     * regardless of mode.
     */
    public  boolean isStylePOS=true;
    public  boolean isCataloguePOS=true;
    public  boolean isSettingPos=true;
    public  boolean isCostPos=true;
    public  boolean isLockPos=true;

    private final int exitID=1;
    private final int styleID=2;
    private final int lockID=3;
    private final int costID=4;
    private final int settingID=5;
    private final int catalogueID=6;
    private final int recalculateBillID=7;

    public  void  execute(POS accAppPos, View showLocationView){
        act=accAppPos;
        super.execute(accAppPos,showLocationView);

    }
    @Override
    public void startMenu() {
        menu=ArbDbGlobal.getLang("menu");
        // Catalogue appears only in Account, POS or Distribution mode.
        if (isCataloguePOS&&(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution
        ))
        {
            addRow(catalogueID,ArbDbGlobal.getLang(R.string.catalogue));
        }
        // Cost appears in Account, Business1 or Admin1 mode, and only for users allowed to view
        // cost prices.
        if (isCostPos&&(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.Admin1
        )&&ArbDbUser.isView("show_cost_prices_materials")){
            addRow(costID,ArbDbGlobal.getLang(R.string.the_cost_of_bill));
        }
        if (isStylePOS){
            addRow(styleID,ArbDbGlobal.getLang(R.string.change_display_format));
        }
        // Lock screen is limited to Account and POS modes.
        if (isLockPos&&(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)){
            addRow(lockID,ArbDbGlobal.getLang(R.string.lock_screen));
        }
        // Settings need the setting right and Account, POS or SmartPos mode.
        if (isSettingPos&&ArbDbUser.isView("setting")&&(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos
        )){
            addRow(settingID,ArbDbGlobal.getLang(R.string.acc_setting));
        }
        // Recalculating a bill is offered only to admins, only with a non-MSSQL main database, and
        // only in Account or POS mode.
        if (ArbDbUser.isAdmin&&ArbDbGlobal.getTypeMain() != ArbSQLClass.TypeSQL.MSSQL&&(TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
                ||TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)){
            addRow(recalculateBillID,ArbDbGlobal.getLang(R.string.recalculate_bill));
        }
        addRow(exitID,ArbDbGlobal.getLang(R.string.close));
    }

    @Override
    public void clickMenu(int id) {
        try {
            if (id==catalogueID){
                act.showCatalogue();
            }else if (id==costID){
                act.showCostBill();
            }else if (id==lockID){
                act.lockScreen();
            }else if (id==styleID){
                act.changeStylePos();
            }else if (id==settingID){
                // Settings open as a separate SettingPOS activity started over the POS screen.
                Intent intent = new Intent(act, SettingPOS.class);
                act.startActivity(intent);
            }else if (id==recalculateBillID){
                act.recalculateBill();
            }else if (id==exitID){
                act.finish();
            }
        } catch (Exception e) {
            Global.addError("Acc743",e);
        }
    }

    @Override
    public void setSizeTextView(TextView vName) {
        ArbDbGlobal.setSizeTextView(act,vName);
    }
}
