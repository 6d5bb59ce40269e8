/*
 * Plays fade and slide animations on a view, making it visible before the animation starts and
 * setting its final visibility when the animation ends. Each public method builds an animation and
 * hands it to run, asking for VISIBLE for the ins and GONE for the outs. The fly method chooses
 * the slide's offset from the direction.
 */
package com.prinotra.android.BestieCam;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** View animations that leave the view VISIBLE or GONE at their end, as their names say. */
public class AnimLib {
    /** The side a view flies in from or out to. */
    public enum Direction { LEFT, RIGHT, BOTTOM }

    public static void fadeIn(View view, long duration) {
        run(view, new AlphaAnimation(0f, 1f), duration, View.VISIBLE);
    }

    public static void fadeOut(View view, long duration) {
        run(view, new AlphaAnimation(1f, 0f), duration, View.GONE);
    }

    public static void flyIn(View view, long duration, Direction direction) {
        run(view, fly(direction, true), duration, View.VISIBLE);
    }

    public static void flyOut(View view, long duration, Direction direction) {
        run(view, fly(direction, false), duration, View.GONE);
    }

    /** A move between the view's place and one view size off towards direction. */
    private static Animation fly(Direction direction, boolean in) {
        // Offsets are fractions of the view's own size, so LEFT means one width to the left (-1),
        // RIGHT one width to the right (+1), and BOTTOM one height down.
        float x = direction == Direction.LEFT ? -1f : direction == Direction.RIGHT ? 1f : 0f;
        float y = direction == Direction.BOTTOM ? 1f : 0f;
        int self = Animation.RELATIVE_TO_SELF;
        // An in slide goes from the offset to 0 and an out slide from 0 to the offset, so flyIn
        // with RIGHT starts one width to the right.
        return in ? new TranslateAnimation(self, x, self, 0f, self, y, self, 0f)
                : new TranslateAnimation(self, 0f, self, x, self, 0f, self, y);
    }

    private static void run(final View view, Animation animation, long duration, final int endVisibility) {
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(endVisibility);
            }
        });
        // The view is made visible first so that a GONE view can be seen fading or flying in; an
        // out animation also runs visible until its end hides it.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }
}
