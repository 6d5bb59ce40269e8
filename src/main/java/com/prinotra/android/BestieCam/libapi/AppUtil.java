package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class AppUtil {
    private static final AppUtil instance = new AppUtil();
    private static Context context;

    public static AppUtil getInstance() { return instance; }
    public static void init(Context ctx) { context = ctx; }
    public static List<PicFile> getPicFiles(String folder) { return new ArrayList<PicFile>(); }
    public static int dp2Px(float dp) { return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f); }
    public static String getStringRS(int resId) { return context.getString(resId); }
    public static boolean hasInternet() { return false; }
    public static void changeAppBrightness(Activity activity, float level) { }
    public static void showLoading(Context ctx) { }
    public static void hideLoading() { }
    public static float spacing(MotionEvent event) { return 0; }
    public static float rotation(MotionEvent event) { return 0; }
}
