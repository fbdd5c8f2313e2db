package com.smile.telephony.codec.video;

/**
 * H.263 (RFC 2190 payload) or H.263+ (H263-1998, RFC 4629 payload).
 */
public class H263 extends Codec {
	private final boolean plus;

	public H263(boolean plus) {
		this.plus = plus;
	}

	protected int getCodecId() {
		return plus ? 1 : 0;
	}
}
