/*
 * Turns touch events on a view into four-direction swipe callbacks. onTouch hands each event to a
 * GestureDetector, whose inner listener classifies a fling by its dominant axis, distance and
 * speed, then calls one of the empty onSwipe hooks for subclasses to override.
 */
package smile.android.api;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener
{

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener (Context context)
    {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The detector's result is returned, so the view treats the event as consumed whenever the
        // detector does.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft()
    {
    }

    public void onSwipeRight()
    {
    }

    public void onSwipeTop()
    {
    }

    public void onSwipeBottom()
    {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A fling must strictly exceed both limits, in pixels moved and pixels per second, to
         * count as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean math = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis: dx=150, dy=-120 counts as horizontal
                // and, fast enough, calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY))
                {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
                    {
                        if (diffX > 0)
                        {
                            onSwipeRight();
                        } else
                        {
                            onSwipeLeft();
                        }
                        math = true;
                    }

                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                    math = true;

                }
            } catch (Exception exception)
            {
                exception.printStackTrace();
            }
            return math;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Claiming the down event keeps the detector receiving the rest of the gesture,
            // without which onFling would not fire.
            return true;
        }
    }
}
