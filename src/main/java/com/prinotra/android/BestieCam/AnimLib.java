package com.prinotra.android.BestieCam;

import android.view.View;

public class AnimLib {
    public enum Direction { LEFT, RIGHT, BOTTOM }

    public static void fadeIn(View view, long duration) { view.setVisibility(View.VISIBLE); }
    public static void fadeOut(View view, long duration) { view.setVisibility(View.GONE); }
    public static void flyIn(View view, long duration, Direction direction) { view.setVisibility(View.VISIBLE); }
    public static void flyOut(View view, long duration, Direction direction) { view.setVisibility(View.GONE); }
}
