/*
 * Checks that ImageCache draws an SVG icon from raw resources at 24 dp, with its colour in the
 * centre and a transparent corner, and returns the same bitmap when asked again.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import host.HostApplication;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import smile.android.api.R;
import smile.android.api.util.images.ImageCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheJobTest {

    /** An icon is drawn from its SVG in res/raw at its size on the screen, and kept. */
    @Test
    public void svgIconIsDrawnFromRaw() {
        ImageCache cache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap icon = cache.getSvgBitmap(R.raw.ic_call_white);
        assertNotNull(icon);
        // The width is 24 dp scaled by ImageCache.density and truncated to int. For example,
        // density 2.0 gives 48 px.
        assertEquals((int) (24 * ImageCache.density), icon.getWidth());
        // The centre pixel must be fully opaque with the ARGB colour 0xFF43A047.
        assertEquals(0xFF43A047, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        // The top-left corner lies outside the drawn shape, so it stays fully transparent, 0.
        assertEquals(0, icon.getPixel(0, 0));
        // Bitmap does not override equals, so this passes only if the cache returns the very same
        // instance.
        assertEquals(icon, cache.getSvgBitmap(R.raw.ic_call_white));
    }
}
