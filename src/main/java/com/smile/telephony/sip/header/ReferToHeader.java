/*
 * A Refer-To header parsed as an address with parameters.
 */
package com.smile.telephony.sip.header;

public class ReferToHeader extends AddressHeader {

  public ReferToHeader(String value) {
    super("Refer-To", value);
  }
}
