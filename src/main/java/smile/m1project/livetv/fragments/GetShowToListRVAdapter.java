/*
 * Loads contacts off the main thread and keeps only named ones with an approved or whitelist
 * status. It sorts them with whitelisted members first, then by name, and shows them with a
 * checkbox per row and letter section headers. mValues, checked and visible_contacts are parallel
 * structures. checked shares mValues indices, while visible_contacts maps adapter positions to
 * mValues indices. Each load rebuilds all three on the main thread, calls the host activity's
 * initListener and refreshes the list. A row click flips that row's checked flag and reports it to
 * the listener.
 */
package smile.m1project.livetv.fragments;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * {@link RecyclerView.Adapter} that displays selectable contacts and reports changes to the
 * specified {@link GetShowToListFragment.OnAddToChatListFragmentInteractionListener}.
 */
public class GetShowToListRVAdapter extends RecyclerView.Adapter<GetShowToListRVAdapter.ViewHolder> {


    private List<ContactInfo> mValues = new ArrayList<>();
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * Holds one flag per mValues entry. It stays null until the first load completes, so
     * isChecked, getSelected and setChecked need a finished load.
     */
    private ArrayList<Boolean> checked;
    private final GetShowToListFragment.OnAddToChatListFragmentInteractionListener mListener;
    private GetShowToListFragment fragment;

    /**
     * Maps adapter positions to indices in mValues. Its size is the item count.
     */
    private Vector<Integer> visible_contacts =  new Vector<>();



    /**
     * A null argument shows every row. Otherwise only listed indices that exist in mValues are
     * kept. Example: with 5 contacts and new_visible [1,3,7], rows 1 and 3 are shown and 7 is
     * dropped.
     */
    public void updateVisibleRows(List<Integer> new_visible) {
        visible_contacts.clear();
        for (int i = 0; i<mValues.size(); i++)
            if (new_visible==null||new_visible.contains(i))
                visible_contacts.addElement(i);
        notifyDataSetChanged();
    }

    /**
     * Puts members before non-members and sorts each group by name. Example: members {Zoe} and
     * others {Adam} sort as Zoe, Adam. Each comparison scans members linearly.
     */
    class CustomComparator implements Comparator<ContactInfo> {
        @Override
        public int compare(ContactInfo o1, ContactInfo o2) {
            if(members.contains(o1) && members.contains(o2)){
                return o1.getName().compareTo(o2.getName());
            }
            else if(members.contains(o1) && !members.contains(o2)){
                return -1;
            }
            else if(!members.contains(o1) && members.contains(o2)){
                return 1;
            }
            return o1.getName().compareTo(o2.getName());
        }
    }


    public GetShowToListRVAdapter(GetShowToListFragment fragment, GetShowToListFragment.OnAddToChatListFragmentInteractionListener listener) {
        mListener = listener;
        this.fragment = fragment;
    }

    class MyAsyncTask extends AsyncTask<Void, Void, Object[]> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            List<ContactInfo> contacts = new ArrayList<>();
            List<ContactInfo> members = new ArrayList<>();
            // Records the first index in lc for each uppercase initial. Names of one character get
            // no entry.
            Hashtable<String, Integer> map_index = new Hashtable<>();

