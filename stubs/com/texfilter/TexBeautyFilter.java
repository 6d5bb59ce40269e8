/*
 * Stand-in for the com.texfilter GPU image-filter library: filters run on the CPU.
 */
package com.texfilter;

/**
 * Skin smoothing and brightening for levels 0 to 4, stronger with the level. Skin-coloured pixels
 * are blended towards a box blur, less where they differ much from it (edges, features), then
 * brightened. A full-size photo gets a blur radius that grows with its size; a preview frame
 * keeps the small one.
 */
public class TexBeautyFilter extends TexFilter {
    private final int level;
    private final boolean fullSize;

    public TexBeautyFilter(int level, boolean fullSize) {
        this.level = level;
        this.fullSize = fullSize;
    }

    @Override
    protected void apply(int[] pixels, int w, int h) {
        int radius = (level + 1) * (fullSize ? Math.max(1, Math.min(w, h) / 400) : 1);
        int[] tmp = new int[pixels.length], blur = new int[pixels.length];
        boxPass(pixels, tmp, h, w, w, 1, radius);
        boxPass(tmp, blur, w, h, 1, w, radius);
        float strength = 0.5f + level * 0.125f, edge = 20 + 10 * level, lift = 0.04f + 0.03f * level;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i], b = blur[i];
            int br = (b >> 16) & 0xff, bg = (b >> 8) & 0xff, bb = b & 0xff;
            float cb = 128 - 0.1687f * br - 0.3313f * bg + 0.5f * bb;
            float cr = 128 + 0.5f * br - 0.4187f * bg - 0.0813f * bb;
            if (cb < 77 || cb > 127 || cr < 133 || cr > 173) continue;
            int diff = 0;
            for (int s = 0; s <= 16; s += 8) diff = Math.max(diff, Math.abs(((c >> s) & 0xff) - ((b >> s) & 0xff)));
            float k = strength * Math.max(0, 1 - diff / edge);
            int out = c & 0xff000000;
            for (int s = 0; s <= 16; s += 8) {
                float v = ((c >> s) & 0xff) * (1 - k) + ((b >> s) & 0xff) * k;
                v += lift * v * (255 - v) / 255;
                out |= Math.min(255, Math.round(v)) << s;
            }
            pixels[i] = out;
        }
    }

    /** Box average of radius r along each of the lines (len pixels, step apart) into dst. */
    private static void boxPass(int[] src, int[] dst, int lines, int len, int lineStride, int step, int r) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStride, sr = 0, sg = 0, sb = 0, n = 0;
            for (int i = 0; i <= r && i < len; i++, n++) {
                int c = src[base + i * step];
                sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                dst[base + i * step] = 0xff000000 | (sr + n / 2) / n << 16 | (sg + n / 2) / n << 8 | (sb + n / 2) / n;
                if (i - r >= 0) {
                    int c = src[base + (i - r) * step];
                    sr -= (c >> 16) & 0xff; sg -= (c >> 8) & 0xff; sb -= c & 0xff; n--;
                }
                if (i + r + 1 < len) {
                    int c = src[base + (i + r + 1) * step];
                    sr += (c >> 16) & 0xff; sg += (c >> 8) & 0xff; sb += c & 0xff; n++;
                }
            }
        }
    }
}
