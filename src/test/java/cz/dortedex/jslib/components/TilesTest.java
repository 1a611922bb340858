/*
 * Checks the two tile painters by recording what they draw, not the pixels. Two Robolectric
 * shadows are installed for the whole class. One remembers the last Canvas built on a bitmap, the
 * other the Paint of the last BitmapDrawable drawn. Both keep static state that the next such call
 * overwrites, so each test reads them right after the painter it checks.
 */
package cz.dortedex.jslib.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBitmapDrawable;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import cz.dortedex.cofile.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TilesTest.LastCanvas.class, TilesTest.LastDrawable.class})
public class TilesTest {
    /** Robolectric's recording canvas, remembered so the test reads what was drawn. */
    @Implements(Canvas.class)
    public static class LastCanvas extends ShadowLegacyCanvas {
        /**
         * Replaced on each Canvas(Bitmap) construction only. A canvas made without a bitmap leaves
         * it unchanged.
         */
        static LastCanvas last;

        @Implementation
        @Override
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            last = this;
        }
    }

    /** Keeps the paint of the last bitmap drawable drawn. */
    @Implements(BitmapDrawable.class)
    public static class LastDrawable extends ShadowBitmapDrawable {
        static Paint paint;
        /**
         * The real drawable behind this shadow, injected by Robolectric, so draw can read its
         * paint.
         */
        @RealObject BitmapDrawable drawable;

        @Implementation
        @Override
        protected void draw(Canvas canvas) {
            super.draw(canvas);
            // Read after super.draw, so the test sees the filter in place when the drawing
            // happened.
            paint = drawable.getPaint();
        }
    }

    @Test
    public void coloredImageTintsTheIconWithTheKeysColour() {
        Bitmap tile = new ColoredImage(RuntimeEnvironment.getApplication()).getImage("Photos", 0, R.drawable.ic_folder_favorite);
        // The tile comes back 48 pixels square.
        assertEquals(48, tile.getWidth());
        assertEquals(48, tile.getHeight());
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) LastDrawable.paint.getColorFilter()).getColorMatrix(m);
        // "Photos" picks #3498DB of letter_image_colors; the icon's alpha is kept.
        float[] a = m.getArray();
        // In Android's 4x5 colour matrix, indices 4, 9 and 14 are the red, green and blue offsets
        // and 18 is the alpha scale. The values 52, 152 and 219 are 0x34, 0x98 and 0xDB. An alpha
        // scale of 1 keeps the icon's shape.
        assertArrayEquals(new float[] {52, 152, 219, 1}, new float[] {a[4], a[9], a[14], a[18]}, 0f);
    }

    @Test
    public void rounderImageDrawsACircleWithTheIconInTheMiddle() {
        Context c = RuntimeEnvironment.getApplication();
        RounderImage round = new RounderImage(60, 60);
        Bitmap tile = round.getRoundedImage(c, 0xff336699, R.drawable.ic_folder_favorite);
        assertEquals(60, tile.getWidth());
        // The first circle drawn on the tile's canvas is centred at half of 60 with radius 30, so
        // it fills the square.
        ShadowCanvas.CirclePaintHistoryEvent circle = LastCanvas.last.getDrawnCircle(0);
        assertEquals(30f, circle.centerX, 0f);
        assertEquals(30f, circle.centerY, 0f);
        assertEquals(30f, circle.radius, 0f);
        assertEquals(0xff336699, circle.paint.getColor());
        assertEquals(Bitmap.Config.ARGB_8888, tile.getConfig());
        // The second line of the canvas description is the next drawing call: the icon's bitmap,
        // placed at (6,6).
        assertEquals("Bitmap for resource:cz.dortedex.cofile:drawable/ic_folder_favorite at (6,6)",
                LastCanvas.last.getDescription().split("\n")[1]);
        // getColor gives back the colour passed to getRoundedImage.
        assertEquals(0xff336699, round.getColor());
    }
}
