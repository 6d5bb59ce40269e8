/*
 * Starts the package's launcher activity the way a home screen would, lets it settle, then draws
 * its window into a bitmap and saves it as a PNG. The output path comes from the start.png system
 * property and otherwise defaults to target/screen.png, and the absolute path is printed.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as the launcher does and writes a PNG of the screen it shows (README's start). */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is limited to this package, so the query below returns only this app's
        // launcher entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is used; if the app declared no launcher activity, the empty list makes
        // get(0) throw and the test fails here.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Both permissions are granted before the activity is built, so its startup code sees them
        // as already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the window has been laid out before the screenshot.
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        // Runs whatever the activity posted to the main looper during startup, so the drawn screen
        // reflects that work.
        ShadowLooper.idleMainLooper();
        System.out.println("Screen: " + screenshot(activity, new File(System.getProperty("start.png", "target/screen.png"))));
    }

    static String screenshot(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is raised to at least 1 because Bitmap.createBitmap rejects a zero width or
        // height, which an unmeasured decor view would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out.getAbsolutePath();
    }
}
