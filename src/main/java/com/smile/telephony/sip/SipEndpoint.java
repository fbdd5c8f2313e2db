package com.smile.telephony.sip;

import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.MediaEndpoint;
import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AddressHeader;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Hop;
import com.smile.telephony.sip.stack.MessageChannel;
import com.smile.telephony.sip.stack.ServerTransaction;
import com.smile.telephony.sip.stack.SipStack;
import com.smile.telephony.sip.stack.Transaction;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import smile.util.MimeMessage;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * The SIP user agent over one SipStack: it builds and sends requests and responses for the calls
 * of its SipPorts, keeps the registrations and their digest credentials, queues incoming calls
 * for the ports and passes MESSAGE bodies to the device listener.
 */
public class SipEndpoint extends MediaEndpoint
{
  public static HeaderFactory sipHeaderFactory = new HeaderFactory();
  public static AddressFactory sipAddressFactory = new AddressFactory();
  static final String ALLOW = "INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, NOTIFY, INFO, MESSAGE";
  private static final int[][] CODEC_NUMBERS = {{9, 0}, {5, 8}, {1, 4}, {12, 18}, {110, 110}};
  private static final String[][] REASONS = {{"100", "Trying"}, {"180", "Ringing"}, {"183", "Session Progress"},
    {"200", "OK"}, {"202", "Accepted"}, {"400", "Bad Request"}, {"401", "Unauthorized"}, {"403", "Forbidden"},
    {"404", "Not Found"}, {"405", "Method Not Allowed"}, {"408", "Request Timeout"}, {"410", "Gone"},
    {"415", "Unsupported Media Type"}, {"480", "Temporarily Unavailable"},
    {"481", "Call/Transaction Does Not Exist"}, {"484", "Address Incomplete"}, {"486", "Busy Here"},
    {"487", "Request Terminated"}, {"488", "Not Acceptable Here"}, {"491", "Request Pending"},
    {"500", "Server Internal Error"}, {"501", "Not Implemented"}, {"502", "Bad Gateway"},
    {"503", "Service Unavailable"}, {"504", "Server Time-out"}, {"603", "Decline"}};

  private Stack stack;
  private String userAgent;
  private String routerAddress;
  private DeviceListener listener;
  private Hashtable properties = new Hashtable();
  private final Hashtable<String, Registration> registrations = new Hashtable<String, Registration>();
  private final Hashtable<String, Registration> registrationAddresses = new Hashtable<String, Registration>();
  private final Hashtable<String, SipPort> callPorts = new Hashtable<String, SipPort>();
  private final Vector<SipCall> incomingCalls = new Vector<SipCall>();
  private final Vector<Address> serviceRoute = new Vector<Address>();
  // registrations by the Call-ID of a REGISTER sent before the first 200
  private final Hashtable<String, Registration> pending = new Hashtable<String, Registration>();

  /**
   * transport UDP, TCP, TLS, WS or WSS (null: none until open); port 0 takes any free port; proxy
   * is the HTTP proxy of a WebSocket connection.
   */
  public SipEndpoint(String transport, int port, String proxy, String userAgent)
    throws Exception
  {
    this.userAgent = userAgent;
    if(transport != null)
      open(transport, port, proxy);
  }

  /**
   * Puts the endpoint on a transport, in place of the one it had.
   */
  public synchronized void open(String transport, int port, String proxy)
    throws Exception
  {
    if(stack != null)
      stack.dispose();
    stack = null;
    stack = new Stack(transport, port, proxy);
  }

  public void setUserAgent(String userAgent)
  {
    this.userAgent = userAgent;
  }

  /**
   * The SDP payload type of a codec id; -1 for a codec SDP has no number for.
   */
  public static int convertCodecNumber(int codec)
  {
    for(int i = 0; i < CODEC_NUMBERS.length; i++)
      if(CODEC_NUMBERS[i][0] == codec)
        return CODEC_NUMBERS[i][1];
    return -1;
  }

  public static int getDefaultPort(String transport)
  {
    transport = transport.toUpperCase();
    return transport.equals("TLS") ? 5061 : transport.equals("WS") ? 80 : transport.equals("WSS") ? 443 : 5060;
  }

  public void dispose()
  {
    if(stack != null)
      stack.dispose();
  }

  // ****************  configuration

  /**
   * UDP, TCP, TLS, WS or WSS; null before open.
   */
  public String getTransport()
  {
    return stack != null ? stack.getTransport() : null;
  }

  public int getListenerPort()
  {
    return stack != null ? stack.getPort() : -1;
  }

  public void setDeviceListener(DeviceListener listener)
  {
    this.listener = listener;
  }

  public void setProperty(String name, Object value)
  {
    if(value == null)
      properties.remove(name);
    else
      properties.put(name, value);
  }

