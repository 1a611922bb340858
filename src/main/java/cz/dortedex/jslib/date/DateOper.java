package cz.dortedex.jslib.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date and time helpers, on the Gregorian calendar in the default time zone.
 */
public class DateOper {

    /**
     * Formats millis with a SimpleDateFormat pattern such as "dd.MM.yyyy HH:mm:ss". Null millis
     * formats the current time.
     */
    public static String reformatDateTime(Long millis, String pattern) {
        long l_lTime = (millis == null) ? System.currentTimeMillis() : millis.longValue();
        SimpleDateFormat l_oFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return l_oFormat.format(new Date(l_lTime));
    }

    /**
     * Converts an MS-DOS date and time (as stored in a zip entry) to Java millis. The high 16 bits
     * hold the date: year since 1980 (7 bits), month 1-12 (4 bits), day (5 bits); the low 16 bits
     * the time: hours (5 bits), minutes (6 bits), seconds / 2 (5 bits).
     */
    public static long dosToJavaTime(int dosTime) {
        Calendar l_oCal = new GregorianCalendar();
        l_oCal.clear();
        l_oCal.set(((dosTime >> 25) & 0x7f) + 1980,
                ((dosTime >> 21) & 0x0f) - 1,
                (dosTime >> 16) & 0x1f,
                (dosTime >> 11) & 0x1f,
                (dosTime >> 5) & 0x3f,
                (dosTime << 1) & 0x3e);
        return l_oCal.getTimeInMillis();
    }

    /**
     * Midnight at the start of the given day. The month is 1-based (1 is January).
     */
    public static Date convertToDate(int day, int month, int year) {
        Calendar l_oCal = new GregorianCalendar();
        l_oCal.clear();
        l_oCal.set(year, month - 1, day, 0, 0, 0);
        return l_oCal.getTime();
    }

    /**
     * Days in the month of the given year. The month is 0-based (0 is January), so 1 in a leap
     * year gives 29.
     */
    public static int getDaysInMonthInPresentYear(int month, int year) {
        Calendar l_oCal = new GregorianCalendar();
        l_oCal.clear();
        l_oCal.set(year, month, 1);
        return l_oCal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

}
