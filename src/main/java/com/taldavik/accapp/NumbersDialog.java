/*
 * Provides an on-screen number pad in a dialog for a POS screen. The digit, '00' and '.' buttons
 * carry their text as the view tag, and one shared handler appends it to the amount field. The
 * clear, backspace and OK buttons edit or submit that field. OK, by tap or long press, hands the
 * amount as a double to the POS together with the view given at construction, then closes the
 * dialog.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditTotal;

public class NumbersDialog
{
    private POS act;
    private Dialog dialog;
    /**
     * The view that opened the pad; setOK passes it back unchanged along with the amount.
     */
    public View view;
    private ArbDBEditTotal editAmont;

    public NumbersDialog(POS act,View view)
    {try
    {
        if(dialog!=null&&dialog.isShowing())
            return;

        this.act=act;
        this.view=view;
        dialog=new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.numbers_dialog);
        Global.setLayoutLang(dialog,R.id.layout_main);
        Global.setColorLayout(null,dialog,R.id.layout_main,true);

        TextView textTitle=(TextView)dialog.findViewById(R.id.textTitle);
        textTitle.setText(Global.getLang(R.string.calculator));

        editAmont=(ArbDBEditTotal)dialog.findViewById(R.id.editAmont);

        // Each key's tag is the text it inserts, which num_clicker reads instead of checking
        // button ids.
        Button but=(Button)dialog.findViewById(R.id.butNumber0);
        but.setTag("0");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber1);
        but.setTag("1");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber2);
        but.setTag("2");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber3);
        but.setTag("3");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber4);
        but.setTag("4");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber5);
        but.setTag("5");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber6);
        but.setTag("6");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber7);
        but.setTag("7");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber8);
        but.setTag("8");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber9);
        but.setTag("9");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butNumber00);
        but.setTag("00");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butComma);
        but.setTag(".");
        but.setOnClickListener(new num_clicker());

        but=(Button)dialog.findViewById(R.id.butClear);
        but.setOnClickListener(new clear_clicker());

        but=(Button)dialog.findViewById(R.id.butOK);
        but.setOnClickListener(new ok_clicker());
        but.setOnLongClickListener(new ok_clicker2());

        but=(Button)dialog.findViewById(R.id.butDeleteNum);
        but.setOnClickListener(new delete_clicker());

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface arg0)
            {
            }
        });
        // Touching outside does not close the pad, so a stray tap cannot drop the entry.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }catch (Exception e){Global.addError("Acc545",e);}}

    private void setOK()
    {try
    {
        // The POS is updated before dismissing; if the update throws, the catch skips dismiss and
        // the pad stays open.
        act.setAmountNumbers(view,editAmont.getDouble());
        dialog.dismiss();
    }catch (Exception e){Global.addError("Acc638",e);}}

    private class num_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {try
        {
            String ti=(String)view.getTag();
            String tiAmont=editAmont.getStr();

            // A second decimal point is ignored: with '1.5' shown, pressing '.' changes nothing.
            if(ti.equals(".")&&(tiAmont.indexOf(".")>=0))
                return;

            // A lone '0' is replaced rather than extended, so '0' then '5' gives '5'. Any other
            // text is appended to, so '12' then '00' gives '1200'.
            if(!tiAmont.equals("0"))
                ti=tiAmont+ti;

            // These cases apply only when the result is the bare key: on an empty field '00'
            // becomes '0' and '.' becomes '0.'; with '0' shown, '.' also gives '0.'.
            if(ti.equals("00"))
                ti="0";

            if(ti.equals("."))
                ti="0.";

            editAmont.setText(ti);
        }catch (Exception e){Global.addError("Acc639",e);}}
    }

    private class clear_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {try
        {
            editAmont.setText("");
        } catch (Exception e) {Global.addError("Acc642",e);}}
    }

    /**
     * Long-pressing OK submits too; returning true consumes the press, so the plain click handler
     * does not also fire.
     */
    private class ok_clicker2 implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View view)
        {try
        {
            setOK();
        } catch (Exception e) {Global.addError("Acc641",e);}
            return true;
        }
    }

    private class ok_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            setOK();
        }
    }

    private class delete_clicker implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {try
        {
            String tiAmont=editAmont.getStr();

            // Backspace drops the last character: '12' becomes '1', '1' becomes empty, and an
            // empty field stays empty.
            if(tiAmont.length()==1)
                tiAmont="";
            else if(tiAmont.length()>1)
                tiAmont=tiAmont.substring(0,tiAmont.length()-1);
            editAmont.setText(tiAmont);
        } catch (Exception e) {Global.addError("Acc640",e);}}
    }


}
