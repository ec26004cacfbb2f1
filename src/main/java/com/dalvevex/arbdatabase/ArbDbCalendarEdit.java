package com.dalvevex.arbdatabase;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.DatePicker;

import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;

import java.util.Calendar;

public class ArbDbCalendarEdit extends ArbDbEditBut
{
    // Variable.
    private ArbDbStyleActivity act;
    private boolean isExecute = false;
    private int holdYear  = 2015;
    private int holdMonth = 1;
    private int holdDay  = 1;
    public String dateNow = "";

    private int holdHour   = 1;
    private int holdMinute = 1;

    // Constructor
    public ArbDbCalendarEdit(Context context) { super(context); }
    public ArbDbCalendarEdit(Context context, AttributeSet attrs) { super(context, attrs); }
    public ArbDbCalendarEdit(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /*------------------------------------------------------------------------------------------------------------*/
    // Initial control.
    public void execute(ArbDbStyleActivity act) {
        this.act = act;
        // The flag is set here but is not read anywhere in this class.
        this.isExecute = true;

        // Set the current date display.
        dateNow();
    }

    // Update the date in the text field.
    private void updateDisplay(int year, int month, int day) {
        try {
            // Set the date into a global variable.
            holdYear  = year;
            holdMonth = month;
            holdDay  = day;

            // Set the text display.
            String tmp = Integer.toString(year);
            // Months are held 0-based, so the text shows month+1 with a leading zero when needed.
            // For example, month 0 and day 5 in 2016 display as "2016-01-05".
            if (Integer.toString(month+1).length() == 1) {
                tmp += "-0" + Integer.toString(month+1);
            }
            else {
                tmp += "-" + Integer.toString(month+1);
            }

            if (Integer.toString(day).length() == 1) {
                tmp += "-0" + Integer.toString(day);
            }
            else {
                tmp += "-" + Integer.toString(day);
            }
            dateNow = tmp;
            this.setText(tmp);
        }
        catch (Exception ex) {
            ArbDbGlobal.addError("DB112", ex);
        }
    }

    // Display Calendar.
    private void showDialog() {
        try {
            // Create the calendar
            new DatePickerDialog (act, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    holdYear  = year;
                    holdMonth = month;
                    holdDay  = day;
                    updateDisplay(holdYear, holdMonth, holdDay);
                }
            }, holdYear, holdMonth, holdDay).show();
        }
        catch (Exception ex) {
            ArbDbGlobal.addError("DB113", ex);
        }
    }

    // Set the date to the first day of the held year.
    public void startYear () {
        // Month 0 is January in Calendar numbering.
        updateDisplay(holdYear, 0, 1);
    }

    // Set the date to the configured beginning date.
    public void startYearReport () {
        setDate(ArbDbSetting.beginningDate);
    }

    // Set the date to the first day of the given month of the current year.
    public void startMonth (int month) {
        Calendar c = Calendar.getInstance();
        int thisYear  = c.get(Calendar.YEAR);
        updateDisplay(thisYear, month, 1);
    }

    // Set the date to the first day of the current month.
    public void startMonth () {
        Calendar c = Calendar.getInstance();
        int thisYear  = c.get(Calendar.YEAR);
        int thisMonth = c.get(Calendar.MONTH);
        updateDisplay(thisYear, thisMonth, 1);
    }

    // Sets the current date.
    public void dateNow () {
        try {
            // Get the current date.
            Calendar c = Calendar.getInstance();
            int thisYear  = c.get(Calendar.YEAR);
            int thisMonth = c.get(Calendar.MONTH);
            int thisDay   = c.get(Calendar.DAY_OF_MONTH);

            // Get the current time.
            int thisHour  = c.get(Calendar.HOUR_OF_DAY);
            int thisMinute = c.get(Calendar.MINUTE);

            // Update the display.
            updateDisplay(thisYear, thisMonth, thisDay);
            updateDisplayTime(thisHour, thisMinute);
        }
        catch (Exception ex) {
            ArbDbGlobal.addError("DB105", ex);
        }
    }

    // Add a day.
    public void incDay (int day) {
        // The date is passed with a midnight time so that ArbDateTime can parse it. The result is
        // read back through setDate, which ignores the time part.
        setDate(ArbDateTime.incDay(getDate(), day));
    }

    // Add a month.
    public void incMonth (int month) {
        setDate(ArbDateTime.incMonth(getDate(), month));
    }

    // Bring back the date without time.
    public String getDateNoTime () {
        // Each getter first re-reads the text field, so edits typed by hand are normalized and
        // stored in dateNow before use.
        dateNow = getChangeDate();
        return dateNow;
    }

    // Bring back the date plus the earliest time.
    public String getDate () {
        dateNow = getChangeDate();
        // The start-of-day suffix makes this usable as the lower bound of a date range, while
        // getDateEnd gives the matching upper bound.
        return dateNow + " 00:00:00";
    }

    // Bring back the date plus the latest time.
    public String getDateEnd () {
        dateNow = getChangeDate();
        return dateNow + " 23:59:59";
    }

    // Bring back the date, plus time.
    public String getDateTime () {
        try {
            dateNow = getChangeDate();
            return dateNow + " " + getChangeTime();
        }
        catch (Exception ex) {
            ArbDbGlobal.addError("DB106", ex);
            return dateNow;
        }
    }

    public String getStartMonth () {
        try {
            dateNow = getChangeDate();
            // The first eight characters of a normalized date are "yyyy-MM-", so appending "01"
            // gives the first day of the month, for example "2016-03-01 00:00:00".
            return dateNow.substring(0,8) + "01" + " 00:00:00";
        }
        catch (Exception e) {
            ArbDbGlobal.addError("DB115", e);
            return dateNow;
        }
    }

    // Set the date plus time.
    public void setDateTime (String dateTime) {
        try {
            dateTime = dateTime.trim();
            int pos = dateTime.indexOf(" ");
            // A space at index 10 means the text starts with a full yyyy-MM-dd date; any other
            // layout is handed to setDate whole, so its time part is ignored and the held time is
            // kept.
            if (pos != 10) {
                setDate(dateTime);
            }
            else {
                String date = dateTime.substring(0, pos).trim();
                String time = dateTime.substring(pos + 1, dateTime.length()).trim();

                setDate(date);
                setTime(time);
            }
        }
        catch (Exception ex) {
            ArbDbGlobal.addError("DB115", ex);
            dateNow();
        }
    }

    // Set the date.
    public void setDate (String tmpDate) {
        try {
            // Assigning date into integer
            int pos = tmpDate.indexOf("-");
            // The year must be exactly four digits before the first dash; otherwise the control
            // falls back to today's date rather than guessing.
            if (pos != 4) {
                dateNow();
            }
            else {
                String textYear = tmpDate.substring(0, pos);
                String next = tmpDate.substring(pos + 1, tmpDate.length());

                pos = next.indexOf("-");
                String textMonth = next.substring(0, pos);
                next = next.substring(pos+1, next.length());

                String textDay = "";
                pos = next.indexOf(" ");
                if (pos > 0) {
                    textDay = next.substring(0, pos);
                    next = next.substring(pos+1, next.length());
                }
                else {
                    textDay = next;
                }

                int newYear  = ArbConvert.StrToInt(textYear, holdYear);
                // The month in the text is 1-based, while the held month is 0-based as in
                // Calendar, so the fallback adds one and the call below subtracts it again. For
                // example, "2016-03-07" is held as year 2016, month 2, day 7.
                int newMonth = ArbConvert.StrToInt(textMonth, holdMonth + 1);
                int newDay   = ArbConvert.StrToInt(textDay, holdDay);
                updateDisplay(newYear,newMonth-1,newDay);
            }
        }
        catch (Exception ex) {
            ArbDbGlobal.addError("DB115", ex);
            dateNow();
        }
    }

    // Read the date from the text field and normalize it to yyyy-MM-dd.
    private String getChangeDate () {
        // Declaration of variables.
        String textSql = "";
        int year=2015;
        int month=0;
        int day=0;
        String tmp="";
        String next="";

        try {
            // Extract a date from a text box.
            textSql = getText().toString().trim();

            // Assigning date into integer
            int pos = textSql.indexOf("-");
            // Text that does not start with a four-digit year returns the last normalized date, so
            // typing garbage reverts to the previous value.
            if (pos != 4) {
                return dateNow;
            }

            String textYear = textSql.substring(0, pos);
            next = textSql.substring(pos + 1, textSql.length());

            pos = next.indexOf("-");
            String textMonth = next.substring(0, pos);
            String textDay = next.substring(pos+1, next.length());

            pos = textDay.indexOf(" ");
            if (pos > 0) {
                int pos2 = pos + 1;
                textDay = textDay.substring(0, pos);
                next = textDay.substring(pos2 - 1, textDay.length());
            }

            // The month read here is 1-based, as typed, and is written back 1-based without the +1
            // used in updateDisplay.
            year  = ArbConvert.StrToInt(textYear);
            month = ArbConvert.StrToInt(textMonth);
            day   = ArbConvert.StrToInt(textDay);

            // An out-of-range day becomes 1, but it is not checked against the month's length, so
            // "2016-02-31" passes through unchanged.
            if (day > 31 || day < 1) {
                day = 1;
            }
            // Use date is 1-9
            tmp = Integer.toString(day);
            if (day <= 9) {
                tmp = "0" + tmp;
            }
            tmp = "-" + tmp;

            // An out-of-range month becomes January. For example, "2016-13-05" normalizes to
            // "2016-01-05".
            if (month > 12 || month < 1) {
                month = 1;
            }

            // Use month 1-9
            tmp = Integer.toString(month) + tmp;
            if (month <= 9) {
                tmp = "0" + tmp;
            }
            tmp = "-" + tmp;

            // Years before 2000 are clamped to 2000.
            if (year < 2000) {
                year = 2000;
            }

            tmp = Integer.toString(year) + tmp;

            return tmp;
        }
        catch (Exception ex) {
            return dateNow;
        }
    }

    // Set the time with a value.
    public void setTime (String tmpTime) {
        try {
            // Assigning time into integer.
            int pos = tmpTime.indexOf(":");
            // The hour must be exactly two digits before the colon; otherwise the held time is
            // reset to the current time.
            if (pos != 2) {
                timeNow();
            }
            else {
                String textHour = tmpTime.substring(0, pos);
                String next = tmpTime.substring(pos + 1, tmpTime.length());
                String textMinute = next;

                pos = next.indexOf(":");
                // Seconds, if present, are dropped; only the hour and minute are held.
                if (pos == 2) {
                    textMinute = next.substring(0, pos);
                }

                int newHour   = ArbConvert.StrToInt(textHour, holdHour);
                int newMinute = ArbConvert.StrToInt(textMinute, holdMinute);
                updateDisplayTime(newHour, newMinute);
            }
        }
        catch (Exception ex) {
            timeNow();
        }
    }

    // Store the held time.
    private void updateDisplayTime(int hour, int minute) {
        holdHour   = hour;
        holdMinute = minute;
    }

    // Set current time.
    public void timeNow() {
        // Get the current time.
        Calendar c = Calendar.getInstance();
        int thisHour  = c.get(Calendar.HOUR_OF_DAY);
        int thisMinute = c.get(Calendar.MINUTE);
        updateDisplayTime(thisHour, thisMinute);
    }

    // Format the held time as HH:mm:00.
    private String getChangeTime () {
        try {
            // The time is formatted from the held hour and minute, not from the text field, and
            // seconds are always "00". For example, hour 7 and minute 5 give "07:05:00".
            String tmp = "00:00:00";

            // Custom format.
            String tmpVal = Integer.toString(holdMinute);
            if (holdMinute <= 9) {
                tmpVal = "0" + tmpVal;
            }
            tmpVal = Integer.toString(holdHour) + ":" + tmpVal;

            if (holdHour <= 9) {
                tmpVal = "0" + tmpVal;
            }
            tmp = tmpVal + ":00";

            // Return values.
            return tmp;
        }
        catch (Exception ex) {
            return "00:00:00";
        }
    }

    // Load the calendar icon for the button if not loaded yet.
    @Override
    public void reloadImage () {
        // The drawable is loaded only once and reused on later reloads.
        if (bmpButton == null) {
            bmpButton = getResources().getDrawable(R.drawable.arb_db_calendar);
        }
    }

    // When clicking in the button.
    @Override
    public void clickButton () {
        // If in read only mode, do not do anything.
        if (this.isReadOnly) {
            return;
        }

        // Display the dialog box.
        showDialog();
        // The text colour is reset to black when the dialog opens, so a colour set elsewhere does
        // not stay on the chosen date.
        setTextColor(Color.BLACK);
    }

    // When focus is lost, normalize the entered date.
    @Override
    public void clickFocus (boolean hasFocus) {
        // Normalizing on focus loss rewrites hand-typed text into yyyy-MM-dd, or reverts it to the
        // last valid date.
        if (!hasFocus) {
            dateNow = getChangeDate();
            setText(dateNow);
        }
    }
}
