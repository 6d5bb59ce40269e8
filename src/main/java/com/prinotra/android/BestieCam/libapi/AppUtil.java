/*
 * Static helpers that share one Context stored by init, which must run before dp2Px, getStringRS
 * or hasInternet. They list a folder's photos newest first, convert dp to pixels, check
 * connectivity and window brightness, keep one shared loading dialog, and measure the distance and
 * angle between two touch pointers.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class AppUtil {
    private static final AppUtil instance = new AppUtil();
    private static Context context;
    private static ProgressDialog loadingDialog = null;

    public static AppUtil getInstance() { return instance; }

    public static void init(Context ctx) { context = ctx; }

    /** The photos (jpg, jpeg, png) in folder, newest first. */
    public static List<PicFile> getPicFiles(String folder) {
        List<PicFile> list = new ArrayList<PicFile>();
        // listFiles gives null when the folder is missing or isn't a directory, and that yields an
        // empty list.
        File[] files = new File(folder).listFiles();
        if (files == null) return list;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Newer files come first, and files with the same time fall back to names in
                // reverse order. Sorting runs before the filter, and the filter keeps that order.
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                list.add(new PicFile(file));
            }
        }
        return list;
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.625 is 26.25 +
     * 0.5 = 26.75, which gives 26 px.
     */
    public static int dp2Px(float dp) { return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f); }

    public static String getStringRS(int resId) { return context.getString(resId); }

    public static boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Sets the window's brightness, 0 to 1. */
    public static void changeAppBrightness(Activity activity, float level) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = level;
        // The changed attributes take effect only once they are set back on the window; a negative
        // level hands brightness back to the system setting.
        activity.getWindow().setAttributes(params);
    }

    /** Shows the one shared progress dialog, replacing one still showing. */
    public static void showLoading(Context ctx) {
        // Dismissing first keeps a single dialog referenced, so an earlier one isn't left on
        // screen.
        hideLoading();
        try {
            // The dialog is indeterminate and not cancelable, so only hideLoading closes it; a
            // failure to show is printed and leaves the field null.
            loadingDialog = ProgressDialog.show(ctx, null, "Loading...", true, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingDialog = null;
    }

    /** Distance between the first two pointers. */
    public static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Needs at least two pointers; pointers at (0,0) and (3,4) give 5.
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Angle in degrees of the line from the second pointer to the first. */
    public static float rotation(MotionEvent event) {
        double x = event.getX(0) - event.getX(1);
        double y = event.getY(0) - event.getY(1);
        // The result ranges from -180 to 180; a first pointer straight below the second (screen y
        // grows downward) gives 90.
        return (float) Math.toDegrees(Math.atan2(y, x));
    }
}
