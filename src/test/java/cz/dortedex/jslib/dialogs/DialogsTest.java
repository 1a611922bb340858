/*
 * Drives three dialogs on an activity that Robolectric has set up. The got list collects each
 * listener's values in call order, so the assertions read them by position.
 */
package cz.dortedex.jslib.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cz.dortedex.jslib.Const;
import cz.dortedex.jslib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> got = new ArrayList<>();

    @Test
    public void colorPickerSmallHandsTheTappedColourToTheListener() {
        ColorPickerDialogSmall dialog = new ColorPickerDialogSmall(activity, got::add, Const.COLORS_PICKER_DIALG_SMALL);
        dialog.show();
        GridView grid = dialog.findViewById(R.id.gridViewColors);
        // Clicks the palette cell at position 5. The dialog passes its colour to the listener and
        // dismisses itself.
        grid.performItemClick(grid.getAdapter().getView(5, null, grid), 5, 5);
        assertEquals(Color.parseColor("#2196F3"), got.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colorRgbReportsTheSlidersOnSetOnly() {
        ColorRGBDialog dialog = new ColorRGBDialog(activity, Color.argb(255, 1, 2, 3), got::add);
        dialog.show();
        SeekBar red = dialog.findViewById(R.id.seekBarR);
        red.setProgress(200); // as a key or an accessibility action moves it, with no touch
        dialog.findViewById(R.id.Cancel).performClick();
        // Cancel reports nothing to the listener.
        assertTrue(got.isEmpty());
        // The same dialog is shown again without a reset, so red is still 200. Set then reports
        // red 200 together with green 2 and blue 3 from the starting colour.
        dialog.show();
        dialog.findViewById(R.id.setColor).performClick();
        assertEquals(Color.argb(255, 200, 2, 3), got.get(0));
    }

    @Test
    public void dateTimePickerFillsTheFieldAndTellsTheListener() {
        EditText field = new EditText(activity);
        field.setId(42);
        DateTimePickerDialog dialog = new DateTimePickerDialog(activity, field,
                (id, time, text) -> { got.add(id); got.add(time); got.add(text); });
        // Clicking the field opens this picker dialog, which is why the test can look up its
        // views.
        field.performClick();
        dialog.findViewById(R.id.layoutSelectDate).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based: 1 is February, which gives 29.02.2024.
        date.updateDate(2024, 1, 29);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.findViewById(R.id.layoutSelectTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything posted by the picker buttons run before Set is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.setAlarm).performClick();
        assertEquals("29.02.2024 13:45:00", field.getText().toString());
        assertEquals(42, got.get(0));
        // The reported time is midnight of the chosen day, built with a 1-based month, plus 825
        // minutes (13 hours 45 minutes) at 60000 ms each.
        assertEquals(cz.dortedex.jslib.date.DateOper.convertToDate(29, 2, 2024).getTime() + (13 * 60 + 45) * 60000L, got.get(1));
        assertEquals("29.02.2024 13:45:00", got.get(2));
        assertFalse(dialog.isShowing());
    }
}
