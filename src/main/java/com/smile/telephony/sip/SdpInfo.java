/*
 * Builds and parses session descriptions for calls. An offer starts from the connection
 * constructor and is filled through setters, and a received description is parsed from bytes; the
 * copy constructor makes the next version of either. Parsing takes one pass over the lines and
 * turns the formats of the chosen audio or image section into capability keys when that section
 * ends. encode writes the session lines and then either a lone T.38 image section, or the audio
 * section with its attributes followed by the stored video text as is.
 */
package com.smile.telephony.sip;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A session description (RFC 4566) as offered and answered in calls (RFC 3264): connection
 * address and port, the audio formats as capability keys, their payload types and fmtp
 * parameters, packet time, direction, SDES crypto attributes (RFC 4568), T.38 fax and DTMF relay.
 * A capability key is the static payload type ("0", "8", "4", "18"), the codec id for a dynamic
 * codec ("110" for opus) or "t38". A missing or 0.0.0.0 address reads as a null host (hold).
 */
public class SdpInfo {
  // rtpmap of each key; a dynamic codec is recognised by its encoding name
  private static final String[][] RTPMAP = { { "0", "PCMU/8000" }, { "4", "G723/8000" }, { "8", "PCMA/8000" },
      { "18", "G729/8000" }, { "110", "opus/48000/2" } };
  /**
   * A mode value is the index into MODES.
   */
  private static final String[] MODES = { "sendrecv", "sendonly", "recvonly", "inactive" };
  /**
   * Payload type offered for telephone-event.
   */
  private static final int DTMF_PT = 101;

  private String sessionName = "-";
  private String user = "-";
  private long sessionId;
  private long version;
  private String originAddress;
  private String host;
  private int port;
  private Vector capabilities = new Vector();
  /**
   * Capability key to the payload type used in this description, e.g. "110" to "111".
   */
  private HashMap<String, String> payloadTypes = new HashMap<String, String>();
  /**
   * Capability key to its fmtp name and value map.
   */
  private HashMap<String, HashMap> codecParameters = new HashMap<String, HashMap>();
  /**
   * Key 18 holds the G.729 annexb setting; key -1 holds the silenceSupp attribute for all other
   * types.
   */
  private HashMap<Integer, Boolean> silenceSuppression = new HashMap<Integer, Boolean>();
  /**
   * 0 means no ptime.
   */
  private int packetTime;
  /**
   * Index into MODES.
   */
  private int audioMode;
  /**
   * -1 when there is no video stream or it is rejected.
   */
  private int videoMode = -1;
  private String video; // the m=video section, as received or to send
  /**
   * crypto attribute values, each written back as "a=crypto:" plus the value.
   */
  private Vector crypto = new Vector();
  private boolean transferredTCF;
  private String phone;
  /**
   * b=AS in kbit/s; 0 writes none.
   */
  private int bandwidth;
  private boolean dtmfRelay;

  /**
   * connection ends with the origin address: "IN IP4 10.0.0.1" (a leading "c=" is allowed). That
   * address is also the media address until setHost.
   */
  public SdpInfo(String sessionName, String user, String connection) {
    this.sessionName = sessionName;
    this.user = user;
    String[] s = connection.trim().split("\\s+");
    originAddress = host = s[s.length - 1];
    // Seconds since the Unix epoch serve as both session id and first version.
    sessionId = version = System.currentTimeMillis() / 1000;
  }

  /**
   * A copy for the next offer or answer of the same session: the version goes up by one.
   */
  public SdpInfo(SdpInfo sdp) {
    sessionName = sdp.sessionName;
    user = sdp.user;
    sessionId = sdp.sessionId;
    version = sdp.version + 1;
    originAddress = sdp.originAddress;
    host = sdp.host;
    port = sdp.port;
    // Collections are copied, fmtp maps one level deep, so edits to the copy leave the source
    // unchanged.
    capabilities = new Vector(sdp.capabilities);
    payloadTypes.putAll(sdp.payloadTypes);
    for (Map.Entry<String, HashMap> e : sdp.codecParameters.entrySet())
      codecParameters.put(e.getKey(), new HashMap(e.getValue()));
    silenceSuppression.putAll(sdp.silenceSuppression);
    packetTime = sdp.packetTime;
    audioMode = sdp.audioMode;
    videoMode = sdp.videoMode;
    video = sdp.video;
    crypto = new Vector(sdp.crypto);
    transferredTCF = sdp.transferredTCF;
    phone = sdp.phone;
    bandwidth = sdp.bandwidth;
    dtmfRelay = sdp.dtmfRelay;
  }

