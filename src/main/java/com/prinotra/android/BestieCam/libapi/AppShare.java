package com.prinotra.android.BestieCam.libapi;

/** The feature that stays locked until the app has been shared (the editor's Taller and Fantasy filters). */
public class AppShare {
    private static final AppShare instance = new AppShare();
    public static String lockedFeature = "App_Shared_Feature";
    private static boolean shared = false;

    public static AppShare getInstance() { return instance; }

    /** Loads the stored state; PrefSave must be initialised. */
    public static void init() { shared = PrefSave.getInt(lockedFeature, 0) > 0; }

    /**
     * Only lockedFeature can ever be unlocked; any other name always reports locked.
     */
    public static boolean isFeaLock(String feature) { return !(shared && lockedFeature.equals(feature)); }

    public static void setShared(String feature) {
        // Any feature's key is stored, but only lockedFeature changes the in-memory flag.
        PrefSave.setInt(feature, 1);
        if (lockedFeature.equals(feature)) shared = true;
    }

    public static void resetShared() {
        // Resets both the stored value and the flag, so the next init also sees the feature
        // locked.
        PrefSave.setInt(lockedFeature, 0);
        shared = false;
    }

    /** The rate offer stands while the feature is still locked. */
    public static boolean isShow5Star() { return isFeaLock(lockedFeature); }
}
