/*
 * Hosts the call-history list: it builds a vertical RecyclerView backed by a
 * CallHistoryRecyclerViewAdapter and reloads the adapter's sessions on every resume. The hosting
 * context must implement OnCallsHistoryClick; onAttach stores it and onCreateView hands it to the
 * adapter, which depends on onAttach running first in the fragment lifecycle. newInstance passes a
 * column count through the arguments bundle, which onCreate reads back.
 */
package smile.m1project.numpad.callhistory;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.m1project.R;
import smile.m1project.numpad.OnCallsHistoryClick;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnCallsHistoryClick}
 * interface.
 */
public class CallsHistoryFragment extends Fragment {

  private static final String ARG_COLUMN_COUNT = "column-count";
  private int mColumnCount = 1;
  private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;
  private OnCallsHistoryClick            mListener;

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public CallsHistoryFragment() {
  }

  /**
   * Stores columnCount in the arguments bundle, which the fragment manager keeps when it recreates
   * the fragment.
   */
  @SuppressWarnings("unused")
  public static CallsHistoryFragment newInstance( int columnCount ) {
    CallsHistoryFragment fragment = new CallsHistoryFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_COLUMN_COUNT, columnCount);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      // Without arguments mColumnCount stays 1.
      mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
    }

  }

  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState ) {
    View      view = inflater.inflate(R.layout.callhistory_fragment_item_list, container, false);
    Context   context  = view.getContext();
    RecyclerView recyclerView = view.findViewById(R.id.list);

    MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(recyclerView);
    linearLayoutManager.setAutoMeasureEnabled(false);

    linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    linearLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.setHasFixedSize(true);
    // Keeps up to 50 off-screen rows bound so they can return without rebinding.
    recyclerView.setItemViewCacheSize(50);

    recyclerView.setDrawingCacheEnabled(true);
    recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

    callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter();
    // mListener is already set here because onAttach runs before onCreateView.
    callHistoryRecyclerViewAdapter.setListener(mListener);
    recyclerView.setAdapter(callHistoryRecyclerViewAdapter);

    return view;
  }

  @Override
  public void onAttach( Context context ) {
    super.onAttach(context);
    // The host must implement OnCallsHistoryClick, which is handed to the adapter. Otherwise a
    // RuntimeException is thrown.
    if (!( context instanceof OnCallsHistoryClick )) {
      throw new RuntimeException(context.toString()
                                 + " must implement OnCallsHistoryClick");
    }
    mListener = (OnCallsHistoryClick) context;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on each resume so returning to the fragment shows current history; the adapter
    // exists because onCreateView runs before onResume.
    callHistoryRecyclerViewAdapter.updateCallHistories();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the fragment's own reference to the host once it is detached.
    mListener = null;
  }

  /**
   * This interface may be implemented by activities that contain this
   * fragment.
   */
  public interface OnListFragmentInteractionListener {
    void onListFragmentInteraction();
  }
}
