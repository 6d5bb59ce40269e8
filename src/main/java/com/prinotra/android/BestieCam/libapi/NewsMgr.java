package com.prinotra.android.BestieCam.libapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The server's news list: news banners, feed tiles and pop-ups. The list and its images are kept
 * in dataDir, so the items of the last fetch are handed out from the next start on.
 */
public class NewsMgr {
    private static final NewsMgr instance = new NewsMgr();
    private static final Random random = new Random();
    private static String dataDir;
    /**
     * Volatile because the fetch thread swaps in a whole new list while readers use the old one; a
     * list is never changed once set.
     */
    private static volatile List<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Per type, the index where the next search starts.
     */
    private static final Map<String, Integer> turns = new HashMap<String, Integer>();

    public static NewsMgr getInstance() { return instance; }

    public static void init(String dir) {
        dataDir = dir;
        // Cleared so the rotation starts again from the first item.
        turns.clear();
        try {
            items = parse(new String(LibNet.readAll(new FileInputStream(new File(dir, "news.json"))), "UTF-8"));
        } catch (Exception e) {
            // A missing or unreadable news.json leaves no items.
            items = new ArrayList<JSONObject>();
        }
    }

    private static List<JSONObject> parse(String text) throws Exception {
        JSONArray array = new JSONObject(text).getJSONArray("items");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** The file an item's image is saved to; null when the item has none. */
    private static File imageFile(String dir, JSONObject item) {
        String image = item.optString("image");
        // Named from the last path segment with "news_" before it, so "img/a.png" is "news_a.png".
        return image.isEmpty() ? null : new File(dir, "news_" + image.substring(image.lastIndexOf('/') + 1));
    }

    /** Fetches the news list in the background and downloads each item's image into dataDir. */
    public static void doGetNewsConfig(int type) {
        // Taken before the thread starts, so a later init doesn't change where this fetch writes.
        final String dir = dataDir;
        new Thread() {
            @Override
            public void run() {
                try {
                    String server = LibNet.serverUrl();
                    String text = new String(LibNet.download(server + "news/" + LibNet.appName + ".json"), "UTF-8");
                    List<JSONObject> list = parse(text);
                    new File(dir).mkdirs();
                    for (JSONObject item : list) {
                        File file = imageFile(dir, item);
                        if (file == null) continue;
                        try {
                            // Written to ".part" and renamed, so next never finds a half-written
                            // image on disk.
                            File part = new File(dir, file.getName() + ".part");
                            try (FileOutputStream out = new FileOutputStream(part)) {
                                // Resolved against the server address, so relative image paths
                                // work and absolute ones stay as they are.
                                out.write(LibNet.download(new URL(new URL(server), item.getString("image")).toString()));
                            }
                            part.renameTo(file);
                        } catch (Exception e) {
                            Log.d("NewsMgr", "No image: " + e);
                        }
                    }
                    // Set only after the images are fetched, then saved, so the next start loads
                    // this same list.
                    items = list;
                    try (FileOutputStream out = new FileOutputStream(new File(dir, "news.json"))) {
                        out.write(text.getBytes("UTF-8"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /** The next item of that kind, in turn, whose image is on disk; null when there is none. */
    private static NewsItem next(String type) {
        List<JSONObject> list = items;
        int turn = turns.containsKey(type) ? turns.get(type) : 0;
        for (int i = 0; i < list.size(); i++) {
            // Wraps round: with 3 items, a turn of 3 starts at index 0, as does a turn left over
            // from a longer list.
            int index = (turn + i) % list.size();
            JSONObject item = list.get(index);
            File file = imageFile(dataDir, item);
            if (type.equals(item.optString("type")) && file != null && file.exists()) {
                // The next call starts just after this item.
                turns.put(type, index + 1);
                NewsItem news = new NewsItem();
                news.title = item.optString("title");
                news.link = item.optString("link");
                news.packageName = item.optString("packageName");
                news.imagePath = file.getAbsolutePath();
                news.rate = item.optInt("rate");
                return news;
            }
        }
        return null;
    }

    public static NewsItem getNextNews() {
        return next("news");
    }

    public static NewsItem getNextFeeds() {
        return next("feed");
    }

    /** The next pop-up: always on the first resume after start, else with its rate as percent chance. */
    public static NewsItem getNextPopups(boolean first) {
        NewsItem item = next("popup");
        // nextInt(100) is 0 to 99, so rate 0 never shows and rate 100 always does; the turn moves
        // on even when skipped.
        if (item != null && !first && random.nextInt(100) >= item.rate) return null;
        return item;
    }
}
