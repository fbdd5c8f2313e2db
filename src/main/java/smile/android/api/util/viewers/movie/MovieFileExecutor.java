/*
 * Plays a GIF file as a shared animation that any number of FrameListeners can watch at once.
 * Adding the first listener starts a thread, and removing the last stops it. The thread lazily
 * reads the whole file into memory and decodes a Movie. It draws into one reused bitmap and
 * canvas, and about every 30 ms passes that same bitmap to a copy of the listener list. The thread
 * field is what identifies the live loop. Each start replaces it, and closeMovie clears it, which
 * also releases the decoded movie so the next start re-reads the file.
 */
package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSingleton;

public class MovieFileExecutor {
	private boolean down=false,isStarted=false;
	private Movie mMovie;
	private byte[] mStream;
	private int readLength;
	private Bitmap mGIFBitmap=null;
	private File file;
	private long mMoviestart=0;
	private volatile Thread thread;
	private final List<FrameListener> frameListeners= new ArrayList<FrameListener>();
	
	private int mWidth=-1, mHeight=-1;
	private Handler mHandler = new Handler();
	
	private Canvas mCanvas;
	private long mMovieDuration;
	private int mMovieWidth;
	private int mMovieHeight;
	
	public void setFile(File file) {
		this.file=file;
		down=false;
	}
	
	public String getTagFile() {
		return file.getAbsolutePath();
	}
	
	public boolean isStarted() {
		return isStarted;
	}
	
	public void addFrameListener(FrameListener frameListener) { 
		synchronized (frameListeners) {
			// Duplicate listeners are ignored. Playback restarts when it never started or a stop
			// is pending.
			if(!frameListeners.contains(frameListener)) frameListeners.add(frameListener); 
			if(!frameListeners.isEmpty() && (!isStarted || down)) start();
		}
	} 
	
	public int getFrameListenersSize() {
		return frameListeners.size();
	}
	
	public boolean hasFrameListener(FrameListener frameListener) {
		return frameListeners.contains(frameListener);
	}
	
	/**
	 * A null argument throws at the hashCode call in the log line. The last removal stops playback
	 * but keeps the decoded movie for reuse.
	 */
	public void removeFrameListener(FrameListener frameListener) {
		synchronized (frameListeners) {
			frameListeners.remove(frameListener);
			
			ClientSingleton.toLog(getClass().getSimpleName(),"mMovie removeFrameListener hash="+frameListener.hashCode()+" size="+frameListeners.size());
			if(frameListeners.isEmpty()) { stop(); }
		}
	} 
	
	public void clearFrameListener() {
		synchronized (frameListeners) {
			frameListeners.clear();
			stop();
		}
	} 
	
	public long getMovieDuration() {
		return mMovieDuration;
	}

	public long getMovieLenght() {
		return readLength;
	}
	
	public void setSize(int width, int height) {
		this.mWidth=width;
		this.mHeight=height;
	}
	
