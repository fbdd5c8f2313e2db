/*
 * Shows a list of contacts to pick from, in one of two modes: with a letter index and a live
 * filter driven by an outside search field, or in search mode, where the user types a message and
 * an invite goes to every checked contact. newInstance packs the contacts, the preselected members
 * and the mode into arguments, and onCreate unpacks them into mValues and members. onCreateView
 * hands both lists to a GetSelContactsRVAdapter, which sorts them and tracks the selection.
 * setParties must run before onCreateView for the filter to be hooked up, and the host must
 * implement the listener interface or onAttach throws.
 */
package smile.m1project.fragments.getselected;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.SendRequest;
import smile.android.api.util.MyParsel;
import smile.cti.client.ContactInfo;
import smile.m1project.R;
import smile.m1project.util.IndexLayoutManager;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnAddToChatListFragmentInteractionListener}
 * interface.
 */
public class GetSelContactsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private static final String ARG_MEMBERS = "arg_members";
    /**
     * Never changed from 1 here, so onCreateView always picks the linear layout manager.
     */
    private int mColumnCount = 1;
    private OnAddToChatListFragmentInteractionListener mListener;
    /**
     * Preselected contacts. onCreate appends the argument members to whichever list this field
     * holds at that moment, and that same list object is passed to the adapter.
     */
    private List<ContactInfo> members = new ArrayList<>();
    /**
     * Replaces the member list and stores the search box. The box is only wired up in onCreateView
     * in non-search mode, so call this before the view is created.
     */
    public void setParties(List<ContactInfo> members,EditText etSearch){
        this.etSearch = etSearch;
        this.members = members;
    }
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The adapter sorts this same list in place, so after onCreateView its order is members first,
     * then everyone else by name.
     */
    private List<ContactInfo>  mValues = new ArrayList<>();
    private boolean isSearchMode = false;
    private ObservableRecyclerView recyclerView;
    private EditText etSearch;
    public GetSelContactsRVAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }
    private GetSelContactsRVAdapter addToChatAdapter;
    private IndexLayoutManager mIndexLayoutManager;
    private Context context;
    /**
     * When users is empty no arguments are set at all, so onCreate skips unpacking and the
     * fragment starts empty in non-search mode, whatever isSearchMode was passed. Members are
     * stored only when the list is non-null and non-empty.
     */
    public static GetSelContactsFragment newInstance(List<ContactInfo> users,List<ContactInfo> members,boolean isSearchMode) {
        GetSelContactsFragment fragment = new GetSelContactsFragment();
        Bundle args = new Bundle();
        if(!users.isEmpty()) {
            MyParsel myParsel = new MyParsel();
            for (ContactInfo contact : users)
                myParsel.addObject(contact);
            args.putSerializable(ARG_CONTACTS, myParsel);
            if(members != null && !members.isEmpty()) {
                MyParsel m = new MyParsel();
                for (ContactInfo o : members)
                    m.addObject(o);
                args.putSerializable(ARG_MEMBERS, m);
            }
            args.putBoolean("search",isSearchMode);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetSelContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
         // ARG_CONTACTS is present whenever arguments exist, because newInstance only sets
         // arguments after storing it.
         List list =((MyParsel)getArguments().getSerializable(ARG_CONTACTS)).getList();
            for (int i = 0; i<list.size();i++)
                mValues.add((ContactInfo) list.get(i));
            isSearchMode = getArguments().getBoolean("search");
        // Members are optional, so a null result leaves the member list untouched.
        MyParsel m = (MyParsel) getArguments().getSerializable(ARG_MEMBERS);
        if(m != null) {
            List mbs = m.getList();
            for (int i = 0; i < mbs.size(); i++)
                members.add((ContactInfo) mbs.get(i));
        }
        }
    }
    private TextInputEditText about;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;
        if(!isSearchMode) {
            root = inflater.inflate(R.layout.selected_contacts_fragment_list,
                    container, false);
        }else{
            root = inflater.inflate(R.layout.getsel_findcontacts_fragment_list,
                    container, false);
        }
        Context context = root.getContext();
        recyclerView = root.findViewById(R.id.recyclerview);
        // Set the adapter
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // mListener is already set here, because onAttach runs before onCreateView.
        addToChatAdapter = new GetSelContactsRVAdapter(mValues,members, mListener,isSearchMode);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));
        if(!isSearchMode) {
            mIndexLayoutManager = root.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);
            if (etSearch != null)
                etSearch.addTextChangedListener(new SearchTextWatcher());
        }else {
            root.findViewById(R.id.llAbout).setVisibility(View.VISIBLE);
            about = root.findViewById(R.id.etAbout);
            about.requestFocus();
            // Pressing Done sends one invite per checked contact, all with the same text, and then
            // closes the host activity. Any other action returns false, so it falls through to
            // default handling.
            about.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if(i == EditorInfo.IME_ACTION_DONE) {
                        String s = getRequestInfo();
                        for (ContactInfo p : addToChatAdapter.getSelected()) {
                            SendRequest.sendInviteContact(GetSelContactsFragment.this.getActivity(), p, s);
                        }
                        getActivity().finish();
                        return true;
                    }
                    return false;
                }
            });
        }

        return root;
    }
    /**
     * Filters by case-insensitive substring on the number or the name, and continue stops a
     * contact being added twice when both match. Example: with filter "an", the contacts Anna and
     * Bob, and no number containing "an", only Anna's index survives. Indices refer to the
     * adapter's sorted list. An empty filter occurs in every string, so the final update shows all
     * rows.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            String filter = editable.toString().toLowerCase();
            if (editable == null || editable.length() == 0) {
                getAddToChatAdapter().updateVisibleRows(null);
            }
            List<Integer> matches = new ArrayList<>();
            List<ContactInfo> contacts = getAddToChatAdapter().getValues();
            int count = contacts.size();
            for (int i = 0; i < count; i++) {
                ContactInfo contact = contacts.get(i);
                if (contact.getNumber().toLowerCase().indexOf(filter) > -1) {
                    matches.add(i);
                    continue;
                }
                if (contact.getName().toLowerCase().indexOf(filter) > -1) {
                    matches.add(i);
                    continue;
                }
            }
            getAddToChatAdapter().updateVisibleRows(matches);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
    /**
     * Uses the typed message, or the field's hint when nothing was typed. about exists only in
     * search mode, where the Done handler is the caller.
     */
    public String getRequestInfo() {
        String s = about.getText().toString();
        if (!(s.length() > 0))
            s = (about.getHint().toString());
        return s;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
    /**
     * Callbacks fired by the adapter's setChecked: first with the toggled contact, then with its
     * position and new checked state.
     */
    public interface OnAddToChatListFragmentInteractionListener {
        void onAddToChatListFragmentInteraction(int position, boolean isChecked);
        void onAddToChatListFragmentInteraction(ContactInfo info);
    }
    /**
     * Checks every entry of the adapter's list for the user ID. A holder is found only for rows
     * that are currently laid out, so off-screen matches are left alone.
     */
    public void updateHolder(String userid,int state) {
        for (int i = 0; i < getAddToChatAdapter().getValues().size(); i++) {
            if(userid.equals(getAddToChatAdapter().getValues().get(i).getUserID())){
                GetSelContactsRVAdapter.ViewHolder holder = (GetSelContactsRVAdapter.ViewHolder) recyclerView
                        .findViewHolderForAdapterPosition(i);
                // refresh the avatar only for state codes 0 and 4
                if (holder != null && (state == 0 || state == 4)) {
                    holder.avatarOnAttach();
                }
            }
        }
    }
}
