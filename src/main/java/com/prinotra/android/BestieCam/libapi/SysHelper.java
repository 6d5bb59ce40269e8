package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

public class SysHelper {
    public static String rootFolder;
    public static String storagePath;
    private static Context context;

    public static void init(Context ctx, String packageName) {
        context = ctx;
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        rootFolder = storagePath + "/" + packageName + "/";
    }
    public static void createSaveFolder(String[] names) { }
    public static void openMarketStore(String url) { }
    public static void openBrowser(String url) { }
    public static boolean isAppInstalled(String packageName) { return false; }
    public static boolean hasInternet() { return AppUtil.hasInternet(); }
    public static void showFacebookLike() { }
    public static void showGPlusLike() { }
    public static void shareToInstagram(Activity activity, String path) { }
    public static void sharePhotoChooser(Activity activity, String path) { }
}
