/*
 * Hosts a contacts list in a RecyclerView whose adapter is created with the fragment and reloaded
 * on every resume. A boolean passed through newInstance selects send-contact mode, which hides the
 * search button. When the layout has an index view, the button takes the search text from
 * MainActivity and queries the client connector. It then either shows a not-found message, or
 * hands the results to the application object and opens the add-found-contacts screen. The host
 * activity receives item clicks through OnListFragmentInteractionListener, which onAttach stores
 * before onCreateView passes it to the adapter. Other public methods let callers refresh bound
 * rows and pause or resume avatar views.
 */
package smile.m1project.contacts.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.m1project.MainActivity;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.activities.AddFindedContactsActivity;
import smile.m1project.contacts.contacts.holder.ViewHolder;
import smile.m1project.util.IndexLayoutManager;

public class ContactsFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the send-contact flag and onCreate reads it back.
     */
    private static final String PARAM = "parameter";
    /**
     * Created once with the fragment, so the adapter and its loaded list outlive a destroyed and
     * recreated view.
     */
    private ContactsRecyclerViewAdapter contactsRecyclerViewAdapter=new ContactsRecyclerViewAdapter();
    /**
     * Set in onAttach only if the host implements the interface, otherwise it stays null; it is
     * cleared again in onDetach.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Assigned only when the layout contains the index view; hideFab relies on it having been set.
     */
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private IndexLayoutManager mIndexLayoutManager;
    /**
     * When true, onCreateView hides the search button; setMode changes it without touching a view
     * that already exists.
     */
    private boolean isSendContactMode;
    public ContactsFragment() {}

    /**
     * The flag travels in the arguments bundle rather than a field, so it is restored when the
     * system recreates the fragment.
     */
    public static ContactsFragment newInstance(boolean isSendContactMode) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM, isSendContactMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the no-argument constructor, and
        // send-contact mode then stays false.
        if (getArguments() != null) {
            isSendContactMode=getArguments().getBoolean(PARAM);
        }
    }
    /**
     * Takes effect at the next onCreateView; a later onCreate with arguments overwrites it.
     */
    public void setMode(boolean isSendContactMode) {
        this.isSendContactMode=isSendContactMode;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);
        Context context = view.getContext();
        mIndexLayoutManager=view.findViewById(R.id.index_layout);
        recyclerView=view.findViewById(R.id.chatrecyclerview);
        // Passes the listener captured in onAttach, which is null for a host that does not
        // implement the interface.
        contactsRecyclerViewAdapter.setListener(mListener, recyclerView);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
        layoutManager.setAutoMeasureEnabled(false);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(layoutManager);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when the adapter contents
        // change, and up to 50 off-screen item views are kept for reuse without rebinding.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(contactsRecyclerViewAdapter);
        // draw children in reverse order
        recyclerView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                // With 5 children, drawing step 0 draws child 4 and step 4 draws child 0, so
                // earlier rows are painted over later ones.
                return childCount - i - 1;
            }
        });

        // The search button and the index bar are wired only in layouts that include the index
        // view.
        if (mIndexLayoutManager != null) {

            fab = (FloatingActionButton) view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Assumes the host is MainActivity; an empty search string returns without
                    // querying.
                    String numberOfSearch= ((MainActivity) getActivity()).getContactNameForSearch();
                    if(numberOfSearch.length()==0)return;
                    try {
                        // The result is logged, and a null or empty list shows the not-found
                        // snackbar and stops there.
                        List<ContactInfo> resultOfSearch= ClientSingleton.getClientConnector().findContacts(numberOfSearch);
                        MobileApplication.toLog(toString(),"Search finded="+resultOfSearch);
                        if(resultOfSearch==null || resultOfSearch.isEmpty()){
                            Snackbar.make(view, getString(R.string.searchNotFound), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return;
                        }
                        ((MainActivity)getActivity()).actionSearch();
                        // The results are handed to the next activity through the application
                        // object rather than through the intent.
                        MobileApplication.getInstance().setParsel(resultOfSearch);
                        Intent intent=new Intent(getActivity(),AddFindedContactsActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                        // Only these two exact exception messages count as a lost connection. The
                        // client listener is moved to state 0 unless it is already there, and a
                        // snackbar reports it. Any other exception is only logged.
                        if("NotConnected".equals(e.getMessage()) || "socket closed".equals(e.getMessage())){
                            try {
                                if(ClientListener.currentState!=0)
                                    MobileApplication.getInstance().getClientListener().stateChanged(0);
                                Snackbar.make(view, "Not Connected", Snackbar.LENGTH_LONG)
                                    .setAction("Error", null).show();
                            }catch (Exception ee){}
                        }
                    }
                }
            });
            // Looks up the same view already assigned above, then attaches the index bar to the
            // list.
            mIndexLayoutManager=view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);
            // The button stays visible only outside send-contact mode, and only when the host is a
            // MainActivity in search mode or is not a MainActivity at all.
            if (isSendContactMode)fab.hide();
            else if(getActivity() instanceof MainActivity && !((MainActivity)getActivity()).isSearchMode()){
               fab.hide();
            }
        }
        return view;
    }

    public ContactsRecyclerViewAdapter getContactsAdapter() {
        return contactsRecyclerViewAdapter;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * true hides and false shows the button; it depends on fab having been set by onCreateView.
     */
    public void hideFab(boolean isHide){
        if(isHide)
            fab.hide();
        else
            fab.show();

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts a fresh background load, so returning to the fragment picks up
        // contact changes.
        contactsRecyclerViewAdapter.updateContactInfos();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only positions that currently have a bound holder are refreshed; the others return null and
     * are skipped.
     */
    public void updateCurrentState() {
        for (int i = 0; i < contactsRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder vh = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if(vh!=null)vh.currentState();
        }
    }

    /**
     * Every position whose user ID matches is visited, so duplicate IDs are each updated. Status 1
     * calls setStatus, 3 calls setState, and 0 or 4 calls avatarOnAttach; any other code does
     * nothing.
     */
    public void updateHolder(String contactNumber,int status) {
        // Returns early before onCreateView has run, when no holders exist yet.
        if(recyclerView==null)return;
        for(int i=0;i<contactsRecyclerViewAdapter.getValues().size();i++){

            if(contactNumber.equals(contactsRecyclerViewAdapter.getValues().get(i).getContactInfo().getUserID())){

                ViewHolder vh = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                if(vh==null) continue;
                switch (status) {
                    case 1:
                        vh.setStatus();
                        break;
                    case 3:
                        vh.setState();
                        break;
                    case 0:
                    case 4:
                        vh.avatarOnAttach();
                        break;

                }
            }
        }
    }
    /**
     * Implemented by the host activity; the adapter hands it to each ViewHolder it creates.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ContactInfo contactInfo, boolean isLongCLick);

        void onListLongClickFragmentInteraction(ContactInfo contactInfo);
    }

    /**
     * Loops over as many attached children as the visible position span covers. For example, first
     * visible 10 and last 14 give children 0 to 4. It detaches the avatar of each holder that has
     * an item bound.
     */
    public void onPauseImageHolder() {
        if(recyclerView==null)return;
        // The cast relies on the MyLinearLayoutManager installed in onCreateView.
        MyLinearLayoutManager mLayoutManager = (MyLinearLayoutManager) recyclerView.getLayoutManager();
        ViewHolder holder;
        for (int i = 0; i <= mLayoutManager.findLastVisibleItemPosition() - mLayoutManager.findFirstVisibleItemPosition(); i++) {
            View itemView = mLayoutManager.getChildAt(i);
            if(itemView==null) continue;
            holder = (ViewHolder) recyclerView.getChildViewHolder(itemView);
            if (holder != null && (holder.mItem != null))
                holder.ivAvattar.onDetached();
        }
    }


    /**
     * Mirrors onPauseImageHolder over the same children, re-attaching their avatars.
     */
    public void onResumeImageHolder() {
        if(recyclerView==null)return;
        MyLinearLayoutManager mLayoutManager = (MyLinearLayoutManager) recyclerView.getLayoutManager();
        ViewHolder holder;
        for (int i = 0; i <= mLayoutManager.findLastVisibleItemPosition()- mLayoutManager.findFirstVisibleItemPosition(); i++) {
            View itemView = mLayoutManager.getChildAt(i);
            if(itemView==null) continue;
            holder = (ViewHolder) recyclerView.getChildViewHolder(itemView);
            if (holder != null && ( holder.mItem != null))
                holder.ivAvattar.onAttached();
        }
    }
}
