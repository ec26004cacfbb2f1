/*
 * Runs the screen that edits the backup options, with five checkboxes that mirror the inherited
 * backup flags. onCreate wires the title bar and assigns the checkboxes. It then calls
 * startSettingComponent to hide controls that do not apply to the device, app mode or database
 * connection, and setSettingComponent to load the flags into the checkboxes; writeSettingComponent
 * copies them back. The two folder buttons open the system document-tree picker with request codes
 * 11 and 12, and onActivityResult uses those codes to store the chosen URI. Failures are passed to
 * Global.addError instead of being thrown.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbstandard.ArbInternet;

public class SettingBackup extends Setting {
    private CheckBox checkAutoBackup;
    private CheckBox checkZipBackup;
    private CheckBox checkMemoryBackup;
    private CheckBox checkOneBackup;
    private CheckBox checkServerBackup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_backup);
        try {
            (findViewById(R.id.imageMenu)).setOnClickListener(new menu_click());
            TextView txtTitle = findViewById(R.id.textTitle);
            txtTitle.setText(R.string.backup_setting);
            txtTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            txtTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);
            checkAutoBackup = findViewById(R.id.checkAutoBackup);
            checkZipBackup = findViewById(R.id.checkZipBackup);
            checkMemoryBackup = findViewById(R.id.checkMemoryBackup);
            checkServerBackup = findViewById(R.id.checkServerBackup);
            checkOneBackup = findViewById(R.id.checkOneBackup);
            // Both calls use the checkbox fields, so they must come after the findViewById
            // assignments above. Visibility is adjusted first, then the saved values are loaded.
            startSettingComponent();
            setSettingComponent();
        } catch (Exception ex) {
            Global.addError("Acc330", ex);
            // Any failure during setup closes the screen through errorSettingClose.
            errorSettingClose();
        }
    }

    private void startSettingComponent() {
        TextView txtFilePath = findViewById(R.id.textPathFile);
        // The stored document path is shown when one has been chosen or the external directory is
        // directly writable. Otherwise the default path under the external directory is shown.
        if (!documentExternal.equals("") || ArbDbSdcard.canWriteDirectoryExternal()) {
            txtFilePath.setText(documentExternal);
        } else {
            txtFilePath.setText(ArbDbSdcard.getDirectoryExternal().getPath() + Const.defPath());
        }
        // Without an SD card, the SD card option and its folder button are hidden.
        if (ArbDbSdcard.getDirectorySDCard() == null) {
            checkMemoryBackup.setVisibility(View.GONE);
            findViewById(R.id.butDocumentSDCard).setVisibility(View.GONE);
        }
        // When the external directory is writable, the folder picker and its help button are not
        // needed, so both are hidden.
        if (ArbDbSdcard.canWriteDirectoryExternal()) {
            findViewById(R.id.butDocumentExternal).setVisibility(View.GONE);
            findViewById(R.id.butHelp).setVisibility(View.GONE);
        }
        // The backup section stays visible only in the five listed app modes.
        if (ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Account && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Business1 &&
                ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.POS && ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.SmartPos &&
                ArbDbTypeApp.modeApp != ArbDbTypeApp.ModeApp.Simplified) {
            findViewById(R.id.layoutTitleBackup).setVisibility(View.GONE);
            findViewById(R.id.layoutOptionBackup).setVisibility(View.GONE);
        }
        // A missing database connection also hides the section, and either check alone is enough
        // to hide it.
        if (ArbDbGlobal.con() == null) {
            findViewById(R.id.layoutTitleBackup).setVisibility(View.GONE);
            findViewById(R.id.layoutOptionBackup).setVisibility(View.GONE);
        }
    }

    /**
     * Copies the inherited flags into the checkboxes; writeSettingComponent does the reverse.
     */
    private void setSettingComponent() {
        checkAutoBackup.setChecked(isAutoBackup);
        checkZipBackup.setChecked(isZipBackup);
        checkMemoryBackup.setChecked(isMemoryBackup);
        checkServerBackup.setChecked(isDriveBackup);
        checkOneBackup.setChecked(isOneBackup);
    }

    @Override
    public void writeSettingComponent() {
        // The superclass writes its values first. If a line below throws, the fields assigned
        // before it keep their new values and the rest stay unchanged.
        super.writeSettingComponent();
        try {
            isAutoBackup = checkAutoBackup.isChecked();
            isZipBackup = checkZipBackup.isChecked();
            isMemoryBackup = checkMemoryBackup.isChecked();
            isDriveBackup = checkServerBackup.isChecked();
            isOneBackup = checkOneBackup.isChecked();
        } catch (Exception ex) {
            Global.addError("Acc330", ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Code 11 comes from clickDocumentSDCard and 12 from clickDocumentExternal. Other
            // codes, and results that are not RESULT_OK, are ignored.
            if (requestCode == 11 && resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
                // A null intent or URI throws here, and the catch below logs it.
                Uri uri = data.getData();
                // The chosen tree URI is stored as a string and also shown in the path label.
                setDocumentSDCard(uri.toString());
                TextView txtFilePath = findViewById(R.id.textPathFile);
                txtFilePath.setText(uri.toString());
            }
            if (requestCode == 12 && resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
                Uri uri = data.getData();
                setDocumentExternal(uri.toString());
                TextView txtFilePath = findViewById(R.id.textPathFile);
                txtFilePath.setText(uri.toString());
            }
        } catch (Exception ex) {
            Global.addError("Acc657", ex);
        }
    }

    public void clickHelp(View v) {
        try {
            // indexLangUser 1 opens the first video; any other value opens the second.
            if (indexLangUser == 1) {
                ArbInternet.openYoutube(this, "uK7Hm2d60qA");
            } else {
                ArbInternet.openYoutube(this, "LhaCByBCITI");
            }
        } catch (Exception ex) {
            Global.addError("Acc458", ex);
        }
    }

    public void clickAutoBackup(View v) {
        try {
            // Uses the current checkbox states for the server and one-backup options, not the
            // saved flags, so an unsaved tick affects this run.
            AppBackupAuto.excuteBackup(this, checkServerBackup.isChecked(), checkOneBackup.isChecked(), true);
        } catch (Exception ex) {
            Global.addError("Acc458", ex);
        }
    }

    public void clickPermissionsFilesAll(View view) {
        try {
            // All-files access exists only from Android R onward, so older versions return at
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
            // The settings page opens only while the permission is missing; the package URI points
            // it at this app.
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        } catch (Exception ex) {
            Global.addError("Acc458", ex);
        }
    }

    public void clickDocumentExternal(View v) {
        try {
            // The chosen folder comes back through onActivityResult with request code 12.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 12);
        } catch (Exception ex) {
            Global.addError("Acc458", ex);
        }
    }

    public void clickDocumentSDCard(View v) {
        try {
            // The chosen folder comes back through onActivityResult with request code 11.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, 11);
        } catch (Exception ex) {
            Global.addError("Acc458", ex);
        }
    }

}