	public void start() {
		ClientSingleton.toLog(getClass().getSimpleName(),"mMovie start down="+down+" frameListeners="+frameListeners.size());
		down=false;
		isStarted=true;
		// Resetting the start time makes each restart play from the first frame.
		mMoviestart = 0;
		
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					ClientSingleton.toLog(getClass().getSimpleName(),"fileInfo="+file+" mMove="+mMovie);
					if(mMovie == null) initMovie();
					if(mMovie == null) return;

					// A later start replaces thread, and closeMovie nulls it, so an older loop
					// exits at its next check and only one loop draws at a time.
					while(!down && thread==Thread.currentThread()){
						long now = SystemClock.uptimeMillis();
						//se è la prima volta allora imposto START
						if (mMoviestart == 0) { mMoviestart = now; }
						
						// Setto il "tempo" del gif che ho.
						int relTime = (int)((now - mMoviestart) % mMovieDuration);
						// Example: start 5000, now 7500, duration 1200 gives 2500 % 1200 = 100 ms
						// into the animation.
						mMovie.setTime(relTime);
						if(down) break;
						
						// DRAW disegno il frame corrente del gif sulla canvas
						mMovie.draw(mCanvas, 0, 0);
						if(down) break;
						
						// List FrameListener
						synchronized (frameListeners) {
							// Callbacks run while holding the lock and may re-enter
							// addFrameListener or removeFrameListener. Iterating over a copy keeps
							// the indices valid.
							final List<FrameListener> listeners = (List<FrameListener>)((ArrayList<FrameListener>)frameListeners).clone();
							for(int i=0; i<listeners.size(); i++) { listeners.get(i).onFrameComplete(mGIFBitmap); }
						}
						
						try{ Thread.sleep(30); } catch (InterruptedException e) { e.printStackTrace(); }
					}
					ClientSingleton.toLog(getClass().getSimpleName(),"mMovie stop down="+down+" frameListeners="+frameListeners.size());
				}
				catch(Exception e){ e.printStackTrace(); }
				finally{
					synchronized (frameListeners) {
						// Only the registered loop, or any loop after closeMovie, resets the
						// flags. An older loop ending late therefore cannot mark a newer one as
						// stopped.
						if(thread==null || thread==Thread.currentThread()){
							isStarted=false;
							down=false;
						}
					}
				}
			}
		});
		
		thread.start();
	}
	
	private void initMovie(){
		try{
			ClientSingleton.toLog(getClass().getSimpleName(),"initMovie file="+file+" file exist="+(file!=null && file.exists()));
			if(file==null || !file.exists()) return; 
			
			// The array is sized from the file length and filled by one read. Decoding covers only
			// the readLength bytes actually read.
			mStream= new byte[(int)file.length()];
			FileInputStream fis = new FileInputStream(file);
			try {
				readLength=fis.read(mStream);
				ClientSingleton.toLog(getClass().getSimpleName(),"setFile readLength="+readLength);
			} finally {
				fis.close();
			}
			
			mMovie = Movie.decodeByteArray(mStream, 0, readLength);
			ClientSingleton.toLog(getClass().getSimpleName(),"setFile mMovie="+mMovie+" mMovie.duration()="+((mMovie!=null)?mMovie.duration():0));
			
			// closeMovie nulls mMovie, so run returns right after initMovie, and thread is null
			// when the finally block runs.
			if(mMovie==null || mMovie.duration()==0){ 
				closeMovie();
				return;
			}
			
			mMovieWidth=mMovie.width();
			mMovieHeight=mMovie.height();
			mGIFBitmap= Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);
			ClientSingleton.toLog(getClass().getSimpleName(),"setFile mGIFBitmap getWidth="+mGIFBitmap.getWidth()+" getHeight="+mGIFBitmap.getHeight());
			
			mCanvas= new Canvas(mGIFBitmap);
			
			mMovieDuration=mMovie.duration();
			
		}
		catch(Exception e){ e.printStackTrace(); closeMovie(); }
		catch(Throwable t){ t.printStackTrace(); closeMovie(); }
	}
	
	public void stop() { down=true; }
	/**
	 * Blocks the caller for 200 ms so the loop can see down before listeners, thread and movie are
	 * dropped.
	 */
	public void closeMovie() {
		down=true;
		
		try{ Thread.sleep(200); }catch(InterruptedException ie){ ie.printStackTrace(); }
		frameListeners.clear();
		thread=null;
		
		mMovie=null;
		mMoviestart=0;
	}
	
	private static String header;
	/**
	 * The file is a GIF only if its first three bytes read "GIF". A missing file, a read error or
	 * a file shorter than three bytes gives false. header is a static field, so every instance and
	 * call shares it.
	 */
	public static boolean checkGifFormat(File fileGif) {
		boolean isGif=false;
		if(fileGif!=null && fileGif.exists()){
			FileInputStream fis = null;
			ByteArrayOutputStream bos = null;

			try {
				fis = new FileInputStream(fileGif);
				bos = new ByteArrayOutputStream();

				// legge solo i primi 3 byte dell'header
				byte[] reads= new byte[3];
				
				int read;
				if((read = fis.read(reads)) != -1) bos.write(reads, 0, read);
				
				fis.close();
				fis=null;
				
				reads=bos.toByteArray();
				header=new String(reads);
				isGif = header.equals("GIF");
				
				bos.close();
			} 
			catch (Exception e) { e.printStackTrace(); } 
			finally {
				if (fis != null) try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
				if (bos != null) try { bos.close(); }catch (IOException e) {e.printStackTrace();}
			}
		}
		return isGif;
	}

	/**
	 * Compares absolute paths, and throws if setFile was never called.
	 */
	public boolean equalsObject(File file) {
		return getTagFile().equals(file.getAbsolutePath());
	}

}
