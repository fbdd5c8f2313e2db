package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what the recording socket writes into a PipeOutputStream. Closing this stream leaves the
 * pipe open for another reader.
 */
public class PipeInputStream extends InputStream {

	private final PipeOutputStream pipe;
	private boolean closed;

	public PipeInputStream(PipeOutputStream pipe) {
		this.pipe = pipe;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n;
		do {
			n = read(b, 0, 1);
		} while (n == 0);
		return n < 0 ? -1 : b[0] & 0xff;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return closed ? -1 : pipe.read(b, off, len);
	}

	public int available() {
		return closed ? 0 : pipe.available();
	}

	/**
	 * @return bytes the pipe holds before reading starts (its minimum jitter).
	 */
	public int getMinBufferSize() {
		return pipe.getMinBufferSize();
	}

	public void close() {
		closed = true;
	}
}
