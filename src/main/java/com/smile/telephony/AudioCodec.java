package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.codec.ALaw;
import com.smile.telephony.codec.Linear16;
import com.smile.telephony.codec.ULaw;

import java.util.HashMap;
import java.util.Map;

/**
 * Audio codec description and registry. The id is the codec number used in capability words (bits
 * 8-15); frame size is in bytes and frame time in ms of one frame; getClockRate is the RTP clock rate in
 * Hz. Subclasses that convert (Linear16, ALaw, ULaw, Opus) override encode and decode, which work on
 * 16-bit little-endian linear PCM at 8 kHz.
 */
public class AudioCodec {

	public static final AudioCodec PCM16LINEAR = new Linear16();
	public static final AudioCodec T38UDP = new AudioCodec(98, "T38UDP", 256, 160, 20, 8000);
	public static final AudioCodec OPUSNB = new AudioCodec(110, "OPUS", 110, 160, 10, 48000);
	private static final AudioCodec G723 = new AudioCodec(1, "G723", 4, 24, 30, 8000);
	private static final AudioCodec G729 = new AudioCodec(12, "G729", 18, 10, 10, 8000);
	private static final WavAudioFormat ALAW = new WavAudioFormat(6, 8000, 1, 8);
	private static final WavAudioFormat ULAW = new WavAudioFormat(7, 8000, 1, 8);

	private int id;
	private String name;
	private int payloadType;
	private int frameSize;
	private int frameTime;
	private int clockRate;
	private Map parameters;

	protected AudioCodec(int id, String name, int payloadType, int frameSize, int frameTime, int clockRate) {
		this.id = id;
		this.name = name;
		this.payloadType = payloadType;
		this.frameSize = frameSize;
		this.frameTime = frameTime;
		this.clockRate = clockRate;
	}

	public AudioCodec(AudioCodec codec) {
		this(codec.id, codec.name, codec.payloadType, codec.frameSize, codec.frameTime, codec.clockRate);
		if (codec.parameters != null)
			parameters = new HashMap(codec.parameters);
	}

	/**
	 * @return a new instance of the codec with this id, or null if the id is unknown.
	 */
	public static AudioCodec getAudioCodec(int id) {
		switch (id) {
		case 5:
			return new ALaw();
		case 9:
			return new ULaw();
		case 128:
			return new Linear16();
		}
		for (AudioCodec c : new AudioCodec[] { T38UDP, OPUSNB, G723, G729 })
			if (c.id == id)
				return new AudioCodec(c);
		return null;
	}

	public static AudioCodec getAudioCodec(WavAudioFormat format) {
		if (WavAudioFormat.PCM_LINEAR16.equals(format))
			return new Linear16();
		if (ALAW.equals(format))
			return new ALaw();
		if (ULAW.equals(format))
			return new ULaw();
		return null;
	}

	public static WavAudioFormat getWavAudioFormat(AudioCodec codec) {
		switch (codec.id) {
		case 5:
			return ALAW;
		case 9:
			return ULAW;
		case 128:
			return WavAudioFormat.PCM_LINEAR16;
		}
		return null;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	public int getFrameSize() {
		return frameSize;
	}

	/**
	 * @return bytes of the given number of frames.
	 */
	public int getFrameSize(int frames) {
		return frameSize * frames;
	}

	public int getFrameTime() {
		return frameTime;
	}

	/**
	 * @return ms of the given number of frames.
	 */
	public int getFrameTime(int frames) {
		return frameTime * frames;
	}

	public int getClockRate() {
		return clockRate;
	}

	/**
	 * Frames a converter handles at once.
	 */
	public int getBufferDepth() {
		return 2;
	}

	public Map getParameters() {
		return parameters;
	}

	public void setParameters(Map parameters) {
		this.parameters = parameters;
	}

	public boolean isFax() {
		return payloadType == 256;
	}

	/**
	 * @return true if one of the codecs is this codec.
	 */
	public boolean match(AudioCodec[] codecs) {
		if (codecs != null)
			for (int i = 0; i < codecs.length; i++)
				if (equals(codecs[i]))
					return true;
		return false;
	}

	/**
	 * Encodes linear PCM in into out. @return bytes written, -1 if this codec cannot encode.
	 */
	public int encode(byte[] in, byte[] out) {
		return -1;
	}

	/**
	 * Decodes in into linear PCM in out. @return bytes written, -1 if this codec cannot decode.
	 */
	public int decode(byte[] in, byte[] out) {
		return -1;
	}

	/**
	 * Frees what the codec holds; the table codecs hold nothing.
	 */
	public void release() {
	}

	public boolean equals(Object o) {
		return o instanceof AudioCodec && ((AudioCodec) o).id == id;
	}

	public int hashCode() {
		return id;
	}

	public String toString() {
		return name + "/" + payloadType;
	}
}
