/*
 * Abstracts a sound backend: capture and playback lines are listed by name and opened by name.
 * Playback reads from an InputStream and capture writes to an OutputStream. Levels, mute, gain
 * control, echo cancellation and voice detection are set per direction, and AudioDevice drives all
 * of these calls.
 */
package smile.cti.phone.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public interface AudioSystem {
    public void setState(boolean state);
    public void setVAD(boolean state);
    public int getCaptureStreamLevel();
    public int getPlaybackStreamLevel();
    /**
     * AudioDevice passes -1 here to mean echo cancellation is off.
     */
    public void setAEC(int delay);
    public void setCaptureAGC(boolean state);
    public void setPlaybackAGC(boolean state);
    public void setMute(boolean state);
    public boolean getMute();
    public void setCaptureLevel(float level);
    public float getCaptureLevel();
    public void setPlaybackLevel(float level);
    public float getPlaybackLevel();
    public void closeCaptureLine();
    public void closePlaybackLine();
    public Enumeration<String> getCaptureLines();
    public Enumeration<String> getPlaybackLines();
    public void openCaptureLine(String name) throws Exception;
    public void openPlaybackLine(String name) throws Exception;
    public void startPlayback(InputStream in);
    public void stopPlayback();
    public void startCapture(OutputStream out);
    public void stopCapture();
}
