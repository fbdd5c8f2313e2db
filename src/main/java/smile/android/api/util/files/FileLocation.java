/*
 * Works out where the client keeps downloaded and shared files on the device, choosing between
 * external storage and app-private storage. The root storage folder is chosen on first use and
 * cached in a static field. The per-media folders for images, audio, video, documents and profile
 * images sit under that root, and each is cached by its folder name in the static directories
 * table. getFile maps a file name to its media folder, createDirs makes any missing folders, and
 * checkDirectories reports whether they all exist. Nothing here resets the root caches, so an
 * early storage choice holds for the rest of the process.
 */
package smile.android.api.util.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Hashtable;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.cti.client.FileInfo;

public class FileLocation {
	/**
	 * Maps folder name to File; createDirs also writes a "getFilesStorageDirectory" key. Each
	 * Hashtable call is synchronized on its own, but the getters' check-then-put is not one atomic
	 * step, so two threads may each build an equal File.
	 */
	public static Hashtable<String, File> directories = new Hashtable<>(5);
	/**
	 * Null until getStorageDirectory(Context) first runs; after that it is returned as is.
	 */
	public static File storageDirectory = null;
	public static File filesStorageDirectory;

	/**
	 * Returns null both when the file is not found locally and when the lookup throws; the
	 * exception is only printed.
	 */
	public static File getFile(FileInfo fileInfo) {
		try {
			return getFile(fileInfo, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A file known to the client connector wins if it exists on disk; otherwise the path is
	 * guessed from the content name. With forcePath true the guessed path is returned even when
	 * missing, so a caller can write there.
	 */
	public static  File getFile(FileInfo fileInfo, boolean forcePath) throws Exception {
		File file = ((ClientSingleton.getClientConnector()).getFile(fileInfo));
		if (file != null && file.exists()) {
			return file;
		}
		return getFile(fileInfo.getContent(), forcePath);
	}

	/**
	 * The .wav test runs first, case-insensitively, before the FileUtils tests, so "call.WAV" goes
	 * to the audio folder without consulting them. A name none of the tests match goes to the
	 * documents folder.
	 */
	public static File getFile(String name, boolean forcePath) {
		File file;
		if (name.toLowerCase().endsWith(".wav")) {
			file = new File(getAudioStoreDirectory(), name);
		}else if(FileUtils.isImage(name) != null){
			file = new File(getImagesStoreDirectory(), name);
		}else if(FileUtils.isAudio(name)){
			file = new File(getAudioStoreDirectory(), name);
		}else if(FileUtils.isVideo(name)){
			file = new File(getVideoStoreDirectory(), name);
		} else
			file = new File(getDocumentsStoreDirectory(), name);
		// Null only when the file is missing and forcePath is false.
		return (!file.exists()&& !forcePath) ? null : file;
	}

	/**
	 * The context is used only if the root folder has not yet been chosen; otherwise the cached
	 * root is used.
	 */
	public static File getProfileImagesStoreDirectory(Context context) {

		if (directories.containsKey("Profile Images")) {
			return directories.get("Profile Images");
		}
		File dir = new File(getStorageDirectory(context), "Profile Images");
		directories.put("Profile Images",dir);
		return dir;
	}

	public static File getVideoStoreDirectory() {
		if (directories.containsKey("Mobile One Video")) {
			return directories.get("Mobile One Video");
		}
		File dir = new File(getStorageDirectory(), "Mobile One Video");
		directories.put("Mobile One Video",dir);
		return dir;
	}

	public static File getAudioStoreDirectory() {
		if (directories.containsKey("Mobile One Audio")) {
			return directories.get("Mobile One Audio");
		}
		File dir = new File(getStorageDirectory(), "Mobile One Audio");
		directories.put("Mobile One Audio",dir);
		return dir;
	}

	public static File getImagesStoreDirectory() {
		if (directories.containsKey("Mobile One Images")) {
			return directories.get("Mobile One Images");
		}
		File dir = new File(getStorageDirectory(), "Mobile One Images");
		directories.put("Mobile One Images",dir);
		return dir;
	}

	public static File getDocumentsStoreDirectory() {
		if (directories.containsKey("Mobile One Documents")) {
			return directories.get("Mobile One Documents");
		}
		File dir = new File(getStorageDirectory(), "Mobile One Documents");
		directories.put("Mobile One Documents",dir);
		return dir;
	}

	/**
	 * Checks the root, profile images, images, audio, video, documents and app files folders in
	 * that order and stops at the first missing one. Calling it can itself choose and cache the
	 * root folders.
	 */
	public static boolean checkDirectories() {
		File folder = getStorageDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		folder = getProfileImagesStoreDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		folder = getImagesStoreDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		folder = getAudioStoreDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		folder = getVideoStoreDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		folder = getDocumentsStoreDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		folder = getFilesStorageDirectory();
		ClientSingleton.toLog(" checkDirectories", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists())
			return false;
		return true;
	}

	/**
	 * Always returns true; mkdirs results are only logged, so checkDirectories is the way to
	 * confirm the folders exist. Folders that already exist are left alone.
	 */
	public static boolean createDirs() {
		ClientApplication.getClassSingleton().getApplicationContext();

		File folder = getStorageDirectory();
		boolean success = false;
		ClientSingleton.toLog(" FileUtils", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success =  folder.mkdirs();
			ClientSingleton.toLog(" FileUtils", "mFolder.mkdirs(): " + success);
		}

		folder = getProfileImagesStoreDirectory();
		ClientSingleton.toLog(" FileUtils", "AvatarStoreDirectory mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success = folder.mkdirs();
			directories.put("Profile Images",folder);
			ClientSingleton.toLog(" FileUtils", "AvatarStoreDirectory.mkdirs(): " + success);
		}

		folder = getImagesStoreDirectory();
		ClientSingleton.toLog(" FileUtils", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success = folder.mkdirs();
			directories.put("Mobile One Images",folder);
			ClientSingleton.toLog(" FileUtils", "ImagesStoreDirectory.mkdirs(): " + success);
		}

		folder = getAudioStoreDirectory();
		ClientSingleton.toLog(" FileUtils", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success = folder.mkdirs();
			directories.put("Mobile One Audio",folder);
			ClientSingleton.toLog(" FileUtils", "AudioStoreDirectory.mkdirs(): " + success);
		}

		folder = getVideoStoreDirectory();
		ClientSingleton.toLog(" FileUtils", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success = folder.mkdirs();
			directories.put("Mobile One Video",folder);
			ClientSingleton.toLog(" FileUtils", "MediaStoreDirectory.mkdirs(): " + success);
		}

		folder = getDocumentsStoreDirectory();
		ClientSingleton.toLog(" FileUtils", "mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success = folder.mkdirs();
			directories.put("Mobile One Documents",folder);
			ClientSingleton.toLog(" FileUtils", "DocumentsStoreDirectory.mkdirs(): " + success);
		}

		folder = getFilesStorageDirectory();
		ClientSingleton.toLog(" FileUtils", "getFilesStorageDirectory mFolder=" + folder + " exists(): " + folder.exists());
		if (!folder.exists()) {
			success = folder.mkdirs();
			directories.put("getFilesStorageDirectory",folder);
			ClientSingleton.toLog(" FileUtils", "getFilesStorageDirectory.mkdirs(): " + success);
		}

		return true;
	}

	/**
	 * Not cached: it checks the storage state on every call. The external cache is used only when
	 * storage is mounted read-write, sharing to external storage is on, and the returned folder is
	 * a directory.
	 */
	public static File getCacheDirectory() {
		Context context = ClientApplication.getClassSingleton().getApplicationContext();
		String extStorageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		// Only the read-write mounted state passes here; a read-only mount falls through like any
		// other state.
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			if (ClientApplication.SHARE_TO_EXTERNAL_STORE) {
				File dir = context.getExternalCacheDir();
				if (dir != null && dir.isDirectory()) {
					return dir;
				}
			}
		}
		return context.getCacheDir();
	}

	/**
	 * A "temp" folder under the internal files folder, created on demand. If it neither exists nor
	 * can be made, the internal cache folder is returned instead. The result is not cached.
	 */
	public static File getTempDirectory() {
		Context context = ClientApplication.getClassSingleton().getApplicationContext();
		File file = context.getFilesDir();
		File tmpFile = new File(file, "temp");
		boolean success = tmpFile.exists();
		if (!success)
			success = tmpFile.mkdirs();
		if (!success) {
			file = context.getCacheDir();
		} else {
			file = tmpFile;
		}
		ClientSingleton.toLog("FileLocation","TempDirectory tmpFile: " + tmpFile + " exists: " + success);
		ClientSingleton.toLog("FileLocation","TempDirectory file: " + file.getAbsolutePath() + " exists: " + success);
		return file;
	}

	public static File getStorageDirectory() {
		return getStorageDirectory(ClientSingleton.getApplicationContext());
	}

	public static File getProfileImagesStoreDirectory() {
		return getProfileImagesStoreDirectory(ClientSingleton.getApplicationContext());
	}


	/**
	 * The first call decides for the whole process. It returns a fixed subfolder of external
	 * storage when storage is mounted read-write, both the share flag and
	 * FileUtils.isSaveFileOnExternalStore allow it, and the external root is a directory;
	 * otherwise it returns the internal files folder. The chosen folder is not created here, which
	 * is left to createDirs.
	 */
	public static File getStorageDirectory(Context context) {

		if (storageDirectory != null) {
			return storageDirectory;
		}
		String extStorageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		// The log line calls isSaveFileOnExternalStore as well, so it runs twice on an uncached
		// call.
		Log.e("FileLocation", "ClientApplication.SHARE_TO_EXTERNAL_STORE =" + ClientApplication.SHARE_TO_EXTERNAL_STORE  + " FileUtils.isSaveFileOnExternalStore(context, ClientApplication.SHARE_TO_EXTERNAL_STORE)=" + FileUtils.isSaveFileOnExternalStore(ClientApplication.SHARE_TO_EXTERNAL_STORE));
		if (mExternalStorageAvailable && mExternalStorageWriteable && FileUtils.isSaveFileOnExternalStore(ClientApplication.SHARE_TO_EXTERNAL_STORE)) {
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			if (externalStorageDirectory.isDirectory()) {
				storageDirectory = new File(externalStorageDirectory, "Mobile One");
				return storageDirectory;
			}
		}
		storageDirectory = context.getFilesDir();
		   return storageDirectory;
	}

	/**
	 * Uses the app-specific external files folder under the same mounted and share-flag test,
	 * without the FileUtils check that the root folder applies; otherwise it uses the internal
	 * files folder. The first result is cached.
	 */
	public static File getFilesStorageDirectory() {
		if (filesStorageDirectory != null) {
			return filesStorageDirectory;
		}
		Context context = ClientApplication.getClassSingleton().getApplicationContext();

		String extStorageState = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			if (ClientApplication.SHARE_TO_EXTERNAL_STORE) {
				filesStorageDirectory = context.getExternalFilesDir(null);
				return filesStorageDirectory;
			}
		}
		filesStorageDirectory = context.getFilesDir();

		// Returns a fresh getFilesDir call, which matches the value just cached.
		return context.getFilesDir();
	}


	/**
	 * The path is built from the external root, not from the cached storageDirectory, and nothing
	 * runs unless that folder exists. After deleting it, createDirs rebuilds folders under
	 * whatever root is cached, which may be the internal one.
	 */
	public void removeExternalStorage() {
		File storageDirectory = new File(Environment.getExternalStorageDirectory(), "Mobile One");
		if (storageDirectory.exists()) {
			Gutmann.deleteFile(storageDirectory);
			createDirs();
		}
	}

}
