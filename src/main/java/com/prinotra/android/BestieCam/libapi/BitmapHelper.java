package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.File;

public class BitmapHelper {
    private static final BitmapHelper instance = new BitmapHelper();
    private static Context context;

    public static BitmapHelper getInstance() { return instance; }
    public static void init(Context ctx) { context = ctx; }
    public static Bitmap decodeBitmapFromFile(String path, int maxWidth, int maxHeight) { return null; }
    public static Bitmap decodeBitmapFromFile(String path, int sample) { return null; }
    public static Bitmap decodeBitmapFromURI(Uri uri, int maxWidth, int maxHeight) { return null; }
    public static Bitmap decodeBitmapFromData(byte[] data, int maxWidth, int maxHeight) { return null; }
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) { return bitmap; }
    public static Bitmap flipH(Bitmap bitmap) { return bitmap; }
    public static void saveBitmapJPG(Bitmap bitmap, String path) { }
    public static void saveBitmapPNG(Bitmap bitmap, String path) { }
    public static boolean isExistContentUri(Activity activity, File file) { return false; }
    public static Bitmap text2Bitmap(String text, Typeface typeface, int color, boolean shadow) { return null; }
}
