/*
 * Shows the help screen. onCreate inflates the help layout, applies the app's language direction
 * and colours to it, attaches a close_click listener to the menu image, sets the translated title
 * and then calls execute. execute reads the whole help text from a raw resource into the text
 * view. The resource and the text alignment both follow Global.isRightLayout: right layouts get
 * help_ar aligned right, all others get help_en aligned left. An exception in either method is
 * logged through Global.addError under that method's own code and is not rethrown.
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

/**
 * The help screen MainApp opens on the first start: the first steps, from a raw text resource
 * picked by layout direction.
 */
public class HelpActivity extends ArbDbStyleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.help);
            Global.setLayoutLang(HelpActivity.this, R.id.layout_main);
            Global.setColorLayout(HelpActivity.this, R.id.layout_main, true);

            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new close_click());

            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(getLang("Help"));

            execute();
        } catch (Exception e) {
            Global.addError("Acc1304", e);
        }
    }

    //------------------------------------------------------------------------------------------------
    public void execute() {
        //--------------------------------------------------------------------------------------------
        try {
            TextView textHelp = (TextView) findViewById(R.id.textHelp);
            int id;
            if (Global.isRightLayout()) {
                textHelp.setGravity(Gravity.RIGHT);
                id = R.raw.help_ar;
            } else {
                textHelp.setGravity(Gravity.LEFT);
                id = R.raw.help_en;
            }

            StringBuilder content = new StringBuilder();
            InputStream inputStream = getResources().openRawResource(id);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            // Lines are decoded as UTF-8, so the raw resources must be stored in that encoding.
            // readLine strips each line ending, so a newline is appended to keep the line breaks.
            // The finally block closes the reader, which also closes the raw stream, even when
            // reading fails.
            try {
                String line;
                while ((line = in.readLine()) != null) content.append(line).append("\n");
            } finally {
                in.close();
            }
            textHelp.setText(content.toString());
        } catch (Exception e) {
            Global.addError("Acc1305", e);
        }
    }
}
