/*
 * Text span that shows frames from an AnimatedGifDrawable it is given, timing them on a Handler
 * tied to the main looper. The Drawable passed in is cast to AnimatedGifDrawable everywhere, so it
 * must be one. startAnimation schedules a callback that advances the drawable's frame index and
 * posts itself again after that frame's duration, and stopAnimation removes it. Sizing and drawing
 * use the drawable's current frame, positioned the same way as in AnimatedImageSpan.
 */
package smile.android.api.util.images.animatedgif;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.style.DynamicDrawableSpan;

import smile.android.api.client.ClientSingleton;

public class AnimatedImageSpan_ extends DynamicDrawableSpan {

    private Drawable mDrawable;
    private Handler mHandler;

    public AnimatedImageSpan_(Drawable d) {
        mDrawable = d;
        mHandler = new Handler(ClientSingleton.getClassSingleton().getMainLooper());
        ((AnimatedGifDrawable) mDrawable).nextFrame();
    }

    public void switchFrame() {
        ((AnimatedGifDrawable) mDrawable).nextFrame();
    }

    private Runnable callback = new Runnable() {

        @Override
        public void run() {
            ((AnimatedGifDrawable) mDrawable).nextFrame();
            // The repost delay is the duration of the frame that was just selected.
            mHandler.postDelayed(this, ((AnimatedGifDrawable) mDrawable).getFrameDuration());
        }
    };

    public void startAnimation() {
        // The first advance waits a fixed 100 ms, whatever the GIF's own delays are.
        final int DELAY = 100;
        mHandler.postDelayed(callback, DELAY);
    }

    public void stopAnimation() {
        // removeCallbacks removes every pending post of this callback from the handler's queue.
        mHandler.removeCallbacks(callback);
    }

    public AnimatedGifDrawable getAnimatedDrawable() {
        return (AnimatedGifDrawable) mDrawable;
    }

    @Override
    public Drawable getDrawable() {

        return ((AnimatedGifDrawable) mDrawable).getDrawable();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The bounds are the pixel size that AnimatedGifDrawable set for each frame, so the span's
        // width and height follow the GIF frame size.
        Rect d = getDrawable().getBounds();

        if (fm != null) {
            fm.ascent = -d.bottom;
            fm.descent = 0;

            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        return d.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();

        int transY = bottom - b.getBounds().bottom;

        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

}
