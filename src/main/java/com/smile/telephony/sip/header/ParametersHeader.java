/*
 * Splits text at ';' outside quotes and angle brackets and stores lower-cased parameter names in
 * the order first seen, then builds the text again from them.
 */
package com.smile.telephony.sip.header;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A header value followed by ";name=value" parameters. The part before the parameters is kept in
 * value; getValue() puts both together again.
 */
public class ParametersHeader extends Header {
  protected LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

  public ParametersHeader(String name, String value) {
    super(name, value);
    // split always returns at least one part, so parts.get(0) exists even for empty text; e.g.
    // "SIP/2.0/UDP h;branch=x;rport" gives value "SIP/2.0/UDP h", branch=x and rport=null.
    List<String> parts = split(this.value, ';');
    this.value = parts.get(0);
    for (int i = 1; i < parts.size(); i++) {
      String p = parts.get(i);
      int e = p.indexOf('=');
      if (e == -1)
        params.put(p.toLowerCase(), null);
      else
        params.put(p.substring(0, e).trim().toLowerCase(), p.substring(e + 1).trim());
    }
  }

  public String getParameter(String name) {
    return params.get(name.toLowerCase());
  }

  public void setParameter(String name, String value) {
    params.put(name.toLowerCase(), value);
  }

  public String getValue() {
    StringBuilder sb = new StringBuilder(value);
    for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, String> e = it.next();
      sb.append(';').append(e.getKey());
      if (e.getValue() != null)
        sb.append('=').append(e.getValue());
    }
    return sb.toString();
  }
}
