/*
 * Adapter for a checkable list of sessions. It keeps its own name-sorted copy of the sessions and
 * a parallel checked list of the same length, reset to all false by the constructor and by
 * unCheck. visible_contacts maps each adapter position to an index in the sorted list, so
 * updateVisibleRows can hide rows without touching the data or the checks. Tapping a row flips its
 * check, redraws the list and reports the sorted index and new state to the fragment's listener;
 * getSelected and getCheckedContacts read the checked sessions back in sorted order.
 */
package smile.m1project.sessions.chat.getselected;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class GetSelSessionsRecyclerViewAdapter extends RecyclerView.Adapter<GetSelSessionsRecyclerViewAdapter.ViewHolder> {

    private List<SessionInfo> mValues;
    /**
     * Adapter position to index in mValues, in ascending index order; its size is the item count.
     */
    private Vector<Integer> visible_contacts;
    private final GetSelSessionsFragment.OnAddToChatListFragmentInteractionListener mListener;
    private String[] mSections;
    private ArrayList<String> mSectionList;
    /**
     * checked.get(i) is the state of mValues.get(i), so the two lists must always change together.
     */
    private ArrayList<Boolean> checked;
    private boolean isSearch = false;

    public GetSelSessionsRecyclerViewAdapter(List<SessionInfo> items,
                                        GetSelSessionsFragment.OnAddToChatListFragmentInteractionListener listener,boolean isSearch) {
        visible_contacts = new Vector<>();
        mValues = new ArrayList<>();
        this.isSearch = isSearch;
        mValues.addAll(items);
        mListener = listener;
        Collections.sort(mValues, new CustomComparator());
        checked = new ArrayList<>();
        for (int i = 0; i < mValues.size();i++){
            checked.add(false);
        }
        updateVisibleRows(null);
    }

    /**
     * Uses case-sensitive String.compareTo, so "Zoe" sorts before "adam" because uppercase letters
     * come before lowercase ones.
     */
    class CustomComparator implements Comparator<SessionInfo> {

        @Override
        public int compare(SessionInfo o1, SessionInfo o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }

    /**
     * Replaces the data, sorts it again, clears every check and shows all rows, so the listener is
     * not told about the cleared checks.
     */
    public void unCheck(List<SessionInfo> items){
        mValues.clear();
        mValues.addAll(items);
        Collections.sort(mValues, new CustomComparator());
        checked.clear();
        for (int i = 0; i < mValues.size(); i++){
            checked.add(false);
        }
        updateVisibleRows(null);
    }

    /**
     * null shows every row. Otherwise, with three sessions and visible [2, 0], visible_contacts
     * becomes [0, 2]: rows keep sorted order whatever order the list has, and indices outside the
     * data are ignored.
     */
    public void updateVisibleRows(List<Integer> visible) {
        visible_contacts.clear();
        for (int i = 0; i < mValues.size(); i++) {
            boolean isVisible = (visible == null) ? true : visible.contains(i);
            if (isVisible) {
                visible_contacts.addElement(i);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Upper-cases the first character of the session's toString(), for example "bob" gives "B".
     */
    private String getSection(SessionInfo item) {
        return item.toString().substring(0, 1).toUpperCase();
    }



    public List<SessionInfo> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.getselcontactsitem, parent, false);
        if (!isSearch) {
            // Outside search mode each row gets the fixed item_height; in search mode the row
            // keeps the height from its layout.
            view.getLayoutParams().height = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.item_height);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SessionInfo contactItem = getItem(position);
        String section = getSection(contactItem);

        holder.bind(contactItem, position);
    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    /**
     * Maps an adapter position to a session, e.g. with visible [0, 2], position 1 returns
     * mValues.get(2). A position beyond the visible rows is used as a raw index, and any index
     * past the end is clamped to the last session.
     */
    public SessionInfo getItem(int position) {
        int item = position;

        if (position < visible_contacts.size()) {
            item = visible_contacts.get(position);
        }

        if (item >= mValues.size()) {
            item = mValues.size() - 1;
        }

        return mValues.get(item);
    }

    /**
     * position is an index into mValues, as passed from bind, not an adapter position.
     */
    public void setChecked(int position, boolean isChecked){
        SessionInfo item = mValues.get(position);
        int pos = 0;
        for (Boolean check : checked){
            if (check == true){
                pos = checked.indexOf(check);
            }
        }
        // The whole list is redrawn so every row's check icon matches the new state, and then the
        // listener gets the same sorted index.
        checked.set(position, isChecked);
        notifyDataSetChanged();
        if (mListener != null){
            mListener.onAddToChatListFragmentInteraction(position, isChecked);
        }
    }

    private boolean isChecked(int position){
        return checked.get(position).booleanValue();
    }

    /**
     * Returns the checked sessions in sorted order, including rows currently filtered out by
     * updateVisibleRows.
     */
    public List<SessionInfo> getSelected(){
        List<SessionInfo> selected = new ArrayList<>();
        for (int i = 0; i < mValues.size(); i++){
            SessionInfo item = mValues.get(i);
            if (checked.get(i)){
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Gives the same result as getSelected, walking checked instead of mValues, which is valid
     * because both lists have the same length.
     */
    public List<SessionInfo> getCheckedContacts() {
        List<SessionInfo> items = new ArrayList<>();
        for (int i = 0; i < checked.size(); i++){
            if (checked.get(i) == true){
                items.add(mValues.get(i));
            }
        }
        return items;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvContactDisplayName;
        public final TextView tvLocation;
        public final TextView tvBirsday;

        public final AvatarImageViewWithGif ivContactAvattar;
        public final ImageView vStateLine;
        public final ImageView cbSelectItem;

        public ContactInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvContactDisplayName = view.findViewById(R.id.tvContactDisplayName);
            tvLocation = view.findViewById(R.id.tvLocation);
            tvBirsday = view.findViewById(R.id.tvBirthday);
            ivContactAvattar = view.findViewById(R.id.ivAvatar);
            vStateLine = view.findViewById(R.id.ivState);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);

        }

        public void bind(final SessionInfo contactInfo, final int position) {
            avatarOnAttach(contactInfo);
            // The click handler captures index, the mValues position rather than the adapter
            // position, so checks stay attached to the right session while rows are filtered.
            final int index = visible_contacts.get(position);
            boolean isChecked = checked.get(index);

            try {
                // If the icon cannot be loaded, the error is logged and the row still gets its
                // click handler.
                cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isChecked ? R.raw.check : R.raw.uncheck));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = isChecked(index);
                    setChecked(index, !isChecked);
                }
            });
        }

        public void avatarOnAttach(SessionInfo contactInfo) {
            // Posting defers setObjectInfo to the view's message queue, so the avatar is set after
            // the current layout pass instead of during binding.
            ivContactAvattar.post(() -> {
                ivContactAvattar.setObjectInfo(contactInfo);
            });

        }

    }
}
