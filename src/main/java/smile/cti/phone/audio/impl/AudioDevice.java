/*
 * Connects a telephony stream pair to Java Sound lines. A Recorder thread reads 48 kHz, 16-bit
 * mono capture audio, downsamples it to 8 kHz through a SignalProcessor and writes 10 ms frames to
 * the OutputStream set by startCapture. A Player thread reads 8 kHz frames from the InputStream
 * set by startPlayback, upsamples them, writes them to the source line and hands each full frame
 * to the record processor as the echo reference. The constructor lists the mixers into name-keyed
 * tables of lines and volume controls, then picks the first usable lines, which starts both
 * threads. The threads idle while their stream field is null, so start/stop of capture and
 * playback only swap volatile fields, while the playing and recording flags end the thread loops.
 */
package smile.cti.phone.audio.impl;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

public class AudioDevice implements AudioSystem {
    public final static int MAIN_LINE = 0;
    public final static int PAGING_LINE = 1;

    private final static String CHAR_RU;
    private final static String[] dec;

    /**
     * 300000 bytes of 16-bit little-endian samples. Player copies them out in 160-byte slices, in
     * a cycle, when a read returns no data.
     */
    private static byte [] GAUSSIAN = new byte[2000 * 150];
    static {
        Random r = new Random(); // low-level noise played when no input data arrives
        for(int i=0;i<GAUSSIAN.length;) {
            // Math.round(nextDouble()*4) gives 0..4, so each sample is in -2..2. For example
            // 0.6*4=2.4 rounds to 2, which gives 0.
            int v = (int)(Math.round(r.nextDouble() * 4) - 2);
            GAUSSIAN[i++] = (byte)(v & 0xFF);
            GAUSSIAN[i++] = (byte)(v >> 8);
        }

        // checkToken treats a token as readable when it holds any character of CHAR_RU. dec lists
        // the charset names it tries in pairs to re-decode a token.
        CHAR_RU = new String("\u0430\u0435\u0438\u043e\u0443\u044d\u044e\u044f\u0441\u0432\u043a");
        dec = new String [] { "ISO8859_1","UTF8",  "Unicode", "Cp1251",  "KOI8_R" };
    }

    /**
     * Capture thread. It runs until recording is cleared and writes one 160-byte 8 kHz frame per
     * 10 ms read while output is set.
     */
    class Recorder extends Thread {
        int frameTime = 10;

