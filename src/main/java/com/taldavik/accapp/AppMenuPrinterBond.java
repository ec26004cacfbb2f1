/*
 * Print and preview menu for a bond screen, acting on a BondsBase activity. It has four fixed
 * print and preview entries and a form entry whose label shows the current form number. Each click
 * calls the matching BondsBase method.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuPrinterBond extends ArbMenu {

    public BondsBase act;


    private final int printingLatinID=1;
    private final int previewID=2;
    private final int previewLatinID=3;
    private final int styleID=4;
    private final int previewA4ID=5;


    /**
     * Stores the BondsBase screen for clickMenu and setSizeTextView before ArbMenu.execute runs.
     */
    public  void  execute(BondsBase bondsBase, View showLocationView){
        act=bondsBase;
        super.execute(bondsBase,showLocationView);

    }
    @Override
    public void startMenu() {
        menu=ArbDbGlobal.getLang("menu");
        addRow(printingLatinID,ArbDbGlobal.getLang(R.string.printing_in_latin));
        addRow(previewID,ArbDbGlobal.getLang(R.string.preview));
        addRow(previewLatinID,ArbDbGlobal.getLang(R.string.preview_in_latin));
        addRow(previewA4ID,ArbDbGlobal.getLang(R.string.print_a4));
        // The label reads "form 1" only when modelPrintBond is 1; any other value, such as 0 or 3,
        // is labelled "form 2".
        if (act.modelPrintBond==1)
            addRow(styleID,ArbDbGlobal.getLang(R.string.form) + " 1");
        else
            addRow(styleID,ArbDbGlobal.getLang(R.string.form) + " 2");
    }

    @Override
    public void clickMenu(int id) {
        try {


            if (id==printingLatinID){
                act.printingLatin(view);
            }else if (id==previewID){
                act.previewBill(view);
            }else if (id==previewLatinID){
                act.previewLatin(view);
            }else if (id==previewA4ID){
                act.previewA4(view);
            }else if (id==styleID){
                // The form entry calls setModelPrintBill even on a bond screen; the next time the
                // menu is built, the label follows modelPrintBond.
                act.setModelPrintBill();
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
