/*
 * Stand-in for Facebook sign-in and sharing, which can't be had here.
 */
package com.prinotra.android.BestieCam.cloud;

import android.app.Activity;
import android.content.Intent;

public class FbMgr {
    private static final FbMgr instance = new FbMgr();

    public static class AuthListener {
        public void onLoginSuccess(String userName) { }
        public void onLoginFailed(String error) { }
        public void onShareResult(boolean sent, String message) { }
    }

    public static FbMgr getInstance() { return instance; }
    public static void init(Activity activity, boolean release) { }
    public static void setContext(Activity activity) { }
    public static void setAuthListener(AuthListener listener) { }
    public static void onActivityResult(int requestCode, int resultCode, Intent data) { }
    public static boolean isSignedIn() { return false; }
    public static String getUserName() { return null; }
    public static void signIn() { }
    public static void signOut() { }
    public static void shareOnWall(String message, String link) { }
    public static void postPhotoToWall(String path, String message) { }
}
