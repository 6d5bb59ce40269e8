package com.prinotra.android.BestieCam.libapi;

import java.util.List;

public class LibNet {
    public static void init(String appName) { }
    public static List<String> doCheckNewVersion() { return null; }
    public static void logLaunchApp(int offlineCount, boolean firstLaunch) { }
}
