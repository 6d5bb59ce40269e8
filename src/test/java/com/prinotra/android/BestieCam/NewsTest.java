/*
 * Checks the home screen's online behaviour against a local Python HTTP server started once per
 * class. The server serves files from a temporary copy of stubs/server and logs launch reports to
 * launches.log. Before each test the committed files are copied over again, and a test may
 * overwrite served JSON through serve() before starting the app. Preferences are preset to choose
 * the offline and launch counts. Background work is awaited by polling while idling the main
 * looper, and results are checked through preferences, the files folder, dialogs, started intents
 * and image pixels.
 */
package com.prinotra.android.BestieCam;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.libapi.LibNet;
import com.prinotra.android.BestieCam.libapi.NewsItem;
import com.prinotra.android.BestieCam.libapi.NewsMgr;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News, feeds, pop-ups, launch reports and the version check against the stand-in server (stubs/server). */
public class NewsTest extends AppTestBase {
    /**
     * Both are shared by every test in the class, between startServer and stopServer.
     */
    private static Path root;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        root = Files.createTempDirectory("server");
        copyServer();
        // Port 0 lets the OS choose a free port. The test reads that port from the first line the
        // server prints to stdout; stderr is discarded so the pipe cannot fill.
        server = new ProcessBuilder("python3", root.resolve("server.py").toString(), "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The download test reads this property back to build its URL.
        System.setProperty("bestiecam.server", "http://127.0.0.1:" + port + "/");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty("bestiecam.server");
    }

    @Before
    public void freshData() throws Exception {
        copyServer(); // the committed data, fresh for each test
    }

