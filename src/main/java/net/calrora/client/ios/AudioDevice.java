/*
 * Bridges a native audio layer to the telephony stack's 8 kHz streams. The native recorder pushes
 * device-rate frames into putFrame, which buffers them to 10 ms at the device rate, resamples them
 * to 160-byte frames, runs them through spRecord and writes them to outputStream. The native
 * player pulls getFrame, which reads 160-byte frames from inputStream, processes them with
 * spPlayback and resamples them back up. rhandle and phandle hold the native handles, zero meaning
 * stopped, and the start and stop methods test them to avoid starting or stopping twice. Comfort
 * noise from a precomputed table keeps a pipe output stream fed while muted or stopped.
 */
package net.calrora.client.ios;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.PipeOutputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

public class AudioDevice implements AudioSystem {
	
	public static final int SAMPLE_RATE = 48000;
	public static final int STREAM_DELAY_MS = 320;
	public static final String DEVICE_MICROPHONE = "Microphone";
	public static final String DEVICE_RECEIVER = "Receiver";
	public static final String DEVICE_SPEAKER =	"Speaker";
	
	/**
	 * Native recorder and player handles; 0 means not running, and stopRecorder/stopPlayer set
	 * them back to 0 after stopping.
	 */
	private long rhandle, phandle;
	private int agcPlaybackMode;
	private long testStart;
	private int testSoundId, vadHangover;
	private byte[] input, output, inBuffer, outBuffer;
	private SignalProcessor spRecord, spPlayback;
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * inputOffset is the fill position in inBuffer; silenceCount is shared by the mute and VAD
	 * paths of putFrame and reset whenever a frame is written.
	 */
	private int inputOffset, silenceCount, agcRecordMode;
	private boolean vadMode, mute;
	/**
	 * samplerate is the rate the native layer actually reports, which can differ from SAMPLE_RATE;
	 * nativesize is the byte length of one 160-byte 8 kHz frame at that rate.
	 */
	public int samplerate, nativesize;
	
	/**
	 * Noise table of 16-bit little-endian samples, 30000 in all, read cyclically by fillNoise.
	 */
	private byte[] GAUSSIAN = new byte[60000];
	/**
	 * Delay in milliseconds handed to echo cancellation when setAEC is called with 0.
	 */
	private int stream_delay_ms = 320, gaussianIndex;
	private String activePlaybackLine;

