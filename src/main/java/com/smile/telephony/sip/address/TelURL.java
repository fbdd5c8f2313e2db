package com.smile.telephony.sip.address;

/**
 * tel: URLs (RFC 3966): the number, then any ";name=value" parameters.
 */
public class TelURL extends URI {
  private String number;

  TelURL(String s) {
    super("tel", s);
    int p = s.indexOf(';');
    number = (p == -1 ? s : s.substring(0, p)).trim();
  }

  public String getPhoneNumber() {
    return number;
  }
}
