/*
 * Gates logcat output and short toasts behind the debug switch from init; before init both stay
 * silent.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.widget.Toast;

/** Debug log and debug toasts, both silent unless init switched debugging on. */
public class Log {
    private static boolean debug = false;
    private static Context context = null;

    public static void init(boolean debugOn, Context ctx) {
        debug = debugOn;
        context = ctx;
    }

    public static void d(String tag, String msg) {
        if (debug) android.util.Log.d(tag, msg);
    }

    public static void showMsg(String msg) {
        // A toast also needs the context given to init.
        if (debug && context != null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
