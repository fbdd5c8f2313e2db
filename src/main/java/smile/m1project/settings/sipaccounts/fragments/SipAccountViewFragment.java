/*
 * Hosts the trunk list. It builds the adapter, attaches it to a vertical RecyclerView and fills it
 * from the hosting SipAccountsActivity, which also receives every row event. onAttach must run
 * first, because it stores the activity that onCreateView passes to the adapter and reads accounts
 * from. addTrunk, updateTrunks and getTrunks forward to the adapter, which exists only after
 * onCreateView.
 */
package smile.m1project.settings.sipaccounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import smile.cti.client.ContactInfo;
import smile.m1project.R;
import smile.m1project.settings.sipaccounts.SipAccountsActivity;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnAccountEnabledFragmentInteractionListener}
 * interface.
 */
public class SipAccountViewFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private SAViewRecyclerViewAdapter saViewRecyclerViewAdapter;
    private int mColumnCount = 1;
    private OnAccountEnabledFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private List<ContactInfo> members;
    private int cursor = 0;
    private Handler mHandler = new Handler();
    /**
     * Set in onAttach by casting getActivity(). A host of any other type throws ClassCastException
     * there, before the listener check runs.
     */
    private SipAccountsActivity activity;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SipAccountViewFragment() {
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);
        // Passing the activity compiles only because SipAccountsActivity implements
        // OnAccountEnabledFragmentInteractionListener, so row events go straight to the activity.
        saViewRecyclerViewAdapter = new SAViewRecyclerViewAdapter(activity);

        // Set the adapter
        Context context = view.getContext();

        recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(saViewRecyclerViewAdapter);

        // A failure while loading accounts is printed, the list stays empty, and the layout is
        // still returned.
        try {
            saViewRecyclerViewAdapter.updateItems(activity.getMapAccounts());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void addTrunk(Map trunk){
        saViewRecyclerViewAdapter.addTrunk(trunk);
    }

    public void updateTrunks(List<Map> trunks){
        try
        {
            saViewRecyclerViewAdapter.updateItems(trunks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the adapter's live list rather than a copy.
     */
    public List<Map> getTrunks(){
        return saViewRecyclerViewAdapter.getValues();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SipAccountsActivity) getActivity();

        // Fails fast with a RuntimeException when the host does not implement the callback
        // interface.
        if (context instanceof OnAccountEnabledFragmentInteractionListener) {
            mListener = (OnAccountEnabledFragmentInteractionListener) context;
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAccountEnabledFragmentInteractionListener {
        /**
         * Called after a toggle, where state is the flag now stored for that trunk.
         */
        void onAccountEnabledFragmentInteractionListener(Map trunk, boolean state);
        /**
         * Called when the user taps a trunk's name.
         */
        void onAccountEditFragmentInteractionListener(Map trunk);
    }
}
