/*
 * Drives one SIP call leg as a media port. Incoming calls go through waitCall, proceed, progress
 * or acceptCall, then answerCall; outgoing calls go through makeCall, then waitForResponse via
 * progressCall; dropCall ends either kind. SDP offers and answers are turned into a codec choice
 * and RTP address on the inherited socket. processRequest and processResponse update shared fields
 * such as responseCode, state, mediaAccepted and altCalls, then wake threads waiting on this
 * object's monitor. Mid-call codec changes go out as re-INVITE or UPDATE, and offers from the peer
 * are answered from a worker thread in run().
 */
package com.smile.telephony.sip;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;
import com.smile.telephony.CallInfo;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.Mixer;
import com.smile.telephony.RTPMediaSocket;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.SoftPort;
import com.smile.telephony.codec.ConvertedInputStream;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AllowEventsHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.EventHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ReferToHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.ServerTransaction;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * The object's monitor is where the signalling thread and the call-control thread meet:
 * synchronized methods wait on it and notifyAll on it. The Runnable side is used only for the
 * one-shot codec switch that processUpdate starts.
 */
public class SipPort extends RTPMediaSocket implements SoftPort, Runnable
{
  /**
   * Default for ssig, restored by every clear(). While ssig is true, the control characters passed
   * to sendDigits are sent to the peer as dtmf-relay INFO.
   */
  public static boolean isPhone = true;

  protected SipCall call;
  /**
   * Key handed to SipDevice.openChannel by open(); status becomes 1 only when that call succeeds.
   */
  private String openKey;
  private boolean mroute;
  /**
   * codes maps received SIP status codes to disconnect causes and is read by getDisconnectCause.
   * causes maps outgoing causes to SIP status codes and is read by dropCall. Either table may be
   * null, in which case the SipUtils conversions are used.
   */
  private Hashtable codes, causes;
  protected SipEndpoint sip;
  /**
   * Forked outgoing calls keyed by Call-ID. After a fork set is sent, the primary call is added to
   * the table too. The table is dropped when one fork answers with 200, or when only one call is
   * left.
   */
  private Hashtable altCalls;

  /**
   * proxy is kept only when bit 0x80 of parameters[5] is set. router falls back to the endpoint's
   * router address. targetInfo holds the request text received in a redundancy INFO and is used by
   * onTargetLost.
   */
  private String proxy, proxyLogin, proxyPassword, router, targetInfo;
  private String displayName;
  private String originNumber = "";
  /**
   * Set once an SDP exchange has produced an agreed codec, and cleared while a renegotiation is
   * pending. answerCall, processUpdate and checkCodec all depend on this flag.
   */
  private boolean mediaAccepted;

  private int resourceType = 2055;

  public SipPort(String key)
  {
    openKey = key;
    blockingRead = false;
  }

  public boolean open()
  {
    // status is 1 for an open channel and 0 otherwise; close() only resets it.
    status = SipDevice.openChannel(openKey) ? 1 : 0;
    return status == 1;
  }

