/*
 * Checks DateOper's conversions by formatting each result with one mask.
 */
package cz.dortedex.jslib.date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DateOperTest {
    private static final String MASK = "dd.MM.yyyy HH:mm:ss";

    @Test
    public void conversions() {
        // A zip entry's DOS time: 29.02.2020 13:45:58.
        int dos = (40 << 25) | (2 << 21) | (29 << 16) | (13 << 11) | (45 << 5) | 29;
        // The DOS fields pack year minus 1980 from bit 25, month from 21, day from 16, hour from
        // 11, minute from 5, and seconds halved in the low five bits. So 40 is 2020 and 29 is 58
        // seconds.
        assertEquals("29.02.2020 13:45:58", DateOper.reformatDateTime(DateOper.dosToJavaTime(dos), MASK));
        // convertToDate takes a 1-based month, getDaysInMonthInPresentYear a 0-based one.
        assertEquals("05.03.2021 00:00:00", DateOper.reformatDateTime(DateOper.convertToDate(5, 3, 2021).getTime(), MASK));
        assertEquals(29, DateOper.getDaysInMonthInPresentYear(1, 2024));
        assertEquals(28, DateOper.getDaysInMonthInPresentYear(1, 2023));
        assertEquals(31, DateOper.getDaysInMonthInPresentYear(11, 2023));
        assertEquals(30, DateOper.getDaysInMonthInPresentYear(3, 2023));
        String before = DateOper.reformatDateTime(System.currentTimeMillis(), "dd.MM.yyyy HH:mm");
        // A null time means now. The minute may change between calls, so the result must match the
        // reading just before or just after.
        String now = DateOper.reformatDateTime(null, "dd.MM.yyyy HH:mm");
        String after = DateOper.reformatDateTime(System.currentTimeMillis(), "dd.MM.yyyy HH:mm");
        assertEquals(true, now.equals(before) || now.equals(after));
    }
}
