/*
 * Checks the Date model's calendar behaviour: the slash-separated text form and how it reads back,
 * rejection of malformed text, ordering through before and compare, day and year arithmetic across
 * month, year and leap-day edges, and conversion through milliseconds when a daylight-saving
 * change makes a day shorter or longer than 24 hours.
 */
package com.melrator.viira_android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class DateTest {

    @Test
    public void textFormReadsBackAsTheSameDay() {
        // Arguments run day, month, year, as the getters below confirm, and the text form pads
        // month and day to two digits.
        Date day = new Date(5, 1, 2015);
        assertEquals("2015/01/05", day.getSerializeableString());
        Date parsed = Date.parseFromSerializeableString("2015/01/05");
        assertEquals(day, parsed);
        assertEquals(2015, parsed.getYear());
        assertEquals(1, parsed.getMonth());
        assertEquals(5, parsed.getDay());
    }

    @Test
    public void malformedTextIsNoDay() {
        // Each input is expected to give null, and passing it as the assertion message names the
        // one that failed.
        for (String text : new String[] {null, "", "2015-01-05", "15/1/5", "2015/13/01", "2015/02/30", "2015/01/05 10:00"}) {
            assertNull(text, Date.parseFromSerializeableString(text));
        }
    }

    @Test
    public void daysOrderByYearMonthAndDay() {
        Date lastOfYear = new Date(31, 12, 2014);
        Date firstOfYear = new Date(1, 1, 2015);
        assertTrue(lastOfYear.before(firstOfYear));
        assertFalse(firstOfYear.before(lastOfYear));
        // before is strict, so the same day is not before itself.
        assertFalse(firstOfYear.before(new Date(1, 1, 2015)));
        assertTrue(new Date(2, 1, 2015).compare(new Date(10, 1, 2015)) < 0);
        assertTrue(new Date(1, 2, 2015).compare(new Date(31, 1, 2015)) > 0);
        assertEquals(0, firstOfYear.compare(new Date(1, 1, 2015)));
    }

    @Test
    public void addingCrossesMonthAndYearEnds() {
        assertEquals(new Date(1, 2, 2015), new Date(31, 1, 2015).addDays(1));
        assertEquals(new Date(1, 1, 2016), new Date(31, 12, 2015).addDays(1));
        // 2016 is a leap year, so the day before 1 March is 29 February.
        assertEquals(new Date(29, 2, 2016), new Date(1, 3, 2016).addDays(-1));
        assertEquals(new Date(31, 12, 2014), new Date(14, 1, 2015).addDays(-14));
        // 2017 has no 29 February, so one year on is expected to land on 28 February.
        assertEquals(new Date(28, 2, 2017), new Date(29, 2, 2016).addYears(1));
    }

    @Test
    public void dayLongStepsFromToMillisMoveOneDayAcrossDaylightSaving() {
        TimeZone original = TimeZone.getDefault();
        // The default zone is shared by the whole JVM, so it is restored in finally even when an
        // assertion fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 29 March 2015 has 23 hours there, 25 October 2015 has 25
            assertEquals(new Date(30, 3, 2015), new Date(new Date(29, 3, 2015).toMillis() + 86400000L));
            // If toMillis gave local midnight, midnight of 25 October plus 86,400,000 ms would be
            // 23:00 on the same 25-hour day, so these checks pass only when toMillis lands far
            // enough from midnight.
            assertEquals(new Date(28, 3, 2015), new Date(new Date(29, 3, 2015).toMillis() - 86400000L));
            assertEquals(new Date(26, 10, 2015), new Date(new Date(25, 10, 2015).toMillis() + 86400000L));
            assertEquals(new Date(24, 10, 2015), new Date(new Date(25, 10, 2015).toMillis() - 86400000L));
        } finally {
            TimeZone.setDefault(original);
        }
    }
}
