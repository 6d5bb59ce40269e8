/*
 * Opens store pages, web pages and share targets through intents, checks installed packages, and
 * makes the app's folders on external storage. init must run first: it stores the context for the
 * store, browser and package calls and derives rootFolder, which createSaveFolder builds on. Every
 * intent goes through start, which adds the new-task flag for non-activity contexts and prints
 * start failures instead of throwing.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.looptoop.android.makeupplusbeautycamera.R;

import java.io.File;

public class SysHelper {
    public static String rootFolder;
    public static String storagePath;
    private static Context context;
    private static final String INSTAGRAM = "com.instagram.android";

    /** rootFolder is the package's folder on external storage, ending in "/". */
    public static void init(Context ctx, String packageName) {
        context = ctx;
        storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With external storage at S and package p, rootFolder is S/p/.
        rootFolder = storagePath + "/" + packageName + "/";
    }

    public static void createSaveFolder(String[] names) {
        // Names are relative to rootFolder; mkdirs also makes missing parents and leaves existing
        // folders alone.
        for (String name : names) new File(rootFolder + name).mkdirs();
    }

    /** Opens a market: link, or its web store page when nothing handles market:. */
    public static void openMarketStore(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (url.startsWith("market:") && intent.resolveActivity(context.getPackageManager()) == null) {
            String query = Uri.parse(url).getEncodedQuery();
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?" + (query == null ? "" : query)));
        }
        start(context, intent);
    }

    public static void openBrowser(String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasInternet() { return AppUtil.hasInternet(); }

    /**
     * Both page addresses come from string resources.
     */
    public static void showFacebookLike() { openBrowser(context.getString(R.string.facebook_page_url)); }

    public static void showGPlusLike() { openBrowser(context.getString(R.string.gplus_page_url)); }

    /** Sends the photo to Instagram, or opens Instagram's store page when it isn't installed. */
    public static void shareToInstagram(Activity activity, String path) {
        if (!isAppInstalled(INSTAGRAM)) {
            openMarketStore("market://details?id=" + INSTAGRAM);
            return;
        }
        Intent intent = photoIntent(path);
        intent.setPackage(INSTAGRAM);
        start(activity, intent);
    }

    public static void sharePhotoChooser(Activity activity, String path) {
        start(activity, Intent.createChooser(photoIntent(path), "Share photo"));
    }

    private static Intent photoIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        return intent;
    }

    private static void start(Context ctx, Intent intent) {
        try {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. Any
            // start failure, such as no app for the intent, is printed instead of thrown.
            if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
