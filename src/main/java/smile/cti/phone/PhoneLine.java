package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CallInfo;
import com.smile.telephony.PipeRecorder;
import com.smile.telephony.PipeSocket;
import com.smile.telephony.Port;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * One local line of the PhoneDevice, the Port a CTIPort drives for the user's side of a call.
 * Port states: 1 idle, 3 a call the user set (dialled), 4 connected, 7 hung up, 8 ringing here.
 * Routed with a network port, the line plays the far end's audio through the device and sends the
 * device's capture to it (both through the line's streams, so a recorder set on the line hears
 * both). The user's call control reaches the CTIPort as signals read by retriveSignal, which it
 * passes on to the far end: '!' hold toggle (flash), '^' retrieve, '%' conference, and the digits
 * of a transfer target. In local conference mode the client holds a call itself, so the line's
 * audio is taken from the device while it is held.
 */
public class PhoneLine extends PipeSocket implements Port, VideoResource
{
  private final PhoneDevice device;
  private final String name;
  private int state = 1;
  private int cause = 16;
  private String callingNumber = "", calledNumber = "", connectedNumber = "";
  private String originNumber, forward;
  private boolean held, conferenceMode;
  private final StringBuffer signals = new StringBuffer();

  /** The far end's audio as the device plays it; what is read is also recorded. */
  private final InputStream input = new InputStream()
  {
    public int read() throws IOException
    {
      byte[] b = new byte[1];
      return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
      InputStream is = in;
      if (is == null)
        return -1;
      int n = is.read(b, off, len);
      PipeRecorder r = voiceRecorder;
      if (n > 0 && r != null)
        r.write(this, b, off, n);
      return n;
    }

    public int available() throws IOException
    {
      InputStream is = in;
      return is == null ? 0 : is.available();
    }
  };

  /** The device's capture, to the far end and the recorder (writeBuffer). */
  private final OutputStream output = new OutputStream()
  {
    public void write(int b) throws IOException
    {
      write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
      try
      {
        writeBuffer(b, off, len);
      }
      catch (IOException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new IOException(e);
      }
    }
  };

  public PhoneLine(PhoneDevice device, String name)
  {
    this.device = device;
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }

  public PhoneDevice getDevice()
  {
    return device;
  }

  public void setConferenceMode(boolean local)
  {
    conferenceMode = local;
  }

  public int getState()
  {
    return state;
  }

  /**
   * The user's side of the call: 4 answers a ringing call, 7 hangs up (a ringing call is
   * refused), 1 frees the line. Leaving state 8 stops the ring.
   */
  public void setState(int state)
  {
    int old;
    synchronized (this)
    {
      old = this.state;
      this.state = state;
      notifyAll();
    }
    ResourceStore.toLog(name + " state " + old + " -> " + state);
    if (old == 8 && state != 8)
      device.cancelRinging(this);
  }

  /**
   * The user dials dest: the CTIPort's waitCall finds the call and places it.
   */
  public synchronized void setCall(String dest)
  {
    calledNumber = connectedNumber = dest;
    callingNumber = "";
    signals.setLength(0);
    state = 3;
    notifyAll();
  }

  public synchronized int waitCall(int timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    try
    {
      for (long wait; state != 3 && (wait = end - System.currentTimeMillis()) > 0; )
        wait(wait);
    }
    catch (InterruptedException e)
    {}
    return state == 3 ? 1 : 0;
  }

