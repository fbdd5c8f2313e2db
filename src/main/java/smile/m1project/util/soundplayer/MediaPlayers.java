/*
 * Plays two raw resources through two MediaPlayer objects on the music stream: R.raw.ptt through
 * playDial and stopDial, and R.raw.beep through playRoger. Every public method hands its work to a
 * new background thread and returns at once, so calls made close together can reach the same
 * players in any order. A play call only resets the player, sets the data source and prepares it.
 * Playback starts in the player's OnPreparedListener, which seeks to 0 and starts. release frees
 * both players, nulls their fields and closes the descriptors opened in the constructor, so no
 * other method may be called after it.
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
import java.util.concurrent.CyclicBarrier;

import smile.m1project.R;

public class MediaPlayers {
	private final CyclicBarrier commandBarrier = new CyclicBarrier(2);
	private MediaPlayer mPlayerDial;
	private MediaPlayer mPlayerRoger;
	/**
	 * Holds the descriptors for R.raw.ptt and R.raw.beep opened by the constructor; they stay open
	 * until release closes them and clears the map.
	 */
	private Hashtable<Integer, AssetFileDescriptor> descriptors;
	private Context context;

	public MediaPlayers(Context context) {
		descriptors = new Hashtable<Integer, AssetFileDescriptor>();
		this.context = context;
		descriptors.put(R.raw.ptt, this.context.getResources().openRawResourceFd(R.raw.ptt));
		descriptors.put(R.raw.beep, this.context.getResources().openRawResourceFd(R.raw.beep));

		mPlayerDial = new MediaPlayer();
		mPlayerDial.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mPlayerDial.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.e("MediaPlayer", "setOnCompletionListener mPlayer=" + mPlayerDial);
			}
		});
		mPlayerDial.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("MediaPlayer", "Error what=" + what + " extra=" + extra);
				return false;
			}
		});

		// Start happens here, after prepare() in playDial returns, so every reload made by
		// playDial also begins playback from position 0.
		mPlayerDial.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mPlayerDial.seekTo(0);
				mPlayerDial.start();
			}
		});

		mPlayerRoger = new MediaPlayer();
		mPlayerRoger.setAudioStreamType(AudioManager.STREAM_MUSIC);

		mPlayerRoger.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.e("MediaPlayer", "setOnCompletionListener mPlayerRoger=" + mPlayerRoger);
			}
		});
		mPlayerRoger.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("MediaPlayer", "Error what=" + what + " extra=" + extra);
				return false;
			}
		});

		mPlayerRoger.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				Log.e("MediaPlayer", "setOnPreparedListener mPlayerRoger=" + mPlayerRoger);
				mPlayerRoger.seekTo(0);
				mPlayerRoger.start();
			}
		});

	}

	public void playDial() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// When the dial sound is already running, it is restarted from position 0 without
				// reloading; only an idle player is reset and given a fresh descriptor.
				if (mPlayerDial.isPlaying()) {
					mPlayerDial.pause();
					mPlayerDial.seekTo(0);
					mPlayerDial.start();
				} else {
					try {
						mPlayerDial.reset();
						AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(R.raw.ptt);
						try {
							mPlayerDial.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
							mPlayerDial.prepare();
						} finally {
							// Closed in the finally block whether prepare succeeds or throws; the
							// player does not need the descriptor open once setDataSource has
							// returned.
							descriptor.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	public void playRoger() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The beep is loaded only when the dial player is idle; if the dial sound is
				// running, this call just stops it and plays nothing.
				if (mPlayerDial.isPlaying()) {
					mPlayerDial.stop();
				} else {
					try {
						mPlayerRoger.reset();
						AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(R.raw.beep);
						try {
							mPlayerRoger.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
							mPlayerRoger.prepare();
						} finally {
							descriptor.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	public void stopDial() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mPlayerDial.isPlaying()) {
					mPlayerDial.stop();
				}
				// Reset runs whether or not the player was playing, which returns it to the idle
				// state so the next playDial takes the reload path.
				mPlayerDial.reset();
			}
		}).start();
	}

	public void release() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mPlayerDial != null) {
					try {
						if (mPlayerDial.isPlaying()) {
							mPlayerDial.stop();
						}
						mPlayerDial.release();
					} catch (Exception e) {

					}
					// The field is nulled even when stop or release threw, so a second release
					// skips this player.
					mPlayerDial = null;
				}

				if (mPlayerRoger != null) {
					try {
						if (mPlayerRoger.isPlaying()) {
							mPlayerRoger.stop();
						}
						mPlayerRoger.release();
					} catch (Exception e) {

					}
					mPlayerRoger = null;
				}

				for (AssetFileDescriptor d : descriptors.values()) {
					try {
						d.close();
					} catch (Exception e) {

					}
				}
				descriptors.clear();
			}
		}).start();

	}

}
