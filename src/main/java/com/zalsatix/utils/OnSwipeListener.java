package com.zalsatix.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that turns a fling into a swipe direction and hands it to
 * {@link #onSwipe(Direction)}. Subclasses override onSwipe (and any other gesture callback).
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * The four swipe directions.
     */
    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * Maps an angle in degrees (0 = right, counter-clockwise, screen y pointing up) to a
         * direction: each direction covers the 90 degrees around its axis.
         */
        public static Direction fromAngle(double angle) {
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            } else if (inRange(angle, 225, 315)) {
                return Direction.down;
            } else {
                return Direction.left;
            }
        }

        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    /**
     * Works out the direction of the fling from its start and end points and passes it to
     * {@link #onSwipe(Direction)}.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        Direction direction = getDirection(x1, y1, x2, y2);
        return onSwipe(direction);
    }

    /**
     * Called with the direction of each swipe. Returns true when the swipe was handled; the
     * default handles nothing.
     */
    public boolean onSwipe(Direction direction) {
        return false;
    }

    /**
     * Direction of the move from (x1, y1) to (x2, y2) in screen coordinates.
     */
    public Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = getAngle(x1, y1, x2, y2);
        return Direction.fromAngle(angle);
    }

    /**
     * Angle in degrees, from 0 to 360, of the move from (x1, y1) to (x2, y2), measured
     * counter-clockwise from the positive x axis with the screen's y axis turned upwards.
     */
    public double getAngle(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }
}
