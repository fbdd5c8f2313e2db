/*
 * Connects two audio resources by a pipe: the peer records into a shared PipeOutputStream, and
 * this socket plays from a PipeInputStream over that same buffer. Routing calls set the master and
 * slave links. The connect methods pick a codec by trying direct matches between the two sides'
 * codec lists. When both sides allow full routing, they fall back to an AudioConverter. Video is
 * started only after audio succeeds and only when both sides are VideoResource. Subclasses supply
 * the codec lists, the jitter and buffer depths, and the actual start and stop of record and
 * playback.
 */
package com.smile.telephony;

import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.codec.ConvertedOutputStream;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import smile.util.ResourceStore;

/**
 * Connect and disconnect write the peer's master, slave and recCodec fields directly, so these
 * fields are shared state between the two linked sockets.
 */
public abstract class PipeSocket extends RouteSocket {

	/**
	 * TX refers to the slave side and RX to the master side, in getAudioCodecs, isConnected,
	 * connectSocket(int, ...), disconnectSocket(int) and isCompatible.
	 */
	public static final int TX = 1;
	public static final int RX = 2;

	protected InputStream in;
	protected OutputStream out;

  /**
   * Instance constant returned by getMaxJitter, so it becomes the upper jitter bound peers pass to
   * setBuffer.
   */
  public final int BUFFER_TIME = 960;
	/**
	 * Passed to setBuffer. The non-media peer path uses the peer's value instead of this one.
	 */
	protected boolean blockingRead = false;
	/**
	 * The converter fallback runs only when this flag is true on both sockets.
	 */
	protected boolean fullRouting = true;

	/**
	 * Set true only after both record and playback have started. It is cleared by
	 * disconnectSocket, and peers read it as master.connected.
	 */
	protected boolean
	connected = false;
	/**
	 * Digits listed here are dropped by transmitDigit. Null means no digit is masked.
	 */
	private char[]
	digitMask;
	/**
	 * master transmits into this socket and slave receives from it. In the fax-through-mixer case,
	 * both point to the same party.
	 */
	protected PipeSocket master, slave;
	/**
	 * recCodec is written by the master when it connects to this socket. playCodec is the codec
	 * this socket's playback was started with.
	 */
	protected AudioCodec recCodec, playCodec;
	protected PipeRecorder voiceRecorder;
	/**
	 * buffering is copied into buffered at the start of each connectAudio. buffered is forced true
	 * for converter routes and for non-media, non-mixer peers.
	 */
	protected boolean buffering = false, buffered = false;
	/**
	 * When false, transmitDigit drops every digit.
	 */
	protected boolean transdigmode = true;

	/**
	 * @return Resource Audio Input Stream.
	 */

	public InputStream getInputStream() {
		return in;
	}

	/**
	 * @return Resource Audio Output Stream.
	 */

	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Sets Resource Audio Input.
	 */

	protected void setInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Sets Resource Audio Output.
	 */

	protected void setOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * Routes the receiving socket, which becomes this socket's slave.
	 */

	protected boolean routeReceiver(RouteSocket sock) {
		// The cast requires a PipeSocket. The links are set only after the connect succeeds, so a
		// failed route leaves them unchanged.
		PipeSocket p = (PipeSocket) sock;
		if (!connectSocket(p))
			return false;
		p.master = this;
		slave = p;
		return true;
	}

	/**
	 * Unroutes the receiving socket (slave).
	 */

	protected boolean unrouteReceiver(RouteSocket sock) {
		PipeSocket p = (PipeSocket) sock;
		// Only the current slave is unrouted. Any failure is swallowed, and the method reports
		// true regardless.
		if (slave == p)
			try {
				disconnectSocket(slave);
				slave.master = null;
				slave = null;
			} catch (Exception ex) {
			}
		return true;
	}

	/**
	 * Routes the transmitting socket, which becomes this socket's master,
	 * or starts the voice recorder.
	 */

	protected boolean routeTransmitter(RouteSocket sock) {
		if (sock instanceof PipeSocket) {
			PipeSocket p = (PipeSocket) sock;
			// The roles are reversed here: the peer is the sender, so the connect runs on the peer
			// with this socket as its receiver.
			if (!p.connectSocket(this))
				return false;
			p.slave = this;
			master = p;
			return true;
		} else if (sock instanceof PipeRecorder) {
			// A different recorder already attached is cancelled before the new one starts with
			// the currently negotiated recCodec.
			if (voiceRecorder != null && sock != voiceRecorder)
				voiceRecorder.cancelRecord(this);
			voiceRecorder = (PipeRecorder) sock;
			return voiceRecorder.startRecord(this, recCodec);
		}
		return false;
	}

