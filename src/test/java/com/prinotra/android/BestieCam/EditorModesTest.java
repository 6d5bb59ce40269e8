package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The modes MEditorView does itself, from AppMain's Beauty button on a photo made here. */
public class EditorModesTest extends AppTestBase {
    private BeautyEditor ed;
    private MEditorView v;
    private Bitmap loaded;

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BeautyEditor.isFirstLaunch = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the editor on f, or on a 120 x 90 photo: red 2x, green 2y, a blue 3 px check. */
    private void open(File f) throws Exception {
        if (f == null) {
            Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            for (int i = 0; i < 120 * 90; i++)
                b.setPixel(i % 120, i / 120, Color.rgb(i % 120 * 2, i / 120 * 2, (i % 120 / 3 + i / 360) % 2 * 200));
            try (FileOutputStream out = new FileOutputStream(f = photo("modes.png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        AppMain main = home();
        main.findViewById(R.id.vBeauty).performClick();
        ed = next(main, BeautyEditor.class);
        shadowOf(ed).receiveResult(shadowOf(ed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        for (int i = 0; i < 100 && (v = (MEditorView) ed.photoLayout.getChildAt(0)).photoBitmap == null; i++) idle();
        loaded = copy();
    }

    private Bitmap copy() {
        return v.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void click(int id) {
        assertTrue(ed.findViewById(id).performClick());
        idle();
    }

    private void item(int... items) {
        for (int i : items) {
            ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildAt(i).performClick();
            idle();
        }
    }

    private void slide(int p) {
        SeekBar sb = ed.findViewById(R.id.sbMainVal);
        sb.setProgress(p);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, p, true);
        idle();
    }

    /** Fingers on photo pixels x0, y0, x1, y1 ... */
    private void touch(int action, float... xy) {
        int n = xy.length / 2, loc[] = new int[2];
        v.getLocationInWindow(loc);
        v.getPhotoMatrix().mapPoints(xy);
        PointerProperties[] pp = new PointerProperties[n];
        PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (pp[i] = new PointerProperties()).id = i;
            (pc[i] = new PointerCoords()).x = xy[2 * i] + loc[0];
            pc[i].y = xy[2 * i + 1] + loc[1];
        }
        ed.dispatchTouchEvent(obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(ACTION_DOWN, x0, y0);
        touch(ACTION_MOVE, x1, y1);
        touch(ACTION_UP, x1, y1);
    }

    /** Two fingers d0 apart across (x, y) end d1 apart, turned upright if turn. */
    private void pinch(float x, float y, float d0, float d1, boolean turn) {
        float dx = turn ? 0 : d1 / 2, dy = turn ? d1 / 2 : 0;
        touch(ACTION_DOWN, x - d0 / 2, y);
        touch(ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, x - d0 / 2, y, x + d0 / 2, y);
        touch(ACTION_MOVE, x - dx, y - dy, x + dx, y + dy);
        touch(ACTION_POINTER_UP | 1 << ACTION_POINTER_INDEX_SHIFT, x - dx, y - dy, x + dx, y + dy);
        touch(ACTION_UP, x - dx, y - dy);
    }

    private int diff(int x, int y, int c) {
        int p = v.photoBitmap.getPixel(x, y), d = 0;
        for (int i = 0; i < 24; i += 8) d += Math.abs((p >> i & 255) - (c >> i & 255));
        return d;
    }

    private int changed(int x, int y) {
        return diff(x, y, loaded.getPixel(x, y));
    }

    /** Where pixel (x, y) was in the loaded photo. */
    private String at(int x, int y) {
        int c = v.photoBitmap.getPixel(x, y);
        return Color.red(c) / 2 + "," + Color.green(c) / 2;
    }

    private boolean grey(int x, int y) {
        int c = v.photoBitmap.getPixel(x, y) & 0xffffff;
        return c == (c & 255) * 0x10101;
    }

    private void size(int w, int h) {
        assertEquals(w + "x" + h, v.photoBitmap.getWidth() + "x" + v.photoBitmap.getHeight());
    }

    private GridView panel(String title) {
        assertEquals(View.VISIBLE, ed.findViewById(R.id.vStickerBar).getVisibility());
        assertEquals(title, ((TextView) ed.findViewById(R.id.tvQckTitle)).getText().toString());
        return ed.findViewById(R.id.vQckGrid);
    }

    @Test
    public void cropKeepsTheFramesRatio() throws Exception {
        open(null);
        click(R.id.vImCrop);
        click(R.id.btEtDone);
        // item 1, 1x1: 80% of the height, centred
        size(72, 72);
        assertEquals("24,9", at(0, 0));
        loaded = copy();
        click(R.id.vImCrop);
        item(4, 0);
        click(R.id.btEtCancel);
        assertTrue(v.photoBitmap.sameAs(loaded));
        click(R.id.vImCrop);
        item(4);
        click(R.id.btEtDone);
        size(32, 58); // 9x16 in the square
    }

    @Test
    public void cropFrameMovesWhenGrabbedPinchScalesFreeStretches() throws Exception {
        open(null);
        click(R.id.vImCrop);
        drag(119, 89, 100, 70); // too far from the frame to grab it
        drag(60, 45, 50, 40);
        pinch(60, 45, 40, 20, false);
        click(R.id.btEtDone);
        size(36, 36);
        assertEquals("37,25", at(0, 0));
        click(R.id.vImCrop);
        item(0);
        drag(20, 20, 26, 20); // inside the free frame: stretches it
        click(R.id.btEtDone);
        size(34, 28);
    }

    @Test
    public void rotateAndFlipAtOnce() throws Exception {
        open(null);
        click(R.id.vImRotate);
        item(1);
        size(90, 120);
        assertEquals("0,0", at(89, 0));
        item(2);
        assertEquals("0,0", at(0, 0)); // flipped back
        click(R.id.btEtCancel);
        assertTrue(v.photoBitmap.sameAs(loaded));
        click(R.id.vImRotate);
        item(3, 0);
        click(R.id.btEtDone);
        size(90, 120);
        assertEquals("119,89", at(0, 0));
        loaded = copy();
        // the native buffers hold the turned photo: the compare button shows it
        ed.findViewById(R.id.btCompare).dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 1, 1, 0));
        idle();
        assertTrue(v.photoBitmap.sameAs(loaded));
    }

    @Test
    public void adjustSliderMiddleLeavesThePhoto() throws Exception {
        open(null);
        click(R.id.vImAdjust);
        item(0);
        slide(90);
        assertTrue(Color.green(v.photoBitmap.getPixel(10, 10)) > Color.green(loaded.getPixel(10, 10)) + 80);
        slide(50);
        assertTrue(v.photoBitmap.sameAs(loaded));
        item(2);
        slide(0);
        assertTrue(grey(100, 10));
        click(R.id.btEtDone);
        assertTrue(grey(100, 10));
    }

    @Test
    public void focusBlursOutsideTheRegionAndSwapInside() throws Exception {
        open(null);
        click(R.id.vImFocus);
        assertEquals(0, changed(60, 45));
        assertTrue(changed(10, 45) > 50);
        drag(60, 45, 30, 45);
        assertEquals(0, changed(30, 45));
        assertTrue(changed(60, 45) > 50);
        click(R.id.btEtExtra2);
        assertTrue(changed(30, 45) > 50);
        item(1);
        assertTrue(changed(60, 45) > 50);
        assertEquals(0, changed(60, 5));
        loaded = copy();
        click(R.id.btEtDone);
        assertTrue(v.photoBitmap.sameAs(loaded));
    }

    @Test
    public void splashBringsColourBackSwapPaintsGrey() throws Exception {
        open(null);
        click(R.id.vImSplash);
        assertTrue(grey(100, 60));
        drag(30, 45, 60, 45);
        assertEquals(0, changed(45, 45));
        click(R.id.btEtExtra2);
        drag(45, 45, 45, 45);
        assertTrue(grey(45, 45));
        assertEquals(0, changed(58, 45));
        click(R.id.btEtDone);
        assertTrue(grey(45, 45));
    }

    @Test
    public void whitenAndBlurOnlyWherePainted() throws Exception {
        open(null);
        for (int id : new int[] {R.id.vImWhiten, R.id.vImBlur}) {
            click(id);
            slide(100);
            drag(20, 20, 40, 20);
            assertTrue(changed(30, 20) > 50);
            assertEquals(0, changed(100, 70));
            click(R.id.btEtCancel);
            assertTrue(v.photoBitmap.sameAs(loaded));
        }
    }

    @Test
    public void tallerStretchesTheLegsBand() throws Exception {
        open(null);
        ed.markShared(); // a share has lifted the lock
        click(R.id.vBbTaller);
        slide(100);
        // rows 54 to 81 become 41 rows
        size(120, 104);
        drag(60, 60, 60, 20); // the band up to rows 14 to 41
        assertEquals("60,5", at(60, 5));
        assertEquals("60,86", at(60, 100));
        click(R.id.btEtDone);
        size(120, 104);
    }

    @Test
    public void stickersFollowTheFingerAndDrawIn() throws Exception {
        open(null);
        click(R.id.vDcSticker);
        item(0);
        assertEquals(2, panel("Lovely Stickers").getAdapter().getCount());
        item(0);
        assertEquals(View.GONE, ed.findViewById(R.id.vStickerBar).getVisibility());
        item(0);
        panel("Lovely Stickers").performItemClick(null, 1, 1); // a 26 x 19 pink box in the middle
        drag(60, 45, 30, 45);
        pinch(30, 45, 20, 40, true); // twice the size, turned upright
        click(R.id.btEtDone);
        assertTrue(diff(30, 20, Color.rgb(250, 120, 160)) < 10);
        assertEquals(0, changed(52, 45));
        assertEquals(0, changed(60, 45));
    }

    @Test
    public void funnyFaceLandsOnTheFaceSizedToIt() throws Exception {
        open(new File(System.getProperty("testdata.dir"), "face.jpg"));
        for (int i = 0; i < 300 && v.faceBounds == null; i++, Thread.sleep(10)) idle();
        float[] f = v.faceBounds;
        click(R.id.vDcFunFace);
        item(1);
        panel("Face Masks").performItemClick(null, 0, 0); // a disc 0.9 of the face wide
        click(R.id.btEtDone);
        int x = (int) (f[0] + f[2]) / 2, y = (int) (f[1] + f[3]) / 2, r = (int) (f[2] - f[0]) / 2;
        assertTrue(diff(x - r * 4 / 5, y, Color.rgb(40, 80, 200)) < 10);
        assertEquals(0, changed(x - r * 21 / 20, y));
    }

    @Test
    public void framesAndFlareDrawIn() throws Exception {
        open(null);
        click(R.id.vDcFrame);
        item(1);
        click(R.id.btEtDone);
        assertNull(v.overlayLayer.bitmap);
        assertTrue(diff(2, 2, Color.rgb(240, 90, 140)) < 10);
        assertEquals(0, changed(60, 45));
        loaded = copy();
        click(R.id.vDcFrmXmas);
        item(2);
        click(R.id.btEtCancel);
        assertNull(v.overlayLayer.bitmap);
        assertTrue(v.photoBitmap.sameAs(loaded));
        click(R.id.vDcFlare);
        item(1); // a light disc round (30, 18)
        slide(100);
        assertEquals(255, Color.red(v.photoBitmap.getPixel(30, 18)));
        assertEquals(0, changed(100, 70));
    }
}
