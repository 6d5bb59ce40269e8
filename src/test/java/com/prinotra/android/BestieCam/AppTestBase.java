/*
 * Grants storage and camera permissions before each test and launches activities as the app would.
 * start builds an activity through setup and drains the main looper; next relaunches the intent an
 * activity last started. photo writes single-colour JPEGs into AppMain.saveFolder.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts screens the way the app opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void grantPermissions() {
        // Granted by default so AppMain's requests pass; tests needing a denial call
        // denyPermissions after this runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** AppMain as the launcher starts it. */
    protected AppMain home() {
        return start(AppMain.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass overwrites any component already in the intent, so next can replay an app-built
        // intent and still get the class asked for.
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work posted during create, start and resume, such as dialogs and follow-up
        // launches, before the test looks.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The activity that from started last, started in turn. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(cls, intent);
    }

    /** Writes a w x h JPEG of one colour into the save folder. */
    protected File photo(String name, int w, int h, int color) throws Exception {
        File file = new File(AppMain.saveFolder, name);
        // mkdirs lets photo run even before AppMain has made the save folder.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    protected File photo(String name) throws Exception {
        return photo(name, 64, 48, Color.rgb(200, 150, 120));
    }
}
