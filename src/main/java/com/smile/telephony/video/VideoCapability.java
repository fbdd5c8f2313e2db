package com.smile.telephony.video;

import com.smile.telephony.codec.video.H264;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One video format of an SDP media description: the codec (rtpmap encoding name), its RTP payload
 * type, its fmtp parameters and its RTCP feedback (rtcp-fb: "nack", "nack pli", "ccm fir",
 * "ccm tmmbr" ...). Picture sizes are "WxH" strings, indexed by FORMATS (landscape) and FORMATS_P
 * (portrait), smallest first.
 */
public class VideoCapability {
	public static final String[] FORMATS = {"128x96", "176x144", "320x240", "352x288", "640x480", "704x576", "1024x768", "1280x720", "1920x1080"};
	public static final String[] FORMATS_P = {"96x128", "144x176", "240x320", "288x352", "480x640", "576x704", "768x1024", "720x1280", "1080x1920"};
	/** profile-level-id of the default H.264 capability at each capability level. */
	private static final String[] H264_LEVELS = {"42e00a", "42e00b", "42e015", "42e01e", "42e01f"};
	private static final String[] FEEDBACK = {"nack", "nack pli", "ccm fir", "ccm tmmbr"};

	private final String codec;
	private final int rtpType;
	private final Hashtable<String, String> parameters = new Hashtable<String, String>();
	private final Vector<String> capabilities = new Vector<String>();

	/** fmtp as in SDP ("profile-level-id=42e01f;packetization-mode=1"), or null. */
	public VideoCapability(String codec, int rtpType, String fmtp, Collection<String> feedback) {
		this.codec = codec;
		this.rtpType = rtpType;
		if (fmtp != null) {
			for (String p : fmtp.split(";")) {
				int e = p.indexOf('=');
				if (e > 0) {
					parameters.put(p.substring(0, e).trim(), p.substring(e + 1).trim());
				}
			}
		}
		if (feedback != null) {
			capabilities.addAll(feedback);
		}
	}

	/** H.264 (capability level 4), H.263+ and H.263, all with NACK, PLI, FIR and TMMBR. */
	public static Vector getDefaultCapabilities() {
		Vector v = new Vector();
		v.add(getDefaultCapabilities(4));
		v.add(new VideoCapability("H263-1998", 97, "CIF=1;QCIF=1", java.util.Arrays.asList(FEEDBACK)));
		v.add(new VideoCapability("H263", 34, "CIF=1;QCIF=1", java.util.Arrays.asList(FEEDBACK)));
		return v;
	}

	/** H.264 baseline, packetization mode 1, up to level 3.1 (capability level 4) down to level 1 (0). */
	public static VideoCapability getDefaultCapabilities(int level) {
		level = Math.max(0, Math.min(level, H264_LEVELS.length - 1));
		return new VideoCapability("H264", 96, "profile-level-id=" + H264_LEVELS[level] + ";packetization-mode=1", java.util.Arrays.asList(FEEDBACK));
	}

	public String getCodec() {
		return codec;
	}

	/** 1 H.263 (RFC 2190), 2 H.263+ (RFC 4629), 4 H.264; 0 for any other codec. */
	public int getCodecType() {
		if ("H264".equalsIgnoreCase(codec)) {
			return 4;
		}
		if ("H263-1998".equalsIgnoreCase(codec) || "H263-2000".equalsIgnoreCase(codec)) {
			return 2;
		}
		return "H263".equalsIgnoreCase(codec) ? 1 : 0;
	}

	public int getRTPType() {
		return rtpType;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/** The fmtp parameters as SDP writes them; "" when there are none. */
	public String getFmtp() {
		StringBuilder sb = new StringBuilder();
		for (Enumeration<String> e = parameters.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			sb.append(sb.length() > 0 ? ";" : "").append(k).append('=').append(parameters.get(k));
		}
		return sb.toString();
	}

	/** The rtcp-fb values. */
	public Vector<String> getCapabilities() {
		return capabilities;
	}

	public boolean hasCapability(String feedback) {
		return capabilities.contains(feedback);
	}

	/** H.264: level_idc of profile-level-id (level 1 when absent), 27 for level 1b. */
	private int getLevel() {
		String pl = parameters.get("profile-level-id");
		if (pl == null) {
			return 10;
		}
		int v = Integer.parseInt(pl, 16);
		int level = v & 0xFF;
		return level == 9 || level == 11 && (v & 0x1000) != 0 ? 27 : level;
	}

	/** Bit/s: max-br (H.264) or MaxBR (H.263), else the level's limit or the largest picture's suggestion. */
	public int getMaxBitrate() {
		String br = parameters.get(getCodecType() == 4 ? "max-br" : "MaxBR");
		if (br != null) {
			return Integer.parseInt(br) * (getCodecType() == 4 ? 1000 : 100);
		}
		return getCodecType() == 4 ? H264.getMaxBr(getLevel()) : getSuggestedBitrate(FORMATS[getMaxFormatIndex()]);
	}

	/** Largest picture the far end takes: the H.264 level's, or H.263 CIF when offered, else QCIF. */
	private int getMaxFormatIndex() {
		if (getCodecType() == 4) {
			return H264.getMaxFormatIndex(getLevel());
		}
		return getFormatIndex(parameters.get("CIF") != null ? "352x288" : "176x144");
	}

	/** Largest format index whose suggested bitrate fits rate, within this capability. */
	public int getMaxFormatIndex(double rate) {
		int i = getMaxFormatIndex();
		while (i > 0 && getSuggestedBitrate(FORMATS[i]) > rate) {
			i--;
		}
		return i;
	}

	/** Largest format index that one of the capabilities takes. */
	public static int getMaxFormatIndex(Vector capabilities) {
		int max = 0;
		for (Object c : capabilities) {
			max = Math.max(max, ((VideoCapability) c).getMaxFormatIndex());
		}
		return max;
	}

	/** Index of format in FORMATS, else in FORMATS_P; -1 when in neither. */
	public static int getFormatIndex(String format) {
		int i = getFormatIndex(format, true);
		return i != -1 ? i : getFormatIndex(format, false);
	}

	public static int getFormatIndex(String format, boolean landscape) {
		return java.util.Arrays.asList(landscape ? FORMATS : FORMATS_P).indexOf(format);
	}

	/** Bit/s for a picture size: 2.5 bits a pixel a frame, e.g. 768000 for 640x480; 640x480's for an unknown or null format. */
	public static int getSuggestedBitrate(String format) {
		int i = format == null ? -1 : getFormatIndex(format);
		String f = i == -1 ? "640x480" : FORMATS[i];
		int x = f.indexOf('x');
		return Integer.parseInt(f.substring(0, x)) * Integer.parseInt(f.substring(x + 1)) * 5 / 2;
	}

	/** Same codec type: a transmitter of one feeds a receiver of the other. */
	public boolean isCompatible(VideoCapability other) {
		return getCodecType() == other.getCodecType();
	}

	/** Same codec and parameters: packets pass unchanged between the two. */
	public boolean equals(Object o) {
		return o instanceof VideoCapability && codec.equalsIgnoreCase(((VideoCapability) o).codec) && parameters.equals(((VideoCapability) o).parameters);
	}

	public int hashCode() {
		return codec.toUpperCase().hashCode() ^ parameters.hashCode();
	}

	public String toString() {
		return codec + "/" + rtpType + " " + getFmtp() + " " + capabilities;
	}
}
