package com.pelrezo.videocatcher.util;

import android.util.Log;

/**
 * Reports errors that the app carries on after, to the log.
 */
public class ErrorReporter {

    /**
     * One shared instance, created when the class loads.
     */
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(String details) {
        Log.e("ErrorReporter", details);
    }

    public void report(Throwable error) {
        // A null message is logged as the text "null".
        Log.e("ErrorReporter", String.valueOf(error.getMessage()), error);
    }
}
