/*
 * Wraps one capture device: it opens a CIVIL capture stream, picks a frame size, and queues the
 * frames its observer receives. An encoder thread wakes at the frame rate, takes the newest queued
 * frame, runs it through an H.263 or H.264 codec and puts the result into the output FrameBuffer.
 * open/close own the capture system and stream, startCapture/stopCapture start them, and
 * startReceiver supplies the capability and buffer the encoder needs. setFormat, adjustRate,
 * adjustFormat and shrinkCapture restart the stream and/or encoder to change size or rate
 * mid-call. The flags, encoder, frame queue and counters are shared between callers, the observer
 * callbacks and the encoder thread.
 */
package smile.cti.phone.video;

import com.lti.civil.CaptureDeviceInfo;
import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.CaptureSystem;
import com.lti.civil.DefaultCaptureSystemFactory;
import com.lti.civil.VideoFormat;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.codec.video.H263;
import com.smile.telephony.codec.video.H264;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import smile.util.ResourceStore;

public class CaptureChannel {
    /**
     * Current size as "WxH". It is the size open() tries to select, and open() overwrites it with
     * the size it actually set.
     */
    private String format = "640x480";
    private CaptureSystem system;
    private CaptureStream stream;
    private CaptureDeviceInfo devInfo;
    private boolean isopen = false;
    private boolean iscapturing = false;
    private boolean showDesktop = false;
    private boolean reading = false;
    /**
     * Maps each "WxH" the device offers, with non-zero size and a known VideoCapability index, to
     * the highest whole fps seen for it. It is rebuilt on every open, and the private setFormat
     * refuses sizes missing from it.
     */
    private Hashtable formats = new Hashtable();
    private VideoCapability receiverCapability;
    private Codec encoder;
    /**
     * Set by open(). adjustRate skips candidate indices above both this and the current index.
     */
    private int startedFormatIndex; // the format index on the start
    /**
     * Bitrate cap handed to startEncoder. setFormat(String, String) replaces it from a decimal
     * string.
     */
    private int maxbitrate = 768000;
    private FrameBuffer outbuf;
    private Vector formatList = null;
    private Thread encoderThread;
    /**
     * encodedFrames and encodedBytes are reset when an EncoderThread is constructed and grow as
     * frames are encoded. adjustRate and getStatistics divide them by the time since stime.
     */
    private int encodedFrames;
    private int encodedBytes;
    /**
     * Set when the encoder loop starts and back to 0 when it ends.
     */
    private long stime = 0;
    /**
     * The observer appends frames and the encoder thread takes only the last one, then clears the
     * rest, both while holding the lock on this vector. Frames that arrive between two ticks are
     * therefore dropped, except the newest.
     */
    private Vector<Frame> frames = new Vector();
    /**
     * Tick rate of the encoder loop, taken from the device fps. Each place that derives it
     * replaces 0 with 30.
     */
    private int frameRate = 30;
    // drawing
    private DisplayPane localPane;

    /**
     * Builds a throwaway capture system just to list devices. The finally block disposes it
     * whether the listing returns or throws.
     */
    public static List<CaptureDeviceInfo> getCaptureDeviceInfoList()
        throws CaptureException {
        // The list comes from the library's default capture system factory.
        CaptureSystem cs = DefaultCaptureSystemFactory.instance().
            createCaptureSystem();
        cs.init();

        try {
            return cs.getCaptureDeviceInfoList();
        }
        finally {
            cs.dispose();
        }
    }

    public CaptureChannel(CaptureDeviceInfo devInfo) {
        this.devInfo = devInfo;
    }

    /**
     * Two channels are equal when their device infos are equal. Format and state play no part in
     * the comparison.
     */
    public boolean equals(Object o) {
        return o instanceof CaptureChannel &&
            devInfo.equals( ( (CaptureChannel) o).devInfo);
    }

    public String getName() {
        return devInfo.getDescription();
    }

    public String getDeviceID() {
        return devInfo.getDeviceID();
    }

    /*** Encoder *****************************************************************/
    public void setMaxBitrate(int maxbitrate) {
        this.maxbitrate = maxbitrate;
    }

    public int getMaxBitrate() {
        return maxbitrate;
    }

    public void setFramerate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    /*****************************************************************************/
    private String formatToString(VideoFormat format) {
        return format.getWidth() + "x" + format.getHeight();
    }

