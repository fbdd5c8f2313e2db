/*
 * Buffers video frames between a receive path and a renderer, optionally running a codec on its
 * own thread in between. When a decoder is set, put queues encoded frames in dbuffer, the run
 * thread decodes them, and putFrame inserts the output into buffer; without a decoder, put inserts
 * frames straight into buffer. buffer is kept in timestamp order using 32-bit wrapping arithmetic
 * and trimmed to a time window. get hands frames out either in order or after a jitter delay
 * measured against the wall clock. decoderError, shared by put and the decoder thread, blocks
 * non-key frames until a key frame restarts decoding.
 */
package com.smile.telephony.video;

import com.smile.telephony.codec.video.Codec;

import java.io.IOException;
import java.util.Vector;

import smile.util.ResourceStore;

public class FrameBuffer implements Runnable {
	
	/**
	 * Frames in timestamp order, guarded by its own monitor in putFrame and get.
	 */
	private Vector<Frame> buffer = new Vector<Frame>(); // for rendering     
	private Vector<Frame> dbuffer = new Vector<Frame>(); // for decoding       
	 
	private volatile Codec decoder; 
	private Thread decoderThread;
	private boolean decoderError; 
	private volatile boolean disposed = false;    
	private int decodedBytes, decodedFrames;
	private boolean ignoreError;
	private boolean pauseMode;     
	private boolean snapshotMode;     
	private int maxqueuetime = 45000; // 500 ms
	/**
	 * Jitter delay in 90 kHz timestamp ticks; 0 turns off the jitter path in get.
	 */
	private int jtime = 0;
	/**
	 * Offset between the 90 kHz wall clock and the newest frame timestamp; 0 means not yet
	 * anchored.
	 */
	private long rel;
	   
	private byte data[], dataTmp[];    
	 
	private int frameWidth, frameHeight;
	private int inputWidth, inputHeight;  
 
	private String pixelFormat, inputPixelFormat;     
	 
	public void setJitterBuffer(int ms) {
		// Converts milliseconds to 90 kHz ticks, e.g. 100 ms becomes 9000.
		jtime = ms * 90;
	}       
	
	public int getJitterBuffer() {
		return jtime / 90;
	}
	
	public void setPauseMode(boolean b) {
		// Frames are discarded during a pause, so leaving it sets decoderError and put then drops
		// frames until the next key frame.
		if (pauseMode && !b) {
			decoderError = true;
		}    
		pauseMode = b;
		buffer.clear();
		dbuffer.clear();
	}     
	
	public boolean isPauseMode() {
		return pauseMode;
	}      
	
	public void setSnapshotMode(boolean b) {
		snapshotMode = b;
	}
	
	public void setIgnoreDecoderError(boolean b) {
		ignoreError = b;
	}
	    
	public boolean put(Frame frame) throws IOException {
		if (disposed) {    
			throw new IOException("Buffer disposed");
		}  
	    
		if (pauseMode) {          
			return true;
		}
		
		if (decoder != null) {
			// A key frame clears the error state. While the state is set, non-key frames are
			// refused with false; in snapshot mode, non-key frames are dropped but reported as
			// accepted.
			if (frame.isKey()) {           
				decoderError = false;   // clear this flag
			} else if (decoderError) {       
				return false;
			} else if (snapshotMode) {             
				return true;
			}     
			dbuffer.add(frame);
		} else { 
			putFrame(frame);
		}
		return true;                                                  
	}      
	 
	private void putFrame(Frame frame) {
		synchronized (buffer) {                                                
			int c = buffer.size();   
	  
			// Walks back from the newest entry. A negative difference is unwrapped by adding 2^32,
			// and a result under 16777215 means the frame is newer across the wrap: 100 after
			// 4294967000 gives 396. Otherwise the frame is older and moves one place left.
			while (c > 0) { 
				long diff = frame.timestamp - buffer.elementAt(c - 1).timestamp;
				if (diff < 0) {
					diff += 4294967296L;
					if (diff < 16777215L) {
						break;
					}
				} else {
					break;
				}  
				c--;
			}   

			buffer.insertElementAt(frame, c);  
			
			// Finds the first earlier entry more than maxqueuetime ticks older than the new frame;
			// that entry and all before it are removed. E.g. [1000, 50000] plus 60000: 50000 is
			// 10000 ticks older and stays, while 1000 is 59000 ticks older and goes.
			while (--c >= 0) { 
				long diff = frame.timestamp - buffer.elementAt(c).timestamp;
				if (diff < 0) {
					diff += 4294967296L;
				}
				if (diff > maxqueuetime) { 
					break;
				}       
			}    
	        
			while (c >= 0) { 
				buffer.removeElementAt(c);
				c--;
			}    
		}
	}  
	  
