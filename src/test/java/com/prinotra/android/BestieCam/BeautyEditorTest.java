package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BeautyEditorTest extends AppTestBase {
    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BeautyEditor.isFirstLaunch = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BeautyEditor open() {
        AppMain main = home();
        main.findViewById(R.id.vBeauty).performClick();
        return next(main, BeautyEditor.class);
    }

    private static MEditorView view(BeautyEditor ed) {
        return (MEditorView) ed.photoLayout.getChildAt(0);
    }

    private static MEditorView shown(BeautyEditor ed) {
        for (int i = 0; i < 100 && view(ed).photoBitmap == null; i++) idle();
        assertNotNull("photo not shown", view(ed).photoBitmap);
        return view(ed);
    }

    /** Answers the picker with f. */
    private static MEditorView pick(BeautyEditor ed, File f) {
        ShadowActivity.IntentForResult r = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(5001, r.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        shadowOf(ed).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return shown(ed);
    }

    /** A 120 x 90 skin-coloured photo with some grain and a dark spot at (40, 45). */
    private File skin(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        Random rnd = new Random(1);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 120; x++) {
                int d = rnd.nextInt(40) - 20;
                b.setPixel(x, y, Math.abs(x - 40) < 4 && Math.abs(y - 45) < 4 ? Color.rgb(60, 30, 20) : Color.rgb(200 + d / 2, 150 + d, 120 + d));
            }
        File f = photo(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
        idle();
    }

    private static void slide(BeautyEditor ed, int p) {
        SeekBar sb = ed.findViewById(R.id.sbMainVal);
        sb.setProgress(p);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, p, true);
        shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
        idle();
    }

    /** A finger at the screen point of photo pixel (x, y), as the window delivers it. */
    private static void touch(BeautyEditor ed, int action, float x, float y) {
        MEditorView v = view(ed);
        float[] pt = {x, y};
        v.getPhotoMatrix().mapPoints(pt);
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        ed.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pt[0] + loc[0], pt[1] + loc[1], 0));
        idle();
    }

    private static Bitmap copy(MEditorView v) {
        return v.photoBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static int diff(int c1, int c2) {
        return Math.abs(Color.red(c1) - Color.red(c2)) + Math.abs(Color.green(c1) - Color.green(c2)) + Math.abs(Color.blue(c1) - Color.blue(c2));
    }

    private static Dialog dialog(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        return d;
    }

    @Test
    public void beautyButtonOpensThePickerAndCancelCloses() {
        BeautyEditor ed = open();
        ShadowActivity.IntentForResult r = shadowOf(ed).getNextStartedActivityForResult();
        assertEquals(5001, r.requestCode);
        assertEquals("image/*", r.intent.getType());
        shadowOf(ed).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertTrue(ed.isFinishing());
    }

    @Test
    public void tabsOpenOneAtATimeAndASecondTapCloses() throws Exception {
        BeautyEditor ed = open();
        pick(ed, photo("tabs.jpg"));
        int[][] tabs = {{R.id.vMbEdit, R.id.vImageBar, R.id.tvMbEdit}, {R.id.vMbBeauty, R.id.vBeautyBar, R.id.tvMbBeauty},
                {R.id.vMbDecor, R.id.vDecorBar, R.id.tvMbDecor}, {R.id.vMbFilter, R.id.vFilterBar, R.id.tvMbFilter}};
        assertEquals(View.VISIBLE, ed.findViewById(R.id.vBeautyBar).getVisibility());
        // each tap opens its bar alone; tapping the last again leaves none open
        for (int i = 0; i <= tabs.length; i++) {
            click(ed, tabs[Math.min(i, tabs.length - 1)][0]);
            for (int[] tab : tabs) {
                boolean open = i < tabs.length && tab == tabs[i];
                assertEquals(open ? View.VISIBLE : View.GONE, ed.findViewById(tab[1]).getVisibility());
                assertEquals(open ? Color.rgb(255, 35, 145) : Color.rgb(72, 72, 72), ((TextView) ed.findViewById(tab[2])).getCurrentTextColor());
            }
        }
    }

    @Test
    public void aModeShowsItsControlsCancelRestoresDoneKeeps() throws Exception {
        BeautyEditor ed = open();
        MEditorView v = pick(ed, skin("mode.jpg"));
        Bitmap loaded = copy(v);
        click(ed, R.id.vBbSmooth);
        assertEquals("Beauty Smooth", ((TextView) ed.findViewById(R.id.tvEtTitle)).getText().toString());
        assertEquals("Help", ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) ed.findViewById(R.id.vItemsBox)).getChildAt(0)).getChildAt(1)).getText().toString());
        SeekBar sb = ed.findViewById(R.id.sbMainVal);
        assertEquals(View.VISIBLE, sb.getVisibility());
        assertEquals(2, sb.getProgress());
        slide(ed, 100);
        assertFalse(v.photoBitmap.sameAs(loaded));
        click(ed, R.id.btEtCancel);
        assertTrue(v.photoBitmap.sameAs(loaded));
        assertEquals(View.VISIBLE, ed.mainLayout.getVisibility());

        click(ed, R.id.vBbSmooth);
        slide(ed, 100);
        Bitmap smoothed = copy(v);
        click(ed, R.id.btEtDone);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(v.photoBitmap.sameAs(smoothed));
        // the compare button shows the loaded photo while held
        View compare = ed.findViewById(R.id.btCompare);
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(v.photoBitmap.sameAs(loaded));
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(v.photoBitmap.sameAs(smoothed));
    }

    @Test
    public void blemishTapAndSlimDragLandWhereTheFingerIsAndUndo() throws Exception {
        BeautyEditor ed = open();
        MEditorView v = pick(ed, skin("touch.jpg"));
        Bitmap loaded = copy(v);
        click(ed, R.id.vBbBlemish);
        touch(ed, MotionEvent.ACTION_DOWN, 40, 45);
        touch(ed, MotionEvent.ACTION_UP, 40, 45);
        assertTrue(diff(v.photoBitmap.getPixel(40, 45), Color.rgb(200, 150, 120)) < 90);
        assertEquals(loaded.getPixel(100, 10), v.photoBitmap.getPixel(100, 10));
        click(ed, R.id.btEtExtra2);
        assertTrue(v.photoBitmap.sameAs(loaded));
        click(ed, R.id.btEtCancel);

        click(ed, R.id.vBbSlim);
        touch(ed, MotionEvent.ACTION_DOWN, 90, 45);
        touch(ed, MotionEvent.ACTION_MOVE, 100, 45);
        touch(ed, MotionEvent.ACTION_UP, 105, 45);
        assertNotEquals(loaded.getPixel(88, 45), v.photoBitmap.getPixel(88, 45));
        assertEquals(loaded.getPixel(40, 45), v.photoBitmap.getPixel(40, 45));
        click(ed, R.id.btEtExtra);
        assertTrue(v.photoBitmap.sameAs(loaded));
    }

    @Test
    public void unsavedWorkAsksBeforeClosing() throws Exception {
        BeautyEditor ed = open();
        pick(ed, skin("unsaved.jpg"));
        click(ed, R.id.vBack);
        assertTrue(ed.isFinishing());

        ed = open();
        pick(ed, skin("unsaved.jpg"));
        click(ed, R.id.vBbWhiten);
        slide(ed, 50);
        click(ed, R.id.btEtDone);
        for (int bt : new int[] {R.id.btClose, R.id.btCancel}) {
            click(ed, R.id.vBack);
            dialog("Save change?").findViewById(bt).performClick();
            assertFalse(ed.isFinishing());
        }
        click(ed, R.id.vBack);
        dialog("Save change?").findViewById(R.id.btNo).performClick();
        assertTrue(ed.isFinishing());
        assertNull(ed.savedFilePath);

        ed = open();
        pick(ed, skin("unsaved.jpg"));
        click(ed, R.id.vBbWhiten);
        slide(ed, 50);
        click(ed, R.id.btEtDone);
        click(ed, R.id.vBack);
        dialog("Save change?").findViewById(R.id.btOK).performClick();
        idle();
        assertTrue(new File(ed.savedFilePath).isFile());
        assertTrue(ed.isFinishing());
    }
}
