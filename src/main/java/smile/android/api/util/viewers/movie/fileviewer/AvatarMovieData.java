/*
 * Decodes an animated image file with android.graphics.Movie and draws it frame by frame into one
 * reusable bitmap, which is sent to any number of FrameListeners. The constructor decodes the file
 * at once. Adding a listener while playback is down starts a thread that loops until the down flag
 * is set; each pass draws the frame for the current time and calls each listener. Removing the
 * last listener, or calling close, sets down so the loop ends; close also clears the listeners and
 * drops the decoded movie.
 */
package smile.android.api.util.viewers.movie.fileviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.viewers.movie.FrameListener;

public class AvatarMovieData {
	private Movie mMovie;
	private Canvas mCanvas;
	private long mMoviestart;
	/**
	 * Starts true so the first addFrameListener launches playback.
	 */
	private boolean down = true;
	private Bitmap mGIFBitmap = null;
	private long mMovieDuration;
	private int mMovieWidth;
	private File file;
	private int mMovieHeight;
	private byte[] mStream;
	private int readLength;
	/**
	 * Keyed by the listener's hashCode, so adding the same listener twice stores it once, and
	 * listeners with equal hash codes share one slot.
	 */
	private Hashtable<Integer, FrameListener> frameListeners = new Hashtable<Integer, FrameListener>();
	public AvatarMovieData(File f) {
		this.file = f;
		if(mMovie == null)initMovie();
	}
	public void addClearListeners() {
		if(frameListeners != null && !frameListeners.isEmpty())frameListeners.clear();
	}
	public void addFrameListener(FrameListener listener) {
		if(frameListeners == null)frameListeners = new Hashtable<Integer, FrameListener>();
		if(listener != null && frameListeners != null && !frameListeners.containsKey(listener
				.hashCode())){
			frameListeners.put(listener.hashCode(), listener);
		}
		if (down) start();
	}
	public Hashtable getFrameListeners(){
		if(frameListeners == null)frameListeners = new Hashtable<Integer, FrameListener>();
		return frameListeners;
	}
	private Thread thread;
	public void start(){
		down = false;
		thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					// Decodes again after close has dropped the movie. If decoding failed, the
					// duration stays 0 and the modulo below throws; the outer catch then ends the
					// thread.
					if(mMovieDuration == 0 || mMovie == null)initMovie();
					while(!down){
						long now = SystemClock.uptimeMillis();
						if (mMoviestart == 0) 
						{
							mMoviestart = now;
						}
						// Example: duration 1200 ms, started at 5000 and now 7500, gives 2500 %
						// 1200 = 100 ms into the loop.
						int relTime = (int)((now - mMoviestart) % mMovieDuration);
						mMovie.setTime(relTime);
						if(down)return;
						mMovie.draw(mCanvas, 0f, 0f);
						// With no listeners the loop marks itself down and exits, so the next
						// addFrameListener starts a fresh thread.
						if(frameListeners.isEmpty() || down){down = true; return;}
						Enumeration en = frameListeners.elements();
						while(en.hasMoreElements() && !down)
						{
							FrameListener item = null;
							try{
								item = (FrameListener)en.nextElement();
								// Every listener receives the same bitmap instance, which the next
								// pass draws over.
								item.onFrameComplete(mGIFBitmap);
							}catch(Exception e){
								e.printStackTrace();
								// A listener that throws is removed; if it was the last one,
								// playback stops.
								if(item != null)
								stop(item);
							}
						}
						// A 10 ms pause between passes.
						try{Thread.sleep(10);}
						catch (InterruptedException e) {e.printStackTrace();}
					}
				}catch(Exception e){e.printStackTrace();}
			}
		});
		thread.start();
	}
	public long getMovieDuration() {
		return mMovieDuration;
	}
	public long getMovieLenght() {
		return readLength;
	}
	private void initMovie() {
		try
		{
			ClientSingleton.toLog(toString(), "AvatarMovie initMovie file="+file+" file exist="+(file != null && file.exists()));
			if(file != null && file.exists())
			{
				// The buffer is sized to the file length and filled by a single read; readLength,
				// the count actually read, bounds the decode.
				mStream = new byte[(int)file.length()];
				FileInputStream in = new FileInputStream(file);
				try {
					readLength = in.read(mStream);
				} finally {
					in.close();
				}
				mMovie = Movie.decodeByteArray(mStream, 0, readLength);
				// A movie with zero duration cannot be looped by time, so it is treated like a
				// failed decode and closed.
				if(mMovie != null && mMovie.duration() != 0)
				{
					mMovieWidth = mMovie.width();
					mMovieHeight = mMovie.height();
					mGIFBitmap = Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);
					mCanvas = new Canvas(mGIFBitmap);
					mMovieDuration = mMovie.duration();
				}else close();
			}
		}catch(Exception e){e.printStackTrace();close();
		} catch (Throwable e) {
			e.printStackTrace();close();
		}
	}
	public boolean isDown(){
		if(frameListeners == null)frameListeners = new Hashtable<Integer, FrameListener>();
		// With no listeners left this forces down and waits 100 ms, giving the loop time to reach
		// a check of the flag.
		if(frameListeners.isEmpty()){
			down = true;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return down;
	}
	/**
	 * Removal is by hash code; removing the last listener sets down and waits 50 ms.
	 */
	public void stop(FrameListener listener){
		try{
			frameListeners.remove(listener.hashCode());
			if(frameListeners.isEmpty())
			{
				down = true;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Runs on its own thread. After 100 ms it clears the listeners and drops the movie, so a later
	 * start decodes the file again.
	 */
	public void close(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				down = true;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(frameListeners != null)frameListeners.clear();
				mMovie = null;
				mMoviestart = 0;
				ClientSingleton.toLog(toString(), "AvatarMovie close file="+file+" file exist="+(file != null && file.exists()));
			}
		}).start();
	}
}
