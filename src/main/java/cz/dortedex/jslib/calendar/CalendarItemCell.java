/*
 * One cell of a month grid. It holds the day, month and year shown, the text colour, whether the
 * cell belongs to the previous, current or next month, and a date long computed once in the
 * constructor. GridCellAdapter compares that long with CalendarItemEvent dates to decide which
 * cells show an event marker.
 */
package cz.dortedex.jslib.calendar;

import cz.dortedex.jslib.date.DateOper;

public class CalendarItemCell {

    //Agregovaný type
    int type;
    int day;
    int month;
    int year;
    long lDate;
    //Color of text day number
    int color;

    public static final int TYPE_PREV_MONTH = -1;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_NEXT_MONTH = 1;

    public CalendarItemCell(int day, int month, int year, int color, int type) {

        this.day = day;
        this.month = month;
        this.year = year;
        // GridCellAdapter passes a 1-based month here. Matching with events works only if events
        // build their long from day, month and year the same way.
        this.lDate = DateOper.convertToDate(day, month, year).getTime();
        this.color = color;
        this.type = type;

    }

    // Getters
    public int getType() {
        return type;
    }

    public long getlDate() {
        return lDate;
    }

    public int getColor() {
        return color;
    }

    public int getDay() {
        return day;
    }

    public String getDayAsString() {
        return day + "";
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
