/*
 * Maps header names to one standard spelling, expanding one-letter compact forms. It also turns a
 * received name and value into the matching header class, and a name without a class of its own
 * becomes a plain Header. The create methods build outgoing headers from typed values.
 * canonicalName is static and Message uses it for adding, lookup and removal, so stored names and
 * searched names use the same spelling.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

/**
 * Builds headers for the endpoint (SipEndpoint.sipHeaderFactory), and parses a received header
 * value into the class for its name.
 */
public class HeaderFactory {
  /**
   * The spellings returned by canonicalName and the set that isStandard accepts.
   */
  private static final String[] NAMES = { "Accept", "Accept-Encoding", "Accept-Language", "Alert-Info",
      "Allow", "Allow-Events", "Authentication-Info", "Authorization", "Call-ID", "Call-Info", "Contact",
      "Content-Disposition", "Content-Encoding", "Content-Language", "Content-Length", "Content-Type",
      "CSeq", "Date", "Error-Info", "Event", "Expires", "From", "In-Reply-To", "Max-Forwards",
      "MIME-Version", "Min-Expires", "Organization", "Priority", "Proxy-Authenticate",
      "Proxy-Authorization", "Proxy-Require", "Record-Route", "Refer-To", "Reply-To", "Require",
      "Retry-After", "Route", "Server", "Subject", "Supported", "Timestamp", "To", "Unsupported",
      "User-Agent", "Via", "Warning", "WWW-Authenticate" };
  // compact forms (RFC 3261 7.3.3, RFC 3265, RFC 3515)
  private static final String COMPACT = " iCall-ID mContact eContent-Encoding lContent-Length cContent-Type"
      + " fFrom sSubject kSupported tTo vVia oEvent uAllow-Events rRefer-To ";

  /**
   * The standard spelling of a known header name, or the name as given.
   */
  public static String canonicalName(String name) {
    name = name.trim();
    if (name.length() == 1) {
      // The search includes the leading space so it finds only the start of an entry; e.g. "c"
      // finds " cContent-Type", and the text from p+2 up to the next space is "Content-Type". A
      // letter not listed falls through to the full-name search.
      int p = COMPACT.indexOf(" " + Character.toLowerCase(name.charAt(0)));
      if (p != -1)
        return COMPACT.substring(p + 2, COMPACT.indexOf(' ', p + 1));
    }
    // A match ignores case and returns the listed spelling, e.g. "call-id" gives "Call-ID"; an
    // unknown name is returned trimmed but otherwise as given.
    for (int i = 0; i < NAMES.length; i++)
      if (NAMES[i].equalsIgnoreCase(name))
        return NAMES[i];
    return name;
  }

  /**
   * True for the headers RFC 3261 and the event and transfer extensions define.
   */
  public static boolean isStandard(String name) {
    // The match is case-sensitive, so a name spelled differently from the list, even in case only,
    // counts as non-standard.
    for (int i = 0; i < NAMES.length; i++)
      if (NAMES[i].equals(name))
        return true;
    return false;
  }

  public Header createHeader(String name, String value) {
    // Canonicalizing first lets compact and any-case names reach the right case below.
    name = canonicalName(name);
    switch (name) {
      case "Call-ID": return new CallIdHeader(value);
      case "CSeq": return new CSeqHeader(value);
      case "To": return new ToHeader(value);
      case "From": return new FromHeader(value);
      case "Contact": return new ContactHeader(value);
      case "Refer-To": return new ReferToHeader(value);
      // Both names share AddressHeader, which keeps the name it is given.
      case "Route":
      case "Record-Route": return new AddressHeader(name, value);
      case "Via": return new ViaHeader(value);
      case "Expires": return new ExpiresHeader(value);
      case "Max-Forwards": return new MaxForwardsHeader(value);
      case "Content-Length": return new ContentLengthHeader(value);
      case "Content-Type": return new ContentTypeHeader(value);
      case "Event": return new EventHeader(value);
      case "Allow-Events": return new AllowEventsHeader(value);
      case "User-Agent": return new UserAgentHeader(value);
      case "Server": return new ServerHeader(value);
      // Both credential headers share one class, and the passed name keeps them apart; parse is
      // true so the received text is split into parameters.
      case "Authorization":
      case "Proxy-Authorization": return new AuthorizationHeader(name, value, true);
      case "WWW-Authenticate": return new WWWAuthenticateHeader(value);
      case "Proxy-Authenticate": return new ProxyAuthenticateHeader(value);
      // Any other name, including listed ones such as Allow or Require, keeps its value as plain
      // text.
      default: return new Header(name, value);
    }
  }

  public Header createAllowHeader(String methods) {
    return new Header("Allow", methods);
  }

  /**
   * scheme "Basic" or "Digest".
   */
  public AuthorizationHeader createAuthorizationHeader(String scheme) {
    // Starts with only the scheme; the caller then sets the username and other parameters.
    return new AuthorizationHeader("Authorization", scheme);
  }

  public CSeqHeader createCSeqHeader(int seq, String method) {
    return new CSeqHeader(seq, method);
  }

  public ContactHeader createContactHeader(Address address) {
    return new ContactHeader(address);
  }

  public ContentTypeHeader createContentTypeHeader(String type, String subType) {
    return new ContentTypeHeader(type, subType);
  }

  public ExpiresHeader createExpiresHeader(int expires) {
    return new ExpiresHeader(expires);
  }

  public FromHeader createFromHeader(Address address, String tag) {
    return new FromHeader(address, tag);
  }

  public ToHeader createToHeader(Address address, String tag) {
    return new ToHeader(address, tag);
  }

  public MaxForwardsHeader createMaxForwardsHeader(int max) {
    return new MaxForwardsHeader(max);
  }

  public AddressHeader createRouteHeader(Address address) {
    return new AddressHeader("Route", address);
  }

  public UserAgentHeader createUserAgentHeader(String product) {
    return new UserAgentHeader(product);
  }

  /**
   * ViaHeader upper-cases the transport, and a port of -1 leaves it out of the text.
   */
  public ViaHeader createViaHeader(String host, int port, String transport, String branch) {
    return new ViaHeader(host, port, transport, branch);
  }
}
