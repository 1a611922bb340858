/*
 * Decodes a drawable resource, turns every visible pixel into one color and renders the result
 * into a new ARGB bitmap. The color is chosen by hashing a string key into a resource color array,
 * which the constructor loads once. So a given key always gets the same tint from the same array.
 */
package cz.dortedex.jslib.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cz.dortedex.jslib.R;

/**
 * Image tinted with a color picked by key
 *
 */
public class ColoredImage {
    /**
     * Color table that pickColor indexes with values 0 to 23.
     */
    private final TypedArray mColors;
    private Context context;

    private static final int NUM_OF_TILE_COLORS = 24;


    public ColoredImage(Context context)
    {
        Resources res = context.getResources();
        this.context = context;
        mColors = res.obtainTypedArray(R.array.letter_image_colors);
    }

    /**
     * Returns a fresh bitmap at the drawable's intrinsic size, at least 1×1. Its pixels carry the
     * key's color and keep the source alpha.
     */
    public Bitmap getImage(String key, int colorReplace, int imageResId)
    {
        Bitmap bmpTmp = BitmapFactory.decodeResource(context.getResources(), imageResId);
        int color = pickColor(key);

        Drawable mDrawable = new BitmapDrawable(context.getResources(), bmpTmp);

        // For color 0x804020, red = 0x800000 / 0xFFFF = 128, green = 0x4000 / 0xFF = 64, and blue
        // = 0x20 = 32.
        int red = (color & 0xFF0000) / 0xFFFF;
        int green = (color & 0xFF00) / 0xFF;
        int blue = color & 0xFF;

        // The first three rows zero the source red, green and blue and add the picked channel as a
        // constant. The last row copies source alpha, so transparent areas stay transparent and
        // the shape becomes a flat silhouette.
        float[] matrix = { 0, 0, 0, 0, red

                , 0, 0, 0, 0, green

                , 0, 0, 0, 0, blue

                , 0, 0, 0, 1, 0 };

        ColorFilter colorFilter = new ColorMatrixColorFilter(matrix);

        // mutate() gives this drawable its own state, so the filter isn't shared with other
        // drawables built from the same state.
        Drawable newDr = mDrawable.mutate();
        newDr.setColorFilter(colorFilter);

        int width = newDr.getIntrinsicWidth();
        // Some drawables have no intrinsic width - e.g. solid colours.

        if (width <= 0) {

            width = 1;

        }

        int height = newDr.getIntrinsicHeight();

        if (height <= 0) {

            height = 1;

        }

        Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // A drawable draws nothing until its bounds are set; here they cover the whole canvas.
        newDr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        newDr.draw(canvas);

        return bitmap;
    }

    /**
     * Maps the key to an index from 0 to 23. A negative hash leaves a negative remainder (-29 % 24
     * = -5), and Math.abs turns it into 5. Black is returned when the array holds no color at that
     * index, and a null key throws.
     */
    private int pickColor(String key) {
        // String.hashCode() is not supposed to change across java versions, so
        // this should guarantee the same key always maps to the same color
        final int color = Math.abs(key.hashCode() % NUM_OF_TILE_COLORS);
        return mColors.getColor(color, Color.BLACK);
    }
}
