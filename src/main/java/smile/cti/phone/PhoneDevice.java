/*
 * Connects a set of PhoneLine channels to one local audio device and one video device, so that a
 * softphone can ring, answer, play, record and show video for those lines. The constructor picks
 * an audio back end from the runtime platform. startBoard sets the channel count and getResources
 * then creates the lines. One line at a time is the active line, whose input and output streams
 * are wired to the audio device. A per-line helper (Ring, Greeting, Hold or AnsweringMachine) kept
 * in the applications map takes over a line's audio while it runs, and stream routing checks that
 * map before the active line. Video calls are passed straight to VideoDevice.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CTIPort;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.Resource;
import com.smile.telephony.audio.MixedInputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.audio.AudioDevice;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.video.DisplayPane;
import smile.cti.phone.video.VideoDevice;
import smile.util.ResourceStore;

/**
 * Provides PhoneLine objects as telephony resources and keeps the device-wide state that those
 * lines and their helpers share: the active line, the helper map and the sound settings.
 */
public class PhoneDevice implements com.smile.telephony.ResourceProvider
{
  public static final String ALWAYS_ON_TOP = "Always on top";
  public static final String SOUNDS = "Sounds";
  public static final String PHONE_DEVICE = "Phone device";
  public static final String MICROPHONE_DEVICE = "Microphone device";
  public static final String SPEAKER_DEVICE = "Speaker device";
  public static final String RING_DEVICE = "Ring device";
  public static final String RING_LEVEL = "Ring level";
  public static final String RECORD_LEVEL = "Record level";
  public static final String PLAYBACK_LEVEL = "Playback level";
  public static final String PHONE_POPUP = "Popup phone image";
  public static final String AGC_OUT = "AGC OUT";
  public static final String AGC_IN = "AGC IN";
  public static final String AEC_TAIL = "AEC tail";
  public static final String AEC = "AEC";
  public static final String VAD = "VAD";
  public static final String AUTOANSWER = "Autoanswer";
  public static final String AUTOANSWER_ON = "Autoanswer On";
  public static final String AUTOANSWER_OFF = "Autoanswer Off";
  public static final String AUTOLOGIN = "Autologin";
  public static final String MSG_NOTIFY_PROMPT = "Message notification prompt";
  public static final String CALL_ALERT = "Show call alert";
  public static final String TOS = "TOS value";
  public static final String MINJITTER = "minjitter";
  public static final String CONNECTION_SPEED = "Connection speed";
  public static final String CAMERA_DEVICE = "Camera device";
  public static final String CAMERA_FORMAT = "Camera format";
  public static final String CAMERA_FRAMERATE = "Camers framerate";
  public static final String VIDEO_CAPABILITIES = "Video capabilities";
  public static final String VIDEO_BITRATE = "Video bitrate";
  /**
   * Prefix that getResources joins with a 1-based counter, so two channels become "line1" and
   * "line2"; getLine matches these names exactly.
   */
  public static final String CHANNEL_NAME = "line";
  /**
   * Bit values tested in Ring.callRinging: bit 1 plays the ringtone file on the paging line, bit 2
   * writes a BEL character to standard output once a second, and 0 waits silently.
   */
  public static final int RING_NO = 0;
  public static final int RING_SND = 1;
  public static final int RING_SPK = 2;
  public static final String[] BITRATE = {"128000", "256000", "512000",
    "1024000", "2048000", "4096000", "10000000"};

  /**
   * PhoneLine objects in creation order; getLine searches this list by name, and makeCall(String)
   * falls back to element 0.
   */
  private Vector lines = new Vector();
  /**
   * The line whose streams are attached to audioDevice, or null. callArrived, setActiveLine and
   * both makeCall overloads set it.
   */
  private PhoneLine activeLine;
  /**
   * Base directory for the ring, beep, dial, digit and notification files below;
   * setSystemSoundsDir replaces it.
   */
  private String soundsDir = System.getProperty("user.dir") + "/sounds";
  private String ringtone = "ringin.wav";
  private String beeptone = "beep.wav";
  private String dialtone = "ptt.wav";
  /**
   * ringMode holds a mask of the RING_ bits and defaults to playing the ringtone file.
   */
  private int ansmtime = 60, ringMode = RING_SND;
  private int pbufsize = 150;
  /**
   * Maps a PhoneLine to the helper that currently owns its audio. A put replaces any earlier
   * entry, so a line has at most one helper. A non-empty map also stops callArrived from choosing
   * an active line.
   */
  private HashMap applications = new HashMap();
  /**
   * Number of lines that getResources creates; startBoard sets it to the length of its params
   * array.
   */
  private int channels = 1;
  private final AudioDevice audioDevice;
  private final VideoDevice videoDevice;
  private String greeting, holdgreeting, holdmusic, ansmprompt;
  /**
   * userDir is the folder where the answering machine writes its recordings.
   */
  private File userDir, faxfile;
  /**
   * Set while play(InputStream, ...) is running, so that only one such playback runs at a time; it
   * is read and written under this object's lock.
   */
  private PhoneLine playingLine = null;

