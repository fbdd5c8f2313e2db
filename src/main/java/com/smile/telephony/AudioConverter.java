package com.smile.telephony;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.codec.Opus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import smile.util.ResourceStore;

/**
 * Builds converting streams between codecs through 16-bit linear PCM. Each method takes the first
 * codec of the list that can be converted, and returns null when none can.
 */
public class AudioConverter {

	/**
	 * @return a stream reading linear PCM from in and giving it in codec dest.
	 */
	public ConvertedInputStream getInputStream(InputStream in, AudioCodec dest) {
		return getInputStream(in, AudioCodec.PCM16LINEAR, new AudioCodec[] { dest });
	}

	/**
	 * @return a stream reading codec src from in and giving it in the first convertible dest.
	 */
	public ConvertedInputStream getInputStream(InputStream in, AudioCodec src, AudioCodec[] dests) {
		AudioCodec decoder = coder(src, 0);
		if (decoder != null)
			for (int i = 0; i < dests.length; i++) {
				AudioCodec encoder = dests[i] == null ? null : coder(dests[i], 1);
				if (encoder != null)
					return new ConvertedInputStream(in, decoder, encoder);
			}
		return null;
	}

	public ConvertedInputStream getInputStream(InputStream in, WavAudioFormat src, WavAudioFormat[] dests) {
		AudioCodec[] codecs = new AudioCodec[dests.length];
		for (int i = 0; i < dests.length; i++)
			codecs[i] = AudioCodec.getAudioCodec(dests[i]);
		AudioCodec codec = AudioCodec.getAudioCodec(src);
		return codec == null ? null : getInputStream(in, codec, codecs);
	}

	/**
	 * @return a stream taking the first convertible of srcs and writing linear PCM to out.
	 */
	public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec[] srcs) {
		return getOutputStream(out, AudioCodec.PCM16LINEAR, srcs);
	}

	/**
	 * @return a stream taking the first convertible of srcs and writing codec dest to out.
	 */
	public ConvertedOutputStream getOutputStream(OutputStream out, AudioCodec dest, AudioCodec[] srcs) {
		for (int i = 0; i < srcs.length; i++) {
			AudioCodec decoder = coder(srcs[i], 0);
			if (decoder != null) {
				AudioCodec encoder = coder(dest, 1);
				return encoder == null ? null : new ConvertedOutputStream(out, decoder, encoder);
			}
		}
		return null;
	}

	/**
	 * @return the length in ms of the audio in a WAV file.
	 */
	public static long getMediaDuration(File file) throws IOException {
		wavFormatHeader header = new wavFormatHeader();
		FileInputStream fis = new FileInputStream(file);
		InputStream in = fis;
		try {
			in = new WaveParser().parseWavHeader(fis, header);
			AudioCodec codec = AudioCodec.getAudioCodec(header.getAudioFormat());
			if (codec == null)
				throw new IOException("Unsupported media format");
			long bytes = 0;
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				bytes += n;
			return bytes * codec.getFrameTime() / codec.getFrameSize();
		} finally {
			in.close();
		}
	}

	/**
	 * @param inout 1 to encode, 0 to decode
	 * @return a codec that does the conversion work for c, or null if there is none.
	 */
	private static AudioCodec coder(AudioCodec c, int inout) {
		if (c.getClass() != AudioCodec.class)
			return c;
		if (c.equals(AudioCodec.OPUSNB))
			try {
				return Opus.getCodec(inout, c);
			} catch (Throwable t) {
				ResourceStore.toLog("AudioConverter: " + t);
				return null;
			}
		AudioCodec a = AudioCodec.getAudioCodec(c.getId());
		return a != null && a.getClass() != AudioCodec.class ? a : null;
	}
}
