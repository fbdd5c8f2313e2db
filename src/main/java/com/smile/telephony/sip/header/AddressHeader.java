package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

/**
 * A header whose value is an address with parameters: To, From, Contact, Refer-To, Route. In the
 * addr-spec form (no angle brackets) every ';' parameter belongs to the header (RFC 3261 20).
 */
public class AddressHeader extends ParametersHeader {
  protected Address address;

  public AddressHeader(String name, String value) {
    super(name, value);
    if (!this.value.equals("*"))
      address = Address.parse(this.value);
  }

  public AddressHeader(String name, Address address) {
    super(name, "");
    this.address = address;
  }

  public Address getAddress() {
    return address;
  }

  public String getTag() {
    return getParameter("tag");
  }

  public void setTag(String tag) {
    if (tag == null)
      params.remove("tag");
    else
      setParameter("tag", tag);
  }

  public String getValue() {
    if (address != null)
      value = address.toString();
    return super.getValue();
  }
}
