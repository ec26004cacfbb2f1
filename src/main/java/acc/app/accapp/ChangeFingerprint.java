/*
 * Links a device to the account of the user in AppContext.userGUID through a fingerprint scan.
 * onCreate builds the screen and starts a scan at once. A successful scan stores this device's id
 * in fingerprintMac, and a failed scan or the delete icon clears it. Saving writes fingerprintMac
 * into the Mac column of that user's Users row. If the value is non-empty and exactly one other
 * user already holds it, the save is refused. fingerprintMac is the state shared by the reader
 * listeners, refreshView and both click handlers.
 */
package acc.app.accapp;

import common.FingerprintThread;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.DeviceUtil;
import acc.db.arbdatabase.FingerprintReader;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class ChangeFingerprint extends ArbBaseActivity {

    public ImageView deleteImage;
    public ImageView fingerprintImage;
    public TextView fingerprintText;
    /**
     * An empty string means no device is linked on this screen. The field starts empty, so saving
     * without a successful scan writes an empty Mac.
     */
    public String fingerprintMac = "";
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_fingerprint);
        try {
            setLayoutColorAndLang();

            TextView titleText = (TextView) findViewById(R.id.textTitle);
            titleText.setText(AppContext.getString(R.string.add_user_fingerprint));

            ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
            menuImage.setOnClickListener(new MenuClickListener());

            fingerprintText = (TextView) findViewById(R.id.textFingerprint);
            fingerprintImage = (ImageView) findViewById(R.id.imageFingerprint);
            deleteImage = (ImageView) findViewById(R.id.imageFingerprintDelete);
            deleteImage.setOnClickListener(new ClearFingerprintListener());

            startSetting();
            fingerprintText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The scan starts as soon as the screen opens, before the save button gets its
            // listener.
            startCapture();
            Button saveButton = (Button) findViewById(R.id.buttontSave);
            saveButton.setOnClickListener(new SaveFingerprintListener());
        } catch (Exception ex) {
            ArbGlobal.addError("Acc797", ex);
        }
    }
    public final void startCapture()
    {
        try {
            // Below API level 23 Android has no fingerprint API. The screen only shows a notice,
            // and no reader or thread is started.
            if (Build.VERSION.SDK_INT < 23) {
                fingerprintText.setText(AppContext.getString(R.string.mes_not_support_versions_android));
                return;
            }

            fingerprintText.setText(AppContext.getString(R.string.mes_please_press_fingerprint_button));
            fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_wait);

            FingerprintReader fingerprintReader = new FingerprintReader();
            // Status messages from the reader are shown unchanged in the text view.
            fingerprintReader.statusListener = new FingerprintReader.OnStatusListener() {
                @Override
                public void onStatus(String message) {
                    try {
                        fingerprintText.setText(message);
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc837", ex);
                    }
                }
            };
            // On success the stored value is this device's id from DeviceUtil, not data taken from
            // the scan. The delete icon is shown so the link can be removed.
            fingerprintReader.resultListener = new FingerprintReader.OnResultListener() {
                @Override
                public void onResult(String mes, boolean success) {
                    try {
                        if (success) {
                            fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_true);
                            fingerprintText.setText(mes);
                            fingerprintMac = DeviceUtil.getDeviceId(ChangeFingerprint.this);
                            deleteImage.setVisibility(View.VISIBLE);
                        } else {
                            fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_false);
                            fingerprintText.setText(mes);
                            // A failed scan clears the value, so a later save writes an empty Mac.
                            fingerprintMac = "";
                        }
                    } catch (Exception ex) {
                        ArbGlobal.addError("Acc838", ex);
                    }
                }
            };
            // Both listeners are assigned before listening starts, so they are in place for the
            // reader's first callback.
            fingerprintReader.startListening(this);

            FingerprintThread thread = new FingerprintThread(this);
            thread.start();
        } catch (Exception ex) {
            ArbGlobal.addError("Acc839", ex);
        }
    }
    /**
     * Shows one of three states from fingerprintMac. An empty value shows the neutral icon, hides
     * delete and prompts for a scan. This device's id shows the success icon and text. Any other
     * value shows the failure icon with delete visible, so that value can be cleared.
     */
    public final void refreshView()
    {
        try {
            if (fingerprintMac.equals("")) {
                fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint);
                deleteImage.setVisibility(View.GONE);
                fingerprintText.setText(AppContext.getString(R.string.mes_please_press_fingerprint_button));
            } else {
                if (fingerprintMac.equals(DeviceUtil.getDeviceId(ChangeFingerprint.this))) {
                    fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_true);
                    deleteImage.setVisibility(View.VISIBLE);
                    fingerprintText.setText(AppContext.getString(R.string.success));
                } else {
                    fingerprintImage.setImageResource(R.drawable.arb_db_fingerprint_false);
                    deleteImage.setVisibility(View.VISIBLE);
                    fingerprintText.setText(AppContext.getString(R.string.mes_please_press_fingerprint_button));
                }
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc840", ex);
        }
    }
    public final class ClearFingerprintListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view) {
            // Clearing only changes screen state; refreshView then takes its empty branch, and
            // nothing reaches the database until Save.
            fingerprintMac = "";
            refreshView();
        }
    }
    public final class SaveFingerprintListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view) {
            try {
                // The duplicate check runs only for a non-empty value. An empty fingerprintMac
                // goes straight to the update and clears this user's Mac.
                if(!fingerprintMac.equals("")) {
                    // Excludes the current user's own row, so saving a value this user already
                    // holds is not counted as a clash.
                    String filter = " GUID <> '" + AppContext.userGUID + "'"
                            + " and Mac = '" + fingerprintMac + "' ";

                    // The save is refused only when the count is exactly 1, and the message is
                    // shown three times before returning.
                    if (AppContext.getSystemDatabase().getCount("Users", filter) == 1) {
                        AppContext.showMessage(R.string.meg_place_device_fingerprint_user);
                        AppContext.showMessage(R.string.meg_place_device_fingerprint_user);
                        AppContext.showMessage(R.string.meg_place_device_fingerprint_user);
                        return;
                    }
                }

                // Updates the row whose GUID is AppContext.userGUID. The success message appears
                // only after execSQL returns, and any exception skips it and is logged.
                String sql = " update Users set "
                        + " Mac = '" + fingerprintMac + "' "
                        + " where GUID = '" + AppContext.userGUID + "' ";
                AppContext.getSystemDatabase().execSQL(sql);

                AppContext.showMessage(R.string.meg_save_successfully);
            } catch (Exception ex) {
                ArbGlobal.addError("Acc643", ex);
            }
        }
    }
}
