package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class ResMgr {
    private static Context context;

    public static void loadHeader(Context ctx, int rawId) { context = ctx; }
    public static void getFolderFiles(String folder, List<String> list) { }
    public static Bitmap getBitmapPath(String path, int sample) { return null; }
    public static void writeToFile(String assetPath, String filePath) { }
}
