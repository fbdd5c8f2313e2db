package com.smile.telephony.sip;

/**
 * Mapping between SIP status codes and ISDN (Q.850) cause values, after RFC 3398 (7.2.4.1 and
 * 8.2.6.1).
 */
public class SipUtils {
  // pairs of {SIP status, cause}
  private static final int[][] STATUS_TO_CAUSE = { { 400, 41 }, { 401, 21 }, { 402, 21 }, { 403, 21 }, { 404, 1 },
      { 405, 63 }, { 406, 79 }, { 407, 21 }, { 408, 102 }, { 410, 22 }, { 413, 127 }, { 414, 127 }, { 415, 79 },
      { 416, 127 }, { 420, 127 }, { 421, 127 }, { 423, 127 }, { 480, 18 }, { 481, 41 }, { 482, 25 }, { 483, 25 },
      { 484, 28 }, { 485, 1 }, { 486, 17 }, { 487, 127 }, { 488, 127 }, { 500, 41 }, { 501, 79 }, { 502, 38 },
      { 503, 41 }, { 504, 102 }, { 505, 127 }, { 513, 127 }, { 600, 17 }, { 603, 21 }, { 604, 1 }, { 606, 58 } };
  // pairs of {cause, SIP status}
  private static final int[][] CAUSE_TO_STATUS = { { 1, 404 }, { 2, 404 }, { 3, 404 }, { 16, 480 }, { 17, 486 },
      { 18, 408 }, { 19, 480 }, { 20, 480 }, { 21, 403 }, { 22, 410 }, { 23, 410 }, { 26, 404 }, { 27, 502 },
      { 28, 484 }, { 29, 501 }, { 31, 480 }, { 34, 503 }, { 38, 503 }, { 41, 503 }, { 42, 503 }, { 47, 503 },
      { 55, 403 }, { 57, 403 }, { 58, 503 }, { 65, 488 }, { 70, 488 }, { 79, 501 }, { 87, 403 }, { 88, 503 },
      { 102, 504 }, { 111, 500 }, { 127, 500 } };

  private static int find(int[][] table, int key, int otherwise) {
    for (int i = 0; i < table.length; i++)
      if (table[i][0] == key)
        return table[i][1];
    return otherwise;
  }

  /**
   * 2xx gives 16 (normal clearing); codes not in the table give 31 (normal, unspecified), or 41
   * (temporary failure) for 5xx.
   */
  public static int convertToCauseCode(int statusCode) {
    if (statusCode >= 200 && statusCode < 300)
      return 16;
    return find(STATUS_TO_CAUSE, statusCode, statusCode >= 500 && statusCode < 600 ? 41 : 31);
  }

  /**
   * Causes not in the table give 500.
   */
  public static int convertToStatusCode(int cause) {
    return find(CAUSE_TO_STATUS, cause, 500);
  }
}
