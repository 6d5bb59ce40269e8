/*
 * Tests the CPU lookup, group and beauty filters, and TexHelper's filter lookup by name. Lookup
 * tests build 512 x 512 tables from a colour map, run filters on small bitmaps through
 * TexHelper.applyFilterOnImage, and compare each channel within one step. Beauty tests measure how
 * much seeded noise is left. The asset test runs every named filter on the same grey and requires
 * each result to differ.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.texfilter.TexFilter;
import com.texfilter.TexFilterGroup;
import com.texfilter.TexLookupFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TexFilterTest extends AppTestBase {
    /**
     * These cover both ends of each channel (0 and 255) and the middle.
     */
    private static final int[] COLOURS = {Color.rgb(10, 200, 130), Color.rgb(255, 0, 77), Color.rgb(128, 128, 128),
            Color.BLACK, Color.WHITE, Color.rgb(201, 37, 250)};

    /**
     * Takes channels in 0 to 255 and returns the ARGB colour the table stores at that place.
     */
    interface ColourMap { int map(int r, int g, int b); }

    /** A 512 x 512 lookup table: 8 x 8 tiles of 64 x 64, blue picks the tile, red x and green y in it. */
    private static Bitmap table(ColourMap map) {
        int[] px = new int[512 * 512];
        // Each of the 64 steps per channel maps to round(step * 255 / 63), so step 63 gives 255
        // and step 32 gives 130. For b = 9, g = 2, r = 5 the index is (1 * 64 + 2) * 512 + 1 * 64
        // + 5 = 33861.
        for (int b = 0; b < 64; b++)
            for (int g = 0; g < 64; g++)
                for (int r = 0; r < 64; r++)
                    px[((b / 8) * 64 + g) * 512 + (b % 8) * 64 + r] = map.map(Math.round(r * 255 / 63f), Math.round(g * 255 / 63f), Math.round(b * 255 / 63f));
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, 512, 0, 0, 512, 512);
        return bitmap;
    }

    private static Bitmap image(int... colours) {
        // One row, so colour i lands at x = i.
        Bitmap bitmap = Bitmap.createBitmap(colours.length, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(colours, 0, colours.length, 0, 0, colours.length, 1);
        return bitmap;
    }

    private static void assertColour(int expected, int actual) {
        // Checks only blue, green and red (shifts 0, 8, 16), ignoring alpha, and allows 1 of
        // rounding per channel.
        for (int s = 0; s <= 16; s += 8)
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    Math.abs(((expected >> s) & 0xff) - ((actual >> s) & 0xff)) <= 1);
    }

    private static final TexFilter IDENTITY = new TexLookupFilter(table((r, g, b) -> Color.rgb(r, g, b)));
    /**
     * Red is clamped, so a red of 255 stays 255.
     */
    private static final TexFilter REDDER = new TexLookupFilter(table((r, g, b) -> Color.rgb(Math.min(255, r + 40), g, b)));
    private static final TexFilter INVERT = new TexLookupFilter(table((r, g, b) -> Color.rgb(255 - r, 255 - g, 255 - b)));

    @Test
    public void lookupMapsColoursThroughItsTable() {
        Bitmap same = image(COLOURS), redder = image(COLOURS);
        TexHelper.applyFilterOnImage(IDENTITY, same);
        TexHelper.applyFilterOnImage(REDDER, redder);
        for (int i = 0; i < COLOURS.length; i++) {
            int c = COLOURS[i];
            assertColour(c, same.getPixel(i, 0));
            assertColour(Color.rgb(Math.min(255, Color.red(c) + 40), Color.green(c), Color.blue(c)), redder.getPixel(i, 0));
        }
    }

    @Test
    public void groupAppliesItsFiltersInListOrder() {
        Bitmap a = image(Color.rgb(100, 60, 20)), b = image(Color.rgb(100, 60, 20));
        // REDDER then INVERT: (100, 60, 20) becomes (140, 60, 20), then (115, 195, 235).
        TexHelper.applyFilterOnImage(new TexFilterGroup(Arrays.asList(REDDER, INVERT)), a);
        // INVERT then REDDER: (155, 195, 235), then (195, 195, 235), so swapping the order changes
        // the result.
        TexHelper.applyFilterOnImage(new TexFilterGroup(Arrays.asList(INVERT, REDDER)), b);
        assertColour(Color.rgb(115, 195, 235), a.getPixel(0, 0));
        assertColour(Color.rgb(195, 195, 235), b.getPixel(0, 0));
    }

    /** Mean difference between horizontal neighbours, in red. */
    private static double roughness(Bitmap bitmap) {
        double sum = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 1; x < bitmap.getWidth(); x++)
                sum += Math.abs(Color.red(bitmap.getPixel(x, y)) - Color.red(bitmap.getPixel(x - 1, y)));
        // Divides by rows times neighbour pairs per row, 64 * 63 = 4032 for the noisy images. A
        // one-pixel-wide bitmap gives 0 / 0, which is NaN.
        return sum / (bitmap.getHeight() * (bitmap.getWidth() - 1));
    }

    private static Bitmap noisy(int r, int g, int b) {
        // The fixed seed gives every call the same pixels. Each skin starts from the measured
        // noise, and sky and plain match before filtering.
        Random random = new Random(6);
        int[] px = new int[64 * 64];
        for (int i = 0; i < px.length; i++)
            px[i] = Color.rgb(r + random.nextInt(41) - 20, g + random.nextInt(41) - 20, b + random.nextInt(41) - 20);
        // A bitmap made from an int array is immutable, so it is copied as mutable for the filter
        // to write.
        return Bitmap.createBitmap(px, 64, 64, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
    }

    @Test
    public void beautySmoothsSkinMoreAtHigherLevelsAndLeavesOtherColours() {
        double noise = roughness(noisy(200, 150, 120));
        double[] left = new double[5];
        for (int level = 0; level <= 4; level++) {
            Bitmap skin = noisy(200, 150, 120);
            TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(level), skin);
            left[level] = roughness(skin);
            // Red must stay above 180, the lowest the noise reaches.
            assertTrue("brightened", Color.red(skin.getPixel(32, 32)) > 200 - 20);
        }
        // Level 0 must already smooth the noise, and level 4 must leave less than half of level
        // 0's roughness.
        assertTrue(Arrays.toString(left), left[0] < noise && left[4] < left[0] / 2);

        Bitmap sky = noisy(60, 110, 200), plain = noisy(60, 110, 200);
        TexHelper.applyFilterOnImage(TexHelper.getBeautyFilter(4, false), sky);
        // The blue sky is outside the skin range and must come out unchanged.
        assertTrue(sky.sameAs(plain));
    }

    @Test
    public void everyFilterNamedByTheAssetsHasItsOwnTable() {
        home();
        Set<Integer> looks = new HashSet<>();
        int count = 0;
        for (String set : new String[]{"texfilter_beauty1", "texfilter_beauty2", "texfilter_insta"}) {
            List<String> paths = new ArrayList<>();
            ResMgr.getFolderFiles(set + "_ics", paths);
            assertTrue(set, paths.size() > 2);
            List<String> names = new ArrayList<>();
            // The first listed path is skipped.
            for (String path : paths.subList(1, paths.size()))
                names.add(path.substring(path.lastIndexOf('/') + 4, path.lastIndexOf('.')));
            // These five beauty1 names are added to those read from the folder.
            if (set.equals("texfilter_beauty1")) names.addAll(Arrays.asList("Spark", "Fancy", "Elegant", "Mellow", "Dean"));
            for (String name : names) {
                // The named filters come from the folder AppMain gave TexHelper.init.
                TexFilter filter = set.equals("texfilter_insta") ? TexHelper.getTexFilter(name)
                        : TexHelper.getLoopkupFilter(set + "/" + name + ".png");
                assertNotNull(name, filter);
                Bitmap grey = image(Color.GRAY);
                TexHelper.applyFilterOnImage(filter, grey);
                // The filtered grey stands for the filter's look.
                looks.add(grey.getPixel(0, 0));
                count++;
            }
        }
        // Equal counts mean no two filters turned grey into the same colour.
        assertEquals("each filter looks different", count, looks.size());
        assertNull(TexHelper.getLoopkupFilter("texfilter_beauty1/Missing.png"));
        assertNull(TexHelper.getLoopkupFilter(null));
        assertNull(TexHelper.getTexFilter("Missing"));
    }
}
