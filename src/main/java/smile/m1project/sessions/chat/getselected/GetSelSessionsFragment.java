/*
 * Shows a list of chat sessions that the user can check, for picking target sessions. newInstance
 * packs the sessions and a search flag into the fragment's arguments. onCreate unpacks them and
 * drops sessions with system status. onCreateView hands the remaining list and the host activity's
 * listener to a GetSelSessionsRecyclerViewAdapter. The host must implement
 * OnAddToChatListFragmentInteractionListener, which attachment enforces, and the listener is
 * dropped on detach.
 */
package smile.m1project.sessions.chat.getselected;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.MyParsel;
import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

public class GetSelSessionsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";

    private ObservableRecyclerView recyclerView;
    private EditText etSearch;

    private GetSelSessionsRecyclerViewAdapter selectedSessionAdapter;
    private int mColumnCount = 1;
    /**
     * Filled only in onCreate from the arguments; it stays empty when the fragment was created
     * with an empty list.
     */
    private List<SessionInfo> mValues = new ArrayList<>();
    private OnAddToChatListFragmentInteractionListener mListener;
    private Context context;
    private boolean isSearch = false;

    public GetSelSessionsFragment() {
    }

    @SuppressWarnings("unused")
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The sessions go into a serializable MyParsel under ARG_CONTACTS. For an empty list no
     * arguments are set at all, so the search flag is lost as well and the fragment shows an empty
     * list in non-search mode.
     */
    public static GetSelSessionsFragment newInstance(List<SessionInfo> sessionsList, boolean isSearch) {
        GetSelSessionsFragment fragment = new GetSelSessionsFragment();
        if (!sessionsList.isEmpty()) {
            MyParsel parcel = new MyParsel();
            for (SessionInfo session : sessionsList) {
                parcel.addObject(session);
            }
            Bundle args = new Bundle();
            args.putSerializable(ARG_CONTACTS, parcel);
            args.putBoolean("search",isSearch);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Cleared first so that re-running onCreate on the same instance does not duplicate
            // entries.
            mValues.clear();
            MyParsel manySessions = (MyParsel) getArguments().getSerializable(ARG_CONTACTS);
            List chatsList = manySessions.getList();
            for (int i = 0; i < chatsList.size(); i++) {
                // Sessions whose status equals SESSION_STATUS_SYSTEM are left out, so the adapter
                // never shows them.
                if (((SessionInfo) chatsList.get(i)).getStatus() != SessionInfo.SESSION_STATUS_SYSTEM) {
                    mValues.add((SessionInfo) chatsList.get(i));
                }
            }
            isSearch = getArguments().getBoolean("search");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.selected_contacts_fragment_list, container, false);

        View horizontalScrollView = view.findViewById(R.id.horizontalScrollView);
        horizontalScrollView.setVisibility(View.GONE);
        // Set the adapter
        Context context = view.getContext();
        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // mListener is already set here because onAttach runs before onCreateView; the adapter
        // copies and sorts mValues rather than sharing this list.
        selectedSessionAdapter = new GetSelSessionsRecyclerViewAdapter(mValues, mListener,isSearch);
        recyclerView.setAdapter(selectedSessionAdapter);
        // These setters belong to ObservableRecyclerView and color its scroll thumb and popup with
        // the primary color, using white popup text.
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));

        return view;
    }

    /**
     * Returns null until onCreateView has run.
     */
    public GetSelSessionsRecyclerViewAdapter getSessionSelectedAdapter(){
        return this.selectedSessionAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once instead of
        // failing later on the first click.
        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnAddToChatListFragmentInteractionListener {
        /**
         * item is an index into the adapter's name-sorted list, not into the list given to
         * newInstance, and isChecked is the new state.
         */
        void onAddToChatListFragmentInteraction(int item, boolean isChecked);
    }
}