	public Frame get() throws IOException { 
		if (disposed) {
			throw new IOException("Buffer disposed");
		}   
		
		synchronized (buffer) {   
			if (buffer.isEmpty()) {	
				return null;
			}
			
			Frame frame = null;
	      
			if (jtime > 0) {    
				long timestamp = buffer.lastElement().timestamp;
				// Wall-clock time in 90 kHz ticks, masked to 32 bits to match the wrapping frame
				// timestamps.
				long ltime = System.currentTimeMillis() * 90 & 0xffffffffL;
				long diff = ltime - timestamp;
				if (diff < 0) {
					diff += 4294967296L;
				}
		    
				long ref;
				// The first call anchors rel. Later, ref is the stream time predicted from rel: if
				// the newest frame lags it, playout follows the clock, otherwise rel is
				// re-anchored to the newest frame.
				if (rel == 0) {
					rel = diff;
				} else {    
					ref = ltime - rel;
					if (ref < 0) {
						ref += 4294967296L;
					}
					if (timestamp < ref) {
						timestamp = ref;
					} else {
						rel = diff;
					}
				}       
		 
				// Takes the newest frame at least jtime ticks before playout, removing it and all
				// older frames; null if none is old enough. E.g. jtime 9000, timestamps [0, 4500,
				// 9000] and playout 9000 return the frame at 0.
				int c = buffer.size() - 1;
				while (c >= 0) {     
					diff = timestamp - buffer.elementAt(c).timestamp;
					if (diff < 0) {
						diff += 4294967296L;
					}         
					if (diff >= jtime) {
						frame = buffer.elementAt(c);    
						break;
					} 
					c--; 
				}  
		  
				if (frame != null) {
					while (c >= 0) {
						buffer.removeElementAt(c);
						c--;
					}
				}
				return frame;
			} else {
				frame = buffer.remove(0);
				return frame;
			}  
		}   
	}    
	    
	public void reset() {
		// Clearing rel makes the next jittered get re-anchor to the clock.
		buffer.clear();  
		rel = 0;
	}
	
	public void dispose() {
		setDecoder(null);
		disposed = true;
	}      
	    
	public int getSize() {
		return buffer.size();
	}

	public void setInputFormat(int width, int height, String pixFmt) {      
		inputWidth = width;
		inputHeight = height;
		inputPixelFormat = pixFmt;
	}      
	  
	public String getInputPixelFormat() { 
		return inputPixelFormat;
	}    
	
	public int getInputWidth() {
		return inputWidth;
	}

	public int getInputHeight() {
		return inputHeight;
	}
	 
	public synchronized void setImageFormat(int width, int height, String pixFmt) {
		frameWidth = width;
		frameHeight = height; 
		pixelFormat = pixFmt;   
		if (decoder != null) {
			decoder.setImageFmt(width, height, pixFmt);
		}
	}        
	
	public String getImagePixelFormat() { 
		return pixelFormat;
	}    
	    
	public int getImageWidth() {
		// A local copy means a concurrent setDecoder(null) cannot null the field between the check
		// and the call.
		Codec decoder = this.decoder;
		return decoder != null ? decoder.getWidth() : frameWidth;
	}

	public int getImageHeight() {
		Codec decoder = this.decoder;
		return decoder != null ? decoder.getHeight() : frameHeight;
	}    
	
	public String getImageFormat() { 
		return decoder != null ? 
				decoder.getWidth() + "x" + decoder.getHeight() :
				frameWidth + "x" + frameHeight;
	} 
	
	public float getAspectRatio() {    
		Codec decoder = this.decoder;
		return decoder != null ? 
				decoder.getAspectRatio() :
				(float)frameWidth / frameHeight;
	}     
	   
	public Codec getDecoder() {					
		return decoder; 
	}
	   
