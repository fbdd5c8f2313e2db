/*
 * Keeps Max-Forwards as text; the string constructor parses it once, so a non-number throws when
 * the header is built.
 */
package com.smile.telephony.sip.header;

public class MaxForwardsHeader extends Header {

  public MaxForwardsHeader(int value) {
    super("Max-Forwards", String.valueOf(value));
  }

  public MaxForwardsHeader(String value) {
    super("Max-Forwards", value);
    Integer.parseInt(this.value);
  }
}
