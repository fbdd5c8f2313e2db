/*
 * Parses an authentication value into a scheme and an ordered map from lower-cased parameter names
 * to unquoted values, and builds the text again from them. The quoted set records which names
 * getValue writes back inside double quotes, so parsing and setParameter both decide how the
 * output looks.
 */
package com.smile.telephony.sip.header;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Credentials and challenges (RFC 2617): a scheme followed by comma-separated auth parameters,
 * e.g. "Digest realm=\"a\", nonce=\"b\", algorithm=MD5".
 */
public class AuthenticationHeader extends Header {
  protected String scheme;
  protected LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
  /**
   * Names whose values getValue wraps in double quotes; filled while parsing and by setParameter.
   */
  private HashSet<String> quoted = new HashSet<String>();

  protected AuthenticationHeader(String name, String value, boolean parse) {
    super(name, value);
    // With parse false the whole given text is the scheme and the map starts empty, as for an
    // outgoing header built from just "Digest".
    if (!parse) {
      scheme = this.value;
      return;
    }
    int sp = this.value.indexOf(' ');
    scheme = sp == -1 ? this.value : this.value.substring(0, sp);
    if (sp == -1)
      return;
    // split ignores commas inside quotes, so a value such as qop="auth,auth-int" stays one entry.
    List<String> list = split(this.value.substring(sp + 1), ',');
    for (int i = 0; i < list.size(); i++) {
      String p = list.get(i);
      int e = p.indexOf('=');
      // An entry without '=' is dropped.
      if (e == -1)
        continue;
      String n = p.substring(0, e).trim().toLowerCase(), v = p.substring(e + 1).trim();
      // A lone double quote is kept as is; e.g. nonce="b" stores b and marks nonce as quoted.
      if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
        v = v.substring(1, v.length() - 1);
        quoted.add(n);
      }
      params.put(n, v);
    }
  }

  public String getScheme() {
    return scheme;
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  /**
   * Values are quoted on output except the token ones (algorithm, nc, qop, stale).
   */
  public void setParameter(String name, String value) {
    name = name.toLowerCase();
    params.put(name, value);
    // Commas on both sides allow only whole-name matches, so "nc" matches but "n" does not.
    if (",algorithm,nc,qop,stale,".indexOf("," + name + ",") == -1)
      quoted.add(name);
    else
      quoted.remove(name);
  }

  public String getValue() {
    StringBuilder sb = new StringBuilder(scheme);
    String sep = " ";
    // sep is a space before the first parameter and ", " before each later one; with no parameters
    // only the scheme is returned.
    for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); sep = ", ") {
      Map.Entry<String, String> e = it.next();
      String q = quoted.contains(e.getKey()) ? "\"" : "";
      sb.append(sep).append(e.getKey()).append('=').append(q).append(e.getValue()).append(q);
    }
    return sb.toString();
  }
}
