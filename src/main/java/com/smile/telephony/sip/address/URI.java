package com.smile.telephony.sip.address;

/**
 * A URI as it appears in a request line or in an address: the scheme and the text after it.
 * Schemes other than sip, sips and tel are kept as text.
 */
public class URI {
  protected String scheme;
  protected String text;

  protected URI(String scheme) {
    this.scheme = scheme;
  }

  public URI(String scheme, String text) {
    this.scheme = scheme;
    this.text = text;
  }

  /**
   * Parses "sip:", "sips:" and "tel:" URIs into their own classes.
   */
  public static URI parse(String s) throws IllegalArgumentException {
    s = s.trim();
    int p = s.indexOf(':');
    if (p < 1)
      throw new IllegalArgumentException("Invalid URI: " + s);
    String scheme = s.substring(0, p).toLowerCase();
    if (scheme.equals("sip") || scheme.equals("sips"))
      return new SipURI(scheme, s.substring(p + 1), true);
    if (scheme.equals("tel"))
      return new TelURL(s.substring(p + 1));
    return new URI(scheme, s.substring(p + 1));
  }

  public String getScheme() {
    return scheme;
  }

  public String toString() {
    return scheme + ":" + text;
  }

  public boolean equals(Object o) {
    return o instanceof URI && toString().equalsIgnoreCase(o.toString());
  }

  public int hashCode() {
    return toString().toLowerCase().hashCode();
  }
}
