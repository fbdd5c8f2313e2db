/*
 * Callbacks by which the contact-list fragment hands user actions to its host: tapping contacts,
 * joining selected ones, dialling, transferring to a contact or number, and opening the contact
 * book.
 */
package smile.android.api.audio.call.addtoconference;

import java.util.List;

import smile.cti.client.ContactInfo;

public interface OnListFragmentInteractionListener {
    void onContactItemInteraction(ContactInfo contactInfo, boolean isTransferButton);
    void onTransferCall(ContactInfo transferTo);
    void onJoinToConference(List<ContactInfo> contactInfoList);
    void onMakeCallInteraction(String toPhone);
    void onMakeCallFromContactsBook();
    void onTransferCall(String toPhone);
    void onListLongClickFragmentInteraction(ContactInfo contactInfo);
}
