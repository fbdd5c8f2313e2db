/*
 * Backs a contact picker list. The constructor copies the given contacts, sorts them with session
 * members first and then by name, and keeps a parallel list of checked flags indexed by position
 * in that full list, starting true for members. A second list maps each shown row to a full-list
 * index, so filtering through updateVisibleRows hides rows without touching the flags.
 * fillSections records the first shown row for each upper-cased first letter, and onBindViewHolder
 * shows the letter header only on that row. Row taps flip a flag through setChecked, which redraws
 * the row and reports to the listener; getSelected and getChecketContacts read flags over the
 * whole list, hidden rows included.
 */
package smile.m1project.sessions.addcontactstosession;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * Lists contacts sorted with members first, keeps one checked flag per contact, and shows a section
 * letter only on the first row of each initial.
 */
public class GetSelContactsRecyclerViewAdapter extends RecyclerView.Adapter<GetSelContactsRecyclerViewAdapter.ViewHolder>
{

    /**
     * Full, sorted contact list; checked and every index stored in visible_contacts refer to
     * positions in it.
     */
    private List<ContactInfo> mValues = new ArrayList<>();

    /**
     * Contacts already in the session; they sort to the top and start checked.
     */
    private List<ContactInfo> members = new ArrayList<>();

    private final GetSelContactsFragment.OnAddToChatListFragmentInteractionListener mListener;

    private String[] mSections;

    private ArrayList<String> mSectionList;

    /**
     * Full-list index of each shown row, in order: adapter row r shows
     * mValues.get(visible_contacts.get(r)).
     */
    private Vector<Integer> visible_contacts = new Vector<>();


    /**
     * One flag per entry of mValues, kept the same length by the constructor and unCheck;
     * filtering never changes its size.
     */
    private ArrayList<Boolean> checked;

    /**
     * Upper-cased first letter mapped to the first shown row that starts with it, rebuilt by
     * fillSections whenever the shown rows change.
     */
    private LinkedHashMap<String, Integer> mMapIndex;

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;

        public final TextView tvContactDisplayName;

        public final AvatarImageViewWithGif ivContactAvattar;

        public final ImageView cbSelectItem;

        public final TextView mSectionName;

        public final TextView tvSelectOpaque;


        public ContactInfo mItem;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            tvContactDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
            ivContactAvattar = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
            cbSelectItem = (ImageView) view.findViewById(R.id.cbSelectItem);
            mSectionName = (TextView) view.findViewById(R.id.section_title);
            tvSelectOpaque = (TextView) view.findViewById(R.id.tvselectedOpaque);

