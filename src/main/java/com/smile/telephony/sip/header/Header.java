package com.smile.telephony.sip.header;

import java.util.ArrayList;
import java.util.List;

/**
 * A SIP header: its name and its value. Headers with a structure of their own are subclasses;
 * any other header keeps its value as text. toString() gives the value.
 */
public class Header {
  protected String name;
  protected String value;

  public Header(String name, String value) {
    this.name = name;
    this.value = value == null ? "" : value.trim();
  }

  public String getHeaderName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return getValue();
  }

  /**
   * Splits s at each sep that is outside double quotes and angle brackets.
   */
  public static List<String> split(String s, char sep) {
    List<String> list = new ArrayList<String>();
    boolean quoted = false;
    int angle = 0, start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && quoted)
        i++;
      else if (c == '"')
        quoted = !quoted;
      else if (!quoted && c == '<')
        angle++;
      else if (!quoted && c == '>')
        angle--;
      else if (!quoted && angle == 0 && c == sep) {
        list.add(s.substring(start, i).trim());
        start = i + 1;
      }
    }
    list.add(s.substring(start).trim());
    return list;
  }
}
