package com.smile.telephony.sip.stack;

/**
 * Where a message goes next: host, port and transport. The transport is kept in lower case, as a
 * URL scheme takes it ("wss://host:443").
 */
public class Hop {
  private String host;
  private int port;
  private String transport;

  public Hop(String host, int port, String transport) {
    this.host = host;
    this.port = port;
    this.transport = transport.toLowerCase();
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getTransport() {
    return transport;
  }

  public String toString() {
    return host + ":" + port + "/" + transport;
  }
}
