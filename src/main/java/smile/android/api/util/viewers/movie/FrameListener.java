package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;

/**
 * Receives each decoded frame of a playing GIF; a null frame means playback has stopped.
 */
public interface FrameListener {
	void onFrameComplete(Bitmap bitmap);
}
