/*
 * Lets the signed-in user link this device's fingerprint id to their row in the Users table, or
 * clear that link. onCreate builds the screen and calls startFingerprint. startFingerprint runs an
 * ArbFingerprint scan and, at the same time, starts a background load of the stored Mac value. The
 * scan callbacks, that background load and the delete button all write the shared macFingerprint
 * field, and reloadFingerprint redraws the screen from it. Nothing reaches the database until
 * Save, which blocks a device id that another user already holds and otherwise writes
 * macFingerprint into the user's row.
 */
package com.taldavik.accapp;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbFingerprint;

public class ChangeFingerprint extends ArbDbStyleActivity {
    private TextView textFingerprint;
    private ImageView imageFingerprint;
    private ImageView imageFingerprintDelete;
    
    /**
     * The fingerprint id that Save will write, where empty means "no link". The scan result sets
     * it to this device's id, a non-empty stored value from the database replaces it, and the
     * delete button empties it.
     */
    private String macFingerprint = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_fingerprint);

        try {
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            ((TextView) findViewById(R.id.textTitle)).setText(Global.getLang(R.string.add_user_fingerprint));
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new close_click());

            textFingerprint = (TextView) findViewById(R.id.textFingerprint);
            imageFingerprint = (ImageView) findViewById(R.id.imageFingerprint);

            imageFingerprintDelete = ((ImageView) findViewById(R.id.imageFingerprintDelete));
            imageFingerprintDelete.setOnClickListener(new fingerprint_delete_click());

            super.startSetting();            
            textFingerprint.setGravity(Gravity.CENTER);
            // The scan starts before the Save listener is attached, so the screen is already
            // waiting for a finger when it appears.
            startFingerprint();
            ( (Button) findViewById(R.id.buttontSave) ).setOnClickListener(new save_clicker());
        } catch (Exception e) {
            // Any failure while building the screen is only logged, so the activity stays open
            // with whatever views were set up before the failure.
            Global.addError("Acc797", e);
        }
    }    
    private void reloadMac(){
        // Load the stored fingerprint id of the current user in the background
        new Thread(){
            public void run(){
                try{
                    Global.sleepThread(1000);
                    String macDBStr = Global.con().getValueStr("Users", "Mac", "GUID = '" + Global.userGUID  +  "'", "");
                    // An empty stored value returns early. macFingerprint is left as it is and the
                    // screen is not redrawn, so a scan result that already arrived is kept.
                    if( macDBStr.equals("") ) return;
                    macFingerprint = macDBStr;
                    // The query runs on a worker thread, but reloadFingerprint changes views, so
                    // the redraw is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadFingerprint();
                        }
                    });
                }catch (Exception e){
                    Global.addError("Acc346", e);
                }
            }
        }.start();
        
    }    
    public void startFingerprint() {
        try {
            // Android's fingerprint API needs API 23 (M). On older versions and in demo mode, only
            // a message is shown: no scan starts and the stored value is never loaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                textFingerprint.setText( Global.getLang( R.string.mes_not_support_versions_android ) );
            }else
            if (ArbDbSecurity.isDemo()){
                textFingerprint.setText(Global.getLang(R.string.meg_service_not_supported_limited));
            } else {
                textFingerprint.setText(Global.getLang(R.string.mes_please_press_fingerprint_button));
                imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_wait);
                ArbFingerprint arbFingerprint = new ArbFingerprint();
                // Passes each status text from the scanner straight into the label.
                arbFingerprint.setOnSettMes(new ArbFingerprint.OnSetMes() {
                    @Override
                    public void onSetMes(String mes) {
                        try {
                            textFingerprint.setText( mes );
                        }catch (Exception e){
                            Global.addError("Acc837", e);
                        }
                    }
                });
                // On success, the id saved is ArbDbSecurity's fingerprint id for this device, not
                // the callback text, which is only displayed. On failure, macFingerprint is
                // emptied, so a later Save clears the user's link.
                arbFingerprint.setOnSettFingerprint(new ArbFingerprint.OnSetFingerprint() {
                    @Override
                    public void onSetFingerprint(boolean isSuccess, String arg1) {
                        try {
                            if(isSuccess){
                                imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_true);
                                textFingerprint.setText( arg1 );
                                macFingerprint = ArbDbSecurity.getFingerprintID( ChangeFingerprint.this );
                                imageFingerprintDelete.setVisibility( View.VISIBLE );
                            }else {
                                imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_false);
                                textFingerprint.setText(arg1);
                                macFingerprint = "";
                            }
                        }catch (Exception e){
                            Global.addError("Acc838", e);
                        }
                    }
                });
                arbFingerprint.excute(ChangeFingerprint.this);
                // Starts after the scan is set up. Its one-second delay means that a non-empty
                // stored value can arrive after a quick scan and replace it.
                reloadMac();                
            }    
        }catch (Exception e){
            Global.addError("Acc839", e);
        }
    }    
    /**
     * Has three display states. An empty id shows the neutral icon and hides delete. An id equal
     * to this device's shows success. Any other id shows the failure icon but keeps delete
     * visible, so a link to a different device can still be removed.
     */
    public void reloadFingerprint(){
        try {
            if( macFingerprint.equals("") ){
                imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint);
                imageFingerprintDelete.setVisibility( View.GONE );
                textFingerprint.setText(Global.getLang(R.string.mes_please_press_fingerprint_button));
            }else
            if( macFingerprint.equals( ArbDbSecurity.getFingerprintID( ChangeFingerprint.this ) ) ){
                imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_true);
                imageFingerprintDelete.setVisibility( View.VISIBLE );
                textFingerprint.setText(Global.getLang(R.string.success));
            }else{
                imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_false);
                imageFingerprintDelete.setVisibility( View.VISIBLE );
                textFingerprint.setText(Global.getLang(R.string.mes_please_press_fingerprint_button));
            }
        }catch (Exception e){
            Global.addError("Acc840", e);
        }

    }
    //region Listeners
    public class fingerprint_delete_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            macFingerprint = "";
            reloadFingerprint();
        }
    }    
    private class save_clicker implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                String condition;
                // The duplicate check runs only when setting an id; saving an empty id, which
                // clears the link, skips it.
                if( !macFingerprint.equals("") )
                {
                    condition = " GUID <> '" + Global.userGUID  +  "' and Mac = '" + macFingerprint  + "' ";

                    // Save is blocked when the count of other users whose Mac equals this id is
                    // exactly 1. For example, if one other user already linked this device, the
                    // count is 1, so the message shows and nothing is written.
                    if (Global.con().getCount("Users", condition) == 1) {
                        Global.showMes(R.string.meg_place_device_fingerprint_user);
                        Global.showMes(R.string.meg_place_device_fingerprint_user);
                        Global.showMes(R.string.meg_place_device_fingerprint_user);
                        return;
                    }
                }
                // Overwrites the current user's Mac with macFingerprint, so an empty value removes
                // the link.
                condition = " update Users set " +
                        " Mac = '" + macFingerprint  + "' " +
                        " where GUID = '" + Global.userGUID + "' " ;

                // The success message appears only when execute reports true; a false result
                // passes with no message.
                if( Global.con().execute(condition) )
                    Global.showMes( R.string.meg_save_successfully );
            } catch (Exception e) {
                Global.addError("Acc643", e);
            }
        }
    }    
    //endregion    
}
