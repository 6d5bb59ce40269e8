/*
 * Reads the asset index once through loadHeader, then answers folder listings from that index
 * instead of the asset manager, and decodes or copies single assets. loadHeader must run first,
 * since it stores the context.
 */
package com.prinotra.android.BestieCam.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's resource pack: its assets, indexed by res/raw/appres (every asset path, one a line).
 */
public class ResMgr {
    private static Context context;
    private static final List<String> paths = new ArrayList<String>();

    public static void loadHeader(Context ctx, int rawId) {
        context = ctx.getApplicationContext();
        paths.clear();
        // A reload clears the old list first; lines are trimmed and blank ones skipped. A read
        // failure keeps the paths read so far.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(rawId)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) paths.add(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the paths of the files directly in folder, sorted by name. */
    public static void getFolderFiles(String folder, List<String> list) {
        String prefix = folder + "/";
        List<String> found = new ArrayList<String>();
        for (String path : paths) {
            // Only direct children count: for folder "filters", "filters/a.png" is kept but
            // "filters/sub/b.png" is not, since a second slash follows the prefix.
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) found.add(path);
        }
        // Sorting makes the order independent of the line order in the index file.
        Collections.sort(found);
        list.addAll(found);
    }

    /** Decodes an asset, sampled down by the given factor; mutable, null when it can't be read. */
    public static Bitmap getBitmapPath(String path, int sample) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inMutable = true;
        // A missing asset or undecodable data gives null.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void writeToFile(String assetPath, String filePath) {
        // Parent folders are made first so the copy can open its target.
        new File(filePath).getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy deletes the partial file, so no truncated copy stays behind.
            new File(filePath).delete();
        }
    }
}
