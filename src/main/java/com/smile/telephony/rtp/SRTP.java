package com.smile.telephony.rtp;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

/**
 * SRTP (RFC 3711) for one direction of a session: the master key, salt and crypto suite, and one
 * SRTPContext per SSRC, made at the first packet of that source.
 */
public class SRTP {

	private byte[] masterKey;
	private byte[] masterSalt;
	private int authTagLength = 10;
	private long deriveRate;
	private final HashMap<Integer, SRTPContext> contexts = new HashMap<Integer, SRTPContext>();

	/**
	 * @param sdes an SDP crypto attribute value (RFC 4568), with or without its tag, e.g.
	 *            "1 AES_CM_128_HMAC_SHA1_80 inline:KEYSALTBASE64|2^20 KDR=0"; the key lifetime
	 *            is not enforced
	 */
	public SRTP(String sdes) throws Exception {
		String[] parts = sdes.trim().split("\\s+");
		int i = parts[0].matches("\\d+") ? 1 : 0;
		String suite = parts[i];
		int keyLength;
		if (suite.startsWith("AES_CM_128_HMAC_SHA1_"))
			keyLength = 16;
		else if (suite.startsWith("AES_256_CM_HMAC_SHA1_"))
			keyLength = 32;
		else
			throw new Exception("Unsupported crypto suite " + suite);
		authTagLength = suite.endsWith("_32") ? 4 : 10;
		String[] params = parts[i + 1].substring(parts[i + 1].indexOf(':') + 1).split("\\|");
		byte[] keySalt = Base64.getDecoder().decode(params[0]);
		if (keySalt.length != keyLength + 14)
			throw new Exception("Invalid key length " + keySalt.length);
		masterKey = Arrays.copyOf(keySalt, keyLength);
		masterSalt = Arrays.copyOfRange(keySalt, keyLength, keySalt.length);
		for (int p = i + 2; p < parts.length; p++)
			if (parts[p].startsWith("KDR="))
				deriveRate = 1L << Integer.parseInt(parts[p].substring(4));
	}

	/**
	 * @param key master key (16 bytes) followed by master salt (14 bytes), for
	 *            AES_CM_128_HMAC_SHA1_80
	 */
	public SRTP(byte[] key) {
		masterKey = Arrays.copyOf(key, 16);
		masterSalt = Arrays.copyOfRange(key, 16, 30);
	}

	public synchronized void encrypt(RTPPacket packet) throws Exception {
		getContext(packet).encrypt(packet);
	}

	public void decrypt(RTPPacket packet) throws Exception {
		decrypt(packet, true);
	}

	/**
	 * Checks the tag and decrypts; throws if the packet fails authentication or, with
	 * replayCheck, if it was already received.
	 */
	public synchronized void decrypt(RTPPacket packet, boolean replayCheck) throws Exception {
		getContext(packet).decrypt(packet, replayCheck);
	}

	private SRTPContext getContext(RTPPacket packet) throws Exception {
		SRTPContext context = contexts.get(packet.getSyncSource());
		if (context == null) {
			context = new SRTPContext(this, packet.getSyncSource());
			context.init(packet.getSequenceNumber());
			contexts.put(packet.getSyncSource(), context);
		}
		return context;
	}

	public byte[] getMasterKey() {
		return masterKey;
	}

	public byte[] getMasterSalt() {
		return masterSalt;
	}

	public int getEncKeyLength() {
		return masterKey.length;
	}

	public int getSaltKeyLength() {
		return masterSalt.length;
	}

	/**
	 * @return 1: AES counter mode; the f8 suite is not offered.
	 */
	public int getEncType() {
		return 1;
	}

	/**
	 * @return 1: HMAC-SHA1.
	 */
	public int getAuthType() {
		return 1;
	}

	public int getAuthKeyLength() {
		return 20;
	}

	public int getAuthTagLength() {
		return authTagLength;
	}

	public long getDeriveRate() {
		return deriveRate;
	}

	/**
	 * @return 0: packets carry no MKI (SRTPContext writes none).
	 */
	public int getMKILength() {
		return 0;
	}
}
