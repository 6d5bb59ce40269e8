/*
 * Stand-in for the com.texfilter GPU image-filter library: filters run on the CPU.
 */
package com.texfilter;

import android.graphics.Bitmap;

/** The plain filter: the image unchanged. */
public class TexFilter {
    /** Filters the bitmap in place. */
    public void apply(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        apply(pixels, w, h);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Filters w x h ARGB pixels in place. */
    protected void apply(int[] pixels, int w, int h) { }
}
