/*
 * Phone screen, declared as a plain subclass of MainActivity_ with no members of its own.
 */
package com.pelrezo.videocatcher.ui;

public class PhoneActivity extends MainActivity_ {
}
