/*
 * Backs the contact list with three parallel structures: mValues holds the contacts that have
 * names, checked holds one selection flag per mValues index, and visible_contacts holds the
 * mValues indexes currently shown. Row positions always go through getItem, which turns a visible
 * position into an mValues index, so filtering never rebuilds mValues. fillSections records the
 * first index of each initial letter and a sorted letter list. onBindViewHolder shows a letter
 * header wherever the initial changes between neighbouring rows. Row taps go back to the owning
 * ContactsPhoneFragment.
 */
package smile.m1project.contacts.contactbook;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class ImportRecyclerViewAdapter extends RecyclerView.Adapter<ImportRecyclerViewAdapter.ViewHolder> {
    private final ContactsPhoneFragment mListener;
    private List<ContactInfo> mValues =          new ArrayList<>();
    /**
     * Each element is an index into mValues, kept in ascending order by updateVisibleRows.
     */
    private Vector<Integer> visible_contacts =   new Vector<>();

    /**
     * Indexed like mValues rather than by visible position, so filtering leaves selections intact.
     */
    private ArrayList<Boolean> checked;

    private LinkedHashMap<String, Integer> mMapIndex;
    private String[] mSections;
    private ArrayList<String> mSectionList;


    /**
     * Contacts with a null or empty name are removed from the caller's list itself, not only from
     * the copy. All flags start unchecked and every row starts visible.
     */
    public ImportRecyclerViewAdapter(ContactsPhoneFragment listener, List<ContactInfo> items) {
        mListener = listener;
        // The loop walks backwards so that each removal shifts only indexes it has already
        // visited.
        for( int i = items.size()-1; i >= 0; i-- ){
            if( items.get(i).getName() == null || items.get(i).getName().length() == 0) {
                items.remove(i);
            }
        }
        mValues.addAll(items);
        checked = new ArrayList<>();
        for (int j = 0; j < mValues.size(); j++) {
            checked.add(false);
        }

        fillSections();
        updateVisibleRows(null);
    }

    /**
     * New items are loaded only while the adapter is empty. Otherwise they are ignored and the
     * rows are just redrawn, although nameless entries are still stripped from the caller's list.
     */
    public void setItems( List<ContactInfo> items ){
        for( int i = items.size()-1; i >= 0; i-- ) {
            if( items.get(i).getName() == null || items.get(i).getName().length() == 0) {
                items.remove(i);
            }
        }
        if(mValues.isEmpty() )  {
            mValues.clear();
            mValues.addAll( items );
            checked = new ArrayList<>();
            for (int j = 0; j < mValues.size(); j++) {
                checked.add(false);
            }

            fillSections();
            updateVisibleRows( null );
        }else {
            notifyDataSetChanged();
        }
        MobileApplication.toLog("PHONE", "phoneList setItems done");
    }
    public void unCheck(){
        for (int j = 0; j < checked.size(); j++) {
            checked.set(j, false);
        }
        notifyDataSetChanged();
    }
    /**
     * Maps each upper-cased initial to the first mValues index carrying it. For example, "anna",
     * "Bob", "alex" give A→0 and B→1. Names of a single character are skipped, so "Z" alone adds
     * no section.
     */
    private void fillSections(){
        mMapIndex = new LinkedHashMap<>();
        String name;
        for (int i = 0; i < mValues.size(); i++) {
            name = mValues.get(i).getName();
            // Logs each contact's ID, status, state, custom flag and global ID while the sections
            // are built.
            MobileApplication.toLog( toString(), mValues.get(i) +" :"+ mValues.get(i).getUserID()+" mValues.getStatus(x)="+mValues.get(i).getStatus()+ " mValues.getState(x)="+mValues.get(i).getState()+" isCuctom="+mValues.get(i).isCustom()+" globalId="+mValues.get(i).getGlobalId());
            if( name.length() > 1 ) {
                String index_section = name.substring(0, 1);
                index_section = index_section.toUpperCase();
                if (!mMapIndex.containsKey(index_section)) {
                    mMapIndex.put(index_section, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        // create a list from the set to sort
        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);
        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    /**
     * Returns the upper-cased first character, or "" when the name is null or empty, because the
     * exception is caught and logged.
     */
    private String getSection( ContactInfo contactInfo ){
        String section="";
        try {
            section = (contactInfo.getName().substring(0, 1)).toUpperCase();
        }catch (Exception er){
            MobileApplication.toLog("ImportRecyclerAdapter", "contactInfo.getName="+contactInfo.getName());
            er.printStackTrace();
        }
        return section;
    }

    public void checkAll(){
        for (int j = 0; j < checked.size(); j++) {
            checked.set(j, true);
        }
        notifyDataSetChanged();
    }

    /**
     * With null, every row is shown. Otherwise the indexes in resultList are kept in mValues
     * order, each at most once. For example, with six values, [5,2,2] gives [2,5]. Indexes outside
     * mValues are dropped.
     */
    public void updateVisibleRows(List<Integer> resultList) {
        visible_contacts.clear();
        if (resultList == null ) {
            for( int i = 0; i<mValues.size(); i++ )
                visible_contacts.addElement(i);
        } else {
            for( int i = 0; i<mValues.size(); i++ )
                if ( resultList.contains(i) )
                    visible_contacts.addElement(i);
        }
        notifyDataSetChanged();
    }

    public List<ContactInfo> getValues(){
        return mValues;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.addmenucontactitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position is a visible row, so the contact comes through getItem, not directly from
        // mValues.
        final ContactInfo contactInfo = getItem(position);

        String section = getSection( contactInfo );
        try {
            // A header is shown on the first visible row of each letter. A row whose name gives
            // no first character gets no header.
            boolean showSection = section.length() > 0
                    && (position == 0 || !section.equals(getSection(getItem(position - 1))));
            holder.bind(contactInfo, section, showSection, position);
        }catch (Exception er){
            // If looking up the previous row fails, the row is still bound, just without a header.
            holder.bind(contactInfo, section, false, position);
        }
    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    /**
     * Maps a visible row to its mValues entry. With visible [2,5], position 1 gives mValues[5]. A
     * position past the visible count is used directly as an mValues index.
     */
    public ContactInfo getItem(int position) {
        int notFilteredlIndex = position < visible_contacts.size() ? visible_contacts.get(position) : position;
        return mValues.get(notFilteredlIndex);
    }

    /**
     * i is an mValues index, not a visible position. Unchecking is refused while exactly one flag
     * is set, so if only index 4 is checked, setChecked(4,false) keeps it checked.
     */
    public void setChecked(int i, boolean val) {
        ContactInfo contactInfo =         mValues.get(i);
        int count = 0;
        for (boolean b : checked) {
            if (b) {
                count += 1;
            }
        }

        if (val) {
            checked.set(i, val);
            MobileApplication.toLog( toString(), "set checked " );
        } else {
            if (val == false && count == 1) {
                // the last checked contact stays checked
            } else {
                checked.set(i, val);
            }
        }
        notifyDataSetChanged();
    }

    private boolean isChecked(int i) {
        return checked.get(i);
    }

    /**
     * Matches by equals on the contacts. It only sets flags, never clears them, and sends no
     * change notification.
     */
    public void makeSelected(ArrayList<ContactInfo> forward) {
        for (int i = 0; i < mValues.size(); i++) {
            if (forward.contains(mValues.get(i))) {
                checked.set(i, true);
            }
        }

    }

    /**
     * Matches by user ID and returns the flag of the first match, or false when no contact
     * matches.
     */
    public boolean isSelected(ContactInfo compareContactInfo) {
        for (int i = 0; i < mValues.size(); i++) {
            ContactInfo contactInfo = mValues.get(i);
            if (compareContactInfo.getUserID().equals(contactInfo.getUserID())) {
                return checked.get(i);
            }
        }
        return false;
    }

    /**
     * Returns the checked contacts in mValues order, whatever filter is applied.
     */
    public List<ContactInfo> getChecketContacts() {
        List<ContactInfo> checkedContacts = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) {
                checkedContacts.add(mValues.get(i));
            }
        }
        return checkedContacts;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View        mView;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final TextView tvContactDisplayName;
        public final ImageView vStateLine;
        public final ImageView cbSelectItem;
        public final TextView mSectionName;
        public       ContactInfo  mItem;

        public ViewHolder( View view) {
            super(view);
            mView = view;
            tvContactDisplayName =   (TextView) view.findViewById(R.id.tvContactDisplayName);
            ivContactAvattar =       (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
            vStateLine =             (ImageView) view.findViewById(R.id.ivState);
            cbSelectItem =           (ImageView) view.findViewById(R.id.cbSelectItem);
            mSectionName =           (TextView) view.findViewById(R.id.section_title);
            // The state icon stays hidden until bind finds a state bitmap.
            view.findViewById(R.id.ivState).setVisibility(View.GONE);
        }
        public void bind(final ContactInfo contactInfo, String section, boolean showSection, int pos ) {
            mItem = contactInfo;
            String name = contactInfo.getName();
            if(name==null) name = "";
            final String contactDisplayName = name;
            tvContactDisplayName.setText(contactDisplayName);
            // The posted runnable reads mItem when it runs, so a holder rebound in the meantime
            // shows the newer contact's avatar.
            ivContactAvattar.post( ()-> ivContactAvattar.setObjectInfo(mItem) )   ;

            Bitmap bm = null;
            try {
                // A null bitmap hides the icon. An exception is logged and leaves the icon as it
                // was.
                bm = ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(contactInfo.getState() );
                if (bm != null) {
                    if( vStateLine.getVisibility() == View.GONE )            vStateLine.setVisibility(View.VISIBLE);
                    vStateLine.setImageBitmap(bm);
                } else {
                    vStateLine.setVisibility(View.GONE);
                }
            }catch(Exception er){
                MobileApplication.errorToLog( er );
            }
            // The listener is replaced on every bind so that it captures the contact now shown in
            // this row.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    mListener.onListClickFragmentInteraction(contactInfo);
                }
            });
            mSectionName.setText(section);
            // INVISIBLE rather than GONE keeps the header's space, so rows with and without a
            // header keep the same height.
            mSectionName.setVisibility(showSection ? View.VISIBLE : View.INVISIBLE);
        }
        @Override
        public String toString() {
            return super.toString();
        }
    }
}
