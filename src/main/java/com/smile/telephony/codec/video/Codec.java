package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.util.Hashtable;

import smile.util.ResourceStore;

/**
 * A video encoder or decoder (setDirection) working in the native library videocodec on
 * libavcodec. An encoder takes raw pictures of the frame size in the pixel format set by the
 * "pixel_format" parameter and gives coded pictures; a decoder takes coded pictures and gives raw
 * ones in its image format (setImageFmt, or the "pixel_format" parameter), scaled to the image size
 * when one is set.
 */
public abstract class Codec {
	/** Largest coded piece an H.263 encoder puts between two GOB starts, to fit one RTP packet. */
	public static final int PAYLOAD_SIZE = 1200;
	private static final int SWS_FAST_BILINEAR = 1, SWS_BICUBIC = 4;

	static {
		// A load failure is only printed; the first native call then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("videocodec");
		} catch (Throwable t) {
			System.out.println(t);
		}
	}

	private static native long nOpen(boolean encoder, int codec, int width, int height, int bitrate, int fps, int keyint, int profile, int level, int payload);
	private static native void nClose(long handle);
	private static native byte[] nEncode(long handle, byte[] data, int len, String pixfmt, boolean key, int flags);
	private static native byte[] nDecode(long handle, byte[] data, int len, int outw, int outh, String pixfmt, int flags, int[] info);

	protected VideoCapability capability;
	protected int profile, level;
	private long handle;
	private boolean encoder;
	private int width, height, outWidth, outHeight, imageWidth, imageHeight;
	private int bitRate, frameRate = 30, keyRate;
	private String imageFormat;
	private float aspectRatio;
	private volatile boolean key;
	private boolean error, noReference, corrupted;
	private Hashtable<String, String> params = new Hashtable<String, String>();
	private int[] info = new int[7];

	/**
	 * An encoder (encoder true) or decoder of the capability's codec: H264 for codec type 4, H263
	 * otherwise.
	 */
	public static Codec getCodec(VideoCapability vc, boolean encoder) {
		Codec c = vc.getCodecType() == 4 ? new H264() : new H263(vc.getCodecType() == 2);
		c.capability = vc;
		c.setDirection(encoder);
		return c;
	}

	/** The native codec: 0 H.263, 1 H.263+, 2 H.264. */
	protected abstract int getCodecId();

	public VideoCapability getVideoCapability() {
		return capability;
	}

	public void setDirection(boolean encoder) {
		this.encoder = encoder;
	}

	public void setFrameSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public int getBitRate() {
		return bitRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	/** Frames from one key frame to the next. */
	public void setKeyRate(int keyRate) {
		this.keyRate = keyRate;
	}

	/** The next picture encoded is a key frame. */
	public void setKey() {
		key = true;
	}

	/** "pixel_format": the encoder's input or decoder's output format; "resize_method": "fast_bilinear" or bicubic. */
	public void setParam(String name, String value) {
		params.put(name, value);
	}

	/** Output size and pixel format of the decoder; a size of 0 keeps the decoded size, a null format the current one. */
	public synchronized void setImageFmt(int width, int height, String pixFmt) {
		imageWidth = width;
		imageHeight = height;
		if (pixFmt != null) {
			imageFormat = pixFmt;
		}
	}

	public synchronized boolean open_codec() {
		close_codec();
		handle = nOpen(encoder, getCodecId(), width, height, bitRate, frameRate, keyRate, profile, level, PAYLOAD_SIZE);
		ResourceStore.toLog(this + " open_codec " + width + "x" + height + " bitrate=" + bitRate + " fps=" + frameRate + " handle=" + handle);
		return handle != 0;
	}

	public synchronized void close_codec() {
		if (handle != 0) {
			nClose(handle);
		}
		handle = 0;
	}

	public byte[] process(byte[] data) {
		return process(data, data.length);
	}

	/**
	 * Encodes a raw picture (null while the encoder holds it back) or decodes a coded one (null on a
	 * decoding error, empty when no picture came out).
	 */
	public synchronized byte[] process(byte[] data, int len) {
		if (handle == 0) {
			return null;
		}
		int flags = "fast_bilinear".equals(params.get("resize_method")) ? SWS_FAST_BILINEAR : SWS_BICUBIC;
		if (encoder) {
			boolean k = key;
			key = false;
			return nEncode(handle, data, len, params.get("pixel_format"), k, flags);
		}
		byte[] out = nDecode(handle, data, len, imageWidth, imageHeight, getPixelFormat(), flags, info);
		error = info[0] == 2;
		corrupted = info[0] == 3;
		noReference = info[0] == 4;
		if (info[0] == 0 || info[0] == 3) {
			width = info[1];
			height = info[2];
			outWidth = info[3];
			outHeight = info[4];
			float sar = info[5] > 0 && info[6] > 0 ? (float) info[5] / info[6] : 1;
			aspectRatio = sar * width / height;
		}
		return out;
	}

	/** Frame size: of the encoder, or of the last decoded picture. */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getOutWidth() {
		return outWidth;
	}

	public int getOutHeight() {
		return outHeight;
	}

	/** Displayed width over height; 0 while unknown. */
	public float getAspectRatio() {
		return encoder ? (height == 0 ? 0 : (float) width / height) : aspectRatio;
	}

	/** The decoder's output pixel format: the image format, else the "pixel_format" parameter, else YUV420P. */
	public String getPixelFormat() {
		String f = imageFormat != null ? imageFormat : params.get("pixel_format");
		return f != null ? f : "YUV420P";
	}

	public boolean isError() {
		return error;
	}

	public boolean isNoReference() {
		return noReference;
	}

	public boolean isCorruptedFrame() {
		return corrupted;
	}

	public String toString() {
		return getClass().getSimpleName() + (encoder ? " encoder" : " decoder");
	}
}
