/*
 * Shows the list of chat sessions. The fragment inflates the list layout and wires a RecyclerView
 * to a SessionsRecyclerViewAdapter, which it creates in its constructor. Each resume asks the
 * adapter to reload. The hosting Activity must implement OnListFragmentInteractionListener, and
 * onAttach passes it on to the adapter. Outside callers ask for targeted refreshes by party id,
 * session id or event code: the fragment finds the matching adapter position and calls the holder
 * only if that row is bound on screen. A progress bar in the layout is toggled through
 * setProgressBarVisibility, which retries once after a second if the view is not built yet.
 */
package smile.m1project.sessions.tab_fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.tab_fragments.holder.ViewHolder;

/**
 * A fragment representing a list of Sessions.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class SessionsFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Root of the inflated layout. It is null until onCreateView runs, and
     * setProgressBarVisibility relies on that null to know the view is not ready.
     */
    private View mView;
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private SessionsRecyclerViewAdapter sessionsRecyclerViewAdapter;
    /**
     * Set in onAttach. While it is null, setProgressBarVisibility does nothing at all.
     */
    private Activity activity;
    private NestedScrollView mNestedScrollView;

    public SessionsFragment() {
        // The adapter exists before any view, and it receives this fragment so it can later call
        // getRecyclerView and setProgressBarVisibility when its reload results arrive.
        sessionsRecyclerViewAdapter = new SessionsRecyclerViewAdapter(this);
        MobileApplication.toLog(this.toString(),"SessionsFragment created");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.e(getClass().getSimpleName(), "onCreateView getView " + getView());

        // An existing view is reused when getView already returns one. Otherwise the layout is
        // inflated without attaching it to container, because the returned view gets attached by
        // the fragment machinery.
        mView = getView() == null ? inflater.inflate(R.layout.fragment_sessions_list, container, false) : getView();

        recyclerView = mView.findViewById(R.id.sessionsrecycler);
        // Set the adapter

        try {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (final IndexOutOfBoundsException e) {
                        Log.e("probe", "meet a IOOBE in RecyclerView");
                    }
                }
            };

            // onPauseImageHolder and onResumeImageHolder cast the layout manager to
            // MyLinearLayoutManager, so swapping in another type here breaks those casts.
            MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
            layoutManager.setAutoMeasureEnabled(false);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            recyclerView.setLayoutManager(layoutManager);

            // Declares that item changes do not alter the list's own size, so adapter updates do
            // not re-measure the RecyclerView itself.
            recyclerView.setHasFixedSize(true);
            // Keeps up to 50 off-screen item views ready, so scrolling back to them needs no
            // rebind.
            recyclerView.setItemViewCacheSize(50);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            recyclerView.setAdapter(sessionsRecyclerViewAdapter);
            MobileApplication.toLog(this.toString(),"SessionsFragment View onCreated");

            // The spinner is hidden once the list is wired. The adapter's reload shows it again
            // while its list is still empty.
            mView.findViewById(R.id.progressBar).setVisibility(View.GONE);

        } catch (Exception e) {
            // Any failure while setting up the list is only logged, and the view is still
            // returned, possibly without an adapter set.
            MobileApplication.errorToLog(e);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a full reload with an empty filter. The rows change later, once the
        // background work posts its result.
        sessionsRecyclerViewAdapter.updateSessionInfos();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Callbacks for a row tap, a long press and an avatar tap. The adapter hands this listener to
     * every ViewHolder it creates.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SessionInfo item);

        void onListLongPressed(SessionInfo item);

        void onAvatarPressed(SessionInfo item);
    }

    /**
     * Empties the adapter's backing list in place and forces a full rebind, so the list stays
     * blank until the next reload.
     */
    public void clear() {
        onPause();
        if(sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.getValues().clear();
            sessionsRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    public SessionsRecyclerViewAdapter getSessionsAdapter(){
        return sessionsRecyclerViewAdapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Only one-to-one sessions (exactly one party) are matched, so a group containing the party is
     * skipped. The loop stops at the first match whose holder is on screen. A match that is off
     * screen lets the scan continue.
     */
    public void updateLastMessageStatus(String partyId) {
        for (int i = 0; i < sessionsRecyclerViewAdapter.getValues().size(); i++) {
            SessionInfo sessionInfo = sessionsRecyclerViewAdapter.getValues().get(i).getSessionInfo();
            if(sessionInfo.getParties().size()==1){
                if (sessionInfo.getParty(partyId) != null) {

                    ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if(holder != null) {
                        holder.updateLastMessageStatus();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same matching as updateLastMessageStatus, but it refreshes the session's state (presence)
     * view. Both logs fire for every one-to-one session checked.
     */
    public void updateHolderState(String partyId) {
        for (int i = 0; i < sessionsRecyclerViewAdapter.getValues().size(); i++) {
            SessionInfo sessionInfo = sessionsRecyclerViewAdapter.getValues().get(i).getSessionInfo();
            if (sessionInfo.getParties().size() == 1) {
                Log.e(getClass().getSimpleName(), "BroadcastContacts.STATE_CHANGED sessionInfo.getParty(userId)=" + sessionInfo.getParty(partyId));
                if (sessionInfo.getParty(partyId) != null) {

                    ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    Log.e(getClass().getSimpleName(), "BroadcastContacts.STATE_CHANGED holder=" + holder);
                    if(holder != null) {
                        holder.updateSessionState();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes every row that currently has a bound holder. Positions off screen give null from
     * findViewHolderForAdapterPosition and are skipped.
     */
    public void updateCurrentState() {
        for (int i = 0; i < sessionsRecyclerViewAdapter.getItemCount(); i++) {

            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.updateSessionState();
            }
        }
    }

   /**
    * Same visible-rows walk as updateCurrentState, updating only the unread counter.
    */
   public void updateCountHolder() {
        for (int i = 0; i < sessionsRecyclerViewAdapter.getItemCount(); i++) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.setNewCount();
            }
        }
    }

    /**
     * Unlike the two methods above, this one stops at the first matching one-to-one session even
     * when its holder is off screen, so no later row is checked.
     */
    public void updateHolderAvatar(String partyId) {
        for (int i = 0; i < sessionsRecyclerViewAdapter.getValues().size(); i++) {
            SessionInfo sessionInfo = sessionsRecyclerViewAdapter.getValues().get(i).getSessionInfo();
            if (sessionInfo.getParties().size() == 1) {
                if (sessionInfo.getParty(partyId) != null) {
                    ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if(holder != null) {
                        holder.avatarOnAttach();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Matches rows by session id and visits all of them, with no early break. Event codes: 0 and 4
     * reload the avatar, 1 the last-message status, 2 the last message, 3 the session state, 5 the
     * new-message count, 7 the name and 16 do-not-disturb. Any other code does nothing. Example:
     * updateHolder("s1", 5) with row "s1" on screen calls setNewCount on that row only.
     */
    public void updateHolder(String sessionId, int event) {
        Log.e(getClass().getSimpleName(), "updateHolder  sessionsRecyclerViewAdapter.getValues()=" + sessionsRecyclerViewAdapter.getValues());

        for (int i = 0; i < sessionsRecyclerViewAdapter.getValues().size(); i++) {
            SessionInfo sInfo = sessionsRecyclerViewAdapter.getValues().get(i).getSessionInfo();
            if (sessionId != null && sInfo.getSessionId() != null) {
                if (sessionId.equals(sInfo.getSessionId())) {

                    ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    Log.e(getClass().getSimpleName(), "updateHolder  holder=" + holder + " mode=" + event);
                    if (holder != null) {
                        switch (event) {
                            case 0:
                            case 4:
                                holder.avatarOnAttach();
                                break;
                            case 1:
                                holder.updateLastMessageStatus();
                                break;
                            case 2:
                                holder.updateLastMessage();
                                break;
                            case 3:
                                holder.updateSessionState();
                                break;
                            case 5:
                                holder.setNewCount();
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
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the context is an Activity. Any other context fails with a ClassCastException.
        activity = (Activity) context;
        // A host without the callbacks throws here, so the adapter never runs without a listener
        // once attached.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
            sessionsRecyclerViewAdapter.setListener(mListener);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * mode is a View visibility constant. Work is skipped only when the view exists and already
     * shows that visibility. A null mView passes the check, so the retry path below can run.
     */
    public void setProgressBarVisibility(final int mode) {
        MobileApplication.toLog(this.toString(),"SessionsFragment setProgressBarVisibility mode="+mode+" mView="+mView);
        if(activity!=null) {
            if (mView == null || mView.findViewById(R.id.progressBar).getVisibility() != mode) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (mView != null) {
                            mView.findViewById(R.id.progressBar).setVisibility(mode);
                        } else {
                            // view not ready yet, retry a bit later
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MobileApplication.toLog(this.toString(), "SessionsFragment setProgressBarVisibility mHandler.postDelayed mode=" + mode + " mView=" + mView);
                                    if (mView != null) {
                                        mView.findViewById(R.id.progressBar).setVisibility(mode);
                                    }
                                }
                            }, 1000);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Stops avatar work for rows on screen. Adapter positions from first to last visible are
     * paired with layout child indexes counted from 0, so visible positions 12..15 map to children
     * 0..3. Missing children and holders without an item are skipped.
     */
    public void onPauseImageHolder() {

        if(recyclerView == null){
            return;
        }
        MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) recyclerView.getLayoutManager();

        int nChildren = 0;
        for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++, nChildren++) {
            View itemView = layoutManager.getChildAt(nChildren);
            if (itemView == null) {
                continue;
            }

            ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(itemView);
            if (holder != null && holder.mItem != null) {
                holder.ivAvatar.onDetached();
            }
        }

    }


    /**
     * Mirror of onPauseImageHolder, restarting avatar work for the same visible rows with the same
     * position-to-child pairing.
     */
    public void onResumeImageHolder() {

        if(recyclerView == null){
            return;
        }
        MyLinearLayoutManager layoutManager = (MyLinearLayoutManager) recyclerView.getLayoutManager();

        int nChildren = 0;
        for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++, nChildren++) {
            View itemView = layoutManager.getChildAt(nChildren);
            if (itemView == null) {
                continue;
            }

            ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(itemView);
            if (holder != null && holder.mItem != null) {
                holder.ivAvatar.onAttached();
            }
        }

    }

}
