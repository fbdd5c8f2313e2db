/*
 * Plays one local audio file at a time through a single MediaPlayer and reports progress to an
 * AudiomessageListener, keyed by the file's absolute path. playWavFile starts a file, stops the
 * same file if it is playing, or switches from another file after releasing the old player. While
 * a player and a file are both set, a Runnable on a Handler pushes the position to the listener
 * every 500 ms. Each new playback seeks to the position the listener returns for that path, so
 * those reports decide where playback resumes.
 */
package smile.android.api.util.audiomessage;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import java.io.File;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.FileInfo;

public class AudioPlayer {
    private MediaPlayer mPlayer;
    /**
     * Every listener call uses this file's path as its key. It stays set after stopPlay and after
     * completion, so the next playWavFile still treats it as the previous file.
     */
    private File playingFile;
    private Handler mHandler = new Handler();
    private AudiomessageListener mListener;

    public AudioPlayer(AudiomessageListener audiomessageListener) {
        mListener = audiomessageListener;
    }

    /**
     * Fetches the local copy of the file through the client connector and plays it; any exception
     * that reaches here is printed and gives false.
     */
    public boolean playWavFile(FileInfo fileInfo) {
        try {
            return playWavFile(ClientSingleton.getClientConnector().getFile(fileInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * While both the player and the file are set, this reposts itself every 500 ms and ignores any
     * exception from reading or reporting the position. Once either is null, it stops rescheduling
     * itself.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mPlayer != null && playingFile != null) {
                try {
                    int currentDuration = mPlayer.getCurrentPosition();
                    mListener.setCurrentPosition(playingFile.getAbsolutePath(), currentDuration);
                } catch (Exception e) {
                }

                mHandler.postDelayed(this, 500);
            } else {
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        }
    };

    /**
     * Stops the player but neither releases it nor clears playingFile. The next playWavFile
     * releases it, and because it is no longer playing, a call with the same file restarts it.
     */
    public void stopPlay() {
        if (playingFile != null) {
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
        }
    }

    public void onExit() {
        if (playingFile != null) {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }

            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
        }
    }

    /**
     * Returns false for a null or missing file, or when the player cannot be set up; such a
     * failure is logged.
     */
    public boolean playWavFile(File file) {
        if (file == null || !file.exists())
            return false;

        // A previous file exists, so its player and updater are torn down first and the listener
        // is told it stopped. The code records whether it was audible, so that a repeat request
        // for the same path acts as a toggle.
        if (playingFile != null) {
            int mp_duration = 0;
            int mp_current = 0;
            boolean wasPlaying = false;
            if (mPlayer != null) {
                mp_duration = mPlayer.getDuration();
                mp_current = mPlayer.getCurrentPosition();

                if (mPlayer.isPlaying()) {
                    wasPlaying = true;
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }

            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
            // Example: calling twice with the same file while it plays stops it on the second
            // call. A third call starts it again, seeking to the position the listener holds for
            // it.
            if (playingFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                playingFile = null;
                // Same file again: stop if playback was in progress, otherwise start it over
                if (wasPlaying) {
                    return true;
                }
            }
        }

        if (mPlayer == null) {
            playingFile = file;
            mPlayer = new MediaPlayer();
            try {
                playingFile.setReadable(true, false);

                mPlayer.setDataSource(ClientSingleton.getClassSingleton().getApplicationContext(), Uri.fromFile(playingFile));

                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // At the end of playback the player is freed, and the listener is given position 0
                // and a stop. A listener that keeps the reported position therefore restarts this
                // file from the beginning next time.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mPlayer.reset();
                        mPlayer.release();
                        mPlayer = null;
                        mListener.setCurrentPosition(playingFile.getAbsolutePath(), 0);
                        mListener.stopPlaying(playingFile.getAbsolutePath());
                        mHandler.removeCallbacks(mUpdateTimeTask);
                    }
                });

                // Only logs. Returning false lets MediaPlayer go on to call the completion
                // listener, which frees the player.
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ClientSingleton.toLog("AudioPlayer", "Error what=" + what + " extra=" + extra);
                        return false;
                    }
                });

                // Seeks to the listener's position for this path, starts, reports the duration,
                // and begins the progress loop after 100 ms.
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.seekTo(mListener.getCurrentPosition(playingFile.getAbsolutePath()));
                        mp.start();
                        mListener.startPlaying(playingFile.getAbsolutePath(), mp.getDuration());
                        ClientSingleton.toLog("AudioPlayer", "playingFile.getAbsolutePath()=" + playingFile.getAbsolutePath() + " mp.getDuration()=" + mp.getDuration());
                        mHandler.postDelayed(mUpdateTimeTask, 100);
                    }
                });

                // On failure the player is released and the listener is told playback stopped.
                mPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
                mPlayer.release();
                mPlayer = null;
                mHandler.removeCallbacks(mUpdateTimeTask);
                mListener.stopPlaying(playingFile.getAbsolutePath());
                playingFile = null;
                return false;
            }
        } else {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
                mListener.stopPlaying(playingFile.getAbsolutePath());
                playingFile = null;
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        }

        return true;
    }
}