  @Override
  public void setEndpoint(MediaEndpoint mep)
  {
    super.setEndpoint(mep);
    sip = (SipEndpoint)mep;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  public void close()
  {
    status = 0;
  }

  public int getType()
  {
    return resourceType;
  }

  public int getState()
  {
    return state;
  }

  public int getStatus()
  {
    return status;
  }

  public void hold()
  {
    // Acts only on a call with local SDP that is still connected, currently signalling-only, and
    // allowed to reopen RTP.
    if(call == null || call.getLocalSDPInfo() == null || disconnected || !signallingOnly || !reopenRTPAllowed)
      return;
    SdpInfo sdp = call.getLocalSDPInfo();
    String ad = call.getLocalHost();
    int port = super.getLocalDataPort();
    String old_host = sdp.getHost();
    int old_port = sdp.getPort();

    // Re-offers only when the SDP does not already name this port's own host and data port.
    // Example: the SDP carries port 4000 while the local data port is 5000, so the re-INVITE
    // advertises 5000, and the stored SDP is then set back to 4000.
    if(old_port != port || !old_host.equals(ad))
    {
      sdp.setHost(ad);
      sdp.setPort(port);
      if(sip.sendReInvite(call))
      {
        sdp.setHost(old_host);
        sdp.setPort(old_port);

        // After a successful re-INVITE, media flows through this port, so holdsdp records that
        // resume() has something to undo.
        holdsdp = true;
        signallingOnly = changeReceiverReq = false;
      }
    }
  }

  public void resume()
  {
    // Runs only after a successful hold(). The assignment below sets signallingOnly to true and
    // holdsdp to false, and only when the re-INVITE was sent.
    if(holdsdp && !disconnected && !signallingOnly && sip.sendReInvite(call))
      holdsdp = !(signallingOnly = true);
  }

  public int getPlayBufferDepth()
  {
    // selectedCapability packs the codec id in bits 8 to 15 and a frame count in the low byte. For
    // example, 0x0902 gives codec 9 with a depth of 2.
    return selectedCapability & 0xFF;
  }

  public int getRecBufferDepth()
  {
    return selectedCapability & 0xFF;
  }

  public void release()
  {
    released = true;
    // The termination code depends on whether the remote side has already disconnected. released
    // also makes the next retriveSignal report the release.
    super.terminate(disconnected ? 8 : 256);
  }

  public void setDisplayName(String s)
  {
    displayName = s;
  }

  public void setOriginNumber(String s)
  {
    originNumber = s;
    // An origin ending in "***" turns on autoTalk, so a 180 on the outgoing call triggers
    // sendCTIAnswer from processResponse.
    autoTalk = s.endsWith("***");
  }

  public String getCalledNumber()
  {
    return call != null ? sip.getCalledParty(call) : "";
  }

  public String getCallingNumber()
  {
    if(call == null)
      return "";

    String ns = call.getCallingPartyNumber();
    return ns != null ? ns : "";
  }

  public String getConnectedNumber()
  {
    return call.getConnectedParty();
  }

  public int getDisconnectCause()
  {
    // Lookup order: a cause stored directly by waitForResponse comes first, then the receive table
    // keyed by the SIP code, then the generic conversion. For example, a 486 after ringing returns
    // 21 without consulting the tables.
    if(responseCause > 0)
      return responseCause;

    if(codes != null)
    {
      Integer cause = (Integer)codes.get(responseCode);
      if(cause != null)
        return cause.intValue();
    }

    return SipUtils.convertToCauseCode(responseCode);
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public boolean isCallDisconnected()
  {
    return disconnected;
  }

  public void forceDisconnect()
  {
    disconnected = true;
  }

  public SipCall getCall()
  {
    return call;
  }

  public SipCall getCall(String callid)
  {
    // With forks active, a fork id returns that fork, the primary id returns the primary, and any
    // other id returns null. Without forks the current call is returned whatever id is passed.
    if(altCalls != null)
    {
      SipCall call = (SipCall)altCalls.get(callid);
      if(call != null)
        return call;
      if(this.call == null || !callid.equals(this.call.getCallId()))
        return null;
    }
    return this.call;
  }

  public AudioCodec[] getAudioCodecs(int mode)
  {
    Vector<Integer> vc = new Vector<Integer>();

    if(call == null || selectedCapability == 0)
      return null;

    // The selected codec is listed first so that callers see it as the primary choice.
    vc.addElement((selectedCapability >> 8) & 0xFF);
    Enumeration<Integer> en;
    // For an outgoing call whose answer listed at most one codec, the local list supplies the
    // alternatives; otherwise the remote list does. Duplicate ids are skipped.
    if(call.getDirection() != SipCall.INCOMING && remoteCapabilitiesInfo.size() <= 1)
      en = localCapabilitiesInfo.keys();
    else
      en = remoteCapabilitiesInfo.keys();
    while(en.hasMoreElements())
    {
      int cc = en.nextElement().intValue();
      cc = (cc >> 8) & 0xFF;
      if(!vc.contains(cc))
        vc.addElement(cc);
    }

    // T38 is added whenever a local capability exists for it, even if neither SDP listed it.
    int tc = AudioCodec.T38UDP.getId();
    if(!vc.contains(tc))
    {
      if(getCapability(tc) != 0)
        vc.addElement(tc);
    }

    toLog("getAudioCodecs: " + vc);

    int count = vc.size();
    AudioCodec[] codecs = new AudioCodec[count];
    for(int i = 0; i < count; i++)
      codecs[i] = getAudioCodec(vc.get(i));
    return codecs;
  }

  private AudioCodec getAudioCodec(int cc)
  {
    // Parameters stored in the remote SDP under this codec id (as a string) are copied onto the
    // codec. With no remote SDP, the codec is returned as the factory built it.
    AudioCodec ac =  AudioCodec.getAudioCodec(cc);
    SdpInfo sdp = call.getRemoteSDPInfo();
    if(sdp != null)
      ac.setParameters(sdp.getCodecParameters(String.valueOf(cc)));
    return ac;
  }

  public Hashtable getCallInfo()
  {
    Hashtable info = super.getCallInfo();
    // The call start time is added first, then the SipCall fills in its own entries when a call
    // exists.
    info.put("cti.Timestamp", callTimestamp);
    if(call != null)
      call.setCallInfo(info);
    return info;
  }

  @Override
  public void setEndpointProperties(Hashtable props)
  {
    // These property arrays load the inherited capability table and the parameters array, which
    // the switch and the bit tests below read.
    int caps[] = (int[])props.get("H323_CAPABILITIES");
    setLocalCapabilities(caps);

    setLocalParameters((int[])props.get("H323_PARAMETERS"));
    // режим передачи DTMF
    switch(parameters[0])
    {
      // dtmfInfo 1 makes sendDigits send each digit as an INFO request. Any value except 3 makes
      // buildSDPContent advertise DTMF relay.
      case 0:
        dtmfInfo = 2;
        break;
      case 1:
        dtmfInfo = 1;
        break;
      default:
        dtmfInfo = 3;
        break;
    }

    // Bit 0x1000 clear enables sending diversion headers. Bit 0x10000 is passed to
    // createOutgoingCall as reginfo.
    divinfo = (parameters[5] & 0x1000) == 0;
    reginfo = (parameters[5] & 0x10000) != 0;

    if((parameters[5] & 0x80) != 0)
    {
      proxy = (String)props.get("SIP_PROXY");
      proxyLogin = (String)props.get("SIP_PROXY_LOGIN");
      proxyPassword = (String)props.get("SIP_PROXY_PASSWORD");
      // Credentials are pushed onto a call that is already active; makeCall pushes them again for
      // each new call.
      if(proxy != null && proxy.length() > 0 && call != null)
      {
        call.setProxyLogin(proxyLogin);
        call.setProxyPassword(proxyPassword);
      }
    }
    else
    {
      proxy = null;
    }

    router = (String)props.get("RTP_PROXY_ADDRESS");
    if(router == null)
      router = sip.getRouterAddress();

    codes = (Hashtable)props.get("RX_CODE_TABLE");
    causes = (Hashtable)props.get("TX_CODE_TABLE");
    // Only the presence of MASTER_ROUTE matters here; it enables onRoute.
    mroute = props.get("MASTER_ROUTE") != null;
  }

  // *******************   Incomming Call  *********

  public int waitCall(int timeout)
  {
    // getIncomingCall supplies the next inbound call for this port. On success, every per-call
    // flag is reset before state moves to 3.
    state = 1;
    call = sip.getIncomingCall(this);
    if(call == null)
      return 0;

    state = 3;
    callTimestamp = System.currentTimeMillis();
    released = false;
    disconnected = false;
    cancelled = false;
    mediaAccepted = false;
    reinviteRequired = false;
    selectedCapability = 0;

    return 1;
  }

  public boolean proceed()
  {
    try
    {
      // The INVITE body must parse into at least one agreed codec. Otherwise the call is rejected
      // with 415 and state becomes 7.
      setLocalCryptoCapabilities();
      byte sdpContent[] = call.getRequest().getContentBytes();
      if(sdpContent == null || !setRemoteMediaParameters(sdpContent))
      {
        state = 7;
        responseCode = 415;// Unsupported Media Type
        sip.sendResponse(responseCode, call);
        call.clear();
        return false;
      }
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }

  public boolean progress(int cause)
  {
    if(disconnected)
      return false;
    // Cause 8 attaches an SDP answer to the 183 for early media. Other causes send the 183 with
    // whatever local SDP is already set.
    if(cause == 8)
      call.setLocalSDPInfo(getResponseContent(true));
    boolean suc = sip.sendResponse(183, call, router);
    if(suc)
      state = 12;
    return suc;
  }

  public int acceptCall(int cause)
  {
    if(disconnected)
      return 0;

    // A positive cause prepares media acceptance before the 180 carries the SDP answer.
    if(cause > 0)
      super.onAcceptCall();
    call.setLocalSDPInfo(getResponseContent(true));
    if(!sip.sendResponse(180, call, router))
      return 0;

    if(cause > 1)
    {
      // Each cause step above 1 adds six one-second sleeps, with a check for disconnect after
      // each. For example, cause 3 waits about 12 seconds before state 6.
      for(int count = (cause - 1) * 6, i = 0; i < count; i++)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch(InterruptedException e)
        {}
        if(disconnected)
          return 0;
      }
    }

    state = 6;
    return 1;
  }

  /**
   * Sends 200 with the SDP answer, or with an offer when the INVITE had no SDP. When no codec was
   * agreed from the INVITE, it waits up to T1 for processAck to set ansAckReceived and notify.
   */
  public synchronized boolean answerCall(int timeout)
  {
    if(disconnected)
      return false;

    super.onAcceptCall();
    call.setLocalSDPInfo(getResponseContent(false));
    ansAckReceived = false;
    if(!sip.sendResponse(200, call, router))
      return false;

    state = 4;

    // Control-signal INFO is also enabled when the answered call reports the matching client type.
    ssig |= call.isSmileClient();

    if(mediaAccepted)
      return true;

    try
    {
      wait(T1);
    }
    catch(InterruptedException e){}

    return ansAckReceived;
  }

  // *******************   Outgoing Call  *********

  private String errorMessage;
  /**
   * Zero means no codec has been agreed. getSelectedCodec, getAudioCodecs and
   * adjustMediaParameters all treat 0 as none.
   */
  private int selectedCapability;
  private long callTimestamp;
  private String infoResponse;
  private boolean released, disconnected, reinviteRequired, cancelled;
  /**
   * state holds the call phase. waitCall sets 1 then 3, progress sets 12, acceptCall sets 6,
   * makeCall sets 5, a 100/101 sets 11, 180/202 sets 8, 183 sets 9, an answered call sets 4,
   * rejections or BYE set 7, and dropCall returns to 1.
   */
  private int state, status, responseCode, responseCause;
  private String responsePhrase = "";

  private boolean updateAllowed = true;
  /**
   * Copied into reinviteRequired when the SDP changes during early 180/183 signalling, so that
   * processAck sends a re-INVITE after the answer.
   */
  private boolean unreliableChangeReinvite = false;
  /**
   * Lets canReinvite() choose a re-INVITE before the call reaches state 4; otherwise early
   * renegotiation uses UPDATE.
   */
  private boolean earlyReinviteAllowed = false;
  /**
   * True while run() switches codecs. adjustMediaParameters then only records the new capability
   * instead of sending SDP.
   */
  private boolean updatingCodec = false;

  /**
   * updateSent marks a re-INVITE or UPDATE sent by adjustMediaParameters that is still pending. A
   * peer offer arriving meanwhile sets updateCollision, which makes that loop retry after a random
   * pause.
   */
  private boolean updateSent = false;
  private boolean updateCollision = false;

  private boolean ansAckReceived = false;

  private boolean faxSession = false;
  private boolean  holdsdp = false, hisinfo =false;
  private boolean ssig = isPhone, autoTalk = false, talkEvent = false, holdEvent = false;
  private boolean referred, onhold, onholdByInfo;
  private boolean divinfo, reginfo;
  private boolean inband = false;
  /**
   * Passed to sendInvite as the timer value for each INVITE that makeCall sends.
   */
  private int T0 = 500;

  public String makeCall(String p_number, int timeout, CallInfo callInfo)
  {
    // Every per-call flag is reset here as well, because an outgoing call can follow an earlier
    // call on the same port.
    callTimestamp = System.currentTimeMillis();
    released = false;
    disconnected = false;
    mediaAccepted = false;
    reinviteRequired = false;
    selectedCapability = 0;
    errorMessage = null;

    Request request = null;

    super.onAcceptCall();
    setLocalCryptoCapabilities();

    try
    {
      Vector vc;

      // Each diversion entry has the form "number:reason"; entries are used only while divinfo is
      // on.
      if(divinfo)
        vc = callInfo.getDiversionInfo();
      else
        vc = new Vector();

      String diverterHost = null;
      // The number from the first entry, combined with the called host, becomes the diverter
      // identity passed to createOutgoingCall.
      if(!vc.isEmpty())
      {
        String ch = (String)callInfo.getAttribute("cti.CalledHost");
        if(ch != null)
        {
          String rdiv = (String)vc.firstElement();
          int p = rdiv.indexOf(':');
          String number = rdiv.substring(0, p);
          diverterHost = number + "@" + ch;
        }
      }

      call = sip.createOutgoingCall(p_number, originNumber, displayName, diverterHost, proxy, router, reginfo);
      request = call.getRequest();

      if(!vc.isEmpty())
      {
        vc = callInfo.getDiversionInfo();
        String dh = (String)callInfo.getAttribute("cti.CalledHost");
        hisinfo &= dh != null;
        for(int i = 0; i < vc.size(); i++)
        {
          String ns = (String)vc.elementAt(i);
          try
          {
            int p = ns.indexOf(':');
            String number = ns.substring(0, p);
            int reason = Integer.parseInt(ns.substring(p + 1));
            // Example: entry "1234:2" with called host h and hisinfo false becomes
            // "<sip:1234@h>;reason=no-answer;counter=1".
            ns = dh != null ? "<sip:" + number + "@" + dh : "<tel:" + number;
            switch(reason)
            {
              case 0:
                ns += hisinfo ? "?Reason=SIP;cause=404;text=\"Not available\">;index=1." + (i + 1) : ">;reason=unknown;counter=" + (i + 1);
                break;
              case 15: // CALL_FORWARDING_UNCONDITIONAL:
                ns += hisinfo ? "?Reason=SIP;cause=302;text=\"Unconditional forwarding\">;index=1." + (i + 1) : ">;reason=unconditional;counter=" + (i + 1);
                break;
              case 9: // not available
                ns += hisinfo ? "?Reason=SIP;cause=302;text=\"Not available\">;index=1." + (i + 1) : ">;reason=unavailable;counter=" + (i + 1);
                break;
              case 4: // CALL_DEFLECTION:
                ns += hisinfo ? "?Reason=SIP;cause=302;text=\"Call deflection\">;index=1." + (i + 1) : ">;reason=follow-me;counter=" + (i + 1);
                break;
              case 2: // CALL_FORWARDING_NO_ANSWER:
                ns += hisinfo ? "?Reason=SIP;cause=480;text=\"No reply\">;index=1." + (i + 1) : ">;reason=no-answer;counter=" + (i + 1);
                break;
              case 1: // user busy
                ns += hisinfo ? "?Reason=SIP;cause=486;text=\"User busy\">;index=1." + (i + 1) : ">;reason=user-busy;counter=" + (i + 1);
                break;
              case 10: // deflection
                ns += hisinfo ? "?Reason=SIP;cause=302;text=\"Forwarding by called equipment\">;index=1." + (i + 1) : ">;reason=deflection;counter=" + (i + 1);
                break;
              default:
                break;
            }

            // One header is added per entry, named History-Info or Diversion according to hisinfo.
            // A malformed entry is printed and skipped without aborting the call.
            Header hdr = SipEndpoint.sipHeaderFactory.createHeader((hisinfo ? "History-Info" : "Diversion"), ns);
            request.addHeader(hdr);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }

      // Missing credentials are sent as empty strings, so a call through a proxy always has login
      // values set.
      if(proxy != null)
      {
        if(proxyLogin == null)
          proxyLogin = "";
        if(proxyPassword == null)
          proxyPassword = "";
        call.setProxyLogin(proxyLogin);
        call.setProxyPassword(proxyPassword);
      }
      SdpInfo content = getRequestContent(true);
      // When no capability can be offered, no INVITE is sent at all.
      if(content == null)
        return "NO DIAL TONE";
      call.setLocalSDPInfo(content);
      // Alternate calls are forks of the same dial. Each fork gets its own SDP offer and INVITE,
      // and a fork whose send throws is cleared and removed.
      altCalls = call.getAlternateCalls();
      if(altCalls != null)
      {
        try
        {
          sip.sendInvite(this, call, T0);
        }
        catch(Throwable e)
        {
          errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        Vector failedCalls = new Vector();
        for(Enumeration en = altCalls.elements(); en.hasMoreElements();)
        {
          SipCall acall = (SipCall)en.nextElement();
          try
          {
            acall.setLocalSDPInfo(getRequestContent(true));
            sip.sendInvite(this, acall, T0);
          }
          catch(Throwable e)
          {
            acall.clear();
            failedCalls.add(acall);
          }
        }
        for(Enumeration en = failedCalls.elements(); en.hasMoreElements();)
        {
          SipCall acall = (SipCall)en.nextElement();
          altCalls.remove(acall.getCallId());
        }
        // When the primary INVITE went out, it joins the fork table, unless no fork survived, in
        // which case plain single-call handling is used.
        if(errorMessage == null)
        {
          if(altCalls.isEmpty())
            altCalls = null;
          else
            altCalls.put(call.getCallId(), call);
        }
        else
        {
          call.clear();
          if(altCalls.isEmpty())
            return call.getLocalSDPInfo() == null ? "COMPATIBILITY" : "NO DIAL TONE";
          // The first surviving fork becomes the primary call; a single survivor is then tracked
          // without the fork table.
          call = (SipCall)altCalls.values().iterator().next();
          if(altCalls.size() == 1)
            altCalls = null;
        }
      }
      else
      {
        sip.sendInvite(this, call, T0);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      errorMessage = t.getMessage();
      // When the call object was never assigned, the built request is still logged.
      if(call == null && request != null)
        sip.toLog(request, false);
      return "NO DIAL TONE";
    }

    // State 5 makes waitForResponse report NO DIAL TONE if no response arrives within T1.
    state = 5;
    return waitForResponse(T1);
  }

  public String progressCall(int timeout)
  {
    return waitForResponse(timeout * 1000);
  }

  private synchronized String waitForResponse(long timeout)
  {
    // Once a 100/101 has been seen, waiting is capped at T2, and T2 is raised to at least 3000
    // first.
    if(state == 11)
    {
      if(T2 < 3000)
        T2 = 3000;
      timeout = Math.min(timeout, T2);
    }

    long endTime = System.currentTimeMillis() + timeout;
    // first keeps a 180 or 183 that was already reported from returning again at once. Example: on
    // entry state is 8 and responseCode is still 180, so the loop waits; a notify before the
    // deadline returns ALERTED, and expiry falls through to NO ANSWER.
    for(boolean first = true; timeout > 0 && !released; timeout = endTime - System.currentTimeMillis())
    {
      switch(responseCode)
      {
        case 202: //(Accepted)
        case 180: //(Ringing)
          if(state == 8 && first)
            break;
          state = 8;
          return "ALERTED";

        case 181:
        case 182:
        case 0:
          break;

        case 183: //(Session Progress)
          if(state == 9 && first)
            break;
          state = 9;
          return mediaAccepted ? "INBAND" : "PROGRESS";

        case 200: //(OK)
          state = 4;
          return "VOICE";

        case 100: //(Trying)
        case 101: //(Dialog Establishment)
          state = 11;
          break;

        case 404: //User Not Found
          state = 7;
          // A 404 more than 30 seconds after the call started is treated as no answer instead of
          // busy.
          return System.currentTimeMillis() - callTimestamp > 30000 ? "NO ANSWER" : "BUSY";

        case 480: //Temporarily Unavailable
          // A 480 before any provisional reply records cause 31. The 486 and 503 cases below
          // record 21 and 18 only after ringing or progress.
          if(state == 5 || state == 11)
            responseCause = 31;
          state = 7;
          return "BUSY";

        case 486: //Busy Here
          if(state == 8 || state == 9)
            responseCause = 21;
          state = 7;
          return "BUSY";

        case 503: //Service Unavailable
          if(state == 8 || state == 9)
            responseCause = 18;
          state = 7;
          return "BUSY";

        default:
          state = 7;
          return "BUSY";
      }

      first = false;
      try
      {
        wait(timeout);
      }
      catch(InterruptedException e){}
    }

    // The state on timeout decides the outcome: no response at all, only 100/101, or a stop
    // through release, with anything else reported as no answer.
    return state == 5 ? "NO DIAL TONE" :
      (state == 11 ? "NO RINGBACK" : (released ? "STOPPED" : "NO ANSWER"));
  }

  public synchronized void dropCall(int cause)
  {
    toLog("dropCall state=" + state);
    disconnected = true;

    // An answered call gets BYE, an unanswered outgoing call gets CANCEL, and an unanswered
    // incoming call gets a final error response.
    switch(state)
    {
      case 4:
        sip.sendBye(call);
        break;

      case 5:
      case 11:
      case 9:
      case 8:

        // With forks, every fork is cancelled, and each fork other than the primary is cleared
        // here; the primary is cleared at the end.
        if(altCalls == null)
        {
          sip.sendCancel(call);
        }
        else
        {
          for(Enumeration en = altCalls.elements(); en.hasMoreElements();)
          {
            SipCall acall = (SipCall)en.nextElement();
            sip.sendCancel(acall);
            if(acall != call)
              acall.clear();
          }
          altCalls.clear();
        }
        break;

      case 3:
      case 6:
      case 12:

        // Causes 22 and 23 rewrite the local identity to originNumber. Example: "100@host" sets
        // party 100 and host "host", while a bare "100" is resolved through getContactUri.
        if((cause == 22 || cause == 23)
          && originNumber.length() > 0)
        {
          int p = originNumber.indexOf('@');
          if(p == -1)
          {
            SipURI uri = sip.getContactUri(originNumber);
            if(uri != null)
            {
              call.setLocalParty(uri.getUser());
              call.setLocalHost(uri.getHost());
            }
            else
            {
              call.setLocalParty(originNumber);
            }
          }
          else
          {
            call.setLocalParty(originNumber.substring(0, p));
            call.setLocalHost(originNumber.substring(p + 1));
          }
        }

        Integer codeInt;
        // Cause 149 sends code 0, and a peer CANCEL forces 487. Otherwise the low seven bits
        // select the code, so cause 144 is looked up as 16.
        if(cause == 149)
        {
          codeInt = new Integer(0);
        }
        else if(cancelled)
        {
          codeInt = new Integer(487);
        }
        else
        {
          cause = cause & 0x7F;
          codeInt = causes != null ? (Integer)causes.get(cause) : null;
          if(codeInt == null)
            codeInt = SipUtils.convertToStatusCode(cause);
          // A cause-21 rejection sent after the initial offer state is changed from 403 to 603.
          if(cause == 21 && state != 3 && codeInt.intValue() == 403)
            codeInt = new Integer(603);
        }

        sip.sendResponse(codeInt.intValue(), call);
        break;
    }

    // clear() resets the socket and the per-call flags. The SipCall is then logged and released,
    // and state 1 lets waitCall run again.
    clear();
    if(call != null)
    {
      toLog(getSessionInfo());
      call.clear();
      call = null;
    }
    state = 1;
  }

  protected void clear()
  {
    super.clear();
    clearDigitBuffer();
    altCalls = null;
    responseCode = 0;
    responseCause = 0;
    responsePhrase = "";
    // originNumber is per-call, so setOriginNumber has to be called again before each new call.
    originNumber = "";
    infoResponse = notification = null;
    mediaAccepted =  faxSession = onhold = onholdByInfo = referred = holdsdp = autoTalk = talkEvent = holdEvent = false;
    ssig = isPhone;
    updateCollision = false;
    inband = false;
    targetInfo =  null;
  }

  public byte[] getSdpContent()
  {
    return call.getLocalSDPInfo().encode();
  }

  public String getRemoteParty()
  {
    return call != null ? call.getRemoteParty() : "";
  }

  public String getRemoteHostAddress()
  {
    return call != null ? call.getRemoteAddress().getHostAddress() : "";
  }

  private String notification;

  public synchronized boolean joinCall(SipPort port)
  {
    try
    {
      // responseCode is reset so that the REFER's own response can be recognised when
      // processResponse stores it.
      sip.sendRefer(call, port.getCall());
      responseCode = 0;
      // other events on this port (the ACK of a call just answered) wake it too
      for(long end = System.currentTimeMillis() + T1; responseCode == 0 && System.currentTimeMillis() < end;)
        wait(Math.max(1, end - System.currentTimeMillis()));
      // Success needs two things, each within T1: a 202 to the REFER, and a NOTIFY body containing
      // OK. The notification is consumed on success.
      if(responseCode == 202)
      {
        for(long end = System.currentTimeMillis() + T1; notification == null && System.currentTimeMillis() < end;)
          wait(Math.max(1, end - System.currentTimeMillis()));
        if(notification != null && notification.indexOf("OK") != -1)
        {
          notification = null;
          return true;
        }
      }
      toLog(this + " joinCall " + port + " responseCode=" + responseCode + " notification=" + notification);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public synchronized void notifyReceived(byte data[])
  {
    // A NOTIFY without a body still wakes waiters but keeps the previous notification text.
    if(data != null)
      notification = new String(data);
    notifyAll();
  }

  public void processRefer(ReferToHeader h)
  {
    SipURI uri = (SipURI)h.getAddress().getURI();
    SipPort port = sip.getReferredPort(uri);
    String target;
    // A target that is one of this endpoint's ports is named by its port name; otherwise the URI's
    // user is used, or host:port when there is no user.
    if(port != null)
    {
      target = port.getName();
      // Example: port name p1 gives "p1!", or "!p1!" while on hold. An external user 200 gives
      // "!200!".
      target = (onhold ? '!' + target : target) + '!';
    }
    else
    {
      target = uri.getUser();
      if(target == null)
      {
        target = uri.getHost();
        int p = uri.getPort();
        if(p != -1)
          target += ":" + p;
      }
      target = '!' + target + '!';
    }
    referred = true;
    // The target is read from the digit buffer like dialled digits. referred makes later hold and
    // result characters in sendDigits go out as refer NOTIFYs.
    setDigitBuffer(target);
    toLog(" processRefer uri=" + uri + " port=" + port + " numbr=" + target);
  }

  public synchronized void doNotify()
  {
    notifyAll();
  }

  public Response processRequest(Request request, ServerTransaction st) throws Exception
  {
    // A port without a current call sends no response from here.
    if(call == null)
      return null;

    Response response;
    SdpInfo sdp;
    ContentTypeHeader ct;

    String method = request.getMethod();
    int code;

    if(method.equals("INVITE") || method.equals("UPDATE"))
    {
      // Zero from processUpdate means the worker thread will send the final response, so nothing
      // is returned now.
      code = processUpdate(request, st);
      if(code == 0)
        return null;
      response = sip.createResponse(code, request);
      if(code == 200)
      {
        // A 200 to an offer carries the current local SDP plus a Contact built from the local
        // party, host, listener port and any non-UDP transport.
        if(request.getContentBytes() != null)
        {
          byte respSdp[] = getSdpContent();
          response.setContent(respSdp);
          response.setContentLength(respSdp.length);
          response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp"));

          SipURI uri = SipEndpoint.sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost());
          if(sip.getListenerPort() != -1)
            uri.setPort(sip.getListenerPort());
          if(!"UDP".equals(sip.getTransport()))
            uri.setTransportParam(sip.getTransport());
          Address myAddr = SipEndpoint.sipAddressFactory.createAddress(uri);
          response.addHeader(SipEndpoint.sipHeaderFactory.createContactHeader(myAddr));
        }
        else if(method.equals("UPDATE"))
        {
          // A Session-Expires header found on the response to a body-less UPDATE is added again,
          // together with Require: timer.
          Header sesHeader = response.getHeader("Session-Expires");
          if(sesHeader != null)
          {
            String val = sesHeader.toString();
            sesHeader = SipEndpoint.sipHeaderFactory.createHeader("Require", "timer");
            response.addHeader(sesHeader);
            sesHeader = SipEndpoint.sipHeaderFactory.createHeader("Session-Expires", val);
            response.addHeader(sesHeader);
          }
        }
      }
    }
    else if(method.equals("OPTIONS"))
    {
      // OPTIONS is answered with an SDP built from the local address. When no local SDP exists
      // yet, an answer is built first.
      sdp = call.getLocalSDPInfo();
      if(sdp == null)
        sdp = getResponseContent(true);
      if(sdp != null)
      {
        SdpInfo osdp = new SdpInfo("-", "-", "c=IN IP4 " + sdp.getOriginAddress());
        osdp.setHost(sdp.getHost());
        osdp.setPort(sdp.getPort());
        Vector vc = new Vector();
        // Each local codec id is converted to its SDP payload number; ids with no mapping (-1) are
        // left out.
        for(int i = 0; i < capabilities.length; i++)
        {
          code = (capabilities[i] >> 8) & 0xFF;
          code = SipEndpoint.convertCodecNumber(code);
          if(code != -1)
            vc.addElement(String.valueOf(code));
        }
        osdp.setCapabilities(vc);
        ct = SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "sdp");
        response = sip.createResponse(200, request, ct, osdp.encode());
      }
      else
      {
        response = sip.createResponse(200, request);
      }
    }
    else if(method.equals("INFO"))
    {
      response = sip.createResponse(200, request);
      ct = (ContentTypeHeader)request.getHeader("Content-Type");
      if(ct != null)
      {
        // Three INFO body types are handled: DTMF digits, media control forwarded to the master
        // (whose reply becomes the response body), and redundancy data stored for onTargetLost.
        if(ct.getContentSubType().equals("dtmf-relay"))
        {
          processDtmfInfo(new String(request.getContentBytes()));
        }
        else if(ct.getContentSubType().equals("media_control+xml"))
        {
          String spa = processMediaControl(new String(request.getContentBytes()));
          if(spa != null)
          {
            byte content[] = spa.getBytes();
            response.setContent(content);
            response.setContentLength(content.length);
            response.setContentType(SipEndpoint.sipHeaderFactory.createContentTypeHeader("application", "media_control+xml"));
          }
        }
        else if(ct.getContentSubType().equals("smile-redundancy-info"))
        {
          targetInfo = new String(request.getContentBytes());
        }
      }
    }
    else if(method.equals("PRACK"))
    {
      return null;
    }
    else if(method.equals("ACK"))
    {
      processAck(request.getContentBytes());
      return null;
    }
    else if(method.equals("CANCEL"))
    {
      // CANCEL affects only a call that is not yet answered: it marks the call cancelled, so
      // dropCall answers with 487.
      if(state != 4)
      {
        cancelled = true;
        disconnected = true;
      }
      response = sip.createResponse(200, request);
    }
    else if(method.equals("BYE"))
    {
      // BYE before the answer stores 603 and wakes waitForResponse, which reports BUSY for it.
      if(state != 4)
      {
        responseCode = 603;
        doNotify();
      }
      disconnected = true;
      state = 7;
      response = sip.createResponse(200, request);
    }
    else if(method.equals("NOTIFY"))
    {
      EventHeader eh = (EventHeader)request.getHeader("Event");
      if(eh != null && "talk".equals(eh.getEventType()))
      {
        // A talk event while ringing or in progress is passed to the endpoint as a remote answer.
        if(state == 6 || state == 12)
          sip.onRemoteAnswer();
      }
      notifyReceived(request.getContentBytes());
      response = sip.createResponse(200, request);
    }
    else if(method.equals("REFER"))
    {
      ReferToHeader rth = (ReferToHeader)request.getHeader("Refer-To");
      // A REFER without Refer-To is rejected with 400; otherwise it is accepted with 202 once the
      // target is queued.
      if(rth == null)
        return sip.createResponse(400, request);
      processRefer(rth);
      return sip.createResponse(202, request);
    }
    else
    {
      return sip.createResponse(501, request);
    }

    return response;
  }

  public int processUpdate(Request request, ServerTransaction st)
  {
    // Rejection order: 481 after disconnect, 491 while no codec is agreed (this also marks a
    // collision when our own offer is pending), 415 for an unusable SDP.
    if(disconnected)
      return 481;

    if(!mediaAccepted)
    {
      if(updateSent)
        updateCollision = true;
      return 491;
    }

    byte sdpContent[] = request.getContentBytes();
    if(sdpContent != null)
    {
      // The remote address and capability are captured before setRemoteMediaParameters overwrites
      // them.
      String prevAddress = remoteOpen;
      int prevCapability = selectedCapability;
      if(!setRemoteMediaParameters(sdpContent))
        return 415;

      selectedCapability = preferredCapability;

      // With no RTP direction connected, the new codec takes effect at the next start, so the
      // answer can be sent at once.
      if(!(isConnected(TX) || isConnected(RX)))
      {
        call.setLocalSDPInfo(getResponseContent(true));
        return 200;
      }

      // run() takes its work from these fields, so they must be set before the thread starts. The
      // address and capability saved before the new SDP was applied are what run() restores if
      // the codec switch fails.
      this.request = request;
      this.transaction = st;
      newcodec = getSelectedCodec();

      oldAddress = prevAddress;
      oldCapability = prevCapability;
      // ответ на запрос отправляется из run() после переключения кодека
      new Thread(this).start();

      // Zero tells processRequest to send nothing now.
      return 0;
    }
    return 200;
  }

  Request request;
  ServerTransaction transaction;
  AudioCodec newcodec;

  String oldAddress;
  int oldCapability;

  public void run()
  {
    updatingCodec = true;
    try
    {
      mediaAccepted = false;
      AudioCodec oldCodec = playCodec;
      boolean result1 = true, result2 = true;
      // TX is switched first and RX only when TX succeeded, so at most one socket can be left on a
      // failed switch.
      if(isConnected(TX))
      {
        result1 = connectSocket(TX, newcodec);
      }

      if(result1 && isConnected(RX))
      {
        oldCodec = recCodec;
        result2 = connectSocket(RX, newcodec);
      }

      int resultScode = 200;
      byte content[] = null;

      // 481 after disconnect, 488 when a socket switch failed, otherwise 200 carrying a fresh SDP
      // answer.
      if(disconnected)
      {
        resultScode = 481;
      }
      else if(!result2 || !result1)
      {
        resultScode = 488;
        // Restoring remoteOpen and the capability makes the port behave as if the offer had not
        // been applied.
        remoteOpen = oldAddress;
        selectedCapability = preferredCapability = oldCapability;
      }
      else
      {
        call.setLocalSDPInfo(getResponseContent(true));
        content = getSdpContent();
      }

      sip.sendResponse(resultScode, call, request, transaction, content);

      // The failed socket is reconnected with its previous codec. oldCodec is playCodec if socket 1
      // failed, and recCodec if socket 2 failed. Media counts as accepted again only if that
      // reconnect works.
      if(!result1)
      {
        mediaAccepted = connectSocket(TX, oldCodec);
      }
      else if(!result2)
      {
        mediaAccepted = connectSocket(RX, oldCodec);
      }
    }
    catch(Exception e)
    {
    }
    // Cleared after the response is sent, including when an exception ends the switch early.
    updatingCodec = false;
  }

  public String processMediaControl(String spa)
  {
    // A port-to-port master gets the body as a new INFO with no reply here; a Mixer master
    // computes the reply body.
    if(master instanceof SipPort)
    {
      ((SipPort)master).sendMediaControl(spa);
    }
    else if(master instanceof Mixer)
    {
      return ((Mixer)master).processMediaControl(spa);
    }
    return null;
  }

  public void processDtmfInfo(String body)
  {
    // Matches both "Signal=" and "signal=". Example: "Signal=5\r\nDuration=160" gives "5", and
    // values 10 and 11 become '*' and '#'.
    int i = body.indexOf("ignal=");
    if(i != -1)
    {
      String dtmf = body.substring(i + 6).trim();
      i = dtmf.indexOf('\n');
      if(i != -1)
        dtmf = dtmf.substring(0, i).trim();
      if(dtmf.equals("10"))
        digitReceived('*');
      else if(dtmf.equals("11"))
        digitReceived('#');
      else if(dtmf.length() > 0)
        digitReceived(dtmf.charAt(0));
    }
  }

  public synchronized void processAck(byte sdpContent[])
  {
    // Only the ACK for an answered call counts. Its SDP completes a late offer; without one, a
    // pending reinviteRequired sends the re-INVITE now.
    if(state == 4)
    {
      if(!mediaAccepted && sdpContent != null)
      {
        mediaAccepted = setRemoteMediaParameters(sdpContent);
        selectedCapability = preferredCapability;
      }
      else if(reinviteRequired)
      {
        mediaAccepted = false;
        sip.sendReInvite(call);
      }
      ansAckReceived = true;
      notifyAll();
    }
  }

  public synchronized void processTimeout(String callId)
  {
    // A timed-out fork is cancelled and removed. Waiters are woken only when no forks remain, or
    // when there were none.
    if(altCalls != null)
    {
      SipCall cc = (SipCall)altCalls.remove(callId);
      sip.sendCancel(cc);
      if(!altCalls.isEmpty())
        return;
    }

    notifyAll();
  }

  public void sendMediaControl(String spa)
  {
    sip.sendInfo(call, "application", "media_control+xml", spa);
  }

  public synchronized String sendMediaControl(String spa, boolean wait)
  {
    sendMediaControl(spa);
    if(!wait)
      return null;

    try
    {
      // Blocks with no time limit until some notifyAll on this port; normally that is the INFO
      // response handled in processResponse.
      wait();
    }
    catch(InterruptedException e){}
    String resp = infoResponse;
    infoResponse = null;
    return resp;
  }

  public synchronized void processResponse(Response response)
  {
    CSeqHeader h = (CSeqHeader)response.getHeader("CSeq");
    String method = h.getMethod();
    // INFO responses only deliver an optional body to sendMediaControl's waiter.
    if(method.equals("INFO"))
    {
      byte resp[] = response.getContentBytes();
      if(resp != null)
        infoResponse = new String(resp);
      notifyAll();
    }
  }

  public synchronized void processResponse(Response response, int code, boolean ack)
  {
    toLog(getName() + " processResponse code=" + code + " ack=" + ack + " updateSent=" + updateSent
          + " method=" + ((CSeqHeader)response.getHeader("CSeq")).getMethod()
          + " callid=" + ((CallIdHeader)response.getHeader("Call-ID")).getCallId());

    // After disconnect, responses only wake waiters so that they can observe the disconnect.
    if(disconnected)
    {
      notifyAll();
      return;
    }

    if(altCalls != null)
    {
      // The first 200 picks the winning fork: that fork becomes the call, and every other fork is
      // cancelled and cleared.
      if(code == 200)
      {
        String cid = ((CallIdHeader)response.getHeader("Call-ID")).getCallId();
        call = (SipCall)altCalls.remove(cid);
        for(Enumeration en = altCalls.elements(); en.hasMoreElements();)
        {
          SipCall acall = (SipCall)en.nextElement();
          sip.sendCancel(acall);
          acall.clear();
        }
        altCalls.clear();
        altCalls = null;
      }
      else if(code < 200)
      {
        // A new provisional code replaces the stored one, except once ringing (180) has been
        // recorded.
        if(code != responseCode && responseCode != 180)
        {
          responseCode = code;
          notifyAll();
        }
        return;
      }
      else if(code >= 300)
      {
        // A failed fork is dropped, and its code is reported only when it was the last fork.
        String cid = ((CallIdHeader)response.getHeader("Call-ID")).getCallId();
        altCalls.remove(cid);
        if(altCalls.isEmpty())
        {
          responseCode = code;
          notifyAll();
        }
        return;
      }
    }

    String method = response.getCSeq().getMethod();
    byte rsdpContent[] = null;

    // While an UPDATE or re-INVITE of ours is pending, INVITE responses belong to it and do not
    // change responseCode.
    if(!updateSent && (method.equals("INVITE") || method.equals("REFER")))
    {
      responseCode = code;

      if(code >= 300)
        responsePhrase = response.getReasonPhrase();

      if(ack && responseCode == 200)
      {
        state = 4;
        ssig |= call.isSmileClient();
      }
    }
    else if(code == 100 || code == 101)
    {
      return;
    }
    else if(updateSent && code == 491)
    {
      mediaAccepted = false;
    }

    byte content[] = response.getContentBytes();
    // SDP in a response is applied except during our own pending offer, where only a 200 carries
    // it.
    if(content != null && (!updateSent || code == 200))
    {
      mediaAccepted = setRemoteMediaParameters(content);

      Vector cp = getAcceptedCapabilities();
      // When the answer left several codecs acceptable, or a subclass requires it, the ACK carries
      // a single-codec SDP that fixes the first accepted codec.
      if(ack && (cp.size() > 1 || needAckSDP()))
      {
        int cc[] = {((Integer)cp.elementAt(0)).intValue()};
        SdpInfo sdp =  buildSDPContent(cc, true, true);
        rsdpContent = sdp.encode();
        selectedCapability = cc[0];
        call.setLocalSDPInfo(sdp);
      }
      else
      {
        selectedCapability = preferredCapability;
      }
    }

    if(ack)
    {
      sip.sendAck(call, rsdpContent, response.getSequenceNumber());
    }
    else if(code == 180)
    {
      // A 180 advertising the talk event enables a talk NOTIFY in sendCTIAnswer.
      ListIterator it = response.getHeaders("Allow-Events");
      while(it.hasNext())
      {
        AllowEventsHeader aeh = (AllowEventsHeader)it.next();
        if(aeh.getEventType().equals("talk"))
          talkEvent = true;
      }
      if(autoTalk)
        sendCTIAnswer();
    }

    notifyAll();
  }

  private boolean setRemoteMediaParameters(byte sdpContent[])
  {
    int cc;

    try
    {
      SdpInfo sdp = new SdpInfo(sdpContent);
      String ip = sdp.getHost();
      int port = sdp.getPort();

      // Accepted capabilities are rebuilt from scratch for every SDP. preferredCapability is what
      // the inherited setMediaParameters settles on.
      clearAcceptedCapabilities();

      for(Enumeration en = sdp.getCapabilities().elements(); en.hasMoreElements();)
      {
        String code = (String)en.nextElement();
        if(code.equals("t38"))
        {
          // T38 is accepted only when the local table holds that capability key. An SDP offering
          // nothing but t38 switches the port into a fax session and signals it through the digit
          // buffer.
          if(localCapabilitiesInfo.containsKey(25088))
          {
            setMediaParameters(AudioCodec.T38UDP.getId(), !sdp.getFaxTrasferredTCF(), 0);
            if(sdp.getCapabilities().size() == 1)
            {
              faxSession = true;
              digitReceived('\u001e');
            }
          }
        }
        else
        {
          // Payload numbers go through convertCodecIndex, and a non-numeric name makes parseInt
          // throw, so the whole SDP is rejected. Frame count is ptime/30 for ids 0 and 1,
          // otherwise ptime/10, so ptime 20 with id 9 gives 2.
          if((cc = convertCodecIndex(code)) != 0)
          {
            setMediaParameters(cc, sdp.getSilenceSuppression(SipEndpoint.convertCodecNumber(cc)),
              sdp.getPacketTime() / (cc <= 1 ? 30 : 10), selectedCapability);
          }
          faxSession = false;
        }
      }

      // No usable codec means the SDP is refused before the call or the media address is touched.
      if(preferredCapability == 0)
        return false;

      call.setRemoteSDPInfo(sdp);

      // An SDP without a connection address is treated as hold. The signal character is queued
      // when hold starts unless the port holds locally, and again when the address returns while
      // the port holds locally.
      if(ip == null)
      {
        if(!onhold)
          digitReceived('!');
        onholdByInfo = true;
      }
      else
      {
        setMediaAddress(ip, port, sdp.getOriginAddress());
        if(onholdByInfo)
        {
          if(onhold)
            digitReceived('!');
          onholdByInfo = false;
        }
      }

      // Crypto attributes from the peer are applied last, after the address is set.
      setRemoteCryptoCapabilities(sdp.getCrypto());
      return true;
    }
    catch(Exception e)
    {
      ResourceStore.error(getName(), e);
      return false;
    }
  }

  public SdpInfo getRemoteSDPInfo()
  {
    return call.getRemoteSDPInfo();
  }

  public SdpInfo getLocalSDPInfo()
  {
    return call.getLocalSDPInfo();
  }

  private SdpInfo getRequestContent(boolean addFriends)
  {
    // The offer lists every offerable capability, or is null when there are none.
    int caps[] = getOfferedCapabilities();
    if(caps == null || caps.length == 0)
      return null;
    else
      return buildSDPContent(caps, addFriends, true);
  }

  private SdpInfo getResponseContent(boolean ack)
  {
    SdpInfo sdp;
    // Without a remote SDP, an answer for an ACK is impossible, so null is returned; otherwise a
    // fresh offer is built, as for a late-offer 200.
    if(call.getRemoteSDPInfo() == null)
    {
      if(ack)
        return null;
      return getRequestContent(false);
    }

    if(ack && !isMediaAddressReady(false))
      return null;

    Vector cp = getAcceptedCapabilities();
    if(cp.isEmpty())
      return null;

    // Only the first accepted capability is answered. Building it marks that codec selected and
    // the media as accepted.
    int cc[] = {((Integer)cp.elementAt(0)).intValue()};
    sdp = buildSDPContent(cc, false, false);
    if(sdp != null)
    {
      selectedCapability = cc[0];
      mediaAccepted = true;
    }
    return sdp;
  }

  protected boolean needAckSDP()
  {
    // Subclasses can return true to force a single-codec SDP into every ACK that follows an SDP
    // answer.
    return false;
  }

  protected SdpInfo buildSDPContent(int[] caps, boolean addFriends, boolean updateSdp)
  {
    String addr = null;
    int port = 0;

    if(call == null)
      return null;

    InetAddress raddr;
    raddr = call.getRemoteAddress();

    // A direct media address from getMediaAddress, as host:port or host:port:more, is used when
    // allowDirectConnection permits it for the peer.
    if(!addFriends || isMediaAddressReady(updateSdp))
    {
      String mprt = getMediaAddress(updateSdp);
      if(mprt != null)
      {
        try
        {
          int p = mprt.indexOf(':');
          String staddr = mprt.substring(0, p);
          InetAddress mprtaddr = InetAddress.getByName(staddr);
          InetAddress peerAddress = super.getRemoteAddress();
          if(allowDirectConnection(peerAddress == null ? raddr : peerAddress, mprtaddr))
          {
            addr = mprtaddr.getHostAddress();
            int p0 = p + 1;
            p = mprt.indexOf(':', p0);
            if(p != -1)
              port = Integer.parseInt(mprt.substring(p0, p));
            else
              port = Integer.parseInt(mprt.substring(p0));
            setLocalMediaAddress(true);
          }
        }
        catch(Exception e)
        {
          ResourceStore.error(getName(), e);
        }
      }
    }

    // Otherwise the local socket address toward the remote host and the data port are used. A
    // NullPointerException here returns null without logging.
    if(addr == null)
    {
      setLocalMediaAddress(false);
      try
      {
        addr = super.getLocalAddress(raddr, router, call.getLocalHost());
      }
      catch(Exception e)
      {
        if(!(e instanceof NullPointerException))
          ResourceStore.error(e.toString());
        return null;
      }

      port = super.getLocalDataPort();
    }

    SdpInfo sdp;
    if(call == null)
      return null;

    SdpInfo lsdp = call.getLocalSDPInfo();
    // Reusing the previous local SDP keeps its session identity across re-offers; only updateSdp
    // refreshes its origin address.
    if(lsdp != null)
    {
      sdp = new SdpInfo(lsdp);
      if(updateSdp)
        sdp.setOriginAddress(addr);
    }
    else
    {
      sdp = new SdpInfo("SIP Call", call.getLocalParty(), "IN IP4 " + addr);
    }

    // When STUN is usable without NAT handling, the endpoint's external address and the socket's
    // own port replace the ones chosen above.
    if(endpoint.isStunUsable() && !endpoint.isNatUsable())
    {
      try
      {
        addr = endpoint.getLocalAddress(raddr.getHostAddress(), router, call.getLocalHost());
        port = super.getSocketLocalPort();
      }
      catch(Exception e)
      {
      }
    }
    sdp.setHost(addr);
    sdp.setPort(port);

    Vector vc = new Vector();
    boolean silenceSuppression;

    for(int i = 0; i < caps.length; i++)
    {
      // Each capability packs the codec id in bits 8 to 15, a silence-suppression flag in bit 16,
      // and a frame count in the low byte.
      int cc = (caps[i] >> 8) & 0xFF;
      silenceSuppression = (caps[i] & 0x10000) != 0;
      if(cc == AudioCodec.T38UDP.getId())
      {
        // T38 is written only when it is the first capability, and it then becomes the only media
        // line, with the flag bit selecting TCF transfer.
        if(i <= 0)
        {
          vc.addElement("t38");
          sdp.setFaxTrasferredTCF(!silenceSuppression);
          faxSession = true;
          break;
        }
      }
      else if(cc != -1)
      {
        String key;
        // This codec keeps the payload type the peer used, and takes minptime, maxptime and
        // maxaveragebitrate from endpoint properties.
        if(cc == AudioCodec.OPUSNB.getId())
        {
          key = String.valueOf(cc);
          SdpInfo rsdp = getRemoteSDPInfo();
          String newcc = rsdp != null ? rsdp.getCapabilityPayloadType(key) : key;

          Object v;
          v = sip.getProperty("minptime");
          if(v != null) sdp.setCodecParameter(key, "minptime", v.toString());
          v = sip.getProperty("maxptime");
          if(v != null) sdp.setCodecParameter(key, "maxptime", v.toString());
          v = sip.getProperty("maxaveragebitrate");
          if(v != null) sdp.setCodecParameter(key, "maxaveragebitrate", v.toString());
          sdp.setCapabilityPayloadType(key, newcc);
        }
        else
        {
          cc = SipEndpoint.convertCodecNumber(cc);
          key = String.valueOf(cc);
          sdp.setSilenceSuppression(cc, silenceSuppression);
        }

        vc.addElement(key);
        // Packet time comes from the first capability. Example: frame count 2 gives 20 ms, or 60
        // ms when the converted number is 4.
        if(i == 0)
          sdp.setPacketTime((caps[i] & 0xFF) * (cc == 4 ? 30 : 10));
        faxSession = false;
      }
    }
    sdp.setCapabilities(vc);
    sdp.setBandwidth(sip.getPortBandwidth());
    sdp.setPhone(call.getLocalParty());
    sdp.setDtmfRelay(dtmfInfo != 3);
    sdp.setCrypto(getLocalCryptoCapabilities());
    return sdp;
  }

  public boolean redefineMedia()
  {
    SdpInfo sdp;

    // A re-INVITE is used when the call is answered or early re-INVITE is allowed; otherwise an
    // UPDATE is sent if allowed, and false is returned when neither applies.
    if(canReinvite())
    {
      signallingOnly = false;
      sdp = getRequestContent(true);
      call.setLocalSDPInfo(sdp);
      return sip.sendReInvite(call);
    }

    if(updateAllowed)
    {
      signallingOnly = false;
      sdp = getRequestContent(true);
      call.setLocalSDPInfo(sdp);
      return sip.sendUpdate(call);
    }

    return false;
  }

  public void onTargetLost()
  {
    SdpInfo sdp;
    // targetInfo comes from a redundancy INFO sent by the peer's onRoute. The stored request is
    // re-sent with a fresh SDP for the selected codec, and without it the call is marked
    // disconnected.
    if(targetInfo != null)
    {
      try
      {
        if(signallingOnly && socket instanceof SipPort)
        {
          signallingOnly = false;
          SipPort port = (SipPort)socket;
          port.redefineMedia();
        }
        sip.createRequest(call, targetInfo);
        sdp = buildSDPContent(new int[]{selectedCapability}, true, false);
        sip.sendRequest(call, sdp.encode());
        call.setLocalSDPInfo(sdp);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      forceDisconnect();
    }
  }

  private int convertCodecIndex(String code)
  {
    // Static payload numbers are mapped to internal codec ids; any other number is taken as the id
    // itself.
    int cc = 0;
    if(code.equals("0")) //G.711u
      cc = 9;
    else if(code.equals("4")) //G.723.1
      cc = 1;
    else if(code.equals("8")) //G.711a
      cc = 5;
    else if(code.equals("18")) //G.729
      cc = 12;
    else
      cc = Integer.parseInt(code);
    return cc;
  }

  private boolean canReinvite()
  {
    // Re-INVITE is possible once the call is answered, or early when that is allowed.
    return state == 4 || earlyReinviteAllowed;
  }

  private synchronized boolean adjustMediaParameters(AudioCodec ac, boolean force)
  {
    SdpInfo sdp;

    if(selectedCapability == 0)
      return false;

    // The port's own capability for the codec is needed. T38 without one gets a synthetic
    // capability with a frame count of zero.
    int cc[] = new int[]{getCapability(ac.getId())};
    if(cc[0] == 0)
    {
      if(ac.equals(AudioCodec.T38UDP))
        cc[0] = ac.getId() << 8;
      else
        return false;
    }
    if(updatingCodec)
    {
      selectedCapability = cc[0];
      return true;
    }
    sdp = buildSDPContent(cc, false, false);
    if(sdp == null)
      return false;

    SdpInfo old = call.getLocalSDPInfo();
    // Nothing is sent when the codec, host, port and any video mode match the current local SDP.
    if(old != null
      && ac.getId() == ((selectedCapability >> 8) & 0xFF)
      && sdp.getPort() == old.getPort() && sdp.getHost().equals(old.getHost())
      && (sdp.getVideoMode() == -1 || sdp.getVideoMode() == old.getVideoMode()))
    {
      return true; // кодек и адрес не изменились
    }

    toLog(" adjustMediaParameters=" + ac + " cc=" + selectedCapability + " selectedCapability=" + selectedCapability + " state=" + state + " newSdp=" + sdp + " oldSdp=" + old);

    call.setLocalSDPInfo(sdp);
    // Before the answer, the new SDP rides on a repeated 180 or 183, so no separate negotiation
    // round is waited for.
    if(state == 6)
    {
      sip.sendResponse(180, call, router);
      reinviteRequired = unreliableChangeReinvite;
      selectedCapability = cc[0];
      return mediaAccepted;
    }
    else if(state == 3 || state == 12)
    {
      sip.sendResponse(183, call, router);
      reinviteRequired = unreliableChangeReinvite;
      selectedCapability = cc[0];
      return mediaAccepted;
    }

    do
    {
      // After a glare, the retry waits (random + 1) * 50 ms and stops early if a peer offer got
      // media accepted meanwhile.
      if(updateCollision)
      {
        long time = (Utils.intRandom(9) + 1) * 50;
        try
        {
          wait(time);
        }
        catch(InterruptedException e)
        {
        }
        if(mediaAccepted)
          break;
      }

      updateCollision = false;

      if(canReinvite())
      {
        if(!sip.sendReInvite(call))
          return false;
        changeReceiverReq = false;
      }
      else if(updateAllowed)
      {
        if(!sip.sendUpdate(call))
          return false;
        changeReceiverReq = false;
      }
      else
      {
        return false;
      }

      mediaAccepted = false;
      updateSent = true;
      try
      {
        // The answer or a 491 wakes this wait through processResponse, bounded by T3.
        wait(T3);
      }
      catch(InterruptedException e)
      {
      }
      updateSent = false;

    }while(!mediaAccepted && updateCollision);

    // On failure with a codec still selected, the previous local SDP and the accepted state are
    // restored, and false is still returned.
    boolean result = mediaAccepted;
    if(mediaAccepted)
      selectedCapability = cc[0];
    else if(selectedCapability > 0)
    {
      mediaAccepted = true;
      call.setLocalSDPInfo(old);
    }

    toLog(" adjustMediaParameters cc=" + ac + " result" + result + " mediaAccepted=" + mediaAccepted + " selectedCapability=" + selectedCapability);

    return result && !disconnected;
  }

  private AudioCodec getSelectedCodec()
  {
    // Codec id from bits 8 to 15 of the selection, with remote SDP parameters attached.
    return selectedCapability > 0 ? getAudioCodec((selectedCapability >> 8) & 0xFF) : null;
  }

  private synchronized boolean checkCodec(AudioCodec ac, boolean force)
  {
    if(disconnected)
      return false;

    // Waits up to 2 s for an SDP exchange, unless a codec switch is already running.
    if(!mediaAccepted && !updatingCodec)
    {
      try
      {
        wait(2000);
      }
      catch(InterruptedException e)
      {
      }
      if(!mediaAccepted)
        return false;
    }

    if(adjustMediaParameters(ac, force))
      return true;
    // A codec that cannot be negotiated is removed from the media parameters.
    removeMediaParameters(ac.getId());
    return false;
  }

  public boolean startPlayback(AudioCodec ac)
  {
    toLog("starting Playback with codec " + ac.getId() + " crr=" + changeReceiverReq + " ma=" + mediaAccepted + " cap=" + selectedCapability);
    if(!checkCodec(ac, false))
      return false;

    // The receive side is reconnected if it is running on a different codec.
    if(isConnected(RX) && !ac.equals(recCodec))
    {
      if(!connectSocket(RX, ac))
        return false;
    }

    HashMap prms = call.getRemoteSDPInfo().getCodecParameters(String.valueOf(ac.getId()));
    // The payload type is replaced by the one the remote SDP uses for it.
    ac.setPayloadType(Integer.parseInt(call.getRemoteSDPInfo().getCapabilityPayloadType(
      String.valueOf(ac.getPayloadType()))));
    // When the remote side's audio mode is 1 or ours is 2, only the preference is recorded and no
    // transmission starts.
    if(getRemoteSDPInfo().getAudioMode() == 1
      || getLocalSDPInfo().getAudioMode() == 2)
        setPreferredCapability(ac.getId());
    else
        startTransmit(ac,  selectedCapability & 0xFF, prms);
    toLog("startPlayback OK. cap=" + preferredCapability+" prms="+prms);
    released = false;
    return true;
  }

  public boolean startRecord(AudioCodec ac)
  {
    toLog("starting Record with codec " + ac.getId() + " crr=" + changeReceiverReq + " ma=" + mediaAccepted);

    // The receive side passes changeReceiverReq as the force flag.
    if(!checkCodec(ac, changeReceiverReq))
      return false;

    ac.setPayloadType(Integer.parseInt(call.getRemoteSDPInfo().getCapabilityPayloadType(
      String.valueOf(ac.getPayloadType()))));
    if(getRemoteSDPInfo().getAudioMode() != 2
      && getLocalSDPInfo().getAudioMode() != 1)
        startReceive(ac);
    else
        setPreferredCapability(ac.getId());

    toLog("startRecord OK. cap=" + preferredCapability);
    released = false;
    return true;
  }

  public void stopPlayback()
  {
    toLog("stopPlayback");
    stopTransmit();
  }

  public void stopRecord()
  {
    toLog("stopRecord");
    stopReceive();
  }

  public void setDigitMask(char mask[])
  {
    super.setDigitMask(mask);
    released = false;
  }

  public char retriveSignal(int timeout)
  {
    char ch = super.retriveSignal(timeout);
    // Once the call is rejected or ended (state 7), a fixed end signal is returned. A release is
    // reported once, and the flag is then cleared.
    if(state != 7)
    {
      if(released)
      {
        released = false;
        return '\u001c';
      }
      return ch;
    }
    return '\u001d';
  }

  private void sendSignalInfo(char c)
  {
    if(ssig)
      sip.sendInfo(call, "application", "dtmf-relay", "Signal=" + c);
  }

  public void sendDigits(String ds)
  {
    // The first character selects a control action; any other string is treated as DTMF digits.
    switch(ds.charAt(0))
    {
      case '^':
        sendSignalInfo(ds.charAt(0));
        try
        {
          Thread.sleep(100);
        }
        catch(Exception e){}
        break;
      case '!':
        sendSignalInfo(ds.charAt(0));
        try
        {
          Thread.sleep(100);
        }
        catch(Exception e){}
        break;
      case 'h':
        // Hold toggles onhold, which processRefer uses to mark a transferred target.
        onhold = !onhold;
        if(referred)
          sendReferNotify(100);
        else
          sendSignalInfo(ds.charAt(0));
        break;
      case '$':
      case '%':
        if(referred)
          sendReferNotify(200);
        else
          sendSignalInfo(ds.charAt(0));
        referred = false;
        break;
      case '~':
        if(referred)
          sendReferNotify(503);
        else
          sendSignalInfo(ds.charAt(0));
        referred = false;
        break;
      default:
        // With INFO-mode DTMF, each digit becomes its own INFO 250 ms apart. A comma pauses 2 s,
        // and '&' is sent as '!'.
        if(dtmfInfo != 1)
        {
          super.sendDigits(ds);
        }
        else
        {
          for(int i = 0; i < ds.length(); i++)
          {
            char digit = ds.charAt(i);
            if(digit == ',')
            {
              try
              {
                Thread.sleep(2000);
              }
              catch(InterruptedException e)
              {
              }
              continue;
            }
            if(digit == '&')
              digit = '!';
            sip.sendInfo(call, "application", "dtmf-relay", "Signal=" + digit + "\r\nDuration=150");
            try
            {
              Thread.sleep(250);
            }
            catch(Exception e)
            {
            }
          }
        }
    }
  }

  private void sendReferNotify(int cc)
  {
    String subState, code;

    // Builds a sipfrag status line. Example: 200 gives "SIP/2.0 200 OK" with a terminated
    // subscription state.
    code = "SIP/2.0 " + cc;

    switch(cc)
    {
      case 100:
        code += " Trying";
        subState = "active;expires=60";
        break;
      case 200:
        code += " OK";
        subState = "terminated;reason=noresource";
        break;
      case 503:
        code += " Service unavailable";
        subState = "terminated;reason=noresource";
        break;
      default:
        subState = "terminated;reason=noresource";
    }

    try
    {
      sip.sendNotify(call, "refer", subState, code, "message", "sipfrag;version=2.0");
    }
    catch(Exception e)
    {
    }
  }

  public void sendCTIAnswer()
  {
    if(call == null)
      return;
    // When the peer advertised the talk event, a talk NOTIFY is sent. Otherwise a control NOTIFY
    // is sent only to user agents whose string contains the marker checked below.
    if(talkEvent)
    {
      try
      {
        sip.sendNotify(call, "talk", "active", null, null, null);
      }
      catch(Exception e)
      {
      }
    }
    else
    {
      if(call.getRemoteUserAgent().indexOf("SPA") == -1)
        return;
      try
      {
        sip.sendNotify(call, "x-spa-cti",
          "<spa-control>\r\n"+
          "  <answer call=\"1\" />\r\n"+
          "</spa-control>",
          "application", "x-spa-control");
      }
      catch(Exception e)
      {
      }
    }
  }

  public void sendApplicationData(String type, String data)
  {
    sip.sendInfo(call, "application", type, data);
  }

  public void onRoute()
  {
    // When MASTER_ROUTE is set and routed to another SipPort, an INVITE for that port's call with
    // CSeq + 100 is sent to the peer as redundancy data.
    if(!mroute)
      return;
    if(socket instanceof SipPort)
    {
      SipPort port = (SipPort)socket;
      SipCall dcall = port.getCall();

      try
      {
        Request drequest = sip.createRequest("INVITE", dcall.getSeqNumber() + 100, dcall);
        sendApplicationData("smile-redundancy-info", drequest.toString());
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public WavAudioFormat[] getAvailableCodecs(int transmitMode)
  {
    AudioCodec ac = getSelectedCodec();
    if(ac == null)
      return null;

    WavAudioFormat f = AudioCodec.getWavAudioFormat(ac);
    return f != null ? new WavAudioFormat[]{f} : null;
  }

  public int play(InputStream in, char[] term_mask, int timeout, WavAudioFormat format)
  {
    int code;
    if(disconnected)
      return 8;

    // A different source format is converted to the selected codec. In a fax session no conversion
    // is tried, and a missing codec gives an error code.
    AudioCodec ac = AudioCodec.getAudioCodec(format);
    AudioCodec selected = getSelectedCodec();
    if(ac == null || selected == null)
      return !faxSession ? 16384 : 8192;

    if(ac.equals(selected))
    {
      code = super.play(in, term_mask, timeout, selected, selectedCapability & 0xFF);
    }
    else
    {
      if(faxSession)
        return 8192;

      AudioConverter cnv = new AudioConverter();
      ConvertedInputStream cin = cnv.getInputStream(in, ac, new AudioCodec[]{selected});
      if(cin == null)
        return 16384;

      code = super.play(cin, term_mask, timeout, selected, selectedCapability & 0xFF);
      cin.release();
    }

    return !disconnected ? code : 8;
  }

  public int record(OutputStream out, char[] term_mask, int timeout, int limit, WavAudioFormat format)
  {
    int code;
    if(disconnected)
      return 8;

    AudioCodec ac = AudioCodec.getAudioCodec(format);
    AudioCodec selected = getSelectedCodec();
    // Recording needs the requested format to match the selected codec exactly.
    if(ac == null || !ac.equals(selected))
      return !faxSession ? 16384 : 8192;

    code = super.record(out, term_mask, timeout, limit, ac);

    return !disconnected ? code : 8;
  }

  public int getStatusCode()
  {
    return responseCode;
  }

  public String getReasonPhrase()
  {
    return responsePhrase;
  }

  public int getSocketTimeout()
  {
    return super.getSocketTimeout();
  }

  public int getPortType()
  {
    return 7;
  }

  public RouteSocket getRouteSocket()
  {
    return this;
  }

  public boolean seize()
  {
    return false;
  }
}
