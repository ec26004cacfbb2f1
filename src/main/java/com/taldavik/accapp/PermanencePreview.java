/*
 * Turns a flat list of attendance punches, sorted by employee and time, into a grouped timesheet:
 * one summary row per employee, followed by one row per day. endReloadAdapter walks the punches
 * once and treats them as alternating start and end times. It sums worked minutes per day and per
 * employee into a scratch table, then rebuilds the adapter's rows from that table and formats
 * hours and balances. timeToInt and intToTime convert between "HH:MM" strings and minute counts
 * for this pass. Column positions come from the ID fields, which must match the column order the
 * report defines.
 */
package com.taldavik.accapp;

import android.graphics.Color;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;

public class PermanencePreview extends ReportPreview {
    /**
     * Scratch table indexed [column][row]; it is filled during the grouping pass and copied back
     * into the adapter at the end.
     */
    private String[][] newRow;

    /**
     * Column indexes into adapter.Row; summary rows and day rows reuse the same columns with
     * different meanings, e.g. on a summary row hoursDayID shows the monthly hours.
     */
    private final int employeeID = 1,
            dateID = 2,
            timeID = 3,
            startTimeID = 4,
            endTimeID = 5,
            hoursID = 6,
            hoursDayID = 7,
            balanceID = 8,
            hoursMonthID = 9,
            system24HoursID = 10,
            permanenceGuidID = 11,
            employeeGuidID = 12,
            accountGuidID = 13;


