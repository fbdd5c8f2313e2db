package smile.android.api.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes images scaled down to the size they are shown at and scales bitmaps to a target size,
 * either cropping to fill it (CROP) or fitting inside it with the aspect ratio kept (FIT).
 */
public class ScalingUtilities {

	/**
	 * Size of a link preview image; smaller previews are scaled up to it.
	 */
	public static final int MAX_WIDTH = 640;
	public static final int MAX_HEIGHT = 480;

	public enum ScalingLogic {
		CROP, FIT
	}

	/**
	 * CROP gives exactly dstWidth x dstHeight from the centre of the source; FIT gives the largest
	 * size with the source's aspect ratio that fits in dstWidth x dstHeight, e.g. 400x200 into
	 * 100x100 gives 100x50. The source is left as it is.
	 */
	public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
		int w = src.getWidth();
		int h = src.getHeight();
		Rect srcRect = new Rect(0, 0, w, h);
		if (logic == ScalingLogic.CROP) {
			if ((float) w / h > (float) dstWidth / dstHeight) {
				int cropWidth = (int) (h * (float) dstWidth / dstHeight);
				srcRect.left = (w - cropWidth) / 2;
				srcRect.right = srcRect.left + cropWidth;
			} else {
				int cropHeight = (int) (w * (float) dstHeight / dstWidth);
				srcRect.top = (h - cropHeight) / 2;
				srcRect.bottom = srcRect.top + cropHeight;
			}
		} else {
			float scale = Math.min((float) dstWidth / w, (float) dstHeight / h);
			dstWidth = Math.max(1, Math.round(w * scale));
			dstHeight = Math.max(1, Math.round(h * scale));
		}
		Bitmap scaled = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, dstWidth, dstHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/**
	 * The largest power of two that still decodes the image (bounds in options) at no less than
	 * reqWidth x reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * The width that keeps the image's aspect ratio (bounds in options) at the given height.
	 */
	public static int calculateImageWidth(BitmapFactory.Options options, int newHeight) {
		return Math.max(1, Math.round((float) options.outWidth * newHeight / options.outHeight));
	}

	public static Bitmap extractThumbnail(String path, int width, int height) {
		return extractThumbnail(path, width, height, false);
	}

	/**
	 * Decodes the image file at about the asked size: cropped to exactly width x height when crop
	 * is set, otherwise fitted inside it (never enlarged). A width or height of -1 decodes the
	 * image at its own size. Gives null when the file is not a decodable image.
	 */
	public static Bitmap extractThumbnail(String path, int width, int height, boolean crop) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		boolean ownSize = width <= 0 || height <= 0;
		options.inJustDecodeBounds = false;
		options.inSampleSize = ownSize ? 1 : calculateInSampleSize(options, width, height);
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null || ownSize) {
			return decoded;
		}
		if (!crop && decoded.getWidth() <= width && decoded.getHeight() <= height) {
			return decoded;
		}
		Bitmap scaled = createScaledBitmap(decoded, width, height, crop ? ScalingLogic.CROP : ScalingLogic.FIT);
		decoded.recycle();
		return scaled;
	}
}
