/*
 * Applies the same diff contract as ContactsDiffUtil but over ContactInfoObject snapshots, where
 * an item with an empty name takes the place of a header. Items match by user ID, and contents
 * compare name, status and state. The change payload reports the first of state, status or name
 * that differs.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactsDiffUtilCallback extends DiffUtil.Callback {
    private final List<ContactInfoObject> oldList = new ArrayList<>();
    private final List<ContactInfoObject> newList = new ArrayList<>();

    /**
     * Copies both inputs, so the diff works on the lists as they were when it was built.
     */
    public ContactsDiffUtilCallback(List<ContactInfoObject> oldItems, List<ContactInfoObject> newItems) {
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
            ContactInfoObject oldContactInfo = oldList.get(oldItemPosition);
            ContactInfoObject newContactInfo = newList.get(newItemPosition);

            // An empty name (as from the no-argument ContactInfoObject constructor) or a null user
            // ID on either side makes the pair match unconditionally. Example: IDs "7" and "7"
            // match, "7" and "8" do not, and "7" and null do.
            if (oldContactInfo.toString().isEmpty() || newContactInfo.toString().isEmpty() ||
                    oldContactInfo.getUserId() == null || newContactInfo.getUserId() == null) {
                result = true;
            } else {
                result = oldContactInfo.getUserId().equals(newContactInfo.getUserId());
            }
        }

        return result;
    }

    private boolean checkContent(Object old, Object newOne) {
        boolean result = false;
        if (old != null && newOne != null) {
            ContactInfoObject oldContactInfo = (ContactInfoObject) old;
            ContactInfoObject newContactInfo = (ContactInfoObject) newOne;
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
            ContactInfoObject oldContactInfo = oldList.get(oldItemPosition);
            ContactInfoObject newContactInfo = newList.get(newItemPosition);

            // Empty names count as unchanged, but unlike in areItemsTheSame, null user IDs fall
            // through to the field comparison.
            if (oldContactInfo.toString().isEmpty() || newContactInfo.toString().isEmpty()) {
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
            ContactInfoObject oldContactInfo = oldList.get(oldItemPosition);
            ContactInfoObject newContactInfo = newList.get(newItemPosition);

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
