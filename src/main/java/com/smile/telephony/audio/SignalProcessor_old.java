/*
 * Wraps the same dsp native library through one long handle, but with only the calls that pass
 * Java arrays straight to native code, with no native-owned arrays and no my-methods. Here the
 * native init returns a long directly. The constructor takes capture level before noise
 * suppression and passes them to init in that order.
 */
package com.smile.telephony.audio;

public class SignalProcessor_old 
{
	private long handle;
	
	public static final int AGC_ANALOG = 1;
	public static final int AGC_DIGITAL = 2;
	public static final int AGC_FIXED = 3;
	/**
	 * Set to true only if the static block loads the library; a failure is printed, not thrown.
	 */
	public static boolean isPresent = false;
    static
    {      
		try {
			System.loadLibrary("dsp");
			isPresent = true;
		} catch (Throwable e) {
			System.out.println(e);
		}
	}
	
    /**
     * Builds a new SignalProcessor, not a SignalProcessor_old, passing noise suppression before
     * capture level; no shared instance is kept.
     */
    public static synchronized SignalProcessor getInstance(int sampleRate,int noiseSuppression,int captureLevel)
	{
    	return new SignalProcessor(sampleRate,noiseSuppression,captureLevel);
	}
	
	public SignalProcessor_old(int sampleRate,int captureLevel,int noiseSuppression)
	{
		handle = init(sampleRate, captureLevel, noiseSuppression);
	}
	
	public synchronized void destroy()
	{
		// After the native destroy, handle becomes -1, and later calls forward that value to
		// native code.
		destroy(handle);
		handle = -1;
	}
	
	public synchronized void reset()
	{
		reset(handle);
	}
	
	public synchronized int process(byte[] data)
	{	
		return process(handle, data);
	}
	
	public synchronized void setFilter()
	{
		setFilter(handle);
	}

	public synchronized void setVAD(int mode)
	{
		setVAD(handle, mode);
	}

	public synchronized void setAGC(int mode)
	{
		setAGC(handle, mode);
	}
	
	public synchronized void setAGCLevel(int level)
	{
		setAGCLevel(handle, level);
	}
	
	public synchronized void setAGCCompressionGain(int dB)
	{
		setAGCCompressionGain(handle, dB);
	}
	
	public synchronized void setNoiseSuppression(int mode)
	{
		setDenoise(handle, mode);
	}
	
	public synchronized void setEchoCancellation(int mode)
	{	
		setEchoCancellation(handle, mode);
	}
	
	public synchronized void render(byte[] data)
	{
		render(handle, data);
	}
	
	public synchronized int setResampler(int outputSampleRate, int numberOfAsyncChannels)
	{
		return setResampler(handle, outputSampleRate, numberOfAsyncChannels);
	}
	
	public synchronized void resample(byte [] in, byte [] out)
	{
		resample(handle, in, out);
	}
		
	public synchronized void setSoundCaptureLevel(int level)
	{
		setSoundCaptureLevel(handle, level);
	}	
	
	public synchronized int getSoundCaptureLevel()
	{
		return getSoundCaptureLevel(handle);
	}	

	private native long init(int sampleRate, int captureLevel, int noiseSuppression);
	private native void destroy(long handle);
	private native void reset(long handle);
	private native int process(long handle, byte[] data);
	private native void setFilter(long handle);
	private native void setVAD(long handle, int mode);
	private native void setAGC(long handle, int mode);
	private native void setAGCLevel(long handle, int level);
	private native void setAGCCompressionGain(long handle, int dB);
	private native void setDenoise(long handle, int mode);
	private native void setEchoCancellation(long handle, int mode);
	private native void render(long handle, byte[] data);
	private native int setResampler(long handle, int outputSampleRate, int numberOfAsyncChannels);
	private native void resample(long handle, byte[] in, byte[] out);
	private native int getSoundCaptureLevel(long handle);
	private native void setSoundCaptureLevel(long handle, int level);
}