  /**
   * Parses a received description. The first audio stream (or the T.38 image stream) gives address
   * and port; a video stream gives only its mode.
   */
  public SdpInfo(byte[] content) throws Exception {
    // sessionHost comes from a c= line before any m=, mediaHost from one inside the current media
    // section.
    String media = null, sessionHost = null, mediaHost = null;
    // first is true while inside the section chosen for capabilities.
    boolean first = false, hasVersion = false;
    Vector<String> formats = new Vector<String>();
    HashMap<String, String> rtpmap = new HashMap<String, String>(), fmtp = new HashMap<String, String>();
    // Session-level direction, the default for media sections.
    int mode = 0;
    String[] lines = new String(content, StandardCharsets.UTF_8).split("\r?\n");
    // The extra pass with a synthetic "m=end" closes the last media section through case 'm'.
    for (int i = 0; i <= lines.length; i++) {
      String line = i < lines.length ? lines[i].trim() : "m=end";
      // Lines not of the form "x=..." are ignored.
      if (line.length() < 2 || line.charAt(1) != '=')
        continue;
      String v = line.substring(2).trim();
      switch (line.charAt(0)) {
        case 'v':
          hasVersion = true;
          break;
        case 'o': {
          String[] o = v.split("\\s+");
          if (o.length != 6)
            throw new IllegalArgumentException("Invalid origin: " + v);
          user = o[0];
          sessionId = Long.parseLong(o[1]);
          version = Long.parseLong(o[2]);
          originAddress = o[5];
          break;
        }
        case 's':
          sessionName = v;
          break;
        case 'p':
          phone = v;
          break;
        case 'c': {
          String[] c = v.split("\\s+");
          String a = c[c.length - 1];
          int sl = a.indexOf('/');
          a = sl == -1 ? a : a.substring(0, sl);
          if (media == null)
            sessionHost = a;
          else
            mediaHost = a;
          break;
        }
        case 'b':
          if (v.startsWith("AS:"))
            bandwidth = Integer.parseInt(v.substring(3).trim());
          break;
        case 'a':
          if (media == null)
            mode = mode(v, mode);
          else if (first) {
            audioMode = mode(v, audioMode);
            int c = v.indexOf(':');
            // "rtpmap:0 PCMU/8000" gives name "rtpmap" and val "0 PCMU/8000".
            String name = c == -1 ? v : v.substring(0, c), val = c == -1 ? "" : v.substring(c + 1).trim();
            int sp = val.indexOf(' ');
            if (name.equals("rtpmap") && sp != -1)
              rtpmap.put(val.substring(0, sp), val.substring(sp + 1).trim());
            else if (name.equals("fmtp") && sp != -1)
              fmtp.put(val.substring(0, sp), val.substring(sp + 1).trim());
            else if (name.equals("ptime"))
              packetTime = Integer.parseInt(val);
            else if (name.equals("crypto"))
              crypto.add(val);
            else if (name.equals("silenceSupp"))
              silenceSuppression.put(-1, val.startsWith("on"));
            else if (name.equalsIgnoreCase("T38FaxRateManagement"))
              transferredTCF = val.equalsIgnoreCase("transferredTCF");
          } else if (media.equals("video"))
            videoMode = mode(v, videoMode);
          break;
        case 'm': {
          if (first) {
            // Leaving the chosen section turns its formats into capabilities; a media-level
            // address wins over the session one.
            addFormats(formats, rtpmap, fmtp);
            host = mediaHost != null ? mediaHost : sessionHost;
          }
          first = false;
          // The synthetic end line does no more.
          if (i == lines.length)
            break;
          String[] m = v.split("\\s+");
          if (m.length < 4)
            throw new IllegalArgumentException("Invalid media: " + v);
          media = m[0];
          mediaHost = null;
          // A port may read "port/count"; only the port is taken.
          int p = Integer.parseInt(m[1].split("/")[0]);
          if (media.equals("video")) {
            // Port 0 rejects the video stream; otherwise the session mode applies until a
            // direction attribute changes it.
            videoMode = p == 0 ? -1 : mode;
          } else if (capabilities.isEmpty() && p != 0 && (media.equals("audio") || media.equals("image"))) {
            first = true;
            port = p;
            audioMode = mode;
            formats.clear();
            for (int k = 3; k < m.length; k++)
              formats.add(media.equals("image") ? m[k].toLowerCase() : m[k]);
          }
          break;
        }
      }
      if ("video".equals(media) && i < lines.length)
        video = (video == null ? "" : video) + line + "\r\n";
    }
    // v= and o= lines are required.
    if (!hasVersion || originAddress == null)
      throw new IllegalArgumentException("Invalid session description");
    if ("0.0.0.0".equals(host))
      host = null;
  }