            View ivState = view.findViewById(R.id.ivState);
            ivState.setVisibility(View.GONE);
        }

        /**
         * Fills the row from mItem, which onBindViewHolder sets first; position is the shown-row
         * index, used both to read the flag and, in the click handler, to toggle it.
         */
        public void bind(String section, boolean forceSetSectionVisible, int position)
        {
            tvContactDisplayName.setText(mItem.getName());
            Log.e(getClass().getSimpleName(), "mItem.getName()=" + mItem.getName());
            avatarOnAttach();

            // Checked rows get the filled box and hide the opaque overlay; unchecked rows show the
            // outline box with the overlay over them.
            boolean isChecked = isChecked(position);
            try
            {
                cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isChecked ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black));
            }
            catch (Exception e)
            {
                MobileApplication.errorToLog(e);
            }
            tvSelectOpaque.setVisibility(isChecked ? View.GONE : View.VISIBLE);

            // The listener is replaced on each bind, so a tap toggles the position from this
            // holder's latest bind.
            mView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    boolean isChecked = isChecked(position);
                    setChecked(position, !isChecked);
                }
            });


            // A null section leaves the previous text in place; the header is hidden in that case
            // because onBindViewHolder passes false.
            if (section != null)
            {
                mSectionName.setText(section);
            }
            // INVISIBLE rather than GONE keeps the header's space in the layout.
            mSectionName.setVisibility(forceSetSectionVisible ? View.VISIBLE : View.INVISIBLE);

        }

        public void avatarOnAttach()
        {
            if (ivContactAvattar != null)
            {
                // The lambda reads mItem when the posted action runs, so it uses the item of the
                // latest bind.
                ivContactAvattar.post(() -> ivContactAvattar.setObjectInfo(mItem));
            }
        }

    }

    /**
     * Both lists are copied into new lists. Sorting must come before the flags are built, because
     * flag i belongs to sorted position i.
     */
    public GetSelContactsRecyclerViewAdapter(List<ContactInfo> items, List<ContactInfo> members, GetSelContactsFragment.OnAddToChatListFragmentInteractionListener listener)
    {
        mValues.addAll(items);
        mListener = listener;
        this.members.addAll(members);
        Collections.sort(mValues, new CustomComparator());
        checked = new ArrayList<>();

        for (int i = 0; i < mValues.size(); i++)
        {
            // Example: items [Bob, Ann, Cy] with members [Cy] sort to [Cy, Ann, Bob] and give
            // flags [true, false, false].
            checked.add(members.contains(mValues.get(i)));
        }
        fillSections();

        updateVisibleRows(null);

    }

    /**
     * Adopts the caller's list itself, not a copy, without re-sorting it; every flag is reset to
     * false and every row is shown.
     */
    public void unCheck(List<ContactInfo> mValues)
    {

        this.mValues = mValues;
        checked.clear();
        visible_contacts.clear();
        for (int i = 0; i < mValues.size(); i++)
        {
            checked.add(false);
            visible_contacts.addElement(i);
        }

        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the visible rows, one entry per kept row in list order. The checked flags stay
     * one per contact in the full list. Passing null keeps every row.
     */
    public void updateVisibleRows(List<Integer> visible_contacts)
    {
        this.visible_contacts.clear();

        for (int i = 0; i < mValues.size(); i++)
        {
            // a null list makes every row visible
            if (visible_contacts == null || visible_contacts.contains(i))
            {
                this.visible_contacts.addElement(i);

            }
        }
        // Sections depend on which rows are shown, so they are rebuilt after the filter.
        fillSections();
        notifyDataSetChanged();

    }


    // members first, then by name
    class CustomComparator implements Comparator<ContactInfo>
    {

        @Override
        public int compare(ContactInfo o1, ContactInfo o2)
        {
            // Contacts in the same group compare by name with String.compareTo, which is
            // case-sensitive, so "bob" sorts after "Zed".
            if (members.contains(o1) && members.contains(o2) || !members.contains(o1) && !members.contains(o2))
            {
                return o1.getName().compareTo(o2.getName());
            }
            else if (members.contains(o1) && !members.contains(o2))
            {
                // A negative result places o1, the member, before o2.
                return -1;
            }
            else if (!members.contains(o1) && members.contains(o2))
            {
                return 1;
            }
            return o1.getName().compareTo(o2.getName());
        }
    }


    private void fillSections()
    {
        mMapIndex = new LinkedHashMap<>();


        // Keys are inserted in shown-row order, so the first row seen for a letter wins. For
        // example, shown rows [Cy, Ann, Carl] map C to 0 and A to 1, and Carl's row gets no
        // header.
        for (int i = 0; i < visible_contacts.size(); i++)
        {
            String name = getItem(i).getName();

            // Names of one character or less get no entry, so they never show a header.
            if (name.length() > 1)
            {
                String index = name.substring(0, 1).toUpperCase();

                if (mMapIndex.containsKey(index) == false)
                {
                    mMapIndex.put(index, i);
                }
            }
        }


        Set<String> sectionLetters = mMapIndex.keySet();


        mSectionList = new ArrayList<>(sectionLetters);


        // The letters are sorted for mSections, while mMapIndex keeps first-seen order.
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];

        mSectionList.toArray(mSections);

    }

    private String getSection(ContactInfo contactInfo)
    {
        String section = null;

        // Returns null unless the trimmed name is longer than one character; the letter comes from
        // the untrimmed name, as the keys in fillSections do.
        if (contactInfo.getName().trim().length() > 1)
        {
            section = contactInfo.getName().substring(0, 1).toUpperCase();
        }

        return section;
    }

    public List<ContactInfo> getValues()
    {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selectedcontactsitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {

        ContactInfo contactInfo = getItem(position);

        String section = getSection(contactInfo);

        holder.mItem = contactInfo;


        // The header shows only when this row is the first shown row for its letter; the null
        // checks avoid unboxing a missing map entry.
        holder.bind(section, (section == null || (mMapIndex.get(section) == null)) ? false : (mMapIndex.get(section) == position), position);

    }

    @Override
    public int getItemCount()
    {
        // Counts shown rows, not all contacts.
        return visible_contacts.size();
    }

    public ContactInfo getItem(int row)
    {
        // Rows inside the shown range are mapped to full-list indexes; any other value is used as
        // a full-list index directly and clamped to the last entry.
        if (row < visible_contacts.size())
        {
            row = visible_contacts.get(row);
        }
        row = (row < mValues.size()) ? row : (mValues.size() - 1);

        return mValues.get(row);
    }


    /**
     * Stores the new flag under the full-list index of the shown row and redraws that row. It then
     * gives the listener the item, and the shown-row position with the new state.
     */
    public void setChecked(int position, boolean checked)
    {
        ContactInfo item = getItem(position);
        int countChecked = 0;
        for (Boolean b : this.checked)
        {
            if (b)
                countChecked++;
        }
        if (!checked && members.contains(item) || checked || (!checked && countChecked != 1))
        {
            this.checked.set(visible_contacts.get(position), checked);
        }
        else
        {
            this.checked.set(visible_contacts.get(position),checked);
        }
        notifyItemChanged(position);

        // The listener may be null; both callbacks run after the flag is stored, so the listener
        // reads the updated state.
        if (null != mListener)
        {
            mListener.onAddToChatListFragmentInteraction(getItem(position));
            mListener.onAddToChatListFragmentInteraction(position, checked);
        }

    }

    private boolean isChecked(int position)
    {
        return checked.get(visible_contacts.get(position));
    }

    /**
     * Walks the full list, so a checked contact hidden by the current filter is still returned;
     * results follow the sorted order.
     */
    public List<ContactInfo> getSelected()
    {
        List<ContactInfo> result = new ArrayList<>();
        for (int i = 0; i < mValues.size(); i++)
        {
            ContactInfo contact = mValues.get(i);
            if (checked.get(i))
            {
                result.add(contact);
            }
        }

        return result;

    }

    /**
     * Gives the same contacts as getSelected, bounded by the size of checked instead of mValues;
     * the two sizes match after the constructor and unCheck.
     */
    public List<ContactInfo> getChecketContacts()
    {
        List<ContactInfo> list = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++)
        {
            if (checked.get(i))
            {
                list.add(mValues.get(i));
            }
        }
        return list;
    }
}
