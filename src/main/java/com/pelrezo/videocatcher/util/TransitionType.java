package com.pelrezo.videocatcher.util;

/**
 * Transitions between two states of a view.
 */
public class TransitionType {

    /**
     * The way a flip turns: the old face turns away (scale down), the new one turns in (scale up).
     */
    public enum Direction {
        /**
         * The scale-down runs from 0 to 90 and the scale-up from -90 to 0, as the from and to
         * values given to CameraFlipAnimation.
         */
        RIGHT_LEFT(0, 90, -90, 0);

        private final float downFrom, downTo, upFrom, upTo;

        Direction(float downFrom, float downTo, float upFrom, float upTo) {
            this.downFrom = downFrom;
            this.downTo = downTo;
            this.upFrom = upFrom;
            this.upTo = upTo;
        }

        public float scaleDownFrom() {
            return downFrom;
        }

        public float scaleDownTo() {
            return downTo;
        }

        public float scaleUpFrom() {
            return upFrom;
        }

        public float scaleUpTo() {
            return upTo;
        }
    }
}
