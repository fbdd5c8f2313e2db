/*
 * Registers a SIP user with a server by sending REGISTER requests and tracks whether the binding
 * holds. getRegistrationResult makes one blocking attempt, and run, as a thread, keeps refreshing
 * until ttl drops to 0. Both send a request while holding the object's monitor and then wait in
 * waitForEvent. processResponse and processTimeout update the shared fields responseCode, status,
 * ttl and errorMessage, and wake the waiter when an outcome is known. processResponse answers
 * authentication challenges and redirects itself and leaves the waiter blocked, so a single wait
 * covers the whole exchange. cancelRegistration sets ttl to 0, which ends the loop and stops
 * further waits.
 */
package com.smile.telephony.sip;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.ExpiresHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ProxyAuthenticateHeader;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.header.UserAgentHeader;
import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.header.WWWAuthenticateHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.ArrayList;
import java.util.ListIterator;

import smile.util.ResourceStore;

public class Registration extends Thread {
    /**
     * In milliseconds. run divides it by 1000, so it takes part in its seconds arithmetic as 60.
     */
    public final static int REQUEST_TIMEOUT = 60000;
    /**
     * Status moves from NOT_REGISTERED to AUTHORIZATION on a challenge and to REGISTERED on a 200.
     * A challenge or an error while REGISTERED gives LOST_REGISTRATION, and cancelRegistration
     * sets UNREGISTRATION.
     */
    public final static int NOT_REGISTERED = 0;
    public final static int AUTHORIZATION = 1;
    public final static int REGISTERED = 2;
    public static final int LOST_REGISTRATION = 3;
    public final static int UNREGISTRATION = 4;
    private SipEndpoint sip;
    private int status = NOT_REGISTERED;
    private String address;
    private UserAgentHeader uaHeader;
    private AuthorizationHeader authHeader;
    /**
     * Stays "Timeout" when a wait ends with no response and no processTimeout call. Otherwise it
     * holds the last reason phrase or exception message.
     */
    private String errorMessage = "Timeout";
    /**
     * 0 means no final response has been recorded. It is reset before each send, so a stale code
     * cannot be mistaken for a new result.
     */
    private int responseCode;
    private SipURI uri;
    private SipURI toUri;
    private SipURI fromUri;
    private SipURI contactUri;
    /**
     * Set on the first 200: serverAddress without its port, passed to sip.addRegistrationAddress.
     */
    private String registeredAddress;
    /**
     * Seconds, sent as the Expires value and used for refresh timing. 0 stops the run loop and
     * makes waitForEvent return without waiting.
     */
    private int ttl;
    private String user;
    private String auth;
    private String pass;
    private String proxy;
    private String proxyLogin;
    private String proxyPassword;
    private String routerAddress;
    private String serverAddress;
    /**
     * Key under which this object is added to and removed from the endpoint's registrations, for
     * example "alice@host:5070".
     */
    private String rkey;
    private boolean exitOnLost;
    private String remoteSecret;
    private Request request = null;
    private CallIdHeader callIdHeader;
    /**
     * Post-incremented by every createRequest, so retries, authorized resends and the final
     * REGISTER all carry rising CSeq numbers under the same Call-ID.
     */
    private int seqNumber;
    /**
     * Set when a REGISTERED binding is challenged, so run logs a reregistration and calls
     * onRegistrationFound after the following 200.
     */
    private boolean rereg;
    /**
     * When true at the end of run, the connection is closed and no final REGISTER with Expires 0
     * is sent.
     */
    private boolean cancelled;
    private String serviceAddress;
    private long lastRegistrationTime;

