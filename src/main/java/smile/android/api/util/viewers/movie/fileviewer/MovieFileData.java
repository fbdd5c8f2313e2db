/*
 * Plays an animated image that belongs to a message or is given as a File, pushing each rendered
 * frame to a single FrameListener. The tag from the constructor is turned into a file only when
 * the playback thread first runs. Decoding counts only if Movie reports a non-zero duration, and
 * then the AdapterListener is asked to reload the holder for that tag. The down flag gates
 * everything: start launches a thread only while down is set, so setFrameListener, which calls
 * stop, must run before start; stop and closeMovie end the loop.
 */
package smile.android.api.util.viewers.movie.fileviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.viewers.movie.AdapterListener;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;

public class MovieFileData {
	private Movie mMovie;
	private Canvas mCanvas;
	private long mMoviestart;
	/**
	 * Starts false, so start does nothing until stop or setFrameListener has run.
	 */
	private boolean down = false;
	private Handler mHandler = new Handler();
	private Bitmap mGIFBitmap = null;
	private int mWidth = -1;
	private int mHeight = -1;
	private long mMovieDuration;
	private int mMovieWidth;
	private int mMovieHeight;
	private byte[] mStream;
	private int readLength;
	private Object mTag;
	private FrameListener frameListener;
	private AdapterListener adapterListener;
	public MovieFileData(AdapterListener aListener, Object fileInfo) {
		this.adapterListener = aListener;
		this.mTag = fileInfo;
	}
	public File getTagFile() {
		// A MessageInfo tag is resolved through FileLocation as a FileInfo; any other tag must be
		// a File, or the cast throws.
		return mTag instanceof MessageInfo ? FileLocation.getFile((FileInfo)mTag) : (File)mTag;
	}
	public void setFrameListener(FrameListener listener) {
		stop();
			this.frameListener = listener;
		ClientSingleton.toLog(getClass().getSimpleName(), "MovieFileData frameListener="+frameListener);
	}
	public FrameListener getFrameListener(){
		return frameListener;
	}
	private Thread thread;
	private final int DEFAULT_MOVIEW_DURATION = 1000;
	public long getMovieDuration() {
		return mMovieDuration;
	}
	public long getMovieLenght() {
		return readLength;
	}
	public void setSize(int w, int h){
		mWidth = w;
		mHeight = h;
	}
	public void start(){
		ClientSingleton.toLog(getClass().getSimpleName(), "MovieFileData start down="+down);
		// Already playing (down is false), so no second thread is started.
		if(!down)return;
		try {
			// This wait runs on the caller's thread, which through MovieViewer.start can be the UI
			// thread. It gives a loop that was just told to stop time to see down before the flag
			// is cleared again.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		down = false;
		// Resetting the start time makes each start play from the first frame.
		mMoviestart = 0;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ClientSingleton.toLog(getClass().getSimpleName(), "fileInfo="+mTag+" MovieFileData="+mMovie);
					// Decoding happens on the playback thread, only on the first run or after
					// closeMovie.
					if(mMovie == null)initMovie();
					while(!down){
						long now = SystemClock.uptimeMillis();
						if (mMoviestart == 0) 
						{
							mMoviestart = now;
						}
						// Example: duration 800 ms and 2000 ms since start gives 2000 % 800 = 400.
						// If decoding failed, a zero duration or a null movie throws here, and the
						// empty catch ends the thread silently.
						int relTime = (int)((now - mMoviestart) % mMovieDuration);
						mMovie.setTime(relTime);
						if(down)return;
						mMovie.draw(mCanvas, 0f, 0f);
						// Only one listener is served; once it is null or down is set, the thread
						// returns.
						if(frameListener != null && !down)frameListener.onFrameComplete(mGIFBitmap);
						else return;
						try {
							// About one pass every 30 ms, so MovieViewer's 60 ms throttle passes
							// roughly every other frame.
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}catch(Exception e){
				}
			}
		});
		thread.start();
	}
	private void initMovie(){
		try {
			File file = null;
			if (mTag instanceof MessageInfo) {
				file = FileLocation.getFile((FileInfo)mTag);
			}else{
				file = (File)mTag;
			}
			ClientSingleton.toLog(toString(), "initMovie file="+file+" file exist="+(file != null && file.exists()));
			if(file != null && file.exists())
			{
				mStream = new byte[(int)file.length()];
				FileInputStream in = new FileInputStream(file);
				try {
					readLength = in.read(mStream);
					ClientSingleton.toLog(toString(), "setFile readLength="+readLength);
				} finally {
					in.close();
				}
				mMovie = Movie.decodeByteArray(mStream, 0, readLength);
				ClientSingleton.toLog(getClass().getSimpleName(), "setFile MovieFileData="+mMovie+" MovieFileData.duration()="+(mMovie != null ? mMovie.duration() : 0));
				if(mMovie != null && mMovie.duration() != 0)
				{
					mMovieWidth = mMovie.width();
					mMovieHeight = mMovie.height();
					mGIFBitmap = Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);
					ClientSingleton.toLog(getClass().getSimpleName(), "setFile mGIFBitmap getWidth="+mGIFBitmap.getWidth()+" getHeight="+mGIFBitmap.getHeight());
					mCanvas = new Canvas(mGIFBitmap);
					mMovieDuration = mMovie.duration();
					// Called from the playback thread after a successful decode, so the adapter
					// learns that this tag now has frames.
					if(adapterListener != null)adapterListener.reloadHolder(mTag);
				}else closeMovie();
			}
		}catch(Exception e){
			e.printStackTrace();
			closeMovie();
		} catch (Throwable e) {
			e.printStackTrace();
			closeMovie();
		}
	}
	public void stop(){
		// Only sets the flag; the loop exits at its next check, within about one 30 ms pass.
		down = true;
	}
	/**
	 * Blocks the caller for 200 ms so a running loop can exit before the listener and movie are
	 * dropped. A later start decodes again, and its thread returns after the first frame unless a
	 * listener has been set again.
	 */
	public void closeMovie(){
		down = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(frameListener != null)frameListener = null;
		thread = null;
		mMovie = null;
		mMoviestart = 0;
	}
	private static String header;
    /**
     * Reads at most the first three bytes and compares them, as text in the default charset, with
     * "GIF". A missing file, a file shorter than three bytes or a read error gives false. The
     * header is kept in a static field shared by all calls.
     */
    public static boolean checkGifFormat(File f){
    	if(f != null && f.exists()){
    		boolean isGif = false;
    		FileInputStream in = null;
    		ByteArrayOutputStream bos = null; 
    		try {
    			in = new FileInputStream(f);
    			bos = new ByteArrayOutputStream();
    			// only the 3-byte signature is read
    			byte[] b = new byte[3]; 
    			int n = in.read(b); 
    			if (n != -1) { 
    				bos.write(b, 0, n); 
    			}
    			in.close();
    			in = null;
    			byte[] data = bos.toByteArray();
    			header = new String(data);
    			isGif = header.equals("GIF");
    			bos.close();
    			if(isGif)return true;
    		} catch (Exception ex) {
    			ex.printStackTrace(); 
    		} finally{
    			try {
    				if(in != null)in.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			} 
    			try {
    				if(bos != null)bos.close();
    			}catch (IOException ex){
    				ex.printStackTrace(); 
    			}
    		}
    	}
    	return false;
	}
    /**
     * Two data objects are equal when their tags resolve to the same absolute path; both tags must
     * resolve to a non-null file.
     */
    public boolean equalsObject(MovieFileData aFileData){
    	File thisFile = getTagFile();
    	File otherFile = aFileData.getTagFile();
    	return thisFile.getAbsolutePath().equals(otherFile.getAbsolutePath());
	}
}
