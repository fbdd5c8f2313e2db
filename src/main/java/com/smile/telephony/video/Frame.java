/*
 * Carries a frame's bytes with its timestamp and, where given, its size, row stride and pixel
 * format.
 */
package com.smile.telephony.video;

/**
 * One video frame, raw or encoded, stamped on the 90 kHz RTP clock (32-bit, unsigned).
 */
public class Frame {
	public long timestamp;
	public int width, height;
	public String pixformat;
	/**
	 * Bytes per row, which can exceed the width times the pixel size.
	 */
	public int bytesPerRow;
	private byte[] data;
	private boolean key;

	public Frame(byte[] data, long timestamp) {
		this.data = data;
		this.timestamp = timestamp;
	}

	public Frame(byte[] data, long timestamp, int width, int height, int bytesPerRow) {
		this(data, timestamp);
		this.width = width;
		this.height = height;
		this.bytesPerRow = bytesPerRow;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public boolean isKey() {
		return key;
	}

	/**
	 * The key flag can be set but never cleared.
	 */
	public void setKey() {
		key = true;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
