/*
 * Holds credentials for Authorization headers, keeping the username and password in fields. For
 * Basic, getValue encodes them as base64 on each call; for other schemes the username also goes
 * into the parameter map, and the inherited text is used.
 */
package com.smile.telephony.sip.header;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Authorization or Proxy-Authorization. Basic credentials are "Basic base64(user:password)"; for
 * Digest the endpoint sets the parameters, username among them.
 */
public class AuthorizationHeader extends AuthenticationHeader {
  private String username;
  private String password;

  /**
   * Outgoing form: only the scheme, with no parameters until the caller sets them.
   */
  public AuthorizationHeader(String name, String scheme) {
    super(name, scheme, false);
  }

  /**
   * Parses a received value (a request read by the stack).
   */
  AuthorizationHeader(String name, String value, boolean parse) {
    super(name, value, parse);
    // Six characters cover "Basic "; a value of just the scheme leaves username and password null.
    // The decoder throws IllegalArgumentException on text that is not base64.
    if ("Basic".equalsIgnoreCase(scheme) && this.value.length() > 6) {
      String s = new String(Base64.getDecoder().decode(this.value.substring(6).trim()), StandardCharsets.UTF_8);
      int c = s.indexOf(':');
      // With no colon, the whole decoded text is the username and the password is empty.
      username = c == -1 ? s : s.substring(0, c);
      password = c == -1 ? "" : s.substring(c + 1);
    } else
      username = getParameter("username");
  }

  public void setUsername(String username) {
    this.username = username;
    if (!"Basic".equalsIgnoreCase(scheme))
      setParameter("username", username);
  }

  public String getUsername() {
    return username;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public String getValue() {
    if ("Basic".equalsIgnoreCase(scheme)) {
      // A null part is written as empty; e.g. user "a" with no password encodes "a:".
      String s = (username == null ? "" : username) + ":" + (password == null ? "" : password);
      return scheme + " " + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
    return super.getValue();
  }
}
