/*
 * Declares an empty package-private interface with no members at all.
 */
package com.pelrezo.videocatcher.view;

interface Flagged {
}
