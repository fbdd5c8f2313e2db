package smile.android.api.util.images.zoom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoomable image view base of the ImageViewTouch library
 * (it.sephiroth.android.library.imagezoom); callers name its DisplayType through this class.
 */
public abstract class ImageViewTouchBase extends it.sephiroth.android.library.imagezoom.ImageViewTouchBase {

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
