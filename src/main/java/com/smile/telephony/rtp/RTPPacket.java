package com.smile.telephony.rtp;

/**
 * An RTP packet (RFC 3550) over a byte buffer: the 12-byte fixed header, optional CSRC list and
 * header extension, then the payload. getByte and setByte index the payload.
 */
public class RTPPacket {

	private byte[] buffer;
	private int size;

	/**
	 * Wraps the first size bytes of buffer.
	 */
	public RTPPacket(byte[] buffer, int size) {
		this.buffer = buffer;
		this.size = size;
	}

	/**
	 * A zeroed packet of size bytes in all, version 2.
	 */
	public RTPPacket(int size) {
		this(new byte[size], size);
		buffer[0] = (byte) 0x80;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setVersion(int version) {
		buffer[0] = (byte) ((buffer[0] & 0x3F) | (version << 6));
	}

	public boolean getMarker() {
		return (buffer[1] & 0x80) != 0;
	}

	public void setMarker(boolean marker) {
		buffer[1] = (byte) (marker ? buffer[1] | 0x80 : buffer[1] & 0x7F);
	}

	public int getPayloadType() {
		return buffer[1] & 0x7F;
	}

	public void setPayloadType(int type) {
		buffer[1] = (byte) ((buffer[1] & 0x80) | (type & 0x7F));
	}

	public int getSequenceNumber() {
		return get(2, 2);
	}

	public void setSequenceNumber(int seq) {
		set(2, 2, seq);
	}

	public long getTimestamp() {
		return get(4, 4) & 0xFFFFFFFFL;
	}

	public void setTimestamp(long timestamp) {
		set(4, 4, timestamp);
	}

	public int getSyncSource() {
		return get(8, 4);
	}

	public void setSyncSource(int ssrc) {
		set(8, 4, ssrc);
	}

	/**
	 * @return offset of the payload: after the CSRC list and the header extension, if any.
	 */
	public int getPayloadOffset() {
		int offset = 12 + 4 * (buffer[0] & 0x0F);
		if ((buffer[0] & 0x10) != 0 && offset + 4 <= size)
			offset += 4 + 4 * get(offset + 2, 2);
		return Math.min(offset, size);
	}

	public int getPayloadSize() {
		return size - getPayloadOffset();
	}

	public byte getByte(int index) {
		return buffer[getPayloadOffset() + index];
	}

	public void setByte(int index, byte value) {
		buffer[getPayloadOffset() + index] = value;
	}

	/**
	 * Adds the first len bytes of data at the end of the packet, growing the buffer if needed.
	 */
	public void append(byte[] data, int len) {
		if (size + len > buffer.length) {
			byte[] b = new byte[size + len];
			System.arraycopy(buffer, 0, b, 0, size);
			buffer = b;
		}
		System.arraycopy(data, 0, buffer, size, len);
		size += len;
	}

	private int get(int offset, int length) {
		int v = 0;
		for (int i = 0; i < length; i++)
			v = (v << 8) | (buffer[offset + i] & 0xff);
		return v;
	}

	private void set(int offset, int length, long value) {
		for (int i = length - 1; i >= 0; i--, value >>= 8)
			buffer[offset + i] = (byte) value;
	}
}
