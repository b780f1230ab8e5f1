package com.lansazo.delfast.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling on a view into onSwipeLeft / onSwipeRight; callers override the one
 * they need. Child views such as buttons still get their own taps, since a parent's touch
 * listener only sees the touches its children did not take.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Pixels of travel along X, and pixels per second for the fling velocity. E.g. 150 px right at
     * 300 px/s is a right swipe; 80 px is not.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector's answer is the listener's: true claims the touch for this view.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // true on down, or the rest of the gesture never reaches the detector.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Only a mostly horizontal fling that is long and fast enough counts as a swipe.
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // Positive diffX: the finger moved right.
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            // Not a swipe, so the fling is left unconsumed.
            return false;
        }
    }
}