  public PhoneDevice() throws Exception
  {
    String osname = System.getProperty("os.name").toLowerCase();
    String osversion = System.getProperty("os.version").toLowerCase();

    String jvendor = System.getProperty("java.vendor");
    // Chooses the audio back end: the Android class when java.vendor names Android, loaded by name
    // so it is needed only at run time there; the iOS class when os.name contains "ios"; otherwise
    // the desktop implementation.
    AudioSystem system = (jvendor.contains("Android")) ? (AudioSystem) Class.
      forName("smile.android.api.audio.AudioDevice").newInstance() :
      (osname.contains("ios")) ?
      new net.calrora.client.ios.AudioDevice() : new smile.cti.phone.audio.impl.AudioDevice();

    audioDevice = new AudioDevice(system);

    // Default processing: automatic gain control on both directions, voice activity detection on,
    // and an echo canceller tail of 260.
    audioDevice.setAGCRecord(true);
    audioDevice.setAGCPlayback(true);
    audioDevice.setVAD(true);
    audioDevice.setAEC(260);

    videoDevice = new VideoDevice();
    Vector v = new Vector();
    // Video capability level passed to getDefaultCapabilities. It stays 4 unless an Android host
    // has two or fewer processors or an iOS version starts with "9", and then it becomes 3. For
    // example, iOS "9.3" gives level 3, while "10.2" keeps level 4 and switches the ringtone to
    // silence.wav.
    int level = 4;
    if (jvendor.contains("Android"))
    {
      if (Runtime.getRuntime().availableProcessors() <= 2)
        level = 3;
    }
    else if (osname.contains("ios"))
    {
      // On iOS, ring and paging sounds go to the "Speaker" line and call audio to the "Receiver"
      // line.
      audioDevice.setPagingLine("Speaker");
      audioDevice.setSourceLine("Receiver");
      if (!osversion.startsWith("9"))
      {
        setRingtone("silence.wav");
      }
      else
        level = 3;
    }
    // Registers a single default capability set as the video device's whole list.
    v.add(VideoCapability.getDefaultCapabilities(level));
    videoDevice.setVideoCapabilities(v);
    System.err.println("soundsDir=" + soundsDir);
  }

  public void setSystemSoundsDir(String dir)
  {
    soundsDir = dir;
  }

  public void closeAudioLines()
  {
    audioDevice.closeLines();
  }

  public int getLinesCount()
  {
    return lines.size();
  }

  public Vector getLineChannels()
  {
    return lines;
  }

  public java.util.Enumeration getAudioSourceLines()
  {
    return audioDevice.getSourceLines();
  }

  public java.util.Enumeration getAudioTargetLines()
  {
    return audioDevice.getTargetLines();
  }

  public String getAudioSourceLine()
  {
    return audioDevice.getSourceLineName();
  }

  public String getAudioTargetLine()
  {
    return audioDevice.getTargetLineName();
  }

  public void setAudioSourceLine(String name) throws Exception
  {
    audioDevice.setSourceLine(name);
  }

  public void setAudioTargetLine(String name) throws Exception
  {
    audioDevice.setTargetLine(name);
  }

  public void setPagingLine(String name) throws Exception
  {
    audioDevice.setPagingLine(name);
  }

  public String getPagingLine()
  {
    return audioDevice.getPagingLineName();
  }

  private InputStream current = null;

  /**
   * Saves the device's current input stream in the current field and plays the given stream
   * instead; stopSpeakerphone puts the saved stream back and clears the field, so the two calls go
   * in pairs.
   */
  public void startSpeakerphone(InputStream stream)
  {
    current = audioDevice.getInputStream();
    audioDevice.setInputStream(stream);
  }

  public void stopSpeakerphone()
  {
    audioDevice.setInputStream(current);
    current = null;
  }

  public void setAudioSessionState(boolean state)
  {
    audioDevice.setState(state);
  }

  public void setAEC(int tail)
  {
    if (audioDevice != null)
      audioDevice.setAEC(tail);
  }

  public void setAGCPlayback(boolean enable)
  {
    if (audioDevice != null)
      audioDevice.setAGCPlayback(enable);
  }

  public void setAGCRecord(boolean enable)
  {
    if (audioDevice != null)
      audioDevice.setAGCRecord(enable);
  }

  public void setVAD(boolean on)
  {
    audioDevice.setVAD(on);
  }

  public void setRingMode(int mode)
  {
    ringMode = mode;
  }

  public void setRingtone(String tone)
  {
    ringtone = tone;
  }

  public void setPlayGreeting(String filename)
  {
    greeting = filename;
  }

  public void setHoldGreeting(String filename)
  {
    holdgreeting = filename;
  }

  public void setHoldMusic(String filename)
  {
    holdmusic = filename;
  }

  public void setAnsmPrompt(String filename)
  {
    ansmprompt = filename;
  }

  /**
   * Fixed lists handed back as-is. wav_formats[0] is also the format of answering-machine
   * recordings and the target format when Greeting converts a file.
   */
  static final AudioCodec[] audio_codecs = {AudioCodec.PCM16LINEAR,
    AudioCodec.T38UDP};
  static final WavAudioFormat[] wav_formats = {WavAudioFormat.PCM_LINEAR16};

  public AudioCodec[] getAudioCodecs(int jitter)
  {
    return audio_codecs;
  }

  public WavAudioFormat[] getAvailableCodecs(int jitter)
  {
    return wav_formats;
  }

