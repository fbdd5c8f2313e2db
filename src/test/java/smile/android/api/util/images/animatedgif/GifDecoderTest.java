/*
 * Writes a two-frame 2x2 animated GIF by hand and checks GifDecoder's frame count, delays and
 * composed pixels. frame adds a graphic control extension and an image block around the given LZW
 * data. literals packs colour indices into LZW codes, putting a clear code before each one so that
 * every code stays 3 bits wide. The first frame fills the image with green, and the second is
 * drawn over it through its transparent index.
 */
package smile.android.api.util.images.animatedgif;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GifDecoderTest {

    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

    /** Frames are decoded with their delays, and the second is drawn over the first through its transparent pixels. */
    @Test
    public void decodesAnimatedGifFramesOverEachOther() {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        gif.writeBytes("GIF89a".getBytes());
        gif.writeBytes(new byte[]{2, 0, 2, 0, (byte) 0x81, 0, 0});
        gif.writeBytes(new byte[]{(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255, (byte) 255});
        frame(gif, 0x04, 5, 0, new byte[]{(byte) 0x8C, 0x53}); // codes clear, 1, 6 (= 1 1), 1, end: four green pixels
        // The second frame's flags enable transparency, and index 3 is transparent, so pixels
        // coded 3 keep the first frame's green.
        frame(gif, 0x01, 20, 3, literals(3, 2, 0, 3));
        gif.write(0x3B);

        GifDecoder decoder = new GifDecoder();
        // read parses the whole stream at once; frames are only turned into bitmaps later, one per
        // advance and getNextFrame.
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif.toByteArray())));
        assertEquals(2, decoder.getFrameCount());
        // GIF delays count hundredths of a second, so 5 becomes 50 ms and 20 becomes 200 ms.
        assertEquals(50, decoder.getDelay(0));
        assertEquals(200, decoder.getDelay(1));

        decoder.advance();
        Bitmap first = decoder.getNextFrame();
        for (int p = 0; p < 4; p++) {
            assertEquals(GREEN, first.getPixel(p % 2, p / 2));
        }

        decoder.advance();
        Bitmap second = decoder.getNextFrame();
        // The indices 3, 2, 0, 3 fill the pixels row by row: the transparent index keeps green at
        // (0,0) and (1,1), while 2 and 0 draw blue and red.
        assertEquals(GREEN, second.getPixel(0, 0));
        assertEquals(BLUE, second.getPixel(1, 0));
        assertEquals(RED, second.getPixel(0, 1));
        assertEquals(GREEN, second.getPixel(1, 1));

        // Advancing past the last frame wraps to index 0, and a fresh draw of frame 0 is all green
        // again.
        decoder.advance();
        assertEquals(0, decoder.getCurrentFrameIndex());
        assertEquals(GREEN, decoder.getNextFrame().getPixel(1, 0));
    }

    /** A graphic control extension and a 2x2 image of the given LZW data (minimum code size 2). */
    private static void frame(ByteArrayOutputStream out, int flags, int delay, int transparent, byte[] data) {
        // The delay goes in the low byte of a little-endian 16-bit field, so values above 255
        // would not fit as written.
        out.writeBytes(new byte[]{0x21, (byte) 0xF9, 4, (byte) flags, (byte) delay, 0, (byte) transparent, 0});
        // The image block's last byte is the LZW minimum code size 2, followed by a single
        // sub-block whose length is data.length; more than 255 bytes would not fit in that
        // sub-block.
        out.writeBytes(new byte[]{0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, (byte) data.length});
        out.writeBytes(data);
        out.write(0);
    }

    /** LZW data of the colour indices, each after a clear code, so all codes stay 3 bits wide. */
    private static byte[] literals(int... indices) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int bits = 0, count = 0;
        // The extra pass at i == indices.length emits only the end code 5, after each index has
        // been written as the pair of clear code 4 and the index.
        for (int i = 0; i <= indices.length; i++) {
            for (int code : i < indices.length ? new int[]{4, indices[i]} : new int[]{5}) {
                // Codes are packed least significant bit first; e.g. for codes 4 then 3, bits
                // becomes 4 | 3 << 3 = 28 with count 6, then 4 << 6 adds 256 for 284 with count 9,
                // so the byte 28 is written and 1 carries over with count 1.
                bits |= code << count;
                for (count += 3; count >= 8; count -= 8, bits >>= 8) {
                    data.write(bits & 0xFF);
                }
            }
        }
        // The last, partly filled byte is written with its unused high bits left zero.
        if (count > 0) {
            data.write(bits & 0xFF);
        }
        return data.toByteArray();
    }
}
