/*
 * Starts the Account main screen in a fresh process and drives every main button and every
 * title-bar menu row through opens, which clicks, waits for a reaction and closes whatever
 * appeared. Failures are gathered as text per button or row, so one run reports all of them, and
 * each test compares the list with "[]" using the count as its message. opens accepts a started
 * activity, a new dialog that is not a ProgressDialog, a progress dialog that came and went, or a
 * toast ending in the limited-service message, and it adds any new "Arb" log errors.
 */
package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Every button of the Account main screen and every row of its menu opens its screen (an activity
 * or a dialog) without an error or a throw; a screen the demo licence withholds tells the user so.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainButtonsTest {

    @Test
    public void eachAccountButtonOpensItsScreen() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        List<String> faults = new ArrayList<>();
        List<View> buttons = AppStart.mainButtons(main);
        for (View button : buttons)
            opens(main, ((TextView) button).getText().toString(), button::performClick, faults);
        assertEquals(buttons.size() + " buttons", "[]", faults.toString());
        // Checked after the faults, so an empty main screen, which would pass the loop with
        // nothing to do, still fails.
        assertTrue(buttons.size() > 0);
    }

    @Test
    public void eachMenuRowOpensItsScreen() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        List<String> faults = new ArrayList<>();
        // The menu is opened once only to count its rows, then dismissed.
        main.findViewById(R.id.imageMenu).performClick();
        int rows = ShadowListPopupWindow.getLatestListPopupWindow().getListView().getCount();
        ShadowListPopupWindow.getLatestListPopupWindow().dismiss();
        for (int row = 0; row < rows; row++) {
            // Reopened for every row because an item click closes the popup; the same index is
            // then read from the fresh popup.
            main.findViewById(R.id.imageMenu).performClick();
            ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
            String name = menu.getListView().getItemAtPosition(row).toString();
            if (name.equals(Global.getLang(R.string.acc_exit))) { // ends the process
                menu.dismiss();
                continue;
            }
            // Copied into an effectively final local so the lambda below can capture it.
            int position = row;
            if (name.equals(Global.getLang(R.string.logout))) { // a single user logs in again by himself
                menu.performItemClick(position);
                AppStart.settle(30);
                // For logout, success means the main buttons are back after the wait.
                if (AppStart.mainButtons(main).isEmpty()) faults.add(name + ": no main screen after");
            } else {
                opens(main, name, () -> menu.performItemClick(position), faults);
            }
        }
        assertEquals(rows + " rows", "[]", faults.toString());
    }

    /**
     * Clicks, then opens the activity it starts or closes the dialog it shows (a wait dialog that
     * goes by itself is the screen of a job), and lists what went wrong.
     */
    private static void opens(MainApp main, String name, Runnable click, List<String> faults) throws Exception {
        // Log and toast counts taken before the click, so only entries added after it are judged.
        int log = ShadowLog.getLogsForTag("Arb").size(), toasts = ShadowToast.shownToastCount();
        Dialog before = AppStart.topDialog();
        boolean waited = false;
        click.run();
        // Polls for up to ten seconds, calling AppStart.step each round, and stops at the first
        // sign: an activity started, a new toast, a different top dialog that is not a
        // ProgressDialog, or a progress dialog seen earlier that has left the top back as it was.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            AppStart.step();
            Dialog top = AppStart.topDialog();
            if (shadowOf(main).peekNextStartedActivity() != null || ShadowToast.shownToastCount() != toasts
                    || top != before && !(top instanceof ProgressDialog) || waited && top == before) break;
            // Set after the exit check, so the wait dialog has to be seen on one round and gone on
            // a later one before the loop breaks on it.
            waited |= top instanceof ProgressDialog;
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        Dialog dialog = AppStart.topDialog();
        if (next != null) {
            // An intent with no component is not opened; one with a component is opened and then
            // closed.
            if (next.getComponent() != null) AppStart.close(AppStart.open(next));
        } else if (dialog != null && dialog != before) {
            dialog.dismiss();
            AppStart.settle(2);
        } else if (!waited && (ShadowToast.shownToastCount() == toasts
                || !ShadowToast.getTextOfLatestToast().endsWith(Global.getLang(R.string.meg_service_not_supported_limited)))) {
            faults.add(name + ": opens nothing"); // a screen the demo withholds says so
        }
        for (String error : AppStart.errors(log)) faults.add(name + ": " + error);
    }
}
