package com.pelrezo.videocatcher.ui;

import java.lang.ref.WeakReference;

/**
 * A weak reference to an ad view, equal to any other that holds the same view, so a list of them
 * can be searched by view.
 */
class AdViewWrapper<T> extends WeakReference<T> {

    AdViewWrapper(T view) {
        super(view);
    }

    @Override
    public boolean equals(Object other) {
        // Compares referents by identity, not by View.equals; two cleared wrappers both hold null
        // and are equal.
        return other instanceof AdViewWrapper && ((AdViewWrapper<?>) other).get() == get();
    }

    @Override
    public int hashCode() {
        T view = get();
        return view == null ? 0 : System.identityHashCode(view);
    }
}
