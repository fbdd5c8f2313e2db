/*
 * Builds a 400x200 PNG whose left half is red and whose right half is blue. The test then checks
 * that ScalingUtilities.extractThumbnail crops from the centre when its flag is true, fits the
 * image inside the asked box otherwise, and never enlarges it.
 */
package smile.android.api.util.images;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScalingUtilitiesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Avatars are cropped from the centre to the asked square; other images fit inside it and are never enlarged. */
    @Test
    public void thumbnailsAreCroppedOrFitted() throws Exception {
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Canvas right = new Canvas(source);
        // The clip limits drawColor to x from 200 to 400, so only the right half turns blue.
        right.clipRect(200, 0, 400, 200);
        right.drawColor(Color.BLUE);
        File file = folder.newFile("wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Cropping takes the centre 200x200 square, x from 100 to 300, and scales it to 100; the
        // boundary at x 200 lands at 50, so x 25 is red and x 75 is blue.
        Bitmap avatar = ScalingUtilities.extractThumbnail(file.getPath(), 100, 100, true);
        assertEquals(100, avatar.getWidth());
        assertEquals(100, avatar.getHeight());
        assertEquals(Color.RED, avatar.getPixel(25, 50));
        assertEquals(Color.BLUE, avatar.getPixel(75, 50));

        // Fitting scales by 100 / 400 = 0.25, giving 100x50 and keeping the 2:1 shape.
        Bitmap fitted = ScalingUtilities.extractThumbnail(file.getPath(), 100, 100);
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
        // A 1000x1000 box would need enlarging, so the width stays 400.
        assertEquals(400, ScalingUtilities.extractThumbnail(file.getPath(), 1000, 1000).getWidth());
        // With -1 for both sizes and no cropping, the original height of 200 is kept.
        assertEquals(200, ScalingUtilities.extractThumbnail(file.getPath(), -1, -1, false).getHeight());
    }
}
