/*
 * Splits a Via value into transport, host and port, with the parameters handled by the parent. The
 * building constructor writes the same form, so both constructors leave the same fields set.
 */
package com.smile.telephony.sip.header;

/**
 * "Via: SIP/2.0/UDP host:port;branch=z9hG4bK...". The port is -1 when absent.
 */
public class ViaHeader extends ParametersHeader {
  private String transport;
  private String host;
  private int port = -1;

  public ViaHeader(String host, int port, String transport, String branch) {
    // The parent parses this text, which has no ';', so the map is empty until branch is set
    // below.
    super("Via", "SIP/2.0/" + transport.toUpperCase() + " " + host + (port == -1 ? "" : ":" + port));
    this.transport = transport.toUpperCase();
    this.host = host;
    this.port = port;
    setParameter("branch", branch);
  }

  public ViaHeader(String value) {
    super("Via", value);
    String s = this.value;
    // p is the second slash, and the transport runs from it to the next space; e.g. "SIP/2.0/UDP
    // h:5060" gives "UDP".
    int p = s.indexOf('/', s.indexOf('/') + 1);
    int sp = p == -1 ? -1 : s.indexOf(' ', p);
    if (!s.toUpperCase().startsWith("SIP/") || sp == -1)
      throw new IllegalArgumentException("Invalid Via: " + value);
    transport = s.substring(p + 1, sp).trim().toUpperCase();
    s = s.substring(sp + 1).trim();
    p = s.lastIndexOf(':');
    // Comparing with the last ']' skips colons inside an IPv6 reference, so "[::1]" keeps port -1
    // while "[::1]:5060" gives 5060.
    if (p != -1 && p > s.lastIndexOf(']')) {
      port = Integer.parseInt(s.substring(p + 1).trim());
      s = s.substring(0, p).trim();
    }
    host = s;
  }

  public String getTransport() {
    return transport;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getBranch() {
    return getParameter("branch");
  }
}
