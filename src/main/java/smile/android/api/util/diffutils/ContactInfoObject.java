/*
 * Copies the fields that a contact row shows out of a ContactInfo at construction, so later
 * comparisons use the values as they were then. Objects are ordered by their display name.
 */
package smile.android.api.util.diffutils;

import java.util.List;

import smile.cti.client.ContactInfo;

public class ContactInfoObject implements Comparable {
    private ContactInfo contactInfo;
    private String groupName = "";

    private String name = "";
    private String number;
    private int status;
    private int state;
    private String userId = "";
    private List<ContactInfo.Detail> detailList;
    private boolean isPhone;

    /**
     * Leaves name empty and contactInfo null; ContactsDiffUtilCallback treats an empty name as
     * matching any item.
     */
    public ContactInfoObject() {

    }

    public ContactInfoObject(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;

        name = contactInfo.toString();

        number = this.contactInfo.getNumber();
        status = this.contactInfo.getStatus();
        state = this.contactInfo.getState();
        userId = this.contactInfo.getUserID();
        detailList = this.contactInfo.getPhoneDetails();
        // True only when the "kind" property equals "phone"; a missing property gives false.
        isPhone = (this.contactInfo.getProperty("kind") != null &&
                this.contactInfo.getProperty("kind").equals("phone"));
        groupName = this.contactInfo.getDescription();
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public List<ContactInfo.Detail> getDetailList() {
        return detailList;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Compares the display name with other's toString, so any object sorts by its string form; for
     * example, "Ann" comes before "Bob".
     */
    @Override
    public int compareTo(Object other) {
        return name.compareTo(other.toString());
    }

    public boolean isPhone() {
        return isPhone;
    }

    public String getGroupName() {
        return groupName;
    }
}
