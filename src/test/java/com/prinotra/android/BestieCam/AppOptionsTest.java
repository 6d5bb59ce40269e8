/*
 * Tests the options screen reached from home: checkbox toggles stored as 0 or 5, FbMgr sign-in and
 * sharing gated on connectivity, external links, the about dialog, and resetting shared unlocks.
 * Tests also cover the in-app browser's loading, progress bar, errors and link routing. options()
 * keeps one AppMain per test and reopens AppOptions from its Options button on every call, so a
 * later call shows what an earlier one saved.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.net.*;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.*;

import org.junit.Test;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppOptionsTest extends AppTestBase {
    AppMain main;

    AppOptions options() {
        // JUnit builds a new instance for each test method, so this cached AppMain never carries
        // over between tests.
        if (main == null) main = home();
        main.findViewById(R.id.btOptions).performClick();
        return next(main, AppOptions.class);
    }

    static int check(View v) {
        // getCreatedFromResId names the drawable resource the background came from, which is how
        // these tests tell on from off.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void togglesStoreZeroOrFiveAndShowTheCheck() {
        AppOptions o = options();
        View home = o.findViewById(R.id.btUseHome);
        assertEquals(R.drawable.btn_checkon, check(home));
        home.performClick();
        // Each read defaults to the opposite of the expected value, 5 where 0 is expected and 0
        // where 5 is, so an unwritten key fails.
        assertEquals(0, PrefSave.getInt("App_Show_Homepage", 5));
        assertEquals(R.drawable.btn_checkoff, check(home));
        home.performClick();
        assertEquals(5, PrefSave.getInt("App_Show_Homepage", 0));
        assertEquals(R.drawable.btn_checkon, check(home));
        o.findViewById(R.id.btRtPreview).performClick();
        assertEquals(0, PrefSave.getInt("Camera_Live_Preview", 5));
        // A reopened screen must read the stored 0 back as unchecked.
        assertEquals(R.drawable.btn_checkoff, check(options().findViewById(R.id.btRtPreview)));
    }

    @Test
    public void facebookLoginShareAndLogoutNeedTheInternet() throws Exception {
        AppOptions o = options();
        ConnectivityManager cm = o.getSystemService(ConnectivityManager.class);
        // The live network is kept so it can be restored after offline is simulated.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        o.findViewById(R.id.btFacebook).performClick();
        assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(FbMgr.isSignedIn());

        shadowOf(cm).setActiveNetworkInfo(online);
        o.findViewById(R.id.btFacebook).performClick();
        assertEquals(o.getString(R.string.fb_user_name), text(o, R.id.tvFacebook));
        assertEquals("Logout", text(o, R.id.btFacebook));
        o.findViewById(R.id.btFbShare).performClick();
        // Sharing writes to fb_wall.txt in the files dir, which the test reads for the app's store
        // id.
        assertTrue(new String(Files.readAllBytes(new File(o.getFilesDir(), "fb_wall.txt").toPath())).contains("id=com.example.android.cameraapp"));

        // A fresh AppOptions still shows the signed-in state, so the share button is visible until
        // logout hides it.
        o = options();
        assertEquals(View.VISIBLE, o.findViewById(R.id.btFbShare).getVisibility());
        o.findViewById(R.id.btFacebook).performClick();
        assertFalse(FbMgr.isSignedIn());
        assertEquals("Login", text(o, R.id.btFacebook));
        assertEquals(View.GONE, o.findViewById(R.id.btFbShare).getVisibility());
    }

    static Intent open(AppOptions o, int id) {
        o.findViewById(id).performClick();
        return shadowOf(o).getNextStartedActivity();
    }

    @Test
    public void linksAboutAndBetaReset() {
        AppOptions o = options();
        assertTrue(open(o, R.id.vRateUs).getDataString().endsWith("details?id=com.example.android.cameraapp"));
        // The contact row's started intent carries the mail intent inside EXTRA_INTENT, and the
        // address list is read from that inner intent.
        Intent send = open(o, R.id.vContact).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(o.getString(R.string.facebook_page_url), open(o, R.id.vFbFans).getDataString());
        o.findViewById(R.id.vAbout).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        AppShare.setShared(AppShare.lockedFeature);
        // gold is restored in finally, so a failing click cannot leave it cleared; the reset must
        // toast, finish and lock lockedFeature again.
        AppMain.gold = false;
        try {
            o.findViewById(R.id.vReset).performClick();
        } finally {
            AppMain.gold = true;
        }
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(o.isFinishing());
        assertTrue(AppShare.isFeaLock(AppShare.lockedFeature));
    }

    static WebView web(InAppBrowser b) {
        // The WebView is the first child of webLayout.
        return (WebView) ((ViewGroup) b.findViewById(R.id.webLayout)).getChildAt(0);
    }

    @Test
    public void legalAndPrivacyOpenTheirPageWithTheirTitle() {
        AppOptions o = options();
        int[] rows = {R.id.vLegal, R.id.vPrivacy};
        String[] titles = {"Legal Notices", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            o.findViewById(rows[i]).performClick();
            InAppBrowser b = next(o, InAppBrowser.class);
            assertEquals(titles[i], text(b, R.id.tvTitle));
            // Both rows load the same policy page and differ only in their title.
            assertEquals("https://privacy.example/privacy-policy.html", shadowOf(web(b)).getLastLoadedUrl());
        }
    }

    @Test
    public void browserLoadsAnAddressShowsProgressAndErrorsAndRoutesLinks() {
        home();
        String a = "https://example.org/a", b = "https://example.org/b";
        InAppBrowser br = start(InAppBrowser.class, new Intent().putExtra("WebUrl", a));
        WebView w = web(br);
        assertEquals(a, shadowOf(w).getLastLoadedUrl());
        WebViewClient client = shadowOf(w).getWebViewClient();
        View bar = br.findViewById(R.id.vPrgBar);
        client.onPageStarted(w, a, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        client.onPageFinished(w, a);
        assertEquals(View.GONE, bar.getVisibility());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the description shows up in tvMessage with an
        // "Error: " prefix.
        client.onReceivedError(w, -2, "net::ERR_NAME_NOT_RESOLVED", a);
        assertEquals("Error: net::ERR_NAME_NOT_RESOLVED", text(br, R.id.tvMessage));

        // A market: link is not loaded, so the last address stays a; a plain https link loads in
        // place; a play: link naming this package starts AppMain and leaves b loaded.
        client.shouldOverrideUrlLoading(w, "market://details?id=x");
        assertEquals(a, shadowOf(w).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(w, b);
        assertEquals(b, shadowOf(w).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(w, "play:" + br.getPackageName() + "?ref=x");
        assertEquals(AppMain.class.getName(), shadowOf(br).getNextStartedActivity().getComponent().getClassName());
        assertEquals(b, shadowOf(w).getLastLoadedUrl());
    }
}