    /**
     * Only a non-empty cached list is returned as-is, so an empty result is rebuilt on the next
     * call. If the channel is closed, it is opened just for the enumeration and closed again
     * afterwards.
     */
    public Vector getFormatsList() throws CaptureException {
        if (formatList != null && !formatList.isEmpty()) {
            return formatList;
        }
        formatList = new Vector();
        boolean wasOpen = isopen;
        if (!wasOpen) {
            open();
        }
        List<VideoFormat> videoFormats = stream.enumVideoFormats();
        for (int i = 0; i < videoFormats.size(); i++) {
            VideoFormat f = videoFormats.get(i);
            // A size with a zero dimension cannot be turned into a usable "WxH".
            if (f.getHeight() == 0 || f.getWidth() == 0) {
                continue;
            }
            String s = formatToString(f);
            int fi = VideoCapability.getFormatIndex(s);
            // A device may list the same size several times, for example at several fps. Only
            // sizes VideoCapability knows are kept, and each is kept once.
            if (fi == -1 || formatList.contains(s)) {
                continue;
            }
            formatList.add(s);
        }
        if (!wasOpen) {
            close();
        }
        return formatList;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The bitrate is compared as text against the current value. For example, "768000" against
     * 768000 is no change, while "512000" is a change. A null argument leaves that setting alone.
     */
    public synchronized void setFormat(String newformat, String maxbitrate) throws
        CaptureException {
        ResourceStore.toLog(this + " setFormat: " + newformat + " " + maxbitrate +
                            "Kbps.  Old: " + this.format + " " +
                            this.maxbitrate + "Kbps iscapturing=" +
                            iscapturing +
                            " isopen=" + isopen);
        boolean bitrateChanged = (maxbitrate != null &&
                               !maxbitrate.equals(String.valueOf(this.maxbitrate)));
        boolean formatChanged = (newformat != null && !newformat.equals(this.format));
        if (bitrateChanged) {
            this.maxbitrate = Integer.parseInt(maxbitrate);
        }
        if (formatChanged) {
            this.format = newformat;
        }
        // Without an open stream, only the fields change, and open() picks them up later.
        if (!isopen) { // applied on the next open
            return;
        }
        if (formatChanged) {
            // close() clears iscapturing, so the capture state has to be saved first.
            boolean wasCapturing = iscapturing;
            close();
            // Reopening makes open() select the device format that matches the new size. A running
            // encoder is then rebuilt by changeRate, which reads the new size from the stream.
            open();
            if (reading) {
                changeRate(this.maxbitrate);
            }
            if (wasCapturing) { // restart capturing
                // The new device format may have a different fps, so the encoder tick rate is
                // refreshed before the stream restarts.
                frameRate = (int) getFPS();
                if (this.frameRate == 0) {
                    this.frameRate = 30;
                }
                stream.start();
                this.iscapturing = true;
            }
        }
        else if (bitrateChanged) {
            if (reading) {
                changeRate(this.maxbitrate);
            }
        }
        ResourceStore.toLog(this + " setFormat OK");
    }

    // change format during receiving. If failed return false.
    public synchronized boolean setFormat(String format) {
        return setFormat(format, true);
    }

    /**
     * Works only while capturing, and only to a different size listed in formats. It restarts
     * capture with the new size, and withEncoder says whether the encoder thread is stopped and
     * restarted too. openCodec passes false.
     */
    private synchronized boolean setFormat(String format, boolean withEncoder) {
        ResourceStore.toLog(this + " setFormat " + format + " exists=" +
                            (formats.containsKey(format)) +
                            " capt=" + iscapturing);
        if (!iscapturing || format.equals(this.format) ||
            formats.get(format) == null) {
            return false;
        }
        String oldFormat = this.format;

        try {
            stopCapture(withEncoder);
            this.format = format;
            startCapture(withEncoder);
            // startCapture logs its failures instead of throwing, so iscapturing is checked here.
            // Throwing sends a failed start to the catch, which puts the old size name back.
            if (!iscapturing) {
                throw new IllegalStateException("Capture not started");
            }
            ResourceStore.toLog(this + " setFormat oldformat=" + oldFormat +
                                " newformat=" + format +
                                " fps=" + getFPS());
            return true;
        }
        catch (Exception e) {
            this.format = oldFormat;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * getHeight, getWidth, getFPS and getPixelFormat all read the stream's current video format.
     * Any failure, including having no stream, is logged and gives 0, 0, 0 or null. openCodec
     * treats a size of 0 as unusable.
     */
    public int getHeight() {
        int h = 0;

        try {
            h = stream.getVideoFormat().getHeight();
        }
        catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }

        return h;
    }

    public int getWidth() {
        int w = 0;

        try {
            w = stream.getVideoFormat().getWidth();
        }
        catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }

        return w;
    }

    public float getFPS() {
        float fps = 0;

        try {
            fps = stream.getVideoFormat().getFPS();
        }
        catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }

        return fps;
    }

    public String getPixelFormat() {
        try {
            return stream.getVideoFormat().getType();
        }
        catch (Exception e) {
            ResourceStore.toLog(e.toString());
        }

        return null;
    }

    public String toString() {
        return devInfo.getDescription();
    }

    public boolean isOpen() {
        return isopen;
    }

    public boolean isCapturing() {
        return iscapturing;
    }

