package smile.android.api.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface VideoPlayer draws the far end's picture on: each frame scaled into the view, its
 * aspect ratio kept, the rest black.
 */
public class VideoPlayerView extends SurfaceView {
	private final Rect dst = new Rect();

	public VideoPlayerView(Context context) {
		super(context);
	}

	/** Draws the bitmap now; false while the surface is not there. */
	public boolean drawFrame(Bitmap bitmap) {
		SurfaceHolder holder = getHolder();
		if (!holder.getSurface().isValid()) {
			return false;
		}
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return false;
		}
		try {
			int w = canvas.getWidth(), h = canvas.getHeight();
			float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
			int bw = (int) (bitmap.getWidth() * scale), bh = (int) (bitmap.getHeight() * scale);
			dst.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bitmap, null, dst, null);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
		return true;
	}
}
