/*
 * Parses sip and sips URI text into user, optional password, host, port, parameters and a raw
 * header string, and rebuilds that text in toString. The package-private constructor parses in a
 * fixed order: headers are cut off at the first '?', the user part is split at the last '@',
 * parameters follow the host after ';', and setHostPort reads the port last. equals and hashCode
 * agree, as both treat the host case-insensitively and include the port.
 */
package com.smile.telephony.sip.address;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * sip: and sips: URIs (RFC 3261 19.1): user[:password]@host[:port];params?headers. The port is -1
 * when absent.
 */
public class SipURI extends URI {
  private String user;
  private String password;
  private String host;
  private int port = -1;
  /**
   * Keys are lowercased and kept in insertion order, so toString writes parameters in parse order;
   * an empty value marks a parameter that had no '='.
   */
  private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
  private String headers;

  public SipURI(String user, String host) {
    super("sip");
    this.user = user;
    setHostPort(host);
  }

  SipURI(String scheme, String s, boolean parse) {
    super(scheme);
    // Headers are removed first so that an '@' or ';' inside them is not read as part of the user
    // or parameters.
    int p = s.indexOf('?');
    if (p != -1) {
      headers = s.substring(p + 1);
      s = s.substring(0, p);
    }
    // The last '@' is used, so "a@b@host" yields user "a@b"; with no '@', p is -1 and the whole
    // text is host and parameters.
    p = s.lastIndexOf('@');
    String[] parts = s.substring(p + 1).split(";");
    for (int i = 1; i < parts.length; i++) {
      int e = parts[i].indexOf('=');
      if (e == -1)
        params.put(parts[i].trim().toLowerCase(), "");
      else
        params.put(parts[i].substring(0, e).trim().toLowerCase(), parts[i].substring(e + 1).trim());
    }
    if (p != -1) {
      user = s.substring(0, p);
      int c = user.indexOf(':');
      if (c != -1) {
        password = user.substring(c + 1);
        user = user.substring(0, c);
      }
    }
    setHostPort(parts[0]);
  }

  private void setHostPort(String s) {
    // an IPv6 reference keeps its brackets: "[::1]:5060"
    int p = s.lastIndexOf(':');
    // The colon only counts as a port separator after any ']': "[::1]" keeps host "[::1]" with
    // port -1, while "[::1]:5060" gives port 5060.
    if (p != -1 && p > s.lastIndexOf(']')) {
      port = Integer.parseInt(s.substring(p + 1).trim());
      s = s.substring(0, p);
    }
    host = s.trim();
    if (host.length() == 0)
      throw new IllegalArgumentException("SIP URI without host");
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getTransportParam() {
    return params.get("transport");
  }

  public void setTransportParam(String transport) {
    params.put("transport", transport.toLowerCase());
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(scheme).append(':');
    if (user != null) {
      sb.append(user);
      if (password != null)
        sb.append(':').append(password);
      sb.append('@');
    }
    sb.append(host);
    if (port != -1)
      sb.append(':').append(port);
    for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> e = it.next();
      sb.append(';').append(e.getKey());
      if ((e.getValue()).length() > 0)
        sb.append('=').append(e.getValue());
    }
    if (headers != null)
      sb.append('?').append(headers);
    return sb.toString();
  }

  /**
   * RFC 3261 19.1.4 in short: user case-sensitive, host case-insensitive, same port and transport.
   */
  public boolean equals(Object o) {
    if (!(o instanceof SipURI))
      return false;
    SipURI u = (SipURI) o;
    // String.valueOf turns a missing transport into "null" on both sides, so two URIs without a
    // transport compare equal.
    return scheme.equals(u.scheme) && (user == null ? u.user == null : user.equals(u.user))
        && host.equalsIgnoreCase(u.host) && port == u.port
        && String.valueOf(getTransportParam()).equalsIgnoreCase(String.valueOf(u.getTransportParam()));
  }

  public int hashCode() {
    return host.toLowerCase().hashCode() + port;
  }
}
