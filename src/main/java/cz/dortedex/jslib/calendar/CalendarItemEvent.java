/*
 * A titled event tied to a note id and a calendar day. Its date long is computed once from day,
 * month and year. GridCellAdapter shows a marker on any cell whose date long equals this value
 * exactly.
 */
package cz.dortedex.jslib.calendar;

import cz.dortedex.jslib.date.DateOper;

public class CalendarItemEvent {


    int day;
    int month;
    int year;
    long lDateEvent;
    String title;
    long noteId;

    public CalendarItemEvent(int day, int month, int year, String title, long noteId) {
        this.day = day;
        this.month = month;
        this.year = year;
        // Matches CalendarItemCell.lDate only if the month uses the same base as the cells, which
        // use 1-based months.
        lDateEvent = DateOper.convertToDate(day, month, year).getTime();
        this.title = title;
        this.noteId = noteId;
    }


    //Setters & Getters
    public long getlDateEvent() {
        return lDateEvent;
    }

    /**
     * Changes only the long. day, month and year keep their old values and can then describe a
     * different date.
     */
    public void setlDateEvent(long lDateEvent) {
        this.lDateEvent = lDateEvent;
    }

    public String getTitle() {
        return title;
    }

    public long getNoteId() {
        return noteId;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
