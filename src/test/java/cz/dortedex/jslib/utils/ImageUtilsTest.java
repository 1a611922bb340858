/*
 * Checks ImageUtils.convertPxToDp on an activity with the hdpi qualifier.
 */
package cz.dortedex.jslib.utils;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {
    @Test
    @Config(qualifiers = "hdpi")
    public void sizeScalesByTheWholeDensity() {
        // hdpi has a density of 1.5, and 10 times 1.5 gives 15.
        assertEquals(15, ImageUtils.convertPxToDp(Robolectric.buildActivity(Activity.class).setup().get(), 10));
    }
}
