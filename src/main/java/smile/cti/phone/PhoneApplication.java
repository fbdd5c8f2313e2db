package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import smile.util.ResourceStore;

/**
 * An application that takes over a line's audio in place of the device: the PhoneDevice hands it
 * the line's streams as the call connects, and its thread starts once it has both of them.
 * terminate stops it.
 */
public class PhoneApplication extends Thread
{
  protected PhoneLine line;
  protected InputStream input;
  protected OutputStream output;
  protected volatile boolean running;

  public PhoneApplication(PhoneLine line)
  {
    super("PhoneApplication " + line);
    this.line = line;
    setDaemon(true);
  }

  public PhoneLine getLine()
  {
    return line;
  }

  public synchronized void setInputStream(InputStream input)
  {
    this.input = input;
    startIfReady();
  }

  public synchronized void setOutputStream(OutputStream output)
  {
    this.output = output;
    startIfReady();
  }

  private void startIfReady()
  {
    if (input != null && output != null && getState() == State.NEW)
    {
      running = true;
      start();
    }
  }

  public void terminate()
  {
    running = false;
    interrupt();
  }

  /**
   * Sends a WAV file to the stream as 16-bit linear PCM, at the pace it plays, until its end or
   * until the application is terminated.
   */
  public void playFile(String filename, OutputStream out) throws Exception
  {
    InputStream is = new FileInputStream(filename);
    try
    {
      wavFormatHeader header = new wavFormatHeader();
      is = new WaveParser().parseWavHeader(is, header);
      WavAudioFormat format = header.getAudioFormat();
      if (!format.equals(WavAudioFormat.PCM_LINEAR16))
      {
        is = new AudioConverter().getInputStream(is, format, new WavAudioFormat[] {WavAudioFormat.PCM_LINEAR16});
      }
      // 160 bytes of 16-bit samples at 8 kHz are 10 ms.
      byte[] buf = new byte[320];
      long start = System.currentTimeMillis(), sent = 0;
      int n;
      while (running && (n = is.read(buf)) != -1)
      {
        out.write(buf, 0, n);
        sent += n;
        long wait = start + sent / 16 - System.currentTimeMillis();
        if (wait > 0)
          Thread.sleep(wait);
      }
    }
    catch (InterruptedException e)
    {
      ResourceStore.toLog("playFile " + filename + " stopped");
    }
    finally
    {
      is.close();
    }
  }
}
