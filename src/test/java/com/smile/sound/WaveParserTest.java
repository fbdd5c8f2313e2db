/*
 * Checks that WavAudioFormat headers written by wavFormatHeader parse back through WaveParser. A
 * PCM_LINEAR16 header can get its lengths patched afterwards by updateHeader or set beforehand by
 * setDataLength; both must give byte-identical files that parse back to the same format. A
 * hand-built RIFF file with extra chunks must parse to its format and leave only the data chunk's
 * samples in the stream.
 */
package com.smile.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class WaveParserTest {
  private final byte[] samples = {1, 2, 3, 4, 5, 6};

  /**
   * parseWavHeader fills header and returns a stream that starts at the samples; comparing
   * readAllBytes() with samples also proves that reading stops at the data chunk's length.
   */
  private static WavAudioFormat parse(byte[] file, byte[] samples) throws Exception {
    wavFormatHeader header = new wavFormatHeader();
    InputStream in = new WaveParser().parseWavHeader(new ByteArrayInputStream(file), header);
    assertArrayEquals(samples, in.readAllBytes());
    return header.getAudioFormat();
  }

  @Test
  public void writtenHeaderIsReadBack() throws Exception {
    // as the answering machine records: header first, lengths filled in at the end
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write(new wavFormatHeader(WavAudioFormat.PCM_LINEAR16).toByteArray());
    file.write(samples);
    byte[] data = file.toByteArray();
    wavFormatHeader.updateHeader(data);
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size field at offset 4 counts the whole file except the "RIFF" tag and the size
    // field itself.
    assertEquals(data.length - 8, b.getInt(4));
    // Offset 28 is the fmt chunk's byte-rate field.
    assertEquals(16000, b.getInt(28));
    // Offset 40 holds the data chunk's size, 6 here, so the samples start at byte 44.
    assertEquals(samples.length, b.getInt(40));
    assertEquals(WavAudioFormat.PCM_LINEAR16, parse(data, samples));

    // as the voice recorder writes: the length known beforehand
    wavFormatHeader header = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
    header.setDataLength(samples.length);
    file.reset();
    file.write(header.toByteArray());
    file.write(samples);
    assertArrayEquals(data, file.toByteArray());
  }

  @Test
  public void otherChunksAreSkipped() throws Exception {
    // 22050 Hz stereo 8-bit, an 18-byte fmt chunk, an odd-sized LIST chunk (padded) before data
    // and 4 bytes after it
    ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    // The fmt body is 18 bytes: format 1, 2 channels, 22050 Hz, 44100 bytes/s (22050 × 2 × 1),
    // block 2, 8 bits, then a zero extension size; LIST declares 3 bytes but 4 follow, the pad to
    // an even size.
    b.put("RIFF".getBytes()).putInt(56).put("WAVEfmt ".getBytes()).putInt(18)
        .putShort((short) 1).putShort((short) 2).putInt(22050).putInt(44100).putShort((short) 2)
        .putShort((short) 8).putShort((short) 0).put("LIST".getBytes()).putInt(3).put(new byte[4])
        .put("data".getBytes()).putInt(2).put(new byte[] {9, 8});
    assertEquals(new WavAudioFormat(1, 22050, 2, 8), parse(b.array(), new byte[] {9, 8}));
  }
}
