/*
 * Holds the sorted contact list behind the picker, one check flag per contact, and the indexes
 * currently shown after a search. The constructor sorts members first and then by name, seeds the
 * flags from membership, builds the letter index and shows every row. getItem and bind map visible
 * positions to list indexes, so the check flags and the listener work on indexes into mValues.
 * setChecked limits unchecking, redraws and reports each change to the fragment's listener, and
 * getChecketContacts reads the flags back out.
 */
package smile.m1project.audio.getselected;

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
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class GetSelectedContectsRecyclerViewAdapter
        extends RecyclerView.Adapter<GetSelectedContectsRecyclerViewAdapter.ViewHolder> {

    private List<ContactInfo> mValues;
    private final GetSelectedContectsFragment.OnAddToChatListFragmentInteractionListener mListener;
    /**
     * Indexes into mValues of the rows shown, in ascending order; its size is the item count.
     */
    private Vector<Integer> visible_contacts = new Vector<Integer>();
    /**
     * Maps an uppercased first letter to the index of the first contact whose name starts with
     * that letter.
     */
    private LinkedHashMap<String, Integer> mMapIndex;
    private String[] mSections;
    private ArrayList<String> mSectionList;
    /**
     * Parallel to mValues: flag i belongs to contact i, so the list must not be re-sorted after
     * this is filled.
     */
    private ArrayList<Boolean> checked;
    private List<ContactInfo> members;

    public GetSelectedContectsRecyclerViewAdapter(List<ContactInfo> items,
                                                  List<ContactInfo> members,
                                                  GetSelectedContectsFragment.OnAddToChatListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.members = members;

        // Sorting must come before the flags are built, because flags are matched to contacts by
        // index.
        Collections.sort(mValues, new CustomComparator());
        checked = new ArrayList<Boolean>();
        for (int i = 0; i < mValues.size(); i++) {
            checked.add(members.contains(mValues.get(i))? true : false);
        }
        fillSections();
        updateVisibleRows(null);
    }

    /**
     * Clears every flag and rebuilds the letter index for items; the flag list keeps its old
     * length, so items is matched against it by position.
     */
    public void unCheck(List<ContactInfo> items) {
        mValues = items;

        for (int i = 0; i < checked.size(); i++) {
            checked.set(i, false);
        }
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Keeps index i when newrows is null or contains it; e.g. newrows [4, 1] on five contacts
     * yields visible [1, 4], since the result follows list order and not the order given.
     */
    public void updateVisibleRows(List<Integer> newrows) {
        visible_contacts.clear();
        for (int i = 0; i < mValues.size(); i++) {
            if (newrows == null || newrows.contains(i)) {
                visible_contacts.addElement(i);
            }
        }
        notifyDataSetChanged();
    }

    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();

        for (int x = 0; x < mValues.size(); x++) {
            ContactInfo clist = mValues.get(x);
            String name = clist.getName();
            // Names of one character or empty names are skipped and add no letter entry, so a
            // letter reached only through such names shows no header.
            if (name.length() > 1) {
                String ch = name.substring(0, 1);
                ch = ch.toUpperCase();

                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, x);
                }
            }
        }

        Set<String> sectionLetters = mMapIndex.keySet();

        mSectionList = new ArrayList<String>(sectionLetters);

        // Sorted alphabetically, independent of the list order, in which member letters come
        // first.
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];

        mSectionList.toArray(mSections);
    }

    private String getSection(ContactInfo info) {
        return info.getName().substring(0, 1).toUpperCase();
    }

    public List<ContactInfo> getValues() {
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
        ContactInfo info = getItem(position);
        String section = getSection(info);
        // The letter header shows only on the first visible row of a letter recorded in the map.
        boolean isSection = mMapIndex.get(section) != null;
        // Scans every earlier visible row, so binding costs time linear in position; e.g. with
        // visible "Anna", "Alex", "Bob", Alex finds Anna's "A" and gets no header, while Bob finds
        // no "B" before it and gets one.
        for (int i = 0; isSection && i < position; i++)
            isSection = !section.equals(getSection(getItem(i)));
        holder.bind(info, section, isSection, position);
    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    /**
     * Translates a visible position to a contact; a position past the visible list is used as a
     * raw index, and one past the end of mValues is clamped to the last contact.
     */
    public ContactInfo getItem(int position) {
        if (position < visible_contacts.size())
            position = visible_contacts.get(position);

        if (position >= mValues.size())
            position = mValues.size() - 1;

        return mValues.get(position);
    }

    /**
     * position is an index into mValues, not a visible row; bind passes the mapped index.
     */
    public void setChecked(int position, boolean value) {
        ContactInfo item = mValues.get(position);

        // Counts the flags before any change, including this contact's own flag.
        int alreadyChecked = 0;
        for (Boolean b : checked) {
            if (b) {
                alreadyChecked++;
            }
        }

        // members and the last checked contact cannot be unchecked
        if (!value) {
            // value is always false here, so the test reduces to "not a member and not exactly one
            // flag set"; e.g. with two checked non-members either can be unchecked, but the one
            // left after that cannot.
            if (!members.contains(item) && (value || alreadyChecked != 1)) {
                checked.set(position, value);
            }
        } else {
            checked.set(position, value);
            MobileApplication.toLog(toString(), "set checked ");
        }
        // The listener is told in every case, even when the uncheck was refused, and receives the
        // flag as it now stands.
        notifyDataSetChanged();
        if (null != mListener) {
            mListener.onAddToChatListFragmentInteraction(item);
            mListener.onAddToChatListFragmentInteraction(position, checked.get(position));
        }
    }

    private boolean isChecked(int position) {
        return checked.get(position);
    }

    /**
     * Only sets flags, never clears them, and does not notify, so rows show the change at the next
     * redraw.
     */
    public void makeSelected(ArrayList<ContactInfo> items) {
        for (int i = 0; i < mValues.size(); i++) {
            if (items.contains(mValues.get(i))) {
                checked.set(i, true);
            }
        }
    }

    /**
     * Returned in list order: members first, then by name.
     */
    public List<ContactInfo> getChecketContacts() {
        List<ContactInfo> result = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.get(i)) {
                result.add(mValues.get(i));
            }
        }
        return result;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvContactDisplayName;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final ImageView vStateLine;
        public final ImageView cbSelectItem;
        public final TextView mSectionName;
        public ContactInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvContactDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
            ivContactAvattar = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
            vStateLine = (ImageView) view.findViewById(R.id.ivState);
            cbSelectItem = (ImageView) view.findViewById(R.id.cbSelectItem);
            mSectionName = (TextView) view.findViewById(R.id.section_title);
        }

        /**
         * position is the adapter position; index maps it into mValues for the flag and the click
         * handler, so a click toggles the contact that was bound here.
         */
        public void bind(ContactInfo info, String section, boolean isSection, final int position) {
            mItem = info;

            tvContactDisplayName.setText(info.getName());
            try {
                // A failure loading the state icon or avatar is logged, and binding continues with
                // the check box and header.
                Bitmap bitmapState = ClientSingleton.getClassSingleton()
                        .getImageCache().getM1ResourceOnLineStateSvg(info.getState());
                if (bitmapState != null) {
                    if (vStateLine.getVisibility() == View.GONE)
                        vStateLine.setVisibility(View.VISIBLE);
                    vStateLine.setImageBitmap(bitmapState);
                }
                // The avatar is set through two posts onto the view's queue and reads mItem only
                // when it runs, so a holder rebound in between shows the newer contact.
                ivContactAvattar.post(new Runnable() {
                    @Override
                    public void run() {
                        avatarOnAttach();
                    }
                });
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            final int index = visible_contacts.get(position);
            final boolean isChecked = checked.get(index);
            try {
                cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap((isChecked ? R.raw.check : R.raw.uncheck)));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isItemChecked = isChecked(index);
                    setChecked(index, !isItemChecked);
                }
            });

            mSectionName.setText(section);
            // INVISIBLE rather than GONE keeps the header's space, so every row keeps the same
            // height.
            mSectionName.setVisibility(isSection ? View.VISIBLE : View.INVISIBLE);
        }

        public void avatarOnAttach() {
            if (ivContactAvattar != null) {
                ivContactAvattar.post(() -> ivContactAvattar.setObjectInfo(mItem));
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Places contacts in members ahead of all others and orders each group by String.compareTo on
     * the name, which is case-sensitive; e.g. with member "Zoe", the list "bob", "Zoe", "Al" sorts
     * to "Zoe", "Al", "bob".
     */
    class CustomComparator implements Comparator<ContactInfo> {
        @Override
        public int compare(ContactInfo info1, ContactInfo info2) {
            if (members.contains(info1) && members.contains(info2)) {
                return info1.getName().compareTo(info2.getName());
            } else if (members.contains(info1) && !members.contains(info2)) {
                return -1;
            } else if (!members.contains(info1) && members.contains(info2)) {
                return 1;
            } else {
                return info1.getName().compareTo(info2.getName());
            }
        }
    }
}
