package com.pelrezo.videocatcher;

import android.content.Context;

/**
 * Loads the proxy engine from the app's own classes.
 */
public class Loader extends ClassLoader {

    public Loader(Context context) {
        // It adds no lookup of its own; every class comes from the parent, the app's loader.
        super(context.getClassLoader());
    }
}
