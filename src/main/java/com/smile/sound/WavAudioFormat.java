package com.smile.sound;

/**
 * The sample format of a WAVE file: its format tag (1 = PCM), sample rate, channels and bits per
 * sample.
 */
public class WavAudioFormat
{
  public static final int WAVE_FORMAT_PCM = 1;

  /** 16-bit linear PCM, 8000 Hz, mono: the phone's own audio. */
  public static final WavAudioFormat PCM_LINEAR16 = new WavAudioFormat(WAVE_FORMAT_PCM, 8000, 1, 16);

  private final int formatTag;
  private final int sampleRate;
  private final int channels;
  private final int bitsPerSample;

  public WavAudioFormat(int formatTag, int sampleRate, int channels, int bitsPerSample)
  {
    this.formatTag = formatTag;
    this.sampleRate = sampleRate;
    this.channels = channels;
    this.bitsPerSample = bitsPerSample;
  }

  public int getFormatTag()
  {
    return formatTag;
  }

  public int getSampleRate()
  {
    return sampleRate;
  }

  public int getChannels()
  {
    return channels;
  }

  public int getBitsPerSample()
  {
    return bitsPerSample;
  }

  /** Bytes of one sample on all channels. */
  public int getBlockAlign()
  {
    return channels * ((bitsPerSample + 7) / 8);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof WavAudioFormat))
      return false;
    WavAudioFormat f = (WavAudioFormat)o;
    return formatTag == f.formatTag && sampleRate == f.sampleRate
      && channels == f.channels && bitsPerSample == f.bitsPerSample;
  }

  public int hashCode()
  {
    return ((formatTag * 31 + sampleRate) * 31 + channels) * 31 + bitsPerSample;
  }

  public String toString()
  {
    return "WAVE format " + formatTag + " " + sampleRate + " Hz " + channels + " ch " + bitsPerSample + " bit";
  }
}
