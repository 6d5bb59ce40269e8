package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.net.Uri;

public class UriToUrl {
    public static String get(Context context, Uri uri) { return null; }
}
