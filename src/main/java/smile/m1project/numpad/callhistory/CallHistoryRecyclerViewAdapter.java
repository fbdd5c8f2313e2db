/*
 * Shows call-history sessions, one row per SessionInfo, built from the session and its first
 * party. updateCallHistories loads sessions off the main thread, sorts them newest first and, when
 * done, replaces mValues and makes every row visible. visible_contacts holds indices into mValues
 * for the rows actually shown, so getItemCount counts it and getItem maps an adapter position
 * through it; updateVisibleRows narrows that set. Each ViewHolder binds its text, its avatar and a
 * click handler that passes the row's SessionInfo to the listener set by setListener.
 */
package smile.m1project.numpad.callhistory;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.numpad.OnCallsHistoryClick;

/**
 * {@link RecyclerView.Adapter} that displays {@link SessionInfo} call history entries and
 * reports clicks to the specified {@link OnCallsHistoryClick}.
 */
public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<CallHistoryRecyclerViewAdapter.ViewHolder> {
    /**
     * Receives row clicks and may be null, in which case clicks do nothing; it is read at click
     * time, so a later setListener call also affects rows already bound.
     */
    private       OnCallsHistoryClick      mListener;
    /**
     * Raw list holding SessionInfo objects; getValues returns it and getItem casts its elements to
     * SessionInfo.
     */
    private final List                     mValues                   = new ArrayList();
    /**
     * Indices into mValues for the rows shown, in display order; for example [1, 3] shows
     * mValues[1] and then mValues[3].
     */
    private       Vector<Integer>          visible_contacts          = new Vector<Integer>();

    private          boolean           isFragmentResumed = false;
    DiffUtil.DiffResult productDiffResult;

    public void setListener(OnCallsHistoryClick listener) {
        mListener = listener;
    }

    public CallHistoryRecyclerViewAdapter() {}

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.callhistory_fragment_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Empties both lists together so visible_contacts never holds an index past the end of
     * mValues.
     */
    public void clear() {
        mValues.clear();
        visible_contacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, so callers see its contents change after a later reload or
     * clear.
     */
    public List<SessionInfo> getValues() {
        return mValues;
    }

    /**
     * Each call starts a new background load, and its result replaces the current list when it
     * completes.
     */
    public void updateCallHistories() {
        new MyAsyncTask().execute();
    }

    /**
     * A null argument shows every row; otherwise only indices of mValues contained in visibleRows
     * are kept, in mValues order, so five values with visibleRows [3, 1] give rows [1, 3].
     */
    public void updateVisibleRows(List<Integer> visibleRows) {
        visible_contacts.clear();
        int count = mValues.size();
        for (int i = 0; i < count; i++)
            if (visibleRows == null || visibleRows.contains(i)) {
                visible_contacts.addElement(i);
            }
        notifyDataSetChanged();
    }

    public SessionInfo getItem(int position) {
        int p;
        // Positions beyond the visible list fall back to indexing mValues directly.
        if (position < visible_contacts.size()) {
            p = visible_contacts.get(position);
        } else {
            p = position;
        }
        return (SessionInfo) mValues.get(p);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        holder.position = position;
        holder.bind();
    }

    /**
     * Payloads are ignored, so every partial update does a full rebind.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        holder.mItem = getItem(position);
        holder.position = position;
        onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts visible rows, not all loaded sessions.
        return visible_contacts.size();
    }

    private boolean isRequestWithBlockDone(ContactInfo category) {
        return category.getStatus() == -1 || category.getStatus() == ContactInfo.STATUS_DISABLED;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Clears the avatar and row listeners and detaches the avatar, undoing bind and
        // onViewAttachedToWindow before the holder is reused for another row.
        holder.ivAvattar.setOnClickListener(null);
        holder.ivAvattar.onDetached();
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        // Pairs with the onDetached call in onViewRecycled.
        holder.ivAvattar.onAttached();
        super.onViewAttachedToWindow(holder);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final  View                   mView;
        public        TextView               tvCallDate;
        public        TextView               tvCallType;
        public        TextView               tvCallNumber;
        public        AvatarImageViewWithGif ivAvattar;

        /**
         * Session set by onBindViewHolder; the click handlers read this field when a click
         * happens.
         */
        public                            SessionInfo mItem;
        public                            int    position;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvCallDate = (TextView) view.findViewById(R.id.tvCallDate);
            tvCallType = (TextView) view.findViewById(R.id.tvCallType);
            tvCallNumber = (TextView) view.findViewById(R.id.tvCallNumber);
            ivAvattar = (AvatarImageViewWithGif) view.findViewById(R.id.ivAvatar);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        public void bind() {
            // The session's first party supplies the avatar and the contact-status checks below.
            final ContactInfo info = (ContactInfo) mItem.getParties().get(0);
            avatarOnAttach(info);

            String number = mItem.toString();

            // Appends the message count when there is more than one, so three messages give the
            // session text followed by " (3)".
            if(mItem.getMessages().size() > 1){
                number += " ("+mItem.getMessages().size()+")";
            }

            tvCallNumber.setText(number);
            try {
                String text;
                // Approved or member contacts get the member label and last message date; blocked
                // or previously blocked ones get the blocked label and an empty date; all others
                // get the not-member label and the date. Any exception is logged and the row keeps
                // the text it had.
                if (MobileApplication.getInstance().isContactApproved(info)
                        || MobileApplication.getInstance().ifContactMember(info)) {
                    text =  ClientSingleton.getApplicationContext().getString(R.string.calls_member);
                    tvCallType.setText(text);
                    tvCallDate.setText(MobileApplication.getInstance().getDateWithMonthString(mItem.getLastMessage().getTime()));
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != mListener) {
                                mListener.onCallsHistoryClick(mItem);
                            }
                        }
                    });
                } else if (MobileApplication.getInstance().ifContactBlocked(info)
                        || MobileApplication.getInstance().ifContactWasBlocked(info)) {
                    text = MobileApplication.getInstance().getResources().getString(R.string.contact_blocked);
                    tvCallType.setText(text);
                    tvCallDate.setText("");
                } else {
                    text =  ClientSingleton.getApplicationContext().getString(R.string.calls_not_member);
                    tvCallType.setText(text);
                    tvCallDate.setText(MobileApplication.getInstance().getDateWithMonthString(mItem.getLastMessage().getTime()));
                    mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (null != mListener) {
                                mListener.onCallsHistoryClick(mItem);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

            // Set after the branches, so every row reports clicks, including blocked contacts and
            // rows whose try block failed.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onCallsHistoryClick(mItem);
                    }
                }
            });

        }

        public void avatarOnAttach(ContactInfo info) {
            // Posted, so the avatar receives its contact from the view's message queue rather than
            // during binding.
            ivAvattar.post(() -> ivAvattar.setObjectInfo(info));
        }
    }

    class MyAsyncTask extends AsyncTask<Void, Void, List<SessionInfo>> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the main thread; without a client connector it returns an empty list, which
         * onPostExecute turns into an empty adapter.
         */
        @Override
        protected List<SessionInfo> doInBackground(Void... params) {
            if (ClientSingleton.getClientConnector() == null)
                return new ArrayList<>();

            List<SessionInfo>            mSessions = ClientSingleton.getClientConnector().getExternalSessions(8, "");
            try{
             // Newest sessions first
             Collections.sort(mSessions, new Comparator<SessionInfo>() {
                    @Override
                    public int compare(SessionInfo lhs, SessionInfo rhs) {

                        // A later last-message time sorts first; a failure while sorting is logged
                        // and the list is still returned.
                        return lhs.getLastMessage().getTime() < rhs.getLastMessage().getTime() ? 1 : -1;
                    }
                });
            } catch (Exception e){
                MobileApplication.errorToLog(e);
            }

              return mSessions;
        }

        @Override
        protected void onPostExecute(final List<SessionInfo> currentMessage) {
            visible_contacts.clear();
            mValues.clear();
            int count = currentMessage.size();
            mValues.addAll(currentMessage);
            for (int i = 0; i < count; i++) {
                    visible_contacts.addElement(i);
            }
             notifyDataSetChanged();
        }
    }

}
