package com.smile.telephony.sip.address;

/**
 * Builds URIs and addresses for the endpoint (SipEndpoint.sipAddressFactory).
 */
public class AddressFactory {

  public URI createURI(String s) {
    return URI.parse(s);
  }

  /**
   * host may carry a port: "example.com:5070".
   */
  public SipURI createSipURI(String user, String host) {
    return new SipURI(user, host);
  }

  public Address createAddress(URI uri) {
    return new Address(null, uri);
  }

  public Address createAddress(String displayName, URI uri) {
    return new Address(displayName, uri);
  }

  public Address createAddress(String s) {
    return Address.parse(s);
  }
}