        /**
         * Forwards the echo delay to the record processor. It is called from the outer setAEC
         * while the thread runs.
         */
        public void setAEC(int ms) {
            spRecord.setEchoCancellation(ms);
        }
        public void setAGC(int mode) {
            spRecord.setAGC(mode);
        }
        public void setNoiseSuppression(int level) {
            spRecord.setNoiseSuppression(level);
        }
        public void run() {
            // The processor's VAD is set only once at thread start, so a later setVAD changes only
            // the frame dropping in the loop below, not spRecord's own detector.
            if(vad)
                spRecord.setVAD(1);
            spRecord.setFilter();
            spRecord.setNoiseSuppression(1);
            spRecord.setEchoCancellation(stream_delay_ms);
            // The resampler goes from the line rate (48000 with the constructor's format) down to
            // 8000.
            spRecord.setResampler((int)format.getSampleRate(),8000);
            ResourceStore.toLog("Recorder line thread started tbuf="+tLine.getBufferSize() +
                    " frameRate=" + tLine.getFormat().getFrameRate() + " frameSize=" + tLine.getFormat().getFrameSize()
                    +" sampleRate="+tLine.getFormat().getSampleRate() + " vad=" + vad);

            // This is the line buffer in bytes: milliseconds × bytes per sample × samples per
            // millisecond. For example 120 × 2 × 48.0 = 11520 bytes.
            int tinternalBufferSize = (int)(tbufSize *
                    (format.getSampleSizeInBits()/8) *
                    (format.getSampleRate()/1000));
            // This is one 10 ms read at the line rate: 16 bits × 10 × 48 / 8 = 960 bytes, or 480
            // samples.
            int bufSize = format.getSampleSizeInBits() * frameTime * ((int)(format.getSampleRate() / 1000)) / 8;
            byte [] buf48KbS32Array = new byte[bufSize];
            // 10 × 16 = 160 bytes, which is 80 samples at 8 kHz. This matches the frameTime*8
            // frame size given to SignalProcessor.getInstance in the constructor.
            byte [] buf8KbArray = new byte[frameTime * 16];

            int n = frameTime * 16;
            // A zero frame written now and then while muted, so the output still gets data.
            byte [] silentBuffer = new byte[n];
            for(int i=0;i<n;i++)
                silentBuffer[i] = 0;
            // Counts frames that are dropped in a row by VAD or held back by mute.
            int nShortFrames = 0;

            // Mirrors START and STOP events into tLineStarted, which only shows up in the capture
            // log messages.
            LineListener lineListener = new LineListener() {
                @Override
                public void update(LineEvent le) {
                    ResourceStore.toLog("Recorder Line update:" + le.getType());
                    if (le.getType() == LineEvent.Type.START)
                        tLineStarted = true;
                    else if (le.getType() == LineEvent.Type.STOP)
                        tLineStarted = false;
                  }
            };
            tLine.addLineListener(lineListener);

            // With alwaysRunning the line is opened once here and the null-output branch never
            // closes it.
            if(alwaysRunning) {
                try {
                    tLine.open(format, tinternalBufferSize);
                    tLine.start();
                } catch(Exception ex) {
                    ResourceStore.error("Recorder Line open:", ex);
                }
            }

            while(recording) {
                try {
                    // With no output the line is stopped and closed unless alwaysRunning, the
                    // level reads 0, and the thread polls every 10 ms until output is set or
                    // recording ends.
                    if(output == null) {
                        ResourceStore.toLog("Recorder line input null");
                        if(tLine.isOpen() && !alwaysRunning) {
                            tLine.stop();
                            tLine.close();
                        }
                        ResourceStore.toLog("Recorder line stopped");
                        reclevel = 0;
                        while (recording && output == null)
                            sleep(frameTime);

                        // On resume with the line kept open, the saved capture level is reapplied,
                        // then stale buffered audio is flushed and the processor state reset, so
                        // old samples don't reach the new output.
                        if(alwaysRunning) {
                            setCaptureLevel(recordlevel);
                            tLine.flush();
                            spRecord.reset();
                        }
                        ResourceStore.toLog("Recorder line continue");
                        continue;
                    }

                    // The line is closed on first use without alwaysRunning, or after stopCapture
                    // closed it. Reopen it, restore recordlevel, and flush and reset before
                    // reading.
                    if (!tLine.isOpen()) {
                        tLine.open(format, tinternalBufferSize);
                        setCaptureLevel(recordlevel);
                        if (!tLine.isActive())
                            tLine.start();
                        tLine.flush();
                        spRecord.reset();
                        ResourceStore.toLog("Recorder line started");
                    }
                    // A zero-byte result can come when another thread stops or closes the line,
                    // for example stopCapture. The level is cleared and the loop retries after 10
                    // ms.
                    int read = tLine.read(buf48KbS32Array, 0, bufSize);
                    if (read == 0) {
                        reclevel = 0;
                        try { sleep(frameTime); } catch(Exception e) {}
                        continue;
                    }
                    // 960 bytes at 48 kHz become 160 bytes at 8 kHz. The level is measured before
                    // the mute check, so the meter still moves while muted.
                    spRecord.resample(buf48KbS32Array, buf8KbArray);
                    reclevel = getLevel(buf8KbArray);

                    // stopCapture may have cleared output during the blocking read, so it is
                    // checked again before writing.
                    if (output == null) {
                        try { sleep(frameTime); } catch(Exception e) {}
                        continue;
                    }
                    if (!mute) {
                        boolean vl = spRecord.process(buf8KbArray) != 0;
                        // silent frames are dropped, but every 300th one is still sent
                        if (vad && !vl) {
                            if (++nShortFrames < 300)
                                continue;
                            nShortFrames = 0;
                        }
                        output.write(buf8KbArray, 0, buf8KbArray.length);
                        // In record AGC mode 1 the processor's level is fed back to the mixer
                        // control. For example 128 / 256 = 0.5 sets the control to the middle of
                        // its range. A value of 256 or more gives 1.0 or above, which
                        // setFloatControlLevel takes as an absolute value.
                        if(agcRecordMode == 1) {
                            int val = spRecord.getSoundCaptureLevel();
                            setCaptureLevel(val / 256.0f);
                            spRecord.setSoundCaptureLevel(val);
                        }
                    } else {
                        // While muted no microphone audio is sent. The counter goes above 300 on
                        // the 301st muted frame, so about every 3 s one zero frame is written.
                        if (++nShortFrames > 300) {
                            nShortFrames = 0;
                            output.write(silentBuffer, 0, silentBuffer.length);
                            continue;
                        }
                    }
                } catch(Exception ex) {
                    // Errors are printed and the loop sleeps a frame so a failing line doesn't
                    // spin the CPU.
                    ex.printStackTrace();
                    try { sleep(frameTime); } catch(Exception e) {}
                }
            }
            // After the loop ends, the processor is reset and the line is flushed, stopped and
            // closed. The listener is removed so a later thread on the same line doesn't keep
            // updating through it.
            spRecord.reset();
            if(tLine.isRunning()) {
                tLine.flush();
                tLine.stop();
            }
            tLine.close();
            tLine.removeLineListener(lineListener);

            recording = false;
            ResourceStore.toLog("Recorder line thread stopped. rel="+released);
        }
    }

    /**
     * Playback thread. It runs until playing is cleared and writes 960 bytes at 48 kHz for each
     * 160-byte 8 kHz frame read from input.
     */
    class Player extends Thread {
        /**
         * Set by release(). The next loop turn turns it into result 256 and clears it, and it also
         * ends the idle wait for input.
         */
        private boolean termstop;
        int frameTime = 10;
        /**
         * The last end reason, only logged when the thread stops: 512 for end of stream, 256 after
         * release().
         */
        private int result = 512;

