/*
 * Resolves a Uri to a file path: file Uris give their path, content Uris are queried for the media
 * DATA column, and any other scheme gives null.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** The file path behind a file: or media content: Uri. */
public class UriToUrl {
    public static String get(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;
        String selection = null;
        String[] args = null;
        // Only media-provider documents are rewritten into an id query on the external images
        // table; other content Uris are queried as given.
        if (DocumentsContract.isDocumentUri(context, uri) && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A picked document "image:<id>" names a row of the media store's images.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Images.Media._ID + "=?";
            // The last colon-separated part is the id, so "image:7" gives "7"; an id with no colon
            // is used whole.
            args = new String[]{split[split.length - 1]};
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, selection, args, null)) {
            // A null cursor, an empty result or a thrown query all end in the null below.
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
