/*
 * Plays and records phone audio over an AudioSystem, choosing between a main playback line and a
 * separate paging line. WAV files come from disk or from classpath resources under sounds/, are
 * parsed and converted to linear 16-bit PCM, and then go to play. play polls every 10 ms until the
 * stream drains, a timeout passes or another call cancels it. A background stream set through
 * setInputStream is resumed whenever a play finishes without being interrupted. The playing,
 * released and playbreak flags coordinate a new play with one still in progress.
 */
package smile.cti.phone.audio;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.ToneGenerator;
import com.smile.telephony.codec.ConvertedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import smile.util.ResourceStore;

public class AudioDevice {
    public static final int MAIN_LINE = 0;
    public static final int PAGING_LINE = 1;

    private String sLineName;
    private String pLineName;
    private String tLineName;
    private AudioSystem audio;
    /**
     * Set while a play loop runs; a second play that sees it raises playbreak so the first loop
     * exits.
     */
    private boolean playing;
    /**
     * Set by release, stopPlay, stopOperation or a new background stream, ending the current play
     * loop with result 256.
     */
    private boolean released;
    /**
     * Background stream that is resumed after a play finishes; when it is null, playback is
     * stopped instead.
     */
    private InputStream in;
    private int playlevel;
    private int reclevel;
    private boolean playbreak;
    /**
     * Playback level used only while playing on a distinct paging line; the previous level is
     * restored afterwards.
     */
    private float ringLevel = 1.0f;

    private boolean aecEnabled;
    private boolean agcRecord;
    private boolean agcPlayback;
    private boolean capturing;

    public AudioDevice(AudioSystem audio)  {
        this.audio = audio;

        // Keeps the first capture line that opens without throwing; failures on earlier lines are
        // only logged.
        Enumeration list = audio.getCaptureLines();
        while (list.hasMoreElements()) {
            String line = (String) list.nextElement();
            try {
                setTargetLine(line);
                break;
            }
            catch (Exception e) {
                ResourceStore.toLog(line+": "+e);
            }
        }
        // Playback lines are not opened here; the first name becomes the source line, and also the
        // target name when no capture line opened.
        list = audio.getPlaybackLines();
        while (list.hasMoreElements()) {
            String line = (String) list.nextElement();
            try {
                if (sLineName == null)
                    sLineName = line;
                if (tLineName == null)
                    tLineName = line;
            }
            catch (Exception e) {
                ResourceStore.toLog(line+": "+e);
            }
        }
        // The paging line defaults to the source line, so paging plays take the main path until
        // setPagingLine names another line.
        pLineName = sLineName;
    }

    public void closeLines() {
        audio.closeCaptureLine();
        audio.closePlaybackLine();
    }

    public Enumeration getSourceLines() {
        return audio.getPlaybackLines();
    }

