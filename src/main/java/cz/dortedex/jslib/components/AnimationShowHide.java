package cz.dortedex.jslib.components;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Fades a view in or out. The final visibility is set at once, before the animation runs, so a
 * caller reading getVisibility() right after (for example on the next click) sees the new state.
 * A parent still draws a GONE child while it has an animation, so the fade-out stays visible.
 */
public class AnimationShowHide {

    /**
     * Makes the view VISIBLE and fades it in. Without a context it only becomes visible.
     */
    public static void showView(Context context, View view) {
        if (view == null) {
            return;
        }
        boolean l_bHidden = view.getVisibility() != View.VISIBLE;
        view.clearAnimation();
        view.setVisibility(View.VISIBLE);
        // A view already shown is left as it is, so repeated calls do not flicker.
        if (context != null && l_bHidden) {
            Animation l_oAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            view.startAnimation(l_oAnimation);
        }
    }

    /**
     * Fades the view out and makes it GONE. Without a context it only goes.
     */
    public static void hideView(Context context, View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        if (context != null && view.getVisibility() == View.VISIBLE) {
            Animation l_oAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            view.startAnimation(l_oAnimation);
        }
        view.setVisibility(View.GONE);
    }

}
