/*
 * Shows a pull-to-refresh list of live TV channels loaded from the client connector. A swipe or
 * firstSearch posts findChannels on the main-thread handler after a short delay. findChannels
 * fetches up to 100 channels on a worker thread, tags each avatar as GIF or JPEG, then posts back
 * through mHandler to replace the adapter's items and re-enable the swipe layout. The search flag
 * and the swipe layout's enabled state together gate new fetches. onAttach must run before any
 * fetch because it creates both handlers, and checkChannels and updateHolder let outside code
 * react to contact state changes.
 */
package smile.m1project.livetv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.contacts.contacts.holder.ViewHolder;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnViewChannelFragmentInteractionListener}
 * interface.
 */
public class LiveTvViewFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    /**
     * Assigned in onAttach, which runs before onCreateView, so the adapter is handed the
     * containing activity there; cleared again in onDetach.
     */
    private OnViewChannelFragmentInteractionListener mListener;


    private SwipeRefreshLayout swipeLayout;

    private List<ContactInfo> members;
    /**
     * Created with the fragment rather than the view, so getFindContactAdapter and checkChannels
     * can reach it before the view exists.
     */
    private LiveTvViewRecyclerViewAdapter findContactAdapter = new LiveTvViewRecyclerViewAdapter();

    /**
     * Both handlers are bound to the main looper in onAttach; this one delays fetch triggers,
     * while mHandler carries worker-thread results back to the UI.
     */
    private Handler handler;
    private Handler mHandler;
    private ObservableRecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.find_contacts_fragment_list, container, false);

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.recyclerview);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipelayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });

        findContactAdapter.setListener(mListener);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(findContactAdapter);

        // Beyond gating the gesture, a disabled swipe layout also makes findChannels return
        // without fetching; findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
        // shown, such as on an empty list, which falls into the enabling branch.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pull-to-refresh is only allowed while the list is scrolled to the top
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setEnabled(false);
                        }
                    });

                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setEnabled(true);
                        }
                    });

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

        return view;
    }

    /**
     * Waits 500 ms if the view is not yet created and 50 ms once it is, then runs findChannels on
     * the main thread.
     */
    private void refreshItems() {
        int delay = 500;
        if (getView() != null) {
            delay = 50;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findChannels();
                handler.removeCallbacks(this);
            }
        }, delay);
    }

    /**
     * Re-enables the swipe layout and clears search first, because findChannels refuses to start
     * while either blocks it; needs onCreateView and onAttach to have run, since it uses
     * swipeLayout and handler.
     */
    public void firstSearch() {
        swipeLayout.setEnabled(true);

        firstSearch = true;
        search = false;

        View v = getView();
        int delay = 250;
        Log.e(this.toString(), "view="+v);
        if (v != null) {
            delay = 50;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findChannels();
                handler.removeCallbacks(this);
            }
        }, delay);
    }

    /**
     * When disabling, the spinner is started before the layout is disabled so the user sees
     * progress during the fetch; enabling stops the spinner.
     */
    public void swipeLayoutEnable(boolean val) {
        if (val) {
            swipeLayout.setEnabled(val);
            swipeLayout.setRefreshing(false);
        } else {
            if (!swipeLayout.isRefreshing()) swipeLayout.setRefreshing(true);
            swipeLayout.setEnabled(false);
        }
    }

    /**
     * Set on the main thread before the worker starts and cleared by the worker after it posts its
     * result, so it can be false before the UI update runs; the still-disabled swipe layout blocks
     * a second fetch until that update re-enables it.
     */
    boolean search = false;
    private boolean firstSearch;
    /**
     * Reset to 0 before every fetch, so each fetch asks for the first page only.
     */
    private int cursor = 0;

    /**
     * Returns without doing anything while a fetch is running or while the swipe layout is
     * disabled, such as when the list is scrolled down.
     */
    private void findChannels() {
        if (search) return;
        if (swipeLayout != null &&  swipeLayout.isEnabled()) {

            search = true;
            swipeLayoutEnable(false);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    final String mess;
                    cursor = 0;

                    try {
                        // Requests 100 channels starting at offset 0 on the worker thread; a
                        // thrown exception goes to the catch below.
                        final List<ContactInfo> list = ClientSingleton.getClientConnector().getChannels(cursor, 100);


                        MobileApplication.toLog(this.toString(), "Search finded=" + list + " cursor=" + cursor);

                        if (list != null && list.isEmpty() == false) {

                            for (ContactInfo contactInfo : list) {
                                ClientSingleton.toLog(getClass().getSimpleName(), contactInfo + " contactInfo.getImageFile()="+contactInfo.hasAvatar());
                                // Sets the content type only when it is not already present, by
                                // loading the avatar and checking it with checkGifFormat; this
                                // runs on the worker thread before the UI post.
                                if (contactInfo.getProperty("file-content-type") == null && contactInfo.hasAvatar()) {
                                    String fileContentType = MovieFileData.checkGifFormat(ClientSingleton.getClientConnector().getAvatar(contactInfo)) ? "image/gif":"image/jpeg";
                                    contactInfo.setProperty("file-content-type", fileContentType);
                                }
                            }

                            // clearItems comes before updateItems because updateItems appends to
                            // whatever the adapter already holds; without it each refresh would
                            // duplicate the list.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    swipeLayoutEnable(true);
                                    firstSearch = false;

                                    findContactAdapter.clearItems();
                                    findContactAdapter.updateItems(list);

                                }
                            });

                        } else {
                            // A null or empty result empties the list and shows the livetv_lable6
                            // message.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    findContactAdapter.clearItems();
                                    swipeLayoutEnable(true);
                                    firstSearch = false;
                                    try {
                                        // getString throws when the fragment is no longer
                                        // attached, and the catch swallows that so the posted
                                        // runnable does not crash.
                                        Snackbar.make(swipeLayout, getString(R.string.livetv_lable6), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    } catch (Exception e) {

                                    }
                                }
                            });
                        }

                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                        // Copied into a final local so the posted runnable can read it.
                        mess = e.getMessage();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayoutEnable(true);
                                // These two messages are treated as a lost connection: the client
                                // listener is moved to state 0 if it is not already there and "Not
                                // Connected" is shown; any other error shows the generic
                                // livetv_lable6 message.
                                if ("NotConnected".equals(mess) || "socket closed".equals(mess)) {
                                    try {
                                        if (ClientListener.currentState != 0) {
                                            MobileApplication.getInstance().getClientListener().stateChanged(0);
                                        }
                                        Snackbar.make(swipeLayout, "Not Connected", Snackbar.LENGTH_LONG)
                                                .setAction("Error", null).show();
                                    } catch (Exception e) {

                                    }
                                } else {
                                    try {
                                        Snackbar.make(swipeLayout, getString(R.string.livetv_lable6), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        });
                    }
                    search = false;
                }
            }).start();
        }
    }

    public LiveTvViewRecyclerViewAdapter getFindContactAdapter() {
        return findContactAdapter;
    }

    /**
     * A channel's user id is "CHANNEL" plus the contact's user id, so contact "42" matches channel
     * "CHANNEL42". The list is the adapter's own backing list, so removals edit the adapter
     * directly and the delayed check reads whatever it holds three seconds later.
     */
    public void checkChannels(ContactInfo contactInfo) {
        Log.e("LiveTV", "BroadcastContacts.STATE_CHANGED contactInfo.getState()=" + contactInfo.getState() );
        if (findContactAdapter == null) return;
        final List<ContactInfo> list = findContactAdapter.getValues();
        if (contactInfo.getState() == ContactInfo.STATE_OFFLINE) {

            for (int i = list.size() - 1; i >= 0; i--) {
                ContactInfo channel = list.get(i);
                if (channel.getUserID().equals("CHANNEL" + contactInfo.getUserID())) {
                    list.remove(channel);
                    // visible_contacts stores indexes into the list, so it is rebuilt after a
                    // removal; otherwise its last index would point past the shortened list.
                    findContactAdapter.updateVisibleRows(null);
                    findContactAdapter.notifyDataSetChanged();
                    return;
                }
            }

        } else if (contactInfo.getState() == ContactInfo.STATE_ONLINE) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean isFinded = false;
                    for (int i = list.size() - 1; i >= 0; i--) {
                        ContactInfo channel = list.get(i);
                        if (channel.getUserID().equals("CHANNEL" + contactInfo.getUserID())) {
                            isFinded = true;
                            break;
                        }
                    }
                    if (!isFinded) {
                        // Refetches only when the channel is still missing after the delay, and
                        // findChannels still skips if the swipe layout is disabled.
                        findChannels();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Uses the list index as the adapter position, which holds while updateVisibleRows(null) makes
     * every row visible; findViewHolderForAdapterPosition returns null for rows not on screen, so
     * only displayed rows reload their avatar, and only for status 0 or 4.
     */
    public void updateHolder(String userId, int status) {
        for (int i = 0; i < findContactAdapter.getValues().size(); i++) {
            if (userId.equals(findContactAdapter.getValues().get(i).getUserID())) {
                LiveTvViewRecyclerViewAdapter.ViewHolder holder = (LiveTvViewRecyclerViewAdapter.ViewHolder)
                        recyclerView.findViewHolderForAdapterPosition(i);
                if (holder != null && (status == 0 ||
                        status == 4)) {
                    holder.avatarOnAttach();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnViewChannelFragmentInteractionListener) {
            mListener = (OnViewChannelFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        // Creating the handlers here makes onAttach a precondition for refreshItems, firstSearch,
        // findChannels and the online branch of checkChannels.
        handler = new Handler(context.getMainLooper());
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Calls onDetached on the avatar of each on-screen row that has an item, pairing layout child
     * j (from 0) with adapter position i (from the first visible row).
     */
    public void onPauseImageHolder(){
        if(null == recyclerView)
            return;

        LinearLayoutManager layoutManager =(LinearLayoutManager) recyclerView.getLayoutManager();
        for (int i = layoutManager.findFirstVisibleItemPosition(), j = 0; i <= layoutManager.findLastVisibleItemPosition(); i++, j++) {
            View view = layoutManager.getChildAt(j);
            if (view != null) {
                ViewHolder holder = (ViewHolder) this.recyclerView.getChildViewHolder(view);
                if (holder != null && holder.mItem != null) {
                    holder.ivAvattar.onDetached();
                }
            }
        }
    }

    /**
     * Mirror of onPauseImageHolder, calling onAttached on the same on-screen rows.
     */
    public void onResumeImageHolder(){
        if(null == recyclerView)
            return;

        LinearLayoutManager layoutManager =(LinearLayoutManager) recyclerView.getLayoutManager();
        for (int i = layoutManager.findFirstVisibleItemPosition(), j = 0; i <= layoutManager.findLastVisibleItemPosition(); i++, j++) {
            View view = layoutManager.getChildAt(j);
            if (view != null) {
                ViewHolder holder = (ViewHolder) this.recyclerView.getChildViewHolder(view);
                if (holder != null && holder.mItem != null) {
                    holder.ivAvattar.onAttached();
                }
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnViewChannelFragmentInteractionListener {
        /**
         * Called by the adapter with the channel of the tapped row.
         */
        void onViewChannelFragmentInteraction(ContactInfo item);
    }
}
