/*
 * Holds the app's in-memory bitmaps and builds them: SVG resources and assets rendered at a chosen
 * size, scaled media thumbnails, and rounded, circular or cropped versions of bitmaps. Two caches
 * with byte budgets hold the results. One is for general images, keyed by strings such as message
 * or file ids and SVG keys. The other is for avatars, keyed by user or session id. A missed
 * content image or avatar is not built here: a broadcast asks for a load and the getter returns
 * null meanwhile. Background threads decode gallery or server files and broadcast a repaint with
 * the message id once the bitmap is cached. Several static fields hold screen-dependent sizes that
 * the constructor sets, so code reading them before construction sees their initial values.
 */
package smile.android.api.util.images;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.util.Connectivity;
import smile.android.api.util.RemoveOldHashMap;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.androidsvg.SVG;
import smile.android.api.util.images.androidsvg.SVGParseException;
import smile.android.api.util.images.animatedgif.AnimatedGifDrawable;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ImageCache {
	/**
	 * General cache for SVG renderings, default images, media thumbnails and content images keyed
	 * by message or file id, read through getBitmap and filled through putBitmap.
	 */
	private RemoveOldHashMap<String, Bitmap> mMemoryCache;
	/**
	 * Avatar cache keyed by a contact's userID or a session's id; putAvatarBitmap stores rounded
	 * copies into it.
	 */
	private RemoveOldHashMap<String, Bitmap> mAvatarMemoryCache;
	/**
	 * Display density factor, for example 3.0, multiplied into dp-style sizes when rendering SVGs
	 * and corner radii; each construction sets it again.
	 */
	public static double density;
	public static double densityInDpi;
	/**
	 * Resource ids of the default drawings; this class does not assign them, so they stay 0 until
	 * other code does, and svgToBitmap(int, boolean) returns null for ids of 0 or less.
	 */
	public static int DEFAULT_GROUP_IMAGE;
	public static int DEFAULT_CONTACT_IMAGE;

	/**
	 * Starts at -1, and getAdminImage passes it as is to svgBitmapSmallLogo unless it is set
	 * first.
	 */
	public static int DEFAULT_ADMIN_IMAGE = -1;

	public static int DEFAULT_PHONE_IMAGE;
	public static int DEFAULT_IMAGE;
	/**
	 * SMALL_RADIUS is used as raw pixels in getBottomRoundedBitmap; BIG_RADIUS is the default for
	 * getRoundedBitmap, which multiplies it by density, so 22 at density 3.0 becomes 66 px.
	 */
	public static int SMALL_RADIUS = 10;
	public static int BIG_RADIUS = 22;
	/**
	 * singleSize is the default square side for getCallAvattar before density scaling;
	 * imageSideSize is replaced by the avatar dimension in the constructor.
	 */
	public static int singleSize = 150;
	public static int doubleSize = 100;
	public static int imageSideSize = 84;
	/**
	 * Scratch field that getSvgBitmap(int, boolean) overwrites on each call with the cache key it
	 * builds.
	 */
	private String key;
	/**
	 * Bound on both sides of media thumbnails, reset from the screen width by the constructor;
	 * profileImageSize replaces the size in getCallAvattar when useProfileSize is set.
	 */
	public static int maxImageSize = 370;
	public static int profileImageSize = 200;
	private Hashtable<String, String> galleryImages = new Hashtable<String, String>();

	/**
	 * Reads screen metrics from the application singleton into the static size fields, then sizes
	 * both caches from the device memory class.
	 */
	public ImageCache() {
		imageSideSize = ClientSingleton.getClassSingleton().getResources()
				.getDimensionPixelSize(R.dimen.contact_avattar_height);
		ImageCache.density = ClientSingleton.getClassSingleton().getResources().getDisplayMetrics().density;
		ImageCache.densityInDpi = ClientSingleton.getClassSingleton().getResources().getDisplayMetrics().densityDpi;
		// Screen width less three sender margins: a 1080 px screen with a 16 px margin gives 1080
		// - 48 = 1032.
		maxImageSize = ClientApplication.SCREEN_WIDTH
				- ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.chat_sender_margin)
						* 3;
		ClientSingleton.toLog("ImageCache",
				"maxImageSize=" + maxImageSize + " ClientApplication.SCREEN_WIDTH =" + ClientApplication.SCREEN_WIDTH);
		// The memory class is in megabytes: a 256 MB class gives 268435456 bytes, and after the
		// quarter below, 67108864 bytes for each cache.
		int memClassBytes = ((ActivityManager) ClientSingleton.getClassSingleton()
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
		// a quarter of the app's memory class is used for each cache
		int cacheSize = memClassBytes / 4;
		ClientSingleton.toLog("ImageCache",
				"maxImageSize=" + maxImageSize + " cacheSize=" + cacheSize + " memClassBytes=" + memClassBytes);
		// sizeOf weighs each entry by its byte count, the same unit as cacheSize, and counts a
		// recycled bitmap as 0.
		mMemoryCache = new RemoveOldHashMap<String, Bitmap>(cacheSize) {
			@Override
			protected void entryEvicted(String key, Bitmap value) {
				// On eviction the bitmap is also recycled, so anyone still holding it has a
				// recycled bitmap; the readers in this class check isRecycled for that reason.
				remove(key);
				value.recycle();
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				if (!value.isRecycled())
					return value.getByteCount();
				else
					return 0;
			}
		};
		// Same rules as the general cache with its own budget of cacheSize bytes, so avatars and
		// other images never push each other out.
		mAvatarMemoryCache = new RemoveOldHashMap<String, Bitmap>(cacheSize) {
			@Override
			protected void entryEvicted(String key, Bitmap value) {
				remove(key);
				value.recycle();
			}

			@Override
			protected int sizeOf(String key, Bitmap value) {
				if (!value.isRecycled())
					return value.getByteCount();
				else
					return 0;
			}
		};
	}

	/**
	 * Logs each cache size before and after evictAll. Afterwards every lookup misses, so content
	 * and avatars are requested again and SVGs are rendered again on their next use.
	 */
	public void clearCacheOnLowMemory() {
		ClientSingleton.toLog(getClass().getSimpleName(), "mMemoryCache.size()= " + mMemoryCache.size());
		mMemoryCache.evictAll();
		ClientSingleton.toLog(getClass().getSimpleName(), "mMemoryCache.size()= " + mMemoryCache.size());
		ClientSingleton.toLog(getClass().getSimpleName(), "mAvatarMemoryCache.size()= " + mAvatarMemoryCache.size());
		mAvatarMemoryCache.evictAll();
		ClientSingleton.toLog(getClass().getSimpleName(), "mAvatarMemoryCache.size()= " + mAvatarMemoryCache.size());
	}

	/**
	 * Keyed by the file id. On a miss it broadcasts ADD_FILE_TO_LOAD carrying the FileInfo and
	 * returns null; every later miss sends another broadcast.
	 */
	public Bitmap getContentImage(FileInfo item) {
		Bitmap result = getBitmap(item.getId());
		if ((result == null || result.isRecycled())) {
			Intent intent = new Intent(Constants.ADD_FILE_TO_LOAD);
			intent.putExtra("FileInfo", item);
			ClientSingleton.getApplicationContext().sendBroadcast(intent);
		}
		return result;
	}

	public void removeContentImage(String itemId) {
		mMemoryCache.remove(itemId);
	}

	/**
	 * Moves a cached bitmap from the fileId key to the item's id. When fileId holds nothing, it
	 * starts a background load for the item and returns null.
	 */
	public Bitmap resetContentImage(String fileId, String id, FileInfo item) {
		Bitmap result = mMemoryCache.remove(fileId);
		if (result != null)
			putBitmap(item.getId(), result);
		else
			putGalleryImage(item);
		return result;
	}

	/**
	 * Keyed by session id. A stale entry is dropped. A load is requested only when the session
	 * itself has an avatar, or it has exactly one party and that party has one; otherwise it
	 * returns null with no broadcast.
	 */
	public Bitmap getSessionInfoAvatar(SessionInfo sessionInfo) {
		Bitmap result = mAvatarMemoryCache.get(sessionInfo.getSessionId());
		if ((result == null || result.isRecycled())) {
			mAvatarMemoryCache.remove(sessionInfo.getSessionId());
			if (sessionInfo.hasAvatar() || (sessionInfo.getParties().size() == 1
					&& sessionInfo.getParties().get(0).hasAvatar())) {
				Intent intent = new Intent(Constants.ADD_AVATAR_TO_LOAD);
				intent.putExtra("FileInfo", sessionInfo);
				ClientSingleton.getApplicationContext().sendBroadcast(intent);
			}
		}
		return result;
	}

	/**
	 * Keyed by userID. No request is sent for contacts without an avatar, so they get null on
	 * every call, as does a contact without a userID (an outside number).
	 */
	public Bitmap getContactInfoAvatar(ContactInfo contactInfo) {
		if (contactInfo.getUserID() == null) return null;
		Bitmap result = mAvatarMemoryCache.get(contactInfo.getUserID());
		if ((result == null || result.isRecycled())) {
			if (contactInfo.hasAvatar()) {
				mAvatarMemoryCache.remove(contactInfo.getUserID());
				Intent intent = new Intent(Constants.ADD_AVATAR_TO_LOAD);
				intent.putExtra("FileInfo", contactInfo);
				ClientSingleton.getApplicationContext().sendBroadcast(intent);
			}
		}
		return result;

	}

	/**
	 * Drops the contact's avatar and asks for a reload whether or not the contact reports an
	 * avatar; getContactInfoAvatar returns null until a new bitmap is stored under the userID.
	 */
	public void getContactInfoAvatarChanged(ContactInfo contactInfo) {
		mAvatarMemoryCache.remove(contactInfo.getUserID());
		Intent intent = new Intent(Constants.ADD_AVATAR_TO_LOAD);
		intent.putExtra("FileInfo", contactInfo);
		ClientSingleton.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Same as the contact version, keyed by session id, and without the avatar checks that
	 * getSessionInfoAvatar applies.
	 */
	public void getSessionInfoAvatarChanged(SessionInfo sessionInfo) {
		mAvatarMemoryCache.remove(sessionInfo.getSessionId());
		Intent intent = new Intent(Constants.ADD_AVATAR_TO_LOAD);
		intent.putExtra("FileInfo", sessionInfo);
		ClientSingleton.getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Non-square rendering at document size times density, wrapped with the app resources so the
	 * drawable uses their display metrics.
	 */
	public BitmapDrawable svgToBitmapDrawable(int idRes) {
		Bitmap bitmap = svgToBitmap(idRes, false);
		return new BitmapDrawable(ClientSingleton.getClassSingleton().getResources(), bitmap);
	}

	/**
	 * When square is false, renders at the SVG document size times density; when true, renders an
	 * imageSideSize square. The cache is read under keys like "5__true" but this method does not
	 * store the result; getSvgBitmap(int, boolean) stores it under its own key.
	 */
	public Bitmap svgToBitmap(int idRes, boolean square) {
		Bitmap bitmap = null;
		try {
			if (idRes <= 0)
				return null;
			String id = idRes + "_" + ((square == true) ? "_true" : "_false");
			bitmap = getBitmap(id);
			if (bitmap != null)
				return bitmap;
			SVG svgResourse = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), idRes);
			// Non-square size: a 24 x 24 document at density 3.0 renders 72 x 72 px. A square
			// render ignores the document size.
			int widthSVG = (square == false) ? (int) (svgResourse.getDocumentWidth() * ImageCache.density)
					: ImageCache.imageSideSize;
			int heightSVG = (square == false) ? (int) (svgResourse.getDocumentHeight() * ImageCache.density)
					: ImageCache.imageSideSize;
			bitmap = renderToCanvas(svgResourse, widthSVG, heightSVG);
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return bitmap;
	}

	/**
	 * Renders the asset at its own document size with no density factor and caches it under the
	 * bare asset path; any exception, such as a missing asset, gives null.
	 */
	public Bitmap svgToBitmapSized(String res) {
		Bitmap bitmap = null;
		try {
			bitmap = getBitmap(res);
			if (bitmap != null)
				return bitmap;
			SVG svgResourse = SVG.getFromAsset(ClientSingleton.getClassSingleton().getAssets(), res);
			bitmap = renderToCanvas(svgResourse, (int) svgResourse.getDocumentWidth(),
					(int) svgResourse.getDocumentHeight());
			if (bitmap != null)
				putBitmap(res, bitmap);
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
			bitmap = null;
		}
		return bitmap;
	}

	public Bitmap svgToBitmap(String res) {
		return svgToBitmap(res, imageSideSize);
	}

	public Bitmap svgToBitmap(String res, int size) {
		return svgToBitmap(res, size, size);
	}

	/**
	 * Keyed by path plus size, so "icons/a.svg" at 48 x 48 becomes "icons/a.svg_48x48" and each
	 * size is cached separately; any exception yields null.
	 */
	public Bitmap svgToBitmap(String res, int w, int h) {
		Bitmap bitmap = null;
		try {
			String id = res + "_" + w + "x" + h;
			bitmap = getBitmap(id);
			if (bitmap != null)
				return bitmap;

			SVG svgResourse = SVG.getFromAsset(ClientSingleton.getClassSingleton().getAssets(), res);
			bitmap = renderToCanvas(svgResourse, w, h);
			if (bitmap != null)
				putBitmap(id, bitmap);
		} catch (Exception e) {
			ClientApplication.errorToLog(e);
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Resource version of the sized render, keyed like "7_48x48". Only SVGParseException is
	 * caught, so other failures, such as a zero size rejected by Bitmap.createBitmap, reach the
	 * caller.
	 */
	public Bitmap svgToBitmap(int idRes, int w, int h) {
		Bitmap bitmap = null;
		try {
			if (idRes <= 0)
				return null;

			String id = idRes + "_" + w + "x" + h;
			bitmap = getBitmap(id);
			if (bitmap != null)
				return bitmap;

			SVG svgResourse = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), idRes);
			bitmap = renderToCanvas(svgResourse, w, h);
			if (bitmap != null)
				putBitmap(id, bitmap);
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return bitmap;
	}

	/**
	 * Renders at the document size without density and neither reads nor writes the cache.
	 */
	public Bitmap svgBitmapLogo(int idRes) {
		Bitmap bitmap = null;
		try {
			SVG svgResourse = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), idRes);
			int w = (int) svgResourse.getDocumentWidth();
			int h = (int) svgResourse.getDocumentHeight();
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap = renderToCanvas(svgResourse, w, h);
		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return bitmap;
	}

	/**
	 * Square render of side w, cached under idRes + "_" + w, for example "7_96". On a parse
	 * failure it falls back to the density-scaled, non-square getSvgBitmap(idRes).
	 */
	public Bitmap svgBitmapSmallLogo(int idRes, int w) {
		String id = idRes + "_" + w;
		Bitmap bitmap = getBitmap(id);
		if (bitmap == null || bitmap.isRecycled()) {
			try {
				SVG svgResourse = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), idRes);
				bitmap = renderToCanvas(svgResourse, w, w);
				if (bitmap != null)
					putBitmap(id, bitmap);
			} catch (SVGParseException e) {
				ClientApplication.errorToLog(e);
				bitmap = getSvgBitmap(idRes);
			}
		}
		return bitmap;
	}

	public Bitmap getSvgBitmap(int idRes) {
		return getSvgBitmap(idRes, false);
	}

	/**
	 * Keys under "cloud/" are not stored under their bare path. svgToBitmap(String) still caches
	 * them under the sized key, for example "cloud/x.svg_84x84" when imageSideSize is 84, so a
	 * later call finds the render there.
	 */
	public Bitmap getSvgBitmap(String idRes) {
		Bitmap bitmap = getBitmap(idRes);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = svgToBitmap(idRes);
			if (bitmap != null && !idRes.startsWith("cloud/"))
				putBitmap(idRes, bitmap);
		}
		return bitmap;
	}

	/**
	 * big selects the imageSideSize square rendering and small the document size times density.
	 * The result is stored as "7_big" or "7_small", so one resource can sit in the cache in both
	 * forms.
	 */
	public Bitmap getSvgBitmap(int idRes, boolean big) {
		key = idRes + ((big == true) ? "_big" : "_small");
		Bitmap bitmap = getBitmap(key);
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = svgToBitmap(idRes, big);
			if (bitmap != null)
				putBitmap(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Cached under "group", and the same bitmap also sits under the key svgBitmapSmallLogo used.
	 * getBitmap discards recycled entries, so if the copy under either key is recycled, the next
	 * call renders again.
	 */
	public Bitmap getDefaultGroupImage() {
		String id = "group";
		Bitmap result = getBitmap(id);
		if (result != null && !result.isRecycled())
			return result;
		int w = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
		result = svgBitmapSmallLogo(DEFAULT_GROUP_IMAGE, w);
		putBitmap(id, result);
		return result;
	}

	/**
	 * Cached under "user" as the big contact image, an imageSideSize square, and returned
	 * unrounded.
	 */
	public Bitmap getDefaultUserImage() {
		String id = "user";
		Bitmap result = getBitmap(id);
		if (result != null && !result.isRecycled())
			return result;
		result = getSvgBitmap(ImageCache.DEFAULT_CONTACT_IMAGE, true);
		putBitmap(id, result);
		return result;
	}

	/**
	 * On a miss it renders the square, stores it unrounded under "phoneImage" and returns a
	 * rounded copy made from it; a hit returns the stored bitmap without rounding.
	 */
	public Bitmap getDefaultPhoneImage() {
		String id = "phoneImage";
		Bitmap result = getBitmap(id);
		if (result != null && !result.isRecycled())
			return result;
		result = getSvgBitmap(ImageCache.DEFAULT_PHONE_IMAGE, true);
		putBitmap(id, result);
		return getRoundedBitmap(result);
	}

	public Bitmap getDefaultImage() {
		String id = "defaultImage";
		Bitmap result = getBitmap(id);
		if (result != null && !result.isRecycled())
			return result;
		result = svgToBitmap(ImageCache.DEFAULT_IMAGE, false);
		putBitmap(id, result);
		return getRoundedBitmap(result);
	}

	/**
	 * Square of the avatar dimension cached under "adminImage"; only the miss path rounds it.
	 */
	public Bitmap getAdminImage() {
		String id = "adminImage";
		Bitmap result = getBitmap(id);
		if (result != null && !result.isRecycled())
			return result;
		int w = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
		result = svgBitmapSmallLogo(DEFAULT_ADMIN_IMAGE, w);
		putBitmap(id, result);
		return getRoundedBitmap(result);
	}

	/**
	 * Group images are cached under the group id unrounded and rounded on the way out. A missing
	 * or undecodable image file gives the unrounded default group image instead.
	 */
	public Bitmap getGroupAvatar(ContactGroup group) {
		Bitmap result = getBitmap(group.getId());
		if (result != null && !result.isRecycled())
			return getRoundedBitmap(result);
		result = getAvatarBitmap(group.getImageFile());
		if (result == null)
			return getDefaultGroupImage();
		putBitmap(group.getId(), result);
		return getRoundedBitmap(result);
	}

	/**
	 * Square thumbnail bounded by the avatar dimension; null when the file is null or absent.
	 */
	public Bitmap getAvatarBitmap(File srcFile) {
		if (srcFile != null && srcFile.exists()) {
			int w = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.avatar_image_size);
			return ScalingUtilities.extractThumbnail(srcFile.getAbsolutePath(), w, w, true);
		}
		return null;
	}

	public Bitmap getProfileAvatar(File srcFile, int w, int h) {
		if (srcFile != null && srcFile.exists()) {
			return ScalingUtilities.extractThumbnail(srcFile.getAbsolutePath(), w, h, true);
		}
		return null;
	}

	public Bitmap getCallAvattar(boolean useProfileSize) {
		return getCallAvattar(ImageCache.DEFAULT_CONTACT_IMAGE, useProfileSize);
	}

	public Bitmap getGroupAvattar(boolean useProfileSize) {
		return getCallAvattar(ImageCache.DEFAULT_GROUP_IMAGE, useProfileSize);
	}

	public Bitmap getCallAvattar(int idRes, boolean useProfileSize) {
		return getCallAvattar(idRes, singleSize, useProfileSize);
	}

	/**
	 * Not cached. useProfileSize selects profileImageSize, otherwise size, both multiplied by density: 200 *
	 * 3.0 gives a 600 px square.
	 */
	public Bitmap getCallAvattar(int idRes, int size, boolean useProfileSize) {
		Bitmap bitmap = null;
		try {
			SVG svgResourse = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), idRes);

			bitmap = renderToCanvas(svgResourse, (int) ((useProfileSize == true ? profileImageSize : size) * ImageCache.density),
					(int) ((useProfileSize == true ? profileImageSize : size) * ImageCache.density));

		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return bitmap;
	}

	/**
	 * Renders at document size times density without caching, so each call builds a new bitmap.
	 */
	public Bitmap getCallLogo(int idRes) {
		Bitmap bitmap = null;
		try {
			SVG svgResourse = SVG.getFromResource(ClientSingleton.getClassSingleton().getResources(), idRes);

			bitmap = renderToCanvas(svgResourse, (int) (svgResourse.getDocumentWidth() * ImageCache.density),
					(int) (svgResourse.getDocumentHeight() * ImageCache.density));

		} catch (SVGParseException e) {
			ClientApplication.errorToLog(e);
		}
		return bitmap;
	}

	/**
	 * Setting the SVG's document size to w x h makes the drawing scale to fill the bitmap, and it
	 * changes the SVG object that was passed in. The layer saved over the full area is restored
	 * after rendering.
	 */
	private Bitmap renderToCanvas(SVG s, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);

		RectF viewBox = new RectF(0, 0, w, h);
		int count = bitmapCanvas.saveLayer(viewBox, new Paint());

		s.setDocumentWidth(w);
		s.setDocumentHeight(h);
		s.renderToCanvas(bitmapCanvas);

		bitmapCanvas.restoreToCount(count);

		return bitmap;
	}

	/**
	 * Round-trips the bitmap through PNG bytes so BitmapFactory can read the bounds first, then
	 * decode at a sample size, before the final exact scale. ScalingUtilities derives the width
	 * from the requested height. The input bitmap is left alone; only the intermediate decode is
	 * recycled.
	 */
	public Bitmap getResizedUserImage(Bitmap bitmap, int newHeight) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
		int newWidth = ScalingUtilities.calculateImageWidth(options, newHeight);
		options.inSampleSize = ScalingUtilities.calculateInSampleSize(options, newWidth, newHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmapNew = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
		Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmapNew, newWidth, newHeight, true);
		bitmapNew.recycle();
		return resizedBitmap;
	}

	/**
	 * Scales each axis independently, so the aspect ratio can change: 200 x 100 to 100 x 100 uses
	 * 0.5 and 1.0. The input is recycled, so callers must not use bm afterwards.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		bm.recycle();
		return resizedBitmap;
	}

	/**
	 * Uses BIG_RADIUS with density, and returns the input unchanged if rounding throws.
	 */
	public Bitmap getRoundedBitmap(Bitmap bitmap) {
		try {
			return getRoundedBitmap(BIG_RADIUS, bitmap);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap getRoundedBitmap(int border, Bitmap bitmap) throws Exception {
		return getRoundedBitmap(border, true, bitmap);
	}

	/**
	 * Crops to the top-left square of the shorter side, so 300 x 200 gives 200 x 200. It then
	 * draws a rounded-rect mask and keeps only the bitmap pixels inside it. The input is recycled
	 * once drawn, so callers must switch to the returned bitmap. Null or recycled input gives
	 * null.
	 */
	public Bitmap getRoundedBitmap(int border, boolean isDensity, Bitmap bitmap) throws Exception {
		if (bitmap == null || bitmap.isRecycled())
			return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w > h)
			w = h;
		final Bitmap output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		int count = canvas.saveLayer(0.0f, 0.0f, w, w, null, Canvas.ALL_SAVE_FLAG);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, w);
		final RectF rectF = new RectF(rect);
		// With isDensity the radius is in dp, so 22 at density 3.0 gives 66 px; without it the
		// value is used as pixels.
		float roundPx = (float) (border * (isDensity == true ? ImageCache.density : 1.0f));
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the source only where the mask drawn above is opaque, which cuts off the
		// corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		if (!bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, rect, rect, paint);
			canvas.restoreToCount(count);
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * Same top-left square crop, but the two top quadrants are filled as plain rectangles over the
	 * rounded mask, so only the bottom corners stay rounded, by SMALL_RADIUS raw pixels. The input
	 * is not recycled.
	 */
	public Bitmap getBottomRoundedBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (w > h)
			w = h;
		Bitmap output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, w);
		final RectF rectF = new RectF(rect);
		final Rect rectTopRight = new Rect(w / 2, 0, w, w / 2);
		final Rect rectTopLeft = new Rect(0, 0, w / 2, w / 2);

		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);

		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, SMALL_RADIUS, SMALL_RADIUS, paint);
		canvas.drawRect(rectTopRight, paint);
		canvas.drawRect(rectTopLeft, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Decodes the asset at full size without caching; any failure, including a missing asset,
	 * returns null with nothing logged.
	 */
	public Bitmap getImageAsset(String src) {
		AssetManager assets = ClientSingleton.getClassSingleton().getAssets();
		InputStream istr;
		Bitmap bitmap = null;
		try {
			istr = assets.open(src);
			try {
				bitmap = BitmapFactory.decodeStream(istr, null, null);
			} finally {
				istr.close();
			}
		} catch (Exception ex) {
		}
		return bitmap;
	}

	/**
	 * Caches a raster resource under its decimal id, for example 7 under "7". SVG keys built from
	 * resource ids carry a suffix such as "7_big", so the two do not collide.
	 */
	public Bitmap getImage(int id) {
		Bitmap bitmap = getBitmap(String.valueOf(id));
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeResource(ClientSingleton.getApplicationContext().getResources(), id);
			putBitmap(String.valueOf(id), bitmap);
		}
		return bitmap;
	}

	/**
	 * Returns at once. A background thread resolves the uri to a file, then scales and caches it
	 * under id through setMediaImage, which broadcasts a repaint for id. Failures are only logged.
	 */
	public void putGalleryImage(final String id, final String uri) {
		Runnable contentImageThread = new Runnable() {
			@Override
			public void run() {
				try {
					File contentFile = getGalleryImage(uri);
					if (contentFile != null)
						setMediaImage(id, contentFile);
				} catch (Exception ex) {
					ClientApplication.errorToLog(ex);
				}
			}
		};
		Thread thread = new Thread(contentImageThread);
		thread.start();
	}

	/**
	 * Tries the uri as a file path first and, if no such file exists, asks FileUtils.loadFromDrive
	 * for it. A null uri leaves file null, so exists() throws and null is returned without the
	 * drive attempt.
	 */
	public File getGalleryImage(String uri) {
		File file = null;
		try {
			file = new File(uri);
		} catch (Exception e) {
		}
		try {
			if (!file.exists())
				file = null;
		} catch (Exception e) {
			return file;
		}
		if (file == null) {
			try {
				file = FileUtils.loadFromDrive(ClientSingleton.getApplicationContext(), Uri.parse(uri));
			} catch (Exception e) {
			}
		}
		return file;
	}

	/**
	 * A null id is ignored. The thread asks the client connector for the file, falls back to
	 * FileLocation, and stops without caching if neither yields one.
	 */
	public void putGalleryImage(final FileInfo fileInfo) {
		if (fileInfo.getId() == null)
			return;
		Runnable contentImageThread = new Runnable() {
			@Override
			public void run() {
				File contentFile = null;
				try {
					contentFile = ClientSingleton.getClientConnector().getFile(fileInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (contentFile == null)
					contentFile = FileLocation.getFile(fileInfo);
				if (contentFile == null)
					return;
				setMediaImage(fileInfo.getId(), contentFile);
			}
		};
		Thread thread = new Thread(contentImageThread);
		thread.start();
	}

	/**
	 * Caches under the file's absolute path at the maxImageSize bound.
	 */
	public Bitmap setMediaImage(File file, boolean putCache) {
		return setMediaImage(file.getAbsolutePath(), file, maxImageSize, maxImageSize, 0, putCache);
	}

	public Bitmap setMediaImage(String id, File file) {
		return setMediaImage(id, file, maxImageSize, maxImageSize, 0, true);
	}

	/**
	 * Videos get a mini system thumbnail scaled to fit width x height; GIFs and other files go
	 * through ScalingUtilities.extractThumbnail. The bitmap is cached and REPAINT_CHAT_MESSAGE
	 * broadcast with id only when putCache is set and the result is non-null. Errors, including
	 * OutOfMemoryError, are logged, not thrown.
	 */
	public Bitmap setMediaImage(String id, File file, int width, int height, int sampleSize, boolean putCache) {
		ClientSingleton.toLog("IMAGE", "setMediaImage id=" + id + "\n file=" + file + " size=" + width + "x" + height);
		Bitmap bitmap = null;
		try {
			if (FileUtils.isVideo(file.getAbsolutePath())) {
				bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
				if (bitmap != null) {
					bitmap = ScalingUtilities.createScaledBitmap(bitmap, width, height,
							ScalingUtilities.ScalingLogic.FIT);
				}
			} else if (FileUtils.isGif(file.getAbsolutePath())) {
				// autoBig compares width with the larger of maxImageSize and
				// ScalingUtilities.MAX_WIDTH, and on a match passes -1 x -1 instead of a bound.
				// Callers passing maxImageSize reach this only when maxImageSize is at least
				// MAX_WIDTH.
				boolean autoBig = width == Math.max(maxImageSize, ScalingUtilities.MAX_WIDTH);
				bitmap = autoBig
						? ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1, false)
						: ScalingUtilities.extractThumbnail(file.getAbsolutePath(), width, height, false);
			} else {
				bitmap = getBitmap(file, width);
			}
			if (bitmap != null && putCache) {
				putBitmap(id, bitmap);
				Intent intentMessageCome = new Intent(Constants.REPAINT_CHAT_MESSAGE);
				intentMessageCome.putExtra(IntentConstants.KEY_MESSAGE_ID, id);
				ClientSingleton.getApplicationContext().sendBroadcast(intentMessageCome);
			}
		} catch (OutOfMemoryError oE) {
			ClientSingleton.toLog("IMAGE", "setMediaImage OutOfMemoryError");
		} catch (Exception ex) {
			ClientApplication.errorToLog(ex);
		}
		return bitmap;
	}

	/**
	 * Takes the frame closest to pos from a video and releases the retriever in every case; errors
	 * give null.
	 */
	public Bitmap getFFrame(File file, long pos) {
		// Zero is replaced with 1000000, so the frame is taken past the very start rather than at
		// it.
		if (pos == 0)
			pos = 1000000;
		Bitmap bitmap = null;
		FFmpegMediaMetadataRetriever dataSource = new FFmpegMediaMetadataRetriever();
		try {
			dataSource.setDataSource(file.getAbsolutePath());
			dataSource.extractMetadata("album");
			dataSource.extractMetadata("artist");
			bitmap = dataSource.getFrameAtTime(pos, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
		} catch (Exception ex) {
			ClientApplication.errorToLog(ex);
		} finally {
			dataSource.release();
		}

		return bitmap;
	}

	private Bitmap getBitmap(File file) {
		return getBitmap(file, maxImageSize);
	}

	/**
	 * Uses size as the bound on both sides and does not consult the cache.
	 */
	public Bitmap getBitmap(File file, int size) {
		return ScalingUtilities.extractThumbnail(file.getAbsolutePath(), size, size, false);
	}

	/**
	 * Removes and recycles each message's cached image, keyed by message id as in setMediaImage's
	 * repaint broadcast.
	 */
	public void removeBitmaps(SessionInfo sessionInfo) {
		for (MessageInfo messageInfo : sessionInfo.getMessages()) {
			Bitmap bitmap = mMemoryCache.remove(messageInfo.getId());
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	/**
	 * The corner radius is taken in pixels, with no density factor.
	 */
	public RoundedBitmapDrawable geRoundedBitmapDrawable(int radius, Bitmap bitmap) {
		RoundedBitmapDrawable result = RoundedBitmapDrawableFactory
				.create(ClientSingleton.getClassSingleton().getResources(), bitmap);
		result.setCornerRadius(radius);
		return result;
	}

	/**
	 * The output is a radius x radius square, so radius acts as the diameter. The bitmap is
	 * painted in a circle through a clamped shader, then a ring of width bitmap width / 40 is
	 * stroked inside the edge. A 400 px source with radius 120 gives border 10, centre 60 and a
	 * ring centred at 55.
	 */
	public Bitmap getCircularBitmapWithBorder(Bitmap bitmap, int radius, int color) {
		if (bitmap == null || bitmap.isRecycled())
			return null;
		// Create the bitmap
		int border = bitmap.getWidth() / 40;
		Bitmap output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		// Get the canvas to draw on
		Canvas canvas = new Canvas(output);
		int count = canvas.saveLayer(0, 0, radius, radius, null, Canvas.ALL_SAVE_FLAG);
		float centre = radius / 2;
		canvas.drawCircle(centre, centre, radius / 2f, paint);
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(border);
		canvas.drawCircle(centre, centre, radius / 2f - border / 2, paint);
		canvas.restoreToCount(count);
		return output;
	}

	/**
	 * Maps the exact densityDpi to a bucket name: 120 and 160 give "mdpi", 320 and 360 "xhdpi",
	 * 400, 420 and 480 "xxhdpi", and 560 and 640 "xxxhdpi". Every other value, such as 240 or 280,
	 * falls to "hdpi".
	 */
	public static String getDeviceResolution() {
		DisplayMetrics metrics = ClientSingleton.getClassSingleton().getResources().getDisplayMetrics();
		String result = "hdpi";
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			result = "mdpi";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_360:
			result = "xhdpi";
			break;
		case DisplayMetrics.DENSITY_400:
		case DisplayMetrics.DENSITY_420:
		case DisplayMetrics.DENSITY_XXHIGH:
			result = "xxhdpi";
			break;
		case DisplayMetrics.DENSITY_560:
		case DisplayMetrics.DENSITY_XXXHIGH:
			result = "xxxhdpi";
			break;
		default:
			break;
		}
		ClientSingleton.toLog("MobileApplication", "DeviceResolution density=" + metrics.densityDpi + " resolution="
				+ result);
		return result;

	}

	/**
	 * One drawable per key, kept for the life of this cache; nothing in this class removes
	 * entries.
	 */
	public Hashtable<String, AnimatedGifDrawable> spanEmoji = new Hashtable<String, AnimatedGifDrawable>();

	/**
	 * Synchronized so that two threads asking for the same key through this method get the same
	 * drawable rather than two.
	 */
	public synchronized AnimatedGifDrawable getSpanEmoji(String key) {
		if (spanEmoji.get(key) != null)
			return spanEmoji.get(key);
		AnimatedGifDrawable gifDrawable = new AnimatedGifDrawable(key);
		spanEmoji.put(key, gifDrawable);
		return gifDrawable;
	}

	/**
	 * PNG is lossless, so the quality of 100 has no effect on the bytes.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	public void putBitmap(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * A recycled entry is removed and treated as a miss, so callers get either null or a usable
	 * bitmap.
	 */
	public Bitmap getBitmap(String key) {
		if (key == null)
			return null;
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null && bitmap.isRecycled()) {
			mMemoryCache.remove(key);
			bitmap = null;
		}
		return bitmap;
	}

	public void removeBitmap(String messageId) {
		Log.e("ContentImageRunnable", "CONTROL removeBitmap id=" + messageId);
		mMemoryCache.remove(messageId);
	}

	/**
	 * Takes the same user or session id that the avatar getters use as keys.
	 */
	public void removeAvatarBitmap(String messageId) {
		mAvatarMemoryCache.remove(messageId);
	}

	/**
	 * Unlike getBitmap, this returns a recycled entry as it is.
	 */
	public Bitmap getAvatarFromBitmap(String key) {
		return mAvatarMemoryCache.get(key);
	}

	/**
	 * Stores and returns a rounded square made from bitmap. Rounding recycles the input, so
	 * callers should keep the returned bitmap; if rounding throws, the input itself is stored.
	 */
	public Bitmap putAvatarBitmap(String userID, Bitmap bitmap) {
		if (bitmap != null) {
			Bitmap bitmapRounded = getRoundedBitmap(bitmap);
			mAvatarMemoryCache.put(userID, bitmapRounded);
			return bitmapRounded;
		}
		return null;
	}

	/**
	 * Works without an instance and bypasses both caches; it uses the static imageSideSize, which
	 * is 84 until a constructor has run.
	 */
	public static Bitmap getDefaultUserImage(Context context) throws SVGParseException {
		SVG svgResourse = SVG.getFromResource(context.getResources(), R.raw.ava_user);
		Bitmap output = Bitmap.createBitmap(ImageCache.imageSideSize, ImageCache.imageSideSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		RectF viewBox = new RectF(0, 0, ImageCache.imageSideSize, ImageCache.imageSideSize);
		int count = canvas.saveLayer(viewBox, new Paint(), Canvas.ALL_SAVE_FLAG);
		svgResourse.setDocumentWidth(ImageCache.imageSideSize);
		svgResourse.setDocumentHeight(ImageCache.imageSideSize);
		svgResourse.renderToCanvas(canvas);
		canvas.restoreToCount(count);
		return output;
	}

	/**
	 * Decodes at half resolution, so 4000 x 3000 reads as 2000 x 1500. ThumbnailUtils then crops
	 * the centre and scales it to an imageSideSize square. IO errors and OutOfMemoryError are
	 * printed and give null.
	 */
	public static Bitmap extractThumbnail(String filePath) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(filePath);
				FileDescriptor fd = inputStream.getFD();
				if (fd != null) {
					opts.inSampleSize = 2;
					opts.inJustDecodeBounds = false;
					opts.inDither = false;
					opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					Bitmap tmp = BitmapFactory.decodeFileDescriptor(fd, null, opts);
					if (tmp != null) {
						bmp = ThumbnailUtils.extractThumbnail(tmp, imageSideSize, imageSideSize);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * The part before the first colon names the channel, so "Viber:123" gives the Viber icon.
	 * Unknown prefixes keep the email icon, which switches with the dark theme. With isFrom and no
	 * colon the result is null.
	 */
	public Bitmap getChannelBitmap(String channelIdentifyer, boolean isFrom) {
		boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);
		Bitmap result = getSvgBitmap(isDarkTheme ? R.raw.ic_email_white : R.raw.profile_email);
		int index = channelIdentifyer.indexOf(':');
		if (index != -1) {
			String channel = channelIdentifyer.substring(0, index);
			if ("Viber".equals(channel))
				result = getSvgBitmap(R.raw.ic_viber);
			else if ("FacebookMessenger".equals(channel))
				result = getSvgBitmap(R.raw.ic_messenger_night);
			else if ("Facebook".equals(channel))
				result = getSvgBitmap(R.raw.ic_facebook);
			else if ("Twitter".equals(channel))
				result = getSvgBitmap(R.raw.ic_twitter);
			else if ("WebChat".equals(channel))
				result = getSvgBitmap(R.raw.ic_chat_channel);
		}
		if (isFrom && index == -1)
			result = null;
		return result;
	}

	/**
	 * Same mapping as resource ids, adding Telegram and a night Viber icon; with isFrom and no
	 * colon it returns -1.
	 */
	public int getChannelBitmapInt(String channelIdentifyer, boolean isFrom) {
		boolean isNightMode = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);
		int result = isNightMode ? R.raw.ic_email_white : R.raw.profile_email;
		int index = channelIdentifyer.indexOf(':');
		if (index != -1) {
			String channel = channelIdentifyer.substring(0, index);
			if ("Viber".equals(channel))
				result = isNightMode ? R.raw.ic_viber_night : R.raw.ic_viber;
			else if ("Telegram".equals(channel))
				result = R.raw.ic_telegram_night;
			else if ("FacebookMessenger".equals(channel))
				result = R.raw.ic_messenger_night;
			else if ("Facebook".equals(channel))
				result = R.raw.ic_facebook;
			else if ("Twitter".equals(channel))
				result = R.raw.ic_twitter;
			else if ("WebChat".equals(channel))
				result = R.raw.ic_chat_channel;
		}
		if (isFrom && index == -1)
			result = -1;
		return result;
	}

	public Bitmap getM1ResourceOnLineStateSvg(int stateOnline) {
		// The cast holds because, with the flag true, the other overload returns a Bitmap or null.
		return (Bitmap) getM1ResourceOnLineStateSvg(stateOnline, true);
	}

	/**
	 * With no network it gives null in both modes. States 1 and 5 to 8 map to the online icon and
	 * all others to -1. As a bitmap, that -1 reaches svgToBitmap(int, boolean), which returns null
	 * for ids of 0 or less, so the caller gets null.
	 */
	public Object getM1ResourceOnLineStateSvg(int stateOnline, boolean isBitmap) {
		int result = R.raw.ic_online;
		if (!Connectivity.isConnected(ClientSingleton.getApplicationContext()))
			return null;
		switch (stateOnline) {
		case 1:
		case 5:
		case 6:
		case 7:
		case 8:
			break;
		default:
			result = -1;
			break;
		}
		if (isBitmap)
			return getSvgBitmap(result);
		return result;
	}

	public Bitmap getResourceMenuStateIcon(int stateOnline) {
		return (Bitmap) getResourceMenuStateIcon(stateOnline, true);
	}

	/**
	 * States 3 and 5 to 8 share the busy icon; 4 and unlisted states keep the offline icon.
	 */
	public Object getResourceMenuStateIcon(int stateOnline, boolean isBitmap) {
		int result = R.raw.ic_status_offline;
		switch (stateOnline) {
		case 0:
			result = R.raw.ic_status_offline;
			break;
		case 1:
			result = R.raw.ic_status_online;
			break;
		case 2:
			result = R.raw.ic_status_away;
			break;
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
			result = R.raw.ic_status_busy;
			break;
		default:
			break;
		}
		if (isBitmap)
			return getSvgBitmap(result);
		return result;
	}

	public Bitmap getITResourceMenuStateIcon(int stateOnline) {
		return (Bitmap) getITResourceMenuStateIcon(stateOnline, true);
	}

	/**
	 * Same state mapping as getResourceMenuStateIcon, with each icon replaced by its night variant
	 * under the dark theme.
	 */
	public Object getITResourceMenuStateIcon(int stateOnline, boolean isBitmap) {
		boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);
		int result;
		if (!isDarkTheme)
			result = R.raw.it_status_offline;
		else
			result = R.raw.it_status_offline_night;
		switch (stateOnline) {
		case 0:
			if (!isDarkTheme)
				result = R.raw.it_status_offline;
			else
				result = R.raw.it_status_offline_night;
			break;
		case 1:
			if (!isDarkTheme)
				result = R.raw.it_status_online;
			else
				result = R.raw.it_status_online_night;
			break;
		case 2:
			if (!isDarkTheme)
				result = R.raw.it_status_away;
			else
				result = R.raw.it_status_away_night;
			break;
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
			if (!isDarkTheme)
				result = R.raw.it_status_busy;
			else
				result = R.raw.it_status_busy_night;
			break;
		default:
			break;
		}
		if (isBitmap)
			return getSvgBitmap(result);
		return result;
	}

	public Bitmap getResourcePBXStateSvg(int stateOnline) {
		return (Bitmap) getResourcePBXStateSvg(stateOnline, true);
	}

	/**
	 * -1 and 4 map to no icon, which becomes null as a bitmap through svgToBitmap's id check.
	 * States 3 and 8 share the away icon with 2, and unlisted states also get it.
	 */
	public Object getResourcePBXStateSvg(int stateOnline, boolean isBitmap) {
		int result;
		switch (stateOnline) {
		case -1:
		case 4:
			result = -1;
			break;
		case 0:
			result = R.raw.status_offline;
			break;
		case 1:
			result = R.raw.status_online;
			break;
		case 2:
			result = R.raw.status_away;
			break;
		case 3:
		case 8:
			result = R.raw.status_away;
			break;
		case 5:
			result = R.raw.status_fwd;
			break;
		case 6:
			result = R.raw.arrowup_blue;
			break;
		case 7:
			result = R.raw.arrowdown_red;
			break;
		default:
			result = R.raw.status_away;
			break;
		}
		if (isBitmap)
			return getSvgBitmap(result);
		return result;
	}

	/**
	 * Works through the singleton's ImageCache rather than this one. A contact is removed by
	 * userID. A session is removed by its id when it has an avatar; otherwise, if it has exactly
	 * one party with an avatar, by that party's userID. Any entity that is not a ContactInfo is
	 * cast to SessionInfo, so other types throw ClassCastException.
	 */
	public void removeAvatar(Object entity) throws Exception {
		if (entity instanceof ContactInfo) {
			ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo) entity).getUserID());
		} else {
			SessionInfo sessionInfo = (SessionInfo) entity;
			if (sessionInfo.hasAvatar())
				ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(sessionInfo.getSessionId());
			else if (sessionInfo.getParties().size() == 1
					&& sessionInfo.getParties().get(0).hasAvatar())
				ClientSingleton.getClassSingleton().getImageCache()
						.removeAvatarBitmap(sessionInfo.getParties().get(0).getUserID());
		}
	}
}
