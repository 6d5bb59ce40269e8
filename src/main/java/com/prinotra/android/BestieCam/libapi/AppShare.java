package com.prinotra.android.BestieCam.libapi;

public class AppShare {
    private static final AppShare instance = new AppShare();
    public static String lockedFeature = "App_Shared_Feature";

    public static AppShare getInstance() { return instance; }
    public static void init() { }
    public static boolean isFeaLock(String feature) { return true; }
    public static void setShared(String feature) { }
    public static void resetShared() { }
    public static boolean isShow5Star() { return true; }
}
