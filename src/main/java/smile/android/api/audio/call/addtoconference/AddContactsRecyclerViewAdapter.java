/*
 * Builds and shows the list of contacts that can be added to a call or conference, leaving out any
 * user id in lineInfoMembers. Contact lists are built on background threads, from the client's
 * stored contacts or from a server search. Each result then reaches the main thread, where the row
 * list, the section-start maps and the userId-to-position map are replaced and the RecyclerView is
 * refreshed, by a DiffUtil result when one was computed and otherwise by a full notify. Rows are
 * either ContactInfo entries or empty-string separators, and getItemViewType chooses a layout for
 * each. In conference mode a tap toggles the contact in checkedContactInfo; otherwise a tap calls
 * onTransferCall and a long press calls onListLongClickFragmentInteraction on the listener.
 */
package smile.android.api.audio.call.addtoconference;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.diffutils.ContactsDiffUtil;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;

/**
 * Row data is a raw list because the grouped build mixes ContactInfo rows with "" separator rows;
 * a section header shows on a row whose position is the first one recorded for its initial letter.
 */
public class AddContactsRecyclerViewAdapter extends RecyclerView.Adapter<AddContactsRecyclerViewAdapter.AddContactViewHolder> {

    private RecyclerView recyclerView;
    /**
     * Read by the adapter callbacks; the build methods clear it and refill it in place, so
     * getValues always returns this same list object.
     */
    private List mValues = new ArrayList<>();
    /**
     * Maps an uppercased first letter to the adapter position of the first contact with that
     * letter; pbxCollectContacts, findContacts and searchInList rebuild only this map.
     */
    private LinkedHashMap<String, Integer> mMapIndexMembers = new LinkedHashMap<>();
    /**
     * Section starts for the status-0 group; only the grouped build in collectContacts fills this
     * map and the two below.
     */
    private LinkedHashMap<String, Integer> mMapIndexNaMembers = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mMapIndexOthers = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mMapIndexDisables = new LinkedHashMap<>();
    private final OnListFragmentInteractionListener mListener;
    private View mView;
    private boolean isFragmentResumed = false;
    /**
     * Written on a worker thread during a build and read inside the runnable that the same build
     * posts to the main thread.
     */
    private ContactsDiffUtil objectDiffUtilCallback;
    private DiffUtil.DiffResult productDiffResult;
    /**
     * userId to adapter position, read by getPosition; in the grouped build the positions count
     * the separator rows.
     */
    private Map<String, Integer> contactsIndexes = new HashMap<>();
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;
    /**
     * The constructor stores the caller's list reference here, so later changes the caller makes
     * to that list change which user ids are excluded.
     */
    private List<String> lineInfoMembers = new ArrayList<>();
    /**
     * Selections in conference mode; not cleared by any rebuild, and membership is tested with
     * ContactInfo equality.
     */
    private List<ContactInfo> checkedContactInfo = new ArrayList<>();
    private boolean isConferenceMode = false;

    /**
     * isConferenceMode picks the row click behaviour in bind and cannot be changed after
     * construction.
     */
    public AddContactsRecyclerViewAdapter(List<String> lineInfoMembers, OnListFragmentInteractionListener mListener, boolean isConferenceMode) {
        this.mListener = mListener;
        this.lineInfoMembers = lineInfoMembers;
        this.isConferenceMode = isConferenceMode;
    }

    public void setContactList() {
        setContactList("");
    }

    /**
     * Without a client connector this returns with the list unchanged. The prefix does not filter
     * anything here: pbxCollectContacts only compares it with "notify", which forces a full
     * refresh.
     */
    public void setContactList(String prefix) {
        if (ClientSingleton.getClientConnector() == null) return;
        pbxCollectContacts(prefix);
    }

    @Override
    public int getItemViewType(int position) {
        // Separator strings, and a null from an empty list, get the empty layout.
        if (getItem(position) instanceof ContactInfo) {
            return VIEW_CONTACT_TYPE;
        }
        return VIEW_EMPTY_TYPE;
    }

    /**
     * Sorts in place in two tiers: names whose first character fails isLatin come first, then a
     * PRIMARY-strength collator orders by letters alone. For example, "Émile" sorts before "Adam",
     * because 'É' is outside the isLatin ranges.
     */
    private void sort(List<ContactInfo> contacts) {
        Collections.sort(contacts, new Comparator() {

            // The collator uses the default locale and is created once per sort call, not once per
            // comparison.
            Collator usCollator = Collator.getInstance();

            @Override
            public int compare(Object o1, Object o2) {
                // At PRIMARY strength case and accents are ignored, so "anna" and "Anna" compare
                // as equal and keep their relative order.
                usCollator.setStrength(Collator.PRIMARY);
                ContactInfo c1 = (ContactInfo) o1;
                ContactInfo c2 = (ContactInfo) o2;
                // Non-Latin names come before Latin ones
                if (isLatin(c1.toString()) && !isLatin(c2.toString())) {
                    return 1;
                }
                if (!isLatin(c1.toString()) && isLatin(c2.toString())) {
                    return -1;
                }
                return usCollator.compare(c1.toString(), c2.toString());
            }
        });
    }

