package com.pelrezo.videocatcher.ui;

import static org.junit.Assert.assertNotNull;

import com.pelrezo.videocatcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Host.startProxyService();
        PhoneActivity activity = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        assertNotNull(activity.findViewById(com.pelrezo.videocatcher.R.id.sliding_layout));
    }
}
