/*
 * Plain holder of a file's playback state: a playing flag, the duration and the current position.
 */
package smile.m1project.sessions.chat.utils;

public class PlayingFile{
    public boolean playing;
    public int duration;
    public int current;
}