    public boolean isReading() {
        return reading;
    }

    /**
     * Does nothing when already open. It creates a fresh capture system and stream and attaches a
     * VideoObserver to the stream.
     */
    public synchronized void open() throws CaptureException {
        if (isopen) {
            return;
        }
        system = DefaultCaptureSystemFactory.instance().createCaptureSystem();
        VideoFormat f = null;
        try {
            system.init();
            stream = system.openCaptureStream(devInfo);
            stream.setObserver(new VideoObserver());

            formats.clear();
            List<VideoFormat> videoFormats = stream.enumVideoFormats();
            for (int i = 0; i < videoFormats.size(); i++) {
                VideoFormat vf = videoFormats.get(i);
                if (vf.getHeight() == 0 || vf.getWidth() == 0) {
                    continue;
                }
                String str = formatToString(vf);
                int index = VideoCapability.getFormatIndex(str);
                if (index == -1) {
                    continue;
                }
                int fps = (int) vf.getFPS();
                Integer oldfps = (Integer) formats.get(str);
                // For the requested size, the variant with the highest fps wins. For example, with
                // 320x240@15, 640x480@15 and 640x480@30 and format "640x480", f goes from 320x240
                // to 640x480@15 and then to 640x480@30.
                if (oldfps == null || oldfps.intValue() < fps) {
                    formats.put(str, fps);
                    if (str.equals(format)) {
                        f = vf;
                    }
                }
                // If the requested size never appears, f stays at the first acceptable format.
                if (f == null) {
                    f = vf;
                }
            }
            // With no acceptable format in the list, the stream's current format is kept.
            if (f == null) {
                f = stream.getVideoFormat();
            }
            stream.setVideoFormat(f);
        }
        catch (CaptureException e) {
            try {
                close();
            }
            catch (CaptureException ex) {}
            throw e;
        }
        // The field now holds the real size, which may differ from the one requested.
        format = formatToString(f);
        frameRate = (int) f.getFPS();
        if (frameRate == 0) {
            frameRate = 30;
        }
        isopen = true;
        // Opening leaves desktop mode off.
        showDesktop = false;
        startedFormatIndex = VideoCapability.getFormatIndex(format);
        ResourceStore.toLog(this + " opened. Format=" + getFormat() + " index=" +
                            startedFormatIndex + " formats=" + formats);
    }

    /**
     * Stops the stream if it is capturing, then disposes the stream and system. It does not stop
     * the encoder thread or change reading; stopCapture(true) or stopEncoder do that.
     */
    public synchronized void close() throws CaptureException {
        ResourceStore.toLog(this + " close iscapturing=" + iscapturing);
        if (iscapturing) {
            iscapturing = false;
            if (stream != null) {
                stream.stop();
            }
        }
        try {
            // Waits 100 ms between stopping and disposing the stream. An interrupt only cuts the
            // wait short.
            Thread.sleep(100);
        }
        catch (Exception ex) {}
        if (stream != null) {
            stream.dispose();
        }
        stream = null;
        if (system != null) {
            system.dispose();
        }
        system = null;
        isopen = false;
        ResourceStore.toLog(this + " closed");
    }

    // receiver capabilities
    public void startReceiver(VideoCapability ownRxCapability, FrameBuffer outbuf) {
        ResourceStore.toLog(this + " startReceiver codec=" +
                            ownRxCapability.getCodecType() +
                            " iscapturing=" + iscapturing);
        this.outbuf = outbuf;
        this.receiverCapability = ownRxCapability;
        if (iscapturing && encoderThread == null) {
            startEncoder(ownRxCapability, maxbitrate);
        }
    }

    /**
     * Joins the encoder thread. Clearing the capability keeps the next startCapture from starting
     * another encoder.
     */
    public void stopReceiver() {
        ResourceStore.toLog(this + " stopReceiver encoderThread=" + encoderThread);
        stopEncoder();
        receiverCapability = null;
    }

    /*** Encode Thread ***********************************************************/
    private synchronized void startEncoder(VideoCapability vc, int bitrate) {
        ResourceStore.toLog(this + " startEncoder encoderThread=" + encoderThread);
        if (encoderThread != null) {
            stopEncoder(); // old
        }
        encoderThread = new EncoderThread(vc, bitrate);
        reading = true;
        encoderThread.start();
    }

    /**
     * Desktop variant: an H.264 encoder sized to the given screen dimensions, fed RGB24.
     */
    private synchronized void startEncoder(int fw, int fh, int bitrate) {
        ResourceStore.toLog(this + " startEncoder encoderThread=" + encoderThread);
        if (encoderThread != null) {
            stopEncoder(); // old
        }
        encoderThread = new EncoderThread(fw, fh, bitrate);
        reading = true;
        encoderThread.start();
    }

