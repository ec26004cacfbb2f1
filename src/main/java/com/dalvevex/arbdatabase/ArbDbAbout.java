/*
 * Builds and shows an about dialog as soon as the object is constructed, then attaches click
 * handlers to its views that open web pages, start a chat for fixed phone numbers, share or rate
 * the app, and open two smaller contact dialogs. The constructor does all the work in order: it
 * creates the ArbDbDialog, fills in the version label, attaches the listeners, calls buttonShare
 * for the social and agent views, and only then calls show. Any exception during setup is caught
 * and passed to ArbDbGlobal.addError with a code, so a failure before the last step leaves the
 * dialog unshown. The secondary dialogs follow the same pattern with their own layouts and error
 * codes, and every phone handler goes through openPhoneNum.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvevex.arbstandard.ArbInternet;
import com.dalvevex.arbstandard.ArbSystem;

/**
 * Shows the about dialog
 */

public class ArbDbAbout {
    /**
     * Assigned only in the constructor and stays null if the ArbDbDialog constructor throws.
     */
    public ArbDbDialog dialog;

    // ★★★★★★★★★ Constructor ★★★★★★★★★
    public ArbDbAbout(final Context context) {
        try {
            // Uses the four-argument ArbDbDialog constructor, while the secondary dialogs below
            // use the three-argument form.
            dialog = new ArbDbDialog(context, R.layout.arc_about, 0, true);

            dialog.gravityTextView(R.id.layoutTexts, false);

            TextView textVersion = dialog.findViewById(R.id.textVersion);
            // The label is the localized arb_version string, a colon and the version name from
            // ArbSystem, so a version name of 2.1 reads as "<label>: 2.1".
            textVersion.setText(context.getString(R.string.arb_version) + ": " + ArbSystem.getVersionName(context));

            // textWeb and textMail are final because their listeners read the label text when
            // clicked, not during setup.
            final TextView textWeb     = dialog.findViewById(R.id.textWeb);
            TextView textWhatNew = dialog.findViewById(R.id.textWhatNew);
            final TextView textMail    = dialog.findViewById(R.id.textEmail);
            TextView textPrivacyPolicy = dialog.findViewById(R.id.textPrivacyPolicy);
            TextView textPhone   = dialog.findViewById(R.id.textPhone);

            textWeb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ArbInternet.openURL(context, "http://" + textWeb.getText().toString() + "/");
                }
            });

            textWhatNew.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opening the what's-new screen is left to the activity stored in
                    // ArbDbGlobal.activity at the time of the click.
                    ArbDbGlobal.activity.showNewWhat();
                }
            });

            textMail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Unlike the web label, the mail label's text is passed to openURL unchanged.
                    ArbInternet.openURL(context, textMail.getText().toString());
                }
            });


            textPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ArbInternet.openURL(context,"http://vendor.example/privacy/policy.html");
                }
            });

            // The text appearance is applied before the colour because a TextAppearance style also
            // sets a text colour, and that colour would replace one set earlier with setTextColor.
            textPhone.setTextAppearance(context, android.R.style.TextAppearance_Large);
            textPhone.setTextColor(0xFF3AAA35);
            textPhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000001");
                }
            });

            // The phone icon and the phone label open the same number, so a change to one must be
            // made to both.
            ImageView imagePhone = dialog.findViewById(R.id.imagePhone);
            imagePhone.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000001");
                }
            });

            // Each regional label below opens its own fixed number through openPhoneNum.
            TextView textPhoneMy = dialog.findViewById(R.id.textPhoneMy);
            textPhoneMy.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000002");
                }
            });

            TextView textPhoneJo = dialog.findViewById(R.id.textPhoneJo);
            textPhoneJo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000003");
                }
            });

            TextView textPhoneIq = dialog.findViewById(R.id.textPhoneIq);
            textPhoneIq.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000004");
                }
            });

            TextView textPhoneKu = dialog.findViewById(R.id.textPhoneKu);
            textPhoneKu.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000005");
                }
            });

            TextView textPhoneLb = dialog.findViewById(R.id.textPhoneLb);
            textPhoneLb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000006");
                }
            });

            // Close only dismisses the dialog; the public dialog field keeps its reference.
            Button buttonClose = dialog.findViewById(R.id.buttonClose);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Called before show so that every handler is attached before the user can touch the
            // dialog.
            buttonShare(context, dialog);

            dialog.show();
        } catch (Exception e) {
            // A missing view or a failed lookup ends up here, and the remaining wiring and show
            // are skipped.
            ArbDbGlobal.addError("DB290", e);
        }
    }

    /**
     * Attaches handlers to the share, rating, video, social and agent views of the given dialog,
     * and needs only a Dialog whose layout has these ids. It has no catch of its own, so when the
     * constructor calls it, an exception goes to the constructor's catch.
     */
    public void buttonShare(final Context context, Dialog dialog) {
        // ===========
        ImageView imageShare = dialog.findViewById(R.id.imageShare);
        imageShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArbInternet.shareApp(context);
            }
        });


        // ===========
        ImageView imageReviews = dialog.findViewById(R.id.imageReviews);
        imageReviews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A short click starts the app rating flow, and a long click (below) opens a demo
                // page.
                ArbInternet.reatingApp(context);
            }
        });

        imageReviews.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                ArbInternet.openURL(context, "http://vendor.example/demo/");
                // Returning true consumes the long press, so the short-click rating does not also
                // run.
                return true;
            }
        });

        // ===========
        ImageView imageYoutube = dialog.findViewById(R.id.imageYoutube);

        imageYoutube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArbInternet.openURL(context, "http://www.youtube.com/channel/CHANNEL_ID");
            }
        });

        // ===========
        ImageView imageFacebook = dialog.findViewById(R.id.imageFacebook);
        imageFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArbInternet.openURL(context, "https://facebook.com/example.page/");
            }
        });

        LinearLayout layoutAgentsTr = dialog.findViewById(R.id.layoutAgentsTr);
        layoutAgentsTr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every click builds and shows a new agents dialog; nothing is cached between
                // clicks.
                executeMoreTr(context);
            }
        });

        LinearLayout layoutAgentsSa = dialog.findViewById(R.id.layoutAgentsSa);
        layoutAgentsSa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                executeMoreSa(context);
            }
        });
    }

    /**
     * Shows a dialog from arc_about_tr with two contact numbers and a close button. A new dialog
     * is built on each call, and failures are logged as DB392 instead of being thrown.
     */
    public void executeMoreTr(final Context context) {
        try {
            // Declared final so the close listener can dismiss this same instance.
            final ArbDbDialog dialogMore = new ArbDbDialog(context, R.layout.arc_about_tr, 0);
            dialogMore.gravityTextView(R.id.layoutTexts, false);

            TextView textPhoneTr1   = dialogMore.findViewById(R.id.textPhoneTr1);
            TextView textPhoneTr2   = dialogMore.findViewById(R.id.textPhoneTr2);
            Button   buttonClose = dialogMore.findViewById(R.id.buttonClose);

            textPhoneTr1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000007");
                }
            });

            textPhoneTr2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000008");
                }
            });

            buttonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogMore.dismiss();
                }
            });

            // ★★★★★★★ Show Dialog
            dialogMore.show();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB392", e);
        }
    }

    /**
     * Works like executeMoreTr but uses the arc_about_sa layout, its own view ids and numbers, and
     * the DB393 code; the local variables keep their Tr names.
     */
    public void executeMoreSa(final Context context) {
        try {
            final ArbDbDialog dialogMore = new ArbDbDialog(context, R.layout.arc_about_sa, 0);
            dialogMore.gravityTextView(R.id.layoutTexts, false);

            TextView textPhoneTr1   = dialogMore.findViewById(R.id.textPhoneSa1);
            TextView textPhoneTr2   = dialogMore.findViewById(R.id.textPhoneSa2);
            Button   buttonClose = dialogMore.findViewById(R.id.buttonClose);

            textPhoneTr1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000009");
                }
            });

            textPhoneTr2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openPhoneNum(context, "15550000010");
                }
            });

            buttonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialogMore.dismiss();
                }
            });

            // ★★★★★★★ Show Dialog
            dialogMore.show();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB393", e);
        }
    }


    /**
     * The single route for every phone label and icon. The number is handed to
     * ArbInternet.openWhatsApp, so changing how all contacts open needs a change only here.
     */
    public static void openPhoneNum(Context context, String phone) {
        ArbInternet.openWhatsApp(context, phone);
    }
}
