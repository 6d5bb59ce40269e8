package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;

import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.texfilter.TexBeautyFilter;
import com.texfilter.TexFilter;
import com.texfilter.TexLookupFilter;

/**
 * Builds the photo filters: colour lookups from the 512 x 512 tables in the assets, the named
 * filters of the init folder, and the beauty filter.
 */
public class TexHelper {
    /**
     * One shared instance; every member is static, so the instance carries no state.
     */
    private static final TexHelper instance = new TexHelper();
    // The asset folder that holds the named filters' tables.
    private static String folder;

    public static TexHelper getInstance() { return instance; }

    public static void init(Context context, String folder) { TexHelper.folder = folder; }

    /** A colour lookup filter from the table at assetPath, or null when there is no such table. */
    public static TexFilter getLoopkupFilter(String assetPath) {
        if (assetPath == null) return null;
        // Sample 1 decodes every pixel; a sampled table would lose entries the lookup needs.
        Bitmap table = ResMgr.getBitmapPath(assetPath, 1);
        if (table == null) return null;
        TexFilter filter = new TexLookupFilter(table);
        // The table is recycled as soon as the filter exists, so the filter must not keep using
        // the bitmap after its constructor.
        table.recycle();
        return filter;
    }

    /** The named filter from the init folder, e.g. "Sierra" is "texfilter_insta/Sierra.png". */
    public static TexFilter getTexFilter(String name) {
        // Before init the path starts with "null/", which names no asset, so the result is null.
        return getLoopkupFilter(String.format("%s/%s.png", folder, name));
    }

    /** The beauty filter for a full-size photo. */
    public static TexFilter getBeautyFilter(int level) { return getBeautyFilter(level, true); }

    /** The beauty filter of level 0 to 4; fullSize false is for the live preview's frames. */
    public static TexFilter getBeautyFilter(int level, boolean fullSize) { return new TexBeautyFilter(level, fullSize); }

    /** Filters the bitmap in place. */
    public static void applyFilterOnImage(TexFilter filter, Bitmap bitmap) { filter.apply(bitmap); }
}
