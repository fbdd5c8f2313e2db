/*
 * Records microphone audio to a mono 16-bit WAV file at 8000 Hz. start() launches a background
 * thread that writes a 44-byte header with placeholder sizes, then reads 10 ms frames from the
 * capture device. Each frame is mixed down to mono if needed, resampled to 8000 Hz and appended to
 * the file. The thread also updates a peak level that getAmplitude() reports. stop() clears the
 * recording flag, waits for the thread to patch the header sizes and close the file, and then
 * returns the file path.
 */
package smile.android.api.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.files.FileLocation;

public class MessageRecorder {
	
	private File file;
	private int payloadSize;
	private RandomAccessFile randomAccessWriter;
	
	private AudioRecord audioRecorder;
	/**
	 * recording is cleared by stop() to end the loop; stopped is set by the worker thread when it
	 * finishes, and stop() waits on it.
	 */
	private volatile boolean recording = false;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	short bSamples = 16;
	int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	short nChannels = 1;

	public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED};

	
	private int sampleRate;
	private int TIMER_INTERVAL = 120;


	private String fileName;
	private int cAmplitude = 0;
	private Resampler resamplerRecord;
	/**
	 * Frame length in milliseconds; it sets the buffer size and the sleep length while paused or
	 * when a read returns nothing.
	 */
	private int frameTime = 10;
	private volatile boolean stopped = true;
	private boolean pause = false;

	public MessageRecorder(String fileName) {
		this.sampleRate = 8000;
		this.fileName = fileName; 
		
		// The AudioRecord comes from CaptureDevice, and stop() closes it through CaptureDevice
		// again, so one instance serves one recording.
		audioRecorder = CaptureDevice.initAudioRecorder();
		ClientSingleton.toLog("MessageRecorder", "fileName="+fileName);

	}


	public void setPause(boolean paused){
		pause = paused;
	}
	public void start() {
		recording = true;
		pause = false;
		// stopped is cleared here, before the thread starts, so a stop() called right after
		// start() still waits for the thread instead of returning at once.
		stopped = false;
		Thread recorderThread = new Thread(null,doBackgroundRecorder ,"doBackgroundRecorder");
		recorderThread.setPriority(Thread.MAX_PRIORITY);
		recorderThread.start();

	}
	
	public int getAmplitude() {
		return (cAmplitude);
	}
	
	
	/**
	 * Busy-waits in 10 ms steps until the worker sets stopped, so the header sizes are written
	 * before the path is returned; returns "" if no file was created.
	 */
	public String stop(){
		recording = false;
		while(stopped==false){
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				ClientApplication.errorToLog(e);
			}
		}
		
		CaptureDevice.closeAudioRecorder();
		
		if (file == null)
			return "";
		ClientSingleton.toLog("MessageRecorder", "file.getAbsolutePath()="+file.getAbsolutePath());
		return file.getAbsolutePath();
	}
	
	private Runnable doBackgroundRecorder = new Runnable(){
		public synchronized void run() {
			try{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				ClientSingleton.toLog("MessageRecorder", "doBackgroundRecorder audioRecorder="+audioRecorder);
				
				// Samples per millisecond at the device rate, truncated; at 48000 Hz temp is 48.
				int temp = (int) (AudioDevice.currentRecorderSampleRate/1000.0F);
				
				// Bytes for one 10 ms mono 16-bit frame: 10*16*48/8 = 960 bytes (480 samples) at
				// 48000 Hz.
				int data = frameTime*bSamples*temp/8;
				byte[] buffer = new byte[data];
				
				int datar = frameTime*bSamples;
				byte[] buffer16 = new byte[datar];
				byte[] stereo = null;
				
				// Ratio from the device rate to 8000 Hz; at 48000 Hz it is 0.1667, so a 960-byte
				// frame shrinks to about 160 bytes.
				double factor =  sampleRate/(double)AudioDevice.currentRecorderSampleRate;
				resamplerRecord = new Resampler(true, factor,factor);
				resamplerRecord.setRate(factor);
				
				payloadSize = 0;
			    file = new File(FileLocation.getAudioStoreDirectory(),fileName + ".wav");
	    	    randomAccessWriter = new RandomAccessFile(file, "rw");
	    	    // Truncates any earlier file with the same name so that stale data cannot follow
	    	    // the new payload.
	    	    randomAccessWriter.setLength(0);
	    	    
		    	// RandomAccessFile writes big-endian, so every numeric WAV field is byte-reversed
		    	// to little-endian; the header is exactly 44 bytes, with the RIFF size at offset 4
		    	// and the data size at offset 40.
		    	randomAccessWriter.writeBytes("RIFF");
		    	randomAccessWriter.writeInt(0); // Final file size not known yet, write 0 
		    	randomAccessWriter.writeBytes("WAVE"); 
		    	randomAccessWriter.writeBytes("fmt "); 
		    	randomAccessWriter.writeInt(Integer.reverseBytes(16)); 
		    	randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
		    	randomAccessWriter.writeShort(Short.reverseBytes(nChannels));
		    	randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
		    	// Byte rate: 8000*16*1/8 = 16000 bytes per second; the block align below is 2
		    	// bytes per sample frame.
		    	randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate * bSamples * nChannels / 8));
		    	randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * bSamples / 8))); // block align
		    	randomAccessWriter.writeShort(Short.reverseBytes(bSamples));
		    	randomAccessWriter.writeBytes("data");
		    	randomAccessWriter.writeInt(0); // Data chunk size not known yet, write 0
		    	

				ClientSingleton.toLog("MessageRecorder", "Recorder run file="+file+" audioRecorder.getState()="+audioRecorder.getState()+" frameTime="+frameTime+" samples="+temp+" data="+data+" datar="+datar);
				stopped = false;
				audioRecorder.startRecording();
				
				while (recording) {
					try{
						// While paused, nothing is read from the recorder and nothing is written,
						// so paused time leaves no gap in the file.
						if(pause){
							try{
				    			Thread.sleep(frameTime);
				    			continue;
				    		} catch(Exception e){}
						}
						
						int read;
						if (audioRecorder.getChannelCount() == 2) {
							// Stereo frames are read at twice the size and mixed down to mono.
							if (stereo == null)
								stereo = new byte[buffer.length * 2];
							read = audioRecorder.read(stereo, 0, stereo.length);
							if (read > 0)
								read = CaptureDevice.downmix(stereo, read, buffer);
						} else
							read = audioRecorder.read(buffer, 0, buffer.length);
						if (read <= 0) {

							try{
				    			Thread.sleep(frameTime);
				    		} catch(Exception e){}

						}
						else {
							// Only the resampled bytes are written and counted, so payloadSize
							// always matches what the data chunk holds.
							byte[] buff = resamplerRecord.process16(buffer, read);
	    				    randomAccessWriter.write(buff); // Write buffer to file
							payloadSize += buff.length;
							// Peak is the largest signed sample in the frame, so negative swings
							// never raise it.
							cAmplitude = 0;
		    				for(int l = 0; l < buff.length/2; l++){
		    						short v = getShort(buff[l * 2], buff[l * 2 + 1]);
		    						if (v > cAmplitude)
		    							cAmplitude = v;
		    				}
		    			}
					}
					catch (Exception e) {
						// Only a missing recorder ends the loop; any other per-frame exception is
						// logged and the next frame is tried.
						if (audioRecorder == null)
							recording = false;
						ClientApplication.errorToLog(e);
					}
					
				}
				audioRecorder.stop();
				
				try {
		            // RIFF size is 36 plus the payload, the header length minus the first 8 bytes;
		            // 16000 bytes of audio gives 16036.
		            randomAccessWriter.seek(4); // Write size to RIFF header
		            randomAccessWriter.writeInt(Integer.reverseBytes(36+payloadSize));

		            randomAccessWriter.seek(40); // Write size to Subchunk2Size field
		            randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

		            randomAccessWriter.close();
		        } catch(IOException e) {
		         	ClientSingleton.toLog(this.toString(), "MessageRecorder I/O exception occured while closing output file");
		        }

				ClientSingleton.toLog("MessageRecorder","Thread stop");
			}
			catch(Exception e){
				ClientApplication.errorToLog(e);
				// If setup or the loop fails after the file opened, the sizes are still patched so
				// the partial file stays readable.
				if (randomAccessWriter != null) {
					try {
						randomAccessWriter.seek(4);
						randomAccessWriter.writeInt(Integer.reverseBytes(36+payloadSize));
						randomAccessWriter.seek(40);
						randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
						randomAccessWriter.close();
					} catch(IOException ex) {
						ClientSingleton.toLog("MessageRecorder", "MessageRecorder I/O exception occured while closing output file");
					}
				}
			}
			
			// Reached on both the normal and the failure path, which releases the wait in stop().
			stopped = true;
		}
	};


	/**
	 * Joins two little-endian bytes; the low byte is masked so its sign is not extended.
	 */
	private short getShort(byte argB1, byte argB2) {
	    return (short)((argB1 & 0xff) | (argB2 << 8));
	}

}
