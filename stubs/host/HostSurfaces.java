package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the display's surfaces, which Robolectric leaves out (its SurfaceView's holder has
 * neither surface nor canvas): a SurfaceView's holder gives a valid surface and a canvas on a
 * picture of the view's size, and the screen shows the picture last posted where the view is, as
 * the display composes a surface with its window (the video call's far end picture goes this way).
 */
@Implements(SurfaceView.class)
public class HostSurfaces extends ShadowSurfaceView {
    @RealObject SurfaceView view;
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        Bitmap shown = holder.shown;
        if (shown != null)
            canvas.drawBitmap(shown, 0, 0, null);
    }

    /** A GLSurfaceView (the camera's preview) has the same holder; pausing and resuming it do nothing, as in Robolectric's. */
    @Implements(GLSurfaceView.class)
    public static class GL extends HostSurfaces {
        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onResume() {
        }
    }

    class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap drawing;
        volatile Bitmap shown;

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            shown = drawing;
        }
    }
}
