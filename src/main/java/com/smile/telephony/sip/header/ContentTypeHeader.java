/*
 * Splits a Content-Type value, with its parameters already removed by the parent, into type and
 * subtype at the first slash.
 */
package com.smile.telephony.sip.header;

/**
 * "Content-Type: application/sdp", with any parameters.
 */
public class ContentTypeHeader extends ParametersHeader {

  public ContentTypeHeader(String type, String subType) {
    super("Content-Type", type + "/" + subType);
  }

  public ContentTypeHeader(String value) {
    super("Content-Type", value);
    // A missing slash or one at index 0 is rejected, so both getters always find a slash with text
    // before it.
    if (this.value.indexOf('/') < 1)
      throw new IllegalArgumentException("Invalid Content-Type: " + value);
  }

  public String getContentType() {
    return value.substring(0, value.indexOf('/')).trim();
  }

  public String getContentSubType() {
    return value.substring(value.indexOf('/') + 1).trim();
  }
}