    private static void copyServer() throws Exception {
        Path from = Paths.get("stubs/server");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(p)) {
                    // The path is rebuilt as a string under root so the same relative layout
                    // appears there.
                    Path to = root.resolve(from.relativize(p).toString());
                    Files.createDirectories(to.getParent());
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
        }
        // Each test starts with no launch reports, so launches() returns "" until the app reports.
        Files.deleteIfExists(root.resolve("launches.log"));
    }

    private static void serve(String path, String text) throws Exception {
        // Paths are relative to www, the folder the URLs are resolved against.
        Files.write(root.resolve("www/" + path), text.getBytes("UTF-8"));
    }

    private static String item(String type, String title, String link, String image, int rate) {
        // Plain concatenation with no escaping, so titles and links must not contain quotes. The
        // package name is com.example. plus the lower-cased title, e.g. "Stickers" gives
        // com.example.stickers.
        return "{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"link\":\"" + link + "\",\"packageName\":\"com.example."
                + title.toLowerCase() + "\",\"image\":\"" + image + "\",\"rate\":" + rate + "}";
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 400 times, 25 ms apart (about 10 s), idling the main looper each time so
        // posted callbacks run. The final assertion fails if the condition never held.
        for (int i = 0; i < 400 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private static void awaitFetch(Context main) throws Exception { // the list is saved after its images
        await(() -> new File(main.getFilesDir(), "news.json").exists());
    }

    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        // The preferences file is named after the package.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static String launches() throws Exception {
        Path log = root.resolve("launches.log");
        return Files.exists(log) ? new String(Files.readAllBytes(log), "UTF-8") : "";
    }

    private static String nextLink() {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // the next launch.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    private static int pixel(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the centre pixel, which assumes the view shows a BitmapDrawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void onlineFirstResumeReportsLaunchAndFetchesNews() throws Exception {
        // With three offline starts and two earlier launches preset, the report must carry
        // offline=3 and first=0, and the offline count must then be reset to 0.
        prefs().edit().putInt("App_Offline_Count", 3).putInt("App_Launch_Total", 2).commit();
        AppMain main = home();
        await(() -> launches().equals("bestiecam offline=3 first=0\n"));
        assertEquals(0, prefs().getInt("App_Offline_Count", -1));
        awaitFetch(main);
        NewsItem[] items = {NewsMgr.getNextNews(), NewsMgr.getNextFeeds(), NewsMgr.getNextPopups(true)};
        String[] images = {"news.png", "feed.png", "popup.png"};
        // Each downloaded image must match the served file byte for byte.
        for (int i = 0; i < 3; i++)
            assertArrayEquals(Files.readAllBytes(root.resolve("www/images/" + images[i])),
                    Files.readAllBytes(Paths.get(items[i].imagePath)));
        assertEquals("Bestie Collage", items[1].title);
    }

    @Test
    public void nextResumeShowsNewsFeedAndPopup() throws Exception {
        serve("news/bestiecam.json", "{\"items\":[" + item("news", "Summer", "http://bestiecam.example/summer", "images/news.png", 0)
                + "," + item("feed", "Collage", "market://details?id=com.example.collage", "images/feed.png", 0)
                + "," + item("popup", "Stickers", "", "images/popup.png", 100) + "]}");
        // Served items are fetched on the first resume; a pause and resume afterwards is what
        // shows them.
        ActivityController<AppMain> controller = Robolectric.buildActivity(AppMain.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AppMain main = controller.get();
        awaitFetch(main);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        ImageView news = main.findViewById(R.id.ivNewsPromo);
        assertEquals(View.VISIBLE, main.findViewById(R.id.newsLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivTopGirl).getVisibility());
        assertEquals(Color.rgb(240, 140, 40), pixel(news));
        news.performClick();
        assertEquals("http://bestiecam.example/summer", nextLink());
        // 600 ms lets the hide animation after a click finish, after which the news banner is gone
        // and ivTopGirl is back.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, main.findViewById(R.id.newsLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivTopGirl).getVisibility());

        ImageView feed = main.findViewById(R.id.vNewFeed);
        assertEquals(Color.rgb(50, 110, 220), pixel(feed));
        assertEquals("Collage", ((TextView) main.findViewById(R.id.tvNewFeed)).getText().toString());
        feed.performClick();
        assertTrue(nextLink().endsWith("details?id=com.example.collage"));

        Dialog popup = ShadowDialog.getLatestDialog();
        ImageView promo = popup.findViewById(R.id.ivPromo);
        assertEquals(Color.rgb(60, 180, 90), pixel(promo));
        ViewGroup.LayoutParams fit = ((View) promo.getParent()).getLayoutParams();
        assertTrue(fit.width <= AppMain.screenWidth && fit.height <= AppMain.screenHeight);
        // The popup's container must fit the screen and keep a 240:360 width-to-height ratio.
        assertEquals(240 / 360f, fit.width / (float) fit.height, 0.01f);
        promo.performClick();
        assertFalse(popup.isShowing());
        // With an empty link, the promo click opens a link ending in the item's package name.
        assertTrue(nextLink().endsWith("details?id=com.example.stickers"));

        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.btClose).performClick();
        assertFalse(popup.isShowing());

        // Once the popup's package counts as installed, a resume must not open a new dialog.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.stickers";
        shadowOf(main.getPackageManager()).installPackage(installed);
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void seventhOnlineLaunchOffersNewerVersion() throws Exception {
        serve("version/bestiecam.json", "{\"versionCode\":5,\"info\":\"Version 5 is out\",\"link\":\"http://bestiecam.example/v5\",\"mandatory\":\"1\"}");
        // Six earlier launches make this the seventh. A mandatory update shows no close button,
        // and its No button reads Quit and finishes the activity.
        prefs().edit().putInt("App_Launch_Total", 6).commit();
        AppMain main = home();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Version 5 is out", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btClose).getVisibility());
        dialog.findViewById(R.id.btOK).performClick();
        assertEquals("http://bestiecam.example/v5", nextLink());
        TextView quit = dialog.findViewById(R.id.btNo);
        assertEquals("Quit", quit.getText().toString());
        quit.performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineLaunchFetchesNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; both counters must still go up by one.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs().edit().putInt("App_Offline_Count", 4).putInt("App_Launch_Total", 6).commit();
        AppMain main = home();
        assertEquals(5, prefs().getInt("App_Offline_Count", -1));
        assertEquals(7, prefs().getInt("App_Launch_Total", -1));
        // Gives any background thread time to run before checking that nothing was reported,
        // fetched or shown.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("", launches());
        assertFalse(new File(main.getFilesDir(), "news.json").exists());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivTopGirl).getVisibility());
    }

    @Test
    public void versionCheckReportsOnlyNewerVersions() throws Exception {
        home();
        serve("version/bestiecam.json", "{\"versionCode\":1,\"info\":\"same\",\"link\":\"\",\"mandatory\":\"1\"}");
        // Version code 1 yields null, 2 yields the info, link and mandatory flag in that order,
        // and a missing file yields null.
        assertNull(LibNet.doCheckNewVersion());
        serve("version/bestiecam.json", "{\"versionCode\":2,\"info\":\"New\",\"link\":\"market://x\",\"mandatory\":\"0\"}");
        assertEquals(Arrays.asList("New", "market://x", "0"), LibNet.doCheckNewVersion());
        Files.delete(root.resolve("www/version/bestiecam.json"));
        assertNull(LibNet.doCheckNewVersion());
    }

    @Test
    public void downloadSavesTheFileAndACancelDismissesItsDialogAndKeepsNoFile() throws Exception {
        AppMain main = home();
        // 1 MiB of bytes from a fixed seed, so every run downloads the same content.
        byte[] data = new byte[1 << 20];
        new Random(1).nextBytes(data);
        Files.write(root.resolve("www/data.bin"), data);
        String url = System.getProperty("bestiecam.server") + "data.bin";
        File file = new File(main.getFilesDir(), "data.bin");
        new DownloadTask(main, null).execute(url, file.getPath());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        await(() -> !dialog.isShowing());
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        file.delete();
        DownloadTask task = new DownloadTask(main, null);
        task.execute(url, file.getPath());
        // Cancelling straight after execute must return true, close the progress dialog and leave
        // no file behind.
        assertTrue(task.cancel(false));
        Dialog cancelled = ShadowDialog.getLatestDialog();
        await(() -> !cancelled.isShowing());
        assertFalse(file.exists());
    }

    @Test
    public void itemsWithImagesComeInTurnAndPopupsByRate() throws Exception {
        // A and N are left out, A because its image is missing and N because it has none, and Q is
        // the popup with rate 100.
        serve("news/bestiecam.json", "{\"items\":[" + item("feed", "A", "", "images/missing.png", 0) + ","
                + item("feed", "B", "", "images/feed.png", 0) + "," + item("news", "N", "", "", 0) + ","
                + item("feed", "C", "", "images/news.png", 0) + "," + item("popup", "P", "", "images/popup.png", 0) + ","
                + item("popup", "Q", "", "images/popup2.png", 100) + "]}");
        Files.copy(root.resolve("www/images/popup.png"), root.resolve("www/images/popup2.png"));
        AppMain main = home();
        awaitFetch(main);
        // Loads the saved list again, so feed rotation starts over from B.
        NewsMgr.init(main.getFilesDir().getAbsolutePath() + "/");
        // Feeds come in turn and wrap around, giving B, C, then B again. No news item qualifies,
        // and the popup calls return P, Q, null, then Q for the flags shown.
        assertEquals("B", NewsMgr.getNextFeeds().title);
        assertEquals("C", NewsMgr.getNextFeeds().title);
        assertEquals("B", NewsMgr.getNextFeeds().title);
        assertNull(NewsMgr.getNextNews());
        assertEquals("P", NewsMgr.getNextPopups(true).title);
        assertEquals("Q", NewsMgr.getNextPopups(false).title);
        assertNull(NewsMgr.getNextPopups(false));
        assertEquals("Q", NewsMgr.getNextPopups(true).title);
    }
}