    private boolean isMember(ContactInfo contact) {
        // True for status 1, 2, 4, 5 or 16, or for any admin. Status 3 is left out even though it
        // lies in 1..5, and an admin with status 3 still counts as a member.
        return ((contact.getStatus() != 3 && contact.getStatus() >= 1 && contact.getStatus() <= 5) || (contact.getStatus() == 16) || contact.isAdmin());
    }

    private boolean isLatin(String name) {
        // The name must be non-empty, because charAt(0) throws on "". collectContacts only passes
        // contacts whose toString is non-empty.
        char first = name.charAt(0);
        // The '!'..'9' range covers digits and most ASCII punctuation, so "7up" or "(Office)"
        // count as Latin and sort after non-Latin names.
        return (first >= 'A' && first <= 'Z') || (first >= 'a' && first <= 'z') || (first >= '!' && first <= '9');
    }

    /**
     * Flat build: contacts stay in store order with no sorting, grouping or separators. Each user
     * id is kept once, at its first occurrence, and only when it is not in lineInfoMembers.
     */
    private void pbxCollectContacts(String prefix) {
        final Handler mUiHandler = new Handler(Looper.getMainLooper());
        // Only compared with "notify" in the posted runnable; no name filtering happens in this
        // path.
        final String finalPrefix = prefix.toLowerCase().trim();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContactInfo> pbxContacts = new ArrayList<>();
                    List<ContactInfo> oldContacts = new ArrayList<>();
                    // Snapshot of the current rows taken before anything is replaced, so the diff
                    // compares the list on screen with the new one.
                    oldContacts.addAll(mValues);
                    List<String> userIds = new ArrayList<>();
                    for (ContactInfo contactInfo : ClientSingleton.getClassSingleton().getAllContacts()) {
                        if (!userIds.contains(contactInfo.getUserID()) && !lineInfoMembers.contains(contactInfo.getUserID())) {
                            userIds.add(contactInfo.getUserID());
                            pbxContacts.add(contactInfo);
                        }
                    }

                    // Built locally and assigned only in the posted runnable, together with
                    // mValues, so the maps and the rows change in the same main-thread step.
                    final LinkedHashMap<String, Integer> indexMembers = new LinkedHashMap<>();
                    final Map<String, Integer> indexes = new HashMap<>();

                    for (int i = 0; i < pbxContacts.size(); i++) {
                        ContactInfo savedContactInfo = pbxContacts.get(i);
                        String name = savedContactInfo.getName();

                        // Missing and single-character names get no section entry, so a contact
                        // named "A" never starts a section.
                        if (name != null && name.length() > 1) {
                            // The key uses getName, while getSection reads toString, so a header
                            // appears only where both give the same first letter.
                            String firstChar = name.substring(0, 1).toUpperCase();
                            if (!indexMembers.containsKey(firstChar)) {
                                // Only the first position of each letter is kept. The list is
                                // unsorted here, so a letter that returns later in the list gets
                                // no second header.
                                indexMembers.put(firstChar, i);
                            }
                        }

                        // The position equals the list index because this path adds no separator
                        // rows.
                        indexes.put(savedContactInfo.getUserID(), i);
                    }

                    // Diffing is skipped when the list grew too much
                    if (!pbxContacts.isEmpty() && (!pbxContacts.isEmpty() || !oldContacts.isEmpty()) && pbxContacts.size() / (!oldContacts.isEmpty() ? oldContacts.size() : 1) <= 10) {
                        objectDiffUtilCallback = new ContactsDiffUtil((List) oldContacts, (List) pbxContacts);
                        // The diff is computed on the worker thread, so the main thread only
                        // dispatches the result.
                        productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                    } else {
                        productDiffResult = null;
                    }
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMapIndexMembers = indexMembers;
                            contactsIndexes = indexes;
                            mValues.clear();
                            mValues.addAll(pbxContacts);
                            // A "notify" prefix forces notifyDataSetChanged even when a diff
                            // result exists.
                            if (productDiffResult != null && !"notify".equals(finalPrefix)) {
                                productDiffResult.dispatchUpdatesTo(AddContactsRecyclerViewAdapter.this);
                            } else {
                                notifyDataSetChanged();
                            }
                            ClientApplication.toLog(getClass().getSimpleName(), "TIME CONTROL");
                            ClientSingleton.toLog(getClass().getSimpleName(), "Contacts adapter mValues=" + mValues.size());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Grouped build in four blocks, in this order: members, status 0, others, status 3. Each block
     * is sorted with sort() and preceded by a "" separator, except the members block. A non-empty
     * prefix other than "notify" keeps only contacts whose toString, name, username or number
     * contains it.
     */
    private void collectContacts(String prefix) {
        final Handler mUiHandler = new Handler(Looper.getMainLooper());
        final String finalPrefix = prefix.toLowerCase().trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no connector the rows are cleared on the worker thread, and a full refresh
                // is still posted below.
                if (ClientSingleton.getClientConnector() == null) {
                    mValues.clear();
                } else {
                    try {
                        List<ContactInfo> savedUserContacts = ClientSingleton.getClassSingleton().getAllContacts();
                        List<ContactInfo> oldContacts = new ArrayList<>();
                        List<String> userIds = new ArrayList<>();
                        // Raw list, because it collects both ContactInfo rows and "" separators.
                        List cnts = new ArrayList<>();
                        oldContacts.addAll(mValues);

                        List<ContactInfo> onlineContacts = new ArrayList<>();
                        List<ContactInfo> psomContacts = new ArrayList<>();
                        List<ContactInfo> othersContacts = new ArrayList<>();
                        List<ContactInfo> disabledContacts = new ArrayList<>();

                        for (int i = 0; i < savedUserContacts.size(); i++) {
                            ContactInfo savedContactInfo = savedUserContacts.get(i);
                            // A contact is considered when its user id has not been taken yet, its
                            // toString is non-empty and it is not in lineInfoMembers.
                            if (!userIds.contains(savedContactInfo.getUserID()) && savedContactInfo.toString() != null && !savedContactInfo.toString().isEmpty() && (lineInfoMembers.isEmpty() || !lineInfoMembers.contains(savedContactInfo.getUserID()))) {
                                // A contact with status 0 passes only if it has a non-empty local
                                // id, so the status-0 block holds local-id contacts only.
                                boolean pbxContactAdded = (savedContactInfo.getStatus() != 0) || (savedContactInfo.getLocalId() != null && !savedContactInfo.getLocalId().isEmpty());
                                if (pbxContactAdded) {
                                    if (finalPrefix != null && !finalPrefix.isEmpty() && !"notify".equals(finalPrefix)) {
                                        if ((savedContactInfo.toString() != null && savedContactInfo.toString().toLowerCase().contains(finalPrefix)) || (savedContactInfo.getName() != null && savedContactInfo.getName().toLowerCase().contains(finalPrefix)) || (savedContactInfo.getUsername() != null && savedContactInfo.getUsername().toLowerCase().contains(finalPrefix)) || (savedContactInfo.getNumber() != null && savedContactInfo.getNumber().toLowerCase().contains(finalPrefix))) {
                                            // A contact also needs a globalId and a name other
                                            // than "". The user id is recorded only on this
                                            // admission, so a later duplicate of a rejected entry
                                            // can still be admitted.
                                            if (!"".equals(savedContactInfo.getName()) && (savedContactInfo.getGlobalId() != null)) {
                                                userIds.add(savedContactInfo.getUserID());
                                                // Order decides the block: the isMember test comes
                                                // first, so an admin whose status is 3 lands among
                                                // the members, not in the status-3 block.
                                                if (isMember(savedContactInfo)) {
                                                    onlineContacts.add(savedContactInfo);
                                                } else if (savedContactInfo.getStatus() == 0) {
                                                    psomContacts.add(savedContactInfo);
                                                } else if (savedContactInfo.getStatus() == 3) {
                                                    disabledContacts.add(savedContactInfo);
                                                } else {
                                                    othersContacts.add(savedContactInfo);
                                                }
                                            }
                                        }
                                    } else if (!"".equals(savedContactInfo.getName()) && (savedContactInfo.getGlobalId() != null)) {
                                        userIds.add(savedContactInfo.getUserID());
                                        if (isMember(savedContactInfo)) {
                                            onlineContacts.add(savedContactInfo);
                                        } else if (savedContactInfo.getStatus() == 0) {
                                            psomContacts.add(savedContactInfo);
                                        } else if (savedContactInfo.getStatus() == 3) {
                                            disabledContacts.add(savedContactInfo);
                                        } else {
                                            othersContacts.add(savedContactInfo);
                                        }
                                    }
                                }
                            }
                        }

                        // These maps are cleared and refilled on the worker thread, while
                        // pbxCollectContacts swaps in new maps on the main thread.
                        mMapIndexMembers.clear();
                        mMapIndexNaMembers.clear();
                        mMapIndexOthers.clear();
                        mMapIndexDisables.clear();

                        if (!onlineContacts.isEmpty()) {
                            sort(onlineContacts);
                            for (int i = 0; i < onlineContacts.size(); i++) {
                                ContactInfo savedContactInfo = onlineContacts.get(i);

                                String name = savedContactInfo.toString();
                                if (name.length() > 1) {
                                    String firstChar = name.substring(0, 1).toUpperCase();
                                    if (!mMapIndexMembers.containsKey(firstChar)) {
                                        // cnts.size() counts earlier blocks and separators. With 3
                                        // members at positions 0..2 and a separator at 3, the
                                        // first status-0 contact gets 4 + 0 = 4.
                                        mMapIndexMembers.put(firstChar, cnts.size() + i);
                                    }
                                }

                                // contactsIndexes is not cleared in this path, so user ids absent
                                // from the new list keep their earlier positions.
                                contactsIndexes.put(savedContactInfo.getUserID(), cnts.size() + i);
                            }
                            cnts.addAll(onlineContacts);
                        }

                        // The separator is added even when the members block is empty, so the list
                        // can begin with a "" row.
                        if (!psomContacts.isEmpty()) {
                            // Empty entry acts as a group separator
                            cnts.add("");
                            sort(psomContacts);
                            for (int i = 0; i < psomContacts.size(); i++) {
                                ContactInfo savedContactInfo = psomContacts.get(i);

                                String name = savedContactInfo.toString();
                                if (name.length() > 1) {
                                    String firstChar = name.substring(0, 1).toUpperCase();
                                    if (!mMapIndexNaMembers.containsKey(firstChar)) {
                                        mMapIndexNaMembers.put(firstChar, cnts.size() + i);
                                    }
                                }

                                contactsIndexes.put(savedContactInfo.getUserID(), cnts.size() + i);
                            }
                            cnts.addAll(psomContacts);
                        }

                        if (!othersContacts.isEmpty()) {
                            cnts.add("");
                            sort(othersContacts);
                            for (int i = 0; i < othersContacts.size(); i++) {
                                ContactInfo savedContactInfo = othersContacts.get(i);

                                String name = savedContactInfo.toString();
                                // Logs each contact in the others block at error level, with its
                                // status and its "cursorId" custom detail.
                                Log.e(getClass().getSimpleName(), "contactInfo=" + savedContactInfo + " status=" + savedContactInfo.getStatus() + " cnts=" + savedContactInfo.getCustomDetail("cursorId"));
                                if (name.length() > 1) {
                                    String firstChar = name.substring(0, 1).toUpperCase();
                                    if (!mMapIndexOthers.containsKey(firstChar)) {
                                        mMapIndexOthers.put(firstChar, cnts.size() + i);
                                    }
                                }

                                contactsIndexes.put(savedContactInfo.getUserID(), cnts.size() + i);
                            }
                            cnts.addAll(othersContacts);
                        }

                        if (!disabledContacts.isEmpty()) {
                            cnts.add("");
                            sort(disabledContacts);
                            for (int i = 0; i < disabledContacts.size(); i++) {
                                ContactInfo savedContactInfo = disabledContacts.get(i);

                                String name = savedContactInfo.toString();
                                if (name.length() > 1) {
                                    String firstChar = name.substring(0, 1).toUpperCase();
                                    if (!mMapIndexDisables.containsKey(firstChar)) {
                                        mMapIndexDisables.put(firstChar, cnts.size() + i);
                                    }
                                }

                                contactsIndexes.put(savedContactInfo.getUserID(), cnts.size() + i);
                            }
                            cnts.addAll(disabledContacts);
                        }

                        ClientSingleton.toLog(getClass().getSimpleName(), "Contacts mValues=" + cnts.size() + " oldContacts=" + oldContacts.size() + " (cnts.size()/(oldContacts.isEmpty()?1:oldContacts.size()))=" + (cnts.size() / (oldContacts.isEmpty() ? 1 : oldContacts.size())));

                        // Same growth threshold as in pbxCollectContacts: the diff is skipped when
                        // the new list is empty or more than about ten times the old size.
                        if (!cnts.isEmpty() && (!cnts.isEmpty() || !oldContacts.isEmpty()) && cnts.size() / (!oldContacts.isEmpty() ? oldContacts.size() : 1) <= 10) {
                            objectDiffUtilCallback = new ContactsDiffUtil((List) oldContacts, cnts);
                            productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                        } else {
                            productDiffResult = null;
                        }

                        // Rows are replaced here on the worker thread, before the refresh is
                        // posted, unlike pbxCollectContacts, which replaces them inside the posted
                        // runnable.
                        mValues.clear();
                        mValues.addAll(cnts);
                    } catch (Exception e) {
                        // After a failure the refresh below is still posted, with whatever rows
                        // and diff result were left.
                        ClientSingleton.errorToLog(e);
                    }
                }
                // Always posted, so the view refreshes even after an error or when the connector
                // is missing.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (productDiffResult != null && !"notify".equals(finalPrefix)) {
                            productDiffResult.dispatchUpdatesTo(AddContactsRecyclerViewAdapter.this);
                        } else {
                            notifyDataSetChanged();
                        }
                        ClientApplication.toLog(getClass().getSimpleName(), "TIME CONTROL");
                        ClientSingleton.toLog(getClass().getSimpleName(), "Contacts adapter mValues=" + mValues.size());
                    }
                });
            }
        }).start();
    }

    /**
     * Returns -1 for an unknown user id; otherwise the position recorded by the last build that
     * set this user id.
     */
    public int getPosition(String userId) {
        if (contactsIndexes.get(userId) == null) return -1;
        return contactsIndexes.get(userId);
    }

    public void onResume() {
        isFragmentResumed = true;
    }

    public void onPause() {
        isFragmentResumed = false;
    }

    /**
     * Returns the live list, not a copy; after a grouped build it also holds "" separator entries.
     */
    public List<ContactInfo> getValues() {
        return mValues;
    }

    /**
     * Returns the live selection list, so the caller sees later toggles.
     */
    public List<ContactInfo> getSelectedContacts() {
        return checkedContactInfo;
    }

    /**
     * Uppercased first character of toString, or "" for an empty name.
     */
    private String getSection(ContactInfo contact) {
        String section = contact.toString();
        if (section.length() == 0) return "";
        return section.substring(0, 1).toUpperCase();
    }

    @Override
    public AddContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Contact rows get the full item layout with the listener; separator rows get a layout of
        // which only the section title view is looked up.
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_addcontacts_item, parent, false);
            return new AddContactViewHolder(mView, mListener);
        }
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_addempty_item, parent, false);
        return new AddContactViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final AddContactViewHolder holder, final int position) {
        Object object = getItem(position);
        // Separator rows are not bound, so they keep their inflated content; isContainsKey decides
        // whether the contact row shows its letter header.
        if (object != null && !holder.isEmpty && object instanceof ContactInfo) {
            final ContactInfo currentObject = (ContactInfo) object;
            String section = getSection(currentObject);
            holder.mItem = currentObject;
            holder.bind(currentObject, position, section, isContainsKey(section, position));
        }
    }

    @Override
    public void onBindViewHolder(AddContactViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (getItem(position) instanceof ContactInfo) {
            holder.mItem = (ContactInfo) getItem(position);
            String section = getSection(holder.mItem);
            // The header is recomputed on every partial bind because the row's position, and with
            // it the first-of-letter match, may have changed.
            holder.setSectionName(section, isContainsKey(section, position));
            for (Integer payload : (List<Integer>) (List) payloads) {
                switch (payload) {
                    case 1: {
                        holder.setStatus();
                        break;
                    }
                    case 9: {
                        holder.setName();
                        break;
                    }
                    case 3: {
                        holder.setState();
                        break;
                    }
                    case 0: {
                        holder.updateAvatar();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Separator rows count as items.
        return mValues.size();
    }

    public Object getItem(int position) {
        // Returns null when there are no rows; a position out of range throws from List.get.
        if (mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    @Override
    public void onViewRecycled(AddContactViewHolder holder) {
        // Only contact holders have an avatar view, so separator holders are skipped; bind sets
        // the listeners again on reuse.
        if (holder.ivAvatar != null) {
            holder.ivAvatar.setOnClickListener(null);
            holder.mView.setOnClickListener(null);
            holder.mView.setOnLongClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(AddContactViewHolder holder) {
        // Each attach refreshes avatar and state from the holder's current item, so a reattached
        // row reflects state changes made since its last bind.
        holder.updateAvatar();
        holder.setState();
        super.onViewAttachedToWindow(holder);
    }

    public void searchContacts(String prefix) {
        ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass searchContacts search  prefix=" + prefix);
        // An empty prefix starts no search and leaves the list as it is; a non-empty one runs a
        // server query on a new thread.
        if (ClientSingleton.getClientConnector() != null && !prefix.isEmpty()) {
            findContacts(prefix);
        }
    }

    /**
     * Filters the rows already shown, on the calling thread, which must be the main thread because
     * this method ends with notifyDataSetChanged. The prefix is not lowercased here while the
     * fields are, so a prefix with an uppercase letter never matches.
     */
    public void searchInList(String prefix) {
        try {
            List<ContactInfo> cnts = new ArrayList<>();
            List<String> userIds = new ArrayList<>();

            ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass Contacts doInBackground contacts=" + cnts.size());
            for (int i = 0; i < mValues.size(); i++) {
                // Skips separator rows, so the result has no grouping or separators.
                if (!(mValues.get(i) instanceof ContactInfo)) continue;
                ContactInfo savedContactInfo = (ContactInfo) mValues.get(i);
                // Also drops contacts with an empty name or with the exact name "IT Admin", and
                // keeps each user id once.
                if (!userIds.contains(savedContactInfo.getUserID()) && savedContactInfo.getName() != null && !savedContactInfo.getName().isEmpty() && !"IT Admin".equals(savedContactInfo.getName()) && !userIds.contains(savedContactInfo.getUserID()) && savedContactInfo.toString() != null && !savedContactInfo.toString().isEmpty() && prefix != null && !prefix.isEmpty() && ((savedContactInfo.toString().toLowerCase().contains(prefix)) || (savedContactInfo.getName() != null && savedContactInfo.getName().toLowerCase().contains(prefix)) || (savedContactInfo.getUsername() != null && savedContactInfo.getUsername().toLowerCase().contains(prefix)) || (savedContactInfo.getNumber() != null && savedContactInfo.getNumber().toLowerCase().contains(prefix)))) {
                    if (!"".equals(savedContactInfo.getName()) && (savedContactInfo.getGlobalId() != null)) {
                        userIds.add(savedContactInfo.getUserID());
                        cnts.add(savedContactInfo);
                    }
                }
            }
            // Uses ContactInfo's own natural ordering, not the two-tier Latin ordering of sort().
            Collections.sort(cnts);

            // Only these two lookups are rebuilt; the other three section maps keep whatever an
            // earlier grouped build stored.
            mMapIndexMembers.clear();
            contactsIndexes.clear();
            for (int i = 0; i < cnts.size(); i++) {
                ContactInfo savedContactInfo = cnts.get(i);
                String name = savedContactInfo.getName();
                if (name == null || name.isEmpty()) {
                    // Falls back to the username for the section key when the name is missing or
                    // empty.
                    name = savedContactInfo.getUsername();
                }
                if (name.length() > 1) {
                    String firstChar = name.substring(0, 1).toUpperCase();
                    if (!mMapIndexMembers.containsKey(firstChar)) {
                        mMapIndexMembers.put(firstChar, i);
                    }
                }

                contactsIndexes.put(savedContactInfo.getUserID(), i);
            }

            ClientSingleton.toLog(getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + cnts.size());
            mValues.clear();
            mValues.addAll(cnts);
            // Always a full refresh; no diff is computed in this path.
            notifyDataSetChanged();
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }

    /**
     * Queries the client connector with the search text on a new thread, keeps the first hit per
     * user id, sorts by natural order and builds fresh maps. The posted runnable then swaps
     * everything in.
     */
    private void findContacts(String search) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfo> cnts = new ArrayList<>();
                try {
                    List<String> userIds = new ArrayList<>();
                    List<ContactInfo> contactInfos = ClientSingleton.getClientConnector().findContacts(search, 0, 20);
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter finded=" + contactInfos);
                    for (int i = 0; i < contactInfos.size(); i++) {
                        ContactInfo savedContactInfo = contactInfos.get(i);
                        if (!userIds.contains(savedContactInfo.getUserID())) {
                            cnts.add(savedContactInfo);
                            userIds.add(savedContactInfo.getUserID());
                        }
                    }
                } catch (Exception e) {
                    // On a failed query the contacts collected so far, possibly none, are still
                    // posted and replace the current rows.
                    e.printStackTrace();
                }
                Collections.sort(cnts);

                final LinkedHashMap<String, Integer> indexMembers = new LinkedHashMap<>();
                final Map<String, Integer> indexes = new HashMap<>();
                for (int i = 0; i < cnts.size(); i++) {
                    ContactInfo savedContactInfo = cnts.get(i);
                    String name = savedContactInfo.getName();
                    if (name == null || name.isEmpty()) {
                        name = savedContactInfo.getUsername();
                    }
                    if (name.length() > 1) {
                        String firstChar = name.substring(0, 1).toUpperCase();
                        if (!indexMembers.containsKey(firstChar)) {
                            indexMembers.put(firstChar, i);
                        }
                    }

                    indexes.put(savedContactInfo.getUserID(), i);
                }

                ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + cnts.size());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mMapIndexMembers = indexMembers;
                        contactsIndexes = indexes;
                        mValues.clear();
                        mValues.addAll(cnts);
                        // Full refresh, because search results replace the list outright.
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * True when the position is the first recorded for the letter in any of the four section maps.
     * With members {"A":0} and status-0 {"A":5}, an "A" row at position 5 gets a header. A lookup
     * failure yields false.
     */
    private boolean isContainsKey(String indexKey, int position) {
        try {
            int positionMembers = mMapIndexMembers.get(indexKey) != null ? mMapIndexMembers.get(indexKey) : -1;
            int positionOthers = mMapIndexOthers.get(indexKey) != null ? mMapIndexOthers.get(indexKey) : -1;
            int positionDisables = mMapIndexDisables.get(indexKey) != null ? mMapIndexDisables.get(indexKey) : -1;
            int positionNaMembers = mMapIndexNaMembers.get(indexKey) != null ? mMapIndexNaMembers.get(indexKey) : -1;
            if (positionMembers == position || positionOthers == position || positionDisables == position || positionNaMembers == position) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * A contact is added at most once and removed by equality; the single row is then redrawn so
     * its checkmark matches.
     */
    private void setChecked(ContactInfo contactInfo, int position, boolean value) {
        if (value) {
            if (!checkedContactInfo.contains(contactInfo)) checkedContactInfo.add(contactInfo);
        } else {
            checkedContactInfo.remove(contactInfo);
        }
        notifyItemChanged(position);
    }

    public boolean isChecked(ContactInfo contactInfo) {
        return checkedContactInfo.contains(contactInfo);
    }

    /**
     * One holder class serves both row kinds: the one-argument constructor makes a separator
     * holder, with isEmpty set and only the section title; the other makes a contact holder.
     */
    class AddContactViewHolder extends RecyclerView.ViewHolder {
        /**
         * onBindViewHolder reads this flag to skip binding separator holders.
         */
        public boolean isEmpty = false;
        public View mView;
        public AvatarImageView ivAvatar;
        public TextView tvUserName;
        private LinearLayout llUserNameSingle;
        private LinearLayout llUserNameDouble;
        private TextView tvUserNameSingle;
        private TextView tvUserGroup;
        private TextView mSectionName;
        /**
         * Read by the posted UI updates and by the click listeners when they run, so they always
         * use the item from the latest bind.
         */
        private ContactInfo mItem;
        private OnListFragmentInteractionListener mListener;
        private boolean isShowSelection;
        private int position;
        private ImageView ivContactState;
        private LinearLayout llContactState;
        private ImageView cbSelectItem;

        public AddContactViewHolder(View view) {
            super(view);
            mView = view;
            mSectionName = view.findViewById(R.id.section_title);
            isEmpty = true;
        }

        public AddContactViewHolder(View view, OnListFragmentInteractionListener listener) {
            super(view);
            mView = view;
            ivAvatar = view.findViewById(R.id.ivAvatar);
            ivContactState = view.findViewById(R.id.ivSessionState);
            llContactState = view.findViewById(R.id.llContactState);
            llUserNameSingle = view.findViewById(R.id.llUserNameSingle);
            llUserNameDouble = view.findViewById(R.id.llUserNameDouble);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
            tvUserGroup = view.findViewById(R.id.tvUserGroup);
            mSectionName = view.findViewById(R.id.section_title);
            mListener = listener;
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
        }

        /**
         * Refreshes name, state, status, avatar and header, then wires click handlers for the
         * adapter's mode. A contact holder can only be rebound for contact rows because the view
         * type separates the two kinds.
         */
        public void bind(final ContactInfo item, int position, String section, boolean isSection) {
            mItem = item;
            isShowSelection = isSection;
            this.position = position;
            setName();
            setState();
            setStatus();
            updateAvatar();
            setSectionName(section, isSection);
            if (isConferenceMode && cbSelectItem != null) {
                boolean isChecked = isChecked(mItem);
                // Passing null clears the checkmark when the contact is not selected.
                cbSelectItem.setImageBitmap(!isChecked?null:ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check));
                // The selection is looked up again at click time, so the toggle follows changes
                // made since bind.
                mView.setOnClickListener(view -> {
                    boolean isCheckedIn = isChecked(mItem);
                    // Uses the holder's current adapter position, which follows moves and rebinds.
                    setChecked(mItem, getAdapterPosition(), !isCheckedIn);
                });
            } else {
                // Outside conference mode the row shows a phone icon and a tap hands the contact
                // to the listener.
                if (cbSelectItem != null) cbSelectItem.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_phone));
                mView.setOnClickListener(view -> {
                    if (null != mListener) {
                        try {
                            mListener.onTransferCall(mItem);
                        } catch (Exception e) {
                            ClientSingleton.errorToLog(e);
                        }
                    }
                });
                // Returning false leaves the long press unconsumed, so the view may also deliver a
                // click when the press ends.
                mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (null != mListener) {
                            mListener.onListLongClickFragmentInteraction(mItem);
                        }
                        return false;
                    }
                });
            }
        }

        public void bind() {

        }

        public void setName() {
            // Only tvUserName is checked for null; tvUserNameSingle is found in the same contact
            // layout. The texts are set on a later UI pass through post.
            if (tvUserName == null) return;

            tvUserName.post(new Runnable() {
                @Override
                public void run() {
                    tvUserName.setText(mItem.toString());
                }
            });
            tvUserNameSingle.post(new Runnable() {
                @Override
                public void run() {
                    tvUserNameSingle.setText(mItem.toString());
                }
            });
        }

        public void setSectionName(String section, boolean isSection) {
            mSectionName.setText(section);
            // INVISIBLE keeps the header's space, so rows with and without a header stay aligned.
            mSectionName.setVisibility(isSection ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Approved contacts and admins show the single-line name layout. Others show the two-line
         * layout with a status text chosen from status 0, 1, 2, -1 or 3. Any other status uses the
         * contact's description, and an empty result falls back to the contact label followed by
         * the app name.
         */
        public void setStatus() {
            if (tvUserGroup == null) return;

            tvUserGroup.post(new Runnable() {
                @Override
                public void run() {
                    if (ClientSingleton.getClassSingleton().isContactApproved(mItem) || mItem.isAdmin()) {
                        if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                            llUserNameDouble.setVisibility(View.GONE);
                        }
                        if (llUserNameSingle.getVisibility() == View.GONE) {
                            llUserNameSingle.setVisibility(View.VISIBLE);
                        }
                    } else {
                        String status = mItem.getDescription();
                        if (mItem.getStatus() == 0) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.contact_noauth);
                        } else if (mItem.getStatus() == 1) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.requestAuth);
                        } else if (mItem.getStatus() == 2) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.requestWaitingForAuth);
                        } else if (mItem.getStatus() == -1) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.phoneBooksContacts);
                        } else if (mItem.getStatus() == 3) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
                        }
                        if (status == null || status.isEmpty()) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.contact_contact) + " " + ClientSingleton.getApplicationContext().getString(R.string.app_name);
                        }

                        if (llUserNameDouble.getVisibility() == View.GONE) {
                            llUserNameDouble.setVisibility(View.VISIBLE);
                        }
                        if (llUserNameSingle.getVisibility() == View.VISIBLE) {
                            llUserNameSingle.setVisibility(View.GONE);
                        }
                        tvUserGroup.setText(status);
                    }
                }
            });
        }

        public void setState() {
            if (ivContactState == null) return;

            ivContactState.post(new Runnable() {
                @Override
                public void run() {
                    int state = -1;
                    if (mItem != null) {
                        state = mItem.getState();
                    }
                    // With no item the state stays -1 and this test stops before getStatus is
                    // reached. The indicator is hidden for state -1 or 0, for status 1 or 2, and
                    // for admins.
                    if (state == -1 || state == 0 || mItem.getStatus() == 1 || mItem.getStatus() == 2 || mItem.isAdmin()) {
                        if (llContactState.getVisibility() == View.VISIBLE) {
                            llContactState.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }

                    if (llContactState.getVisibility() == View.INVISIBLE) {
                        llContactState.setVisibility(View.VISIBLE);
                    }

                    // This step leaves the layout INVISIBLE whatever the step above did, so the
                    // icon lookup below alone decides whether it ends up visible.
                    llContactState.setVisibility(View.INVISIBLE);

                    // When no icon is cached for this state, the indicator stays hidden and the
                    // previous image is not replaced.
                    Bitmap contactStateBitmap = ClientSingleton.getClassSingleton().getImageCache().getITResourceMenuStateIcon(state);
                    if (contactStateBitmap == null) {
                        if (llContactState.getVisibility() == View.VISIBLE) {
                            llContactState.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (llContactState.getVisibility() == View.INVISIBLE) {
                            llContactState.setVisibility(View.VISIBLE);
                        }
                        ivContactState.setImageBitmap(contactStateBitmap);
                    }
                }
            });
        }

        public void updateAvatar() {
            if (ivAvatar == null || ivAvatar == null) return;

            // The avatar view is given the item read when the posted task runs, so a rebind before
            // then shows the newer contact.
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem));
        }
    }
}
