/*
 * Represents a SIP request. The parsing constructor reads the method and request-URI from the
 * request line, and the stack adds the headers afterwards. The building constructor adds Via,
 * Max-Forwards, To, From, Call-ID and CSeq in that order. getFirstLine builds the line again from
 * the method and the URI's text, and getExtensionHeaders filters the headers through
 * HeaderFactory.isStandard.
 */
package com.smile.telephony.sip.message;

import com.smile.telephony.sip.address.SipURI;
import com.smile.telephony.sip.address.URI;
import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.MaxForwardsHeader;
import com.smile.telephony.sip.header.ToHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * A request: "METHOD request-uri SIP/2.0" and its headers. A received request also knows the
 * address and port it came from.
 */
public class Request extends Message {
  private String method;
  private URI requestURI;
  private String receivedAddress;
  /**
   * Stays -1 until setReceived is called, as for a request built here.
   */
  private int receivedPort = -1;

  /**
   * Parses a received request line.
   */
  public Request(String startLine) {
    // Splitting at runs of spaces must give exactly three parts with version SIP/2.0 in any case;
    // the method keeps its case as received, and URI.parse throws IllegalArgumentException for a
    // URI without a scheme.
    String[] s = startLine.trim().split(" +");
    if (s.length != 3 || !s[2].equalsIgnoreCase("SIP/2.0"))
      throw new IllegalArgumentException("Invalid request line: " + startLine);
    method = s[0];
    requestURI = URI.parse(s[1]);
  }

  public Request(SipURI requestURI, String method, CallIdHeader callId, CSeqHeader cseq, FromHeader from,
      ToHeader to, ArrayList via, MaxForwardsHeader maxForwards) {
    this.requestURI = requestURI;
    this.method = method;
    // Via headers go first, in list order; an element that is not a Header makes the cast throw
    // ClassCastException.
    for (int i = 0; i < via.size(); i++)
      addHeader((Header) via.get(i));
    // The order of these calls fixes the order in which the headers are written.
    addHeader(maxForwards);
    addHeader(to);
    addHeader(from);
    addHeader(callId);
    addHeader(cseq);
  }

  protected String getFirstLine() {
    return method + " " + requestURI + " SIP/2.0";
  }

  public String getMethod() {
    return method;
  }

  public URI getRequestURI() {
    return requestURI;
  }

  public void setReceived(String address, int port) {
    receivedAddress = address;
    receivedPort = port;
  }

  public String getReceivedAddress() {
    return receivedAddress;
  }

  public int getReceivedPort() {
    return receivedPort;
  }

  /**
   * The headers no RFC 3261 (or event and transfer) rule defines, in the order received.
   */
  public List<Header> getExtensionHeaders() {
    List<Header> list = new ArrayList<Header>();
    // isStandard compares names exactly, so a header stored under a non-canonical spelling counts
    // as an extension here.
    for (int i = 0; i < headers.size(); i++)
      if (!HeaderFactory.isStandard(headers.get(i).getHeaderName()))
        list.add(headers.get(i));
    return list;
  }
}
