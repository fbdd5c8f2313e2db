/*
 * Checks that Gutmann.deleteFile removes a whole folder tree in a JUnit temporary folder: a
 * subfolder holding a 100,000-byte zero-filled file, and a small text file beside it, must all go,
 * and the call must return true.
 */
package smile.android.api.util.secure.securedelete;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GutmannTest {

    /**
     * TemporaryFolder makes a fresh directory before each test and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A storage folder is wiped with everything in it, as FileLocation.removeExternalStorage does. */
    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        File store = folder.newFolder("Mobile One");
        File images = new File(store, "Mobile One Images");
        assertTrue(images.mkdir());
        Files.write(new File(images, "photo.jpg").toPath(), new byte[100_000]);
        Files.write(new File(store, "note.txt").toPath(), "secret".getBytes());

        assertTrue(Gutmann.deleteFile(store));
        assertFalse(store.exists());
    }
}
