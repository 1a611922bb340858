/*
 * Provides static display helpers: one scales a number by screen density, the other returns a
 * drawable resource recoloured to a solid colour.
 */
package cz.dortedex.jslib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class ImageUtils {

	public static int convertPxToDp(Activity context, int pixel) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The product is rounded, so density 1.5 turns 10 into 15.
		int dp = (int) (metrics.density * pixel + 0.5f);
		return dp;
	}
	
	public static Drawable getColoredImage(Context context,int resId,int newColor) {
		Drawable mDrawable = context.getResources().getDrawable(resId);
		float r = (float) ((newColor & 0xff0000) / 0xffff);
		float g = (float) ((newColor & 0xff00) / 0xff);
		float b = (float) (newColor & 0xff);
		// In this 4x5 matrix each output RGB channel ignores the source and becomes the constant
		// r, g or b. Alpha is copied through, so the shape stays and the colour is replaced.
		float[] colorTransform = { 0, 0, 0, 0, r, 0, 0, 0, 0, g, 0, 0, 0, 0, b,
				0, 0, 0, 1, 0 };
		ColorFilter colorFilter = new ColorMatrixColorFilter(colorTransform);
		// mutate gives this drawable its own state, so the filter does not reach other drawables
		// loaded from the same resource.
		Drawable newDr = mDrawable.mutate();
		newDr.setColorFilter(colorFilter);
		return newDr;
	}
	
}
