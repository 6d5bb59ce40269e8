/*
 * Stand-in for the com.texfilter GPU image-filter library: filters run on the CPU.
 */
package com.texfilter;

import android.graphics.Bitmap;

/** The plain filter: the image unchanged. */
public class TexFilter {
    public void apply(Bitmap bitmap) { }
}
