package com.smile.telephony;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The buffer between a recording socket, which writes frames into it, and a playing socket, which
 * reads them through a PipeInputStream. It works as a playout (jitter) buffer: reading starts once
 * minJitter ms of audio are held and starts over after the buffer runs dry, and audio beyond
 * maxJitter ms is dropped from the oldest end, so the delay stays between the two.
 */
public class PipeOutputStream extends OutputStream {

	private byte[] ring = new byte[BUFFER_BYTES];
	private int head, count;
	private int frameSize = 160, frameTime = 10;
	private boolean blocking;
	private int minBytes, maxBytes = BUFFER_BYTES;
	private boolean started, closed;

	private static final int BUFFER_BYTES = 960 * 16;

	/**
	 * @param frameSize bytes of one frame
	 * @param frameTime ms of one frame
	 * @param blocking true if a read waits for data, false if it returns 0 at once
	 * @param minJitter ms held before reading starts
	 * @param maxJitter ms held at most
	 */
	public synchronized void setBuffer(int frameSize, int frameTime, boolean blocking, int minJitter, int maxJitter) {
		this.frameSize = Math.max(1, frameSize);
		this.frameTime = Math.max(1, frameTime);
		this.blocking = blocking;
		minBytes = minJitter / this.frameTime * this.frameSize;
		maxBytes = Math.max(Math.max(minBytes, this.frameSize), maxJitter / this.frameTime * this.frameSize);
		byte[] old = ring;
		int n = Math.min(count, maxBytes);
		ring = new byte[maxBytes];
		copyOut(old, head + count - n, ring, 0, n);
		head = 0;
		count = n;
		started = count >= minBytes;
		notifyAll();
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Pipe closed");
		if (len > ring.length) {
			off += len - ring.length;
			len = ring.length;
		}
		int over = count + len - ring.length;
		if (over > 0) {
			// drop whole frames from the oldest end
			over = Math.min(count, (over + frameSize - 1) / frameSize * frameSize);
			head = (head + over) % ring.length;
			count -= over;
		}
		for (int i = 0; i < len; i++)
			ring[(head + count + i) % ring.length] = b[off + i];
		count += len;
		if (count >= minBytes)
			started = true;
		notifyAll();
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	/**
	 * Reads len bytes once they are held (all that is held when len is more than the buffer takes,
	 * or once the pipe is closed), so a reader gets whole packets. A blocking read waits up to the
	 * buffer's length for them.
	 *
	 * @return bytes read, 0 if they are not ready, -1 once the pipe is closed and empty.
	 */
	synchronized int read(byte[] b, int off, int len) throws IOException {
		int want = Math.min(len, ring.length);
		long end = System.currentTimeMillis() + maxBytes / frameSize * frameTime;
		while (blocking && !closed && (!started || count < want)) {
			long wait = end - System.currentTimeMillis();
			if (wait <= 0)
				return 0;
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		if (count == 0) {
			started = minBytes == 0;
			return closed ? -1 : 0;
		}
		if (!closed && (!started || count < want))
			return 0;
		int n = Math.min(len, count);
		copyOut(ring, head, b, off, n);
		head = (head + n) % ring.length;
		count -= n;
		return n;
	}

	synchronized int available() {
		return started ? count : 0;
	}

	int getMinBufferSize() {
		return minBytes;
	}

	private static void copyOut(byte[] ring, int from, byte[] b, int off, int n) {
		for (int i = 0; i < n; i++)
			b[off + i] = ring[(from + i) % ring.length];
	}
}
