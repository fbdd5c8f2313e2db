/*
 * Holds a CSeq sequence number and method, either given directly or parsed from text such as "101
 * INVITE".
 */
package com.smile.telephony.sip.header;

/**
 * "CSeq: 101 INVITE".
 */
public class CSeqHeader extends Header {
  private int seq;
  private String method;

  public CSeqHeader(int seq, String method) {
    super("CSeq", seq + " " + method);
    this.seq = seq;
    this.method = method;
  }

  public CSeqHeader(String value) {
    super("CSeq", value);
    // Splitting at runs of whitespace must give exactly two parts; a number that is not an int
    // throws NumberFormatException.
    String[] s = this.value.split("\\s+");
    if (s.length != 2)
      throw new IllegalArgumentException("Invalid CSeq: " + value);
    seq = Integer.parseInt(s[0]);
    method = s[1];
  }

  public int getSequenceNumber() {
    return seq;
  }

  public String getMethod() {
    return method;
  }
}
