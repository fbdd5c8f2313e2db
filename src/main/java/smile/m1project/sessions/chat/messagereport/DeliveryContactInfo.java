/*
 * Pairs a contact with a delivery time and orders instances by that time ascending, so 0 and the
 * default -1 sort before real timestamps.
 */
package smile.m1project.sessions.chat.messagereport;

import smile.cti.client.ContactInfo;

public class DeliveryContactInfo implements Comparable<DeliveryContactInfo> {

    public long delivered=-1;

    public ContactInfo info;

    public DeliveryContactInfo(ContactInfo info,long delivered){
        this.info=info;
        this.delivered=delivered;
    }

    @Override
    public int compareTo(DeliveryContactInfo compares) {
        return Long.compare(delivered,compares.delivered);
    }
}
