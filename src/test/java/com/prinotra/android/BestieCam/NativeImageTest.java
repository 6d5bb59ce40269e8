/*
 * Runs the native image code on face.jpg through the photo editor's slot transfers and the
 * ImageProc controller. Setup opens BeautyEditor, finds its MEditorView, hands a mutable copy of
 * the photo to native code and to the view, and keeps an immutable original for comparison. Tests
 * enter a mode, drive the intensity through progress(), then compare pixels against the original
 * inside or outside a face-sized box. Slot contents are read back as the app reads them.
 */
package com.prinotra.android.BestieCam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** libBestieCam through BeautyEditor's slot transfers and ImageProc, on face.jpg. */
public class NativeImageTest extends AppTestBase {
    /**
     * The editor and its photo view are shared by setup and every test; proc edits
     * view.photoBitmap in place.
     */
    private BeautyEditor editor;
    private MEditorView view;
    private ImageProc proc;
    /**
     * An immutable copy taken before any editing, used as the reference for every pixel
     * comparison.
     */
    private Bitmap original;

    @Before
    public void openEditorWithFace() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // AsyncTasks run in execute()
        home();  // loads libBestieCam and writes the face model into the files folder
        editor = start(BeautyEditor.class, new Intent());
        ViewGroup layout = editor.photoLayout;
        // If the layout holds more than one MEditorView, the last one is used.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof MEditorView) view = (MEditorView) layout.getChildAt(i);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The photo must be mutable because native code and ImageProc write into it directly.
        opts.inMutable = true;
        Bitmap photo = BitmapFactory.decodeFile(System.getProperty("testdata.dir") + "/face.jpg", opts);
        original = photo.copy(Bitmap.Config.ARGB_8888, false);
        BeautyEditor.nativeInitPhoto(photo);
        view.setPhoto(photo);
        proc = new ImageProc(view);
    }

    /**
     * The editor has to set up the mode's controls, flushed by the idle, before ImageProc switches
     * to the same mode.
     */
    private void enter(int mode) {
        editor.enterEditMode(mode, 0);
        ShadowLooper.idleMainLooper();  // the mode's controls are set up
        proc.setMode(mode, 0);
    }

    private void progress(int p) {
        // The idle applies any UI work the progress change posts before the caller checks pixels.
        proc.onProgressChanged(p);
        ShadowLooper.idleMainLooper();
    }

    private Bitmap slot(int index) {  // as the app reads a slot
        // The target is sized to the original because native code copies the slot into it.
        Bitmap b = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        BeautyEditor.nativeGetPhoto(b, index);
        return b;
    }

    /** Sum of channel differences inside the box (or outside it when outside is set). */
    private static long diff(Bitmap a, Bitmap b, int l, int t, int r, int bt, boolean outside) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                // The box is half-open, covering x in [l, r) and y in [t, bt). With outside false,
                // pixels outside the box are skipped; with outside true, pixels inside it are
                // skipped.
                if ((x >= l && x < r && y >= t && y < bt) == outside) continue;
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // Adds all four 8-bit channels, alpha included, so one pixel can add up to 4 * 255
                // = 1020.
                for (int s = 0; s < 32; s += 8) sum += Math.abs(((p >> s) & 255) - ((q >> s) & 255));
            }
        return sum;
    }

    private static long diff(Bitmap a, Bitmap b) {
        return diff(a, b, 0, 0, a.getWidth(), a.getHeight(), false);
    }

    private static int mean(Bitmap b, int l, int t, int r, int bt) {
        long[] sum = new long[3];
        // The box must be non-empty; otherwise n is zero and the long division throws.
        for (int y = t; y < bt; y++)
            for (int x = l; x < r; x++)
                for (int c = 0; c < 3; c++) sum[c] += b.getPixel(x, y) >> (8 * c) & 255;
        int n = (r - l) * (bt - t);
        return Color.rgb((int) (sum[2] / n), (int) (sum[1] / n), (int) (sum[0] / n));
    }

    private float[] screen(float... pts) {
        // Maps photo coordinates to view coordinates in place, as the touch-driven slim and heal
        // calls expect.
        view.getPhotoMatrix().mapPoints(pts);
        return pts;
    }

    @Test
    public void findsTheFace() {
        float[] points = new float[20];
        // One face is expected, and the first four values are the face box in photo pixels, each
        // within 6. That box, 224,92 to 265,133, is reused in the auto-retouch check.
        assertEquals(1, NativeFunc.facialDetect(points, 5));
        float[] want = {224, 92, 265, 133};
        for (int i = 0; i < 4; i++) assertEquals(want[i], points[i], 6);
    }

    @Test
    public void smoothingWhiteningAndExposureGrowWithIntensity() {
        int[][] modes = {{21, 10000}, {22, 300000}, {4, 3000000}};  // mode, least change at 30
        for (int[] m : modes) {
            enter(m[0]);
            // Intensity 0 must leave the photo unchanged, and 30 then 90 must change it more each
            // time. Leaving each mode with false drops the edit before the next mode starts.
            progress(0);
            assertEquals("mode " + m[0], 0, diff(view.photoBitmap, original));
            progress(30);
            long low = diff(view.photoBitmap, original);
            progress(90);
            long high = diff(view.photoBitmap, original);
            assertTrue("mode " + m[0] + ": " + low + " then " + high, low > m[1] && high > low);
            editor.exitEditMode(false);
        }
    }

    @Test
    public void autoRetouchThenMergeRunsFromBaseToLayer() {
        enter(20);
        assertTrue(ImageProc.nativeAutoRetouch(view.photoBitmap, 2, 30));
        // Auto retouch must change pixels inside the detected face box by a sum over 500.
        assertTrue(diff(view.photoBitmap, original, 224, 92, 265, 133, false) > 500);
        Bitmap layer = original.copy(Bitmap.Config.ARGB_8888, true);
        layer.eraseColor(Color.rgb(10, 200, 90));
        // Puts a solid colour into slot 3. The progress steps below should then blend from the
        // base photo at 0 to exactly that layer at 180.
        BeautyEditor.nativeSetPhoto(layer, 3);
        progress(0);
        assertEquals(0, diff(view.photoBitmap, original));
        progress(180);  // 180 is 255 on auto beauty's scale
        assertEquals(0, diff(view.photoBitmap, layer));
    }

    @Test
    public void slimStrokeMovesPixelsNearItsStartAndUndoRestores() {
        enter(24);
        // A horizontal stroke from (232,112) to (244,112) in photo pixels. The change must reach
        // the 20-pixel box around its start, and nothing may change outside the box 172..292 by
        // 52..172.
        float[] s = screen(232, 112, 244, 112);
        assertTrue(proc.applySlim(s[0], s[1], s[2], s[3]));
        assertTrue(diff(view.photoBitmap, original, 222, 102, 242, 122, false) > 1000);
        assertEquals(0, diff(view.photoBitmap, original, 172, 52, 292, 172, true));
        // Undo must restore both the view's photo and slot 2 to the original.
        proc.undoEdit(24);
        assertEquals(0, diff(view.photoBitmap, original));
        assertEquals(0, diff(slot(2), original));
    }

    @Test
    public void healFillsADarkSpotOnSkin() {
        Bitmap photo = view.photoBitmap;  // a 3 x 3 spot on the left cheek
        // Paints a near-black 3x3 patch over x 230..232 and y 117..119.
        for (int y = 117; y < 120; y++)
            for (int x = 230; x < 233; x++) photo.setPixel(x, y, Color.rgb(30, 15, 10));
        enter(25);
        editor.setEtProgress(0);
        progress(0);  // the smallest brush, 15; its mask lies a little up and left of the tap
        float[] s = screen(233, 120, 233, 120);
        assertTrue(proc.applyHeal(s[0], s[1], s[2], s[3]));
        // The healed patch's average colour must be within 20 per channel of the original skin
        // around it (224..238 by 111..125). Pixels outside 215..250 by 102..137 must stay
        // untouched.
        int skin = mean(original, 224, 111, 239, 126), healed = mean(photo, 230, 117, 233, 120);
        for (int c = 0; c < 24; c += 8) assertEquals(skin >> c & 255, healed >> c & 255, 20);
        assertEquals(0, diff(photo, original, 215, 102, 250, 137, true));
    }

    @Test
    public void endOfModeKeepsOrDropsTheEdit() {
        enter(21);
        progress(80);
        Bitmap kept = view.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
        assertTrue(diff(kept, original) > 0);
        // Keeping the edit leaves the photo as edited and copies it into slot 1.
        editor.exitEditMode(true);
        assertEquals(0, diff(view.photoBitmap, kept));
        assertEquals(0, diff(slot(1), kept));

        enter(21);
        progress(80);
        // A second session must edit on top of the kept result; dropping it restores the kept
        // photo, which slot 2 then also holds.
        assertTrue(diff(view.photoBitmap, kept) > 0);
        editor.exitEditMode(false);
        assertEquals(0, diff(view.photoBitmap, kept));
        assertEquals(0, diff(slot(2), kept));
    }
}
