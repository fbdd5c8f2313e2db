/*
 * Adapts the telephony AudioSystem interface onto one CaptureDevice and one PlaybackDevice,
 * created lazily, each handed this object when built. Start calls open any missing device and pass
 * the RTP stream to it. Stop calls either just stop a device or, when no other line needs it,
 * close and discard it so the next start builds a fresh one. closeLine discards both and closes
 * them on the thread pool. The level, mute, AGC, AEC, VAD and state methods do nothing, and the
 * level getters return zero. Nothing here synchronizes access to the two device fields.
 */
package smile.android.api.audio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import com.smile.telephony.audio.SignalProcessor;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.phone.audio.AudioSystem;

public class AudioDevice  implements AudioSystem
{	static public int samplePlayerRates[] = {
		(int) 8000,
		(int) 44100
	};
	/**
	 * Starts at the first entry, 8000, and nothing in this class reassigns it.
	 */
	static public int currentPlayerSampleRate = samplePlayerRates[0];

	static public int sampleRecorderRates[] = {
		(int) 8000,
		(int) 44100
	};
	static public int currentRecorderSampleRate = sampleRecorderRates[0];
	/**
	 * signal processor for recording
	 */
	private SignalProcessor spRecord;
	
	public void setSpRecord(SignalProcessor spRecord) {
		this.spRecord = spRecord;
	}

	public SignalProcessor getSpRecord() {
		return spRecord;
	}

	/**
	 * Filled by the constructor with "Recorder_0" and "Recorder_1", and returned as enumerations
	 * by getCaptureLines; openCaptureLine ignores the name it is given.
	 */
	private Vector<String> capltureLines = new Vector<String>();
	private Vector<String> playbackLines = new Vector<String>();
	private CaptureDevice  captureDevice;
	private PlaybackDevice playbackDevice;
	
	public int frameTime=10;
	
	public CaptureDevice getCaptureDevice() {
		return captureDevice;
	}

	public PlaybackDevice getPlaybackDevice() {
		return playbackDevice;
	}


	public AudioDevice() {
		int captureLineCount = 2;
		for (int i = 0; i < captureLineCount; i++)
			capltureLines.addElement("Recorder_" + i);
		
		int playbackLineCount = 2;
		for (int i = 0; i < playbackLineCount; i++)
			playbackLines.addElement("Player_" + i);
	}
	
	

	/**
	 * Returns true only when this call created the playback device. A capture device is also
	 * created if missing, but that is not reflected in the result.
	 */
	public boolean openLine(boolean activeFlag)
	{	boolean createdPlaybackDevice=false;
		if (playbackDevice == null)
		{	
			playbackDevice = new PlaybackDevice(this);
			createdPlaybackDevice=true;
		}

		if (captureDevice == null)
		{	captureDevice  = new CaptureDevice(this );
		}
		return createdPlaybackDevice;
	}

	/**
	 * Calling this repeatedly keeps the existing device. If construction throws, the error is only
	 * logged and the field stays null, which is why callers check for null afterwards.
	 */
	public void openPlaybackDevice()
	{
		try
		{
			ClientSingleton.toLog("AudioDevice","openPlaybackDevice");
			if (playbackDevice == null)
			{	
				playbackDevice = new PlaybackDevice(this);
			}
		}
		catch (Exception e)
		{
			ClientApplication.errorToLog(e);
		}
	}
	
	public void openCaptureDevice()
	{
		try
		{
			ClientSingleton.toLog("AudioDevice","openCaptureDevice");
			if (captureDevice == null)
			{	captureDevice  = new CaptureDevice(this );
			}
		}
		catch (Exception e)
		{
			ClientApplication.errorToLog(e);
		}
	}
	
