/*
 * Reads a RIFF/WAVE header from a stream and positions the stream at the samples. It checks the
 * RIFF and WAVE signatures, then walks the little-endian chunks. It records the "fmt " chunk's
 * format and the data chunk's length in the header, skipping all other chunks. It then returns a
 * stream limited to the data chunk.
 */
package com.smile.sound;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the header of a RIFF/WAVE stream.
 */
public class WaveParser
{
  /**
   * Reads the chunks up to "data" into header (format and data length), skipping any others, and
   * returns the stream of the samples, which ends with the data chunk (where the header gives
   * its length).
   */
  public InputStream parseWavHeader(InputStream in, wavFormatHeader header) throws IOException
  {
    // DataInputStream does not buffer, so the samples can still be read from in directly.
    DataInputStream din = new DataInputStream(in);
    byte[] tag = new byte[4];
    din.readFully(tag);
    if (!"RIFF".equals(new String(tag, "US-ASCII")))
      throw new IOException("Not a RIFF file");
    // The RIFF size is not checked; chunks are read until "data" appears.
    readInt(din);
    din.readFully(tag);
    if (!"WAVE".equals(new String(tag, "US-ASCII")))
      throw new IOException("Not a WAVE file");
    while (true)
    {
      din.readFully(tag);
      String id = new String(tag, "US-ASCII");
      // Read as a signed int, so sizes of 2^31 or more come out negative.
      int size = readInt(din);
      if (id.equals("data"))
      {
        if (header.getAudioFormat() == null)
          throw new IOException("No fmt chunk before data");
        header.setDataLength(size);
        // A zero or negative size returns the raw stream, which is limited only by its own end.
        return size > 0 ? new DataStream(in, size) : in;
      }
      // Chunks are padded to even length, so a size of 17 leaves 18 bytes to skip.
      int left = size + (size & 1);
      if (id.equals("fmt "))
      {
        if (size < 16)
          throw new IOException("Short fmt chunk: " + size);
        // The byte rate and block align that follow are read and dropped.
        int formatTag = readShort(din);
        int channels = readShort(din);
        int sampleRate = readInt(din);
        readInt(din);
        readShort(din);
        int bits = readShort(din);
        header.setAudioFormat(new WavAudioFormat(formatTag, sampleRate, channels, bits));
        // Any bytes of the chunk beyond the first 16 are skipped by the loop below.
        left -= 16;
      }
      // skipBytes may skip fewer bytes than asked, and 0 means the stream ended inside the chunk.
      for (int n; left > 0; left -= n)
        if ((n = din.skipBytes(left)) <= 0)
          throw new IOException("Truncated " + id + " chunk");
    }
  }

  private static int readShort(DataInputStream in) throws IOException
  {
    // DataInputStream reads big-endian, so the bytes are reversed and the value is masked to an
    // unsigned 16-bit number.
    return Short.reverseBytes(in.readShort()) & 0xFFFF;
  }

  private static int readInt(DataInputStream in) throws IOException
  {
    return Integer.reverseBytes(in.readInt());
  }

  /** The samples of the data chunk, not what may follow it. */
  static class DataStream extends FilterInputStream
  {
    private long left;

    DataStream(InputStream in, long length)
    {
      super(in);
      left = length;
    }

    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      // Reports the end of the stream once the chunk is used up, even if the underlying stream has
      // more bytes.
      if (left <= 0)
        return -1;
      int n = in.read(b, off, (int)Math.min(len, left));
      if (n > 0)
        left -= n;
      return n;
    }

    public long skip(long n) throws IOException
    {
      // Skips and reads are capped at the bytes left in the chunk.
      n = in.skip(Math.min(n, left));
      left -= n;
      return n;
    }

    public int available() throws IOException
    {
      return (int)Math.min(in.available(), left);
    }
  }
}
