/*
 * Starts an endless spin on a loader view; the context is not needed for it.
 */
package fr.velsara.mywonderland.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class Loader {

    /**
     * Spins the loader view around its centre, one turn a second, until it is hidden or removed.
     */
    public static void configureLoader(Context context, View loader) {
        // The pivot is at half the view's own width and height, so it turns about its centre.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        rotation.setDuration(1000);
        // Linear, so the speed does not ease in and out at each turn.
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        loader.startAnimation(rotation);
    }
}