        public void release() {
            termstop = true;
        }

        public void setAGC(int mode) {
            spPlayback.setAGC(mode);
        }
        public void setNoiseSuppression(int level) {
            spPlayback.setNoiseSuppression(level);
        }
        public void run() {
            // Same sizing as the recorder: sbufSize milliseconds, for example 120 × 2 × 48.0 =
            // 11520 bytes.
            int internalBufferSize = (int)(sbufSize *
                    (format.getSampleSizeInBits()/8) *
                    (format.getSampleRate()/1000));

            // Upsampling 8000 to 48000 is a factor of 6, which is why the output buffer is n * 6 =
            // 960 bytes.
            spPlayback.setResampler(8000,(int)format.getSampleRate());
            spPlayback.setNoiseSuppression(1);
            spPlayback.setVAD(1);
            int n = frameTime * 16;
            byte [] buf8KbArray = new byte[n];
            byte [] buf48KbS32Array = new byte[n * 6];
            byte [] silentBuffer = new byte[n];
            for(int i=0;i<n;i++)
                silentBuffer[i] = 0;
            byte [] silentBuffer48 = new byte[n * 6];
            // n is reused here as the loop index and ends at 960.
            for(n=0;n<silentBuffer48.length;n++)
                silentBuffer48[n] = 0;

            // Read position in GAUSSIAN. It advances 160 bytes per filler frame.
            int nOffset = 0;
            ResourceStore.toLog("Player line thread started sbuf="+sLine.getBufferSize() +
                    " frameRate=" + sLine.getFormat().getFrameRate() + " frameSize=" + sLine.getFormat().getFrameSize()
                    +" sampleRate="+sLine.getFormat().getSampleRate());

            LineListener lineListener = new LineListener() {
                @Override
                public void update(LineEvent le) {
                    ResourceStore.toLog("Player Line update:" + le.getType());
                    if (le.getType() == LineEvent.Type.START)
                        sLineStarted = true;
                    else if (le.getType() == LineEvent.Type.STOP)
                        sLineStarted = false;
                }
            };
            sLine.addLineListener(lineListener);

            while(playing) {
                if(termstop) {
                    result = 256;
                    termstop = false;
                }
                try {
                    // With no input the processor is reset, the line stopped and closed, and the
                    // thread waits in 10 ms steps for input, release() or the end of playing.
                    if(input == null) {
                        ResourceStore.toLog("Player line input null");
                        spPlayback.reset();
                        if(sLine.isRunning())
                            sLine.stop();
                        sLine.close();
                        ResourceStore.toLog("Player line stopped");
                        playlevel = 0;
                        while(playing && !termstop && input == null)
                            sleep(frameTime);
                        ResourceStore.toLog("Player line continue");
                        continue;
                    }
                    // The line is opened at 48 kHz and started, then the thread pauses 100 ms
                    // before the first write.
                    if (!sLine.isOpen()) {
                        sLine.open(format, internalBufferSize);
                        sLine.start();
                        sleep(100);
                        ResourceStore.toLog("Player line started");
                    }
                    // Reads until 160 bytes are filled. A read of 0 stops early with what was read
                    // so far. A read of -1 marks end of stream with filled = -1.
                    int filled = 0;
                    while(filled<buf8KbArray.length) {
                        int read = input.read(buf8KbArray, filled,
                                buf8KbArray.length-filled);
                        if(read <= 0) {
                            if(read==-1)
                                filled = -1;
                            break;
                        }
                        filled += read;
                    }
                    // End of stream: result becomes 512 and input is cleared, so the next turn
                    // closes the line and idles.
                    if(filled == -1) {
                        result = 512;
                        input = null;
                    } else {
                        if(filled==0) {
                            // No bytes were available, so a noise slice stands in for the frame
                            // and runs through the same level, processing and write path. 300000 /
                            // 160 = 1875 slices, so nOffset returns to exactly 0 after the last
                            // one.
                            System.arraycopy(GAUSSIAN,nOffset,buf8KbArray,0,buf8KbArray.length);
                            nOffset += buf8KbArray.length;
                            if(nOffset>=GAUSSIAN.length)
                                nOffset = 0;
                        } else if(filled < buf8KbArray.length) {
                            // A partial frame is upsampled whole, but only filled * 6 bytes are
                            // written. For example 100 bytes read gives 600 bytes out. Level,
                            // processing and echo reference are skipped for it.
                            spPlayback.resample(buf8KbArray, buf48KbS32Array);
                            sLine.write(buf48KbS32Array,0,filled*6);
                            continue;
                        }
                        playlevel = getLevel(buf8KbArray);
                        boolean vl = spPlayback.process(buf8KbArray) != 0;
                        // silent frames are skipped while the pipe holds more than its minimum buffer
                        if(vl || !(input instanceof PipeInputStream) || input.available() <= ((PipeInputStream)input).getMinBufferSize()) {
                            // The 48 kHz frame is written to the line, and the same 8 kHz frame
                            // goes to spRecord.render as the far-end signal for echo cancellation.
                            spPlayback.resample(buf8KbArray, buf48KbS32Array);
                            sLine.write(buf48KbS32Array, 0, buf48KbS32Array.length);
                            spRecord.render(buf8KbArray);
                        }
                    }
                } catch(Exception ex) {
                    // Any error drops the input, so the next turn closes the line and waits for a
                    // new startPlayback.
                    ex.printStackTrace();
                    input = null;
                }
            }
            // drain lets queued audio finish playing before the line is stopped.
            if(sLine.isRunning()) {
                sLine.drain();
                sLine.stop();
                sLine.close();
            }
            input = null;
            spPlayback.reset();
            sLine.removeLineListener(lineListener);
            ResourceStore.toLog("Player line thread stopped. result="+result);
        }
    }

