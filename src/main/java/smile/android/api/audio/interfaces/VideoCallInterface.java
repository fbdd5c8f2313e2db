/*
 * Adds a video call layout for a contact, or removes one by line number.
 */
package smile.android.api.audio.interfaces;

import smile.cti.client.ContactInfo;

public interface VideoCallInterface {

    void addVideoCallLayout( ContactInfo contactInfo, boolean isOriginated);

    void removeVideoCallLayout(int line);
}