  public Object getProperty(String name)
  {
    return properties.get(name);
  }

  public String getRouterAddress()
  {
    return routerAddress;
  }

  public void setRouterAddress(String address)
  {
    routerAddress = address;
  }

  /**
   * The "bandwidth" property (kbit/s) for the b= line; 0 when unset.
   */
  public int getPortBandwidth()
  {
    Object v = properties.get("bandwidth");
    return v == null ? 0 : Integer.parseInt(v.toString());
  }

  /**
   * The STUN server of the media ports, "host[:port]"; null or empty for none.
   */
  public void setStun(String address)
    throws Exception
  {
    if(address == null || address.length() == 0)
    {
      stunAddress = null;
      return;
    }
    int p = address.lastIndexOf(':');
    stunPort = p == -1 ? 3478 : Integer.parseInt(address.substring(p + 1));
    stunAddress = InetAddress.getByName(p == -1 ? address : address.substring(0, p));
  }

  public void setJitterBuffer(int min, int max)
  {
    minJitter = min;
    maxJitter = max;
  }

  public void setChannelLog(boolean log)
  {
    stack.setChannelLog(log);
  }

  /**
   * The local address that routes to host (the address a connected UDP socket is given).
   */
  public InetAddress getLocalInetAddress(String host, boolean resolve)
    throws Exception
  {
    InetAddress remote = InetAddress.getByName(host);
    if(!resolve || remote.isLoopbackAddress())
      return remote.isLoopbackAddress() ? remote : InetAddress.getLocalHost();
    DatagramSocket s = new DatagramSocket();
    try
    {
      s.connect(remote, 9);
      InetAddress a = s.getLocalAddress();
      return a.isAnyLocalAddress() ? InetAddress.getLocalHost() : a;
    }
    finally
    {
      s.close();
    }
  }

  public void toLog(Message message, boolean received)
  {
    ResourceStore.toLog((received ? "SIP received:\n" : "SIP sent:\n") + message);
  }

  // ****************  ids

  public String createCallId()
  {
    return Utils.createCallId();
  }

  public String createTag()
  {
    return Integer.toHexString(Utils.intRandom() | 0x10000000);
  }

  public String createBranchId()
  {
    return "z9hG4bK" + Integer.toHexString(Utils.intRandom() | 0x10000000) + Long.toHexString(System.nanoTime());
  }

  public int createSeqNumber()
  {
    return 1 + Utils.intRandom(1000);
  }

  // ****************  registrations

  public void addRegistration(String key, Registration reg)
  {
    registrations.put(key, reg);
  }

  public void removeRegistration(String key)
  {
    registrations.remove(key);
  }

  public Registration getRegistration(String key)
  {
    return registrations.get(key);
  }

  public void addRegistrationAddress(String host, Registration reg)
  {
    registrationAddresses.put(host, reg);
  }

  public CallIdHeader getNewRegistrationId(Registration reg)
  {
    CallIdHeader h = new CallIdHeader(createCallId());
    pending.put(h.getCallId(), reg);
    return h;
  }

  public void onRegistrationFound(String id)
  {
    if(listener != null)
      listener.onRegistrationFound(id);
  }

  public void onRegistrationLost(String id)
  {
    if(listener != null)
      listener.onRegistrationLost(id);
  }

  /**
   * The Service-Route learnt at registration (RFC 3608) goes before every other request.
   */
  public void addOutboundRouteHeaders(Request request)
  {
    if(request.getMethod().equals("REGISTER"))
      return;
    for(int i = 0; i < serviceRoute.size(); i++)
      request.addHeader(sipHeaderFactory.createRouteHeader(serviceRoute.get(i)));
  }

  /**
   * Closes the connection the request went over (TCP, TLS, WS).
   */
  public void closeConnection(Request request)
    throws Exception
  {
    MessageChannel c = stack.getMessageChannel(getHop(request), false);
    if(c != null)
      c.close();
  }

