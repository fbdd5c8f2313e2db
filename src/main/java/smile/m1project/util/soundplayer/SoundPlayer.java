/*
 * Plays one raw resource at a time through a single static MediaPlayer on the music stream,
 * raising the music volume to its maximum and turning the speakerphone on while it plays.
 * createSound builds the player lazily and saves the volume it found. playSound loads a resource
 * on a background thread under the class lock and relies on the OnPreparedListener to start it.
 * The completion listener, resetSound, releaseSound and the error path undo the changes, and
 * SWITCHED_SPEAKER limits switching the speakerphone off to the case where this class switched it
 * on.
 */
package smile.m1project.util.soundplayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;

import java.util.Hashtable;

import smile.m1project.MobileApplication;

public class SoundPlayer {
    /**
     * Set only when playSound turned the speakerphone on itself, so restoring audio leaves a
     * speakerphone that was already on untouched.
     */
    private static boolean SWITCHED_SPEAKER;
    private static MediaPlayer mPlayer;
    /**
     * Music volume saved when the player is first created; restoreAudio sets it back. Later
     * createSound calls raise the volume again but keep this first value.
     */
    private static int mMusicVolume;
    private static Hashtable<Integer, AssetFileDescriptor> descriptors = new Hashtable<Integer, AssetFileDescriptor>();

    public static void createSound(){
        final AudioManager audioManager = (AudioManager) MobileApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        final int currMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The volume is raised on every call, even when the player already exists.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        if (mPlayer == null)
        {
            mPlayer = new MediaPlayer();
            mMusicVolume = currMusicVolume;
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Restores the volume read when this player was built, the same value kept in
                    // mMusicVolume.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currMusicVolume, 0);
                    if (MobileApplication.isSpeackerphoneOn() && SWITCHED_SPEAKER)
                    {
                        MobileApplication.getInstance().setSpeakerphoneOn(false);
                        SWITCHED_SPEAKER = false;
                    }
                    Log.e("AudioPlayer", "setOnCompletionListener mPlayer=" + mPlayer);
                }
            });
            mPlayer.setOnErrorListener(new OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    Log.e("AudioPlayer", "Error what=" + what + " extra=" + extra);
                    return false;
                }
            });

            mPlayer.setOnPreparedListener(new OnPreparedListener() {
                public void onPrepared(MediaPlayer mp)
                {
                    // Maximum volume is set again just before start, since an earlier completion
                    // may have lowered it.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    if (mPlayer != null)
                    {
                        mPlayer.seekTo(0);
                        mPlayer.start();
                    }
                    Log.e("AudioPlayer", "setOnPreparedListener mPlayer=" + mPlayer);
                }
            });
        }
    }
    public static void playSound(final Context context, final int resid){
        // Thrown only to log the call together with its stack trace
        try {
            throw  new Exception("playSound " + resid + " descriptors.get(resid) = " + (descriptors.get(resid) != null) + "  MobileApplication.isSpeackerphoneOn() = " +MobileApplication.isSpeackerphoneOn() );
        } catch (Exception e) {
            e.printStackTrace();
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The class lock keeps two playSound threads from resetting and loading the shared
                // player at the same time.
                synchronized (SoundPlayer.class) {
                if (!MobileApplication.isSpeackerphoneOn())
                {
                    MobileApplication.getInstance().setSpeakerphoneOn(true);
                    SWITCHED_SPEAKER = true;
                }

                // releaseSound sets descriptors to null, so the map is rebuilt here when a sound
                // is played after release.
                if (descriptors == null)
                {
                    descriptors = new Hashtable<Integer, AssetFileDescriptor>();
                }
                AssetFileDescriptor descriptor = descriptors.get(resid);
                if (descriptor == null)
                {
                    descriptor = context.getResources().openRawResourceFd(resid);
                    descriptors.put(resid, descriptor);
                }
                if (descriptor == null)
                {
                    return;
                }
                try
                {
                    if (mPlayer != null)
                    {
                        if (mPlayer.isPlaying())
                        {
                            mPlayer.stop();
                        }
                        mPlayer.reset();
                    } else
                    {
                        // createSound assigns mPlayer, so the lines below can use it after this
                        // branch.
                        createSound();
                    }
                    Thread.sleep(50);
                    mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),descriptor.getLength());
                    mPlayer.prepare();
                    // Only the success path closes and removes the descriptor; if setDataSource or
                    // prepare throws, the entry stays in the map and the next call with the same
                    // id reuses it.
                    descriptor.close();
                    // A closed descriptor can't be used again
                    descriptors.remove(resid);
                } catch (Exception e)
                {
                    e.printStackTrace();
                    // Volume is restored only when a player exists; the speakerphone is switched
                    // back either way.
                    restoreAudio(mPlayer != null);
                }
                }
            }
        }).start();

    }

    public static void resetSound(){
        if (mPlayer != null)
        {
            try
            {
                if (mPlayer.isPlaying())
                {
                    mPlayer.stop();
                    // Volume and speaker are restored only when a sound was interrupted; an idle
                    // player is just reset.
                    restoreAudio(true);
                }
                mPlayer.reset();
            } catch (Exception e)
            {

            }
        }
    }

    public static void releaseSound(){
        if (mPlayer != null)
        {
            try
            {
                if(mPlayer.isPlaying()){
                    mPlayer.stop();
                    restoreAudio(true);
                }
                mPlayer.release();
                descriptors.clear();
            } catch (Exception e)
            {

            }
            // The map and the player are dropped even if release threw, and the next playSound
            // recreates both.
            descriptors = null;
            mPlayer = null;
        }

    }

    private static void restoreAudio(boolean restoreVolume){
        if (restoreVolume)
        {
            AudioManager audioManager = (AudioManager) MobileApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMusicVolume, 0);
        }
        if (MobileApplication.isSpeackerphoneOn() && SWITCHED_SPEAKER)
        {
            MobileApplication.getInstance().setSpeakerphoneOn(false);
            SWITCHED_SPEAKER = false;
        }
    }
}
