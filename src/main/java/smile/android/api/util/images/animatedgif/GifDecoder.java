/*
 * Reads a GIF stream fully into memory, parses it into a list of Frame records that hold each
 * frame's still-compressed LZW data, then drops the raw bytes. Pictures are made lazily:
 * getNextFrame decodes frames and composes them into one shared int array, then copies that array
 * into a single reused Bitmap. Composition is incremental, so stepping forward renders only the
 * frames after the last one drawn, while stepping back or wrapping replays from frame 0. read()
 * calls close() first, so each read starts from empty state.
 */
package smile.android.api.util.images.animatedgif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a or 89a) read whole by read(): advance() moves to the next frame, wrapping
 * after the last, and getNextFrame() gives the picture at that frame, with the earlier frames
 * composed under it as their disposal methods say. The same Bitmap is reused for every frame, so
 * copy it to keep one.
 */
public class GifDecoder {

    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * The LZW dictionary limit of the GIF format: codes are at most 12 bits, so there are at most
     * 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    /**
     * One parsed image: its position and size within the logical screen, its colour table (its own
     * or the global one), the control values from the extension that came before it, and its raw
     * LZW bytes with the initial code size.
     */
    private static class Frame {
        int x, y, width, height;
        boolean interlace;
        boolean transparency;
        int transIndex;
        int dispose;
        int delay;
        int[] colorTable;
        int minCodeSize;
        byte[] data;
    }

    /**
     * The whole input, held only while parsing; pos is the read cursor that parse and its readers
     * share.
     */
    private byte[] in;
    private int pos;
    private int width;
    private int height;
    private final List<Frame> frames = new ArrayList<>();
    /**
     * framePointer is the frame advance() last chose (-1 before any); lastRendered is the last
     * frame composed into pixels, which lets getNextFrame skip work when the two match.
     */
    private int framePointer = -1;
    private int lastRendered = -1;
    /**
     * pixels is the composed picture, width*height ARGB values row by row; saved is the copy taken
     * before a disposal-3 frame is drawn, and it is restored before the next frame.
     */
    private int[] pixels;
    private int[] saved;
    private Bitmap image;

