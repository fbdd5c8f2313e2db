/*
 * Preloads raw resources into a SoundPool and plays, pauses, resumes and stops them by sample id,
 * with its own completion timer for each sound, since SoundPool gives no end-of-playback callback.
 * loadRaw creates a LoadedRaw, which starts the asynchronous load, measures the clip length with a
 * temporary MediaPlayer and creates a Handler on the UI thread. onLoadComplete then marks the
 * sound playable. playRaw posts the completed runnable to fire after the remaining duration; it
 * clears state, switches the speakerphone back if that sound turned it on, and notifies the
 * listener.
 */
package smile.m1project.util.soundplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Handler;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.sessions.chat.ChatActivity;

public class SoundPoolPlayer
{
	private String TAG = "SoundPoolPlayer";
	private SoundPool mSoundPool;
	/**
	 * Keyed by the SoundPool sample id, not the resource id, so pauseRaw, stopRaw and playRaw must
	 * be given the id that loadRaw returned.
	 */
	private Hashtable<Integer, LoadedRaw> loadedRaws;
	OnRawCompletionListener listener;

	ChatActivity context;

	public SoundPoolPlayer(ChatActivity context)
	{
		loadedRaws = new Hashtable<Integer, LoadedRaw>();
		// At most 10 streams play at once; the stream type depends on
		// ClientSingleton.getPhoneType().
		mSoundPool = new SoundPool(10, ClientSingleton.getPhoneType() == 0 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING, 0);
		this.context = context;
		mSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
			{
				LoadedRaw loadedRaw = loadedRaws.get(sampleId);
				Log.e(TAG, "LoadedRaw loadedRaws=" + loadedRaws);
				Log.e(TAG, "LoadedRaw soundId=" + sampleId + " loadedRaw=" + loadedRaw);
				if (loadedRaw == null)
				{
					return;
				}
				// playRaw returns early until this flag is set, so a play requested before loading
				// finishes is dropped.
				loadedRaw.loaded = true;
				Log.e(TAG, "LoadedRaw soundId=" + sampleId + " loaded=" + loadedRaw.loaded);
			}
		});
	}

	public interface OnRawCompletionListener
	{
		void onCompletion(int raw);
	}

	public void setOnCompletionListener(OnRawCompletionListener l)
	{
		listener = l;
	}

	public void stopRaws()
	{
		Enumeration<LoadedRaw> en = loadedRaws.elements();
		while (en.hasMoreElements())
		{
			LoadedRaw raw = en.nextElement();
			if (raw == null)
			{
				continue;
			}
			raw.stopRaw();
		}
	}

	public void pauseRaw(int raw)
	{
		LoadedRaw loadedRaw = loadedRaws.get(raw);
		if (loadedRaw == null)
		{
			return;
		}
		loadedRaw.pauseRaw();
	}

	public void stopRaw(int raw)
	{
		LoadedRaw loadedRaw = loadedRaws.get(raw);
		if (loadedRaw == null)
		{
			return;
		}
		loadedRaw.stopRaw();
	}

	public void playRaw(int raw, boolean loop)
	{
		LoadedRaw loadedRaw = loadedRaws.get(raw);
		if (loadedRaw == null)
		{
			return;
		}
		loadedRaw.playRaw(loop);
	}

	public int loadRaw(int raw, float vol)
	{
		LoadedRaw loadedRaw = new LoadedRaw(raw, vol);
		loadedRaws.put(loadedRaw.soundId, loadedRaw);
		loadedRaw.setRawDuration();
		return loadedRaw.soundId;
	}

	public void releaseSoundPool()
	{
		stopRaws();
		// Every playing sound is stopped first, which removes its pending completion callback and
		// switches the speakerphone back if needed.
		mSoundPool.release();
	}

	class LoadedRaw
	{
		Handler h;
		int rawId;
		int soundId;
		int streamId;
		long startTime;
		long endTime;
		long timeSinceStart = 0;
		float level;
		long duration;
		boolean loaded;
		boolean isPlaying;
		boolean looping;

		Runnable completed = new Runnable()
		{
			@Override
			public void run()
			{
				Log.e(TAG, " isPlaying=" + isPlaying + " MobileApplication.getInstance().isSpeakerphoneOn()=" + MobileApplication.getInstance().isSpeakerphoneOn());
				if (isPlaying)
				{
					// A looping sound stays marked as playing, and the timer is not posted again,
					// so the listener is told about it once, after the first pass.
					if (!looping)
					{
						isPlaying = false;
						timeSinceStart = 0;
						if (MobileApplication.getInstance().isSpeakerphoneOn() && SWITCHED_SPEAKER)
						{
							MobileApplication.getInstance().setSpeakerphoneOn(false);
							SWITCHED_SPEAKER = false;
						}
					}
					if (listener != null)
					{
						listener.onCompletion(soundId);
					}
				}
			}
		};

		public LoadedRaw(int raw, float vol)
		{
			rawId = raw;
			level = vol;
			Log.e(TAG, "LoadedRaw rawId=" + raw + " soundId=" + soundId);
			// load returns the sample id at once; loading goes on asynchronously and ends in
			// onLoadComplete.
			soundId = mSoundPool.load(context, raw, 1);
		}

		public void setRawDuration()
		{
			// The Handler is created on the UI thread so completed runs there; playRaw needs h to
			// be set before it posts.
			context.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					h = new Handler();
				}
			});
			duration = getSoundDuration();
			mSoundPool.setVolume(streamId, level, level);
		}

		public void pauseRaw()
		{
			if (streamId > 0 && isPlaying)
			{
				endTime = System.currentTimeMillis();
				// Elapsed time adds up across pauses: a 3000 ms clip paused after 1200 ms keeps
				// 1200, and on resume playRaw posts completed after 1800 ms.
				timeSinceStart += endTime - startTime;
				mSoundPool.pause(streamId);
				if (h != null)
				{
					h.removeCallbacks(completed);
				}
				isPlaying = false;
			}
		}

		public void stopRaw()
		{
			Log.e(TAG, "stopRaw  soundId=" + soundId + " loaded=" + loaded + " isPlaying=" + isPlaying + " timeSinceStart=" + timeSinceStart + " MobileApplication.getInstance().isSpeakerphoneOn()=" + MobileApplication.getInstance().isSpeakerphoneOn());
			if(streamId > 0 && isPlaying){
				if (MobileApplication.getInstance().isSpeakerphoneOn() && SWITCHED_SPEAKER)
				{
					MobileApplication.getInstance().setSpeakerphoneOn(false);
					SWITCHED_SPEAKER = false;
				}
				timeSinceStart = 0;
				mSoundPool.stop(streamId);
				if(h != null){
					h.removeCallbacks(completed);
				}
				isPlaying = false;
			}
		}

		/**
		 * Per-sound flag, so each LoadedRaw turns the speakerphone off only if it was the one that
		 * turned it on.
		 */
		private boolean SWITCHED_SPEAKER = false;

		private void playRaw(boolean loop)
		{
			Log.e(TAG, "playRaw  soundId=" + soundId + " loaded=" + loaded + " isPlaying=" + isPlaying + " timeSinceStart=" + timeSinceStart + " MobileApplication.getInstance().isSpeakerphoneOn()=" + MobileApplication.getInstance().isSpeakerphoneOn());
			if (!loaded || isPlaying)
			{
				return;
			}
			// Zero elapsed time means a fresh start; otherwise the paused stream is resumed and
			// keeps its earlier loop setting.
			if (timeSinceStart == 0)
			{
				if (!MobileApplication.getInstance().isSpeakerphoneOn())
				{
					MobileApplication.getInstance().setSpeakerphoneOn(true);
					SWITCHED_SPEAKER = true;
				}
				looping = loop;
				// A loop count of -1 repeats until stopped and 0 plays once; a streamId of 0 means
				// play failed, and pauseRaw and stopRaw then do nothing.
				streamId = mSoundPool.play(soundId, level, level, 1, loop ? -1 : 0, 1f);
			} else
			{
				mSoundPool.resume(streamId);
			}
			startTime = System.currentTimeMillis();
			h.postDelayed(completed, duration - timeSinceStart);
			isPlaying = true;
		}

		private long getSoundDuration()
		{
			// MediaPlayer.create returns null when the resource can't be opened; getDuration then
			// throws, the error is logged and the duration stays 0, so completed fires almost at
			// once.
			MediaPlayer mediaPlayer = MediaPlayer.create(context, rawId);
			int duration = 0;
			try
			{
				duration = mediaPlayer.getDuration();
				Log.e(TAG, "LoadedRaw rawId=" + rawId + " duration=" + duration);
				mediaPlayer.release();
			} catch (Exception e)
			{
				MobileApplication.errorToLog(e);
			}
			return duration;
		}
	}

}
