/*
 * Plays an asset GIF frame by frame through a GifDecoder and reports each frame bitmap to one
 * FrameListener. decodeFrames must run first: it opens prefix+source, reads it into a new decoder
 * and closes the stream. start then loops on a thread: nextFrame advances the decoder and delivers
 * the frame, and the loop sleeps for that frame's own delay. The shared volatile down flag ends
 * the loop. stop and close also send a null frame to the listener before dropping it.
 */
package smile.android.api.util.viewers.animatedgif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.animatedgif.GifDecoder;
import smile.android.api.util.viewers.movie.AdapterListener;
import smile.android.api.util.viewers.movie.FrameListener;

public class AnimatedGifData {

	private volatile boolean down=false;
	private GifDecoder mGifDecoder;
	private InputStream mStream;
	private Bitmap mGIFBitmap=null;
	private Bitmap mBitmap=null;
	private String source;
	private String prefix;
	private FrameListener frameListener;
	private Thread thread;
	private int mWidth,mHeight;
	private boolean visible;
	private AdapterListener adapterListener;

	public void setAdapterListener(
			AdapterListener adapterListener) {
		this.adapterListener=adapterListener; 
	}

	/**
	 * Size and visibility are only stored for callers; neither the decoder nor the playback loop
	 * reads them.
	 */
	public void setSize(int width, int height) {
		mWidth=width;
		mHeight=height;
	}

	public void setVisible(boolean visible) {
		this.visible=visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setBitmap(Bitmap bitmap,String fileName, String pref) {
		this.mBitmap=bitmap;
		this.source=fileName;
		this.prefix=pref;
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
	
	/**
	 * decodeFrames closes mStream without clearing it, so this stays true after decoding until
	 * close sets it to null.
	 */
	public boolean hasMovie() {
		return mStream!=null;
	}
	
	public void start() {
		down=false;

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				
					while(!down){
						try {
							// When nextFrame returns false (no listener, no decoder, or a decoder
							// error), playback stops rather than retrying.
							if(nextFrame())
								try{ Thread.sleep(mGifDecoder.getDelay(mGifDecoder.getCurrentFrameIndex())); } catch (InterruptedException e) { e.printStackTrace(); }
							else down=true;
						} 
						catch (Exception e) { e.printStackTrace(); if(down || !decodeFrames()) down=true; }
					}
			}
		});
		thread.start();
	}

	public void stop() {
		down=true;
		
		if(mGifDecoder!=null) {
			mGifDecoder.close();
			mGifDecoder= null;
		}
		
		if(frameListener!=null) {
			// The null frame tells the listener playback is over, so it can clear whatever it
			// shows.
			frameListener.onFrameComplete(null);
			frameListener=null;
		}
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
				try{ Thread.sleep(100); }catch(InterruptedException e){ e.printStackTrace(); }
				thread=null;
				if(frameListener!=null) {
					frameListener.onFrameComplete(null);
					frameListener=null;
				}
			}
		}).start();
	}

	/**
	 * Returns true only when a listener received the frame. Any exception, including a null
	 * mGifDecoder before decodeFrames, is swallowed and yields false.
	 */
	public boolean nextFrame() {
		try{
			mGifDecoder.advance();
			mGIFBitmap=mGifDecoder.getNextFrame();
			if(frameListener!=null) { frameListener.onFrameComplete(mGIFBitmap); return true; }
		}
		catch(Exception e){ }
		return false;
	}
	
	public int getCurrentFrameIndex() {
		if(mGifDecoder!=null) return mGifDecoder.getCurrentFrameIndex();
		return 0;
	}

	public boolean decodeFrames() {
		try{
			// Clearing the decoder first means a failed open leaves it null. The method still
			// returns true, but the next nextFrame then returns false and the loop stops.
			mGifDecoder = null;
			AssetManager am=ClientSingleton.getApplicationContext().getAssets();
			try {
				mStream=am.open(prefix+source);
				mGifDecoder= new GifDecoder();
				mGifDecoder.read(mStream);
			}
			catch(IOException ex){ ex.printStackTrace(); }
			
			if(mStream!=null) mStream.close();
			
			return true;
		}
		catch(Throwable t){ t.printStackTrace(); close(); }
		return false;
	}
	
}
