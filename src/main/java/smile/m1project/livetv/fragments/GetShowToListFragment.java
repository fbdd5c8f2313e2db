/*
 * Shows a scrollable contact list with a checkbox on each row and an alphabetic index bar.
 * onAttach keeps the host activity and its listener. onCreateView builds the RecyclerView around a
 * GetShowToListRVAdapter, attaches the index bar and starts the adapter's background contact load.
 * Queries for selection and membership are passed on to that adapter, so they only give real data
 * after the view exists and the load has finished.
 */
package smile.m1project.livetv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ContactInfo;
import smile.m1project.R;
import smile.m1project.livetv.LiveTvActivity;
import smile.m1project.util.IndexLayoutManager;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * A fragment representing a list of contacts.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnAddToChatListFragmentInteractionListener}
 * interface.
 */
public class GetShowToListFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private static final String ARG_MEMBERS = "arg_members";

    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach. It is handed to the adapter once, in onCreateView,
     * and the adapter keeps that reference.
     */
    private OnAddToChatListFragmentInteractionListener mListener;
    private GetShowToListRVAdapter addToChatAdapter;
    /**
     * The host activity, cast in onAttach. The adapter reaches it through getLiveTvActivity to
     * call initListener once loading completes.
     */
    private LiveTvActivity context;
    private List<ContactInfo> members = new ArrayList<>();
    private List<ContactInfo> mValues = new ArrayList<>();
    private ObservableRecyclerView recyclerView;
    private IndexLayoutManager mIndexLayoutManager;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetShowToListFragment() {

    }

    public static GetShowToListFragment newInstance() {
        return new GetShowToListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.selected_contacts_fragment_list, container, false);
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id. recyclerview);
             recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Created after onAttach, so mListener is already set here. The adapter also keeps this
        // fragment so it can reach the activity later.
        addToChatAdapter = new GetShowToListRVAdapter(this, mListener);
        // Set the mAdapter
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));
        // Binding the index bar to the list lets it scroll the list to a letter section.
        mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        // The layout may not contain this view, so it is hidden only when present.
        if(view.findViewById(R.id.horizontalScrollView) != null){
            view.findViewById(R.id.horizontalScrollView).setVisibility(View.GONE);
        }
        // Starts the asynchronous load. The list stays empty until the background task delivers
        // its results on the main thread.
        addToChatAdapter.fillSections();
        return view;
    }


    /**
     * Needs onCreateView to have run, and the first load to have finished, because the adapter's
     * checked list is built only then.
     */
    public List<ContactInfo> getSelected() {
        return addToChatAdapter.getSelected();
    }

    public void updateAdapterMembers(){
        // Before the view exists this does nothing.
        if (addToChatAdapter!=null) addToChatAdapter.notifyDataSetChanged();
    }

    public List<ContactInfo> getMembers() {
        // Gives a fresh empty list before view creation. Otherwise it returns the adapter's own
        // list, which is cleared and refilled on every load.
        if (addToChatAdapter==null) return new ArrayList<>();
        return addToChatAdapter.getMembers();
    }

    public LiveTvActivity getLiveTvActivity(){
        return context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is cast before the listener check, so a host that is not a LiveTvActivity
        // fails here with a ClassCastException.
        this.context = (LiveTvActivity) getActivity();

        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            // A host that does not implement the interface cannot attach.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this field is cleared. The adapter still holds the listener it received when the
        // view was created.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnAddToChatListFragmentInteractionListener {
        /**
         * The adapter calls this first, with the contact at the toggled row.
         */
        void onAddToChatListFragmentInteraction(ContactInfo item);
        /**
         * Called right after the contact overload, with the toggled row's position and its new
         * checked state.
         */
        void onAddToChatListFragmentInteraction(int selected_option,boolean checked);
    }
}
