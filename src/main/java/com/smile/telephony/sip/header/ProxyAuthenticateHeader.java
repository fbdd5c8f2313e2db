/*
 * A challenge parsed the same way as WWW-Authenticate but named Proxy-Authenticate.
 */
package com.smile.telephony.sip.header;

public class ProxyAuthenticateHeader extends WWWAuthenticateHeader {

  public ProxyAuthenticateHeader(String value) {
    super("Proxy-Authenticate", value);
  }
}