            try {
                List<ContactInfo> lc = ClientSingleton.getClientConnector().getContacts();
                Log.e(this.getClass().getSimpleName(), "Contacts doInBackground contacts=" + lc.size());

                for (int i = 0; i < lc.size(); i++) {
                    ContactInfo ci = lc.get(i);
                    // only contacts with status 4 or 5 are listed; status 5 ones start as members
                    if (ci.getName() != null && (ci.getStatus() == ContactInfo.STATUS_APPROVED || ci.getStatus() == ContactInfo.STATUS_WHITELIST)) {
                        contacts.add(ci);
                        if(ci.getStatus() == ContactInfo.STATUS_WHITELIST){
                            members.add(ci);
                        }
                        String name = ci.getName();
                        if(name.length()>1) {
                            String section = name.substring(0,1).toUpperCase();
                            if (!map_index.containsKey(section)){
                                map_index.put(section,i);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // The slots are in a fixed order (contacts, index, members), and onPostExecute casts
            // them back by position.
            Object[] objects = new Object[3];
            objects[0] = contacts;
            objects[1] = map_index;
            objects[2] = members;
            return objects;
        }

        @Override
        protected void onPostExecute(Object[] result) {

            if (result == null) {
                return;
            }

            // Everything is cleared and refilled together on the main thread, so the parallel
            // lists stay the same length.
            visible_contacts.clear();
            mValues.clear();
            members.clear();
            mMapIndex.clear();

            mValues.addAll((List<ContactInfo>) result[0]);
            Log.e(this.getClass().getSimpleName(), "Contacts doInBackground loaded mValues=" + mValues.size());


            Hashtable<String, Integer> map_index = ((Hashtable<String, Integer>) result[1]);
            Enumeration<String> keys = map_index.keys();
            String key;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                mMapIndex.put(key, map_index.get(key));
            }

            members.addAll((List<ContactInfo>) result[2]);

            // After sorting, mMapIndex is cleared and rebuilt from sorted positions, replacing the
            // index copied from the background result.
            Collections.sort(mValues,new CustomComparator());
            checked = new ArrayList<>();
            mMapIndex.clear();
            for (int i = 0; i < mValues.size(); i++) {
                ContactInfo ci = mValues.get(i);
                // Whitelisted contacts start out checked.
                checked.add(members.contains(ci));
                // Keeps the first sorted position per initial. Example: sorted [Ann, Bob, Bea]
                // gives A→0 and B→1. One-character names never open a section.
                if (ci.getName().length() > 1 && !mMapIndex.containsKey(getSection(ci)))
                    mMapIndex.put(getSection(ci), i);
                visible_contacts.addElement(i);
                Log.e(this.getClass().getSimpleName(), "Contacts doInBackground loaded ci=" + ci);
            }
            // Uses the activity the fragment captured in onAttach.
            fragment.getLiveTvActivity().initListener();
            notifyDataSetChanged();


        }
    }
        public List<ContactInfo> getMembers() {
        return members;
    }
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    /**
     * Gives an empty string for a null or empty name.
     */
    private String getSection(ContactInfo ci) {
        String section = "";
        if (ci.getName() != null && ci.getName().length() != 0)
            section = ci.getName().substring(0, 1).toUpperCase();
        return section;
    }

    public void fillSections() {
        // Each call starts a new task, and its results replace whatever is loaded.
        MyAsyncTask task = new MyAsyncTask();
        task.execute();
    }


    public List<ContactInfo> getValues() {
        return  mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selectedcontactsitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The position is mapped through visible_contacts by getItem.
        holder.mItem = (ContactInfo) getItem(position);

        int section_title = 0;
        String section = getSection(holder.mItem);

        try {
            // For a section with no entry, get returns null and unboxing throws. The exception is
            // swallowed and section_title stays 0, so only position 0 would show that header.
            section_title = mMapIndex.get(section);
        } catch (Exception e) {

        }

        // The header shows only on the row whose adapter position equals the section's first
        // index.
        holder.bind(holder.mItem,section,position == section_title, position);

    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    public ContactInfo getItem(int position) {
        // A position past the visible list is used directly as an mValues index and clamped to the
        // last entry. With mValues empty this reaches get(-1) and throws.
        if(position<visible_contacts.size()) position = visible_contacts.get(position);
        if(position>=mValues.size()) position = mValues.size()-1;
        return mValues.get(position);
    }

    public void setChecked(int position, boolean value) {
        // position indexes mValues and checked directly, not through visible_contacts.
        ContactInfo ci = mValues.get(position);

        int count = 0;
        for (Boolean b : checked) {
            if(b){
                count++;
            }

        }


        // Whatever the count or membership, the requested value is stored.
        if(!value){
            if(!members.contains(ci) && count!=1){
                checked.set(position, value);
            }
            else {
                checked.set(position, value);
            }
        }else{
            checked.set(position, value);
        }
        this.notifyDataSetChanged();
        if (mListener != null) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onAddToChatListFragmentInteraction(getItem(position));
            // The state is read back after storing, so the listener gets the new value.
            mListener.onAddToChatListFragmentInteraction(position, checked.get(position));
        }
    }

    private boolean isChecked(int position) {
        return checked.get(position);
    }

    public List<ContactInfo> getSelected() {
        // Returns checked contacts in sorted order. getChecketContacts builds the same result by
        // walking checked instead.
        List<ContactInfo> ret = new ArrayList<>();
        for (int i = 0; i < mValues.size(); i++) {
            ContactInfo c = mValues.get(i);
            if (checked.get(i))
                ret.add(c);
        }
        return ret;
    }


    public List<ContactInfo> getChecketContacts() {
        List<ContactInfo> checked_list = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i))
                checked_list.add(mValues.get(i));
        }
        return checked_list;
    }



    public class ViewHolder extends RecyclerView.ViewHolder  {
        public final View mView;
        public final TextView tvContactDisplayName;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final ImageView cbSelectItem;
        public final TextView tvSelectOpaque;
        public final TextView mSectionName;
        public ContactInfo mItem;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvContactDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
            ivContactAvattar = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
            cbSelectItem =  (ImageView) view.findViewById(R.id.cbSelectItem);
            mSectionName = view.findViewById(R.id.section_title);
            tvSelectOpaque = view.findViewById(R.id.tvselectedOpaque);


            // The state icon is hidden on every row.
            view.findViewById(R.id.ivState).setVisibility(View.GONE);
        }


        public void bind(ContactInfo item, String section, boolean visibility, int position ){
            tvContactDisplayName.setText(item.getName());

            avatarOnAttach();

            // Read at bind time only for drawing. The click handler reads the flag again, so it
            // always toggles the current state.
            final boolean checked = isChecked(position);
            try {
                // A failure to load the icon is logged, and the rest of the row is still bound.
                cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap((checked ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black)));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // The overlay covers unchecked rows.
            tvSelectOpaque.setVisibility(checked ? View.GONE : View.VISIBLE);

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final boolean checked = isChecked(position);
                    setChecked(position, !checked);
                }
            });

            if(section!=null) {
                mSectionName.setText(section);
            }
            // INVISIBLE keeps the header's space, so rows with and without a header stay the same
            // height.
            mSectionName.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }


        public void avatarOnAttach() {
            if (ivContactAvattar != null)
                ivContactAvattar.post( () -> {
                    ivContactAvattar.setObjectInfo(mItem);
                });

        }
    }
}
