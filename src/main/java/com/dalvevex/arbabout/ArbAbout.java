/*
 * Builds and shows a full-screen about dialog with the app version, a company label, web and mail
 * links, and buttons to close, rate, share and open the developer's store page. A TAboutInfo value
 * picks the company texts. Constructing an instance does all the work: both constructors call
 * execute, which keeps the dialog in the public field so the close button's listener can dismiss
 * it. The setup and every button listener catch their own exceptions and log them through
 * ArbGlobal.addError instead of throwing.
 */
package com.dalvevex.arbabout;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbInternet;
import com.dalvevex.arbstandard.ArbSystem;
import com.dalvevex.arbstandard.R;

public class ArbAbout {

    /**
     * Picks the company label and the developer id used for the store link. SmartEducation also
     * gets its own web and mail text, and every other value shares one web and mail pair.
     */
    public enum TAboutInfo {
        SmartSoftware,
        RwabeeSoft,
        GoldenSoft,
        SmartEducation
    }

    /**
     * Assigned in execute and read later by the close button's listener. It stays null if creating
     * the Dialog throws.
     */
    public Dialog dialog;

    /**
     * Same as the three-argument constructor with isImage set to true, so the rights text stays
     * visible.
     */
    public ArbAbout(Context c, TAboutInfo aboutInfo) {
        execute(c, aboutInfo, true);
    }

    public ArbAbout(final Context context, final TAboutInfo aboutInfo, boolean isImage) {
        execute(context, aboutInfo, isImage);
    }

    public void execute(final Context context, final TAboutInfo aboutInfo, boolean isImage) {
        try {
        dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.ari_about);
        dialog.setTitle(R.string.arb_about);
        dialog.setCanceledOnTouchOutside(true);

        TextView textVersion = (TextView) dialog.findViewById(R.id.textVersion);
        textVersion.setText(context.getString(R.string.arb_version) + ": "
                + ArbSystem.getVersionName(context));

        TextView textCompany = (TextView) dialog.findViewById(R.id.textCompany);
        // A null aboutInfo matches no branch, so the label keeps the text from the layout.
        if (aboutInfo == TAboutInfo.SmartEducation) textCompany.setText("Bright-Lessons");
        else if (aboutInfo == TAboutInfo.GoldenSoft) textCompany.setText("Amber-Works");
        else if (aboutInfo == TAboutInfo.SmartSoftware) textCompany.setText("Clever-Apps");
        else if (aboutInfo == TAboutInfo.RwabeeSoft) textCompany.setText("North-Labs");

        final TextView textWeb = (TextView) dialog.findViewById(R.id.textWeb);
        if (aboutInfo == TAboutInfo.SmartEducation) textWeb.setText("www.bright-lessons.example");
        else textWeb.setText("www.amber-works.example");

        final TextView textMail = (TextView) dialog.findViewById(R.id.textEmail);
        if (aboutInfo == TAboutInfo.SmartEducation) textMail.setText("info@bright-lessons.example");
        else textMail.setText("info@amber-works.example");

        // INVISIBLE hides the rights text but keeps its space in the layout, so the other views do
        // not shift.
        if (!isImage) {
            TextView textRights = dialog.findViewById(R.id.textRights);
            textRights.setVisibility(View.INVISIBLE);
        }

        //*****************
        textWeb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The displayed text is passed as the target unchanged, so editing the shown web
                // or mail text also changes where a tap leads.
                ArbInternet.openURL(context, textWeb.getText().toString());
            }
        });

        //*****************
        textMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ArbInternet.openURL(context, textMail.getText().toString());
            }
        });

        //*****************
        Button buttonClose = (Button) dialog.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Dismisses through the field because the listener outlives the execute call.
                    dialog.dismiss();
                } catch (Exception e) {
                    ArbGlobal.addError("AriAbout", e);
                }
            }
        });

        //*****************
        final Button buttonMoreApps = (Button) dialog.findViewById(R.id.buttonMoreApps);
        buttonMoreApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String developarText = "";
                    // The developer id mirrors the company label chosen above. For a null
                    // aboutInfo it stays empty and the store page is requested with an empty id.
                    if (aboutInfo == TAboutInfo.SmartEducation) developarText = "Bright-Lessons";
                    else if (aboutInfo == TAboutInfo.GoldenSoft) developarText = "Amber-Works";
                    else if (aboutInfo == TAboutInfo.SmartSoftware) developarText = "Clever-Apps";
                    else if (aboutInfo == TAboutInfo.RwabeeSoft) developarText = "North-Labs";

                    ArbInternet.openURL(context, "https://play.google.com/store/apps/developer?id=" + developarText);
                } catch (Exception e) {
                    ArbGlobal.addError("AriAbout", e);
                }
            }
        });

        Button buttonRatingApps = (Button) dialog.findViewById(R.id.buttonRatingApps);
        buttonRatingApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ArbInternet.reatingApp(context);
                } catch (Exception e) {
                    ArbGlobal.addError("AriAbout", e);
                }
            }
        });

        Button buttonShareApps = (Button) dialog.findViewById(R.id.buttonShareApps);
        buttonShareApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ArbInternet.shareApp(context);
                } catch (Exception e) {
                    ArbGlobal.addError("AriAbout", e);
                }
            }
        });

        // The more-apps button is only ever made visible here, never hidden. For example, an
        // indexRunApp of 5 leaves the visibility the layout sets, while 6 or more shows the
        // button.
        int indexShow = 6;

        if (ArbGlobal.indexRunApp >= indexShow) buttonMoreApps.setVisibility(View.VISIBLE);

        dialog.show();

        } catch (Exception e) {
            // Any failure while building the dialog is logged here, and show is then skipped.
            ArbGlobal.addError("AriAbout", e);
        }
    }
}
