/*
 * Holds the state of one SIP call, derived from the request that opened it. The constructor routes
 * an incoming request through parseIncomingRequest, which reads the local side from the
 * Request-URI and To, the remote side from From, Contact and the top Via, and redirection data
 * from Diversion headers. An outgoing request goes through parseOutgoingRequest, which reads the
 * remote side from the Request-URI and To and the local side from From and Contact. Later setters
 * update tags, the contact, routing, SDP and credentials. Direction-aware getters map local and
 * remote fields onto calling and called roles, and setCallInfo exports the collected data as
 * "cti." and "sip." entries.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.TelURL;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ServerHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.Transaction;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

public class SipCall {

    /**
     * Direction codes; the constructor parses any value other than INCOMING as an outgoing
     * request.
     */
    public final static int INCOMING = 1;
    public final static int OUTGOING = 2;
    private Request request;
    private ToHeader toHeader;
    private FromHeader fromHeader;
    private ContactHeader contactHeader;
    private Transaction transaction;
    private long timestamp;
    private int direction;
    private String localName;
    private String localUser;
    private String localHost;
    private String remoteUser;
    private String remoteHost;
    private String remoteName;
    private URI remoteSipAddress;
    private String remoteLogin;
    private String remoteAddress;
    private String toUser;
    private String toHost;
    /**
     * For incoming calls remoteTag comes from the From tag; for outgoing calls localTag does.
     */
    private String localTag;
    private String remoteTag;
    private int remotePort;
    private InetAddress contactAddress;
    private int contactPort;
    private String transport;
    /**
     * Built only by setRemoteContactAddress, as user@host with ":port" appended when the contact
     * has a positive port.
     */
    private String regKey;
    private AuthorizationHeader auth;
    /**
     * For incoming calls this starts 25 above the received CSeq; for outgoing calls it starts at
     * the request's own CSeq.
     */
    private int seqNumber;
    private String user;
    private String pass;
    private String routerAddress;
    private String proxyLogin;
    private String proxyPassword;
    /**
     * Created lazily on the first addAlternateCall, so getAlternateCalls returns null until then.
     */
    private Hashtable altCalls;
    /**
     * The three redirection fields hold the Diversion header with the highest counter.
     */
    private String redirectionNumber;
    private String redirectionHost;
    private String redirectionReason;
    /**
     * Set either when the To user or host differs from the Request-URI, or from a Diversion header
     * with counter 0 or 1.
     */
    private String originalCalledUser;
    private String originalCalledHost;
    private String originalRedirectionReason;
    private String receivedAddress;
    private int receivedPort;
    private ViaHeader localViaHeader;
    private SipURI remoteURI;
    private UserAgentHeader userAgentHeader;
    private ServerHeader serverHeader;
    /**
     * Becomes true once setRemoteContactAddress has run and is never reset.
     */
    private boolean remoteContactAddress;
    private SdpInfo localSDPInfo;
    private SdpInfo remoteSDPInfo;

    /**
     * calledAddress is used only for outgoing calls. To and From must be present, and outgoing
     * requests also need a Contact, because parseOutgoingRequest dereferences it.
     */
    public SipCall(Request request, Transaction transaction, int direction, String calledAddress)
            throws UnknownHostException {
        this.timestamp = System.currentTimeMillis();
        this.request = request;
        this.transaction = transaction;
        this.direction = direction;
        this.toHeader = (ToHeader)request.getHeader("To");
        this.fromHeader = (FromHeader)request.getHeader("From");
        this.contactHeader = (ContactHeader)request.getHeader("Contact");
        if (direction == INCOMING) {
            parseIncomingRequest();
        } else {
            parseOutgoingRequest();
            // remoteURI is only set by parseOutgoingRequest, so the fallback to the Request-URI
            // host depends on that call running first. The lookup can block on DNS and throws
            // UnknownHostException.
            if (calledAddress == null) {
                calledAddress = remoteURI.getHost();
            }
            contactAddress = InetAddress.getByName(calledAddress);
        }
    }

    private void parseIncomingRequest()
            throws UnknownHostException {
        // The Request-URI names the local party. A TelURL supplies only a number, so localHost
        // stays null in that case.
        URI requestURI = request.getRequestURI();

        if (requestURI instanceof SipURI) {
            SipURI sipURL = (SipURI)requestURI;
            localUser = sipURL.getUser();
            localHost = sipURL.getHost();
        } else if (requestURI instanceof TelURL) {
            TelURL telURL = (TelURL)requestURI;
            localUser = telURL.getPhoneNumber();
        }

        URI uri = toHeader.getAddress().getURI();

        if (uri instanceof SipURI) {
            SipURI sipURL = (SipURI)uri;
            toUser = sipURL.getUser();
            // A To user that differs from the Request-URI user is kept as the original called
            // number. If localUser is null, nothing is recorded.
            if (localUser != null && !localUser.equals(toUser)) {
                originalCalledUser = toUser;
            }
            toHost = sipURL.getHost();
            // With a null localHost (for example from a TelURL Request-URI), any SIP To host is
            // recorded as the original called host.
            if (localHost == null || !localHost.equals(toHost)) {
                originalCalledHost = toHost;
            }
        } else if (uri instanceof TelURL) {
            TelURL telURL = (TelURL)uri;
            toUser = telURL.getPhoneNumber();
            if (localUser != null && !localUser.equals(toUser)) {
                originalCalledUser = toUser;
            }
        }

        localName = toHeader.getAddress().getDisplayName();
        remoteName = fromHeader.getAddress().getDisplayName();
        remoteSipAddress = fromHeader.getAddress().getURI();
        remoteTag = fromHeader.getTag();

        if (remoteSipAddress instanceof SipURI) {
            remoteUser = ((SipURI)remoteSipAddress).getUser();
            remoteHost = ((SipURI)remoteSipAddress).getHost();
        } else if (remoteSipAddress instanceof TelURL) {
            remoteUser = ((TelURL)remoteSipAddress).getPhoneNumber();
        }
        // Normalised to an empty string so that incoming calls never expose a null remote party.
        if (remoteUser == null) {
            remoteUser = "";
        }
        if (contactHeader != null) {
            // The cast assumes the Contact URI is a SipURI. This also fills remoteURI,
            // contactAddress, contactPort and regKey, using the localUser that was set above.
            setRemoteContactAddress((SipURI)contactHeader.getAddress().getURI());
        }
        // The top Via gives the transport and the sender's own view of its host and port. A port
        // of -1 means none was given, so the transport's default port is used instead.
        ViaHeader via = (ViaHeader)request.getHeader("Via");
        transport = via.getTransport();
        remoteAddress = via.getHost();
        remotePort = via.getPort();
        if (remotePort == -1) {
            remotePort = SipEndpoint.getDefaultPort(transport);
        }
        receivedPort = request.getReceivedPort();
        receivedAddress = request.getReceivedAddress();

        seqNumber = request.getSequenceNumber() + 25;
        userAgentHeader = (UserAgentHeader)request.getHeader("User-Agent");
        serverHeader = (ServerHeader)request.getHeader("Server");
        // Each Diversion value is parsed by hand; for example
        // "<sip:1000@hostA>;reason=busy;counter=1" gives number "1000", host "hostA", reason
        // "busy" and counter 1.
        ListIterator it = request.getHeaders("Diversion");
        // Starting at -1 makes the first well-formed header always win, even when it has no
        // counter and so counts as 0.
        int maxCounter = -1;
        if (it != null && it.hasNext()) {
            do {
                String s = it.next().toString();
                int i = s.indexOf('<');
                int j = s.indexOf('>');
                if (i != -1 && j != -1) {
                    // Takes the text between the first '<' and the first '>', then drops
                    // everything up to the first ':' so the scheme is removed.
                    String number = s.substring(i + 1, j);
                    int k = number.indexOf(':');
                    if (k != -1) {
                        number = number.substring(k + 1);
                    }
                    String host = null;
                    k = number.indexOf('@');
                    if (k != -1) {
                        host = number.substring(k + 1);
                        number = number.substring(0, k);
                    }
                    String reason = null;
                    k = s.indexOf("reason=");
                    if (k != -1) {
                        // The reason runs from just after "reason=" up to the next ';' or the end
                        // of the value, and is trimmed.
                        reason = s.substring(k + 7).trim();
                        k = reason.indexOf(";");
                        if (k != -1) {
                            reason = reason.substring(0, k).trim();
                        }
                    }
                    int counter = 0;
                    k = s.indexOf("counter=");
                    if (k != -1) {
                        String tmp = s.substring(k + 8).trim();
                        k = tmp.indexOf(";");
                        if (k != -1) {
                            tmp = tmp.substring(0, k).trim();
                        }
                        // A counter that is missing or cannot be parsed stays at 0, so the header
                        // counts as a first diversion.
                        try {
                            counter = Integer.parseInt(tmp);
                        } catch (Exception e) {
                        }
                    }
                    // A counter of 0 or 1 marks the first diversion. If its number already matches
                    // the original called user, only its reason is taken; if no original called
                    // user is known yet, the whole entry is adopted.
                    if (counter <= 1) {
                        if (number.equals(originalCalledUser)) {
                            originalRedirectionReason = reason;
                        } else if (originalCalledUser == null) {
                            originalCalledUser = number;
                            originalCalledHost = host;
                            originalRedirectionReason = reason;
                        }
                    }
                    // The comparison is strict, so among headers with equal counters the earliest
                    // one is kept.
                    if (counter > maxCounter) {
                        redirectionNumber = number;
                        redirectionHost = host;
                        redirectionReason = reason;
                        maxCounter = counter;
                    }
                }
            } while (it.hasNext());
        } else {
            request.getHeaders("History-Info");
        }
        auth = (AuthorizationHeader)request.getHeader("Authorization");
    }

    private void parseOutgoingRequest()
            throws UnknownHostException {

        // The cast requires an outgoing Request-URI to be a SipURI. Its port becomes the contact
        // port until setRemoteContactAddress replaces it.
        remoteURI = (SipURI)request.getRequestURI();
        contactPort = remoteURI.getPort();
        localViaHeader = (ViaHeader)request.getHeader("Via");
        remoteSipAddress = toHeader.getAddress().getURI();
        localTag = fromHeader.getTag();
        seqNumber = request.getSequenceNumber();
        remoteName = toHeader.getAddress().getDisplayName();
        localName = fromHeader.getAddress().getDisplayName();
        // The local user and host come from the Contact URI rather than from From.
        SipURI lu = (SipURI)contactHeader.getAddress().getURI();
        localUser = lu.getUser();
        localHost = lu.getHost();
        if (remoteSipAddress instanceof SipURI) {
            remoteUser = ((SipURI)remoteSipAddress).getUser();
            remoteHost = ((SipURI)remoteSipAddress).getHost();
        } else if (remoteSipAddress instanceof TelURL) {
            remoteUser = ((TelURL)remoteSipAddress).getPhoneNumber();
        }
    }

    /**
     * The map is keyed by Call-ID, so adding a second call with the same Call-ID replaces the
     * first.
     */
    public void addAlternateCall(SipCall call) {
        if (altCalls == null) {
            altCalls = new Hashtable();
        }
        altCalls.put(call.getCallId(), call);
    }

    public Hashtable getAlternateCalls() {
        return altCalls;
    }

    public void setLocalSDPInfo(SdpInfo sdpInfo) {
        localSDPInfo = sdpInfo;
    }

    public SdpInfo getLocalSDPInfo() {
        return localSDPInfo;
    }

    public void setRemoteSDPInfo(SdpInfo sdpInfo) {
        remoteSDPInfo = sdpInfo;
    }

    public SdpInfo getRemoteSDPInfo() {
        return remoteSDPInfo;
    }

    public long getTimeStamp() {
        return timestamp;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public SipURI getRemoteURI() {
        return remoteURI;
    }

    public URI getRemoteAddressURI() {
        return remoteSipAddress;
    }

    public boolean hasRemoteContactAddress() {
        return remoteContactAddress;
    }

    /**
     * Hosts ending in ".invalid" are not resolved, so contactAddress keeps its previous value. For
     * example, localUser "1000", host "hostB" and port 5070 give the regKey "1000@hostB:5070".
     */
    public void setRemoteContactAddress(SipURI sipURL)
            throws UnknownHostException {
        remoteContactAddress = true;
        remoteURI = sipURL;
        String host = remoteURI.getHost();
        if (!host.endsWith(".invalid")) {
            contactAddress = InetAddress.getByName(host);
        }
        contactPort = remoteURI.getPort();
        if (localUser != null) {
            regKey = localUser + "@" + remoteURI.getHost();
            if (contactPort > 0) {
                regKey += ":" + contactPort;
            }
        }
    }

    public AuthorizationHeader getAuthorizationHeader() {
        return auth;
    }

    public void setAuthorizationHeader(AuthorizationHeader auth) {
        this.auth = auth;
    }

    public String getRegKey() {
        return regKey;
    }

    /**
     * Prefers the User-Agent product over the Server product, and returns "" when neither header
     * was seen.
     */
    public String getRemoteUserAgent() {
        String s = "";
        if (userAgentHeader != null) {
            s = userAgentHeader.getProduct();
        } else if (serverHeader != null) {
            s = serverHeader.getProduct();
        }
        return s.trim();
    }

    /**
     * Both headers are overwritten with whatever the response carries, replacing those taken from
     * the request.
     */
    public void setRemoteInfo(Response response) {
        userAgentHeader = (UserAgentHeader)response.getHeader("User-Agent");
        serverHeader = (ServerHeader)response.getHeader("Server");
    }

    /**
     * Besides updating the field, the tag is written onto the stored To header.
     */
    public void setRemoteTag(String tag)
            throws ParseException {
        remoteTag = tag;
        toHeader.setTag(remoteTag);
    }

    /**
     * This tag is also written onto the stored To header, the same header that setRemoteTag writes
     * to.
     */
    public void setLocalTag(String tag)
            throws ParseException {
        localTag = tag;
        toHeader.setTag(localTag);
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public String getLocalTag() {
        return localTag;
    }

    public String getLocalParty() {
        return localUser;
    }

    public String getLocalHost() {
        return localHost;
    }

    public String getRemoteParty() {
        return remoteUser;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * Incoming calls map remote fields to the calling side; outgoing calls map local fields to it.
     * The getters below follow the same rule.
     */
    public String getCallingParty() {
        return direction == INCOMING ? remoteUser : localUser;
    }

    public String getCalledParty() {
        return direction == INCOMING ? localUser : remoteUser;
    }

    public String getCallingName() {
        return direction == INCOMING ? remoteName : localName;
    }

    public String getCalledName() {
        return direction == INCOMING ? localName : remoteName;
    }

    /**
     * Prefers the user part of remoteURI, which is the contact or the outgoing Request-URI, and
     * falls back to remoteUser when there is no URI or it has no user.
     */
    public String getConnectedParty() {
        String number = remoteURI == null ? remoteUser : remoteURI.getUser();
        return number == null ? remoteUser : number;
    }

    /**
     * Gives the same result as getCallingParty, but tests for OUTGOING instead of INCOMING.
     */
    public String getCallingPartyNumber() {
        return direction == OUTGOING ? localUser : remoteUser;
    }

    /**
     * Accepts digits with an optional leading '+'; "+4930" passes and "30a" fails. An empty string
     * or a lone "+" also passes.
     */
    private boolean isPhoneNumber(String s) {
        boolean digitsOnly = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i != 0 || c != '+') {
                if (c < '0' || c > '9') {
                    digitsOnly = false;
                    break;
                }
            }
        }
        return digitsOnly;
    }

    public String getCallingHost() {
        return direction == INCOMING ? remoteHost : localHost;
    }

    public String getCalledHost() {
        return direction == INCOMING ? localHost : remoteHost;
    }

    public String getReceivedAddress() {
        return receivedAddress;
    }

    public int getReceivedPort() {
        return receivedPort;
    }

    /**
     * Incoming calls use the packet source address first. Next comes routerAddress with any
     * ":port" removed, so "hostR:5060" resolves "hostR". Lookup failures fall through to
     * contactAddress, which may be null.
     */
    public InetAddress getRemoteAddress() {
        if (direction == INCOMING) {
            try {
                return InetAddress.getByName(receivedAddress);
            } catch (UnknownHostException e) {
            }
        }
        if (routerAddress != null) {
            int i = routerAddress.indexOf(':');
            String host = i == -1 ? routerAddress : routerAddress.substring(0, i);
            try {
                return InetAddress.getByName(host);
            } catch (UnknownHostException e) {
            }
        }
        return contactAddress;
    }

    /**
     * Incoming calls answer with the packet source port; outgoing calls use the contact port.
     */
    public int getRemotePort() {
        return direction == INCOMING ? receivedPort : contactPort;
    }

    public String getRouterAddress() {
        return routerAddress;
    }

    public void setRouterAddress(String address) {
        routerAddress = address;
    }

    public void setLocalParty(String s) {
        localUser = s;
    }

    public void setLocalHost(String s) {
        localHost = s;
    }

    public String getCallId() {
        return request.getCallId();
    }

    /**
     * Reads from the current request, so after setRequest it can differ from the To header
     * captured at construction.
     */
    public ToHeader getToHeader() {
        return request.getTo();
    }

    public FromHeader getFromHeader() {
        return request.getFrom();
    }

    public int getDirection() {
        return direction;
    }

    public int getSeqNumber() {
        return seqNumber;
    }

    public void setSeqNumber(int i) {
        seqNumber = i;
    }

    public void setUsername(String s) {
        user = s;
    }

    public void setPassword(String s) {
        pass = s;
    }

    public String getUsername() {
        return user;
    }

    public String getPassword() {
        return pass;
    }

    public void setProxyLogin(String s) {
        proxyLogin = s;
    }

    public void setProxyPassword(String s) {
        proxyPassword = s;
    }

    public String getProxyLogin() {
        return proxyLogin;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public ViaHeader getLocalViaHeader() {
        return localViaHeader;
    }

    public void setLocalViaHeader(ViaHeader via) {
        localViaHeader = via;
    }

    /**
     * A match against either the To user or the local user is remembered, so that setCallInfo can
     * export it as cti.RemoteHostLogin.
     */
    public boolean isLocalUser(String localLogin) {
        if (localLogin.equals(toUser) || localLogin.equals(localUser)) {
            remoteLogin = localLogin;
            return true;
        }
        return false;
    }

    public void setCallInfo(Hashtable params) {
        params.put("cti.CallID", request.getCallId());
        if (remoteLogin != null) {
            params.put("cti.RemoteHostLogin", remoteLogin);
        }
        // Relies on getRemoteAddress returning a resolved address at this point.
        params.put("cti.RemoteHost", getRemoteAddress().getHostAddress());
        params.put("cti.RemoteDevice", getRemoteUserAgent());
        if (originalCalledUser != null) {
            params.put("cti.OriginalCalledNumber", originalCalledUser);
        }
        if (originalCalledHost != null) {
            params.put("cti.OriginalCalledHost", originalCalledHost);
        }
        if (originalRedirectionReason != null) {
            params.put("cti.OriginalRedirectingReason", originalRedirectionReason);
        }
        if (redirectionNumber != null) {
            params.put("cti.RedirectingNumber", redirectionNumber);
        }
        if (redirectionHost != null) {
            params.put("cti.RedirectingHost", redirectionHost);
        }
        if (redirectionReason != null) {
            params.put("cti.RedirectingReason", redirectionReason);
        }
        String name = getCallingName();
        if (name != null) {
            // For incoming calls the calling name is left out when it merely repeats the caller's
            // number.
            if (direction == OUTGOING || !name.equals(remoteUser)) {
                params.put("cti.CallingName", name);
            }
        }
        name = getCalledName();
        if (name != null) {
            params.put("cti.CalledName", name);
        }
        name = getCallingHost();
        if (name != null) {
            params.put("cti.CallingHost", name);
        }
        name = getCalledHost();
        if (name != null) {
            params.put("cti.CalledHost", name);
        }
        if (direction == INCOMING) {
            // Extension headers are copied as "sip.<name>", except Diversion and History-Info,
            // which are already reflected in the redirection entries.
            List<Header> list = request.getExtensionHeaders();
            for (int i = 0; i < list.size(); i++) {
                Header hd = list.get(i);
                String hdName = hd.getHeaderName();
                if (!hdName.equals("Diversion") && !hdName.equals("History-Info")) {
                    params.put("sip." + hdName, hd.getValue());
                }
            }
            // The early returns leave routerAddress untouched. Both require the Via host to
            // resolve to the packet source address, and the ports to match or the transport to be
            // UDP. Then either the Via address is site-local, or a known contact address is not
            // site-local.
            if (!remoteAddress.endsWith(".invalid")) {
                try {
                    InetAddress viaAddress = InetAddress.getByName(remoteAddress);
                    if (viaAddress.getHostAddress().equals(receivedAddress)) {
                        if (receivedPort == remotePort || "UDP".equals(transport)) {
                            if (viaAddress.isSiteLocalAddress()) {
                                return;
                            }
                            if (contactAddress != null && !contactAddress.isSiteLocalAddress()) {
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            // Reached when those checks fail or the lookup throws; the packet source becomes the
            // router, for example "hostC:5062".
            routerAddress = receivedAddress + ":" + receivedPort;
        }
    }

    /**
     * Matches on the prefix of the remote product string from getRemoteUserAgent.
     */
    public boolean isSmileClient() {
        return getRemoteUserAgent().startsWith("Smile");
    }

    public void clear() {
    }

}
