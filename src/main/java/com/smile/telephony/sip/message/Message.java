/*
 * Holds a SIP message's headers in one ordered list, plus an optional body, and writes them out as
 * bytes after the start line a subclass gives. Received header lines go through canonicalName and
 * HeaderFactory, list-type values are split into separate headers, and names that may appear once
 * replace earlier copies. Lookup by name ignores case and accepts compact forms, and returns the
 * first match. encodeAsBytes leaves out any stored Content-Length and writes one computed from the
 * body.
 */
package com.smile.telephony.sip.message;

import com.smile.telephony.sip.header.CSeqHeader;
import com.smile.telephony.sip.header.CallIdHeader;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.header.FromHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.HeaderFactory;
import com.smile.telephony.sip.header.ToHeader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A SIP message (RFC 3261 7): start line, headers in the order added, and an optional body. The
 * stack adds the received header lines one by one; encodeAsBytes gives the text to send, with a
 * Content-Length that matches the body.
 */
public abstract class Message {
  // headers that a message carries once: adding one replaces the one before
  private static final String SINGLE = ",Call-ID,CSeq,From,To,Max-Forwards,Content-Length,Content-Type,"
      + "Expires,User-Agent,Server,Event,Refer-To,Session-Expires,";
  // headers whose comma-separated values are separate headers (RFC 3261 7.3.1)
  private static final String LISTS = ",Via,Contact,Route,Record-Route,Allow-Events,Diversion,History-Info,";
  /**
   * One shared factory turns received name and value pairs into typed headers.
   */
  private static final HeaderFactory headerFactory = new HeaderFactory();

  protected ArrayList<Header> headers = new ArrayList<Header>();
  protected byte[] content;

  /**
   * The request or status line, written without its CRLF.
   */
  protected abstract String getFirstLine();

  /**
   * Adds a received header line "Name: value"; compact names are taken in their long form.
   */
  public void addHeader(String line) {
    int c = line.indexOf(':');
    // A line with no colon, or one that starts with a colon, is rejected.
    if (c < 1)
      throw new IllegalArgumentException("Invalid header line: " + line);
    String name = HeaderFactory.canonicalName(line.substring(0, c));
    String value = line.substring(c + 1).trim();
    // Only list headers that contain a comma are split, and split ignores commas inside quotes and
    // angle brackets, so "Contact: <sip:a@h>, "B, C" <sip:b@h>" yields two Contact headers; other
    // headers keep their commas.
    if (LISTS.indexOf("," + name + ",") != -1 && value.indexOf(',') != -1) {
      List<String> values = Header.split(value, ',');
      for (int i = 0; i < values.size(); i++)
        addHeader(headerFactory.createHeader(name, values.get(i)));
    } else
      addHeader(headerFactory.createHeader(name, value));
  }

  public void addHeader(Header header) {
    // The match is exact on the stored name, so a header built with a non-canonical name does not
    // replace the earlier copy; a replaced header moves to the end of the list.
    if (SINGLE.indexOf("," + header.getHeaderName() + ",") != -1)
      removeHeader(header.getHeaderName());
    headers.add(header);
  }

  public void removeHeader(String name) {
    name = HeaderFactory.canonicalName(name);
    // Walking backwards keeps the indexes valid while every match is removed.
    for (int i = headers.size() - 1; i >= 0; i--)
      if (headers.get(i).getHeaderName().equalsIgnoreCase(name))
        headers.remove(i);
  }

  public Header getHeader(String name) {
    name = HeaderFactory.canonicalName(name);
    // Returns the first match in insertion order, or null.
    for (int i = 0; i < headers.size(); i++)
      if (headers.get(i).getHeaderName().equalsIgnoreCase(name))
        return headers.get(i);
    return null;
  }

  public ListIterator getHeaders(String name) {
    // The iterator runs over a new list, so removing through it leaves the message's headers
    // unchanged.
    name = HeaderFactory.canonicalName(name);
    ArrayList<Header> list = new ArrayList<Header>();
    for (int i = 0; i < headers.size(); i++)
      if (headers.get(i).getHeaderName().equalsIgnoreCase(name))
        list.add(headers.get(i));
    return list.listIterator();
  }

  public boolean hasHeader(String name) {
    return getHeader(name) != null;
  }

  public CSeqHeader getCSeq() {
    return (CSeqHeader) getHeader("CSeq");
  }

  public int getSequenceNumber() {
    // Throws NullPointerException when the message has no CSeq header.
    return getCSeq().getSequenceNumber();
  }

  public String getCallId() {
    // Throws NullPointerException when the message has no Call-ID header.
    return ((CallIdHeader) getHeader("Call-ID")).getCallId();
  }

  public ToHeader getTo() {
    return (ToHeader) getHeader("To");
  }

  public FromHeader getFrom() {
    return (FromHeader) getHeader("From");
  }

  public ContentLengthHeader getContentLengthHeader() {
    return (ContentLengthHeader) getHeader("Content-Length");
  }

  /**
   * An empty body counts as none.
   */
  public void setContentBytes(byte[] content) {
    // Null and zero length both store null, so encodeAsBytes writes Content-Length 0 and
    // getContentBytes returns null.
    this.content = content != null && content.length > 0 ? content : null;
  }

  public byte[] getContentBytes() {
    return content;
  }

  public byte[] encodeAsBytes() {
    StringBuilder sb = new StringBuilder(getFirstLine()).append("\r\n");
    for (int i = 0; i < headers.size(); i++) {
      Header h = headers.get(i);
      // Any stored Content-Length is skipped here and written below from the body, so the written
      // length always follows the body.
      if (!h.getHeaderName().equals("Content-Length"))
        sb.append(h.getHeaderName()).append(": ").append(h.getValue()).append("\r\n");
    }
    // The blank line after Content-Length ends the headers; e.g. a 120-byte body gives
    // "Content-Length: 120" followed by two CRLFs.
    sb.append("Content-Length: ").append(content == null ? 0 : content.length).append("\r\n\r\n");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The header text is encoded as UTF-8 and the body bytes are copied as they are, so the length
    // counts body bytes, not characters.
    out.writeBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
    if (content != null)
      out.writeBytes(content);
    return out.toByteArray();
  }

  public String toString() {
    return new String(encodeAsBytes(), StandardCharsets.UTF_8);
  }
}
