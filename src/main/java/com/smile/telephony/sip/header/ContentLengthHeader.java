/*
 * Keeps Content-Length as text; the string constructor parses it once, so a non-number fails right
 * away.
 */
package com.smile.telephony.sip.header;

public class ContentLengthHeader extends Header {

  public ContentLengthHeader(int value) {
    super("Content-Length", String.valueOf(value));
  }

  public ContentLengthHeader(String value) {
    super("Content-Length", value);
    Integer.parseInt(this.value);
  }

  public int getContentLength() {
    return Integer.parseInt(value);
  }
}
