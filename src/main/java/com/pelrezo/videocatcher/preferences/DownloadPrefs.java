package com.pelrezo.videocatcher.preferences;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.pelrezo.videocatcher.App;

/**
 * The user's settings, as the preferences page writes them.
 */
public class DownloadPrefs {

    public static final String KEY_DOWNLOAD_DIRECTORY = "download_directory";
    public static final String KEY_USER_AGENT = "user_agent";
    public static final String KEY_REMOTE_WIFI_LOCK = "remote_wifi_lock";
    public static final String KEY_JAVASCRIPT = "javascript";
    public static final String KEY_LOAD_IMAGES = "load_images";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    public static String getDownloadDirectory() {
        // The public Downloads folder is used until PreferencesPage stores a path.
        return prefs().getString(KEY_DOWNLOAD_DIRECTORY,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
    }

    /**
     * Null when the web view's own user agent is kept.
     */
    public static String getUserAgent() {
        String userAgent = prefs().getString(KEY_USER_AGENT, "");
        // An empty value and no value both give null.
        return userAgent.length() == 0 ? null : userAgent;
    }

    /**
     * Whether Wi-Fi is kept at full power while a remote session is open.
     */
    public static boolean getRemoteSessionOption() {
        // The Wi-Fi lock is on unless the user has turned it off.
        return prefs().getBoolean(KEY_REMOTE_WIFI_LOCK, true);
    }

    public static void apply(WebSettings settings) {
        settings.setJavaScriptEnabled(prefs().getBoolean(KEY_JAVASCRIPT, true));
        settings.setLoadsImagesAutomatically(prefs().getBoolean(KEY_LOAD_IMAGES, true));
        // Passing null gives the web view its default user agent.
        settings.setUserAgentString(getUserAgent());
    }
}
