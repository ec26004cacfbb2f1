/*
 * Starts each entry activity from a fresh install through AppStart.start and checks that it lands
 * in the right ModeApp, held in the static TypeApp.modeApp. It also checks that the main screen is
 * left with no dialog on top and that the licence is still the demo one. reachesMain tells the
 * modes apart by one label that must be present and one that must be missing.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Each entry starts on a new install, through its first-run choices and login, to the main screen
 * of its mode with that mode's buttons; the licence stays in demo. Delivery is a client of another
 * device's server: with none there it stops at the databases management, for the server's address.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void accounting() throws Exception {
        // Account has touch sales but not order delivery.
        reachesMain("com.taldavik.accapp.MainApp", ModeApp.Account, R.string.touch_sales, R.string.order_delivery);
    }

    @Test
    public void smartPos() throws Exception {
        // SmartPos shares touch sales with Account but has no chart of accounts.
        reachesMain("com.taldavik.smartpos.Main", ModeApp.SmartPos, R.string.touch_sales, R.string.chart_accounts);
    }

    @Test
    public void deliveryAsksForItsServer() throws Exception {
        AppStart.start("com.taldavik.delivery.Main", false);
        assertEquals(ModeApp.Delivery, TypeApp.modeApp);
        // The top dialog holds the database list, and the test stops there without reaching a main
        // screen.
        assertNotNull(AppStart.topDialog().findViewById(R.id.listDatabase));
        assertEquals("[]", AppStart.errors(0).toString());
    }

    @Test
    public void activation() throws Exception {
        reachesMain("com.taldavik.activation.Main", ModeApp.Business1, R.string.chart_accounts, R.string.touch_sales);
    }

    /** The main screen shows a button the mode has and none that only other modes have. */
    private static void reachesMain(String entry, ModeApp mode, int has, int lacks) throws Exception {
        MainApp main = AppStart.start(entry, false);
        assertEquals(mode, TypeApp.modeApp);
        // No first-run or login dialog is left open once start returns.
        assertNull(AppStart.topDialog());
        List<String> labels = new ArrayList<>();
        for (View button : AppStart.mainButtons(main)) labels.add(((TextView) button).getText().toString());
        // Passing all the labels as the message shows the whole screen when the check fails.
        assertTrue(labels.toString(), labels.contains(main.getLang(has)) && !labels.contains(main.getLang(lacks)));
        assertTrue(ArbDbSecurity.isDemo());
        assertEquals("[]", AppStart.errors(0).toString());
    }
}