	/**
	 * Unroutes the transmitting socket (master) or the voice recorder.
	 */

	protected boolean unrouteTransmitter(RouteSocket sock) {
		if (sock instanceof PipeSocket) {
			PipeSocket p = (PipeSocket) sock;
			if (master == p)
				try {
					// Only the current master is unrouted, and exceptions are ignored.
					master.disconnectSocket(this);
					master.slave = null;
					master = null;
				} catch (Exception ex) {
				}
		} else if (sock instanceof PipeRecorder) {
			((PipeRecorder) sock).cancelRecord(this);
			voiceRecorder = null;
		}
		return true;
	}

	private boolean connectSocket(PipeSocket pipeSocket) {
		// The default connect offers all of this side's TX codecs against all of the peer's RX
		// codecs, with no forced codec.
		return connectSocket(pipeSocket, getAudioCodecs(TX), pipeSocket.getAudioCodecs(RX), false, false);
	}

	/**
	 * Forces one codec. With forRec, it fills the reccodecs slot against this side's TX codecs;
	 * otherwise it fills the playcodecs slot against the peer's RX codecs. Either way
	 * allowIntermediate is true.
	 */
	private boolean connectSocket(PipeSocket pipeSocket, AudioCodec audioCodec, boolean forRec) {
		if (audioCodec.isFax() && pipeSocket instanceof Mixer) {
			// fax through a two-party mixer: pipe both parties directly to each other
			Mixer mixer = (Mixer) pipeSocket;
			// Only a mixer with exactly two inputs qualifies. Its first member other than this
			// socket must be a PipeSocket, or the attempt fails.
			Hashtable isources = mixer.getInputStreams();
			if (isources.size() != 2)
				return false;
			Enumeration esources = isources.keys();
			PipeSocket ps = pipeSocket;
			while (esources.hasMoreElements()) {
				Object member = esources.nextElement();
				if (member == this)
					continue;
				else if (member instanceof PipeSocket) {
					ps = (PipeSocket) member;
					break;
				} else
					return false;
			}
			// Only the mixer playback is cancelled and the links are crossed; no streams are
			// started in this branch.
			mixer.cancelPlayback(this);
			mixer.cancelPlayback(ps);
			this.master = ps;
			this.slave = ps;
			ps.master = this;
			ps.slave = this;
			return true;
		}

		AudioCodec pcodecs[] = { audioCodec };
		if (forRec)
			return connectSocket(pipeSocket, getAudioCodecs(TX), pcodecs, true, true);
		else
			return connectSocket(pipeSocket, pcodecs, pipeSocket.getAudioCodecs(RX), true, false);
	}

