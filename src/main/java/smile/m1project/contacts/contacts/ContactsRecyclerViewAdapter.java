/*
 * Adapts a list of contact wrappers to rows, showing only the entries listed in visible_contacts,
 * which maps adapter positions to indexes in mValues. updateContactInfos starts an AsyncTask that
 * copies mValues on the main thread, then builds a filtered contact list and a DiffUtil result in
 * the background. Back on the main thread it replaces mValues, makes every row visible and
 * rebuilds the first-letter index. updateVisibleRows narrows visibility to a given set of indexes.
 * setListener must run before holders are created, so each ViewHolder gets the fragment's
 * listener.
 */
package smile.m1project.contacts.contacts;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.contacts.contacts.holder.ViewHolder;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> implements ObservableRecyclerView.SectionedAdapter {


    /**
     * Raw list whose elements the casts and getValues treat as ContactInfoObject.
     */
    private List mValues = new ArrayList();
    private ContactsFragment.OnListFragmentInteractionListener mListener;
    /**
     * Adapter position to index in mValues; its size is the item count.
     */
    private Vector<Integer> visible_contacts = new Vector();
    /**
     * Upper-case first letter mapped to the index of the first contact starting with it, kept in
     * insertion order and rebuilt in onPostExecute.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<String, Integer>();
    private String TAG=ContactsRecyclerViewAdapter.class.getSimpleName();
    private RecyclerView recyclerView;
    private boolean isFragmentResumed =false;
    public ContactsRecyclerViewAdapter() {
    }

    public void setListener(ContactsFragment.OnListFragmentInteractionListener mListener, RecyclerView recyclerView) {
        this.mListener = mListener;
        this.recyclerView=recyclerView;
    }

    public void clear() {
        mValues.clear();
        visible_contacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Keeps indexes whose status is not -1; a null list keeps all of them, otherwise only the
     * indexes it contains. For example, statuses [0,-1,2] with list [1,2] leave only index 2.
     */
    public void updateVisibleRows(List<Integer> visibleContacts) {
        visible_contacts.clear();
        for (int i=0;i<mValues.size();i++) {
            if(((ContactInfoObject) mValues.get(i)).getStatus()!= -1) {
                if (visibleContacts != null && !visibleContacts.contains(i)) continue;
                visible_contacts.addElement(i);
            }
        }
        notifyDataSetChanged();
    }
    public List<ContactInfoObject> getValues(){
        return mValues;
    }

    private View mView;
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contacts_item, parent, false);
        return new ViewHolder(mView, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        ContactInfo contactInfo = getItem(position);
        try {
            // An exception while binding, such as an empty name reaching getSectionName, is only
            // printed, and the holder keeps its previous content.
            String section=getSectionName(position)==null?"":getSectionName(position);

            holder.mItem = contactInfo;
            holder.position=position;
            holder.bind(section,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    public ContactInfo getItem(int position) {
        // Positions beyond visible_contacts are used directly, and any index past the end of
        // mValues is clamped to the last one; with 3 values, position 5 gives index 2.
        int pos=position<visible_contacts.size()?visible_contacts.get(position):position;
        pos=pos>=mValues.size()?mValues.size()-1:pos;
        return ((ContactInfoObject)mValues.get(pos)).getContactInfo();
    }

    @Override
    public String getSectionName(int position) {
                 // Expects a non-empty name; the background load drops contacts with null or empty
                 // names.
                 return getItem(position).getName().substring(0, 1).toLowerCase();
     }



    /**
     * Written by each task with the most recent diff it computed.
     */
    DiffUtil.DiffResult productDiffResult;


    class MyAsyncTask extends AsyncTask<Void, Void, List> {
        ContactsDiffUtilCallback objectDiffUtilCallback;
        List snapshot;
        DiffUtil.DiffResult diffResult;
        @Override
        protected void onPreExecute() {
            // Taken on the main thread before background work, so the diff compares against the
            // list as it was when the task started.
            snapshot = new ArrayList(mValues);
        }

        @Override
        protected List doInBackground(Void... voids) {
            List addContectInfoList = new ArrayList();
            try {
                List<ContactInfo> contacts = MobileApplication.getInstance().getContacts();
                ClientSingleton.toLog(getClass().getSimpleName(),"Contacts doInBackground contacts="+contacts.size());
                List userIDs = new ArrayList();
                for (int i = 0; i < contacts.size(); i++) {
                    ContactInfo contactInfo = ((ContactInfo) contacts.get(i));
                    // Only the first named contact per user ID is kept. Nameless entries are
                    // skipped before their ID is recorded, so a later named entry with the same ID
                    // can still be added.
                    if (userIDs.contains(contactInfo.getUserID())) continue;
                    if (contactInfo.getName() == null || contactInfo.getName().isEmpty()) continue;
                    userIDs.add(contactInfo.getUserID());
                    if (contactInfo.getName() == null || contactInfo.getName().length() == 0) continue;
                    // The ID of a status -1 contact is already recorded, so later entries with
                    // that ID are skipped too.
                    if (contactInfo.getStatus() == -1) {
                        continue;
                    }
                    ContactInfoObject contactObject = new ContactInfoObject(contactInfo);
                    addContectInfoList.add(contactObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result makes onPostExecute leave the list untouched.
                return null;
            }
            // The diff runs off the main thread against a copy of mValues taken in onPreExecute.
            objectDiffUtilCallback = new ContactsDiffUtilCallback(snapshot, addContectInfoList);
            productDiffResult = diffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
            ClientSingleton.toLog(getClass().getSimpleName(),"Contacts doInBackground loaded cnts="+addContectInfoList.size());
            return addContectInfoList;

        }

        @Override
        protected void onPostExecute(List addContectInfoList) {
            if(addContectInfoList==null)return;
            // The diff describes the change from the snapshot to the new list. It is dispatched
            // only if mValues is unchanged since onPreExecute and every row was visible; otherwise
            // a full refresh runs.
            boolean diffApplies = snapshot.equals(mValues) && visible_contacts.size() == mValues.size();

            visible_contacts.clear();
            mValues.clear();
            mMapIndex.clear();
            mValues.addAll(addContectInfoList);
            for (int i = 0; i < mValues.size(); i++) {
                ContactInfoObject contactInfo =(ContactInfoObject) mValues.get(i);
                visible_contacts.addElement(i);

                // Names of a single character get no index entry. For example, "Anna" at 0 and
                // "Alex" at 3 leave A mapped to 0.
                String name = contactInfo.toString();
                if (name.length() > 1) {
                    String s = name.substring(0, 1).toUpperCase();
                    if (!mMapIndex.containsKey(s)) {
                        mMapIndex.put(s, i);
                    }
                }
            }
            if (diffApplies) {
                diffResult.dispatchUpdatesTo(ContactsRecyclerViewAdapter.this);
            } else {
                notifyDataSetChanged();
            }
        }
    }


    /**
     * Each call starts a new task, and each task that finishes replaces the list.
     */
    public void updateContactInfos()   {
        ClientSingleton.toLog(getClass().getSimpleName(),"Contacts doInBackground");
        new MyAsyncTask().execute();
    }

    private String getSection(ContactInfo contact) {
        if (contact.getName() == null || contact.getName().length() == 0 ) return "";
        return contact.getName().substring(0, 1).toUpperCase();
    }

@Override
public void onViewRecycled(final ViewHolder holder) {
    // Listeners are cleared and the avatar detached so a reused holder keeps no callbacks for its
    // previous contact.
    holder.ivAvattar.setOnClickListener(null);
        ((View)holder.mView).setOnClickListener(null);
        ((View)holder.mView).setOnLongClickListener(null);
          holder.ivAvattar.onDetached();
    super.onViewRecycled(holder);
}

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {
        // Re-attaches the avatar whenever a row comes on screen, pairing with the detach in
        // onViewRecycled.
        holder.avatarOnAttach();
        super.onViewAttachedToWindow(holder);
    }

}