    /**
     * The buffer sizes are in milliseconds. They are read only when a Player or Recorder thread
     * starts, so setPlaybackBuffer and setRecordBuffer affect only threads started later.
     */
    private int sbufSize = 120, tbufSize = 120, frameTime = 10;
    private AudioFormat format;
    private String sLineName, tLineName, pLineName;
    private boolean alwaysRunning, aecEnabled, agcPlayback, agcRecord;
    /**
     * Cleared by stopPlayer and stopRecorder on the caller's thread and read by the thread loops,
     * hence volatile.
     */
    volatile boolean playing, recording;
    private boolean sLineStarted, tLineStarted;
    private Player player;
    private Recorder recorder;
    /**
     * Mean-amplitude readings of the last processed frame, from getLevel.
     */
    private int playlevel, reclevel;
    /**
     * The capture level as a 0..1 fraction, read back by setCaptureLevel and reapplied when the
     * capture line reopens or resumes.
     */
    private float recordlevel;
    private boolean released = false, mute = false, vad = true;
    private int agcPlaybackMode = 3, agcRecordMode = 3;
    /**
     * The default echo delay in milliseconds, used at Recorder start and when setAEC gets 0.
     */
    private int stream_delay_ms = 140;
    private SourceDataLine sLine;
    private TargetDataLine tLine;
    private SignalProcessor spRecord,spPlayback;
    /**
     * Swapped by startCapture and stopCapture from the caller's thread. The Recorder checks it
     * each frame.
     */
    private volatile OutputStream output;
    private volatile InputStream input;

    /**
     * slines and tlines map mixer-name keys to data lines. scontrols and tcontrols map keys to
     * Vectors of VOLUME controls. A repeated key gets trailing spaces. lines keeps the mixer names
     * in enumeration order.
     */
    private Hashtable slines,tlines, scontrols,tcontrols;
    private Vector lines;

    public AudioDevice() {
        // 48000 Hz, 16-bit, mono, signed, little-endian, used for both lines.
        format = new AudioFormat(48000,16,1,true,false);
        // Frame size 80 samples is 10 ms at 8 kHz, with 8 kHz processing and a 48 kHz line rate.
        spRecord = SignalProcessor.getInstance(frameTime*8,8000,48000);
        spPlayback = SignalProcessor.getInstance(frameTime*8,8000,48000);
        findAudioDevices();
        // Tries each mixer for both directions and stops at the first one whose source line was
        // set. setSourceLine throws first when a mixer has no source line, so setTargetLine is
        // only tried on mixers that can play.
        for (int i = 0; i < lines.size(); i++) {
            String n = (String)lines.get(i);
            try {
                setSourceLine(n);
                setTargetLine(n);
            } catch (Exception ex) {
                ResourceStore.toLog(n + ": " + ex);
            }
            if(sLine != null)
                break;
        }
        // If no playback mixer also gave a capture line, the first mixer with any target line is
        // taken.
        if(tLine == null) {
            for (int i = 0; i < lines.size(); i++) {
                String n = (String)lines.get(i);
                try {
                    setTargetLine(n);
                    break;
                } catch (Exception ex) {
                    ResourceStore.toLog(n + ": " + ex);
                }
            }
        }
        // The paging line name defaults to the playback line name.
        pLineName = sLineName;
        // 0.5 is taken as a fraction, so the capture control starts at the middle of its range.
        setCaptureLevel(0.5f);

        String os = System.getProperty("os.name").toLowerCase();
        String ver = System.getProperty("os.version");
        if (os.indexOf("mac os") != -1) {
            int firstDot = ver.indexOf('.');
            int minorStart = firstDot + 1;
            try {
                int secondDot = ver.indexOf('.', minorStart);
                if (secondDot != -1)
                    ver = ver.substring(0, secondDot);
                // The capture line is kept open between captures only on Mac OS with major > 10, or
                // major 10 and minor >= 14. For example, "10.15.7" is cut to "10.15" and gives 10 and 15. A
                // version with no dot makes substring throw; that is logged and alwaysRunning
                // stays false.
                int major = Integer.parseInt(ver.substring(0, firstDot));
                alwaysRunning = major > 10 || major == 10 && Integer.parseInt(ver.substring(minorStart)) >= 14;
            } catch (Exception ex) {
                ResourceStore.error("version="+ver, ex);
             }
        }
        ResourceStore.toLog("os " + os + " version " + ver + " ar=" + alwaysRunning + " lines=" + lines);
    }
    public void setState(boolean released) {
    }
    public void finalize() {
        stopPlayer();
        stopRecorder();
    }
    public String getSourceLineName() {
        return sLineName;
    }
    public String getTargetLineName() {
        return tLineName;
    }

