/*
 * Draws a filled, anti-aliased circle of a given color onto a new ARGB bitmap of the size fixed at
 * construction. Two overloads also center an image on top, either a decoded resource or a supplied
 * bitmap. All three overloads repeat the same circle drawing and record their color, which
 * getColor returns afterwards.
 */
package cz.dortedex.jslib.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Helper class for creating rounder Imagesets with default
 */
public class RounderImage
{
    /**
     * Color of the most recent getRoundedImage call; it is 0 until one is made.
     */
    private int color;
    private int width, height;
    /**
     * Constuctor
     */
    public RounderImage(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    /**
     * Return round image
     */
    public Bitmap getRoundedImage(int color)
    {
        this.color = color;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        // The radius is half the width with integer division. A 100×60 target therefore gets a
        // circle of radius 50 centered at (50, 30), cut off at the top and bottom edges.
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
        return targetBitmap;
    }

    /**
     * Return round image with image reference
     */
    public Bitmap getRoundedImage(Context context, int color, int resourceImage)
    {
        this.color = color;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);

        Resources res = context.getResources();
        Bitmap DefaultBitmap = BitmapFactory.decodeResource(res, resourceImage);
        // The image is centered with integer math, so a 48×48 image on a 100×100 target lands at
        // (26, 26). It is drawn at its decoded size without scaling, so a larger image covers the
        // circle and is clipped at the bitmap edge.
        canvas.drawBitmap(DefaultBitmap, width / 2- (DefaultBitmap.getWidth() / 2), height / 2- (DefaultBitmap.getHeight() / 2), null);

        return targetBitmap;
    }

    /**
     * Return round image with bitmap
     */
    public Bitmap getRoundedImage(Context context, int color, Bitmap image)
    {
        this.color = color;
        Bitmap targetBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);

        // Same centering as the resource overload, also without scaling.
        canvas.drawBitmap(image, width / 2- (image.getWidth() / 2), height / 2- (image.getHeight() / 2), null);

        return targetBitmap;
    }


    /**
     * Return color of image
     */
    public int getColor()
    {
        return color;
    }
}
