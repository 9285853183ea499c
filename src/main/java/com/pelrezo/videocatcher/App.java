package com.pelrezo.videocatcher;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.pelrezo.videocatcher.preferences.DownloadPrefs;

import java.io.File;

/**
 * The application: holds the app context, the download shown in the download dialog and the
 * folders downloads are kept in.
 */
public class App extends Application {

    /**
     * Set in onCreate; every static helper that uses it needs onCreate to have run.
     */
    private static App instance;

    private static IDownload currentDownload;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static boolean isLargeHeap() {
        // True only when the manifest asks for a large heap.
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
    }

    /**
     * Drops what the closing main screen held.
     */
    public static void release() {
        currentDownload = null;
    }

    public static void setCurrentDownload(IDownload download) {
        currentDownload = download;
    }

    public static IDownload getCurrentDownload() {
        return currentDownload;
    }

    /**
     * Positive dismisses the tips for now, negative for good.
     */
    public static void setTipsDismissed(boolean dismissForever) {
        // Stores the argument as given; isTipsDismissed reads it back, false until it is first
        // set.
        PreferenceManager.getDefaultSharedPreferences(instance).edit()
                .putBoolean("tips_dismissed", dismissForever).apply();
    }

    public static boolean isTipsDismissed() {
        return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("tips_dismissed", false);
    }

    public static File getDownloadDir() {
        // The folder comes from the download preferences each time it is asked for.
        return new File(DownloadPrefs.getDownloadDirectory());
    }

    /**
     * Where the proxy keeps the data of the downloads it catches.
     */
    public static File getTempDir() {
        // Under the cache dir, so the system may delete these files when space runs low.
        File dir = new File(instance.getCacheDir(), "downloads");
        // Created on every call; the result is not checked, and an existing folder is left as it
        // is.
        dir.mkdirs();
        return dir;
    }
}
