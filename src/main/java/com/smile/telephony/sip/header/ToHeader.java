/*
 * A To header, parsed from text or built from an address with an optional tag.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

public class ToHeader extends AddressHeader {

  public ToHeader(String value) {
    super("To", value);
  }

  public ToHeader(Address address, String tag) {
    super("To", address);
    setTag(tag);
  }
}
