/*
 * Decodes photos from files, content URIs or bytes into mutable bitmaps, turns them upright by
 * EXIF, mirrors them, saves them as JPEG or PNG, checks the media store for a file and draws text
 * into bitmaps. Bounded decodes all pass through decodeBounded, which reads the size first and
 * then decodes once. The context from init is used only for URIs.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Decoding, orienting, mirroring and saving of photos. Decoded bitmaps are mutable. */
public class BitmapHelper {
    private static final BitmapHelper instance = new BitmapHelper();
    private static Context context;

    public static BitmapHelper getInstance() { return instance; }

    public static void init(Context ctx) { context = ctx.getApplicationContext(); }

    /** Decodes a file scaled down to fit maxWidth x maxHeight; null when it can't be decoded. */
    public static Bitmap decodeBitmapFromFile(String path, int maxWidth, int maxHeight) {
        return decodeBounded(path, null, maxWidth, maxHeight);
    }

    public static Bitmap decodeBitmapFromFile(String path, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This overload has no bound: a sample of 2 halves each side, and the result is null when
        // the file can't be decoded.
        options.inSampleSize = sample;
        options.inMutable = true;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeBitmapFromURI(Uri uri, int maxWidth, int maxHeight) {
        try {
            // The whole stream is read into memory because decodeBounded decodes twice, and a
            // stream can't be read a second time; readAll closes it. Any failure, such as a URI
            // that can't be opened, returns null.
            return decodeBounded(null, LibNet.readAll(context.getContentResolver().openInputStream(uri)), maxWidth, maxHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeBitmapFromData(byte[] data, int maxWidth, int maxHeight) {
        return decodeBounded(null, data, maxWidth, maxHeight);
    }

    /** Decodes the file at path, or else data, sampled by a power of 2 and then scaled into the bound. */
    private static Bitmap decodeBounded(String path, byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without decoding pixels; an unreadable
        // source leaves them non-positive, and that returns null.
        options.inJustDecodeBounds = true;
        decode(path, data, options);
        int width = options.outWidth, height = options.outHeight;
        if (width <= 0 || height <= 0) return null;
        float scale = Math.min(1f, Math.min(maxWidth / (float) width, maxHeight / (float) height));
        int sample = 1;
        while (sample * 2 * scale <= 1f) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        Bitmap bitmap = decode(path, data, options);
        // A power-of-2 sample can leave the image too large: with scale 0.3 the sample stays 2, so
        // 4000 x 3000 decodes at 2000 x 1500 and is scaled next.
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) return bitmap;
        // The target size is the original size times scale, here 1200 x 900; max 1 keeps a side
        // from rounding to 0.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        // createScaledBitmap may return its input, so the source is recycled only when a new
        // bitmap was made.
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
        return path != null ? BitmapFactory.decodeFile(path, options) : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Turns the bitmap upright as the EXIF orientation of the file at path says. */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three rotations are handled; mirrored orientations and a missing tag give 0
            // and leave the bitmap as it is.
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0 || bitmap == null) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The given bitmap is recycled when a rotated copy replaces it; a file without
            // readable EXIF returns the input unchanged.
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /** Mirrors a mutable bitmap left to right, in place. */
    public static Bitmap flipH(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            // Swaps from both ends inward; for a width of 5, pixels 0 and 4 swap, then 1 and 3,
            // and 2 stays.
            for (int i = 0, j = w - 1; i < j; i++, j--) {
                int t = row[i];
                row[i] = row[j];
                row[j] = t;
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
        return bitmap;
    }

    public static void saveBitmapJPG(Bitmap bitmap, String path) {
        save(bitmap, path, Bitmap.CompressFormat.JPEG, 95);
    }

    public static void saveBitmapPNG(Bitmap bitmap, String path) {
        save(bitmap, path, Bitmap.CompressFormat.PNG, 100);
    }

    private static void save(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so its quality value is ignored; failures are printed, and the
            // caller gets no result to check.
            bitmap.compress(format, quality, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Whether the media store holds an image entry for file. */
    public static boolean isExistContentUri(Activity activity, File file) {
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Draws one line of text into a transparent bitmap just large enough for it. */
    public static Bitmap text2Bitmap(String text, Typeface typeface, int color, boolean shadow) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(96);
        paint.setColor(color);
        int pad = 0;
        if (shadow) {
            // Eight pixels a side leave room for the shadow, whose 3 px offset plus 4 px blur
            // radius reach 7.
            pad = 8;
            paint.setShadowLayer(4, 3, 3, Color.BLACK);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text)) + pad * 2;
        int height = (int) Math.ceil(metrics.descent - metrics.ascent) + pad * 2;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        // The baseline at pad - ascent puts the top of the tallest glyph at pad, since ascent is
        // negative.
        new Canvas(bitmap).drawText(text, pad, pad - metrics.ascent, paint);
        return bitmap;
    }
}
