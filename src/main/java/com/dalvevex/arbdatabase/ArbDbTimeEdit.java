/*
 * A text field with a button for editing a time of day as a zero-padded "HH:mm" string, which
 * starts at the current clock time once execute is called. The button opens a time picker, and
 * both the picker and setTime write through updateDisplay, which stores the hour and minute and
 * rewrites the text and timeNow. When focus is lost or a value is read, getChangeTime re-parses
 * whatever the user typed. The getDateTime variants join that time to the first ten characters of
 * a date string.
 */
package com.dalvevex.arbdatabase;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TimePicker;

import com.dalvevex.arbstandard.ArbConvert;

import java.util.Calendar;

public class ArbDbTimeEdit extends ArbDbEditBut {

    /**
     * Context for the time picker dialog; it is set only by execute, so execute must run before
     * the button is clicked.
     */
    private ArbDbStyleActivity act;

    public ArbDbTimeEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ArbDbTimeEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbDbTimeEdit(Context context) {
        super(context);
    }

    private boolean isExecute = false;
    private int holdHour = 1;
    private int holdMinute = 1;
    public String timeNow = "";

    public void execute(final ArbDbStyleActivity fmain) {

        act = fmain;

        isExecute = true;
        timeNow();
    }

    public int getHour() {
        return holdHour;
    }

    public int getMinute() {
        return holdMinute;
    }

    /**
     * Pads each part to two digits. For example, h=9 and m=5 give "09:05", and h=14 and m=30 give
     * "14:30". It also keeps the values for the picker and for the getters.
     */
    private void updateDisplay(int h, int m) {
        String hourGet = "", minuteGet = "";

        holdHour = h;
        holdMinute = m;

        if (Integer.toString(h).length() == 1) hourGet = "0" + Integer.toString(h);
        else hourGet += Integer.toString(h);

        if (Integer.toString(m).length() == 1) minuteGet = hourGet + ":0" + Integer.toString(m);
        else minuteGet = hourGet + ":" + Integer.toString(m);

        setText(timeNow = minuteGet);
    }

    private void showDialog() {
        // The dialog opens at the held hour and minute, and the final false asks for the 12-hour
        // picker layout; the chosen time arrives as 0–23 in hourOfDay.
        TimePickerDialog timePickerDialog = new TimePickerDialog(act, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                updateDisplay(hourOfDay, minute);
            }
        }, holdHour, holdMinute, false);
        timePickerDialog.show();
    }

    public void timeNow() {
        Calendar calendar = Calendar.getInstance();
        updateDisplay(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public void setTime(int h, int m) {
        updateDisplay(h, m);
    }

    public String getTime() {
        timeNow = getChangeTime();
        return timeNow;
    }

    public String getDateTime() {
        timeNow = getChangeTime();
        String date = ArbDbGlobal.getDateNow();
        // Seconds are fixed at ":00" here and in the start variant, and at ":59" in the end
        // variant, so a start and end pair covers whole minutes.
        return date.substring(0, 10) + " " + timeNow + ":00";
    }

    public String getDateTimeStart(String date) {
        timeNow = getChangeTime();
        return date.substring(0, 10) + " " + timeNow + ":00";
    }

    public String getDateTimeEnd(String date) {
        timeNow = getChangeTime();
        return date.substring(0, 10) + " " + timeNow + ":59";
    }

    public void setDate(String dt) {
        // Takes the five characters starting at index 11 of a date-time string, which is where the
        // "HH:mm" part sits after a ten-character date and a separator.
        setTime(dt.substring(11, 16));
    }

    public void setTime(String value) {
        try {
            int i = value.indexOf(":");
            // The colon must be at index 2, so "7:05" falls back to the current time while "07:05"
            // is parsed.
            if (i != 2) {
                timeNow();
                return;
            }

            String h = value.substring(0, i), m = value.substring(i + 1, value.length());
            // Passes the held hour and minute as the second argument of each conversion.
            updateDisplay(ArbConvert.StrToInt(h, holdHour), ArbConvert.StrToInt(m, holdMinute));
        } catch (Exception ex) {
            timeNow();
        }
    }

    /**
     * Hour is the text before the first colon, and minute is the text after it, up to the first
     * space if there is one. For example, "7:5" gives hour 7 and minute 5, which become "07:05".
     * Any exception, such as no colon, returns the last stored timeNow.
     */
    private String getChangeTime() {
        try {
            String value = getText().toString().trim();
            int i = value.indexOf(":"), hour, minute = 0;

            hour = ArbConvert.StrToInt(value.substring(0, i));
            String str = value.substring(i + 1, value.length());

            i = str.indexOf(" ");
            if (i > 0) {
                minute = ArbConvert.StrToInt(str.substring(0, i));
                i++;
                str = str.substring(i - 1, str.length());
            } else {
                minute = ArbConvert.StrToInt(str);
            }

            value = Integer.toString(minute);
            if (minute <= 9) value = "0" + value;
            value = Integer.toString(hour) + ":" + value;
            if (hour <= 9) value = "0" + value;

            return value;

        } catch (Exception ex) {
            return timeNow;
        }
    }

    @Override
    public void reloadImage() {
        // Loads the button icon only once; later calls keep the drawable already held.
        if (bmpButton == null)
            bmpButton = getResources().getDrawable(R.drawable.arb_db_time);
    }

    @Override
    public void clickButton() {
        showDialog();
        setTextColor(Color.BLACK);
    }

    @Override
    public void clickFocus(boolean state) {
        // On losing focus the typed text is normalized, or restored to the last good time if it
        // cannot be parsed.
        if (!state)
            setText(timeNow = getChangeTime());
    }
}