	public AudioDevice() throws Exception {
		
		System.loadLibrary("audio");
		
		//Initialize audio device with default
		agcPlaybackMode = 3;
		agcRecordMode = 3;
		testSoundId = 1105;
	    // Asks for 48 kHz and 10 ms, then reads back the rate the native layer settled on; every
	    // resampler and buffer size below is derived from that value.
	    init(SAMPLE_RATE, 10);
		samplerate = getSamplingRate();
		spRecord = new SignalProcessor(80, 8000, samplerate);
		spRecord.setFilter();
		spRecord.setNoiseSuppression(2);
		spPlayback = new SignalProcessor(80, 8000, samplerate);
		spPlayback.setVAD(1);
		spRecord.setResampler(samplerate, 8000);
		spPlayback.setResampler(8000, samplerate); 
		output = new byte[160];
		input = new byte[160];
		// Example: at 48000 Hz, 160 * 48000 / 8000 = 960 bytes, the same 10 ms as a 160-byte frame
		// of 16-bit samples at 8 kHz.
		nativesize = 160 * samplerate / 8000;
		inBuffer = new byte[nativesize];
		outBuffer = new byte[nativesize];
		
		//Create gaussian sound
		Random random = new Random();
		for(int i = 0; i < GAUSSIAN.length; ) {
			// Each sample is a small random value from -4 to 4, stored low byte first.
			short s = (short) (Math.round(8 * random.nextDouble()) - 4);
			GAUSSIAN[i++] = (byte) (s & 0xFF);
			GAUSSIAN[i++] = (byte) (s >> 8);
		}
		
		ResourceStore.toLog(this + "  samplerate=" + samplerate);
	}
	
	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#closeCaptureLine()
	 */
	@Override
	public void closeCaptureLine() {}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#closePlaybackLine()
	 */
	@Override
	public void closePlaybackLine() {
		ResourceStore.toLog("closePlaybackLine " + activePlaybackLine);
		// Only the speaker line changes routing, so closing the receiver line just clears the
		// active line.
		if(activePlaybackLine != null) {
			if(activePlaybackLine.equals(DEVICE_SPEAKER))	 	
 				routeOutputToSpeaker(false);
			activePlaybackLine = null;
		}
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getCaptureLevel()
	 */
	@Override
	public native float getCaptureLevel();

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getCaptureLines()
	 */
	@Override
	public Enumeration<String> getCaptureLines() {
		Vector<String> vector = new Vector<String>();
		for(String item : new String[]{ DEVICE_MICROPHONE }) {
			vector.add(item);
		}
		ResourceStore.toLog("getCaptureLines: "+vector);
		return vector.elements();
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getCaptureStreamLevel()
	 */
	@Override
	public int getCaptureStreamLevel() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getMute()
	 */
	@Override
	public boolean getMute() {
		return mute;
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getPlaybackLevel()
	 */
	@Override
	public native float getPlaybackLevel();
	
	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getPlaybackLines()
	 */
	@Override
	public Enumeration<String> getPlaybackLines() {
		
		Vector<String> vector = new Vector<String>();
		for(String item : new String[]{ DEVICE_RECEIVER, DEVICE_SPEAKER }) {
			vector.add(item);
		}
		ResourceStore.toLog("getPlaybackLines: "+vector);
		return vector.elements();	
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#getPlaybackStreamLevel()
	 */
	@Override
	public int getPlaybackStreamLevel() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#openCaptureLine(java.lang.String)
	 */
	@Override
	public void openCaptureLine(String captureLine) throws Exception {}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#openPlaybackLine(java.lang.String)
	 */
	@Override
	synchronized public void openPlaybackLine(String playbackLine) throws Exception {
		ResourceStore.toLog("openPlaybackLine " + playbackLine);
		// Any line other than the speaker routes output away from the speaker; a null line throws
		// NullPointerException before activePlaybackLine changes.
		routeOutputToSpeaker(playbackLine.equals(DEVICE_SPEAKER));
		activePlaybackLine = playbackLine;
		ResourceStore.toLog("openPlaybackLine " + playbackLine + " OK");
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setAEC(int)
	 */
	@Override
	public void setAEC(int mode) {
		// Zero selects the default, so setAEC(0) passes 320 to the echo canceller.
		if(mode == 0) 
			mode = stream_delay_ms;
		spRecord.setEchoCancellation(mode);
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setCaptureAGC(boolean)
	 */
	@Override
	public void setCaptureAGC(boolean on) {
		// -1 switches AGC off; otherwise mode 3 is used.
		spRecord.setAGC(on ? agcRecordMode : -1);
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setCaptureLevel(float)
	 */
	@Override
	public native void setCaptureLevel(float level);

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setMute(boolean)
	 */
	@Override
	public void setMute(boolean state) {
		mute = state;
		// Reset so processing state from before the mute change is not carried over.
		spRecord.reset();
	}
	
	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setVAD(boolean)
	 */
	@Override
	public void setVAD(boolean mode) {
		vadMode = mode;
		spRecord.setVAD(vadMode ? 1 : 0);
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setPlaybackAGC(boolean)
	 */
	@Override
	public void setPlaybackAGC(boolean on) {
		spPlayback.setAGC(on ? agcPlaybackMode : -1);
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setPlaybackLevel(float)
	 */
	@Override
	public native void setPlaybackLevel(float level);

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#setState(boolean)
	 */
	@Override
	public void setState(final boolean state) {
		
		ResourceStore.toLog("setAudioSessionState " + state+" handle="+rhandle+" phandle="+phandle);
		if(state) startAudio();
		else stopAudio();
	}
	
	private void stopAudio() {
		
		// Nothing to do when neither recorder nor player runs, which also keeps a second
		// keep-alive thread from starting.
		if(phandle == 0 && rhandle == 0) return;
		// rhandle is still set here, so the player is stopped with both=true only when the
		// recorder was already stopped.
		stopPlayer(rhandle == 0);
		stopRecorder(true);
				
		//Start thread to send keep-alive frames
		Thread thread = new Thread() {
			public void run() {
				sendKeepAlive();
			}
		};
		thread.start();
	}
	
	private void startAudio() {
		// Reinitializes the native layer, then restarts whichever of player and recorder still has
		// a stream but no handle.
		init(samplerate, 10);
		if(inputStream != null && phandle == 0)
			startPlayback(inputStream);
		if(outputStream != null && rhandle == 0) 
			startCapture(outputStream);
	}
	
	//Captured device frames, resampled and written to the output stream
	public void putFrame(byte[] frame, int bytes) {
		// While muted, frames are dropped until 100 have been counted; then one comfort noise
		// frame is sent in place of captured audio, and sending it resets the count.
		if(mute) {
			silenceCount++;
			if(silenceCount < 100) return;
			silenceCount = 0;
			fillNoise(output, 0, output.length);
			try {
				outputStream.write(output, 0, output.length);
			} catch(Exception ex) {
				ResourceStore.toLog("putFrame: " + ex);
			}
			return;
		}
		try {
			// Copies as much of the device frame as fits into inBuffer; once it holds nativesize
			// bytes it is resampled into the 160-byte output frame. Example at nativesize 960: a
			// 1024-byte frame at offset 0 copies 960, processes one frame, then the 64 leftover
			// bytes start the next buffer, leaving inputOffset at 64.
			int left = nativesize - inputOffset;
			int copied = Math.min(bytes, left);
			System.arraycopy(frame, 0, inBuffer, inputOffset, copied);
			inputOffset += copied;
			if(inputOffset >= nativesize) {
				spRecord.resample(inBuffer, output);
				int vad = spRecord.process(output); 
				// A frame is sent when VAD is off, the target is not a pipe, the frame has voice,
				// more than 100 silent frames have passed, or hangover remains; vadHangover is set
				// to 50 by startCapture and counted down only by silent frames reaching that test.
				if(!vadMode || !(outputStream instanceof PipeOutputStream) || vad != 0 || ++silenceCount > 100
						|| vadHangover-- > 0) {
					silenceCount = 0;
					outputStream.write(output, 0, output.length);
				}
				inputOffset -=	nativesize;
			} 
			
			int remaining = (bytes - copied);
			if(remaining > 0) {
				System.arraycopy(frame, copied, inBuffer, inputOffset, remaining);
				inputOffset += remaining;
				if(inputOffset >= nativesize) 
					inputOffset -= nativesize;
			}  
		} catch(Exception ex) {
			ResourceStore.toLog("putFrame: " + ex);
		}
	}

	protected native boolean setAudioSessionActive(boolean active);
	
	//Stream comfort noise while capture is stopped
	private void sendKeepAlive() {
		// The noise frame is filled once and the same 160 bytes are written every second.
		byte[] buffer = new byte[160];
		fillNoise(buffer, 0, buffer.length);
		try {
			while(rhandle == 0 && outputStream instanceof PipeOutputStream) {
				outputStream.write(buffer, 0, buffer.length);
			    Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums the absolute values of the 16-bit little-endian samples and divides by the byte count,
	 * so a buffer of constant 1000 gives 500.
	 */
	private int getLevel(byte[] bytes) {
		int result = 0;
		for(int i = 0; i < bytes.length; i+=2) {
			short s = (short) (bytes[i+1] << 8 | bytes[i] & 0xFF);
			result += Math.abs(s);
		}
		return result / bytes.length;
	}
	
	//Frames from the input stream, resampled for device playback
	public byte[] getFrame(int size) {
	
		// With no stream the device gets a silent frame of the requested size.
		if(inputStream == null) {
			return new byte[size];
		} 
		
		boolean received = false;
		try {	
			//Read frames, skipping ahead while the pipe holds more than its minimum buffer
			while(inputStream.read(input, 0, input.length) > 0) {
				received = true;
				if(spPlayback.process(input) == 1) break;
				if(!(inputStream instanceof PipeInputStream) || 
						inputStream.available() <= ((PipeInputStream)inputStream).getMinBufferSize())
					break;
			}
			
			//Fill in frame with comfort noise if nothing received
			if(!received) fillNoise(input, 0, input.length);
			else if(inputStream instanceof PipeInputStream && DEVICE_SPEAKER.equals(activePlaybackLine)) {	
				// On the speaker, pipe audio is amplified by 1.6 and clamped to the 16-bit range,
				// e.g. 25000 becomes 40000, clamped to 32767.
				double gain = 1.6;
				for(int i = 0; i < input.length; i+=2) {
					short s = (short) (input[i+1] << 8 | input[i] & 0xFF);
					int value = (int) (s * gain);
					if(value > Short.MAX_VALUE) value = Short.MAX_VALUE;
					else if(value < Short.MIN_VALUE) value = Short.MIN_VALUE;
					input[i] = (byte) (value & 0xff);
					input[i+1] = (byte) (value >> 8);
				}
			}
				
			// On success the caller gets outBuffer, nativesize bytes long and overwritten by the
			// next call, rather than an array of the requested size.
			spPlayback.resample(input, outBuffer);

			//Feed the echo canceller reference while recording
			if(rhandle != 0)
				spRecord.render(input);

		} catch(Exception ex) {
			ResourceStore.toLog("getFrame: " + ex);
			return new byte[size];
		}
		
		return outBuffer;
	}
	
	private void fillNoise(byte[] buffer, int offset, int size) {
		// Wraps back to the start of the table when the next read would reach its end.
		if(gaussianIndex + buffer.length >= GAUSSIAN.length)
			gaussianIndex = 0;
		System.arraycopy(GAUSSIAN, gaussianIndex, buffer, offset, size);
		gaussianIndex += size;
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#startCapture(java.io.OutputStream)
	 */
	@Override
	synchronized public void startCapture(OutputStream stream) {
		ResourceStore.toLog("startCapture rhandle=" + rhandle + " stream=" + stream);
		outputStream = stream;
		// Reset on every call, even when the recorder already runs and only the stream changes.
		spRecord.reset();
		
		if(rhandle == 0) {
			// Reinitialize if the native rate changed, so resampler and buffer sizes still match.
			if(getSamplingRate() != samplerate) init(samplerate, 10);
			// Starting afresh discards any partial frame left in inBuffer.
			inputOffset = 0;
			rhandle = startRecorder(samplerate);
			// The first 50 silent frames that reach the VAD test in putFrame are still sent.
			vadHangover = 50;
		}
		ResourceStore.toLog("startCapture handle=" + rhandle);
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#startPlayback(java.io.InputStream)
	 */
	@Override
	synchronized public void startPlayback(InputStream stream) {
		ResourceStore.toLog("startPlayback handle=" + phandle +  " activePlaybackLine=" + activePlaybackLine);
		spPlayback.reset();
		if(phandle == 0) {
			if(getSamplingRate() != samplerate) init(samplerate, 10);
			phandle = startPlayer(samplerate);
		}
		// Set after the player starts; getFrame returns silence while inputStream is null.
		inputStream = stream;	
		ResourceStore.toLog("startPlayback handle=" + phandle);
	}
	
	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#stopCapture()
	 */
	@Override
	public void stopCapture() {		
		// The recorder is stopped with both=true only when the player is not running.
		stopRecorder(phandle == 0);
		// Clearing the stream also ends a running keep-alive thread, whose loop requires a pipe
		// output stream.
		outputStream = null;
		ResourceStore.toLog("stopCapture handle=" + rhandle + " phandle=" + phandle);
	}

	/* (non-Javadoc)
	 * @see smile.cti.phone.audio.AudioSystem#stopPlayback()
	 */
	@Override
	public void stopPlayback() {
		ResourceStore.toLog("stopPlayback handle=" + phandle + " rhandle=" + rhandle);
		// Cleared first so getFrame returns silence while the player shuts down.
		inputStream = null;
		if(phandle != 0) 
			stopPlayer(rhandle == 0);
		ResourceStore.toLog("stopPlayback handle=" + phandle);
	}
	
	/**
	 * Calls the native stop once and zeroes the handle, so repeated calls do nothing.
	 */
	synchronized private void stopRecorder(boolean both) {
		if(rhandle != 0) {
			ResourceStore.toLog("stopRecorder handle=" + rhandle + " b=" + both);
			stopRecorder(rhandle, both);
			rhandle = 0;
		}
	}
	
	synchronized private void stopPlayer(boolean both) {
		if(phandle != 0) {
			ResourceStore.toLog("stopPlayer handle=" + phandle + " b=" + both);
			stopPlayer(phandle, both);
			phandle = 0;
		}
	}

	private native void init(int samplerate, int ptime);
	private native long startPlayer(int samplerate);
	private native long startRecorder(int samplerate);
	private native void stopPlayer(long handle, boolean both);
	private native void stopRecorder(long handle, boolean both);
	private native void routeOutputToSpeaker(boolean mode);
	private native int getSamplingRate();
	private native String[] getCaptureDevices();
	private native String[] getPlaybackDevices();

}
