/*
 * Runs a form for printing barcode labels: onCreate fills default sizes, loads the model and
 * alignment choices, points the printer picker at Setting.printerBillsDef, passes the layout and
 * optionSaveGUID to Setting.settingLayout, and finally copies any barcode and title passed in the
 * launching intent. The save button calls Setting.settingLayout again with the same key but its
 * third argument true. clickPrint reads every field, checks the barcode and printer, and hands one
 * job to Global.printerGlobal.printBarcode.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.PrintersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSpinner;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbprintermhm.ArbPrinterMHMClass;
import com.dalvevex.arbprintgeneral.ArbPrinterGolden;

/**
 * Every view field is set in onCreate, so clickPrint and the listeners expect onCreate to have
 * finished.
 */
public class BarcodePrinter extends ArbDbStyleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_printer);

        try {
            optionSaveGUID = "barcode_printer";
            Global.setLayoutLang(this, R.id.layout_main);

            //title
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(Global.getLang(R.string.barcode_printer));

            //imageMenu
            ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new close_click());
            //image Save
            ImageView imageSave = (ImageView) findViewById(R.id.imageSave);
            imageSave.setOnClickListener(new save_click());
            imageSave.setOnLongClickListener(new delete_clicker());

            editTitle = (ArbDBEditText) findViewById(R.id.editTitle);
            editBarcode = (ArbDBEditText) findViewById(R.id.editBarcode);

            editWidth = (ArbDBEditText) findViewById(R.id.editWidth);
            // Starting values written before the settingLayout and getStartSetting calls further
            // down, so anything those calls write replaces them.
            editWidth.setText("4");
            editHeight = (ArbDBEditText) findViewById(R.id.editHeight);
            editHeight.setText("162");
            editCount = (ArbDBEditText) findViewById(R.id.editCount);
            editCount.setText("1");

            //spinnerModel
            spinnerModel = (ArbDbSpinner) findViewById(R.id.spinnerModel);
            // One helper fills the model spinner's choices; a second, separate instance fills the
            // alignment spinner.
            ArbPrinterGolden printer = new ArbPrinterGolden(this);
            printer.loadBarcode(spinnerModel);

            //spinnerAlignment
            spinnerAlignment = (ArbDbSpinner) findViewById(R.id.spinnerAlignment);
            new ArbPrinterGolden(this).loadAlignment(spinnerAlignment);

            //editPrinters
            editPrinters = (PrintersEdit) findViewById(R.id.editPrinters);
            editPrinters.textViewID = (TextView) findViewById(R.id.textPrinters);
            editPrinters.execute(this);
            // The picker starts on the printer GUID stored in Setting.printerBillsDef.
            editPrinters.setGUID(Setting.printerBillsDef);

            editFooter = (ArbDBEditText) findViewById(R.id.editFooter);
            editFooter.setText("5");

            // Model position 3 is selected once the spinner has been filled; clickPrint passes
            // whichever position is selected as the model number.
            spinnerModel.setSelection(3);

            Global.setColorLayout(this, R.id.layout_main, true);
            gravityTextView(R.id.layoutCards);
            // Same key and layout as the save button's call, but with the third argument false.
            Setting.settingLayout(this, R.id.layoutCards, optionSaveGUID, false, false);

            // Runs last, so intent extras override the default and restored field values.
            getStartSetting();
        } catch (Exception mess) {
            Global.addError("Acc337", mess);
        }
    }

    /**
     * Attached to the save image so a long press is consumed by returning true; no other action
     * follows.
     */
    private class delete_clicker implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            return true;
        }
    }

    //*************get_start_Setting
    public void getStartSetting() {
        // Without an extras bundle nothing is changed; each extra is applied only when present, so
        // a missing "Barcode" still lets "Title" be set.
        try {
            if (getIntent().getExtras() == null) {
                return;
            }

            //Barcode
            String guid = getIntent().getExtras().getString("Barcode");
            if (guid != null) {
                editBarcode.setText(guid);
            }

            guid = getIntent().getExtras().getString("Title");
            if (guid != null) {
                editTitle.setText(guid);
            }
        } catch (Exception mess) {
        }
    }
    //*************End_Get_Start_Setting

//*************save_Click
    public class save_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Passes true as the third argument, unlike the call in onCreate, before
                // confirming with a saved message.
                Setting.settingLayout(BarcodePrinter.this, R.id.layoutCards, optionSaveGUID, true, false);
                Global.showMes(R.string.meg_save_successfully);
            } catch (Exception s) {
            }
        }
    }
    //*************End_Save_Click

//*************printerClick
    public void clickPrint(View v) {
        try {
            String barcode = editBarcode.getStr().trim();
            String printerID = editPrinters.getGUID();
            // The barcode is trimmed first, so a value of only spaces shows the check-barcode
            // message and prints nothing.
            if (barcode.equals("")) {
                Global.showMes(R.string.meg_check_barcode);
                return;
            }
            // A picker GUID equal to the all-zero GUID stops here with the check-printer message.
            if (printerID.equals("00000000-0000-0000-0000-000000000000")) {
                Global.showMes(R.string.meg_check_printer);
                return;
            }

            int width = editWidth.getInt();
            int height = editHeight.getInt();
            int count = editCount.getInt();
            int footer = editFooter.getInt();

            //alignment
            int temp = spinnerAlignment.getSelectedItemPosition();
            ArbPrinterMHMClass.AlignmentPrinter alignment = ArbPrinterMHMClass.AlignmentPrinter.Left;
            // Position 1 gives Center and 2 gives Right; position 0 or any other value keeps Left.
            switch (temp) {
                case 1: {
                    alignment = ArbPrinterMHMClass.AlignmentPrinter.Center;
                    break;
                }
                case 2: {
                    alignment = ArbPrinterMHMClass.AlignmentPrinter.Right;
                }
            }

            int model = spinnerModel.getSelectedItemPosition();
            String title = editTitle.getStr();

            // Count, footer and title are forwarded unchanged; count comes from editCount, whose
            // default is 1.
            Global.printerGlobal.printBarcode(this, printerID, barcode, width, height, alignment, model, footer, title, count);
        } catch (Exception mess) {
            Global.addError("Acc337", mess);
        }
    }
    //*************printer_click
//*************Define
    public String optionSaveGUID = "";
    private ArbDBEditText editTitle, editBarcode;
    private ArbDBEditText editWidth, editHeight, editCount, editFooter;
    private ArbDbSpinner spinnerAlignment, spinnerModel;

    private PrintersEdit editPrinters;
//*************End_Define

}