    /**
     * Parses "HH:MM" by fixed character positions, e.g. "08:30" gives 8*60+30 = 510 minutes; any
     * exception, such as a string shorter than five characters, yields 0.
     */
    public int timeToInt(String val) {
        int result = 0;
        try {
            result = ArbConvert.StrToInt(val.substring(0, 2)) * 60 + ArbConvert.StrToInt(val.substring(3, 5));
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Formats a minute count as HH:MM, with hours allowed past 24, so 1500 gives "25:00". With
     * isDay, whole days are split off first and shown as their hour total in brackets, so 1500
     * gives "(24) 01:00". Callers pass the absolute value and add any minus sign themselves.
     */
    public String intToTime(long val, boolean isDay) {
        int hours = 0;
        int days = 0;
        String result = "";

        try {
            if (isDay) {
                while (val >= 1440) {
                    val -= 1440;
                    days++;
                }
                if (days > 0) {
                    result = "" + Integer.toString(days * 24);
                    result = "(" + result + ") ";
                }
            }

            while (val >= 60) {
                val -= 60;
                hours++;
            }

            int minut = (int) val;

            if (hours < 10)
                result += "0";
            result += Integer.toString(hours);
            result += ":";
            if (minut < 10)
                result += "0";
            result += Integer.toString(minut);

        } catch (Exception ex) {
        }
        return result;
    }

    public String intToTime(double val, boolean isDay) {
        // Truncates the fraction before formatting, so 90.9 minutes shows as 01:30.
        return intToTime((long) val, isDay);
    }

    public void endReloadAdapter(PreviewAdapter adapter) {
        super.endReloadAdapter(adapter);

        try {


            // Sized at twice the source, because each input punch adds at most one header row
            // and one day row.
            newRow = new String[adapter.Row.length][adapter.Row[1].length * 2];

            // Per-row text and background colors, indexed by output row and later copied into
            // adapter.color and adapter.background.
            int[] colorRow = new int[adapter.Row[1].length * 2];
            int[] backgroundRow = new int[adapter.Row[1].length * 2];

            // Every cell starts as an empty string, because later steps test for "" to choose
            // between setting a value and appending it after "/".
            for (int y = 0; y < newRow[1].length; y++)
                for (int x = 0; x < newRow.length; x++) {
                    newRow[x][y] = "";
                    colorRow[y] = Color.WHITE;
                    backgroundRow[y] = 0xFFF4F4F4;
                }

            String tempEmployee = "",
                    tempDate = "",
                    tempTime = "";

            // tempY is the last output row written and starts at -1, so the first summary row
            // lands on row 0. tempTotalID points at the current employee's summary row, and the
            // two value fields are running minute sums for the current day and employee.
            int tempY = -1,
                    tempDayValue = 0,
                    tempTotalValue = 0,
                    tempTotalID = 0;

            // isNewTime is true while the next punch is expected to be an end time; it flips after
            // every punch.
            boolean isNewTime = false,
                    isSystem24Hours = true;

            for (int x = 0; x < adapter.Row[0].length; x++) {

                // Dates are normalised in place first, so day changes are detected on the
                // formatted value.
                adapter.Row[dateID][x] = ArbDbFormat.date(adapter.Row[dateID][x]);

                // A new employee opens a summary row and resets pairing, so an unmatched start
                // left by the previous employee gets no error mark. Clearing tempDate forces a day
                // row for the first punch.
                if (!adapter.Row[employeeID][x].equals(tempEmployee)) {
                    tempY++;
                    tempTotalID = tempY;

                    isNewTime = false;
                    tempDate = "";
                    tempTotalValue = 0;

                    newRow[employeeID][tempY] = adapter.Row[employeeID][x];
                    newRow[hoursMonthID][tempY] = adapter.Row[hoursMonthID][x];
                    newRow[accountGuidID][tempY] = adapter.Row[accountGuidID][x];
                    newRow[employeeGuidID][tempY] = adapter.Row[employeeGuidID][x];

                    // The 24-hour flag is read once per employee, from their first punch.
                    if (ArbConvert.StrToInt(adapter.Row[system24HoursID][x]) == 1)
                        isSystem24Hours = true;
                    else isSystem24Hours = false;

                    colorRow[tempY] = 0xFFFEFFFF;
                    backgroundRow[tempY] = 0xFF5EDF7D;

                    tempEmployee = adapter.Row[employeeID][x];

                }

                // an end time is expected but the date changed: check for an overnight shift
                if (isNewTime && !adapter.Row[dateID][x].equals(tempDate)) {

                    // A date change while an end is pending counts as an error unless the employee
                    // is on the 24-hour system, the punch is exactly one day later and the span is
                    // at most 1000 minutes. For example, 22:00 to 06:00 the next day gives
                    // 360+1440-1320 = 480 and passes.
                    boolean isError = true;

                    if (isSystem24Hours) {

                        if (isSystem24Hours) {

                            if (ArbDateTime.incDay(tempDate, 1).equals(adapter.Row[dateID][x])) {
                                isError = false;

                                int val = timeToInt(ArbDbFormat.time(tempTime));
                                int value = timeToInt(ArbDbFormat.time(adapter.Row[timeID][x]));
                                value = value + 1440 - val;
                                if (value > 1000)
                                    isError = true;

                            }

                        } else isError = false;

                    }

                    // On error the day row's end time is marked and the row colored. Clearing
                    // isNewTime makes the current punch be treated as a new start below.
                    if (isError) {
                        if (newRow[endTimeID][tempY].equals(""))
                            newRow[endTimeID][tempY] = Global.getLang(R.string.acc_error);
                        else
                            newRow[endTimeID][tempY] += "/" + Global.getLang(R.string.acc_error);

                        colorRow[tempY] = 0xFFE30613;
                        isNewTime = false;
                    }


                }

                if (!isNewTime) {
                    // A start punch on a new date opens a day row; several start-end pairs on one
                    // day share that row, with their times joined by "/".
                    if (!adapter.Row[dateID][x].equals(tempDate)) {

                        tempY++;
                        newRow[dateID][tempY] = adapter.Row[dateID][x];
                        newRow[hoursDayID][tempY] = adapter.Row[hoursDayID][x];
                        newRow[permanenceGuidID][tempY] = adapter.Row[permanenceGuidID][x];

                        tempDayValue = 0;
                        tempDate = adapter.Row[dateID][x];
                    }

                    // Remembered so the matching end punch can compute its duration.
                    tempTime = adapter.Row[timeID][x];

                    if (newRow[startTimeID][tempY].equals(""))
                        newRow[startTimeID][tempY] = ArbDbFormat.time(adapter.Row[timeID][x]);
                    else
                        newRow[startTimeID][tempY] += "/" + ArbDbFormat.time(adapter.Row[timeID][x]);

                } else {
                    // For an end punch the duration is end minus start in minutes, plus 1440 when
                    // the end falls on the next day; that end time is prefixed with "T".
                    int val = timeToInt(ArbDbFormat.time(tempTime));
                    int value = timeToInt(ArbDbFormat.time(adapter.Row[timeID][x]));

                    boolean isT = false;
                    if (!adapter.Row[dateID][x].equals(tempDate)) {
                        value = timeToInt(ArbDbFormat.time(adapter.Row[timeID][x])) + 1440;
                        isT = true;
                    }
                    value = value - val;

                    // The running totals are stored as plain minute strings after every pair; they
                    // are formatted only in the final pass.
                    tempDayValue = tempDayValue + value;
                    tempTotalValue = tempTotalValue + value;

                    newRow[hoursID][tempY] = Integer.toString(tempDayValue);
                    newRow[hoursID][tempTotalID] = Integer.toString(tempTotalValue);

                    String time = ArbDbFormat.time(adapter.Row[timeID][x]);
                    if (isT)
                        time = "T" + time;

                    if (newRow[endTimeID][tempY].equals(""))
                        newRow[endTimeID][tempY] = time;
                    else
                        newRow[endTimeID][tempY] += "/" + time;
                }

                isNewTime = !isNewTime;
            }


            // The adapter is resized to just the rows written, tempY + 1.
            adapter.Row = new String[newRow.length][tempY + 1];

            adapter.setRowCount(adapter.Row[1].length);

            for (int y = 0; y < adapter.Row[1].length; y++) {
                adapter.color[y] = colorRow[y];
                adapter.background[y] = backgroundRow[y];

                for (int x = 0; x < adapter.Row.length; x++) {

                    // Rows with a name in the employee column are summary rows; all others are day
                    // rows.
                    if (!newRow[employeeID][y].equals("")) {
                        if (hoursID == x) {
                            // The summary balance is total worked minutes minus monthly hours
                            // times 60. For example, 9000 minutes against 160 hours gives
                            // 9000-9600 = -600, shown as "-10:00".
                            double result = ArbConvert.StrToDouble(newRow[hoursID][y]) - (ArbConvert.StrToDouble(newRow[hoursMonthID][y]) * 60);
                            if (result < 0)
                                adapter.Row[balanceID][y] = "-" + intToTime(result * -1, false);
                            else adapter.Row[balanceID][y] = intToTime(result, false);

                            // On summary rows the Required column shows the monthly hours instead
                            // of a daily figure.
                            adapter.Row[hoursDayID][y] = newRow[hoursMonthID][y];
                            adapter.Row[hoursID][y] = intToTime(ArbConvert.StrToDouble(newRow[hoursID][y]), false);
                            adapter.sourcePreview[y].accountGUID = newRow[accountGuidID][y];
                            adapter.sourcePreview[y].employeeGUID = newRow[employeeGuidID][y];
                        } else if (balanceID != x && hoursDayID != x)
                            adapter.Row[x][y] = newRow[x][y];
                    } else {

                        if (hoursID == x) {
                            // The day balance uses the daily hours and the day-prefixed format;
                            // its sign picks the row background, and an exact match gets its own
                            // shade.
                            double result2 = ArbConvert.StrToDouble(newRow[hoursID][y]) - (ArbConvert.StrToDouble(newRow[hoursDayID][y]) * 60);

                            if (result2 < 0)
                                adapter.Row[balanceID][y] = "-" + intToTime(result2 * -1, true);
                            else adapter.Row[balanceID][y] = intToTime(result2, true);

                            adapter.Row[hoursID][y] = intToTime(ArbConvert.StrToInt(newRow[hoursID][y]), true);

                            if (result2 == 0)
                                adapter.background[y] = 0xFFFFFFFE;
                            else if (result2 > 0)
                                adapter.background[y] = 0xFFEEEEEE;
                            else adapter.background[y] = 0xFFE5E5E5;

                            // Day rows show their date in the employee column.
                            adapter.Row[employeeID][y] = adapter.Row[dateID][y];
                        } else if (balanceID != x && employeeID != x)
                            adapter.Row[x][y] = newRow[x][y];

                        adapter.sourcePreview[y].permanenceGUID = newRow[permanenceGuidID][y];
                    }


                }
            }

        } catch (Exception ex) {
            Global.addError("Acc911", ex);
        }

    }
}