  /**
   * A new call becomes the active line only when no line is active and no helper is running on any
   * line.
   */
  public synchronized void callArrived(PhoneLine line)
  {
    if (activeLine == null && applications.isEmpty())
      activeLine = line;
  }

  /**
   * Registers the Ring before it blocks, so that answerCall, cancelRinging, answerMachine,
   * answerOnHold and forwardCall can find it and stop it from other threads. This method does not
   * remove the entry; those paths and callDropped do.
   */
  public int callRinging(PhoneLine line, int timeout)
  {
    Ring ring = new Ring(line);
    applications.put(line, ring);

    return ring.callRinging(timeout);
  }

  /**
   * Only a Ring is stopped, with code 8, and removed; a line running any other helper is left
   * alone.
   */
  public void cancelRinging(PhoneLine line)
  {
    Object o = applications.get(line);
    if (o instanceof Ring)
    {
      ((Ring) o).stopRinging(8);
      applications.remove(line);
    }
  }

  /**
   * Dropping the active line stops the current audio operation and clears activeLine. Dropping any
   * other line sets the active line's input stream on the audio device again, when it has one. In
   * both cases the dropped line's helper is removed and terminated.
   */
  public synchronized void callDropped(PhoneLine line)
  {
    if (activeLine == line)
    {
      audioDevice.stopOperation();
      activeLine = null;
    }
    else if (activeLine != null && activeLine.getInputStream() != null)
    {
      audioDevice.setInputStream(activeLine.getInputStream());
    }
    PhoneApplication application = (PhoneApplication) applications.remove(line);
    if (application != null) application.terminate();
  }

  /**
   * The notification sound plays on the paging line only when the auto-answered line is the active
   * one.
   */
  public void autoAnswered(PhoneLine line)
  {
    if (line == activeLine)
    {
      playPagingLine(soundsDir + "/dindon.wav");
    }
  }

  /**
   * Only the number of bytes in params matters here; it must be called before getResources to
   * create more than one line.
   */
  public void startBoard(String Name, byte[] params)
  {
    channels = params.length;
  }

  private int getChannelsCount()
  {
    return channels;
  }

  public Map getProperties()
  {
    return new HashMap();
  }

  /**
   * Linear search by exact name that returns null when nothing matches. Callers that dereference
   * the result therefore need a name that getResources created.
   */
  private PhoneLine getLine(String name)
  {
    for (java.util.Enumeration e = lines.elements(); e.hasMoreElements(); )
    {
      PhoneLine line = (PhoneLine) e.nextElement();
      if (line.getName().equals(name)) return line;
    }
    return null;
  }

  /**
   * Puts the named line into state 1. An unknown name is only logged.
   */
  public void clearLine(String chname)
  {
    PhoneLine line = getLine(chname);
    ResourceStore.toLog("Device clearLine " + chname + " line=" + line);
    if (line != null)
      line.setState(1);
  }

  /**
   * A null name releases the active line: both audio streams are detached and the old line is set
   * to state 7. Otherwise the named line becomes active, and its state decides what else happens:
   * in state 4 its helper is terminated and its streams are wired to the audio device; in state 8
   * the call is answered; in any other state only activeLine changes.
   */
  public synchronized void setActiveLine(String chname)
  {
    ResourceStore.toLog("Device setActiveLine " + chname + " activeLine=" +
                        activeLine);
    if (chname == null)
    {
      if (activeLine != null)
      {
        audioDevice.setInputStream(null);
        audioDevice.setOutputStream(null);
        activeLine.setState(7);
      }
      activeLine = null;
    }
    else
    {
      PhoneLine oldLine = activeLine;
      PhoneLine line = activeLine = getLine(chname);

      switch (activeLine.getState())
      {
      case 4:

        PhoneApplication application = (PhoneApplication) applications.remove(
          activeLine);
        if (application != null) application.terminate();
        audioDevice.setInputStream(activeLine.getInputStream());
        audioDevice.setOutputStream(activeLine.getOutputStream());
        // Video is moved only when a different line was active before; a switch from no active
        // line leaves the video device as it is.
        if (oldLine != null && oldLine != line) {
             videoDevice.setActiveLine(activeLine);
        }
        break;

        case 8:
          answerCall();
          break;
      }
    }
  }

  /**
   * With no active line, the call goes out on the first line, so getResources must have created at
   * least one line.
   */
  public void makeCall(String dest)
  {
    if (activeLine == null) activeLine = (PhoneLine) lines.elementAt(0);
    activeLine.setCall(dest);
  }

  /**
   * Places the call on the named line; that line becomes active only if no line already is.
   */
  public void makeCall(String dest, String chname)
  {
    PhoneLine line = getLine(chname);
    if (activeLine == null)
      activeLine = line;
    line.setCall(dest);
  }

  /**
   * Removes the active line's helper. A Ring is stopped with 256, which becomes callRinging's
   * result, and a Greeting replaces it when a greeting file is set; the line state is not changed
   * on this path. Any other helper is terminated and the line is set to state 4.
   */
  public void answerCall()
  {
    Object o = applications.remove(activeLine);
    if (o instanceof Ring)
    {
      ((Ring) o).stopRinging(256);
      if (greeting != null && greeting.length() > 0)
      {
        applications.put(activeLine, new Greeting(activeLine));
      }
    }
    else if (activeLine != null)
    {
      if (o instanceof PhoneApplication) ((PhoneApplication) o).terminate();
      activeLine.setState(4);
    }
  }

