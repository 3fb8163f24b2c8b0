package com.zalvolio.gongpaipai.handler;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

/** The "last month" the camera hub's month report shows (F5). */
public class TimeHandlerTest {

    private static String lastMonthOf(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 10, 0);
        return TimeHandler.getLastMonth(c);
    }

    @Test
    public void lastMonthIsThePreviousCalendarMonth() {
        assertEquals("2026-05", lastMonthOf(2026, Calendar.JUNE, 15));
        // the 29th–31st of a month after a shorter one
        assertEquals("2026-02", lastMonthOf(2026, Calendar.MARCH, 31));
        assertEquals("2026-02", lastMonthOf(2026, Calendar.MARCH, 29));
        assertEquals("2026-04", lastMonthOf(2026, Calendar.MAY, 31));
        // January goes back to December of the year before
        assertEquals("2025-12", lastMonthOf(2026, Calendar.JANUARY, 31));
    }
}
