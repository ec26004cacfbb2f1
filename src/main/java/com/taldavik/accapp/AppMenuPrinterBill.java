/*
 * Print and preview menu for a bill screen, acting on a BillsBase activity. When modified bills
 * are active, two "without modification" entries come first. Latin printing, preview, Latin
 * preview, A4 and form selection follow, and are always shown. Each click passes the inherited
 * view field to the matching BillsBase method.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuPrinterBill extends ArbMenu {

    public BillsBase act;


    private final int printingLatinID=1;
    private final int previewID=2;
    private final int previewLatinID=3;
    private final int styleID=4;
    private final int previewA4ID=5;
    private final int printWithoutID=6;
    private final int previewWithoutID=7;

    /**
     * Stores the BillsBase screen for clickMenu and setSizeTextView before ArbMenu.execute runs.
     */
    public  void  execute(BillsBase billsBase, View showLocationView){
        act=billsBase;
        super.execute(billsBase,showLocationView);

    }
    @Override
    public void startMenu() {
        menu=ArbDbGlobal.getLang("menu");


        // Print and preview without modification are listed only when
        // Setting.isActiveModifiedBill() is true, and ahead of the other entries.
        if (Setting.isActiveModifiedBill()){
            addRow(printWithoutID,ArbDbGlobal.getLang(R.string.print_without_modification));
            addRow(previewWithoutID,ArbDbGlobal.getLang(R.string.preview_without_modification));
        }
        addRow(printingLatinID,ArbDbGlobal.getLang(R.string.printing_in_latin));
        addRow(previewID,ArbDbGlobal.getLang(R.string.preview));
        addRow(previewLatinID,ArbDbGlobal.getLang(R.string.preview_in_latin));
        addRow(previewA4ID,ArbDbGlobal.getLang(R.string.print_a4));
        addRow(styleID,ArbDbGlobal.getLang(R.string.form));
    }

    @Override
    public void clickMenu(int id) {
        try {
           // Every print or preview handler receives the inherited view field; styleID instead
           // switches the print form and takes no view.
           if (id==printWithoutID){
                act.printingWithout(view);
            }else if (id==previewWithoutID){
                act.previewWithout(view);
            }else if (id==printingLatinID){
                act.printingLatin(view);
            }else if (id==previewID){
                act.previewBill(view);
            }else if (id==previewLatinID){
                act.previewLatin(view);
            }else if (id==previewA4ID){
                act.previewA4(view);
            }else if (id==styleID){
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
