package com.pelrezo.videocatcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * File names, sizes and the chooser for opening or sending files.
 */
public class FileUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Bytes free to the app on the file system that holds path.
     */
    public static long getAvailableSpace(File path) {
        return new StatFs(path.getPath()).getAvailableBytes();
    }

    /**
     * For example 1536 gives "1.5 KB"; a negative size gives "?".
     */
    public static String formatSize(long size) {
        if (size < 0) {
            return "?";
        }
        int unit = 0;
        double value = size;
        // Stops at TB, so larger sizes stay in TB, for example 2^50 bytes gives "1024.0 TB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Bytes are shown whole (1000 gives "1000 B"). Locale.US keeps the decimal point a dot.
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    /**
     * Returns name, or name with " (n)" before its extension, so that no file of that name is in
     * dir yet.
     */
    public static String uniqueFileName(File dir, String name) {
        // dot > 0 treats a leading dot as part of the name: ".nomedia" becomes ".nomedia (1)".
        // "a.tar.gz" becomes "a.tar (1).gz".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String result = name;
        for (int i = 1; new File(dir, result).exists(); i++) {
            result = base + " (" + i + ")" + extension;
        }
        return result;
    }

    public static void startChooser(int titleRes, Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(titleRes));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
