/*
 * An Allow-Events header whose getEventType returns the value with any ';' parameters taken off.
 */
package com.smile.telephony.sip.header;

public class AllowEventsHeader extends ParametersHeader {

  public AllowEventsHeader(String value) {
    super("Allow-Events", value);
  }

  public String getEventType() {
    return value;
  }
}