	/**
	 * Closing runs on the thread pool. Each field is cleared before its task is queued, so a later
	 * start creates a fresh device while the old one is still closing.
	 */
	public void closeLine()
	{	ClientSingleton.toLog("LineListener","closeLine playbackDevice="+playbackDevice);
		if (captureDevice != null)
		{	
			// The device is copied to a final local because the lambda must capture an effectively
			// final value, and the field is cleared on the next line.
			final CaptureDevice closingCapture = captureDevice;
			captureDevice = null;
			ThreadPoolManager.getInstance().execute(()-> {
                try
                {	closingCapture.closeCaptureLine();
                }
                catch (Exception e) {
					e.printStackTrace();
				}
            });
		}

		if (playbackDevice != null)
		{	
			final PlaybackDevice closingPlayback = playbackDevice;
			playbackDevice = null;
			ThreadPoolManager.getInstance().execute(()-> {
				try
				{	closingPlayback.closePlaybackLine();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			});
		}

		// Both fields are null by this point, so this always logs null unless another thread
		// reopened a device meanwhile.
		ClientSingleton.toLog("LineListener","closeLine captureDevice="+captureDevice);
	}

	@Override
	public Enumeration<String> getCaptureLines()
	{	return capltureLines.elements();
	}

	@Override
	public Enumeration<String> getPlaybackLines()
	{	return playbackLines.elements();
	}
	@Override
	public void openCaptureLine(String uniqueName)
	{
	}
	@Override
	public void openPlaybackLine(String uniqueName)
	{
	}

	@Override
	public void closeCaptureLine()
	{
		ClientSingleton.toLog("AudioDevice","closeCaptureLine");
	}
    
	@Override
	public void closePlaybackLine()
	{	ClientSingleton.toLog("LineListener","closePlaybackLine");
		try
		{
			// Closes both devices through closeLine, whereas closeCaptureLine only logs.
			closeLine();
		}
		catch (Exception e)
		{
			ClientApplication.errorToLog(e);
		}
	}

	@Override
	public float getCaptureLevel()
	{	return 0;
	}

	@Override
	public int getCaptureStreamLevel()
	{	return 0;
	}

	@Override
	public boolean getMute()
	{	return false;
	}

	@Override
	public float getPlaybackLevel()
	{	return 0;
	}

	@Override
	public int getPlaybackStreamLevel()
	{	return 0;
	}

	@Override
	public void setAEC(int value)
	{
	}

	@Override
	public void setCaptureAGC(boolean value)
	{
	}

	@Override
	public void setCaptureLevel(float value)
	{
	}

	@Override
	public void setMute(boolean value)
	{
	}

	@Override
	public void setPlaybackAGC(boolean value)
	{
	}

	@Override
	public void setPlaybackLevel(float value)
	{
	}

	@Override
	public void setState(boolean activeFlag)
	{
	}

	@Override
	public void setVAD(boolean value)
	{
	}

	// capture
	@Override
	public void startCapture(OutputStream localRtpSocket)
	{
		try
	    {
			ClientSingleton.toLog("AudioDevice","startCapture lineInfo="+LineActions.getActiveLine());
			// Audio starts only while a video channel is shown or a line is active; otherwise the
			// call does nothing. The playback device is opened here too and its capture side is
			// started alongside the recorder.
			if(ClientSingleton.IS_VIDEO_CHANNEL_SHOW || LineActions.getActiveLine() != null)
			{
				ClientSingleton.toLog("AudioDevice","startCapture captureDevice="+captureDevice);
		    	openCaptureDevice();
		    	if (captureDevice != null)
		    		captureDevice.startCapture(localRtpSocket);
		    	openPlaybackDevice();
			    if (playbackDevice != null)
			    	playbackDevice.startCapture();
			}
	    }
	    catch (Exception e)
	    {	ClientApplication.errorToLog(e);
	    }
	}

	// playback
	@Override
	public void startPlayback(InputStream localRtpSocket)
	{
		try
	    {	ClientSingleton.toLog("AudioDevice","startPlayback playbackDevice="+playbackDevice);
	    	openPlaybackDevice();
	    	if (playbackDevice != null)
	    		playbackDevice.startPlayback(localRtpSocket);
	    }
	    catch (Exception e)
	    {	ClientApplication.errorToLog(e);
	    }
	}

	@Override
	public void stopCapture()
	{	ClientSingleton.toLog("AudioDevice","stopCapture LineActions.getWorkingLines()="+LineActions.getWorkingLines());
		if (captureDevice != null)
		{	try
			{	if(LineActions.getWorkingLines()>1)
					captureDevice.stopCapture();
				else
				{
					captureDevice.closeCaptureLine();
					captureDevice = null;
				}
	        }
	        catch (Exception e)
	        {
	        	try { captureDevice.closeCaptureLine(); } catch (Exception ex) { }
	        	captureDevice = null;
	        }
		}

		// The playback device's capture side is stopped regardless of how many lines are working.
		if (playbackDevice != null)
			playbackDevice.stopCapture();

		ClientSingleton.toLog("AudioDevice","stopCapture captureDevice = "+captureDevice);
	}

	// playback
	@Override 
	public void stopPlayback()
	{	 
		ClientSingleton.toLog("AudioDevice","stopPlayback  playbackDevice="+playbackDevice
			+" lines="+(ClientSingleton.getClassSingleton()!=null && ClientSingleton.getClassSingleton().getLineListener()!=null?LineActions.isLinePresent():"null"));
		
	  	if (playbackDevice != null)
	  	{	if(ClientSingleton.getClassSingleton()!=null && ClientSingleton.getClassSingleton().getLineListener()!=null &&LineActions.isLinePresent())
	  		playbackDevice.stopPlayback();
	  		else
			{	
				try 
				{	
					playbackDevice.closePlaybackLine();
					playbackDevice = null;
				} catch (Exception e) { e.printStackTrace(); }
			}
	  	}
	 
	}
	
	public void setLiveTVShowMode()
	{	ClientSingleton.toLog("AudioDevice","setLiveTVShowMode");
		// Only devices that already exist are reinitialized; a device created after this call does
		// not get this reinitialization from it.
		if(captureDevice != null)
			captureDevice.initSignalProcessor();
		if(playbackDevice != null)
			playbackDevice.initSignalProcessor();
	}

	
}
