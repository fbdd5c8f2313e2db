/*
 * A Call-ID header whose getCallId returns the trimmed value text.
 */
package com.smile.telephony.sip.header;

public class CallIdHeader extends Header {

  public CallIdHeader(String callId) {
    super("Call-ID", callId);
  }

  public String getCallId() {
    return value;
  }
}
