/*
 * Declares the call actions an audio layer provides: connecting, disconnecting and holding a line,
 * opening a session with a contact, and showing or hiding the call windows.
 */
package smile.android.api.audio.interfaces;

import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public interface AudioCallInterface {

    void disconnectCall(LineInfo callingLine);

    void connectCall(LineInfo callingLine);

    void createSession(ContactInfo contactInfo);

    void hasCall(LineInfo callingLine);

    void callOnHold(LineInfo callingLine);

    void showCallWindow();

    void hideCallWindow();

    void showVideoCallWindow();
}
