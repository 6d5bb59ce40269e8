package com.prinotra.android.BestieCam;

import android.app.*;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.*;
import android.widget.*;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GalleryPhotosTest extends AppTestBase {
    File[] files = new File[3];

    @Before
    public void photos() throws Exception {
        File[] old = new File(AppMain.saveFolder).listFiles();
        if (old != null) for (File f : old) f.delete();
        for (int i = 0; i < 3; i++) { // widths 64, 96, 128; p2 is the newest
            files[i] = photo("p" + i + ".jpg", 64 + 32 * i, 48, 0xFF808080);
            files[i].setLastModified(1_000_000_000_000L + i * 60_000L);
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    GalleryPhotos gallery() throws Exception {
        AppMain main = home();
        main.findViewById(R.id.vMyPhotos).performClick();
        GalleryPhotos g = next(main, GalleryPhotos.class);
        await(() -> g.adapter != null && g.gridView.getChildCount() == GalleryPhotos.photoFiles.size());
        return g;
    }

    @Test
    public void myPhotosShowsTheSavedPhotosNewestFirstWithThumbnails() throws Exception {
        GalleryPhotos g = gallery();
        Dialog loading = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) loading = d;
        assertFalse(loading.isShowing());
        for (int i = 0; i < 3; i++) {
            assertEquals(files[2 - i].getPath(), GalleryPhotos.photoFiles.get(i).getPath());
            View cell = g.gridView.getChildAt(i);
            assertEquals(g.thumbWidth * 4 / 3, cell.getLayoutParams().height);
            await(() -> cell.findViewById(R.id.prgBar).getVisibility() == View.GONE);
            assertNotNull(((ImageView) cell.findViewById(R.id.ivPhoto)).getDrawable());
        }
        g.findViewById(R.id.btClose).performClick();
        assertTrue(g.isFinishing());
    }

    static Dialog menu(GridView grid, int item) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(item).performClick();
        return menu;
    }

    @Test
    public void longPressMenuSharesToFacebookAndDeletes() throws Exception {
        GalleryPhotos g = gallery();
        GridView grid = g.gridView;
        int[] xy = new int[2];
        grid.getChildAt(1).getLocationOnScreen(xy);
        assertEquals(xy[1], menu(grid, R.id.vFacebook).getWindow().getAttributes().y);
        assertEquals("Please login Facebook!", ShadowToast.getTextOfLatestToast());
        FbMgr.signIn();
        menu(grid, R.id.vFacebook);
        assertTrue(new String(Files.readAllBytes(new File(g.getFilesDir(), "fb_wall.txt").toPath())).contains(files[1].getPath()));
        menu(grid, R.id.vMore);
        Intent more = shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(files[1].getPath(), ((android.net.Uri) more.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        menu(grid, R.id.vDelete);
        ShadowDialog.getLatestDialog().findViewById(R.id.btOK).performClick();
        assertFalse(files[1].exists());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(2, grid.getCount());
        assertEquals(files[0].getPath(), GalleryPhotos.photoFiles.get(1).getPath());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[1].getPath()));
    }

    static void touch(ImageViewer v, int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (pp[i] = new MotionEvent.PointerProperties()).id = i;
            (pc[i] = new MotionEvent.PointerCoords()).x = xs[i];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static float[] matrix(ImageViewer v) {
        float[] m = new float[9];
        v.currentView.getImageMatrix().getValues(m);
        return m;
    }

    static void swipe(ImageViewer v, int from, int to) {
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void tapOpensTheViewerWhichPagesWithinTheList() throws Exception {
        files[0].delete();
        GalleryPhotos g = gallery();
        g.gridView.performItemClick(g.gridView.getChildAt(0), 0, 0);
        ImageViewer v = next(g, ImageViewer.class);
        assertEquals((AppMain.screenWidth - 128) / 2, matrix(v)[Matrix.MTRANS_X], 0.5f); // p2, centred
        v.nextButton.performClick();
        v.nextButton.performClick();
        assertEquals(1, v.position);
        assertEquals(View.GONE, v.nextButton.getVisibility());
        v.prevButton.performClick();
        assertEquals(0, v.position);
        assertEquals(View.GONE, v.prevButton.getVisibility());
        assertEquals(View.VISIBLE, v.nextButton.getVisibility());
        swipe(v, 300, 150);
        assertEquals(0, v.position);
        swipe(v, 300, 149);
        assertEquals(1, v.position);
        assertEquals(View.VISIBLE, v.prevButton.getVisibility());
        assertEquals(96, v.currentView.bitmap.getWidth());
        swipe(v, 100, 251);
        assertEquals(0, v.position);
    }

    ImageViewer single(File photo) {
        home();
        return start(ImageViewer.class, new Intent().putExtra("Mode", "Editor").putExtra("PhotoFile", photo.getPath()));
    }

    @Test
    public void twoFingersZoomAndAWidePhotoIsShrunk() throws Exception {
        ImageViewer v = single(photo("wide.jpg", 640, 100, 0xFF00FF00));
        assertEquals(View.GONE, v.prevButton.getVisibility());
        assertEquals(View.GONE, v.nextButton.getVisibility());
        assertEquals(AppMain.screenWidth / 640f, matrix(v)[Matrix.MSCALE_X], 0.001f);
        touch(v, MotionEvent.ACTION_DOWN, 100);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200);
        touch(v, MotionEvent.ACTION_MOVE, 100, 300);
        assertEquals(2 * AppMain.screenWidth / 640f, matrix(v)[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void aPhotoThatCannotBeDecodedClosesTheViewer() throws Exception {
        File bad = new File(files[0].getParent(), "bad.jpg");
        Files.write(bad.toPath(), new byte[]{1, 2, 3});
        assertTrue(single(bad).isFinishing());
        assertEquals("Error occurred!", ShadowToast.getTextOfLatestToast());
    }
}
