/*
 * Callbacks for attaching and detaching ads on a ServiceActivity.
 */
package com.pelrezo.videocatcher.ui;

public interface ServiceActivityListener
{

    void attachAds(ServiceActivity activity);

    void detachAds(ServiceActivity activity);
}
