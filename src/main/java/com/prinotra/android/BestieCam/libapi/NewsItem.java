package com.prinotra.android.BestieCam.libapi;

/** One item of the server's news list: a news banner, a feed tile or a pop-up. */
public class NewsItem {
    public String title;
    public String link;
    public String packageName;
    public String imagePath;
    /**
     * For pop-ups, the percent chance of being shown, 0 to 100.
     */
    public int rate;
}
