/*
 * Stand-in for Facebook sign-in and sharing, which can't be had here: signIn() signs in a local
 * account named by the string resource fb_user_name, and posts while signed in are appended to
 * the local record fb_wall.txt in the app's files folder.
 */
package com.prinotra.android.BestieCam.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.looptoop.android.makeupplusbeautycamera.R;

import java.io.File;
import java.io.FileWriter;

public class FbMgr {
    private static final FbMgr instance = new FbMgr();
    private static Context context;
    private static AuthListener listener;

    public static class AuthListener {
        public void onLoginSuccess(String userName) { }
        public void onLoginFailed(String error) { }
        public void onShareResult(boolean sent, String message) { }
    }

    public static FbMgr getInstance() { return instance; }
    public static void init(Activity activity, boolean release) { setContext(activity); }
    public static void setContext(Activity activity) { context = activity.getApplicationContext(); }
    public static void setAuthListener(AuthListener l) { listener = l; }

    /** Sign-in completes at once here, so there is no login result to take. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) { }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences("FbMgr", Context.MODE_PRIVATE);
    }

    public static boolean isSignedIn() { return getUserName() != null; }
    public static String getUserName() { return prefs().getString("user", null); }

    public static void signIn() {
        String name = context.getString(R.string.fb_user_name);
        prefs().edit().putString("user", name).commit();
        if (listener != null) listener.onLoginSuccess(name);
    }

    public static void signOut() { prefs().edit().remove("user").commit(); }

    public static void shareOnWall(String message, String link) {
        post("link\t" + link + "\t" + message, "Shared on Facebook");
    }

    public static void postPhotoToWall(String path, String message) {
        if (!new File(path).isFile()) report(false, "Photo not found");
        else post("photo\t" + path + "\t" + message, "Photo posted on Facebook");
    }

    /** Appends one post to the record: user, kind, link or photo, message, tab-separated. */
    private static void post(String entry, String done) {
        if (!isSignedIn()) { report(false, "Please login Facebook!"); return; }
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "fb_wall.txt"), true)) {
            out.write(getUserName() + "\t" + entry + "\n");
            report(true, done);
        } catch (Exception e) {
            report(false, "Error: " + e.getMessage());
        }
    }

    private static void report(boolean sent, String message) {
        if (listener != null) listener.onShareResult(sent, message);
    }
}