  /**
   * Answers a challenge (RFC 2617): digest with MD5 or MD5-sess and qop "auth" when offered, or
   * Basic. A Proxy-Authenticate challenge is answered in Proxy-Authorization.
   */
  public void addAuthorizationHeader(Request request, WWWAuthenticateHeader challenge, String user, String password)
    throws Exception
  {
    boolean proxy = challenge.getHeaderName().equals("Proxy-Authenticate");
    AuthorizationHeader h = new AuthorizationHeader(proxy ? "Proxy-Authorization" : "Authorization", challenge.getScheme());
    h.setUsername(user);
    h.setPassword(password);
    if(challenge.getScheme().equalsIgnoreCase("Digest"))
    {
      String realm = challenge.getRealm(), nonce = challenge.getNonce(), uri = request.getRequestURI().toString();
      String algorithm = challenge.getParameter("algorithm"), qop = challenge.getParameter("qop");
      String cnonce = createTag(), nc = "00000001";
      h.setParameter("realm", realm);
      h.setParameter("nonce", nonce);
      h.setParameter("uri", uri);
      String ha1 = md5(user + ":" + realm + ":" + password);
      if("MD5-sess".equalsIgnoreCase(algorithm))
        ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
      String ha2 = md5(request.getMethod() + ":" + uri);
      boolean auth = qop != null && ("," + qop.replace(" ", "") + ",").indexOf(",auth,") != -1;
      h.setParameter("response", md5(ha1 + ":" + nonce + (auth ? ":" + nc + ":" + cnonce + ":auth" : "") + ":" + ha2));
      if(algorithm != null)
        h.setParameter("algorithm", algorithm);
      if(auth)
      {
        h.setParameter("qop", "auth");
        h.setParameter("nc", nc);
        h.setParameter("cnonce", cnonce);
      }
      if(challenge.getParameter("opaque") != null)
        h.setParameter("opaque", challenge.getParameter("opaque"));
    }
    request.addHeader(h);
  }

  static String md5(String s)
    throws Exception
  {
    byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for(byte b : d)
      sb.append(String.format("%02x", b & 0xFF));
    return sb.toString();
  }

  // ****************  sending

  /**
   * The next hop: the first Route, else the request URI (its port, or the transport's default).
   */
  private Hop getHop(Request request)
  {
    AddressHeader route = (AddressHeader)request.getHeader("Route");
    URI uri = route != null ? route.getAddress().getURI() : request.getRequestURI();
    if(!(uri instanceof SipURI))
      uri = serviceUri();
    SipURI su = (SipURI)uri;
    int port = su.getPort() != -1 ? su.getPort() : getDefaultPort(getTransport());
    return new Hop(su.getHost(), port, getTransport());
  }

  /**
   * The registrar of the first registration: where requests without a host go.
   */
  private SipURI serviceUri()
  {
    Enumeration<Registration> en = registrations.elements();
    if(en.hasMoreElements())
      return en.nextElement().getURI();
    en = registrationAddresses.elements();
    return en.hasMoreElements() ? en.nextElement().getURI() : null;
  }

  public Transaction sendRequest(Request request)
    throws Exception
  {
    return stack.sendRequest(request, getHop(request));
  }

  public void sendRequest(SipCall call, byte[] sdp)
    throws Exception
  {
    Request request = call.getRequest();
    setContent(request, "application", "sdp", sdp);
    call.setTransaction(sendRequest(request));
  }

  private static void setContent(Message m, String type, String subType, byte[] content)
  {
    if(content == null)
      return;
    m.addHeader(sipHeaderFactory.createContentTypeHeader(type, subType));
    m.setContentBytes(content);
  }

  private ViaHeader createVia(String host)
  {
    return sipHeaderFactory.createViaHeader(host, getListenerPort(), getTransport(), createBranchId());
  }

  private ContactHeader createContact(String user, String host)
  {
    SipURI uri = sipAddressFactory.createSipURI(user, host);
    if(getListenerPort() > 0 && getListenerPort() != 5060)
      uri.setPort(getListenerPort());
    if(!"UDP".equals(getTransport()))
      uri.setTransportParam(getTransport());
    return sipHeaderFactory.createContactHeader(sipAddressFactory.createAddress(uri));
  }

  private String localHost(SipCall call)
    throws Exception
  {
    String h = call.getLocalHost();
    InetAddress remote = call.getRemoteAddress();
    if(remote != null)
      return getLocalInetAddress(remote.getHostAddress(), true).getHostAddress();
    return h;
  }

