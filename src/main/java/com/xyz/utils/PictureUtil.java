package com.xyz.utils;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for photos taken or saved by the app.
 */
public class PictureUtil {
    private static final String ALBUM_NAME = "resourcehunter";

    /**
     * A new JPEG file name (no folder) carrying the current time, e.g. IMG_20240101_120000.jpg.
     */
    public static String createImageFile() {
        // Locale.US keeps the digits ASCII whatever the device language.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "IMG_" + timeStamp + ".jpg";
    }

    /**
     * The app's folder under the public Pictures directory, created if missing.
     */
    public static File getAlbumDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM_NAME);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes the file at path, if there is one.
     */
    public static void deleteTempFile(String path) {
        // A null path does nothing instead of throwing.
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