    public Enumeration getTargetLines() {
        return audio.getCaptureLines();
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

    public void setSourceLine(String sLineName) throws Exception {
        audio.openPlaybackLine(sLineName);
        this.sLineName = sLineName;
    }

    public void setTargetLine(String tLineName) throws Exception {
        audio.openCaptureLine(tLineName);
        this.tLineName = tLineName;
    }

    /**
     * Only stores the name; the line is opened when a paging play starts.
     */
    public void setPagingLine(String pLineName) throws Exception {
        this.pLineName = pLineName;
    }

    public InputStream getInputStream() {
        return in;
    }

    /**
     * A failure to open the source line is ignored and playback still starts. Setting released
     * ends any file play in progress, whose finish then resumes this stream.
     */
    public void setInputStream(InputStream in) {
        if (in != null) {
            try {
                audio.openPlaybackLine(sLineName);
            }
            catch (Exception e) {}
            audio.startPlayback(in);
        }
        else audio.stopPlayback();
        this.in = in;
        if (playing) released = true;
    }

    /**
     * While capture runs, capturing stops setCaptureTest from replacing the destination.
     */
    public void setOutputStream(OutputStream out) {
        if (out != null) {
            audio.startCapture(out);
            capturing = true;
        }
        else {
            audio.stopCapture();
            capturing = false;
        }
    }

    public void setPlaybackLevel(float level) {
        audio.setPlaybackLevel(level);
    }

    public float getPlaybackLevel() {
        return audio.getPlaybackLevel();
    }

    public void setRecordLevel(float level) {
        audio.setCaptureLevel(level);
    }

    public float getRecordLevel() {
        return audio.getCaptureLevel();
    }

    public void setMute(boolean state) {
        audio.setMute(state);
    }

    public boolean getMute() {
        return audio.getMute();
    }

    public void release() {
        released = true;
    }

    private InputStream getAudioFileInputStream(File f)
            throws Exception {
        // A file that exists on disk wins; otherwise only its name is looked up as a classpath
        // resource under sounds/.
        InputStream is = (f.exists()) ? (InputStream) new FileInputStream(
                f) : getClass().getClassLoader().getResourceAsStream(
                "sounds/" + f.getName());
        wavFormatHeader header = new wavFormatHeader();
        InputStream wis;
        try {
            wis = new WaveParser().parseWavHeader(is, header);
        }
        catch (Exception e) {
            // The raw stream is closed here because the caller never receives it when the header
            // cannot be parsed.
            if (is != null)
                is.close();
            throw e;
        }
        WavAudioFormat fmt = header.getAudioFormat();
        // Linear 16-bit PCM passes through unchanged; any other format is converted, and a format
        // with no converter closes the stream and fails.
        if (fmt.equals(WavAudioFormat.PCM_LINEAR16))
            return wis;
        WavAudioFormat[] dest = {WavAudioFormat.PCM_LINEAR16};
        ConvertedInputStream cis = new AudioConverter().getInputStream(
                wis, fmt, dest);
        if (cis == null) {
            wis.close();
            throw new Exception("Unsupported media format");
        }
        return cis;
    }

    public boolean playFile(File f, int pos, int timeout, String dev)
            throws Exception {
        InputStream in = getAudioFileInputStream(f);

        // Each unit of pos skips 16000 bytes of the PCM stream, so pos 3 skips 48000 bytes.
        if (pos > 0) {
            long apos = pos * 16000;

            try {
                in.skip(apos);
            }
            catch (Exception ex) {
                in.close();
                throw ex;
            }
        }
        int ret;
        try {
            // A device name equal to the source line selects the main line; any other name takes
            // the paging path.
            ret = play( sLineName.equals(dev) ? MAIN_LINE : PAGING_LINE, in, timeout);
        }
        finally {
            in.close();
        }
        // 512 = played to the end, 32 = timed out
        return ret == 512 || ret == 32;
    }

    public void stopPlay() {
        released = true;
    }

    public int playSourceLine(String name, int timeout) {
        return play(MAIN_LINE, name, timeout);
    }

    public int playPagingLine(String name, int timeout) {
        return play(PAGING_LINE, name, timeout);
    }

    public int play(int line, String name, int timeout) {
        return play(line, new File(name), timeout, 0);
    }

    public int play(int line, File f, int timeout, int pos) {
        InputStream in = null;
        int ret;

        // Errors are logged and reported as -1 rather than thrown; the close below is wrapped
        // because in stays null when opening failed.
        try {
            in = getAudioFileInputStream(f);
            if (pos > 0) {
                pos *= 16000;
                in.skip(pos);
            }
            ret = play(line, in, timeout);
        }
        catch (Exception ex) {
            ResourceStore.toLog("play line="+line+" file="+f+" maxtime="+timeout+" error: "+ex);
            ret = -1;
        }
        try { in.close(); }
        catch (Exception ex) { }
        return ret;
    }

    private int play(int line, InputStream in, int timeout)
            throws Exception {
        ResourceStore.toLog("play line="+line+" stream="+in+" maxtime="+timeout);
        // The paging line counts as main when it names the same line as the source, so no level
        // switch happens.
        return play(in, timeout, line == MAIN_LINE
                || sLineName.equals(pLineName));
    }

    private int play(InputStream in, int timeout, boolean mainline)
            throws Exception {
        ResourceStore.toLog("play mainline="+mainline+" playing="+playing+" sLineName="+sLineName+" pLineName="+pLineName);
        if (mainline) {
            audio.openPlaybackLine(sLineName);
            return play(in, timeout);
        }
        // A paging play swaps the playback level for ringLevel and restores the earlier level
        // after play returns.
        audio.openPlaybackLine(pLineName);
        float vol = audio.getPlaybackLevel();

        audio.setPlaybackLevel(ringLevel);
        int ret = play(in, timeout);

        audio.setPlaybackLevel(vol);
        return ret;
    }

    public int play(InputStream in, int timeout) {
        int avail;

        // A play already in progress is told to stop through playbreak, and the 30 ms pause gives
        // its polling loop time to notice.
        if (playing) {
            synchronized (this) {
                playbreak = playing;
            }
            try {
                Thread.sleep(30);
            }
            catch (Exception ex) {}
        }
        playing = true;
        released = false;
        long time = timeout * 1000;
        // With no positive timeout, the limit comes from the stream length: 16000 available bytes
        // give 2000 ms. If available throws, the 10000 ms default stays.
        if (time <= 0) {
            time = 10000;
            try {
                time = in.available() / 8;
            }
            catch (Exception ex) {}
        }
        long end = System.currentTimeMillis() + time;
        ResourceStore.toLog("play line start: timeout="+time+" in="+this.in);

        // Replaces whatever the line was playing; the loop below only watches the stream and the
        // flags and does not feed data.
        audio.startPlayback(in);
        while (true) {
            try {
                Thread.sleep(10);
            }
            catch (Exception ex) {
                break;
            }
            if (playbreak || released)
                break;
            if (System.currentTimeMillis() >= end)
                break;
            try {
                avail = in.available();
            }
            catch (Exception ex) {
                break;
            }
            // The loop ends when the stream reports nothing left, at the end time, on cancel or on
            // an interrupt.
            if (avail <= 0)
                break;
        }

        int ret;

        // 256 = cancelled, 32 = timed out, 512 = ended
        if (released || playbreak) {
            ret = 256;
        }
        else if (System.currentTimeMillis() >= end) {
            ret = 32;
        }
        else ret = 512;
        ResourceStore.toLog("play line end: result="+ret+" playbreak="+playbreak+" in="+this.in);
        // An interrupted play only clears playbreak and leaves playing set for the call that
        // replaced it. A play that was not interrupted clears playing and either hands the line
        // back to the background stream or stops it.
        synchronized (this) {
            if (playbreak)
                playbreak = false;
            else {
                playing = false;
                if (this.in == null)
                    audio.stopPlayback();
                else audio.startPlayback(this.in);
            }
        }
        return ret;
    }


    public int playTone(String sTone, int device) {
        try {
            // A non-null tone, or any tone while a background stream is set, is played with
            // timeout -1, so its length sets the limit, and the play result is returned. Otherwise
            // playback starts with null for 15 ms, then stops and 0 is returned. Errors are
            // printed and also give 0.
            if (sTone != null || in != null) {
                return play( new ByteArrayInputStream(ToneGenerator.get(sTone)), -1, device == MAIN_LINE);
            }
            audio.startPlayback( null);
            Thread.sleep(15);
            audio.stopPlayback();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    public boolean startSourceLine() {
        // Reports success without touching any line; playback runs through startPlayback instead.
        return true;
    }

    public void writeToLine(byte[] b) {
    }

    public void stopSourceLine() {
    }

    /**
     * Stops the line at once and also flags any play loop to end with result 256.
     */
    public void stopOperation() {
        audio.stopPlayback();
        released = true;
    }

    public void setAGCRecord(boolean state) {
        audio.setCaptureAGC(state);
        agcRecord = state;
    }

    public void setAGCPlayback(boolean state) {
        audio.setPlaybackAGC(state);
        agcPlayback = state;
    }

    /**
     * A delay of -1 marks echo cancellation as off; any other value marks it on.
     */
    public void setAEC(int delay) {
        audio.setAEC(delay);
        aecEnabled = (delay != -1);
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
     * Ignored while real capture runs; otherwise capture starts into a discarded in-memory buffer,
     * so the capture line runs without a recording target.
     */
    public void setCaptureTest(boolean state) {
        if (capturing)
            return;
        if (state)
            audio.startCapture(new ByteArrayOutputStream());
        else audio.stopCapture();
    }

    public int getCaptureLevel() {
        return reclevel;
    }

    public int getSpeechLevel() {
        return playlevel;
    }

    public float getRingLevel() {
        return ringLevel;
    }

    public void setRingLevel(float v) {
        ringLevel = v;
    }

    public int getPlaybackStreamLevel() {
        return audio.getPlaybackStreamLevel();
    }

    public int getCaptureStreamLevel() {
        return audio.getCaptureStreamLevel();
    }

    public void setVAD(boolean state) {
        audio.setVAD(state);
    }

    public void setState(boolean state) {
        audio.setState(state);
    }
}
