/*
 * Robolectric tests of AppMain's start-up and home screen. They cover the folders and face XML
 * files it creates, the storage permission flow, button routing, and images sent by other apps.
 * They also cover the launch counters that drive the update, love and version-check prompts, the
 * exit reminder alarm and the gallery icon. Helpers fake connectivity, seed the counters in shared
 * preferences and read views from the newest dialog. AppMain.gold is static, so restoreGold sets
 * it back after every test.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.SysHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's jobs, run from AppMain's start. */
public class AppMainTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @After
    public void restoreGold() {
        // Static state outlives the activity, so a test that clears gold would otherwise change
        // AppMain for later tests in the same JVM.
        AppMain.gold = true;
    }

    private void online(boolean on) {
        // A connected Wi-Fi network means online; a null active network means offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * commit is synchronous, so the counters are stored before AppMain starts; the expected values
     * in counters() show PrefSave reading this same package-named file.
     */
    private void prefs(int total, int offline, int force) {
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("App_Launch_Total", total)
                .putInt("App_Offline_Count", offline).putInt("App_ShowForce_Count", force).commit();
    }

    private List<Integer> counters() {
        // -1 as the default marks a counter that was never written.
        return Arrays.asList(PrefSave.getInt("App_Launch_Total", -1), PrefSave.getInt("App_Offline_Count", -1), PrefSave.getInt("App_ShowForce_Count", -1));
    }

    private View inDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null instead of throwing when no dialog has been shown since the last
        // ShadowDialog.reset.
        return dialog == null ? null : dialog.findViewById(id);
    }

    @Test
    public void startSetsUpFoldersAndFaceModels() {
        AppMain main = home();
        assertTrue(new File(AppMain.saveFolder).isDirectory());
        for (String name : new String[]{"files", "downloads", "items"}) assertTrue(new File(SysHelper.rootFolder + name).isDirectory());
        File last = new File(main.getFilesDir(), "right_eye.xml");
        // The XML files may appear only after posted work runs, so the looper is advanced in 10 ms
        // steps, at most 300 times (3 s of fake time), until the last one exists.
        for (int i = 0; i < 300 && !last.exists(); i++) shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(10));
        for (String name : new String[]{"frontalface.xml", "left_eye.xml", "right_eye.xml"}) {
            // A size over 1000 bytes shows content was written, not just an empty file.
            assertTrue(name, new File(main.getFilesDir(), name).length() > 1000);
        }
    }

    @Test
    public void storageAnswerAllowRunsInitAndDenyCloses() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        AppMain main = home();
        // The storage request goes out with code 2001; the answers below reuse it.
        assertEquals(2001, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(2001, STORAGE, new int[]{PERMISSION_DENIED});
        assertEquals("Permission rejected! Your app may not work properly!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        main = home();
        // performClick returns false when no click listener is set, so Beauty is not wired until
        // storage is granted.
        assertFalse(main.findViewById(R.id.vBeauty).performClick());
        main.onRequestPermissionsResult(2001, STORAGE, new int[]{PERMISSION_GRANTED});
        assertTrue(main.findViewById(R.id.vBeauty).performClick());
        assertFalse(main.isFinishing());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        AppMain main = home();
        // ids and screens are parallel arrays; index 1 is Beauty, whose intent must also carry
        // Mode INTERNAL.
        int[] ids = {R.id.btOptions, R.id.vBeauty, R.id.vMyPhotos, R.id.vCamera};
        Class<?>[] screens = {AppOptions.class, BeautyEditor.class, GalleryPhotos.class, CameraMain.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (i == 1) assertEquals("INTERNAL", intent.getStringExtra("Mode"));
        }
        main.findViewById(R.id.vNewFeed).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.ludolido.star.game", shadowOf(main).getNextStartedActivity().getDataString());
        // With camera denied, the same Camera button now requests permission with code 2002
        // instead of opening CameraMain.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.vCamera).performClick();
        assertEquals(2002, shadowOf(main).getLastRequestedPermission().requestCode);
        // The intent recorded after that click has no component, so no screen class was started.
        assertNull(shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void homepageSetToZeroOpensTheCamera() {
        // App_Show_Homepage 0 sends start straight on to CameraMain; the 100 ms idle lets that
        // switch run.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putInt("App_Show_Homepage", 0).commit();
        AppMain main = home();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(CameraMain.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imageFromAnotherAppOpensTheEditorAndOtherTypesClose() {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_EDIT}) {
            // VIEW and EDIT with an image type both forward the same Uri to BeautyEditor in
            // EXTERNAL mode; a video type below gets a toast and a finish.
            Intent intent = shadowOf(start(AppMain.class, new Intent(action).setDataAndType(uri, "image/jpeg"))).getNextStartedActivity();
            assertEquals(BeautyEditor.class.getName(), intent.getComponent().getClassName());
            assertEquals("EXTERNAL", intent.getStringExtra("Mode"));
            assertEquals(uri, intent.getData());
        }
        AppMain main = start(AppMain.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4"));
        assertEquals("Action is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineLaunchesCountAndTwentyShowTheUpdateDialogForcedAfterFive() {
        online(false);
        // Seeded at 50 total, 19 offline, 3 forced: this launch makes them 51, 20, 4, and the 20th
        // offline launch opens the update dialog with OK still shown.
        prefs(50, 19, 3);
        AppMain main = home();
        assertEquals(Arrays.asList(51, 20, 4), counters());
        assertEquals(" Checking for Update", ((TextView) inDialog(R.id.tvTitle)).getText().toString());
        assertEquals(View.VISIBLE, inDialog(R.id.btOK).getVisibility());
        assertFalse(main.forceUpdate);
        // The next offline launch brings the forced count to 5: forceUpdate is set, OK is hidden,
        // and No finishes the activity.
        main = home();
        assertTrue(main.forceUpdate);
        assertEquals(View.GONE, inDialog(R.id.btOK).getVisibility());
        inDialog(R.id.btNo).performClick();
        assertTrue(main.isFinishing());
        online(true);
        home();
        // An online launch still raises the total, to 53, but resets the offline and forced counts
        // to 0.
        assertEquals(Arrays.asList(53, 0, 0), counters());
    }

    @Test
    public void onlineEvery15thShowsLoveAndEvery7thChecksVersion() {
        AppMain.gold = false; // logs the version check
        ShadowChoreographer.setPaused(true); // the love dialog's star twinkles for ever
        online(true);
        // Rows are {stored total, love dialog expected, version check expected}. A launch adds
        // one, so 15 shows love, 7 checks, and 8 does neither. 105 is a multiple of both 15 and 7,
        // yet only the love dialog is expected.
        for (int[] c : new int[][]{{14, 1, 0}, {6, 0, 1}, {104, 1, 0}, {7, 0, 0}}) {
            // Logs and dialogs are cleared per row, so output from an earlier launch cannot
            // satisfy a later row.
            ShadowLog.clear();
            ShadowDialog.reset();
            prefs(c[0], 0, 0);
            home();
            boolean check = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMain")) check |= item.msg.contains("doCheckNewVersion");
            assertEquals("launch " + (c[0] + 1), Arrays.asList(c[1] == 1, c[2] == 1), Arrays.asList(inDialog(R.id.ivStarLove) != null, check));
        }
    }

    @Test
    public void exitSchedulesTheReminderThatNotifiesAndOpensHome() throws Exception {
        AppMain main = home();
        // Back opens the exit dialog; btAct2 confirms it, which both finishes the activity and
        // kills the process.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Do you want to exit BestieCam ? ", ((TextView) inDialog(R.id.tvMessage)).getText().toString());
        inDialog(R.id.btAct2).performClick();
        assertTrue(main.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Measured from elapsedRealtime, the reminder must fall in the hour just before 48 hours
        // after exit.
        long due = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue(due > 47 * 3600000L && due <= 48 * 3600000L);
        String msg = shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message");
        // Launching home again cancels the pending reminder. The test keeps the PendingIntent and
        // fires it by hand to see the notification it would post.
        home();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The posted notification has the app name as title and the alarm's saved message as text,
        // and tapping it opens AppMain.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("BestieCam", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(msg, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AppMain.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void galleryIconIsARoundedSquareOfTheNewestPhoto() throws Exception {
        home();
        // With the save folder emptied the icon is null; then of two photos, the later
        // modification time decides which one is drawn.
        for (File f : new File(AppMain.saveFolder).listFiles()) f.delete();
        assertNull(AppMain.getAppGalleryIcon(80, 12, 2));
        photo("old.jpg", 60, 40, Color.RED).setLastModified(1000000000000L);
        photo("new.jpg", 300, 200, Color.BLUE).setLastModified(2000000000000L);
        // The 80-pixel icon must have a transparent pixel at (11, 11), the blue newest photo at
        // its centre, and a pixel at (40, 10) high in both red and blue.
        Bitmap icon = AppMain.getAppGalleryIcon(80, 12, 2);
        assertEquals(80, icon.getWidth());
        assertEquals(0, Color.alpha(icon.getPixel(11, 11)));
        assertTrue(Color.blue(icon.getPixel(40, 40)) > 200 && Color.red(icon.getPixel(40, 40)) < 50);
        assertTrue(Color.red(icon.getPixel(40, 10)) > 200 && Color.blue(icon.getPixel(40, 10)) > 200);
    }
}
