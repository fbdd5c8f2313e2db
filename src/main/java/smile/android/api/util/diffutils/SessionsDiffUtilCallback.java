/*
 * Tells RecyclerView's DiffUtil how a list of session rows changed between two snapshots. Rows
 * count as the same item when their session ids match. Their contents match only if name, status,
 * last-message text, last-message status, unread count, favourite flag, party state and
 * do-not-disturb flag all agree. For a changed row, getChangePayload returns one int code for the
 * first difference found in a fixed priority order, or -1. The constructor copies both lists into
 * its own, so later edits to the caller's lists do not reach a running diff.
 */
package smile.android.api.util.diffutils;

import android.util.Log;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ContactInfo;

public class SessionsDiffUtilCallback extends DiffUtil.Callback {

    private List<SessionInfoObject> oldList = new ArrayList<>();
    private List<SessionInfoObject> newList = new ArrayList<>();

    public SessionsDiffUtilCallback(List<SessionInfoObject> oldSessionInfos, List<SessionInfoObject> newSessionInfos) {
        oldList.clear();
        oldList.addAll(oldSessionInfos);
        newList.clear();
        newList.addAll(newSessionInfos);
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
        // An out-of-range index is treated as a different item rather than throwing.
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size())
            return false;

        SessionInfoObject oldSessionInfo = oldList.get(oldItemPosition);
        SessionInfoObject newSessionInfo = newList.get(newItemPosition);

        // The old row's session id must be non-null, since equals is called on it.
        return oldSessionInfo.getSessionId().equals(newSessionInfo.getSessionId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size())
            return false;

        SessionInfoObject oldSessionInfo = oldList.get(oldItemPosition);
        SessionInfoObject newSessionInfo = newList.get(newItemPosition);

        return checkContent(oldSessionInfo, newSessionInfo);
    }

    private boolean checkContent(SessionInfoObject oldSessionInfo, SessionInfoObject newSessionInfo) {
        // The id check is repeated so this method gives a full answer on its own.
        if (!(oldSessionInfo.getSessionId().equals(newSessionInfo.getSessionId())))
            return false;

        if (!(oldSessionInfo.toString().equals(newSessionInfo.toString())))
            return false;

        if (!(oldSessionInfo.getStatus() == newSessionInfo.getStatus()))
            return false;

        // The last message is held as a plain Object, so it is compared by its text form.
        if (!(oldSessionInfo.getLastMessage().toString().equals(newSessionInfo.getLastMessage().toString())))
            return false;

        // The message status is compared only when both rows have a MessageInfo; if either lacks
        // one, this check is skipped.
        if (oldSessionInfo.getLastMessageInfo() != null && newSessionInfo.getLastMessageInfo() != null)
            if (!(oldSessionInfo.getLastMessageInfo().getStatus() == newSessionInfo.getLastMessageInfo().getStatus()))
                return false;

        if (!(oldSessionInfo.getNewMessagesCount() == newSessionInfo.getNewMessagesCount()))
            return false;

        // Differs when exactly one of the two rows is favourite.
        if ((isFavorite(oldSessionInfo) && !isFavorite(newSessionInfo)
                || (!isFavorite(oldSessionInfo) && isFavorite(newSessionInfo))))
            return false;

        if (!(oldSessionInfo.getPartyState() == newSessionInfo.getPartyState()))
            return false;

        // Differs when exactly one of the two rows has do-not-disturb set.
        if ((!oldSessionInfo.isNoDisturb() && newSessionInfo.isNoDisturb()) || (oldSessionInfo.isNoDisturb() && !newSessionInfo.isNoDisturb()))
            return false;

        return true;
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // -1 means no specific change code, including for out-of-range indexes.
        if (oldItemPosition >= oldList.size() || newItemPosition >= newList.size())
            return -1;
        SessionInfoObject oldSessionInfo = oldList.get(oldItemPosition);
        SessionInfoObject newSessionInfo = newList.get(newItemPosition);

        // Priority order: party state 3, favourite or status 1, name 7, unread count 5, last
        // message 2, do-not-disturb 16. Example: if party state and unread count both changed,
        // only 3 is returned.
        if (oldSessionInfo.getPartyState() != newSessionInfo.getPartyState())
            return 3;

        if ((isFavorite(oldSessionInfo) && !isFavorite(newSessionInfo)
                || (!isFavorite(oldSessionInfo) && isFavorite(newSessionInfo)))
                || oldSessionInfo.getStatus() != newSessionInfo.getStatus())
            return 1;

        if (!oldSessionInfo.toString().equals(newSessionInfo.toString()))
            return 7;

        if (!(oldSessionInfo.getNewMessagesCount() == newSessionInfo.getNewMessagesCount()))
            return 5;

        // Uses equals on the message object itself, where checkContent compares its text form;
        // both rows are logged before returning 2.
        if (!oldSessionInfo.getLastMessage().equals(newSessionInfo.getLastMessage())){
            Log.e(getClass().getSimpleName(), "oldSessionInfo=" + oldSessionInfo + " newSessionInfo=" + newSessionInfo  + " oldItemPosition=" + oldItemPosition + " newItemPosition=" + newItemPosition + " oldSessionInfo.getLastMessage()=" + oldSessionInfo.getLastMessage() + " newSessionInfo.getLastMessage()=" + newSessionInfo.getLastMessage());
            return 2;
        }

        if ((!oldSessionInfo.isNoDisturb() && newSessionInfo.isNoDisturb()) || (oldSessionInfo.isNoDisturb() && !newSessionInfo.isNoDisturb()))
            return 16;
        // Reached when the only difference is in a field with no code; for example, a change only
        // in the MessageInfo status makes the contents differ but still yields -1.
        return -1;
    }

    /**
     * Favourite when the row's snapshot has a star: the "isFavorite" property was true, or the
     * session had exactly one party whose contact status was 16. The live session is not read, as
     * old and new rows may wrap the same one.
     */
    private boolean isFavorite(SessionInfoObject si) {
        return si.getFavoriteStatus() != -1;
    }
}
