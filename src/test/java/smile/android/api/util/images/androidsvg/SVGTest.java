/*
 * Parses a small SVG through SVG.getFromResource and a Resources object whose raw resource always
 * returns that SVG. The test checks the SVG's document width, resizes the document to a 40x40
 * bitmap, renders it there and samples one pixel in each half.
 */
package smile.android.api.util.images.androidsvg;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SVGTest {

    /** A raw SVG icon is parsed, resized to the bitmap and drawn, as ImageCache renders icons. */
    @Test
    public void rawIconIsParsedAndDrawnAtTheAskedSize() throws Exception {
        // A 10x10 icon: green fills the top half, y from 0 to 5, and blue fills the bottom half.
        String icon = "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10' viewBox='0 0 10 10'>"
                + "<rect width='10' height='5' fill='#00ff00'/><rect y='5' width='10' height='5' fill='#0000ff'/></svg>";
        Resources base = RuntimeEnvironment.getApplication().getResources();
        // Any id passed to openRawResource yields the icon bytes, so the id 1 below selects
        // nothing and only needs to be passed.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(icon.getBytes(StandardCharsets.UTF_8));
            }
        };
        SVG svg = SVG.getFromResource(resources, 1);
        // The width comes from the svg element's width attribute, 10.
        assertEquals(10f, svg.getDocumentWidth(), 0f);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The viewBox stays 0 0 10 10, so the drawing scales by 4: green covers y 0 to 20 and blue
        // y 20 to 40, which puts y 10 in green and y 30 in blue.
        svg.setDocumentWidth(40);
        svg.setDocumentHeight(40);
        svg.renderToCanvas(new Canvas(bitmap));
        assertEquals(0xFF00FF00, bitmap.getPixel(20, 10));
        assertEquals(0xFF0000FF, bitmap.getPixel(20, 30));
    }
}
