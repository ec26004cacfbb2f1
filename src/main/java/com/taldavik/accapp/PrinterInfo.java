/*
 * Shows a titleless dialog listing printer connection status through PrinterAdapter over the
 * shared ArbPrinterBase.printerBase array. OK dismisses it, and Test closes all global printers,
 * creates a TestPrintersStartup, then dismisses.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbprintgeneral.ArbPrinterBase;

public class PrinterInfo {

    public void execute(final MainApp act) {
        try {
            final Dialog dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.printer_info);
            Global.setLayoutLang(dialog, R.id.layout_main);
            Global.setColorLayout(null,dialog, R.id.layout_main, true);
            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            textTitle.setText(act.getLang(R.string.information));

            ListView list = (ListView) dialog.findViewById(R.id.listPrinter);
            list.setAdapter(new PrinterAdapter(act, list, ArbPrinterBase.printerBase));

            Button buttonOk = (Button) dialog.findViewById(R.id.buttonOK);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button buttonTest = (Button) dialog.findViewById(R.id.buttonTest);
            buttonTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // closeAll runs first, and only when a global printer object exists.
                        if (Global.printerGlobal != null)
                            Global.printerGlobal.closeAll();
                        new TestPrintersStartup();
                    } catch (Exception e) {
                        Global.addError("Acc750", e);
                    }
                    // Outside the try, so the dialog closes even when the test throws.
                    dialog.dismiss();

                }
            });
            // Touching outside the dialog also closes it, just like OK.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception e) {
            Global.addError("Acc750", e);
        }
    }

}