    public Registration(SipEndpoint sip, String address, String user, String auth, String pass, int ttl, String proxy, String proxyLogin, String proxyPassword, String routerAddress, String userAgent) throws Exception {
        this.sip = sip;
        this.address = address;
        this.user = user;
        this.auth = auth;
        this.pass = pass;
        this.ttl = ttl;
        this.proxy = proxy;
        this.proxyLogin = proxyLogin;
        this.proxyPassword = proxyPassword;
        this.routerAddress = routerAddress;
        // serverAddress starts as the configured address and changes only when a 301 or 302
        // redirect moves the registration.
        serverAddress = address;
        rkey = auth + "@" + address;
        serviceAddress = address;
        setName("Registration-" + serviceAddress);
        // The request URI, To and From are built before the port is stripped below, so they keep
        // it. For "host:5070" the URI is sip:host:5070 while serviceAddress becomes "host". The
        // thread name likewise keeps the port.
        uri = (SipURI) sip.sipAddressFactory.createURI("sip:" + serviceAddress);
        if (!"UDP".equals(sip.getTransport()))
            uri.setTransportParam(sip.getTransport());
        toUri = sip.sipAddressFactory.createSipURI(user, serviceAddress);
        fromUri = sip.sipAddressFactory.createSipURI(user, serviceAddress);
        int p = serviceAddress.indexOf(':');
        if (p != -1) {
            serviceAddress = serviceAddress.substring(0, p);
        }
        // One Call-ID and one sequence base per registration. run replaces the Call-ID through
        // getNewRegistrationId after a registration is lost.
        callIdHeader = new CallIdHeader(sip.createCallId());
        seqNumber = sip.createSeqNumber();
        uaHeader = SipEndpoint.sipHeaderFactory.createUserAgentHeader(userAgent);
    }

    public void setAutoRetrieve(boolean enabled) {
        // With auto-retrieve disabled, the first failure in run ends the thread instead of
        // retrying.
        exitOnLost = !enabled;
    }

    /**
     * Builds a new REGISTER on each call, with a fresh From tag and Via branch. It also reassigns
     * contactUri, which processResponse then compares against the Contacts returned by the server.
     */
    public Request createRequest() throws Exception {
        ToHeader toHeader = sip.sipHeaderFactory.createToHeader(sip.sipAddressFactory.createAddress(toUri), null);
        FromHeader fromHeader = sip.sipHeaderFactory.createFromHeader(sip.sipAddressFactory.createAddress(fromUri), null);
        fromHeader.setTag(sip.createTag());
        String addr;
        // A configured router address is used as the Contact and Via host. Otherwise the endpoint
        // picks the local address it uses to reach serviceAddress.
        if (routerAddress != null && routerAddress.length() > 0)
            addr = routerAddress;
        else
            addr = sip.getLocalInetAddress(serviceAddress, true).getHostAddress();
        contactUri = sip.sipAddressFactory.createSipURI(user, addr);
        // The port is written into the Contact only when it is not 5060, so on 5060 the URI
        // carries no explicit port.
        if (sip.getListenerPort() != 5060)
            contactUri.setPort(sip.getListenerPort());
        if (!"UDP".equals(sip.getTransport()))
            contactUri.setTransportParam(sip.getTransport());
        ViaHeader viaHeader = sip.sipHeaderFactory.createViaHeader(addr, sip.getListenerPort(), sip.getTransport(), sip.createBranchId());
        ArrayList vias = new ArrayList();
        vias.add(viaHeader);
        CSeqHeader cseq = SipEndpoint.sipHeaderFactory.createCSeqHeader(seqNumber++, "REGISTER");
        // Built from the current ttl. After cancelRegistration, ttl is 0, so the REGISTER sent at
        // the end of run carries Expires 0.
        ExpiresHeader expHeader = sip.sipHeaderFactory.createExpiresHeader(ttl);
        MaxForwardsHeader maxF = sip.sipHeaderFactory.createMaxForwardsHeader(70);
        Address contact = sip.sipAddressFactory.createAddress(user, contactUri);
        ContactHeader contactHeader = sip.sipHeaderFactory.createContactHeader(contact);
        Request req = new Request(uri, "REGISTER", callIdHeader, cseq, fromHeader, toHeader, vias, maxF);
        req.addHeader(contactHeader);
        req.addHeader(uaHeader);
        req.addHeader(expHeader);
        req.addHeader(SipEndpoint.sipHeaderFactory.createAllowHeader("INVITE, ACK, OPTIONS, CANCEL, BYE, UPDATE, REFER, NOTIFY, INFO, SUBSCRIBE, MESSAGE"));
        // proxy may hold "login@host:port". Only the part after '@' goes into the Route, so
        // "a@h:5061" on UDP yields sip:h:5061;transport=UDP.
        if (proxy != null && proxy.length() > 0) {
            int p = proxy.indexOf('@');
            String proxyAddr;
            if (p == -1)
                proxyAddr = proxy;
            else
                proxyAddr = proxy.substring(p + 1);
            Address routeAddr = sip.sipAddressFactory.createAddress("sip:" + proxyAddr + ";transport=" + sip.getTransport());
            req.addHeader(sip.sipHeaderFactory.createRouteHeader(routeAddr));
        }
        sip.addOutboundRouteHeaders(req);
        return req;
    }

