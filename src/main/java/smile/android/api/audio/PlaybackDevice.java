/*
 * Plays an incoming 8 kHz 16-bit PCM stream through an AudioTrack on a dedicated thread started by
 * the constructor. The loop reads 160-byte (10 ms) frames from the stream set by startPlayback().
 * It can pass each frame through a SignalProcessor, resamples it to the track's rate and writes it
 * out. Low-level noise stands in when the stream has no data, and a short final read is resampled
 * on its own. captured and initiating decide whether the signal processor is used, isPlayback and
 * the stream decide whether frames are read, and closePlaybackLine() ends the loop and releases
 * the track.
 */
package smile.android.api.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.util.Random;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;

public class PlaybackDevice implements Runnable{

	/**
	 * Each byte pair is a little-endian 16-bit sample from -16 to 16; 300000 bytes is exactly 1875
	 * frames of 160 bytes, so the cyclic copy in playback() never overruns.
	 */
	private static byte[] GAUSSIAN = new byte[300000];
	private AudioDevice audioDevice;
	private AudioTrack at ; 
	private InputStream is;
	private String LOG_TAG = "PlayBackDevice";
	private boolean Playing = false;
	private int frameTime = 10;
	private boolean captured = false;
	private boolean isPlayback = false;
	boolean initiating = false;
	boolean hasNoSuppresion = false;
	public static boolean isPresent = false;
	private Resampler resamplerPlayback;
	private SignalProcessor spPlayback;
	private Thread t;
	private int bigSize;

	static {
		// low-level random noise played when the input stream has no data
		Random r = new Random();
		int i = 0;
		do {
			// nextDouble()*32 rounds to 0..32, so n lies in -16..16 and its high byte is 0 or -1.
			int n = (int) (Math.round(r.nextDouble()*32)-16);
			GAUSSIAN[i++] = (byte) (n & 0x00FF);
			GAUSSIAN[i++] = (byte) (n >> 8);
		} while (i < GAUSSIAN.length);
	}

