package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;

import com.texfilter.TexFilter;

public class TexHelper {
    private static final TexHelper instance = new TexHelper();

    public static TexHelper getInstance() { return instance; }
    public static void init(Context context, String folder) { }
    public static TexFilter getLoopkupFilter(String assetPath) { return null; }
    public static TexFilter getTexFilter(String name) { return null; }
    public static TexFilter getBeautyFilter(int level) { return getBeautyFilter(level, true); }
    public static TexFilter getBeautyFilter(int level, boolean fullSize) { return new TexFilter(); }
    public static void applyFilterOnImage(TexFilter filter, Bitmap bitmap) { }
}