    /**
     * Clearing reading makes the loop exit at its next check. The thread itself then closes the
     * codec and nulls encoder before join returns.
     */
    private synchronized void stopEncoder() {
        reading = false;
        if (encoderThread != null) {
            try {
                encoderThread.join();
            }
            catch (Exception e) {}
            encoderThread = null;
        }
        ResourceStore.toLog(this + " stopEncoder encoderThread=" + encoderThread);
    }

    /**
     * fw and fh are the encoder's frame size. Outside desktop mode, captured frames of any other
     * size are skipped.
     */
    class EncoderThread
        extends Thread {
        int fw, fh;

        /**
         * openCodec may change the capture size to suit the codec, so the real size is read back
         * from the opened encoder.
         */
        EncoderThread(VideoCapability vc, int bitrate) {
            encodedBytes = 0;
            encodedFrames = 0;
            encoder = openCodec(vc, bitrate);
            fw = encoder.getWidth();
            fh = encoder.getHeight();
            ResourceStore.toLog(System.currentTimeMillis() + ": " + this +
                                " created");
        }

        /**
         * Fixed settings for desktop sharing: H.264 in encode direction, RGB24 input, 30 fps.
         */
        EncoderThread(int fw, int fh, int bitrate) {
            encodedBytes = 0;
            encodedFrames = 0;
            encoder = new H264();
            encoder.setDirection(true);
            encoder.setFrameSize(fw, fh);
            encoder.setParam("pixel_format", "RGB24");
            encoder.setBitRate(bitrate);
            encoder.setFrameRate(30);
            if (!encoder.open_codec()) {
                throw new IllegalStateException("Can not open encoder");
            }
            this.fw = encoder.getWidth();
            this.fh = encoder.getHeight();
            ResourceStore.toLog(System.currentTimeMillis() + ": " + this +
                                " created");
        }

        /**
         * Each pass advances a deadline by one frame period, encodes the newest queued frame if
         * there is one, and sleeps until the deadline.
         */
        public void run() {
            outbuf.reset();
            ResourceStore.toLog(System.currentTimeMillis() + ": " + this +
                                " start codec thread. frameRate=" + frameRate +
                                " encoder=" + encoder);
            long deadline = System.currentTimeMillis();
            stime = deadline;
            while (reading && encoder != null) {
                try {
                    // For example, 30 fps gives a 33 ms period. In desktop mode the period is at
                    // least 200 ms, so at most five frames a second are sent.
                    int ps = 1000 / frameRate;
                    if (showDesktop && ps < 200) {
                        ps = 200;
                    }
                    deadline += ps;
                    Frame f = null;

                    synchronized (frames) {
                        if (!frames.isEmpty()) {
                            f = frames.lastElement();
                            frames.clear();
                        }
                    }
                    if (f != null) {
                        // Frames from before a format change can still be queued. Their size no
                        // longer matches the encoder, so they are logged and dropped.
                        if (!showDesktop && (f.width != fw || f.height != fh)) {
                // debug
                ResourceStore.toLog(this + "Captured frame " + f.width + "x" + f.height +
                                    " different from " + fw + "x" + fh);
                            continue;
                        }
                        byte[] data = f.getData();
                        if (localPane != null) {
                            try {
                                drawLocalImage(data, f.width, f.height, f.bytesPerRow);
                            } catch (Exception ex) {
                                // cant show picture
                            }
                        }

                        if (showDesktop) {
                            try {
                                // In desktop mode the captured frame only drives the timing; the
                                // screen image is what gets encoded.
                                byte[] dt = ShowDesktop.getImage(fw, fh);
                                byte[] dout = encoder.process(dt);
                                if (dout != null) {
                                    // Milliseconds times 90 gives ticks of a 90 kHz clock, kept to
                                    // its low 32 bits.
                                    long time = System.currentTimeMillis() * 90L;
                                    time &= 0xffffffffL; // convert to ulong
                                    Frame nf = new Frame(dt, time, fw, fh, fw * 3);
                                    nf.setData(dout);
                                    outbuf.put(nf);
                                    encodedBytes += dout.length;
                                    ++encodedFrames;
                                }
                            }
                            catch (Throwable e) {
                                ResourceStore.toLog(this + " - " + e);
                            }
                        }
                        else {
                            String fmt = getPixelFormat();
                            // NV12 rows may carry padding, which is stripped so the encoder gets
                            // tightly packed rows. For example, width 640 and bytesPerRow 1056
                            // give nlen 960, rem 96, stride rl 704 and a 460800-byte buffer. The
                            // loop then copies 640 bytes from every 704-byte stride, 720 rows in
                            // total: 480 luma rows and 240 interleaved chroma rows.
                            if ("NV12".equals(fmt)) {
                                int nlen = (int) (f.width * 1.5);
                                int rem = (f.bytesPerRow - nlen) / 8 * 8;
                                if (rem > 0) {
                                    int rl = f.width + (int) (rem / 1.5); // rest of line with padding
                                    rem = f.height * nlen;
                                    byte[] dt = new byte[rem];
                                    int pint = 0;
                                    for (int i = 0; i <= data.length - rl && pint <= rem - f.width; i += rl, pint += f.width) {
                                        System.arraycopy(data, i, dt, pint, f.width);
                                    }
                                    f.bytesPerRow = nlen;
                                    data = dt;
                                }
                            }

                            byte[] dout = encoder.process(data);
                            if (dout != null) {
                                f.setData(dout);
                                outbuf.put(f);
                                encodedBytes += dout.length;
                                ++encodedFrames;
                            }
                        }
                    }
                    // After a slow pass, no sleep is taken and the deadline is not reset, so the
                    // next passes run back to back until they catch up.
                    long time = deadline - System.currentTimeMillis();
                    if (time > 1) {
                        Thread.sleep(time);
                    }
                }
                catch (Exception ex) {
                    ResourceStore.toLog("CaptureChannel: " + ex);
                    ex.printStackTrace();
                    break;
                }
            }
            // The thread owns cleanup: it resets outbuf, which the next encoder thread (after a
            // rate, format or desktop switch) goes on filling, and closes the codec, then clears
            // encoder, which stops observers from queueing further work to it.
            stime = 0;
            frames.clear();
            outbuf.reset();
            try {
                encoder.close_codec();
            }
            catch (Exception e) {}
            encoder = null;
            ResourceStore.toLog(this + " stop codec thread. encodedFrames=" +
                                encodedFrames);
        }
    }

