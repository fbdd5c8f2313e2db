/*
 * A User-Agent header whose getProduct returns the trimmed value text.
 */
package com.smile.telephony.sip.header;

public class UserAgentHeader extends Header {

  public UserAgentHeader(String product) {
    super("User-Agent", product);
  }

  public String getProduct() {
    return value;
  }
}
