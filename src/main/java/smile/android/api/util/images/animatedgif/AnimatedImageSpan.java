/*
 * Inline text span that draws an asset GIF straight from a GifDecoder instead of from stored
 * frames. The constructor posts a Runnable on a Handler bound to the constructing thread's looper.
 * Each run advances the decoder, calls the listener so the host can redraw, and posts itself again
 * after the current frame's delay. getDrawable wraps the decoder's current frame in a new
 * BitmapDrawable on every call, and getSize and draw use that drawable to size the image and place
 * it on the line.
 */
package smile.android.api.util.images.animatedgif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import smile.android.api.client.ClientSingleton;

public class AnimatedImageSpan extends DynamicDrawableSpan {

    private int mCurrentIndex = 0;
    public interface UpdateListener {
        public void update();
    }

    private Drawable mDrawable;
    private GifDecoder gifDecoder;
    private UpdateListener mListener;

    public AnimatedImageSpan(String filename,UpdateListener listener) {

        mListener = listener;

        AssetManager am = ClientSingleton.getClassSingleton().getAssets();
        InputStream is;
        // new Handler() binds to the current thread's Looper, so the constructor must run on a
        // thread that has one.
        final Handler mHandler = new Handler();

        try {
            is = am.open(filename);
            gifDecoder = new GifDecoder();
            gifDecoder.read(is);

            // The Runnable posts itself again, so frames keep advancing at each frame's own delay;
            // its first run happens later on the looper.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    nextFrame();
                    Log.e(toString(),"nextFrame decoder.getDelay(mCurrentIndex)="+gifDecoder.getDelay(mCurrentIndex));
                    // The delay is read after nextFrame has updated mCurrentIndex, so the wait
                    // matches the frame just selected.
                    mHandler.postDelayed(this, gifDecoder.getDelay(mCurrentIndex));
                }
            });

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void nextFrame() {
        Log.e(toString(),"nextFrame mCurrentIndex="+mCurrentIndex);

        gifDecoder.advance();

        // Copies the decoder's own index so that delay lookups refer to the same frame the decoder
        // is on.
        mCurrentIndex = gifDecoder.getCurrentFrameIndex();

        if (mListener != null) {
            mListener.update();
        }
    }

    @Override
    public Drawable getDrawable() {

        // A new BitmapDrawable is built on every call, and both getSize and draw call this method.
        Bitmap bitmap = gifDecoder.getNextFrame();
        BitmapDrawable drawable = new BitmapDrawable(ClientSingleton.getClassSingleton().getResources(),bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect d = getDrawable().getBounds();
        if (fm != null && d != null) {
            // For a frame 40 px tall, ascent and top become -40 and descent becomes 0, so the line
            // reserves the image's height above the baseline; the width returned is d.right.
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
        Log.e(toString(),"nextFrame draw" );
        Drawable b = getDrawable();
        canvas.save();

        // With a line bottom of 100 and an image bottom of 40, transY is 60, so the image's bottom
        // meets the line bottom; ALIGN_BASELINE raises it by the font descent, for example 8 gives
        // 52.
        int transY = bottom - b.getBounds().bottom;

        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

}
