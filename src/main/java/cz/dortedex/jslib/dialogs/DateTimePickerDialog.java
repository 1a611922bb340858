/*
 * Dialog for picking a date and a time. It can be bound to an EditText: clicking the field opens
 * the dialog, and the field's dd.MM.yyyy HH:mm:ss text both seeds and receives the value. The date
 * and time sub-pickers, the today button and the setup code all write the mYear to mMinute fields,
 * then call updateDisplay to refresh the two labels. Only the set button passes exitDlg as true,
 * which writes the text back, notifies the listener and dismisses the dialog.
 */
package cz.dortedex.jslib.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cz.dortedex.jslib.R;
import cz.dortedex.jslib.date.DateOper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date/time picker dialog
 */
public class DateTimePickerDialog extends Dialog implements View.OnClickListener {

    public interface OnDateTimeChangedListener {
        /**
         * id is the bound EditText's view id. time is epoch milliseconds with seconds and
         * milliseconds zeroed, and dateText is the same moment formatted as dd.MM.yyyy HH:mm:ss.
         */
        void dateTimeChanged(int id, Long time, String dateText);
    }

    private OnDateTimeChangedListener mListener;
    EditText editText;

    /**
     * Selected date and time parts. mMonth is zero-based as in Calendar, so January is 0.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    private Context context;

    RelativeLayout btnDatePicker;
    RelativeLayout btnTimePicker;
    TextView txtDate;
    TextView txtTime;

    Button btnToday;
    Button buttonSetAlarm;
    Button buttonCancel;
    /**
     * When false, clicks on the bound EditText no longer open the dialog.
     */
    private Boolean showOnClick = true;

    /**
     * Date and Time picker
     *
     * @param editText Target EditText where will show selected date and time
     * @param l        Listener called when the date and time are set
     */
    public DateTimePickerDialog(Context context, EditText editText, OnDateTimeChangedListener l) {
        super(context);

        this.context = context;
        if (editText != null) {
            this.editText = editText;
            // This replaces any click listener the field already had.
            this.editText.setOnClickListener(this);
        }

        mListener = l;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = 250;
        params.width = 300;


        // The layout must be in place before initComponents looks up views. initComponents must
        // run before initDateTime, whose parsed values overwrite the defaults it sets.
        setContentView(R.layout.dialog_datetime_picker);
        setTitle(context.getString(R.string.dialog_datetime_title));
        initComponents();
        initDateTime();
    }

    private void initComponents() {
        btnDatePicker = (RelativeLayout) findViewById(R.id.layoutSelectDate);
        btnTimePicker = (RelativeLayout) findViewById(R.id.layoutSelectTime);
        txtDate = (TextView) findViewById(R.id.inDate);
        txtTime = (TextView) findViewById(R.id.inTime);

        final Calendar cal = Calendar.getInstance();
        // The default is now plus ten minutes. Calendar.add carries into hours and days, so 23:55
        // becomes 00:05 on the next day.
        cal.add(Calendar.MINUTE, 10);
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);
        // Fills the labels so they show the default even when initDateTime can't parse the field.
        updateDisplay(cal, false);

        btnDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                mYear = year;
                                mMonth = monthOfYear;
                                mDay = dayOfMonth;
                                Calendar cal = Calendar.getInstance();
                                // Combines the new date with the stored hour and minute, with
                                // seconds set to 0.
                                cal.set(mYear, mMonth, mDay, mHour, mMinute, 0);
                                updateDisplay(cal, false);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });
        btnTimePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(context,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                mHour = hourOfDay;
                                mMinute = minute;
                                Calendar cal = Calendar.getInstance();
                                cal.set(mYear, mMonth, mDay, mHour, mMinute, 0);
                                updateDisplay(cal, false);
                            }
                        }, mHour, mMinute, true);
                timePickerDialog.show();
            }
        });

        buttonCancel = (Button) findViewById(R.id.Cancel);
        buttonSetAlarm = (Button) findViewById(R.id.setAlarm);
        btnToday = (Button) findViewById(R.id.btnToday);

        buttonSetAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.set(mYear, mMonth, mDay, mHour, mMinute, 0);
                // Milliseconds are cleared as well as seconds, so the reported time is a whole
                // minute.
                cal.set(Calendar.MILLISECOND, 0);
                // This is the only call that writes back to the EditText and notifies the
                // listener.
                updateDisplay(cal, true);
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the current moment rather than the ten-minute-ahead default, and leaves the
                // dialog open.
                Date date = Calendar.getInstance().getTime();
                try {
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(date);

                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                    mHour = cal.get(Calendar.HOUR_OF_DAY);
                    mMinute = cal.get(Calendar.MINUTE);

                    updateDisplay(cal, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initDateTime() {
        if (editText != null) {
            // An empty field, or text that doesn't start with the pattern, throws ParseException.
            // The exception is logged and the ten-minute default stays.
            String sDate = editText.getText().toString();
            Date date = Calendar.getInstance().getTime();

            // SimpleDateFormat is lenient by default, so a day of 32.01 rolls over to 1 February
            // instead of failing.
            SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            try {
                date = formatter.parse(sDate);
                Calendar cal = new GregorianCalendar();
                cal.setTime(date);

                mYear = cal.get(Calendar.YEAR);
                mMonth = cal.get(Calendar.MONTH);
                mDay = cal.get(Calendar.DAY_OF_MONTH);
                mHour = cal.get(Calendar.HOUR_OF_DAY);
                mMinute = cal.get(Calendar.MINUTE);

                updateDisplay(cal, false);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateDisplay(Calendar cal, Boolean exitDlg) {
        // Uses the same pattern initDateTime parses, so the text written back can be read again
        // when a new dialog is built on that field.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        txtDate.setText(DateOper.reformatDateTime(cal.getTimeInMillis(), "dd.MM.yyyy"));
        txtTime.setText(DateOper.reformatDateTime(cal.getTimeInMillis(), "HH:mm"));
        if (exitDlg) {
            // Without an EditText, the set button only closes the dialog and the listener is never
            // called.
            if (editText != null) {
                editText.setText(formatter.format(cal.getTime()));
                // mListener must be non-null whenever an EditText was given.
                mListener.dateTimeChanged(editText.getId(), cal.getTimeInMillis(), formatter.format(cal.getTime()));
            }
            dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (showOnClick)
            this.show();
    }

    public Boolean getShowOnClick() {
        return showOnClick;
    }

    public void setShowOnClick(Boolean showOnClick) {
        this.showOnClick = showOnClick;
    }
}