	    /**
	     * Runs once per device on its own thread. If no AudioTrack can be created it returns at
	     * once, and the device never plays.
	     */
	    private void playback() {
	    	try{
	    			
	    	ClientSingleton.toLog(LOG_TAG, "playback()");
	    	hasNoSuppresion = false;	
	        if (!initAudioPlayer()) {
	        	return;
	        }
	        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	        	
	        captured = false;
	        double tSampleRate = AudioDevice.currentPlayerSampleRate/8000.0;
	    	// 10 ms at 8000 Hz with 2 bytes per sample: 160 bytes.
	    	int frameSize = frameTime*16;
	        byte[] ar = new byte[frameSize];
	        byte[] noise = new byte[frameSize];
	        for (int k=0;k<frameSize;k++)
	        	noise[k] = 0;
	        	
	        // The cast applies before the multiply: 44100 Hz gives 5*160 = 800 bytes and 48000 Hz
	        // gives 6*160 = 960. bigSize must be set before initSignalProcessor, which sizes its
	        // arrays with it.
	        byte[] res = new byte[bigSize = (int) tSampleRate * frameSize];
	        initSignalProcessor();
	        
	        if (at == null){
	        	initAudioPlayer();
	        }
	        else{
	        	
	        	// A track left playing is stopped first, so play() below starts from a known
	        	// state.
	        	if (at != null && at.getState() != AudioTrack.STATE_UNINITIALIZED && at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
	        		try {
	        			at.stop();
	        		}
	        		catch(IllegalStateException e2) {
	        			e2.printStackTrace();
	        		}
	        	}
	        }
	        	
	        at.play();
	        Playing = true;

	        // Only 44100 Hz uses the Java Resampler here; other rates above 8000 go through
	        // spPlayback.myPlayerResample.
	        if (AudioDevice.currentPlayerSampleRate == 44100){
	        	resamplerPlayback = new Resampler(false, tSampleRate, tSampleRate);
	        	resamplerPlayback.setRate(tSampleRate);
	        }

	        int iN = 0;
		    while (Playing){
	        		    try{
			    		long frameStart = System.currentTimeMillis();
		            if (is != null && isPlayback){
		                int bv = 0;
		                // Fills the frame across several reads; a read of 0 stops filling with
		                // what is there, and -1 marks the end of the stream.
		                do {
		                	int read = is.read(ar, bv, frameSize-bv);
		                	if (read <= 0){
		                		if (read == -1)
		                			bv = -1;
		                		break;
		                	}
		                	bv += read;
		                } while (bv < frameSize);
	                		// At end of stream the stream is dropped, and later passes take the
	                		// idle path below until startPlayback supplies another.
	                		if (bv == -1){
	                			is = null;
	                			continue;
	                		}
		                		// When nothing arrived, the next 160 bytes of noise are played,
		                		// and the offset wraps to the start of the table.
		                		if (bv == 0){
	            				System.arraycopy(GAUSSIAN, iN, ar, 0, frameSize);
		                    	iN += frameSize;
		                    	if (iN >= GAUSSIAN.length)
		                    		iN = 0;
		                    }
		                		else if (bv < frameSize){
		                			writeSamples(ar, bv);
		                			continue;
		                		}
		            			if (Playing){
					            	// myProcess runs only while captured is true and initiating is
					            	// false. When it returns 0 and the pipe holds more than its
					            	// minimum buffer, the frame is skipped, which drains the
					            	// backlog.
					            	if (captured && !initiating && spPlayback.myProcess(ar) == 0
					            			&& is instanceof PipeInputStream
					            			&& is.available() > ((PipeInputStream) is).getMinBufferSize()){
					            			continue;
					            	}
					            	
					            	if (AudioDevice.currentPlayerSampleRate == 44100){
					            		res = resamplerPlayback.process16(ar, frameSize);
					            		if (res == null || res.length == 0){
					            			try{
					                		Thread.sleep(frameTime);
					                		} catch(Exception e){}
					            			continue;
					            		}
					    				}
					            	else if (AudioDevice.currentPlayerSampleRate != 8000){ 
										// While the processor is missing or being rebuilt, res
										// keeps its previous contents and is written again.
										if (captured && !initiating)
											spPlayback.myPlayerResample(ar, res);
					            		if (res == null || res.length == 0){
					            			try{
					                		Thread.sleep(frameTime);
					                		} catch(Exception e){}
					            			continue;
					            		}
					            	}
					            	else{
					                	res = ar;
					    				}
		            			}
				    					if (at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
				    							if (Playing){
				    								at.write(res, 0, res.length);
				    								// The unresampled 8 kHz frame also goes to the
				    								// capture-side processor after each write.
				    								if (audioDevice.getSpRecord() != null)
	            									audioDevice.getSpRecord().myRender(ar);
				    								}
				    						}
				    					else if (at.getPlayState() == AudioTrack.PLAYSTATE_STOPPED || at.getPlayState() == AudioTrack.PLAYSTATE_PAUSED){
				    						at.play();
				    						continue;
				    					}
				    					long timeElapsed = System.currentTimeMillis() - frameStart;
				    					
				    					// A frame that took 1 to 4 ms sleeps for that same time;
				    					// integer frameTime/2 is 5.
				    					if(timeElapsed > 0 && timeElapsed < frameTime/2 ) {
				    						Thread.sleep(timeElapsed);
				    					}
				    					continue;
			    	    }
					            	// Reached only when no stream is active: the processors are
					            	// reset while capture is on, and the loop idles 10 ms.
					            	if (captured && !initiating){
					            		if (audioDevice.getSpRecord() != null){
					            			audioDevice.getSpRecord().reset();
					            		}
					            		spPlayback.reset();
			    					}
			    	    	try{
		    					Thread.sleep(frameTime);
		    				} catch(Exception e1){}
	        } catch (Exception e){
	        	ClientApplication.errorToLog(e);
	        	// A failure ends the loop only when no stream is set; otherwise the next frame is
	        	// tried.
	        	if (is == null)
	        		break;
	        }
		    }
		    
	    	if (at != null && at.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
	    		at.stop();
	    	}
		    
		    // Cleanup after the loop, so a later writeSamples call builds a fresh resampler.
		    if (resamplerPlayback != null){
            	resamplerPlayback.reset();
            	resamplerPlayback = null;
            }
            if (spPlayback != null){
            	spPlayback.removeGlobalReferences();
            	spPlayback = null;
            }

		    toLog("Playback Thread stop");
	        }
	        catch(Exception e){
	        	ClientApplication.errorToLog(e);
	        }
	    }