  /**
   * Any existing helper on the line must be a Ring, or be absent, because of the cast. The
   * answering machine is stored before the ring is stopped with 256.
   */
  public void answerMachine(String chname, boolean screening, int maxtime)
  {
    PhoneLine line = getLine(chname);
    Ring r = (Ring) applications.remove(line);
    AnsweringMachine ansm = new AnsweringMachine(line, screening, maxtime);
    applications.put(line, ansm);
    if (r != null) r.stopRinging(256);
  }

  /**
   * Same order as answerMachine: the Hold helper replaces the ring in the map first, then the ring
   * is stopped with 256.
   */
  public void answerOnHold(String chname)
  {
    PhoneLine line = getLine(chname);
    Ring r = (Ring) applications.remove(line);
    applications.put(line, new Hold(line));
    if (r != null) r.stopRinging(256);
  }

  /**
   * Plays the hold greeting into the line's output. On failure it logs and waits 2 seconds.
   * Afterwards it swaps the call if it was not terminated in the meantime.
   */
  class Hold extends PhoneApplication
  {
    Hold(PhoneLine line)
    {
      super(line);
    }

    public void run()
    {
      try
      {
        playFile(holdgreeting, output);
      }
      catch (Exception e)
      {
        ResourceStore.toLog("HOLD:  " + e.toString());
        try
        {
          sleep(2000);
        }
        catch (Exception ex)
        {}
      }
      if (running) line.swapCall();
    }
  }

  /**
   * Records the caller into a WAV file. While screening is true, the caller's audio is also
   * written to the local source line.
   */
  class AnsweringMachine extends PhoneApplication
  {
    /**
     * True while caller audio is being played locally; it can change during run through
     * setScreening.
     */
    boolean screening;
    int maxtime;

    AnsweringMachine(PhoneLine line, boolean screening, int maxtime)
    {
      super(line);
      this.screening = screening;
      this.maxtime = maxtime;
    }

    /**
     * Turning screening off clears the flag before the 20 ms pause and stopSourceLine, so the run
     * loop, which checks the flag before each write, stops writing first. Turning it on keeps the
     * flag only if startSourceLine returns true.
     */
    public void setScreening(boolean screening)
    {
      if (!screening && this.screening)
      {
        this.screening = false;
        try
        {
          Thread.sleep(20);
        }
        catch (InterruptedException ex)
        {}
        audioDevice.stopSourceLine();
      }
      else if (screening && !this.screening)
      {
        this.screening = audioDevice.startSourceLine();
      }
    }

    public void run()
    {
      // When this is the active line, the device's streams are detached so the prompt and the
      // recording do not share the audio device with the call.
      if (line == activeLine)
      {
        audioDevice.setInputStream(null);
        audioDevice.setOutputStream(null);
      }

      try
      {
        playFile(ansmprompt, output);
      }
      catch (Exception e)
      {
        ResourceStore.toLog("ANSM:  " + e.toString());
      }

      // A helper terminated during the prompt ends here without recording and without changing the
      // line state.
      if (!running) return;

      if (screening)
      {
        // stopScreening switches off every answering machine, this one included; this machine then
        // reopens the source line, so only one machine screens at a time.
        PhoneDevice.this.stopScreening();
        screening = audioDevice.startSourceLine();
      }

      try
      {
        wavFormatHeader header = new wavFormatHeader(wav_formats[0]);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(header.toByteArray());

        byte[] buf = new byte[160];

        // maxtime is added to the clock in milliseconds, so 60000 records for at most one minute.
        // The loop also ends on end of input or on termination, and sleeps 10 ms when a read
        // returns no bytes.
        for (long until = System.currentTimeMillis() + maxtime;
             running && until > System.currentTimeMillis(); )
        {
          int length = input.read(buf);
          if (length == -1)
          {
            break;
          }
          if (length == 0)
          {
            Thread.sleep(10);
            continue;
          }

          if (screening)
            audioDevice.writeToLine(length == buf.length ? buf : Arrays.copyOf(buf, length));
          bos.write(buf, 0, length);
        }

        bos.close();
        byte[] data = bos.toByteArray();
        // The header was written before the audio, so updateHeader is applied to the complete
        // array with the header included.
        wavFormatHeader.updateHeader(data);

        // the caller number comes from the remote side, keep it a plain file name
        String name = System.currentTimeMillis() + "_" +
          String.valueOf(line.getOriginNumber()).replaceAll("[^A-Za-z0-9+_-]", "_");
        // For example, an origin number "12 34" gives "<millis>_12_34.wav" inside userDir; the
        // file is made read-only after it is written.
        name += ".wav";
        File file = new File(userDir, name);
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
          fos.write(data);
        }
        finally
        {
          fos.close();
        }
        file.setReadOnly();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        String msg = ex.toString();
      }

      if (screening) audioDevice.stopSourceLine();

      // Gives the active line its streams back on the audio device and, unless terminated, sets
      // the line to state 7.
      if (line == activeLine)
      {
        audioDevice.setInputStream(input);
        audioDevice.setOutputStream(output);
      }