    /**
     * Makes one synchronous attempt and returns the final status code. It returns 0 when the wait
     * timed out, when processTimeout fired, or when an exception occurred; errorMessage then
     * explains why.
     */
    public int getRegistrationResult() {
        try {
            responseCode = 0;
            request = createRequest();
            // Over WSS the credentials go out up front as a Basic header instead of waiting for a
            // challenge.
            if ("WSS".equals(sip.getTransport())) {
                authHeader = sip.sipHeaderFactory.createAuthorizationHeader("Basic");
                authHeader.setUsername(auth);
                authHeader.setPassword(pass);
                request.addHeader(authHeader);
            }

            ResourceStore.toLog(hashCode() + " sendRequest");
            // Sent holding the monitor, so a response that comes at once waits for the wait.
            synchronized (this) {
                sip.sendRequest(request);
                ResourceStore.toLog(hashCode() + " waitForEvent " + REQUEST_TIMEOUT);
                waitForEvent(REQUEST_TIMEOUT);
            }
            ResourceStore.toLog(hashCode() + " waitForEvent OK");
        } catch (Throwable e) {
            errorMessage = e.getMessage();
            ResourceStore.error("Registration Error: ", e);
        }
        return responseCode;
    }

    /**
     * Returns on notify, on timeout or spuriously, and interrupts are swallowed. Callers tell the
     * cases apart by responseCode and ttl. A cancellation (ttl 0) that came before the wait ends it at once.
     */
    private synchronized void waitForEvent(long timeout) {
        try {
            if (ttl > 0)
                wait(timeout);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Wakes the waiter without setting responseCode, so the caller sees 0 and treats the attempt
     * as failed.
     */
    public synchronized void processTimeout() {
        errorMessage = "Request Timeout";
        notifyAll();
    }

    /**
     * Synchronized, so each update happens while the sender is parked in wait, and the notify
     * calls reach it only after the fields are set.
     */
    public synchronized void processResponse(Response response) {
        errorMessage = response.getReasonPhrase();
        responseCode = response.getStatusCode();
        switch (responseCode) {
            case 200:
                ContactHeader ch = null;
                // During unregistration a 200 only wakes the waiter. Status and bindings are left
                // alone.
                if (status != UNREGISTRATION) {
                    // First looks for a Contact equal to the one this object sent.
                    ListIterator li = response.getHeaders("Contact");
                    while (li.hasNext()) {
                        ContactHeader contact = (ContactHeader) li.next();
                        if (contactUri.equals(contact.getAddress().getURI())) {
                            ch = contact;
                            break;
                        }
                    }
                    // Only the first 200 after not being REGISTERED records the address, adds the
                    // endpoint binding and reads the Secret header. Later refresh 200s skip this.
                    if (status != REGISTERED) {
                        registeredAddress = serverAddress;
                        int p = serverAddress.indexOf(':');
                        if (p != -1)
                            registeredAddress = serverAddress.substring(0, p);
                        sip.addRegistrationAddress(registeredAddress, this);
                        if (ch == null) {
                            li = response.getHeaders("Contact");
                            while (li.hasNext()) {
                                ContactHeader contact = (ContactHeader) li.next();
                                SipURI cu = (SipURI) contact.getAddress().getURI();
                                if (contactUri.getHost().equals(cu.getHost()) && contactUri.getPort() == cu.getPort()) {
                                    String user = cu.getUser();
                                    if (user == null)
                                        continue;
                                    this.user = user;
                                    ch = contact;
                                    toUri.setUser(user);
                                    fromUri.setUser(this.user);
                                    contactUri.setUser(this.user);
                                    break;
                                }
                            }
                        }
                        Header h = response.getHeader("Secret");
                        if (h != null)
                            remoteSecret = h.getValue();
                    }
                    // ttl follows the server only on an initial registration. The matched
                    // Contact's expires wins, then the Expires header, and values of 0 or less
                    // keep the requested ttl. A request for 3600 answered with expires=600 gives
                    // ttl 600.
                    if (status == NOT_REGISTERED || status == AUTHORIZATION) {
                        sip.addRegistration(rkey, this);
                        if (ch != null && ch.getExpires() > 0)
                            ttl = ch.getExpires();
                        else {
                            ExpiresHeader exh = (ExpiresHeader) response.getHeader("Expires");
                            if (exh != null && exh.getExpires() > 0)
                                ttl = exh.getExpires();
                        }
                    }
                    status = REGISTERED;
                }
                notifyAll();
                break;
            // A redirect retargets the request URI and users, then resends at once without waking
            // the waiter, which keeps waiting for the answer to the new request. With no Contact
            // header the method returns and the wait runs to its timeout.
            case 301:
            case 302:
                ContactHeader redirectHeader = (ContactHeader) response.getHeader("Contact");
                if (redirectHeader == null)
                    return;
                SipURI ruri = (SipURI) redirectHeader.getAddress().getURI();
                String host = ruri.getHost();
                user = ruri.getUser();
                int port = ruri.getPort();
                try {
                    uri.setHost(host);
                    if (port != -1)
                        uri.setPort(port);
                    if (!"UDP".equals(sip.getTransport()))
                        uri.setTransportParam(sip.getTransport());
                    if (user != null) {
                        toUri.setUser(user);
                        fromUri.setUser(user);
                        contactUri.setUser(user);
                    }

                    Request r = createRequest();
                    sip.sendRequest(r);

                    // Updated only after the send succeeds, so the next 200 records the redirect
                    // host, plus ":port" when given, as the registered address.
                    serverAddress = host;
                    if (port != -1)
                        serverAddress += ":" + port;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();
                    responseCode = 0;
                    notifyAll();
                }
                break;
            case 401:
            case 407:
                // The previous header is dropped before answering. sendAuthorization stores the
                // new one if it builds and sends it.
                authHeader = null;
                switch (status) {
                    // First challenge: answer it and keep waiting. If no answer can be sent, wake
                    // the waiter with the 401 or 407 code.
                    case NOT_REGISTERED:
                        if (sendAuthorization(response))
                            status = AUTHORIZATION;
                        else
                            notify();
                        break;
                    // A second challenge after sending credentials means they were refused. Status
                    // is reset and the waiter is woken with that code.
                    case AUTHORIZATION:
                        status = NOT_REGISTERED;
                        notify();
                        break;
                    // A refresh was challenged. The state becomes LOST_REGISTRATION and rereg is
                    // set, while the answer goes out without waking the waiter, so a later 200 can
                    // restore REGISTERED.
                    case REGISTERED:
                        status = LOST_REGISTRATION;
                        rereg = true;
                        sendAuthorization(response);
                        break;
                    case LOST_REGISTRATION:
                        if (sendAuthorization(response))
                            status = AUTHORIZATION;
                        else
                            notifyAll();
                        break;
                    case UNREGISTRATION:
                        sendAuthorization(response);
                        break;
                }
                break;
            // 403 wakes the waiter, and run treats this code as final and stops.
            case 403:
                notifyAll();
                break;
            case 100: // Trying
                break;
            // Any other final code wakes the waiter only before registration succeeds or when a
            // registered binding fails. In LOST_REGISTRATION or UNREGISTRATION the wait runs on to
            // its timeout.
            default:
                switch (status) {
                    case NOT_REGISTERED:
                    case AUTHORIZATION:
                        notifyAll();
                        break;
                    case REGISTERED:
                        status = LOST_REGISTRATION;
                        notifyAll();
                        break;
                }
        }
    }

    public int getStatus() {
        return status;
    }

    public String getCallId() {
        return callIdHeader.getCallId();
    }

    public String getRegisteredAddress() {
        return registeredAddress;
    }

    public SipURI getURI() {
        return uri;
    }

    public SipURI getFromURI() {
        return fromUri;
    }

    public SipURI getContactURI() {
        return contactUri;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Returns the address as configured, with its port, unlike the stripped serviceAddress used
     * internally.
     */
    public String getServiceAddress() {
        return address;
    }

    public String getAuthName() {
        return auth;
    }

    /**
     * May differ from the constructor's user after the server assigns one on a 200 or a redirect
     * names one.
     */
    public String getRegisteredUser() {
        return user;
    }

    public String getUserLogin() {
        return auth;
    }

    public String getUserPassword() {
        return pass;
    }

    public String getProxy() {
        return proxy;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setTTL(int ttl) {
        // Used for the next request's Expires. Setting 0 ends run at its next check but wakes no
        // thread, unlike cancelRegistration.
        this.ttl = ttl;
    }

    public String getRemoteSecret() {
        return remoteSecret;
    }

    public void setUserPassword(String pass) {
        this.pass = pass;
        ResourceStore.syslog(hashCode() + " setUserPassword");
    }

    public AuthorizationHeader getAuthorizationHeader() {
        return authHeader;
    }

    public void setAuthorizationHeader(AuthorizationHeader authHeader) {
        this.authHeader = authHeader;
    }

    public void setToUser(String user) throws Exception {
        toUri.setUser(user);
    }

    /**
     * Always sets ttl to 0 and wakes the waiter, so run leaves its loop. With keep_alive true,
     * cancelled stays false and run sends a REGISTER with Expires 0 before ending. With false, the
     * binding is removed and the connection is closed here.
     */
    public synchronized void cancelRegistration(boolean keep_alive) {
        cancelled = !keep_alive;
        ttl = 0;
        status = UNREGISTRATION;
        if (cancelled) {
            sip.removeRegistration(rkey);
            if (request != null) {
                try {
                    sip.closeConnection(request);
                } catch (Exception e) {
                    ResourceStore.error("closeConnection", e);
                }
                request = null;
            }
        }
        notifyAll();
        ResourceStore.syslog(hashCode() + " cancelRegistration rkey=" + rkey + " cancelled=" + cancelled + " exitOnLost=" + exitOnLost);
    }

    public boolean isRunning() {
        // Turns false as soon as ttl is 0, even while the thread is still sending its final
        // request.
        return isAlive() && ttl > 0;
    }

    public long getLastRegistrationTime() {
        return lastRegistrationTime;
    }

    @Override
    public void run() {
        lastRegistrationTime = System.currentTimeMillis();
        String id = rkey + "/" + hashCode();
        ResourceStore.syslog(id + " registration thread started. ttl=" + ttl);
        sip.onRegistrationFound(id);
        boolean recovery = false;
        // Pause between failed attempts in milliseconds: max(60 − ttl, 5) seconds. ttl 3600 gives
        // 5000, and ttl 30 gives 30000.
        long retry = Math.max(REQUEST_TIMEOUT / 1000 - ttl, 5) * 1000;
        // On the first pass responseCode is 0 unless an earlier getRegistrationResult left a code,
        // so a fresh thread registers at once. After a 200 with ttl 600, the refresh waits 597 s,
        // and ttl 2 waits 1 s.
        while (ttl > 0) {
            try {
                // refresh shortly before the registration expires
                if (!recovery && responseCode != 0)
                    waitForEvent(Math.max(ttl - 3, 1) * 1000);
                // ttl is checked after each step that can block, because cancelRegistration may
                // run meanwhile.
                if (ttl == 0)
                    break;
                rereg = false;
                responseCode = 0;
                // The wait for a response is capped at ttl seconds: ttl 30 waits 30000 ms, and ttl
                // 3600 waits 60000 ms.
                long wait = Math.min(ttl, REQUEST_TIMEOUT / 1000) * 1000;
                request = createRequest();
                if (ttl == 0)
                    break;
                ResourceStore.syslog(id + " registration thread sendRequest");
                synchronized (this) {
                    sip.sendRequest(request);
                    waitForEvent(wait);
                }
                if (ttl == 0)
                    break;

                // A 200 refreshes the timestamp. onRegistrationFound is called again only when
                // recovering from a loss or after a challenged refresh.
                if (responseCode == 200) {
                    lastRegistrationTime = System.currentTimeMillis();
                    if (recovery) {
                        recovery = false;
                        ResourceStore.syslog("Registered " + id + " id=" + getCallId());
                        sip.onRegistrationFound(id);
                    } else if (rereg) {
                        ResourceStore.syslog("Reregistered " + id + " id=" + getCallId());
                        sip.onRegistrationFound(id);
                    }
                } else {
                    // Only the first failure of a run of failures reports the loss and takes a new
                    // Call-ID. Later failures just retry after the pause.
                    if (!recovery) {
                        ResourceStore.syslog("Registration lost - " + id + "  code=" + responseCode);
                        recovery = true;
                        if (exitOnLost) {
                            cancelled = true;
                            break;
                        }
                        sip.onRegistrationLost(id);
                        callIdHeader = sip.getNewRegistrationId(this);
                    }
                    if (responseCode == 403) {
                        cancelled = true;
                        break;
                    }
                    // recovery stays true, so the next pass skips the refresh wait and sends at
                    // once.
                    waitForEvent(retry);
                }
            } catch (Exception e) {
                ResourceStore.error("Registration lost - " + id + "  ", e);
                if (exitOnLost) {
                    cancelled = true;
                    break;
                }
                recovery = true;
                sip.onRegistrationLost(id);
                callIdHeader = sip.getNewRegistrationId(this);
                waitForEvent(retry);
            }
        }
        // Not cancelled means ttl was set to 0 through cancelRegistration(true) or setTTL(0). The
        // REGISTER then built carries Expires 0 and is sent without waiting for an answer.
        if (!cancelled) {
            try {
                sip.sendRequest(createRequest());
            } catch (Exception e) {
                ResourceStore.error("registration thread", e);
            }
        } else {
            if (request != null) {
                try {
                    sip.closeConnection(request);
                } catch (Exception e) {
                    ResourceStore.error("closeConnection", e);
                }
            }
        }
        // Runs on every exit path, so the endpoint always drops the binding and hears of the loss
        // when the thread ends.
        sip.removeRegistration(rkey);
        sip.onRegistrationLost(rkey + "/" + hashCode());
        ResourceStore.syslog(id + " registration thread ended");
    }

    /**
     * A 407 uses Proxy-Authenticate and the proxyLogin and proxyPassword credentials when proxyLogin is non-empty.
     * An empty user becomes "anonymous" and a null password "". Returns false when the challenge
     * header is absent or building or sending fails.
     */
    private boolean sendAuthorization(Response response) {
        boolean proxyAuth = response.getStatusCode() == 407;
        WWWAuthenticateHeader challenge;
        if (proxyAuth) {
            challenge = (ProxyAuthenticateHeader) response.getHeader("Proxy-Authenticate");
        } else {
            challenge = (WWWAuthenticateHeader) response.getHeader("WWW-Authenticate");
        }
        if (challenge == null)
            return false;
        try {
            // A new request brings a new CSeq, tag and branch under the same Call-ID, so the
            // answer to the challenge is a distinct transaction.
            Request req = createRequest();
            String u;
            if (proxyAuth && proxyLogin != null && proxyLogin.length() > 0)
                u = proxyLogin;
            else
                u = auth;
            if (u == null || u.length() == 0)
                u = "anonymous";
            String p;
            if (proxyAuth && proxyLogin != null && proxyLogin.length() > 0)
                p = proxyPassword;
            else
                p = pass;
            if (p == null)
                p = "";
            // The endpoint computes the credentials from the challenge. The resulting header is
            // kept so getAuthorizationHeader can return it.
            sip.addAuthorizationHeader(req, challenge, u, p);
            authHeader = (AuthorizationHeader) req.getHeader("Authorization");
            sip.sendRequest(req);
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }
}
