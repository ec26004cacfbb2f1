/*
 * Runs a camera barcode scan screen. onCreate inflates the layout, takes its DecoratedBarcodeView
 * and hands it to a CaptureManager, and the activity then forwards its lifecycle, state-saving and
 * permission callbacks to that manager. A torch listener keeps cameraFlashOn in step with the
 * torch and calls updateView to show the matching flash button, while toggleFlash only asks the
 * view to switch. Each method catches its own exceptions and passes them to ArbGlobal.addError
 * under its own Mes code.
 */
package com.dalvevex.arbbarcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.dalvevex.arbstandard.ArbGlobal;

public class ArbBarcodeActivity extends AppCompatActivity {

    /**
     * Error tags, one per method, so a logged exception shows which step failed.
     */
    public final String Mes001 = "Barcode001";
    public final String Mes002 = "Barcode002";
    public final String Mes003 = "Barcode003";
    public final String Mes004 = "Barcode004";
    public final String Mes005 = "Barcode005";
    public final String Mes006 = "Barcode006";
    public final String Mes007 = "Barcode007";
    public final String Mes008 = "Barcode008";
    public final String Mes009 = "Barcode009";

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private View turnflashOn;
    private View turnflashOff;
    /**
     * Written only by TorchEventListener, so it holds what the scanner view last reported, not
     * what was requested.
     */
    private boolean cameraFlashOn = false;

    public final String CAMERA_FLASH_ON = "CAMERA_FLASH_ON";

    /**
     * Each callback stores the new state before calling updateView, which reads it.
     */
    private class TorchEventListener implements DecoratedBarcodeView.TorchListener {
        private ArbBarcodeActivity activity;

        TorchEventListener(final ArbBarcodeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onTorchOn() {
            activity.cameraFlashOn = true;
            activity.updateView();
        }

        @Override
        public void onTorchOff() {
            activity.cameraFlashOn = false;
            activity.updateView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            barcodeScannerView = initializeContent();

            TorchEventListener listener = new TorchEventListener(this);
            barcodeScannerView.setTorchListener(listener);

            turnflashOn = findViewById(R.id.switch_flashlight_on);
            turnflashOff = findViewById(R.id.switch_flashlight_off);

            Intent intent = getIntent();
            // A missing or false extra leaves the torch off.
            if (intent.hasExtra(CAMERA_FLASH_ON))
            {
                if (intent.getBooleanExtra(CAMERA_FLASH_ON, false))
                {
                    barcodeScannerView.setTorchOn();
                    updateView();
                }
            }

            // If a step above throws, capture stays null; the lifecycle methods below then fail on
            // it and only log their Mes code.
            capture = new CaptureManager(this, barcodeScannerView);
            capture.initializeFromIntent(getIntent(), savedInstanceState);
            capture.decode();

        } catch (Exception e) {
            ArbGlobal.addError(Mes001, e);
        }
    }

    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.arb_barcode);
        return (DecoratedBarcodeView) findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            capture.onResume();
        } catch (Exception e) {
            ArbGlobal.addError(Mes002, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            capture.onPause();
        } catch (Exception e) {
            ArbGlobal.addError(Mes003, e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            capture.onDestroy();
        } catch (Exception e) {
            ArbGlobal.addError(Mes004, e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            capture.onSaveInstanceState(outState);
        } catch (Exception e) {
            ArbGlobal.addError(Mes005, e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception e) {
            ArbGlobal.addError(Mes006, e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // The scanner view gets the key first, and the default handling runs only if the view
            // does not consume it; an exception counts as not handled.
            return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            ArbGlobal.addError(Mes007, e);
            return false;
        }
    }

    /**
     * Takes a View so it can serve as a button click handler; the flag it reads is left for the
     * listener to update.
     */
    public void toggleFlash(View view) {
        try {
            if (cameraFlashOn) {
                barcodeScannerView.setTorchOff();
            } else {
                barcodeScannerView.setTorchOn();
            }
        } catch (Exception e) {
            ArbGlobal.addError(Mes008, e);
        }
    }

    /**
     * Exactly one button shows: the off-switch while the torch is on, otherwise the on-switch.
     */
    public void updateView() {
        try {
            if (cameraFlashOn) {
                turnflashOn.setVisibility(View.GONE);
                turnflashOff.setVisibility(View.VISIBLE);
            } else {
                turnflashOn.setVisibility(View.VISIBLE);
                turnflashOff.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ArbGlobal.addError(Mes009, e);
        }
    }

}
