package com.pelrezo.videocatcher;

/**
 * Attribute arrays of the custom views, declared in attrs.xml.
 */
public final class Styleable {

    /** 0: maxWidth */
    public static final int[] MaxWidthLinearLayout = R.styleable.MaxWidthLinearLayout;

    /** 0: ad unit id, 1: maximum height, 2: close button gravity */
    public static final int[] MoPubView = R.styleable.MoPubView;
}
