/*
 * Shows a message dialog with a title and text. Its OK button closes the dialog. An optional share
 * button passes the same title and text to ArbInternet.shareText and then closes the dialog. The
 * constructor posts show to the activity's UI thread, so a message can be requested from a
 * background thread. Calling show directly needs the UI thread. Any failure while building the
 * dialog is logged under Error0183.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbInternet;

public class ArbDbMessage {
    /**
     * Creating an instance is enough to display the dialog, because no other call is needed.
     */
    public ArbDbMessage(ArbDbStyleActivity activity, boolean isShare, String title, String mes) {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                show(activity, isShare, title, mes);
            }
        });
    }

    public void show(ArbDbStyleActivity activity, boolean isShare, String title, String mes){
        try{
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.arb_db_message);
            // Language layout and colours are applied to the inflated layout before the title and
            // message are filled in.
            ArbDbGlobal.setLayoutLang(dialog, R.id.layout_main);
            ArbDbGlobal.setColorLayout(null, dialog, R.id.layout_main, true);

            TextView txtTitle = (TextView)dialog.findViewById(R.id.textTitle);
            txtTitle.setText(title);

            TextView txtMessage = (TextView)dialog.findViewById(R.id.textMessage);
            txtMessage.setText(mes);

            Button butOk = (Button)dialog.findViewById(R.id.butOk);
            butOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button butShare = (Button)dialog.findViewById(R.id.butShare);
            butShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArbInternet.shareText(activity, title, mes);
                    dialog.dismiss();
                }
            });

            // When isShare is false, GONE removes the share button from the layout, so it takes no
            // space beside OK.
            if (!isShare)
                butShare.setVisibility(View.GONE);

            // Tapping outside the dialog does not close it, which leaves the buttons as the
            // intended way out.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }catch(Exception ex){
            ArbDbGlobal.addError(ArbDbMeg.Error0183, ex);
        }
    }
}
