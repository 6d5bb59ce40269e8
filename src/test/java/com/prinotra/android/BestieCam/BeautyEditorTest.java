/*
 * Tests BeautyEditor as opened by AppMain's Beauty button or a VIEW intent. They cover photo
 * loading, tab bars, edit modes with cancel, done and compare, touch tools, face reshape, saving
 * and sharing, locked features and the unsaved-changes prompt. AsyncTasks run on the test thread
 * and isFirstLaunch is cleared before each test. load can therefore answer the picker and idle
 * until MEditorView's photoBitmap appears. touch maps photo pixels to window coordinates through
 * the view's photo matrix. slot0 copies native slot 0 into a bitmap shaped like the shown photo
 * for comparison.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.libapi.AppShare;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import static android.view.MotionEvent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.looptoop.android.makeupplusbeautycamera.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The beauty editor as AppMain opens it, its AsyncTasks run inline. */
public class BeautyEditorTest extends AppTestBase {
	@Before
	public void runTasksInline() {
		// With Runnable::run as executor, each task's background step runs at once on the test
		// thread, leaving only posted results for idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Static; the face test sets it true, so it is cleared here for all the others.
		BeautyEditor.isFirstLaunch = false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap photoOf(BeautyEditor ed) {
		// Gives up after 100 idles and returns null, which load's assertNotNull then reports.
		for (int i = 0; i < 100 && view(ed).photoBitmap == null; i++) idle();
		return view(ed).photoBitmap;
	}

	static MEditorView view(BeautyEditor ed) {
		return (MEditorView) ed.photoLayout.getChildAt(0);
	}

	static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static Intent picker(Activity a) {
		Intent i = started(a);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, i.getAction());
		assertEquals("image/*", i.getType());
		return i;
	}

	BeautyEditor open() {
		AppMain main = home();
		main.findViewById(vBeauty).performClick();
		return next(main, BeautyEditor.class);
	}

