/*
 * ArbPrinterBase subclass that only adds loadModel, filling a spinner from the PC printer list.
 */
package com.dalvevex.arbprintgeneral;

import android.widget.Spinner;

import com.dalvevex.arbactivity.ArbCompatActivity;

public class ArbPrinterPC extends ArbPrinterBase {
    public ArbPrinterPC(ArbCompatActivity act) {
        super(act);
    }
    public void loadModel(Spinner spPrinter){
        loadModel2( spPrinter,R.array.printer_list_pc, 0);
    }
}
