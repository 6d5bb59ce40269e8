package com.prinotra.android.BestieCam.libapi;

public class NewsMgr {
    private static final NewsMgr instance = new NewsMgr();

    public static NewsMgr getInstance() { return instance; }
    public static void init(String dataDir) { }
    public static void doGetNewsConfig(int type) { }
    public static NewsItem getNextNews() { return null; }
    public static NewsItem getNextFeeds() { return null; }
    public static NewsItem getNextPopups(boolean first) { return null; }
}
