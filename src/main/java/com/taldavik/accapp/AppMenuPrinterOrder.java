/*
 * Print and preview menu for orders on the POS screen. Its four fixed entries map to the order
 * variants of printing and preview on POS. A model entry shows the current order print model and
 * switches it when chosen.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuPrinterOrder extends ArbMenu {

    public POS act;


    private final int printingLatinID=1;
    private final int previewID=2;
    private final int previewLatinID=3;
    private final int styleID=4;
    private final int previewA4ID=5;


    /**
     * Stores the POS screen for clickMenu and setSizeTextView before ArbMenu.execute runs.
     */
    public  void  execute(POS pos, View showLocationView){
        act=pos;
        super.execute(pos,showLocationView);

    }
    @Override
    public void startMenu() {
        menu=ArbDbGlobal.getLang("menu");
        addRow(printingLatinID,ArbDbGlobal.getLang(R.string.printing_in_latin));
        addRow(previewID,ArbDbGlobal.getLang(R.string.preview));
        addRow(previewLatinID,ArbDbGlobal.getLang(R.string.preview_in_latin));
        addRow(previewA4ID,ArbDbGlobal.getLang(R.string.print_a4));
        // The label reads "model 1" only when modelPrintOrder is 1; every other value is shown as
        // "model 2".
        if (act.modelPrintOrder==1)
            addRow(styleID,ArbDbGlobal.getLang(R.string.model) + " 1");
        else
            addRow(styleID,ArbDbGlobal.getLang(R.string.model) + " 2");
    }

    @Override
    public void clickMenu(int id) {
        try {


            // Every branch here calls an order method on POS, such as printingOrderLatin, rather
            // than a bill method, and each is passed the inherited view.
            if (id==printingLatinID){
                act.printingOrderLatin(view);
            }else if (id==previewID){
                act.previewOrder(view);
            }else if (id==previewLatinID){
                act.previewOrderLatin(view);
            }else if (id==previewA4ID){
                act.previewOrderA4(view);
            }else if (id==styleID){
                act.setModelPrintOrder();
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