  /**
   * Offers a call to the user: the line rings until the user answers (or an answering machine or
   * hold application takes it), refuses, forwards it, or timeout seconds pass.
   */
  public String makeCall(String number, int timeout, CallInfo info)
  {
    synchronized (this)
    {
      callingNumber = connectedNumber = number;
      calledNumber = "";
      cause = 16;
      if (forward == null)
        state = 8;
    }
    int rc = 0;
    if (forward == null)
    {
      device.callArrived(this);
      rc = device.callRinging(this, timeout);
    }
    synchronized (this)
    {
      ResourceStore.toLog(name + " makeCall " + number + " ring=" + rc + " state=" + state + " forward=" + forward);
      if (forward != null)
      {
        cause = 23;
        connectedNumber = forward;
        return "BUSY";
      }
      if (state == 7)
      {
        cause = 17;
        return "BUSY";
      }
      if (state == 4 || state == 8 && rc == 256)
      {
        state = 4;
        return "VOICE";
      }
      cause = rc == 8 ? 16 : 19;
      return rc == 8 ? "STOPPED" : "NO ANSWER";
    }
  }

  public String progressCall(int timeout)
  {
    return state == 4 ? "VOICE" : "STOPPED";
  }

  public int acceptCall(int cause)
  {
    return 1;
  }

  /**
   * The user takes the call set on the line (or already has it).
   */
  public synchronized boolean answerCall(int timeout)
  {
    if (state != 3 && state != 4)
      return false;
    state = 4;
    return true;
  }

  /**
   * Ends the call on the line: a recording is written, ringing stops and the device lets the
   * line go.
   */
  public void dropCall(int cause)
  {
    setRecorder(null);
    int old;
    synchronized (this)
    {
      old = state;
      state = 1;
      this.cause = cause;
      held = false;
      forward = originNumber = null;
      callingNumber = calledNumber = connectedNumber = "";
      signals.setLength(0);
      notifyAll();
    }
    if (old == 8)
      device.cancelRinging(this);
    device.callDropped(this);
  }

  /**
   * Stops the ring of a call offered here, which the caller gave up.
   */
  public void release()
  {
    device.cancelRinging(this);
  }

  public String getCallingNumber()
  {
    return callingNumber;
  }

  public String getCalledNumber()
  {
    return calledNumber;
  }

  public String getConnectedNumber()
  {
    return connectedNumber;
  }

  public void setOriginNumber(String number)
  {
    originNumber = number;
  }

  public String getOriginNumber()
  {
    return originNumber;
  }

  public int getDisconnectCause()
  {
    return cause;
  }

  public boolean isCallDisconnected()
  {
    return state == 7 || state == 1;
  }

  public Hashtable getCallInfo()
  {
    return new Hashtable();
  }

  /**
   * The user's next signal; '\u001d' once the user hung up.
   */
  public synchronized char retriveSignal(int timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    try
    {
      for (long wait; signals.length() == 0 && !isCallDisconnected() && (wait = end - System.currentTimeMillis()) > 0; )
        wait(wait);
    }
    catch (InterruptedException e)
    {}
    if (isCallDisconnected())
      return '\u001d';
    if (signals.length() == 0)
      return 0;
    char c = signals.charAt(0);
    signals.deleteCharAt(0);
    return c;
  }

  private synchronized void signal(String s)
  {
    signals.append(s);
    notifyAll();
  }

  /**
   * Digits from the far end are played to the user.
   */
  public void sendDigits(String digits)
  {
    for (int i = 0; i < digits.length(); i++)
      play(new java.io.ByteArrayInputStream(com.smile.telephony.ToneGenerator.get(digits.substring(i, i + 1))), null, 0,
           WavAudioFormat.PCM_LINEAR16);
  }

  /**
   * Plays in to the user (the device mixes it into the active call's audio for another line).
   */
  public int play(InputStream in, char[] termMask, int timeout, WavAudioFormat format)
  {
    if (!WavAudioFormat.PCM_LINEAR16.equals(format))
      in = new AudioConverter().getInputStream(in, format, new WavAudioFormat[] {WavAudioFormat.PCM_LINEAR16});
    return in == null ? -1 : device.play(in, this, timeout);
  }

  public RouteSocket getRouteSocket()
  {
    return this;
  }

  // -- call control --

  /**
   * Flash: holds the call, or retrieves it when held.
   */
  public void swapCall()
  {
    setHeld(!held);
    signal("!");
  }

