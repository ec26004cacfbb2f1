/*
 * Parses database date texts, shifts dates by days or months through Calendar, and reads year and
 * day-of-year numbers. The string versions parse only the first ten characters, add through the
 * same Calendar helper and write the date back in the same pattern. All Calendar work uses the
 * device's default time zone and calendar.
 */
package com.dalvevex.arbstandard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic on Date values and on database texts "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
 */
public class ArbDateTime {

    //------------------------------------------------------------------------------------------------
    public static Date strToDate(String text) throws ParseException {
        //--------------------------------------------------------------------------------------------
        text = text.trim();
        // Any text longer than ten characters after trimming is taken as date plus time; that
        // pattern must then match, or ParseException reaches the caller.
        if (text.length() > 10)
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text);
    }
    //------------------------------------------------------------------------------------------------
    public static Date addDay(Date date, int day) {
        //--------------------------------------------------------------------------------------------
        return add(date, Calendar.DAY_OF_MONTH, day);
    }
    //------------------------------------------------------------------------------------------------
    public static Date addMonth(Date date, int month) {
        //--------------------------------------------------------------------------------------------
        return add(date, Calendar.MONTH, month);
    }
    //------------------------------------------------------------------------------------------------
    private static Date add(Date date, int field, int amount) {
        //--------------------------------------------------------------------------------------------
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries over into larger fields: one day added to day 31 of a 31-day month
        // gives day 1 of the next month, and one month added to day 31 gives the last day of a
        // shorter month.
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
    //------------------------------------------------------------------------------------------------
    public static int getYear(Date date) {
        //--------------------------------------------------------------------------------------------
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
    //------------------------------------------------------------------------------------------------
    public static int getDay(Date date) {
        //--------------------------------------------------------------------------------------------
        // The day within the year (1..366): the licence check counts remaining days with it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The count restarts at 1 each year, so a span across the new year needs getYear as well.
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
    //------------------------------------------------------------------------------------------------
    public static String incDay(String date, int day) {
        //--------------------------------------------------------------------------------------------
        return incDate(date, Calendar.DAY_OF_MONTH, day);
    }
    //------------------------------------------------------------------------------------------------
    public static String incMonth(String date, int month) {
        //--------------------------------------------------------------------------------------------
        return incDate(date, Calendar.MONTH, month);
    }
    //------------------------------------------------------------------------------------------------
    private static String incDate(String date, int field, int amount) {
        //--------------------------------------------------------------------------------------------
        // Only the "yyyy-MM-dd" part moves; a time part after it is kept as it is. Text that is
        // not a date comes back unchanged.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Non-lenient parsing rejects a month 13 or a day 32 instead of rolling it over, so
            // such text is returned unchanged.
            format.setLenient(false);
            // Text shorter than ten characters throws here and is also returned unchanged.
            String datePart = date.substring(0, 10);
            Date value = add(format.parse(datePart), field, amount);
            // The suffix from index 10, such as " 08:30:00", is appended as it was, so the time of
            // day never moves even when the date does.
            return format.format(value) + date.substring(10);
        } catch (Exception ex) {
            // Each failure is logged under this code in the message log before the original text
            // is returned.
            ArbGlobal.addError("ArbStandard110", ex);
            return date;
        }
    }
}