  private static int mode(String attribute, int mode) {
    for (int i = 0; i < MODES.length; i++)
      if (MODES[i].equals(attribute))
        return i;
    // Any attribute that is not a direction keeps the current mode.
    return mode;
  }

  private void addFormats(Vector<String> formats, HashMap<String, String> rtpmap, HashMap<String, String> fmtp) {
    for (String pt : formats) {
      String name = rtpmap.get(pt), key = null;
      if (pt.equals("t38"))
        key = pt;
      else if (name != null && name.toLowerCase().startsWith("telephone-event"))
        dtmfRelay = true;
      else
        for (int k = 0; k < RTPMAP.length && key == null; k++) {
          boolean fixed = Integer.parseInt(RTPMAP[k][0]) < 96;
          String enc = RTPMAP[k][1].substring(0, RTPMAP[k][1].indexOf('/'));
          // Static types match by number, dynamic ones by encoding name: "111 opus/48000/2" gives
          // key "110" with payload type "111".
          if (fixed ? pt.equals(RTPMAP[k][0]) : name != null && name.toLowerCase().startsWith(enc.toLowerCase() + "/"))
            key = RTPMAP[k][0];
        }
      // Unknown formats are dropped.
      if (key == null)
        continue;
      capabilities.add(key);
      payloadTypes.put(key, pt);
      String f = fmtp.get(pt);
      if (f == null)
        continue;
      HashMap<String, String> map = new HashMap<String, String>();
      // "annexb=no;x=y" gives two entries; parts without '=' are skipped.
      for (String p : f.split(";")) {
        int e = p.indexOf('=');
        if (e != -1)
          map.put(p.substring(0, e).trim(), p.substring(e + 1).trim());
      }
      codecParameters.put(key, map);
      if (key.equals("18") && map.containsKey("annexb"))
        silenceSuppression.put(18, !"no".equalsIgnoreCase(map.get("annexb")));
    }
  }

