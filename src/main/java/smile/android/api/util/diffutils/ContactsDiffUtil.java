/*
 * Tells RecyclerView's DiffUtil how two snapshots of a contact list differ, where each entry is
 * either a String header or a ContactInfo. Contacts match by user ID and count as unchanged when
 * name, status and state agree. A matched but changed pair yields an Integer payload naming the
 * first difference found.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ContactInfo;

public class ContactsDiffUtil extends DiffUtil.Callback {
    private final List<Object> oldList = new ArrayList<>();
    private final List<Object> newList = new ArrayList<>();

    /**
     * Copies both lists into its own ArrayLists, so edits to the caller's lists after construction
     * do not affect the diff.
     */
    public ContactsDiffUtil(List<Object> oldItems, List<Object> newItems) {
        oldList.clear();
        oldList.addAll(oldItems);

        newList.clear();
        newList.addAll(newItems);
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        boolean result = false;
        if (oldItemPosition < oldList.size() && newItemPosition < newList.size()) {
            if (oldList.get(oldItemPosition) instanceof String ||
                    newList.get(newItemPosition) instanceof String) {
                result = true;
            } else {
                ContactInfo oldContactInfo = (ContactInfo) oldList.get(oldItemPosition);
                ContactInfo newContactInfo = (ContactInfo) newList.get(newItemPosition);
                result = oldContactInfo.getUserID().equals(newContactInfo.getUserID());
            }
        }

        return result;
    }

    /**
     * Equal when display string, status and state all match; a null on either side gives false.
     */
    private boolean checkContent(Object old, Object newOne) {
        boolean result = false;
        if (old != null && newOne != null) {
            ContactInfo oldContactInfo = (ContactInfo) old;
            ContactInfo newContactInfo = (ContactInfo) newOne;
            result = oldContactInfo.toString().equals(newContactInfo.toString()) &&
                    oldContactInfo.getStatus() == newContactInfo.getStatus() &&
                    oldContactInfo.getState() == newContactInfo.getState();
        }

        return result;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        boolean result = false;
        if (oldItemPosition < oldList.size() && newItemPosition < newList.size()) {
            if (oldList.get(oldItemPosition) instanceof String ||
                    newList.get(newItemPosition) instanceof String) {
                result = true;
            } else {
                result = checkContent(oldList.get(oldItemPosition), newList.get(newItemPosition));
            }
        }

        return result;
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        Integer result = -1;
        if (oldList.get(oldItemPosition) != null && newList.get(newItemPosition) != null) {
            ContactInfo oldContactInfo = (ContactInfo) oldList.get(oldItemPosition);
            ContactInfo newContactInfo = (ContactInfo) newList.get(newItemPosition);

            // payloads: 3 - state changed, 1 - status changed, 9 - name changed
            if (oldContactInfo.getState() != newContactInfo.getState()) {
                result = 3;
            } else if (oldContactInfo.getStatus() != newContactInfo.getStatus()) {
                result = 1;
            } else if (!oldContactInfo.toString().equals(newContactInfo.toString())) {
                result = 9;
            }
        }
        return result;
    }
}
