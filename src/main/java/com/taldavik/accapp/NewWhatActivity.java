/*
 * Shows a screen that fills a text view with the contents of a raw text resource, picking the
 * Arabic or English file and the text alignment from the current layout direction.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbStyleActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NewWhatActivity extends ArbDbStyleActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            setContentView(R.layout.new_what);
            Global.setLayoutLang(NewWhatActivity.this,R.id.layout_main);
            Global.setColorLayout(NewWhatActivity.this,R.id.layout_main,true);

            ((ImageView)findViewById(R.id.imageMenu)).setOnClickListener(new close_click());

            TextView tiTitle=(TextView)findViewById(R.id.textTitle);
            tiTitle.setText(getLang(R.string.what_new));
            tiTitle.setOnClickListener(new clear_mes_click());
            tiTitle.setOnLongClickListener(new processor_click());

            // Runs after the layout is set, since execute looks up textNew in that layout.
            execute();
        }catch (Exception e){Global.addError("Acc508",e);}
    }

    public void execute()
    {try
    {
        int ti;
        String content="";

        TextView newText=(TextView)findViewById(R.id.textNew);
        // Right-to-left layouts get right-aligned text from new_ar; all others get left-aligned
        // text from new_en.
        if(Global.isRightLayout())
        {
            newText.setGravity(Gravity.RIGHT);
            ti=R.raw.new_ar;
        }
        else
        {
            newText.setGravity(Gravity.LEFT);
            ti=R.raw.new_en;
        }

        InputStream inputStream= this.getResources().openRawResource(ti);

        BufferedReader in= new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line= in.readLine())!= null) content+=line+"\n";

        in.close();

        inputStream.close();

        newText.setText(content);
    }catch (Exception e){Global.addError("Acc609",e);}}
}
