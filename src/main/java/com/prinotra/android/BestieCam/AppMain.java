/*
 * Runs the home screen of the camera app. onCreate sets up static helpers and asks for storage
 * permission. initAll, which needs that permission, finishes setup, copies detection model files
 * in the background and sends image view or edit intents to the beauty editor. Taps on the home
 * tiles start the editor, camera, gallery or options screens, and the camera waits behind a
 * runtime permission request. Each onResume refreshes news, feed, popups and ads, and the first
 * one also counts launches in preferences to choose an update, rating or new-version dialog. The
 * static instance field lets listeners, threads and static methods reach the activity, and leaving
 * through the back-key dialog schedules a reminder alarm before the process is killed.
 */
package com.prinotra.android.BestieCam;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.NewsItem;
import com.prinotra.android.BestieCam.libapi.NewsMgr;
import com.prinotra.android.BestieCam.libapi.PicFile;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.ResMgr;
import com.prinotra.android.BestieCam.libapi.SysHelper;

import java.io.File;
import java.util.List;
import java.util.Random;

public class AppMain extends Activity {

    /**
     * Set in onCreate before any helper is initialised, because the helpers receive it and every
     * listener, Runnable and background thread below reaches the activity through it; it stays
     * null until the first onCreate.
     */
    public static AppMain instance = null;
    /**
     * When false, several behaviours change: Log.init gets debug logging on, news data goes under
     * SysHelper.rootFolder, the logo opens the rating dialog, popups are shown even for installed
     * packages, and the reminder alarm fires after 30 s instead of 48 h.
     */
    public static boolean gold = true;
    /**
     * Pixel size of the default display, filled in onCreate; showCrossPromoDialog subtracts
     * margins from it to size the promo dialog.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Pictures folder under DCIM; initAll creates it if absent and getAppGalleryIcon takes its
     * thumbnail from the first file AppUtil lists here.
     */
    public static String saveFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/BestieCam/";

    private ImageView newsPromoView;
    private ImageView topGirlView;

    static {
        // Runs once when the class is first initialised, so the native library is loaded before
        // onCreate and before any NativeFunc call in initAll or exitApp.
        System.loadLibrary("BestieCam");
    }

    public static boolean isGold() {
        return gold;
    }