    public String getPagingLineName() {
        return pLineName;
    }
    /**
     * Looks up the exact key, trailing spaces included, and throws LineUnavailableException for an
     * unknown name. A different line stops and joins the old player before the swap, then a new
     * Player starts if none runs. The name is stored only after this succeeds.
     */
    public void setSourceLine(String name) throws LineUnavailableException {
        SourceDataLine line = (SourceDataLine)slines.get(name);
        if(line == null)
            throw new LineUnavailableException(name+" source line not available");
        if(line!=sLine) {
            if(sLine!=null)
                stopPlayer();
            sLine = line;
        }
        if (player == null)
            startPlayer();
        sLineName = name;
        ResourceStore.toLog("setSourceLine " + sLineName + " line=" + sLine);
    }

    /**
     * Same pattern as setSourceLine for the capture side: an unknown name throws, and a different
     * line stops and joins the old recorder before a new one starts.
     */
    public void setTargetLine(String name) throws LineUnavailableException {
        TargetDataLine line = (TargetDataLine)tlines.get(name);
        if (line == null)
            throw new LineUnavailableException(name+" target line not available");
        if(line!=tLine) {
            if(tLine!=null)
                stopRecorder();
            tLine = line;
        }
        if (recorder == null)
            startRecorder();
        tLineName = name;
        ResourceStore.toLog("setTargetLine " + tLineName + " line=" + tLine);
    }

    /**
     * Stores the name only. The line is not looked up or checked.
     */
    public void setPagingLine(String name) throws LineUnavailableException {
        pLineName = name;
        ResourceStore.toLog("setPagingLine " + pLineName);
    }

    /**
     * playing is set before start() so the new loop does not exit at once. Priority 10 is
     * Thread.MAX_PRIORITY.
     */
    public void startPlayer() throws LineUnavailableException {
        player = new Player();
        player.setPriority(10);
        playing = true;
        released = false;
        player.start();
        ResourceStore.toLog("startPlayback line=" +sLine);
    }

    /**
     * Clears the flag, then join waits until the loop has left its current frame or idle wait and
     * drained the line.
     */
    public void stopPlayer() {
        playing = false;
        if(player!=null)
            try { player.join(); } catch(InterruptedException ex){}
        player = null;
    }
    public void startRecorder() throws LineUnavailableException {
        recorder = new Recorder();
        recorder.setPriority(10);
        recording = true;
        released = false;
        recorder.start();
    }
    public void stopRecorder() {
        recording = false;
        if(recorder!=null)
            try { recorder.join(); } catch(InterruptedException ex){}
        recorder = null;
    }