	public void setDecoder(Codec decoder) {
		// Replacing a running decoder first stops the old thread: a null decoder ends the run
		// loop, and join waits for it.
		if (decoder != null && decoderThread != null) {
			setDecoder(null);
		}
		this.decoder = decoder; 
		if (decoder != null) {
			decodedBytes = 0;
			decodedFrames = 0;
			dbuffer.clear();
			decoderThread = new Thread(this);  
			decoderThread.start();
		} else if (decoderThread != null) {
			try { 
				decoderThread.join();
			} catch (InterruptedException e) { 
			} 
		}
	}     
	
	public int getDecodedBytes() {
		return decodedBytes;
	}    
	
	public int getDecodedFrames() {
		return decodedFrames;
	}   

	public String getCodecName() {    
		Codec decoder = this.decoder;
		return decoder != null ? decoder.toString() : "null";
	}   
	
	// decoding thread
	public void run() {   		
		ResourceStore.toLog(this + " run decoder thread");
		try { 
			Thread.sleep(50);
		} catch (Exception e) {
		}
		      
		long time, avtime = 0;  
		int count = 0; 
		int c;   
		
		while (!disposed && decoder != null) {            
			Frame frame;
			try { 
				c = dbuffer.size() - 1;
				frame = null;
				// drop everything queued before the newest key frame
				while (c >= 0) {
					frame = dbuffer.elementAt(c);
					if (frame.isKey()) {    
						while (--c != -1) {
							dbuffer.removeElementAt(c);
						} 
						break;
					} else {
						c--;
					}
				}      
				
				// If no key frame is queued, the scan leaves frame on the oldest entry, so the
				// frame decoded is always at index 0.
				if (frame != null) {	    
					dbuffer.removeElementAt(0);
					time = System.currentTimeMillis();
			    
					decodeFrame(frame);
					   
					time = System.currentTimeMillis() - time;		
					// Accumulates decode time for the average logged when the thread ends.
					avtime += time; 
					count++;    
				} else { 
					Thread.sleep(10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		ResourceStore.toLog(this + " decoder thread ended avtime=" + (count != 0 ? avtime / count : 0));
	}  

	/**
	 * Synchronized on this, the same monitor as setImageFormat, so the output format cannot change
	 * mid-decode.
	 */
	private synchronized boolean decodeFrame(Frame frame) {
		data = frame.getData();
		decodedBytes += data.length;

		try {   
			data = decoder.process(data, data.length);
	      
			// A no-reference result is logged but does not set decoderError.
			if (decoder.isNoReference()) {  
				ResourceStore.toLog("frame ts=" + frame.getTimestamp() + " decoder NO REFERENCE");
				return true;            
			}
	      
			if (decoder.isError()) {
				ResourceStore.toLog("frame ts=" + frame.getTimestamp() + " decoder ERROR");
				if (!ignoreError) {
					decoderError = true;
				}
				return false;
			}
	
			if (decoder.isCorruptedFrame()) {
				ResourceStore.toLog("frame ts=" + frame.getTimestamp() + " decoder CORRUPTED FRAME");   
				if (!ignoreError) {
					decoderError = true;
				}
				return false;
			}  
		} catch (Exception e) { 
			e.printStackTrace();
			if (!ignoreError) {
				decoderError = true;
			}
			return false;
		}
		
		if (decoder == null) {
			return false;
		}        
		
		// Null output counts as an error unless ignoreError is set. Empty output is accepted
		// without producing a frame.
		if (data == null) {   
			if (!ignoreError) { 
				decoderError = true;
			}
			return true;
		} 
		
		if (data.length == 0) { 
			return true;
		}

		decodedFrames++;
		
		// Each queued frame gets its own array instead of the decoder's output array.
		dataTmp = new byte[data.length];
		System.arraycopy(data, 0, dataTmp, 0, dataTmp.length);

		Frame f = new Frame(dataTmp, frame.getTimestamp());
		f.width = decoder.getOutWidth();
		f.height = decoder.getOutHeight(); 
		f.pixformat = decoder.getPixelFormat();  
		// Row stride is 4 or 3 bytes per pixel, otherwise 1.5; e.g. width 640 gives 960.
		if ("RGBA".equals(f.pixformat)) {
			f.bytesPerRow = f.width * 4;
		} else if ("RGB24".equals(f.pixformat)) {
			f.bytesPerRow = f.width * 3;
		} else { 
			f.bytesPerRow = (int)(f.width * 1.5);
		}  
		putFrame(f);   
		// A successful decode clears the error, so put accepts non-key frames again.
		decoderError = false;
		return true;
	}	
}
