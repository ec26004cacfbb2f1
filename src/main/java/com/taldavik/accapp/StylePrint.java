/*
 * Shows a dialog of four print-form pictures and stores the tapped one as the bill print model.
 * The constructor picks a printer: the user's customized printer if it isn't the zero GUID,
 * otherwise the bills default. It reads that printer's Company value to choose between the A4
 * picture set and another set, and language index 1 selects the _ar_ pictures. Tapping a picture
 * writes its tag, 0 to 3, into act.modelPrintBill, saves it for patternsGUID with
 * Setting.setModelPrint, and closes the dialog.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbCardActivity;
import com.dalvevex.arbdatabase.ArbDbDialog;
import com.dalvevex.arbdatabase.ArbDbUser;

public class StylePrint
{
    private ArbDbCardActivity act;
    private ArbDbDialog       dialog;
    /**
     * Key under which the chosen model is saved. The constructor argument replaces it.
     */
    private String            patternsGUID = "00000000-0000-0000-0000-000000000000";

    public StylePrint(ArbDbCardActivity act0, String patternsGUID0)
    {
        try
        {
            String printerGUID = Setting.printerBillsDef;
            if (!ArbDbUser.customize.printerGUID.equals("00000000-0000-0000-0000-000000000000"))
                printerGUID = ArbDbUser.customize.printerGUID;
            ////////////////////////////////////////////////////
            int isPrinter58 = Global.conSync().getValueInt("Printers", "Company", "GUID = '" + printerGUID + "'", 0);
            boolean isPrinter80 = (isPrinter58 == 0);
            ////////////////////////////////////////////////////
            act = act0;
            patternsGUID = patternsGUID0;
            if (dialog != null && dialog.isShowing())
                return;
            dialog = new ArbDbDialog(act, R.layout.style_print, R.string.form);
            dialog.gravityTextView(R.id.layoutTexts);
            // The title shows the current model counted from one, so a modelPrintBill of 2
            // displays form 3.
            dialog.setTitle(act.getLang(act.getLang(R.string.form) + " " + Integer.toString(act.modelPrintBill + 1)));

            ImageView style0 = (ImageView) dialog.findViewById(R.id.imageStyle00);
            // Each picture's tag is its zero-based model index, which row_clicker reads back.
            style0.setTag(0);
            style0.setOnClickListener(new row_clicker());
            ImageView style1 = (ImageView) dialog.findViewById(R.id.imageStyle01);
            style1.setTag(1);
            style1.setOnClickListener(new row_clicker());
            ImageView style2 = (ImageView) dialog.findViewById(R.id.imageStyle02);
            style2.setTag(2);
            style2.setOnClickListener(new row_clicker());
            ImageView style3 = (ImageView) dialog.findViewById(R.id.imageStyle03);
            style3.setTag(3);
            style3.setOnClickListener(new row_clicker());
            ////////////////////////////////////////////
            TextView text = (TextView) dialog.findViewById(R.id.textStyle00);
            text.setText(act.getLang(R.string.form) + " 1");
            text = (TextView) dialog.findViewById(R.id.textStyle01);
            text.setText(act.getLang(R.string.form) + " 2");
            text = (TextView) dialog.findViewById(R.id.textStyle02);
            text.setText(act.getLang(R.string.form) + " 3");
            text = (TextView) dialog.findViewById(R.id.textStyle03);
            text.setText(act.getLang(R.string.form) + " 4");
            //////////////////////////////////////////////
            if (isPrinter80)
            {
                if (Setting.indexLangUser == 1)
                {
                    style0.setImageResource(R.drawable.style_print_a4_ar_00);
                    style1.setImageResource(R.drawable.style_print_a4_ar_01);
                    style2.setImageResource(R.drawable.style_print_a4_ar_02);
                    style3.setImageResource(R.drawable.style_print_a4_ar_03);
                }
                else
                {
                    style0.setImageResource(R.drawable.style_print_a4_00);
                    style1.setImageResource(R.drawable.style_print_a4_01);
                    style2.setImageResource(R.drawable.style_print_a4_02);
                    style3.setImageResource(R.drawable.style_print_a4_03);
                }
            }
            else
            {
                // For the non-A4 set only language index 1 swaps pictures. Other languages keep
                // the images from the layout.
                if (Setting.indexLangUser == 1)
                {
                    style0.setImageResource(R.drawable.style_print_ar_00);
                    style1.setImageResource(R.drawable.style_print_ar_01);
                    style2.setImageResource(R.drawable.style_print_ar_02);
                    style3.setImageResource(R.drawable.style_print_ar_03);
                }
            }

            // Touching outside does not dismiss the dialog, so a choice is made by tapping a
            // picture.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        catch (Exception err1)
        {
            Global.addError("Acc707", err1);
        }
    }

    /**
     * Shared by all four pictures. The tapped view's Integer tag is the model index that gets
     * stored.
     */
    private class row_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                act.modelPrintBill = (Integer) view.getTag();
                Setting.setModelPrint(patternsGUID, act.modelPrintBill);
                dialog.dismiss();
            }
            catch (Exception err1)
            {
                Global.addError("Acc769", err1);
            }
        }
    }
}
