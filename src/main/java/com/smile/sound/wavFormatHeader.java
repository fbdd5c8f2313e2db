package com.smile.sound;

/**
 * The 44-byte RIFF/WAVE header of a file with one "fmt " and one "data" chunk.
 */
public class wavFormatHeader
{
  private static final int LENGTH = 44;

  private WavAudioFormat format;
  private int dataLength;

  /** A header to be filled by WaveParser. */
  public wavFormatHeader()
  {
  }

  public wavFormatHeader(WavAudioFormat format)
  {
    this.format = format;
  }

  public WavAudioFormat getAudioFormat()
  {
    return format;
  }

  void setAudioFormat(WavAudioFormat format)
  {
    this.format = format;
  }

  public void setDataLength(int length)
  {
    dataLength = length;
  }

  public byte[] toByteArray()
  {
    byte[] b = new byte[LENGTH];
    put(b, 0, "RIFF");
    put(b, 8, "WAVE");
    put(b, 12, "fmt ");
    putInt(b, 16, 16, 4);
    putInt(b, 20, format.getFormatTag(), 2);
    putInt(b, 22, format.getChannels(), 2);
    putInt(b, 24, format.getSampleRate(), 4);
    putInt(b, 28, format.getSampleRate() * format.getBlockAlign(), 4);
    putInt(b, 32, format.getBlockAlign(), 2);
    putInt(b, 34, format.getBitsPerSample(), 2);
    put(b, 36, "data");
    putInt(b, 4, 36 + dataLength, 4);
    putInt(b, 40, dataLength, 4);
    return b;
  }

  /**
   * Sets the RIFF and data chunk lengths of a whole file in memory (header from toByteArray then
   * the samples) from its size.
   */
  public static void updateHeader(byte[] file)
  {
    putInt(file, 4, file.length - 8, 4);
    putInt(file, 40, file.length - LENGTH, 4);
  }

  private static void put(byte[] b, int offset, String tag)
  {
    for (int i = 0; i < 4; i++)
      b[offset + i] = (byte)tag.charAt(i);
  }

  /** Little-endian, as RIFF stores numbers. */
  private static void putInt(byte[] b, int offset, int value, int size)
  {
    for (int i = 0; i < size; i++)
      b[offset + i] = (byte)(value >> (8 * i));
  }
}