    /**
     * Built in initAll, so it is null until then; it caches in memory and on disk and decodes as
     * RGB_565, which stores 2 bytes per pixel instead of the 4 of ARGB_8888.
     */
    public static DisplayImageOptions imageOptions = null;
    public List<NewsItem> newsItems = null;
    /**
     * Keep the currently shown news and feed bitmaps so that showNews and showFeed can recycle the
     * previous one when a new image replaces it.
     */
    private Bitmap newsBitmap = null;
    private Bitmap feedBitmap = null;
    /**
     * Positioned by showRedSign, which also stores the anchor view in its tag.
     */
    private ImageView redSignView = null;
    /**
     * Loaded in initAll and started on the star image by showLoveDialog.
     */
    private Animation twinkleAnimation = null;
    /**
     * Zero means the first onResume since onCreate, which triggers onFirstLaunch and the first
     * popup; it is incremented only when the whole refresh in onResume ran without an exception.
     */
    public int resumeCount = 0;
    /**
     * Set by onFirstLaunch after many offline launches; when true, showUpdateDialog hides its
     * Update button so only Quit remains.
     */
    public boolean forceUpdate = false;
    private long lastPauseTime = 0;
    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main);
        Log.d("AppMain", "## onCreate... " + gold);
        // Must come first: Log.init and every helper init below receive this reference.
        instance = this;
        Log.init(!gold, instance);
        forceUpdate = false;
        newsItems = null;
        resumeCount = 0;
        // Metrics are read once here and kept in the static fields, so later rotations do not
        // update them.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Each helper follows the same pattern of getInstance followed by init with the context;
        // PrefSave is initialised before initViews reads App_Show_Homepage from it.
        PrefSave.getInstance();
        PrefSave.init(instance);
        AppUtil.getInstance();
        AppUtil.init(instance);
        LibNet.init("bestiecam");
        AdsMgr.getInstance();
        AdsMgr.init(instance);

        AdsMgr.initGsAds("ca-app-pub-0000000000000000~0000000000", "ca-app-pub-0000000000000000/0000000001", "ca-app-pub-0000000000000000/0000000001");

        // On API 23 and above, storage access must be granted at runtime; if it is missing,
        // initAll is deferred until onRequestPermissionsResult gets code 2001 with a grant,
        // otherwise it runs right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED
                ) {
            this.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2001
            );
        } else {
            initAll();
        }
    }

    /**
     * Called once, either from onCreate or after the storage grant, because it creates folders on
     * external storage and writes files.
     */
    public void initAll() {
        // For Loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(instance)
                .memoryCacheExtraOptions(170, 170)
                .diskCacheExtraOptions(256, 256, null)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // The loader must be initialised before any view asks it to display an image.
        ImageLoader.getInstance().init(config);
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();


        // SysHelper is given its name string and then creates its working subfolders; its
        // rootFolder is used below as the non-gold data directory.
        SysHelper.init(instance, "com.prinotra.android.BestieCam");
        SysHelper.createSaveFolder(new String[]{"files", "downloads", "items"});
        BitmapHelper.getInstance();
        BitmapHelper.init(instance);

        // The resource header is loaded here, before prepareFacialData at the end of this method
        // extracts detect_model entries through ResMgr.writeToFile.
        ResMgr.loadHeader(instance, R.raw.appres);
        TexHelper.getInstance();
        TexHelper.init(instance, "texfilter_insta");
        FbMgr.getInstance(); // facebook instance
        FbMgr.init(instance, gold); // facebook instance


        File saveFolderTemp = new File(saveFolder);
        // The result of mkdirs is not checked, so a failure here only shows up later when pictures
        // are saved or listed.
        if (!saveFolderTemp.exists()) saveFolderTemp.mkdirs();

        // Views are wired only after the helpers exist, because initViews reads PrefSave and may
        // open the camera straight away.
        initViews();

        // Removes any reminder alarm that exitApp scheduled on an earlier exit, so the alarm does
        // not fire while the app is in use.
        cancelPushAlarm();

        twinkleAnimation = AnimationUtils.loadAnimation(instance, R.anim.twinkle);
        AppShare.getInstance();
        AppShare.init();

        // Gold builds keep news data in private internal storage; other builds use the files
        // subfolder that SysHelper created.
        String dataDir = getFilesDir().getAbsolutePath() + "/";
        if (!AppMain.isGold()) dataDir = SysHelper.rootFolder + "files/";
        NewsMgr.getInstance();
        NewsMgr.init(dataDir);

        // An image MIME type with ACTION_VIEW or ACTION_EDIT is forwarded to the editor; other
        // actions with an image type are ignored; any non-image type shows a toast and closes the
        // activity. A plain launcher start has no type, so nothing happens here.
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            if (action != null && type != null) {
                String msg = "action = " + action + " . mineType = " + type;
                if (type.startsWith("image/")) {
                    if (action.equals(Intent.ACTION_VIEW)) {
                        handleIntent(intent, 0);
                    } else if (action.equals(Intent.ACTION_EDIT)) {
                        handleIntent(intent, 1);
                    }
                } else {
                    Toast.makeText(instance, "Action is not supported!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
        }

        // The cache folder is the internal files directory; it goes both to the native side and to
        // the model-file copy below.
        String cacheFolder = getFilesDir().getAbsolutePath();
        File cacheFolderTemp = new File(cacheFolder);
        if (!cacheFolderTemp.exists()) cacheFolderTemp.mkdirs();
        NativeFunc.setCacheFolder(cacheFolder);
        // With forceReCreate false, the model files are copied only when frontalface.xml is not
        // yet present.
        prepareFacialData(cacheFolder, false);

        if (!AppMain.isGold())
            Log.showMsg("This is beta version! " + cacheFolder);
    }

    /**
     * Wires the home screen tiles and, depending on a stored preference, may skip straight to the
     * camera.
     */
    public void initViews() {
        redSignView = (ImageView) findViewById(R.id.ivRedSign);

        TextView tvFooter = (TextView) findViewById(R.id.tvFooter);
        // The footer font is read from assets each time initViews runs.
        Typeface tf1 = Typeface.createFromAsset(getAssets(), "fonts/Wedding.ttf");
        tvFooter.setTypeface(tf1);
        tvFooter.setVisibility(View.VISIBLE);

        // Only non-gold builds make the logo tappable, opening the rating dialog.
        if (!isGold()) {
            ImageView logo = (ImageView) findViewById(R.id.ivLogo);
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showLoveDialog();
                }
            });

        }

        // Prepare Promo goodies
        newsPromoView = (ImageView) findViewById(R.id.ivNewsPromo);
        topGirlView = (ImageView) findViewById(R.id.ivTopGirl);

        ImageButton bt = (ImageButton) findViewById(R.id.btOptions);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(instance, AppOptions.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });

        // Mode INTERNAL marks an editor started from the home tile, while handleIntent passes
        // EXTERNAL together with an image URI.
        View view = findViewById(R.id.vBeauty);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(instance, BeautyEditor.class);
                intent.putExtra("Mode", "INTERNAL");
                startActivity(intent);
            }
        });


        view = findViewById(R.id.vCamera);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the camera permission on API 23 and above, only the request with code
                // 2002 is made; a grant then opens the camera from onRequestPermissionsResult, so
                // the user does not have to tap again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);

                } else {
                    Intent intent = new Intent(instance, CameraMain.class);
                    startActivity(intent);
                }

            }
        });

        // Default action for the feed tile; showFeed replaces this listener once a feed item has
        // been loaded.
        view = findViewById(R.id.vNewFeed);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SysHelper.openMarketStore("market://details?id=" + "com.ludolido.star.game");
            }
        });

        ImageView ivWall = (ImageView) findViewById(R.id.vMyPhotos);
        ivWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(instance, GalleryPhotos.class);
                intent.putExtra("Mode", "Start");
                startActivity(intent);
            }
        });

        // App_Show_Homepage defaults to 5, so the home screen is shown unless the stored value is
        // 0 or less; for example, a stored 0 sends the user straight to the camera.
        boolean skipHomepage = (PrefSave.getInt("App_Show_Homepage", 5) <= 0);

        if (skipHomepage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    checkSelfPermission(Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{Manifest.permission.CAMERA}, 2002);

            } else {
                openCameraDelayed();
            }
        }

    }

    /**
     * The Handler is created on the calling thread, which here is the main thread, and CameraMain
     * starts 100 ms after the call.
     */
    public void openCameraDelayed() {
        // Open Camera
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(instance, CameraMain.class);
                startActivity(intent);
            }
        }, 100);
    }

    /**
     * Builds a size x size ARGB icon from the first saved picture: the picture is centre-cropped
     * to a square and drawn into a rounded rectangle inset by size/8, with an optional white
     * border. It returns null when the folder is empty, when decoding fails or when any exception
     * is thrown.
     */
    public static Bitmap getAppGalleryIcon(int size, int corner, int strokeWidth) {
        Bitmap rst = null;

        try {
            List<PicFile> picfiles = AppUtil.getPicFiles(saveFolder);
            if (picfiles.size() <= 0) return null;

            Bitmap tempBitmap = BitmapHelper.decodeBitmapFromFile(picfiles.get(0).getPath(), size, size);
            if (tempBitmap != null) {
                int width = tempBitmap.getWidth();
                int height = tempBitmap.getHeight();

                // The offsets centre a square crop on the shorter side: a 300x200 image gives x =
                // (300 - 200) / 2 = 50 and y = 0, so srcRect is (50, 0, 250, 200).
                int x = (width - Math.min(width, height)) / 2;
                int y = (height - Math.min(width, height)) / 2;
                Rect srcRect = new Rect(x, y, width - x, height - y);
                rst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rst);
                // The inset leaves room for the border; with size 96 the padding is 12 and dstRect
                // is (12, 12, 84, 84).
                int paddingStroke = size / 8;
                Rect dstRect = new Rect(paddingStroke, paddingStroke, size - paddingStroke, size - paddingStroke);
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setColor(Color.WHITE);

                RectF rectf = new RectF(dstRect);
                // Clearing to fully transparent keeps everything outside the rounded rectangle
                // see-through.
                canvas.drawARGB(0, 0, 0, 0);
                canvas.drawRoundRect(rectf, corner, corner, paint);
                // The white rounded rectangle acts as a mask: SRC_IN keeps the photo's pixels only
                // where the mask already has alpha, which rounds the corners.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(tempBitmap, srcRect, dstRect, paint);

                // The stroke is centred on the rectangle's edge, so half of its width falls into
                // the padding.
                if (strokeWidth > 0) {
                    Paint strokePaint = new Paint();
                    strokePaint.setAntiAlias(true);
                    strokePaint.setDither(true);
                    strokePaint.setColor(Color.WHITE);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth(strokeWidth);
                    canvas.drawRoundRect(rectf, corner, corner, strokePaint);
                }
                // The decoded source is recycled once it has been drawn; the caller owns the
                // returned bitmap.
                tempBitmap.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rst;
    }

    /**
     * Copies three model files out of ResMgr into dir on a background thread. Only frontalface.xml
     * is checked, so the copy runs when that file is missing or when forceReCreate is true.
     * Failures are caught and reported as false to onResult, which does nothing.
     */
    public static void prepareFacialData(final String dir, final boolean forceReCreate) {
        Log.d("AppMain", "## prepareFacialData... " + dir);

        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return prepareFiles(params);
            }

            protected Boolean prepareFiles(Void... params) {
                try {
                    String facePathFile = dir + "/frontalface.xml";
                    String leftPathFile = dir + "/left_eye.xml";
                    String rightPathFile = dir + "/right_eye.xml";

                    File faceFile = new File(facePathFile);
                    if (!faceFile.exists() || forceReCreate) {
                        Log.d("AppMain", "- Prepare all files: " + facePathFile);
                        ResMgr.writeToFile("detect_model/frontalface.xml", facePathFile);
                        ResMgr.writeToFile("detect_model/left_eye.xml", leftPathFile);
                        ResMgr.writeToFile("detect_model/right_eye.xml", rightPathFile);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread after doInBackground returns.
                onResult(result);
            }

            protected void onResult(Boolean okFlag) {
            }
        }.execute();
    }

    /**
     * Places the red badge at the top-right corner of the given view, measured in screen
     * coordinates, and does nothing if the view has not been laid out yet (width 0).
     */
    public void showRedSign(View view) {
        try {
            if (view.getWidth() > 0) {
                int size = AppUtil.dp2Px(18);

                int location[] = new int[2];
                view.getLocationOnScreen(location);
                // Example with size 54: a view at x 100 with width 200 gives x = 100 + 200 + 18 =
                // 318, and the left margin x - size = 264 makes the badge span 264 to 318,
                // overlapping the view's right edge at 300; the top margin lifts it by size/3.
                int x = location[0] + view.getWidth() + size / 3;
                int y = location[1];

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                lp.setMargins(x - size, y - size / 3, 0, 0);
                redSignView.setLayoutParams(lp);
                redSignView.setVisibility(View.VISIBLE);
                redSignView.setTag(view);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // show new popup
    private void showPopUp(boolean first) {
        try {
            // The first flag is passed on to NewsMgr to choose which popup to return; a null
            // result means there is nothing to show.
            NewsItem popups = NewsMgr.getNextPopups(first);
            if (popups != null) {
                Log.showMsg("Show PopUp: " + popups.title + ". Rate: " + popups.rate);
                // Gold builds skip a promotion whose package is already installed; other builds
                // always show it.
                if (AppMain.isGold() && SysHelper.isAppInstalled(popups.packageName)) {
                    Log.d("AppMain", "App installed! Skipped...");
                } else {
                    // A bitmap that fails to decode silently cancels the popup; on success the
                    // dialog takes ownership of the bitmap and recycles it when it is closed.
                    Bitmap bmp = BitmapHelper.decodeBitmapFromFile(popups.imagePath, 1);
                    if (bmp != null) {
                        showCrossPromoDialog(bmp, popups.packageName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // show new news
    private void showNews() {
        try {
            final View newsLayout = findViewById(R.id.newsLayout);

            // Replaces the top image with a news banner when NewsMgr has an item whose image
            // decodes.
            final NewsItem newsItem = NewsMgr.getNextNews();
            if (newsItem != null) {
                Bitmap news = BitmapHelper.decodeBitmapFromFile(newsItem.imagePath, 1);
                if (news != null) {

                    // The previous banner is recycled only after the new one has decoded, so a
                    // failed decode leaves the current banner in place.
                    if (newsBitmap != null) newsBitmap.recycle();
                    newsBitmap = news;
                    newsLayout.setVisibility(View.VISIBLE);
                    topGirlView.setVisibility(View.GONE);

                    newsPromoView.setImageBitmap(newsBitmap);

                    newsPromoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (newsItem.link.startsWith("http://")) {
                                SysHelper.openBrowser(newsItem.link);
                            } else {
                                SysHelper.openMarketStore(newsItem.link);
                            }
                            // 500 ms after the tap, the banner is hidden and the top image
                            // returns.
                            newsPromoView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    newsLayout.setVisibility(View.GONE);
                                    topGirlView.setVisibility(View.VISIBLE);
                                }
                            }, 500);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFeed() {
        try {
            // Shows the next feed item on the feed tile, replacing the store link set in initViews
            // with the item's own link and title.
            final NewsItem feedItem = NewsMgr.getNextFeeds();
            if (feedItem != null) {
                Bitmap bmp = BitmapHelper.decodeBitmapFromFile(feedItem.imagePath, 1);
                if (bmp != null) {
                    // As in showNews, the old bitmap is recycled only after the new one has
                    // decoded.
                    if (feedBitmap != null) feedBitmap.recycle();
                    feedBitmap = bmp;
                    ImageView view = (ImageView) findViewById(R.id.vNewFeed);
                    view.setImageBitmap(feedBitmap);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (feedItem.link.startsWith("http://")) {
                                SysHelper.openBrowser(feedItem.link);
                            } else {
                                SysHelper.openMarketStore(feedItem.link);
                            }
                        }
                    });
                    TextView textName = (TextView) findViewById(R.id.tvNewFeed);
                    textName.setText(feedItem.title);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("AppMain", "### onStart().....");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AppMain", "### onPause().....");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AppMain", "### onResume().....");

        try {
            // The first resume also counts the launch, shows the first popup and fetches the news
            // config when online; later resumes only refresh news, feed and a following popup.
            if (resumeCount == 0) {
                onFirstLaunch();
                showNews();
                showFeed();

                if (AppUtil.hasInternet()) {
                    showPopUp(true);
                    NewsMgr.doGetNewsConfig(0);
                }

            } else {
                showNews();
                showFeed();

                if (AppUtil.hasInternet()) {
                    showPopUp(false);
                }
            }

            // Ads are requested on every resume, not only the first.
            ViewGroup adsNativeLayout = (ViewGroup) findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdContent(instance, "ca-app-pub-0000000000000000/0000000001", R.layout.ad_banner_content, adsNativeLayout);
            AdsMgr.showAdsInsters(instance);
            resumeCount++;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The context and the auth listener are set again on every resume, outside the try block,
        // so they are set even if the refresh above throws.
        FbMgr.setContext(instance);
        FbMgr.setAuthListener(new FbMgr.AuthListener() {
            @Override
            public void onShareResult(boolean okFlag, String desc) {
                Toast.makeText(instance, desc, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoginSuccess(String userName) {
                Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();
                // A successful login is followed right away by a wall share of the store link.
                FbMgr.shareOnWall("MP", "https://play.google.com/store/apps/details?id=com.looptoop.android.makeupplusbeautycamera");
            }

            @Override
            public void onLoginFailed(String error) {
                Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Forwards the intent's image URI to the editor in EXTERNAL mode and does nothing if there is
     * no URI; an exception shows a toast and closes this activity.
     */
    void handleIntent(Intent intent, int mode) {
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                Intent intentAb = new Intent(instance, BeautyEditor.class);
                intentAb.putExtra("Mode", "EXTERNAL");
                intentAb.setData(uri);
                startActivity(intentAb);
            }
        } catch (Exception e) {
            Toast.makeText(instance, "Error occurred!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Storage permission: a grant runs the deferred initAll, and a refusal closes the
            // activity, since setup cannot go on.
            case 2001:
                try {
                    // An empty grantResults makes this index throw; the catch only logs it, so
                    // neither branch runs.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        initAll();

                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may not work properly!", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Camera permission: a grant opens the camera, while a refusal only shows a toast and
            // leaves the home screen open.
            case 2002:
                try {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(instance, "Permission granted!", Toast.LENGTH_LONG).show();
                        openCameraDelayed();

                    } else {
                        Toast.makeText(instance, "Permission rejected! Your app may work improperly!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AppMain", "# onActivityResult");
        // Only request code 64206 is handled, and its result is passed to FbMgr; any other code is
        // ignored.
        switch (requestCode) {
            case 64206:
                FbMgr.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (returning true) so the exit dialog appears instead of the activity
        // closing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Updates the launch counters stored in preferences and picks at most one dialog. Example:
     * offline launches at 19 with no connection become 20, and the force count rises, say from 4
     * to 5, so forceUpdate turns on and the update dialog shows. When online, the totals choose
     * instead: launch 15 shows the rating dialog, launch 21 checks for a new version, and launch
     * 105 shows the rating dialog because the check for 15 comes first.
     */
    public void onFirstLaunch() {
        Log.d("AppMain", "## doActionFirstLaunch... ");
        try {
            cancelPushAlarm();
            int offlineLaunch = PrefSave.getInt("App_Offline_Count", 0);
            int forceLaunch = PrefSave.getInt("App_ShowForce_Count", 0);
            int totalLaunch = PrefSave.getInt("App_Launch_Total", 0);

            long curTime = System.currentTimeMillis();
            // With no stored install time, this defaults to now, and the equality check below then
            // marks this as the first run and saves it.
            long firstTime = PrefSave.getLong("App_Install_Time", curTime);
            // Whole days since install, found by integer division: 90,000,000 ms gives 90,000 s
            // and then 1 day.
            long timeUse = (curTime - firstTime) / 1000 / 86400;

            // Check Network connected
            if (!AppUtil.hasInternet()) {
                offlineLaunch++;
            } else {
                // An online launch reports the number of offline launches before it and whether
                // this is the very first launch, then resets both offline counters.
                LibNet.logLaunchApp(offlineLaunch, totalLaunch <= 0);
                offlineLaunch = 0;
                forceLaunch = 0;
            }
            totalLaunch++;
            PrefSave.setInt("App_Launch_Total", totalLaunch);
            PrefSave.setInt("App_Offline_Count", offlineLaunch);

            // The force count rises only while the device is still offline after 20 or more
            // offline launches in a row.
            if (offlineLaunch >= 20 && !AppUtil.hasInternet()) {
                forceLaunch++;
            }
            PrefSave.setInt("App_ShowForce_Count", forceLaunch);
            // At first time install APP
            if (firstTime == curTime)
                PrefSave.setLong("App_Install_Time", curTime);

            if (offlineLaunch >= 20) {
                if (forceLaunch >= 5) forceUpdate = true;
                showUpdateDialog();
            } else {
                if (AppUtil.hasInternet()) {
                    if (totalLaunch % 15 == 0) {
                        showLoveDialog();
                    } else if (totalLaunch % 7 == 0) {
                        checkNewVersion();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a PendingIntent with the same receiver and request code 12345 as schedulePushAlarm;
     * intent matching ignores extras, so this finds the scheduled alarm and cancels it.
     */
    public void cancelPushAlarm() {
        try {
            Intent intent = new Intent(instance, PushReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(
                    instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void schedulePushAlarm() {
        // Delay in seconds: 48 * 3600 = 172,800 for gold builds, 30 otherwise.
        int second = AppMain.isGold() ? 48 * 3600 : 30;

        try {
            String[] messages = new String[]{
                    AppUtil.getStringRS(R.string.app_pn_msg1),
                    AppUtil.getStringRS(R.string.app_pn_msg2),
                    AppUtil.getStringRS(R.string.app_pn_msg3),
                    AppUtil.getStringRS(R.string.app_pn_msg4),
                    AppUtil.getStringRS(R.string.app_pn_msg5)
            };
            // One of the five reminder texts is picked at random for each scheduled alarm.
            int index = new Random().nextInt(messages.length);
            String msg = messages[index];
            Intent intent = new Intent(instance, PushReceiver.class);
            intent.putExtra("alarm_message", msg);
            // FLAG_UPDATE_CURRENT keeps a single pending alarm intent and replaces its message
            // extra.
            PendingIntent sender = PendingIntent.getBroadcast(
                    instance, 12345, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Schedule the alarm!
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // The long multiplier makes the product a long; 172,800 s becomes 172,800,000 ms,
            // counted on the elapsed-since-boot clock that the WAKEUP alarm uses to wake the
            // device.
            long callTime = second * 1000L;
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, callTime + SystemClock.elapsedRealtime(), sender);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The alarm is scheduled before the process is killed; killing the process also resets every
     * static field, such as instance, for the next launch.
     */
    public void exitApp() {
        try {
            schedulePushAlarm();
            NativeFunc.exit();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showExitDialog() {
        try {
            // This local dialog shadows the dialog field; it offers Cancel and Exit, and a native
            // install ad fills its ad layout.
            final Dialog dialog = new Dialog(this, R.style.dialog_style);
            dialog.setContentView(R.layout.app_dialog_ads);

            TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
            tvMessage.setText("Do you want to exit BestieCam ? ");

            Button btCancel = (Button) dialog.findViewById(R.id.btAct1);
            btCancel.setText("Cancel");
            btCancel.setVisibility(View.VISIBLE);
            btCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            Button btExit = (Button) dialog.findViewById(R.id.btAct2);
            btExit.setText("Exit");
            btExit.setVisibility(View.VISIBLE);
            btExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitApp();
                }
            });

            ViewGroup adsNativeLayout = (ViewGroup) dialog.findViewById(R.id.adsNativeLayout);
            AdsMgr.showNativeAdInstall(instance, "ca-app-pub-0000000000000000/0000000002", R.layout.ad_app_install, adsNativeLayout);
            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static, so any context can show a one-message dialog; the close and OK buttons both dismiss
     * it, and the No and Cancel buttons are hidden.
     */
    public static void showAlertDialog(Context context, String title, String msg) {
        final Dialog dlg = new Dialog(context, R.style.dialog_style);
        dlg.setContentView(R.layout.app_dialog);

        TextView tvTitle = (TextView) dlg.findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        TextView tvMessage = (TextView) dlg.findViewById(R.id.tvMessage);
        tvMessage.setText(msg);

        Button btClose = (Button) dlg.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Button btPositive = (Button) dlg.findViewById(R.id.btOK);
        btPositive.setText("Close");
        btPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        Button btNegative = (Button) dlg.findViewById(R.id.btNo);
        btNegative.setVisibility(View.GONE);
        Button btCancel = (Button) dlg.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);
        dlg.show();
    }

    public void showLoveDialog() {
        // Rating prompt: the star twinkles, No dismisses it, and Yes dismisses it and opens the
        // app's store listing.
        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.loveapp_dialog);

        ImageView ivStarLove = (ImageView) dialog.findViewById(R.id.ivStarLove);
        ivStarLove.startAnimation(twinkleAnimation);

        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btYes = (Button) dialog.findViewById(R.id.btOK);
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SysHelper.openMarketStore("market://details?id=com.looptoop.android.makeupplusbeautycamera");
            }
        });

        dialog.show();
    }

    /**
     * Uses the forceUpdate flag from onFirstLaunch to choose the message and whether an Update
     * button is shown.
     */
    public void showUpdateDialog() {
        String text = !forceUpdate
                ? "You have not update the app for a long time. Some features were out of date and may not work properly any more. Do you want to check for update now?"
                : "You have not update the app for a long time. Some features were out of date and may not work properly any more. Please activate your Internet connection and try again!";

        final Dialog dialog = new Dialog(instance, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);
        // It cannot be cancelled, so the back key and outside taps do not dismiss it; the user
        // must press Update or Quit.
        dialog.setCancelable(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(" Checking for Update");

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(text);

        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setVisibility(View.GONE);

        // Update dismisses the dialog and shows a toast that depends on connectivity; in forced
        // mode the button is hidden and only Quit remains.
        if (!forceUpdate) {
            Button btOK = (Button) dialog.findViewById(R.id.btOK);
            btOK.setText("Update");
            btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (!AppUtil.hasInternet()) {
                        Toast.makeText(instance, "Not Internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, "Updated Successfully!", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Button btOK = (Button) dialog.findViewById(R.id.btOK);
            btOK.setVisibility(View.GONE);
        }

        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        btNo.setText("Quit");
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Quit closes the activity without dismissing the dialog first.
                finish();
            }
        });

        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Shows the server's version info; isMandatory "1" hides Close and turns the negative button
     * into Quit, and any other value makes it a Later button that only dismisses the dialog.
     */
    public void showNewVersionDialog(String info, final String link, String isMandatory) {
        final Dialog dialog = new Dialog(this, R.style.dialog_style);
        dialog.setContentView(R.layout.app_dialog);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("New version");

        TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(info);

        Button btClose = (Button) dialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btOK = (Button) dialog.findViewById(R.id.btOK);
        btOK.setText("Update");
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (link.startsWith("http://")) {
                    SysHelper.openBrowser(link);
                } else if (link.startsWith("market://")) {
                    SysHelper.openMarketStore(link);
                } else {
                    SysHelper.openMarketStore("market://details?id=com.looptoop.android.makeupplusbeautycamera");
                }
                dialog.dismiss();
            }
        });

        Button btNo = (Button) dialog.findViewById(R.id.btNo);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        btCancel.setVisibility(View.GONE);

        if (isMandatory.equals("1")) {
            btClose.setVisibility(View.GONE);
            btNo.setText("Quit");
            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        } else {
            btNo.setText("Later");
            btNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

        }
        dialog.show();
    }

    /**
     * The network check runs on a plain background thread and the dialog is posted back to the UI
     * thread. The reply must hold at least the info and the link, or nothing is shown; a missing
     * third entry counts as "0", meaning not mandatory.
     */
    public void checkNewVersion() {
        Log.d("AppMain", "## doCheckNewVersion... ");
        new Thread() {
            @Override
            public void run() {
                final List<String> message = LibNet.doCheckNewVersion();
                if (message != null && message.size() >= 2) {
                    instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            instance.showNewVersionDialog(message.get(0), message.get(1), message.size() > 2 ? message.get(2) : "0");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Shows a promotion image sized to fit the screen. Tapping Close recycles the bitmap and
     * dismisses the dialog; tapping the image also opens the package's store page.
     */
    public void showCrossPromoDialog(final Bitmap promoBitmap, final String packageName) {
        Log.d("AppMain", "## showXPromoApp ... ");
        try {
            final Dialog dialog = new Dialog(this, R.style.dialog_style);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.xpromo_dialog, null);

            // The space left after the margins; for example, on a 1080x1920 screen where dp2Px(40)
            // is 120 and dp2Px(100) is 300, that is 960x1620.
            int layoutWidth = screenWidth - AppUtil.dp2Px(40.0F);
            int layoutHeight = screenHeight - AppUtil.dp2Px(100.0F);

            // Fit the promo image into the available area keeping its aspect ratio
            int ratioHeight = layoutHeight;
            // The image is first fitted to the full height and shrunk to the width only if too
            // wide. An 800x600 image gives 1620 / 600 * 800 = 2160, more than 960, so it becomes
            // 960 x (960 / 800 * 600) = 960x720. A 600x1200 image gives 810, which fits, so it
            // stays 810x1620.
            int ratioWidth = (int) (ratioHeight / (float) promoBitmap.getHeight() * promoBitmap.getWidth());
            if (ratioWidth > layoutWidth) {
                ratioWidth = layoutWidth;
                ratioHeight = (int) (ratioWidth / (float) promoBitmap.getWidth() * promoBitmap.getHeight());
            }
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ratioWidth, ratioHeight));

            Button btClose = (Button) dialog.findViewById(R.id.btClose);
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bitmap is recycled before the dialog is dismissed, so it must not be
                    // used again after either tap.
                    promoBitmap.recycle();
                    dialog.dismiss();
                }
            });

            ImageView ivPromo = (ImageView) dialog.findViewById(R.id.ivPromo);
            ivPromo.setImageBitmap(promoBitmap);
            ivPromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promoBitmap.recycle();
                    dialog.dismiss();

                    String urlView = "market://details?id=" + packageName;
                    SysHelper.openMarketStore(urlView);
                }
            });

            dialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
