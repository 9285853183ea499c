/*
 * Stand-in for MoPub's error codes (ads are not rebuilt).
 */
package com.mopub.mobileads;

/**
 * Only NO_FILL exists here, unlike MoPub's fuller set.
 */
public enum MoPubErrorCode {
    NO_FILL
}
