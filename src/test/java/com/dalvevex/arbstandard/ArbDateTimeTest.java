/*
 * Checks that ArbDateTime moves date texts by days and months across month, year and leap-day
 * bounds, keeps a time part when the text has one, returns unparsable text unchanged, and counts
 * the day within the year.
 */
package com.dalvevex.arbstandard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArbDateTimeTest {

    @Test
    public void dateTextsMoveAndKeepTheirTime() throws Exception {
        assertEquals("2024-03-01 00:00:00", ArbDateTime.incDay("2024-02-29 00:00:00", 1));
        assertEquals("2023-12-31", ArbDateTime.incDay("2024-01-01", -1));
        // A month step from the 31st is clamped to the last day of the next month.
        assertEquals("2024-02-29", ArbDateTime.incMonth("2024-01-31", 1));
        // Text that does not parse comes back as it was given.
        assertEquals("not a date", ArbDateTime.incDay("not a date", 1));
        // the licence check counts days within the year
        assertEquals(41, ArbDateTime.getDay(ArbDateTime.strToDate("2023-02-10")));
    }
}
