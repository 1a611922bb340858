/*
 * Builds the cells for one month of a calendar grid and renders them in an adapter view. The
 * constructor records today's date and calls printMonth once. printMonth fills calendarItemCell in
 * display order in a Monday-first layout: gray previous-month days, the month's own days in black,
 * then gray next-month days. getView draws each cell, marks today in blue and as selected, and
 * shows an event icon when an event given through setItems falls on the cell's date.
 */
package cz.dortedex.jslib.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dortedex.jslib.R;
import cz.dortedex.jslib.date.DateOper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GridCellAdapter extends BaseAdapter {


    /**
     * The reference is final, but the list is public and its contents can still be changed by
     * callers.
     */
    public final List<CalendarItemCell> calendarItemCell;
    /**
     * Zero-based like Calendar (JANUARY is 0). printMonth compares it with Calendar constants and
     * adds 1 when it builds cells.
     */
    private final int month;
    private final int year;
    int daysInMonth;
    int prevMonthDays;
    private final int currentDayOfMonth;
    int actualMonth;
    int actualYear;

    private TextView dayNumber;
    /**
     * Holds the one view that currently has the selected background, so setSelected can reset it
     * before highlighting another.
     */
    private View previousView;

    private final Context _context;

    private ArrayList<CalendarItemEvent> calendarItemEvent;

    public GridCellAdapter(Context context, int textViewResourceId, int month, int year) {
        _context = context;
        this.calendarItemCell = new ArrayList<>();
        this.month = month;
        this.year = year;



        // Today's day, month and year mark the today cell of the shown month.
        Calendar calendar = Calendar.getInstance();
        actualMonth = calendar.get(Calendar.MONTH);
        actualYear = calendar.get(Calendar.YEAR);
        currentDayOfMonth = calendar.get(Calendar.DATE);

        printMonth();
    }

    @Override
    public CalendarItemCell getItem(int position) {
        return calendarItemCell.get(position);
    }

    @Override
    public int getCount() {
        return calendarItemCell.size();
    }

    /**
     * The list is stored without redrawing; visible rows change only after notifyDataSetChanged. A
     * null list is allowed, and getView then shows no event icons.
     */
    public void setItems(ArrayList<CalendarItemEvent> items) {
        calendarItemEvent = items;
    }

    private void printMonth() {

        int currentMonth, nextMonth, prevMonth, currentYear, prevYear, nextYear;
        int firstDayMarginLeft, daysInPrevMonth;

        Calendar calCurrent = Calendar.getInstance();
        // Day 1 of the shown month; its weekday decides how many previous-month cells come first.
        calCurrent.set(year, month, 1);


        // Actual month
        currentMonth = month;
        daysInMonth = DateOper.getDaysInMonthInPresentYear(currentMonth, year);
        currentYear = year;

        // Prev Month
        if (currentMonth == Calendar.DECEMBER) {
            prevMonth = Calendar.NOVEMBER;
            prevYear = year;
            nextYear = year + 1;
            nextMonth = Calendar.JANUARY;
            currentYear = year;
            daysInPrevMonth = DateOper.getDaysInMonthInPresentYear(prevMonth, year);
        } else if (currentMonth == Calendar.JANUARY) {
            prevMonth = Calendar.DECEMBER;
            prevYear = year - 1;
            nextYear = year;
            nextMonth = Calendar.FEBRUARY;
            // December always has 31 days, so passing year instead of prevYear gives the same
            // count.
            daysInPrevMonth = DateOper.getDaysInMonthInPresentYear(prevMonth, year);

        } else {
            prevMonth = month - 1;
            nextMonth = month + 1;
            prevYear = year;
            nextYear = year;
            daysInPrevMonth = DateOper.getDaysInMonthInPresentYear(prevMonth, year);
        }


        // Calculate spaces before the first day in month
        switch (calCurrent.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                firstDayMarginLeft = 6;
                break;
            case Calendar.MONDAY:
                firstDayMarginLeft = 0;
                break;
            case Calendar.TUESDAY:
                firstDayMarginLeft = 1;
                break;
            case Calendar.WEDNESDAY:
                firstDayMarginLeft = 2;
                break;
            case Calendar.THURSDAY:
                firstDayMarginLeft = 3;
                break;
            case Calendar.FRIDAY:
                firstDayMarginLeft = 4;
                break;
            case Calendar.SATURDAY:
                firstDayMarginLeft = 5;
                break;
            default:
                firstDayMarginLeft = 0;
                break;
        }

        //Add prev days
        for (int i = 0; i < firstDayMarginLeft; i++) {
            calendarItemCell.add(
                new CalendarItemCell(
                    daysInPrevMonth - firstDayMarginLeft + 1 + i,
                    prevMonth + 1,
                    prevYear,
                    Color.GRAY,
                    CalendarItemCell.TYPE_PREV_MONTH
                )
            );
        }

        //Add actual month
        for (int i = 1; i <= daysInMonth; i++) {
            calendarItemCell.add(
                    new CalendarItemCell(
                            i,
                            month + 1,
                            currentYear,
                            Color.BLACK,
                            CalendarItemCell.TYPE_NORMAL
                    )
            );
        }

        // Add last days to get out new week (7 days per week)
        for (int i = 0; i < calendarItemCell.size() % 7; i++) {
            calendarItemCell.add(
                new CalendarItemCell(
                    i + 1,
                    nextMonth + 1,
                    nextYear,
                    Color.GRAY,
                    CalendarItemCell.TYPE_NEXT_MONTH
                )
            );
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;


        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent and false applies the parent's layout params without
            // attaching the row; the adapter view attaches it itself.
            row = inflater.inflate(R.layout.comp_calendar_item, parent, false);
        }

        // Get a reference to the Day gridcell
        dayNumber = (TextView) row.findViewById(R.id.dayNumber);

        CalendarItemCell currentCell = calendarItemCell.get(position);

        dayNumber.setText(currentCell.getDayAsString());
        dayNumber.setTextColor(currentCell.getColor());


        // Mark current date
        if (currentCell.getDay() == currentDayOfMonth && currentCell.getMonth()-1 == actualMonth
                && currentCell.getYear() == actualYear && currentCell.getType() == CalendarItemCell.TYPE_NORMAL) {
            dayNumber.setTextColor(Color.BLUE);

            // Set the current day as selected
            setSelected(row);

        }

        ImageView imageEvent = (ImageView) row.findViewById(R.id.imageEvent);


        // Scans every event for each cell. A match needs exact equality of the two date longs, so
        // an event built with a different month base never matches.
        Boolean isDateSet = false;

        if (calendarItemEvent != null) {
            for (int i = 0; i < calendarItemEvent.size(); i++) {
                if (calendarItemEvent.get(i).getlDateEvent() == currentCell.getlDate()) {
                    isDateSet = true;
                }
            }
        }

        // Both states are set because a recycled row may keep the icon visibility from the date it
        // showed before.
        if (isDateSet) { imageEvent.setVisibility(ImageView.VISIBLE); }
        else { imageEvent.setVisibility(ImageView.INVISIBLE); }




        return row;
    }


    /**
     * Resets the previous view to the plain cell background, highlights the given view and
     * remembers it, then returns the same view. Because rows are recycled, the remembered view may
     * by then show a different date.
     */
    public View setSelected(View view) {
        if (previousView != null) {
            previousView.setBackgroundResource(R.drawable.bg_calendar_cell);
        }
        previousView = view;
        view.setBackgroundResource(R.drawable.bg_calendar_cell_select);
        return view;
    }

}
