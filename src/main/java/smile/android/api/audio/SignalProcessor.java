/*
 * Java front end to a native audio-processing library: each instance holds an opaque handle from
 * native init and passes it to every native call, through synchronized wrappers so calls on one
 * instance do not overlap. Audio blocks move through byte arrays obtained from the native side;
 * the my* methods copy caller data into those arrays, run native work on the handle and copy
 * results back out. initArrays must run before myProcess does anything and before either resample
 * method, and initRenderer before myRender.
 */
package smile.android.api.audio;

import android.util.Log;

import smile.android.api.client.ClientSingleton;

public class SignalProcessor {

	/**
	 * True only if loading the native dsp library succeeded; a failure is printed rather than
	 * thrown, and native calls without the library fail with UnsatisfiedLinkError.
	 */
	static public boolean isPresent = false;

	static {
		try {
			System.loadLibrary("dsp");
			ClientSingleton.toLog("SignalProcessor", "loadLibrary dsp OK");
			isPresent = true;
		} catch (Throwable th) {
			System.out.println(th);
		}

	}

	private long handle;
	private byte[] smallArray;
	private byte[] bigArray;
	private byte[] tmpRendererArray;
	private byte[] rendererArray;
	private native int init(int aec_extended_filter, int ns, int vad_agg);

	private native void render(long handle, byte[] render);

	private native void resample(long handle, byte[] arrayIn, byte[] arrayOut);

	private native void MyRender(long handle);

	private native int getSoundCaptureLevel(long handle);

	private native void MyPlayerResample(long handle);

	private native void MyRecorderResample(long handle);

	private native int MyProcess(long handle);

	private native byte[] getSmallArrayReference(long handle, int size);

	private native byte[] getBigArrayReference(long handle, int size);

	private native byte[] getRendererArrayReference(long handle, int size);

	private native void removeGlobalReferences(long handle);

	private native void destroy(long handle);

	private native void reset(long handle);

	private native int process(long handle, byte[] audioData);

	private native void setFilter(long handle);

	private native void setVAD(long handle, int aggressiveness);

	private native void setAGC(long handle, int status);

	private native void setAGCLevel(long handle, int level);

	private native void setAGCCompressionGain(long handle, int target);

	private native void setDenoise(long handle, int policy);

	private native void setEchoCancellation(long handle, int state);

	private native int setResampler(long handle, int inputRate, int outRate);

	private native void setSoundCaptureLevel(long handle, int level);

	public static final int AGC_ANALOG = 1;
	public static final int AGC_DIGITAL = 2;
	public static final int AGC_FIXED = 3;

	/**
	 * Builds a new instance on every call; nothing is cached.
	 */
	public synchronized static SignalProcessor getInstance(int sampleRate, int agc, int ns) {
		return new SignalProcessor(sampleRate, agc, ns);
	}

	public SignalProcessor(int sampleRate, int agc, int ns) {
		// The three arguments go to native init in this order; its result becomes the handle used
		// by every later call.
		handle = init(sampleRate, agc, ns);
		Log.e(toString(), "SignalProcessor handle=" + handle);
	}

	public void initArrays(int smallSize, int bigSize) {

		if (smallArray != null)
			smallArray = null;

		if (bigArray != null)
			bigArray = null;

		// Both arrays come from native code with the requested sizes, and the my* methods copy
		// through them, so their lengths fix how many bytes each call moves.
		smallArray = getSmallArrayReference(this.handle, smallSize);
		bigArray = getBigArrayReference(this.handle, bigSize);

		Log.e(toString(), "SignalProcessor handle=" + handle + " smallArray: " + smallArray.length + " bigArray: "
				+ bigArray.length);

	}

	public void initRenderer(int size) {
		if (rendererArray != null)
			rendererArray = null;

		tmpRendererArray = new byte[size];
		Log.e(toString(), "SignalProcessor handle=" + handle + " tmpRendererArray: " + tmpRendererArray.length);

		// rendererArray comes from native code; tmpRendererArray is only allocated here at the
		// same size.
		rendererArray = getRendererArrayReference(this.handle, size);

	}

	public void removeGlobalReferences() {
		removeGlobalReferences(this.handle);
	}

	public synchronized void destroy() {
		destroy(this.handle);
		// After destroy, later calls pass -1 to native code.
		this.handle = -1;
	}

	public synchronized void reset() {
		reset(this.handle);
	}

	public synchronized int process(byte[] data) {
		return process(this.handle, data);
	}

	public synchronized void setFilter() {
		setFilter(this.handle);
	}

	public synchronized void setVAD(int aggressiveness) {
		setVAD(this.handle, aggressiveness);
	}

	public synchronized void setAGC(int status) {
		setAGC(this.handle, status);
	}

	public synchronized void setAGCLevel(int level) {
		setAGCLevel(this.handle, level);
	}

	public synchronized void setAGCCompressionGain(int target) {
		setAGCCompressionGain(this.handle, target);
	}

	public synchronized void setNoiseSuppression(int policy) {
		setDenoise(this.handle, policy);
	}

	public synchronized void setEchoCancellation(int state) {
		setEchoCancellation(this.handle, state);
	}

	public synchronized void render(byte[] audioData) {
		render(this.handle, audioData);
	}

	public synchronized int setResampler(int inputRate, int outRate) {
		return setResampler(this.handle, inputRate, outRate);
	}

	public synchronized void resample(byte[] arrayIn, byte[] arrayOut) {
		resample(this.handle, arrayIn, arrayOut);
	}

	public synchronized void setSoundCaptureLevel(int level) {
		setSoundCaptureLevel(this.handle, level);
	}

	public synchronized int myProcess(byte[] data) {
		
		if (smallArray == null)
			return 0;

		// Copies exactly smallArray.length bytes in, so data must be at least that long, and
		// data.length bytes back, so data must not be longer than smallArray.
		System.arraycopy(data, 0, smallArray, 0, smallArray.length);

		// Native code works on smallArray in place; its int result is returned unchanged.
		int vad = MyProcess(this.handle);
		System.arraycopy(smallArray, 0, data, 0, data.length);
		return vad;
	}

	public synchronized void myPlayerResample(byte[] data, byte[] outputBuffer) {
		
		// Playback direction: smallArray is filled from data, native code resamples into bigArray,
		// and outputBuffer.length bytes are read from it.
		System.arraycopy(data, 0, smallArray, 0, smallArray.length);
		MyPlayerResample(this.handle);
		System.arraycopy(bigArray, 0, outputBuffer, 0, outputBuffer.length);
	}

	public synchronized void myRecorderResample(byte[] data, byte[] outputBuffer) {
		
		// Recording direction is the reverse: bigArray.length bytes of data go in and
		// outputBuffer.length bytes of smallArray come out.
		System.arraycopy(data, 0, bigArray, 0, bigArray.length);
		MyRecorderResample(this.handle);
		System.arraycopy(smallArray, 0, outputBuffer, 0, outputBuffer.length);

	}

	public synchronized void myRender(byte[] data) {
		
		// Data is dropped without error until initRenderer has run.
		if (rendererArray == null)
			return ;
		
		System.arraycopy(data, 0, rendererArray, 0, rendererArray.length);
		MyRender(this.handle);
	}

	public synchronized int getSoundCaptureLevel() {
		return getSoundCaptureLevel(this.handle);
	}

}
