/*
 * A Server header whose getProduct returns the trimmed value text.
 */
package com.smile.telephony.sip.header;

public class ServerHeader extends Header {

  public ServerHeader(String product) {
    super("Server", product);
  }

  public String getProduct() {
    return value;
  }
}
