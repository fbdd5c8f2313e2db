/*
 * Callback through which a tapped call-history session reaches its listener.
 */
package smile.m1project.numpad;

import smile.cti.client.SessionInfo;

public interface OnCallsHistoryClick {
    void onCallsHistoryClick(SessionInfo currentCallHistory);
}
