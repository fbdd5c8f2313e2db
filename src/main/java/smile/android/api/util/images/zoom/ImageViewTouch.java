package smile.android.api.util.images.zoom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pinch-zoom and double-tap image view of the ImageViewTouch library
 * (it.sephiroth.android.library.imagezoom), used from layouts.
 */
public class ImageViewTouch extends it.sephiroth.android.library.imagezoom.ImageViewTouch {

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
