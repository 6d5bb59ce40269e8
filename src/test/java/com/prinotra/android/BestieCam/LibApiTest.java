/*
 * Pins down the behaviour of the home screen's helper classes inside the running app. It covers
 * which saved photos get listed and in what order, listing and sampled decoding of bundled assets,
 * and bitmap fitting, EXIF rotation and mirroring. It also checks that the share-to-unlock flag
 * persists across starts, that music players are released, that random ints reach the lower bound,
 * and the final visibility of view animations. Each test first calls home() from the shared base
 * class so the app's static state is set up.
 */
package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.view.View;

import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.PicFile;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import com.looptoop.android.makeupplusbeautycamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

/** The rules the home screen's helpers rest on. */
public class LibApiTest extends AppTestBase {
    @Test
    public void picFilesAreThePhotosNewestFirst() throws Exception {
        home();
        // Empties the save folder so only the files made below are listed.
        for (File f : new File(AppMain.saveFolder).listFiles()) f.delete();
        // The expected order follows modification time, newest first: b (3e12) before c (2e12)
        // before a (1e12). The extension match ignores case, since b.JPEG is kept.
        photo("a.jpg").setLastModified(1000000000000L);
        photo("b.JPEG").setLastModified(3000000000000L);
        photo("c.png").setLastModified(2000000000000L);
        // d.txt is the newest file but is still left out, so non-image extensions are filtered out
        // before sorting.
        photo("d.txt").setLastModified(4000000000000L);
        // A directory with an image-like name must not be listed either.
        new File(AppMain.saveFolder, "e.jpg").mkdir();
        List<String> names = new ArrayList<String>();
        for (PicFile p : AppUtil.getPicFiles(AppMain.saveFolder)) names.add(new File(p.getPath()).getName());
        assertEquals(Arrays.asList("b.JPEG", "c.png", "a.jpg"), names);
    }

    @Test
    public void resourceIndexListsAFolderSortedByNameAndDecodesSampled() {
        home();
        List<String> list = new ArrayList<String>();
        // The preset entry stays at the front, showing that getFolderFiles appends to the caller's
        // list rather than replacing it.
        list.add("kept");
        ResMgr.getFolderFiles("detect_model", list);
        assertEquals(Arrays.asList("kept", "detect_model/frontalface.xml", "detect_model/left_eye.xml", "detect_model/right_eye.xml"), list);
        Bitmap full = ResMgr.getBitmapPath("texfilter_insta_ics/00-Normal.png", 1);
        // A sample size of 4 should give a quarter of the full width, using integer division, e.g.
        // 320 becomes 80.
        assertEquals(full.getWidth() / 4, ResMgr.getBitmapPath("texfilter_insta_ics/00-Normal.png", 4).getWidth());
    }

    @Test
    public void photosDecodeIntoTheBoundTurnUprightAndMirror() throws Exception {
        home();
        Bitmap fit = BitmapHelper.decodeBitmapFromFile(System.getProperty("testdata.dir") + "/face.jpg", 200, 120);
        // The decoded bitmap must fit inside 200x120 and touch at least one of those limits,
        // meaning it is scaled to fit while keeping its aspect ratio.
        assertTrue(fit.getWidth() <= 200 && fit.getHeight() <= 120 && (fit.getWidth() == 200 || fit.getHeight() == 120));
        File file = photo("turned.jpg", 40, 20, Color.GREEN);
        ExifInterface exif = new ExifInterface(file.getPath());
        // ROTATE_90 on a 40x20 photo means modifyOrientation should return a 20x40 bitmap.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap upright = BitmapHelper.modifyOrientation(BitmapHelper.decodeBitmapFromFile(file.getPath(), 1), file.getPath());
        assertEquals(Arrays.asList(20, 40), Arrays.asList(upright.getWidth(), upright.getHeight()));

        // The middle pixel of a 3x1 bitmap stays put under a horizontal flip, so only the two ends
        // are checked; flipH works on the bitmap in place.
        Bitmap b = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.RED);
        b.setPixel(2, 0, Color.BLUE);
        BitmapHelper.flipH(b);
        assertEquals(Arrays.asList(Color.BLUE, Color.RED), Arrays.asList(b.getPixel(0, 0), b.getPixel(2, 0)));
    }

    @Test
    public void sharedFeatureStaysUnlockedAcrossStartsUntilReset() {
        home();
        // Fresh state: the feature is locked and the five-star prompt is due.
        assertTrue(AppShare.isFeaLock(AppShare.lockedFeature) && AppShare.isShow5Star());
        AppShare.setShared(AppShare.lockedFeature);
        // Calling home() again restarts the app's setup, so the unlock must have been persisted
        // and not just held in memory.
        home();
        assertFalse(AppShare.isFeaLock(AppShare.lockedFeature) || AppShare.isShow5Star());
        AppShare.resetShared();
        home();
        assertTrue(AppShare.isFeaLock(AppShare.lockedFeature) && AppShare.isShow5Star());
    }

    @Test
    public void musicReleasesThePlayerItReplacesOrStops() {
        // Any data source gets default media info, so the shadow player can prepare whatever
        // resource id setMusic is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        SoundManager.initSounds(home(), true, true);
        SoundManager.setMusic(R.drawable.ic_beauty_num0);
        // The player is read from SoundManager's private static field so its shadow state can be
        // inspected.
        MediaPlayer first = getStaticField(SoundManager.class, "music");
        SoundManager.setMusic(R.drawable.ic_beauty_num1);
        MediaPlayer second = getStaticField(SoundManager.class, "music");
        // END is the shadow state after release(), so replacing the music must release the old
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        SoundManager.stopMusic();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void randomIntsReachANegativeMinimum() {
        boolean seen = false;
        // With 300 draws, missing -1 has negligible odds unless the lower bound can never be
        // returned.
        for (int i = 0; i < 300; i++) seen |= Explosion.rndInt(-1, 1) == -1;
        assertTrue(seen);
    }

    @Test
    public void animationsEndVisibleOrGone() {
        View view = home().findViewById(R.id.tvFooter);
        // fadeOut leaves the view visible until the animation has run.
        AnimLib.fadeOut(view, 500);
        assertEquals(View.VISIBLE, view.getVisibility());
        for (int i = 0; i < 3; i++) {
            // Each 600 ms idle outlasts the 500 ms and 300 ms animations. The expected states go
            // GONE after fadeOut, VISIBLE after flyIn, then GONE after flyOut.
            shadowOf(view.getContext().getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(i % 2 == 0 ? View.GONE : View.VISIBLE, view.getVisibility());
            if (i == 0) AnimLib.flyIn(view, 300, AnimLib.Direction.RIGHT);
            if (i == 1) AnimLib.flyOut(view, 500L, AnimLib.Direction.BOTTOM);
        }
    }
}
