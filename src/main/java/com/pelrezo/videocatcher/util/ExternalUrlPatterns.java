package com.pelrezo.videocatcher.util;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Which URLs the web view loads itself, and how typed text becomes a URL.
 */
public class ExternalUrlPatterns {

    /** URLs that stay in the web view; any other scheme goes to the app that handles it. */
    public static final Pattern URL_PATTERN = Pattern.compile("(?i)(https?|about|data|javascript|file|content):.*");

    /**
     * A scheme and a colon, unless only digits follow the colon, so "localhost:8080" and
     * "example.com:80/x" are not taken as schemes.
     */
    private static final Pattern SCHEME = Pattern.compile("(?i)[a-z][a-z0-9+.-]*:(?!\\d+(/|$)).*");
    private static final Pattern HOST = Pattern.compile("(?i)([^\\s/]+\\.[a-z]{2,}|localhost|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?(/\\S*)?");

    /**
     * A URL as it is, a host name with http:// before it, and anything else as a web search.
     */
    public static String fixUrl(String text) {
        String url = text.trim();
        // Text that looks like a scheme but has a space in it goes on to the host check or the
        // search.
        if (SCHEME.matcher(url).matches() && !url.contains(" ")) {
            return url;
        }
        if (HOST.matcher(url).matches()) {
            return "http://" + url;
        }
        // The whole trimmed text is encoded as the query.
        return "https://www.google.com/search?q=" + Uri.encode(url);
    }
}
