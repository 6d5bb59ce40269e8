package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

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

    /** Opens the editor on f, or on a 120 x 90 photo: red across, green down, a blue 3 px check. */
    private void open(File f) throws Exception {
        if (f == null) {
            Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 90; y++)
                for (int x = 0; x < 120; x++)
                    b.setPixel(x, y, Color.rgb(x * 2, y * 2, (x / 3 + y / 3) % 2 * 200));
            f = photo("modes.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        AppMain main = home();
        main.findViewById(R.id.vBeauty).performClick();
        ed = next(main, BeautyEditor.class);
        ShadowActivity.IntentForResult r = shadowOf(ed).getNextStartedActivityForResult();
        shadowOf(ed).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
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

    private void item(int i) {
        ((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildAt(i).performClick();
        idle();
    }

    private void slide(int p) {
        SeekBar sb = ed.findViewById(R.id.sbMainVal);
        sb.setProgress(p);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, p, true);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        idle();
    }

    /** Fingers at photo pixels x0, y0, x1, y1 ..., delivered in window coordinates. */
    private void touch(int action, float... xy) {
        int n = xy.length / 2, loc[] = new int[2];
        v.getLocationInWindow(loc);
        float[] pt = xy.clone();
        v.getPhotoMatrix().mapPoints(pt);
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = pt[2 * i] + loc[0];
            pc[i].y = pt[2 * i + 1] + loc[1];
        }
        ed.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers d0 apart across (x, y) end d1 apart, turned by 90 degrees when turn is set. */
    private void pinch(float x, float y, float d0, float d1, boolean turn) {
        float dx = turn ? 0 : d1 / 2, dy = turn ? d1 / 2 : 0;
        touch(MotionEvent.ACTION_DOWN, x - d0 / 2, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - d0 / 2, y, x + d0 / 2, y);
        touch(MotionEvent.ACTION_MOVE, x - dx, y - dy, x + dx, y + dy);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - dx, y - dy, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x - dx, y - dy);
    }

    private int diff(int x, int y, int c) {
        int p = v.photoBitmap.getPixel(x, y);
        return Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c));
    }

    /** Where pixel (x, y) of the photo was in the loaded one. */
    private String at(int x, int y) {
        int c = v.photoBitmap.getPixel(x, y);
        return Color.red(c) / 2 + "," + Color.green(c) / 2;
    }

    private int changed(int x, int y) {
        return diff(x, y, loaded.getPixel(x, y));
    }

    private boolean grey(int x, int y) {
        int c = v.photoBitmap.getPixel(x, y);
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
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
        assertEquals("Image Crop", ((TextView) ed.findViewById(R.id.tvEtTitle)).getText().toString());
        assertSame(((ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildAt(1), ed.findViewById(R.id.vItemsBox).getTag());
        click(R.id.btEtDone);
        // 1x1: 80% of the height, centred
        size(72, 72);
        assertEquals("24,9", at(0, 0));
        Bitmap square = copy();
        click(R.id.vImCrop);
        item(4);
        click(R.id.btEtCancel);
        assertTrue(v.photoBitmap.sameAs(square));
        click(R.id.vImCrop);
        item(4);
        click(R.id.btEtDone);
        assertEquals(16 / 9f, v.photoBitmap.getHeight() / (float) v.photoBitmap.getWidth(), 0.05f);
    }

    @Test
    public void theCropFrameMovesWhenGrabbedScalesByPinchAndFreeStretches() throws Exception {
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
        assertEquals(29 * 6 / 5, v.photoBitmap.getWidth(), 1);
        assertEquals(29, v.photoBitmap.getHeight(), 1);
    }

    @Test
    public void rotateAndFlipAtOnceCancelGivesBack() throws Exception {
        open(null);
        click(R.id.vImRotate);
        item(1);
        size(90, 120);
        assertEquals("0,0", at(89, 0));
        item(2);
        assertEquals("0,0", at(0, 0));
        click(R.id.btEtCancel);
        assertTrue(v.photoBitmap.sameAs(loaded));
        click(R.id.vImRotate);
        item(3);
        item(0);
        click(R.id.btEtDone);
        size(90, 120);
        assertEquals("119,89", at(0, 0));
        Bitmap turned = copy();
        // the native buffers hold the turned photo: the compare button shows it
        ed.findViewById(R.id.btCompare).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle();
        assertTrue(v.photoBitmap.sameAs(turned));
    }

    @Test
    public void adjustSliderMiddleLeavesThePhoto() throws Exception {
        open(null);
        click(R.id.vImAdjust);
        item(0);
        assertEquals(50, ((SeekBar) ed.findViewById(R.id.sbMainVal)).getProgress());
        slide(90);
        assertTrue(Color.green(v.photoBitmap.getPixel(10, 10)) > Color.green(loaded.getPixel(10, 10)) + 80);
        slide(50);
        assertTrue(v.photoBitmap.sameAs(loaded));
        item(2);
        slide(0);
        int c = v.photoBitmap.getPixel(100, 10);
        assertTrue(grey(100, 10));
        click(R.id.btEtDone);
        assertEquals(c, v.photoBitmap.getPixel(100, 10));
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
        assertEquals(0, changed(100, 45));
        item(1);
        assertTrue(changed(60, 45) > 50);
        assertEquals(0, changed(60, 5));
        Bitmap focused = copy();
        click(R.id.btEtDone);
        assertTrue(v.photoBitmap.sameAs(focused));
    }

    @Test
    public void splashStrokesBringTheColourBackSwapPaintsGrey() throws Exception {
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
    public void whitenAndBlurStrokesChangeOnlyThePaintedPlace() throws Exception {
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
        click(R.id.vImWhiten);
        drag(20, 20, 40, 20);
        Bitmap white = copy();
        click(R.id.btEtDone);
        assertTrue(v.photoBitmap.sameAs(white));
    }

    @Test
    public void tallerStretchesTheLegsBand() throws Exception {
        open(null);
        // what the Taller button does once sharing has lifted AppShare's lock
        ed.enterEditMode(26, -1);
        idle();
        assertEquals("Shape Leg - Taller", ((TextView) ed.findViewById(R.id.tvEtTitle)).getText().toString());
        slide(100);
        // rows 50 to 77 become 41 rows
        size(120, 104);
        click(R.id.btEtCancel);
        assertTrue(v.photoBitmap.sameAs(loaded));
        ed.enterEditMode(26, -1);
        idle();
        drag(60, 60, 60, 20); // the band up to rows 10 to 37
        slide(100);
        size(120, 104);
        assertEquals("60,5", at(60, 5));
        assertEquals("60,86", at(60, 100));
        click(R.id.btEtDone);
        size(120, 104);
    }

    @Test
    public void stickersFromThePanelFollowTheFingerAndDrawIn() throws Exception {
        open(null);
        click(R.id.vDcSticker);
        item(0);
        GridView grid = panel("Lovely Stickers");
        assertEquals(2, grid.getAdapter().getCount());
        item(0);
        assertEquals(View.GONE, ed.findViewById(R.id.vStickerBar).getVisibility());
        item(0);
        panel("Lovely Stickers").performItemClick(null, 1, 1); // a 26 x 19 pink box in the middle
        drag(60, 45, 30, 45);
        pinch(30, 45, 20, 40, true); // twice the size, turned upright
        click(R.id.btEtDone);
        int pink = Color.rgb(250, 120, 160);
        assertTrue(diff(30, 20, pink) < 10);
        assertEquals(0, changed(52, 45));
        assertEquals(0, changed(60, 45));
    }

    @Test
    public void funnyFaceLandsOnTheFaceSizedToIt() throws Exception {
        open(new File(System.getProperty("testdata.dir"), "face.jpg"));
        for (int i = 0; i < 300 && v.faceBounds == null; i++) {
            Thread.sleep(10);
            idle();
        }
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
        assertNotNull(v.overlayLayer.bitmap);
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
        Bitmap lit = copy();
        click(R.id.btEtDone);
        assertTrue(v.photoBitmap.sameAs(lit));
    }
}
