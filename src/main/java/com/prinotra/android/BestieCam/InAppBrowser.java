package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;

public class InAppBrowser extends Activity {

    private static String TAG = "InAppBrowser";
    /**
     * Used as the Context that creates the WebView, so it must be set before initViews runs.
     */
    private static InAppBrowser instance = null;

    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView messageView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_browser);

        instance = this;

        initViews();

        try {
            Bundle bundle = getIntent().getExtras();
            // With no WebUrl the page stays blank; with no extras bundle the call throws and the
            // catch only logs it.
            String webUrl = (String) bundle.get("WebUrl");
            if(webUrl != null) {
                // LegalNotices and PrivacyPolicy are keywords, not addresses, and both load the
                // same fixed page.
                if (webUrl.equals("LegalNotices")) {
                    titleView.setText("Legal Notices");
                    webUrl = "https://privacy.example/privacy-policy.html";

                    webView.loadUrl(webUrl);

                } else if (webUrl.equals("PrivacyPolicy")) {
                    titleView.setText("Privacy Policy");

                    webUrl = "https://privacy.example/privacy-policy.html";
                    webView.loadUrl(webUrl);

                } else {
                    webView.loadUrl(webUrl);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * init views
     */
    public void initViews() {
        // One try covers the whole build, so a failure part way leaves the later fields null.
        try {
            //--- build toolbar ---//
            ViewGroup backLayout = (ViewGroup) findViewById(R.id.vBack);
            backLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { finish(); }
            });
            Button buttonClose = (Button) findViewById(R.id.btClose);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { finish(); }
            });

            titleView = (TextView) findViewById(R.id.tvTitle);
            progressBar = (ProgressBar) findViewById(R.id.vPrgBar);
            messageView = (TextView) findViewById(R.id.tvMessage);

            //--- build body ---//
            webView = new WebView(instance);

            webView.getSettings().setAppCacheEnabled(false);

            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setLightTouchEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);

            // The client drives the loading indicator, error text and link routing below.
            webView.setWebViewClient(new BrowserClient());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            LinearLayout layout = (LinearLayout) findViewById(R.id.webLayout);
            layout.addView(webView, params);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this activity, so a newer
        // instance keeps its own.
        if(instance == this) instance = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //////////////////////
    // Class - BrowserClient
    //////////////////////
    class BrowserClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoading("Loading...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideLoading();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "## shouldOverrideUrlLoading..." + url);

            // play:some.pkg?x=1 gives the package some.pkg; if no such app is installed
            // getLaunchIntentForPackage returns null, addCategory throws, and the catch only logs
            // it, so nothing loads.
            if (url.startsWith("play:")) {
                try {
                    String[] urlParts = url.replace("play:", "").split("[?]");
                    String gamePackage = urlParts[0];
                    Intent promoGame  = getPackageManager().getLaunchIntentForPackage(gamePackage);
                    promoGame.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(promoGame);
                } catch (Exception e) {
                    Log.d(TAG, "The game was not found on the device, proceeding to download page");
                }
            }
            else if (url.startsWith("market://")) {
                // not loaded in the browser
            }
            else {
                view.loadUrl(url);
            }

            // Returning true stops the WebView loading the url by itself, so ordinary links load
            // only through the explicit loadUrl above.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, final int errorCode, final String description, String failingUrl) {
            // Posted to the UI thread; the message stays visible even after later pages load.
            runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("Error: " + description);
                }
            });
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    private void showLoading(String message) {
        // Posted with runOnUiThread so callers on any thread can toggle the bar.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
