/*
 * Classifies file names by their lower-cased extension against fixed lists, and stores the
 * save-on-external setting. Writes bytes, bitmaps and provider documents into FileLocation's temp
 * folder, overwriting any file there with the same name. Wipes the store folders file by file
 * through Gutmann.deleteFile.
 */
package smile.android.api.util.files;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.secure.securedelete.Gutmann;

/**
 * File kinds by name, copies into the app's folders, and secure clearing of those folders.
 */
public class FileUtils {

    /**
     * Compared against lower-cased extensions only, so entries must stay lower case.
     */
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi");
    private static final List<String> AUDIOS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "amr", "opus", "flac");

    private static String extension(String name) {
        // Takes the text after the last dot. Photo.JPG gives jpg and archive.tar.gz gives gz; a
        // null name or a name with no dot gives an extension that matches no list.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * The image type (its extension) of the name, or null when it names no image.
     */
    public static String isImage(String name) {
        String ext = extension(name);
        // Returns the lower-cased extension rather than a boolean: Photo.PNG gives png, and
        // notes.txt gives null.
        return IMAGES.contains(ext) ? ext : null;
    }

    public static boolean isGif(String name) {
        return "gif".equals(extension(name));
    }

    public static boolean isVideo(String name) {
        return VIDEOS.contains(extension(name));
    }

    public static boolean isAudio(String name) {
        return AUDIOS.contains(extension(name));
    }

    public static boolean isSaveFileOnExternalStore(boolean def) {
        // def is handed to ClientSettings as the fallback value.
        return ClientSettings.getBoolean(ClientSettings.keySaveOnExternal, def);
    }

    public static void setSaveFileOnExternalStore(boolean on, String label) {
        // label only appears in the log.
        ClientSingleton.toLog("FileUtils", "setSaveFileOnExternalStore " + on + " " + label);
        ClientSettings.setParameter(ClientSettings.keySaveOnExternal, on);
    }

    private static File copy(InputStream in, File file) throws IOException {
        // Try-with-resources closes both streams, including the one the caller passed in, even
        // when a read or write throws.
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks; read returns -1 at the end of the stream.
            for (int n; (n = src.read(buf)) != -1; )
                out.write(buf, 0, n);
        }
        return file;
    }

    public static void copyFile(File src, File dst) throws IOException {
        copy(new FileInputStream(src), dst);
    }

    /**
     * The bytes as a file of that name in the temp folder.
     */
    public static File getFileFromByteArray(Context context, byte[] data, String fileName) throws IOException {
        // Any file of that name already in the temp folder is overwritten.
        File file = new File(FileLocation.getTempDirectory(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /**
     * The bitmap as a JPEG named name.jpg in the temp folder.
     */
    public static File getFileFromImage(Context context, String name, Bitmap bitmap) throws IOException {
        File file = new File(FileLocation.getTempDirectory(), name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90 of 100; the stream is closed only after compress has written the
            // whole image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The file path behind a file: or media content: URI, or null.
     */
    public static String getPath(Context context, Uri uri) {
        // file: URIs skip the resolver. Any other URI is queried for the DATA column, and an
        // exception, a null cursor or an empty cursor gives null.
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            ClientSingleton.toLog("FileUtils", "getPath " + uri + " " + e);
        }
        return null;
    }

    /**
     * A document another app provides, copied into the temp folder under its own name.
     */
    public static File loadFromDrive(Context context, Uri uri) throws IOException {
        // Falls back to the URI's last path segment when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
        }
        // new File(name).getName() keeps only the last part of the name, so the copy lands
        // directly in the temp folder.
        return copy(context.getContentResolver().openInputStream(uri), new File(FileLocation.getTempDirectory(), new File(name).getName()));
    }

    /**
     * Overwrites and deletes every file in the folder.
     */
    public static void trimGutDirectory(File dir) {
        // Only plain files are taken and subfolders are left. A null folder or a failed listing
        // gives null, and nothing is deleted.
        File[] files = dir == null ? null : dir.listFiles(File::isFile);
        if (files != null)
            for (File file : files)
                Gutmann.deleteFile(file);
    }

    /**
     * Clears the signed-out user's files from every store folder.
     */
    public static void clearStoreDirectories() {
        // Each folder is trimmed separately, so a null one is skipped by trimGutDirectory's check,
        // and the temp folder is cleared last.
        for (File dir : new File[]{FileLocation.getImagesStoreDirectory(), FileLocation.getAudioStoreDirectory(),
                FileLocation.getVideoStoreDirectory(), FileLocation.getDocumentsStoreDirectory(),
                FileLocation.getProfileImagesStoreDirectory(), FileLocation.getCacheDirectory(), FileLocation.getTempDirectory()})
            trimGutDirectory(dir);
    }
}
