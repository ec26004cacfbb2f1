/*
 * Runs the company details screen: text fields, a large-logo checkbox and a branch selector mirror
 * inherited company values, and a card image is stored under companyGUID. onCreate assigns the
 * controls, prepares the branch selector, then startSettingComponent hides sections by demo state
 * and app mode and wires the image. setSettingComponent then fills the controls, and
 * writeSettingComponent reads them back. A picked image returns through onActivityResult, gets a
 * fresh companyGUID and is saved through ArbDbSdcard. The image can be deleted and reloaded
 * through image_click.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldavik.acclib.BranchsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbImage;

public class SettingCompany extends Setting {
    private ArbDBEditText editCompanyName;
    private ArbDBEditText editCompanyInformation;
    private ArbDBEditText editBranchInformation;
    private BranchsEdit editBranchDef;
    private ArbDBEditText editTaxNumber;
    private ArbDBEditText editPrinterInformation;
    private CheckBox checkLogoBig;
    /**
     * Assigned in setImageCompany rather than onCreate, so it is only usable after
     * startSettingComponent has run.
     */
    private ImageView imageCard1;
    /**
     * Holds the newly picked bitmap until saveImage1 stores it; loadImage1 clears it.
     */
    private Bitmap bmpCard1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_company);
        try {
            (findViewById(R.id.imageMenu)).setOnClickListener(new menu_click());
            TextView txtTitle = findViewById(R.id.textTitle);
            txtTitle.setText(R.string.company_setting);
            txtTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            txtTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);
            checkLogoBig = findViewById(R.id.checkLogoBig);
            editCompanyName = findViewById(R.id.editCompanyName);
            editCompanyInformation = findViewById(R.id.editCompanyInformation);
            editBranchInformation = findViewById(R.id.editBranchInformation);
            editTaxNumber = findViewById(R.id.editTaxNumber);
            editPrinterInformation = findViewById(R.id.editPrinterInformation);
            editBranchDef = findViewById(R.id.editBranchDef);
            // The branch selector is prepared here, before setSettingComponent gives it the stored
            // branch GUID.
            editBranchDef.execute(this);
            startSettingComponent();
            setSettingComponent();
        } catch (Exception ex) {
            Global.addError("Acc330", ex);
            errorSettingClose();
        }
    }

    private void startSettingComponent() {
        // In demo mode the logo option is disabled and both branch sections are hidden.
        if (ArbDbSecurity.isDemo()) {
            checkLogoBig.setEnabled(false);
            findViewById(R.id.layoutBranchDef).setVisibility(View.GONE);
            findViewById(R.id.layoutBranchInformation).setVisibility(View.GONE);
        }
        // Outside the five listed app modes, the company name, information, tax, printer and image
        // sections are hidden.
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 &&
                ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos &&
                ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
            findViewById(R.id.layoutCompanyName).setVisibility(View.GONE);
            findViewById(R.id.layoutCompanyInformation).setVisibility(View.GONE);
            findViewById(R.id.layoutTaxNumber).setVisibility(View.GONE);
            findViewById(R.id.layoutPrinterInformation).setVisibility(View.GONE);
            findViewById(R.id.layoutCompanyImage).setVisibility(View.GONE);
        }
        // SmartPos mode also hides both branch sections, even when the checks above kept them.
        if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos) {
            findViewById(R.id.layoutBranchDef).setVisibility(View.GONE);
            findViewById(R.id.layoutBranchInformation).setVisibility(View.GONE);
        }
        // Must run before setSettingComponent, because it assigns imageCard1 and loads the current
        // image.
        setImageCompany();
    }

    private void setSettingComponent() {
        checkLogoBig.setChecked(isLogoBig);
        editCompanyName.setText(companyName);
        editCompanyInformation.setText(companyInformation);
        editBranchInformation.setText(branchInformation);
        editBranchDef.setGUID(branchDef);
        editTaxNumber.setText(taxNumber);
        editPrinterInformation.setText(printerInformation);
    }

    @Override
    public void writeSettingComponent() {
        super.writeSettingComponent();
        try {
            isLogoBig = checkLogoBig.isChecked();
            companyName = editCompanyName.getStr();
            companyInformation = editCompanyInformation.getStr();
            branchInformation = editBranchInformation.getStr();
            // The branch is saved by GUID, not by displayed name.
            branchDef = editBranchDef.getGUID();
            taxNumber = editTaxNumber.getStr();
            printerInformation = editPrinterInformation.getStr();
        } catch (Exception ex) {
            Global.addError("Acc330", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 5 with RESULT_OK is handled here.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            try {
                bmpCard1 = ArbImage.getBitmapSdcard(this, data);
                // When the picked file gives no bitmap, the shown image and companyGUID stay
                // unchanged.
                if (bmpCard1 != null) {
                    imageCard1.setImageBitmap(bmpCard1);
                    findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);
                    // Each accepted pick gets a new GUID, so saveImage1 writes under a new key.
                    companyGUID = Global.newGuid();
                    saveImage1();
                }
            } catch (Exception ex) {
                Global.addError("Acc657", ex);
            }
        }
    }

    /**
     * Tells the two image views apart by tag: tag 1, the card image, opens the file manager; tag
     * 0, the delete icon, deletes the image and reloads the view.
     */
    private class image_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int tag = (int) v.getTag();
            if (tag == 1) {
                Global.openFileManger(SettingCompany.this);
            } else if (tag == 0) {
                deleteImage1();
                // Reloads with the same fixed id that deleteImage1 assigns, so the view shows
                // whatever is stored for it, or the placeholder.
                loadImage1("00000000-0000-0000-0000-000000000000");
            }
        }
    }

    private void loadImage1(String companyID) {
        try {
            Bitmap bmp;
            bmp = ArbDbSdcard.loadImageSystem(companyID);
            // With no stored image, the placeholder is shown and the delete option is hidden.
            if (bmp == null) {
                imageCard1.setImageResource(R.drawable.arb_db_image_card);
                findViewById(R.id.linearDeleteImage).setVisibility(View.GONE);
            } else {
                imageCard1.setImageBitmap(bmp);
                findViewById(R.id.linearDeleteImage).setVisibility(View.VISIBLE);
            }
            // Cleared so a bitmap from an earlier pick is not saved again.
            bmpCard1 = null;
        } catch (Exception ex) {
            Global.addError("Acc658", ex);
        }
    }

    private void saveImage1() {
        try {
            if (bmpCard1 != null) {
                // The image is resized to 500 by 250 before saving, the same size shown in the
                // card label.
                if (bmpCard1.getWidth() != 500 && bmpCard1.getHeight() != 250)
                    bmpCard1 = ArbImage.getResizedBitmap(bmpCard1, 500, 250);
                // Does nothing when no picked bitmap is pending.
                ArbDbSdcard.saveImageSystem(bmpCard1, companyGUID);
            }
        } catch (Exception ex) {
            Global.addError("Acc660", ex);
        }
    }

    private void deleteImage1() {
        try {
            // Removes the image stored under the current GUID, then resets companyGUID to the
            // fixed id.
            ArbDbSdcard.deleteImage(companyGUID);
            companyGUID = "00000000-0000-0000-0000-000000000000";
        } catch (Exception ex) {
            Global.addError("Acc661", ex);
        }
    }

    private void setImageCompany() {
        imageCard1 = findViewById(R.id.imageCard);
        imageCard1.setTag(1);
        TextView textCardImage = findViewById(R.id.textCardImage);
        String strText = textCardImage.getText().toString();
        // Appends the expected image size to the label text.
        strText += "\n" + "500*250";
        textCardImage.setText(strText);
        ImageView imageDeleteImage = findViewById(R.id.imageDeleteImage);
        imageDeleteImage.setTag(0);
        // Image picking and deleting are wired only for the SQLite2 and MySQL main database types.
        // Otherwise the delete icon is hidden and the card image does nothing when clicked.
        if (Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2 || Global.getTypeMain() == ArbSQLClass.TypeSQL.MySQL) {
            imageCard1.setOnClickListener(new image_click());
            imageDeleteImage.setOnClickListener(new image_click());
        } else {
            imageDeleteImage.setVisibility(View.GONE);
        }
        // Shows the image currently stored under companyGUID.
        loadImage1(companyGUID);
    }

}