	BeautyEditor load(File f) {
		BeautyEditor ed = open();
		// Answers the picker opened at start with RESULT_OK and a file Uri, as if f had been
		// picked.
		shadowOf(ed).receiveResult(picker(ed), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertNotNull(photoOf(ed));
		return ed;
	}

	/** 120 x 90, skin-coloured with grain and a dark spot at (40, 45). */
	File skin() throws Exception {
		Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		Random rnd = new Random(1);
		for (int i = 0; i < 120 * 90; i++) {
			// d is grain in -20..19 around (200, 150, 120), red moving half as much. |x - 40| < 4
			// and |y - 45| < 4 give the 7x7 dark spot at x 37..43, y 42..48. Seed 1 makes the
			// grain the same every run.
			int x = i % 120, y = i / 120, d = rnd.nextInt(40) - 20;
			b.setPixel(x, y, Math.abs(x - 40) < 4 && Math.abs(y - 45) < 4 ? Color.rgb(60, 30, 20) : Color.rgb(200 + d / 2, 150 + d, 120 + d));
		}
		// photo only creates the file in the save folder; its bytes are then replaced by the
		// grainy bitmap.
		File f = photo("skin.jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return f;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static ViewGroup cell(BeautyEditor ed, int i) {
		return (ViewGroup) ((ViewGroup) ed.findViewById(vItemsBox)).getChildAt(i);
	}

	static void item(BeautyEditor ed, int i) {
		cell(ed, i).performClick();
		idle();
	}

	static void slide(BeautyEditor ed, int p) {
		SeekBar sb = ed.findViewById(sbMainVal);
		sb.setProgress(p);
		// setProgress reports fromUser false, so the listener is called as a drag would call it:
		// changed with fromUser true, then stop tracking.
		shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, p, true);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		idle();
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	// a finger on photo pixel (x, y), in window coordinates as the activity gets it
	static void touch(BeautyEditor ed, int action, float x, float y) {
		float[] pt = {x, y};
		// mapPoints takes photo pixels to view coordinates; adding the view's window location
		// gives what dispatchTouchEvent expects.
		view(ed).getPhotoMatrix().mapPoints(pt);
		int[] loc = new int[2];
		view(ed).getLocationInWindow(loc);
		ed.dispatchTouchEvent(obtain(0, 0, action, pt[0] + loc[0], pt[1] + loc[1], 0));
		idle();
	}

	static Bitmap copy(Bitmap b) {
		return b.copy(Bitmap.Config.ARGB_8888, true);
	}

	static Bitmap slot0(Bitmap like) {
		Bitmap b = copy(like);
		// b fixes the size and is filled in place from native slot 0.
		BeautyEditor.nativeGetPhoto(b, 0);
		return b;
	}

	static Dialog dialog() {
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	static void lockShown(Activity a, int state) {
		for (int id : new int[] {vBbTaller, vFbInsta}) assertEquals(state, shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId());
	}

	static String wall(Activity a) throws Exception {
		return new String(Files.readAllBytes(new File(a.getFilesDir(), "fb_wall.txt").toPath()));
	}

	@Test
	public void beautyButtonOpensThePickerAndCancelCloses() {
		BeautyEditor ed = open();
		// The picker is started for result with request code 5001.
		assertEquals(5001, shadowOf(ed).getNextStartedActivityForResult().requestCode);
		shadowOf(ed).receiveResult(picker(ed), Activity.RESULT_CANCELED, null);
		assertTrue(ed.isFinishing());
	}

	@Test
	public void viewIntentLoadsThePhotoUprightBoundedIntoSlot0WithBeautyTabOpen() throws Exception {
		// A 2000 x 1000 photo tagged rotate-90 must load upright and bounded: taller than wide and
		// within 1280 x 1600.
		File f = photo("exif.jpg", 2000, 1000, Color.RED);
		ExifInterface exif = new ExifInterface(f.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		AppMain main = start(AppMain.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "image/jpeg"));
		BeautyEditor ed = next(main, BeautyEditor.class);
		Bitmap p = photoOf(ed);
		assertTrue(p.getWidth() <= 1280 && p.getHeight() <= 1600 && p.getHeight() > p.getWidth());
		// The shown photo must equal what the native side keeps in slot 0.
		assertTrue(slot0(p).sameAs(p));
		assertEquals(VISIBLE, ed.findViewById(vBeautyBar).getVisibility());
	}

	@Test
	public void tabsOpenOneAtATimeAndASecondTapCloses() throws Exception {
		BeautyEditor ed = load(photo("tabs.jpg"));
		int[][] tabs = {{vMbEdit, vImageBar, tvMbEdit}, {vMbBeauty, vBeautyBar, tvMbBeauty}, {vMbDecor, vDecorBar, tvMbDecor}, {vMbFilter, vFilterBar, tvMbFilter}};
		assertEquals(VISIBLE, ed.findViewById(vBeautyBar).getVisibility());
		// each tap opens its bar alone; tapping the last again leaves none open
		for (int i = 0; i <= tabs.length; i++) {
			// i runs one past the last tab; Math.min taps the last tab again at i = 4, so open is
			// false for every bar.
			click(ed, tabs[Math.min(i, tabs.length - 1)][0]);
			for (int[] tab : tabs) {
				boolean open = i < tabs.length && tab == tabs[i];
				assertEquals(open ? VISIBLE : GONE, ed.findViewById(tab[1]).getVisibility());
				assertEquals(open ? Color.rgb(255, 35, 145) : Color.rgb(72, 72, 72), ((TextView) ed.findViewById(tab[2])).getCurrentTextColor());
			}
		}
	}

	@Test
	public void aModeShowsItsControlsCancelRestoresDoneKeepsCompareShowsTheLoadedPhoto() throws Exception {
		BeautyEditor ed = load(skin());
		// p is the view's live bitmap, so edits show in it directly; loaded is a copy kept for
		// comparison.
		Bitmap p = photoOf(ed), loaded = copy(p);
		click(ed, vBbSmooth);
		assertEquals("Beauty Smooth", text(ed.findViewById(tvEtTitle)));
		assertEquals("Help", text(cell(ed, 0).getChildAt(1)));
		// Smooth opens with item 0 labelled Help and the slider at 2.
		assertEquals(2, ((SeekBar) ed.findViewById(sbMainVal)).getProgress());
		slide(ed, 100);
		assertFalse(p.sameAs(loaded));
		click(ed, btEtCancel);
		// Cancel brings back the pixels from before the mode opened.
		assertTrue(p.sameAs(loaded));

		click(ed, vBbSmooth);
		slide(ed, 100);
		Bitmap smoothed = copy(p);
		click(ed, btEtDone);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(p.sameAs(smoothed));
		// Holding compare shows the loaded photo; releasing brings back the edited one.
		ed.findViewById(btCompare).dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 1, 1, 0));
		assertTrue(p.sameAs(loaded));
		ed.findViewById(btCompare).dispatchTouchEvent(obtain(0, 0, ACTION_UP, 1, 1, 0));
		assertTrue(p.sameAs(smoothed));
	}

	@Test
	public void sliderItemAndFilterModesChangeThePhotoAndItem0GoesBack() throws Exception {
		BeautyEditor ed = load(skin());
		Bitmap p = photoOf(ed), loaded = copy(p);
		for (int mode : new int[] {vBbWhiten, vImExposure}) {
			click(ed, mode);
			slide(ed, 80);
			assertFalse(p.sameAs(loaded));
			click(ed, btEtCancel);
		}
		click(ed, vBbAutoRet);
		assertEquals("Level4", text(cell(ed, 4).getChildAt(1)));
		// auto beauty's item 0 shows the photo itself
		Bitmap thumb = ((BitmapDrawable) ((ImageView) cell(ed, 0).getChildAt(0)).getDrawable()).getBitmap();
		// Item 0's thumbnail must have green within 30 of 150, the skin's base green.
		assertEquals(150, Color.green(thumb.getPixel(5, 5)), 30);
		// In each preset mode, item 2 applies an effect, slider 10 changes it again, and item 0
		// restores the loaded photo.
		for (int mode : new int[] {vBbAutoRet, vFbSweet, vFbSpark}) {
			click(ed, mode);
			item(ed, 2);
			Bitmap full = copy(p);
			assertFalse(full.sameAs(loaded));
			slide(ed, 10);
			assertFalse(p.sameAs(full));
			item(ed, 0);
			assertTrue(p.sameAs(loaded));
			click(ed, btEtCancel);
		}
	}

	@Test
	public void blemishTapAndSlimDragLandWhereTheFingerIsAndUndo() throws Exception {
		BeautyEditor ed = load(skin());
		Bitmap p = photoOf(ed), loaded = copy(p);
		click(ed, vBbBlemish);
		touch(ed, ACTION_DOWN, 40, 45);
		touch(ed, ACTION_UP, 40, 45);
		// The spot's green starts near 30, so above 100 shows it was lightened while the far pixel
		// at (100, 10) is untouched; btEtExtra2 undoes it.
		assertTrue(Color.green(p.getPixel(40, 45)) > 100);
		assertEquals(loaded.getPixel(100, 10), p.getPixel(100, 10));
		click(ed, btEtExtra2);
		assertTrue(p.sameAs(loaded));
		click(ed, btEtCancel);

		click(ed, vBbSlim);
		assertEquals(VISIBLE, ed.findViewById(ivEtHint).getVisibility());
		// Slim's hint hides on the first touch; dragging from x 90 to 105 changes the pixel at 88
		// but not the spot at 40, and btEtExtra undoes the drag.
		touch(ed, ACTION_DOWN, 90, 45);
		assertEquals(GONE, ed.findViewById(ivEtHint).getVisibility());
		touch(ed, ACTION_MOVE, 100, 45);
		touch(ed, ACTION_UP, 105, 45);
		assertNotEquals(loaded.getPixel(88, 45), p.getPixel(88, 45));
		assertEquals(loaded.getPixel(40, 45), p.getPixel(40, 45));
		click(ed, btEtExtra);
		assertTrue(p.sameAs(loaded));
	}

	@Test
	public void onlyTheFirstPhotoIsRetouchedAndReshapeWorksOnTheFace() throws Exception {
		File face = new File(System.getProperty("testdata.dir"), "face.jpg");
		// With first launch on, the loaded photo is retouched, so it differs from slot 0, and face
		// bounds are found.
		BeautyEditor.isFirstLaunch = true;
		BeautyEditor ed = load(face);
		Bitmap p = photoOf(ed);
		assertFalse(p.sameAs(slot0(p)));
		assertNotNull(view(ed).faceBounds);
		click(ed, vBbReshape);
		Bitmap before = copy(p);
		slide(ed, 100);
		assertFalse(p.sameAs(before));
		// Reshape changes the photo but must leave corner pixel (0, 0) as it was.
		assertEquals(before.getPixel(0, 0), p.getPixel(0, 0));

		ed = load(face);
		// A second load must show exactly the native slot 0 photo, without the retouch.
		assertTrue(photoOf(ed).sameAs(slot0(p)));
	}

	@Test
	public void saveWritesAScannedPngAndShowsItThenThePanelPostsSharesAndGoesOn() throws Exception {
		BeautyEditor ed = load(photo("save.jpg"));
		click(ed, btSave);
		// The name is Photo_ plus 12 digits plus .png, under saveFolder, saved at the full
		// 64-pixel width and passed to the media scanner.
		assertTrue(ed.savedFileName.matches("Photo_\\d{12}\\.png"));
		assertEquals(AppMain.saveFolder + ed.savedFileName, ed.savedFilePath);
		assertEquals(64, BitmapFactory.decodeFile(ed.savedFilePath).getWidth());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(ed.savedFilePath));
		assertEquals(VISIBLE, ed.saveLayout.getVisibility());
		assertEquals("Your photo was saved.", text(dialog().findViewById(tvMessage)));
		click(ed, btSvFacebook);
		// The save panel's share writes a tab-separated photo line with the saved path to
		// fb_wall.txt; btSvInsta starts an intent whose data names that package; btSvShmore and
		// btShare each start a chooser.
		assertTrue(wall(ed).contains("photo\t" + ed.savedFilePath));
		click(ed, btSvInsta);
		assertTrue(started(ed).getDataString().contains("com.instagram.android"));
		for (int share : new int[] {btSvShmore, btShare}) {
			click(ed, share);
			assertEquals(Intent.ACTION_CHOOSER, started(ed).getAction());
		}
		click(ed, btSvBack);
		// Back hides the panel; after saving again, btSvBeauty reopens the picker and btSvHome
		// finishes the editor.
		assertEquals(GONE, ed.saveLayout.getVisibility());
		click(ed, btSave);
		click(ed, btSvBeauty);
		picker(ed);
		click(ed, btSvHome);
		assertTrue(ed.isFinishing());
	}