    /**
     * Reads the live capture size; 0 means the stream is not open. It may switch the capture size
     * to suit the codec, then configures and opens the codec. It throws IllegalStateException when
     * the size is 0 or the codec will not open.
     */
    private Codec openCodec(VideoCapability vc, int bitrate) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Invalid frame size");
        }
        Codec c = Codec.getCodec(vc, true);
        int maxbr = bitrate;
        if (c instanceof H264) {
            int profile_iop = 0x80; // constraint_set0_flag only
            int profile_idc = 66; // baseline
            int level_idc = 30;
            int temp = 0;
            // profile-level-id is six hex digits: profile_idc, the profile-iop byte and level_idc.
            // For example, "42801e" gives 66, 0x80 and 30. Unparsable text keeps the defaults.
            String profile_level_id = (String) vc.getParameter("profile-level-id");
            if (profile_level_id != null) {
                try {
                    temp = Integer.parseInt(profile_level_id, 16);
                    profile_iop = (temp >> 8) & 0x00FF;
                    level_idc = temp & 0x00FF;
                    profile_idc = (temp >> 16) & 0x00FF;
                }
                catch (NumberFormatException e) {}
            }
            // max-recv-level is four hex digits. The high byte goes to profile_iop and the low
            // byte overrides level_idc.
            String max_recv_level = (String) vc.getParameter("max-recv-level");
            if (max_recv_level != null) {
                try {
                    temp = Integer.parseInt(max_recv_level, 16);
                    level_idc = temp & 0x00FF;
                    profile_iop = (temp >> 8) & 0x00FF;
                }
                catch (NumberFormatException e) {}
            }
            // Both level_idc 11 with bit 0x10 of profile_iop set, and 9 with it clear, become 27
            // for the H264 lookups below.
            if ( (
                (profile_iop & 0x10) != 0 && level_idc == 11) ||
                ( (profile_iop & 0x10) == 0 &&
                 level_idc == 9)
                ) {
                level_idc = 27;
            }
            String fs;
            // The larger dimension is written first, so a portrait capture looks up the same index
            // as its landscape twin.
            if (width > height) {
                fs = (new StringBuilder()).append(width).append("x").append(height).toString();
            }
            else {
                fs = (new StringBuilder()).append(height).append("x").append(width).toString();
            }
            int index = VideoCapability.getFormatIndex(fs);
            // If the level's table does not allow the current size, each size the level supports
            // is tried in the table's order. Sizes are turned portrait when the capture is
            // portrait, and the first one the device takes wins. The encoder thread is left alone,
            // since it is the one being built.
            if (index > H264.getMaxFormatIndex(level_idc)) { // try default format
                Vector supportedFormats = H264.getSupportedFormats(level_idc);
                boolean changed = false;
                for (Enumeration en = supportedFormats.elements(); en.hasMoreElements(); ) {
                    String sf = (String) en.nextElement();
                    if (width < height) {
                        int i = sf.indexOf("x");
                        sf = sf.substring(i + 1) + "x" + sf.substring(0, i);
                    }
                    if (setFormat(sf, false)) {
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    width = getWidth();
                    height = getHeight();
                    if (width > height) {
                        fs = (new StringBuilder()).append(width).append("x").append(height).toString();
                    }
                    else {
                        fs = (new StringBuilder()).append(height).append("x").append(width).toString();
                    }
                }
            }
            else if (!fs.equals(format)) {
                if (setFormat(format)) {
                    width = getWidth();
                    height = getHeight();
                }
            }
            // The bitrate is the smaller of the caller's cap and the level's maximum.
            maxbr = H264.getMaxBr(level_idc);
            if (maxbr >= bitrate) {
                maxbr = bitrate;
            }
            int maxfr = H264.getMaxFr(fs, level_idc);
            // Profile and level are set only when the level's table has a frame-rate entry for
            // this size.
            if (maxfr != 0) {
                ( (H264) c).setProfile(profile_idc, profile_iop);
                ( (H264) c).setLevel(level_idc);
            }
            ResourceStore.toLog(this + " openCodec. " + "profile_idc=" +
                                profile_idc +
                                " profile_iop=" + profile_iop + " level_idc=" +
                                level_idc +
                                " maxRecvLevel=" + max_recv_level +
                                " format=" + width + "x" + height +
                                " rate=" + maxbr);
        }
        else if (c instanceof H263) {
            String s_qcif = (String) vc.getParameter("QCIF");
            String s_cif = (String) vc.getParameter("CIF");
            // QCIF is used only when the receiver offers QCIF and does not offer CIF; any other
            // combination gives CIF, 352x288. When the capture cannot take that size, the codec
            // keeps the size captured, as the frames have it.
            if ("1".equals(s_qcif) && !"1".equals(s_cif)) {
                width = 176;
                height = 144;
            }
            else {
                width = 352;
                height = 288;
            }
            if (!setFormat(width + "x" + height)) {
                width = getWidth();
                height = getHeight();
            }
        }
        ResourceStore.toLog(System.currentTimeMillis() + ": " + this +
                            " openCodec. " + width + "x" + height + " bitrate=" +
                            maxbr + " frameRate=" + frameRate);
        // The key rate is twice the frame rate, for example 60 at 30 fps.
        c.setFrameSize(width, height);
        c.setParam("pixel_format", getPixelFormat());
        c.setBitRate(maxbr);
        c.setFrameRate(frameRate);
        c.setKeyRate(frameRate * 2);
        if (!c.open_codec()) {
            throw new IllegalStateException("Can not open " + vc.getCodec() +
                                            " encoder");
        }
        return c;
    }

    // change format/rate during receiving. If failed return false.
    private synchronized boolean changeFormat(String format) {
        ResourceStore.toLog(this + " changeFormat newformat=" + format);
        if (!setFormat(format)) {
            return false;
        }
        if (reading) {
            VideoCapability vc = encoder.getVideoCapability();
            Codec newcodec = Codec.getCodec(vc, true);
            int index = format.indexOf("x");
            newcodec.setFrameSize(Integer.parseInt(format.substring(0, index)),
                                  Integer.parseInt(format.substring(index + 1)));
            newcodec.setBitRate(maxbitrate);
            newcodec.setParam("pixel_format", getPixelFormat());
            frameRate = ( (Integer) formats.get(format)).intValue();
            if (frameRate == 0) {
                frameRate = 30;
            }
            newcodec.setFrameRate(frameRate);
            newcodec.setKeyRate(frameRate * 2);
            if (!newcodec.open_codec()) {
                return false;
            }
            stopCapture(false);
            encoder = newcodec;
            startCapture(false);
        }
        return true;
    }

    /**
     * The index is turned into a size from the landscape table when width exceeds height, and from
     * the portrait table otherwise, including square frames.
     */
    private synchronized boolean changeFormat(int formatIndex) {
        return setFormat(getWidth() > getHeight() ? VideoCapability.FORMATS[
                         formatIndex] : VideoCapability.FORMATS_P[formatIndex]);
    }

    /**
     * Rebuilds the encoder with the same capability. The new bitrate is capped by that
     * capability's maximum. This needs a live encoder.
     */
    private synchronized void changeRate(int newrate) {
        ResourceStore.toLog(this + " changeRate newrate=" + newrate + " fps=" +
                            getFPS());
        VideoCapability vc = encoder.getVideoCapability();
        stopEncoder();
        startEncoder(vc, Math.min(newrate, vc.getMaxBitrate()));
    }

    // return -1: nothing to change
    public synchronized double adjustRate(double adjustRate) {
        if (!iscapturing || adjustRate < 8000) {
            return -1;
        }
        // The +1 keeps the divisor above zero. A rate needs at least one second of encoding before
        // it is judged.
        long delta = System.currentTimeMillis() - stime + 1;
        if (delta < 1000) {
            return -1;
        }
        double realFPS = 1000.0 * encodedFrames / delta;
        if (realFPS == 0) {
            return -1;
        }
        // The requested rate is scaled by how far the real fps falls short. For example, 256000 at
        // frameRate 30 with realFPS 15 gives 512000.
        int newrate = (int) (frameRate * adjustRate / realFPS);
        double realRate = 8000.0 * encodedBytes / delta;
        int oformatIndex = VideoCapability.getFormatIndex(format);
        int newformatIndex = encoder.getVideoCapability().getMaxFormatIndex(
            adjustRate);
        ResourceStore.toLog(this + " adjustRate=" + adjustRate + " newrate=" +
                            newrate +
                            " fps=" + getFPS() + " frameRate=" + frameRate +
                            " realFPS=" + realFPS + " realRate=" + realRate +
                            " formatIndex=" + oformatIndex + " max=" +
                            startedFormatIndex + " suggested=" + oformatIndex);
        // Candidate indices are walked from the capability's maximum for this rate down toward the
        // current index, and the walk stops when it reaches that index. Indices above both the
        // current and the starting index are skipped.
        for (int i = newformatIndex; i >= 0; --i) {
            if (i == oformatIndex) {
                break;
            }
            if (i > oformatIndex && i > startedFormatIndex) {
                continue;
            }
            // A successful size change returns the requested rate unchanged.
            if (changeFormat(i)) {
                return adjustRate;
            }
        }
        // With no size change, only the bitrate is changed. The return value is the new encoder's
        // bitrate scaled by realFPS/frameRate.
        changeRate(newrate);
        return encoder.getBitRate() * realFPS / frameRate;
    }

    /**
     * Sizes go in and out as 31 minus a format index. For example, index 5 is reported as 26, and
     * reqsize 27 asks for index 4. When not capturing, only the current value is reported.
     */
    public int adjustFormat(int reqrate, int reqsize) {
        String fs = getWidth() + "x" + getHeight();
        int oldindex = VideoCapability.getFormatIndex(fs);
        if (!iscapturing) {
            return (31 - oldindex);
        }
        int newindex = (31 - reqsize);
        ResourceStore.toLog(this + " adjustFormat index=" + reqsize +
                            " newindex=" + newindex + " oldformat=" + fs);
        int i;
        if (newindex == oldindex || changeFormat(newindex)) {
            return reqsize;
        }
        // The requested index is higher than the current one: indices between them are tried,
        // moving back toward the current index.
        if (newindex > oldindex) { // down
            for (i = newindex - 1; i > oldindex; --i) {
                if (changeFormat(i)) {
                    return (31 - i);
                }
            }
            return (31 - oldindex);
        }
        // Otherwise indices below the request are tried down to 0, then indices above it up to
        // just below the current one.
        for (i = newindex - 1; i >= 0; --i) { // up
            if (changeFormat(i)) {
                return (31 - i);
            }
        }
        i = newindex;
        while (++i < oldindex) {
            if (changeFormat(i)) {
                return (31 - i);
            }
        }
        // Nothing could be switched, so the current size is reported.
        return (31 - oldindex);
    }

    public void shrinkCapture() {
        ResourceStore.toLog(this + " shrinkCapture");
        String fs = getWidth() + "x" + getHeight();
        int oldindex = VideoCapability.getFormatIndex(fs);
        // The search starts two indices below the current one and goes down to 0, stopping at the
        // first size that works. An unknown size has index -1, so nothing is tried.
        for (int i = oldindex - 1 - 1; i >= 0; --i) {
            if (changeFormat(i)) {
                break;
            }
        }
    }

    /**
     * Both this and keyFrameRequest ask a running encoder for a key frame.
     */
    public void decoderRefreshRequest() {
        ResourceStore.toLog(this + " decoderRefreshRequest");
        if (reading) {
            encoder.setKey();
        }
    }

    public void keyFrameRequest() {
        ResourceStore.toLog(this + " keyFrameRequest");
        if (reading) {
            encoder.setKey();
        }
    }

    class VideoObserver
        implements CaptureObserver {
        // Captured data has three bytes per pixel
        public void onNewImage(CaptureStream stream, byte[] data) {
            // While capture is stopped, images are ignored.
            if (!iscapturing) {
                return;
            }
            try {
                // The queued frame keeps its own copy of the bytes, whatever later happens to the
                // caller's array.
                byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                long time = System.currentTimeMillis() * 90L;
                time &= 0xffffffffL; // convert to ulong
                int w = getWidth(), h = getHeight();
                // The stride assumes three bytes per pixel.
                int lineLength = w * 3;
                if (reading) {
                    frames.add(new Frame(copy, time, w, h, lineLength));
                }
                // Once an encoder exists, the encoder thread draws the preview instead, so the
                // observer draws it only when there is none.
                if (localPane != null && encoder==null) {
                    drawLocalImage(data, w, h, lineLength);
                }
            }
            catch (Throwable e) {
                System.out.println("VObserver :" + e);
            }
        }

        /**
         * Same as above, but the caller supplies the size and stride, and its array is queued
         * without copying.
         */
        public void onNewImage(byte[] data, int w, int h, int lineLength) {
            if (!iscapturing) {
                return;
            }
            try {
                long time = System.currentTimeMillis() * 90L;
                time &= 0xffffffffL; // convert to ulong
                if (reading) {
                    frames.add(new Frame(data, time, w, h, lineLength));
                }
                if (localPane != null && encoder==null) {
                    drawLocalImage(data, w, h, lineLength);
                }
            }
            catch (Throwable e) {
                ResourceStore.toLog("VObserver :" + e);
            }
        }

        /**
         * Errors are only logged; capture state is left as it was.
         */
        public void onError(CaptureStream stream, CaptureException e) {
            ResourceStore.toLog("onError " + stream);
            e.printStackTrace();
            return;
        }
    }

    /**
     * Bytes times 8 over milliseconds gives kilobits per second. For example, 300 frames and
     * 150000 bytes in 10000 ms give "Tx: 640x480 120K/30F". The result is empty when no encoder is
     * running.
     */
    public String getStatistics() {
        if (!reading) {
            return "";
        }
        long delta = System.currentTimeMillis() - stime + 1;
        int fps = (int) (1000l * encodedFrames / delta);
        return "Tx: " + getWidth() + "x" + getHeight() + " " +
            8l * encodedBytes / delta + "K/" + fps + "F";
    }
    /*****************************************************************************/

    public void startCapture() {
        startCapture(true);
    }

    /**
     * Does nothing while capturing. It opens if needed, starts the stream, refreshes frameRate and
     * starts the encoder when one is allowed. Failures are logged rather than thrown, and
     * iscapturing becomes true only at the end, so after a failure it stays false.
     */
    private synchronized void startCapture(boolean withEncoder) {
        ResourceStore.toLog(System.currentTimeMillis() +
                            ": Capturing start. isopen=" + isopen + " iscapturing=" +
                            iscapturing);
        try {
            if (iscapturing) {
                return;
            }
            open();
            stream.start();
            frameRate = (int) getFPS();
            if (frameRate == 0) {
                frameRate = 30;
            }
            if (receiverCapability != null && encoderThread == null && withEncoder) {
                startEncoder(receiverCapability, maxbitrate);
            }

            ResourceStore.toLog(System.currentTimeMillis() +
                                ": Capturing start " + stream.getVideoFormat() +
                                " OK");
            iscapturing = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            ResourceStore.toLog(e.toString());
        }
    }

    public synchronized void stopCapture() {
        stopCapture(true);
    }

    /**
     * Does nothing unless capturing. The encoder is joined first when withEncoder is set; with
     * false, the thread and its codec keep running across a size switch. Clearing the flag before
     * stopping the stream makes the observer drop late images. The stream is then closed.
     */
    private synchronized void stopCapture(boolean withEncoder) {
        ResourceStore.toLog("Capturing stop. isopen=" + isopen + " iscapturing=" +
                            iscapturing);
        try {
            if (!iscapturing) {
                return;
            }
            if (withEncoder) {
                stopEncoder();
            }
            iscapturing = false;
            if (stream != null) {
                stream.stop();
            }
            if (isopen) {
                close();
            }
        }
        catch (CaptureException ex) {
            ResourceStore.toLog(ex.toString());
        }
        ResourceStore.toLog("Capturing stop OK");
    }

    /**
     * Turning desktop mode on scales the screen so its longer side is at most 1600, keeping the
     * aspect ratio. For example, 2560x1440 becomes 1600x900, and an H.264 desktop encoder is
     * started at that size. Turning it off rebuilds the receiver encoder, or stops encoding when
     * there is no receiver.
     */
    public void setShowDesktop(boolean showDesktop) {
        if (showDesktop && !this.showDesktop) {
            final double RMAX = 1600;
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            double w = dim.getWidth();
            double h = dim.getHeight();
            if (w > h) {
                if (w > RMAX) {
                    h = (h * RMAX) / w;
                    w = RMAX;
                }
            }
            else {
                if (h > RMAX) {
                    w = (w * RMAX) / h;
                    h = RMAX;
                }
            }
            startEncoder( (int) w, (int) h, maxbitrate);
        }
        else if (!showDesktop && this.showDesktop) {
            if (receiverCapability != null) {
                startEncoder(receiverCapability, maxbitrate);
            }
            else {
                stopEncoder();
            }
        }
        this.showDesktop = showDesktop;
    }

    public boolean isShowDesktop() {
        return showDesktop;
    }

    public void setLocalView(DisplayPane pane) {
        this.localPane = pane;
    }

    /**
     * The pane must be set; both callers check localPane first.
     */
    public void drawLocalImage(byte[] data, int w, int h, int lineLength) {
        localPane.drawImage(data, w, h, lineLength, true); // draw after capture
    }

}
