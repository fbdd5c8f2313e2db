package smile.android.api.util.secure.securedelete;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * Secure deletion after Gutmann: each file is overwritten with the 35 passes of the method (4
 * random, 27 fixed patterns, 4 random), synced to the device after each pass, then deleted.
 * Folders are emptied the same way and then removed.
 */
public class Gutmann {

    /**
     * The 27 fixed passes; a pass of one byte repeats it, a pass of three bytes repeats the triple.
     */
    private static final int[][] PATTERNS = {
            {0x55}, {0xAA}, {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x00}, {0x11}, {0x22}, {0x33}, {0x44}, {0x55}, {0x66}, {0x77}, {0x88}, {0x99},
            {0xAA}, {0xBB}, {0xCC}, {0xDD}, {0xEE}, {0xFF},
            {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x6D, 0xB6, 0xDB}, {0xB6, 0xDB, 0x6D}, {0xDB, 0x6D, 0xB6}};

    private static final int RANDOM_PASSES = 4;
    private static final int BUFFER_SIZE = 64 * 1024 - (64 * 1024) % 3;

    /**
     * True when the file or folder and everything in it is gone. A file that cannot be overwritten
     * is still deleted.
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        } else if (file.isFile()) {
            try {
                wipe(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.delete();
    }

    private static void wipe(File file) throws IOException {
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[BUFFER_SIZE];
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            int passes = PATTERNS.length + 2 * RANDOM_PASSES;
            for (int pass = 0; pass < passes; pass++) {
                int fixed = pass - RANDOM_PASSES;
                boolean isRandom = fixed < 0 || fixed >= PATTERNS.length;
                if (!isRandom) {
                    int[] pattern = PATTERNS[fixed];
                    for (int i = 0; i < buffer.length; i++) {
                        buffer[i] = (byte) pattern[i % pattern.length];
                    }
                }
                raf.seek(0);
                for (long done = 0; done < length; done += buffer.length) {
                    if (isRandom) {
                        random.nextBytes(buffer);
                    }
                    raf.write(buffer, 0, (int) Math.min(buffer.length, length - done));
                }
                raf.getFD().sync();
            }
        }
    }
}
