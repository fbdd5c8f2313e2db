package smile.android.api.util.viewers.video.video;

/**
 * The chat list's player of video messages. The list only creates it; videos are opened in the
 * system player, so it has no members yet.
 */
public class VideoContentPlayer {
}