  /**
   * An outgoing call's INVITE: number is "user", "user@host[:port]" or a sip: URI; without a host
   * it goes to the registrar. origin names the caller (the registered user when empty or with
   * reginfo), diverterHost ("user@host") the diverting user whose registration the call uses,
   * proxy a first hop, router the address media and signalling are seen at.
   */
  public SipCall createOutgoingCall(String number, String origin, String displayName, String diverterHost,
    String proxy, String router, boolean reginfo)
    throws Exception
  {
    SipURI service = serviceUri();
    SipURI target;
    if(number.startsWith("sip:") || number.startsWith("sips:"))
      target = (SipURI)sipAddressFactory.createURI(number);
    else if(number.indexOf('@') != -1)
      target = sipAddressFactory.createSipURI(number.substring(0, number.indexOf('@')), number.substring(number.indexOf('@') + 1));
    else
    {
      if(service == null)
        throw new Exception("No registration for " + number);
      target = sipAddressFactory.createSipURI(number, service.getHost());
      if(service.getPort() != -1)
        target.setPort(service.getPort());
    }
    if(!"UDP".equals(getTransport()))
      target.setTransportParam(getTransport());
    // the account the call goes out on: the diverting user's when the call is diverted
    Registration reg = null;
    for(Registration r : registrations.values())
      if(reg == null || diverterHost != null && diverterHost.equals(r.getRegisteredUser() + "@" + r.getRegisteredAddress()))
        reg = r;
    // reginfo: the caller is the registered user, otherwise origin (user or user@host)
    boolean registered = reg != null && (reginfo || origin == null || origin.length() == 0);
    String user = registered ? reg.getRegisteredUser() : origin != null && origin.length() > 0 ? origin : "anonymous";
    String fromHost = registered ? reg.getFromURI().getHost() : service != null ? service.getHost() : target.getHost();
    if(user.indexOf('@') != -1)
    {
      fromHost = user.substring(user.indexOf('@') + 1);
      user = user.substring(0, user.indexOf('@'));
    }
    String calledAddress;
    Request request;
    String local;
    AddressHeader route = null;
    if(proxy != null && proxy.length() > 0)
    {
      SipURI pu = (SipURI)sipAddressFactory.createURI("sip:" + proxy.substring(proxy.indexOf('@') + 1)
        + ";transport=" + getTransport().toLowerCase() + ";lr");
      route = sipHeaderFactory.createRouteHeader(sipAddressFactory.createAddress(pu));
      calledAddress = pu.getHost();
    }
    else
      calledAddress = target.getHost();
    local = router != null && router.length() > 0 ? router : getLocalInetAddress(calledAddress, true).getHostAddress();
    int p = local.indexOf(':');
    local = p == -1 ? local : local.substring(0, p);
    ArrayList via = new ArrayList();
    via.add(createVia(local));
    FromHeader from = sipHeaderFactory.createFromHeader(sipAddressFactory.createAddress(displayName,
      sipAddressFactory.createSipURI(user, fromHost)), createTag());
    ToHeader to = sipHeaderFactory.createToHeader(sipAddressFactory.createAddress(target), null);
    request = new Request(target, "INVITE", new CallIdHeader(createCallId()), sipHeaderFactory.createCSeqHeader(1, "INVITE"),
      from, to, via, sipHeaderFactory.createMaxForwardsHeader(70));
    if(route != null)
      request.addHeader(route);
    addOutboundRouteHeaders(request);
    request.addHeader(createContact(user, local));
    request.addHeader(sipHeaderFactory.createAllowHeader(ALLOW));
    request.addHeader(sipHeaderFactory.createUserAgentHeader(userAgent));
    SipCall call = new SipCall(request, null, SipCall.OUTGOING, calledAddress);
    call.setRouterAddress(router);
    if(reg != null)
    {
      call.setUsername(reg.getUserLogin());
      call.setPassword(reg.getUserPassword());
    }
    return call;
  }

  public void sendInvite(SipPort port, SipCall call, int t0)
    throws Exception
  {
    callPorts.put(call.getCallId(), port);
    sendRequest(call, call.getLocalSDPInfo().encode());
  }

  /**
   * A request inside the call's dialog: remote target, tags and route as the dialog has them.
   */
  public Request createRequest(String method, int seq, SipCall call)
    throws Exception
  {
    boolean out = call.getDirection() == SipCall.OUTGOING;
    Address local = out ? call.getFromHeader().getAddress() : call.getToHeader().getAddress();
    Address remote = out ? call.getToHeader().getAddress() : call.getFromHeader().getAddress();
    URI target = call.getRemoteURI() != null ? call.getRemoteURI() : remote.getURI();
    if(!(target instanceof SipURI))
      target = serviceUri();
    String host = localHost(call);
    ArrayList via = new ArrayList();
    via.add(createVia(host));
    Request r = new Request((SipURI)target, method, new CallIdHeader(call.getCallId()), sipHeaderFactory.createCSeqHeader(seq, method),
      sipHeaderFactory.createFromHeader(local, call.getLocalTag()), sipHeaderFactory.createToHeader(remote, call.getRemoteTag()),
      via, sipHeaderFactory.createMaxForwardsHeader(70));
    addOutboundRouteHeaders(r);
    if(!method.equals("ACK") && !method.equals("CANCEL"))
      r.addHeader(createContact(call.getLocalParty(), host));
    r.addHeader(sipHeaderFactory.createUserAgentHeader(userAgent));
    return r;
  }

  /**
   * Makes the call's request the INVITE of the redundancy info a peer sent for this call (its
   * request text), on a new branch, to take the dialog over.
   */
  public void createRequest(SipCall call, String targetInfo)
    throws Exception
  {
    Request r = (Request)readMessage(targetInfo);
    ViaHeader via = (ViaHeader)r.getHeader("Via");
    r.removeHeader("Via");
    r.addHeader(createVia(via.getHost()));
    call.setSeqNumber(r.getSequenceNumber());
    call.setRequest(r);
  }

