package com.taldavik.accapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * HR and clinic jobs (40 employees and HR cards, 41 attendance, 42 appointments and clinic) live in
 * modules the demo licence withholds: with the modules stored on in the company's options, the demo
 * still builds no HR, attendance or appointment screen into the main screen, and the general
 * settings keep the module switches locked.
 */
@RunWith(AppStart.NewProcess.class)
@Config(sdk = 35, qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HrJobsTest {
    @Test
    public void jobs40to42HrAndClinicWithheldInDemo() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        // the company's options as Setting.reloadSetting reads them: modules on, POS module off
        // (Account shows appointments only without it)
        Setting.isPartHR = Setting.isPartEMR = Setting.isPartAppointments = Setting.isPermanenceHR = true;
        Setting.isPartPos = false;

        menu(main, R.string.logout); // a single user logs in again by himself; the main screen is built anew
        AppStart.settle(30);
        assertFalse(Setting.isPartHR() || Setting.isPartEMR() || Setting.isPartAppointments());

        List<String> shown = new ArrayList<>();
        for (View button : AppStart.mainButtons(main)) shown.add(((TextView) button).getText().toString());
        assertTrue(shown.contains("Card customers supplier")); // the cards part itself is there
        for (int screen : new int[]{R.string.card_employees, R.string.employee_permanence, R.string.card_permanences,
                R.string.permanence_report, R.string.appointments, R.string.card_appointments})
            assertFalse(Global.getLang(screen), shown.contains(Global.getLang(screen)));

        // Settings & tools > General setting: the module switches cannot be turned in the demo
        menu(main, R.string.settings_tools);
        Activity settings = AppStart.open(shadowOf(main).getNextStartedActivity()).get();
        for (View tile : buttons(settings.getWindow().getDecorView()))
            if (((TextView) tile).getText().toString().equals(Global.getLang(R.string.general_setting))) tile.performClick();
        AppStart.settle(3);
        Activity general = AppStart.open(shadowOf(settings).getNextStartedActivity()).get();
        assertEquals(SettingGeneral.class, general.getClass());
        for (int module : new int[]{R.id.checkPartHR, R.id.checkPartEMR, R.id.checkPartAppointments})
            assertFalse(general.findViewById(module).isEnabled());
    }

    /** With no appointments, the diary lists every day of the month the user picks, not of today's month. */
    @Test
    public void appointmentDiaryListsThePickedMonth() throws Exception {
        MainApp main = AppStart.start(MainApp.class.getName(), false);
        Activity diary = AppStart.open(new Intent(main, Appointments.class)).get();
        ((CalendarEdit) diary.findViewById(R.id.editDate)).setDate("2020-02-10");
        AppStart.settle(3);
        ViewGroup days = diary.findViewById(R.id.layoutDay);
        assertEquals(29, days.getChildCount());
        assertEquals("2020-02-01", ((TextView) days.getChildAt(0).findViewById(R.id.textDateDay)).getText().toString());
    }

    /** Clicks the title-bar menu row of that name. */
    private static void menu(MainApp main, int name) throws Exception {
        main.findViewById(R.id.imageMenu).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int row = 0; row < menu.getListView().getCount(); row++)
            if (menu.getListView().getItemAtPosition(row).toString().equals(Global.getLang(name))) {
                menu.performItemClick(row);
                AppStart.settle(3);
                return;
            }
        throw new AssertionError("no menu row " + Global.getLang(name) + " in " + Arrays.toString(new Object[]{menu.getListView().getAdapter()}));
    }

    private static List<View> buttons(View view) {
        List<View> buttons = new ArrayList<>();
        if (view.getId() == R.id.arb_db_button_main && view.isShown()) buttons.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        return buttons;
    }
}
