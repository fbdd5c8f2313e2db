package com.smile.telephony.sip.address;

/**
 * A name-addr or addr-spec (RFC 3261 25.1): an optional display name and a URI.
 */
public class Address {
  private String displayName;
  private URI uri;

  public Address(String displayName, URI uri) {
    this.displayName = displayName;
    this.uri = uri;
  }

  /**
   * Parses "\"Name\" <uri>", "Name <uri>", "<uri>" or a bare URI (taken whole).
   */
  public static Address parse(String s) {
    s = s.trim();
    int lt = s.indexOf('<');
    if (lt == -1)
      return new Address(null, URI.parse(s));
    int gt = s.indexOf('>', lt);
    if (gt == -1)
      throw new IllegalArgumentException("Invalid address: " + s);
    String name = s.substring(0, lt).trim();
    if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1)
      name = name.substring(1, name.length() - 1).replace("\\\"", "\"");
    return new Address(name.length() > 0 ? name : null, URI.parse(s.substring(lt + 1, gt)));
  }

  public URI getURI() {
    return uri;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String toString() {
    String s = "<" + uri + ">";
    return displayName == null ? s : "\"" + displayName.replace("\"", "\\\"") + "\" " + s;
  }
}
