/*
 * Plays an animated GIF from the app's assets and hands each drawn frame to a single
 * FrameListener. setBitmap stores the asset name and prefix, then loads it on a background thread
 * with setFile. That thread decodes a Movie and creates an ARGB_8888 frame bitmap of the movie's
 * size. start runs a second thread that waits for that bitmap, then redraws the movie about every
 * 30 ms. stop and close end that loop through the shared volatile down flag.
 */
package smile.android.api.util.viewers.animatedgif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.viewers.movie.FrameListener;

public class AnimatedGif {

	private volatile boolean down=false;
	private Movie mMovie;
	private InputStream mStream;
	private volatile Bitmap mGIFBitmap=null;
	private Bitmap mBitmap=null;
	private String source;
	private String prefix;
	private FrameListener frameListener;
	private long mMoviestart=0;
	private Thread thread;
	
	public void setBitmap(Bitmap bitmap,String fileName, String pref) {
		this.mBitmap=bitmap;
		this.source=fileName;
		this.prefix=pref;
		
		// Loading runs on its own thread, so setBitmap returns at once; any Throwable there closes
		// the player.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{ setFile(); }catch(Throwable t){ t.printStackTrace(); close(); }
			}
		}).start();
		
	}

	public void setFrameListener(FrameListener frameListener) {
		this.frameListener=frameListener;
	} 
	
	public Bitmap getBitmap() {
		return mBitmap;
	}

	public String getFileName() {
		return source;
	}
	
	public void start() {
		down=false;
		
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
				loop:while(!down){
					try {
						// The loop polls every 30 ms until setFile has created mGIFBitmap, so
						// start may be called before loading finishes.
						if (mGIFBitmap == null) { try{ Thread.sleep(30); } catch (InterruptedException e) { e.printStackTrace(); } continue; }
						long now = android.os.SystemClock.uptimeMillis();
						//se è la prima volta allora imposto START
						if (mMoviestart == 0) { mMoviestart = now; }
						
						// Setto il "tempo" del gif che ho.
						int relTime = (int)((now - mMoviestart) % mMovie.duration());
						// setFile only creates mGIFBitmap for a nonzero duration, so this modulo
						// never divides by zero. Example: start 1000, now 3500, duration 2000
						// gives relTime 500.
						mMovie.setTime(relTime);
						
						// creo una canvas bitmap e ci disegno la bitmap del gif
						Canvas c= new Canvas(mGIFBitmap);
						if(!down){
							mMovie.draw(c, 0, 0);
							// A missing listener ends the loop, so setFrameListener must be called
							// before start.
							if(frameListener!=null && !down) {
								frameListener.onFrameComplete(mGIFBitmap);
								try{ Thread.sleep(30); } catch (InterruptedException e) { e.printStackTrace(); }
							} 
							else break loop;
						} 
						else break loop;
					} 
					catch (Exception e) { e.printStackTrace(); close(); setFile(); }
				}
			}
		});
		thread.start();
	}
	
	public void stop() {
		down=true;
	}
	
	public void close() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				down=true;
				if(mStream!=null) { 
					try { mStream.close(); } 
					catch (IOException e) { e.printStackTrace(); } 
					mStream=null; 
				}
				// The 100 ms pause gives the render loop time to see down before thread and
				// listener are dropped.
				try{ Thread.sleep(100); }catch(InterruptedException e){ e.printStackTrace(); }
				thread=null;
				if(frameListener!=null) {
					frameListener=null;
				}
			}
		}).start();
	}

	private void setFile() {
		try{
			AssetManager am=ClientSingleton.getClassSingleton().getAssets();
			mStream=am.open(prefix+source);
			mMovie=Movie.decodeStream(mStream);
			
			// A movie that fails to decode, or has zero duration, is closed and leaves mGIFBitmap
			// null, so start's loop keeps polling.
			if ( mMovie == null || mMovie.duration() == 0) {
				close();
				return;
			}
			mGIFBitmap= Bitmap.createBitmap(mMovie.width(), mMovie.height(),Bitmap.Config.ARGB_8888);
		}
		catch(Throwable t){ t.printStackTrace(); close(); }
	}
	
}
