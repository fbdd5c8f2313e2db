package com.smile.telephony.codec;

/**
 * Goertzel filter: the power of one frequency over a block of samples.
 */
public class goertzel_filter {

	private final double coeff;
	private final int block;
	private double s1, s2;

	/**
	 * @param freq frequency in Hz
	 * @param rate sample rate in Hz
	 * @param block samples per block, which scales the power to a per-sample value
	 */
	public goertzel_filter(double freq, double rate, int block) {
		coeff = 2 * Math.cos(2 * Math.PI * freq / rate);
		this.block = block;
	}

	public void ProcessSample(float sample) {
		double s0 = sample + coeff * s1 - s2;
		s2 = s1;
		s1 = s0;
	}

	public float getMagnitudeSquared() {
		return (float) ((s1 * s1 + s2 * s2 - coeff * s1 * s2) / block / block);
	}

	public void reset() {
		s1 = s2 = 0;
	}
}
