/*
 * Backs the contact selection list. It sorts contacts with preselected members first, keeps a
 * checked flag per contact, and maps visible adapter positions to indices of the full list, so
 * filtering never touches the underlying data. Each row shows a name, a state icon, an avatar and
 * a check mark, plus location and birthday in search mode; in normal mode a letter header appears
 * on the first row of each initial. Tapping a row toggles its flag through setChecked, which
 * redraws the list and tells the fragment's listener. checked, visible_contacts and mMapIndex all
 * refer to positions in mValues and must stay aligned with it.
 */
package smile.m1project.fragments.getselected;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.ClientUtils;
import smile.android.api.util.SpinnerLocaleObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class GetSelContactsRVAdapter extends RecyclerView.Adapter<GetSelContactsRVAdapter.ViewHolder> {

    /**
     * Maps each adapter position to an mValues index, in ascending order; its size is the item
     * count.
     */
    private Vector<Integer> visible_contacts = new Vector<Integer>();
    private List<ContactInfo> mValues;
    private final GetSelContactsFragment.OnAddToChatListFragmentInteractionListener mListener;
    /**
     * One checked flag per mValues index, seeded in the constructor from membership in members.
     */
    private ArrayList<Boolean> checked;
    private List<ContactInfo> members;
    private List<SpinnerLocaleObject> locales;
    private boolean isSearch;
    public GetSelContactsRVAdapter(List<ContactInfo> users,List<ContactInfo> members, GetSelContactsFragment.OnAddToChatListFragmentInteractionListener listener,boolean isSearchMode) {
        isSearch = isSearchMode;
        mValues = users;
        mListener = listener;
        this.members = members;
        locales = ClientUtils.getLocales();
        // Sorting comes before the checked flags and sections are built, so all three share one
        // order. The sort is in place, so the caller's list is reordered too.
        Collections.sort(mValues,new CustomComparator());
        checked = new ArrayList<Boolean>();
        for (int i = 0; i < mValues.size(); i++)
            checked.add(members.contains((mValues.get(i))));
        fillSections();
        updateVisibleRows(null);
    }

    /**
     * Members sort before non-members, and each group sorts by case-sensitive name. Example:
     * member Zoe with non-members Zack and Adam gives Zoe, Adam, Zack.
     */
    class CustomComparator implements Comparator<ContactInfo>{
        @Override
        public int compare(ContactInfo lhs, ContactInfo rhs) {
            if(members.contains(lhs) && members.contains(rhs))
                return lhs.getName().compareTo(rhs.getName());
            if(members.contains(lhs) && !members.contains(rhs))
                return -1;
            if(!members.contains(lhs) && members.contains(rhs))
                return 1;
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Clears every check and rebuilds the letter index for the new list. The checked and visible
     * lists keep their old sizes, and the new list is not sorted here.
     */
    public void unCheck(List<ContactInfo> contacts){
        this.mValues = contacts;
        for (int i = 0 ; i < checked.size();i++){
            checked.set(i,false);
        }
        fillSections();
        notifyDataSetChanged();
    }
    /**
     * Null shows every contact. Otherwise the kept indices stay in ascending mValues order
     * whatever the order of positions, and out-of-range ones are dropped. Example: with 5
     * contacts, positions [3, 1] gives visible rows [1, 3].
     */
    public void updateVisibleRows(List<Integer> positions) {
        visible_contacts.clear();
        for (int i = 0; i < mValues.size(); i++) {
            if (positions == null || positions.contains(i))
                visible_contacts.addElement(i);
        }
        notifyDataSetChanged();
    }
    /**
     * Records the first mValues index for each upper-cased first letter, skipping empty names.
     * Because members come first, a letter's first index can fall in the member block: for Zoe,
     * Adam, Zack the map is Z to 0 and A to 1, so Zack gets no header.
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < mValues.size(); i++) {
            ContactInfo c = mValues.get(i);
            String name = c.getName();

            if (name.length() > 0) {
                String ch = name.substring(0, 1);
                ch = ch.toUpperCase();
                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();

        // create a list from the set to sort
        mSectionList = new ArrayList<String>(sectionLetters);

        // Sorted alphabetically, independent of the map's insertion order, which follows the
        // member-first list.
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }
    /**
     * Expects a non-empty name, since it takes the first character.
     */
    private String getSection(ContactInfo info) {
        String name = info.getName();
        return name.substring(0, 1).toUpperCase();
    }
    private LinkedHashMap<String, Integer> mMapIndex;
    private ArrayList<String> mSectionList;
    private String[] mSections;


    public List<ContactInfo> getValues () {
        return mValues;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.getselcontactsitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position) {
        ContactInfo contact = getItem(position);
        String section = getSection(contact);
        holder.mItem = contact;
        // The header shows only on the row whose mValues index equals the first index recorded for
        // its letter.
        int index = visible_contacts.get(position);
        holder.bind(contact,section,mMapIndex.get(section) == index,index);
    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    /**
     * An index within the visible rows is treated as an adapter position and mapped to its mValues
     * index. Any other index is used directly as an mValues index.
     */
    public ContactInfo getItem(int index) {
        if (index < visible_contacts.size())
            index = visible_contacts.get(index);
        // clamp to the last contact
        if (index >= mValues.size())
            index = mValues.size() - 1;
        return mValues.get(index);
    }
    /**
     * position is an mValues index, as passed from bind. On every path the flag ends up equal to
     * isChecked, and then the whole list is redrawn.
     */
    public void setChecked(int position, boolean isChecked) {
        ContactInfo contact = mValues.get(position);
        int count = 0;
        for (boolean b : checked) {
            if (b)
                count++;
        }
        if (!isChecked && (!members.contains(contact) || !isChecked && count == 1))
            checked.set(position, isChecked);
        else {
            checked.set(position, isChecked);
        }
        notifyDataSetChanged();
        // The listener is null once the fragment has detached.
        if(mListener!=null) {
            mListener.onAddToChatListFragmentInteraction(contact);
            mListener.onAddToChatListFragmentInteraction(position,checked.get(position));
        }
    }
    private boolean isChecked(int position) {
        return checked.get(position);
    }
    /**
     * Returns the checked contacts in mValues order, so members come first.
     */
    public List<ContactInfo> getSelected(){
        List<ContactInfo> contacts = new ArrayList<>();
        for (int i = 0;i<mValues.size();i++) {
            ContactInfo contact = mValues.get(i);
            if(checked.get(i))
                contacts.add(contact);
        }
        return contacts;
    }
    /**
     * Gives the same result as getSelected but walks the checked flags instead of the contacts.
     */
    public List<ContactInfo> getChecketContacts(){
        List<ContactInfo> contacts = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i))
                contacts.add(mValues.get(i));
        }
        return contacts;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final TextView tvContactDisplayName,tvBirsday,tvLocation, mSectionName;
        public final ImageView vStateLine,cbSelectItem;
        public ContactInfo mItem;
        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvContactDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
            tvLocation = (TextView) view.findViewById(R.id.tvLocation);
            tvBirsday = (TextView) view.findViewById(R.id.tvBirthday);
            ivContactAvattar = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
            vStateLine = (ImageView) view.findViewById(R.id.ivState);
            cbSelectItem = (ImageView) view.findViewById(R.id.cbSelectItem);
            mSectionName = (TextView) view.findViewById(R.id.section_title);
        }
        /**
         * position is the mValues index, not the adapter position. It selects the checked flag and
         * is captured by the click listener.
         */
        public void bind(ContactInfo info, String section, boolean headerPositions, int position) {
            if(!isSearch)
                tvContactDisplayName.setText(info.getName());
            else {
                if(tvLocation.getVisibility() == View.GONE) {
                    tvLocation.setVisibility(View.VISIBLE);
                    tvBirsday.setVisibility(View.VISIBLE);
                    // Height is set in raw pixels: 150 for densities up to 2.0 and 200 above. This
                    // happens only while the extra rows are hidden, so each holder is resized
                    // once.
                    mView.getLayoutParams().height = ImageCache.density <= 2.0 ? 150 : 200;
                    mView.requestLayout();
                }
                tvContactDisplayName.setText(info.toString());
                try {
                    String s = info.getLocation();
                    if (s != null && s.length() > 0) {
                        // Keeps the text before the first comma as the country code, so "AB,CD"
                        // becomes "AB". With no match, the first locale is shown. An empty locale
                        // list throws into the catch, which shows the bare label.
                        if (s.indexOf(",") != -1)
                            s = s.substring(0, s.indexOf(","));
                        SpinnerLocaleObject current = locales.get(0);
                        for (SpinnerLocaleObject locale : locales) {
                            if (locale.getCountryCode().equals(s)) {
                                current = locale;
                                break;
                            }
                        }
                        tvLocation.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_location) + ": " + current.toString());
                    } else
                        tvLocation.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_location) + ": ");
                } catch (Exception e) {
                    tvLocation.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_location) + ": ");
                }
                tvBirsday.setText(MobileApplication.getInstance().getResources().getString(R.string.contact_birthday) + " :" + (info.getBirthday() == null ? "" : info.getBirthday()));
            }
            try {
                // statuses 0, 1 and 2 hide the state indicator
                if(info.getState() != ContactInfo.STATE_UNDEFINED && info.getStatus() != 0 && info.getStatus() != ContactInfo.STATUS_REQUESTED && info.getStatus() != ContactInfo.STATUS_WAITING) {
                    Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(info.getState());
                    // A null bitmap leaves the icon's previous visibility and image in place.
                    if (bitmap != null) {
                        if (vStateLine.getVisibility() == View.GONE)
                            vStateLine.setVisibility(View.VISIBLE);
                        vStateLine.setImageBitmap(bitmap);
                    }
                }else{
                    vStateLine.setVisibility(View.GONE);
                }
                // onBindViewHolder set mItem just before calling bind, so the avatar belongs to
                // this contact.
                avatarOnAttach();
                MobileApplication.getInstance().getImageCache().getContactInfoAvatar(info);
            }catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            final boolean isChecket = checked.get(position);
            try {
                cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isChecket ? R.raw.check:R.raw.uncheck));
            }catch (Exception e){
                MobileApplication.errorToLog(e);
            }

            // A fresh listener is set on each bind, so a recycled holder toggles the contact it
            // currently shows.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean old = isChecked(position);
                    setChecked(position,!old);
                }
            });
            if(!isSearch) {
                mSectionName.setText(section);
                // INVISIBLE keeps the header's space, so rows line up whether or not they start a
                // section.
                mSectionName.setVisibility(headerPositions ? View.VISIBLE : View.INVISIBLE);
            }

        }
        /**
         * Posting runs setObjectInfo later on the view's message queue and reads mItem at that
         * point. The fragment's updateHolder also calls this to refresh a visible row.
         */
        public void avatarOnAttach(){
            if (ivContactAvattar != null )
                ivContactAvattar.post(() -> ivContactAvattar.setObjectInfo(mItem));
        }
    }
}