      if (running) getLine().setState(7);
    }
  }

  /**
   * Drives ringing for one line and returns a result code; result starts at 32 unless a tone, the
   * ringer or stopRinging sets it.
   */
  class Ring extends PhoneApplication
  {
    private int result = 32;
    /**
     * Cleared by stopPlayRing to silence the ring while the loop keeps waiting until the timeout
     * or a stop.
     */
    private boolean playring = true;

    Ring(PhoneLine line)
    {
      super(line);
    }

    /**
     * timeout is in seconds. A line that is not active hears the "Confirmation" tone about every 6
     * seconds: timer starts at 6, so the tone plays at once and timer resets to 0, then six
     * 1-second sleeps bring it back to 6. A tone result of 512, 256 or 32 repeats the cycle; any
     * other code ends ringing with that code.
     */
    public int callRinging(int timeout)
    {
      running = true;
      ResourceStore.toLog("callRinging line=" + line + " activeLine=" +
                          activeLine +
                          " playring=" + playring + " timeout=" + timeout);
      if (line != activeLine)
      {
        long terminateAt = System.currentTimeMillis() + timeout * 1000;
        int timer = 6;

        while (running && System.currentTimeMillis() < terminateAt)
        {
          if (playring && timer == 6)
          {
            int rc = playTone("Confirmation");
            if (rc == 512 || rc == 256 || rc == 32)
            {
              timer = 0;
              continue;
            }
            else
            {
              result = rc;
              break;
            }
          }

          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException ex)
          {}
          timer++;
        }
        return result;
      }

      // The ringtone file is replayed while playRing returns 512. Any other code ends the loop,
      // and every code except 256 is stored as the result. Remaining seconds are recomputed after
      // each pass: timeout 30 with 12 seconds gone gives 18, and below 1 the loop stops.
      if ((ringMode & 1) != 0)
      {
        long terminateAt = System.currentTimeMillis() + timeout * 1000;

        while (running)
        {
          if (playring)
          {
            int rc = playRing(timeout);
            if (rc == 512)
              ;
            else
            {
              if (rc != 256)
                result = rc;
              break;
            }
          }
          else
          {
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {}
          }

          timeout =(int) ((terminateAt - System.currentTimeMillis()) / 1000);
          if (timeout < 1) break;
        }

        // After a result of -1 or 16384, the method waits out the remaining seconds silently
        // unless the Ring is stopped first.
        if (result == -1 || result == 16384)
        {
          terminateAt = System.currentTimeMillis() + timeout * 1000;
          do
          {
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {}
          }
          while (running && System.currentTimeMillis() < terminateAt);
        }
      }
      else if ((ringMode & 2) != 0)
      {
        long terminateAt = System.currentTimeMillis() + timeout * 1000;

        while (running)
        {
          System.out.write(7);
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException ex)
          {}
          if (System.currentTimeMillis() > terminateAt)
            break;
        }
      }
      else
      {
        long terminateAt = System.currentTimeMillis() + timeout * 1000;
        do
        {
          try
          {
            Thread.sleep(1000);
          }
          catch (InterruptedException ex)
          {}
        }
        while (running && System.currentTimeMillis() < terminateAt);
      }
      return result;
    }

    public void stopPlayRing()
    {
      playring = false;
    }

    /**
     * result is set before running is cleared, so callRinging returns this code unless a later
     * playRing result other than 256 overwrites it. The device-wide stopOperation is also called.
     */
    public void stopRinging(int code)
    {
      result = code;
      running = false;
      audioDevice.stopOperation();
    }
  }

  class Greeting extends PhoneApplication
  {
    Greeting(PhoneLine line)
    {
      super(line);
    }

    /**
     * Opens the greeting file, parses its WAV header and converts it when it is not 16-bit linear
     * PCM. It then detaches the device streams and plays the audio in 160-byte chunks, both to the
     * caller and to the local source line, until end of file or termination.
     */
    public void run()
    {
      InputStream is = null;
      boolean started = false;
      try
      {
        is = new FileInputStream(greeting);

        wavFormatHeader header = new wavFormatHeader();
        WaveParser parser = new WaveParser();
        is = parser.parseWavHeader(is, header);

        WavAudioFormat format = header.getAudioFormat();
        if (!format.equals(WavAudioFormat.PCM_LINEAR16))
        {
          AudioConverter converter = new AudioConverter();
          is = converter.getInputStream(is, format, wav_formats);
        }

        audioDevice.setInputStream(null);
        audioDevice.setOutputStream(null);
        started = true;
        audioDevice.startSourceLine();

        byte[] buf = new byte[160];
        int n;
        while (running && (n = is.read(buf)) != -1)
        {
          output.write(buf, 0, n);
          audioDevice.writeToLine(n == buf.length ? buf : Arrays.copyOf(buf, n));
        }
      }
      catch (Exception ex)
      {
        ResourceStore.toLog("GREETING: " + ex.toString());
      }
      finally
      {
        // The source line is stopped only if it was started, so a failure while parsing the file
        // leaves it untouched.
        if (started) audioDevice.stopSourceLine();
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException ex)
          {}
        }
      }
      audioDevice.setInputStream(input);
      audioDevice.setOutputStream(output);
    }
  }

  /**
   * Captures a line's audio through a PipeRecorder into memory, starting with a 128000-byte
   * buffer, and writes it as a 16-bit PCM WAV file when stopRecording is called.
   */
  class VoiceRecorder implements com.smile.telephony.Recorder
  {
    PhoneLine line;
    String filename;
    ByteArrayOutputStream bos;

    VoiceRecorder(PhoneLine line, String filename) throws IOException
    {
      this.line = line;
      this.filename = filename;

      bos = new ByteArrayOutputStream(128000);
      PipeRecorder recorder  = new PipeRecorder();
      recorder.setRecorder(this, bos, "");
      line.setRecorder(recorder);
    }

    /**
     * Recording is wired up in the constructor, so this callback has nothing to do.
     */
    public void startRecording(CTIPort cti,
                               String filename, Hashtable params)
    {};

    public void stopRecording(String extra)
    {
      // The header's data length comes from the buffered byte count; header and audio are written
      // in that order, and any error is only logged.
      byte[] data = bos.toByteArray();

      wavFormatHeader header = new wavFormatHeader(WavAudioFormat.
        PCM_LINEAR16);
      header.setDataLength(data.length);
      byte[] wavheader = header.toByteArray();

      FileOutputStream fos;
      try
      {
        fos = new FileOutputStream(filename);
        try
        {
          fos.write(wavheader);
          fos.write(data);
        }
        finally
        {
          fos.close();
        }
      }
      catch (Exception ex)
      {
        ResourceStore.toLog(ex.toString());
      }

      // Detaching the recorder ends capture on the line, whether or not the file write succeeded.
      line.setRecorder(null);
    }
  }

  public void startRecording(String chname, String filename) throws
    IOException
  {
    // The recorder object is reachable only through the PipeRecorder handed to line.setRecorder.
    new VoiceRecorder(getLine(chname), filename);
  }

  /**
   * The video methods below forward to VideoDevice without extra logic.
   */
  public VideoDevice getVideoDevice()
  {
    return videoDevice;
  }

  public Vector getVideoChannels()
  {
    return videoDevice.findVideoDevices();
  }

  public String[] getCaptureDeviceNames()
  {
    return videoDevice.getCaptureDeviceNames();
  }

  public String setCaptureChannel(String name, boolean reverse) throws
    Exception
  {
    return videoDevice.setCaptureChannel(name, reverse);
  }

  public void setCaptureChannel(String name, String format, String bitrate) throws
    Exception
  {
    videoDevice.setCaptureChannel(name, format, bitrate);
  }

  public int getVideoMode()
  {
    return videoDevice.getVideoMode();
  }

  public java.util.Vector getVideoCapabilities()
  {
    return videoDevice.getVideoCapabilities();
  }

  public void setVideoCapabilities(java.util.Vector v)
  {
    videoDevice.setVideoCapabilities(v);
  }

  public void startReceiver(PhoneLine line, VideoCapability cap,
                            FrameBuffer buf)
  {
    videoDevice.startReceiver(line, cap, buf);
  }

  public void startTransmitter(PhoneLine line, VideoCapability cap,
                               FrameBuffer buf)
  {
    videoDevice.startTransmitter(line, cap, buf);
  }

  public void stopReceiver(PhoneLine line)
  {
    videoDevice.stopReceiver(line);
  }

  public void stopTransmitter(PhoneLine line)
  {
    videoDevice.stopTransmitter(line);
  }

  public double adjustRate(VideoResource caller, double rate)
  {
    return videoDevice.adjustRate(caller, rate);
  }

  public int adjustFormat(VideoResource caller, int index, int bitrate)
  {
    return videoDevice.adjustFormat(caller, index, bitrate);
  }

  public void keyFrameRequest()
  {
    videoDevice.keyFrameRequest();
  }

  public void decoderRefreshRequest()
  {
    videoDevice.decoderRefreshRequest();
  }

  public void setDisplayChannel(DisplayPane pane)
  {
    videoDevice.setDisplayChannel(pane);
  }

  public void setLocalPicture(boolean on)
  {
    videoDevice.setLocalPicture(on);
  }

  /**
   * Switch display to desktop image
   * @param on boolean
   */
  public void setShowDesktop(boolean on)
  {
      videoDevice.setShowDesktop(on);
  }

  /**
   * Return current state of desktop: show/hide
   * @return boolean
   */
  public boolean isShowing()
  {
      return videoDevice.isShowing();
  }

  public boolean isCapturing()
  {
    return videoDevice.isCapturing();
  }

  public void setCapturing(boolean on)
  {
    videoDevice.setCapturing(on);
  }

  public void setVideoMode(int mode)
  {
    videoDevice.setVideoMode(mode);
  }

  public List getCameraFormats(String source)
  {
    return videoDevice.getAvailableFormats(source);
  }

  public String getCaptureFormat()
  {
    return videoDevice.getCaptureFormat();
  }

  public void startFax(String chnl)
  {}

  public void stopFax(String chnl)
  {
    getLine(chnl);
  }

  public void setMessagesDir(File dir)
  {
    userDir = dir;
  }

  /**
   * Appends channels new lines named with CHANNEL_NAME and returns them as an array. Two channels
   * give "line1" and "line2". Each call appends to lines again and restarts the counter at 1.
   */
  public Resource[] getResources()
  {
    ResourceStore.toLog(getChannelsCount() + " PhoneDevice");
    int i = 0;
    while (i < getChannelsCount())
      lines.addElement(new PhoneLine(this, CHANNEL_NAME + ++i));
    Resource[] resources = new Resource[lines.size()];
    lines.copyInto(resources);
    return resources;
  }

  public void setFaxFile(File file)
  {
    faxfile = file;
  }

  public File getFaxFile()
  {
    return faxfile;
  }

  /**
   * The file-playback, tone and level methods below forward to the audio device; the play
   * overloads with a name target the source line, and playPagingLine targets the paging line.
   */
  public boolean playFile(File file, int maxpause, int delay, String chname)
    throws Exception
  {
    return audioDevice.playFile(file, maxpause, delay, chname);
  }

  public void playFile(File file) throws Exception
  {
    audioDevice.playFile(file, 0, 0, "");
  }

  public void stopPlay(String chname)
  {
    audioDevice.stopPlay();
  }

  public void stopPlay()
  {
    audioDevice.stopPlay();
  }

  public int play(String filename)
  {
    return audioDevice.playSourceLine(filename, -1);
  }

  public int play(String filename, int suppressSilence)
  {
    return audioDevice.playSourceLine(filename, suppressSilence);
  }

  public int playPagingLine(String filename)
  {
    return audioDevice.playPagingLine(filename, -1);
  }

  public int playPagingLine(String filename, int suppressSilence)
  {
    return audioDevice.playPagingLine(filename, suppressSilence);
  }

  /**
   * A second caller arriving while a playback is running gets -1 at once. When the device already
   * carries an input stream and the requesting line is not the active one, the new stream is mixed
   * with it so the active call's audio keeps playing.
   */
  public int play(InputStream is, PhoneLine line, int timeout)
  {
    ResourceStore.toLog("PhoneDevice play line=" + line +
                        " active=" + activeLine + " playingLine=" + playingLine);
    synchronized (this)
    {
      if (playingLine != null) return -1;
      playingLine = line;
    }
    // Stays -1 if the audio device throws; playingLine is cleared in both outcomes.
    int rc = -1;
    try
    {
      InputStream line_is = audioDevice.getInputStream();

      if (line_is != null && line != activeLine)
      {
        MixedInputStream mix = new MixedInputStream();
        mix.addInputStream(is);
        mix.addInputStream(line_is);
        rc = audioDevice.play(mix, timeout);
      }
      else
        rc = audioDevice.play(is, timeout);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    synchronized (this)
    {
      playingLine = null;
    }
    ResourceStore.toLog("PhoneDevice play line=" + line +
                        " result=" + rc +
                        " active=" + activeLine);
    return rc;
  }

  /**
   * The device operation is stopped only for the line that is playing, or when nothing is playing,
   * so an idle line cannot cut off another line's playback.
   */
  public void stopOperation(PhoneLine line)
  {
    ResourceStore.toLog("PhoneDevice stopOperation line=" + line +
                        " active=" + activeLine +
                        " playingLine=" + playingLine);
    if (line == playingLine || playingLine == null)
      audioDevice.stopOperation();
  }

  /**
   * A running helper receives the stream first. Without a helper, only the active line's stream
   * reaches the audio device, and streams for other lines are ignored.
   */
  public void startPlayback(InputStream is, PhoneLine line)
  {
    PhoneApplication application = (PhoneApplication) applications.get(line);
    ResourceStore.toLog("startPlayback line=" + line +
                        " activeLine=" + activeLine +
                        " stream=" + is +
                        " application=" + application);
    if (application != null)
    {
      application.setInputStream(is);
    }
    else if (line == activeLine)
    {
      if (audioDevice != null)
        audioDevice.setInputStream(is);
    }
  }

  /**
   * Same routing as startPlayback, for the outgoing stream.
   */
  public void startRecord(OutputStream os, PhoneLine line)
  {
    PhoneApplication application = (PhoneApplication) applications.get(line);
    ResourceStore.toLog("startRecord line=" + line +
                        " activeLine=" + activeLine +
                        " stream=" + os +
                        " application=" + application);
    if (application != null)
    {
      application.setOutputStream(os);
    }
    else if (line == activeLine)
    {
      if (audioDevice != null)
        audioDevice.setOutputStream(os);
    }
  }

  /**
   * Only the active line can detach the device input; helpers are not told.
   */
  public void stopPlayback(PhoneLine line)
  {
    ResourceStore.toLog("stopPlayback line=" + line +
                        " activeLine=" + activeLine);
    if (line == activeLine)
    {
      if (audioDevice != null)
        audioDevice.setInputStream(null);
    }
  }

  public void stopRecord(PhoneLine line)
  {
    ResourceStore.toLog("stopRecord line=" + line +
                        " activeLine=" + activeLine);
    if (line == activeLine)
    {
      if (audioDevice != null)
        audioDevice.setOutputStream(null);
    }
  }

  /**
   * Sends the digit, then plays local feedback from soundsDir: '*' maps to star.wav, '#' to
   * pound.wav, and any other character to its own name, so '5' plays 5.wav. Nothing happens when
   * no line is active.
   */
  public void sendChar(char c)
  {
    if (activeLine != null)
    {
      activeLine.transmitDigit(c);
      String f = null;
      switch (c)
      {
      case '*':
        f = soundsDir + "/star.wav";
        break;

      case '#':
        f = soundsDir + "/pound.wav";
        break;

      default:
        f = soundsDir + "/" + c + ".wav";
      }
      play(f);
    }
  }

  public void transmitDigits(String digits, String chnl)
  {
    PhoneLine line = getLine(chnl);
    for (int i = 0; i < digits.length(); i++)
      line.transmitDigit(digits.charAt(i));
  }

  public void dropCall()
  {
    if (activeLine != null)
      activeLine.setState(7);
  }

  public void dropCall(String chname)
  {
    getLine(chname).setState(7);
  }

  public void transferCall(String chname, String dest)
  {
    transferCall(getLine(chname), dest);
  }

  public void transferCall(String dest)
  {
    transferCall(activeLine, dest);
  }

  private void transferCall(PhoneLine line, String dest)
  {
    line.transferCall(dest);
  }

  /**
   * Forwards first, then removes the line's helper; a Ring is stopped with code 8.
   */
  public void forwardCall(String chname, String dest)
  {
    PhoneLine line = getLine(chname);
    line.forwardCall(dest);
    Object o = applications.remove(line);
    if (o instanceof Ring)
    {
      ((Ring) o).stopRinging(8);
    }
  }

  public void holdCall(String chname)
  {
    getLine(chname).holdCall();
  }

  public void swapCall(String chname)
  {
    getLine(chname).swapCall();
  }

  public void makeConference()
  {
    if (activeLine != null)
      activeLine.makeConference();
  }

  /**
   *
   * @param dest idLine
   * @param orig idLine
   * @return boolean
   */
  public boolean join(String dest, String orig)
  {
    // Joins the orig line into the dest line; both names must exist.
    PhoneLine destLine = getLine(dest);
    PhoneLine origLine = getLine(orig);
    return destLine.join(origLine);
  }

  public boolean reinvite(String orig)
  {
    PhoneLine line = getLine(orig);
    // An unknown name gives false instead of an exception.
    return line != null && line.reinvite();
  }

  /**
   * playTone passes 0 and playPagingTone passes 1 as the second argument to the device.
   */
  public int playTone(String tone)
  {
    return audioDevice.playTone(tone, 0);
  }

  public int playPagingTone(String tone)
  {
    return audioDevice.playTone(tone, 1);
  }

  /**
   * The beep, dial and ring sounds come from soundsDir and the stored file names; the count is
   * passed through to playPagingLine.
   */
  public int playBeep(int times)
  {
    return audioDevice.playPagingLine(soundsDir + "/" + beeptone, times);
  }

  public int playDial(int times)
  {
    return audioDevice.playPagingLine(soundsDir + "/" + dialtone, times);
  }

  public int playRing(int times)
  {
    System.err.println("PhoneDevice playRing");
    return audioDevice.playPagingLine(soundsDir + "/" + ringtone, times);
  }

  /**
   * Silences every ringing line without ending any Ring, so each one keeps waiting until its
   * timeout or a stop.
   */
  public void stopPlayRing()
  {
    for (Iterator iterator = applications.keySet().iterator(); iterator.hasNext(); )
    {
      Object o = applications.get(iterator.next());
      if (o instanceof Ring)
      {
        ((Ring) o).stopPlayRing();
      }
    }
  }

  /**
   * Only the active line's answering machine starts screening; stopScreening below turns it off on
   * every machine.
   */
  public void startScreening()
  {
    if (activeLine != null)
    {
      Object o = applications.get(activeLine);
      if (o instanceof AnsweringMachine)
      {
        ((AnsweringMachine) o).setScreening(true);
      }
    }
  }

  public void stopScreening()
  {
    for (java.util.Iterator iterator = applications.values().iterator();
         iterator.hasNext(); )
    {
      Object o = iterator.next();
      if (o instanceof AnsweringMachine)
      {
        ((AnsweringMachine) o).setScreening(false);
      }
    }
  }

  public void setPagingMode(boolean onoff)
  {}

  public void setPlaybackLevel(float level)
  {
    audioDevice.setPlaybackLevel(level);
  }

  public void setRecordLevel(float level)
  {
    audioDevice.setRecordLevel(level);
  }

  public float getPlaybackLevel()
  {
    return audioDevice.getPlaybackLevel();
  }

  public float getRecordLevel()
  {
    return audioDevice.getRecordLevel();
  }

  public boolean getMute()
  {
    return audioDevice.getMute();
  }

  public void setMute(boolean mute)
  {
    audioDevice.setMute(mute);
  }

  public float getRingLevel()
  {
    return audioDevice.getRingLevel();
  }

  public void setRingLevel(float level)
  {
    audioDevice.setRingLevel(level);
  }

  public void setAudioCaptureTest(boolean on)
  {
    audioDevice.setCaptureTest(on);
  }

  public int getAudioCaptureLevel()
  {
    return audioDevice.getCaptureStreamLevel();
  }

  public int getAudioSpeechLevel()
  {
    return audioDevice.getPlaybackStreamLevel();
  }

  public void setLocalView(DisplayPane dp)
  {
    videoDevice.setLocalView(dp);
  }

  public int getFileDuration(File file)
  {
    return 0;
  }

  /**
   * True when the audio device lists at least one source line.
   */
  public boolean hasSoundDevices()
  {
    return getAudioSourceLines().hasMoreElements();
  }

  public String getDeviceName()
  {
    return "SmilePhone";
  }

}