  public byte[] encode() {
    StringBuilder sb = new StringBuilder("v=0\r\n");
    sb.append("o=").append(user).append(' ').append(sessionId).append(' ').append(version).append(" IN IP4 ")
        .append(originAddress).append("\r\n");
    sb.append("s=").append(sessionName).append("\r\n");
    if (phone != null)
      sb.append("p=").append(phone).append("\r\n");
    // A null host is written as 0.0.0.0.
    sb.append("c=IN IP4 ").append(host == null ? "0.0.0.0" : host).append("\r\n");
    if (bandwidth > 0)
      sb.append("b=AS:").append(bandwidth).append("\r\n");
    sb.append("t=0 0\r\n");
    // With T.38 only the image section is written: no audio, crypto, direction or video.
    if (capabilities.contains("t38")) {
      sb.append("m=image ").append(port).append(" udptl t38\r\n");
      sb.append("a=T38FaxRateManagement:").append(transferredTCF ? "transferredTCF" : "localTCF").append("\r\n");
      return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
    StringBuilder attrs = new StringBuilder();
    // SAVP when crypto attributes are present.
    sb.append("m=audio ").append(port).append(crypto.isEmpty() ? " RTP/AVP" : " RTP/SAVP");
    for (Iterator it = capabilities.iterator(); it.hasNext();) {
      String key = (String) it.next();
      String pt = getCapabilityPayloadType(key);
      sb.append(' ').append(pt);
      for (int k = 0; k < RTPMAP.length; k++)
        if (RTPMAP[k][0].equals(key))
          attrs.append("a=rtpmap:").append(pt).append(' ').append(RTPMAP[k][1]).append("\r\n");
      HashMap params = getCodecParameters(key);
      if (key.equals("18") && silenceSuppression.containsKey(18))
        params.put("annexb", getSilenceSuppression(18) ? "yes" : "no");
      // Parameters are joined with ';', as in "a=fmtp:18 annexb=no".
      String sep = "a=fmtp:" + pt + " ";
      for (Object e : params.entrySet()) {
        attrs.append(sep).append(((Map.Entry) e).getKey()).append('=').append(((Map.Entry) e).getValue());
        sep = ";";
      }
      if (!params.isEmpty())
        attrs.append("\r\n");
    }
    if (dtmfRelay) {
      sb.append(' ').append(DTMF_PT);
      // telephone-event comes last on the m= line, with events 0 to 15.
      attrs.append("a=rtpmap:" + DTMF_PT + " telephone-event/8000\r\na=fmtp:" + DTMF_PT + " 0-15\r\n");
    }
    // The m= line is finished before its attributes.
    sb.append("\r\n").append(attrs);
    if (packetTime > 0)
      sb.append("a=ptime:").append(packetTime).append("\r\n");
    if (silenceSuppression.containsKey(-1))
      sb.append("a=silenceSupp:").append(getSilenceSuppression(-1) ? "on" : "off").append(" - - - -\r\n");
    for (Object c : crypto)
      sb.append("a=crypto:").append(c).append("\r\n");
    // Always written; audioMode must be 0 to 3.
    sb.append("a=").append(MODES[audioMode]).append("\r\n");
    if (video != null)
      sb.append(video);
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  public String toString() {
    return new String(encode(), StandardCharsets.UTF_8);
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getOriginAddress() {
    return originAddress;
  }

  public void setOriginAddress(String address) {
    originAddress = address;
  }

  /**
   * The capability keys in the order offered.
   */
  public Vector getCapabilities() {
    // The live vector; changes show in later encode calls.
    return capabilities;
  }

  public void setCapabilities(Vector capabilities) {
    this.capabilities = capabilities;
  }

  /**
   * The payload type the key goes by in this description; the key itself when none was set.
   */
  public String getCapabilityPayloadType(String key) {
    String pt = payloadTypes.get(key);
    return pt != null ? pt : key;
  }

  public void setCapabilityPayloadType(String key, String payloadType) {
    payloadTypes.put(key, payloadType);
  }

  /**
   * The fmtp parameters of the key (an empty map when none).
   */
  public HashMap getCodecParameters(String key) {
    HashMap map = codecParameters.get(key);
    if (map == null)
      codecParameters.put(key, map = new HashMap());
    return map;
  }

  public void setCodecParameter(String key, String name, String value) {
    getCodecParameters(key).put(name, value);
  }

  /**
   * G.729 (payload type 18) by its annexb parameter (RFC 3555: yes unless "no"); the others by the
   * silenceSupp attribute (RFC 3108), off when absent.
   */
  public boolean getSilenceSuppression(int payloadType) {
    // Any type other than 18 reads the shared -1 entry.
    Boolean b = silenceSuppression.get(payloadType == 18 ? 18 : -1);
    return b != null ? b.booleanValue() : payloadType == 18;
  }

  public void setSilenceSuppression(int payloadType, boolean on) {
    silenceSuppression.put(payloadType == 18 ? 18 : -1, on);
  }

  /**
   * ptime in milliseconds; 20 when the description gives none.
   */
  public int getPacketTime() {
    return packetTime > 0 ? packetTime : 20;
  }

  public void setPacketTime(int ms) {
    packetTime = ms;
  }

  /**
   * 0 sendrecv, 1 sendonly, 2 recvonly, 3 inactive.
   */
  public int getAudioMode() {
    return audioMode;
  }

  /**
   * As getAudioMode for the video stream; -1 when there is none.
   */
  public int getVideoMode() {
    return videoMode;
  }

  public String getVideo() {
    return video;
  }

  public void setVideo(String video) {
    this.video = video;
  }

  public Vector getCrypto() {
    return crypto;
  }

  public void setCrypto(Vector crypto) {
    // null becomes an empty vector so encode can iterate it.
    this.crypto = crypto != null ? crypto : new Vector();
  }

  public boolean getFaxTrasferredTCF() {
    return transferredTCF;
  }

  public void setFaxTrasferredTCF(boolean transferred) {
    transferredTCF = transferred;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public void setBandwidth(int kbps) {
    bandwidth = kbps;
  }

  public void setDtmfRelay(boolean on) {
    dtmfRelay = on;
  }
}
