/*
 * A From header, parsed from text or built from an address; a null tag leaves no tag parameter.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

public class FromHeader extends AddressHeader {

  public FromHeader(String value) {
    super("From", value);
  }

  public FromHeader(Address address, String tag) {
    super("From", address);
    setTag(tag);
  }
}
