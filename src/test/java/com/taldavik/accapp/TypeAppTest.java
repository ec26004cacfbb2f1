/*
 * Checks which ModeApp and which start-app name each entry activity sets, by handing a built
 * activity to TypeApp.startTypeApp and reading both static results. The calls run in sequence
 * against the same static state, so each one also checks what is left over from the previous call.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;

import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mode each entry activity starts the app in, as ArbDbSecurity.getStartApp names it. */
@RunWith(RobolectricTestRunner.class)
public class TypeAppTest {

    @Test
    public void modeFollowsEntry() {
        assertStart(com.taldavik.smartpos.Main.class, ModeApp.SmartPos, "smartpos");
        assertStart(com.taldavik.delivery.Main.class, ModeApp.Delivery, "delivery");
        assertStart(com.taldavik.activation.Main.class, ModeApp.Business1, "activation");
        // after the activation tool, the accounting app must not keep its options
        assertStart(MainApp.class, ModeApp.Account, "acc");
    }

    private static void assertStart(Class<? extends MainApp> entry, ModeApp mode, String startApp) {
        // buildActivity(...).get() only creates the activity, with no lifecycle calls, so only
        // startTypeApp acts on it.
        TypeApp.startTypeApp(Robolectric.buildActivity(entry).get());
        assertEquals(mode, TypeApp.modeApp);
        assertEquals(startApp, ArbDbSecurity.getStartApp());
    }
}
