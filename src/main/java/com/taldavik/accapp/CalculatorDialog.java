/*
 * Shows a keypad dialog for settling a POS sale in cash, and optionally by bank, then confirms the
 * payment and prints. The constructor fills the total, pre-fills bank, tags every button and
 * attaches its listener. Each key handler edits the field chosen by getEditAmond, which is bank
 * only when bank payment is shown and selected, otherwise cash. It then calls reloadRemaining to
 * recompute remaining as cash + bank − total. setOK either fills an empty selected field with the
 * balance, or validates the amounts, passes cash and bank to act.setAmountPaid, prints through
 * clickPrintPos2 and dismisses.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbFormat;

public class CalculatorDialog {
    private POS act;
    private View view;
    private Dialog dialog;
    private ArbDBEditTotal editCash, editBank, editTotal, editRemaining;
    /**
     * isTypeBank tells which amount field the keypad edits; it starts false, so input goes to cash
     * until the bank field is tapped.
     */
    private boolean isTypeBank = false, isLatinName, isCloseBill, isPrintPreview, isPageA4, isShowPaymentBank;
    private double firstPayment = 0;

    public CalculatorDialog(POS act, double total, View view, boolean isLatinName
            , boolean isPrintPreview, boolean isPageA4, boolean isCloseBill, boolean isShowPaymentBank
            , double firstPayment){
        try {
            if(dialog != null && dialog.isShowing())
                return;
            this.act = act;
            this.view = view;
            this.isLatinName = isLatinName;
            this.isCloseBill = isCloseBill;
            this.isPrintPreview = isPrintPreview;
            this.isPageA4 = isPageA4;
            this.isShowPaymentBank = isShowPaymentBank;
            this.firstPayment = firstPayment;
            // hide title
            dialog = new Dialog(act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.calculator_dialog);
            Global.setLayoutLang(dialog, R.id.layout_main);
            Global.setColorLayout(null, dialog, R.id.layout_main, true);
            ((TextView)dialog.findViewById(R.id.textTitle)).setText(Global.getLang(R.string.calculator));
            editCash = dialog.findViewById(R.id.editCash);
            editBank = dialog.findViewById(R.id.editBank);
            editTotal = dialog.findViewById(R.id.editTotal);
            editRemaining = dialog.findViewById(R.id.editRemaining);
            // The shown total includes firstPayment, and bank is pre-filled with it, so with empty
            // cash the remaining starts at minus the sale total: total 30, firstPayment 10 gives
            // total 40, bank 10, remaining (0 + 10) − 40 = −30.
            editTotal.setPrice(total + firstPayment);
            editBank.setPrice(firstPayment);
            reloadRemaining();
            // With bank hidden, the keypad only edits cash, but the pre-filled bank amount still
            // counts in remaining and in setOK.
            if(!isShowPaymentBank){
                editBank.setVisibility(View.GONE);
                dialog.findViewById(R.id.textBank).setVisibility(View.GONE);
            }
            ImageView imageDollar = dialog.findViewById(R.id.imageDollar1);
            // Denomination tags are Integers, because dollar_clicker casts the tag to int and adds
            // it.
            imageDollar.setTag(1);
            imageDollar.setOnClickListener(new dollar_clicker());
            imageDollar = dialog.findViewById(R.id.imageDollar2);
            imageDollar.setTag(2);
            imageDollar.setOnClickListener(new dollar_clicker());
            imageDollar = dialog.findViewById(R.id.imageDollar5);
            imageDollar.setTag(5);
            imageDollar.setOnClickListener(new dollar_clicker());
            imageDollar = dialog.findViewById(R.id.imageDollar10);
            imageDollar.setTag(10);
            imageDollar.setOnClickListener(new dollar_clicker());
            imageDollar = dialog.findViewById(R.id.imageDollar20);
            imageDollar.setTag(20);
            imageDollar.setOnClickListener(new dollar_clicker());
            imageDollar = dialog.findViewById(R.id.imageDollar50);
            imageDollar.setTag(50);
            imageDollar.setOnClickListener(new dollar_clicker());
            Button but = dialog.findViewById(R.id.butNumber0);
            // Digit tags are Strings, because num_clicker appends them as text to the current
            // amount.
            but.setTag("0");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber1);
            but.setTag("1");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber2);
            but.setTag("2");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber3);
            but.setTag("3");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber4);
            but.setTag("4");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber5);
            but.setTag("5");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber6);
            but.setTag("6");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber7);
            but.setTag("7");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber8);
            but.setTag("8");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber9);
            but.setTag("9");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butNumber00);
            but.setTag("00");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butComma);
            but.setTag(".");
            but.setOnClickListener(new num_clicker());
            but = dialog.findViewById(R.id.butClear);
            but.setOnClickListener(new clear_clicker());
            but = dialog.findViewById(R.id.butOK);
            but.setOnClickListener(new ok_clicker());
            // A long press on OK copies the total into the selected field and then confirms
            // straight away.
            but.setOnLongClickListener(new ok_clicker2());
            but = dialog.findViewById(R.id.butDeleteNum);
            but.setOnClickListener(new delete_clicker());
            if(isShowPaymentBank) {
                // Tag 0 marks cash and 1 marks bank for payment_clicker; changeTypePayment then
                // highlights cash, which starts selected.
                editCash.setTag(0);
                editBank.setTag(1);
                editCash.setOnClickListener(new payment_clicker());
                editBank.setOnClickListener(new payment_clicker());
                changeTypePayment();
            }
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface dialog) {

                }
            });
            // Touching outside cannot dismiss the dialog, so it closes only through a successful
            // setOK.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        catch (Exception ex){
            Global.addError("Acc545", ex);
        }
    }

    private class payment_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int i = (int) v.getTag();
                // Any tag other than 1 selects cash.
                isTypeBank = i == 1;
                changeTypePayment();
            }
            catch (Exception ex){
                Global.addError("Acc639", ex);
            }
        }
    }

    private void changeTypePayment(){
        if(!isShowPaymentBank)
            return;
        // The selected field gets the 0xffffa07a background and the other field gets 0xffdcdcdc,
        // so the cashier can see which one the keypad edits.
        if(isTypeBank){
            editCash.setBackgroundColor(0xffdcdcdc);
            editBank.setBackgroundColor(0xffffa07a);
        }
        else{
            editCash.setBackgroundColor(0xffffa07a);
            editBank.setBackgroundColor(0xffdcdcdc);
        }
    }

    private ArbDBEditTotal getEditAmond(){
        // Bank is returned only when it is visible, so a hidden bank field can never be edited
        // even if isTypeBank were set.
        return isShowPaymentBank && isTypeBank ? editBank : editCash;
    }

    private class delete_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String str = getEditAmond().getStr();
                // Backspace drops the last character; a single character leaves an empty field,
                // and an empty field stays empty.
                if(str.length() == 1)
                    str = "";
                else if(str.length() > 1)
                    str = str.substring(0, str.length() - 1);
                getEditAmond().setText(str);
                reloadRemaining();
            }
            catch (Exception ex){
                Global.addError("Acc640", ex);
            }
        }
    }

    private class ok_clicker2 implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            try {
                getEditAmond().setText(editTotal.getStr());
                reloadRemaining();
                setOK();
            }
            catch (Exception ex){
                Global.addError("Acc641", ex);
            }
            // Returning true consumes the long press, so the ordinary click handler does not also
            // run setOK.
            return true;
        }
    }

    private class ok_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            setOK();
        }
    }

    private void setOK(){
        try {
            double cash = editCash.getDouble(), bank = editBank.getDouble();
            // If the selected field is zero, the first press only fills it with the balance and
            // returns. Example: total 40, bank 10, cash empty gives cash 30 and remaining 0, and
            // the next press confirms.
            if (isShowPaymentBank && isTypeBank) {
                if(bank == 0){
                    editBank.setPrice(editTotal.getDouble() - cash);
                    reloadRemaining();
                    return;
                }
            }
            else if(cash == 0){
                editCash.setPrice(editTotal.getDouble() - bank);
                reloadRemaining();
                return;
            }
            // If the other field exceeds the total, the fill above gives a negative amount (total
            // 40, bank 50 gives cash −10), and the next press is rejected here.
            if(cash < 0){
                Global.showMes(R.string.mes_input_value_incorrect);
                return;
            }
            if(bank < 0){
                Global.showMes(R.string.mes_input_value_incorrect);
                return;
            }
            // A negative remaining means the amounts do not cover the total, so the payment is
            // refused.
            if(editRemaining.getDouble() < 0){
                Global.showMes(R.string.mes_input_value_incorrect);
                return;
            }
            // The paid amounts are stored before printing so the receipt can use them; the dialog
            // is dismissed only after both succeed.
            act.setAmountPaid(cash, bank);
            act.clickPrintPos2(view, isLatinName, isCloseBill, isPrintPreview, isPageA4, true);
            dialog.dismiss();
        }
        catch (Exception ex){
            Global.addError("Acc638", ex);
        }
    }

    private class clear_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                getEditAmond().setText("");
                reloadRemaining();
            }
            catch (Exception ex){
                Global.addError("Acc642", ex);
            }
        }
    }

    private class num_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                String c = (String)v.getTag();
                String str = getEditAmond().getStr();
                // Only one decimal point is allowed per amount.
                if (c.equals(".") && str.indexOf(".") >= 0)
                    return;
                // A lone "0" is replaced rather than extended, so "0" then "5" gives "5", not
                // "05".
                if (!str.equals("0"))
                    c = str + c;
                // "00" on an empty field or on "0" collapses to a single "0".
                if (c.equals("00"))
                    c = "0";
                // A leading point gets a zero: "." on an empty field or on "0" becomes "0.", while
                // "12" then "." stays "12.".
                if (c.equals("."))
                    c = "0.";
                getEditAmond().setText(c);
                reloadRemaining();
            }
            catch (Exception ex){
                Global.addError("Acc639", ex);
            }
        }
    }

    private void reloadRemaining(){
        try {
            double total = editTotal.getDouble(), cash = editCash.getDouble(), bank = editBank.getDouble();
            // A positive result is change due and a negative one is still owed: cash 50, bank 0,
            // total 40 gives 10.
            editRemaining.setPrice((cash + bank) - total);
        }
        catch (Exception ex){
            Global.addError("Acc641", ex);
        }
    }

    private class dollar_clicker implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                int i = (int) v.getTag();
                // A note button adds its value to the current amount, and the result is
                // reformatted through ArbDbFormat.price: pressing 5 then 20 on an empty field
                // gives a formatted 25.
                double val = getEditAmond().getDouble();
                val += i;
                getEditAmond().setText(ArbDbFormat.price(val));
                reloadRemaining();
            }
            catch (Exception ex){
                Global.addError("Acc639", ex);
            }
        }
    }

}
