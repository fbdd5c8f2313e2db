/*
 * Wraps a native audio processing engine from the dsp library behind one handle, which init
 * returns and every public method passes on. Samples move in two ways. The plain calls hand the
 * Java array straight to native code. The calls myProcess, myPlayerResample, myRecorderResample
 * and myRender copy bytes into arrays obtained from native code by initArrays or initRenderer,
 * make a native call that takes only the handle, and copy any result back. So initArrays must run
 * before the first three, and initRenderer before myRender does anything. Every public instance
 * method is synchronized, so calls on one instance run one at a time.
 */
package com.smile.telephony.audio;

public class SignalProcessor 
{
	private long handle;
	public static final int AGC_ANALOG = 1;
	public static final int AGC_DIGITAL = 2;
	public static final int AGC_FIXED = 3;
	private byte [] bigArray;
	private byte [] smallArray;
	private byte [] rendererArray;
	private byte [] tmpRendererArray;
	/**
	 * Becomes true only when the static block loads the library; on failure the error is printed,
	 * not thrown, and any native call, including init in the constructor, throws
	 * UnsatisfiedLinkError.
	 */
	public static boolean isPresent = false;
    static
    {      
		try {
			System.loadLibrary("dsp");
            System.out.println("SignalProcessor loadLibrary dsp OK");
			isPresent = true;
		} catch (Throwable e) {
			System.out.println(e);
		}
	}
	
    /**
     * Builds a new instance on every call; no shared instance is kept.
     */
    public static synchronized SignalProcessor getInstance(int sampleRate,int noiseSuppression,int captureLevel)
	{
    	return new SignalProcessor(sampleRate,noiseSuppression,captureLevel);
	}
    
	public SignalProcessor(int sampleRate,int noiseSuppression,int captureLevel)
	{
		// The native init returns an int, which is widened into the long handle; destroy later
		// sets it to -1.
		handle = init(sampleRate, noiseSuppression, captureLevel);     
		System.out.println("SignalProcessor handle=" + handle);
	}
	
	/**
	 * The lengths of the arrays returned by native code, not the requested sizes, decide how many
	 * bytes the my-methods copy, so callers' buffers must match those lengths.
	 */
	public synchronized void initArrays(int smallSize,int bigSize)
	{
		if (smallArray!=null) smallArray=null;
		if (bigArray!=null) bigArray=null;
		smallArray = getSmallArrayReference(handle,smallSize);
		bigArray = getBigArrayReference(handle,bigSize);
		System.out.println("SignalProcessor handle="+handle+" smallArray: " + smallArray.length + " bigArray: "+bigArray.length);
	}
	
	/**
	 * Until this runs, rendererArray stays null and myRender() does nothing.
	 */
	public synchronized void initRenderer(int size)
	{
		if (rendererArray!=null) rendererArray=null;
		tmpRendererArray = new byte [size];
		System.out.println("SignalProcessor handle="+handle+" tmpRendererArray: " + tmpRendererArray.length);
		rendererArray = getRendererArrayReference(handle,size);
	}
	
	public synchronized void removeGlobalReferences()
	{
		removeGlobalReferences(handle);
	}
	
	public synchronized void destroy()
	{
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

	private native int init(int sampleRate, int noiseSuppression, int captureLevel);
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
	private native int MyProcess(long handle);
	private native void MyRender(long handle);
	private native void MyPlayerResample(long handle);
	private native void MyRecorderResample(long handle);
	private native byte [] getSmallArrayReference(long handle,int length);
	private native byte [] getBigArrayReference(long handle,int length);
	private native byte [] getRendererArrayReference(long handle,int length);
	private native void removeGlobalReferences(long handle);
	
	/**
	 * Returns 0 without touching data when initArrays has not run. Otherwise data must be exactly
	 * smallArray.length long: copying in reads smallArray.length bytes from data and copying out
	 * writes data.length bytes from smallArray, so a shorter or longer array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public synchronized int myProcess(byte[] data)
	{	
		//putting input data to smallArray
		if (smallArray==null){ return 0; }
		System.arraycopy(data, 0, smallArray, 0, smallArray.length);
		// MyProcess receives only the handle, so the input reaches native code through smallArray
		// and the processed result is read back from it.
		int res = MyProcess(handle);

		//copying output data from smallArray to data
		System.arraycopy(smallArray, 0, data, 0, data.length);
		return res;
	}
	
	/**
	 * Has no null check, so calling it before initArrays throws NullPointerException. in must hold
	 * at least smallArray.length bytes and out at most bigArray.length; for example, with a
	 * 320-byte small array and a 640-byte big array, 320 bytes go in and up to 640 come out.
	 */
	public synchronized void myPlayerResample(byte[] in, byte[] out)
	{
		//putting input data to smallArray
		System.arraycopy(in, 0, smallArray, 0, smallArray.length);
		MyPlayerResample(handle);
		
		//copying output data from bigArray to out
		System.arraycopy(bigArray, 0, out, 0, out.length);
		return;
	}

	/**
	 * The reverse of myPlayerResample: in fills bigArray and out is read from smallArray, so in
	 * needs at least bigArray.length bytes and out at most smallArray.length, and initArrays must
	 * run first.
	 */
	public synchronized void myRecorderResample(byte[] in, byte[] out)
	{
		//putting input data to bigArray
		System.arraycopy(in, 0, bigArray, 0, bigArray.length);
		MyRecorderResample(handle);
		
		//copying output data from smallArray to out
		System.arraycopy(smallArray, 0, out, 0, out.length);
		return;
	}
	
	public synchronized void myRender(byte[] data)
	{
		if (rendererArray==null){ return; }
		//putting input data to rendererArray
		System.arraycopy(data, 0, rendererArray, 0, rendererArray.length);
		MyRender(handle);
		return;
	}

}
