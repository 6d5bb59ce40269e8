/*
 * Stand-in for the com.texfilter GPU image-filter library: filters run on the CPU.
 */
package com.texfilter;

import android.graphics.Bitmap;

import java.util.List;

/** Its filters in list order. */
public class TexFilterGroup extends TexFilter {
    private final List<TexFilter> filters;

    public TexFilterGroup(List<TexFilter> filters) { this.filters = filters; }

    @Override
    public void apply(Bitmap bitmap) {
        for (TexFilter filter : filters) filter.apply(bitmap);
    }
}
