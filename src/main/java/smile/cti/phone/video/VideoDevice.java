/*
 * Manages video capture channels and the display of decoded video for telephony lines. The
 * constructor discovers capture devices and selects the first as the active channel, and
 * setCaptureChannel picks a format and switches channels, carrying over a running receive session.
 * Receive sessions go to the active CaptureChannel, and transmit sessions go to ImagePainter,
 * whose thread decodes frames from a FrameBuffer and draws them into the display window. Both
 * session tables map a VideoResource line to its SessionInfo, and when one line stops, the first
 * remaining session in the table is resumed. The mode field decides which of these paths run, and
 * CamFinder retries discovery on a timer while no device exists.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;

public class VideoDevice {
	private Vector<CaptureChannel> channels;
	/**
	 * Each table maps a VideoResource line to its SessionInfo; being Hashtables, they reject a
	 * null line as key with a NullPointerException.
	 */
	private Hashtable rxlines = new Hashtable(), txlines = new Hashtable();
	/**
	 * Starts at -1, which blocks neither receivers nor transmitters, but setCapturing and
	 * startReceiver start capture only in mode 0 or 1.
	 */
	private int mode = -1;
	private Vector<VideoCapability> capabilities;
	/**
	 * Active capture channel; stays null when no device was found, and most methods then skip the
	 * channel work.
	 */
	private CaptureChannel channel;
	private DisplayPane localView;
	private ImagePainter painter;
	private DisplayPane window;

	/**
	 * Keeps the capability and buffer of a session so it can be restarted on another channel or
	 * after another line stops.
	 */
	class SessionInfo {
		VideoCapability cap; FrameBuffer buffer;

		public SessionInfo(VideoCapability cap, FrameBuffer buffer) {
			this.cap = cap; this.buffer = buffer;
		}
	}

	/**
	 * findVideoDevices must run first, because it creates the channels vector that the size check
	 * below reads.
	 */
	public VideoDevice() {
			findVideoDevices();
			capabilities = new Vector();
			Enumeration caps = VideoCapability.getDefaultCapabilities().elements();
			while(caps.hasMoreElements()) {
				capabilities.add((VideoCapability)caps.nextElement());
			}
			if(channels.size() > 0) {
				channel = channels.get(0);
			}
			painter = new ImagePainter();
			ResourceStore.toLog("findVideoDevices=" + channels);
	}

	/**
	 * Reconciles the channels vector with the devices reported now, in two passes. The first pass
	 * removes channels whose device ID is gone, matching by ID only. The second adds a channel for
	 * each device with no channel matching both ID and description, so a device whose description
	 * changed keeps its old channel and gains a new one. Any Throwable is printed and the vector
	 * is returned in whatever state it reached; the returned object is the field itself, not a
	 * copy.
	 */
	public Vector findVideoDevices() {
		if(channels == null) 
			channels = new Vector();
		Vector bufs = new Vector();
		try {
			List devs = CaptureChannel.getCaptureDeviceInfoList();
			ResourceStore.toLog("VideoDevices=" + devs);
			// drop channels whose device is no longer present
			for(int i = channels.size() - 1; i >= 0; i--) {
				CaptureChannel ch = channels.elementAt(i);
				boolean found = false;
				Iterator drivers = devs.iterator();
				while(drivers.hasNext()) {
					CaptureDeviceInfo info = (CaptureDeviceInfo)drivers.next();
					if(ch.getDeviceID().equals(info.getDeviceID())) {
						found = true; break;
					}
				}
				if(!found) {
					channels.remove(i);
				}
			}
			// add channels for newly found devices
			for (Iterator it = devs.iterator(); it.hasNext();) {
				CaptureDeviceInfo info = (CaptureDeviceInfo)it.next();
				boolean found = false;
				Enumeration ch = channels.elements();
				while(ch.hasMoreElements()) {
					CaptureChannel c = (CaptureChannel)ch.nextElement();
					if(c.getDeviceID().equals(info.getDeviceID()) &&
						 c.getName().equals(info.getDescription())) {
						found = true; break;
					}
				}
				ResourceStore.toLog("device=" + info.getDeviceID() + " desc=" + info.getDescription() + " found=" + found);
				if(!found)
					channels.add(new CaptureChannel(info));				
			}
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return channels;
	}

	/**
	 * Names come in channel order, and setCaptureChannel accepts them to choose a device.
	 */
	public String[] getCaptureDeviceNames() {
		int sz = channels.size();
		String[] names = new String[sz];
		for(int i=0; i<sz; i++) {
			CaptureChannel c = channels.get(i);
			names[i] = c.getName();
		}
		return names;
	}

	/** Set display window */
	public void setDisplayChannel(DisplayPane window) {
		this.window = window;
	}
	
	/** Set media format for capture **/
	public String setCaptureChannel(String chname, boolean landscape) throws CaptureException {
		// Picks, among the device's formats, the one with the highest index not above the
		// capability maximum; with ties the later format wins because of >=. Example: midx 3 and
		// formats with indexes 1, 4, 3 give 1 (taken), 4 (skipped, above 3), 3 (taken), so the
		// third format is used.
		int midx = VideoCapability.getMaxFormatIndex(capabilities);
		List formats = getAvailableFormats(chname);
		ResourceStore.toLog("VideoDevice setVideoChannel chname="+chname + " formats=" +
			formats);
		String format = null;
		int fidx = 0;
		for(int i=0; i<formats.size(); i++) {
				String f = (String)formats.get(i);
				int ix = VideoCapability.getFormatIndex(f, landscape);
				if(ix >= fidx && ix <= midx) {
					format = f; fidx = ix;
				}
		}
		ResourceStore.toLog("VideoDevice setCaptureChannel chname="+chname +
												" format="+format + " formats=" + formats + " maxindex="+midx + " landscape=" + landscape);
		// The suggested bitrate is passed on as a string to the three-argument overload.
		int bandwidth = VideoCapability.getSuggestedBitrate(format);
		setCaptureChannel(chname, format, String.valueOf(bandwidth));
		return format;
	}
	
	/** Set Capture Channel */
	public void setCaptureChannel(String chname, String format, String bandwidth) throws CaptureException {
		ResourceStore.toLog("VideoDevice setCaptureChannel chname="+chname
												+ " channels=" + channels + " format=" + format + 
												" bitrate=" + bandwidth);
		// A null name selects the first channel; if no name matches, the loop ends with ch on the
		// last channel, and an empty vector leaves ch null so nothing changes.
		Enumeration chs = channels.elements(); CaptureChannel ch = null;
		while(chs.hasMoreElements()) {
			ch = (CaptureChannel)chs.nextElement();
			if(chname == null || chname.equals(ch.getName())) 
				break;
		}
		if(ch != null) {
			// When switching devices, the old channel is closed before the new one is configured,
			// and the first receive session is restarted on the new channel.
			if(channel != ch && channel != null) {
				if(!rxlines.isEmpty()) {
					SessionInfo session = (SessionInfo)rxlines.elements().nextElement();
					if(channel.isReading()) {
						channel.stopReceiver();
					}
					channel.close();
					ch.setFormat(format, bandwidth);
					ch.startReceiver(session.cap, session.buffer);					
				} else {
					channel.close();
					ch.setFormat(format, bandwidth);
				}				
			} 
			else ch.setFormat(format, bandwidth);
			// The stored local view is reapplied so the newly selected channel shows the preview.
			ch.setLocalView(localView);
			this.channel = ch;			
		}
	}
	
	public void openChannel() throws CaptureException {
		if(channel != null) 
			channel.open();
	}

	public void closeChannel() throws CaptureException {
		if(channel != null)
			channel.close();
	}

	public void setLocalPicture(boolean on) {
	}
	
	/** Set Video Mode. Falls back to mode 2 if mode 0 is requested without a capture channel */
	public void setVideoMode(int mode) {
		this.mode = mode;
		if(channel == null && mode == 0) {
			this.mode = 2;
		}
	}
	
	/** Get Video mode */
	public int getVideoMode() {
		return mode;
	}
	
	/** Returns supported video formats */
	public Vector getVideoCapabilities() {
		if(capabilities != null)
			return capabilities;
		else return VideoCapability.getDefaultCapabilities();
	}
	
	/** Set video capabilities */
		public void setVideoCapabilities(Vector caps) {
			if(caps != null)
				capabilities = caps;
		}
	
	/** Returns list of available formats for capture device */
	public List getAvailableFormats(String chname) {
		Enumeration cns = channels.elements();
		CaptureChannel ch = null;
		while(cns.hasMoreElements()) {
			ch = (CaptureChannel)cns.nextElement();
			if(chname == null || chname.equals(ch.getName())) 
				break;
		}
		if(ch != null) {
			try {
				return ch.getFormatsList();
			} catch(CaptureException ex) {}
		}
		return new Vector();
	}
	
	public String getCaptureFormat() {
		if(channel == null) return null;
		return channel.getFormat();
	}

	/** Start receiver */
	public void startReceiver(VideoResource line, VideoCapability cap, FrameBuffer buffer) {
		// In mode 2 receivers are ignored entirely and the line is not even recorded in rxlines.
		if(mode == 2) return;
		if(channel != null) {
			if(channel.isReading()) {
				channel.stopReceiver();
			}
			channel.startReceiver(cap, buffer);
			// Capture starts here only when the channel is not yet open and the mode is 0 or 1.
			if(!channel.isOpen() && (mode == 0 ||
				mode == 1)) {
				channel.startCapture();
			}
		}
		ResourceStore.toLog("VideoDevice startReceiver line="+line + " rxlines=" + rxlines + " mode=" + mode);
		// Recorded even without a channel, so CamFinder can attach the session once a device
		// appears.
		rxlines.put(line, new SessionInfo(cap, buffer));
	}

	/** Stop receiver */
	public void stopReceiver(VideoResource line) {
		// The channel receiver stops whichever line was stopped, then the first remaining session,
		// if any, is restarted on it.
		if(channel != null) {
			channel.stopReceiver();
		}
		rxlines.remove(line);
		if(!rxlines.isEmpty()) {
			SessionInfo session = (SessionInfo)rxlines.elements().nextElement();
			if(channel != null)
				channel.startReceiver(session.cap, session.buffer);
		}
		ResourceStore.toLog("VideoDevice stopReceiver line="+line + " rxlines=" + rxlines);
	}

	/** Start transmitter. Decodes and displays the given buffer */
	public void startTransmitter(VideoResource line, VideoCapability cap, FrameBuffer buffer) {
		// In mode 1 transmitters are ignored and the line is not recorded in txlines.
		if(mode == 1) return;
		// ImagePainter.start stops any running painter first, so only the latest transmit line is
		// displayed.
		startDisplay(cap, buffer);
		ResourceStore.toLog("VideoDevice startTransmitter line="+line + " txlines=" + txlines);
		txlines.put(line, new SessionInfo(cap, buffer));
	}

	/** Stop transmitter */
	public void stopTransmitter(VideoResource line) {
		ResourceStore.toLog("VideoDevice stopTransmitter line="+line + " txlines=" + txlines);
		txlines.remove(line);
		if(!txlines.isEmpty()) {
			SessionInfo session = (SessionInfo)txlines.elements().nextElement();
			startDisplay(session.cap, session.buffer);
		}
		else stopDisplay();
		ResourceStore.toLog("VideoDevice stopTransmitter OK. line="+line + " txlines=" + txlines);
	}

	/** True, if a transmitter line is being displayed */
	public boolean isShowing() {
		return !txlines.isEmpty();
	}

	/** Adjust framerate */
	public double adjustRate(VideoResource line, double rate) {
		// Any exception, including one from a null channel, is reported as -1.
		try {
			return channel.adjustRate(rate);
		} catch(Exception ex) {}
		return -1;
	}

	/** Adjust image size and compression */
	public int adjustFormat(VideoResource line, int index, int bitrate) {
		try {
			// The channel takes the bitrate first and the index second, the reverse of this
			// method's parameters.
			return channel.adjustFormat(bitrate, index);
		} catch(Exception ex) {}
		return -1;
	}

	/** Request next video frame as key frame */
	public void keyFrameRequest() {
		if(channel != null) channel.keyFrameRequest();
	}

	/** Ask the decoder to refresh the image */
	public void decoderRefreshRequest() {
		if(channel != null) channel.decoderRefreshRequest();
	}
	
	/** Show/hide desktop */
	public void setShowDesktop(boolean onoff) {
		 if(channel != null)
			channel.setShowDesktop(onoff);
	}
	
	public boolean isShowingDesktop() {
		return channel.isShowDesktop();
	}
	
	/**
	 * Points the channel receiver and the painter at this line's sessions; a table without an
	 * entry for the line leaves that side unchanged.
	 */
	public void setActiveLine(VideoResource line) {
			SessionInfo session = (SessionInfo)rxlines.get(line);
			ResourceStore.toLog(this + " setActiveLine=" + line + " info=" + session + " channel=" + channel);
			if(session != null && channel != null) {
				if(channel.isReading())
					channel.stopReceiver();
				channel.startReceiver(session.cap, session.buffer);
			}
			session = (SessionInfo)txlines.get(line);
			if(session != null) {
				startDisplay(session.cap, session.buffer);
			}
	}
	
	/** Start or stop video capture */
	public void setCapturing(boolean on) {
			System.err.println("setCapturing on=" + on + " channel=" + channel);
			if(channel == null) return;
			System.err.println("setCapturing mode="+mode);
			// Stopping is unconditional, while starting happens only in mode 0 or 1.
			if(!on) channel.stopCapture();
			else {
				if(mode == 0 ||
					 mode == 1) {
					channel.startCapture();
				}
			}
	}
	
	/** @return True, if capture in progress */
	public boolean isCapturing() {
		return channel != null && channel.isCapturing();
	}

	/** Get statistics for capture line */
	public String getCaptureStatistics() {
		return channel.getStatistics();
	}	
	
	/** Get statistics for receive line */
	public String getReceivedStatistics() {
		return painter.getStatistics();
	}

	/**
	 * If the decoder cannot open, the previous painter thread has already been stopped, so nothing
	 * is displayed.
	 */
	private void startDisplay(VideoCapability cap, FrameBuffer buffer) {
		try {
			painter.start(cap, buffer);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

  private void stopDisplay() {
		painter.stop();
	}
	
	public void setOutputFormat(int width, int height, String pixformat) {
		painter.setOutputFormat(width, height, pixformat);
	}
	
	public void setLocalView(DisplayPane window) {
		this.localView = window;
		if(channel != null)
			channel.setLocalView(window);
	}
	
	/**
	 * Decodes frames from one FrameBuffer on its own thread and draws them into the display
	 * window, fitting the image to the output size.
	 */
	class ImagePainter implements Runnable {
		private Thread thread;
		private FrameBuffer input;
		private volatile boolean running;
		private Codec decoder;
		private int outwidth;
		private int outheight;
		private String pixfmt;
		private float inratio;
		private long stime = 0;
		private int dbytes = 0, dframes = 0;
		
		public void start(VideoCapability cap, FrameBuffer input) throws IOException {
			ResourceStore.toLog("ImagePainter start " + cap + " input=" + input);
			// Joins the old thread before replacing input and decoder, because that thread's
			// cleanup closes and clears these shared fields.
			if(thread != null) stop();
			this.input = input;
			decoder = Codec.getCodec(cap, false);
			decoder.setParam("resize_method", "fast_bilinear");
			if(!decoder.open_codec()) {
				throw new IOException("Can not open " + cap.getCodec() + " decoder");
			}
			// A size set earlier by setOutputFormat is applied before the thread starts.
			if(pixfmt != null)
				decoder.setImageFmt(outwidth, outheight, pixfmt);
			stime = System.currentTimeMillis();
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		
		public void stop() {
			ResourceStore.toLog("ImagePainter stop");
			running = false;
			try {
				thread.join();
			} catch(Exception ex) {}
			thread = null;
		}
		
		public void setOutputFormat(int width, int height, String fmt) {
			outwidth = width; outheight = height; pixfmt = fmt;
			setOutputFormat(true);
			ResourceStore.toLog("ImagePainter setOutputFormat " + outwidth + "x" + outheight);
		}
		
		/** Fit the decoded image into the output size, keeping the aspect ratio */
		private void setOutputFormat(boolean force) {
			if(decoder == null || outwidth == 0 || outheight == 0) return;
			float ratio = decoder.getAspectRatio();
			// A ratio of 0 means it is not yet known; otherwise the size is recomputed only on
			// change or when forced. A NaN ratio never equals inratio, so it is applied on every
			// call.
			if(ratio != 0 && (ratio != inratio || force)) {
				if(Float.isNaN(ratio)) {
					ResourceStore.toLog("ImagePainter " + outwidth + "x" + outheight +
						" setOutputFormat aspect_ration=" + ratio);
					decoder.setImageFmt(outwidth, outheight, pixfmt);
				} else {
					int width = outwidth, height = outheight;
					float r = (float)width;
					if(r < height * ratio)
						height = (int)(r / ratio);
					else
						width = (int)(height * ratio);
					decoder.setImageFmt(width, height, pixfmt);
					inratio = ratio;
					ResourceStore.toLog("ImagePainter " + outwidth + "x" + outheight +
						" setOutputFormat " + width + "x" + height + " aspect_ration=" + ratio);
				}
			}
		}
		
		@Override
		public void run() {
			ResourceStore.toLog("ImagePainter started");
			try {Thread.sleep(50);} catch(Exception ex) {}
			input.setJitterBuffer(200);
			input.setDecoder(decoder);
			decoder.setParam("pixel_format", "NV21");
			while(running) {
				try {
					// Checked on every loop so a ratio that becomes known after the first decoded
					// frame takes effect.
					setOutputFormat(false);
					Frame frm = input.get();
					// With no frame or no window, the thread sleeps briefly instead of spinning.
					if(frm == null || window == null) {
						Thread.sleep(20);
						continue;
					}
					byte[] buf = frm.getData();
					window.drawImage(buf, frm.width, frm.height, frm.bytesPerRow, false);
				} catch(Exception ex) {
					ResourceStore.toLog("ImagePainter: " + ex);
					ex.printStackTrace();
				}
			}
			// Cleanup runs on the painter thread after the loop. inratio is reset so the next
			// session recomputes its output size.
			if(input != null) input.setDecoder(null);
			if(decoder != null) { 
				decoder.close_codec();
				decoder = null;
			}
			input = null;
			inratio = 0;
			ResourceStore.toLog("ImagePainter stopped");
		}
		
		/**
		 * Reports rates since the previous call and resets the baselines, so every call starts a
		 * new interval. The +1 keeps dt above zero. Example: 1000 ms, 125000 new bytes and 30 new
		 * frames give 125000*8/1000 = 1000K and 30*1000/1000 = 30F.
		 */
		public String getStatistics() {
			if(!running) return "";
			long now = System.currentTimeMillis() + 1;
			long dt = now - stime; stime = now;
			int bytes = input.getDecodedBytes();
			int dbs = bytes - dbytes; dbytes = bytes;
			int frames = input.getDecodedFrames();
			int dfs = frames - dframes; dframes = frames;
			return "Rx: "+ input.getImageFormat() + 
														" "+((dbs*8)/dt)+"K/"+((dfs*1000)/dt)+"F";			
		}
	}

	/**
	 * Retries device discovery only while no channel exists. It makes the first device that opens
	 * the active channel, cancels itself, and attaches the first pending receive session.
	 */
	class CamFinder extends TimerTask {
		@Override
		public void run() {
			// Returns at once, without cancelling, once any channel is known.
			if(!channels.isEmpty()) return;
			findVideoDevices();
			Enumeration chns = channels.elements();
			while(chns.hasMoreElements()) {
				CaptureChannel ch = (CaptureChannel)chns.nextElement();
				try {
					ch.open();
					channel = ch; cancel();
					if(!rxlines.isEmpty()) {
						SessionInfo session = (SessionInfo)rxlines.elements().nextElement();
						channel.startReceiver(session.cap, session.buffer);
					}
					return;
				} catch(Exception ex) {}
			}
		}
	}
}
