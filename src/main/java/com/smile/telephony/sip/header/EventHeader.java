/*
 * An Event header whose getEventType returns the value without its ';' parameters.
 */
package com.smile.telephony.sip.header;

public class EventHeader extends ParametersHeader {

  public EventHeader(String value) {
    super("Event", value);
  }

  public String getEventType() {
    return value;
  }
}
