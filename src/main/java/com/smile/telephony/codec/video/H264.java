package com.smile.telephony.codec.video;

import com.smile.telephony.video.VideoCapability;

import java.util.Vector;

/**
 * H.264, with the limits of its levels (ITU-T H.264 Table A-1). A level is its level_idc; level 1b
 * is 27.
 */
public class H264 extends Codec {
	// level_idc, max macroblocks a second, max frame size in macroblocks, max bitrate in kbit/s
	private static final int[][] LEVELS = {
		{10, 1485, 99, 64}, {27, 1485, 99, 128}, {11, 3000, 396, 192}, {12, 6000, 396, 384},
		{13, 11880, 396, 768}, {20, 11880, 396, 2000}, {21, 19800, 792, 4000}, {22, 20250, 1620, 4000},
		{30, 40500, 1620, 10000}, {31, 108000, 3600, 14000}, {32, 216000, 5120, 20000},
		{40, 245760, 8192, 20000}, {41, 245760, 8192, 50000}, {42, 522240, 8704, 50000},
		{50, 589824, 22080, 135000}, {51, 983040, 36864, 240000}};

	protected int getCodecId() {
		return 2;
	}

	/** profile_idc (66 baseline, 77 main, 100 high) and its constraint flags byte. */
	public void setProfile(int profile_idc, int profile_iop) {
		profile = profile_idc;
	}

	public void setLevel(int level_idc) {
		level = level_idc;
	}

	/** The level's row; an unknown level gives level 1's. */
	private static int[] limits(int level_idc) {
		for (int[] l : LEVELS) {
			if (l[0] == level_idc) {
				return l;
			}
		}
		return LEVELS[0];
	}

	/** Macroblocks in a picture of format "WxH". */
	private static int macroblocks(String format) {
		int x = format.indexOf('x');
		return ((Integer.parseInt(format.substring(0, x)) + 15) / 16) * ((Integer.parseInt(format.substring(x + 1)) + 15) / 16);
	}

	/** Max bitrate in bit/s. */
	public static int getMaxBr(int level_idc) {
		return limits(level_idc)[3] * 1000;
	}

	/** Max frames a second of format at the level; 0 when the picture is too large for it. */
	public static int getMaxFr(String format, int level_idc) {
		int[] l = limits(level_idc);
		int mbs = macroblocks(format);
		return mbs > l[2] ? 0 : l[1] / mbs;
	}

	/** VideoCapability.FORMATS that fit the level, largest first. */
	public static Vector getSupportedFormats(int level_idc) {
		Vector formats = new Vector();
		for (int i = getMaxFormatIndex(level_idc); i >= 0; i--) {
			formats.add(VideoCapability.FORMATS[i]);
		}
		return formats;
	}

	/** Index in VideoCapability.FORMATS of the largest format that fits the level. */
	public static int getMaxFormatIndex(int level_idc) {
		int i = VideoCapability.FORMATS.length - 1;
		while (i > 0 && getMaxFr(VideoCapability.FORMATS[i], level_idc) == 0) {
			i--;
		}
		return i;
	}
}