  /**
   * Retrieves the held call.
   */
  public void holdCall()
  {
    setHeld(false);
    signal("^");
  }

  private void setHeld(boolean hold)
  {
    if (!conferenceMode || hold == held)
      return;
    held = hold;
    if (hold)
    {
      device.stopPlayback(this);
      device.stopRecord(this);
    }
    else
    {
      if (in != null)
        device.startPlayback(getInputStream(), this);
      if (out != null)
        device.startRecord(getOutputStream(), this);
    }
  }

  public void transferCall(String dest)
  {
    signal(dest);
  }

  /**
   * A call ringing here goes to dest instead (makeCall gives BUSY with cause 23 and dest as the
   * connected number); set before the call arrives, it is forwarded without ringing.
   */
  public void forwardCall(String dest)
  {
    forward = dest;
  }

  public void makeConference()
  {
    signal("%");
  }

  /**
   * Asks the far end of this line's call to take over the other line's call in its place
   * (REFER with Replaces); the two local calls can then be dropped.
   */
  public boolean join(PhoneLine line)
  {
    return master instanceof SipPort && line.master instanceof SipPort && ((SipPort) master).joinCall((SipPort) line.master);
  }

  /**
   * Offers the call's media again (after video was turned on or off).
   */
  public boolean reinvite()
  {
    return master instanceof RTPMediaSocket && ((RTPMediaSocket) master).redefineMedia();
  }

  /**
   * Records what the user hears and says on this line; null stops the recording, whose Recorder
   * is then told.
   */
  public synchronized void setRecorder(PipeRecorder recorder)
  {
    PipeRecorder old = voiceRecorder;
    if (old != null)
    {
      old.cancelRecord(input);
      old.unroute(this);
    }
    if (recorder != null && recorder.route(this, RouteSocket.RECEIVE))
      recorder.startRecord(input, playCodec);
  }

  // -- audio --

  public InputStream getInputStream()
  {
    return in != null ? input : null;
  }

  public OutputStream getOutputStream()
  {
    return out != null ? output : null;
  }

  public AudioCodec[] getAudioCodecs(int type)
  {
    return device.getAudioCodecs(0);
  }

  public int getPlayBufferDepth()
  {
    return 2;
  }

  public int getRecBufferDepth()
  {
    return 2;
  }

  public boolean startPlayback(AudioCodec codec)
  {
    device.startPlayback(getInputStream(), this);
    return true;
  }

  public boolean startRecord(AudioCodec codec)
  {
    device.startRecord(getOutputStream(), this);
    return true;
  }

  public void stopPlayback()
  {
    device.stopPlayback(this);
  }

  public void stopRecord()
  {
    device.stopRecord(this);
  }

  // -- video: the device's camera and display --

  public int getVideoMode()
  {
    return device.getVideoMode();
  }

  public Vector getVideoCapabilities()
  {
    return device.getVideoCapabilities();
  }

  public void startReceiver(VideoResource peer, VideoCapability cap, FrameBuffer buffer)
  {
    device.startReceiver(this, cap, buffer);
  }

  public void stopReceiver(Object peer)
  {
    device.stopReceiver(this);
  }

  public void startTransmitter(VideoResource peer, VideoCapability cap, FrameBuffer buffer)
  {
    device.startTransmitter(this, cap, buffer);
  }

  public void stopTransmitter(Object peer)
  {
    device.stopTransmitter(this);
  }

  public double adjustRate(VideoResource caller, int ssrc, int mssrc, double rate)
  {
    return device.adjustRate(this, rate);
  }

  public int adjustFormat(VideoResource caller, int ssrc, int mssrc, int seq, int index)
  {
    return device.adjustFormat(this, index, 0);
  }

  public void keyFrameRequest(VideoResource caller, int ssrc, int mssrc)
  {
    device.keyFrameRequest();
  }

  public void decoderRefreshRequest(VideoResource caller, int ssrc, int mssrc)
  {
    device.decoderRefreshRequest();
  }
}