	@Test
	public void lockedFeaturesOpenTheShareDialogRateOrAFacebookShareUnlocks() throws Exception {
		for (int way : new int[] {btRate, btFacebook}) {
			// Shared unlocks are reset per pass so each way starts locked. A locked tap opens the
			// share dialog, and then rate or share must unlock both buttons, after which vFbInsta
			// opens its mode.
			AppShare.resetShared();
			BeautyEditor ed = load(photo("lock.jpg"));
			lockShown(ed, R.drawable.btn_lock_state);
			click(ed, way == btRate ? vBbTaller : vFbInsta);
			dialog().findViewById(way).performClick();
			idle();
			if (way == btRate) assertTrue(started(ed).getDataString().contains("id=com.example.photoeditor"));
			else assertTrue(wall(ed).contains("link\thttps://play.google.com/store/apps/details?id=com.example.photoeditor"));
			lockShown(ed, R.drawable.btn_item_state);
			click(ed, vFbInsta);
			assertEquals("Fantasy Filters", text(ed.findViewById(tvEtTitle)));
		}
	}

	@Test
	public void unsavedWorkAsksBeforeClosing() throws Exception {
		BeautyEditor ed = load(skin());
		click(ed, vBack);
		// With no edits, Back finishes at once without asking.
		assertTrue(ed.isFinishing());
		for (int yes = 0; yes < 2; yes++) {
			ed = load(skin());
			click(ed, vBbWhiten);
			slide(ed, 50);
			click(ed, btEtDone);
			// Before each click the editor must still be open, so close and cancel leave it open
			// and only No or OK end it; only the OK pass leaves a saved file.
			for (int bt : yes == 1 ? new int[] {btOK} : new int[] {btClose, btCancel, btNo}) {
				assertFalse(ed.isFinishing());
				click(ed, vBack);
				Dialog d = dialog();
				assertEquals("Save change?", text(d.findViewById(tvTitle)));
				d.findViewById(bt).performClick();
				idle();
			}
			assertTrue(ed.isFinishing());
			assertEquals(yes == 1, ed.savedFilePath != null && new File(ed.savedFilePath).isFile());
		}
	}
}
