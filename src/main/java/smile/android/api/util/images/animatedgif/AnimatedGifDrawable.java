/*
 * Loads a GIF from the app's assets through ClientSingleton and decodes it with GifDecoder. Each
 * frame is copied into its own bitmap and added as an AnimationDrawable frame with the delay the
 * decoder reports, and the first frame's size becomes the drawable's bounds. A separate index,
 * moved forward by nextFrame and wrapping at the frame count, picks which frame getDrawable and
 * getFrameDuration report, and every step notifies the registered listeners. stopAnimated stops
 * playback and recycles the frame bitmaps.
 */
package smile.android.api.util.images.animatedgif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import smile.android.api.client.ClientSingleton;

public class AnimatedGifDrawable extends AnimationDrawable {

    /**
     * Frame position used by nextFrame, getDrawable and getFrameDuration, kept apart from
     * AnimationDrawable's own playback position.
     */
    private int mCurrentIndex = 0;
    private ArrayList<UpdateListener> mListeners;
    private ArrayList<BitmapDrawable> drawables;
    private Bitmap bitmap;
    private Bitmap bitmap_tmp;
    private BitmapDrawable drawable;

    public AnimatedGifDrawable(String filename) {

        drawables = new ArrayList<>();
        mListeners = new ArrayList<UpdateListener>();

        AssetManager am = ClientSingleton.getClassSingleton().getAssets();
        InputStream is;
        try {
            is = am.open(filename);

            GifDecoder gifDecoder = new GifDecoder();
            gifDecoder.read(is);

            for(int i=0;i<gifDecoder.getFrameCount();++i) {
                // The decoder is advanced before each frame is taken, while the delay for addFrame
                // is looked up by the loop index i.
                gifDecoder.advance();

                bitmap_tmp = gifDecoder.getNextFrame();
                // Bitmap.copy makes a new immutable bitmap, so each frame owns its pixels instead
                // of holding the object getNextFrame returned.
                bitmap = bitmap_tmp.copy(bitmap_tmp.getConfig(), false);

                drawable = new BitmapDrawable(ClientSingleton.getClassSingleton().getResources(),bitmap);

                drawables.add(drawable);

                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

                addFrame(drawable, gifDecoder.getDelay(i));

                if(i==0) {
                    // Only the first frame's width and height set the drawable's bounds.
                    setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                }
            }

            gifDecoder.close();
            is.close();
        } catch (IOException e) {
            // On an IOException, frames added before the failure stay in place and nothing is
            // rethrown.
            e.printStackTrace();
        }
    }

    public interface UpdateListener {
        public void update();
    }

    public void addUpdateListener(UpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeUpdateListener(UpdateListener listener) {
        mListeners.remove(listener);
    }

    public void stopAnimated() {
        stop();

        // After this the frame bitmaps are recycled, so the drawable's frames must not be drawn
        // again.
        for (BitmapDrawable bitmapDrawable : drawables) {
            if(bitmapDrawable.getBitmap() != null) {
                bitmapDrawable.getBitmap().recycle();
            }
        }

        drawables.clear();
        drawables = null;
    }

    public void nextFrame() {
        // With 4 frames, index 3 wraps to 0; with no frames getNumberOfFrames is 0 and the modulo
        // throws ArithmeticException.
        mCurrentIndex = (mCurrentIndex + 1) % getNumberOfFrames();

        // Dispatch the update event to all listeners
        for (UpdateListener listener : mListeners) {
            listener.update();
        }
    }

    public int getFrameDuration() {
        return getDuration(mCurrentIndex);
    }

    public Drawable getDrawable() {
        return getFrame(mCurrentIndex);
    }

}