  private static Message readMessage(String text)
    throws Exception
  {
    return SipStack.readMessage(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), false);
  }

  private boolean sendInDialog(SipCall call, String method, String type, String subType, byte[] content, Header... headers)
  {
    try
    {
      call.setSeqNumber(call.getSeqNumber() + 1);
      Request r = createRequest(method, call.getSeqNumber(), call);
      for(Header h : headers)
        if(h != null)
          r.addHeader(h);
      setContent(r, type, subType, content);
      Transaction t = sendRequest(r);
      if(method.equals("INVITE"))
        call.setTransaction(t);
      return true;
    }
    catch(Exception e)
    {
      ResourceStore.error("SIP " + method + " " + call.getCallId(), e);
      return false;
    }
  }

  public boolean sendReInvite(SipCall call)
  {
    return sendInDialog(call, "INVITE", "application", "sdp", call.getLocalSDPInfo().encode());
  }

  public boolean sendUpdate(SipCall call)
  {
    return sendInDialog(call, "UPDATE", "application", "sdp", call.getLocalSDPInfo().encode());
  }

  public void sendBye(SipCall call)
  {
    sendInDialog(call, "BYE", null, null, null);
  }

  public void sendInfo(SipCall call, String type, String subType, String content)
  {
    sendInDialog(call, "INFO", type, subType, content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * NOTIFY of event, with Subscription-State subState when given, and the content when given.
   */
  public void sendNotify(SipCall call, String event, String subState, String content, String type, String subType)
    throws Exception
  {
    sendInDialog(call, "NOTIFY", type, subType, content == null ? null : content.getBytes(StandardCharsets.UTF_8),
      sipHeaderFactory.createHeader("Event", event),
      subState == null ? null : sipHeaderFactory.createHeader("Subscription-State", subState));
  }

  /**
   * An unsolicited NOTIFY (no subscription).
   */
  public void sendNotify(SipCall call, String event, String content, String type, String subType)
    throws Exception
  {
    sendNotify(call, event, null, content, type, subType);
  }

  /**
   * Asks the call's peer to replace the other call (attended transfer, RFC 3515 and 3891).
   */
  public void sendRefer(SipCall call, SipCall target)
    throws Exception
  {
    URI uri = target.getRemoteURI() != null ? target.getRemoteURI() : target.getRemoteAddressURI();
    String replaces = target.getCallId() + "%3Bto-tag%3D" + target.getRemoteTag() + "%3Bfrom-tag%3D" + target.getLocalTag();
    sendInDialog(call, "REFER", null, null, null, sipHeaderFactory.createHeader("Refer-To", "<" + uri + "?Replaces=" + replaces + ">"),
      sipHeaderFactory.createHeader("Referred-By", "<" + sipAddressFactory.createSipURI(call.getLocalParty(), call.getLocalHost()) + ">"));
  }

  /**
   * ACK of a 2xx (a transaction of its own); it is sent again if the 2xx comes again.
   */
  public void sendAck(SipCall call, byte[] sdp, int seq)
  {
    try
    {
      Request ack = createRequest("ACK", seq, call);
      setContent(ack, "application", "sdp", sdp);
      sendRequest(ack);
      if(call.getTransaction() != null)
        call.getTransaction().setAck(ack);
    }
    catch(Exception e)
    {
      ResourceStore.error("SIP ACK " + call.getCallId(), e);
    }
  }

  /**
   * CANCEL of the call's pending INVITE: same request URI, branch, Call-ID, From and To.
   */
  public void sendCancel(SipCall call)
  {
    if(call == null)
      return;
    try
    {
      Request invite = call.getRequest();
      Request cancel = copyRequest(invite, "CANCEL", new ToHeader(invite.getTo().getAddress(), null));
      sendRequest(cancel);
    }
    catch(Exception e)
    {
      ResourceStore.error("SIP CANCEL " + call.getCallId(), e);
    }
  }

  /**
   * method (CANCEL, or the ACK of a failure) for request's transaction: its request URI, top Via,
   * Call-ID, From, Routes and CSeq number.
   */
  private Request copyRequest(Request request, String method, ToHeader to)
  {
    ArrayList via = new ArrayList();
    via.add(request.getHeader("Via"));
    Request r = new Request((SipURI)request.getRequestURI(), method, new CallIdHeader(request.getCallId()),
      sipHeaderFactory.createCSeqHeader(request.getSequenceNumber(), method), request.getFrom(), to, via,
      sipHeaderFactory.createMaxForwardsHeader(70));
    for(ListIterator it = request.getHeaders("Route"); it.hasNext(); )
      r.addHeader((Header)it.next());
    return r;
  }

  // ****************  responses

  public Response createResponse(int code, Request request)
  {
    String reason = "";
    for(int i = 0; i < REASONS.length; i++)
      if(REASONS[i][0].equals(String.valueOf(code)))
        reason = REASONS[i][1];
    Response r = new Response(code, reason);
    for(ListIterator it = request.getHeaders("Via"); it.hasNext(); )
      r.addHeader((Header)it.next());
    r.addHeader(request.getHeader("From"));
    ToHeader to = request.getTo();
    if(code > 100 && to.getTag() == null)
    {
      SipPort port = callPorts.get(request.getCallId());
      SipCall call = port != null ? port.getCall(request.getCallId()) : getQueuedCall(request.getCallId());
      to = new ToHeader(to.getAddress(), call != null && call.getLocalTag() != null ? call.getLocalTag() : createTag());
    }
    r.addHeader(to);
    r.addHeader(request.getHeader("Call-ID"));
    r.addHeader(request.getHeader("CSeq"));
    if(request.getHeader("Session-Expires") != null)
      r.addHeader(request.getHeader("Session-Expires"));
    r.addHeader(sipHeaderFactory.createHeader("Server", userAgent));
    if(code == 405)
      r.addHeader(sipHeaderFactory.createAllowHeader(ALLOW));
    return r;
  }

  public Response createResponse(int code, Request request, ContentTypeHeader type, byte[] content)
  {
    Response r = createResponse(code, request);
    r.setContentType(type);
    r.setContent(content);
    return r;
  }

  public boolean sendResponse(int code, SipCall call)
  {
    return sendResponse(code, call, (String)null);
  }

  /**
   * A response to the call's INVITE. 18x and 2xx carry the call's local SDP, when it has one, and
   * a Contact (at router, when given).
   */
  public boolean sendResponse(int code, SipCall call, String router)
  {
    byte[] sdp = code > 100 && code < 300 && call.getLocalSDPInfo() != null ? call.getLocalSDPInfo().encode() : null;
    return sendResponse(code, call, call.getRequest(), (ServerTransaction)call.getTransaction(), sdp, router);
  }

  public boolean sendResponse(int code, SipCall call, Request request, ServerTransaction transaction, byte[] content)
  {
    return sendResponse(code, call, request, transaction, content, null);
  }

  /**
   * Code 0 sends nothing: the call is only let go.
   */
  private boolean sendResponse(int code, SipCall call, Request request, ServerTransaction transaction, byte[] content, String router)
  {
    if(code == 0)
    {
      removeCall(call.getCallId());
      return true;
    }
    try
    {
      Response r = createResponse(code, request);
      if(code > 100 && code < 300)
      {
        String host = router != null && router.length() > 0 ? router.split(":")[0] : localHost(call);
        r.addHeader(createContact(call.getLocalParty(), host));
        r.addHeader(sipHeaderFactory.createAllowHeader(ALLOW));
        setContent(r, "application", "sdp", content);
      }
      transaction.sendResponse(r);
      if(code >= 300 && request == call.getRequest())
        removeCall(call.getCallId());
      return true;
    }
    catch(Exception e)
    {
      ResourceStore.error("SIP response " + code + " " + call.getCallId(), e);
      return false;
    }
  }

  // ****************  calls

  private SipCall getQueuedCall(String callId)
  {
    synchronized(incomingCalls)
    {
      for(SipCall c : incomingCalls)
        if(c.getCallId().equals(callId))
          return c;
    }
    return null;
  }

  /**
   * The first waiting incoming call, now the port's; null when none waits.
   */
  public SipCall getIncomingCall(SipPort port)
  {
    synchronized(incomingCalls)
    {
      if(incomingCalls.isEmpty())
        return null;
      SipCall call = incomingCalls.remove(0);
      callPorts.put(call.getCallId(), port);
      return call;
    }
  }

  public void removeCall(String callId)
  {
    callPorts.remove(callId);
  }

  public String getCalledParty(SipCall call)
  {
    String s = call.getCalledParty();
    return s != null ? s : "";
  }

  /**
   * The Contact URI of the registration of the user number.
   */
  public SipURI getContactUri(String number)
  {
    for(Registration r : registrations.values())
      if(number.equals(r.getRegisteredUser()))
        return r.getContactURI();
    return null;
  }

  /**
   * The port whose call a Refer-To's Replaces names.
   */
  public SipPort getReferredPort(SipURI uri)
  {
    String s = uri.toString();
    int p = s.indexOf("Replaces=");
    if(p == -1)
      return null;
    s = s.substring(p + 9);
    p = s.indexOf("%3B");
    if(p == -1)
      p = s.indexOf(';');
    return callPorts.get(java.net.URLDecoder.decode(p == -1 ? s : s.substring(0, p), StandardCharsets.UTF_8));
  }

  public void onRemoteAnswer()
  {
    if(listener != null)
      listener.incomingCallRemoteAnswer();
  }

  /**
   * A SIP MESSAGE from one user to another at the registrar; the result is its id, which the
   * listener's processResponse and processTimeout get back.
   */
  public String sendMessage(String from, String to, byte[] content, String type, String subType)
    throws Exception
  {
    SipURI service = serviceUri();
    if(service == null)
      throw new Exception("Not registered");
    SipURI target = to.indexOf('@') != -1 ? sipAddressFactory.createSipURI(to.substring(0, to.indexOf('@')), to.substring(to.indexOf('@') + 1))
      : sipAddressFactory.createSipURI(to, service.getHost());
    if(to.indexOf('@') == -1 && service.getPort() != -1)
      target.setPort(service.getPort());
    if(!"UDP".equals(getTransport()))
      target.setTransportParam(getTransport());
    String local = getLocalInetAddress(target.getHost(), true).getHostAddress();
    ArrayList via = new ArrayList();
    via.add(createVia(local));
    String callId = createCallId();
    Request r = new Request(target, "MESSAGE", new CallIdHeader(callId), sipHeaderFactory.createCSeqHeader(1, "MESSAGE"),
      sipHeaderFactory.createFromHeader(sipAddressFactory.createAddress(sipAddressFactory.createSipURI(from, service.getHost())), createTag()),
      sipHeaderFactory.createToHeader(sipAddressFactory.createAddress(target), null), via, sipHeaderFactory.createMaxForwardsHeader(70));
    addOutboundRouteHeaders(r);
    r.addHeader(sipHeaderFactory.createUserAgentHeader(userAgent));
    setContent(r, type, subType, content);
    sendRequest(r);
    return callId;
  }

  // ****************  received

  private void processRequest(Request request, ServerTransaction st)
    throws Exception
  {
    String method = request.getMethod();
    SipPort port = callPorts.get(request.getCallId());
    if(port != null && port.getCall(request.getCallId()) != null)
    {
      Response r = port.processRequest(request, st);
      if(r != null && st != null)
        st.sendResponse(r);
      if(method.equals("BYE"))
        removeCall(request.getCallId());
      return;
    }
    if(method.equals("ACK"))
      return;
    SipCall queued = getQueuedCall(request.getCallId());
    if(queued != null && (method.equals("CANCEL") || method.equals("BYE")))
    {
      incomingCalls.remove(queued);
      st.sendResponse(createResponse(200, request));
      sendResponse(487, queued);
      if(listener != null)
      {
        Hashtable info = new Hashtable();
        queued.setCallInfo(info);
        listener.incomingCallLost(new CallInfo(info));
      }
      return;
    }
    if(method.equals("INVITE") && request.getTo().getTag() == null)
    {
      SipCall call = new SipCall(request, st, SipCall.INCOMING, null);
      call.setLocalTag(createTag());
      st.sendResponse(createResponse(100, request));
      incomingCalls.add(call);
      if(listener != null)
        listener.incomingCallPresent();
      return;
    }
    if(method.equals("MESSAGE"))
    {
      int code = listener != null ? listener.processMessage(new MimeMessage(request.getContentBytes())) : 0;
      st.sendResponse(createResponse(code > 0 ? code : 200, request));
      return;
    }
    if(method.equals("OPTIONS"))
    {
      Response r = createResponse(200, request);
      r.addHeader(sipHeaderFactory.createAllowHeader(ALLOW));
      st.sendResponse(r);
      return;
    }
    st.sendResponse(createResponse(ALLOW.indexOf(method) != -1 ? 481 : 405, request));
  }

  private void processResponse(Response response, Transaction t)
    throws Exception
  {
    String method = response.getCSeq().getMethod(), callId = response.getCallId();
    int code = response.getStatusCode();
    if(method.equals("REGISTER"))
    {
      for(ListIterator it = response.getHeaders("Service-Route"); code == 200 && it.hasNext(); )
      {
        if(it.previousIndex() == -1)
          serviceRoute.clear();
        serviceRoute.add(sipAddressFactory.createAddress(it.next().toString()));
      }
      Registration reg = findRegistration(callId);
      if(reg != null)
        reg.processResponse(response);
      return;
    }
    if(method.equals("MESSAGE"))
    {
      if(code >= 200 && listener != null)
        listener.processResponse(callId, code);
      return;
    }
    if(method.equals("BYE"))
      removeCall(callId);
    SipPort port = callPorts.get(callId);
    SipCall call = port != null ? port.getCall(callId) : null;
    if(call == null || t == null)
      return;
    if(method.equals("INVITE"))
    {
      if(code >= 300)
        stack.sendRequest(copyRequest(t.getRequest(), "ACK", response.getTo()), getHop(t.getRequest()));
      if((code == 401 || code == 407) && authorize(call, response, t))
        return;
      if(code > 100 && code < 300 && call.getDirection() == SipCall.OUTGOING)
      {
        if(response.getTo().getTag() != null)
          call.setRemoteTag(response.getTo().getTag());
        ContactHeader contact = (ContactHeader)response.getHeader("Contact");
        if(contact != null && contact.getAddress().getURI() instanceof SipURI)
          call.setRemoteContactAddress((SipURI)contact.getAddress().getURI());
        call.setRemoteInfo(response);
      }
      port.processResponse(response, code, code >= 200 && code < 300);
      if(code >= 300 && t.getRequest() == call.getRequest())
        removeCall(callId);
    }
    else if(method.equals("INFO"))
      port.processResponse(response);
    else if(method.equals("UPDATE") || method.equals("REFER"))
      port.processResponse(response, code, false);
  }

  /**
   * Sends the INVITE again with credentials for the challenge: the call's proxy login for 407
   * when set, else its user name. A challenge to an INVITE that had credentials is not answered.
   */
  private boolean authorize(SipCall call, Response response, Transaction t)
    throws Exception
  {
    Request old = t.getRequest();
    boolean proxy = response.getStatusCode() == 407;
    WWWAuthenticateHeader challenge = (WWWAuthenticateHeader)response.getHeader(proxy ? "Proxy-Authenticate" : "WWW-Authenticate");
    if(challenge == null || old.hasHeader(proxy ? "Proxy-Authorization" : "Authorization"))
      return false;
    String user = proxy && call.getProxyLogin() != null ? call.getProxyLogin() : call.getUsername();
    String pass = proxy && call.getProxyLogin() != null ? call.getProxyPassword() : call.getPassword();
    if(user == null)
      return false;
    Request r = readRequest(old);
    r.removeHeader("Via");
    r.addHeader(createVia(((ViaHeader)old.getHeader("Via")).getHost()));
    call.setSeqNumber(old.getSequenceNumber() + 1);
    r.addHeader(sipHeaderFactory.createCSeqHeader(call.getSeqNumber(), old.getMethod()));
    addAuthorizationHeader(r, challenge, user, pass == null ? "" : pass);
    if(old == call.getRequest())
      call.setRequest(r);
    call.setTransaction(sendRequest(r));
    return true;
  }

  private static Request readRequest(Request r)
    throws Exception
  {
    return (Request)readMessage(r.toString());
  }

  private Registration findRegistration(String callId)
  {
    for(Registration r : registrations.values())
      if(r.getCallId().equals(callId))
        return r;
    for(Registration r : registrationAddresses.values())
      if(r.getCallId().equals(callId))
        return r;
    return pending.get(callId);
  }

  /**
   * A registration whose first REGISTER is on its way, found by its Call-ID until addRegistration.
   */
  public void addPendingRegistration(Registration reg)
  {
    pending.put(reg.getCallId(), reg);
  }

  private void processTimeout(Transaction t)
  {
    String method = t.getMethod(), callId = t.getCallId();
    if(method.equals("REGISTER"))
    {
      Registration reg = findRegistration(callId);
      if(reg != null)
        reg.processTimeout();
    }
    else if(method.equals("MESSAGE"))
    {
      if(listener != null)
        listener.processTimeout(callId);
    }
    else if(method.equals("INVITE"))
    {
      SipPort port = callPorts.get(callId);
      if(port != null)
        port.processTimeout(callId);
    }
  }

  /**
   * A lost connection to a registrar wakes its registration, which registers again at once.
   */
  private void connectionLost(String host)
  {
    for(Registration r : registrations.values().toArray(new Registration[0]))
      if(r.getRegisteredAddress() != null && (host.equals(r.getRegisteredAddress()) || addressOf(host).equals(addressOf(r.getRegisteredAddress()))))
        r.processTimeout();
  }

  private static String addressOf(String host)
  {
    try
    {
      return InetAddress.getByName(host).getHostAddress();
    }
    catch(Exception e)
    {
      return host;
    }
  }

  class Stack extends SipStack
  {
    Stack(String transport, int port, String proxy)
      throws Exception
    {
      super(transport, port, proxy, true);
    }

    protected void processRequest(Request request, ServerTransaction transaction)
    {
      try
      {
        SipEndpoint.this.processRequest(request, transaction);
      }
      catch(Exception e)
      {
        ResourceStore.error("SIP request " + request.getMethod() + " " + request.getCallId(), e);
      }
    }

    protected void processResponse(Response response, Transaction transaction)
    {
      try
      {
        SipEndpoint.this.processResponse(response, transaction);
      }
      catch(Exception e)
      {
        ResourceStore.error("SIP response " + response.getStatusCode() + " " + response.getCallId(), e);
      }
    }

    protected void processTimeout(Transaction transaction)
    {
      SipEndpoint.this.processTimeout(transaction);
    }

    public void onConnectionLost(String host)
    {
      connectionLost(host);
    }
  }
}
