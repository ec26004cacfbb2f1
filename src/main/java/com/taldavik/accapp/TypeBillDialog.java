/*
 * Modal choice of bill type for the POS screen. The constructor copies the print options into
 * fields, then builds and shows an untitled dialog with four buttons; touching outside the dialog
 * does not close it. Each button's click stores its type on the POS activity and continues
 * printing with the view, language, preview, page-size and close flags that were saved. Errors in
 * setup or in a click are logged through Global.addError.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks for the bill type (internal, external, hospitality, delivery) before a POS bill is
 * printed, then prints it the way PaymentDialog does.
 */
public class TypeBillDialog {
    public View view;
    public boolean isLatinName;
    public boolean isCloseBill;
    public boolean isPrintPreview;
    public boolean isPageA4;
    public double total;
    /**
     * The click handler compares this with 0 to decide whether the calculator route is possible.
     */
    public int payType;
    private POS act;
    private Dialog dialog;

    //------------------------------------------------------------------------------------------------
    public TypeBillDialog(POS actSender, double totalSender, View viewSender, boolean isLatinNameSender, boolean isPrintPreviewSender, boolean isPageA4Sender, boolean isCloseBillSender, int payTypeSender) {
        //--------------------------------------------------------------------------------------------
        try {
            act = actSender;
            view = viewSender;
            isLatinName = isLatinNameSender;
            isCloseBill = isCloseBillSender;
            isPrintPreview = isPrintPreviewSender;
            isPageA4 = isPageA4Sender;
            total = totalSender;
            payType = payTypeSender;

            dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.show_type_bill);

            Global.setLayoutLang(dialog, R.id.layout_main);
            Global.setColorLayout(null, dialog, R.id.layout_main, true);

            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            textTitle.setText(Global.getLang(R.string.type_bill));

            // The tag is the bill type code, the position in Const.itemsTypeBill.
            int[] ids = new int[]{R.id.butInternal, R.id.butExternal, R.id.butHospitality, R.id.butDelivery};
            // Requires Const.itemsTypeBill to have at least four entries in the same order as ids;
            // button i gets label i and tag i.
            for (int i = 0; i < ids.length; i++) {
                Button button = (Button) dialog.findViewById(ids[i]);
                button.setText(Global.getLang(Const.itemsTypeBill[i]));
                // Stored as a boxed Integer, which the (int) cast in onClick unboxes.
                button.setTag(i);
                button.setOnClickListener(new type_clicker());
            }

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            Global.addError("Acc1300", e);
        }
    }

    private class type_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The type is set on POS before either print path runs, so it is in place when
                // printing starts.
                act.setTypeBillRow((int) v.getTag());

                // Cash bills go through the calculator first when it is set to follow printing.
                if (Setting.isShowCalculatorAfterPrinting && payType == 0) {
                    // The argument orders of the two calls differ. Here isCloseBill comes last,
                    // while clickPrintPos2 takes it third. Keep them matched when editing either
                    // call.
                    act.showCalculator(total, view, isLatinName, isPrintPreview, isPageA4, isCloseBill);
                } else {
                    act.clickPrintPos2(view, isLatinName, isCloseBill, isPrintPreview, isPageA4, true);
                }

                // Reached only after the chosen path returns. If that path throws, the catch logs
                // the error and the dialog stays open.
                dialog.dismiss();
            } catch (Exception e) {
                Global.addError("Acc1301", e);
            }
        }
    }
}
