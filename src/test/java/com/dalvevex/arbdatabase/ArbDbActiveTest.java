/*
 * Drives the activation dialog with a key that is not accepted and checks that nothing is
 * registered. It starts from a fresh BuyApp and a cleared stored key, types the key into editKey
 * and presses buttonActive. It then reads the app's demo state and the dialog's status text.
 */
package com.dalvevex.arbdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArbDbActiveTest {

    @Test
    public void wrongKeyLeavesTheAppInDemo() {
        ArbDbMainActivity main = Robolectric.buildActivity(ArbDbMainActivity.class).get();
        ArbDbGlobal.activity = main;
        ArbDbSecurity.buyApp = new ArbDbClass.BuyApp();
        ArbDbSetting.keyRegister = "";

        // Constructing ArbDbActive is enough to show its dialog; the test picks it up as the
        // latest dialog Robolectric recorded.
        new ArbDbActive(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editKey)).setText("V2_FFFFFF0123456789ABCDEF");
        dialog.findViewById(R.id.buttonActive).performClick();

        assertTrue(ArbDbSecurity.isDemo());
        assertEquals("", ArbDbSetting.keyRegister);
        // the demo allows a trial-sized count of bills, and the dialog still says so
        assertTrue(ArbDbConst.maxBillsDemo() < 100);
        String state = ((TextView) dialog.findViewById(R.id.textState)).getText().toString();
        // The status text must contain the demo bill limit written out in decimal digits.
        assertTrue(state.contains(Integer.toString(ArbDbConst.maxBillsDemo())));
    }
}
