/*
 * Receives playback start, stop and position updates for a file path, and supplies the position
 * that playback resumes from.
 */
package smile.android.api.util.audiomessage;

public interface AudiomessageListener {
    void setCurrentPosition(String fullName, int currentPos);

    int getCurrentPosition(String fullName);

    void startPlaying(String fullName, int maxDur);

    void stopPlaying(String fullName);
}
