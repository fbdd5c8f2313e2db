/*
 * Shows a searchable, letter-indexed list of all application contacts from which the user picks
 * contacts, with the given parties preselected and sorted first. The host calls setParties with
 * the existing parties and an external search field before the view is created. onCreateView then
 * copies the application's contacts into a new list, builds the adapter and attaches a text
 * watcher to that field. Each edit filters the adapter's rows by name or number, and row taps are
 * reported through the adapter to the host activity, which must implement the nested listener
 * interface.
 */
package smile.m1project.audio.getselected;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.util.IndexLayoutManager;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

public class GetSelectedContectsFragment extends Fragment {

    private OnAddToChatListFragmentInteractionListener mListener;
    private GetSelectedContectsRecyclerViewAdapter addToChatAdapter;
    private IndexLayoutManager mIndexLayoutManager;
    private ObservableRecyclerView recyclerView;
    private EditText etSearch;
    private List<ContactInfo> members;
    private SearchTextWatcher searchTextWatcher;

    /**
     * Must run before onCreateView: etSearch gets the watcher there, and parties goes to the
     * adapter, which calls contains on it while sorting and seeding check flags.
     */
    public void setParties(List<ContactInfo> parties, EditText etSearch) {
        this.etSearch = etSearch;
        this.members = parties;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public static GetSelectedContectsFragment newInstance() {
        return new GetSelectedContectsFragment();
    }

    public GetSelectedContectsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_add_parties_fragment_item_list, container, false);
        Context context = view.getContext();
        recyclerView = (ObservableRecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Copying into a fresh list means the adapter's sort reorders this copy and not the
        // collection returned by getContacts; if iteration throws, the list holds whatever was
        // added before the failure.
        List<ContactInfo> clist = new ArrayList<ContactInfo>();
        try {
            for (ContactInfo contact : MobileApplication.getInstance().getContacts())
                clist.add(contact);
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

        // mListener is set in onAttach, which runs before onCreateView, so the adapter receives
        // the host activity as its listener.
        addToChatAdapter = new GetSelectedContectsRecyclerViewAdapter(clist, members, mListener);
        searchTextWatcher = new SearchTextWatcher();
        etSearch.addTextChangedListener(searchTextWatcher);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));
        // The index bar is attached to the same recycler view so it can scroll it by letter.
        mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        return view;
    }

    /**
     * Filters the rows on each edit by passing the adapter the indexes of matching contacts.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Matching is a case-insensitive substring test on the number or the name; e.g. typing
            // "AN" keeps both "Anna" and "Dan", because the query and both fields are lowercased.
            String query = s.toString().toLowerCase();
            if (s == null || s.length() == 0)
                getAddToChatAdapter().updateVisibleRows(null);
            List<Integer> newlist = new ArrayList<Integer>();
            List<ContactInfo> contacts = getAddToChatAdapter().getValues();
            int size = contacts.size();
            // Indexes refer to positions in getValues, the sorted full list, and not to the rows
            // currently visible, so each search starts again from all contacts instead of
            // narrowing the previous result.
            for (int i = 0; i < size; i++) {
                ContactInfo contact = contacts.get(i);
                if (contact.getNumber().toLowerCase().indexOf(query) > -1
                        || contact.getName().toLowerCase().indexOf(query) > -1) {
                    newlist.add(i);
                }
            }
            getAddToChatAdapter().updateVisibleRows(newlist);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    public GetSelectedContectsRecyclerViewAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once with a RuntimeException if the host does not implement the listener, since
        // every selection change is reported to it.
        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // The search field lives outside this fragment's view, so the watcher is removed here;
        // otherwise later edits would keep filtering the adapter of a destroyed view.
        if (etSearch != null && searchTextWatcher != null)
            etSearch.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host; setChecked calls both methods, first with the contact, then with
     * its index in the sorted list and its resulting flag.
     */
    public interface OnAddToChatListFragmentInteractionListener {
        void onAddToChatListFragmentInteraction(int pos, boolean state);
        void onAddToChatListFragmentInteraction(ContactInfo item);
    }
}