    /**
     * Returns 0 when no playback control is found, the same as the other range getters here.
     */
    public float getPlaybackMinLevel() {
        FloatControl fc = getPlaybackControl();
        return (fc==null) ? 0 : fc.getMinimum();
    }
    public float getPlaybackMaxLevel() {
        FloatControl fc = getPlaybackControl();
        return (fc==null) ? 0 : fc.getMaximum();
    }
    public float getPlaybackControlPrecision() {
        FloatControl fc = getPlaybackControl();
        return (fc==null) ? 0 : fc.getPrecision();
    }
    public float getRecordMinLevel() {
        FloatControl fc = getRecordControl();
        return (fc==null) ? 0 : (fc==null) ? 0 : fc.getMinimum();
    }
    public float getRecordMaxLevel() {
        FloatControl fc = getRecordControl();
        return (fc==null) ? 0 : (fc==null) ? 0 : fc.getMaximum();
    }
    public float getRecordControlPrecision() {
        FloatControl fc = getRecordControl();
        return (fc==null) ? 0 : (fc==null) ? 0 : fc.getPrecision();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
    public boolean getMute() {
        return mute;
    }
    public void setPlaybackBuffer(int buf) {
        sbufSize = buf;
    }
    public void setRecordBuffer(int buf) {
        tbufSize = buf;
    }
    public void setAGCRecordMode(int mode) {
        agcRecordMode = mode;
    }
    public void setAGCPlaybackMode(int mode) {
        agcPlaybackMode = mode;
    }

    /**
     * -1 turns aecEnabled off, any other value turns it on, and 0 is replaced by the 140 ms
     * default. For example setAEC(0) sends 140 to the running recorder. With no recorder only the
     * flag changes.
     */
    public void setAEC(int ms) {
        aecEnabled = (ms!=-1);
        if(ms == 0)
            ms = stream_delay_ms;
        if(recorder!=null)
            recorder.setAEC(ms);
    }
    public boolean getAEC() {
        return aecEnabled;
    }

    public boolean getAGCPlayback() {
        return agcPlayback;
    }
    public boolean getAGCRecord() {
        return agcRecord;
    }
    /**
     * Walks the mixer names in order and keeps those with a capture line under the exact name.
     * v.contains removes repeats, since lines can hold the same name twice. Keys with added
     * trailing spaces never match here.
     */
    public Enumeration<String> getCaptureLines() {
        Vector v = new Vector();
        Enumeration it = lines.elements();
        while (it.hasMoreElements()) {
            String name = (String)it.nextElement();
            if(tlines.containsKey(name) && !v.contains(name))
                v.add(name);
        }
        return v.elements();
    }
    public Enumeration<String> getPlaybackLines() {
        Vector v = new Vector();
        Enumeration it = lines.elements();
        while (it.hasMoreElements()) {
            String name = (String)it.nextElement();
            if(slines.containsKey(name) && !v.contains(name))
                v.add(name);
        }
        return v.elements();
    }
    public void openCaptureLine(String name) throws Exception { setTargetLine(name); }
    public void openPlaybackLine(String name) throws Exception { setSourceLine(name); }
    public void closeCaptureLine() { stopRecorder(); }
    public void closePlaybackLine() { stopPlayer(); }

    /**
     * Only sets the field. The Recorder picks it up within one 10 ms poll.
     */
    public void startCapture(OutputStream output) {
        this.output = output;
        ResourceStore.toLog("startCapture output="+output+" tLineStarted="+tLineStarted);
    }

    public void startPlayback(InputStream input) {
        this.input = input;
        ResourceStore.toLog("startPlayback input="+input+" sLineStarted="+sLineStarted);
    }

    /**
     * Clearing output first makes the recorder skip writing. Closing the line from this thread can
     * also end a blocking read in progress.
     */
    public void stopCapture() {
        output = null;
        if(!alwaysRunning && tLine!=null) {
            tLine.stop();
            tLine.close();
        }
        ResourceStore.toLog("stopCapture output="+output+" tLineStarted="+tLineStarted);
    }

    /**
     * Unlike stopCapture, this closes the source line whether or not alwaysRunning is set.
     */
    public void stopPlayback() {
        ResourceStore.toLog("stopPlayback input="+input+" sLineStarted="+sLineStarted);
        input = null;
        if(sLine!=null) {
            sLine.stop();
            sLine.close();
        }
    }
    /**
     * Enabling passes the configured mode and disabling passes 0. A mode set later with
     * setAGCRecordMode takes effect only on the next call here.
     */
    public void setCaptureAGC(boolean enable) {
        agcRecord = enable;
        if(recorder != null)
            recorder.setAGC((enable)?agcRecordMode:0);
    }
    public void setPlaybackAGC(boolean enable) {
        agcPlayback = enable;
        if(player != null)
            player.setAGC((enable)?agcPlaybackMode:0);
    }
    /**
     * Takes effect at once for frame dropping in the Recorder loop. The processor's own VAD was
     * fixed when the thread started.
     */
    public void setVAD(boolean enable) {
        vad = enable;
    }
    public int getPlaybackStreamLevel() {
        return playlevel;
    }
    public int getCaptureStreamLevel() {
        return reclevel;
    }
    public void setCaptureLevel(float value) {
        setFloatControlLevel(getRecordControl(),value);
        // Reads back what the control actually holds after clamping, so recordlevel stays a 0..1
        // fraction.
        recordlevel = getCaptureLevel();
    }

    public void setPlaybackLevel(float value) {
        setFloatControlLevel(getPlaybackControl(), value);
    }

    public float getCaptureLevel() {
        return getFloatControlLevel(getRecordControl());
    }
    public float getPlaybackLevel() {
        return getFloatControlLevel(getPlaybackControl());
    }

    /**
     * An absolute value below 1.0 is a fraction of the control's range, and anything else is an
     * absolute value clamped to the range. For example with -80..6 dB, 0.5 gives -80 + 86 × 0.5 =
     * -37. A value of exactly 1.0 is taken as absolute. A null control is ignored.
     */
    private void setFloatControlLevel(FloatControl fc, float value) {
        if (fc == null) {
            return;
        }
        if (Math.abs(value) < 1.0) {
            float f = (fc.getMaximum() - fc.getMinimum()) * value;
            value = fc.getMinimum() + f;
            if (value > fc.getMaximum())
                value = fc.getMaximum();
            else if (value < fc.getMinimum())
                value = fc.getMinimum();
        } else {
            if(value >= fc.getMaximum())
                value = fc.getMaximum();
            else if(value <= fc.getMinimum())
                value = fc.getMinimum();
        }
        fc.setValue(value);
    }
    private float getFloatControlLevel(FloatControl fc) {
        // The inverse of the fraction mapping: with -80..6, a value of -37 gives 43 / 86 = 0.5.
        // Without a control it is 0.
        return (fc == null) ? 0 : (fc.getValue() - fc.getMinimum()) / (fc.getMaximum() - fc.getMinimum());
    }
    /**
     * Sums the absolute values of the little-endian 16-bit samples and divides by the byte count,
     * not the sample count, so the result is half the mean amplitude. For example 80 samples of
     * 1000 give 80000 / 160 = 500.
     */
    private int getLevel(byte[] buff) {
        int val = 0;
        for (int i = 0; i < buff.length; i += 2)
            val += Math.abs((buff[i + 1] << 8) | (buff[i] & 255));
        return val / buff.length;
    }

    /**
     * Rebuilds all five tables. For each mixer, source-side data lines go to slines with volumes
     * in scontrols, and other source-side lines add their volumes to tcontrols. Target-side data
     * lines go to tlines with volumes in tcontrols, and non-microphone target ports add their
     * volumes to scontrols. A failing line is logged and skipped.
     */
    public void findAudioDevices() {
        lines = new Vector();
        slines = new Hashtable();
        tlines = new Hashtable();
        scontrols = new Hashtable();
        tcontrols = new Hashtable();

        Mixer.Info[] mixers = javax.sound.sampled.AudioSystem.getMixerInfo();
        for (int m = 0; m < mixers.length; m++) {
            Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(mixers[m]);
            String name = checkName(mixers[m].getName());
            ResourceStore.toLog("MIXER "+name);
            // Every mixer name is added, even one without usable lines, and names can repeat after
            // checkName.
            lines.add(name);
            Line.Info[] slinfo = mixer.getSourceLineInfo();
            for (int i = 0; i < slinfo.length; i++) {
                try {
                    Line line = mixer.getLine(slinfo[i]);

                    if (line instanceof SourceDataLine) {
                        String key = name;
                        // For example two mixers both named "Speakers" give the keys "Speakers"
                        // and "Speakers ".
                        while(slines.containsKey(key))
                            key += " ";
                        slines.put(key, line);
                        Vector v = getControls(line, FloatControl.Type.VOLUME);
                        if(!v.isEmpty())
                            scontrols.put(key, v);
                        ResourceStore.toLog("SourceDataLine: "+slinfo[i]+" controls="+v);
                    } else {
                        Vector v = getControls(line,FloatControl.Type.VOLUME);
                        if(!v.isEmpty()) {
                            String key = name;
                            while(tcontrols.containsKey(key))
                                key += " ";
                            tcontrols.put(key, v);
                        }
                        ResourceStore.toLog("SourcePort: "+slinfo[i]+" controls="+v);
                    }

                } catch (Exception e) {
                    ResourceStore.toLog(e.toString());
                }
            }
            Line.Info[] dlinfo = mixer.getTargetLineInfo();
            for( int i = 0; i < dlinfo.length; i++ )
            {
                try {
                    Line line = mixer.getLine(dlinfo[i]);

                    if (line instanceof TargetDataLine ) {
                        String key = name;
                        while(tlines.containsKey(key))
                            key += " ";
                        tlines.put(key, line);
                        Vector v = getControls(line,FloatControl.Type.VOLUME);
                        if(!v.isEmpty())
                            tcontrols.put(key, v);
                        ResourceStore.toLog("TargetDataLine: "+dlinfo[i]+" controls="+v);

                    } else {
                        // Target ports other than the microphone, such as speaker or line-out
                        // ports, hold output volumes, so they are listed with the playback
                        // controls.
                        if(line instanceof Port && !line.getLineInfo().matches(Port.Info.MICROPHONE)) {
                            Vector v = getControls(line,FloatControl.Type.VOLUME);
                            if(!v.isEmpty()) {
                                String key = name;
                                while(scontrols.containsKey(key))
                                    key += " ";
                                scontrols.put(key, v);
                            }
                            ResourceStore.toLog("TargetPort: "+dlinfo[i]+" controls="+v);
                        }
                    }

                } catch (Exception e) { ResourceStore.toLog(e.toString()); }
            }
        }
        ResourceStore.toLog("lines="+lines+"\nslines="+slines+"\ntlines="+tlines+"\nscontrols="+scontrols+"\ntcontrols="+tcontrols);
    }

    /**
     * Opens the line to read its controls. It takes every top-level control of the type, but from
     * compound controls only the members of the first compound that has a match. Data lines and
     * lines with no match are closed again, while a port with a matching control stays open. On
     * failure it logs the error and returns what it found so far.
     */
    private Vector getControls(Line line, Control.Type ctrlType) {
        Vector v = new Vector();
        try {
            boolean found = false;
            line.open();
            Control[] lc = line.getControls();
            for(int i=0;i<lc.length;i++) {
                if(lc[i] instanceof CompoundControl) {
                    if(!found) {
                        Control[] clc = ((CompoundControl)lc[i]).getMemberControls();
                        for( int j=0; j < clc.length; j++ ) {
                            if(clc[j].getType().equals(ctrlType)) {
                                v.addElement(clc[j]);
                                found = true;
                            }
                        }
                    }
                } else if(lc[i].getType().equals(ctrlType))
                    v.addElement(lc[i]);
            }
            if(line instanceof DataLine || v.isEmpty())
                line.close();
        } catch(Exception ex) {
            ResourceStore.error(ex.toString());
        }
        return v;
    }

    /**
     * Returns the first VOLUME or MASTER_GAIN control, checking compound members in order, or null
     * when none matches or the lookup throws.
     */
    private FloatControl getPlaybackControl(Line line) {
        try {
            Control[] lc = line.getControls();
            for(int i=0;i<lc.length;i++) {
                if(lc[i] instanceof CompoundControl) {
                    Control[] clc = ((CompoundControl)lc[i]).getMemberControls();
                    for( int j=0; j < clc.length; j++ ) {
                        if(clc[j].getType().equals(FloatControl.Type.VOLUME) ||
                                clc[j].getType().equals(FloatControl.Type.MASTER_GAIN))
                            return (FloatControl)clc[j];
                    }
                } else {
                    if(lc[i].getType().equals(FloatControl.Type.VOLUME) ||
                            lc[i].getType().equals(FloatControl.Type.MASTER_GAIN))
                        return (FloatControl)lc[i];
                }
            }
        } catch(Exception ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * Matches scontrols keys to the line name by the key text before '[', trimmed. A "Port " key
     * is also tried without that prefix: "Port Speakers [x]" gives "Speakers", which is found in
     * "Speakers [x]". Hashtable key order is unspecified, so which of several matching keys wins
     * is not fixed.
     */
    private FloatControl getPlaybackControl() {
        if (sLine==null) return null;
        if(sLineName!=null) {
            Enumeration it = scontrols.keys();
            while (it.hasMoreElements()) {
                String key = (String)it.nextElement();
                String name = key;
                int ind = key.indexOf('[');
                if(ind!=-1)
                    name = key.substring(0,ind).trim();
                if(sLineName.indexOf(name)!=-1 || key.startsWith("Port ") && sLineName.indexOf(name.substring(5))!=-1) {
                    Vector v = (Vector)scontrols.get(key);
                    if(v != null && !v.isEmpty())
                        return (FloatControl)v.get(0);
                }
            }
        }
        // Line.getControl throws IllegalArgumentException when the line has no MASTER_GAIN
        // control, so this fallback returns null in that case.
        if (!sLine.isControlSupported(FloatControl.Type.MASTER_GAIN))
            return null;
        return (FloatControl)sLine.getControl(FloatControl.Type.MASTER_GAIN);
    }

    /**
     * Unlike the playback lookup, the first entry with controls is taken while fc is null,
     * whatever its name. Later matching keys then overwrite it. So with any entries present this
     * returns some control even when no name matches.
     */
    private FloatControl getRecordControl() {
        if (tLineName==null) return null;
        FloatControl fc = null;
        Enumeration it = tcontrols.keys();
        while (it.hasMoreElements()) {
            String key = (String)it.nextElement();
            String name = key;
            int ind = key.indexOf('[');
            if(ind!=-1)
                name = key.substring(0,ind).trim();
            if(fc==null || tLineName.indexOf(name)!=-1 || key.startsWith("Port ") && tLineName.indexOf(name.substring(5))!=-1) {
                Vector v = (Vector)tcontrols.get(key);
                if(v != null && !v.isEmpty())
                    fc = (FloatControl)v.get(0);
            }
        }
        return fc;
    }

    /**
     * Names starting with "Primary Sound" collapse to one name. Other names are split on spaces,
     * each token runs through checkToken, and the tokens are joined by single spaces. For example
     * "Port  Mic" becomes "Port Mic".
     */
    protected static String checkName(String name) {
        if(name.startsWith("Primary Sound"))
            return "Primary Sound Device";

        StringTokenizer st = new StringTokenizer(name," ");
        name = "";
        while(st.hasMoreTokens())
            name += checkToken(st.nextToken().trim())+" ";
        return name.trim();
    }

    // tries to recover Cyrillic device names that were decoded with the wrong charset
    protected static String checkToken(String token) {
        // Slashes are replaced by underscores.
        token = token.replace("/","_");
        // Any ASCII letter A-Z or a-z means the token is kept as is, for example "USB".
        for(int i=0;i<token.length();i++) {
            char c = token.charAt(i);
            if(c>'@' && c<'[' || c>'`' && c<'{')
                return token;
        }
        if(inChar(token,CHAR_RU))
            return token;
        // Tries every ordered pair of different charsets from dec, encoding with one and decoding
        // with the other. With 5 names that is 20 pairs, and the first result holding a CHAR_RU
        // character is returned. Unsupported charset names are skipped, and if nothing matches the
        // token comes back unchanged.
        for(int i=0;i<dec.length;i++) {
            for(int j=0;j<dec.length;j++) {
                if(i==j) continue;
                try {
                    String t = new String(token.getBytes(dec[i]),dec[j]);
                    if(inChar(t,CHAR_RU))
                        return t;
                } catch(UnsupportedEncodingException ex) { }
            }
        }
        return token;
    }

    /**
     * Lower-cases t and reports whether any single character of chars occurs in it.
     */
    private static boolean inChar(String t, String chars) {
        t = t.toLowerCase();
        for(int k=0;k<chars.length();k++)
            if(t.indexOf(chars.charAt(k))!=-1) {
                return true;
            }
        return false;
    }
}
