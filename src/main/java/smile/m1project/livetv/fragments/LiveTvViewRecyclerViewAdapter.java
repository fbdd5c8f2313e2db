/*
 * Holds the channel list for the live TV view and binds each channel to a row showing its name and
 * avatar, reporting taps to the listener. mValues keeps the contacts and visible_contacts keeps
 * the indexes into mValues that are shown, so getItemCount and getItem both go through that index
 * list. updateItems appends new contacts, drops the current user and the "m1admin" entry, sorts,
 * and rebuilds the index list.
 */
package smile.m1project.livetv.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ContactInfo} and makes a call to the
 * specified {@link LiveTvViewFragment.OnViewChannelFragmentInteractionListener}.
 */
public class LiveTvViewRecyclerViewAdapter extends RecyclerView.Adapter<LiveTvViewRecyclerViewAdapter.ViewHolder> {

    private List<ContactInfo> mValues = new ArrayList<>();
    /**
     * Maps each adapter position to an index in mValues; it must be rebuilt whenever mValues
     * changes size or order.
     */
    private Vector<Integer> visible_contacts = new Vector<>();

    private LiveTvViewFragment.OnViewChannelFragmentInteractionListener mListener;

    public void setListener(LiveTvViewFragment.OnViewChannelFragmentInteractionListener listener) {
        this.mListener = listener;
    }

    public void clearItems() {
        mValues.clear();
        updateVisibleRows(null);
        notifyDataSetChanged();
    }

    /**
     * Appends rather than replaces, so callers clear first. The removal loop walks backward so
     * removing index i does not shift entries not yet checked, and the sort uses ContactInfo's
     * natural ordering.
     */
    public void updateItems(List<ContactInfo> contactInfoList) {
        mValues.addAll(contactInfoList);
        for (int i=mValues.size()-1; i >= 0 ; i--) {
            ContactInfo contactInfo = mValues.get(i);
            MobileApplication.toLog(this.toString(), contactInfo.toString() + ":" + contactInfo.hashCode() + " contactInfo.getUserID()=" + contactInfo.getUserID() + " file="+contactInfo.hasAvatar());
            if (contactInfo.getUserID().equals(ClientSingleton.getClientConnector().getUserId())) {
                mValues.remove(i);
            } else if (contactInfo.getName().equals("m1admin")) {
                mValues.remove(i);
            }
        }

        Collections.sort(mValues);

        updateVisibleRows(null);
        notifyDataSetChanged();
    }

    public void clear() {
        mValues.clear();
        visible_contacts.clear();
        notifyDataSetChanged();
    }

    /**
     * A null argument shows every row; otherwise only listed indexes are kept, so with four
     * contacts and list [1, 3] the adapter shows two rows, mValues[1] and mValues[3].
     */
    public void updateVisibleRows(List<Integer> list) {
        visible_contacts.clear();
        for (int i = 0; i < mValues.size(); i++) {
            if (list == null || list.contains(i)) {
                visible_contacts.addElement(i);
            }
        }
        notifyDataSetChanged();
    }

    public List<ContactInfo> getValues() {
        if (null == mValues) {
            return new ArrayList<>();
        } else {
            return mValues;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.addmenucontactitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // mItem is set before bind because avatarOnAttach reads mItem rather than the bind
        // argument.
        holder.mItem = getItem(position);

        ContactInfo contactInfo = getItem(holder.position = position);

        holder.bind(contactInfo, position);

    }

    @Override
    public int getItemCount() {
        return visible_contacts.size();
    }

    /**
     * Positions inside the index list are mapped through it; any other position is used directly
     * as an mValues index.
     */
    public ContactInfo getItem(int position) {
        if (position < visible_contacts.size()) {
            position = visible_contacts.get(position);
        }
        return mValues.get(position);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clears the row's listeners when it is recycled, so a recycled view does not report its
        // previous channel before it is bound again.
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public ContactInfo mItem;
        public int position;

        public final TextView tvContactDisplayName;
        public final AvatarImageViewWithGif ivContactAvattar;
        public final ImageView vStateLine;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            tvContactDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
            ivContactAvattar = view.findViewById(R.id.ivAvatar);
            vStateLine = view.findViewById(R.id.ivState);
            // The state indicator stays hidden for every channel row.
            vStateLine.setVisibility(View.GONE);
        }

        public void bind(ContactInfo contactInfo, int position) {

            tvContactDisplayName.setText(contactInfo.getName());

            avatarOnAttach();

            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onViewChannelFragmentInteraction(contactInfo);
                }
            });

        }

        /**
         * Posting to the avatar view runs setObjectInfo on the UI thread after the view's pending
         * work, so updateHolder can call this safely from its loop.
         */
        public void avatarOnAttach() {
            if(ivContactAvattar != null) {
                ivContactAvattar.post(() -> ivContactAvattar.setObjectInfo(mItem));
            }
        }
    }
}
