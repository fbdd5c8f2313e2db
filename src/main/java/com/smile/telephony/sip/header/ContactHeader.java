package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

public class ContactHeader extends AddressHeader {

  public ContactHeader(String value) {
    super("Contact", value);
  }

  public ContactHeader(Address address) {
    super("Contact", address);
  }

  /**
   * The "expires" parameter, or -1 when absent or not a number.
   */
  public int getExpires() {
    try {
      return Integer.parseInt(getParameter("expires"));
    } catch (Exception e) {
      return -1;
    }
  }
}
