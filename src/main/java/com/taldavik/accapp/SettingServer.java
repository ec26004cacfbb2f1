/*
 * Settings screen, extending Setting, for server options: SQL and hosts server switches and ports,
 * customer screen and price screen choices, a customer message, a screen-saver timer and a
 * customer-screen image. onCreate looks up the views, hides sections by app mode and demo status,
 * then copies the inherited setting fields into the controls; writeSettingComponent copies them
 * back after the parent's write. The image is loaded from system storage by screenLogoGUID. A
 * picked image gets a fresh GUID, is resized and saved under it, and deleting removes the stored
 * file and resets the GUID.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.PriceSpinner;
import com.taldavik.acclib.ScreenSpinner;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbImage;

public class SettingServer extends Setting {
    // Private ---------------------------------------------------------------------------------------------------------
    private CheckBox checkServerSQL;
    private CheckBox checkServerHosts;
    private CheckBox checkScreenServiceMat;
    private ArbDBEditText editPortSQL;
    private ArbDBEditText editPortHosts;
    private ArbDBEditText editCustomerMes;
    private ArbDBEditText editTimerScreenSaver;
    private PriceSpinner spinnerPriceScreen;
    private ScreenSpinner spinnerScreen;
    private ImageView imageCard1;//customer screen
    /**
     * Holds a picked bitmap only between onActivityResult and saveImage1; loadImage1 clears it.
     */
    private Bitmap bmpCard1;

    // Event -----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_server);
        try {
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new Setting.menu_click());
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(R.string.server_setting);
            textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            // Both spinners are filled through execute before setSettingComponent selects an index
            // in them.
            spinnerScreen = (ScreenSpinner) findViewById(R.id.spinnerScreen);
            spinnerScreen.execute(this);
            spinnerPriceScreen = (PriceSpinner) findViewById(R.id.spinnerPriceScreen);
            spinnerPriceScreen.execute(this, false);

            checkServerSQL = (CheckBox) findViewById(R.id.checkServerSQL);
            checkServerHosts = (CheckBox) findViewById(R.id.checkServerHosts);
            checkScreenServiceMat = (CheckBox) findViewById(R.id.checkScreenServiceMat);
            editPortSQL = (ArbDBEditText) findViewById(R.id.editPortSQL);
            editPortHosts = (ArbDBEditText) findViewById(R.id.editPortHosts);
            editCustomerMes = (ArbDBEditText) findViewById(R.id.editCustomerMes);
            editTimerScreenSaver = (ArbDBEditText) findViewById(R.id.editTimerScreenSaver);
            // Runs after the views are found, because it hides layouts and may disable the two
            // server checkboxes.
            startSettingComponent();

            // Fills the controls from the setting fields inherited from Setting.
            setSettingComponent();
        } catch (Exception e) {
            Global.addError("Acc330", e);
            errorSettingClose();
        }
    }

    // Method ----------------------------------------------------------------------
    private void startSettingComponent() {
        // Configure TSetting Components Page
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display) {
            // In SmartPos, Catalogue and Display modes the server switches, ports and service-mat
            // option are hidden.
            findViewById(R.id.layoutServerSQL).setVisibility(View.GONE);
            findViewById(R.id.layoutServerHosts).setVisibility(View.GONE);
            findViewById(R.id.layoutPortServerSQL).setVisibility(View.GONE);
            findViewById(R.id.layoutPortServerHosts).setVisibility(View.GONE);
            findViewById(R.id.layoutScreenServiceMat).setVisibility(View.GONE);
        }
        // Business1 keeps the SQL server options but hides the hosts server, the service-mat
        // option and the screen section.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1) {
            findViewById(R.id.layoutPortServerHosts).setVisibility(View.GONE);
            findViewById(R.id.layoutServerHosts).setVisibility(View.GONE);
            findViewById(R.id.layoutScreenServiceMat).setVisibility(View.GONE);

            findViewById(R.id.layoutScreen).setVisibility(View.GONE);
        }
        // Catalogue and Display also hide the screen section, on top of the server sections hidden
        // above.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Catalogue || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Display) {
            findViewById(R.id.layoutScreen).setVisibility(View.GONE);
        }
        // In demo mode the server checkboxes still show the stored values but cannot be changed.
        if (ArbDbSecurity.isDemo()) {
            checkServerSQL.setEnabled(false);
            checkServerHosts.setEnabled(false);
        }

        setImageCompany();
    }

    private void setSettingComponent() {
        spinnerScreen.setSelection(indexCustScreen);
        spinnerPriceScreen.setIndex(indexPriceScreen);
        checkServerSQL.setChecked(isRunServerSQL);
        checkServerHosts.setChecked(isRunServerHosts);
        checkScreenServiceMat.setChecked(isScreenServiceMat);
        // Ports are shown as decimal text and read back with getInt when writing.
        editPortSQL.setText(Integer.toString(portSQL));
        editPortHosts.setText(Integer.toString(portHosts));
        editCustomerMes.setText(customerMes);
        editTimerScreenSaver.setInt(timerScreenSaver);
    }

    @Override
    public void writeSettingComponent() {
        // The parent writes its own fields first, then this screen's fields are copied from the
        // controls.
        super.writeSettingComponent();
        try {
            isRunServerSQL = checkServerSQL.isChecked();
            isRunServerHosts = checkServerHosts.isChecked();
            isScreenServiceMat = checkScreenServiceMat.isChecked();
            // If parsing throws here, fields already assigned keep the new values, later ones keep
            // their old values, and the error is logged.
            portSQL = editPortSQL.getInt();
            portHosts = editPortHosts.getInt();
            customerMes = editCustomerMes.getStr();
            timerScreenSaver = editTimerScreenSaver.getInt();
            indexCustScreen = spinnerScreen.getIndex();
            indexPriceScreen = spinnerPriceScreen.getIndex();
        } catch (Exception e) {
            Global.addError("Acc330", e);
        }
    }

    private void setImageCompany() {
        imageCard1 = (ImageView) findViewById(R.id.imageCard);
        // The tag picks the action in image_click: 1 on the image opens the file manager, 0 on the
        // delete icon deletes the image.
        imageCard1.setTag(1);
        TextView textCardImage = (TextView) findViewById(R.id.textCardImage);
        // The label shows the image size expected for the customer screen.
        textCardImage.setText(getLang(R.string.customer_screen) + "\n500*500");
        ImageView imageDeleteImage = (ImageView) findViewById(R.id.imageDeleteImage);
        imageDeleteImage.setTag(0);
        // Click handlers are attached only when the main database type is SQLite2 or MySQL;
        // otherwise the image is display-only and the delete icon is hidden.
        if (Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 || Global.getTypeMain() == ArbSQLClass.TypeSQL.MySQL) {
            imageCard1.setOnClickListener(new image_click());
            imageDeleteImage.setOnClickListener(new image_click());
        } else
            imageDeleteImage.setVisibility(View.GONE);

        loadImage1(screenLogoGUID);
    }

    private class image_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag must hold an Integer. Tag 2 opens the file manager with an extra argument
            // and sets the size label to 40*40 for the sunmiT1mini screen, otherwise 500*500.
            int tag = (Integer) v.getTag();
            if (tag == 2) {
                Global.openFileManger(SettingServer.this, 4);
                TextView textCardImage = (TextView) findViewById(R.id.textCardImage);
                if (spinnerScreen.getIndex() == Const.sunmiT1mini)
                    textCardImage.setText(getLang(R.string.customer_screen) + "\n40*40");
                else
                    textCardImage.setText(getLang(R.string.customer_screen) + "\n500*500");
            } else if (tag == 1) {
                Global.openFileManger(SettingServer.this);
            } else if (tag == 0) {
                // The stored image is removed, then loading with the reset GUID shows the
                // placeholder whenever no bitmap is found for it.
                deleteImage1();
                loadImage1("00000000-0000-0000-0000-000000000000");
            }
        }
    }

    private void deleteImage1() {
        try {
            // If deleting throws, screenLogoGUID keeps its old value because the reset below is
            // skipped.
            ArbDbSdcard.deleteImage(screenLogoGUID);
            screenLogoGUID = "00000000-0000-0000-0000-000000000000";
        } catch (Exception e) {
            Global.addError("Acc661", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5 with RESULT_OK is handled here; other results go only to the parent.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            try {
                bmpCard1 = ArbImage.getBitmapSdcard(this, data);
                if (bmpCard1 != null) {
                    imageCard1.setImageBitmap(bmpCard1);
                    findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);

                    // Each picked image gets a new GUID, so it is saved under a fresh name.
                    screenLogoGUID = Global.newGuid();
                    saveImage1();
                }
            } catch (Exception e) {
                Global.addError("Acc657", e);
            }
        }
    }

    private void loadImage1(String nameImage) {
        try {
            Bitmap bmp = ArbDbSdcard.loadImageSystem(nameImage);
            if (bmp == null) {
                // A null bitmap means nothing is stored under that name, so the placeholder
                // drawable is shown and the delete row is hidden.
                imageCard1.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage).setVisibility(View.GONE);
            } else {
                imageCard1.setImageBitmap(bmp);
                findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);
            }
            // Clearing the bitmap keeps a later saveImage1 from writing an earlier pick.
            bmpCard1 = null;
        } catch (Exception e) {
            Global.addError("Acc658", e);
        }
    }

    private void saveImage1() {
        try {
            if (bmpCard1 != null) {
                // The target size is 40 by 40 for the sunmiT1mini screen and 500 by 500 otherwise.
                // The bitmap is resized only when both width and height differ from the target,
                // e.g. 800 by 600 becomes 500 by 500 but 500 by 300 is kept.
                if (spinnerScreen.getIndex() == Const.sunmiT1mini) {
                    if (bmpCard1.getWidth() != 40 && bmpCard1.getHeight() != 40)
                        bmpCard1 = ArbImage.getResizedBitmap(bmpCard1, 40f, 40f);
                } else if (bmpCard1.getWidth() != 500 && bmpCard1.getHeight() != 500)
                    bmpCard1 = ArbImage.getResizedBitmap(bmpCard1, 500f, 500f);

                // Saved under the GUID set just before this call, which loadImage1 uses to find it
                // again.
                ArbDbSdcard.saveImageSystem(bmpCard1, screenLogoGUID);
            }
        } catch (Exception e) {
            Global.addError("Acc660", e);
        }
    }

    // End -------------------------------------------------------------------------

}
