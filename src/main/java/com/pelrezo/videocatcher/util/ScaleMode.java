package com.pelrezo.videocatcher.util;

/**
 * How a {@link CameraFlipAnimation} scales the view over its run, down to a given scale.
 */
public enum ScaleMode {
    /** From the given scale up to full size. */
    SCALE_UP,
    /** From full size down to the given scale. */
    SCALE_DOWN,
    /** Down to the given scale in the first half, back up in the second. */
    SCALE_CYCLE;

    /**
     * @param scale the smallest scale, between 0 and 1
     * @param time  the interpolated time, 0 to 1
     * @return the scale factor at that time
     */
    public float apply(float scale, float time) {
        switch (this) {
        case SCALE_UP:
            // For example, scale 0.75 at time 0.5 gives 0.875.
            return scale + (1 - scale) * time;
        case SCALE_DOWN:
            return 1 - (1 - scale) * time;
        default:
            // With scale 0.75: time 0.25 gives 0.875, time 0.5 gives 0.75, and time 1 gives 1
            // again.
            return time < 0.5f ? 1 - (1 - scale) * time * 2 : scale + (1 - scale) * (time * 2 - 1);
        }
    }
}
