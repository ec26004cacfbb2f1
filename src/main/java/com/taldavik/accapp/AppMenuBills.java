/*
 * Popup menu for a bill screen. It offers posting while the bill is unposted, the bill's cost when
 * isCost is set and the user may view cost prices, and always a close entry. Each choice calls
 * back into the Bills activity.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbUser;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuBills extends ArbMenu {

    public Bills act;
    /**
     * Both flags are read by startMenu, so they must be set before the menu is built.
     */
    public boolean isCost=false;
    public  boolean isPostedBill=false;
    private final int postID=1;
    private final int exitID=2;
    private final int costID=3;

    /**
     * Keeps the Bills screen for clickMenu and setSizeTextView before handing it to
     * ArbMenu.execute.
     */
    public  void  execute(Bills bills, View showLocationView){
        act=bills;
        super.execute(bills,showLocationView);

    }
    @Override
    public void startMenu() {
        menu=ArbDbGlobal.getLang("menu");
        if (!isPostedBill){
            addRow(postID,ArbDbGlobal.getLang(R.string.post_bill));
        }
        if (ArbDbUser.isView("show_cost_prices_materials") && isCost){
            addRow(costID,ArbDbGlobal.getLang(R.string.the_cost_of_bill));
        }
        addRow(exitID,ArbDbGlobal.getLang(R.string.close));
    }

    @Override
    public void clickMenu(int id) {
        try {
            if (id==costID){
                act.showCostBill();
            }else if (id==exitID){
                act.finish();
            }else if (id==postID){
                act.postBill(null);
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
