/*
 * WebView that swallows the finger-up event of a single tap, so the page never receives that tap
 * as a click. Scrolls and other gestures still reach the WebView. Each event first goes through a
 * gesture detector whose listener sets isSingleTap, and onTouchEvent checks that flag when
 * ACTION_UP arrives.
 */
package smile.m1project.sessions.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.GestureDetectorCompat;

public class NonClickableWebView extends WebView {

    private GestureDetectorCompat gestureDetector;
    private boolean isSingleTap=false;

    public NonClickableWebView(Context context) {
        super(context);
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector());
    }

    public NonClickableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector());
    }

    public NonClickableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The flag is reset on every new touch, so a tap recorded earlier cannot suppress this
        // gesture's release.
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            isSingleTap=false;
        }
        gestureDetector.onTouchEvent(ev);
        if(isSingleTap && ev.getAction()==MotionEvent.ACTION_UP) {
            return true;
        }else {
            return super.onTouchEvent(ev);
        }
    }

    private class GestureDetector extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            isSingleTap=true;
            // The return value is not used by onTouchEvent; only the flag matters.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            isSingleTap=true;
            return false;
        }

    }

}
