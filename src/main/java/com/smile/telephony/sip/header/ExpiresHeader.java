/*
 * Keeps Expires as text; the string constructor parses it once, so a non-numeric value throws
 * NumberFormatException when the header is built.
 */
package com.smile.telephony.sip.header;

public class ExpiresHeader extends Header {

  public ExpiresHeader(int value) {
    super("Expires", String.valueOf(value));
  }

  public ExpiresHeader(String value) {
    super("Expires", value);
    Integer.parseInt(this.value);
  }

  public int getExpires() {
    return Integer.parseInt(value);
  }
}
