/*
 * Stand-in for the com.texfilter GPU image-filter library: filters run on the CPU.
 */
package com.texfilter;

import android.graphics.Bitmap;

/**
 * Colour lookup through a 512 x 512 table of 8 x 8 tiles of 64 x 64: blue picks the tile, red
 * and green the place in it. Like the GPU's texture sampling, it interpolates between the nearest
 * places in a tile and between the two nearest tiles.
 */
public class TexLookupFilter extends TexFilter {
    private final int[] table = new int[512 * 512];

    public TexLookupFilter(Bitmap table) {
        table.getPixels(this.table, 0, 512, 0, 0, 512, 512);
    }

    @Override
    protected void apply(int[] pixels, int w, int h) {
        float[] sum = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float fr = ((c >> 16) & 0xff) * 63 / 255f, fg = ((c >> 8) & 0xff) * 63 / 255f, fb = (c & 0xff) * 63 / 255f;
            int r0 = (int) fr, g0 = (int) fg, b0 = (int) fb;
            float dr = fr - r0, dg = fg - g0, db = fb - b0;
            sum[0] = sum[1] = sum[2] = 0;
            for (int k = 0; k < 8; k++) {
                float wt = ((k & 1) != 0 ? dr : 1 - dr) * ((k & 2) != 0 ? dg : 1 - dg) * ((k & 4) != 0 ? db : 1 - db);
                if (wt == 0) continue;
                int r = r0 + (k & 1), g = g0 + ((k >> 1) & 1), b = b0 + ((k >> 2) & 1);
                int t = table[((b >> 3) * 64 + g) * 512 + (b & 7) * 64 + r];
                sum[0] += wt * ((t >> 16) & 0xff);
                sum[1] += wt * ((t >> 8) & 0xff);
                sum[2] += wt * (t & 0xff);
            }
            pixels[i] = (c & 0xff000000) | Math.round(sum[0]) << 16 | Math.round(sum[1]) << 8 | Math.round(sum[2]);
        }
    }
}
