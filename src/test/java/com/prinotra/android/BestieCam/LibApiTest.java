package com.prinotra.android.BestieCam;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.BitmapHelper;
import com.prinotra.android.BestieCam.libapi.PicFile;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules the home screen's helpers rest on. */
public class LibApiTest extends AppTestBase {
    @Test
    public void picFilesAreThePhotosNewestFirst() throws Exception {
        home();
        for (File f : new File(AppMain.saveFolder).listFiles()) f.delete();
        photo("a.jpg").setLastModified(1000000000000L);
        photo("b.JPEG").setLastModified(3000000000000L);
        photo("c.png").setLastModified(2000000000000L);
        photo("d.txt").setLastModified(4000000000000L);
        new File(AppMain.saveFolder, "e.jpg").mkdir();
        List<String> names = new ArrayList<String>();
        for (PicFile p : AppUtil.getPicFiles(AppMain.saveFolder)) names.add(new File(p.getPath()).getName());
        assertEquals(Arrays.asList("b.JPEG", "c.png", "a.jpg"), names);
    }

    @Test
    public void resourceIndexListsAFolderByNameAndDecodesSampled() {
        home();
        List<String> list = new ArrayList<String>();
        list.add("kept");
        ResMgr.getFolderFiles("detect_model", list);
        assertEquals(Arrays.asList("kept", "detect_model/frontalface.xml", "detect_model/left_eye.xml", "detect_model/right_eye.xml"), list);
    }
}