		/**
		 * Clearing Playing ends the playback loop and its thread; the track is flushed, stopped
		 * and released. It always returns true, even when the stream reset fails.
		 */
		public boolean closePlaybackLine()
		{
			Playing = false;
			isPlayback = false;
			toLog("Player close audioTrack 1=" + at);
			if (at != null) {
				try {
					at.flush();

					toLog("Player close audioTrack 11=" + at);
					if (at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
						at.stop();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (at != null)
					at.release();
				
				at = null;
			}
			try {
				is.reset();
			}
			catch (Exception e) {
			}
			is = null;
			toLog("Player close audioTrack 2=" + at);
			return true;
		}
		
		/**
		 * Stops reading, so the loop takes the idle path, while the track and thread stay alive
		 * for a later startPlayback.
		 */
		public void stopPlayback() {
		        	toLog("stopPlayback");
		    		isPlayback = false;
		    			try{
		    				if (is != null)
		    				{
		    					is.reset();
		    					is = null;
		    				}
		    	    }catch(Exception e){
		    	    	
		    	    }
		    }
		
		/**
		 * captured gates myProcess, myPlayerResample and the processor resets in the playback
		 * loop.
		 */
		public void startCapture(){
			captured = true;
		}
		public void stopCapture(){
			captured = false;
		}
		
		/**
		 * Playback starts only if the stream is non-null, since the loop checks both isPlayback
		 * and the stream.
		 */
		public void startPlayback(InputStream stream){
	        	toLog("startPlayback");
			isPlayback= true;
	    		is = stream;
	    	}
		
		public PlaybackDevice(AudioDevice adP) {
			this.audioDevice = adP;
			t = new Thread(this);
			t.start();
		}
		
		
		/**
		 * Tries each rate in AudioDevice.samplePlayerRates in order, mono only, on the voice-call
		 * stream. The first track that reports STATE_INITIALIZED wins, and its rate becomes
		 * currentPlayerSampleRate, which drives all resampling. If no rate works, the method ends
		 * on tmpTrack, which each released attempt resets to null.
		 */
		private AudioTrack initPlayer(){
        try {
		AudioManager mAudioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
		String outputSampleRate = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		String framesPerBuffer = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

		toLog("Buffer Size and sample rate Size :"+framesPerBuffer+ " & Rate: "+outputSampleRate);
        }               
        catch(Exception e){
        }
        AudioTrack tmpTrack = null;
        int[] channels = new int[] {
                AudioFormat.CHANNEL_OUT_MONO
		};
			for (int i = 0; i <= AudioDevice.samplePlayerRates.length - 1; i++) {
				for (int j = 0; j < channels.length; ++j) {
					try {
						toLog("initTrack Indexing " + AudioDevice.samplePlayerRates[i] + "Hz Sample Rate");
						int tmpBufferSize = AudioTrack.getMinBufferSize(AudioDevice.samplePlayerRates[i],
								channels[j],
								AudioFormat.ENCODING_PCM_16BIT);
						toLog("tmpBufferSize " + tmpBufferSize);
						if (tmpBufferSize != AudioTrack.ERROR_BAD_VALUE) {
							AudioManager mAudioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
							tmpTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, AudioDevice.samplePlayerRates[i], channels[j],
									AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize,
									AudioTrack.MODE_STREAM);
							toLog("tmpTrack.getState()=" + tmpTrack.getState());
							if (tmpTrack.getState() == AudioTrack.STATE_INITIALIZED) {
								toLog("initTrackParameters(sRates) has found track settings supported by the device:" +
										"\nSource   = AudioManager.STREAM_VOICE_CALL" +
										"\nsRate    = " + AudioDevice.samplePlayerRates[i] + "Hz" +
										"\nChannel  = " + channels[j] +
										"\nEncoding = " + AudioFormat.ENCODING_PCM_16BIT +
										"\ntmpBufferSize = " + tmpBufferSize +
										"\nmAudioManager.getStreamVolume = " + mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) +
										"\nmAudioManager.getStreamMaxVolume = " + mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
								AudioDevice.currentPlayerSampleRate = AudioDevice.samplePlayerRates[i];
								return tmpTrack;
							} else {
								tmpTrack.release();
								tmpTrack = null;
							}
						} else {
							toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
						}
					} catch (Exception e) {
						ClientApplication.errorToLog(e);
						toLog("The " + AudioDevice.samplePlayerRates[i] + "Hz Sampling Rate is not supported on this device");
					}
				}
			}
				
			return tmpTrack;
	    }
		
		 private int getLevel(byte[] data){
				int a = 0;
			    for(int i = 0; i < data.length; i = i + 2)
			    {
			    	int tmpData = data[i+1] << 8 | data[i] & 0xff;
				    a+= Math.abs(tmpData);
			    }
			    
			    a = a / data.length;
			    return a;	
			    
			}

		private void toLog(String s) {
			ClientSingleton.toLog(LOG_TAG, s);
		}
		
		/**
		 * Creates the track lazily; repeated calls keep the existing one.
		 */
		public boolean initAudioPlayer() {
				if(at != null) return true;
					at = initPlayer();
				
				if(at == null)
					return false;
				else
					return true;
		}
		
		/**
		 * Builds a resampler on first use (with the first flag true, unlike the 44100 Hz path) and
		 * converts len bytes of 8 kHz input to the track rate before writing. If the 44100 Hz
		 * resampler already exists, it is reused.
		 */
		public void writeSamples(byte[] input, int len) {
			if (resamplerPlayback == null){
            
				double tSampleRate = AudioDevice.currentPlayerSampleRate/8000.0;
            resamplerPlayback = new Resampler(true, tSampleRate,tSampleRate);
            resamplerPlayback.setRate(tSampleRate);
			}
			
			byte[] res = resamplerPlayback.process16(input, len);
			at.write(res, 0, res.length);
		}

		@Override
		public void run() {
			ClientSingleton.toLog(LOG_TAG, "run");
			playback();
		}
		
		/**
		 * Sets initiating while it works, so the playback loop skips the processor until
		 * initArrays finishes. A processor built in video mode is kept and reused on later calls.
		 */
		public void initSignalProcessor(){
			initiating = true;
			if (spPlayback != null && hasNoSuppresion)
				return;
			if (spPlayback != null){
				spPlayback.removeGlobalReferences();
				spPlayback = null;
			}
			spPlayback = SignalProcessor.getInstance(80, 8000, AudioDevice.currentPlayerSampleRate);
			spPlayback.setResampler(8000, AudioDevice.currentPlayerSampleRate);
			int vad = 0;
			if (ClientSingleton.getClientConnector().getProperty("VAD") != null){
				// The VAD property is expected to be a Boolean and is mapped to 1 or 0.
				vad = ((Boolean) ClientSingleton.getClientConnector().getProperty("VAD")) ? 1 : 0;
			}
			spPlayback.setVAD(vad);
			// During video, noise suppression and echo cancellation are disabled with -1, and
			// hasNoSuppresion keeps this processor on later calls.
			if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW || ClientSingleton.IS_VIDEO_CHANNEL_VIEW){
                hasNoSuppresion = true;
                ClientSingleton.toLog(LOG_TAG, "ClientSingleton.IS_VIDEO_CHANNEL_SHOW && ClientSingleton.IS_VIDEO_CHANNEL_VIEW");
				spPlayback.setNoiseSuppression(-1);
				spPlayback.setEchoCancellation(-1);

			}else{
				// The echo-cancellation delay defaults to ClientSingleton.echoCancelation, and an
				// "AEC tail" property overrides it when set.
				int delay = ClientSingleton.echoCancelation;
				if (ClientSingleton.getClientConnector().getProperty("AEC tail") != null){
					delay = (Integer) ClientSingleton.getClientConnector().getProperty("AEC tail");
					ClientSingleton.toLog(LOG_TAG, "delay: " + delay);
				}
				spPlayback.setEchoCancellation(delay);
			}
			if (ClientSingleton.getClientConnector().getProperty("AGC OUT") != null){
				// 3 enables output gain control, -1 disables it
				spPlayback.setAGC(((Boolean) ClientSingleton.getClientConnector().getProperty("AGC OUT")) ? 3 : -1);
			}
			try {
				Thread.sleep(50);
			} 
			catch (Exception e) {
			}
			
			// Sizes the processor's buffers for one 160-byte input frame and one bigSize output
			// frame.
			spPlayback.initArrays(frameTime*16, bigSize);
			initiating = false;

		}
}