	private boolean connectSocket(PipeSocket pipeSocket, AudioCodec playcodecs[], AudioCodec reccodecs[], boolean allowIntermediate, boolean want2rec) {
		// Audio must succeed first. A video failure is printed but does not fail the connection.
		if (!connectAudio(pipeSocket, playcodecs, reccodecs, allowIntermediate, want2rec)) {
			return false;
		}
		if (this instanceof VideoResource && pipeSocket instanceof VideoResource) {
			try {
				connectVideo(pipeSocket);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Tries direct codec matches according to the peer's type: two passes for a MediaSocket peer,
	 * none for a Mixer, and playback-first for other peers. It then tries the converter route. Any
	 * exception is logged and yields false.
	 */
	private boolean connectAudio(PipeSocket pipeSocket, AudioCodec playcodecs[], AudioCodec reccodecs[], boolean allowIntermediate, boolean want2rec) {
		if (playcodecs == null || reccodecs == null)
			return false;

		try{
			buffered = buffering;
			// The peer's record output writes into this buffer, and this socket's playback input
			// reads from it.
			PipeOutputStream sharedbuf = new PipeOutputStream();
			if (pipeSocket instanceof MediaSocket){
	    for (int i = 0; i < reccodecs.length; i++) {

	      	// Fax codecs are considered only when a specific codec was forced.
	      	if (reccodecs[i].isFax() && !allowIntermediate)
	      		continue;

	      	if (reccodecs[i].match(playcodecs)) {

	      		// An existing TX connection is torn down before the new one is started.
	      		if (isConnected(TX))
	      			disconnectSocket(pipeSocket);

	      		// Record starts before playback. If playback then fails, the peer's record is
	      		// cancelled so nothing is left half-started.
	      		if (pipeSocket.startRecord(this, sharedbuf, reccodecs[i])) {
	      			if (startPlayback(pipeSocket, new PipeInputStream(sharedbuf), reccodecs[i])) {
	      				playCodec = pipeSocket.recCodec = reccodecs[i];
	      				// The buffer is sized from the chosen codec's frame size and time, within
	      				// the peer's jitter bounds.
	      				sharedbuf.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), blockingRead, pipeSocket.getMinJitter(), pipeSocket.getMaxJitter());
	      				connected = true;
	      				return true;
	      			}
	      			pipeSocket.cancelRecord(this);
	      		}
	      		// With a forced codec, a matching codec that fails to start ends the attempt
	      		// without reaching the converter.
	      		if (allowIntermediate)
	      			return false;
	      	}

	      	// The attempt stops as soon as either call has gone.
	      	if (pipeSocket.isCallDisconnected() || isCallDisconnected())
	      		return false;
	    }

	    // This second pass runs when both sides are MediaSocket. It reloads the peer's RX codecs
	    // (only its first one when forced for recording) and, unless a play codec was forced, this
	    // side's TX codecs. The forced codec itself is therefore replaced in this pass.
	    if (this instanceof MediaSocket) {
		    	AudioCodec precodecs[] = pipeSocket.getAudioCodecs(RX);
		    	if (precodecs != null) {
		    		if (allowIntermediate && want2rec) 
		    			reccodecs = new AudioCodec[] { precodecs[0] };
		    		else
		    			reccodecs = precodecs;
		    	}

		    	if (!allowIntermediate || want2rec) {
		    		AudioCodec ppcodecs[] = getAudioCodecs(TX);
		    		if (ppcodecs != null)
		    			playcodecs = ppcodecs;
		    	}

		    	for (int i = 0; i < reccodecs.length; i++) {

		      	if (reccodecs[i].isFax() && !allowIntermediate)
		      		continue;

		      	if (reccodecs[i].match(playcodecs)) {

		      		if (isConnected(TX))
		      			disconnectSocket(pipeSocket);

		      		if (pipeSocket.startRecord(this, sharedbuf, reccodecs[i])) {
		      			if (startPlayback(pipeSocket, new PipeInputStream(sharedbuf), reccodecs[i])) {
		      				playCodec = pipeSocket.recCodec = reccodecs[i];
		      				sharedbuf.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), blockingRead, pipeSocket.getMinJitter(), pipeSocket.getMaxJitter());
			      			connected = true;
			      			return true;
		      			}
		      			pipeSocket.cancelRecord(this);
		      		}
		      		if (allowIntermediate)
		      			return false;
		      	}

		      	if (pipeSocket.isCallDisconnected() || isCallDisconnected())
		      		return false;
		      }
	    }
			}else if (pipeSocket instanceof Mixer) {

			} else{
				// For a peer that is neither media nor mixer, this side's play codecs are tried
				// against the peer's, and playback starts before record.
				buffered = true;
				for (int i=0; i < playcodecs.length; i++){
					if (playcodecs[i].isFax() && !allowIntermediate)
						continue;
					if (playcodecs[i].match(reccodecs)){
						if (isConnected(TX))
							disconnectSocket(pipeSocket);
						if (startPlayback(pipeSocket, new PipeInputStream(sharedbuf), playcodecs[i])) {
							if (pipeSocket.startRecord(this, sharedbuf, playcodecs[i])) {
								playCodec = pipeSocket.recCodec = playcodecs[i];
								// This path uses the peer's blockingRead, a zero minimum jitter
								// and this side's maximum jitter.
								sharedbuf.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), pipeSocket.blockingRead, 0, getMaxJitter());
								connected = true;
								return true;
							}
							cancelPlayback(pipeSocket);
						}
					}
					if (pipeSocket.isCallDisconnected() || isCallDisconnected())
	      		return false;
				}
			}
			// Reached when no direct match returned.
			if (fullRouting && pipeSocket.fullRouting){
				// no common codec: route through an audio converter
				buffered = true;
				AudioConverter converter = new AudioConverter();

				if (pipeSocket instanceof MediaSocket) {
					// The peer records through a converting stream into the shared buffer. Its
					// decoder is the codec the peer records with.
					ConvertedOutputStream cout = converter.getOutputStream(sharedbuf, reccodecs);
					if (cout == null)
						return false;

					AudioCodec c = cout.getDecoder();

					for (int i = 0; i < playcodecs.length; i++) {
						InputStream pin = new PipeInputStream(sharedbuf);
						// A play codec equal to PCM16LINEAR reads the buffer as is; any other play
						// codec gets a converting input stream.
						if (!playcodecs[i].PCM16LINEAR.equals(playcodecs[i]))
							pin = converter.getInputStream(pin, playcodecs[i]);
						ResourceStore.toLog(((Resource)this).getName() + ": playCodecs[" +i+"]="+playcodecs[i].getName()+ " decoder="+c+" rpis="+pin);
						// A null stream means the converter cannot produce this play codec, so it
						// is skipped. The log line above runs first and shows null.
						if (pin == null)
							continue;
						// Unlike the direct paths, any existing connection is torn down
						// unconditionally here.
						disconnectSocket(pipeSocket);
						if (startPlayback(pipeSocket, pin, playcodecs[i])) {
							if (pipeSocket.startRecord(this, cout, c)) {
								playCodec = playcodecs[i];
								pipeSocket.recCodec = c;
								sharedbuf.setBuffer(playCodec.getFrameSize(), playCodec.getFrameTime(), blockingRead, pipeSocket.getMinJitter(), pipeSocket.getMaxJitter());
								ResourceStore.toLog(((Resource)this).getName()+" piped to "+((Resource)pipeSocket).getName()+" encoder="+playcodecs[i]+" decoder="+c);
								connected = true;
								return true;
							}
							cancelPlayback(pipeSocket);
						}
						// The failed input is closed before the next play codec is tried.
						try {
							pin.close();
						} catch (IOException e) {}
					}

					// Reached only when no play codec worked.
					try {
						cout.close();
					} catch (IOException ex1) {
					}

				}
				else {
					for (int i = 0; i < reccodecs.length; i++) {
						// For non-media peers, including a Mixer, each record codec is decoded
						// from the buffer and re-encoded for playback. The converter chooses the
						// encoder from playcodecs.
						ConvertedInputStream cin = converter.getInputStream(new PipeInputStream(sharedbuf), reccodecs[i], playcodecs);
						ResourceStore.toLog(((Resource)this).getName()+" to "+((Resource)pipeSocket).getName()+": recCodecs[" +i+"]="+reccodecs[i].getName()+ " cin="+cin);
						if (cin == null)
							continue;
						if (isConnected(TX))
							disconnectSocket(pipeSocket);
						if (pipeSocket.startRecord(this, sharedbuf, reccodecs[i])) {
							AudioCodec encoder = cin.getEncoder();
							if (startPlayback(pipeSocket, cin, encoder)) {
								playCodec = encoder;
								pipeSocket.recCodec = reccodecs[i];
								// The buffer is sized by the record codec because the peer writes
								// that codec's frames into it.
								sharedbuf.setBuffer(reccodecs[i].getFrameSize(), reccodecs[i].getFrameTime(), blockingRead, pipeSocket.getMinJitter(), pipeSocket.getMaxJitter());
								ResourceStore.toLog(((Resource)this).getName()+" piped to "+((Resource)pipeSocket).getName()+" encoder="+encoder+" decoder="+reccodecs[i]);
								connected = true;
								return true;
							}
							pipeSocket.cancelRecord(this);
						}
						try {
							cin.close();
						} catch (IOException ex1) {
						}
					}

				}
			}
		}catch(Exception e){
			ResourceStore.error(((Resource)this).getName(), e);
		}

		// Returned when every attempt failed or an exception was caught.
		return false;
	}

	private void disconnectSocket(PipeSocket pipeSocket) {
		// The state is cleared before the streams are cancelled, so isConnected(TX) is already
		// false during teardown.
		connected = false;
		pipeSocket.recCodec = null;
		playCodec = null;
		pipeSocket.cancelRecord(this);
		cancelPlayback(pipeSocket);
		
		// Video is stopped in both directions: the peer stops receiving and this socket stops
		// transmitting.
		if (this instanceof VideoResource && pipeSocket instanceof VideoResource) {
			((VideoResource) pipeSocket).stopReceiver(this);
			((VideoResource) this).stopTransmitter(pipeSocket);
		}
	}

	protected boolean isBuffered(){
		return buffered;
	}
	/**
	 * The peer argument is unused here; the call delegates to the two-argument form.
	 */
	protected boolean startRecord(Object peer, OutputStream out, AudioCodec codec) {
		return startRecord(out, codec);
	}

	/**
	 * Resource specific start transmitting method.
	 */

	protected boolean startRecord(OutputStream out, AudioCodec codec) {
		// The stream must be stored before the subclass starts, because writeBuffer writes to it.
		this.out = out;
		return startRecord(codec);
	}

	/**
	 * Resource specific stop transmitting method.
	 */

	protected void cancelRecord(Object peer) {
		// The stream is closed before stopRecord, and close errors are ignored. out is nulled
		// afterwards so writeBuffer stops writing.
		if (out != null)
			try {
				out.close();
			} catch (Exception ex) {
			}
		stopRecord();
		out = null;
	}

	/**
	 * Resource specific start receiving method.
	 */

	protected boolean startPlayback(Object peer, InputStream in, AudioCodec codec) {
		return startPlayback(in, codec);
	}

	/**
	 * Resource specific start receiving method.
	 */

	protected boolean startPlayback(InputStream in, AudioCodec codec) {
		this.in = in;
		return startPlayback(codec);
	}

	/**
	 * Resource specific stop receiving method.
	 */

	protected void cancelPlayback(Object peer) {
		// Any exception from closing is ignored, including when no stream is set.
		try {
			in.close();
		} catch (Exception ex) {
		}
		stopPlayback();
		in = null;
	}

	// -- extended resource abilities --

	/**
	 * Tests if the given channel is connected.
	 *
	 * @return TRUE if connected.
	 */

	protected boolean isConnected(int type) {
		// TX reports this socket's own flag. RX is true when a master exists and either it is
		// connected or it is a Mixer; for example, an unconnected Mixer master still counts as
		// connected.
		if (type == TX)
			return connected;
		return (master == null || !master.connected && !(master instanceof Mixer)) ? false : true;
	}

	/**
	 * Connect receiving/transmitting channel with resource.
	 *
	 * @param con
	 *            TX to connect the slave / RX to connect the master
	 * @param codec
	 *            the audio codec
	 *
	 * @return TRUE if connected.
	 */

	protected boolean connectSocket(int con, AudioCodec codec) {
		// TX reconnects the slave with the codec as this socket's play codec. RX has the master
		// reconnect with the codec as the recording codec. Without a peer, the call reports true.
		if (con == TX && slave != null)
			return connectSocket(slave, codec, false);
		else if (con == RX && master != null) {
			if (!master.connectSocket(this, codec, true))
				return false;
			else if (voiceRecorder != null && !codec.equals(recCodec)) {
				voiceRecorder.cancelRecord(this);
				voiceRecorder.startRecord(this, codec); //Change Recoder Codec
				return true;
			}
		}
		return true;
	}

	/**
	 * undo connecting receiving/transmitting channel with resource.
	 *
	 * @param con
	 *            TX to disconnect the slave / RX to disconnect the master
	 */

	protected void disconnectSocket(int con) {
		// Only an active connection is undone; otherwise this does nothing.
		if (con == TX && slave != null && connected)
			disconnectSocket(slave);
		else if (con == RX && master != null && master.connected) {
			master.disconnectSocket(this);
		}
	}

	/**
	 * Tests if the audio sources (sinks) are compatible.
	 *
	 * @return TRUE if compatible, FALSE otherwise.
	 */

	protected boolean isCompatible(int con, AudioCodec codec) {
		// Without a peer on the given side, any codec counts as compatible.
		if (con == TX && slave != null)
			return codec.match(slave.getAudioCodecs(RX));
		else if (con == RX && master != null)
			return codec.match(master.getAudioCodecs(TX));
		else
			return true;
	}

	// -- implementing audio transfer --

	/**************************************************
	 * Reads the buffer from resource.
	 *
	 * @param buff
	 *            the buffer to read to.
	 **************************************************/

		public int readBuffer(byte[] buff) {
			// Attempts to fill the whole array.
			return readBuffer(buff, 0, buff.length);
		}

	/**************************************************
	 * Reads the buffer from resource.
	 *
	 * @param b
	 *            the buffer to read to.
	 * @param off
	 *            the offset in the buffer to start writing.
	 * @param len
	 *            the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of the stream has been reached.
	 **************************************************/

		public int readBuffer(byte[] b, int off, int len) {
			try {
				// Any failure, including a missing stream, returns -1, which is the same value as
				// end of stream.
				return in.read(b, off, len);
			} catch (Throwable th) {
				return -1;
			}
		}

	/**************************************************
	 * Writes the buffer to the output stream and the voice recorder.
	 *
	 * @param buff
	 *            the buffer with data.
	 * @param off
	 *            the offset in the buffer of the first byte to write.
	 * @param len
	 *            the number of bytes to write.
	 **************************************************/

	public void writeBuffer(byte[] buff, int off, int len) throws Exception {
		// Each write is flushed at once and also copied to the voice recorder when one is
		// attached.
		if (out != null) {
			out.write(buff, off, len);
			out.flush();
		}
		if (voiceRecorder != null)
			voiceRecorder.write(this, buff, off, len);
	}

	// -- transmit digits --

	public void setDigitMask(char[] digitMask) {
		this.digitMask = digitMask;
	}

	public abstract AudioCodec[] getAudioCodecs(int type);

	public final int getSocketType() {
		return 2;
	}

	/**
	 * The maximum and minimum jitter are used as bounds by peers when they size the shared buffer.
	 */
	protected int getMaxJitter() {
		return BUFFER_TIME;
	}

	protected int getMinJitter() {
		return 0;
	}

	public abstract boolean isCallDisconnected();
	public abstract int getPlayBufferDepth();
	public abstract int getRecBufferDepth();
	public abstract boolean startPlayback(AudioCodec audioCodec);
	public abstract boolean startRecord(AudioCodec audioCodec);
	public abstract void stopRecord();
	public abstract void stopPlayback();

	/**
	 * Forwards a digit toward the master. It is dropped when the mode is off, when there is no RX
	 * connection, or when the digit is masked.
	 */
	public void transmitDigit(char c) {
		Resource r = (Resource) this;
		// The log line runs before the checks, so it records dropped digits too.
		ResourceStore.toLog(r.getName() + ": " + r.getName() + ": transmitDigit " + c + " con=" + isConnected(PipeSocket.RX) + " mode=" + transdigmode + " master=" + master);
		if (!transdigmode || !isConnected(PipeSocket.RX))
			return;
		try {
			if (digitMask != null)
				for (int i = 0; i < digitMask.length; i++)
					if (c == digitMask[i])
						return;
			// The digit is dispatched by the master's type. Masters of any other type receive
			// nothing.
			if (master instanceof RTPMediaSocket && this instanceof RTPMediaSocket)
				((RTPMediaSocket) master).transmitDigit(c, (RTPMediaSocket) this);
			else if (master instanceof DspResource) {
				((DspResource) master).sendDigits(String.valueOf(c));
				ResourceStore.toLog(((Resource) this).getName() + ": " + ((Resource) this).getName() + "->" + ((Resource) master).getName() + " = " + c);
			} else if (master instanceof Mixer)
				((Mixer) master).transmitDigit(c, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Starts video toward the peer over a fresh FrameBuffer. The caller ignores the result.
	 */
	private boolean connectVideo(PipeSocket pipeSocket) {
		VideoResource vr1 = (VideoResource) this;
		VideoResource vr2 = (VideoResource) pipeSocket;
		
		// A video mode of -1 disables video on this side.
		if (vr1.getVideoMode() == -1) return false;

		Vector caps1 = vr1.getVideoCapabilities(), caps2;
		if (caps1 == null || caps1.isEmpty())
			return false;
		caps2 = vr2.getVideoCapabilities();
		if (caps2 == null || caps2.isEmpty())
			return false;
		if (caps2 == null) return false;

		boolean media = this instanceof MediaSocket;
		// Exact capability equality is required only when both sides are MediaSocket; otherwise
		// isCompatible is enough.
		boolean strict = media && pipeSocket instanceof MediaSocket;

		for (Enumeration e1 = caps1.elements(); e1.hasMoreElements();) {
			VideoCapability cap1 = (VideoCapability) e1.nextElement();
			for (Enumeration e2 = caps2.elements(); e2.hasMoreElements();) {
				VideoCapability cap2 = (VideoCapability) e2.nextElement();
				// The first matching pair in this side's capability order wins.
				if (strict && cap1.equals(cap2) || !strict && cap1.isCompatible(cap2)) {
					FrameBuffer b = new FrameBuffer();
					
					// The receiver starts before the transmitter, and both share the buffer. A
					// media socket uses its own capability; otherwise the peer's capability is
					// used.
					vr2.startReceiver(vr1, media ? cap1 : cap2 , b);
					vr1.startTransmitter(vr2, media ? cap1 : cap2, b);
					return true;
				}
			}
		}
		return false;
	}
}
