/*
 * Parses a challenge into a scheme and parameters; getRealm and getNonce return the unquoted
 * values, or null when absent.
 */
package com.smile.telephony.sip.header;

/**
 * A challenge: "WWW-Authenticate: Digest realm=..., nonce=..., qop=\"auth\"".
 */
public class WWWAuthenticateHeader extends AuthenticationHeader {

  public WWWAuthenticateHeader(String value) {
    this("WWW-Authenticate", value);
  }

  /**
   * Lets a subclass use the same parsing under another header name.
   */
  protected WWWAuthenticateHeader(String name, String value) {
    super(name, value, true);
  }

  public String getRealm() {
    return getParameter("realm");
  }

  public String getNonce() {
    return getParameter("nonce");
  }
}