    /**
     * Reads the whole stream and parses every frame; gives STATUS_OK, STATUS_FORMAT_ERROR when the
     * data is no GIF or has no frame, or STATUS_OPEN_ERROR when the stream can't be read.
     */
    public int read(InputStream is) {
        close();
        if (is == null) {
            return STATUS_OPEN_ERROR;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            // Copies the stream in 16 KB chunks until its end; the stream is not closed here.
            for (int n; (n = is.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in = bytes.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        // A block that runs past the data makes readByte throw ArrayIndexOutOfBoundsException;
        // catching RuntimeException discards any frames parsed so far, so the result is
        // STATUS_FORMAT_ERROR.
        try {
            parse();
        } catch (RuntimeException e) {
            frames.clear();
        }
        in = null;
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
    }

    private void parse() {
        // 13 bytes are the header plus the logical screen descriptor; only the three signature
        // bytes are checked.
        if (in.length < 13 || in[0] != 'G' || in[1] != 'I' || in[2] != 'F') {
            return;
        }
        // Skips the signature and version bytes; multi-byte fields are little-endian, as readShort
        // reads them.
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        pos += 2; // background colour index and pixel aspect ratio
        // Bit 7 flags a global table, and the low three bits n give 2^(n+1) entries, e.g. n = 7
        // gives 2 << 7 = 256.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        // The frame being built collects a graphic control extension that comes before its image
        // descriptor, so those control values attach to the next image.
        Frame next = new Frame();
        while (pos < in.length) {
            int code = readByte();
            if (code == 0x2C) {
                next.x = readShort();
                next.y = readShort();
                next.width = readShort();
                next.height = readShort();
                packed = readByte();
                next.interlace = (packed & 0x40) != 0;
                next.colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
                next.minCodeSize = readByte();
                next.data = readBlocks();
                frames.add(next);
                next = new Frame();
            } else if (code == 0x21) {
                int label = readByte();
                byte[] block = readBlocks();
                if (label == 0xF9 && block.length >= 4) {
                    // In the packed byte, bits 2 to 4 hold the disposal method and bit 0 the
                    // transparency flag; the delay is stored in hundredths of a second, so 5
                    // becomes 50 ms.
                    next.dispose = (block[0] & 0x1C) >> 2;
                    next.transparency = (block[0] & 1) != 0;
                    next.delay = ((block[1] & 0xff) | (block[2] & 0xff) << 8) * 10;
                    next.transIndex = block[3] & 0xff;
                }
            } else {
                break; // 0x3B trailer, or data that is no block
            }
        }
    }

    private int readByte() {
        return in[pos++] & 0xff;
    }

    private int readShort() {
        return readByte() | readByte() << 8;
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Each entry is three bytes R, G, B, packed as opaque ARGB.
            table[i] = 0xFF000000 | readByte() << 16 | readByte() << 8 | readByte();
        }
        return table;
    }

    private byte[] readBlocks() {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // Joins data sub-blocks, each a length byte followed by that many bytes, until a
        // zero-length terminator. The copy is capped at the bytes left, but pos still moves by the
        // full size, so the next readByte throws past the end.
        for (int size; (size = readByte()) != 0; pos += size) {
            blocks.write(in, pos, Math.min(size, in.length - pos));
        }
        return blocks.toByteArray();
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getCurrentFrameIndex() {
        return framePointer;
    }

    /**
     * Moves to the next frame, from the last back to the first; false when there is no frame.
     */
    public boolean advance() {
        if (frames.isEmpty()) {
            return false;
        }
        // Wraps modulo the frame count, e.g. with 3 frames, 2 becomes 0.
        framePointer = (framePointer + 1) % frames.size();
        return true;
    }

    /**
     * The frame's delay in milliseconds; as browsers do, 10 ms or less counts as 100 ms. -1 for
     * no such frame.
     */
    public int getDelay(int n) {
        if (n < 0 || n >= frames.size()) {
            return -1;
        }
        int delay = frames.get(n).delay;
        return delay <= 10 ? 100 : delay;
    }

    /**
     * The picture at the current frame, or null before the first advance() or without frames.
     */
    public Bitmap getNextFrame() {
        if (framePointer < 0 || framePointer >= frames.size()) {
            return null;
        }
        if (image == null) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
        }
        if (framePointer != lastRendered) {
            // A forward step from lastRendered renders only the later frames; otherwise, on the
            // first call, a step back or a wrap, composition restarts at 0. E.g. lastRendered 2
            // and pointer 5 renders 3, 4 and 5, while pointer 1 renders 0 and 1.
            int start = framePointer > lastRendered && lastRendered >= 0 ? lastRendered + 1 : 0;
            for (int i = start; i <= framePointer; i++) {
                render(i);
            }
            image.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return image;
    }

    private void render(int index) {
        Frame frame = frames.get(index);
        // Frame 0 starts from a transparent canvas; a later frame first applies the previous
        // frame's disposal: 2 clears that frame's area, and 3 restores the copy taken before it
        // was drawn.
        if (index == 0) {
            Arrays.fill(pixels, 0);
        } else {
            Frame previous = frames.get(index - 1);
            if (previous.dispose == 2) {
                fill(previous, 0);
            } else if (previous.dispose == 3 && saved != null) {
                System.arraycopy(saved, 0, pixels, 0, pixels.length);
            }
        }
        // The copy is taken before drawing, so the next frame can return to the picture underneath
        // this one.
        if (frame.dispose == 3) {
            saved = pixels.clone();
        }
        byte[] indices = decodeIndices(frame);
        // Interlaced rows are stored in four passes: every 8th row from 0, every 8th from 4, every
        // 4th from 2, then every 2nd from 1. line is the target row and moves to the next pass
        // once it passes the height; e.g. height 8 gives 0, 4, 2, 6, 1, 3, 5, 7.
        int pass = 0, step = frame.interlace ? 8 : 1, line = 0;
        for (int row = 0; row < frame.height; row++) {
            while (frame.interlace && line >= frame.height && pass < 3) {
                pass++;
                line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
            }
            int y = frame.y + line;
            line += step;
            // Rows and columns beyond the logical screen are clipped; transparent indices, indices
            // past the table and frames without a table leave the pixel below as it is.
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < frame.width && frame.x + col < width; col++) {
                int ci = indices[row * frame.width + col] & 0xff;
                if ((frame.transparency && ci == frame.transIndex) || frame.colorTable == null
                        || ci >= frame.colorTable.length) {
                    continue;
                }
                pixels[y * width + frame.x + col] = frame.colorTable[ci];
            }
        }
        lastRendered = index;
    }

    /**
     * Clears the frame's rectangle, clipped to the logical screen.
     */
    private void fill(Frame frame, int color) {
        for (int y = frame.y; y < Math.min(height, frame.y + frame.height); y++) {
            Arrays.fill(pixels, y * width + frame.x, y * width + Math.min(width, frame.x + frame.width), color);
        }
    }

    /**
     * LZW-decodes the frame's colour indices, row by row as stored; missing data leaves index 0.
     */
    private static byte[] decodeIndices(Frame frame) {
        byte[] out = new byte[frame.width * frame.height];
        int[] prefix = new int[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        // Codes below clear are literal indices, clear resets the dictionary and end stops
        // decoding, so new entries start at clear + 2; e.g. minCodeSize 8 gives clear 256, end
        // 257, first entry 258 and 9-bit codes.
        int clear = 1 << frame.minCodeSize;
        int end = clear + 1;
        int available = clear + 2;
        int codeSize = frame.minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int oldCode = -1, first = 0, top = 0, datum = 0, bits = 0, bi = 0;
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        for (int pi = 0; pi < out.length; ) {
            if (top == 0) {
                // Bits are taken least-significant first: each data byte is added above the bits
                // already held until a whole code is there.
                if (bits < codeSize) {
                    if (bi >= frame.data.length) {
                        break;
                    }
                    datum |= (frame.data[bi++] & 0xff) << bits;
                    bits += 8;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code past the next free entry can't be decoded, so decoding stops and the rest
                // of out stays 0.
                if (code == end || code > available) {
                    break;
                }
                if (code == clear) {
                    codeSize = frame.minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a literal; it is output and adds no entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free entry is not defined yet; it decodes as the
                // previous string plus that string's first index.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // The string is unwound through the prefix links onto the stack in reverse, and
                // output pops from the stack, so the indices come out in order.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                // The new entry is the previous string plus this string's first index. When
                // available reaches the next power of two, the code grows a bit, e.g. at 512 the
                // mask goes from 511 to 1023 (10 bits), and it never grows past 12 bits.
                if (available < MAX_CODES) {
                    prefix[available] = oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            // Each pass pops one index, so decoding ends as soon as out is full.
            out[pi++] = stack[--top];
        }
        return out;
    }

    /**
     * Drops the frames; a Bitmap handed out before stays valid.
     */
    public void close() {
        frames.clear();
        framePointer = -1;
        lastRendered = -1;
        pixels = null;
        saved = null;
        // The Bitmap is dropped rather than recycled, which is why one handed out earlier stays
        // usable; the next getNextFrame makes a new one.
        image = null;
    }
}
