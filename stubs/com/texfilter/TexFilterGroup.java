/*
 * Stand-in for the com.texfilter GPU image-filter library: filters run on the CPU.
 */
package com.texfilter;

import java.util.List;

/** Its filters in list order. */
public class TexFilterGroup extends TexFilter {
    private final List<TexFilter> filters;

    public TexFilterGroup(List<TexFilter> filters) { this.filters = filters; }

    @Override
    protected void apply(int[] pixels, int w, int h) {
        for (TexFilter filter : filters) filter.apply(pixels, w, h);
    }
}
