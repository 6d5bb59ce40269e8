package com.prinotra.android.BestieCam.libapi;

import java.io.File;

/** A photo file of the save folder. */
public class PicFile {
    private final File file;

    public PicFile(File file) {
        this.file = file;
    }

    public String getPath() {
        // Always absolute, even when the file was given relative.
        return file.getAbsolutePath();
    }
}
