/*
 * Backs the session list with SessionInfoObject wrappers. A reload reads every session from the
 * client connector on a pool thread, filters them by name prefix and by MainActivity's current
 * session set, and sorts them by newest last message. It then posts to the main thread, where
 * DiffUtil compares the old and new rows, the contents are swapped and the changes are dispatched.
 * Binding supports partial updates, where integer payloads pick which part of a row a holder
 * refreshes. Avatar loading follows holder attach, detach and recycle.
 */
package smile.m1project.sessions.tab_fragments;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;
import smile.m1project.sessions.chat.chatfragment.ObjectDiffUtilCallback;
import smile.m1project.sessions.tab_fragments.holder.ViewHolder;

public class SessionsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * getValues returns this same list, so SessionsFragment reads it directly and its clear
     * empties it in place.
     */
    private ArrayList mValues = new ArrayList();
    private SessionsFragment.OnListFragmentInteractionListener mListener;
    private View mView;
    /**
     * Bound to the looper of the thread that builds the adapter, which is the fragment's
     * constructor.
     */
    private Handler mHandler = new Handler();
    private SessionsFragment sessionsFragment;
    /**
     * One-shot flag: the next applied reload scrolls to row 0 and then resets it.
     */
    private boolean toTop = false;
    private DiffUtil.DiffResult productDiffResult;

    public SessionsRecyclerViewAdapter(SessionsFragment sessionsFragment) {
        this.sessionsFragment = sessionsFragment;
    }

    public void setListener(SessionsFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
    }

    public void setToTop(){
        toTop = true;
    }

    public synchronized void updateSessionInfos() {
        updateSessionInfos("");
    }

    /**
     * filter is matched as a prefix of each session's toString, and an empty filter keeps every
     * session. The spinner is posted to the main looper, because callers may be on any thread, and
     * shown only while no rows exist yet. The reading itself runs on UpdateThreadPoolManager's
     * pool.
     */
    public void updateSessionInfos(String filter) {

        new Handler(ClientSingleton.getApplicationContext().getMainLooper()).post(() -> {
            if (sessionsFragment != null) {
                if (mValues.size() == 0) {
                    sessionsFragment.setProgressBarVisibility(View.VISIBLE);
                }
            }
        });


        UpdateThreadPoolManager.getInstance().execute(() -> {
            updateSessions(filter);
        });
    }

    private void updateSessions(String filter) {

            // Without a connector it returns before touching the rows or the spinner.
            if (ClientSingleton.getClientConnector() == null) {
                return;
            }

            ArrayList<SessionInfoObject> sessionsInfosUpdate = new ArrayList<>();

            Iterator<SessionInfo> sessionInfosIterator = ClientSingleton.getClientConnector().getSessionInfos();

            while (sessionInfosIterator.hasNext()) {
                SessionInfo sessionInfo = sessionInfosIterator.next();
                if (sessionInfo.getSessionId() != null && !sessionInfo.toString().isEmpty() && (
                        filter.isEmpty() || sessionInfo.toString().startsWith(filter))) {
                    if (sessionInfo.getMessages() != null) {
                        // A session is kept only if it has messages, or if its status is group
                        // master, group client, client or not-auth.
                        if (!sessionInfo.getMessages().isEmpty() ||
                                sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_GROUP_MASTER ||
                                sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_GROUP_CLIENT ||
                                sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_CLIENT ||
                                sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_NOTAUTH) {

                            // When parties exist, the business set takes sessions whose name or
                            // first party's username starts with "@". The other sets take only
                            // sessions without "@": the bonuses set takes those with ADS status,
                            // and the M1 set takes all of them. Sessions without parties appear
                            // only in the M1 set. Example: "@shop" in the M1 set is dropped.
                            if (sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty()) {

                                // sessions named with "@" (or whose first party is) are business sessions
                                if (MainActivity.currentSetSession == MainActivity.SET_SESSION_BUSINESS &&
                                        (sessionInfo.toString().startsWith("@") ||
                                                ((ContactInfo) sessionInfo.getParties().get(0)).getUsername().startsWith("@"))) {
                                    sessionsInfosUpdate.add(new SessionInfoObject(sessionInfo));

                                } else if (!sessionInfo.toString().startsWith("@") &&
                                        !((ContactInfo) sessionInfo.getParties().get(0)).getUsername().startsWith("@")) {

                                    if ((MainActivity.currentSetSession == MainActivity.SET_SESSION_BONUSES) &&
                                            sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_ADS) {
                                        sessionsInfosUpdate.add(new SessionInfoObject(sessionInfo));
                                    } else if (MainActivity.currentSetSession == MainActivity.SET_SESSION_M1) {

                                        sessionsInfosUpdate.add(new SessionInfoObject(sessionInfo));
                                    }
                                }

                            } else if (MainActivity.currentSetSession == MainActivity.SET_SESSION_M1) {
                                sessionsInfosUpdate.add(new SessionInfoObject(sessionInfo));
                            }
                        }
                    }
                }
            }

        // Sorting happens on the pool thread, so the main thread only diffs and applies.
        sortList(sessionsInfosUpdate);

        ClientSingleton.toLog("SessionAdapter", "Initiated list sessions: size=" + sessionsInfosUpdate.size());

        new Handler(ClientSingleton.getApplicationContext().getMainLooper()).post(() -> {
            sessionsFragment.setProgressBarVisibility(View.GONE);

            try {
                // The diff is computed on the main thread against the rows shown now, so reloads
                // queued back to back each diff against the one before.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SessionsDiffUtilCallback(mValues, sessionsInfosUpdate));
                // DiffUtil has already read both lists. The backing list must hold the new rows
                // before dispatchUpdatesTo, so the counts the RecyclerView sees match the notified
                // changes.
                mValues.clear();
                mValues.addAll(sessionsInfosUpdate);
                // Clearing the pool makes the next layout create fresh holders instead of reusing
                // recycled ones. Any exception in scrolling or dispatch is logged.
                sessionsFragment.getRecyclerView().getRecycledViewPool().clear();
                // The scroll is requested before the dispatch, and only once per setToTop call.
                if (toTop) {
                    toTop = false;
                    sessionsFragment.getRecyclerView().clearFocus();
                    sessionsFragment.getRecyclerView().smoothScrollToPosition(0);
                }
                diffResult.dispatchUpdatesTo(SessionsRecyclerViewAdapter.this);
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        });
    }

    /**
     * Sessions with a last message come before those without. Among those that have one, the
     * larger getTime comes first, so times 500 and 300 sort as 500, 300. Two sessions without one
     * compare equal. A failure while sorting is only logged, and the caller carries on with the
     * list as it stands.
     */
    private void sortList(List sessionsInfosUpdate) {
        try {
            Collections.sort(sessionsInfosUpdate, (o1, o2) -> {
                SessionInfo sessionInfo1 = ((SessionInfoObject) o1).getSessionInfo();
                SessionInfo sessionInfo2 = ((SessionInfoObject) o2).getSessionInfo();
                if (sessionInfo1.getLastMessage() == null && sessionInfo2.getLastMessage() == null) {
                    return 0;
                } else if (sessionInfo1.getLastMessage() != null && sessionInfo2.getLastMessage() == null) {
                    return -1;
                } else if (sessionInfo1.getLastMessage() == null && sessionInfo2.getLastMessage() != null) {
                    return 1;
                } else if (sessionInfo1.getLastMessage() != null && sessionInfo2.getLastMessage() != null) {

                    // newest last message first
                    if (sessionInfo1.getLastMessage().getTime() > sessionInfo2.getLastMessage().getTime()) return -1;
                    else if (sessionInfo1.getLastMessage().getTime() < sessionInfo2.getLastMessage().getTime())
                        return 1;
                    else {

                        return 0;
                    }
                }
                return sessionInfo1.compareTo(sessionInfo2);
            });
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
    }

    /**
     * Only posts a full rebind through mHandler. It does not remove any rows.
     */
    public void clear() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public List<SessionInfoObject> getValues() {
        return mValues;
    }

    /**
     * Re-sorts the current rows, for example after a last-message time changes, and animates the
     * moves with DiffUtil. It touches the adapter directly with no posting, so it must be called
     * on the main thread.
     */
    public void updateLastMessage() {
        ArrayList<SessionInfoObject> sessionsInfosUpdate = new ArrayList<>();
        sessionsInfosUpdate.addAll(mValues);

        sortList(sessionsInfosUpdate);

        productDiffResult = DiffUtil.calculateDiff(new SessionsDiffUtilCallback(mValues, sessionsInfosUpdate));

        mValues.clear();
        mValues.addAll(sessionsInfosUpdate);

        productDiffResult.dispatchUpdatesTo(SessionsRecyclerViewAdapter.this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sessions_item, parent, false);
        // Each holder gets the listener as it stands at creation time.
        return new ViewHolder(mView, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = getItem(position);
        holder.position = position;

        holder.bind();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {

        // An empty payload list means a full bind. Otherwise each integer code refreshes one part
        // of the row. Here code 5 refreshes the last message, unlike
        // SessionsFragment.updateHolder, where 5 updates the new-message count.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {

                holder.mItem = getItem(position);
                holder.position = position;

            // Every payload must be an Integer, or this loop throws a ClassCastException.
            for(int i : (List<Integer>)(List) payloads) {
                switch (i) {
                    case 0:
                    case 4:
                        holder.avatarOnAttach();
                        break;
                    case 1:
                        holder.updateLastMessageStatus();
                        break;
                    case 2:
                    case 5:
                        holder.updateLastMessage();
                        break;
                    case 3:
                        holder.updateSessionState();
                        break;
                    case 7:
                        holder.nameChanged();
                        break;
                    case 16:
                        holder.noDisturb();
                        break;
                }
            }
        }
    }

    public SessionInfoObject getItem(int position) {

        return (SessionInfoObject) mValues.get(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onViewRecycled(final ViewHolder holder) {
        // A recycled holder stops its avatar before it is reused for another session.
        holder.onDetachedAvatar();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so one view type keeps holders interchangeable in the pool.
        return 0;
    }

    @Override
    public void onViewAttachedToWindow(final ViewHolder holder) {
        // Attaching reloads and starts the avatar, and detaching or recycling stops it, so only
        // rows in the window keep avatar work running.
        holder.avatarOnAttach();
        holder.onAttachedAvatar();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {
        holder.onDetachedAvatar();
        super.onViewDetachedFromWindow(holder);
    }


}
