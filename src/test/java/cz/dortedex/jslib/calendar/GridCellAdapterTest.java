/*
 * Checks the month grid that GridCellAdapter builds for a 0-based month and a year. Cells run
 * Monday to Sunday in whole weeks. Padding days from the month before are typed -1, days of the
 * month itself 0, and days of the month after 1. The current day's number is drawn blue. The
 * helpers turn the cells into text or scan the rendered views, so each test compares strings.
 */
package cz.dortedex.jslib.calendar;

import android.graphics.Color;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cz.dortedex.jslib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GridCellAdapterTest {

    /** Cells as "type:day.month" from Monday of the first week to Sunday of the last. */
    private static String cells(int month, int year) {
        // The month argument is 0-based, as in Calendar, while each cell's month is 1-based.
        // Passing 1 yields cells ending in ".2".
        GridCellAdapter adapter = new GridCellAdapter(RuntimeEnvironment.getApplication(), 0, month, year);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            CalendarItemCell c = adapter.getItem(i);
            s.append(c.getType()).append(':').append(c.getDay()).append('.').append(c.getMonth()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void leapFebruaryStartsOnThursdayAndHas29Days() {
        GridCellAdapter adapter = new GridCellAdapter(RuntimeEnvironment.getApplication(), 0, 1, 2024);
        // February 2024 starts on a Thursday. Three January days plus 29 February days make 32,
        // padded to five weeks of 35 with three March days.
        assertEquals(35, adapter.getCount());
        String s = cells(1, 2024);
        // Everything before the second of February: Monday to Wednesday from January, then the
        // first.
        assertEquals("-1:29.1 -1:30.1 -1:31.1 0:1.2", s.substring(0, s.indexOf(" 0:2.2")));
        assertEquals("0:29.2 1:1.3 1:2.3 1:3.3", s.substring(s.indexOf("0:29.2")));
        // Position 3 is the first Thursday, the first of February. Its rendered number shows that
        // getView and getItem agree.
        TextView day = adapter.getView(3, null, new GridView(RuntimeEnvironment.getApplication()))
                .findViewById(R.id.dayNumber);
        assertEquals("1", day.getText().toString());
    }

    /** Positions of the cells drawn blue, the today mark. */
    private static String today(int month, int year) {
        GridCellAdapter adapter = new GridCellAdapter(RuntimeEnvironment.getApplication(), 0, month, year);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView day = adapter.getView(i, null, new GridView(RuntimeEnvironment.getApplication())).findViewById(R.id.dayNumber);
            // Only cells whose text colour equals Color.BLUE exactly are counted. The result is ""
            // when no cell is blue.
            if (day.getCurrentTextColor() == Color.BLUE) s.append(adapter.getItem(i).getDay()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void todayIsMarkedInItsOwnMonthAndYearOnly() {
        Calendar now = Calendar.getInstance();
        // Today appears exactly once, so padding cells from neighbouring months with the same day
        // number are not blue.
        assertEquals(String.valueOf(now.get(Calendar.DATE)), today(now.get(Calendar.MONTH), now.get(Calendar.YEAR)));
        // The same month four years back has the same day numbers but no blue cell, so the year is
        // part of the match.
        assertEquals("", today(now.get(Calendar.MONTH), now.get(Calendar.YEAR) - 4));
    }

    @Test
    public void weeksStartOnMonday() {
        // September 2024 starts on a Sunday: six days of August before it.
        assertTrue(cells(8, 2024).startsWith("-1:26.8 -1:27.8 -1:28.8 -1:29.8 -1:30.8 -1:31.8 0:1.9 "));
        // February 2021 starts on a Monday and ends on a Sunday: exactly four weeks.
        String feb = cells(1, 2021);
        // Twenty-eight cells means no padding on either side.
        assertEquals(28, feb.split(" ").length);
        assertTrue(feb.startsWith("0:1.2 ") && feb.endsWith(" 0:28.2"));
        // January 2025 starts on a Wednesday, after the last two days of December 2024.
        assertTrue(cells(0, 2025).startsWith("-1:30.12 -1:31.12 0:1.1 "));
        // Two December days plus 31 January days make 33, filled up to 35 with two February days.
        assertEquals(35, cells(0, 2025).split(" ").length);
    }
}
