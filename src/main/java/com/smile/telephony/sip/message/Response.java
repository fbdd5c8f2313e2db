/*
 * Represents a SIP response: it parses or takes a status code and reason phrase and writes them
 * back as the status line, while the body and content headers go through Message.
 */
package com.smile.telephony.sip.message;

import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.ContentTypeHeader;

/**
 * A response: "SIP/2.0 code reason" and its headers.
 */
public class Response extends Message {
  private int statusCode;
  private String reasonPhrase;

  /**
   * Parses a received status line.
   */
  public Response(String statusLine) {
    // A limit of three keeps spaces inside the reason phrase; e.g. "SIP/2.0 486 Busy Here" gives
    // 486 and "Busy Here".
    String[] s = statusLine.trim().split(" +", 3);
    if (s.length < 2 || !s[0].equalsIgnoreCase("SIP/2.0"))
      throw new IllegalArgumentException("Invalid status line: " + statusLine);
    statusCode = Integer.parseInt(s[1]);
    // Only codes from 100 to 699 are accepted; a missing phrase becomes empty.
    if (statusCode < 100 || statusCode > 699)
      throw new IllegalArgumentException("Invalid status code: " + statusLine);
    reasonPhrase = s.length > 2 ? s[2] : "";
  }

  /**
   * This constructor does not check the code range.
   */
  public Response(int statusCode, String reasonPhrase) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
  }

  protected String getFirstLine() {
    return "SIP/2.0 " + statusCode + " " + reasonPhrase;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public void setContent(byte[] content) {
    setContentBytes(content);
  }

  public void setContentLength(int length) {
    // encodeAsBytes writes the body's own length in place of this header's value.
    addHeader(new ContentLengthHeader(length));
  }

  public void setContentType(ContentTypeHeader contentType) {
    addHeader(contentType);
  }
}
