package com.prinotra.android.BestieCam.libapi;

import android.content.Context;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.AppMain;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** Talks to the app's server: the newest version record and the launch reports. */
public class LibNet {
    static String appName = "";

    public static void init(String name) {
        appName = name;
    }

    /** The server's address, ending with "/": the server_url setting, or the bestiecam.server property. */
    static String serverUrl() {
        // The system property wins over the resource. The value must end with "/", as paths are
        // appended to it; AppMain.instance must exist.
        return System.getProperty("bestiecam.server", AppMain.instance.getString(R.string.server_url));
    }

    static byte[] download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 seconds each for connecting and for every read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            // An error status makes getInputStream throw, so callers get an exception rather than
            // an error body.
            return readAll(conn.getInputStream());
        } finally {
            // Disconnects on success and failure alike.
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads to the end of the stream; in is closed even when reading fails.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Asks the server for the newest version of this app. Returns [info, link, mandatory ("1" or
     * "0")] when it is newer than the installed one, else null (also when the server can't be reached).
     */
    public static List<String> doCheckNewVersion() {
        try {
            JSONObject json = new JSONObject(new String(download(serverUrl() + "version/" + appName + ".json"), "UTF-8"));
            Context context = AppMain.instance;
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // An equal version counts as not newer; a missing versionCode throws and ends in null.
            if (json.getInt("versionCode") <= installed) return null;
            // mandatory is "0" when the record lacks it.
            return Arrays.asList(json.optString("info"), json.optString("link"), json.optString("mandatory", "0"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Reports a launch and the count of offline launches before it, in the background. */
    public static void logLaunchApp(int offlineCount, boolean firstLaunch) {
        final String url = serverUrl() + "launch/" + appName + "?offline=" + offlineCount + "&first=" + (firstLaunch ? 1 : 0);
        // Network work must stay off the main thread; the reply is ignored and failures are only
        // printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    download(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
